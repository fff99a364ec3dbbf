/*
 * Calls static methods of PlayFiJukeSDKJNI for the Juke service and routes every error through
 * handleError. Each call gets a fresh JukeException, and handleError then does one of three
 * things: it returns quietly, it throws the exception, or it re-logs in with stored credentials
 * and asks the caller to repeat the call. Most methods loop on that answer. The methods that take
 * a JukeDatabase also send the ETag stored for the URL, fall back to the local copy on a
 * not-modified or JSON error code, and store fresh results under the URL. This class holds no
 * state of its own; credentials, the current request and the broadcasters are reached through
 * singletons inside handleError.
 */
package com.solrovia.playfi.sdk.juke;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;

import java.util.concurrent.atomic.AtomicReference;
import org.apache.commons.lang3.StringUtils;

/**
 * A class to host functions for JUKE API
 */
class JukeApiClient {
    /**
     * Log tag used by every Logger.debug call in this class.
     */
    private static final String TAG = "JukeAPI";

    /**
     * Repeats the call for as long as handleError returns true, which happens only after
     * handleError's own login call returns without throwing.
     */
    boolean checkEnabled(String userId) throws JukeException {
        boolean result;
        JukeException ex;
        do {
            // A fresh holder per attempt keeps an error code set by an earlier attempt from being
            // read as the outcome of this one.
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.o(userId,ex);
        } while(handleError(ex));
        return result;
    }

    /**
     * Makes a single attempt, because the return value of handleError is dropped. Even a re-login
     * performed there does not repeat this call, and any error handleError does not absorb is
     * thrown.
     */
    void setCredentials(String username, String password) throws JukeException {
        JukeException ex = new JukeException();
        PlayFiJukeSDKJNI.a(username, password, ex);
        handleError(ex);
    }

    /**
     * Also a single attempt. handleError calls this method to open a new session with stored
     * credentials, so an exception thrown here during that recovery leaves handleError before any
     * retry or logout broadcast.
     */
    LoginInfo login(String username, String password) throws JukeException {
        JukeException ex = new JukeException();
        LoginInfo res = PlayFiJukeSDKJNI.b(username,password,ex);
        handleError(ex);
        return res;
    }

    /**
     * Unlike every other method here, no JukeException is passed and handleError is not consulted,
     * so this call reports nothing back.
     */
    void init() {
        PlayFiJukeSDKJNI.a();
    }

    /**
     * Uses the same retry loop as checkEnabled. getRootJukeAlt and getRootJukeFallback differ only
     * in which PlayFiJukeSDKJNI overload they call.
     */
    RootJuke getRootJuke() throws JukeException {
        RootJuke result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.a(ex);
        } while(handleError(ex));
        return  result;
    }

    RootJuke getRootJukeAlt() throws JukeException {
        RootJuke result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.b(ex);
        } while(handleError(ex));
        return result;
    }

    /**
     * Takes the same kind of URL as getGenreDetails but calls a different overload; neither method
     * caches its result.
     */
    GenreDataSet getGenres(String genreUrl) throws JukeException {
        GenreDataSet result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.a(genreUrl, ex);
        } while(handleError(ex));
        return result;
    }

    GenreDataSet getGenreDetails(String genreUrl) throws JukeException {
        GenreDataSet result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.c(genreUrl, ex);
        } while(handleError(ex));
        return result;
    }

    /**
     * Returns null without any call when either argument is null. Otherwise it sends the stored
     * ETag with the request. A NOT_MODIFIED or JSON error code swaps the result for the cached
     * Artist, any other code goes to handleError, and a clean call stores a non-null result.
     */
    Artist getArtist(String artistUrl, JukeDatabase jukeDatabase) throws JukeException {
        Artist result = null;
        if(null != jukeDatabase && null != artistUrl) {
            Logger.debug(TAG, "getArtist: check url = " + artistUrl);
            // The ETag is read once before the loop, so a retry after re-login sends the same ETag
            // again.
            String etag = jukeDatabase.getETag(artistUrl);
            Logger.debug(TAG, "getArtist: getETag = " + etag);
            boolean continueRetry;
            do {
                // This flag is reset on each pass, so a cache fallback or a clean response ends
                // the loop; only handleError can set it back to true.
                continueRetry = false;
                JukeException ex = new JukeException();
                result = PlayFiJukeSDKJNI.c(etag, artistUrl, ex);
                if(null != ex.getErrorEnum()) {
                    // These two codes never reach handleError, so they neither throw, nor trigger
                    // a re-login, nor broadcast anything.
                    if(ex.getErrorEnum() != JukeErrorCode.PLAYFI_JUKE_REQ_ERROR_NOT_MODIFIED &&
                            ex.getErrorEnum() != JukeErrorCode.PLAYFI_JUKE_JSON_ERROR) {
                        continueRetry = handleError(ex);
                    }
                    else {
                        // The cache type is passed as the enum ordinal, so the value sent depends
                        // on the position of ARTIST within CacheType.
                        result = (Artist) jukeDatabase.getLocallyStoredData(artistUrl, JukeDataTypes.CacheType.ARTIST.ordinal());
                    }
                }
                else if(null != result) {
                    Logger.debug(TAG, "getArtist: Updated Data from server ... storeDataLocally Etag " + result.getETag());
                    // The stored entry is keyed by the request URL and tagged with the ETag
                    // carried in the response, which the next call to getETag will return. Any
                    // non-null Artist is stored, with no emptiness check.
                    jukeDatabase.storeDataLocally(artistUrl, result.getETag(), result);
                }
            } while(continueRetry);
        }
        return result;
    }

    /**
     * Uses the plain retry loop with no cache; a null URL is passed straight through to the call.
     */
    Album getAlbum(String albumUrl) throws JukeException {
        Album result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.b(albumUrl, ex);
        } while(handleError(ex));
        return result;
    }

    /**
     * Returns null for a null URL or database, without a call.
     */
    Track getTrack(String trackUrl, JukeDatabase jukeDatabase) throws JukeException {
        Track result = null;
        if(null != jukeDatabase && null != trackUrl) {
            Logger.debug(TAG, "getTrack: check url = " + trackUrl);
            String etag = jukeDatabase.getETag(trackUrl);
            Logger.debug(TAG, "getTrack: getETag = " + etag);
            // When StringUtils.isNotBlank accepts the stored ETag, the track comes only from the cache and no
            // request is made. This method never sends the ETag to the server.
            if (StringUtils.isNotBlank(etag)) {
                result = (Track) jukeDatabase.getLocallyStoredData(trackUrl, JukeDataTypes.CacheType.TRACK.ordinal());
            } else {
                JukeException ex;
                do {
                    ex = new JukeException();
                    // Each retry builds a new holder; the loop exits only when handleError returns
                    // false or throws.
                    result = PlayFiJukeSDKJNI.d(trackUrl, ex);
                } while(handleError(ex));
                // Storing the fetched track with its own ETag means the next call for this URL
                // takes the cache branch above.
                jukeDatabase.storeDataLocally(trackUrl, result.getETag(), result);
            }
        }
        return result;
    }

    /**
     * Uses the plain retry loop; getChartsByRegion has the same shape with a different overload.
     */
    ChartDataSet getCharts(String chartUrl) throws JukeException {
        ChartDataSet result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.e(chartUrl, ex);
        } while(handleError(ex));
        return result;
    }

    /**
     * Follows the same ETag and cache flow as getArtist, but a clean response is stored only when
     * its artist array is non-null and non-empty. For example, a response holding zero artists is
     * still returned to the caller but is not written, so any earlier cached set under this URL
     * stays in place.
     */
    ArtistDataSet getUserFavoritedArtists(String artistsUrl, JukeDatabase jukeDatabase) throws JukeException {
        ArtistDataSet result = null;
        if(null != artistsUrl && null != jukeDatabase) {
            Logger.debug(TAG, "getUserFavoritedArtists: check url = " + artistsUrl);
            String etag = jukeDatabase.getETag(artistsUrl);
            Logger.debug(TAG, "getUserFavoritedArtists: getETag = " + etag);
            boolean continueRetry;
            do {
                continueRetry = false;
                JukeException ex = new JukeException();
                // The call receives the ETag read before the loop, which may be whatever getETag
                // returned for a URL with no entry.
                result = PlayFiJukeSDKJNI.d(etag, artistsUrl, ex);
                if (null != ex.getErrorEnum()) {
                    if (ex.getErrorEnum() != JukeErrorCode.PLAYFI_JUKE_REQ_ERROR_NOT_MODIFIED &&
                            ex.getErrorEnum() != JukeErrorCode.PLAYFI_JUKE_JSON_ERROR) {
                        continueRetry = handleError(ex);
                    }
                    else {
                        // The cached ARTISTDATASET is returned in place of whatever the call
                        // produced.
                        result = (ArtistDataSet) jukeDatabase.getLocallyStoredData(artistsUrl, JukeDataTypes.CacheType.ARTISTDATASET.ordinal());
                    }
                }
                else if(null != result && null != result.getArtists() && result.getArtists().length > 0) {
                    Logger.debug(TAG, "getUserFavoritedArtists: Updated Data from server ... storeDataLocally Etag " + result.getETag());
                    jukeDatabase.storeDataLocally(artistsUrl, result.getETag(), result);
                }
            } while(continueRetry);
        }
        return result;
    }

    /**
     * Uses the favorited-artists pattern with playlists. It stores only a non-empty playlist
     * array, and the cache type is PLAYLISTDATASET.
     */
    PlaylistDataSet getUserFavoritedPlaylists(String playlistsUrl, JukeDatabase jukeDatabase) throws JukeException {
        PlaylistDataSet result = null;
        if(null != playlistsUrl && null != jukeDatabase) {
            Logger.debug(TAG, "getUserFavoritedPlaylists: check url = " + playlistsUrl);
            String etag = jukeDatabase.getETag(playlistsUrl);
            Logger.debug(TAG, "getUserFavoritedPlaylists: getETag = " + etag);
            boolean continueRetry;
            do {
                continueRetry = false;
                JukeException ex = new JukeException();
                result = PlayFiJukeSDKJNI.e(etag, playlistsUrl, ex);
                if(null != ex.getErrorEnum()){
                    if(ex.getErrorEnum() != JukeErrorCode.PLAYFI_JUKE_REQ_ERROR_NOT_MODIFIED &&
                            ex.getErrorEnum() != JukeErrorCode.PLAYFI_JUKE_JSON_ERROR) {
                        continueRetry = handleError(ex);
                    }
                    else {
                        // PLAYLISTDATASET is also used by getUsersPlaylists and
                        // getUserPublicPlaylists; entries are kept apart only by their URL keys.
                        result = (PlaylistDataSet) jukeDatabase.getLocallyStoredData(playlistsUrl, JukeDataTypes.CacheType.PLAYLISTDATASET.ordinal());
                    }
                }
                else if(null != result && null != result.getPlaylists() && result.getPlaylists().length > 0) {
                    Logger.debug(TAG, "getUserFavoritedPlaylists: Updated Data from server ... storeDataLocally Etag " + result.getETag());
                    jukeDatabase.storeDataLocally(playlistsUrl, result.getETag(), result);
                }
            } while(continueRetry);
        }
        return result;
    }

    /**
     * Uses the favorited-artists pattern with albums. It stores only when getAlbums is non-empty,
     * and the cache type is ALBUMDATASET.
     */
    AlbumDataSet getUserFavoritedAlbums(String albumsUrl, JukeDatabase jukeDatabase) throws JukeException {
        AlbumDataSet result = null;
        if(null != albumsUrl && null != jukeDatabase) {
            Logger.debug(TAG, "getUserFavoritedAlbums: check url = " + albumsUrl);
            String etag = jukeDatabase.getETag(albumsUrl);
            Logger.debug(TAG, "getUserFavoritedAlbums: getETag = " + etag);
            boolean continueRetry;
            do {
                continueRetry = false;
                JukeException ex = new JukeException();
                result = PlayFiJukeSDKJNI.f(etag, albumsUrl, ex);
                if(null != ex.getErrorEnum()) {
                    if(ex.getErrorEnum() != JukeErrorCode.PLAYFI_JUKE_REQ_ERROR_NOT_MODIFIED &&
                            ex.getErrorEnum() != JukeErrorCode.PLAYFI_JUKE_JSON_ERROR) {
                        continueRetry = handleError(ex);
                    }
                    else {
                        result = (AlbumDataSet) jukeDatabase.getLocallyStoredData(albumsUrl, JukeDataTypes.CacheType.ALBUMDATASET.ordinal());
                    }
                }
                else if (null != result && null != result.getAlbums() && result.getAlbums().length > 0) {
                    Logger.debug(TAG, "getUserFavoritedAlbums: Updated Data from server ... storeDataLocally Etag " + result.getETag());
                    jukeDatabase.storeDataLocally(albumsUrl, result.getETag(), result);
                }
            } while(continueRetry);
        }
        return result;
    }

    /**
     * Has no cache and takes only a URL; the same result type is also filled by
     * getUserFavoritedAlbums and getArtistAlbums through other overloads.
     */
    AlbumDataSet getAlbums(String recommendedAlbumsUrl) throws JukeException {
        AlbumDataSet result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.f(recommendedAlbumsUrl, ex);
        } while(handleError(ex));
        return result;
    }

    /**
     * Passes the search string unchanged alongside the URL. searchAlbums, searchTracks and search
     * have the same shape with other overloads and result types.
     */
    ArtistDataSet searchArtists(String searchUrl, String searchString) throws JukeException {
        ArtistDataSet result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.g(searchUrl, searchString, ex);
        } while(handleError(ex));
        return result;
    }

    AlbumDataSet searchAlbums(String searchUrl, String searchString) throws JukeException {
        AlbumDataSet result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.h(searchUrl, searchString, ex);
        } while(handleError(ex));
        return result;
    }

    TrackDataSet searchTracks(String searchUrl, String searchString) throws JukeException {
        TrackDataSet result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.i(searchUrl, searchString, ex);
        } while(handleError(ex));
        return result;
    }

    SearchDataSet search(String searchUrl, String searchString) throws JukeException {
        SearchDataSet result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.j(searchUrl, searchString, ex);
        } while(handleError(ex));
        return result;
    }

    /**
     * Uses the cached favorites pattern with tracks. It stores only a non-empty getTracks array,
     * under TRACKDATASET, and shares that type with getFavoriteTracksByArtist.
     */
    TrackDataSet getUserFavoritedTracks(String trackUrl, JukeDatabase jukeDatabase) throws JukeException {
        TrackDataSet result = null;
        if(null != trackUrl && null != jukeDatabase) {
            Logger.debug(TAG, "getUserFavoritedTracks: check url = " + trackUrl);
            String etag = jukeDatabase.getETag(trackUrl);
            Logger.debug(TAG, "getUserFavoritedTracks: getETag = " + etag);
            boolean continueRetry;
            do {
                continueRetry = false;
                JukeException ex = new JukeException();
                result = PlayFiJukeSDKJNI.k(etag, trackUrl, ex);
                if(null != ex.getErrorEnum()) {
                    if(ex.getErrorEnum() != JukeErrorCode.PLAYFI_JUKE_REQ_ERROR_NOT_MODIFIED &&
                            ex.getErrorEnum() != JukeErrorCode.PLAYFI_JUKE_JSON_ERROR) {
                        continueRetry = handleError(ex);
                    }
                    else {
                        result = (TrackDataSet) jukeDatabase.getLocallyStoredData(trackUrl, JukeDataTypes.CacheType.TRACKDATASET.ordinal());
                    }
                }
                else if(null != result && null != result.getTracks() && result.getTracks().length > 0) {
                    Logger.debug(TAG, "getUserFavoritedTracks: Updated Data from server ... storeDataLocally Etag = " + result.getETag());
                    jukeDatabase.storeDataLocally(trackUrl, result.getETag(), result);
                }
            } while(continueRetry);
        }
        return result;
    }

    /**
     * Uses the plain retry loop with no cache, like getTracksByAlbum below.
     */
    AlbumDataSet getArtistAlbums(String artistAlbumsUrl) throws JukeException {
        AlbumDataSet result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.g(artistAlbumsUrl, ex);
        } while(handleError(ex));
        return result;
    }

    TrackDataSet getTracksByAlbum(String albumTracksUrl) throws JukeException {
        TrackDataSet result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.h(albumTracksUrl, ex);
        } while(handleError(ex));
        return result;
    }

    ChartDataSet getChartsByRegion(String chartsByRegionUrl) throws JukeException {
        ChartDataSet result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.i(chartsByRegionUrl, ex);
        } while(handleError(ex));
        return result;
    }

    /**
     * Uses the cached pattern: a NOT_MODIFIED or JSON error code returns the stored
     * PLAYLISTDATASET for this URL, and a clean response is stored only when it holds at least one
     * playlist.
     */
    PlaylistDataSet getUsersPlaylists(String usersPlaylistsURL, JukeDatabase jukeDatabase) throws JukeException {
        PlaylistDataSet result = null;
        if(null != usersPlaylistsURL && null != jukeDatabase) {
            Logger.debug(TAG, "getUsersPlaylists: check url = " + usersPlaylistsURL);
            String etag = jukeDatabase.getETag(usersPlaylistsURL);
            Logger.debug(TAG, "getUsersPlaylists: getETag = " + etag);
            boolean continueRetry;
            do {
                continueRetry = false;
                JukeException ex = new JukeException();
                result = PlayFiJukeSDKJNI.l(etag, usersPlaylistsURL, ex);
                if (null != ex.getErrorEnum()) {
                    if (ex.getErrorEnum() != JukeErrorCode.PLAYFI_JUKE_REQ_ERROR_NOT_MODIFIED &&
                            ex.getErrorEnum() != JukeErrorCode.PLAYFI_JUKE_JSON_ERROR) {
                        continueRetry = handleError(ex);
                    }
                    else {
                        result = (PlaylistDataSet) jukeDatabase.getLocallyStoredData(usersPlaylistsURL, JukeDataTypes.CacheType.PLAYLISTDATASET.ordinal());
                    }
                }
                else if(null != result && null != result.getPlaylists() && result.getPlaylists().length > 0) {
                    Logger.debug(TAG, "getUsersPlaylists: Updated Data from server ... storeDataLocally Etag = " + result.getETag());
                    jukeDatabase.storeDataLocally(usersPlaylistsURL, result.getETag(), result);
                }
            } while(continueRetry);
        }
        return result;
    }

    /**
     * Uses the cached pattern with TRACKDATASET. An empty or null track array from a clean
     * response is returned but not stored.
     */
    TrackDataSet getFavoriteTracksByArtist(String favoriteTracksByArtistURL, JukeDatabase jukeDatabase) throws JukeException {
        TrackDataSet result = null;
        if(null != favoriteTracksByArtistURL && null != jukeDatabase) {
            Logger.debug(TAG, "getFavoriteTracksByArtist: check url = " + favoriteTracksByArtistURL);
            String etag = jukeDatabase.getETag(favoriteTracksByArtistURL);
            Logger.debug(TAG, "getFavoriteTracksByArtist: getETag = " + etag);
            boolean continueRetry;
            do {
                continueRetry = false;
                JukeException ex = new JukeException();
                result = PlayFiJukeSDKJNI.m(etag, favoriteTracksByArtistURL, ex);
                if (null != ex.getErrorEnum()) {
                    if (ex.getErrorEnum() != JukeErrorCode.PLAYFI_JUKE_REQ_ERROR_NOT_MODIFIED &&
                            ex.getErrorEnum() != JukeErrorCode.PLAYFI_JUKE_JSON_ERROR) {
                        continueRetry = handleError(ex);
                    }
                    else {
                        result = (TrackDataSet) jukeDatabase.getLocallyStoredData(favoriteTracksByArtistURL, JukeDataTypes.CacheType.TRACKDATASET.ordinal());
                    }
                }
                else if(null != result && null != result.getTracks() && result.getTracks().length > 0) {
                    Logger.debug(TAG, "getFavoriteTracksByArtist: Updated Data from server ... storeDataLocally Etag = " + result.getETag());
                    jukeDatabase.storeDataLocally(favoriteTracksByArtistURL, result.getETag(), result);
                }
            } while(continueRetry);
        }
        return result;
    }

    /**
     * Uses the plain retry loop, and so do getTrackList and getArtistList below.
     */
    RadioDataSet getRadioStations(String radioStationsURL) throws JukeException {
        RadioDataSet result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.j(radioStationsURL, ex);
        } while(handleError(ex));
        return result;
    }

    TrackDataSet getTrackList(String trackListURL) throws JukeException {
        TrackDataSet result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.k(trackListURL, ex);
        } while(handleError(ex));
        return result;
    }

    /**
     * Calls a third no-argument overload, using the same loop as getRootJuke.
     */
    RootJuke getRootJukeFallback() throws JukeException {
        RootJuke result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.c(ex);
        } while(handleError(ex));
        return result;
    }

    /**
     * Uses the cached pattern with PLAYLISTDATASET, keyed by the public-playlists URL.
     */
    PlaylistDataSet getUserPublicPlaylists(String usersPublicPlaylistsURL, JukeDatabase jukeDatabase) throws JukeException {
        PlaylistDataSet result = null;
        if(null != usersPublicPlaylistsURL && null != jukeDatabase) {
            Logger.debug(TAG, "getUserPublicPlaylists: check url = " + usersPublicPlaylistsURL);
            String etag = jukeDatabase.getETag(usersPublicPlaylistsURL);
            Logger.debug(TAG, "getUserPublicPlaylists: getETag = " + etag);
            boolean continueRetry;
            do {
                continueRetry = false;
                JukeException ex = new JukeException();
                result = PlayFiJukeSDKJNI.n(etag, usersPublicPlaylistsURL, ex);
                if (null != ex.getErrorEnum()) {
                    if (ex.getErrorEnum() != JukeErrorCode.PLAYFI_JUKE_REQ_ERROR_NOT_MODIFIED &&
                            ex.getErrorEnum() != JukeErrorCode.PLAYFI_JUKE_JSON_ERROR) {
                        continueRetry = handleError(ex);
                    }
                    else {
                        result = (PlaylistDataSet) jukeDatabase.getLocallyStoredData(usersPublicPlaylistsURL, JukeDataTypes.CacheType.PLAYLISTDATASET.ordinal());
                    }
                }
                else if(null != result && null != result.getPlaylists() && result.getPlaylists().length > 0) {
                    Logger.debug(TAG, "getUserPublicPlaylists: Updated Data from server ... storeDataLocally Etag " + result.getETag());
                    jukeDatabase.storeDataLocally(usersPublicPlaylistsURL, result.getETag(), result);
                }
            } while(continueRetry);
        }
        return result;
    }

    ArtistDataSet getArtistList(String artistListURL) throws JukeException {
        ArtistDataSet result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.l(artistListURL, ex);
        } while(handleError(ex));
        return result;
    }

    /**
     * Uses the plain retry loop; the URL is passed unchanged to the call.
     */
    PlaybackDataSet getPlaybackData(String playbackURL) throws JukeException {
        PlaybackDataSet result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.m(playbackURL, ex);
        } while(handleError(ex));
        return result;
    }

    /**
     * Returns the boolean from the call. A false value is a normal result, while a failure still
     * comes back as an exception from handleError.
     */
    boolean checkPlayback(String playbackEnabled) throws JukeException {
        boolean result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.n(playbackEnabled, ex);
        } while(handleError(ex));
        return result;
    }

    /**
     * Takes the same URL and search-string arguments as the other searches, with a playlist
     * result.
     */
    PlaylistDataSet getPlaylistSearch(String playlistSearchURL, String searchString) throws JukeException {
        PlaylistDataSet result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.o(playlistSearchURL, searchString, ex);
        } while(handleError(ex));
        return result;
    }

    /**
     * Uses the cached pattern with ENTRYDATASET, storing only a non-empty getEntries array.
     */
    EntryDataSet getUserPlaylistEntries(String entryURL, JukeDatabase jukeDatabase) throws JukeException {
        EntryDataSet result = null;
        if(null != entryURL && null != jukeDatabase) {
            Logger.debug(TAG, "getUserPlaylistEntries: check url = " + entryURL);
            String etag = jukeDatabase.getETag(entryURL);
            Logger.debug(TAG, "getUserPlaylistEntries: getETag = " + etag);
            boolean continueRetry;
            do {
                continueRetry = false;
                JukeException ex = new JukeException();
                result = PlayFiJukeSDKJNI.p(etag, entryURL, ex);
                if(null != ex.getErrorEnum()) {
                    if(ex.getErrorEnum() != JukeErrorCode.PLAYFI_JUKE_REQ_ERROR_NOT_MODIFIED &&
                            ex.getErrorEnum() != JukeErrorCode.PLAYFI_JUKE_JSON_ERROR) {
                        continueRetry = handleError(ex);
                    }
                    else {
                        result = (EntryDataSet) jukeDatabase.getLocallyStoredData(entryURL, JukeDataTypes.CacheType.ENTRYDATASET.ordinal());
                    }
                }
                else if(null != result && null != result.getEntries() && result.getEntries().length > 0) {
                    Logger.debug(TAG, "getUserPlaylistEntries: Updated Data from server ... storeDataLocally Etag " + result.getETag());
                    jukeDatabase.storeDataLocally(entryURL, result.getETag(), result);
                }
            } while(continueRetry);
        }
        return result;
    }

    /**
     * Matches getUserPlaylistEntries but calls a different overload. Both use ENTRYDATASET, so
     * their entries are told apart only by URL.
     */
    EntryDataSet getPlaylistEntries(String playlistEntriesURL, JukeDatabase jukeDatabase) throws JukeException {
        EntryDataSet result = null;
        if(null != playlistEntriesURL && null != jukeDatabase) {
            Logger.debug(TAG, "getPlaylistEntries: check url = " + playlistEntriesURL);
            String etag = jukeDatabase.getETag(playlistEntriesURL);
            Logger.debug(TAG, "getPlaylistEntries: getETag = " + etag);
            boolean continueRetry;
            do {
                continueRetry = false;
                JukeException ex = new JukeException();
                result = PlayFiJukeSDKJNI.q(etag, playlistEntriesURL, ex);
                if(null != ex.getErrorEnum()) {
                    if(ex.getErrorEnum() != JukeErrorCode.PLAYFI_JUKE_REQ_ERROR_NOT_MODIFIED &&
                            ex.getErrorEnum() != JukeErrorCode.PLAYFI_JUKE_JSON_ERROR) {
                        continueRetry = handleError(ex);
                    }
                    else {
                        result = (EntryDataSet) jukeDatabase.getLocallyStoredData(playlistEntriesURL, JukeDataTypes.CacheType.ENTRYDATASET.ordinal());
                    }
                }
                else if(null != result && null != result.getEntries() && result.getEntries().length > 0) {
                    Logger.debug(TAG, "getPlaylistEntries: Updated Data from server ... storeDataLocally Etag " + result.getETag());
                    jukeDatabase.storeDataLocally(playlistEntriesURL, result.getETag(), result);
                }
            } while(continueRetry);
        }
        return result;
    }

    /**
     * Uses a no-argument call inside the standard retry loop.
     */
    UserInfo getUserInfo() throws JukeException {
        UserInfo result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.d(ex);
        } while(handleError(ex));
        return result;
    }

    /**
     * Passes both strings unchanged and returns the string the call yields. getStringPairAlt
     * differs only in its overload.
     */
    String getStringPair(String authenticationURL, String code) throws JukeException {
        String result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.r(authenticationURL, code, ex);
        } while(handleError(ex));
        return result;
    }

    String getStringPairAlt(String authenticationURL, String url) throws JukeException {
        String result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.s(authenticationURL, url, ex);
        } while(handleError(ex));
        return result;
    }

    /**
     * Returns a boolean under the same retry rules; checkPairSecond differs only in its overload.
     */
    boolean checkPairFirst(String authenticationURL, String url) throws JukeException {
        boolean result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.t(authenticationURL, url, ex);
        } while(handleError(ex));
        return result;
    }

    boolean checkPairSecond(String authenticationURL, String url) throws JukeException {
        boolean result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.u(authenticationURL, url, ex);
        } while(handleError(ex));
        return result;
    }

    /**
     * Uses a no-argument call inside the standard retry loop, like getUserInfo.
     */
    SubscriptionDataSet getSubscriptions() throws JukeException {
        SubscriptionDataSet result;
        JukeException ex;
        do {
            ex = new JukeException();
            result = PlayFiJukeSDKJNI.e(ex);
        } while(handleError(ex));
        return result;
    }

    /**
     * @param jukeException the {@link JukeException} object passed from an API call
     * @return True if you have to RE-TRY with a new session, False otherwise
     * @throws JukeException If you shall not try to retry, just throw
     */
    private boolean handleError(JukeException jukeException) throws JukeException {
        // A holder with no error code means success, and the final return false ends the caller's
        // loop.
        if (null != jukeException.getErrorEnum()) {
            // Six connectivity and sequencing codes share one path. The code is rewritten before
            // anything else, so callers and listeners see COULD_NOT_RESOLVE_HOST whichever of the
            // six occurred; for example, a NETWORK_TIMEOUT reaches the caller's catch block as
            // COULD_NOT_RESOLVE_HOST.
            if ((jukeException.getErrorEnum() == JukeErrorCode.CONNECTION_FAILED)
                    || (jukeException.getErrorEnum() == JukeErrorCode.SSL_ERROR)
                    || (jukeException.getErrorEnum() == JukeErrorCode.JUKE_WIFI_NOT_AVAILABLE)
                    || (jukeException.getErrorEnum() == JukeErrorCode.NETWORK_TIMEOUT)
                    || (jukeException.getErrorEnum() == JukeErrorCode.COULD_NOT_RESOLVE_HOST)
                    || (jukeException.getErrorEnum() == JukeErrorCode.PLAYFI_JUKE_CHECK_API_CALLING_SEQUENCE)) {
                jukeException.setErrorEnum(JukeErrorCode.COULD_NOT_RESOLVE_HOST);
                // The current request kept in JukeSingleton is the zone that both the player
                // command and the error broadcast are addressed to.
                SpeakerEnums.ZoneLayout masterSpeaker = JukeSingleton.getInstance().getCurrentRequest();
                // The command is sent with an empty argument array, before the broadcast and the
                // throw.
                PlayerManager.getInstance().invokeCommand(masterSpeaker, 9932693, new Object[0]);
                ErrorBroadcaster.getInstance().broadcastError(JukeErrorCode.COULD_NOT_RESOLVE_HOST, masterSpeaker);
                // This path is thrown rather than returned, so no error in this group is ever
                // retried by the callers' loops.
                throw jukeException;
            } else if (jukeException.getErrorEnum() == JukeErrorCode.JUKEBOX_REQ_ERROR_UNAUTH) {
                // No re-login attempt when the failing call came from the login flow itself
                boolean attemptReauthentication = !StringUtils.equals(Thread.currentThread().getStackTrace()[3].getMethodName(), "login");
                // This flag stays false unless the login call below returns without throwing.
                boolean retryWithNewSession = false;
                if (attemptReauthentication) {
                    // The AtomicReference acts as an out-parameter: loadStoredCredentials returns
                    // the username and places the password into it.
                    AtomicReference<String> password = new AtomicReference<>();
                    String username = JukeSingleton.getInstance().loadStoredCredentials(password);
                    // A re-login is attempted only when StringUtils.isNotBlank accepts both the username and
                    // the password. Otherwise the session is given up and a logout is broadcast.
                    if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password.get())) {
                        // If this login throws, the exception leaves handleError, so neither the
                        // retry nor the logout broadcast happens.
                        login(username, password.get());
                        retryWithNewSession = true;
                    }
                }
                // Logout is broadcast when re-login is skipped and also when stored credentials
                // are blank.
                if(!retryWithNewSession)
                    JukeSingleton.getInstance().broadcastLogout();
                // A call that came through the login check reports the error to its caller.
                if(!attemptReauthentication)
                    throw jukeException;
                // True makes the caller's loop repeat the request in the new session. False comes
                // back only when credentials are blank and the caller is not login; it ends the
                // loop without an exception, so the caller returns whatever the failed attempt
                // produced.
                return retryWithNewSession;
            } else {
                // Every other code, including ones not named here, is thrown unchanged to the
                // caller.
                throw jukeException;
            }
        }

        return false;
    }
}
