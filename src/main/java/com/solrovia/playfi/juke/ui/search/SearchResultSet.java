/*
 * Wraps a list of search terms in a Serializable object. The history screen can replace the whole
 * list or append a term built from a query string.
 */
package com.solrovia.playfi.juke.ui.search;

import com.solrovia.playfi.sdk.juke.JukeSearchTerm;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The searches of the search history screen.
 */
class SearchResultSet implements Serializable {

    /**
     * Not final, because setTerms swaps in the caller's own list and addTerm then appends to that
     * list.
     */
    private ArrayList<JukeSearchTerm> terms;

    /**
     * The capacity only presizes the list; it does not cap how many terms can be added.
     */
    SearchResultSet(int capacity) {
        terms = new ArrayList<>(capacity);
    }

    ArrayList<JukeSearchTerm> getTerms() {
        return terms;
    }

    void setTerms(ArrayList<JukeSearchTerm> terms) {
        this.terms = terms;
    }

    /** Appends a search of that term. */
    void addTerm(String query) {
        JukeSearchTerm term = new JukeSearchTerm();
        term.setSearchTerm(query);
        terms.add(term);
    }
}
