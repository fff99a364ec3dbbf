/*
 * Shows a single-page list of music-service discovery content, grouped into six sections with
 * headers, and turns taps on its rows into playback or navigation requests. A background
 * DiscoverLoadTask fetches the whole result set once. It broadcasts either the data or an error
 * code, and the base list fragment passes these back through readItemCount or handleResultIntent
 * before buildItems turns the stored result set into rows. Taps on playlists, albums and section
 * headers broadcast intents naming the screen to open. Taps on tracks and radios start a
 * PlayTrackListTask or PlayRadioTask, unless the same item is already playing in the active zone,
 * in which case Now Playing is shown. At most one of the two playback tasks exists at a time, and
 * onComplete clears both so the next tap can start another.
 */
package com.solrovia.playfi.juke.ui.discover;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.juke.task.PlayRadioTask;
import com.solrovia.playfi.juke.task.PlayTrackListTask;
import com.solrovia.playfi.juke.ui.JukeContextMenuDialogFragment;
import com.solrovia.playfi.juke.ui.callbacks.CompleteCallback;
import com.solrovia.playfi.sdk.juke.Album;
import com.solrovia.playfi.sdk.juke.AlbumDataSet;
import com.solrovia.playfi.sdk.juke.DiscoverResultSet;
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.Playlist;
import com.solrovia.playfi.sdk.juke.PlaylistDataSet;
import com.solrovia.playfi.sdk.juke.Radio;
import com.solrovia.playfi.sdk.juke.RadioDataSet;
import com.solrovia.playfi.sdk.juke.Track;
import com.solrovia.playfi.sdk.juke.TrackDataSet;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Juke Discover List UI, displaying Discover categories: MixTapes, Track Charts, Album Charts, Highlights, Radio, New Comers
 */
public class JukeDiscoverFragment extends BaseSelectableListFragment implements CompleteCallback{
    // ***********************************************************************************************
    //                                              Members
    // ***********************************************************************************************
    private DiscoverResultSet m_discoverResultSet;
    /**
     * Set only while a track-list playback task is running; a new playback task of either kind is
     * started only when both task fields are null.
     */
    private PlayTrackListTask m_playTrackTask;
    /**
     * Radio counterpart of m_playTrackTask, sharing the same one-task-at-a-time guard and cleared
     * by onComplete.
     */
    private PlayRadioTask m_playRadioTask;

    /**
     * The three singletons below are cached in onAttach, so the click and long-click handlers must
     * not run before the fragment is attached.
     */
    private PlayerManager m_playerManager;
    private JukeService m_jukeService;

    private ApplicationSingleton m_appManager;


    // ***********************************************************************************************
    //                                       Fragment Lifecycle
    // ***********************************************************************************************

    @Override
    public void onAttach(Context activity) {
        // Call the base implementation first, then cache the singletons the rest of the fragment
        // reads.
        super.onAttach(activity);
        m_playerManager = PlayerManager.getInstance();
        m_jukeService = JukeService.getInstance();
        m_appManager = ApplicationSingleton.getInstance();
    }

    // ***********************************************************************************************
    //                                         UI Helpers
    // ***********************************************************************************************

    @Override
    protected String getLogTag() {
        return "JukeDiscoverFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Juke_Discover;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // Inflated with a null root and attachToRoot false, so the base class decides the layout
        // parameters when it adds the view.
        View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);

        // The layout's root view must itself be a TextView, or this cast throws
        // ClassCastException.
        TextView text = (TextView) view;
        text.setText(getEmptyMessageResId());

        return view;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected CharSequence getTitle() {
        return  getString(R.string.Juke_Discover);
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    protected int getEmptyMessageResId() {
        return R.string.No_Content_Found;
    }


    // ***********************************************************************************************
    //                                      Load Data Helpers
    // ***********************************************************************************************

    @Override
    protected Object refreshTabs() {
        // Hands the base class the result set last stored by readItemCount or restoreResultSet,
        // which becomes the data argument of buildItems.
        return m_discoverResultSet;
    }

    @Override
    protected String getMoreDataAction() {
        // Action used by DiscoverLoadTask.sendResultBroadcast for successful loads.
        return "com.solrovia.playfi.juke.discover_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // Despite its name, this returns the failure action string that sendResultBroadcast uses
        // for error broadcasts.
        return "com.solrovia.playfi.juke.discover_fail";
    }

    @Override
    protected void handleResultIntent(final Intent intent) {
        // Picks one of three messages. An error enum other than COULD_NOT_RESOLVE_HOST is shown by
        // its enum name. COULD_NOT_RESOLVE_HOST shows nothing at all. A missing or null extra
        // falls back to the generic load-failure text.
        if (intent != null && intent.hasExtra("error_code_enum")) {
            if (intent.getSerializableExtra("error_code_enum") != null) {
                JukeErrorCode error = (JukeErrorCode) intent.getSerializableExtra("error_code_enum");
                // Host-resolution failures are deliberately left without a toast, while every
                // other error code is shown.
                if (error != JukeErrorCode.COULD_NOT_RESOLVE_HOST) {
                    Toast.makeText(getThemedContext(), error.name(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int readItemCount(final Intent intent) {
        // Reads the "ResultSet" extra put there by sendResultBroadcast. The value replaces any
        // earlier set, including with null.
        m_discoverResultSet = (DiscoverResultSet)intent.getSerializableExtra("ResultSet");
        if (m_discoverResultSet != null) {
            // The count returned is the result set's own size, not the number of rows buildItems
            // produces from it.
            return m_discoverResultSet.size();
        }
        // A missing result set counts as zero items.
        return 0;
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String key) {
        // Paired with restoreResultSet under the same key, so the tapped tracks can still be
        // queued by startTrackPlayback after the fragment is recreated.
        savedInstanceState.putSerializable(key, m_discoverResultSet);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        m_discoverResultSet = (DiscoverResultSet) savedInstanceState.getSerializable(key);
    }

    @Override
    public void onComplete() {
        // Passed as the callback to both playback tasks. Clearing both fields reopens the guard in
        // playTrackList and in the radio branch of onItemSelected.
        m_playTrackTask = null;
        m_playRadioTask = null;
    }


    // ***********************************************************************************************
    //                                    Check Playback Helpers
    // ***********************************************************************************************

    @Override
    protected boolean onItemLongClick(final ListItemData item, int action) {
        // Returns true only when the pressed item is the track or radio currently playing in the
        // active zone; any other payload type, including headers, returns false.
        boolean currentlyPlaying = false;
        // The item can only be playing if the active zone's player is prepared or active and its
        // media type is a Juke track or Juke radio.
        if ((m_playerManager.isPrepared(m_appManager.getActiveZone()) || m_playerManager.isActive(m_appManager.getActiveZone())) && (m_playerManager.getMediaType(m_appManager.getActiveZone()) == PlayerTypes.MusicService.JUKE_TRACK || m_playerManager.getMediaType(m_appManager.getActiveZone()) == PlayerTypes.MusicService.JUKE_RADIO)) {
            if (item.getPayload() instanceof Track && m_jukeService.getCurrentTrack() != null) {
                Track track = (Track)item.getPayload();
                // Two tracks are taken as equal when their "play:track" hrefs, resolved from links
                // and link templates, are equal strings.
                if (track != null && JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "play:track").equals(JukeLinks.findHref(m_jukeService.getCurrentTrack().getLinks(), m_jukeService.getCurrentTrack().getLinkTemplates(), "play:track"))) {
                    currentlyPlaying = true;
                }
            } else if (item.getPayload() instanceof Radio && m_jukeService.getCurrentRadio() != null) {
                Radio radio = (Radio)item.getPayload();
                // Radios are matched by radio ID rather than by link.
                if (radio != null && radio.getRadioID().equals(m_jukeService.getCurrentRadio().getRadioID())) {
                    currentlyPlaying = true;
                }
            }
        }

        return currentlyPlaying;
    }


    // ***********************************************************************************************
    //                                       Selection Handling
    // ***********************************************************************************************

    @Override
    protected void onItemSelected(AdapterView<?> l, View v, int position, long id, final ListItemData data) {
        // Start the correct fragment based on which button was pressed
        Intent intent = null;
        // Each branch below checks the payload type. Branches that leave intent null (track,
        // radio, and headers with no payload such as Highlights and New Comers) send no broadcast
        // at the end.
        if (data.getPayload() instanceof Playlist) {
            // Playlist ListView
            Playlist playlist = (Playlist) data.getPayload();
            intent = new Intent();
            intent.putExtra("com.solrovia.playfi.juke.extra.playlist_name", playlist.getName());
            intent.putExtra("com.solrovia.playfi.juke.extra.playlist_created_at", playlist.getCreatedAt());
            intent.putExtra("com.solrovia.playfi.juke.extra.user_favorite_playlist", JukeLinks.findHref(playlist.getLinks(), null, "user:favorite-playlist"));
            // Prefers the cached 256x256 image URL. When the cache returns null it falls back to
            // the row's caption, which buildPlaylistItems set to the 128x128 image href.
            String imageUrl = m_jukeService.getDataFromCache("256","256",JukeLinks.findHref(playlist.getLinks(),playlist.getLinkTemplates(),"catalog:image"));
            if(imageUrl == null)
                imageUrl = data.getCaption();
            intent.putExtra("com.solrovia.playfi.juke.extra.playlist_image_url",imageUrl);
            // The favorite-playlist and public-entries hrefs above are resolved from links alone,
            // with null link templates.
            intent.putExtra("com.solrovia.playfi.juke.extra.user_playlist_entries", JukeLinks.findHref(playlist.getLinks(), null, "user:public-playlist-entries"));
            // Only the action is set; the target screen is chosen by whoever receives the
            // broadcast.
            intent.setAction("com.solrovia.playfi.juke.playlist_contents_fragment");
        } else if (data.getPayload() instanceof Track) {
            // Track ListView
            startTrackPlayback(data);
        } else if (data.getPayload() instanceof Album) {
            // Album ListView
            Album album = (Album) data.getPayload();
            intent = new Intent();
            intent.putExtra("com.solrovia.playfi.juke.extra.album_catalog_url", JukeLinks.findHref(album.getLinks(), album.getLinkTemplates(), "catalog:album"));
            // Always true for albums opened from this screen.
            intent.putExtra("com.solrovia.playfi.juke.extra.album_track_favorite", true);
            // Same image fallback as the playlist branch: cached 256x256 URL first, else the
            // 128x128 caption from buildAlbumItems.
            String imageUrl = m_jukeService.getDataFromCache("256","256",JukeLinks.findHref(album.getLinks(),album.getLinkTemplates(),"catalog:image"));
            if(imageUrl == null)
                imageUrl = data.getCaption();
            intent.putExtra("com.solrovia.playfi.juke.extra.catalog_artist_url", JukeLinks.findHref(album.getLinks(), album.getLinkTemplates(), "catalog:artist"));
            intent.putExtra("com.solrovia.playfi.juke.extra.album_image_url", imageUrl);
            intent.putExtra("com.solrovia.playfi.juke.extra.user_favorite_album", JukeLinks.findHref(album.getLinks(), album.getLinkTemplates(), "user:favorite-album"));
            intent.putExtra("com.solrovia.playfi.juke.extra.album_name", album.getName());
            intent.putExtra("com.solrovia.playfi.juke.extra.artist_name", album.getArtistName());
            // Hands the album's catalog, artist, favorite and image links to the album contents
            // screen through the action set here.
            intent.setAction("com.solrovia.playfi.juke.album_contents_fragment");
        } else if (data.getPayload() instanceof Radio) {
            // Radio ListView
            Radio curRadio = (Radio) data.getPayload();
            if (curRadio != null) {
                // Radio counterpart of the track check: the player is active or prepared, the
                // media type is Juke radio, and the current radio has the same ID as the tapped
                // one.
                boolean selectingAlreadyPlayingTrack = (m_playerManager.isActive(ApplicationSingleton.getInstance().getActiveZone()) || m_playerManager.isPrepared(ApplicationSingleton.getInstance().getActiveZone()))
                        && m_playerManager.getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == PlayerTypes.MusicService.JUKE_RADIO
                        && JukeService.getInstance().getCurrentRadio() != null
                        && JukeService.getInstance().getCurrentRadio().getRadioID().equals(curRadio.getRadioID());

                // Logs the decision together with the current radio task, which helps explain taps
                // that were ignored because a task was still running.
                AppLog.log(logTag, "startRadio - selectingAlreadyPlayingTrack: " + selectingAlreadyPlayingTrack + ", mPlayRadioTask: " + m_playRadioTask);

                // We aren't playing this radio. Send the radio to Now Playing.
                if (!selectingAlreadyPlayingTrack) {
                    //Check task instances
                    if (m_playRadioTask == null && m_playTrackTask == null) {
                        // When either playback task is still running the tap is silently ignored.
                        // This fragment is passed as the callback so onComplete can clear the
                        // field.
                        m_playRadioTask = new PlayRadioTask(curRadio, getBroadcastManager(), this);
                        m_playRadioTask.execute();
                    }
                } else { // User selected to start playing a radio station which was already playing. Show Now Playing instead.
                    // Re-selecting the station that is already playing only opens the radio Now
                    // Playing screen and does not restart playback.
                    showNowPlayingRadio();
                }
            }
        } else if (data.getPayload() instanceof MixTapesShortcut) {
            // MixTapes ListItem
            intent = new Intent("com.solrovia.playfi.juke.playlists_fragment");
        } else if (data.getPayload() instanceof TrackChartsShortcut) {
            // Charts ListItem
            intent = new Intent("com.solrovia.playfi.juke.charts_fragment");
            // The Track Charts header opens the charts screen at tab position 1 and the Album
            // Charts header at position 0, so both headers share one destination.
            intent.putExtra("com.solrovia.playfi.juke.extra.tab_position", 1);
        } else if (data.getPayload() instanceof AlbumChartsShortcut) {
            // Charts ListItem
            intent = new Intent("com.solrovia.playfi.juke.charts_fragment");
            intent.putExtra("com.solrovia.playfi.juke.extra.tab_position", 0);
        } else if (data.getPayload() instanceof RadioShortcut) {
            // Radio ListItem
            intent = new Intent("com.solrovia.playfi.juke.radio_fragment");
        }

        // Launch a request for the targeted fragment
        if (intent != null) {
            // Sent through the base class's broadcast manager, the same channel used for loading
            // results and playback requests.
            getBroadcastManager().sendBroadcast(intent);
        }
    }


    // ***********************************************************************************************
    //									Play Track/Launch Now Playing
    // ***********************************************************************************************

    /**
     * Starts specified track or selects the current track in Now Playing if the track is already playing
     *
     * @param data The ListItemData that contains track info
     */
    private void startTrackPlayback(final ListItemData data) {
        // The payload is a Track whose position was stored by buildTrackItems as its index (0 to
        // 2) among the rows shown.
        Track curTrack = (Track)data.getPayload();
        // Only the top three chart tracks ever become rows, so this index matches the queue built
        // below.
        int position = curTrack.getPosition();

        // True only if the active zone is already playing a Juke track whose "play:track" href
        // equals this track's.
        boolean selectingAlreadyPlayingTrack = (m_playerManager.isActive(m_appManager.getActiveZone()) || m_playerManager.isPrepared(m_appManager.getActiveZone()))
                && m_playerManager.getMediaType(m_appManager.getActiveZone()) == PlayerTypes.MusicService.JUKE_TRACK
                && m_jukeService.getCurrentTrack() != null
                && JukeLinks.findHref(m_jukeService.getCurrentTrack().getLinks(), m_jukeService.getCurrentTrack().getLinkTemplates(), "play:track").equals(JukeLinks.findHref(curTrack.getLinks(), curTrack.getLinkTemplates(), "play:track"));

        AppLog.log(logTag, "startTrack - selectingAlreadyPlayingTrack: " + selectingAlreadyPlayingTrack + ", mPlayTrackTask: " + m_playTrackTask);

        // We aren't playing this track. Send the track to Now Playing.
        if (!selectingAlreadyPlayingTrack) {
            // Queue the displayed chart tracks (at most 3)
            Track[] chartTracks = m_discoverResultSet.getTrackChartsResultSet().getTracks();
            // Queues the same first min(3, n) chart tracks that buildTrackItems displayed. For
            // example, with 10 chart tracks and a tap on the second row, the list holds tracks 0
            // to 2 and playback starts at position 1. With 2 chart tracks the list holds both. The
            // method reads m_discoverResultSet, so it needs a loaded or restored result set.
            playTrackList(Arrays.asList(Arrays.copyOf(chartTracks, Math.min(3, chartTracks.length))), position);
        } else { // User selected to start playing a track which was already playing. Show Now Playing instead.
            // Tapping the track already playing opens Now Playing instead of restarting it.
            showNowPlayingTracks();
        }
    }

    /**
     * Starts track list playback
     *
     * @param allTracks The list of tracks to queue
     * @param position The position of the track to start with
     */
    private void playTrackList(final List<Track> allTracks, final int position) {
        // Same one-task guard as the radio branch: any running track or radio task causes the
        // request to be dropped.
        if (m_playTrackTask == null && m_playRadioTask == null) {
            // Build a new task with the parsed parameters
            m_playTrackTask = new PlayTrackListTask(allTracks, getBroadcastManager(), this, false);
            // The start position is passed as the task's execute argument, not through the
            // constructor.
            m_playTrackTask.execute(position);
        }
    }

    /**
     * Broadcasts an intent to show the now playing fragment for tracks
     */
    private void showNowPlayingTracks() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.juke.now_playing_tracks_fragment");
        // The tracks and radio Now Playing broadcasts are the same apart from the action and both
        // carry "cancellable" false.
        intent.putExtra("cancellable", false);
        getBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Shows Now Playing
     */
    private void showNowPlayingRadio() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.juke.now_playing_radio_fragment");
        intent.putExtra("cancellable", false);
        getBroadcastManager().sendBroadcast(intent);
    }


    // ***********************************************************************************************
    //                                            Lifecycle
    // ***********************************************************************************************

    /**
     * Log Resume
     */
    @Override
    public void onResume() {
        // Logs before calling super so the fragment instance appears in the log even if the base
        // class work fails.
        AppLog.log(logTag, "onResume this [" + this + "]");
        super.onResume();
    }

    /**
     * Log Pause
     */
    @Override
    public void onPause() {
        AppLog.log(logTag, "onPause this [" + this + "]");
        super.onPause();
    }

    // ***********************************************************************************************
    //                                          Context Menu
    // ***********************************************************************************************

    /**
     * Requests the context menu dialog for the given track, album or playlist item
     */
    @Override
    protected void onItemViewClick(View view, ListItemData item, int position) {
        // Each branch sends the same context-menu action with a title, a menu type and the item
        // itself. Radio payloads, shortcut headers and rows with no payload send nothing.
        if (item.getPayload() instanceof Track) {
            Track track = (Track) item.getPayload();
            Intent intent = new Intent("com.solrovia.playfi.juke.launch_context_menu_dialog_intent_action");
            intent.putExtra("com.solrovia.playfi.juke.extra.context_menu_title", track.getName());
            intent.putExtra("com.solrovia.playfi.juke.extra.context_menu_type", JukeContextMenuDialogFragment.ContextMenuType.TRACK);
            intent.putExtra("com.solrovia.playfi.juke.extra.item_info", track);
            getBroadcastManager().sendBroadcast(intent);
        } else if (item.getPayload() instanceof Album) {
            Album album = (Album) item.getPayload();
            Intent intent = new Intent("com.solrovia.playfi.juke.launch_context_menu_dialog_intent_action");
            intent.putExtra("com.solrovia.playfi.juke.extra.context_menu_title", album.getName());
            intent.putExtra("com.solrovia.playfi.juke.extra.context_menu_type", JukeContextMenuDialogFragment.ContextMenuType.ALBUM);
            intent.putExtra("com.solrovia.playfi.juke.extra.item_info", album);
            getBroadcastManager().sendBroadcast(intent);
        } else if (item.getPayload() instanceof Playlist) {
            Playlist playlist = (Playlist) item.getPayload();
            Intent intent = new Intent("com.solrovia.playfi.juke.launch_context_menu_dialog_intent_action");
            intent.putExtra("com.solrovia.playfi.juke.extra.context_menu_title", playlist.getName());
            intent.putExtra("com.solrovia.playfi.juke.extra.context_menu_type", JukeContextMenuDialogFragment.ContextMenuType.PLAYLIST);
            intent.putExtra("com.solrovia.playfi.juke.extra.item_info", playlist);
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    // ***********************************************************************************************
    //                                            Create Items
    // ***********************************************************************************************

    @Override
    protected List<ListItemData> buildItems(final Object data) {
        // Always returns a list, even if empty, so a null data argument produces no rows instead
        // of failing.
        ArrayList<ListItemData> itemList = new ArrayList<ListItemData>();

        if (data != null) {
            ListItemData curItem;
            ArrayList<ListItemData> curItemList;

            // The data object is the value returned by refreshTabs, so it must be a
            // DiscoverResultSet.
            DiscoverResultSet discover = (DiscoverResultSet)data;

            // 1) Mix Tapes Playlists
            PlaylistDataSet playlistDataSet = discover.getMixTapesPlaylistResultSet();
            // A section appears only when its data set and its array are both non-null. A non-null
            // empty array still adds the header with no rows beneath it.
            if(playlistDataSet != null && playlistDataSet.getPlaylists() != null){
                // MixTapes header
                curItem = new ListItemData(ListItemType.LIST_ITEM_TEXT_INFO);
                curItem.setTitle(getString(R.string.MixTapes));
                curItem.setFooter(getString(R.string.Show_All));
                // The shortcut payload is what onItemSelected uses, by its type alone, to route a
                // header tap to the matching screen.
                curItem.setPayload(new MixTapesShortcut());
                itemList.add(curItem);

                // MixTapes Playlists
                curItemList = buildPlaylistItems(playlistDataSet);
                itemList.addAll(curItemList);
            }


            // 2) Track Charts
            TrackDataSet trackDataSet = discover.getTrackChartsResultSet();
            if(trackDataSet != null && trackDataSet.getTracks() != null){
                // Track Charts header
                curItem = new ListItemData(ListItemType.LIST_ITEM_TEXT_INFO);
                curItem.setTitle(getString(R.string.Track_Charts));
                curItem.setFooter(getString(R.string.Show_All));
                // The Track Charts section is built from the same data set that startTrackPlayback
                // later reads to build its playback queue.
                curItem.setPayload(new TrackChartsShortcut());
                itemList.add(curItem);

                // Track Charts Tracks
                curItemList = buildTrackItems(trackDataSet);
                itemList.addAll(curItemList);
            }

            // 3) Album Charts
            AlbumDataSet albumDataSet = discover.getAlbumChartsResultSet();
            if(albumDataSet != null && albumDataSet.getAlbums() != null){
                // Album Charts header
                curItem = new ListItemData(ListItemType.LIST_ITEM_TEXT_INFO);
                curItem.setTitle(getString(R.string.Album_Charts));
                curItem.setFooter(getString(R.string.Show_All));
                curItem.setPayload(new AlbumChartsShortcut());
                itemList.add(curItem);

                // Album Charts Albums
                curItemList = buildAlbumItems(albumDataSet);
                itemList.addAll(curItemList);
            }

            // 4) Highlights Albums
            albumDataSet = discover.getHighlightsAlbumResultSet();
            if(albumDataSet != null && albumDataSet.getAlbums() != null){
                // Highlights header
                curItem = new ListItemData(ListItemType.LIST_ITEM_TEXT_INFO);
                curItem.setTitle(getString(R.string.Highlights));
                // Highlights and New Comers headers get an empty footer and no payload, so tapping
                // them matches no branch in onItemSelected.
                curItem.setFooter("");
                itemList.add(curItem);

                // Highlights Albums
                curItemList = buildAlbumItems(albumDataSet);
                itemList.addAll(curItemList);
            }

            // 5) Radio ListItems
            RadioDataSet radioDataSet = discover.getRadioResultSet();
            if(radioDataSet != null && radioDataSet.getRadios() != null){
                // Radio header
                curItem = new ListItemData(ListItemType.LIST_ITEM_TEXT_INFO);
                // Radio and New Comers titles are upper-cased here in code, while the other
                // sections use their strings as they are.
                curItem.setTitle(getString(R.string.Radio).toUpperCase());
                curItem.setFooter(getString(R.string.Show_All));
                curItem.setPayload(new RadioShortcut());
                itemList.add(curItem);

                // Radios
                curItemList = buildRadioItems(radioDataSet);
                itemList.addAll(curItemList);
            }

            // 6) New Comers Albums
            albumDataSet = discover.getNewcomersAlbumResultSet();
            if(albumDataSet != null && albumDataSet.getAlbums() != null){
                // New Comers header
                curItem = new ListItemData(ListItemType.LIST_ITEM_TEXT_INFO);
                curItem.setTitle(getString(R.string.NewComers).toUpperCase());
                curItem.setFooter("");
                itemList.add(curItem);

                // NewComers Albums
                curItemList = buildAlbumItems(albumDataSet);
                itemList.addAll(curItemList);
            }
        }

        return itemList;
    }

    /**
     * Creates ListItems from PlaylistDataSet object
     *
     * @param playlistDataSet PlaylistDataSet contains list of playlists that will be made into ListItems
     * @return ArrayList<ListItemData> that represents given playlistDataSet.
     */
    private ArrayList<ListItemData> buildPlaylistItems(final PlaylistDataSet playlistDataSet){
        ArrayList<ListItemData> itemList = new ArrayList<ListItemData>();

        Playlist playlists[] = playlistDataSet.getPlaylists();
        // Only the first three playlists become rows; the "Show All" header opens the full list.
        int maxItems = 3;
        int i = 0;
        for(Playlist playlist : playlists){
            if(i >= maxItems){
                // Compute only max amount of Playlists
                break;
            }
            ListItemData curItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_CONTEXT_MENU);
            // A null name is shown as an empty title instead of being passed on as null.
            curItem.setTitle(playlist.getName() != null ? playlist.getName() : "");
            // The caption holds the 128x128 image href, which onItemSelected later falls back to
            // when the 256x256 cache lookup returns null.
            curItem.setCaption(JukeLinks.findHref(playlist.getLinks(), playlist.getLinkTemplates(), "catalog:https-image-128x128"));
            curItem.setColumns(LayoutParams.MATCH_PARENT);
            curItem.setPayload(playlist);

            itemList.add(curItem);
            i++;
        }

        return itemList;
    }

    /**
     * Creates ListItems from TrackDataSet object
     *
     * @param trackDataSet TrackDataSet contains list of tracks that will be made into ListItems
     * @return ArrayList<ListItemData> that represents given trackDataSet.
     */
    private ArrayList<ListItemData> buildTrackItems(final TrackDataSet trackDataSet){
        ArrayList<ListItemData> itemList = new ArrayList<ListItemData>();

        Track tracks[] = trackDataSet.getTracks();
        int maxItems = 3;
        int i = 0;
        // Stops after three tracks, the same limit startTrackPlayback applies when it builds its
        // queue.
        for(Track track : tracks){
            if(i >= maxItems){
                break;
            }
            ListItemData curItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
            curItem.setTitle(track.getName() != null ? track.getName() : "");
            curItem.setLabel(track.getArtistName() != null ? track.getArtistName() : "");
            curItem.setCaption(JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "catalog:https-image-128x128"));
            curItem.setColumns(LayoutParams.MATCH_PARENT);

            // Writes the row index into the Track object itself. startTrackPlayback reads it back
            // as the start position, so the order of rows and queue must agree.
            track.setPosition(i); // set position so we know where to skip to
            curItem.setPayload(track);

            itemList.add(curItem);
            i++;
        }

        return itemList;
    }

    /**
     * Creates ListItems from AlbumDataSet object
     *
     * @param albumDataSet AlbumDataSet contains list of albums that will be made into ListItems
     * @return ArrayList<ListItemData> that represents given albumDataSet.
     */
    private ArrayList<ListItemData> buildAlbumItems(final AlbumDataSet albumDataSet){
        ArrayList<ListItemData> itemList = new ArrayList<ListItemData>();

        Album albums[] = albumDataSet.getAlbums();
        int maxItems = 3;
        int i = 0;
        for(Album album : albums){
            if(i >= maxItems){
                break;
            }
            // Album rows use a layout with a subtext line, which holds the artist name set as the
            // label below.
            ListItemData curItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
            curItem.setTitle(album.getName() != null ? album.getName() : "");
            curItem.setLabel(album.getArtistName() != null ? album.getArtistName() : "");
            curItem.setCaption(JukeLinks.findHref(album.getLinks(), album.getLinkTemplates(), "catalog:https-image-128x128"));
            curItem.setColumns(LayoutParams.MATCH_PARENT);
            curItem.setPayload(album);

            itemList.add(curItem);
            i++;
        }

        return itemList;
    }

    /**
     * Creates ListItems from RadioDataSet object
     *
     * @param radioDataSet RadioDataSet contains list of radios that will be made into ListItems
     * @return ArrayList<ListItemData> that represents given radioDataSet.
     */
    private ArrayList<ListItemData> buildRadioItems(final RadioDataSet radioDataSet){
        ArrayList<ListItemData> itemList = new ArrayList<ListItemData>();

        // Used for the Radio section; like the other builders it keeps the first three entries.
        Radio radios[] = radioDataSet.getRadios();
        int maxItems = 3;
        int i = 0;
        for(Radio radio : radios){
            if(i >= maxItems){
                break;
            }
            // Radio rows use a layout without a subtext line and with a play icon, and no column
            // count is set, unlike the other builders.
            ListItemData curItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON);
            curItem.setTitle(radio.getName() != null ? radio.getName() : "");
            // Radio images are resolved from links alone with null link templates.
            curItem.setCaption(JukeLinks.findHref(radio.getLinks(), null, "catalog:https-image-128x128"));
            curItem.setPayload(radio);

            itemList.add(curItem);
            i++;
        }

        return itemList;
    }

    /**
     * Dummy class used to handle shortcut click for MixTapes in onItemSelected
     *
     */
    private class MixTapesShortcut {}

    /**
     * Dummy class used to handle shortcut click for Track Charts in onItemSelected
     *
     */
    private class TrackChartsShortcut {}

    /**
     * Dummy class used to handle shortcut click for Album Charts in onItemSelected
     *
     */
    private class AlbumChartsShortcut {}

    /**
     * Dummy class used to handle shortcut click for Radio in onItemSelected
     *
     */
    private class RadioShortcut {}

    @Override
    protected int getPagerAdapter() {
        return 20;
    }


    // ***********************************************************************************************
    //                                      Data Loading Helpers
    // ***********************************************************************************************

    @Override
    protected PriorityAsyncTask createTask(int position, int size) {
        // Position and size are ignored: discovery content is loaded in one request, and the
        // success broadcast always reports that no more data follows.
        return (PriorityAsyncTask) new DiscoverLoadTask();
    }

    /**
     * Class used to load discover data in the background
     */
    public class DiscoverLoadTask extends DefaultPriorityAsyncTask {
        /**
         * Written by loadDiscoverResults and read by sendResultBroadcast. It stays null when the
         * service call throws.
         */
        private DiscoverResultSet m_resultSet; //Response

        @Override
        protected Object doInBackground(Object[] params) {
            // The params are cast to Void[] only to match loadDiscoverResults; their contents are
            // never read.
            return loadDiscoverResults((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is always the error code from loadDiscoverResults, never the
            // data, which travels in m_resultSet instead.
            JukeErrorCode jukeErrorCode = (JukeErrorCode) result;
            sendResultBroadcast(jukeErrorCode);
        }

        protected JukeErrorCode loadDiscoverResults(final Void ... params) {
            // Starts as SUCCESS and is replaced only when the service throws a JukeException. A
            // null result from discover() therefore still reports success.
            JukeErrorCode errorCode = JukeErrorCode.SUCCESS;
            try {
                m_resultSet = m_jukeService.discover();
            } catch (JukeException e) {
                // Keeps the exception's error enum so handleResultIntent can name it in a toast.
                errorCode = e.getErrorEnum();
            }

            return errorCode;
        }

        /**
         * Sends the result broadcast to request more data
         * @param errorCode The juke error code if an error occurred. SUCCESS otherwise.
         */
        protected void sendResultBroadcast(final JukeErrorCode errorCode) {
            // Passing back newly loaded data
            if (errorCode == JukeErrorCode.SUCCESS) {
                // The success broadcast uses the keys that readItemCount reads ("ResultSet") and
                // sets "NoMoreData" true, since discovery is a single page.
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", m_resultSet);
                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                // The failure broadcast carries the enum under "error_code_enum", the key
                // handleResultIntent checks.
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code_enum", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cached discover results in the service are cleared only when the fragment is being
        // removed, not when it is destroyed and recreated, for example on a configuration change.
        if(isRemoving()) {
            m_jukeService.setDiscoverResults(null);
        }
        // The service state is reset before super.onDestroy runs.
        super.onDestroy();
    }
}
