package wellefen.pack.lang.en_US;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectColorsTest {

    @Test
    public void nightModeSelectsTheDarkTheme() {
        final Context context = RuntimeEnvironment.getApplication();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertFalse(SelectColors.isDarkTheme(prefs, context.getResources()));
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(SelectColors.isDarkTheme(prefs, context.getResources()));
    }
}
