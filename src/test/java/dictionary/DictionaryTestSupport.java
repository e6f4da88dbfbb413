package dictionary;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

/**
 * Sets up the state that Dictionary.loadDictionary sets up after its name check, which no name the
 * app passes gets through: the data read from the shipped asset, an empty patch database, the
 * redirect templates and the directives. Patches then load lazily from their asset, as in the app.
 */
public final class DictionaryTestSupport {
    /** The database helper is a process-wide singleton: this gives each test a fresh database. */
    public static UserDB freshDatabase(Context context) throws ReflectiveOperationException {
        Field instance = Class.forName("dictionary.UserDB$DatabaseHelper").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return new UserDB(context);
    }

    public static void load(Context context) {
        try (InputStream is = context.getAssets().open("pdict6i.ser")) {
            DictionaryData data = new DictionaryData();
            data.readFrom(new DataInputStream(new BufferedInputStream(is)));
            set("data", data);
            set("patches", new PatchDatabase(DictionaryData.charset));
            set("status", Dictionary.DictStatus.loaded);
            set("patchStatus", Dictionary.PatchStatus.none);
            set("cache", new Dictionary.ContentCache());
            set("censor", false);
            set("timestamp", 0);
            set("language", "");
            set("lastMiss", null);
            set("wotd", null);
            set("specialDates", null);
            set("ifctEnabled", true);
            Dictionary.optionals = null;
            Dictionary.errorCode = 0;
            for (String name : new String[] {"blacklist", "expandable"})
                ((Collection<?>) get(name)).clear();
            @SuppressWarnings("unchecked") Map<String, String> templates = (Map<String, String>) get("templates");
            @SuppressWarnings("unchecked") Map<String, String> redirects = (Map<String, String>) get("redirectTemplates");
            templates.clear();
            redirects.clear();
            for (String line : data.redirectLines)
                redirects.put(line.substring(0, line.indexOf('|')), line.substring(line.indexOf('|') + 1));
            for (String line : data.directives) {
                if (line.startsWith("{{"))
                    templates.put(line.substring(0, line.indexOf("}}") + 2), line.substring(line.indexOf("}}") + 2));
                else if (!line.startsWith("#") && line.indexOf(':') != -1)
                    directive(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Applies one directive as a "key:value" line of the dictionary does. */
    public static void directive(String key, String value) throws ReflectiveOperationException {
        Method apply = Dictionary.class.getDeclaredMethod("applyDirective", String.class, String.class);
        apply.setAccessible(true);
        apply.invoke(null, key, value);
    }

    static Object get(String name) throws ReflectiveOperationException {
        Field f = Dictionary.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws ReflectiveOperationException {
        Field f = Dictionary.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
