/*
 * Robolectric tests for the main dictionary screen and the screens and pane it reaches. The tests
 * cover launching with and without a search, paging through entries, text selection actions,
 * search suggestions, the settings-driven action button, menu lists, links, the entry pane and
 * backups. setUp gives each test a fresh user database and a loaded test dictionary. Pager
 * positions are word ids plus two, so word id 11 sits at position 13. Helpers launch the activity
 * and idle the main looper, find a page's WebView by its tag, and read the HTML last loaded into
 * it.
 */
package wellefen.pack.lang.en_US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import dictionary.Dictionary;
import dictionary.DictionaryTestSupport;
import dictionary.UserDB;
import dictionary.backend.DictionaryDetailsFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class DictionaryBaseTest {
    /**
     * Fresh for each test; tests both seed it and check what the activity writes to it.
     */
    private UserDB db;

    @Before
    public void setUp() throws Exception {
        db = DictionaryTestSupport.freshDatabase(RuntimeEnvironment.getApplication());
        DictionaryTestSupport.load(RuntimeEnvironment.getApplication());
    }

    /**
     * setup() runs create, start and resume, visible() attaches the window, and idling runs work
     * posted during startup, so the current page has loaded its HTML when this returns.
     */
    private static DictionaryView launch(Intent intent) {
        DictionaryView activity = Robolectric.buildActivity(DictionaryView.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The page's WebView whose tag is the word; null for the home position's. */
    private static WebView page(Activity activity, String word) {
        // Only pages the pager currently holds as children are searched; a page outside that set
        // raises the AssertionError.
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i) instanceof WebView && java.util.Objects.equals(word, pager.getChildAt(i).getTag()))
                return (WebView) pager.getChildAt(i);
        throw new AssertionError("no page " + word);
    }

    private static String html(WebView view) {
        // Robolectric's WebView renders nothing, so the page's content is taken from the shadow's
        // record of the last loadDataWithBaseURL call.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void launcherShowsTheErrorPageWithItsCode() throws Exception {
        // Clearing the static data and setting status to none makes the launch take the error
        // path, whose code 115 must show on the untagged page.
        for (String name : new String[] {"data", "status"}) {
            Field f = Dictionary.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("data") ? null : Dictionary.DictStatus.none);
        }
        DictionaryView activity = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(115, Dictionary.errorCode);
        assertTrue(html(page(activity, null)).contains("Error code: 115"));
        assertNotNull(activity.findViewById(R.id.y));
    }

    @Test
    public void searchIntentShowsTheEntryWithItsNoteAndRecordsHistory() {
        // The note holds markup; the page must show it inside a fieldset with the tags stripped,
        // so "picked <b>in</b> May" reads "picked in May".
        db.insertNote("en_US", "apple", "picked <b>in</b> May", "", "", 1);
        // Capital letter and trailing space must not matter: "Apple " resolves to apple, word id
        // 11, at position 13.
        DictionaryView activity = launch(new Intent(Intent.ACTION_SEARCH).putExtra("query", "Apple "));
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(11 + 2, pager.getCurrentItem());
        String html = html(page(activity, "apple"));
        assertTrue(html, html.contains("<fieldset><legend>") && html.contains("picked in May</fieldset>"));
        // The header tag is language and word joined by '|', the same key form the history table
        // is queried with.
        assertEquals("en_US|apple", activity.headerView.getTag());
        assertTrue(db.hasHistory("en_US|apple"));

        // Read aloud on turning to it, the note is said once.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("tts_play", true).commit();
        // Speech starts only after onInit, so US English is marked available and onInit is fired
        // by hand with SUCCESS.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Speech was enabled after launch, so moving to position 12 and back to 13 is needed to
        // turn onto apple's page again.
        swipeTo(pager, 12);
        swipeTo(pager, 13);
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        assertEquals(spoken.toString(), 1, Collections.frequency(spoken, "picked in May"));

        // Swiped back from a search start, the pages reach the home page, one view each, and go on again.
        for (int item = 12; item >= 0; item--)
            swipeTo(pager, item);
        // At position 0 the pager holds only that page and its neighbour, so there are two
        // children, one of which is a ScrollView.
        assertEquals(2, pager.getChildCount());
        assertTrue(pager.getChildAt(0) instanceof ScrollView || pager.getChildAt(1) instanceof ScrollView);
        swipeTo(pager, 1);
        swipeTo(pager, 2);
        swipeTo(pager, 3);
        // At position 3 the pager holds positions 2 to 4; position 3 is word id 1, able.
        assertEquals(3, pager.getChildCount());
        assertEquals("en_US|able", activity.headerView.getTag());

        // A word it does not hold gets a page of similar words, linked; no history.
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "aple"));
        shadowOf(Looper.getMainLooper()).idle();
        // The similar-words page carries no tag, so it is found as the untagged page; the history
        // count stays at 1 from the apple search, which also shows that swiping to able recorded
        // nothing.
        assertTrue(html(page(activity, null)).contains("No entry for \"aple\"</h3><a href=\"word://able\">able</a>"));
        assertEquals(1, db.getHistoryCount());

        // A form that the redirect index knows shows its entry, and records that.
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "houses"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("en_US|house", activity.headerView.getTag());
        assertTrue(db.hasHistory("en_US|house"));

        // A chosen search suggestion carries the provider's URI of the entry.
        activity = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://wellefen.pack.lang.en_US.DictionaryProvider/dictionary/30")));
        // The URI's last segment is word id 30, cat, so the pager lands on 32.
        assertEquals(30 + 2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(db.hasHistory("en_US|cat"));
    }

    @Test
    public void selectedTextIsLookedUpCopiedOrHandedToAnotherApp() {
        // A fake app answering ACTION_PROCESS_TEXT for plain text, so the selection menu gains an
        // item that has no id of its own.
        ResolveInfo translator = new ResolveInfo();
        translator.activityInfo = new ActivityInfo();
        translator.activityInfo.packageName = "org.example.translate";
        translator.activityInfo.name = "Translate";
        translator.nonLocalizedLabel = "Translate";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), translator);
        DictionaryView activity = launch(new Intent(Intent.ACTION_SEARCH).putExtra("query", "house"));
        ViewPager pager = activity.findViewById(R.id.pager);
        // Kept to show that an empty selection leaves the pager where it was.
        int house = pager.getCurrentItem();

        // Selections arrive JSON-quoted, as evaluateJavascript returns strings; the copied text
        // must come out unquoted.
        tapOnSelection(activity, R.id.menu_copy, "\"Dog\"");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Dog", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The other app's item is the one without an id.
        tapOnSelection(activity, Menu.NONE, "\"Dog\"");
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.translate", other.getComponent().getPackageName());
        assertEquals("Dog", other.getStringExtra(Intent.EXTRA_PROCESS_TEXT));

        // An empty selection neither moves the pager nor adds history beyond the house search.
        tapOnSelection(activity, R.id.menu_lookup, "\"\"");
        assertEquals(house, pager.getCurrentItem());
        assertEquals(1, db.getHistoryCount());

        tapOnSelection(activity, R.id.menu_lookup, "\"Dog\"");
        // "Dog" resolves to dog, word id 39, at position 41, and is recorded in history.
        assertEquals(39 + 2, pager.getCurrentItem());
        assertTrue(db.hasHistory("en_US|dog"));
    }

    /** Selects text on the house page as a long press does, taps the item, and answers the page's script. */
    private static void tapOnSelection(DictionaryView activity, int itemId, String selectionJson) {
        WebView webView = page(activity, "house");
        // A long press focuses the page; Robolectric's WebView has no engine to take the focus, so it is handed over.
        ((ViewGroup) activity.findViewById(R.id.pager)).requestChildFocus(webView, webView);
        shadowOf(activity).setCurrentFocus(webView);
        // The callback passed here does nothing; the assertions rely on the activity recording the
        // mode in actionMode and filling its menu.
        webView.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
        }, ActionMode.TYPE_FLOATING);
        // performIdentifierAction is true only if an item with that id ran; the item is expected
        // to ask the page for its selection through evaluateJavascript.
        assertTrue(activity.actionMode.getMenu().performIdentifierAction(itemId, 0));
        // The JSON goes to the callback the page would answer, and idling runs what the activity
        // posts in reply.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(selectionJson);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTappedSuggestionFillsTheSearchAndKeepsTheList() {
        DictionaryView activity = launch(new Intent(Intent.ACTION_MAIN));
        // Suggestions for "ca" come from the app's own provider; the adapter is set on the search
        // view so that a row click can be driven.
        Cursor suggestions = activity.getContentResolver().query(Uri.parse(
                "content://wellefen.pack.lang.en_US.DictionaryProvider/search_suggest_query"), null, null, new String[] {"ca"}, null);
        activity.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1,
                suggestions, new String[] {SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[] {android.R.id.text1}, 0));
        ((AutoCompleteTextView) activity.searchView.findViewById(androidx.appcompat.R.id.search_src_text))
                .getOnItemClickListener().onItemClick(null, null, 1, 1);
        // The cursor must stay open after the click, and the query text becomes row 1's column 1,
        // the word.
        assertFalse(suggestions.isClosed());
        suggestions.moveToPosition(1);
        assertEquals(suggestions.getString(1), activity.searchView.getQuery().toString());
    }

    @Test
    @Config(qualifiers = "ar")
    public void rightToLeftTheNextButtonTurnsToTheNextWord() throws Exception {
        // The "ar" qualifier lays the screen out right to left.
        DictionaryView activity = launch(new Intent(Intent.ACTION_SEARCH).putExtra("query", "house"));
        ArrayList<View> next = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(next, activity.getString(R.string.base_next_word),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The next-word button is found by its content description and must still go to the word
        // id one above house, not one below.
        next.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // lookupEntry's count field is the word id, the same number getWordTextById takes.
        int house = Dictionary.lookupEntry("house", activity).count;
        assertEquals("en_US|" + Dictionary.getWordTextById(house + 1), activity.headerView.getTag());
    }

    @Test
    public void closingTheScreenDestroysEveryPage() {
        ActivityController<DictionaryView> controller = Robolectric.buildActivity(DictionaryView.class,
                new Intent(Intent.ACTION_SEARCH).putExtra("query", "house")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = controller.get().findViewById(R.id.pager);
        // Child 2 is the house page, a WebView; after destroy no child of the pager may still be a
        // WebView.
        assertTrue(pager.getChildAt(2) instanceof WebView);
        controller.pause().stop().destroy();
        for (int i = 0; i < pager.getChildCount(); i++)
            assertFalse(pager.getChildAt(i) instanceof WebView);
    }

    private static void swipeTo(ViewPager pager, int item) {
        // Smooth scrolling posts its steps, so the looper is idled to finish each move before the
        // next.
        pager.setCurrentItem(item, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void actionButtonChosenInTheSettingsOpensItsScreen() {
        ActivityController<DictionaryView> controller = Robolectric.buildActivity(DictionaryView.class,
                new Intent(Intent.ACTION_MAIN)).setup().visible();
        View button = controller.get().findViewById(R.id.fab);
        // With no action chosen the button is GONE.
        assertEquals(View.GONE, button.getVisibility());
        controller.pause().stop();
        PreferencesTTS settings = Robolectric.setupActivity(PreferencesTTS.class);
        ListPreference action = ((PreferencesTTS.PrefsFragment) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("mainfab_action");
        action.setValue("history");
        // The action is changed in a separate settings activity while this one is stopped, so
        // restart and resume must pick up the new value.
        controller.restart().resume();
        button.performClick();
        Intent history = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(SelectHistory.class.getName(), history.getComponent().getClassName());
    }

    @Test
    public void randomWordFromTheMenu() {
        DictionaryView activity = launch(new Intent(Intent.ACTION_MAIN));
        // Menu item o0 lands on a random word: the position must be 2 or above, and the word at
        // position minus 2 becomes the only history entry.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.o0));
        shadowOf(Looper.getMainLooper()).idle();
        int position = ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
        assertTrue(position >= 2);
        String word = Dictionary.getWordTextById(position - 2).toString();
        assertEquals(Collections.singletonList("en_US|" + word), db.getHistory(false));
    }

    @Test
    public void wordConjugationAndWebLinks() {
        DictionaryView activity = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(activity.handleUrl("word://dog#Noun"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(39 + 2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Noun", activity.pendingAnchor[1]);

        activity.handleUrl("word://parlare");
        shadowOf(Looper.getMainLooper()).idle();
        String html = html(page(activity, "parlare"));
        int start = html.indexOf("conj://");
        activity.handleUrl(html.substring(start, html.indexOf('"', start)));
        Intent conj = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainConjugator.class.getName(), conj.getComponent().getClassName());
        assertEquals("it", conj.getStringExtra("lang"));
        assertEquals("parlare", conj.getStringExtra("lemma"));

        // Web links leave the app through an ACTION_VIEW intent.
        activity.handleUrl("https://en.wiktionary.org/wiki/dog");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void listScreensResultsClearHistoryShowAWordOrFollowALink() {
        db.insertHistory("en_US|cat", 1);
        DictionaryView activity = launch(new Intent(Intent.ACTION_MAIN));
        ShadowActivity shadow = shadowOf(activity);
        ViewPager pager = activity.findViewById(R.id.pager);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.f0));
        Intent history = shadow.getNextStartedActivityForResult().intent;
        assertEquals(SelectHistory.class.getName(), history.getComponent().getClassName());
        // Result code 4 from the history list clears all history, removing the seeded cat entry.
        shadow.receiveResult(history, 4, null);
        assertEquals(0, db.getHistoryCount());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.X));
        // Result code 2 with a key extra shows that word: sea is id 49, position 51.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, 2, new Intent().putExtra("key", "en_US|sea"));
        assertEquals(49 + 2, pager.getCurrentItem());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.j0));
        Intent notes = shadow.getNextStartedActivityForResult().intent;
        assertEquals(SelectNotes.class.getName(), notes.getComponent().getClassName());
        // Result code 3 with a url extra follows the link: zoo is id 56, position 58.
        shadow.receiveResult(notes, 3, new Intent().putExtra("url", "word://zoo"));
        assertEquals(56 + 2, pager.getCurrentItem());
    }

    @Test
    public void entryPaneTogglesTheBookmarkAndEditsTheNote() {
        // The pane is hosted in a plain AppCompatActivity, so it works without the dictionary
        // screen; each bookmark click flips the stored bookmark.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DictionaryDetailsFragment pane = DictionaryDetailsFragment.newInstance("en_US|apple", false, 0);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pane).commitNow();
        View bookmark = pane.getView().findViewById(R.id.bookmark);
        bookmark.performClick();
        assertTrue(db.hasBookmark("en_US|apple"));
        bookmark.performClick();
        assertFalse(db.hasBookmark("en_US|apple"));

        db.insertNote("en_US", "apple", "old", "", "", 1);
        // Editing starts EditNote with the stored note, and a RESULT_OK reply carrying lang, word
        // and note is written back to the database.
        pane.getView().findViewById(R.id.edit_note).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent edit = shadow.getNextStartedActivityForResult().intent;
        assertEquals(EditNote.class.getName(), edit.getComponent().getClassName());
        assertEquals("apple", edit.getStringExtra("word"));
        assertEquals("old", edit.getStringExtra("note"));
        shadow.receiveResult(edit, Activity.RESULT_OK,
                new Intent().putExtra("lang", "en_US").putExtra("word", "apple").putExtra("note", "new"));
        assertEquals("new", db.getNote("en_US", "apple"));
    }

    @Test
    public void characterIndexOpensTheWordListAtAnInitial() {
        DictionaryView activity = launch(new Intent(Intent.ACTION_MAIN));
        ViewPager pager = activity.findViewById(R.id.pager);
        // Position 1 holds the character index, a RecyclerView; it is measured and laid out by
        // hand at 500 by 500 so that it creates child views to click.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView index = null;
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i) instanceof RecyclerView)
                index = (RecyclerView) pager.getChildAt(i);
        index.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        index.layout(0, 0, 500, 500);
        index.getChildAt(1).performClick();
        Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ShowList.class.getName(), list.getComponent().getClassName());
        // Clicking child 1 opens ShowList with typelist 3, the second character of getTextChars as
        // initial, and the whole character set as keyset.
        assertEquals(3, list.getIntExtra("typelist", 0));
        assertEquals(String.valueOf(Dictionary.getTextChars()[1]), list.getStringExtra("initial"));
        assertEquals(new String(Dictionary.getTextChars()), new String(list.getCharArrayExtra("keyset")));
    }

    @Test
    public void fullBackupIsWrittenAndReadBackIntoAnEmptyDatabase() throws Exception {
        // One record of each kind, each with its own time, so the restore can be checked value by
        // value.
        db.insertHistory("en_US|cat", 100);
        db.insertBookmark("en_US|dog", 200);
        db.insertNote("en_US", "sea", "blue", "", "", 300);
        db.addCategory("Animals", 400, "", "");
        ArrayList<Integer> animals = new ArrayList<>(Collections.singletonList(db.getCategoryId("Animals")));
        db.addWordToCategories("en_US|dog", animals);
        DictionaryView activity = launch(new Intent(Intent.ACTION_MAIN));
        ShadowActivity shadow = shadowOf(activity);
        Uri document = Uri.parse("content://documents/full.backup.z");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow resolver captures whatever the activity writes to the document URI.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.W));
        Intent create = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // W starts ACTION_CREATE_DOCUMENT, and the RESULT_OK reply with the URI makes the activity
        // write the backup into it.
        shadow.receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));

        db.deleteAllHistory();
        db.deleteAllBookmarks();
        db.deleteAllNotes();
        db.deleteAllCategories();
        // Everything is cleared before the restore, so each checked value can only come from the
        // backup.
        db.clearTable(UserDB.TableType.ALL);
        shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(written.toByteArray()));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.l0));
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));

        // getHistory(true) includes the time, so "en_US|cat|100" shows the time survived as well.
        assertEquals(Collections.singletonList("en_US|cat|100"), db.getHistory(true));
        assertTrue(db.hasBookmark("en_US|dog"));
        assertEquals("blue", db.getNote("en_US", "sea"));
        assertEquals(Collections.singletonList("Animals"), db.getCategoriesForWord("en_US|dog"));
    }

    @Test
    public void historyBackupGoesThroughAFileWhenNoDocumentCanBeCreated() {
        db.insertHistory("en_US|cat", 100);
        // Each test has its own external storage; the folder is set as the app sets it.
        DictionaryBase.backupDir = new File(Environment.getExternalStorageDirectory(), "Documents/wellefen").getPath();
        // Only the share sheet resolves; creating a document does not.
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "Chooser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        // checkActivities(true) makes starting an unresolvable intent fail, so only the chooser
        // can open and the export takes the file route under backupDir.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SelectHistory activity = Robolectric.buildActivity(SelectHistory.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        // The chooser wraps the send intent in EXTRA_INTENT; its stream is the FileProvider URI of
        // the history file.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://wellefen.pack.lang.en_US.FileProvider/backups/dict_en_US.history",
                String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));

        db.deleteAllHistory();
        // Import reads that same file back with no picker, restoring the deleted history together
        // with its time.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_import));
        assertEquals(Collections.singletonList("en_US|cat|100"), db.getHistory(true));
    }
}
