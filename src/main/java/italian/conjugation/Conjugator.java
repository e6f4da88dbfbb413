package italian.conjugation;

import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Base class of the verb conjugators. A conjugator turns a conjugation template into a list of
 * sections, one per tense, and names the tenses a template yields in the same order.
 *
 */
public abstract class Conjugator
{
   /**
    * Work buffer shared by the static builders. Each builder clears it first and returns a copy
    * of its content.
    */
   protected static final StringBuilder buffer = new StringBuilder(256);

   /**
    * Gets the conjugator of a language.
    *
    * @param lang The language code, e.g. "it".
    * @return The conjugator, or {@code null} if the language has none.
    */
   public static Conjugator forLanguage(String lang)
   {
      if("it".equals(lang))
      {
         return ItalianConjugator.getInstance();
      }

      return null;
   }

   /**
    * Conjugates a verb.
    *
    * @param infinitive   The infinitive form of the verb.
    * @param template     The conjugation template parameters.
    * @param omitPronouns Leaves the pronouns before the forms out.
    * @return The tenses as {@link wiki.format.Section}s, or {@code null} if the template is not
    *         valid.
    */
   public abstract List conjugate(String infinitive,
                                  String template,
                                  boolean omitPronouns);

   /**
    * Names the tenses of a template, in the order {@link #conjugate} returns them.
    *
    * @param template The conjugation template parameters.
    * @return The tense names, or {@code null} if the template is not valid or yields none.
    */
   public abstract String[] tensesFor(String template);

   /**
    * Builds the lines of one tense.
    *
    * @param forms        Comma-separated forms, one per person starting at {@code first}. With
    *                     {@code format} each is a Formatter pattern: "%1$s" is the stem, "%2$s"
    *                     the second stem and "%3$s" the infinitive. "/" separates alternatives.
    * @param overrides    Forms given by the template, by key. An override replaces the form as
    *                     it is; an empty one leaves the person out.
    * @param keys         The override key of each form.
    * @param pronouns     The pronoun put before the form of each person (0 to 5). A null slot
    *                     leaves the person out, an empty one puts no pronoun.
    * @param suffixes     Nullable. The pronoun attached to the end of each alternative, e.g. "ti"
    *                     in "lavati".
    * @param format       Fills the patterns with the stems.
    * @param first        The person of the first form.
    * @param omitPronouns Leaves the pronouns before the forms out.
    * @param space        Puts a space between the pronoun and the form.
    * @param newLine      Ends each person with a line break; otherwise persons are separated by
    *                     ", ".
    * @return The lines, or {@code null} if every person is left out.
    */
   protected static String buildForms(String forms,
                                      String infinitive,
                                      String stem,
                                      String stem2,
                                      TreeMap overrides,
                                      String[] keys,
                                      String[] pronouns,
                                      String[] suffixes,
                                      boolean format,
                                      int first,
                                      boolean omitPronouns,
                                      boolean space,
                                      boolean newLine)
   {
      buffer.setLength(0);

      String[] fields = forms.split(",", -1);
      boolean found = false;

      for(int i = 0; i < fields.length && first + i < pronouns.length; ++i)
      {
         int person = first + i;
         String pronoun = pronouns[person];

         if(pronoun == null)
         {
            continue;
         }

         String form = i < keys.length ? (String)overrides.get(keys[i]) : null;

         if(form == null)
         {
            form = format ? String.format(Locale.ROOT, fields[i], stem, stem2,
               infinitive) : fields[i];
         }

         // An empty form, from the template (two adjacent commas) or from an override, leaves
         // the person out.
         if(form.isEmpty())
         {
            continue;
         }

         if(found && !newLine)
         {
            buffer.append(", ");
         }

         found = true;

         if(!omitPronouns && !pronoun.isEmpty())
         {
            buffer.append(pronoun);

            if(space)
            {
               buffer.append(' ');
            }
         }

         String suffix = suffixes == null ? null : suffixes[person];
         String[] alternatives = form.split("/");

         for(int k = 0; k < alternatives.length; ++k)
         {
            if(k > 0)
            {
               buffer.append('/');
            }

            buffer.append(alternatives[k].trim());

            if(suffix != null)
            {
               buffer.append(suffix);
            }
         }

         if(newLine)
         {
            buffer.append('\n');
         }
      }

      return found ? buffer.toString() : null;
   }
}
