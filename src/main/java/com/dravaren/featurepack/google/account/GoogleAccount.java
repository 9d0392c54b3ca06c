/*
 * Drives Google Sign-In for an activity module and reports every sign-in, sign-out and revoke
 * outcome to native code through the notify methods. The three public sign-in entry points all
 * pass through checkSignIn, then differ only in what follows a failed silent attempt: give up, or
 * open the interactive picker, whose result returns through onActivityResult. m_Client is built
 * lazily by getClient and dropped after sign-out, revoke and any failed sign-in, so the next call
 * builds a fresh one. onCreate must run first, since getClient and silentSignIn read m_Activity
 * and m_WebClientId.
 */
package com.dravaren.featurepack.google.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dravaren.module.ActivityModule;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GoogleAccount extends ActivityModule {

	/**
	 * Receives the sign-out outcome; error holds the exception message only on failure, otherwise
	 * an empty string.
	 */
	private interface Notifiable {
		public void notify(boolean success, String error);
	}

	/**
	 * Request code that lets onActivityResult recognise the picker's result.
	 */
	private final static int RC_SIGN_IN = 1150;
	/**
	 * Status values passed to notifySignInResult; only STATUS_SUCCESS keeps m_Client alive in
	 * onSignedIn.
	 */
	private static final int STATUS_ERROR_UNKNOWN = 0;
	private static final int STATUS_SUCCESS = 1;
	private static final int STATUS_USER_CANCELED = 2;
	private static final int STATUS_ERROR_NETWORK = 3;
	private static final int STATUS_ERROR_BUSY = 4;
	private static final String WEB_CLIENT_ID_KEY = "default_web_client_id";
	private static final String TAG = "GoogleAccount-Spark";

	private GoogleSignInClient m_Client;
	private GoogleSignInAccount m_Account;
	private Activity m_Activity;
	private String m_WebClientId;

	private boolean m_SigningIn = false;
	private boolean m_SigningOut = false;
	private boolean m_Disconnecting = false;

	public void pause() {
		
	}

	public void resume() {
		
	}

	public void start() {
		
	}

	public void stop() {
		
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		
	}

	public void destroy() {
		
	}

	/**
	 * Signs out first to clear any cached account, then opens the picker whether or not sign-out
	 * succeeded; m_SigningIn stays true until the picker result reaches onSignedIn.
	 */
	public synchronized void loudSignIn() {
		if(checkSignIn())
			return;
		
		signOut(new Notifiable() {
			
			@Override
			public void notify(boolean success, String error) {
				forceSignIn();
			}
		});
	}

	public synchronized void silentSignIn() {
		if(checkSignIn())
			return;
		
		silentSignIn(new Runnable() {
			
			@Override
			public void run() {
				// A silent attempt never falls back to the interactive picker.
				onSignedIn(STATUS_ERROR_UNKNOWN, "Silent sign in failed");
			}
		});
	}
	
	public synchronized void signIn() {
		if(checkSignIn())
			return;
		
		silentSignIn(new Runnable() {
			
			@Override
			public void run() {
				forceSignIn();				
			}
		});
	}
	
	/**
	 * Returning true tells the caller to stop; when already signed in it still reports success,
	 * but when an attempt is in flight it reports nothing, so only that attempt's single result is
	 * notified.
	 */
	private synchronized boolean checkSignIn() {
		
		if(isSignedIn()) {
			onSignedIn(STATUS_SUCCESS, "");
			return true;
		}	
		
		if(m_SigningIn)
			return true;
		
		m_SigningIn = true;
		
		return false;
	}

	private synchronized void silentSignIn(final Runnable onFailed) {
		
		// A cached account completes sign-in without a network call; this also overwrites
		// m_Account with null when nothing is cached.
		if((m_Account = GoogleSignIn.getLastSignedInAccount(m_Activity)) != null) {
			onSignedIn(STATUS_SUCCESS, "");
			return;
		}
		
		Task<GoogleSignInAccount> task = getClient().silentSignIn();

		// The task may already be complete when returned, so its result is used at once; otherwise
		// the listener handles it later.
		if (task.isSuccessful()) {
			m_Account = task.getResult();
			onSignedIn(STATUS_SUCCESS, "");
		} else {
			task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
				@Override
				public void onComplete(Task<GoogleSignInAccount> task) {
					if (task.isSuccessful()) {
						m_Account = task.getResult();
						onSignedIn(STATUS_SUCCESS, "");
					} else {
						task.getException().printStackTrace();
						onFailed.run();
					}
				}
			});
		}
	}

	private native void notifySignInResult(int result, String description);

	public synchronized void signOut() {
		signOut(new Notifiable() {

			@Override
			public void notify(boolean success, String error) {
				notifySignOutResult(success, error);
			}
		});
	}
	
	private synchronized void signOut(final Notifiable notifiable) {
		
		// m_SigningOut is cleared only inside the listener, so isSigningOut stays true until the
		// service answers.
		m_SigningOut = true;
		
		getClient().signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				m_SigningOut = false;
				notifiable.notify(task.isSuccessful(), !task.isSuccessful() && task.getException() != null ? task.getException().getMessage() : "");
			}
		});
		
		// Cleared right after the request is issued, so isSignedIn turns false before sign-out
		// completes; the pending task keeps running.
		m_Client = null;
		m_Account = null;
	}

	private native void notifySignOutResult(boolean success, String error);

	public synchronized void disconnect() {
		
		m_Disconnecting = true;
		
		getClient().revokeAccess().addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				m_Disconnecting = false;
				notifyDisconnectResult(task.isSuccessful(), !task.isSuccessful() && task.getException() != null ? task.getException().getMessage() : "");
			}
		});
		
		// Revoking access ends the session, so the account goes with the client.
		m_Client = null;
		m_Account = null;
	}

	private native void notifyDisconnectResult(boolean success, String error);
	
	public boolean isSignedIn() {
		return m_Account != null;
	}

	public boolean isSigningOut() {
		return m_SigningOut;
	}
	
	public boolean isDisconnecting() {
		return m_Disconnecting;
	}
	
	public boolean isSigningIn() {
		return m_SigningIn;
	}
	
	public GoogleSignInAccount getAccount() {
		return m_Account;
	}
	
	@Override
	public synchronized boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only this request code is consumed here; every other result goes to the superclass.
		if (requestCode == RC_SIGN_IN) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			
			if(result != null && result.isSuccess()) {
				m_Account = result.getSignInAccount();
				onSignedIn(STATUS_SUCCESS, "");
			}
			else {
				m_Account = null;
				
				// A network-error status is checked before resultCode, so it wins even when
				// resultCode is RESULT_CANCELED.
				if(result != null && result.getStatus().getStatusCode() == GoogleSignInStatusCodes.NETWORK_ERROR)
					onSignedIn(STATUS_ERROR_NETWORK, "Network error");
				else if(resultCode == Activity.RESULT_CANCELED)
					onSignedIn(STATUS_USER_CANCELED, "User canceled sign in");
				else
					onSignedIn(STATUS_ERROR_UNKNOWN, "Unknown error");
			}
			
			return true;
		}

		return super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Activity activity, Bundle bundle) {
		super.onCreate(activity, bundle);
		
		m_Activity = activity;

		// Looked up by name at runtime; when absent, getClient skips requestIdToken and no ID
		// token is requested.
		m_WebClientId = getString(activity, "string", WEB_CLIENT_ID_KEY);

		if (m_WebClientId == null)
			Log.e(TAG, "Could not get " + WEB_CLIENT_ID_KEY + " from app res.");
	}
	
	/**
	 * Ends every sign-in attempt, whatever its outcome, by clearing m_SigningIn so a later call
	 * can start a new attempt.
	 */
	private void onSignedIn(int status, String description) {
		
		m_SigningIn = false;
		
		if(status != STATUS_SUCCESS)
			m_Client = null;
		
		notifySignInResult(status, description);
	}

	private void forceSignIn() {
		Intent signInIntent = getClient().getSignInIntent();
		m_Activity.startActivityForResult(signInIntent, RC_SIGN_IN);
	}
	
	private GoogleSignInClient getClient() {
		
		if(m_Client != null)
			return m_Client;
		
		GoogleSignInOptions.Builder gsob = new GoogleSignInOptions.Builder(
				GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
						.requestProfile();
				
		if (m_WebClientId != null)
			gsob = gsob.requestIdToken(m_WebClientId);

		m_Client = GoogleSignIn.getClient(m_Activity, gsob.build());
		
		return m_Client;
	}

	private static String getString(Context context, String resType, String name) {
		
		try {
			// getIdentifier yields 0 when no resource has this name and type, which leads to the
			// null return below.
			int resId = context.getResources().getIdentifier(name, resType, context.getPackageName());

			if (resId != 0)
				return context.getResources().getString(resId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
