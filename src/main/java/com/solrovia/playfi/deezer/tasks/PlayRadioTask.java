/*
 * Starts Deezer playback on the active zone on a background thread, choosing artist radio, a given
 * radio, or the favorite tracks. onPreExecute broadcasts a progress action, and onPostExecute
 * broadcasts either a now-playing action chosen by the same artist-then-radio order or a failure
 * action with error detail. The optional refresh callback runs after both outcomes.
 * broadcastManager must be non-null because every stage uses it without a check.
 */
package com.solrovia.playfi.deezer.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.deezer.ui.DeezerActivity;
import com.solrovia.playfi.deezer.ui.DeezerArtistEvents.Refreshable;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.deezer.Artist;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.deezer.Radio;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.widget.PriorityAsyncTask;

public class PlayRadioTask extends PriorityAsyncTask<Integer, Void, PlayerError> {
    private final DeezerService deezerManager = DeezerService.getInstance();
    private final ApplicationSingleton appRoot = ApplicationSingleton.getInstance();
    private final LocalBroadcastManager broadcastManager;
    private final Refreshable callback;
    private Radio radio;
    private Artist artist;
    /**
     * Set only in the catch block; it decides which failure extra onPostExecute sends.
     */
    private DeezerException lastException;

    /**
     * Runs on the main thread before doInBackground, so listeners learn that playback is starting
     * before any result.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        //send broadcast that we are starting radio playback
        Intent progress = new Intent();
        progress.setAction("com.solrovia.playfi.deezer.now_playing_progress_fragment");
        broadcastManager.sendBroadcast(progress);
    }

    public PlayRadioTask(final Radio radio,
                         final Artist artist,
                         final LocalBroadcastManager broadcastManager,
                         final Refreshable callback) {
        this.broadcastManager = broadcastManager;
        this.radio = radio;
        this.artist = artist;
        this.callback = callback;
    }

    /**
     * params are ignored. Artist takes precedence over radio, and with neither the favorite tracks
     * are played.
     */
    @Override
    protected PlayerError doInBackground(Integer... params) {
        PlayerError result;
        try {
            ZoneLayout arranger = appRoot.getActiveZone();
            if (artist != null) {
                // An artist without radio is reported through the same catch path as service
                // errors, so the failure broadcast carries the ARTIST_NO_RADIO exception.
                if (!artist.isArtistRadioAvailable()) {
                    throw new DeezerException(DeezerErrorCode.PLAYFI_DEEZER_ARTIST_NO_RADIO);
                }
                result = deezerManager.playArtist(artist, arranger);
            } else {
                if (radio != null) {
                    result = deezerManager.playRadio(radio, arranger);
                } else {
                    result = deezerManager.playFavoriteTracks(arranger);
                }
            }
        } catch (DeezerException e) {
            e.printStackTrace();
            lastException = e;
            // ERROR_IN_CHECKTYPE marks a caught exception, and the detail travels in
            // lastException.
            result = PlayerError.ERROR_IN_CHECKTYPE;
        }
        return result;
    }

    @Override
    protected void onPostExecute(PlayerError result) {
        super.onPostExecute(result);
        if (result == PlayerError.NO_ERROR) {
            Intent success = new Intent();
            // The default action covers the favorite-tracks branch, where both artist and radio
            // are null.
            String fragStr = "com.solrovia.playfi.deezer.now_playing_user_fragment";
            if (artist != null) {
                fragStr = "com.solrovia.playfi.deezer.now_playing_artist_fragment";
            } else if (radio != null) {
                fragStr = "com.solrovia.playfi.deezer.now_playing_radio_fragment";
            }
            success.setAction(fragStr);
            success.putExtra("cancellable", true);
            broadcastManager.sendBroadcast(success);
        } else {
            //send broadcast that we failed to start radio playback
            Intent fail = new Intent();
            fail.setAction("com.solrovia.playfi.deezer.now_playing_failure");
            // When an exception was caught, the exception itself goes under "error_code_enum";
            // otherwise the player error is mapped to a message id under "error_code".
            if (lastException != null) {
                Log.i("DEEZER", "onPostExecute: ERROR ENUM : " + lastException.getErrorEnum());
                fail.putExtra("error_code_enum", lastException);
            } else {
                fail.putExtra("error_code", DeezerActivity.getPlaybackErrorMessageId(result));
            }
            broadcastManager.sendBroadcast(fail);
        }
        // Called after success and failure alike.
        if (callback != null) {
            callback.refresh();
        }
    }

    @Override
    protected int getPriority() {
        return 4;
    }
}
