/*
 * Robolectric tests for the screen that lets the user hide sections of a dictionary entry. One
 * test resets the dictionary's static status to none and clicks the customize preference; it
 * checks that the settings screen starts CustomizeView and that CustomizeView then finishes at
 * once. The other loads the test dictionary and unchecks the first row. It then checks that the
 * choice is saved in disabled_items, that the rendered apple entry drops its etymology but keeps
 * its definition, and that a new screen shows the row unchecked.
 */
package wellefen.pack.lang.en_US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import dictionary.Dictionary;
import dictionary.DictionaryTestSupport;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CustomizeViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Renders the apple entry with the default shared preferences, so disabled_items written by
     * the screen takes effect in the HTML; the remaining flags and objects are passed as false or
     * null.
     */
    private String appleHtml() throws Exception {
        StringBuilder page = new StringBuilder();
        Dictionary.appendWordHtml(page, context, Dictionary.lookupEntry("apple", context), false, false, null,
                PreferenceManager.getDefaultSharedPreferences(context), false, null, null, null, false, false);
        return page.toString();
    }

    @Test
    public void startedFromTheSettingsItClosesBehindTheNameCheck() throws Exception {
        // status and optionals are static and shared across tests, so they are reset by
        // reflection; with status none the started screen is expected to be finishing right after
        // setup.
        Field status = Dictionary.class.getDeclaredField("status");
        status.setAccessible(true);
        status.set(null, Dictionary.DictStatus.none);
        Dictionary.optionals = null;
        PreferencesTTS settings = Robolectric.setupActivity(PreferencesTTS.class);
        PreferencesTTS.PrefsFragment prefs = (PreferencesTTS.PrefsFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        prefs.findPreference("customize").performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(CustomizeView.class.getName(), started.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(CustomizeView.class, started).setup().get().isFinishing());
    }

    @Test
    public void uncheckedSectionIsSavedAndLeftOutOfTheEntry() throws Exception {
        DictionaryTestSupport.load(context);
        // Before any customizing, the apple entry still contains its etymology text.
        assertTrue(appleHtml().contains("Old English"));
        ActivityController<CustomizeView> controller = Robolectric.buildActivity(CustomizeView.class).setup().visible();
        ListView list = controller.get().findViewById(R.id.q);
        // The test dictionary gives two customizable sections; row 0 is Etymology and starts
        // checked.
        assertEquals(2, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Etymology", ((TextView) row.findViewById(R.id.K0)).getText().toString());
        assertTrue(((CheckBox) row.findViewById(R.id.r)).isChecked());
        list.performItemClick(row, 0, 0);
        assertFalse(((CheckBox) row.findViewById(R.id.r)).isChecked());
        // The saved value is read only after pause, stop and destroy have all run, so the test
        // holds whichever of those steps writes it.
        controller.pause().stop().destroy();

        assertEquals("etymology", PreferenceManager.getDefaultSharedPreferences(context).getString("disabled_items", null));
        String html = appleHtml();
        assertFalse(html.contains("Old English"));
        assertTrue(html.contains("The round fruit"));
        // A second, fresh activity is built to show the unchecked state is read back from
        // preferences rather than kept in the first instance.
        row = Robolectric.buildActivity(CustomizeView.class).setup().get().<ListView>findViewById(R.id.q)
                .getAdapter().getView(0, null, null);
        assertFalse(((CheckBox) row.findViewById(R.id.r)).isChecked());
    }
}
