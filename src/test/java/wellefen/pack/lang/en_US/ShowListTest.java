/*
 * Tests the word-list activity over the test dictionary, which is loaded before each test. It
 * checks the rows for each list type, the full index with letter sections, and what a tapped row
 * opens on normal and large screens. start points the intent at ShowList, builds the activity
 * visible and runs the main looper. fragment, rows and tap then read and drive the list fragment.
 * rows inflates each adapter view without a parent and reads it as a TextView, so it assumes each
 * row is a single text view.
 */
package wellefen.pack.lang.en_US;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import androidx.fragment.app.Fragment;

import dictionary.Dictionary;
import dictionary.DictionaryTestSupport;
import dictionary.backend.DictionaryDetailsFragment;
import dictionary.backend.ShowListFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ShowListTest {
    @Before
    public void setUp() {
        // Each activity reads the dictionary during setup, so it is loaded before every test.
        DictionaryTestSupport.load(RuntimeEnvironment.getApplication());
    }

    private static ShowList start(Intent intent) {
        // Setting the class here lets callers pass bare intents that carry only extras.
        ShowList activity = Robolectric.buildActivity(ShowList.class,
                intent.setClass(RuntimeEnvironment.getApplication(), ShowList.class)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ShowListFragment fragment(ShowList activity) {
        return (ShowListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.list_fragment);
    }

    private static List<String> rows(ShowList activity) {
        ListAdapter adapter = fragment(activity).getListAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            out.add(((android.widget.TextView) adapter.getView(i, null, null)).getText().toString());
        return out;
    }

    private static void tap(ShowList activity, int position) {
        ListView list = fragment(activity).getListView();
        // The real row view is passed, so the click listener receives the same view a user's tap
        // would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTypelistShowsItsRows() {
        Bundle args = new Bundle();
        args.putStringArray("list", new String[] {"cat", "dog"}); // survives parceling as a String[]
        // An args bundle holding a "list" array shows exactly those strings, and the "title" extra
        // becomes the activity title.
        ShowList given = start(new Intent().putExtra("args", args).putExtra("title", "Given"));
        assertEquals(List.of("cat", "dog"), rows(given));
        assertEquals("Given", given.getTitle().toString());
        // Types 1, 2 and 4 each give their own row set from the test dictionary, e.g. type 4 gives
        // three multi-word phrases.
        assertEquals(List.of("selfie"), rows(start(new Intent().putExtra("typelist", 1))));
        assertEquals(List.of("dog"), rows(start(new Intent().putExtra("typelist", 2))));
        assertEquals(List.of("aircraft carrier", "by the way", "cup of tea"), rows(start(new Intent().putExtra("typelist", 4))));
        // Types 0 and 5 finish at once, and so does type 3 without the initial and keyset extras
        // used in the next test.
        assertTrue(start(new Intent().putExtra("typelist", 0)).isFinishing());
        assertTrue(start(new Intent().putExtra("typelist", 3)).isFinishing());
        assertTrue(start(new Intent().putExtra("typelist", 5)).isFinishing());
    }

    @Test
    public void wholeIndexFromAnInitialWithKeysetSections() {
        char[] keys = Dictionary.getTextChars();
        // Type 3 lists every word; the initial "B" picks where the list starts, and the keyset
        // supplies the section letters.
        ShowList activity = start(new Intent().putExtra("typelist", 3).putExtra("initial", "B").putExtra("keyset", keys));
        ListView list = fragment(activity).getListView();
        SectionIndexer indexer = (SectionIndexer) list.getAdapter();
        assertEquals(Dictionary.getWordCount(), list.getAdapter().getCount());
        // The keyset gives the three sections A, B and C, one per initial letter in the test
        // dictionary.
        assertArrayEquals(new Character[] {'A', 'B', 'C'}, indexer.getSections());
        // The count stored with the "B" entry is the position of the first B word. For example, if
        // b is 4, positions 0 to 3 fall in section 0 and position 4 starts section 1.
        int b = Dictionary.findWordEntry("B").count;
        assertEquals(b, indexer.getPositionForSection(1));
        assertEquals(1, indexer.getSectionForPosition(b + 1));
        assertEquals(0, indexer.getSectionForPosition(b - 1));
        // The initial "B" scrolls the list so that the first B word is the top row.
        assertEquals(b, list.getFirstVisiblePosition());
        // The row at position b shows the word with id b, so list positions and word ids match.
        assertEquals(Dictionary.getWordTextById(b).toString(), rows(activity).get(b));
    }

    @Test
    public void tappedWordOpensItsEntry() {
        ShowList activity = start(new Intent().putExtra("typelist", 4));
        // Tapping row 1, "by the way", starts a search for that phrase. up_finish is set, and the
        // intent resolves to the dictionary view.
        tap(activity, 1);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("by the way", search.getStringExtra("query"));
        assertTrue(search.getBooleanExtra("up_finish", false));
        assertEquals(DictionaryView.class.getName(), activity.getPackageManager()
                .resolveActivity(search, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
    }

    @Test
    @Config(qualifiers = "large")
    public void twoPanesShowTheTappedEntryBesideTheList() {
        ShowList activity = start(new Intent().putExtra("typelist", 4));
        Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.v);
        assertTrue(pane instanceof DictionaryDetailsFragment);
        tap(activity, 2);
        // In two panes the tap starts no activity; the activity sets a result instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The result key joins the language code and the word with '|', and the result code is 2.
        assertEquals("en_US|cup of tea", shadowOf(activity).getResultIntent().getStringExtra("key"));
        assertEquals(2, shadowOf(activity).getResultCode());
    }
}
