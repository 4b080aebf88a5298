/*
 * A ViewCell used as a drop slot in the drag layer. Each constructor clears the touch listener
 * after ViewCell's own construction, and a dock flag is stored for callers to set and read.
 */
package com.drabeza.movilelauncher.views;

import android.content.Context;
import android.util.AttributeSet;

public class DragLayerViewCell extends ViewCell {
    boolean dock;

    public DragLayerViewCell(Context context) {
        super(context);
        this.setOnTouchListener(null);
    }

    public DragLayerViewCell(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setOnTouchListener(null);
    }

    public DragLayerViewCell(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        this.setOnTouchListener(null);
    }

    public boolean isDock() {
        return dock;
    }

    public void setIsDock(boolean isDock) {
        this.dock = isDock;
    }
}
