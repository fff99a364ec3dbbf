package com.solrovia.playfi.sdk.deezer;

import java.util.List;

/**
 * A page of radios.
 */
public class DeezerRadio extends PagedDataSet {
    private List<Radio> radios;
    private long contentId;
    private String title;
    private int page;

    /** The id of the genre the radios are of. */
    public long getContentId() {
        return contentId;
    }

    public void setContentId(long contentId) {
        this.contentId = contentId;
    }

    /** The genre's title. */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The page of the list these radios are. */
    public void setPage(int page) {
        this.page = page;
    }

    public List<Radio> getRadios() {
        return radios;
    }

    public void setRadios(List<Radio> radios) {
        this.radios = radios;
    }
}
