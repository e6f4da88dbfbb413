/*
 * Robolectric tests of TTSEngine over ShadowTextToSpeech. The engine is started with a listener
 * that records each utterance id as speech begins, and init() then reports a successful start and
 * runs the main looper by hand. The tests check that text waits until the engine is up, that a
 * shut-down engine ignores requests, and that a missing language brings up the settings dialog,
 * whose retry leaves queued text to be spoken. Locale.US is registered before start or before the
 * retry, depending on the case.
 */
package dictionary.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.dialog.TtsSettingsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TTSEngineTest {

    /** Retries as the main screen does. */
    public static class Host extends FragmentActivity implements TtsSettingsDialog.RetryListener {
        TTSEngine engine;

        @Override
        public void onRetry() {
            engine.retry();
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * JUnit makes a new test instance for each test, so ids starts empty every time.
     */
    private final List<String> ids = new ArrayList<>();

    private TTSEngine start(Context context) {
        return new TTSEngine(context, new UtteranceProgressListener() {
            @Override public void onStart(String id) { ids.add(id); }
            @Override public void onDone(String id) { }
            @Override public void onError(String id) { }
        });
    }

    /**
     * This takes the newest TextToSpeech the shadow has seen, whichever object the engine is
     * holding at the time.
     */
    private static ShadowTextToSpeech platform() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /**
     * Reports success to the engine's init listener, then runs whatever that posted to the main
     * looper, so the engine is ready before the next step.
     */
    private static void init() {
        platform().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowMainLooper().idle();
    }

    @Test
    public void textWaitsForTheEngineAndReadingsCarryTheirIds() {
        // The language is registered before the engine starts, so init finds Locale.US.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        final TTSEngine engine = start(context);
        engine.enqueue(new TtsCommand(Constants.TtsCommandType.segment, "dropped"));
        // Pausing with true drops "dropped", which was queued before it; "selected" is queued
        // after the pause and is kept until init.
        engine.pause(true);
        engine.enqueue(new TtsCommand(Constants.TtsCommandType.segment, "selected"));
        assertTrue(platform().getSpokenTextList().isEmpty());
        init();
        // The blank " " part is never spoken, as the expected list below shows.
        engine.speak("apple", new String[] {"apple noun", " ", "a fruit"});
        shadowMainLooper().idle();
        assertEquals(Arrays.asList("selected", "apple", "apple noun", "a fruit"), platform().getSpokenTextList());
        // The ids follow the order of speech: the queued segment is "oneshot", the word is
        // "first", the middle part is "page" and the final part is "last".
        assertEquals(Arrays.asList("oneshot", "first", "page", "last"), ids);
    }

    @Test
    public void aClosedEngineIgnoresSpeech() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        final TTSEngine engine = start(context);
        init();
        engine.shutdown();
        assertTrue(platform().isShutdown());
        engine.speak("apple", new String[] {"a fruit"});
        engine.enqueue(new TtsCommand(Constants.TtsCommandType.segment, "selected"));
        // After shutdown, ensureReady is false, speakWord returns ERROR and pause throws, and
        // nothing is spoken at all.
        assertFalse(engine.ensureReady(prefs));
        assertEquals(TextToSpeech.ERROR, engine.speakWord("apple"));
        assertTrue(platform().getSpokenTextList().isEmpty());
        assertThrows(IllegalStateException.class, () -> engine.pause(false));
    }

    @Test
    public void withoutTheLanguageTheSettingsDialogRetriesAndTheQueueIsKept() {
        final ActivityController<Host> controller = Robolectric.buildActivity(Host.class);
        // The theme must be set before setup() so that the activity and its AlertDialog inflate
        // with a Material Components theme.
        controller.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar);
        final Host host = controller.setup().get();
        host.engine = start(host);
        init();
        // No locale was registered, so a successful init still leaves the engine in the
        // unavailable state.
        assertEquals(TTSEngine.TtsState.unavailable, host.engine.getState());
        host.engine.enqueue(new TtsCommand(Constants.TtsCommandType.segment, "later"));
        // The failed check shows the dialog tagged "tts_settings" on the host, and the "later"
        // text stays queued.
        assertFalse(host.engine.ensureReady(prefs));
        shadowMainLooper().idle();
        final DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("tts_settings");
        // The language is added only now, so it is the retry that finds it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ((AlertDialog) dialog.requireDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowMainLooper().idle();
        init();
        assertTrue(host.engine.ensureReady(prefs));
        // After the retry's init, the text kept from before the dialog is the only thing spoken.
        assertEquals(Arrays.asList("later"), platform().getSpokenTextList());
    }
}
