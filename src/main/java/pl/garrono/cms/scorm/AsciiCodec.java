package pl.garrono.cms.scorm;

import java.util.Base64;

/**
 * Turns the compressed bytes into ASCII text and back: standard Base64, whose alphabet holds
 * neither '{' nor '!', so the "{!...!}" header before it stays unambiguous.
 */
public class AsciiCodec {

	public static String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * @return the bytes, or null for empty text
	 */
	public static byte[] decode(String s) {
		if (s.length() == 0) {
			return null;
		}
		return Base64.getDecoder().decode(s);
	}
}
