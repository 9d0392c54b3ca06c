/*
 * Stand-in for Google Play services' GoogleSignInResult (com.google.android.gms.auth.api.signin):
 * the sign-in screen's outcome, its status and the account signed in.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;

public class GoogleSignInResult extends Result.Status {
    private final GoogleSignInAccount m_Account;

    public GoogleSignInResult(int statusCode, GoogleSignInAccount account) {
        super(statusCode);
        m_Account = account;
    }

    public GoogleSignInAccount getSignInAccount() {
        return m_Account;
    }
}
