/*
 * Wraps the stations array from one answer, with the inherited links and ETag.
 */
package com.solrovia.playfi.sdk.juke;

/**
 * A list of radio stations.
 */
public class RadioDataSet extends JukeResource {

    private Radio[] mRadios;

    public Radio[] getRadios() {
        return mRadios;
    }

    public void setRadios(Radio[] mRadios) {
        this.mRadios = mRadios;
    }
}
