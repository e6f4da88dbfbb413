/*
 * Supplies the pages of one ViewPager for a dictionary screen. Position 0 shows currentView, which
 * is either the home ScrollView or a WebView holding arbitrary HTML or a URL; position 1 shows a
 * character index; each position from 2 up renders the word entry at index position - 2 in a
 * WebView. Every pager position is turned into a logical position by undoing the virtual offset
 * and then the right-to-left mirror, and instantiateItem, destroyItem, onPageSelected and
 * currentPageIndex all apply that same mapping. WebViews from destroyed word pages are blanked and
 * stacked for reuse. onPageSelected updates the header, re-renders pages that have notes, may
 * speak the entry and flashes hint arrows, while onMenuItemClick acts on the text selected in the
 * focused WebView.
 */
package dictionary.backend;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import dictionary.Dictionary;
import dictionary.UserDB;
import dictionary.PosIndex;

import java.io.IOException;
import java.util.HashMap;
import java.util.Stack;

import wellefen.pack.lang.en_US.DictionaryBase;
import wellefen.pack.lang.en_US.R;
import wellefen.pack.lang.en_US.SelectColors;

import app.locale.ColorTable;
import app.locale.NestedScrollWebView;
import app.locale.CrashReporter;
import app.locale.AppUtils;

/**
 * Acts as adapter and page-change listener for the pager passed to the constructor, and as click
 * listener for the text-selection menu, so one instance holds the view state behind all three
 * roles.
 */
public final class DictionaryPagerAdapter extends PagerAdapter
    implements ViewPager.OnPageChangeListener, MenuItem.OnMenuItemClickListener {

  /**
   * WebViews taken off word pages, already blanked, and reused by instantiateItem() before a new one is built.
   */
  private final Stack<WebView> recycledViews = new Stack<>();

  /**
   * Logical positions at or above this are paged as pager item position - (virtualOffset - 2); for
   * example, logical 440005 becomes item 7.
   */
  private final int virtualOffset = 440000;

  /**
   * Set by each setCurrentPage call and read by every position mapping, so the mapping in effect
   * always follows the last page change requested through setCurrentPage.
   */
  private boolean virtualPaging = false;

  /**
   * Activity that supplies prefs, resources, the search view, the TTS engine, URL handling and the
   * note and rendering helpers used on every page.
   */
  private final DictionaryBase host;

  /**
   * Fixed page total returned by getCount; the right-to-left mirror maps logical position p to
   * pageCount - 1 - p.
   */
  private final int pageCount;

  /**
   * Static, and assigned by each constructor, so every instance looks up notes in the UserDB
   * handed to the most recently built adapter.
   */
  private static UserDB userDB;

  /**
   * Holds the body part of the last HTML loaded into page 0 by showHtml or loadHtmlContent.
   */
  private String currentHtml;

  /**
   * Computed once in the constructor and passed to each word-entry render, so a theme change takes
   * effect only with a new adapter.
   */
  private final boolean darkTheme;

  /**
   * Word-page WebViews keyed by logical position, filled in instantiateItem() and cleared in
   * destroyItem(). onPageSelected() uses it to find the view to reload with a note.
   */
  private final HashMap loadedViews = new HashMap<Integer, WebView>();

  private final ViewPager pager;

  /**
   * View for page 0, swapped by ensureWebView to a WebView and by showHome back to a home
   * ScrollView; it outlives page destruction because destroyItem only detaches it.
   */
  private View currentView;

  /**
   * Inflated from its ViewStub on first use and kept, because a ViewStub can be inflated only
   * once.
   */
  private ImageButton prevHintButton;

  private ImageButton nextHintButton;

  /**
   * Attaches itself to the pager as adapter and listener, so pages start being built from here on.
   * An offscreen limit of 1 keeps the current page plus one neighbour on each side, which bounds
   * how many WebViews exist. With store set, one WebView is built up front for the first word page
   * to take.
   */
  public DictionaryPagerAdapter(ViewPager pager, int pages, boolean store,
                                DictionaryBase activity, UserDB userDb) {
    this.pager = pager;
    this.host = activity;
    pager.setOffscreenPageLimit(1);
    pageCount = pages;
    darkTheme = SelectColors.isDarkTheme(activity.prefs, activity.getResources());
    userDB = userDb;
    pager.setAdapter(this);
    pager.addOnPageChangeListener(this);
    if (store && recycledViews.empty()) recycledViews.push(createWebView());
  }

  /**
   * Inflates the home layout, colours all of its text with the second entry of the colour scheme,
   * and shows or hides each note according to prefs, counters and installed packages.
   */
  private ScrollView createInfoView() {
    LayoutInflater inflater = (LayoutInflater)this.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ScrollView view = (ScrollView)inflater.inflate(R.layout.home_page, null, false);
    setTextColorRecursive(view, SelectColors.getColors(host.prefs,
            host.getResources())[1]);
    if (!host.prefs.getBoolean("persistent_search", false))
      view.findViewById(R.id.persistent_search_note).setVisibility(View.GONE);
    if (DictionaryBase.nStartups < 3)
      view.findViewById(R.id.intro_note).setVisibility(View.VISIBLE);
    if (DictionaryBase.nNotesActivities > 0)
      view.findViewById(R.id.notes_note).setVisibility(View.VISIBLE);
    // The OCR note appears only when the default language does not start with "ru" and the plugin
    // package is installed.
    if (!Constants.defaultLanguage.startsWith("ru"))
      if (AppUtils.isPackageInstalled("wellefen.plugin.ocr", host.getPackageManager()))
        view.findViewById(R.id.ocr_note).setVisibility(View.VISIBLE);
    if (!host.getResources().getBoolean(R.bool.full_version))
      view.findViewById(R.id.full_version_note).setVisibility(View.VISIBLE);

    if (DictionaryBase.translateTarget != null)
      ((TextView)view.findViewById(R.id.release_note)).setText("== This is a beta release ==");
    return view;
  }

  /**
   * Wraps an HTML fragment in a full page carrying a stylesheet built from the current prefs. The
   * asset base URL lets relative links and resources in the fragment resolve to the app's assets.
   */
  private void loadHtmlInto(WebView webview, String html, boolean rtl, String mime, String enc) {
    webview.loadDataWithBaseURL("file:///android_asset/",
        DictionaryBase.buildHtmlPage(html, rtl, DictionaryBase.buildStyleSheet(host.prefs, host.getResources()), host).toString(),
        mime, enc, null);
  }

  /**
   * Records the fragment, switches page 0 to a WebView and moves to it, loads the wrapped page,
   * and then refreshes the pager so page 0 is rebuilt with that view.
   */
  private void loadHtmlWithBase(String html, boolean rtl, String mime, String enc) {
    currentHtml = html;
    ensureWebView();
    ((WebView)currentView).loadDataWithBaseURL("file:///android_asset/",
        DictionaryBase.buildHtmlPage(html, rtl, DictionaryBase.buildStyleSheet(host.prefs, host.getResources()), host).toString(),
        mime, enc, null);
    notifyDataSetChanged();
  }

  /**
   * A view can have only one parent, so an old non-WebView page-0 view is detached before it is
   * replaced. The jump to page 0 always happens, even when currentView was already a WebView, so
   * whatever the caller loads next is on screen.
   */
  private void ensureWebView() {
    if (!(currentView instanceof WebView)) {
      if (currentView != null && currentView.getParent() != null) {
        ((ViewGroup) currentView.getParent()).removeView(currentView);
      }
      currentView = createWebView();
    }
    setCurrentPage(0, false);
  }

  /**
   * Walks the whole view tree depth-first; only TextView leaves are coloured, and groups are
   * entered rather than coloured.
   */
  private void setTextColorRecursive(ViewGroup parent, int color) {
    for (int index = 0; index < parent.getChildCount(); ++index) {
      View child = parent.getChildAt(index);
      if (child instanceof ViewGroup) setTextColorRecursive((ViewGroup) child, color);
      else if (child instanceof TextView) ((TextView) child).setTextColor(color);
    }
  }

  /**
   * Builds a word or page-0 WebView with an optional software layer, a touch detector, a client
   * for anchors, errors and links, and the scheme's background colour.
   */
  private WebView createWebView() {
    WebView webview = new NestedScrollWebView(host);
    // If user has specified "disable hardware acceleration"
    if (host.prefs.getBoolean("hw_disable", false)) {
      try {
        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      } catch (Exception ignored) {
      }
    }

    // GestureDetector stops tracking a gesture when onDown returns false, so onDown returns true.
    // Touching a page drops focus from the search view, but only after a lookup has been made and
    // while the search view holds focus.
    final GestureDetector gestureDetector = new GestureDetector(host, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
         return true;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        return true;
      }

      @Override
      public boolean onDown(MotionEvent event) {
            boolean findAsType = host.prefs.getString(
                    "mainfab_action", "null").equals("null");
            if (host.lastLookup != null && host.searchHasFocus && host.searchView != null) {
               host.searchView.clearFocus();
               host.searchHasFocus = false;
             }
        return true;
        }

    });

      // The listener returns false so that the WebView still handles its own scrolling, link taps
      // and text selection after the detector has seen the event.
      webview.setOnTouchListener((v, event) -> {
          gestureDetector.onTouchEvent(event);
          return false;
      });

    WebSettings webviewSettings = webview.getSettings();
    // JavaScript is needed for the anchor jump in onPageFinished and for reading the selection in
    // onMenuItemClick.
    webviewSettings.setJavaScriptEnabled(true);
    webviewSettings.setDatabaseEnabled(false);
    webview.setWebViewClient(new WebViewClient() {
     public void onPageFinished(WebView view, String url) {
       // pendingAnchor pairs a headword with an anchor name. Only the WebView tagged with that
       // headword jumps to the anchor, and clearing the pair afterwards makes the jump happen
       // once.
       if (host.pendingAnchor != null && host.pendingAnchor[0].equals(view.getTag())) {
        view.evaluateJavascript("location.hash=\"#" + host.pendingAnchor[1] + "\"", null);
        host.pendingAnchor = null;
       }
      }
      @Override
      public void onReceivedError(
          WebView webView, WebResourceRequest webResourceRequest,
          WebResourceError webResourceError) {
        // Only a failed main-frame load replaces the page with an error message; failed
        // subresources leave the page as it is.
        if (webResourceRequest.isForMainFrame()) {
          String html  = "<b>" + host.getString(R.string.error_message) + " " + webResourceError.getDescription() +
                  "</b><br/><br/>" + host.getString(R.string.error_details);
          loadHtmlInto(webView, html, false, "text/html", "utf-8");
        }
      }
      @Override
      @SuppressWarnings("deprecation")
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Both overloads send the URL to host.handleUrl, whose return value decides whether the
        // WebView skips loading the URL itself.
        return host.handleUrl(url);
      }
      @Override
      @TargetApi(Build.VERSION_CODES.N)
          public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
        return host.handleUrl(url);
      }
    });
    // Column 0 of the selected colour table row is used as the WebView background.
    int index = SelectColors.getColorIndex(host.prefs, host.getResources());
    webview.setBackgroundColor(ColorTable.colors[index][0]);
    return webview;
  }

  /**
   * Loads the given url in the  browser.
   */
  public void loadUrl(String url) {
    // Switches page 0 to a WebView and moves to page 0 before loading, then rebuilds the pages.
    ensureWebView();
    ((WebView)currentView).loadUrl(url);
    notifyDataSetChanged();
  }

  /**
   * Works on logical indices from currentPageIndex and clamps to 0..getCount()-1, so at either end
   * nothing happens.
   */
  public void scrollPage(boolean forward) {
    int pageIndex = currentPageIndex();
    if (forward) {
      if (pageIndex < getCount() - 1) {
          setCurrentPage((pageIndex + 1), true);
      } else return;
    }
    else {
      if (pageIndex > 0) setCurrentPage((pageIndex -1), true);
      else return;
    }
  }

  /**
   * Posts the given Runnable to the pager's message queue.
   */
  public boolean postOnPager(Runnable r) {
    return pager.post(r);
  }

  /**
   * Takes a full HTML document. currentHtml keeps the text from "<body>" up to, but not including,
   * "</body>", or up to the end if there is no closing tag, or the whole content if there is no
   * body tag. The app stylesheet is inserted just before the first "</style>", which changes the
   * caller's StringBuilder; content without a style element loads unchanged.
   */
  public void loadHtmlContent(StringBuilder content, String mime, String enc) {
    ensureWebView();
    int start = content.indexOf("<body>"), end;
    if (start != -1) {
      end = content.indexOf("</body>");
      if (end != -1) currentHtml = content.substring(start, end);
      else currentHtml = content.substring(start);
    } else currentHtml = content.toString();

    int headEnd = content.indexOf("</style>");
    if (headEnd != -1) content.insert(headEnd, DictionaryBase.buildStyleSheet(host.prefs, host.getResources()));
    ((WebView) currentView).loadDataWithBaseURL("file:///android_asset/", content.toString(), mime, enc, null);
    notifyDataSetChanged();
  }

  public void showHtml(String html, boolean rtl) {
    loadHtmlWithBase(html, rtl, "text/html", "utf-8");
  }

  /**
   * Changes to the given page.
   *
   * @param pageIndex The page index.
   * @param smoothIn If <code>true</code>, scrolls smoothly.
   */
  public void setCurrentPage(int pageIndex, boolean smoothIn) {
    // Mirror first, then apply the virtual offset. For example, with pageCount 100 and rtl set,
    // index 0 becomes 99; an index of 440005 sets virtualPaging and goes to pager item 7.
    if (host.rtl) pageIndex =	(pageCount - 1) - pageIndex;
    virtualPaging = pageIndex >= virtualOffset ;
    pager.setCurrentItem(virtualPaging ? pageIndex - (virtualOffset - 2 ) :
        pageIndex, smoothIn );
  }

  /**
   * Shows the home view, or an error page if the dictionary has failed to load,
   * and optionally goes to page 0.
   */

  public void showHome(boolean goToFirstPage) {
    // If the dictionary has a nonzero error code, the footer HTML is shown on page 0 in a WebView,
    // and ensureWebView moves to page 0 whatever goToFirstPage says. Otherwise an existing home
    // ScrollView is kept instead of being rebuilt.
    if ( Dictionary.errorCode != 0 ) loadHtmlWithBase
        (host.buildFooter(), false , "text/html", "utf-8");
    else {
      if (!(currentView instanceof ScrollView)) currentView  = createInfoView();
      notifyDataSetChanged();
      if (goToFirstPage ) setCurrentPage(0, false);
    }
  }

  @Override
  public void onPageScrolled(int position, float offset, int offsetPixels) {
  }

  @Override
  public void onPageScrollStateChanged(int state) {
    // Counts each drag the user starts in a static counter; programmatic page changes do not reach
    // the dragging state.
    if (state == ViewPager.SCROLL_STATE_DRAGGING) DictionaryBase.nSwipes++;
  }

  @Override
  public void onPageSelected(int position) {
    // Reverses setCurrentPage's mapping: adds the offset back, then undoes the mirror.
    if (virtualPaging) position = position + (virtualOffset - 2);
    if (host.rtl)       position  = (pageCount - 1) - position;
    if (position >= 2) {
      // Clamps to the last page, then the word index is position - 2.
      if (position >= pageCount) position = pageCount - 1;
      PosIndex posIndex;
      String headWord;
      posIndex = Dictionary.newWordPointer(position - 2);
      headWord = Dictionary.getWordText(posIndex).toString();
      host.setHeaderWord(headWord);
      try {
        StringBuilder contentSb = new StringBuilder(128);
        String note;
        // When the word has a note and its WebView is registered, the entry is rendered again with
        // different flags and with the note appended. contentSb is then reused below for speech,
        // so the entry is not built twice.
        if ((note = userDB.getNote(Constants.defaultLanguage, headWord)) != null) {
          View view = (WebView) loadedViews.get(position);
          if (view != null) {
            boolean isExpanded = host.prefs.getBoolean("expandall", false);
                String label = isExpanded ? null : host.getString(R.string.expand_label);
                Dictionary.appendWordHtml(contentSb, host, posIndex, false, true, label, host.prefs, host.getResources().getBoolean(R.bool.full_version), host.getString(R.string.entry_label), host.customLabels, host.getString(R.string.entry_suffix), darkTheme, !isExpanded);
                String htmlWithNotes = host.appendNote(contentSb, note);
                loadHtmlInto((WebView) view, htmlWithNotes, false, "text/html", "utf-8"
            );
          }
        }
        // Speech runs only when tts_play is on (off by default), tts_enable is on (on by default)
        // and the engine reports it is ready.
        if (host.prefs.getBoolean("tts_play", false) &&
                host.prefs.getBoolean("tts_enable", true))
          if (host.ttsEngine.ensureReady(host.prefs)) {
            if (contentSb.length() == 0) {
              boolean isExpanded = host.prefs.getBoolean("expandall", false);
              String label = isExpanded ? null : host.getString(R.string.expand_label);
              Dictionary.appendWordHtml(contentSb, host, posIndex, false, true, label, host.prefs, host.getResources().getBoolean(R.bool.full_version), host.getString(R.string.entry_label), host.customLabels, host.getString(R.string.entry_suffix), darkTheme, !isExpanded);
            }
            host.speak(headWord, contentSb.toString(), note);
        }
      } catch (IOException | SQLiteException e) {
        Log.d("SmartPager", "onPageSelected tag1", e);
      }

      // The next arrow is skipped on the last word. For example, with 10 words, positions 2 to 10
      // flash it and position 11, which is word 9, does not.
      if (position < (Dictionary.getWordCount() + 1)) {
        try {
          // A missing stub or view shows up as a NullPointerException, which is logged, and the
          // hint is skipped.
          if (nextHintButton == null) nextHintButton = ((ImageButton) ((ViewStub) host.findViewById(R.id.next_hint_stub)).inflate());
          nextHintButton.setAlpha(1f);
          nextHintButton.animate().alpha(0f).setInterpolator(new AccelerateInterpolator()).setDuration(3500).start();
        } catch (NullPointerException e ) {
          Log.d("SmartPager", "onPageSelected tag2", e);
        }
      }

      // The previous arrow flashes only past the first word page, which is position 2.
      if (position > 2) {
        try {
          if (prevHintButton  == null) prevHintButton = ((ImageButton)
                  ((ViewStub) host.findViewById(R.id.prev_hint_stub)).inflate());
          prevHintButton.setAlpha(1f);
          prevHintButton.animate().alpha(0f).setInterpolator(new AccelerateInterpolator()).setDuration(3500).start();
        } catch (NullPointerException e ) {
          Log.d("SmartPager", "onPageSelected tag3", e);
        }
      }
    } else {
      // Pages 0 and 1 carry no headword, so the header is cleared.
      host.setHeaderWord(null);
    }
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // The view is detached first. Pages 0 and 1 are only detached: page 0 survives in currentView
    // and page 1 is rebuilt each time.
    container.removeView((View) object);

    // Same logical mapping as in instantiateItem(), so loadedViews is cleared under the key it was stored with.
    if (virtualPaging) position += (virtualOffset - 2);
    if (host.rtl)       position = (pageCount - 1) - position;

    // Word-page WebViews are blanked before being stacked, so a reused view never shows the
    // previous entry.
    if (position > 1 && object instanceof WebView) {
      WebView webview = (WebView) object;
      webview.loadUrl("about:blank");
      recycledViews.push(webview);
      loadedViews.remove(position);
    }
  }

  @Override
  public void finishUpdate(ViewGroup container) {
  }

  @Override
  public int getCount() {
    return pageCount;
  }

  @Override
  public int getItemPosition(Object object) {
    // POSITION_NONE makes notifyDataSetChanged destroy and re-instantiate every page, which is how
    // a new currentView reaches page 0.
    return POSITION_NONE;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // Same pager-to-logical mapping as onPageSelected, so pages are built and registered under
    // logical positions.
    if (virtualPaging) position += (virtualOffset - 2);
    if (host.rtl) position  = (pageCount - 1) - position;

    if (position >= 2) {
      if (position >= pageCount) position = pageCount - 1;

      WebView webview;
      // Reuses a recycled WebView when there is one and detaches it from any old parent before it
      // is added again.
      if (recycledViews.empty()) webview = createWebView();
      else {
        webview = recycledViews.pop();
        if (webview.getParent() != null) {
          ((ViewGroup) webview.getParent()).removeView(webview);
        }
      }
      PosIndex posIndex = Dictionary.newWordPointer(position - 2);
      try {
        StringBuilder contentSb = new StringBuilder(128);
        String headWord, note = null;
        boolean isExpanded = host.prefs.getBoolean("expandall", false);
        String label =  isExpanded ? null : host.getString(R.string.expand_label);
        Dictionary.appendWordHtml(
            contentSb, host, posIndex, true	, false, label, host.prefs,
                host.getResources().getBoolean(R.bool.full_version),
                host.getString(R.string.entry_label), host.customLabels, host.getString(R.string.entry_suffix), darkTheme, false
            );
            headWord = Dictionary.getWordText(posIndex).toString();
        // The headword tag is what onPageFinished compares against pendingAnchor.
        webview.setTag(headWord);
            // The note is fetched only when no view is registered for this position yet; otherwise
            // the page is loaded without its note.
            if (loadedViews.get(position) == null) {
          note = userDB.getNote(Constants.defaultLanguage, headWord);
        }        if (note != null) {
          String htmlWithNotes = host.appendNote(contentSb, note);
          loadHtmlInto(webview, htmlWithNotes, false , "text/html", "utf-8");
        } else {
          loadHtmlInto(webview , contentSb.toString(), false, "text/html", "utf-8");
        }
        loadedViews.put(position, webview);
      } catch(ArrayIndexOutOfBoundsException | IOException ex) {
            	CrashReporter.reportException(host, "acme.pack.lang.en_US-9.5.1-1jwz3", ex);
           	loadHtmlInto(webview, host.getString(R.string.error_message), host.rtl, "text/html", "utf-8");
      }
      container.addView(webview);
      return webview;
    }
    if (position == 1) {
        // The character index is rebuilt each time page 1 is instantiated.
        RecyclerView recyclerView = host.createCharIndex(host, container, Dictionary.getTextChars());
         container.addView(recyclerView);
      return recyclerView;
    } else {
      // Builds page 0 lazily on first need, then detaches it from any old parent before adding it
      // to the container.
      if (currentView == null) showHome(false);
      if (currentView.getParent() != null) {
        ((ViewGroup) currentView.getParent()).removeView(currentView);
      }
      container.addView(currentView);
      return currentView;
    }
  }

  @Override
  public boolean isViewFromObject(View container, Object object) {
    // The object returned by instantiateItem() is the page view itself.
    return container == object;
  }

  @Override
  public void restoreState(Parcelable state, ClassLoader loader) {
  }

  @Override
  public Parcelable saveState() {
    return null;
  }

  /**
   * Applies the chosen menu action (lookup, copy, share, speech or text processing)
   * to the text selected in the focused WebView.
   */
  @Override
  public boolean onMenuItemClick(MenuItem item) {
    // Acts only when the pager's focused child is a WebView. evaluateJavascript runs
    // asynchronously, so true is returned before the selection is processed.
    View pagerView = pager.getFocusedChild();
    if (pagerView instanceof WebView) {
      ((WebView) pagerView).evaluateJavascript(
      "(function(){return window.getSelection().toString()})()",
          value ->   {
         if (host.actionMode != null) host.actionMode.finish();
	// The script result arrives JSON-encoded, so the surrounding quotes are stripped; escape
	// sequences inside are left as they are.
	if (value == null) return;
	if (value.startsWith("\"")) value = value.substring(1);
	if (value.endsWith("\"")) value = value.substring(0, value.length() -1);
	if (value.isEmpty()) {
	  Log.d("SmartPager", "onMenuItemClick: nothing to process");
	  return;
	}
  String selection = AppUtils.normalizeText(value);
	int clickedId = item.getItemId();
    if (clickedId == R.id.menu_lookup) {
      host.lookupWord(selection,  true);
            return;
        }
        if (clickedId == R.id.menu_copy) {
      ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
      if ( clipboard != null ) {
            try {
            ClipData clipData = ClipData.newPlainText(selection, selection);
            clipboard.setPrimaryClip(clipData);
      } catch ( NullPointerException | IllegalStateException npe) {
            Toast.makeText(host.getApplicationContext(), host.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        return;
            }
            }
      Toast.makeText(host.getApplicationContext(), host.getString(R.string.copied),        Toast.LENGTH_SHORT).show();
        }
    else if (clickedId == R.id.menu_share) {
                Intent si = new Intent(Intent.ACTION_SEND);
       si.setType("text/plain");
                  si.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                   si.putExtra(Intent.EXTRA_SUBJECT, selection);
                    si.putExtra(Intent.EXTRA_TEXT, selection);
                    try {
           Intent sit = Intent.createChooser(si, host.getString(R.string.share_via));
                        host.startActivity(sit );
                       }
                   catch (ActivityNotFoundException anf) {
              Log.d("SmartPager", "Intent.createChooser() not found");
           }
                        }
                         else if (clickedId == R.id.menu_speak) {
     // When the engine is not ready a warning is shown, but the selection is still queued.
     if (host.ttsEngine.getState()!= TTSEngine.TtsState.ready)
     Snackbar.make(host.findViewById(android.R.id.content),
              R.string.tts_not_ready, Snackbar.LENGTH_SHORT).show();
           host.enqueueTts(new TtsCommand(Constants.TtsCommandType.segment, selection));
                       }
	else if (item.getGroupId() == R.id.menu_group_process_text) {
		  try {
		    item.getIntent().putExtra(Intent.EXTRA_PROCESS_TEXT, selection);
		    host.startActivity(item.getIntent());
		    }
      catch (ActivityNotFoundException anfe) {
		  Log.d("SmartPager", "onMenuItemClick, item.getIntent() not found");
		  }
		} else Log.d("SmartPager", "onMenuItemClick, unexpected menu item:" + item );
          });
      }
    return true;
  }

  @Override
  public void startUpdate(ViewGroup container) {
  }

  /**
   * The WebView cache is per application, so one call on the first WebView child found clears it,
   * and the loop stops there; includeDiskFiles also clears the disk files.
   */
  public void clearWebCache(boolean includeDiskFiles) {
    int childCount = pager.getChildCount();
    for (int index = 0; index < childCount; index++) {
      View child = pager.getChildAt(index);
        if (child instanceof WebView) {
            WebView webview = (WebView) child;
            webview.clearCache(includeDiskFiles);
            return;
          }
    }
  }

  /**
   * Affects only WebViews attached as pager children at the time of the call.
   */
  public void destroyWebViews() {
    int childCount = pager.getChildCount();
    // Backwards, so removing a child does not shift the ones still to be visited.
    for (int index = childCount - 1; index >= 0; index--) {
      View child = pager.getChildAt(index);
      if (child instanceof WebView) {
        pager.removeView(child);
        ((WebView)child).destroy();
      }
    }
  }

  public int currentPageIndex() {
    int position = pager.getCurrentItem();
    // Converts back to the logical index; for example, pager item 7 becomes 440005. Then the
    // right-to-left mirror is undone, as in onPageSelected.
    if (virtualPaging) position += (virtualOffset - 2);
    if (host.rtl) position = (pageCount - 1) - position;
    return position;
  }

  /**
   * Returns whatever page view holds focus, which may be any page type or null.
   */
  public View getFocusedView() {
	    return  	pager.getFocusedChild();
	  }
}
