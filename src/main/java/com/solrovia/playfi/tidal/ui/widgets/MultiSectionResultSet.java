/*
 * Holds the six sections of a multi-section screen, filled through named setters and the
 * addResultSet overloads. Several of these write the same field, so whichever call comes last for
 * a field wins. getItemCount adds up whatever sections are set.
 */
package com.solrovia.playfi.tidal.ui.widgets;

import com.solrovia.playfi.sdk.tidal.AlbumResultSet;
import com.solrovia.playfi.sdk.tidal.ArtistResultSet;
import com.solrovia.playfi.sdk.tidal.PlaylistResultSet;
import com.solrovia.playfi.sdk.tidal.TrackResultSet;

import java.io.Serializable;

/**
 * The sections of a multi-section screen: one result set for each kind of content it shows
 * (null where the screen has no such section).
 */
public class MultiSectionResultSet implements Serializable {

    TrackResultSet trackResults;
    AlbumResultSet albumResults;
    /**
     * Written only by setEpSingleResults.
     */
    AlbumResultSet epSinglesResults;
    /**
     * Written only by setCompilationResults, under a different name.
     */
    AlbumResultSet appearsOnResults;
    PlaylistResultSet playlistResults;
    ArtistResultSet artistResults;

    public TrackResultSet getTrackResults() {
        return trackResults;
    }

    public void setTrackResults(TrackResultSet trackResults) {
        this.trackResults = trackResults;
    }

    public void setAlbumResults(AlbumResultSet albumResults) {
        this.albumResults = albumResults;
    }

    public void setEpSingleResults(AlbumResultSet epSinglesResults) {
        this.epSinglesResults = epSinglesResults;
    }

    /**
     * Compilations are stored in appearsOnResults, and getItemCount counts them from there.
     */
    public void setCompilationResults(AlbumResultSet compilationResults) {
        this.appearsOnResults = compilationResults;
    }

    /**
     * Same effect as setTrackResults and addResultSet(TrackResultSet); all three replace
     * trackResults.
     */
    public void setTracks(TrackResultSet tracks) {
        setTrackResults(tracks);
    }

    public void setAlbums(AlbumResultSet albums) {
        setAlbumResults(albums);
    }

    public void setPlaylists(PlaylistResultSet playlists) {
        this.playlistResults = playlists;
    }

    /**
     * The overload is chosen by the argument's static type. The track, album and playlist
     * overloads delegate to the setters, while the artist overload sets its field directly.
     */
    public void addResultSet(TrackResultSet tracks) {
        setTrackResults(tracks);
    }

    public void addResultSet(AlbumResultSet albums) {
        setAlbumResults(albums);
    }

    public void addResultSet(PlaylistResultSet playlists) {
        setPlaylists(playlists);
    }

    public void addResultSet(ArtistResultSet artists) {
        this.artistResults = artists;
    }

    /**
     * The number of items in all sections together.
     */
    public int getItemCount() {
        // A null section, or a section whose array is null, adds nothing, so an empty holder
        // returns 0.
        int count = 0;
        if (trackResults != null && trackResults.getTracks() != null) {
            count += trackResults.getTracks().length;
        }
        // The three album sections are summed by one loop over a temporary array. Example: 12
        // tracks, 4 albums, epSinglesResults null, 3 appears-on albums, an empty playlist array
        // and no artists give 12 + 4 + 0 + 3 + 0 + 0 = 19.
        for (AlbumResultSet albums : new AlbumResultSet[]{albumResults, epSinglesResults, appearsOnResults}) {
            if (albums != null && albums.getAlbums() != null) {
                count += albums.getAlbums().length;
            }
        }
        if (playlistResults != null && playlistResults.getPlaylists() != null) {
            count += playlistResults.getPlaylists().length;
        }
        if (artistResults != null && artistResults.getArtists() != null) {
            count += artistResults.getArtists().length;
        }
        return count;
    }
}
