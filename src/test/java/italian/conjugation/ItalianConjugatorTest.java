/*
 * Tests for the Italian Conjugator on templates of the form stem|ending, then an optional
 * auxiliary, then optional key=value overrides. conjugate returns FormatEntry sections whose title
 * names a tense and whose body holds one line per form. The body helper finds a section by title,
 * and null means the section is absent. The tests check regular groups, agreement with essere,
 * reflexive clitics, overrides that replace or remove forms, that tensesFor lists the same titles,
 * and that bad input gives null.
 */
package italian.conjugation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import format.FormatEntry;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class ItalianConjugatorTest {

	/**
	 * The code "it" gives this conjugator; "de" and null give null, as the last test shows.
	 */
	private final Conjugator conjugator = Conjugator.forLanguage("it");

	@SuppressWarnings("unchecked")
	private List<FormatEntry> conjugate(String template) {
		return conjugator.conjugate("x", template, false);
	}

	/**
	 * Returns the body of the first section whose title matches exactly, or null when conjugate
	 * left that tense out.
	 */
	private static String body(List<FormatEntry> entries, String title) {
		for(FormatEntry entry : entries)
			if(entry.title.equals(title))
				return entry.body;
		return null;
	}

	/** Each group of verbTemplates: infinitive and the first three persons of the present. */
	@Test
	public void regularVerbsOfEachGroup() {
		// Each row holds a template, the infinitive it should yield and the start of its present
		// tense; "fin|ire-b" yields the forms with -isc-, such as finisco.
		String[][] cases = {
			{"parl|are", "parlare", "io parlo\ntu parli\nlui/lei parla\n"},
			{"cerc|care", "cercare", "io cerco\ntu cerchi\nlui/lei cerca\n"},
			{"pag|gare", "pagare", "io pago\ntu paghi\nlui/lei paga\n"},
			{"lanc|ciare", "lanciare", "io lancio\ntu lanci\nlui/lei lancia\n"},
			{"mang|giare", "mangiare", "io mangio\ntu mangi\nlui/lei mangia\n"},
			{"studi|iare", "studiare", "io studio\ntu studi\nlui/lei studia\n"},
			{"cred|ere", "credere", "io credo\ntu credi\nlui/lei crede\n"},
			{"co|gliere", "cogliere", "io colgo\ntu cogli\nlui/lei coglie\n"},
			{"prod|urre", "produrre", "io produco\ntu produci\nlui/lei produce\n"},
			{"p|orre", "porre", "io pongo\ntu poni\nlui/lei pone\n"},
			{"dorm|ire", "dormire", "io dormo\ntu dormi\nlui/lei dorme\n"},
			{"fin|ire-b", "finire", "io finisco\ntu finisci\nlui/lei finisce\n"},
			{"dis|fare", "disfare", "io disfaccio\ntu disfai\nlui/lei disfà\n"},
		};
		for(String[] c : cases) {
			List<FormatEntry> entries = conjugate(c[0]);
			assertEquals(c[0], c[1] + "\n", body(entries, "Infinito"));
			// Only the first three persons are checked, so startsWith is used rather than
			// equality.
			assertTrue(c[0], body(entries, "Indicativo presente").startsWith(c[2]));
		}
		List<FormatEntry> credere = conjugate("cred|ere");
		// "/" alternatives share one pronoun; avere builds the compound tenses.
		assertEquals("io credetti/credei\ntu credesti\nlui/lei credette/credé\nnoi credemmo\n"
				+ "voi credeste\nessi/esse credettero/crederono\n", body(credere, "Passato remoto"));
		// 14 is the length of "io ho creduto\n": 13 letters and spaces plus the newline.
		assertEquals("io ho creduto\n", body(credere, "Passato prossimo").substring(0, 14));
		// The imperative has five lines with no pronouns and no first person singular.
		assertEquals("parla\nparli\nparliamo\nparlate\nparlino\n", body(conjugate("parl|are"), "Imperativo"));
		assertEquals("poni\nponga\nponiamo\nponete\npongano\n", body(conjugate("p|orre"), "Imperativo"));
		// With true the forms come without pronouns; 12 is the length of "parlo\nparli\n".
		assertEquals("parlo\nparli\n", body(conjugator.conjugate("x", "parl|are", true), "Indicativo presente").substring(0, 12));
	}

	@Test
	public void essereAgreesInThePlural() {
		// With essere, the participle is andato in the singular and andati in the plural, also in
		// the conditional and subjunctive past.
		List<FormatEntry> entries = conjugate("and|are|essere");
		assertEquals("io sono andato\ntu sei andato\nlui/lei è andato\nnoi siamo andati\n"
				+ "voi siete andati\nessi/esse sono andati\n", body(entries, "Passato prossimo"));
		assertEquals("io sarei andato\n", body(entries, "Condizionale passato").substring(0, 16));
		assertEquals("io sia andato\n", body(entries, "Congiuntivo passato").substring(0, 14));
	}

	@Test
	public void reflexiveVerb() {
		// The ending "arsi" swaps the pronouns for the clitics mi, ti, si, ci, vi, si, which go
		// before the verb.
		List<FormatEntry> entries = conjugate("lav|arsi|essere");
		assertEquals("lavarsi\n", body(entries, "Infinito"));
		assertEquals("lavandosi\n", body(entries, "Gerundio"));
		assertEquals("mi lavo\nti lavi\nsi lava\nci laviamo\nvi lavate\nsi lavano\n",
				body(entries, "Indicativo presente"));
		assertEquals("mi sono lavato\n", body(entries, "Passato prossimo").substring(0, 15));
		// The imperative has no first person; clitics go before or after the form.
		assertEquals("lavati\nsi lavi\nlaviamoci\nlavatevi\nsi lavino\n", body(entries, "Imperativo"));
	}

	@Test
	public void overridesReplaceAndSuppress() {
		// pres1s sets one form and an empty pres2s removes the tu line; 21 is the length of "io
		// vado\n" (8) plus "lui/lei anda\n" (13), so the third person stays regular.
		List<FormatEntry> entries = conjugate("and|are|essere|pres1s=vado|pres2s=|cong123s=vada|imp2s=va'/vai");
		assertEquals("io vado\nlui/lei anda\n", body(entries, "Indicativo presente").substring(0, 21));
		// cong123s sets all three singular persons at once, while the plural keeps its regular
		// form.
		assertTrue(body(entries, "Congiuntivo presente").startsWith("io vada\ntu vada\nlui/lei vada\nnoi andiamo\n"));
		assertEquals("va'/vai\n", body(entries, "Imperativo").substring(0, 8));

		String all = "fut1s=|fut2s=|fut3s=|fut1p=|fut2p=|fut3p=";
		// Emptying all six future forms removes the Futuro section, and an empty pp removes the
		// participle along with the compound tenses built on it.
		entries = conjugate("parl|are|" + all + "|pp=");
		assertNull(body(entries, "Futuro"));
		assertNull(body(entries, "Participio passato"));
		assertNull(body(entries, "Passato prossimo"));
		assertNull(body(entries, "Congiuntivo passato"));
	}

	@Test
	public void tensesForNamesTheSectionsOfConjugate() {
		// Each template yields a different set of sections, and tensesFor must give the titles in
		// the same order as conjugate.
		String[] templates = {"cred|ere|avere", "lav|arsi|essere", "parl|are|pres2s=|ger=",
			"parl|are|pp=", "parl|are|imp2s=|imp3s=|imp1p=|imp2p=|imp3p=|cond1s=|cond2s=|cond3s=|cond1p=|cond2p=|cond3p="};
		for(String template : templates) {
			List<String> titles = new ArrayList<>();
			for(FormatEntry entry : conjugate(template))
				titles.add(entry.title);
			assertArrayEquals(template, titles.toArray(new String[0]), conjugator.tensesFor(template));
		}
	}

	@Test
	public void malformedOrUnknownGivesNull() {
		// No ending, an unknown ending and "ar", which is not a full ending, all give null from
		// both methods.
		for(String template : new String[] {null, "parl", "parl|xyz", "parl|ar"}) {
			assertNull(template, conjugate(template));
			assertNull(template, conjugator.tensesFor(template));
		}
		assertNull(Conjugator.forLanguage("de"));
		assertNull(Conjugator.forLanguage(null));
	}
}
