/*
 * A serializable pair of flags saying whether a following list is public and whether a profile is
 * verified; both read false until their setters are called.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

public class PropertiesProfile implements Serializable {
    private static final long serialVersionUID = 3521905086365179715L;

    private boolean mbIsFollowingListPublic;
    private boolean mbIsProfileVerified;

    public boolean isFollowingListPublic() {
        return mbIsFollowingListPublic;
    }

    public void setIsFollowingListPublic(boolean followingListPublic) {
        mbIsFollowingListPublic = followingListPublic;
    }

    public boolean isProfileVerified() {
        return mbIsProfileVerified;
    }

    public void setIsProfileVerified(boolean profileVerified) {
        mbIsProfileVerified = profileVerified;
    }

    /**
     * Prints both flags bare, for example PropertiesProfile{mbIsFollowingListPublic=false,
     * mbIsProfileVerified=false} for a new instance.
     */
    @Override
    public String toString() {
        return "PropertiesProfile{" +
                "mbIsFollowingListPublic=" + mbIsFollowingListPublic +
                ", mbIsProfileVerified=" + mbIsProfileVerified +
                '}';
    }
}
