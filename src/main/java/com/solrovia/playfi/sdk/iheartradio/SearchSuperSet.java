package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class represents the Search SuperSet from the iHeartRadio Mediarnd Search API.
 * It details all of the information that is found and returned from a search.
 *
 */
public class SearchSuperSet implements Serializable {

    /** Mediarnd Search SuperSet object's ObjType value*/
    private String mObjType;

    /** Mediarnd Search SuperSet object's Format value*/
    private String mFormat;

    /** Mediarnd Search SuperSet object's TotalKeywords value*/
    private int mTotalKeywords;

    /** Mediarnd Search SuperSet object's TotalTalkThemes value*/
    private int mTotalTalkThemes;

    /** Mediarnd Search SuperSet object's TotalPodcasts value*/
    private int mTotalPodcasts;

    /** Mediarnd Search SuperSet object's TotalPlaylists value*/
    private int mTotalPlaylists;

    /** Mediarnd Search SuperSet object's TopHitId value*/
    private int mTopHitId;

    /** Mediarnd Search SuperSet object's Albums object array*/
    private Album[] mAlbums;

    /** Mediarnd Search SuperSet object's Artists object array*/
    private Artist[] mArtists;

    /** Mediarnd Search SuperSet object's Tracks object array*/
    private Track[] mTracks;

    /** Mediarnd Search SuperSet object's Stations object array*/
    private Station[] mStations;

    /** Mediarnd Search SuperSet object's Featured Stations object array*/
    private Station[] mFeaturedStations;

    /** Mediarnd Search SuperSet object's Talk Shows object array*/
    private ShowRestValue[] mShowRestValue;

    /** Mediarnd Search SuperSet object's Talk Themes object array*/
    private ShowRestValue[] mTalkThemes;

    /** Mediarnd Search SuperSet object's Live Radio Stations object array*/
    private LiveRadioStation[] mLiveRadioStations;

    /** Mediarnd Search SuperSet object's Playlists object array*/
    private Playlists[] mPlaylists;

    /** Mediarnd Search SuperSet object's Keywords object array*/
    private Keywords[] mKeywords;

    /** Mediarnd Search SuperSet object's Error array*/
    private Error[] mErrors;

    /* Mediarnd Search SuperSet object's ObjectType */
    private ItemType mObjectType;

    /** Mediarnd Search SuperSet object's TotalTracks value*/
    private int mTotalTracks;

    /** Mediarnd Search SuperSet object's TotalAlbums value*/
    private int mTotalAlbums;

    /** Mediarnd Search SuperSet object's TotalStations value*/
    private int mTotalStations;

    /** Mediarnd Search SuperSet object's TotalArtists value*/
    private int mTotalArtists;

    /** Mediarnd Search SuperSet object's TotalFeaturedStations value*/
    private int mTotalFeaturedStations;

    /** Mediarnd Search SuperSet object's TotalTalkShows value*/
    private int mTotalTalkShows;

    /** Mediarnd Search SuperSet object's ArtistIdCount value*/
    private int mArtistIdCount;

    /** Mediarnd Search SuperSet object's ArtistIdArray value*/
    private int[] mArtistIdArray;

    /**
     * Instantiates a new {@link SearchSuperSet} object.
     */
    public SearchSuperSet() {
        //do nothing
    }

    /**
     * @return {@link int} total TotalKeywords TotalKeywords
     **/
    public int getTotalKeywords() {
        return mTotalKeywords;
    }

    public void setTotalKeywords(int totalKeywords) {
        this.mTotalKeywords = totalKeywords;
    }

    /**
     * @return {@link int} total TotalTalkThemes TotalTalkThemes
     **/
    public int getTotalTalkThemes() {
        return mTotalTalkThemes;
    }

    public void setTotalTalkThemes(int totalTalkThemes) {
        this.mTotalTalkThemes = totalTalkThemes;
    }

    /**
     * @return {@link int} total TotalPodcasts total
     **/
    public int getTotalPodcasts() {
        return mTotalPodcasts;
    }

    public void setTotalPodcasts(int totalPodcasts) {
        this.mTotalPodcasts = totalPodcasts;
    }

    /**
     * @return {@link int} total TotalPlaylists total
     **/
    public int getTotalPlaylists() {
        return mTotalPlaylists;
    }

    public void setTotalPlaylists(int totalPlaylists) {
        this.mTotalPlaylists = totalPlaylists;
    }

    /**
     * @return {@link int} total mTopHitId
     **/
    public int getTopHitId() {
        return mTopHitId;
    }

    /**
     * @return {@link Album}[]{}
     */
    public Album[] getAlbums() {
        // Result arrays are returned as held, so changes a caller makes to them show in this
        // object.
        return mAlbums;
    }

    public void setAlbums(Album[] albums) {
        this.mAlbums = albums;
    }

    /**
     * @return {@link Artist}[]{}
     */
    public Artist[] getArtists() {
        return mArtists;
    }

    public void setArtists(Artist[] artists) {
        this.mArtists = artists;
    }

    /**
     * @return {@link Station}[]{}
     */
    public Station[] getStations() { return mStations; }

    /**
     * @return {@link Station}[]{}
     */
    public Station[] getFeaturedStations() { return mFeaturedStations; }

    public void setStations(Station[] station) {
        this.mStations = station;
    }

    /**
     * Featured stations are kept apart from mStations even though both hold Station objects.
     */
    public void setFeaturedStations(Station[] featuredStations) { this.mFeaturedStations = featuredStations; }

    /**
     * @return {@link Track}[]{}
     */
    public Track[] getTracks() {
        return mTracks;
    }

    /**
     * @return {@link ShowRestValue}[]{}
     */
    public ShowRestValue[] getTalkShows() {
        // Talk shows are held in mShowRestValue, so the field name differs from the TalkShows
        // accessor names.
        return mShowRestValue;
    }

    public void setTracks(Track[] tracks) {
        this.mTracks = tracks;
    }

    public void setTalkShows(ShowRestValue[] showRestValue) { this.mShowRestValue = showRestValue; }


    /**
     * @return {@link LiveRadioStation}[]{}
     */
    public LiveRadioStation[] getLiveRadioStations() {
        return mLiveRadioStations;
    }

    public void setLiveRadioStations(LiveRadioStation[] liveRadioStations) {
        this.mLiveRadioStations = liveRadioStations;
    }

    /**
     * @return {@link int} total TotalAlbums
     **/
    public int getTotalAlbums() {
        return mTotalAlbums;
    }

    public void setTotalAlbums(int totalAlbums) {
        this.mTotalAlbums = totalAlbums;
    }

    /**
     * @return {@link int} total TotalArtists
     **/
    public int getTotalArtists() {
        return mTotalArtists;
    }

    public void setTotalArtists(int totalArtists) {
        this.mTotalArtists = totalArtists;
    }

    /**
     * @return {@link int} total TotalStations
     **/
    public int getTotalStations() {
        return mTotalStations;
    }

    public void setTotalStations(int totalStations) {
        this.mTotalStations = totalStations;
    }

    /**
     * @return {@link int} total TotalTracks
     **/
    public int getTotalTracks() {
        // The totals are set independently of the arrays; nothing ties mTotalTracks to
        // mTracks.length.
        return mTotalTracks;
    }

    public void setTotalTracks(int totalTracks) {
        this.mTotalTracks = totalTracks;
    }

    /**
     * @return {@link int} total TotalFeaturedStations
     **/
    public int getTotalFeaturedStations() { return mTotalFeaturedStations; }

    public void setTotalFeaturedStations(int totalFeaturedStations) { mTotalFeaturedStations = totalFeaturedStations;}

    /**
     * @return {@link int} total TotalTalkShows
     **/
    public int getTotalTalkShows() { return mTotalTalkShows; }

    public void setTotalTalkShows(int totalTalkShows) { mTotalTalkShows = totalTalkShows;}

    public void setTopHitId(int topHitId) {
        this.mTopHitId = topHitId;
    }

    public void setObjectType(int objectType) {
        // Takes the raw index and stores the ItemType from ItemType.fromIndex; the getter returns
        // the enum, so the setter and getter do not share a type.
        mObjectType = ItemType.fromIndex(objectType);
    }

    public ItemType getObjectType() {
        return mObjectType;
    }

    /**
     * @return {@link Error}[]{}
     */
    public Error[] getErrors() {
        return mErrors;
    }

    public void setErrors(Error[] error) {
        this.mErrors = error;
    }

    /**
     * @return {@link int} total artist count
     */
    public int getArtistIdCount() {
        // Stored separately from mArtistIdArray; nothing keeps it equal to the array length.
        return mArtistIdCount;
    }

    public void setArtistIdCount(int artistIdCount) {
        this.mArtistIdCount = artistIdCount;
    }

    /**
     * @return {@link int} ArtistIdArray
     **/
    public int[] getArtistIdArray() {
        // Returned as held, not copied, so callers share the array with this object.
        return mArtistIdArray;
    }

    public void setArtistIdArray(int[] artistIdArray) {
        this.mArtistIdArray = artistIdArray;
    }

    /**
     * @return {@link Playlists}[]{}
     */
    public Playlists[] getPlaylists() {
        return mPlaylists;
    }

    public void setPlaylists(Playlists[] playlists) {
        this.mPlaylists = playlists;
    }

    /**
     * @return {@link Keywords}[]{}
     */
    public Keywords[] getKeywords() {
        return mKeywords;
    }

    public void setKeywords(Keywords[] keywords) { this.mKeywords = keywords; }

    /**
     * @return {@link String}ObjType
     */
    public String getObjType() {
        // mObjType is a raw string kept apart from the ItemType in mObjectType; setting one does
        // not change the other.
        return mObjType;
    }

    public void setObjType(String objType) {
        this.mObjType = objType;
    }

    /**
     * @return {@link String}Format
     */
    public String getFormat() {
        return mFormat;
    }

    public void setFormat(String format) {
        this.mFormat = format;
    }

    /**
     * @return {@link ShowRestValue}[]{} TalkThemes
     */
    public ShowRestValue[] getTalkThemes() {
        // Talk themes share the ShowRestValue type with talk shows but are kept in a separate
        // array.
        return mTalkThemes;
    }

    public void setTalkThemes(ShowRestValue[] talkThemesString) {
        this.mTalkThemes = talkThemesString;
    }

    /**
     * @return content id of the first keyword, or 0 if there is none
     */
    public long getContentId() {
        // Stays 0 when there are no keywords or the first has no content id, so 0 means "none".
        long ContentId = 0;

        // Only element 0 is read, and only when the array is non-null and non-empty.
        if (mKeywords != null && mKeywords.length > 0 && mKeywords[0].getContentId() != null)
            ContentId = Long.parseLong(mKeywords[0].getContentId());

        return ContentId;
    }

    @Override
    public String toString() {
        // Every array goes through Arrays.toString, which prints "null" for unset ones; elements
        // print through their own toString.
        return "SearchSuperSet{" +
                "mArtists=" + Arrays.toString(mArtists) +
                ", mAlbums=" + Arrays.toString(mAlbums) +
                ", mTracks=" + Arrays.toString(mTracks) +
                ", mStations=" + Arrays.toString(mStations) +
                ", mFeaturedStations=" + Arrays.toString(mFeaturedStations) +
                ", mShowRestValue=" + Arrays.toString(mShowRestValue) +
                ", mTalkThemes=" + Arrays.toString(mTalkThemes) +
                ", mLiveRadioStations=" + Arrays.toString(mLiveRadioStations) +
                ", mErrors=" + Arrays.toString(mErrors) +
                ", mTopHitId=" + mTopHitId +
                ", mObjectType=" + mObjectType +
                ", mTotalTracks=" + mTotalTracks +
                ", mTotalAlbums=" + mTotalAlbums +
                ", mTotalStations=" + mTotalStations +
                ", mTotalArtists=" + mTotalArtists +
                ", mTotalFeaturedStations=" + mTotalFeaturedStations +
                ", mTotalTalkShows=" + mTotalTalkShows +
                ", mTotalKeywords=" + mTotalKeywords +
                ", mTotalTalkThemes=" + mTotalTalkThemes +
                ", mTotalPodcasts=" + mTotalPodcasts +
                ", mTotalPlaylists=" + mTotalPlaylists +
                ", mArtistIdCount=" + mArtistIdCount +
                ", mArtistIdArray=" + Arrays.toString(mArtistIdArray) +
                ", mPlaylists=" + Arrays.toString(mPlaylists) +
                ", mKeywords=" +Arrays.toString(mKeywords)+
                ", mObjType='" + mObjType + '\'' +
                ", mFormat='" + mFormat + '\'' +
                '}';
    }
}
