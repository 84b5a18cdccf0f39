/*
 * Preference dialog, built on SeekBarPreference, that edits the squiggle trace settings: the trace
 * and dot toggles, a fading step time chosen on the seek bar, and separate trace and dot colors.
 * Each bind reads the settings from TioIMESettings into fields, and the controls change only those
 * fields. The Save button writes everything back and then dismisses the dialog. One color picker
 * serves both colors: the radio group sets mCurrentColorType, setCurrentColor sends each picked
 * color to that field, and the dialog background shows the color being edited.
 */
package com.evvivel.inputmethod.tio;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;

public class TioSquiggleTraceSettingsDialog extends SeekBarPreference implements SurfaceHolder.Callback
{
  private CheckBox        mCheckBoxTraceEnable;
  private CheckBox        mCheckBoxDotsEnable;

  private TextView        mIndicator;
  private ColorPickerView mColorPicker;
  private RadioGroup      mRadioGroup;

  private View            mDialogView;

  /**
   * This is the radio button id of the color being edited; the switches below handle only the
   * trace and dot ids.
   */
  private int             mCurrentColorType   = R.id.squiggle_prefs_radioButton_trace;
  private int             mCurrentColorTrace; // current trace color
  private int             mCurrentColorDots;  // current dots color
  private int             mTraceFadingTime;

  private Context         mContext;
  private Button          mButtonDefaults;
  private Button          mButtonSave;
  private Button          mButtonCancel;

  public TioSquiggleTraceSettingsDialog(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setDialogLayoutResource(R.layout.squiggle_trace_prefs_dialog);
    mContext = context;
  }

  // The layout has its own buttons, so the default dialog buttons are removed
  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
  {
    builder.setPositiveButton(null, null);
    builder.setNegativeButton(null, null);
    super.onPrepareDialogBuilder(builder);
  }

  // full fading time in seconds: 255 alpha steps of mTraceFadingTime ms each
  private String getTraceFadingTimeStr()
  {
    final DecimalFormat df = new DecimalFormat("##.##");
    return df.format(0.255 * mTraceFadingTime);
  }

  @Override
  protected void onBindDialogView(View view)
  {
    // The base class binds first; mSeekBar, mProgress and mMin used below are inherited fields.
    super.onBindDialogView(view);
    Log.d("prefs", "onBindDialogView");

    mDialogView = view;

    // read data
    mCurrentColorTrace = TioIMESettings.getSquiggleTraceColor(mContext);
    mCurrentColorDots = TioIMESettings.getSquiggleDotsColor(mContext);
    mTraceFadingTime = TioIMESettings.getSquiggleTraceFadingTime(mContext);

    // set controls
    mIndicator = (TextView) view.findViewById(R.id.squiggleTraceIndicator);
    // The indicator is found before the seek bar progress is set, since onProgressChanged writes
    // to it. For a stored step of 40, the text reads 0.255 * 40 = 10.2.
    mIndicator.setText(getTraceFadingTimeStr());

    // initialize progress bar
    mProgress = mTraceFadingTime - mMin;
    // Progress is stored relative to mMin. For example, mMin 10 and a step of 40 give progress 30,
    // and onProgressChanged reverses this as 10 + 30 = 40.
    mSeekBar.setProgress(mProgress);

    mCheckBoxTraceEnable = (CheckBox) view.findViewById(R.id.squigglTraceToggle);
    // The checkboxes are read directly at Save, so they need no field of their own.
    mCheckBoxTraceEnable.setChecked(TioIMESettings.getSquiggleTrace(mContext));
    mCheckBoxDotsEnable = (CheckBox) view.findViewById(R.id.squigglTraceDots);
    mCheckBoxDotsEnable.setChecked(TioIMESettings.getSquiggleTraceShowDots(mContext));

    mColorPicker = (ColorPickerView) view.findViewById(R.id.squiggle_trace_color_picker);
    mColorPicker.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
      @Override
      public void onColorChanged(int color)
      {
        Log.d("prefs", "onColorChanged " + color);
        // The picked color goes into whichever of the two color fields is selected, then shows as
        // the background.
        setCurrentColor(color);
        mDialogView.setBackgroundColor(color);
      }
    });

    mRadioGroup = (RadioGroup) view.findViewById(R.id.squiggle_prefs_radioGroup);
    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId)
      {
        // Switching the type saves nothing; it only loads that type's pending color into the
        // picker and the background.
        useColorFromPreference(checkedId);
      }
    });
    // Starts by editing the trace color, which also sets mCurrentColorType to the trace button id.
    useColorFromPreference(R.id.squiggle_prefs_radioButton_trace);

    mButtonDefaults = (Button) view.findViewById(R.id.squiggle_prefs_btn_defaults);
    mButtonDefaults.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        // Defaults reset both colors but leave the checkboxes and the fading time alone. Only the
        // color now being edited is pushed to the picker and the background.
        mCurrentColorTrace = TioIMESettings.OPT_SQUIGGLE_TRACE_COLOR_DEF;
        mCurrentColorDots = Color.BLACK;

        switch (mCurrentColorType) {
          case R.id.squiggle_prefs_radioButton_trace:
            mDialogView.setBackgroundColor(mCurrentColorTrace);
            mColorPicker.setColor(mCurrentColorTrace);
            break;
          case R.id.squiggle_prefs_radioButton_dots:
            mDialogView.setBackgroundColor(mCurrentColorDots);
            mColorPicker.setColor(mCurrentColorDots);
            break;
        }
      }
    });

    mButtonSave = (Button) view.findViewById(R.id.squiggle_prefs_btn_save);
    // Settings are written only here: both toggles, the step time and both colors, whichever color
    // type is selected.
    mButtonSave.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        // save
        TioIMESettings.setSquiggleTrace(mContext, mCheckBoxTraceEnable.isChecked());
        TioIMESettings.setSquiggleTraceShowDots(mContext, mCheckBoxDotsEnable.isChecked());
        TioIMESettings.setSquiggleTraceFadingTime(mContext, mTraceFadingTime);
        TioIMESettings.setSquiggleTraceColors(mContext, mCurrentColorTrace, mCurrentColorDots);
        getDialog().dismiss();
      }
    });

    mButtonCancel = (Button) view.findViewById(R.id.squiggle_prefs_btn_cancel);
    mButtonCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        // Dismissing drops the pending fields; the next bind reloads them.
        getDialog().dismiss();
      }
    });
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    super.onProgressChanged(seekBar, progress, fromUser);
    // Recomputes the step time from the raw progress and refreshes the seconds shown.
    mTraceFadingTime = mMin + progress;
    mIndicator.setText(getTraceFadingTimeStr());
    mIndicator.invalidate();
  }

  private void setCurrentColor(int color)
  {
    // Ids other than the trace and dot buttons are ignored here, while getColorPreferenceValue
    // throws for them.
    switch (mCurrentColorType) {
      case R.id.squiggle_prefs_radioButton_trace:
        mCurrentColorTrace = color;
        break;
      case R.id.squiggle_prefs_radioButton_dots:
        mCurrentColorDots = color;
        break;
    }
  }

  private void useColorFromPreference(int id)
  {
    // The type is recorded first, so later picker changes go to the same field whose color is
    // shown.
    mCurrentColorType = id;
    int color = getColorPreferenceValue(id);
    mDialogView.setBackgroundColor(color);
    mColorPicker.setColor(color);
  }

  private int getColorPreferenceValue(int id)
  {
    int res;
    switch (id) {
      case R.id.squiggle_prefs_radioButton_trace:
        res = mCurrentColorTrace;
        break;
      case R.id.squiggle_prefs_radioButton_dots:
        res = mCurrentColorDots;
        break;
      default:
        throw new IllegalArgumentException();
    }
    return res;
  }
}
