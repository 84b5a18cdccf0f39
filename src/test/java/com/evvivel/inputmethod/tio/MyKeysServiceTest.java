/*
 * Tests the service's My Symbols and My Text keys together with the two editor activities, using
 * ImeHarness to start the service on a text editor. Composer tests open MySymbolsEdit, move focus
 * to its editor with focus so the service shows the composer page, and check that labels chosen,
 * saved or loaded in the activity reach the keys. One test sends the same update broadcast from
 * another installed package and expects the default label to stay. The My Text tests check that a
 * row edited in MyTextEdit changes a key's label and typed text, and that copying a selection
 * fills a MyTextEdit row.
 */
package com.evvivel.inputmethod.tio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyKeysServiceTest {

    /** Focus moves to another editor: the system starts input on it, as the harness did first. */
    private static void focus(ImeHarness h, EditText edit) {
        // The EditorInfo carries the editor's own input type and private IME options; the
        // composer's editor is told apart by its private options.
        EditorInfo info = new EditorInfo();
        info.inputType = edit.getInputType();
        info.privateImeOptions = edit.getPrivateImeOptions();
        edit.requestFocus();
        h.ime.startInput(edit.onCreateInputConnection(info), info);
        // startInput binds the new connection, onStartInputView shows the keyboard for it, and 600
        // ms lets delayed work settle.
        h.service.onStartInputView(info, false);
        ImeHarness.idle(600);
    }

    /** A hardware key. The system has shown the input method's window, so the key reaches the service. */
    private static void key(ImeHarness h, int action, int code) {
        // Marks the input view's window visible before each key, so the service handles the event.
        h.view.getViewRootImpl().dispatchAppVisibility(true);
        ImeHarness.idle(10);
        long now = SystemClock.uptimeMillis();
        // Repeat count 0 and no meta state, so modifiers are sent as keys of their own.
        KeyEvent e = new KeyEvent(now, now, action, code, 0);
        if (action == KeyEvent.ACTION_DOWN)
            h.service.onKeyDown(code, e);
        else
            h.service.onKeyUp(code, e);
        ImeHarness.idle(50);
    }

    private static String label(ImeHarness h, int code) {
        // String.valueOf turns a null label into "null" instead of throwing.
        return String.valueOf(h.key(code).label);
    }

    @Test
    public void composedSymbolLandsOnItsKeyAndTypes() {
        // The composer page opens with key -281 showing the second default My Symbols label.
        ImeHarness h = ImeHarness.startText().acceptEula();
        MySymbolsEdit a = Robolectric.buildActivity(MySymbolsEdit.class).setup().get();
        focus(h, (EditText) a.findViewById(R.id.tio_dummy_edit));
        assertEquals(KeyboardSwitcher.KBD_MAIN_COMP_MYSYM, h.view.getKeyboard().getKeyboardID());
        assertEquals(a.getResources().getStringArray(R.array.mysymbols_labels)[1], label(h, -281));

        h.tap(-101); // V key: the highlight moves to row 1, the row of -281
        assertEquals(7, a.previousMainCellPosition);
        // A click on cell 10 of page 0 chooses that symbol; -290 then puts it on key -281.
        TextView cell = (TextView) a.adapters[0].getItem(10);
        ((GridView) cell.getParent()).performItemClick(cell, 10, 0);
        ImeHarness.idle(100);
        String chosen = cell.getText().toString();
        h.tap(-290);
        assertEquals(chosen, label(h, -281));

        // Back on the text editor, -130 and -291 lead to the key again, which still shows the
        // symbol and types it.
        focus(h, h.edit);
        h.tap(-130);
        h.tap(-291);
        assertEquals(chosen, label(h, -281));
        h.tap(-281);
        assertEquals(chosen, h.text());
    }

    @Test
    public void composerShowsEachTimeItsEditorOpens() {
        // The letters page seen before the composer opened, used to check the return at the end.
        ImeHarness h = ImeHarness.startText().acceptEula();
        int letters = h.view.getKeyboard().getKeyboardID();
        EditText composer = Robolectric.buildActivity(MySymbolsEdit.class).setup().get().findViewById(R.id.tio_dummy_edit);
        focus(h, composer);
        // the activity is left and opened again, with no other editor in between
        h.service.onFinishInputView(true);
        h.service.onFinishInput();
        focus(h, composer);
        assertEquals(KeyboardSwitcher.KBD_MAIN_COMP_MYSYM, h.view.getKeyboard().getKeyboardID());
        focus(h, h.edit);
        assertEquals(letters, h.view.getKeyboard().getKeyboardID());
    }

    @Test
    public void shiftedSetSavedChangedAndLoadedAgainFromTheKeys() {
        ImeHarness h = ImeHarness.startText().acceptEula();
        MySymbolsEdit a = Robolectric.buildActivity(MySymbolsEdit.class).setup().get();
        focus(h, (EditText) a.findViewById(R.id.tio_dummy_edit));
        // On the composer page, -1 switches to the shifted page and sets MySymbolsEdit.SHIFT_ON,
        // and -280 shows the first shifted label.
        h.tap(-1);
        assertEquals(KeyboardSwitcher.KBD_MAIN_COMP_MYSYM_SHIFTED, h.view.getKeyboard().getKeyboardID());
        assertTrue(MySymbolsEdit.SHIFT_ON);
        String first = a.getResources().getStringArray(R.array.mysymbols_labels_shifted)[0];
        assertEquals(first, label(h, -280));

        // -293 opens the save dialog and the set is saved as "mine"; -290 then moves the label of
        // cell 1 onto -280.
        h.tap(-293);
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) save.findViewById(R.id.save_symbols_filename)).setText("mine");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ImeHarness.idle(100);
        h.tap(-290);
        assertEquals(((TextView) a.adapters[0].getItem(1)).getText().toString(), label(h, -280));

        // -292 opens the load list and its first row is picked, which brings back the saved first
        // label; -1 then switches back to the first unshifted default.
        h.tap(-292);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ImeHarness.idle(100);
        assertEquals(first, label(h, -280));
        h.tap(-1);
        assertEquals(a.getResources().getStringArray(R.array.mysymbols_labels)[0], label(h, -280));
    }

    @Test
    public void onlyThisAppsComposerSetsTheMySymbolsKeys() throws Exception {
        ImeHarness h = ImeHarness.startText().acceptEula();
        h.tap(-130);
        h.tap(-291);
        // another installed app sends the composer's message with a label of its own
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        Intent intent = new Intent(TioIMEService.MYSYMS_SERVICE_INTENT);
        intent.putExtra(MySymbolsEdit.BROADCAST_CODE, MySymbolsEdit.BROADCAST_UPDATE_AND_SET_KEYBOARD);
        intent.putExtra(MySymbolsEdit.BROADCAST_KEYCODE_ARRAY, new int[] {-281});
        intent.putExtra(MySymbolsEdit.BROADCAST_KEYLABEL_ARRAY, new String[] {"x"});
        RuntimeEnvironment.getApplication().createPackageContext("com.example.other", 0).sendBroadcast(intent);
        ImeHarness.idle(100);
        h.tap(-130);
        h.tap(-291);
        // Key -281 still shows the service's second default label, not "x".
        assertEquals(h.service.getResources().getStringArray(R.array.mysymbols_labels)[1], label(h, -281));
    }

    @Test
    public void myTextEditedInItsEditorIsTypedByItsKey() {
        ImeHarness h = ImeHarness.startText().acceptEula();
        h.tap(-130);
        // After -130 and -120, holding -193 for 1500 ms opens MyTextEdit on row index 2, whose
        // fields are a_3 and t_3.
        h.tap(-120);
        h.press(h.key(-193), 1500);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(2, started.getIntExtra(MyTextEdit.SELECTED_ITEM, -1));
        ActivityController<MyTextEdit> c = Robolectric.buildActivity(MyTextEdit.class, started).setup();
        ((EditText) c.get().findViewById(R.id.a_3)).setText("adr");
        ((EditText) c.get().findViewById(R.id.t_3)).setText("1 Main St.");
        // Destroying the activity stores the row before the key is read again.
        c.pause().stop().destroy();

        focus(h, h.edit);
        h.tap(-130);
        h.tap(-120);
        assertEquals("adr", label(h, -193));
        h.tap(-193);
        assertEquals("1 Main St.", h.text());
    }

    @Test
    public void copyToMyTextFillsARow() {
        // The hardware keystick mode is stored before the harness starts the service.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(TioIMESettings.OPT_KEYBOARD_MODE_KEY, TioIMESettings.OPT_KEYBOARD_MODE_HW_KEYSTICK).commit();
        ImeHarness h = ImeHarness.startText().acceptEula();
        h.edit.setText("see you soon");
        h.edit.setSelection(4, 12);
        // Reports the selection of "you soon" (4 to 12) to the service, as the editor would.
        h.service.onUpdateSelection(12, 12, 4, 12, -1, -1);
        // Ctrl+A on the hardware keyboard opens Copy-to-MyText; D is its third row.
        key(h, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT);
        key(h, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        key(h, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
        key(h, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT);
        assertEquals(KeyboardSwitcher.KBD_MAIN_COPY_TO_MYTEXT, h.view.getKeyboard().getKeyboardID());
        // D opens MyTextEdit with row index 2 for the abbreviation; that row's label field has
        // focus and its text is the selection.
        key(h, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(2, started.getIntExtra(MyTextEdit.SELECTED_ITEM_ABBREV, -1));
        MyTextEdit e = Robolectric.buildActivity(MyTextEdit.class, started).setup().get();
        assertTrue(e.findViewById(R.id.a_3).isFocused());
        assertEquals("you soon", ((EditText) e.findViewById(R.id.t_3)).getText().toString());
    }
}
