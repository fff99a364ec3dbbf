/*
 * Loads an artist from a Juke URL as a background task. On success it opens the artist screen
 * through the shared playback manager and then calls the optional CompleteCallback; on failure it
 * broadcasts a loading intent carrying the error code.
 */
package com.solrovia.playfi.juke.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.juke.ui.callbacks.CompleteCallback;
import com.solrovia.playfi.sdk.juke.Artist;
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;

import java.io.Serializable;

public class LoadArtistTask extends DefaultPriorityAsyncTask<Void, Void, JukeErrorCode> implements Serializable {

    private final String artistUrl;
    private Artist artist;
    private final CompleteCallback listener;
    private final Context context;
    private final LocalBroadcastManager broadcastManager;

    public LoadArtistTask(String artistUrl, CompleteCallback callback, Context context, LocalBroadcastManager manager) {
        this.artistUrl = artistUrl;
        this.listener = callback;
        this.context = context;
        // Falls back to the context's LocalBroadcastManager when none is passed; the same manager
        // is handed to openArtistFragment and used for the error broadcast.
        if(manager != null) {
            broadcastManager = manager;
        }
        else {
            broadcastManager = LocalBroadcastManager.getInstance(context);
        }
    }

    @Override
    protected JukeErrorCode doInBackground(Void... params) {
        JukeErrorCode error = JukeErrorCode.SUCCESS;

        try {
            // artist is set only if getArtist returns without throwing; on an exception it stays
            // null and the code is no longer SUCCESS.
            artist = JukeService.getInstance().getArtist(artistUrl);
        } catch (JukeException e) {
            error = e.getErrorEnum();
        }

        return error;
    }

    @Override
    protected void onPostExecute(JukeErrorCode errorCode) {
        onLoadResult(errorCode);
    }

    protected void onLoadResult(JukeErrorCode errorCode) {
        super.onPostExecute(errorCode);

        // The manager lookup uses the application context, and the callback runs only after the
        // artist screen has been requested.
        if(errorCode == JukeErrorCode.SUCCESS) {
            // Start loading artist fragment.
            JukeManager.getInstance().getPlaybackManager(context.getApplicationContext()).openArtistFragment(artist.getName(), artist.getLinks(), broadcastManager);

            if(listener != null) {
                listener.onComplete();
            }
        } else {
            // Error occurred while loading.
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.solrovia.playfi.loading");
            // The enum goes in as a Serializable extra under error_code_enum, and the callback is
            // not called on failure.
            errorIntent.putExtra("error_code_enum", errorCode);
            broadcastManager.sendBroadcast(errorIntent);
        }
    }
}
