/*
 * Serializable bean holding one episode's metadata, airing, expiry and UI state, filled through
 * setters and read through getters with no derived values except isLiveDerived.
 * SiriusXmFavoriteDataSource copies a subset of these fields into SQLite rows and rebuilds
 * episodes from them. The boxed Boolean fields start as null until set, while nowPlaying and
 * selected are primitives that start as false. airTime, firstRun, thumbnailUrl and expired have
 * setters but no getters here.
 */
package com.solrovia.playfi.sdk.siriusxm;

import java.io.Serializable;
import java.util.GregorianCalendar;

public class SiriusXmEpisode implements Serializable {

    private String name;
    private String subtitle;
    private String description;
    private String id;
    private String programId;
    /**
     * Starts at 0 rather than null, but setEpisodeNumber(null) can still make getEpisodeNumber
     * return null.
     */
    private Long episodeNumber = 0L;
    private GregorianCalendar airTime;
    private long duration;
    private String channelId;
    /**
     * Null until setSpecial is called, and getSpecial returns it unchanged, so a caller that
     * unboxes it (as the data source does when saving) needs it set first.
     */
    private Boolean special;
    private Boolean firstRun;
    /**
     * Primitive field behind a boxed getter and setter, so getNowPlaying never returns null.
     */
    private boolean nowPlaying;
    private String showId;
    private String baseUrl;
    /**
     * Remaining days, hours and minutes are stored separately as given and never combined or
     * normalized here, so 90 minutes stays 90 rather than becoming 1 hour 30.
     */
    private long remainingDays;
    private long remainingHours;
    private long remainingMinutes;
    private String imageUrl;
    private String accessControlId;
    private String airedDate;
    private boolean selected;
    private String guid;
    private String artBaseUrl;
    private String thumbnailUrl;
    /**
     * Read back through getAvailableUntil rather than a getter named after the field.
     */
    private long expireDate;
    private Boolean expired;
    /**
     * Null until set; isLiveDerived reads null as false.
     */
    private Boolean liveDerived;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getEpisodeNumber() {
        return this.episodeNumber;
    }

    public void setEpisodeNumber(Long episodeNumber) {
        this.episodeNumber = episodeNumber;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getChannelId() {
        return this.channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setAirTime(GregorianCalendar airTime) {
        this.airTime = airTime;
    }

    public String getShowId() {
        return showId;
    }

    public void setShowId(String showId) {
        this.showId = showId;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getNowPlaying() {
        return this.nowPlaying;
    }

    public void setFirstRun(Boolean bFirstRun) {
        this.firstRun = bFirstRun;
    }

    public Boolean getSpecial() {
        return this.special;
    }

    public void setSpecial(Boolean special) {
        this.special = special;
    }

    /**
     * The Boolean argument is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setNowPlaying(Boolean nowPlaying) {
        this.nowPlaying = nowPlaying;
    }

    public String getAccessControlId() {
        return this.accessControlId;
    }

    public void setAccessControlId(String accessControlId) {
        this.accessControlId = accessControlId;
    }

    public String getProgramId() {
        return this.programId;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public long getRemainingDays() {
        return remainingDays;
    }

    public void setRemainingDays(long days) {
        this.remainingDays = days;
    }

    public long getRemainingHours() {
        return remainingHours;
    }

    public void setRemainingHours(long remainingHours) {
        this.remainingHours = remainingHours;
    }

    public long getRemainingMinutes() {
        return remainingMinutes;
    }

    public void setRemainingMinutes(long remainingMinutes) {
        this.remainingMinutes = remainingMinutes;
    }

    public String getAiredDate() {
        return airedDate;
    }

    public void setAiredDate(String airedDate) {
        this.airedDate = airedDate;
    }

    public boolean getSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getDuration() {
        return duration;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getArtBaseUrl() {
        return artBaseUrl;
    }

    public void setArtBaseUrl(String artBaseUrl) {
        this.artBaseUrl = artBaseUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /** When the episode stops being offered (epoch milliseconds; 0 when it has no fixed end). */
    public long getAvailableUntil() {
        return expireDate;
    }

    public void setExpireDate(long expireDate) {
        this.expireDate = expireDate;
    }

    /** Minutes of playing time an episode without a fixed end stays available. */
    public long getAvailabilityMinutes() {
        // Returns the same field as getRemainingMinutes, so setRemainingMinutes changes both
        // results.
        return remainingMinutes;
    }

    public void setExpired(Boolean expired) {
        this.expired = expired;
    }

    /** True for an episode built from a live channel's current show. */
    public boolean isLiveDerived() {
        // Checking for null first means an unset flag gives false instead of failing on unboxing.
        return liveDerived != null && liveDerived;
    }

    public void setLiveDerived(Boolean liveDerived) {
        this.liveDerived = liveDerived;
    }
}
