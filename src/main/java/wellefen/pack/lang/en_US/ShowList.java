/*
 * Sets up a list screen from the show_list layout, with optional settings taken from preferences
 * and the intent. On API 28 and below, a stored orientation preference is applied before the
 * activity is created. A dictionary info view is hidden while the dictionary has no words, and a
 * "title" extra replaces the default title. On API 35 and later, edge-to-edge drawing is always
 * enabled, with padding set from the system and keyboard insets.
 */
package wellefen.pack.lang.en_US;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import dictionary.Dictionary;

import app.locale.ActionBarPolicy;

/**
 * Shows a list screen, with an optional title taken from the intent.
 */
public final class ShowList extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);

        final int sdkVersion = android.os.Build.VERSION.SDK_INT;
        // Orientation is only forced up to API 28. "standard", the default, and any other unknown
        // value leave the orientation unchanged.
        if (sdkVersion <= android.os.Build.VERSION_CODES.P) {
            final String orientation = prefs.getString("orientation", "standard");
            if (orientation.equals("portrait")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (orientation.equals("landscape")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        super.onCreate(savedInstanceState);
        // Unlike the credits screen, there is no resource flag here that can turn edge-to-edge
        // off.
        if (sdkVersion >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM)
            EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT));
        setContentView(R.layout.show_list);
        // INVISIBLE keeps the view's space in the layout. The null check allows layouts that have
        // no dictionary_info view.
        if (Dictionary.getWordCount() == 0 && findViewById(R.id.dictionary_info) != null) {
            findViewById(R.id.dictionary_info).setVisibility(View.INVISIBLE);
        }
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title extra is applied only when an action bar exists, because it is read inside
            // this check.
            String title = getIntent().getStringExtra("title");
            if (title != null) {
                setTitle(title);
            }
            actionBar.setDisplayHomeAsUpEnabled(!ActionBarPolicy.isHomeAsUpHidden(this));
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> {
                Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
                // Left and right padding are replaced by the keyboard insets rather than kept,
                // which differs from the credits screen.
                v.setPadding(imeInsets.left, v.getPaddingTop(), imeInsets.right, imeInsets.bottom);
                View topView = v.findViewById(R.id.app_bar);
                // The status bar height goes on the app bar as top padding, so the toolbar sits
                // below the status bar.
                topView.setPadding(topView.getPaddingLeft(), systemInsets.top, topView.getPaddingRight(), topView.getPaddingBottom());
                return WindowInsetsCompat.CONSUMED;
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
