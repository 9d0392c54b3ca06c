/*
 * Stand-in for Google Play services' GoogleSignInClient (com.google.android.gms.auth.api.signin):
 * silent sign-in succeeds only while an account is signed in; sign-out and revoking access sign it
 * out; the sign-in screen's intent is answered through Auth.GoogleSignInApi.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    private final Context m_Context;

    public GoogleSignInClient(Context context) {
        m_Context = context;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(m_Context);
        // A plain Exception here; Play services fails with an ApiException holding a status.
        return new Task<GoogleSignInAccount>(account, account != null ? null : new Exception("Sign-in required"));
    }

    public Task<Void> signOut() {
        GoogleSignIn.setLastSignedInAccount(m_Context, null);
        return new Task<Void>(null, null);
    }

    public Task<Void> revokeAccess() {
        GoogleSignIn.setLastSignedInAccount(m_Context, null);
        return new Task<Void>(null, null);
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }
}
