/*
 * Takes the user through two steps: the first button opens the system input method settings, the
 * second shows the input method picker, and a third button closes the dialog. Each time the dialog
 * regains window focus, it rereads the secure settings and marks each finished step with new text
 * and a pressed state. The two static checks compare this package's TioIMEService component
 * against the enabled list and against the default input method.
 */
package com.evvivel.inputmethod.tio;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

/**
 * Dialog that is used by the user to activate the IME.
 */
public class KeyboardActivationDialog extends Dialog {

  protected Button mBtnActivateTio;
  protected Button mBtnSwitchToTio;
  protected Button mBtnClose;

  public KeyboardActivationDialog(Context context) {
    super(context);
  }

  /** Called when the dialog is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // show an icon at the left of the title
    requestWindowFeature(Window.FEATURE_LEFT_ICON);

    // The left-icon feature is requested before setContentView, as Android requires, and
    // setFeatureDrawableResource comes after both, once the icon slot exists.
    setContentView(R.layout.keyboard_activation_dialog);
    setTitle(R.string.keyboard_activation);
    setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
        R.drawable.icon);

    mBtnActivateTio = (Button) findViewById(R.id.activate_tio);
    mBtnActivateTio.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent myIntent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
        getContext().startActivity(myIntent);
      }
    });

    mBtnSwitchToTio = (Button) findViewById(R.id.switch_to_tio);
    mBtnSwitchToTio.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        InputMethodManager im = (InputMethodManager) getContext().
            getSystemService(Context.INPUT_METHOD_SERVICE);
        im.showInputMethodPicker();
      }
    });

    mBtnClose = (Button) findViewById(R.id.close);
    mBtnClose.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dismiss();
      }
    });    
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Focus comes back when the user returns from the settings screen or the picker, so the labels
    // reflect what changed there; setPressed keeps a finished step looking held down.
    if (hasFocus) {
      if (isTioInputMethodEnabled(getContext())) {
        mBtnActivateTio.setText("1. Activate Tio. Done!");
        mBtnActivateTio.setPressed(true);
      } else {
        mBtnActivateTio.setText("1. Activate Tio.");
        mBtnActivateTio.setPressed(false);
      }

      if (isTioInputMethodSelected(getContext())) {
        mBtnSwitchToTio.setText("2. Switch to Tio. Done!");
        mBtnSwitchToTio.setPressed(true);
      } else {
        mBtnSwitchToTio.setText("2. Switch to Tio.");
        mBtnSwitchToTio.setPressed(false);
      }
    } 
  }

  /**
   * ENABLED_INPUT_METHODS is split on ':' and each piece is unflattened into a ComponentName; a
   * piece that does not parse becomes null, which never equals this component.
   */
  public static boolean isTioInputMethodEnabled(Context context) {

    ComponentName tioInputMethod = new ComponentName(context, TioIMEService.class);
    String[] inputMethods = Settings.Secure.getString(context.getContentResolver(), 
        Settings.Secure.ENABLED_INPUT_METHODS).split(":");

    for (int i = 0; i < inputMethods.length; i++) {
      
      ComponentName tmpInputMethod = ComponentName.unflattenFromString(inputMethods[i]);        
        
      if (tioInputMethod.equals(tmpInputMethod)) {
        return true;
      }
    }
    return false;
  }

  /**
   * DEFAULT_INPUT_METHOD holds a single flattened component name, so one comparison decides the
   * result.
   */
  public static boolean isTioInputMethodSelected(Context context) {
    ComponentName tioInputMethod = new ComponentName(context, TioIMEService.class);
    String id = Settings.Secure.getString(context.getContentResolver(), 
        Settings.Secure.DEFAULT_INPUT_METHOD);
    ComponentName defaultInputMethod = ComponentName.unflattenFromString(id);
    return tioInputMethod.equals(defaultInputMethod);
  }

}
