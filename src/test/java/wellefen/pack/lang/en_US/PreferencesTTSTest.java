package wellefen.pack.lang.en_US;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.slider.Slider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tools.SeekBarPreference;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTTSTest {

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
        assertEquals(100, rate.getValue());

        rate.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) prefs.getParentFragmentManager()
                .findFragmentByTag("SeekBarDialogPreference");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        Slider slider = findSlider(alert.getWindow().getDecorView());
        slider.setValue(150);
        assertEquals("150%", ((TextView) ((ViewGroup) slider.getParent()).getChildAt(0)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(150, PreferenceManager.getDefaultSharedPreferences(activity).getInt("tts_rate", 0));
        assertEquals("150%", rate.getSummary().toString());
    }
}
