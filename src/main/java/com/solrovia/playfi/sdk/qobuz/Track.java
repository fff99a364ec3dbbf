/*
 * Models a track for the player: it extends MediaItem and answers its getters from its own fields,
 * taking artist, album and art from the nested Album and Artist objects. The artist comes from the
 * performer first, and from the album only when no performer is set. Album name, id and art come
 * only from the album, so a track without one reports null for them.
 */
package com.solrovia.playfi.sdk.qobuz;

import com.solrovia.playfi.sdk.controller.MediaItem;

/**
 * A Qobuz track, playable through the play queue; its album and performer give the names and art
 * the player shows.
 */
public class Track extends MediaItem {

    private long trackID;
    private String title;
    private int duration;
    private Album album;
    private Artist performer;
    private long purchasedAt;
    private long playlistTrackID;
    private int maximumBitDepth;
    /**
     * A double, so a fractional value is kept as is.
     */
    private double maximumSamplingRate;
    /**
     * Null until set; StreamingQuality.fromId maps an unknown format id to MP3.
     */
    private StreamingQuality streamingQuality;
    /**
     * Starts true; this class has no setter for it.
     */
    private boolean displayable = true;
    private int position;

    public long getTrackID() {
        return trackID;
    }

    public void setTrackID(long trackID) {
        this.trackID = trackID;
    }

    /**
     * Returns the same value as getTrackID, under the name it overrides.
     */
    @Override
    public long getTrackId() {
        return trackID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getSongName() {
        return title;
    }

    /** Length in seconds. */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public Artist getArtist() {
        return performer;
    }

    public void setArtist(Artist performer) {
        this.performer = performer;
    }

    public long getArtistID() {
        // Example: with no performer and an album whose artist id is 42, the result is 42; with
        // neither it is 0, so 0 means no artist is known.
        return performer != null ? performer.getArtistID() : album != null ? album.getArtistId() : 0;
    }

    @Override
    public String getArtistName() {
        // Same order as getArtistID, but null when neither a performer nor an album is set.
        return performer != null ? performer.getName() : album != null ? album.getArtistName() : null;
    }

    @Override
    public String getAlbumName() {
        return album == null ? null : album.getTitle();
    }

    @Override
    public String getAlbumId() {
        return album == null ? null : album.getAlbumId();
    }

    public String getAlbumArtURI(Image.ImageSize size) {
        return album == null ? null : album.getAlbumArtURI(size);
    }

    @Override
    public String getAlbumArtURI() {
        // The single art address the player asks for is the LARGE size of the album art.
        return getAlbumArtURI(Image.ImageSize.LARGE);
    }

    public long getPurchasedAt() {
        return purchasedAt;
    }

    public void setPurchasedAt(long purchasedAt) {
        this.purchasedAt = purchasedAt;
    }

    public long getPlaylistTrackID() {
        return playlistTrackID;
    }

    public void setPlaylistTrackID(long playlistTrackID) {
        this.playlistTrackID = playlistTrackID;
    }

    public int getMaximumBitDepth() {
        return maximumBitDepth;
    }

    public void setMaximumBitDepth(int maximumBitDepth) {
        this.maximumBitDepth = maximumBitDepth;
    }

    public double getMaximumSamplingRate() {
        return maximumSamplingRate;
    }

    public void setMaximumSamplingRate(double maximumSamplingRate) {
        this.maximumSamplingRate = maximumSamplingRate;
    }

    /** Whether the track may be shown and played. */
    public boolean isDisplayable() {
        return displayable;
    }

    /** The track's place in the list it was loaded with. */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public StreamingQuality getStreamingQuality() {
        return streamingQuality;
    }

    public void setStreamingQuality(StreamingQuality streamingQuality) {
        this.streamingQuality = streamingQuality;
    }
}
