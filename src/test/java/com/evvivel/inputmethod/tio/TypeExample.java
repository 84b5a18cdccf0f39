package com.evvivel.inputmethod.tio;

import android.graphics.Bitmap;
import android.graphics.Canvas;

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
        h.enter(text);
        System.out.println(h.text());
        Bitmap b = Bitmap.createBitmap(h.view.getWidth(), h.view.getHeight(), Bitmap.Config.ARGB_8888);
        h.view.draw(new Canvas(b));
        File png = new File("target/keyboard-" + keyboard + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(png.getAbsolutePath());
    }
}
