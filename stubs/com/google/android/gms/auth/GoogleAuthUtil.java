/*
 * Stand-in for Google Play services' GoogleAuthUtil (com.google.android.gms.auth): the stand-in
 * has no OAuth server behind it, so no access token can be had.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope, Bundle extras) throws IOException {
        throw new IOException("No token server for " + accountName + " (" + scope + ")");
    }
}
