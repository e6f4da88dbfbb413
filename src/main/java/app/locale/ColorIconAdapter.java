/*
 * Shows menu entries as list rows, each with a title and an optional icon, coloured for a dark or
 * light theme. A row view is inflated from menu_item only when the list offers none to reuse. Its
 * title and icon views are then cached in a ViewHolder kept as the view's tag, so reused rows skip
 * the view lookups. getItemId and getView cast each element to MenuEntry, while getItem returns
 * the element as it is.
 */
package app.locale;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import wellefen.pack.lang.en_US.R;

public final class ColorIconAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final boolean darkTheme;
    /**
     * Stored as passed; every element must be a MenuEntry, or getItemId and getView throw
     * ClassCastException.
     */
    private final ArrayList items;

    public ColorIconAdapter(Context context, ArrayList items, boolean darkTheme) {
        this.inflater = LayoutInflater.from(context);
        this.darkTheme = darkTheme;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id comes from the entry itself, not from its position in the list.
        return ((MenuEntry) items.get(i)).getId();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.menu_item, parent, false);
            final TextView titleView = convertView.findViewById(R.id.item_text);
            final ImageView iconView = convertView.findViewById(R.id.item_icon);

            holder = new ViewHolder(titleView, iconView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        int resId = ((MenuEntry)items.get(i)).getIcon();
        // An icon id of 0 means the entry has no icon, and a reused row's image is cleared.
        if (resId != 0) {
            holder.icon.setImageResource(resId);
            // In the light theme the icon gets a black tint at alpha 143 of 255, about 56%
            // opacity, so it shows as grey.
            if (!darkTheme)
                holder.icon.setColorFilter(Color.argb(143, 0, 0, 0));
        } else
            holder.icon.setImageDrawable(null);
        holder.title.setText(((MenuEntry)items.get(i)).getTitle());
        // The text colour is set on every bind because a reused row keeps whatever colour it had
        // before.
        if (darkTheme) {
            holder.title.setTextColor(0xFFFFFFFF);
        } else
            holder.title.setTextColor(0xFF000000);
        return convertView;
    }

    /**
     * Caches the two child views of one row so a reused row needs no findViewById calls.
     */
    static class ViewHolder {
        final TextView title;
        final ImageView icon;

        ViewHolder(TextView title, ImageView icon) {
            this.title = title;
            this.icon = icon;
        }
    }

}
