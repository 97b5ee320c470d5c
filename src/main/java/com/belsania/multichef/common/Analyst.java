/*
 * Keeps one shared instance that writes screen names and user actions to the Android log at info
 * level, tagged with the class's simple name, each message prefixed "screen " or "action ".
 */
package com.belsania.multichef.common;

import android.content.Context;
import android.util.Log;

/**
 * Writes each screen view and action to the log.
 */
public class Analyst {
    private static final String LOG_TAG = Analyst.class.getSimpleName();
    private static Analyst instance;

    private Analyst() {
    }

    public static synchronized Analyst getInstance(Context context) {
        if (instance == null) {
            instance = new Analyst();
        }
        return instance;
    }

    public void trackScreenView(String screen) {
        Log.i(LOG_TAG, "screen " + screen);
    }

    public void trackAction(String action) {
        Log.i(LOG_TAG, "action " + action);
    }
}
