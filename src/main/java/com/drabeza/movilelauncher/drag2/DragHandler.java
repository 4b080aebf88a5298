package com.drabeza.movilelauncher.drag2;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drabeza.movilelauncher.drag.DragController;
import com.drabeza.movilelauncher.interfaces.DragSource;
import com.drabeza.movilelauncher.interfaces.DropTarget;
import com.drabeza.movilelauncher.loader.CellGrid;
import com.drabeza.movilelauncher.loader.CellGrid.CellSize;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.models.WidgetInfo;
import com.drabeza.movilelauncher.views.DragLayerViewCell;
import com.drabeza.movilelauncher.views.ViewCell;
import com.drabeza.movilelauncher.views.WidgetViewCell;
import com.themeboxapp.launcher.R;

/**
 * View.OnDragListener which dispatches to the DragController events related to {@link View}s
 * under the dragging shadow.
 */
public class DragHandler implements View.OnDragListener
{
	/**
	 * State of one drag operation: set by startDrag and cleared on ACTION_DRAG_ENDED.
	 */
	private DragSource dragCell = null;
	private DropTarget dropTarget = null;
	private boolean dropped = false;
	private boolean dragging = false;

	@Override
	public boolean onDrag(View v, DragEvent e)
	{
		boolean res = false;

		// While dragging is disabled, every event is refused.
		if (DragController.getInstance().isDragEnabled())
		{
			switch (e.getAction())
			{
				case DragEvent.ACTION_DRAG_STARTED:
					// Drag is starting, process the source widget
					if (!dragging)
					{
						// ACTION_DRAG_STARTED reaches every listening view; the flag makes this
						// setup run only for the first one.
						dragging = true;
						dropped = false;
						DragController.getInstance().onDragStarted(dragCell);
					}
					{
						DropTarget target = resolveTarget(v);
						// Returning true registers the view for later events of this drag; only
						// targets and the dragged cell itself accept.
						if (target != null || v == dragCell)
							res = true;
					}
					break;
				case DragEvent.ACTION_DROP:
				{
					DropTarget target = resolveTarget(v);
					boolean hasTarget = target != null;
					boolean canDropOnHole = false;
					// An empty grid cell accepts a widget only if its whole span fits there; any
					// other item may drop into any hole.
					if (target instanceof DragLayerViewCell)
					{
						int targetCell = ((DragLayerViewCell)target).getCellNumber();
						if (dragCell != null && dragCell.isWidget())
						{
							ViewCell cell = (ViewCell)dragCell;
							int cellSpanX = cell.getCellSpanX();
							int cellSpanY = cell.getCellSpanY();
							canDropOnHole = CellGrid.getInstance().isRegionEmpty(targetCell, cellSpanX, cellSpanY);
						}
						else
						{
							canDropOnHole = true;
						}
					}

					// The target is recorded and dropped is set only when the drop is accepted.
					if (hasTarget && (target.acceptDrop(dragCell) || canDropOnHole))
					{
						dropTarget = target;
						dropped = true;
						res = true;
					}
				}
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					// DRAG_ENDED reaches every registered view; the flag makes notification happen
					// once, while the reset below always runs.
					if (dragging)
					{
						// This event is always received, it always means that the drag and drop operation has ended
						if (dropTarget != null && !dropped)
							dropTarget.onDragEnd();
						if (dragCell != null)
							dragCell.endDrag(dropped);
						// Notify the DragController that the drag has ended
						DragController.getInstance().onDrop(dropTarget, dragCell, dropped);
						res = true;
					}
					dragging = false;
					dragCell = null;
					dropTarget = null;
					break;
				case DragEvent.ACTION_DRAG_EXITED:
				{
					// The user moved the touch point outside the bounds of the View that is listening for the drag event
					DropTarget target = resolveTarget(v);
					boolean hasTarget = target != null;
					// Leaving a grid cell hides its highlight. Leaving another target clears the
					// recorded target and calls that target's onDragExit.
					if (target instanceof DragLayerViewCell)
					{
						DragLayerViewCell cellView = (DragLayerViewCell)target;
						int targetCell = cellView.getCellNumber();
						DragController.getInstance().hideDragBackground(targetCell);
					}
					else if (hasTarget && target.canDrop(dragCell))
					{
						dropTarget = null;
						target.onDragExit();
						res = true;
					}
				}
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
				{
					// The drag point entered the bounds of the View that is listening for the drag event
					DropTarget target = resolveTarget(v);
					boolean hasTarget = target != null;
					// A grid cell is highlighted only when the dragged widget's span fits from
					// that cell.
					if (target instanceof DragLayerViewCell)
					{
						DragLayerViewCell cellView = (DragLayerViewCell)target;
						int targetCell = cellView.getCellNumber();
						boolean canDrop = true;
						if (dragCell != null && dragCell.isWidget())
						{
							ViewCell cell = (ViewCell)dragCell;
							int cellSpanX = cell.getCellSpanX();
							int cellSpanY = cell.getCellSpanY();
							canDrop = CellGrid.getInstance().isRegionEmpty(targetCell, cellSpanX, cellSpanY);
						}
						if (canDrop)
						{
							DragController.getInstance().showDragBackground(dragCell, targetCell);
							res = true;
						}
					}
					else if (hasTarget && target.canDrop(dragCell))
					{
						// Entering a non-grid target calls its onDragEnter and records it. If the drag
						// then ends without a drop, it gets onDragEnd.
						target.onDragEnter(dragCell);
						res = true;
						dropTarget = target;
					}
				}
					break;
			}
		}

		return res;
	}

	/**
	 * Maps a view to the target to use. An occupied cell maps to the item in it. For an empty
	 * cell, a widget's cell number is recomputed from its origin cell and span. The lookup then
	 * falls back to the sibling view at that index, and finally to the view itself.
	 */
	private DropTarget resolveTarget(View v)
	{
		DropTarget target = null;
		if (v instanceof DropTarget)
		{
			target = (DropTarget)v;
			if (target instanceof DragLayerViewCell)
			{
				DragLayerViewCell cellView = (DragLayerViewCell)target;
				int targetCell = cellView.getCellNumber();

				if (cellView.isDock())
				{
					target = CellGrid.getInstance().getCellByNumber(cellView.getCellNumber());
				}
				else
				{
					// When dragging a widget, convert the cell position according to the item size
					if (dragCell != null && (dragCell.isWidget() ||
											 dragCell.isCustomWidget()))
					{
						ViewCell cell = (ViewCell)dragCell;
						int cellSpanX = cell.getCellSpanX();
						int cellSpanY = cell.getCellSpanY();
						
						int originCell = cell.adjustCellIndex(targetCell);
						
						// To target cell number
						targetCell = CellGrid.getInstance().toCellNumber(originCell, cellSpanX, cellSpanY);
					}

					target = CellGrid.getInstance().getCellAt(targetCell);
					if (target == null && cellView.getCellNumber() != targetCell &&
						v.getParent() instanceof ViewGroup)
					{
						// Relies on the parent's child index being equal to the cell number.
						View child = ((ViewGroup)v.getParent()).getChildAt(targetCell);
						if (child instanceof DropTarget)
							target = (DropTarget)child;
					}
					if (target == null)
						target = (DropTarget)v;
				}
			}
		}
		return target;
	}

	/**
	 * Provides a shadow scaled from the dragged cell's layout; the touch point is scaled
	 * accordingly. This preserves the aspect ratio of the view.
	 */
	private static class DragShadow extends View.DragShadowBuilder
	{
		/**
		 * The same scale sizes the shadow, positions the touch point and scales the drawing, so
		 * all three stay consistent.
		 */
		private final float scale;
		private final Point touchPoint;
		private final int height;
		private final int width;
		private final int shadowSize;

		public DragShadow(View view)
		{
			super(view);
			ViewCell vc = (ViewCell)view;
			touchPoint = vc.getTouchPoint();
			
			// Custom drag icon
			shadowSize = (int)view.getResources().getDimension(R.dimen.drag_shadow_size);
			
			View viewImageLayout = view.findViewById(R.id.image_layout);
			if (viewImageLayout == null)
			{
				viewImageLayout = view.findViewById(R.id.app_icon_layout);
				
				if (vc.isWidget() ||
					vc.isLargeIcon() ||
					vc.isCustomWidget())
				{
					ImageView iv = (ImageView)viewImageLayout.findViewById(R.id.img_app_icon);
					Drawable drawable = iv.getDrawable();
					Rect bounds = drawable.getBounds();

					// Fit the icon into the area covered by the item's cells
					CellSize cs = CellGrid.getInstance().computeCellSize(vc.getCellSpanX(), vc.getCellSpanY());
					int maxHeight = cs.getHeight();
					int maxWidth = cs.getWidth();
					// Fits the icon into the cells' area, then enlarges it by 10%. Example: area
					// 200x100 and bounds 300x100 give d = 1, but 300 > 200, so d = 0.667 and the
					// scale is 0.733.
					float d = (float)maxHeight / (float)bounds.height();
					if (bounds.width() * d > maxWidth)
						d = (float)maxWidth / (float)bounds.width();
					scale = d * 1.1f;
				}
				else
					scale = (float)shadowSize / (float)viewImageLayout.getHeight();
			}
			else if (vc != null && (vc.isWidget() ||
									vc.isCustomWidget()))
			{
				viewImageLayout = view.findViewById(R.id.widget_layout);
				scale = 1;
			}
			else
			{
				View viewAppIconLayout = view.findViewById(R.id.app_icon_layout);
				// Uses the folder icon layout when the app icon layout has zero height.
				scale = (float)shadowSize / (float)(viewAppIconLayout.getHeight() == 0 ?
					view.findViewById(R.id.folder_icon_layout).getHeight() : viewAppIconLayout.getHeight());
			}

			height = viewImageLayout.getHeight();
			width = viewImageLayout.getWidth();
		}

		@Override
		public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint)
		{
			// Size the shadow view has to respect
			int scaledWidth = (int)(width * scale);
			int scaledHeight = (int)(height * scale);
			shadowSize.set(scaledWidth, scaledHeight);

			if (touchPoint != null)
			{
				// Where the finger should be relative to the shadow
				int tx = (int)(touchPoint.x * scale);
				int ty = (int)(touchPoint.y * scale);
				shadowTouchPoint.set(tx, ty);
			}
			else
				shadowTouchPoint.set(shadowSize.x / 2, shadowSize.y / 2);
		}

		@Override
		public void onDrawShadow(Canvas canvas)
		{
			canvas.scale(scale, scale);
			View view = getView();
            if (view instanceof ViewCell)
			{
				ViewCell vc = (ViewCell)view;

				if (vc.isWidget() || vc.isCustomWidget())
				{
					View viewImageLayout = vc.findViewById(R.id.widget_layout);
					if (viewImageLayout == null)
					{
						// Prepare widget drag preview icon
						viewImageLayout = vc.findViewById(R.id.app_icon_layout);
						ImageView previewImage = (ImageView)viewImageLayout.findViewById(R.id.img_app_icon);
						WidgetViewCell widgetCell = (WidgetViewCell)viewImageLayout;
						WidgetInfo widget = widgetCell.getWidgetInfo();
						// The preview is loaded from the widget's own package at display density;
						// if that fails, it is logged and the current icon stays.
						if (widget != null && widget.getPreviewImage() > 0)
						{
							try
							{
								PackageManager pm = view.getContext().getPackageManager();
								Resources res = pm.getResourcesForApplication(widget.getPackageName());
								Drawable widgetPreview = res.getDrawableForDensity(widget.getPreviewImage(), res.getDisplayMetrics().densityDpi);
								previewImage.setImageDrawable(widgetPreview);
							}
							catch (PackageManager.NameNotFoundException | Resources.NotFoundException exception)
							{
								Log2.logError("Widget preview not found");
							}
						}
					}
					viewImageLayout.draw(canvas);
				}
				else
				{
					View viewImageLayout = vc.findViewById(R.id.image_layout);
					if (viewImageLayout == null)
						viewImageLayout = vc.findViewById(R.id.app_icon_layout);
					viewImageLayout.draw(canvas);
				}
			}
		}
	}

	/**
	 * Starts dragging the given view if it is a drag source that allows it.
	 * @param view View to drag
	 * @return true if the drag was started
	 */
	public boolean startDrag(View view)
	{
		if (view instanceof DragSource)
		{
			DragSource dragSource = (DragSource)view;
			if (!dragSource.isDragEnabled())
				return false;

			// dragging stays false until the first ACTION_DRAG_STARTED arrives.
			dragging = false;
			dropped = false;
			dragCell = dragSource;
			dropTarget = null;

			view.setBackgroundResource(0);
			
			View label = view.findViewById(R.id.txt_app_name);
			if (label != null)
				label.setVisibility(View.GONE);

			// Hide the label while the shadow is captured
			view.startDrag(dragSource.createClipData(), new DragShadow(view), null, 0);
			
			// The shadow has already been drawn when startDrag returns, so the label can be shown
			// again.
			if (label != null)
				label.setVisibility(View.VISIBLE);

			dragSource.startDrag();
			return true;
		}
		else
			return false;
	}
}
