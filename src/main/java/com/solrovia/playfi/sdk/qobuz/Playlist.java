/*
 * Carries one playlist's details as plain fields set one by one, plus an optional page of its
 * tracks and a nested owner record. Its cover art is a list of addresses rather than an Image. So
 * getAlbumArtURI ignores the size it is asked for and returns the first address.
 */
package com.solrovia.playfi.sdk.qobuz;

import java.io.Serializable;

/**
 * A Qobuz playlist, with a page of its tracks when asked for.
 */
public class Playlist implements Serializable {

    private int playlistId;
    private String name;
    private String description;
    private Owner owner;
    private boolean isPublic;
    private boolean collaborative;
    /**
     * The track total as given for the playlist; it is a separate field from trackDataSet, which
     * may hold one page or be null.
     */
    private int tracksCount;
    private int duration;
    private String[] images;
    /**
     * Stays null until setTrackDataSet is called; nothing in this class fills it from the other
     * fields.
     */
    private TrackDataSet trackDataSet;

    public int getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(int playlistId) {
        this.playlistId = playlistId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean isCollaborative() {
        return collaborative;
    }

    public void setCollaborative(boolean collaborative) {
        this.collaborative = collaborative;
    }

    public int getTracksCount() {
        return tracksCount;
    }

    public void setTracksCount(int tracksCount) {
        this.tracksCount = tracksCount;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** Covers of the playlist's first albums. */
    public String[] getImages() {
        return images;
    }

    public void setImages(String[] images) {
        this.images = images;
    }

    public TrackDataSet getTrackDataSet() {
        return trackDataSet;
    }

    public void setTrackDataSet(TrackDataSet trackDataSet) {
        this.trackDataSet = trackDataSet;
    }

    /** The first cover, or null (the covers come in one size). */
    public String getAlbumArtURI(Image.ImageSize size) {
        // The size argument is not used: an array [a, b] gives a for every size, and a null or
        // empty array gives null, so callers must handle a missing cover.
        return images == null || images.length == 0 ? null : images[0];
    }

    /** The user a playlist belongs to. */
    public static class Owner implements Serializable {

        private final long id;
        private final String name;

        /**
         * Both fields are final and set only here; toString gives just the name.
         */
        public Owner(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
