package com.evrafen.noteme.lib;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts note files with AES-GCM: the key is the SHA-256 of the password, and the random IV is
 * kept in front of the data. A wrong password or damaged data fails the GCM tag check.
 */
public class FileEncoder {

	static final int IV_LEN = 12;
	static final int TAG_BITS = 128;

	private Cipher cipher(int mode, String pwd, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(pwd.getBytes("UTF-8"));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
		return c;
	}

	public byte[] encrypt_file(String pwd, byte[] data) {
		try {
			byte[] iv = new byte[IV_LEN];
			new SecureRandom().nextBytes(iv);
			byte[] enc = cipher(Cipher.ENCRYPT_MODE, pwd, iv).doFinal(data);
			byte[] ret = new byte[IV_LEN + enc.length];
			System.arraycopy(iv, 0, ret, 0, IV_LEN);
			System.arraycopy(enc, 0, ret, IV_LEN, enc.length);
			return ret;
		} catch (Exception e) {
			return null;
		}
	}

	public byte[] decrypt_file(String pwd, byte[] data) {
		try {
			byte[] iv = new byte[IV_LEN];
			System.arraycopy(data, 0, iv, 0, IV_LEN);
			return cipher(Cipher.DECRYPT_MODE, pwd, iv).doFinal(data, IV_LEN, data.length - IV_LEN);
		} catch (Exception e) {
			return null;
		}
	}
}
