/*
 * Static tables and predicates for keyboard characters. They map case between paired keys and sort
 * characters into keyboard keys, digits, delimiters and spaces. They also look up the next
 * character when a key cycles through its symbols. Every table is a static final built once from
 * parallel strings, and every method only reads them, so no state changes after class loading. The
 * predicates build on each other: isFullKeyboard joins the keyboard, digit and delimiter checks,
 * and isDelimiterWhenAfterCursor and isTioKeyboardDelimiterPair build on it to judge word
 * boundaries around the cursor.
 */
package com.evvivel.inputmethod.tio;

import java.util.TreeSet;

/* abstract, pure-static class */
abstract class CycleCharacter {

    static char getCycledCharSymShift(char in) {
        return gSymShiftCycleMap.get(in);
    }

    /**
     * A 0 from the to-upper table counts as no mapping, so a character outside its keys comes back
     * unchanged; toLowerCase does the same with the reverse table.
     */
    static char toUpperCase(char in) {
        char out = gToUpperCaseMap.get(in);
        return (out != 0 ? out : in);
    }

    static char toLowerCase(char in) {
        char out = gToLowerCaseMap.get(in);
        return (out != 0 ? out : in);
    }

    static boolean isTioKeyboardOrDigit(char ch) {
        return isTioKeyboard(ch) || isDigit(ch);
    }

    /**
     * Digits here are only ASCII '0' to '9', through isDigit.
     */
    static boolean isFullKeyboard(char ch) {
        return isTioKeyboard(ch) || isDigit(ch) || isDelimiter(ch);
    }

    /**
     * Returns false at the first character outside the set; an empty sequence returns true.
     */
    static boolean isFullKeyboard(CharSequence charSequence) {
        for(int i = 0; i < charSequence.length(); i++) {
            if(!isFullKeyboard(charSequence.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    static boolean isTioKeyboard(char ch) {
        return isLowerKeyboard(ch) || isUpperKeyboard(ch);
    }

    /**
     * A character counts as upper-case keyboard only when the to-lower table has it as a key.
     */
    static boolean isUpperKeyboard(char ch) {
        return gToLowerCaseMap.containsKey(ch);
    }

    static boolean isDelimiter(char ch) {
        return gDelimiterChars.contains(ch);
    }

    static boolean isSpaceChar(char ch) {
        return gSpaceChars.contains(ch);
    }

    /**
     * Only the plain space is tested here; tab and line breaks from gSpaceChars do not count.
     */
    static boolean isDelimiterOrSpace(char ch) {
        if(ch == ' ' || isDelimiter(ch)) {
            return true;
        }
        return false;
    }

    /**
     * Any character outside the full keyboard counts as a boundary, so a tab passes the first
     * test; space, listed delimiters and '-' also count, while letters, digits and other keyboard
     * punctuation do not.
     */
    static boolean isDelimiterWhenAfterCursor(char ch) {
        if(!isFullKeyboard(ch)) {
            return true;
        }
        else if(isDelimiterOrSpace(ch)) {
            return true;
        }
        else if(ch == '-') {
            return true;
        }
        return false;
    }

    static boolean isTioKeyboardDelimiterPair(char before, char after) {
        // '-' is ruled out as the character before even when isTioKeyboard accepts it, so a hyphen
        // followed by a boundary never forms a pair.
        if(isTioKeyboard(before) && before != '-' && isDelimiterWhenAfterCursor(after)) {
            return true;
        }
        return false;
    }

    /**
     * Sym wins over Num, and Reverse is ignored when Num is chosen because gCycleNum has one
     * direction. Unlike toUpperCase, the lookup result is returned with no fallback to the input.
     */
    static char getCycledChar(char in, boolean Reverse, boolean Sym, boolean Num) {
        if(Sym) {
            return Reverse ? gCycleSymRev.get(in) : gCycleSym.get(in);
        }
        if(Num) {
            return gCycleNum.get(in);
        }
        return Reverse ? gCyclePreRev.get(in) : gCyclePre.get(in);
    }

    /**
     * Accepts only ASCII '0' to '9', not other Unicode digits.
     */
    private static boolean isDigit(char ch) {
        if(ch < '0'){
            return false;
        }
        if(ch > '9') {
            return false;
        }
        return true;
    }

    private static boolean isLowerKeyboard(char ch) {
        return gToUpperCaseMap.containsKey(ch);
    }

    private static TreeSet<Character> createTreeSet(String in) {
        TreeSet<Character> out = new TreeSet<Character>();
        for(int i = 0; i < in.length(); i++) {
            out.add(in.charAt(i));
        }
        return out;
    }

    private static final TreeSet<Character> gDelimiterChars = createTreeSet("#%*=\\{}<>@$+/()\"&^_|[]~`");
    /**
     * Read only by isSpaceChar.
     */
    private static final TreeSet<Character> gSpaceChars = createTreeSet(" \t\r\n");

    private static final SparseCharArray gToUpperCaseMap = new SparseCharArray(
        "qwertyuiopasdfghjkl;zxcvbnm,.'", "QWERTYUIOPASDFGHJKL:ZXCVBNM!-?"
    );

    private static final SparseCharArray gToLowerCaseMap = new SparseCharArray(
        "QWERTYUIOPASDFGHJKL:ZXCVBNM!-?", "qwertyuiopasdfghjkl;zxcvbnm,.'"
    );

    /**
     * The second string is the first rotated by ten characters.
     */
    private static final SparseCharArray gSymShiftCycleMap = new SparseCharArray(
        "÷°±µ‰¼½¾•·©®™≈§†–—¶…",
        "©®™≈§†–—¶…÷°±µ‰¼½¾•·"
    );

    private static final SparseCharArray gCycleSym = new SparseCharArray(
        "@+*^1qazQAZ\" $ ` 2 w s x W S X#%&3edcEDC=_~4rfvRFV /\\ |5tgbTGB({[6yhnYHN)}]7ujmUJM,!<8ikIK.->9olOL;?':0pP",
        "+*^@@@@@@@@ $ `\"\"\"\"\"\"\"\"%&########_~========\\ | ////////{[((((((((}]))))))))!<,,,,,,->......?':;;;;",
        true
    );

    /**
     * Built from the same first string as gCycleSym; gCyclePre and gCyclePreRev also share one
     * first string.
     */
    private static final SparseCharArray gCycleSymRev = new SparseCharArray(
        "@+*^1qazQAZ\" $ ` 2 w s x W S X#%&3edcEDC=_~4rfvRFV /\\ |5tgbTGB({[6yhnYHN)}]7ujmUJM,!<8ikIK.->9olOL;?':0pP",
        "^@+*^^^^^^^ `\" $ ` ` ` ` ` ` `&#%&&&&&&&~=_~~~~~~~ | /\\|||||||[({[[[[[[[])}]]]]]]]<,!<<<<<>.->>>>>:;?':::",
        true
    );

    private static final SparseCharArray gCycleNum = new SparseCharArray(
        "1@+*^qazQAZ2\"$`wsxWSX3#%&edcEDC4=_~rfvRFV5/\\|tgbTGB6({[yhnYHN7)}]ujmUJM8<ikIK,!9>olOL.-0pP;?':",
        "111111111112 2222222223333333333444444444455 555555556666666666777777777788888888999999990000000",
        true
    );

    private static final SparseCharArray gCyclePre = new SparseCharArray(
        "qazQAZ@+*^1wsxWSX\"$`2edcEDC#%&3rfvRFV=_~4tgbTGB/\\|5yhnYHN({[6ujmUJM)}]7ik,IK!<8ol.OL->9p;'P:?0",
        "azqAZQqqqqqsxwSXW wwwwdceDCEeeeefvrFVRrrrrgbtGBTt ttthnyHNYyyyyjmuJMUuuuuk,iK!Iiil.oL-Ooo;'p:?Pp",
        true
    );

    private static final SparseCharArray gCyclePreRev = new SparseCharArray(
        "qazQAZ@+*^1wsxWSX\"$`2edcEDC#%&3rfvRFV=_~4tgbTGB/\\|5yhnYHN({[6ujmUJM)}]7ik,IK!<8ol.OL->9p;'P:?0",
        "zqaZQAzzzzzxwsXWS xxxxcedCEDccccvrfVRFffffbtgBTGb bbbnyhNYHnnnnmujMUJmmmm,ik!IK,,.ol-OL..'p;?P:'",
        true
    );

    /**
     * Together with abstract, this private constructor keeps the class from being instantiated.
     */
    private CycleCharacter() {
    }
}
