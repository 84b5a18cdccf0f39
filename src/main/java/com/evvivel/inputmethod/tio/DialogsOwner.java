/*
 * Services a dialog's owner provides: hiding, stopping, editor refresh and keyboard view access.
 */
package com.evvivel.inputmethod.tio;

interface DialogsOwner {
    void requestHideSelf(int flags);

    void updateEditor();

    TioKeyboardView getKeyboard();

    void stopSelf();
}
