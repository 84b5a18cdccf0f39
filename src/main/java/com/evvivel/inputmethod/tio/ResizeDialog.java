/*
 * Shows a floating dialog over the keyboard whose seek bars resize it live, and then either stores
 * or reverts the new sizes. showIfNeeded opens it only while the keyboard view is shown. show
 * loads the stored values for the current split state and orientation into five fields, sets the
 * bars, and attaches one listener to the bars, the buttons and the dialog events. Each bar move
 * updates its field and reapplies all five sizes through KeyboardScaler; OK saves them, while
 * Cancel and the back key reload the stored values to undo the preview.
 */
package com.evvivel.inputmethod.tio;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;

/**
 * WYSIWYG dialog to resize the keyboard.
 *
 */
class ResizeDialog extends TioDialog {
    private final TioIMERuntimeSettings mRuntimeSettings;
    private final KeyboardScaler mScaler;
    /**
     * Working copies of the five sizes as fractions; the seek bars hold them times 100, and the
     * scaler and settings read them back.
     */
    private float mCurrentHorizScale;
    private float mCurrentVertScale;
    private float mCurrentBottomPadding;
    private float mCurrentSplitSize;
    private float mCurrentSquiggleSpaceSize;
    private final ResizeDialogListener mListener = new ResizeDialogListener();
    
    public ResizeDialog(TioIMEService context, TioIMERuntimeSettings runtimeSettings, KeyboardScaler scaler) {
        super(context);
        mRuntimeSettings = runtimeSettings;
        mScaler = scaler;
    }

    /**
     * Does nothing if the dialog is already showing or there is no shown keyboard view, since the
     * dialog needs the keyboard's window token.
     */
    public void showIfNeeded() {
        if (!isShowing()) {
            TioKeyboardView keyboard = getKeyboard();
            if (keyboard == null) return;
            if (keyboard.isShown()) {
                assert keyboard.getWindowToken() != null;
                show();
            }
        }
    }

    private void show() {
        // Each show builds a fresh Dialog; onDismiss and dismiss clear it again.
        mDialog = new Dialog(mContext);
        mDialog.setCanceledOnTouchOutside(false);
        
        loadSizeSettings();
        
        Window window = mDialog.getWindow();
        // requestFeature must come before setContentView, or the window refuses the feature.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.scale_dialog);

        Button okButton = (Button) mDialog.findViewById(R.id.ok);
        Button cancelButton = (Button) mDialog.findViewById(R.id.cancel);
        SeekBar horizontalBar = (SeekBar) mDialog.findViewById(R.id.horizontal_scale);
        SeekBar verticalBar = (SeekBar) mDialog.findViewById(R.id.vertical_scale);
        SeekBar bottomBar = (SeekBar) mDialog.findViewById(R.id.bottom_spacing);
        SeekBar splitBar = (SeekBar) mDialog.findViewById(R.id.split_size);
        SeekBar squiggleBar = (SeekBar) mDialog.findViewById(R.id.squiggle_space_size);

        // Progress is the fraction times 100, truncated, so a scale of 1.25 sets 125. These calls
        // run before the listeners are attached, so setting the bars does not trigger a rescale.
        horizontalBar.setProgress((int) (mCurrentHorizScale * 100));
        verticalBar.setProgress((int) (mCurrentVertScale * 100));
        bottomBar.setProgress((int) (mCurrentBottomPadding * 100));
        splitBar.setProgress((int) (mCurrentSplitSize * 100));
        squiggleBar.setProgress((int) (mCurrentSquiggleSpaceSize * 100));

        // The split size row is shown only for a split keyboard.
        mDialog.findViewById(R.id.split_size_row).setVisibility(mRuntimeSettings.isSplitted() ? View.VISIBLE : View.GONE);
        // The squiggle row is shown only while the keyboard is in the squiggle state.
        mDialog.findViewById(R.id.squiggle_space_size_row).setVisibility(
                ((TioIMEService) mContext).getKeyboard().getGlobalStateGroup() == TioKeyboardView.STATE_SQUIGGLE ? View.VISIBLE : View.GONE);

        okButton.setOnClickListener(mListener);
        cancelButton.setOnClickListener(mListener);
        horizontalBar.setOnSeekBarChangeListener(mListener);
        verticalBar.setOnSeekBarChangeListener(mListener);
        bottomBar.setOnSeekBarChangeListener(mListener);
        splitBar.setOnSeekBarChangeListener(mListener);
        squiggleBar.setOnSeekBarChangeListener(mListener);
        mDialog.setOnDismissListener(mListener);
        mDialog.setOnCancelListener(mListener);

        WindowManager.LayoutParams lp = window.getAttributes();
        // Uses the keyboard's window token with the attached-dialog type so the dialog is tied to
        // the keyboard's window and pinned to the top centre.
        lp.token = getKeyboard().getWindowToken();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        lp.gravity = Gravity.TOP | Gravity.CENTER;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        mDialog.show();
    }

    /**
     * Reads the scales and bottom padding per split state and orientation, but the split size and
     * squiggle space per orientation only.
     */
    private void loadSizeSettings() {
        boolean split = mRuntimeSettings.isSplitted();
        boolean portrait = mRuntimeSettings.isOrientationPortrait();

        mCurrentHorizScale = TioIMESettings.getHorizontalScale(mContext, split, portrait);
        mCurrentVertScale = TioIMESettings.getVerticalScale(mContext, split, portrait);
        mCurrentBottomPadding = TioIMESettings.getBottomPadding(mContext, split, portrait);
        mCurrentSplitSize = TioIMESettings.getSplitSize(mContext, portrait);
        mCurrentSquiggleSpaceSize = TioIMESettings.getSquiggleSpaceSize(mContext, portrait);
    }

    /**
     * Writes back to the same keys that loadSizeSettings reads, so a saved value is what the next
     * show loads.
     */
    private void saveSizeSettings() {
        boolean split = mRuntimeSettings.isSplitted();
        boolean portrait = mRuntimeSettings.isOrientationPortrait();

        TioIMESettings.setScale(mContext, split, portrait, mCurrentHorizScale, mCurrentVertScale);
        TioIMESettings.setBottomPadding(mContext, split, portrait, mCurrentBottomPadding);
        TioIMESettings.setSplitSize(mContext, portrait, mCurrentSplitSize);
        TioIMESettings.setSquiggleSpaceSize(mContext, portrait, mCurrentSquiggleSpaceSize);
    }

    private void applyScaler() {
        mScaler.setSizes(mCurrentHorizScale, mCurrentVertScale, mCurrentBottomPadding, mCurrentSplitSize, mCurrentSquiggleSpaceSize);
        mScaler.applyScaleFactor(getKeyboard());
    }

    private class ResizeDialogListener implements SeekBar.OnSeekBarChangeListener, View.OnClickListener,
            DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Maps progress back to a fraction, so 125 becomes 1.25, stores it in the field of the
            // bar that moved and reapplies every size at once.
            float scaleFactor = progress / 100.0f;
            switch (seekBar.getId()) {
            case R.id.horizontal_scale:
                mCurrentHorizScale = scaleFactor;
                break;
            case R.id.vertical_scale:
                mCurrentVertScale = scaleFactor;
                break;
            case R.id.bottom_spacing:
                mCurrentBottomPadding = scaleFactor;
                break;
            case R.id.split_size:
                mCurrentSplitSize = scaleFactor;
                break;
            case R.id.squiggle_space_size:
                mCurrentSquiggleSpaceSize = scaleFactor;
                break;
            }
            applyScaler();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onClick(View v) {
            // OK keeps the previewed sizes by saving them; Cancel reloads the stored sizes and
            // reapplies them. Either way the dialog then closes.
            switch (v.getId()) {
            case R.id.ok:
                saveSizeSettings();
                break;
            case R.id.cancel:
                loadSizeSettings();
                applyScaler();
                break;
            }
            dismiss();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // The back key undoes the live preview as Cancel does.
            loadSizeSettings();
            applyScaler();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Clears the reference on any dismissal, so isShowing reports false and the next show
            // builds a new dialog.
            mDialog = null;
        }
    }
}
