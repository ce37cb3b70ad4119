/*
 * Computes MD5 digests of UTF-8 text as 32 lowercase hex characters; hash simply delegates to md5.
 */
package zhl.common.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具
 */
public class HashUtils {

	/** 小写十六进制 md5（文件名、签名） */
	public static String hash(String text) {
		return md5(text);
	}

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two hex digits; the mask after the shift drops the sign
				// extension, so byte -1 gives "ff" rather than an invalid digit.
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both checked exceptions become unchecked ones, since Java requires every platform to
			// support MD5 and UTF-8.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
