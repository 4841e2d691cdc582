package com.ibm.sa.cm.util.trans;

import java.util.Base64;

/**
 * Base64 encoder for the proxy's Basic credentials
 */
public class Encoder {

	public static String encode(String s) {
		// Encodes the bytes in the platform default charset; a null s throws NullPointerException.
		return Base64.getEncoder().encodeToString(s.getBytes());
	}
}
