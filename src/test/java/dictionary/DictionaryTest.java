/*
 * Tests the dictionary on the data that DictionaryTestSupport loads before each test: lookups,
 * index search, redirects, suggestions, similar words, the special entries, patches, HTML output,
 * word lists and integrity checks. word turns a PosIndex into its entry text, or null for no
 * match. html renders one looked-up entry through appendWordHtml. cursor builds the four-column
 * cursor that the suggestion methods fill.
 */
package dictionary;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.MatrixCursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.CharacterCodingException;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        DictionaryTestSupport.load(ctx);
    }

    private String word(PosIndex p) {
        return p == null ? null : Dictionary.getWordText(p).toString();
    }

    private String html(String word, SharedPreferences prefs) throws IOException {
        StringBuilder page = new StringBuilder();
        // "more" is the label that appears later as <summary>more</summary>, so it serves as the
        // expand label for collapsible sections.
        Dictionary.appendWordHtml(page, ctx, Dictionary.lookupEntry(word, ctx), false, false, "more", prefs, false,
                null, null, null, false, false);
        return page.toString();
    }

    private MatrixCursor cursor() {
        return new MatrixCursor(new String[] {"_id", "word", "data", "shortcut"});
    }

    @Test
    public void lookupEntryFindsTitleCaseAccentPunctuationAndElision() throws Exception {
        // An all-capitals query matches both a lower case entry ("APPLE" to apple) and a title
        // case entry ("PARIS" to Paris).
        assertEquals("apple", word(Dictionary.lookupEntry("apple", ctx)));
        assertEquals("apple", word(Dictionary.lookupEntry("APPLE", ctx)));
        assertEquals("Paris", word(Dictionary.lookupEntry("PARIS", ctx)));
        assertNull(Dictionary.lookupEntry("paris", ctx)); // lower case matches lower case only
        assertEquals("café", word(Dictionary.lookupEntry("cafē", ctx))); // ē is not in ISO-8859-1
        // Trailing punctuation is dropped, and the elided "l'" is removed before lookup.
        assertEquals("apple", word(Dictionary.lookupEntry("apple!", ctx)));
        assertEquals("apple", word(Dictionary.lookupEntry("l'apple", ctx)));
        assertNull(Dictionary.lookupEntry("xyz", ctx));
        // A word that the charset cannot encode raises CharacterCodingException instead of
        // returning null.
        try {
            Dictionary.lookupEntry("東京", ctx);
            fail();
        } catch (CharacterCodingException expected) {
        }
    }

    @Test
    public void searchTakesTheBlockThatHoldsTheInput() {
        // Blocks "aba abc" and "abcd abd": "abc" ends the first block.
        byte[] index = {0, 0, 12, 0, 0, 0, 0, 0, 18, 0, 0, 2,
                (byte) 0x83, 'a', 'b', 'a', 0x11, 'c', (byte) 0x84, 'a', 'b', 'c', 'd', 0x12, 'd'};
        assertEquals(1, PosIndex.searchMatch("abc".getBytes(), index, false, false, null, 0, 1, DictionaryData.charset, false).count);
        // Blocks "abd" and "abe ab:x": with a case hint (':') the first block is passed over whole.
        index = new byte[] {0, 0, 12, 0, 0, 0, 0, 0, 16, 0, 0, 1,
                (byte) 0x83, 'a', 'b', 'd', (byte) 0x83, 'a', 'b', 'e', 0x21, ':', 'x'};
        assertEquals(2, PosIndex.searchMatch("ab:".getBytes(), index, false, true, null, 0, 1, DictionaryData.charset, false).count);
    }

    @Test
    public void redirectsLeadToTheirEntries() {
        // A redirect holds entry indices, which are read back through newWordPointer or by id.
        // "better" leads to two entries, good then well.
        assertEquals("house", Dictionary.getWordText(
                Dictionary.newWordPointer(Dictionary.getRedirect("houses").entryIndices[0])).toString());
        int[] better = Dictionary.getRedirect("better").entryIndices;
        assertEquals("good", Dictionary.getWordTextById(better[0]).toString());
        assertEquals("well", Dictionary.getWordTextById(better[1]).toString());
        assertEquals("colour", Dictionary.getWordTextById(Dictionary.getRedirect("colors").entryIndices[0]).toString());
        // A headword itself is not a redirect.
        assertNull(Dictionary.getRedirect("colour"));
        assertEquals(5, Dictionary.getRedirectCount());
    }

    @Test
    public void suggestionsByPrefixPatternAndPatchWordsRememberMiss() throws Exception {
        MatrixCursor c = cursor();
        Dictionary.lookupWords(c, "ca", 10, ctx);
        assertEquals(5, c.getCount());
        c.moveToFirst();
        assertEquals("café", c.getString(1));
        c = cursor();
        Dictionary.lookupWords(c, "self", 10, ctx);
        c.moveToFirst();
        assertEquals("selfie", c.getString(1));
        Dictionary.fillPrefixMatches(c = cursor(), "h?u", 10);
        c.moveToFirst();
        assertEquals("house", c.getString(1)); // '?' stands for any one character
        // The miss on "cq" is stored as lastMiss, and the longer "cqa" then returns no rows.
        Dictionary.lookupWords(cursor(), "cq", 10, ctx);
        Dictionary.lookupWords(c = cursor(), "cqa", 10, ctx);
        assertEquals(0, c.getCount());
        assertEquals("cq", DictionaryTestSupport.get("lastMiss"));
    }

    @Test
    public void similarWordsDifferByOneEdit() {
        assertEquals("house", Dictionary.findSimilarWords("hous").toString());
        assertEquals("tea", Dictionary.findSimilarWords("tez").toString());
        // "cta" differs from "cat" by a swapped pair, which takes two substitutions, so nothing is
        // suggested.
        assertEquals("", Dictionary.findSimilarWords("cta").toString());
    }

    @Test
    public void randomAndWordOfTheDay() throws Exception {
        for (int i = 0; i < 30; i++)
            assertNotEquals("bad", word(Dictionary.lookupEntry("@random@", ctx)));
        Calendar now = Calendar.getInstance();
        // specialdates maps "day-month" to a word, and today's date forces zoo as the word of the
        // day.
        DictionaryTestSupport.directive("specialdates",
                now.get(Calendar.DAY_OF_MONTH) + "-" + (now.get(Calendar.MONTH) + 1) + ":zoo");
        assertEquals("zoo", word(Dictionary.lookupEntry("@wotd@", ctx)));
        // "0-0" matches no date, so the word of the day falls back to the listed words, picked by
        // day of year minus one, modulo 5. On day 1 that gives apple, and on day 7 it gives book.
        DictionaryTestSupport.directive("specialdates", "0-0:zoo");
        String[] listed = {"apple", "book", "cat", "house", "water"};
        assertEquals(listed[(now.get(Calendar.DAY_OF_YEAR) - 1) % 5], word(Dictionary.lookupEntry("@wotd@", ctx)));
        // With wotds set to "nothing", two calls in a row must still give the same count.
        DictionaryTestSupport.directive("wotds", "nothing");
        PosIndex picked = Dictionary.lookupEntry("@wotd@", ctx);
        assertEquals(picked.count, Dictionary.lookupEntry("@wotd@", ctx).count);
    }

    @Test
    public void patchesReplaceAnEntryAndAddAWord() throws Exception {
        assertTrue(html("dog", null).contains("wolf"));
        PosIndex selfie = Dictionary.lookupEntry("selfie", ctx);
        assertTrue(selfie.count >= 3997696);
        assertEquals("selfie", word(selfie));
        assertTrue(html("selfie", null).contains("photograph"));
        // The patch adds selfie and replaces the dog entry, whose new text contains "wolf".
        assertArrayEquals(new String[] {"selfie"}, Dictionary.getPatchWordList(ctx));
        assertArrayEquals(new String[] {"dog"}, Dictionary.getPatchWordTexts(ctx));
        assertEquals(Dictionary.PatchStatus.loaded, Dictionary.getPatchStatus());
    }

    @Test
    public void appendWordHtmlFormatsSections() throws Exception {
        SharedPreferences prefs = ctx.getSharedPreferences("test", Context.MODE_PRIVATE);
        // Disabling "etymology" hides apple's Old English section. "able", rendered with null
        // preferences, still shows habilis, so without preferences nothing is disabled.
        prefs.edit().putString("disabled_items", "etymology").commit();
        String apple = html("apple", prefs);
        assertFalse(apple.contains("Old English"));
        assertTrue(apple.contains("<i>(countable)</i> The round fruit"));
        assertTrue(apple.contains("<summary>more</summary><p>Italian: mela"));
        assertTrue(html("eggs", prefs).contains("plural of <a href=\"word://egg\">egg</a>"));
        // The it-conj arguments after the name are URL-encoded, with '|' becoming %7C.
        assertTrue(html("parlare", prefs).contains("<a href=\"conj://it/parlare/parl%7Care%7Cavere\">"));
        assertTrue(html("able", null).contains("habilis"));
    }

    @Test
    public void phrasesAndIndexLetters() {
        assertArrayEquals(new String[] {"aircraft carrier", "by the way", "cup of tea"}, Dictionary.getPhrases());
        assertArrayEquals(new char[] {'A', 'B', 'C'}, Dictionary.getTextChars());
    }

    @Test
    public void checkEntriesReadsAndFormatsAll() throws Exception {
        int count = Dictionary.getWordCount();
        assertEquals(57, count);
        // Checking count + 1 words from the start covers every entry and returns "ok". A run of 10
        // words stops before the last entry and returns null.
        assertEquals("ok", Dictionary.checkEntries(ctx, Dictionary.newWordPointer(0), count + 1, true));
        assertNull(Dictionary.checkEntries(ctx, Dictionary.newWordPointer(0), 10, true));
        // Starting from a PosIndex built at position count makes content reading fail, and the
        // failure is returned as text instead of being thrown.
        assertEquals("getContent error: 1", Dictionary.checkEntries(ctx, new PosIndex(count, 3, 3), 1, false));
    }

    @Test
    public void damagedDataIsRefused() throws Exception {
        byte[] file;
        try (InputStream is = ctx.getAssets().open("pdict6i.ser")) {
            file = new byte[is.available()];
            new DataInputStream(is).readFully(file);
        }
        // Flipping one bit in the middle, or cutting the file to 100 bytes, must each make
        // readFrom throw IOException.
        file[file.length / 2] ^= 1;
        for (byte[] bad : new byte[][] {file, Arrays.copyOf(file, 100)}) {
            try {
                new DictionaryData().readFrom(new DataInputStream(new ByteArrayInputStream(bad)));
                fail();
            } catch (IOException expected) {
            }
        }
    }
}
