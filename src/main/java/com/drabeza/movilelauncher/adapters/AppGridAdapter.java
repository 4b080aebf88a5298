/*
 * Shows one group's apps as grid cells, each with an icon, a themed background and a label.
 * setApps copies the given list and rebinds it. Each holder reaches back to the adapter through a
 * weak reference: on click it resolves its current position and passes the app to the launch
 * listener, and on long press it hands its view to the shared DragController.
 */
package com.drabeza.movilelauncher.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabeza.movilelauncher.drag.DragController;
import com.drabeza.movilelauncher.interfaces.LaunchListener;
import com.drabeza.movilelauncher.loader.IconLoader;
import com.drabeza.movilelauncher.models.App;
import com.drabeza.movilelauncher.models.LaunchInfo;
import com.themeboxapp.launcher.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppGridAdapter extends RecyclerView.Adapter {

	private LaunchListener launchListener;
	/**
	 * Holds a copy of the caller's list, so later changes to that list do not show until setApps
	 * is called again.
	 */
	private final List<App> apps = new ArrayList<App>();

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return this.createAppHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		this.bindApp((AppViewHolder) holder, position);
	}

	public AppViewHolder createAppHolder(final ViewGroup parent, final int viewType) {
		final View appView = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_item, parent, false);

		return new AppViewHolder(appView, this);
	}

	public void setApps(final List<App> newApps) {
		apps.clear();
		apps.addAll(newApps);
		this.notifyDataSetChanged();
	}

	public void setLaunchListener(final LaunchListener launchListener) {
		this.launchListener = launchListener;
	}

	@Override
	public int getItemCount() {
		return apps.size();
	}

	public void bindApp(final AppViewHolder holder, final int position) {
		final App app = apps.get(position);
		if (app != null) {
			IconLoader.getInstance().loadAppIcon(app, holder.iconView);
			IconLoader.getInstance().loadThemedIcon(app,holder.backgroundView);
			holder.nameView.setText(app.getLabel());
			// Tags the cell with the app's LaunchInfo, the same kind of tag the recent-apps cells
			// set on a view before asking DragController to start a drag.
			holder.rootView.setTag(new LaunchInfo(app));
		}
	}

	private App getApp(final int position) {
		App app;
		// Out-of-range positions, including -1 when the holder is no longer bound to a position,
		// give null instead of throwing.
		if (position < 0 || position >= apps.size()) {
			app = null;
		} else {
			app = apps.get(position);
		}
		return app;
	}

	public static class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		private final ImageView iconView;
		private final ImageView backgroundView;
		private final TextView nameView;
		private final View rootView;
		/**
		 * Weak so the holder does not keep its adapter reachable; both click handlers skip their
		 * work once it has been collected.
		 */
		private final WeakReference<AppGridAdapter> adapterRef;

		public AppViewHolder(final View root, final AppGridAdapter adapter) {
			super(root);
			this.rootView = root;
			this.adapterRef = new WeakReference<AppGridAdapter>(adapter);

			this.iconView = (ImageView) root.findViewById(R.id.img_app_icon);
			this.backgroundView = (ImageView) root.findViewById(R.id.img_app_background);
			this.nameView = (TextView) root.findViewById(R.id.txt_app_name);

			root.setOnClickListener(this);
   		 	root.setOnLongClickListener(this);
		}

		@Override
		public void onClick(final View view) {
			
			final AppGridAdapter adapter = adapterRef.get();
			if (adapter != null && adapter.launchListener != null) {
				final App app = adapter.getApp(getAdapterPosition());
				adapter.launchListener.launch(new LaunchInfo(app), view.getContext());
			}
    	}

		@Override
		public boolean onLongClick(final View view) {
			final AppGridAdapter adapter = adapterRef.get();

			if (adapter != null) {
				final DragController dragController = DragController.getInstance();
				// The drag listener is attached here, at long press, before the controller is
				// asked to start a drag on this view.
				view.setOnDragListener(dragController.getDragHandler());
				dragController.canStartDrag(view);
			}
			// Returns true even when nothing was done, which consumes the long press so no click
			// follows it.
			return true;
		}
	}
}
