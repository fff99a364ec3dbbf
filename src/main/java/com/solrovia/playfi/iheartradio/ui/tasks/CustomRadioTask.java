/*
 * Creates a custom radio station for an artist, starts it playing in the active zone and reports
 * the outcome by local broadcast. onPreExecute broadcasts the loading action, doInBackground runs
 * fetchStation on a worker thread, and onPostExecute passes its result to broadcastResult.
 * broadcastResult sends a success or failure action and then notifies the optional callback.
 * fetchStation and broadcastResult share the error field, which takes precedence over the result
 * code when a failure is described.
 */
package com.solrovia.playfi.iheartradio.ui.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.iheartradio.ui.IHeartRadioActivity;
import com.solrovia.playfi.sdk.iheartradio.CustomRadioInfo;
import com.solrovia.playfi.sdk.iheartradio.CustomStationBasedOn;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.iheartradio.PlaylistRequest;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.PriorityAsyncTask;

public class CustomRadioTask extends PriorityAsyncTask<Integer, Void, PlayerTypes.PlayerError> {

    private final LocalBroadcastManager broadcastManager;
    private final TaskCallback callback;
    private final CustomRadioMode mode;
    private final int artistId;
    private CustomStationBasedOn basedOn;
    private final ApplicationSingleton app;
    private final PlaylistRequest streamReason;
    private final int quality;
    /**
     * Set by fetchStation on the worker thread and read by broadcastResult on the main thread;
     * stays null when the failure is known only from the returned code.
     */
    private IHeartRadioException error;

    public CustomRadioTask(LocalBroadcastManager broadcastManager, TaskCallback callback,
                           CustomRadioMode mode, int artistId, CustomStationBasedOn basedOn,
                           PlaylistRequest streamReason, int quality) {
        this.broadcastManager = broadcastManager;
        // Looked up at construction so fetchStation can read the active zone when it later starts
        // playback.
        app = ApplicationSingleton.getInstance();
        this.callback = callback;
        this.mode = mode;
        this.artistId = artistId;
        this.basedOn = basedOn;
        this.streamReason = streamReason;
        this.quality = quality;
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
        return fetchStation(request);
    }

    @Override
    protected void onPostExecute(PlayerTypes.PlayerError result) {
        broadcastResult(result);
    }

    protected PlayerTypes.PlayerError fetchStation(Integer... request) {
        // Default outcome: it stays ERROR_IN_CHECKTYPE when the server reports errors, returns no
        // station info, throws, or the mode is GET, so each of those paths ends in the failure
        // broadcast.
        PlayerTypes.PlayerError result = PlayerTypes.PlayerError.ERROR_IN_CHECKTYPE;
        IHeartRadioManager2 service = IHeartRadioManager2.getInstance();
        try {
            switch (mode) {
                case ADD:
                    // basedOn is sent as its ordinal, so this request depends on the declaration
                    // order of CustomStationBasedOn.
                    final CustomRadioInfo customRadioInfo = service.createCustomRadio(artistId, basedOn.ordinal(), false);
                    if (customRadioInfo != null && customRadioInfo.getErrors() != null
                            && customRadioInfo.getErrors().length > 0) {
                        error = new IHeartRadioException();
                        // Only the first reported error's code is kept, and the break skips
                        // playback, leaving the default result.
                        error.setErrorEnum(customRadioInfo.getErrors()[0].getCode());
                        break;
                    }
                    if (customRadioInfo != null) {
                        // For track-based stations, the artistId given to the constructor is also
                        // recorded as the seed artist before playback.
                        if (basedOn == CustomStationBasedOn.CUSTOM_TRACK) {
                            customRadioInfo.setSeedArtistId(artistId);
                        }
                        customRadioInfo.setStartStreamReason(streamReason);
                        result = service.playCustomRadio(customRadioInfo, quality, app.getActiveZone());
                    }
                    break;
                case GET:
                    break;
            }
        } catch (IHeartRadioException e) {
            e.printStackTrace();
            error = e;
        }
        return result;
    }

    protected void broadcastResult(PlayerTypes.PlayerError result) {
        // Runs the superclass's post-execute step before any broadcast is sent.
        super.onPostExecute(result);
        if (result == PlayerTypes.PlayerError.NO_ERROR) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.iheartradio.now_playing_custom_radio_fragment");
            broadcastManager.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.iheartradio.now_playing_failure");
            if (error != null) {
                // A stored exception takes precedence over the code. For example, a server error
                // from createCustomRadio sends the exception, while a null station info sends the
                // message resource id for ERROR_IN_CHECKTYPE.
                intent.putExtra("error_code_enum", error);
            } else {
                intent.putExtra("com.solrovia.playfi.iheartradio.error_code", IHeartRadioActivity.getErrorMessageResId(result));
            }
            broadcastManager.sendBroadcast(intent);
        }

        // The callback runs after either broadcast has been sent.
        if (callback != null) {
            callback.onTaskFinished();
        }
    }

    @Override
    protected int getPriority() {
        return 5;
    }

    public enum CustomRadioMode {
        ADD,
        GET,
    }

}
