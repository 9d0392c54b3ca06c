// Stand-in for the Google Play Licensing library's (LVL) Policy, which is outside code.
package com.android.vending.licensing;

import java.util.Map;

/**
 * Decides from the licensing server's answers whether the application may be used.
 */
public interface Policy
{

	/**
	 * The server's answer for a licensed user.
	 */
	int LICENSED = 0x0100;

	/**
	 * The server's answer for a user without a license.
	 */
	int NOT_LICENSED = 0x0231;

	/**
	 * Takes in an answer of the licensing server.
	 * @param response The answer, such as LICENSED or NOT_LICENSED.
	 * @param extras The values that came with the answer.
	 */
	void processServerResponse(int response, Map<String, String> extras);

	/**
	 * Returns true if the application may be used.
	 */
	boolean allowAccess();

}
