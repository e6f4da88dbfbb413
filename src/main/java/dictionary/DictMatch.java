package dictionary;

/**
 * A word found in an index: its id, entry offset and last absolute entry, the word as stored and,
 * for an index with id records, the entry ids it points to.
 */
public class DictMatch extends PosIndex {
	public final StringBuilder word;
	public final int[] entryIndices;

	DictMatch(int id, int pos, int start, StringBuilder word) {
		this(id, pos, start, word, null);
	}

	DictMatch(int id, int pos, int start, StringBuilder word, int[] entryIndices) {
		super(id, pos, start);
		this.word = word;
		this.entryIndices = entryIndices;
	}
}
