package com.dravaren.downloader;

import android.content.Context;

import com.android.vending.licensing.LicenseCheckerCallback;

/**
 * A licensing policy: checks the license and gives the expansion files
 * that a licensed answer carries.
 */
public interface IExpansionPolicy
{

	/**
	 * Checks the license and answers through the callback.
	 * @param callback The callback that gets the answer.
	 */
	void checkAccess(LicenseCheckerCallback callback);

	/**
	 * Returns the URL of the given expansion file, or null if there's none.
	 * @param index The index of the expansion file.
	 */
	String getExpansionURL(int index);

	/**
	 * Returns the size in bytes of the given expansion file, or -1 if there's none.
	 * @param index The index of the expansion file.
	 */
	long getExpansionFileSize(int index);

	/**
	 * Opens the licensing page the last answer leads to.
	 * @param context The {@link android.content.Context Context} to start it from.
	 */
	void followLastLicensingUrl(Context context);

}
