/*
 * Feeds the shared episode-list base with the service's featured-show browse results, with
 * isPlayableOnly set to true, and names its own success and failure broadcast actions.
 */
package com.solrovia.playfi.siriusxm.shows;

import com.solrovia.playfi.sdk.siriusxm.ApiConstants;
import com.solrovia.playfi.sdk.siriusxm.EpisodeResultSet;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmException;
import com.solrovia.playfi.siriusxm.base.AbsEpisodeFragment;

public class OnDemandEpisodeListFragment extends AbsEpisodeFragment {

    @Override
    protected boolean isPlayableOnly() {
        return true;
    }

    @Override
    protected EpisodeResultSet fetchResultSet() throws SiriusXmException {
        // Each call passes the same fixed arguments, so repeated fetches request the same results.
        return sxmManager.getBrowseResults(ApiConstants.ShowQueryType.FEATURED_SHOW, 0, 20);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.siriusxm.on_demand_episode_list_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.siriusxm.on_demand_episode_list_failure";
    }
}
