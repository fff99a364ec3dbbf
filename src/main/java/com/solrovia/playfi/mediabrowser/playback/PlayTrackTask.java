package com.solrovia.playfi.mediabrowser.playback;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.mediabrowser.listener.CompletionListener;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.core.MediaCategory;
import com.solrovia.playfi.sdk.core.QueueManager;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.Random;

/**
 * Starts playback of a track list on the active zone, then broadcasts a now-playing or failure
 * intent and notifies the listener.
 */
public class PlayTrackTask extends PriorityAsyncTask {

	private final ArrayList<MediaItem> tracks;

	private final boolean shuffle;

	private final boolean playDirect;

	private final MediaCategory playbackSource;

	private final LocalBroadcastManager broadcastManager;

	private final CompletionListener callback;

	/**
	 * Creates a new PlayTrackTask
	 * 
	 * @param tracks
	 *            List of tracks
	 * @param callback
	 *            Completion listener
	 * @param shuffle
	 *            if true up to 10 tracks will be attempted to be played
	 *            shuffled
	 * @param playbackSource
	 *            The category of playback. Not used when playDirect is true.
	 * @param playDirect
	 *            if true, the index is played in the queue, otherwise the
	 *            supplied queue is played
	 * @param broadcastManager
	 *            The broadcast manager to send broadcasts
	 */
	public PlayTrackTask(ArrayList<MediaItem> tracks, CompletionListener callback, boolean shuffle, MediaCategory playbackSource,
						 boolean playDirect, LocalBroadcastManager broadcastManager) {
		this.tracks = tracks;
		this.shuffle = shuffle;
		this.playDirect = playDirect;
		this.playbackSource = playbackSource;
		this.broadcastManager = broadcastManager;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// For an ordered queue the module is set before playback starts. Shuffled playback sets it
		// only after a successful start, and direct play keeps the current queue's module.
		if(!shuffle && !playDirect) {
			QueueManager.getInstance().setModule(playbackSource);
		}

		// Start listening for Error intents
		Intent intent = new Intent();
		intent.setAction("com.solrovia.playfi.mediabrowser.register_play_error_callback");
		broadcastManager.sendBroadcast(intent);

		// Load the Now Playing loading fragment
		Intent loadingIntent = new Intent();
		loadingIntent.setAction("com.solrovia.playfi.mediabrowser.nowplaying_loading_fragment");
		broadcastManager.sendBroadcast(loadingIntent);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// params must be an Integer array. Index 0 holds the track position, which is unused when
		// shuffling.
		Integer[] integers = (Integer[]) params;

		return playTrack(integers);
	}

	@Override
	protected void onPostExecute(Object result) {
		PlayerError success = (PlayerError) result;

		onPlayResult(success);
	}

	/**
	 *
	 * @param integers   integers[0] = index of the track to play (not used when shuffling)
	 */
	protected PlayerError playTrack(Integer... integers) {
		PlayerError success;

		try {

			if(playDirect) {
				// Play the given index of the current queue
				success = QueueManager.getInstance().playIndex(integers[0], ApplicationSingleton.getInstance().getActiveZone());
			} else {
				if (shuffle) {
					int attempts = 0;
					Random rand = new Random(System.nanoTime());
					// Shuffling needs a non-empty list, because nextInt(0) throws; that exception
					// is caught below.
					int index = rand.nextInt(tracks.size());

					// Makes up to 10 attempts, each from a fresh random start index, and the same
					// index may come up again.
					do {
						attempts++;

						AppLog.d("PlayTrackTask", "startShuffledTrack attempt " + attempts + ", position "
								+ index);

						success = QueueManager.getInstance().setQueue(tracks, index, ApplicationSingleton.getInstance().getActiveZone());

						index = rand.nextInt(tracks.size());

					} while (success != PlayerError.NO_ERROR && attempts < 10);
				} else {
					success = QueueManager.getInstance().setQueue(tracks, integers[0], ApplicationSingleton.getInstance().getActiveZone());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including an empty params array in the non-shuffle paths, is reported
			// as this error.
			success = PlayerError.ERROR_IN_CHECKTYPE;
		}

    	return success;
	}

	protected void onPlayResult(PlayerError success) {
		super.onPostExecute(success);

		if (success == PlayerError.NO_ERROR) {

			// Shuffle enables both modes. Otherwise only the first mode is enabled, and only when
			// the queue has a next track.
			if (shuffle && !playDirect) {
				QueueManager.getInstance().setModule(playbackSource);
				QueueManager.getInstance().setModes(true, true);
			} else if (QueueManager.getInstance().hasNext()) {
				QueueManager.getInstance().setModes(true, false);
			}

			Intent nowPlayingIntent = new Intent();
			nowPlayingIntent.setAction("com.solrovia.playfi.mediabrowser.now_playing_fragment");
			broadcastManager.sendBroadcast(nowPlayingIntent);

		} else if (!shuffle) {

			Intent failedIntent = new Intent();
			failedIntent.setAction("com.solrovia.playfi.mediabrowser.nowplaying_failure");
			failedIntent.putExtra("com.solrovia.playfi.mediabrowser.file_format_error", success);
			broadcastManager.sendBroadcast(failedIntent);

		}

		// Runs after both success and failure; a null callback is allowed.
		if(callback != null) {
			callback.onPlaybackFinished();
		}
	}

	@Override
	protected int getPriority() {
		return 4;
	}
}
