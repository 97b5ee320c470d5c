/*
 * Holds the string constants used to identify each login method.
 */
package com.belsania.multichef.models;

public class LoginMethods {
    public final static String FACEBOOK = "facebook";
    public final static String GOOGLE = "google";
}
