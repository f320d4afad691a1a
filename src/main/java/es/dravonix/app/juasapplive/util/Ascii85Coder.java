package es.dravonix.app.juasapplive.util;

/**
 * Ascii85 (base 85, characters "!" to "u"): each 4 bytes become 5 characters, an all-zero group
 * becomes "z", and a last group of n bytes gives n + 1 characters. No "<~ ~>" delimiters.
 */
public class Ascii85Coder {

	public static String encodeBytesToAscii85(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 5 / 4 + 5);
		char[] group = new char[5];
		for (int i = 0; i < data.length; i += 4) {
			int left = Math.min(4, data.length - i);
			long word = 0;
			for (int j = 0; j < 4; j++) {
				word <<= 8;
				if (j < left) word |= data[i + j] & 0xff;
			}
			if (word == 0 && left == 4) {
				sb.append('z');
				continue;
			}
			for (int j = 4; j >= 0; j--) {
				group[j] = (char) ('!' + word % 85);
				word /= 85;
			}
			sb.append(group, 0, left + 1);
		}
		return sb.toString();
	}
}
