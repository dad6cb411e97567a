/*
 * Hashes text as UTF-8 and writes the digest as lowercase hex. MD5Encode turns any failure into an
 * empty string, while hex passes exceptions on so SHA1 can reuse it.
 */
package com.alvelin.encryption;

import java.security.MessageDigest;

/**
 * MD5摘要，返回小写十六进制串
 */
public class MD5 {

	public static String MD5Encode(String text) {
		try {
			return hex("MD5", text);
		} catch (Exception e) {
			return "";
		}
	}

	static String hex(String algorithm, String text) throws Exception {
		byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Masking with 0xff turns a negative byte such as -1 into 255, so it prints as ff
			// instead of a sign-extended value; each byte always gives two digits.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
