/*
 * Lists favorite shows and episodes in two sections, each with a header, from the EpisodeResultSet
 * returned by getFavoriteShows. Show rows are built here, while episode rows come from
 * AbsEpisodeFragment's buildItems. Selecting a show asks the enclosing FavoritesMainFragment to
 * open either show details or now-playing details, chosen by the row's label. A click on an item
 * view broadcasts a request for a removal dialog. The receiver registered in onActivityCreated
 * clears resultSet and reloads the list when a removal succeeds.
 */
package com.solrovia.playfi.siriusxm.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.solrovia.playfi.sdk.siriusxm.EpisodeResultSet;
import com.solrovia.playfi.sdk.siriusxm.Show;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmEpisode;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.siriusxm.dialog.SiriusXmDialogFragment;
import com.solrovia.playfi.siriusxm.base.AbsEpisodeFragment;
import com.solrovia.playfi.siriusxm.base.ShowEpisodeInfo;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that is responsible for displaying favorite shows and episodes.  This fragment displays favorited shows and
 * episodes in 2 groups.  User has the ability to browse to show details and to remove shows/episodes as favorite.
 *
 * @see AbsEpisodeFragment
 */
public class FavoriteShowsFragment extends AbsEpisodeFragment {
    /**
     * Registered in onActivityCreated and unregistered in onDestroyView.
     */
    private BroadcastReceiver favoriteShowsReceiver;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.siriusxm.remove_favorite_show_success");
        favoriteShowsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The filter holds this one action, so other broadcasts do not reach this check.
                if (action.equals("com.solrovia.playfi.siriusxm.remove_favorite_show_success")) {
                    // Drop the cached result set so the list is fetched again
                    resultSet = null;
                    // resultSet is cleared first so that the reload fetches the list again.
                    reloadListView();
                }
            }
        };
        getBroadcastManager().registerReceiver(favoriteShowsReceiver, filter);
    }

    @Override
    protected boolean getPageChangeListener() {
        return false;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.siriusxm.favorite_shows_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.siriusxm.favorite_shows_failure";
    }

    @Override
    protected String getLogTag() {
        return "SiriusXmFavoriteShowsFragment";
    }

    @Override
    protected EpisodeResultSet fetchResultSet() {
        return SiriusXmService.getInstance().getFavoriteShows();
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View itemView, int position, long itemId, ListItemData
            listItemData) {
        // Rows whose payload is null or not a Show, such as episode rows, go to the base class
        // handling.
        if (listItemData.getPayload() == null || !(listItemData.getPayload() instanceof Show)) {
            super.onItemSelected(parent, itemView, position, itemId, listItemData);
        } else {
            Show show = (Show) listItemData.getPayload();
            // Acts only when the grandparent fragment is a FavoritesMainFragment; otherwise
            // selecting a show does nothing.
            if (getParentFragment() != null && getParentFragment().getParentFragment() != null
                    && getParentFragment().getParentFragment() instanceof FavoritesMainFragment) {
                // Relies on buildItems putting the Now_Playing string into the label of a show
                // that has a playing episode.
                if (listItemData.getLabel().contains(getString(R.string.Now_Playing))) {
                    List<SiriusXmEpisode> episodes = show.getEpisodes();
                    SiriusXmEpisode nowPlayingEpisode = null;
                    // Takes the first episode flagged as now playing; if none is flagged,
                    // nowPlayingEpisode stays null and is passed on as null.
                    for (int i = 0; i < episodes.size(); i++) {
                        if (episodes.get(i).getNowPlaying()) {
                            nowPlayingEpisode = episodes.get(i);
                            break;
                        }
                    }
                    ShowEpisodeInfo showEpisodeInfo = new ShowEpisodeInfo(nowPlayingEpisode, show);
                    ((FavoritesMainFragment) getParentFragment().getParentFragment()).showNowPlayingDetails
                            (showEpisodeInfo);
                } else {
                    ((FavoritesMainFragment) getParentFragment().getParentFragment()).showShowDetails(show);
                }
            }
        }
    }

    @Override
    protected List<ListItemData> buildItems(Object result) {
        List<ListItemData> items = new ArrayList<>();
        if (result != null) {
            EpisodeResultSet episodeResultSet = (EpisodeResultSet) result;
            List<Show> shows = episodeResultSet.getShows();
            List<SiriusXmEpisode> episodes = episodeResultSet.getEpisodes();
            int showCount = shows != null ? shows.size() : 0;
            int episodeCount = episodes != null ? episodes.size() : 0;

            // The Shows header is added only when at least one show exists.
            if (showCount > 0) {
                ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                listItem.setTitle(getResources().getString(R.string.Shows).toUpperCase(Locale.getDefault()));
                listItem.setEnabled(false);
                items.add(listItem);
            }

            for (int i = 0; i < showCount; i++) {
                Show show = shows.get(i);
                // Null shows are skipped without a row.
                if (show != null) {
                    // Check whether the show has an episode that is now playing
                    boolean isNowPlayingEpisode = false;
                    // A show with a null episode list counts as not playing.
                    if (show.getEpisodes() != null) {
                        List<SiriusXmEpisode> indexEpisodes = show.getEpisodes();
                        for (int j = 0; j < indexEpisodes.size(); j++) {
                            if (indexEpisodes.get(j).getNowPlaying()) {
                                isNowPlayingEpisode = true;
                                break;
                            }
                        }
                    }

                    ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_CONTEXT_MENU);
                    listItem.setTitle(show.getTitle());
                    // The plural form is chosen from getTotalEpisodes, which is also the number
                    // substituted into the text.
                    String episodeCountString = getResources().getQuantityString(R.plurals
                            .SiriusXm_On_Demand_Episodes, Integer.valueOf(show.getTotalEpisodes()),
                            show.getTotalEpisodes());
                    if (isNowPlayingEpisode) {
                        // A playing show's label replaces the episode count with "1 " followed by
                        // the Now_Playing string, which onItemSelected then looks for.
                        listItem.setLabel("1 " + getString(R.string.Now_Playing));
                    } else {
                        listItem.setLabel(episodeCountString);
                    }
                    // The Show payload is what routes this row to the show branch of
                    // onItemSelected.
                    listItem.setPayload(show);
                    items.add(listItem);
                }
            }

            if (episodeCount > 0) {
                ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                listItem.setTitle(getResources().getString(R.string.Episode).toUpperCase(Locale.getDefault()));
                listItem.setEnabled(false);
                items.add(listItem);
                // Episode rows come from the base class, built from the same result, and follow
                // their header only when at least one episode exists.
                items.addAll(super.buildItems(result));
            }
        }
        return items;
    }

    @Override
    protected boolean showsAirDate() {
        return true;
    }

    @Override
    protected void onItemViewClick(View v, ListItemData data, int position) {
        // An episode payload is wrapped with its episode and a null show, and a Show payload with
        // a null episode; any other payload sends a null showEpisodeInfo.
        ShowEpisodeInfo showEpisodeInfo = null;
        if (data.getPayload() instanceof ShowEpisodeInfo) {
            showEpisodeInfo = new ShowEpisodeInfo(((ShowEpisodeInfo) data.getPayload()).getEpisode(), null);
        } else if (data.getPayload() instanceof Show) {
            showEpisodeInfo = new ShowEpisodeInfo(null, ((Show) data.getPayload()));
        }
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.siriusxm.generic_dialog_fragment");
        intent.putExtra("com.solrovia.playfi.siriusxm.dialog_type", SiriusXmDialogFragment.DialogType
                .REMOVE_FROM_FAVORITE.ordinal());
        intent.putExtra("com.solrovia.playfi.siriusxm.show_episode_info", showEpisodeInfo);
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getBroadcastManager().unregisterReceiver(favoriteShowsReceiver);
    }
}
