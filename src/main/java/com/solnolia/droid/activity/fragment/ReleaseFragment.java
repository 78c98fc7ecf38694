/*
 * Shows release information fetched through ApiManager in a WebView. onCreateView configures the
 * WebView, and onStart asks the ApiManager to refresh the release endpoint. ReleaseCallback then
 * either renders the result through the api_release template or shows the failure message in
 * warningText. onStop cancels the ApiManager's work and reports the change to the host, which must
 * implement AnimatedFragment.FragmentCallbacks.
 */
package com.solnolia.droid.activity.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.api.ApiData;
import com.solnolia.droid.api.ApiManager;
import com.solnolia.droid.api.ReleaseData;
import com.solnolia.droid.util.Logger.Analytics;
import com.solnolia.droid.util.Logger;

public final class ReleaseFragment extends AnimatedFragment {

    WebView webView;
    TextView warningText;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_release, container, false);

        webView = root.findViewById(R.id.release_web);
        warningText = root.findViewById(R.id.release_warning);

        WebSettings settings = webView.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(true);
        // With overview mode and the wide viewport off, and an initial scale of 100, content is
        // laid out at the view's own width without zooming out.
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setSupportMultipleWindows(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        // A transparent background lets the fragment's layout show through the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollBarSize(4);
        webView.setScrollbarFadingEnabled(true);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setInitialScale(100);

        return root;
    }

    @Override
    public final void onStart() {
        super.onStart();

        Analytics.trackScreenView("Release");

        try {
            ApiManager apiManager = YomuApp.getApiManager();
            // Errors thrown while starting the request are only logged; results and API errors
            // arrive through ReleaseCallback.
            apiManager.refresh(ApiManager.Endpoint.RELEASE, new ReleaseCallback());

        } catch (Exception e) {
            Logger.AppLog.logError("ReleaseFragment", "data", e);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();

        ApiManager apiManager = YomuApp.getApiManager();
        apiManager.cancel();

        ((FragmentCallbacks) getActivity()).onFragmentChange("FRAGMENT_RELEASE");
    }

    private final class ReleaseCallback extends ApiManager.Callback {

        @Override
        public final void onResult(ApiData data, boolean success) {
            // An unsuccessful result changes nothing here; only onError updates the warning.
            if (success) {
                warningText.setVisibility(View.GONE);
                // The RELEASE endpoint's data is cast to ReleaseData, whose release field fills
                // the api_release template.
                ReleaseData releaseData = (ReleaseData) data;
                String content = ApiManager.applyTemplate("api_release", releaseData.release);
                // With a null base URL, relative links in the generated HTML have no origin to
                // resolve against.
                webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
            }
        }

        @Override
        public final void onError(int code, String message) {
            // Only the FAILED outcome shows its message; every other code is ignored.
            switch (code) {
                case ApiManager.Outcome.FAILED:
                    warningText.setText(message);
                    warningText.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }
}
