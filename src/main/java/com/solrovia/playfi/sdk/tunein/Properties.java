/*
 * A serializable container for six optional nested parts of a profile (logo, location, tier,
 * profile content, user info and profile settings), stored and returned by reference through
 * paired accessors.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

public class Properties implements Serializable {
    private static final long serialVersionUID = -618571393721156178L;

    private Logo mLogo;
    private Location mLocation;
    private Tier mTier;
    /**
     * ProfileContent and PropertiesProfile are separate types; PropertiesProfile holds the
     * following-list and verification flags.
     */
    private ProfileContent mProfileContent;
    /**
     * getUserInfo returns the same UserInfo object that was set, so changes made through it show
     * up here too.
     */
    private UserInfo mUserInfo;
    private PropertiesProfile mPropertiesProfile;

    public Logo getLogo() {
        return mLogo;
    }

    public void setLogo(Logo logo) {
        mLogo = logo;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    public Tier getTier() {
        return mTier;
    }

    public void setTier(Tier tier) {
        mTier = tier;
    }

    public ProfileContent getProfileContent() {
        return mProfileContent;
    }

    public void setProfileContent(ProfileContent profileContent) {
        mProfileContent = profileContent;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
    }

    public PropertiesProfile getPropertiesProfile() {
        return mPropertiesProfile;
    }

    public void setPropertiesProfile(PropertiesProfile propertiesProfile) {
        mPropertiesProfile = propertiesProfile;
    }

    /**
     * Prints mLocation before mLogo, so the output order does not follow the declaration order of
     * the fields.
     */
    @Override
    public String toString() {
        return "Properties{" +
                "mLocation=" + mLocation +
                ", mLogo=" + mLogo +
                ", mTier=" + mTier +
                ", mProfileContent=" + mProfileContent +
                ", mUserInfo=" + mUserInfo +
                ", mPropertiesProfile=" + mPropertiesProfile +
                '}';
    }
}
