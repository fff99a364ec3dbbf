/*
 * Shows one album's tracks as a paged, single-tab list under a header built from the fragment
 * arguments. onCreate copies the album id, name, track count, label, duration string and search
 * flag out of the arguments. The header, art and menu getters only read those fields, so they
 * depend on onCreate having run. createTask builds an AlbumTracksLoadTask for a given offset and
 * size. That task fetches the page in the background, then broadcasts either the success action
 * with the result set and a NoMoreData flag or the failure action with the error code.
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

public class BeatsAlbumContentsFragment extends SearchMenuFragment {

    /**
     * Size returned by getPagerAdapter; it is static, so every instance of this fragment shares
     * it.
     */
    private static int pageSize = 20;

    /**
     * Read in onCreate and used both for the art URLs and as the id passed to the track fetch.
     */
    protected String albumId;

    private String albumName;

    private String albumLabelName;

    private String durationHhmmss;

    private int totalTracks;

    private boolean searchDisabled;

    @Override
    protected String getLogTag() {
        return "BeatsAlbumContentsFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments must not be null here; a missing key gives null for the strings, 0 for the
        // count and false for the search flag.
        albumId = args.getString("com.solrovia.playfi.beatsmusic.extra.album_id");
        albumName = args.getString("com.solrovia.playfi.beatsmusic.extra.album_name");
        totalTracks = args.getInt("com.solrovia.playfi.beatsmusic.extra.total_tracks");
        albumLabelName = args.getString("com.solrovia.playfi.beatsmusic.extra.album_label_name");
        durationHhmmss = args.getString("com.solrovia.playfi.beatsmusic.extra.duration_hhmmss");
        searchDisabled = args.getBoolean("com.solrovia.playfi.beatsmusic.extra.search_disabled");
    }

    @Override
    protected boolean shouldShowSingleTab() {
        return true;
    }

    @Override
    protected String getHeaderText1() {
        return albumName;
    }

    @Override
    protected String getHeaderText2() {
        // For 12 tracks and a duration of 0:45:10 this yields the count, a space, the Songs
        // string, a dash and the duration; a missing duration prints as null.
        return totalTracks + " " + getResources().getString(R.string.Songs) + " - " + durationHhmmss;
    }

    @Override
    protected String getHeaderText3() {
        return albumLabelName;
    }

    @Override
    protected String getOffscreenLimit() {
        return BeatsImageUrls.getImageUrl(albumId, BeatsImageUrls.ArtType.TYPE_ALBUM);
    }

    @Override
    protected String getHeaderBackgroundArtUrl() {
        return BeatsImageUrls.getBackgroundArtUrl(albumId, BeatsImageUrls.ArtType.TYPE_ALBUM);
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_MyLibrary;
    }

    @Override
    protected int getPagerAdapter() {
        return pageSize;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int pageSize) {
        return new AlbumTracksLoadTask(offset, pageSize);
    }

    @Override
    protected String shouldShowActionBar() {
        // Action name of the failure broadcast sent by handleResult; getMoreDataAction supplies
        // the matching success action.
        return "com.solrovia.playfi.beatsmusic.user_album_track_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.beatsmusic.user_album_track_success";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Album);
    }

    @Override
    protected int getMenuResId() {
        // -1 when the arguments turn search off, otherwise the collapsible search menu.
        return searchDisabled ? -1 : R.menu.generic_collapse_search_menu;
    }

    /**
     * Loads one page of album tracks; the offset and limit come from createTask and fix which
     * slice is requested.
     */
    private class AlbumTracksLoadTask extends DefaultPriorityAsyncTask<Void, Void, BeatsResult> {

        private int offset;

        private int limit;

        private BeatsPlaylistService resultSet;

        AlbumTracksLoadTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected BeatsResult doInBackground(Void... args) {
            BeatsResult result = BeatsResult.SUCCESS;
            try {
                // A BeatsException becomes its result code and leaves resultSet null; that null is
                // not read, because handleResult touches resultSet only on SUCCESS.
                resultSet = client.getTracksByCategory(albumId, offset, limit);
            } catch (BeatsException e) {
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
                BeatsTrack3[] tracks = resultSet.getTracks();
                int trackCount = tracks != null ? tracks.length : 0;
                // This is the last page when this page's count plus its offset reaches the total,
                // or when the page is empty. For example, offset 40 + 15 tracks = total 55. Null
                // tracks count as 0.
                intent.putExtra("NoMoreData", (trackCount == 0 || trackCount + resultSet.getOffset() >= resultSet.getTotal()));
                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent errorIntent = new Intent();
                errorIntent.setAction(shouldShowActionBar());
                errorIntent.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(errorIntent);
            }
        }
    }

}
