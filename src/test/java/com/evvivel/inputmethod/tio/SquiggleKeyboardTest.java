package com.evvivel.inputmethod.tio;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The Squiggle (line) keyboard: traces across the centre line type, control zones run keys, back zones tap, the trace. */
@RunWith(RobolectricTestRunner.class)
public class SquiggleKeyboardTest {
    private ImeHarness h;
    private Finger f;
    private TioSquiggleDetector sd;

    @Before public void setUp() {
        h = ImeHarness.startText().acceptEula();
        f = new Finger(h, 2);
        sd = h.service.getSquiggleDetector();
    }

    /**
     * The detector's lines are measured from the content top, so the view's top padding is added
     * for view coordinates.
     */
    private float line() { return h.view.getPaddingTop() + sd.getSquiggleLine(); }

    /** From above the line over the first key, down across it, along below it and up across it over the second. */
    private void trace(int first, int second) {
        float a = f.x(h.key(first), .5f), b = f.x(h.key(second), .5f), l = line();
        // Down across the line over the first key and back up over the second; an upward crossing
        // alone would not type the first letter.
        f.path(40, a, l - 30, a, l + 30, b, l + 30, b, l - 30);
    }

    /** Into a control zone over the key and back out: the top zone, or the bottom one that looks up the same row. */
    private void loop(int code, boolean top) {
        // The top zone is 10 px above the top control line, the bottom zone 10 px below the bottom
        // one; the loop starts and ends 40 px off the centre line.
        float x = f.x(h.key(code), .5f), in = h.view.getPaddingTop() + (top ? sd.getTopCtrlLinePosition() - 10 : sd.getBotCtrlLinePosition() + 10);
        float out = line() + (top ? -40 : 40);
        f.path(40, x, out, x, in, x, out);
    }

    @Test public void aTraceAcrossTheLineTypesItsLettersAndASpace() {
        assertEquals(KeyboardSwitcher.KBD_SQUIGGLE_ALPHA, f.keyboardId());
        trace('h', 'l');
        // Any letter in a crossed key's column may come out, so the check accepts each of them,
        // followed by a space.
        assertTrue(h.text(), h.text().matches("[yhn][ol.] "));
    }

    /** A finger that rests a moment above the line before it goes down across it types the key it crosses. */
    @Test public void aTraceAfterARestTypesItsLetter() {
        float x = f.x(h.key('h'), .5f), l = line();
        f.touch(MotionEvent.ACTION_DOWN, x, l - 30);
        // About 200 ms of moves on the same spot above the line before the crossing.
        for (int i = 0; i < 40; i++) {
            ImeHarness.idle(5);
            f.touch(MotionEvent.ACTION_MOVE, x, l - 30);
        }
        f.touch(MotionEvent.ACTION_MOVE, x, l + 30);
        f.touch(MotionEvent.ACTION_UP, x, l + 30);
        ImeHarness.idle(40);
        assertTrue(h.text(), h.text().matches("[yhn] "));
    }

    @Test public void aLoopIntoAControlZoneRunsThatKey() {
        loop(-110, true);
        assertEquals(KeyboardSwitcher.KBD_SQUIGGLE_NUM, f.keyboardId());
        // The bottom zone finds the same key as the top one, so the second loop switches back, and
        // neither types text.
        loop(-110, false);
        assertEquals(KeyboardSwitcher.KBD_SQUIGGLE_ALPHA, f.keyboardId());
        assertEquals("", h.text());
    }

    @Test public void aHoldInAControlZoneGivesTheLongPressCode() {
        f.hold(h.key(-130), .5f, 1000);
        assertEquals(KeyboardSwitcher.KBD_SQUIGGLE_MYTEXT, f.keyboardId());
    }

    /** A hold on the border of two control keys finds no key (-500); the page's -500 key answers the timer. */
    @Test public void aHoldWhereNoKeyLiesSendsNothing() {
        Keyboard.Key k = h.key(-110);
        // Fraction 0 puts the finger on the key's left edge, the border with its neighbour.
        f.touch(android.view.MotionEvent.ACTION_DOWN, f.x(k, 0), f.y(k, .5f));
        ImeHarness.idle(1000);
        f.touch(android.view.MotionEvent.ACTION_UP, f.x(k, 0), f.y(k, .5f));
        ImeHarness.idle(40);
        assertEquals(KeyboardSwitcher.KBD_SQUIGGLE_ALPHA, f.keyboardId());
        assertEquals("", h.text());
    }

    @Test public void aTapInABackZoneDeletesAndAHoldRepeats() {
        trace('h', 'l');
        // The second key of row 1, which lies in a back zone.
        Keyboard.Key top = h.view.getKeyboard().getKeys().get(h.view.getKeyboard().mFirstKeyIndexInRow[1] + 1);
        f.hold(top, .5f, 40);
        // The trace typed two letters and a space; one tap deletes one character.
        assertEquals(2, h.text().length());
        h.type(" ");
        trace('h', 'l');
        // Held 1.5 s, the delete key repeats until the text is empty.
        f.hold(h.key(-5), .5f, 1500);
        assertEquals("", h.text());
    }

    @Test public void theTraceSettingsChangeWhatTheTracerDraws() {
        trace('a', 's');
        // By default the line is drawn in 00bec6 and no dots are drawn.
        assertTrue(drawn().contains("line 00bec6"));
        assertFalse(drawn().toString().contains("dot"));
        TioIMESettings.setSquiggleTraceColors(h.service, 0xffff0000, 0xff0000ff);
        TioIMESettings.setSquiggleTraceShowDots(h.service, true);
        trace('a', 's');
        assertTrue(drawn().contains("line ff0000"));
        assertTrue(drawn().contains("dot 0000ff"));
        TioIMESettings.setSquiggleTrace(h.service, false);
        trace('k', 'l');
        // With the trace off, nothing of the trace over k and l may be drawn on the right half.
        for (String d : drawn()) assertFalse(d, d.endsWith("right"));
    }

    /** What the view's tracer draws on its buffer: each segment's colour and side of the keyboard. */
    private List<String> drawn() {
        List<String> d = new ArrayList<>();
        float mid = h.view.getWidth() / 2f;
        // The view's private buffer, which the tracer draws on.
        Bitmap buffer = ReflectionHelpers.getField(h.view, "mBuffer");
        h.view.mSquiggleVisualTracer.showTrace(buffer, new Canvas() {
            @Override public void drawLine(float x1, float y1, float x2, float y2, Paint p) {
                // The mask drops the alpha byte so only the RGB part is compared.
                d.add(String.format("line %06x", p.getColor() & 0xffffff));
                // Only the start point decides the side of a segment.
                if (x1 > mid) d.add("line right");
            }
            @Override public void drawCircle(float x, float y, float r, Paint p) {
                d.add(String.format("dot %06x", p.getColor() & 0xffffff));
            }
        });
        return d;
    }
}
