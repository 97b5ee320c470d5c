package com.facebook;

import android.net.Uri;

/**
 * Stand-in for the Facebook SDK's profile of the logged-in user; the current one is kept until
 * log-out.
 */
public class Profile {
    private static Profile currentProfile;
    private final String name;
    private final String pictureUri;

    public Profile(String name, String pictureUri) {
        this.name = name;
        this.pictureUri = pictureUri;
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return pictureUri == null ? null : Uri.parse(pictureUri);
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }
}
