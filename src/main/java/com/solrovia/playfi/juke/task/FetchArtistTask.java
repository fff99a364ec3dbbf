/*
 * Loads what is needed to open an artist from a single album. It follows the album's
 * catalog:artist link to the related albums data set, then replaces that set's albums with just
 * the given album. On success, onFetchComplete broadcasts the data set locally.
 */
package com.solrovia.playfi.juke.task;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.sdk.juke.Album;
import com.solrovia.playfi.sdk.juke.AlbumDataSet;
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;

/**
 * Task to fetch the bare minimum to navigate to an Artist, just the Artist data from the Album
 * object.
 */
public class FetchArtistTask extends DefaultPriorityAsyncTask<Void, Integer, JukeErrorCode> {

    private final LocalBroadcastManager broadcastManager;
    private AlbumDataSet albumDataSet;
    private final Album album;

    public FetchArtistTask(LocalBroadcastManager broadcastManager, Album album) {
        this.broadcastManager = broadcastManager;
        this.album = album;
    }

    @Override
    protected JukeErrorCode doInBackground(Void... params) {
        JukeErrorCode result = JukeErrorCode.SUCCESS;
        // Resolved before the try block, so it runs on the background thread but outside the
        // JukeException handling.
        String relatedUrl = JukeLinks.findHref(album.getLinks(), album.getLinkTemplates(), "catalog:artist");
        try {
            albumDataSet = JukeService.getInstance().getRelatedAlbums(relatedUrl);
            // The fetched set keeps its other data, but its album list becomes a one-element array
            // holding the source album.
            albumDataSet.setAlbums(new Album[]{album});
        } catch (JukeException e) {
            e.printStackTrace();
            // If getRelatedAlbums throws, albumDataSet stays null and the error code replaces
            // SUCCESS, so no broadcast is sent.
            result = e.getErrorEnum();
        }
        return result;
    }

    @Override
    protected void onPostExecute(JukeErrorCode jukeErrorCode) {
        onFetchComplete(jukeErrorCode);
    }

    protected void onFetchComplete(JukeErrorCode result){
        if (result == JukeErrorCode.SUCCESS && albumDataSet != null){
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.solrovia.playfi.juke.artist_fetch_success");
            broadcastIntent.putExtra("com.solrovia.playfi.juke.extra.album_data_set", albumDataSet);
            // broadcastManager is used without a null check here, so the constructor must receive
            // a non-null one.
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
