package dictionary;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnmappableCharacterException;
import java.text.Normalizer;
import java.util.HashMap;

/**
 * Single-byte character set of the word index, built from a named ISO-8859 charset. utoStd maps
 * each byte to its accent-free form ("é" to "e") and stdToUpper to its upper-case form, where the
 * set holds those characters; otherwise a byte maps to itself.
 */
public class IsoCharSet {
	private final char[] chars = new char[256];
	private final HashMap<Character, Byte> bytes = new HashMap<>();
	private final byte[] utoStd = new byte[256];
	private final byte[] stdToUpper = new byte[256];

	public IsoCharSet(String name) {
		byte[] all = new byte[256];
		for (int i = 0; i < 256; i++)
			all[i] = (byte) i;
		String decoded = new String(all, Charset.forName(name));
		for (int i = 0; i < 256; i++) {
			chars[i] = decoded.charAt(i);
			bytes.put(chars[i], (byte) i);
		}
		for (int i = 0; i < 256; i++) {
			Byte std = bytes.get(Normalizer.normalize("" + chars[i], Normalizer.Form.NFD).charAt(0));
			utoStd[i] = std != null ? std : (byte) i;
			Byte upper = bytes.get(Character.toUpperCase(chars[i]));
			stdToUpper[i] = upper != null ? upper : (byte) i;
		}
	}

	public char toChar(byte b) {
		return chars[b & 0xFF];
	}

	public StringBuilder toStringBuilder(byte[] in, int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++)
			sb.append(chars[in[i] & 0xFF]);
		return sb;
	}

	/**
	 * Throws when a character is not in the set, e.g. "ō" in ISO-8859-1.
	 */
	public byte[] encode(String text) throws CharacterCodingException {
		byte[] out = new byte[text.length()];
		for (int i = 0; i < out.length; i++) {
			Byte b = bytes.get(text.charAt(i));
			if (b == null)
				throw new UnmappableCharacterException(1);
			out[i] = b;
		}
		return out;
	}

	public byte[] getUtoStd() {
		return utoStd;
	}

	public byte[] getStdToUpper() {
		return stdToUpper;
	}
}
