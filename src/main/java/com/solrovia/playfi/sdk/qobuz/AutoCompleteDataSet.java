/*
 * Keeps the suggestion array it was built with and returns that same array, so any later change a
 * caller makes to it shows through.
 */
package com.solrovia.playfi.sdk.qobuz;

import java.io.Serializable;

/**
 * The suggestions for a search query.
 */
public class AutoCompleteDataSet implements Serializable {

    private final AutoComplete[] autocomplete;

    public AutoCompleteDataSet(AutoComplete[] autocomplete) {
        this.autocomplete = autocomplete;
    }

    public AutoComplete[] getAutocomplete() {
        return autocomplete;
    }
}
