/*
 * Lists IconEntry rows, each pairing a label with an icon that comes from this app's resources or
 * from the resources of another installed package. getView reuses a recycled row through its
 * ViewHolder tag, sets the label, clears the icon and then loads the drawable. A missing package
 * or resource is only logged, and the row stays without an icon. The caller's layout must contain
 * item_text and item_icon views.
 */
package app.locale;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.List;

import wellefen.pack.lang.en_US.R;

public final class IconListAdapter extends ArrayAdapter<IconEntry> {

    private final Context context;
    private final LayoutInflater inflater;
    private final List<IconEntry> items;
    private final int layoutResId;

    public IconListAdapter(Context context, int layoutResId, List<IconEntry> items) {
        super(context, layoutResId, items);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // Kept so getItem and getCount read this list directly instead of relying on
        // ArrayAdapter's versions.
        this.items = items;
        this.layoutResId = layoutResId;
    }

    @Override
    public IconEntry getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
            final TextView titleView = convertView.findViewById(R.id.item_text);
            final ImageView iconView = convertView.findViewById(R.id.item_icon);

            holder = new ViewHolder(titleView, iconView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        IconEntry entry = getItem(position);
        holder.title.setText(entry.label);
        // A reused row shows no icon of its own until one is found.
        holder.icon.setImageDrawable(null);
        try {
            Drawable drawable;
            // A null packageName means iconRes belongs to this app.
            if (entry.packageName == null) {
                drawable = ContextCompat.getDrawable(this.context, entry.iconRes);
            } else {
                // icon is taken from the resources of another installed package
                PackageManager pm = this.context.getPackageManager();
                // Throws NameNotFoundException when no package with that name is installed; that
                // case is caught below.
                Resources packageResources = pm.getResourcesForApplication(entry.packageName);
                // With a null theme, the drawable is built without resolving theme attributes.
                drawable = ResourcesCompat.getDrawable(packageResources, entry.iconRes, null);
            }
            // A null drawable leaves the cleared icon in place.
            if (drawable != null)
                holder.icon.setImageDrawable(drawable);
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            // Both failure cases end here, so one bad entry never stops the list from drawing.
            e.printStackTrace();
        }

        return convertView;
    }

    static class ViewHolder {
        final TextView title;
        final ImageView icon;

        ViewHolder(TextView title, ImageView icon) {
            this.title = title;
            this.icon = icon;
        }
    }
}
