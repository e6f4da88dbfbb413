/*
 * Exercises the history, bookmarks and notes list screens and the category manager against a fresh
 * UserDB made in setUp. A static ActivityController, set by start and read by now, lets a test
 * follow a screen across the recreate it posts after some changes. Helpers find the RecyclerView
 * and lay it out at a fixed size so its rows are bound, then drive the options menu, the sort,
 * assign and category dialogs, the category chip's popup, backup into a created document and
 * restore through a VIEW intent on a file. Each test seeds the database, acts through the views,
 * then checks the rows shown and the stored data.
 */
package wellefen.pack.lang.en_US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import dictionary.DictionaryTestSupport;
import dictionary.UserDB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    /**
     * Handle used to seed and inspect the data the screens read; it is replaced before every test.
     */
    private UserDB db;

    @Before
    public void setUp() throws Exception {
        // A new database for each test keeps rows written by one test out of the next.
        db = DictionaryTestSupport.freshDatabase(RuntimeEnvironment.getApplication());
        DictionaryTestSupport.load(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper, with the recreate that a screen posts 1 ms ahead. */
    private static void idle() {
        // Advancing the clock by 5 ms, rather than only idling, also runs messages posted with a
        // short delay.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
    }

    /**
     * Controller of the screen started last; now reads through it, and a test can point it back at
     * an earlier screen, as the category manager test does.
     */
    private static ActivityController<?> screen;

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // visible attaches the window so views can be clicked; the idle then runs any recreate
        // posted during startup.
        screen = Robolectric.buildActivity(type, intent.setClassName("wellefen.pack.lang.en_US", type.getName())).setup().visible();
        idle();
        return type.cast(screen.get());
    }

    /** The screen's activity now, a new one once it was recreated. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T now() {
        return (T) screen.get();
    }

    private static RecyclerView list(Activity activity) {
        // Each call measures and lays out the list at 600 by 3000, so the adapter binds child
        // views that rows and row can read.
        RecyclerView rv = find(activity.getWindow().getDecorView(), RecyclerView.class);
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 3000);
        return rv;
    }

    /**
     * Depth-first search that tests a parent before its children and returns the first view of the
     * type, or null when there is none.
     */
    private static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The words the list shows, top to bottom. */
    private static List<String> rows(Activity activity) {
        // Only bound children are read, in layout order; rows outside the laid-out height do not
        // appear.
        RecyclerView rv = list(activity);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            words.add(((TextView) rv.getChildAt(i).findViewById(R.id.O)).getText().toString());
        return words;
    }

    private static View row(Activity activity, String word) {
        RecyclerView rv = list(activity);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (((TextView) rv.getChildAt(i).findViewById(R.id.O)).getText().toString().equals(word))
                return rv.getChildAt(i);
        // Naming the word in the error shows which row was missing.
        throw new AssertionError("no row " + word);
    }

    private static void menu(Activity activity, int id) {
        // Calls onOptionsItemSelected directly with a fake item, so no menu needs to be inflated
        // or shown; the idle lets dialogs and recreates run.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /**
     * Opens the sort dialog through the menu item, checks b when byName is true and Z0 otherwise,
     * sets H0 from reverse, then clicks y0 and idles so the list is rebuilt.
     */
    private static void sort(FragmentActivity activity, int sortItem, boolean byName, boolean reverse) {
        menu(activity, sortItem);
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sort_dialog")).requireView();
        ((android.widget.CompoundButton) view.findViewById(byName ? R.id.b : R.id.Z0)).setChecked(true);
        ((android.widget.CompoundButton) view.findViewById(R.id.H0)).setChecked(reverse);
        view.findViewById(R.id.y0).performClick();
        idle();
    }

    /**
     * Clicks the positive button of the AlertDialog held by the fragment with this tag;
     * requireDialog throws if the fragment has none.
     */
    private static void confirm(FragmentActivity activity, String tag) {
        ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).requireDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void historySortsDeletesAndOpensAWord() {
        db.insertHistory("en_US|zebra", 17323200); // 1970-07-20, noon UTC
        db.insertHistory("en_US|Émile", 17323202);
        db.insertHistory("en_US|emu", 17323201);
        db.insertHistory("en_US|Emu", 17323203);
        SelectHistory activity = start(SelectHistory.class, new Intent());
        // The default order is newest first: Emu (…203), Émile (…202), emu (…201), zebra (…200).
        assertEquals(Arrays.asList("Emu", "Émile", "emu", "zebra"), rows(activity));
        assertEquals("1970-07-20", ((TextView) row(activity, "zebra").findViewById(R.id.V0)).getText().toString());
        sort(activity, R.id.action_sort, true, false);
        // By name, ascending: emu comes before Emu, and both come before Émile.
        assertEquals(Arrays.asList("emu", "Emu", "Émile", "zebra"), rows(activity));
        sort(activity, R.id.action_sort, true, true);
        // Reversing the name sort gives exactly the opposite order.
        assertEquals(Arrays.asList("zebra", "Émile", "Emu", "emu"), rows(activity));
        sort(activity, R.id.action_sort, false, true);
        // With byName false and reverse set, the list runs oldest first: zebra 200, emu 201, Émile
        // 202, Emu 203.
        assertEquals(Arrays.asList("zebra", "emu", "Émile", "Emu"), rows(activity));

        // The two checked rows are deleted; getHistory(false) returns the two left, as keys
        // without times, newest first.
        check(activity, "emu", "zebra");
        menu(activity, R.id.action_delete_selected);
        assertEquals(Arrays.asList("Émile", "Emu"), rows(activity));
        assertEquals(Arrays.asList("en_US|Emu", "en_US|Émile"), db.getHistory(false));

        menu(activity, R.id.action_help);
        // The help item passes its section as the "help" extra.
        assertEquals("dict#history", shadowOf(activity).getNextStartedActivity().getStringExtra("help"));
        // In the one-pane layout a row click starts a search with the word as the query.
        row(activity, "Emu").performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("Emu", search.getStringExtra("query"));

        menu(activity, R.id.action_delete_all);
        confirm(activity, "deleteall");
        // Deleting all history finishes the screen with result code 4, not RESULT_OK.
        assertEquals(4, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // With this preference off, a newly started screen binds rows without a V0 view, so
        // findViewById returns null.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("history_show_timestamp", false).commit();
        assertEquals(null, row(start(SelectHistory.class, new Intent()), "Emu").findViewById(R.id.V0));
    }

    /** Picks an item of the category chip's popup: 0 all, 1 no category, 2 on the sorted categories. */
    private static void filter(Activity activity, int chipId, int item) throws Exception {
        activity.findViewById(chipId).performClick();
        idle();
        // The popup opens in its own window outside the activity's view tree, so the framework's
        // list of root views is read by reflection and the newest root is taken as the popup.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<?> roots = (List<?>) views.get(global);
        android.widget.ListView popup = find((View) roots.get(roots.size() - 1), android.widget.ListView.class);
        // getChildAt(item) needs the popup's list to have bound that row; item serves as both
        // position and id.
        popup.performItemClick(popup.getChildAt(item), item, item);
        idle();
    }

    /** Clicks the assign dialog's rows at the given positions, then OK. */
    private static void assign(FragmentActivity activity, int menuId, int... clicks) {
        menu(activity, menuId);
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("assign_cat_dialog")).requireView();
        android.widget.ListView categories = view.findViewById(R.id.q);
        // A spec of 0 is UNSPECIFIED, so the list measures to its content before it is laid out at
        // 500 by 1000 to bind the rows.
        categories.measure(0, 0);
        categories.layout(0, 0, 500, 1000);
        for (int i : clicks)
            categories.performItemClick(categories.getChildAt(i), i, i);
        view.findViewById(R.id.y0).performClick();
        idle();
    }

    private static void check(Activity activity, String... words) {
        // Clicking each word's r view selects its row for the selection menu items.
        for (String word : words)
            row(activity, word).findViewById(R.id.r).performClick();
    }

    @Test
    public void bookmarksFilterByCategoryAndAssignCategories() throws Exception {
        // Both categories get the same second argument; by the filter helper's numbering, position
        // 2 is Animals, the first sorted name, and position 3 is Food.
        db.addCategory("Food", 1, "", "");
        db.addCategory("Animals", 1, "", "");
        int animals = db.getCategoryId("Animals"), food = db.getCategoryId("Food");
        db.insertBookmark("en_US|cat", 100);
        db.insertBookmark("en_US|dog", 200);
        db.insertBookmark("en_US|apple", 300);
        db.insertBookmark("en_US|Zoo", 400);
        db.addWordToCategories("en_US|cat", new ArrayList<>(Arrays.asList(animals)));
        db.addWordToCategories("en_US|dog", new ArrayList<>(Arrays.asList(animals, food)));
        db.addWordToCategories("en_US|apple", new ArrayList<>(Arrays.asList(food)));
        SelectBookmarks activity = start(SelectBookmarks.class, new Intent());
        // The default order is by name, with Zoo after dog despite its capital letter.
        assertEquals(Arrays.asList("apple", "cat", "dog", "Zoo"), rows(activity));
        sort(activity, R.id.action_sort, false, false);
        // Sorting by time, not reversed, puts the newest first: Zoo 400, apple 300, dog 200, cat
        // 100.
        assertEquals(Arrays.asList("Zoo", "apple", "dog", "cat"), rows(activity));

        // Position 2 is Animals, which holds dog and cat, still newest first.
        filter(activity, R.id.category_chip, 2);
        assertEquals(Arrays.asList("dog", "cat"), rows(activity));
        // Animals unchecked, Food (on dog only) left indeterminate: both leave the Animals list.
        check(activity, "dog", "cat");
        // Position 0 of the assign dialog is Animals; one click turns it off for both checked
        // words, so the Animals list empties.
        assign(activity, R.id.action_assign_category, 0);
        assertEquals(Arrays.asList(), rows(activity));
        assertEquals(Arrays.asList("Food"), db.getCategoriesForWord("en_US|dog"));
        assertEquals(Arrays.asList(), db.getCategoriesForWord("en_US|cat"));

        // Position 1 lists words with no category: Zoo, and cat now that its only category is
        // gone.
        filter(activity, R.id.category_chip, 1);
        assertEquals(Arrays.asList("Zoo", "cat"), rows(activity));
        check(activity, "cat");
        // Only cat is checked and it has no category, so the click at position 0 turns Animals on
        // for it.
        assign(activity, R.id.action_assign_category, 0);
        assertEquals(Arrays.asList("Zoo"), rows(activity));
        assertEquals(Arrays.asList("Animals"), db.getCategoriesForWord("en_US|cat"));

        // Position 3 is Food: apple, and dog, which kept Food from the indeterminate state.
        filter(activity, R.id.category_chip, 3);
        assertEquals(Arrays.asList("apple", "dog"), rows(activity));
        check(activity, "apple");
        menu(activity, R.id.action_delete_selected);
        assertEquals(Arrays.asList("dog"), rows(activity));
        assertFalse(db.hasBookmark("en_US|apple"));

        // Delete all under the no-category filter removes only the words shown, here Zoo, and
        // leaves cat and dog, which have categories.
        filter(activity, R.id.category_chip, 1);
        menu(activity, R.id.action_delete_all);
        confirm(activity, "deleteall");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(db.hasBookmark("en_US|Zoo"));
        assertTrue(db.hasBookmark("en_US|cat") && db.hasBookmark("en_US|dog"));
    }

    /** Runs a screen's backup item into a created document and returns the JSON written. */
    private static JSONObject backup(FragmentActivity activity, int menuId) throws Exception {
        Uri document = Uri.parse("content://documents/backup");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow resolver hands this stream to whatever the screen opens for writing at this
        // URI.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        menu(activity, menuId);
        ShadowActivity shadow = shadowOf(activity);
        // The screen asks for a new document; answering with the registered URI, as a picker
        // would, makes it write its JSON there.
        Intent create = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        shadow.receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
        // The bytes are parsed back into JSON so tests can add entries before restoring it.
        return new JSONObject(written.toString("UTF-8"));
    }

    /** Opens a backup file with the screen the manifest resolves a VIEW intent on it to. */
    private static <T extends Activity> T restore(Class<T> screen, JSONObject backup) {
        // The suffix depends on the screen, so the file name is the one the manifest routes to
        // that screen; the assert below checks the resolution.
        String suffix = screen == SelectHistory.class ? "history" : screen == SelectNotes.class ? "notes" : "bookmarks";
        Uri file = Uri.parse("content://files/dict_en_US." + suffix);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(file, new ByteArrayInputStream(backup.toString().getBytes(StandardCharsets.UTF_8)));
        Intent view = new Intent(Intent.ACTION_VIEW, file);
        assertEquals(screen.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        // The screen starts on the VIEW intent and imports the file its data points to.
        return start(screen, view);
    }

    /**
     * Builds a 160-character key, "en_US|" plus 154 a's; with "|400" appended, the restore must
     * drop the entry.
     */
    private static String tooLong() {
        StringBuilder word = new StringBuilder("en_US|");
        while (word.length() < 160)
            word.append('a');
        return word.toString();
    }

    @Test
    public void historyBackupIsReadBackWithItsRules() throws Exception {
        db.insertHistory("en_US|cat", 100);
        db.insertHistory("en_US|dog", 200);
        JSONObject backup = backup(start(SelectHistory.class, new Intent()), R.id.action_export);
        // Seconds since the epoch, the unit of the stored timestamps.
        long now = System.currentTimeMillis() / 1000;
        // Adds four entries: sea with a future time, an entry in another language, the over-long
        // key, and ant, older than the rest.
        backup.getJSONArray("history").put("en_US|sea|" + (now + 100000)).put("it|gatto|300")
                .put(tooLong() + "|400").put("en_US|ant|50");
        db.deleteAllHistory();
        // A history_size of 3 caps how many entries the restore keeps.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("history_size", "3").commit();
        SelectHistory activity = restore(SelectHistory.class, backup);
        List<String> history = db.getHistory(true);
        // Kept: sea, then dog and cat with their times. The other-language and over-long entries
        // are dropped, and ant at 50 falls past the three newest. Only sea's key is compared
        // because its future time is replaced.
        assertEquals(Arrays.asList("en_US|sea", "en_US|dog|200", "en_US|cat|100"),
                Arrays.asList(history.get(0).substring(0, 9), history.get(1), history.get(2)));
        // substring(10) skips "en_US|sea|"; the replaced time is no later than now.
        assertTrue(Long.parseLong(history.get(0).substring(10)) <= System.currentTimeMillis() / 1000);
        assertEquals(Arrays.asList("sea", "dog", "cat"), rows(activity));
    }

    @Test
    public void bookmarksBackupKeepsCategoriesAndLinks() throws Exception {
        // The categories get different second arguments, 10 and 20; Tools and Animals are added
        // again later with 5.
        db.addCategory("Animals", 10, "", "");
        db.addCategory("Food", 20, "", "");
        db.insertBookmark("en_US|cat", 100);
        db.insertBookmark("en_US|apple", 200);
        db.addWordToCategories("en_US|cat", new ArrayList<>(Arrays.asList(db.getCategoryId("Animals"))));
        db.addWordToCategories("en_US|apple", new ArrayList<>(Arrays.asList(db.getCategoryId("Food"))));
        JSONObject backup = backup(start(SelectBookmarks.class, new Intent()), R.id.action_backup);
        long now = System.currentTimeMillis() / 1000;
        // Adds a future-dated sea, an entry in another language and the over-long key.
        backup.getJSONArray("bookmarks").put("en_US|sea|" + (now + 100000)).put("it|gatto|300").put(tooLong() + "|400");
        // A link to a category the file does not hold is skipped.
        backup.getJSONArray("words_categories").put(new org.json.JSONArray(Arrays.asList("en_US|sea", "999", "", "1")));
        db.deleteAllBookmarks();
        db.deleteAllCategories();
        db.clearTable(UserDB.TableType.ALL);
        // The file's ids no longer match this database's.
        db.addCategory("Tools", 5, "", "");
        db.addCategory("Animals", 5, "", "");

        SelectBookmarks activity = restore(SelectBookmarks.class, backup);
        // apple, cat and the added sea come back; the other-language and over-long entries do not.
        assertEquals(Arrays.asList("apple", "cat", "sea"), rows(activity));
        // Links are matched by category name: cat rejoins the Animals already in the database, and
        // Food is created for apple.
        assertEquals(Arrays.asList("Animals"), db.getCategoriesForWord("en_US|cat"));
        assertEquals(Arrays.asList("Food"), db.getCategoriesForWord("en_US|apple"));
        // Tools, Animals and the restored Food make three; Animals is not duplicated.
        assertEquals(3, db.getCategoriesCount());
        // Two links remain, cat to Animals and apple to Food; the sea link to 999 is skipped.
        assertEquals(2, db.exportWordCategories(0).length());
        // An entry with a past time keeps it: cat is still stored at 100.
        assertTrue(db.getBookmarks(true, null).contains("en_US|cat|100"));
        assertFalse(db.hasBookmark("it|gatto"));
        // Every restored time, sea's included, is at most now.
        for (String bookmark : db.getBookmarks(true, null))
            assertTrue(bookmark, Long.parseLong(bookmark.substring(bookmark.lastIndexOf('|') + 1)) <= System.currentTimeMillis() / 1000);
    }

    /** Runs the EditNote the notes list started, lets edit act on it and hands its result back. */
    private static SelectNotes editNote(SelectNotes notes, java.util.function.Consumer<EditNote> edit) {
        ShadowActivity shadow = shadowOf(notes);
        // EditNote is built from the very intent the list started for a result, so its extras
        // reach it as they do in the app.
        Intent started = shadow.getNextStartedActivityForResult().intent;
        EditNote editor = Robolectric.buildActivity(EditNote.class, started).setup().visible().get();
        edit.accept(editor);
        idle();
        assertTrue(editor.isFinishing());
        ShadowActivity result = shadowOf(editor);
        // Hands EditNote's code and intent to the list as its activity result.
        shadow.receiveResult(started, result.getResultCode(), result.getResultIntent());
        idle();
        // The list may recreate itself after the result, so the current activity is returned.
        return now();
    }

    @Test
    public void notesAreWrittenEditedAndDeletedThroughEditNote() throws Exception {
        db.addCategory("Animals", 1, "", "");
        db.insertNote("en_US", "cat", "meow", "", "", 100);
        db.insertNote("en_US", "Dog", "woof", "", "", 200);
        db.insertNote("en_US", "bee", "buzz", "", "", 300);
        db.addWordToCategories("en_US|cat", new ArrayList<>(Arrays.asList(db.getCategoryId("Animals"))));
        db.addWordToCategories("en_US|bee", new ArrayList<>(Arrays.asList(db.getCategoryId("Animals"))));
        SelectNotes activity = start(SelectNotes.class, new Intent());
        // Notes sort by name by default, ignoring case: bee, cat, Dog.
        assertEquals(Arrays.asList("bee", "cat", "Dog"), rows(activity));
        // p0 opens the sort dialog on this screen; by time, reversed, the list runs oldest first:
        // cat 100, Dog 200, bee 300.
        sort(activity, R.id.p0, false, true);
        assertEquals(Arrays.asList("cat", "Dog", "bee"), rows(activity));
        // The v0 view of a row shows the note text.
        assertEquals("meow", ((TextView) row(activity, "cat").findViewById(R.id.v0)).getText().toString());

        // On the p chip, position 2 is Animals, the only category: cat and bee.
        filter(activity, R.id.p, 2);
        assertEquals(Arrays.asList("cat", "bee"), rows(activity));
        // A new note from the FAB belongs to the category shown.
        activity.findViewById(R.id.a).performClick();
        activity = editNote(activity, editor -> {
            ((android.widget.EditText) editor.findViewById(R.id.t0)).setText("eel");
            ((android.widget.EditText) editor.findViewById(R.id.x0)).setText("slippery");
            editor.findViewById(R.id.L0).performClick();
        });
        // The saved note appears in the list shown and is linked to Animals.
        assertEquals("slippery", db.getNote("en_US", "eel"));
        assertEquals(Arrays.asList("cat", "bee", "eel"), rows(activity));
        assertEquals(Arrays.asList("Animals"), db.getCategoriesForWord("en_US|eel"));

        // Long press edits; the delete question removes the note.
        row(activity, "cat").performLongClick();
        activity = editNote(activity, editor -> {
            // Z in EditNote's menu raises the "askdelete" dialog; its positive button deletes the
            // note and finishes the editor.
            editor.onOptionsItemSelected(new RoboMenuItem(R.id.Z));
            idle();
            confirm(editor, "askdelete");
        });
        assertEquals(null, db.getNote("en_US", "cat"));
        // An emptied note is deleted too.
        row(activity, "eel").performLongClick();
        activity = editNote(activity, editor -> {
            ((android.widget.EditText) editor.findViewById(R.id.x0)).setText("");
            editor.findViewById(R.id.L0).performClick();
        });
        assertEquals(null, db.getNote("en_US", "eel"));
        // eel and cat are gone, so the Animals list holds only bee.
        assertEquals(Arrays.asList("bee"), rows(activity));
    }

    /**
     * Types the name into s0 of the tagged dialog and confirms with y0; both the new-category and
     * the rename dialogs use it.
     */
    private static void addCategory(FragmentActivity activity, String tag, String name) {
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).requireView();
        ((android.widget.EditText) view.findViewById(R.id.s0)).setText(name);
        view.findViewById(R.id.y0).performClick();
        idle();
    }

    @Test
    public void notesCategoriesDeletionAndBackup() throws Exception {
        db.insertNote("en_US", "cat", "meow", "", "", 100);
        db.insertNote("en_US", "dog", "woof", "", "", 200);
        db.insertNote("en_US", "sea", "blue", "", "", 300);
        SelectNotes activity = start(SelectNotes.class, new Intent());
        // i0 opens the "new_category_dialog".
        menu(activity, R.id.i0);
        addCategory(activity, "new_category_dialog", "Animals");
        // Adding the category recreates the list, so the new activity is fetched before rows are
        // checked.
        activity = now();
        check(activity, "cat", "dog");
        // V opens the assign dialog; position 0 is Animals, the only category.
        assign(activity, R.id.V, 0);
        assertEquals(Arrays.asList("Animals"), db.getCategoriesForWord("en_US|dog"));
        menu(activity, R.id.n0);
        // The share item starts an intent carrying the share intent in EXTRA_INTENT; its text
        // gives each word with its categories in brackets, then its note and a blank line.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("cat (Animals)\nmeow\n\ndog (Animals)\nwoof\n\nsea\nblue\n\n", share.getStringExtra(Intent.EXTRA_TEXT));

        JSONObject backup = backup(activity, R.id.c0);
        long now = System.currentTimeMillis() / 1000;
        // Note entries are arrays of lang, word, time as text, note text and two empty fields;
        // added are eel with a future time, an entry in another language, and cat as "purr" at
        // 400.
        backup.getJSONArray("notes").put(new org.json.JSONArray(Arrays.asList("en_US", "eel", String.valueOf(now + 100000), "long", "", "")))
                .put(new org.json.JSONArray(Arrays.asList("it", "gatto", "300", "miao", "", "")))
                .put(new org.json.JSONArray(Arrays.asList("en_US", "cat", "400", "purr", "", "")));
        backup.getJSONArray("words_categories").put(new org.json.JSONArray(Arrays.asList("en_US|sea", "999", "", "1")));
        // sea is deleted with Z after the backup was taken, so the restore must bring it back.
        check(activity, "sea");
        menu(activity, R.id.Z);
        assertEquals(Arrays.asList("cat", "dog"), rows(activity));
        assertEquals(null, db.getNote("en_US", "sea"));
        // a0 asks "deleteall"; confirming removes every note and finishes the screen.
        menu(activity, R.id.a0);
        confirm(activity, "deleteall");
        assertTrue(activity.isFinishing());
        assertEquals(0, db.getNotesCount(null));

        // Categories and links are cleared, and cat is stored again as "hiss" at 500 before the
        // restore.
        db.deleteAllCategories();
        db.clearTable(UserDB.TableType.ALL);
        db.insertNote("en_US", "cat", "hiss", "", "", 500);
        activity = restore(SelectNotes.class, backup);
        // sea returns from the file, eel is added, and the other-language entry is skipped.
        assertEquals(Arrays.asList("cat", "dog", "eel", "sea"), rows(now()));
        // The cat note already in the database, "hiss", survives; neither "meow" nor "purr" from
        // the file replaces it.
        assertEquals("hiss", db.getNote("en_US", "cat"));
        assertEquals(null, db.getNote("it", "gatto"));
        // Animals is recreated from the file and dog is linked to it again; the link to 999 is
        // dropped, leaving two links.
        assertEquals(Arrays.asList("Animals"), db.getCategoriesForWord("en_US|dog"));
        assertEquals(2, db.exportWordCategories(0).length());
        for (String note : db.getNotesSorted(String::compareTo, null))
            assertTrue(note, Long.parseLong(note.substring(note.lastIndexOf('|') + 1)) <= System.currentTimeMillis() / 1000);
    }

    /**
     * Lays out the manager's list so the row at position is bound; the result is null if the list
     * has fewer rows.
     */
    private static View categoryRow(CategoryManager manager, int position) {
        android.widget.ListView list = manager.findViewById(R.id.category_list);
        list.measure(0, 0);
        list.layout(0, 0, 500, 2000);
        return list.getChildAt(position);
    }

    @Test
    public void categoryManagerAddsRenamesAndDeletes() throws Exception {
        db.addCategory("Food", 1, "", "");
        db.addCategory("Animals", 1, "", "");
        db.insertBookmark("en_US|cat", 100);
        SelectBookmarks bookmarks = start(SelectBookmarks.class, new Intent());
        ActivityController<?> bookmarksScreen = screen;
        // Position 2 selects Animals, which the manager receives as "current_cat".
        filter(bookmarks, R.id.category_chip, 2);
        menu(bookmarks, R.id.action_categories);
        Intent started = shadowOf(bookmarks).getNextStartedActivityForResult().intent;
        assertEquals("Animals", started.getStringExtra("current_cat"));
        CategoryManager manager = start(CategoryManager.class, started);
        // The category shown cannot be renamed.
        assertFalse(categoryRow(manager, 0).findViewById(R.id.category_rename).isEnabled());

        manager.findViewById(R.id.add_category).performClick();
        idle();
        addCategory(manager, "new_category_dialog", "Birds");
        manager.findViewById(R.id.add_category).performClick();
        idle();
        addCategory(manager, "new_category_dialog", "Food");
        // Birds is added, but the second Food is refused because the name exists.
        assertEquals(Arrays.asList("Food", "Animals", "Birds"), db.getCategories());

        // Row 1 holds Food: the rename to Birds, a name already in use, changes nothing, and the
        // rename to Fruit is applied.
        categoryRow(manager, 1).findViewById(R.id.category_rename).performClick();
        idle();
        addCategory(manager, "rename_folder_dialog", "Birds");
        categoryRow(manager, 1).findViewById(R.id.category_rename).performClick();
        idle();
        addCategory(manager, "rename_folder_dialog", "Fruit");
        assertEquals(Arrays.asList("Fruit", "Animals", "Birds"), db.getCategories());
        assertEquals("Fruit", ((TextView) categoryRow(manager, 1).findViewById(R.id.category_name)).getText().toString());

        // Row 2 holds Birds; once checked, action_delete removes it at once.
        categoryRow(manager, 2).findViewById(R.id.category_check).performClick();
        menu(manager, R.id.action_delete);
        menu(manager, R.id.action_help);
        assertEquals("dict#categories", shadowOf(manager).getNextStartedActivity().getStringExtra("help"));
        assertEquals(Arrays.asList("Fruit", "Animals"), db.getCategories());
        assertEquals(2, ((android.widget.ListView) manager.findViewById(R.id.category_list)).getAdapter().getCount());

        ShadowActivity result = shadowOf(manager);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // The manager's result goes back to the bookmarks screen, and screen is pointed at that
        // screen's controller again so now follows any recreate.
        shadowOf(bookmarks).receiveResult(started, result.getResultCode(), result.getResultIntent());
        idle();
        screen = bookmarksScreen;
        // The sorted categories are now Animals and Fruit, so position 3 puts Fruit on the chip.
        filter(now(), R.id.category_chip, 3);
        assertEquals("Fruit", ((com.google.android.material.chip.Chip) now().findViewById(R.id.category_chip)).getText().toString());
    }

    @Test
    @Config(qualifiers = "large")
    public void twoPaneListsOpenTheWordBesideTheList() {
        db.insertHistory("en_US|cat", 100);
        db.insertHistory("en_US|dog", 200);
        db.insertBookmark("en_US|zoo", 100);
        db.insertNote("en_US", "sea", "blue", "", "", 100);
        // The large qualifier gives the two-pane layout: clicking the last row of each list starts
        // no activity, sets result 2 with the word's key, and loads the word into the webview
        // inside v.
        for (Class<? extends Activity> type : Arrays.asList(SelectHistory.class, SelectBookmarks.class, SelectNotes.class)) {
            Activity activity = start(type, new Intent());
            RecyclerView rows = list(activity);
            View last = rows.getChildAt(rows.getChildCount() - 1);
            String word = ((TextView) last.findViewById(R.id.O)).getText().toString();
            last.performClick();
            idle();
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
            assertEquals(2, shadowOf(activity).getResultCode());
            assertEquals("en_US|" + word, shadowOf(activity).getResultIntent().getStringExtra("key"));
            android.webkit.WebView page = activity.findViewById(R.id.v).findViewById(R.id.webview);
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(word));
        }
    }

    @Test
    public void aKeyPassedToTheListIsScrolledTo() {
        // Sixty entries, word0 newest at 1000 down to word59 at 941, so word59 is the last row.
        for (int i = 0; i < 60; i++)
            db.insertHistory("en_US|word" + i, 1000 - i);
        Activity activity = start(SelectHistory.class, new Intent().putExtra("key", "en_US|word59"));
        // find is used rather than list so the list keeps the layout the screen gave it after
        // scrolling to the key.
        RecyclerView rv = find(activity.getWindow().getDecorView(), RecyclerView.class);
        assertEquals(59, rv.getChildAdapterPosition(rv.getChildAt(rv.getChildCount() - 1)));
    }

    @Test
    public void fastScrollerThumbDragsTheList() {
        for (int i = 0; i < 60; i++)
            db.insertHistory("en_US|word" + i, 1000 - i);
        // The list is laid out 500 tall so only some rows are bound, then drawn so the fast
        // scroller has a thumb to grab.
        RecyclerView rv = list(start(SelectHistory.class, new Intent()));
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 500);
        rv.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(600, 500, android.graphics.Bitmap.Config.ARGB_8888)));
        // A press at x 596, near the right edge, at y 5, then a drag to y 495 and a release, pulls
        // the thumb to the bottom.
        int[][] moves = {{android.view.MotionEvent.ACTION_DOWN, 5}, {android.view.MotionEvent.ACTION_MOVE, 495},
                {android.view.MotionEvent.ACTION_UP, 495}};
        for (int[] move : moves)
            rv.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, move[0], 596, move[1], 0));
        // Laying out again applies the scroll position set by the drag, so the last bound row is
        // position 59.
        rv.layout(0, 0, 600, 500);
        assertEquals(59, rv.getChildAdapterPosition(rv.getChildAt(rv.getChildCount() - 1)));
    }
}
