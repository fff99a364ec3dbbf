package com.solrovia.playfi.sdk.controller;

import java.io.Serializable;

/**
 * A class that contains all the information needed to play a song on a PlayFi device.
 */
public class MediaItem implements Serializable
{
    /**
     * Fixed so that items serialized earlier still deserialize after the class changes. Changing
     * it makes old serialized data fail with InvalidClassException.
     */
    private static final long serialVersionUID = -8782786765674241251L;

    private String mGenreNameString;
    private String mGenreIdString;
    private String mArtistNameString;
    private String mArtistIdString;
    private String mAlbumNameString;
    private String mAlbumIdString;
    private String mSongAlbumArtURIString;
    private String mSongNameString;
    private String mSongURIString;
    private long mAudioId;
    private int mNumberOfTracks;
    private long mTrackId;

    //file details
    private String mFolderURIString;
    /**
     * The constructors never set these file details, so " " and -1 stay in place unless a
     * deprecated setter is called.
     */
    private String mFileFormat = " ";
    private int mBitRate = -1;
    private int mSampleRate = -1;
    private int mBitDepth = -1;

    private int mPlayOrder;

    private String mStationNameString;
    private String mStationIdString;
    private String mUserNameString;

    /**
     * Leaves every string null and every number 0, including the track count. The folder URI is
     * not derived.
     */
    public MediaItem()
    {

    }

    /**
     * Delegates with null station fields. This path, like the station constructor, never derives
     * the folder URI, so getFolderURI() returns null.
     */
    public MediaItem(String songUri, String songName, String artistName, String albumName,
                           String albumArtUri)
    {
        this(songUri, null, null, null, songName, artistName, albumName, albumArtUri);
    }

    public MediaItem(String songURI, String stationName, String stationId, String stationUserName,
                     String songName, String artistName, String albumName, String albumArtURI)
    {
        // Only the field initializers apply here. The track count stays 0 and the folder URI stays
        // null.
        this();
        mSongURIString = songURI;
        mStationNameString = stationName;
        mStationIdString = stationId;
        mUserNameString = stationUserName;
        mSongNameString = songName;
        mArtistNameString = artistName;
        mAlbumNameString = albumName;
        mSongAlbumArtURIString = albumArtURI;
    }


    /**
     * represent an item made up of the given number of tracks
     */
    public MediaItem(String genreName, String genreId, String artistName, String artistId, String albumName, String albumId,
                           String albumArtUri, long audioId, String songName, String songUri, int numberOfTracks)
    {
        this();
        this.mGenreNameString = genreName;
        this.mGenreIdString = genreId;
        this.mArtistNameString = artistName;
        this.mArtistIdString = artistId;
        this.mAlbumNameString = albumName;
        this.mAlbumIdString = albumId;
        this.mSongAlbumArtURIString = albumArtUri;
        this.mSongNameString = songName;
        this.mSongURIString = songUri;
        this.mAudioId = audioId;
        this.mNumberOfTracks = numberOfTracks;

        // Must stay after mSongURIString is assigned, because the folder is cut from that field.
        setTheFolderURI();
    }

    /**
     * represent a single song
     */
    public MediaItem(String genreName, String genreId, String artistName, String artistId, String albumName, String albumId,
                           String albumArtUri, long audioId, String songName, String songUri)
    {
        this();
        this.mGenreNameString = genreName;
        this.mGenreIdString = genreId;
        this.mArtistNameString = artistName;
        this.mArtistIdString = artistId;
        this.mAlbumNameString = albumName;
        this.mAlbumIdString = albumId;
        this.mSongAlbumArtURIString = albumArtUri;
        this.mSongNameString = songName;
        this.mSongURIString = songUri;
        this.mAudioId = audioId;
        // A single song always counts as one track.
        this.mNumberOfTracks = 1;

        setTheFolderURI();
    }

    /**
     * represent a single song with a track id and play order
     */
    public MediaItem(String genreName, String genreId, String artistName, String artistId, String albumName, String albumId,
                           String albumArtUri, long audioId, String songName, String songUri, long trackId, int playOrder)
    {
        this();
        this.mGenreNameString = genreName;
        this.mGenreIdString = genreId;
        this.mArtistNameString = artistName;
        this.mArtistIdString = artistId;
        this.mAlbumNameString = albumName;
        this.mAlbumIdString = albumId;
        this.mSongAlbumArtURIString = albumArtUri;
        this.mSongNameString = songName;
        this.mSongURIString = songUri;
        this.mAudioId = audioId;
        this.mNumberOfTracks = 1;

        // Reads only the song URI, so setting the track id and play order afterwards does not
        // affect it.
        setTheFolderURI();

        this.mTrackId = trackId;
        this.mPlayOrder = playOrder;
    }


    /**
     * derive the folder portion from the URI of the song
     */
    private void setTheFolderURI()
    {
        // A null song URI leaves the folder URI null.
        if (null != mSongURIString)
        {
            try
            {
                mFolderURIString = mSongURIString.substring(0, mSongURIString.lastIndexOf('/'));
            }
            catch (StringIndexOutOfBoundsException exception)
            {

            }
        }
    }


    //--------- Getters and setters --------//

    public void setAlbumId(String value)
    {
        mAlbumIdString = value;
    }

    /**
     * Writes only the name, id and URI fields, all under the tag "temp".
     */
    public void dump()
    {
        Logger.debug("temp", "genreName=" + mGenreNameString);
        Logger.debug("temp", "mGenreIdString=" + mGenreIdString);
        Logger.debug("temp", "mArtistNameString=" + mArtistNameString);
        Logger.debug("temp", "mArtistIdString=" + mArtistIdString);
        Logger.debug("temp", "mAlbumNameString=" + mAlbumNameString);
        Logger.debug("temp", "mAlbumIdString=" + mAlbumIdString);
        Logger.debug("temp", "mSongAlbumArtURIString=" + mSongAlbumArtURIString);
        Logger.debug("temp", "mSongNameString=" + mSongNameString);
        Logger.debug("temp", "mSongURIString=" + mSongURIString);
    }

    /**
     * @return the mGenreNameString
     */
    public String getGenreName()
    {
        return mGenreNameString;
    }

    /**
     * @return the mGenreIdString
     */
    public String getGenreId()
    {
        return mGenreIdString;
    }

    @Deprecated
    public void setGenreId(String value)
    {
        mGenreIdString = value;
    }

    /**
     * @return the mArtistNameString
     */
    public String getArtistName()
    {
        return mArtistNameString;
    }


    /**
     * @return the mArtistIdString
     */
    public String getArtistId()
    {
        return mArtistIdString;
    }

    /**
     * the common name for the album associated with the track
     */
    public String getAlbumName()
    {
        return mAlbumNameString;
    }

    public String getAlbumId()
    {
        return mAlbumIdString;
    }

    /**
     * the URI for a piece of cover art associated with the track
     */
    public String getAlbumArtURI()
    {
        return mSongAlbumArtURIString;
    }

    /**
     * provide the URI for a piece of cover art associated with the track
     */
    public void setAlbumArtURI(String value)
    {
        mSongAlbumArtURIString = value;
    }

    /**
     * the common name for the track
     */
    public String getSongName()
    {
        return mSongNameString;
    }

    /**
     * the name of the station associated with a music track
     */
    public String getStationName()
    {
        return mStationNameString;
    }

    /**
     * the id of the station associated with a music track
     */
    public String getStationId()
    {
        return mStationIdString;
    }

    /**
     * the name of the user associated with a music station track
     */
    public String getUserNameString()
    {
        return mUserNameString;
    }

    /**
     * the URI for the track
     */
    public String getSongURI()
    {
        return mSongURIString;
    }

    /**
     * provide the URI for the track
     */
    public void setSongURI(String value)
    {
        // Does not re-derive the folder URI, so getFolderURI() keeps the value from construction.
        mSongURIString = value;
    }

    /**
     * the number of tracks associated with this object
     */
    public int getNumberOfTracks()
    {
        return mNumberOfTracks;
    }

    /**
     * the folder portion of the track URI
     */
    public String getFolderURI()
    {
        return mFolderURIString;
    }

    void setTrackId(long value)
    {
        mTrackId = value;
    }

    public long getTrackId()
    {
        return mTrackId;
    }

    public long getAudioId()
    {
        return mAudioId;
    }

    public int getPlayOrder()
    {
        return mPlayOrder;
    }


    @Deprecated
    public String getFileFormat()
    {
        return mFileFormat;
    }

    @Deprecated
    public void setFileFormat(String mFileFormat)
    {
        this.mFileFormat = mFileFormat;
    }

    @Deprecated
    public int getBitRate()
    {
        return mBitRate;
    }
    @Deprecated
    public void setBitRate(int mBitRate)
    {
        this.mBitRate = mBitRate;
    }

    @Deprecated
    public int getSampleRate()
    {
        return mSampleRate;
    }

    @Deprecated
    public void setSampleRate(int mSampleRate)
    {
        this.mSampleRate = mSampleRate;
    }

    @Deprecated
    public int getBitDepth() {
        return mBitDepth;
    }

    @Deprecated
    public void setBitDepth(int mBitDepth) {
        this.mBitDepth = mBitDepth;
    }

    @Override
    public String toString() {
        // Includes no ids and no station fields.
        return this.getClass().getName() + ", Song: " + mSongNameString + ", Artist: "
                + mArtistNameString + ", Album: " + mAlbumNameString + ", Song URI: " + mSongURIString;
    }
}
