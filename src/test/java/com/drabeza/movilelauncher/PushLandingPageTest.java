/*
 * Robolectric tests of the SDK's WebViewBuilder fed push intents whose JSON sits under the
 * JSON_EXTRA key. The "url" field is percent-encoded and must be decoded before loading.
 * loadLandingPageWebView also turns JavaScript on and registers an "Android" bridge, which the
 * page calls after it finishes loading. The bridge passes seven strings to the caller's callback.
 * When the JSON or its url is absent, nothing loads, JavaScript stays off and errors go to the
 * KIWI_SDK log tag.
 */
package com.drabeza.movilelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.drabeza.kiwi.sdk.push.model.PushExtraKeys;
import com.drabeza.kiwi.sdk.util.webview.WebViewBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A push's landing page through the SDK's WebViewBuilder. */
@RunWith(RobolectricTestRunner.class)
public class PushLandingPageTest {

    /**
     * The decoded form of the test url: %3A becomes ':', %2F '/', %3F '?' and %3D '='.
     */
    private static final String PAGE = "http://127.0.0.1:8090/landing?offer=7";

    private final WebViewBuilder builder = new WebViewBuilder();
    /**
     * JUnit makes a new test-class instance per test, so each test gets a fresh builder and
     * WebView.
     */
    private final WebView webView = new WebView(RuntimeEnvironment.getApplication());

    private static Intent push(String json) {
        return new Intent().putExtra(PushExtraKeys.JSON_EXTRA.getKey(), json);
    }

    @Test
    public void landingPageLoadsDecodedUrlAndItsBridgeHandsTheSevenValuesOn() throws Exception {
        Intent intent = push("{\"url\":\"http%3A%2F%2F127.0.0.1%3A8090%2Flanding%3Foffer%3D7\",\"campaign\":\"c1\"}");
        assertEquals("c1", builder.extractParametersFromIntent(intent).get("campaign"));
        // The callback copies its seven arguments into received in call order, so the assertion at
        // the end also checks their order.
        final String[] received = new String[7];

        assertSame(webView, builder.loadLandingPageWebView(RuntimeEnvironment.getApplication(), intent, webView,
                (id, timeoutDate, phone, carrierId, currency, price, applicationId) -> System.arraycopy(
                        new String[] {id, timeoutDate, phone, carrierId, currency, price, applicationId},
                        0, received, 0, 7)));
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // The page finishes loading: the injected script calls the "Android" bridge, as WebView's
        // JavaScript engine does, only through a method marked @JavascriptInterface.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.Android.processHTML("));
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        // Looked up by its seven String parameters, the same number the callback takes.
        Method processHtml = bridge.getClass().getMethod("processHTML", Collections.nCopies(7, String.class)
                .toArray(new Class<?>[0]));
        assertTrue(processHtml.isAnnotationPresent(JavascriptInterface.class));
        // setAccessible lets invoke work even if the bridge's class is not public.
        processHtml.setAccessible(true);
        processHtml.invoke(bridge, "41", "2030-01-01", "5551234", "7", "EUR", "1.99", "app9");
        assertEquals(Arrays.asList("41", "2030-01-01", "5551234", "7", "EUR", "1.99", "app9"), Arrays.asList(received));
    }

    @Test
    public void webViewLoadsDecodedUrlWithJavaScriptOn() {
        builder.loadWebView(RuntimeEnvironment.getApplication(),
                push("{\"url\":\"http%3A%2F%2F127.0.0.1%3A8090%2Flanding%3Foffer%3D7\"}"), webView);

        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNull(shadowOf(webView).getJavascriptInterface("Android"));
    }

    @Test
    public void withoutJsonOrUrlNothingLoadsAndTheErrorIsLogged() {
        assertNull(builder.extractParametersFromIntent(new Intent()));
        // Covers both failure shapes: no JSON at all, and JSON without a url. Both load methods
        // are tried for each.
        for (Intent intent : new Intent[] {new Intent(), push("{\"campaign\":\"c1\"}")}) {
            assertNull(builder.loadLandingPageWebView(RuntimeEnvironment.getApplication(), intent, webView, null));
            builder.loadWebView(RuntimeEnvironment.getApplication(), intent, webView);
        }
        assertNull(shadowOf(webView).getLastLoadedUrl());
        // JavaScript is off by default, so false shows that neither call got far enough to enable
        // it.
        assertFalse(webView.getSettings().getJavaScriptEnabled());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("KIWI_SDK");
        assertEquals(4, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
    }
}
