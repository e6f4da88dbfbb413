/*
 * Drives the EditNote screen under Robolectric and checks two behaviours through its views and its
 * result. For a new word, each save attempt with a word that fails the screen's check puts an
 * error on the word field and keeps the screen open. A word that passes finishes the screen with
 * RESULT_OK and returns the trimmed word, the note, lang and category. Pressing back shows the
 * "checkexit" dialog only when the note text differs from the note the screen was opened with;
 * otherwise the screen finishes at once.
 */
package wellefen.pack.lang.en_US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EditNoteTest {

    /**
     * Naming EditNote as the component makes the intent resolve inside this package, and setup
     * runs the lifecycle through resume so findViewById returns laid-out views.
     */
    private static EditNote open(Intent intent) {
        return Robolectric.buildActivity(EditNote.class, intent.setClassName("wellefen.pack.lang.en_US",
                EditNote.class.getName())).setup().get();
    }

    @Test
    public void newWordMustBeAWordAndComesBackWithItsNote() {
        // With no "word" extra the screen starts on a new word; lang and category are expected
        // back unchanged in the result.
        EditNote activity = open(new Intent().putExtra("lang", "en_US").putExtra("category", "Verbs"));
        EditText word = activity.findViewById(R.id.t0);
        EditText note = activity.findViewById(R.id.x0);
        note.setText("a note");
        // The rejected inputs are empty, start with a digit, or start with an apostrophe; each
        // click on L0 must set an error and must not finish the activity.
        for (String bad : new String[] {"", "3d", "'tis"}) {
            word.setText(bad);
            activity.findViewById(R.id.L0).performClick();
            assertNotNull(bad, word.getError());
            assertFalse(activity.isFinishing());
        }

        // Surrounding spaces are accepted and trimmed, and apostrophes inside the word are
        // allowed, as the returned "word" extra shows.
        word.setText(" rock'n'roll ");
        activity.findViewById(R.id.L0).performClick();
        // The shadow exposes the code and intent the screen passed to setResult.
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals("rock'n'roll", result.getStringExtra("word"));
        assertEquals("a note", result.getStringExtra("note"));
        assertEquals("en_US", result.getStringExtra("lang"));
        assertEquals("Verbs", result.getStringExtra("category"));
    }

    @Test
    public void editedNoteAsksBeforeItIsDropped() {
        // Opened on the existing word cat with note "old", so typing "new" leaves an unsaved
        // change.
        EditNote activity = open(new Intent().putExtra("lang", "en_US").putExtra("word", "cat").putExtra("note", "old"));
        ((EditText) activity.findViewById(R.id.x0)).setText("new");
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The dialog fragment is added through the fragment manager, so the main looper is run
        // before looking it up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("checkexit") instanceof EditNote.CheckExit_DF);
        assertFalse(activity.isFinishing());

        // Same start with the note left untouched: back finishes at once and no dialog is added.
        EditNote unchanged = open(new Intent().putExtra("lang", "en_US").putExtra("word", "cat").putExtra("note", "old"));
        unchanged.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(unchanged.getSupportFragmentManager().findFragmentByTag("checkexit"));
        assertTrue(unchanged.isFinishing());
    }
}
