package com.evvivel.inputmethod.tio;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.widget.EditText;

/**
 * Input connection to the demo dialog's text field, used instead of the real editor while a demo
 * plays. The field's window never takes focus, so everything is done on the field directly.
 */
class DemoDialogInputConnection extends BaseInputConnection {
    private final EditText mEdit;

    /**
     * With fullEditor false the cursor caps mode is always 0, so a demo never auto-capitalizes.
     */
    DemoDialogInputConnection(EditText edit, boolean fullEditor) {
        super(edit, fullEditor);
        mEdit = edit;
    }

    @Override
    public Editable getEditable() {
        // BaseInputConnection edits this Editable, so all edits land in the field's own text.
        return mEdit.getEditableText();
    }

    /**
     * The field's own extract: its styled text (with the composing spans) and selection.
     */
    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        final ExtractedText et = new ExtractedText();
        // Null when the field cannot extract its text.
        return mEdit.extractText(request, et) ? et : null;
    }

    /**
     * Committed text stays in the field; the base class would send it out as key events and
     * clear the field when it is not a full editor.
     */
    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        // Replaces the current composing region, then drops the spans, leaving the text in place.
        setComposingText(text, newCursorPosition);
        return finishComposingText();
    }

    @Override
    public boolean finishComposingText() {
        // Only the composing spans go; the text stays.
        removeComposingSpans(getEditable());
        return true;
    }

    /**
     * Keys (delete, enter, arrows, with shift or alt) go straight to the field, as they would to
     * a focused editor.
     */
    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        return mEdit.dispatchKeyEvent(event);
    }

    /**
     * Empties the field, dropping its composing text and selection.
     */
    void clear() {
        mEdit.setText("");
    }
}
