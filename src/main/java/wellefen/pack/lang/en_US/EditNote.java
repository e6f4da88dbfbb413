/*
 * Lets the user edit the note of a word, or enter a new word with its note when the intent carries
 * no "word" extra, and hands the outcome back to the caller as an activity result. Saving returns
 * lang, word, note and category with RESULT_OK only when the note text changed. The delete dialog
 * returns RESULT_OK with only lang and word. System back, the home button and CheckExit_DF all end
 * up in onBackPressed or the save button, so unsaved text is never dropped without asking.
 */
package wellefen.pack.lang.en_US;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.ui.dialog.MaterialAlertDialogBuilder;

import java.util.regex.Pattern;

import app.locale.ActionBarPolicy;

/**
 * Modify a word's note
 */
@SuppressWarnings("WeakerAccess")
public final class EditNote extends AppCompatActivity {

	/**
	 * Copied from the launching intent and echoed back in the result; after onCreate note is never
	 * null and is the baseline for detecting edits.
	 */
	private String lang;
	private String word;
	private String note;
	private String category;
	private boolean isNewWord = false;
	/**
	 * A valid word starts with a letter or hyphen, then continues with letters, apostrophes,
	 * slashes, dots, hyphens or whitespace; "rock 'n' roll" passes, while "'tis" and "r2d2" fail.
	 */
	private static final Pattern WORD_PATTERN = Pattern.compile("[\\p{L}\\-][\\p{L}'/.\\-\\s]*");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the views created afterwards;
		// edge-to-edge needs API 35 or later and the boolean resource to be false.
		boolean edgeToEdge = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && !getResources().getBoolean(R.bool.a);
		if(edgeToEdge)
			setTheme(R.style.b);
		super.onCreate(savedInstanceState);
		if(edgeToEdge)
			EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT));

		// A missing "word" extra is what marks a new entry, and the new-entry layout supplies the
		// word field that is read on save.
		isNewWord = (word = getIntent().getStringExtra("word")) == null;
		category = getIntent().getStringExtra("category");
		if(isNewWord) {
			setContentView(R.layout.H);
			setTitle(R.string.r0);
		}
		else
			setContentView(R.layout.n);
		Toolbar toolbar = findViewById(R.id.c1);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(! ActionBarPolicy.isHomeAsUpHidden(this));
		}

		// Sends system back to the overridden onBackPressed below, which shows the exit check
		// instead of finishing at once.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				Log.d("EditNote", "handleOnBackPressed");
				onBackPressed();
			}
		});

		lang = getIntent().getStringExtra("lang");
		if((note = getIntent().getStringExtra("note")) == null)
			note = "";
		if(! note.isEmpty()) {
			EditText editText = findViewById(R.id.x0);
			editText.setText("");
			editText.append(note);
		}

		Button saveButton = findViewById(R.id.L0);
		saveButton.setOnClickListener(v -> {
			if(isNewWord) {
				EditText editWord = findViewById(R.id.t0);
				String w = editWord.getText().toString().trim();
				// The word is trimmed first, so "  walk " is stored as "walk"; on failure the
				// field shows an error and the activity stays open.
				if(w.isEmpty() || ! WORD_PATTERN.matcher(w).matches()) {
					editWord.setError(getString(R.string.W));
					return;
				}
				word = w;
			}
			EditText editText = findViewById(R.id.x0);
			String editedNote = textOf(editText);
			// A new word needs a note, but for an existing word an empty note is accepted and
			// counts as a change when the loaded note was non-empty.
			if(isNewWord && editedNote.isEmpty()) {
				editText.setError(getString(R.string.W));
				return;
			}
			// When nothing changed no result is set, so finish delivers the platform default
			// RESULT_CANCELED.
			if(! editedNote.equals(note)) {
				Intent intent = new Intent();
				intent.putExtra("lang", lang);
				intent.putExtra("word", word);
				intent.putExtra("note", editedNote);
				intent.putExtra("category", category);
				setResult(Activity.RESULT_OK, intent);
			}
			finish();
		});

		if(edgeToEdge) {
			// Bottom padding of the window clears the navigation bar and top padding of the app
			// bar clears the status bar; returning CONSUMED keeps child views from applying the
			// same insets again.
			ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (view, windowInsets) -> {
				final Insets statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
				final Insets navBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
				view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), navBarInsets.bottom);
				View appBar = view.findViewById(R.id.r0);
				appBar.setPadding(appBar.getPaddingLeft(), statusBarInsets.top, appBar.getPaddingRight(), appBar.getPaddingBottom());
				return WindowInsetsCompat.CONSUMED;
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// New words have nothing to share or delete, so they get an empty menu.
		if(! isNewWord) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.e, menu);
			menu.findItem(R.id.n0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.findItem(R.id.Z).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();
		if(id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		if(id == R.id.n0) {
			shareNote();
			return true;
		}
		if(id == R.id.Z) {
			showDeleteDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private String textOf(EditText text) {
		return text.getText().toString();
	}

	private void shareNote() {
		Intent iShare = new Intent(Intent.ACTION_SEND);
		iShare.setType("text/plain");
		iShare.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		iShare.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.w0));
		String text = textOf(findViewById(R.id.x0));
		iShare.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(iShare, getString(R.string.L)));
	}

	private void showDeleteDialog() {
		Bundle b = new Bundle();
		b.putString("lang", lang);
		b.putString("word", word);

		AskDelete_DF frag = new AskDelete_DF();
		frag.setArguments(b);
		frag.show(getSupportFragmentManager(), "askdelete");
	}

	/**
	 * Confirms deletion; OK returns RESULT_OK with lang and word but no note extra and closes the
	 * activity, Cancel only dismisses, and taps outside do nothing because the dialog is not
	 * cancelable.
	 */
	public static class AskDelete_DF extends AppCompatDialogFragment {
		@Override
		public @NonNull
		Dialog onCreateDialog(Bundle savedInstanceState) {
			MaterialAlertDialogBuilder adb = new MaterialAlertDialogBuilder(getActivity());
			adb.setTitle(getString(R.string.o))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.U0), (dialog, which) -> {
						Activity activity = getActivity();
						if(activity != null) {
							Bundle args = getArguments();
							String lang = args.getString("lang");
							String word = args.getString("word");
							Intent intent = new Intent();
							intent.putExtra("lang", lang);
							intent.putExtra("word", word);
							activity.setResult(Activity.RESULT_OK, intent);
							activity.finish();
						}
						else
							Log.i("EditNote", "AskDelete_DF.onClick: null getActivity()");
					})
					.setNegativeButton(getString(R.string.s0), (dialog, id) -> dialog.cancel());
			return adb.create();
		}
	}

	/**
	 * Asks whether to keep unsaved changes. OK clicks the activity's save button so the same
	 * validation runs, and if it fails the activity stays open showing the field error; Cancel
	 * ends with RESULT_CANCELED and discards the text.
	 */
	@SuppressWarnings("WeakerAccess")
	public static class CheckExit_DF extends AppCompatDialogFragment {
		@Override
		public @NonNull
		Dialog onCreateDialog(Bundle savedInstanceState) {
			MaterialAlertDialogBuilder adb = new MaterialAlertDialogBuilder(getActivity());
			adb.setTitle(getString(R.string.F0))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.U0), (dialog, which) -> {
						Activity activity = getActivity();
						if(activity != null) {
							Button saveButton = activity.findViewById(R.id.L0);
							saveButton.performClick();
						}
						else {
							Log.i("EditNote", "CheckExit_DF.onClick: null getActivity()");
						}
					})
					.setNegativeButton(getString(R.string.s0), (dialog, which) -> {
						Activity activity = getActivity();
						if(activity != null) {
							activity.setResult(Activity.RESULT_CANCELED);
							activity.finish();
						}
						else
							Log.i("EditNote", "CheckExit_DF.onClick: null getActivity()");
					});
			return adb.create();
		}
	}

	/**
	 * Compares the field with the note loaded at start; loaded "old" against typed "old " counts
	 * as changed and shows the dialog, while identical text finishes without a result.
	 */
	@Override
	public void onBackPressed() {
		//Note has changed
		if(! textOf(findViewById(R.id.x0)).equals(note)) {
			CheckExit_DF frag = new CheckExit_DF();
			frag.show(getSupportFragmentManager(), "checkexit");
		}
		else {
			finish();
		}
	}

}
