/*
 * Shows the tracks of one playlist page by page under a header built from the fragment arguments.
 * onCreate reads the playlist id, name, track and follower counts, duration and a search flag, and
 * the header, art URL, title and menu getters format these values. createTask returns a loader
 * that fetches the tracks at a given offset and limit. The loader then broadcasts either the
 * success action, with the page and a NoMoreData flag, or the failure action, with the error code;
 * both action names come from getMoreDataAction and shouldShowActionBar.
 */
package com.solrovia.playfi.beatsmusic.ui;

import android.content.Intent;
import android.os.Bundle;

import com.solrovia.playfi.beatsmusic.ui.library.SearchMenuFragment;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsPlaylistService;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.sdk.beatsmusic.BeatsTrack3;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

public class PlaylistContentsFragment2 extends SearchMenuFragment {

    @Override
    protected String getLogTag() {
        return "BeatsPlaylistContentsFragment";
    }

    /**
     * Number of tracks requested per page, exposed through getPagerAdapter.
     */
    private static int pageSize = 20;
    private String playlistId;
    private String playlistName;
    private int trackCount;
    private int subscriberCount;
    private String duration;
    private boolean searchDisabled;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Arguments must be set before onCreate; a missing key leaves null for strings, 0 for
        // counts and false for the search flag, so search stays enabled by default.
        Bundle arguments = getArguments();

        playlistId = arguments.getString("com.solrovia.playfi.beatsmusic.extra.playlist_id");
        playlistName = arguments.getString("com.solrovia.playfi.beatsmusic.extra.playlist_name");
        trackCount = arguments.getInt("com.solrovia.playfi.beatsmusic.extra.total_tracks");
        subscriberCount = arguments.getInt("com.solrovia.playfi.beatsmusic.extra.total_subscribers");
        duration = arguments.getString("com.solrovia.playfi.beatsmusic.extra.duration_hhmmss");
        searchDisabled = arguments.getBoolean("com.solrovia.playfi.beatsmusic.extra.search_disabled");
    }

    @Override
    protected boolean shouldShowSingleTab() {
        return true;
    }

    @Override
    protected String getHeaderText1() {
        return playlistName;
    }

    @Override
    protected String getHeaderText2() {
        // For 12 tracks and duration 00:45:10 this yields 12, a space, the Songs string, a dash
        // and 00:45:10.
        return trackCount + " " + getResources().getString(R.string.Songs) + " - " + duration;
    }

    @Override
    protected String getHeaderText3() {
        return subscriberCount + " " + getResources().getString(R.string.Beats_Followers);
    }

    @Override
    protected String getOffscreenLimit() {
        return BeatsImageUrls.getImageUrl(playlistId, BeatsImageUrls.ArtType.TYPE_PLAYLIST);
    }

    @Override
    protected String getHeaderBackgroundArtUrl() {
        return BeatsImageUrls.getBackgroundArtUrl(playlistId, BeatsImageUrls.ArtType.TYPE_PLAYLIST);
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Beats_Playlist);
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_MyPlaylists;
    }

    @Override
    protected int getPagerAdapter() {
        return pageSize;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        return new PlaylistPageLoader(offset, limit);
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.beatsmusic.user_playlist_track_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.beatsmusic.user_playlist_track_success";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected int getMenuResId() {
        // Returns -1 instead of a menu resource when the arguments set search_disabled.
        return searchDisabled ? -1 : R.menu.generic_collapse_search_menu;
    }

    private class PlaylistPageLoader extends DefaultPriorityAsyncTask {
        /**
         * Written by fetchPage and read by publishResult, which runs after it through
         * onPostExecute; it stays null if the fetch threw.
         */
        private BeatsPlaylistService page;
        private int offset;
        private int limit;

        PlaylistPageLoader(int offset, int limit){
            this.offset = offset;
            this.limit = limit;
        }

        protected BeatsResult fetchPage(Void... params) {
            BeatsResult result = BeatsResult.SUCCESS;

            try {
                // On a BeatsException the exception's result replaces SUCCESS and page is left
                // unassigned.
                page = client.getTracksPaged(playlistId, offset, limit);
            } catch (BeatsException e) {
                result = e.getResult();
            }

            return result;
        }

        protected void publishResult(BeatsResult result) {
            if (result == BeatsResult.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", page);

                BeatsTrack3[] items = page.getItems();
                // A null item array counts as an empty page, which ends paging in the check below.
                int pageSize = items != null ? items.length : 0;
                // Paging ends when offset plus this page's count reaches total, or when the page
                // is empty. For example, offset 40 with 20 items and total 60 gives 60 >= 60, so
                // NoMoreData is true.
                boolean moreData = page.getOffset() + pageSize < page.getTotal() && pageSize != 0;
                intent.putExtra("NoMoreData", !moreData);

                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                // The failure broadcast carries only the BeatsResult under error_code, with no
                // partial page.
                intent.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // doInBackground returns fetchPage's value, so this is the BeatsResult produced there.
            publishResult((BeatsResult) o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPage((Void[]) params);
        }
    }

}
