package app.locale;

/**
 * One row of IconListAdapter: a label and an icon, taken from this app when packageName is null,
 * else from the resources of that installed package.
 */
public class IconEntry {
    public CharSequence label;
    public String packageName;
    public int iconRes;
}
