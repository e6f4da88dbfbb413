/*
 * Builds a screen that shows either an HTML credits page read from the app's assets or a
 * plain-text block of system and intent details. The "about" boolean extra on the starting intent
 * picks which one appears first, and a double tap on the text always switches it to the details.
 * The static fields feed the details text; this class only reads them. On API 35 and later, unless
 * a resource flag turns it off, the window is drawn edge to edge and inset padding is applied by
 * hand.
 */
package wellefen.pack.lang.en_US;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.textview.MaterialTextView;

import dictionary.backend.TTSEngine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import app.locale.ActionBarPolicy;

/**
 * Shows the credits text or, when "about" is requested, debug info.
 */
public final class ShowCredits extends AppCompatActivity {
    // Values included in the debug info.
    static long loadTime;

    static TTSEngine.TtsState ttsState;

    static String intentAction;

    static String intentData;

    /**
     * Appends system and intent info for debugging.
     */
    private void appendDebugInfo(Context context, SharedPreferences prefs, StringBuilder sb) {
        // The separator is "\n", and the final flag is true unless the "hw_disable" preference is
        // set, so a missing key counts as false.
        DictionaryBase.appendSystemInfo(context, sb, "\n", loadTime, ttsState, !prefs.getBoolean("hw_disable", false));
        // The intent lines appear only when an action was recorded; a null intentData is still
        // appended and prints as "null".
        if (intentAction != null) {
            sb.append("\n");
            sb.append("intent action=").append(intentAction).append("\n");
            sb.append("intent data=").append(intentData);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean useEdgeToEdge = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            useEdgeToEdge = !getResources().getBoolean(R.bool.no_edge_to_edge);
        }
        // The theme has to be set before super.onCreate so that the window is built with it;
        // EdgeToEdge.enable, in contrast, runs after it.
        if (useEdgeToEdge)
            setTheme(R.style.edge_to_edge_theme);
        super.onCreate(savedInstanceState);
        if (useEdgeToEdge)
            EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT));
        setContentView(R.layout.credits);
        setSupportActionBar(findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(!ActionBarPolicy.isHomeAsUpHidden(this));
        }

        final MaterialTextView creditsView = findViewById(R.id.credits_text);
        boolean aboutRequested = false;
        final Intent intent = getIntent();
        if (intent != null) {
            aboutRequested = intent.getBooleanExtra("about", false);
        }

        final SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
        StringBuilder sb = new StringBuilder();
        if (aboutRequested) {
            // Clears any link mask so that the details text is not linkified.
            creditsView.setAutoLinkMask(0);
            appendDebugInfo(this, prefs, sb);
            creditsView.setText(sb.toString());
            setTitle(R.string.about_title);
        } else {
            try {
                creditsView.setAutoLinkMask(Linkify.WEB_URLS);
                // Without LinkMovementMethod, the links found by the WEB_URLS mask would show but
                // could not be tapped.
                creditsView.setMovementMethod(LinkMovementMethod.getInstance());
                BufferedReader br = new BufferedReader(new InputStreamReader(getAssets().open("credits.txt"), StandardCharsets.UTF_8));
                String line;
                // readLine drops line terminators, so the lines "a" and "b" become "ab". Any line
                // breaks must come from HTML tags in the file.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                creditsView.setText(Html.fromHtml(sb.toString()));
            } catch (IOException e) {
                // On failure, setText is never called, so the view keeps whatever text the layout
                // gave it.
                Log.d("ShowCredits", "IOException reading credits.txt");
            }

        }

        // A double tap replaces the text with the debug info.
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent evt) {
                creditsView.setAutoLinkMask(0);
                // 32 is only the starting capacity; the builder grows as the details are appended.
                StringBuilder sb = new StringBuilder(32);
                appendDebugInfo(ShowCredits.this, prefs, sb);
                creditsView.setText(sb);

                return true;
            }
        });
        creditsView.setOnTouchListener((v, evt) -> {
                detector.onTouchEvent(evt);
                // Returning false leaves the touch to the view as well, so scrolling and link taps
                // still work; the detector only watches the events.
                return false;
            });
        if (useEdgeToEdge) {
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> {
                Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
                // Only the bottom padding changes, and it is set to the keyboard height, so an
                // open keyboard does not cover the text.
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), imeInsets.bottom);
                View topView = v.findViewById(R.id.app_bar);
                topView.setPadding(topView.getPaddingLeft(), systemInsets.top, topView.getPaddingRight(), topView.getPaddingBottom());
                // Returning CONSUMED stops child views from applying the same insets again.
                return WindowInsetsCompat.CONSUMED;
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation simply closes this activity instead of starting a parent screen.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
