/*
 * Stand-in for Google Play Games' Leaderboards API (com.google.android.gms.games.leaderboard): the
 * player's best score on each leaderboard, kept in memory.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;

public class Leaderboards {
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

    public static class SubmitScoreResult extends Result.Status {
        SubmitScoreResult(int statusCode) {
            super(statusCode);
        }
    }

    private final HashMap<String, Long> m_BestScores = new HashMap<String, Long>();

    /* The stand-in's own: the best score kept for the leaderboard, or null. */
    public synchronized Long getBestScore(String id) {
        return m_BestScores.get(id);
    }

    public synchronized PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String id, long score) {
        // One best per leaderboard, not per time span as in Play Games; the client is ignored.
        Long best = m_BestScores.get(id);
        if (best == null || score > best)
            m_BestScores.put(id, score);
        return new PendingResult<SubmitScoreResult>(new SubmitScoreResult(GamesStatusCodes.STATUS_OK));
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent(ACTION_SHOW_LEADERBOARDS);
    }
}
