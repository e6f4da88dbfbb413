package app.locale;

/**
 * A category name with its check state, one of MaterialCheckBox.STATE_CHECKED, STATE_UNCHECKED
 * or STATE_INDETERMINATE.
 */
public final class CategoryItem {
    private final String name;
    private int state;

    public CategoryItem(String name, int state) {
        this.name = name;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
