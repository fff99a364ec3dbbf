/*
 * Turns a chosen station (Track2) or podcast episode into a playback request on the app's active
 * zone. It broadcasts a loading action before starting, then resolves the target through
 * VtunerFacade on a worker thread. Afterwards it broadcasts a now-playing action for a station or
 * a podcast, or a failure action carrying the error. When it finishes it calls its
 * RefreshListener, which PlaybackSession uses to mark itself free for the next request.
 */
package com.solrovia.playfi.vtuner.ui.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.vtuner.Podcast;
import com.solrovia.playfi.sdk.vtuner.PodcastInfo;
import com.solrovia.playfi.sdk.vtuner.Track2;
import com.solrovia.playfi.sdk.vtuner.VtunerException;
import com.solrovia.playfi.sdk.vtuner.VtunerFacade;
import com.solrovia.playfi.vtuner.ui.VtunerActivity;
import com.solrovia.playfi.vtuner.ui.refresh.RefreshListener;

public class PlaybackTask extends AsyncTask {
    /**
     * Set only when a facade call throws; onPlaybackResult then sends this exception instead of a
     * message id.
     */
    private VtunerException lastError;
    private final Podcast podcast;
    private final Object target;
    /**
     * Set on the worker thread, only in the podcast branch, and read in onPlaybackResult;
     * AsyncTask makes the write visible to onPostExecute.
     */
    private boolean isPodcast;
    private final LocalBroadcastManager broadcastManager;
    private final RefreshListener listener;

    public PlaybackTask(LocalBroadcastManager broadcastManager, RefreshListener listener, Object target, Podcast podcast) {
        this.target = target;
        this.podcast = podcast;
        this.listener = listener;
        this.broadcastManager = broadcastManager;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Intent loadingIntent = new Intent();
        // Sent on the UI thread before doInBackground starts.
        loadingIntent.setAction("com.solrovia.playfi.vtuner.launch_now_playing_loading");
        broadcastManager.sendBroadcast(loadingIntent);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return playInBackground(params);
    }

    protected PlayerTypes.PlayerError playInBackground(Object[] params) {
        try {
            // Resolve the target before requesting playback, when the facade reports it needs resolving.
            if (target instanceof Track2) {
                Track2 resolvedPlaylist = (Track2)target;
                // When isValid reports false, the unresolved Track2 is passed on as is.
                if(VtunerFacade.getInstance().isValid((Track2)target)) {
                    resolvedPlaylist = VtunerFacade.getInstance().resolveItem((Track2)target);
                }

                return VtunerFacade.getInstance().getPlaybackInfo(resolvedPlaylist, ApplicationSingleton.getInstance().getActiveZone());

            } else if (target instanceof PodcastInfo && podcast != null) {
                Podcast resolvedPodcast = podcast;
                // This branch needs both a PodcastInfo target and a non-null podcast; the
                // PodcastInfo goes to the facade alongside the resolved podcast.
                if(VtunerFacade.getInstance().isPlayable(podcast)) {
                    resolvedPodcast = VtunerFacade.getInstance().resolve(podcast);
                }

                // Set before the facade call; if that call throws, the result is
                // ERROR_IN_CHECKTYPE, so the flag is never consulted.
                isPodcast = true;
                return VtunerFacade.getInstance().getPlaybackInfoFor(resolvedPodcast, (PodcastInfo) target, ApplicationSingleton.getInstance().getActiveZone());
            }
        } catch (VtunerException e) {
            e.printStackTrace();
            lastError = e;
        }
        // Reached for a target of any other type, a PodcastInfo without a podcast, or a
        // VtunerException. For example, a null target fails both instanceof checks and ends here.
        return PlayerTypes.PlayerError.ERROR_IN_CHECKTYPE;
    }

    @Override
    protected void onPostExecute(Object result) {
        onPlaybackResult((PlayerTypes.PlayerError) result);
    }

    protected void onPlaybackResult(PlayerTypes.PlayerError result) {
        super.onPostExecute(result);
        Intent launchPlayIntent = new Intent();
        // Only NO_ERROR counts as success; any other PlayerError, including ERROR_IN_CHECKTYPE,
        // takes the failure branch.
        if (result == PlayerTypes.PlayerError.NO_ERROR) {
            if (isPodcast) {
                launchPlayIntent.setAction("com.solrovia.playfi.vtuner.launch_now_playing_podcast");
            } else {
                launchPlayIntent.setAction("com.solrovia.playfi.vtuner.launch_now_playing_station");
            }
        } else {
            launchPlayIntent.setAction("com.solrovia.playfi.vtuner.now_playing_failure");
            if (lastError != null) {
                // A caught exception takes precedence; otherwise VtunerActivity maps the
                // PlayerError to a message resource id.
                launchPlayIntent.putExtra("error_code_enum", lastError);
            } else {
                launchPlayIntent.putExtra("error_code", VtunerActivity.getPlayerErrorMessageId(result));
            }
        }
        broadcastManager.sendBroadcast(launchPlayIntent);
        // Reset state.
        if(listener != null) {
            listener.refresh();
        }
    }
}
