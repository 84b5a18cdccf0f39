package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Seek-bar preference whose dialog also shows the long-press timeout in milliseconds, as computed
 * by TioIMESettings.calcLongpressTimeout.
 */
public class LongPressTimeOutPref extends SeekBarPreference {

  private TextView mTimeOut;

  public LongPressTimeOutPref(Context context, AttributeSet attrs) {
    super(context, attrs);
    setDialogLayoutResource(R.layout.longpress_timeout_dialog);
  }

  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);
    mTimeOut = (TextView) view.findViewById(R.id.time_out_preview);
    // Shows the stored value, or mDefault if none is stored.
    mTimeOut.setText(String.valueOf(TioIMESettings.calcLongpressTimeout(getPersistedInt(mDefault))) + " ms");
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    super.onProgressChanged(seekBar, progress, fromUser);
    // The bar starts at zero, so mMin is added back: with mMin 2 and progress 3 the value
    // converted is 5.
    mTimeOut.setText(String.valueOf(TioIMESettings.calcLongpressTimeout(mMin + progress)) + " ms");
  }
}
