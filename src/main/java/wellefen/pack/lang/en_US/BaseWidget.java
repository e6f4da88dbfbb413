package wellefen.pack.lang.en_US;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

/**
 * Home-screen widget: each update lays out the subclass's layout for the status_notif setting,
 * and a tap opens the dictionary with its search field open.
 */
public abstract class BaseWidget extends AppWidgetProvider {

    protected abstract int getLayoutResId(boolean statusNotif);

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        boolean statusNotif = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("status_notif", false);
        // A search without a word opens the dictionary with its search field open.
        Intent intent = new Intent(Intent.ACTION_SEARCH, null, context, DictionaryView.class);
        PendingIntent tap = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutResId(statusNotif));
            views.setOnClickPendingIntent(R.id.widget_search, tap);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
