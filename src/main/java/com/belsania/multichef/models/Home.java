/*
 * Response body of the home request: a recent and a popular list of home items.
 */
package com.belsania.multichef.models;

import java.util.List;

public class Home {
    private List<HomeItem> recent;
    private List<HomeItem> popular;

    public List<HomeItem> getRecent() {
        return recent;
    }

    public List<HomeItem> getPopular() {
        return popular;
    }
}
