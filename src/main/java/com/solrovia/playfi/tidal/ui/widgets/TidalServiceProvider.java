package com.solrovia.playfi.tidal.ui.widgets;

/**
 * What a list screen's background load needs: the screen that fetches a page, and the argument
 * the screen gave for it (a query, an id, a genre or a bundle of them).
 */
public class TidalServiceProvider {

    private ListPageFetcher pageFetcher;
    private TrackPageFetcher fetcher;
    private Object argument;

    public ListPageFetcher getPageFetcher() {
        return pageFetcher;
    }

    public void setPageFetcher(ListPageFetcher pageFetcher) {
        this.pageFetcher = pageFetcher;
    }

    public TrackPageFetcher getFetcher() {
        return fetcher;
    }

    public void setFetcher(TrackPageFetcher fetcher) {
        this.fetcher = fetcher;
    }

    public Object getFetchArgument() {
        return argument;
    }

    public Object getExtras() {
        return argument;
    }

    public void setArgument(Object argument) {
        this.argument = argument;
    }

    public void setExtras(Object extras) {
        setArgument(extras);
    }

    public void setExtraParam(Object extraParam) {
        setArgument(extraParam);
    }

    public void setData(Object data) {
        setArgument(data);
    }

    public void setSearchQuery(String query) {
        setArgument(query);
    }
}
