package com.evvivel.inputmethod.tio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part for the tests and the start example, as Android does it for an input
 * method: creates the service, starts input on an EditText, creates the input view in a window
 * and shows it. Touches go to the keyboard view as a finger sends them.
 */
class ImeHarness {
    final TioIMEService service;
    final InputMethodService.InputMethodImpl ime;
    final Activity activity;
    final EditText edit;
    final EditorInfo editorInfo = new EditorInfo();
    TioKeyboardView view;

    ImeHarness(int inputType, int imeOptions) {
        // Each start is a new process on a device: no engine is open from an earlier one.
        new TioEngine(RuntimeEnvironment.getApplication()).close();
        service = Robolectric.buildService(TioIMEService.class).create().get();
        // Android gives a service its own context, so its inflater builds views for the service.
        ReflectionHelpers.setField(InputMethodService.class, service, "mInflater",
                LayoutInflater.from(service.getBaseContext()).cloneInContext(service));
        ime = (InputMethodService.InputMethodImpl) service.onCreateInputMethodInterface();
        activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        edit = new EditText(activity);
        edit.setInputType(inputType);
        edit.setImeOptions(imeOptions);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(edit);
        activity.setContentView(root);
        edit.requestFocus();
        editorInfo.inputType = inputType;
        editorInfo.imeOptions = imeOptions;
        // On Android the editor's thread handles a key event before the method's next call arrives.
        ime.startInput(new InputConnectionWrapper(edit.onCreateInputConnection(editorInfo), false) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                boolean sent = super.sendKeyEvent(event);
                ShadowLooper.idleMainLooper();
                return sent;
            }
        }, editorInfo);
        view = (TioKeyboardView) service.onCreateInputView();
        root.addView(view);
        service.onStartInputView(editorInfo, false);
        ime.showSoftInput(0, null);
        idle(600);
    }

    static ImeHarness startText() {
        return new ImeHarness(EditorInfo.TYPE_CLASS_TEXT, 0);
    }

    /** Runs the main looper on for the given time, as the clock goes on. */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    AlertDialog eula() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Accepts the EULA as a user would, with its Accept button. */
    ImeHarness acceptEula() {
        eula().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(600);
        return this;
    }

    Keyboard.Key key(int code) {
        Keyboard.Key k = find(code);
        if (k == null)
            throw new AssertionError("no key " + code + " on the keyboard shown");
        return k;
    }

    /** A finger touches the key's centre and lifts after holdMs. */
    void press(Keyboard.Key k, long holdMs) {
        float x = k.x + k.width / 2f, y = k.y + k.height / 2f;
        long down = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMs);
        view.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(50);
    }

    void tap(int code) {
        press(key(code), 40);
    }

    /** Taps, on the keyboard shown, the key that carries each character: its code or its label. */
    void type(String chars) {
        for (char c : chars.toCharArray())
            press(keyFor(c), 40);
    }

    Keyboard.Key keyFor(char c) {
        for (Keyboard.Key k : view.getKeyboard().getKeys())
            if (k.codes.length > 0 && k.codes[0] == c)
                return k;
        for (Keyboard.Key k : view.getKeyboard().getKeys())
            if (k.codes.length > 0 && k.codes[0] > 0 && k.label != null
                    && k.label.toString().indexOf(Character.toLowerCase(c)) >= 0)
                return k;
        throw new AssertionError("no key for '" + c + "' on the keyboard shown");
    }

    /** Picks a keyboard type as a user does: the selector key, the V keys to the row, the selector key. */
    void choose(String name) {
        int to = java.util.Arrays.asList("full", "tap", "flix", "squiggle").indexOf(name.toLowerCase());
        tap(-273);
        for (int i = KeyboardSelectorDialog.curKeyboard; i != to; i = (i + 1) % 4)
            tap(-101);
        tap(-273);
    }

    /** Types text as a user does: a key carrying the character, on this page or behind shift or a page key. */
    void enter(String text) {
        for (char c : text.toCharArray()) {
            Keyboard.Key k = exactKey(c);
            if (k == null)
                for (int page : new int[] {-1, -111, -110, -251, -109, -252}) {
                    if (find(page) == null)
                        continue;
                    int from = view.getKeyboard().getKeyboardID();
                    tap(page);
                    if ((k = exactKey(c)) != null) {
                        press(k, 40);
                        if (view.getKeyboard().getKeyboardID() != from)
                            tap(page);
                        break;
                    }
                    tap(page);
                }
            else
                press(k, 40);
            if (k == null)
                throw new AssertionError("no key for '" + c + "'");
        }
    }

    /** The key whose code is the character, or an ambiguous key (a label of lines) that holds it. */
    Keyboard.Key exactKey(char c) {
        for (Keyboard.Key k : view.getKeyboard().getKeys())
            if (k.codes.length > 0 && (k.codes[0] == c || k.codes[0] > 0 && k.label != null
                    && k.label.toString().contains("\n") && k.label.toString().indexOf(c) >= 0))
                return k;
        return null;
    }

    Keyboard.Key find(int code) {
        for (Keyboard.Key k : view.getKeyboard().getKeys())
            if (k.codes.length > 0 && k.codes[0] == code)
                return k;
        return null;
    }

    String text() {
        return edit.getText().toString();
    }
}
