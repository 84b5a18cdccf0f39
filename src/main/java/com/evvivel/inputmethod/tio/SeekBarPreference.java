/*
 * The dialog's SeekBar is bound each time the dialog opens, seeded from the persisted value, and
 * reports back to this object. mProgress holds the slider position until the dialog closes. Only a
 * positive close that the change listener accepts writes min + progress.
 */
package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * A preference that stores an int picked on a slider in a dialog. The slider runs from 0 to
 * max - min; the stored value is min + the slider's progress.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    protected SeekBar mSeekBar;
    protected int mMin;
    protected int mMax;
    protected int mDefault;
    protected int mProgress;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
        // Both bounds come from the custom attributes and default to 0 and 100.
        mMin = a.getInt(R.styleable.SeekBarPreference_min, 0);
        mMax = a.getInt(R.styleable.SeekBarPreference_max, 100);
        a.recycle();
        // The default is read again as a raw int, falling back to mMin, so onBindDialogView has a
        // value when nothing has been persisted.
        mDefault = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", mMin);
        // A layout set in XML is kept; the fallback layout must contain R.id.seekbar.
        if (getDialogLayoutResource() == 0)
            setDialogLayoutResource(R.layout.seekbar_dialog);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        mSeekBar = (SeekBar) v.findViewById(R.id.seekbar);
        // The offset is removed for the slider: min 10, max 50 and a stored 30 give a slider max
        // of 40 and progress 20.
        mProgress = getPersistedInt(mDefault) - mMin;
        mSeekBar.setMax(mMax - mMin);
        mSeekBar.setProgress(mProgress);
        mSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, mMin);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When there is no persisted value the default is written at once, so later
        // getPersistedInt calls find it.
        if (!restorePersistedValue)
            persistInt((Integer) defaultValue);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // A negative close drops the slider position, and a change listener that returns false
        // vetoes it too.
        if (positiveResult && callChangeListener(mMin + mProgress))
            persistInt(mMin + mProgress);
    }

    /**
     * Every move is tracked, whether it comes from the user or from setProgress, but nothing is
     * saved until the dialog closes.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mProgress = progress;
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
