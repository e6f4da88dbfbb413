/*
 * Shows one of several word lists in a ListView, picked by the launching intent's "typelist"
 * extra: a string array from "args", the patch word list or texts, the full dictionary word index,
 * or the phrases. pageList wraps the chosen source and feeds IndexedListAdapter, together with an
 * optional map from each letter in "keyset" to the list position Dictionary.findWordEntry reports
 * for it. A click opens the word under the default language, either in the details pane or through
 * a SEARCH intent. onViewCreated builds the list and may preselect an index; the first onResume
 * after it decides the layout and shows the selection or the first word.
 */
package dictionary.backend;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import app.locale.ColorTable;
import app.locale.IndexedListAdapter;

import dictionary.Dictionary;
import dictionary.PosIndex;

import java.util.LinkedHashMap;

import wellefen.pack.lang.en_US.R;
import wellefen.pack.lang.en_US.SelectColors;

public final class ShowListFragment extends ListFragment {
    /**
     * Set by onViewCreated for every accepted typelist; onResume and the adapter read words from
     * it by position.
     */
    IndexedListAdapter.ItemSource pageList;
    /**
     * -1 means no selection; set by clicks, by the "initial" word for typelist 3, or from saved
     * state.
     */
    private int selectedIndex = -1;
    /**
     * Null until the first onResume after onViewCreated checks for a visible details container.
     */
    private Boolean twoPane;

    /**
     * Sends the word as result code 2 with the default language in front, so "cat" becomes
     * "en_US|cat".
     */
    private void setResultKey(String key) {
        Intent intent = new Intent().putExtra("key", Constants.defaultLanguage + '|' + key);
        requireActivity().setResult(2, intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (twoPane == null) {
            View detailsFrame = requireActivity().findViewById(R.id.v);
            twoPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
            if (twoPane) {
                // Single choice mode keeps the clicked row marked as checked while its entry shows
                // in the pane.
                getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                // A restored index is used only while it lies inside the current list; otherwise
                // nothing is shown. With no selection, the first word is shown with fromHistory
                // false.
                if (selectedIndex != -1) {
                    if (selectedIndex < pageList.size()) {
                        String key = pageList.getItemText(selectedIndex);
                        setResultKey(key);
                        showDetail(Constants.defaultLanguage + '|' + key, true);
                    }
                } else if (pageList.size() > 0)
                    showDetail(Constants.defaultLanguage + '|' + pageList.getItemText(0), false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onViewCreated, where it overrides the index taken from the "initial" extra.
        outState.putInt("curChoice", selectedIndex);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        selectedIndex = position;
        // The word comes from the row's TextHolder tag rather than from pageList, so every row
        // view must carry that tag.
        IndexedListAdapter.TextHolder holder = (IndexedListAdapter.TextHolder) v.getTag();
        String selectedWord = holder.getText();
        Activity parent = getActivity();
        if (parent != null && selectedWord != null) {
            if (twoPane) {
                setResultKey(selectedWord);
                showDetail(Constants.defaultLanguage + '|' + selectedWord, true);
            } else {
                Intent detailActivityIntent = new Intent("android.intent.action.SEARCH");
                // Only the word is sent, as SearchManager.QUERY, without a language extra.
                detailActivityIntent.putExtra(SearchManager.QUERY, selectedWord);
                detailActivityIntent.putExtra("up_finish", true);
                detailActivityIntent.setPackage(parent.getPackageName());
                // In multi-window mode on Android N or later, the detail activity starts as a
                // separate task next to this one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (requireActivity().isInMultiWindowMode()) {
                        detailActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
                    }
                }
                startActivity(detailActivityIntent);
            }
        } else {
            Log.w("ShowListFragment", "Parent activity or word null!");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        twoPane = null;
        // The theme color index selects a row of ColorTable.colors, and its first color decides
        // whether the adapter uses the dark style.
        int index = SelectColors.getColorIndex(PreferenceManager.getDefaultSharedPreferences(requireContext()), getResources());
        boolean dark = ColorTable.isDarkColor(ColorTable.colors[index][0]);
        Intent intent = requireActivity().getIntent();
        LinkedHashMap<Character, Integer> wordIndexOffsetMap = null;
        IndexedListAdapter adapter;
        // typelist defaults to 0, which needs a list in the "args" bundle; a missing bundle or
        // initial, or an unknown number, finishes the activity before any adapter is set.
        int listNumber = intent.getIntExtra("typelist", 0);
        if (listNumber == 0) {
            Bundle args = intent.getBundleExtra("args");
            if (args == null) {
                Log.d("ShowListFragment", "missing args");
                requireActivity().finish();
                return;
            }
            // getCharSequenceArray returns CharSequence[], so the cast works only if a String[]
            // was stored.
            final String[] items = (String[]) args.getCharSequenceArray("list");
            pageList = new IndexedListAdapter.ItemSource() {
                @Override
                public String getItemText(int position) {
                    return items[position];
                }

                @Override
                public int size() {
                    return items.length;
                }
            };
        } else if (listNumber == 1) {
            final String[] items = Dictionary.getPatchWordList(getActivity());
            pageList = new IndexedListAdapter.ItemSource() {
                @Override
                public String getItemText(int position) {
                    return items[position];
                }

                @Override
                public int size() {
                    return items.length;
                }
            };
        } else if (listNumber == 2) {
            final String[] items = Dictionary.getPatchWordTexts(getActivity());
            pageList = new IndexedListAdapter.ItemSource() {
                @Override
                public String getItemText(int position) {
                    return items[position];
                }

                @Override
                public int size() {
                    return items.length;
                }
            };
        } else if (listNumber == 3) {
            String initial = intent.getStringExtra("initial");
            if (initial == null) {
                Log.d("ShowListFragment", "missing initial");
                requireActivity().finish();
                return;
            }
            // Only keyset letters the dictionary finds get an entry, mapped to the position of
            // their first word for the adapter's index.
            char[] keys = intent.getCharArrayExtra("keyset");
            if (keys != null && keys.length > 0) {
                wordIndexOffsetMap = new LinkedHashMap<>();
                for (char ch : keys) {
                    PosIndex range = Dictionary.findWordEntry(Character.toString(ch));
                    if (range != null)
                        wordIndexOffsetMap.put(ch, range.count);
                }
            }
            // This source reads words from the dictionary one position at a time instead of
            // copying them into an array.
            pageList = new IndexedListAdapter.ItemSource() {
                @Override
                public String getItemText(int position) {
                    return Dictionary.getWordTextById(position).toString();
                }

                @Override
                public int size() {
                    return Dictionary.getWordCount();
                }
            };
            // The initial word, if found, becomes the preselected index, scrolled to below unless
            // saved state overrides it.
            PosIndex range = Dictionary.findWordEntry(initial);
            if (range != null)
                selectedIndex = range.count;
        } else if (listNumber == 4) {
            final String[] items = Dictionary.getPhrases();
            pageList = new IndexedListAdapter.ItemSource() {
                @Override
                public String getItemText(int position) {
                    return items[position];
                }

                @Override
                public int size() {
                    return items.length;
                }
            };
        } else {
            Log.d("ShowListFragment", "Unexpected typelist:" + listNumber);
            requireActivity().finish();
            return;
        }

        adapter = new IndexedListAdapter(requireContext(), dark, pageList, wordIndexOffsetMap);
        setListAdapter(adapter);
        // Fast scrolling with an overlay scrollbar is turned on only for lists of 100 items or
        // more.
        if (pageList.size() >= 100) {
            getListView().setFastScrollEnabled(true);
            getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        }
        // A restored choice is only recorded, not scrolled to; setSelection runs only on a fresh
        // start with a preselected index.
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt("curChoice", 0);
        } else if (selectedIndex != -1) {
            setSelection(selectedIndex);
        }
    }

    /**
     * Same pane handling as FlexListFragment.showDetail but with a fixed color resource and no
     * timestamp stripping, since keys here are always language|word.
     */
    public void showDetail(String key, boolean fromHistory) {
        if (twoPane) {
            DictionaryDetailsFragment details = (DictionaryDetailsFragment) getParentFragmentManager().findFragmentById(R.id.v);
            if (details == null || details.getView() == null) {
                int color = getResources().getColor(R.color.d, null);
                details = DictionaryDetailsFragment.newInstance(key, fromHistory, color);
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.replace(R.id.v, details);
                ft.commit();
            } else
                DictionaryDetailsFragment.showEntry(getActivity(), details.getView(), key, fromHistory);
        }
    }
}
