package com.drabeza.movilelauncher.views;

import android.content.Context;
import android.util.AttributeSet;

import com.drabeza.movilelauncher.models.WidgetInfo;

/**
 * The cell of one entry in the widget picker. It holds the widget it offers, and dragging it onto
 * the desktop adds that widget there.
 */
public class WidgetViewCell extends ViewCell {

    private WidgetInfo widgetInfo;

    public WidgetViewCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WidgetViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetViewCell(Context context) {
        super(context);
    }

    public WidgetInfo getWidgetInfo() {
        return widgetInfo;
    }

    public void setWidgetInfo(WidgetInfo widgetInfo) {
        this.widgetInfo = widgetInfo;
    }

    /**
     * Only the shadow is taken from the preview. The picker entry keeps its preview and listeners,
     * so it can be dragged again.
     */
    @Override
    public void startDrag() {
        cacheDragBitmap();
    }
}
