package wellefen.pack.lang.en_US;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;

import com.google.android.material.appbar.MaterialToolbar;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.locale.ColorIconAdapter;
import app.locale.ColorTable;
import app.locale.MenuEntry;

/**
 * Основная активность словаря: меню, поиск и навигационная панель.
 */
public final class DictionaryView extends DictionaryBase
{
    /**
     * Читает элементы меню из ресурса меню с заданным идентификатором
     *
     * @param menuId R.menu...
     * @return ArrayList с элементами меню
     */
    private ArrayList readMenuItems(int menuId)
    {
        // Walks the menu resource XML and collects item tags for the navigation drawer.
        ArrayList<MenuEntry> elements = new ArrayList<>();
        XmlResourceParser parser = getResources().getXml(menuId);
        try {
            int eventType = parser.getEventType();
            while(eventType != XmlPullParser.END_DOCUMENT) {
                String tagName;
                if(eventType == XmlPullParser.START_TAG)
                    if("item".equals(tagName = parser.getName())) {
                        AttributeSet ats = Xml.asAttributeSet(parser);
                        // An absent attribute gives 0. A title of 0 makes getString throw.
                        int menuID = ats.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0);
                        if(menuID != R.id.m0 && menuID != R.id.h0 && menuID != R.id.d0) { // Import/ export has own menu
                            int titleID = ats.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", 0);
                            int iconID = ats.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "icon", 0);
                            elements.add(new MenuEntry(getString(titleID), iconID, menuID));
                        }
                    }
                eventType = parser.next();
            }
        } catch(XmlPullParserException | IOException e) {
            // On a parse error the items collected so far are still returned.
            Log.e("DictionaryView", e.getMessage());
        }
        parser.close();
        return elements;
    }
    /**
     * Выполняет определённое поведение Action bar в соответствии с item_id.
     *
     * @param item_id Action ID in Action Bar.
     * @return False if passed item_id is unexpected and it's handling must be continued in e.g. super.OnOptionsItemSelected.
     */
    private boolean handleMenuAction(int item_id)
    {
        // With the "up_finish" extra, Up finishes this activity instead of calling goHome.
        if(item_id == android.R.id.home) {
            Intent passed_intent = getIntent();
            if(passed_intent != null && passed_intent.getBooleanExtra("up_finish", false))
                finish();
            else
                goHome();
        } else if(item_id == R.id.m0) {
            // No SearchView in the action bar: use the search dialog
            if(searchView == null)
                onSearchRequested();
        } else if(item_id == R.id.o0) /* Random word */ {
            lookupWord("@random@", true);
        } else if(item_id == R.id.k0) /* Preferences */ {
            openSettings();
        } else if(item_id == R.id.f0) {
            openHistory();
        } else if(item_id == R.id.X) {
            openBookmarks();
        } else if(item_id == R.id.j0) {
            openNotes();
        } else if(item_id == R.id.W) {
            exportBackup(backupHelper);
        } else if(item_id == R.id.h0) {
            backupHelper.restoreFile(backupFileName, "backup.z");
        } else if(item_id == R.id.l0) {
            // Above Android 10, this item opens a document picker. Older versions get a popup with
            // the two restore entries (backup file, browse) anchored to the toolbar.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                backupHelper.pickDocument("application/*", false);
            } else {
                PopupMenu pm = createPopupMenu(findViewById(R.id.c1), Gravity.END);
                // Popup choices come back here as the restore ids.
                pm.setOnMenuItemClickListener(item -> {
                    handleMenuAction(item.getItemId());
                    return true;
                });
            }
        } else if(item_id == R.id.d0) {
            backupHelper.restoreBackup();
        } else if(item_id == R.id.b0) {
            finishAffinity(); // Close app fully
        } else if(item_id == R.id.e0) { // Help
            Intent helpIntent = new Intent(this, ShowHelp.class);
            helpIntent.putExtra("help", "dict");
            startActivity(helpIntent);
        } else
            return false;
        return true;
    }
    /**
     * Управляет обработкой кликов на пунктах главного навигационного меню
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            ListView drawerList = findViewById(R.id.x);
            drawerList.setItemChecked(position, true);
            // The drawer row id is passed on as a menu item id. For the popup case, the drawer
            // closes only once an entry is chosen, so the popup anchored to the row stays usable.
            if((Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) && id == R.id.l0) {
                PopupMenu pm = createPopupMenu(view, Gravity.NO_GRAVITY);
                pm.setOnMenuItemClickListener(item -> {
                    drawer.closeDrawer(drawerList); // Hide drawer to access popup items better
                    handleMenuAction(item.getItemId());
                    return true;
                });
            } else {
                drawer.closeDrawer(drawerList);
                handleMenuAction((int) id);
            }
        }
    }
    /**
     * Отвечает на выбор подсказки поиска
     */
    private class SuggestionListener implements SearchView.OnSuggestionListener
    {
        @Override
        public boolean onSuggestionSelect(int position)
        {
            // Returning false keeps the default handling for selection.
            return false;
        }

        @Override
        public boolean onSuggestionClick(int position)
        {
            // Column 1 is the suggestion text, matching the suggestion cursor's column order.
            // Submitting true runs the search right away. The cursor is the adapter's own and
            // stays open.
            Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
            try {
                searchView.setQuery(cursor.getString(1), true);
            } catch(CursorIndexOutOfBoundsException e) {
                Log.e("DictionaryView", "onSuggestionClick", e);
            }
            // Returning true stops SearchView from handling the click itself.
            return true;
        }
    }
    /**
     * Создаёт и показывает всплывающее меню с пунктами резервного копирования.
     *
     * @param anchorView View to anchor popup menu to
     * @param gravity    Gravity.START/END or similar value
     * @return Popup menu
     */
    private PopupMenu createPopupMenu(View anchorView, int gravity)
    {
        // The menu is shown before callers attach their listener.
        PopupMenu pm = new PopupMenu(this, anchorView, gravity);
        Menu menu = pm.getMenu();
        menu.add(Menu.NONE, R.id.h0, 0, R.string.K);
        menu.add(Menu.NONE, R.id.d0, 0, R.string.y);
        pm.show();
        return pm;
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only layouts that contain the drawer set it up. Otherwise drawerToggle is not set here,
        // and later code checks it for null.
        if((drawer = findViewById(R.id.y)) != null) {
            ListView drawerList = findViewById(R.id.x);
            int themeIndex = SelectColors.getColorIndex(prefs, getResources());
            // The first colour in the theme's palette is used to tint the drawer icons.
            int iconColor = ColorTable.colors[themeIndex][0];
            drawerList.setAdapter(new ColorIconAdapter(this, readMenuItems(R.menu.h), ColorTable.isDarkColor(iconColor)));
            drawerList.setOnItemClickListener(new DrawerItemClickListener());
            MaterialToolbar toolbar = findViewById(R.id.c1);
            drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.v, R.string.u)
            {
                @Override
                public void onDrawerOpened(View drawerView)
                {
                }

                @Override
                public void onDrawerClosed(View drawerView)
                {
                }
            };
            drawer.addDrawerListener(drawerToggle);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // When the toggle consumes the home button, handleMenuAction never sees it.
        if(drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
            return true;
        int item_id = item.getItemId();
        return handleMenuAction(item_id) || super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if(drawerToggle != null)
            drawerToggle.syncState();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if(drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Without a drawer, the full menu goes into the action bar. With one, those items are in
        // the drawer instead.
        if(drawer == null)
            inflater.inflate(R.menu.h, menu);
        else
            inflater.inflate(R.menu.i, menu);
        // Associate searchable configuration with the SearchView
        MenuItem searchItem = menu.findItem(R.id.m0);
        searchMenuItem = searchItem;
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getResources().getString(R.string.n0)); // SearchView hint
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        //noinspection ConstantConditions
        searchView.post(() -> searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName())));
        // Expanded at start only when not launched from an intent, and only if persistent search
        // is on or a search was requested.
        if(!fromIntent && (prefs.getBoolean("persistent_search", false) || openSearchIntent)) {
            searchView.setIconifiedByDefault(false); // Do not iconify the widget; expand it by default
            searchView.setLayoutParams(new androidx.appcompat.app.ActionBar.LayoutParams(Gravity.END));
            searchMenuItem.expandActionView();
        }
        searchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> { // Toolbar (ActionBar) search view
            // The header tag holds the current word, possibly as "prefix|word". Only the text
            // after the first '|' is used, so "x|apple" gives "apple".
            Object tag = headerView.getTag(); //noinspection ConstantConditions
            if(hasFocus && tag instanceof String) { // On focus
                String w = (String) tag;
                int bar = w.indexOf('|');
                if(bar != -1)
                    w = w.substring(bar + 1);
                // When automatic clearing is on, the field stays empty.
                if(!prefs.getBoolean("automatic_search_text_clear", false))
                    searchView.setQuery(w, false);  // fill in without submitting
            } else if(!hasFocus) // Focus lost
                searchItem.collapseActionView();
        });
        searchView.setOnSuggestionListener(new SuggestionListener()); // reacting to suggestions clicks
        // Handle filler text in search view

        Object tag = headerView.getTag(); //noinspection ConstantConditions
        if(tag instanceof String) { // On open
            String w = (String) tag;
            int bar = w.indexOf('|');
            if(bar != -1)
                w = w.substring(bar + 1);
            if(searchView != null && !prefs.getBoolean("automatic_search_text_clear", false))
                searchView.setQuery(w, false);
        }
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if(drawer == null) { // Only if drawer doesnt exist, otherwise relevant menu item is in the drawer
            // A boolean resource chooses between IF_ROOM and ALWAYS for these three items.
            int showAction = (getResources().getBoolean(R.bool.a) ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.f0).setShowAsAction(showAction);
            menu.findItem(R.id.X).setShowAsAction(showAction);
            menu.findItem(R.id.j0).setShowAsAction(showAction);
        }
        return true;
    }
}
