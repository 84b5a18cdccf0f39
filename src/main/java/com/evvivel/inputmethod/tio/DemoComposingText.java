package com.evvivel.inputmethod.tio;

import android.text.NoCopySpan;

/**
* Special class used to mark demo text that is composing
*/
class DemoComposingText implements NoCopySpan {
}
