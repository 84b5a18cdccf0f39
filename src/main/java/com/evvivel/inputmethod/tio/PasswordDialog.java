/*
 * Shows the text being typed in password mode inside a small dialog attached to the keyboard
 * window, building the display from the shared ComposingText. show creates the dialog and its text
 * view. updateFromComposingText redraws that view from the fixed and active composing parts, so
 * show must run first. dismiss clears the composing text and resets the suggestion list when the
 * base class reports a dismissal. With the gray-out setting on, typed text is drawn gray except
 * the last character, which is drawn black.
 */
package com.evvivel.inputmethod.tio;

import android.app.Dialog;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

class PasswordDialog extends TioDialog
{
    private TextView mPasswordView;
    // Highlights the last typed character when gray-out is on
    private static final Object BLACK_SPAN = new ForegroundColorSpan(Color.BLACK);

    private final ComposingText mComposing;
    private final AlternativeList mSuggest;

    public PasswordDialog(TioIMEService context, ComposingText composing, AlternativeList suggest)
    {
        super(context);
        mComposing = composing;
        mSuggest = suggest;
    }

    public boolean isGrayOutTyped()
    {
        return TioIMESettings.getGrayOut(mContext);
    }

    public String getText() 
    {
        return mPasswordView.getText().toString();
    }

    public void show()
    {
        mDialog = new Dialog(mContext);
        mDialog.setContentView(R.layout.password_dialog);
        mDialog.setTitle(R.string.password_mode_hint);
        mPasswordView = (TextView)(mDialog.findViewById(R.id.password_field));
        // The base color is gray when gray-out is on; updateFromComposingText then darkens only
        // the last character.
        mPasswordView.setTextColor(isGrayOutTyped() ? Color.GRAY : Color.BLACK);

        Window window = mDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog is tied to the keyboard view's window through its token and placed at the top
        // center; FLAG_NOT_FOCUSABLE stops the dialog window from taking input focus.
        lp.token = mDialogsOwner.getKeyboard().getWindowToken();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        window.setAttributes(lp);

        mDialog.show();
    }

    @Override
    boolean dismiss()
    {
        boolean b = super.dismiss();
        // Cleanup runs only when the base class reports that it dismissed; otherwise the composing
        // text and suggestions are kept.
        if(b)
        {
            mPasswordView = null;
            mComposing.clear();
            mSuggest.reset();
        }
        return b;
    }

    public void updateFromComposingText()
    {
        // Trim the active block before reading the composing parts
        mComposing.trimActiveBlock();
        SpannableStringBuilder composingText = new SpannableStringBuilder();
        // Show the fixed and active parts of the composing text
        composingText.append(mComposing.getFixed());
        composingText.append(mComposing.getActive());
        int composingLength = composingText.length();
        // With "abc" and gray-out on, only "c" gets the black span; empty text gets no span.
        if(composingLength > 0 && isGrayOutTyped())
        {
            composingText.setSpan(BLACK_SPAN, composingLength - 1, composingLength, Spannable.SPAN_COMPOSING);
        }
        mPasswordView.setText(composingText);
    }
}
