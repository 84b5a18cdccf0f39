/*
 * Tests MySymbolsEdit on its own: composer-key broadcasts are sent to it as the service sends
 * them, and the test reads its grid cells, their background colours and the broadcasts it sends
 * back to the service. open builds a fresh activity before every test. key sends one broadcast and
 * runs the main looper so the receiver handles it before the assertions. cell reads through each
 * page's adapter, whose items are the cell views, and tap clicks a cell through its parent
 * GridView. Save, load and delete go through AlertDialogs found with ShadowAlertDialog, and a
 * saved set is checked as a file in the activity's files directory.
 */
package com.evvivel.inputmethod.tio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MySymbolsEditTest {
    private ActivityController<MySymbolsEdit> controller;
    private MySymbolsEdit a;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(MySymbolsEdit.class).setup();
        a = controller.get();
    }

    private static void idle() {
        // Runs every task now queued on the main looper, including delivery of the broadcast just
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A composer keyboard key as TioIMEService broadcasts it. */
    private void key(int code, String direction) {
        Intent intent = new Intent(MySymbolsEdit.MYSYMS_ACTIVITY_INTENT);
        intent.putExtra(MySymbolsEdit.BROADCAST_CODE, code);
        intent.putExtra(MySymbolsEdit.BROADCAST_SCROLL_DIRECTION, direction);
        a.sendBroadcast(intent);
        idle();
    }

    private TextView cell(int page, int position) {
        return (TextView) a.adapters[page].getItem(position);
    }

    private String label(int page, int position) {
        return cell(page, position).getText().toString();
    }

    private int color(int page, int position) {
        return ((ColorDrawable) cell(page, position).getBackground()).getColor();
    }

    /**
     * Resolves a colour resource so it can be compared with a cell's ColorDrawable.
     */
    private int res(int colorId) {
        return a.getResources().getColor(colorId);
    }

    private void tap(int page, int position) {
        GridView grid = (GridView) cell(page, position).getParent();
        grid.performItemClick(cell(page, position), position, 0);
        idle();
    }

    /** The last broadcast to the service. */
    private Intent toService() {
        // Fails unless the activity's latest broadcast carries the service's action.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("tio.mysyms.service.intent", last.getAction());
        return last;
    }

    @Test
    public void opensWithTheComposerEditorAndTheDefaultSymbols() {
        EditText edit = (EditText) a.findViewById(R.id.tio_dummy_edit);
        assertTrue(edit.isFocused());
        assertEquals(TioIMEService.IME_OPTION_STR, edit.getPrivateImeOptions());

        // Column 0 holds the My Symbols cells: cells 0 and 7 show the first two default labels,
        // cell 0 has the main highlight and cell 1 the cursor.
        String[] mine = a.getResources().getStringArray(R.array.mysymbols_labels);
        assertEquals(mine[0], label(0, 0));
        assertEquals(mine[1], label(0, 7));
        assertEquals("!", label(0, 1));
        assertEquals(res(R.color.mysymbols_main_key_highlight), color(0, 0));
        assertEquals(res(R.color.mysymbols_cursor_highlight), color(0, 1));
    }

    @Test
    public void pagingCarriesTheMainCellAndResetsTheCursorAndVKeysWrap() {
        // "up" moves the main cell down the column by 7, from 0 to 7, and cell 0 turns white.
        key(MySymbolsEdit.BROADCAST_SCROLL_MAIN_CELLS, "up");
        assertEquals(res(R.color.mysymbols_main_key_highlight), color(0, 7));
        assertEquals(res(R.color.white), color(0, 0));
        tap(0, 3);

        // A swipe; the activity hears of it only through the indicator.
        ((ViewPager) a.findViewById(R.id.grid_view_pager)).setCurrentItem(1);
        idle();
        // After the swipe the cursor is back at cell 1 of page 1, cell 3 on page 0 loses its
        // highlight, and the main cell stays at 7.
        assertEquals(1, a.currentViewPagerPosition);
        assertEquals(1, a.previousResourceCellPosition);
        assertEquals(res(R.color.mysymbols_background), color(0, 3));
        assertEquals(res(R.color.mysymbols_cursor_highlight), color(1, 1));
        assertEquals(res(R.color.mysymbols_main_key_highlight), color(1, 7));

        // Main cells run 0, 7, ... 63 and wrap: from 7, "down" gives 0 and then 63, and "up" from
        // 63 gives 0.
        key(MySymbolsEdit.BROADCAST_SCROLL_MAIN_CELLS, "down");
        key(MySymbolsEdit.BROADCAST_SCROLL_MAIN_CELLS, "down");
        assertEquals(63, a.previousMainCellPosition);
        key(MySymbolsEdit.BROADCAST_SCROLL_MAIN_CELLS, "up");
        assertEquals(0, a.previousMainCellPosition);
        assertEquals(res(R.color.mysymbols_main_key_highlight), color(1, 0));
    }

    @Test
    public void selectPutsTheCursorSymbolOrAColumnOnTheMySymbolsKeys() {
        // The cursor goes to cell 17 and the main cell to 7; select copies 17's label into cell 7
        // and sends the service key -281 with that label.
        tap(0, 17);
        key(MySymbolsEdit.BROADCAST_SCROLL_MAIN_CELLS, "up");
        key(MySymbolsEdit.BROADCAST_SELECT, null);
        String chosen = label(0, 17);
        assertEquals(chosen, label(0, 7));
        Intent update = toService();
        assertEquals(MySymbolsEdit.BROADCAST_UPDATE_AND_SET_KEYBOARD, update.getIntExtra(MySymbolsEdit.BROADCAST_CODE, 0));
        assertArrayEquals(new int[] {-281}, update.getIntArrayExtra(MySymbolsEdit.BROADCAST_KEYCODE_ARRAY));
        assertArrayEquals(new String[] {chosen}, update.getStringArrayExtra(MySymbolsEdit.BROADCAST_KEYLABEL_ARRAY));

        CheckBox column2 = (CheckBox) a.findViewById(R.id.composer_checkbox_2);
        // Checking column 2 highlights cell 9 (row 1, column 2). Select then clears the box,
        // copies the column into column 0 and sends ten labels, one per row.
        column2.setChecked(true);
        assertEquals(res(R.color.mysymbols_cursor_highlight), color(0, 9));
        key(MySymbolsEdit.BROADCAST_SELECT, null);
        assertFalse(column2.isChecked());
        String[] labels = toService().getStringArrayExtra(MySymbolsEdit.BROADCAST_KEYLABEL_ARRAY);
        assertEquals(10, labels.length);
        for (int row = 0; row < 3; row++) {
            // Row r's column 2 is cell r*7+2 and its column 0 cell is r*7; the first three rows
            // are checked.
            assertEquals(label(0, row * 7 + 2), labels[row]);
            assertEquals(labels[row], label(0, row * 7));
        }
    }

    @Test
    public void shiftKeyTogglesOnceAfterThePaneIsPausedAndResumed() {
        // After pause and resume, a single toggle broadcast must leave shift on, so it is handled
        // once.
        controller.pause().resume();
        key(MySymbolsEdit.BROADCAST_TOGGLE_SHIFT, null);
        assertTrue(MySymbolsEdit.getShiftState());
    }

    @Test
    public void aSetIsSavedChangedLoadedAgainAndDeleted() {
        String first = label(0, 0);
        key(MySymbolsEdit.BROADCAST_SAVE, null);
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) save.findViewById(R.id.save_symbols_filename)).setText(" travel ");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(a.getString(R.string.success_writing_symbols), ShadowToast.getTextOfLatestToast());
        File file = new File(a.getFilesDir(), "travel.mySym");
        assertEquals(20, new String(readAll(file)).length());

        // The cursor is at 1 and the main cell at 0, so select overwrites cell 0 with cell 1's
        // label.
        key(MySymbolsEdit.BROADCAST_SELECT, null);
        assertEquals(label(0, 1), label(0, 0));

        // Loading restores cell 0 and sends the shifted defaults to the service as an
        // inactive-keyboard update.
        key(MySymbolsEdit.BROADCAST_LOAD, null);
        pickFirst(ShadowAlertDialog.getLatestAlertDialog(), "travel");
        assertEquals(first, label(0, 0));
        Intent other = toService();
        assertEquals(MySymbolsEdit.BROADCAST_UPDATE_INACTIVE_KEYBOARD, other.getIntExtra(MySymbolsEdit.BROADCAST_CODE, 0));
        assertArrayEquals(a.getResources().getStringArray(R.array.mysymbols_labels_shifted),
                other.getStringArrayExtra(MySymbolsEdit.BROADCAST_KEYLABEL_ARRAY));

        key(MySymbolsEdit.BROADCAST_DELETE, null);
        pickFirst(ShadowAlertDialog.getLatestAlertDialog(), "travel");
        assertEquals(a.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
    }

    @Test
    public void saveRefusesAnEmptyNameAndAsksBeforeOverwriting() {
        key(MySymbolsEdit.BROADCAST_SAVE, null);
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        // Saving with an empty name shows a toast and opens a new save dialog instead of writing.
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(a.getString(R.string.file_name_empty), ShadowToast.getTextOfLatestToast());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != save && again.isShowing());

        ((EditText) again.findViewById(R.id.save_symbols_filename)).setText("x");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Saving "x" a second time asks whether to overwrite; the toasts are reset so the last
        // check sees only the one from confirming.
        key(MySymbolsEdit.BROADCAST_SAVE, null);
        save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) save.findViewById(R.id.save_symbols_filename)).setText("x");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.do_you_overwrite), shadowOf(confirm).getMessage().toString());
        ShadowToast.reset();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(a.getString(R.string.success_writing_symbols), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks the first row's text before clicking it, so a wrong list fails here.
     */
    private static void pickFirst(AlertDialog list, String expected) {
        ListView lv = list.getListView();
        TextView row = (TextView) lv.getAdapter().getView(0, null, lv);
        assertEquals(expected, row.getText().toString());
        lv.performItemClick(row, 0, 0);
        idle();
    }

    private static byte[] readAll(File f) {
        try {
            return java.nio.file.Files.readAllBytes(f.toPath());
        } catch (java.io.IOException e) {
            // A read failure fails the test instead of being declared.
            throw new AssertionError(e);
        }
    }
}
