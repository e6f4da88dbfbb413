package format;

import android.widget.ImageButton;

/**
 * Called when the speaker button of an entry row is tapped.
 */
public interface SpeakListener {

	void onSpeak(FormatEntry entry, ImageButton button);
}
