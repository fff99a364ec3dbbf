/*
 * Holds a list of charts as one array, null until set.
 */
package com.solrovia.playfi.sdk.juke;

/**
 * A list of charts.
 */
public class ChartDataSet extends JukeResource {

    private Chart[] mCharts;

    public Chart[] getCharts() {
        return mCharts;
    }

    public void setCharts(Chart[] mCharts) {
        this.mCharts = mCharts;
    }
}
