/*
 * Shows a welcome popup attached to the keyboard window, with two help pages, a keyboard demo and
 * a show-welcome checkbox. showIfNeeded decides whether to open it and builds a new Dialog each
 * time. mWasShown and mShowAfterDemo together limit it to one showing unless the demo button asks
 * for another. Any dismissal clears mDialog through its listener, so the next showing starts from
 * a fresh dialog.
 */
package com.evvivel.inputmethod.tio;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

class WelcomeDialog extends TioDialog {

    /**
     * Set once the dialog has appeared; resetWasShown allows it to appear again.
     */
    private boolean mWasShown = false;
    /**
     * True after the demo button is pressed, so the next showIfNeeded opens the dialog again even
     * though it was already shown.
     */
    protected boolean mShowAfterDemo = false;

    private final TioHandler mHandler;
    private final HelpDialog mHelpDialog;

    public WelcomeDialog(TioIMEService context, TioHandler handler, HelpDialog helpDialog) {
        super(context);
        mHandler = handler;
        mHelpDialog = helpDialog;
    }

    public boolean wasShown() {
        return mWasShown;
    }

    public void resetWasShown() {
        mWasShown = false;
    }

    public void showIfNeeded() {
        // For example, after a first showing mWasShown is true and mShowAfterDemo is false, so
        // this returns; after the demo button both are true and it continues.
        if (mWasShown && !mShowAfterDemo) return;
        if (!isShowing()) {
            TioKeyboardView tioKeyboardView = getKeyboard();
            // Without a visible keyboard view there is no window token to attach to, so the dialog
            // waits for a later call.
            if (tioKeyboardView == null) return;
            if (!tioKeyboardView.isShown()) return;
            assert tioKeyboardView.getWindowToken() != null;
            show();
        }
    }

    private void show() {
        mDialog = new Dialog(mContext, R.style.WelcomeWindow);
        mDialog.setCanceledOnTouchOutside(true);
        Window window = mDialog.getWindow();

        window.requestFeature(Window.FEATURE_NO_TITLE);
        
        mDialog.setContentView(R.layout.welcome_screen);
        
        Button b1 = (Button) mDialog.findViewById(R.id.button_help_1);
        b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHelpDialog.show(R.string.quick_start_tips);
                    dismiss();
                }
            });
        Button b2 = (Button) mDialog.findViewById(R.id.button_help_2);
        b2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHelpDialog.show(R.string.help_main_page);
                    dismiss();
                }
            });
        // Cleared on each showing, so another repeat needs a new demo request; the demo button
        // sets it again after posting the demo.
        mShowAfterDemo = false;
        Button b3 = (Button) mDialog.findViewById(R.id.button_help_3);
        b3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.postStartDemo("keyboard_demo");
                    mShowAfterDemo = true;
                    dismiss();
                }
            });

        CheckBox cb = (CheckBox) mDialog.findViewById(R.id.checkbox_show_welcome_screen);
        // The checkbox mirrors the stored setting, and each click writes the new state straight
        // back.
        cb.setChecked(TioIMESettings.getShowWelcome(mContext));
        cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TioIMESettings.setShowWelcome(mContext, ((CheckBox) v).isChecked());
                }
            });

	ImageView bClose = (ImageView)mDialog.findViewById(R.id.button_close_help);
	bClose.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    dismiss();
		}
	    });

        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
            }
        });

        WindowManager.LayoutParams lp = window.getAttributes();
        // The attached-dialog window type needs the keyboard's window token, and the gravity
        // places the dialog at the top centre of that window.
        lp.token = getKeyboard().getWindowToken();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        mDialog.show();
        // Set only after show returns, so an exception in show leaves the flag false.
        mWasShown = true;
    }

    public boolean isShowAfterDemo() {
        return mShowAfterDemo;
    }

    public void setShowAfterDemo(boolean show) {
        mShowAfterDemo = show;
    }
}
