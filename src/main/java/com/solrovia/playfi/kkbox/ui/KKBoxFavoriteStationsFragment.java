/*
 * Lists the user's saved KKBox favorite channels, starts playback when a row is selected, and
 * offers to remove a channel when the adapter reports a click on it. Each load runs
 * FavoritesLoadTask, which reads the favorites from KKBoxManager and broadcasts them under the
 * success action. readItemCount stores that set in resultSet, and createAdapter or bindAdapter
 * turn its channels into ChannelListAdapter items. resultSet is shared state read by the
 * selection, removal and playback paths, so those paths expect a load to have delivered it first.
 * Playback runs through one ChannelLoadTask at a time, and onComplete clears it.
 */
package com.solrovia.playfi.kkbox.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.kkbox.task.ChannelLoadListener;
import com.solrovia.playfi.kkbox.task.ChannelLoadTask;
import com.solrovia.playfi.kkbox.ui.adapter.ChannelListAdapter;
import com.solrovia.playfi.kkbox.ui.search.KKBoxSearchListFragment;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.kkbox.AppServices;
import com.solrovia.playfi.sdk.kkbox.Channel;
import com.solrovia.playfi.sdk.kkbox.ErrorCode;
import com.solrovia.playfi.sdk.kkbox.KKBoxManager;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;

/**
 * A {@link android.support.v4.app.Fragment} to show the list of KKBox favorites
 */
public class KKBoxFavoriteStationsFragment extends KKBoxSearchListFragment implements ChannelLoadListener,
        ChannelListAdapter.OnChannelClickListener {

    /**
     * Last favorites set delivered by a load broadcast or restored from saved state. refreshTabs
     * hands it to the base class, and onChannelSelected and startChannel index its channels by
     * list position.
     */
    private AppServices resultSet;

    /**
     * Non-null while a channel start is running. playChannel launches a new task only when this is
     * null, and onComplete sets it back to null.
     */
    private ChannelLoadTask playChannelTask;
    /**
     * Kept after the first removal prompt so that onDestroy can dismiss it and saveResultSet can
     * record whether it is still showing.
     */
    private AlertDialog removeFavoriteDialog;
    /**
     * Channel the removal prompt refers to. It is saved with the dialog state so the prompt can be
     * rebuilt for the same channel.
     */
    private Channel currentChannel;
    private KKBoxManager favoritesManager;
    private ApplicationSingleton appController;

    @Override
    protected String getLogTag() {
        return "KKBoxFavoriteStationsFragment";
    }

    @Override
    public void onAttach(Context context) {
        AppLog.debug(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);
        // Both singletons are fetched on attach, so they are set before any load task, selection
        // or dialog button uses them.
        favoritesManager =  KKBoxManager.getInstance();
        appController = ApplicationSingleton.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume, including the first, the base class reloads the list.
        // showRemoveFavoriteDialog requests the same reload after a successful removal.
        reloadListView();
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps an open removal prompt from staying attached to the activity
        // window after the fragment is destroyed.
        if (removeFavoriteDialog != null) {
            removeFavoriteDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_KKBox;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // Reuses the playlists empty-view layout and replaces both text lines and the button label
        // with favorites wording.
        View emptyView = inflater.inflate(R.layout.kkbox_emptyview_playlists, null, false);

        TextView tv = (TextView) emptyView.findViewById(R.id.text1);
        tv.setText(R.string.No_Favorite_Stations_Saved);

        tv = (TextView) emptyView.findViewById(R.id.text2);
        tv.setText(R.string.Empty_String);

        Button b = (Button) emptyView.findViewById(R.id.kkbox_button);
        b.setText(R.string.Music_Stations);
        // The button sends the same music-stations action that the main menu sends for its first
        // entry, so an empty favorites list points the user to stations.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.kkbox.music_stations_fragment");
                getBroadcastManager().sendBroadcast(intent);
            }
        });

        return emptyView;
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
    protected Object refreshTabs() {
        return resultSet;
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // Only a connection timeout is re-broadcast as a request to show an error dialog. Any
        // other error code passes without a broadcast here.
        ErrorCode errorCode = (ErrorCode) intent.getSerializableExtra("error_code");
        if (errorCode == ErrorCode.CONNECTION_TIMEOUT) {
            Intent i = new Intent();
            i.setAction("com.solrovia.playfi.kkbox.show_error_dialog");
            i.putExtra("error_code", errorCode);
            getBroadcastManager().sendBroadcast(i);
        }
    }

    @Override
    protected int readItemCount(Intent intent) {
        // Each result replaces resultSet instead of being appended, because favorites always
        // arrive marked as having no more data. The count returned is the number of channels in
        // the set, and a null channel array counts as 0.
        resultSet = (AppServices) intent.getSerializableExtra("ResultSet");

        Channel[] channels = resultSet.getChannels();
        return channels != null ? channels.length : 0;
    }

    /**
     * Converts every channel of the set into an adapter item titled and keyed by that channel,
     * with true as the third argument for each. A null set or a null channel array yields an empty
     * list.
     */
    private ArrayList<ChannelListAdapter.ChannelItem> buildChannelList(AppServices results) {
        ArrayList<ChannelListAdapter.ChannelItem> itemList = new ArrayList<>();

        if (results != null) {
            Channel[] channels = results.getChannels();

            int channelCount = channels != null ? channels.length : 0;

            for (int i = 0; i < channelCount; i++) {
                Channel channel = channels[i];
                itemList.add(new ChannelListAdapter.ChannelItem(channel.getName(), channel.getId(), true));
            }
        }

        return itemList;
    }

    @Override
    protected BaseAdapter createAdapter(Context context, Object resultSet) {
        // A null result set also fails this check, because instanceof is false for null.
        if (!(resultSet instanceof AppServices)) {
            throw new IllegalStateException("getAdapter invoked with a type other than KKBoxFavoriteResultSet");
        }

        AppServices results = (AppServices) resultSet;
        return new ChannelListAdapter(context, buildChannelList(results), this);
    }

    @Override
    protected void bindAdapter(BaseAdapter adapter, Object resultSet) {
        // The built items are added to the adapter already in place rather than going into a new
        // adapter.
        AppServices results = (AppServices) resultSet;
        ((ChannelListAdapter) adapter).addChannels(buildChannelList(results));
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putSerializable(key, resultSet);
        // The dialog flag and its channel are written only once a prompt has been created.
        // restoreResultSet treats a missing flag as false, because Bundle.getBoolean returns false
        // for an absent key.
        if (removeFavoriteDialog != null) {
            outState.putBoolean("RemoveFavoriteDialog", removeFavoriteDialog.isShowing());
            outState.putSerializable("CurrentChannel", currentChannel);
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        resultSet = (AppServices) savedInstanceState.getSerializable(key);
        // If the prompt was showing when state was saved, it is rebuilt for the saved channel.
        // showRemoveFavoriteDialog logs an error and returns if that channel came back null.
        if (savedInstanceState.getBoolean("RemoveFavoriteDialog")) {
            currentChannel = (Channel) savedInstanceState.getSerializable("CurrentChannel");
            showRemoveFavoriteDialog(currentChannel);
        }
    }

    @Override
    protected void onListItemSelected(AdapterView<?> parent, View view, int position, int viewPosition, long id) {
        // If an item is selected execute a task to begin playing the associated KKBox channel
        startChannel(position);
    }

    @Override
    public void onComplete() {
        // Clearing the reference re-enables playChannel. Selections made while a channel was still
        // starting were dropped, not queued.
        playChannelTask = null;
    }

    @Override
    public void onChannelSelected(int position, String channelId, boolean isFavorite) {
        AppLog.debug(logTag, "onFavoriteIconClicked - " + position + ", id: " + channelId);

        // The position is checked against the total the set reports before the channel array is
        // indexed.
        Channel[] channels = resultSet.getChannels();
        if (position < resultSet.getTotal()) {
            currentChannel = channels[position];
            showRemoveFavoriteDialog(currentChannel);
        }
    }

    /**
     * Show the dialog which allows the user to remove the selected KKBox channel from their list of favorites or
     * cancel.
     */
    private void showRemoveFavoriteDialog(final Channel channel) {
        if (channel == null) {
            AppLog.error(logTag, "showRemoveFavoriteDialog - channel was null.");
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        // Because the dialog is not cancelable, back and outside touches do not close it by
        // default. The key listener dismisses it on back and consumes the search key without
        // acting on it.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Returning true marks the key as consumed. Any other key returns false and gets
                // default handling.
                boolean handled = true;
                switch (i) {
                    case KeyEvent.KEYCODE_SEARCH:
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        dialogInterface.dismiss();
                        break;
                    default:
                        handled = false;
                }
                return handled;
            }
        });

        dialog.setTitle(channel.getName());
        // The localized message is used as a format string, with the channel name as its argument.
        dialog.setMessage(String.format(getResources().getString(R.string.KKBOX_Remove_Favorite_Message),
                channel.getName()));

        // With a null listener, Cancel only closes the dialog.
        dialog.setNegativeButton(getString(R.string.Cancel), null);
        dialog.setPositiveButton(getString(R.string.Confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Remove the favorite
                boolean success = favoritesManager.removeFavorite(channel);
                // When removeFavorite returns false, the dialog closes and the list is left
                // unchanged.
                if (success) {
                    // If the favorite was successfully removed, reload the list on the screen.
                    reloadListView();
                }
            }
        });

        // Each prompt creates a new dialog and replaces this reference, so onDestroy and
        // saveResultSet only see the most recent one.
        removeFavoriteDialog = dialog.create();
        removeFavoriteDialog.show();
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int priority) {
        // Each load gets a new FavoritesLoadTask, which fetches the whole favorites set in one
        // step.
        return new FavoritesLoadTask();
    }

    @Override
    protected String getMoreDataAction() {
        // FavoritesLoadTask sends successful results under this action, and readItemCount reads
        // the ResultSet extra they carry.
        return "com.solrovia.playfi.kkbox.favorites_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        // Returns the action for failed loads. FavoritesLoadTask sends its error code under it.
        return "com.solrovia.playfi.kkbox.favorites_load_fail";
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Favorite_Stations);
    }

    @Override
    protected final void releaseAdapter(ListAdapter adapter) {
        ((ChannelListAdapter)adapter).release();
    }

    private void startChannel(int position) {
        PlayerManager playerManager = PlayerManager.getInstance();

        // The position indexes the channels of the last delivered set, so list rows must stay in
        // the order buildChannelList produced.
        Channel[] channels = resultSet.getChannels();
        Channel channel = channels[position];
        String channelId = channel.getId();

        AppLog.debug(logTag, "startChannel - " + channel.toString());

        boolean selectingAlreadyPlayingStation = false;
        SpeakerEnums.ZoneLayout currentZone = appController.getActiveZone();
        // The selection counts as already playing only when all of these hold: the active zone is
        // playing or paused, its service is KKBox, a current channel exists, and that channel's id
        // matches ignoring case. For example, a current id "AB12" matches a selected "ab12".
        if ((playerManager.isPlaying(currentZone) ||
                playerManager.isPaused(currentZone)) &&
                playerManager.getMusicService(currentZone) == PlayerTypes.MusicService.KKBOX_MEDIA &&
                favoritesManager.getCurrentChannel() != null) {
            if (favoritesManager.getCurrentChannel().getId().equalsIgnoreCase(channelId)) {
                selectingAlreadyPlayingStation = true;
            }
        }
        AppLog.debug(logTag, "startChannel - selectingAlreadyPlayingStation: " + selectingAlreadyPlayingStation + ", mPlayChannelTask: " + playChannelTask);

        // If the selected music station is already playing we don't need to play it again
        if (!selectingAlreadyPlayingStation) {
            playChannel(channel);
        } else {
            showNowPlayingFragment();
        }
    }

    private void playChannel(Channel channel) {
        // Only one start runs at a time. A selection made before onComplete clears the field does
        // nothing.
        if (playChannelTask == null) {

            playChannelTask = new ChannelLoadTask(getBroadcastManager(), this);
            playChannelTask.execute(channel);
        }
    }

    /**
     * Display the now playing fragment. This will switch the currently visible fragment to the now playing fragment.
     */
    private void showNowPlayingFragment() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.kkbox.now_playing_fragment");
        intent.putExtra("cancellable", false);
        getBroadcastManager().sendBroadcast(intent);
    }

    /**
     * AsyncTask that loads favorites from the KKBoxManager
     */
    private class FavoritesLoadTask extends DefaultPriorityAsyncTask {
        /**
         * Shadows the fragment's resultSet. The task holds its own reference until broadcastResult
         * puts it in the intent, and the fragment field is set only when readItemCount reads that
         * intent.
         */
        private AppServices  resultSet;

        @Override
        protected void onPostExecute(Object result) {
            // Casts the value returned by doInBackground to the error code that decides which
            // broadcast to send.
            broadcastResult((ErrorCode) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Delegates the fetch to loadFavorites and returns its error code as the task result.
            return loadFavorites((Void[]) params);
        }

        protected ErrorCode loadFavorites(Void... voids) {
            ErrorCode errorCode = ErrorCode.SUCCESS;

            resultSet = favoritesManager.getFavorites();

            return errorCode;
        }

        protected void broadcastResult(ErrorCode errorCode) {
            // A SUCCESS code sends the set under getMoreDataAction. Any other code is sent under
            // the failure action with the code attached.
            if (errorCode == ErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", resultSet);
                intent.putExtra("NoMoreData", true);    // we always have a 'full' result set for favorites
                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
