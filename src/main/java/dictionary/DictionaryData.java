package dictionary;

import android.content.res.AssetManager;
import android.database.MatrixCursor;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;

/**
 * The loaded dictionary, read from the asset pdict6i.ser. Its fields, written with DataOutputStream:
 * int magic "PD6I", UTF charset name, int timestamp (seconds), the word index (int length, bytes;
 * the block format of PosIndex, without id records), the redirect index (the same, each word
 * followed by an id record), int count and UTF redirect template lines "name|replacement", int count
 * and UTF directives, int count and one UTF content per word id, and last the 16-byte MD5 digest of
 * everything before it.
 */
public class DictionaryData {
	static final int MAGIC = 0x50443649;

	public static IsoCharSet charset = new IsoCharSet("ISO-8859-1");

	public byte[] wordIndex;
	public byte[] redirectIndex;
	public int wordCount;
	public int timestamp;
	public String[] redirectLines;
	public String[] directives;
	private String[] contents;
	private final Random random = new Random();

	public void readFrom(DataInputStream in) throws IOException, NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		DigestInputStream digest = new DigestInputStream(in, md5);
		DataInputStream dis = new DataInputStream(digest);
		if (dis.readInt() != MAGIC)
			throw new IOException("not a dictionary file");
		IsoCharSet set = new IsoCharSet(dis.readUTF());
		int time = dis.readInt();
		byte[] words = readBytes(dis);
		byte[] redirects = readBytes(dis);
		String[] lines = readStrings(dis);
		String[] directiveLines = readStrings(dis);
		String[] texts = readStrings(dis);
		digest.on(false);
		byte[] expected = new byte[16];
		dis.readFully(expected);
		if (!Arrays.equals(expected, md5.digest()))
			throw new IOException("dictionary checksum mismatch");
		charset = set;
		timestamp = time;
		wordIndex = words;
		redirectIndex = redirects;
		redirectLines = lines;
		directives = directiveLines;
		contents = texts;
		wordCount = texts.length;
	}

	static byte[] readBytes(DataInputStream dis) throws IOException {
		byte[] b = new byte[dis.readInt()];
		dis.readFully(b);
		return b;
	}

	static String[] readStrings(DataInputStream dis) throws IOException {
		String[] s = new String[dis.readInt()];
		for (int i = 0; i < s.length; i++)
			s[i] = dis.readUTF();
		return s;
	}

	public int getSize() {
		int size = wordIndex.length + redirectIndex.length;
		for (String s : contents)
			size += s.length();
		return size;
	}

	public boolean isLoaded() {
		return wordIndex != null && contents != null;
	}

	/**
	 * Words that start with prefix, up to max rows into mc (may be null); returns the first.
	 */
	public PosIndex matchPrefix(MatrixCursor mc, String prefix, int max) {
		try {
			return PosIndex.searchMatch(charset.encode(prefix), wordIndex, false, true, mc, 0, max, charset, false);
		} catch (CharacterCodingException e) {
			return null;
		}
	}

	/**
	 * Words matching pattern as a prefix, where '?' stands for any one character, '*' for any run
	 * and '.' for the end of the word.
	 */
	public void fillPrefix(MatrixCursor mc, String pattern, int max) {
		try {
			PosIndex.findMatchResult(charset.encode(pattern), wordIndex, false, true, mc, 0, max, charset);
		} catch (CharacterCodingException e) {
			// a character outside the set matches no word
		}
	}

	public DictMatch findEntry(String word) throws CharacterCodingException {
		return PosIndex.searchMatch(charset.encode(word), wordIndex, false, false, null, 0, 1, charset, false);
	}

	public DictMatch findRedirect(byte[] word) {
		return PosIndex.searchMatch(word, redirectIndex, true, false, null, 0, 1, charset, false);
	}

	public static boolean matchesBlacklist(String word, HashSet<String> blacklist) {
		return blacklist.contains(word) || blacklist.contains(word.toLowerCase(Locale.ROOT));
	}

	/**
	 * A random entry whose word is not blacklisted; null when none is found in wordCount draws.
	 */
	public PosIndex randomEntry(HashSet<String> blacklist) {
		return pick(random, blacklist);
	}

	/**
	 * Like randomEntry, but the same entry all day.
	 */
	public PosIndex pickWordPointer(HashSet<String> blacklist, AssetManager assets) {
		Calendar now = Calendar.getInstance();
		return pick(new Random(now.get(Calendar.YEAR) * 1000L + now.get(Calendar.DAY_OF_YEAR)), blacklist);
	}

	private PosIndex pick(Random r, HashSet<String> blacklist) {
		for (int i = 0; i < wordCount; i++) {
			int id = r.nextInt(wordCount);
			StringBuilder word = PosIndex.readWord(id, wordIndex, false, charset);
			if (word != null && !matchesBlacklist(word.toString(), blacklist))
				return new PosIndex(id, wordIndex, false);
		}
		return null;
	}

	/**
	 * Appends the content of the entry; returns 0, or 1 when the entry id is not in the dictionary.
	 */
	public int readContent(PosIndex index, StringBuilder sb, AssetManager assets) throws IOException {
		if (index.count < 0 || index.count >= wordCount)
			return 1;
		sb.append(contents[index.count]);
		return 0;
	}

	/**
	 * The number of blocks in the word index.
	 */
	public int countIndexes() {
		return ((((wordIndex[0] & 0xFF) << 8) | (wordIndex[1] & 0xFF)) << 8 | (wordIndex[2] & 0xFF)) / 6;
	}
}
