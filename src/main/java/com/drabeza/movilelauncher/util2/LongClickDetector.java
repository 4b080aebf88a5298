/*
 * Detects a long press on one view by posting a delayed check when a touch begins and removing it
 * when the touch ends. The caller invokes startDetection and later cancelDetection; if the check
 * runs first, it fires the listener (or the view's own long click when none is given) and sets the
 * flag read through isLongPressed.
 */
package com.drabeza.movilelauncher.util2;

import android.view.HapticFeedbackConstants;
import android.view.View;

/**
 * It detects a long press action in a view.
 */
public class LongClickDetector {

    /**
     * Delay in milliseconds before the check runs; this class never changes it.
     */
    private int delayMillis = 300;

    private final View.OnLongClickListener listener;

    private final View view;

    private CheckForLongPress pendingCheck;

    /**
     * Set only by the check when a long click was handled; reset by both start and cancel.
     */
    boolean longPressed;

    public LongClickDetector(View view, View.OnLongClickListener listener) {
        this.view = view;
        this.listener = listener;
    }

    /**
     * Starts the detection of a long click after
     * {@code delayMillis} ms.
     */
    public void startDetection() {
        longPressed = false;
        if (pendingCheck == null) pendingCheck = new CheckForLongPress();
        view.postDelayed(pendingCheck, delayMillis);
    }

    public void cancelDetection() {
        longPressed = false;
        if (pendingCheck != null) {
            view.removeCallbacks(pendingCheck);
            pendingCheck = null;
        }
    }

    public boolean isLongPressed() {
        return longPressed;
    }

    class CheckForLongPress implements Runnable {
        @Override
        public void run() {
            // Does nothing when the view is detached, its window lacks focus, or a long press
            // already fired for this gesture.
            if (view.getParent() != null && view.hasWindowFocus()
                    && !longPressed) {

                boolean handled;
                if (LongClickDetector.this.listener != null) {
                    handled = LongClickDetector.this.listener.onLongClick(view);
                } else {
                    handled = view.performLongClick();
                }
                // Only a handled long click clears the pressed state and gives haptic feedback.
                if (handled) {
                    view.setPressed(false);
                    longPressed = true;
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
            }
        }
    }
}
