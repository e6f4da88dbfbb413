package dictionary;

import android.database.MatrixCursor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.CharacterCodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Corrections to the dictionary, read from the asset patches.ser. Its fields, written with
 * DataOutputStream: int magic "PTCH", UTF language and int timestamp of the dictionary it patches,
 * int count and (int id, UTF text) of replaced entries, int count and (UTF word, UTF text) of added
 * words, int count and (UTF "{{name}}", UTF body) of templates, int count and (UTF name, UTF
 * replacement) of redirect templates, int count and (UTF key, UTF value) of directives, and last the
 * 16-byte MD5 digest of everything before it. Added words get the ids from FIRST_ID on.
 */
public class PatchDatabase {
	static final int MAGIC = 0x50544348;
	public static final int FIRST_ID = 3997696;

	private final IsoCharSet charset;
	private final HashMap<Integer, String> replaced = new HashMap<>();
	private String[] words = new String[0];
	private String[] texts = new String[0];
	private final HashMap<String, String> templates = new HashMap<>();
	private final HashMap<String, String> redirects = new HashMap<>();
	private final Map<String, String> directives = new LinkedHashMap<>();

	public PatchDatabase(IsoCharSet charset) {
		this.charset = charset;
	}

	/**
	 * Refuses patches made for another language or dictionary build.
	 */
	public void load(InputStream stream, int timestamp, String language) throws IOException, NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		DigestInputStream digest = new DigestInputStream(stream, md5);
		DataInputStream in = new DataInputStream(digest);
		try {
			if (in.readInt() != MAGIC)
				throw new IOException("not a patch file");
			String lang = in.readUTF();
			int time = in.readInt();
			if (!lang.equals(language) || time != timestamp)
				throw new IOException("patches for " + lang + " " + time);
			HashMap<Integer, String> newTexts = new HashMap<>();
			for (int n = in.readInt(); n > 0; n--)
				newTexts.put(in.readInt(), in.readUTF());
			String[] newWords = new String[in.readInt()];
			String[] wordTexts = new String[newWords.length];
			for (int i = 0; i < newWords.length; i++) {
				newWords[i] = in.readUTF();
				wordTexts[i] = in.readUTF();
			}
			HashMap<String, String> newTemplates = readMap(in, new HashMap<>());
			HashMap<String, String> newRedirects = readMap(in, new HashMap<>());
			Map<String, String> newDirectives = readMap(in, new LinkedHashMap<>());
			digest.on(false);
			byte[] expected = new byte[16];
			in.readFully(expected);
			if (!Arrays.equals(expected, md5.digest()))
				throw new IOException("patch checksum mismatch");
			replaced.putAll(newTexts);
			words = newWords;
			texts = wordTexts;
			templates.putAll(newTemplates);
			redirects.putAll(newRedirects);
			directives.putAll(newDirectives);
		} finally {
			in.close();
		}
	}

	private static <M extends Map<String, String>> M readMap(DataInputStream in, M map) throws IOException {
		for (int n = in.readInt(); n > 0; n--)
			map.put(in.readUTF(), in.readUTF());
		return map;
	}

	public HashMap<String, String> getTemplateMap() {
		return templates;
	}

	public HashMap<String, String> getRedirectMap() {
		return redirects;
	}

	public Map<String, String> getDirectives() {
		return directives;
	}

	/**
	 * The word as the index compares it: accents dropped and upper case; null when the charset
	 * cannot encode it.
	 */
	private String fold(String word) {
		try {
			byte[] b = charset.encode(word);
			byte[] utoStd = charset.getUtoStd(), stdToUpper = charset.getStdToUpper();
			for (int i = 0; i < b.length; i++)
				b[i] = stdToUpper[utoStd[b[i] & 0xFF] & 0xFF];
			return charset.toStringBuilder(b, b.length).toString();
		} catch (CharacterCodingException e) {
			return null;
		}
	}

	/**
	 * Added words that start with prefix, in the row form of PosIndex.
	 */
	public void lookupPatchWords(MatrixCursor mc, String prefix, int max) {
		String key = fold(prefix);
		for (int i = 0; key != null && i < words.length && mc.getCount() < max; i++)
			if (fold(words[i]).startsWith(key))
				mc.addRow(new String[] { "" + (FIRST_ID + i), words[i], "" + (FIRST_ID + i), "_-1" });
	}

	public DictMatch findPatchEntry(String word) {
		String key = fold(word);
		for (int i = 0; key != null && i < words.length; i++)
			if (fold(words[i]).equals(key))
				return new DictMatch(FIRST_ID + i, 0, 0, new StringBuilder(words[i]));
		return null;
	}

	public String getPatchText(int id) {
		return texts[id - FIRST_ID];
	}

	public StringBuilder getPatchWord(int id) {
		return new StringBuilder(words[id - FIRST_ID]);
	}

	public void applyPatch(int id, StringBuilder content) {
		String text = replaced.get(id);
		if (text != null) {
			content.setLength(0);
			content.append(text);
		}
	}

	/**
	 * Ids of the replaced entries, in ascending order.
	 */
	public int[] getPatchIndexes() {
		int[] ids = new int[replaced.size()];
		int i = 0;
		for (int id : replaced.keySet())
			ids[i++] = id;
		Arrays.sort(ids);
		return ids;
	}

	public String[] listPatchWords() {
		return words.clone();
	}

	public int getPatchWordCount() {
		return words.length;
	}

	public String getPatchSummary() {
		return "Replaced entries: " + replaced.size() + "<br>Added words: " + words.length
				+ "<br>Patch templates: " + templates.size() + "<br>Patch redirect templates: " + redirects.size()
				+ "<br>Patch directives: " + directives.size();
	}
}
