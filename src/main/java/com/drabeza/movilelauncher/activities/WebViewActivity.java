/*
 * Shows the page whose URL and title come from intent extras in a WebView with JavaScript enabled,
 * showing a spinner while the page loads and the page once it finishes. When there is no network
 * at start, only an info text is shown and nothing is loaded. Load or HTTP errors after that raise
 * a snackbar whose action reloads the same URL.
 */
package com.drabeza.movilelauncher.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drabeza.movilelauncher.util2.AppUtils;
import com.themeboxapp.launcher.R;

public class WebViewActivity extends AppCompatActivity {

    private WebView webView;
    private TextView infoText;
    private ProgressBar progressBar;

    /**
     * All three error callbacks, the older code-based one, the request-based one and the HTTP one,
     * lead to the same snackbar.
     */
    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            setLoading(false);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, final String description, final String failingUrl) {
            showConnectionError();
        }

        @Override
        public void onReceivedError(WebView view, final WebResourceRequest request, final WebResourceError error) {
            showConnectionError();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            showConnectionError();
        }
    };

    /**
     * Reads the URL extra again rather than keeping it in a field; a missing extra loads an empty
     * string, as in loadPage.
     */
    private final View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setLoading(true);
            final String url = getIntent().getStringExtra("com.drabeza.movilelauncher.EXTRA_URL");
            webView.loadUrl(url == null ? "" : url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        webView = (WebView) findViewById(R.id.webView);
        infoText = (TextView) findViewById(R.id.txt_info);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        setupToolbar();

        // Connectivity is checked only here; when offline at start, no page is requested and no
        // snackbar offers a retry.
        if (AppUtils.isNetworkConnected(this)) {
            loadPage();
            setLoading(true);
        } else {
            showError();
        }
    }

    private void showError() {
        webView.setVisibility(View.GONE);
        infoText.setVisibility(View.VISIBLE);
    }

    /**
     * Loading hides the WebView behind the spinner, and onPageFinished swaps them back.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    private void showConnectionError() {
        Snackbar.make(findViewById(R.id.content_layout), R.string.connection_error, Snackbar.LENGTH_LONG)
                .setAction(R.string.try_again, retryListener)
                .show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPage() {
        // The client is set before loadUrl so the first page's finish and error callbacks reach
        // this screen.
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        final String url = getIntent().getStringExtra("com.drabeza.movilelauncher.EXTRA_URL");
        webView.loadUrl(url == null ? "" : url);
    }

    private void setupToolbar() {
        final String title = getIntent().getStringExtra("com.drabeza.movilelauncher.EXTRA_TITLE");
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        // Without a title extra, the toolbar shows the class's simple name.
        titleView.setText(title == null ? WebViewActivity.class.getSimpleName() : title);

        setSupportActionBar(toolbar);
        final ActionBar supportActionBar = getSupportActionBar();
        // The framework title is turned off so that only the custom toolbar title view shows text.
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(false);
        }
    }

}
