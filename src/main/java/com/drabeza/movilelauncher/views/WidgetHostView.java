package com.drabeza.movilelauncher.views;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.drabeza.movilelauncher.util2.LongClickDetector;

/**
 * Shows one app widget inside its ViewCell. A long press anywhere on the widget is passed to the
 * cell, as if the cell itself had been long pressed, and the cell passes back the touches it gets
 * so a press that moves off the cell or ends is not taken for a long press.
 */
public class WidgetHostView extends AppWidgetHostView implements View.OnLongClickListener {

    private final LongClickDetector longClickDetector;
    private ViewCell containerView;

    public WidgetHostView(Context context) {
        super(context);
        longClickDetector = new LongClickDetector(this, this);
    }

    public void setContainerView(ViewCell containerView) {
        this.containerView = containerView;
    }

    /**
     * Watches every touch on its way to the widget. Once a long press has been handed to the cell,
     * the rest of that gesture is kept from the widget, so it does not also see a click.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (longClickDetector.isLongPressed()) {
            longClickDetector.cancelDetection();
            return true;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                longClickDetector.startDetection();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                longClickDetector.cancelDetection();
                break;
        }
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        if (containerView == null) {
            return false;
        }
        // The cell's own long press check is dropped, so the press is not passed twice.
        containerView.cancelLongPress();
        return containerView.performLongClick();
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        longClickDetector.cancelDetection();
    }

    /**
     * The press ended on the cell.
     */
    public void onTouchUp() {
        longClickDetector.cancelDetection();
    }

    /**
     * x and y are in the cell's coordinates. Leaving the cell ends the press.
     */
    public void onTouchMove(float x, float y) {
        if (containerView != null && (x < 0 || y < 0 || x >= containerView.getWidth()
                || y >= containerView.getHeight())) {
            longClickDetector.cancelDetection();
        }
    }
}
