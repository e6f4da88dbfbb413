package wiki.format;

import android.database.sqlite.SQLiteStatement;

/**
 * Binds one imported text row to an insert statement; false skips the row.
 */
public interface StringRowBinder {
    boolean bind(SQLiteStatement statement, String item);
}
