/*
 * Stand-in for the Facebook SDK's com.facebook.android.Util, which no package
 * registry serves. Only encodePostBody, which does its real work: it writes the
 * String values of a Bundle as multipart/form-data parts.
 */
package com.facebook.android;

import android.os.Bundle;

public final class Util {

	private Util() {
	}

	/**
	 * Encodes each String value of the parameters as one form-data part (its Content-Disposition
	 * header, a blank line, then the value). Parts are joined by "\r\n--boundary\r\n"; the caller
	 * writes the boundary line before the first part and the one after the last. Values that are
	 * not Strings (such as byte arrays) are left for the caller.
	 */
	public static String encodePostBody(Bundle parameters, String boundary) {
		if (parameters == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			if (!(value instanceof String)) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("\r\n--").append(boundary).append("\r\n");
			}
			sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n")
					.append((String) value);
		}
		return sb.toString();
	}
}
