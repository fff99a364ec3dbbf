/*
 * Holds one track's playback details: the stream URL array, track id, asset form, audio quality,
 * codec and security fields. The two enum setters take integer ordinals and turn them back into
 * enum values, matching the way PlayFiTidalSDKJNI passes enums to native code as ordinals.
 */
package com.solrovia.playfi.sdk.tidal;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Playback Information
 */
public class Playback implements Serializable {

    private String[] mUrl;
    private int mTrackId;
    private AssetPresentation mAssetPresentationEnum;
    private AudioQuality mTrackSoundQualityEnum;
    private String mCodec;
    private String mSecurityType;
    private String mSecurityToken;
    private Error mError;

    public String[] getUrl() {
        return mUrl;
    }

    public void setUrls(String[] url) {
        mUrl = url;
    }

    public int getTrackId() {
        return mTrackId;
    }

    public void setTrackId(int trackId) {
        mTrackId = trackId;
    }

    public AssetPresentation getAssetPresentationEnum() {
        return mAssetPresentationEnum;
    }

    /**
     * Indexes values() by the given ordinal, so 1 gives PREVIEW; a value outside 0..1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setAssetPresentation(int assetPresentaion) {
        mAssetPresentationEnum = AssetPresentation.values()[assetPresentaion];
    }

    public AudioQuality getTrackSoundQualityEnum() {
        return mTrackSoundQualityEnum;
    }

    /**
     * Uses the same ordinal lookup as setAssetPresentation, so an out-of-range index throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setTrackSoundQuality(int trackSoundQuality) {
        mTrackSoundQualityEnum = AudioQuality.values()[trackSoundQuality];
    }

    public String getCodec() {
        return mCodec;
    }

    public void setCodec(String codec) {
        this.mCodec = codec;
    }

    public String getSecurityType() {
        return mSecurityType;
    }

    public void setSecurityType(String securityType) {
        this.mSecurityType = securityType;
    }

    public String getSecurityToken() {
        return mSecurityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.mSecurityToken = securityToken;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the URL elements rather than the array reference, and the
        // security token is included in the output.
        return "Playback{" +
                "mUrl='" + Arrays.toString(mUrl) + '\'' +
                ", mTrackId='" + mTrackId + '\'' +
                ", mAssetPresentationEnum=" + mAssetPresentationEnum +
                ", mTrackSoundQualityEnum=" + mTrackSoundQualityEnum +
                ", mCodec='" + mCodec + '\'' +
                ", mSecurityType='" + mSecurityType + '\'' +
                ", mSecurityToken='" + mSecurityToken + '\'' +
                ", mError='" + mError + '}';
    }
}
