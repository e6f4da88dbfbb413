package app.locale;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * Decides whether a screen shows the Up arrow in its action bar.
 */
public abstract class ActionBarPolicy {

    /**
     * The Up arrow is hidden on large screens, the ones that get the layout-large layouts, and
     * shown elsewhere.
     */
    public static boolean isHomeAsUpHidden(Activity activity) {
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
