/*
 * Stand-in for the Samsung Mobile SDK's com.samsung.android.sdk.look.Slook (Galaxy edge screen
 * features) on a device that is not a Samsung device: initialize refuses and no feature is enabled.
 */
package com.samsung.android.sdk.look;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Slook {
    public void initialize(Context context) throws SsdkUnsupportedException {
        // This device is not a Samsung device, so the SDK is never ready to use.
        throw new SsdkUnsupportedException("Not a Samsung device: " + android.os.Build.MANUFACTURER);
    }

    public boolean isFeatureEnabled(int type) {
        // A device without the Samsung SDK has none of its features.
        return false;
    }
}
