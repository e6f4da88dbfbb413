/*
 * Holds the app's default language code and its Locale, plus the kinds of text-to-speech commands.
 */
package dictionary.backend;

import java.util.Locale;

import app.locale.AppUtils;

public abstract class Constants {
    public static final String defaultLanguage = "en_US";
    public static final Locale defaultLocale = AppUtils.toLocale("en_US");

    public enum TtsCommandType {
        word, page, segment
    }
}
