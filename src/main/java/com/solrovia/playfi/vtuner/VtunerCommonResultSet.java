package com.solrovia.playfi.vtuner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One loaded vTuner list (directories, stations, podcasts, episodes) as the list screens pass it
 * on in intents and saved state.
 */
public class VtunerCommonResultSet implements Serializable {
    private static final long serialVersionUID = 6410836513129207732L;

    private ArrayList<Object> items = new ArrayList<>();

    public ArrayList<Object> getItems() {
        return items;
    }

    public void setItems(List<Object> items) {
        this.items = items == null ? new ArrayList<Object>() : new ArrayList<>(items);
    }

    public List<?> getResults() {
        return items;
    }
}
