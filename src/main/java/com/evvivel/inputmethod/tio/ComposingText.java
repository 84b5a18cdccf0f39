package com.evvivel.inputmethod.tio;

/**
 * The text being composed: an active block, which is shown as composing text and holds the
 * current word, and a fixed block, which only password mode fills.
 */
class ComposingText {
    /**
     * Ends the word without showing anything; getActive() leaves it out.
     */
    private static final char VIRTUAL_DELIMITER = '\0';

    /**
     * May hold virtual delimiters; its length and last character count them.
     */
    private final StringBuilder mActive = new StringBuilder();
    private final StringBuilder mFixed = new StringBuilder();

    void append(String text) {
        mActive.append(text);
    }

    void appendVirtualDelimiter() {
        mActive.append(VIRTUAL_DELIMITER);
    }

    void clear() {
        mActive.setLength(0);
        mFixed.setLength(0);
    }

    /**
     * The active block as the editor shows it, without virtual delimiters.
     */
    CharSequence getActive() {
        return mActive.toString().replace(String.valueOf(VIRTUAL_DELIMITER), "");
    }

    CharSequence getFixed() {
        return mFixed.toString();
    }

    /**
     * Counts virtual delimiters too, so a block ended by Enter alone is still committed and
     * cleared.
     */
    boolean hasActiveBlock() {
        return mActive.length() > 0;
    }

    boolean hasFixedBlock() {
        return mFixed.length() > 0;
    }

    /**
     * The last word of the active block, without the delimiters after it: "hello " and
     * "hi hello" both give "hello".
     */
    String getWord() {
        final int end = findWordEnd();
        return mActive.substring(findWordStart(mActive, end), end);
    }

    boolean hasWord() {
        return getWord().length() > 0;
    }

    /**
     * The word has been ended by a space, a delimiter, any other character off the Tio keyboard
     * or a virtual delimiter.
     */
    boolean hasEndDelimiter() {
        // An empty block has no end delimiter.
        return mActive.length() > 0 && !isWordChar(Utils.getLastChar(mActive));
    }

    /**
     * A hyphen does not end the word, but the next key starts a new one.
     */
    boolean hasEndDelimiterOrHyphen() {
        return hasEndDelimiter() || Utils.getLastChar(mActive) == '-';
    }

    boolean hasOneTioKeyboardCharacterWord() {
        final String word = getWord();
        return word.length() == 1 && CycleCharacter.isTioKeyboard(word.charAt(0));
    }

    boolean isLastWordCharacterTioKeyboard() {
        return CycleCharacter.isTioKeyboard(Utils.getLastChar(getWord()));
    }

    /**
     * Replaces the last word, keeping what comes before it and the delimiters after it.
     */
    void replaceWord(String word) {
        final int end = findWordEnd();
        mActive.replace(findWordStart(mActive, end), end, word);
    }

    void replaceLastChar(char c) {
        Utils.replaceLastChar(mActive, c);
    }

    void backspaceActiveBlock() {
        if (mActive.length() > 0) {
            // A trailing virtual delimiter is removed like a shown character.
            mActive.setLength(mActive.length() - 1);
        }
    }

    /**
     * Goes through getActive(), so virtual delimiters are not carried into the fixed block.
     */
    void switchActiveToFixed() {
        mFixed.append(getActive());
        mActive.setLength(0);
    }

    /**
     * The fixed text becomes the active block and the old active block is dropped; password
     * backspace calls this only when at most one character is active, so exactly that one is
     * deleted.
     */
    void switchFixedToActive() {
        mActive.setLength(0);
        mActive.append(mFixed);
        mFixed.setLength(0);
    }

    /**
     * Moves the words before the last one to the fixed block, so the active block holds only the
     * current word and its delimiters: active "hello x" becomes fixed "hello " and active "x".
     */
    void trimActiveBlock() {
        final int start = findWordStart(mActive, findWordEnd());
        mFixed.append(mActive, 0, start);
        mActive.delete(0, start);
    }

    /**
     * Makes the word just before the cursor the active block when the cursor sits at its end
     * (after is the character after the cursor, '\0' for none); otherwise both blocks stay
     * empty.
     */
    void setComposingFromExistingText(CharSequence before, char after) {
        clear();
        if (CycleCharacter.isTioKeyboardDelimiterPair(Utils.getLastChar(before), after)) {
            mActive.append(before, findWordStart(before, before.length()), before.length());
        }
    }

    /**
     * Words are made of Tio keyboard characters and digits; '-' and the punctuation on the
     * letter keys count as word characters.
     */
    private static boolean isWordChar(char c) {
        return CycleCharacter.isTioKeyboardOrDigit(c);
    }

    /**
     * Skips trailing non-word characters: "ok \0" gives 2.
     */
    private int findWordEnd() {
        int end = mActive.length();
        while (end > 0 && !isWordChar(mActive.charAt(end - 1))) {
            end--;
        }
        return end;
    }

    /**
     * Walks back over word characters; start equals end when there is no word. "hi hello" with end
     * 8 gives 3.
     */
    private static int findWordStart(CharSequence text, int end) {
        int start = end;
        while (start > 0 && isWordChar(text.charAt(start - 1))) {
            start--;
        }
        return start;
    }
}
