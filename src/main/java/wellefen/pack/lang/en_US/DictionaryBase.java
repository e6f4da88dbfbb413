package wellefen.pack.lang.en_US;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.dialog.TtsSettingsDialog;
import app.locale.ActionBarPolicy;
import app.locale.AppUtils;
import app.locale.CrashReporter;
import common.BackupHelper;
import common.BackupHost;

import dictionary.DictMatch;
import dictionary.Dictionary;
import dictionary.PosIndex;
import dictionary.UserDB;
import dictionary.backend.Constants;
import dictionary.backend.DictionaryPagerAdapter;
import dictionary.backend.TTSEngine;
import dictionary.backend.TtsCommand;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.CharacterCodingException;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: the dictionary pages, search, history, links, the full backup and speech.
 * Pages: 0 home (or the error page), 1 character index, 2 + id one per word.
 */
public abstract class DictionaryBase extends AppCompatActivity implements BackupHost, TtsSettingsDialog.RetryListener
{
    private static final String assetBase = "file:///android_asset/";

    /** Folder of the backup files, shared by the list screens: Documents/wellefen (FileProvider "backups"). */
    public static String backupDir = new java.io.File(Environment.getExternalStorageDirectory(),
            Environment.DIRECTORY_DOCUMENTS + "/wellefen").getPath();

    // Usage counters, kept in the preferences; the home page and the debug info show them.
    public static int nStartups;
    public static int nNotesActivities;
    public static int nSwipes;
    public static int nCatActivities;

    /** Non-null marks a beta release: the home page then says so. */
    public static String translateTarget;

    public SharedPreferences prefs;
    public SearchView searchView;
    protected MenuItem searchMenuItem;
    protected DrawerLayout drawer;
    protected ActionBarDrawerToggle drawerToggle;
    /** The activity was started to show a word, or to open the search field. */
    protected boolean fromIntent, openSearchIntent;
    /** Shows the word of the current page; its tag holds "lang|word". */
    protected TextView headerView;
    protected final BackupHelper backupHelper = new BackupHelper(this, this, true, backupDir);
    protected final String backupFileName = "dict_" + Constants.defaultLanguage + ".backup.z";

    public String lastLookup;
    public boolean searchHasFocus;
    /** [headword, anchor] to jump to once that word's page has loaded. */
    public String[] pendingAnchor;
    public boolean rtl;
    /** Section labels "Title=Label" the entries show in place of the titles; none by default. */
    public String[] customLabels;
    public TTSEngine ttsEngine;
    public ActionMode actionMode;

    private UserDB userDb;
    private DictionaryPagerAdapter pagerAdapter;

    private final ActivityResultLauncher<Intent> listLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onListResult(result.getResultCode(), result.getData()));
    private final ActivityResultLauncher<Intent> documentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> backupHelper.handleActivityResult(44, result.getResultCode(), result.getData()));
    private final ActivityResultLauncher<Intent> fileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> backupHelper.handleActivityResult(42, result.getResultCode(), result.getData()));
    private final ActivityResultLauncher<Intent> pickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> backupHelper.handleActivityResult(43, result.getResultCode(), result.getData()));

    public static String getVersion()
    {
        return "9.5.1-1jwz3";
    }

    /**
     * Appends the debug info of the credits screen, one item per separator.
     */
    public static void appendSystemInfo(Context context, StringBuilder sb, String sep, long loadTime,
                                        TTSEngine.TtsState ttsState, boolean hwAccel)
    {
        sb.append(context.getPackageName()).append(' ').append(getVersion()).append(sep)
                .append("Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(')').append(sep)
                .append("device=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(sep)
                .append("words=").append(Dictionary.getWordCount()).append(", error code=").append(Dictionary.errorCode).append(sep)
                .append("load time=").append(loadTime).append(" ms").append(sep)
                .append("tts=").append(ttsState).append(sep)
                .append("hw acceleration=").append(hwAccel).append(sep)
                .append("startups=").append(nStartups).append(", swipes=").append(nSwipes)
                .append(", notes=").append(nNotesActivities).append(", categories=").append(nCatActivities);
    }

    /**
     * @param speech drop the parts marked not to be read aloud (&lt;silence&gt;)
     * @return the text of an HTML page, a line per block
     */
    public static String toPlainText(String html, boolean speech)
    {
        if(speech)
            html = html.replaceAll("(?is)<silence>.*?</silence>", "");
        return html.replaceAll("(?is)<(style|script)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>|</(p|div|li|h[1-6]|tr|dt|dd|legend|fieldset)>", "\n")
                .replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    /** @return the style rules of the pages in the colours of the theme in use */
    public static String buildStyleSheet(SharedPreferences prefs, Resources res)
    {
        int[] colors = SelectColors.getColors(prefs, res);
        String text = String.format("#%06X", colors[1] & 0xFFFFFF);
        return "body{background-color:" + String.format("#%06X", colors[0] & 0xFFFFFF) + ";color:" + text
                + ";margin:8px;overflow-wrap:break-word}a{color:" + (SelectColors.isDarkTheme(prefs, res) ? "#8AB4F8" : "#1A0DAB")
                + "}fieldset{border:1px solid " + text + "}";
    }

    public static StringBuilder buildHtmlPage(String html, boolean rtl, String styleSheet, Context context)
    {
        StringBuilder page = new StringBuilder(html.length() + styleSheet.length() + 200);
        page.append("<html lang=\"").append(Constants.defaultLocale.getLanguage())
                .append("\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><style>")
                .append(styleSheet).append("</style></head><body").append(rtl ? " dir=\"rtl\">" : ">")
                .append(html).append("</body></html>");
        return page;
    }

    /**
     * Opens the note editor for the entry "lang|word"; a null key (no entry shown yet) does nothing.
     */
    public static void openEditNote(UserDB db, Object key, Activity activity, ActivityResultLauncher<Intent> launcher)
    {
        if(!(key instanceof String) || ((String) key).indexOf('|') < 0)
            return;
        String entry = (String) key;
        String lang = entry.substring(0, entry.indexOf('|'));
        String word = entry.substring(entry.indexOf('|') + 1);
        Intent intent = new Intent(activity, EditNote.class);
        intent.putExtra("lang", lang);
        intent.putExtra("word", word);
        intent.putExtra("note", db.getNote(lang, word));
        launcher.launch(intent);
    }

    /**
     * The colour picker of ChangeColors' row pickerId (1 for the list's first row): the row stays
     * highlighted, and the colour tapped is stored as the int preference "color_" + pickerId.
     */
    public static DialogFragment newColorPickerDialog(int titleRes, ListView list, int pickerId)
    {
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setItemChecked(pickerId - 1, true);
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("picker", pickerId);
        dialog.setArguments(args);
        return dialog;
    }

    /** A grid of colour swatches; a tap stores its colour and closes the dialog. */
    public static class ColorPickerDialog extends DialogFragment
    {
        private static final int[] swatches = {Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE,
                Color.RED, 0xFFFF9800, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, 0xFF9C27B0, Color.MAGENTA};

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Context context = requireContext();
            String key = "color_" + requireArguments().getInt("picker");
            int size = (int) (48 * getResources().getDisplayMetrics().density);
            GridLayout grid = new GridLayout(context);
            grid.setColumnCount(4);
            for(int color : swatches) {
                View swatch = new View(context);
                swatch.setBackgroundColor(color);
                swatch.setContentDescription(String.format("#%08X", color));
                swatch.setOnClickListener(v -> {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, color).apply();
                    dismiss();
                });
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = params.height = size;
                params.setMargins(size / 8, size / 8, size / 8, size / 8);
                grid.addView(swatch, params);
            }
            return new AlertDialog.Builder(context).setTitle(requireArguments().getInt("title")).setView(grid).create();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SelectColors.loadColors(prefs);
        super.onCreate(savedInstanceState);
        CrashReporter.installCrashHandler(this);
        setContentView(R.layout.dictionary_view);
        setSupportActionBar(findViewById(R.id.c1));
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(!ActionBarPolicy.isHomeAsUpHidden(this));
        headerView = findViewById(R.id.header);
        rtl = AppUtils.isRtl(this);
        userDb = new UserDB(this);
        // The counters live in the preferences; a launcher start counts as a start-up.
        boolean started = savedInstanceState == null && Intent.ACTION_MAIN.equals(getIntent().getAction());
        nStartups = Math.max(nStartups, prefs.getInt("n_startups", 0)) + (started ? 1 : 0);
        nNotesActivities = Math.max(nNotesActivities, prefs.getInt("n_notes", 0));
        nSwipes = Math.max(nSwipes, prefs.getInt("n_swipes", 0));
        nCatActivities = Math.max(nCatActivities, prefs.getInt("n_categories", 0));
        try {
            Dictionary.loadDictionary(this, "wellefen.pack.lang.en_US");
        } catch(IOException e) {
            // The error code stays set, so the home page shows the error page.
            CrashReporter.reportException(this, "wellefen.pack.lang.en_US-" + getVersion(), e);
        }
        ShowCredits.loadTime = Dictionary.loadMillis;
        ttsEngine = new TTSEngine(this, null);
        ViewPager pager = findViewById(R.id.pager);
        pagerAdapter = new DictionaryPagerAdapter(pager, Dictionary.getWordCount() + 2, true, this, userDb);
        // The home view exists before any jump to a word, so the pager never builds it while adding pages.
        pagerAdapter.showHome(false);
        // The page hints, once shown, also turn the page.
        ((ViewStub) findViewById(R.id.next_hint_stub)).setOnInflateListener(
                (stub, view) -> view.setOnClickListener(v -> pagerAdapter.scrollPage(true)));
        ((ViewStub) findViewById(R.id.prev_hint_stub)).setOnInflateListener(
                (stub, view) -> view.setOnClickListener(v -> pagerAdapter.scrollPage(false)));
        if(savedInstanceState != null)
            pagerAdapter.setCurrentPage(savedInstanceState.getInt("page"), false);
        else
            handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * SEARCH with "query" (and the key's "language"), or a search suggestion, whose data is the
     * provider's URI of the entry. A search without a word opens the search field.
     */
    private void handleIntent(Intent intent)
    {
        String action = intent.getAction();
        ShowCredits.intentAction = action;
        ShowCredits.intentData = intent.getDataString();
        if(!Intent.ACTION_SEARCH.equals(action) && !Intent.ACTION_VIEW.equals(action))
            return;
        String query = intent.getStringExtra(SearchManager.QUERY);
        if(intent.getData() != null)
            try(Cursor cursor = getContentResolver().query(intent.getData(), null, null, null, null)) {
                if(cursor != null && cursor.moveToFirst())
                    query = cursor.getString(0);
            } catch(RuntimeException e) {
                Log.d("DictionaryBase", "suggestion " + intent.getData(), e);
            }
        if(query == null || query.trim().isEmpty()) {
            openSearchIntent = true;
            return;
        }
        fromIntent = true;
        String language = intent.getStringExtra("language");
        // A key of another language has no entry in this dictionary.
        if(language != null && !language.equals(Constants.defaultLanguage))
            showNotFound(query.trim());
        else
            lookupWord(query.trim(), true);
    }

    /**
     * Shows the entry of a word ("@random@" for a random one), or a page with similar words.
     *
     * @param addToHistory record the entry in the history
     */
    public void lookupWord(String word, boolean addToHistory)
    {
        lastLookup = word;
        searchHasFocus = searchView != null && searchView.hasFocus();
        if(Dictionary.getWordCount() == 0) {
            goHome();
            return;
        }
        PosIndex entry;
        try {
            entry = Dictionary.lookupEntry(word, this);
        } catch(CharacterCodingException e) {
            entry = null;
        }
        if(entry == null) {
            // A form such as "houses" shows its entry through the redirect index, as the provider does.
            DictMatch match = Dictionary.getRedirect(word);
            if(match != null && match.entryIndices != null)
                entry = Dictionary.newWordPointer(match.entryIndices[0]);
        }
        if(entry == null) {
            showNotFound(word);
            return;
        }
        String headWord = Dictionary.getWordText(entry).toString();
        if(addToHistory) {
            userDb.insertHistory(Constants.defaultLanguage + "|" + headWord, System.currentTimeMillis() / 1000);
            userDb.trimHistory(Integer.parseInt(prefs.getString("history_size", "100")));
        }
        if(entry.count < Dictionary.getWordCount()) {
            pagerAdapter.setCurrentPage(entry.count + 2, false);
            return;
        }
        // A patch entry has no page of its own: it is shown on the home position.
        try {
            StringBuilder html = new StringBuilder(128);
            boolean expand = prefs.getBoolean("expandall", false);
            Dictionary.appendWordHtml(html, this, entry, false, true, expand ? null : getString(R.string.expand_label), prefs,
                    getResources().getBoolean(R.bool.full_version), getString(R.string.entry_label), customLabels,
                    getString(R.string.entry_suffix), SelectColors.isDarkTheme(prefs, getResources()), !expand);
            String note = userDb.getNote(Constants.defaultLanguage, headWord);
            pagerAdapter.showHtml(note == null ? html.toString() : appendNote(html, note), rtl);
            setHeaderWord(headWord);
        } catch(IOException e) {
            CrashReporter.reportException(this, "wellefen.pack.lang.en_US-" + getVersion(), e);
        }
    }

    private void showNotFound(String word)
    {
        StringBuilder html = new StringBuilder("<h3>").append(getString(R.string.base_not_found, TextUtils.htmlEncode(word))).append("</h3>");
        StringBuilder similar = Dictionary.findSimilarWords(word);
        if(similar != null && similar.length() > 0)
            for(String s : similar.toString().split("\\|"))
                try {
                    html.append("<a href=\"word://").append(URLEncoder.encode(s, "UTF-8")).append("\">")
                            .append(TextUtils.htmlEncode(s)).append("</a><br>");
                } catch(UnsupportedEncodingException ignored) {
                }
        pagerAdapter.showHtml(html.toString(), rtl);
        setHeaderWord(null);
    }

    protected void goHome()
    {
        pagerAdapter.showHome(true);
    }

    /**
     * Follows a link: "word://word#Section" shows a word's entry (at that section),
     * "conj://lang/lemma/modifier" opens the conjugation, and a web address goes to another app.
     *
     * @return false when the WebView is to follow the link itself (one within the page)
     */
    public boolean handleUrl(String url)
    {
        try {
            if(url.startsWith("word://")) {
                String target = url.substring(7);
                int hash = target.indexOf('#');
                String word = URLDecoder.decode(hash < 0 ? target : target.substring(0, hash), "UTF-8");
                if(hash >= 0)
                    pendingAnchor = new String[]{word, target.substring(hash + 1)};
                lookupWord(word, true);
            } else if(url.startsWith("conj://")) {
                String decoded = URLDecoder.decode(url.substring(7), "UTF-8");
                int lemmaStart = decoded.indexOf('/');
                int modifStart = decoded.indexOf('/', lemmaStart + 1);
                Intent intent = new Intent(this, MainConjugator.class);
                intent.putExtra("lang", decoded.substring(0, lemmaStart));
                intent.putExtra("lemma", decoded.substring(lemmaStart + 1, modifStart));
                intent.putExtra("modifier", decoded.substring(modifStart + 1));
                startActivity(intent);
            } else if(url.startsWith(assetBase))
                return false;
            else
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch(UnsupportedEncodingException | IllegalArgumentException | ActivityNotFoundException e) {
            Log.d("DictionaryBase", "handleUrl: " + url, e);
        }
        return true;
    }

    private void onListResult(int resultCode, Intent data)
    {
        if(resultCode == 2 && data != null && data.getStringExtra("key") != null) {
            String key = data.getStringExtra("key");
            lookupWord(key.substring(key.indexOf('|') + 1), true);
        } else if(resultCode == 3 && data != null && data.getStringExtra("url") != null)
            handleUrl(data.getStringExtra("url"));
        else if(resultCode == 4)
            userDb.deleteAllHistory();
        else if(resultCode == RESULT_OK) // bookmarks or notes changed
            pagerAdapter.notifyDataSetChanged();
    }

    protected void openSettings()
    {
        startActivity(new Intent(this, PreferencesTTS.class));
    }

    protected void openHistory()
    {
        listLauncher.launch(new Intent(this, SelectHistory.class));
    }

    protected void openBookmarks()
    {
        listLauncher.launch(new Intent(this, SelectBookmarks.class));
    }

    protected void openNotes()
    {
        nNotesActivities++;
        listLauncher.launch(new Intent(this, SelectNotes.class));
    }

    /**
     * Shows the action button of setting "mainfab_action" ("null" hides it); a tap does what the
     * code names.
     */
    protected void showActionButton()
    {
        final String action = prefs.getString("mainfab_action", "null");
        FloatingActionButton fab = findViewById(R.id.fab);
        int[] icons = {0, R.drawable.ic_search, R.drawable.ic_random, R.drawable.ic_history, R.drawable.ic_bookmark,
                R.drawable.ic_note, R.drawable.ic_camera};
        int index = Arrays.asList(getResources().getStringArray(R.array.b)).indexOf(action);
        fab.setVisibility(index > 0 ? View.VISIBLE : View.GONE);
        if(index <= 0)
            return;
        fab.setImageResource(icons[index]);
        fab.setContentDescription(getResources().getStringArray(R.array.a)[index]);
        fab.setOnClickListener(v -> {
            if(action.equals("search")) {
                if(searchMenuItem != null)
                    searchMenuItem.expandActionView();
                else
                    onSearchRequested();
            } else if(action.equals("random"))
                lookupWord("@random@", true);
            else if(action.equals("history"))
                openHistory();
            else if(action.equals("bookmarks"))
                openBookmarks();
            else if(action.equals("notes"))
                openNotes();
            else {
                // "camera": the text-recognition app, when it is installed
                Intent ocr = getPackageManager().getLaunchIntentForPackage("wellefen.plugin.ocr");
                if(ocr != null)
                    startActivity(ocr);
            }
        });
    }

    /** Writes the full backup: to a document on Android 11 and later, else to a shared file. */
    protected void exportBackup(BackupHelper helper)
    {
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || !helper.exportDocument(backupFileName))
            helper.shareFile(backupFileName, backupFileName, "wellefen.pack.lang.en_US.FileProvider", R.mipmap.ic_launcher);
    }

    /** @return the page shown when the dictionary did not load, with its error code */
    public String buildFooter()
    {
        StringBuilder html = new StringBuilder("<h3>").append(getString(R.string.error_message)).append("</h3>");
        Dictionary.appendStatistics(this, html);
        return html.append(getString(R.string.error_details)).append("<br><small>").append(getVersion()).append("</small>").toString();
    }

    public void setHeaderWord(String word)
    {
        headerView.setTag(word == null ? null : Constants.defaultLanguage + "|" + word);
        headerView.setText(word);
        headerView.setVisibility(word == null ? View.GONE : View.VISIBLE);
    }

    /**
     * @return the entry with the user's note below it or, by pref "note_position", above it; the
     * builder stays as it was
     */
    public String appendNote(StringBuilder html, String note)
    {
        String field = "<fieldset><legend>" + getString(R.string.note) + "</legend>"
                + note.replaceAll("<.+?>", "").replace("\n", "<br>") + "</fieldset><br>";
        return prefs.getString("note_position", "footer").equals("footer") ? html + field : field + html;
    }

    /** Reads an entry aloud, its note included; the caller has made sure the engine is ready. */
    public void speak(String word, String html, String note)
    {
        String text = note == null ? html : html + "\n\n" + getString(R.string.note) + "\n" + note;
        ttsEngine.speak(word, toPlainText(text, true).split("\n+"));
    }

    /** Speaks a text; until the engine is ready it waits in the engine's queue. */
    public void enqueueTts(TtsCommand command)
    {
        if(ttsEngine.ensureReady(prefs) || ttsEngine.getState() == TTSEngine.TtsState.initializing)
            ttsEngine.enqueue(command);
    }

    @Override
    public void onRetry()
    {
        ttsEngine.retry();
    }

    /**
     * The character index page: a grid of the dictionary's initials, each opening the word list
     * from there.
     */
    public RecyclerView createCharIndex(Context context, ViewGroup parent, char[] chars)
    {
        final char[] keys = chars == null ? new char[0] : chars;
        final int textColor = SelectColors.getColors(prefs, getResources())[1];
        RecyclerView view = new RecyclerView(context);
        view.setLayoutManager(new GridLayoutManager(context, 5));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType)
            {
                TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(24);
                cell.setPadding(0, 24, 0, 24);
                cell.setTextColor(textColor);
                return new RecyclerView.ViewHolder(cell) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
                String initial = String.valueOf(keys[position]);
                ((TextView) holder.itemView).setText(initial);
                holder.itemView.setOnClickListener(v -> {
                    Intent intent = new Intent(DictionaryBase.this, ShowList.class);
                    intent.putExtra("typelist", 3);
                    intent.putExtra("initial", initial);
                    intent.putExtra("keyset", keys);
                    intent.putExtra("title", initial);
                    listLauncher.launch(intent);
                });
            }

            @Override
            public int getItemCount()
            {
                return keys.length;
            }
        });
        return view;
    }

    /**
     * A text selection in a page gets the menu that the pager adapter handles, with the apps that
     * process text in its group.
     */
    @Override
    public void onActionModeStarted(ActionMode mode)
    {
        if(getCurrentFocus() instanceof WebView) {
            actionMode = mode;
            Menu menu = mode.getMenu();
            menu.clear();
            mode.getMenuInflater().inflate(R.menu.text_selection, menu);
            Intent processText = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain");
            for(ResolveInfo info : getPackageManager().queryIntentActivities(processText, 0))
                menu.add(R.id.menu_group_process_text, Menu.NONE, 100, info.loadLabel(getPackageManager()))
                        .setIntent(new Intent(processText).setClassName(info.activityInfo.packageName, info.activityInfo.name)
                                .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true));
            for(int i = 0; i < menu.size(); i++)
                menu.getItem(i).setOnMenuItemClickListener(pagerAdapter);
        }
        super.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode)
    {
        actionMode = null;
        super.onActionModeFinished(mode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if(!backupHelper.handlePermissionsResult(requestCode, permissions, grantResults))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("page", pagerAdapter.currentPageIndex());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A setting changed on the settings screen shows on return.
        showActionButton();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ShowCredits.ttsState = ttsEngine.getState();
        prefs.edit().putInt("n_startups", nStartups).putInt("n_notes", nNotesActivities)
                .putInt("n_swipes", nSwipes).putInt("n_categories", nCatActivities).apply();
    }

    @Override
    protected void onDestroy()
    {
        pagerAdapter.destroyWebViews();
        ttsEngine.shutdown();
        super.onDestroy();
    }

    @Override
    public void launchDocument(Intent intent)
    {
        documentLauncher.launch(intent);
    }

    @Override
    public void launchFile(Intent intent)
    {
        fileLauncher.launch(intent);
    }

    @Override
    public boolean launchSafPicker(Intent intent)
    {
        try {
            pickerLauncher.launch(intent);
            return true;
        } catch(ActivityNotFoundException e) {
            return false;
        }
    }

    /** The full backup: history, bookmarks, notes and categories. */
    @Override
    public String encodeBackup() throws JSONException
    {
        JSONObject root = new JSONObject();
        root.put("version", 1);
        root.put("name", getPackageName());
        root.put("timestamp", System.currentTimeMillis());
        root.put("history", new JSONArray(userDb.getHistory(true)));
        root.put("bookmarks", new JSONArray(userDb.getBookmarks(true, null)));
        root.put("notes", userDb.exportNotes());
        root.put("categories", userDb.exportCategories());
        root.put("words_categories", userDb.exportWordCategories(0));
        return root.toString();
    }

    /**
     * Adds a full backup to what is stored; entries already there are kept, times from the
     * future become now.
     */
    @Override
    public boolean importBackup(String data) throws JSONException
    {
        JSONObject root = new JSONObject(data);
        long now = System.currentTimeMillis() / 1000;
        // Category ids belong to a database: each category is added by name and its links follow
        // the id it gets here.
        HashMap<String, String> ids = new HashMap<>();
        JSONArray categories = root.optJSONArray("categories");
        for(int i = 0; categories != null && i < categories.length(); i++) {
            // A malformed category is skipped, as the list screens do.
            JSONArray category = categories.optJSONArray(i);
            if(category == null || category.isNull(0) || category.isNull(1))
                continue;
            userDb.addCategory(category.optString(1), category.optLong(2), category.optString(3), category.optString(4));
            ids.put(category.optString(0), String.valueOf(userDb.getCategoryId(category.optString(1))));
        }
        JSONArray links = root.optJSONArray("words_categories");
        if(links != null)
            userDb.importWordCategories(links, (statement, row) -> {
                String id = row == null ? null : ids.get(row.optString(1));
                if(id == null)
                    return false;
                statement.bindString(1, row.optString(0));
                statement.bindString(2, id);
                statement.bindString(3, row.optString(2));
                statement.bindLong(4, row.optLong(3));
                return true;
            });
        JSONArray bookmarks = root.optJSONArray("bookmarks");
        if(bookmarks != null)
            userDb.importBookmarks(bookmarks, (statement, item) -> {
                int bar = item.lastIndexOf('|');
                try {
                    if(bar < 0 || item.length() >= 160 || !item.startsWith(Constants.defaultLanguage) || userDb.hasBookmark(item.substring(0, bar)))
                        return false;
                    statement.bindLong(2, Math.min(now, Long.parseLong(item.substring(bar + 1))));
                } catch(NumberFormatException e) {
                    return false;
                }
                statement.bindString(1, item.substring(0, bar));
                return true;
            });
        JSONArray notes = root.optJSONArray("notes");
        if(notes != null)
            userDb.importNotes(notes, (statement, row) -> {
                if(row == null || !Constants.defaultLanguage.equals(row.optString(0)) || userDb.hasNote(row.optString(0), row.optString(1)))
                    return false;
                statement.bindString(1, row.optString(0));
                statement.bindString(2, row.optString(1));
                statement.bindLong(3, Math.min(now, row.optLong(2)));
                statement.bindString(4, row.optString(3));
                statement.bindString(5, row.optString(4));
                statement.bindString(6, row.optString(5));
                return true;
            });
        boolean history = SelectHistory.importHistory(root.optJSONArray("history"), userDb, this);
        pagerAdapter.notifyDataSetChanged();
        return history || (bookmarks != null && bookmarks.length() > 0) || (notes != null && notes.length() > 0)
                || (categories != null && categories.length() > 0);
    }

    @Override
    public String getAppTitle()
    {
        return getString(R.string.J);
    }
}
