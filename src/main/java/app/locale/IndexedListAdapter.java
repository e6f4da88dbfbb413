/*
 * Supplies list rows whose text comes from an ItemSource and provides fast-scroll section letters
 * through SectionIndexer. The constructor takes a map from section character to the first row
 * position of that section. It uses the map's key order as the section order and checks that
 * positions never decrease. getPositionForSection and getSectionForPosition both read that map.
 * Each row binds its text and theme colour through a TextHolder kept as the view tag. getItem and
 * getItemId return the position itself.
 */
package app.locale;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.LinkedHashMap;

import wellefen.pack.lang.en_US.R;

public final class IndexedListAdapter extends BaseAdapter implements SectionIndexer {

    private final ItemSource source;
    private final LayoutInflater inflater;
    private final boolean darkTheme;
    /**
     * Raw map; its keys must be Character and its values Integer, or the casts below throw.
     */
    private final LinkedHashMap indexMap;
    private final Character[] sections;

    public IndexedListAdapter(Context context, boolean darkTheme, ItemSource source, LinkedHashMap map) {
        this.inflater = LayoutInflater.from(context);
        this.darkTheme = darkTheme;
        this.source = source;
        this.indexMap = map;
        if (map != null) {
            // A LinkedHashMap keeps insertion order, so section i is the i-th key inserted.
            sections = (Character[]) map.keySet().toArray(new Character[0]);
            if (sections.length > 0) {
                // section start positions must be in ascending order
                int lastValue = (Integer) map.get(sections[0]);
                for (int i = 1; i < sections.length; i++) {
                    int v = (Integer) map.get(sections[i]);
                    // Equal starts are allowed; only a drop is caught. For example, with A→0, B→5
                    // and C→3, the check logs at C.
                    if (v < lastValue) {
                        Log.d("IndexAdapter", "incorrect indexer, found wrong value:" + v + " should be higher than previous value:" + lastValue);
                        // The check only logs and stops here. The map and sections stay as given,
                        // because sections was already assigned.
                        return;
                    }
                    lastValue = v;
                }
            } else {
                Log.d("IndexAdapter", "incorrect indexer without any keys");
            }
        } else {
            // Without a map there are no sections, and both lookup methods below return 0.
            sections = new Character[0];
        }
    }

    @Override
    public int getCount() {
        return source.size();
    }

    @Override
    public Object getItem(int i) {
        // The position stands in for the item; row content is fetched from the source in getView.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getPositionForSection(int section) {
        if (indexMap == null) return 0;
        // section must lie between 0 and sections.length - 1, or the array access throws.
        return (Integer) indexMap.get(sections[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Scans from the last section down and returns the first one whose start is at or below
        // position. For example, with starts A=0, B=5 and C=12, position 7 gives 1 (B). A position
        // before every start gives 0.
        if (indexMap != null)
            for (int i = sections.length - 1; i >= 0; i--)
                if (position >= (Integer) indexMap.get(sections[i])) return i;
        return 0;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    public interface ItemSource {
        int size();

        String getItemText(int position);
    }

    /**
     * An inner class, so bindText can read the adapter's darkTheme; text keeps the last bound
     * string for getText.
     */
    public class TextHolder {

        private final TextView label;
        private String text;

        private TextHolder(TextView label) {
            this.label = label;
        }

        public String getText() {
            return text;
        }

        private void bindText(String s) {
            text = s;
            label.setText(s);
            if (darkTheme)
                label.setTextColor(0xFFFFFFFF);
            else
                label.setTextColor(0xFF000000);
        }
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        TextHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.index_item, viewGroup, false);
            // The index_item layout must contain a TextView with the platform id text1.
            TextView label = convertView.findViewById(android.R.id.text1);
            holder = new TextHolder(label);
            convertView.setTag(holder);
        } else {
            holder = (TextHolder) convertView.getTag();
        }
        holder.bindText(source.getItemText(i));
        return convertView;
    }
}
