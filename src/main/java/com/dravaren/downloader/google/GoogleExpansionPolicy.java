package com.dravaren.downloader.google;

import android.content.Context;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.APKExpansionPolicy;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.dravaren.downloader.IExpansionPolicy;
import com.dravaren.security.Identity;

/**
 * The Google Play policy: checks the license through the licensing library's
 * checker. As an expansion policy it also keeps the expansion files that a
 * licensed answer carries.
 */
public class GoogleExpansionPolicy
	implements IExpansionPolicy
{

	/**
	 * The checker that asks the licensing server.
	 */
	private final LicenseChecker m_Checker;

	/**
	 * The policy that keeps the expansion files, or null for the license check alone.
	 */
	private final APKExpansionPolicy m_ExpansionPolicy;

	/**
	 * Initializes a new instance of the GoogleExpansionPolicy class.
	 * @param context The {@link android.content.Context Context} to use.
	 * @param licenseOnly {@code true} for the license check alone, {@code false} for the expansion policy.
	 */
	public GoogleExpansionPolicy(final Context context, final boolean licenseOnly)
	{
		final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		final AESObfuscator obfuscator = new AESObfuscator(Identity.getSalt(), context.getPackageName(), deviceId);

		// With licenseOnly the ServerManagedPolicy is held only by the checker, so the expansion
		// getters answer null and -1.
		m_ExpansionPolicy = licenseOnly ? null : new APKExpansionPolicy(context, obfuscator);
		// Must follow the assignment above: the checker gets this same APKExpansionPolicy
		// instance, which is where a licensed answer's URLs and sizes land.
		m_Checker = new LicenseChecker(context, licenseOnly ? new ServerManagedPolicy(context, obfuscator) : m_ExpansionPolicy, Identity.getEncodedPublicKey());
	}

	@Override
	public void checkAccess(final LicenseCheckerCallback callback)
	{
		m_Checker.checkAccess(callback);
	}

	@Override
	public String getExpansionURL(final int index)
	{
		return m_ExpansionPolicy != null ? m_ExpansionPolicy.getExpansionURL(index) : null;
	}

	@Override
	public long getExpansionFileSize(final int index)
	{
		return m_ExpansionPolicy != null ? m_ExpansionPolicy.getExpansionFileSize(index) : -1;
	}

	@Override
	public void followLastLicensingUrl(final Context context)
	{
		m_Checker.followLastLicensingUrl(context);
	}

}
