/*
 * Provides a seek-bar preference for the ambiguity alert timeout, with a text preview of the value
 * in milliseconds. The preview starts from the stored setting when the dialog opens, then follows
 * the bar while it is dragged.
 */
package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class AmbiguityAlertDuration extends SeekBarPreference {
    private TextView mTimeOut;

    public AmbiguityAlertDuration(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setDialogLayoutResource(R.layout.longpress_timeout_dialog);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mTimeOut = (TextView) view.findViewById(R.id.time_out_preview);
        int timeout = TioIMESettings.getAmbiguityAlert(getContext());
        mTimeOut.setText(String.valueOf(timeout) + " ms");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        super.onProgressChanged(seekBar, progress, fromUser);
        // The bar's progress is an offset, so mMin is added back to show the real timeout: a
        // progress of 200 with mMin 100 shows "300 ms".
        int timeout = progress + mMin;
        mTimeOut.setText(String.valueOf(timeout) + " ms");
    }
}
