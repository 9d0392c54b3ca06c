/*
 * Stand-in for Google Play services' GoogleAuthUtil (com.google.android.gms.auth): the stand-in
 * has no OAuth server behind it, so a signed-in account's access token is made from the account
 * name and the scope; with no account there is no token.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope, Bundle extras) throws IOException {
        if (accountName == null)
            throw new IOException("No account to get a token for (" + scope + ")");
        return Base64.getUrlEncoder().withoutPadding().encodeToString((accountName + " " + scope).getBytes(StandardCharsets.UTF_8));
    }
}
