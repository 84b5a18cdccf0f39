/*
 * Runs a typing demo in a dialog attached to the keyboard's window. KeystrokePlayer posts
 * keystrokes to mHandler, which forwards them to TioHandler as simulated keys. Their text lands in
 * the EditText through DemoDialogInputConnection, which getInputConnection exposes. show must run
 * first: it saves the user's keyboard mode, forces the software mode and builds the dialog that
 * getText, setText and the buttons use. Dismissal restores the mode and previous keyboard state,
 * cancels the player and tells TioHandler the demo is complete.
 */
package com.evvivel.inputmethod.tio;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

class DemoDialog extends TioDialog {

    public DemoDialog(TioIMEService context, TioHandler tioHandler, KeyboardSwitcher keyboardSwitcher) {
        super(context);
        mTioHandler = tioHandler;
        mKeyboardSwitcher = keyboardSwitcher;
    }

    /**
     * Returns true only when the dialog was showing and has been dismissed.
     */
    public boolean handleBack() {
        boolean isShowing = isShowing();
        if(isShowing) {
            dismiss();
        }
        return isShowing;
    }

    public boolean isGrayOutTyped() {
        return TioIMESettings.getGrayOut(mContext);
    }

    /**
     * Needs the dialog built by show.
     */
    public String getText() {
        TextView pwdView = (TextView)mDialog.findViewById(R.id.input);
        return pwdView.getText().toString();
    }

    /**
     * The demo forces the software keyboard mode and keeps the user's mode so the dismiss listener
     * can restore it.
     */
    public void show(String demoName) {
        mKeyboardMode = TioIMESettings.getKeyboardMode(mContext);
        if(!mKeyboardMode.equalsIgnoreCase(TioIMESettings.OPT_KEYBOARD_MODE_SW)) {
            TioIMESettings.setKeyboardMode(mContext, TioIMESettings.OPT_KEYBOARD_MODE_SW);
        }

        // Each show builds a new dialog and player, so the listeners below capture this call's
        // buttons.
        mDialog = new Dialog(mContext);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(final DialogInterface parent) {
                if(!mKeyboardMode.equalsIgnoreCase(TioIMESettings.OPT_KEYBOARD_MODE_SW)) {
                    TioIMESettings.setKeyboardMode(mContext, mKeyboardMode);
                }
                // The keyboard view's previous state is handed back to the switcher so the
                // keyboard looks as it did before the demo.
                mKeyboardSwitcher.setKeyboardByGlobalState(mKeyboardSwitcher.getKeyboardView().returnToPreviousState());
                if(mPlayer != null) {
                    mPlayer.cancel();
                }
            }
        });

        mDialog.setContentView(R.layout.demo_dialog);
        mDialog.setTitle("Typing Demo");

        mPlayer = new KeystrokePlayer(mContext, mHandler, getKeyboard(), demoName);

        mInput = (EditText)mDialog.findViewById(R.id.input);
        mInput.setClickable(false);
        mInput.setLongClickable(false);
        mInput.setCursorVisible(true);

        // Keystrokes from the player reach this connection rather than the real editor.
        mDemoIC = new DemoDialogInputConnection(mInput, false);

        final Window window = mDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Uses the keyboard view's window token so the attached-dialog type can place this dialog
        // over the input method window.
        lp.token = getKeyboard().getWindowToken();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        lp.gravity = (Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        window.setAttributes(lp);
        // A not-focusable window takes no key focus, so input stays with the input method.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        final Button closeButton = (Button) mDialog.findViewById(R.id.close_button);
        final Button stepButton = (Button)mDialog.findViewById(R.id.step_button);
        final Button restartButton = (Button)mDialog.findViewById(R.id.restart_button);
        final ToggleButton playPauseButton = (ToggleButton)mDialog.findViewById(R.id.play_pause_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                dismiss();
            }
        });
        // After any step, restart becomes possible.
        stepButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                restartButton.setEnabled(true);
                mPlayer.step();
            }
        });
        restartButton.setEnabled(false);
        // Restart sends MSG_RESET_DEMO_STATE to the handler, clears the text and rewinds the
        // player. It resets the editor to plain text alpha, the same state that show sets up.
        restartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Utils.replaceMsg(mTioHandler, TioHandler.MSG_RESET_DEMO_STATE);
                mDemoAtEnd = false;
                stepButton.setEnabled(true);
                playPauseButton.setEnabled(true);
                restartButton.setEnabled(false);
                mDemoIC.clear();
                // Pausing before restart stops the player while it rewinds.
                mPlayer.pause();
                mPlayer.restart();
                mKeyboardSwitcher.setEditorMode(EditorInfo.TYPE_CLASS_TEXT, 0);
                mKeyboardSwitcher.getKeyboardView().returnToPreviousState();
                mKeyboardSwitcher.setKeyboardSimpleModeAlpha();
            }
        });
        playPauseButton.setEnabled(true);
        // While playing, step, restart and close are disabled; pausing re-enables restart and
        // close, and step only when the demo has not reached its end.
        playPauseButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(final CompoundButton buttonView,
                            final boolean isChecked) {

                if(mPlayer != null) {
                    if(isChecked) {
                        mPlayer.play();
                        stepButton.setEnabled(false);
                        restartButton.setEnabled(false);
                        closeButton.setEnabled(false);
                    } else {
                        mPlayer.pause();
                        if(!mDemoAtEnd) {
                            Log.v("DemoDiaog", "SetEnabled");
                            stepButton.setEnabled(true);
                        }
                        restartButton.setEnabled(true);
                        closeButton.setEnabled(true);
                    }
                }
            }
        });

        mDialog.show();
        mKeyboardSwitcher.setEditorMode(EditorInfo.TYPE_CLASS_TEXT, 0);
        mKeyboardSwitcher.setKeyboardSimpleModeAlpha();
        // The listener is already set, so checking the toggle fires it with true and starts
        // playback.
        playPauseButton.setChecked(true);
    }

    public void setText(Spanned spannedText) {
        TextView pwdView = (TextView)mDialog.findViewById(R.id.input);
        pwdView.setText(spannedText);
    }

    /**
     * The cleanup runs only when the base class really dismissed, so a repeat call won't send
     * MSG_DEMO_COMPLETE again.
     */
    @Override
    boolean dismiss() {
        boolean result;
        if(super.dismiss()) {
            if(mDemoIC != null) {
                mDemoIC.clear();
                mDemoIC = null;
            }
            if(mPlayer != null) {
                mPlayer.cancel();
                mPlayer = null;
            }
            Utils.replaceMsg(mTioHandler, TioHandler.MSG_DEMO_COMPLETE);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Null before show and after dismiss.
     */
    public InputConnection getInputConnection() {
        return mDemoIC;
    }

    /**
     * Local message codes for mHandler, separate from TioHandler's codes of the same names.
     */
    static final int MSG_DEMO_COMPLETE = 1;
    static final int MSG_POST_SIMULATED_KEYSTROKE = 0;
    static final int MSG_SET_DEMO_MESSAGE = 2;

    private final TioHandler mTioHandler;
    private final KeyboardSwitcher mKeyboardSwitcher;

    private DemoDialogInputConnection mDemoIC;
    private EditText mInput;
    private boolean mDemoAtEnd = false;

    /**
     * Created with the default constructor, so it handles messages on the looper of the thread
     * that builds the dialog.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_POST_SIMULATED_KEYSTROKE:
                    final RecordingItem.Keystroke keystroke = (RecordingItem.Keystroke)msg.obj;
                    mTioHandler.postSimulatedKeystrokeMsg(keystroke);
                    break;
                case MSG_DEMO_COMPLETE:
                    demoComplete();
                    break;
                case MSG_SET_DEMO_MESSAGE:
                    setDemoMessage((String)msg.obj);
                    break;
            }
        }

        // Sets mDemoAtEnd before unchecking the toggle: the uncheck fires the listener, which
        // pauses and re-enables restart and close but leaves step disabled because the demo is at
        // its end.
        private void demoComplete() {
            if(mDialog != null) {
                mDemoAtEnd = true;
                final ToggleButton playPauseButton = (ToggleButton)mDialog.findViewById(R.id.play_pause_button);
                final Button stepButton = (Button)mDialog.findViewById(R.id.step_button);
                playPauseButton.setChecked(false);
                playPauseButton.setEnabled(false);
                stepButton.setEnabled(false);
            }
        }

        private void setDemoMessage(String message) {
            ((TextView)mDialog.findViewById(R.id.message)).setText(message);
        }
    };

    private String mKeyboardMode = TioIMESettings.OPT_KEYBOARD_MODE_SW;
    private KeystrokePlayer mPlayer = null;
}
