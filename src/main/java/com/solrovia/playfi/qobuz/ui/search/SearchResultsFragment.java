/*
 * Loads combined search results for one query into a multi-section list through
 * AbsMultiSectionFragment. onCreate takes the query from the fragment arguments. It is then saved
 * and restored with the result set under "SearchQuery", attached to the loader config in
 * getTaskConfig, and shown quoted as the title. loadDataSet runs the search on QobuzApi and wraps
 * the result in a new MultiSectionDataSet.
 */
package com.solrovia.playfi.qobuz.ui.search;

import android.os.Bundle;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.qobuz.ui.widgets.AbsMultiSectionFragment;
import com.solrovia.playfi.qobuz.ui.widgets.LoaderParams;
import com.solrovia.playfi.sdk.qobuz.MultiSectionDataSet;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.polk.playfi.R;

/**
 * A {@link com.solrovia.playfi.qobuz.ui.widgets.AbsMultiSectionFragment} subclass for displaying search results.
 *
 * @see com.solrovia.playfi.qobuz.ui.widgets.AbsMultiSectionFragment
 */
public class SearchResultsFragment extends AbsMultiSectionFragment {

    private String searchQuery;

    @Override
    protected String getLogTag() {
        return "QobuzSearchResultFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.log(logTag, "onCreate [" + this + "]");
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if (args != null) {
            // Stays null when no arguments are given; restoreResultSet can replace it afterwards.
            searchQuery = args.getString("com.solrovia.playfi.qobuz.extra.search_query");
        }
    }

    @Override
    public String getSearchQuery() {
        return searchQuery;
    }

    @Override
    protected void saveResultSet(Bundle savedState, String parentLoggingTag) {
        // Written under the same key that restoreResultSet reads, before the base class saves its
        // own state into the bundle.
        savedState.putString("SearchQuery", searchQuery);
        super.saveResultSet(savedState, parentLoggingTag);
    }

    @Override
    protected void restoreResultSet(Bundle savedState, String parentLoggingTag) {
        searchQuery = savedState.getString("SearchQuery");
        super.restoreResultSet(savedState, parentLoggingTag);
    }

    @Override
    protected int getEmptyMessageResId() {
        return R.string.No_Results_Found_For_Your_Search;
    }

    @Override
    public MultiSectionDataSet loadDataSet(QobuzApi qobuz, int offset, int limit, Object params) throws QobuzException {
        MultiSectionDataSet multiSectionDataSet = new MultiSectionDataSet();
        if (params instanceof Bundle) {
            Bundle bundle = (Bundle) params;
            // A Bundle config must carry the query under the same extra key that onCreate reads
            // from the fragment arguments; the whole search result becomes the search section of
            // the data set.
            multiSectionDataSet.setSearchDataSet(qobuz.search(bundle.getString("com.solrovia.playfi.qobuz.extra.search_query"), offset, limit));
        } else {
            // Any other config is turned into text; a null config becomes the string "null"
            // through String.valueOf.
            multiSectionDataSet.setSearchDataSet(qobuz.search(String.valueOf(params), offset, limit));
        }

        return multiSectionDataSet;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.qobuz.search_result_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qobuz.search_result_fail";
    }

    @Override
    protected CharSequence getTitle() {
        return "\"" + searchQuery + "\"";
    }

    @Override
    protected Object getTaskConfig() {
        // Assumes the base class config is a LoaderParams; any other type makes this cast throw
        // ClassCastException.
        LoaderParams linkData = (LoaderParams) super.getTaskConfig();
        linkData.setSearchQuery(searchQuery);
        return linkData;
    }

    @Override
    protected boolean showsPlaylists() {
        return true;
    }


}
