package com.prilavik.google.sponges;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode, the text padded with zero bytes to whole blocks as PHP's mcrypt pads it, so
 * the score web service can read a request.
 */
public class MCrypt {
	private IvParameterSpec ivSpec;
	private SecretKeySpec keySpec;
	
	public MCrypt (String iv, String key) {
		ivSpec = new IvParameterSpec(iv.getBytes());
		keySpec = new SecretKeySpec(key.getBytes(), "AES");
	}
	
	public byte[] encrypt(String text) throws Exception {
		byte[] plain = text.getBytes("UTF-8");
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		return cipher.doFinal(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
	}
	
	public static String bytesToHex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
