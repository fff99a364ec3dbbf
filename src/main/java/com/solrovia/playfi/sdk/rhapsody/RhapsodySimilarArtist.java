/*
 * Sorts the artists related to one artist into four lists by relation, as Gson fills them from the
 * web API's similar-artists answer for one artist id.
 */
package com.solrovia.playfi.sdk.rhapsody;

import java.io.Serializable;

/**
 * The artists related to one artist, by relation.
 */
public class RhapsodySimilarArtist implements Serializable {
    /**
     * Each list starts empty, so a relation the answer leaves out reads as no artists rather than
     * null.
     */
    private RhapsodyArtist[] contemporaries = new RhapsodyArtist[0];
    private RhapsodyArtist[] followers = new RhapsodyArtist[0];
    private RhapsodyArtist[] influencers = new RhapsodyArtist[0];
    private RhapsodyArtist[] related = new RhapsodyArtist[0];

    public RhapsodyArtist[] getContemporaries() {
        return contemporaries;
    }

    public RhapsodyArtist[] getFollowers() {
        return followers;
    }

    public RhapsodyArtist[] getInfluencers() {
        return influencers;
    }

    public RhapsodyArtist[] getRelated() {
        return related;
    }
}
