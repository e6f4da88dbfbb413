package wiki.format;

import format.FormatEntry;

/**
 * A section of generated content: a title and its body. It is a {@link FormatEntry}, so the lists
 * the conjugators build are shown and shared as they are.
 */
public class Section extends FormatEntry
{
   public Section(String title, String body)
   {
      super(title, body);
   }
}
