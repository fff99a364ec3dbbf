package com.solrovia.playfi.dlna.playback;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.dlna.ui.DlnaMainActivity;
import com.solrovia.playfi.dlna.ui.callback.Refreshable;
import com.solrovia.playfi.sdk.dlna.DlnaException;
import com.solrovia.playfi.sdk.dlna.DlnaManager;
import com.solrovia.playfi.sdk.dlna.ItemId;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.PriorityAsyncTask;

/**
 * This class extends {@link PriorityAsyncTask} and is used to initiate playback of DLNA contents on the active zone. If
 * there is an error in the process, the error is sent to the {@link #onPlaybackResult(PlayerTypes.PlayerError)} to
 * share with any observers via the Broadcast Manager or notify the user of the error.
 */
public class PlayItemsTask extends PriorityAsyncTask
{

    /**
     * DlnaManager used to play items.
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
     * A list of the Item unique IDs to be played.
     */
    private ItemId[] itemIds;

    /**
     * Boolean the keep track of whether Now Playing should be popped from the backstack.
     */
    private boolean openQueue = false;

    /**
     * Holds last {@link DlnaException}.
     */
    private DlnaException lastException;

    /**
     * ApplicationSingleton for getting the active zone.
     */
    private ApplicationSingleton appController;

    /**
     * Constructor for PlayItemsTask.
     * @param itemIds A list of the Item unique IDs to be played.
     * @param broadcastManager BroadcastManager used to send relevant notifications to observers.
     * @param listener The {@link Refreshable} to notify that some data is being refreshed.
     * @param openQueue Whether Now Playing should be popped from the backstack.
     */
    public PlayItemsTask(ItemId[] itemIds, LocalBroadcastManager broadcastManager, Refreshable listener,
                         boolean openQueue)
    {
        // The manager and app singletons are taken once here; the active zone itself is read only
        // when the task runs.
        dlnaManager = DlnaManager.getInstance();
        appController = ApplicationSingleton.getInstance();

        this.itemIds = itemIds;
        this.broadcastManager = broadcastManager;
        this.listener = listener;
        this.openQueue = openQueue;
    }

    @Override
    protected int getPriority()
    {
        // Same priority value as ResumePlaybackTask, so neither playback task outranks the other.
        return 4;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        Intent intent = new Intent();
        // Sent before any background work and on every execution, even when playback later fails.
        intent.setAction("com.solrovia.playfi.dlna.now_playing_loading_fragment");
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        // The runtime array must really be an Integer[], not an Object[], or this cast throws
        // ClassCastException.
        return playItems((Integer[]) params);
    }

    @Override
    protected void onPostExecute(Object o)
    {
        // playItems always yields a PlayerError; a null one would fall into the failure branch of
        // onPlaybackResult.
        onPlaybackResult((PlayerTypes.PlayerError) o);
    }

    /**
     * Method used to initiate playback for items.
     * @param params The index of the {@link ItemId} we're to play first.
     * @return The result of playback.
     */
    protected PlayerTypes.PlayerError playItems(Integer... params)
    {
        // The first element is the start index into itemIds. An empty array throws, and a null
        // element fails on unboxing.
        int index = params[0];
        PlayerTypes.PlayerError result;
        try
        {
            // The zone is looked up now, so a zone change after construction is honoured.
            result = dlnaManager.playItems(itemIds, index, appController.getActiveZone());
        }
        catch(DlnaException e)
        {
            e.printStackTrace();
            lastException = e;
            // Maps the exception to a non-success value so onPlaybackResult takes the failure
            // branch; the stored exception is what gets reported.
            result = PlayerTypes.PlayerError.ERROR_IN_CHECKTYPE;
        }
        return result;
    }

    /**
     * Called after playback is initiated with success/failure of the process.
     * @param result A {@link PlayerTypes.PlayerError} indicating the success/failure of playback initiation.
     */
    protected void onPlaybackResult(PlayerTypes.PlayerError result)
    {
        // onPostExecute is overridden to call this method, so the base post-execute step has to
        // be invoked here.
        super.onPostExecute(result);

        // Send a different broadcast whether the operation succeeded or not
        if (result == PlayerTypes.PlayerError.NO_ERROR)
        {
            Intent intent = new Intent();
            // openQueue only chooses between the two success actions; it has no effect on failure.
            if (openQueue)
            {
                intent.setAction("com.solrovia.playfi.dlna.pop_now_playing_queue_transit_to_now_playing_fragment");
            }
            else
            {
                intent.setAction("com.solrovia.playfi.dlna.now_playing_fragment");
            }
            broadcastManager.sendBroadcast(intent);
        }
        else // There was an error
        {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.dlna.now_playing_failure");
            // A caught exception takes precedence over the result code, and only one of the two
            // extras is ever attached.
            if(lastException!=null)
            {
                // Throwable is Serializable, so the exception itself travels in the intent.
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
