package com.solrovia.playfi.sdk.deezer;

import java.io.Serializable;
import java.util.List;

/**
 * A genre of radio channels (web API radio/genres).
 */
public class RadioCategory implements Serializable {
    private String title;
    private List<Radio> radios;

    public String getRadioCategoryTitle() {
        return title;
    }

    public List<Radio> getListOfRadios() {
        return radios;
    }
}
