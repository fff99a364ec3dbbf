package com.solrovia.playfi.mediabrowser.listener;

/**
 * Notified after a PlayTrackTask finishes, whether or not playback started.
 */
public interface CompletionListener {

	/** Called once the play request has finished */
	void onPlaybackFinished();
	
}
