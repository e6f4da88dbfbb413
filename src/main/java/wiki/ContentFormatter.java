/*
 * formatContent walks the content one trimmed line at a time and tracks three flags: whether a
 * list is open, whether the current section is hidden, and whether it sits inside a collapsible
 * details element. Each open element is closed before the next heading or at the end. Each
 * definition or paragraph line goes through inline, which first expands templates and then turns
 * [[...]] links into anchors through link. link falls back to the plain label when the charset
 * cannot encode the target word. encode URL-encodes both word links and conjugation links as
 * UTF-8.
 */
package wiki;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import dictionary.IsoCharSet;
import italian.conjugation.ItalianConjugator;

/**
 * Turns the content of an entry into HTML. Content is line based: "==Title==" starts a section,
 * "#" starts a definition, any other line is a paragraph. In a line, "{{name|arg|...}}" is a
 * template, whose body gets its arguments in place of $1, $2, ..., and "[[word#Section|label]]" a
 * word link ("#Section" and "|label" optional), written as href="word://word#Section" with the word
 * URL-encoded. {{it-conj|stem|category|auxiliary}} of an Italian verb becomes a link
 * conj://it/lemma/template, URL-encoded, when the conjugator accepts the template.
 */
public class ContentFormatter {
	static final String CONJ_TEMPLATE = "it-conj";

	public static void formatContent(IsoCharSet charset, StringBuilder page, String word, StringBuilder content,
			String language, String[] optionals, boolean ifctEnabled, HashMap<String, String> templates,
			TreeMap<String, String> redirectTemplates, Object nullArgument, boolean originLink, String expandLabel,
			String[] disabledSections, Object nullArgument2, boolean firstWord, String[] customLabels, String toolbarStr,
			boolean darkTheme, ArrayList<String> expandable, boolean falseArgument, boolean appendNumbering) {
		page.append("<div lang=\"").append(language).append(darkTheme ? "\" class=\"dark\">" : "\">");
		if (firstWord)
			page.append("<h2>").append(originLink ? link(charset, word, word) : word).append("</h2>");
		// appendNumbering selects an ordered list, so definitions are numbered. Otherwise they are
		// bulleted.
		String list = appendNumbering ? "ol" : "ul";
		boolean inList = false, skip = false, collapsed = false;
		for (String line : content.toString().split("\n")) {
			line = line.trim();
			// The line must be longer than four characters, so "====" alone is not a heading and
			// the title always keeps at least one character.
			boolean heading = line.length() > 4 && line.startsWith("==") && line.endsWith("==");
			// A heading, or any line that does not start with '#', closes an open list. This
			// includes blank lines, because an empty string does not start with '#'.
			if (inList && (heading || !line.startsWith("#"))) {
				page.append("</").append(list).append('>');
				inList = false;
			}
			if (heading) {
				// The previous section's details element closes before the new heading is written.
				if (collapsed)
					page.append("</details>");
				String title = line.substring(2, line.length() - 2).trim();
				// A section is hidden only when its title is in both optionals and
				// disabledSections. For example, "Etymology" is hidden with optionals
				// {"etymology"} and disabledSections {" etymology"}, because entries are trimmed
				// and compared without case.
				skip = contains(optionals, title) && contains(disabledSections, title);
				// A shown section collapses only when expandLabel and expandable are both non-null
				// and expandable holds the exact title. Unlike contains, this comparison is
				// case-sensitive.
				collapsed = !skip && expandLabel != null && expandable != null && expandable.contains(title);
				if (!skip)
					page.append("<h3 id=\"").append(title).append("\">").append(label(customLabels, title)).append("</h3>");
				if (collapsed)
					page.append("<details><summary>").append(expandLabel).append("</summary>");
			} else if (skip || line.isEmpty()) {
				// Lines of a hidden section and blank lines produce nothing. A blank line has
				// still closed any open list above.
				continue;
			} else if (line.startsWith("#")) {
				if (!inList)
					page.append('<').append(list).append('>');
				inList = true;
				// The leading '#' is dropped and the rest is trimmed before inline formatting.
				page.append("<li>").append(inline(charset, word, line.substring(1).trim(), ifctEnabled, templates,
						redirectTemplates)).append("</li>");
			} else {
				page.append("<p>").append(inline(charset, word, line, ifctEnabled, templates, redirectTemplates)).append("</p>");
			}
		}
		// A list or details element still open when the content ends is closed here, in the same
		// order as at a heading.
		if (inList)
			page.append("</").append(list).append('>');
		if (collapsed)
			page.append("</details>");
		if (toolbarStr != null)
			page.append("<p class=\"toolbar\">").append(toolbarStr).append("</p>");
		page.append("</div>");
	}

	/**
	 * A null array matches nothing. Each name is trimmed, but the title is not.
	 */
	private static boolean contains(String[] names, String title) {
		if (names != null)
			for (String name : names)
				if (name.trim().equalsIgnoreCase(title))
					return true;
		return false;
	}

	/**
	 * A custom label "Title=Label" renames the section Title.
	 */
	private static String label(String[] customLabels, String title) {
		// The first entry that starts exactly with "Title=" wins, and case matters. For example,
		// "Etymology=Origin" shows "Origin". With no match, the title is shown.
		if (customLabels != null)
			for (String custom : customLabels)
				if (custom != null && custom.startsWith(title + "="))
					return custom.substring(title.length() + 1);
		return title;
	}

	private static String inline(IsoCharSet charset, String word, String text, boolean ifctEnabled,
			HashMap<String, String> templates, TreeMap<String, String> redirectTemplates) {
		StringBuilder sb = new StringBuilder(text.length() + 32);
		int from = 0, start;
		// Templates are expanded first. Each "{{" pairs with the next "}}", so templates do not
		// nest. An unclosed "{{" ends the pass, and the rest of the text is copied as it is.
		while ((start = text.indexOf("{{", from)) != -1) {
			int end = text.indexOf("}}", start);
			if (end == -1)
				break;
			sb.append(text, from, start);
			// args[0] is the template name, and the entries after it are the positional arguments
			// split on '|'.
			String[] args = text.substring(start + 2, end).split("\\|");
			String name = args[0].trim();
			// A redirect renames the template once before the body lookup. Bodies are keyed with
			// their braces, as "{{name}}".
			if (redirectTemplates != null && redirectTemplates.containsKey(name))
				name = redirectTemplates.get(name);
			String body = templates == null ? null : templates.get("{{" + name + "}}");
			if (name.equals(CONJ_TEMPLATE) && args.length > 1) {
				// The conjugation template is all the text after the name and its '|', untrimmed.
				// For example, "{{it-conj|parl|are|avere}}" gives "parl|are|avere", which encodes
				// as parl%7Care%7Cavere.
				String template = text.substring(start + 2, end).substring(args[0].length() + 1);
				// If the conjugator is disabled or rejects the template, nothing is written in its
				// place.
				if (ifctEnabled && ItalianConjugator.isConjugable(word, template))
					sb.append("<a href=\"conj://it/").append(encode(word)).append('/').append(encode(template))
							.append("\">").append(body != null ? body : "conjugation").append("</a>");
			} else if (body != null) {
				// Substitution runs from the highest index down, so $1 cannot consume the start of
				// $10. With ten arguments, $10 is replaced before $1.
				for (int i = args.length - 1; i > 0; i--)
					body = body.replace("$" + i, args[i].trim());
				sb.append(body);
			} else {
				// An unknown template is kept as written, braces included.
				sb.append(text, start, end + 2);
			}
			from = end + 2;
		}
		sb.append(text, from, text.length());

		String expanded = sb.toString();
		sb.setLength(0);
		from = 0;
		// Links are handled second, on the expanded text, so a template body can itself contain
		// [[...]] links.
		while ((start = expanded.indexOf("[[", from)) != -1) {
			int end = expanded.indexOf("]]", start);
			if (end == -1)
				break;
			sb.append(expanded, from, start);
			String target = expanded.substring(start + 2, end);
			int bar = target.indexOf('|');
			// Without a '|', the whole target, including any "#Section" part, is also the label.
			String label = bar == -1 ? target : target.substring(bar + 1);
			sb.append(link(charset, bar == -1 ? target : target.substring(0, bar), label));
			from = end + 2;
		}
		return sb.append(expanded, from, expanded.length()).toString();
	}

	/**
	 * A link to a word the charset cannot encode, which the index cannot hold, stays plain text.
	 */
	private static String link(IsoCharSet charset, String target, String label) {
		int hash = target.indexOf('#');
		String linked = hash == -1 ? target : target.substring(0, hash);
		try {
			// The encoded bytes are discarded. The call only checks that the word fits the
			// charset.
			charset.encode(linked);
		} catch (CharacterCodingException e) {
			return label;
		}
		return "<a href=\"word://" + encode(linked) + (hash == -1 ? "" : target.substring(hash)) + "\">" + label + "</a>";
	}

	/**
	 * UTF-8 is a charset that every Java platform must support, so the catch branch is not reached
	 * in practice.
	 */
	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
