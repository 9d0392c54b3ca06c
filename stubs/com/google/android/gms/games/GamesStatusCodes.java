/*
 * Stand-in for Google Play Games' GamesStatusCodes (com.google.android.gms.games): status codes
 * of the games service, distinct from one another and from CommonStatusCodes.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.CommonStatusCodes;

public class GamesStatusCodes {
    public static final int STATUS_OK = CommonStatusCodes.SUCCESS;
    /**
     * The codes from 100 up are this stub's own numbering and differ from the library's values, so
     * compare them by name and don't store their numbers.
     */
    public static final int STATUS_INTERNAL_ERROR = 100;
    public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 101;
    public static final int STATUS_NETWORK_ERROR_STALE_DATA = 102;
    public static final int STATUS_NETWORK_ERROR_NO_DATA = 103;
    public static final int STATUS_NETWORK_ERROR_OPERATION_DEFERRED = 104;
    public static final int STATUS_NETWORK_ERROR_OPERATION_FAILED = 105;
    public static final int STATUS_LICENSE_CHECK_FAILED = 106;
    public static final int STATUS_APP_MISCONFIGURED = 107;
    public static final int STATUS_GAME_NOT_FOUND = 108;
    public static final int STATUS_OPERATION_IN_FLIGHT = 109;
    public static final int STATUS_ACHIEVEMENT_UNLOCK_FAILURE = 110;
    public static final int STATUS_ACHIEVEMENT_UNKNOWN = 111;
    public static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 112;
    public static final int STATUS_ACHIEVEMENT_UNLOCKED = 113;
    public static final int STATUS_MULTIPLAYER_ERROR_CREATION_NOT_ALLOWED = 114;
    public static final int STATUS_MULTIPLAYER_ERROR_NOT_TRUSTED_TESTER = 115;
    public static final int STATUS_MULTIPLAYER_ERROR_INVALID_MULTIPLAYER_TYPE = 116;
    public static final int STATUS_MULTIPLAYER_DISABLED = 117;
    public static final int STATUS_MULTIPLAYER_ERROR_INVALID_OPERATION = 118;
    public static final int STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE = 119;
    public static final int STATUS_MATCH_ERROR_INACTIVE_MATCH = 120;
    public static final int STATUS_MATCH_ERROR_INVALID_MATCH_STATE = 121;
    public static final int STATUS_MATCH_ERROR_OUT_OF_DATE_VERSION = 122;
    public static final int STATUS_MATCH_ERROR_INVALID_MATCH_RESULTS = 123;
    public static final int STATUS_MATCH_ERROR_ALREADY_REMATCHED = 124;
    public static final int STATUS_MATCH_NOT_FOUND = 125;
    public static final int STATUS_MATCH_ERROR_LOCALLY_MODIFIED = 126;
    public static final int STATUS_REAL_TIME_CONNECTION_FAILED = 127;
    public static final int STATUS_REAL_TIME_MESSAGE_SEND_FAILED = 128;
    public static final int STATUS_INVALID_REAL_TIME_ROOM_ID = 129;
    public static final int STATUS_PARTICIPANT_NOT_CONNECTED = 130;
    public static final int STATUS_REAL_TIME_ROOM_NOT_JOINED = 131;
    public static final int STATUS_REAL_TIME_INACTIVE_ROOM = 132;
}
