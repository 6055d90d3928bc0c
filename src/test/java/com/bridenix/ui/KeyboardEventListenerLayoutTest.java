/*
 * Drives a KeyboardEventListenerLayout through a series of sizes and records each listener call in
 * a string. Only the large height drop and the rise back are expected to count as keyboard show
 * and hide.
 */
package com.bridenix.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardEventListenerLayoutTest {

    private final StringBuilder events = new StringBuilder();

    /**
     * Measures with exact specs and then lays the view out at the origin, so each call gives it
     * exactly w by h.
     */
    private void resize(View view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
    }

    @Test
    public void heightDropAndRiseAreKeyboardShowAndHide() {
        KeyboardEventListenerLayout layout = new KeyboardEventListenerLayout(RuntimeEnvironment.getApplication(), null);
        layout.setKeyboardEventListener(new KeyboardEventListener() {
            @Override public void OnKeyboardShow() { events.append("show "); }
            @Override public void OnKeyboardHide() { events.append("hide "); }
        });

        resize(layout, 480, 800);   // first layout
        resize(layout, 480, 780);   // small change: no keyboard
        resize(layout, 480, 400);   // keyboard up
        resize(layout, 480, 800);   // keyboard down
        // Width and height swap here, and no event is expected from it.
        resize(layout, 800, 480);   // rotation
        assertEquals("show hide ", events.toString());
    }
}
