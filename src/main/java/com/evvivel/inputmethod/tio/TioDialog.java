/*
 * Base for the service's dialogs. It holds the context, the owner that supplies the keyboard view,
 * and the current dialog, which is null when none is held.
 */
package com.evvivel.inputmethod.tio;

import android.app.Dialog;
import android.content.Context;

/**
 * Performs un-exceptional tasks on dialogs.
 * 
 */
class TioDialog {
    protected final Context mContext;
    protected final DialogsOwner mDialogsOwner;
    protected Dialog mDialog;

    TioDialog(TioIMEService context) {
        mContext = context;
        mDialogsOwner = context;
    }

    boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }
    
    /**
     * Clears the reference even if dismiss throws, and returns true only when a dialog was held.
     */
    boolean dismiss() {
        boolean isDismissed = false;
        if (mDialog != null) {
            try {
                mDialog.dismiss();
            } finally {
                mDialog = null;
            }
            isDismissed = true;
        }
        return isDismissed;
    }

    static void dismiss(TioDialog[] dialogs) {
        for (TioDialog dialog : dialogs) {
            dialog.dismiss();
        }
    }

    protected TioKeyboardView getKeyboard() {
        return mDialogsOwner.getKeyboard();
    }
}
