/*
 * Holds one immutable entry of the AOT data: the trigger word, the suggestion shown for it, its
 * target position in the list, and whether case follows the input.
 */
package com.evvivel.inputmethod.tio;

import java.util.Comparator;

class AotItem {
    final String trigger;
    final String suggestion;
    final int position;
    final boolean fixCaps;

    static final Comparator<AotItem> comparator = new Comparator<AotItem>(){
        public final int compare(AotItem a, AotItem b) {
            // Orders items by ascending position, so Aot sorts each list with position 1 before
            // position 3.
            return a.position - b.position;
        }
    };

    AotItem(String trigger, String suggestion, int position, boolean fixCaps){
        this.trigger = trigger;
        this.suggestion = suggestion;
        this.position = position;
        this.fixCaps = fixCaps;
    }
}
