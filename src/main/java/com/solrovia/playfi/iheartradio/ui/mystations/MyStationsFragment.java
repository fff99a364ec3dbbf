/*
 * Shows the user's recently played iHeartRadio stations in two sections, favorites first and then
 * all recent stations, each sorted newest first by last played date. RecentPlaysTask fetches the
 * list in the background and broadcasts it. readItemCount stores the result, and buildItems turns
 * it into rows. While building rows, artist stations that have no similar-artist label have their
 * seed artist ids queued in pendingIndices, and the queue is drained one SimilarArtistTask at a
 * time by the receiver registered in createContentView. Tapping a row either opens the matching
 * now-playing screen or starts a playback task, and onTaskFinished frees that task's slot. Content
 * callbacks either broadcast favoriteUpdateAction so the list reloads at once, or mark a pending
 * refresh in the refresh tracker that onRefreshRequested handles later.
 */
package com.solrovia.playfi.iheartradio.ui.mystations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.iheartradio.ui.AppNavigator;
import com.solrovia.playfi.iheartradio.ui.RefreshListener;
import com.solrovia.playfi.iheartradio.ui.StationType;
import com.solrovia.playfi.iheartradio.ui.listener.ContentListener;
import com.solrovia.playfi.iheartradio.ui.lists.AbstractStationListFragment;
import com.solrovia.playfi.iheartradio.ui.tasks.CustomRadioTask;
import com.solrovia.playfi.iheartradio.ui.tasks.LiveRadioTask;
import com.solrovia.playfi.iheartradio.ui.tasks.SimilarArtistTask;
import com.solrovia.playfi.iheartradio.ui.tasks.TalkStationTask;
import com.solrovia.playfi.iheartradio.ui.tasks.TaskCallback;
import com.solrovia.playfi.sdk.iheartradio.CollectionKind;
import com.solrovia.playfi.sdk.iheartradio.CustomRadioInfo;
import com.solrovia.playfi.sdk.iheartradio.CustomStationBasedOn;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.ImageUrlBuilder;
import com.solrovia.playfi.sdk.iheartradio.LiveStation;
import com.solrovia.playfi.sdk.iheartradio.PlayedFromType;
import com.solrovia.playfi.sdk.iheartradio.RecentPlayListInfo;
import com.solrovia.playfi.sdk.iheartradio.RecentlyPlayedField;
import com.solrovia.playfi.sdk.iheartradio.TalkStation;
import com.solrovia.playfi.sdk.iheartradio.PlaylistRequest;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang3.StringUtils;

/**
 * Fragment listing the user's favorite and recently played stations, sorted by last played date.
 * Selecting a station starts Custom Radio, Live Radio or Custom Talk for it, or opens its now playing
 * screen when it is already playing.
 */
public class MyStationsFragment extends AbstractStationListFragment implements TaskCallback, RefreshListener, ContentListener {

    /**
     * Latest loaded result. readItemCount and restoreResultSet set it, and it is set to null
     * before each reloadListView on a favorite update or a pending refresh. refreshTabs and
     * saveResultSet hand it out.
     */
    protected RecentPlayListInfo playlistInfo;
    /**
     * While any of these three task fields is non-null, onItemSelected starts no new task of that
     * kind, so repeated taps do not launch duplicates. onTaskFinished sets them back to null.
     */
    private CustomRadioTask customArtistTask;
    private LiveRadioTask liveStationTask;
    private TalkStationTask customTalkTask;
    /**
     * Registered in createContentView and unregistered in onDestroyView, so broadcasts reach it
     * only while a view exists.
     */
    private BroadcastReceiver favoriteReceiver;
    /**
     * Format string filled with one similar-artist name by String.format in the receiver. It is
     * loaded in onActivityCreated, so it is null until then.
     */
    private String featuringText;
    /**
     * A final String with a constant initializer, which is what lets the receiver's switch use it
     * as a case label. onContentLoaded and onContentCleared send it to force a full reload.
     */
    public final String favoriteUpdateAction = "com.solrovia.playfi.iheart.station_favorite_update";
    /**
     * Seed artist ids waiting for a similar-artist lookup, in request order; pendingIndex is the
     * position of the next id to request. Example: if buildItems queues 10, 20 and 30, it starts
     * the task for 10 and pendingIndex becomes 1. Each similar-artist broadcast then starts the
     * next id, until pendingIndex reaches 3.
     */
    private ArrayList<Integer> pendingIndices = new ArrayList<Integer>();
    private int pendingIndex = 0;
    /**
     * True from onCreate until onDestroyView. It decides whether content changes reload at once
     * through a broadcast or are only marked as a pending refresh.
     */
    private boolean isCreated =  false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCreated = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        featuringText = getActivity().getApplicationContext().getResources().getString(R.string.IHeartRadio_Featuring);
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        TextView textView = (TextView) inflater.inflate(R.layout.generic_emptyview_text, null, false);
        textView.setText(R.string.IHeartRadio_You_Have_No_Favorites);

        return textView;
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        // Each call registers a new receiver, which onDestroyView unregisters. This keeps one
        // registration per created view.
        View view = super.createContentView(context, container, savedInstanceState);

        IntentFilter favoritesFilter = new IntentFilter();
        favoritesFilter.addAction(favoriteUpdateAction);
        favoritesFilter.addAction("com.solrovia.playfi.iheart.similar_artist_update");
        favoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case favoriteUpdateAction:
                        // A favorite update discards the cached result and the lookup queue. It
                        // also clears the refresh tracker's pending mark, because the reload
                        // happens right here.
                        playlistInfo = null;
                        pendingIndex = 0;
                        if (pendingIndices != null) {
                            pendingIndices.clear();
                        }
                        AppNavigator.getInstance().getRefreshTracker().clearPendingRefresh("MyStationsFragment", null);
                        reloadListView();
                        break;
                    case "com.solrovia.playfi.iheart.similar_artist_update":
                        // Patches the label of each artist station whose seed artist id equals the
                        // broadcast content id. Both a non-empty name and a non-zero id are
                        // required, and the hits array is changed in place.
                        if (intent.getExtras() != null) {
                            String similarArtistName = intent.getStringExtra("com.solrovia.playfi.iheartradio.list_item_subtitle");
                            long artistId = intent.getLongExtra("com.solrovia.playfi.iheartradio.content_id", 0);
                            if (playlistInfo != null && playlistInfo.getHits() != null && StringUtils.isNotEmpty(similarArtistName) && artistId != 0) {
                                CustomRadioInfo[] hits = playlistInfo.getHits();
                                for (final CustomRadioInfo stationInfo : hits) {
                                    if (stationInfo.getStationType() != null && stationInfo.getStationType().contentEquals(StationType.ARTIST.name())) {
                                        if (stationInfo.getSeedArtistId() == artistId) {
                                            stationInfo.setSimilarArtistsName(String.format(featuringText, similarArtistName));
                                        }
                                    }
                                }
                                playlistInfo.setHits(hits);
                                // The rows are rebuilt only while a view exists. Artists already
                                // in pendingIndices are not queued again, because buildItems
                                // checks contains first.
                                if (getView() != null) {
                                    setItems(buildItems(playlistInfo));
                                }
                            }
                        }

                        // Advances the queue on every similar-artist broadcast, whether or not it
                        // matched a station. Only one lookup is in flight at a time: each reply
                        // starts the next, and the chain ends once pendingIndex reaches the list
                        // size or the list has been cleared.
                        if (!pendingIndices.isEmpty() && pendingIndex < pendingIndices.size()) {
                            SimilarArtistTask similarArtistTask = new SimilarArtistTask(getBroadcastManager(), pendingIndices.get(pendingIndex++));
                            similarArtistTask.execute();
                        }
                        break;
                }
            }
        };
        getBroadcastManager().registerReceiver(favoriteReceiver, favoritesFilter);

        return view;
    }

    @Override
    protected boolean isDeletable() {
        return true;
    }

    @Override
    protected PriorityAsyncTask createTask(int take, int skip) {
        // take and skip are not used, so every load runs the same single request.
        return new RecentPlaysTask();
    }

    /**
     * Loads the user's recently played stations.
     */
    private class RecentPlaysTask extends DefaultPriorityAsyncTask {
        /**
         * Set in the background by loadResults and read in deliverResult on the UI thread after
         * the task finishes.
         */
        private RecentPlayListInfo recentPlays;

        @Override
        protected void onPostExecute(Object result) {
            // result is the error code returned by doInBackground.
            deliverResult((IHeartRadioErrorCode) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadResults((Void[]) params);
        }

        protected IHeartRadioErrorCode loadResults(Void... params) {
            IHeartRadioErrorCode returnCode = IHeartRadioErrorCode.SUCCESS;

            try {
                // The sort field and the collection kind are passed as enum ordinals, not as enum
                // values.
                recentPlays = iHeartRadioManager.fetchRecentPlaylists(0, 100,
                        RecentlyPlayedField.RECENTLY_PLAYED_STATIONS_LAST_PLAYED.ordinal(), CollectionKind.PLAYLIST_COLLECTIONS.ordinal());


                if (recentPlays != null && recentPlays.getHits() != null) {
                    CustomRadioInfo[] hits = recentPlays.getHits();

                    for (CustomRadioInfo info : hits) {
                        // For talk show stations, the thumbs-up and thumbs-down id lists are
                        // handed to the manager's cacheLongIds before the result is delivered.
                        if (info.getStationType() != null && info.getStationType().contentEquals(StationType.TALKSHOW.name())) {
                            iHeartRadioManager.cacheLongIds(info.getThumpsUp(), info.getThumpsDown());
                        }
                    }
                }
            } catch (IHeartRadioException e) {
                e.printStackTrace();
                // On failure, the SDK's error code is returned, and deliverResult sends the fail
                // action instead of the data.
                returnCode = e.getIHeartRadioErrorEnum();
            }

            return returnCode;
        }

        protected void deliverResult(IHeartRadioErrorCode returnCode) {
            Intent intent = new Intent();
            // On success, the whole result goes out in one broadcast with NoMoreData set to true,
            // matching the single request made in createTask.
            if (returnCode == IHeartRadioErrorCode.SUCCESS) {
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", recentPlays);
                intent.putExtra("NoMoreData", true);
            } else {
                // shouldShowActionBar returns the fail action string, so errors go out under that
                // action together with the error code extra.
                intent.setAction(shouldShowActionBar());
                intent.putExtra("com.solrovia.playfi.iheartradio.error_code", returnCode);
            }

            getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Getter to override what resource ID is used for the list header for the recently listened stations.
     *
     * @return  The resource ID used for the list header for the recently listened stations.
     */
    protected int getRecentlyListenedTitle() {
        return R.string.IHeartRadio_Recently_Listened;
    }

    /**
     * Getter to override what resource ID is used for the list header for the favorites section.
     *
     * @return  The resource ID used for the list header for the favorites section.
     */
    protected int getFavoritesTitle() {
        return R.string.Favorites;
    }

    /**
     * Predicate to determine if the music stations list should have headers.
     *
     * @return  True This list should have headers, false otherwise.
     */
    protected boolean hasHeaders() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getThemedContext().getResources().getString(R.string.IHeartRadio_My_Stations);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.iheartradio.my_stations_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.iheartradio.my_stations_fail";
    }

    @Override
    protected Object refreshTabs() {
        return playlistInfo;
    }

    @Override
    protected int readItemCount(Intent intent) {
        // A broadcast without a ResultSet keeps the previous playlistInfo, and the count is then
        // read from that result.
        RecentPlayListInfo newPlaylistInfo = (RecentPlayListInfo) intent.getSerializableExtra("ResultSet");

        if (newPlaylistInfo != null) {
            playlistInfo = newPlaylistInfo;
        }

        return playlistInfo.getHitsCount();
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData listData) {

        // Any tap empties the lookup queue, so the next similar-artist reply finds nothing left
        // and starts no further task.
        clearPendingIndices();

        // Every playable branch follows the same rule. If the active zone is playing or paused on
        // the same service and the same station, the matching now-playing screen opens; otherwise
        // a task starts, but only if none of that kind is running.
        if (listData.getPayload() instanceof ArtistItem3) {
            ArtistItem3 stationItem = (ArtistItem3) listData.getPayload();
            // Artist rows are matched to the current custom radio by seed artist id.
            if ((AlbumLoader.isPlaying(appHelper.getActiveZone()) || AlbumLoader.isPaused(appHelper.getActiveZone())) &&
                    AlbumLoader.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO &&
                    iHeartRadioManager.getCustomRadio() != null && iHeartRadioManager.getCustomRadio().getSeedArtistId() == stationItem.getArtistSeed()) {
                openCustomRadioNowPlaying();
            } else {
                if (customArtistTask == null) {
                    customArtistTask = new CustomRadioTask(getBroadcastManager(), this, CustomRadioTask.CustomRadioMode.ADD,
                            stationItem.getArtistSeed(), CustomStationBasedOn.CUSTOM_ARTIST, PlaylistRequest.PLAYLISTDETAILS,
                            ((stationItem.isFavoriteArtist()) ? PlayedFromType.PLAYED_FROM_CR_MY_STATION_FAV.getCode() : PlayedFromType.PLAYED_FROM_CR_MY_STATION_RECENT.getCode()));
                    customArtistTask.execute();
                }
            }
        } else if (listData.getPayload() instanceof FeaturedStationItem2) {
            FeaturedStationItem2 stationItem = (FeaturedStationItem2) listData.getPayload();
            if ((AlbumLoader.isPlaying(appHelper.getActiveZone()) || AlbumLoader.isPaused(appHelper.getActiveZone())) &&
                    AlbumLoader.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO &&
                    iHeartRadioManager.getCustomRadio() != null && iHeartRadioManager.getCustomRadio().getId().contentEquals(stationItem.getFeaturedSubtitle())) {
                openCustomRadioNowPlaying();
            } else {
                if (customArtistTask == null) {
                    // The station id goes through Integer.valueOf and is used as the seed.
                    // isPremium chooses between the favorite and the recent played-from code.
                    customArtistTask = new CustomRadioTask(getBroadcastManager(), this, CustomRadioTask.CustomRadioMode.ADD,
                            Integer.valueOf(stationItem.getStationId()), CustomStationBasedOn.CUSTOM_ARTIST, PlaylistRequest.PLAYLISTDETAILS,
                            ((stationItem.isPremium()) ? PlayedFromType.PLAYED_FROM_CR_MY_STATION_FAV.getCode() : PlayedFromType.PLAYED_FROM_CR_MY_STATION_RECENT.getCode()));
                    customArtistTask.execute();
                }
            }
        } else if (listData.getPayload() instanceof LiveStationItem) {
            LiveStationItem stationItem = (LiveStationItem) listData.getPayload();
            if ((AlbumLoader.isPlaying(appHelper.getActiveZone()) || AlbumLoader.isPaused(appHelper.getActiveZone())) &&
                    AlbumLoader.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO &&
                    iHeartRadioManager.getCurrentLiveStation() != null && iHeartRadioManager.getCurrentLiveStation().getId() == Integer.valueOf(stationItem.getStationId())) {
                openLiveRadioNowPlaying();
            } else {
                if (liveStationTask == null) {
                    // Uses the manager's own live station lookup. If it has no station or no name,
                    // a please-wait toast is shown and no task starts.
                    LiveStation stationInfo = iHeartRadioManager.getLiveStation(String.valueOf(stationItem.getStationId()));
                    if (stationInfo != null && stationInfo.getName() != null) {
                        liveStationTask = new LiveRadioTask(stationInfo, getBroadcastManager(), this,
                                LiveRadioTask.LiveRadioMode.GET, getActivity().getApplicationContext());
                        liveStationTask.execute();
                    } else {
                        Toast.makeText(getThemedContext(), R.string.IHeartRadio_Please_Wait_Downloading_Alert, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (listData.getPayload() instanceof ArtistStationItem) {
            ArtistStationItem stationItem = (ArtistStationItem) listData.getPayload();
            if ((AlbumLoader.isPlaying(appHelper.getActiveZone()) || AlbumLoader.isPaused(appHelper.getActiveZone())) &&
                    AlbumLoader.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK &&
                    iHeartRadioManager.getTalkStation() != null && iHeartRadioManager.getTalkStation().getTalkStationId().contentEquals(stationItem.getStationId())) {
                openCustomTalkNowPlaying();
            } else {
                if (customTalkTask == null) {
                    // A TalkStation is built from the row, with the row's artist id as the seed
                    // show and the row's station name as its name.
                    TalkStation stationInfo = new TalkStation();
                    stationInfo.setSeedShow(stationItem.getArtistId());
                    stationInfo.setName(stationItem.getStationName());
                    customTalkTask = new TalkStationTask(stationInfo, getBroadcastManager(), this, TalkStationTask.TalkStationMode.ADD);
                    customTalkTask.execute();
                }
            }
        }  else if (listData.getPayload() instanceof TrackItem2) {
            // Collection rows never start playback here. They broadcast the playlist details
            // action, with extras taken from the row's fields.
            TrackItem2 stationItem = (TrackItem2) listData.getPayload();
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.iheartradio.my_playlist_details_fragment");
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.playlist_id", stationItem.getStationId());
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.playlist_name", stationItem.getStationName());
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.playlist_image_url", stationItem.getStationSubtext());
            intent.putExtra("com.solrovia.playfi.iheartradio.extra.playlist_owner_id", stationItem.getTrackId());
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * The three open methods each send only an action with no extras, one for each now-playing
     * screen.
     */
    private void openLiveRadioNowPlaying() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.iheartradio.now_playing_live_radio_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    private void openCustomTalkNowPlaying() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.iheartradio.now_playing_custom_talk_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    private void openCustomRadioNowPlaying() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.iheartradio.now_playing_custom_radio_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected ContentListener getItemListener() {
        return this;
    }

    /**
     * Returns true only when the row is the station now playing or paused on the active zone, and
     * false for any other payload type. Talk rows here compare the row's artist id with the
     * current episode's show id, unlike onItemSelected, which uses the talk station id.
     */
    @Override
    protected boolean onItemLongClick(ListItemData iHeartListItem, int position) {
        if (iHeartListItem.getPayload() instanceof ArtistItem3) {
            return (((AlbumLoader.isPaused(appHelper.getActiveZone()) || AlbumLoader.isPlaying(appHelper.getActiveZone())) &&
                    AlbumLoader.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO &&
                    iHeartRadioManager.getCustomRadio() != null) &&
                    ((ArtistItem3) iHeartListItem.getPayload()).getArtistSeed() == iHeartRadioManager.getCustomRadio().getSeedArtistId());
        } else if (iHeartListItem.getPayload() instanceof LiveStationItem) {
            return (((AlbumLoader.isPaused(appHelper.getActiveZone()) || AlbumLoader.isPlaying(appHelper.getActiveZone())) &&
                    AlbumLoader.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO &&
                    iHeartRadioManager.getCurrentLiveStation() != null) &&
                    (Integer.valueOf(((LiveStationItem) iHeartListItem.getPayload()).getStationId()) == iHeartRadioManager.getCurrentLiveStation().getId()));
        } else if (iHeartListItem.getPayload() instanceof ArtistStationItem) {
            return (((AlbumLoader.isPaused(appHelper.getActiveZone()) || AlbumLoader.isPlaying(appHelper.getActiveZone())) &&
                    AlbumLoader.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK &&
                    iHeartRadioManager.getEpisode() != null) &&
                    (((ArtistStationItem) iHeartListItem.getPayload()).getArtistId() == iHeartRadioManager.getEpisode().getShowId()));
        } else if (iHeartListItem.getPayload() instanceof FeaturedStationItem2) {
            return (((AlbumLoader.isPaused(appHelper.getActiveZone()) || AlbumLoader.isPlaying(appHelper.getActiveZone())) &&
                    AlbumLoader.getMusicService(appHelper.getActiveZone()) == PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO &&
                    iHeartRadioManager.getCustomRadio() != null) &&
                    ((FeaturedStationItem2) iHeartListItem.getPayload()).getFeaturedSubtitle().contentEquals(iHeartRadioManager.getCustomRadio().getId()));
        }
        return false;
    }

    @Override
    protected void saveResultSet(Bundle outState, String resultSetKey) {
        outState.putSerializable(resultSetKey, playlistInfo);
        // The pending artist ids and the current position are saved next to the result. After
        // recreation the queue is rebuilt from the stations still lacking a similar-artist label.
        outState.putSerializable("com.solrovia.playfi.iheartradio.pending_intent_key", pendingIndices);
        outState.putInt("INDEX", pendingIndex);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String resultSetKey) {
        playlistInfo = (RecentPlayListInfo) savedInstanceState.getSerializable(resultSetKey);
        pendingIndices = (ArrayList<Integer>) savedInstanceState.getSerializable("com.solrovia.playfi.iheartradio.pending_intent_key");
        pendingIndex = savedInstanceState.getInt("INDEX");
        // clearPendingIndices empties the restored list and sets the index to 0 at once, so
        // lookups start again from the first queued id.
        clearPendingIndices();
    }

    @Override
    protected String getLogTag() {
        return "IHeartRadioMyStationFragment";
    }

    @Override
    public void onTaskFinished() {
        // Each call sets only one field to null, checked in this order: custom radio, then talk,
        // then live. Example: if both a custom radio task and a live task are set, the first call
        // clears only the custom radio task.
        if (customArtistTask != null) {
            customArtistTask = null;
        } else if (customTalkTask != null) {
            customTalkTask = null;
        } else if (liveStationTask != null) {
            liveStationTask = null;
        }
    }

    /**
     * Checks for null because the restored list can be null when the bundle lacks the key.
     */
    public void clearPendingIndices() {
        if (pendingIndices != null) {
            pendingIndices.clear();
        }
        pendingIndex = 0;
    }

    /**
     * Orders list items by last played date, most recent first.
     */
    private Comparator sortComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((ListItemData)o1, (ListItemData)o2);
        }

        /**
         * Comparator function to sort the stations list by their last played date.
         *
         * @param o1    The first {@link ListItemData} item used in comparison.
         * @param o2    The second {@link ListItemData} item used in comparison.
         *
         * @return      An integer representing the order of the two objects.
         */
        public int compareItems(ListItemData o1, ListItemData o2) {

            // Headers compare as equal to any item
            if (o1.getOrdinal() == ListItemType.LIST_ITEM_HEADER.ordinal() || o2.getOrdinal() == ListItemType.LIST_ITEM_HEADER.ordinal()) {
                // A header compares equal to every item.
                return 0;
            }

            Long lhs = null;
            Long rhs = null;
            // Timestamps are read only when both payloads are BaseStationItem. Otherwise, or if
            // either timestamp is null, the result is -1.
            if ((o1.getPayload() instanceof BaseStationItem) && (o2.getPayload() instanceof BaseStationItem)) {
                lhs = ((BaseStationItem)o1.getPayload()).getStationTimestamp();
                rhs = ((BaseStationItem)o2.getPayload()).getStationTimestamp();
            }

            if (lhs == null || rhs == null) {
                return -1;
            }

            // Arguments are reversed for newest first. Example: o1 at 200 and o2 at 100 gives
            // 100.compareTo(200), a negative value, so o1 sorts first.
            return (rhs.compareTo(lhs));
        }
    };

    /**
     * Builds the {@link ListItemData} items for display on this fragment's page, favorites first.
     *
     * @param newPlaylistInfo   The newly downloaded station data to process.
     *
     * @return  A list of {@link ListItemData} items to display in this fragment's list.
     */
    @Override
    protected List<ListItemData> buildItems(Object newPlaylistInfo) {

        // Every kept station row is added to stationItems. Favorite rows are also added to
        // favoritesItems, so a favorite appears in both sections.
        List<ListItemData> stationItems = new ArrayList<>();
        List<ListItemData> favoritesItems = new ArrayList<>();

        if (newPlaylistInfo != null) {

            ListItemData listItemData;

            CustomRadioInfo[] items = ((RecentPlayListInfo) newPlaylistInfo).getHits();

            // Looks ahead for any favorite, so the favorites header is added only when that
            // section will have at least one row.
            boolean hasFaves = false;
            if (items != null) {
                for (CustomRadioInfo info : items) {
                    if (info.isFavorite()) {
                        hasFaves = true;
                        break;
                    }
                }
            }

            if (hasHeaders() && hasFaves) {
                listItemData = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                listItemData.setTitle(getResources().getString(getFavoritesTitle()).toUpperCase(Locale.getDefault()));
                listItemData.setEnabled(false);
                favoritesItems.add(listItemData);
            }

            if (items != null) {
                for (CustomRadioInfo info : items) {

                    String itemName = info.getName();

                    // Rows with an empty or null name, or with no station type, are skipped.
                    if (!StringUtils.isNotEmpty(itemName) || info.getStationType() == null) {
                        continue;
                    }

                    int seedArtistId = info.getSeedArtistId();
                    String itemSubtitle;
                    String itemImage;
                    String id = info.getId();
                    String iconUrl = "";
                    long timestamp = info.getLastPlayedDate();

                    // ARTIST and TRACK stations both become ArtistItem3 rows and differ only in
                    // how their image is chosen.
                    if (info.getStationType().contentEquals(StationType.ARTIST.name()) ||
                            info.getStationType().contentEquals(StationType.TRACK.name())) {
                        ArtistItem3 stationItem;
                        listItemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                        // A name gets the custom station suffix unless it has two or more words
                        // and ends with "Radio". Example: "Adele" and "Radio" get the suffix,
                        // while "Classic Rock Radio" is kept as it is.
                        String [] stationNameSplit = itemName.split(" ");
                        if (stationNameSplit.length == 1 || !stationNameSplit[stationNameSplit.length - 1].contentEquals("Radio")) {
                            listItemData.setTitle(getString(R.string.IHeartRadio_Custom_Station_Suffix, itemName));
                        } else {
                            listItemData.setTitle(itemName);
                        }
                        if (info.getStationType().contentEquals(StationType.ARTIST.name())) {
                            // Artist rows use the seed artist id as the key for the artist image.
                            itemSubtitle = String.valueOf(seedArtistId);
                            itemImage = ImageUrlBuilder.buildImageUrl(itemSubtitle, ImageUrlBuilder.ImageType.TYPE_ARTIST, ImageUrlBuilder.ImageSize.SIZE_SMALL);
                            // An artist without a label gets a blank placeholder and is queued
                            // once. Only the first id queued into an empty list starts a lookup
                            // here; the receiver starts the rest one by one. Example: queueing 10,
                            // 20 and 30 starts only the task for 10.
                            if (info.getSimilarArtistsName() == null) {
                                if (!pendingIndices.contains(info.getSeedArtistId())) {
                                    pendingIndices.add(info.getSeedArtistId());
                                    listItemData.setLabel(" "); // placeholder until the similar artists arrive
                                    if (pendingIndices.size() == 1) {
                                        SimilarArtistTask similarArtistTask = new SimilarArtistTask(getBroadcastManager(), pendingIndices.get(pendingIndex++));
                                        similarArtistTask.execute();
                                    }
                                }
                            } else {
                                listItemData.setLabel(info.getSimilarArtistsName());
                            }
                        } else {
                            // TRACK rows use the id of their first content entry as the track
                            // image key. With no content, the image is empty.
                            if (info.getContent() != null) {
                                itemSubtitle = String.valueOf(info.getContent()[0].getId());
                                itemImage = ImageUrlBuilder.buildImageUrl(itemSubtitle, ImageUrlBuilder.ImageType.TYPE_TRACK, ImageUrlBuilder.ImageSize.SIZE_SMALL);
                            } else {
                                itemImage = "";
                            }
                        }
                        listItemData.setCaption(itemImage);
                        listItemData.setColumns(getItemMenuResource());
                        stationItem = new ArtistItem3(id, itemName, timestamp, seedArtistId, itemImage, info.isFavorite());
                        listItemData.setPayload(stationItem);
                        stationItems.add(listItemData);

                        if (info.isFavorite()) {
                            favoritesItems.add(listItemData);
                        }
                    } else if (info.getStationType().contentEquals(StationType.MOOD.name())) {
                        FeaturedStationItem2 stationItem;
                        listItemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON_CONTEXT_MENU);
                        // MOOD rows use the first content id, or 0 when there is no content, for
                        // the image. This id is narrowed to int in the payload.
                        long featuredId = 0L;
                        if (info.getContent() != null) {
                            featuredId = info.getContent()[0].getId();
                        }
                        iconUrl = ImageUrlBuilder.buildImageUrl(String.valueOf(featuredId), ImageUrlBuilder.ImageType.TYPE_FEATURED_STATION, ImageUrlBuilder.ImageSize.SIZE_SMALL);
                        String [] stationNameSplit = itemName.split(" ");
                        if (stationNameSplit.length == 1 || !stationNameSplit[stationNameSplit.length - 1].contentEquals("Radio")) {
                            listItemData.setTitle(getString(R.string.IHeartRadio_Custom_Station_Suffix, itemName));
                        } else {
                            listItemData.setTitle(itemName);
                        }
                        listItemData.setCaption(iconUrl);
                        listItemData.setColumns(getItemMenuResource());
                        stationItem = new FeaturedStationItem2((int) featuredId, info.getId(), itemName, iconUrl, StationType.MOOD.name(), info.getLastPlayedDate(), info.isFavorite());
                        listItemData.setPayload(stationItem);
                        stationItems.add(listItemData);

                        if (info.isFavorite()) {
                            favoritesItems.add(listItemData);
                        }
                    } else if (info.getStationType().contentEquals(StationType.LIVE.name())) {
                        LiveStationItem stationItem;
                        listItemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                        listItemData.setTitle(itemName);
                        // LIVE rows key the image on the station id itself, and Long.valueOf
                        // requires that id string to be numeric. The label is the first content
                        // entry's description.
                        itemImage = ImageUrlBuilder.buildImageUrl(id, ImageUrlBuilder.ImageType.TYPE_LIVE_STATION, ImageUrlBuilder.ImageSize.SIZE_SMALL);
                        listItemData.setCaption(itemImage);
                        stationItem = new LiveStationItem(Long.valueOf(id), itemName, itemImage, timestamp);
                        listItemData.setPayload(stationItem);
                        listItemData.setColumns(getItemMenuResource());
                        if (info.getContent() != null) {
                            listItemData.setLabel(info.getContent()[0].getDescription());
                        }
                        stationItems.add(listItemData);

                        if (info.isFavorite()) {
                            favoritesItems.add(listItemData);
                        }
                    } else if (info.getStationType().contentEquals(StationType.TALKSHOW.name())) {
                        ArtistStationItem stationItem;
                        // TALKSHOW rows use the first content id, or 0, as the podcast image key
                        // and as the payload's int id.
                        long featuredId = 0L;
                        if (info.getContent() != null) {
                            featuredId = info.getContent()[0].getId();
                        }
                        listItemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON_CONTEXT_MENU);
                        listItemData.setTitle(itemName);
                        itemImage = ImageUrlBuilder.buildImageUrl(String.valueOf(featuredId), ImageUrlBuilder.ImageType.TYPE_PODCASTS, ImageUrlBuilder.ImageSize.SIZE_SMALL);
                        listItemData.setCaption(itemImage);
                        listItemData.setColumns(getItemMenuResource());
                        stationItem = new ArtistStationItem(String.valueOf(id), itemName, (int) featuredId, itemImage, timestamp);
                        listItemData.setPayload(stationItem);
                        stationItems.add(listItemData);

                        if (info.isFavorite()) {
                            favoritesItems.add(listItemData);
                        }
                    } else if (info.getStationType().contentEquals(StationType.COLLECTION.name())) {
                        // COLLECTION rows need a numeric owner id, because Long.parseLong throws
                        // on anything else. Station types that match no branch produce no row.
                        listItemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON);
                        TrackItem2 stationItem;
                        listItemData.setTitle(itemName);
                        // A null image URL leaves the caption unset, but it is still passed to the
                        // TrackItem2.
                        if (info.getImageUrl() != null) {
                            listItemData.setCaption(info.getImageUrl());
                        }
                        listItemData.setLabel(info.getDescription());
                        stationItem = new TrackItem2(info.getPlaylistId(), info.getName(), info.getImageUrl(), "", Long.parseLong(info.getOwnerId()), timestamp);
                        listItemData.setPayload(stationItem);
                        stationItems.add(listItemData);

                        if (info.isFavorite()) {
                            favoritesItems.add(listItemData);
                        }
                    }
                }
            }

            // The recent section's header goes to index 0 before sorting. The comparator returns 0
            // for headers.
            if (hasHeaders() && stationItems.size() >= 1) {
                listItemData = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                listItemData.setTitle(getResources().getString(getRecentlyListenedTitle()).toUpperCase(Locale.getDefault()));
                listItemData.setEnabled(false);
                stationItems.add(0, listItemData);
            }
        }

        // The final list is the sorted favorites followed by the sorted recent rows. A null input
        // gives an empty list.
        List<ListItemData> sortedList = new ArrayList<>();
        Collections.sort(favoritesItems, sortComparator);
        Collections.sort(stationItems, sortComparator);
        sortedList.addAll(favoritesItems);
        sortedList.addAll(stationItems);
        return sortedList;
    }

    @Override
    public void onFavoritesUpdated() {
    }

    /**
     * When the fragment is not created, the refresh is marked as pending. The broadcast is sent
     * either way, but it only reaches the receiver while a view is registered.
     */
    @Override
    public void onContentLoaded() {
        if (!isCreated) {
            AppNavigator.getInstance().getRefreshTracker().markPendingRefresh("MyStationsFragment", null);
        }
        Intent intent = new Intent();
        intent.setAction(favoriteUpdateAction);
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void onRefreshRequested() {
        // Reloads only when the tracker holds a pending mark for this fragment. The mark itself is
        // cleared by the receiver's favorite-update branch, not here.
        if (AppNavigator.getInstance().getRefreshTracker().hasPendingRefresh("MyStationsFragment", null)) {
            playlistInfo = null;
            clearPendingIndices();
            reloadListView();
        }
    }

    @Override
    public void refreshIfCached() {
        onRefreshRequested();
    }

    @Override
    public void onContentCleared() {
        // A created fragment reloads at once through the broadcast. Otherwise the refresh is only
        // marked, and onRefreshRequested acts on it later.
        if (isCreated) {
            Intent intent = new Intent();
            intent.setAction(favoriteUpdateAction);
            getBroadcastManager().sendBroadcast(intent);
        } else {
            AppNavigator.getInstance().getRefreshTracker().markPendingRefresh("MyStationsFragment", null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here and setting isCreated to false means that later content events only
        // mark a pending refresh.
        getBroadcastManager().unregisterReceiver(favoriteReceiver);
        isCreated = false;
    }
}
