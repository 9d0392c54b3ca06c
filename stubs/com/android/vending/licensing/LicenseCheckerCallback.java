// Stand-in for the Google Play Licensing library's (LVL) LicenseCheckerCallback, which is outside code.
package com.android.vending.licensing;

/**
 * Gets the answer of a license check.
 */
public interface LicenseCheckerCallback
{

	/**
	 * The error code for a public key that can't be used.
	 */
	int ERROR_INVALID_PUBLIC_KEY = 5;

	/**
	 * The application may be used.
	 * @param reason The policy's reason, Policy.LICENSED.
	 */
	void allow(int reason);

	/**
	 * The application may not be used.
	 * @param reason The policy's reason, such as Policy.NOT_LICENSED.
	 */
	void dontAllow(int reason);

	/**
	 * The check itself could not be made.
	 * @param errorCode The error code.
	 */
	void applicationError(int errorCode);

}
