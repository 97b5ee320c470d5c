package com.belsania.multichef.models;

/**
 * A step of a recipe: text, an image, or both.
 */
public class Direction {
    private String text;
    private String imageUrl;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
