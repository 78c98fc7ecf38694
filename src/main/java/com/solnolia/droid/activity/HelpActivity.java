/*
 * Shows help content fetched from the API in a WebView. onCreate configures a transparent,
 * non-zooming WebView with JavaScript on and caching off, then loads a blank page. Each onStart
 * requests the HELP endpoint. On success it hides the warning and renders the help text merged
 * into the "api_help" template; a FAILED outcome shows the error message in the warning view
 * instead. onStop cancels the API manager's pending work. Links clicked in the page never navigate
 * the WebView itself.
 */
package com.solnolia.droid.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.api.ApiData;
import com.solnolia.droid.api.ApiManager;
import com.solnolia.droid.api.HelpData;
import com.solnolia.droid.util.Logger;

/**
 * Activity for viewing help articles.
 */
public class HelpActivity extends OverlayActivity {

  WebView webView;
  TextView warningView;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_help);

    // Initialize WebView
    webView = findViewById(R.id.help_web);
    warningView = findViewById(R.id.help_warning);

    final WebSettings webSettings = webView.getSettings();
    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    webSettings.setDefaultTextEncodingName("utf-8");
    webSettings.setJavaScriptEnabled(true);
    webSettings.setAllowFileAccess(true);
    webSettings.setLoadsImagesAutomatically(true);
    webSettings.setLoadWithOverviewMode(false);
    webSettings.setUseWideViewPort(false);
    webSettings.setSupportMultipleWindows(false);
    webSettings.setBuiltInZoomControls(false);
    webSettings.setDisplayZoomControls(false);

    // The alpha byte is zero, so the WebView is fully transparent and the layout background shows
    // through.
    webView.setBackgroundColor(0x00FFFFFF);
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    webView.setScrollBarSize(4);
    webView.setScrollbarFadingEnabled(true);
    webView.setInitialScale(100);
    webView.setWebViewClient(new HelpWebViewClient());
    // A blank page stays visible until the API content arrives.
    webView.loadUrl("about:blank");
  }

  @Override
  public void onStart() {
    super.onStart();
    Logger.Analytics.trackScreenView("Help");
    try {
      final ApiManager apiManager = YomuApp.getApiManager();
      // A request is made on every start. The result is cast to HelpData, which relies on this
      // endpoint's callback receiving that type.
      apiManager.refresh(ApiManager.Endpoint.HELP, new ApiManager.Callback() {
        @Override
        public final void onResult(ApiData data, boolean success) {
          if (success) {
            warningView.setVisibility(View.GONE);
            final HelpData help = (HelpData) data;
            final String content = ApiManager.applyTemplate("api_help", help.help);
            // The templated string is rendered directly as UTF-8 HTML, with no base URL and no
            // history URL.
            webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
          }
        }
        @Override
        public final void onError(int what, String message) {
          // Only FAILED shows the warning; any other outcome leaves the screen as it was.
          switch (what) {
            case ApiManager.Outcome.FAILED:
              warningView.setText(message);
              warningView.setVisibility(View.VISIBLE);
              break;
            default:
              break;
          }
        }
      });
    } catch (Exception e) {
      Logger.AppLog.logError("HelpActivity", "data", e);
    }
  }

  @Override
  public void onStop() {
    // Cancels outstanding API work when the screen leaves view; onStart issues a fresh request on
    // return.
    YomuApp.getApiManager().cancel();
    super.onStop();
  }

  /**
   * External website links go to the web browser.
   */
  private final class HelpWebViewClient extends WebViewClient {
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      final Uri uri = Uri.parse(url);
      if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
      }
      // True for every URL, so the WebView keeps its loaded content. http and https links open in
      // an external viewer, and any other scheme is ignored.
      return true;
    }
  }
}
