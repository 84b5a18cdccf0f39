/*
 * Defines distinct message codes for a handler, plus helpers that queue them. Most helpers go
 * through Utils.replaceMsg or replaceMsgDelayed, while the simulated keystroke goes through
 * Utils.postMsg, and boolean arguments are sent as 1 or 0; a concrete subclass handles the
 * messages.
 */
package com.evvivel.inputmethod.tio;

import android.os.Handler;

abstract class TioHandler extends Handler {
   private static final int PREDICTION_DELAY_MS_SHOWING_CANDIDATE = 10;
   
   static final int MSG_SCROLL_UP_DOWN = 0;
   static final int MSG_CONTEXT_MENU_ACTION = 2;
   static final int MSG_POST_SIMULATED_KEYSTROKE = 3;
   static final int MSG_START_DEMO = 4;
   static final int MSG_REQUEST_SELECTING_MODE = 5;
   static final int MSG_DEMO_COMPLETE = 6;
   static final int MSG_RESET_DEMO_STATE = 7;
   static final int MSG_SHOW_EULA = 8;
   static final int MSG_UNHIDE_KEYBOARD = 9;
   static final int MSG_SHOW_WELCOME = 1;
   static final int MSG_PREPARE_ALTERNATIVES = 10;
   static final int MSG_SET_SIMPLE_KEYBOARD = 11;
   static final int MSG_SET_QWERTY_KEYBOARD = 12;
   static final int MSG_SET_FLICKS_KEYBOARD = 13;
   static final int MSG_SET_SQUIGGLE_KEYBOARD = 14;
   
   /**
    * Removes every pending message with this code and reports whether any was pending, so a queued
    * message can serve as a one-time flag.
    */
   boolean consumeMsg(int what) {
      if(hasMessages(what)) {
         removeMessages(what);
         return true;
      }
      return false; 
   }
   
   void postContextMenuAction(int TAG) {
      Utils.replaceMsg(this, MSG_CONTEXT_MENU_ACTION, TAG);
   }

   void postPrepareAlternatives(String swipeResult) {
      Utils.replaceMsg(this, MSG_PREPARE_ALTERNATIVES, swipeResult);
   }
   
   void postSelectingModeRequest(boolean isStart) {
      Utils.replaceMsg(this, MSG_REQUEST_SELECTING_MODE, isStart ? 1 : 0);
   }
   
   void postSimulatedKeystrokeMsg(RecordingItem.Keystroke keystroke) {
      Utils.postMsg(this, MSG_POST_SIMULATED_KEYSTROKE, keystroke);
   }

   void postShowWelcome() {
      // The delay is 10 × 20 = 200 ms.
      Utils.replaceMsgDelayed(this, MSG_SHOW_WELCOME, PREDICTION_DELAY_MS_SHOWING_CANDIDATE* 20);
   }
   
   void postShowEULA() {
      // Multiplying by 0 gives no delay.
      Utils.replaceMsgDelayed(this, MSG_SHOW_EULA, PREDICTION_DELAY_MS_SHOWING_CANDIDATE * 0);
   }

   void postStartDemo(String demo) {
      Utils.replaceMsg(this, MSG_START_DEMO, demo);
   }

   void postScrollUpDown(boolean isDown) {
      Utils.replaceMsg(this, MSG_SCROLL_UP_DOWN, (isDown ? 1 : 0));
   }

   void postUnhideKeyboard() {
      // This delay is a literal 500 ms, not derived from PREDICTION_DELAY_MS_SHOWING_CANDIDATE.
      Utils.replaceMsgDelayed(this, MSG_UNHIDE_KEYBOARD, 500);
   }
   
}
