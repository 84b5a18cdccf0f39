package com.evvivel.inputmethod.tio;

import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.view.MotionEvent;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

/** A finger on the keyboard view for the gesture keyboards: it goes down, moves in steps, stays and lifts. */
class Finger {
    private final ImeHarness h;
    private long down;

    /** Chooses the keyboard type in the selector (Kbd opens it on Tap, Next moves the mark, Kbd applies). */
    Finger(ImeHarness h, int steps) {
        this.h = h;
        // The editor's window has the focus while the keyboard types into it.
        ((ShadowViewRootImpl) Shadow.extract(h.edit.getRootView().getViewRootImpl())).callWindowFocusChanged(true);
        h.tap(-273);
        for (int i = 0; i < steps; i++) h.tap(-101);
        h.tap(-273);
    }

    float x(Keyboard.Key k, float f) { return h.view.getPaddingLeft() + k.x + k.width * f; }
    float y(Keyboard.Key k, float f) { return h.view.getPaddingTop() + k.y + k.height * f; }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) down = now;
        MotionEvent e = MotionEvent.obtain(down, now, action, x, y, 0);
        h.view.onTouchEvent(e);
        e.recycle();
    }

    /** Goes down at the first point, moves through the others in steps of 10 ms, stays holdMs and lifts. */
    void path(long holdMs, float... xy) {
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int p = 2; p < xy.length; p += 2)
            for (int i = 1; i <= 6; i++) {
                ImeHarness.idle(10);
                touch(MotionEvent.ACTION_MOVE, xy[p - 2] + (xy[p] - xy[p - 2]) * i / 6, xy[p - 1] + (xy[p + 1] - xy[p - 1]) * i / 6);
            }
        ImeHarness.idle(holdMs);
        touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        ImeHarness.idle(40);
    }

    /** Holds the key at a fraction of its width for holdMs. */
    void hold(Keyboard.Key k, float at, long holdMs) {
        touch(MotionEvent.ACTION_DOWN, x(k, at), y(k, .5f));
        ImeHarness.idle(holdMs);
        touch(MotionEvent.ACTION_UP, x(k, at), y(k, .5f));
        ImeHarness.idle(40);
    }

    int keyboardId() { return h.view.getKeyboard().getKeyboardID(); }
}
