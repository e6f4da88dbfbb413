package app.locale;

/**
 * A row of IconListAdapter: its label and an icon resource, taken from packageName when that is
 * set, otherwise from this app.
 */
public final class IconEntry {
    public CharSequence label;
    public String packageName;
    public int iconRes;
}
