package org.milerex.util;

import java.util.Base64;

public final class Base64Util {

	/**
	 * Base64 text in lines of lineLength characters; 0 gives one line.
	 */
	public static String encode(byte[] data, int lineLength) {
		String s = Base64.getEncoder().encodeToString(data);
		if (lineLength <= 0) return s;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i += lineLength) {
			if (i > 0) sb.append("\n");
			sb.append(s, i, Math.min(s.length(), i + lineLength));
		}
		return sb.toString();
	}
}
