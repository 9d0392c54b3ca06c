/*
 * Stand-in for Google Play services' Auth.GoogleSignInApi (com.google.android.gms.auth.api): reads
 * the sign-in screen's result intent back; the screen's side (which a test plays) writes it.
 */
package com.google.android.gms.auth.api;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;

public class Auth {
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static class SignInApi {
        private static final String EXTRA_STATUS = "gms_signin_status";
        private static final String EXTRA_EMAIL = "gms_signin_email";

        /* Null when the screen handed nothing back. */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || !data.hasExtra(EXTRA_STATUS))
                return null;

            int statusCode = data.getIntExtra(EXTRA_STATUS, CommonStatusCodes.SUCCESS);
            String email = data.getStringExtra(EXTRA_EMAIL);
            return new GoogleSignInResult(statusCode, email != null ? new GoogleSignInAccount(email) : null);
        }

        /*
         * The sign-in screen's side: ends it with the status, signing in the chosen account on
         * SUCCESS, and returns the intent it hands back to the activity.
         */
        public Intent finishSignInScreen(Context context, String email, int statusCode) {
            Intent data = new Intent();
            data.putExtra(EXTRA_STATUS, statusCode);
            if (statusCode == CommonStatusCodes.SUCCESS) {
                GoogleSignIn.setLastSignedInAccount(context, email);
                data.putExtra(EXTRA_EMAIL, email);
            }
            return data;
        }
    }
}
