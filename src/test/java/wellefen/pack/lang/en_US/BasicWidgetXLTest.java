/*
 * Robolectric test of the BasicWidgetXL provider. It checks that the layout a new widget gets
 * depends on the "status_notif" preference, not on the layout it was created with. It also checks
 * that tapping the search area starts ACTION_SEARCH on DictionaryView with no query.
 */
package wellefen.pack.lang.en_US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class BasicWidgetXLTest {

    @Test
    public void updateLaysOutPerSettingAndTapOpensTheSearch() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

        // The widget is created with the status layout, but with the preference unset the view it
        // ends up with has no widget_status.
        View plain = widgets.getViewFor(widgets.createWidget(BasicWidgetXL.class, R.layout.basic_widget_xl_status));
        assertNull(plain.findViewById(R.id.widget_status));

        // commit() writes at once, so the widget created next sees the preference as true.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("status_notif", true).commit();
        View status = widgets.getViewFor(widgets.createWidget(BasicWidgetXL.class, R.layout.basic_widget_xl));
        assertNotNull(status.findViewById(R.id.widget_status));

        status.findViewById(R.id.widget_search).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, started.getAction());
        assertEquals(DictionaryView.class.getName(), started.getComponent().getClassName());
        // The tap carries no query, so the search starts empty.
        assertNull(started.getStringExtra(SearchManager.QUERY));
    }
}
