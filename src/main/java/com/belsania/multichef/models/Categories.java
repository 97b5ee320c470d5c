/*
 * Response wrapper for the categories request, holding its category list.
 */
package com.belsania.multichef.models;

import java.util.List;

public class Categories {
    private List<Category> categories;

    public List<Category> getCategories() {
        return categories;
    }
}
