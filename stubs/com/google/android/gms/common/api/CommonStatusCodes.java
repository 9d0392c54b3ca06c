/*
 * Stand-in for Google Play services' CommonStatusCodes (com.google.android.gms.common.api): the
 * status codes shared by every service of the stand-in.
 */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int INTERRUPTED = 1;
    public static final int TIMEOUT = 2;
}
