package format;

/**
 * One titled block of formatted text, e.g. a tense and its conjugated forms, one form per line.
 */
public class FormatEntry {

	public String title;
	public String body;

	public FormatEntry(String title, String body) {
		this.title = title;
		this.body = body;
	}
}
