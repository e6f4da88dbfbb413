/*
 * Shows the tenses of a lemma and the conjugated forms for the selected tense, and can read the
 * forms aloud. TitlesFragment lists tense names from Conjugator.tensesFor and reports taps through
 * the "position_key" fragment result. The activity answers by moving an existing Conjugation pane
 * or by swapping a new one into the list container. Conjugation builds its rows from
 * Conjugator.conjugate and drives a TTSEngine, keeping audio focus and the speaker icon in step
 * with utterance callbacks. The lang, lemma, modifier and tts_active extras of the launching
 * intent feed all of these.
 */
package wellefen.pack.lang.en_US;

import format.EntryAdapter;
import format.FormatEntry;
import format.SpeakListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import italian.conjugation.Conjugator;

import dictionary.backend.TTSEngine;

import java.util.List;

import app.locale.ActionBarPolicy;

/**
 * Main surface for the conjugation view
 */
@SuppressWarnings("WeakerAccess")
public final class MainConjugator extends AppCompatActivity {

	/**
	 * Main page with list of conjugations
	 */
	public static class TitlesFragment extends ListFragment {

		/**
		 * Closes the activity when the lang extra is missing, no conjugator exists for it, or it
		 * has no tenses for the modifier, so the list is never left empty.
		 */
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			Activity activity = this.getActivity();
			Intent intent = activity.getIntent();
			String lang = intent.getStringExtra("lang");
			String modifier = intent.getStringExtra("modifier");
			if(lang != null) {
				Conjugator conjugator = Conjugator.forLanguage(lang);
				if(conjugator == null) {
					activity.finish();
				}
				else {
					String[] pages = conjugator.tensesFor(modifier);
					if(pages == null)
						activity.finish();
					else
						setListAdapter(new ArrayAdapter<>(activity, R.layout.C, pages));
				}
			}
			else
				activity.finish();
		}

		/**
		 * Passes the tapped index to the activity's fragment result listener, which calls
		 * showConjugation; the check mark is only drawn in single-choice mode, set in onStart.
		 */
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			Bundle result = new Bundle();
			result.putInt("position", position);
			getParentFragmentManager().setFragmentResult("position_key", result);
			getListView().setItemChecked(position, true);
		}

		/**
		 * The pane R.id.s exists only in layouts that show the conjugation beside the list, so
		 * highlighting is turned on just there.
		 */
		@Override
		public void onStart() {
			super.onStart();
			//Highlight the selected item when the conjugation pane is shown
			if(getParentFragmentManager().findFragmentById(R.id.s) != null)
				getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		}
	}

	/**
	 * Individual conjugation page
	 */
	public static class Conjugation extends Fragment implements SpeakListener, AudioManager.OnAudioFocusChangeListener {

		/**
		 * The fields hold view-bound state; onDestroyView clears them so a destroyed view and its
		 * engine are not kept.
		 */
		RecyclerView recyclerView;
		TTSEngine ttsEngine;
		SharedPreferences preferences;
		/**
		 * Index to scroll to; -1 means none has been chosen yet, and it survives recreation
		 * through onSaveInstanceState.
		 */
		int position = -1;
		/**
		 * The button of the entry being spoken, whose icon follows speech state; null until the
		 * first tap.
		 */
		ImageButton speakButton = null;

		/**
		 * Set the current UI label on the speaker button
		 * @param drawable the drawable in the button
		 */
		private void updateSpeakButton(Drawable drawable) {
			Log.i("MainConjugator", "updateSpeakButton:" + speakButton);
			if(speakButton != null) {
				getActivity().runOnUiThread(() -> speakButton.setImageDrawable(drawable));
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);

			outState.putInt("position", position);
		}

		/**
		 * Scrolls the list of forms to the given index and remembers it; if the view is not yet
		 * created only the index is stored.
		 */
		void setPosition(int index) {
			if(recyclerView != null)
				recyclerView.scrollToPosition(index);
			else
				Log.e("MainConjugator", "Conjugation, mRecList is null");
			position = index;
		}

		/**
		 * Arguments from showConjugation take precedence over a restored position; without
		 * arguments a remembered index of 0 or more is scrolled to again.
		 */
		@Override
		public void onStart() {
			super.onStart();
			Bundle args = getArguments();
			if(args == null) {
				if(position != -1)
					setPosition(position);
			}
			else {
				setPosition(args.getInt("position"));
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
			if(savedInstanceState != null) {
				position = savedInstanceState.getInt("position");
			}
			View v = inflater.inflate(R.layout.i, container, false);
			recyclerView = v.findViewById(R.id.o);
			LinearLayoutManager llm = new LinearLayoutManager(inflater.getContext());
			llm.setOrientation(LinearLayoutManager.VERTICAL);
			recyclerView.setLayoutManager(llm);
			final Activity activity = getActivity();
			if(activity != null) {
				//Prepare TTS
				Intent intent = activity.getIntent();
				String lang = intent.getStringExtra("lang");
				String lemma = intent.getStringExtra("lemma");
				String dialect = intent.getStringExtra("modifier");
				// With tts_active false no engine is built and the adapter gets no speak listener,
				// so the rows offer no speech.
				boolean ttsactive = intent.getBooleanExtra("tts_active", true);
				if(ttsactive) {
					final Context con = getContext();
					ttsEngine = new TTSEngine(activity, new UtteranceProgressListener() {
						@Override
						public void onStart(String utterance) {
							// Utterance ids mark where a multi-line reading starts and ends;
							// "oneshot" covers both, so the busy icon appears on the first line
							// and the idle icon returns on the last.
							if("first".equals(utterance) || "oneshot".equals(utterance)) {
								updateSpeakButton(ContextCompat.getDrawable(activity, R.drawable.o));
							}
						}

						@Override
						public void onDone(String utterance) {
							Log.i("MainConjugator", "onDone:" + utterance);
							// Focus is released only at the end of a whole reading, not after
							// every line.
							if("last".equals(utterance) || "oneshot".equals(utterance)) {
								updateSpeakButton(ContextCompat.getDrawable(activity, R.drawable.i));
								AudioManager mAudioManager = (AudioManager)con.getSystemService(Context.AUDIO_SERVICE);
								mAudioManager.abandonAudioFocus(Conjugation.this);
							}
						}

						@Override
						public void onError(String utterance) {
							if("last".equals(utterance) || "oneshot".equals(utterance)) {
								updateSpeakButton(ContextCompat.getDrawable(activity, R.drawable.i));
								AudioManager mAudioManager = (AudioManager)con.getSystemService(Context.AUDIO_SERVICE);
								mAudioManager.abandonAudioFocus(Conjugation.this);
							}
						}
					});
					preferences = PreferenceManager.getDefaultSharedPreferences(activity);
					// The stored rate is a percentage; 150 gives 1.5f and the default 100 gives
					// normal speed 1.0f.
					ttsEngine.setSpeechRate(preferences.getInt("tts_rate", 100) / 100.0f);

				}

				//Decline or conjugate
				Conjugator conjugator = Conjugator.forLanguage(lang);
				if(conjugator != null) {
					// The third argument is passed as false both here and in the share action, so
					// the pane and the shared text come from the same call.
					List<FormatEntry> entries = conjugator.conjugate(lemma, dialect, false);
					if(entries != null)
						recyclerView.setAdapter(new EntryAdapter(entries, ttsactive ? this : null));
				}
			}
			else
				Log.e("onCreateView", "parent activity is null!");
			return v;
		}

		@Override
		public void onSpeak(FormatEntry entry, ImageButton button) {
			// Nothing is spoken when TTS is off for this screen or the engine has been closed.
			if(ttsEngine == null || ttsEngine.getState() == TTSEngine.TtsState.closed)
				return;
			// A tap during speech first calls pause(false) and shows the idle icon. Tapping
			// the same button ends there; a different button goes on to speak its own entry.
			if(ttsEngine.isSpeaking()) {
				try {
					ttsEngine.pause(false);
					updateSpeakButton(ContextCompat.getDrawable(getActivity(), R.drawable.i));
				} catch(IllegalStateException ise) {
					Log.e("MainConjugator", "speakpage: " + ise);
				}
				if(button.equals(speakButton))
					return;
			}
			speakButton = button;
			// Slashes between alternative forms become spaces and runs of newlines split lines, so
			// "io parlo\n\ntu parli/parle" yields "io parlo" and "tu parli parle"; a body of only
			// newlines yields no lines and nothing is spoken.
			String[] lines = entry.body.replace("/", " ").split("\n+");
			if(lines.length > 0) {
				// Focus is requested only when the engine reports it is ready, so a failed start
				// leaves no focus held.
				if(ttsEngine.ensureReady(preferences)) {
					// The focus is given up in onDone/onError of the last utterance.
					((AudioManager)button.getContext().getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
					ttsEngine.speak(null, lines);
				}
			}
		}

		/**
		 * Only a permanent loss stops speech; a gain or a transient loss leaves it running.
		 */
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch(focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					try {
						ttsEngine.pause(false);
						updateSpeakButton(ContextCompat.getDrawable(getActivity(), R.drawable.i));
					} catch(IllegalStateException ise) {
						Log.e("MainConjugator", "speakpage: " + ise);
					}
					break;
			}
		}

		/**
		 * Speech is stopped when the fragment leaves the foreground and the icon is reset so a
		 * later tap starts fresh.
		 */
		@Override
		public void onPause() {
			if(ttsEngine != null) {
				ttsEngine.pause(true);
				updateSpeakButton(ContextCompat.getDrawable(getActivity(), R.drawable.i));
			}
			super.onPause();
		}

		/**
		 * The engine is stopped, shut down and its focus released before the references are
		 * cleared.
		 */
		@Override
		public void onDestroyView() {
			if(ttsEngine != null) {
				ttsEngine.pause(false);
				ttsEngine.shutdown();
				((AudioManager)requireContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
			}
			recyclerView = null;
			ttsEngine = null;
			preferences = null;
			super.onDestroyView();
		}
	}

	/**
	 * Called with the index of a tapped tense.
	 */
	public void showConjugation(int position) {
		// Can we find an instance of the fragment suitable for this position?
		Conjugation conjugation = (Conjugation)getSupportFragmentManager().findFragmentById(R.id.s);

		// The pane exists only in side-by-side layouts and then just scrolls to the new index.
		if(conjugation != null) {
			// Reuse the visible conjugation and move it to this position.
			conjugation.setPosition(position);
		}
		else {
			// Otherwise, we need to create a new fragment for this position.
			conjugation = new Conjugation();
			Bundle args = new Bundle();
			args.putInt("position", position);
			conjugation.setArguments(args);

			// Swap the fragment.
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			// Replaces the list in the container; the back stack entry makes Back return to the
			// tense list. Allowing state loss lets a tap that arrives after state is saved still
			// commit, though that change is lost if the activity is restored.
			fragmentTransaction.replace(R.id.D, conjugation);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation is read from preferences only on API 28 and lower; "standard" or any other
		// value keeps the system default.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		//conditionally set screen orientation (used only when API level <= 28)
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			String screenOrientation = prefs.getString("orientation", "standard");
			if(screenOrientation.equals("portrait"))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else if(screenOrientation.equals("landscape"))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// Called before super.onCreate, before any view of this screen is created.
		SelectColors.loadColors(prefs);
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
			EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT));
		setContentView(R.layout.E);

		Toolbar toolbar = findViewById(R.id.c1);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(! ActionBarPolicy.isHomeAsUpHidden(this));
		}

		// finish does not stop onCreate, so the rest of the setup still runs and the
		// TitlesFragment also closes the activity for a missing lang.
		if(getIntent().getStringExtra("lang") == null)
			finish();
		//Modify the title to include lemma
		if(getIntent().getStringExtra("lemma") != null)
			this.setTitle(getString(R.string.p) + " [" + getIntent().getStringExtra("lemma") + "]");

		//Add a callback for position fragment
		getSupportFragmentManager().setFragmentResultListener("position_key", this, (requestKey, result) -> showConjugation(result.getInt("position")));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (view, windowInsets) -> {
				final Insets statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
				final Insets navBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
				// Here the navigation bar may also sit on the left or right, so side padding
				// follows it as well as the bottom.
				view.setPadding(navBarInsets.left, view.getPaddingTop(), navBarInsets.right, navBarInsets.bottom);
				View appBar = view.findViewById(R.id.r0);
				appBar.setPadding(appBar.getPaddingLeft(), statusBarInsets.top, appBar.getPaddingRight(), appBar.getPaddingBottom());
				return WindowInsetsCompat.CONSUMED;
			});
		}
		//Only layouts with a container get the titles list added here
		if(findViewById(R.id.D) != null) {
			// On recreation the fragment manager restores the list itself, and adding it again
			// would stack a second copy.
			if(savedInstanceState != null)
				return;
			TitlesFragment titlesFrag = new TitlesFragment();
			titlesFrag.setArguments(getIntent().getExtras());

			// Add the titles list to the container
			getSupportFragmentManager().beginTransaction().add(R.id.D, titlesFrag).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.d, menu);
		menu.findItem(R.id.n0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();
		if(id == android.R.id.home) {
			finish();
			return true;
		}
		// Shares the whole conjugation as plain text: each entry gives its title line and its
		// body, then a separator and a formatted line built from string J and a store address.
		if(id == R.id.n0) {
			Intent intent = getIntent();
			String lang = intent.getStringExtra("lang");
			String lemma = intent.getStringExtra("lemma");
			String dialect = intent.getStringExtra("modifier");
			Conjugator conjugator = Conjugator.forLanguage(lang);
			if(conjugator != null) {
				List<FormatEntry> entries = conjugator.conjugate(lemma, dialect, false);
				if(entries != null) {
					// 128 is only the starting capacity and grows as needed.
					StringBuilder terms = new StringBuilder(128);
					for(FormatEntry entry : entries) {
						terms.append(entry.title).append('\n').append(entry.body).append('\n');
					}

					Intent iShare = new Intent(Intent.ACTION_SEND);
					iShare.setType("text/plain");
					iShare.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
					iShare.putExtra(Intent.EXTRA_SUBJECT, lemma);
					String message = terms +
							"\n========\n" +
							String.format(getString(R.string.I0),
							getString(R.string.J),
							"https://play.google.com/store/apps/details?id=com.example.dictionary");
					iShare.putExtra(Intent.EXTRA_TEXT, message);
					startActivity(Intent.createChooser(iShare, getString(R.string.L)));
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
