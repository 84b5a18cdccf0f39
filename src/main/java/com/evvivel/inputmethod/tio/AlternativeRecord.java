package com.evvivel.inputmethod.tio;

/**
 * Complex alternative suggestions. An auto-complete string may appear for an
 * alternative.
 */
class AlternativeRecord {
    final String suggestion;
    final String autoComplete;
    final String triggerWord;

    /** 
     * Construct with a String containing the suggestion with the autocomplete 
     * string attached.
     */
    AlternativeRecord(String suggestion, String suggestionWithAc) {
        // The auto-complete is the part of suggestionWithAc after suggestion; "hel" with "hello"
        // gives "lo". An empty suggestionWithAc gives an empty auto-complete.
        assert suggestionWithAc.startsWith(suggestion);
        this.triggerWord = suggestion;
        this.suggestion = suggestion;
        this.autoComplete = suggestionWithAc.length() > 0 ? suggestionWithAc.substring(suggestion.length()) : "";
    }

    /**
     *  Construct a suggestion without autocomplete string
     */
    AlternativeRecord(String altAndAuto) {
        this.triggerWord = altAndAuto;
        this.suggestion = altAndAuto;
        this.autoComplete = "";
    }

    /**
     * Construct with AOT item.
     */
    AlternativeRecord(AotItem aotItem) {
        this.triggerWord = aotItem.trigger;
        this.suggestion = aotItem.suggestion;
        this.autoComplete = "";
    }

    /**
     * @return the suggestion with autocomplete string.
     */
    String getSuggestionWithAc() {
        // String.valueOf turns a null suggestion into the text "null" instead of throwing.
        return new StringBuilder(String.valueOf(suggestion)).append(autoComplete).toString();
    }
    
    /**
     * @return {@code true} if a non-trivial auto complete string exists.
     * Otherwise, {@code false} is returned. 
     */
    boolean hasAutoComplete() {
        return autoComplete.length() > 0;
    }
}
