/*
 * Wraps the native Tidal bindings in PlayFiTidalSDKJNI with package-private Java methods for
 * login, favorites, search, browsing, playlists, tracks and subscriptions. Every method except
 * init, isLoggedIn and getPlayback follows one pattern. It creates a fresh TidalException and
 * passes it to the native call as an out-parameter. It then hands that exception to handleError,
 * which returns normally only when no error enum was set and otherwise throws. For network,
 * concurrent-playback and subscription failures, handleError also sends a PlayerManager command to
 * the current zone and posts a TidalStatus. getPlayback alone sends an invalid-session error to
 * handleSessionError, which retries login with credentials read from PreferenceStore through the
 * Context stored by init.
 */
package com.solrovia.playfi.sdk.tidal;

import android.content.Context;

import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.PlayerManager;

import lombok.SneakyThrows;

class TidalJniClient {

    /**
     * Set only by init and read only by handleSessionError to open PreferenceStore, so init has to
     * run before a playback session error can be recovered.
     */
    private Context context;

    /**
     * Keeps the Context for later session recovery, then starts the native SDK with a fixed API
     * token string.
     */
    void init(Context context) {
        this.context = context;
        PlayFiTidalSDKJNI.initialize("YOUR_TIDAL_API_TOKEN");
    }

    LoginData login(String username, String password) throws TidalException {
        // The native layer fills this exception when the call fails; handleError turns a filled
        // one into a throw, so result is returned only when no error enum was set.
        TidalException e = new TidalException();
        LoginData result = PlayFiTidalSDKJNI.login(username, password, e);
        handleError(e);
        return result;
    }

    boolean isLoggedIn() {
        // Queries the native layer directly with no out-parameter exception, so this method cannot
        // throw TidalException.
        return PlayFiTidalSDKJNI.isUserLoggedIn();
    }

    void logout() throws TidalException {
        TidalException e = new TidalException();
        PlayFiTidalSDKJNI.logout(e);
        handleError(e);
    }

    //region Get Favorites

    ArtistResultSet getFavoriteArtists(SortOrder sortOrder, ArtistFilter filter, PlaylistVisibility visibility,
                                       int limit, int offset)
            throws TidalException {
        TidalException e = new TidalException();
        // limit and offset are forwarded unchanged for paging; none of the paged methods in this
        // class checks their range.
        ArtistResultSet result = PlayFiTidalSDKJNI.getFavoriteArtists(sortOrder, filter, visibility,
                limit, offset, e);
        handleError(e);
        return result;
    }


    AlbumResultSet getFavoriteAlbums(SortOrder sort, AlbumImageSize imageSize, PlaylistVisibility visibility,
                                     int limit, int offset)
            throws TidalException {
        TidalException e = new TidalException();
        AlbumResultSet result = PlayFiTidalSDKJNI.getFavoriteAlbums(sort, imageSize, visibility,
                limit, offset, e);
        handleError(e);
        return result;
    }

    TrackResultSet getFavoriteTracks(SortOrder order, TidalSortKey sort, PlaylistVisibility visibility, int limit,
                                     int offset)
            throws TidalException {
        TidalException e = new TidalException();
        TrackResultSet result = PlayFiTidalSDKJNI.getFavoriteTracks(order, sort, visibility, limit,
                offset, e);
        handleError(e);
        return result;
    }

    PlaylistResultSet getFavoritePlaylists(SortOrder order, SearchOrder search, PlaylistVisibility visibility,
                                           int limit, int offset)
            throws TidalException {
        TidalException e = new TidalException();
        PlaylistResultSet result = PlayFiTidalSDKJNI.getFavoritePlaylists(order, search, visibility,
                limit, offset, e);
        handleError(e);
        return result;
    }

    PlaylistResultSet getUserPlaylists(SortOrder order, SearchOrder search, int limit, int offset)
            throws TidalException {
        TidalException e = new TidalException();
        // Unlike getFavoritePlaylists, this query passes no PlaylistVisibility to the native
        // layer.
        PlaylistResultSet result = PlayFiTidalSDKJNI.getUserPlaylists(order, search, limit, offset,
                e);
        handleError(e);
        return result;
    }

    //endregion

    //region Search

    SearchAutoCompleteResultSet autoCompleteSearch(String query, int limit, int offset)
            throws TidalException {
        TidalException e = new TidalException();
        SearchAutoCompleteResultSet result = PlayFiTidalSDKJNI.autoCompleteSearch(query, limit,
                offset, e);
        handleError(e);
        return result;

    }

    ArtistResultSet searchArtists(String query, int limit, int offset) throws TidalException {
        TidalException e = new TidalException();
        ArtistResultSet result = PlayFiTidalSDKJNI.searchArtists(query, limit, offset, e);
        handleError(e);
        return result;
    }

    AlbumResultSet searchAlbums(String query, int limit, int offset) throws TidalException {
        TidalException e = new TidalException();
        AlbumResultSet result = PlayFiTidalSDKJNI.searchAlbums(query, limit, offset, e);
        handleError(e);
        return result;
    }

    TrackResultSet searchTracks(String query, int limit, int offset) throws TidalException {
        TidalException e = new TidalException();
        TrackResultSet result = PlayFiTidalSDKJNI.searchTracks(query, limit, offset, e);
        handleError(e);
        return result;
    }

    PlaylistResultSet searchPlaylists(String query, int limit, int offset)
            throws TidalException {
        TidalException e = new TidalException();
        PlaylistResultSet result = PlayFiTidalSDKJNI.searchPlaylists(query, limit, offset, e);
        handleError(e);
        return result;
    }

    //endregion

    //region Browse Lists

    GenreResultSet getTypeList(BrowseCategory category, int limit, int offset) throws TidalException {
        TidalException e = new TidalException();
        // Whatever the category, the result type is GenreResultSet.
        GenreResultSet result = PlayFiTidalSDKJNI.getTypeList(category, limit, offset, e);
        handleError(e);
        return result;
    }

    //endregion

    //region Browse Lists Details

    AlbumResultSet getAlbumsForType(String genre, BrowseCategory category, int limit, int offset)
            throws TidalException {
        TidalException e = new TidalException();
        // genre and category travel together to the native call, in the same order used by
        // getTracksByType and getPlaylistsForType.
        AlbumResultSet result = PlayFiTidalSDKJNI.getAlbumsForType(genre, category, limit, offset, e);
        handleError(e);
        return result;
    }

    TrackResultSet getTracksByType(String genre, BrowseCategory category, int limit, int offset)
            throws TidalException {
        TidalException e = new TidalException();
        TrackResultSet result = PlayFiTidalSDKJNI.getTracksByType(genre, category, limit, offset, e);
        handleError(e);
        return result;
    }

    PlaylistResultSet getPlaylistsForType(String genre, BrowseCategory category, int limit, int offset)
            throws TidalException {
        TidalException e = new TidalException();
        PlaylistResultSet result = PlayFiTidalSDKJNI.getPlaylistsForType(genre, category, limit, offset, e);
        handleError(e);
        return result;
    }

    //endregion

    //region Playlist Methods
    Playlist getPlaylistDetails(String uuid) throws TidalException {
        TidalException e = new TidalException();
        // Playlists are addressed by a String uuid, while tracks use int ids and albums and
        // artists use long ids throughout this class.
        Playlist result = PlayFiTidalSDKJNI.getPlaylistDetails(uuid, e);
        handleError(e);
        return result;
    }

    TrackResultSet getPlaylistTracks(String uuid, SortOrder sortOrder, TidalSortKey sortKey, int limit, int offset)
            throws TidalException {
        TidalException e = new TidalException();
        TrackResultSet result = PlayFiTidalSDKJNI.getPlaylistTracks(uuid, sortOrder, sortKey, limit, offset, e);
        handleError(e);
        return result;
    }
    //endregion

    //region Track Methods

    Track getTrackDetails(int trackId) throws TidalException {
        TidalException e = new TidalException();
        Track result = PlayFiTidalSDKJNI.getTrackDetails(trackId, e);
        handleError(e);
        return result;
    }

    Playback getPlayback(int track, AudioQuality quality) throws TidalException {
        TidalException e = new TidalException();
        // Always requests a full-length stream asset; only the track id and audio quality vary
        // between calls.
        Playback result = PlayFiTidalSDKJNI.getPlaybackTrackUrl(track, StreamType.STREAM, AssetPresentation.FULL, quality, e);
        // An invalid-session sub-status gets a re-login attempt instead of the usual handling.
        // Example: a sub-status that maps to PLAYFI_TIDAL_LOGGED_OUT_SESSIONID_NOT_VALID takes the
        // first branch, while a failure with no Error object takes the second.
        if (e.getError() != null
                && TidalErrorCode.fromCode(e.getError().getSubStatus()) == TidalErrorCode.PLAYFI_TIDAL_LOGGED_OUT_SESSIONID_NOT_VALID) {
            handleSessionError(e);
        } else {
            handleError(e);
        }
        // Reached only when nothing was thrown, because handleSessionError ends in a throw on
        // every path.
        return result;
    }

    TrackResultSet getTrackRadio(int track, int limit, int offset) throws TidalException {
        TidalException e = new TidalException();
        TrackResultSet result = PlayFiTidalSDKJNI.getTrackRadio(track, limit, offset, e);
        handleError(e);
        return result;
    }

    ContributorResultSet getTrackContributors(int track, int limit, int offset)
            throws TidalException {
        TidalException e = new TidalException();
        ContributorResultSet result = PlayFiTidalSDKJNI.getTrackContributors(track, limit, offset, e);
        handleError(e);
        return result;
    }

    //endregion

    //region Artist and Album Methods

    AlbumResultSet getAlbumsByArtist(long id, AlbumSort sort, int limit, int offset) throws TidalException {
        TidalException e = new TidalException();
        AlbumResultSet result = PlayFiTidalSDKJNI.getAlbumsByArtist(id, sort, limit, offset, e);
        handleError(e);
        return result;
    }

    TrackResultSet getTopTracksForArtist(long id, int limit, int offset) throws TidalException {
        TidalException e = new TidalException();
        TrackResultSet result = PlayFiTidalSDKJNI.getTopTracksForArtist(id, limit, offset, e);
        handleError(e);
        return result;
    }

    TrackResultSet getAlbumTracks(long id, int limit, int offset) throws TidalException {
        TidalException e = new TidalException();
        TrackResultSet result = PlayFiTidalSDKJNI.getAlbumTracks(id, limit, offset, e);
        handleError(e);
        return result;
    }

    //endregion

    //region Favorite Methods
    boolean addTrackToFavorites(int id) throws TidalException {
        TidalException e = new TidalException();
        // Any failure surfaces as the thrown TidalException; the boolean from the native call is
        // returned unchanged only when no error enum was set.
        boolean result = PlayFiTidalSDKJNI.addTrackToFavorites(id, e);
        handleError(e);
        return result;
    }

    boolean removeTrackFromFavorites(int id) throws TidalException {
        TidalException e = new TidalException();
        boolean result = PlayFiTidalSDKJNI.removeTrackFromFavorites(id, e);
        handleError(e);
        return result;
    }

    boolean addAlbumToFavorites(long id) throws TidalException {
        TidalException e = new TidalException();
        boolean result = PlayFiTidalSDKJNI.addAlbumToFavorites(id, e);
        handleError(e);
        return result;
    }

    boolean removeAlbumFromFavorites(long id) throws TidalException {
        TidalException e = new TidalException();
        boolean result = PlayFiTidalSDKJNI.removeAlbumFromFavorites(id, e);
        handleError(e);
        return result;
    }

    boolean addArtistToFavorites(long id) throws TidalException {
        TidalException e = new TidalException();
        boolean result = PlayFiTidalSDKJNI.addArtistToFavorites(id, e);
        handleError(e);
        return result;
    }

    boolean removeArtistFromFavorites(long id) throws TidalException {
        TidalException e = new TidalException();
        boolean result = PlayFiTidalSDKJNI.removeArtistFromFavorites(id, e);
        handleError(e);
        return result;
    }

    boolean addPlaylistToFavorites(String id) throws TidalException {
        TidalException e = new TidalException();
        boolean result = PlayFiTidalSDKJNI.addPlaylistToFavorites(id, e);
        handleError(e);
        return result;
    }

    boolean removePlaylistFromFavorites(String id) throws TidalException {
        TidalException e = new TidalException();
        boolean result = PlayFiTidalSDKJNI.removePlaylistFromFavorites(id, e);
        handleError(e);
        return result;
    }

    Playlist createPlaylist(String title, String description) throws TidalException {
        TidalException e = new TidalException();
        Playlist result = PlayFiTidalSDKJNI.createPlaylist(title, description, e);
        handleError(e);
        return result;
    }

    boolean deletePlaylist(String id, String eTag) throws TidalException {
        TidalException e = new TidalException();
        // eTag is handed to the native call along with the playlist id; nothing here reads or
        // checks it.
        boolean result = PlayFiTidalSDKJNI.deletePlaylist(id, eTag, e);
        handleError(e);
        return result;
    }

    String addTracksToPlaylist(String id, int startIndex, int limit, String eTag) throws TidalException {
        TidalException e = new TidalException();
        // Like the other playlist edits here, this returns whatever String the native call yields
        // once handleError has let it through.
        String result = PlayFiTidalSDKJNI.addTracksToPlaylist(id, startIndex, limit, eTag, e);
        handleError(e);
        return result;
    }

    String deleteTracksFromPlaylist(String id, int index, String eTag) throws TidalException {
        TidalException e = new TidalException();
        String result = PlayFiTidalSDKJNI.deleteTracksFromPlaylist(id, index, eTag, e);
        handleError(e);
        return result;
    }

    boolean updatePlaylist(String id, String title, String description) throws TidalException {
        TidalException e = new TidalException();
        boolean result = PlayFiTidalSDKJNI.updatePlaylist(id, title, description, e);
        handleError(e);
        return result;
    }

    String addAlbumTracksToPlaylist(long id, String eTag, String trackIds) throws TidalException {
        TidalException e = new TidalException();
        // trackIds arrives as one String rather than a list and is passed on without parsing.
        String result = PlayFiTidalSDKJNI.addAlbumTracksToPlaylist(id, eTag, trackIds, e);
        handleError(e);
        return result;
    }

    String addPlaylistTracksToPlaylist(String toId, String fromId, String eTag)
            throws TidalException {
        TidalException e = new TidalException();
        String result = PlayFiTidalSDKJNI.addPlaylistTracksToPlaylist(toId, fromId, eTag, e);
        handleError(e);
        return result;
    }

    boolean isFavoritePlaylist(String id) throws TidalException {
        TidalException e = new TidalException();
        boolean result = PlayFiTidalSDKJNI.isFavoritePlaylist(id, e);
        handleError(e);
        return result;
    }

    boolean isFavoriteAlbum(long id) throws TidalException {
        TidalException e = new TidalException();
        boolean result = PlayFiTidalSDKJNI.isFavoriteAlbum(id, e);
        handleError(e);
        return result;
    }

    boolean isFavoriteArtist(long id) throws TidalException {
        TidalException e = new TidalException();
        boolean result = PlayFiTidalSDKJNI.isFavoriteArtist(id, e);
        handleError(e);
        return result;
    }

    boolean isFavoriteTrack(int id) throws TidalException {
        TidalException e = new TidalException();
        boolean result = PlayFiTidalSDKJNI.isFavoriteTrack(id, e);
        handleError(e);
        return result;
    }
    //endregion

    String moveTracksInPlaylist(String playlistId, String trackIds, String eventIds, String newEventIds)
            throws TidalException {
        TidalException e = new TidalException();
        // All three id arguments are single Strings forwarded unchanged to the native layer.
        String result = PlayFiTidalSDKJNI.moveTracksInPlaylist(playlistId, trackIds, eventIds, newEventIds, e);
        handleError(e);
        return result;
    }


    Subscriptions getSubscriptions() throws TidalException {
        TidalException e = new TidalException();
        // Takes no input besides the out-parameter exception and follows the same error path as
        // the other queries.
        Subscriptions result = PlayFiTidalSDKJNI.getSubscriptions(e);
        handleError(e);
        return result;
    }

    //region User Info Methods

    RecoverPassword recoverPassword(String id) throws TidalException {
        TidalException e = new TidalException();
        // Maps to the native getRecoverPassword call, passing id through unchanged.
        RecoverPassword result = PlayFiTidalSDKJNI.getRecoverPassword(id, e);
        handleError(e);
        return result;
    }

    //endregion

    // Tries to log back in with the stored credentials once the session id is no longer valid.
    @SneakyThrows
    private void handleSessionError(TidalException e) {
        // @SneakyThrows lets the checked TidalException throws below escape without a throws
        // clause; every path through this method ends in a throw.
        TidalErrorCode code;
        Error error;

        // Recomputes the code from the sub-status and stores it on e, so the exception thrown at
        // the end carries the session-error enum.
        error = e.getError();
        code = TidalErrorCode.fromCode(error.getSubStatus());
        e.setErrorEnum(code);

        PreferenceStore pstore = PreferenceStore.getInstance(context);
        // Without both stored values no retry is possible, so the original exception is thrown at
        // once.
        if (pstore.getString("tidal_username", null) == null
                || pstore.getString("tidal_password", null) == null) {
            throw e;
        }

        // Attempt to log back in.
        TidalException e1 = new TidalException();
        // The returned LoginData is discarded; only the fresh e1 is examined to tell whether
        // re-login worked.
        PlayFiTidalSDKJNI.login(
                pstore.getString("tidal_username", null),
                pstore.getString("tidal_password", null),
                e1
        );
        // If re-login fails, the current zone gets the same PlayerManager command used for other
        // fatal errors. A status is posted with the original code and user message, and the login
        // error e1 is thrown instead of e.
        if (e1.getError() != null) {
            ZoneLayout layout = PlayFiTidalSingleton.getInstance().getCurrentZone();
            PlayerManager.getInstance().invokeCommand(layout, 9932690, new Object[0]);
            TidalStatus.getInstance().postStatus(code, error.getUserMessage(), layout);
            throw e1;
        }

        // Even after a successful re-login the original exception is thrown, so this path never
        // yields a Playback; a new getPlayback call is needed to get one.
        throw e;
    }

    private void handleError(TidalException e) throws TidalException {
        TidalErrorCode code;
        Error error;

        // A null error enum means success, and this is the only normal return; once the enum is
        // set, every path below throws.
        if (e.getErrorEnum() == null) {
            return;
        }

        // An enum with no Error object gets extra handling only for the four connectivity codes;
        // any other enum is thrown as it stands.
        if (e.getError() == null) {
            switch (e.getErrorEnum()) {
                case NETWORK_TIMEOUT:
                case TIDAL_WIFI_NOT_AVAILABLE:
                case TIDAL_NETWORK_NOT_AVAILABLE:
                case COULDNT_RESOLVE_HOST: {
                    // All four connectivity codes collapse into NETWORK_TIMEOUT. Example:
                    // COULDNT_RESOLVE_HOST becomes NETWORK_TIMEOUT, the current zone gets the
                    // command, and the status is posted with a null message because there is no
                    // Error to supply one.
                    code = TidalErrorCode.NETWORK_TIMEOUT;
                    e.setErrorEnum(code);
                    ZoneLayout layout = PlayFiTidalSingleton.getInstance().getCurrentZone();
                    PlayerManager.getInstance().invokeCommand(layout, 9932690, new Object[0]);
                    TidalStatus.getInstance().postStatus(code, null, layout);
                    break;
                }
            }

            throw e;
        }

        error = e.getError();
        // When an Error object exists, its sub-status decides the code and replaces whatever enum
        // the native layer set.
        code = TidalErrorCode.fromCode(error.getSubStatus());
        e.setErrorEnum(code);

        // Only concurrent playback and the two subscription codes notify the zone and post a
        // status; every other code, including an invalid session reached from methods other than
        // getPlayback, is simply thrown.
        switch (code) {
            case PLAYFI_TIDAL_USER_PLAYING_ON_ANOTHER_CLIENT: {
                ZoneLayout layout = PlayFiTidalSingleton.getInstance().getCurrentZone();
                PlayerManager.getInstance().invokeCommand(layout, 9932690, new Object[0]);
                TidalStatus.getInstance().postStatus(code, error.getUserMessage(), layout);
                break;
            }
            case PLAYFI_TIDAL_NOT_VALID_SUBSCRIPTION:
            // Both subscription codes share one branch, whose steps match the concurrent-playback
            // case above.
            case PLAYFI_TIDAL_SUBSCRIPTION_NOT_VALID_FOR_SOUND_QUALITY: {
                ZoneLayout layout = PlayFiTidalSingleton.getInstance().getCurrentZone();
                PlayerManager.getInstance().invokeCommand(layout, 9932690, new Object[0]);
                TidalStatus.getInstance().postStatus(code, error.getUserMessage(), layout);
                break;
            }
        }

        // Thrown in every case once an Error object exists, whether or not a status was posted.
        throw e;
    }
}
