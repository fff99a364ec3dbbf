/*
 * Shows the channels of one category and lets the user play a channel or change whether it is a
 * favorite. LoadChannelsTask fetches the whole category off the main thread and broadcasts the
 * result under getMoreDataAction. readItemCount takes the result set from that broadcast's
 * ResultSet extra and keeps it in channelResults. createAdapter and bindAdapter turn the result
 * set into rows, each with the favorite state it has at build time. Tapping a row starts a
 * ChannelLoadTask, unless that channel is already playing in the active zone, in which case a
 * now-playing broadcast is sent. Tapping the favorite icon either adds the channel at once or asks
 * for confirmation before removing it.
 */
package com.solrovia.playfi.kkbox.ui.browse;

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
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.kkbox.task.ChannelLoadListener;
import com.solrovia.playfi.kkbox.task.ChannelLoadTask;
import com.solrovia.playfi.kkbox.ui.adapter.ChannelListAdapter;
import com.solrovia.playfi.kkbox.ui.search.KKBoxSearchListFragment;
import com.solrovia.playfi.sdk.kkbox.Category2;
import com.solrovia.playfi.sdk.kkbox.Channel;
import com.solrovia.playfi.sdk.kkbox.ChannelResultSet;
import com.solrovia.playfi.sdk.kkbox.ErrorCode;
import com.solrovia.playfi.sdk.kkbox.KKBoxManager;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;

/**
 * Lists the channels in a category
 */
public class CategoryChannelsFragment extends KKBoxSearchListFragment implements ChannelLoadListener, ChannelListAdapter.OnChannelClickListener {
    @Override
    protected String getLogTag() {return "KKBoxCategoryFragment";}

    /**
     * Read from the arguments in onCreate. getTitle and LoadChannelsTask both use it, so the
     * fragment needs arguments that carry the category.
     */
    private Category2 category;
    /**
     * The latest loaded set, replaced whole on each delivery. List positions index straight into
     * its channel array in startChannel and onChannelSelected.
     */
    private ChannelResultSet channelResults;
    /**
     * The channel whose favorite icon was last tapped. It is saved with the dialog state so the
     * confirmation can be shown again after restore.
     */
    private Channel mSelectedChannel;

    private KKBoxManager kkboxService;
    private ApplicationSingleton playerManager;
    /**
     * Non-null while a play task is running. onComplete clears it, and startPlayChannelTask
     * ignores taps while it is set, so a second tap during a load starts nothing.
     */
    private ChannelLoadTask playChannelTask;

    /**
     * Kept so onDestroy can close it and saveResultSet can record whether it was showing.
     */
    private AlertDialog removeFavoriteDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments are optional, but when present they must carry the category. A missing
        // category fails here rather than later in getTitle or the load task.
        if (args != null) {
            category = (Category2) args.getSerializable("com.solrovia.playfi.kkbox.extra.category");
            if (category == null) {
                throw new NullPointerException("Category passed to CategoryFragment was null.");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        AppLog.logInfo(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);
        // onAttach runs before onCreate, so both services are set before any task or click uses
        // them.
        kkboxService = KKBoxManager.getInstance();
        playerManager = ApplicationSingleton.getInstance();
    }

    @Override
    public void onDestroy() {
        // Closes a confirmation dialog that is still open so it does not outlive the fragment.
        if (removeFavoriteDialog != null && removeFavoriteDialog.isShowing()) {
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
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView emptyText = (TextView) emptyView;
        emptyText.setText(R.string.No_Content_Found);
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
        return channelResults;
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // Only a connection timeout is passed on, as a show-error-dialog broadcast. Any other
        // error code is dropped here.
        ErrorCode error = (ErrorCode) intent.getSerializableExtra("error_code");
        if (error == ErrorCode.CONNECTION_TIMEOUT) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.solrovia.playfi.kkbox.show_error_dialog");
            errorIntent.putExtra("error_code", error);
            getBroadcastManager().sendBroadcast(errorIntent);
        }
    }

    @Override
    protected int readItemCount(Intent resultIntent) {
        // Replaces the stored set instead of merging. The count is the length of the channel
        // array, or 0 when the array is null.
        channelResults = (ChannelResultSet) resultIntent.getSerializableExtra("ResultSet");
        Channel[] channels = channelResults.getChannels();
        return channels != null ? channels.length : 0;
    }

    /**
     * Builds one row per channel, in array order, so row positions match array indexes. Each row
     * takes its favorite flag from kkboxService at the moment it is built. A null set or a null
     * array gives an empty list.
     */
    private ArrayList<ChannelListAdapter.ChannelItem> buildChannelItems(ChannelResultSet channels) {
        ArrayList<ChannelListAdapter.ChannelItem> channelItems = new ArrayList<>();
        if (channels != null) {
            Channel[] channelArr = channels.getChannels();
            int channelCount = channelArr != null ? channelArr.length : 0;
            for (int i = 0; i < channelCount; i++) {
                Channel channel = channelArr[i];
                channelItems.add(new ChannelListAdapter.ChannelItem(channel.getName(), channel.getChannelId(), kkboxService.isFavorite(channel)));
            }
        }
        return channelItems;
    }

    @Override
    protected BaseAdapter createAdapter(Context context, Object data) {
        // Rejects anything that is not a ChannelResultSet, including null, before the cast below.
        if (!(data instanceof ChannelResultSet)) {
            throw new IllegalStateException("getAdapter invoked with a type other than KKBoxChannelResultSet");
        }

        ChannelResultSet channels = (ChannelResultSet) data;
        return new ChannelListAdapter(context, buildChannelItems(channels), this);
    }

    @Override
    protected void bindAdapter(BaseAdapter adapter, Object data) {
        ChannelResultSet channels = (ChannelResultSet) data;
        ChannelListAdapter cla = (ChannelListAdapter) adapter;
        // Appends rows to the existing adapter rather than replacing them.
        cla.addChannels(buildChannelItems(channels));
    }

    @Override
    protected final void releaseAdapter(ListAdapter adapter) {
        ((ChannelListAdapter)adapter).release();
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putSerializable(key, channelResults);
        // Dialog state is written only if a dialog was ever created. The boolean records whether
        // it is showing right now.
        if (removeFavoriteDialog != null) {
            outState.putBoolean("RemoveFavoriteDialog", removeFavoriteDialog.isShowing());
            outState.putSerializable("CurrentChannel", mSelectedChannel);
        }
    }

    @Override
    protected void restoreResultSet(Bundle inState, String key) {
        channelResults = (ChannelResultSet) inState.getSerializable(key);
        // getBoolean gives false when the key is absent, so the dialog is rebuilt only if it was
        // saved as showing.
        if (inState.getBoolean("RemoveFavoriteDialog")) {
            mSelectedChannel = (Channel) inState.getSerializable("CurrentChannel");
            showRemoveFavoriteDialog(mSelectedChannel);
        }
    }

    @Override
    protected void onListItemSelected(AdapterView<?> parent, View v, int position, int adapterPosition, long id) {
        // Only the list position is used. It indexes channelResults in startChannel, and
        // adapterPosition and id are ignored.
        startChannel(position);
    }

    @Override
    public void onComplete() {
        // Clears the running task so the next row tap can start a new one.
        playChannelTask = null;
    }

    @Override
    public void onChannelSelected(int position, String channelId, boolean isFavorite) {
        AppLog.logInfo(logTag, "onFavoriteIconClicked - " + position + ", id: " + channelId + ", isFavorite: " + isFavorite);

        Channel[] channelS = channelResults.getChannels();
        // Positions at or beyond the result set's total count are ignored.
        if (position < channelResults.getTotalCount()) {
            mSelectedChannel = channelS[position];
            // If the channel is already a favorite, the user must confirm removal. Otherwise it is
            // added at once and only that row is flagged and redrawn, with no reload.
            if (isFavorite) {
                showRemoveFavoriteDialog(mSelectedChannel);
            }
            else {
                kkboxService.addFavorite(mSelectedChannel);
                ((ChannelListAdapter) getListAdapter()).setFavorite(position);
                ((ChannelListAdapter) getListAdapter()).notifyDataSetChanged();
            }
        }
    }

    private void showRemoveFavoriteDialog(final Channel channel) {
        if (channel == null) {
            AppLog.logError(logTag, "showRemoveFavoriteDialog - channel was null.");
            return;
        }

        AlertDialog.Builder removeFavoritesBuilder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so back does not close the dialog by itself; the key listener below
        // dismisses on back.
        removeFavoritesBuilder.setCancelable(false);

        removeFavoritesBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                boolean keyHandled = true;
                switch (keyCode) {
                    // Disable the search key
                    case KeyEvent.KEYCODE_SEARCH:
                        break;
                    // When the back key is pressed, dismiss the dialog
                    case KeyEvent.KEYCODE_BACK: {
                        dialogInterface.dismiss();
                        break;
                    }
                    // Any other press is unhandled so allow the event to continue to propagate
                    default:
                        keyHandled = false;
                        break;
                }
                return keyHandled;
            }
        });

        removeFavoritesBuilder.setTitle(channel.getName());
        // The localized message is a format string that receives the channel name.
        removeFavoritesBuilder.setMessage(String.format(getResources().getString(R.string.KKBOX_Remove_Favorite_Message), channel.getName()));
        // A null listener leaves the button to just close the dialog.
        removeFavoritesBuilder.setNegativeButton(getString(R.string.Cancel), null);
        removeFavoritesBuilder.setPositiveButton(getString(R.string.Confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list is reloaded only when removeFavorite reports success, so the rows pick
                // up the new favorite flags.
                if (kkboxService.removeFavorite(channel)) {
                    reloadListView();
                }
            }
        });

        removeFavoriteDialog = removeFavoritesBuilder.create();
        removeFavoriteDialog.show();
    }

    /**
     * Called to instantiate the AsyncTask that will load data for the ListView.
     */
    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int position, int offset) {
        // position and offset are not used. Each call makes a new task that loads the whole
        // category.
        return new LoadChannelsTask();
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.kkbox.channel_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.kkbox.channel_load_fail";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return category.getName();
    }

    /**
     * For example, if KKBox media is active or prepared in the active zone and the current channel
     * id equals this channel's id, ignoring case, the channel is not reloaded and the now-playing
     * broadcast is sent. Any other case starts a play task.
     */
    private void startChannel(int id) {
        PlayerManager player = PlayerManager.getInstance();
        Channel channel = channelResults.getChannels()[id];
        String channelId = channel.getChannelId();
        AppLog.logInfo(logTag, "startChannel - " + channel.toString());

        boolean selectingAlreadyPlayingStation = false;
        // Each part of the check is needed: the zone must be active or prepared, the media type
        // must be KKBox, and a current channel must exist before its id is compared.
        if ((player.isActive(playerManager.getActiveZone()) || player.isPrepared(playerManager.getActiveZone())) &&
                player.getMediaType(playerManager.getActiveZone()) == PlayerTypes.MusicService.KKBOX_MEDIA &&
                kkboxService.getCurrentChannel() != null && kkboxService.getCurrentChannel().getChannelId().equalsIgnoreCase(channelId)) {
            selectingAlreadyPlayingStation = true;
        }

        AppLog.logInfo(logTag, "startChannel - selectingAlreadyPlayingStation: " + selectingAlreadyPlayingStation + ", mPlayChannelTask: " + playChannelTask);
        if (!selectingAlreadyPlayingStation) {
            startPlayChannelTask(channel);
        }
        else {
            showNowPlaying();
        }
    }

    private void startPlayChannelTask(Channel station) {
        // A request is ignored while another play task is running. This fragment is passed as the
        // listener whose onComplete clears the field.
        if (playChannelTask == null) {
            playChannelTask = new ChannelLoadTask(getBroadcastManager(), this);
            playChannelTask.execute(station);
        }
    }

    private void showNowPlaying() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.kkbox.now_playing_fragment");
        // Asks for a now-playing screen that cannot be cancelled.
        intent.putExtra("cancellable", false);
        getBroadcastManager().sendBroadcast(intent);
    }

    private class LoadChannelsTask extends DefaultPriorityAsyncTask<Void, Void, ErrorCode> {
        private ChannelResultSet result;

        @Override
        protected ErrorCode doInBackground(Void... voids) {
            // Fetches the whole category in one call on the background thread. Any value returned
            // is reported as SUCCESS.
            result = kkboxService.getChannelsByCategory(category);
            return ErrorCode.SUCCESS;
        }

        @Override
        protected void onPostExecute(ErrorCode errorCode) {
            if (errorCode == ErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", result);
                // NoMoreData is true because one load delivers the whole category.
                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);
            }
            else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

}
