// Replacement of the Kiwi SDK (com.drabeza.kiwi.sdk), written for this project from its callers.
package com.drabeza.kiwi.sdk.util.log;

import android.util.Log;

import java.text.MessageFormat;

/**
 * Logging of the SDK. Messages use {@link MessageFormat} placeholders ({0}, {1}...); a trailing
 * Throwable argument is also logged with its stack trace.
 */
public final class KLog {

	private KLog() {
	}

	public static void e(Object source, String tag, String message, Object... args) {
		Throwable error = null;
		if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
			error = (Throwable) args[args.length - 1];
		}
		String text = (args == null || args.length == 0) ? message : MessageFormat.format(message, args);
		if (source != null) {
			text = source.getClass().getSimpleName() + ": " + text;
		}
		Log.e(tag, text, error);
	}
}
