package com.belsania.multichef.models;

/**
 * A row of the home table: a recipe, or a section title made from a name alone, which has no
 * small image.
 */
public class HomeItem extends Recipe {
    public HomeItem(String name) {
        super(name);
    }
}
