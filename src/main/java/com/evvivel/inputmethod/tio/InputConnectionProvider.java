/*
 * Supplies the current input connection and editor info through these two methods.
 */
package com.evvivel.inputmethod.tio;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

interface InputConnectionProvider {

  abstract InputConnection getCurrentInputConnection();
  abstract EditorInfo getCurrentInputEditorInfo();
}
