/*
 * The single hook that playback tasks call at the end of onPostExecute, after either outcome.
 */
package com.solrovia.playfi.siriusxm.tasks;

public interface PlaybackCallback {
    public void onPlaybackFinished();
}
