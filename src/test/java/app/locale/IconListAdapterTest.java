/*
 * Checks IconListAdapter rows. An entry with no package name shows its label and an icon from this
 * app's resources. An entry naming a package that is not installed still shows its label, but no
 * icon, and does not throw.
 */
package app.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wellefen.pack.lang.en_US.R;

@RunWith(RobolectricTestRunner.class)
public class IconListAdapterTest {

    @Test
    public void rowsTakeIconsFromThisAppAndSurviveAnUnknownPackage() {
        // The themed wrapper lets the row layout resolve the attributes of Theme_Dictionary.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Dictionary);
        IconEntry own = new IconEntry();
        own.label = "Search";
        own.iconRes = R.drawable.ic_search;
        IconEntry foreign = new IconEntry();
        foreign.label = "Elsewhere";
        foreign.packageName = "no.such.package";
        // This is the same resource id as the own entry, so a missing icon is caused by the
        // unknown package, not by a bad id.
        foreign.iconRes = R.drawable.ic_search;
        IconListAdapter adapter = new IconListAdapter(context, R.layout.menu_item, Arrays.asList(own, foreign));
        FrameLayout parent = new FrameLayout(context);

        View row = adapter.getView(0, null, parent);
        assertEquals("Search", ((TextView) row.findViewById(R.id.item_text)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.item_icon)).getDrawable());

        row = adapter.getView(1, null, parent);
        assertEquals("Elsewhere", ((TextView) row.findViewById(R.id.item_text)).getText().toString());
        assertNull(((ImageView) row.findViewById(R.id.item_icon)).getDrawable());
    }
}
