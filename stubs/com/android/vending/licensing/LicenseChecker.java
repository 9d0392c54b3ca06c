// Stand-in for the Google Play Licensing library's (LVL) LicenseChecker, which is outside code.
package com.android.vending.licensing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the licensing server, hands the answer to the policy and tells the
 * callback what the policy decides.
 */
public class LicenseChecker
{

	private final Context m_Context;
	private final Policy m_Policy;
	private final String m_EncodedPublicKey;

	/**
	 * Initializes a new instance of the LicenseChecker class.
	 * @param context The {@link android.content.Context Context} to use.
	 * @param policy The policy that decides.
	 * @param encodedPublicKey The application's public key for the server's answers.
	 */
	public LicenseChecker(final Context context, final Policy policy, final String encodedPublicKey)
	{
		m_Context = context;
		m_Policy = policy;
		m_EncodedPublicKey = encodedPublicKey;
	}

	/**
	 * Checks the license and answers through the callback.
	 * @param callback The callback that gets the answer.
	 */
	public synchronized void checkAccess(final LicenseCheckerCallback callback)
	{
		if (m_EncodedPublicKey == null || m_EncodedPublicKey.isEmpty())
		{
			callback.applicationError(LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY);
			return;
		}

		final Map<String, String> extras = new HashMap<String, String>();
		// Answers before checkAccess returns; the real checker binds to the Play service and calls
		// back later.
		final int response = LicensingService.checkLicense(m_Context.getPackageName(), extras);
		m_Policy.processServerResponse(response, extras);

		if (m_Policy.allowAccess())
		{
			callback.allow(Policy.LICENSED);
		}
		else
		{
			callback.dontAllow(response == Policy.LICENSED ? Policy.NOT_LICENSED : response);
		}
	}

	/**
	 * Opens the licensing page of the application in the store.
	 * @param context The {@link android.content.Context Context} to start it from.
	 */
	public void followLastLicensingUrl(final Context context)
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
