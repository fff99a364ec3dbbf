/*
 * Shows the active zone's playback queue as a drag-sort list whose rows can be reordered, removed,
 * or tapped to play. Each edit goes to playbackManager first; refreshQueue then copies that queue
 * back into items and rebuilds the rows, so the manager's queue is the source the list follows.
 * Removing a row offers an undo snackbar that reinserts the item at its old index. The header
 * shows the current session's title, artist, album and art. It is refreshed on resume, and when a
 * local-media play starts in the active zone while the player listener added in onResume and
 * removed in onPause is registered.
 */
package com.solrovia.playfi.mediabrowser.ui.nowplaying;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.internal.DebouncingOnClickListener;

import com.mobeta.android.dslv.DragSortListView;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.mediabrowser.MediaBrowserManager;
import com.solrovia.playfi.mediabrowser.ui.AbsMediaBrowserAdapterFragment;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.core.MediaCategory;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List type Fragment that displays the currently queued items.
 */
public class NowPlayingQueueFragment2 extends AbsMediaBrowserAdapterFragment implements EventListener {

    /**
     * Anchor for the removal snackbar, found in createContentView and null before then.
     */
    protected CoordinatorLayout coordinatorLayout;
    /**
     * Resolved from the theme in onAttach and used as the header's default art.
     */
    private int nowPlayingArtResId;

    /**
     * Moves the item only after the runtime local-media permission check passes; otherwise the
     * manager's queue stays as it was.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            AppLog.logVerbose(logTag, "onDrop - from: " + from + ", to: " + to);
            if (getPermissionHelper().checkAndRequestPermissions(com.polk.playfi.R.string.Runtime_Permission_Local_Media_Requirement)) {
                playbackManager.move(from, to);
                refreshQueue();
            }
        }
    };

    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            AppLog.logVerbose(logTag, "onRemove - which: " + which);
            // Indexes outside the current items list are ignored; for example, which = 5 with 5
            // items removes nothing.
            if (which >= 0 && which < items.size()) {
                // The pair holds the removed item and a second flag. Only a non-null item brings
                // up the snackbar, and a false flag then adds the end-of-playlist toast and leaves
                // the screen.
                Pair<MediaItem, Boolean> result = playbackManager.removeAt(which, appSettings.getActiveZone());
                refreshQueue();

                // If the item was removed, offer an undo and navigate back when the end of the playlist is reached.
                MediaItem mediaItem = result.first;
                boolean previousTrackLoadSuccess = result.second;

                if (mediaItem != null) {
                    showItemRemovedSnackbar(mediaItem, which);

                    if (!previousTrackLoadSuccess) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.Reached_the_end_of_the_playlist, Toast.LENGTH_SHORT).show();
                        navigateBack();
                    }
                }
            }
        }
    };

    /**
     * Undo reinserts the same MediaItem at the index it was removed from, in the active zone, then
     * rebuilds the list. DebouncingOnClickListener drops rapid repeat clicks.
     */
    private void showItemRemovedSnackbar(final MediaItem item, final int index) {
        Snackbar.make(coordinatorLayout, String.format(getString(R.string.Item_Removed), item.getSongName()), Snackbar.LENGTH_LONG)
                .setAction(R.string.Undo, new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        playbackManager.insert(item, index, appSettings.getActiveZone());
                        refreshQueue();

                    }
                }).show();
    }

    /**
     * Copies the manager's queue element by element into a new list, so later changes in the
     * manager do not alter items until the next refresh. items must be assigned before
     * buildQueueItems runs, because it reads that field.
     */
    private void refreshQueue() {
        ArrayList<MediaItem> newItems = new ArrayList<>();
        List<MediaItem> queue = playbackManager.getQueue();
        for (int i = 0; i < queue.size(); i++) {
            newItems.add(queue.get(i));
        }
        this.items = newItems;
        setItems(buildQueueItems());
    }

    @Override
    protected String getLogTag() {
        return "MediaNowPlayingQueueFragment";
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.generic_loading_dragsort_remove_list;
    }

    @Override
    public void onAttach(Context context) {
        AppLog.logVerbose(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);

        // Resolve the now playing art from the attached context's theme.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.now_playing_art, typedValue, true);
        // resourceId is 0 if the theme does not define the attribute, which leaves the header with
        // no default art id.
        nowPlayingArtResId = typedValue.resourceId;
    }

    /**
     * Listeners are attached after the base class builds the view; the base list is cast to
     * DragSortListView for this.
     */
    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinator_layout);
        DragSortListView dragSortListView = (DragSortListView) getListView();
        dragSortListView.setDropListener(dropListener);
        dragSortListView.setRemoveListener(removeListener);
        return view;
    }

    @Override
    protected boolean isFastScrollEnabled() {
        return true;
    }

    @Override
    public void onResume() {
        AppLog.logVerbose(logTag, "onResume this [" + this + "]");
        super.onResume();

        // Reloads only when the cached data is stale and an adapter already exists.
        if (needsRefresh() && hasAdapter()) {
            reloadListView();
        }

        // Refresh the header art and text.
        reinitializeHeader();
        // Added here and removed in onPause, so onEvent header refreshes happen only while the
        // fragment is resumed.
        player.addListener(this, appSettings.getActiveZone());
    }

    @Override
    public void onPause() {
        AppLog.logVerbose(logTag, "onPause this [" + this + "]");
        super.onPause();
        player.removeListener(this, appSettings.getActiveZone());
    }

    @Override
    protected MediaCategory getPlaybackSource() {
        return null;
    }

    /**
     * On a refresh, records the access time for this cache key. It then returns the manager's
     * queue list itself, cast to ArrayList.
     */
    @Override
    protected ArrayList<MediaItem> loadItems() {
        if (needsRefresh()) {
            MediaBrowserManager.getInstance().recordAccessTime(getCacheKey());
        }
        // Retrieve the current queue.
        List<MediaItem> queue = playbackManager.getQueue();
        // Cast to ArrayList<MediaItem>
        return (ArrayList<MediaItem>) queue;
    }

    @Override
    protected String getCacheKey() {
        return "com.solrovia.playfi.mediabrowser.NowPlayingQueueFragment";
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Queue);
    }

    @Override
    protected boolean shouldShowPrimaryArt() {
        return true;
    }

    @Override
    protected boolean shouldShowSingleTab() {
        // The single-tab layout is chosen only while the active zone has a session.
        return player.getSession(appSettings.getActiveZone()) != null;
    }

    @Override
    protected String getHeaderText1() {
        MediaItem mediaItem = player.getSession(appSettings.getActiveZone());
        // Each header text is an empty string when there is no session.
        return mediaItem != null ? mediaItem.getSongName() : "";
    }

    @Override
    protected String getHeaderText2() {
        MediaItem mediaItem = player.getSession(appSettings.getActiveZone());
        return mediaItem != null ? mediaItem.getArtistName() : "";
    }

    @Override
    protected String getHeaderText3() {
        MediaItem mediaItem = player.getSession(appSettings.getActiveZone());
        return mediaItem != null ? mediaItem.getAlbumName() : "";
    }

    @Override
    protected int getHeaderDefaultArtResId() {
        return nowPlayingArtResId;
    }

    @Override
    protected String getOffscreenLimit() {
        return currentAlbumArtUri();
    }

    @Override
    protected String getHeaderBackgroundArtUrl() {
        return currentAlbumArtUri();
    }

    private String currentAlbumArtUri() {
        String albumArt = PlayerManager.getInstance().getStreamUrl(appSettings.getActiveZone());
        if (albumArt == null || albumArt.contentEquals("")) return null;
        else return "file://" + albumArt;
    }

    @Override
    protected void onHeaderArtClicked() {
        navigateBack();
    }

    /**
     * Ignores rawItems and builds the rows from the items field.
     */
    @Override
    protected List<ListItemData> buildItems(Object rawItems) {
        return buildQueueItems();
    }

    /**
     * For the label, artist A with album B gives "A / B" and artist A with an empty album gives
     * "A". An empty or null artist gives the album as it is, which may itself be null. The song
     * URI is stored as the payload that the click handlers read back.
     */
    private List<ListItemData> buildQueueItems() {
        List<ListItemData> newItems = new ArrayList<>();
        ListItemData newItem;
        String artistName;
        String albumName;
        String artistAlbumName;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            newItem = new ListItemData(ListItemType.LIST_ITEM_DRAG_TEXT_SUBTEXT_PLAYICON);
            newItem.setTitle(items.get(i).getSongName());
            artistName = items.get(i).getArtistName();
            albumName = items.get(i).getAlbumName();

            if (artistName != null && !artistName.contentEquals("")) {
                if (albumName != null && !albumName.contentEquals("")) {
                    artistAlbumName = artistName + " / " + albumName;
                } else {
                    artistAlbumName = artistName;
                }
            } else {
                artistAlbumName = albumName;
            }

            newItem.setLabel(artistAlbumName);
            newItem.setPayload(items.get(i).getSongURI());
            newItems.add(newItem);
        }
        return newItems;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData listItem) {
        // With Wi-Fi off, a toast is the only result.
        if (!controller.isWifiEnabled()) {
            Toast.makeText(getActivity(), R.string.WiFi_is_Off, Toast.LENGTH_SHORT).show();
            return;
        }
        final String songURI = (String) listItem.getPayload();

        // Tapping the row that is already playing returns to the now-playing screen instead of
        // restarting playback.
        if (isCurrentlyPlaying(songURI, position)) {
            // Navigate back to the playing screen.
            navigateBack();
        } else {
            playQueueItem(position);
        }
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View emptyView = inflater.inflate(R.layout.mediabrowser_emptyview_text, null, false);
        TextView textView = (TextView) emptyView;
        textView.setText(R.string.Queue_is_empty);
        return emptyView;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.mediabrowser.now_playing_queue_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.mediabrowser.now_playing_queue_load_fail";
    }

    /**
     * Needs both a case-insensitive URI match and the same position as the manager's current
     * index, so a duplicate of the playing track elsewhere in the queue does not count. For
     * example, the same URI at rows 2 and 5 with current index 5 matches only row 5. An idle
     * player or a service other than local media gives false.
     */
    private boolean isCurrentlyPlaying(String songURI, int position) {
        SpeakerEnums.ZoneLayout zone = appSettings.getActiveZone();
        if ((!player.isActive(zone) && !player.isPrepared(zone)) ||
                player.getMediaType(zone) != PlayerTypes.MusicService.LOCAL_MEDIA) {
            return false;
        }

        int nowPlayingIndex = playbackManager.getCurrentIndex();
        MediaItem currentSong = player.getSession(zone);
        return currentSong != null && currentSong.getSongURI().equalsIgnoreCase(songURI) && position == nowPlayingIndex;
    }

    @Override
    protected boolean onItemLongClick(ListItemData item, int position) {
        final String songURI = (String) item.getPayload();
        // The long-click result is the currently-playing check for that row.
        return isCurrentlyPlaying(songURI, position);
    }

    /**
     * Calls loadUri for the row's song in the singleton's active zone, so this check also loads on
     * the player. It returns true when the result is anything other than NO_ERROR.
     */
    @Override
    protected boolean isItemPlayable(ListItemData item, int position) {
        boolean isPlayable;
        String songURI = items.get(position).getSongURI();
        PlayerTypes.PlayerError error = player.loadUri(songURI, ApplicationSingleton.getInstance().getActiveZone());
        isPlayable = error == PlayerTypes.PlayerError.NO_ERROR;
        return !isPlayable;
    }

    @Override
    public void onEvent(SpeakerEnums.ZoneLayout zoneLayout, PlayerTypes.MusicService musicService,
                        PlaybackConstants.PlaybackEvent playbackEvent) {
        // Other zones, services and events are ignored; only a local-media play start in the
        // active zone refreshes the header.
        if (zoneLayout == appSettings.getActiveZone() && musicService == PlayerTypes.MusicService.LOCAL_MEDIA
                && playbackEvent == PlaybackConstants.PlaybackEvent.PLAY_STARTED) {
            reinitializeHeader();
        }
    }

    /**
     * Hands off to the activity's back handling. It is used after an end-of-playlist removal, on a
     * header art click, and on a tap on the playing row.
     */
    private void navigateBack() {
        getActivity().onBackPressed();
    }

    private void playQueueItem(int position) {
        // Starts playback from the tapped position over the whole items list, passing the null
        // source that getPlaybackSource returns.
        MediaBrowserManager.getInstance().startTracksTask(items, position, false, getPlaybackSource(), true, getBroadcastManager());
    }

}
