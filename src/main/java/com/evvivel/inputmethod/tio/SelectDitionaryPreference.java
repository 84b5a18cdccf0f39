package com.evvivel.inputmethod.tio;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * List preference for selecting a dictionary.
 */
public class SelectDitionaryPreference extends ListPreference {
    /**
     * Constructors only forward to ListPreference, which does the list handling.
     */
    public SelectDitionaryPreference(Context context) {
        super(context);
    }

    public SelectDitionaryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
