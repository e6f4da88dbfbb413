package wellefen.pack.lang.en_US;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatDelegate;

import app.locale.ColorTable;

/**
 * Picks the colour theme of the screens from {@link ColorTable}: the default (light) theme, or
 * the dark one while the system is in night mode.
 */
public final class SelectColors {

    private SelectColors() {
    }

    /**
     * Called before super.onCreate, so the activity's DayNight theme follows the same night mode
     * that selects the colour theme.
     */
    public static void loadColors(SharedPreferences prefs) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** @return the row of {@link ColorTable#colors} in use */
    public static int getColorIndex(SharedPreferences prefs, Resources res) {
        final int night = res.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? 1 : 0;
    }

    /** @return {background, text} of the theme in use */
    public static int[] getColors(SharedPreferences prefs, Resources res) {
        return ColorTable.colors[getColorIndex(prefs, res)];
    }

    public static boolean isDarkTheme(SharedPreferences prefs, Resources res) {
        return ColorTable.isDarkColor(getColors(prefs, res)[0]);
    }
}
