/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common): the
 * stand-in services are always available; errors are named and shown in a plain dialog.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case ConnectionResult.SIGN_IN_REQUIRED:
                return "SIGN_IN_REQUIRED";
            default:
                return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }

    /* The stand-in's errors have no fix to start, so the request code is not used. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
                                        DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity)
                .setMessage(getErrorString(errorCode))
                .setOnCancelListener(cancelListener)
                .create();
    }
}
