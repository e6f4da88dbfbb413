/*
 * Keeps a user's lookup history, bookmarks, notes and named word categories in one local SQLite
 * database, and reads and writes them for the rest of the app. A single shared open helper creates
 * the version-4 schema or upgrades an older file. Each public method then opens the database
 * through that helper, runs a query or a transaction, and returns lists of strings, counts or JSON
 * arrays. Categories reach bookmarks and notes only through WordCategory rows that pair a word
 * string with a category id, so the bookmark and note filters work by matching strings. Most reads
 * treat a row with a negative timestamp as absent, using either a "timestamp > 0" condition or a
 * check for a leading minus sign in the timestamp text.
 */
package dictionary;

import wiki.format.JsonRowBinder;
import wiki.format.StringRowBinder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Instances hold no state of their own: every one takes the same helper from
 * DatabaseHelper.getInstance, so separate UserDB objects work on the same open database.
 */
public final class UserDB {
	/**
	 * Selects which WordCategory links clearTable removes; the Bookmarks and Notes tables
	 * themselves are not touched by that method.
	 */
	public static enum TableType {
		ALL, BOOKMARKS, NOTES
	}

	/**
	 * One helper per process is kept in the static field. The version passed to the superclass
	 * decides whether onCreate, onUpgrade or onDowngrade runs when the file is first opened.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {
		private static DatabaseHelper instance;

		private DatabaseHelper (Context context) {
			// A file stored at version 1 to 3 goes through onUpgrade, and a file above 4 goes
			// through onDowngrade, which throws.
			super(context, "user.db", null, 4);
		}

		/**
		 * Synchronized so that two threads making the first call cannot each build a helper. Using
		 * the application context means the static helper does not keep the caller's own context
		 * alive.
		 */
		synchronized static DatabaseHelper getInstance (Context context) {
			if(instance == null)
				instance = new DatabaseHelper(context.getApplicationContext());
			return instance;
		}

		@Override
		public void onCreate (SQLiteDatabase db) {
			Log.d("UserDB", "onCreate");

			db.execSQL("CREATE TABLE History (_id INTEGER PRIMARY KEY, "
					+ "word TEXT, " + "timestamp INTEGER)");

			db.execSQL("CREATE TABLE Bookmarks (_id INTEGER PRIMARY KEY, "
					+ "word TEXT, " + "timestamp INTEGER, "
					+ "folder_id INTEGER)");

			db.execSQL("CREATE TABLE Notes (_id INTEGER PRIMARY KEY, "
					+ "language TEXT, " + "word TEXT, "
					+ "timestamp INTEGER, " + "content TEXT, "
					+ "folder_id INTEGER, " + "anchor TEXT, " + "style TEXT)");

			// The UNIQUE name makes a REPLACE insert or update with an existing name delete the
			// row that held it, which addCategory and renameCategory depend on.
			db
					.execSQL("CREATE TABLE CategoriesName (_id INTEGER PRIMARY KEY, "
							+ "category_name TEXT UNIQUE, "
							+ "timestamp INTEGER, "
							+ "properties TEXT, "
							+ "description TEXT)");

			// UNIQUE (word, category) lets REPLACE INTO refresh an existing link instead of adding
			// a second copy of it.
			db.execSQL("CREATE TABLE WordCategory (_id INTEGER PRIMARY KEY, "
					+ "word TEXT, " + "category INTEGER, " + "ext TEXT, "
					+ "timestamp INTEGER, " + "UNIQUE (word, category))");
		}

		@Override
		public void onDowngrade (SQLiteDatabase db, int oldVers, int newVers) {
			throw new SQLiteDowngradeException("Can't downgrade database from version " +
											   oldVers + " to " + newVers);
		}

		@Override
		public void onUpgrade (SQLiteDatabase db, int oldv, int newv) {
			Log.d("UserDB", "onUpgrade");

			if(oldv < 2) {
				db.execSQL("CREATE TABLE Notes (_id INTEGER PRIMARY KEY, "
						+ "language TEXT, " + "word TEXT, "
						+ "timestamp INTEGER, " + "content TEXT, "
						+ "anchor TEXT, " + "style TEXT)");
			}
			if(oldv < 3) {
				// ALTER TABLE throws if the column is already there; catching and logging lets the
				// upgrade go on to the version-4 step instead of stopping the open.
				try {
					db.execSQL("ALTER TABLE Notes ADD COLUMN folder_id INTEGER");
				} catch(SQLiteException e) {
					Log.w("UserDB", "Failure adding column to Notes: " + e.getMessage());
				}
				try {
					db.execSQL("ALTER TABLE Bookmarks ADD COLUMN folder_id INTEGER");
				} catch(SQLiteException e) {
					Log.w("UserDB", "Failure adding column to Bookmarks: " + e.getMessage());
				}
			}
			if(oldv < 4) {
				// IF NOT EXISTS makes this step harmless when the category tables are already
				// present.
				db.execSQL("CREATE TABLE IF NOT EXISTS CategoriesName (_id INTEGER PRIMARY KEY, "
						+ "category_name TEXT UNIQUE, "
						+ "timestamp INTEGER, "
						+ "properties TEXT, "
						+ "description TEXT)");

				db.execSQL("CREATE TABLE IF NOT EXISTS WordCategory (_id INTEGER PRIMARY KEY, "
						+ "word TEXT, " + "category INTEGER, " + "ext TEXT, "
						+ "timestamp INTEGER, " + "UNIQUE (word, category))");
			}
		}

	}

	private final DatabaseHelper helper;

	/**
	 * Returns the _id of the live row with this exact name, or null when there is none, when the
	 * only match has a timestamp of 0 or less, or when the database cannot be opened. The UNIQUE
	 * name limits the match to one row.
	 */
	private Integer findCategoryId(SQLiteDatabase db, String cat_name) {
		try {
			try(Cursor c = db.rawQuery("SELECT * FROM CategoriesName WHERE category_name = ? AND timestamp > 0",
								 new String[] { cat_name })) {
				if(c.moveToFirst()) {
					int colId = c.getColumnIndex("_id");
					return c.getInt(colId);
				}
			}
		}
		catch (SQLiteCantOpenDatabaseException e) {
			Log.d("UserDB", "getCategoryId", e);
		}
		return null;
	}

	/**
	 * An empty name returns the word of every live link in any category, so a word linked to two
	 * categories appears twice. A name that is not found is logged and gives an empty list, which
	 * the note filters then treat as "no words in this category".
	 */
	private ArrayList<String> getWordsInCategory(SQLiteDatabase db, String cat_name) {
		ArrayList<String> res = new ArrayList<String>();
		String dbQuery;
		if(cat_name.isEmpty()) {
			dbQuery = "SELECT * FROM WordCategory WHERE timestamp > 0";
		}
		else {
			Integer cat_id = findCategoryId(db, cat_name);
			if (cat_id != null) {
				dbQuery = "SELECT * FROM WordCategory WHERE timestamp > 0 AND category = " + cat_id;
			} else {
				Log.e("UserDB", "getWordsCategory, unknown category: " + cat_name);
				return res;
			}
		}
		try (Cursor c = db.rawQuery(dbQuery, null)) {
			int colWord = c.getColumnIndex("word");
			if (c.moveToFirst()) {
				do {
					res.add(c.getString(colWord));
				} while (c.moveToNext());
			}
		}
		return res;
	}

	/**
	 * Removes every category link for each given word, whatever the category. One compiled
	 * statement is reused inside a single transaction, with the bindings cleared between words.
	 */
	private void deleteWords(SQLiteDatabase db, ArrayList<String> words) {
		db.beginTransaction();
		SQLiteStatement delete_stmt = db.compileStatement(
			"DELETE FROM WordCategory WHERE word = ?"
		);
		for(String word : words) {
			delete_stmt.bindString(1, word);
			delete_stmt.execute();
			delete_stmt.clearBindings();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		delete_stmt.close();
	}

	/**
	 * Only a live row counts. A row with the same name and a timestamp of 0 or less still holds
	 * the UNIQUE name, and the REPLACE inserts in addCategory and renameCategory overwrite it.
	 */
	private boolean categoryExists(SQLiteDatabase db, String category_name) {
		try (Cursor c = db
				.rawQuery("SELECT * FROM CategoriesName WHERE category_name = ? AND timestamp > 0",
						new String[] { category_name })) {
			return c.moveToFirst();
		}
	}

	static final AtomicReference sharedRef = new AtomicReference();

	public UserDB(Context context) {
		helper = DatabaseHelper.getInstance(context);
	}

	/**
	 * Each id is bound as text; the INTEGER affinity of the category column stores "3" as 3.
	 * Because of the REPLACE and UNIQUE (word, category), an existing link has its timestamp
	 * refreshed instead of being duplicated. An empty id list commits an empty transaction.
	 */
	public void addWordToCategories(String word, ArrayList<Integer> cat_ids) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Timestamps written here are in seconds; the other insert methods store whatever ts the
		// caller passes.
		long ts = System.currentTimeMillis() / 1000L; // in seconds since epoch
		db.beginTransaction();
		SQLiteStatement pair_stmt = db.compileStatement(
			"REPLACE INTO WordCategory (word, category, ext, timestamp) VALUES (?, ?, ?, ?)"
		);
		for(Integer cat_id : cat_ids) {
			pair_stmt.bindString(1, word);
			pair_stmt.bindString(2, cat_id.toString());
			pair_stmt.bindString(3, "");
			pair_stmt.bindLong(4, ts);
			pair_stmt.execute();
			pair_stmt.clearBindings();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		pair_stmt.close();
	}
	/**
	 * Deletes the links for the given ids whatever their timestamp, all in one transaction.
	 */
	public void removeWordFromCategories(String word, ArrayList<Integer> cat_ids) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		SQLiteStatement delete_stmt = db.compileStatement(
			"DELETE FROM WordCategory WHERE word = ? AND category = ?"
		);
		for(Integer cat_id : cat_ids) {
			delete_stmt.bindString(1, word);
			delete_stmt.bindString(2, cat_id.toString());
			delete_stmt.execute();
			delete_stmt.clearBindings();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		delete_stmt.close();
	}

	/**
	 * Both the category row and the link must have a positive timestamp. For example, if "cat" is
	 * linked to ids 2 and 5 and category 5 has timestamp -1, only the name of category 2 is
	 * returned.
	 */
	public ArrayList<String> getCategoriesForWord(String word) {
		SQLiteDatabase db = helper.getReadableDatabase();
		ArrayList<String> res = new ArrayList<String>();
		try (Cursor c = db.rawQuery(
			"SELECT * FROM CategoriesName "+
			"INNER JOIN WordCategory ON CategoriesName._id = WordCategory.category "+
			"WHERE word = ? AND CategoriesName.timestamp > 0 AND WordCategory.timestamp > 0",
			new String[] { word })) {
			int colName = c.getColumnIndex("category_name");
			if (c.moveToFirst()) {
				do {
					res.add(c.getString(colName));
				} while (c.moveToNext());
			}
		}
		return res;
	}

	/**
	 * Only the link's own timestamp is checked, so this can return the id of a category whose row
	 * is not live, which getCategoriesForWord would leave out.
	 */
	public ArrayList<Integer> getCategoryIdsForWord(String word) {
		SQLiteDatabase db = helper.getReadableDatabase();
		ArrayList<Integer> res = new ArrayList<Integer>();
		try (Cursor c = db.rawQuery("SELECT * FROM WordCategory WHERE timestamp > 0 AND word = ?",
									   new String[] { word })) {
			int colCat = c.getColumnIndex("category");
			if (c.moveToFirst()) {
				do {
					res.add(c.getInt(colCat));
				} while (c.moveToNext());
			}
		}
		return res;
	}

	/**
	 * Ignores the timestamp and finds a row of any state by id. A null id becomes "_id = null",
	 * which matches no row, so the method returns null.
	 */
	public String getCategoryName(Integer id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		try (Cursor c = db.rawQuery("SELECT * FROM CategoriesName WHERE _id = " + id, null)) {
			if (c.moveToFirst()) {
				int colCat = c.getColumnIndex("category_name");
				return c.getString(colCat);
			}
		}
		return null;
	}

	public Integer getCategoryId(String name) {
		SQLiteDatabase db = helper.getReadableDatabase();
		return findCategoryId(db, name);
	}

	/**
	 * Adds entries to the caller's maps without clearing them first, so entries already in the
	 * maps with other keys stay, and equal keys are overwritten.
	 */
	public void loadCategoryMaps(HashMap<Integer, String> idToName, HashMap<String, Integer> nameToId) {
		SQLiteDatabase db = helper.getReadableDatabase();
		try (Cursor c = db.rawQuery("SELECT * FROM CategoriesName WHERE timestamp > 0", null)) {
			if (c.moveToFirst()) {
				do {
					int colTS = c.getColumnIndex("timestamp");
					int colNam = c.getColumnIndex("category_name");
					int colID = c.getColumnIndex("_id");
					String timestamp = c.getString(colTS);
					if (timestamp.startsWith("-")) {
						continue;
					} else {
						int cat_id = c.getInt(colID);
						String cat_name = c.getString(colNam);
						idToName.put(cat_id, cat_name);
						nameToId.put(cat_name, cat_id);
					}
				} while (c.moveToNext());
			}
		}
	}

	/**
	 * Names come back in the order SQLite returns the rows, because the query has no ORDER BY.
	 */
	public ArrayList<String> getCategories() {
		SQLiteDatabase db = helper.getReadableDatabase();
		ArrayList<String> res = new ArrayList<String>();
		try (Cursor c = db.rawQuery("SELECT * FROM CategoriesName WHERE timestamp > 0", null)) {
			if (c.moveToFirst()) {
				do {
					int colTS = c.getColumnIndex("timestamp");
					int colNam = c.getColumnIndex("category_name");
					String timestamp = c.getString(colTS);
					if (timestamp.startsWith("-")) {
						continue;
					} else {
						String cat_name = c.getString(colNam);
						res.add(cat_name);
					}
				} while (c.moveToNext());
			}
		}
		return res;
	}

	/**
	 * Errors are logged and reported as 0, so callers cannot tell a failed count from an empty
	 * table.
	 */
	public long getCategoriesCount() {
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			return DatabaseUtils.queryNumEntries(db, "CategoriesName", "timestamp > 0");
		}
		catch (SQLiteException e) {
			Log.e("UserDB", "getCategoriesCount", e);
			return 0;
		}
	}


	/**
	 * Newest first. With withTimestamp set, each entry is "word|ts", for example "apple|42". Only
	 * a leading minus sign is skipped here, so a row with timestamp 0 is listed even though
	 * getHistoryCount does not count it.
	 */
	public ArrayList<String> getHistory (boolean withTimestamp) {
		SQLiteDatabase db = helper.getReadableDatabase();

		ArrayList<String> res = new ArrayList<String>();

		try (Cursor c = db.rawQuery("SELECT * FROM History ORDER BY timestamp DESC",
					   null)) {
			int colWord = c.getColumnIndex("word");
			int colTS = c.getColumnIndex("timestamp");

			if (c.moveToFirst()) {
				do {
					String ts_str = c.getString(colTS);
					if (ts_str.startsWith("-"))
						continue;

					if (withTimestamp)
						res.add(c.getString(colWord) + "|" + ts_str);
					else
						res.add(c.getString(colWord));
				} while (c.moveToNext());
			}
		}

		return res;
	}

	public long getHistoryCount() {
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			return DatabaseUtils.queryNumEntries(db, "History", "timestamp > 0");
		}
		catch (SQLiteException e) {
			Log.e("UserDB", "getHistoryCount", e);
			return 0;
		}
	}

	/**
	 * A null name counts all live links. A name that is not found leaves cat_id null, which gives
	 * the condition "category = null"; that matches no row, so the count is 0.
	 */
	public long getItemsCount(String cat_name) {
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			String sel = "timestamp > 0";
			if(cat_name!=null) {
				Integer cat_id = findCategoryId(db, cat_name);
				sel += " AND category = " + cat_id;
			}
			return DatabaseUtils.queryNumEntries(db, "WordCategory", sel);
		}
		catch (SQLiteException e) {
			Log.e("UserDB", "getItemsCount", e);
			return 0;
		}
	}

	/**
	 * History has no unique constraint on word, so deleting first is what keeps one row per word
	 * and gives the word a fresh _id. If the delete fails because the disk is full, the failure is
	 * logged and the insert is still attempted.
	 */
	public void insertHistory (String word, long ts) {
		SQLiteDatabase db = helper.getWritableDatabase();

		try {
			db.delete("History", "word = ?", new String[] { word });
		}
		catch (SQLiteFullException e) {
			Log.d("UserDB", "UserDB.insertHistory db.delete failed", e);
		}

		ContentValues values = new ContentValues();
		values.put("word", word);
		values.put("timestamp", ts);

		db.insertWithOnConflict("History", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Keeps the count newest rows by timestamp. For example, 5 rows and count 3 delete the 2
	 * oldest, and count 0 empties the table. SQLite reads a negative LIMIT as no limit, so a
	 * negative count deletes nothing.
	 */
	public void trimHistory (int count) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if(count == 0) {
			db.delete("History", null, null);
		} else {
			db.execSQL("DELETE FROM History WHERE _id NOT IN (SELECT _id FROM History ORDER BY "
				+ "timestamp DESC LIMIT " + count + ")");
		}
	}

	/**
	 * Each element is read as a string and passed to the binder, and a row is inserted only when
	 * bind returns true. A plain INSERT does not remove an existing row for the same word, so
	 * importing can leave a word in History more than once.
	 */
	public void importHistory (JSONArray history, StringRowBinder binder) throws JSONException {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		SQLiteStatement history_stmt = db.compileStatement(
			"INSERT INTO History (word, timestamp) VALUES (?, ?)"
		);
		for(int i = 0; i < history.length(); i++) {
			String word_ts = history.getString(i);
			if(binder.bind(history_stmt, word_ts)) {
				history_stmt.execute();
				history_stmt.clearBindings();
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		history_stmt.close();
	}
	/**
	 * Category ids are written as given, so links brought in through importWordCategories keep
	 * pointing at the same categories. Because an exception skips setTransactionSuccessful,
	 * endTransaction then rolls back every row of this import.
	 */
	public void importCategories (JSONArray data, JsonRowBinder binder) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		SQLiteStatement categorynames_stmt = db.compileStatement(
			"INSERT INTO CategoriesName (_id, category_name, timestamp, properties, description) VALUES (?, ?, ?, ?, ?)"
		);
		// An id that is already taken makes execute throw; the transaction still ends.
		try {
			for(int i = 0; i < data.length(); i++) {
				// optJSONArray gives null for an element that is not an array, and that null is
				// what the binder receives.
				JSONArray jar = data.optJSONArray(i);
				if(binder.bind(categorynames_stmt, jar)) {
					categorynames_stmt.execute();
					categorynames_stmt.clearBindings();
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			categorynames_stmt.close();
		}
	}
	/**
	 * With REPLACE, an incoming (word, category) pair overwrites the existing link and its
	 * timestamp instead of failing.
	 */
	public void importWordCategories (JSONArray data, JsonRowBinder binder) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		SQLiteStatement wordcategory_stmt = db.compileStatement(
			"REPLACE INTO WordCategory (word, category, ext, timestamp) VALUES (?, ?, ?, ?)"
		);
		for(int i = 0; i < data.length(); i++) {
			JSONArray jar = data.optJSONArray(i);
			if(binder.bind(wordcategory_stmt, jar)) {
				wordcategory_stmt.execute();
				wordcategory_stmt.clearBindings();
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		wordcategory_stmt.close();
	}

	/**
	 * The language must match exactly and the word matches without regard to case through SQLite's
	 * UPPER, which folds ASCII letters. Returns the content of the first live match, or null when
	 * nothing matches or SQLite throws.
	 */
	public String getNote (String lang, String word) {
		try {
			SQLiteDatabase db = helper.getReadableDatabase();

			try (Cursor c = db.rawQuery("SELECT * FROM Notes WHERE language = ? AND " +
						   "UPPER(word) = UPPER(?) AND timestamp > 0",
						   new String[] { lang, word })) {
				if (c.moveToFirst()) {
					int colCont = c.getColumnIndex("content");
					return c.getString(colCont);
				}
			}
			return null;
		}
		catch (SQLiteException e) {
			Log.d("UserDB", "getNote", e);
			return null;
		}
	}

	/**
	 * Uses the same match as getNote, but SQLite errors are not caught here and reach the caller.
	 */
	public boolean hasNote(String lang, String word) {
		SQLiteDatabase db = helper.getReadableDatabase();

		try (Cursor c = db.rawQuery("SELECT * FROM Notes WHERE language = ? AND " +
					   "UPPER(word) = UPPER(?) AND timestamp > 0",
					   new String[] { lang, word })) {
			return c.moveToFirst();
		}
	}

	@SuppressWarnings("unchecked")
	public ArrayList<String> getNotes (boolean withTimestamp, String cat_name) {
		SQLiteDatabase db = helper.getReadableDatabase();

		ArrayList<String> cat_words = null;
		if(cat_name != null) {
			cat_words = this.getWordsInCategory(db, cat_name);
		}

		ArrayList<String> res = new ArrayList<String>();
		try (Cursor c = db.rawQuery("SELECT * FROM Notes", null))
		{
			int colLang = c.getColumnIndex("language");
			int colWord = c.getColumnIndex("word");
			int colTS = c.getColumnIndex("timestamp");
			if (c.moveToFirst()) {
				do {
					String ts_str = c.getString(colTS);
					if (ts_str.startsWith("-"))
						continue;

					StringBuilder sb = new StringBuilder();
					sb.append(c.getString(colLang));
					sb.append("|");
					sb.append(c.getString(colWord));

					// The XOR picks the filter. With an empty name, true ^ contained keeps only
					// notes whose key has no link in any category. With a real name, false ^
					// contained keeps only keys linked to it. For example, "en|cat" linked
					// somewhere gives true ^ true = false under "" and is left out.
					if(cat_words == null || (cat_name.isEmpty() ^
					   cat_words.contains(sb.toString()))) {
						if (withTimestamp) {
							sb.append("|");
							sb.append(ts_str);
						}
						res.add(sb.toString());
					}
				} while (c.moveToNext());
			}
		}

		return res;
	}

	/**
	 * With a category, the full filtered list is built and its size returned, so the cost grows
	 * with the number of notes. Without a category, the count comes straight from SQL using
	 * timestamp > 0.
	 */
	public long getNotesCount (String cat_name) {
		SQLiteDatabase db = helper.getReadableDatabase();

		try {
			if(cat_name != null) {
				ArrayList<String> res = this.getNotes(false, cat_name);
				return res.size();
			} else {
				return DatabaseUtils.queryNumEntries(db, "Notes", "timestamp > 0");
			}
		}
		catch (SQLiteException e) {
			Log.e("UserDB", "getNotesCount", e);
			return 0;
		}
	}

	/**
	 * Each note becomes an inner array of six strings: language, word, timestamp, content, anchor
	 * and style. folder_id is not among them.
	 */
	public JSONArray exportNotes () {
		SQLiteDatabase db = helper.getReadableDatabase();

		ArrayList<String[]> data = new ArrayList<String[]>();
		try (Cursor c = db.rawQuery("SELECT * FROM Notes", null)) {
			int colLang = c.getColumnIndex("language");
			int colWord = c.getColumnIndex("word");
			int colTS = c.getColumnIndex("timestamp");
			int colContent = c.getColumnIndex("content");
			int colAnchor = c.getColumnIndex("anchor");
			int colStyle = c.getColumnIndex("style");
			if (c.moveToFirst()) {
				do {
					String ts_str = c.getString(colTS);
					if (ts_str.startsWith("-"))
						continue;
					data.add(new String[]{
						c.getString(colLang),
						c.getString(colWord),
						ts_str,
						c.getString(colContent),
						c.getString(colAnchor),
						c.getString(colStyle)
					});
				} while (c.moveToNext());
			}
		}
		return new JSONArray(data);
	}

	@SuppressWarnings("unchecked")
	public String[] getNotesSorted (Comparator<String> c, String cat_name) {
		SQLiteDatabase db = helper.getReadableDatabase();

		ArrayList<String> cat_words = null;
		if(cat_name != null) {
			cat_words = this.getWordsInCategory(db, cat_name);
		}

		String[] sorted;
		ArrayList<String> res = new ArrayList<String>();
		try (Cursor cr = db.rawQuery("SELECT * FROM Notes", null))
		{
			int colLang = cr.getColumnIndex("language");
			int colWord = cr.getColumnIndex("word");
			int colTS = cr.getColumnIndex("timestamp");
			if (cr.moveToFirst()) {
				do {
					String ts_str = cr.getString(colTS);
					if (ts_str.startsWith("-"))
						continue;
					StringBuilder sb = new StringBuilder();

					sb.append(cr.getString(colLang));
					sb.append("|");
					sb.append(cr.getString(colWord));

					if(cat_words == null || (cat_name.isEmpty() ^
					   cat_words.contains(sb.toString()))) {
						sb.append("|");
						sb.append(ts_str);
						res.add(sb.toString());
					}
				} while (cr.moveToNext());
			}
			sorted = res.toArray(new String[0]);
			Arrays.sort(sorted, c);
		}
		return sorted;
	}

	/**
	 * Deletes every note with the same language and the same word ignoring case before inserting,
	 * so saving "Cat" after "cat" leaves only the "Cat" row. A full disk during the delete is
	 * logged and the insert still runs. folder_id is left empty.
	 */
	public void insertNote(String lang, String word, String content,
			String anchor, String style, long ts) {
		SQLiteDatabase db = helper.getWritableDatabase();

		try {
			db.delete("Notes", "language = ? AND UPPER(word) = UPPER(?)",
					new String[] { lang, word });
		}
		catch (SQLiteFullException e) {
			Log.d("UserDB", "UserDB.insertNote db.delete failed", e);
		}

		ContentValues values = new ContentValues();
		values.put("language", lang);
		values.put("word", word);
		values.put("timestamp", ts);
		values.put("content", content);
		values.put("anchor", anchor);
		values.put("style", style);

		db.insertWithOnConflict("Notes", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Opening through the helper runs any upgrade first, so this reports the version the file has
	 * after opening.
	 */
	public int getDatabaseVersion () {
		SQLiteDatabase db = helper.getReadableDatabase();
		return db.getVersion();
	}

	/**
	 * Runs SQLite's integrity check on the open database and returns its result.
	 */
	public boolean isDatabaseIntact () {
		SQLiteDatabase db = helper.getReadableDatabase();
		return db.isDatabaseIntegrityOk();
	}

	/**
	 * The word must match exactly, case included, unlike the note deletes.
	 */
	public void deleteHistory(String word) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("History","word = ?", new String [] { word });
	}

	public void deleteNote (String lang, String word) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("Notes", "language = ? AND UPPER(word) = UPPER(?)",
				new String[] { lang, word });
	}

	public void deleteAllHistory() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("History", null, null);
	}

	public void deleteAllNotes() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("Notes", null, null);
	}

	/**
	 * Only the category names are removed; WordCategory links are left in place.
	 */
	public void deleteAllCategories() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("CategoriesName", null, null);
	}

	/**
	 * With a null name, clearTable has to run before deleteAllNotes because it reads the note list
	 * to choose which links to drop. With a name, the notes picked by the getNotes filter are
	 * deleted in one transaction.
	 */
	public void clearNotes(String cat_name) {
		if(cat_name == null) {
			clearTable(TableType.NOTES);
			deleteAllNotes();
			return;
		}

		SQLiteDatabase db = helper.getWritableDatabase();

		@SuppressWarnings("unchecked")
		ArrayList<String> cat_words = this.getNotes(false, cat_name);

		db.beginTransaction();
		SQLiteStatement clr_stmt = db.compileStatement("DELETE FROM Notes WHERE word = ? AND language = ?");

		for(String key: cat_words) {
			// The key is split at its first bar. For example, "en|a|b" gives language "en" and
			// word "a|b", matching how getNotes joined them.
			int pos = key.indexOf('|');
			String lang = key.substring(0,pos);
			clr_stmt.bindString(1, key.substring(pos+1));
			clr_stmt.bindString(2, lang);
			clr_stmt.execute();
			clr_stmt.clearBindings();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		clr_stmt.close();
	}

	/**
	 * A null name lists the live bookmarks. An empty name lists bookmarks with no category link at
	 * all. A known name lists the bookmarks linked to that category. An unknown name is logged and
	 * falls back to all live bookmarks. The join forms have no timestamp condition, so the
	 * minus-sign check below is what skips negative rows.
	 */
	public ArrayList<String> getBookmarks(boolean withTimestamp, String cat_name) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String dbQuery = "SELECT * FROM Bookmarks WHERE timestamp > 0";

		if(cat_name!=null) {
			if(cat_name.isEmpty()) {
				dbQuery = "SELECT Bookmarks.word, Bookmarks.timestamp "+
						  " FROM Bookmarks LEFT JOIN WordCategory "+
						  "ON Bookmarks.word = WordCategory.word WHERE "+
						  "WordCategory.word IS NULL";
				Log.d("UserDB", "dbQuery:" + dbQuery);
			} else {
				Integer cat_id = findCategoryId(db, cat_name);
				if (cat_id != null) {
					// The id is compared as quoted text; the INTEGER affinity of the category
					// column converts '3' so that it matches 3.
					dbQuery = "SELECT * FROM Bookmarks " +
							   "INNER JOIN WordCategory ON Bookmarks.word = WordCategory.word " +
							   "WHERE WordCategory.category = '" + cat_id + "'";
				} else {
					Log.e("UserDB", "clearBookmarks, unknown category: " + cat_name);
				}
			}
		}

		ArrayList<String> res = new ArrayList<String>();

		try (Cursor c = db.rawQuery(dbQuery, null)) {
			int colWord = c.getColumnIndex("word");
			// The bookmark's own time: a category join also holds the link's timestamp column.
			int colTS = Arrays.asList(c.getColumnNames()).indexOf("timestamp");
			if (c.moveToFirst()) {
				do {
					String ts_str = c.getString(colTS);
					if (ts_str.startsWith("-"))
						continue;
					StringBuilder sb = new StringBuilder();
					sb.append(c.getString(colWord));
					if (withTimestamp) {
						sb.append("|");
						sb.append(ts_str);
					}
					res.add(sb.toString());
				} while (c.moveToNext());
			}
		}

		return res;
	}

	/**
	 * Chooses a query the same way as getBookmarks, except that an unknown category name gives 0
	 * instead of the full count. SQL errors are logged and also reported as 0.
	 */
	public long getBookmarksCount(String cat_name) {
		SQLiteDatabase db = helper.getReadableDatabase();

		try {
			if(cat_name != null) {
				String dbQuery;
				if(cat_name.isEmpty()) {
					dbQuery = "SELECT COUNT(*) FROM Bookmarks "+
							  " LEFT JOIN WordCategory "+
							  "ON Bookmarks.word = WordCategory.word WHERE "+
							  "WordCategory.word IS NULL AND Bookmarks.timestamp > 0";
				} else {
					Integer cat_id = findCategoryId(db, cat_name);
					if (cat_id != null) {
						dbQuery = "SELECT COUNT(*) FROM Bookmarks " +
								   "INNER JOIN WordCategory ON Bookmarks.word = WordCategory.word " +
								   "WHERE WordCategory.category = '" + cat_id + "'"+
								   "  AND Bookmarks.timestamp > 0";
					} else {
						Log.e("UserDB", "clearBookmarks, unknown category: " + cat_name);
						return 0;
					}
				}
				return DatabaseUtils.longForQuery(db, dbQuery, null);
			} else {
				return DatabaseUtils.queryNumEntries(db, "Bookmarks", "timestamp > 0");
			}
		}
		catch (SQLiteException e) {
			Log.e("UserDB", "getBookmarksCount", e);
			return 0;
		}
	}

	@SuppressWarnings("unchecked")
	public String[] getBookmarksSorted (Comparator<String> c, String cat_name) {

		SQLiteDatabase db = helper.getReadableDatabase();

		String dbQuery;
		if(cat_name != null) {
			if(cat_name.isEmpty()) {
				dbQuery = "SELECT Bookmarks.word, Bookmarks.timestamp "+
						  " FROM Bookmarks LEFT JOIN WordCategory "+
						  "ON Bookmarks.word = WordCategory.word WHERE "+
						  "WordCategory.word IS NULL";
				Log.d("UserDB", "dbQuery:" + dbQuery);
			} else {
				Integer cat_id = findCategoryId(db, cat_name);
				if (cat_id != null) {
					dbQuery = "SELECT * FROM Bookmarks " +
							   "INNER JOIN WordCategory ON Bookmarks.word = WordCategory.word " +
							   "WHERE WordCategory.category = '" + cat_id + "'";
				} else {
					Log.e("UserDB", "clearBookmarks, unknown category: " + cat_name);
					dbQuery = "SELECT * FROM Bookmarks WHERE timestamp > 0";
				}
			}
		} else {
			dbQuery = "SELECT * FROM Bookmarks WHERE timestamp > 0";
		}

		String[] sorted;
		ArrayList<String> res = new ArrayList<String>();
		try (Cursor cr = db.rawQuery(dbQuery, null))
		{
			int colWord = cr.getColumnIndex("word");
			// The bookmark's own time: a category join also holds the link's timestamp column.
			int colTS = Arrays.asList(cr.getColumnNames()).indexOf("timestamp");
			if (cr.moveToFirst()) {
				do {
					String ts_str = cr.getString(colTS);
					if (ts_str.startsWith("-"))
						continue;
					StringBuilder sb = new StringBuilder();

					sb.append(cr.getString(colWord));
					sb.append("|");
					sb.append(ts_str);

					res.add(sb.toString());
				} while (cr.moveToNext());
			}
			sorted = res.toArray(new String[0]);
			Arrays.sort(sorted, c);
		}
		return sorted;
	}

	/**
	 * The word must match exactly, and only a positive timestamp counts. SQLite errors are not
	 * caught here and reach the caller.
	 */
	public boolean hasHistory(String word) {
		SQLiteDatabase db = helper.getReadableDatabase();

		try (Cursor c = db.rawQuery("SELECT * FROM History WHERE word = ?"+" AND timestamp > 0",
					   new String[] { word })) {
			return c.moveToFirst();
		}
	}

	/**
	 * Only a failure to open the database is caught; it is logged and reported as false.
	 */
	public boolean hasBookmark(String word) {

		try {
			SQLiteDatabase db = helper.getReadableDatabase();

			try (Cursor c = db.rawQuery("SELECT * FROM Bookmarks WHERE word = ?"+" AND "+"timestamp > 0",
						   new String[] { word })) {
				return c.moveToFirst();
			}
		}
		catch (SQLiteCantOpenDatabaseException e) {
			Log.d("UserDB", "getNote", e);
			return false;
		}
	}

	/**
	 * Returns false when a live category already has this name. Otherwise it inserts a new row; if
	 * a row with a timestamp of 0 or less holds the name, the REPLACE deletes that row, and the
	 * category comes back under a new id.
	 */
	public boolean addCategory (String category_name, long ts, String properties, String description) {
		SQLiteDatabase db = helper.getWritableDatabase();
		if (categoryExists(db, category_name) == false) {
			ContentValues values = new ContentValues();
			values.put("category_name", category_name);
			values.put("timestamp", ts);
			values.put("properties", properties);
			values.put("description", description);
			db.insertWithOnConflict("CategoriesName", null, values,
				SQLiteDatabase.CONFLICT_REPLACE
			);
			return true;
		}
		return false;
	}
	/**
	 * Fails when the source name is not live or when a live category already has the new name.
	 * Links point at the id, so the renamed category keeps its words. If a row that is not live
	 * holds the new name, REPLACE deletes it so the update can go through.
	 */
	public boolean renameCategory(String cat_name, String new_cat_name) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Integer cat_id = findCategoryId(db, cat_name);
		if(cat_id != null) {
			if(categoryExists(db, new_cat_name) == false) {
				ContentValues values = new ContentValues();
				values.put("category_name", new_cat_name);
				int nrows = db.updateWithOnConflict(
					"CategoriesName", values,
					"_id = ?", new String[] { String.valueOf(cat_id) },
					SQLiteDatabase.CONFLICT_REPLACE
				);
				if(nrows>0)
					return true;
			}
		} else {
			Log.e("UserDB", "renameCategory, unknown category: " + cat_name);
		}
		return false;
	}
	/**
	 * Links are removed by id before the name row is deleted. The delete by name also removes that
	 * row whatever its timestamp.
	 */
	public void deleteCategory(String cat_name) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Integer cat_id = findCategoryId(db, cat_name);
		if(cat_id != null) {
			db.delete("WordCategory", "category = ?", new String[] { cat_id.toString() });
			db.delete("CategoriesName", "category_name = ?", new String[] { cat_name });
		} else {
			Log.e("UserDB", "deleteCategory, unknown category: " + cat_name);
		}
	}

	/**
	 * BOOKMARKS drops the links of every bookmark word that is not also equal to a note key, and
	 * NOTES drops the links of every "lang|word" note key that is not also a bookmark word. A null
	 * filter matches no branch and is only logged.
	 */
	public void clearTable(TableType filter) {
		SQLiteDatabase db = helper.getWritableDatabase();

		if (filter == TableType.ALL) {
			db.delete("WordCategory", null, null);
		}
		else if (filter == TableType.BOOKMARKS) {
			ArrayList<String> bookmarks = this.getBookmarks(false, null);
			bookmarks.removeAll(this.getNotes(false, null));
			deleteWords(db, bookmarks);
		}
		else if(filter == TableType.NOTES) {
			ArrayList<String> bookmarks = this.getBookmarks(false, null);
			ArrayList<String> notes = this.getNotes(false, null);
			notes.removeAll(bookmarks);
			deleteWords(db, notes);
		}
		else {
			Log.e("UserDB", "incorrect value for filter: " + filter);
		}
	}

	public void deleteBookmark(String word) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("Bookmarks","word = ?", new String [] { word });
	}

	public void deleteAllBookmarks() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("Bookmarks", null, null);
	}

	/**
	 * Works like insertHistory: deleting first keeps one row per word, a full-disk failure on the
	 * delete is only logged, and folder_id is left empty.
	 */
	public void insertBookmark (String word, long ts) {
		SQLiteDatabase db = helper.getWritableDatabase();

		try {
			db.delete("Bookmarks", "word = ?", new String[] { word });
		}
		catch (SQLiteFullException e) {
			Log.d("UserDB", "UserDB.insertBookmark db.delete failed", e);
		}

		ContentValues values = new ContentValues();
		values.put("word", word);
		values.put("timestamp", ts);

		db.insertWithOnConflict("Bookmarks", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
	}
	/**
	 * A null name clears the links of bookmark-only words and then deletes every bookmark;
	 * clearTable must come first because it reads the bookmark list. An empty name deletes the
	 * bookmarks that have no link. A known name deletes the bookmarks linked to that category but
	 * leaves the links themselves in place.
	 */
	public void clearBookmarks(String cat_name) {
		if(cat_name == null) {
			clearTable(TableType.BOOKMARKS);
			deleteAllBookmarks();
		} else if(cat_name.isEmpty()) {
			SQLiteDatabase db = helper.getWritableDatabase();
			String dbQuery = "DELETE FROM Bookmarks WHERE NOT EXISTS " +
					"(SELECT 1 FROM WordCategory WHERE WordCategory.word = Bookmarks.word)";
			db.execSQL(dbQuery);
		} else {

			SQLiteDatabase db = helper.getWritableDatabase();
			Integer cat_id = findCategoryId(db, cat_name);

			if (cat_id != null) {
				String dbQuery = "DELETE FROM Bookmarks WHERE word IN "+
					"(SELECT Bookmarks.word FROM Bookmarks "+
					"INNER JOIN WordCategory ON Bookmarks.word = WordCategory.word "+
					"WHERE WordCategory.category = '" + cat_id +  "')";
				db.execSQL(dbQuery);
			} else {
				Log.e("UserDB", "clearBookmarks, unknown category: " + cat_name);
			}
		}
	}

	/**
	 * Each string element is passed to the binder, which fills the word, timestamp and folder_id
	 * parameters. A row is inserted only when bind returns true.
	 */
	public void importBookmarks (JSONArray bookmarks, StringRowBinder binder)
		throws JSONException
	{
		SQLiteDatabase db = helper.getWritableDatabase();

		db.beginTransaction();

		SQLiteStatement bmark_stmt = db.compileStatement("INSERT INTO " +
				"Bookmarks (word, timestamp, folder_id) VALUES (?, ?, ?)");

		for(int i = 0; i < bookmarks.length(); i++) {
			String word_ts = bookmarks.getString(i);
			if(binder.bind(bmark_stmt, word_ts)) {
				bmark_stmt.execute();
				bmark_stmt.clearBindings();
			}
		}

		db.setTransactionSuccessful();
		db.endTransaction();
		bmark_stmt.close();
	}

	/**
	 * The _id is exported together with the name, timestamp, properties and description, so
	 * importCategories can restore the same ids that exported links refer to.
	 */
	public JSONArray exportCategories () {
		SQLiteDatabase db = helper.getReadableDatabase();

		ArrayList<String[]> data = new ArrayList<String[]>();
		try (Cursor c = db.rawQuery("SELECT * FROM CategoriesName", null)) {
			int col_id = c.getColumnIndex("_id");
			int col_category_name = c.getColumnIndex("category_name");
			int col_timestamp = c.getColumnIndex("timestamp");
			int col_properties = c.getColumnIndex("properties");
			int col_description = c.getColumnIndex("description");
			if (c.moveToFirst()) {
				do {
					String ts_str = c.getString(col_timestamp);
					if (ts_str.startsWith("-")) {
						continue;
					} else {
						data.add(new String[]{
							c.getString(col_id),
							c.getString(col_category_name),
							ts_str,
							c.getString(col_properties),
							c.getString(col_description)
						});
					}
				} while (c.moveToNext());
			}
		}
		return new JSONArray(data);
	}

	/**
	 * Filter 0 exports every link that is not negative. Filter 1 keeps links whose word is a
	 * bookmark. Filter 2 keeps links whose word equals a "lang|word" note key. Any other value is
	 * logged and then handled like 0, because the filter list stays null.
	 */
	public JSONArray exportWordCategories (int filter) {
		SQLiteDatabase db = helper.getReadableDatabase();

		ArrayList<String[]> data = new ArrayList<String[]>();
		ArrayList<String> filter_list = null;
		if(filter == 1) {
			filter_list = this.getBookmarks(false, null);
		}
		else if(filter == 2) {
			filter_list = this.getNotes(false, null);
		}
		else if(filter != 0) {
			Log.e("UserDB", "incorrect value for filter: " + filter);
		}

		try (Cursor c = db.rawQuery("SELECT * FROM WordCategory", null)) {
			int col_word = c.getColumnIndex("word");
			int col_category = c.getColumnIndex("category");
			int col_ext = c.getColumnIndex("ext");
			int col_timestamp = c.getColumnIndex("timestamp");
			if (c.moveToFirst()) {
				do {
					String ts_str = c.getString(col_timestamp);
					if (ts_str.startsWith("-")) {
						continue;
					} else {
						String word = c.getString(col_word);
						if(filter_list==null || filter_list.contains(word) == true) {
							data.add(new String[]{
								word,
								c.getString(col_category),
								c.getString(col_ext),
								ts_str
							});
						}
					}
				} while (c.moveToNext());
			}
		}
		return new JSONArray(data);
	}

	/**
	 * Each array element is passed to the binder for the seven parameters. A row is inserted only
	 * when bind returns true, and all rows go in through one transaction.
	 */
	public void importNotes (JSONArray notes, JsonRowBinder binder) {
		SQLiteDatabase db = helper.getWritableDatabase();

		db.beginTransaction();

		SQLiteStatement stmt = db.compileStatement("INSERT INTO " +
				"Notes (language, word, timestamp, content, anchor, " +
				"style, folder_id) VALUES (?, ?, ?, ?, ?, ?, ?)");

		for(int i = 0; i < notes.length(); i++) {
			JSONArray jar = notes.optJSONArray(i);
			if(binder.bind(stmt, jar)) {
				stmt.execute();
				stmt.clearBindings();
			}
		}

		db.setTransactionSuccessful();
		db.endTransaction();
		stmt.close();
	}

	/**
	 * VACUUM rebuilds the file to give back unused space. A failure is logged and not passed on to
	 * the caller.
	 */
	public void compactDatabase () {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.execSQL("VACUUM");
		} catch (SQLException e) {
			Log.d("UserDB", "UserDB.compactDatabase failed", e);
		}
	}
}
