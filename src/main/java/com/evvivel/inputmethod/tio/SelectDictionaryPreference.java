/*
 * A ListPreference for choosing a dictionary that adds no behaviour of its own, only two
 * constructors that forward to ListPreference.
 */
package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * List preference for selecting a dictionary.
 */
public class SelectDictionaryPreference extends ListPreference {
    public SelectDictionaryPreference(Context context) {
        super(context);
    }

    public SelectDictionaryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
