/*
 * Tests the GooglePlay module inside the game activity under Robolectric. A shadow records the
 * module's three engine notifications in order, so tests check connect, cancel and failure results
 * next to the sign-in and Games APIs on the test classpath, which let a test add achievements and
 * finish the sign-in screen. Tests cover connecting with and without an account, progress and
 * scores kept in preferences while disconnected, step rounding and never-decreasing progress,
 * disconnect, the achievement and leaderboard screens, and the reset calls made to Google's web
 * API, answered in process.
 */
package com.dravaren.featurepack.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.dravaren.persiannights2.gp.free.PersianNights2Activity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The config puts the recording shadow in place of GooglePlay's notify methods, so notifications
 * land in s_Notified instead of reaching the engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GooglePlayTest.ShadowGooglePlay.class)
public class GooglePlayTest {

    /* Records what GooglePlay tells the engine. */
    @Implements(GooglePlay.class)
    public static class ShadowGooglePlay {
        /**
         * Static, so it is cleared before each test; its order is the order the module notified.
         */
        static final List<String> s_Notified = new ArrayList<String>();

        @Implementation
        protected void notifyServiceConnected() {
            s_Notified.add("connected");
        }

        @Implementation
        protected void notifyServiceConnectionCancel() {
            s_Notified.add("cancel");
        }

        @Implementation
        protected void notifyServiceConnectionFailed(String error) {
            s_Notified.add("failed " + error);
        }
    }

    private ActivityController<PersianNights2Activity> m_Controller;

    @Before
    public void setUp() {
        ShadowGooglePlay.s_Notified.clear();
    }

    /* Starts the game activity the way the app does, ending a running one first. */
    private GooglePlay start() {
        // Ends the running activity fully before building the next, so a restart sees only what
        // the module saved, such as queued requests and the sign-in cancelled mark.
        if (m_Controller != null)
            m_Controller.pause().stop().destroy();
        m_Controller = Robolectric.buildActivity(PersianNights2Activity.class).setup();
        // Takes the instance the activity created from its module list; the cast needs GooglePlay
        // to be one of the configured modules.
        return (GooglePlay) m_Controller.get().findModuleInstance(GooglePlay.class);
    }

    private ShadowActivity activity() {
        return shadowOf(m_Controller.get());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static void signInAccount() {
        // Finishes the sign-in screen ahead of time, so the next connect finds an account and
        // opens no screen.
        Auth.GoogleSignInApi.finishSignInScreen(context(), "player@example.com", CommonStatusCodes.SUCCESS);
    }

    private static GooglePlay connected(GooglePlay play) {
        play.connect();
        // Idles after connect so the connection completes and its notification is recorded before
        // the caller checks.
        idle();
        return play;
    }

    @Test
    public void connectReachesEngineConnectedCallback() {
        signInAccount();
        GooglePlay play = connected(start());

        assertTrue(play.isConnected());
        assertEquals(Arrays.asList("connected"), ShadowGooglePlay.s_Notified);
    }

    @Test
    public void connectWithoutAccountOpensSignInScreen() {
        GooglePlay play = start();
        play.connect();
        idle();
        // With no account, connect opens the sign-in screen for a result with request code 1001.
        ShadowActivity.IntentForResult signIn = activity().getNextStartedActivityForResult();
        assertEquals(1001, signIn.requestCode);

        // The player chooses an account: the client connects again.
        activity().receiveResult(signIn.intent, Activity.RESULT_OK,
                Auth.GoogleSignInApi.finishSignInScreen(context(), "player@example.com", CommonStatusCodes.SUCCESS));
        idle();
        assertTrue(play.isConnected());
        assertEquals(Arrays.asList("connected"), ShadowGooglePlay.s_Notified);

        // Signed out, the next sign-in screen is cancelled.
        play.disconnect();
        play.connect();
        idle();
        // A cancelled result leaves the client disconnected and notifies cancel after the earlier
        // connected.
        activity().receiveResult(activity().getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(play.isConnected());
        assertEquals(Arrays.asList("connected", "cancel"), ShadowGooglePlay.s_Notified);
    }

    @Test
    public void progressAndScoresWhileDisconnectedAreSentOnNextConnect() {
        // An incremental achievement of 10 steps turns progress 0.5 into 5 steps; the standard one
        // is unlocked by progress 1.0.
        Achievement offline = new Achievement("ach_offline", Achievement.TYPE_INCREMENTAL, 10, Achievement.STATE_REVEALED);
        Achievement offlineStd = new Achievement("ach_offline_std", Achievement.TYPE_STANDARD, 0, Achievement.STATE_REVEALED);
        Games.Achievements.add(offline);
        Games.Achievements.add(offlineStd);
        GooglePlay play = start();
        play.reportAchievementProgress("ach_offline", 0.5f);
        play.reportAchievementProgress("ach_offline_std", 1.0f);
        // submitScore returns true while disconnected, yet nothing reaches the leaderboard until a
        // connect.
        assertTrue(play.submitScore("lb_offline", 1234));
        idle();
        assertNull(Games.Leaderboards.getBestScore("lb_offline"));

        // Kept in preferences across a restart, sent once connected.
        signInAccount();
        // The restarted module reads the saved requests and sends them once connected, giving 5
        // steps, the unlock and the score 1234.
        play = connected(start());
        assertEquals(5, offline.getCurrentSteps());
        assertEquals(Achievement.STATE_UNLOCKED, offlineStd.getState());
        assertEquals(Long.valueOf(1234), Games.Leaderboards.getBestScore("lb_offline"));
    }

    @Test
    public void stepsRoundProgressNeverGoesDownAndSendingIsResentAfterRestart() {
        Achievement round = new Achievement("ach_round", Achievement.TYPE_INCREMENTAL, 10, Achievement.STATE_REVEALED);
        Achievement down = new Achievement("ach_down", Achievement.TYPE_INCREMENTAL, 10, Achievement.STATE_REVEALED);
        Games.Achievements.add(round);
        Games.Achievements.add(down);
        // A score request that was in flight when the process died.
        context().getSharedPreferences("GOOGLEPLAYGAMES_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString("GOOGLEPLAYGAMES_REQUESTS",
                        "{\"requests\":[{\"type\":\"score\",\"id\":\"lb_inflight\",\"state\":\"Sending\",\"score\":77}]}")
                .commit();

        // The request saved in the Sending state is sent again on connect, so the score 77 reaches
        // its leaderboard.
        GooglePlay play = start();
        play.reportAchievementProgress("ach_down", 0.6f);
        // 0.4 of 10 steps is 4, lower than the 6 already reported, so it is dropped and the
        // achievement keeps 6 steps.
        play.reportAchievementProgress("ach_down", 0.4f);
        signInAccount();
        connected(play);
        assertEquals(Long.valueOf(77), Games.Leaderboards.getBestScore("lb_inflight"));
        assertEquals(6, down.getCurrentSteps());

        // 0.04 of 10 steps rounds to none and is done without a call; 0.35 rounds to 4; an unknown
        // achievement fails. Done and failed requests leave preferences.
        play.reportAchievementProgress("ach_round", 0.04f);
        idle();
        assertEquals(0, round.getCurrentSteps());
        play.reportAchievementProgress("ach_round", 0.35f);
        play.reportAchievementProgress("ach_unknown", 1.0f);
        idle();
        assertEquals(4, round.getCurrentSteps());
        play.reportAchievementProgress("ach_round", 0.35f); // no higher: dropped, and the done request removed
        // No request is left pending, so the saved list is empty.
        assertEquals("[]", savedRequests());
    }

    private static String savedRequests() {
        try {
            // Reads the saved JSON and returns its requests array as text; a parse error fails the
            // test as an assertion error.
            return new JSONObject(context().getSharedPreferences("GOOGLEPLAYGAMES_PREFERENCES", Context.MODE_PRIVATE)
                    .getString("GOOGLEPLAYGAMES_REQUESTS", null)).getJSONArray("requests").toString();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void disconnectMarksSignInCancelled() {
        signInAccount();
        GooglePlay play = connected(start());
        assertFalse(play.wasSignInCancelled());

        // Disconnecting counts as a cancelled sign-in.
        play.disconnect();
        assertFalse(play.isConnected());
        assertTrue(play.wasSignInCancelled());
        // The mark survives a restart: the new module instance from start reports it too.
        assertTrue(start().wasSignInCancelled());
    }

    @Test
    public void screensOpenOnlyWhileConnected() {
        GooglePlay play = start();
        // While disconnected both screen calls return false and start no activity.
        assertFalse(play.showAchievements());
        assertFalse(play.showLeaderboards());
        assertNull(activity().getNextStartedActivityForResult());

        signInAccount();
        connected(play);
        assertTrue(play.showAchievements());
        ShadowActivity.IntentForResult screen = activity().getNextStartedActivityForResult();
        assertEquals(Achievements.ACTION_SHOW_ACHIEVEMENTS, screen.intent.getAction());
        assertTrue(play.showLeaderboards());
        assertEquals(Leaderboards.ACTION_SHOW_LEADERBOARDS, activity().getNextStartedActivityForResult().intent.getAction());

        // A screen asking for a reconnect is reopened once connected again, without a new connected call.
        activity().receiveResult(screen.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        idle();
        // The reconnect result reopens the same achievements screen, and the log still holds only
        // the first connected notification.
        assertEquals(Achievements.ACTION_SHOW_ACHIEVEMENTS, activity().getNextStartedActivityForResult().intent.getAction());
        assertEquals(Arrays.asList("connected"), ShadowGooglePlay.s_Notified);
    }

    /* Method and URL of each request to Google's web API, which is played in-process. */
    private static final List<String> s_WebRequests = new ArrayList<String>();
    // URL takes a handler factory once per JVM; this class is loaded once, in its one sandbox.
    private static boolean s_WebApiPlayed = false;

    /* Answers https://www.googleapis.com, with a list of two leaderboards for the list request;
     * other https hosts fail, so no run reaches the network. */
    private static void playWebApi() {
        // The log is cleared on every call, but the handler factory is set only on the first.
        s_WebRequests.clear();
        if (s_WebApiPlayed)
            return;
        s_WebApiPlayed = true;
        // Returning null for any protocol other than https leaves it to the default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(final URL url) throws IOException {
                // Any https host other than Google's API host fails, so the module never reaches
                // the real network.
                if (!url.getHost().equals("www.googleapis.com"))
                    throw new IOException("No network in tests: " + url);
                return new HttpURLConnection(url) {
                    @Override
                    public void connect() {
                        // Android's own client sends a request with doOutput set as a POST, even after GET
                        if (!connected)
                            s_WebRequests.add((doOutput && method.equals("GET") ? "POST" : method) + " " + url.toString().replaceFirst("access_token=[^&]+", "access_token=TOKEN"));
                        connected = true;
                    }

                    @Override
                    public InputStream getInputStream() {
                        // Connects first, so a request that only reads its response is still
                        // logged.
                        connect();
                        // The leaderboard list path answers with two ids, lb_a and lb_b; every
                        // other path gets an empty JSON object.
                        return new ByteArrayInputStream((url.getPath().equals("/games/v1/leaderboards")
                                ? "{\"items\":[{\"id\":\"lb_a\"},{\"id\":\"lb_b\"}]}" : "{}").getBytes());
                    }

                    @Override
                    public String getContentType() {
                        // A JSON content type so the client parses the body as JSON.
                        return "application/json";
                    }

                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        });
    }

    @Test
    public void resetAchievementsPostsItsResetAndEachListedLeaderboardReset() {
        playWebApi();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the module's AsyncTasks run at once, in order
        signInAccount();
        connected(start()).resetAchievements();
        idle();

        // The expected order: the achievements reset, then the leaderboard list, then one reset
        // per listed id in list order.
        assertEquals(Arrays.asList(
                "POST https://www.googleapis.com/games/v1management/achievements/reset?access_token=TOKEN",
                "GET https://www.googleapis.com/games/v1/leaderboards?access_token=TOKEN",
                "POST https://www.googleapis.com/games/v1management/leaderboards/lb_a/scores/reset?access_token=TOKEN",
                "POST https://www.googleapis.com/games/v1management/leaderboards/lb_b/scores/reset?access_token=TOKEN"),
                s_WebRequests);
    }
}
