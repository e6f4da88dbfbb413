/*
 * Reads and searches a front-coded word index held in one byte array. The array starts with a
 * three-byte big-endian offset of the first word entry; between the header and that offset lies a
 * restart table giving each block's first sequential word number and, for every block but the
 * last, the offset where the next block begins, so scans can skip whole blocks. Each entry is
 * either absolute (high bit set, low seven bits give a length, then that many bytes) or relative
 * to the previous word (lower nibble drops trailing characters, bits four to six give how many new
 * ones follow), and when utf8 is set an id field follows every entry. The static methods decode,
 * validate, list and search this data, while an instance is a cursor built by the constructor or
 * the Parcel path, moved by next and read by appendUpTo and readString, which need lastAbsolute to
 * be set first.
 */
package dictionary;

import android.database.MatrixCursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Cloning copies the three int fields, so a clone can be advanced with next without moving the
 * original cursor.
 */
public class PosIndex implements Parcelable, Cloneable {
	/**
	 * count is the sequential word number of the entry at pos; pos is the offset of that entry's
	 * leading byte in the index array.
	 */
	public int count, pos;
	/**
	 * Offset of the nearest absolute entry at or before pos; relative entries can only be rebuilt
	 * by decoding forward from it, and appendUpTo treats zero as unset.
	 */
	private int lastAbsolute; // caution: this variable is neither set nor
								// checked outside of PosIndex

	static private final byte decodeBuffer[] = new byte[0x80];

	/**
	 * Appends the word whose entry starts at offset p; -1 appends nothing. Absolute entries are
	 * copied straight out, while relative ones need the preceding words, so the restart table
	 * leads to the block holding p, which is decoded once up to p and then again, with copying,
	 * from the last absolute entry before p.
	 */
	static public void appendDecoded(StringBuilder sb, int p, byte[] in,
			boolean utf8, IsoCharSet charSet) {
		if (p == -1)
			return;

		// For an absolute entry the leading byte's low seven bits are the length, e.g. 0x83 means
		// three characters follow.
		if ((in[p] & 0x80) != 0) // not compressed?
		{
			int len = in[p] & 0x7F;

			sb.ensureCapacity(sb.length() + len);

			int pos = p + 1;
			for (int i = 0; i < len; i++)
				sb.append(charSet.toChar(in[pos + i]));
		} else {
			byte[] buffer = new byte[0x80];
			int prefixLen = 0;
			int idx = 0;
			// The header is the offset where entries begin, which is also where the restart table
			// ends; the walk starts there while idx steps through the table in six-byte pairs of
			// block id and next block offset.
			int restart = ((((in[idx++] & 0xFF) << 8) | (in[idx++] & 0xFF)) << 8)
					| (in[idx++] & 0xFF);
			int pos = restart;
			do {
				int end;

				idx += 3; // skip word id

				/*
				 * Look from the restart list if we can jump closer to what we
				 * are looking for.
				 */
				if (idx < restart) {
					end = ((((in[idx++] & 0xFF) << 8) | (in[idx++] & 0xFF)) << 8)
							| (in[idx++] & 0xFF);
					// If p lies at or after the next block's start, this block cannot hold it, so
					// decoding jumps there without reading its words.
					if (p >= end) {
						pos = end;
						continue;
					}
				} else
					end = in.length;

				boolean copying = false;
				int absStart = 0;
				// The first pass only tracks lengths and the last absolute entry; characters are
				// copied into buffer only during the replay after p is reached, so the kept
				// prefixes are rebuilt from a complete absolute word.
				while (pos < end) {
					int ix = pos;

					int comprByte = in[pos++];

					/* realize the next word */
					if ((comprByte & 0x80) != 0) {
						prefixLen = comprByte & (0x80 - 1);

						if (copying)
							System.arraycopy(in, pos, buffer, 0, prefixLen);

						// absStart keeps the last absolute entry, the point the second pass restarts
						// from.
						absStart = ix;
						pos += prefixLen;
					} else {
						// A relative entry keeps the previous word minus the lower-nibble count of
						// trailing characters and appends the upper-nibble count; e.g. 0x32 after
						// a five-character word keeps three and appends three, giving six.
						prefixLen -= comprByte & 0xF; // lower nibble

						int len = (comprByte >> 4) & 0x7; // upper nibble
						if (copying)
							System.arraycopy(in, pos, buffer, prefixLen, len);
						prefixLen += len;
						pos += len;
					}

					// The match is made against ix, the entry's own start, so p must point at an
					// entry's leading byte.
					if (p == ix) {
						if (!copying) {
							// decode again from the last absolute entry, this
							// time copying the characters
							copying = true;
							pos = absStart;
							continue;
						}

						sb.ensureCapacity(sb.length() + prefixLen);

						for (int i = 0; i < prefixLen; i++)
							sb.append(charSet.toChar(buffer[i]));

						return;
					}

					// In utf8 indexes an id field follows the characters: a byte with the high bit
					// clear is one byte, a byte starting with bits 10 begins a three-byte id, and
					// otherwise the low nibble counts three-byte ids after it, e.g. 0xC2 skips 1 +
					// 2*3 = 7 bytes.
					if (utf8) {
						if ((in[pos] & 0x80) == 0)
							pos += 1;
						else if ((in[pos] & 0xC0) == 0x80)
							pos += 3;
						else
							pos += 1 + ((in[pos] & 0x0F) * 3);
					}
				}
			} while (idx < restart);
		}
	}

	/**
	 * Method could be used for checking the integrity of a compressed word
	 * block.
	 * 
	 * @param in
	 *            .. fully decompressed word block
	 * @return returns the number of words found
	 */
	static public int countEntries(byte[] in, boolean utf8, IsoCharSet charSet) {
		// Walks every entry of every block in order, counting words and printing to standard
		// output when a block's recorded first id disagrees with the running count or when a word
		// sorts below its predecessor; nothing is thrown for these.
		byte[] prevBuffer = new byte[0x80];
		int prevLen = 0;
		int len = 0;
		int word = 0;

		if (in.length == 0)
			return 0;

		// Both characters of each order check go through the same stdToUpper and utoStd tables
		// before they are compared.
		final byte utoStd[] = charSet.getUtoStd();
		final byte stdToUpper[] = charSet.getStdToUpper();

		byte[] buffer = decodeBuffer;

		int idx = 0;
		int restart = ((((in[idx++] & 0xFF) << 8) | (in[idx++] & 0xFF)) << 8)
				| (in[idx++] & 0xFF);
		int pos = restart;

		do {
			int end;

			/* validate if the restart entry points to the correct word id */
			int testWord = ((((in[idx++] & 0xFF) << 8) | (in[idx++] & 0xFF)) << 8)
					| (in[idx++] & 0xFF);

			if (idx < restart)
				end = ((((in[idx++] & 0xFF) << 8) | (in[idx++] & 0xFF)) << 8)
						| (in[idx++] & 0xFF);
			else
				end = in.length;

			// The restart table must record, for each block, the number of words before it; a
			// mismatch is printed and counting continues.
			if (testWord != word)
				System.out.println("wrong pos:" + testWord);

			while (pos < end) {
				int comprByte = in[pos++];

				word++;

				/* realize the next word */
				if ((comprByte & 0x80) != 0) {
					len = comprByte & (0x80 - 1);
					System.arraycopy(in, pos, buffer, 0, len);
					pos += len;
				} else {
					int prefixLen = len - (comprByte & 0xF); // lower
																// nibble
					int suffixLen = (comprByte >> 4) & 0x7; // upper nibble

					System.arraycopy(in, pos, buffer, prefixLen, suffixLen);

					len = prefixLen + suffixLen;
					pos += suffixLen;
				}

				/* jump to next word in zip file */
				if (utf8) {
					if ((in[pos] & 0x80) == 0)
						pos += 1;
					else if ((in[pos] & 0xC0) == 0x80)
						pos += 3;
					else
						pos += 1 + ((in[pos] & 0x0F) * 3);
				}

				/* check for monotonicity */
				if (testWord > 0) {
					// Words containing ':' are compared for order only with other words of the
					// same kind.
					boolean curIsUTF8 = false;
					for (int i = 0; i < len; i++)
						if (buffer[i] == ':') {
							curIsUTF8 = true;
							break;
						}

					boolean prevIsUTF8 = false;
					for (int i = 0; i < prevLen; i++)
						if (prevBuffer[i] == ':') {
							prevIsUTF8 = true;
							break;
						}

					// A word without ':' following one with ':' is reported, while the reverse
					// transition is accepted.
					if (curIsUTF8 != prevIsUTF8) {
						if (prevIsUTF8) // ignore the opposite error
							System.out.println("monotonicity error at pos:"
									+ testWord);
					} else {
						int i = 0;
						for (; i < len && i < prevLen; i++)
							if (utoStd[stdToUpper[buffer[i] & 0xFF] & 0xFF] != utoStd[stdToUpper[prevBuffer[i] & 0xFF]
									& 0xFF])
								break;

						// Only the first differing character is compared, so when one word is a
						// prefix of the other no error is printed, e.g. AB after ABC passes.
						if (i < len
								&& i < prevLen
								&& (utoStd[stdToUpper[buffer[i] & 0xFF] & 0xFF] & 0xFF) < (utoStd[stdToUpper[prevBuffer[i] & 0xFF]
										& 0xFF] & 0xFF))
							System.out.println("monotonicity error at pos:"
									+ testWord);
					}
				}

				// prevBuffer keeps this word for the next comparison; the index's first word
				// (testWord 0) is never checked.
				System.arraycopy(buffer, 0, prevBuffer, 0, len);
				testWord++;
				prevLen = len;
			}
		} while (idx < restart);

		return word;
	}

	/*
	 * Find the index words which differ from the input by at most one
	 * character (substitution, insertion or deletion). The matches are joined
	 * with '|'. The input array is converted in place.
	 */
	static StringBuilder findMatches(byte[] in, byte[] index, boolean utf8,
			MatrixCursor mc, int ioffset, int maxRows, IsoCharSet charSet) {
		if (in.length == 0)
			return null;

		byte[] buffer = new byte[0x80];

		StringBuilder matches = new StringBuilder();

		final byte[] utoStd = charSet.getUtoStd();
		final byte[] stdToUpper = charSet.getStdToUpper();

		// The input is rewritten in place into the upper-case standard form used by every
		// comparison below, so callers get their array back changed.
		for (int i = 0; i < in.length; i++)
			in[i] = stdToUpper[utoStd[(int) in[i] & 0xFF] & 0xFF];

		int idx = 0;
		int restart = ((((index[idx++] & 0xFF) << 8) | (index[idx++] & 0xFF)) << 8)
				| (index[idx++] & 0xFF);
		int prefixLen = 0;
		int matchCount = 0;
		int pos = restart;

		do {
			int end;

			int idPos = ((((index[idx++] & 0xFF) << 8) | (index[idx++] & 0xFF)) << 8)
					| (index[idx++] & 0xFF);

			if (idx < restart)
				end = ((((index[idx++] & 0xFF) << 8) | (index[idx++] & 0xFF)) << 8)
						| (index[idx++] & 0xFF);
			else
				end = index.length;

			// index[pos + 1] is the first character of the block's first word, past its length
			// byte, so a block is skipped when that character differs from the input's first; a
			// leading '?' disables only this shortcut.
			if (in[0] != '?' && stdToUpper[utoStd[index[pos + 1] & 0xFF] & 0xFF] != in[0]) {
				pos = end;
				continue; // short cut
			}

			int wordId = -1;
			// minLen is how many leading characters of the current word equal the input; it resets
			// on an absolute entry, so characters already compared for the previous word are not
			// compared again.
			int minLen = 0;
			for (; pos < end; idPos++) {
				int comprByte = index[pos++];

				/* realize the next word */
				if ((comprByte & 0x80) != 0) {
					prefixLen = comprByte & (0x80 - 1);

					System.arraycopy(index, pos, buffer, 0, prefixLen);
					pos += prefixLen;
					minLen = 0;
				} else {
					prefixLen -= comprByte & 0xF; // lower nibble

					int suffixLen = (comprByte >> 4) & 0x7; // upper nibble

					System.arraycopy(index, pos, buffer, prefixLen, suffixLen);

					// Characters past the kept prefix were replaced, so a match length longer than
					// it no longer holds.
					if (minLen > prefixLen)
						minLen = prefixLen;

					prefixLen += suffixLen;
					pos += suffixLen;
				}

				// A one-byte field adds its low seven bits to the running id (starting at -1 per
				// block), the three-byte form sets it outright, and a list sets it from its first
				// entry; without utf8 the id is the sequential number from the restart table.
				if (utf8) {
					if ((index[pos] & 0x80) == 0) {
						int skip = index[pos] & 0x7F;
						wordId += skip;
						pos += 1;
					} else if ((index[pos] & 0xC0) == 0x80) {
						wordId = ((((index[pos] & 0x3F) << 8) | (index[pos + 1] & 0xFF)) << 8)
								| (index[pos + 2] & 0xFF);
						pos += 3;
					} else {
						int listPos = pos + 1;
						wordId = (((((index[listPos] & 0x3F) << 8) | (index[pos + 2] & 0xFF)) << 8) | (index[pos + 3] & 0xFF));
						pos = listPos + ((index[pos] & 0x0F) * 3);
					}
				} else
					wordId = idPos;

				/*
				 * First, find the first char in which the two words differ.
				 */
				for (; minLen < in.length && minLen < prefixLen; minLen++)
					if (stdToUpper[utoStd[((int) buffer[minLen]) & 0xFF] & 0xFF] != in[minLen])
						break;

				// Accepts words one edit away: with input CAT and word CART, minLen stops at 2,
				// the word is one longer so buffer[i + 1] is compared with in[i] from there, T
				// equals T, i reaches in.length and CART is reported.
				int i = minLen;
				// For equal lengths the first difference at minLen is a substitution and
				// everything after must match; an exact match leaves i past the end and is
				// accepted too.
				if (in.length == prefixLen) {
					while (++i < in.length)
						if (stdToUpper[utoStd[((int) buffer[i]) & 0xFF] & 0xFF] != in[i])
							break;

					if (i < prefixLen)
						continue; // try next word in index
				} else if (in.length == prefixLen - 1) {
					// The word is one longer, so one of its characters is skipped at the first
					// difference.
					for (; i < in.length; i++)
						if (stdToUpper[utoStd[((int) buffer[i + 1]) & 0xFF] & 0xFF] != in[i])
							break;

					if (i != in.length)
						continue; // try next word in index
				} else if (in.length == prefixLen + 1) {
					// The input is one longer, so one input character is skipped at the first
					// difference.
					for (; i < prefixLen; i++)
						if (stdToUpper[utoStd[((int) buffer[i]) & 0xFF] & 0xFF] != in[i + 1])
							break;

					if (i != prefixLen)
						continue; // try next word in index
				} else
					continue; // try next word in index

				// we found one match; handle this case
				StringBuilder word = charSet.toStringBuilder(buffer, prefixLen);

				// Matches are joined with '|' into the returned text; null is returned only for
				// empty input.
				if (matches.length() > 0)
					matches.append('|');

				matches.append(word);

				// Each cursor row holds the word id, the decoded word, the id shifted by ioffset
				// and the fixed text "_-1".
				if (mc != null)
					mc.addRow(new String[] { "" + wordId, word.toString(),
							"" + (wordId + ioffset), "_-1" });

				/*
				 * End the search if we have found the maximum of matching
				 * entries
				 */
				if (++matchCount >= maxRows)
					return matches;
			}
		} while (idx < restart);

		return matches;
	}

	/**
	 * Returns a DictMatch for the first index word matching a pattern in which '?' stands for one
	 * character and '*' for any run, adding a cursor row for each match until maxRows is used up;
	 * at least one match is taken even when maxRows is zero.
	 */
	static DictMatch findMatchResult(byte[] in, byte[] index, boolean utf8,
			boolean fixed, MatrixCursor mc, int ioffset, int maxRows, IsoCharSet charSet) {
		if (in.length == 0)
			return null;

		byte[] buffer = new byte[0x80];
		int prevLen = 0;

		DictMatch result = null;

		final byte utoStd[] = charSet.getUtoStd(), stdToUpper[] = charSet.getStdToUpper();

		// Same in-place conversion as findMatches, so the caller's array is changed.
		for (int i = 0; i < in.length; i++)
			in[i] = stdToUpper[utoStd[(int) in[i] & 0xFF] & 0xFF];

		int asterisk;
		// asterisk ends at the first '*' or at in.length; before it the pattern is compared
		// character by character.
		for (asterisk = 0; asterisk < in.length && in[asterisk] != '*'; asterisk++)
			continue;

		int idx = 0;
		int restart = ((((index[idx++] & 0xFF) << 8) | (index[idx++] & 0xFF)) << 8)
				| (index[idx++] & 0xFF);
		int pos = restart;

		do {
			int end;

			int idPos = ((((index[idx++] & 0xFF) << 8) | (index[idx++] & 0xFF)) << 8)
					| (index[idx++] & 0xFF);
			int wordId = -1;
			int wordStart = 0;

			if (idx < restart)
				end = ((((index[idx++] & 0xFF) << 8) | (index[idx++] & 0xFF)) << 8)
						| (index[idx++] & 0xFF);
			else
				end = index.length;

			for (; pos < end; idPos++) {
				// wordPos is this entry's offset and wordStart that of the last absolute entry at
				// or before it; both go into the DictMatch so the word can be decoded again later.
				int wordPos = pos;
				int list = 0;
				int comprByte = index[pos++];
				int matched;

				/* realize the next word */
				if ((comprByte & 0x80) != 0) {
					prevLen = comprByte & (0x80 - 1);

					System.arraycopy(index, pos, buffer, 0, prevLen);
					wordStart = wordPos;
					pos += prevLen;
				} else {
					int prefixLen = prevLen - (comprByte & 0xF); // lower nibble

					int suffixLen = (comprByte >> 4) & 0x7; // upper nibble

					System.arraycopy(index, pos, buffer, prefixLen, suffixLen);
					prevLen = prefixLen + suffixLen;
					pos += suffixLen;
				}

				if (utf8) {
					if ((index[pos] & 0x80) == 0) {
						wordId += index[pos] & 0x7F;
						pos += 1;
					} else if ((index[pos] & 0xC0) == 0x80) {
						wordId = ((((index[pos] & 0x3F) << 8) | (index[pos + 1] & 0xFF)) << 8)
								| (index[pos + 2] & 0xFF);
						pos += 3;
					} else {
						wordId = ((((index[pos + 1] & 0x3F) << 8) | (index[pos + 2] & 0xFF)) << 8)
								| (index[pos + 3] & 0xFF);
						list = pos; // points to the length of the id list
						pos += 1 + ((index[pos] & 0x0F) * 3);
					}
				} else
					wordId = idPos;

				/* check if the word matches the user's input */
				for (matched = 0; matched < prevLen && matched < asterisk; matched++)
					if (in[matched] != stdToUpper[utoStd[buffer[matched] & 0xFF] & 0xFF] && in[matched] != '?')
						break;

				// A mismatch before the first '*' rejects the word without calling matchPattern; a
				// word shorter than that prefix is passed on to matchPattern.
				if (matched < prevLen && matched < asterisk)
					continue; // mismatch before the first wildcard

				// E.g. pattern A*T against ACAT: the loop above matches A, then matchPattern lets
				// '*' absorb C and A before T ends both strings.
				if (!matchPattern(matched, in, in.length, buffer, prevLen, fixed,
						utoStd, stdToUpper))
					continue;

				// we found one match; handle this case
				StringBuilder word = charSet.toStringBuilder(buffer, prevLen);

				if (mc != null)
					mc.addRow(new String[] { "" + wordId, word.toString(),
							"" + (wordId + ioffset), "_-1" });

				// Every match adds a row, but only the first becomes the result; in utf8 indexes
				// its ids come from the entry's list field or, for a single id, from wordId.
				if (result == null) {
					if (utf8)
						if (list != 0) {
							int listLen = index[list] & 0x0F;
							int listPos = list + 1;
							int ids[] = new int[listLen];

							for (int i = 0; i < listLen; i++) {
								ids[i] = ((((index[listPos] & 0x3F) << 8) | (index[listPos + 1] & 0xFF)) << 8)
										| (index[listPos + 2] & 0xFF);
								listPos += 3;
							}

							// The DictMatch number is idPos plus ioffset, the sequential position,
							// not the utf8 id.
							result = new DictMatch(idPos + ioffset, wordPos, wordStart, word, ids);
						} else
							result = new DictMatch(idPos + ioffset, wordPos, wordStart, word, new int[] { wordId });
					else
						result = new DictMatch(idPos + ioffset, wordPos, wordStart, word);
				}

				/*
				 * End search if we have found the maximum of matching entries
				 */
				if (--maxRows <= 0)
					return result;
			}
		} while (idx < restart);

		return result;
	}

	/**
	 * Finds index words equal to the input, or starting with it when fixed is set, using the sort
	 * order to skip blocks and to stop early; returns the first match as a DictMatch and adds
	 * cursor rows until maxRows is used up.
	 */
	static DictMatch searchMatch(byte[] in, byte[] index, boolean utf8,
			boolean fixed, MatrixCursor mc, int ioffset, int maxRows, IsoCharSet charSet,
			boolean searchUTF8) {
		if (in.length == 0)
			return null;

		// A ':' in the input turns one early exit below from ending the search into skipping a
		// block.
		boolean inHasCaseHints = false;
		for (int i = 0; i < in.length; i++) {
			if (in[i] == ':') {
				inHasCaseHints = true;
				break;
			}
		}

		byte[] buffer = new byte[0x80];
		int prevLen = 0;

		DictMatch result = null;

		final byte utoStd[] = charSet.getUtoStd(), stdToUpper[] = charSet.getStdToUpper();

		// Only utoStd is applied, so the input keeps its case for the case checks that follow.
		for (int i = 0; i < in.length; i++)
			in[i] = utoStd[(int) in[i] & 0xFF];

		// caseInsensitive becomes true when some input character differs from its stdToUpper form;
		// then comparisons use upper forms on both sides, and inIsLowerCase marks the positions
		// that must afterwards equal the word's character exactly.
		boolean caseInsensitive = false;
		for (int i = 0; i < in.length; i++) {
			if (in[i] != stdToUpper[(int) in[i] & 0xFF]) {
				caseInsensitive = true;
				break;
			}
		}

		boolean inIsLowerCase[] = new boolean[in.length];
		if (caseInsensitive)
			for (int i = 0; i < in.length; i++)
				inIsLowerCase[i] = in[i] != stdToUpper[(int) in[i] & 0xFF];

		int idx = 0;
		int restart = ((((index[idx++] & 0xFF) << 8) | (index[idx++] & 0xFF)) << 8)
				| (index[idx++] & 0xFF);
		int pos = restart;

		do {
			int end;

			int idPos = ((((index[idx++] & 0xFF) << 8) | (index[idx++] & 0xFF)) << 8)
					| (index[idx++] & 0xFF);

			if (idx < restart)
				end = ((((index[idx++] & 0xFF) << 8) | (index[idx++] & 0xFF)) << 8)
						| (index[idx++] & 0xFF);
			else
				end = index.length;

			// The block's first entry is read as absolute: XOR with the sign-extended 0x80 clears
			// the high bit, e.g. byte 0x85, read as -123, gives 5.
			int firstLen = index[pos] ^ 0xFFFFFF80;
			byte first = index[pos + 1];

			/* skip blocks whose first word does not start like the input */
			if (stdToUpper[utoStd[first & 0xFF] & 0xFF] != stdToUpper[in[0] & 0xFF]) {
				pos = end;
				continue;
			}

			// The second character gets the same check when both the first word and the input have
			// one.
			if (firstLen > 1 && in.length > 1) {
				byte second = index[pos + 2];
				if (stdToUpper[utoStd[second & 0xFF] & 0xFF] != stdToUpper[in[1] & 0xFF]) {
					pos = end;
					continue;
				}

				// When the next block's first word shares the first two characters, the third one
				// decides. A first word that already sorts after the input ends the search, and a
				// next block starting below the input's third character makes this block
				// skippable.
				if (firstLen > 2
						&& in.length > 2
						&& (end != index.length)
						&& ((index[end] ^ 0xFFFFFF80) > 1)
						&& (stdToUpper[utoStd[first & 0xFF] & 0xFF] == stdToUpper[utoStd[index[end + 1] & 0xFF] & 0xFF])
						&& (stdToUpper[utoStd[second & 0xFF] & 0xFF] == stdToUpper[utoStd[index[end + 2] & 0xFF] & 0xFF])) {
					if ((stdToUpper[utoStd[index[pos + 3] & 0xFF] & 0xFF] & 0xFF) > (stdToUpper[in[2] & 0xFF] & 0xFF)) {
						if (inHasCaseHints) {
							pos = end;
							continue;
						}
						return result;
					}

					if ((stdToUpper[utoStd[index[end + 3] & 0xFF] & 0xFF] & 0xFF) < (stdToUpper[in[2] & 0xFF] & 0xFF)) {
						pos = end;
						continue;
					}
				}
			}

			// wordId restarts at -1 for each block so one-byte deltas count from there.
			int wordId = -1;
			// matchedPrev is how many input characters the previous word matched, which lets the
			// loop skip words whose kept prefix shows they cannot match more.
			int matchedPrev = 0;
			boolean found = false;
			int list = 0;
			int wordStart = 0;

			while (pos < end) {
				// next points at the entry's first character byte and after past the whole entry;
				// characters are compared in place rather than decoded first.
				int next = pos + 1;
				int comprByte = index[pos];
				int after;
				int matched;

				/* realize the next word */
				if ((comprByte & 0x80) != 0) {
					prevLen = comprByte & (0x80 - 1);
					after = next + prevLen;
					wordStart = pos;
					matched = 0;
					matchedPrev = 0;
				} else {
					// For a relative entry matched starts as the kept prefix length, since those
					// characters are shared with the previous word.
					matched = prevLen - (comprByte & 0xF); // lower nibble

					int suffixLen = (comprByte >> 4) & 0x7; // upper nibble

					after = next + suffixLen;
					prevLen = matched + suffixLen;
				}

				if (utf8) {
					if ((index[after] & 0x80) == 0) {
						wordId += index[after] & 0x7F;
						after += 1;
						list = 0;
					} else if ((index[after] & 0xC0) != 0x80) {
						wordId = ((((index[after + 1] & 0x3F) << 8) | (index[after + 2] & 0xFF)) << 8)
								| (index[after + 3] & 0xFF);
						list = after; // points to the length of the id list
						after += 1 + ((index[after] & 0x0F) * 3);
					} else {
						wordId = ((((index[after] & 0x3F) << 8) | (index[after + 1] & 0xFF)) << 8)
								| (index[after + 2] & 0xFF);
						after += 3;
						list = 0;
					}
				} else
					wordId = idPos;

				// Keeping more characters than the previous word matched means this word repeats
				// that mismatch and is skipped; keeping fewer with a new character unlike the
				// input's moves on to the next block; otherwise the word is compared. Once a match
				// is found every word is compared.
				if (matched != matchedPrev
						&& !found
						&& (matched >= matchedPrev || stdToUpper[utoStd[index[next] & 0xFF] & 0xFF] != stdToUpper[in[matched] & 0xFF])) {
					if (matched < matchedPrev) {
						// the sorted words have passed the input
						pos = end;
						break;
					}
				} else {
					/* check if the word matches the user's input */
					if (searchUTF8) {
						// With searchUTF8 the characters must be equal after utoStd, so case must
						// agree exactly.
						while (matched < in.length && matched < prevLen) {
							byte c = index[next];
							if (utoStd[c & 0xFF] != in[matched])
								break;
							buffer[matched] = c;
							matched++;
							next++;
						}
					} else if (caseInsensitive) {
						// Both sides are upper-cased here; the exact case at marked input
						// positions is checked after a full match.
						while (matched < in.length && matched < prevLen) {
							byte c = index[next];
							if (stdToUpper[utoStd[c & 0xFF] & 0xFF] != stdToUpper[in[matched] & 0xFF])
								break;
							buffer[matched] = c;
							matched++;
							next++;
						}
					} else {
						// The input equals its own upper form, so only the index character needs
						// upper-casing.
						while (matched < in.length && matched < prevLen) {
							byte c = index[next];
							if (stdToUpper[utoStd[c & 0xFF] & 0xFF] != in[matched])
								break;
							buffer[matched] = c;
							matched++;
							next++;
						}
					}

					// A full match needs the whole input consumed and, unless fixed, the word's
					// length equal to the input's; with fixed the rest of the word is copied in so
					// the row shows it whole.
					if (matched >= in.length && (fixed || prevLen == in.length)) {
						if (fixed && matched < prevLen)
							System.arraycopy(index, next, buffer, matched, prevLen - matched);

						// A word whose characters at marked positions differ from the input is
						// dropped even though its upper forms matched.
						boolean caseMatches = true;
						if (caseInsensitive)
							for (int i = 0; i < in.length; i++)
								if (inIsLowerCase[i] && utoStd[buffer[i] & 0xFF] != in[i]) {
									caseMatches = false;
									break;
								}

						if (caseMatches) {
							// we found one match; handle this case
							StringBuilder sb = charSet.toStringBuilder(buffer, prevLen);

							if (mc != null)
								mc.addRow(new String[] { "" + wordId, sb.toString(),
										"" + (wordId + ioffset), "_-1" });

							// Only the first match becomes the result; pos, this entry's offset,
							// is stored with it.
							if (result == null) {
								if (utf8) {
									if (list != 0) {
										int listLen = index[list] & 0x0F;
										int listPos = list + 1;
										int[] ids = new int[listLen];

										for (int i = 0; i < listLen; i++) {
											// The same three-byte id layout as elsewhere,
											// assembled in two steps.
											ids[i] = (((index[listPos] & 0x3F) << 8) | (index[listPos + 1] & 0xFF));
											ids[i] = (ids[i] << 8)
													| (index[listPos + 2] & 0xFF);
											listPos += 3;
										}

										result = new DictMatch(idPos + ioffset, pos, wordStart,
												sb, ids);
									} else
										result = new DictMatch(idPos + ioffset, pos, wordStart,
												sb, new int[] { wordId });
								} else
									result = new DictMatch(idPos + ioffset, pos, wordStart, sb);
							}

							/*
							 * End search if we have found the maximum of
							 * matching entries
							 */
							if (--maxRows <= 0)
								return result;

							// found makes every later word be compared, and the first later word
							// that falls short of a full match returns the result.
							found = true;
						}
					} else if (found)
						return result;

					// Words skipped by the check above leave matchedPrev unchanged.
					matchedPrev = matched;
				}

				// idPos counts sequential positions, used as the id when utf8 is off.
				idPos++;
				pos = after;
			}
		} while (idx < restart);

		return result;
	}

	/*
	 * Returns the word with the given id, or null if it cannot be found.
	 */
	public static StringBuilder readWord(int id, byte[] in, boolean utf8,
			IsoCharSet charSet) {
		// id is the sequential word number, not a utf8 id field; negative ids give null at once.
		if (id < 0)
			return null;

		byte[] buffer = new byte[0x80];
		// wordId starts at the first block's id from bytes 3 to 5, and each step reads the next
		// block's offset and id at idx and idx + 3.
		int restart = ((((in[0] & 0xFF) << 8) | (in[1] & 0xFF)) << 8)
				| (in[2] & 0xFF);
		int wordId = ((((in[3] & 0xFF) << 8) | (in[4] & 0xFF)) << 8)
				| (in[5] & 0xFF);
		int idx = 6;
		int prefixLen = 0;
		int pos = restart;

		while (idx <= restart) {
			int end;

			// For every block but the last, the next block's first id decides whether to skip,
			// e.g. with blocks starting at ids 0 and 10, id 12 skips the first block and id 7
			// decodes it.
			if (idx < restart) {
				end = ((((in[idx] & 0xFF) << 8) | (in[idx + 1] & 0xFF)) << 8)
						| (in[idx + 2] & 0xFF);
				int nextId = ((((in[idx + 3] & 0xFF) << 8) | (in[idx + 4] & 0xFF)) << 8)
						| (in[idx + 5] & 0xFF);

				// jump to the next block if the word is not in this one
				if (id >= nextId) {
					idx += 6;
					wordId = nextId;
					pos = end;
					continue;
				}
				idx += 3;
			} else {
				end = in.length;
				// The increment moves idx past restart so the outer loop ends after the last
				// block.
				idx++; // last block
			}

			// absId records the word number of the last absolute entry so the copying pass
			// restarts numbering from there.
			int absId = -1;
			boolean copying = false;
			int absStart = 0;
			while (pos < end) {
				int ix = pos;
				int comprByte = in[pos++];

				/* realize the next word */
				if ((comprByte & 0x80) != 0) {
					if (copying)
						System.arraycopy(in, pos, buffer, 0, comprByte & 0x7F);
					prefixLen = comprByte & 0x7F;
					pos += prefixLen;
					absId = wordId;
					absStart = ix;
				} else {
					int prefix = prefixLen - (comprByte & 0xF); // lower nibble
					int suffixLen = (comprByte >> 4) & 0x7; // upper nibble
					if (copying)
						System.arraycopy(in, pos, buffer, prefix, suffixLen);
					prefixLen = prefix + suffixLen;
					pos += suffixLen;
				}

				// Same two-pass scheme as appendDecoded: find the word, then replay from its last
				// absolute entry with copying on.
				if (wordId == id) {
					if (!copying) {
						// decode again from the last absolute entry, this
						// time copying the characters
						wordId = absId;
						copying = true;
						pos = absStart;
						continue;
					}

					StringBuilder sb = new StringBuilder(prefixLen);
					for (int i = 0; i < prefixLen; i++)
						sb.append(charSet.toChar(buffer[i]));
					return sb;
				}

				if (utf8) {
					if ((in[pos] & 0x80) == 0)
						pos += 1;
					else if ((in[pos] & 0xC0) == 0x80)
						pos += 3;
					else
						pos += 1 + ((in[pos] & 0x0F) * 3);
				}

				wordId++;
			}
		}

		return null;
	}

	/**
	 * Matches the rest of the pattern, from position matched, against the entry, remembering the
	 * last '*' so a failed comparison retries with the star taking one more entry character. With
	 * fixed, reaching the pattern's end first counts as a match, so the pattern need only be a
	 * prefix.
	 */
	static private boolean matchPattern(int matched, byte[] in, int inLen,
			byte[] entry, int entryLen, boolean fixed, byte utoStd[],
			byte stdToUpper[]) {
		int inPos = matched;
		int xPos = -1;
		int xCol = -1;

		while (matched < entryLen) {
			if (inPos == inLen && fixed)
				return true;

			// At a '*', xPos is the pattern position after it and xCol the next entry position to
			// retry; a trailing '*' matches whatever is left.
			if (inPos < inLen && in[inPos] == '*') {
				xPos = inPos + 1;
				if (xPos == inLen)
					return true;
				xCol = matched + 1;
			} else {
				if (inPos < inLen
						&& (in[inPos] == stdToUpper[utoStd[((int) entry[matched]) & 0xFF] & 0xFF] || in[inPos] == '?')) {
					inPos++;
					matched++;
					continue;
				}

				// With no earlier '*' there is nothing to retry, so the result is fixed itself.
				if (xPos == -1)
					return fixed;

				// retry the wildcard one entry character later
				matched = xCol++;
			}

			// Every retry restarts the pattern just after the star.
			inPos = xPos;
		}

		// A '.' reached exactly when the entry runs out accepts the word without looking at what
		// follows it.
		if (inPos < inLen && in[inPos] == '.') // end of word?
			return true;

		// Trailing stars match the empty rest, so A* accepts A.
		while (inPos < inLen && in[inPos] == '*')
			inPos++;

		return inPos == inLen;
	}

	/**
	 * Rebuilds the word at pos by decoding forward from lastAbsolute and appends all but its last
	 * numLeadingChars characters; when numLeadingChars is at least the word's length nothing is
	 * appended.
	 */
	public final void appendUpTo(StringBuilder sb, byte[] in, boolean utf8,
			IsoCharSet charSet, int numLeadingChars) {
		int len = 0;
		int last = lastAbsolute;

		if (last == 0)
			throw new RuntimeException("PosIdx.getIndex: lastAbsolute not initialized");

		byte[] buffer = new byte[0x80];

		for (;;) {
			// atEnd is set before the entry is read, so the entry at pos itself is decoded before
			// the append.
			boolean atEnd = (pos == last);
			int comprByte = in[last++];

			/* realize the next word */
			if ((comprByte & 0x80) != 0) {
				len = comprByte & (0x80 - 1);
				System.arraycopy(in, last, buffer, 0, len);
				last += len;
			} else {
				int prevLen = len - (comprByte & 0xF); // lower nibble

				int suffixLen = (comprByte >> 4) & 0x7; // upper nibble

				System.arraycopy(in, last, buffer, prevLen, suffixLen);
				len = prevLen + suffixLen;
				last += suffixLen;
			}

			if (atEnd) {
				sb.ensureCapacity(sb.length() + len - numLeadingChars);

				for (int i = 0; i < len - numLeadingChars; i++)
					sb.append(charSet.toChar(buffer[i]));

				return;
			}

			if (utf8) {
				if ((in[last] & 0x80) == 0)
					last += 1;
				else if ((in[last] & 0xC0) == 0x80)
					last += 3;
				else
					last += 1 + ((in[last] & 0x0F) * 3);
			}
		}
	}

	/*
	 * Method provides fast iteration and reading of word positions within
	 * compressed word blocks.
	 */
	public final boolean next(byte[] in, boolean utf8) {
		// Steps over the entry at pos, its characters and, in utf8 indexes, its id field; the
		// restart table is not consulted.
		int next = pos;
		int comprByte = in[next++];

		if ((comprByte & 0x80) != 0)
			next += (comprByte & 0x7F);
		else
			next += (comprByte & 0x70) >>> 4;

		if (utf8) {
			if ((in[next] & 0x80) == 0)
				next++;
			else if ((in[next] & 0xC0) == 0x80)
				next += 3;
			else
				next += 1 + ((in[next] & 0x0F) * 3);
		}

		// At the end of the array the cursor is left unchanged and false is returned.
		if (next < in.length) {
			count++;
			pos = next;

			// An absolute entry becomes the new decoding start for appendUpTo; a relative one
			// keeps the previous lastAbsolute.
			if ((in[next] & 0x80) != 0)
				lastAbsolute = next;

			return true;
		}

		return false;
	}

	/**
	 * Positions the cursor on the word with sequential number id, using the restart table to reach
	 * its block and reading entries only for their lengths; throws when id is negative or past the
	 * last word.
	 */
	public PosIndex(int id, byte[] index, boolean utf8) {
		if (id < 0)
			throw new RuntimeException("PosIdx constructor failed due to wrong pos:" + id);

		int idx = 0;
		int restart = ((((index[idx++] & 0xFF) << 8) | (index[idx++] & 0xFF)) << 8)
				| (index[idx++] & 0xFF);
		int pos = restart;

		do {
			int end;

			int idPos = ((((index[idx++] & 0xFF) << 8) | (index[idx++] & 0xFF)) << 8)
					| (index[idx++] & 0xFF);

			if (idx < restart) {
				end = ((((index[idx++] & 0xFF) << 8) | (index[idx++] & 0xFF)) << 8)
						| (index[idx++] & 0xFF);
				// The next block's id is read without advancing idx, so the next iteration reads
				// it again as its idPos.
				int nextId = ((((index[idx] & 0xFF) << 8) | (index[idx + 1] & 0xFF)) << 8)
						| (index[idx + 2] & 0xFF);

				// jump to the next block if the id is not in this one
				if (id >= nextId) {
					pos = end;
					continue;
				}
			} else
				end = index.length;

			// last tracks the most recent absolute entry in this block and becomes lastAbsolute.
			int last = -1;
			while (pos < end) {
				int i = pos;
				int comprByte = index[pos++];

				if ((comprByte & 0x80) != 0) {
					pos += comprByte & 0x7F;
					last = i;
				} else
					pos += (comprByte & 0x70) >>> 4;

				if (idPos == id) {
					this.count = idPos;
					this.pos = i;
					this.lastAbsolute = last;
					return;
				}

				if (utf8) {
					if ((index[pos] & 0x80) == 0)
						pos = pos + 1;
					else if ((index[pos] & 0xC0) == 0x80)
						pos = pos + 3;
					else
						pos = pos + 1 + ((index[pos] & 0x0F) * 3);
				}

				idPos++;
			}
		} while (idx < restart);

		throw new RuntimeException("PosIdx constructor failed due to wrong pos:" + id);
	}

	/**
	 * Inverse of writeToParcel, reading the fields in the same order.
	 */
	private PosIndex(Parcel in) {
		this.count = in.readInt();
		this.pos = in.readInt();
		this.lastAbsolute = in.readInt();
	}

	/**
	 * Rebuilds a cursor from stored fields without checking them against any index.
	 */
	PosIndex(int count, int pos, int lastAbsolute) {
		this.count = count;
		this.pos = pos;
		this.lastAbsolute = lastAbsolute;
	}

	public int describeContents() {
		return 0;
	}

	public PosIndex clone() throws CloneNotSupportedException {
		return (PosIndex) super.clone();
	}

	/**
	 * Returns the whole word at the cursor, as numLeadingChars 0 drops nothing.
	 */
	public final StringBuilder readString(byte[] in, boolean utf8,
			IsoCharSet charSet) {
		StringBuilder sb = new StringBuilder();
		appendUpTo(sb, in, utf8, charSet, 0);
		return sb;
	}

	/**
	 * Lists characters that start blocks' first words over runs spanning at least ten word
	 * numbers, reading only the restart table and each block's first character.
	 */
	public static char[] listSymbols(byte[] index, IsoCharSet charSet) {
		final byte utoStd[] = charSet.getUtoStd(), stdToUpper[] = charSet.getStdToUpper();

		ArrayList<Byte> symbols = new ArrayList<Byte>();

		int idx = 0;
		int end = ((((index[idx++] & 0xFF) << 8) | (index[idx++] & 0xFF)) << 8)
				| (index[idx++] & 0xFF);
		// restart + 1 skips the first block's length byte to its first character.
		byte minChar = stdToUpper[utoStd[(int) index[end + 1] & 0xFF] & 0xFF];
		int idPos = ((((index[idx++] & 0xFF) << 8) | (index[idx++] & 0xFF)) << 8)
				| (index[idx++] & 0xFF);

		while (idx < end) {
			// blockStart receives the offset slot of the pair, so index[blockStart + 1] is the first
			// character of that block's first word; next receives that block's first id.
			int blockStart = ((((index[idx++] & 0xFF) << 8) | (index[idx++] & 0xFF)) << 8)
					| (index[idx++] & 0xFF);
			int next = ((((index[idx++] & 0xFF) << 8) | (index[idx++] & 0xFF)) << 8)
					| (index[idx++] & 0xFF);
			byte c = stdToUpper[utoStd[(int) index[blockStart + 1] & 0xFF] & 0xFF];

			// E.g. blocks starting at ids 0 and 8 with A, then 15 with B: at B the A run spans 15
			// words, so A is added; a run is recorded only when a later block starts with another
			// character.
			if (c != minChar) {
				if (next - idPos >= 10)
					if (!symbols.contains(minChar))
						symbols.add(minChar);

				minChar = c;
				idPos = next;
			}
		}

		char[] result = new char[symbols.size()];

		for (int i = 0; i < symbols.size(); i++)
			result[i] = charSet.toChar(symbols.get(i));

		return result;
	}

	/**
	 * Decodes every word in order into a list of Strings, with the same id and order checks as
	 * countEntries printing to standard output; empty input gives an empty list.
	 */
	public static ArrayList<String> listAll(byte[] in, boolean utf8,
			IsoCharSet charSet) {
		ArrayList<String> al = new ArrayList<String>();

		if (in.length == 0)
			return al;

		final byte utoStd[] = charSet.getUtoStd();
		final byte stdToUpper[] = charSet.getStdToUpper();

		byte[] prevBuffer = new byte[0x80];
		byte[] buffer = decodeBuffer;
		int prevLen = 0;
		int len = 0;

		int idx = 0;
		int restart = ((((in[idx++] & 0xFF) << 8) | (in[idx++] & 0xFF)) << 8)
				| (in[idx++] & 0xFF);
		int idPos = 0;
		int pos = restart;

		do {
			int end;

			/* validate if the restart entry points to the correct word id */
			int testWord = ((((in[idx++] & 0xFF) << 8) | (in[idx++] & 0xFF)) << 8)
					| (in[idx++] & 0xFF);

			if (idx < restart)
				end = ((((in[idx++] & 0xFF) << 8) | (in[idx++] & 0xFF)) << 8)
						| (in[idx++] & 0xFF);
			else
				end = in.length;

			if (testWord != idPos)
				System.out.println("wrong pos:" + testWord);

			while (pos < end) {
				int comprByte = in[pos++];

				idPos++;

				/* realize the next word */
				if ((comprByte & 0x80) != 0) {
					len = comprByte & (0x80 - 1);
					System.arraycopy(in, pos, buffer, 0, len);
					pos += len;
				} else {
					int prefixLen = len - (comprByte & 0xF); // lower nibble

					int suffixLen = (comprByte >> 4) & 0x7; // upper nibble

					System.arraycopy(in, pos, buffer, prefixLen, suffixLen);
					len = prefixLen + suffixLen;
					pos += suffixLen;
				}

				/* jump to next word in zip file */
				if (utf8) {
					if ((in[pos] & 0x80) == 0)
						pos += 1;
					else if ((in[pos] & 0xC0) == 0x80)
						pos += 3;
					else
						pos += 1 + ((in[pos] & 0x0F) * 3);
				}

				/* check for monotonicity */
				if (testWord > 0) {
					boolean curIsUTF8 = false;
					for (int i = 0; i < len; i++)
						if (buffer[i] == ':') {
							curIsUTF8 = true;
							break;
						}

					boolean prevIsUTF8 = false;
					for (int i = 0; i < prevLen; i++)
						if (prevBuffer[i] == ':') {
							prevIsUTF8 = true;
							break;
						}

					if (curIsUTF8 != prevIsUTF8) {
						if (prevIsUTF8)
							System.out
									.println("monotonicity error at pos:"
											+ testWord);
					} else {
						int i = 0;
						while (i < len && i < prevLen) {
							if (utoStd[stdToUpper[((int) buffer[i]) & 0xFF] & 0xFF] != utoStd[stdToUpper[((int) prevBuffer[i]) & 0xFF] & 0xFF])
								break;
							i++;
						}

						if (i < len
								&& i < prevLen
								&& (utoStd[stdToUpper[(int) buffer[i] & 0xFF]
										& 0xFF] & 0xFF) < (utoStd[stdToUpper[(int) prevBuffer[i] & 0xFF]
										& 0xFF] & 0xFF))
							System.out.println("monotonicity error at pos:"
									+ testWord);
					}
				}

				// The word is converted before prevBuffer takes its copy, so buffer still holds
				// the current word.
				StringBuilder sb2 = charSet.toStringBuilder(buffer, len);

				al.add(sb2.toString());

				System.arraycopy(buffer, 0, prevBuffer, 0, len);

				testWord++;
				prevLen = len;
			}
		} while (idx < restart);

		return al;
	}

	/**
	 * Writes count, pos and lastAbsolute in the order the Parcel constructor reads them.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(count);
		out.writeInt(pos);
		out.writeInt(lastAbsolute);
	}

	/**
	 * Android looks up this static field by the name CREATOR when rebuilding a PosIndex from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<PosIndex> CREATOR = new Parcelable.Creator<PosIndex>() {
		public PosIndex createFromParcel(Parcel in) {
			return new PosIndex(in);
		}

		public PosIndex[] newArray(int size) {
			return new PosIndex[size];
		}
	};
}
