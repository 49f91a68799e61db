/*
 * String helpers: append a suffix unless the string already ends with it, and convert text to and
 * from Base64 with the default charset.
 */
package org.selmevia.mobile.thematrix.general;

import org.apache.commons.codec.binary.Base64;

public class MxStringUtils {
	public static String appendIfNot(String string, String expectedTail) {
		return appendIfNot(string, expectedTail, false);
	}

	/**
	 * Compares the string's last expectedTail.length() characters to expectedTail: ("abc","bc")
	 * stays "abc", ("abc","x") gives "abcx", ("a","abc") gives "aabc". Any exception, such as one
	 * from a null argument, is swallowed and the current string returned.
	 */
	public static String appendIfNot(String string, String expectedTail,
			boolean shouldTrim) {
		try {
			if (shouldTrim) {
				string = string.trim();
				expectedTail = expectedTail.trim();
			}
			if (string.length() >= expectedTail.length()) {
				System.out.println("here ");
				System.out.println(string.length() - expectedTail.length());
				System.out.println(expectedTail.length());
				String tail = string.substring(string.length()
						- expectedTail.length(), string.length());
				if (!tail.equals(expectedTail)) {
					string += expectedTail;
				}
			} else {
				string += expectedTail;
			}
		} catch (Exception e) {
		}
		return string;
	}

	public static String encrypt(String string) {
		return new String(Base64.encodeBase64(string.getBytes()));
	}

	public static String decrypt(String encryptedStr) {
		return new String(Base64.decodeBase64(encryptedStr.getBytes()));
	}
}
