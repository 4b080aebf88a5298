/*
 * Decides which of three shortcut options, info, remove and uninstall, a ShortcutOptionsLayout
 * shows for a cell, and separately keeps PageListeners to tell when the options are shown or
 * hidden. updateOptions derives the flags from a cell, the setters can override any one
 * afterwards, and bindOptions copies whatever flags are current onto the view, so it must run
 * after them. All flags start false until first set.
 */
package com.drabeza.movilelauncher.drag;

import android.content.Context;

import com.drabeza.movilelauncher.interfaces.PageListener;
import com.drabeza.movilelauncher.models.LaunchInfo;
import com.drabeza.movilelauncher.util2.AppUtils;
import com.drabeza.movilelauncher.views.ShortcutOptionsLayout;
import com.drabeza.movilelauncher.views.ViewCell;

import java.util.ArrayList;
import java.util.List;

public final class ShortcutOptionsState {

	private static ShortcutOptionsState instance;

	public static synchronized ShortcutOptionsState getInstance() {
		if (instance == null) {
			instance = new ShortcutOptionsState();
		}
		return instance;
	}

	private final List<PageListener> listeners;

	private boolean infoVisible;
	private boolean removeVisible, uninstallVisible;

	private ShortcutOptionsState() {
		listeners = new ArrayList<PageListener>();
	}

	public void addListener(final PageListener l) {
		listeners.add(l);
	}

	public void clearListeners() {
		listeners.clear();
	}

	public void notifyShown() {
		for (final PageListener l : listeners) {
			l.onPageShown();
		}
	}

	public void notifyHidden() {
		for (final PageListener l : listeners) {
			l.onPageHidden();
		}
	}

	public void updateOptions(final ViewCell cell) {
		// A null cell leaves the previous flags in place, so a following bindOptions repeats the
		// last cell's options.
		if (cell == null) {
			return;
		}

		// For a folder, widget, custom widget or selected cell only remove stays visible.
		if (cell.isFolder() || cell.isWidget() || cell.isSelected() || cell.isCustomWidget()) {
			uninstallVisible = false;
			infoVisible = false;
		} else {
			final String packageName = ((LaunchInfo) cell.getTag()).getPackageName();
			final Context context = cell.getContext();
			// Uninstall is offered only for a non-system package that is not this app's own; for
			// example a user-installed app cell gets info and uninstall, while a cell launching
			// this launcher gets info only.
			uninstallVisible = !AppUtils.isSystemApp(context, packageName)
					&& !packageName.equals(context.getPackageName());
			infoVisible = true;
		}

		removeVisible = true;
	}

	public void setInfoVisible(final boolean visible) {
		infoVisible = visible;
	}

	public void setRemoveVisible(final boolean visible) {
		removeVisible = visible;
	}

	public void setUninstallVisible(final boolean visible) {
		uninstallVisible = visible;
	}

	public void bindOptions(final ShortcutOptionsLayout view) {
		view.setInfoVisible(infoVisible);
		view.setRemoveVisible(removeVisible);
		view.setUninstallVisible(uninstallVisible);
	}
}
