/*
 * Tests the rows of MyTextEdit, each a label field a_N and a text field t_N, opened with a
 * zero-based row index under SELECTED_ITEM, which focuses the text field, or SELECTED_ITEM_ABBREV,
 * which focuses the label. The tests check that edits are saved by pause and stop alone, that
 * MyKeysContainer reads the same rows back, and that labels longer than four characters are marked
 * and then cut. They also cover which extra wins when both are given and a row index that is out
 * of range.
 */
package com.evvivel.inputmethod.tio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyTextEditTest {

    /** The intent TioIMEService.launchMyTextEdit sends. */
    private static ActivityController<MyTextEdit> open(String extra, int row) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyTextEdit.class);
        intent.putExtra(extra, row);
        // These flags match those the service's launch uses.
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(MyTextEdit.class, intent).setup();
    }

    private static EditText field(ActivityController<MyTextEdit> c, int id) {
        return (EditText) c.get().findViewById(id);
    }

    @Test
    public void selectedRowIsEditedAndFoundSavedOnReopen() {
        // Row index 3 is the fourth row, so t_4 has focus and its default texts are shown.
        ActivityController<MyTextEdit> c = open(MyTextEdit.SELECTED_ITEM, 3);
        assertTrue(field(c, R.id.t_4).isFocused());
        assertEquals("omw", field(c, R.id.a_4).getText().toString());
        assertEquals("I'm on my way.", field(c, R.id.t_4).getText().toString());
        field(c, R.id.a_4).setText("home");
        field(c, R.id.t_4).setText("On my way home, it's late.");
        c.pause().stop(); // a process killed in the background is never destroyed

        c = open(MyTextEdit.SELECTED_ITEM, 3);
        assertEquals("home", field(c, R.id.a_4).getText().toString());
        assertEquals("On my way home, it's late.", field(c, R.id.t_4).getText().toString());
        assertEquals("ty", field(c, R.id.a_2).getText().toString());

        // The My Text keys read the same rows: key -194 is row 4.
        MyKeysContainer keys = new MyKeysContainer(RuntimeEnvironment.getApplication());
        keys.loadMyKeysData();
        assertEquals("home", keys.getKeycodeToLabelMap().get(-194));
        assertEquals("On my way home, it's late.", keys.getText(-194));
    }

    @Test
    public void longLabelIsMarkedThenCutOnLeavingAndOnSave() {
        ActivityController<MyTextEdit> c = open(MyTextEdit.SELECTED_ITEM_ABBREV, 0);
        EditText label = field(c, R.id.a_1);
        assertTrue(label.isFocused());
        // Five letters get one ForegroundColorSpan ending at index 4.
        label.setText("hello");
        ForegroundColorSpan[] red = label.getText().getSpans(0, 5, ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals(4, label.getText().getSpanEnd(red[0]));
        // Leaving the field cuts the label to four characters.
        field(c, R.id.t_1).requestFocus();
        assertEquals("hell", label.getText().toString());

        // On save the label is trimmed and cut: "  abcdef " becomes "abcd".
        field(c, R.id.a_2).setText("  abcdef ");
        c.pause().stop().destroy();
        c = open(MyTextEdit.SELECTED_ITEM, 0);
        assertEquals("abcd", field(c, R.id.a_2).getText().toString());
    }

    @Test
    public void selectedBeatsAbbrevAndOutOfRangeIsIgnored() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyTextEdit.class);
        // SELECTED_ITEM 9 wins over the abbreviation extra, so t_10 has focus.
        intent.putExtra(MyTextEdit.SELECTED_ITEM, 9).putExtra(MyTextEdit.SELECTED_ITEM_ABBREV, 2);
        MyTextEdit a = Robolectric.buildActivity(MyTextEdit.class, intent).setup().get();
        assertTrue(a.findViewById(R.id.t_10).isFocused());

        // An index equal to MY_TEXTS_COUNT still opens the activity, and row 10 keeps its default
        // text.
        ActivityController<MyTextEdit> c = open(MyTextEdit.SELECTED_ITEM, MyTextEdit.MY_TEXTS_COUNT);
        assertEquals("OK, sounds good.", field(c, R.id.t_10).getText().toString());
    }
}
