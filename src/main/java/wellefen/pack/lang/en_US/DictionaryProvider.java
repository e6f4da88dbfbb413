package wellefen.pack.lang.en_US;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.provider.BaseColumns;
import android.util.Log;

import androidx.preference.PreferenceManager;

import dictionary.Dictionary;
import dictionary.PosIndex;
import dictionary.DictMatch;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;

import app.locale.CrashReporter;

/**
 * Read-only provider for word lookups, search suggestions, single entries and the version. Insert,
 * update and delete always throw.
 */
public final class DictionaryProvider extends ContentProvider
{
    /*
     * MIME type for word entries
     */
    private static final String LOCAL_MIME_TYPE = "vnd.android.cursor.dir/vnd.wellefen.pack.lang.en_US";
    /**
     * MIME type for individual words
     */
    private static final String WORD_MIME_TYPE = "vnd.android.cursor.item/vnd.wellefen.pack.lang.en_US";

    /**
     * MIME type for the version row
     */
    private static final String VERSION_MIME_TYPE = "vnd.android.cursor.item/vnd.wellefen.pack.lang.en_US.version";

    /**
     * MIME type for suggestions
     */
    private static final String SUGGEST_MIME_TYPE = "vnd.android.cursor.dir/vnd.android.search.suggest";
    /**
     * MIME type for shortcut refreshing
     */
    private static final String SHORTCUT_MIME_TYPE = "vnd.android.cursor.item/vnd.android.search.suggest";

    private static final UriMatcher uriMatcher = buildUriMatcher();

    private SharedPreferences preferences;
    /*
     * The authority is the symbolic name for the provider class
     */
    private static final String AUTHORITY = "wellefen.pack.lang.en_US.DictionaryProvider";
    /**
     * URI ending used for requesting suggestions from the dictionary.
     */
    private static final String PATH_SEARCH = "search_suggest_query";
    /**
     * URI ending used for refreshing shortcuts to words in the dictionary.
     */
    private static final String PATH_REFRESH_SHORTCUT = "search_suggest_shortcut";

    /*
     * UriMatcher stuff
     */
    private static final int SEARCH_WORD = 0;
    private static final int GET_WORD = 1;
    private static final int SEARCH_SUGGEST = 2;
    private static final int REFRESH_SHORTCUT = 3;
    private static final int SHOW_VERSION = 4;

    /*
     * Offset added to the index of entries found through a redirect
     */
    private static final int REDIRECT_OFFSET = 4194304;

    /**
     * @param word Искомое слово
     * @return Курсор с одной или ноль записей, или null при ошибке чтения
     */
    private Cursor lookupWord(String word)
    {
        Context context = getContext();
        //noinspection ConstantConditions
        final MatrixCursor cursor = new MatrixCursor(new String[]{"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2});
        // Row id encoding: a direct hit is the entry count, a redirect is count + REDIRECT_OFFSET, and
        // a similar word is -count. For example, a redirect to entry 12 gives 4194316.
        // getEntryCursor reverses this.
        int index;
        String[] values = new String[3];
        try {
            PosIndex pointer;
            // First, try to look up the word as it is.
            pointer = Dictionary.lookupEntry(word, context);
            if(pointer != null)
                index = pointer.count;
            else {
                // Only the first index of a redirect match is used.
                DictMatch match = Dictionary.getRedirect(word);
                if(match != null && match.entryIndices != null) {
                    pointer = Dictionary.newWordPointer(match.entryIndices[0]);
                    index = pointer.count + REDIRECT_OFFSET;
                } else {
                    StringBuilder builder = Dictionary.findSimilarWords(word);
                    if(builder != null)
                        pointer = Dictionary.lookupEntry(builder.toString(), context);
                    // No similar word gives an empty cursor, not null.
                    if(pointer == null)
                        return cursor;
                    index = -pointer.count;
                }
            }
            // Each query builds its entry in its own buffer, since queries arrive on several binder
            // threads at once.
            StringBuilder htmlEntry = new StringBuilder(128);

                Dictionary.appendWordHtml(htmlEntry, context, pointer,
                                          false, false, null,
                                          preferences, false, null,
                                          null, null, false, false);

            values[0] = String.valueOf(index);
            values[1] = Dictionary.getWordText(pointer).toString();
            values[2] = htmlEntry.toString();
        } catch(CharacterCodingException e) {
            // An encoding failure returns an empty cursor without a report. This clause must stay
            // before the IOException one, because CharacterCodingException is a subclass of it.
            return cursor;
        } catch(IOException e) {
            // A read error closes the cursor and returns null, which the documented contract
            // allows.
            cursor.close();
            CrashReporter.reportException(context, "wellefen.pack.lang.en_US-9.5.1-1jwz3", e);
            return null;
        }
        // The row is added only when every value was filled without an exception.
        cursor.addRow(values);
        return cursor;
    }
    /**
     * Возвращает таблицу подсказок для filter.
     *
     * @param selection selection из запроса (не используется)
     * @param filter точный текст в текстовом окне поиска
     * @param limitStr Макс. количество строк в таблице (по умолчанию 60).
     * @return таблицу с подсказками
     */
    private Cursor getSuggestCursor(String selection, String filter, String limitStr)
    {
        // Количество подсказок
        int limit = 60;
        if(limitStr != null)
            try {
                // An unparsable limit keeps the default of 60.
                limit = Integer.parseInt(limitStr);
            } catch(NumberFormatException ignored) {
            }
        MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, SearchManager.SUGGEST_COLUMN_SHORTCUT_ID});
        // Fallback chain: exact matches, then prefix matches, then similar words. Each step runs
        // only if the earlier ones added no rows.
        Dictionary.lookupWords(cursor, filter, limit, getContext());
        if(cursor.getCount() == 0) // Ничего не найдено как есть
            Dictionary.fillPrefixMatches(cursor, filter, limit);
        if(cursor.getCount() == 0) // Всё равно ничего не найдено
            Dictionary.findSimilarWordsInto(filter, limit, cursor);
        return cursor;
    }
    /**
     * Возвращает html-описание отдельной словарной статьи.
     *
     * @param uri Unique record ID to find text by
     * @return Cursor with just one word entry or null on error.
     */
    private Cursor getEntryCursor(Uri uri)
    {
        String recordIndex = uri.getLastPathSegment();
        if(recordIndex == null)
            return null;
        // Undoes the lookupWord encoding: negative becomes its absolute value, and values at or
        // above REDIRECT_OFFSET lose the offset. For example, 4194316 becomes 12.
        int index;
        try {
            index = Integer.parseInt(recordIndex);
        } catch(NumberFormatException e) {
            return null;
        }
        if(index < 0) // Similar entry
            index = -index;
        else // Normal or redirected entry
            if(index >= REDIRECT_OFFSET)
                index = index - REDIRECT_OFFSET;

        MatrixCursor cursor = new MatrixCursor(new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2});
        String[] values = new String[2];
        PosIndex pointer = Dictionary.newWordPointer(index);
        try {
            StringBuilder htmlEntry = new StringBuilder(128);
            Dictionary.appendWordHtml(htmlEntry, getContext(), pointer,
                    false, false, null,
                    preferences, false, null,
                    null, null, false, false);
            values[0] = Dictionary.getWordText(pointer).toString();
            values[1] = htmlEntry.toString();
        } catch(IOException e) {
            cursor.close();
            CrashReporter.reportException(getContext(), "wellefen.pack.lang.en_US-9.5.1-1jwz3", e);
            return null;
        }
        cursor.addRow(values);
        return cursor;
    }
    private Cursor refreshShortcut(Uri uri) {
        Log.w("DictionaryProvider", "Unexpected method call: refreshShortcut("+uri+")");
        // Returning null means no shortcut is ever refreshed.
        return null;
    }
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }
    /**
     * Возвращает MIME-тип данных для uri.
     * @param uri запрашиваемый uri
     * @return тип MIME или null для неизвестного uri
     */
    @Override
    public String getType(Uri uri)
    {
        final String s;
        // An unknown URI is reported and gets a null type.
        switch(uriMatcher.match(uri)) {
        case SEARCH_WORD:
            s = LOCAL_MIME_TYPE; // Vendor-specific MIME type for a word from dictionary
            break;
        case SEARCH_SUGGEST:
            s = SUGGEST_MIME_TYPE; // Documented MIME type for short dictionary entry (it's a table, not text itself),
            break;
        case REFRESH_SHORTCUT:
            s = SHORTCUT_MIME_TYPE;   // Documented MIME type for refreshing shortcuts (not supported)
            break;
        case GET_WORD:
            s = WORD_MIME_TYPE;      // MIME type for a single dictionary entry
            break;
        case SHOW_VERSION:
            s = VERSION_MIME_TYPE;
            break;
        default: // If the URI doesn't match any of the known patterns, report it.
            CrashReporter.sendReport(getContext(), "wellefen.pack.lang.en_US-9.5.1-1jwz3", "IllegalArgumentException in DictionaryProvider.getType(): Unknown Uri: " + uri + " generated by \"" + getCallerPackage() + '"', true, DictionaryProvider.class.getName());
            s = null;
        }
        return s;
    }
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException();
    }
    @Override
    public boolean onCreate()
    {
        // The dictionary is not loaded here. query loads it on demand.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return true;
    }
    /**
     * Handles queries for dictionary entries, search suggestions and the version.
     * Does not support refreshing and updating insides of dictionary.
     *
     * @see android.content.ContentProvider#query(Uri, String[], String, String[], String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        try { // Load the dictionary before handling any query
            // The dictionary is loaded before every query. Any status other than loaded gives
            // null.
            if(Dictionary.loadDictionary(getContext(), "wellefen.pack.lang.en_US") != Dictionary.DictStatus.loaded)
                return null;
        } catch(IOException e) {
            CrashReporter.reportException(getContext(), "wellefen.pack.lang.en_US-9.5.1-1jwz3", e);
            return null;
        }
        // Use the UriMatcher to see what kind of query we have
        switch(uriMatcher.match(uri)) {
            case SEARCH_WORD: {
                // Only the first selection argument is used. Missing arguments are reported, and
                // the query returns null.
                if(selectionArgs != null)
                    return lookupWord(selectionArgs[0]);
                CrashReporter.sendReport(getContext(), "wellefen.pack.lang.en_US-9.5.1-1jwz3", "IllegalArgumentException in DictionaryProvider.query(SEARCH_WORD): selectionArgs must be provided by \"" + getCallerPackage() + "\" for the Uri: " + uri, true, DictionaryProvider.class.getName());
                break;
            }
            case GET_WORD: {
                return getEntryCursor(uri);
            }
            case SEARCH_SUGGEST:
                if(selectionArgs != null)
                    return getSuggestCursor(selection, selectionArgs[0], uri.getQueryParameter("limit"));
                break;
            case REFRESH_SHORTCUT: {
                return refreshShortcut(uri);
            }
            case SHOW_VERSION: {
                MatrixCursor versionCursor = new MatrixCursor(new String[]{"version"});
                String version = DictionaryBase.getVersion();
                versionCursor.addRow(new String[]{version});
                return versionCursor;
            }
            default: // If the URI doesn't match any of the known patterns, report it.
            {
                StringBuilder errorText = new StringBuilder(128);
                errorText.append("IllegalArgumentException in DictionaryProvider.query(): Unknown Uri: ").append(uri).append(" generated by \"").append(getCallerPackage()).append('\"');
                CrashReporter.sendReport(getContext(), "wellefen.pack.lang.en_US-9.5.1-1jwz3", errorText.toString(), true, DictionaryProvider.class.getName());
            }
        }
        return null;
    }
    /**
     * @return The name of the package that calls DictionaryProvider, or an empty string
     */
    private String getCallerPackage()
    {
        // The calling uid is only meaningful during a binder call, so this must run on the query
        // or getType path.
        int uid = Binder.getCallingUid();
        try {
            String[] packageArray = getContext().getPackageManager().getPackagesForUid(uid);
            // For a shared uid only the first package is named. An empty array gives "".
            if(packageArray.length > 0) {
                return packageArray[0];
            }
        } catch(NullPointerException ignored) {
        }
        return "";
    }
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds up a UriMatcher for search suggestion and shortcut refresh queries.
     */
    private static UriMatcher buildUriMatcher()
    {
        // Unmatched URIs yield NO_MATCH and fall to the default branches.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        // To get word definitions...
        matcher.addURI(AUTHORITY,                           "dictionary", SEARCH_WORD);
        // "*" also takes the minus sign of a similar word's id; getEntryCursor parses the number.
        matcher.addURI(AUTHORITY,          "dictionary/*", GET_WORD);
        matcher.addURI(AUTHORITY,          "version", SHOW_VERSION);
        // To get suggestions...
        matcher.addURI(AUTHORITY,          PATH_SEARCH, SEARCH_SUGGEST);
        // "*" matches a single segment, so suggestions with or without a trailing query segment
        // map to the same code.
        matcher.addURI(AUTHORITY, PATH_SEARCH + "/*", SEARCH_SUGGEST);

        // To refresh shortcuts...
        matcher.addURI(AUTHORITY,          PATH_REFRESH_SHORTCUT, REFRESH_SHORTCUT);
        matcher.addURI(AUTHORITY, PATH_REFRESH_SHORTCUT + "/*", REFRESH_SHORTCUT);

        return matcher;
    }
}
