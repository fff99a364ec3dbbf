/*
 * Starts playback of one entry from a list of TuneIn children on the active zone in the
 * background, and reports the outcome by local broadcast. onPreExecute broadcasts a loading
 * action, loadStation calls TuneInController.play with the list and index, and onLoadFinished
 * turns the resulting PlayerError into a station, podcast or failure action before calling the
 * optional listener.
 */
package com.solrovia.playfi.tunein.loader;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.tunein.Child;
import com.solrovia.playfi.sdk.tunein.TuneInController;
import com.solrovia.playfi.sdk.tunein.TuneInException;
import com.solrovia.playfi.tunein.callback.TaskCompleteListener;
import com.solrovia.playfi.tunein.ui.GuideIdRegistry;
import com.solrovia.playfi.tunein.ui.TuneInActivity;

import java.util.List;

public class StationLoadTask extends AsyncTask {

    private final TaskCompleteListener listener;
    private final String contentType;
    private final LocalBroadcastManager broadcastManager;
    private final List<Child> children;
    private final int index;

    /**
     * Set only when play throws; written in the background and read in onLoadFinished, where it
     * decides which failure extra is sent.
     */
    private TuneInException lastError;

    public StationLoadTask(List<Child> children, String contentType, int index, TaskCompleteListener listener, LocalBroadcastManager broadcastManager) {
        this.children = children;
        this.contentType = contentType;
        this.index = index;
        this.listener = listener;
        this.broadcastManager = broadcastManager;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Intent loadingIntent = new Intent();
        loadingIntent.setAction("com.solrovia.playfi.tunein.launch_now_playing_loading");
        broadcastManager.sendBroadcast(loadingIntent);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadStation(params);
    }

    protected PlayerTypes.PlayerError loadStation(Object... params) {
        PlayerTypes.PlayerError error;
        try {
            error = TuneInController.getInstance().play(children, index, ApplicationSingleton.getInstance().getActiveZone());
        } catch (TuneInException ex) {
            ex.printStackTrace();
            // A thrown TuneInException becomes ERROR_IN_CHECKTYPE, but the failure broadcast then
            // carries the exception itself rather than that code's string id.
            error = PlayerTypes.PlayerError.ERROR_IN_CHECKTYPE;
            lastError = ex;
        }
        return error;
    }

    @Override
    protected void onPostExecute(Object o) {
        // The raw AsyncTask hands back an Object, so the PlayerError returned by loadStation is
        // cast back here.
        onLoadFinished((PlayerTypes.PlayerError)o);
    }

    protected void onLoadFinished(PlayerTypes.PlayerError error) {
        super.onPostExecute(error);

        Intent intent = new Intent();
        if (error == PlayerTypes.PlayerError.NO_ERROR) {
            // Each successful start marks the recent fragment for refresh.
            GuideIdRegistry.getInstance().addId("com.solrovia.playfi.tunein.recent_fragment");
            // contentType must be non-null here. Any type other than Topic or AudioClip, e.g.
            // Station, opens the station now playing screen; those two open the podcast one.
            if (!contentType.equals("Topic")
                    &&  !contentType.equals("AudioClip")) {
                intent.setAction("com.solrovia.playfi.tunein.launch_now_playing_station");
            } else {
                intent.setAction("com.solrovia.playfi.tunein.launch_now_playing_podcast");
            }
        } else {
            intent.setAction("com.solrovia.playfi.tunein.now_playing_failure");
            if(lastError != null) {
                intent.putExtra("com.solrovia.playfi.tunein.extras.error_code_enum", lastError);
            } else {
                intent.putExtra("com.solrovia.playfi.tunein.extras.error_code", TuneInActivity.getErrorStringId(error));
            }
        }
        broadcastManager.sendBroadcast(intent);

        // Called after the broadcast, on success and failure alike.
        if(listener != null) {
            listener.onComplete();
        }
    }
}
