/*
 * Runs one typing session from the command line: it reads the text and keyboard name from system
 * properties, starts the input method in a text field, accepts the EULA, picks the keyboard and
 * types the text by keys or, on squiggle, by drawn strokes. It then prints the editor's text,
 * renders the keyboard view into a bitmap and writes it out as a PNG.
 */
package com.evvivel.inputmethod.tio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: mvn -q test -Dtest=TypeExample -Dtype="hello world" -Dkeyboard=tap
 * Starts the input method, accepts the EULA, picks the keyboard, types the text, prints the
 * editor's text and saves target/keyboard-<type>.png.
 */
@RunWith(RobolectricTestRunner.class)
public class TypeExample {
    @Test
    public void type() throws Exception {
        String text = System.getProperty("type", "hello world");
        String keyboard = System.getProperty("keyboard", "tap");
        ImeHarness h = ImeHarness.startText();
        h.acceptEula();
        h.choose(keyboard);
        // equalsIgnoreCase lets Squiggle or squiggle both select drawn strokes.
        if (keyboard.equalsIgnoreCase("squiggle"))
            squiggle(h, text);
        else
            h.enter(text);
        System.out.println(h.text());
        Bitmap b = Bitmap.createBitmap(h.view.getWidth(), h.view.getHeight(), Bitmap.Config.ARGB_8888);
        h.view.draw(new Canvas(b));
        // FileOutputStream fails if the target directory does not exist.
        File png = new File("target/keyboard-" + keyboard + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(png.getAbsolutePath());
    }

    /** On Squiggle a finger draws each word in one stroke, crossing the line under its letters. */
    private static void squiggle(ImeHarness h, String text) {
        float line = h.service.getSquiggleDetector().getSquiggleLine();
        for (String word : text.trim().split(" +")) {
            // d is a third of the first key's height; the stroke starts at that key's left edge, d
            // above the line.
            float d = h.exactKey(word.charAt(0)).height / 3f, x = h.exactKey(word.charAt(0)).x, y = line - d;
            long down = SystemClock.uptimeMillis();
            touch(h, down, MotionEvent.ACTION_DOWN, x, y);
            for (char c : word.toCharArray()) {
                Keyboard.Key k = h.exactKey(c);
                touch(h, down, MotionEvent.ACTION_MOVE, x = k.x + k.width / 2f, y);
                touch(h, down, MotionEvent.ACTION_MOVE, x, y = y < line ? line + d : line - d);
            }
            touch(h, down, MotionEvent.ACTION_UP, x, y);
        }
    }

    private static void touch(ImeHarness h, long down, int action, float x, float y) {
        // All events of a stroke reuse its down time and are 20 ms of idle apart.
        h.view.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        ImeHarness.idle(20);
    }
}
