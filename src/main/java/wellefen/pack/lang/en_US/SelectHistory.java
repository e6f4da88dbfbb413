/*
 * Shows the user's saved lookup history in a list fragment and lets the user sort, share, delete,
 * export and import it. History entries are strings split on '|': the second field is the text
 * that is shown, sorted and shared, and the part before the last '|' is the key used by the
 * database. The static database field is set in onCreate and shared by the static helpers. The
 * sort choice is stored in two preferences that saveSortOrder writes and that both updateKeys and
 * shareHistory read. File work goes through BackupHelper, which starts pickers through this
 * activity's three launchers and gets the results back, while encodeBackup and importBackup turn
 * the history into JSON and back.
 */
package wellefen.pack.lang.en_US;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import app.dialog.SortDialog;

import app.locale.ActionBarPolicy;
import common.BackupHost;
import app.locale.CrashReporter;
import app.ui.dialog.MaterialAlertDialogBuilder;
import common.BackupHelper;

import com.google.android.material.snackbar.Snackbar;

import dictionary.Dictionary;
import dictionary.UserDB;
import dictionary.backend.Constants;
import dictionary.backend.FlexListFragment;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SelectHistory extends AppCompatActivity implements BackupHost, FlexListFragment.FlexListener {

    
    /**
     * Layout flag read in onCreate; onConfigurationChanged compares against it to decide whether
     * the activity must be recreated.
     */
    private boolean tabletLayout;
    private final BackupHelper fileManager = new BackupHelper(this, this, false, DictionaryBase.backupDir);
    /**
     * Each launcher passes its result to fileManager with a fixed request code: 44 here, 42 for
     * export and 43 for the picker. Because they are registered as field initializers,
     * registration happens before the activity starts, as AndroidX requires.
     */
    private final ActivityResultLauncher<Intent> importLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> fileManager.handleActivityResult(44, result.getResultCode(),
                    result.getData()));
    private final ActivityResultLauncher<Intent> exportLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> fileManager.handleActivityResult(42, result.getResultCode(),
                    result.getData()));
    private final ActivityResultLauncher<Intent> pickFileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> fileManager.handleActivityResult(43, result.getResultCode(),
                    result.getData()));

    /**
     * Passed as both names to exportDocument, shareFile and restoreFile, so every backup path uses
     * the same name.
     */
    private static final String historyKey = "dict_" + Constants.defaultLanguage + ".history";

    /**
     * Confirmation for "delete all". The deletion is not done here: on "yes" the activity returns
     * result code 4 to whoever started it and closes.
     */
    public static class AskDeleteAll_DF extends AppCompatDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
            builder.setMessage(getString(R.string.delete_all_confirm))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), (d, id) -> {
                        Activity act = getActivity();
                        // The fragment can be detached by the time the button is pressed, so a
                        // missing activity just logs and does nothing.
                        if (act == null) {
                            Log.i("SelectHistory", "AskDeleteAll_DF.onClick: null getActivity()");
                            return;
                        }
                        act.setResult(4);
                        act.finish();
                    })
                    .setNegativeButton(getString(R.string.cancel), (d, id) -> d.cancel());
            return builder.create();
        }
    }

    
    /**
     * Returns false for a null or empty array. It returns true for any non-empty array, even when
     * every item in it was rejected.
     */
    public static boolean importHistory(JSONArray historyList, UserDB database, Context context)
            throws JSONException
    {
        if (historyList == null)
            return false;

        if (historyList.length() > 0) {
            // The current time in seconds is the upper limit for imported dates. Any item dated
            // later than now is stored with now.
            long timeNow = System.currentTimeMillis()/1000;
            database.importHistory(historyList, (statement, item) -> {
                // Items of 160 or more characters, and items that do not start with the default
                // language, are logged and skipped.
                if (item.length() >= 160 || !item.startsWith(Constants.defaultLanguage)) {
                    Log.w("SelectHistory", "decodeFile, invalid history item found: " + item);
                    return false;
                }

                // The part before the last '|' is the key and the part after it is the date. An
                // item without '|' makes substring(0, -1) throw, and a non-numeric date makes
                // parseLong throw.
                int delim = item.lastIndexOf('|');
                String key = item.substring(0, delim);
                // Entries already in the database are skipped, so importing the same file twice
                // adds nothing.
                if (database.hasHistory(key)) {
                    return false; // already exists
                }

                long dateAdded = Long.parseLong(item.substring(delim+1));
                if (dateAdded > timeNow) {
                    dateAdded = timeNow;
                }

                // Only a true return comes with both statement parameters bound (key, then date).
                statement.bindString(1, key);
                statement.bindLong(2, dateAdded);
                return true;
            });

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The limit preference is stored as a string, default "100". After the merge,
            // trimHistory cuts the history back to that size.
            int historyLimit = Integer.parseInt(preferences.getString("history_size", "100"));
            database.trimHistory(historyLimit);
            return true;
        }

        return false;
    }

    /**
     * Reads from the static database, so onCreate or encodeBackup must have set it first. Without
     * name sorting, the order is whatever getHistory(true) returns. Reversal is applied after
     * either order.
     */
    private static ArrayList loadSortedHistory(boolean sortByName, boolean reverseOrder, Context context)
    {
        ArrayList<String> history;
        history = database.getHistory(true);
        if (sortByName) {
            // @formatter:off
            Collections.sort(history, (key1, key2) -> {
                String[] split1 = key1.split("\\|");
                String[] split2 = key2.split("\\|");

                // NFD splits accented letters into a base letter plus a combining mark, so "école"
                // sorts among the "e" words instead of after "z".
                String strA = Normalizer.normalize(split1[1], Normalizer.Form.NFD);
                String strB = Normalizer.normalize(split2[1], Normalizer.Form.NFD);
                int compareVal = strA.compareToIgnoreCase(strB);
                // On a case-insensitive tie, the case-sensitive comparison runs in reverse. For
                // "apple" against "Apple", "Apple".compareTo("apple") is negative, so the
                // lowercase "apple" comes first.
                if (compareVal == 0)
                    return strB.compareTo(strA);

                return strA.compareToIgnoreCase(strB);
            });
            // @formatter:on
        }

        if (reverseOrder)
            Collections.reverse(history);

        return history;
    }

    /**
     * Static and shared by all instances and the static helpers. Each onCreate replaces it.
     */
    private static UserDB database;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        tabletLayout = getResources().getBoolean(R.bool.tablet_layout);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SelectColors.loadColors(prefs);
        // The orientation preference is applied only up to Android P. On newer releases it is
        // ignored.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            String orientation = prefs.getString("orientation", "standard");
            if (orientation.equals("portrait"))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else if (orientation.equals("landscape"))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        super.onCreate(savedInstanceState);
        CrashReporter.installCrashHandler(this);

        // Edge-to-edge drawing is turned on only from API 35. The insets listener below is
        // registered under the same check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT));

        setContentView(R.layout.activity_history);

        database = new UserDB(this);

        // With an empty dictionary the dictionary panel is hidden. The null check covers layouts
        // that have no such panel.
        if (Dictionary.getWordCount() == 0 && findViewById(R.id.dictionary_panel) != null)  // safety _if_
            findViewById(R.id.dictionary_panel).setVisibility(View.INVISIBLE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(!ActionBarPolicy.isHomeAsUpHidden(this));
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, windowInsets) -> {
                Insets statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
                // The root keeps its own top padding and takes the keyboard insets on the other
                // sides. The app bar then takes the system-bar top inset. Returning CONSUMED stops
                // the insets from reaching child views.
                v.setPadding(imeInsets.left, v.getPaddingTop(), imeInsets.right, imeInsets.bottom);
                v = v.findViewById(R.id.app_bar);
                v.setPadding(v.getPaddingLeft(), statusBarInsets.top, v.getPaddingRight(),
                        v.getPaddingBottom());
                return WindowInsetsCompat.CONSUMED;
            });
        }

        // A VIEW intent's file is opened only on first creation, so recreating the activity after
        // rotation does not open it again.
        if (savedInstanceState == null) { // 1st creation
            Intent intent = getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri uri = intent.getData();
                if (uri != null) {
                    fileManager.openUri(uri);
                }
            }
        }
    }



    
    @Override
    public int getThemeColor() { return R.color.history_theme; }


    // @formatter:off

    @Override
    public int getItemLayout(boolean twoPane) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The layout that shows timestamps is used unless the preference turns it off. The twoPane
        // argument is not used.
        return prefs.getBoolean("history_show_timestamp", true)
                ? R.layout.history_item_timestamp
                : R.layout.history_item;
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history, menu);

        MenuItem action_sort = menu.findItem(R.id.action_sort);
        MenuItem action_share = menu.findItem(R.id.action_share);
        MenuItem action_del = menu.findItem(R.id.action_delete_selected);
        action_sort.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        action_share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        action_del.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // on these versions the item opens the document picker instead of its submenu
            SubMenu openSubMenu = menu.findItem(R.id.action_open).getSubMenu();
            openSubMenu.clear();
        }

        return true;
    }

    
    @Override
    public void onDestroy() {
        // The launchers are unregistered when the activity is destroyed. A new instance registers
        // fresh ones through its field initializers.
        super.onDestroy();

        importLauncher.unregister();
        exportLauncher.unregister();
        pickFileLauncher.unregister();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_sort) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The dialog starts with the stored choices selected. The listener is registered again
            // on each tap under the same key, is bound to this activity's lifecycle, and saves
            // whatever the dialog returns.
            boolean oldSortAlpha = prefs.getBoolean("sorting_hist", false);
            boolean oldSortReverse = prefs.getBoolean("sorting_reverse_hist", false);
            getSupportFragmentManager().setFragmentResultListener("sort_key", this, (requestKey, data) -> {
                boolean alphaSort = data.getBoolean("alpha_sort");
                boolean reverseSort = data.getBoolean("reverse_sort");
                saveSortOrder(alphaSort, reverseSort);
            });

            SortDialog sortDialog = SortDialog.newInstance(oldSortAlpha, oldSortReverse);
            sortDialog.show(getSupportFragmentManager(), "sort_dialog");
            return true;
        }
        if (id == R.id.action_share) {
            // Share, delete-all and export all check that the history is not empty first, and show
            // a "history empty" snackbar otherwise.
            if (database.getHistoryCount() > 0)
                shareHistory();
            else
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.history_empty), Snackbar.LENGTH_SHORT).show();
            return true;
        }

        if (id == R.id.action_delete_all) {
            if (database.getHistoryCount() > 0) {
                AskDeleteAll_DF dialog = new AskDeleteAll_DF();
                dialog.show(getSupportFragmentManager(), "deleteall");
            }
            else
                Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.history_empty), Snackbar.LENGTH_SHORT).show();
            return true;
        }

        if (id == R.id.action_delete_selected) {
            FlexListFragment listFragment = (FlexListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
            // deleteSelected returns the message to show. The deletion itself goes through the
            // fragment, which calls back into onDeleteKey.
            String message = listFragment.deleteSelected();
            Snackbar.make(findViewById(android.R.id.content), message,
                Snackbar.LENGTH_SHORT).show();
            return true;
        }

        if (id == R.id.action_export) {
            if (database.getHistoryCount() > 0) {
                // Export runs on Q and lower, or on newer releases only when exportDocument
                // returns false.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ||
                        !fileManager.exportDocument(historyKey)) {
                    fileManager.shareFile(historyKey, historyKey, "wellefen.pack.lang.en_US.FileProvider", R.mipmap.ic_launcher);
                }
            }
            else
                Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.history_empty), Snackbar.LENGTH_SHORT).show();
            return true;
        }
        if (id == R.id.action_import) {
            fileManager.restoreFile(historyKey, historyKey);
            return true;
        }
        if (id == R.id.action_open) {
            // On Q and lower nothing happens here, and the item only opens its submenu.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
                fileManager.pickDocument("application/*", false);
            return true;
        }

        if (id == R.id.action_reset) {
            fileManager.restoreBackup();
            return true;
        }

        if (id == R.id.action_help) {
            Intent i = new Intent(this, ShowHelp.class);
            i.putExtra("help", "dict#history");
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // fileManager handles the result first. Only request codes it does not recognize are
        // logged and passed to the superclass.
        if (!fileManager.handlePermissionsResult(requestCode, permissions, grantResults)) {
            Log.d("SelectHistory", "unexpected request code:" + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recreation is posted rather than called directly, so the current configuration callback
        // finishes before the activity is rebuilt.
        if (tabletLayout != getResources().getBoolean(R.bool.tablet_layout)) {
            // restart needed to choose a different layout
            Handler handler = new Handler();
            handler.postDelayed(this::recreate, 1);
        }
    }

    /**
     * Shares the history as plain text, one entry per line, using the same order as the on-screen
     * list. If no app can receive it, only a log line is written.
     */
    private void shareHistory() {
        try {
            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean sort_order = prefs.getBoolean("sorting_hist", false);
            boolean reverse_order = prefs.getBoolean("sorting_reverse_hist", false);
            ArrayList sortedKeys = loadSortedHistory(sort_order, reverse_order, this);

            StringBuilder value = new StringBuilder();
            // Each line is the second '|' field of an entry. For "a|b|c" the line is "b".
            for (Object key: sortedKeys) {
                String[] split = ((String) key).split("\\|");
                value.append(split[1]).append('\n');
            }
            sendIntent.putExtra(Intent.EXTRA_TEXT, value.toString());
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
        }
        catch (android.content.ActivityNotFoundException e) {
            Log.d("SelectHistory","ActivityNotFoundException: " + e.getMessage());
        }
    }

    /**
     * apply() updates the in-memory preferences at once, so updateKeys and shareHistory see the
     * new order right away, even before the disk write finishes.
     */
    private void saveSortOrder(boolean byName, boolean reverseOrder) {
        // Save the order preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("sorting_hist", byName);
        editor.putBoolean("sorting_reverse_hist", reverseOrder);
        editor.apply();

        FlexListFragment listFragment = (FlexListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
        // The fragment may be missing, for example during recreation. In that case the new order
        // is only saved.
        if (listFragment != null)
            listFragment.resetAdapter();

        invalidateOptionsMenu();
    }

    
    @Override
    public boolean onItemLongClick(String key) {
        Log.i("SelectHistory", "edit, key: " + key);
        return false;
    }

    
    /**
     * Removes everything from the last '|' on to get the database key, so "a|b|c" deletes "a|b". A
     * key without '|' deletes nothing.
     */
    @Override
    public void onDeleteKey(String key) {
        int delim = key.lastIndexOf('|');
        if (delim != -1)
            database.deleteHistory(key.substring(0, delim));
    }

    
    /**
     * Wired to importLauncher, so the result comes back to fileManager with request code 44.
     */
    @Override
    public void launchDocument(Intent intent) {
        importLauncher.launch(intent);
    }

    
    /**
     * Returns false when no activity can handle the picker intent, so the caller can react.
     */
    @Override
    public boolean launchSafPicker(Intent intent) {
        try {
            pickFileLauncher.launch(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Log.d("SelectHistory", "cannot launch SAF", e);
            return false;
        }

        return true;
    }

    
    /**
     * Wired to exportLauncher, so the result comes back to fileManager with request code 42.
     */
    @Override
    public void launchFile(Intent intent) {
        exportLauncher.launch(intent);
    }

    
    /**
     * The database may not exist yet if this is called before onCreate, so it is created here when
     * needed. The top-level timestamp is in milliseconds, while the dates inside history items are
     * in seconds, as importHistory expects.
     */
    @Override
    public String encodeBackup() throws JSONException {
        if (database == null)
            database = new UserDB(this);

        JSONObject obj = new JSONObject();
        obj.put("version", 1);
        obj.put("name", getPackageName());
        obj.put("timestamp", Calendar.getInstance().getTimeInMillis());

        // now save the user history
        ArrayList historyList = database.getHistory(true);
        obj.put("history", new JSONArray(historyList));

        return obj.toString();
    }

    
    @Override
    public boolean importBackup(String data) throws JSONException {
        // Only the "history" array feeds the import. A missing array becomes null and makes
        // importHistory return false.
        JSONObject obj = new JSONObject(data);

        long version = obj.optLong("version");
        String name = obj.optString("name");
        long timestamp = obj.optLong("timestamp");

        JSONArray historyList = obj.optJSONArray("history");
        boolean ret = importHistory(historyList, database, this);
        // After a successful import the activity is recreated so the list reloads from the
        // database.
        if (ret) {
            // restart needed to show new data
            Handler handler = new Handler();
            handler.postDelayed(this::recreate, 1);
        }
        return ret;
    }

    
    @Override
    public String getAppTitle() { return getString(R.string.history_title); }

    
    @Override
    public boolean isLanguageShown() { return false; }

    
    @Override
    public boolean isLongPressAllowed(boolean twoPane) { return false; }

    
    @Override
    public void onCategoryAssigned(String key, ArrayList added, ArrayList removed) {
    }

    
    /**
     * Refills the caller's list in place, clearing it and then adding everything, so the caller
     * keeps the same list object with the current sorted history.
     */
    @Override
    public void updateKeys(ArrayList keys) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean sortByName = prefs.getBoolean("sorting_hist", false);
        boolean reverseOrder = prefs.getBoolean("sorting_reverse_hist", false);
        ArrayList history = loadSortedHistory(sortByName, reverseOrder, this);

        keys.clear();
        keys.addAll(history);
    }
}
