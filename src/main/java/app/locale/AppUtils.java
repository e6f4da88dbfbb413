package app.locale;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import java.util.Locale;

public abstract class AppUtils {

    /**
     * Turns a language code such as "en_US" or "en-US" into a Locale; a code without a country
     * gives a language-only Locale.
     */
    public static Locale toLocale(String code) {
        String[] parts = code.split("[_-]", 3);
        if (parts.length == 1)
            return new Locale(parts[0]);
        if (parts.length == 2)
            return new Locale(parts[0], parts[1]);
        return new Locale(parts[0], parts[1], parts[2]);
    }

    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Text selected in a WebView arrives JSON-escaped without its quotes. The escapes are decoded,
     * runs of whitespace become one space, and the ends are trimmed: "a\\n  b " gives "a b".
     */
    public static String normalizeText(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char e = text.charAt(++i);
                switch (e) {
                    case 'n': case 'r': case 't': case 'f': case 'b':
                        c = ' ';
                        break;
                    case 'u':
                        if (i + 4 < text.length()) {
                            try {
                                c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                                i += 4;
                                break;
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        c = e;
                        break;
                    default:
                        c = e;
                }
            }
            sb.append(c);
        }
        return sb.toString().replaceAll("\\s+", " ").trim();
    }
}
