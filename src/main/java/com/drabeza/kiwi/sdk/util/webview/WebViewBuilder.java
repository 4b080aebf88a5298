package com.drabeza.kiwi.sdk.util.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drabeza.kiwi.sdk.push.model.PushExtraKeys;
import com.drabeza.kiwi.sdk.util.JsonUtils;
import com.drabeza.kiwi.sdk.util.log.KLog;
import com.drabeza.kiwi.sdk.util.proguard.Keep;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

/**
 * This is the {@link WebViewBuilder} for the Kiwi SDK.
 *
 */
@Keep
public class WebViewBuilder {

	public static final String URL_PUSH_PARAMETER = "url";
	private static final TypeReference<Map<String, String>> parameterMapType = new TypeReference<Map<String, String>>() {};

	/**
	 * Extract parameters from a push intent
	 * 
	 * @param intent
	 *            The intent
	 * @return Returns the parameters extracted from the intent, or null when
	 *         cant extract parameters.
	 */
	public Map<String, String> extractParametersFromIntent(Intent intent) {
		final String inappDataJson = intent.getStringExtra(PushExtraKeys.JSON_EXTRA.getKey());
		final Map<String, String> parameters;
		if (inappDataJson == null || inappDataJson.isEmpty()) {
			parameters = null;
		} else {
			parameters = JsonUtils.readValue(inappDataJson, parameterMapType);
		}
		return parameters;
	}

	/**
	 * Loads the WebView for rendering a Landing Page.
	 * 
	 * Note that this method modifies the WebView passed in the method argument.
	 * 
	 * @param context
	 *            the {@link Context} of the application
	 * @param intent
	 *            the {@link Intent} with the parameters.
	 * @param webView
	 *            the {@link WebView} that will be filled with the Landing Page
	 *            content.
	 * @param callback
	 *            the {@link WebViewCallback} callback for controlling
	 *            communication between the view and application code.
	 * @return the WebView passed in the method argument, after populating it
	 *         with the content, or null when it could not be loaded.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public WebView loadLandingPageWebView(final Context context, final Intent intent, final WebView webView,
			final WebViewCallback callback) {

		WebView returnedWebView;
		final Map<String, String> parameters = extractParametersFromIntent(intent);
		if (parameters != null) {
			final String url = parameters.get(URL_PUSH_PARAMETER);
			if (url != null && !url.isEmpty()) {
				try {
					final String decodedUrl = URLDecoder.decode(url, "UTF-8");
					webView.setBackgroundColor(Color.TRANSPARENT);
					WebSettings webSettings = webView.getSettings();
					webSettings.setJavaScriptEnabled(true);
					webView.addJavascriptInterface(new JsBridge(callback), "Android");
					webView.setWebViewClient(new JsInjectingClient()); // Assigns
																		// the
																		// JsInjectingClient
					webView.loadUrl(decodedUrl);
					returnedWebView = webView;
				} catch (UnsupportedEncodingException e) {
					KLog.e(this, "KIWI_SDK",
							"Exception occurred on WebView creation: {0}",
							e.getMessage());
					returnedWebView = null;
				}
			} else {
				KLog.e(this, "KIWI_SDK",
						"Cant create a WebView without url parameter that should have come inside the data_json (key={0})",
						URL_PUSH_PARAMETER);
				returnedWebView = null;
			}
		} else {
			KLog.e(
					this,
					"KIWI_SDK",
					"Cant create a WebView without the parameters that should have come inside the intent (key={0})",
					PushExtraKeys.JSON_EXTRA.getKey());
			returnedWebView = null;
		}

		return returnedWebView;
	}

	/**
	 * Takes a WebView, assigns a client to it and triggers the WebView to
	 * load the URL from the intent.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void loadWebView(Context context, Intent intent, WebView webView) {
		final Map<String, String> parameters = extractParametersFromIntent(intent);
		if (parameters != null) {
			final String url = parameters.get(URL_PUSH_PARAMETER);
			if (url != null && !url.isEmpty()) {
				try {
					final String decodedUrl = URLDecoder.decode(url, "UTF-8");
					webView.setBackgroundColor(Color.TRANSPARENT);
					WebSettings webSettings = webView.getSettings();
					webSettings.setJavaScriptEnabled(true);
					webView.setWebViewClient(new UrlLoadingClient());
					webView.loadUrl(decodedUrl);

				} catch (UnsupportedEncodingException e) {
					KLog.e(this, "KIWI_SDK",
							"Exception occurred on WebView creation: {0},"
									+ e.getMessage(), e);
				}
			} else {
				KLog.e(this, "KIWI_SDK",
						"Cant create a WebView without url parameter that should have come inside the data_json (key={0})",
						URL_PUSH_PARAMETER);
			}
		} else {
			KLog.e(this, "KIWI_SDK",
					"Cant create a WebView without the parameters that should have come inside the intent (key={0})",
					PushExtraKeys.JSON_EXTRA.getKey());
		}
	}

	/**
	 * Inner class to be used on the WebViewClient
	 */
	class UrlLoadingClient extends WebViewClient {

		private UrlLoadingClient() {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	/**
	 * Inner class to be used on Landing Page Fetch
	 */
	class JsInjectingClient extends UrlLoadingClient {

		private JsInjectingClient() {
			super();
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			webView.loadUrl("javascript:window.Android.processHTML("
					+ "document.getElementById('id').value, "
					+ "document.getElementById('timeoutDate').value, "
					+ "document.getElementById('phone').value, "
					+ "document.getElementById('carrierId').value, "
					+ "document.getElementById('currency').value, "
					+ "document.getElementById('price').value, "
					+ "document.getElementById('applicationId').value);");
		}
	}

	/**
	 * Inner class that provides the bridge between the HTML code of the Landing
	 * Page and the SDK code.
	 */
	class JsBridge {

		private final WebViewCallback callback;

		public JsBridge(WebViewCallback callback) {
			this.callback = callback;
		}

		@JavascriptInterface
		public void processHTML(String id, String timeoutDate, String phone, String carrierId, String currency,
				String price, String applicationId) {
			callback.onLandingPageLoaded(id, timeoutDate, phone, carrierId, currency, price, applicationId);
		}
	}

}
