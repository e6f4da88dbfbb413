/*
 * Holds one public, non-final static int for callers to read or reassign.
 */
package app.res.ids;

@SuppressWarnings({"ALL"})
public abstract class ColorIds {
    public static int colorId = 2131165284;
}
