package com.solrovia.playfi.sdk.amazon;

import android.text.TextUtils;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;

/**
 * Full metadata and stream details for one playable track.
 */
public class TrackDefinition implements Serializable {

    /** Unique TrackTag identifying this track */
    private String mTrackTag;

    /** Title of the track*/
    private String mTitle;

    /** Artist details of a track*/
    private Artist mArtist;

    /** Album information of a track */
    private Album mAlbum;

    /**Image information of a track*/
    private ImageInfo mImage;

    /**Duration of a track*/
    private int mDuration;

    /**Stream url for this track*/
    private String mAudioUri;

    /**MimeType for audio*/
    private String mAudioContentType;

    /**Expiry of the stream url*/
    private String mAudioExpires;

    /**Final image url that will be used to display of track*/
    private String mImageUrl;

    /**Ratings as they apply for thumbs up functionality*/
    private String mThumbRating;

    /**a URI used to 'thumb up' a track or 'thumb down' a track*/
    private String mRatingURI;

    /**A bool indicating if the track is a 'playable event'*/
    private boolean mbStatusForPlayableEvent;

    /**Object containing any errors that may have occurred.*/
    private Error mError;

    /**
     * No accessor adds behavior to mPath. It is stored and returned exactly as set.
     */
    private String mPath;

    /** Server given label indicating position in index */
    private String mLabel;

    /**
     * Whether the track should be skipped automatically on error
     */
    private boolean mbAutoSkipOnError;

    public String getTrackTag() {
        return mTrackTag;
    }

    public void setTrackTag(String mTrackTag) {
        this.mTrackTag = mTrackTag;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public Artist getArtist() {
        return mArtist;
    }

    public void setArtist(Artist mArtist) {
        this.mArtist = mArtist;
    }

    public Album getAlbum() {
        return mAlbum;
    }

    public void setAlbum(Album mAlbum) {
        this.mAlbum = mAlbum;
    }

    public String getAudioUri() {
        return mAudioUri;
    }

    public void setAudioUri(String mAudioUri) {
        this.mAudioUri = mAudioUri;
    }

    public ImageInfo getImageInfo() {
        return mImage;
    }

    public void setImageInfo(ImageInfo mImage) {
        this.mImage = mImage;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int mDuration) {
        this.mDuration = mDuration;
    }

    public String getAudioContentType() {
        return mAudioContentType;
    }

    public void setAudioContentType(String mAudioContentType) {
        this.mAudioContentType = mAudioContentType;
    }

    public String getAudioExpires() {
        return mAudioExpires;
    }

    public void setAudioExpires(String mAudioExpires) {
        this.mAudioExpires = mAudioExpires;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String mImageUrl) {
        this.mImageUrl = mImageUrl;
    }

    public String getThumbRating() {
        return mThumbRating;
    }

    public void setThumbRating(String mThumbRating) {
        this.mThumbRating = mThumbRating;
    }

    public String getRatingUri() {
        return mRatingURI;
    }

    public void setRatingUri(String mRatingURI) {
        this.mRatingURI = mRatingURI;
    }

    /**
     * Inverts the stored flag. A freshly built track, with the flag still false, reports true here
     * until setStatusForPlayableEvent(true) is called.
     */
    public boolean isNotPlayableEvent() {
        return !mbStatusForPlayableEvent;
    }

    public void setStatusForPlayableEvent(boolean mbStatusForPlayableEvent) {
        this.mbStatusForPlayableEvent = mbStatusForPlayableEvent;
    }

    public Error getError() {
        return mError;
    }

    public void setError(Error mError) {
        this.mError = mError;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String mPath) {
        this.mPath = mPath;
    }

    public String getLabel() {
        // Null and zero-length labels both come back as the empty string, so this getter never
        // returns null, while toString still prints the raw field.
        return TextUtils.isEmpty(mLabel) ? "": mLabel;
    }

    public void setLabel(String mLabel) {
        this.mLabel = mLabel;
    }

    public void setAutoSkipOnError(boolean mSkipOnError) {
        this.mbAutoSkipOnError = mSkipOnError;
    }

    public boolean isAutoSkipOnError() {
        return mbAutoSkipOnError;
    }

    public String getAlbumName(){
        // The empty string is returned when there is no Album or StringUtils.isNotEmpty rejects its name, so the
        // result is never null.
        if(mAlbum != null && StringUtils.isNotEmpty(mAlbum.getAlbumName())){
            return mAlbum.getAlbumName();
        } else {
            return "";
        }
    }

    public String getArtistName(){
        // Same rule as ItemDescription.getArtistName: a missing Artist, or a name that StringUtils.isNotEmpty
        // rejects, gives the empty string.
        if(mArtist != null && StringUtils.isNotEmpty(mArtist.getArtistName())){
            return mArtist.getArtistName();
        } else {
            return "";
        }
    }

    @Override
    public String toString() {
        // Prints the raw fields, so a null label shows as null here even though getLabel returns
        // the empty string.
        return "TrackDefinition{" +
                "mTrackTag='" + mTrackTag + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mArtist=" + mArtist +
                ", mAlbum=" + mAlbum +
                ", mImage=" + mImage +
                ", mDuration=" + mDuration +
                ", mAudioUri='" + mAudioUri + '\'' +
                ", mAudioContentType='" + mAudioContentType + '\'' +
                ", mAudioExpires='" + mAudioExpires + '\'' +
                ", mImageUrl='" + mImageUrl + '\'' +
                ", mThumbRating='" + mThumbRating + '\'' +
                ", mRatingURI='" + mRatingURI + '\'' +
                ", mbStatusForPlayableEvent=" + mbStatusForPlayableEvent +
                ", mError=" + mError +
                ", mPath='" + mPath + '\'' +
                ", mLabel='" + mLabel + '\'' +
                ", mbAutoSkipOnError=" + mbAutoSkipOnError +
                '}';
    }
}
