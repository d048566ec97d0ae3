/*
 * Small replacement for BizFlow's keychain cipher, with the stand-in's own reversible encoding
 * (Base64 of the UTF-8 text), not BizFlow's: it undoes that encoding of an encrypted keychain
 * setting.
 */
package com.hs.frmwk.web.encoding;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Cipher01 {

	/** The flag of the original call is not used by this encoding. */
	public static String decrypt(String text, boolean flag) {
		return new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
	}
}
