/*
 * Shows the user's notes in a list fragment and lets the user filter them by category, change
 * their sort order, share them as plain text, edit them, and export, import or restore them as a
 * JSON backup. The list fragment pulls its rows through the FlexListener callbacks, and updateKeys
 * rebuilds them with getSortedTitles from the current filter and the stored sort preferences.
 * Backup work is delegated to a BackupHelper, which calls back into encodeBackup, importBackup and
 * the launch methods, and whose activity results come back through the registered launchers. The
 * static userDb, opened in onCreate, is shared with the nested delete-all dialog, and
 * currentCategory is saved across recreation.
 */
package wellefen.pack.lang.en_US;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.dialog.AddCategoryDialog;
import app.dialog.SortDialog;
import app.locale.ActionBarPolicy;
import app.ui.dialog.MaterialAlertDialogBuilder;
import common.BackupHelper;
import common.BackupHost;

import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import dictionary.UserDB;
import dictionary.backend.Constants;
import dictionary.backend.FlexListFragment;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lists the user's notes, with category filter, sorting, sharing and backup. */
public final class SelectNotes extends AppCompatActivity
        implements FlexListFragment.FlexListener, BackupHost {
    private static final String TAG = "SelectNotes";
    /**
     * Backup file name used by both export (shareFile/exportDocument) and restoreFile, so both
     * sides agree on the same name.
     */
    private static final String notesFileName = "dict_" + Constants.defaultLanguage + ".notes";

    /**
     * Value of the R.bool.a resource captured in onCreate; onConfigurationChanged compares it with
     * the value for the new configuration.
     */
    private boolean largeScreen;
    /**
     * Category filter passed to every UserDB query here: null clears the filter, the empty string
     * is a separate filter value, and any other value is a category name.
     */
    private String currentCategory;

    /**
     * Static so that AskDeleteAll_DF, a static nested class, can reach the same database; it is
     * assigned in onCreate, and encodeBackup opens it lazily if it is still null.
     */
    private static UserDB userDb;

    /**
     * Built at field-initialisation time with this activity as both context and BackupHost, so its
     * callbacks land in the BackupHost methods below.
     */
    private final BackupHelper storageHelper = new BackupHelper(this, this, false, DictionaryBase.backupDir);

    /**
     * Launchers are registered as field initialisers because AndroidX requires registration before
     * the activity is started. The numeric codes tell BackupHelper which flow the result belongs
     * to.
     */
    private final ActivityResultLauncher<Intent> importLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> storageHelper.handleActivityResult(44, result.getResultCode(), result.getData()));

    private final ActivityResultLauncher<Intent> openLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> storageHelper.handleActivityResult(42, result.getResultCode(), result.getData()));

    private final ActivityResultLauncher<Intent> safLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> storageHelper.handleActivityResult(43, result.getResultCode(), result.getData()));

    /**
     * Results from the note editor are routed into this class's own onActivityResult as request
     * code 8, which saves or deletes the note.
     */
    private final ActivityResultLauncher<Intent> editNoteLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onActivityResult(8, result.getResultCode(), result.getData()));

    /**
     * Fetches the notes matching filter as pipe-separated strings, sorts them with one of two
     * comparators, optionally walks the result backwards, and strips the last pipe field so each
     * returned key has the form "lang|word".
     */
    private ArrayList getSortedTitles(String filter, boolean alphaSort, boolean reverse,
                                      Context context) {
        String[] array;
        // Alphabetic order compares the second field (the word) after NFD normalisation, ignoring
        // case.
        if (alphaSort)
            array = userDb.getNotesSorted((s1, s2) -> {
                String[] split1 = s1.split("\\|");
                String[] split2 = s2.split("\\|");
                String ss1 = Normalizer.normalize(split1[1],
                        Normalizer.Form.NFD);
                String ss2 = Normalizer.normalize(split2[1],
                        Normalizer.Form.NFD);
                int res = ss1.compareToIgnoreCase(ss2);
                // Words equal apart from case are ordered by a reversed case-sensitive compare.
                // For example, with s1 "Apple" and s2 "apple", "apple".compareTo("Apple") is
                // positive, so "Apple" sorts after "apple".
                if (res == 0) {
                    return ss2.compareTo(ss1);
                } else
                    return ss1.compareToIgnoreCase(ss2);
            }, filter);
        else
            array = userDb.getNotesSorted((s1, s2) -> {
                        String[] split1 = s1.split("\\|");
                        if (split1.length < 3)
                            return 1;
                        String[] split2 = s2.split("\\|");
                        if (split2.length < 3)
                            return -1;
                        // Example: if s1's third field is 30 and s2's is 10, the result is 10 - 30
                        // = -20, so s1 comes first.
                        return Integer.parseInt(split2[2]) - Integer.parseInt(split1[2]);
                    }, filter);

        ArrayList result = new ArrayList(array.length);
        for (int i = 0; i < array.length; i++) {
            // With reverse set, index i reads from the end. For 3 entries, i = 0 reads array[2].
            String entry = array[reverse ? (array.length - 1) - i : i];

            // Drops everything from the last pipe onward, so "en|apple|42" becomes "en|apple".
            result.add(i, entry.substring(0, entry.lastIndexOf('|')));
        }
        return result;
    }

    /**
     * Asks the list fragment in R.id.b1 to reload its keys under the current filter and sort
     * order; if the fragment is absent, it only logs.
     */
    private void refreshNotesList() {
        Log.d(TAG, "refreshAdapter");
        FlexListFragment notesList = (FlexListFragment) getSupportFragmentManager().findFragmentById(R.id.b1);
        if (notesList != null)
            notesList.reloadKeys();
        else
            Log.d(TAG, "refreshAdapter: titles is null");
    }

    /**
     * Builds one plain-text message from the notes under the current filter, in the same order as
     * the list, and offers it through the system chooser.
     */
    private void shareNotes() {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.x0));
            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
            // These preference keys and defaults must match those in updateKeys,
            // saveSortPreferences and the sort menu item, so that the shared text follows the same
            // order as the list.
            boolean sorting = prefs.getBoolean("sorting_notes", true);
            boolean reverse = prefs.getBoolean("sorting_reverse_notes", false);

            ArrayList titles = getSortedTitles(currentCategory, sorting, reverse, this);
            StringBuilder text = new StringBuilder();
            // Each note becomes the word, then its category names in parentheses if it has any,
            // then a newline, then the note text and a blank line. For example: "apple
            // (Food,Fruit)\nnote text\n\n".
            for (Object k : titles) {
                String s = (String) k;
                String[] split = s.split("\\|");
                text.append(split[1]);
                // Category links are stored against the full "lang|word" key, not against the bare
                // word.
                ArrayList ids = userDb.getCategoryIdsForWord(s);
                if (!ids.isEmpty()) {
                    boolean first = true;
                    for (Object id : ids) {
                        Integer categoryId = (Integer) id;
                        if (first) {
                            text.append(" (");
                            first = false;
                        } else {
                            text.append(",");
                        }
                        text.append(userDb.getCategoryName(categoryId));
                    }
                    // first is still true only if no names were added, so the closing parenthesis
                    // is added only after an opening one.
                    if (!first) text.append(")");
                }
                text.append('\n');
                // The note text is looked up by language and word separately, taken from the first
                // two fields of the key.
                String note = userDb.getNote(split[0], split[1]);
                if (note != null) {
                    text.append(note);
                    text.append("\n\n");
                }
            }
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
            startActivity(Intent.createChooser(intent, getString(R.string.L)));
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "ActivityNotFoundException: " + e.getMessage());
        }
    }

    /**
     * Stores the choice returned by the sort dialog, rebuilds the list adapter so the new order
     * shows, and refreshes the options menu.
     */
    private void saveSortPreferences(boolean sorting, boolean reverse) {
        SharedPreferences.Editor prefsEdit = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefsEdit.putBoolean("sorting_notes", sorting);
        prefsEdit.putBoolean("sorting_reverse_notes", reverse);
        prefsEdit.apply();
        FlexListFragment notesList = (FlexListFragment) getSupportFragmentManager().findFragmentById(R.id.b1);

        // refresh list
        if (notesList != null) {
            notesList.resetAdapter();
        }
        invalidateOptionsMenu();
    }

    /**
     * Keeps the filter chip in step with currentCategory. null restores the chip's original
     * background, passed in as orig, and any other value, including the empty string, gets the
     * theme colour.
     */
    private void updateCategoryChip(Chip chip, ColorStateList orig) {
        if (currentCategory == null) {
            chip.setText(getText(R.string.m));
            chip.setChipBackgroundColor(orig);
        } else if (currentCategory.isEmpty()) {
            chip.setText(getText(R.string.t0));
            chip.setChipBackgroundColor(
                    ColorStateList.valueOf(
                            androidx.core.content.ContextCompat.getColor(
                                    this, R.color.f)));
        } else {
            chip.setText(currentCategory);
            chip.setChipBackgroundColor(
                    ColorStateList.valueOf(
                            androidx.core.content.ContextCompat.getColor(
                                    this, R.color.f)));
        }
    }

    /**
     * The overrides from here to launchFile implement FlexListFragment.FlexListener and
     * BackupHost, which supply the list fragment's title, layouts, colour and keys and give
     * BackupHelper a way to start activities.
     */
    @Override
    public String getAppTitle() {
        return getString(R.string.y0);
    }

    /**
     * Picks a different row layout for two-pane mode.
     */
    @Override
    public int getItemLayout(boolean twoPane) {
        return twoPane ? R.layout.B : R.layout.z;
    }

    @Override
    public int getThemeColor() {
        return R.color.f;
    }

    /**
     * Long press, which opens the note editor, is offered only in single-pane mode.
     */
    @Override
    public boolean isLongPressAllowed(boolean twoPane) {
        return !twoPane;
    }

    /**
     * Refills the caller's list in place, with clear and then addAll, so that whoever holds this
     * list object sees the new keys.
     */
    @Override
    public void updateKeys(ArrayList keys) {
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);

        boolean sorting = prefs.getBoolean("sorting_notes", true);
        boolean reverse = prefs.getBoolean("sorting_reverse_notes", false);
        ArrayList titles = getSortedTitles(currentCategory, sorting, reverse, this);
        keys.clear();
        keys.addAll(titles);
    }

    /**
     * Opens the editor through editNoteLauncher, so the edited note comes back as request code 8.
     */
    @Override
    public boolean onItemLongClick(String key) {
        Log.i(TAG, "edit, key: " + key);
        DictionaryBase.openEditNote(userDb, key, this, editNoteLauncher);
        return true;
    }

    @Override
    public boolean isLanguageShown() {
        return false;
    }

    /**
     * Keys have the form "lang|word". The split is at the first pipe, so "en|apple" gives lang
     * "en" and word "apple", and any later pipes stay in the word.
     */
    @Override
    public void onDeleteKey(String key) {
        int pipe = key.indexOf('|');
        String lang = key.substring(0, pipe);
        String word = key.substring(pipe+1);
        userDb.deleteNote(lang, word);
    }

    /**
     * Results of this launcher reach storageHelper as code 44, which BackupHelper uses for
     * importing.
     */
    @Override
    public void launchDocument(Intent openIntent) {
        importLauncher.launch(openIntent);
    }

    /**
     * Returns false when no activity can handle the picker intent, so BackupHelper can fall back
     * to another path.
     */
    @Override
    public boolean launchSafPicker(Intent intent) {
        try {
            safLauncher.launch(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "cannot launch SAF", e);
            return false;
        }
    }

    /**
     * Applies both changes from the category-assignment UI to the word key: links are added first,
     * then removed.
     */
    @Override
    public void onCategoryAssigned(String key, ArrayList addedCategories,
                                   ArrayList removedCategories)
    {

        userDb.addWordToCategories(key, addedCategories);
        userDb.removeWordFromCategories(key, removedCategories);
    }

    /**
     * Results of this launcher reach storageHelper as code 42.
     */
    @Override
    public void launchFile(Intent openIntent) {
        openLauncher.launch(openIntent);
    }

    /**
     * Imports categories, word-category links and notes from a backup JSON object. Returns true,
     * and schedules a recreate, only when the backup holds at least one note row.
     */
    @Override
    public boolean importBackup(String content)
            throws org.json.JSONException {
        JSONObject topObject = new JSONObject(content);
        final long version = topObject.optLong("version");
        final String name = topObject.optString("name");
        final long backupTime = topObject.optLong("timestamp");

        // Category ids are local to each database. Rows are [oldId, name, creation, properties,
        // description].
        // After the category is added here, its new id is looked up by name and mapped from the
        // old one so word links below can be rewritten.
        Map<String, String> oldCategoryIds = new HashMap<>();
        // Bad rows are logged and skipped one at a time, so a malformed category does not stop the
        // rest of the import.
        JSONArray categories = topObject.optJSONArray("categories");
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                JSONArray category = categories.optJSONArray(i);
                try {
                    long creation = Long.parseLong(category.getString(2));
                    String categoryName = category.getString(1);
                    String properties = category.getString(3);
                    String description = category.getString(4);
                    userDb.addCategory(categoryName, creation, properties, description);
                    // The new id is read back by name after adding, so it is taken from this
                    // database whatever the old id was.
                    String newId = String.valueOf(userDb.getCategoryId(categoryName));
                    oldCategoryIds.put(category.getString(0), newId);
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        }
        JSONArray wordsCategories = topObject.optJSONArray("words_categories");
        // Link rows are [wordKey, oldCategoryId, third field, modification time]. The old category
        // id is swapped for the mapped new one before binding.
        if (wordsCategories != null && wordsCategories.length() > 0)
            userDb.importWordCategories(wordsCategories, (statement, row) -> {
                try {
                    long mTime = Long.parseLong(row.getString(3));
                    String catId = oldCategoryIds.get(row.getString(1));
                    // Links whose category was not imported above have no mapping and are skipped
                    // by returning false.
                    if (catId == null) {
                        Log.d(TAG, "decodeFile, found invalid cat_id: " + catId);
                        return false;
                    }
                    statement.bindString(1, row.getString(0));
                    statement.bindString(2, catId);
                    statement.bindString(3, row.getString(2));
                    statement.bindLong(4, mTime);
                    return true;
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
                return false;
            });
        // Note rows are [lang, key, time, then three more string fields], bound in that order into
        // the insert statement.
        JSONArray notes = topObject.optJSONArray("notes");
        if (notes != null && notes.length() > 0) {
            // Current time in seconds, the same unit used when notes are inserted elsewhere in
            // this class.
            long now = System.currentTimeMillis() / 1000;
            userDb.importNotes(notes, (statement, row) -> {
                try {
                    String lang = row.getString(0);
                    String key = row.getString(1);
                    // Only notes in the app's default language are imported, and an existing note
                    // with the same language and key is kept, not overwritten.
                    if (!Constants.defaultLanguage.equals(lang)
                            || userDb.hasNote(lang, key))
                        return false;
                    long mTime = Long.parseLong(row.getString(2));
                    // Times in the future are clamped to now, so a row stamped later than the
                    // present is stored with the present time.
                    if (mTime > now)
                        mTime = now;
                    statement.bindString(1, lang);
                    statement.bindString(2, key);
                    statement.bindLong(3, mTime);
                    statement.bindString(4, row.getString(3));
                    statement.bindString(5, row.getString(4));
                    statement.bindString(6, row.getString(5));
                    return true;
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
                return false;
            });
            // The recreate is posted instead of called directly, so it runs after the current call
            // returns and the list is rebuilt from the imported data.
            new Handler().postDelayed(this::recreate, 1);
            return true;
        } else
            return false;
    }

    /**
     * Writes categories, word-category links and notes into one JSON object; importBackup reads
     * back the same three array keys.
     */
    @Override
    public String encodeBackup() throws org.json.JSONException {
        // This may run before onCreate has opened the database, so the database is opened here
        // when needed.
        if (userDb == null)
            userDb = new UserDB(this);
        JSONObject topObject = new JSONObject();
        topObject.put("version", 1);
        topObject.put("name", getPackageName());
        // This timestamp is in milliseconds, while note and link times inside the backup are in
        // seconds.
        topObject.put("timestamp", Calendar.getInstance().getTimeInMillis());
        topObject.put("categories", userDb.exportCategories());
        topObject.put("words_categories", userDb.exportWordCategories(2));
        topObject.put("notes", userDb.exportNotes());
        return topObject.toString();
    }

    /**
     * Handles results from the note editor (8) and from the category manager (11); other codes go
     * to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 8) {
            if (resultCode == RESULT_OK) {
                String note = data.getStringExtra("note");
                String lang = data.getStringExtra("lang");
                String word = data.getStringExtra("word");
                // A non-empty result saves the note with the current time in seconds. An empty
                // result is treated as a request to delete the note.
                if (note != null && !note.isEmpty()) {
                    userDb.insertNote(lang, word, note, "", "",
                            System.currentTimeMillis() / 1000L);
                    String category = data.getStringExtra("category");
                    // The category name sent by the editor is turned into its id, and the link is
                    // stored under the same "lang|word" key format the list uses.
                    if (category != null && !category.isEmpty()) {
                        ArrayList categoryIds = new ArrayList<>();
                        categoryIds.add(userDb.getCategoryId(category));
                        userDb.addWordToCategories(lang+ '|' + word, categoryIds);
                    }
                    new Handler().postDelayed(this::recreate, 1);
                } else {
                    // After the delete, the activity closes if no notes remain under the current
                    // filter; otherwise it is rebuilt to drop the deleted row.
                    userDb.deleteNote(lang, word);
                    if (userDb.getNotesCount(currentCategory) == 0)
                        finish();
                    else
                        recreate();
                }
            }
        } else if (requestCode == 11) {
            // The category manager may have changed the categories, and the layout and chip menu
            // are chosen from them in onCreate, so the activity is recreated.
            if (resultCode == RESULT_OK) {
                recreate();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back always closes the activity. The callback registered in onCreate routes back presses
     * here.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * If the new configuration changes the R.bool.a value, the activity is recreated after a 1 ms
     * post so it can pick up layouts that depend on that value.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (largeScreen != getResources().getBoolean(R.bool.a))
            new Handler().postDelayed(this::recreate, 1);
    }

    /**
     * Orientation is requested before super.onCreate. The layout with the filter chip is used only
     * when categories exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        largeScreen = getResources().getBoolean(R.bool.a);

        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
        SelectColors.loadColors(prefs);
        // The stored orientation preference is applied only up to Android 9. On later versions,
        // and for "standard", the system default stays.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            String oPref = prefs.getString("orientation", "standard");
            if (oPref.equals("portrait")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (oPref.equals("landscape")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        super.onCreate(savedInstanceState);

        // Edge-to-edge is enabled only from Android 15, which matches the insets listener set
        // further down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            EdgeToEdge.enable(this,
                    SystemBarStyle.dark(Color.TRANSPARENT));
        }
        // Opens the shared static database that the rest of this class and AskDeleteAll_DF use.
        userDb = new UserDB(this);
        ArrayList categories = userDb.getCategories();
        setContentView(categories.isEmpty() ? R.layout.u
                : R.layout.v);
        setSupportActionBar(this.<Toolbar>findViewById(R.id.c1));
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(!ActionBarPolicy.isHomeAsUpHidden(this));
        }

        // The add button opens the editor with an empty note in the default language, pre-filled
        // with the active category only when the filter names one.
        View fab = this.<FloatingActionButton>findViewById(R.id.a);
        if (fab != null)
            fab.setOnClickListener(view -> {
                try {
                    Intent intent = new Intent(SelectNotes.this, EditNote.class);
                    intent.putExtra("note", "");
                    intent.putExtra("lang", Constants.defaultLanguage);
                    if (currentCategory != null && !currentCategory.isEmpty())
                        intent.putExtra("category", currentCategory);
                    editNoteLauncher.launch(intent);
                } catch (ActivityNotFoundException ignore) {
                }
            });

        // The chip and its popup exist only when there are categories, and the names are sorted so
        // menu order is alphabetical.
        if (!categories.isEmpty()) {
            Collections.sort(categories);
            String[] categoryNames = (String[]) categories.toArray(new String[0]);
            Chip chip = this.<Chip>findViewById(R.id.p);
            ColorStateList orig = chip.getChipBackgroundColor();
            chip.setOnClickListener(v -> {
                PopupMenu filterMenu = new PopupMenu(this, v);
                Menu menu = filterMenu.getMenu();
                // Menu ids 1 and 2 are fixed entries, and each category gets 3 plus its index.
                // With sorted names ["Food", "Travel"], id 4 maps to categoryNames[1], "Travel".
                menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.a));
                menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.t0));
                for (int i = 0; i < categoryNames.length; i++)
                    menu.add(Menu.NONE, 3 + i, Menu.NONE, categoryNames[i]);
                filterMenu.setOnMenuItemClickListener(item -> {
                    // An id outside the known range returns false and leaves the filter unchanged.
                    int id = item.getItemId();
                    if (id == 1) {
                        currentCategory = null;
                    } else if (id == 2) {
                        currentCategory = "";
                    } else if (id >= 3 && id < 3 + categoryNames.length)
                        currentCategory = categoryNames[id - 3];
                    else
                        return false;

                    refreshNotesList();
                    updateCategoryChip(chip, orig);
                    return true;
                });
                filterMenu.show();
            });

            // only restore current category if saved instance state exists and requested
            // category still exists (in case when a category has been deleted by user)
            if (savedInstanceState != null) {
                // The restore also applies to the empty-string filter, which is kept only if the
                // category list contains it; any other value that is not in the list becomes null.
                currentCategory = savedInstanceState.getString("currentCategory");
                if (currentCategory != null && !categories.contains(currentCategory))
                    currentCategory = null;

                updateCategoryChip(chip, orig);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Side and bottom padding from imeInsets go on the decor view. Only the top from bars goes
            // on the root view. Returning CONSUMED keeps the insets from being applied again by
            // child views.
            ViewCompat.setOnApplyWindowInsetsListener(
                    getWindow().getDecorView(),
                    (v, insets) -> {
                        androidx.core.graphics.Insets bars =
                                insets.getInsets(WindowInsetsCompat.Type.systemBars());
                        androidx.core.graphics.Insets imeInsets =
                                insets.getInsets(WindowInsetsCompat.Type.ime());
                        v.setPadding(imeInsets.left, v.getPaddingTop(), imeInsets.right,  imeInsets.bottom);
                        View root = v.findViewById(R.id.r0);
                        root.setPadding(
                                root.getPaddingLeft(), bars.top,
                                root.getPaddingRight(), root.getPaddingBottom());
                        return WindowInsetsCompat.CONSUMED;
                    });
        }
        // On a fresh start the filter is cleared, and a file opened from outside with ACTION_VIEW
        // is handed to storageHelper.
        if (savedInstanceState == null) {
            currentCategory = null;
            Intent intent = getIntent();
            String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();
                if (uri != null)
                    storageHelper.openUri(uri);
            }
        }
        // Routes system and gesture back presses to onBackPressed, which finishes the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressed();
            }
        });
    }

    /**
     * Sort and delete-selected are always shown as toolbar actions, and share is shown when there
     * is room.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.j, menu);

        menu.findItem(R.id.p0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.n0).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.findItem(R.id.Z).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Above Android 10 the import item's submenu is emptied, so selecting it goes straight to
        // the document picker in onOptionsItemSelected.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // clear the import submenu
            menu.findItem(R.id.g0).getSubMenu().clear();
        }

        return true;
    }

    /**
     * Unregisters every launcher registered at field initialisation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        importLauncher.unregister();
        openLauncher.unregister();
        safLauncher.unregister();
        editNoteLauncher.unregister();
    }

    /**
     * Each branch handles one toolbar or menu action and returns true. Unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // close current activity
            finish();
            return true;
        } else if (id == R.id.p0) {
            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
            boolean sorting = prefs.getBoolean("sorting_notes", true);
            boolean reverse = prefs.getBoolean("sorting_reverse_notes", false);
            // The result listener is registered with this activity as lifecycle owner before the
            // dialog is shown, and it passes the dialog's two booleans to saveSortPreferences.
            getSupportFragmentManager().setFragmentResultListener(
                    "sort_key", this, (requestKey, bundle) -> saveSortPreferences(bundle.getBoolean("alpha_sort"),
                            bundle.getBoolean("reverse_sort")));
            SortDialog.newInstance(sorting, reverse).show(getSupportFragmentManager(),
                    "sort_dialog");
            return true;
        } else if (id == R.id.n0) {
            // Sharing and delete-all show a short message instead of acting when the current
            // filter matches no notes.
            if (userDb.getNotesCount(currentCategory) > 0)
                shareNotes();
            else
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.u0), Snackbar.LENGTH_SHORT).show();
            return true;
        } else if (id == R.id.Y) {
            Intent manCat = new Intent(this, CategoryManager.class);
            if (currentCategory != null)
                manCat.putExtra("current_cat", currentCategory);
            // Started with code 11, so any category changes made there trigger a recreate in
            // onActivityResult.
            startActivityForResult(manCat, 11);
            return true;
        } else if (id == R.id.i0) {
            getSupportFragmentManager().setFragmentResultListener(
                    "category_key", this, (requestKey, bundle) -> {
                        String category = bundle.getString("category");
                        // A successful add recreates the activity, so the chip and menu include
                        // the new category. When addCategory returns false, a message is shown.
                        if (userDb.addCategory(category, System.currentTimeMillis()/1000L,"",""))
                            recreate();
                        else
                            Snackbar.make(findViewById(android.R.id.content),
                                    getString(R.string.e0),
                                    Snackbar.LENGTH_SHORT).show();
                    });
            // The new category's name comes back through the "category_key" fragment result
            // registered above.
            AddCategoryDialog.newInstance(null)
                    .show(getSupportFragmentManager(), "new_category_dialog");
            return true;
        } else if (id == R.id.V) {
            FlexListFragment notesList =
                    (FlexListFragment)
                            getSupportFragmentManager().findFragmentById(R.id.b1);
            notesList.assignCategory(currentCategory,this, getSupportFragmentManager(),
                    findViewById(android.R.id.content));
            return true;
        } else if (id == R.id.a0) {
            // The current filter is passed in the dialog's arguments, so only notes under that
            // filter are cleared.
            if (userDb.getNotesCount(currentCategory) > 0)
                AskDeleteAll_DF.newInstance(currentCategory)
                        .show(getSupportFragmentManager(), "deleteall");
            else
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.u0), Snackbar.LENGTH_SHORT).show();
            return true;
        } else if (id == R.id.Z) {
            FlexListFragment notesList =
                    (FlexListFragment)
                            getSupportFragmentManager().findFragmentById(R.id.b1);
            // The fragment removes the selected rows and returns the text shown in the Snackbar.
            String msg = notesList.deleteSelected();
            Snackbar.make(findViewById(android.R.id.content),
                    msg, Snackbar.LENGTH_SHORT).show();
            return true;
        } else if (id == R.id.c0) {
            // export all notes
            if (userDb.getNotesCount(null) > 0) {
                // Export counts notes with a null filter, so it covers every note. Up to Android
                // 10, or when exportDocument returns false, the file is shared through the app's
                // FileProvider instead.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
                        || !storageHelper.exportDocument(notesFileName)) {
                    storageHelper.shareFile(notesFileName, notesFileName,
                            "wellefen.pack.lang.en_US.FileProvider", R.mipmap.a);
                }
            } else
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.u0), Snackbar.LENGTH_SHORT).show();
            return true;
        } else if (id == R.id.h0) {
            // Restores from the same file name that export writes.
            storageHelper.restoreFile(notesFileName, notesFileName);
            return true;
        } else if (id == R.id.g0) {
            // On Android 10 and below this item keeps its submenu, so selecting it does nothing
            // here.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
                storageHelper.pickDocument(
                        "application/*", false);
            return true;
        } else if (id == R.id.d0) {
            storageHelper.restoreBackup();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs each time the menu is shown; invalidateOptionsMenu in saveSortPreferences triggers it
     * again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean all = currentCategory == null;
        // Export and import are offered only when no category filter is active.
        menu.findItem(R.id.c0).setVisible(all);
        menu.findItem(R.id.g0).setVisible(all);

        // Assigning a category is offered only when at least one category exists.
        boolean showMoveToCat = userDb.getCategoriesCount() > 0;
        menu.findItem(R.id.V).setVisible(showMoveToCat);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * BackupHelper gets the first chance at each permission result; codes it does not handle are
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (!storageHelper.handlePermissionsResult(requestCode, permissions, grantResults)) {
            Log.d(TAG, "unexpected request code:" + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Read back in onCreate, where a category that no longer exists is reset.
        savedInstanceState.putString("currentCategory", currentCategory);
    }

    /**
     * Confirmation dialog that clears the notes under one category filter and then closes the
     * hosting activity with RESULT_OK.
     */
    public static class AskDeleteAll_DF extends AppCompatDialogFragment {
        /**
         * The filter is stored in the fragment arguments, so it survives when the dialog fragment
         * is recreated.
         */
        public static AskDeleteAll_DF newInstance(String category) {
            AskDeleteAll_DF frag = new AskDeleteAll_DF();
            Bundle args = new Bundle();
            args.putString("category", category);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialAlertDialogBuilder builder =
                    new MaterialAlertDialogBuilder(requireActivity());
            // The dialog cannot be dismissed by tapping outside; only its two buttons close it.
            builder.setMessage(getString(R.string.n))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.U0), (d, id) -> {
                        Activity activity = getActivity();
                        // When getActivity() returns null, nothing is cleared.
                        if (activity != null) {
                            // Missing arguments give a null category, which is passed to
                            // clearNotes unchanged.
                            String category = (getArguments() == null ? null : getArguments().getString("category"));
                            // Uses the outer class's static database, which is opened in
                            // SelectNotes.onCreate.
                            userDb.clearNotes(category);
                            activity.setResult(RESULT_OK);
                            activity.finish();
                        } else
                            Log.i(TAG, "AskDeleteAll_DF.onClick: null getActivity()");
                    })
                    .setNegativeButton(getString(R.string.s0),
                            (d, id) -> d.cancel());
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
