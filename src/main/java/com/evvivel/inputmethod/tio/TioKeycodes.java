/*
 * Defines integer codes for the keyboard's keys and turns them into either text or long-press
 * codes. Printable keys use their own character values, which are positive; special, command,
 * long-press and custom keys use negative values. Several of these ranges are consecutive so that
 * range tests and index arithmetic work on them. keycodeToLongPressKeycode maps a held key to the
 * code its long press produces. getString turns a code into text by trying fixed long-press
 * symbols, the two containers passed in, and the shifted-symbol and currency tables, then falling
 * back to the code's own character value.
 */
package com.evvivel.inputmethod.tio;

/**
 * Contains codes for special keys.
 */
abstract class TioKeycodes {

	/** Ansi keys **/
	static final int KEYCODE_SHIFT = -1;
	/**
	 * The ANSI punctuation codes below equal the ASCII values of their characters, so when no
	 * earlier lookup in getString matches, its final char cast yields that same character, e.g. 64
	 * gives "@".
	 */
	static final int KEYCODE_TAB = -100;
	static final int KEYCODE_NUMBER = 35;
	static final int KEYCODE_AT = 64;
	static final int KEYCODE_EQ = 61;
	static final int KEYCODE_COMMA = 44;
	static final int KEYCODE_SEMICOLON = 59;
	static final int KEYCODE_COLON = 58;
	static final int KEYCODE_DOT = 46;
	static final int KEYCODE_QUOTES = 34;
	static final int KEYCODE_STAR = 42;
	static final int KEYCODE_SLASH = 47;
	static final int KEYCODE_PLUS = 43;
	static final int KEYCODE_MINUS = 45;
	static final int KEYCODE_BRACKET_OPEN = 40;
	static final int KEYCODE_BRACKET_CLOSE = 41;

	/** Numbers **/
	static final int KEYCODE_0 = 48;
	/**
	 * Each digit code is the ASCII value of its digit, so KEYCODE_0 + n is digit n for n from 0 to
	 * 9, e.g. 48 + 7 = 55 = KEYCODE_7.
	 */
	static final int KEYCODE_1 = 49;
	static final int KEYCODE_2 = 50;
	static final int KEYCODE_3 = 51;
	static final int KEYCODE_4 = 52;
	static final int KEYCODE_5 = 53;
	static final int KEYCODE_6 = 54;
	static final int KEYCODE_7 = 55;
	static final int KEYCODE_8 = 56;
	static final int KEYCODE_9 = 57;
	
	/** Other **/
	static final int KEYCODE_BACKSPACE = -5;
	static final int KEYCODE_BACKSPACE_WORD = -6;
	/**
	 * Space and enter use their character values 32 and 10, so isStandardKeycode counts them as
	 * standard keys even though they are listed with the special keys.
	 */
	static final int KEYCODE_SPACE = 32;
	static final int KEYCODE_ENTER = 10;
	static final int KEYCODE_OPTIONS = -105;
	static final int KEYCODE_CURRENCY_SWITCH = -144;
	
	/** Custom keys **/
	static final int KEYCODE_LEFT = -102;
	static final int KEYCODE_RIGHT = -103;
	static final int KEYCODE_TIO_COMMAND_UP = -134;
	static final int KEYCODE_TIO_COMMAND_DOWN = -135;
	static final int KEYCODE_TIO_COMMAND_HOME = -136;
	static final int KEYCODE_TIO_COMMAND_END = -143;
	static final int KEYCODE_TIO_COMMAND_HIDE_KEYS = -137;
	static final int KEYCODE_TIO_COMMAND_LANG = -138;
	static final int KEYCODE_TIO_COMMAND_PWD = -139;
	static final int KEYCODE_TIO_COMMAND_VOICE = -140;
	static final int KEYCODE_TIO_COMMAND_VOICE_OFF = -141;
	static final int KEYCODE_TIO_COMMAND_RESIZE = -142;
	static final int KEYCODE_TIO_COMMAND_CUT = -121;
	static final int KEYCODE_TIO_COMMAND_COPY = -122;
	static final int KEYCODE_TIO_COMMAND_PASTE = -123;
	static final int KEYCODE_TIO_COMMAND_COPY_URL = -124;
	static final int KEYCODE_TIO_COMMAND_COPY_ALL = -125;
	static final int KEYCODE_TIO_COMMAND_SELECT_END = -128;
	static final int KEYCODE_TIO_COMMAND_SELECT_START = -127;
	static final int KEYCODE_TIO_COMMAND_SELECT_ALL = -126;
	static final int KEYCODE_TIO_COMMAND_ABOUT = -129;
	static final int KEYCODE_TIO_COMMAND_TIO = -130;
	static final int KEYCODE_TIO_COMMAND_SETTINGS = -131;
	static final int KEYCODE_TIO_COMMAND_ADD_WORD = -132;
	static final int KEYCODE_TIO_COMMAND_REMOVE_WORD = -133;
	/**
	 * keycodeToLongPressKeycode returns this when KEYCODE_TIO_COMMAND_ABOUT is held.
	 */
	static final int KEYCODE_TOGGLE_RECORDING = -214;
	
	/** Selection keys **/
	static final int KEYCODE_SELECT_ALL = -126;
	static final int KEYCODE_SELECT_START = -127;
	static final int KEYCODE_SELECT_END = -128;
	static final int KEYCODE_SELECT_LEFT = -243;
	static final int KEYCODE_SELECT_ABOVE = -244;
	static final int KEYCODE_SELECT_BELOW = -245;
	static final int KEYCODE_SELECT_RIGHT = -246;
	static final int KEYCODE_SELECT_LINE = -247;
	static final int KEYCODE_SELECT_PARAGRAPH = -248;
	
	/**
	 * This value equals KEYCODE_O (111), and CTRL_LEFT and CTRL_RIGHT equal KEYCODE_Q and
	 * KEYCODE_R. Any switch on the value therefore treats each pair alike, and all three are
	 * positive, so isStandardKeycode returns true for them.
	 */
	static final int KEYCODE_ESCAPE = 111;
	static final int KEYCODE_LANGUAGE_CHANGE = -107;
	static final int KEYCODE_SYMLOCK = -109;
	static final int KEYCODE_FORWARD_DELETE = -217;
	static final int KEYCODE_CAPS_LOCK = -250;
	static final int KEYCODE_CTRL_LEFT = 113;
	static final int KEYCODE_CTRL_RIGHT = 114;
	static final int KEYCODE_CTRL_SELECT = -241;
	static final int KEYCODE_RETURN_TO_ABC = -242;
	
	/**
	 * Holding KEYBOARD_NEXT yields KEYBOARD_SELECT, and holding KEYBOARD_SELECT yields
	 * KEYBOARD_SELECT_LONGPRESS (-274) in keycodeToLongPressKeycode.
	 */
	static final int KEYCODE_KEYBOARD_NEXT = -229;
	static final int KEYCODE_KEYBOARD_SELECT = -273;

	static final int KEYCODE_CMD_MENU = -230;
	static final int KEYCODE_CMD_HOME = -231;
	static final int KEYCODE_CMD_BACK = -232;
	static final int KEYCODE_CMD_TASK_MANAGER = -234;
	static final int KEYCODE_CMD_SEARCH = -233;
	static final int KEYCODE_CMD_FN = -235;

	static final int KEYCODE_CMD_HIDE_KEYMAP = -236;
	static final int KEYCODE_CMD_MACRO = -237;
	
	/**
	 * Holding SYMLOCK_4ROW yields KEYCODE_TIO_COMMAND_ADD_WORD, and its shifted form yields
	 * REMOVE_WORD; getLongPressChar renders those results as "+" and "-".
	 */
	static final int KEYCODE_SYMLOCK_4ROW = -251;
	static final int KEYCODE_SYMLOCK_4ROW_SHIFTED = -252;
	/**
	 * NUMLOCK's long press returns NUMLOCK itself, while NUMLOCK_QWERTY's returns
	 * KEYCODE_TIO_COMMAND_ABOUT, which getLongPressChar renders as "?".
	 */
	static final int KEYCODE_NUMLOCK = -110;
	static final int KEYCODE_NUMLOCK_QWERTY = -111;
	
	static final int KEYCODE_CTRL_MENU = -249;
	static final int KEYCODE_CTRL_COPY_TO_MYTEXT = -240;
	
	static final int KEYCODE_SHIFT_LONGPRESS_RIGHT = -112;
	static final int KEYCODE_MYTEXT = -120;
	
	/**
	 * Default result of keycodeToLongPressKeycode for any key that has no long-press mapping.
	 */
	static final int KEYCODE_IGNORE_KEY = -500;
	
	
	/** MySyms **/
	static final int KEYCODE_MYSYM_0 = -280;
	static final int KEYCODE_MYSYM_1 = -281;
	static final int KEYCODE_MYSYM_2 = -282;
	static final int KEYCODE_MYSYM_3 = -283;
	static final int KEYCODE_MYSYM_4 = -284;
	static final int KEYCODE_MYSYM_5 = -285;
	static final int KEYCODE_MYSYM_6 = -286;
	static final int KEYCODE_MYSYM_7 = -287;
	static final int KEYCODE_MYSYM_8 = -288;
	static final int KEYCODE_MYSYM_9 = -289;
	static final int KEYCODE_MYSYM_SELECT = -290;
	static final int KEYCODE_MYSYM = -291;
	static final int KEYCODE_MYSYM_SAVE = -293;
	static final int KEYCODE_MYSYM_LOAD = -292;
	static final int KEYCODE_MYSYM_DELETE = -294;
	
	
	/**
	 * Results of holding KEYCODE_TIO_COMMAND_END and KEYCODE_TIO_COMMAND_HOME in
	 * keycodeToLongPressKeycode.
	 */
	static final int KEYCODE_TIO_COMMAND_END_LONGPRESS = -216;
	static final int KEYCODE_TIO_COMMAND_HOME_LONGPRESS = -215;
	
	
    /** Long press keys & Suggestion scroll. **/
	static final int KEYCODE_SHIFT_LONGPRESS = -104;
	
	/**
	 * The eleven letter long-press codes run from -180 for A down to -190 for P, in declaration
	 * order. isLongPressKeyCode therefore tests the block with A as the upper bound and P as the
	 * lower bound, e.g. -185 for H lies inside.
	 */
	static final int KEYCODE_A_LONGPRESS = -180;
	static final int KEYCODE_S_LONGPRESS = -181;
	static final int KEYCODE_D_LONGPRESS = -182;
	static final int KEYCODE_F_LONGPRESS = -183;
	static final int KEYCODE_G_LONGPRESS = -184;
	static final int KEYCODE_H_LONGPRESS = -185;
	static final int KEYCODE_J_LONGPRESS = -186;
	static final int KEYCODE_K_LONGPRESS = -187;
	static final int KEYCODE_L_LONGPRESS = -188;
	static final int KEYCODE_O_LONGPRESS = -189;
	static final int KEYCODE_P_LONGPRESS = -190;
	/**
	 * Holding KEYCODE_V_UP (-101) yields NEXT (-201), and holding KEYCODE_V_DOWN (-108) yields
	 * PREV (-202).
	 */
	static final int KEYCODE_NEXT_LONGPRESS = -201;
	static final int KEYCODE_PREV_LONGPRESS = -202;
	static final int KEYCODE_V_UP = -101;
	static final int KEYCODE_V_DOWN = -108;
	/**
	 * keycodeToLongPressKeycode produces this for space only when state is 2. Its value -32 equals
	 * KEYCODE_FLICKS_RIGHT_MENU, so a switch cannot tell the two apart.
	 */
	static final int KEYCODE_SPACE_LONGPRESS = -32;
	static final int UP_DELTA = 32;

	/** Custom Long Press Keys **/
	static final int KEYCODE_MYKEYS0 = -191;
	static final int KEYCODE_MYKEYS1 = -192;
	static final int KEYCODE_MYKEYS2 = -193;
	static final int KEYCODE_MYKEYS3 = -194;
	static final int KEYCODE_MYKEYS4 = -195;
	static final int KEYCODE_MYKEYS5 = -196;
	static final int KEYCODE_MYKEYS6 = -197;
	static final int KEYCODE_MYKEYS7 = -198;
	static final int KEYCODE_MYKEYS8 = -199;
	static final int KEYCODE_MYKEYS9 = -200;
	
	/** Long press mykeys **/
	static final int KEYCODE_MYKEYS0_LONGPRESS = -204;
	/**
	 * The long-press counterparts fall by one from -204 to -213 in the same order as the custom
	 * keys. keycodeToLongPressKeycode pairs them by index, and getMyKeysIndex subtracts a code
	 * from -204 to recover that index.
	 */
	static final int KEYCODE_MYKEYS1_LONGPRESS = -205;
	static final int KEYCODE_MYKEYS2_LONGPRESS = -206;
	static final int KEYCODE_MYKEYS3_LONGPRESS = -207;
	static final int KEYCODE_MYKEYS4_LONGPRESS = -208;
	static final int KEYCODE_MYKEYS5_LONGPRESS = -209;
	static final int KEYCODE_MYKEYS6_LONGPRESS = -210;
	static final int KEYCODE_MYKEYS7_LONGPRESS = -211;
	static final int KEYCODE_MYKEYS8_LONGPRESS = -212;
	static final int KEYCODE_MYKEYS9_LONGPRESS = -213;
	
	static final int KEYCODE_FLICKS_LEFT_MENU = -203;
	static final int KEYCODE_FLICKS_RIGHT_MENU = -32;
	
	/** Custom Keyboard Keys **/
	private static final int KEYCODE_SYM_US = -150;
	/**
	 * These private currency codes span -150 to -169 but not in declaration order. They are read
	 * by getCurrencyString alone, whose switch needs every value to stay distinct.
	 */
	private static final int KEYCODE_SYM_YEN = -152;
	private static final int KEYCODE_SYM_POUND = -153;
	private static final int KEYCODE_SYM_EURO = -151;
	private static final int KEYCODE_SYM_GHANA = -154;
	private static final int KEYCODE_SYM_KOREA = -156;
	private static final int KEYCODE_SYM_RUSSIA = -155;
	private static final int KEYCODE_SYM_GENERIC = -157;
	private static final int KEYCODE_SYM_FLORINS = -158;
	private static final int KEYCODE_SYM_ISRAEL = -159;
	private static final int KEYCODE_SYM_TURKEY = -160;
	private static final int KEYCODE_SYM_CUBAN = -161;
	private static final int KEYCODE_SYM_THAILAND = -162;
	private static final int KEYCODE_SYM_POLAND = -163;
	private static final int KEYCODE_SYM_CZECH = -164;
	private static final int KEYCODE_SYM_SERBIA = -165;
	private static final int KEYCODE_SYM_UKRAINE = -166;
	private static final int KEYCODE_SYM_VIETNAM = -167;
	private static final int KEYCODE_SYM_BULGARIA = -168;
	private static final int KEYCODE_SYM_COSTA = -169;
	
	/**
	 * getSymShiftChar maps each of these ten codes, -170 to -179, to one symbol.
	 */
	static final int KEYCODE_SYM_SHIFT0 = -170;
	static final int KEYCODE_SYM_SHIFT1 = -171;
	static final int KEYCODE_SYM_SHIFT2 = -172;
	static final int KEYCODE_SYM_SHIFT3 = -173;
	static final int KEYCODE_SYM_SHIFT4 = -174;
	static final int KEYCODE_SYM_SHIFT5 = -175;
	static final int KEYCODE_SYM_SHIFT6 = -176;
	static final int KEYCODE_SYM_SHIFT7 = -177;
	static final int KEYCODE_SYM_SHIFT8 = -178;
	static final int KEYCODE_SYM_SHIFT9 = -179;
	
	static final int KEYCODE_LABEL = -255;
	
	//Letter keys longpress
	static final int KEYCODE_P_LONGPRESS_QWERTY = -254;
	static final int KEYCODE_O_LONGPRESS_QWERTY = -253;
	static final int KEYCODE_I_LONGPRESS_QWERTY = -263;
	static final int KEYCODE_Y_LONGPRESS_QWERTY = -261;
	static final int KEYCODE_U_LONGPRESS_QWERTY = -262;
	static final int KEYCODE_T_LONGPRESS_QWERTY = -260;
	static final int KEYCODE_R_LONGPRESS_QWERTY = -259;
	static final int KEYCODE_E_LONGPRESS_QWERTY = -258;
	static final int KEYCODE_W_LONGPRESS_QWERTY = -257;
	static final int KEYCODE_Q_LONGPRESS_QWERTY = -256;
	
	static final int KEYCODE_L_LONGPRESS_QWERTY = -265;
	static final int KEYCODE_K_LONGPRESS_QWERTY = -264;
	
	static final int KEYCODE_KEYBOARD_SELECT_LONGPRESS = -274;
	/**
	 * The letter codes are the ASCII lowercase values 97 to 122. keycodeToLongPressKeycode also
	 * accepts the uppercase char literals, e.g. 'A' (65), alongside them.
	 */
	static final int KEYCODE_A = 97;
	static final int KEYCODE_B = 98;
	static final int KEYCODE_C = 99;
	static final int KEYCODE_D = 100;
	static final int KEYCODE_E = 101;
	static final int KEYCODE_F = 102;
	static final int KEYCODE_G = 103;
	static final int KEYCODE_H = 104;
	static final int KEYCODE_I = 105;
	static final int KEYCODE_J = 106;
	static final int KEYCODE_K = 107;
	static final int KEYCODE_L = 108;
	static final int KEYCODE_M = 109;
	static final int KEYCODE_N = 110;
	static final int KEYCODE_O = 111;
	static final int KEYCODE_P = 112;
	static final int KEYCODE_Q = 113;
	static final int KEYCODE_R = 114;
	static final int KEYCODE_S = 115;
	static final int KEYCODE_T = 116;
	static final int KEYCODE_U = 117;
	static final int KEYCODE_V = 118;
	static final int KEYCODE_W = 119;
	static final int KEYCODE_X = 120;
	static final int KEYCODE_Y = 121;
	static final int KEYCODE_Z = 122;
	static final int KEYCODE_ACCENT = -106;
	
	/**
	 * The private constructor and the abstract class together keep this class from being
	 * instantiated, so its members are used statically.
	 */
	private TioKeycodes() {
		//Utility class
	}
	
	/**
	 * Returns the first non-null result from getLongPressChar, myKeysContainer.getText,
	 * getSymShiftChar, getCurrencyString and mSymsContainer.getKeyLabel, in that order; a code
	 * that an earlier source resolves never reaches a later one. Each container is dereferenced
	 * whenever the lookups before it return null, so both must be non-null for most codes.
	 * Example: -185 with shiftOn false gives "(" without consulting either container, while 97
	 * with both containers returning null ends at the cast and gives "a".
	 */
	static String getString(int keyCode, boolean shiftOn, 
			MyKeysContainer myKeysContainer,
			MySymbolsContainer mSymsContainer) {
		String ret;
		
		ret = TioKeycodes.getLongPressChar(keyCode, shiftOn);
		if(ret==null) {
			ret = myKeysContainer.getText(keyCode);
			
			if(ret==null) {
				ret = getSymShiftChar(keyCode);
					
				if(ret==null) {
					ret = getCurrencyString(keyCode);
					if(ret==null) {
						ret = mSymsContainer.getKeyLabel(keyCode, shiftOn);						
						// Any negative code that no lookup matched wraps in the char cast, e.g.
						// -500 becomes char 65036, so this method never returns null.
						ret = ret!=null ? ret : String.valueOf((char)keyCode);
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns true for the letter long-press block (-190 to -180) and for NEXT and PREV (-201,
	 * -202). QWERTY, custom-key, space and shift long-press codes return false, e.g. -264 gives
	 * false and -185 gives true.
	 */
	static boolean isLongPressKeyCode(int keyCode) {
		return (keyCode <= KEYCODE_A_LONGPRESS && keyCode >= KEYCODE_P_LONGPRESS) || 
				keyCode == KEYCODE_NEXT_LONGPRESS || keyCode == KEYCODE_PREV_LONGPRESS;
	}
	
	/**
	 * Returns true for just the two keys whose long press keycodeToLongPressKeycode turns into
	 * NEXT_LONGPRESS and PREV_LONGPRESS.
	 */
	static boolean isSuggestionScroll(int keyCode) {
		switch(keyCode) {
			case KEYCODE_V_UP:
			case KEYCODE_V_DOWN:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Maps a held key to its long-press code, consulting a state-specific table first. With state
	 * 0, the letters E, I, K, L, O, P, Q, R, T, U, W and Y in either case return QWERTY long-press
	 * codes; with state 2, space returns KEYCODE_SPACE_LONGPRESS. Any other state, or a key not
	 * matched there, falls through to the shared table below. Because state 0 returns early, 'k'
	 * gives -264 with state 0 but -187 with state 1.
	 */
	static int keycodeToLongPressKeycode(int keycode, int state) {
		
		if(state==0) {
			// Upper and lower case letters map to the QWERTY long press codes
			switch(keycode) {
				case 'E': case KEYCODE_E: return KEYCODE_E_LONGPRESS_QWERTY;
				case 'I': case KEYCODE_I: return KEYCODE_I_LONGPRESS_QWERTY;
				case 'K': case KEYCODE_K: return KEYCODE_K_LONGPRESS_QWERTY;
				case 'L': case KEYCODE_L: return KEYCODE_L_LONGPRESS_QWERTY;
				case 'O': case KEYCODE_O: return KEYCODE_O_LONGPRESS_QWERTY;
				case 'P': case KEYCODE_P: return KEYCODE_P_LONGPRESS_QWERTY;
				case 'Q': case KEYCODE_Q: return KEYCODE_Q_LONGPRESS_QWERTY;
				case 'R': case KEYCODE_R: return KEYCODE_R_LONGPRESS_QWERTY;
				case 'T': case KEYCODE_T: return KEYCODE_T_LONGPRESS_QWERTY;
				case 'U': case KEYCODE_U: return KEYCODE_U_LONGPRESS_QWERTY;
				case 'W': case KEYCODE_W: return KEYCODE_W_LONGPRESS_QWERTY;
				case 'Y': case KEYCODE_Y: return KEYCODE_Y_LONGPRESS_QWERTY;
				default: break;
			}
		} else if(state==2) {
			switch(keycode) {
				case KEYCODE_SPACE: return KEYCODE_SPACE_LONGPRESS;
				default: break;
			}
		}
		
		// Some entries map a key to itself (NUMLOCK, SYMLOCK) or to another key's ordinary code
		// (NEXT to SELECT, ABOUT to TOGGLE_RECORDING), so the result is not always a dedicated
		// long-press code.
		switch(keycode) {
			
			case KEYCODE_KEYBOARD_SELECT: return KEYCODE_KEYBOARD_SELECT_LONGPRESS;
			case KEYCODE_KEYBOARD_NEXT: return KEYCODE_KEYBOARD_SELECT;
			
			case KEYCODE_MYKEYS0: return KEYCODE_MYKEYS0_LONGPRESS;
			case KEYCODE_MYKEYS1: return KEYCODE_MYKEYS1_LONGPRESS;
			case KEYCODE_MYKEYS2: return KEYCODE_MYKEYS2_LONGPRESS;
			case KEYCODE_MYKEYS3: return KEYCODE_MYKEYS3_LONGPRESS;
			case KEYCODE_MYKEYS4: return KEYCODE_MYKEYS4_LONGPRESS;
			case KEYCODE_MYKEYS5: return KEYCODE_MYKEYS5_LONGPRESS;
			case KEYCODE_MYKEYS6: return KEYCODE_MYKEYS6_LONGPRESS;
			case KEYCODE_MYKEYS7: return KEYCODE_MYKEYS7_LONGPRESS;
			case KEYCODE_MYKEYS8: return KEYCODE_MYKEYS8_LONGPRESS;
			case KEYCODE_MYKEYS9: return KEYCODE_MYKEYS9_LONGPRESS;

			case 'D': case KEYCODE_D: return KEYCODE_D_LONGPRESS;
			case 'A': case KEYCODE_A: return KEYCODE_A_LONGPRESS;
			case 'S': case KEYCODE_S: return KEYCODE_S_LONGPRESS;
			case 'F': case KEYCODE_F: return KEYCODE_F_LONGPRESS;
			case 'H': case KEYCODE_H: return KEYCODE_H_LONGPRESS;
			case 'G': case KEYCODE_G: return KEYCODE_G_LONGPRESS;
			case 'J': case KEYCODE_J: return KEYCODE_J_LONGPRESS;
			case 'K': case KEYCODE_K: return KEYCODE_K_LONGPRESS;
			case 'L': case KEYCODE_L: return KEYCODE_L_LONGPRESS;
			case 'O': case KEYCODE_O: return KEYCODE_O_LONGPRESS;
			case 'P': case KEYCODE_P: return KEYCODE_P_LONGPRESS;
			
			case KEYCODE_V_DOWN: return KEYCODE_PREV_LONGPRESS;
			case KEYCODE_V_UP: return KEYCODE_NEXT_LONGPRESS;
			case KEYCODE_SHIFT: return KEYCODE_SHIFT_LONGPRESS;
			
			case KEYCODE_NUMLOCK: return KEYCODE_NUMLOCK;
			case KEYCODE_NUMLOCK_QWERTY: return KEYCODE_TIO_COMMAND_ABOUT;
			case KEYCODE_SYMLOCK: return KEYCODE_SYMLOCK;
			case KEYCODE_SYMLOCK_4ROW_SHIFTED: return KEYCODE_TIO_COMMAND_REMOVE_WORD;
			case KEYCODE_SYMLOCK_4ROW: return KEYCODE_TIO_COMMAND_ADD_WORD;
			
			case KEYCODE_TIO_COMMAND_ABOUT: return KEYCODE_TOGGLE_RECORDING;
			case KEYCODE_TIO_COMMAND_TIO: return KEYCODE_MYTEXT;
			case KEYCODE_TIO_COMMAND_HOME: return KEYCODE_TIO_COMMAND_HOME_LONGPRESS;
			case KEYCODE_TIO_COMMAND_END: return KEYCODE_TIO_COMMAND_END_LONGPRESS;
			default:
				return KEYCODE_IGNORE_KEY;
		}
	}
	
	/**
	 * The bounds look reversed because the codes decrease; the range is -200 to -191 inclusive,
	 * e.g. -196 gives true and -201 gives false.
	 */
	static boolean isMyKeysCode(int code) {
		return code <= KEYCODE_MYKEYS0 && code >= KEYCODE_MYKEYS9;
	}
	
	/**
	 * Covers -289 to -280 only, so the MYSYM select, save, load, delete and base codes return
	 * false.
	 */
	static boolean isMySymbolsCode(int code) {
		return code <= KEYCODE_MYSYM_0 && code >= KEYCODE_MYSYM_9;
	}
	
	/**
	 * Long-press codes are tested first and short ones second. Both give 0 to 9, e.g. -207 gives
	 * -204 - (-207) = 3, and -196 gives 5. Any other code also returns 0, the same as key 0, so
	 * callers that must tell the cases apart need to check isMyKeysCode or isLongMyKeysCode first.
	 */
	static int getMyKeysIndex(int code) {		
		return isLongMyKeysCode(code) ? KEYCODE_MYKEYS0_LONGPRESS - code : (
			isMyKeysCode(code) ? KEYCODE_MYKEYS0-code: 0);
	}
	
	/**
	 * Range is -213 to -204 inclusive, matching the ten long-press custom key codes.
	 */
	static boolean isLongMyKeysCode(int code) {
		return code <= KEYCODE_MYKEYS0_LONGPRESS && code >= KEYCODE_MYKEYS9_LONGPRESS;
	}
	
	/**
	 * Zero and every negative code are non-standard; positive special codes such as space, enter
	 * and escape count as standard.
	 */
	static boolean isStandardKeycode(int code) {
		return code > 0;
	}
	
	/**
	 * Returns a currency symbol or abbreviation for each of the twenty private KEYCODE_SYM_* codes
	 * and null for anything else, which lets getString move on to its next lookup.
	 */
	private static String getCurrencyString(int keycode) {
		
	    switch(keycode) {
	        case KEYCODE_SYM_US: return "$";
	        case KEYCODE_SYM_RUSSIA: return "руб";
	        case KEYCODE_SYM_YEN: return "¥";
	        case KEYCODE_SYM_GHANA: return "¢";
	        case KEYCODE_SYM_POUND: return "£";
	        case KEYCODE_SYM_EURO: return "€"; 
	        case KEYCODE_SYM_ISRAEL: return "₪";
	        case KEYCODE_SYM_FLORINS: return "ƒ";
	        case KEYCODE_SYM_CUBAN: return "₱";
	        case KEYCODE_SYM_TURKEY: return "₤";
	        case KEYCODE_SYM_KOREA: return "₩";
	        case KEYCODE_SYM_GENERIC: return "¤";
	        case KEYCODE_SYM_POLAND: return "zł";
	        case KEYCODE_SYM_THAILAND: return "฿";
	        case KEYCODE_SYM_CZECH: return "Kč";
	        case KEYCODE_SYM_UKRAINE: return "₴";
	        case KEYCODE_SYM_VIETNAM: return "₫";
	        case KEYCODE_SYM_SERBIA: return "Дин.";
	        case KEYCODE_SYM_COSTA: return "₡";
	        case KEYCODE_SYM_BULGARIA: return "лв";
	    }
	    return null;
	}


	/**
	 * Picks a symbol for a long-press code, with shiftOn choosing between two tables:
	 * KEYCODE_H_LONGPRESS gives "(" unshifted and "{" shifted. Codes not found in the chosen table
	 * reach a final switch that gives the same symbol with or without shift for REMOVE_WORD,
	 * ADD_WORD and ABOUT; anything else returns null.
	 */
	public static String getLongPressChar(int keycode, boolean shiftOn) {
		if(shiftOn) {
			switch(keycode) {
				case KEYCODE_A_LONGPRESS: return "+";
				case KEYCODE_S_LONGPRESS: return "$";
				case KEYCODE_D_LONGPRESS: return "%";
				case KEYCODE_F_LONGPRESS: return "_";			
				case KEYCODE_G_LONGPRESS: return "\\";			
				case KEYCODE_H_LONGPRESS: return "{";		
				case KEYCODE_J_LONGPRESS: return "}";		
				case KEYCODE_K_LONGPRESS: return "!";		
				case KEYCODE_L_LONGPRESS: return "-";		
				case KEYCODE_O_LONGPRESS: return ":";		
				case KEYCODE_P_LONGPRESS: return "?";
	
				// With shift on, the ten top-row QWERTY codes return a non-null empty string, so
				// getString stops here instead of trying its later lookups.
				case KEYCODE_P_LONGPRESS_QWERTY: return "";
				case KEYCODE_O_LONGPRESS_QWERTY: return "";
				case KEYCODE_I_LONGPRESS_QWERTY: return "";
				case KEYCODE_Y_LONGPRESS_QWERTY: return "";
				case KEYCODE_U_LONGPRESS_QWERTY: return "";
				case KEYCODE_T_LONGPRESS_QWERTY: return "";
				case KEYCODE_R_LONGPRESS_QWERTY: return "";
				case KEYCODE_E_LONGPRESS_QWERTY: return "";
				case KEYCODE_W_LONGPRESS_QWERTY: return "";
				case KEYCODE_Q_LONGPRESS_QWERTY: return "";
				
				case KEYCODE_K_LONGPRESS_QWERTY: return ":";
				case KEYCODE_L_LONGPRESS_QWERTY: return "?";
				default: break;
			}
		} else {			
			switch(keycode) {
				case KEYCODE_A_LONGPRESS: return "@";	
				case KEYCODE_S_LONGPRESS: return "\"";
				case KEYCODE_D_LONGPRESS: return "#";
				case KEYCODE_F_LONGPRESS: return "=";			
				case KEYCODE_G_LONGPRESS: return "/";			
				case KEYCODE_H_LONGPRESS: return "(";		
				case KEYCODE_J_LONGPRESS: return ")";		
				case KEYCODE_K_LONGPRESS: return ",";		
				case KEYCODE_L_LONGPRESS: return ".";		
				case KEYCODE_O_LONGPRESS: return "'";		
				case KEYCODE_P_LONGPRESS: return ";";
	
				case KEYCODE_P_LONGPRESS_QWERTY: return "0";
				case KEYCODE_O_LONGPRESS_QWERTY: return "9";
				case KEYCODE_I_LONGPRESS_QWERTY: return "8";
				case KEYCODE_Y_LONGPRESS_QWERTY: return "6";
				case KEYCODE_U_LONGPRESS_QWERTY: return "7";
				case KEYCODE_T_LONGPRESS_QWERTY: return "5";
				case KEYCODE_R_LONGPRESS_QWERTY: return "4";
				case KEYCODE_E_LONGPRESS_QWERTY: return "3";
				case KEYCODE_W_LONGPRESS_QWERTY: return "2";
				case KEYCODE_Q_LONGPRESS_QWERTY: return "1";
				
				case KEYCODE_K_LONGPRESS_QWERTY: return "'";
				case KEYCODE_L_LONGPRESS_QWERTY: return ";";
				
				// With no break, control leaves this switch and continues to the shift-independent
				// cases below.
				default:
			}
		}
		switch(keycode) {
			case KEYCODE_TIO_COMMAND_REMOVE_WORD: return "-";
			case KEYCODE_TIO_COMMAND_ADD_WORD: return "+";
			case KEYCODE_TIO_COMMAND_ABOUT: return "?";
		}
		return null;
	}

	/**
	 * Checked in getString after myKeysContainer and before the currency table; returns null for
	 * any code outside -170 to -179.
	 */
	private static String getSymShiftChar(int keycode) {
	    switch(keycode) {
	    	case KEYCODE_SYM_SHIFT0: return "÷";
	        case KEYCODE_SYM_SHIFT1: return "°";
	        case KEYCODE_SYM_SHIFT2: return "±";
	        case KEYCODE_SYM_SHIFT3: return "µ";
	        case KEYCODE_SYM_SHIFT4: return "‰";
	        case KEYCODE_SYM_SHIFT5: return "¼";
	        case KEYCODE_SYM_SHIFT6: return "½";
	        case KEYCODE_SYM_SHIFT7: return "¾";
	        case KEYCODE_SYM_SHIFT8: return "•";
	        case KEYCODE_SYM_SHIFT9: return "·";
	    }
	    return null;
	}
	
}
