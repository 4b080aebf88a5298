/*
 * Robolectric checks of the support screen reached from the desktop's Help shortcut. The launcher
 * starts, PreferencesTest.openFromDesktop taps the shortcut, and each later click is followed by
 * building the next WebViewActivity from the intent the click queued. One test pairs every link
 * with its title and URL strings and checks the bundled asset at that URL. The other turns the
 * active network off and on through the connectivity shadow and calls the WebViewClient's error
 * and finish callbacks by hand.
 */
package com.drabeza.movilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.drabeza.movilelauncher.activities.FeedbackActivity;
import com.drabeza.movilelauncher.activities.LauncherActivity;
import com.drabeza.movilelauncher.activities.SupportFeedbackActivity;
import com.drabeza.movilelauncher.activities.WebViewActivity;
import com.themeboxapp.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Help, about and terms pages and the way to feedback, opened from the desktop's Help shortcut.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportFeedbackTest {

    /**
     * The cast throws ClassCastException when the id belongs to a view that is not a TextView.
     */
    private static String text(Activity root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** What the app ships at a file:///android_asset/ address. */
    private static String asset(String url) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets()
                .open(url.substring("file:///android_asset/".length()));
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token; an empty asset throws NoSuchElementException.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void helpAboutAndTermsOpenTheirPagesAndFeedbackItsScreen() throws Exception {
        LauncherHost.installApps();
        LauncherActivity launcher = LauncherHost.start().get();
        SupportFeedbackActivity support = PreferencesTest.openFromDesktop(launcher, "Help", SupportFeedbackActivity.class);
        assertEquals("Launcher 1.0", text(support, R.id.txt_name_version));

        // Each row holds the view to click, the string for the page title and the string for the
        // URL it must load.
        int[][] items = {{R.id.label_help, R.string.label_help_support, R.string.url_help_support},
                {R.id.label_about, R.string.label_about, R.string.url_about},
                {R.id.label_terms, R.string.label_terms_conditions, R.string.url_terms}};
        for (int[] item : items) {
            support.findViewById(item[0]).performClick();
            Intent page = PreferencesTest.started(support, WebViewActivity.class);
            // setup runs create, start and resume with the queued intent, as Android would on the
            // click.
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
            String title = support.getString(item[1]);
            String url = support.getString(item[2]);
            assertEquals(title, text(web, R.id.toolbar_title));
            assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
            // The asset's own title tag must match the toolbar title, tying the shipped page to
            // the label's string.
            assertTrue(asset(url).contains("<title>" + title + "</title>"));
        }

        support.findViewById(R.id.label_feedback).performClick();
        PreferencesTest.started(support, FeedbackActivity.class);
    }

    @Test
    public void webViewShowsInfoOfflineAndRetriesAfterALoadError() {
        LauncherHost.installApps();
        LauncherActivity launcher = LauncherHost.start().get();
        SupportFeedbackActivity support = PreferencesTest.openFromDesktop(launcher, "Help", SupportFeedbackActivity.class);
        ConnectivityManager connectivity = (ConnectivityManager) support.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that the second half can put the device back online.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        support.findViewById(R.id.label_help).performClick();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                PreferencesTest.started(support, WebViewActivity.class)).setup().get();
        WebView webView = web.findViewById(R.id.webView);
        // Offline, the activity shows its info text, hides the WebView and loads nothing at all.
        assertEquals(View.VISIBLE, web.findViewById(R.id.txt_info).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertNull(shadowOf(webView).getLastLoadedUrl());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        support.findViewById(R.id.label_help).performClick();
        web = Robolectric.buildActivity(WebViewActivity.class,
                PreferencesTest.started(support, WebViewActivity.class)).setup().get();
        webView = web.findViewById(R.id.webView);
        String url = support.getString(R.string.url_help_support);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The connection failure is delivered straight to the client the activity installed, as
        // WebView would report it.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", url);
        // Idling runs the posted UI work that puts up the snackbar.
        shadowOf(Looper.getMainLooper()).idle();
        // The retry action is found by its text anywhere in the window, since the snackbar is not
        // part of the activity's own layout ids.
        View retry = AppDrawerTest.textView(web.getWindow().getDecorView(), support.getString(R.string.try_again));
        assertTrue(retry.isShown());
        assertEquals(support.getString(R.string.connection_error), text(web, R.id.snackbar_text));
        // Loading about:blank first means the next assertion can only pass if the retry loads the
        // help URL again.
        webView.loadUrl("about:blank");
        retry.performClick();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // Finishing the page is what switches the WebView back on and takes the progress bar away.
        client.onPageFinished(webView, url);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.progressBar).getVisibility());
    }
}
