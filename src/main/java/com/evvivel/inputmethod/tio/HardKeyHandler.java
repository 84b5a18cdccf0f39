package com.evvivel.inputmethod.tio;

import android.view.KeyEvent;

/**
 * Static-only mapper from Android hardware key codes to the codes this input method acts on; the
 * private constructor keeps it from being instantiated or subclassed.
 */
abstract class HardKeyHandler {
  
  /**
   * Returned when a key is consumed but produces no output.
   */
  public final static int IGNORE_KEY     = -1;
  /**
   * Returned when the key is not handled here and should go on to normal processing.
   */
  public final static int DONT_INTERCEPT = -2;

  // string to determine current keyboard mode
  public static String keyboardMode = null; 
  
  private HardKeyHandler() {
  }
    
  /**
   * Resolution order is fixed: ignored keys first, then keys that behave the same on every
   * keyboard, and only if those return DONT_INTERCEPT the table for keyboardID. An unknown
   * keyboardID leaves DONT_INTERCEPT in place.
   */
  public static int mapHardKey(int hardKeyCode, KeyEvent event, int keyboardID,
      String keyboard_mode) {
    
    // Stored before IsKeyIgnored because that check reads the mode for N and V.
    keyboardMode = keyboard_mode;
    int retKeyCode = IGNORE_KEY;

    // keycodes that we want to ignore
    if (!IsKeyIgnored(hardKeyCode)) {
     
      // keyboard independent hard keys
      retKeyCode = mapKeyboardIndependent(hardKeyCode, event);

      // check if the key is keyboard dependent
      if (retKeyCode == DONT_INTERCEPT) {

        switch (keyboardID) {

          // These four IDs share the letter table, and the same four appear in both long-press
          // checks, so a new alpha ID must be added in all three switches.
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
   * True only on the alpha IDs and only for keys with a letter mapping; N and V count only when
   * the mode is "1".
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

    // Every case but the default and Tab overwrites this, so Tab returns -100, and so does Space
    // while Alt is held.
    int keyCode = -100;  
    boolean isShift = event.isShiftPressed();
    boolean isAlt = event.isAltPressed();

    switch (hardKeyCode) {
      
      case KeyEvent.KEYCODE_DEL: // Backspace key
        keyCode = isShift ? -217 : -5;
        break;
        
      case KeyEvent.KEYCODE_ENTER:
        keyCode = 10;
        break;

      case KeyEvent.KEYCODE_SPACE: // Space bar
        
        if (!isAlt)
          keyCode = 32;

        break;

      case KeyEvent.KEYCODE_TAB:
        break;

      case KeyEvent.KEYCODE_SLASH:
        keyCode = -109;
        break;
        
      // V is handled here only in mode "0"; in other modes IsKeyIgnored has already dropped it, so
      // the -1 branch is reached only if the mode changes between the two checks.
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("0"))
          keyCode = isShift ? -108 : -101;
        else 
          keyCode = -1;
        break;        

      case KeyEvent.KEYCODE_CAPS_LOCK:
        keyCode = -250;
        break;
        
      default:
        keyCode = DONT_INTERCEPT;
        break;
    }

    return keyCode;
  }
  
  // see if this key has to be ignored
  private static boolean IsKeyIgnored(int hardKeyCode) {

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
        if (keyboardMode.equalsIgnoreCase("0"))
          return false;
        else
          return true;
      default:
        return false;
    }
  }
  
  /**
   * The ten keys the tables all map in common: the home row plus G and semicolon.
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
   * Each table initialises its result to the G value so the G case can just break. N then mirrors
   * H and V mirrors G, but only in mode "1"; otherwise they are not intercepted.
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
   * Home-row keys map to the digits: A is '1', S '2', on through L '9', and semicolon '0'.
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
   * Same layout as the digit table, with G sending '/', the initial value.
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
   * The codes run from -170 at A up to -179 at semicolon, with G taking -174 from the initial
   * value.
   */
  private static int SymbolsShiftedToTioKeycode(int hardKeyCode) {

    int tioKeyCode = -174;

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
        tioKeyCode = -170;
        break;
      case KeyEvent.KEYCODE_D:
        tioKeyCode = -172;
        break;
      case KeyEvent.KEYCODE_F:
        tioKeyCode = -173;
        break;
      case KeyEvent.KEYCODE_G:
        break;
      case KeyEvent.KEYCODE_H:
        tioKeyCode = -175;
        break;
      case KeyEvent.KEYCODE_J:
        tioKeyCode = -176;
        break;
      case KeyEvent.KEYCODE_K:
        tioKeyCode = -177;
        break;
      case KeyEvent.KEYCODE_L:
        tioKeyCode = -178;
        break;
      case KeyEvent.KEYCODE_S:
        tioKeyCode = -171;
        break;
      case KeyEvent.KEYCODE_SEMICOLON:
        tioKeyCode = -179;
        break;
      case KeyEvent.KEYCODE_N:
        if (keyboardMode.equalsIgnoreCase("1"))
          tioKeyCode = -175;
        else
          tioKeyCode = DONT_INTERCEPT;
        break;
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("1"))
          tioKeyCode = -174;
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
   * CopyToMytext repeats this table value for value, so an edit to one is likely needed in the
   * other.
   */
  private static int MyKeysToTioKeycode(int hardKeyCode) {

    int retKeyCode = -195;

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
        retKeyCode = -191;
        break;
      case KeyEvent.KEYCODE_D:
        retKeyCode = -193;
        break;
      case KeyEvent.KEYCODE_F:
        retKeyCode = -194;
        break;
      case KeyEvent.KEYCODE_G:
        break;
      case KeyEvent.KEYCODE_H:
        retKeyCode = -196;
        break;
      case KeyEvent.KEYCODE_J:
        retKeyCode = -197;
        break;
      case KeyEvent.KEYCODE_K:
        retKeyCode = -198;
        break;
      case KeyEvent.KEYCODE_L:
        retKeyCode = -199;
        break;
      case KeyEvent.KEYCODE_S:
        retKeyCode = -192;
        break;
      case KeyEvent.KEYCODE_SEMICOLON:
        retKeyCode = -200;
        break;
      case KeyEvent.KEYCODE_N:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = -196;
        else
          retKeyCode = DONT_INTERCEPT;
        break;
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = -195;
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
   * Only A, S and F give codes; the other home-row keys and, in mode "1", N and V are consumed and
   * send nothing.
   */
  private static int TioToTioKeycode(int hardKeyCode) {

    int retKeyCode = IGNORE_KEY;

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
        retKeyCode = -129;
        break;
      case KeyEvent.KEYCODE_S:
        retKeyCode = -131;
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
        retKeyCode = -138;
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
   * L and semicolon both return -1, the same value as IGNORE_KEY.
   */
  private static int CtrlToTioKeycode(int hardKeyCode) {

    int retKeyCode = -132;

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
        retKeyCode = -240;
        break;
      case KeyEvent.KEYCODE_D:
        retKeyCode = -122;
        break;
      case KeyEvent.KEYCODE_F:
        retKeyCode = -123;
        break;
      case KeyEvent.KEYCODE_G:
        break;
      case KeyEvent.KEYCODE_H:
        retKeyCode = -133;
        break;
      case KeyEvent.KEYCODE_J:
        retKeyCode = -124;
        break;
      case KeyEvent.KEYCODE_K:
        retKeyCode = -241;
        break;
      case KeyEvent.KEYCODE_L:
        retKeyCode = -1;
        break;
      case KeyEvent.KEYCODE_S:
        retKeyCode = -121;
        break;
      case KeyEvent.KEYCODE_SEMICOLON:
        retKeyCode = -1;
        break;
      case KeyEvent.KEYCODE_N:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = -133;
        else
          retKeyCode = DONT_INTERCEPT;
        break;
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = -132;
        else
          retKeyCode = DONT_INTERCEPT;
        break;
      default:
        retKeyCode = DONT_INTERCEPT;
        break;
    }

    return retKeyCode;
  }

  private static int CmdToTioKeycode(int hardKeyCode) {

    int retKeyCode = -234;

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
        retKeyCode = -230;
        break;
      case KeyEvent.KEYCODE_D:
        retKeyCode = -232;
        break;
      case KeyEvent.KEYCODE_F:
        retKeyCode = -233;
        break;
      case KeyEvent.KEYCODE_G:
        break;
      case KeyEvent.KEYCODE_H:
        retKeyCode = -235;
        break;
      case KeyEvent.KEYCODE_J:
        retKeyCode = -104;
        break;
      case KeyEvent.KEYCODE_K:
        retKeyCode = -236;
        break;
      case KeyEvent.KEYCODE_L:
        retKeyCode = -237;
        break;
      case KeyEvent.KEYCODE_S:
        retKeyCode = -231;
        break;
      case KeyEvent.KEYCODE_SEMICOLON:
        retKeyCode = -1;
        break;
      case KeyEvent.KEYCODE_N:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = -235;
        else
          retKeyCode = DONT_INTERCEPT;
        break;
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = -234;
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
   * Every home-row key is consumed with no output; only keys outside the row fall through to
   * DONT_INTERCEPT.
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
   * Every home-row key returns IGNORE_KEY, and N and V do so too in mode "1".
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

  private static int CopyToMytext(int hardKeyCode) {

    int retKeyCode = -195;

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
        retKeyCode = -191;
        break;
      case KeyEvent.KEYCODE_D:
        retKeyCode = -193;
        break;
      case KeyEvent.KEYCODE_F:
        retKeyCode = -194;
        break;
      case KeyEvent.KEYCODE_G:
        break;
      case KeyEvent.KEYCODE_H:
        retKeyCode = -196;
        break;
      case KeyEvent.KEYCODE_J:
        retKeyCode = -197;
        break;
      case KeyEvent.KEYCODE_K:
        retKeyCode = -198;
        break;
      case KeyEvent.KEYCODE_L:
        retKeyCode = -199;
        break;
      case KeyEvent.KEYCODE_S:
        retKeyCode = -192;
        break;
      case KeyEvent.KEYCODE_SEMICOLON:
        retKeyCode = -200;
        break;
      case KeyEvent.KEYCODE_N:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = -196;
        else
          retKeyCode = DONT_INTERCEPT;
        break;
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = -195;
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
   * G sends -127 from the initial value, and in mode "1" V repeats it while N repeats H's -128.
   */
  private static int Select(int hardKeyCode) {

    int retKeyCode = -127;

    switch (hardKeyCode) {
      case KeyEvent.KEYCODE_A:
        retKeyCode = -126;
        break;
      case KeyEvent.KEYCODE_D:
        retKeyCode = -243;
        break;
      case KeyEvent.KEYCODE_F:
        retKeyCode = -244;
        break;
      case KeyEvent.KEYCODE_G:
        break;
      case KeyEvent.KEYCODE_H:
        retKeyCode = -128;
        break;
      case KeyEvent.KEYCODE_J:
        retKeyCode = -245;
        break;
      case KeyEvent.KEYCODE_K:
        retKeyCode = -246;
        break;
      case KeyEvent.KEYCODE_L:
        retKeyCode = -247;
        break;
      case KeyEvent.KEYCODE_S:
        retKeyCode = -242;
        break;
      case KeyEvent.KEYCODE_SEMICOLON:
        retKeyCode = -248;
        break;
      case KeyEvent.KEYCODE_N:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = -128;
        else
          retKeyCode = DONT_INTERCEPT;
        break;
      case KeyEvent.KEYCODE_V:
        if (keyboardMode.equalsIgnoreCase("1"))
          retKeyCode = -127;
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
   * Same outcome as FnToTioKeycode: every key in the table is consumed and sends nothing.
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
