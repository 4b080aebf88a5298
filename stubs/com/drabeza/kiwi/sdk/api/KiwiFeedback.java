// Replacement of the Kiwi SDK (com.drabeza.kiwi.sdk), written for this project from its callers.
package com.drabeza.kiwi.sdk.api;

import android.content.Context;

import com.drabeza.kiwi.sdk.api.model.Feedback;
import com.drabeza.kiwi.sdk.util.JsonUtils;
import com.drabeza.kiwi.sdk.util.log.KLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Sends feedback to the feedback server as a JSON object by HTTP POST. The server's address is the
 * system property {@value #URL_PROPERTY}, by default {@value #DEFAULT_URL}.
 */
public class KiwiFeedback {

	public static final String URL_PROPERTY = "kiwi.feedback.url";
	public static final String DEFAULT_URL = "http://127.0.0.1:8089/feedback";

	// Sending is done off the caller's thread, which is often the UI thread.
	private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			final Thread thread = new Thread(runnable, "kiwi-feedback");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final Context context;

	KiwiFeedback(Context context) {
		this.context = context;
	}

	/**
	 * Queues the feedback for sending and returns at once.
	 *
	 * @return the server's HTTP status once sent; get() throws when it could not be sent or the
	 *         server refused it.
	 */
	public Future<Integer> track(Feedback feedback) {
		final URL url;
		try {
			url = new URL(System.getProperty(URL_PROPERTY, DEFAULT_URL));
		} catch (MalformedURLException e) {
			throw new IllegalStateException("Bad feedback server address in " + URL_PROPERTY, e);
		}
		final Map<String, Object> body = feedback.toMap();
		body.put("packageName", context.getPackageName());
		return SENDER.submit(new Callable<Integer>() {
			@Override
			public Integer call() throws IOException {
				try {
					return post(url, JsonUtils.writeValue(body));
				} catch (IOException e) {
					KLog.e(KiwiFeedback.this, KiwiSDK.TAG, "Could not send feedback to {0}", url, e);
					throw e;
				}
			}
		});
	}

	private static int post(URL url, String json) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			final OutputStream out = connection.getOutputStream();
			try {
				out.write(json.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			final int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new IOException("Feedback server answered " + status);
			}
			return status;
		} finally {
			connection.disconnect();
		}
	}
}
