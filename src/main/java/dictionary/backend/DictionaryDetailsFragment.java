/*
 * Shows one dictionary entry in a WebView, with a toolbar for bookmarking, editing a personal note
 * and reading the entry aloud. newInstance stores the word and flags in the fragment arguments.
 * onCreateView builds the text-to-speech engine, the static user database and the button
 * listeners, and onViewCreated then sets up the WebView and calls the static showEntry to render
 * the page. showEntry stores a "language|word" key as the sharable box's tag, and the bookmark,
 * note and speech buttons all read that key back later. Links tapped in the page go through
 * handleUrl, and note edits come back through the result launcher.
 */
package dictionary.backend;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import dictionary.Dictionary;
import dictionary.UserDB;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.CharacterCodingException;

import wellefen.pack.lang.en_US.DictionaryBase;
import wellefen.pack.lang.en_US.MainConjugator;
import wellefen.pack.lang.en_US.R;
import wellefen.pack.lang.en_US.SelectColors;
import app.locale.ColorTable;

public final class DictionaryDetailsFragment extends Fragment {

    /**
     * Shared by every instance and every showEntry call; it is cleared before each use, so its
     * contents only last until the next render.
     */
    private static final StringBuilder sharedBuilder = new StringBuilder(128);
    /**
     * Static so the static showEntry can reach it; onCreateView assigns it, so showEntry must not
     * run before a view has been created.
     */
    private static UserDB userDb;
    private TTSEngine tts;

    /**
     * Runs when the note editor returns: a non-empty note is saved with the current time in epoch
     * seconds, and an empty or missing note deletes the stored one. The activity is then recreated
     * so the page and the note button colour pick up the change.
     */
    private void handleEditResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            final var newNote = data.getStringExtra("note");
            final var language = data.getStringExtra("lang");
            final var word = data.getStringExtra("word");
            if (newNote != null && !newNote.isEmpty()) {
                userDb.insertNote(language, word, newNote, "", "", System.currentTimeMillis() / 1000);
            } else {
                userDb.deleteNote(language, word);
            }
            ActivityCompat.recreate(getActivity());
        }
    }

    /**
     * Registered as a field initializer so it already exists when the fragment is created. It
     * always passes code 6, so only the result code decides whether the edit is applied.
     */
    private final ActivityResultLauncher<Intent> launcher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleEditResult(6, result.getResultCode(), result.getData()));

    /**
     * Looks up colorPrimaryVariant through obtainStyledAttributes and returns 0 if that lookup
     * gives no colour. newInstance treats 0 as "use the theme colour", and this method supplies
     * that colour.
     */
    private int getPrimaryColor() {
        @ColorInt int primaryColor;
        final var buffer = new TypedValue();
        final var attributesArray = new int[] {com.google.android.material.R.attr.colorPrimaryVariant};
        final var styleResId = buffer.data;
        // TypedArray is AutoCloseable only from API 31, so it is recycled by hand.
        final var attributes = getContext().obtainStyledAttributes(styleResId, attributesArray);
        primaryColor = attributes.getColor(0, 0);
        attributes.recycle();
        return primaryColor;
    }

    /**
     * Creates a new instance of the details fragment for {@code word}.
     *
     * @param word the entry to show.
     * @param fromHistory if true, the activity is finished when the entry can't be shown
     * @param boxColor background color of the sharable box, 0 for the theme's color
     * @return a new fragment instance with arguments supplied in a {@link Bundle}
     */
    public static DictionaryDetailsFragment newInstance(@NonNull final String word, final boolean fromHistory, @ColorInt final int boxColor) {
        final var fragment = new DictionaryDetailsFragment();
        final var args = new Bundle();
        args.putString("word", word);
        args.putBoolean("user", fromHistory);
        args.putInt("sharablebox_color", boxColor);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sends both the old string form and the newer request form of link handling to handleUrl, so
     * every Android version behaves the same.
     */
    private class UrlInterceptClient extends android.webkit.WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(@NonNull final WebView view, @NonNull final String url) {
            return handleUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(@NonNull final WebView view, @NonNull final WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }
    }

    private boolean handleUrl(@NonNull final String url) {
        final var activity = getActivity();
        if (activity != null) {
            if (url.startsWith("conj://")) {
                try {
                    final var decoded = URLDecoder.decode(url.substring(7), "UTF-8");
                    final var intent = new Intent(activity.getBaseContext(), MainConjugator.class);
                    final var lemmaStart = decoded.indexOf('/');
                    final var modifStart = decoded.indexOf('/', lemmaStart + 1);
                    intent.putExtra("lang", decoded.substring(0, lemmaStart));
                    intent.putExtra("lemma", decoded.substring(lemmaStart + 1, modifStart));
                    intent.putExtra("modifier", decoded.substring(modifStart + 1));
                    startActivity(intent);
                } catch (final UnsupportedEncodingException e) {
                    Log.d("DetailsFragment", "UnsupportedEncodingException");
                }
            } else {
                final var intent = new Intent();
                intent.putExtra("url", url);
                activity.setResult(3, intent);
                // close the popup and send the url back to the parent activity
                activity.finish();
            }
        } else {
            Log.w("DetailsFragment", "Parent activity null!");
        }
        return true;
    }

    /**
     * The stored rate is a percentage, so 100 gives speed 1.0 and 150 gives 1.5. If a note exists,
     * it is added after a localized heading, the HTML is turned into plain text, and the text is
     * split at runs of newlines so the engine gets one segment per paragraph.
     */
    private void speakEntry(final String word, final String text, final String note, final SharedPreferences prefs) {
        tts.setSpeechRate(prefs.getInt("tts_rate", 100) / 100f);
        final var hasNote = note != null;
        final var speechText = hasNote ? text + "\n\n" + getString(R.string.note) + "\n" + note : text;
        @SuppressWarnings("StringSplitter")
        final var reading = DictionaryBase.toPlainText(speechText, true).split("\n+");
        if (reading.length > 0) {
            tts.speak(word, reading);
        }
    }

    /**
     * Does nothing before onCreateView has created the engine; an IllegalStateException from an
     * engine that is already shut down is ignored.
     */
    private void pauseSpeech(final boolean clearQueue) {
        if (tts == null) return;
        try {
            tts.pause(clearQueue);
        } catch (final IllegalStateException ignored) {
        }
    }

    /**
     * Static function to insert dictionary entry into the fragment's {@link WebView}.
     */
    @SuppressWarnings("DuplicateStringLiteralInspection")
    public static void showEntry(final Activity activity, final View fragmentView,
                                 final String location, final boolean fromHistory) {

        // Exits quietly when the view has no WebView. A null location blanks the page and hides
        // the toolbar box.
        final WebView webView = fragmentView.findViewById(R.id.webview);
        if (webView == null) {
            Log.w("DetailsFragment", "WebView in fragment is null!");
        } else if (location != null) {
            try {
                // Takes everything after the first '|': "en_US|run" gives "run". With no '|',
                // indexOf returns -1, so the whole string is used.
                final String word = location.substring(location.indexOf('|') + 1);
                final var prefs = PreferenceManager.getDefaultSharedPreferences(activity);

                final String stylesheet = DictionaryBase.buildStyleSheet(prefs, activity.getResources());
                final var index = Dictionary.lookupEntry(word, activity);
                final String note = userDb.getNote(Constants.defaultLanguage, word);

                final TextView headingtw = fragmentView.findViewById(R.id.heading);
                headingtw.setText(word);

                final LinearLayout sharableBox = fragmentView.findViewById(R.id.sharable_box);
                // This "language|word" tag is the key that the bookmark, note and speech listeners
                // in onCreateView read back.
                sharableBox.setTag(Constants.defaultLanguage + "|" + word);
                sharableBox.setVisibility(View.VISIBLE);

                final ImageButton bookmarkBtn = fragmentView.findViewById(R.id.bookmark);
                // The bookmark key has the same "language|word" form as the tag, which keeps the
                // toggle in onCreateView in step with this check.
                if (userDb.hasBookmark(Constants.defaultLanguage + "|" + word)) {
                    bookmarkBtn.setColorFilter(prefs.getInt("bookmarked_color", Color.YELLOW));
                } else {
                    bookmarkBtn.setColorFilter(Color.WHITE);
                }

                final ImageButton editBtn = fragmentView.findViewById(R.id.edit_note);
                if (userDb.hasNote(Constants.defaultLanguage, word)) {
                    editBtn.setColorFilter(Color.YELLOW);
                } else {
                    editBtn.setColorFilter(Color.WHITE);
                }

                final String textContent;
                // If expand-all is off, a label string is passed in for collapsed sections; if it
                // is on, null is passed.
                if (!prefs.getBoolean("expandall", false)) {
                    textContent = activity.getString(R.string.expand_label);
                } else {
                    textContent = null;
                }

                // A page is built if either a dictionary entry or a personal note exists. The
                // success path returns early, so only a missing entry and note, or a caught
                // exception, reaches the finish check at the end.
                if (index != null || note != null) {
                    final var htmlBuilder = sharedBuilder;
                    htmlBuilder.setLength(0);
                    if (index != null) {
                        final var colorMap = SelectColors.getColors(prefs, activity.getResources());
                        Dictionary.appendWordHtml(htmlBuilder, activity, index, false, false, textContent, prefs, true, null, null, null, ColorTable.isDarkColor(colorMap[0]), false);
                    }

                    final var page = DictionaryBase.buildHtmlPage(htmlBuilder.toString(), false, stylesheet, activity);
                    final String header;
                    final String footer;
                    if (note != null) {
                        // HTML tags are stripped from the note with a non-greedy match and
                        // newlines become line breaks, so "a<b>x</b>\nc" shows as "ax<br>c" inside
                        // a labelled fieldset.
                        final String notefield = "<fieldset><legend>" + activity.getString(R.string.note) + "</legend>" + note.replaceAll("<.+?>", "").replace("\n", "<br>") + "</fieldset><br>";
                        // The default and the value "footer" put the note after the entry; any
                        // other stored value puts it before.
                        if (prefs.getString("note_position", "footer").equals("footer")) {
                            header = null;
                            footer = notefield;
                        } else {
                            header = notefield;
                            footer = null;
                        }
                    } else {
                        header = null;
                        footer = null;
                    }
                    if (header != null) {
                        page.insert(0, header);
                    }
                    if (footer != null) {
                        page.append(footer);
                    }
                    webView.loadDataWithBaseURL("", page.toString(), "text/html", "utf-8", null);
                    return;
                }
            } catch (CharacterCodingException e) {
                e.printStackTrace();
            } catch (IOException e) {}
        } else {
            final LinearLayout sharableBox = fragmentView.findViewById(R.id.sharable_box);
            sharableBox.setVisibility(View.GONE);
            webView.loadDataWithBaseURL("file:///android_asset/", " ", "text/html", "utf-8", null);
        }
        // When opened from history, an entry that can't be shown closes the activity rather than
        // leaving an empty popup.
        if (fromHistory) {
            activity.finish();
        }
    }

    @Override
    public void onPause() {
        // Clears the speech queue so reading stops when the user leaves.
        pauseSpeech(true);
        super.onPause();
    }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final WebView webView = view.findViewById(R.id.webview);
        // JavaScript is turned on for the entry page. Link taps are routed to handleUrl, and the
        // alpha-1 background is almost fully transparent, so the layout behind it shows through.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new UrlInterceptClient());
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));

        final var word = getArguments().getString("word");
        // The "user" argument holds the fromHistory flag written by newInstance.
        final var fromHistory = getArguments().getBoolean("user");
        showEntry(getActivity(), view, word, fromHistory);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Without a container no view is built, and the engine and database are not created
        // either.
        if (container == null) {
            return null;
        }
        tts = new TTSEngine(getContext(), null);
        userDb = new UserDB(getContext());
        final var fragmentView = inflater.inflate(R.layout.details_fragment, container, false);
        final LinearLayout sharableBox = fragmentView.findViewById(R.id.sharable_box);

        final var boxColor = getArguments().getInt("sharablebox_color");
        // A stored colour of 0 means the theme's primary variant colour is used.
        sharableBox.setBackgroundColor(boxColor == 0 ? getPrimaryColor() : boxColor);

        final ImageButton editBtn = fragmentView.findViewById(R.id.edit_note);
        editBtn.setOnClickListener(v -> {
            final var tag = sharableBox.getTag();
            // The tag may still be unset if showEntry has not rendered an entry; openEditNote
            // receives it as it is.
            DictionaryBase.openEditNote(userDb, tag, DictionaryDetailsFragment.this.getActivity(), launcher);
        });

        final ImageButton ttsBtn = fragmentView.findViewById(R.id.speak_word);
        ttsBtn.setOnClickListener((view) -> {
            final var tag = sharableBox.getTag();
            if (tag instanceof String) {
                final var data = (String)tag;
                final String word;
                final String lang;
                // Splits the tag at its '|': "en_US|run" gives language "en_US" and word "run".
                // Only the word is spoken.
                final var pos = data.indexOf('|');
                lang = data.substring(0, pos);
                word = data.substring(pos + 1);
                final var prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                if (tts.ensureReady(prefs)) {
                    if (tts.speakWord(word) == TextToSpeech.ERROR) {
                        Log.i("DetailsFragment", "onCreateView: TextToSpeech.ERROR");
                    }
                }
            }
        });
        final ImageButton readBtn = fragmentView.findViewById(R.id.speak_page);
        readBtn.setOnClickListener((view) -> {
            // Once the engine is closed, the button does nothing.
            if (tts.getState() == TTSEngine.TtsState.closed) {
                return;
            }
            // Stops the current reading without clearing the queue, before the new text is queued.
            if (tts.isSpeaking()) {
                try {
                    tts.pause(false);
                } catch (final IllegalStateException e) {
                    Log.e("DetailsFragment", "speakpage: " + e);
                }
            }
            final var tag = sharableBox.getTag();
            if (tag instanceof String) {
                final var data = (String)tag;
                final String word;
                final var pos = data.indexOf('|');
                word = data.substring(pos + 1);
                try {
                    // The entry is looked up again and rebuilt with different flags and a fresh
                    // builder, so reading aloud does not disturb the static builder that showEntry
                    // uses.
                    final var index = Dictionary.lookupEntry(word, DictionaryDetailsFragment.this.getActivity());
                    if (index != null) {

                        final var prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        final var fixedSizeText = getResources().getBoolean(R.bool.fixed_size_text);
                        final var expand = prefs.getBoolean("expandall", false);
                        final String textContent;
                        if (!expand) {
                            textContent = getActivity().getString(R.string.expand_label);
                        } else {
                            textContent = null;
                        }
                        final var builder = new StringBuilder(128);
                        final var colorMap = SelectColors.getColors(prefs, getResources());
                        Dictionary.appendWordHtml(builder, getActivity(), index, false, true, textContent, prefs, fixedSizeText, null, null, null, ColorTable.isDarkColor(colorMap[0]), !expand);
                        // A note is read only when a dictionary entry exists; if the lookup
                        // returns null, nothing is spoken.
                        final var note = userDb.getNote(Constants.defaultLanguage, word);
                        if (tts.ensureReady(prefs)) {
                            speakEntry(word, builder.toString(), note, prefs);
                        }
                    }
                } catch (final IOException ignored) {}
            }
        });
        final ImageButton bookmarkBtn = fragmentView.findViewById(R.id.bookmark);
        bookmarkBtn.setOnClickListener((View v) -> {
            final var tag = sharableBox.getTag();
            if (tag instanceof String) {
                final var data = (String)tag;
                // Toggles the bookmark for the shown entry; new bookmarks are stamped in epoch
                // seconds and the icon is tinted with the user's bookmark colour, as in showEntry.
                if (userDb.hasBookmark(data)) {
                    userDb.deleteBookmark(data);
                    bookmarkBtn.setColorFilter(Color.WHITE);
                } else {
                    final var epochTime = System.currentTimeMillis() / 1000;
                    userDb.insertBookmark(data, epochTime);
                    final var prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    final var bookmarkColor = prefs.getInt("bookmarked_color", Color.YELLOW);
                    bookmarkBtn.setColorFilter(bookmarkColor);
                }
            }
        });
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        // Pauses and then shuts the engine down, ignoring an engine that is already closed. The
        // launcher is unregistered so no later result reaches this fragment.
        if (tts != null) {
            try {
                tts.pause(false);
                tts.shutdown();
            } catch (final IllegalStateException e) {
            }
        }
        launcher.unregister();
        super.onDestroy();
    }

}
