/*
 * Maps chars to chars, built from two strings that are paired position by position, optionally
 * skipping spaces in each string independently.
 */
package com.evvivel.inputmethod.tio;

import android.util.SparseIntArray;

/**
 * Efficiently stores char-char pairs. 
 *
 */
class SparseCharArray {
    private final SparseIntArray mMap = new SparseIntArray();

    /**
     * With ignoreSpaces, keys "a b" and values "xy" pair a with x and b with y. Non-space
     * characters left over on either side mean the counts differ, and the constructor throws
     * IllegalArgumentException. A repeated key keeps its last value.
     */
    SparseCharArray(String keys, String values, boolean ignoreSpaces) {
        int iKeys = 0;
        int iValues = 0;
        while (iKeys < keys.length() && iValues < values.length()) {
            if (ignoreSpaces) {
                if (keys.charAt(iKeys) == ' ') {
                    iKeys++;
                    continue;
                }
                if (values.charAt(iValues) == ' ') {
                    iValues++;
                    continue;
                }
            }
            mMap.put(keys.charAt(iKeys), values.charAt(iValues));
            iKeys++;
            iValues++;
        }
        while (ignoreSpaces && iKeys < keys.length() && keys.charAt(iKeys) == ' ') {
            iKeys++;
        }
        while (ignoreSpaces && iValues < values.length() && values.charAt(iValues) == ' ') {
            iValues++;
        }
        if (iKeys != keys.length() || iValues != values.length()) {
            throw new IllegalArgumentException();
        }
    }

    SparseCharArray(String keys, String values) {
        this(keys, values, false);
    }
    
    char get(char c) {
        return (char) mMap.get(c);
    }

    /**
     * Unmapped keys read as 0, so a key mapped to the char 0 also counts as absent.
     */
    boolean containsKey(char c) {
        return mMap.get(c) != 0;
    }
}
