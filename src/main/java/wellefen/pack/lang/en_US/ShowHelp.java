/*
 * Opens a help page from the assets in a WebView. The "help" extra, or "dict" when it is absent,
 * is split at its first '#' into a page name and a fragment, and the fragment is put back after
 * the file URL so the WebView scrolls to that section. The toolbar's Up arrow closes the activity.
 */
package wellefen.pack.lang.en_US;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a help page from the assets. Extra "help" names the page and, after '#', the section to
 * open, e.g. "dict#history" opens section "history" of assets/help/dict.html.
 */
public final class ShowHelp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_help);
        setSupportActionBar(findViewById(R.id.toolbar));
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        String help = getIntent().getStringExtra("help");
        if (help == null) {
            help = "dict";
        }
        // Only the first '#' splits the value. substring(anchor) keeps the '#' itself, so
        // "dict#history" loads help/dict.html#history, and "dict" with no '#' loads
        // help/dict.html.
        final int anchor = help.indexOf('#');
        final String page = anchor < 0 ? help : help.substring(0, anchor);
        final WebView webView = findViewById(R.id.webview);
        webView.loadUrl("file:///android_asset/help/" + page + ".html"
                + (anchor < 0 ? "" : help.substring(anchor)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow enabled above. Returning true consumes the click, so
        // nothing else handles it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
