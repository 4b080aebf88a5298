/*
 * Runs the app widget flow for the launcher's ShortcutActivity: attach creates the single manager
 * bound to that activity, and getInstance throws HostNotRegisteredException before attach or after
 * detach. addWidget allocates an id, parks the shortcut on the activity under that id and tries to
 * bind directly; if the system refuses, it starts a bind or create-shortcut activity whose result
 * returns through onActivityResult. From there configureWidget may launch the provider's configure
 * screen, and bindShortcut finally hands the id and shortcut to onWidgetBound, while failures end
 * in onWidgetBindFailed.
 */
package com.drabeza.movilelauncher.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.drabeza.movilelauncher.activities.ShortcutActivity;
import com.drabeza.movilelauncher.exceptions.HostNotRegisteredException;
import com.drabeza.movilelauncher.host.AppWidgetHostWrapper;
import com.drabeza.movilelauncher.models.WidgetInfo;
import com.drabeza.movilelauncher.models.db.ActionWidgetShortcut;
import com.drabeza.movilelauncher.models.db.Shortcut;
import com.drabeza.movilelauncher.models.db.WidgetShortcut;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.views.ViewCell;
import com.drabeza.movilelauncher.views.WidgetHostView;
import com.themeboxapp.launcher.R;

public class WidgetHostManager {
	private static final int APPWIDGET_HOST_ID = 1;
	private static final int INVALID_WIDGET_ID = -1;
	/**
	 * onActivityResult tells the three results apart only by these codes, so they must stay
	 * distinct.
	 */
	private static final int REQUEST_CREATE_APPWIDGET = 1;
	private static final int REQUEST_CREATE_APPWIDGET_CONFIGURATION = 2;
	private static final int REQUEST_CREATE_ACTION_WIDGET_SHORTCUT = 3;

	private static WidgetHostManager instance = null;

	public static synchronized WidgetHostManager getInstance() throws HostNotRegisteredException {
		if (instance == null) {
			throw new HostNotRegisteredException();
		}
		return instance;
	}

	public static synchronized void attach(final ShortcutActivity activity) {
		// Replacing an instance first detaches it through its own activity, so the check in detach
		// matches; a null activity just leaves no instance.
		if (instance != null) {
			detach(instance.activity);
		}
		if (activity != null) {
			instance = new WidgetHostManager(activity);
		}
	}

	public static synchronized void detach(final ShortcutActivity activity) {
		// A stale activity detaching after a newer one attached matches nothing and leaves the
		// newer manager intact.
		if ((instance != null) && (activity == instance.activity)) {
			instance.activity = null;
			instance.appWidgetManager = null;
			instance.host = null;

			instance = null;
		}
	}

	private ShortcutActivity activity;
	private AppWidgetManager appWidgetManager;
	private AppWidgetHostWrapper host;
	private final Handler handler;

	private WidgetHostManager(final ShortcutActivity activity) {
		this.activity = activity;
		this.appWidgetManager = AppWidgetManager.getInstance(activity);
		this.host = new AppWidgetHostWrapper(activity, APPWIDGET_HOST_ID);
		this.handler = new Handler();
	}

	public void startListening() {
		if (host != null) {
			host.startListening();
		}
	}

	public void stopListening() {
		if (host != null) {
			host.stopListening();
		}
	}

	public void onActivityResult(final int requestCode, final Intent data) {
		if (REQUEST_CREATE_APPWIDGET == requestCode) {
			// A missing id extra yields -1, which configureWidget skips, so nothing further
			// happens for that result.
			final int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, INVALID_WIDGET_ID);

			configureWidget(appWidgetId);

		} else if (REQUEST_CREATE_APPWIDGET_CONFIGURATION == requestCode) {
			final int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, INVALID_WIDGET_ID);

			final AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
			bindShortcut(appWidgetId, appWidgetInfo);

		} else if (REQUEST_CREATE_ACTION_WIDGET_SHORTCUT == requestCode) {
			handleShortcutIntent(data);

		} else {
			// Any other request code is treated as a failed bind.
			returnToHome();
		}
	}

	public void returnToHome() {
		activity.onWidgetBindFailed();
	}

	public void addWidget(final WidgetInfo info, final Shortcut shortcut) {
		final int appWidgetId = host.allocateAppWidgetId();
		// The shortcut is stored before binding so bindShortcut can take it back by the same id,
		// whichever path the bind takes.
		activity.putShortcut(shortcut, appWidgetId);

		boolean allowed;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Minimum and maximum sizes all equal the one-cell dimension, so the provider is told
			// the widget is a square of one cell.
			final int minWidth = activity.getResources().getDimensionPixelSize(R.dimen.desktop_gridview_cell_height);
			final int minHeight = minWidth;
			final int maxWidth = minWidth;
			final int maxHeight = minWidth;

			final Bundle options = new Bundle();
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidth);
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);

			allowed = appWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, info.getComponentName(), options);

		} else {
			allowed = appWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, info.getComponentName());
		}

		if (!allowed) {
			// When binding is refused, an action widget shortcut goes through the provider's
			// ACTION_CREATE_SHORTCUT screen and is remembered on the activity for
			// handleShortcutIntent; any other widget goes to the system bind screen with its id
			// and provider.
			if (info.isActionWidgetShortcut() && (shortcut instanceof ActionWidgetShortcut)) {
				activity.setActionWidgetShortcut((ActionWidgetShortcut) shortcut);
				final Intent bindIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
				bindIntent.setComponent(info.getComponentName());
				activity.startActivityForResult(bindIntent, REQUEST_CREATE_ACTION_WIDGET_SHORTCUT);

			} else {
				final Intent bindIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
				bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				bindIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.getComponentName());
				activity.startActivityForResult(bindIntent, REQUEST_CREATE_APPWIDGET);
			}

		} else {
			configureWidget(appWidgetId);
		}
	}

	public void createViewDelayed(final int widgetId, final ViewCell cell, final int delayMillis) {
		if (activity != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						// The instance is looked up again when the delay ends, so if the manager
						// was detached meanwhile the error is logged and no view is created.
						getInstance().createWidgetView(widgetId, cell);
					} catch (final HostNotRegisteredException e) {
						Log2.logError("could not create widget view", e);
					}
				}
			}, delayMillis);
		}
	}

	/**
	 * The view is attached to the cell only for empty cells, then sized to the cell's
	 * current layout size.
	 */
	private void createWidgetView(final int widgetId, final ViewCell cell) {
		final AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(widgetId);

		final WidgetHostView appWidgetHostView = (WidgetHostView) host.createView(activity, widgetId, appWidgetInfo);
		appWidgetHostView.setAppWidget(widgetId, appWidgetInfo);
		if (cell.isEmpty()) {
			appWidgetHostView.setContainerView(cell);
			cell.bindWidgetView(appWidgetHostView);
			cell.resizeWidget(cell.getLayoutParams().width, cell.getLayoutParams().height);
		}
	}

	private void configureWidget(final int appWidgetId) {
		// Negative ids, including the -1 fallback, are ignored.
		if (appWidgetId >= 0) {
			final AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);

			// A provider with a configure activity is bound only after that screen returns;
			// otherwise the shortcut is bound at once.
			if (appWidgetInfo.configure != null) {
				final Intent configIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
				configIntent.setComponent(appWidgetInfo.configure);
				configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				activity.startActivityForResult(configIntent, REQUEST_CREATE_APPWIDGET_CONFIGURATION);
			} else {
				bindShortcut(appWidgetId, appWidgetInfo);
			}
		}
	}

	public void deleteWidget(final int appWidgetId) {
		if (appWidgetId >= 0) {
			host.deleteAppWidgetId(appWidgetId);
		}
	}

	private void bindShortcut(final int appWidgetId, final AppWidgetProviderInfo appWidgetInfo) {
		// takeShortcut returns what addWidget parked for this id; anything that is not a
		// WidgetShortcut, null included, ends the flow as a failed bind.
		final Shortcut shortcut = activity.takeShortcut(appWidgetId);
		if (shortcut instanceof WidgetShortcut) {
			activity.onWidgetBound(appWidgetId, appWidgetInfo, (WidgetShortcut) shortcut);
		} else {
			returnToHome();
		}
	}

	private void handleShortcutIntent(final Intent data) {

		// Reads the ActionWidgetShortcut set by addWidget before the create-shortcut screen was
		// launched; without it the result cannot be paired and the bind counts as failed.
		final ActionWidgetShortcut actionWidgetShortcut = activity.getActionWidgetShortcut();
		if (actionWidgetShortcut != null) {
			activity.onShortcutSelected(data, actionWidgetShortcut);
		} else {
			returnToHome();
		}
	}

}
