/*
 * Runs the input method under Robolectric through ImeHarness, which starts the service for an
 * editor of a given input type and action and drives it by tapping, typing or pressing keys on its
 * keyboard view. Each test builds its own harness and accepts the EULA before typing. It then
 * checks the editor's text, the shown keyboard, the shift state, toasts, the clipboard, the log or
 * the vibrator. Keys are reached by keycode through tap, key and press, and choose picks a named
 * keyboard; the tests that need exact characters pick full first.
 */
package com.evvivel.inputmethod.tio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/** The input method started as Android starts it, typed on through its keyboard view. */
@RunWith(RobolectricTestRunner.class)
public class TioIMEServiceTest {

    @Test
    public void tapWordIsCommittedFromTheEngine() {
        ImeHarness h = ImeHarness.startText().acceptEula();
        h.type("to was have get now your they ");
        // each word's keys stand for rarer words too ("go", "saw", "hard", "bet", "how", "hour",
        // "then"): the engine gives the most common first
        assertEquals("to was have get now your they ", h.text());
    }

    @Test
    public void autoTextGivesItsWordAndTheVKeyTheOthers() {
        ImeHarness h = ImeHarness.startText().acceptEula();
        h.type("cant ");
        assertEquals("can't ", h.text());
        h.tap(-101);
        assertEquals("cant ", h.text());
    }

    @Test
    public void vKeysAndChoiceListPickAnotherAlternative() {
        ImeHarness h = ImeHarness.startText().acceptEula();
        h.type("get");
        h.tap(-101);
        assertTrue(h.text(), h.text().startsWith("bet"));
        h.tap(-108);
        assertTrue(h.text(), h.text().startsWith("get"));
        // A 1500 ms hold of the key opens the choice list as the application's latest popup
        // window, and the first child of its content is the list.
        h.press(h.key(-101), 1500);
        View list = ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        // row is a third of the list's height, so y = 2*row + row/2 lands midway down the third
        // row: a 300-pixel list gives row 100 and y 250, the entry that yields beg.
        int row = list.getHeight() / 3;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 2 * row + row / 2, 0));
        h.type(" ");
        assertEquals("beg ", h.text());
    }

    @Test
    public void fullTypesShiftNumbersAndSymbols() {
        ImeHarness h = ImeHarness.startText().acceptEula();
        h.choose("full");
        h.enter("Hi, 42 pals!");
        assertEquals("Hi, 42 pals!", h.text());
    }

    @Test
    public void enterPerformsTheEditorAction() {
        ImeHarness h = new ImeHarness(EditorInfo.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEND).acceptEula();
        int[] action = {0};
        // The listener records the action id the editor receives and returns true to mark it
        // handled.
        h.edit.setOnEditorActionListener((v, id, e) -> { action[0] = id; return true; });
        h.type("to");
        // Keycode 10 is the newline character; the text stays to, so no line break is inserted.
        h.tap(10);
        assertEquals(EditorInfo.IME_ACTION_SEND, action[0]);
        assertEquals("to", h.text());
    }

    @Test
    public void numberFieldOpensTheNumbersPage() {
        ImeHarness h = new ImeHarness(EditorInfo.TYPE_CLASS_NUMBER, 0).acceptEula();
        // A number-class field is already on the numbers page before any key is typed.
        assertEquals(KeyboardSwitcher.KBD_MAIN_NUM, h.view.getKeyboard().getKeyboardID());
        h.type("42");
        assertEquals("42", h.text());
    }

    @Test
    public void backspaceDeletesInAndOutsideTheWord() {
        ImeHarness h = ImeHarness.startText().acceptEula();
        h.choose("full");
        h.enter("ab cd");
        // The first backspace takes d from the word being typed; the next two take c and then the
        // space.
        h.tap(-5);
        assertEquals("ab c", h.text());
        h.tap(-5);
        h.tap(-5);
        assertEquals("ab", h.text());
    }

    @Test
    public void heldBackspaceRepeatsAtItsOwnRate() {
        ImeHarness h = ImeHarness.startText().acceptEula();
        h.choose("full");
        // Fifty-two letters with the cursor at the end leave more than enough to delete during the
        // hold.
        h.edit.setText("abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz");
        h.edit.setSelection(52);
        Keyboard.Key k = h.key(-5);
        long down = SystemClock.uptimeMillis();
        // Down and up share one down time and touch the key 5 pixels inside its corner.
        h.view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, k.x + 5, k.y + 5, 0));
        // One hundred idle steps of 10 ms make the 1000 ms hold.
        for (int i = 0; i < 100; i++)
            ImeHarness.idle(10);
        // The lift here gives 21 deletions: one at once, one at 400 ms and 19 repeats from 430 to
        // 970 ms.
        h.view.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, k.x + 5, k.y + 5, 0));
        // at once, at 400 ms, then every 30 ms until the lift at 1000 ms, long press or not
        assertEquals(52 - 21, h.text().length());
    }

    @Test
    public void passwordKeysAreNotLogged() {
        ImeHarness h = new ImeHarness(EditorInfo.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0).acceptEula();
        h.choose("full");
        // Clearing the log first means only lines logged while typing q are checked; 113 is the
        // character code of q.
        ShadowLog.clear();
        h.enter("q");
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains("113"));
    }

    @Test
    public void userWordIsAddedAndDeletedWithAToast() {
        ImeHarness h = ImeHarness.startText().acceptEula();
        h.choose("full");
        h.enter("zorp ");
        // Each two-tap sequence acts on the word just entered, and the latest toast names that
        // word.
        h.tap(-130);
        h.tap(-132);
        assertEquals("zorp added to the dictionary", ShadowToast.getTextOfLatestToast());
        h.tap(-130);
        h.tap(-133);
        assertEquals("zorp deleted from the dictionary", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void urlKeyCopiesTheLinkAtTheCursor() {
        ImeHarness h = ImeHarness.startText().acceptEula();
        SpannableString s = new SpannableString("see http://example.com now");
        Linkify.addLinks(s, Linkify.WEB_URLS);
        h.edit.setText(s);
        h.edit.setSelection(10);
        h.tap(-130);
        h.tap(-124);
        assertEquals("http://example.com", clip(h).getText().toString());
        // no link at the cursor: a message, the clipboard kept, and the keyboard still types
        h.edit.setSelection(26);
        // Index 26 is the end of the text, after now, where no span covers the cursor.
        h.tap(-124);
        assertEquals("No web address found at the cursor", ShadowToast.getTextOfLatestToast());
        assertEquals("http://example.com", clip(h).getText().toString());
        h.tap(-130);
        // The typed a lands right after now, where the cursor was left.
        h.type("a");
        assertTrue(h.text(), h.text().startsWith("see http://example.com nowa"));
    }

    @Test
    public void selectionAndClipboardKeys() {
        ImeHarness h = ImeHarness.startText().acceptEula();
        h.choose("full");
        h.enter("one two");
        // From one two with the cursor at the end, the keys below remove the first two characters,
        // on, then put them back at the end, and the last two copy the whole text.
        h.tap(-130);
        h.tap(-136);
        h.tap(-127);
        h.tap(-103);
        h.tap(-103);
        h.tap(-121);
        assertEquals("e two", h.text());
        h.tap(-143);
        h.tap(-123);
        assertEquals("e twoon", h.text());
        h.tap(-126);
        h.tap(-122);
        assertEquals("e twoon", clip(h).getText().toString());
    }

    @Test
    public void autoCapitalisationFollowsTheEditor() {
        ImeHarness h = new ImeHarness(EditorInfo.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 0).acceptEula();
        h.choose("full");
        // With the sentence-capitalisation flag the empty field starts shifted; shift drops after
        // a letter and returns after a full stop and a space.
        assertTrue(h.view.isShifted());
        h.enter("Hi");
        assertFalse(h.view.isShifted());
        h.enter(". ");
        assertTrue(h.view.isShifted());
    }

    @Test
    public void keyVibrationFollowsItsPreferenceAndTheAmbiguityAlertVibrates() {
        ImeHarness h = ImeHarness.startText().acceptEula();
        // getMilliseconds reports the length of the latest vibration, so each assert checks what
        // the last typing caused.
        ShadowVibrator vibrator = shadowOf((Vibrator) h.service.getSystemService(Context.VIBRATOR_SERVICE));
        h.type("get");
        // With key_vibrate unset, typing keys does not vibrate.
        assertEquals(0, vibrator.getMilliseconds());
        h.type(" ");
        // Ending get, whose keys also spell bet, gives the 50 ms alert.
        assertEquals(50, vibrator.getMilliseconds());
        // commit writes the preference at once, so the next key already sees it.
        PreferenceManager.getDefaultSharedPreferences(h.service).edit().putBoolean("key_vibrate", true).commit();
        h.type("a");
        // With the preference on, a plain key vibrates for 40 ms.
        assertEquals(40, vibrator.getMilliseconds());
    }

    /**
     * Returns the system clipboard as the service sees it.
     */
    private static ClipboardManager clip(ImeHarness h) {
        return (ClipboardManager) h.service.getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
