/*
 * Stand-in for Google Play Games' Games entry points (com.google.android.gms.games): the in-memory
 * games service (achievements, leaderboards, the current player) for a connected GoogleApiClient.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public class Games {
    public static final String API = "games";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final PlayersApi Players = new PlayersApi();

    public static class PlayersApi {
        /* Null while the client is not connected. */
        public Player getCurrentPlayer(GoogleApiClient client) {
            String accountName = getCurrentAccountName(client);
            return accountName != null ? new Player(accountName) : null;
        }
    }

    public static String getCurrentAccountName(GoogleApiClient client) {
        return client != null ? client.getAccountName() : null;
    }

    public static PendingResult<Result.Status> signOut(GoogleApiClient client) {
        GoogleSignIn.setLastSignedInAccount(client.getContext(), null);
        return new PendingResult<Result.Status>(new Result.Status(GamesStatusCodes.STATUS_OK));
    }

    /**
     * The activity and account are ignored and each call returns a new client, unlike the library,
     * whose client is bound to that account.
     */
    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient();
    }
}
