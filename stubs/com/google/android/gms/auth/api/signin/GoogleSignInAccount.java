/*
 * Stand-in for Google Play services' GoogleSignInAccount (com.google.android.gms.auth.api.signin):
 * a signed-in account of the sign-in stand-in.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String m_Email;

    public GoogleSignInAccount(String email) {
        m_Email = email;
    }

    public String getEmail() {
        return m_Email;
    }
}
