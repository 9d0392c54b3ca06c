/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): why a
 * GoogleApiClient of the stand-in did not connect, and the screen that resolves it, if any.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 1;

    private final int m_ErrorCode;
    private final Intent m_Resolution;

    public ConnectionResult(int errorCode, Intent resolution) {
        m_ErrorCode = errorCode;
        m_Resolution = resolution;
    }

    public int getErrorCode() {
        return m_ErrorCode;
    }

    public boolean hasResolution() {
        return m_Resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Never throws here; Play services sends a PendingIntent that can.
        activity.startActivityForResult(m_Resolution, requestCode);
    }
}
