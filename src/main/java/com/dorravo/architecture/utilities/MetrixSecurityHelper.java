package com.dorravo.architecture.utilities;

import java.security.MessageDigest;

public class MetrixSecurityHelper {

	/** The SHA-256 digest of the password, in hex: what mobile_user_info.password holds. */
	public static String HashPassword(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
