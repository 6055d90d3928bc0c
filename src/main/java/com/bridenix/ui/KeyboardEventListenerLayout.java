package com.bridenix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its listener when the soft keyboard shows or hides. The window resizes
 * for the keyboard (adjustResize), so a drop in height larger than the threshold means the
 * keyboard came up and a rise of the same size means it went away.
 */
public class KeyboardEventListenerLayout extends LinearLayout {

    private static final int KEYBOARD_MIN_HEIGHT_DP = 100;

    private KeyboardEventListener keyboardEventListener = null;

    public KeyboardEventListenerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyboardEventListener(KeyboardEventListener listener) {
        this.keyboardEventListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The first layout (old height 0) and width changes (rotation) are no keyboard events.
        if (keyboardEventListener == null || oldh == 0 || w != oldw) {
            return;
        }

        int threshold = (int) (KEYBOARD_MIN_HEIGHT_DP * getResources().getDisplayMetrics().density);
        if (oldh - h > threshold) {
            keyboardEventListener.OnKeyboardShow();
        } else if (h - oldh > threshold) {
            keyboardEventListener.OnKeyboardHide();
        }
    }
}
