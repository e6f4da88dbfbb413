/*
 * Opens the colour settings screen, taps the second of its three rows, picks the blue swatch in
 * the dialog that opens, and checks three things: the colour is saved under that row's key, the
 * dialog closes, and the row stays checked.
 */
package wellefen.pack.lang.en_US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChangeColorsTest {

    @Test
    public void pickerStoresTheChosenColourForItsRow() {
        ChangeColors activity = Robolectric.buildActivity(ChangeColors.class).setup().get();
        ListView list = activity.findViewById(R.id.change_colors_themesSelectionList);
        assertEquals(3, list.getCount());

        shadowOf(list).performItemClick(1);
        // Idling the main looper runs the work the click posted, so the dialog is showing before
        // it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> swatches = new ArrayList<>();
        // Swatches are found by content description, so each swatch is expected to be labelled
        // with its ARGB hex string.
        dialog.getWindow().getDecorView().findViewsWithText(swatches, "#FF0000FF", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        swatches.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Row position 1 saves under key color_2, one above the position.
        assertEquals(Color.BLUE, PreferenceManager.getDefaultSharedPreferences(activity).getInt("color_2", 0));
        assertFalse(dialog.isShowing());
        assertEquals(1, list.getCheckedItemPosition());
    }
}
