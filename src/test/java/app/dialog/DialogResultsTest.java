/*
 * Shows each dialog fragment in a bare AppCompatActivity under Robolectric and checks the Bundle
 * the dialog posts under its result key. show registers a listener that collects every result into
 * results, commits the dialog synchronously, and drains the main looper so that the view exists
 * before the test touches it. Each test confirms by clicking R.id.y0.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import wellefen.pack.lang.en_US.R;

@RunWith(RobolectricTestRunner.class)
public class DialogResultsTest {
    private AppCompatActivity host;
    private final List<Bundle> results = new ArrayList<>();

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() runs onCreate, so the activity and the dialogs it hosts
        // can resolve MaterialComponents attributes.
        controller.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar);
        host = controller.setup().get();
    }

    private View show(DialogFragment dialog, String resultKey) {
        // The host is the listener's lifecycle owner, so results arrive only while it is at least
        // started. setup() has already resumed it.
        host.getSupportFragmentManager().setFragmentResultListener(resultKey, host, (key, bundle) -> results.add(bundle));
        dialog.show(host.getSupportFragmentManager(), "dialog");
        // executePendingTransactions commits the show right away, and idling the looper runs
        // posted work, so requireView does not throw.
        host.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.requireView();
    }

    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void addCategoryRefusesBlankAndReturnsTrimmedName() {
        AddCategoryDialog dialog = AddCategoryDialog.newInstance(null);
        View view = show(dialog, "category_key");
        EditText name = view.findViewById(R.id.s0);

        // For a name of only blanks, an error is set on the field, nothing is posted, and the
        // dialog stays added.
        name.setText("   ");
        view.findViewById(R.id.y0).performClick();
        assertNotNull(name.getError());
        assertTrue(results.isEmpty());
        assertTrue(dialog.isAdded());

        name.setText(" Verbs ");
        view.findViewById(R.id.y0).performClick();
        // Dismissal is posted, so the looper must be drained before isAdded turns false.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertEquals("Verbs", results.get(0).getString("category"));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void sortReturnsTheChosenOrder() {
        View view = show(SortDialog.newInstance(true, false), "sort_key");
        ((CompoundButton) view.findViewById(R.id.b)).setChecked(false);
        ((CompoundButton) view.findViewById(R.id.H0)).setChecked(true);
        view.findViewById(R.id.y0).performClick();

        assertEquals(1, results.size());
        assertFalse(results.get(0).getBoolean("alpha_sort"));
        assertTrue(results.get(0).getBoolean("reverse_sort"));
    }

    @Test
    public void assignCategoryReturnsCheckedAndUncheckedButNotIndeterminate() {
        View view = show(AssignCategoryDialog.newInstance(list("A", "B", "C", "D"), list("B"), list("A")),
                "assign_cat_key");
        ListView listView = view.findViewById(R.id.q);
        // A row click on the indeterminate C checks it.
        View row = listView.getAdapter().getView(2, null, listView);
        // performItemClick goes through the ListView's item click listener, the same way a tap on
        // the row would.
        listView.performItemClick(row, 2, 2);
        view.findViewById(R.id.y0).performClick();

        assertEquals(1, results.size());
        // D, which was never touched, appears in neither list.
        assertEquals(list("A", "C"), results.get(0).getStringArrayList("checked_checkboxes"));
        assertEquals(list("B"), results.get(0).getStringArrayList("unchecked_checkboxes"));
    }
}
