package com.solrovia.playfi.sdk.config;

import java.io.Serializable;

/**
 * A Pandora station (or a search result or header row shown like one): its id and token, name,
 * art, seed artists, what the listener may do with it, and the skips counted against it this hour.
 * Two stations are equal when their station ids are.
 */
public class PandoraPlaylist implements Serializable {

    private String stationId;
    private String token;
    private String name;
    private String artUrl;
    private String[] artistNames = new String[0];
    private int skipCount;
    private boolean addVariety;
    private boolean deletable;
    private boolean renamable;
    private boolean shared;
    private boolean shuffle;
    private boolean sectionHeader;

    public String getStationId() {
        return stationId;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArtUrl() {
        return artUrl;
    }

    public void setArtUrl(String artUrl) {
        this.artUrl = artUrl;
    }

    public String[] getArtistNames() {
        return artistNames;
    }

    public void setArtistNames(String[] artistNames) {
        this.artistNames = artistNames;
    }

    public int getSkipCount() {
        return skipCount;
    }

    public void setSkipCount(int skipCount) {
        this.skipCount = skipCount;
    }

    public boolean canAddVariety() {
        return addVariety;
    }

    public boolean canDelete() {
        return deletable;
    }

    public boolean canRename() {
        return renamable;
    }

    /** What the listener may do with the station: add variety, delete it, rename it. */
    void setAllowed(boolean addVariety, boolean deletable, boolean renamable) {
        this.addVariety = addVariety;
        this.deletable = deletable;
        this.renamable = renamable;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public boolean isSectionHeader() {
        return sectionHeader;
    }

    public void markAsHeader() {
        this.sectionHeader = true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PandoraPlaylist && stationId != null && stationId.equals(((PandoraPlaylist) other).stationId);
    }

    @Override
    public int hashCode() {
        return stationId != null ? stationId.hashCode() : 0;
    }
}
