/*
 * Keeps follow state: a follower count, a guide id, display text, and two flags for whether
 * following is allowed and whether it is already on. The fields are plain values with no
 * cross-checks.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

public class Follow implements Serializable {

    /**
     * Must not change while older serialized copies still need to load.
     */
    private static final long serialVersionUID = 7929737716521106123L;

    private int mFollowerCount;

    private String mGuideId;

    private String mFollowText;

    /**
     * mbCanFollow and mbIsFollowing are set separately, so they can hold any mix of true and
     * false.
     */
    private boolean mbCanFollow;

    private boolean mbIsFollowing;

    public int getFollowerCount() {
        return mFollowerCount;
    }

    public void setFollowerCount(int followerCount) {
        mFollowerCount = followerCount;
    }

    public String getGuideId() {
        return mGuideId;
    }

    public void setGuideId(String guideId) {
        mGuideId = guideId;
    }

    public String getFollowText() {
        return mFollowText;
    }

    public void setFollowText(String followText) {
        mFollowText = followText;
    }

    public boolean isCanFollow() {
        return mbCanFollow;
    }

    public void setCanFollow(boolean canFollow) {
        mbCanFollow = canFollow;
    }

    /**
     * Under JavaBeans naming, this getter and setIsFollowing describe a property named
     * isFollowing.
     */
    public boolean isIsFollowing() {
        return mbIsFollowing;
    }

    public void setIsFollowing(boolean isFollowing) {
        mbIsFollowing = isFollowing;
    }

    @Override
    public String toString() {
        return "Follow{" +
                "mFollowerCount=" + mFollowerCount +
                ", mGuideId='" + mGuideId + '\'' +
                ", mFollowText='" + mFollowText + '\'' +
                ", mbCanFollow=" + mbCanFollow +
                ", mbIsFollowing=" + mbIsFollowing +
                '}';
    }
}
