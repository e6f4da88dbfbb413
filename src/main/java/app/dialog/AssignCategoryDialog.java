/*
 * Shows each category name with a three-state checkbox and reports which names the user leaves
 * checked or unchecked. newInstance packs the full list and the two state lists into the
 * arguments. onCreateView turns them into CategoryItem objects held by the adapter, which are the
 * single store of each row's state. A tap on a row (onItemClick) or on the checkbox itself writes
 * into that item. The confirm button walks the adapter and posts a "assign_cat_key" result holding
 * the checked and unchecked names, then dismisses.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import app.locale.CategoryItem;

import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.ArrayList;
import java.util.List;

import wellefen.pack.lang.en_US.R;

/**
 * DialogFragment showing a checkbox for each category name.
 * Used for assigning one or more categories.
 */

public final class AssignCategoryDialog extends AppCompatDialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Assigned only when the "categories" argument is non-null, and only then is the list view
     * wired to onItemClick.
     */
    private ArrayAdapter adapter;

    public static AssignCategoryDialog newInstance(ArrayList<String> categories, ArrayList<String> unchecked,
                                                   ArrayList<String> checked) {
        AssignCategoryDialog dialog = new AssignCategoryDialog();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("categories", categories);
        bundle.putStringArrayList("unchecked", unchecked);
        bundle.putStringArrayList("checked", checked);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public int getTheme() {
        return R.style.a;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CategoryItem item = (CategoryItem) adapter.getItem(position);
        int state = item.getState();
        // unchecked or indeterminate becomes checked, checked becomes unchecked
        if (state == MaterialCheckBox.STATE_INDETERMINATE || state == MaterialCheckBox.STATE_UNCHECKED)
            state = MaterialCheckBox.STATE_CHECKED;
        else
            state = MaterialCheckBox.STATE_UNCHECKED;
        // The item is updated as well as the visible box, so a recycled row rebound in getView
        // shows the same state.
        item.setState(state);
        ((ViewHolder) view.getTag()).checkBox.setCheckedState(state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.d, container);
        requireDialog().setTitle(R.string.e);
        if (getArguments() != null) {
            final ArrayList<String> categories = getArguments().getStringArrayList("categories");
            final ArrayList<String> unchecked = getArguments().getStringArrayList("unchecked");
            final ArrayList<String> checked = getArguments().getStringArrayList("checked");
            ArrayList<CategoryItem> items = new ArrayList<>();
            if (categories != null) {
                for (String s : categories) {
                    int state;
                    // A name found in both lists starts checked, because the checked test runs
                    // first. A name found in neither list starts indeterminate.
                    if (checked != null && checked.contains(s)) {
                        state = MaterialCheckBox.STATE_CHECKED;
                    } else if (unchecked != null && unchecked.contains(s)) {
                        state = MaterialCheckBox.STATE_UNCHECKED;
                    } else {
                        state = MaterialCheckBox.STATE_INDETERMINATE;
                    }
                    // Items keep the order of categories, which the confirm handler relies on when
                    // it maps adapter position i back to categories.get(i).
                    items.add(new CategoryItem(s, state));
                }

                ListView listView = view.findViewById(R.id.q);
                listView.setOnItemClickListener(this);
                adapter = new CategoryAdapter(inflater.getContext(), items);
                listView.setAdapter(adapter);

                Button confirmButton = view.findViewById(R.id.y0);
                confirmButton.setOnClickListener(v -> {
                    Bundle bundle = new Bundle();
                    ArrayList<String> uncheckedCheckboxes = new ArrayList<>();
                    ArrayList<String> checkedCheckboxes = new ArrayList<>();
                    // Indeterminate rows go into neither list. For example, names A, B, C with
                    // states checked, indeterminate, unchecked give checked [A] and unchecked [C].
                    for (int i = 0; i < adapter.getCount(); i++) {
                        CategoryItem item = (CategoryItem) adapter.getItem(i);
                        int state = item.getState();
                        if (state == MaterialCheckBox.STATE_CHECKED)
                            checkedCheckboxes.add(categories.get(i));
                        else if (state == MaterialCheckBox.STATE_UNCHECKED)
                            uncheckedCheckboxes.add(categories.get(i));
                    }
                    bundle.putStringArrayList("checked_checkboxes", checkedCheckboxes);
                    bundle.putStringArrayList("unchecked_checkboxes", uncheckedCheckboxes);
                    getParentFragmentManager().setFragmentResult("assign_cat_key", bundle);
                    dismiss();
                });
            } else {
                // Without categories the list and confirm button are left unwired, but cancel
                // still works.
                Log.d("AssignCategoryDialog", "onCreateView: categories is null!");
            }
        } else {
            Log.d("AssignCategoryDialog", "onCreateView: getArguments() is null!");
        }

        Button cancelButton = view.findViewById(R.id.n);
        cancelButton.setOnClickListener(v -> dismiss());
        return view;
    }

    /**
     * Binds each CategoryItem to a row with a label and a MaterialCheckBox, reusing rows through
     * ViewHolder.
     */
    private static class CategoryAdapter extends ArrayAdapter<CategoryItem> {
        private final LayoutInflater inflater;

        CategoryAdapter(Context context, List<CategoryItem> items) {
            super(context, R.layout.g, R.id.K0, items);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MaterialCheckBox checkBox;
            TextView label;
            CategoryItem item = getItem(position);

            // A fresh row gets its holder and click listener once; recycled rows reuse both.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.g, null);
                label = convertView.findViewById(R.id.K0);
                checkBox = convertView.findViewById(R.id.r);
                ViewHolder holder = new ViewHolder(label, checkBox);
                convertView.setTag(holder);
                // The listener reads the item from the checkbox tag at click time, so rebinding
                // the row to another position redirects it without adding a new listener. The box
                // has already moved to its new state when this runs, and the item copies that
                // state.
                checkBox.setOnClickListener(v -> ((CategoryItem) v.getTag()).
                        setState(((MaterialCheckBox)v).getCheckedState()));
            } else {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                checkBox = holder.checkBox;
                label = holder.label;
            }

            // The tag must be reset on every bind, or clicks on a recycled row would change the
            // item it showed before.
            checkBox.setTag(item);
            checkBox.setCheckedState(item.getState());
            label.setText(item.getName());

            return convertView;
        }
    }

    /**
     * Caches the row's views. onItemClick also reads it from the row tag to update the checkbox
     * directly.
     */
    private static class ViewHolder {
        private final MaterialCheckBox checkBox;
        private final TextView label;

        ViewHolder(TextView label, MaterialCheckBox checkBox) {
            this.checkBox = checkBox;
            this.label = label;
        }
    }
}
