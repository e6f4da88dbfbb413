/*
 * Checks that the help activity turns its "help" extra into an asset address: "dict#history" loads
 * help/dict.html at the #history anchor in the web view.
 */
package wellefen.pack.lang.en_US;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowHelpTest {

    @Test
    public void theExtraOpensItsSectionOfTheHelpPage() {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(context, ShowHelp.class).putExtra("help", "dict#history");
        final ShowHelp activity = Robolectric.buildActivity(ShowHelp.class, intent).setup().get();
        final WebView webView = activity.findViewById(R.id.webview);
        // The part before '#' picks the file under help/ with .html added, and the rest stays as
        // the anchor.
        assertEquals("file:///android_asset/help/dict.html#history", shadowOf(webView).getLastLoadedUrl());
    }
}
