/*
 * Shows stored dictionary keys, each shaped language|word with an optional timestamp in seconds,
 * in a RecyclerView. It opens the chosen entry either in a details pane beside the list or, in
 * single-pane layouts, through a SEARCH intent. The host activity must implement FlexListener: it
 * gets the cleared key list through updateKeys and fills it, supplies row layout and theme color,
 * and handles long clicks, deletions and category changes. The inner WordAdapter shares the
 * fragment's keys list and keeps its own set of checked keys, which assignCategory and
 * deleteSelected act on. onViewCreated takes the selection from saved state or the launching
 * intent, and the next onResume decides the pane layout, builds the adapter and restores the
 * selection.
 */
package dictionary.backend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.AssignCategoryDialog;

import app.locale.AppUtils;
import common.FastScroller;

import com.google.android.material.snackbar.Snackbar;

import dictionary.UserDB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import wellefen.pack.lang.en_US.R;

public final class FlexListFragment extends Fragment {
    /**
     * Shared by every row: bind uses dateFormat to compare a key's day with today, then picks the
     * 24- or 12-hour format for keys from today. Locale.US keeps the digits and AM/PM text the
     * same on every device.
     */
    private static final SimpleDateFormat time24Format = new SimpleDateFormat("HH:mm", Locale.US);
    private static final SimpleDateFormat time12Format = new SimpleDateFormat("h:mm a", Locale.US);
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Static, so every instance shares it. It is created in onViewCreated and nulled in
     * onDestroyView, which is why bind() checks it for null.
     */
    private static UserDB userDb;
    /**
     * Keys in display order, each language|word or language|word|seconds. The same list object is
     * handed to WordAdapter, so removals made in the adapter show here too; it is cleared and
     * refilled through FlexListener.updateKeys rather than replaced.
     */
    private final ArrayList keys = new ArrayList<>();
    /**
     * Set by openItem without the timestamp part (language|word), so indexOfKey's prefix match
     * finds it whatever timestamp the reloaded key carries; it may also come from the launching
     * intent or saved state.
     */
    private String selectedKey = null;
    private FlexListener listener;
    private RecyclerView recyclerView;
    /**
     * Null means the layout has not been checked yet. onViewCreated resets it so that onResume
     * checks again after the view is recreated.
     */
    private Boolean twoPane;
    /**
     * Set when a detail activity is launched or a key arrives in the launching intent; the next
     * onResume that sees it true rebuilds the adapter and reselects selectedKey.
     */
    private boolean searchPending;

    /**
     * A key without its timestamp ("en_US|cat") finds "en_US|cat|1700000000", but not
     * "en_US|cats|1700000000". The first such key wins.
     */
    private int indexOfKey(String key) {
        for (int i = 0; i < keys.size(); ++i) {
            if (keys.get(i).equals(key) || ((String) keys.get(i)).startsWith(key + '|'))
                return i;
        }
        return -1;
    }

    /**
     * Handles a row click at adapter position pos: splits the key, keeps it without the timestamp
     * as the selection, then shows the entry in the details pane or starts a SEARCH activity.
     */
    private void openItem(int pos) {
        Activity parent = getActivity();
        if (parent != null) {
            // A position past the end of keys, or a key with no '|' (substring(0, -1)), throws an
            // IndexOutOfBoundsException; it is logged and the click is ignored.
            try {
                // key format: language|word[|timestamp]
                String key = (String) keys.get(pos);
                // For "en_US|cat|1700000000": i is 5, lang is "en_US", j is 9, word is "cat" and
                // selectedKey becomes "en_US|cat"; for "en_US|cat", j is -1 and the whole key is
                // kept.
                int i = key.indexOf('|');
                String lang = key.substring(0, i);
                int j = key.indexOf('|', i + 1);
                String word;
                if (j == -1)
                    word = key.substring(i + 1);
                else
                    word = key.substring(i + 1, j);
                if (j != -1)
                    selectedKey = key.substring(0, j);
                else
                    selectedKey = key;
                // The two-pane branch also puts the key into the activity result; the single-pane
                // branch passes language and word as separate extras, so the timestamp never
                // reaches the detail screen.
                if (twoPane) {
                    setResultKey(selectedKey);
                    showDetail(key, true);
                } else {
                    Intent detailActivityIntent = new Intent("android.intent.action.SEARCH");
                    detailActivityIntent.putExtra("language", lang);
                    detailActivityIntent.putExtra("query", word);
                    detailActivityIntent.putExtra("up_finish", true);
                    detailActivityIntent.setPackage(parent.getPackageName());
                    // Tells onResume to reload the keys and restore the selection when this fragment
                    // shows again.
                    searchPending = true;
                    // In multi-window mode on Android N or later, these flags start the detail
                    // activity as a separate task next to this one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (requireActivity().isInMultiWindowMode()) {
                            detailActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
                        }
                    }
                    startActivity(detailActivityIntent);
                }
            } catch (IndexOutOfBoundsException e) {
                Log.e("FlexListFragment", "onListItemClick", e);
            }
        } else {
            Log.w("FlexListFragment", "Parent activity null!");
        }
    }

    /**
     * Reports key to the calling activity as result code 2 without a trailing timestamp:
     * "en_US|cat|1700000000" becomes "en_US|cat", while "en_US|cat" is kept because its only '|'
     * is both the first and the last.
     */
    private void setResultKey(String key) {
        Intent intent = new Intent();
        int i = key.indexOf('|');
        int j = key.lastIndexOf('|');
        if (j != -1 && j != i)
            key = key.substring(0, j);
        intent.putExtra("key", key);
        requireActivity().setResult(2, intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // First pass after onViewCreated. twoPane must be set before resetAdapter(), because the WordAdapter
        // constructor unboxes it and would throw on null. A key passed by the caller is scrolled
        // to here, so no search is left pending.
        if (twoPane == null) {
            // The layout counts as two-pane only when the activity has the details container and
            // it is visible.
            View detailsFrame = requireActivity().findViewById(R.id.v);
            twoPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
            resetAdapter();
            searchPending = false;
            if (selectedKey != null && indexOfKey(selectedKey) != -1)
                recyclerView.scrollToPosition(indexOfKey(selectedKey));
            if (twoPane) {
                if (selectedKey != null) {
                    int i = indexOfKey(selectedKey);
                    // A selection that is no longer in the list is dropped, so the first entry is
                    // shown below instead.
                    if (i != -1) {
                        showDetail(selectedKey, true);
                        setResultKey(selectedKey);
                    } else
                        selectedKey = null;
                }
                // With nothing selected, the first entry is shown with fromHistory=false.
                if (selectedKey == null && !keys.isEmpty()) {
                    showDetail((String) keys.get(0), false);
                }
            }
        } else if (searchPending) {
            searchPending = false;
            resetAdapter();
            if (selectedKey != null) {
                int i = indexOfKey(selectedKey);
                if (i != -1) {
                    if (twoPane)
                        showDetail(selectedKey, true);
                    recyclerView.scrollToPosition(i);
                } else {
                    selectedKey = null;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onViewCreated; a null selection is stored as null and comes back as null.
        outState.putString("selectedItem", selectedKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Forces onResume to check the layout again, since a recreated view may switch between one and
        // two panes.
        twoPane = null;
        // Replaces the shared static handle, which stays usable until onDestroyView of any
        // instance nulls it.
        userDb = new UserDB(getActivity());
        // Saved state wins over the launching intent, so after recreation the user's last choice
        // is kept instead of the intent's key.
        if (savedInstanceState != null)
            selectedKey = savedInstanceState.getString("selectedItem");
        else {
            Intent intent = requireActivity().getIntent();
            if (intent != null) {
                String key = intent.getStringExtra("key");
                // A key passed by the caller is selected and scrolled to by the first onResume.
                if (key != null) {
                    selectedKey = key;
                    searchPending = true;
                }
            }
        }
    }

    /**
     * Opens AssignCategoryDialog for the checked keys. With nothing checked it flashes the
     * checkboxes and shows a hint, or shows a different message when the list is empty. category
     * names the category the list is filtered by: null for none, empty for id -1, otherwise a name
     * looked up in categoryIds.
     */
    public void assignCategory(String category, Context context, FragmentManager fragmentManager, View view) {
        WordAdapter adapter = (WordAdapter) recyclerView.getAdapter();
        if (adapter.getCheckedCount() > 0) {
            ArrayList categories = userDb.getCategories();
            Collections.sort(categories);
            HashMap categoryNames = new HashMap();
            HashMap categoryIds = new HashMap();
            userDb.loadCategoryMaps(categoryNames, categoryIds);
            // categoriesNone ends as the categories no checked key has, categoriesAll as those
            // every checked key has; with categories [a, b, c], key1 in [a, b] and key2 in [a],
            // None is [c] and All is [a].
            ArrayList categoriesNone = new ArrayList<>(categories);
            ArrayList categoriesAll = new ArrayList<>(categories);
            HashSet<String> checkedSet = getCheckedKeys();
            for (String key : checkedSet) {
                ArrayList categoriesCur = userDb.getCategoriesForWord(key);
                categoriesNone.removeAll(categoriesCur);
                categoriesAll.retainAll(categoriesCur);
            }
            // Registered before the dialog is shown, with this fragment as lifecycle owner, so the
            // dialog's result under "assign_cat_key" reaches applyCategory; the adapter, map and
            // lists are captured as they are now.
            fragmentManager.setFragmentResultListener("assign_cat_key", FlexListFragment.this, (requestKey, result) -> {
                Integer id = null;
                if (category != null)
                    id = category.isEmpty() ? -1 : (Integer) categoryIds.get(category);
                String error = adapter.applyCategory(id, categoriesAll, categoriesNone, result, categoryIds);
                if (error != null)
                    Snackbar.make(view, error, Snackbar.LENGTH_SHORT).show();
            });
            AssignCategoryDialog dialog = AssignCategoryDialog.newInstance(categories, categoriesNone, categoriesAll);
            dialog.show(fragmentManager, "assign_cat_dialog");
        } else {
            if (adapter.getItemCount() > 0) {
                adapter.animateCheckBoxes();
                Snackbar.make(view, FlexListFragment.this.getString(R.string.v0), Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(view, FlexListFragment.this.getString(R.string.u0), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes the checked keys through the adapter and returns the message to show, whether or not
     * anything was deleted.
     */
    public String deleteSelected() {
        return ((WordAdapter) recyclerView.getAdapter()).deleteChecked();
    }

    /**
     * Returns the adapter's own set, not a copy, so later removals by applyCategory or
     * deleteChecked show through it.
     */
    public HashSet getCheckedKeys() {
        return ((WordAdapter) recyclerView.getAdapter()).getCheckedSet();
    }

    /**
     * Rebuilds the list in place on the current adapter: clears selection and checks, empties
     * keys, lets the listener refill them, then notifies removal and insertion so RecyclerView
     * updates without a new adapter.
     */
    public void reloadKeys() {
        WordAdapter adapter = (WordAdapter) recyclerView.getAdapter();
        selectedKey = null;
        adapter.clearChecked();
        int oldSize = keys.size();
        keys.clear();
        // oldSize was taken before the clear, so this notice covers every old row.
        adapter.notifyItemRangeRemoved(0, oldSize);
        listener.updateKeys(keys);
        adapter.notifyItemRangeInserted(0, keys.size());
        // With the selection cleared, the pane falls back to the first entry, or to a null key
        // when the list is now empty.
        if (twoPane) {
            if (!keys.isEmpty())
                showDetail((String) keys.get(0), false);
            else
                showDetail(null, false);
        }
    }

    /**
     * Refills keys through the listener and attaches a new WordAdapter, which drops every checked
     * key and rereads row layout and long-press settings for the current twoPane, so twoPane must
     * already be set.
     */
    public void resetAdapter() {
        keys.clear();
        listener.updateKeys(keys);
        recyclerView.setAdapter(new WordAdapter(getActivity(), keys));
    }

    /**
     * Does nothing in single-pane mode. Otherwise it strips a trailing timestamp as setResultKey
     * does, then commits a new DictionaryDetailsFragment into the container when none with a view
     * exists, or updates the existing one in place.
     */
    public void showDetail(String key, boolean fromHistory) {
        if (twoPane) {
            if (key != null) {
                int i = key.indexOf('|');
                int j = key.lastIndexOf('|');
                if (j != -1 && j != i)
                    key = key.substring(0, j);
            }
            DictionaryDetailsFragment details = (DictionaryDetailsFragment) getParentFragmentManager().findFragmentById(R.id.v);
            if (details == null || details.getView() == null) {
                // getThemeColor gives a color resource id, resolved here to a color value for the
                // new details fragment.
                int color = getResources().getColor(listener.getThemeColor(), null);
                details = DictionaryDetailsFragment.newInstance(key, fromHistory, color);
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.replace(R.id.v, details);
                ft.commit();
            } else
                DictionaryDetailsFragment.showEntry(getActivity(), details.getView(), key, fromHistory);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // getActivity is cast, so the host activity itself, not a parent fragment, must
            // implement FlexListener; a failed cast is rethrown with a message naming the
            // activity.
            listener = (FlexListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity() + " must implement FlexListener");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        // The root of the inflated layout must be a RecyclerView, since it is cast and returned as
        // the fragment's view.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.p, container, false);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, RecyclerView.VERTICAL));
        // The fast scroller is attached only when both state-list drawables load; the same track
        // and thumb pair is passed twice, sized by RecyclerView's default fast-scroll dimensions.
        StateListDrawable trackDrawable = (StateListDrawable) ContextCompat.getDrawable(requireContext(), R.drawable.s);
        StateListDrawable thumbDrawable = (StateListDrawable) ContextCompat.getDrawable(requireContext(), R.drawable.r);
        if (trackDrawable != null && thumbDrawable != null)
            new FastScroller(recyclerView, trackDrawable, thumbDrawable, trackDrawable, thumbDrawable,
                    getResources().getDimensionPixelSize(androidx.recyclerview.R.dimen.fastscroll_default_thickness),
                    getResources().getDimensionPixelSize(androidx.recyclerview.R.dimen.fastscroll_minimum_range),
                    getResources().getDimensionPixelSize(androidx.recyclerview.R.dimen.fastscroll_margin));
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the shared keys and drops view, listener and the static userDb, so bind shows no
        // notes until onViewCreated creates a new handle.
        keys.clear();
        recyclerView = null;
        listener = null;
        userDb = null;
    }

    /**
     * Callbacks the host activity provides; the twoPane arguments let it choose row layout and
     * long-press behaviour for each layout.
     */
    public interface FlexListener {
        boolean onItemLongClick(String key);

        boolean isLanguageShown();

        void updateKeys(ArrayList keys);

        void onCategoryAssigned(String key, ArrayList yesList, ArrayList noList);

        boolean isLongPressAllowed(boolean twoPane);

        int getThemeColor();

        int getItemLayout(boolean twoPane);

        void onDeleteKey(String key);
    }

    /**
     * Binds keys to rows and tracks checked entries by key string. Settings read from the listener
     * in the constructor stay fixed for the adapter's life, so a layout change needs a new adapter
     * from resetAdapter.
     */
    class WordAdapter extends RecyclerView.Adapter {
        final boolean longPressEnabled;
        final boolean is24Hour;
        private final LayoutInflater inflater;
        /**
         * Keys rather than positions, so a checked entry stays checked when rows are recycled,
         * move or are removed.
         */
        private final HashSet checkedKeys = new HashSet();
        /**
         * Gets each checkbox that onCreateViewHolder creates; recycled rows keep their checkbox,
         * so animateCheckBoxes reaches every row on screen.
         */
        private final List checkBoxes = new ArrayList<>();
        private final int itemLayout;
        private final boolean showLanguage;
        private final List keys;

        WordAdapter(Context context, List keys) {
            inflater = LayoutInflater.from(context);
            itemLayout = listener.getItemLayout(twoPane);
            showLanguage = listener.isLanguageShown();
            longPressEnabled = listener.isLongPressAllowed(twoPane);
            this.keys = keys;
            is24Hour = DateFormat.is24HourFormat(context);
        }

        /**
         * Each on-screen checkbox fades from invisible to opaque over 250 ms and then back once in
         * reverse, about half a second in all, to draw attention to the checkboxes.
         */
        private void animateCheckBoxes() {
            for (Object o : checkBoxes) {
                CheckBox cb = (CheckBox) o;
                if (cb.isShown()) {
                    AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
                    fadeAnimation.setDuration(250L);
                    fadeAnimation.setRepeatMode(Animation.REVERSE);
                    fadeAnimation.setRepeatCount(1);
                    cb.startAnimation(fadeAnimation);
                }
            }
        }

        private void clearChecked() {
            checkedKeys.clear();
        }

        /**
         * Returns null on success, or a message when nothing is checked. categoryId is the id of
         * the category the list is filtered by, or null.
         */
        public String applyCategory(Integer categoryId, ArrayList categoriesAll, ArrayList categoriesNone, Bundle result, HashMap categoryIds) {
            if (!checkedKeys.isEmpty()) {
                // Only changes are kept: a category ticked in the dialog that every checked key
                // already has is dropped from yesNames, and an unticked one no checked key has is
                // dropped from noNames; with All [a] and ticked [a, b], yesNames is [b].
                ArrayList<String> yesNames = result.getStringArrayList("checked_checkboxes");
                yesNames.removeAll(categoriesAll);
                ArrayList yesList = new ArrayList<>();
                for (String yesItem : yesNames) {
                    // Names become ids through categoryIds; a name missing from the map adds null
                    // to the list.
                    Integer id = (Integer) categoryIds.get(yesItem);
                    yesList.add(id);
                }
                ArrayList<String> noNames = result.getStringArrayList("unchecked_checkboxes");
                noNames.removeAll(categoriesNone);
                ArrayList noList = new ArrayList<>();
                for (String noItem : noNames) {
                    Integer id = (Integer) categoryIds.get(noItem);
                    noList.add(id);
                }
                // Rows leave the view when the list is filtered by -1 or by a category just taken
                // from them; filtered by id 3 with 3 in noList, every updated key disappears.
                boolean remove = categoryId != null && (categoryId == -1 || noList.contains(categoryId));
                Iterator cur = checkedKeys.iterator();
                while (cur.hasNext()) {
                    String checkedWord = (String) cur.next();
                    // Each key is unchecked as it is handled, so the checked set is empty
                    // afterwards.
                    cur.remove();
                    // The exact key, timestamp included, is looked up; notifying after each single
                    // change keeps RecyclerView positions in step with the shrinking list.
                    int i = keys.indexOf(checkedWord);
                    if (i != -1) {
                        listener.onCategoryAssigned(checkedWord, yesList, noList);
                        if (remove) {
                            keys.remove(i);
                            notifyItemRemoved(i);
                        } else {
                            notifyItemChanged(i);
                        }
                    } else
                        Log.e("FlexListFragment", "error, key " + checkedWord + " not found!");
                }
            } else {
                return FlexListFragment.this.getString(R.string.v0);
            }
            return null;
        }

        /**
         * Always returns a message: one after deleting, the same hint as assignCategory when
         * entries exist but none is checked (with the checkboxes flashed), or another when the
         * list is empty.
         */
        public String deleteChecked() {
            if (!checkedKeys.isEmpty()) {
                Iterator cur = checkedKeys.iterator();
                while (cur.hasNext()) {
                    String checkedWord = (String) cur.next();
                    // The listener deletes the stored entry first; the key then leaves the checked
                    // set and, if shown, the list.
                    listener.onDeleteKey(checkedWord);
                    cur.remove();
                    int i = keys.indexOf(checkedWord);
                    if (i != -1) {
                        keys.remove(i);
                        notifyItemRemoved(i);
                    } else
                        Log.e("FlexListFragment", "error, key " + checkedWord + " not found!");
                }
                return FlexListFragment.this.getString(R.string.q);
            } else if (!keys.isEmpty()) {
                animateCheckBoxes();
                return FlexListFragment.this.getString(R.string.v0);
            } else
                return FlexListFragment.this.getString(R.string.u0);
        }

        public HashSet getCheckedSet() {
            return checkedKeys;
        }

        public int getCheckedCount() {
            return checkedKeys.size();
        }

        /**
         * The checkbox is set on every bind, since a recycled row may still show the previous
         * key's state.
         */
        public void bindItem(WordViewHolder holder, int index) {
            String key = (String) keys.get(index);
            holder.bind(key);
            if (holder.checkBox != null) {
                holder.checkBox.setChecked(checkedKeys.contains(key));
            }
        }

        @Override
        public WordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(itemLayout, parent, false);
            WordViewHolder holder = new WordViewHolder(itemView);
            // holder.key is read at click time, so the listener follows whatever key the recycled
            // row is bound to now.
            holder.checkBox.setOnClickListener(v -> {
                if (((CheckBox) v).isChecked()) {
                    checkedKeys.add(holder.key);
                } else
                    checkedKeys.remove(holder.key);
            });
            checkBoxes.add(holder.checkBox);
            if (holder.iconView != null) {
                // Tapping the icon calls the same listener method as a long press, whatever
                // longPressEnabled says.
                holder.iconView.setOnClickListener(v -> listener.onItemLongClick(holder.key));
            }
            return holder;
        }

        @Override
        public int getItemCount() {
            return keys.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((WordViewHolder) holder, position);
        }

        class WordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            final TextView wordView;
            final TextView translationView;
            final TextView dateView;
            final CheckBox checkBox;
            final ImageView iconView;
            /**
             * Fixed when the holder is created; bind compares each key's day with it to choose
             * between showing the time and the date.
             */
            final String todayString = dateFormat.format(new Date());
            String key;

            WordViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                wordView = itemView.findViewById(R.id.O);
                checkBox = itemView.findViewById(R.id.r);
                // Long clicks are wired only when the listener allows them for this layout;
                // otherwise the row takes only plain clicks.
                if (longPressEnabled)
                    itemView.setOnLongClickListener(this);
                // The icon, translation and date views are optional in the row layout and are
                // null-checked where they are used.
                iconView = itemView.findViewById(R.id.z);
                translationView = itemView.findViewById(R.id.v0);
                dateView = itemView.findViewById(R.id.V0);
            }

            void bind(String key) {
                this.key = key;
                // key format: language|word[|timestamp in seconds]
                int index = key.indexOf('|');
                String lang = key.substring(0, index);
                int next = index + 1;
                index = key.indexOf('|', next);
                String word;
                if (index == -1)
                    word = key.substring(next);
                else
                    word = key.substring(next, index);
                // The note for this language and word, if any, fills the translation view; the
                // lookup is skipped once onDestroyView has nulled userDb.
                if (translationView != null && userDb != null) {
                    String note = userDb.getNote(lang, word);
                    if (note != null)
                        translationView.setText(note);
                }
                // For "en_US|cat|1700000000", index 9 becomes 10, "1700000000" seconds times 1000
                // gives milliseconds for Date, and keys from today show the time while others show
                // yyyy-MM-dd.
                if (dateView != null && index != -1) {
                    ++index;
                    String timeString = key.substring(index);
                    long ts = Long.parseLong(timeString) * 1000;
                    Date date = new Date(ts);
                    String timeDateString = dateFormat.format(date);
                    if (timeDateString.equals(todayString)) {
                        dateView.setText((is24Hour ? time24Format : time12Format).format(date));
                    } else {
                        dateView.setText(timeDateString);
                    }
                }
                String display;
                // getDisplayLanguage names the language in the device's display language, such as
                // "cat [English]" for en_US on an English device.
                if (showLanguage) {
                    Locale locale = AppUtils.toLocale(lang);
                    display = word + " [" + locale.getDisplayLanguage() + "]";
                } else
                    display = word;
                wordView.setText(display);
            }

            @Override
            public void onClick(View view) {
                // getBindingAdapterPosition is NO_POSITION while the row is being removed or not
                // yet laid out; such clicks are logged and ignored.
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    openItem(position);
                } else {
                    Log.d("FlexListFragment", "onClick, getBindingAdapterPosition() returned NO_POSITION");
                }
            }

            @Override
            public boolean onLongClick(View view) {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // The position indexes the fragment's keys, the same list the adapter holds,
                    // so it maps to the key shown in this row.
                    String textItem = (String) FlexListFragment.this.keys.get(position);
                    return listener.onItemLongClick(textItem);
                } else {
                    Log.d("FlexListFragment", "onLongClick, getBindingAdapterPosition() returned NO_POSITION");
                    return false;
                }
            }
        }
    }
}
