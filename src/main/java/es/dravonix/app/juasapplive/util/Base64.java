/*
 * Encodes bytes three at a time into four characters, with '=' padding for a short last group only
 * when asked.
 */
package es.dravonix.app.juasapplive.util;

/**
 * Base64 with the URL and file name safe alphabet ("-" and "_" instead of "+" and "/"), on one
 * line.
 */
public class Base64 {

	private static final char[] WEBSAFE_ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

	public static String encodeWebSafe(byte[] source, boolean doPadding) {
		StringBuilder sb = new StringBuilder((source.length + 2) / 3 * 4);
		for (int i = 0; i < source.length; i += 3) {
			int left = source.length - i;
			// Missing bytes of a short last group count as zero: one byte 0xFF gives n = 0xFF0000,
			// hence "_w", then "==" with padding or nothing without.
			int n = (source[i] & 0xff) << 16;
			if (left > 1) n |= (source[i + 1] & 0xff) << 8;
			if (left > 2) n |= source[i + 2] & 0xff;
			sb.append(WEBSAFE_ALPHABET[(n >> 18) & 63]);
			sb.append(WEBSAFE_ALPHABET[(n >> 12) & 63]);
			if (left > 1) sb.append(WEBSAFE_ALPHABET[(n >> 6) & 63]);
			else if (doPadding) sb.append('=');
			if (left > 2) sb.append(WEBSAFE_ALPHABET[n & 63]);
			else if (doPadding) sb.append('=');
		}
		return sb.toString();
	}
}
