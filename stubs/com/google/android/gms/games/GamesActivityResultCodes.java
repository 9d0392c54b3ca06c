/*
 * Stand-in for Google Play Games' GamesActivityResultCodes (com.google.android.gms.games): result
 * codes of the games screens, apart from Activity.RESULT_OK and RESULT_CANCELED.
 */
package com.google.android.gms.games;

public class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
    public static final int RESULT_SIGN_IN_FAILED = 10002;
    public static final int RESULT_LICENSE_FAILED = 10003;
    public static final int RESULT_APP_MISCONFIGURED = 10004;
    public static final int RESULT_NETWORK_FAILURE = 10005;
}
