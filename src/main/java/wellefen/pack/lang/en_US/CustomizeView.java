/*
 * Shows the dictionary's optional items as a checklist and stores the unchecked ones in the
 * "disabled_items" preference. The item texts come from the saved instance state or from
 * Dictionary.optionals, which is loaded first if it is still null. The saved preference decides
 * each item's starting state. OptionAdapter binds each OptionalItem to a row through ItemHolder.
 * Ticking a checkbox or tapping a row flips the item's enabled flag, and onDestroy writes the
 * disabled texts back as one lowercase, pipe-joined string.
 */
package wellefen.pack.lang.en_US;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.preference.PreferenceManager;

import dictionary.Dictionary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.locale.ActionBarPolicy;
import app.locale.CrashReporter;

public final class CustomizeView extends androidx.appcompat.app.AppCompatActivity
                                 implements AdapterView.OnItemClickListener
{
    private SharedPreferences prefs;
    private ArrayAdapter<OptionalItem> adapter;
    /**
     * Saved in onSaveInstanceState, so a recreated activity takes the texts from the bundle
     * instead of reloading the dictionary.
     */
    private String[] optionals;
    /**
     * Kept as the row view's tag, so a recycled row reuses its label and checkbox without another
     * findViewById.
     */
    private static class ItemHolder
    {
        private final CheckBox checkBox;
        private final TextView label;

        ItemHolder(TextView p_label, CheckBox p_checkBox)
        {
            checkBox = p_checkBox;
            label = p_label;
        }
    }

    private static class OptionAdapter extends ArrayAdapter<OptionalItem>
    {
       private final LayoutInflater inflater;

       OptionAdapter (Context context, List<OptionalItem> p_items)
       {
           super(context, R.layout.g, R.id.K0, p_items);
           inflater = LayoutInflater.from(context);
       }

       @Override
       public View getView(int position, View convertView, ViewGroup parent)
       {
           final TextView label;
           final CheckBox checkBox;
           OptionalItem item = getItem(position);
           if(convertView == null) {
               convertView = inflater.inflate(R.layout.g, null);
               label = convertView.findViewById(R.id.K0);
               checkBox = convertView.findViewById(R.id.r);
               convertView.setTag(new ItemHolder(label, checkBox));
               // Attached only when a row is inflated. It reads the item from the checkbox tag,
               // which is reset on every bind, so a recycled row updates the item it shows now,
               // not the one it first showed.
               checkBox.setOnClickListener(v -> ((OptionalItem)((CheckBox)v).getTag()).setEnabled(((CheckBox)v).isChecked()));
           } else {
               ItemHolder holder = (ItemHolder) convertView.getTag();
               label = holder.label;
               checkBox = holder.checkBox;
           }
           checkBox.setTag(item);
           // setChecked does not fire the OnClickListener, so rebinding a row never changes an
           // item.
           checkBox.setChecked(item.isEnabled());
           label.setText(item.text);
           return convertView;
       }
    }

    /**
     * A tap anywhere on the row toggles the item and syncs that row's checkbox directly, because
     * the adapter is never told that the data changed.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        OptionalItem item = adapter.getItem(position);
        item.toggle();
        ((ItemHolder)view.getTag()).checkBox.setChecked(item.isEnabled());
    }

    private static class OptionalItem
    {
        private String text;
        private boolean enabled;

        OptionalItem(String p_text, boolean p_enabled)
        {
            text = p_text;
            enabled = p_enabled;
        }
        boolean isEnabled()
        {
            return enabled;
        }
        void setEnabled(boolean e)
        {
            enabled = e;
        }
        void toggle()
        {
            enabled = !enabled;
        }
    }
    /**
     * A null array means nothing is disabled, so every item starts checked.
     */
    private boolean containsIgnoreCase(String[] stringArray, String str)
    {
        if(stringArray != null)
            for(String s : stringArray)
                if(s.equalsIgnoreCase(str))
                    return true;
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            String orientation = prefs.getString("orientation", "standard");
            // If setting the orientation fails, the activity still opens in its default
            // orientation.
            try {
                if(orientation.equals("portrait"))
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else if(orientation.equals("landscape"))
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } catch(IllegalStateException ignored) {
            }
        }
        SelectColors.loadColors(prefs);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.k);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(!ActionBarPolicy.isHomeAsUpHidden(this));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String disabled = prefs.getString("disabled_items", "");
        // An empty preference becomes null rather than an array holding one empty string. The
        // regex escapes the pipe, so "foo|bar" splits into ["foo", "bar"].
        String[] disabledItems = (disabled.isEmpty()) ? null : disabled.split("\\|");

        if(savedInstanceState != null)
            optionals = savedInstanceState.getStringArray("optionals");
        else {
            // Whether loading fails or throws, optionals can stay null, and the activity then
            // closes below.
            if(Dictionary.optionals == null)
                try {
                    Dictionary.DictStatus status = Dictionary.loadDictionary(this, "wellefen.pack.lang.en_US");
                    if(status != Dictionary.DictStatus.loaded) {
                        Log.d("CustomizeView", "dictionary not loaded");
                    }
                } catch(IOException e) {
                    CrashReporter.reportException(this, "wellefen.pack.lang.en_US-9.5.1-1jwz3", e);
                }
            optionals = Dictionary.optionals;
        }
        if(optionals == null) {
            Log.d("CustomizeView", "optionals == null");
            // The adapter stays null here, so onDestroy skips the save and the stored preference
            // is left as it was.
            finish();
        } else {
            ArrayList<OptionalItem> items = new ArrayList<>();
            // Empty texts are skipped. An item starts enabled unless its lowercase text matches a
            // stored entry, for example "Foo" against stored "foo".
            for(String text : optionals)
                if(!text.isEmpty())
                    items.add(new OptionalItem(text, !containsIgnoreCase(disabledItems, text.toLowerCase())));

            ListView listView = findViewById(R.id.q);
            listView.setOnItemClickListener(this);
            adapter = new OptionAdapter(this, items);
            listView.setAdapter(adapter);
        }
    }
    @Override
    public void onDestroy()
    {
        if(adapter != null) {
            // Joins the disabled texts with '|', for example unchecked "Foo" and "Bar" give
            // "Foo|Bar". When every item is checked the string is empty, and onCreate reads that
            // as nothing disabled.
            StringBuilder data = new StringBuilder(16);
            for(int i = 0, count = adapter.getCount(); i < count; i++) {
                if(!adapter.getItem(i).isEnabled()) {
                    if(data.length() > 0)
                        data.append('|');
                    data.append(adapter.getItem(i).text);
                }
            }
            SharedPreferences.Editor editor = prefs.edit();
            // Lowercased so that the next onCreate matches entries whatever their case. apply()
            // writes in the background.
            editor.putString("disabled_items", data.toString().toLowerCase());
            editor.apply();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(optionals != null) {
            outState.putStringArray("optionals", optionals);
        }
    }
}
