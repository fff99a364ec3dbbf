/*
 * Loads the tracks of one Deezer playlist, taken from the fragment arguments, page by page through
 * AbsTracksFragment. The header shows the title, the creator and a pluralized track count. That
 * count starts from the playlist object, is saved with the result set, is restored on recreation
 * and is corrected when a load reports a different total. The list reloads only when the
 * suggestion store holds an entry for this playlist under the fragment key. Both the update
 * broadcast and reloadIfStale remove that entry and, on success, clear resultSet and reload.
 */
package com.solrovia.playfi.deezer.ui.playlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.deezer.ui.DeezerMainController;
import com.solrovia.playfi.deezer.ui.Refreshable;
import com.solrovia.playfi.deezer.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.Playlist;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.deezer.DeezerTrack;
import com.polk.playfi.R;

/**
 * To handle browsing of tracks in a playlist.
 */
public class PlaylistContentsFragment2 extends AbsTracksFragment implements Refreshable {

    private BroadcastReceiver updateReceiver;

    /**
     * Identifies the playlist for page loads, for the suggestion-store key and for
     * getDefaultAlbumId.
     */
    private long playlistId;

    private boolean loved;

    /**
     * 0 when the playlist has no creator; isFavoritesContext compares it with the signed-in user's
     * id.
     */
    private long creatorId;

    private String title;

    private String creatorName;

    private String thumbnailUrl; // Playlist thumbnail url

    private String coverBig; // Large cover url

    /**
     * Drives the header's plural text; it is -1 after a restore when the saved bundle lacks the
     * key.
     */
    private int trackCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            Playlist playlist = (Playlist) bundle.getSerializable("com.solrovia.playfi.deezer.extra.playlist_object");
            this.playlistId = playlist.getPlaylistId();
            // Loved playlists show the localized Favorite Tracks title instead of their own.
            if (playlist.isPlaylistLoved()) {
                title = getString(R.string.Favorite_Tracks);
            } else {
                title = playlist.getPlaylistTitle();
            }

            // A missing creator leaves the name empty and creatorId at 0.
            creatorName = playlist.getPlaylistCreator() != null ? playlist.getPlaylistCreator().getCreatorName() : "";
            thumbnailUrl = playlist.getThumbnailUrl();
            coverBig = playlist.getCoverBig();
            loved = playlist.isPlaylistLoved();
            creatorId = playlist.getPlaylistCreator() != null ? playlist.getPlaylistCreator().getCreatorId() : 0;

            // When state is restored, take the track count from the saved bundle
            if (savedInstanceState == null) {
                trackCount = playlist.getNoOfTracks();
            } else {
                // Falls back to -1 when the bundle has no saved count; saveResultSet writes this
                // key, so a saved count survives recreation.
                trackCount = savedInstanceState.getInt("PlaylistTrackNumber", -1);
            }
        }
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.deezer.update_playlist_tracks");

        // Receive a change in playlist contents and query for a new playlist based on change
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.solrovia.playfi.deezer.update_playlist_tracks")) {
                    // The tracker key pairs the fragment name with the playlist id, the same key
                    // that reloadIfStale checks.
                    if (DeezerMainController.getInstance().getSuggestionStore().removeItem("PlaylistContentsFragment", String.valueOf(playlistId))) {
                        // The cached result set is dropped and the list reloaded only when
                        // removeItem reports a removal for this playlist's key; otherwise the
                        // broadcast changes nothing.
                        resultSet = null;
                        reloadListView();
                    }
                }
            }
        };
        getBroadcastManager().registerReceiver(updateReceiver, filter);

        return view;
    }

    @Override
    protected int getEmptyTextResId() {
        return R.string.No_Content_Message;
    }

    @Override
    protected boolean shouldShowSingleTab() {
        return true;
    }

    @Override
    protected int getOptionsMenuRes() {
        return -1;
    }

    @Override
    protected CharSequence getTitle() {
        return title;
    }

    @Override
    protected String getHeaderText1() {
        return title;
    }

    @Override
    protected String getHeaderText2() {
        return String.format(getString(R.string.Created_By), creatorName);
    }

    @Override
    protected String getHeaderText3() {
        // trackCount is both the plural selector and the formatted number: 1 picks the singular
        // form, 12 the plural.
        return getResources().getQuantityString(R.plurals.Tracks, trackCount, trackCount);
    }

    @Override
    protected String getOffscreenLimit() {
        return thumbnailUrl;
    }

    @Override
    protected String getHeaderBackgroundArtUrl() {
        return coverBig != null ? coverBig : thumbnailUrl;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected int readItemCount(Intent intent) {
        // The superclass's offset is returned unchanged; this override only keeps the header count
        // in step.
        int offset = super.readItemCount(intent);

        // Update track count if different
        if (trackCount != resultSet.getTotal()) {
            trackCount = resultSet.getTotal();
            // Refresh the header with the new track count
            reinitializeHeader();
        }

        return offset;
    }

    @Override
    protected void saveResultSet(Bundle bundle, String extraDataKey) {
        // Written before the superclass saves, so onCreate can read it back from
        // savedInstanceState on recreation.
        bundle.putInt("PlaylistTrackNumber", trackCount);
        super.saveResultSet(bundle, extraDataKey);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.deezer.playlist_contents_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.deezer.playlist_contents_load_fail";
    }

    @Override
    protected String getLogTag() {
        return "DeezerPlaylistContentsFragment";
    }

    @Override
    public DeezerTrack loadTrack(DeezerService deezerService, int page, Object additionalData) {
        // The requested page number goes straight to the service along with the playlist id.
        return deezerManager.getPlaylistTracks(playlistId, page);
    }

    @Override
    protected boolean isPlaylistContext() {
        // Loved playlists always count as a playlist context; all others defer to the superclass.
        return loved || super.isPlaylistContext();
    }

    @Override
    protected boolean isFavoritesContext() {
        // True when the signed-in user created this playlist; if the current user can't be
        // fetched, the DeezerException is printed and the superclass decides.
        try {
            return creatorId == deezerManager.getCurrentUser().getUserId();
        } catch (DeezerException e) {
            e.printStackTrace();
            return super.isFavoritesContext();
        }
    }

    @Override
    protected long getDefaultAlbumId() {
        return playlistId;
    }

    @Override
    protected String getDefaultCoverUrl() {
        return title;
    }

    @Override
    public void reloadIfStale() {
        // Reload the tracks if this playlist needs refreshing
        if (DeezerMainController.getInstance().getSuggestionStore().removeItem("PlaylistContentsFragment", String.valueOf(playlistId))) {
            resultSet = null;
            reloadListView();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistered after the superclass tears down the view, pairing with the registration
        // made in createContentView.
        getBroadcastManager().unregisterReceiver(updateReceiver);
    }
}
