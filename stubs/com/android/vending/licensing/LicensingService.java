// Stand-in for the Google Play licensing server, which can't be had here: it refuses every request.
package com.android.vending.licensing;

import java.util.Map;

/**
 * The licensing server that the LicenseChecker asks.
 */
final class LicensingService
{

	private LicensingService()
	{
	}

	/**
	 * Answers a license request. This stand-in refuses every package and sends no values.
	 * @param packageName The package that asks.
	 * @param extras Takes the values that come with the answer.
	 * @return The answer, always Policy.NOT_LICENSED.
	 */
	static int checkLicense(final String packageName, final Map<String, String> extras)
	{
		return Policy.NOT_LICENSED;
	}

}
