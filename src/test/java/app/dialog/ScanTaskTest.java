/*
 * Drives ScanTask under Robolectric and holds its background work in a list instead of running it,
 * so each test decides when it runs. startScan executes the task from word 0 and checks that the
 * "progbar" progress dialog is showing. runInBackground then runs the queued work and drains the
 * main looper, so the result callback and the dialog removal take place. Reported strings collect
 * in results.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import dictionary.Dictionary;
import dictionary.DictionaryTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ScanTaskTest {
    private final List<Runnable> background = new ArrayList<>();
    private final List<String> results = new ArrayList<>();
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        DictionaryTestSupport.load(RuntimeEnvironment.getApplication());
        // background::add queues the task's work instead of running it. tearDown resets the
        // executor so that later tests get normal behaviour.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    private DialogFragment startScan() {
        new ScanTask(activity, Dictionary.newWordPointer(0), true, results::add).execute();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment progress = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("progbar");
        assertTrue(progress.getDialog().isShowing());
        return progress;
    }

    private void runInBackground() {
        background.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanReachesTheEndAndReportsIt() {
        DialogFragment progress = startScan();
        runInBackground();
        // A finished scan reports its elapsed time and "ok". If the pattern fails, the reported
        // string is used as the assertion message.
        assertTrue(results.get(0), results.get(0).matches("scan time=\\d+, result=ok"));
        assertNull(progress.getDialog());
    }

    @Test
    public void cancelButtonStopsTheScanAndReportsNull() {
        DialogFragment progress = startScan();
        ((AlertDialog) progress.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runInBackground();
        assertEquals(1, results.size());
        assertNull(results.get(0));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("progbar"));
    }
}
