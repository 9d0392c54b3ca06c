/*
 * Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api) with its
 * Builder and callbacks: connecting signs in the builder's account, else the account last signed
 * in on the device; with neither, it fails with SIGN_IN_REQUIRED, resolved by the sign-in screen.
 * Callbacks come on the main looper.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.ConnectionResult;

/**
 * The resolution passed to the failed listener is the plain sign-in action Intent, not a
 * PendingIntent from Play services as in the library, and connecting never shows an account
 * picker; it takes the builder's account, else the device's last signed-in one.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context m_Context;
        private String m_AccountName = null;
        private ConnectionCallbacks m_Callbacks = null;
        private OnConnectionFailedListener m_FailedListener = null;

        public Builder(Context context) {
            m_Context = context;
        }

        /* The stand-in serves every API and scope, so the choice is not kept. */
        public Builder addApi(String api) {
            return this;
        }

        public Builder addScope(String scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            m_Callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            m_FailedListener = listener;
            return this;
        }

        public Builder setAccountName(String accountName) {
            m_AccountName = accountName;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder m_Builder;
    private String m_AccountName = null;
    private boolean m_Connecting = false;

    private GoogleApiClient(Builder builder) {
        m_Builder = builder;
    }

    public Context getContext() {
        return m_Builder.m_Context;
    }

    /* The signed-in account while connected, else null. */
    public String getAccountName() {
        return m_AccountName;
    }

    public boolean isConnected() {
        return m_AccountName != null;
    }

    public boolean isConnecting() {
        return m_Connecting;
    }

    public void connect() {
        if (isConnected() || m_Connecting)
            return;

        m_Connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A disconnect before this runs ends the attempt.
                if (!m_Connecting)
                    return;
                m_Connecting = false;

                String accountName = m_Builder.m_AccountName;
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getContext());
                if (accountName == null && account != null)
                    accountName = account.getEmail();

                if (accountName == null) {
                    m_Builder.m_FailedListener.onConnectionFailed(new ConnectionResult(
                            ConnectionResult.SIGN_IN_REQUIRED, new GoogleSignInClient(getContext()).getSignInIntent()));
                    return;
                }

                GoogleSignIn.setLastSignedInAccount(getContext(), accountName);
                m_AccountName = accountName;
                m_Builder.m_Callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        m_Connecting = false;
        m_AccountName = null;
    }

    public void reconnect() {
        disconnect();
        connect();
    }
}
