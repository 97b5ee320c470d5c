/*
 * Response wrapper holding the recipe list of a recipes request.
 */
package com.belsania.multichef.models;

import java.util.List;

public class Recipes {
    private List<Recipe> recipes;

    public List<Recipe> getRecipes() {
        return recipes;
    }
}
