package com.belsania.multichef.advert;

import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad service, which is not here: it shows no ads and only records each spot it
 * was asked for.
 */
public class Advert {
    private static Advert instance;
    private final List<String> spots = new ArrayList<>();

    public static synchronized Advert getInstance() {
        if (instance == null) {
            instance = new Advert();
        }
        return instance;
    }

    public void showSpot(String spot) {
        spots.add(spot);
    }

    public void showSpot(String spot, FrameLayout wrapper) {
        spots.add(spot);
    }

    public List<String> getSpots() {
        return spots;
    }
}
