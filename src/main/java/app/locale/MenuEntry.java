package app.locale;

/**
 * One row of a menu list: its title, icon resource (0 for none) and menu item id.
 */
public final class MenuEntry {
    private final String title;
    private final int icon;
    private final int id;

    public MenuEntry(String title, int icon, int id) {
        this.title = title;
        this.icon = icon;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }
}
