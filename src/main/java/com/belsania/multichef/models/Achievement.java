/*
 * Holds one achievement's code, display name, description, image resource id and enabled flag as a
 * mutable value object. The five string constants are the codes used as lookup keys. Each setter
 * returns the same instance so calls can be chained.
 */
package com.belsania.multichef.models;

public class Achievement {
    /**
     * Achievements stores each entry under its code, so these values are the keys callers pass to
     * getAchievement.
     */
    public static final String REGISTERED = "registered";
    public static final String COMMENTATOR = "commentator";
    public static final String FAVORITER = "favoriter";
    public static final String SHOPPER = "shopper";
    public static final String RATER = "rater";

    private String code;
    private String name;
    private String description;
    /**
     * Drawable resource id, filled from R.drawable values by Achievements.
     */
    private int image;
    private boolean enabled;


    public Achievement(String code, String name, String description, int image, boolean enabled) {
        this.code = code;
        this.name = name;
        this.description = description;
        this.image = image;
        this.enabled = enabled;
    }


    public String getCode() {
        return code;
    }


    public Achievement setCode(String code) {
        this.code = code;
        return this;
    }


    public String getName() {
        return name;
    }


    public Achievement setName(String name) {
        this.name = name;
        return this;
    }


    public String getDescription() {
        return description;
    }


    public Achievement setDescription(String description) {
        this.description = description;
        return this;
    }


    public int getImage() {
        return image;
    }


    public Achievement setImage(int image) {
        this.image = image;
        return this;
    }


    public boolean getEnabled() {
        return enabled;
    }


    public Achievement setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }
}
