package app.garsanex.crypto;

import android.util.Base64;

/**
 * Base64 ("+/" alphabet, "=" padding) in lines of 76 characters, for the images sent to and
 * received from the sync service.
 */
public class Base64Coder {

	/** Encodes data as Base64 split into lines of 76 characters. */
	public static String encodeLines(byte[] data) {
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	/**
	 * Decodes Base64 text, ignoring line breaks and other whitespace.
	 * Throws IllegalArgumentException when the text is not valid Base64.
	 */
	public static byte[] decodeLines(String s) {
		return Base64.decode(s.replaceAll("\\s", ""), Base64.DEFAULT);
	}
}
