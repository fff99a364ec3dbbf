/*
 * Each method creates a new QobuzException as an error holder and passes it as the last argument
 * to a static PlayFiQobuzSDKJNI call. It then runs handleError on the holder before returning the
 * call's result. handleError treats a null error enum as success. Anything else is thrown, after
 * some transport and request codes are first merged into one code each. For those merged codes it
 * also issues a command to the current zone and reports the error. This class keeps no state of
 * its own. The zone comes from QobuzPlaybackManager, and the side effects go through the
 * PlayerManager and QobuzErrorReporter singletons.
 */
package com.solrovia.playfi.sdk.qobuz;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.PlayerManager;

/**
 * Wrapper class for all JNI API calls to the Qobuz SDK.
 * <p>
 * Errors returned by {@link PlayFiQobuzSDKJNI} are mapped, reported for the current group and rethrown.
 */
class QobuzJniWrapper {

    void init(String deviceUdn, String streamId) throws QobuzException {
        // A new holder per call keeps one call's error from being seen by the next.
        QobuzException error = new QobuzException();
        PlayFiQobuzSDKJNI.a(deviceUdn, streamId, error);
        handleError(error);
    }

    /**
     * Takes the same twelve parameters in the same order as reportStart, but goes to the other
     * twelve-argument PlayFiQobuzSDKJNI entry.
     */
    boolean reportEnd(String trackId, String localUuid, String metaUri, boolean added, int isScheduled, boolean isPlaying, String bundleId, String additional, boolean metaData, boolean canDownload, String endpoint, String component) throws QobuzException {
        QobuzException error = new QobuzException();
        // The boolean reaches the caller only when handleError returns; on any error the throw
        // replaces it.
        boolean wasSuccessful = PlayFiQobuzSDKJNI.b(trackId, localUuid, metaUri, added, isScheduled, isPlaying, bundleId, additional, metaData, canDownload, endpoint, component, error);
        handleError(error);
        return wasSuccessful;
    }

    /**
     * The four strings go to the native call in this order, followed by the holder.
     */
    UserLogin login(String username, String sdkToken, String deviceUdn, String streamId) throws QobuzException {
        QobuzException error = new QobuzException();
        UserLogin userLogin = PlayFiQobuzSDKJNI.a(username, sdkToken, deviceUdn, streamId, error);
        handleError(error);
        return userLogin;
    }

    AlbumDetails getAlbumDetails(String albumId, int limit, int offset) throws QobuzException {
        QobuzException error = new QobuzException();
        AlbumDetails albumDetails = PlayFiQobuzSDKJNI.a(albumId, limit, offset, error);
        handleError(error);
        return albumDetails;
    }

    AlbumDataSet getFeaturedAlbums(String userId, int limit, int offset, int flags) throws QobuzException {
        QobuzException error = new QobuzException();
        // This five-argument overload is chosen by arity over the four-argument a used in
        // getAlbumDetails; the flags int comes last before the holder.
        AlbumDataSet albumDetails = PlayFiQobuzSDKJNI.a(userId, limit, offset, flags, error);
        handleError(error);
        return albumDetails;
    }

    SearchDataSet searchAlbums(String query, int limit, int flags) throws QobuzException {
        QobuzException error = new QobuzException();
        // PlayFiQobuzSDKJNI.b has several overloads; this (String, int, int, holder) form differs
        // from the four-argument one in searchCatalog.
        SearchDataSet searchDetails = PlayFiQobuzSDKJNI.b(query, limit, flags, error);
        handleError(error);
        return searchDetails;
    }

    ArtistDetails getArtistDetails(String artistId, int limit, int offset, String type) throws QobuzException {
        QobuzException error = new QobuzException();
        ArtistDetails artistDetails = PlayFiQobuzSDKJNI.a(artistId, limit, offset, type, error);
        handleError(error);
        return artistDetails;
    }

    SearchDataSet searchTracks(String query, int limit, int flags) throws QobuzException {
        QobuzException error = new QobuzException();
        SearchDataSet searchDetails = PlayFiQobuzSDKJNI.c(query, limit, flags, error);
        handleError(error);
        return searchDetails;
    }

    AutoCompleteDataSet getAutoComplete(String query, int limit, int flags) throws QobuzException {
        QobuzException error = new QobuzException();
        AutoCompleteDataSet autoCompleteDataSet = PlayFiQobuzSDKJNI.d(query, limit, flags, error);
        handleError(error);
        return autoCompleteDataSet;
    }

    /**
     * removeFavorite uses the same three-string shape with the b entry instead of a.
     */
    boolean addFavorite(String token, String type, String id) throws QobuzException {
        QobuzException error = new QobuzException();
        boolean wasSuccessful = PlayFiQobuzSDKJNI.a(token, type, id, error);
        handleError(error);
        return wasSuccessful;
    }

    SearchDataSet searchCatalog(String query, int limit, int offset, int type) throws QobuzException {
        QobuzException error = new QobuzException();
        SearchDataSet searchDetails = PlayFiQobuzSDKJNI.b(query, limit, offset, type, error);
        handleError(error);
        return searchDetails;
    }

    UserFavorites getUserFavorites(int limit, int offset, int flags) throws QobuzException {
        QobuzException error = new QobuzException();
        UserFavorites userFavorites = PlayFiQobuzSDKJNI.a(limit, offset, flags, error);
        handleError(error);
        return userFavorites;
    }

    boolean removeFavorite(String token, String type, String id) throws QobuzException {
        QobuzException error = new QobuzException();
        boolean wasSuccessful = PlayFiQobuzSDKJNI.b(token, type, id, error);
        handleError(error);
        return wasSuccessful;
    }

    Playlist getPlaylist(String token, int limit, int offset, int flags) throws QobuzException {
        QobuzException error = new QobuzException();
        Playlist playlist = PlayFiQobuzSDKJNI.c(token, limit, offset, flags, error);
        handleError(error);
        return playlist;
    }

    PlaylistDataSet getFeaturedPlaylists(int limit, String tags, int offset, int flags) throws QobuzException {
        QobuzException error = new QobuzException();
        PlaylistDataSet playlistDataSet = PlayFiQobuzSDKJNI.a(limit, tags, offset, flags, error);
        handleError(error);
        return playlistDataSet;
    }

    UserPlaylists getUserPlaylists(String token, String type, int limit, int offset, int flags) throws QobuzException {
        QobuzException error = new QobuzException();
        UserPlaylists userPlaylists = PlayFiQobuzSDKJNI.a(token, type, limit, offset, flags, error);
        handleError(error);
        return userPlaylists;
    }

    SearchDataSet searchPlaylists(String query, int limit, int flags) throws QobuzException {
        QobuzException error = new QobuzException();
        SearchDataSet searchDataSet = PlayFiQobuzSDKJNI.e(query, limit, flags, error);
        handleError(error);
        return searchDataSet;
    }

    Playlist createPlaylist(String token, String type, boolean mode, boolean control, String description, String tracks) throws QobuzException {
        QobuzException error = new QobuzException();
        Playlist playlist = PlayFiQobuzSDKJNI.a(token, type, mode, control, description, tracks, error);
        handleError(error);
        return playlist;
    }

    Playlist updatePlaylist(String token, String type, String list, boolean mode, boolean collaboration, String name) throws QobuzException {
        QobuzException error = new QobuzException();
        Playlist playlist = PlayFiQobuzSDKJNI.a(token, type, list, mode, collaboration, name, error);
        handleError(error);
        return playlist;
    }

    boolean deletePlaylist(String token) throws QobuzException {
        QobuzException error = new QobuzException();
        boolean wasSuccessful = PlayFiQobuzSDKJNI.a(token, error);
        handleError(error);
        return wasSuccessful;
    }

    Playlist getPlaylistDetails(String token, String name) throws QobuzException {
        QobuzException error = new QobuzException();
        Playlist playlist = PlayFiQobuzSDKJNI.b(token, name, error);
        handleError(error);
        return playlist;
    }

    boolean addTrackToPlaylist(String token, String name) throws QobuzException {
        QobuzException error = new QobuzException();
        boolean wasSuccessful = PlayFiQobuzSDKJNI.c(token, name, error);
        handleError(error);
        return wasSuccessful;
    }

    boolean removeTrackFromPlaylist(String token, String tracks, String positions) throws QobuzException {
        QobuzException error = new QobuzException();
        boolean wasSuccessful = PlayFiQobuzSDKJNI.c(token, tracks, positions, error);
        handleError(error);
        return wasSuccessful;
    }

    /**
     * QobuzApi calls this with exactly one of trackIds or albumId set to null, and both go to the
     * native call as given.
     */
    boolean addToPlaylist(String playlistId, String trackIds, String albumId) throws QobuzException {
        QobuzException error = new QobuzException();
        boolean wasSuccessful = PlayFiQobuzSDKJNI.e(playlistId, trackIds, albumId, error);
        handleError(error);
        return wasSuccessful;
    }

    boolean unsubscribePlaylist(String token) throws QobuzException {
        QobuzException error = new QobuzException();
        boolean wasSuccessful = PlayFiQobuzSDKJNI.b(token, error);
        handleError(error);
        return wasSuccessful;
    }

    boolean isPlaylistSubscribed(String token) throws QobuzException {
        QobuzException error = new QobuzException();
        boolean wasSuccessful = PlayFiQobuzSDKJNI.c(token, error);
        handleError(error);
        return wasSuccessful;
    }

    /**
     * The formatId and intentFlag ints are forwarded as received; no range check happens here.
     */
    FileUrl getFileUrl(String trackId, int formatId, int intentFlag) throws QobuzException {
        QobuzException error = new QobuzException();
        FileUrl fileUrl = PlayFiQobuzSDKJNI.f(trackId, formatId, intentFlag, error);
        handleError(error);
        return fileUrl;
    }

    SearchDataSet searchArtists(String query, int limit, int flags) throws QobuzException {
        QobuzException error = new QobuzException();
        SearchDataSet searchDataSet = PlayFiQobuzSDKJNI.g(query, limit, flags, error);
        handleError(error);
        return searchDataSet;
    }

    boolean reportStart(String trackId, String localUuid, String metaUri, boolean added, int isScheduled, boolean isPlaying, String bundleId, String additional, boolean metaData, boolean canDownload, String endpoint, String component) throws QobuzException {
        QobuzException error = new QobuzException();
        boolean wasSuccessful = PlayFiQobuzSDKJNI.a(trackId, localUuid, metaUri, added, isScheduled, isPlaying, bundleId, additional, metaData, canDownload, endpoint, component, error);
        handleError(error);
        return wasSuccessful;
    }

    UserPurchases getPurchases(String userId, String id, boolean isAlbum, int limit, int offset, int flags) throws QobuzException {
        QobuzException error = new QobuzException();
        UserPurchases userPurchases = PlayFiQobuzSDKJNI.a(userId, id, isAlbum, limit, offset, flags, error);
        handleError(error);
        return userPurchases;
    }

    /**
     * Only the holder is passed, so the result depends entirely on native state.
     */
    boolean isAuthenticated() throws QobuzException {
        QobuzException error = new QobuzException();
        boolean wasSuccessful = PlayFiQobuzSDKJNI.a(error);
        handleError(error);
        return wasSuccessful;
    }

    boolean isFavoriteItem(String token, int flags) throws QobuzException {
        QobuzException error = new QobuzException();
        boolean wasSuccessful = PlayFiQobuzSDKJNI.a(token, flags, error);
        handleError(error);
        return wasSuccessful;
    }

    Playlist getPlaylistTracks(String token, String id) throws QobuzException {
        QobuzException error = new QobuzException();
        Playlist playlist = PlayFiQobuzSDKJNI.d(token, id, error);
        handleError(error);
        return playlist;
    }

    boolean subscribeToPlaylist(String token) throws QobuzException {
        QobuzException error = new QobuzException();
        boolean wasSuccessful =  PlayFiQobuzSDKJNI.d(token, error);
        handleError(error);
        return wasSuccessful;
    }

    /**
     * Nothing is returned, so the caller learns of failure only through the exception from
     * handleError.
     */
    void logout() throws QobuzException {
        QobuzException error = new QobuzException();
        PlayFiQobuzSDKJNI.b(error);
        handleError(error);
    }

    /**
     * This method either returns normally when there is no error or throws the same holder. Some
     * codes are first rewritten and reported; the rest are thrown unchanged.
     */
    private void handleError(QobuzException error) throws QobuzException{
        // If no error, return immediately
        if(error.getErrorEnum() == null) {
            // A null enum is the only success signal; the request error object is not consulted in
            // this case.
            return;
        }

        // Libcurl error if getError() == null, otherwise it is a request error
        if(error.getError() == null) {
            // Libcurl
            switch (error.getErrorEnum()) {
                // These four transport codes are merged, so callers catching the rethrown
                // exception see only LIBCURLE_OPERATION_TIMEDOUT. For example, a host lookup
                // failure arrives as COULDNT_RESOLVE_HOST and leaves as OPERATION_TIMEDOUT.
                case LIBCURLE_OPERATION_TIMEDOUT:
                case LIBCURLE_COULDNT_RESOLVE_HOST:
                case LIBCURLE_SSL_CONNECT_ERROR:
                case PLAYFI_QOBUZ_OPERATION_FAILED:
                    error.setErrorEnum(QobuzErrorCode.LIBCURLE_OPERATION_TIMEDOUT);

                    // The zone is read at error time, so the command and the report target
                    // whatever zone the manager holds at that moment.
                    ZoneLayout layout = QobuzPlaybackManager.getInstance().getCurrentZone();
                    PlayerManager.getInstance().invokeCommand(layout, 9932695, new Object[0]);
                    // The report takes place after the enum is rewritten, so the reporter receives
                    // the merged code rather than the original.
                    QobuzErrorReporter.getInstance().report(error.getErrorEnum(), layout);
                    break;
                // Empty default: unmatched transport codes fall through to the throw at the end
                // without any command or report.
                default:
                    // Other codes are rethrown unchanged
            }
        } else {
            // Qobuz Request
            Error requestError = error.getError();
            // The switch runs on the request error's numeric code, mapped through fromCode, not on
            // the holder's enum. The setErrorEnum below then replaces the holder's enum.
            switch (QobuzErrorCode.fromCode(requestError.getCode())) {
                case PLAYFI_QOBUZ_REQ_ERROR_FAILED:
                case PLAYFI_QOBUZ_REQ_ERROR_SERV_ERR:
                    // SERV_ERR and FAILED request errors both leave as
                    // PLAYFI_QOBUZ_REQ_ERROR_FAILED, and then get the same command and report as
                    // the transport branch.
                    error.setErrorEnum(QobuzErrorCode.PLAYFI_QOBUZ_REQ_ERROR_FAILED);

                    ZoneLayout layout = QobuzPlaybackManager.getInstance().getCurrentZone();
                    PlayerManager.getInstance().invokeCommand(layout, 9932695, new Object[0]);
                    QobuzErrorReporter.getInstance().report(error.getErrorEnum(), layout);
                    break;
                default:
                    // Other codes are rethrown unchanged
            }
        }
        // Every path that gets past the null check ends here, so a non-null enum always becomes a
        // thrown QobuzException.
        throw error;
    }
}
