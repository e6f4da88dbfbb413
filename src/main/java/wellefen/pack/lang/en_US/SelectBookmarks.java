/*
 * Shows the user's dictionary bookmarks in a list, lets the user filter them by category, sort
 * them, share them and delete them, and saves or restores them as a JSON backup. The list fragment
 * pulls its keys through updateKeys, which reads the shared static userDb using currentCategory
 * and the "sorting"/"reverse_sorting" preferences. Changing the category reloads the keys, and
 * changing the sort resets the adapter. Backup work goes through backupHelper, which calls back
 * into this activity to start pickers (launchDocument, launchFile, launchSafPicker) and to build
 * or read the JSON (encodeBackup, importBackup). The three result launchers pass each picker
 * result back to the helper.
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
import android.view.SubMenu;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

import app.locale.ActionBarPolicy;
import common.BackupHelper;
import common.BackupHost;
import app.locale.CrashReporter;
import app.dialog.AddCategoryDialog;
import app.dialog.SortDialog;
import app.ui.dialog.MaterialAlertDialogBuilder;

import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;

import dictionary.Dictionary;
import dictionary.UserDB;
import dictionary.backend.Constants;
import dictionary.backend.FlexListFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the backup host for backupHelper and as the listener for the list fragment, which asks
 * it for keys, title and item layout, and reports deletions and category changes to it.
 */
public final class SelectBookmarks extends AppCompatActivity
		implements BackupHost, FlexListFragment.FlexListener {

	/**
	 * Used as the backup file name for exporting, sharing and restoring, so all three flows use
	 * the same name for this language.
	 */
	private static final String bookmarksKey = "dict_" + Constants.defaultLanguage + ".bookmarks";
	/**
	 * Static so that the static nested AskDeleteAll_DF can reach it; onCreate replaces it each
	 * time the activity is created.
	 */
	private static UserDB userDb;
	private final BackupHelper backupHelper = new BackupHelper(
			this, this, false,
			DictionaryBase.backupDir);
	/**
	 * Registered as field initializers because registerForActivityResult must be called before the
	 * activity is created. Each launcher forwards its result to backupHelper with its own request
	 * code, so the helper can tell the open, create and SAF flows apart.
	 */
	private final ActivityResultLauncher<Intent> openDocumentLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> backupHelper.handleActivityResult(44, result.getResultCode(),
					result.getData()));
	private final ActivityResultLauncher<Intent> createDocumentLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> backupHelper.handleActivityResult(42, result.getResultCode(),
					result.getData()));
	private final ActivityResultLauncher<Intent> safLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> backupHelper.handleActivityResult(43, result.getResultCode(),
					result.getData()));
	/**
	 * Holds the large_screen resource value at creation; onConfigurationChanged compares against
	 * it to decide whether to recreate the activity.
	 */
	private boolean wasLargeScreen;
	/**
	 * Null means all categories and an empty string means bookmarks with no category; any other
	 * value is a category name. The same value is passed to userDb for listing, counting and
	 * clearing.
	 */
	private String currentCategory;

	/**
	 * Entries from userDb are '|'-separated strings, and the last field is dropped to form the
	 * list key; for example, "x|apple|120" becomes "x|apple". The alphabetical comparator reads
	 * field 1, so it needs at least two fields.
	 */
	private ArrayList sortedBookmarkKeys(String category, boolean sorted, boolean reverse, Context context) {

		String[] values;

		if (sorted) {
			// NFD decomposition splits an accented letter into its base letter plus a mark, so "é"
			// compares by "e" first. If two words are equal ignoring case, comparing str2 to str1
			// puts "apple" before "Apple".
			values = userDb.getBookmarksSorted((s1, s2) -> {
				String[] elem1 = s1.split("\\|");
				String[] elem2 = s2.split("\\|");
				final String str1 = java.text.Normalizer.normalize(
						elem1[1],
						java.text.Normalizer.Form.NFD);
				final String str2 = java.text.Normalizer.normalize(
						elem2[1],
						java.text.Normalizer.Form.NFD);
				final int res = str1.compareToIgnoreCase(str2);

				if (res == 0) {
					return str2.compareTo(str1);
				} else {
					return str1.compareToIgnoreCase(str2);
				}
			}, category);
		} else {
			// Entries with fewer than three fields sort last; the rest sort in descending order of
			// field 2. For example, 300 against 120 gives 120 - 300 = -180, so the entry with 300
			// comes first.
			values = userDb.getBookmarksSorted((s1, s2) -> {
				String[] elem1 = s1.split("\\|");
				if (elem1.length < 3) {
					return 1;
				}
				String[] elem2 = s2.split("\\|");
				if (elem2.length < 3) {
					return -1;
				}
				return Integer.parseInt(elem2[2]) - Integer.parseInt(elem1[2]);
			}, category);
		}

		final ArrayList<String> result = new ArrayList<>(values.length);
		// With reverse set, the loop reads from the end, so sorted values [a, b, c] give the
		// result [c, b, a]; each result slot i is filled in order.
		for (int i = 0; i < values.length; i++) {
			final String item = values[reverse ? values.length - 1 - i : i];
			int idx = item.lastIndexOf('|');
			result.add(i, item.substring(0, idx));
		}
		return result;
	}

	/**
	 * reloadKeys makes the fragment call updateKeys again, which picks up the new currentCategory.
	 * If no fragment is attached, the call is only logged.
	 */
	private void refreshTitles() {
		Log.d("SelectBookmarks", "refreshAdapter");

		final FlexListFragment titles = (FlexListFragment) getSupportFragmentManager().findFragmentById(R.id.titles);
		if (titles != null) {
			titles.reloadKeys();
		} else {
			Log.d("SelectBookmarks", "refreshAdapter: titles is null");
		}
	}

	/**
	 * Builds one text line per bookmark, in the same order as the list: field 1 (the word), then
	 * its category names in parentheses, separated by commas, for example "apple (Fruit,Food)". If
	 * no app can handle the share, the exception is only logged.
	 */
	private void shareBookmarks() {
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			ArrayList<String> listEntry = sortedBookmarkKeys(
					currentCategory,
					sp.getBoolean("sorting", true),
					sp.getBoolean("reverse_sorting", false),
					this);

			final StringBuilder sb = new StringBuilder();
			for (String bookmark : listEntry) {
				sb.append(bookmark.split("\\|")[1]);
				final ArrayList<Integer> categories = userDb.getCategoryIdsForWord(bookmark);
				if (!categories.isEmpty()) {
					boolean first = true;
					for (Integer id : categories) {
						if (first) {
							sb.append(" (");
							first = false;
						} else {
							sb.append(",");
						}
						sb.append(userDb.getCategoryName(id));
					}
					if (!first) {
						sb.append(")");
					}
				}
				sb.append('\n');
			}

			sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
			startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
		} catch (ActivityNotFoundException e) {
			Log.d("SelectBookmarks", "ActivityNotFoundException: " + e.getMessage());
		}
	}

	/**
	 * The preferences are written before the adapter is reset, so the reset list reads the new
	 * sort values through updateKeys. invalidateOptionsMenu then runs onPrepareOptionsMenu again.
	 */
	private void saveSortPrefs(boolean sortOn, boolean reverseSortOn) {
		SharedPreferences sortPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor sortPrefsEditor = sortPrefs.edit();
		sortPrefsEditor.putBoolean("sorting", sortOn);
		sortPrefsEditor.putBoolean("reverse_sorting", reverseSortOn);
		sortPrefsEditor.apply();
		final FlexListFragment titles = (FlexListFragment) getSupportFragmentManager().findFragmentById(R.id.titles);
		if (titles != null) {
			titles.resetAdapter();
		}

		invalidateOptionsMenu();
	}

	/**
	 * The null ("all") state restores the chip's original background, and both filtered states use
	 * the category colour, so the user can see that a filter is on.
	 */
	private void updateChipLabel(Chip chip, ColorStateList normalColor) {
		if (currentCategory == null) {
			chip.setText(getText(R.string.all_categories));
			chip.setChipBackgroundColor(normalColor);
		} else if (currentCategory.isEmpty()) {
			chip.setText(getText(R.string.no_category));
			chip.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.category_background)));
		} else {
			chip.setText(currentCategory);
			chip.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.category_background)));
		}
	}

	/**
	 * Imports in a fixed order: categories first, building a map from backup category ids to local
	 * ids, then word-to-category links translated through that map, then bookmarks. Returns true
	 * only when the bookmarks array is non-empty, even if categories were imported.
	 */
	@Override
	public boolean importBackup(String data) throws JSONException {
		Log.d("SelectBookmarks", "decodeFile");
		final JSONObject root = new JSONObject(data);

		final long version = root.optLong("version");

		final String name = root.optString("name");

		final long timestamp = root.optLong("timestamp");

		final HashMap<String, String> categoriesMap = new HashMap<>();

		final JSONArray cats = root.optJSONArray("categories");

		if (cats != null) {

			for (int i = 0; i < cats.length(); i++) {
				final JSONArray category = cats.optJSONArray(i);
				// Category entries are [id, name, creation time, properties, description]. A missing or
				// malformed entry is logged and skipped, and the import continues.
				try {
					final long creationTime = Long.parseLong(category.getString(2));
					final String categoryName = category.getString(1);
					final String properties = category.getString(3);
					final String description = category.getString(4);

					// Whatever addCategory does with a name that already exists, the local id is
					// then looked up by name, so links from the backup still map to the existing
					// category.
					userDb.addCategory(categoryName, creationTime, properties, description);
					//find category id
					final String newCatId = String.valueOf(userDb.getCategoryId(categoryName));
					categoriesMap.put(category.getString(0), newCatId);
				} catch (Exception e) {
					Log.w("SelectBookmarks", e);
				}
			}

			// Links are only read inside the categories branch, so a backup without a categories
			// array imports no links.
			final JSONArray wordCategories = root.optJSONArray("words_categories");

			if (wordCategories != null && wordCategories.length() > 0) {
				// Each link row is read as [word, backup category id, field 2, timestamp].
				// Returning false skips the row: this happens when the backup id was not mapped
				// (for example, its category entry failed) or when parsing throws.
				userDb.importWordCategories(wordCategories, (stmt, array) -> {
					try {
						final long timestampWC = Long.parseLong(array.getString(3));
						final String newCatId1 = categoriesMap.get(array.getString(1));
						if (newCatId1 != null) {
							stmt.bindString(1, array.getString(0));
							stmt.bindString(2, newCatId1);
							stmt.bindString(3, array.getString(2));
							stmt.bindLong(4, timestampWC);
						} else {
							Log.d("SelectBookmarks", "decodeFile, found invalid cat_id: " + newCatId1);
							return false;
						}
						return true;
					} catch (Exception e) {
						Log.w("SelectBookmarks", e);
						return false;
					}
				});
			}
		}

		final JSONArray bookmarks = root.optJSONArray("bookmarks");

		if (bookmarks != null && bookmarks.length() > 0) {
			final long now = System.currentTimeMillis() / 1000L;

			// Each bookmark is "key|time". An entry is rejected if it has 160 or more characters
			// or does not start with the default language, and keys already stored are skipped. A
			// time in the future is clamped to now in seconds: a stored 5000 with now 4000 becomes
			// 4000.
			userDb.importBookmarks(bookmarks, (stmt, bookmark) -> {
				if (bookmark.length() >= 160 || !bookmark.startsWith(Constants.defaultLanguage)) {
					Log.w("SelectBookmarks", "decodeFile, invalid bookmark found: " + bookmark);
					return false;
				}
				int idx1 = bookmark.lastIndexOf('|');
				final String key = bookmark.substring(0, idx1);
				if (!userDb.hasBookmark(key)) {
					long time = Long.parseLong(bookmark.substring(idx1 + 1));
					time = time <= now ? time : now;
					stmt.bindString(1, key);
					stmt.bindLong(2, time);
					return true;
				} else {
					return false;
				}
			});
			// The recreate is posted rather than called directly, so it runs after this method has
			// returned to backupHelper.
			new Handler()
					.postDelayed(this::recreate, 1L);
			return true;
		}
		return false;
	}

	/**
	 * Only logs; isLongPressAllowed returns false.
	 */
	@Override
	public boolean onItemLongClick(String key) {
		Log.i("SelectBookmarks", "edit, key: " + key);
		return false;
	}

	@Override
	public void launchDocument(Intent i) {
		openDocumentLauncher.launch(i);
	}

	@Override
	public boolean isLanguageShown() {
		return false;
	}

	@Override
	public String getAppTitle() {
		return getString(R.string.bookmarks);
	}

	/**
	 * The fragment's list is filled in place, so it must be cleared before the new keys are added.
	 */
	@Override
	public void updateKeys(ArrayList keys) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		ArrayList<String> listEntry = sortedBookmarkKeys(
				currentCategory,
				sp.getBoolean("sorting", true),
				sp.getBoolean("reverse_sorting", false),
				this);
		keys.clear();
		keys.addAll(listEntry);
	}

	/**
	 * Returns false when no activity can handle the SAF intent, so backupHelper can react to the
	 * failure.
	 */
	@Override
	public boolean launchSafPicker(Intent i) {
		try {
			safLauncher.launch(i);
			return true;
		} catch (ActivityNotFoundException e) {
			Log.d("SelectBookmarks", "cannot launch SAF", e);
			return false;
		}
	}

	/**
	 * Additions are applied before removals, so a category that appears in both lists ends up
	 * removed.
	 */
	@Override
	public void onCategoryAssigned(String bookmark, ArrayList added, ArrayList removed) {
		userDb.addWordToCategories(bookmark, added);
		userDb.removeWordFromCategories(bookmark, removed);
	}

	@Override
	public void launchFile(Intent i) {
		createDocumentLauncher.launch(i);
	}

	@Override
	public boolean isLongPressAllowed(boolean twoPane) {
		return false;
	}

	/**
	 * Writes version 1, the package name and the time in milliseconds, then the categories, the
	 * word links and the bookmarks of every category (null category).
	 */
	@Override
	public String encodeBackup() throws JSONException {
		// encodeBackup can run before onCreate has opened the database, so it is opened here if
		// needed.
		if (userDb == null) {
			userDb = new UserDB(this);
		}

		final JSONObject root = new JSONObject();
		root.put("version", 1);
		root.put("name", getPackageName());
		root.put("timestamp", Calendar.getInstance().getTimeInMillis());
		root.put("categories", userDb.exportCategories());
		root.put("words_categories", userDb.exportWordCategories(1));
		final ArrayList<String> bookmarks = userDb.getBookmarks(true, null);
		root.put("bookmarks", new JSONArray(bookmarks));
		return root.toString();
	}

	/**
	 * Request 11 is the CategoryManager launch from the options menu. On RESULT_OK the activity
	 * recreates, because onCreate chooses the layout and builds the chip menu from the current
	 * category list.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 11) {
			if (resultCode == Activity.RESULT_OK) {
				recreate();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The back-press callback registered in onCreate routes here, so back always closes the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Recreates only when the large_screen resource changes, so that resource-dependent layouts
	 * are loaded for the new size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (wasLargeScreen != getResources().getBoolean(R.bool.large_screen)) {
			new Handler()
					.postDelayed(this::recreate, 1L);
		}
	}

	/**
	 * The orientation request is made before super.onCreate and only on Android 9 and below.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		wasLargeScreen = getResources().getBoolean(R.bool.large_screen);

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SelectColors.loadColors(sp);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			final String pref = sp.getString("orientation", "standard");
			if (pref.equals("portrait")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (pref.equals("landscape")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		super.onCreate(savedInstanceState);
		CrashReporter.installCrashHandler(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT));
		}

		userDb = new UserDB(this);

		final ArrayList<String> categoryList = userDb.getCategories();

		// The categories layout, which contains the chip, is used only when at least one category
		// exists; the chip code below depends on this.
		setContentView(categoryList.isEmpty() ? R.layout.bookmarks : R.layout.bookmarks_categories);

		// When the dictionary has no words, the info view is hidden but keeps its space
		// (INVISIBLE, not GONE).
		if (Dictionary.getWordCount() == 0) {
			if (findViewById(R.id.info_view) != null) {
				final View infoView = findViewById(R.id.info_view);
				infoView.setVisibility(View.INVISIBLE);
			}
		}
		setSupportActionBar(findViewById(R.id.toolbar));

		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(!ActionBarPolicy.isHomeAsUpHidden(this));
		}

		if (!categoryList.isEmpty()) {
			// Menu ids are 1 for all, 2 for no category, and 3 plus the index for each sorted
			// name. With [Food, Travel], choosing id 4 sets currentCategory to "Travel"; ids
			// outside that range are not handled.
			Collections.sort(categoryList);
			final String[] categoryNames = categoryList.toArray(new String[0]);

			final Chip chip = findViewById(R.id.category_chip);
			final ColorStateList normalColor = chip.getChipBackgroundColor();
			chip.setOnClickListener(view ->
			{
				PopupMenu popup = new PopupMenu(SelectBookmarks.this, view);
				Menu menu = popup.getMenu();
				menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.show_all));
				menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.no_category));
				for (int i = 0; i < categoryNames.length; i++) {
					menu.add(Menu.NONE, i + 3, Menu.NONE, categoryNames[i]);
				}
				popup.setOnMenuItemClickListener(item ->
				{
					int itemId = item.getItemId();
					if (itemId == 1) {
						currentCategory = null; //show All
					} else if (itemId == 2) {
						currentCategory = "";
					} else if (itemId >= 3 && itemId < categoryNames.length + 3) {
						currentCategory = categoryNames[itemId - 3];
					} else {
						return false;
					}
					refreshTitles();
					updateChipLabel(chip, normalColor);
					return true;
				});
				popup.show();
			});
			// A restored value that is not in the category list, for example a category deleted in
			// CategoryManager, falls back to all categories. Without categories, the value is not
			// restored and stays null.
			if (savedInstanceState != null) {
				currentCategory = savedInstanceState.getString("currentCategory");
				if (currentCategory != null && !categoryList.contains(currentCategory)) {
					currentCategory = null;
				}
				updateChipLabel(chip, normalColor);
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			final View root = getWindow().getDecorView();
			// The root is padded by the IME insets on the left, right and bottom, and the app bar
			// takes the status bar height as top padding. The insets are then consumed so child
			// views do not apply them again.
			ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
				final Insets barInsets =
						windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
				final Insets imeInsets =
						windowInsets.getInsets(WindowInsetsCompat.Type.ime());
				view.setPadding(imeInsets.left, view.getPaddingTop(), imeInsets.right, imeInsets.bottom);
				final View appBar = view.findViewById(R.id.app_bar);

				appBar.setPadding(appBar.getPaddingLeft(), barInsets.top, appBar.getPaddingRight(), appBar.getPaddingBottom());
				return WindowInsetsCompat.CONSUMED;
			});
		}

		// Only a fresh start resets the filter and hands a viewed file's URI to backupHelper, so a
		// recreated activity does not open the same file again.
		if (savedInstanceState == null) {
			currentCategory = null;
			final Intent intent = getIntent();
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				final Uri data = intent.getData();
				if (data != null) {
					backupHelper.openUri(data);
				}
			}
		}

		getOnBackPressedDispatcher()
				.addCallback(this, new OnBackPressedCallback(true) {
					@Override
					public void handleOnBackPressed() {
						SelectBookmarks.this.onBackPressed();
					}
				});
	}

	/**
	 * Above Android 10 the restore submenu is emptied; selecting that item then goes to the
	 * document picker in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bookmarks, menu);
		MenuItem item = menu.findItem(R.id.action_sort);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item = menu.findItem(R.id.action_share);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		item = menu.findItem(R.id.action_delete_selected);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
			final MenuItem restoreItem = menu.findItem(R.id.action_restore);
			final SubMenu restoreSubMenu = restoreItem.getSubMenu();
			restoreSubMenu.clear();
		}
		return true;
	}

	@Override
	public void onDestroy() {
		// The three result launchers are unregistered after super.onDestroy.
		super.onDestroy();
		openDocumentLauncher.unregister();
		createDocumentLauncher.unregister();
		safLauncher.unregister();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The sort listener is registered before the dialog is shown so that its result reaches
		// saveSortPrefs. Backup counts bookmarks across all categories, and above Android 10 it
		// falls back to sharing through the FileProvider when exportDocument returns false. On
		// Android 10 and below, the plain restore item does nothing here.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.action_sort) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean sortBookmarks = prefs.getBoolean("sorting", true);
			boolean reverseSorting = prefs.getBoolean("reverse_sorting", false);
			getSupportFragmentManager()
					.setFragmentResultListener("sort_key", this, (requestKey, result) ->
							saveSortPrefs(result.getBoolean("alpha_sort"), result.getBoolean("reverse_sort")));
			SortDialog sortD = SortDialog.newInstance(sortBookmarks, reverseSorting);
			sortD.show(getSupportFragmentManager(), "sort_dialog");
			return true;
		} else if (item.getItemId() == R.id.action_share) {
			long bookCount = userDb.getBookmarksCount(currentCategory);
			if (bookCount > 0) {
				shareBookmarks();
			} else {
				Snackbar.make(findViewById(android.R.id.content),
						getString(R.string.no_bookmarks),
						Snackbar.LENGTH_SHORT)
						.show();
			}
			return true;
		} else if (item.getItemId() == R.id.action_categories) {
			final Intent intent = new Intent(this, CategoryManager.class);
			if (currentCategory != null) {
				intent.putExtra("current_cat", currentCategory);
			}
			startActivityForResult(intent, 11);
			return true;
		} else if (item.getItemId() == R.id.action_new_category) {
			getSupportFragmentManager()
					.setFragmentResultListener("category_key", this, (requestKey, result) -> {
							// On success the activity recreates, so the first category switches
							// the layout to the one with the chip.
							if (userDb.addCategory(result.getString("category"),
							System.currentTimeMillis() / 1000L, "", "")) {
								recreate();
							} else {
								Snackbar.make(findViewById(android.R.id.content),
										getString(R.string.category_exists),
										Snackbar.LENGTH_SHORT)
										.show();
							}
						});
			AddCategoryDialog addCatD = AddCategoryDialog.newInstance(null);
			addCatD.show(getSupportFragmentManager(), "new_category_dialog");
			return true;
		} else if (item.getItemId() == R.id.action_assign_category) {
			// Assumes the list fragment is present in the titles container.
			final FlexListFragment fragment = (FlexListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.titles);
			fragment.assignCategory(currentCategory, this, getSupportFragmentManager(), findViewById(android.R.id.content));
			return true;
		} else if (item.getItemId() == R.id.action_delete_all) {
			final long count = userDb.getBookmarksCount(currentCategory);
			if (count > 0) {
				final AskDeleteAll_DF askDelAllD = AskDeleteAll_DF.newInstance(currentCategory);
				askDelAllD.show(getSupportFragmentManager(), "deleteall");
			} else {
				Snackbar.make(findViewById(android.R.id.content),
						getString(R.string.no_bookmarks),
						Snackbar.LENGTH_SHORT)
						.show();
			}
			return true;
		} else if (item.getItemId() == R.id.action_delete_selected) {
			final FlexListFragment fragment = (FlexListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.titles);
			final String msg = fragment.deleteSelected();
			Snackbar.make(findViewById(android.R.id.content), msg,
					Snackbar.LENGTH_SHORT).show();
			return true;
		} else if (item.getItemId() == R.id.action_backup) {
			long count = userDb.getBookmarksCount(null);
			if (count > 0) {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
					if (backupHelper.exportDocument(bookmarksKey)) {
						return true;
					}
				}
				backupHelper.shareFile(bookmarksKey, bookmarksKey,
						"wellefen.pack.lang.en_US.FileProvider",
						R.mipmap.ic_launcher);
			} else {
				Snackbar.make(findViewById(android.R.id.content),
						getString(R.string.no_bookmarks),
						Snackbar.LENGTH_SHORT)
						.show();
			}
			return true;
		} else if (item.getItemId() == R.id.action_restore_file) {
			backupHelper.restoreFile(bookmarksKey, bookmarksKey);
			return true;
		} else if (item.getItemId() == R.id.action_restore) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
				backupHelper.pickDocument("application/*", false);
			}
			return true;
		} else if (item.getItemId() == R.id.action_restore_browse) {
			backupHelper.restoreBackup();
			return true;
		} else if (item.getItemId() == R.id.action_help) {
			final Intent i = new Intent(this,ShowHelp.class);
			i.putExtra("help","dict#bookmarks");
			startActivity(i);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Backup and restore are shown only when all categories are listed, and assignment only
		// when at least one category exists.
		final boolean rootBackup = (currentCategory == null);
		MenuItem item = menu.findItem(R.id.action_backup);
		item.setVisible(rootBackup);
		item = menu.findItem(R.id.action_restore);
		item.setVisible(rootBackup);

		final boolean showAssign = (userDb.getCategoriesCount() > 0);
		item = menu.findItem(R.id.action_assign_category);
		item.setVisible(showAssign);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// backupHelper handles the request codes it owns; any other code is logged and passed to
		// the superclass.
		if (backupHelper.handlePermissionsResult(requestCode, permissions, grantResults)) {
			return;
		}
		Log.d("SelectBookmarks", "unexpected request code:" + requestCode);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate, where it is checked against the current category list.
		outState.putString("currentCategory", currentCategory);
	}

	@Override
	public int getThemeColor() {
		return R.color.category_background;
	}

	@Override
	public int getItemLayout(boolean twoPane) {
		return R.layout.bookmark_item;
	}

	@Override
	public void onDeleteKey(String key) {
		// RESULT_OK tells the caller that bookmarks changed.
		userDb.deleteBookmark(key);
		setResult(RESULT_OK);
	}

	/**
	 * Keeps the category in its arguments so that it survives the dialog being recreated. The
	 * dialog cannot be cancelled by touching outside it. Confirming clears that category's
	 * bookmarks through the static userDb and then finishes the activity with RESULT_OK.
	 */
	public static class AskDeleteAll_DF extends AppCompatDialogFragment {
		public static AskDeleteAll_DF newInstance(String category) {
			AskDeleteAll_DF f = new AskDeleteAll_DF();

			final Bundle args = new Bundle();
			args.putString("category", category);
			f.setArguments(args);

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			MaterialAlertDialogBuilder alertDialogBuilder =
					new MaterialAlertDialogBuilder(requireActivity());

			alertDialogBuilder
					.setMessage(getString(R.string.delete_all_question))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
							Activity activity = getActivity();
							if (activity != null) {
								final String category =
										getArguments() == null ? null : getArguments().getString("category");
								userDb.clearBookmarks(category);
								activity.setResult(RESULT_OK);
								activity.finish();
							} else {
								Log.i("SelectBookmarks", "AskDeleteAll_DF.onClick: null getActivity()");
							}
						})
					.setNegativeButton(getString(R.string.cancel), (dialog, whichButton) -> dialog.cancel());
			return alertDialogBuilder.create();
		}

	}
}
