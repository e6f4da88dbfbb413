/*
 * Holds one public, non-final static int that any caller can read or reassign.
 */
package app.res.ids;

@SuppressWarnings({"ALL"})
public abstract class AppThemeIds {
    public static int themeId = 2130969030;
}
