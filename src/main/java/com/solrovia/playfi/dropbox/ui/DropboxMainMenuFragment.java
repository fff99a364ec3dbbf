/*
 * Browses one Dropbox folder as a list and starts playback of a tapped file. BrowseFolderTask
 * loads the folder's Metadata off the main thread and broadcasts it under the success or fail
 * action. readItemCount stores that listing in currentMetadata, which createAdapter, bindAdapter
 * and onListItemSelected all read. Tapping a folder broadcasts its path; tapping a file builds a
 * files-only queue and runs PlayContentTask, which shows a progress dialog, plays through
 * DropboxManager and reports the outcome by broadcast or toast. Two weak-reference handlers
 * dismiss the dialog and redraw the list; the redraw handler is handed to a polling thread started
 * in onResume and stopped in onDestroy.
 */
package com.solrovia.playfi.dropbox.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PollingThread;
import com.solrovia.playfi.dropbox.ui.adapter.ContentListAdapter;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.dropbox.Content;
import com.solrovia.playfi.sdk.dropbox.DropboxErrorCode;
import com.solrovia.playfi.sdk.dropbox.DropboxException;
import com.solrovia.playfi.sdk.dropbox.DropboxManager;
import com.solrovia.playfi.sdk.dropbox.Metadata;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;

public class DropboxMainMenuFragment extends Album2 {

    private LocalBroadcastManager broadcastManager;

    private DropboxManager dropboxManager;

    private PlayFiController controller;

    private PlayerManager player;

    /**
     * Listing last read from a success broadcast or restored from saved state; list taps index
     * into its contents, so it must be in the same order as the adapter's rows.
     */
    private Metadata currentMetadata;

    /**
     * Dropbox path of the folder shown, read from the fragment arguments in onActivityCreated and
     * passed to getMetadata by each BrowseFolderTask.
     */
    private String path;

    private ContentListAdapter adapter;

    private ProgressDialog progressDialog;

    /**
     * Non-null only between onResume and onDestroy; the null check in onResume keeps a second
     * resume from starting another thread.
     */
    protected PollingThread nowPlayingThread;

    private PlayContentTask playTask;

    private AdapterRefreshHandler refreshHandler;

    /**
     * Files-only queue built on a file tap and read by PlayContentTask in the background; position
     * is the tapped file's index within this queue, not within the full listing.
     */
    private Content [] contents;

    private int position;

    /**
     * Assigned just before errorHandler is messaged; errorHandler reads this field rather than the
     * message, so it must be set first.
     */
    public PlayerError playError = null;

    /**
     * Maps playError to a message on the main thread. Any value not listed, such as
     * INVALID_METADATA (which PlayContentTask uses for a DropboxException), falls back to the
     * temporarily-unavailable string. It also asks dismissHandler to close the progress dialog,
     * then shows a long toast at the top centre, 120 pixels down.
     */
    Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int errorStringResourceId = 0;
            switch (playError) {
                case FILE_SIZE_TOO_SMALL:
                case AUDIO_DURATION_TOO_SHORT:
                    errorStringResourceId = R.string.File_Format_Error_Too_Short;
                    break;
                case SAMPLE_RATE_NOT_SUPPORTED:
                    errorStringResourceId = R.string.File_Format_Error_Sample_Rate;
                    break;
                case BIT_DEPTH_NOT_SUPPORTED:
                    errorStringResourceId = R.string.File_Format_Error_Bit_Depth;
                    break;
                case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                    errorStringResourceId = R.string.File_Format_Error_Channels;
                    break;
                case UNKNOWN_FILE_FORMAT:
                    errorStringResourceId = R.string.File_Format_Error_Unknown;
                    break;
                case UNSUPPORTED_FILE_FORMAT:
                    errorStringResourceId = R.string.File_Format_Error_Unsupported;
                    break;
                default:
                    errorStringResourceId = R.string.Server_Temporarily_Unavailable;
                    break;
            }
            dismissHandler.sendEmptyMessage(0);
            Toast toast = Toast.makeText(getActivity(), errorStringResourceId, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 120);
            toast.show();
        }
    };

    /**
     * Holds the fragment weakly, so a queued dismiss message does not keep a destroyed fragment
     * reachable; the message is dropped if the fragment is already gone.
     */
    private DismissDialogHandler dismissHandler = new DismissDialogHandler(this);

    /**
     * Returns null for null metadata, so the adapter may be given a null array.
     */
    private Content [] toContents(Metadata metadata) {
        Content [] contents = null;
        if ( metadata != null ) {
            contents = metadata.getContentsAsArray();
        }
        return contents;
    }

    @Override
    protected String getLogTag() {
        return "DropboxMainMenuFragment";
    }

    /**
     * Throws IllegalStateException for anything but Metadata; the adapter is also kept in a field
     * so refreshAdapter can redraw it later.
     */
    @Override
    protected BaseAdapter createAdapter(Context context, Object resultSet) {
        if (!(resultSet instanceof Metadata)) {
            throw new IllegalStateException("getAdapter invoked with a type other than Metadata ");
        }
        Metadata metadata = (Metadata) resultSet;
        adapter = new ContentListAdapter(context,
                R.layout.dropbox_list_item_browse_folder, toContents(metadata));
        return adapter;
    }

    /**
     * Appends the listing's contents to an existing ContentListAdapter, rejecting any other
     * adapter or result type.
     */
    @Override
    protected void bindAdapter(BaseAdapter adapter, Object resultSet) {
        if (!(resultSet instanceof Metadata))
            throw new IllegalStateException("addDataToAdapter invoked with a type other than Metadata");
        if (!(adapter instanceof ContentListAdapter))
            throw new IllegalStateException("addDataToAdapter invoked with a type other than MainMenuListAdapter");
        Metadata metadata = (Metadata) resultSet;
        ((ContentListAdapter) adapter).addAll(toContents(metadata));
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_GenericService_NoSkin_Fragment;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.End_of_list;
    }

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Dropbox_Music_Player);
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View content = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView emptyText = (TextView) content;
        emptyText.setText(R.string.Dropbox_No_Content_Found);
        return content;
    }

    /**
     * Arguments are required: a fragment created without them throws a NullPointerException here,
     * and a missing path key leaves path null for BrowseFolderTask.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Bundle args = getArguments();
        path = args.getString("com.solrovia.playfi.dropbxo.extra.path");
        setHasOptionsMenu(true);
    }

    /**
     * controller and player are fetched only while still null, so a re-attach keeps the existing
     * instances; broadcastManager, dropboxManager and refreshHandler are replaced on every attach.
     */
    @Override
    public void onAttach(Context activity) {
        AppLog.log(logTag, "onAttach this [" + this + "]");
        super.onAttach(activity);
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        dropboxManager = DropboxManager.getInstance();
        if (controller == null) {
            controller = PlayFiController.getInstance();
        }
        if (player == null) {
            player = PlayerManager.getInstance();
        }

        refreshHandler = new AdapterRefreshHandler(this);
    }

    @Override
    protected int getMenuResId() {
        return R.menu.generic_search_menu;
    }

    /**
     * Broadcasts the now-playing action with no extras; it is sent after a successful play, or
     * when the tapped file is already the current content.
     */
    private void sendNowPlayingBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.dropbox.nowplaying");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * BrowseFolderTask requests the whole folder through getMetadata(path) and marks the result as
     * the last page.
     */
    @Override
    protected PriorityAsyncTask<Void, Void, ? extends Object> createTask(
            int offset, int pageSize) {
        return new BrowseFolderTask(offset, pageSize);
    }

    /**
     * Shows a fixed short toast whatever the intent holds.
     */
    @Override
    protected void handleResultIntent(Intent intent) {

        Toast.makeText(getThemedContext(), "Load failure...",
                Toast.LENGTH_SHORT).show();

    }

    /**
     * Stores the ResultSet extra as currentMetadata. If a listing was already held, the result is
     * first copied into a fresh Metadata with the same fields and contents. Returns the number of
     * entries, or 0 when the contents array is null. Example: a folder with three files and two
     * sub-folders returns 5.
     */
    @Override
    protected int readItemCount(Intent intent) {
        Metadata result = (Metadata) intent
                .getSerializableExtra("ResultSet");

        if (currentMetadata != null) {
            Metadata thisLevel = new Metadata(result.getHash(),
                    result.getIsThumbExists(), result.getByte(),
                    result.getIsDir(), result.getIcon(), result.getRoot(),
                    result.getPath(), result.getContentLen(), result.getSize());
            thisLevel.setContent(result.getContentsAsArray());
            currentMetadata = thisLevel;

        } else {
            currentMetadata = result;
        }

        Content[] items = result.getContentsAsArray();

        return items != null ? items.length : 0;
    }

    /**
     * Action name for failure broadcasts; BrowseFolderTask sends it with an error_code extra.
     */
    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.dropbox.browse_fail";
    }

    /**
     * Action for successful loads; the broadcast carries ResultSet and NoMoreData.
     */
    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.dropbox.browse_success";
    }

    /**
     * currentMetadata goes through the bundle as a Serializable, so list taps after a recreation
     * still find the listing that restoreResultSet reads back.
     */
    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putSerializable(key, currentMetadata);

    }

    @Override
    protected void restoreResultSet(final Bundle savedInstanceState,
                                   final String key) {
        currentMetadata = (Metadata) savedInstanceState
                .getSerializable(key);
    }

    /**
     * Hands back the stored listing, which is null before the first successful load or restore.
     */
    @Override
    protected Object refreshTabs() {
        return currentMetadata;
    }

    /**
     * position indexes currentMetadata's contents, so the listing must already be loaded and in
     * the adapter's order.
     */
    @Override
    protected void onListItemSelected(AdapterView<?> parent, View view,
                               int position, int id, long rid) {
        final Content content = currentMetadata.getContentsAsArray()[position];
        // A folder is not opened here; its path is broadcast under the browse_folder action for
        // whichever receiver handles it.
        if (content.getIsDir()) {
            Intent intent = new Intent();
            intent.putExtra("com.solrovia.playfi.dropbxo.extra.path", content
                    .getPath());
            intent.setAction("com.solrovia.playfi.dropbox.browse_folder");
            broadcastManager.sendBroadcast(intent);
        } else {

            // Two passes: the first counts files so the queue array can be sized, and the second
            // fills it and finds the tapped file's index among files only. Example: for [dirA,
            // song1, dirB, song2] with song2 tapped (position 3), contents becomes [song1, song2]
            // and this.position becomes 1.
            int filesCount = 0;
            for (int i = 0; i < currentMetadata.getContentsAsArray().length; i++){
                if (!currentMetadata.getContentsAsArray()[i].getIsDir())
                    filesCount++;
            }

            contents = new Content[filesCount];

            int j=0;
            for (int i = 0; i < currentMetadata.getContentsAsArray().length; i++){
                if (!currentMetadata.getContentsAsArray()[i].getIsDir()){
                    contents[j] = currentMetadata.getContentsAsArray()[i];
                    // Matching uses Content.equals; if that reports two entries equal, the later
                    // one's index is kept.
                    if (content.equals(currentMetadata.getContentsAsArray()[i]))
                        this.position = j;
                    j++;
                }
            }

            // Starts playback when nothing is current or the current content has a different path,
            // compared ignoring case. Tapping the file that is already current only broadcasts
            // now-playing, so playback is not restarted.
            if ((dropboxManager.getCurrentContent() != null && !content.getPath().equalsIgnoreCase(dropboxManager.getCurrentContent().getPath())) || dropboxManager.getCurrentContent() == null) {
                playTask = new PlayContentTask();
                playTask.execute(content.getPath());
            } else {
                sendNowPlayingBroadcast();
            }

        }

    }


    /**
     * Creates the dialog lazily; dismissProgressDialog nulls the field, so each show after a
     * dismiss builds a new dialog.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            createProgressDialog();
        }
        progressDialog.show();
    }

    /**
     * Not cancelable, so Back does not close it and only dismissProgressDialog removes it.
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this.getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.Please_Wait));
        progressDialog.setCancelable(false);
        // Swallow the search key while the dialog is showing
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Other keys return false and keep their default handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });
    }

    /**
     * Does nothing unless the dialog exists and is showing. An IllegalArgumentException from
     * closing it is ignored, and the field is cleared so the next show recreates the dialog.
     */
    private void dismissProgressDialog(Message msg) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.hide();
                progressDialog.cancel();
                progressDialog.dismiss();
            } catch(IllegalArgumentException ex) {}
            progressDialog = null;
        }

    }

    /**
     * Reads contents and position from the fragment when it runs; execute must be given the tapped
     * file's path as its only argument.
     */
    protected class PlayContentTask extends AsyncTask<String, Void, PlayerError> {
        /**
         * Set only when the background call threw; onPostExecute reads it on the main thread after
         * doInBackground returns.
         */
        DropboxException error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        /**
         * Any DropboxException becomes INVALID_METADATA, and the exception is kept in error so the
         * message can be chosen later.
         */
        @Override
        protected PlayerError doInBackground(String... params) {
            PlayerError playerError;
            try {
                playerError = dropboxManager.playFromList(params[0],contents,position, controller.getZone());
            } catch (DropboxException e) {
                e.printStackTrace();
                playerError =  PlayerError.INVALID_METADATA;
                error = e;
            }
            return playerError;
        }

        /**
         * dismissHandler is messaged before any early return, so the dialog closes on every
         * outcome.
         */
        @Override
        protected void onPostExecute(PlayerError result) {
            super.onPostExecute(result);
            dismissHandler.sendEmptyMessage(0);
            AppLog.log("dropbox in POST ==== >>> ", "  " + result);

            // A failure that ends after the screen was left or turned has no screen to show it on.
            if (!isAdded() && result != PlayerError.NO_ERROR) {
                return;
            }

            // Network-type codes show a connection-failure toast, and the unavailable-country and
            // bad-OAuth codes end silently. Any other code falls through with INVALID_METADATA to
            // errorHandler, which shows the temporarily-unavailable message.
            if ( error != null ) {
                if ( error.getErrorEnum() == DropboxErrorCode.DROPBOX_GATEWAY_TIMEOUT
                        || error.getErrorEnum() == DropboxErrorCode.DROPBOX_BAD_REQUEST
                        || error.getErrorEnum() == DropboxErrorCode.DROPBOX_NOT_FOUND
                        || error.getErrorEnum() == DropboxErrorCode.DROPBOX_SERVICE_UNAVAILABLE
                        || error.getErrorEnum() == DropboxErrorCode.NETWORK_TIMEOUT
                        || error.getErrorEnum() == DropboxErrorCode.COULDNOT_RESOLVE_HOST
                        || error.getErrorEnum() == DropboxErrorCode.NETWORK_ERROR) {
                    Toast.makeText(getActivity(),getString(R.string.Network_Connection_Failure), Toast.LENGTH_LONG).show();
                    return;
                } else if ( error.getErrorEnum() == DropboxErrorCode.PLAYFI_DROPBOX_UNAVAILABLE_COUNTRY
                        || error.getErrorEnum() == DropboxErrorCode.DROPBOX_BAD_OAUTH_REQUEST ) {
                    return;
                }
            }
            if ( result == PlayerError.NO_ERROR) {
                sendNowPlayingBroadcast();
            } else if (result == PlayerError.INVALID_URL) {
                return;
            } else {
                playError = result;
                errorHandler.sendEmptyMessage(0);
            }
        }

    }

    /**
     * Redraws the list from the adapter's current data; does nothing before createAdapter has run.
     */
    private void refreshAdapter(final Message msg) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes refreshHandler and 1000L to a PollingThread started only once; messages that reach
     * refreshHandler call refreshAdapter.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (nowPlayingThread == null) {
            nowPlayingThread = new PollingThread(refreshHandler,
                    1000L,
                    "DropboxTrackNowPlayingFragmentThread");
            nowPlayingThread.start();
        }
    }

    /**
     * Stops polling and clears the field, so a later onResume on the same instance would start a
     * new thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (nowPlayingThread != null) {
            nowPlayingThread.stopPolling();
            nowPlayingThread = null;
        }
    }

    /**
     * Static with a weak reference, so pending messages do not hold the fragment; a message
     * arriving after the fragment is collected is ignored.
     */
    static class DismissDialogHandler extends Handler {
        private final WeakReference<DropboxMainMenuFragment> fragmentRef;

        DismissDialogHandler(DropboxMainMenuFragment fragment) {
            this.fragmentRef = new WeakReference<DropboxMainMenuFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            DropboxMainMenuFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.dismissProgressDialog(msg);
            }
        }
    }

    /**
     * Same weak-reference pattern, used for list redraws posted to refreshHandler.
     */
    private static class AdapterRefreshHandler extends Handler {
        private final WeakReference<DropboxMainMenuFragment> fragmentRef;

        private AdapterRefreshHandler(DropboxMainMenuFragment fragment) {
            this.fragmentRef = new WeakReference<DropboxMainMenuFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final DropboxMainMenuFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.refreshAdapter(msg);
            }
        }
    }

    /**
     * Loads the whole folder at path in one request and reports it as the last page.
     */
    private class BrowseFolderTask extends DefaultPriorityAsyncTask {

        private Metadata metadata;
        private int offset;
        private int pageSize;

        BrowseFolderTask(int offset, int pageSize) {
            this.offset = offset;
            this.pageSize = pageSize;
        }

        /**
         * Runs on the background thread. It returns SUCCESS with metadata set, or the exception's
         * error code with metadata left as it was (null for a new task).
         */
        protected DropboxErrorCode fetchMetadata(Void... params) {
            DropboxErrorCode errorCode = DropboxErrorCode.SUCCESS;
            try {
                metadata = dropboxManager.getMetadata(path);
            } catch (DropboxException e) {
                e.printStackTrace();
                errorCode = e.getErrorEnum();
            }

            return errorCode;
        }

        /**
         * Runs on the main thread; success sends the metadata with NoMoreData true, and failure
         * sends only the error code.
         */
        protected void broadcastResult(DropboxErrorCode errorCode) {
            if (errorCode == DropboxErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", metadata);
                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchMetadata((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            broadcastResult((DropboxErrorCode) result);
        }
    }
}
