package com.solrovia.playfi.dlna.playback;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.dlna.ui.DlnaMainActivity;
import com.solrovia.playfi.dlna.ui.callback.Refreshable;
import com.solrovia.playfi.sdk.dlna.DlnaException;
import com.solrovia.playfi.sdk.dlna.DlnaManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.PriorityAsyncTask;

/**
 * This class extends {@link PriorityAsyncTask} and is used to resume playback. If there is an error in the process, the
 * error is sent to the {@link #onPlaybackResult(PlayerTypes.PlayerError)} to share with any observers via the Broadcast
 * Manager or notify the user of the error.
 */
public class ResumePlaybackTask extends PriorityAsyncTask
{

    /**
     * DlnaManager used to resume playback.
     */
    private DlnaManager dlnaManager;

    /**
     * BroadcastManager used to send relevant notifications to observers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The {@link Refreshable} to notify that some data is being refreshed.
     */
    private Refreshable listener;

    /**
     * Holds last {@link DlnaException}.
     */
    private DlnaException lastException;

    /**
     * ApplicationSingleton for getting the active zone.
     */
    private ApplicationSingleton appController;

    /**
     * Constructor for ResumePlaybackTask.
     * @param broadcastManager BroadcastManager used to send relevant notifications to observers.
     * @param listener The {@link Refreshable} to notify that some data is being refreshed.
     */
    public ResumePlaybackTask(LocalBroadcastManager broadcastManager, Refreshable listener)
    {
        // Unlike PlayItemsTask, no loading broadcast is sent before this task runs.
        dlnaManager = DlnaManager.getInstance();
        appController = ApplicationSingleton.getInstance();

        this.broadcastManager = broadcastManager;
        this.listener = listener;
    }

    @Override
    protected int getPriority()
    {
        return 4;
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        // resumePlayback ignores the values, but the cast still needs a real Integer[];
        // NowPlayingFragment passes an empty one.
        return resumePlayback((Integer[]) params);
    }

    @Override
    protected void onPostExecute(Object o)
    {
        onPlaybackResult((PlayerTypes.PlayerError) o);
    }

    /**
     * Method used to resume playback on the active zone.
     * @param params Not used.
     * @return The result of playback.
     */
    protected PlayerTypes.PlayerError resumePlayback(Integer... params)
    {
        PlayerTypes.PlayerError result;
        try
        {
            // The active zone is read at run time, not at construction.
            result = dlnaManager.playZone(appController.getActiveZone());
        }
        catch(DlnaException e)
        {
            e.printStackTrace();
            lastException = e;
            // Forces the failure branch in onPlaybackResult, which then reports the stored
            // exception.
            result = PlayerTypes.PlayerError.ERROR_IN_CHECKTYPE;
        }
        return result;
    }

    /**
     * Called after playback is resumed with success/failure of the process.
     * @param result A {@link PlayerTypes.PlayerError} indicating the success/failure of resuming playback.
     */
    protected void onPlaybackResult(PlayerTypes.PlayerError result)
    {
        // Keeps the base post-execute step, since onPostExecute is overridden to call this
        // method.
        super.onPostExecute(result);

        // Only a failure is broadcast
        if (result != PlayerTypes.PlayerError.NO_ERROR)
        {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.dlna.now_playing_failure");
            // An exception, when present, is sent instead of the string resource for the result,
            // never both.
            if(lastException!=null)
            {
                intent.putExtra("error_code_enum", lastException);
            }
            else
            {
                intent.putExtra("error_code", DlnaMainActivity.errorToStringResId(result));
            }
            broadcastManager.sendBroadcast(intent);
        }

        //Notify the listener that something is being refreshed.
        if (listener != null) listener.refresh();
    }
}
