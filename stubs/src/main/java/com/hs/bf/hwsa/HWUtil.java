/*
 * Small replacement for BizFlow's password digest, with the stand-in's own one-way digest
 * (SHA-256 in lower-case hex), not BizFlow's algorithm. The member table in bizflow-db.sql stores
 * passwords in this form.
 */
package com.hs.bf.hwsa;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HWUtil {

	public static String getEncryptString(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
