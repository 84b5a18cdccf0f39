/*
 * Builds one TioKeyboard for each layout ID from XML, stores them by ID, and decides which one the
 * service's TioKeyboardView shows as the user toggles layers. Each ID packs a small layout index
 * in its low bits, category flags for alpha (bit 8), number (bit 9) and symbol (bit 10), and a
 * shift flag (bit 6), so XOR with MASK_SHIFT pairs a layout with its shifted twin. Every switch
 * goes through the private setKeyboard, which applies the stored editor options, password mode,
 * sticky flags, user labels, background colour and scale. makeKeyboards must run before any
 * lookup, and setEditorMode must precede setKeyboardByEditorMode for the editor mode to take
 * effect.
 */
package com.evvivel.inputmethod.tio;

import android.util.SparseArray;

class KeyboardSwitcher {

    /**
     * Size of the per-ID language array; with one slot, only index 0 is ever filled or read.
     */
    private static final int LANGUAGE_COUNT = 1;
    private static final int LANGUAGE_EN = 0;

    public static final int MODE_TEXT = 1;
    public static final int MODE_NUMBERS = 3;

    /**
     * Set by setEditorMode and pushed into every keyboard each time setKeyboard switches layouts.
     */
    private int mImeOptions;
    /**
     * Remembered so that every layout switch reapplies the password icon to the newly shown
     * keyboard.
     */
    private boolean mIsPasswordMode;

    /**
     * Passed as the keyboard mode only for IDs carrying MASK_ALPHA; every other layout is built
     * with mode 0.
     */
    private static final int KEYBOARDMODE_NORMAL = R.id.mode_normal;
    /**
     * Editor mode set by setEditorMode; only MODE_TEXT and MODE_NUMBERS change anything in
     * setKeyboardByEditorMode.
     */
    private int mMode;

    private final TioIMEService mTioIMEService;
    private final MyKeysContainer mMyKeysContainer;
    private final MySymbolsContainer mMySymbolsContainer;
    private final KeyboardScaler mKeyboardScaler;

    /**
     * Category bits tested by isIDAlpha, isIDNumber and isIDSymbol; IDs without any of them, such
     * as KBD_MAIN_CURRENCY (4), belong to no category.
     */
    public final static int MASK_ALPHA = 1 << 8;    // 256
    public final static int MASK_NUM = 1 << 9;      // 512
    public final static int MASK_SYM = 1 << 10;     // 1024
    public final static int MASK_RESERVED = 1 << 7; // 128
    /**
     * Shift bit: KBD_MAIN_ALPHA is 256|1 = 257 and its shifted twin 257|64 = 321, and 321 ^ 64
     * gives back 257.
     */
    public final static int MASK_SHIFT = 1 << 6;    // 64

    public final static int KBD_NONE = 0;
    public final static int KBD_MAIN_ALPHA = MASK_ALPHA | 0b1;
    public final static int KBD_MAIN_NUM = MASK_NUM | 0b10;
    public final static int KBD_MAIN_SYM = MASK_SYM | 0b11;
    /**
     * Currency has no category bit, so isModeSymbols is false on it and callers test
     * isModeCurrency separately.
     */
    public final static int KBD_MAIN_CURRENCY = 0b100;
    public final static int KBD_MAIN_MYTEXT = 0b101;
    public final static int KBD_MAIN_TIO = 0b110;
    public final static int KBD_MAIN_CTRL = 0b111;
    public final static int KBD_MAIN_CMD = 0b1000;
    public final static int KBD_MAIN_FN = 0b1001;
    public final static int KBD_MAIN_COPY_TO_MYTEXT = 0b1010;
    public final static int KBD_MAIN_SELECT = 0b1011;
    public final static int KBD_MAIN_MACRO = 0b1100;

    /**
     * Both my-symbols layers carry MASK_SYM, so isModeSymbols and isIDSymbol report them as symbol
     * layouts.
     */
    public final static int KBD_MAIN_MYSYM = MASK_SYM | 0b1110;
    public final static int KBD_MAIN_COMP_MYSYM = MASK_SYM | 0b1101;

    public final static int KBD_MAIN_ALPHA_SHIFTED = KBD_MAIN_ALPHA | MASK_SHIFT;
    public final static int KBD_MAIN_NUM_SHIFTED = KBD_MAIN_NUM | MASK_SHIFT;
    public final static int KBD_MAIN_SYM_SHIFTED = KBD_MAIN_SYM | MASK_SHIFT;
    public final static int KBD_MAIN_CURRENCY_SHIFTED = KBD_MAIN_CURRENCY | MASK_SHIFT;
    public final static int KBD_MAIN_CMD_SHIFTED = KBD_MAIN_CMD | MASK_SHIFT;
    public final static int KBD_MAIN_COMP_MYSYM_SHIFTED = KBD_MAIN_COMP_MYSYM | MASK_SHIFT;
    public final static int KBD_MAIN_MYSYM_SHIFTED = KBD_MAIN_MYSYM | MASK_SHIFT;

    // qwerty
    public final static int KBD_4ROW_ALPHA = MASK_ALPHA | 0b1111;
    public final static int KBD_4ROW_NUM = MASK_NUM | 0b1_0000;
    public final static int KBD_4ROW_SYM = MASK_SYM | 0b1_0001;

    public final static int KBD_4ROW_ALPHA_SHIFTED = KBD_4ROW_ALPHA | MASK_SHIFT;
    public final static int KBD_4ROW_NUM_SHIFTED = KBD_4ROW_NUM | MASK_SHIFT;
    public final static int KBD_4ROW_SYM_SHIFTED = KBD_4ROW_SYM | MASK_SHIFT;

    // flicks
    public final static int KBD_FLICKS_ALPHA = MASK_ALPHA | 0b1_0010;
    public final static int KBD_FLICKS_NUM = MASK_NUM | 0b1_0100;
    public final static int KBD_FLICKS_SYM = MASK_SYM | 0b1_0101;
    public final static int KBD_FLICKS_TIO = 0b1_0110;
    public final static int KBD_FLICKS_CTRL = 0b1_0011;

    public final static int KBD_FLICKS_ALPHA_SHIFTED = KBD_FLICKS_ALPHA | MASK_SHIFT;
    public final static int KBD_FLICKS_NUM_SHIFTED = KBD_FLICKS_NUM | MASK_SHIFT;
    public final static int KBD_FLICKS_SYM_SHIFTED = KBD_FLICKS_SYM | MASK_SHIFT;
    public final static int KBD_FLICKS_CTRL_SHIFTED = KBD_FLICKS_CTRL | MASK_SHIFT;

    // squiggle
    public final static int KBD_SQUIGGLE_ALPHA = MASK_ALPHA | 0b1_0111;
    public final static int KBD_SQUIGGLE_NUM = MASK_NUM | 0b1_1000;
    public final static int KBD_SQUIGGLE_SYM = MASK_SYM | 0b1_1001;
    public final static int KBD_SQUIGGLE_MYSYM = MASK_SYM | 0b1_1011;
    public final static int KBD_SQUIGGLE_TIO = 0b1_1010;
    /**
     * Shares the low bits 0b1_1011 with KBD_SQUIGGLE_MYSYM, but that one also has MASK_SYM (1024 +
     * 27 = 1051 against 27), so the two IDs stay distinct.
     */
    public final static int KBD_SQUIGGLE_MYTEXT = 0b1_1011;

    public final static int KBD_SQUIGGLE_ALPHA_SHIFTED = KBD_SQUIGGLE_ALPHA | MASK_SHIFT;
    public final static int KBD_SQUIGGLE_NUM_SHIFTED = KBD_SQUIGGLE_NUM | MASK_SHIFT;
    public final static int KBD_SQUIGGLE_SYM_SHIFTED = KBD_SQUIGGLE_SYM | MASK_SHIFT;
    public final static int KBD_SQUIGGLE_MYSYM_SHIFTED = KBD_SQUIGGLE_MYSYM | MASK_SHIFT;


    /**
     * Maps a layout ID to its per-language array; makeKeyboards fills it and getKeyboard(int)
     * reads slot 0.
     */
    private final SparseArray<TioKeyboard[]> mKeyboards = new SparseArray<>();

    private final int mLanguage = LANGUAGE_EN;

    /**
     * Layout to return to when leaving my symbols or the my-symbols composer; toggleMySymbols and
     * toggleMySymbolsComposer share this one field.
     */
    private TioKeyboard mKeyboardMySymPrevious;
    /**
     * Layout to return to when toggleMyText leaves the my-text layer.
     */
    private TioKeyboard mKeyboardMyTextPrevious;


    /**
     * True when bit 6 is set, for example 321 (shifted main alpha) gives true and 257 gives false.
     */
    public static boolean isIDShifted(int keyboardID) {
        return (keyboardID & MASK_SHIFT) != 0;
    }

    public static boolean isIDAlpha(int keyboardID) {
        return (keyboardID & MASK_ALPHA) != 0;
    }

    public static boolean isIDNumber(int keyboardID) {
        return (keyboardID & MASK_NUM) != 0;
    }

    public static boolean isIDSymbol(int keyboardID) {
        return (keyboardID & MASK_SYM) != 0;
    }

    /**
     * Builds every layout right away, so the service's keyboard view must already be reachable
     * when this constructor runs.
     */
    KeyboardSwitcher(TioIMEService context, MyKeysContainer mykeys, KeyboardScaler keyboardScaler, MySymbolsContainer mySymbols) {
        mTioIMEService = context;
        mMyKeysContainer = mykeys;
        mMySymbolsContainer = mySymbols;
        mKeyboardScaler = keyboardScaler;

        makeKeyboards();
    }

    /**
     * Rebuilds every layout from XML and replaces each stored entry. The settings choose between
     * keymap and keystick files for the main set and between line and plain flick files. Call
     * again after those settings change.
     */
    public void makeKeyboards() {
        // Scaler is refreshed from the current view before any layout is inflated.
        mKeyboardScaler.update(getKeyboardView());

        if (TioIMESettings.isKeyMapsMode(mTioIMEService)) {
            createTioKeyboard(KBD_MAIN_ALPHA, R.xml.keymap_alpha);
            createTioKeyboard(KBD_MAIN_ALPHA_SHIFTED, R.xml.keymap_alpha_shifted);

            createTioKeyboard(KBD_MAIN_NUM, R.xml.keymap_num);
            createTioKeyboard(KBD_MAIN_NUM_SHIFTED, R.xml.keymap_num_shifted);

            createTioKeyboard(KBD_MAIN_SYM, R.xml.keymap_sym);
            createTioKeyboard(KBD_MAIN_SYM_SHIFTED, R.xml.keymap_sym_shifted);

            createTioKeyboard(KBD_MAIN_CURRENCY, R.xml.keymap_currency);
            createTioKeyboard(KBD_MAIN_CURRENCY_SHIFTED, R.xml.keymap_currency_shifted);

            createTioKeyboard(KBD_MAIN_MYTEXT, R.xml.keymap_ctrl_shifted_mytext);
            createTioKeyboard(KBD_MAIN_TIO, R.xml.keymap_tio);
            createTioKeyboard(KBD_MAIN_CTRL, R.xml.keymap_ctrl);
            createTioKeyboard(KBD_MAIN_CMD, R.xml.keymap_cmd);
            createTioKeyboard(KBD_MAIN_CMD_SHIFTED, R.xml.keymap_cmd_shifted);
            createTioKeyboard(KBD_MAIN_FN, R.xml.keymap_fn);
            createTioKeyboard(KBD_MAIN_COPY_TO_MYTEXT, R.xml.keymap_copy_to_mytext);
            createTioKeyboard(KBD_MAIN_SELECT, R.xml.keymap_select);
            createTioKeyboard(KBD_MAIN_MACRO, R.xml.keymap_macro);
            createTioKeyboard(KBD_MAIN_COMP_MYSYM, R.xml.keymap_composer_my_symbols);
            createTioKeyboard(KBD_MAIN_COMP_MYSYM_SHIFTED, R.xml.keymap_composer_my_symbols_shifted);
            createTioKeyboard(KBD_MAIN_MYSYM, R.xml.keymap_my_symbols);
            createTioKeyboard(KBD_MAIN_MYSYM_SHIFTED, R.xml.keymap_my_symbols_shifted);
        } else {
            createTioKeyboard(KBD_MAIN_ALPHA, R.xml.keystick_alpha);
            createTioKeyboard(KBD_MAIN_ALPHA_SHIFTED, R.xml.keystick_alpha_shifted);

            createTioKeyboard(KBD_MAIN_NUM, R.xml.keystick_num);
            createTioKeyboard(KBD_MAIN_NUM_SHIFTED, R.xml.keystick_num_shifted);

            createTioKeyboard(KBD_MAIN_SYM, R.xml.keystick_sym);
            createTioKeyboard(KBD_MAIN_SYM_SHIFTED, R.xml.keystick_sym_shifted);

            createTioKeyboard(KBD_MAIN_CURRENCY, R.xml.keystick_currency);
            createTioKeyboard(KBD_MAIN_CURRENCY_SHIFTED, R.xml.keystick_currency_shifted);

            createTioKeyboard(KBD_MAIN_MYTEXT, R.xml.keystick_sym_mytext);
            createTioKeyboard(KBD_MAIN_TIO, R.xml.keystick_tio);

            createTioKeyboard(KBD_MAIN_COMP_MYSYM, R.xml.keystick_composer_my_symbols);
            createTioKeyboard(KBD_MAIN_COMP_MYSYM_SHIFTED, R.xml.keystick_composer_my_symbols_shifted);
            createTioKeyboard(KBD_MAIN_MYSYM, R.xml.keystick_my_symbols);
            createTioKeyboard(KBD_MAIN_MYSYM_SHIFTED, R.xml.keystick_my_symbols_shifted);
        }


        // qwerty
        createTioKeyboard(KBD_4ROW_ALPHA, R.xml.keystick_alpha_qwerty);
        createTioKeyboard(KBD_4ROW_ALPHA_SHIFTED, R.xml.keystick_alpha_qwerty_shifted);
        createTioKeyboard(KBD_4ROW_NUM, R.xml.keystick_num_4row);
        createTioKeyboard(KBD_4ROW_NUM_SHIFTED, R.xml.keystick_num_4row_shifted);
        createTioKeyboard(KBD_4ROW_SYM, R.xml.keystick_sym_4row);
        createTioKeyboard(KBD_4ROW_SYM_SHIFTED, R.xml.keystick_sym_4row_shifted);

        // flicks
        if (TioIMESettings.isFlicksLayoutLine(mTioIMEService)) {
            createTioKeyboard(KBD_FLICKS_ALPHA, R.xml.flicks_line_alpha);
            createTioKeyboard(KBD_FLICKS_ALPHA_SHIFTED, R.xml.flicks_line_alpha_shifted);
            createTioKeyboard(KBD_FLICKS_CTRL, R.xml.flicks_line_ctrl);
            createTioKeyboard(KBD_FLICKS_CTRL_SHIFTED, R.xml.flicks_line_ctrl_shifted);
            createTioKeyboard(KBD_FLICKS_NUM, R.xml.flicks_line_number);
            createTioKeyboard(KBD_FLICKS_NUM_SHIFTED, R.xml.flicks_line_number_shifted);
            createTioKeyboard(KBD_FLICKS_SYM, R.xml.flicks_line_sym);
            createTioKeyboard(KBD_FLICKS_SYM_SHIFTED, R.xml.flicks_line_sym_shifted);
            createTioKeyboard(KBD_FLICKS_TIO, R.xml.flicks_line_tio);
        } else {
            createTioKeyboard(KBD_FLICKS_ALPHA, R.xml.flicks_alpha);
            createTioKeyboard(KBD_FLICKS_ALPHA_SHIFTED, R.xml.flicks_alpha_shifted);
            createTioKeyboard(KBD_FLICKS_CTRL, R.xml.flicks_ctrl);
            createTioKeyboard(KBD_FLICKS_CTRL_SHIFTED, R.xml.flicks_ctrl_shifted);
            createTioKeyboard(KBD_FLICKS_NUM, R.xml.flicks_number);
            createTioKeyboard(KBD_FLICKS_NUM_SHIFTED, R.xml.flicks_number_shifted);
            createTioKeyboard(KBD_FLICKS_SYM, R.xml.flicks_sym);
            createTioKeyboard(KBD_FLICKS_SYM_SHIFTED, R.xml.flicks_sym_shifted);
            createTioKeyboard(KBD_FLICKS_TIO, R.xml.flicks_tio);
        }

        // squiggle
        createTioKeyboard(KBD_SQUIGGLE_ALPHA, R.xml.squiggle_alpha);
        createTioKeyboard(KBD_SQUIGGLE_ALPHA_SHIFTED, R.xml.squiggle_alpha_shifted);
        createTioKeyboard(KBD_SQUIGGLE_NUM, R.xml.squiggle_number);
        createTioKeyboard(KBD_SQUIGGLE_NUM_SHIFTED, R.xml.squiggle_number_shifted);
        createTioKeyboard(KBD_SQUIGGLE_SYM, R.xml.squiggle_sym);
        createTioKeyboard(KBD_SQUIGGLE_SYM_SHIFTED, R.xml.squiggle_sym_shifted);
        createTioKeyboard(KBD_SQUIGGLE_TIO, R.xml.squiggle_tio);
        createTioKeyboard(KBD_SQUIGGLE_MYTEXT, R.xml.squiggle_mytext);
        createTioKeyboard(KBD_SQUIGGLE_MYSYM, R.xml.squiggle_mysymbols);
        createTioKeyboard(KBD_SQUIGGLE_MYSYM_SHIFTED, R.xml.squiggle_mysymbols_shifted);

    }

    /**
     * Wraps the keyboard in a one-slot language array and stores it under its ID. SparseArray.put
     * replaces any earlier entry, so a rebuild drops the old instance from the map.
     */
    private TioKeyboard createTioKeyboard(int keyboardID, int xmlLayoutResId) {
        TioKeyboard keyboard = new TioKeyboard(mTioIMEService, xmlLayoutResId, isIDAlpha(keyboardID) ? KEYBOARDMODE_NORMAL : 0, keyboardID);

        TioKeyboard[] array = new TioKeyboard[LANGUAGE_COUNT];
        array[mLanguage] = keyboard;
        mKeyboards.put(keyboardID, array);

        return keyboard;
    }

    /**
     * Picks one of three setting colours from the shown keyboard's ID. Every ID that makeKeyboards
     * registers has a case here, so the exception is reached only for an ID created elsewhere. It
     * reads the keyboard from the view, so it must run after the view's keyboard is set.
     */
    public void updateBackgroundColor() {
        TioKeyboardView kv = getKeyboardView();
        if (kv != null) {
            switch (kv.getKeyboard().getKeyboardID()) {
                case KBD_MAIN_COMP_MYSYM:
                case KBD_MAIN_COMP_MYSYM_SHIFTED:
                case KBD_MAIN_MYSYM:
                case KBD_MAIN_MYSYM_SHIFTED:
                case KBD_4ROW_SYM:
                case KBD_4ROW_SYM_SHIFTED:
                case KBD_FLICKS_SYM:
                case KBD_FLICKS_SYM_SHIFTED:
                case KBD_SQUIGGLE_SYM:
                case KBD_SQUIGGLE_SYM_SHIFTED:
                case KBD_SQUIGGLE_MYSYM:
                case KBD_SQUIGGLE_MYSYM_SHIFTED:
                case KBD_MAIN_SYM:
                case KBD_MAIN_SYM_SHIFTED:
                // My text and shifted flick CTRL are coloured like symbol layouts, matching how
                // setKeyboard marks them with the sticky symbol flag.
                case KBD_MAIN_MYTEXT:
                case KBD_FLICKS_CTRL_SHIFTED:
                case KBD_MAIN_CURRENCY:
                case KBD_MAIN_CURRENCY_SHIFTED:
                    kv.setBackgroundColor(TioIMESettings.getBackgroundColorSymbol(mTioIMEService));
                    break;
                case KBD_MAIN_TIO:
                case KBD_MAIN_CTRL:
                case KBD_MAIN_MACRO:
                case KBD_MAIN_SELECT:
                case KBD_MAIN_FN:
                case KBD_MAIN_COPY_TO_MYTEXT:
                case KBD_MAIN_CMD_SHIFTED:
                case KBD_MAIN_CMD:
                case KBD_SQUIGGLE_TIO:
                case KBD_SQUIGGLE_MYTEXT:
                case KBD_FLICKS_TIO:
                case KBD_FLICKS_CTRL:
                    kv.setBackgroundColor(TioIMESettings.getBackgroundColorMain(mTioIMEService));
                    break;
                case KBD_MAIN_ALPHA:
                case KBD_MAIN_ALPHA_SHIFTED:
                case KBD_4ROW_ALPHA:
                case KBD_4ROW_ALPHA_SHIFTED:
                case KBD_FLICKS_ALPHA:
                case KBD_FLICKS_ALPHA_SHIFTED:
                case KBD_SQUIGGLE_ALPHA:
                case KBD_SQUIGGLE_ALPHA_SHIFTED:
                    kv.setBackgroundColor(TioIMESettings.getBackgroundColorMain(mTioIMEService));
                    break;
                case KBD_MAIN_NUM:
                case KBD_MAIN_NUM_SHIFTED:
                case KBD_4ROW_NUM:
                case KBD_4ROW_NUM_SHIFTED:
                case KBD_FLICKS_NUM:
                case KBD_FLICKS_NUM_SHIFTED:
                case KBD_SQUIGGLE_NUM:
                case KBD_SQUIGGLE_NUM_SHIFTED:
                    kv.setBackgroundColor(TioIMESettings.getBackgroundColorNumber(mTioIMEService));
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
    }

    /**
     * Only stores values; nothing changes on screen until a later setKeyboard or
     * setKeyboardByEditorMode call.
     */
    public void setEditorMode(int mode, int imeOptions) {
        mMode = mode;
        mImeOptions = imeOptions;
    }

    /**
     * Maps a global state to the alpha layout of that style; an unknown state leaves the current
     * keyboard unchanged. Only the QWERTY case redraws all keys afterwards.
     */
    public void setKeyboardByGlobalState(final int globalState) {
        switch (globalState) {
            case TioKeyboardView.STATE_QWERTY:
                setKeyboard(getKeyboard(KeyboardSwitcher.KBD_4ROW_ALPHA));
                getKeyboardView().invalidateAllKeys();
                break;
            case TioKeyboardView.STATE_SIMPLE:
                setKeyboard(getKeyboard(KeyboardSwitcher.KBD_MAIN_ALPHA));
                break;
            case TioKeyboardView.STATE_FLIX:
                setKeyboard(getKeyboard(KeyboardSwitcher.KBD_FLICKS_ALPHA));
                break;
            case TioKeyboardView.STATE_SQUIGGLE:
                setKeyboard(getKeyboard(KeyboardSwitcher.KBD_SQUIGGLE_ALPHA));
                break;
            default:
                break;
        }
    }

    /**
     * Text editors get the alpha layout of the current style, and number editors get its number
     * layout, with main numbers as the fallback. Any other mode leaves the keyboard as it is.
     */
    public void setKeyboardByEditorMode() {
        switch (mMode) {
            case MODE_TEXT:
                // The global mode is reduced modulo 4 before matching, so hard and soft modes that
                // differ by a multiple of 4 land on the same state.
                setKeyboardByGlobalState(getKeyboardView().getGlobalMode() % 4);
                break;
            case MODE_NUMBERS:
                switch (getKeyboardView().getGlobalStateGroup()) {
                    case TioKeyboardView.STATE_QWERTY:
                        setKeyboard(getKeyboard(KBD_4ROW_NUM));
                        break;
                    case TioKeyboardView.STATE_SIMPLE:
                        setKeyboard(getKeyboard(KBD_MAIN_NUM));
                        break;
                    case TioKeyboardView.STATE_FLIX:
                        setKeyboard(getKeyboard(KBD_FLICKS_NUM));
                        break;
                    case TioKeyboardView.STATE_SQUIGGLE:
                        setKeyboard(getKeyboard(KBD_SQUIGGLE_NUM));
                        break;
                    default:
                        setKeyboard(getKeyboard(KBD_MAIN_NUM));
                        break;
                }
            default:
                break;
        }
    }

    /**
     * Works on whichever keyboard the view shows now, which is why setKeyboard calls it only after
     * handing the new keyboard to the view.
     */
    public void setPasswordMode(boolean on) {
        mIsPasswordMode = on;
        getKeyboard().setPwdModeIcon(on);
        getKeyboardView().invalidateAllKeys();
    }

    public boolean isModeAlpha() {
        TioKeyboard keyboard = getKeyboard();
        return keyboard != null && isIDAlpha(keyboard.getKeyboardID());
    }

    public boolean isModeNumbers() {
        TioKeyboard keyboard = getKeyboard();
        return keyboard != null && isIDNumber(keyboard.getKeyboardID());
    }

    public boolean isModeSymbols() {
        TioKeyboard keyboard = getKeyboard();
        return keyboard != null && isIDSymbol(keyboard.getKeyboardID());
    }

    /**
     * Only the 4-row alpha pair counts here; 4-row number and symbol layouts return false.
     */
    public boolean isModeQwerty() {
        TioKeyboard keyboard = getKeyboard();
        return keyboard != null && (keyboard.getKeyboardID() == KBD_4ROW_ALPHA || keyboard.getKeyboardID() == KBD_4ROW_ALPHA_SHIFTED);
    }

    public boolean isModeCurrency() {
        TioKeyboard keyboard = getKeyboard();
        return keyboard != null && (keyboard.getKeyboardID() == KBD_MAIN_CURRENCY || keyboard.getKeyboardID() == KBD_MAIN_CURRENCY_SHIFTED);
    }

    /**
     * Shifted flick CTRL counts as the my-text layer, which keeps toggleSymbols and toggleMyText
     * consistent with how setKeyboard fills its labels.
     */
    public boolean isModeMyText() {
        TioKeyboard keyboard = getKeyboard();
        return keyboard != null && (keyboard.getKeyboardID() == KBD_MAIN_MYTEXT ||
                keyboard.getKeyboardID() == KBD_FLICKS_CTRL_SHIFTED ||
                keyboard.getKeyboardID() == KBD_SQUIGGLE_MYTEXT);
    }

    boolean isModeMySymbolsComposer() {
        TioKeyboard keyboard = getKeyboard();
        return keyboard != null && (keyboard.getKeyboardID() == KBD_MAIN_COMP_MYSYM
                || keyboard.getKeyboardID() == KBD_MAIN_COMP_MYSYM_SHIFTED);
    }

    /**
     * The composer layouts are left out here and detected by isModeMySymbolsComposer instead.
     */
    boolean isModeMySymbols() {
        TioKeyboard keyboard = getKeyboard();
        return keyboard != null && (keyboard.getKeyboardID() == KBD_MAIN_MYSYM || keyboard.getKeyboardID() == KBD_MAIN_MYSYM_SHIFTED
                || keyboard.getKeyboardID() == KBD_SQUIGGLE_MYSYM || keyboard.getKeyboardID() == KBD_SQUIGGLE_MYSYM_SHIFTED);
    }

    public boolean isModeCopyToMyText() {
        TioKeyboard keyboard = getKeyboard();
        return keyboard != null && (keyboard.getKeyboardID() == KBD_MAIN_COPY_TO_MYTEXT);
    }

    public boolean isModeTio() {
        TioKeyboard keyboard = getKeyboard();
        return keyboard != null && (keyboard.getKeyboardID() == KBD_MAIN_TIO || keyboard.getKeyboardID() == KBD_FLICKS_TIO || keyboard.getKeyboardID() == KBD_SQUIGGLE_TIO);
    }

    public boolean isModeCtrlFlix() {
        TioKeyboard keyboard = getKeyboard();
        return keyboard != null && (keyboard.getKeyboardID() == KBD_FLICKS_CTRL || keyboard.getKeyboardID() == KBD_FLICKS_CTRL_SHIFTED);
    }

    /**
     * Flips between a non-alpha layout and its shifted twin by XOR on MASK_SHIFT, for example
     * KBD_FLICKS_CTRL 19 to 83 and back. Every ID these checks accept has a registered twin, so
     * the lookup finds a keyboard.
     */
    public void toggleNonAlphaShift() {
        if (isModeNumbers() || isModeSymbols() || isModeCurrency() || isModeCtrlFlix()) {
            TioKeyboard current = getKeyboard();
            TioKeyboard keyboard = getKeyboard(current.getKeyboardID() ^ MASK_SHIFT);
            setKeyboard(keyboard);
            // The new keyboard's shift state is set to the opposite of the old one after the
            // switch. For my-symbols IDs, setKeyboard has already set it from the ID's shift bit.
            keyboard.setShifted(!current.isShifted());
        }
    }

    /**
     * Leaving symbols, currency or my text returns to the editor-mode layout, and my symbols also
     * count as symbols through MASK_SYM. Otherwise the current keyboard is unshifted and the
     * symbol layout of the current style is shown.
     */
    public void toggleSymbols() {
        if (isModeSymbols() || isModeCurrency() || isModeMyText()) {
            setKeyboardByEditorMode();
        } else {
            getKeyboard().setShifted(false);
            switch (getKeyboardView().getGlobalStateGroup()) {
                case TioKeyboardView.STATE_QWERTY:
                    setKeyboard(KeyboardSwitcher.KBD_4ROW_SYM);
                    break;
                case TioKeyboardView.STATE_SIMPLE:
                    setKeyboard(KeyboardSwitcher.KBD_MAIN_SYM);
                    break;
                case TioKeyboardView.STATE_FLIX:
                    setKeyboard(KeyboardSwitcher.KBD_FLICKS_SYM);
                    break;
                case TioKeyboardView.STATE_SQUIGGLE:
                    setKeyboard(KeyboardSwitcher.KBD_SQUIGGLE_SYM);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Clears caps lock and shift on the current keyboard and on every alpha layout, so none of
     * them reopens shifted. The view is then moved to the simple state and its alpha layout is
     * shown.
     */
    public void setKeyboardSimpleModeAlpha() {
        mTioIMEService.mCapsLock = false;
        getKeyboard().setShifted(false);
        getKeyboard(KBD_MAIN_ALPHA_SHIFTED).setShifted(false);
        getKeyboard(KBD_4ROW_ALPHA).setShifted(false);
        getKeyboard(KBD_4ROW_ALPHA_SHIFTED).setShifted(false);
        getKeyboard(KBD_FLICKS_ALPHA).setShifted(false);
        getKeyboard(KBD_FLICKS_ALPHA_SHIFTED).setShifted(false);
        getKeyboard(KBD_SQUIGGLE_ALPHA).setShifted(false);
        getKeyboard(KBD_SQUIGGLE_ALPHA_SHIFTED).setShifted(false);
        setKeyboardByGlobalState(getKeyboardView().goSimpleState());
    }

    /**
     * Advances the view's global state until it lands on one that is neither FLIX nor SIMPLE, then
     * shows that state's alpha layout.
     */
    public void setKeyboardNextGlobalState() {
        int next = getKeyboardView().goNextGlobalState() % 4;
        // global states 1 and 2 are skipped
        while (next == TioKeyboardView.STATE_FLIX || next == TioKeyboardView.STATE_SIMPLE) {
            next = getKeyboardView().goNextGlobalState() % 4;
        }
        setKeyboardByGlobalState(next);
    }

    /**
     * Switches between main currency and main symbols. Currency is registered in both modes, so
     * the target always exists.
     */
    public void toggleCurrency() {
        getKeyboard().setShifted(false);

        if (isModeCurrency()) {
            setKeyboard(KBD_MAIN_SYM);
        } else {
            setKeyboard(KBD_MAIN_CURRENCY);
        }
    }

    /**
     * The CTRL layer exists only in the flick style. Other styles ignore the toggle apart from
     * unshifting the current keyboard.
     */
    public void toggleCTRLMenu() {
        getKeyboard().setShifted(false);

        if (isModeCtrlFlix()) {
            setKeyboardByEditorMode();
        } else {
            switch (getKeyboardView().getGlobalStateGroup()) {
                case TioKeyboardView.STATE_QWERTY:
                case TioKeyboardView.STATE_SIMPLE:
                case TioKeyboardView.STATE_SQUIGGLE:
                    break;
                case TioKeyboardView.STATE_FLIX:
                    setKeyboard(KBD_FLICKS_CTRL);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Mirrors toggleSymbols: pressing it on any number layout returns to the editor-mode layout,
     * and from anything else it shows the style's number layout.
     */
    public void toggleNumbers() {
        if (isModeNumbers()) {
            setKeyboardByEditorMode();
        } else {
            getKeyboard().setShifted(false);
            switch (getKeyboardView().getGlobalStateGroup()) {
                case TioKeyboardView.STATE_QWERTY:
                    setKeyboard(KeyboardSwitcher.KBD_4ROW_NUM);
                    break;
                case TioKeyboardView.STATE_SIMPLE:
                    setKeyboard(KeyboardSwitcher.KBD_MAIN_NUM);
                    break;
                case TioKeyboardView.STATE_FLIX:
                    setKeyboard(KeyboardSwitcher.KBD_FLICKS_NUM);
                    break;
                case TioKeyboardView.STATE_SQUIGGLE:
                    setKeyboard(KeyboardSwitcher.KBD_SQUIGGLE_NUM);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * QWERTY and simple styles share the main tio layout, while flick and squiggle styles have
     * their own.
     */
    public void toggleTio() {
        if (!toggleTioOff()) {
            switch (getKeyboardView().getGlobalStateGroup()) {
                case TioKeyboardView.STATE_QWERTY:
                case TioKeyboardView.STATE_SIMPLE:
                    setKeyboard(KeyboardSwitcher.KBD_MAIN_TIO);
                    break;
                case TioKeyboardView.STATE_FLIX:
                    setKeyboard(KeyboardSwitcher.KBD_FLICKS_TIO);
                    break;
                case TioKeyboardView.STATE_SQUIGGLE:
                    setKeyboard(KeyboardSwitcher.KBD_SQUIGGLE_TIO);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Returns true only when a tio layer was showing and the editor-mode layout replaced it.
     * toggleTio relies on this result to decide whether to open tio instead.
     */
    public boolean toggleTioOff() {
        boolean off = false;

        if (isModeTio()) {
            setKeyboardByEditorMode();
            off = true;
        }
        return off;
    }

    /**
     * Saves the current keyboard, unshifted, before entering my text so the next toggle restores
     * that exact instance. Squiggle uses its own my-text layout and every other style uses the
     * main one.
     */
    public void toggleMyText() {
        TioKeyboard current = getKeyboard();

        if (isModeMyText()) {
            setKeyboard(mKeyboardMyTextPrevious);
        } else {
            current.setShifted(false);
            mKeyboardMyTextPrevious = current;

            switch (getKeyboardView().getGlobalStateGroup()) {
                case TioKeyboardView.STATE_SQUIGGLE:
                    setKeyboard(KBD_SQUIGGLE_MYTEXT);
                    break;
                default:
                    setKeyboard(KBD_MAIN_MYTEXT);
                    break;
            }
        }
    }

    /**
     * Same save-and-restore pattern as toggleMyText, but the saved keyboard goes in
     * mKeyboardMySymPrevious, which the composer toggle also writes.
     */
    public void toggleMySymbols() {
        TioKeyboard current = getKeyboard();

        if (isModeMySymbols()) {
            setKeyboard(mKeyboardMySymPrevious);
        } else {
            current.setShifted(false);
            mKeyboardMySymPrevious = current;

            switch (getKeyboardView().getGlobalStateGroup()) {
                case TioKeyboardView.STATE_SQUIGGLE:
                    setKeyboard(KBD_SQUIGGLE_MYSYM);
                    break;
                default:
                    setKeyboard(KBD_MAIN_MYSYM);
                    break;
            }
        }
    }

    /**
     * Reshowing the same ID makes setKeyboard reload the user's symbols and refill the labels;
     * nothing happens outside the composer.
     */
    public void updateMySymbolsLabels() {
        TioKeyboard current = getKeyboard();

        if (isModeMySymbolsComposer()) {
            setKeyboard(current.getKeyboardID());
        }
    }

    /**
     * The composer always opens the main composer layout, whatever the style. Leaving it restores
     * the keyboard saved in the shared previous-symbols field.
     */
    public void toggleMySymbolsComposer() {
        TioKeyboard current = getKeyboard();

        if (isModeMySymbolsComposer()) {
            setKeyboard(mKeyboardMySymPrevious);
        } else {
            current.setShifted(false);
            mKeyboardMySymPrevious = current;
            setKeyboard(KeyboardSwitcher.KBD_MAIN_COMP_MYSYM);
        }
    }

    /**
     * Swaps to the alpha layout's shift twin and sets both the old and new keyboards to the twin's
     * shift bit. Entering from 257 (unshifted) sets both to true, and returning from 321 sets both
     * to false.
     */
    public void toggleAlphaShift() {
        if (isModeAlpha()) {
            TioKeyboard current = getKeyboard();
            TioKeyboard keyboard = getKeyboard(current.getKeyboardID() ^ MASK_SHIFT);
            boolean shift = isIDShifted(keyboard.getKeyboardID());
            current.setShifted(shift);
            keyboard.setShifted(shift);
            setKeyboard(keyboard);


            // Caps lock is copied to all four shifted alpha layouts, so whichever style is shown
            // next reflects the same lock state.
            getKeyboard(KBD_MAIN_ALPHA_SHIFTED).setShiftLocked(mTioIMEService.mCapsLock);
            getKeyboard(KBD_4ROW_ALPHA_SHIFTED).setShiftLocked(mTioIMEService.mCapsLock);
            getKeyboard(KBD_FLICKS_ALPHA_SHIFTED).setShiftLocked(mTioIMEService.mCapsLock);
            getKeyboard(KBD_SQUIGGLE_ALPHA_SHIFTED).setShiftLocked(mTioIMEService.mCapsLock);
        }
    }

    /**
     * Returns whatever view the service holds. Callers that dereference it without a null check
     * assume the input view already exists.
     */
    public TioKeyboardView getKeyboardView() {
        return mTioIMEService.getKeyboard();
    }

    /**
     * Does nothing when there is no view. The steps run in a fixed order: first the state group
     * from settings, then per-ID flags and labels, then the view's keyboard, and last password
     * mode, colour and scale. The last three read the view's current keyboard.
     */
    private void setKeyboard(final TioKeyboard keyboard) {
        final TioKeyboardView keyboardView = getKeyboardView();
        if (keyboardView != null) {
            final int keyboardID = keyboard.getKeyboardID();
            final boolean shift = isIDShifted(keyboardID);
            boolean isNumOn = false;
            boolean isSymOn = false;
            boolean isTioOn = false;

            if (TioIMESettings.isKeyMapsMode(mTioIMEService)) {
                keyboardView.setGlobalStateGroup(TioKeyboardView.MODES_GROUP_HARD);
            } else {
                keyboardView.setGlobalStateGroup(TioKeyboardView.MODES_GROUP_SOFT);
            }

            // Sets the sticky flags and loads user labels for each layout. Alpha layouts get their
            // shift state from the ID, and IDs not listed keep their current state.
            switch (keyboardID) {
                case KBD_MAIN_CURRENCY:
                case KBD_MAIN_CURRENCY_SHIFTED:
                case KBD_MAIN_SYM:
                case KBD_MAIN_SYM_SHIFTED:
                case KBD_4ROW_SYM:
                case KBD_4ROW_SYM_SHIFTED:
                case KBD_FLICKS_SYM:
                case KBD_FLICKS_SYM_SHIFTED:
                case KBD_SQUIGGLE_SYM:
                case KBD_SQUIGGLE_SYM_SHIFTED:
                    isSymOn = true;
                    break;

                case KBD_MAIN_MYTEXT:
                case KBD_FLICKS_CTRL_SHIFTED:
                    isSymOn = true;
                    // fall through: these layouts also show the user's own key labels
                case KBD_MAIN_COPY_TO_MYTEXT:
                    mMyKeysContainer.loadMyKeysData();
                    keyboard.fillLabels(mMyKeysContainer.getKeycodeToLabelMap());
                    break;

                case KBD_MAIN_TIO:
                case KBD_SQUIGGLE_TIO:
                    isTioOn = true;
                    break;

                // The squiggle my-text layout also gets the user's own key labels but, unlike main
                // my text, is not marked as a symbol layer.
                case KBD_SQUIGGLE_MYTEXT:
                    mMyKeysContainer.loadMyKeysData();
                    keyboard.fillLabels(mMyKeysContainer.getKeycodeToLabelMap());
                    break;

                case KBD_MAIN_ALPHA:
                case KBD_4ROW_ALPHA:
                case KBD_FLICKS_ALPHA:
                case KBD_SQUIGGLE_ALPHA:
                    keyboard.setShifted(false);
                    break;
                case KBD_MAIN_ALPHA_SHIFTED:
                case KBD_4ROW_ALPHA_SHIFTED:
                case KBD_FLICKS_ALPHA_SHIFTED:
                case KBD_SQUIGGLE_ALPHA_SHIFTED:
                    keyboard.setShifted(true);
                    keyboard.setShiftLocked(mTioIMEService.mCapsLock);
                    break;

                case KBD_MAIN_NUM:
                case KBD_MAIN_NUM_SHIFTED:
                case KBD_4ROW_NUM:
                case KBD_4ROW_NUM_SHIFTED:
                case KBD_FLICKS_NUM:
                case KBD_FLICKS_NUM_SHIFTED:
                case KBD_SQUIGGLE_NUM:
                case KBD_SQUIGGLE_NUM_SHIFTED:
                    isNumOn = true;
                    break;

                // The ID's shift bit chooses both the shift state and which of the two saved
                // symbol sets fills the labels.
                case KBD_MAIN_MYSYM:
                case KBD_MAIN_MYSYM_SHIFTED:
                case KBD_MAIN_COMP_MYSYM_SHIFTED:
                case KBD_SQUIGGLE_MYSYM:
                case KBD_SQUIGGLE_MYSYM_SHIFTED:
                case KBD_MAIN_COMP_MYSYM:
                    keyboard.setShifted(shift);
                    mMySymbolsContainer.loadMySymbolsData(shift);
                    keyboard.fillLabels(mMySymbolsContainer.getKeyToLabelMap(shift));
                    isSymOn = true;
                    break;

                default:
                    break;
            }

            // Sticky flags are written only in these five global modes. In any other mode the
            // keyboard keeps whatever flags it had before.
            switch (keyboardView.getGlobalMode()) {
                case TioKeyboardView.MODE_SOFT_QWERTY:
                case TioKeyboardView.MODE_SOFT_SIMPLE:
                case TioKeyboardView.MODE_SOFT_SQUIGGLE:
                case TioKeyboardView.MODE_HARD_QWERTY:
                case TioKeyboardView.MODE_HARD_SQUIGGLE:
                    keyboard.setStickyNum(isNumOn);
                    keyboard.setStickySym(isSymOn);
                    keyboard.setStickyTio(isTioOn);
                    break;
            }

            keyboard.setImeOptions(mImeOptions);
            keyboardView.setKeyboard(keyboard);

            setPasswordMode(mIsPasswordMode);
            updateBackgroundColor();

            mKeyboardScaler.applyScaleFactor(keyboardView);

        }
    }

    /**
     * Silently ignores IDs with no registered keyboard, such as the keymap-only layouts while
     * keystick mode is active.
     */
    public void setKeyboard(int keyboardId) {
        TioKeyboard keyboard = getKeyboard(keyboardId);
        if (keyboard != null) {
            setKeyboard(keyboard);
        }
    }

    /**
     * Returns null when the view does not exist yet, which the isMode checks treat as false.
     */
    public TioKeyboard getKeyboard() {
        return getKeyboardView() == null ? null : getKeyboardView().getKeyboard();
    }

    /**
     * Returns null for an unregistered ID. Slot 0 is the only language slot.
     */
    public TioKeyboard getKeyboard(int keyboardID) {
        // IDs left unregistered by the current settings, such as KBD_MAIN_FN in keystick mode,
        // take the null branch.
        TioKeyboard[] lang_array = mKeyboards.get(keyboardID);
        return lang_array == null ? null : lang_array[0];
    }



}
