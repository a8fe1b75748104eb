package com.evrafen.noteme.lib;

import java.security.MessageDigest;

/**
 * The master password is kept only as this hash.
 */
public class passwd {
	public String getHash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
