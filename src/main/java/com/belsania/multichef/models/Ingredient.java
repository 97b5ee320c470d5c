/*
 * One ingredient line of a recipe, held as plain text.
 */
package com.belsania.multichef.models;

public class Ingredient {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
