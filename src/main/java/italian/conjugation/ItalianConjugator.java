/*
 * Turns an Italian verb template into conjugation tables and lists the tenses such a template
 * supports. A template is split on '|' into positional values (stem, category, auxiliary) and
 * name=value overrides. The category selects one row of verbTemplates, whose ending strings are
 * combined with the stem. buildTenses walks the tenses in display order and interleaves the
 * compound tenses built by formatForms from avere or essere patterns. tensesFor repeats the same
 * parsing and category lookup but returns only the tense names, in the same order as the sections
 * buildTenses produces.
 */
package italian.conjugation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import wiki.format.Section;

/**
 * Italian conjugator class. It's used to check if Italian conjugation
 * templates are valid, and to generate the conjugated forms if they are.
 *
 */
public final class ItalianConjugator extends Conjugator
{
   /**
    * Subject pronouns for the six persons, indexed 0 to 5 as first, second and third singular,
    * then first, second and third plural; formatForms and buildTenses rely on this order.
    */
   private static final String[] subjectPronouns = new String[] {
      "io",
      "tu",
      "lui/lei",
      "noi",
      "voi",
      "essi/esse"
   };

   /**
    * Reflexive pronouns in the same six-person order. They replace the subject pronouns for
    * reflexive verbs, and index 2 ("si") is also appended to reflexive infinitives, gerunds and
    * participles.
    */
   private static final String[] clitics = new String[] {
      "mi",
      "ti",
      "si",
      "ci",
      "vi",
      "si"
   };

   /**
    * Imperative pronoun slots for non-reflexive verbs; the null first-person slot matches
    * imperative keys, which begin at the second person.
    */
   private static final String[] blankClitics = new String[] {
      null,
      "",
      "",
      "",
      "",
      ""
   };

   /**
    * Reflexive imperative slots; only the third persons carry "si", and the first person is null
    * because the imperative has no first-person singular.
    */
   private static final String[] reflexiveClitics = new String[] {
      null,
      "",
      "si",
      "",
      "",
      "si"
   };

   /**
    * Second clitic list passed for reflexive imperatives, filling the second persons and the first
    * and second plural.
    */
   private static final String[] directClitics = new String[] {
      null,
      "ti",
      "",
      "ci",
      "vi",
      ""
   };

   /**
    * Display names of the twelve simple tenses. Index i lines up with tenseKeys[i] and, in
    * buildTenses, with endings[i] of the selected verb template.
    */
   public static final String[] tenseNames = new String[] {
      "Infinito",
      "Gerundio",
      "Participio presente",
      "Participio passato",
      "Indicativo presente",
      "Indicativo imperfetto",
      "Passato remoto",
      "Futuro",
      "Condizionale presente",
      "Congiuntivo presente",
      "Congiuntivo imperfetto",
      "Imperativo"
   };

   /**
    * Indicative compound tenses; entry j is built from avereIndicative[j] or essereIndicative[j].
    */
   private static final String[] compoundTenses = new String[] {
      "Passato prossimo",
      "Trapassato prossimo",
      "Trapassato remoto"
   };

   /**
    * Subjunctive compound tenses; entry j is built from avereSubjunctive[j] or
    * essereSubjunctive[j].
    */
   private static final String[] subjunctiveCompoundTenses = new String[] {
      "Congiuntivo passato",
      "Congiuntivo trapassato"
   };

   /**
    * Comma-separated six-person patterns for the avere compounds, where formatForms replaces "$pp"
    * with the past participle, for example "ho $pp" with "amato" gives "ho amato".
    */
   private static final String[] avereIndicative = new String[] {
      "ho $pp,hai $pp,ha $pp,abbiamo $pp,avete $pp,hanno $pp",
      "avevo $pp,avevi $pp,aveva $pp,avevamo $pp,avevate $pp,avevano $pp",
      "ebbi $pp,avesti $pp,ebbe $pp,avemmo $pp,aveste $pp,ebbero $pp"
   };

   private static final String[] avereSubjunctive = new String[] {
      "abbia $pp,abbia $pp,abbia $pp,abbiamo $pp,abbiate $pp,abbiano $pp",
      "avessi $pp,avessi $pp,avesse $pp,avessimo $pp,aveste $pp,avessero $pp"
   };

   /**
    * Essere patterns; formatForms swaps in a plural participle for the last three persons, so
    * "siamo $pp" with "andato" gives "siamo andati".
    */
   private static final String[] essereIndicative = new String[] {
      "sono $pp,sei $pp,è $pp,siamo $pp,siete $pp,sono $pp",
      "ero $pp,eri $pp,era $pp,eravamo $pp,eravate $pp,erano $pp",
      "fui $pp,fosti $pp,fu $pp,fummo $pp,foste $pp,furono $pp"
   };

   private static final String[] essereSubjunctive = new String[] {
      "sia $pp,sia $pp,sia $pp,siamo $pp,siate $pp,siano $pp",
      "fossi $pp,fossi $pp,fosse $pp,fossimo $pp,foste $pp,fossero $pp"
   };

   /**
    * Override keys per tense and person, parallel to tenseNames. The first four tenses have one
    * key each and the imperative has five. Some keys repeat: cong123s covers all three singular
    * persons of the present subjunctive, and congimp12s covers the first two of the imperfect
    * subjunctive, so one override sets them together.
    */
   private static final String[][] tenseKeys = new String[][] {
      new String[] { "inf" },
      new String[] { "ger" },
      new String[] { "par" },
      new String[] { "pp" },
      new String[] { "pres1s", "pres2s", "pres3s", "pres1p", "pres2p",
                     "pres3p" },
      new String[] { "imperf1s", "imperf2s", "imperf3s", "imperf1p",
                     "imperf2p", "imperf3p" },
      new String[] { "prem1s", "prem2s", "prem3s", "prem1p", "prem2p",
                     "prem3p" },
      new String[] { "fut1s", "fut2s", "fut3s", "fut1p", "fut2p", "fut3p" },
      new String[] { "cond1s", "cond2s", "cond3s", "cond1p", "cond2p",
                     "cond3p" },
      new String[] { "cong123s", "cong123s", "cong123s", "cong1p", "cong2p",
                     "cong3p" },
      new String[] { "congimp12s", "congimp12s", "congimp3s", "congimp1p",
                     "congimp2p", "congimp3p" },
      new String[] { "imp2s", "imp3s", "imp1p", "imp2p", "imp3p" }
   };

   /**
    * One row per conjugation class, made of the category and then twelve '|' fields. The first
    * four fields are plain endings for the infinitive, gerund, present and past participle. The
    * other eight are comma lists of person forms in which %1$s marks the stem and '/' separates
    * alternatives. For example, stem "sce" in the "gliere" row gives "scegliere" and present first
    * singular "scelgo". Lookup matches the category plus '|', so "ire" and "ire-b" stay distinct.
    */
   private static final String[] verbTemplates = new String[] {
      "are|are|ando|ante|ato|%1$so,%1$si,%1$sa,%1$siamo," +
         "%1$sate,%1$sano|%1$savo,%1$savi,%1$sava,%1$savamo," +
         "%1$savate,%1$savano|%1$sai,%1$sasti,%1$sò,%1$sammo," +
         "%1$saste,%1$sarono|%1$serò,%1$serai,%1$serà,%1$seremo," +
         "%1$serete,%1$seranno|%1$serei,%1$seresti,%1$serebbe," +
         "%1$seremmo,%1$sereste,%1$serebbero|%1$si,%1$si,%1$si," +
         "%1$siamo,%1$siate,%1$sino|%1$sassi,%1$sassi,%1$sasse," +
         "%1$sassimo,%1$saste,%1$sassero|%1$sa,%1$si,%1$siamo," +
         "%1$sate,%1$sino",
      "care|are|ando|ante|ato|%1$so,%1$shi,%1$sa,%1$shiamo,%1$sate,%1$sano|" +
         "%1$savo,%1$savi,%1$sava,%1$savamo,%1$savate,%1$savano|" +
         "%1$sai,%1$sasti,%1$sò,%1$sammo,%1$saste,%1$sarono|" +
         "%1$sherò,%1$sherai,%1$sherà,%1$sheremo,%1$sherete,%1$sheranno|" +
         "%1$sherei,%1$sheresti,%1$sherebbe,%1$sheremmo,%1$shereste,%1$sherebbero|" +
         "%1$shi,%1$shi,%1$shi,%1$shiamo,%1$shiate,%1$shino|" +
         "%1$sassi,%1$sassi,%1$sasse,%1$sassimo,%1$saste,%1$sassero|" +
         "%1$sa,%1$shi,%1$shiamo,%1$sate,%1$shino",
      "gare|are|ando|ante|ato|%1$so,%1$shi,%1$sa,%1$shiamo,%1$sate,%1$sano|" +
         "%1$savo,%1$savi,%1$sava,%1$savamo,%1$savate,%1$savano|" +
         "%1$sai,%1$sasti,%1$sò,%1$sammo,%1$saste,%1$sarono|" +
         "%1$sherò,%1$sherai,%1$sherà,%1$sheremo,%1$sherete,%1$sheranno|" +
         "%1$sherei,%1$sheresti,%1$sherebbe,%1$sheremmo,%1$shereste,%1$sherebbero|" +
         "%1$shi,%1$shi,%1$shi,%1$shiamo,%1$shiate,%1$shino|" +
         "%1$sassi,%1$sassi,%1$sasse,%1$sassimo,%1$saste,%1$sassero|" +
         "%1$sa,%1$shi,%1$shiamo,%1$sate,%1$shino",
      "ciare|iare|iando|iante|iato|%1$sio,%1$si,%1$sia,%1$siamo,%1$siate," +
         "%1$siano|%1$siavo,%1$siavi,%1$siava,%1$siavamo,%1$siavate," +
         "%1$siavano|%1$siai,%1$siasti,%1$siò,%1$siammo,%1$siaste," +
         "%1$siarono|%1$serò,%1$serai,%1$serà,%1$seremo,%1$serete," +
         "%1$seranno|%1$serei,%1$seresti,%1$serebbe,%1$seremmo,%1$sereste," +
         "%1$serebbero|%1$si,%1$si,%1$si,%1$siamo,%1$siate,%1$sino|" +
         "%1$siassi,%1$siassi,%1$siasse,%1$siassimo,%1$siaste,%1$siassero|" +
         "%1$sia,%1$si,%1$siamo,%1$siate,%1$sino",
      "giare|iare|iando|iante|iato|%1$sio,%1$si,%1$sia,%1$siamo,%1$siate," +
         "%1$siano|%1$siavo,%1$siavi,%1$siava,%1$siavamo,%1$siavate," +
         "%1$siavano|%1$siai,%1$siasti,%1$siò,%1$siammo,%1$siaste," +
         "%1$siarono|%1$serò,%1$serai,%1$serà,%1$seremo,%1$serete," +
         "%1$seranno|%1$serei,%1$seresti,%1$serebbe,%1$seremmo,%1$sereste," +
         "%1$serebbero|%1$si,%1$si,%1$si,%1$siamo,%1$siate,%1$sino|" +
         "%1$siassi,%1$siassi,%1$siasse,%1$siassimo,%1$siaste,%1$siassero|" +
         "%1$sia,%1$si,%1$siamo,%1$siate,%1$sino",
      "iare|are|ando|ante|ato|%1$so,%1$s,%1$sa,%1$samo,%1$sate,%1$sano|" +
         "%1$savo,%1$savi,%1$sava,%1$savamo,%1$savate,%1$savano|" +
         "%1$sai,%1$sasti,%1$sò,%1$sammo,%1$saste,%1$sarono|" +
         "%1$serò,%1$serai,%1$serà,%1$seremo,%1$serete,%1$seranno|" +
         "%1$serei,%1$seresti,%1$serebbe,%1$seremmo,%1$sereste,%1$serebbero|" +
         "%1$s,%1$s,%1$s,%1$samo,%1$sate,%1$sno|" +
         "%1$sassi,%1$sassi,%1$sasse,%1$sassimo,%1$saste,%1$sassero|" +
         "%1$sa,%1$s,%1$samo,%1$sate,%1$sno",
      "ere|ere|endo|ente|uto|%1$so,%1$si,%1$se,%1$siamo,%1$sete,%1$sono|" +
         "%1$sevo,%1$sevi,%1$seva,%1$sevamo,%1$sevate,%1$sevano|" +
         "%1$setti/%1$sei,%1$sesti,%1$sette/%1$sé,%1$semmo,%1$seste," +
         "%1$settero/%1$serono|%1$serò,%1$serai,%1$serà,%1$seremo,%1$serete," +
         "%1$seranno|%1$serei,%1$seresti,%1$serebbe,%1$seremmo,%1$sereste," +
         "%1$serebbero|%1$sa,%1$sa,%1$sa,%1$siamo,%1$siate,%1$sano|" +
         "%1$sessi,%1$sessi,%1$sesse,%1$sessimo,%1$seste,%1$sessero|" +
         "%1$si,%1$sa,%1$siamo,%1$sete,%1$sano",
      "gliere|gliere|gliendo|gliente|lto|%1$slgo,%1$sgli,%1$sglie," +
         "%1$sgliamo,%1$sgliete,%1$slgono|%1$sglievo,%1$sglievi," +
         "%1$sglieva,%1$sglievamo,%1$sglievate,%1$sglievano|" +
         "%1$slsi,%1$sgliesti,%1$slse,%1$sgliemmo,%1$sglieste,%1$slsero|" +
         "%1$sglierò,%1$sglierai,%1$sglierà,%1$sglieremo,%1$sglierete," +
         "%1$sglieranno|%1$sglierei,%1$sglieresti,%1$sglierebbe," +
         "%1$sglieremmo,%1$sgliereste,%1$sglierebbero|" +
         "%1$slga,%1$slga,%1$slga,%1$sgliamo,%1$sgliate,%1$slgano|" +
         "%1$sgliessi,%1$sgliessi,%1$sgliesse,%1$sgliessimo,%1$sglieste," +
         "%1$sgliessero|%1$sgli,%1$slga,%1$sgliamo,%1$sgliete,%1$slgano",
      "urre|urre|ucendo|ucente|otto|%1$suco,%1$suci,%1$suce,%1$suciamo," +
         "%1$sucete,%1$sucono|%1$sucevo,%1$sucevi,%1$suceva," +
         "%1$sucevamo,%1$sucevate,%1$sucevano|%1$sussi,%1$sucesti," +
         "%1$susse,%1$sucemmo,%1$suceste,%1$sussero|%1$surrò,%1$surrai," +
         "%1$surrà,%1$surremo,%1$surrete,%1$surranno|%1$surrei,%1$surresti," +
         "%1$surrebbe,%1$surremmo,%1$surreste," +
         "%1$surrebbero|%1$suca,%1$suca,%1$suca,%1$suciamo,%1$suciate," +
         "%1$sucano|%1$sucessi,%1$sucessi,%1$sucesse,%1$sucessimo," +
         "%1$suceste,%1$sucessero|%1$suci,%1$suca,%1$suciamo,%1$sucete," +
         "%1$sucano",
      "orre|orre|onendo|onente|osto|%1$songo,%1$soni,%1$sone,%1$soniamo," +
         "%1$sonete,%1$songono|%1$sonevo,%1$sonevi,%1$soneva,%1$sonevamo," +
         "%1$sonevate,%1$sonevano|%1$sosi,%1$sonesti,%1$sose,%1$sonemmo,%1$soneste,%1$sosero|" +
         "%1$sorrò,%1$sorrai,%1$sorrà,%1$sorremo,%1$sorrete,%1$sorranno|" +
         "%1$sorrei,%1$sorresti,%1$sorrebbe,%1$sorremmo,%1$sorreste,%1$sorrebbero|" +
         "%1$songa,%1$songa,%1$songa,%1$soniamo,%1$soniate,%1$songano|" +
         "%1$sonessi,%1$sonessi,%1$sonesse,%1$sonessimo,%1$soneste,%1$sonessero|" +
         "%1$soni,%1$songa,%1$soniamo,%1$sonete,%1$songano",
      "ire|ire|endo|ente|ito|%1$so,%1$si,%1$se,%1$siamo,%1$site,%1$sono|" +
         "%1$sivo,%1$sivi,%1$siva,%1$sivamo,%1$sivate,%1$sivano|" +
         "%1$sii,%1$sisti,%1$sì,%1$simmo,%1$siste,%1$sirono|" +
         "%1$sirò,%1$sirai,%1$sirà,%1$siremo,%1$sirete,%1$siranno|" +
         "%1$sirei,%1$siresti,%1$sirebbe,%1$siremmo,%1$sireste," +
         "%1$sirebbero|%1$sa,%1$sa,%1$sa,%1$siamo,%1$siate,%1$sano|" +
         "%1$sissi,%1$sissi,%1$sisse,%1$sissimo,%1$siste,%1$sissero|" +
         "%1$si,%1$sa,%1$siamo,%1$site,%1$sano",
      "ire-b|ire|endo|ente|ito|%1$sisco,%1$sisci,%1$sisce,%1$siamo,%1$site," +
         "%1$siscono|%1$sivo,%1$sivi,%1$siva,%1$sivamo,%1$sivate,%1$sivano|" +
         "%1$sii,%1$sisti,%1$sì,%1$simmo,%1$siste,%1$sirono|" +
         "%1$sirò,%1$sirai,%1$sirà,%1$siremo,%1$sirete,%1$siranno|" +
         "%1$sirei,%1$siresti,%1$sirebbe,%1$siremmo,%1$sireste," +
         "%1$sirebbero|%1$sisca,%1$sisca,%1$sisca,%1$siamo,%1$siate," +
         "%1$siscano|%1$sissi,%1$sissi,%1$sisse,%1$sissimo,%1$siste," +
         "%1$sissero|%1$sisci,%1$sisca,%1$siamo,%1$site,%1$siscano",
      "fare|fare|facendo|facente|fatto|%1$sfaccio,%1$sfai,%1$sfà," +
         "%1$sfacciamo,%1$sfate,%1$sfanno|%1$sfacevo,%1$sfacevi," +
         "%1$sfaceva,%1$sfacevamo,%1$sfacevate,%1$sfacevano|" +
         "%1$sfeci,%1$sfacesti,%1$sfece,%1$sfacemmo,%1$sfaceste,%1$sfecero|" +
         "%1$sfarò,%1$sfarai,%1$sfarà,%1$sfaremo,%1$sfarete,%1$sfaranno|" +
         "%1$sfarei,%1$sfaresti,%1$sfarebbe,%1$sfaremmo,%1$sfareste," +
         "%1$sfarebbero|%1$sfaccia,%1$sfaccia,%1$sfaccia," +
         "%1$sfacciamo,%1$sfacciate,%1$sfacciano|" +
         "%1$sfacessi,%1$sfacessi,%1$sfacesse,%1$sfacessimo,%1$sfaceste," +
         "%1$sfacessero|%1$sfai,%1$sfaccia,%1$sfacciamo,%1$sfate," +
         "%1$sfacciano"
   };

   /**
    * Non-null result returned in check mode, so a parse that reaches buildTenses counts as
    * conjugable without building any sections.
    */
   private static final List emptyList = new ArrayList();

   /**
    * Lazily created singleton, guarded by the synchronized getInstance.
    */
   private static ItalianConjugator instance = null;

   private ItalianConjugator()
   {
   }

   /**
    * Builds one compound tense as newline-separated lines, one per person, each with an optional
    * pronoun and the pattern's "$pp" replaced by a participle. At most six comma-separated forms
    * are read, and fewer are accepted, since the loop stops when no comma remains. The output is
    * assembled in the inherited shared buffer and copied out with toString before returning.
    */
   private static String formatForms(String forms,
                                     String stem,
                                     String pastParticiple,
                                     boolean essere,
                                     boolean reflexive,
                                     boolean omitPronouns)
   {
      // The buffer is shared, so it must be emptied first or text from an earlier call would
      // appear in the result.
      buffer.setLength(0);

      int start = 0;
      int end = forms.indexOf(',');

      // Plural participle formed by replacing the last letter with "i", for example "andato"
      // becomes "andati". It assumes a non-empty participle, and buildTenses only calls here when
      // the participle is non-empty.
      String altPastParticiple = pastParticiple.substring(0,
         pastParticiple.length() - 1) + "i";

      for(int i = 0; i < 6; ++i)
      {
         String form;

         if(end != -1)
         {
            // The post-increment moves end past the comma, so after this line it already marks the
            // start of the next form.
            form = forms.substring(start, end++);
         }
         else
         {
            form = forms.substring(start);
         }

         String subjectPronoun;

         // Reflexive verbs replace the subject pronoun with the matching clitic, giving for
         // example "mi sono lavato" instead of "io sono lavato".
         if(reflexive)
         {
            subjectPronoun = clitics[i];
         }
         else
         {
            subjectPronoun = subjectPronouns[i];
         }

         if(!omitPronouns && subjectPronoun != null)
         {
            buffer.append(subjectPronoun).append(" ");
         }

         // The plural participle is used only with essere and only for persons 3 to 5; avere forms
         // always keep the singular participle.
         buffer.append(form.replace("$pp", essere && i >= 3 ?
            altPastParticiple : pastParticiple)).append('\n');

         // The last form has no trailing comma, so this break ends the loop after it has been
         // emitted, even when fewer than six forms exist.
         if(end == -1)
         {
            break;
         }

         start = end;
         end = forms.indexOf(',', start);
      }

      return buffer.toString();
   }

   /**
    * Produces the ordered list of Section objects for one verb. It lists the non-finite forms,
    * then present through future, then the indicative compounds, the present conditional, the past
    * conditional, the subjunctive simple tenses, the subjunctive compounds and finally the
    * imperative. The endings array has the category stripped, so endings[i] pairs with
    * tenseNames[i] and tenseKeys[i]. An override with an empty value suppresses the participle and
    * gerund sections, while the finite tenses are left to buildForms.
    */
   private static List buildTenses(String[] endings,
                                   String infinitive,
                                   String stem,
                                   String auxiliary,
                                   String pastParticiple,
                                   TreeMap overrides,
                                   boolean reflexive,
                                   String suffix,
                                   boolean omitPronouns,
                                   boolean check)
   {
      // In check mode nothing is built; returning the shared non-null list is enough for
      // isConjugable.
      if(check)
      {
         return emptyList;
      }

      List tenses = new ArrayList();
      // Reflexive verbs use the reflexive pronouns for every finite simple tense except the
      // imperative, which gets its own lists below.
      String[] pronouns = reflexive ? clitics : subjectPronouns;
      String[][] keys = tenseKeys;

      String s = (String)overrides.get(keys[0][0]);

      // The infinitive section is always added, even when its override is empty.
      if(s == null)
      {
         s = stem + endings[0];

         // A reflexive infinitive drops its final vowel before "si" is added, so stem "lav" with
         // ending "are" gives "lavar" and then "lavarsi".
         if(reflexive)
         {
            s = s.substring(0, s.length() - 1) + clitics[2];
         }
      }

      tenses.add(new Section(tenseNames[0], s + "\n"));

      for(int j = 1; j < 4; ++j)
      {
         s = (String)overrides.get(keys[j][0]);

         if(s == null)
         {
            s = stem + endings[j];

            if(reflexive)
            {
               s = s + clitics[2];
            }
         }

         // An empty value, normally from an override such as "par=", omits that non-finite section
         // entirely.
         if(!s.isEmpty())
         {
            tenses.add(new Section(tenseNames[j], s + "\n"));
         }
      }

      // Tenses 4 to 7 (present, imperfect, past historic, future) go through buildForms; a null
      // result means the tense is left out.
      for(int j = 4; j < 8; ++j)
      {
         s = buildForms(endings[j], infinitive, stem, stem, overrides,
            keys[j], pronouns, null, true, 0, omitPronouns, true, true);

         if(s != null)
         {
            tenses.add(new Section(tenseNames[j], s));
         }
      }

      // Any auxiliary other than exactly "essere", including a missing one, selects the avere
      // patterns.
      boolean essere = auxiliary != null && auxiliary.equals("essere");

      // The indicative compounds need a non-empty past participle and are skipped when the
      // present-indicative ending string contains an empty slot (",,"). They are inserted after
      // the future so the section order matches tensesFor.
      if(pastParticiple != null && !pastParticiple.isEmpty() &&
         !endings[4].contains(",,"))
      {
         for(int j = 0; j < compoundTenses.length; ++j)
         {
            tenses.add(new Section(compoundTenses[j],
               formatForms(essere ? essereIndicative[j] : avereIndicative[j],
               stem, pastParticiple, essere, reflexive, omitPronouns)));
         }
      }

      // The present conditional comes after the indicative compounds and before the past
      // conditional.
      s = buildForms(endings[8], infinitive, stem, stem, overrides,
         keys[8], pronouns, null, true, 0, omitPronouns, true, true);

      if(s != null)
      {
         tenses.add(new Section(tenseNames[8], s));
      }

      // The past conditional is built from an inline pattern under the same participle and
      // present-indicative conditions as the indicative compounds.
      if(pastParticiple != null && !pastParticiple.isEmpty() &&
         !endings[4].contains(",,"))
      {
         tenses.add(new Section("Condizionale passato", formatForms(
            essere ? "sarei $pp,saresti $pp,sarebbe $pp,saremmo $pp," +
               "sareste $pp,sarebbero $pp" :
               "avrei $pp,avresti $pp,avrebbe $pp,avremmo $pp,avreste $pp," +
               "avrebbero $pp", stem, pastParticiple, essere,
               reflexive, omitPronouns)));
      }

      // Tenses 9 and 10 are the present and imperfect subjunctive.
      for(int j = 9; j < 11; ++j)
      {
         s = buildForms(endings[j], infinitive, stem, stem, overrides,
            keys[j], pronouns, null, true, 0, omitPronouns, true, true);

         if(s != null)
         {
            tenses.add(new Section(tenseNames[j], s));
         }
      }

      // The subjunctive compounds are gated on the present subjunctive ending string (endings[9])
      // instead of the present indicative.
      if(pastParticiple != null && !pastParticiple.isEmpty() &&
         !endings[9].contains(",,"))
      {
         for(int j = 0; j < subjunctiveCompoundTenses.length; ++j)
         {
            tenses.add(new Section(subjunctiveCompoundTenses[j],
               formatForms(essere ? essereSubjunctive[j] :
               avereSubjunctive[j], stem, pastParticiple, essere,
               reflexive, omitPronouns)));
         }
      }

      // The imperative passes two clitic arrays whose first slot is null, and the integer 1 where
      // every other tense passes 0. Its five keys begin at the second person.
      s = buildForms(endings[11], infinitive, stem, stem, overrides,
         keys[11], reflexive ? reflexiveClitics : blankClitics,
         reflexive ? directClitics : blankClitics, true, 1, omitPronouns, true,
         true);

      if(s != null)
      {
         tenses.add(new Section(tenseNames[11], s));
      }

      return tenses;
   }

   /**
    * Parses a template and hands the selected ending row to buildTenses. It returns null when the
    * template is null, has fewer than two positional values, or names a category with no row. For
    * example, "am|are|avere" gives stem "am", category "are", auxiliary "avere" and past
    * participle "amato".
    */
   private static List buildConjugation(String infinitive,
                                        String template,
                                        boolean omitPronouns,
                                        boolean check)
   {
      if(template == null)
      {
         return null;
      }

      // Tokens containing '=' are overrides with trimmed name and value; every other token is
      // positional and is used as it stands, untrimmed.
      String[] tokens = template.split("\\|");
      TreeMap overrides = new TreeMap();
      String cat = "";
      String stem = "";
      String auxiliary = null;
      int param = 0;

      for(int i = 0; i < tokens.length; ++i)
      {
         int index = tokens[i].indexOf('=');

         if(index != -1)
         {
            overrides.put(tokens[i].substring(0, index).trim(),
               tokens[i].substring(index + 1).trim());
         }
         else
         {
            // Positional tokens fill stem, category and auxiliary in that order; any further
            // positional token is counted but otherwise ignored.
            if(param == 0)
            {
               stem = tokens[i];
            }
            else if(param == 1)
            {
               cat = tokens[i];
            }
            else if(param == 2)
            {
               auxiliary = tokens[i];
            }

            ++param;
         }
      }

      // Both the stem and the category are required, so a template such as "am" alone is not
      // conjugable.
      if(param < 2)
      {
         return null;
      }

      // A reflexive category such as "arsi" is mapped to its plain row: dropping two characters
      // gives "ar", and adding "e" gives "are".
      boolean reflexive = cat.endsWith("rsi");

      if(reflexive)
      {
         cat = cat.substring(0, cat.length() - 2) + "e";
      }

      // The appended '|' makes the prefix match exact, so "are" cannot match "care" and "ire"
      // cannot match "ire-b".
      cat += "|";

      for(int i = 0; i < verbTemplates.length; ++i)
      {
         if(verbTemplates[i].startsWith(cat))
         {
            int start = verbTemplates[i].indexOf('|');
            String[] endings = verbTemplates[i].substring(start + 1).
               split("\\|");
            // A "pp" override takes precedence over the stem plus the template's participle
            // ending, and it then feeds every compound tense.
            String pastParticiple = (String)overrides.get(tenseKeys[3][0]);

            if(pastParticiple == null)
            {
               pastParticiple = stem + endings[3];
            }

            return buildTenses(endings, infinitive, stem, auxiliary, pastParticiple, overrides,
               reflexive, null, omitPronouns, check);
         }
      }

      return null;
   }

   /**
    * Gets the only instance of this class. This method is lazily loaded.
    *
    * @return The only instance of this class.
    */
   public static synchronized ItalianConjugator getInstance()
   {
      // Checked inside a synchronized method, so concurrent first calls still create only one
      // instance.
      if(instance == null)
      {
         instance = new ItalianConjugator();
      }

      return instance;
   }

   /**
    * Checks if an italian verb can be conjugated.
    *
    * @param infinitive  The infinitive form of the verb.
    * @param template    Italian verb conjugation template parameters.
    * @return {@code true} if the verb can be conjugated, or {@code false} if
    *         not.
    */
   public static boolean isConjugable(String infinitive, String template)
   {
      // The check run stops in buildTenses before any forms are built, so this tests only that the
      // template parses and its category is known.
      return buildConjugation(infinitive, template, false, true) != null;
   }

   @Override
   public List conjugate(String infinitive,
                         String template,
                         boolean omitPronouns)
   {
      // Here the full Section list is built, with pronouns left out when omitPronouns is set.
      return buildConjugation(infinitive, template, omitPronouns, false);
   }

   /**
    * Returns the tense names buildTenses would produce for a template, in the same order, without
    * building any forms. It returns null for a null template, too few positional values, an
    * unknown category or an empty result. Parsing and reflexive mapping mirror buildConjugation,
    * but only the category is kept.
    */
   @Override
   public String[] tensesFor(String template)
   {
      if(template == null)
      {
         return null;
      }

      String[] tokens = template.split("\\|");
      TreeMap overrides = new TreeMap();
      String cat = "";
      int param = 0;

      for(int i = 0; i < tokens.length; ++i)
      {
         int index = tokens[i].indexOf('=');

         if(index != -1)
         {
            overrides.put(tokens[i].substring(0, index).trim(),
               tokens[i].substring(index + 1).trim());
         }
         else
         {
            if(param == 1)
            {
               cat = tokens[i];
            }

            ++param;
         }
      }

      if(param < 2)
      {
         return null;
      }

      boolean reflexive = cat.endsWith("rsi");

      if(reflexive)
      {
         cat = cat.substring(0, cat.length() - 2) + "e";
      }

      cat += "|";

      for(int i = 0; i < verbTemplates.length; ++i)
      {
         if(verbTemplates[i].startsWith(cat))
         {
            // Unlike buildConjugation, the category is kept at index 0 here, so the forms for
            // tense t are endings[t + 1].
            String[] endings = verbTemplates[i].split("\\|");
            List tenses = new ArrayList();

            // Set once the past participle has been listed; enables the
            // compound tenses.
            boolean participleListed = false;

            // The names are added in the same order buildTenses adds its sections, with the
            // compound names inserted after the future, the present conditional and the imperfect
            // subjunctive.
            for(int tense = 0; tense < endings.length - 1; ++tense)
            {
               String forms = endings[tense + 1];

               for(int position = 0; position < forms.length(); ++position)
               {
                  // Characters below 'A', such as '%', '$', digits, ',' and '/', are skipped, so a
                  // tense is considered only if its forms contain a letter or a '*'. An empty
                  // forms string lists nothing.
                  if(forms.charAt(position) < 'A' && forms.charAt(position) != '*')
                  {
                     continue;
                  }

                  int j = 0;
                  int person = 0;

                  while(true)
                  {
                     j = forms.indexOf(",", j);

                     // Walks persons in step with the commas; an override set to an empty string
                     // blanks that person. The tense is listed as soon as a person is found whose
                     // override is missing or non-empty.
                     String s = (String)overrides.get(tenseKeys[tense][person]);

                     if(s != null && s.isEmpty())
                     {
                        if(j == -1)
                        {
                           // Every person up to the last comma was blanked, so the tense is left
                           // out.
                           break;
                        }

                        ++j;
                        ++person;
                        continue;
                     }

                     // The past participle is tense 3; once it is listed, the compound tenses
                     // become eligible.
                     tenses.add(tenseNames[tense]);

                     if(tense == 3)
                     {
                        participleListed = true;
                     }

                     break;
                  }

                  break;
               }

               if(participleListed)
               {
                  if(tense == 7)
                  {
                     // endings[5] here is the present indicative, the same string buildTenses
                     // checks as endings[4], so both methods apply the same gating.
                     if(!endings[5].contains(",,"))
                     {
                        Collections.addAll(tenses, compoundTenses);
                     }
                  }
                  else if(tense == 10)
                  {
                     // endings[10] is the present subjunctive, matching the endings[9] check in
                     // buildTenses.
                     if(!endings[10].contains(",,"))
                     {
                        Collections.addAll(tenses, subjunctiveCompoundTenses);
                     }
                  }
                  else if(tense == 8)
                  {
                     if(!endings[5].contains(",,"))
                     {
                        tenses.add("Condizionale passato");
                     }
                  }
               }
            }

            // An empty list becomes null, the same result as an unknown category.
            return tenses.isEmpty() ? null : (String[])tenses.toArray(
               new String[0]);
         }
      }

      return null;
   }
}
