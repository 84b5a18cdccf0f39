/*
 * Translates a physical key code into the code the input method acts on, using the active keyboard
 * ID and a mode string. mapHardKey works in order: it returns IGNORE_KEY for a fixed set of keys,
 * then resolves keys that act the same on every keyboard, and only if that step returns
 * DONT_INTERCEPT does it consult one per-keyboard table. Every table covers A, S, D, F, G, H, J,
 * K, L and semicolon, plus N and V in mode "1". The mode is kept in a static field that the tables
 * and the long-press checks also read, so the latest mapHardKey call sets it for all of them.
 */
package com.evvivel.inputmethod.tio;

import android.view.KeyEvent;

/**
 * Abstract, with only a private constructor, so it can be neither instantiated nor extended
 * outside this class; everything is reached through static members.
 */
abstract class HardKeyHandler {
  
  /**
   * Result for a swallowed key; several tables also return the bare literal -1, which is this same
   * value.
   */
  public final static int IGNORE_KEY     = -1;
  /**
   * Result when no step claims the key; mapHardKey also reads it from the keyboard-independent
   * step as the signal to go on to the per-keyboard table.
   */
  public final static int DONT_INTERCEPT = -2;

  // string to determine current keyboard mode
  public static String keyboardMode = null; 
  
  private HardKeyHandler() {
  }
    
  /**
   * Returns IGNORE_KEY for keys on the ignore list, the keyboard-independent code when there is
   * one, and otherwise the result of the table chosen by keyboardID, or DONT_INTERCEPT when
   * keyboardID matches no case. event must be non-null whenever the key is not ignored, since its
   * modifier state is read.
   */
  public static int mapHardKey(int hardKeyCode, KeyEvent event, int keyboardID,
      String keyboard_mode) {
    
    // Stored before any lookup because IsKeyIgnored, mapKeyboardIndependent and every table read
    // the static field, not this parameter; it must be non-null when the key is N or V, the only
    // keys whose cases call equalsIgnoreCase on it.
    keyboardMode = keyboard_mode;
    // Stays IGNORE_KEY when IsKeyIgnored claims the key, so neither later step runs for it.
    int retKeyCode = IGNORE_KEY;

    // keycodes that we want to ignore
    if (!IsKeyIgnored(hardKeyCode)) {
     
      // keyboard independent hard keys
      retKeyCode = mapKeyboardIndependent(hardKeyCode, event);

      // check if the key is keyboard dependent
      if (retKeyCode == DONT_INTERCEPT) {

        // Trace for hard A with keyboardID KBD_MAIN_NUM: A is not ignored, mapKeyboardIndependent
        // hits its default and returns DONT_INTERCEPT, so NumbersToTioKeycode runs and returns
        // '1'. A keyboard ID with no case here leaves DONT_INTERCEPT as the result.
        switch (keyboardID) {

          // Plain and shifted alpha IDs share one table, which returns lowercase characters either
          // way; shift is not applied at this point.
          case KeyboardSwitcher.KBD_MAIN_ALPHA:
          case KeyboardSwitcher.KBD_4ROW_ALPHA:
          case KeyboardSwitcher.KBD_MAIN_ALPHA_SHIFTED:
          case KeyboardSwitcher.KBD_4ROW_ALPHA_SHIFTED:
            retKeyCode = AlphaToTioKeycode(hardKeyCode);
            break;

          case KeyboardSwitcher.KBD_MAIN_NUM:
            retKeyCode = NumbersToTioKeycode(hardKeyCode);
            break;

          case KeyboardSwitcher.KBD_MAIN_NUM_SHIFTED:
            retKeyCode = NumbersShiftedToTioKeycode(hardKeyCode);
            break;
            
          case KeyboardSwitcher.KBD_MAIN_SYM:
            retKeyCode = SymbolsToTioKeycode(hardKeyCode);
            break;        
            
          case KeyboardSwitcher.KBD_MAIN_SYM_SHIFTED:
            retKeyCode = SymbolsShiftedToTioKeycode(hardKeyCode);
            break;

          case KeyboardSwitcher.KBD_MAIN_CMD:
            retKeyCode = CmdToTioKeycode(hardKeyCode);
            break;

          case KeyboardSwitcher.KBD_MAIN_CMD_SHIFTED:
            retKeyCode = CmdShiftedToTioKeycode(hardKeyCode);
            break;

          case KeyboardSwitcher.KBD_MAIN_CTRL:
            retKeyCode = CtrlToTioKeycode(hardKeyCode);
            break;

          case KeyboardSwitcher.KBD_MAIN_FN:
            retKeyCode = FnToTioKeycode(hardKeyCode);
            break;

          case KeyboardSwitcher.KBD_MAIN_MYTEXT:
            retKeyCode = MyKeysToTioKeycode(hardKeyCode);
            break;

          case KeyboardSwitcher.KBD_MAIN_COPY_TO_MYTEXT:
            retKeyCode = CopyToMytext(hardKeyCode);
            break;

          case KeyboardSwitcher.KBD_MAIN_SELECT:
            retKeyCode = Select(hardKeyCode);
            break;

          case KeyboardSwitcher.KBD_MAIN_MACRO:
            retKeyCode = Macro(hardKeyCode);
            break;

          case KeyboardSwitcher.KBD_MAIN_TIO:
            retKeyCode = TioToTioKeycode(hardKeyCode);
            break;
        }
      }
    }
    return retKeyCode;
  }

  /**
   * Slash is long-pressable on every keyboard; on the alpha IDs, so is any key with a letter
   * mapping, and V too.
   */
  public static boolean isLongPressableKey(int hardKeyCode, int keyboardID) {    
    // Reads the static keyboardMode through AlphaToTioKeycode, so the answer for N follows the
    // mode of the last mapHardKey call: on an alpha keyboard N is long-pressable in mode "1" and
    // not otherwise. V is tested on its own, so it counts in any mode, while C, for example, gives
    // false because no table maps it.
    switch (keyboardID) {
      case KeyboardSwitcher.KBD_MAIN_ALPHA:
      case KeyboardSwitcher.KBD_4ROW_ALPHA:
      case KeyboardSwitcher.KBD_MAIN_ALPHA_SHIFTED:
      case KeyboardSwitcher.KBD_4ROW_ALPHA_SHIFTED:
        return (hardKeyCode == KeyEvent.KEYCODE_SLASH || AlphaToTioKeycode(hardKeyCode) != DONT_INTERCEPT || hardKeyCode == KeyEvent.KEYCODE_V);      
    }      
    if(hardKeyCode == KeyEvent.KEYCODE_SLASH)
      return true;
    else
      return false;        
  }
  
  /**
   * Same test as the alpha branch of isLongPressableKey without slash and the separate V check, so
   * on an alpha keyboard V counts here only in mode "1", and every other keyboard ID gives false.
   */
  public static boolean isLongPressableAlphaKey(int hardKeyCode, int keyboardID) {
    
    switch (keyboardID) {
      case KeyboardSwitcher.KBD_MAIN_ALPHA:
      case KeyboardSwitcher.KBD_4ROW_ALPHA:
      case KeyboardSwitcher.KBD_MAIN_ALPHA_SHIFTED:
      case KeyboardSwitcher.KBD_4ROW_ALPHA_SHIFTED:
        return (AlphaToTioKeycode(hardKeyCode) != DONT_INTERCEPT);      
    }
    
    return false;    
  }

  // keyboard independent keys
  private static int mapKeyboardIndependent(int hardKeyCode, KeyEvent event) {

    // Every case but the default and Tab overwrites this, so Tab returns KEYCODE_TAB, and so does
    // Space while Alt is held.
    int keyCode = TioKeycodes.KEYCODE_TAB;  
    // Modifier state comes only from the event, which is why it must be non-null; Shift changes
    // Backspace and V, and Alt changes Space.
    boolean isShift = event.isShiftPressed();
    boolean isAlt = event.isAltPressed();

    // Any key resolved here returns before the per-keyboard switch, so it gives the same result on
    // every keyboard, and the tables see only keys that reach the default case.
    switch (hardKeyCode) {
      
      case KeyEvent.KEYCODE_DEL: // Backspace key
        // For example, Backspace with Shift held gives KEYCODE_FORWARD_DELETE; without Shift,
        // KEYCODE_BACKSPACE.
        keyCode = isShift ? TioKeycodes.KEYCODE_FORWARD_DELETE : TioKeycodes.KEYCODE_BACKSPACE;
        break;
        
      case KeyEvent.KEYCODE_ENTER:
        keyCode = TioKeycodes.KEYCODE_ENTER;
        break;

      case KeyEvent.KEYCODE_SPACE: // Space bar
        
        if (!isAlt)
          keyCode = TioKeycodes.KEYCODE_SPACE;

        break;

      case KeyEvent.KEYCODE_TAB:
        break;

      case KeyEvent.KEYCODE_SLASH:
        // Slash is claimed here on every keyboard, in line with isLongPressableKey, which treats
        // slash as long-pressable whatever the keyboard ID.
        keyCode = TioKeycodes.KEYCODE_SYMLOCK;
        break;
        
      case KeyEvent.KEYCODE_V:
        // In mode "0", Shift+V gives KEYCODE_V_DOWN and plain V gives KEYCODE_V_UP; in any other
        // mode V returns -1, the IGNORE_KEY value.
        if (keyboardMode.equalsIgnoreCase("0"))
          keyCode = isShift ? TioKeycodes.KEYCODE_V_DOWN : TioKeycodes.KEYCODE_V_UP;
        else 
          keyCode = -1;
        break;        

      case KeyEvent.KEYCODE_CAPS_LOCK:
        keyCode = TioKeycodes.KEYCODE_CAPS_LOCK;
        break;
        
      default:
        // Every other key, letters included, is left to the per-keyboard table.
        keyCode = DONT_INTERCEPT;
        break;
    }

    return keyCode;
  }
  
  // see if this key has to be ignored
  private static boolean IsKeyIgnored(int hardKeyCode) {

    // Covers the digit row, the letters B, E, I, M, O, Q, R, T, U, W and Y, comma, period,
    // apostrophe and at; none of these has a table case, so mapHardKey returns IGNORE_KEY for them
    // on every keyboard.
    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_0:
      case KeyEvent.KEYCODE_1:
      case KeyEvent.KEYCODE_2:
      case KeyEvent.KEYCODE_3:
      case KeyEvent.KEYCODE_4:
      case KeyEvent.KEYCODE_5:
      case KeyEvent.KEYCODE_6:
      case KeyEvent.KEYCODE_7:
      case KeyEvent.KEYCODE_8:
      case KeyEvent.KEYCODE_9:
      case KeyEvent.KEYCODE_B:
      case KeyEvent.KEYCODE_E:
      case KeyEvent.KEYCODE_I:
      case KeyEvent.KEYCODE_M:
      case KeyEvent.KEYCODE_O:
      case KeyEvent.KEYCODE_Q:
      case KeyEvent.KEYCODE_R:
      case KeyEvent.KEYCODE_T:
      case KeyEvent.KEYCODE_U:
      case KeyEvent.KEYCODE_W:
      case KeyEvent.KEYCODE_Y:
      case KeyEvent.KEYCODE_COMMA:
      case KeyEvent.KEYCODE_PERIOD:
      case KeyEvent.KEYCODE_APOSTROPHE:
      case KeyEvent.KEYCODE_AT:
        return true;
      case KeyEvent.KEYCODE_N:
      case KeyEvent.KEYCODE_V:
        // N and V pass only in mode "0"; any other mode string, "1" included, makes mapHardKey
        // return IGNORE_KEY for them.
        if (keyboardMode.equalsIgnoreCase("0"))
          return false;
        else
          return true;
      default:
        return false;
    }
  }
  
  /**
   * True for exactly the ten keys every table maps, whatever keyboardMode holds; unlike
   * AlphaToTioKeycode, it never counts N or V.
   */
  public static boolean isAlphaKey(int hardKeyCode) {
      switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
      case KeyEvent.KEYCODE_D:
      case KeyEvent.KEYCODE_F:
      case KeyEvent.KEYCODE_G:
      case KeyEvent.KEYCODE_H:
      case KeyEvent.KEYCODE_J:
      case KeyEvent.KEYCODE_K:
      case KeyEvent.KEYCODE_L:
      case KeyEvent.KEYCODE_S:
      case KeyEvent.KEYCODE_SEMICOLON:
        return true;
      default:
        return false;
    }
  }

  /**
   * Maps each table key to its own lowercase letter, except semicolon, which gives 'p'. As in the
   * other tables, the initial value is G's result, since the G case only breaks; every other key,
   * and N or V outside mode "1", ends as DONT_INTERCEPT.
   */
  private static int AlphaToTioKeycode(int hardKeyCode) {

    int tioKeyCode = 'g';

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
        tioKeyCode = 'a';                                                    
       break;
      case KeyEvent.KEYCODE_D:
        tioKeyCode = 'd';
        break;
      case KeyEvent.KEYCODE_F:
        tioKeyCode = 'f';
        break;
      case KeyEvent.KEYCODE_G:
        break;
      case KeyEvent.KEYCODE_H:
        tioKeyCode = 'h';
        break;
      case KeyEvent.KEYCODE_J:
        tioKeyCode = 'j';
        break;
      case KeyEvent.KEYCODE_K:
        tioKeyCode = 'k';
        break;
      case KeyEvent.KEYCODE_L:
        tioKeyCode = 'l';
        break;
      case KeyEvent.KEYCODE_S:
        tioKeyCode = 's';
        break;
      case KeyEvent.KEYCODE_SEMICOLON:
        tioKeyCode = 'p';
        break;
      // In mode "1", N copies H's result and V copies G's; the same pairing holds in every table
      // below.
      case KeyEvent.KEYCODE_N:
        if (keyboardMode.equalsIgnoreCase("1"))
          tioKeyCode = 'h';
        else
          tioKeyCode = DONT_INTERCEPT;
        break;
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("1"))
          tioKeyCode = 'g';
        else
          tioKeyCode = DONT_INTERCEPT;
        break;
      default:
        tioKeyCode = DONT_INTERCEPT;
        break;
    }
    
    return tioKeyCode;
  }

  /**
   * Maps the keys in the order A, S, D, F, G, H, J, K, L, semicolon to the digits '1' through '9'
   * and then '0'; G's '5' comes from the initial value.
   */
  private static int NumbersToTioKeycode(int hardKeyCode) {

    int tioKeyCode = '5';

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
        tioKeyCode = '1';
        break;
      case KeyEvent.KEYCODE_D:
        tioKeyCode = '3';
        break;
      case KeyEvent.KEYCODE_F:
        tioKeyCode = '4';
        break;
      case KeyEvent.KEYCODE_G:
        break;
      case KeyEvent.KEYCODE_H:
        tioKeyCode = '6';
        break;
      case KeyEvent.KEYCODE_J:
        tioKeyCode = '7';
        break;
      case KeyEvent.KEYCODE_K:
        tioKeyCode = '8';
        break;
      case KeyEvent.KEYCODE_L:
        tioKeyCode = '9';
        break;
      case KeyEvent.KEYCODE_S:
        tioKeyCode = '2';
        break;
      case KeyEvent.KEYCODE_SEMICOLON:
        tioKeyCode = '0';
        break;
      case KeyEvent.KEYCODE_N:
        if (keyboardMode.equalsIgnoreCase("1"))
          tioKeyCode = '6';
        else
          tioKeyCode = DONT_INTERCEPT;
        break;
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("1"))
          tioKeyCode = '5';
        else
          tioKeyCode = DONT_INTERCEPT;
        break;
      default:
        tioKeyCode = DONT_INTERCEPT;
        break;        
    }

    return tioKeyCode;
  }

  /**
   * Used only for KBD_MAIN_NUM_SHIFTED: A gives '*', S '-', D '+', F '=', G '/', H '(', J ')', K
   * ',', L '.' and semicolon ':'.
   */
  private static int NumbersShiftedToTioKeycode(int hardKeyCode) {

    int tioKeyCode = '/';

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
        tioKeyCode = '*';
        break;
      case KeyEvent.KEYCODE_D:
        tioKeyCode = '+';
        break;
      case KeyEvent.KEYCODE_F:
        tioKeyCode = '=';
        break;
      case KeyEvent.KEYCODE_G:
        break;
      case KeyEvent.KEYCODE_H:
        tioKeyCode = '(';
        break;
      case KeyEvent.KEYCODE_J:
        tioKeyCode = ')';
        break;
      case KeyEvent.KEYCODE_K:
        tioKeyCode = ',';
        break;
      case KeyEvent.KEYCODE_L:
        tioKeyCode = '.';
        break;
      case KeyEvent.KEYCODE_S:
        tioKeyCode = '-';
        break;
      case KeyEvent.KEYCODE_SEMICOLON:
        tioKeyCode = ':';
        break;
      case KeyEvent.KEYCODE_N:
        if (keyboardMode.equalsIgnoreCase("1"))
          tioKeyCode = '(';
        else
          tioKeyCode = DONT_INTERCEPT;
        break;
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("1"))
          tioKeyCode = '/';
        else
          tioKeyCode = DONT_INTERCEPT;
        break;
      default:
        tioKeyCode = DONT_INTERCEPT;
        break;
    }

    return tioKeyCode;
  }

  /**
   * Shares F through L with NumbersShiftedToTioKeycode but gives A '@', S '"', D '#' and semicolon
   * ';'.
   */
  private static int SymbolsToTioKeycode(int hardKeyCode) {

    int tioKeyCode = '/';

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
        tioKeyCode = '@';
        break;
      case KeyEvent.KEYCODE_D:
        tioKeyCode = '#';
        break;
      case KeyEvent.KEYCODE_F:
        tioKeyCode = '=';
        break;
      case KeyEvent.KEYCODE_G:
        break;
      case KeyEvent.KEYCODE_H:
        tioKeyCode = '(';
        break;
      case KeyEvent.KEYCODE_J:
        tioKeyCode = ')';
        break;
      case KeyEvent.KEYCODE_K:
        tioKeyCode = ',';
        break;
      case KeyEvent.KEYCODE_L:
        tioKeyCode = '.';
        break;
      case KeyEvent.KEYCODE_S:
        tioKeyCode = '"';
        break;
      case KeyEvent.KEYCODE_SEMICOLON:
        tioKeyCode = ';';
        break;
      case KeyEvent.KEYCODE_N:
        if (keyboardMode.equalsIgnoreCase("1"))
          tioKeyCode = '(';
        else
          tioKeyCode = DONT_INTERCEPT;
        break;
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("1"))
          tioKeyCode = '/';
        else
          tioKeyCode = DONT_INTERCEPT;
        break;
      default:
        tioKeyCode = DONT_INTERCEPT;
        break;
    }

    return tioKeyCode;
  }

  /**
   * The codes run from KEYCODE_SYM_SHIFT0 at A up to KEYCODE_SYM_SHIFT9 at semicolon, with G
   * taking KEYCODE_SYM_SHIFT4 from the initial value.
   */
  private static int SymbolsShiftedToTioKeycode(int hardKeyCode) {

    int tioKeyCode = TioKeycodes.KEYCODE_SYM_SHIFT4;

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
        tioKeyCode = TioKeycodes.KEYCODE_SYM_SHIFT0;
        break;
      case KeyEvent.KEYCODE_D:
        tioKeyCode = TioKeycodes.KEYCODE_SYM_SHIFT2;
        break;
      case KeyEvent.KEYCODE_F:
        tioKeyCode = TioKeycodes.KEYCODE_SYM_SHIFT3;
        break;
      case KeyEvent.KEYCODE_G:
        break;
      case KeyEvent.KEYCODE_H:
        tioKeyCode = TioKeycodes.KEYCODE_SYM_SHIFT5;
        break;
      case KeyEvent.KEYCODE_J:
        tioKeyCode = TioKeycodes.KEYCODE_SYM_SHIFT6;
        break;
      case KeyEvent.KEYCODE_K:
        tioKeyCode = TioKeycodes.KEYCODE_SYM_SHIFT7;
        break;
      case KeyEvent.KEYCODE_L:
        tioKeyCode = TioKeycodes.KEYCODE_SYM_SHIFT8;
        break;
      case KeyEvent.KEYCODE_S:
        tioKeyCode = TioKeycodes.KEYCODE_SYM_SHIFT1;
        break;
      case KeyEvent.KEYCODE_SEMICOLON:
        tioKeyCode = TioKeycodes.KEYCODE_SYM_SHIFT9;
        break;
      case KeyEvent.KEYCODE_N:
        if (keyboardMode.equalsIgnoreCase("1"))
          tioKeyCode = TioKeycodes.KEYCODE_SYM_SHIFT5;
        else
          tioKeyCode = DONT_INTERCEPT;
        break;
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("1"))
          tioKeyCode = TioKeycodes.KEYCODE_SYM_SHIFT4;
        else
          tioKeyCode = DONT_INTERCEPT;
        break;
      default:
        tioKeyCode = DONT_INTERCEPT;
        break;
    }

    return tioKeyCode;
  }

  /**
   * Numbers the keys in the order A, S, D, F, G, H, J, K, L, semicolon as KEYCODE_MYKEYS0 through
   * KEYCODE_MYKEYS9, so G gets MYKEYS4 from the initial value.
   */
  private static int MyKeysToTioKeycode(int hardKeyCode) {

    int retKeyCode = TioKeycodes.KEYCODE_MYKEYS4;

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
        retKeyCode = TioKeycodes.KEYCODE_MYKEYS0;
        break;
      case KeyEvent.KEYCODE_D:
        retKeyCode = TioKeycodes.KEYCODE_MYKEYS2;
        break;
      case KeyEvent.KEYCODE_F:
        retKeyCode = TioKeycodes.KEYCODE_MYKEYS3;
        break;
      case KeyEvent.KEYCODE_G:
        break;
      case KeyEvent.KEYCODE_H:
        retKeyCode = TioKeycodes.KEYCODE_MYKEYS5;
        break;
      case KeyEvent.KEYCODE_J:
        retKeyCode = TioKeycodes.KEYCODE_MYKEYS6;
        break;
      case KeyEvent.KEYCODE_K:
        retKeyCode = TioKeycodes.KEYCODE_MYKEYS7;
        break;
      case KeyEvent.KEYCODE_L:
        retKeyCode = TioKeycodes.KEYCODE_MYKEYS8;
        break;
      case KeyEvent.KEYCODE_S:
        retKeyCode = TioKeycodes.KEYCODE_MYKEYS1;
        break;
      case KeyEvent.KEYCODE_SEMICOLON:
        retKeyCode = TioKeycodes.KEYCODE_MYKEYS9;
        break;
      case KeyEvent.KEYCODE_N:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = TioKeycodes.KEYCODE_MYKEYS5;
        else
          retKeyCode = DONT_INTERCEPT;
        break;
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = TioKeycodes.KEYCODE_MYKEYS4;
        else
          retKeyCode = DONT_INTERCEPT;
        break;
      default:
        retKeyCode = DONT_INTERCEPT;
        break;
    }

    return retKeyCode;
  }

  /**
   * Only A, S and F give commands (KEYCODE_TIO_COMMAND_ABOUT, _SETTINGS and _LANG); the other
   * table keys, and N or V in mode "1", keep the initial IGNORE_KEY.
   */
  private static int TioToTioKeycode(int hardKeyCode) {

    int retKeyCode = IGNORE_KEY;

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
        retKeyCode = TioKeycodes.KEYCODE_TIO_COMMAND_ABOUT;
        break;
      case KeyEvent.KEYCODE_S:
        retKeyCode = TioKeycodes.KEYCODE_TIO_COMMAND_SETTINGS;
        break;
      case KeyEvent.KEYCODE_D:
      case KeyEvent.KEYCODE_G:
      case KeyEvent.KEYCODE_H:
      case KeyEvent.KEYCODE_J:
      case KeyEvent.KEYCODE_K:
      case KeyEvent.KEYCODE_L:
      case KeyEvent.KEYCODE_SEMICOLON:
        break;
      case KeyEvent.KEYCODE_F:
        retKeyCode = TioKeycodes.KEYCODE_TIO_COMMAND_LANG;
        break;
      case KeyEvent.KEYCODE_N:
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = IGNORE_KEY;
        else
          retKeyCode = DONT_INTERCEPT;
        break;
      default:
        retKeyCode = DONT_INTERCEPT;
        break;
    }

    return retKeyCode;
  }

  /**
   * Starts with G's KEYCODE_TIO_COMMAND_ADD_WORD; each other key maps to its own constant, except
   * L and semicolon, which return -1 and so equal IGNORE_KEY.
   */
  private static int CtrlToTioKeycode(int hardKeyCode) {

    int retKeyCode = TioKeycodes.KEYCODE_TIO_COMMAND_ADD_WORD;

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
        retKeyCode = TioKeycodes.KEYCODE_CTRL_COPY_TO_MYTEXT;
        break;
      case KeyEvent.KEYCODE_D:
        retKeyCode = TioKeycodes.KEYCODE_TIO_COMMAND_COPY;
        break;
      case KeyEvent.KEYCODE_F:
        retKeyCode = TioKeycodes.KEYCODE_TIO_COMMAND_PASTE;
        break;
      case KeyEvent.KEYCODE_G:
        break;
      case KeyEvent.KEYCODE_H:
        retKeyCode = TioKeycodes.KEYCODE_TIO_COMMAND_REMOVE_WORD;
        break;
      case KeyEvent.KEYCODE_J:
        retKeyCode = TioKeycodes.KEYCODE_TIO_COMMAND_COPY_URL;
        break;
      case KeyEvent.KEYCODE_K:
        retKeyCode = TioKeycodes.KEYCODE_CTRL_SELECT;
        break;
      case KeyEvent.KEYCODE_L:
        retKeyCode = -1;
        break;
      case KeyEvent.KEYCODE_S:
        retKeyCode = TioKeycodes.KEYCODE_TIO_COMMAND_CUT;
        break;
      case KeyEvent.KEYCODE_SEMICOLON:
        retKeyCode = -1;
        break;
      case KeyEvent.KEYCODE_N:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = TioKeycodes.KEYCODE_TIO_COMMAND_REMOVE_WORD;
        else
          retKeyCode = DONT_INTERCEPT;
        break;
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = TioKeycodes.KEYCODE_TIO_COMMAND_ADD_WORD;
        else
          retKeyCode = DONT_INTERCEPT;
        break;
      default:
        retKeyCode = DONT_INTERCEPT;
        break;
    }

    return retKeyCode;
  }

  /**
   * Starts with G's KEYCODE_CMD_TASK_MANAGER; semicolon returns -1, the IGNORE_KEY value, and J
   * gives KEYCODE_SHIFT_LONGPRESS, the one result here without a CMD prefix.
   */
  private static int CmdToTioKeycode(int hardKeyCode) {

    int retKeyCode = TioKeycodes.KEYCODE_CMD_TASK_MANAGER;

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
        retKeyCode = TioKeycodes.KEYCODE_CMD_MENU;
        break;
      case KeyEvent.KEYCODE_D:
        retKeyCode = TioKeycodes.KEYCODE_CMD_BACK;
        break;
      case KeyEvent.KEYCODE_F:
        retKeyCode = TioKeycodes.KEYCODE_CMD_SEARCH;
        break;
      case KeyEvent.KEYCODE_G:
        break;
      case KeyEvent.KEYCODE_H:
        retKeyCode = TioKeycodes.KEYCODE_CMD_FN;
        break;
      case KeyEvent.KEYCODE_J:
        retKeyCode = TioKeycodes.KEYCODE_SHIFT_LONGPRESS;
        break;
      case KeyEvent.KEYCODE_K:
        retKeyCode = TioKeycodes.KEYCODE_CMD_HIDE_KEYMAP;
        break;
      case KeyEvent.KEYCODE_L:
        retKeyCode = TioKeycodes.KEYCODE_CMD_MACRO;
        break;
      case KeyEvent.KEYCODE_S:
        retKeyCode = TioKeycodes.KEYCODE_CMD_HOME;
        break;
      case KeyEvent.KEYCODE_SEMICOLON:
        retKeyCode = -1;
        break;
      case KeyEvent.KEYCODE_N:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = TioKeycodes.KEYCODE_CMD_FN;
        else
          retKeyCode = DONT_INTERCEPT;
        break;
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = TioKeycodes.KEYCODE_CMD_TASK_MANAGER;
        else
          retKeyCode = DONT_INTERCEPT;
        break;
      default:
        retKeyCode = DONT_INTERCEPT;
        break;
    }

    return retKeyCode;
  }

  /**
   * Every table key returns IGNORE_KEY, as do N and V in mode "1"; only N and V in another mode,
   * and keys outside the table, give DONT_INTERCEPT.
   */
  private static int CmdShiftedToTioKeycode(int hardKeyCode) {

    int retKeyCode = IGNORE_KEY;

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
      case KeyEvent.KEYCODE_D:
      case KeyEvent.KEYCODE_F:
      case KeyEvent.KEYCODE_G:
      case KeyEvent.KEYCODE_H:
      case KeyEvent.KEYCODE_J:
      case KeyEvent.KEYCODE_K:
      case KeyEvent.KEYCODE_L:
      case KeyEvent.KEYCODE_S:
      case KeyEvent.KEYCODE_SEMICOLON:
        break;
      case KeyEvent.KEYCODE_N:
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = IGNORE_KEY;
        else
          retKeyCode = DONT_INTERCEPT;
        break;
      default:
        retKeyCode = DONT_INTERCEPT;
        break;
    }

    return retKeyCode;
  }

  /**
   * Same outcome as CmdShiftedToTioKeycode, with each table key given its own empty case: all ten
   * return IGNORE_KEY.
   */
  private static int FnToTioKeycode(int hardKeyCode) {

    int retKeyCode = IGNORE_KEY;

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
        break;
      case KeyEvent.KEYCODE_D:
        break;
      case KeyEvent.KEYCODE_F:
        break;
      case KeyEvent.KEYCODE_G:
        break;
      case KeyEvent.KEYCODE_H:
        break;
      case KeyEvent.KEYCODE_J:
        break;
      case KeyEvent.KEYCODE_K:
        break;
      case KeyEvent.KEYCODE_L:
        break;
      case KeyEvent.KEYCODE_S:
        break;
      case KeyEvent.KEYCODE_SEMICOLON:
        break;
      case KeyEvent.KEYCODE_N:
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = IGNORE_KEY;
        else
          retKeyCode = DONT_INTERCEPT;
        break;
      default:
        retKeyCode = DONT_INTERCEPT;
        break;
    }

    return retKeyCode;
  }

  /**
   * Returns the same codes as MyKeysToTioKeycode key for key; mapHardKey picks it for
   * KBD_MAIN_COPY_TO_MYTEXT, so only the keyboard ID tells the two apart.
   */
  private static int CopyToMytext(int hardKeyCode) {

    int retKeyCode = TioKeycodes.KEYCODE_MYKEYS4;

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
        retKeyCode = TioKeycodes.KEYCODE_MYKEYS0;
        break;
      case KeyEvent.KEYCODE_D:
        retKeyCode = TioKeycodes.KEYCODE_MYKEYS2;
        break;
      case KeyEvent.KEYCODE_F:
        retKeyCode = TioKeycodes.KEYCODE_MYKEYS3;
        break;
      case KeyEvent.KEYCODE_G:
        break;
      case KeyEvent.KEYCODE_H:
        retKeyCode = TioKeycodes.KEYCODE_MYKEYS5;
        break;
      case KeyEvent.KEYCODE_J:
        retKeyCode = TioKeycodes.KEYCODE_MYKEYS6;
        break;
      case KeyEvent.KEYCODE_K:
        retKeyCode = TioKeycodes.KEYCODE_MYKEYS7;
        break;
      case KeyEvent.KEYCODE_L:
        retKeyCode = TioKeycodes.KEYCODE_MYKEYS8;
        break;
      case KeyEvent.KEYCODE_S:
        retKeyCode = TioKeycodes.KEYCODE_MYKEYS1;
        break;
      case KeyEvent.KEYCODE_SEMICOLON:
        retKeyCode = TioKeycodes.KEYCODE_MYKEYS9;
        break;
      case KeyEvent.KEYCODE_N:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = TioKeycodes.KEYCODE_MYKEYS5;
        else
          retKeyCode = DONT_INTERCEPT;
        break;
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = TioKeycodes.KEYCODE_MYKEYS4;
        else
          retKeyCode = DONT_INTERCEPT;
        break;
      default:
        retKeyCode = DONT_INTERCEPT;
        break;
    }

    return retKeyCode;
  }

  /**
   * G sends KEYCODE_SELECT_START from the initial value, and in mode "1" V repeats it while N
   * repeats H's KEYCODE_SELECT_END.
   */
  private static int Select(int hardKeyCode) {

    int retKeyCode = TioKeycodes.KEYCODE_SELECT_START;

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
        retKeyCode = TioKeycodes.KEYCODE_SELECT_ALL;
        break;
      case KeyEvent.KEYCODE_D:
        retKeyCode = TioKeycodes.KEYCODE_SELECT_LEFT;
        break;
      case KeyEvent.KEYCODE_F:
        retKeyCode = TioKeycodes.KEYCODE_SELECT_ABOVE;
        break;
      case KeyEvent.KEYCODE_G:
        break;
      case KeyEvent.KEYCODE_H:
        retKeyCode = TioKeycodes.KEYCODE_SELECT_END;
        break;
      case KeyEvent.KEYCODE_J:
        retKeyCode = TioKeycodes.KEYCODE_SELECT_BELOW;
        break;
      case KeyEvent.KEYCODE_K:
        retKeyCode = TioKeycodes.KEYCODE_SELECT_RIGHT;
        break;
      case KeyEvent.KEYCODE_L:
        retKeyCode = TioKeycodes.KEYCODE_SELECT_LINE;
        break;
      case KeyEvent.KEYCODE_S:
        // S is the one key here whose result, KEYCODE_RETURN_TO_ABC, is not a SELECT constant.
        retKeyCode = TioKeycodes.KEYCODE_RETURN_TO_ABC;
        break;
      case KeyEvent.KEYCODE_SEMICOLON:
        retKeyCode = TioKeycodes.KEYCODE_SELECT_PARAGRAPH;
        break;
      case KeyEvent.KEYCODE_N:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = TioKeycodes.KEYCODE_SELECT_END;
        else
          retKeyCode = DONT_INTERCEPT;
        break;
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = TioKeycodes.KEYCODE_SELECT_START;
        else
          retKeyCode = DONT_INTERCEPT;
        break;
      default:
        retKeyCode = DONT_INTERCEPT;
        break;
    }

    return retKeyCode;
  }

  /**
   * As in FnToTioKeycode, every table key, and N and V in mode "1", return IGNORE_KEY.
   */
  private static int Macro(int hardKeyCode) {

    int retKeyCode = IGNORE_KEY;

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
        break;
      case KeyEvent.KEYCODE_D:
        break;
      case KeyEvent.KEYCODE_F:
        break;
      case KeyEvent.KEYCODE_G:
        break;
      case KeyEvent.KEYCODE_H:
        break;
      case KeyEvent.KEYCODE_J:
        break;
      case KeyEvent.KEYCODE_K:
        break;
      case KeyEvent.KEYCODE_L:
        break;
      case KeyEvent.KEYCODE_S:
        break;
      case KeyEvent.KEYCODE_SEMICOLON:
        break;
      case KeyEvent.KEYCODE_N:
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = IGNORE_KEY;
        else
          retKeyCode = DONT_INTERCEPT;
        break;
      default:
        retKeyCode = DONT_INTERCEPT;
        break;
    }

    return retKeyCode;
  }
}
