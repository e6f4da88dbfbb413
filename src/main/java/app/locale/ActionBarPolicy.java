package app.locale;

import android.app.Activity;

/**
 * Decides whether a screen shows the Up arrow in its action bar.
 */
public abstract class ActionBarPolicy {

    /**
     * On large screens (smallest width 600dp or more) the Up arrow is hidden; elsewhere it is
     * shown.
     */
    public static boolean isHomeAsUpHidden(Activity activity) {
        return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
