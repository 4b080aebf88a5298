/*
 * An EditText that reports the back key to a listener before the input method sees it, and that
 * ignores drops onto itself.
 */
package com.drabeza.movilelauncher.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.widget.EditText;

public class KeyboardEditText extends EditText {

    private OnKeyboardListener keyboardListener;

    public KeyboardEditText(Context context) {
        super(context);
    }

    public KeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        switch (event.getAction()) {

            case DragEvent.ACTION_DRAG_LOCATION:
                return super.onDragEvent(event);
            // Returning true without calling super consumes the drop, so the default EditText drop
            // handling never inserts the dragged data.
            case DragEvent.ACTION_DROP:
                return true;
            default:

                return super.onDragEvent(event);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is consumed whether or not a listener is set, so the input method never handles it.
        // Other keys return false and continue to normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyboardListener != null) {
                keyboardListener.onBackPressed(this);
            }
            return true;
        }
        return false;
    }

    public void setOnKeyboardListener(OnKeyboardListener listener) {
        this.keyboardListener = listener;
    }

    public interface OnKeyboardListener {
        void onBackPressed(KeyboardEditText view);
    }

}
