/*
 * Builds an uppercase hex transaction ID from the MD5 digest of ten SecureRandom bytes followed by
 * the decimal digits of the current time in milliseconds; main times one call.
 */
package org.belsaren.icore.util;

import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;

public class TransactionUtils {

	/**
	 * generate transaction ID.
	 * 
	 * ID’s length is 32 characters and hex style.
	 */
	public static String generateID() {
		byte[] bytes = new byte[10];
		Random r = new SecureRandom();
		r.nextBytes(bytes);
		// time millis 2^64
		StringBuffer sb = new StringBuffer();
		sb.append(System.currentTimeMillis());
		String s = sb.toString();
		byte[] bytes2 = s.getBytes();
		byte[] newBytes = new byte[bytes.length + s.length()];
		System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
		System.arraycopy(bytes2, 0, newBytes, bytes.length, s.length());
		// MD5 yields 16 bytes, and each byte becomes two hex characters.
		newBytes = DigestUtils.md5(newBytes);
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < newBytes.length; i++) {
			// Masking before shifting keeps the high nibble in the range 0 to 15, even for
			// negative bytes; for example, 0xAB gives b1=10, written 'A', and b2=11, written 'B'.
			byte b1 = (byte) ((newBytes[i] & 0xf0) >> 4);
			byte b2 = (byte) (newBytes[i] & 0x0F);
			if (b1 < 10)
				result.append((char) ('0' + b1));
			else
				result.append((char) ('A' + (b1 - 10)));
			if (b2 < 10)
				result.append((char) ('0' + b2));
			else
				result.append((char) ('A' + (b2 - 10)));
		}
		return result.toString();
	}

	public static void main(String[] args) throws Exception {
		long s = System.currentTimeMillis();
		TransactionUtils.generateID();
		long e = System.currentTimeMillis();
		System.out.println(e - s);
	}

}
