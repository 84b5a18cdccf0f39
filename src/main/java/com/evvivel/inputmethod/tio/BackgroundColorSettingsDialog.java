/*
 * Shows a dialog for editing three background colors (main, number and symbol) with a color
 * picker, and saves them to TioIMESettings. Opening the dialog copies the stored colors into
 * fields. The radio group chooses which field the picker edits. Each picker change writes that
 * field and previews it as the dialog's background. Nothing is stored until Save, and Cancel drops
 * all edits.
 */
package com.evvivel.inputmethod.tio;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

public class BackgroundColorSettingsDialog extends DialogPreference {
    private final Context mContext;

    /**
     * Holds the radio button id of the color being edited; setCurrentColor and
     * getColorPreferenceValue accept only the three bg_color_radioButton ids.
     */
    private int mCurrentColorType;

    // color types
    private int mCurrentColorMain;
    private int mCurrentColorSymbol;
    private int mCurrentColorNumber;

    private View mDialogView;

    private ColorPickerView mColorPicker;
    private RadioGroup mRadioGroup;

    private Button mButtonSave;
    private Button mButtonCancel;
    private Button mButtonDefaults;

    public BackgroundColorSettingsDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setDialogLayoutResource(R.layout.background_color_dialog);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        setDialogTitle(R.string.background_color_dialog_title);
        // Null buttons remove the builder's standard buttons, since the layout's own Save and
        // Cancel buttons close the dialog.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void onBindDialogView(View view) {
        mDialogView = view;

        mCurrentColorMain = TioIMESettings.getBackgroundColorMain(mContext);
        mCurrentColorNumber = TioIMESettings.getBackgroundColorNumber(mContext);
        mCurrentColorSymbol = TioIMESettings.getBackgroundColorSymbol(mContext);

        mColorPicker = (ColorPickerView) view.findViewById(R.id.bg_color_picker);
        // Each picked color is stored only in the field for the current type, so moving to another
        // type keeps the edit in memory until Save.
        mColorPicker.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
            public void onColorChanged(int color) {
                setCurrentColor(color);
                mDialogView.setBackgroundColor(color);
            }
        });

        mRadioGroup = (RadioGroup) view.findViewById(R.id.bg_color_radioGroup);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup arg0, int checkedId) {
                useColorFromPreference(checkedId);
            }
        });
        // Starts on the main color. This call needs mDialogView and mColorPicker, so it has to
        // come after both are set above.
        useColorFromPreference(R.id.bg_color_radioButton_main);

        mButtonDefaults = (Button) view.findViewById(R.id.button_defaults);
        mButtonDefaults.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Sets all three colors to the default in memory only; they are stored only if
                // Save is pressed afterwards.
                mCurrentColorSymbol = mCurrentColorNumber = mCurrentColorMain
                        = TioIMESettings.getBackgroundColorDefault(mContext);
                mDialogView.setBackgroundColor(mCurrentColorMain);
                mColorPicker.setColor(mCurrentColorMain);
            }
        });

        mButtonSave = (Button) view.findViewById(R.id.button_save);
        mButtonSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Writes all three colors together, including any that were not edited, which keep
                // the values read when the dialog opened.
                TioIMESettings.setBackgroundColor(
                        mContext, mCurrentColorMain, mCurrentColorNumber, mCurrentColorSymbol);
                getDialog().dismiss();
            }
        });

        mButtonCancel = (Button) view.findViewById(R.id.button_cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Closes without storing, so every edit made in the dialog is lost.
                getDialog().dismiss();
            }
        });

        super.onBindDialogView(view);
    }

    private void setCurrentColor(int color) {
        switch (mCurrentColorType) {
        case R.id.bg_color_radioButton_main:
            mCurrentColorMain = color;
            break;
        case R.id.bg_color_radioButton_number:
            mCurrentColorNumber = color;
            break;
        case R.id.bg_color_radioButton_symbol:
            mCurrentColorSymbol = color;
            break;
        default:
            // Any id other than the three radio buttons is rejected here rather than silently
            // ignored.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Switches the color being edited and shows its value in both the background and the picker.
     */
    private void useColorFromPreference(int colorType) {
        mCurrentColorType = colorType;
        // Reads the in-memory value, not the stored setting, so unsaved edits to this type survive
        // a switch away and back.
        int color = getColorPreferenceValue(colorType);
        mDialogView.setBackgroundColor(color);
        mColorPicker.setColor(color);
    }

    private int getColorPreferenceValue(int colorType) {
        int color;

        switch (colorType) {
        case R.id.bg_color_radioButton_main:
            color = mCurrentColorMain;
            break;
        case R.id.bg_color_radioButton_number:
            color = mCurrentColorNumber;
            break;
        case R.id.bg_color_radioButton_symbol:
            color = mCurrentColorSymbol;
            break;
        default:
            throw new IllegalArgumentException();
        }

        return color;
    }
}
