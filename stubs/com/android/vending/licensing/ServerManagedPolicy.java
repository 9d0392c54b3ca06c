// Stand-in for the Google Play Licensing library's (LVL) ServerManagedPolicy, which is outside code.
package com.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Keeps the server's last answer, obfuscated, in the preferences and allows
 * access only when that answer is LICENSED.
 */
public class ServerManagedPolicy
	implements Policy
{

	private static final String LAST_RESPONSE = "lastResponse";

	private final SharedPreferences m_Preferences;
	private final AESObfuscator m_Obfuscator;

	/**
	 * Initializes a new instance of the ServerManagedPolicy class.
	 * @param context The {@link android.content.Context Context} to use.
	 * @param obfuscator The obfuscator for the stored values.
	 */
	public ServerManagedPolicy(final Context context, final AESObfuscator obfuscator)
	{
		m_Preferences = context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
		m_Obfuscator = obfuscator;
	}

	@Override
	public void processServerResponse(final int response, final Map<String, String> extras)
	{
		m_Preferences.edit().putString(LAST_RESPONSE, m_Obfuscator.obfuscate(String.valueOf(response), LAST_RESPONSE)).commit();
	}

	@Override
	public boolean allowAccess()
	{
		// Allows only a stored LICENSED; the real policy also allows some RETRY answers.
		return m_Obfuscator.obfuscate(String.valueOf(LICENSED), LAST_RESPONSE).equals(m_Preferences.getString(LAST_RESPONSE, null));
	}

}
