/*
 * Shows the categories stored in UserDB as a sorted list of checkable rows and lets the user add,
 * rename and delete them. onCreate loads the names into CategoryItem objects held by the inner
 * CategoryAdapter. Adding and renaming both open AddCategoryDialog and read the name back as a
 * fragment result under "category_key", writing to the database before the list changes. The
 * toolbar delete action removes checked rows through the adapter. Any successful change sets
 * RESULT_OK for the launching activity, and the static categoryDb is used by the activity and the
 * adapter alike.
 */
package wellefen.pack.lang.en_US;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.dialog.AddCategoryDialog;
import app.locale.ActionBarPolicy;

import dictionary.UserDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class CategoryManager extends AppCompatActivity {
    /**
     * Static, so it is replaced by each onCreate and shared by every instance; the adapter and the
     * fragment result listeners read it.
     */
    private static UserDB categoryDb;
    private CategoryAdapter categoryAdapter;
    /**
     * Taken from the launching intent's "current_cat" extra; the matching row's rename icon is
     * hidden and disabled. It is null when absent, so no row is affected.
     */
    private String currentCategory;

    @SuppressWarnings("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge on API 35+ unless turned off by a resource flag.
        boolean edgeToEdge = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                && !getResources().getBoolean(R.bool.disable_edge_to_edge);
        if (edgeToEdge) {
            // setTheme has to run before super.onCreate so the theme is in place when the window
            // and views are built.
            setTheme(R.style.Theme_EdgeToEdge);
        }
        super.onCreate(savedInstanceState);
        if (edgeToEdge) {
            // Transparent dark system bars; padding for them is added by the insets listener at
            // the end of onCreate.
            EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT));
        }
        setContentView(R.layout.category_manager);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ++DictionaryBase.nCatActivities;

        ActionBar actionBar = getSupportActionBar();
        // The Up arrow is shown unless ActionBarPolicy hides it; choosing it finishes the
        // activity.
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(!ActionBarPolicy.isHomeAsUpHidden(this));

        final Intent intent = getIntent();
        if (intent != null) currentCategory = intent.getStringExtra("current_cat");

        categoryDb = new UserDB(this);
        List<String> catList = categoryDb.getCategories();
        // Sorted once here; categories added later are appended at the end, and renamed ones keep
        // their place.
        Collections.sort(catList);
        List<CategoryItem> categoryList = new ArrayList<>();
        // Every row starts unchecked; the check state lives in CategoryItem so it survives row
        // recycling.
        for (String cat : catList) categoryList.add(new CategoryItem(cat, false));
        ListView listView = findViewById(R.id.category_list);
        // The adapter's items field refers to this same list, which deleteSelected edits directly.
        categoryAdapter = new CategoryAdapter(this, categoryList);
        listView.setAdapter(categoryAdapter);

        FloatingActionButton addCategoryButton = findViewById(R.id.add_category);
        if (addCategoryButton != null) addCategoryButton.setOnClickListener(view -> {
            // Registered anew on each click, replacing any earlier listener under "category_key",
            // including one left by a rename.
            getSupportFragmentManager().setFragmentResultListener("category_key", this, (key, bundle) -> {
                final String newCategory = bundle.getString("category");
                if (newCategory != null) {
                    // Creation time goes in as whole seconds: 1,700,000,000,123 ms becomes
                    // 1,700,000,000.
                    final boolean added = categoryDb.addCategory(newCategory, System.currentTimeMillis() / 1000L,
                            "", "");
                    // On failure the list is left as is and a long Snackbar tells the user.
                    if (added) {
                        categoryAdapter.add(new CategoryItem(newCategory, false));
                        setResult(RESULT_OK);
                    } else Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.category_save_failed), Snackbar.LENGTH_LONG).show();
                } else Log.e("CategoryManager", "new category name is null!");
            });

            AddCategoryDialog.newInstance(null).show(getSupportFragmentManager(), "new_category_dialog");
        });

        // Pad the root by the bottom inset and the inner container by the top inset.
        if (edgeToEdge) {
            final Window window = getWindow();
            ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(), (v, insets) -> {
                Insets sysBarInsets = insets.getInsets(
                        WindowInsetsCompat.Type.systemBars());
                Insets imeInsets = insets.getInsets(
                        WindowInsetsCompat.Type.ime());

                // Only the bottom padding tracks the keyboard: an IME inset of 800 px pads the
                // root by 800, and a closed keyboard resets it to 0.
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), imeInsets.bottom);

                View container = v.findViewById(R.id.container);
                // The top system-bar inset pads the container, so a 63 px status bar pushes its
                // content down 63 px.
                container.setPadding(container.getPaddingLeft(), sysBarInsets.top,
                        container.getPaddingRight(), container.getPaddingBottom());

                // CONSUMED stops the insets from reaching child views, so these two paddings are
                // the only adjustment.
                return WindowInsetsCompat.CONSUMED;
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.category_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // finish() keeps whatever result an earlier add, rename or delete set.
            finish();
            return true;
        } else if (itemId == R.id.action_delete) {
            // deleteSelected always returns a message to show, whether or not it deleted anything.
            String result = categoryAdapter.deleteSelected();
            Snackbar.make(findViewById(android.R.id.content), result,
                    Snackbar.LENGTH_SHORT).show();
            return true;
        } else if (itemId == R.id.action_help) {
            Intent helpIntent = new Intent(this, ShowHelp.class);
            helpIntent.putExtra("help", "dict#categories");
            startActivity(helpIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Stored as each row's tag so a recycled row finds its views without findViewById.
     */
    private static class CategoryViewHolder {
        private final TextView titleView;
        private final CheckBox checkBox;
        private final ImageView iconView;

        CategoryViewHolder(TextView titleView, CheckBox checkBox, ImageView iconView) {
            this.titleView = titleView;
            this.checkBox = checkBox;
            this.iconView = iconView;
        }
    }

    /**
     * equals and hashCode are not overridden, so sets match items by identity: two items with the
     * same name stay distinct.
     */
    private static class CategoryItem {
        private String name;
        private boolean checked;

        CategoryItem(String name, boolean checked) {
            this.name = name;
            this.checked = checked;
        }

        boolean isChecked() {
            return checked;
        }

        void setChecked(boolean checked) {
            this.checked = checked;
        }
    }

    private class CategoryAdapter extends ArrayAdapter<CategoryItem> {
        private final List<CategoryItem> items;
        private final LayoutInflater inflater;
        private final HashSet<CategoryItem> selectedItems = new HashSet<>();
        /**
         * Every checkbox inflated so far, kept so deleteSelected can blink the visible ones;
         * recycled rows reuse theirs, so nothing is added twice.
         */
        private final List<CheckBox> checkBoxes = new ArrayList<>();

        CategoryAdapter(Context context, List<CategoryItem> items) {
            super(context, R.layout.category_list_item, R.id.category_name, items);
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        public String deleteSelected() {
            if (!selectedItems.isEmpty()) {
                // Iterator.remove is used because the set shrinks while it is being walked.
                final Iterator<CategoryItem> it = selectedItems.iterator();
                while (it.hasNext()) {
                    final String name = it.next().name;
                    categoryDb.deleteCategory(name);
                    it.remove();
                    // Removes the first list item with that name; the break leaves the for-each
                    // right after the removal, before its iterator would notice the change.
                    for (CategoryItem item : items) {
                        if (item.name.equals(name)) {
                            items.remove(item);
                            break;
                        }
                    }
                }
                notifyDataSetChanged();  // refresh the list view
                setResult(RESULT_OK);
                return getString(R.string.categories_deleted);
            } else {
                if (!items.isEmpty()) {
                    // Nothing selected: blink the visible checkboxes as a hint.
                    for (CheckBox checkBox : checkBoxes) {
                        if (checkBox.isShown()) {
                            final Animation animation = new AlphaAnimation(0f, 1f);
                            animation.setDuration(250);
                            animation.setRepeatMode(Animation.REVERSE);
                            // Alpha goes from 0 to 1 over 250 ms, then back once in reverse: 500
                            // ms per blink.
                            animation.setRepeatCount(1);
                            checkBox.startAnimation(animation);
                        }
                    }
                    return getString(R.string.no_category_selected);
                }
                return getString(R.string.no_categories);
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CategoryViewHolder viewHolder;
            final CategoryItem entry = getItem(position);
            TextView titleView;
            CheckBox checkBox;
            ImageView iconView;
            if (convertView == null) {
                // Inflated with a null parent, so layout params in the row's XML root are not
                // applied against the ListView.
                convertView = inflater.inflate(R.layout.category_item, null);
                titleView = convertView.findViewById(R.id.category_name);
                checkBox = convertView.findViewById(R.id.category_check);
                checkBoxes.add(checkBox);
                iconView = convertView.findViewById(R.id.category_rename);
                viewHolder = new CategoryViewHolder(titleView, checkBox, iconView);
                convertView.setTag(viewHolder);
                // Listeners are attached once per new row and read the item from the view's tag,
                // which every bind resets, so a recycled row acts on its current item.
                checkBox.setOnClickListener(view -> {
                    final CheckBox cb = (CheckBox) view;
                    final boolean checked = cb.isChecked();
                    final CategoryItem item = (CategoryItem) cb.getTag();
                    item.setChecked(checked);
                    if (checked) selectedItems.add(item);
                    else selectedItems.remove(item);
                });
                iconView.setOnClickListener(view -> {
                    final CategoryItem item = (CategoryItem) view.getTag();
                    final String oldName = item.name;
                    // Shares "category_key" with the add button, so it replaces any pending add
                    // listener.
                    getSupportFragmentManager().setFragmentResultListener("category_key", CategoryManager.this, (key, bundle) -> {
                        final String newName = bundle.getString("category");
                        // A null or unchanged name does nothing: renaming "Food" to "Food" never
                        // reaches the database.
                        if (newName != null && !oldName.equals(newName)) {
                            final boolean renamed = categoryDb.renameCategory(oldName, newName);
                            if (renamed) {
                                // Renamed in place, so the item keeps its identity and stays in
                                // selectedItems if checked.
                                item.name = newName;
                                notifyDataSetChanged();
                                setResult(RESULT_OK);
                            } else Snackbar.make(findViewById(android.R.id.content),
                                    getString(R.string.category_save_failed), Snackbar.LENGTH_SHORT).show();
                        }
                    });

                    AddCategoryDialog.newInstance(oldName).show(getSupportFragmentManager(), "rename_folder_dialog");
                });
            } else {
                viewHolder = (CategoryViewHolder) convertView.getTag();
                checkBox = viewHolder.checkBox;
                titleView = viewHolder.titleView;
                iconView = viewHolder.iconView;
            }
            // The current category's row gets a disabled, fully transparent rename icon, and its
            // tag is left as it was.
            if (currentCategory != null && currentCategory.equals(entry.name)) {
                iconView.setEnabled(false);
                iconView.setAlpha(0f);
            } else {
                iconView.setTag(entry);
                // A recycled row that was disabled for the current category is turned back on.
                if (!iconView.isEnabled()) {
                    iconView.setEnabled(true);
                    iconView.setAlpha(1f);
                }
            }
            checkBox.setTag(entry);
            // Rebinds the stored state, since a recycled checkbox still shows its previous row's
            // state.
            checkBox.setChecked(entry.isChecked());
            titleView.setText(entry.name);
            return convertView;
        }
    }
}
