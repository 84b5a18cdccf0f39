/*
 * Preference dialog that edits two squiggle center-line settings, an icon position and a font
 * color, which are loaded from TioIMESettings each time the dialog view is bound. The radio group
 * and the color picker change only the fields mLabelPosition and mFontColor. Nothing is written
 * until the Save button copies both fields to TioIMESettings. The dialog background is repainted
 * with the chosen font color as a preview.
 */
package com.evvivel.inputmethod.tio;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

public class TioSquiggleLineSettingsDialog extends DialogPreference
{
  private ColorPickerView mColorPicker;
  private RadioGroup      mRadioGroup;

  private View            mDialogView;
  /**
   * These hold the pending values; mLabelPosition uses the TioIMESettings
   * OPT_SQUIGGLE_CNTR_ICONS_* constants, not radio button ids.
   */
  private int             mFontColor;
  private int             mLabelPosition;

  private final Context   mContext;

  private Button          mButtonDefaults;
  private Button          mButtonSave;
  private Button          mButtonCancel;

  public TioSquiggleLineSettingsDialog(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    mContext = context;
    setDialogLayoutResource(R.layout.squiggle_line_prefs_dialog);
  }

  // The layout has its own buttons, so the default dialog buttons are removed
  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
  {
    builder.setPositiveButton(null, null);
    builder.setNegativeButton(null, null);
    super.onPrepareDialogBuilder(builder);
  }

  @Override
  protected void onBindDialogView(View view)
  {
    mDialogView = view;

    mLabelPosition = TioIMESettings.getSquiggleCenterLineIconsMode(mContext);
    mFontColor = TioIMESettings.getSquiggleCntrLineFontColor(mContext);

    mColorPicker = (ColorPickerView) view.findViewById(R.id.squiggle_line_font_color_picker);
    mColorPicker.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
      @Override
      public void onColorChanged(int color)
      {
        mFontColor = color;
        mDialogView.setBackgroundColor(mFontColor);
      }
    });

    mRadioGroup = (RadioGroup) view.findViewById(R.id.squiggle_line_prefs_radioGroup);
    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId)
      {
        // Maps the checked button id to the matching position constant. setRadioGroupByValue does
        // the reverse mapping, so a new position must be added to both switches.
        switch (checkedId) {
          case R.id.squiggle_line_prefs_radioButton_top:
            mLabelPosition = TioIMESettings.OPT_SQUIGGLE_CNTR_ICONS_TOP;
            break;
          case R.id.squiggle_line_prefs_radioButton_center:
            mLabelPosition = TioIMESettings.OPT_SQUIGGLE_CNTR_ICONS_CENTER;
            break;
          case R.id.squiggle_line_prefs_radioButton_bottom:
            mLabelPosition = TioIMESettings.OPT_SQUIGGLE_CNTR_ICONS_BOTTOM;
            break;
          default:
            // Any other id means the group holds a button this switch does not handle.
            throw new IllegalArgumentException();
        }
      }
    });
    // The listener is attached first, so if this check changes the selection, the listener runs
    // and sets mLabelPosition to the same position.
    setRadioGroupByValue(mLabelPosition);

    mDialogView.setBackgroundColor(mFontColor);
    mColorPicker.setColor(mFontColor);

    mButtonDefaults = (Button) view.findViewById(R.id.squiggle_line_prefs_btn_defaults);
    mButtonDefaults.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        // Defaults reset only the pending fields and the controls; the stored settings change only
        // if Save is pressed afterwards.
        mLabelPosition = TioIMESettings.OPT_SQUIGGLE_CNTR_ICONS_DEF;
        mFontColor = Color.BLACK;
        setRadioGroupByValue(mLabelPosition);
        mDialogView.setBackgroundColor(mFontColor);
        mColorPicker.setColor(mFontColor);
      }
    });

    mButtonSave = (Button) view.findViewById(R.id.squiggle_line_prefs_btn_save);
    mButtonSave.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        TioIMESettings.setSquiggleCenterLineIconsMode(mContext, mLabelPosition);
        TioIMESettings.setSquiggleCntrLineFontColor(mContext, mFontColor);
        getDialog().dismiss();
      }
    });

    mButtonCancel = (Button) view.findViewById(R.id.squiggle_line_prefs_btn_cancel);
    mButtonCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        // Closing without saving drops the pending fields, because the next bind reloads them from
        // the settings.
        getDialog().dismiss();
      }
    });

    super.onBindDialogView(view);
  }

  /**
   * Checks the radio button for a position constant; a value that matches none of the three cases
   * leaves the group unchanged.
   */
  private void setRadioGroupByValue(int labelPosition)
  {
    switch(labelPosition) {
      case TioIMESettings.OPT_SQUIGGLE_CNTR_ICONS_TOP:
        mRadioGroup.check(R.id.squiggle_line_prefs_radioButton_top);
        break;
      case TioIMESettings.OPT_SQUIGGLE_CNTR_ICONS_CENTER:
        mRadioGroup.check(R.id.squiggle_line_prefs_radioButton_center);
        break;
      case TioIMESettings.OPT_SQUIGGLE_CNTR_ICONS_BOTTOM:
        mRadioGroup.check(R.id.squiggle_line_prefs_radioButton_bottom);
        break;
    }
  }
}
