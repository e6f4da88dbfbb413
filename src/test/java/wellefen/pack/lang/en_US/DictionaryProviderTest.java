/*
 * Robolectric tests that reach the dictionary's content provider through a ContentResolver and its
 * authority. They cover word search, entry lookup by id, search suggestions, the version path,
 * MIME types and the app name check. setUp starts a ReportServer and points the report.url system
 * property at it, and tearDown restores the earlier value. This lets a test wait for a given error
 * report. The word ids the provider returns differ by how the word was found, and the entry URI
 * turns each form back into the same entry.
 */
package wellefen.pack.lang.en_US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import dictionary.Dictionary;
import dictionary.DictionaryTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import report.ReportServer;

/** The provider as the manifest registers it, reached through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryProviderTest {
    private static final String BASE = "content://wellefen.pack.lang.en_US.DictionaryProvider/";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private ReportServer server;
    private String reportUrl;

    @Before
    public void setUp() throws Exception {
        DictionaryTestSupport.load(RuntimeEnvironment.getApplication());
        server = new ReportServer(0);
        // setProperty returns the earlier value, kept so tearDown can restore or clear it.
        reportUrl = System.setProperty("report.url", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
        if (reportUrl == null)
            System.clearProperty("report.url");
        else
            System.setProperty("report.url", reportUrl);
    }

    private Cursor query(String path, String... args) {
        // The selection " ?" is passed with the words as its arguments; with no words
        // selectionArgs is null, which search and suggestion queries answer with null.
        return resolver.query(Uri.parse(BASE + path), null, " ?", args.length == 0 ? null : args, null);
    }

    private static List<String> rows(Cursor c, int column) {
        List<String> out = new ArrayList<>();
        while (c.moveToNext())
            out.add(c.getString(column));
        c.close();
        return out;
    }

    private void assertReported(String text) throws InterruptedException {
        // Reports are read one by one until one's msg contains the text; a null from server.next
        // ends the wait in failure.
        for (Map<String, String> report; (report = server.next(20000)) != null; )
            if (report.get("msg").contains(text))
                return;
        throw new AssertionError("no report: " + text);
    }

    private static int id(String word) throws Exception {
        // The entry's count field is its word id.
        return Dictionary.lookupEntry(word, RuntimeEnvironment.getApplication()).count;
    }

    @Test
    public void wordIdEncodesHitRedirectOrSimilarAndEntryUriDecodesIt() throws Exception {
        int house = id("house");
        // With house's id h: an exact hit returns h, "houses" through the redirect index returns h
        // + 4194304, and the similar word "hous" returns -h; all three must name house and its
        // definition.
        String[][] cases = {{"house", String.valueOf(house)}, {"houses", String.valueOf(house + 4194304)},
                {"hous", String.valueOf(-house)}};
        for (String[] c : cases) {
            Cursor cursor = query("dictionary", c[0]);
            assertTrue(cursor.moveToFirst());
            assertEquals(c[1], cursor.getString(0));
            assertEquals("house", cursor.getString(1));
            assertTrue(cursor.getString(2).contains("building"));
            cursor.close();
        }
        // Neither "cta" nor a non-Latin query finds anything, so both return empty cursors; a
        // search with no arguments returns null and sends a report.
        assertEquals(0, query("dictionary", "cta").getCount());
        assertEquals(0, query("dictionary", "東京").getCount());
        assertNull(query("dictionary"));
        assertReported("query(SEARCH_WORD): selectionArgs must be provided");

        // A similar word's id is negative.
        for (int encoded : new int[] {house, house + 4194304, -house}) {
            Cursor entry = query("dictionary/" + encoded);
            assertTrue(entry.moveToFirst());
            assertEquals("house", entry.getString(0));
            assertTrue(entry.getString(1).contains("building"));
        }
    }

    @Test
    public void suggestionsFallBackFromExactToPrefixToSimilarWithinTheLimit() throws Exception {
        Cursor c = query("search_suggest_query/ca", "ca");
        assertEquals(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, c.getColumnName(2));
        // Without a limit, "ca" gives five rows, and column 2 is the suggestion's intent data id.
        assertEquals(5, c.getCount());
        // The limit query parameter caps the rows, here at 2.
        assertEquals(2, query("search_suggest_query?limit=2", "ca").getCount());
        assertEquals("house", rows(query("search_suggest_query", "h?u"), 1).get(0));
        // "tez" gives no exact or prefix match, so the first row is a similar word, tea.
        Cursor similar = query("search_suggest_query", "tez");
        assertTrue(similar.moveToFirst());
        assertEquals("tea", similar.getString(1));
        // The searchable's intent data is .../dictionary/ followed by this id.
        assertEquals(String.valueOf(id("tea")), similar.getString(2));
        similar.close();
        // A suggestion query with no arguments and any shortcut query both return null.
        assertNull(query("search_suggest_query"));
        assertNull(query("search_suggest_shortcut/x", "x"));
        assertEquals("9.5.1-1jwz3", rows(query("version"), 0).get(0));
    }

    @Test
    public void typesAndUnknownUriReported() throws Exception {
        // Lists of entries get dir types and single ids get item types, suggestions use Android's
        // search-suggest types, and an unknown path gives null and a report.
        assertEquals("vnd.android.cursor.dir/vnd.wellefen.pack.lang.en_US", resolver.getType(Uri.parse(BASE + "dictionary")));
        assertEquals("vnd.android.cursor.item/vnd.wellefen.pack.lang.en_US", resolver.getType(Uri.parse(BASE + "dictionary/3")));
        assertEquals("vnd.android.cursor.dir/vnd.android.search.suggest", resolver.getType(Uri.parse(BASE + "search_suggest_query")));
        assertEquals("vnd.android.cursor.item/vnd.android.search.suggest", resolver.getType(Uri.parse(BASE + "search_suggest_shortcut")));
        assertNull(resolver.getType(Uri.parse(BASE + "nothing")));
        assertReported("getType(): Unknown Uri: " + BASE + "nothing");
    }

    @Test
    public void appNameCheckStaysInForce() throws Exception {
        java.lang.reflect.Field status = Dictionary.class.getDeclaredField("status");
        status.setAccessible(true);
        // With status none the provider returns null even for a word it holds.
        status.set(null, Dictionary.DictStatus.none);
        assertNull(query("dictionary", "house"));
    }
}
