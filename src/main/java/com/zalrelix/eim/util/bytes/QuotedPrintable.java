/*
 * Decodes quoted-printable text byte by byte: '_' becomes a space, "=" plus two hex digits becomes
 * one char, and any other byte keeps its unsigned value.
 */
package com.zalrelix.eim.util.bytes;

public class QuotedPrintable {
	public static String decodeString(final String pInput) {
		return decodeBytes(pInput.getBytes());
	}

	public static String decodeBytes(final byte[] pInput) {
		final StringBuilder sb = new StringBuilder();

		for (int i = 0; i < pInput.length; i++) {
			if (pInput[i] == '_') {
				// linear white space, can be replaced by a space
				sb.append(' ');
				continue;
			}
			// An '=' without two hex digits after it is kept as is; with them, "=41" gives char
			// 65, 'A', and both digits are skipped.
			if (pInput[i] == '=' && i + 2 < pInput.length && Character.digit(pInput[i + 1], 16) >= 0
					&& Character.digit(pInput[i + 2], 16) >= 0) {
				// encoded char
				final int c = Integer.parseInt(new String(pInput, ++i, 2), 16);
				i++;
				sb.append((char) c);
			} else
				sb.append((char) (pInput[i] & 0xFF));
		}
		return sb.toString();

	}

}
