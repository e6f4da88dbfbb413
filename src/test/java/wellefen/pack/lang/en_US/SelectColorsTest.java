package wellefen.pack.lang.en_US;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.locale.ColorTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectColorsTest {

    @Test
    public void nightModeSelectsTheDarkThemeAndEveryThemeKeepsTextReadable() {
        final Context context = RuntimeEnvironment.getApplication();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertFalse(SelectColors.isDarkTheme(prefs, context.getResources()));
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(SelectColors.isDarkTheme(prefs, context.getResources()));
        for (final int[] theme : ColorTable.colors) {
            assertNotEquals(ColorTable.isDarkColor(theme[0]), ColorTable.isDarkColor(theme[1]));
        }
    }
}
