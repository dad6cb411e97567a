package com.alvelin.encryption;

import java.security.MessageDigest;

/**
 * SHA-1摘要，返回小写十六进制串
 */
public class SHA1 {

	public static String SHA(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
