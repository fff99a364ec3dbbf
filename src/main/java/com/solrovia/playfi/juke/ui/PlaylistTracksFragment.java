/*
 * Shows the tracks of one playlist as a paged list, with a header built from the creation date,
 * track count and cover art. Fixed playlist details come from the arguments, while the date, count
 * and image URL can change and go through the saved state. loadTracks fetches the first page from
 * the playlist URL and later pages from the current data set's next link, then broadcasts the
 * server's track count. The receiver registered in createContentView updates the header, reloads
 * the list or starts playback in response, and onDestroyView unregisters it. The options menu
 * offers a favorite toggle and an overflow that asks for a context menu by broadcast.
 */
package com.solrovia.playfi.juke.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.juke.b.FavoriteMenuController;
import com.solrovia.playfi.juke.ui.playlist.JukeTrackListFragment;
import com.solrovia.playfi.sdk.juke.EntryDataSet;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.Track;
import com.solrovia.playfi.sdk.juke.TrackDataSet;
import com.polk.playfi.R;

public class PlaylistTracksFragment extends JukeTrackListFragment {

    private String playlistName;
    private String playlistId;
    private PlaylistType playlistType;
    /**
     * createdAt, trackCount and imageUrl feed the header and are the only fields written to the
     * saved state in saveResultSet.
     */
    private String createdAt;
    private int trackCount;
    private String publicPlaylistUrl;
    private String userFavoritePlaylist;
    private String favoritePlaylistUrl;
    private String imageUrl;
    /**
     * Set when an own playlist's tracks change; while it is true, readItemCount gives the cover
     * URL a new timestamp after a load.
     */
    private boolean tracksChanged;

    private BroadcastReceiver updateReceiver;

    /**
     * Obtained in onAttach from JukeManager with the attaching context, and used only by the
     * favorite menu item.
     */
    private FavoriteMenuController favoriteManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        favoriteManager = JukeManager.getInstance().getHistoryManager(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * Read playlist info from the arguments or the saved state
         */
        playlistName = getArguments().getString("com.solrovia.playfi.juke.extra.playlist_name");
        playlistId = getArguments().getString("com.solrovia.playfi.juke.extra.playlist_id");
        publicPlaylistUrl = getArguments().getString("com.solrovia.playfi.juke.extra.user_playlist_entries");
        playlistType = (PlaylistType) getArguments().getSerializable("com.solrovia.playfi.juke.extra.playlist_type");
        userFavoritePlaylist = getArguments().getString("com.solrovia.playfi.juke.extra.user_favorite_playlist");

        // The name, id, URL, type and favorite key always come from the arguments. The three
        // values below can be updated while the fragment lives, so a saved state takes precedence
        // for them.
        if (savedInstanceState == null) {
            createdAt = getArguments().getString("com.solrovia.playfi.juke.extra.playlist_created_at");
            trackCount = getArguments().getInt("com.solrovia.playfi.juke.extra.playlist_tracks");
            imageUrl = getArguments().getString("com.solrovia.playfi.juke.extra.playlist_image_url");
        } else {
            createdAt = savedInstanceState.getString("com.solrovia.playfi.juke.extra.playlist_created_at");
            trackCount = savedInstanceState.getInt("com.solrovia.playfi.juke.extra.playlist_tracks");
            imageUrl = savedInstanceState.getString("com.solrovia.playfi.juke.extra.playlist_image_url");
        }

        try {
            // The favorites link is read from the cached root links. If that throws JukeException,
            // the error is only printed and favoritePlaylistUrl stays null, which is the value
            // onPrepareOptionsMenu then passes to lookupFavorite.
            favoritePlaylistUrl = JukeLinks
                    .findHref(JukeService.getInstance().getRootJukeCached().getLinks(), null, "user:favorite-playlists");
        } catch (JukeException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState){
        View view = super.createContentView(context,container,savedInstanceState);
        // Receive playlist update events
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.playfi.juke.start_track");
        intentFilter.addAction("com.solrovia.playfi.juke.playlist_createdat_fetched");
        intentFilter.addAction("com.solrovia.playfi.juke.update_playlist_track_intent_action");
        intentFilter.addAction("com.solrovia.playfi.juke.update_playlist_track_number");

        // A new receiver is built with each content view; the matching unregister is in
        // onDestroyView.
        updateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.solrovia.playfi.juke.start_track")) {
                    // With no data set or no track list yet there is nothing to start, so the
                    // broadcast is ignored.
                    if (dataSet == null || dataSet.getTracks() == null) {
                        return;
                    }

                    // Start the first track item in the list
                    for (int i = 0; i < getItemCount(); i++) {
                        // Rows whose payload is not a Track are skipped. The first Track row, for
                        // example index 1 when index 0 holds something else, goes to
                        // onTrackSelected and the loop stops.
                        Object itemData = getItem(i).getPayload();
                        if (itemData instanceof Track) {
                            onTrackSelected(i, getItem(i));
                            return;
                        }
                    }

                } else if (action.equals("com.solrovia.playfi.juke.playlist_createdat_fetched")) {
                    String fetchedPlaylistName = intent.getStringExtra("com.solrovia.playfi.juke.extra.playlist_name");
                    String fetchedPlaylistId = intent.getStringExtra("com.solrovia.playfi.juke.extra.playlist_id");
                    String fetchedPlaylistCreatedAt = intent.getStringExtra("com.solrovia.playfi.juke.extra.playlist_created_at");
                    int fetchedNumberTracks = intent.getIntExtra("com.solrovia.playfi.juke.extra.playlist_tracks", 0);

                    // The fetched values apply only when both name and id match this playlist, so
                    // broadcasts for other playlists are ignored; a null fetched date also leaves
                    // the header unchanged.
                    if (fetchedPlaylistName != null && fetchedPlaylistCreatedAt != null &&
                            playlistName != null && fetchedPlaylistName.equals(playlistName) &&
                            playlistId != null && fetchedPlaylistId.equals(playlistId)) {

                        trackCount = fetchedNumberTracks;
                        createdAt = fetchedPlaylistCreatedAt;

                        reinitializeHeader();
                    }
                } else if (action.equals("com.solrovia.playfi.juke.update_playlist_track_intent_action")) {
                    // Only own playlists reload, and only while the player manager reports a
                    // PlaylistTracksFragment entry. Clearing dataSet makes the next loadTracks
                    // start again from publicPlaylistUrl instead of following a next link.
                    if (playlistType == PlaylistType.CREATED_BY_ME) {
                        if (JukeManager.getInstance().getPlayerManager().containsFragment("PlaylistTracksFragment")) {
                            tracksChanged = true;
                            dataSet = null;
                            reloadListView();
                        }
                    }
                } else if (action.equals("com.solrovia.playfi.juke.update_playlist_track_number")) {
                    // Sent by loadTracks after each page, and a missing extra reads as 0. The
                    // header is rebuilt only when the count differs, so receiving 25 while
                    // trackCount is already 25 causes no redraw.
                    int fetchedNumberTracks = intent.getIntExtra("com.solrovia.playfi.juke.extra.playlist_tracks", 0);
                    if (fetchedNumberTracks != trackCount) {
                        trackCount = fetchedNumberTracks;
                        reinitializeHeader();
                    }
                }
            }
        };

        getBroadcastManager().registerReceiver(updateReceiver, intentFilter);
        return view;
    }

    @Override
    protected void saveResultSet(Bundle outState, String prefix) {
        // A count of 0 and null strings are not written; on restore, getInt and getString then
        // return 0 and null, which gives the same values.
        if (trackCount != 0) {
            outState.putInt("com.solrovia.playfi.juke.extra.playlist_tracks", trackCount);
        }
        if (createdAt != null) {
            outState.putString("com.solrovia.playfi.juke.extra.playlist_created_at", createdAt);
        }
        if (imageUrl != null) {
            outState.putString("com.solrovia.playfi.juke.extra.playlist_image_url", imageUrl);
        }
        super.saveResultSet(outState, prefix);
    }

    @Override
    protected boolean shouldShowSingleTab() {
        return true;
    }

    @Override
    protected String getHeaderText2() {
        // Pretty date text
        String prettyDateString = JukeService.getInstance().getUrlToken(createdAt);
        if (prettyDateString == null) {
            prettyDateString = "";
        }
        return String.format(getString(R.string.Playlist_Created_At), prettyDateString);
    }

    @Override
    protected String getHeaderText3() {
        // trackCount both selects the plural form and fills in the number: 1 uses the singular
        // string and 12 the plural one.
        return getResources().getQuantityString(R.plurals.Tracks, trackCount, trackCount);
    }

    @Override
    protected String getOffscreenLimit() {
        // Returns the same image URL as getHeaderBackgroundArtUrl, so a URL updated in
        // readItemCount reaches both.
        return imageUrl;
    }

    @Override
    protected String getHeaderBackgroundArtUrl() {
        return imageUrl;
    }

    @Override
    protected boolean isFastScrollEnabled() {
        return true;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return playlistName;
    }

    @Override
    public TrackDataSet loadTracks() throws JukeException {
        EntryDataSet fullDataSet;

        // Own playlists page through getEntries, others through getEntryDetails. With no data set
        // the request uses publicPlaylistUrl; otherwise it follows the current dataSet's next
        // href.
        if(playlistType != null && playlistType == PlaylistType.CREATED_BY_ME) {
            if (dataSet == null) {
                fullDataSet = JukeService.getInstance().getEntries(publicPlaylistUrl);
            } else {
                fullDataSet = JukeService.getInstance().getEntries(JukeLinks.findHref(dataSet.getLinks(), null, "next"));
            }
        } else {
            if (dataSet == null) {
                fullDataSet = JukeService.getInstance().getEntryDetails(publicPlaylistUrl);
            } else {
                fullDataSet = JukeService.getInstance().getEntryDetails(JukeLinks.findHref(dataSet.getLinks(), null, "next"));
            }
        }

        // Broadcast number of playlist tracks
        Intent intent = new Intent("com.solrovia.playfi.juke.update_playlist_track_number");
        // This fragment's own receiver listens for this action, so each loaded page updates
        // trackCount and the header when the server's count differs.
        intent.putExtra("com.solrovia.playfi.juke.extra.playlist_tracks", fullDataSet.getNumberOfTracks());
        getBroadcastManager().sendBroadcast(intent);

        return JukeService.getInstance().getTracksFromEntries(fullDataSet);
    }

    @Override
    protected int readItemCount(Intent intent) {
        // Rebuild the options menu (ActionBar)
        if (getActivity() != null) {
            // Invalidating lets onPrepareOptionsMenu run again, so the favorite item can appear
            // now that data may be loaded.
            getActivity().supportInvalidateOptionsMenu();
        }

        // Set a new cache busted Cover Art URL
        if (playlistType == PlaylistType.CREATED_BY_ME && tracksChanged) {
            imageUrl = cacheBustUrl(imageUrl);
            // Set to update
            reinitializeHeader();
        }

        return super.readItemCount(intent);
    }

    // Replaces the text after the first '=' with the current time in seconds
    private String cacheBustUrl(String imageUrl) {
        if (imageUrl == null) {
            return "";
        } else {
            // Example: for "a.jpg?v=7" the text after the first '=' is "7", and at 5000 ms it
            // becomes "a.jpg?v=5". With no '=', indexOf gives -1, substring(0) is the whole URL,
            // and the result is only the seconds value. replace swaps every occurrence of that
            // text, not just the tail.
            String phrase = imageUrl.substring(imageUrl.indexOf("=") + 1);
            return imageUrl.replace(phrase, String.valueOf(System.currentTimeMillis()/1000));
        }
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.playlist_tracks_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.juke.playlist_tracks_fail";
    }

    @Override
    protected String getLogTag() {
        return "JukePlaylistTracksFragment";
    }

    @Override
    protected boolean isHeaderHidden() {
        return true;
    }

    @Override
    protected TrackListType getListType() {
        return TrackListType.TYPE_NORMAL;
    }

    private void showNowPlaying() {
        Intent intent = new Intent("com.solrovia.playfi.juke.launch_context_menu_dialog_intent_action");

        // Data sent in the intent
        intent.putExtra("com.solrovia.playfi.juke.extra.context_menu_title", playlistName);
        intent.putExtra("com.solrovia.playfi.juke.extra.public_playlist_url", publicPlaylistUrl);
        intent.putExtra("com.solrovia.playfi.juke.extra.playlist_type", playlistType);
        intent.putExtra("com.solrovia.playfi.juke.extra.context_menu_type", JukeContextMenuDialogFragment.ContextMenuType.PLAYLIST_CONTENTS);
        // The loaded data set is sent along as the item_info extra.
        intent.putExtra("com.solrovia.playfi.juke.extra.item_info", dataSet);

        // When this list is nested in another fragment, the parent's tag is sent instead of this
        // fragment's own.
        if (getParentFragment() != null) {
            intent.putExtra("com.solrovia.playfi.juke.fragment_tag", getParentFragment().getTag());
        } else {
            intent.putExtra("com.solrovia.playfi.juke.fragment_tag", getTag());
        }

        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected int getOptionsMenuId() {
        // Show the options menu only for loaded data
        return dataSet == null ? -1 : R.menu.juke_playlist_options_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.addToFavorite:
                // A null playlistType is sent as an empty string; the menu item itself is handed
                // over together with the favorite key and the name.
                favoriteManager.toggleFavorite(userFavoritePlaylist,
                        item,
                        playlistType == null ? "" : playlistType.toString(),
                        playlistName,
                        FavoriteMenuController.FavoriteKind.PLAYLIST,
                        getActivity());

                return true;
            case R.id.icon_actionOverfow:
                // Overflow does nothing until data is loaded, but still reports the item as
                // handled.
                if (dataSet != null) {
                    showNowPlaying();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem addToFavorite = menu.findItem(R.id.addToFavorite);
        if (addToFavorite != null) {
            // For other playlists the item shows only once data is loaded. It is made visible but
            // disabled, then passed to lookupFavorite with favoritePlaylistUrl, which is null if
            // the root lookup failed.
            if (playlistType == PlaylistType.CREATED_BY_ME) {
                // Own playlists can't be added to favorites
                addToFavorite.setEnabled(false);
                addToFavorite.setVisible(false);
            } else {
                if (dataSet != null) {
                    addToFavorite.setVisible(true);
                    addToFavorite.setEnabled(false);
                    favoriteManager.lookupFavorite(favoritePlaylistUrl,
                            userFavoritePlaylist,
                            addToFavorite,
                            FavoriteMenuController.FavoriteKind.PLAYLIST,
                            getActivity());
                } else {
                    addToFavorite.setVisible(false);
                }
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroyView() {
        // Unregister receiver
        getBroadcastManager().unregisterReceiver(updateReceiver);
        super.onDestroyView();
    }
}
