/*
 * Exercises the settings activity under Robolectric: the speech-rate slider dialog, the expand-all
 * switch and how it changes a dictionary page, and the list of floating-button actions. settings
 * returns the preference fragment in the content container. applePage opens a search for "apple"
 * and returns the HTML last loaded into the pager page tagged "apple". The expand-all test reads
 * that page before and after flipping the switch, so it relies on each applePage call building a
 * fresh activity that reads the saved preference.
 */
package wellefen.pack.lang.en_US;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.slider.Slider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dictionary.DictionaryTestSupport;
import dictionary.backend.SelectAction;

import tools.SeekBarPreference;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTTSTest {

    /**
     * Depth-first walk of the view tree that returns the first Slider found. It returns null if
     * there is none, and the caller would then fail on setValue.
     */
    private static Slider findSlider(View view) {
        if (view instanceof Slider)
            return (Slider) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Slider found = findSlider(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void speechRateIsPickedOnASliderAndSavedOnOk() {
        PreferencesTTS activity = Robolectric.setupActivity(PreferencesTTS.class);
        PreferencesTTS.PrefsFragment prefs = (PreferencesTTS.PrefsFragment)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SeekBarPreference rate = prefs.findPreference("tts_rate");
        // The rate starts at its default of 100, meaning 100%.
        assertEquals(100, rate.getValue());

        // The click posts the dialog fragment; the looper must run before the fragment can be
        // found by its tag.
        rate.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) prefs.getParentFragmentManager()
                .findFragmentByTag("SeekBarDialogPreference");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        Slider slider = findSlider(alert.getWindow().getDecorView());
        slider.setValue(150);
        // The label is the first child of the slider's parent and follows the value as it moves,
        // e.g. 150 shows "150%".
        assertEquals("150%", ((TextView) ((ViewGroup) slider.getParent()).getChildAt(0)).getText().toString());
        // The value is saved only on the positive button, so the stored int is read after this
        // click, not after setValue.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(150, PreferenceManager.getDefaultSharedPreferences(activity).getInt("tts_rate", 0));
        // The summary is refreshed from the saved value with the same percent format.
        assertEquals("150%", rate.getSummary().toString());
    }

    private static PreferencesTTS.PrefsFragment settings() {
        PreferencesTTS activity = Robolectric.setupActivity(PreferencesTTS.class);
        return (PreferencesTTS.PrefsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static String applePage() {
        DictionaryView activity = Robolectric.buildActivity(DictionaryView.class,
                new Intent(Intent.ACTION_SEARCH).putExtra("query", "apple")).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The pager can hold several pages at once; only the child tagged with the searched word
        // is the one wanted.
        for (int i = 0; i < pager.getChildCount(); i++)
            if ("apple".equals(pager.getChildAt(i).getTag()))
                return shadowOf((WebView) pager.getChildAt(i)).getLastLoadDataWithBaseURL().data;
        // Reached only if no child carries the "apple" tag.
        throw new AssertionError("no page");
    }

    @Test
    public void expandAllSetOnTheScreenReachesThePageAndQueuesABackup() {
        // The test dictionary must be loaded before any page for "apple" can be built.
        DictionaryTestSupport.load(RuntimeEnvironment.getApplication());
        // With the default setting, the extra part of an entry is folded under a "Show more"
        // summary.
        assertTrue(applePage().contains("<summary>Show more</summary>"));
        PreferencesTTS.PrefsFragment prefs = settings();
        TwoStatePreference expandAll = prefs.findPreference("expandall");
        // One click flips the switch from its false default to true and saves it at once.
        expandAll.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("expandall", false));
        // Changing the setting also tells the backup manager that data changed.
        assertTrue(shadowOf(new BackupManager(RuntimeEnvironment.getApplication())).isDataChanged());
        String page = applePage();
        // The rebuilt page has no fold, and text that was inside it, such as the Italian
        // translation, is now part of the page.
        assertFalse(page.contains("Show more"));
        assertTrue(page.contains("Italian: mela"));
    }

    @Test
    public void fabActionsPairNamesWithCodesLeavingOutTheCameraLeftToRight() {
        SelectAction action = settings().findPreference("mainfab_action");
        // Names and codes are parallel arrays of six, in the same order; the string "null" is the
        // code paired with "None", and there is no camera entry.
        assertArrayEquals(new CharSequence[] {"None", "Search", "Random word", "History", "Bookmarks", "Notes"}, action.getEntries());
        assertArrayEquals(new CharSequence[] {"null", "search", "random", "history", "bookmarks", "notes"}, action.getEntryValues());
        // The summary shows the name that matches the stored code.
        assertEquals("None", action.getSummary().toString());
    }
}
