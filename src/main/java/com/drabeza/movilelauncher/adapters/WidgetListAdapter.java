/*
 * Lists available widgets as draggable cards, each with a label, a cell-span size label and a
 * preview image. Grid columns and item widths are read from resources at construction. Binding
 * sets each card's width by its position, gives the WidgetViewCell the widget info and spans, and
 * loads the preview. A long press hands the cell to the shared DragController to begin a drag.
 */
package com.drabeza.movilelauncher.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.drabeza.movilelauncher.drag.DragController;
import com.drabeza.movilelauncher.models.WidgetInfo;
import com.drabeza.movilelauncher.tasks.TileTask;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.views.WidgetViewCell;
import com.themeboxapp.launcher.R;

import java.util.List;

public class WidgetListAdapter
        extends RecyclerView.Adapter<WidgetListAdapter.WidgetViewHolder> {

    private final List<WidgetInfo> widgets;
    /**
     * Passed to TileTask as the width limit when a widget has no preview image of its own.
     */
    private final int maxPreviewWidth;
    private final int backgroundColor;
    private final int numRows;
    private final int numColumns;
    private final int normalItemSize;
    private final int largeItemSize;

    public WidgetListAdapter(final List<WidgetInfo> widgets,
                             final Resources res,
                             final int backgroundColor) {
        this.widgets = widgets;

        this.numRows = res.getInteger(R.integer.num_rows);
        this.numColumns = res.getInteger(R.integer.num_columns);

        this.normalItemSize = res.getDimensionPixelSize(R.dimen.widget_item_size_normal);
        this.largeItemSize = res.getDimensionPixelSize(R.dimen.widget_item_size_large);

        this.maxPreviewWidth = res.getDimensionPixelSize(R.dimen.max_widget_preview_width);
        this.backgroundColor = backgroundColor;
    }

    @Override
    public WidgetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_widget, parent, false);
        return new WidgetViewHolder(view, numColumns);
    }

    @Override
    public void onBindViewHolder(WidgetViewHolder holder, int position) {

        WidgetInfo widgetInfo = widgets.get(position);

        if (widgetInfo != null) {

            final Context context = holder.labelView.getContext();
            final Resources res = context.getResources();

            String packageName = widgetInfo.getPackageName();
            String label = widgetInfo.getWidgetLabel();
            int previewImage = widgetInfo.getPreviewImage();

            holder.itemView.setBackgroundColor(backgroundColor);

            // Cancels any Glide load still pending on a recycled icon view, so an earlier preview
            // does not land on this card.
            Glide.clear(holder.iconView);

            final ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();

            // The first card is always large, and the rest are normal only when the list has more
            // than two. With 3 widgets, card 0 is large and cards 1 and 2 are normal; with 2
            // widgets, both are large.
            if (position == 0) {
                params.width = largeItemSize;
            } else {
                if (getItemCount() > 2) {
                    params.width = normalItemSize;
                } else {
                    params.width = largeItemSize;
                }
            }

            final int spanX = widgetInfo.getCellSpanX(res);
            final int spanY = widgetInfo.getCellSpanY(res);

            String sizeLabel = res.getString(R.string.widget_item_label_text, spanX, spanY);

            holder.labelView.setText(label);
            holder.sizeView.setText(sizeLabel);
            holder.widgetCell.setWidgetInfo(widgetInfo);

            // Action widget shortcuts mark the cell as an action widget; the rest keep the widget
            // flag, which is also set in the holder constructor.
            if (widgetInfo.isActionWidgetShortcut()) {
                holder.widgetCell.setIsActionWidget(true);
            } else {
                holder.widgetCell.setIsWidget(true);
            }

            holder.widgetCell.setCellSpanX(spanX);
            holder.widgetCell.setCellSpanY(spanY);

            holder.widgetCell.setOnLongClickListener(holder);

            // Builds an android.resource URI that addresses the preview drawable by its resource
            // id inside the widget's own package.
            final String preview = String.format("android.resource://%s/%d", packageName, previewImage);

            try {
                // The package lookup comes first. A NameNotFoundException is logged and skips both
                // the preview load and the tile, leaving the cleared icon empty.
                final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);

                if (previewImage > 0) {
                    // The package versionName is the cache signature, so a cached preview is
                    // reused only while the app's version name is unchanged.
                    Glide.with(context).load(Uri.parse(preview))
                            .signature(new StringSignature(packageInfo.versionName))
                            .into(holder.iconView);
                } else {
                    // A resource id of zero or less means there is no preview, so a TileTask is
                    // started with the spans and maxPreviewWidth instead.
                    new TileTask(holder.iconView, res).execute(spanX, spanY, maxPreviewWidth);
                }
            } catch (PackageManager.NameNotFoundException exception) {
                Log2.logError("App widget not found.", exception);
            }
        }
    }

    @Override
    public int getItemCount() {
        return widgets.size();
    }

    public static class WidgetViewHolder extends RecyclerView.ViewHolder implements
            View.OnLongClickListener {

        public final TextView labelView;
        public final TextView sizeView;
        public final ImageView iconView;
        public final WidgetViewCell widgetCell;

        /**
         * numColumns is given to the cell once here, since it is the same for every card.
         */
        public WidgetViewHolder(View view, int numColumns) {

            super(view);

            this.labelView = (TextView) view.findViewById(R.id.label_textview);
            this.sizeView = (TextView) view.findViewById(R.id.size_textview);
            this.widgetCell = (WidgetViewCell) view.findViewById(R.id.app_icon_layout);
            this.widgetCell.setIsWidget(true);
            this.widgetCell.setNumColumns(numColumns);

            this.iconView = (ImageView) widgetCell.findViewById(R.id.img_app_icon);
        }

        @Override
        public boolean onLongClick(View view) {
            final DragController dragController = DragController.getInstance();

            // The drag listener is attached on demand, before the controller is asked to start a
            // drag on the long-pressed view.
            view.setOnDragListener(dragController.getDragHandler());
            dragController.canStartDrag(view);

            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
