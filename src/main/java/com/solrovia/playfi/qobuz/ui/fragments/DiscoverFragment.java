package com.solrovia.playfi.qobuz.ui.fragments;

import com.solrovia.playfi.qobuz.ui.widgets.AbsMultiSectionFragment;
import com.solrovia.playfi.sdk.qobuz.MultiSectionDataSet;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.polk.playfi.R;

/**
 * The fragment that corresponds to the "Discover" category on the Main Menu.
 */
public class DiscoverFragment extends AbsMultiSectionFragment {

    /**
     * Retrieves the discover data for this screen from the Qobuz API.
     *
     * @param api        An instance of {@link QobuzApi} used to retrieve the data.
     * @param offset     The offset of the data to return.
     * @param limit      The amount of data to return.
     * @param taskConfig Not used by this screen.
     * @return A {@link MultiSectionDataSet} of information to be displayed on this page.
     * @throws QobuzException if the data could not be retrieved
     */
    @Override
    public MultiSectionDataSet loadDataSet(QobuzApi api, int offset, int limit, Object taskConfig) throws QobuzException {
        // Only the discover part of the set is filled; taskConfig is ignored and offset and limit
        // pass straight through.
        MultiSectionDataSet dataSet = new MultiSectionDataSet();
        dataSet.setDiscoverDataSet(api.getDiscoverAlbums(offset, limit));
        return dataSet;
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Juke_Discover);
    }

    @Override
    protected String getLogTag() {
        return "DiscoverFragment";
    }

    @Override
    protected String getMoreDataAction() {
        // The broadcast action for a successful load; it must differ from the failure action
        // below.
        return "com.solrovia.playfi.qobuz.discover_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // The broadcast action for a failed load.
        return "com.solrovia.playfi.qobuz.discover_fail";
    }

}
