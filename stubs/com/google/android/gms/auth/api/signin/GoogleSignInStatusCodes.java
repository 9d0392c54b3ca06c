/*
 * Stand-in for Google Play services' GoogleSignInStatusCodes (com.google.android.gms.auth.api.signin):
 * sign-in status codes beside CommonStatusCodes.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInStatusCodes {
    public static final int NETWORK_ERROR = 3;
}
