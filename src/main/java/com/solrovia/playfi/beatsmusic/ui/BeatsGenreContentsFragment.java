/*
 * Shows the playlists of one genre as a paged, single-tab list with a header built from the
 * fragment arguments, and handles a per-row popup for rating them. onCreate copies the genre id,
 * name, playlist count, subscriber count and search flag from the arguments for the header, art,
 * menu and search getters. createTask builds a GenrePlaylistLoadTask for each offset and size,
 * which fetches in the background and broadcasts a success or failure action. For rows whose
 * payload is a UserPlaylistsFragment.PlaylistItem, onPopupMenuShown asks controller for the
 * current rating and onPopupMenuItemClick sends a new like or dislike through controller.
 */
package com.solrovia.playfi.beatsmusic.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.solrovia.playfi.beatsmusic.ui.playlists.BaseSearchMenuFragment;
import com.solrovia.playfi.beatsmusic.ui.playlists.UserPlaylistsFragment;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMood;
import com.solrovia.playfi.sdk.beatsmusic.BeatsPlaylistResultSet;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

public class BeatsGenreContentsFragment extends BaseSearchMenuFragment {

    private static int pageSize = 20;

    private String genreId;

    private String genreName;
    
    private int playlistCount;

    private int totalSubscribers;

    private boolean searchDisabled;

    @Override
    protected String getLogTag() {
        return "BeatsGenreContentsFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A missing key gives null for the strings and 0 for both counts; the counts are shown
        // as-is in the header.
        genreId = args.getString("com.solrovia.playfi.beatsmusic.extra.genre_id");
        genreName = args.getString("com.solrovia.playfi.beatsmusic.extra.genre_name");
        playlistCount = args.getInt("com.solrovia.playfi.beatsmusic.extra.playlist_count");
        totalSubscribers = args.getInt("com.solrovia.playfi.beatsmusic.extra.total_subscribers");
        searchDisabled = args.getBoolean("com.solrovia.playfi.beatsmusic.extra.search_disabled");
    }

    @Override
    protected boolean shouldShowSingleTab() {
        return true;
    }

    @Override
    protected String getHeaderText1() {
        return genreName;
    }

    @Override
    protected String getHeaderText2() {
        return playlistCount + " " + getResources().getString(R.string.Playlists);
    }

    @Override
    protected String getHeaderText3() {
        // For 1500 subscribers this reads 1500, a space and the followers string; no number
        // formatting is applied.
        return totalSubscribers + " " + getResources().getString(R.string.Beats_Followers);
    }

    @Override
    protected String getOffscreenLimit() {
        return BeatsImageUrls.getImageUrl(genreId, BeatsImageUrls.ArtType.TYPE_GENRE);
    }

    @Override
    protected String getHeaderBackgroundArtUrl() {
        return BeatsImageUrls.getBackgroundArtUrl(genreId, BeatsImageUrls.ArtType.TYPE_GENRE);
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_FindIt;
    }

    @Override
    protected int getPagerAdapter() {
        return pageSize;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int pageSize) {
        return new GenrePlaylistLoadTask(offset, pageSize);
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.beatsmusic.genre_playlist_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.beatsmusic.genre_playlist_success";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Genre);
    }

    @Override
    protected int getMenuResId() {
        // -1 when search is off; isSearchEnabled reports the same flag inverted, so the menu and
        // search state stay in step.
        return searchDisabled ? -1 : R.menu.generic_collapse_search_menu;
    }

    @Override
    protected int getItemMenuResId() {
        return R.menu.beatsmusic_subscribed_playlist_list_item_menu;
    }

    @Override
    protected boolean isSearchEnabled() {
        return !searchDisabled;
    }

    /**
     * Runs as the popup opens. Like, dislike, subscribe and add-to-playlist all start disabled,
     * and only like and dislike are handed to controller.toggleRating, so this method leaves the
     * other two disabled. Rows without a PlaylistItem payload get no changes.
     */
    @Override
    protected void onPopupMenuShown(PopupMenu menu, ListItemData dataItem, int dataPosition) {
        Object payload = dataItem.getPayload();
        if (payload instanceof UserPlaylistsFragment.PlaylistItem) {
            UserPlaylistsFragment.PlaylistItem item = (UserPlaylistsFragment.PlaylistItem) payload;

            // findItem returns null when the menu lacks this id, so the resource from
            // getItemMenuResId must contain all four ids used here.
            final MenuItem likeItem = menu.getMenu().findItem(R.id.like);
            likeItem.setEnabled(false);

            final MenuItem dislikeItem = menu.getMenu().findItem(R.id.dislike);
            dislikeItem.setEnabled(false);

            final MenuItem subscribeToPlaylist = menu.getMenu().findItem(R.id.subscribeToPlaylist);
            subscribeToPlaylist.setEnabled(false);

            final MenuItem addToPlaylist = menu.getMenu().findItem(R.id.addToPlaylist);
            addToPlaylist.setEnabled(false);

            controller.toggleRating(item.getPlaylistId(), likeItem, dislikeItem);
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu menu, MenuItem item, ListItemData dataItem, int dataPosition) {
        Object payload = dataItem.getPayload();
        if (payload instanceof UserPlaylistsFragment.PlaylistItem) {
            UserPlaylistsFragment.PlaylistItem playlistItem = (UserPlaylistsFragment.PlaylistItem) payload;
            String playlistId = playlistItem.getPlaylistId();

            final MenuItem likeItem = menu.getMenu().findItem(R.id.like);
            final MenuItem dislikeItem = menu.getMenu().findItem(R.id.dislike);

            // true marks like and dislike as handled; add-to-playlist and any other id return
            // false, as does a row whose payload is not a PlaylistItem.
            switch (item.getItemId()) {
                case R.id.like:
                    controller.setRating(playlistId, likeItem, dislikeItem, true);
                    return true;

                case R.id.dislike:
                    controller.setRating(playlistId, likeItem, dislikeItem, false);
                    return true;

                case R.id.addToPlaylist:
                    return false;
            }
        }

        return false;
    }

    /**
     * Loads one page of a genre's playlists through api.getSearchAlbums with the genre id, offset
     * and limit; resultSet is written in the background and read in handleResult.
     */
    private class GenrePlaylistLoadTask extends DefaultPriorityAsyncTask<Void, Void, BeatsResult> {

        private int offset;

        private int limit;

        private BeatsPlaylistResultSet resultSet;

        GenrePlaylistLoadTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected BeatsResult doInBackground(Void... args) {
            BeatsResult result = BeatsResult.SUCCESS;
            try {
                resultSet = api.getSearchAlbums(genreId, offset, limit);
            } catch (BeatsException e) {
                // The exception's result code replaces SUCCESS, which routes handleResult to the
                // failure broadcast and keeps it from reading the null resultSet.
                result = e.getResult();
            }
            return result;
        }

        @Override
        protected void onPostExecute(BeatsResult result) {
            handleResult(result);
        }

        protected void handleResult(BeatsResult result) {
            if (result == BeatsResult.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", resultSet);
                BeatsMood[] playlists = resultSet.getPlaylists();
                int playlistCount = playlists != null ? playlists.length : 0;
                // NoMoreData is true only when count plus offset equals the total exactly: offset
                // 40 with 15 playlists and a total of 55 gives true, while the same page with a
                // total of 60 gives false. A null playlist array counts as 0.
                intent.putExtra("NoMoreData", (playlistCount + resultSet.getOffset() == resultSet.getTotal()));
                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent errorIntent = new Intent();
                errorIntent.setAction(shouldShowActionBar());
                // The receiver of the failure action gets the BeatsResult under error_code.
                errorIntent.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(errorIntent);
            }
        }
    }

}
