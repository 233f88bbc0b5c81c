package com.brinofen.web.atc;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (DES/ECB/PKCS5Padding) with the key held in this class. Plain text is UTF-8; cipher text is
 * hexadecimal text, so that it can travel in URLs and form fields.
 */
public class DESUtil {

	private static final byte[] KEY = { 'B', 'r', 'i', 'n', 'o', 'W', 'e', 'b' };

	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)));
		return cipher;
	}

	public String encrypt(String plain) throws Exception {
		byte[] bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	public String decrypt(String hex) throws Exception {
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("odd length: " + hex);
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(bytes), "UTF-8");
	}
}
