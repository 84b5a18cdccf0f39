/*
 * Computes pixel sizes and positions for each key of the current TioKeyboard from the display size
 * and user scale factors, then hands the laid-out keyboard back to its view. update picks a split
 * or non-split Scaler from the runtime settings, has it derive min and max key and padding bounds
 * in prepare, and caches the scale factors. applyScaleFactor then interpolates between those
 * bounds, walks the key list row by row assigning x, y, width and height, and sets the view's
 * padding. update must run before applyScaleFactor or the min-size getters, because mScaler starts
 * out null.
 */
package com.evvivel.inputmethod.tio;

import android.inputmethodservice.Keyboard;

import java.util.List;

class KeyboardScaler {

    /**
     * Strategy chosen by update. It stays null until the first update call, so each method that
     * delegates to it depends on update having run.
     */
    private Scaler mScaler = null;
    /**
     * Interpolation weights cached by setSizes: 0 yields a scaler's min bound and 1 its max bound,
     * and other values move linearly along that range.
     */
    private float mHorizontalScale;
    private float mVerticalScale;
    private float mBottomPadding;
    private float mSplitSize;
    private float mSquiggleSpaceSize;
    /**
     * Source of orientation, display size, split flag and scale factors, all read again on each
     * update.
     */
    private final TioIMERuntimeSettings mRuntimeSettings;

    KeyboardScaler(TioIMERuntimeSettings runtimeSettings) {
        mRuntimeSettings = runtimeSettings;
    }

    void update(TioKeyboardView view) {
        // The split flag is read on each call, so toggling it takes effect at the next update.
        // Both scaler instances live as long as this object, and the chosen one is recomputed by
        // prepare below.
        mScaler = mRuntimeSettings.isSplitted() ? gSplitScaler : gNonsplitScaler;
        // Fallback label extents, used only when no view is supplied to measure text.
        int maxKeyLabelWidth = 57;
        int maxKeyLabelHeight = 70;

        if (null != view) {
            // Index 0 of the measured size is the width and index 1 the height. The widest label
            // string and the tallest three-line label, drawn in the view's fonts, become the lower
            // bounds for key width and height in prepare.
            maxKeyLabelWidth = view.getLabelSize("selecti\n\n",
                    view.mKeyTextSizeLabel)[0];//longest string
            maxKeyLabelHeight = view.getLabelSize("W\nS\nX",
                    view.mKeyTextSizeTrippleChar)[1];//letter with highest hight
        }

        // Fills the bounds that applyScaleFactor later interpolates between; it must precede any
        // layout call.
        mScaler.prepare(mRuntimeSettings.isOrientationPortrait(),
                mRuntimeSettings.getDisplayWidth(),
                mRuntimeSettings.getDisplayHeight(),
                maxKeyLabelWidth, maxKeyLabelHeight);
        // Caches the runtime factors, overwriting any values passed to an earlier direct setSizes
        // call.
        setSizes(mRuntimeSettings.getHorizontalScale(),
                mRuntimeSettings.getVerticalScale(),
                mRuntimeSettings.getBottomPadding(),
                mRuntimeSettings.getSplitSize(),
                mRuntimeSettings.getSquiggleSpaceSize());
    }

    /**
     * Stores the factors only: bounds are not recomputed and keys do not move until
     * applyScaleFactor runs next.
     */
    void setSizes(float horizontal, float vertical, float bottom, float split, float squiggleSpace) {
        mHorizontalScale = horizontal;
        mVerticalScale = vertical;
        mBottomPadding = bottom;
        mSplitSize = split;
        mSquiggleSpaceSize = squiggleSpace;
    }

    /**
     * Note that vertical comes before horizontal in the argument order of Scaler.applyScaleFactor.
     */
    void applyScaleFactor(TioKeyboardView view) {
        mScaler.applyScaleFactor(view,
                mVerticalScale, mHorizontalScale,
                mBottomPadding, mSplitSize, mSquiggleSpaceSize);
    }

    /**
     * Valid only after update, because the value comes from bounds computed in prepare.
     */
    public int getMinKeyHeight() {
        return mScaler.getMinKeyHeight();
    }

    public int getMinKeyWidth() {
        return mScaler.getMinKeyWidth();
    }

    /**
     * Base scaler holding the bounds shared by both layouts. Its own applyScaleFactor does
     * nothing, so only the two anonymous subclasses move keys.
     */
    class Scaler {
        protected int displayWidth;
        protected int minBottomPadding;
        protected int minKeyHeight;
        protected int minKeyWidth;
        protected int minKeyWidthNarrow;
        protected int maxKeyHeight;
        protected int maxKeyWidth;
        protected int maxKeyWidthNarrow;
        protected int maxBottomPadding;
        /**
         * Counts used to divide the screen into per-key maximums: width is divided by
         * NORMAL_KEYS_IN_ROW for normal layouts and by MAX_KEYS_IN_ROW for narrow ones, and height
         * by MAX_ROWS_NUMBER.
         */
        protected static final int MAX_ROWS_NUMBER          = 4;
        protected static final int MAX_KEYS_IN_ROW          = 10;
        protected static final int NORMAL_KEYS_IN_ROW       = 8;
        protected static final double MAX_KEYBOARD_HEIGHT_PORTRAIT
                = 0.50;//max keyboard height/screen height (0.0-1.0)
        protected static final double MAX_KEYBOARD_HEIGHT_LANDSCAPE
                = 0.68;//max keyboard height/screen height (0.0-1.0)
        protected static final double MAX_BOTTOM_PADDING_PORTRAIT
                = 0.35;//max bottom paddin/screen height (0.0-1.0)
        protected static final double MAX_BOTTOM_PADDING_LANDSCAPE
                = 0.28;//max bottom paddin/screen height (0.0-1.0)

        /**
         * Example, portrait 1080x1920 with label extents 57x70: maxKeyWidth 135, maxKeyWidthNarrow
         * 108, maxKeyHeight 1920*0.50/4 = 240, maxBottomPadding 672, minKeyWidth 57, minKeyHeight
         * 70, minKeyWidthNarrow 57*8/10 = 45.
         */
        public void prepare(boolean isPortrait,
                            int displayWidth,
                            int displayHeight,
                            int maxWidthLabelKey,
                            int maxHeightLabelKey) {
            // The lower bound for bottom padding is zero, so the bottom factor scales from no
            // padding up to maxBottomPadding.
            minBottomPadding = 0;

            //find max key size using screen and max rows number
            maxKeyWidth = displayWidth / NORMAL_KEYS_IN_ROW;
            maxKeyWidthNarrow = displayWidth / MAX_KEYS_IN_ROW;

            if (isPortrait) {
                maxKeyHeight = (int) (displayHeight * MAX_KEYBOARD_HEIGHT_PORTRAIT / MAX_ROWS_NUMBER);
                maxBottomPadding = (int) (displayHeight * MAX_BOTTOM_PADDING_PORTRAIT);
            } else {
                maxKeyHeight = (int) (displayHeight * MAX_KEYBOARD_HEIGHT_LANDSCAPE / MAX_ROWS_NUMBER);
                maxBottomPadding = (int) (displayHeight * MAX_BOTTOM_PADDING_LANDSCAPE);
            }

            // Each min is capped by its max, so a label larger than a screen slot cannot lift the
            // lower bound above the upper one.
            minKeyWidth = Math.min(maxWidthLabelKey, maxKeyWidth);
            minKeyHeight = Math.min(maxHeightLabelKey, maxKeyHeight);

            // Narrow min is the normal min scaled by 8/10, the same ratio as between the two max
            // widths. Multiplying before dividing limits integer truncation to the final step.
            minKeyWidthNarrow = minKeyWidth * NORMAL_KEYS_IN_ROW / MAX_KEYS_IN_ROW;
            // Kept for centring: both layouts derive their left and right padding from it.
            this.displayWidth = displayWidth;
        }

        public int getMinKeyHeight() {return minKeyHeight;}
        public int getMinKeyWidth() {return minKeyWidth;}
        public void applyScaleFactor(TioKeyboardView keyboardView,
                                     float verticalScale, float horizontalScale,
                                     float bottomPadding, float splitSize, float squiggleSpaceSize) {}
    }

    /**
     * Lays out a single contiguous block: keys are placed left to right and rows top to bottom,
     * starting from the first key's current position. The view's side padding then centres the
     * block horizontally.
     */
    private Scaler gNonsplitScaler = new Scaler() {
        @Override
        public void applyScaleFactor(TioKeyboardView keyboardView,
                                     float verticalScale, float horizontalScale,
                                     float bottomPadding, float splitSize, float squiggleSpaceSize) {
            TioKeyboard keyboard = keyboardView.getKeyboard();
            List<Keyboard.Key> keys = keyboard.getKeys();
            int rowsNumber = keyboard.getRowsNumber();
            int maxColumnsNumber = keyboard.getMaxColumnsNumber();

            // Layout origin is taken from the first key, so the key list must not be empty. Each
            // row restarts at origX.
            int x = keys.get(0).x;
            int y = keys.get(0).y;
            int origX = x;
            // Linear interpolation: with min 70, max 240 and verticalScale 0.5, keyHeight =
            // floor(70 + 170*0.5) = 155.
            int keyHeight = (int) Math.floor(minKeyHeight + (maxKeyHeight - minKeyHeight) * verticalScale);

            int keyWidth;
            // Four-row or ten-column layouts use the narrow bounds so ten keys still fit the
            // screen. With narrow bounds 45..108 and horizontalScale 0.5, keyWidth = floor(76.5) =
            // 76, and 10 columns give keyboardWidth 760.
            if (rowsNumber == MAX_ROWS_NUMBER || maxColumnsNumber == MAX_KEYS_IN_ROW) {
                keyWidth = (int) Math.floor(minKeyWidthNarrow + (maxKeyWidthNarrow - minKeyWidthNarrow) * horizontalScale);
            } else {
                keyWidth = (int) Math.floor(minKeyWidth + (maxKeyWidth - minKeyWidth) * horizontalScale);
            }
            int keyboardWidth = keyWidth * maxColumnsNumber;
            int keyboardHeight = (keyHeight * rowsNumber);

            // mode may be rewritten inside the key loop below, and the rewritten value also drives
            // the squiggle check after the loop.
            int mode = keyboardView.getGlobalMode();
            int squiggleSquareHeightBottomCenter = 0, squiggleSquareHeightTopCenter = 0;
            int squiggleSquareHeightCenter = 0, squiggleSquareHeightNorm = 0;
            int squiggleSquareHeightSmall = 0, squiggleSquareHeightBig = 0;
            int centerLineIconsMode = 0;//0-inside key size, 1-outside key size, 2-oposite key size
            switch (mode) {
                case TioKeyboardView.MODE_SOFT_SQUIGGLE:
                case TioKeyboardView.MODE_HARD_SQUIGGLE:
                    centerLineIconsMode = TioIMESettings.getSquiggleCenterLineIconsMode(keyboardView.getContext());
                    int ctrlIconsMode = TioIMESettings.getSquiggleCtrlIconsMode(keyboardView.getContext());

                    centerLineIconsMode = 1;// temp disable option 0-inside key size, 1-outside key size, 2-oposite key size
                    // Squiggle layouts ignore rowsNumber and size the board as three key heights
                    // plus the extra-space factor. The center band comes from minKeyHeight, so it
                    // does not grow with the vertical scale. Example keyHeight 155,
                    // squiggleSpaceSize 0.2: extra 31, center 70>>3 = 8, top and bottom 77,
                    // keyboardHeight 496.
                    int additionalSquiggleSpace = (int) (keyHeight * squiggleSpaceSize);
                    squiggleSquareHeightCenter = minKeyHeight >> 3;
                    squiggleSquareHeightTopCenter = keyHeight >> 1;
                    squiggleSquareHeightBottomCenter = keyHeight >> 1;

                    keyboardHeight = 3 * keyHeight + additionalSquiggleSpace;
                    // Norm splits what is left after the center and both edge bands into two equal
                    // bands: (496-8-77-77)>>1 = 167. Big is 248-77 = 171 and small is 171-8 = 163.
                    squiggleSquareHeightNorm =
                            (keyboardHeight - squiggleSquareHeightCenter
                                    - squiggleSquareHeightTopCenter - squiggleSquareHeightBottomCenter) >> 1;
                    squiggleSquareHeightBig = (keyboardHeight >> 1) - squiggleSquareHeightTopCenter;
                    squiggleSquareHeightSmall = (keyboardHeight >> 1)
                            - squiggleSquareHeightTopCenter - squiggleSquareHeightCenter;

                    // Norm, big and small were computed before this shrink and keep their values;
                    // only the edge bands and the total height shrink. With keyHeight 155, dx =
                    // 77-19 = 58, so top becomes 19 and keyboardHeight 496-116 = 380.
                    if (ctrlIconsMode == 1) {//ctrl keys at the line edge
                        int dx = (keyHeight >> 1) - (keyHeight >> 3);
                        squiggleSquareHeightBottomCenter = squiggleSquareHeightBottomCenter - dx;
                        squiggleSquareHeightTopCenter = squiggleSquareHeightTopCenter - dx;
                        keyboardHeight = keyboardHeight - (dx << 1);
                    } else if (ctrlIconsMode == 2) {//ctrl keys close to center
                        int dx = (keyHeight >> 1) - (keyHeight >> 3);
                        squiggleSquareHeightTopCenter = squiggleSquareHeightTopCenter - dx;
                        keyboardHeight = keyboardHeight - dx;
                    }

                    break;
            }

            // Keys must come in row order, with indexInRow 0 marking each row start. Each key is
            // cast to KeystickKey, and mKeysNumberInRow must cover each row index used.
            for (Keyboard.Key k : keys) {
                // Each key is reset to the base height first. The default branch below advances y
                // by this value, so ordinary rows stack exactly keyHeight apart.
                k.height = keyHeight;//row equal height of keys
                int r = ((TioKeyboard.KeystickKey) k).mRow;
                int indexInRow = ((TioKeyboard.KeystickKey) k).mIndexInRow;
                int keysInRow = keyboard.mKeysNumberInRow[r];

                if (indexInRow == 0) {//those lines are common for all layout but maybe they can be moved to each painter
                    // At a row start, x returns to the left edge and y advances by the band height
                    // given to the row above.
                    x = origX;
                    switch (mode) {
                        case TioKeyboardView.MODE_SOFT_SQUIGGLE:
                        case TioKeyboardView.MODE_HARD_SQUIGGLE:

                            if (centerLineIconsMode == 0) {//0-inside key size
                                if (r == 1) {
                                    y = y + squiggleSquareHeightTopCenter;
                                }
                                if (r == 2) {
                                    y = y + squiggleSquareHeightSmall;
                                }
                                if (r == 3) {
                                    y = y + squiggleSquareHeightCenter;
                                }
                                if (r == 4) {
                                    y = y + squiggleSquareHeightBig;
                                }
                            } else if (centerLineIconsMode == 1) {//outside key size
                                // The offset added when row r starts equals the height given to
                                // row r-1 further down, so the bands tile without gaps. In the
                                // example, rows 1 to 4 start at 77, 244, 252 and 419 below the
                                // origin.
                                if (r == 1) {
                                    y = y + squiggleSquareHeightTopCenter;
                                }
                                if (r == 2) {
                                    y = y + squiggleSquareHeightNorm;
                                }
                                if (r == 3) {
                                    y = y + squiggleSquareHeightCenter;
                                }
                                if (r == 4) {
                                    y = y + squiggleSquareHeightNorm;
                                }
                            } else {//2-oposite key size
                                if (r == 1) {
                                    y = y + squiggleSquareHeightTopCenter;
                                }
                                if (r == 2) {
                                    y = y + squiggleSquareHeightBig;
                                }
                                if (r == 3) {
                                    y = y + squiggleSquareHeightCenter;
                                }
                                if (r == 4) {
                                    y = y + squiggleSquareHeightSmall;
                                }
                            }
                            break;
                        default:
                            // Row 0 stays at the origin y; each later row moves down by keyHeight.
                            if (r > 0) {
                                y = y + k.height;
                            }
                            break;
                    }

                }

                k.width = keyWidth;//initial size that will changed for some modes

                // Two-row hard QWERTY and three-row soft QWERTY are laid out as the simple
                // layouts. The rewrite persists for the remaining keys and for the mode check
                // after the loop.
                if (rowsNumber == 2) {
                    if (mode == TioKeyboardView.MODE_HARD_QWERTY) {
                        mode = TioKeyboardView.MODE_HARD_SIMPLE;
                    }
                }
                if (rowsNumber == 3) {
                    if (mode == TioKeyboardView.MODE_SOFT_QWERTY) {
                        mode = TioKeyboardView.MODE_SOFT_SIMPLE;
                    }
                }
                switch (mode) {
                    // Squiggle rows ignore keyWidth and divide the whole board width evenly among
                    // the row's keys with integer truncation, e.g. 760/3 = 253.
                    case TioKeyboardView.MODE_SOFT_SQUIGGLE:
                    case TioKeyboardView.MODE_HARD_SQUIGGLE:
                        //one column of tripple char keys (right side)
                        if (centerLineIconsMode == 0) {//0-inside key size
                            if (r == 0)
                                k.height = squiggleSquareHeightTopCenter;
                            if (r == 1)
                                k.height = squiggleSquareHeightSmall;
                            if (r == 2)
                                k.height = squiggleSquareHeightCenter;//center square size
                            if (r == 3)
                                k.height = squiggleSquareHeightBig;
                            if (r == 4) k.height = keyboardHeight - y;//bottom padding, row has no keys only EMPTY key
                        } else if (centerLineIconsMode == 1) {//outside key size
                            if (r == 0)
                                k.height = squiggleSquareHeightTopCenter;
                            if (r == 1)
                                k.height = squiggleSquareHeightNorm;
                            if (r == 2) k.height = squiggleSquareHeightCenter;//center square size
                            if (r == 3)
                                k.height = squiggleSquareHeightNorm;
                            // The last row takes whatever height remains down to keyboardHeight:
                            // 496-419 = 77 in the example, or 380-361 = 19 after the edge-control
                            // shrink.
                            if (r == 4) k.height = keyboardHeight - y;//bottom padding, row has no keys only EMPTY key
                        } else {//2-oposite key size
                            if (r == 0)
                                k.height = squiggleSquareHeightTopCenter;
                            if (r == 1)
                                k.height = squiggleSquareHeightBig;
                            if (r == 2) k.height = squiggleSquareHeightCenter;//center square size
                            if (r == 3)
                                k.height = squiggleSquareHeightSmall;
                            if (r == 4) k.height = keyboardHeight - y;//bottom padding, row has no keys only EMPTY key
                        }

                        //alining keyWidth is changing
                        k.width = keyboardWidth / keysInRow;

                        break;

                    case TioKeyboardView.MODE_SOFT_FLICKS:
                    case TioKeyboardView.MODE_HARD_FLICKS:
                        // Line variant: in row 1 the third key becomes four key widths and every
                        // other key 1.5 widths. With keyWidth 76 that is 304 and 76+38 = 114.
                        if (TioIMESettings.isFlicksLayoutLine(keyboardView.getContext())) {
                            if (r == 1) {
                                if (indexInRow == 2) {
                                    k.width = keyWidth * 4;
                                } else {
                                    k.width = keyWidth + (int)(0.5 * keyWidth);
                                }
                            }
                            break;
                        }
                        // Grid variant: keys 1 and 4 of row 1 are doubled in width.
                        if (r == 1) {
                            if (indexInRow == 1 || indexInRow == 4) {
                                k.width = keyWidth << 1;
                            }
                        }
                        break;
                    case TioKeyboardView.MODE_SOFT_QWERTY:
                    case TioKeyboardView.MODE_HARD_QWERTY:
                        // The space key fills what six standard keys leave of the row, 760 - 76*6
                        // = 304 in the example. k.width still holds keyWidth at this point.
                        if (r == 3) {//space key
                            if (k.codes[0] == TioKeycodes.KEYCODE_SPACE) {
                                k.width = keyboardWidth - (k.width * 6);
                            }
                        }
                        break;
                    // The first key of row 1 spans three key widths.
                    case TioKeyboardView.MODE_HARD_SIMPLE:
                        if (r == 1 && indexInRow == 0) {
                            k.width = k.width * 3;
                        }
                        break;
                    default:
                        break;
                }
                // Applied after the mode switch, so in any three-row layout the space key ends at
                // two key widths, overriding widths set above.
                if (rowsNumber == 3) {
                    if (k.codes[0] == TioKeycodes.KEYCODE_SPACE) {
                        k.width = keyWidth << 1;
                    }
                }
                // Position is set after all width changes, so the next key's x reflects this key's
                // final width.
                k.x = x;
                k.y = y;

                x = x + k.width;

            }
            // Centres the block: (1080-760)>>1 = 160 on each side. Bottom padding interpolates
            // from 0 to maxBottomPadding, e.g. 672*0.25 = 168, and the view's current top padding
            // is kept.
            int leftPadding = (displayWidth - keyboardWidth) >> 1;
            keyboardView.setPadding(leftPadding, keyboardView.getPaddingTop(), leftPadding,
                    (int) Math.floor(minBottomPadding + (maxBottomPadding - minBottomPadding) * bottomPadding));
            // Squiggle line positions depend on the key rectangles just assigned, so they are
            // computed only after the loop.
            switch (mode) {
                case TioKeyboardView.MODE_SOFT_SQUIGGLE:
                case TioKeyboardView.MODE_HARD_SQUIGGLE:
                    keyboardView.getSquiggleDetector().calcSquiggleLinesPosition(keyboard);
                    break;
            }
            // Height and width are stored before setKeyboard so the view receives the new geometry
            // when the keyboard is reassigned.
            keyboard.setHeight(keyboardHeight);
            keyboard.setMinWidth(keyboardWidth);
            keyboardView.setKeyboard(keyboard);
        }
    };

    /**
     * Same layout as the non-split scaler, but it widens the board by a gap taken from the unused
     * screen width and inserts that gap before a fixed key in selected rows, producing two halves.
     */
    private Scaler gSplitScaler = new Scaler() {
        @Override
        public void applyScaleFactor(TioKeyboardView keyboardView,
                                     float verticalScale, float horizontalScale,
                                     float bottomPadding, float splitSize, float squiggleSpaceSize) {
            TioKeyboard keyboard = keyboardView.getKeyboard();
            List<Keyboard.Key> keys = keyboard.getKeys();
            int rowsNumber = keyboard.getRowsNumber();
            int maxColumnsNumber = keyboard.getMaxColumnsNumber();

            int x = keys.get(0).x;
            int y = keys.get(0).y;
            int origX = x;
            // Height and width bounds are interpolated exactly as in the non-split scaler.
            int keyHeight = (int) Math.floor(minKeyHeight + (maxKeyHeight - minKeyHeight) * verticalScale);

            int keyWidth;
            if (rowsNumber == MAX_ROWS_NUMBER || maxColumnsNumber == MAX_KEYS_IN_ROW) {
                keyWidth = (int) Math.floor(minKeyWidthNarrow + (maxKeyWidthNarrow - minKeyWidthNarrow) * horizontalScale);
            } else {
                keyWidth = (int) Math.floor(minKeyWidth + (maxKeyWidth - minKeyWidth) * horizontalScale);
            }
            // The gap is a fraction of the leftover width: (1080-760)*0.5 = 160, giving
            // keyboardWidth 920 and side padding (1080-920)>>1 = 80. splitSize 1 would use all the
            // leftover width and leave no side padding.
            int splitPad = (int) Math.floor((displayWidth - keyWidth * maxColumnsNumber) * splitSize);
            int keyboardWidth = keyWidth * maxColumnsNumber + splitPad;
            int keyboardHeight = (keyHeight * rowsNumber);

            int mode = keyboardView.getGlobalMode();
            int squiggleSquareHeightBottomCenter = 0, squiggleSquareHeightTopCenter = 0;
            int squiggleSquareHeightCenter = 0, squiggleSquareHeightNorm = 0;
            int squiggleSquareHeightSmall = 0, squiggleSquareHeightBig = 0;
            int centerLineIconsMode = 0;//0-inside key size, 1-outside key size, 2-oposite key size
            switch (mode) {
                case TioKeyboardView.MODE_SOFT_SQUIGGLE:
                case TioKeyboardView.MODE_HARD_SQUIGGLE:
                    centerLineIconsMode = TioIMESettings.getSquiggleCenterLineIconsMode(keyboardView.getContext());
                    int ctrlIconsMode = TioIMESettings.getSquiggleCtrlIconsMode(keyboardView.getContext());

                    centerLineIconsMode = 1;// temp disable option 0-inside key size, 1-outside key size, 2-oposite key size
                    // Band heights match the non-split squiggle layout. The split gap affects only
                    // widths here, through the wider keyboardWidth.
                    int additionalSquiggleSpace = (int) (keyHeight * squiggleSpaceSize);
                    squiggleSquareHeightCenter = minKeyHeight >> 3;
                    squiggleSquareHeightTopCenter = keyHeight >> 1;
                    squiggleSquareHeightBottomCenter = keyHeight >> 1;

                    keyboardHeight = 3 * keyHeight + additionalSquiggleSpace;
                    squiggleSquareHeightNorm =
                            (keyboardHeight - squiggleSquareHeightCenter
                                    - squiggleSquareHeightTopCenter - squiggleSquareHeightBottomCenter) >> 1;
                    squiggleSquareHeightBig = (keyboardHeight >> 1) - squiggleSquareHeightTopCenter;
                    squiggleSquareHeightSmall = (keyboardHeight >> 1)
                            - squiggleSquareHeightTopCenter - squiggleSquareHeightCenter;

                    if (ctrlIconsMode == 1) {//ctrl keys at the line edge
                        int dx = (keyHeight >> 1) - (keyHeight >> 3);
                        squiggleSquareHeightBottomCenter = squiggleSquareHeightBottomCenter - dx;
                        squiggleSquareHeightTopCenter = squiggleSquareHeightTopCenter - dx;
                        keyboardHeight = keyboardHeight - (dx << 1);
                    } else if (ctrlIconsMode == 2) {//ctrl keys close to center
                        int dx = (keyHeight >> 1) - (keyHeight >> 3);
                        squiggleSquareHeightTopCenter = squiggleSquareHeightTopCenter - dx;
                        keyboardHeight = keyboardHeight - dx;
                    }

                    break;
            }

            for (Keyboard.Key k : keys) {
                k.height = keyHeight;//row equal height of keys
                int r = ((TioKeyboard.KeystickKey) k).mRow;
                int indexInRow = ((TioKeyboard.KeystickKey) k).mIndexInRow;
                // Squiggle rows divide the widened keyboardWidth, so their even widths include the
                // split gap.
                int keysInRow = keyboard.mKeysNumberInRow[r];

                if (indexInRow == 0) {//those lines are common for all layout but maybe they can be moved to each painter
                    x = origX;
                    switch (mode) {
                        case TioKeyboardView.MODE_SOFT_SQUIGGLE:
                        case TioKeyboardView.MODE_HARD_SQUIGGLE:

                            if (centerLineIconsMode == 0) {//0-inside key size
                                if (r == 1) {
                                    y = y + squiggleSquareHeightTopCenter;
                                }
                                if (r == 2) {
                                    y = y + squiggleSquareHeightSmall;
                                }
                                if (r == 3) {
                                    y = y + squiggleSquareHeightCenter;
                                }
                                if (r == 4) {
                                    y = y + squiggleSquareHeightBig;
                                }
                            } else if (centerLineIconsMode == 1) {//outside key size
                                if (r == 1) {
                                    y = y + squiggleSquareHeightTopCenter;
                                }
                                if (r == 2) {
                                    y = y + squiggleSquareHeightNorm;
                                }
                                if (r == 3) {
                                    y = y + squiggleSquareHeightCenter;
                                }
                                if (r == 4) {
                                    y = y + squiggleSquareHeightNorm;
                                }
                            } else {//2-oposite key size
                                if (r == 1) {
                                    y = y + squiggleSquareHeightTopCenter;
                                }
                                if (r == 2) {
                                    y = y + squiggleSquareHeightBig;
                                }
                                if (r == 3) {
                                    y = y + squiggleSquareHeightCenter;
                                }
                                if (r == 4) {
                                    y = y + squiggleSquareHeightSmall;
                                }
                            }
                            break;
                        default:
                            if (r > 0) {
                                y = y + k.height;
                            }
                            break;
                    }

                }
                // Gap keys below advance x before this key is positioned, so the key itself keeps
                // its width and only shifts right.
                k.width = keyWidth;//initial size that will changed for some modes

                if (rowsNumber == 2 && mode == TioKeyboardView.MODE_HARD_QWERTY)
                    mode = TioKeyboardView.MODE_HARD_SIMPLE;
                if (rowsNumber == 3 && mode == TioKeyboardView.MODE_SOFT_QWERTY)
                    mode = TioKeyboardView.MODE_SOFT_SIMPLE;
                switch (mode) {
                    case TioKeyboardView.MODE_SOFT_SQUIGGLE:
                    case TioKeyboardView.MODE_HARD_SQUIGGLE:
                        //one column of tripple char keys (right side)
                        if (centerLineIconsMode == 0) {//0-inside key size
                            if (r == 0)
                                k.height = squiggleSquareHeightTopCenter;
                            if (r == 1)
                                k.height = squiggleSquareHeightSmall;
                            if (r == 2)
                                k.height = squiggleSquareHeightCenter;//center square size
                            if (r == 3)
                                k.height = squiggleSquareHeightBig;
                            if (r == 4) k.height = keyboardHeight - y;//bottom padding, row has no keys only EMPTY key
                        } else if (centerLineIconsMode == 1) {//outside key size
                            if (r == 0)
                                k.height = squiggleSquareHeightTopCenter;
                            if (r == 1)
                                k.height = squiggleSquareHeightNorm;
                            if (r == 2) k.height = squiggleSquareHeightCenter;//center square size
                            if (r == 3)
                                k.height = squiggleSquareHeightNorm;
                            if (r == 4) k.height = keyboardHeight - y;//bottom padding, row has no keys only EMPTY key
                        } else {//2-oposite key size
                            if (r == 0)
                                k.height = squiggleSquareHeightTopCenter;
                            if (r == 1)
                                k.height = squiggleSquareHeightBig;
                            if (r == 2) k.height = squiggleSquareHeightCenter;//center square size
                            if (r == 3)
                                k.height = squiggleSquareHeightSmall;
                            if (r == 4) k.height = keyboardHeight - y;//bottom padding, row has no keys only EMPTY key
                        }

                        //alining keyWidth is changing
                        k.width = keyboardWidth / keysInRow;

                        break;

                    case TioKeyboardView.MODE_SOFT_FLICKS:
                    case TioKeyboardView.MODE_HARD_FLICKS:
                        if (TioIMESettings.isFlicksLayoutLine(keyboardView.getContext())) {
                            if (r == 1) {
                                // Line variant in split mode: the row 1 space key absorbs the gap
                                // by taking keyboardWidth minus six key widths (920-456 = 464),
                                // while other row 1 keys are 1.5 widths.
                                if (k.codes[0] == TioKeycodes.KEYCODE_SPACE) {//space key
                                    k.width = keyboardWidth - (k.width * 6);
                                } else {
                                    k.width = keyWidth + (int)(0.5 * keyWidth);
                                }
                            }
                            if (r == 0 && indexInRow == 5) {//ctrl key
                                // The gap is recorded on the key, and x skips it, so this key and
                                // all later ones in the row shift right by splitPad.
                                k.gap = splitPad;
                                x = x + k.gap;
                            }
                            break;
                        }
                        if (r == 1) {
                            if (indexInRow == 1 || indexInRow == 4) {
                                k.width = keyWidth << 1;
                            }
                        }

                        // Grid variant: the gap goes before key 4 of row 0 and before key 3 of row
                        // 1.
                        if (indexInRow == 4 && r == 0) {//ctrl key
                            k.gap = splitPad;
                            x = x + k.gap;
                        }
                        if (indexInRow == 3 && r == 1) {//ctrl key
                            k.gap = splitPad;
                            x = x + k.gap;
                        }
                        break;
                    case TioKeyboardView.MODE_SOFT_QWERTY:
                    case TioKeyboardView.MODE_HARD_QWERTY:
                        // QWERTY rows 0 to 2 split before their sixth key. Row 3 gets no gap;
                        // instead its space key stretches to keyboardWidth minus six key widths,
                        // which includes splitPad.
                        if (indexInRow == 5 && r < 3) {
                            k.gap = splitPad;
                            x = x + k.gap;
                        }
                        if (r == 3) {//space key
                            if (k.codes[0] == TioKeycodes.KEYCODE_SPACE) {
                                k.width = keyboardWidth - (k.width * 6);
                            }
                        }
                        break;
                    case TioKeyboardView.MODE_SOFT_SIMPLE:
                        // Rows 0 and 1 split before their fifth key.
                        if (indexInRow == 4 && r < 2) {
                            k.gap = splitPad;
                            x = x + k.gap;
                        }
                        break;
                    case TioKeyboardView.MODE_HARD_SIMPLE:
                        if (indexInRow == 4 && r < 2) {
                            k.gap = splitPad;
                            x = x + k.gap;
                        }
                        // As in the non-split layout, the first key of row 1 is tripled after any
                        // gap is added.
                        if (r == 1 && indexInRow == 0) {
                            k.width = k.width * 3;
                        }
                        break;
                    default:
                        break;
                }
                // The three-row space key spans two key widths plus the gap, e.g. 152+160 = 312,
                // bridging both halves.
                if (rowsNumber == 3) {
                    if (k.codes[0] == TioKeycodes.KEYCODE_SPACE)
                        k.width = ((keyWidth << 1) + splitPad);
                }
                k.x = x;
                k.y = y;

                x = x + k.width;

            }
            // Top padding is forced to 0 here, unlike the non-split layout, which keeps the view's
            // current top padding.
            int leftPadding = (displayWidth - keyboardWidth) >> 1;
            keyboardView.setPadding(leftPadding,
                                    0,
                                    leftPadding,
                                    (int) Math.floor(minBottomPadding + (maxBottomPadding - minBottomPadding) * bottomPadding));
            // Runs after the loop for the same reason as in the non-split scaler: line positions
            // read the final key rectangles.
            switch (mode) {
                case TioKeyboardView.MODE_SOFT_SQUIGGLE:
                case TioKeyboardView.MODE_HARD_SQUIGGLE:
                    keyboardView.getSquiggleDetector().calcSquiggleLinesPosition(keyboard);
                    break;
            }
            // Stores the widened width, so the view sees the split gap as part of the keyboard.
            keyboard.setHeight(keyboardHeight);
            keyboard.setMinWidth(keyboardWidth);
            keyboardView.setKeyboard(keyboard);
        }
    };
}
