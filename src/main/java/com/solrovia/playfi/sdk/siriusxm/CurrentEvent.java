/*
 * Holds what a channel plays now. The setters are package-private so only SDK code fills it, while
 * screens read artist, song, episode and image through the public getters.
 */
package com.solrovia.playfi.sdk.siriusxm;

import java.io.Serializable;

/**
 * What a channel plays now: artist, song, the program (its episode) and the logo shown for it.
 */
public class CurrentEvent implements Serializable {

    private Artist2 artist;
    private ProgramInfo program;
    private String description;
    private SongInfo song;
    private String logoUrl;

    /**
     * Channel.getSeekInfo reads the artist and song names with no null check, so an event handed
     * to a Channel needs both set.
     */
    public Artist2 getArtist() {
        return artist;
    }

    void setArtist(Artist2 artist) {
        this.artist = artist;
    }

    void setProgram(ProgramInfo program) {
        this.program = program;
    }

    /**
     * Returns the program, not an EpisodeInfo; Channel reads the show title and description
     * through it.
     */
    public ProgramInfo getEpisode() {
        return program;
    }

    void setDescription(String description) {
        this.description = description;
    }

    public SongInfo getSong() {
        return song;
    }

    void setSong(SongInfo song) {
        this.song = song;
    }

    void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    /**
     * Returns the logo URL; Channel.getLogoUrl uses it in place of the channel's own image
     * whenever an event is set and the row has no artwork.
     */
    public String getImageUrl() {
        return logoUrl;
    }
}
