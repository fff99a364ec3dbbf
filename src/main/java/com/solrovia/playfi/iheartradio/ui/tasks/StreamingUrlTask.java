package com.solrovia.playfi.iheartradio.ui.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.iheartradio.ui.IHeartRadioActivity;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.iheartradio.StreamingUrlInfo;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.PriorityAsyncTask;

/**
 * @class StreamingUrlTask
 * Class responsible for obtaining and starting tracks of a streaming url asynchronously
 */
public class StreamingUrlTask extends PriorityAsyncTask<Integer, Void, PlayerTypes.PlayerError> {

    private final IHeartRadioManager2 service = IHeartRadioManager2.getInstance();
    private final ApplicationSingleton app = ApplicationSingleton.getInstance();
    private final LocalBroadcastManager broadcastManager;
    private final TaskCallback callback;
    private final StreamingUrlInfo streamingUrl;
    private IHeartRadioException error;
    private final boolean forceRefresh;

    /**
     * Constructor.
     *
     * @param streamingUrl     The streaming url to get tracks for.
     * @param broadcastManager The broadcastManager through which to send local broadcasts.
     * @param callback         The callback to report back to.
     * @param forceRefresh     Whether this streaming url should be force refreshed.
     */
    public StreamingUrlTask(StreamingUrlInfo streamingUrl, LocalBroadcastManager broadcastManager,
                            TaskCallback callback, boolean forceRefresh) {
        this.broadcastManager = broadcastManager;
        this.callback = callback;
        this.streamingUrl = streamingUrl;
        this.forceRefresh = forceRefresh;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.iheartradio.now_playing_loading_fragment");
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected PlayerTypes.PlayerError doInBackground(Integer... request) {
        return fetchStream(request);
    }

    @Override
    protected void onPostExecute(PlayerTypes.PlayerError result) {
        broadcastResult(result);
    }

    /**
     * Method responsible for obtaining tracks using the streaming url.
     *
     * @param request The starting index to retrieve tracks.
     * @return Player error representing result of streaming url load.
     */
    protected PlayerTypes.PlayerError fetchStream(Integer... request) {
        PlayerTypes.PlayerError result = PlayerTypes.PlayerError.ERROR_IN_CHECKTYPE;
        // The first argument is required. Executing with no arguments throws
        // ArrayIndexOutOfBoundsException, and a null element fails on unboxing. Both happen on the
        // background thread.
        int startingIndex = request[0];
        try {
            // The result stays ERROR_IN_CHECKTYPE only if this call throws.
            result = service.playPlaylist(streamingUrl, startingIndex, forceRefresh, app.getActiveZone());
        } catch (IHeartRadioException e) {
            e.printStackTrace();
            // Stored so that the failure broadcast carries the exception instead of a message
            // resource id.
            error = e;
        }
        return result;
    }

    /**
     * Method responsible for broadcasting result of Track load
     *
     * @param result Play Error.
     */
    protected void broadcastResult(PlayerTypes.PlayerError result) {
        super.onPostExecute(result);

        // One intent serves both outcomes; only its action and extras differ.
        Intent intent = new Intent();
        if (result == PlayerTypes.PlayerError.NO_ERROR) {
            intent.setAction("com.solrovia.playfi.iheartradio.now_playing_tracks_fragment");
        } else {
            intent.setAction("com.solrovia.playfi.iheartradio.now_playing_failure");
            // A stored exception takes precedence over the message id derived from the result
            // code.
            if (error != null) {
                intent.putExtra("error_code_enum", error);
            } else {
                intent.putExtra("com.solrovia.playfi.iheartradio.error_code", IHeartRadioActivity.getErrorMessageResId(result));
            }
        }
        broadcastManager.sendBroadcast(intent);
        // The callback runs after the broadcast, whatever the result.
        if (callback != null) {
            callback.onTaskFinished();
        }
    }

    @Override
    protected int getPriority() {
        return 5;
    }

}
