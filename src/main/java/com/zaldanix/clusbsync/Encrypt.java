package com.zaldanix.clusbsync;

import java.io.ByteArrayOutputStream;
import java.util.Formatter;

public class Encrypt {
	protected static final String FLAG_ENCRYPTED = "98a1";
	
	public static String encrypt(String sVal) {
		return FLAG_ENCRYPTED + process(sVal, false);
	}

	public static String decrypt(String sVal) {
		if(sVal.startsWith(FLAG_ENCRYPTED)) {
			return process(sVal.substring(FLAG_ENCRYPTED.length()), true);
		} else {
			return sVal;
		}
	}

	protected static String process(String sVal, boolean decrypt) {
		// Number of entries in the SBox
		final int keySize = 256;
		// Key for the RC-4 encryption. Keep it secret!
		String sKey = "ENCRYPTION_KEY_PLACEHOLDER";

		char[] key = new char[keySize];
		char[] sbox = new char[keySize];

		String sRet = "";

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bytes = null;
		byte[] output = null;

		if(decrypt) {
			for( int i = 0 ; i < sVal.length() ; i += 2 ) {
				String sByte = sVal.charAt(i) + "";
				sByte += sVal.charAt(i + 1);

				byte nByte = (byte)Integer.parseInt(sByte, 16);
				baos.write(nByte);
			}

			bytes = baos.toByteArray();
		} else {
			bytes = sVal.getBytes();
		}

		// Initialize the key and sbox arrays
		for (int i = 0; i < keySize; i++) {
			key[i] = sKey.charAt(i % sKey.length());
			sbox[i] = (char)i;
		}

		int j = 0;

		// Scramble the sbox array based on the key
		for (int i = 0; i < keySize; i++) {
			j = (j + key[i] + sbox[i]) % keySize;
			char tmp = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = tmp;
		}

		baos = new ByteArrayOutputStream();

		int i = 0;
		j = 0;

		// Loop through the bytes to encrypt or decrypt each one
		for (int x = 0; x < bytes.length; x++) {
			// Translate the current byte to something we need to encrypt/decrypt
			i = ((i + 1) % keySize);
			j = (j + sbox[i]) % keySize;
			char tmp = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = tmp;

			int k = sbox[(sbox[i] + sbox[j]) % keySize];

			char out = (char)(bytes[x] ^ k);
			
			baos.write(out);
		}

		output = baos.toByteArray();

		if(!decrypt) {
			for(int x = 0 ; x < output.length ; x++) {
				sRet += toHex(output[x]);
			}
		} else {
			sRet = new String(output);
		}

		return sRet;
	}

	public static String toHex(byte val) {
		Formatter formatter = new Formatter();
		String sVal = formatter.format("%02x", val).toString();
		formatter.close();
		return sVal;
	}
}
