/*
 * Lists an artist's albums and songs from the user's library in one paged list, with albums first
 * and then songs. createTask hands the previous task's album and song pages to a new
 * ArtistContentsTask. That task fetches albums until they run out, only then fetches songs, and
 * broadcasts a ContentsResult. readItemCount merges each page into contents, and buildItems turns
 * entries into rows with one section header per kind. Row taps broadcast album navigation or track
 * playback actions. The merged contents and the header flags are shared across pages and are saved
 * and restored with instance state.
 */
package com.solrovia.playfi.beatsmusic.ui.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.beatsmusic.BeatsManager;
import com.solrovia.playfi.beatsmusic.ui.BeatsImageUrls;
import com.solrovia.playfi.beatsmusic.ui.BeatsLikeDislikeHelper;
import com.solrovia.playfi.beatsmusic.ui.search.CollapseSearchFragmentOne;
import com.solrovia.playfi.sdk.beatsmusic.Album2;
import com.solrovia.playfi.sdk.beatsmusic.AlbumPage;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager;
import com.solrovia.playfi.sdk.beatsmusic.BeatsPlaylistService;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.sdk.beatsmusic.BeatsTrack3;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class UserLibArtistContentsFragment extends CollapseSearchFragmentOne {

    /**
     * Row payload for a track, kept so the popup and click handlers can read its id, name, artist
     * and whether it can stream.
     */
    private static class TrackItem {

        private final String trackId;
        private final String trackName;
        private final String artistName;
        private final boolean playable;

        TrackItem(String trackId, String trackName, String artistName, boolean playable) {
            this.trackId = trackId;
            this.trackName = trackName;
            this.artistName = artistName;
            this.playable = playable;
        }
    }

    /**
     * Row payload for an album; the duration is stored already formatted as hours:minutes:seconds
     * text.
     */
    private static class AlbumItem {

        private final String albumId;
        private final String albumName;
        private final String labelName;
        private final String duration;
        private final int trackCount;

        AlbumItem(String albumId, String albumName, int duration, int trackCount, String labelName) {
            this.albumId = albumId;
            this.albumName = albumName;
            this.duration = formatDuration(duration);
            this.trackCount = trackCount;
            this.labelName = labelName;
        }
    }

    /**
     * One run's results, or the running set after merging; items mixes Album2 and BeatsTrack3
     * entries. It is Serializable so it can travel in broadcast intents and saved state, which
     * also requires those entries to be serializable.
     */
    private static class ContentsResult implements Serializable {

        ArrayList<Object> items = new ArrayList<Object>();
        /**
         * Sum of the album total and, once songs are fetched, the song total.
         */
        int total = 0;
        boolean hasAlbums = false;
        boolean hasTracks = false;
    }

    /**
     * Set in onAttach and used by getAlbumPage and getSongPage.
     */
    protected BeatsMusicManager service;
    private BeatsLikeDislikeHelper ratingHelper;

    /**
     * All items received so far, merged page by page in readItemCount; null until the first page
     * arrives.
     */
    private ContentsResult contents;

    private String songsLabel;
    private String artistId;
    private String artistName;

    // Whether the album and song section headers have already been added to the list
    private boolean albumHeaderAdded;
    private boolean trackHeaderAdded;
    /**
     * Page size handed to the base class through getPagerAdapter.
     */
    private static int PAGE_SIZE = 20;

    /**
     * The most recently created task; createTask reads its pages to work out where the next fetch
     * starts.
     */
    private ArtistContentsTask lastTask;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        songsLabel = getResources().getString(R.string.Songs);
        // Both values come from the fragment arguments, which must be set before onCreate.
        artistId = args.getString("com.solrovia.playfi.beatsmusic.extra.artist_id");
        artistName = args.getString("com.solrovia.playfi.beatsmusic.extra.artist_name");
    }

    @Override
    protected String getLogTag() {
        return "BeatsUserLibArtistContentsFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_MyLibrary;
    }

    @Override
    protected CharSequence getTitle() {
        return artistName;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater){
        TextView emptyView = (TextView)inflater.inflate(R.layout.generic_emptyview_text, null, false);
        emptyView.setText(R.string.Beats_No_Albums_Tracks);
        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.Beats_No_More_Data;
    }

    @Override
    protected int getPagerAdapter() {
        // Supplies the page size of 20 to the base class.
        return PAGE_SIZE;
    }

    @Override
    protected Object refreshTabs() {
        // Returns the merged contents, or null before the first page.
        return contents;
    }

    @Override
    public void onAttach(Context context){
        AppLog.debug(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);
        // The service and rating helper are obtained here with the attached context, and both must
        // be set before any task runs or any popup opens.
        service = BeatsMusicManager.getInstance();

        ratingHelper = BeatsManager.getInstance().getLikeDislikeHelper(context);
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // Shows the same short toast whatever the intent carries.
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent intent){
        ContentsResult contentsResult = (ContentsResult) intent.getSerializableExtra("ResultSet");

        if(contents != null){
            ContentsResult merged = new ContentsResult();
            merged.total = contentsResult.total;

            merged.hasAlbums = contents.hasAlbums;
            merged.hasTracks = contents.hasTracks;

            merged.items.addAll(contents.items);
            merged.items.addAll(contentsResult.items);

            if(contentsResult.hasAlbums)
                merged.hasAlbums = contentsResult.hasAlbums;

            if(contentsResult.hasTracks)
                merged.hasTracks = contentsResult.hasTracks;

            contents = merged;
        } else {
            contents = contentsResult;
        }

        AppLog.verbose(logTag, "onLoadSuccess returning offset [" + contentsResult.items.size() + "]");
        return contentsResult.items.size();
    }

    /**
     * Returns the album's track count; buildItems shows it in the fallback subtext and stores it
     * in AlbumItem as the track total.
     */
    protected int getAlbumOffset(Album2 album) {
        return album.getTrackCount();
    }

    @Override
    protected void onPrepareAdapter(){
        albumHeaderAdded = false;
        trackHeaderAdded = false;
    }

    @Override
    protected void saveResultSet(Bundle outState, String key){
        outState.putSerializable(key, contents);
        outState.putBoolean("AlbumHeaderAdded", albumHeaderAdded);
        outState.putBoolean("TrackHeaderAdded", trackHeaderAdded);
    }

    @Override
    protected void restoreResultSet(Bundle inState, String key){
        // Reads back what saveResultSet wrote under the same keys; a missing flag reads as false.
        contents = (ContentsResult) inState.getSerializable(key);
        albumHeaderAdded = inState.getBoolean("AlbumHeaderAdded");
        trackHeaderAdded = inState.getBoolean("TrackHeaderAdded");
    }

    protected String getContentsAction(){
        // Broadcast action sent when an album row is tapped.
        return "com.solrovia.playfi.beatsmusic.user_library_album_contents_fragment";
    }

    protected boolean isSearchEnabled() {
        // Its inverse goes into the search_disabled extra of the album intent.
        return true;
    }

    /**
     * Formats seconds as hours:minutes:seconds without zero padding; zero or a negative value
     * gives 0:0:0. For 3725 seconds, hours is 1, minutes is 125 / 60 = 2 and seconds is 3725 -
     * 3600 - 120 = 5, giving 1:2:5.
     */
    private static String formatDuration(int duration) {

        String result = "0:0:0";

        if (duration > 0) {
            int hours = duration / (60 * 60);
            int minutes = (duration % (60 * 60)) / 60;
            int seconds = (duration - hours * 60 * 60 - minutes * 60);
            result = hours + ":" + minutes + ":" + seconds;
        }

        return result;
    }

    @Override
    protected List<ListItemData> buildItems(Object payload){

        List<ListItemData> items = new ArrayList<>();

        if(payload != null) {

            ContentsResult result = (ContentsResult) payload;

            for (Object entry : result.items) {

                ListItemData item = null;

                if (entry instanceof Album2) {

                    // Add the albums header before the first album
                    if(!albumHeaderAdded){
                        ListItemData albumHeader = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                        albumHeader.setClickable(false);
                        albumHeader.setTitle(getResources().getString(R.string.Albums).toUpperCase(Locale.getDefault()));
                        items.add(albumHeader);
                        albumHeaderAdded = true;
                    }

                    Album2 album = (Album2) entry;
                    String id = album.getId();
                    String name = album.getTitle();
                    int duration = album.getDuration();
                    int tracks = getAlbumOffset(album);

                    // Label
                    String label = album.getLabel();

                    String subText = album.getSubtitle();
                    String artist = album.getArtistName();

                    boolean available = album.isStreamable();

                    item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                    item.setTitle(name);
                    item.setColumns(R.menu.beatsmusic_track_list_item_menu);
                    item.setExpanded(!available);
                    item.setCaption(BeatsImageUrls.getImageUrl(id, BeatsImageUrls.ArtType.TYPE_ALBUM));

                    // Fallback used when the album has no subtitle: artist X with 12 tracks gives
                    // "X - 12" followed by the songs label.
                    if (TextUtils.isEmpty(subText)) subText = artist + " - " + tracks + " " + songsLabel;

                    item.setLabel(subText);
                    // The payload carries the album's id, name, duration, track count and label
                    // for the popup and click handlers.
                    item.setPayload(new AlbumItem(id, name, duration, tracks, label));

                } else if (entry instanceof BeatsTrack3) {

                    // Add the songs header before the first track
                    if(!trackHeaderAdded){
                        ListItemData trackHeader = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                        trackHeader.setClickable(false);
                        trackHeader.setTitle(getResources().getString(R.string.Songs).toUpperCase(Locale.getDefault()));
                        items.add(trackHeader);
                        trackHeaderAdded = true;
                    }

                    BeatsTrack3 track = (BeatsTrack3) entry;
                    String name = track.getTitle();
                    String id = track.getId();
                    String subText = track.getSubtitle();
                    String artist = track.getArtistName();
                    boolean playable = track.isStreamable();

                    item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
                    item.setTitle(name);
                    item.setColumns(R.menu.beatsmusic_track_list_item_menu);
                    item.setExpanded(!playable);
                    item.setCaption(BeatsImageUrls.getImageUrl(id, BeatsImageUrls.ArtType.TYPE_TRACK));
                    // Tracks use their subtitle as is, with no fallback.
                    item.setLabel(subText);
                    item.setPayload(new TrackItem(id, name, artist, playable));

                } else {
                    item = null;
                    AppLog.debug(logTag, "Ignore Item [" + entry + "] as its neither a track nor an album");
                }

                if (item != null) {
                    items.add(item);
                }
            }
        }

        return items;
    }

    @Override
    protected void onPopupMenuShown(PopupMenu popup, ListItemData itemData, int position){

        String id = null;
        Object payload = itemData.getPayload();
        if (payload instanceof AlbumItem) {
            id = ((AlbumItem) payload).albumId;
        } else if (payload instanceof TrackItem) {
            id = ((TrackItem) payload).trackId;
        }

        if(id != null) {
            MenuItem like = popup.getMenu().findItem(R.id.like);
            like.setEnabled(false);

            MenuItem dislike = popup.getMenu().findItem(R.id.dislike);
            dislike.setEnabled(false);

            MenuItem addToLibrary = popup.getMenu().findItem(R.id.addToLibrary);
            addToLibrary.setEnabled(false);

            MenuItem addToPlaylist = popup.getMenu().findItem(R.id.addToPlaylist);
            addToPlaylist.setEnabled(false);

            ratingHelper.toggleRating(id, like, dislike);
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popup, MenuItem item, ListItemData itemData, int position){

        String id = null;
        Object payload = itemData.getPayload();
        if (payload instanceof AlbumItem) {
            id = ((AlbumItem) payload).albumId;
        } else if (payload instanceof TrackItem) {
            id = ((TrackItem) payload).trackId;
        }

        if(id != null) {
            MenuItem like = popup.getMenu().findItem(R.id.like);
            MenuItem dislike = popup.getMenu().findItem(R.id.dislike);

            switch (item.getItemId()) {
                case R.id.like:
                    ratingHelper.setRating(id, like, dislike, true);
                    return true;
                case R.id.dislike:
                    ratingHelper.setRating(id, like, dislike, false);
                    return true;
                case R.id.addToLibrary:
                    return false;
                default:
                    return false;
            }
        }
        return false;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData message) {

        Object payload = message.getPayload();

        Intent i = null;

        // Albums should segue forward, tracks should pop the track playback fragment
        if (payload instanceof AlbumItem) {
            AlbumItem album = (AlbumItem) payload;
            i = new Intent();
            i.putExtra("com.solrovia.playfi.beatsmusic.extra.album_id", album.albumId);
            i.putExtra("com.solrovia.playfi.beatsmusic.extra.album_name", album.albumName);
            i.putExtra("com.solrovia.playfi.beatsmusic.extra.album_label_name", album.labelName);
            i.putExtra("com.solrovia.playfi.beatsmusic.extra.total_tracks", album.trackCount);
            // Duration is sent as the preformatted h:m:s string, not as seconds.
            i.putExtra("com.solrovia.playfi.beatsmusic.extra.duration_hhmmss", album.duration);
            i.putExtra("com.solrovia.playfi.beatsmusic.extra.search_disabled", !isSearchEnabled());
            i.setAction(getContentsAction());
        } else if (payload instanceof TrackItem) {
            TrackItem track = (TrackItem) payload;
            if (track.playable) {
                i = new Intent();
                i.putExtra("com.solrovia.playfi.beatsmusic.extra.track_id", track.trackId);
                i.putExtra("com.solrovia.playfi.beatsmusic.extra.track_name", track.trackName);
                i.putExtra("com.solrovia.playfi.beatsmusic.extra.artist_name", track.artistName);
                i.setAction("com.solrovia.playfi.beatsmusic.track_playback_fragment");
            }
        }

        if (i != null) {
            getBroadcastManager().sendBroadcast(i);
        }
    }

    protected AlbumPage getAlbumPage(String artistId, int offset, int fetchSize) {
        // Only the artist id and the offset reach the service; fetchSize is not forwarded.
        return service.getAlbum(artistId, offset);
    }

    protected BeatsPlaylistService getSongPage(String artistId, int offset, int fetchSize) {
        return service.getTrackList(artistId, offset);
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int fetchSize) {

        AppLog.verbose(logTag, "getBackgroundTask specified offset [" + offset + "] Previous fetch [" + (lastTask != null) + "]");

        AlbumPage albums = null;
        BeatsPlaylistService songs = null;

        int albumOffset = offset;
        int songOffset = 0;

        // Previous task?
        if(lastTask != null) {

            albums = lastTask.getAlbumPage();
            songs = lastTask.getMainHandler();

            // contents must already be set by readItemCount whenever a previous task exists, since
            // it is read here without a null check.
            AppLog.verbose(logTag, "getBackgroundTask previous fetch hasAlbums [" + contents.hasAlbums + "]");

            // We passed in true for hasAlbums
            if(contents.hasAlbums) {

                // All albums were fetched by the previous task, songs continue after them
                if(lastTask.hasMoreAlbums()) {
                    AppLog.verbose(logTag, "Previous Album Offset [" + albums.getOffset() + "] Previous Album Total [" + albums.getTotal() + "]");
                    songOffset = offset - albums.getTotal();
                }

            } else {
                songOffset = offset;
            }

            AppLog.verbose(logTag, "getBackgroundTask albumOffset [" + albumOffset + "], songOffset [" + songOffset + "]");
        } else {
            songOffset = offset;
        }

        // Kept as lastTask so the next call can continue from this task's pages.
        lastTask = new ArtistContentsTask(albumOffset, songOffset, fetchSize, albums, songs);
        return lastTask;
    }


    /**
     * Fetches one page of the artist's library contents in the background. It fetches an album
     * page while albums remain and a song page once they are exhausted, which can mean both in one
     * run. The pages it ends with are read by createTask for the next task.
     */
    private class ArtistContentsTask extends DefaultPriorityAsyncTask {

        private final int songOffset;
        private final int albumOffset;
        /**
         * Passed to getAlbumPage and getSongPage as fetchSize.
         */
        private final int limit;

        private BeatsPlaylistService songPage;
        /**
         * Start as the previous task's pages and are replaced by each successful fetch.
         */
        private AlbumPage albumPage;

        /**
         * Items and total for this run only; readItemCount merges them into contents.
         */
        private ContentsResult result;

        ArtistContentsTask(int albumOffset, int songOffset, int limit, AlbumPage albums, BeatsPlaylistService songs) {

            this.albumOffset = albumOffset;
            this.songOffset = songOffset;
            albumPage = albums;
            songPage = songs;
            this.limit = limit;
        }

        public AlbumPage getAlbumPage() {
            return albumPage;
        }

        /**
         * Returns the current song page, or null if songs have not been fetched yet.
         */
        public BeatsPlaylistService getMainHandler() {
            return songPage;
        }

        // True once the last album page has been fetched
        private boolean hasMoreAlbums() {

            // Stays false until an album page exists. For example, offset 20 plus 5 albums against
            // a total of 25 gives true, and so does an empty page.
            boolean hasMore = false;

            if(albumPage != null) {
                Album2[] albumArray = albumPage.getAlbums();
                int numAlbums = (albumArray != null ? albumArray.length : 0);
                hasMore = numAlbums == 0 || numAlbums + albumPage.getOffset() >= albumPage.getTotal();
            }

            return hasMore;
        }

        // True once the last song page has been fetched
        private boolean hasMoreSongs() {

            // Stays false until a song page exists. A null track array counts as zero, and an
            // empty page ends the songs.
            boolean hasMore = false;

            if(songPage != null) {
                BeatsTrack3[] trackArray = songPage.getTracks();
                int numSongs = (trackArray != null ? trackArray.length : 0);
                hasMore = numSongs == 0 || numSongs + songPage.getOffset() >= songPage.getTotal();
            }

            return hasMore;
        }

        protected BeatsResult loadContents(Void... params) {

            BeatsResult result = BeatsResult.SUCCESS;
            this.result = new ContentsResult();
            AlbumPage previousAlbumPage = albumPage;

            // Retrieve the albums
            if(!hasMoreAlbums()) {
                try {
                    albumPage = UserLibArtistContentsFragment.this.getAlbumPage(artistId, albumOffset, limit);

                    // The album total counts toward this run's total even when the page is empty.
                    this.result.total += albumPage.getTotal();

                    Album2[] entries = albumPage.getAlbums();
                    if (entries != null) {
                        this.result.items.addAll(Arrays.asList(entries));
                        // A null album array adds no items and leaves hasAlbums false for this
                        // run.
                        this.result.hasAlbums = true;
                    }

                } catch (BeatsException e) {
                    result = e.getResult();
                }

                if (result != BeatsResult.SUCCESS) {
                    return result;
                }

            } else {
                // Albums are done, so only their stored total is added, keeping the total as
                // albums plus songs.
                this.result.total += albumPage.getTotal();
            }

            // Retrieve the tracks now
            if(hasMoreAlbums()) {
               try {
                   songPage = getSongPage(artistId, songOffset, limit);

                   this.result.total += songPage.getTotal();

                   BeatsTrack3[] entries = songPage.getTracks();
                   if (entries != null) {
                       this.result.items.addAll(Arrays.asList(entries));
                       this.result.hasTracks = true;
                   }

               } catch (BeatsException e) {
                   // On a song failure, onLoadResult sends only the error code, so album items
                   // already gathered in this run are not broadcast. The album page is put back so
                   // the next task fetches those albums again.
                   albumPage = previousAlbumPage;
                   result = e.getResult();
               }
            }

            return result;
        }

        /**
         * Runs on the main thread after loadContents and reports this run by broadcast.
         */
        protected void onLoadResult(BeatsResult result) {
            if (result == BeatsResult.SUCCESS) {
                Intent i = new Intent();
                i.setAction(getMoreDataAction());
                i.putExtra("ResultSet", this.result);
                // The list ends only when both album and song pages are exhausted. Before any song
                // page exists hasMoreSongs is false, so the flag stays false.
                i.putExtra("NoMoreData", hasMoreAlbums() && hasMoreSongs());

                getBroadcastManager().sendBroadcast(i);
            } else {
                Intent i = new Intent();
                i.setAction(shouldShowActionBar());
                i.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(i);
            }
        }


        @Override
        protected Object doInBackground(Object[] data) {
            // The Object array is cast to Void varargs, which loadContents ignores.
            return loadContents((Void[]) data);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadResult((BeatsResult) result);
        }
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.beatsmusic.user_artist_fail";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.beatsmusic.user_artist_success";
    }

    @Override
    protected boolean getPageChangeListener(){
        return true;
    }
}
