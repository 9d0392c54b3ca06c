// Stand-in for the Google Play Licensing library's (LVL) APKExpansionPolicy, which is outside code.
package com.android.vending.licensing;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * A ServerManagedPolicy that also keeps the expansion file URLs and sizes
 * that a LICENSED answer carries (values FILE_URL<index> and FILE_SIZE<index>).
 */
public class APKExpansionPolicy
	extends ServerManagedPolicy
{

	private Map<String, String> m_ExpansionFiles = new HashMap<String, String>();

	/**
	 * Initializes a new instance of the APKExpansionPolicy class.
	 * @param context The {@link android.content.Context Context} to use.
	 * @param obfuscator The obfuscator for the stored values.
	 */
	public APKExpansionPolicy(final Context context, final AESObfuscator obfuscator)
	{
		super(context, obfuscator);
	}

	@Override
	public void processServerResponse(final int response, final Map<String, String> extras)
	{
		super.processServerResponse(response, extras);
		m_ExpansionFiles = response == LICENSED ? extras : new HashMap<String, String>();
	}

	/**
	 * Returns the URL of the given expansion file, or null if there's none.
	 * @param index The index of the expansion file.
	 */
	public String getExpansionURL(final int index)
	{
		// Key is FILE_URL plus index as given; the real class maps index 0 to FILE_URL1.
		return m_ExpansionFiles.get("FILE_URL" + index);
	}

	/**
	 * Returns the size in bytes of the given expansion file, or -1 if there's none.
	 * @param index The index of the expansion file.
	 */
	public long getExpansionFileSize(final int index)
	{
		final String size = m_ExpansionFiles.get("FILE_SIZE" + index);
		return size != null ? Long.parseLong(size) : -1;
	}

}
