/*
 * Wraps calls to PlayFiIHeartRadioSDKJNI in protected methods; every call except resetSession's
 * cleanup gets a fresh IHeartRadioException as an out-parameter, and any error recorded in it
 * becomes a thrown exception. One-shot methods, marked with Lombok's SneakyThrows, throw as soon
 * as the exception carries an error code. Retrying methods also copy the first code from the
 * result's errors array and pass the exception to handleSessionError, which logs in again with the
 * stored username and password and repeats the call when the code means logged out or invalid
 * user. updateFavorites first lets handleFavoritesError load station data before retrying. login,
 * loginDevice, logout and resetSession keep the three credential fields that isLoggedIn reads and
 * the re-login depends on.
 */
package com.solrovia.playfi.sdk.iheartradio;

import lombok.SneakyThrows;

public class IHeartRadioApi {
    /**
     * Set by login only after a successful, error-free result, cleared by logout and resetSession,
     * and passed back to login by handleSessionError whenever a retrying call reports a logged-out
     * or invalid user.
     */
    private String username;
    /**
     * Paired with username: stored by the same successful login and cleared by the same calls, so
     * handleSessionError can log in again without asking the caller.
     */
    private String password;
    /**
     * Holds the decimal text of the profile id returned by loginDevice; isLoggedIn counts it as
     * logged in even when username and password are null.
     */
    private String profileId;

    /**
     * The retry pattern that most data methods below share: call the bridge, fold the result's
     * first error code into the exception, and let handleSessionError decide. The loop ends
     * normally only when an attempt leaves no error code; any other code is thrown out of this
     * method by handleSessionError, even though no throws clause is declared.
     */
    protected Reporting fetchReporting(int profile, int context, String type, String id, int contentType, long stationType) {
        Reporting results = null;
        boolean sessionExpired;
        do {
            // A new exception object on every attempt, so an error code from a failed attempt
            // cannot leak into the check of the retried one.
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.playbackReporting(profile, context, type, id, contentType, stationType, e);
            // Only errors[0] is used; with errors of length 2, the second code is ignored. A null
            // result or an empty or null errors array leaves e untouched, so only the bridge's own
            // out-parameter code counts.
            if (results != null && results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
            }
            // True means a re-login just succeeded and the call should be repeated; false means
            // this attempt had no error. Example: errors[0] is IHEARTRADIO_USER_LOGGED_OUT, login
            // runs, the loop repeats, and a clean second result is returned.
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);

        return results;
    }

    /**
     * Same retry loop as fetchReporting; all ten strings go to getUserSubscription positionally,
     * so the order must match that bridge method.
     */
    protected UserSubscriptionInfo getUserSubscriptionInfo(String account, String countryCode, String postalCode, String cityName, String stateId, String metroId, String systemName, String systemVersion, String model, String fwVersion) {
        UserSubscriptionInfo results = null;
        boolean sessionExpired;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.getUserSubscription(account, countryCode, postalCode, cityName, stateId, metroId, systemName, systemVersion, model, fwVersion, e);
            if (results != null && results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
            }
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);

        return results;
    }

    /**
     * The profileId and username parameters shadow the fields of the same names, so the caller's
     * values are sent, not the stored session values.
     */
    protected UserCollectionInfo getUserCollectionInfo(int profileId, int pageType, String username, boolean expired, String sub, String extra) {
        UserCollectionInfo results = null;
        boolean sessionExpired;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.getUserCollections(profileId, pageType, username, expired, sub, extra, e);
            if (results != null && results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
            }
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);

        return results;
    }

    /**
     * Same retry loop as fetchReporting around getRecentlyPlayedStations; the paging values pass
     * through unchecked.
     */
    protected RecentPlayListInfo getRecentPlayList(int type, int pageCount, int currentPage, int profileId) {
        RecentPlayListInfo results = null;
        boolean sessionExpired;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.getRecentlyPlayedStations(type, pageCount, currentPage, profileId, e);
            if (results != null && results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
            }
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);

        return results;
    }

    /**
     * The one-shot pattern: a single call, and any error code the bridge wrote into e is thrown at
     * once through SneakyThrows. No re-login or retry happens here.
     */
    @SneakyThrows
    protected CuratedPlaylists getCuratedPlaylists(long pid, String version) {
        IHeartRadioException e = new IHeartRadioException();
        CuratedPlaylists results = PlayFiIHeartRadioSDKJNI.getCuratedPlaylistDetails(pid, version, e);

        // Unlike the retrying methods, the result's own errors array is not inspected, so a result
        // carrying error entries is returned to the caller as is.
        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    @SneakyThrows
    protected ArtistDataSet getArtist(long artistId) {
        IHeartRadioException e = new IHeartRadioException();
        // The artist id goes unchanged to getSimilarArtistByArtistId; only its out-parameter
        // decides whether this throws.
        ArtistDataSet results = PlayFiIHeartRadioSDKJNI.getSimilarArtistByArtistId(artistId, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    /**
     * Returns nothing, so a caller learns of failure only through the thrown exception.
     */
    @SneakyThrows
    protected void reportEvent(String what, String where, String details, String extra) {
        IHeartRadioException e = new IHeartRadioException();
        PlayFiIHeartRadioSDKJNI.initialize(what, where, details, extra, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }
    }

    /**
     * One-shot call; the client id, secret and device id are passed straight through and not kept
     * in any field.
     */
    @SneakyThrows
    protected RegisterClient registerClient(String clientId, String clientSecret, String devId) {
        IHeartRadioException e = new IHeartRadioException();
        RegisterClient results = PlayFiIHeartRadioSDKJNI.registerNewClient(clientId, clientSecret, devId, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    @SneakyThrows
    protected GenreDataSet getGenres() {
        IHeartRadioException e = new IHeartRadioException();
        GenreDataSet results = PlayFiIHeartRadioSDKJNI.getLiveRadioGenreList(e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }
        return results;
    }

    @SneakyThrows
    protected CitiesDataSet getCities() {
        IHeartRadioException e = new IHeartRadioException();
        CitiesDataSet results = PlayFiIHeartRadioSDKJNI.getCitiesList(e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    /**
     * One-shot call; the returned array is handed back as the bridge produced it, with no null or
     * empty handling here.
     */
    @SneakyThrows
    protected FavoriteStation[] getFavoriteStations(int userId, int profileId) {
        IHeartRadioException e = new IHeartRadioException();
        FavoriteStation[] results = PlayFiIHeartRadioSDKJNI.getFavoriteStationList(userId, profileId, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    /**
     * All ten flags go to the bridge in declaration order; since they share the boolean type,
     * swapping two in either signature compiles silently.
     */
    @SneakyThrows
    protected SearchSuperSet searchAll(String sub, String query, String station, String geo, String market, int maxRows,
                                       boolean includePlayableOnly,
                                       boolean includeRetrievedMusic,
                                       boolean includeRetrievedLiveStations,
                                       boolean includeRetrievedCustomStations,
                                       boolean includeRetrievedArtistStations,
                                       boolean includeRetrievedArtistInfo,
                                       boolean includeRetrievedPodcasts,
                                       boolean includeRetrievedShows,
                                       boolean includeRetrievedArtistAlbum,
                                       boolean includeRetrievedAlbumTrack) {
        IHeartRadioException e = new IHeartRadioException();
        SearchSuperSet results = PlayFiIHeartRadioSDKJNI.searchAll(sub, query, station, geo, market, maxRows, includePlayableOnly, includeRetrievedMusic, includeRetrievedLiveStations, includeRetrievedCustomStations, includeRetrievedArtistStations, includeRetrievedArtistInfo, includeRetrievedPodcasts, includeRetrievedShows, includeRetrievedArtistAlbum, includeRetrievedAlbumTrack, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    /**
     * Same retry loop as fetchReporting around getForYouList.
     */
    protected ForYouDataSet getForYou(int profileId, int type, int items, String name, String userId, int size) {
        boolean sessionExpired;
        ForYouDataSet results;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.getForYouList(profileId, type, items, name, userId, size, e);
            if (results != null && results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
            }
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);

        return results;
    }

    /**
     * Same retry loop; partnerProfile is passed by reference, so the bridge sees the caller's
     * array.
     */
    protected StreamingUrlInfo getStreamingUrl(String uid, int profileId, String type, int stationId, int limit, long[] partnerProfile, int offset, int quality) {
        boolean sessionExpired;
        StreamingUrlInfo results;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.getStreamingUrl(uid, profileId, type, stationId, limit, partnerProfile, offset, quality, e);
            if (results != null && results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
            }
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return results;
    }

    /**
     * Same retry loop around createCustomRadioStation.
     */
    protected CustomRadioInfo getCustomRadioInfo(int profileId, int alarmId, boolean geoId) {
        boolean sessionExpired;
        CustomRadioInfo results;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.createCustomRadioStation(profileId, alarmId, geoId, e);
            if (results != null && results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
            }
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return results;
    }

    @SneakyThrows
    protected LiveStationDataSet getLiveStations(int options, int bitrate, String page, String max, String country, String filters, String profileId, String promoId, String customId, boolean geoId, String id) {
        IHeartRadioException e = new IHeartRadioException();
        LiveStationDataSet results = PlayFiIHeartRadioSDKJNI.getLiveStationList(options, bitrate, page, max, country, filters, profileId, promoId, customId, geoId, id, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    @SneakyThrows
    protected LiveStationDataSet getLiveStationsById(int capabilities, int bitrate, long id) {
        IHeartRadioException e = new IHeartRadioException();
        LiveStationDataSet results = PlayFiIHeartRadioSDKJNI.getLiveStationDelta(capabilities, bitrate, id, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    @SneakyThrows
    protected CategoryDataSet getCategories(int id) {
        IHeartRadioException e = new IHeartRadioException();
        CategoryDataSet results = PlayFiIHeartRadioSDKJNI.getCatergoryList(id, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    /**
     * The only public data method here; the rest are protected.
     */
    @SneakyThrows
    public CategoryDataSet getCategoryStations(int categoryId, int options) {
        IHeartRadioException e = new IHeartRadioException();
        CategoryDataSet results = PlayFiIHeartRadioSDKJNI.getCatergoryById(categoryId, options, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    @SneakyThrows
    protected StateDataSet getStates() {
        IHeartRadioException e = new IHeartRadioException();
        StateDataSet results = PlayFiIHeartRadioSDKJNI.getStateList(e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    /**
     * Boolean results have no errors array, so only the bridge's out-parameter can trigger a
     * re-login or an exception.
     */
    protected boolean checkAvailable(String userId) {
        boolean sessionExpired;
        boolean results;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.isStationFavorite(userId, e);
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return results;
    }

    /**
     * Same out-parameter-only retry as checkAvailable, returning the string the bridge gives.
     */
    protected String lookupName(int id) {
        boolean sessionExpired;
        String results;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.isSeedFavorite(id, e);
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return results;
    }

    /**
     * Same out-parameter-only retry, taking both strings in order.
     */
    protected boolean checkStatus(String title, String userId) {
        boolean sessionExpired;
        boolean results;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.removeStationFromFavorite(title, userId, e);
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return results;
    }

    @SneakyThrows
    protected CustomRadioDataSet getCustomRadios(String userName, long profileId) {
        IHeartRadioException e = new IHeartRadioException();
        CustomRadioDataSet results = PlayFiIHeartRadioSDKJNI.resetThumbsCustomRadioTrack(userName, profileId, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    @SneakyThrows
    protected LiveRadioDataSet getLiveRadios(String query, String type) {
        IHeartRadioException e = new IHeartRadioException();
        LiveRadioDataSet results = PlayFiIHeartRadioSDKJNI.thumpsResetLiveRadioTracks(query, type, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    /**
     * Combines both error handlers. The id parameter goes only to handleFavoritesError and is not
     * sent with addStationToFavorite.
     */
    protected boolean updateFavorites(String idName, String id, String options) {
        boolean handleError;
        boolean results;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.addStationToFavorite(idName, options, e);
            // Favorites handling comes first: a favorites-not-found code for a known context type
            // loads station data and asks for a retry before session handling sees the error.
            handleError = handleFavoritesError(idName, id, options, e);
            // Reached when the favorites handler declined, including when there was no error at
            // all; handleSessionError then returns false for no error, re-logs in for session
            // codes, and throws anything else.
            if (!handleError) {
                handleError = handleSessionError(e);
            }
        } while (handleError);
        return results;
    }

    /**
     * Out-parameter-only retry around notForMe, like checkAvailable.
     */
    protected boolean removeFavorite(String idName, String options) {
        boolean results;
        boolean sessionExpired;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.notForMe(idName, options, e);
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return results;
    }

    /**
     * One-shot call passing seventeen positional values to getLiveRadioPlayback and returning its
     * string.
     */
    @SneakyThrows
    protected String buildUrl(String baseUrl, String sortKey, String genre, String category, String height, String playableOnly, String putCycle, String putHits, String putSeed, String putRandom, int max, int lowQualityMode, String city, String state, String playerId, String deviceType, String version) {
        IHeartRadioException e = new IHeartRadioException();
        String results = PlayFiIHeartRadioSDKJNI.getLiveRadioPlayback(baseUrl, sortKey, genre, category, height, playableOnly, putCycle, putHits, putSeed, putRandom, max, lowQualityMode, city, state, playerId, deviceType, version, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    /**
     * Same retry loop as fetchReporting around getPlaybackURL.
     */
    protected PlayBack getPlayBack(int profileId, int extendedInfo, boolean useTitle, boolean useMultiPartTitle, int lowQualityMode, String playerId) {
        PlayBack results;
        boolean sessionExpired;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.getPlaybackURL(profileId, extendedInfo, useTitle, useMultiPartTitle, lowQualityMode, playerId, e);
            if (results != null && results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
            }
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return results;
    }

    /**
     * Same retry loop around addCustomRadio.
     */
    protected CustomRadioDataSet getCustomRadioTracks(int profileId, int height, int max, String version) {
        CustomRadioDataSet results;
        boolean sessionExpired;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.addCustomRadio(profileId, height, max, version, e);
            if (results != null && results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
            }
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return results;
    }

    /**
     * Reports only whether the final attempt produced a result object, not what it holds.
     */
    protected boolean checkLiveRadio(int profileId, String options) {
        boolean hasLiveRadio;
        boolean sessionExpired;
        LiveRadioDataSet results;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.thumpsDownLiveRadioTracks(profileId, options, e);
            if (results != null && results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
            }
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        // Example: a result whose errors array is empty returns true; a null result with no error
        // code in e returns false.
        hasLiveRadio = results != null;
        return hasLiveRadio;
    }

    /**
     * Same presence check as checkLiveRadio, around thumpsupLiveRadioTrack.
     */
    protected boolean hasLiveRadio(int profileId, String options) {
        boolean hasLiveRadio;
        boolean sessionExpired;
        LiveRadioDataSet results;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.thumpsupLiveRadioTrack(profileId, options, e);
            if (results != null && results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
            }
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        hasLiveRadio = results != null;
        return hasLiveRadio;
    }

    /**
     * Also called by handleFavoritesError for LR, LRRM and DL context types, so its re-login and
     * throw behaviour applies inside updateFavorites too.
     */
    protected LiveRadioDataSet getLiveRadioStations(int height, String version) {
        LiveRadioDataSet results;
        boolean sessionExpired;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.liveRadioAdd(height, version, e);
            if (results != null && results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
            }
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return results;
    }

    /**
     * Same retry loop around getLiveRadioThumbsUpTracks, no arguments.
     */
    protected LiveRadioDataSet getLiveRadioDefaults() {
        LiveRadioDataSet results;
        boolean sessionExpired;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.getLiveRadioThumbsUpTracks(e);
            if (results != null && results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
            }
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return results;
    }

    /**
     * Same retry loop around getLiveRadioThumbsDownTracks.
     */
    protected LiveRadioDataSet getLiveRadioTop() {
        LiveRadioDataSet results;
        boolean sessionExpired;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.getLiveRadioThumbsDownTracks(e);
            if (results != null && results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
            }
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return results;
    }

    @SneakyThrows
    protected LiveRadioStationRecommendation getLiveRadioStationsRecommendation(int version) {

        IHeartRadioException e = new IHeartRadioException();
        LiveRadioStationRecommendation results = PlayFiIHeartRadioSDKJNI.getLiveRadioStationsRecommendation(version, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    /**
     * Presence check like checkLiveRadio, taking a long profile id.
     */
    protected boolean checkCustomRadio(long profileId, String query) {
        boolean hasLiveRadio;
        boolean sessionExpired;
        CustomRadioDataSet results;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.thumpsDownCustomRadioTrack(profileId, query, e);
            if (results != null && results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
            }
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        hasLiveRadio = results != null;
        return hasLiveRadio;
    }

    /**
     * Presence check around thumpsUpCustomRadioTrack.
     */
    protected boolean hasCustomRadio(long profileId, String query) {
        boolean hasLiveRadio;
        boolean sessionExpired;
        CustomRadioDataSet results;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.thumpsUpCustomRadioTrack(profileId, query, e);
            if (results != null && results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
            }
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        hasLiveRadio = results != null;
        return hasLiveRadio;
    }

    @SneakyThrows
    protected ShowRestValue getShowRestValue(int profileId, int page, int max) {

        IHeartRadioException e = new IHeartRadioException();
        ShowRestValue results = PlayFiIHeartRadioSDKJNI.getShow(profileId, page, max, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    /**
     * Same retry loop around the bridge's getProfile; it does not touch the profileId field.
     */
    protected Profile getProfile() {
        Profile results;
        boolean sessionExpired;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.getProfile(e);
            if (results != null && results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
            }
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return results;
    }

    /**
     * Also called by handleFavoritesError for CT and PODCAST types, always with cycle false.
     */
    protected TalkStationDataSet getTalkStations(int version, boolean cycle) {
        TalkStationDataSet results;
        boolean sessionExpired;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.addTalkStation(version, cycle, e);
            if (results != null && results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
            }
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return results;
    }

    /**
     * Same retry loop around reportedStreamOneCustomRadio; the result variable is named
     * reportStream but is used the same way.
     */
    protected ReportStream getReportStream(int version, int type, String query, long profileId, String playedFrom, int lowQualityMode, int elapsed, int duration, String reason, String source, boolean replay) {
        ReportStream reportStream;
        boolean sessionExpired;
        do {
            IHeartRadioException e = new IHeartRadioException();
            reportStream = PlayFiIHeartRadioSDKJNI.reportedStreamOneCustomRadio(version, type, query, profileId, playedFrom, lowQualityMode, elapsed, duration, reason, source, replay, e);
            if (reportStream != null && reportStream.getErrors() != null && reportStream.getErrors().length > 0) {
                e.setErrorEnum(reportStream.getErrors()[0].getCode());
            }
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return reportStream;
    }

    protected TalkStationDataSet getTalkStationsForQuery(String query, int count, boolean cycle, int page) {
        TalkStationDataSet results;
        boolean sessionExpired;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.getNextEpisodes(query, count, cycle, page, e);
            if (results != null && results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
            }
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return results;
    }

    /**
     * The result's errors array is not read here, so only the out-parameter triggers re-login or a
     * throw.
     */
    protected ReportStream openReportStream(int profileId, int lowQualityMode, String guid, long offset, String playerId, int limit, int series, int type, String reason, String source, boolean cycle) {
        boolean sessionExpired;
        ReportStream reportStream;
        do {
            IHeartRadioException e = new IHeartRadioException();
            reportStream = PlayFiIHeartRadioSDKJNI.reportedStreamTwoCustomRadio(profileId, lowQualityMode, guid, offset, playerId, limit, series, type, reason, source, cycle, e);
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return reportStream;
    }

    /**
     * Same retry loop as fetchReporting around reportedStreamDoneCustomRadio.
     */
    protected ReportStream getReportStreamById(int profileId, int lowQualityMode, String options, int limit, String markets, String customId, String promoId, long geoId, int extendedTracks) {
        ReportStream results;
        boolean sessionExpired;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.reportedStreamDoneCustomRadio(profileId, lowQualityMode, options, limit, markets, customId, promoId, geoId, extendedTracks, e);
            if (results != null && results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
            }
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return results;
    }

    /**
     * Out-parameter-only retry with a boolean result.
     */
    protected boolean checkFavoriteStatus(int profileId, String weight, String type) {
        boolean results;
        boolean sessionExpired;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.reportedStreamStartedLiveRadio(profileId, weight, type, e);
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return results;
    }

    @SneakyThrows
    protected TrackDataSet getTracks(int height) {
        IHeartRadioException e = new IHeartRadioException();
        TrackDataSet results = PlayFiIHeartRadioSDKJNI.getTrackByTrackId(height, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }


        return results;
    }

    /**
     * Out-parameter-only retry returning the bridge's string.
     */
    protected String resolveToken(String query, String type, String filter, String sort, String market, long offset) {
        boolean sessionExpired;
        String results;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.getNewListenerAndoTracking(query, type, filter, sort, market, offset, e);
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return results;
    }

    /**
     * Out-parameter-only retry returning the bridge's string.
     */
    protected String resolveName(String query, long profileId) {
        boolean sessionExpired;
        String results;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.getPingAndoTracking(query, profileId, e);
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return results;
    }

    /**
     * Retries on session errors but does not read the result's errors array, unlike the other
     * LiveRadioDataSet methods.
     */
    protected LiveRadioDataSet getLiveRadioByName(String query) {
        boolean sessionExpired;
        LiveRadioDataSet results;
        do {
            IHeartRadioException e = new IHeartRadioException();
            results = PlayFiIHeartRadioSDKJNI.liveRadioRemove(query, e);
            sessionExpired = handleSessionError(e);
        } while (sessionExpired);
        return results;
    }

    @SneakyThrows
    protected CustomRadioDataSet getCustomRadioByName(String name) {
        IHeartRadioException e = new IHeartRadioException();
        CustomRadioDataSet results = PlayFiIHeartRadioSDKJNI.removeCustomRadio(name, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    @SneakyThrows
    protected CustomRadioDataSet getCustomRadioById(String id) {
        IHeartRadioException e = new IHeartRadioException();
        CustomRadioDataSet results = PlayFiIHeartRadioSDKJNI.customTalkRemove(id, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    @SneakyThrows
    protected MarketDataSet[] getMarkets(int version, int offset, String query, String country, String state, String city, String postalCode, String latitude, String longitude, boolean flag, String sort) {
        IHeartRadioException e = new IHeartRadioException();
        MarketDataSet[] results = PlayFiIHeartRadioSDKJNI.getMarketList(version, offset, query, country, state, city, postalCode, latitude, longitude, flag, sort, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }
        return results;
    }

    @SneakyThrows
    protected LiveRadioDataSet getLiveRadioByFlag(int version, boolean flag) {
        IHeartRadioException e = new IHeartRadioException();
        LiveRadioDataSet results = PlayFiIHeartRadioSDKJNI.liveRadioRegisterListener(version, flag, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    @SneakyThrows
    protected CodeDataSet getCodes(String query, String type) {
        IHeartRadioException e = new IHeartRadioException();
        CodeDataSet results = PlayFiIHeartRadioSDKJNI.getCode(query, type, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    /**
     * Also called by handleSessionError with the stored fields. Two checks: the out-parameter code
     * first, then errors[0] of the result. Credentials are stored only when neither fails and the
     * result is not null.
     */
    @SneakyThrows
    protected Login login(String username, String password) {
        IHeartRadioException e = new IHeartRadioException();
        Login results = PlayFiIHeartRadioSDKJNI.login(username, password, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }
        // A null result with no out-parameter error stores nothing and returns null to the caller.
        if (results != null) {
            if (results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
                throw e;
            } else {
                // The parameters shadow the fields, hence this., which a re-login via
                // handleSessionError needs on later calls.
                this.username = username;
                this.password = password;
            }
        }
        return results;
    }

    @SneakyThrows
    protected DeviceProfile getDeviceProfile(String type, String installerId) {
        IHeartRadioException e = new IHeartRadioException();
        DeviceProfile results = PlayFiIHeartRadioSDKJNI.removeDeviceProfile(type, installerId, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    @SneakyThrows
    protected DeviceProfile fetchDeviceProfile(String type, String installerId) {
        IHeartRadioException e = new IHeartRadioException();
        DeviceProfile results = PlayFiIHeartRadioSDKJNI.getStatus(type, installerId, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }

        return results;
    }

    /**
     * One-shot login with the same two-stage error check as login, but it records profileId rather
     * than username and password.
     */
    @SneakyThrows
    protected Login loginDevice(String installerId, String deviceCode, String md, String digest, boolean authenticated) {
        IHeartRadioException e = new IHeartRadioException();
        Login results = PlayFiIHeartRadioSDKJNI.loginThirdParty(installerId, deviceCode, md, digest, authenticated, e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }
        if (results != null) {
            if (results.getErrors() != null && results.getErrors().length > 0) {
                e.setErrorEnum(results.getErrors()[0].getCode());
                throw e;
            }else{
                // String concatenation stores the id as text; a numeric profile id 42 becomes
                // "42".
                this.profileId = results.getProfileId() + "";
            }
        }
        // Returns null only when the bridge did; a non-null result passes through below.
        if (results == null) {
            return null;
        }

        return results;
    }

    @SneakyThrows
    protected void logout() {
        IHeartRadioException e = new IHeartRadioException();
        PlayFiIHeartRadioSDKJNI.logout(e);

        if (e.getIHeartRadioErrorEnum() != null) {
            throw e;
        }
        this.username = null;
        this.password = null;
        this.profileId = null;
    }

    /**
     * Resets the native session and clears the stored credentials and profileId.
     */
    protected void resetSession(){
        // Unlike logout, no error object is checked, so the fields are cleared whatever cleanup
        // does.
        PlayFiIHeartRadioSDKJNI.cleanup();
        this.username = null;
        this.password = null;
        this.profileId = null;
    }

    /**
     * Either credential pair or a device profile id counts. Example: after loginDevice alone,
     * username is null but profileId is "42", so this returns true.
     */
    protected boolean isLoggedIn(){
        return (username != null && password != null) || profileId != null;
    }

    /**
     * Returns false for no error and true after a successful re-login; every other code is thrown.
     * If login itself throws, that exception leaves the calling retry method instead.
     */
    @SneakyThrows
    private boolean handleSessionError(IHeartRadioException error) {
        boolean retry = false;
        if (error.getIHeartRadioErrorEnum() != null) {
            // Only these two codes trigger a re-login; all other codes, including
            // favorites-not-found, take the else branch.
            if (error.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.IHEARTRADIO_USER_LOGGED_OUT || error.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.IHEARTRADIO_INVALID_USER) {
                // Uses whatever username and password are stored at this moment, including null
                // when loginDevice was the only login.
                login(username, password);
                retry = true;
            } else {
                throw error;
            }
        }
        return retry;
    }


    /**
     * Parameters map from updateFavorites as query = idName, extra = id and type = options, so the
     * options string must name a ContextType constant.
     */
    private boolean handleFavoritesError(String query, String extra, String type, IHeartRadioException error) {

        boolean retry = false;
        if (error.getIHeartRadioErrorEnum() != null) {
            if (error.getIHeartRadioErrorEnum() == IHeartRadioErrorCode.IHEARTRADIO_FAVORITES_NOT_FOUND) {

                // Enum.valueOf throws IllegalArgumentException for a name that is not a constant
                // and NullPointerException for null; that exception leaves updateFavorites before
                // any retry.
                ContextType contextType = ContextType.valueOf(type);

                switch (contextType) {
                    case LR:
                    case LRRM:
                    case DL:
                        // idName must parse as an int, as "12" gives 12; otherwise Integer.valueOf
                        // throws NumberFormatException. The id argument becomes the version
                        // string.
                        getLiveRadioStations(Integer.valueOf(query), extra);
                        break;
                    case CT:
                    case PODCAST:
                        // Talk and podcast types load talk stations with cycle false, again
                        // parsing idName as an int.
                        getTalkStations(Integer.valueOf(query), false);
                        break;
                    default:
                        // Returning false here makes updateFavorites hand the error to
                        // handleSessionError.
                        return false;
                }
                // Retry is requested only for context types whose station data was loaded above.
                // Other types decline, so handleSessionError throws the error.
                retry = true;
            }
        }
        return retry;
    }
}
