/*
 * Holds a purchasable subscription's product id, title, description and display price. It is built
 * either from separate values or from a JSON product object, and subscriptions are ordered by
 * price.
 */
package com.belsania.multichef.models;

import android.support.annotation.NonNull;

import com.belsania.multichef.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription  implements Comparable{
    public final static String HALF = "half";
    public final static String YEAR = "year";
    public final static String QUARTER = "quarter";

    private String id;
    private String title;
    private String details;
    private String price;


    public String getPrice() {
        return price;
    }


    public String getDetails() {
        return details;
    }


    public String getTitle() {
        return title;
    }


    public String getId() {
        return id;
    }


    public Subscription(String id, String title, String details, String price) {
        this.id = id;
        this.title = title;
        this.details = details;
        this.price = price;
    }


    /**
     * Reads the keys productId, title, description and price in that order. A missing key stops
     * the reads there, so later fields stay null; for example, a missing price key leaves only
     * price null.
     */
    public Subscription(JSONObject obj) {
        try {
            id = obj.getString("productId");
            title = obj.getString("title");
            details = obj.getString("description");
            price = obj.getString("price");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    @Override
    public int compareTo(@NonNull Object another) {
        Float price = Utils.getFloatFromString(getPrice());
        Float anotherPrice = Utils.getFloatFromString(((Subscription)another).getPrice());
        return Float.compare(price, anotherPrice);
    }
}
