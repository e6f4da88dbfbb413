package dictionary.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayDeque;
import java.util.Locale;

import app.dialog.TtsSettingsDialog;
import app.locale.AppUtils;

/**
 * Speech over Android's TextToSpeech. Text given before the engine is ready waits in a queue of
 * {@link TtsCommand}s and is spoken once it is. Utterance ids tell a listener where a reading
 * stands: "first" and "last" for its ends, "oneshot" for a reading of a single utterance.
 */
public final class TTSEngine {

    public enum TtsState {
        /** Shut down: speech is ignored. */
        closed,
        /** Waiting for the platform engine to start. */
        initializing,
        /** The engine failed to start or has no voice for the dictionary language. */
        unavailable,
        ready
    }

    private final Context context;
    private final UtteranceProgressListener listener;
    private final ArrayDeque<TtsCommand> queue = new ArrayDeque<>();
    private TextToSpeech tts;
    private TtsState state;
    private float rate = 1f;
    /** The language of pref {@code tts_language}. */
    private Locale locale = Constants.defaultLocale;
    /** Counts the starts, so that a late onInit of a replaced engine is ignored. */
    private int starts;

    public TTSEngine(Context context, UtteranceProgressListener listener) {
        this.context = context;
        this.listener = listener;
        retry();
    }

    /**
     * Starts the platform engine anew, e.g. after the user fixed the speech settings. Queued text
     * stays and is spoken once the engine is ready.
     */
    public void retry() {
        if (tts != null) {
            tts.shutdown();
        }
        final int start = ++starts;
        state = TtsState.initializing;
        tts = new TextToSpeech(context, status -> {
            if (start == starts) onInit(status);
        });
        if (listener != null) {
            tts.setOnUtteranceProgressListener(listener);
        }
        tts.setSpeechRate(rate);
    }

    private void onInit(int status) {
        if (state != TtsState.initializing) {
            return;
        }
        if (status == TextToSpeech.SUCCESS && tts.setLanguage(locale) >= TextToSpeech.LANG_AVAILABLE) {
            state = TtsState.ready;
            speakQueue(TextToSpeech.QUEUE_ADD);
        } else {
            state = TtsState.unavailable;
        }
    }

    public TtsState getState() {
        return state;
    }

    public boolean isSpeaking() {
        return state == TtsState.ready && tts.isSpeaking();
    }

    /** @param rate 1.0f is the normal rate */
    public void setSpeechRate(float rate) {
        this.rate = rate;
        tts.setSpeechRate(rate);
    }

    /**
     * Stops what is being spoken.
     *
     * @param clearQueue also drops the text still waiting for the engine to be ready
     * @throws IllegalStateException if the engine was shut down
     */
    public void pause(boolean clearQueue) {
        if (state == TtsState.closed) {
            throw new IllegalStateException("TTS engine shut down");
        }
        if (clearQueue) {
            queue.clear();
        }
        tts.stop();
    }

    /**
     * Tells whether speech may start now, applying prefs {@code tts_rate} (percent) and
     * {@code tts_language}. When the engine is unavailable, a host activity that can retry gets
     * the {@link TtsSettingsDialog}.
     */
    public boolean ensureReady(SharedPreferences prefs) {
        if (state == TtsState.closed || !prefs.getBoolean("tts_enable", true)) {
            return false;
        }
        setSpeechRate(prefs.getInt("tts_rate", 100) / 100f);
        final Locale chosen = AppUtils.toLocale(prefs.getString("tts_language", Constants.defaultLanguage));
        if (!chosen.equals(locale)) {
            locale = chosen;
            if (state != TtsState.initializing) {
                state = tts.setLanguage(locale) >= TextToSpeech.LANG_AVAILABLE
                        ? TtsState.ready : TtsState.unavailable;
            }
        }
        if (state == TtsState.unavailable && context instanceof FragmentActivity
                && context instanceof TtsSettingsDialog.RetryListener) {
            final FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
            if (fm.findFragmentByTag("tts_settings") == null && !fm.isStateSaved()) {
                new TtsSettingsDialog().show(fm, "tts_settings");
            }
        }
        return state == TtsState.ready;
    }

    /** Reads an entry: the word, then each non-blank line, replacing what was playing or waiting. */
    public void speak(String word, String[] lines) {
        if (state == TtsState.closed) {
            return;
        }
        queue.clear();
        if (word != null) {
            queue.add(new TtsCommand(Constants.TtsCommandType.word, word));
        }
        for (final String line : lines) {
            if (!line.trim().isEmpty()) {
                queue.add(new TtsCommand(Constants.TtsCommandType.page, line));
            }
        }
        if (state == TtsState.ready) {
            speakQueue(TextToSpeech.QUEUE_FLUSH);
        }
    }

    /**
     * Sets the chosen speech language on the engine and says {@code word} in it alone.
     *
     * @return {@link TextToSpeech#ERROR} if the engine is not ready, lacks the language or
     * refuses the word
     */
    public int speakWord(String word) {
        if (state != TtsState.ready
                || tts.setLanguage(locale) < TextToSpeech.LANG_AVAILABLE) {
            return TextToSpeech.ERROR;
        }
        queue.clear();
        return tts.speak(word, TextToSpeech.QUEUE_FLUSH, null, "oneshot");
    }

    /** Adds a command after what is playing; until the engine is ready it waits in the queue. */
    public void enqueue(TtsCommand command) {
        if (state == TtsState.closed) {
            return;
        }
        queue.add(command);
        if (state == TtsState.ready) {
            speakQueue(TextToSpeech.QUEUE_ADD);
        }
    }

    public void shutdown() {
        state = TtsState.closed;
        queue.clear();
        tts.shutdown();
    }

    private void speakQueue(int queueMode) {
        final int count = queue.size();
        TtsCommand command;
        for (int i = 0; (command = queue.poll()) != null; i++) {
            final String id = count == 1 ? "oneshot" : i == 0 ? "first"
                    : i == count - 1 ? "last" : command.type.name();
            tts.speak(command.text, i == 0 ? queueMode : TextToSpeech.QUEUE_ADD, null, id);
        }
    }
}
