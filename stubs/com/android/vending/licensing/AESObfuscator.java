// Stand-in for the Google Play Licensing library's (LVL) AESObfuscator, which is outside code.
package com.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Obfuscates the values a policy stores, with an AES key made from the salt,
 * the application and the device.
 */
public class AESObfuscator
{

	private final Cipher m_Encryptor;

	/**
	 * Initializes a new instance of the AESObfuscator class.
	 * @param salt The salt of the key.
	 * @param applicationId The application's identifier, such as its package name.
	 * @param deviceId The device's identifier.
	 */
	public AESObfuscator(final byte[] salt, final String applicationId, final String deviceId)
	{
		try
		{
			final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			final byte[] key = factory.generateSecret(new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256)).getEncoded();
			m_Encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
			m_Encryptor.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException("Invalid environment", e);
		}
	}

	/**
	 * Obfuscates a value stored under the given key; the same value and key always give the same text.
	 * @param original The value.
	 * @param key The key it is stored under.
	 * @return The obfuscated text.
	 */
	public synchronized String obfuscate(final String original, final String key)
	{
		try
		{
			return Base64.encodeToString(m_Encryptor.doFinal((key + original).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException("Invalid environment", e);
		}
	}

}
