/*
 * Loads a station for playback on the active zone in the background, after broadcasting the
 * now-playing loading screen. A failed ApiException code produces either a toast plus a broadcast
 * that pops the loading screen or, for four codes, a hand-off to ErrorHandler with the current
 * zone. On success nothing is broadcast here, and on every outcome the listener is called last.
 */
package com.solrovia.playfi.pandora.ui.tasks;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.pandora.PandoraErrorMessages;
import com.solrovia.playfi.pandora.ui.callback.StationPlaybackListener;
import com.solrovia.playfi.sdk.config.ApiException;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.config.ErrorHandler;
import com.solrovia.playfi.sdk.config.PandoraPlaylist;
import com.solrovia.playfi.sdk.config.ResultCode;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.widget.PriorityAsyncTask;

import java.lang.ref.WeakReference;

/**
 * Task used to load a Pandora station for playback.
 */

public class LoadStationTask extends PriorityAsyncTask<PandoraPlaylist, Void, ResultCode> {

    private final LocalBroadcastManager broadcastManager;

    private final StationPlaybackListener callback;

    /**
     * Set only when playFromStation returns normally, so it stays null after a failure. That
     * null is still passed to the listener.
     */
    private PlayerError playerResult;

    /**
     * Weak so the task does not keep the context alive; the toast is skipped if it has been
     * collected.
     */
    private final WeakReference<Context> contextRef;

    public LoadStationTask(Context context, LocalBroadcastManager manager, StationPlaybackListener listener) {
        broadcastManager = manager;
        callback = listener;
        contextRef = new WeakReference<Context>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Intent loadingIntent = new Intent();
        loadingIntent.setAction("com.solrovia.playfi.pandora.now_playing_loading_fragment");
        broadcastManager.sendBroadcast(loadingIntent);
    }

    @Override
    protected ResultCode doInBackground(PandoraPlaylist... args) {

        try {
            // Only the first argument is used, so the task must be executed with at least one
            // playlist.
            playerResult = ControllerManager.getInstance().playFromStation(args[0],
                    ApplicationSingleton.getInstance().getActiveZone());
        } catch (ApiException e) {
            e.printStackTrace();
            return e.getResultCode();
        }

        return ResultCode.SUCCESS;
    }

    @Override
    protected void onPostExecute(ResultCode resultCode) {
        // The listener call after the branches runs for success and failure alike.
        super.onPostExecute(resultCode);

        if(resultCode != ResultCode.SUCCESS){
            // Unlike AddVarietyTask, MAINTENANCE_MODE is not excluded here, so it gets a toast and
            // a pop.
            if (resultCode != ResultCode.CONNECTION_TIMEOUT &&
                    resultCode != ResultCode.LICENSING_RESTRICTIONS &&
                    resultCode != ResultCode.USER_NOT_ACTIVE &&
                    resultCode != ResultCode.ERROR_DEVICE_DISABLED){

                Context c = contextRef.get();
                if(c != null)
                    Toast.makeText(c, PandoraErrorMessages.messages.get(resultCode.getCode()), Toast.LENGTH_SHORT).show();

                // If there was an error loading the station, pop the now playing loading fragment.
                Intent popIntent = new Intent("com.solrovia.playfi.pandora.pop_now_playing_loading_fragment");
                // Sent only in this branch; codes routed to ErrorHandler do not send this pop
                // broadcast.
                broadcastManager.sendBroadcast(popIntent);
            }
            else{
                ErrorHandler.getInstance().reportError(resultCode, ControllerManager.getInstance().getCurrentZone());
            }
        }

        // Hand the player result to the listener
        if(callback != null)
            callback.onStationLoaded(playerResult);
    }

    @Override
    protected int getPriority() {
        return 4;
    }
}
