/*
 * Plays the tracks of the first album or first artist in an array and queues the rest. The
 * constructor picks album or artist mode from the array's runtime type. doInBackground fetches the
 * first item's tracks, its favorite tracks when shuffle is set and its catalog tracks otherwise,
 * and starts them on the active zone. On success, onTracksLoaded hands up to 49 of the remaining
 * items to the service's saveObjects and sends the tracks now-playing broadcast; on failure it
 * sends the failure broadcast. In both cases it then runs the optional callback.
 */
package com.solrovia.playfi.juke.task;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.juke.ui.JukeActivity;
import com.solrovia.playfi.juke.ui.callbacks.CompleteCallback;
import com.solrovia.playfi.sdk.juke.Album;
import com.solrovia.playfi.sdk.juke.Artist;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.Link;
import com.solrovia.playfi.sdk.juke.Track;
import com.solrovia.playfi.sdk.juke.TrackDataSet;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Async task for playing album or artist tracks.
 */
public class PlayTracksTask extends PriorityAsyncTask<Integer, Integer, PlayerError> {

    private final LocalBroadcastManager broadcastManager;
    private final CompleteCallback callback;
    private final boolean shuffle;
    /**
     * True for Album[] input and false for Artist[]; after either branch, exactly one of albums
     * and artists is non-null.
     */
    private boolean albumMode;
    private Album[] albums;
    private Artist[] artists;
    private JukeException error;

    public PlayTracksTask(Object[] objectArray, LocalBroadcastManager broadcastManager,
                          CompleteCallback callback, boolean shuffle){
        this.broadcastManager = broadcastManager;
        this.callback = callback;
        this.shuffle = shuffle;

        // instanceof tests the array's runtime type, so an Object[] that only holds Artist
        // elements matches neither branch.
        if (objectArray instanceof Artist[]){
            albumMode = false;
            artists = (Artist[]) objectArray;
            albums = null;
        }
        else if (objectArray instanceof Album[]){
            albumMode = true;
            albums = (Album[]) objectArray;
            artists = null;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Intent broadcast = new Intent();
        broadcast.setAction("com.solrovia.playfi.juke.nowplaying_loading_fragment");
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected PlayerError doInBackground(Integer... params) {

        PlayerError playTrackError;
        try {
            JukeService jukeService = JukeService.getInstance();
            List<Track> tracks = new ArrayList<>();

            TrackDataSet tracksDataSet;
            if(albumMode) {
                // Only the first element is played now, so the array needs at least one element.
                Album album = albums[0];
                if (shuffle){
                    // Shuffle mode plays the user's favorite tracks of this album through
                    // getTracks.
                    String favoriteTracksLink = JukeLinks.findHref(
                            album.getLinks(),
                            album.getLinkTemplates(),
                            "user:favorite-tracks-by-album");
                    tracksDataSet = jukeService.getTracks(favoriteTracksLink);
                } else {
                    // Without shuffle, the whole album comes from its catalog:album link through
                    // getRelatedTracks.
                    String albumLink = JukeLinks.findHref(album.getLinks(), album.getLinkTemplates(), "catalog:album");
                    tracksDataSet = jukeService.getRelatedTracks(albumLink);

                    //Add link to the track list
                    if (tracksDataSet != null && tracksDataSet.getTracks() != null){
                        // One Link with rel catalog:album and the album href is shared by every
                        // returned track, so each track carries a link back to its album.
                        Link albumLinkObject = new Link();
                        albumLinkObject.setHref(albumLink);
                        albumLinkObject.setRel("catalog:album");

                        for (Track track : tracksDataSet.getTracks()){
                            ArrayList<Link> links = new ArrayList<>();
                            // Track links are an array, so they are copied into a list, extended
                            // by one and written back: a track with 2 links ends up with 3.
                            links.addAll(Arrays.asList(track.getLinks()));
                            links.add(albumLinkObject);
                            track.setLinks(links.toArray(new Link[links.size()]));
                        }
                    }
                }
            } else {
                Artist artist = artists[0];
                if (shuffle){
                    // Artist links are resolved without link templates, so null is passed for
                    // them.
                    String favoriteTracksLink = JukeLinks.findHref(
                            artist.getLinks(),
                            null,
                            "user:favorite-tracks-by-artist");
                    tracksDataSet = jukeService.getArtistTracks(
                            favoriteTracksLink);
                } else {
                    tracksDataSet = jukeService.getRelatedTracks(
                            JukeLinks.findHref(artist.getLinks(), null,
                                    "catalog:artist-tracks"));
                }
            }

            // A null data set or null track array leaves the list empty, and startPlaylist is
            // still called with it.
            if (tracksDataSet != null && tracksDataSet.getTracks() != null) {
                tracks.addAll(Arrays.asList(tracksDataSet.getTracks()));
            }

            // Playback begins at index 0 of the fetched list.
            playTrackError = JukeService.getInstance().startPlaylist(tracks, 0,
                    ApplicationSingleton.getInstance().getActiveZone(), true);
        } catch (JukeException e) {

            e.printStackTrace();

            //Stash the error to report to user
            error = e;
            // A code other than NO_ERROR, so onTracksLoaded sends the stashed exception in the
            // failure broadcast.
            playTrackError = PlayerError.ERROR_IN_CHECKTYPE;
        }

        return playTrackError;
    }

    @Override
    protected void onPostExecute(PlayerError playerError) {
        onTracksLoaded(playerError);
    }

    protected void onTracksLoaded(PlayerError error){

        super.onPostExecute(error);

        if(error == PlayerError.NO_ERROR) {

            // Queues the items after the first, in the order of the input array.
            if(albumMode) {
                //Remove first item from array
                Album[] remainingAlbums;
                //If the length of remaining albums is over the limit, just take the next 49 albums
                if (albums.length > 50) {
                    // At most 49 items are kept: 120 albums keep indexes 1..49; 50 albums also
                    // give 49, through the else branch; 10 give 9; a single album gives an empty
                    // array.
                    remainingAlbums = new Album[49];
                    System.arraycopy(albums, 1, remainingAlbums, 0, 49);
                } else {
                    remainingAlbums = new Album[albums.length - 1];
                    System.arraycopy(albums, 1, remainingAlbums, 0, albums.length - 1);
                }
                // The shuffle flag goes to saveObjects along with the queued albums.
                JukeService.getInstance().saveObjects(remainingAlbums, shuffle);
            }else{
                Artist[] remainingArtists;
               //If the length of remaining artists is over the limit, just take the next 49 artists
                if (artists.length > 50) {
                    // Same cap as for albums: 60 artists keep indexes 1..49, and 5 keep 1..4.
                    remainingArtists = new Artist[49];
                    System.arraycopy(artists, 1, remainingArtists, 0, 49);
                } else {
                    remainingArtists = new Artist[artists.length - 1];
                    System.arraycopy(artists, 1, remainingArtists, 0, artists.length - 1);
                }
                JukeService.getInstance().saveObjects(remainingArtists, shuffle);
            }

            Intent broadcast = new Intent();
            broadcast.setAction("com.solrovia.playfi.juke.now_playing_tracks_fragment");
            broadcast.putExtra("cancellable", true);
            // The now-playing screen is marked cancellable, with the same extra the other playback
            // tasks send.
            broadcastManager.sendBroadcast(broadcast);
        }else{
            Intent broadcast = new Intent();
            broadcast.setAction("com.solrovia.playfi.juke.now_playing_failure");
            if(this.error != null) {
                // A stashed exception takes precedence; otherwise the player error is mapped to a
                // string resource id.
                broadcast.putExtra("error_code_enum", this.error);
            } else {
                broadcast.putExtra("error_code", JukeActivity.fileFormatErrorToStringId(error));
            }
            broadcastManager.sendBroadcast(broadcast);
        }

        if(callback != null) {
            // Runs after either broadcast whenever a callback was supplied.
            callback.onComplete();
        }
    }

    @Override
    protected int getPriority() {
        // Same priority value as the other playback tasks.
        return 4;
    }
}
