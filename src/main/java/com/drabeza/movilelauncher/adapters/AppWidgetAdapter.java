/*
 * Lists apps that provide widgets, one card per app showing its icon, its name and a horizontal
 * list of that app's widgets. The constructor receives both the app list and a map from package
 * name to widget details; bindWidget looks up each card's widgets by package and builds a
 * WidgetListAdapter for the nested list.
 */
package com.drabeza.movilelauncher.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabeza.movilelauncher.models.AppWidget;
import com.drabeza.movilelauncher.models.WidgetInfo;
import com.themeboxapp.launcher.R;

import java.util.List;
import java.util.Map;

public class AppWidgetAdapter extends RecyclerView.Adapter {

	/**
	 * Both collections are stored by reference and read at bind and count time, so changes made by
	 * the caller show on the next bind or count.
	 */
	private final List<AppWidget> widgets;
	private final Map<String, List<WidgetInfo>> widgetsByPackage;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return createWidgetHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		bindWidget((AppWidgetViewHolder) holder, position);
	}

	public AppWidgetAdapter(final List<AppWidget> widgets, final Map<String, List<WidgetInfo>> widgetsByPackage) {
		this.widgets = widgets;
		this.widgetsByPackage = widgetsByPackage;
	}

	public AppWidgetViewHolder createWidgetHolder(final ViewGroup parent, final int viewType) {

		final View cardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_widget, parent, false);

		return new AppWidgetViewHolder(cardView);
	}

	public void bindWidget(final AppWidgetViewHolder holder, final int position) {
		final AppWidget widget = widgets.get(position);
		holder.widgetIcon.setImageDrawable(widget.getIcon());
		holder.widgetTitle.setText(widget.getName());
		final Context context = holder.widgetList.getContext();
		// A new layout manager is set on every bind, replacing the one left from the recycled
		// card's previous use.
		final LinearLayoutManager llm = new LinearLayoutManager(context);
		llm.setOrientation(LinearLayoutManager.HORIZONTAL);
		holder.widgetList.setLayoutManager(llm);
		final int widgetColor = ContextCompat.getColor(context, R.color.bg_widget_color);
		final int transparentColor = ContextCompat.getColor(context, android.R.color.transparent);
		// The map must hold an entry for every package in widgets; if one is missing, Map.get
		// returns null and the size check below throws a NullPointerException.
		final List<WidgetInfo> widgetsList = widgetsByPackage.get(widget.getPackageName());
		// With exactly one widget, the list itself takes the widget color and the adapter gets
		// transparent; with several widgets, the list is transparent and the adapter gets the
		// widget color instead.
		if (widgetsList.size() == 1) {
			final WidgetListAdapter adapter = new WidgetListAdapter(widgetsList, context.getResources(), transparentColor);
			holder.widgetList.setBackgroundColor(widgetColor);
			holder.widgetList.setAdapter(adapter);
		} else {
			final WidgetListAdapter adapter = new WidgetListAdapter(widgetsList, context.getResources(), widgetColor);
			holder.widgetList.setBackgroundColor(transparentColor);
			holder.widgetList.setAdapter(adapter);
		}
	}

	@Override
	public int getItemCount() {
		return widgets.size();
	}

	public static class AppWidgetViewHolder extends RecyclerView.ViewHolder {
		public final ImageView widgetIcon;
		public final TextView widgetTitle;
		public final RecyclerView widgetList;

		public AppWidgetViewHolder(final View view) {
			super(view);
			widgetIcon = (ImageView) view.findViewById(R.id.icon_imageview);
			widgetTitle = (TextView) view.findViewById(R.id.title_textview);
			widgetList = (RecyclerView) view.findViewById(R.id.recycler_view);
		}
	}
}
