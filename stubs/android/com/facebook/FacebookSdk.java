package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK, which is not here; it needs no set-up.
 */
public class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
