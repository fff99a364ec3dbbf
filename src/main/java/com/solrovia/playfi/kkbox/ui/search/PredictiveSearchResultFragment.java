/*
 * Lists the tracks of a KKBox song search for the query passed in the fragment arguments, and
 * plays a tapped track. LoadResultsTask calls getSongList on a background thread and then
 * broadcasts either a success intent with the result set under "ResultSet" or a failure intent
 * with the error code. readItemCount reads that result set back into resultSet, and buildItems
 * turns its tracks into rows in array order. A tap goes to playTrack, which either reopens Now
 * Playing for the song already playing or hands the whole track array to the KKBox manager and
 * runs PlaySongTask. That task broadcasts the loading screen, plays the song, then broadcasts Now
 * Playing or a failure.
 */
package com.solrovia.playfi.kkbox.ui.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.kkbox.ErrorCode;
import com.solrovia.playfi.sdk.kkbox.KKBoxException;
import com.solrovia.playfi.sdk.kkbox.KKBoxManager;
import com.solrovia.playfi.sdk.kkbox.KkboxResultSet;
import com.solrovia.playfi.sdk.kkbox.KkboxTrack;
import com.solrovia.playfi.sdk.kkbox.KKBoxTypes.PlaybackMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ErrorListener;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

/**
 * Fragment for displaying results of KKBox predictive search
 */
public class PredictiveSearchResultFragment extends BaseSelectableListFragment implements ErrorListener {

    /**
     * Comes from the arguments in onCreate, is replaced by updateQuery and restored by
     * restoreResultSet; it is the text searched by LoadResultsTask and is stored as the session id
     * after a play.
     */
    private String searchQuery;
    /**
     * Filled by readItemCount and cleared by updateQuery; playTrack indexes into its tracks, so it
     * must be non-null whenever a row can be tapped.
     */
    private KkboxResultSet resultSet;
    private KKBoxManager kkboxManager;
    /**
     * Index of the last tapped track; it is written to the saved state in saveResultSet and read
     * back in onCreate.
     */
    private int trackBackgroundPosition;
    /**
     * Non-null while a play is in progress; startPlaySongTask uses it to refuse a second play, and
     * onPlaySongFinished sets it back to null.
     */
    private PlaySongTask playSongTask;
    /**
     * Carries the loading, Now Playing and failure broadcasts that PlaySongTask and playTrack
     * send.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getLogTag() {
        return "KKBoxPredictiveSearchResultFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.d(logTag, "onCreate [" + this + "]");
        super.onCreate(savedInstanceState);

        // This fragment keeps its own menu items.
        setHasOptionsMenu(true);

        // The key matches the one KKBoxSearchFragment writes; the fragment must be created with an
        // arguments bundle, or this call throws.
        searchQuery = getArguments().getString("com.solrovia.playfi.kkbox.extra.search_query");
        // Only the position is restored here; the result set and query come back through
        // restoreResultSet.
        if (savedInstanceState != null) {
            trackBackgroundPosition = savedInstanceState.getInt("TrackBackgroundPosition");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        AppLog.d(logTag, "onCreateOptionsMenu [" + this + "]");
        menuInflater.inflate(R.menu.kkbox_logout_menu, menu);
    }

    @Override
    public void onAttach(Context context) {
        AppLog.d(logTag, "onAttach this [" + this + "]");

        super.onAttach(context);

        kkboxManager = KKBoxManager.getInstance();
        // LocalBroadcastManager needs a context, so both managers are obtained here rather than at
        // construction.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_KKBox;
    }

    @Override
    protected View createEmptyView(LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(R.layout.generic_emptyview_text, null, false);
        // The cast depends on the root of generic_emptyview_text being a TextView.
        TextView textView = (TextView) view;
        textView.setText(R.string.Beats_No_Search_Results);

        return view;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.Beats_No_More_Data;
    }

    @Override
    protected int getPagerAdapter() {
        return 100;
    }

    @Override
    protected List<ListItemData> buildItems(Object data) {
        List<ListItemData> result = new ArrayList<>();

        // Null data, or a result set whose track array is null, gives an empty list.
        if (data != null) {
            KkboxResultSet results = (KkboxResultSet) data;
            KkboxTrack[] tracks = results.getTracks();
            int count = tracks != null ? tracks.length : 0;
            for (int i = 0; i < count; ++i) {
                KkboxTrack track = tracks[i];
                ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON);
                item.setTitle(track.getTitle());
                String label = track.getArtist();
                // isBlank also treats a whitespace-only album as missing; artist "A" with album
                // "B" gives label "A - B", with album "  " just "A".
                if (!StringUtils.isBlank(track.getAlbum())) {
                    label += " - " + track.getAlbum();
                }
                item.setLabel(label);
                // The track id is kept as payload so onItemLongClick can compare it with the
                // current song's id.
                item.setPayload(track.getId());

                result.add(item);
            }
        }

        return result;
    }

    @Override
    protected void onItemSelected(AdapterView<?> adapterView, View view, int index, long id, ListItemData item) {
        // The row index is used directly as an index into resultSet's tracks, which holds because
        // buildItems adds rows in array order.
        playTrack(index);
    }

    @Override
    protected Object refreshTabs() {
        return resultSet;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int start, int count) {
        // start and count are ignored: each load fetches the whole result for searchQuery and
        // marks it as the last page.
        return new LoadResultsTask();
    }

    @Override
    protected void handleResultIntent(Intent result) {
        // Something went wrong
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent result) {
        // Besides counting, this stores the result set that buildItems, playTrack and
        // saveResultSet rely on; a result with 12 tracks returns 12, one with null tracks returns
        // 0.
        resultSet = (KkboxResultSet) result.getSerializableExtra("ResultSet");
        KkboxTrack[] tracks = resultSet.getTracks();

        return tracks != null ? tracks.length : 0;
    }

    @Override
    protected void saveResultSet(Bundle bundle, String key) {
        bundle.putSerializable(key, resultSet);
        bundle.putString("SearchQuery", searchQuery);

        // The position is written here but restored in onCreate, not in restoreResultSet.
        bundle.putInt("TrackBackgroundPosition", trackBackgroundPosition);
    }

    @Override
    protected void restoreResultSet(Bundle bundle, String key) {
        resultSet = (KkboxResultSet) bundle.getSerializable(key);
        searchQuery = bundle.getString("SearchQuery");
    }

    @Override
    protected String getMoreDataAction() {
        // LoadResultsTask sends its success broadcasts to this action.
        return "com.solrovia.playfi.kkbox.predictive_search_result_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // Returns the failure action; LoadResultsTask sends error broadcasts here.
        return "com.solrovia.playfi.kkbox.predictive_search_result_fail";
    }

    public void updateQuery(String query) {
        // An empty query is ignored, so the list keeps the last results.
        if (query.length() > 0) {
            // The running load is cancelled before the query and resultSet change, then the list
            // is reloaded for the new query.
            cancelBackgroundTask();
            this.searchQuery = query;
            resultSet = null;
            reloadListView();
        }
    }

    @Override
    public void onError(String errorCode) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CharSequence getTitle() {
        return "";
    }

    @Override
    protected Drawable getActionBarIcon() {
        return null;
    }

    /**
     * @return true to display an up affordance in the Action Bar for this Fragment
     */
    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    /**
     * @return true if the item is the KKBox song that is currently playing in song mode
     */
    @Override
    protected boolean onItemLongClick(ListItemData item, int index) {
        PlayerManager playerManager = PlayerManager.getInstance();
        ZoneLayout activeZone = ApplicationSingleton.getInstance().getActiveZone();

        // True only when the active zone's player is active or prepared, its media is KKBox, KKBox
        // is in song mode, and the current song's id equals this row's payload.
        if (playerManager.isActive(activeZone) || playerManager.isPrepared(activeZone)) {
            if (playerManager.getMediaType(activeZone) == MusicService.KKBOX_MEDIA) {
                if (kkboxManager.getPlayMode() == PlaybackMode.SONG_MODE && kkboxManager.getCurrentSong() != null) {
                    String currentSongId = kkboxManager.getCurrentSong().getId();
                    String selectedSongId = (String) item.getPayload();
                    // A null current id never matches, so the result is false.
                    if (currentSongId != null && currentSongId.equals(selectedSongId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void playTrack(int index) {
        PlayerManager playerManager = PlayerManager.getInstance();
        ApplicationSingleton playFiApp = ApplicationSingleton.getInstance();
        boolean selectingAlreadyPlayingSong = false;

        trackBackgroundPosition = index;

        KkboxTrack[] tracks = resultSet.getTracks();
        KkboxTrack track = tracks[index];

        // Here the ids are compared ignoring case, unlike the exact equals in onItemLongClick.
        if (playerManager.isActive(playFiApp.getActiveZone()) || playerManager.isPrepared(playFiApp.getActiveZone())) {
            if (playerManager.getMediaType(playFiApp.getActiveZone()) == MusicService.KKBOX_MEDIA) {
                if (kkboxManager.getCurrentSong() != null &&
                        kkboxManager.getCurrentSong().getId().equalsIgnoreCase(track.getId())) {
                    selectingAlreadyPlayingSong = true;
                }
            }
        }

        AppLog.d(logTag, "startTrack " + index + " selectingAlreadyPlayingSong: " + selectingAlreadyPlayingSong +
                ", mPlaySongTask: " + playSongTask);

        // For a different song, the manager receives the full track array and the chosen index
        // before playback starts.
        if (!selectingAlreadyPlayingSong) {
            // Set new playback source
            kkboxManager.setSongs(tracks);
            kkboxManager.setSongIndex(index);

            // Play the selected song
            startPlaySongTask(track.getId());
        } else {
            // Switch to now playing UI
            broadcastNowPlaying(false);
        }
    }

    private void startPlaySongTask(String songId) {
        // A tap while a play is still running is ignored; the task field is cleared when that play
        // finishes.
        if (playSongTask == null) {
            playSongTask = new PlaySongTask();
            playSongTask.execute(songId);
        }
    }

    private void broadcastNowPlaying(boolean cancellable) {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.kkbox.now_playing_fragment");
        // True after a fresh successful play, false when reopening the song already playing.
        intent.putExtra("cancellable", cancellable);
        localBroadcastManager.sendBroadcast(intent);
    }

    //=====================
    //
    // Classes
    //
    //=====================
    private class PlaySongTask extends AsyncTask<String, Integer, ErrorCode> {
        /**
         * Runs on the UI thread before the background play, swapping this screen for the loading
         * screen.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Replace this screen with the Loading screen while the track is loading.
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.kkbox.now_playing_loading_fragment");
            localBroadcastManager.sendBroadcast(intent);
        }

        @Override
        protected ErrorCode doInBackground(String... params) {
            // Only the first id in params is played.
            return playSong(params);
        }

        @Override
        protected void onPostExecute(ErrorCode result) {
            onPlaySongFinished(result);
        }

        protected ErrorCode playSong(String... songIds) {
            ErrorCode errorCode = ErrorCode.SUCCESS;
            // KKBoxException is turned into its error code so the failure reaches onPostExecute as
            // a value; any other failure leaves SUCCESS.
            try {
                // Play the song on the active zone.
                kkboxManager.play(songIds[0], PlaybackMode.SONG_MODE, ApplicationSingleton.getInstance().getActiveZone());
            } catch (KKBoxException e) {
                e.printStackTrace();
                errorCode = e.getErrorCode();
            }
            return errorCode;
        }

        /**
         * Runs on the UI thread after the play, and sets the session id to the search query
         * whether the play succeeded or failed; Now Playing shows that id as its title in song
         * mode.
         */
        protected void onPlaySongFinished(ErrorCode errorCode) {
            super.onPostExecute(errorCode);

            // Save the session ID to be used in the now playing fragment
            kkboxManager.setSessionId(searchQuery);

            if (errorCode == ErrorCode.SUCCESS) {
                // navigate to normal screen
                broadcastNowPlaying(true);
            } else {
                // broadcast track failure
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.kkbox.now_playing_failure");
                // This failure extra is a fixed string, whereas LoadResultsTask puts the ErrorCode
                // itself.
                intent.putExtra("error_code", "com.solrovia.playfi.kkbox.notice.track_failure");
                localBroadcastManager.sendBroadcast(intent);
            }

            // Clear the Playsong task so it can be run again later
            playSongTask = null;
        }
    }

    /**
     * Fetches the song list for the current searchQuery off the UI thread and reports the outcome
     * as a local broadcast.
     */
    private class LoadResultsTask extends DefaultPriorityAsyncTask {

        /**
         * Written in the background fetch and read in handleLoadResult; it stays null when the
         * fetch throws.
         */
        private KkboxResultSet results;

        @Override
        protected void onPostExecute(Object o) {
            handleLoadResult((ErrorCode) o);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchResults((Void[]) objects);
        }

        protected ErrorCode fetchResults(Void... voids) {
            ErrorCode errorCode = ErrorCode.SUCCESS;

            try {
                // searchQuery is read when the task runs, not when it was created.
                results = kkboxManager.getSongList(searchQuery);
            } catch (KKBoxException e) {
                errorCode = e.getErrorCode();
            }

            return errorCode;
        }

        protected void handleLoadResult(ErrorCode errorCode) {
            if (errorCode == ErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", results);
                // NoMoreData is always true because a single fetch returns the whole result.
                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);

            } else {
                // The load task failed
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
        }

    }
}
