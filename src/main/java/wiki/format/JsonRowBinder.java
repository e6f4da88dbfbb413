package wiki.format;

import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;

/**
 * Binds one imported JSON row (null when the entry is not an array) to an insert statement; false
 * skips the row.
 */
public interface JsonRowBinder {
    boolean bind(SQLiteStatement statement, JSONArray row);
}
