package com.zaldanix.clusbsync;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the packets of the wireless sync (ClxPPPHostService) and the reveal of a key that the
 * code keeps hidden.
 * <p>
 * decryptString() decodes nothing: the project holds no decoder for its hidden strings, so it
 * hands back the value it is given, unchanged. Callers that need the real key get this value.
 * <p>
 * encrypt() and decrypt() run AES ("AES/ECB/NoPadding") over whole 16-byte blocks; the key is the
 * UTF-8 bytes of the key string, cut or filled with zeros to 32 bytes. The caller pads its
 * packets to the block size.
 */
public class AESEncrypt
{
	public static final String TAG = "AESEncrypt";
	private static final int KEY_LENGTH = 32;
	private static final int BLOCK_SIZE = 16;

	/**
	 * Hands back sValue as it is: see the note at the top of this class.
	 */
	public static String decryptString(String sKey, String sValue)
	{
		return sValue;
	}

	public static byte[] encrypt(String sKey, byte[] baData, int iOffset, int iLength)
	{
		return process(Cipher.ENCRYPT_MODE, sKey, baData, iOffset, iLength);
	}

	public static byte[] decrypt(String sKey, byte[] baData, int iOffset, int iLength)
	{
		return process(Cipher.DECRYPT_MODE, sKey, baData, iOffset, iLength);
	}

	/**
	 * Returns iLength bytes, rounded down to whole blocks.
	 */
	private static byte[] process(int iMode, String sKey, byte[] baData, int iOffset, int iLength)
	{
		try
		{
			byte[] baKey = Arrays.copyOf(sKey.getBytes(StandardCharsets.UTF_8), KEY_LENGTH);
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");

			cipher.init(iMode, new SecretKeySpec(baKey, "AES"));
			return cipher.doFinal(baData, iOffset, iLength - iLength % BLOCK_SIZE);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
