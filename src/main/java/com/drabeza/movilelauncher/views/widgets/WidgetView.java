package com.drabeza.movilelauncher.views.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.views.ViewCell;

/**
 * The view of a ShortcutWidget, the root of its layout. A click starts the widget's intent; a long
 * press is passed to the cell holding it, as if the cell itself had been long pressed, and the
 * cell passes back the touches it gets.
 */
public class WidgetView extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {

    private ViewCell containerView;
    private Intent intent;

    public WidgetView(Context context) {
        super(context);
    }

    public WidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public void setContainerView(ViewCell containerView) {
        this.containerView = containerView;
    }

    void setIntent(Intent intent) {
        this.intent = intent;
    }

    @Override
    public void onClick(View v) {
        if (intent != null) {
            try {
                getContext().startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                Log2.logError("Widget action not found.", e);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return containerView != null && containerView.performLongClick();
    }

    /**
     * The press ended on the cell.
     */
    public void onTouchUp() {
        setPressed(false);
    }

    /**
     * x and y are in the cell's coordinates. Leaving the cell ends the press.
     */
    public void onTouchMove(float x, float y) {
        if (containerView != null && (x < 0 || y < 0 || x >= containerView.getWidth()
                || y >= containerView.getHeight())) {
            setPressed(false);
        }
    }
}
