/*
 * Drives the conjugation activity under Robolectric with the Italian verb lavarsi and checks its
 * tense list, one tense's page, speech of a tense, sharing and closing. start builds the activity
 * from an intent with the language, lemma, a pipe-separated modifier and the speech flag, then
 * runs the posted main-looper work. openTense clicks a tense in the list fragment, runs the looper
 * again, and reads the row at the same position from the recycler then shown in that container.
 * Tests therefore call start before openTense.
 */
package wellefen.pack.lang.en_US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainConjugatorTest {

	/**
	 * Only the language and the speech flag vary; every test uses the same verb and modifier, even
	 * the cases that expect the activity to finish.
	 */
	private static MainConjugator start(String lang, boolean tts) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainConjugator.class);
		intent.putExtra("lang", lang);
		intent.putExtra("lemma", "lavarsi");
		intent.putExtra("modifier", "lav|arsi|essere");
		intent.putExtra("tts_active", tts);
		MainConjugator activity = Robolectric.buildActivity(MainConjugator.class, intent).setup().get();
		// Runs work posted during setup, so the title and the tense list are filled before any
		// test reads them.
		shadowMainLooper().idle();
		return activity;
	}

	/** Taps a tense in the list and gives the page's row of that tense. */
	private static View openTense(MainConjugator activity, int position) {
		ListView list = ((ListFragment)activity.getSupportFragmentManager().findFragmentById(R.id.D)).getListView();
		// A null view is passed, so the position doubles as the item id.
		list.performItemClick(null, position, position);
		shadowMainLooper().idle();
		// The fragment is looked up again after the click, so the view read is whatever that
		// container holds now.
		View page = activity.getSupportFragmentManager().findFragmentById(R.id.D).requireView();
		RecyclerView recycler = page.findViewById(R.id.o);
		// Eighteen rows, as in the tense list, so a row's index equals its tense's index in the
		// list.
		assertEquals(18, recycler.getAdapter().getItemCount());
		// findViewHolderForAdapterPosition gives null for a row not laid out, so a position off
		// screen fails here.
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void listsTheTensesAndShowsTheChosenOne() {
		MainConjugator activity = start("it", false);
		assertTrue(activity.getTitle().toString().endsWith(" [lavarsi]"));
		ListAdapter tenses = ((ListFragment)activity.getSupportFragmentManager().findFragmentById(R.id.D)).getListAdapter();
		assertEquals(18, tenses.getCount());
		assertEquals("Infinito", tenses.getItem(0));
		assertEquals("Imperativo", tenses.getItem(17));

		View row = openTense(activity, 17);
		assertEquals("Imperativo", ((TextView)row.findViewById(R.id.entry_title)).getText().toString());
		// The five imperative persons, joined by newlines into one body text.
		assertEquals("lavati\nsi lavi\nlaviamoci\nlavatevi\nsi lavino",
				((TextView)row.findViewById(R.id.entry_body)).getText().toString());
		// With speech off, the speak control is GONE, not merely hidden.
		assertEquals(View.GONE, row.findViewById(R.id.entry_speak).getVisibility());
	}

	@Test
	public void speaksATense() {
		// Registered before start, since the activity creates its speech engine during setup.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		MainConjugator activity = start("it", true);
		View row = openTense(activity, 6);
		// Reports a successful engine init before the click, so the engine counts as ready when
		// speaking starts.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		row.findViewById(R.id.entry_speak).performClick();
		shadowMainLooper().idle();
		// Tense 6 is spoken one person per utterance, six utterances for the six persons.
		assertEquals(Arrays.asList("mi lavai", "ti lavasti", "si lavò", "ci lavammo", "vi lavaste", "si lavarono"),
				shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
		// Losing the audio focus stops the speech.
		AudioManager audio = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		// The focus request made when speaking began is told that focus was lost.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
	}

	@Test
	public void sharesTheWholeConjugation() {
		MainConjugator activity = start("it", false);
		shadowOf(activity).clickMenuItem(R.id.n0);
		// The started activity wraps the send intent in EXTRA_INTENT; its subject is the lemma.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("lavarsi", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// Each tense is its title line, then its forms, then a blank line.
		assertTrue(text, text.startsWith("Infinito\nlavarsi\n\nGerundio\nlavandosi\n\n"));
		assertTrue(text, text.contains("\nImperativo\nlavati\nsi lavi\n"));
	}

	@Test
	public void upOrAMissingLanguageCloses() {
		MainConjugator activity = start("it", false);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
		// A null language and the unsupported "de" both make the activity finish during setup.
		assertTrue(start(null, false).isFinishing());
		assertTrue(start("de", false).isFinishing());
	}
}
