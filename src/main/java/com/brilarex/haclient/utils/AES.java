package com.brilarex.haclient.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Scheme: AES/ECB/NoPadding, key = first 16 UTF-8 bytes of the key string (zero-padded), plaintext UTF-8
 * zero-padded to a multiple of 16 (at least one block), ciphertext as standard Base64 on one line.
 * decrypt returns the text with its trailing NULs; callers cut at NUL or trim. Failures give "".
 */
public class AES {

	private static byte[] crypt(int mode, byte[] data, String key) throws Exception {
		byte[] key_bytes = new byte[16];
		byte[] k = key.getBytes("UTF-8");
		System.arraycopy(k, 0, key_bytes, 0, Math.min(16, k.length));
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(key_bytes, "AES"));
		return cipher.doFinal(data);
	}

	public static String encrypt(String text, String key) {
		try {
			byte[] b = text.getBytes("UTF-8");
			byte[] padded = new byte[Math.max(16, (b.length + 15) / 16 * 16)];
			System.arraycopy(b, 0, padded, 0, b.length);
			return Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, padded, key), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String decrypt(String text, String key) {
		try {
			return new String(crypt(Cipher.DECRYPT_MODE, Base64.decode(text, Base64.NO_WRAP), key), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
