package com.google.android.gms.common.api;

/**
 * Stand-in for a Google Play services API key (such as Auth.GOOGLE_SIGN_IN_API) with options O.
 */
public class Api<O> {
}
