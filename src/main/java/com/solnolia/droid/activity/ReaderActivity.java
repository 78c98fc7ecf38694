/*
 * Shows a stored document chapter by chapter in a WebView, either as paged CSS columns or as
 * vertical scrolling, and turns gestures, bar buttons and page-script callbacks into chapter
 * changes, annotations and selection actions. onStart calls setupReader and then reloadDocument.
 * reloadDocument loads the chapter file. onPageFinished then injects the reader script,
 * stylesheet, annotations and section anchors, and calls applyStyles, which measures the laid-out
 * chapter and sets page counts on the navigator and container. A CountDownLatch created just
 * before applyStyles is counted down at the end of that measurement, so that SectionsAwaiter can
 * reveal the page and its bars. The navigator holds the shared reading state (chapter, spine,
 * page, and position as a 0 to 1 fraction); onPause stores it per document and setupReader
 * restores it.
 */
package com.solnolia.droid.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ActionMode;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.cover.Book;
import com.solnolia.droid.cover.Chapter;
import com.solnolia.droid.preferences.DocumentPreferences;
import com.solnolia.droid.preferences.GeneralPreferences;
import com.solnolia.droid.util.DeviceUtils;
import com.solnolia.droid.util.FileUtils;
import com.solnolia.droid.util.IntArrays;
import com.solnolia.droid.util.TextUtil;
import com.solnolia.droid.util.location.LocationHelper;
import com.solnolia.droid.util.Logger.Analytics;
import com.solnolia.droid.util.Logger.AppLog;
import com.solnolia.droid.activity.fragment.AnimatedFragment;
import com.solnolia.droid.activity.fragment.NoteFragment;
import com.solnolia.droid.data.model.YomuAnnotation;
import com.solnolia.droid.data.model.YomuAnnotationState;
import com.solnolia.droid.data.model.YomuDocument;
import com.solnolia.droid.view.IndicatorView;
import com.solnolia.droid.view.NavigationListener;
import com.solnolia.droid.view.ReaderContainerView;
import com.solnolia.droid.view.ReaderNavbarView;
import com.solnolia.droid.view.ReaderNavigatorView;
import com.solnolia.droid.view.ReaderWebView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReaderActivity extends BaseActivity
  implements AnimatedFragment.FragmentCallbacks, NavigationListener
{
  /**
   * Loaded in onCreate together with book and preferences. All three stay null when the intent
   * carries no positive document id or loading throws.
   */
  protected YomuDocument document;
  protected Book book;
  protected DocumentPreferences preferences;

  /**
   * Read once in onCreate. When true, the activity runs immersive, listens for system UI changes
   * and sizes pages to the real display.
   */
  protected boolean fullscreen;
  protected boolean locationEnabled;

  private FrameLayout readerLayout;
  LinearLayout wrapper;
  ReaderContainerView container;
  ReaderNavbarView navbar;
  ReaderNavigatorView navigator;
  private IndicatorView indicator;
  private RelativeLayout noteLayout;
  private ProgressBar loader;

  private ReaderWebView webView;

  /**
   * Set 1200 ms after each system UI change to mirror the "showing" state. dispatchTouchEvent
   * re-applies immersive flags only while it is false.
   */
  private boolean uiTransitioning;

  /**
   * The size that the page layout and page counts are computed against. It is the real display
   * size in fullscreen, and the measured reader layout size otherwise.
   */
  private float screenWidth;
  private float screenHeight;
  /**
   * Captured once by the global layout listener in onCreate, and zero until then. setupReader uses
   * it only when both values are positive.
   */
  private float measuredWidth;
  private float measuredHeight;

  /**
   * Set when the page script reports a tapped annotation and cleared in onDestroyActionMode. While
   * it is non-null, further taps are ignored and page navigation is disabled.
   */
  private YomuAnnotation selectedAnnotation;

  /**
   * Holds a PagingMode constant chosen by applyTheme. Every branch that tests it for PAGE treats
   * any other value as scrolling.
   */
  private int pagingMode;

  private LocationHelper locationHelper;

  /**
   * True when the load was triggered by a preference change. SectionsAwaiter reads and clears it,
   * and then only re-shows the page instead of replaying the bar reveal.
   */
  boolean reloading;
  /**
   * Replaced before every applyStyles in onPageFinished, and counted down when that call's
   * measurement callback finishes.
   */
  CountDownLatch sectionsLatch;

  /**
   * Set by onPastStart so that the previous chapter opens on its last page. The next paged
   * measurement uses it once, and both branches clear it.
   */
  private boolean wrapToEnd;
  /**
   * Anchor to jump to after the next measurement. It is set by openChapter for sub-sections or by
   * in-book links, and cleared after every measurement.
   */
  private String sectionId;

  private View.OnSystemUiVisibilityChangeListener systemUiListener =
    new View.OnSystemUiVisibilityChangeListener()
    {
      @Override
      public final void onSystemUiVisibilityChange(int visibility)
      {
        // Only fullscreen mode reacts. In that mode a non-zero flag set means the system bars are
        // hidden, which this code treats as showing the reader bars.
        if (ReaderActivity.this.fullscreen)
        {
          boolean showing = (visibility != View.SYSTEM_UI_FLAG_VISIBLE);

          ViewGroup.MarginLayoutParams layoutParams =
            (ViewGroup.MarginLayoutParams) ReaderActivity.this.navbar.getLayoutParams();

          // With the system bars gone, the navbar sits flush at the top. When they return, the
          // navbar is pushed down by the status bar height so it doesn't sit under it, and both
          // reader bars are hidden.
          if (showing)
          {
            layoutParams.setMargins(layoutParams.leftMargin, 0,
              layoutParams.leftMargin, 0);
            ReaderActivity.this.navbar.setLayoutParams(layoutParams);
            ReaderActivity.this.navbar.setVisibility(View.VISIBLE);

            ReaderActivity.this.navigator.setVisibility(View.VISIBLE);
          }
          else
          {
            int height = ReaderActivity.this.getStatusBarHeight();

            layoutParams.setMargins(layoutParams.leftMargin, height,
              layoutParams.leftMargin, 0);
            ReaderActivity.this.navbar.setLayoutParams(layoutParams);
            ReaderActivity.this.navbar.setVisibility(View.INVISIBLE);

            ReaderActivity.this.navigator.setVisibility(View.INVISIBLE);
          }

          // The flag changes only after 1200 ms. A touch during a system bar change therefore
          // doesn't immediately re-apply the immersive flags and fight the transition.
          new Handler().postDelayed(new Runnable()
          {
            @Override
            public final void run()
            {
              ReaderActivity.this.uiTransitioning = showing;
            }
          }, 1200);
        }
      }
    };

  /**
   * true applies immersive flags, which hide the status and navigation bars while the layout stays
   * full size beneath them. false clears every flag. Outside fullscreen it does nothing.
   */
  void setSystemUi(boolean visible)
  {
    if (fullscreen) {
      View decorView = getWindow().getDecorView();

      if (visible) {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_FULLSCREEN |
          View.SYSTEM_UI_FLAG_IMMERSIVE);
      } else {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      }
    }
  }

  /**
   * Re-hides the system bars after a delay, for example after an action mode or a share chooser
   * has shown them.
   */
  private void showUiAfterDelay(int delay)
  {
    if (fullscreen) {
      new Handler().postDelayed(new Runnable() {
        public final void run() {
          ReaderActivity.this.setSystemUi(true);
        }
      }, delay);
    }
  }

  /**
   * Needs a loaded book. If it isn't loaded, the loader is shown and CacheTask loads the book in
   * the background; on success CacheTask calls this method again.
   */
  private void setupReader()
  {
    if (book.loaded)
    {
      Display display = getWindowManager().getDefaultDisplay();
      Point size = new Point();
      // getRealSize includes the system bar areas, which immersive mode draws over.
      display.getRealSize(size);
      screenWidth = size.x;
      screenHeight = size.y;
      // Outside fullscreen, the layout size measured in onCreate replaces the display size once
      // the layout listener has stored positive values.
      if ((!fullscreen) && (measuredWidth > 0.0F) && (measuredHeight > 0.0F))
      {
        screenWidth = measuredWidth;
        screenHeight = measuredHeight;
      }
      navbar.setup(document);
      navigator.setup(book);

      // applyTheme sets pagingMode here, before applyStyles later reads it.
      applyTheme();

      // Restores what onPause saved. reloadDocument then opens whichever chapter the navigator now
      // holds, with chapter 0 as the default.
      int chapter = preferences.getInt("reader_chapter", 0);
      float position = preferences.getFloat("reader_position");
      navigator.setChapter(chapter);
      navigator.setPosition(position);
    }
    else
    {
      setLoading(true);
      new CacheTask().execute(new Book[] { book });
    }
  }

  /**
   * Reads paging and theme preferences and compares them case-insensitively with tag strings.
   * Anything other than the page tag counts as scroll, and anything other than the night tag
   * counts as day. Both bars and the paper background are then restyled to match.
   */
  private void applyTheme()
  {
    int theme;
    Resources resources = getResources();

    String paging_setting = preferences.getString("preference_paging",
      resources.getString(R.string.preference_paging_default));

    this.pagingMode = (paging_setting.equalsIgnoreCase(
      resources.getString(R.string.tag_paging_page)) ? PagingMode.PAGE :
      PagingMode.SCROLL);

    String theme_setting = preferences.getString("preference_mode",
      resources.getString(R.string.preference_mode_default));

    theme = (theme_setting.equalsIgnoreCase(
      resources.getString(R.string.tag_mode_night)) ? ThemeMode.NIGHT :
      ThemeMode.DAY);

    Resources navbarResources = navbar.getResources();
    // In page mode both bars become transparent over the text columns. Scroll mode gives them an
    // opaque day or night bar because text scrolls beneath them.
    navbar.setBackground(this.pagingMode == PagingMode.SCROLL
      ? theme == ThemeMode.NIGHT ? navbarResources.getDrawable(R.drawable.bar_night) : navbarResources.getDrawable(R.drawable.bar_day)
      : navbarResources.getDrawable(R.drawable.transparent));
    // Night mode halves the alpha of the bar labels and buttons.
    float navbar_alpha = theme == ThemeMode.NIGHT ? 0.5F : 1.0F;
    navbar.title.setAlpha(navbar_alpha);
    navbar.infoButton.setAlpha(navbar_alpha);
    navbar.libraryButton.setAlpha(navbar_alpha);

    Resources navigatorResources = navigator.getResources();
    navigator.barPaint.setColor(theme == ThemeMode.NIGHT ? Color.argb(210, 45, 45, 45) : Color.argb(210, 225, 225, 225));
    navigator.selectedBarPaint.setColor(theme == ThemeMode.NIGHT ? Color.argb(210, 90, 90, 90) : Color.argb(210, 180, 180, 180));
    navigator.progressPaint.setColor(theme == ThemeMode.NIGHT ? Color.argb(210, 60, 60, 60) : Color.argb(210, 90, 90, 90));
    navigator.setBackground(this.pagingMode == PagingMode.SCROLL
      ? theme == ThemeMode.NIGHT ? navigatorResources.getDrawable(R.drawable.bar_night) : navigatorResources.getDrawable(R.drawable.bar_day)
      : navigatorResources.getDrawable(R.drawable.transparent));
    float navigator_alpha = theme == ThemeMode.NIGHT ? 0.5F : 1.0F;
    navigator.chapterText.setAlpha(navigator_alpha);
    navigator.previousButton.setAlpha(navigator_alpha);
    navigator.nextButton.setAlpha(navigator_alpha);

    if (theme == ThemeMode.NIGHT)
      this.readerLayout.setBackground(ContextCompat.getDrawable(this,
        R.drawable.paper_night));
    else
      this.readerLayout.setBackground(ContextCompat.getDrawable(this,
        R.drawable.paper_day));
  }

  /**
   * Hides the page until SectionsAwaiter shows it again, and reads the file of the navigator's
   * current chapter only after the web view's afterUnload callback. It does nothing while the book
   * is unloaded, because CacheTask calls it again after loading.
   */
  private void reloadDocument(boolean reloading)
  {
    this.reloading = reloading;

    // The flag is stored even when the book isn't loaded yet, so a later load still knows whether
    // this was a preference reload.
    if (this.book.loaded)
    {
      this.wrapper.setVisibility(View.INVISIBLE);

      this.webView.afterUnload(new ReaderWebView.ScriptCallback()
      {
        public final void onScriptResult(String result, boolean success)
        {
          try
          {
            Chapter chapter = ReaderActivity.this.book
              .getChapter(ReaderActivity.this.navigator.getChapter());
            String baseUrl = ReaderActivity.this.book.baseUri;

            String content = FileUtils.readText(new File(chapter.path));

            // Line breaks become spaces, and references one directory up point into the book base
            // instead. For example, with base B, src="../img/a.png" becomes src="Bimg/a.png". Any
            // other relative path is left as written.
            content = content.replace("\n", " ").replace("\r", " ")
              .replace("src=\"../", "src=\"" + baseUrl);

            ReaderActivity.this.webView.loadDataWithBaseURL(baseUrl, content,
              "text/html", "utf-8", null);
          }
          catch (Exception e)
          {
            // A missing chapter or file is only logged, and the wrapper stays hidden.
            AppLog.logError("ReaderActivity", "load", e);
          }
        }
      });
    }
  }

  /**
   * Builds three strings from preferences and dimensions (page size, body style and CSS class
   * list) and passes them to the script's refresh. After 180 ms it measures the document and
   * configures the navigator, web view and container for paged or scroll reading. It needs the
   * reader script already injected, which onPageFinished ensures. Every measurement counts down
   * sectionsLatch if one exists.
   */
  private void applyStyles()
  {
    Resources resources = getResources();
    boolean is_tablet = resources.getBoolean(R.bool.device_tablet);
    boolean is_landscape = resources.getBoolean(R.bool.device_landscape);

    String device = (is_tablet ? resources.getString(R.string.tag_tablet) : resources
      .getString(R.string.tag_mobile));

    String theme_name = (this.preferences.getBoolean("preference_yomu", resources
      .getBoolean(R.bool.preference_yomu_default)) ? resources.getString(R.string.tag_theme) : resources
      .getString(R.string.tag_publisher));

    String font = this.preferences.getString("preference_theme", resources
      .getString(R.string.preference_theme_default));

    String size = this.preferences.getString("preference_size", resources
      .getString(R.string.preference_size_default));

    String align = this.preferences.getString("preference_align", resources
      .getString(R.string.preference_align_default));

    String paging = this.preferences.getString("preference_paging", resources
      .getString(R.string.preference_paging_default));

    String mode = this.preferences.getString("preference_mode", resources
      .getString(R.string.preference_mode_default));

    // Column width starts at the medium dimension and follows the size preference. Only the scroll
    // style uses it, as a max-width.
    int max_width = R.dimen.reader_mwidth_m;

    if (size.equalsIgnoreCase(resources.getString(R.string.tag_size_small)))
      max_width = R.dimen.reader_mwidth_s;
    else if (size.equalsIgnoreCase(resources.getString(R.string.tag_size_large)))
      max_width = R.dimen.reader_mwidth_l;
    else if (size.equalsIgnoreCase(resources.getString(R.string.tag_size_extralarge)))
      max_width = R.dimen.reader_mwidth_xl;

    float root_em = resources.getDimension(R.dimen.reader_rem);
    final float head_height = resources.getDimension(R.dimen.reader_head);
    final float head_offset = resources.getDimension(R.dimen.reader_head_offset);
    final float foot_height = resources.getDimension(R.dimen.reader_foot);
    final float foot_offset = resources.getDimension(R.dimen.reader_foot_offset);
    float side_margin = resources.getDimension(R.dimen.reader_inset);
    float column_width = resources.getDimension(max_width);
    final float column_gap = resources.getDimension(R.dimen.reader_gutter);
    float layout_width;

    // Tablets in landscape get two columns. For example, with screenWidth 2048 and gutter 40, each
    // column is (2048 − 120) × 0.5 = 964 px. Otherwise there is one column of screenWidth minus
    // two gutters.
    if ((is_tablet) && (is_landscape))
      layout_width = (this.screenWidth - column_gap * 3.0F) * 0.5F;
    else
      layout_width = this.screenWidth - column_gap * 2.0F;

    // The text band left between the header and footer areas.
    float layout_height = this.screenHeight - head_height - foot_height - head_offset -
      foot_offset;
    final float scroll_indent = resources.getDimension(R.dimen.reader_pull);
    // Locale.US keeps a dot as the decimal separator in every %f, which CSS and the script expect.
    String page_size = String.format(Locale.US,
      "width:%fpx; height:%fpx; padding:0; margin:0;", new Object[] {
      Float.valueOf(this.screenWidth), Float.valueOf(this.screenHeight)
    });
    String style;
    // Page mode fixes the height and lets CSS columns grow the chapter sideways, with head and
    // foot bands as vertical padding. Scroll mode centres a width-limited column that grows
    // downward.
    if (this.pagingMode == PagingMode.PAGE) {
      style = String.format(Locale.US,
        "height:%fpx; padding:%fpx %fpx %fpx %fpx; margin:0; -webkit-column-width:%fpx; -webkit-column-gap:%fpx;",
        new Object[] {
        Float.valueOf(layout_height),

        Float.valueOf(head_height + head_offset),
        Float.valueOf(column_gap),
        Float.valueOf(foot_height + foot_offset),
        Float.valueOf(column_gap),

        Float.valueOf(layout_width),
        Float.valueOf(column_gap)
      });
    }
    else {
      style = String.format(Locale.US,
        "max-width:%fpx; min-height:%fpx; padding:%fpx %fpx %fpx %fpx; margin:0 auto;",
        new Object[] {
        Float.valueOf(column_width),
        Float.valueOf(layout_height),

        Float.valueOf(head_height + head_offset),
        Float.valueOf(side_margin),
        Float.valueOf(foot_height + foot_offset),
        Float.valueOf(side_margin)
      });
    }

    // One class per preference, separated by spaces, so the stylesheet can match each combination.
    String css_class = String.format(Locale.US, "%s %s %s %s %s %s %s", new Object[] { device,
      theme_name, font, size, align, paging, mode });

    this.webView.resetPageSize();

    // Values are placed inside single-quoted script arguments.
    String doc_call = String.format(Locale.US, "refresh('%f', '%s', '%s', '%s')", new Object[] {
      Float.valueOf(root_em), page_size, style, css_class
    });

    this.webView.runScriptWithCallback(doc_call, new ReaderWebView.ScriptCallback()
    {
      public final void onScriptResult(String result, boolean success) {
        long delay;
        String doc_call;
        // Both modes wait 180 ms before measuring. Page mode measures total width and scroll mode
        // measures total height.
        if (ReaderActivity.this.pagingMode == PagingMode.PAGE)
        {
          doc_call = "doc_width()";
          delay = 180L;
        }
        else
        {
          doc_call = "doc_height()";
          delay = 180L;
        }

        final boolean horizontal = (ReaderActivity.this.pagingMode == PagingMode.PAGE);
        ReaderActivity.this.webView.runScriptDelayed(doc_call,
          new ReaderWebView.ScriptCallback()
        {
          public final void onScriptResult(String result, boolean success) {
            if (horizontal)
            {
              // One page step is a screen minus one gutter, because each column carries one gutter
              // beside it.
              int page_width = (int)(ReaderActivity.this.screenWidth - column_gap);

              // The screen width is passed as the fallback measure, which yields a single page.
              int doc_measure = parseIntOrDefault(result,
                (int)ReaderActivity.this.screenWidth);

              // Example: screenWidth 1080 and gutter 40 give page_width 1040. A measured width of
              // 3000 gives a ratio of 2.88, so 3 pages. Then scroll_width = 3 × 1040 − (3000 − 40)
              // = 160, and the web view becomes 3160 px wide, a whole number of page steps plus
              // one gutter. Rounding folds a tail under half a page into the count, and Math.max
              // keeps at least one page.
              float page_ratio = (float)doc_measure / page_width;
              int document_pages = Math.max(1, Math.round(page_ratio));
              int scroll_width = (int)(document_pages * page_width -
                (doc_measure - column_gap));
              int last_scroll_width = doc_measure + scroll_width;

              float global_position = ReaderActivity.this.navigator.getPosition();

              // The stored fraction picks the page. For example, 0.5 of 3 pages gives (int) 1.5 =
              // page 1. The fraction itself is kept as it was.
              int page = (int)(global_position * document_pages);
              float position = global_position;

              // Wrapping lands on the last page; for 3 pages that is page 2 at position 2/3. The
              // flag is cleared either way, so only one load wraps.
              if (ReaderActivity.this.wrapToEnd)
              {
                page = document_pages - 1;
                position = (float)page / document_pages;
              }
              ReaderActivity.this.wrapToEnd = false;

              ReaderActivity.this.navigator.setPages(document_pages);
              ReaderActivity.this.navigator.setPage(page);
              ReaderActivity.this.navigator.setPosition(position);

              // The web view is made as wide as all pages and stops scrolling itself. The
              // container scrolls it one page_width at a time.
              ReaderActivity.this.webView.setPageSize(last_scroll_width,
                (int)ReaderActivity.this.screenHeight);
              ReaderActivity.this.webView.setScrollable(false);
              ReaderActivity.this.webView.requestLayout();

              // The wrapper padding on both sides gives the container room for the pull gesture
              // past the first and last page. The container is given the same pull so its scroll
              // offsets account for it.
              ReaderActivity.this.wrapper.setPadding((int)scroll_indent, 0,
                (int)scroll_indent, 0);
              ReaderActivity.this.wrapper.requestLayout();

              ReaderActivity.this.container.setPages(document_pages);
              ReaderActivity.this.container.setPage(page);
              ReaderActivity.this.container.setPageWidth(page_width);
              ReaderActivity.this.container.setScrollPull((int)scroll_indent);
              ReaderActivity.this.container.setScrollable(true);
              ReaderActivity.this.container.setBand((int)(head_height + head_offset),
                (int)(foot_height + foot_offset));
              ReaderActivity.this.container.requestLayout();

              // A pending anchor is located 240 ms later, after the new page size has been laid
              // out. The values it needs are copied into finals because sectionId is cleared
              // below.
              if (ReaderActivity.this.sectionId != null)
              {
                final int target_pages = document_pages;
                final int scroll_page_size = last_scroll_width;
                final String target_section = ReaderActivity.this.sectionId;

                String section_call = String.format(Locale.US, "section_pos_x('%s')",
                        new Object[] { ReaderActivity.this.sectionId });
                ReaderActivity.this.webView.runScriptDelayed(section_call,
                  new ReaderWebView.ScriptCallback()
                {
                  public final void onScriptResult(String result, boolean success) {
                    // A negative result means the anchor wasn't found, and the position from the
                    // stored fraction stays.
                    float doc_pos =
                      parseFloatOrDefault(result);

                    if (doc_pos >= 0.0F) {
                      // Example: an anchor at x 2100 in a 3160-wide document of 3 pages gives
                      // floor(2100 / 3160 × 3) = floor(1.99) = page 1, at position 1/3. The
                      // container then scrolls to 1 × pageWidth + scrollPull, so the padding on
                      // the left is skipped.
                      int target_page = (int)Math.floor(doc_pos / scroll_page_size *
                        target_pages);
                      float position = (float)target_page / target_pages;

                      ReaderActivity.this.navigator.setPosition(position);
                      ReaderActivity.this.navigator.setPage(target_page);

                      ReaderContainerView view = ReaderActivity.this.container;
                      view.page = target_page;
                      view.scrollTo(target_page * view.pageWidth + view.scrollPull, 0);

                      // When the anchor names a known section of this spine file, the navigator
                      // switches to it. Otherwise the script is asked which section the new
                      // position falls in.
                      Chapter chapter = ReaderActivity.this.book.
                        findChapter(ReaderActivity.this.navigator.getSpine(), target_section);
                      if (chapter != null)
                        ReaderActivity.this.navigator.setChapter(chapter.index);
                      else
                        ReaderActivity.this.syncPagingPosition();
                    }
                  }
                }
                , 240);
            }
          }
            else
            {
              // The screen height is passed as the fallback measure, which yields a single page.
              int doc_measure = parseIntOrDefault(result, (int)ReaderActivity.this.screenHeight);

              // Scroll mode counts screens: a height of 4000 on a 1920 screen gives ceil(2.08) = 3
              // pages. With position 0.4, the page is (int) 1.2 = 1.
              int document_pages = (int)Math.ceil(doc_measure / ReaderActivity.this.screenHeight);

              float position = ReaderActivity.this.navigator.getPosition();

              int page = (int)(position * document_pages);

              ReaderActivity.this.wrapToEnd = false;
              ReaderActivity.this.navigator.setPages(document_pages);
              ReaderActivity.this.navigator.setPage(page);
              ReaderActivity.this.navigator.setPosition(position);

              // The web view keeps screen size and scrolls itself. The container is reduced to a
              // single page with no pull and no scrolling of its own.
              ReaderActivity.this.webView.setPageSize((int)ReaderActivity.this.screenWidth,
                (int)ReaderActivity.this.screenHeight);
              ReaderActivity.this.webView.setScrollable(true);
              ReaderActivity.this.webView.requestLayout();

              ReaderActivity.this.wrapper.setPadding(0, 0, 0, 0);
              ReaderActivity.this.wrapper.requestLayout();

              ReaderActivity.this.container.setPages(1);
              ReaderActivity.this.container.setPage(0);
              ReaderActivity.this.container.setPageWidth((int)ReaderActivity.this.
                screenWidth);
              ReaderActivity.this.container.setScrollPull(0);
              ReaderActivity.this.container.setScrollable(false);
              ReaderActivity.this.container.setBand((int)(head_height + head_offset),
                (int)(foot_height + foot_offset));
              ReaderActivity.this.container.requestLayout();

              // Restores the scroll offset from the fraction. For example, 0.4 × 3 × 1920 = 2304
              // px is passed to the script's shift.
              int offset_y = (int)(ReaderActivity.this.navigator.getPosition() * document_pages *
                ReaderActivity.this.screenHeight);
              String shift_call = String.format(Locale.US, "shift(%d,%d)",
                      new Object[] { Integer.valueOf(0),
                      Integer.valueOf(offset_y) });

              ReaderActivity.this.webView.runRdrCall(shift_call);

              if (ReaderActivity.this.sectionId != null)
              {
                final int target_pages = document_pages;
                final String target_section = ReaderActivity.this.sectionId;

                // The top padding is subtracted so that the anchor lands just below the header
                // band rather than under it.
                final float page_offset = head_height + head_offset;

                String section_call = String.format(Locale.US, "section_pos_y('%s')",
                        new Object[] { ReaderActivity.this.sectionId });
                ReaderActivity.this.webView.runScriptDelayed(section_call,
                  new ReaderWebView.ScriptCallback()
                {
                  public final void onScriptResult(String result, boolean success) {
                    float doc_pos = parseFloatOrDefault(result);

                    if (doc_pos >= 0.0F)
                    {
                      // Example: an anchor at y 2500, with offset 120, 3 pages and height 1920,
                      // gives position 2380 / 5760 ≈ 0.413. That makes the page round(1.24) = 1
                      // and the shift 2380 px.
                      float position = (doc_pos - page_offset) /
                        (target_pages * ReaderActivity.this.screenHeight);
                      int target_page = Math.round(target_pages * position);
                      ReaderActivity.this.navigator.setPosition(position);
                      ReaderActivity.this.navigator.setPage(target_page);

                      final float shift_y = position * target_pages * ReaderActivity.this.screenHeight;

                      String shift_call = String.format(Locale.US, "shift(%d,%d)",
                              new Object[] { Integer.valueOf(0),
                              Integer.valueOf((int)shift_y) });

                      // The section lookup waits for the shift to complete, so a fallback position
                      // query sees the new offset.
                      ReaderActivity.this.webView.runScriptWithCallback(shift_call,
                        new ReaderWebView.ScriptCallback()
                      {
                        public final void onScriptResult(String result, boolean success) {
                          Chapter chapter = ReaderActivity.this.book.
                            findChapter(ReaderActivity.this.navigator.getSpine(), target_section);

                          if (chapter != null)
                            ReaderActivity.this.navigator.setChapter(chapter.index);
                          else
                            ReaderActivity.this.syncPagingPosition();
                        }
                      }
                      );
                    }
                  }
                }
                , 240);
              }
            }

            // Cleared right after scheduling, because each jump callback already holds its own
            // copy of the anchor.
            ReaderActivity.this.sectionId = null;

            // Counted down whether or not a section jump is still pending, so the page can be
            // revealed before the jump finishes. A latch already at zero, as when the annotations
            // receiver re-measures, is unaffected.
            if (ReaderActivity.this.sectionsLatch != null) {
              ReaderActivity.this.sectionsLatch.countDown();
            }
          }
        }
        , (int)delay);
      }
    });
  }

  /**
   * Hides the page indicator until SectionsAwaiter restores it, then stores the chapter and
   * position in the navigator before reloading, because reloadDocument and applyStyles read them
   * from there.
   */
  private void openChapter(int chapter, float position)
  {
    Analytics.trackEvent("Reader", "Chapter", String.format(Locale.US, "%d", new Object[] { Integer.valueOf(chapter) }));

    this.navigator.setPageHidden(true);
    this.navigator.setChapter(chapter);
    this.navigator.setPosition(position);
    this.navigator.refresh();
    // subIndex > 0 marks a heading inside a shared spine file, so its anchor becomes the jump
    // target. An anchor already chosen by an in-book link is kept.
    if ((this.book.getChapter(chapter).subIndex > 0) && (this.sectionId == null)) {
      this.sectionId = this.book.getChapter(chapter).anchor;
    }
    reloadDocument(false);
  }

  /**
   * Opens the following chapter at its start. The returned flag tells onPastEnd whether a chapter
   * change happened.
   */
  private boolean goNextChapter()
  {
    boolean has_next = this.navigator.hasNext();

    if (has_next) {
      int next_chapter = this.navigator.getChapter() + 1;
      openChapter(next_chapter, 0.0F);
    }
    return has_next;
  }

  /**
   * Opens the preceding chapter at position 0. With wrapToEnd set by onPastStart, the measurement
   * then moves it to the last page.
   */
  private boolean goPreviousChapter()
  {
    boolean has_previous = this.navigator.hasPrevious();

    if (has_previous) {
      int previous_chapter = this.navigator.getChapter() - 1;
      openChapter(previous_chapter, 0.0F);
    }
    return has_previous;
  }

  /**
   * Only spine files with more than one section heading are synchronised. The script is asked
   * which section id lies at the current position; for example, page mode sends
   * "paging_h(0.500000)". The quotes around the result are stripped, and an empty or unknown id
   * leaves the chapter unchanged.
   */
  private void syncPagingPosition()
  {
    boolean should_sync = this.navigator.sections > 1;

    if (should_sync) {
      String paging_mode = this.pagingMode == PagingMode.SCROLL ? "v" : "h";

      String paging_call = String.format(Locale.US, "paging_%s(%f)", new Object[] { paging_mode, Float.valueOf(this.navigator.getPosition()) });
      this.webView.runScriptWithCallback(paging_call, new ReaderWebView.ScriptCallback()
      {
        public final void onScriptResult(String result, boolean success) {
          if (success) {
            String doc_id = result != null ? result.replace("\"", "") : "";
            if (doc_id.length() > 0)
            {
              Chapter section = ReaderActivity.this.book.
                findChapter(ReaderActivity.this.navigator.getSpine(), doc_id);

              if (section != null) {
                ReaderActivity.this.navigator.setChapter(section.index);
                ReaderActivity.this.navigator.redraw();
              }
            }
          }
        }
      });
    }
  }

  /**
   * Rebuilds the annotation's saved selection JSON, with the text's double quotes, single quotes,
   * newlines and tabs replaced by placeholder tokens. That lets the JSON sit inside a
   * single-quoted script argument. Offsets are read with getString whether they were stored as
   * numbers or strings. Any JSON error is only logged, and the annotation isn't drawn.
   */
  private void injectAnnotation(YomuAnnotation annotation)
  {
    try
    {
      String ident = annotation.getIdent();
      String type = annotation.getType();
      YomuAnnotationState annotationState = annotation.getAnnotationState();
      String selection = annotationState.getSelection();
      String style = annotationState.getStyle();

      JSONObject annotation_json = new JSONObject(selection);
      String text_safe = annotation_json.getString("text").replace("\"", "slrp_dq").replace("'", "slrp_sq").replace("\n", "slrp_nl").replace("\t", "slrp_tb");

      JSONObject annotation_state = new JSONObject();
      annotation_state.put("text", text_safe);
      annotation_state.put("start_xpath", annotation_json.getString("start_xpath"));
      annotation_state.put("start_offset", annotation_json.getString("start_offset"));
      annotation_state.put("end_xpath", annotation_json.getString("end_xpath"));
      annotation_state.put("end_offset", annotation_json.getString("end_offset"));

      String annotation_properties = annotation_state.toString();
      String annotation_call = String.format(Locale.US, "annotation('%s','%s','%s','%s')", new Object[] { ident, type, annotation_properties, style });

      this.webView.runRdrCall(annotation_call);
    }
    catch (Exception e)
    {
      AppLog.logError("ReaderActivity", "annotation add", e);
    }
  }

  /**
   * The note editor receives only the annotation's database id. The navigator is hidden and the
   * note layout shown until onFragmentChange reports the fade-out.
   */
  private void showNoteFragment(YomuAnnotation annotation)
  {
    Fragment fragment = new NoteFragment();

    Bundle params = new Bundle();
    params.putLong("ARG_ANNOTATION", annotation.dbID());
    fragment.setArguments(params);

    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.setCustomAnimations(R.animator.fade_in,
      R.animator.fade_out, R.animator.fade_in,
      R.animator.fade_out);

    this.navigator.setVisibility(View.INVISIBLE);

    this.noteLayout.setVisibility(View.VISIBLE);
    fragmentTransaction.replace(R.id.reader_note, fragment);
    // Going on the back stack lets back, onDismiss and onPause close the note by popping it.
    fragmentTransaction.addToBackStack(null);
    fragmentTransaction.commit();
  }

  /**
   * The action is matched against the same resource strings that onCopy, onShare and onSearch send
   * to the script, which echoes them back through ReaderJsInterface.selection. Actions that match
   * none of them are ignored.
   */
  private void handleSelectionAction(String action, String text)
  {
    Resources resources = YomuApp.getAppResources();

    if (action.equals(resources.getString(R.string.selection_copy))) {
      Resources activityResources = getResources();
      String title = activityResources.getString(R.string.context_annotation);

      boolean copy_success = DeviceUtils.copyToClipboard(title, TextUtil.clean(text));
      if (copy_success) {
        String message = activityResources.getString(R.string.context_copy_done);
        // The confirmation toast waits 600 ms, letting the selection UI close first.
        new Handler().postDelayed(new ToastRunnable(this, message), 600L);
      }
    } else if (action.equals(resources.getString(R.string.selection_share))) {
      Resources activityResources = getResources();
      // For example, the shared text reads "selected words" - Author, Title.
      String share_text = String.format(Locale.US, "\"%s\" - %s, %s", new Object[] { TextUtil.clean(text), this.document
        .getAuthor(), this.document.getTitle() });

      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, share_text);

      startActivity(Intent.createChooser(sendIntent, activityResources.getString(R.string.share_chooser)));
    } else if (action.equals(resources.getString(R.string.selection_search))) {
      String toSearch = TextUtil.clean(text);

      // The cleaned text is URI-encoded into the query, and whichever app handles ACTION_VIEW
      // opens it.
      Uri uri = Uri.parse(String.format(Locale.US, "http://www.google.com/#q=%s", new Object[] { Uri.encode(toSearch) }));

      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(intent);
    }
  }

  /**
   * Reads the whole asset with a single read into a buffer sized by available(), and decodes it
   * with the platform default charset. It returns null when opening or reading throws, or when
   * nothing was read.
   */
  private String readAsset(String filename)
  {
    String content = null;
    try {
      InputStream is = getAssets().open(filename);
      int size = is.available();
      byte[] buffer = new byte[size];
      int read = is.read(buffer);
      is.close();
      if (read > 0)
        content = new String(buffer);
    }
    catch (Exception e)
    {
    }
    return content;
  }

  private void setLoading(boolean loading)
  {
    this.loader.setVisibility(loading ? View.VISIBLE : View.GONE);
  }

  @Override
  @SuppressLint("SetJavaScriptEnabled")
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Views are looked up first, because the listeners, settings and receivers registered below
    // all refer to them.
    setContentView(R.layout.activity_reader);

    this.readerLayout = findViewById(R.id.reader_layout);

    this.wrapper = findViewById(R.id.reader_wrapper);
    this.container = findViewById(R.id.reader_container);

    this.webView = findViewById(R.id.reader_web);
    this.navbar = findViewById(R.id.reader_navbar);
    this.navigator = findViewById(R.id.reader_navigator);
    this.indicator = findViewById(R.id.reader_indicator);
    this.noteLayout = findViewById(R.id.reader_note);
    this.loader = findViewById(R.id.reader_loader);

    ActionBar bar = getActionBar();
    if (bar != null) {
      bar.hide();
    }

    Resources resources = getResources();
    GeneralPreferences pref = new GeneralPreferences();
    this.fullscreen = pref.getBoolean("setting_fullscreen", resources.getBoolean(R.bool.setting_fullscreen_default));
    this.locationEnabled = pref.getBoolean("setting_location", resources.getBoolean(R.bool.setting_location_default));

    this.uiTransitioning = false;
    // Fullscreen follows system UI changes. Otherwise a one-shot layout listener records the
    // reader layout size and removes itself on its first call.
    if (this.fullscreen)
    {
      getWindow().getDecorView()
        .setOnSystemUiVisibilityChangeListener(this.systemUiListener);
    }
    else this.readerLayout.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
        public final void onGlobalLayout() {
          ReaderActivity.this.readerLayout.getViewTreeObserver().
          removeOnGlobalLayoutListener(this);
          ReaderActivity.this.measuredWidth = ReaderActivity.this.readerLayout.
          getMeasuredWidth();
          ReaderActivity.this.measuredHeight = ReaderActivity.this.readerLayout.
          getMeasuredHeight();

          ReaderActivity.this.screenWidth = ReaderActivity.this.measuredWidth;
          ReaderActivity.this.screenHeight = ReaderActivity.this.measuredHeight;
        }
      }
      );

    this.navbar.setListener(this);
    // Both bars start invisible and fully transparent, and SectionsAwaiter reveals them after the
    // first chapter load.
    this.navbar.setVisibility(View.INVISIBLE);
    this.navbar.setAlpha(0.0F);

    this.navigator.setListener(this);
    this.navigator.setVisibility(View.INVISIBLE);
    this.navigator.setAlpha(0.0F);

    this.container.setListener(this);

    this.wrapper.setVisibility(View.INVISIBLE);

    WebSettings settings = this.webView.getSettings();
    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

    settings.setDefaultTextEncodingName("utf-8");
    settings.setJavaScriptEnabled(true);
    // File access is allowed so that chapter files and book resources resolve against the file
    // base URL, while file pages can't read other files or content providers.
    settings.setAllowFileAccess(true);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setAllowContentAccess(false);

    settings.setLoadsImagesAutomatically(true);
    settings.setLoadWithOverviewMode(false);
    settings.setUseWideViewPort(false);
    settings.setSupportMultipleWindows(false);

    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);

    this.webView.setBackgroundColor(16777215);

    this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    this.webView.setScrollBarSize(4);
    this.webView.setScrollbarFadingEnabled(true);
    this.webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
    this.webView.setInitialScale(100);

    // The web view reports scroll events to this activity through NavigationListener.
    this.webView.setListener(this);

    WebChromeClient chromeClient = new ReaderChromeClient();
    this.webView.setWebChromeClient(chromeClient);

    WebViewClient webClient = new ReaderWebViewClient();
    this.webView.setWebViewClient(webClient);

    Object jsInterface = new ReaderJsInterface();
    // The page script calls annotate, annotation, selection and dlog on this bridge object by its
    // interface name.
    this.webView.addJavascriptInterface(jsInterface, ReaderJsInterface.INTERFACE);

    // The blank start page is not a file URL, so onPageFinished injects nothing for it.
    this.webView.loadUrl("about:blank");

    // A missing or non-positive id leaves document, book and preferences null.
    long document_id = getIntent().getExtras().getLong("EXTRA_DOCUMENT");
    if (document_id > 0L) {
      try {
        this.document = YomuApp.getDataCache().loadDocument(document_id);

        this.book = new Book(this.document, false);

        this.preferences = new DocumentPreferences(this.document.getIdent());
      }
      catch (Exception e) {
        AppLog.logError("ReaderActivity", "data", e);
      }

    }

    this.locationHelper = new LocationHelper(this);

    // Registered here and unregistered in onDestroy, so they live for the whole activity lifetime.
    super.registerLocalReceiver(this.preferencesReceiver, "BROADCAST_PREFERENCES");
    super.registerLocalReceiver(this.annotationsReceiver, "BROADCAST_ANNOTATIONS");
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // Runs on every start, so returning from another activity reloads the current chapter at the
    // navigator's position.
    setupReader();
    reloadDocument(false);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // commit writes synchronously, so the chapter and fraction are stored before the activity may
    // be stopped.
    SharedPreferences.Editor editor = this.preferences.edit();
    editor.putInt("reader_chapter", this.navigator.getChapter());
    editor.putFloat("reader_position", this.navigator.getPosition());
    editor.commit();

    // An open note editor is closed on pause, so the reader never resumes with the note overlay
    // showing.
    if (this.noteLayout.getVisibility() == View.VISIBLE) {
      FragmentManager fragmentManager = getFragmentManager();
      fragmentManager.popBackStack();
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    Analytics.trackScreenView("Reader");
  }

  @Override
  protected void onDestroy()
  {
    super.unregisterLocalReceiver(this.preferencesReceiver);
    super.unregisterLocalReceiver(this.annotationsReceiver);

    super.onDestroy();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    // Only touch-down is inspected, and every event still goes on to normal dispatch.
    switch (ev.getAction()) {
    case MotionEvent.ACTION_DOWN:
      if ((this.fullscreen) && (!this.uiTransitioning))
        setSystemUi(true);
      break;
    }
    return super.dispatchTouchEvent(ev);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Request code 3 comes from onInfoClicked. A chapter result wins; otherwise an annotation id
    // opens its chapter at the saved position. Only when neither opens anything, including on
    // cancel, are the immersive flags re-applied.
    switch (requestCode)
    {
    case 3:
      if (resultCode == RESULT_OK) {
        int chapter = intent
          .getIntExtra("RESULT_CHAPTER", -1);
        if (chapter >= 0) {
          openChapter(chapter, 0.0F);
          break;
        }
        long annotation_id = intent
          .getLongExtra("RESULT_ANNOTATION", -1L);
        if (annotation_id >= 0L) {
          YomuAnnotation annotation = 
            this.document.getAnnotation(annotation_id);
          if (annotation != null) {
            openChapter(annotation.getAnnotationState().getChapter(), 
              annotation.getAnnotationState().getPosition());
            break;
          }
        }
      }
      setSystemUi(true);
      break;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    // 3000 is the code used by ReaderJsInterface.annotate. The grant outcome becomes the stored
    // location setting, so a denial switches location off.
    case 3000:
      this.locationEnabled = IntArrays.isSuccess(grantResults);
      GeneralPreferences pref = new GeneralPreferences();
      pref.putBoolean("setting_location", this.locationEnabled);
    }
  }

  @Override
  public final void onDismiss()
  {
    FragmentManager fragmentManager = getFragmentManager();
    fragmentManager.popBackStack();
  }

  @Override
  public final void onFragmentChange(String fragmentType)
  {
    Analytics.trackScreenView("Reader");

    // Once the note fade has run for 450 ms, the overlay is removed, the navigator returns and the
    // system bars are hidden again.
    if (fragmentType.equalsIgnoreCase("FRAGMENT_NOTE")) {
      new Handler().postDelayed(new Runnable()
      {
        public final void run() {
          ReaderActivity.this.noteLayout.setVisibility(View.GONE);
          ReaderActivity.this.navigator.setVisibility(View.VISIBLE);
          ReaderActivity.this.setSystemUi(true);
        }
      }, 450L);
    }
  }

  @Override
  public void onBackPressed()
  {
    // Back closes the note editor first, and leaves the reader only when no fragment is stacked.
    if (getFragmentManager().getBackStackEntryCount() > 0) {
      onDismiss();
      return;
    }
    super.onBackPressed();
    finishWithTransition();
  }

  @Override
  public final void onLibraryClicked() {
    // The reading layout is hidden at once. After 30 ms the system bar flags are cleared, and 60
    // ms after that the activity finishes, so the bars are back before the exit transition.
    this.readerLayout.setVisibility(View.INVISIBLE);

    new Handler().postDelayed(new Runnable()
    {
      public final void run() {
        ReaderActivity.this.setSystemUi(false);

        new Handler().postDelayed(new Runnable()
        {
          public final void run() {
            ReaderActivity.this.finishWithTransition();
          }
        }, 60L);
      }
    }, 30L);
  }

  @Override
  public final void onInfoClicked()
  {
    Intent informationIntent = new Intent(this, InformationActivity.class);
    informationIntent.putExtra("EXTRA_DOCUMENT", this.document
      .dbID());
    // Uses request code 3, which onActivityResult handles.
    startActivityForResult(informationIntent, 3);
  }

  @Override
  public final void onChapterSelected(int chapter)
  {
    openChapter(chapter, 0.0F);
  }

  @Override
  public final void onNextClicked()
  {
    goNextChapter();
  }

  @Override
  public final void onPreviousClicked()
  {
    goPreviousChapter();
  }

  @Override
  public final boolean isNavigationEnabled()
  {
    // Page turning applies only to paged layout, and is blocked while an annotation's action mode
    // is open.
    return (this.pagingMode == PagingMode.PAGE) && (this.selectedAnnotation == null);
  }

  @Override
  public final void onPageChanged(int page)
  {
    // Converts a page to a fraction: page 2 of 5 gives 0.4.
    float position = (float)page / this.navigator.getPages();

    this.navigator.setPage(page);
    this.navigator.setPosition(position);

    syncPagingPosition();

    // The redraw waits 120 ms, letting the container's page scroll settle.
    new Handler().postDelayed(new Runnable()
    {
      public final void run() {
        ReaderActivity.this.navigator.redraw();
      }
    }, 120L);
  }

  @Override
  public final boolean onPastEnd()
  {
    // Moving past the last page opens the next chapter at its start; false means there is none.
    return goNextChapter();
  }

  @Override
  public final boolean onPastStart()
  {
    // The flag is set only when a previous chapter exists, so pulling before the first chapter
    // leaves it false.
    this.wrapToEnd = this.navigator.hasPrevious();
    return goPreviousChapter();
  }

  @Override
  public final boolean onPullNext(float factor)
  {
    // A positive factor shows the indicator at the right edge, pointing right, and passes it the
    // pull amount; zero or less hides it. When there is no next chapter, nothing changes and false
    // is returned.
    boolean has_next = this.navigator.hasNext();

    if (has_next)
      if (factor <= 0.0F)
      {
        onPullReset();
      } else {
        if (this.indicator.getVisibility() == View.GONE) {
          FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)this.indicator.getLayoutParams();

          param.gravity = Gravity.END | Gravity.CENTER_VERTICAL;

          this.indicator.setLayoutParams(param);
          this.indicator.setDirection(IndicatorView.Direction.RIGHT);
          this.indicator.setVisibility(View.VISIBLE);
        }

        this.indicator.setIndicate(factor);
      }
    return has_next;
  }

  @Override
  public final boolean onPullPrevious(float factor)
  {
    // Mirrors onPullNext on the left edge for the previous chapter.
    boolean has_previous = this.navigator.hasPrevious();

    if (has_previous)
      if (factor <= 0.0F)
      {
        onPullReset();
      } else {
        if (this.indicator.getVisibility() == View.GONE) {
          FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)this.indicator.getLayoutParams();

          param.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

          this.indicator.setLayoutParams(param);
          this.indicator.setDirection(IndicatorView.Direction.LEFT);
          this.indicator.setVisibility(View.VISIBLE);
        }

        this.indicator.setIndicate(factor);
      }
    return has_previous;
  }

  @Override
  public final void onPullReset()
  {
    if (this.indicator.getVisibility() != View.GONE)
      this.indicator.setVisibility(View.GONE);
  }

  @Override
  public final void onScrolled(int newY, int oldY)
  {
    // A 5 px dead zone keeps small jitters from toggling the navbar. Scrolling down hides it and
    // scrolling up shows it.
    if (newY > oldY + 5) {
      this.navbar.setShown(false, true);
    }
    if (newY < oldY - 5)
      this.navbar.setShown(true, true);
  }

  @Override
  public final void onScrollStopped()
  {
    // Scroll mode reads the final offset from the script. For example, 2880 / (3 × 1920) = 0.5,
    // which is page 1. A result that doesn't parse falls back to -1 and changes nothing.
    this.webView.runScriptWithCallback("offset_y()", new ReaderWebView.ScriptCallback()
    {
      public final void onScriptResult(String result, boolean success) {
        if (success) {
          int offset_y = parseIntOrDefault(result, -1);
          if (offset_y >= 0)
          {
            int document_pages = ReaderActivity.this.navigator.getPages();
            float position = offset_y / (document_pages * ReaderActivity.this.screenHeight);
            int page = (int)(document_pages * position);

            ReaderActivity.this.navigator.setPage(page);
            ReaderActivity.this.navigator.setPosition(position);
            ReaderActivity.this.navigator.redraw();

            ReaderActivity.this.syncPagingPosition();
          }
        }
      }
    });
  }

  @Override
  public final void onReachedTop()
  {
    this.navigator.setPage(0);
    this.navigator.redraw();
  }

  @Override
  public final void onReachedBottom()
  {
    // The last page index is one below the page count.
    int last = this.navigator.getPages();

    this.navigator.setPage(last - 1);
    this.navigator.redraw();
  }

  @Override
  public final void onHighlight()
  {
    // Asks the script to annotate the current selection. The script answers through
    // ReaderJsInterface.annotate with the type, text and selection.
    String highlight_call = String.format(Locale.US, "annotate('%s')", new Object[] { YomuApp.getStringById(R.string.type_highlight) });

    this.webView.runRdrCall(highlight_call);
  }

  @Override
  public final void onNote()
  {
    String note_call = String.format(Locale.US, "annotate('%s')", new Object[] { YomuApp.getStringById(R.string.type_note) });

    this.webView.runRdrCall(note_call);
  }

  @Override
  public final void onCopy()
  {
    // Selection actions go to the script, which returns the selected text through
    // ReaderJsInterface.selection.
    String copy_call = String.format(Locale.US, "selection('%s')", new Object[] { YomuApp.getStringById(R.string.selection_copy) });

    this.webView.runRdrCall(copy_call);
  }

  @Override
  public final void onShare()
  {
    String share_call = String.format(Locale.US, "selection('%s')", new Object[] { YomuApp.getStringById(R.string.selection_share) });

    this.webView.runRdrCall(share_call);
  }

  @Override
  public final void onSearch()
  {
    String search_call = String.format(Locale.US, "selection('%s')", new Object[] { YomuApp.getStringById(R.string.selection_search) });

    this.webView.runRdrCall(search_call);
  }

  @Override
  public final void onActionModeFinished()
  {
    // Clears the selection in the page and re-hides the system bars 180 ms later.
    this.webView.runRdrCall("deselect()");
    showUiAfterDelay(180);
  }

  private BaseActivity.LocalReceiver preferencesReceiver = new BaseActivity.LocalReceiver()
  {
    @Override
    public final void onReceive(Context context, Intent intent)
    {
      // A preference broadcast restyles the bars and reloads with reloading true, so
      // SectionsAwaiter only re-shows the page.
      ReaderActivity.this.applyTheme();
      ReaderActivity.this.reloadDocument(true);
    }
  };

  private BaseActivity.LocalReceiver annotationsReceiver = new BaseActivity.LocalReceiver()
  {
    @Override
    public final void onReceive(Context context, Intent intent) {
      try {
        List annotations = YomuApp.getDataCache().loadAnnotations(
          ReaderActivity.this.document.dbID());

        // Only a change in the number of annotations re-runs applyStyles. Edits that keep the
        // count just replace the list.
        boolean dirty = annotations.size() != ReaderActivity.this.document
          .getAnnotations().size();

        ReaderActivity.this.document.setAnnotations(annotations);
        if (dirty)
          ReaderActivity.this.applyStyles();
      }
      catch (Exception e) {
        AppLog.logError("ReaderActivity", "broadcast annotations", e);
      }
    }
  };

  /**
   * The page script calls these methods on a background thread, so each hands its work to the UI
   * thread before touching views or the document.
   */
  public final class ReaderJsInterface
  {
    public static final String INTERFACE = "Reader";

    public ReaderJsInterface()
    {
    }

    @JavascriptInterface
    public final void annotate(final String type, final String text, String selection)
    {
      // Builds the annotation from the current navigator chapter and position, adds it to the
      // document, saves the document, then draws it in the page. The note editor receives only
      // annotation.dbID(), so the save comes before showNoteFragment.
      ReaderActivity.this.runOnUiThread(new Runnable() {
        public final void run() {
          try {
            Analytics.trackEvent("Reader", "Annotation", type);
            YomuAnnotation annotation = new YomuAnnotation();
            annotation.setType(type);
            annotation.setText(text);

            YomuAnnotationState annotationState = annotation.getAnnotationState();
            annotationState.setSelection(selection);
            annotationState.setStyle(YomuApp.getStringById(R.string.annotation_style));

            Chapter chapter = ReaderActivity.this.book.getChapter(ReaderActivity.this.navigator.getChapter());
            annotationState.setChapter(chapter.index);
            annotationState.setSpine(chapter.spineIndex);
            annotationState.setSection(chapter.subIndex);
            annotationState.setPosition(ReaderActivity.this.navigator.getPosition());

            ReaderActivity.this.document.annotationAdd(annotation);

            YomuApp.getDataCache().saveDocument(ReaderActivity.this.document);

            ReaderActivity.this.injectAnnotation(annotation);

            if (type.equalsIgnoreCase(YomuApp.getStringById(R.string.type_note))) {
              ReaderActivity.this.showNoteFragment(annotation);
            }

            // With location enabled, a fix is requested for the new annotation. From Android M on,
            // both location permissions must already be granted; otherwise they are requested with
            // code 3000, and only the setting is updated when the answer arrives.
            if (ReaderActivity.this.locationEnabled) {
              LocationHelper.LocationCallback callback =
                new AnnotationLocationCallback(ReaderActivity.this, annotation);

              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean permitted_coarse = ContextCompat.checkSelfPermission(ReaderActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean permitted_fine = ContextCompat.checkSelfPermission(ReaderActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                if ((permitted_coarse) && (permitted_fine))
                locationHelper.requestLocation(callback);
                else {
                  ActivityCompat.requestPermissions(ReaderActivity.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 3000);
                }
              } else {
                locationHelper.requestLocation(callback);
              }
            }
          }
          catch (Exception e) {
            AppLog.logError("ReaderActivity", "annotation create", e);
          }
        }
      });
    }

    @JavascriptInterface
    public final void annotation(final String ident) {
      try {
        ReaderActivity.this.runOnUiThread(new Runnable()
        {
          public final void run() {
            Analytics.trackEvent("Reader", "Annotation", "selected");
            // A second tap while an annotation is selected is ignored. An unknown ident starts no
            // action mode.
            if (ReaderActivity.this.selectedAnnotation == null) {
              ReaderActivity.this.selectedAnnotation = ReaderActivity.this.document.
                getAnnotation(ident);

              if (ReaderActivity.this.selectedAnnotation != null)
                ReaderActivity.this.startActionMode(new AnnotationActionCallback());
            }
          }
        });
      }
      catch (Exception e)
      {
        AppLog.logError("ReaderInterface", "annotation", e);
      }
    }

    @JavascriptInterface
    public final void selection(final String action, final String text) {
      try {
        ReaderActivity.this.runOnUiThread(new Runnable() {
          public final void run() {
            ReaderActivity.this.handleSelectionAction(action, text);
          }
        });
      }
      catch (Exception e) {
        AppLog.logError("ReaderInterface", "selection", e);
      }
    }

    @JavascriptInterface
    public final void dlog(final String message)
    {
    }
  }

  /**
   * Loads the book off the UI thread and expects exactly one Book. Any exception is logged and
   * reported as false.
   */
  private final class CacheTask extends AsyncTask<Book, Void, Boolean>
  {
    private CacheTask()
    {
    }

    @Override
    protected final Boolean doInBackground(Book[] params)
    {
      Boolean success = Boolean.valueOf(false);
      try {
        if (params.length == 1) {
          Book book = params[0];

          book.load();

          success = Boolean.valueOf(true);
        }
      }
      catch (Exception e) {
        AppLog.logError("EPubCacheTask", "background", e);
      }
      return success;
    }

    @Override
    protected final void onPostExecute(Boolean success)
    {
      // The loader is always hidden. Setup and reload rerun only after a successful load.
      ReaderActivity.this.setLoading(false);
      if (success.booleanValue()) {
        ReaderActivity.this.setupReader();
        ReaderActivity.this.reloadDocument(false);
      }
    } }

  private final class ReaderWebViewClient extends WebViewClient {
    private final String jsPath = "reader/reader-min.js";
    private final String cssPath = "reader/yomu-min.css";

    private ReaderWebViewClient()
    {
    }

    /**
     * Always returns true, so the web view never navigates by itself. http and https links open in
     * an external app, and file links become chapter changes inside the book.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      Uri uri = Uri.parse(url);

      if ((uri.getScheme().equalsIgnoreCase("http")) || (uri.getScheme().equalsIgnoreCase("https")))
      {
        Intent browser = new Intent(Intent.ACTION_VIEW);
        browser.setData(Uri.parse(url));

        ReaderActivity.this.startActivity(browser);
      } else if (uri.getScheme().equalsIgnoreCase("file"))
      {
        int target_chapter = -1;
        // Example: a link ending "Text/ch2.xhtml#s3" has last segment "ch2.xhtml", so uri_file is
        // "ch2.xhtml#s3" and uri_section is "s3", the text after the separator.
        String uri_file = url.substring(url.indexOf(uri.getLastPathSegment()), url.length());
        String uri_section = uri_file.length() > uri.getLastPathSegment().length() ? uri_file.substring(uri.getLastPathSegment().length() + 1, uri_file.length()) : "";

        if (uri_section.length() > 0) {
          ReaderActivity.this.sectionId = uri_section;
        }

        // Prefer the chapter matching the link's fragment, else the first chapter of the linked file
        int current_spine = -1;
        // Chapters whose path contains the file name are scanned in order. An anchor match stops
        // the scan; otherwise the first chapter of each new spine index becomes the candidate.
        for (Chapter chapter : ReaderActivity.this.book.chapters) {
          if (chapter.path.contains(uri.getLastPathSegment())) {
            if (chapter.anchor.contains(uri_section))
            {
              target_chapter = chapter.index;
              break;
            }if (chapter.spineIndex == current_spine)
            {
              continue;
            }current_spine = chapter.spineIndex;
            target_chapter = chapter.index;
          }

        }

        // A link that matches no chapter is dropped.
        if (target_chapter >= 0)
          ReaderActivity.this.openChapter(target_chapter, 0.0F);
      }
      return true;
    }

    @Override
    public final void onPageFinished(WebView view, String url)
    {
      super.onPageFinished(view, url);

      Uri uri = Uri.parse(url);

      // Only file loads are set up, which leaves the blank start page alone.
      if (uri.getScheme().equalsIgnoreCase("file")) {
        // The reader script goes in first, because the css call and every later call rely on its
        // functions.
        String reader_js = ReaderActivity.this.readAsset("reader/reader-min.js");

        ReaderActivity.this.webView.runScript(reader_js);

        String yomu_css = ReaderActivity.this.readAsset("reader/yomu-min.css");
        String css_js = String.format(Locale.US, "css('%s')", new Object[] { yomu_css });

        ReaderActivity.this.webView.runScriptWithCallback(css_js, new ReaderWebView.ScriptCallback()
        {
          public final void onScriptResult(String result, boolean success) {
            Chapter section = ReaderActivity.this.book.getChapter(ReaderActivity.this.navigator.getChapter());

            // Only annotations on the current spine file are drawn, since only that file is
            // loaded.
            for (YomuAnnotation annotation : ReaderActivity.this.document.getAnnotations(section.spineIndex)) {
              ReaderActivity.this.injectAnnotation(annotation);
            }

            List<Chapter> section_headings = new ArrayList<>();
            int spine = section.spineIndex;
            for (Chapter chapter : ReaderActivity.this.book.chapters) {
              if (chapter.spineIndex == spine)
                section_headings.add(chapter);
            }
            // Anchors are sent only when the spine file holds more than one heading; the same
            // count lets syncPagingPosition decide whether to ask the script.
            if (section_headings.size() > 1) {
              List<String> section_ids = new ArrayList<>();
              for (Chapter chapter : section_headings) {
                section_ids.add(chapter.anchor);
              }
              String section_call = String.format(Locale.US, "sections(%s)", new Object[] { new JSONArray(section_ids).toString() });
              ReaderActivity.this.webView.runRdrCall(section_call);
            }

            ReaderActivity.this.navigator.setSpine(section.spineIndex);
            ReaderActivity.this.navigator.setSections(section_headings.size());

            // The latch is replaced before applyStyles, so that call's measurement counts down
            // this latch. The waiting thread then reveals the page once it opens or after its
            // timeout.
            ReaderActivity.this.sectionsLatch = new CountDownLatch(1);
            ReaderActivity.this.applyStyles();

            new Thread(new SectionsAwaiter(ReaderActivity.this)).start();
          }
        });
      }
    }
  }

  private final class ReaderChromeClient extends WebChromeClient
  {
    private ReaderChromeClient()
    {
    }

    /**
     * Returning true takes over every alert, so no alert dialog is shown.
     */
    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result)
    {
      return true;
    }
  }

  private final class AnnotationActionCallback
    implements ActionMode.Callback
  {
    private AnnotationActionCallback()
    {
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
      MenuInflater inflater = mode.getMenuInflater();
      inflater.inflate(R.menu.reader_cab_annotation, menu);

      Resources resources = ReaderActivity.this.getResources();
      boolean is_mobile = resources.getBoolean(R.bool.device_mobile);
      boolean is_landscape = resources.getBoolean(R.bool.device_landscape);

      // Editing is disabled on phones in landscape.
      if ((is_mobile) && (is_landscape)) {
        MenuItem edit_item = menu.findItem(R.id.context_edit);
        edit_item.setEnabled(false);
      }

      return true;
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
      Resources resources = ReaderActivity.this.getResources();
      String mode_title = resources.getString(R.string.context_annotation);

      // The title follows the selected annotation's type, with the generic title for other types.
      String annotationType = ReaderActivity.this.selectedAnnotation.getType();
      if (annotationType.equalsIgnoreCase(resources.getString(R.string.type_highlight)))
        mode_title = resources.getString(R.string.context_highlight);
      if (annotationType.equalsIgnoreCase(resources.getString(R.string.type_note)))
        mode_title = resources.getString(R.string.context_note);

      mode.setTitle(mode_title);

      return false;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
      boolean handled;
      switch (item.getItemId())
      {
      // Edit opens the note editor for the selected annotation.
      case R.id.context_edit:
        ReaderActivity.this.showNoteFragment(ReaderActivity.this.selectedAnnotation);
        mode.finish();
        handled = true; break;
      case R.id.context_delete:
        try {
          Analytics.trackEvent("Reader", "Annotation", "delete");

          // The inner try lets the document and cache still drop the annotation when removing it
          // from the page throws.
          try {
            String ident = ReaderActivity.this.selectedAnnotation.getIdent();
            String annotation_call = String.format(Locale.US, "deannotate('%s')", new Object[] { ident });
            ReaderActivity.this.webView.runRdrCall(annotation_call);
          }
          catch (Exception e)
          {
            AppLog.logError("ReaderActivity", "annotation remove", e);
          }
          ReaderActivity.this.document.annotationRemove(ReaderActivity.this.selectedAnnotation);
          YomuApp.getDataCache().deleteAnnotation(ReaderActivity.this.selectedAnnotation);
        }
        catch (Exception e) {
          AppLog.logError("ReaderActivity", "annotation create", e);
        }
        mode.finish();
        handled = true; break;
      case R.id.context_copy:
        // Copy, share and search reuse handleSelectionAction with the stored annotation text, and
        // re-hide the system bars 300 ms later.
        ReaderActivity.this.handleSelectionAction(YomuApp.getStringById(R.string.selection_copy), ReaderActivity.this.selectedAnnotation.getText());
        ReaderActivity.this.showUiAfterDelay(300);
        mode.finish();
        handled = true; break;
      case R.id.context_share:
        ReaderActivity.this.handleSelectionAction(YomuApp.getStringById(R.string.selection_share), ReaderActivity.this.selectedAnnotation.getText());
        ReaderActivity.this.showUiAfterDelay(300);
        mode.finish();
        handled = true; break;
      case R.id.context_search:
        ReaderActivity.this.handleSelectionAction(YomuApp.getStringById(R.string.selection_search), ReaderActivity.this.selectedAnnotation.getText());
        ReaderActivity.this.showUiAfterDelay(300);
        mode.finish();
        handled = true; break;
      default:
        handled = false;
      }

      return handled;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode)
    {
      // Clearing the selection lets the next tap select an annotation and re-enables page
      // navigation.
      ReaderActivity.this.selectedAnnotation = null;
    }
  }

  /**
   * Integer values that applyTheme maps from the paging preference.
   */
  public static final class PagingMode
  {
    public static final int SCROLL = 1;
    public static final int PAGE = 2;
  }

  public static final class ThemeMode
  {
    public static final int DAY = 1;
    public static final int NIGHT = 2;
  }
}
