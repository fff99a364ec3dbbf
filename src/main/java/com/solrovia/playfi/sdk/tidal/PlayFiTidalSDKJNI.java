package com.solrovia.playfi.sdk.tidal;

/**
 * This is the class used to interface
 * with the jni and native layer
 */
class PlayFiTidalSDKJNI {

    static {
        // Runs once, on first use of this class. If the library cannot be loaded, the
        // UnsatisfiedLinkError escapes class initialization and every later call into this class
        // fails with NoClassDefFoundError.
        System.loadLibrary("playfitidal");
    }

    /**
     * Initializes the tidal sdk with the specified
     * api key
     *
     * @param clientKey the api key
     */
    static void initialize(String clientKey) {
        // The key goes to the native layer unchanged; this wrapper does no null or empty check.
        initNative(clientKey);
    }

    /**
     * Logs the user in
     *
     * @param email    user name (email)
     * @param password password
     * @return {@link LoginData} object on success, null on failure
     */
    static LoginData login(String email, String password, TidalException tidalException) {
        // Nothing is thrown from here. The TidalException is passed down for the native side to
        // fill, because a null return alone carries no error details.
        return loginNative(email, password, tidalException);
    }

    /**
     * checks if the user is logged in
     *
     * @return true if logged in, false otherwise
     */
    static boolean isUserLoggedIn() {
        // No TidalException here, so a false result cannot be told apart from a failed native
        // call.
        return isUserLoggedInNative();
    }

    /**
     * Logs the user out
     */
    static void logout(TidalException tidalException) {
        // There is no return value, so success or failure shows only through the TidalException.
        logoutNative(tidalException);
    }

    /**
     * Get all favorite artists
     *
     * @return A {@link ArtistResultSet} Object on success,
     * null on failure
     */
    static ArtistResultSet getFavoriteArtists(SortOrder sortOrder, ArtistFilter artistFilter,
                                              PlaylistVisibility userFilter, int offset, int limit,
                                              TidalException tidalException) {
        // Enums cross JNI as ordinals, so reordering or inserting constants in SortOrder,
        // ArtistFilter or PlaylistVisibility changes what the native side receives. The native
        // call takes limit before offset, the reverse of this method's parameters. For example,
        // offset 40 and limit 20 are sent as "20", "40".
        return getFavoriteArtistsNative(sortOrder.ordinal(), artistFilter.ordinal(),
                userFilter.ordinal(), String.valueOf(limit), String.valueOf(offset), tidalException);
    }

    /**
     * Get all favorite albums
     *
     * @return A {@link AlbumResultSet} Object on success,
     * null on failure
     */
    static AlbumResultSet getFavoriteAlbums(SortOrder sortOrder, AlbumImageSize albumImageSize,
                                            PlaylistVisibility playlistVisibility, int offset,
                                            int limit, TidalException tidalException) {
        // AlbumImageSize follows the same ordinal contract. Numbers become decimal strings with no
        // range check, so an offset of -1 is sent as "-1".
        return getFavoriteAlbumsNative(sortOrder.ordinal(), albumImageSize.ordinal(),
                playlistVisibility.ordinal(), String.valueOf(limit), String.valueOf(offset), tidalException);
    }

    /**
     * Get all favorite tracks
     *
     * @return A {@link TrackResultSet} object on success , null on failure
     */
    static TrackResultSet getFavoriteTracks(SortOrder sortOrder, TidalSortKey tidalSortKey,
                                            PlaylistVisibility playlistVisibility, int offset,
                                            int limit, TidalException tidalException) {
        // The doubled "s" in the native name is part of the JNI binding, so renaming this
        // declaration requires the matching native symbol to change too.
        return getFavoriteTrackssNative(sortOrder.ordinal(), tidalSortKey.ordinal(),
                playlistVisibility.ordinal(), String.valueOf(limit), String.valueOf(offset),
                tidalException);
    }

    /**
     * Get all favorite playlists
     *
     * @return A {@link PlaylistResultSet} Object on success,
     * null on failure
     */
    static PlaylistResultSet getFavoritePlaylists(SortOrder sortOrder, SearchOrder searchOrder,
                                                  PlaylistVisibility playlistVisibility, int offset,
                                                  int limit, TidalException tidalException) {
        // The SearchOrder ordinal fills the second slot, where the artist and album variants pass
        // a filter or an image size.
        return getFavoritePlaylistNative(sortOrder.ordinal(), searchOrder.ordinal(),
                playlistVisibility.ordinal(), String.valueOf(limit), String.valueOf(offset),
                tidalException);
    }

    /**
     * Get all user playlists
     *
     * @return A {@link PlaylistResultSet} Object on success,
     * null on failure
     */
    static PlaylistResultSet getUserPlaylists(SortOrder sortOrder, SearchOrder searchOrder,
                                              int offset, int limit, TidalException tidalException) {
        // The native order here is limit, offset, searchOrder, sortOrder, the reverse of this
        // method's enum parameters. Both are ints, so swapping them compiles and sends a valid but
        // wrong ordinal.
        return getUserPlaylistsNative(String.valueOf(limit), String.valueOf(offset),
                searchOrder.ordinal(), sortOrder.ordinal(), tidalException);
    }

    /**
     * gets the list of search suggestions
     *
     * @param query search query
     * @param offset offset
     * @param limit limit
     * @return return The suggestion list {@link SearchAutoCompleteResultSet} on success, otherwise null
     */
    static SearchAutoCompleteResultSet autoCompleteSearch(String query, int offset, int limit,
                                                          TidalException tidalException) {
        // Suggestions always cover tracks, albums, artists and playlists. The type list and the
        // "true" flag are fixed strings here, not caller options. The query is passed on as given,
        // including null.
        return searchAutoCompleteNative(String.valueOf(limit), String.valueOf(offset),
                query, "TRACK,ALBUM,ARTIST,PLAYLIST", "true", tidalException);
    }

    /**
     * Searches for artists against the query
     *
     * @param query search query
     * @return A {@link ArtistResultSet} object on success,
     * null on failure
     */
    static ArtistResultSet searchArtists(String query, int offset, int limit, TidalException tidalException) {
        // As in every paged call here, limit comes before offset in the native call.
        return searchArtistsNative(String.valueOf(limit), String.valueOf(offset), query, tidalException);
    }

    /**
     * Searches for Albums against the query
     *
     * @param query search query
     * @return A {@link AlbumResultSet} object on success,
     * null on failure
     */
    static AlbumResultSet searchAlbums(String query, int offset, int limit, TidalException tidalException) {
        return searchAlbumsNative(String.valueOf(limit), String.valueOf(offset), query, tidalException);
    }

    /**
     * Searches for Tracks against the query
     *
     * @param query search query
     * @return A {@link TrackResultSet} object on success,
     * null on failure
     */
    static TrackResultSet searchTracks(String query, int offset, int limit, TidalException tidalException) {
        return searchTracksNative(String.valueOf(limit), String.valueOf(offset), query, tidalException);
    }

    /**
     * Searches for Playlists against the query
     *
     * @param query search query
     * @return A {@link PlaylistResultSet} object on success,
     * null on failure
     */
    static PlaylistResultSet searchPlaylists(String query, int offset, int limit, TidalException tidalException) {
        return searchPlaylistsNative(String.valueOf(limit), String.valueOf(offset), query, tidalException);
    }

    /**
     * Gets the list of types for a browse category
     *
     * @return A {@link GenreResultSet} object containing results on success,
     * null on failure
     */
    static GenreResultSet getTypeList(BrowseCategory category, int offset, int limit,
                                      TidalException tidalException) {
        // BrowseCategory is sent as an ordinal, after limit and offset.
        return getTypeListNative(String.valueOf(limit), String.valueOf(offset), category.ordinal(),
                tidalException);
    }

    /**
     * Get albums for a particular type
     *
     * @param type the genre name
     * @return A {@link AlbumResultSet} object on success
     * null on failure
     */
    static AlbumResultSet getAlbumsForType(String type, BrowseCategory category, int offset, int limit,
                                           TidalException tidalException) {
        // The native order is category then type, while the track and playlist variants take type
        // then category.
        return getAlbumForTypeNative(String.valueOf(limit), String.valueOf(offset), category.ordinal(),
                type, tidalException);
    }

    /**
     * Get Tracks for a particular type
     *
     * @param type The genre name
     * @return A {@link TrackResultSet} on success
     * null on failure
     */
    static TrackResultSet getTracksByType(String type, BrowseCategory category, int offset, int limit,
                                          TidalException tidalException) {
        return getTrackByTypeNative(String.valueOf(limit), String.valueOf(offset), type, category.ordinal(),
                tidalException);
    }

    /**
     * gets playlists for the particular type
     *
     * @param type the genre name
     * @return A {@link PlaylistResultSet} on success
     * null on failure
     */
    static PlaylistResultSet getPlaylistsForType(String type, BrowseCategory category, int offset, int limit,
                                                 TidalException tidalException) {
        return getPlaylistForTypeNative(String.valueOf(limit), String.valueOf(offset), type,
                category.ordinal(), tidalException);
    }

    /**
     * Get playlist details from the playlist id
     *
     * @param playlistId The playlist id
     * @return A {@link Playlist} object on success,
     * null on failure
     */
    static Playlist getPlaylistDetails(String playlistId, TidalException tidalException) {
        return getPlaylistDetailsNative(playlistId, tidalException);
    }

    /**
     * Gets playlist tracks for the provided playlist id
     *
     * @param playlistId The playlist id
     * @return A {@link TrackResultSet} object on success,
     * null on failure
     */
    static TrackResultSet getPlaylistTracks(String playlistId, SortOrder sortOrder, TidalSortKey sortKey,
                                            int offset, int limit, TidalException tidalException) {
        // The native call takes sortKey before sortOrder, the opposite of this method's
        // parameters. Both are ints, so a swap is not caught by the compiler.
        return getPlaylistTrackNative(playlistId, String.valueOf(limit), String.valueOf(offset),
                sortKey.ordinal(), sortOrder.ordinal(), tidalException);
    }

    /**
     * Get track details from the provided track id
     *
     * @param trackId The trackId
     * @return A {@link Track} object on success,
     * null on failure
     */
    static Track getTrackDetails(int trackId, TidalException tidalException) {
        // Track ids are int here, while artist and album ids are long. Both are sent as decimal
        // strings.
        return getTrackDetailsNative(String.valueOf(trackId), tidalException);
    }

    /**
     * Get Playback url
     *
     * @param trackId The trackId
     * @return A {@link Playback} object on success,
     * null on failure
     */
    static Playback getPlaybackTrackUrl(int trackId, StreamType streamType, AssetPresentation assetPresentation,
                                        AudioQuality audioQuality, TidalException tidalException) {
        // Three enums cross as ordinals. Playback decodes its asset presentation and sound quality
        // back from ints with values()[i], so the AssetPresentation and AudioQuality order must
        // match on both sides.
        return getPlaybackTrackUrlNative(String.valueOf(trackId), streamType.ordinal(), assetPresentation.ordinal(),
                audioQuality.ordinal(), tidalException);
    }

    /**
     * Gets track radio for a particular trackId
     *
     * @param trackId The trackId
     * @return A {@link TrackResultSet} object on success,
     * null on failure
     */
    static TrackResultSet getTrackRadio(int trackId, int offset, int limit, TidalException tidalException) {
        // The track id is sent last, as a string, after limit and offset.
        return getTrackRadioNative(String.valueOf(limit), String.valueOf(offset), String.valueOf(trackId),
                tidalException);
    }

    /**
     * Get Track contributors
     *
     * @param trackId The trackId
     * @return A {@link ContributorResultSet} object on success,
     * null on failure
     */
    static ContributorResultSet getTrackContributors(int trackId, int offset, int limit, TidalException tidalException) {
        // Same argument layout as track radio: limit, offset, then the track id.
        return getTrackContributorNative(String.valueOf(limit), String.valueOf(offset), String.valueOf(trackId),
                tidalException);
    }

    /**
     * Get albums for an artistId
     *
     * @param artistId The artistId
     * @return A {@link AlbumResultSet} object on success
     * null on failure
     */
    static AlbumResultSet getAlbumsByArtist(long artistId, AlbumSort sort, int offset, int limit,
                                            TidalException tidalException) {
        // Unlike the other paged calls, the sort ordinal comes first and the artist id precedes
        // limit and offset.
        return getAlbumByArtistNative(sort.ordinal(), String.valueOf(artistId), String.valueOf(limit),
                String.valueOf(offset), tidalException);
    }

    /**
     * Get Top tracks for an artistId
     *
     * @param artistId The artistId
     * @return A {@link TrackResultSet} object on success,
     * null on failure
     */
    static TrackResultSet getTopTracksForArtist(long artistId, int offset, int limit,
                                                TidalException tidalException) {
        // The artist id is a long and is sent in full as a decimal string, with no narrowing to
        // int.
        return getTopTracksForArtistNative(String.valueOf(limit), String.valueOf(offset),
                String.valueOf(artistId), tidalException);
    }

    /**
     * Get album tracks from a albumId
     *
     * @param albumId The albumId
     * @return A {@link TrackResultSet} object on success,
     * null on failure
     */
    static TrackResultSet getAlbumTracks(long albumId, int offset, int limit,
                                         TidalException tidalException) {
        return getAlbumTrackNative(String.valueOf(limit), String.valueOf(offset),
                String.valueOf(albumId), tidalException);
    }

    /**
     * add Tracks to favorites
     *
     * @param trackId  trackId of the track to add
     * @return true on success, false otherwise
     */
    static boolean addTrackToFavorites(int trackId, TidalException tidalException) {
        // Ids are turned into decimal strings before crossing to native; for example, id 12345 is
        // sent as "12345".
        return addTrackToFavoriteNative(String.valueOf(trackId), tidalException);
    }

    /**
     * remove Tracks from favorites
     *
     * @param trackId  trackId of the track to remove
     * @return true on success, false otherwise
     */
    static boolean removeTrackFromFavorites(int trackId, TidalException tidalException) {
        return removeTrackFromFavoritesNative(String.valueOf(trackId), tidalException);
    }

    /**
     * add album to favorites
     *
     * @param albumId  albumId of the album to add
     * @return true on success, false otherwise
     */
    static boolean addAlbumToFavorites(long albumId, TidalException tidalException) {
        // A false result covers every failure; the reason is only in the TidalException.
        return addAlbumToFavoriteNative(String.valueOf(albumId), tidalException);
    }

    /**
     * remove album from favorites
     *
     * @param albumId  albumId of the album to remove
     * @return true on success, false otherwise
     */
    static boolean removeAlbumFromFavorites(long albumId, TidalException tidalException) {
        return removeAlbumFromFavoritesNative(String.valueOf(albumId), tidalException);
    }

    /**
     * add artist to favorites
     *
     * @param artistId artistId of the artist to add
     * @return true on success, false otherwise
     */
    static boolean addArtistToFavorites(long artistId, TidalException tidalException) {
        return addArtistToFavoriteNative(String.valueOf(artistId), tidalException);
    }

    /**
     * remove artist from favorites
     *
     * @param artistId artistId of the artist to remove
     * @return true on success, false otherwise
     */
    static boolean removeArtistFromFavorites(long artistId, TidalException tidalException) {
        return removeArtistFromFavoritesNative(String.valueOf(artistId), tidalException);
    }

    /**
     * add playlist to favorites
     *
     * @param playlistId id of the playlist to add
     * @return true on success, false otherwise
     */
    static boolean addPlaylistToFavorites(String playlistId, TidalException tidalException) {
        // Playlist ids are already strings and pass through unchanged.
        return addPlaylistToFavoriteNative(playlistId, tidalException);
    }

    /**
     * remove playlist from favorites
     *
     * @param playlistId id of the playlist to remove
     * @return true on success, false otherwise
     */
    static boolean removePlaylistFromFavorites(String playlistId, TidalException tidalException) {
        return removePlaylistFromFavoritesNative(playlistId, tidalException);
    }

    /**
     * Creates a playlist
     *
     * @param title       playlist title
     * @param description description
     * @return {@link Playlist} object on success, null otherwise
     */
    static Playlist createPlaylist(String title, String description, TidalException tidalException) {
        return createPlaylistNative(title, description, tidalException);
    }

    /**
     * Deletes a playlist
     *
     * @param playlistId id of the playlist to delete
     * @param eTag       playlist etag
     * @return true on success, false otherwise
     */
    static boolean deletePlaylist(String playlistId, String eTag, TidalException tidalException) {
        // The eTag is passed through untouched; this layer neither fetches nor caches it.
        return deletePlaylistNative(playlistId, eTag, tidalException);
    }

    /**
     * Adds tracks to a playlist
     *
     * @param playlistId playlist id
     * @param eTag       playlist etag
     * @return returns etag on success, null otherwise
     */
    static String addTracksToPlaylist(String playlistId, int position, int numTracks, String eTag, TidalException tidalException) {
        // Position and count are only converted to strings. An etag comes back on success and null
        // on failure, so a null result must not overwrite the caller's stored etag.
        return addTracksInPlaylistNative(playlistId, String.valueOf(position), String.valueOf(numTracks), eTag, tidalException);
    }

    /**
     * deletes tracks from a playlist
     *
     * @param playlistId playlist id
     * @param trackIndex index of track to delete
     * @param eTag       playlist etag
     * @return returns etag on success, null otherwise
     */
    static String deleteTracksFromPlaylist(String playlistId, int trackIndex, String eTag, TidalException tidalException) {
        // A single index, sent as a decimal string, despite the plural in the method name.
        return deleteTracksFromPlaylistNative(playlistId, String.valueOf(trackIndex), eTag, tidalException);
    }

    /**
     * Update playlist title
     *
     * @param playlistId playlist id
     * @param eTag       playlist etag
     * @param title      title to update
     * @return true on success, false otherwise
     */
    static boolean updatePlaylist(String playlistId, String title, String eTag, TidalException tidalException) {
        // This edit returns a boolean, unlike the track edits, which return an etag.
        return updatePlaylistNative(playlistId, title, eTag, tidalException);
    }

    /**
     * add album tracks to a playlist
     *
     * @param playlistId playlist Id
     * @param eTag       etag of playlist
     * @param albumId    albumId of the album
     * @return returns etag on success, null otherwise
     */
    static String addAlbumTracksToPlaylist(long albumId, String playlistId, String eTag, TidalException tidalException) {
        // The native order is album id first, then playlist id, then the eTag.
        return addAlbumTracksToPlaylistNative(String.valueOf(albumId), playlistId, eTag, tidalException);
    }

    /**
     * check if a playlist is favorite
     *
     * @param playlistId playlist id
     * @return true on success, false otherwise
     */
    static boolean isFavoritePlaylist(String playlistId, TidalException tidalException) {
        // False means either "not a favorite" or a failed call; only the TidalException tells them
        // apart.
        return isFavoritePlaylistNative(playlistId, tidalException);
    }

    /**
     * check if an album is favorite
     *
     * @return true on success, false otherwise
     */
    static boolean isFavoriteAlbum(long albumId, TidalException tidalException) {
        // This id crosses as a long, not a string, unlike the add and remove calls for albums.
        return isFavoriteAlbumNative(albumId, tidalException);
    }

    /**
     * check if an artist is favorite
     *
     * @param artistId the id of the artist
     * @return true on success, false otherwise
     */
    static boolean isFavoriteArtist(long artistId, TidalException tidalException) {
        // Same as the album check: a raw long is passed, and false is ambiguous without the
        // TidalException.
        return isFavoriteArtistNative(artistId, tidalException);
    }

    /**
     * check if a track is favorite
     *
     * @param trackId the id of the track
     * @return true on success, false otherwise
     */
    static boolean isFavoriteTrack(int trackId, TidalException tidalException) {
        // The track id crosses as an int, not a string as in the other track calls.
        return isFavoriteTrackNative(trackId, tidalException);
    }

    /**
     * add playlist tracks to another playlist
     *
     * @param sourcePlaylistId the id of the source playlist
     * @param destPlaylistId   the id of the destination playlist
     * @param eTag             etag of the new playlist
     * @return returns etag on success, null otherwise
     */
    static String addPlaylistTracksToPlaylist(String sourcePlaylistId, String destPlaylistId, String eTag, TidalException tidalException) {
        // The source id goes first and the destination id second; both are Strings, so a swap
        // still compiles.
        return addPlaylistTracksToPlaylistNative(sourcePlaylistId, destPlaylistId, eTag, tidalException);
    }

    static Subscriptions getSubscriptions(TidalException tidalException) {
        // No input other than the exception holder; a null result is the only failure signal
        // besides it.
        return getSubscriptionsNative(tidalException);
    }

    static RecoverPassword getRecoverPassword(String email, TidalException tidalException) {
        // The email is passed on unchanged, with no format check.
        return getRecoverPasswordNative(email, tidalException);
    }

    static String moveTracksInPlaylist(String playlistId, String selectedTrackIndices, String toPosition, String eTag, TidalException tidalException) {
        // The indices and position are already strings and are passed as given; any formatting of
        // the index list is up to the caller.
        return moveTracksInPlaylistNative(playlistId, selectedTrackIndices, toPosition, eTag, tidalException);
    }

    ////////////////////Native Methods ////////////////////////////////////

    /**
     * Initializes the tidal sdk with the specified
     * client key
     *
     * @param clientKey the api key
     */
    private static native void initNative(String clientKey);

    /**
     * Logs the user in
     *
     * @param email    user name (email)
     * @param password password
     * @return {@link LoginData} object on success, null on failure
     */
    private static native LoginData loginNative(String email, String password, TidalException tidalException);

    /**
     * checks if the user is logged in
     *
     * @return true if logged in, false otherwise
     */
    private static native boolean isUserLoggedInNative();

    /**
     * Logs the user out
     */
    private static native void logoutNative(TidalException tidalException);

    /**
     * Get all favorite artists
     *
     * @return A {@link ArtistResultSet} Object on success,
     * null on failure
     */
    private static native ArtistResultSet getFavoriteArtistsNative(int sortOrder, int artistFilter,
                                                                   int userFilter, String limit,
                                                                   String offset, TidalException tidalException);

    /**
     * Get all favorite albums
     *
     * @return A {@link AlbumResultSet}Object on success
     * null on failure
     */
    private static native AlbumResultSet getFavoriteAlbumsNative(int sortOrder, int albumImageSize,
                                                                 int playlistVisibility, String limit,
                                                                 String offset, TidalException tidalException);

    /**
     * Get all favorite tracks
     *
     * @return A {@link TrackResultSet} object on success , null on failure
     */
    private static native TrackResultSet getFavoriteTrackssNative(int sortOrder, int tidalSortKey,
                                                                  int playlistVisibility, String limit,
                                                                  String offset, TidalException tidalException);

    /**
     * Get all favorite playlists
     *
     * @return A {@link PlaylistResultSet} Object on success,
     * null on failure
     */
    private static native PlaylistResultSet getFavoritePlaylistNative(int sortOrder, int searchOrder,
                                                                      int playlistVisibility, String limit,
                                                                      String offset, TidalException tidalException);

    /**
     * Get all user  playlists
     *
     * @return A {@link PlaylistResultSet} Object on success,
     * null on failure
     */
    private static native PlaylistResultSet getUserPlaylistsNative(String limit, String offset,
                                                                   int searchOrder, int sortOrder, TidalException tidalException);

    /**
     * gets the list of search suggestions
     *
     * @param query search query
     * @return return The suggestion list {@link SearchAutoCompleteResultSet} on success, otherwise null
     */
    private static native SearchAutoCompleteResultSet searchAutoCompleteNative(String limit,
                                                                              String offset, String query, String types,
                                                                              String includePlaylists, TidalException tidalException);

    /**
     * Searches for artists against the query
     *
     * @param query search query
     * @return A {@link ArtistResultSet} object on success,
     * null on failure
     */
    private static native ArtistResultSet searchArtistsNative(String limit, String offset,
                                                              String query, TidalException tidalException);

    /**
     * Searches for Albums against the query
     *
     * @param query search query
     * @return A {@link AlbumResultSet} object on success,
     * null on failure
     */
    private static native AlbumResultSet searchAlbumsNative(String limit, String offset, String query,
                                                            TidalException tidalException);

    /**
     * Searches for Tracks against the query
     *
     * @param query search query
     * @return A {@link TrackResultSet} object on success,
     * null on failure
     */
    private static native TrackResultSet searchTracksNative(String limit, String offset, String query,
                                                            TidalException tidalException);

    /**
     * Searches for Playlists against the query
     *
     * @param query search query
     * @return A {@link PlaylistResultSet} object on success,
     * null on failure
     */
    private static native PlaylistResultSet searchPlaylistsNative(String limit, String offset, String query,
                                                                  TidalException tidalException);

    /**
     * Gets the list of types for a browse category
     *
     * @return A {@link GenreResultSet} object containing results on success,
     * null on failure
     */
    private static native GenreResultSet getTypeListNative(String limit,
                                                           String offset, int category, TidalException tidalException);

    /**
     * Get albums for a particular type
     *
     * @param type the genre name
     * @return A {@link AlbumResultSet} object on success
     * null on failure
     */
    private static native AlbumResultSet getAlbumForTypeNative(String limit,
                                                               String offset, int category, String type, TidalException tidalException);

    /**
     * Get Tracks for a particular type
     *
     * @param type The genre name
     * @return A {@link TrackResultSet} on success
     * null on failure
     */
    private static native TrackResultSet getTrackByTypeNative(String limit, String offset,
                                                              String type, int category, TidalException tidalException);

    /**
     * gets playlists for the particular type
     *
     * @param type the genre name
     * @return A {@link PlaylistResultSet} on success
     * null on failure
     */
    private static native PlaylistResultSet getPlaylistForTypeNative(String limit, String offset,
                                                                     String type, int category, TidalException tidalException);

    /**
     * Get playlist details from the playlist id
     *
     * @param playlistId The playlist id
     * @return A {@link Playlist} object on success,
     * null on failure
     */
    private static native Playlist getPlaylistDetailsNative(String playlistId, TidalException tidalException);

    /**
     * Gets playlist tracks for the provided playlist id
     *
     * @param playlistId The playlist id
     * @return A {@link TrackResultSet} object on success,
     * null on failure
     */
    private static native TrackResultSet getPlaylistTrackNative(String playlistId,
                                                                String limit, String offset, int sortKey, int sortOrder, TidalException tidalException);

    /**
     * Get track details from the provided track id
     *
     * @param trackId The trackId
     * @return A {@link Track} object on success,
     * null on failure
     */
    private static native Track getTrackDetailsNative(String trackId, TidalException tidalException);

    /**
     * Get Playback url
     *
     * @param trackId The trackId
     * @return A {@link Playback} object on success,
     * null on failure
     */
    private static native Playback getPlaybackTrackUrlNative(String trackId, int streamType,
                                                             int assetPresentation,
                                                             int audioQuality, TidalException tidalException);

    /**
     * Gets track radio for a particular trackId
     *
     * @param trackId The trackId
     * @return A {@link TrackResultSet} object on success,
     * null on failure
     */
    private static native TrackResultSet getTrackRadioNative(String limit, String offset,
                                                             String trackId, TidalException tidalException);

    /**
     * Get Track contributors
     *
     * @param trackId The trackId
     * @return A {@link ContributorResultSet} object on success,
     * null on failure
     */
    private static native ContributorResultSet getTrackContributorNative(String limit, String offset,
                                                                         String trackId, TidalException tidalException);

    /**
     * Get albums for an artistId
     *
     * @param artistId The artistId
     * @return A {@link AlbumResultSet} object on success
     * null on failure
     */
    private static native AlbumResultSet getAlbumByArtistNative(int sortOrder,
                                                                String artistId, String limit, String offset, TidalException tidalException);

    /**
     * Get Top tracks for an artistId
     *
     * @param artistId The artistId
     * @return A {@link TrackResultSet} object on success,
     * null on failure
     */
    private static native TrackResultSet getTopTracksForArtistNative(String limit, String offset,
                                                                     String artistId, TidalException tidalException);

    /**
     * Get album tracks from a albumId
     *
     * @param albumId The albumId
     * @return A {@link TrackResultSet} object on success,
     * null on failure
     */
    private static native TrackResultSet getAlbumTrackNative(String limit, String offset,
                                                             String albumId, TidalException tidalException);

    /**
     * add Tracks to favorites
     *
     * @param trackId  trackId of the track to add
     * @return true on success, false otherwise
     */
    private static native boolean addTrackToFavoriteNative(String trackId, TidalException tidalException);

    /**
     * remove Tracks from favorites
     *
     * @param trackId  trackId of the track to remove
     * @return true on success, false otherwise
     */
    private static native boolean removeTrackFromFavoritesNative(String trackId, TidalException tidalException);

    /**
     * add album to favorites
     *
     * @param albumId  albumId of the album to add
     * @return true on success, false otherwise
     */
    private static native boolean addAlbumToFavoriteNative(String albumId, TidalException tidalException);

    /**
     * remove album from favorites
     *
     * @param albumId albumId of the album to remove
     * @return true on success, false otherwise
     */
    private static native boolean removeAlbumFromFavoritesNative(String albumId, TidalException tidalException);

    /**
     * add artist to favorites
     *
     * @param artistId artistId of the artist to add
     * @return true on success, false otherwise
     */
    private static native boolean addArtistToFavoriteNative(String artistId, TidalException tidalException);

    /**
     * remove artist from favorites
     *
     * @param artistId artistId of the artist to remove
     * @return true on success, false otherwise
     */
    private static native boolean removeArtistFromFavoritesNative(String artistId, TidalException tidalException);

    /**
     * add playlist to favorites
     *
     * @param playlistId id of the playlist to add
     * @return true on success, false otherwise
     */
    private static native boolean addPlaylistToFavoriteNative(String playlistId, TidalException tidalException);

    /**
     * remove playlist from favorites
     *
     * @param playlistId id of the playlist to remove
     * @return true on success, false otherwise
     */
    private static native boolean removePlaylistFromFavoritesNative(String playlistId, TidalException tidalException);

    /**
     * Creates a playlist
     *
     * @param title       playlist title
     * @param description description
     * @return {@link Playlist} object on success, null otherwise
     */
    private static native Playlist createPlaylistNative(String title, String description, TidalException tidalException);

    /**
     * Deletes a playlist
     *
     * @param playlistId id of the playlist to delete
     * @param eTag       playlist etag
     * @return true on success, false otherwise
     */
    private static native boolean deletePlaylistNative(String playlistId, String eTag, TidalException tidalException);

    /**
     * Adds tracks to a playlist
     *
     * @param playlistId playlist id
     * @param eTag       playlist etag
     * @return returns etag on success, null otherwise
     */
    private static native String addTracksInPlaylistNative(String playlistId, String position, String numTracks, String eTag,
                                                           TidalException tidalException);

    /**
     * deletes tracks from a playlist
     *
     * @param playlistId playlist id
     * @param trackIndex index of track to delete
     * @param eTag       playlist etag
     * @return returns etag on success, null otherwise
     */
    private static native String deleteTracksFromPlaylistNative(String playlistId, String trackIndex,
                                                                String eTag, TidalException tidalException);

    /**
     * Update playlist title
     *
     * @param playlistId playlist id
     * @param eTag       playlist etag
     * @param title      title to update
     * @return true on success, false otherwise
     */
    private static native boolean updatePlaylistNative(String playlistId, String title, String eTag, TidalException tidalException);

    /**
     * add album tracks to a playlist
     *
     * @param playlistId playlist Id
     * @param eTag       etag of playlist
     * @param albumId    albumId of the album
     * @return returns etag on success, null otherwise
     */
    private static native String addAlbumTracksToPlaylistNative(String albumId, String playlistId, String eTag, TidalException tidalException);

    /**
     * check if a playlist is favorite
     *
     * @param playlistId playlist id
     * @return true on success, false otherwise
     */
    private static native boolean isFavoritePlaylistNative(String playlistId, TidalException tidalException);

    /**
     * check if an album is favorite
     *
     * @param albumId album id
     * @return true on success, false otherwise
     */
    private static native boolean isFavoriteAlbumNative(long albumId, TidalException tidalException);

    /**
     * check if an artist is favorite
     *
     * @param artistId the id of the artist
     * @return true on success, false otherwise
     */
    private static native boolean isFavoriteArtistNative(long artistId, TidalException tidalException);

    /**
     * check if  a track is favorite
     *
     * @param trackId the id of the track
     * @return true on success, false otherwise
     */
    private static native boolean isFavoriteTrackNative(int trackId, TidalException tidalException);

    /**
     * add playlist tracks to another playlist
     *
     * @param sourcePlaylistId the id of the source playlist
     * @param destPlaylistId   the id of the destination playlist
     * @param eTag             etag of the new playlist
     * @return returns etag on success, null otherwise
     */
    private static native String addPlaylistTracksToPlaylistNative(String sourcePlaylistId, String destPlaylistId,
                                                                   String eTag, TidalException tidalException);

    /**
     * Takes only the exception holder; counterpart of getSubscriptions.
     */
    private static native Subscriptions getSubscriptionsNative(TidalException tidalException);

    private static native RecoverPassword getRecoverPasswordNative(String email, TidalException tidalException);

    /**
     * Same argument order as moveTracksInPlaylist: playlist id, indices, position, eTag.
     */
    private static native String moveTracksInPlaylistNative(String playlistId, String selectedTrackIndices,
                                                            String toPosition, String eTag, TidalException tidalException);
}
