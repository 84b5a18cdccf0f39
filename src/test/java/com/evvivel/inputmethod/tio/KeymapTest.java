/*
 * Drives TioIMEService through Robolectric with hardware KeyEvents and checks which keyboard page
 * is shown and what text reaches an editor. start stores the keyboard_mode preference, creates the
 * service, binds it to a focused editor in a new activity, shows the input view and accepts the
 * dialog that appears, so every test must call start first, and tearDown destroys the service it
 * built. down and up each send one event straight to the service and then run the main looper for
 * 40 ms, so delayed handling finishes before the next assertion. page reads the ID of the keyboard
 * on screen and text reads the editor. The last test checks, for each ID in PAGES, that what
 * HardKeyHandler.mapHardKey sends for a home-row key matches the code on the matching on-screen
 * key.
 */
package com.evvivel.inputmethod.tio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The hardware keymap modes: KeyEvents sent to the service as a hardware keyboard sends them. */
@RunWith(RobolectricTestRunner.class)
public class KeymapTest {
    /** A S D F J K L ; show in row 0; the message area, then G and H, start row 1. */
    private static final int[] HOME_ROW = {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_D,
            KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_L,
            KeyEvent.KEYCODE_SEMICOLON, 0, KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_H};
    /**
     * Keyboard IDs that eachPageShowsWhatItsHardwareKeysSend walks; each one is passed both to
     * getKeyboard and to mapHardKey as the current page.
     */
    private static final int[] PAGES = {257, 321, 514, 578, 1027, 1091, 4, 68, 5, 6, 7, 8, 72, 9, 10, 11, 12,
            1037, 1101, 1038, 1102};

    /** Robolectric lays text out without glyph widths: this editor moves right by a character, as on a device. */
    private static class Editor extends EditText {
        Editor(Context context) {
            super(context);
        }

        /**
         * Only DPAD_RIGHT is handled here; every other key goes to EditText. Returning true marks
         * the event as consumed.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                return super.onKeyDown(keyCode, event);
            }
            // Any range collapses to a caret one past its end, clamped to the text length: with
            // "abc" and the caret at 3, min(4, 3) leaves it at 3.
            setSelection(Math.min(getSelectionEnd() + 1, length()));
            return true;
        }
    }

    /**
     * Set by start and destroyed in tearDown; each test builds its own service.
     */
    private ServiceController<TioIMEService> mController;
    private TioIMEService mService;
    private EditText mEdit;

    /**
     * keyboardMode is stored as a string preference; the tests pass "0" or "1". The steps run in
     * the order a device would follow: preference, service, focused editor, input connection,
     * input view, window shown and focused, then the soft input.
     */
    private void start(String keyboardMode) {
        // commit writes synchronously, so the value is stored before the service is created on the
        // next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("keyboard_mode", keyboardMode).commit();
        mController = Robolectric.buildService(TioIMEService.class).create();
        mService = mController.get();
        // The system inflates the input view in the service's own context.
        ReflectionHelpers.setField(mService, "mInflater", LayoutInflater.from(mService).cloneInContext(mService));
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        mEdit = new Editor(activity);
        root.addView(mEdit);
        activity.setContentView(root);
        // The editor takes focus before its input connection is made for startInput.
        mEdit.requestFocus();
        EditorInfo ei = new EditorInfo();
        ei.inputType = InputType.TYPE_CLASS_TEXT;
        InputMethodService.InputMethodImpl impl =
                (InputMethodService.InputMethodImpl) mService.onCreateInputMethodInterface();
        // The connection is bound to mEdit as a plain text field, so text the service commits
        // lands in mEdit.
        impl.startInput(mEdit.onCreateInputConnection(ei), ei);
        // Adding the input view to the activity's root attaches it to a window that the two
        // reflective calls below can show and focus.
        root.addView(mService.onCreateInputView());
        // The window manager shows the window and gives it focus, as a device does.
        Object window = activity.getWindow().getDecorView().getParent();
        ReflectionHelpers.callInstanceMethod(window, "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ReflectionHelpers.callInstanceMethod(window, "windowFocusChanged",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        mService.onStartInputView(ei, false);
        impl.showSoftInput(0, null);
        // 600 ms lets delayed work run so the dialog is showing; the next line assumes the latest
        // dialog is an AlertDialog and presses its positive button.
        idle(600);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @After
    public void tearDown() {
        // Runs after every test; mController is only set once the test has called start.
        mController.destroy();
    }

    /**
     * Runs the main looper's tasks that fall due within ms, moving its clock forward by that much.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * The down time and event time are both now, the repeat count is 0 and meta is applied as
     * given; the event goes to the service's onKeyDown, not through a view.
     */
    private void down(int code, int meta) {
        long t = SystemClock.uptimeMillis();
        mService.onKeyDown(code, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, meta));
        idle(40);
    }

    private void up(int code, int meta) {
        long t = SystemClock.uptimeMillis();
        mService.onKeyUp(code, new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0, meta));
        idle(40);
    }

    /**
     * Each code is a full down and up with no meta, 40 ms apart.
     */
    private void press(int... codes) {
        for (int code : codes) {
            pressHeld(code, 0);
        }
    }

    /**
     * Down and up carry the same meta, for use while a modifier key is held by a separate down.
     */
    private void pressHeld(int code, int meta) {
        down(code, meta);
        up(code, meta);
    }

    /**
     * The ID of the keyboard currently set on the service's keyboard view.
     */
    private int page() {
        return mService.getKeyboard().getKeyboard().getKeyboardID();
    }

    private String text() {
        return mEdit.getText().toString();
    }

    @Test
    public void homeRowWordIsPredictedAndCommitted() {
        // Mode "1" starts on page 257.
        start("1");
        assertEquals(257, page());
        // Five home-row letters come out as the word "hello".
        press(KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_L);
        assertEquals("hello", text());
        // Space ends the word, and the next H opens a new composing region right after "hello ",
        // which is 6 characters long, so the span starts at 6.
        press(KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_H);
        assertEquals("hello h", text());
        assertEquals(6, BaseInputConnection.getComposingSpanStart(mEdit.getText()));
    }

    @Test
    public void layerKeyShowsItsPageTypesFromItAndComesBack() {
        // Mode "0": period shows page 514 and keys typed from it give "10"; holding Shift shows
        // 578 only while it is down, and a second period goes back to 257.
        start("0");
        press(KeyEvent.KEYCODE_PERIOD);
        assertEquals(514, page());
        press(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_SEMICOLON);
        down(KeyEvent.KEYCODE_SHIFT_LEFT, 0);
        assertEquals(578, page());
        up(KeyEvent.KEYCODE_SHIFT_LEFT, 0);
        press(KeyEvent.KEYCODE_PERIOD);
        assertEquals(257, page());
        assertEquals("10", text());

        // X shows page 8 only while it is held, and releasing it brings back 257.
        down(KeyEvent.KEYCODE_X, 0);
        assertEquals(8, page());
        up(KeyEvent.KEYCODE_X, 0);
        assertEquals(257, page());
    }

    @Test
    public void longPressGivesTheSymbol() {
        start("1");
        // S is held past the long-press timeout with 100 ms to spare, and a repeat down and an up
        // follow; the held S gives a double quote and a later plain S types "s".
        down(KeyEvent.KEYCODE_S, 0);
        idle(mService.getLongpressTimeout() + 100);
        down(KeyEvent.KEYCODE_S, 0);
        up(KeyEvent.KEYCODE_S, 0);
        press(KeyEvent.KEYCODE_S);
        assertEquals("\"s", text());
    }

    @Test
    public void shiftDelDeletesForward() {
        start("1");
        // The caret sits after "a"; Shift+Del removes the "b" in front of it and leaves the caret
        // at 1.
        mEdit.setText("abc");
        mEdit.setSelection(1);
        down(KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.META_SHIFT_ON);
        pressHeld(KeyEvent.KEYCODE_DEL, KeyEvent.META_SHIFT_ON);
        up(KeyEvent.KEYCODE_SHIFT_LEFT, 0);
        assertEquals("ac", text());
        assertEquals(1, mEdit.getSelectionStart());
    }

    @Test
    public void ctrlArrowMovesByWord() {
        // Holding Ctrl shows page 7, Ctrl+Right stops at 3, the end of "one", and releasing Ctrl
        // returns to 257.
        start("1");
        mEdit.setText("one two");
        mEdit.setSelection(0);
        // The editor reports its new selection, as the system does.
        mService.onUpdateSelection(7, 7, 0, 0, -1, -1);
        down(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.META_CTRL_ON);
        assertEquals(7, page());
        pressHeld(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_CTRL_ON);
        assertEquals(3, mEdit.getSelectionStart());
        up(KeyEvent.KEYCODE_CTRL_LEFT, 0);
        assertEquals(257, page());
    }

    @Test
    public void eachPageShowsWhatItsHardwareKeysSend() {
        start("1");
        // A plain A down is used only as the event argument for mapHardKey; the key code checked
        // comes from HOME_ROW.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        for (int id : PAGES) {
            TioKeyboard keyboard = mService.getKeyboardSwitcher().getKeyboard(id);
            List<Keyboard.Key> keys = keyboard.getKeys();
            // Every page has two rows, row 1 starts at key 8, and key 8 has code -500 and a label,
            // the message area that HOME_ROW marks with 0.
            assertEquals(2, keyboard.getRowsNumber());
            assertEquals(8, keyboard.mFirstKeyIndexInRow[1]);
            assertEquals(-500, keys.get(8).codes[0]);
            assertNotNull(keys.get(8).label);
            // HOME_ROW index i lines up with key i, so G at index 9 is checked against the first
            // key after the message area.
            for (int i = 0; i < HOME_ROW.length; i++) {
                int sent = HardKeyHandler.mapHardKey(HOME_ROW[i], event, id, "1");
                int shown = keys.get(i).codes[0];
                // The message-area slot and keys that mapHardKey leaves to the system are not
                // compared.
                if (HOME_ROW[i] == 0 || sent == HardKeyHandler.DONT_INTERCEPT) {
                    continue;
                }
                // An ignored key must show -500; a key showing -500 for any other result is not
                // checked; every other key must show exactly the code sent.
                if (sent == HardKeyHandler.IGNORE_KEY) {
                    assertEquals("page " + id + " key " + i, -500, shown);
                } else if (shown != -500) {
                    assertEquals("page " + id + " key " + i, sent, shown);
                }
            }
        }
    }
}
