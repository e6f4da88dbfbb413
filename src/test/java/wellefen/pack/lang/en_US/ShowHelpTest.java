package wellefen.pack.lang.en_US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;


import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowHelpTest {

    @Test
    public void theExtraOpensItsSectionOfTheHelpPage() throws IOException {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(context, ShowHelp.class).putExtra("help", "dict#history");
        final ShowHelp activity = Robolectric.buildActivity(ShowHelp.class, intent).setup().get();
        final WebView webView = activity.findViewById(R.id.webview);
        assertEquals("file:///android_asset/help/dict.html#history", shadowOf(webView).getLastLoadedUrl());
        final String page;
        try (InputStream in = context.getAssets().open("help/dict.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (final String section : new String[] {"history", "bookmarks", "categories"}) {
            assertTrue(section, page.contains("id=\"" + section + "\""));
        }
    }
}
