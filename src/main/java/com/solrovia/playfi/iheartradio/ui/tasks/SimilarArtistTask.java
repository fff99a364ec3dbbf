/*
 * Looks up an artist by id and broadcasts a short subtitle of up to three related artist names,
 * tagged with that id. doInBackground calls fetchArtists, which stores the fetched data set in a
 * field. onPostExecute passes the result code to broadcastResult, which reads that field to build
 * the subtitle. Tasks are compared by artist id alone.
 */
package com.solrovia.playfi.iheartradio.ui.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.sdk.iheartradio.ArtistDataSet;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;

import java.io.Serializable;

/**
 * Asynctask which gets all similar artist info for artist with passed in artistID
 */
public class SimilarArtistTask extends DefaultPriorityAsyncTask<Void, Void, IHeartRadioErrorCode> implements Serializable {

    private LocalBroadcastManager broadcastManager;
    private final long artistId;
    private ArtistDataSet artists;   //holds result of IHR api call

    public SimilarArtistTask(LocalBroadcastManager broadcastManager, long artistId) {
        this.broadcastManager = broadcastManager;
        this.artistId = artistId;
    }

    @Override
    protected IHeartRadioErrorCode doInBackground(Void... request) {
        return fetchArtists(request);
    }

    @Override
    protected void onPostExecute(IHeartRadioErrorCode result) {
        broadcastResult(result);
    }

    /**
     * Method responsible for getting the similar artists of the artist id
     *
     * @param request unused
     * @return IHeartRadioErrorCode from request for result handling
     */
    protected IHeartRadioErrorCode fetchArtists(Void... request) {
        IHeartRadioErrorCode result = IHeartRadioErrorCode.SUCCESS;
        try {
            artists = IHeartRadioManager2.getInstance().fetchArtist(artistId);
        } catch (IHeartRadioException e) {
            // On failure the error enum comes from the exception, and artists stays null.
            result = e.getIHeartRadioErrorEnum();
        }
        return result;
    }

    /**
     * Method for broadcasting the required information for updating the UI
     *
     * @param result IHeartRadioErrorCode result of operation
     */
    protected void broadcastResult(IHeartRadioErrorCode result) {

        StringBuilder builder = new StringBuilder();
        if (result == IHeartRadioErrorCode.SUCCESS) {
            // Length is zero when the call failed or returned no artist array, which gives an
            // empty subtitle.
            final int length = (artists != null && artists.getArtists() != null) ? artists.getArtists().length : 0;
            if (length > 0) {
                for (int i = 0; i < length && i < 3; i++) {
                    builder.append(artists.getArtists()[i].getArtistName()).append(", ");
                }
                // Removes the trailing separator: with five artists A to E, the loop appends "A,
                // B, C, " and this step leaves "A, B, C".
                builder.delete(builder.length() - 2, builder.length());
            }
        }

        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.iheart.similar_artist_update");
        intent.putExtra("com.solrovia.playfi.iheartradio.list_item_subtitle", builder.toString());
        // The artist id goes out as a long extra with every broadcast, even when the subtitle is
        // empty.
        intent.putExtra("com.solrovia.playfi.iheartradio.content_id", artistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public boolean equals(Object o) {
        // Two tasks for the same artist id are equal whatever their broadcast manager or fetched
        // data.
        return o instanceof SimilarArtistTask
                && this.artistId == ((SimilarArtistTask) o).artistId;
    }

    @Override
    public int hashCode() {
        // Keeps only the low 32 bits of the long id, so 4294967297 hashes to 1. Equal ids still
        // give equal hashes, as equals requires.
        return (int) artistId;
    }

}
