/*
 * Starts the ShowCredits and Redirect screens directly and reads their text views. Credits are
 * checked plain and with the "about" extra, where the text ends with the intent action held in the
 * static ShowCredits.intentAction and the intent data, and the title becomes "About". Redirect
 * puts its HTML message after the app label and version, keeping the markup as spans; without a
 * message, its T view opens a store search link.
 */
package wellefen.pack.lang.en_US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The credits and the redirect message: screens that nothing in the code starts. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    /**
     * Setting the class against the running application keeps the component in the app's own
     * package, so the manifest entry is found.
     */
    private static <T extends android.app.Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    @Test
    public void creditsShowTheFileOrWithAboutTheDebugInfo() {
        ShowCredits credits = start(ShowCredits.class, new Intent());
        String text = ((TextView) credits.findViewById(R.id.credits_text)).getText().toString();
        assertTrue(text, text.contains("An offline English dictionary"));

        // The about text prints this static value on its "intent action=" line, so it is set
        // before the screen starts; the data line prints null because the intent carries none.
        ShowCredits.intentAction = Intent.ACTION_SEARCH;
        credits = start(ShowCredits.class, new Intent().putExtra("about", true));
        text = ((TextView) credits.findViewById(R.id.credits_text)).getText().toString();
        assertTrue(text, text.contains("9.5.1-1jwz3") && text.endsWith("intent action=" + Intent.ACTION_SEARCH + "\nintent data=null"));
        assertEquals("About", credits.getTitle().toString());
    }

    @Test
    public void redirectShowsItsMessageOrTheStoreButton() {
        Redirect redirect = start(Redirect.class, new Intent().putExtra("message", "<b>Moved</b>"));
        CharSequence message = ((TextView) redirect.findViewById(R.id.E0)).getText();
        // Tags are stripped from the visible string, leaving the label line, a blank line and the
        // message text.
        assertEquals("English Dictionary (9.5.1-1jwz3)\n\nMoved", message.toString());
        // The message keeps its formatting.
        assertEquals(1, ((Spanned) message).getSpans(0, message.length(), StyleSpan.class).length);

        // With no "message" extra, clicking T starts an activity whose data is the store search
        // URI; getNextStartedActivity returns that intent.
        redirect = start(Redirect.class, new Intent());
        redirect.findViewById(R.id.T).performClick();
        assertEquals("market://search?q=pub:ExamplePublisher", shadowOf(redirect).getNextStartedActivity().getDataString());
    }
}
