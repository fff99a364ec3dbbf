/*
 * Holds the optional action objects that a media item or node may carry, one field per kind of
 * action. Each field stays null until its setter is called. canPlay reads only the play action,
 * and toString prints every field.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

/**
 * Actions that can be performed with a MediaItem/Node
 * <p>
 * Class contains a reference to all the supported actions.
 */
public class Actions implements Serializable {
    private static final long serialVersionUID = 3161333907987314354L;

    /**
     * Any of these fields may be null when the item does not offer that action, and each getter
     * returns the stored reference as is.
     */
    private Browse mBrowse;
    private Play mPlay;
    private Share mShare;
    private Profile mProfile;
    private Embed mEmbed;
    private Follow mFollow;
    private Echo mEcho;
    private BrowseLocalRecents mBrowseLocalRecents;

    public Browse getBrowse() {
        return mBrowse;
    }

    public void setBrowse(Browse browse) {
        this.mBrowse = browse;
    }

    public Play getPlay() {
        return mPlay;
    }

    public void setPlay(Play play) {
        this.mPlay = play;
    }

    public Share getShare() {
        return mShare;
    }

    public void setShare(Share share) {
        this.mShare = share;
    }

    public Profile getProfile() {
        return mProfile;
    }

    public void setProfile(Profile profile) {
        this.mProfile = profile;
    }

    public Embed getEmbed() {
        return mEmbed;
    }

    public void setEmbed(Embed embed) {
        this.mEmbed = embed;
    }

    public Follow getFollow() {
        return mFollow;
    }

    public void setFollow(Follow follow) {
        this.mFollow = follow;
    }

    public Echo getEcho() {
        return mEcho;
    }

    public void setEcho(Echo echo) {
        this.mEcho = echo;
    }

    public BrowseLocalRecents getBrowseLocalRecents() {
        return mBrowseLocalRecents;
    }

    public void setBrowseLocalRecents(BrowseLocalRecents browseLocalRecents) {
        this.mBrowseLocalRecents = browseLocalRecents;
    }

    /**
     * Check to see if the current item is <strong>playable</strong>.
     *
     * @return <code>true</code> if the item is playable, <strong>false</strong> otherwise
     */
    public boolean canPlay() {
        // An item with no play action counts as not playable, so a null mPlay yields false instead
        // of throwing. Only isCanPlay on a present play action can make this true.
        if (mPlay != null && mPlay.isCanPlay()) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Nested action objects are printed through their own toString, and unset fields appear as
        // null.
        return "Actions{" +
                "mBrowse=" + mBrowse +
                ", mPlay=" + mPlay +
                ", mShare=" + mShare +
                ", mProfile=" + mProfile +
                ", mEmbed=" + mEmbed +
                ", mFollow=" + mFollow +
                ", mEcho=" + mEcho +
                ", mBrowseLocalRecents=" + mBrowseLocalRecents +
                '}';
    }
}
