/*
 * Loads a serialized dictionary from the app's assets into static state, but only after checking a
 * language pack's installer, requested permissions, broadcast receivers and signing certificates.
 * Loading then parses redirect templates and key:value directives that set the language,
 * timestamp, blacklist, optional sections and word-of-the-day data. Prefix suggestions, exact
 * entries, redirects and similar words are all read from the shared DictionaryData.
 * Language-specific respellings and a patch database serve as fallbacks, and the patches are
 * loaded lazily by loadPatches, which many entry points call first. HTML rendering takes entry
 * text from a small ContentCache or from the patches and passes it to ContentFormatter.
 * loadDictionary must succeed before most other methods return data; status, patchStatus and
 * errorCode record progress and failure.
 */
package dictionary;

import wiki.ContentFormatter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.MatrixCursor;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.CharacterCodingException;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.locale.CrashReporter;

/**
 * Dictionary class is used to access dictionary.
 */
public abstract class Dictionary {

    /**
     * Lifecycle of the main dictionary: every failure path in loadDictionary sets it back to none,
     * so a later call can retry, while loaded is final for the process.
     */
    public enum DictStatus {
        none, loading, loaded
    }

    /**
     * notfound is set for any failure in loadPatches, not only a missing asset, and because
     * loadPatches runs only from none, a failed patch load is never retried.
     */
    public enum PatchStatus {
        none, loading, loaded, notfound
    }

    /**
     * Loads the dictionary data from the assets after checking the installed language pack.
     * @param dict - expected name of the dictionary file, only its name part is checked
     */
    public static DictStatus loadDictionary(Context context, String dict) throws IOException {
        //return immediately if loading has already started or finished
        if(status != DictStatus.none) {
            // A second call made while the first is still running gets loading back rather than a
            // result, so callers must treat loading as "not yet usable".
            return status;
        }
        // Set before any check so that re-entry returns early; each branch below either finishes
        // at loaded or resets this to none.
        status = DictStatus.loading;

        //Sanity check, if we got passed the wrong file name, stop now
        String options = dict.substring(0, dict.lastIndexOf('.'));
        // The extension after the last '.' is dropped before hashing, so only the base name
        // matters; a name with no '.' makes lastIndexOf return -1 and substring throw. Only one
        // hashed value continues, and any other name falls to the default branch with error 115.
        switch (options.hashCode()) {
            case -2117927180:
                // The pack's installer name decides how every failure below is reported: a
                // non-null installer makes the method throw IOException, a null one makes it
                // return null, so callers must handle both outcomes.
                String installerPackage = context.getPackageManager().getInstallerPackageName("wellefen.pack.lang.en_US");
                // Loading continues if any one of three tests passes: the installer name contains
                // the fixed substring, the API level is N or later, or isTrustedPackage accepts
                // the pack. By short-circuit, isTrustedPackage runs only when the first two fail.
                if ((installerPackage != null && installerPackage.contains("amazon"))
                        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        || isTrustedPackage(context, "wellefen.pack.lang.en_US")) {
                    try {
                        // Receivers, services and permissions are requested together, though only
                        // permissions and receivers are examined below.
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo("wellefen.pack.lang.en_US", PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
                        String[] permissions = packageInfo.requestedPermissions;
                        if (permissions != null) {
                            for (String permission : permissions) {
                                // Each requested permission name is hashed and compared with one
                                // constant; a match aborts with error 119 before any asset is
                                // read.
                                switch (permission.hashCode()) {
                                    //a forbidden permission was requested by the pack
                                    case -1055514278:
                                        errorCode = 119;
                                        status = DictStatus.none;
                                        // Status goes back to none before leaving, so a later call
                                        // repeats all these checks instead of returning a stale
                                        // loading.
                                        if (installerPackage != null) {
                                            throw new IOException("Dictionary constructor failed, invalid permission found: " + permission);
                                        } else {
                                            return null;
                                        }
                                }
                            }
                        }
                        //only receivers of the pack itself or of androidx are accepted
                        ActivityInfo[] receivers = packageInfo.receivers;
                        if (receivers != null) {
                            for (ActivityInfo receiver: receivers) {
                                // A receiver passes only if its class name starts with the pack's
                                // own package prefix or with "androidx."; the first receiver that
                                // fails aborts with error 116.
                                if(!receiver.name.startsWith("wellefen.pack.lang.en_US") && !receiver.name.startsWith("androidx.")) {
                                    errorCode = 116;
                                    status = DictStatus.none;
                                    if(installerPackage != null) {
                                        throw new IOException("Dictionary constructor failed, receiver: " + receiver.name);
                                    } else {
                                        return null;
                                    }
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException exc) {
                        //Do nothing
                    }

                    // This point is also reached when the pack is not installed at all, because
                    // the NameNotFoundException above is swallowed. Try-with-resources closes the
                    // asset stream on every exit path.
                    try (InputStream is = context.getAssets().open("pdict6i.ser")) {
                        //Track approximate memory usage and loading time, then log them
                        Runtime runtime = Runtime.getRuntime();
                        // The heap total before and after reading is compared for the log line; it
                        // is only a rough figure and can even be negative if the heap shrinks in
                        // between.
                        long previous = runtime.totalMemory();
                        long startTime = System.currentTimeMillis();
                        BufferedInputStream bis = new BufferedInputStream(is, 8192);
                        DataInputStream dis = new DataInputStream(bis);

                        //Call DictionaryData reader
                        data = new DictionaryData();
                        // Set before readFrom so that a failure the catch clauses below do not
                        // handle still leaves a non-zero code; the IOException and
                        // NoSuchAlgorithmException handlers overwrite it with 114 or 118.
                        errorCode = 111;
                        // readFrom fills data from the stream; besides IOException it can raise
                        // NoSuchAlgorithmException, which is reported as a missing MD5 algorithm.
                        data.readFrom(dis);

                        //Cleanup and logging
                        dis.close();
                        bis.close();
                        // patches is created only after a successful read, so other methods use
                        // patches != null as a sign that the dictionary loaded.
                        patches = new PatchDatabase(DictionaryData.charset);
                        Log.i("Dictionary", "dict size:" + data.getSize());
                        loadMillis = System.currentTimeMillis() - startTime;
                        Log.i("Dictionary", "time to unserialize pdict6i: " + loadMillis + " ms, required memory: " + (runtime.totalMemory() - previous));
                        // Set to loaded before the finally block runs, so finally leaves it alone;
                        // on any exception the status is still loading there and gets reset.
                        status = DictStatus.loaded;
                        cache = new ContentCache();
                        // Zero marks success; appendStatistics shows this code only when no words
                        // are loaded.
                        errorCode = 0;
                    } catch (IOException e) {
                        // data is cleared on failure so isReady, lookups and counters all report
                        // an empty dictionary instead of using half-read data.
                        errorCode = 114;
                        data = null;
                        throw e;
                    } catch (NoSuchAlgorithmException e) {
                        errorCode = 118;
                        data = null;
                        throw new IOException("MD5 algorithm is missing, cannot check signature");
                    } finally {
                        // Also covers runtime exceptions and errors that no catch clause handles,
                        // so loading can be retried after any failure.
                        if(status == DictStatus.loading) {
                            status = DictStatus.none;
                        }
                    }

                    //Parse redirect templates, format is name|replacement
                    if(data.redirectLines != null) {
                        // Each line is split at its first '|': "abc|def|g" stores abc mapped to
                        // "def|g", and a later line with the same name overwrites the earlier one.
                        for(String line: data.redirectLines) {
                            int delimiterPos = line.indexOf("|");
                            if (delimiterPos != -1) {
                                redirectTemplates.put(line.substring(0, delimiterPos), line.substring(delimiterPos + 1));
                            } else {
                                Log.e("Dictionary", "found incorrect redirect_template: " + line);
                            }
                        }
                    }

                    //directive format is:
                    //key:value
                    if(data.directives != null) {
                        // Lines starting with '#' are skipped. A line such as "{{x}}body" is
                        // stored in templates under the key "{{x}}" with the value "body"; any
                        // other line is split at its first ':'.
                        for(int i=0; i < data.directives.length; i++) {
                            if(!data.directives[i].startsWith("#")) {
                                //check if it is a template definition
                                if(data.directives[i].indexOf("{{") == 0) {
                                    int mid = data.directives[i].indexOf("}}");
                                    templates.put(data.directives[i].substring(0, mid + 2),
                                            data.directives[i].substring(mid + 2));
                                } else {
                                    // Only the first colon separates key and value, so values can
                                    // themselves contain colons, as the json and specialdates
                                    // values do.
                                    int pos = data.directives[i].indexOf(":");
                                    if (pos != -1) {
                                        // Directives are applied in file order, so a repeated key
                                        // such as langcode ends with the last value, while json
                                        // lists accumulate.
                                        applyDirective(data.directives[i].substring(0, pos),
                                                data.directives[i].substring(pos + 1));
                                    } else {
                                        Log.d("Dictionary", "unknown directive: " + data.directives[i]);
                                    }
                                }
                            }
                        }
                    }
                    // Always loaded at this point, because the read succeeded and nothing after it
                    // changes status.
                    return status;

                } else {
                    // Error 120 means none of the three acceptance tests passed; no asset was
                    // opened.
                    errorCode = 120;
                    status = DictStatus.none;
                    if (installerPackage != null) {
                        throw new IOException("Dictionary constructor failed, bad apk signature from: " + installerPackage);
                    } else {
                        return null;
                    }
                }
            // Any base name other than the single accepted one ends here with error 115.
            default:
                errorCode = 115;
                status = DictStatus.none;
                // The installer is queried again here because the variable above exists only
                // inside the first case.
                if(context.getPackageManager().getInstallerPackageName("wellefen.pack.lang.en_US") != null) {
                    throw new IOException("Dictionary constructor failed: " + "wellefen.pack.lang.en_US");
                } else {
                    return null;
                }
        }
    }

    /**
     * data can be non-null while its own isLoaded check is still false, so both tests are
     * required.
     */
    public static boolean isReady() {
        return data != null && data.isLoaded();
    }

    /**
     * With no data or empty text the cursor is left untouched; at most max rows are added by
     * fillPrefix.
     */
    public static void fillPrefixMatches(MatrixCursor cursor, final String text, int max) {
        if(data != null && text != null && !text.isEmpty()) {
            data.fillPrefix(cursor, text, max);
        }
    }

    /**
     * patchStatus moves from none to loading before the work starts and ends at loaded or
     * notfound, so at most one load attempt runs. patches is non-null only after loadDictionary
     * succeeded.
     */
    public static void loadPatches(Context context) {
        //null check prevents this function from trying to load patches if the dictionary has not been loaded properly
        if(patches != null && patchStatus == PatchStatus.none) {
            patchStatus = PatchStatus.loading;
            try {
                // The timestamp and language read from the main dictionary's directives are passed
                // on, so directives must already be applied, which loadDictionary does before
                // returning.
                patches.load(context.getAssets().open("patches.ser"), timestamp, language);
                patchStatus = PatchStatus.loaded;

                // Patch templates and redirect templates are merged after the dictionary's own, so
                // an entry with the same name replaces the original.
                HashMap<String, String> templateMap = patches.getTemplateMap();
                if (templateMap != null) {
                    templates.putAll(templateMap);
                }
                HashMap<String, String> redirectMap = patches.getRedirectMap();
                if (redirectMap != null) {
                    redirectTemplates.putAll(redirectMap);
                }

                // Patch directives go through the same applyDirective as the dictionary's, after
                // them, so they override scalar settings and add to the blacklist and expandable
                // lists.
                Map<String, String> patchDirectives = patches.getDirectives();
                if (patchDirectives != null) {
                    for(Map.Entry<String, String> directive: patchDirectives.entrySet()) {
                        applyDirective(directive.getKey(), directive.getValue());
                    }
                }
            } catch (FileNotFoundException exc) {
                patchStatus = PatchStatus.notfound;
            } catch (IOException exc) {
                Log.d("Dictionary", "IOException in loadDPB()", exc);
                patchStatus = PatchStatus.notfound;
            } catch (NoSuchAlgorithmException exc) {
                Log.d("Dictionary", "NoSuchAlgorithmException in loadDPB()", exc);
                patchStatus = PatchStatus.notfound;
            } catch (OutOfMemoryError exc) {
                Log.d("Dictionary", "OutOfMemoryError in loadDPB()", exc);
                patchStatus = PatchStatus.notfound;
            }
        }
    }

    /**
     * Keys that match no case are silently ignored; each case replaces or extends one static
     * setting.
     */
    private static void applyDirective(final String key, final String value) {
        switch (key) {
            case "langcode":
                language = value.trim();
                break;
            case "timestamp":
                try {
                    // A value that does not parse leaves timestamp unchanged; this field feeds
                    // only the patch loader, while getTimestamp reports data.timestamp.
                    timestamp = Integer.parseInt(value);
                } catch (Exception e) {
                    Log.d("Dictionary", "unexpected exception", e);
                }
                break;
            case "ignoreaccent":
                boolean ignoreAccent = "true".equals(value.trim());
                break;
            case "optionals":
                // Comma-separated names, for example "a,b" becomes {"a","b"}; a later optionals
                // directive replaces the whole array.
                optionals = value.trim().split(",");
                break;
            case "json":
                try {
                    // Missing keys are tolerated through optJSONArray. blacklist entries go into a
                    // set, expandable entries are appended so duplicates can occur, and iFCT
                    // defaults to true, so a later json value without it switches the flag back
                    // on.
                    JSONObject jsonSettings = new JSONObject(value.trim());
                    JSONArray paramArr = jsonSettings.optJSONArray("blacklist");
                    if(paramArr != null) {
                        for (int i = 0; i < paramArr.length(); i++) {
                            blacklist.add(paramArr.getString(i));
                        }
                    }
                    paramArr = jsonSettings.optJSONArray("expandable");
                    if(paramArr != null) {
                        for (int i = 0; i < paramArr.length(); i++) {
                            expandable.add(paramArr.getString(i));
                        }
                    }
                    ifctEnabled = jsonSettings.optBoolean("iFCT", true);
                } catch(JSONException exc) {
                    Log.d("Dictionary", "incorrect json content", exc);
                }
                break;
            case "wotds":
                // Kept as the raw comma-separated list; lookupEntry picks one key per day of the
                // year from it.
                wotd = value.trim();
                break;
            case "specialdates": {
                //format: day-month:key|day-month:key
                specialDates = "|" + value.trim();
                break;
            }
        }
    }

    /**
     * Uses matchPrefix with no cursor and a limit of 1, so the result is the first entry whose
     * title starts with the search word, or null.
     */
    public static PosIndex findWordEntry(String searchWord) {
        if (data == null) {
            return null;
        }
        if(searchWord != null && !searchWord.isEmpty()) {
            return data.matchPrefix(null, searchWord, 1);
        }
        return null;
    }

    /**
     * Suggestions are added to the cursor in stages: direct prefix match, then respellings for ru,
     * de and fr, then patch words, each tried only while the cursor is still empty.
     */
    public static void lookupWords(MatrixCursor matrixCursor, final String userText, int itemsMax, Context context) {
        if (data != null && userText != null && !userText.isEmpty()) {
            //avoid repeated DB queries for previously unsuccessful requests
            if (lastMiss == null || !userText.startsWith(lastMiss)) {
                data.matchPrefix(matrixCursor, userText, itemsMax);
                //no match: try language-specific spellings
                if (matrixCursor.getCount() == 0) {
                    String text;
                    // language comes from the langcode directive and defaults to "", which falls
                    // to the default case and skips respelling.
                    switch (language) {
                        case "ru":
                            // Single-letter transliteration is tried first; the digraph form runs
                            // only when that also matched nothing.
                            text = transliterateToCyrillic(userText, false);
                            data.matchPrefix(matrixCursor, text, itemsMax);
                            //retry with digraph transliteration only if latter failed
                            if (matrixCursor.getCount() == 0) {
                                text = transliterateToCyrillic(userText, true);
                                data.matchPrefix(matrixCursor, text, itemsMax);
                            }
                            break;
                        case "de":
                            // Every "ss" is replaced, for example "strasse" becomes "straße", so a
                            // word that needs both spellings in different places is not found.
                            if (userText.contains("ss")) {
                                text = userText.replace("ss", "ß");
                                data.matchPrefix(matrixCursor, text, itemsMax);
                            }
                            break;
                        case "fr":
                            if (userText.contains("oe")) {
                                text = userText.replace("oe", "œ");
                                data.matchPrefix(matrixCursor, text, itemsMax);
                            }
                            break;
                        default:
                            break;
                    }
                }
                //check patches only if main dictionary did not return matches
                if (matrixCursor.getCount() == 0 && patches != null) {
                    loadPatches(context);
                    patches.lookupPatchWords(matrixCursor, userText, itemsMax);
                }
                //save unsuccessful prefix for later checks
                if (matrixCursor.getCount() == 0) {
                    // Recorded only when all fallbacks failed, which enables the prefix shortcut
                    // above on the next call.
                    lastMiss = userText;
                }
            }
        }
    }

    /**
     * Looks up an entry by its title, trying spelling variants, patches and punctuation stripping.
     * "@random@" selects a random entry, "@wotd@" the word of the day.
     * @param text title of searched entry
     * @return matching entry or null
     */
    public static PosIndex lookupEntry(String text, Context context) throws CharacterCodingException {
        // Lookups run in a fixed order: the special keys @random@ and @wotd@, exact title, title
        // with accents stripped, respellings, patches, trailing punctuation removed, and finally
        // the part after a short prefix ending in an apostrophe.
        if (data == null) {
            return null;
        }
        if (text != null && !text.isEmpty()) {
            if (text.equals("@random@")) {
                PosIndex candidate = null;
                try {
                    // Up to three random entries are drawn; the first whose content reads with
                    // code 0 and is longer than 120 characters wins, otherwise the third draw is
                    // returned.
                    for(int i=3; i > 0; i--) {
                        candidate = data.randomEntry(blacklist);
                        if (candidate == null) {
                            return null;
                        }
                        //We've got a candidate entry, make sure it is suitable
                        StringBuilder sb = new StringBuilder();
                        // readContent returns 0 on success, as everywhere else in this class; a
                        // non-zero code simply counts as an unsuitable candidate.
                        if (data.readContent(candidate, sb, context.getAssets()) == 0) {
                            if (sb.length() > 120) {
                                return candidate;
                            }
                        }
                    }
                    //after the last attempt keep the last candidate
                    return candidate;
                } catch (IOException exc) {
                    Log.d("Dictionary", "IOException searching candidate", exc);
                    return candidate;
                }
            }

            //WOTD search
            if (text.equals("@wotd@")) {
                DictMatch candidate = null;
                //check for dated wotds first
                if(specialDates != null) {
                    // A dated entry for today's day and month has priority over the rotating list.
                    String wotdKey = getDatedWotd(specialDates);
                    if(wotdKey != null) {
                        candidate = data.findEntry(wotdKey);
                        if(candidate != null) {
                            return candidate;
                        }
                    }
                }
                //fallback on the comma separated wotd list, one key per day of year
                if(wotd != null) {
                    // The day of the year comes from the default time zone and locale, so the word
                    // can change at local midnight.
                    Calendar calendar = Calendar.getInstance();
                    int day = calendar.get(Calendar.DAY_OF_YEAR); //1-365/366
                    int keyStart = 0;
                    // This skips day-1 commas. For wotd "a,b,c": day 1 gives "a" and day 2 gives
                    // "b". On day 4, indexOf returns -1 so keyStart wraps to 0, giving "a", which means
                    // the list repeats with a period equal to its length.
                    for(int i=day; --i > 0;) {
                        keyStart = wotd.indexOf(',', keyStart) + 1;
                    }
                    int keyEnd = wotd.indexOf(',', keyStart);
                    // With no comma after keyStart, the key runs to the end of the list.
                    String wotdKey = (keyEnd != -1) ? wotd.substring(keyStart, keyEnd): wotd.substring(keyStart);
                    candidate = data.findEntry(wotdKey);
                    if(candidate != null) {
                        return candidate;
                    }
                }
                //if none of fixed entries match, pick a random entry
                return data.pickWordPointer(blacklist, context.getAssets());
            }

            //on encoding failure retry with accents stripped
            DictMatch candidate;
            // findEntry throws CharacterCodingException when the text can't be encoded in the
            // dictionary charset. The retry uses the accent-stripped text; if stripping changes
            // nothing the original exception is rethrown, and on success text is replaced so later
            // fallbacks use the stripped form.
            try {
                candidate = data.findEntry(text);
            } catch (CharacterCodingException exc) {
                String newText = stripAccents(text);
                if(newText.equals(text)) {
                    throw exc;
                }
                candidate = data.findEntry(newText);
                text = newText;
            }
            //if missing, try language-specific spellings
            if (candidate == null) {
                switch (language) {
                    case "ru":
                        //check transliterated Cyrillic input
                        String cyrillic = transliterateToCyrillic(text, false);
                        candidate = data.findEntry(cyrillic);
                        if (candidate == null) {
                            //if missing, retry with digraph transliteration
                            cyrillic = transliterateToCyrillic(text, true);
                            candidate = data.findEntry(cyrillic);
                        }
                        break;
                    case "de":
                        if (text.contains("ss")) {
                            String deText = text.replace("ss", "ß");
                            candidate = data.findEntry(deText);
                        }
                        break;
                    case "fr":
                        if (text.contains("oe")) {
                            String frText = text.replace("oe", "œ");
                            candidate = data.findEntry(frText);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Patches are loaded before the patch lookup below; this relies on patches being
            // non-null, which holds after a successful loadDictionary.
            loadPatches(context);
            if (candidate == null) {
                candidate = patches.findPatchEntry(text);
            }
            //strip a trailing punctuation sign
            if (candidate == null) {
                int lastIndex = text.length() - 1;
                // lastIndex > 0 keeps a single character from being reduced to an empty title;
                // "house." is retried as "house", but only one trailing sign is removed.
                if (lastIndex > 0 && ",.:;!-".indexOf(text.charAt(lastIndex)) != -1) {
                    candidate = data.findEntry(text.substring(0, lastIndex));
                }
            }
            //check for l'elephant, d'agréable and so on
            if (candidate == null) {
                int pos = text.indexOf("'");
                // The apostrophe must be within the first three characters and not last:
                // "l'elephant" has pos 1 and retries "elephant". This step works on text, not on
                // the respelled variants.
                if (pos != -1 && pos < 3 && pos < text.length() - 1) {
                    candidate = data.findEntry(text.substring(pos + 1));
                }
            }
            return candidate;
        }
        return null;
    }

    /**
     * Transliterates Latin input to Cyrillic.
     * @param digraphs if true, ja, ju and šč (Šč) are read as digraphs
     */
    private static String transliterateToCyrillic(final String str, boolean digraphs) {
        // Each input char maps to one output char, except the digraph cases, which read two chars
        // and advance i past the second; any char without a case is copied unchanged.
        int length = str.length();
        StringBuilder sb = new StringBuilder(length);
        for (int i=0; i < length; i++) {
            char c = str.charAt(i);
            switch (c) {
                case '"':
                    c = '\u044a';
                    break;
                case '\'':
                    c = '\u044c';
                    break;
                case '\u00c8':
                    c = '\u042d';
                    break;
                case '\u00cb':
                    c = '\u0401';
                    break;
                case '\u00e8':
                    c = '\u044d';
                    break;
                case '\u00eb':
                    c = '\u0451';
                    break;
                case '\u010c':
                    c = '\u0427';
                    break;
                case '\u010d':
                    c = '\u0447';
                    break;
                case '\u0160':
                    // The digraph needs the next char to be the lowercase form only, and i++ skips
                    // it so it is not transliterated again.
                    if (digraphs && i < length - 1 && str.charAt(i + 1) == '\u010d') {
                        c = '\u0429';
                        i++;
                    } else {
                        c = '\u0428';
                    }
                    break;
                case '\u0161':
                    if (digraphs && i < length - 1 && str.charAt(i + 1) == '\u010d') {
                        c = '\u0449';
                        i++;
                    } else {
                        c = '\u0448';
                    }
                    break;
                case '\u017d':
                    c = '\u0416';
                    break;
                case '\u017e':
                    c = '\u0436';
                    break;
                case 'A':
                    c = '\u0410';
                    break;
                case 'B':
                    c = '\u0411';
                    break;
                case 'C':
                    c = '\u0426';
                    break;
                case 'D':
                    c = '\u0414';
                    break;
                case 'E':
                    c = '\u0415';
                    break;
                case 'F':
                    c = '\u0424';
                    break;
                case 'G':
                    c = '\u0413';
                    break;
                case 'H':
                    c = '\u0425';
                    break;
                case 'I':
                    c = '\u0418';
                    break;
                case 'J':
                    // Only a lowercase 'a' or 'u' after J forms a digraph, so "Ja" becomes one
                    // letter while "JA" stays two.
                    if(digraphs && i < length - 1) {
                        if (str.charAt(i + 1) == 'a') {
                            c = '\u042f';
                            i++;
                        } else if (str.charAt(i + 1) == 'u') {
                            c = '\u042e';
                            i++;
                        } else {
                            c = '\u0419';
                        }
                    } else {
                        c = '\u0419';
                    }
                    break;
                case 'K':
                    c = '\u041a';
                    break;
                case 'L':
                    c = '\u041b';
                    break;
                case 'M':
                    c = '\u041c';
                    break;
                case 'N':
                    c = '\u041d';
                    break;
                case 'O':
                    c = '\u041e';
                    break;
                case 'P':
                    c = '\u041f';
                    break;
                // Q and q produce the same letters as the J+a and j+a digraphs, so "qa" and "ja"
                // become the same word when digraphs are on.
                case 'Q':
                    c = '\u042f';
                    break;
                case 'R':
                    c = '\u0420';
                    break;
                case 'S':
                    c = '\u0421';
                    break;
                case 'T':
                    c = '\u0422';
                    break;
                case 'U':
                    c = '\u0423';
                    break;
                case 'V':
                    c = '\u0412';
                    break;
                case 'W':
                    c = '\u0428';
                    break;
                case 'X':
                    c = '\u0416';
                    break;
                case 'Y':
                    c = '\u042b';
                    break;
                case 'Z':
                    c = '\u0417';
                    break;
                case 'a':
                    c = '\u0430';
                    break;
                case 'b':
                    c = '\u0431';
                    break;
                case 'c':
                    c = '\u0446';
                    break;
                case 'd':
                    c = '\u0434';
                    break;
                case 'e':
                    c = '\u0435';
                    break;
                case 'f':
                    c = '\u0444';
                    break;
                case 'g':
                    c = '\u0433';
                    break;
                case 'h':
                    c = '\u0445';
                    break;
                case 'i':
                    c = '\u0438';
                    break;
                case 'j':
                    if(digraphs && i < length - 1) {
                        if (str.charAt(i + 1) == 'a') {
                            c = '\u044f';
                            i++;
                        } else if (str.charAt(i + 1) == 'u') {
                            c = '\u044e';
                            i++;
                        } else {
                            c = '\u0439';
                        }
                    } else {
                        c = '\u0439';
                    }
                    break;
                case 'k':
                    c = '\u043a';
                    break;
                case 'l':
                    c = '\u043b';
                    break;
                case 'm':
                    c = '\u043c';
                    break;
                case 'n':
                    c = '\u043d';
                    break;
                case 'o':
                    c = '\u043e';
                    break;
                case 'p':
                    c = '\u043f';
                    break;
                case 'q':
                    c = '\u044f';
                    break;
                case 'r':
                    c = '\u0440';
                    break;
                case 's':
                    c = '\u0441';
                    break;
                case 't':
                    c = '\u0442';
                    break;
                case 'u':
                    c = '\u0443';
                    break;
                case 'v':
                    c = '\u0432';
                    break;
                case 'w':
                    c = '\u0448';
                    break;
                case 'x':
                    c = '\u0436';
                    break;
                case 'y':
                    c = '\u044b';
                    break;
                case 'z':
                    c = '\u0437';
                    break;
                default:
                    break;
            }
            // Unmatched chars such as digits, spaces and punctuation reach here unchanged through
            // the default case.
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Works one char at a time: NFD splits a precomposed letter into base plus marks and only the
     * first char is kept, so "é" becomes "e". A char that is itself a combining mark normalizes to
     * marks only, the regex empties it, and it is dropped.
     */
    public static String stripAccents(final String text) {
        int length = text.length();
        StringBuilder sb = new StringBuilder(length);
        for(int i=0; i<length; i++) {
            //get normalized char
            String normalized = Normalizer.normalize("" + text.charAt(i), Normalizer.Form.NFD);
            //remove diacriticMark combining chars
            normalized = normalized.replaceAll("^\\p{InCombiningDiacriticalMarks}+", "");
            //discard combining chars in different positions
            if(!normalized.isEmpty()) {
                sb.append(normalized.charAt(0));
            }
        }
        return sb.toString();
    }

    /**
     * The disabled_items preference is a '|'-separated list; "a|b" becomes {"a","b"}, and an empty
     * or missing value disables nothing.
     */
    public static void appendWordHtml(final StringBuilder page, Context context, PosIndex entry, boolean multiItem, boolean originLink, String expandLabel,
                                      SharedPreferences prefs, boolean firstWord,
                                      String glosbeFormat, String[] customLabels, String toolbarStr, boolean darkTheme, boolean appendNumbering) throws IOException  {
        String[] disableSections = null;
        if(prefs != null) {
            String disabledItems = prefs.getString("disabled_items", "");
            if(!disabledItems.isEmpty()) {
                disableSections = disabledItems.split("\\|");
            }
        }
        //prepare text for formatting
        StringBuilder text = getWordText(entry);
        // With censoring on, a title matching the blacklist produces only the word "censored", and
        // nothing is read or formatted.
        if(censor && DictionaryData.matchesBlacklist(text.toString(), blacklist)) {
            page.append("censored");
            return;
        }
        // Patches must be loaded before the content source is chosen, because ids at or above
        // FIRST_ID are read from the patch database.
        loadPatches(context);
        //entries below 3997696 come from the cache, higher ones from the patches
        StringBuilder content = entry.count < PatchDatabase.FIRST_ID? (multiItem? cache.getWithNeighbors(entry, context)
                : cache.fetchSingle(entry, context)) : new StringBuilder(patches.getPatchText(entry.count));
        //Format entry content into page
        ContentFormatter.formatContent(DictionaryData.charset, page,
                text.toString(), content, language, optionals, ifctEnabled,
                templates, redirectTemplates,
                null, originLink, expandLabel, disableSections, null,
                firstWord, customLabels, toolbarStr, darkTheme, expandable, false, appendNumbering);
        //If a glosbe string is provided build a link out of it
        if(glosbeFormat != null) {
            // String.format throws if glosbeFormat does not accept two string arguments in that
            // order.
            page.append("<hr style='clear:both'>" +
                    "<small><silence>");
            // glosbeFormat is a format string that takes the language and then the word, with spaces
            // replaced by '_'.
            String glosbeWord = text.toString().replace(' ', '_');
            page.append(String.format(glosbeFormat, language, glosbeWord));
            page.append("</silence></small><br><br>");
        }
    }

    /**
     * Reads and optionally formats up to count entries starting from start.
     * @return "ok" if the dictionary ended before count entries, null once count entries were read,
     * an error text on read failure
     */
    public static String checkEntries(Context context, PosIndex start, int count, boolean format) throws IOException {
        // Without data or patches nothing is read, and the result depends only on count: "ok" if
        // it is positive, null otherwise.
        if (data != null && patches != null) {
            loadPatches(context);
            StringBuilder content = new StringBuilder(128);
            StringBuilder page = new StringBuilder(128);
            // The body always runs at least once, even for count 0. With count 2 and three
            // entries, two are read and null is returned; with count 2 and one entry, next fails,
            // count stays 2, and "ok" is returned.
            do {
                content.setLength(0);
                int err = data.readContent(start, content, context.getAssets());
                if (err != 0) {
                    return "getContent error: " + err;
                }
                // Patches are applied on top of the raw text, matching what ContentCache serves.
                patches.applyPatch(start.count, content);
                if (format) {
                    // page is cleared and refilled but never returned, so format mode only runs
                    // the formatter over each entry.
                    page.setLength(0);
                    StringBuilder word = start.readString(data.wordIndex, false, DictionaryData.charset);
                    ContentFormatter.formatContent(DictionaryData.charset, page, word.toString(), content, language,
                            optionals, ifctEnabled, templates, redirectTemplates, null, false, "expand", null,
                            null, true, null, "see also", false, expandable, false, false);
                }
                // Breaking before the decrement keeps count positive when the dictionary ends
                // first, which yields "ok".
                if (!start.next(data.wordIndex, false)) {
                    break;
                }
                count--;
            } while (count > 0);
        }
        if (count > 0) {
            return "ok";
        }
        return null;
    }

    /**
     * Read by appendWordHtml only; lookups and random picks are not affected.
     */
    public static void setCensor(boolean censor) {
        Dictionary.censor = censor;
    }

    public static int getIndexCount() {
        return data == null ? 0 : data.countIndexes();
    }

    /**
     * Counts entries in the redirect index rather than redirect templates.
     */
    public static int getRedirectCount() {
        return data == null? 0: PosIndex.countEntries(data.redirectIndex, true, DictionaryData.charset);
    }

    public static int getRedirectTemplateCount() {
        // Templates from loaded patches are included, because loadPatches merges them into the
        // same map.
        return data == null? 0: redirectTemplates.size();
    }

    public static int getTemplateCount() {
        return data == null? 0: templates.size();
    }

    /**
     * Walks every word from index 0 until next fails and keeps those containing a space; data must
     * be loaded before this is called.
     */
    public static String[] getPhrases() {
        if(data.wordCount > 0) {
            ArrayList<String> phrases = new ArrayList<>();
            PosIndex pi = new PosIndex(0, data.wordIndex, false);
            do {
                String word = pi.readString(data.wordIndex, false, DictionaryData.charset).toString();
                if (word.contains(" ")) {
                    phrases.add(word);
                }
            } while (pi.next(data.wordIndex, false));
            return phrases.toArray(new String[0]);
        }
        return new String[0];
    }

    /**
     * Each patch index is resolved in the main word index, so the result has one title per index,
     * in patch order.
     */
    public static String[] getPatchWordTexts(Context context) {
        if(patches == null) {
            return new String[0];
        }
        loadPatches(context);
        int[] indexes = patches.getPatchIndexes();
        int len = indexes.length;
        String[] patchWords = new String[len];
        for(int i=0; i < len; i++) {
            patchWords[i] = PosIndex.readWord(indexes[i], data.wordIndex, false, DictionaryData.charset).toString();
        }
        return patchWords;

    }

    public static int getWordCount() {
        return data == null? 0 : data.wordCount;
    }

    /**
     * This is the timestamp stored in the data file, not the one parsed from the timestamp
     * directive.
     */
    public static int getTimestamp() {
        return data == null? 0: data.timestamp;
    }

    public static DictStatus getStatus() {
        return status;
    }

    public static PatchStatus getPatchStatus() {
        return patchStatus;
    }

    /**
     * The search text is encoded first as given, then accent-stripped; if both fail, null is
     * returned instead of an exception.
     */
    public static DictMatch getRedirect(String searchText) {
        if(data == null) {
            return null;
        }
        if(searchText != null && !searchText.isEmpty()) {
            byte[] searchWord;
            try {
                searchWord = DictionaryData.charset.encode(searchText);
            } catch (CharacterCodingException e) {
                try {
                    searchWord = DictionaryData.charset.encode(stripAccents(searchText));
                } catch (CharacterCodingException e1) {
                    Log.d("Dictionary", "getRedirect: CharacterCodingException");
                    return null;
                }
            }
            return data.findRedirect(searchWord);
        }
        return null;
    }

    /**
     * Finds at most one similar word and passes no cursor, so results come only through the
     * returned builder.
     */
    public static StringBuilder findSimilarWords(String inputString) {
        if(data == null) {
            return null;
        }
        if(inputString != null && !inputString.isEmpty()) {
            byte[] inputArray;
            try {
                inputArray = DictionaryData.charset.encode(inputString);
            } catch (CharacterCodingException e) {
                try {
                    inputArray = DictionaryData.charset.encode(stripAccents(inputString));
                } catch (CharacterCodingException e1) {
                    Log.d("Dictionary", "similarWords: CharacterCodingException");
                    return null;
                }
            }
            return PosIndex.findMatches(inputArray, data.wordIndex, false, null, 0, 1, DictionaryData.charset);
        }
        return null;
    }

    /**
     * With no data the result is an empty builder, but empty input or text that can't be encoded
     * gives null, so callers must check both.
     */
    public static StringBuilder findSimilarWordsInto(String inputString, int maxRows, MatrixCursor cursor) {
        if(data == null) {
            return new StringBuilder();
        }
        if(inputString != null && !inputString.isEmpty()) {
            byte[] inputArray;
            try {
                inputArray = DictionaryData.charset.encode(inputString);
            } catch (CharacterCodingException e) {
                try {
                    inputArray = DictionaryData.charset.encode(stripAccents(inputString));
                } catch (CharacterCodingException e1) {
                    Log.d("Dictionary", "similarWords: CharacterCodingException");
                    return null;
                }
            }
            return PosIndex.findMatches(inputArray, data.wordIndex, false, cursor, 0, maxRows, DictionaryData.charset);
        }
        return null;
    }

    public static StringBuilder getWordText(PosIndex entry) {
        // The id decides the source: below FIRST_ID the word is read from the main word index,
        // otherwise from the patch database.
        return entry.count < PatchDatabase.FIRST_ID? entry.readString(Dictionary.data.wordIndex, false, DictionaryData.charset): patches.getPatchWord(entry.count);
    }

    public static StringBuilder getWordTextById(int id) {
        return id < PatchDatabase.FIRST_ID? PosIndex.readWord(id, data.wordIndex, false, DictionaryData.charset): patches.getPatchWord(id);
    }

    /**
     * Loads patches on demand; returns null only when the dictionary never loaded.
     */
    public static String getPatchWordText(int id, Context context) {
        if(patches != null) {
            loadPatches(context);
            return patches.getPatchWord(id).toString();
        }
        return null;
    }

    public static String[] getPatchWordList(Context context) {
        if(patches == null) {
            return new String[0];
        }
        loadPatches(context);
        return patches.listPatchWords();
    }

    /**
     * The index is not checked here; it is passed straight to PosIndex with the main word index.
     */
    public static PosIndex newWordPointer(int index) {
        return new PosIndex(index, data.wordIndex, false);
    }

    /**
     * Accepts the emulator hardware names outright; otherwise it compares the hashCode of each
     * signing signature with three fixed constants and accepts the pack on the first match.
     */
    private static boolean isTrustedPackage(Context ctx, String packageName) {
        //signatures are not checked on the android emulator
        if("goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)) {
            return true;
        }
        try {
            PackageManager packageManager = ctx.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures == null) {
                return true;
            }
            //accept only the known signing certificates
            for (Signature signature: signatures) {
                if (signature.hashCode() ==  1035663527) {
                    return true;
                }
                if (signature.hashCode() == 1217315661) {
                    return true;
                }
                if (signature.hashCode() ==  -520347212) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            return true;
        }
        return false;
    }

    /**
     * Writes an HTML summary when words are loaded and only the error code when none are.
     */
    public static void appendStatistics(Context context, StringBuilder returnHtml) {
        int wordCount = Dictionary.getWordCount();
        if (wordCount > 0) {
            int redirects = Dictionary.getRedirectCount();
            int redirectTemplates = Dictionary.getRedirectTemplateCount();
            int templates = Dictionary.getTemplateCount();
            Dictionary.loadPatches(context);
            if (Dictionary.getPatchStatus() == PatchStatus.loaded) {
                // Patch words are added only after a successful patch load, so the total can
                // differ before and after patches load.
                wordCount += Dictionary.patches.getPatchWordCount();
            }
            returnHtml.append("Number of words: ").append(wordCount);
            returnHtml.append("<br>Number of redirects: ").append(redirects);
            returnHtml.append("<br>Number of redirect templates: ").append(redirectTemplates);
            returnHtml.append("<br>Number of templates: ").append(templates);
            int time = Dictionary.getTimestamp();
            if (time > 0) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                // Multiplying by 1000L converts seconds to milliseconds in long arithmetic; as
                // int, any value above 2147483 seconds would overflow.
                returnHtml.append("<br>Timestamp: ").append(dateFormat.format(time * 1000L));
            }
        } else {
            // A value of 110 means loading was never attempted, since that is the initial value
            // and every attempt changes it.
            returnHtml.append("Error code: ").append(Dictionary.errorCode);
        }
        returnHtml.append("<br>");
    }

    /**
     * Appends general debug information to the passed string builder
     * @param context A valid android context
     * @param returnHtml The string builder object to append data to
     */
    public static void appendDebugInfo(Context context, StringBuilder returnHtml) {
        // Statistics come first; the patch summary or the patch status text follows.
        appendStatistics(context, returnHtml);

        //load patch db if it wasn't already loaded
        loadPatches(context);
        if (Dictionary.getPatchStatus() == Dictionary.PatchStatus.loaded) {
            // Only a loaded patch database is asked for its summary; otherwise the enum name is
            // shown.
            returnHtml.append(patches.getPatchSummary());
        } else {
            returnHtml.append("patchStatus:").append(Dictionary.getPatchStatus());
        }
        returnHtml.append("<br>");
    }

    /**
     * Codes used by loadDictionary: 110 never tried, 111 reading, 114 I/O failure, 115 wrong file
     * name, 116 foreign receiver, 118 missing hash algorithm, 119 forbidden permission, 120
     * installer and signature tests failed, 0 loaded.
     */
    public static int errorCode = 110;
    public static char[] getTextChars() {
        // Returns null rather than an empty array when nothing is loaded.
        return data == null ? null : PosIndex.listSymbols(data.wordIndex, DictionaryData.charset);
    }

    /**
     * Day and month are matched without zero padding. On 25 December the search is "|25-12:"; in
     * "|25-12:foo|1-1:bar" the text between that colon and the next '|' gives "foo".
     */
    private static String getDatedWotd(String specialDates) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so 1 is added to match the 1-12 months in the directive.
        int month = calendar.get(Calendar.MONTH) + 1;
        int datePos = specialDates.indexOf("|" + calendar.get(Calendar.DAY_OF_MONTH) + "-" + month + ":");
        if(datePos != -1) {
            int colon = specialDates.indexOf(':', datePos);
            if (colon != -1) {
                int divider = specialDates.indexOf('|', colon);
                if (divider == -1) {
                    divider = specialDates.length();
                }
                return specialDates.substring(colon + 1, divider);
            }
        }
        return null;
    }

    /**
     * Set before readFrom and cleared on failure; non-null means the file was read.
     */
    private static DictionaryData data;
    private static ContentCache cache;
    /**
     * Created only after a successful read; most callers treat null as "dictionary not loaded".
     */
    private static PatchDatabase patches;
    private static boolean censor;
    /**
     * Parsed from the timestamp directive and passed to the patch loader.
     */
    private static int timestamp;
    private static DictStatus status = DictStatus.none;
    private static PatchStatus patchStatus = PatchStatus.none;
    /**
     * Empty until a langcode directive sets it, so respelling and formatting run with no language.
     */
    private static String language = "";
    public static String[] optionals = null;

    /**
     * Filled from json directives; used to censor titles and to exclude words from random picks.
     */
    private static final HashSet<String> blacklist = new HashSet<>();
    private static final ArrayList<String> expandable = new ArrayList<>();
    private static boolean ifctEnabled = true;
    private static String specialDates = null;
    private static String wotd = null;

    //redirect templates are kept sorted by name
    private static final TreeMap<String, String> redirectTemplates = new TreeMap<>();
    /**
     * Keyed by the full "{{name}}" text; patch templates are merged in and replace entries with
     * the same key.
     */
    private static final HashMap<String, String> templates = new HashMap<>();
    /**
     * Stays -1 until a successful load stores the milliseconds spent reading the data file.
     */
    public static long loadMillis = -1;

    /**
     * Prefix of the last suggestion query that found nothing.
     */
    private static String lastMiss = null;

    /**
     * Cache for decompressed articles. Maintains decompressed contents
     */
    static class ContentCache {
        /**
         * An index of -1 marks a free slot. Callers get the slot's buffer itself, so the text they
         * hold changes when that slot is later refilled.
         */
        final int[] slotIndexes;
        final StringBuilder[] slotBuffers;
        /**
         * Counted on every call to either fetch method and never read within this class.
         */
        int hits;
        int misses;

        static final int SLOT_COUNT = 5;
        /**
         * Only used when getWithNeighbors needs room: entries more than two positions from the
         * target may be evicted.
         */
        static final int FILL_MARGIN = 2; //maximum distance between target and suppplementary index to keep them

        ContentCache() {
            slotIndexes = new int[SLOT_COUNT];
            slotBuffers = new StringBuilder[SLOT_COUNT];
            for(int i=0; i<SLOT_COUNT; i++) {
                slotIndexes[i] = -1;
                slotBuffers[i] = new StringBuilder(128);
            }
        }

        /**
         * On a miss it fills up to three slots with the previous entry, the target and the next
         * entry, so stepping through neighbouring entries hits the cache.
         */
        StringBuilder getWithNeighbors(PosIndex index, Context context) throws IOException {
            int target = index.count;
            for(int i=0; i<SLOT_COUNT; i++) {
                if(slotIndexes[i] == target) {
                    hits++;
                    return slotBuffers[i];
                }
            }
            misses++;
            //target index not found, fill the cache with target and its neighbours
            int slotsNeeded = 3, slotsFree = 0;
            boolean havePrev = false, haveNext = false;

            for(int i=0; i < SLOT_COUNT; i++) {
                if(slotIndexes[i] == target - 1) {
                    havePrev = true;
                    slotsNeeded--;
                } else if(slotIndexes[i] == target + 1) {
                    haveNext = true;
                    slotsNeeded--;
                } else if(slotIndexes[i] < 0) {
                    slotsFree++;
                }
            }

            Dictionary.loadPatches(context);
            //clean cache from distant entries
            for(int i=0; slotsNeeded > slotsFree; i++) {
                if(slotIndexes[i] >= 0 && Math.abs(slotIndexes[i] - target) > FILL_MARGIN) {
                    slotIndexes[i] = -1;
                    slotsFree++;
                }
            }
            // Entry 0 has no previous entry, so none is read.
            if(!havePrev && target > 0) {
                for(int i=0; i < SLOT_COUNT; i++){
                    if(slotIndexes[i] < 0) {
                        slotBuffers[i].setLength(0);
                        int err;
                        // On a read error the slot stays free and the error is logged and
                        // reported; either way only one slot is filled.
                        if ((err = data.readContent(new PosIndex(target-1, data.wordIndex, false), slotBuffers[i], context.getAssets())) == 0) {
                            slotIndexes[i] = target - 1;
                            if(Dictionary.patches != null) {
                                Dictionary.patches.applyPatch(slotIndexes[i], slotBuffers[i]);
                            }
                            break;
                        } else {
                            Log.i("Dictionary", "getContent error code: " + err);
                            CrashReporter.sendReport(context, "wellefen.pack.lang.en_US-9.5.1-1jwz3", "getContent error code:" + err, true, getClass().getName());
                            break;
                        }
                    }
                }
            }

            // If the target read fails, its slot index stays -1 but its buffer is still returned
            // with whatever was appended.
            StringBuilder result = null;
            for(int i=0; i < SLOT_COUNT; i++){
                if(slotIndexes[i] < 0) {
                    slotBuffers[i].setLength(0);
                    int err;
                    if ((err = data.readContent(index, slotBuffers[i], context.getAssets())) == 0) {
                        slotIndexes[i] = target;
                        if (Dictionary.patches != null) {
                            Dictionary.patches.applyPatch(slotIndexes[i], slotBuffers[i]);
                        }
                    } else {
                        Log.i("Dictionary", "getContent error code: " + err);
                        CrashReporter.sendReport(context, "wellefen.pack.lang.en_US-9.5.1-1jwz3", "getContent error code:" + err, true, getClass().getName());
                    }
                    result = slotBuffers[i];
                    break;
                }
            }

            // The last entry, at wordCount - 1, has no next entry to prefetch.
            if(!haveNext && target < data.wordCount - 1) {
                for(int i=0; i < SLOT_COUNT; i++){
                    if(slotIndexes[i] < 0) {
                        slotBuffers[i].setLength(0);
                        int err;
                        if ((err = data.readContent(new PosIndex(target+1, data.wordIndex, false), slotBuffers[i], context.getAssets())) == 0) {
                            slotIndexes[i] = target + 1;
                            if(Dictionary.patches != null) {
                                Dictionary.patches.applyPatch(slotIndexes[i], slotBuffers[i]);
                            }
                            break;
                        } else {
                            Log.i("Dictionary", "getContent error code: " + err);
                            CrashReporter.sendReport(context, "wellefen.pack.lang.en_US-9.5.1-1jwz3", "getContent error code:" + err, true, getClass().getName());
                            break;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Caches only the requested entry. With every slot taken, the one holding the highest
         * index is replaced: slots {4,9,2,7,5} give up slot 1.
         */
        StringBuilder fetchSingle(PosIndex index, Context context) throws IOException {
            int target = index.count;
            for(int i=0; i<SLOT_COUNT; i++) {
                if(slotIndexes[i] == target) {
                    hits++;
                    return slotBuffers[i];
                }
            }
            misses++;
            int emptySlot = -1;
            //target index not found, lookup empty slot
            for(int i=0; i<SLOT_COUNT; i++) {
                if(slotIndexes[i] < 0) {
                    emptySlot = i;
                    break;
                }
            }
            //all slots are occupied, choose the one with the highest index
            if(emptySlot == -1) {
                emptySlot = 0;
                for(int i=1; i< SLOT_COUNT; i++) {
                    if(slotIndexes[i] > slotIndexes[emptySlot]) {
                        emptySlot =i;
                    }
                }
            }
            slotBuffers[emptySlot].setLength(0);
            int err = data.readContent(index, slotBuffers[emptySlot], context.getAssets());
            // Set before the error check so that patches are applied under the target's id when
            // the read succeeds.
            slotIndexes[emptySlot] = target;
            if(err != 0) {
                // A failed read is not kept, so the next request reads again.
                slotIndexes[emptySlot] = -1;
                Log.d("Dictionary", "getContent error code: " + err);
                CrashReporter.sendReport(context, "wellefen.pack.lang.en_US-9.5.1-1jwz3", "getContent error code:" + err, true, getClass().getName());
            } else if(Dictionary.patches != null) {
                Dictionary.patches.applyPatch(slotIndexes[emptySlot], slotBuffers[emptySlot]);
            }
            return slotBuffers[emptySlot];
        }
    }
}
