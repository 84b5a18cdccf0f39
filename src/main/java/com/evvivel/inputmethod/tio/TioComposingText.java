package com.evvivel.inputmethod.tio;

import android.text.NoCopySpan;

/**
 * Marks currently composing text.
 *
 */
class TioComposingText implements NoCopySpan {
    // This class is intentionally empty.
}
