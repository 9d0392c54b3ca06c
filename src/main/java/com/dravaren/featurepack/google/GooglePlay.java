/*
 * Connects an Activity to Google Play Games, queues achievement progress and leaderboard scores,
 * opens the platform's achievement and leaderboard screens, and can reset achievements and
 * leaderboards through the web management endpoints. connect() builds a GoogleApiClient.
 * onConnected loads the achievement list into m_Achievements, and only then does handleConnected
 * send the queue and notify the native side. Failures go through onConnectionFailed, which may
 * start a resolution activity whose outcome comes back in onActivityResult. Each report becomes a
 * Request in m_Requests, which is saved as JSON in SharedPreferences and sent by updateRequests
 * only while connected. A request's state moves from Created or Retry to Sending, then to Send,
 * Retry or Failed, and Send and Failed entries are dropped on the next pass.
 */
package com.dravaren.featurepack.google;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.dravaren.module.ActivityModule;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlay extends ActivityModule implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Lifecycle of a queued request. Created is new and unsent, Sending awaits its callback, Send
     * means the service reported success, Retry means interrupted, and Failed means rejected. The
     * names are stored as strings through toString and valueOf, so renaming a constant stops
     * previously saved requests from loading.
     */
    private static enum RequestState {
        Created,
        Sending,
        Send,
        Retry,
        Failed
    };

    /**
     * A pending report keyed by an achievement or leaderboard id. owner gives access to the API
     * client and the cached achievements, and subclasses supply send and add their own fields to
     * serialize.
     */
    private static abstract class Request {
        public GooglePlay owner;
        public String id;
        public RequestState state;

        public Request(GooglePlay owner, String id, RequestState state) {
            this.owner = owner;
            this.id = id;
            this.state = state;
        }

        /**
         * Restores id and state from a saved object. A missing key throws JSONException and an
         * unknown state name throws IllegalArgumentException, and either one ends the loop in
         * loadRequests at that entry.
         */
        public Request(GooglePlay owner, JSONObject json) throws JSONException {
            this.owner = owner;

            this.id = json.getString("id");
            this.state = RequestState.valueOf(json.getString("state"));
        }

        /**
         * Implementations report the outcome through response.onComplete, either at once or later
         * from a Play Games result callback.
         */
        public abstract void send(Response response);

        /**
         * The "type" tag is chosen by the runtime class so that create can rebuild the right
         * subclass on load. Any other subclass throws here, which also stops saveRequests before
         * anything is written.
         */
        public JSONObject serialize() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("state", state.toString());

            if(this instanceof AchievementRequest) {
                json.put("type", "achievement");
            }
            else if (this instanceof ScoreRequest) {
                json.put("type", "score");
            }
            else {
                throw new JSONException("Unknown request type.");
            }

            return json;
        }

        /**
         * Maps the "type" tag back to a subclass. An unrecognised tag gives null.
         */
        public static Request create(GooglePlay owner, JSONObject json) throws JSONException {
            String type = json.getString("type");
            if(type == null)
                return null;

            if(type.equals("achievement"))
                return new AchievementRequest(owner, json);
            else if(type.equals("score"))
                return new ScoreRequest(owner, json);

            return null;
        }
    }

    /**
     * Achievement progress as a fraction. createAchievementRequest compares percentage so that a
     * queued request never loses progress to a smaller report.
     */
    private static class AchievementRequest extends Request {
        public float percentage; //Percentage 0.0f - 1.0f

        public AchievementRequest(GooglePlay owner, JSONObject json) throws JSONException {
            super(owner, json);

            percentage = (float)json.getDouble("percentage");
        }

        public AchievementRequest(GooglePlay owner, String id, float percentage) {
            super(owner, id, RequestState.Created);

            this.percentage = percentage;
        }

        @Override
        public void send(final Response response) {
            // If achievements have not been loaded yet, or the id is not among them, this
            // completes with STATUS_ACHIEVEMENT_UNKNOWN and a null result, which updateRequests
            // treats as Failed.
            Achievement achievement = owner.findAchievement(id);
            if(achievement == null) {
                response.onComplete(GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN, null);
                return;
            }

            PendingResult<Achievements.UpdateAchievementResult> result = null;
            // Incremental achievements get the fraction scaled to their step count and rounded.
            // For example, 0.25 of 10 steps gives round(2.5) = 3, and setStepsImmediate sets that
            // count rather than adding to it.
            if(achievement.getType() == Achievement.TYPE_INCREMENTAL) {
                int totalSteps = achievement.getTotalSteps();
                int steps = Math.round(percentage * totalSteps);

                // A fraction that rounds to no steps, such as 0.04 of 10 steps (round 0.4 = 0), is
                // reported as success without calling the service, so the request is removed.
                if(steps == 0) {
                    response.onComplete(CommonStatusCodes.SUCCESS, null);
                    return;
                }

                result = Games.Achievements.setStepsImmediate(owner.m_ApiClient, id, steps);
            }
            else if(percentage >= 1.0f) {
                result = Games.Achievements.unlockImmediate(owner.m_ApiClient, id);
            }
            else {
                response.onComplete(CommonStatusCodes.SUCCESS, null);
                return;
            }

            // The status code and the result are both passed on, and updateRequests reads success
            // or interruption from the result's status.
            result.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                @Override
                public void onResult(Achievements.UpdateAchievementResult updateResult) {
                    response.onComplete(updateResult.getStatus().getStatusCode(),
                                        updateResult);
                }
            });
        }

        @Override
        public JSONObject serialize() throws JSONException {
            JSONObject json = super.serialize();
            json.put("percentage", percentage);
            return json;
        }
    }

    /**
     * Submits a score to the leaderboard named by id. Unlike achievements, there is no local
     * lookup, and the outcome always comes from the service callback.
     */
    private static class ScoreRequest extends Request {
        public long score;

        public ScoreRequest(GooglePlay owner, JSONObject json) throws JSONException {
            super(owner, json);

            score = json.getLong("score");
        }

        public ScoreRequest(GooglePlay owner, String id, long score) {
            super(owner, id, RequestState.Created);

            this.score = score;
        }

        @Override
        public void send(final Response response) {
            Games.Leaderboards.submitScoreImmediate(owner.m_ApiClient, id, score)
                    .setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>() {
                        @Override
                        public void onResult(Leaderboards.SubmitScoreResult result) {
                            response.onComplete(result.getStatus().getStatusCode(), result);
                        }
                    });
        }

        /**
         * Adds the score next to the id, state and type written by the base class.
         */
        @Override
        public JSONObject serialize() throws JSONException {
            JSONObject json = super.serialize();
            json.put("score", score);
            return json;
        }
    }

    /**
     * Callback from Request.send to updateRequests. result is null when send decided the outcome
     * without calling the service, and then resultCode alone decides.
     */
    private static interface Response {
        void onComplete(int resultCode, Result result);
    }

    private static final String TAG = "Spark-GooglePlay";
    /**
     * Name of the private preferences file that holds both the sign-in-cancelled flag and, under
     * REQUESTS_KEY, the JSON request queue.
     */
    private static final String PREFERENCES_KEY = "GOOGLEPLAYGAMES_PREFERENCES";
    private static final String REQUESTS_KEY = "GOOGLEPLAYGAMES_REQUESTS";

    /**
     * Key in the Bundle passed to GoogleAuthUtil.getToken by the reset methods.
     */
    private static final String KEY_REQUEST_VISIBLE_ACTIONS = "request_visible_actions";

    /**
     * Saved in the instance-state bundle. onCreate reads only STATE_RESOLVING_ERROR back from the
     * bundle, while the sign-in-cancelled flag is read from preferences.
     */
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    private static final String STATE_SIGN_IN_CANCELLED = "sign_in_cancelled";
    private static final String STATE_LAST_ACCOUNT = "last_account";

    /**
     * Request code for both startResolutionForResult and the Play services error dialog, and its
     * result is handled in onActivityResult.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    /**
     * Result code whose OK result is expected to carry an account name extra, used to connect for
     * that account.
     */
    private static final int REQUEST_CONNECT = 1002;

    private Activity m_Activity = null;
    private GoogleApiClient m_ApiClient = null;
    /**
     * True while a resolution activity or error dialog is outstanding. A further connection
     * failure while it is set is treated as final.
     */
    private boolean m_ResolvingError = false;
    /**
     * Mirrors the value stored in preferences under STATE_SIGN_IN_CANCELLED, which
     * setSignInCancelled writes.
     */
    private boolean m_SignInCancelled = false;
    /**
     * True from connect() until a connect, cancel, failure or disconnect clears it. When it is
     * false, SIGN_IN_REQUIRED is not resolved with UI, so reconnects started from onResume stay
     * silent.
     */
    private boolean m_ExplicitConnect = false;
    /**
     * Filled on each successful connect. Until then, achievement queries return false or 0 and
     * achievement requests fail as unknown.
     */
    private AchievementBuffer m_Achievements = null;
    /**
     * Request code (1 for achievements, 2 for leaderboards) of a screen that returned
     * RESULT_RECONNECT_REQUIRED. After the reconnect, handleConnected reopens that screen instead
     * of notifying.
     */
    private int m_ShowReturnCode = 0;
    /**
     * Queue of unsent or just-finished requests. The create methods keep one entry per id by
     * replacing any existing one.
     */
    private ArrayList<Request> m_Requests = null;

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        // Must be set before the preference reads and loadRequests below, which all use the
        // activity.
        m_Activity = activity;

        // Restored only when the activity is being recreated with a saved bundle.
        m_ResolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

        SharedPreferences preferences = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        m_SignInCancelled = preferences.getBoolean(STATE_SIGN_IN_CANCELLED, false);

        // Entries saved while Sending become Retry here, so the first connected pass resends them.
        loadRequests();

        isServiceAvailable();
    }

    /**
     * Builds a client for the Games API and scope, with this module as both connection callback
     * and failure listener. The account name is optional, and any exception while building gives
     * null.
     */
    private GoogleApiClient createApiClient(String accountName) {
        try {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(m_Activity)
                    .addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this);

            if (accountName != null) {
                builder.setAccountName(accountName);
            }

            return builder.build();
        }
        catch (Exception exc) {
            exc.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handled before the m_ApiClient check because connectForAccount creates the client. Any
        // result other than OK counts as a cancel.
        if (requestCode == REQUEST_CONNECT) {
            if (resultCode == Activity.RESULT_OK) {
                String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                connectForAccount(accountName);
            } else {
                handleConnectionCancel();
            }
        }

        if (m_ApiClient != null) {

            // Result of a resolution started from onConnectionFailed. OK clears the flag and
            // connects unless a connect is already under way, and CANCELED is reported as a user
            // cancel.
            if (requestCode == REQUEST_RESOLVE_ERROR) {
                if(resultCode == Activity.RESULT_OK) {
                    m_ResolvingError = false;
                    if (!m_ApiClient.isConnecting() && !m_ApiClient.isConnected()) {
                        m_ApiClient.connect();
                    }
                } else if(resultCode == Activity.RESULT_CANCELED) {
                    handleConnectionCancel();
                } else if(!m_ResolvingError) {
                    handleConnectionFailed(activityResultErrorString(resultCode));
                }
            }

            // Applies to any request code, including the screens launched with codes 1 and 2. The
            // code is kept so handleConnected can reopen the same screen once reconnect completes.
            if(resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                m_ShowReturnCode = requestCode;
                m_ApiClient.reconnect();
            }
        }

        // The base class still sees every result, including those handled above.
        return super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_RESOLVING_ERROR, m_ResolvingError);
        outState.putBoolean(STATE_SIGN_IN_CANCELLED, m_SignInCancelled);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The client is kept, so onResume can reconnect it without a new connect() call.
        if(m_ApiClient != null)
            m_ApiClient.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reconnects silently after the activity returns, because m_ExplicitConnect is false at
        // this point and SIGN_IN_REQUIRED ends in onConnectionFailed's first branch without UI.
        if(m_ApiClient != null && !m_ApiClient.isConnected() && !m_ApiClient.isConnecting())
            m_ApiClient.reconnect();
    }

    /**
     * True only when Play services reports SUCCESS, and any exception gives false.
     */
    public boolean isServiceAvailable() {
        try {
            return GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_Activity)
                    == ConnectionResult.SUCCESS;
        }
        catch (Exception exc) {
            exc.printStackTrace();
            return false;
        }
    }

    /**
     * An already connected client runs handleConnected again, which sends the queue and notifies.
     * A client still connecting makes this a no-op. Otherwise a new client is built with
     * m_ExplicitConnect set, so a sign-in requirement is resolved with UI.
     */
    public synchronized void connect() {
        if(m_ApiClient != null) {
            if(m_ApiClient.isConnected()) {
                handleConnected();
                return;
            }
            else if(m_ApiClient.isConnecting()) {
                return;
            }
        }

        Log.i(TAG, "Connecting...");
        m_ExplicitConnect = true;
        connectForAccount(getLastAccountName());
    }

    /**
     * Stores the account name, replaces m_ApiClient with a new client and starts connecting. The
     * outcome arrives in onConnected, onConnectionSuspended or onConnectionFailed.
     */
    private void connectForAccount(String accountName) {
        setLastAccountName(accountName);

        m_ApiClient = createApiClient(accountName);
        m_ApiClient.connect();
    }

    /**
     * Runs only while connected. It marks sign-in as cancelled in preferences, so
     * wasSignInCancelled reports true until the next successful connect.
     */
    public synchronized void disconnect() {
        if (m_ApiClient == null || !m_ApiClient.isConnected()) {
            return;
        }

        setSignInCancelled(true);
        m_ExplicitConnect = false;
        setLastAccountName(null);

        Log.i(TAG, "Disconnecting...");
        // await blocks the calling thread until the sign-out result arrives, and only then is the
        // client disconnected.
        if (m_ApiClient.isConnected())
            Games.signOut(m_ApiClient).await();

        m_ApiClient.disconnect();

        // With the field cleared, isConnected returns false, onResume no longer reconnects, and
        // updateRequests only saves.
        m_ApiClient = null;
    }

    public boolean isConnected() {
        if(m_ApiClient != null)
            return m_ApiClient.isConnected();
        else
            return false;
    }

    public boolean isConnecting() {
        if(m_ApiClient != null)
            return m_ApiClient.isConnecting();
        else
            return false;
    }

    /**
     * Becomes true after a cancel, a disconnect or a connection given up in onConnectionFailed,
     * and becomes false in handleConnected.
     */
    public boolean wasSignInCancelled() {
        return m_SignInCancelled;
    }

    /**
     * commit writes the preference synchronously, unlike the apply used by saveRequests.
     */
    private void setSignInCancelled(boolean cancelled) {
        m_SignInCancelled = cancelled;

        SharedPreferences preferences = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(STATE_SIGN_IN_CANCELLED, cancelled);
        editor.commit();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Passing true forces a fresh load from the service. handleConnected runs only in this
        // callback, so queued achievement requests are sent after the list exists and
        // findAchievement can find them.
        Games.Achievements.load(m_ApiClient, true).setResultCallback(
                new ResultCallback<Achievements.LoadAchievementsResult>() {

                    @Override
                    public void onResult(Achievements.LoadAchievementsResult result) {
                        m_Achievements = result.getAchievements();

                        handleConnected();
                    }
                });
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspension is reported to the native side as a failure carrying the cause name.
        handleConnectionFailed(connectionSuspendedErrorString(cause));
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Gives up when a resolution was already attempted, or when a silent connect needs
        // sign-in. For example, a reconnect from onResume with no signed-in account gets
        // SIGN_IN_REQUIRED while m_ExplicitConnect is false and ends here without UI.
        if (m_ResolvingError ||
                (!m_ExplicitConnect && result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED)) {
            setSignInCancelled(true);
            m_ResolvingError = false;
            handleConnectionFailed(GooglePlayServicesUtil.getErrorString(result.getErrorCode()));
            return;
        } else if (result.hasResolution()) {
            try {
                m_ResolvingError = true;
                result.startResolutionForResult(m_Activity, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException exc) {
                m_ApiClient.connect();
            }
        } else {
            // With no resolution available, the platform error dialog is shown and the flag stays
            // set until onDialogDismissed clears it.
            showErrorDialog(result.getErrorCode());
            handleConnectionFailed(GooglePlayServicesUtil.getErrorString(result.getErrorCode()));
            m_ResolvingError = true;
        }
    }

    /**
     * Returns an empty string instead of null when the client has no current player.
     */
    public String getPlayerID() {
        Player player = Games.Players.getCurrentPlayer(m_ApiClient);
        if(player != null)
            return player.getPlayerId();
        else
            return "";
    }

    public String getPlayerName() {
        Player player = Games.Players.getCurrentPlayer(m_ApiClient);
        if(player != null)
            return player.getDisplayName();
        else
            return "";
    }

    /**
     * Returns true once the launch is posted to the UI thread, not when the screen actually opens.
     * Request code 1 is what handleConnected maps back to this method after
     * RESULT_RECONNECT_REQUIRED.
     */
    public boolean showAchievements() {
        Log.i(TAG, "Showing achievements...");

        if(!isConnected()) {
            Log.e(TAG, "Failed to show achievements. Player not signed in.");
            return false;
        }

        final Intent intent = Games.Achievements.getAchievementsIntent(m_ApiClient);
        if(intent != null) {
            m_Activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    m_Activity.startActivityForResult(intent, 1);
                }
            });

            return true;
        }
        else {
            return false;
        }

    }

    /**
     * Launched with request code 2. handleConnected reopens leaderboards for any saved code other
     * than 1.
     */
    public boolean showLeaderboards() {
        Log.i(TAG, "Showing leaderboards...");

        if(!isConnected()) {
            Log.e(TAG, "Failed to show leaderboards. Player not signed in.");
            return false;
        }

        final Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(m_ApiClient);
        if(intent != null) {
            m_Activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    m_Activity.startActivityForResult(intent, 2);
                }
            });

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * An achievement that is not cached or not found counts as not hidden.
     */
    public boolean isAchievementHidden(String id) {
        Achievement achievement = findAchievement(id);
        if(achievement == null)
            return false;

        return achievement.getState() == Achievement.STATE_HIDDEN;
    }

    public boolean isAchievementCompleted(String id) {
        Achievement achievement = findAchievement(id);
        if(achievement == null)
            return false;

        return achievement.getState() == Achievement.STATE_UNLOCKED;
    }

    /**
     * Incremental achievements give current over total steps, so 3 of 10 gives 0.3. A total of 0
     * returns 0 rather than dividing, and standard achievements give 1 when unlocked and 0
     * otherwise.
     */
    public float getAchievementProgress(String id) {
        Achievement achievement = findAchievement(id);
        if(achievement == null)
            return 0.0f;

        if(achievement.getType() == Achievement.TYPE_INCREMENTAL) {
            int totalSteps = achievement.getTotalSteps();
            int steps = achievement.getCurrentSteps();

            if(totalSteps > 0)
                return (float)steps / (float)totalSteps;
            else
                return 0.0f;
        }
        else {
            return isAchievementCompleted(id) ? 1.0f : 0.0f;
        }
    }

    public void reportAchievementProgress(String id, float percentage) {
        // The logged percentage is truncated, not rounded, so 0.999 shows as 99%.
        Log.i(TAG, "Reporting achievement " + id + " progress: "
                + Integer.toString((int)(percentage * 100)) + "%");

        createAchievementRequest(id, percentage);
        updateRequests();
    }

    /**
     * A background task gets an OAuth token for the games scope and the current account, then
     * POSTs to the achievements reset endpoint, and any failure is only logged. resetLeaderboards
     * is started right after without waiting for this task.
     */
    public void resetAchievements() {
        Log.i(TAG, "Requesting achievements state reset...");

        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Bundle appActivities = new Bundle();
                    appActivities.putString(KEY_REQUEST_VISIBLE_ACTIONS,
                            "https://www.googleapis.com/games/v1management/achievements/reset");
                    final String scopes = "oauth2:https://www.googleapis.com/auth/games";
                    String token = GoogleAuthUtil.getToken(m_Activity, Games.getCurrentAccountName(m_ApiClient),
                                                            scopes, appActivities);

                    if(token != null) {
                        try {
                            URL url = new URL("https://www.googleapis.com/games/v1management/achievements/reset?access_token=" + token);
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setRequestMethod("POST");
                            urlConnection.setDoOutput(true);

                            // getContent reads the response, and its toString is what gets logged.
                            String response = urlConnection.getContent().toString();
                            Log.d(TAG, "Reset achievements response:\n" + response);
                            urlConnection.disconnect();
                        } catch (Exception exc) {
                            Log.e(TAG, "Reset achievements response failed:\n");
                            exc.printStackTrace();
                        }
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }

                return null;
            }
        }).execute();

        resetLeaderboards();
    }

    /**
     * A background task lists the game's leaderboards page by page and starts a separate
     * resetLeaderboard task for each id found.
     */
    public void resetLeaderboards() {
        Log.i(TAG, "Requesting leaderboards state reset...");

        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Bundle appActivities = new Bundle();
                    appActivities.putString(KEY_REQUEST_VISIBLE_ACTIONS,
                                            "https://www.googleapis.com/games/v1/leaderboards");
                    final String scopes = "oauth2:https://www.googleapis.com/auth/games";
                    String token = GoogleAuthUtil.getToken(m_Activity, Games.getCurrentAccountName(m_ApiClient),
                                                            scopes, appActivities);

                    // Paging loop. Each nextPageToken is appended to the next request, and the
                    // loop stops when the token is absent, when a page has no items, or on any
                    // error in a page.
                    String pageToken = null;
                    do {
                        String url = "https://www.googleapis.com/games/v1/leaderboards?access_token=" + token;
                        if(pageToken != null)
                            url += "&pageToken=" + pageToken;

                        try {
                            URL pageUrl = new URL(url);
                            HttpURLConnection urlConnection = (HttpURLConnection) pageUrl.openConnection();
                            urlConnection.setRequestMethod("GET");

                            // The \A delimiter makes Scanner return the whole stream as a single
                            // token.
                            String response = new Scanner(urlConnection.getInputStream()).useDelimiter("\\A").next();
                            Log.d(TAG, "Received leaderboards list:\n" + response);
                            urlConnection.disconnect();
                            JSONObject json = new JSONObject(response);

                            JSONArray items = json.optJSONArray("items");

                            if(items != null) {
                                for (int i = 0; i < items.length(); ++i) {
                                    JSONObject leaderboard = items.optJSONObject(i);
                                    if (leaderboard != null) {
                                        String leaderboardID = leaderboard.optString("id");
                                        if (leaderboardID != null) {
                                            resetLeaderboard(leaderboardID);
                                        }
                                    }
                                }
                            }

                            // The null fallback makes a missing nextPageToken end the loop.
                            pageToken = json.optString("nextPageToken", null);
                            if(items == null || items.length() == 0)
                                break;

                        } catch (Exception exc) {
                            exc.printStackTrace();
                            break;
                        }
                    } while (pageToken != null);

                } catch (Exception exc) {
                    exc.printStackTrace();
                }

                return null;
            }
        }).execute();
    }

    /**
     * POSTs to the per-leaderboard scores reset endpoint, with id placed in the path as given.
     * Errors are only logged.
     */
    public void resetLeaderboard(final String id) {
        Log.i(TAG, "Requesting state reset of leaderboard " + id + "...");

        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Bundle appActivities = new Bundle();
                    appActivities.putString(KEY_REQUEST_VISIBLE_ACTIONS,
                            "https://www.googleapis.com/games/v1management/leaderboards/" + id + "/scores/reset");
                    final String scopes = "oauth2:https://www.googleapis.com/auth/games";
                    String token = GoogleAuthUtil.getToken(m_Activity, Games.getCurrentAccountName(m_ApiClient),
                                                             scopes, appActivities);

                    if(token != null) {
                        URL url = new URL("https://www.googleapis.com/games/v1management/leaderboards/" +
                                                id + "/scores/reset?access_token=" + token);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoOutput(true);

                        String response = urlConnection.getContent().toString();
                        Log.d(TAG, "Reset " + id + " leaderboards response:\n" + response);
                        urlConnection.disconnect();
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }

                return null;
            }
        }).execute();
    }

    /**
     * Returns true as soon as the score is queued, whatever happens to the later send. The score
     * is sent now if connected and otherwise kept in preferences until a connect.
     */
    public boolean submitScore(String id, long score) {
        createScoreRequest(id, score);
        updateRequests();
        return true;
    }

    /**
     * Linear search of the cached buffer by achievement id. It returns null before the first load
     * or when no entry matches.
     */
    private Achievement findAchievement(String id) {
        if(m_Achievements == null)
            return null;

        for (int i = 0; i < m_Achievements.getCount(); ++i) {
            Achievement a = m_Achievements.get(i);
            if (a.getAchievementId().equals(id))
                return a;
        }

        return null;
    }

    private void handleConnected() {
        // Popups are attached to the content view only when a client exists and the last signed-in
        // account and the view are both available. Otherwise this step is skipped and the rest
        // still runs.
        final View view = m_Activity.findViewById(android.R.id.content);
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(m_Activity);
        if(m_ApiClient != null && view != null && account != null) {
            GamesClient client = Games.getGamesClient(m_Activity, account);
            client.setViewForPopups(view);
        }

        m_ExplicitConnect = false;
        // Sends every Created or Retry request, and removes entries finished since the last pass.
        updateRequests();

        setSignInCancelled(false);

        // The saved code is cleared before reopening the screen, so a later connect notifies
        // normally instead of showing a screen again.
        if(m_ShowReturnCode > 0) {
            int returnCode = m_ShowReturnCode;
            m_ShowReturnCode = 0;

            Log.i(TAG, "Reconnected.");

            if (returnCode == 1)
                showAchievements();
            else
                showLeaderboards();
        }
        else {
            Log.i(TAG, "Connected.");
            notifyServiceConnected();
        }
    }

    /**
     * A user cancel clears the explicit-connect flag, persists sign-in as cancelled and tells the
     * native side.
     */
    private void handleConnectionCancel() {
        m_ExplicitConnect = false;
        setLastAccountName(null);

        Log.i(TAG, "Connection cancelled.");

        setSignInCancelled(true);
        notifyServiceConnectionCancel();
    }

    /**
     * Unlike a cancel, this leaves the cancelled flag alone, which is why onConnectionFailed's
     * first branch sets it itself.
     */
    private void handleConnectionFailed(String error) {
        m_ExplicitConnect = false;
        setLastAccountName(null);

        Log.i(TAG, "Connection failed: " + error);
        notifyServiceConnectionFailed(error);
    }

    private void showErrorDialog(int error) {
        // Negative codes skip the dialog. The dialog uses REQUEST_RESOLVE_ERROR, so a resolution
        // started from it returns through onActivityResult.
        if(error >= 0) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(error,m_Activity,
                    REQUEST_RESOLVE_ERROR, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    onDialogDismissed();
                }
            });

            // There is no dialog for an error that the user cannot resolve.
            if(errorDialog != null)
                errorDialog.show();
        }
    }

    /**
     * Clearing the flag lets the next connection failure try a resolution again instead of being
     * treated as final.
     */
    public void onDialogDismissed() {
        m_ResolvingError = false;
    }

    private void loadRequests() {
        // The list always starts empty, and the default document holds an empty array when nothing
        // is stored. A parse error keeps the entries read so far.
        m_Requests = new ArrayList<Request>();

        try {
            SharedPreferences preferences = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
            String requestsJson = preferences.getString(REQUESTS_KEY, "{\"requests\":[]}");
            JSONObject json = new JSONObject(requestsJson);

            JSONArray requests = json.getJSONArray("requests");
            for(int i = 0; i < requests.length(); ++i) {
                Request request = Request.create(this, requests.getJSONObject(i));
                m_Requests.add(request);

                // A saved Sending state means the app stopped before the callback arrived, so the
                // entry is marked for resending.
                if(request.state == RequestState.Sending)
                    request.state = RequestState.Retry;
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Rewrites the whole queue as JSON with 4-space indenting, and apply writes it asynchronously.
     * If any entry fails to serialize, the stored queue is left unchanged.
     */
    private void saveRequests() {
        try {
            SharedPreferences preferences = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            JSONObject json = new JSONObject();
            JSONArray requests = new JSONArray();
            for(int i = 0; i < m_Requests.size(); ++i)
                requests.put(m_Requests.get(i).serialize());

            json.put("requests", requests);

            editor.putString(REQUESTS_KEY, json.toString(4));

            editor.apply();
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Returns the first entry with this id, of either request type, or null.
     */
    private Request findRequest(String id) {
        for(int i = 0; i < m_Requests.size(); ++i) {
            if(m_Requests.get(i).id.equals(id))
                return m_Requests.get(i);
        }

        return null;
    }

    /**
     * The queued request wins when its progress is equal or higher. For example, with 0.6 queued,
     * 0.4 is ignored and 0.8 replaces it. The replacement starts as Created even if the old one
     * was Sending, and the old one's late callback only changes that detached object.
     */
    private void createAchievementRequest(String id, float percentage) {
        AchievementRequest existing = (AchievementRequest)findRequest(id);
        if(existing != null && existing.percentage >= percentage) {
            Log.d(TAG, String.format("%s: AchievementRequest ignored. One with greater progress is executing.", existing.id));
            return;
        }
        else if(existing != null) {
            Log.d(TAG, String.format("%s: AchievementRequest replaced by new one.", existing.id));
            m_Requests.remove(existing);
        } else {
            Log.d(TAG, String.format("%s: AchievementRequest created.", id));
        }

        m_Requests.add(new AchievementRequest(this, id, percentage));
        updateRequests();
    }

    /**
     * The newest score always replaces any queued one for the same leaderboard, whatever the
     * values.
     */
    private void createScoreRequest(String id, long score) {
        ScoreRequest existing = (ScoreRequest)findRequest(id);
        if(existing != null) {
            Log.d(TAG, String.format("%s: ScoreRequest replaced by new one.", existing.id));
            m_Requests.remove(existing);
        }
        else {
            Log.d(TAG, String.format("%s: ScoreRequest created.", id));
        }

        m_Requests.add(new ScoreRequest(this, id, score));
        updateRequests();
    }

    private void updateRequests() {
        // While offline, the queue is only persisted, and it is sent on the next connect.
        if(m_ApiClient == null || !m_ApiClient.isConnected()) {
            saveRequests();
            return;
        }

        boolean requestsModified = false;
        // Iterates over a copy because completed and failed entries are removed from m_Requests
        // inside the loop.
        ArrayList<Request> requests = new ArrayList<Request>();
        requests.addAll(m_Requests);

        for(int i = 0; i < requests.size(); ++i) {
            final Request request = requests.get(i);
            if(request.state == RequestState.Created || request.state == RequestState.Retry) {
                if(request.state == RequestState.Created)
                    Log.d(TAG, String.format("%s: Sending request.", request.id));
                else
                    Log.d(TAG, String.format("%s: Resending request.", request.id));

                // The state is set before send(), so a callback that runs at once keeps its Send,
                // Retry or Failed.
                request.state = RequestState.Sending;
                request.send(new Response() {
                    @Override
                    public void onComplete(int statusCode, Result result) {
                        // A null result succeeds only on the SUCCESS code. Otherwise the result's
                        // own status decides.
                        if((result == null && statusCode == CommonStatusCodes.SUCCESS) ||
                                (result != null && result.getStatus().isSuccess())) {
                            request.state = RequestState.Send;
                            Log.d(TAG, String.format("%s: Response: Completed.", request.id));
                        }
                        else if(result != null && result.getStatus().isInterrupted()) {
                            String statusStr = gamesStatusCodeToString(statusCode);
                            request.state = RequestState.Retry;
                            Log.d(TAG, String.format("%s: Response: Failed. Will retry later. Status: %s", request.id, statusStr));
                        }
                        else {
                            String statusStr = gamesStatusCodeToString(statusCode);
                            request.state = RequestState.Failed;
                            Log.d(TAG, String.format("%s: Response: Failed with status: %s", request.id, statusStr));
                        }

                        // Each callback saves the queue, so a restart sees the final state instead
                        // of Sending.
                        saveRequests();
                    }
                });

                requestsModified = true;
            }
            else if(request.state == RequestState.Sending) {
                //waiting for response;
            }
            else if(request.state == RequestState.Send) {
                // Finished entries stay in the queue until a later pass removes them, such as the
                // next report, score or connect.
                Log.d(TAG, String.format("%s: Removing completed request.", request.id));
                m_Requests.remove(request);
                requestsModified = true;
            }
            else if(request.state == RequestState.Failed) {
                Log.d(TAG, String.format("%s: Removing failed request.", request.id));
                m_Requests.remove(request);
                requestsModified = true;
            }
        }

        // Saves once after the pass if anything was sent or removed, separately from the saves
        // done by the callbacks.
        if(requestsModified) {
            saveRequests();
        }
    }

    /**
     * Names the two suspension causes for log and failure messages, and any other value gives a
     * message containing the number.
     */
    private String connectionSuspendedErrorString(int error) {
        switch(error) {
            case GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED:
                return "CAUSE_SERVICE_DISCONNECTED";
            case GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST:
                return "CAUSE_NETWORK_LOST";
            default:
                return Integer.toString(error) + " is no known connection suspension cause.";
        }
    }

    /**
     * Names activity result codes for the failure message. Unknown values give a message
     * containing the number.
     */
    private String activityResultErrorString(int error) {
        switch(error) {
            case Activity.RESULT_OK:
                return "RESULT_OK";
            case Activity.RESULT_CANCELED:
                return "RESULT_CANCELED";
            case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED:
                return "RESULT_RECONNECT_REQUIRED";
            case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
                return "RESULT_APP_MISCONFIGURED";
            case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
                return "RESULT_SIGN_IN_FAILED";
            case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
                return "RESULT_LICENSE_FAILED";
            case GamesActivityResultCodes.RESULT_NETWORK_FAILURE:
                return "RESULT_NETWORK_FAILURE";
            default:
                return Integer.toString(error) + " is no activity result.";
        }
    }

    /**
     * Names Games and common status codes for the request logs. Unknown values give a message
     * containing the number.
     */
    private String gamesStatusCodeToString(int code) {
        switch(code) {
            case GamesStatusCodes.STATUS_OK:
                return "STATUS_OK";
            case GamesStatusCodes.STATUS_INTERNAL_ERROR:
                return "STATUS_INTERNAL_ERROR";
            case GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED:
                return "STATUS_CLIENT_RECONNECT_REQUIRED";
            case GamesStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA:
                return "STATUS_NETWORK_ERROR_STALE_DATA";
            case GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA:
                return "STATUS_NETWORK_ERROR_NO_DATA";
            case GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED:
                return "STATUS_NETWORK_ERROR_OPERATION_DEFERRED";
            case GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_FAILED:
                return "STATUS_NETWORK_ERROR_OPERATION_FAILED";
            case GamesStatusCodes.STATUS_LICENSE_CHECK_FAILED:
                return "STATUS_LICENSE_CHECK_FAILED";
            case GamesStatusCodes.STATUS_APP_MISCONFIGURED:
                return "STATUS_APP_MISCONFIGURED";
            case GamesStatusCodes.STATUS_GAME_NOT_FOUND:
                return "STATUS_GAME_NOT_FOUND";
            case CommonStatusCodes.INTERRUPTED:
                return "STATUS_INTERRUPTED";
            case CommonStatusCodes.TIMEOUT:
                return "STATUS_TIMEOUT";
            case GamesStatusCodes.STATUS_OPERATION_IN_FLIGHT:
                return "STATUS_OPERATION_IN_FLIGHT";
            case GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCK_FAILURE:
                return "STATUS_ACHIEVEMENT_UNLOCK_FAILURE";
            case GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN:
                return "STATUS_ACHIEVEMENT_UNKNOWN";
            case GamesStatusCodes.STATUS_ACHIEVEMENT_NOT_INCREMENTAL:
                return "STATUS_ACHIEVEMENT_NOT_INCREMENTAL";
            case GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED:
                return "STATUS_ACHIEVEMENT_UNLOCKED";
            case GamesStatusCodes.STATUS_MULTIPLAYER_ERROR_CREATION_NOT_ALLOWED:
                return "STATUS_MULTIPLAYER_ERROR_CREATION_NOT_ALLOWED";
            case GamesStatusCodes.STATUS_MULTIPLAYER_ERROR_NOT_TRUSTED_TESTER:
                return "STATUS_MULTIPLAYER_ERROR_NOT_TRUSTED_TESTER";
            case GamesStatusCodes.STATUS_MULTIPLAYER_ERROR_INVALID_MULTIPLAYER_TYPE:
                return "STATUS_MULTIPLAYER_ERROR_INVALID_MULTIPLAYER_TYPE";
            case GamesStatusCodes.STATUS_MULTIPLAYER_DISABLED:
                return "STATUS_MULTIPLAYER_DISABLED";
            case GamesStatusCodes.STATUS_MULTIPLAYER_ERROR_INVALID_OPERATION:
                return "STATUS_MULTIPLAYER_ERROR_INVALID_OPERATION";
            case GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE:
                return "STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE";
            case GamesStatusCodes.STATUS_MATCH_ERROR_INACTIVE_MATCH:
                return "STATUS_MATCH_ERROR_INACTIVE_MATCH";
            case GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_MATCH_STATE:
                return "STATUS_MATCH_ERROR_INVALID_MATCH_STATE";
            case GamesStatusCodes.STATUS_MATCH_ERROR_OUT_OF_DATE_VERSION:
                return "STATUS_MATCH_ERROR_OUT_OF_DATE_VERSION";
            case GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_MATCH_RESULTS:
                return "STATUS_MATCH_ERROR_INVALID_MATCH_RESULTS";
            case GamesStatusCodes.STATUS_MATCH_ERROR_ALREADY_REMATCHED:
                return "STATUS_MATCH_ERROR_ALREADY_REMATCHED";
            case GamesStatusCodes.STATUS_MATCH_NOT_FOUND:
                return "STATUS_MATCH_NOT_FOUND";
            case GamesStatusCodes.STATUS_MATCH_ERROR_LOCALLY_MODIFIED:
                return "STATUS_MATCH_ERROR_LOCALLY_MODIFIED";
            case GamesStatusCodes.STATUS_REAL_TIME_CONNECTION_FAILED:
                return "STATUS_REAL_TIME_CONNECTION_FAILED";
            case GamesStatusCodes.STATUS_REAL_TIME_MESSAGE_SEND_FAILED:
                return "STATUS_REAL_TIME_MESSAGE_SEND_FAILED";
            case GamesStatusCodes.STATUS_INVALID_REAL_TIME_ROOM_ID:
                return "STATUS_INVALID_REAL_TIME_ROOM_ID";
            case GamesStatusCodes.STATUS_PARTICIPANT_NOT_CONNECTED:
                return "STATUS_PARTICIPANT_NOT_CONNECTED";
            case GamesStatusCodes.STATUS_REAL_TIME_ROOM_NOT_JOINED:
                return "STATUS_REAL_TIME_ROOM_NOT_JOINED";
            case GamesStatusCodes.STATUS_REAL_TIME_INACTIVE_ROOM:
                return "STATUS_REAL_TIME_INACTIVE_ROOM";
            default:
                return Integer.toString(code) + " is not known status code.";
        }
    }

    /**
     * Declared native, so they are bound through JNI and report the connection outcome to the
     * native side.
     */
    private native void notifyServiceConnected();
    private native void notifyServiceConnectionCancel();
    private native void notifyServiceConnectionFailed(String error);

    private String getLastAccountName() {
        return null;
    }

    private void setLastAccountName(String accountName) {
    }
}
