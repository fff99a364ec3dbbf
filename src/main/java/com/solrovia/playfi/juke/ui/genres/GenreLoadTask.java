/*
 * Loads the full details of one selected genre in the background and reports the result by local
 * broadcast. onPreExecute announces loading. doInBackground resolves the genre's catalog:genre
 * link and fetches a GenreDataSet. onPostExecute sends either a success broadcast carrying that
 * data set or a failure broadcast carrying the error code, then calls the completion listener.
 */
package com.solrovia.playfi.juke.ui.genres;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.juke.ui.callbacks.CompleteCallback;
import com.solrovia.playfi.sdk.juke.Genre;
import com.solrovia.playfi.sdk.juke.GenreDataSet;
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;

class GenreLoadTask extends DefaultPriorityAsyncTask<Void, Void, JukeErrorCode> {

    private final Genre genre;
    private final LocalBroadcastManager broadcastManager;
    private final CompleteCallback listener;

    /**
     * Written on the background thread by loadGenre and read afterwards by deliverResult. It stays
     * null if the fetch throws.
     */
    private GenreDataSet genreDetails;

    public GenreLoadTask(Genre genre,
                         LocalBroadcastManager broadcastManager,
                         CompleteCallback listener) {
        this.genre = genre;
        this.broadcastManager = broadcastManager;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Sent before the background work starts, so a receiver can show a loading state while the
        // fetch runs.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.juke.loading_fragment");
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected JukeErrorCode doInBackground(Void... voids) {
        return loadGenre(voids);
    }

    @Override
    protected void onPostExecute(JukeErrorCode code) {
        deliverResult(code);
    }

    protected JukeErrorCode loadGenre(Void... params) {
        JukeErrorCode result = JukeErrorCode.SUCCESS;

        try {

            String link = JukeLinks.findHref(genre.getLinks(), null, "catalog:genre");

            genreDetails = JukeService.getInstance().getGenres(link);
        } catch (JukeException e) {
            // Only a JukeException is turned into an error code. Any other exception escapes
            // doInBackground.
            result = e.getErrorEnum();
        }
        return result;
    }

    protected void deliverResult(JukeErrorCode result) {

        super.onPostExecute(result);
        // A null data set is treated as a failure even when the code is SUCCESS. In that case
        // SUCCESS is the code sent in the failure intent.
        if (result == JukeErrorCode.SUCCESS && null != genreDetails) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.juke.suggested_and_albums_fragment");
            intent.putExtra("com.solrovia.playfi.juke.extra.genre_object", genreDetails);
            broadcastManager.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.loading");
            intent.putExtra("error_code_enum", result);
            broadcastManager.sendBroadcast(intent);
        }

        // Called after either broadcast. GenresFragment uses this to clear its details task so a
        // new selection can start.
        if( null != listener ) {
            listener.onComplete();
        }
    }
}
