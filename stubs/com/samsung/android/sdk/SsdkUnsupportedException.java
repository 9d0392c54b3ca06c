/*
 * Stand-in for the Samsung Mobile SDK's com.samsung.android.sdk.SsdkUnsupportedException: thrown by
 * the stand-in Slook on this device, which is not a Samsung device.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
