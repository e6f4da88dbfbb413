/*
 * Robolectric tests of UserDB's categories, notes, bookmarks and history, keyed by "language|word"
 * strings, each test running against a newly built database. Categories are made by name and
 * linked to words by id. Notes and bookmarks are filtered by a category name, where null means
 * every row and the empty string means rows in no category. History keeps one row per word and is
 * trimmed to the newest rows.
 */
package dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteConstraintException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDBTest {
    private UserDB db;

    /**
     * Clearing the static field before building the UserDB means rows written by one test never
     * show up in the next one.
     */
    @Before
    public void setUp() throws Exception {
        // The helper is a process-wide singleton; each test starts with a fresh database.
        Field instance = UserDB.DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        db = new UserDB(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns a new ArrayList, so assertEquals compares it in order, element by element, with the
     * lists that UserDB returns.
     */
    private static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void categoriesAreUniqueRenamedAndDeletedWithTheirLinks() {
        assertTrue(db.addCategory("Verbs", 10, "", ""));
        // A name that already exists is refused with false, not added a second time.
        assertFalse(db.addCategory("Verbs", 11, "", ""));
        assertTrue(db.addCategory("Nouns", 12, "", ""));
        // Renaming onto a name that is taken fails, so "Verbs" can still be renamed on the next
        // line.
        assertFalse(db.renameCategory("Verbs", "Nouns"));
        assertTrue(db.renameCategory("Verbs", "Actions"));
        db.addWordToCategories("en_US|run", list(db.getCategoryId("Actions"), db.getCategoryId("Nouns")));
        ArrayList<String> names = db.getCategoriesForWord("en_US|run");
        // The test sorts the names first because the order from getCategoriesForWord is not part
        // of what it checks.
        Collections.sort(names);
        assertEquals(list("Actions", "Nouns"), names);

        db.deleteCategory("Actions");
        assertEquals(list("Nouns"), db.getCategories());
        // Deleting "Actions" also drops the word's link to it, so only "Nouns" is left for
        // "en_US|run".
        assertEquals(list("Nouns"), db.getCategoriesForWord("en_US|run"));

        // An imported id that is taken fails the import, and its transaction still ends.
        JSONArray taken = new JSONArray().put(new JSONArray().put(db.getCategoryId("Nouns")));
        // The binder puts the id of "Nouns", which is already in use, into the first parameter, so
        // the insert breaks a constraint and the exception reaches the caller.
        assertThrows(SQLiteConstraintException.class, () -> db.importCategories(taken, (statement, row) -> {
            statement.bindLong(1, row.optLong(0));
            return true;
        }));
        assertFalse(UserDB.DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().inTransaction());
    }

    @Test
    public void notesAreFilteredByCategoryAndClearedPerCategory() {
        db.insertNote("en_US", "cat", "a pet", "", "", 1);
        db.insertNote("en_US", "dog", "another pet", "", "", 2);
        // Same word in another case replaces the note.
        db.insertNote("en_US", "CAT", "a small pet", "", "", 3);
        db.addCategory("Pets", 1, "", "");
        db.addWordToCategories("en_US|CAT", list(db.getCategoryId("Pets")));

        assertEquals("a small pet", db.getNote("en_US", "cat"));
        // This is 2, not 3, because "CAT" replaced "cat"; a null category counts every note.
        assertEquals(2, db.getNotesCount(null));
        assertEquals(list("en_US|CAT"), db.getNotes(false, "Pets"));
        // The empty string selects notes linked to no category, which here is only the note for
        // "dog".
        assertEquals(list("en_US|dog"), db.getNotes(false, ""));
        assertEquals(0, db.getNotesCount("Unknown"));

        // Only notes linked to "Pets" are cleared, so the note for "dog" stays.
        db.clearNotes("Pets");
        assertFalse(db.hasNote("en_US", "cat"));
        assertTrue(db.hasNote("en_US", "dog"));
    }

    @Test
    public void bookmarksAreFilteredByCategoryAndClearedWithTheirLinks() {
        db.insertBookmark("en_US|cat", 5);
        db.insertBookmark("en_US|dog", 6);
        db.insertBookmark("en_US|cat", 7);
        db.addCategory("Pets", 1, "", "");
        db.addWordToCategories("en_US|cat", list(db.getCategoryId("Pets")));

        assertEquals(2, db.getBookmarksCount(null));
        assertEquals(list("en_US|cat"), db.getBookmarks(false, "Pets"));
        // Inserting "cat" a second time kept one row with the later value, 7, which shows after
        // the key when the flag is true.
        assertEquals(list("en_US|cat|7"), db.getBookmarks(true, "Pets"));
        assertEquals(list("en_US|dog"), db.getBookmarks(false, ""));
        assertEquals(1, db.getBookmarksCount("Pets"));

        db.clearBookmarks(null);
        assertFalse(db.hasBookmark("en_US|cat"));
        // Clearing with null removes every bookmark, and the category then counts no items either.
        assertEquals(0, db.getItemsCount("Pets"));
    }

    @Test
    public void historyKeepsOneRowPerWordAndTrimsToTheNewest() {
        db.insertHistory("en_US|a", 1);
        db.insertHistory("en_US|b", 2);
        db.insertHistory("en_US|c", 3);
        // "a" already has a row, so this updates it instead of adding one, and the count stays at
        // 3.
        db.insertHistory("en_US|a", 4);
        assertEquals(3, db.getHistoryCount());

        db.trimHistory(2);
        // Keeping 2 leaves the newest, "a" at 4 and "c" at 3, listed newest first.
        assertEquals(list("en_US|a", "en_US|c"), db.getHistory(false));
        // A negative limit leaves every row in place, while 0 removes them all.
        db.trimHistory(-1);
        assertEquals(2, db.getHistoryCount());
        db.trimHistory(0);
        assertEquals(0, db.getHistoryCount());
    }
}
