/*
 * Returns a 40-character SHA-1 hex string through MD5.hex and, unlike MD5Encode, passes any
 * exception to the caller.
 */
package com.alvelin.encryption;

/**
 * SHA-1摘要，返回小写十六进制串
 */
public class SHA1 {

	public static String SHA(String text) throws Exception {
		return MD5.hex("SHA-1", text);
	}
}
