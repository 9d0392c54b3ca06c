/*
 * Robolectric tests that drive the GoogleAccount module of a fully started PersianNights2Activity
 * through sign-in, picker, sign-out and disconnect flows. The nested shadow replaces the module's
 * three engine notifications, so each one becomes a string in a shared list instead of reaching
 * the engine. screenResult prepares the sign-in service state before a call, picker consumes the
 * picker launch the module started, and assertNotified checks and then empties the list. Across
 * the tests the expected sign-in codes are 1 after success, 0 after a failed silent attempt, 2 on
 * a plain cancel and 3 on a network error.
 */
package com.dravaren.featurepack.google.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dravaren.persiannights2.gp.free.PersianNights2Activity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.CommonStatusCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleAccountTest.ShadowGoogleAccount.class)
public class GoogleAccountTest {

    /* Records what GoogleAccount tells the engine. */
    @Implements(GoogleAccount.class)
    public static class ShadowGoogleAccount {
        /**
         * Static so the shadow instances and the test methods see the same list; setUp clears it
         * so one test's notifications never reach the next.
         */
        static final List<String> s_Notified = new ArrayList<String>();

        @Implementation
        protected void notifySignInResult(int result, String description) {
            // Only the result code is kept, so assertions ignore the description text.
            s_Notified.add("signIn " + result);
        }

        @Implementation
        protected void notifySignOutResult(boolean success, String error) {
            // The error is appended with no separator, so expected strings must match the module's
            // error text exactly.
            s_Notified.add("signOut " + success + error);
        }

        @Implementation
        protected void notifyDisconnectResult(boolean success, String error) {
            s_Notified.add("disconnect " + success + error);
        }
    }

    private PersianNights2Activity m_Activity;
    private GoogleAccount m_Account;

    @Before
    public void setUp() {
        ShadowGoogleAccount.s_Notified.clear();
        // setup() runs create, start and resume, so every module exists before the lookup below.
        m_Activity = Robolectric.buildActivity(PersianNights2Activity.class).setup().get();
        m_Account = (GoogleAccount) m_Activity.findModuleInstance(GoogleAccount.class);
    }

    private static void idle() {
        // The module's asynchronous sign-in, sign-out and disconnect results are delivered only
        // when the queued main-looper work runs here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* Plays the sign-in screen: ends it with the status (SUCCESS signs the account in). */
    private Intent screenResult(String email, int statusCode) {
        return Auth.GoogleSignInApi.finishSignInScreen(m_Activity, email, statusCode);
    }

    /* The picker the module opened, or null. */
    private Intent picker() {
        // Reading the next started activity consumes it, so a second call returns null unless the
        // module launched the picker again.
        ShadowActivity.IntentForResult started = shadowOf(m_Activity).getNextStartedActivityForResult();
        if (started == null)
            return null;
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, started.intent.getAction());
        // The request code the module must use for the picker, so its result is routed back to it.
        assertEquals(1150, started.requestCode);
        return started.intent;
    }

    private void assertNotified(String... notified) {
        // Order matters; clearing afterwards lets the next check see only the notifications that
        // came after it.
        assertEquals(Arrays.asList(notified), ShadowGoogleAccount.s_Notified);
        ShadowGoogleAccount.s_Notified.clear();
    }

    @Test
    public void signInWithSignedInAccountSucceedsAtOnce() {
        // The returned intent is unused; the call is made only to leave an account signed in
        // before signIn.
        screenResult("player@example.com", CommonStatusCodes.SUCCESS);
        m_Account.signIn();

        // No idle is needed: with an account already signed in, the result is reported during
        // signIn itself.
        assertNotified("signIn 1");
        assertTrue(m_Account.isSignedIn());
        assertFalse(m_Account.isSigningIn());
        assertNull(picker());
    }

    @Test
    public void failedSilentSignInOpensPickerUnlessSilent() {
        // With no account signed in, the silent attempt fails once the looper runs and reports 0
        // without opening a picker.
        m_Account.silentSignIn();
        idle();
        assertNotified("signIn 0");
        assertNull(picker());

        // The same failure on a normal sign-in opens the picker instead, and nothing is reported
        // until the picker returns.
        m_Account.signIn();
        idle();
        assertTrue(m_Account.isSigningIn());
        assertNotNull(picker());
        assertNotified();
    }

    @Test
    public void loudSignInSignsOutAndOpensPicker() {
        screenResult("player@example.com", CommonStatusCodes.SUCCESS);
        m_Account.loudSignIn();
        idle();
        // Cancelling with no data reports 2, the first entry expected below.
        shadowOf(m_Activity).receiveResult(picker(), Activity.RESULT_CANCELED, null);

        // The earlier account was signed out before the picker: a silent sign-in now fails.
        m_Account.silentSignIn();
        idle();
        assertNotified("signIn 2", "signIn 0");
    }

    @Test
    public void pickerResultGivesSuccessCancelAndNetworkError() {
        m_Account.signIn();
        idle();
        shadowOf(m_Activity).receiveResult(picker(), Activity.RESULT_CANCELED, null);
        assertNotified("signIn 2");

        m_Account.signIn();
        idle();
        // The result code is still RESULT_CANCELED, but the status carried in the data turns the
        // report into 3 instead of 2.
        shadowOf(m_Activity).receiveResult(picker(), Activity.RESULT_CANCELED,
                screenResult(null, GoogleSignInStatusCodes.NETWORK_ERROR));
        assertNotified("signIn 3");
        assertFalse(m_Account.isSignedIn());

        m_Account.signIn();
        idle();
        shadowOf(m_Activity).receiveResult(picker(), Activity.RESULT_OK,
                screenResult("player@example.com", CommonStatusCodes.SUCCESS));
        assertNotified("signIn 1");
        assertTrue(m_Account.isSignedIn());
    }

    @Test
    public void signOutAndDisconnectReportResults() {
        screenResult("player@example.com", CommonStatusCodes.SUCCESS);
        m_Account.signIn();
        // Sign-out is pending until the looper runs, so isSigningOut is true before idle and false
        // after.
        m_Account.signOut();
        assertTrue(m_Account.isSigningOut());
        idle();
        assertNotified("signIn 1", "signOut true");
        assertFalse(m_Account.isSignedIn());
        assertFalse(m_Account.isSigningOut());

        // Signed in again, a disconnect revokes access: the next sign-in opens the picker.
        screenResult("player@example.com", CommonStatusCodes.SUCCESS);
        m_Account.signIn();
        m_Account.disconnect();
        assertTrue(m_Account.isDisconnecting());
        idle();
        assertNotified("signIn 1", "disconnect true");
        assertFalse(m_Account.isDisconnecting());
        assertFalse(m_Account.isSignedIn());
        // After the disconnect no account is left, so this sign-in fails silently and falls
        // through to the picker.
        m_Account.signIn();
        idle();
        assertNotNull(picker());
    }
}
