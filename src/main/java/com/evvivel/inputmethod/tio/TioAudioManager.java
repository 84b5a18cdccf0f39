/*
 * Plays key-click and gesture sound effects and key vibration according to the user's settings.
 * Before each play, the sound and vibration flags are recomputed from the settings and the ringer
 * mode. The system services are fetched lazily the first time they are needed, and the broadcast
 * receiver refreshes the same two flags.
 */
package com.evvivel.inputmethod.tio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;

/**
 * Manages sound and vibrator.
 *
 */
class TioAudioManager {
    private final Context mContext;
    private boolean mSoundMode;
    private boolean mVibratorMode;
    private AudioManager mAudioManager = null;
    private Vibrator mVibrator = null;
    private final BroadcastReceiver mAudioEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSoundLevel();
            updateVibratorMode();
          }
    };

    TioAudioManager(Context context) {
        mContext = context;
    }

    /**
     * Trends 1 to 8 pick a navigation sound, with several sharing one; any other value plays the
     * delete sound.
     */
    private static int getGestureSoundType(int oneDirectionTrend) {
        switch (oneDirectionTrend) {
        default: return AudioManager.FX_KEYPRESS_DELETE;
        case  1: return AudioManager.FX_FOCUS_NAVIGATION_LEFT;
        case  2: return AudioManager.FX_FOCUS_NAVIGATION_RIGHT;
        case  3: return AudioManager.FX_FOCUS_NAVIGATION_DOWN;
        case  4: return AudioManager.FX_FOCUS_NAVIGATION_UP;
        case  5: return AudioManager.FX_FOCUS_NAVIGATION_LEFT;
        case  6: return AudioManager.FX_FOCUS_NAVIGATION_RIGHT;
        case  7: return AudioManager.FX_FOCUS_NAVIGATION_RIGHT;
        case  8: return AudioManager.FX_FOCUS_NAVIGATION_LEFT;
        }
    }

    void playGestureSound(int oneDirectionTrend) {
        updateSoundLevel();
        if (mSoundMode) {
            mAudioManager.playSoundEffect(getGestureSoundType(oneDirectionTrend), 10.0f);
        }
    }

    /**
     * Refreshes both flags first, so a change to a setting or to the ringer takes effect on the
     * next key; the vibration lasts 40 ms.
     */
    void playKeyClick(int primaryCode) {
        updateSoundLevel();
        updateVibratorMode();
        if (mSoundMode) {
            mAudioManager.playSoundEffect(getSoundType(primaryCode), 10.0f);
        }
        if (mVibratorMode) {
            mVibrator.vibrate(40);
        }
    }
    
    private void updateSoundLevel() {
        if (TioIMESettings.getKeySound(mContext)) {
            if (mAudioManager == null) {
                mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            }
            // Sound plays only when it is enabled and the ringer is in normal mode, so silent and
            // vibrate modes mute it.
            mSoundMode = (mAudioManager != null && mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
        } else {
            mSoundMode = false;
        }
    }

    private void updateVibratorMode() {
        if (TioIMESettings.getKeyVibrate(mContext)) {
            if (mVibrator == null) {
                mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            }
            mVibratorMode = (mVibrator != null);
        } else {
            mVibratorMode = false;
        }
    }
    
    /**
     * Enter, space and backspace get their own keypress sounds; every other code gets the standard
     * one.
     */
    private static int getSoundType(int primaryCode) {
        switch (primaryCode) {
            case TioKeycodes.KEYCODE_ENTER: return AudioManager.FX_KEYPRESS_RETURN;
            case TioKeycodes.KEYCODE_SPACE: return AudioManager.FX_KEYPRESS_SPACEBAR;
            case TioKeycodes.KEYCODE_BACKSPACE: return AudioManager.FX_KEYPRESS_DELETE;
            default: return AudioManager.FX_KEYPRESS_STANDARD;
        }
    }
}
