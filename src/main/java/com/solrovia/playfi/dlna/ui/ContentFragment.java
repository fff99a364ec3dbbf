/*
 * Shows one container of a DLNA media server as a paged list, starts playback of a chosen track,
 * and keeps the list current by polling the server for changes. The fragment gives
 * AsyncContentBrowseDataTask the DlnaManager and a bundle holding the container id and the loaded
 * count. The task browses in the background, skipping pages the server flags as holding no audio,
 * and broadcasts either a success action carrying the page or an action that routes the user
 * elsewhere. readItemCount folds each delivered page into browseResultSet, and buildItems turns
 * that merged set into container rows followed by track rows. A RefreshThread checks every five
 * seconds and broadcasts reloadAction when the server reports a change; picking a container
 * broadcasts its id and name, and picking a track starts one PlayItemsTask over every loaded
 * track.
 */
package com.solrovia.playfi.dlna.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.dlna.playback.PlayItemsTask;
import com.solrovia.playfi.dlna.ui.callback.Refreshable;
import com.solrovia.playfi.sdk.dlna.BrowseContentId;
import com.solrovia.playfi.sdk.dlna.BrowseContentSuperSet;
import com.solrovia.playfi.sdk.dlna.BrowseResponse;
import com.solrovia.playfi.sdk.dlna.BrowseResult;
import com.solrovia.playfi.sdk.dlna.DlnaErrorCode;
import com.solrovia.playfi.sdk.dlna.DlnaEvent;
import com.solrovia.playfi.sdk.dlna.DlnaException;
import com.solrovia.playfi.sdk.dlna.DlnaManager;
import com.solrovia.playfi.sdk.dlna.ItemClassType;
import com.solrovia.playfi.sdk.dlna.ItemId;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.widget.AsyncTaskExecutorService;
import com.solrovia.playfi.widget.BoundAsyncTaskFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ExecutableTask;
import com.solrovia.playfi.widget.ListItemData;
import com.polk.playfi.R;

import org.apache.commons.lang.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves both as the list screen and as the callback for incremental loads, since getTaskListener
 * returns this, so onResult, shouldContinue and onFinished receive results for the tasks this
 * class configures.
 */
public class ContentFragment extends BoundAsyncTaskFragment implements Refreshable, AsyncTaskExecutorService.TaskCallback {

    /**
     * Static so the nested static task can use the same prefix in its log lines.
     */
    private static String logPrefix = " ContentFragment - ";
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver contentReceiver;
    /**
     * Every page received so far, merged into one response; null until the first page arrives, and
     * saved and restored with the instance state so the list survives recreation.
     */
    private BrowseContentSuperSet browseResultSet;
    private PlayerManager playerManager;
    /**
     * Written by the polling thread on each check; true means a reload broadcast follows.
     */
    protected boolean contentModified;
    /**
     * Null while paused; onPause and onDestroy shut it down, and onResume creates a new one only
     * when this is null.
     */
    private RefreshThread refreshThread;
    private ApplicationSingleton appState;
    /**
     * Guards against a second play task: set on the first track selection and cleared only by
     * refresh, so later selections of tracks not already playing do nothing until a refresh.
     */
    private PlayItemsTask playTrackTask;
    private DlnaManager dlnaManager;
    /**
     * Id of the container this fragment lists; the value "0" marks the server root, which changes
     * the menu, the selection handling and how the task judges the end of data.
     */
    private String contentId;
    private ProgressDialog progressDialog;
    /**
     * Bound to the looper of the thread that builds the fragment; any message it receives,
     * whatever its content, dismisses progressDialog if one is set.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };
    /**
     * Set by refresh so getTaskConfig can fall back to offset as the loaded count when the list is
     * empty.
     */
    private boolean reloadPending;
    /**
     * Local action used only inside this class: checkContentModified sends it from the polling
     * thread, and the receiver registered in createContentView answers it.
     */
    private final String reloadAction = "com.solrovia.playfi.dlna.content_fragment.reload_list_view";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Set the server state
        DlnaManager.getInstance().setState(DlnaEvent.ServerState.MEDIA_SERVER_CONNECTED);
        setHasOptionsMenu(true);
        appState = ApplicationSingleton.getInstance();
        playerManager = PlayerManager.getInstance();
        dlnaManager = DlnaManager.getInstance();
        // Kept for onItemSelected; the other methods call getBroadcastManager() directly.
        localBroadcastManager = getBroadcastManager();
        // Polling starts at creation, so on the first resume onResume finds a non-null thread and
        // does not start a second one.
        refreshThread = new RefreshThread();
        refreshThread.start();
        // Arguments must be set before onCreate, because getArguments() is dereferenced here
        // without a null check; a missing key leaves contentId null, and buildItems then renders
        // nothing.
        contentId = getArguments().getString("content_id");
    }

    /**
     * The reload receiver is registered with the view and unregistered in onDestroyView, so reload
     * broadcasts only reach a fragment that has a view to refresh.
     */
    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction(reloadAction);

        contentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(reloadAction)) {
                    reloadListView();
                }
            }
        };

        getBroadcastManager().registerReceiver(contentReceiver, filter);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the base class tears the view down, mirroring the registration made
        // after the base view was built.
        getBroadcastManager().unregisterReceiver(contentReceiver);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated every time; only the storage action's visibility depends on the
        // container.
        inflater.inflate(R.menu.dlna_content_menu, menu);
        // do not show the local storage menu if this is not the ROOT #0
        menu.findItem(R.id.action_storage).setVisible((contentId != null && contentId.contentEquals("0")) ? true : false);
        return;
    }

    /**
     * The inflated layout is a single TextView, hence the cast; it reports that no audio content
     * was found.
     */
    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) v).setText(R.string.No_Audio_Content_Found);
        return v;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        // Falls back to the base title when there are no arguments, no content_name key, or an
        // empty name.
        if (getArguments() != null && getArguments().containsKey("content_name") &&
                !TextUtils.isEmpty(getArguments().getString("content_name"))) {
            return getArguments().getString("content_name");
        }
        return super.getTitle();
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.Rdio_No_More_Data;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the poller while paused prevents reload broadcasts for a hidden screen.
        if (refreshThread != null) {
            refreshThread.shutdown();
            refreshThread = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts polling after onPause has released the thread.
        if (refreshThread == null) {
            refreshThread = new RefreshThread();
            refreshThread.start();
        }
    }

    /**
     * Row view types for the adapter; the ordinals 0 to 2 are stored in each ListItemData, and the
     * ordinal of MAX_COUNT, 3, is the number of real types.
     */
    protected enum ListItemType {

        TYPE_NORMAL,
        TYPE_TRACK,
        TYPE_ALBUM,
        MAX_COUNT;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Dlna;
    }

    /**
     * Page size: refresh passes this value to executeTask, and readItemCount, onResult and the
     * task's end-of-data test all use the same 50.
     */
    @Override
    protected int getPagerAdapter() {
        return 50;
    }

    /**
     * Returns the merged set built by readItemCount, the type buildItems casts its argument to.
     */
    @Override
    protected Object refreshTabs() {
        return browseResultSet;
    }

    /**
     * Any result intent passed here is treated as a load failure and only shows a short toast.
     */
    @Override
    protected void handleResultIntent(Intent intent) {
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent data) {
        int itemCount = 0;
        BrowseContentSuperSet contentSuperSet = (BrowseContentSuperSet) data.getSerializableExtra("ResultSet");
        // Intents without a result set or response, such as the end-of-data broadcast that carries
        // a null set, leave browseResultSet untouched and return 0.
        if (contentSuperSet != null && contentSuperSet.getBrowseResponse() != null) {
            // The first page is kept as it is; later pages are appended to copies of the existing
            // arrays, containers to containers and tracks to tracks.
            if (browseResultSet != null) {
                BrowseContentSuperSet browseSuperSet = new BrowseContentSuperSet();

                // ArrayUtils.addAll builds a new array of the first array's element type, which is
                // why the cast to the typed array holds; a null on one side yields a copy of the
                // other.
                BrowseContentId[] contentIds = (BrowseContentId[]) ArrayUtils.addAll(browseResultSet.getBrowseResponse().getContentIds(), contentSuperSet.getBrowseResponse().getContentIds());
                ItemId[] itemIds = (ItemId[]) ArrayUtils.addAll(browseResultSet.getBrowseResponse().getItemIds(),
                        contentSuperSet.getBrowseResponse().getItemIds());
                BrowseResponse browseResponse = new BrowseResponse();
                browseResponse.setContentIds(contentIds);
                browseResponse.setItemIds(itemIds);
                // The max counts become the merged lengths; onItemSelected relies on
                // getMaxContentIds equalling the number of container rows, which buildItems places
                // before the tracks.
                browseResponse.setMaxContentIds(contentIds.length);
                // The container id comes from the newest page, so buildItems keeps rendering only
                // while pages belong to this fragment's container.
                browseResponse.setWhichContentId(contentSuperSet.getBrowseResponse().getWhichContentId());
                browseResponse.setMaxItemIds(itemIds.length);
                // Example: 50 entries already returned plus a new page of 30 gives a numberReturn
                // of 80.
                int numoldItems = browseResultSet.getBrowseResponse().getNumberReturn();
                browseResponse.setNumberReturn(contentSuperSet.getBrowseResponse().getNumberReturn() + numoldItems);
                browseSuperSet.setBrowseResponse(browseResponse);
                browseResultSet = browseSuperSet;
            } else {
                browseResultSet = contentSuperSet;
            }
            // increment_offset is the task's count of skipped empty pages; with two skipped pages
            // this returns 2 * 50 + 50 = 150, one page of rows per skipped page plus the delivered
            // one, and without skips the count is 50.
            if (data != null && data.getIntExtra("increment_offset", 0) != 0) {
                itemCount = data.getIntExtra("increment_offset", 0) * 50 + 50;
            } else {
                itemCount = 50;
            }
        }
        return itemCount;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.dlna.content_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.dlna.content_fail";
    }

    @Override
    protected void saveResultSet(Bundle state, String key) {
        // The merged set goes into the saved state, so a recreated fragment restores every page
        // already loaded, not only the last one.
        state.putSerializable(key, browseResultSet);

    }

    @Override
    protected void restoreResultSet(Bundle state, String key) {
        browseResultSet = (BrowseContentSuperSet) state.getSerializable(key);
    }

    @Override
    protected int getViewTypeCount() {
        // Three view types: TYPE_NORMAL, TYPE_TRACK and TYPE_ALBUM.
        return ListItemType.MAX_COUNT.ordinal();
    }

    @Override
    protected String getLogTag() {
        return "DLNAContentFragment";
    }

    /**
     * Rows come in a fixed order, all containers first and then all tracks, so a track's list
     * position minus the container count is its index in the item array.
     */
    @Override
    protected List<ListItemData> buildItems(Object resultSet) {
        List<ListItemData> list = new ArrayList<ListItemData>();

        if (resultSet != null) {
            BrowseContentSuperSet browseContentSuperSet = (BrowseContentSuperSet) resultSet;
            // A response is rendered only when its container id matches this fragment's contentId,
            // ignoring case; a response for another container, or a null contentId, yields an
            // empty list.
            if (browseContentSuperSet != null && browseContentSuperSet.getBrowseResponse() != null
                    && browseContentSuperSet.getBrowseResponse().getWhichContentId() != null && contentId != null &&
                    browseContentSuperSet.getBrowseResponse().getWhichContentId().equalsIgnoreCase(contentId)) {
                // Inside this loop contentId is the loop element, not the field, which was already
                // compared above.
                for (BrowseContentId contentId : browseContentSuperSet.getBrowseResponse().getContentIds()) {
                    // Albums get a row with artwork, using the thumbnail URL as the caption, and
                    // every other container class gets a plain text row; both keep the
                    // BrowseContentId as payload for onItemSelected.
                    if (contentId.getClassType() == ItemClassType.ALBUM) {
                        AppLog.debug(logTag, logPrefix + "DLNA getClassType : ALBUM  = " + contentId.getTitleName());
                        ListItemData type = new ListItemData(com.solrovia.playfi.widget.ListItemType.LIST_ITEM_ART_TEXT,
                                ListItemType.TYPE_ALBUM.ordinal());
                        type.setTitle(contentId.getTitleName());
                        type.setCaption(contentId.getThumbnailUrl());
                        type.setPayload(contentId);

                        list.add(type);
                    } else {
                        AppLog.debug(logTag,
                                logPrefix + "DLNA getClassType : NORMAL  = " + contentId.getTitleName());
                        ListItemData type = new ListItemData(com.solrovia.playfi.widget.ListItemType.LIST_ITEM_TEXT,
                                ListItemType.TYPE_NORMAL.ordinal());
                        type.setTitle(contentId.getTitleName());
                        type.setPayload(contentId);

                        list.add(type);
                    }
                }

                // Every track gets a row with a play icon and keeps its ItemId as payload, which
                // isItemPlayable, onItemSelected and onItemLongClick test for.
                for (ItemId item : browseContentSuperSet.getBrowseResponse().getItemIds()) {

                    AppLog.debug(logTag, logPrefix + "DLNA getClassType : TRACK  = " + item.getTitleName());
                    ListItemData type = new ListItemData(com.solrovia.playfi.widget.ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON,
                            ListItemType.TYPE_TRACK.ordinal());
                    type.setTitle(item.getTitleName());
                    String artist = item.getArtist();
                    String album = item.getAlbum();
                    // The label is "artist / album" when both are set and the artist alone when
                    // only the artist is set; with no artist it is empty even if an album is
                    // known. Example: artist "A" and album "B" give "A / B".
                    if (!TextUtils.isEmpty(artist)) {
                        if (!TextUtils.isEmpty(album))
                            type.setLabel(artist + " / " + album);
                        else
                            type.setLabel(artist);
                    } else
                        type.setLabel("");

                    type.setPayload(item);

                    list.add(type);
                }
            }
        }
        return list;
    }

    @Override
    protected boolean isItemPlayable(ListItemData item, int position) {
        boolean isItemPlayable = false;
        if (item.getPayload() instanceof ItemId) {
            String uri = ((ItemId) item.getPayload()).getStreamUrl();
            // true when the stream could not be loaded on the active zone
            isItemPlayable = playerManager.loadUri(uri, ApplicationSingleton.getInstance().getActiveZone()) != PlayerError.NO_ERROR;
        }
        return isItemPlayable;
    }

    /**
     * Container rows broadcast the container's id and name under the same keys this fragment reads
     * from its arguments, and the root and non-root branches build the same intent. Track rows
     * with a stream URL start playback at position minus the container count; with 12 container
     * rows, a tap on position 15 passes track index 3.
     */
    @Override
    protected void onItemSelected(AdapterView<?> parent, View v, int position, long id,
                                  ListItemData item) {
        if (item.getPayload() instanceof BrowseContentId && contentId != null && contentId.equalsIgnoreCase("0")) {
            BrowseContentId contentIdTemp = (BrowseContentId) item.getPayload();
            final Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.dlna.track.content_fragment");
            intent.putExtra("content_id", contentIdTemp.getContentId());
            intent.putExtra("content_name", contentIdTemp.getTitleName());
            localBroadcastManager.sendBroadcast(intent);
        } else if (item.getPayload() instanceof BrowseContentId) {
            BrowseContentId contentIdTemp = (BrowseContentId) item.getPayload();
            final Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.dlna.track.content_fragment");
            intent.putExtra("content_id", contentIdTemp.getContentId());
            intent.putExtra("content_name", contentIdTemp.getTitleName());
            localBroadcastManager.sendBroadcast(intent);
        } else if (item.getPayload() instanceof ItemId && item != null && item.getPayload() != null &&
                ((ItemId) item.getPayload()).getStreamUrl() != null) {
            // if the user selected a track that is already playing, only show NowPlaying
            startTrack(position - browseResultSet.getBrowseResponse().getMaxContentIds(), item);
        }

    }

    /**
     * If the active zone has DLNA media prepared or playing and the manager's selected item has
     * this row's item id, only the now-playing screen is requested; otherwise playback of the
     * whole loaded track list starts at trackSelected.
     */
    protected void startTrack(int trackSelected, ListItemData item) {
        boolean selectingAlreadyPlayingTrack;
        PlayerManager pm = PlayerManager.getInstance();


        ItemId songItem = (ItemId) item.getPayload();
        boolean isMediaLoaded = (pm.isActive(ApplicationSingleton.getInstance().getActiveZone()) ||
                pm.isPrepared(ApplicationSingleton.getInstance().getActiveZone()));
        selectingAlreadyPlayingTrack = (isMediaLoaded &&
                pm.getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == MusicService.DLNA_MEDIA &&
                dlnaManager.getSelectedItem() != null &&
                dlnaManager.getSelectedItem().getItemId().equals(songItem.getItemId()));
        AppLog.debug(logTag, "startTrack - selectingAlreadyPlayingTrack: " + selectingAlreadyPlayingTrack +
                ", mPlayTrackTask: " + playTrackTask);

        if (!selectingAlreadyPlayingTrack) {
            startPlayTrackTask(browseResultSet.getBrowseResponse().getItemIds(), trackSelected);
        } else {
            showNowPlaying();
        }
    }

    /**
     * Passes every loaded track with trackSelected as the start index; returns false and does
     * nothing when a play task already exists.
     */
    private boolean startPlayTrackTask(final ItemId[] itemIds, int trackSelected) {

        boolean result = true;
        if (playTrackTask == null) {
            playTrackTask = new PlayItemsTask(itemIds, getBroadcastManager(),
                    ContentFragment.this, false);
            playTrackTask.execute((Object[]) new Integer[]{trackSelected});
        } else result = false;
        return result;
    }

    /**
     * Clears the play-task guard first so a track can be started again, then requests the next
     * page from the current offset with the page size of 50, unless noMoreData is set.
     */
    @Override
    public void refresh() {
        playTrackTask = null;
        if (!noMoreData) {
            reloadPending = true;
            executeTask(offset, getPagerAdapter());
        }
    }

    /**
     * Asks by local broadcast for the now-playing screen; this fragment does not open it itself.
     */
    private void showNowPlaying() {
        Intent dialogIntent = new Intent();
        dialogIntent.setAction("com.solrovia.playfi.dlna.now_playing_fragment");
        getBroadcastManager().sendBroadcast(dialogIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also stops the poller here; after a pause refreshThread is already null and this does
        // nothing.
        if (refreshThread != null) {
            refreshThread.shutdown();
            refreshThread = null;
        }
    }

    /**
     * Runs on the polling thread, so it only sets a flag and broadcasts; the reload itself happens
     * in the receiver on the main thread. Any exception from the query counts as a change and
     * forces a reload.
     */
    private void checkContentModified() {
        contentModified = true;
        try {
            if (DlnaManager.getInstance().isContentModified()) {
                AppLog.debug(logTag, logPrefix + "DLNA isContentModified = TRUE , Refresh the screen");
                contentModified = true;
            } else {
                AppLog.debug(logTag, logPrefix + "DLNA isContentModified = FALSE ");
                contentModified = false;
            }
        } catch (Exception e) {
            contentModified = true;
        }
        if (contentModified) {
            final Intent intent = new Intent();
            intent.setAction(reloadAction);
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Poller that asks the server about roughly every five seconds whether content changed, until
     * shutdown clears its flag.
     */
    private class RefreshThread extends Thread {

        /**
         * Volatile so the value set by shutdown on another thread is seen by the loop; 1 keeps the
         * loop going and 0 stops it at its next test.
         */
        private volatile int running;

        RefreshThread() {
        }

        @Override
        public void run() {
            running = 1;
            while (running == 1) {
                try {
                    // The flag is tested only after a sleep and a check finish, so after shutdown
                    // the thread may still run one more check before it exits.
                    sleep(5000);
                    checkContentModified();
                } catch (InterruptedException e) {
                    // keep polling until shut down
                }
            }
        }

        public void shutdown() {
            running = 0;
        }
    }

    /**
     * The task class is public and static, so it holds no reference to this fragment; everything
     * it needs arrives through the ExecutableTask setters. The class is taken from a new instance.
     */
    @Override
    protected Class<? extends ExecutableTask> getTaskClass() {
        return new AsyncContentBrowseDataTask().getClass();
    }

    @Override
    protected Object getTaskParams() {
        // The task's setExtra keeps a value only when it is a DlnaManager, which is what this
        // returns.
        return DlnaManager.getInstance();
    }

    /**
     * The bundle's keys are the ones the task's setPayload reads. During a reload with an empty
     * list the loaded count falls back to offset; in every other case it is getItemCount().
     */
    @Override
    protected Object getTaskConfig() {
        final Bundle bundle = new Bundle();
        bundle.putString("content_id", contentId);
        if (reloadPending) {
            if (getItemCount() == 0) {
                bundle.putInt("list_data_count", offset);
            } else {
                bundle.putInt("list_data_count", getItemCount());
            }
        } else {
            bundle.putInt("list_data_count", getItemCount());
        }
        return bundle;
    }

    @Override
    protected String getTaskTag() {
        return null;
    }

    @Override
    protected AsyncTaskExecutorService.TaskCallback getTaskListener() {
        return this;
    }

    @Override
    public boolean shouldContinue(String action, Intent intent) {
        AppLog.info(getLogTag(), "onIncrementalLoadFailure");
        return false;
    }

    @Override
    public int onResult(String action, Object result, Intent intent, boolean keepTaskAlive) {
        AppLog.info(getLogTag(), "onIncrementalLoadSuccess");
        int itemCount = 0;
        if (result != null && result instanceof BrowseContentSuperSet &&
                ((BrowseContentSuperSet) result).getBrowseResponse() != null &&
                ((BrowseContentSuperSet) result).getBrowseResponse().getItemIds() != null) {
            DlnaManager.getInstance().setQueue(((BrowseContentSuperSet) result).getBrowseResponse().getItemIds());
            if (intent != null && intent.getIntExtra("increment_offset", 0) != 0) {
                itemCount = intent.getIntExtra("increment_offset", 0) * 50 + 50;
            } else {
                itemCount = 50;
            }
        }

        return itemCount;
    }

    @Override
    public void onFinished(String action) {
        AppLog.info(getLogTag(), "onIncrementalLoadCanceled");
    }

    /**
     * Browses one page, or several when pages are skipped, and reports the outcome only by local
     * broadcast, never touching the fragment.
     */
    public static class AsyncContentBrowseDataTask extends DefaultPriorityAsyncTask
            implements ExecutableTask {

        private LocalBroadcastManager broadcastManager;
        private int pageSize;
        private DlnaManager dlnaManager;
        /**
         * Starts at the value from setStartIndex and advances by pageSize for each skipped page.
         */
        private int offset;
        private String intentAction;
        private String secondaryAction;
        /**
         * Number of pages skipped as empty; sent as increment_offset so the fragment counts the
         * skipped pages as loaded.
         */
        private int retryCounter;
        private String contentId;
        /**
         * Rows the list already had when the task was configured; 0 means a first load, which
         * changes how a null or empty result is reported.
         */
        private int listDataCount;
        /**
         * Filled in the background by browse and read in onPostExecute; AsyncTask makes the
         * background writes visible there.
         */
        private BrowseContentSuperSet resultSet;

        @Override
        protected void onPostExecute(Object result) {
            onBrowseResult((BrowseResult) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return browse((Void[]) params);
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Returns SUCCESS when a page arrives without a response error, including when the manager
         * returns a null set; any response error other than NO_AUDIO_FOUND_FOR_THIS_CALL is
         * returned as it is, and a DlnaException is mapped to a BrowseResult.
         */
        protected BrowseResult browse(Void... params) {
            BrowseResult result = BrowseResult.FAILURE;
            try {
                boolean needNewBrowse;
                do {
                    AppLog.verbose("DLNAContentFragment", logPrefix + "DLNA calling AsyncContentBrowseDataTask = " + contentId + " mOffset = " + offset);
                    needNewBrowse = false;
                    resultSet = dlnaManager.browse(contentId, offset, pageSize);
                    if (resultSet != null && resultSet.getBrowseResponse() != null)
                        AppLog.verbose("DLNAContentFragment", logPrefix + "DLNA mResultSet SIZE MaxContentIds = " + resultSet.getBrowseResponse().getMaxContentIds() +
                                " MaxItemIds =  " + resultSet.getBrowseResponse().getMaxItemIds() +
                                " MaxNumberIds = " + resultSet.getBrowseResponse().getMaxNumberIds() +
                                " NumberReturn = " + resultSet.getBrowseResponse().getNumberReturn() +
                                " TotalMatch = " + resultSet.getBrowseResponse().getTotalMatch());


                    // Example: from offset 0 with page size 50, two flagged pages move the offset
                    // to 50 and then 100 and leave retryCounter at 2; the third call succeeds and
                    // the fragment later counts 150 rows. The loop repeats as long as the server
                    // keeps flagging pages.
                    if ((resultSet != null) && (resultSet.getResponseError() != null)) {
                        if (resultSet.getResponseError() == BrowseResult.NO_AUDIO_FOUND_FOR_THIS_CALL) {
                            // browse the next page to see if it has any content
                            offset += pageSize;
                            retryCounter++;
                            AppLog.verbose("DLNAContentFragment", ContentFragment.logPrefix + " NO_AUDIO_FOUND_FOR_THIS_CALL..... Retry for mOffset = " + offset +
                                    " mRetryCounter = " + retryCounter);

                            needNewBrowse = true;
                        } else {
                            return resultSet.getResponseError();
                        }
                    }
                } while (needNewBrowse);

            } catch (DlnaException e) {
                AppLog.verbose("DLNAContentFragment", ContentFragment.logPrefix + "DLNA DlnaException  DlnaErrorEnum =  " + (e.getErrorEnum()));
                // Connection, server selection and empty media list errors become
                // BROWSE_REQUEST_FAILED; browser errors and a null browser response become
                // NO_AUDIO_FOUND; anything else is FAILURE.
                if ((e.getErrorEnum() == DlnaErrorCode.PLAYFI_SERVER_CONNECTING_FAILED) || (e.getErrorEnum() == DlnaErrorCode.PLAYFI_SERVER_SELECTION_FAILED)
                        || (e.getErrorEnum() == DlnaErrorCode.PLAYFI_MEDIALIST_EMPTY)) {
                    result = BrowseResult.BROWSE_REQUEST_FAILED;
                } else if ((e.getErrorEnum() == DlnaErrorCode.PLAYFI_BROWSER_ERROR) || (e.getErrorEnum() == DlnaErrorCode.PLAYFI_BROSER_RESPONSE_NULL)) {
                    result = BrowseResult.NO_AUDIO_FOUND;
                } else {
                    result = BrowseResult.FAILURE;
                }
                return result;
            }
            return BrowseResult.SUCCESS;
        }

        /**
         * Runs on the main thread after browse. The root and other containers are treated
         * differently: at the root, BROWSE_REQUEST_FAILED is reported like NO_AUDIO_FOUND as the
         * end of data, whereas elsewhere it sends the user to the no-connection screen.
         */
        protected void onBrowseResult(BrowseResult respType) {

            if (respType == BrowseResult.SUCCESS) {

                AppLog.verbose("DLNAContentFragment", logPrefix + "DLNA CallBackRespTypeEnum SUCCESS = " + respType);
                // At the root a success is always reported as the last page and carries no
                // increment_offset; a null set or response sends nothing.
                if (contentId != null && contentId.contentEquals("0")) {
                    boolean noMoreData = true;
                    if (resultSet != null && resultSet.getBrowseResponse() != null) {
                        final Intent intent = new Intent();
                        intent.setAction(intentAction);
                        intent.putExtra("ResultSet", resultSet);
                        intent.putExtra("NoMoreData", noMoreData);
                        broadcastManager.sendBroadcast(intent);
                    }

                } else {
                    if (resultSet != null && resultSet.getBrowseResponse() != null) {
                        AppLog.verbose("DLNAContentFragment", logPrefix + "DLNA SubContent browse : SUCCESS !!!! ");
                        final Intent intent = new Intent();
                        intent.setAction(intentAction);
                        boolean noMoreData = false;
                        // The end is reached when the offset has passed the server's total match
                        // count, or when the first page already shows fewer than 50 matches.
                        // Example: a total of 120 means more data at offset 100 and the end at
                        // offset 150; a total of 30 at offset 0 ends at once.
                        int totalMatch = resultSet.getBrowseResponse().getTotalMatch();
                        if (offset > totalMatch || (offset == 0 && totalMatch < 50)) {
                            noMoreData = true;
                        }
                        intent.putExtra("ResultSet", resultSet);
                        intent.putExtra("NoMoreData", noMoreData);
                        intent.putExtra("increment_offset", retryCounter);
                        broadcastManager.sendBroadcast(intent);
                    } else if (resultSet == null && listDataCount > 0) {
                        AppLog.verbose("DLNAContentFragment", logPrefix + "DLNA No more data !!!! ");
                        final Intent intent = new Intent();
                        intent.setAction(intentAction);
                        boolean noMoreData = true;
                        intent.putExtra("ResultSet", resultSet);
                        intent.putExtra("NoMoreData", noMoreData);
                        broadcastManager.sendBroadcast(intent);
                    } else if (resultSet == null) {
                        AppLog.verbose("DLNAContentFragment", logPrefix + "DLNA browseContentSuperSet is Null = ");
                        final Intent intent = new Intent();
                        intent.setAction("com.solrovia.playfi.dlna.content_fragment");
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            } else if (contentId != null && contentId.contentEquals("0")) {
                // No audio and failed requests at the root end the list with whatever set the last
                // call left, which may be null.
                if (respType == BrowseResult.NO_AUDIO_FOUND || respType == BrowseResult.BROWSE_REQUEST_FAILED) {
                    AppLog.verbose("DLNAContentFragment", logPrefix + "DLNA NO AUDIO FOUND, so get back ");
                    final Intent intent = new Intent();
                    intent.setAction(intentAction);
                    boolean noMoreData = true;
                    intent.putExtra("ResultSet", resultSet);
                    intent.putExtra("NoMoreData", noMoreData);
                    broadcastManager.sendBroadcast(intent);
                } else if (respType == BrowseResult.UPNP_SOCKET_READ_WRITE_TIMEOUT) {
                    AppLog.verbose("DLNAContentFragment", logPrefix + "DLNA UPNP SOCKET READ WRITE TIMEOUT, so get back ");
                    final Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.dlna.content_fragment");
                    broadcastManager.sendBroadcast(intent);
                } else if (respType == BrowseResult.UPNP_SOCKET_CONNECT) {
                    AppLog.verbose("DLNAContentFragment", logPrefix + "DLNA UPNP SOCKET CONNECT, all attempts failed .... Seems server has been lost ");
                    final Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.dlna.no_connection_to_media_server_fragment");
                    broadcastManager.sendBroadcast(intent);

                } else {
                    AppLog.verbose("DLNAContentFragment", logPrefix + "DLNA CallBackRespTypeEnum = " + respType);
                    final Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.dlna.content_fragment");
                    broadcastManager.sendBroadcast(intent);
                }
            } else {
                // With nothing loaded, NO_AUDIO_FOUND ends the list; the next branch handles the
                // same result after rows were loaded and also resets retryCounter.
                if (respType == BrowseResult.NO_AUDIO_FOUND && listDataCount <= 0) {
                    AppLog.verbose("DLNAContentFragment", logPrefix + "DLNA NO AUDIO FOUND, so get back COUNT = " + listDataCount);
                    final Intent intent = new Intent();
                    intent.setAction(intentAction);
                    boolean noMoreData = true;
                    intent.putExtra("ResultSet", resultSet);
                    intent.putExtra("NoMoreData", noMoreData);
                    broadcastManager.sendBroadcast(intent);
                } else if (respType == BrowseResult.NO_AUDIO_FOUND) {
                    AppLog.verbose("DLNAContentFragment", logPrefix + "DLNA Assuming No more data, to be fetched !!!! ");
                    retryCounter = 0;
                    final Intent intent = new Intent();
                    intent.setAction(intentAction);
                    boolean noMoreData = true;
                    intent.putExtra("ResultSet", resultSet);
                    intent.putExtra("NoMoreData", noMoreData);
                    broadcastManager.sendBroadcast(intent);
                } else if (respType == BrowseResult.UPNP_SOCKET_READ_WRITE_TIMEOUT) {
                    AppLog.verbose("DLNAContentFragment", logPrefix + "DLNA UPNP SOCKET READ WRITE TIMEOUT, so get previouse screen ");
                    final Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.dlna.content_fragment");
                    broadcastManager.sendBroadcast(intent);
                } else if (respType == BrowseResult.BROWSE_REQUEST_FAILED) {
                    AppLog.verbose("DLNAContentFragment", logPrefix + "DLNA BROWSE_REQUEST_FAILED .... Seems server has been lost ");
                    final Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.dlna.no_connection_to_media_server_fragment");
                    broadcastManager.sendBroadcast(intent);
                } else if (respType == BrowseResult.UPNP_SOCKET_CONNECT) {
                    AppLog.verbose("DLNAContentFragment", logPrefix + "DLNA UPNP SOCKET CONNECT, all attempts failed .... Seems server has been lost ");
                    final Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.dlna.no_connection_to_media_server_fragment");
                    broadcastManager.sendBroadcast(intent);
                } else if (respType == BrowseResult.DATA_MORE_THAN_REQUESTED) {
                    AppLog.verbose("DLNAContentFragment", logPrefix + "DLNA DATA MORE THAN REQUESTED ");
                    final Intent intent = new Intent();
                    intent.setAction(intentAction);
                    boolean noMoreData = true;
                    intent.putExtra("ResultSet", resultSet);
                    intent.putExtra("NoMoreData", noMoreData);
                    broadcastManager.sendBroadcast(intent);
                } else {
                    AppLog.verbose("DLNAContentFragment", logPrefix + "DLNA CallBackRespTypeEnum = " + respType);
                    final Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.dlna.content_fragment");
                    broadcastManager.sendBroadcast(intent);
                }
            }
        }

        @Override
        public void setExtra(Object extra) {
            // Any extra that is not a DlnaManager is ignored, leaving the field as it was.
            if (extra instanceof DlnaManager) {
                dlnaManager = (DlnaManager) extra;
            }

        }

        @Override
        public void setStartIndex(int offset) {
            this.offset = offset;
        }

        @Override
        public void setItemCount(int size) {
            this.pageSize = size;
        }

        @Override
        public void setBroadcastManager(LocalBroadcastManager broadcastManager) {
            // A null manager is ignored, keeping any earlier one.
            if (broadcastManager != null) {
                this.broadcastManager = broadcastManager;
            }
        }

        @Override
        public void setSuccessAction(String action) {
            this.intentAction = action;
        }

        @Override
        public void setFinishedAction(String action) {
            this.secondaryAction = action;
        }

        @Override
        public void setPayload(Object payload) {
            // A payload that is not a Bundle is ignored; a Bundle without list_data_count gives 0,
            // the first-load case.
            if (payload != null && payload instanceof Bundle) {
                contentId = ((Bundle) payload).getString("content_id");
                listDataCount = ((Bundle) payload).getInt("list_data_count");
            }

        }
    }

    /**
     * Returns true only for a track row whose item id equals the manager's selected item while
     * DLNA media is prepared or playing on the active zone; container rows give false. The ternary
     * reads getSelectedItem() only after the null check has passed.
     */
    @Override
    protected boolean onItemLongClick(ListItemData item, int position) {
        PlayerManager pm = PlayerManager.getInstance();
        boolean isMediaLoaded = (pm.isPrepared(ApplicationSingleton.getInstance().getActiveZone()) ||
                pm.isActive(ApplicationSingleton.getInstance().getActiveZone()));
        boolean isItemBeingPlayed = (isMediaLoaded &&
                pm.getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == MusicService.DLNA_MEDIA &&
                DlnaManager.getInstance().getSelectedItem() != null && item.getPayload() instanceof ItemId);
        return (isItemBeingPlayed) ? ((ItemId) item.getPayload()).getItemId().equals(
                DlnaManager.getInstance().getSelectedItem().getItemId()) : false;
    }
}
