/*
 * Stand-in for Google Play services' GoogleSignIn (com.google.android.gms.auth.api.signin): the
 * device's sign-in, which keeps the signed-in account in the app's preferences.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public class GoogleSignIn {
    private static final String PREFERENCES_KEY = "gms_signin";
    private static final String ACCOUNT_KEY = "account";

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).getString(ACCOUNT_KEY, null);
        return email != null ? new GoogleSignInAccount(email) : null;
    }

    /* The stand-in's own: signs the account in, or with null signs out. */
    public static void setLastSignedInAccount(Context context, String email) {
        context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).edit().putString(ACCOUNT_KEY, email).commit();
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // Options are ignored, unlike the real client's sign-in request.
        return new GoogleSignInClient(activity);
    }
}
