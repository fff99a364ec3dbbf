/*
 * Starts playback of a source's songs from a chosen track off the main thread and reports the
 * outcome through local broadcasts. Before it runs, it broadcasts a request for the progress
 * screen. The background step calls playSongs for the active zone, and a QQMusicException becomes
 * ERROR_IN_CHECKTYPE with the exception kept. On completion it broadcasts the now-playing or the
 * failure action, then notifies the listener.
 */
package com.solrovia.playfi.qqmusic.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.qqmusic.ui.QQMusicActivity;
import com.solrovia.playfi.qqmusic.ui.playback.PlaybackResultListener;
import com.solrovia.playfi.sdk.playback.Item2;
import com.solrovia.playfi.sdk.playback.LibraryManager;
import com.solrovia.playfi.sdk.playback.QQMusicException;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.widget.PriorityAsyncTask;

public class NowPlayingLoadTask extends PriorityAsyncTask {
    private ApplicationSingleton appConfig;
    private LibraryManager playerService;
    private LocalBroadcastManager broadcaster;
    private Item2 source;
    private PlaybackResultListener listener;
    /**
     * Set only on the background thread when playSongs throws, and read later in deliverStatus to
     * choose which failure extra is sent.
     */
    private QQMusicException lastException;

    @Override
    protected Object doInBackground(Object[] params) {
        // Params must be an Integer array whose first element is the start track index; any other
        // array type fails this cast.
        return loadNowPlaying((Integer[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverStatus((PlayerError) result);
    }

    public NowPlayingLoadTask(Item2 source, PlaybackResultListener listener, LocalBroadcastManager broadcaster) {
        super();
        this.appConfig = ApplicationSingleton.getInstance();
        this.playerService = LibraryManager.getInstance();
        this.source = source;
        this.listener = listener;
        this.broadcaster = broadcaster;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        /*
        Prior to running the task, send a broadcast to show the now playing progress fragment.
         */
        Intent i = new Intent();
        i.setAction("com.solrovia.playfi.qqmusic.nowplaying_progress_fragment");
        broadcaster.sendBroadcast(i);
    }

    protected PlayerError loadNowPlaying(Integer... params) {
        //Get Args
        int trackIndex = params[0];

        //Start playback from the given track
        PlayerError error;
        try {
            error = playerService.playSongs(source.getSongs(), trackIndex, appConfig.getActiveZone());
        } catch (QQMusicException e) {
            e.printStackTrace();
            lastException = e;
            error = PlayerError.ERROR_IN_CHECKTYPE;
        }

        return error;
    }

    protected void deliverStatus(PlayerError error) {
        // Reached from onPostExecute, so the base class's post-execute step runs before any
        // broadcast is sent.
        super.onPostExecute(error);

        if(error == PlayerError.NO_ERROR) {
			/*
			Send the broadcast to load the now playing screen.
			 */
            Intent i = new Intent();
            i.setAction("com.solrovia.playfi.qqmusic.now_playing_fragment");
            broadcaster.sendBroadcast(i);
        } else {
            //Send message that we failed to start the playlist.

            Intent i = new Intent();
            i.setAction("com.solrovia.playfi.qqmusic.now_playing_failure");
            // A caught exception is sent whole under error_code_enum. Otherwise, for example when
            // playSongs returns a failing PlayerError without throwing, the code is mapped to a
            // message resource id.
            if(lastException != null){
                i.putExtra("error_code_enum", lastException);
            }else {
                i.putExtra("error_code",
                        QQMusicActivity.getErrorMessageResource(error));
            }
            broadcaster.sendBroadcast(i);
        }

        //Notify the listener of the result
        if (listener != null) {
            // Runs after the broadcast for both success and failure; a null listener is allowed
            // and simply skipped.
            listener.onPlaybackResult(error);
        }
    }

    @Override
    protected int getPriority() {
        return 4;
    }
}
