package com.solrovia.playfi.kkbox.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.kkbox.Channel;
import com.solrovia.playfi.sdk.kkbox.ErrorCode;
import com.solrovia.playfi.sdk.kkbox.KKBoxException;
import com.solrovia.playfi.sdk.kkbox.KKBoxManager;
import com.solrovia.playfi.sdk.kkbox.KKBoxTypes;

/**
 * Sets the KKBox channel and starts channel-mode playback in the active zone. Progress and outcome
 * go out as local broadcasts.
 */
public class ChannelLoadTask extends AsyncTask<Channel, Void, ErrorCode> {
    private final KKBoxManager sessionManager = KKBoxManager.getInstance();
    private final ApplicationSingleton appSettings = ApplicationSingleton.getInstance();
    private final LocalBroadcastManager broadcastManager;
    private final ChannelLoadListener listener;

    /**
     * Connects the channel and starts playback.
     *
     * @param pParams Parameter one is {@code Channel} object which contains the channel information.
     */
    @Override
    protected ErrorCode doInBackground(Channel... pParams) {
        return connectChannel(pParams);
    }

    /**
     * Creates a new instance of {@code ChannelLoadTask}.
     *
     * @param pBroadcastManager An instance of {@link LocalBroadcastManager broadcastManager}.
     * @param pLoadListener     An instance of {@link ChannelLoadListener loadListener}.
     */
    public ChannelLoadTask(LocalBroadcastManager pBroadcastManager, ChannelLoadListener pLoadListener) {
        broadcastManager = pBroadcastManager;
        listener = pLoadListener;
    }

    /**
     * Broadcasts the now playing loading action.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Sent on the main thread before any background work, so the loading screen appears first.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.kkbox.now_playing_loading_fragment");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Determines if the result of the load is an error or not, and starts the appropriate next action.
     *
     * @param pResult An error code, or {@link ErrorCode success}.
     */
    @Override
    protected void onPostExecute(ErrorCode pResult) {
        onChannelResult(pResult);
    }

    /**
     * Extracts the channel information from {@code pChannels}, and starts playback.
     *
     * @param pChannels Parameter one is an instance of {@code Channel}.
     * @return If unsuccessful it returns an error code, otherwise it returns {@link ErrorCode success}.
     */
    protected ErrorCode connectChannel(Channel... pChannels) {
        ErrorCode result;

        result = ErrorCode.SUCCESS;
        // Only the first channel is used. An empty argument array throws here.
        Channel channel = pChannels[0];

        // The channel is stored before play is attempted, so it stays set even when play fails.
        sessionManager.setChannel(channel);
        try {
            sessionManager.play(channel.getChannelId(), KKBoxTypes.PlaybackMode.CHANNEL_MODE, appSettings.getActiveZone());
        } catch (KKBoxException e) {
            e.printStackTrace();
            result = e.getErrorCode();
        }

        return result;
    }

    /**
     * Determines the appropriate system action based on the {@code pResult}, then notifies the listener.
     *
     * @param pResult If the load was successful, a system intent to show the now playing fragment is sent out.
     *                Otherwise, a failure intent with the channel failure notice is sent out.
     */
    protected void onChannelResult(ErrorCode pResult) {
        // The listener is notified after the result broadcast, on both success and failure.
        super.onPostExecute(pResult);

        if (pResult == ErrorCode.SUCCESS) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.kkbox.now_playing_fragment");
            intent.putExtra("cancellable", true);
            broadcastManager.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.kkbox.now_playing_failure");
            // Failures carry a fixed channel-failure notice rather than the specific KKBox error
            // code.
            intent.putExtra("error_code", "com.solrovia.playfi.kkbox.notice.channel_failure");
            broadcastManager.sendBroadcast(intent);
        }

        if (listener != null) {
            listener.onComplete();
        }
    }
}
