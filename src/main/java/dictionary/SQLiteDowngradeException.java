package dictionary;

import android.database.sqlite.SQLiteException;

/**
 * Thrown when a database file has a newer schema version than this app knows.
 */
public class SQLiteDowngradeException extends SQLiteException {
    public SQLiteDowngradeException(String message) {
        super(message);
    }
}
