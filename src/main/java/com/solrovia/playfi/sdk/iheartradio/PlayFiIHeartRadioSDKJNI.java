/*
 * Gives code in this package a single static way into the native radio client library: a static
 * initializer loads the library, and each protected static method passes its arguments to a
 * private native counterpart and returns that call's result unchanged. Every method except cleanup
 * takes an IHeartRadioException that is handed straight to native code and is never read or thrown
 * here, so errors reach the caller through what the native side records in that object. A few
 * wrappers adapt types on the way, narrowing long ids to int or turning an int into a String. The
 * class keeps no Java state and checks no call order, so any sequence needed among initialize, the
 * other calls and cleanup is left to the native library.
 */
package com.solrovia.playfi.sdk.iheartradio;

public class PlayFiIHeartRadioSDKJNI
{
    /**
     * Runs once, when the class is first initialized, so the library is bound before any native
     * method below can run. System.loadLibrary maps the base name to the platform's file name, for
     * example libplayfiiheartradio.so on Linux or Android. If the library can't be found, an
     * UnsatisfiedLinkError leaves the initializer, the class fails to initialize, and later uses
     * of it fail with NoClassDefFoundError.
     */
    static
    {
        System.loadLibrary("playfiiheartradio");
    }


    /**
     * Device identity, registration code and app version go to native code exactly as given. There
     * is no null or empty check here, so any validation happens natively and is reported through
     * oExp.
     */
    protected static void initialize(String aDeviceId, String aDeviceName, String aRegCode, String aAppVersion, IHeartRadioException oExp)
    {
        initNative(aDeviceId, aDeviceName, aRegCode, aAppVersion, oExp);
    }

    /**
     * Forwards to registorNewClientNative under that exact spelling, because JNI binds the native
     * function by name. The three strings keep their order: password, device name, then object
     * data.
     */
    protected static RegisterClient registerNewClient(String aClientPassword, String aDeviceName, String aObjectData, IHeartRadioException oExp)
    {
        return registorNewClientNative(aClientPassword, aDeviceName, aObjectData, oExp);
    }

    /**
     * A fetch with no input besides the error holder. The GenreDataSet comes from native code and
     * is returned without a null check.
     */
    protected static GenreDataSet getLiveRadioGenreList(IHeartRadioException oExp)
    {
        return getLiveRadioGenreListNative(oExp);
    }

    /**
     * Nothing is cached in Java, so each call goes to the native library again, as the genre list
     * does.
     */
    protected static CitiesDataSet getCitiesList(IHeartRadioException oExp)
    {
        return getCitiesListNative(oExp);
    }

    /**
     * aUDP and aNick are Strings here, but the live radio thumbs and add calls further down take
     * an int named aUDP. This class never converts one form into the other.
     */
    protected static DeviceProfile removeDeviceProfile(String aUDP, String aNick, IHeartRadioException oExp)
    {
        return removeDeviceProfileNative(aUDP, aNick, oExp);
    }

    /**
     * Takes the same string pair as removeDeviceProfile, in the same order (aUDP first, then
     * aNick), but reaches a separate native entry point.
     */
    protected static DeviceProfile getStatus(String aUDP, String aNick, IHeartRadioException oExp)
    {
        return getStatusNative(aUDP, aNick, oExp);
    }

    /**
     * Email and password are passed on with no trimming or encoding here. The Login object, and
     * any failure recorded in oExp, both come from the native side.
     */
    protected static Login login(String aEmail, String aPassword, IHeartRadioException oExp)
    {
        return loginNative(aEmail, aPassword, oExp);
    }

    /**
     * The native name Login3rdPartyNative starts with an upper-case letter and is the spelling the
     * library must export. aTimestamp is a String, so any formatting is the caller's job.
     */
    protected static Login loginThirdParty(String aCode, String aProvider, String aSource, String aTimestamp, boolean aSetCookie, IHeartRadioException oExp)
    {
        return Login3rdPartyNative(aCode, aProvider, aSource, aTimestamp, aSetCookie, oExp);
    }

    /**
     * Returns a plain array rather than a data-set object. aPage and aSize are not checked here,
     * so zero or negative values reach native code as they are.
     */
    protected static FavoriteStation[] getFavoriteStationList(int aPage, int aSize, IHeartRadioException oExp)
    {
        return getFavoriteStationListNative(aPage, aSize, oExp);
    }

    /**
     * Sixteen values are forwarded by position, and ten of them are consecutive booleans. Swapping
     * two of them, in a call or in the native declaration, still compiles but sends each flag to
     * the wrong option.
     */
    protected static SearchSuperSet searchAll(String aFeatures, String aGuidOrId, String aGenreKey, String aCityLocationGuid,
                                              String aModifier, int aMax, boolean aMyLibrary, boolean aNoDupe, boolean aNoFilter,
                                              boolean aNoSpecial, boolean aSaveGuid, boolean aSubType, boolean aAllLeagues, boolean aDates,
                                              boolean aIecast, boolean aKeepName, IHeartRadioException oExp)
    {
        return searchAllNative(aFeatures, aGuidOrId, aGenreKey, aCityLocationGuid, aModifier, aMax, aMyLibrary, aNoDupe,
                aNoFilter, aNoSpecial, aSaveGuid, aSubType, aAllLeagues, aDates, aIecast, aKeepName, oExp);
    }

    /**
     * Narrowing the long id to int keeps only its low 32 bits. 42L stays 42, but 4294967338L (2^32
     * + 42) also becomes 42, and 2147483648L becomes -2147483648.
     */
    protected static ArtistDataSet getSimilarArtistByArtistId(long aArtistId, IHeartRadioException oExp)
    {
        return getSimilarArtistByArtistIdNative((int) aArtistId, oExp);
    }

    /**
     * The types alternate as int, int, int, String, String, int, so the native declaration must
     * keep exactly this order for each value to land in its place.
     */
    protected static ForYouDataSet getForYouList(int aProfileShowSetCount, int aProfileId, int aTrackSeedId, String aRestrictLibraryView,
                                                 String aRequestedChartName, int aProfileSeedId, IHeartRadioException oExp)
    {
        return getForYouListNative(aProfileShowSetCount, aProfileId, aTrackSeedId, aRestrictLibraryView, aRequestedChartName, aProfileSeedId, oExp);
    }

    /**
     * The eleven filter values match getMarketList in order and type. The two methods differ in
     * the native call reached and in what they return: one LiveStationDataSet here, an array of
     * MarketDataSet there.
     */
    protected static LiveStationDataSet getLiveStationList(int aMaxStations, int aStart, String aCC, String aCS, String aCrossStreet,
                                                            String aFilter, String aFreq, String aID, String aLS, boolean aNoDupe,
                                                            String aOrderBy, IHeartRadioException oExp)
    {
        return getLiveStationListNative(aMaxStations, aStart, aCC, aCS, aCrossStreet, aFilter, aFreq, aID, aLS, aNoDupe,
                aOrderBy, oExp);
    }

    /**
     * aDelta stays a long all the way to native code, unlike the long ids that other wrappers
     * narrow to int.
     */
    protected static LiveStationDataSet getLiveStationDelta(int aMaxStations, int aStart, long aDelta, IHeartRadioException oExp)
    {
        return getLiveStationDeltaNative(aMaxStations, aStart, aDelta, oExp);
    }

    /**
     * The depth is forwarded with no lower or upper bound applied in Java.
     */
    protected static CategoryDataSet getCatergoryList(int aCategoryDepth, IHeartRadioException oExp)
    {
        return getCatergoryListNative(aCategoryDepth, oExp);
    }

    /**
     * Parent id first, maximum depth second, the same order the native declaration expects.
     */
    protected static CategoryDataSet getCatergoryById(int aParentCategoryId, int aCategoryMaxDepth, IHeartRadioException oExp)
    {
        return getCatergoryByIdNative(aParentCategoryId, aCategoryMaxDepth, oExp);
    }

    /**
     * A parameterless fetch; every call goes to native code again.
     */
    protected static StateDataSet getStateList(IHeartRadioException oExp)
    {
        return getStateListNative(oExp);
    }

    /**
     * The result is a primitive boolean, so a false result alone doesn't show whether the native
     * call failed. Any such failure is recorded in oExp.
     */
    protected static boolean isStationFavorite(String aClientPassword, IHeartRadioException oExp)
    {
        return isStationFavoriteNative(aClientPassword, oExp);
    }

    /**
     * Unlike isStationFavorite, the answer comes back as a String and is returned without parsing.
     */
    protected static String isSeedFavorite(int aSeedId, IHeartRadioException oExp)
    {
        return isSeedFavoriteNative(aSeedId, oExp);
    }

    /**
     * Same two-string input as addStationToFavorite below. A false result may mean a failure,
     * which shows up only in oExp.
     */
    protected static boolean removeStationFromFavorite(String aClientPassword, String aDeviceName, IHeartRadioException oExp)
    {
        return removeStationFromFavoriteNative(aClientPassword, aDeviceName, oExp);
    }

    /**
     * aSeedId is narrowed from long to int, keeping only the low 32 bits, as in
     * getSimilarArtistByArtistId.
     */
    protected static CustomRadioDataSet resetThumbsCustomRadioTrack(String aClientPassword, long aSeedId, IHeartRadioException oExp)
    {
        return resetThumbsCustomRadioTrackNative(aClientPassword, (int) aSeedId, oExp);
    }

    /**
     * Takes the same two strings as the favorite add and remove calls, but returns a
     * LiveRadioDataSet instead of a boolean.
     */
    protected static LiveRadioDataSet thumpsResetLiveRadioTracks(String aClientPassword, String aDeviceName, IHeartRadioException oExp)
    {
        return thumpsResetLiveRadioTracksNative(aClientPassword, aDeviceName, oExp);
    }

    /**
     * Returns a boolean, so failure details, if any, are only in oExp.
     */
    protected static boolean addStationToFavorite(String aClientPassword, String aDeviceName, IHeartRadioException oExp)
    {
        return addStationToFavoriteNative(aClientPassword, aDeviceName, oExp);
    }

    /**
     * Same inputs and boolean result as the favorite calls, but it reaches its own native entry
     * point.
     */
    protected static boolean notForMe(String aClientPassword, String aDeviceName, IHeartRadioException oExp)
    {
        return notForMeNative(aClientPassword, aDeviceName, oExp);
    }

    /**
     * Seventeen values are forwarded by position, mostly Strings, so a swapped pair such as
     * latitude and longitude still compiles. The only ints are aMaxServers and aAnonymousProfilId.
     * The result is a raw String that is not parsed here.
     */
    protected static String getLiveRadioPlayback(String aVendor, String aMarket, String aPlayerId, String aItemId, String aLatitude,
                                                 String aLongitude, String aAppID, String aIPAddress, String aBroadcastID, String aCallLetters,
                                                 int aMaxServers, int aAnonymousProfilId, String aCallBack, String aBandwidth, String aBuild,
                                                 String aCountryCode, String aCrossStreet, IHeartRadioException oExp)
    {
        return getLiveRadioPlaybackNative(aVendor, aMarket, aPlayerId, aItemId, aLatitude,
                aLongitude, aAppID, aIPAddress, aBroadcastID, aCallLetters,
                aMaxServers, aAnonymousProfilId, aCallBack, aBandwidth, aBuild,
                aCountryCode, aCrossStreet, oExp);
    }

    /**
     * The artist and track ids are already ints, so nothing is narrowed. Both booleans come before
     * the profile id, matching the native order.
     */
    protected static PlayBack getPlaybackURL(int aArtistId, int aTrackId, boolean aLibrary, boolean aStatsTracking,
                                             int aProfileId, String aObjectData, IHeartRadioException oExp)
    {
        return getPlaybackURLNative(aArtistId, aTrackId, aLibrary, aStatsTracking, aProfileId, aObjectData, oExp);
    }

    /**
     * The ints go through in the order end offset, offset, seed id. The names don't matter to JNI,
     * only the positions do.
     */
    protected static CustomRadioDataSet addCustomRadio(int aEndOffset, int aOffset, int aSeedId, String aDeviceName, IHeartRadioException oExp)
    {
        return addCustomRadioNative(aEndOffset, aOffset, aSeedId, aDeviceName, oExp);
    }

    /**
     * This call and the two below take an int aUDP and a String aNick and return a
     * LiveRadioDataSet. Each reaches a different native function.
     */
    protected static LiveRadioDataSet thumpsDownLiveRadioTracks(int aUDP, String aNick, IHeartRadioException oExp)
    {
        return thumpsDownLiveRadioTracksNative(aUDP, aNick, oExp);
    }

    protected static LiveRadioDataSet thumpsupLiveRadioTrack(int aUDP, String aNick, IHeartRadioException oExp)
    {
        return thumpsupLiveRadioTrackNative(aUDP, aNick, oExp);
    }

    protected static LiveRadioDataSet liveRadioAdd(int aUDP, String aNick, IHeartRadioException oExp)
    {
        return liveRadioAddNative(aUDP, aNick, oExp);
    }

    /**
     * Takes no input. It reaches a different native function from the thumbs-down list below,
     * though both return the same type.
     */
    protected static LiveRadioDataSet getLiveRadioThumbsUpTracks(IHeartRadioException oExp)
    {
        return getLiveRadioThumbsUpTracksNative(oExp);
    }

    protected static LiveRadioDataSet getLiveRadioThumbsDownTracks(IHeartRadioException oExp)
    {
        return getLiveRadioThumbsDownTracksNative(oExp);
    }

    /**
     * An int aUDP is the only input besides the error holder.
     */
    protected static LiveRadioStationRecommendation getLiveRadioStationsRecommendation(int aUDP, IHeartRadioException oExp)
    {
        return getLiveRadioStationsRecommendationNative(aUDP, oExp);
    }

    /**
     * The native function takes the String first and the int second, so the wrapper swaps the two
     * and narrows aStatsTracking from long to int. For example, (5L, "10") is sent as ("10", 5).
     */
    protected static CustomRadioDataSet thumpsDownCustomRadioTrack(long aStatsTracking, String aSize, IHeartRadioException oExp)
    {
        return thumpsDownCustomRadioTrackNative(aSize, (int) aStatsTracking, oExp);
    }

    /**
     * Swaps and narrows its arguments exactly as the thumbs-down call above does.
     */
    protected static CustomRadioDataSet thumpsUpCustomRadioTrack(long aStatsTracking, String aSize, IHeartRadioException oExp)
    {
        return thumpsUpCustomRadioTrackNative(aSize, (int) aStatsTracking, oExp);
    }

    /**
     * Returns the native Profile object as is, with no copying or checking in Java.
     */
    protected static Profile getProfile(IHeartRadioException oExp)
    {
        return getProfileNative(oExp);
    }

    /**
     * aCount reaches native code as its decimal string, so 10 becomes "10" and -1 becomes "-1".
     * The other two ints are passed without conversion.
     */
    protected static ShowRestValue getShow(int aCount, int aOffset, int aProfile, IHeartRadioException oExp)
    {
        return getShowNative(String.valueOf(aCount), aProfile, aOffset, oExp);
    }

    /**
     * Both values are forwarded unchanged: the int size and the boolean.
     */
    protected static TalkStationDataSet addTalkStation(int aSize, boolean aCallBack, IHeartRadioException oExp)
    {
        return addTalkStationNative(aSize, aCallBack, oExp);
    }

    protected static TalkStationDataSet getNextEpisodes(String aEpisodeIds, int aSize, boolean aPadNumbers, int aEndOffset, IHeartRadioException oExp)
    {
        // An end offset of 0 is sent as an empty string, not "0". Any other value becomes its
        // decimal form, so 30 becomes "30" and -5 becomes "-5".
        String tEndOffset = (aEndOffset == 0)? "" : String.valueOf(aEndOffset);
        return getNextEpisodesNative(aEpisodeIds, aSize, aPadNumbers, tEndOffset, oExp);
    }

    /**
     * This call and the Two variant below take the same eleven values plus the error holder. Only
     * the native entry point differs.
     */
    protected static ReportStream reportedStreamOneCustomRadio(int aCacheTime, int aLifeSpan, String aStartTime, long aAddToFav,
                                                               String aProgress, int aCount, int aEndOffset, int aProfile,
                                                               String aSize, String aStatsTracking, boolean aProfileIdentityCheck,
                                                               IHeartRadioException oExp)
    {
        return reportedStreamOneCustomRadioNative(aCacheTime, aLifeSpan, aStartTime, aAddToFav, aProgress, aCount, aEndOffset,
                                                  aProfile, aSize, aStatsTracking, aProfileIdentityCheck, oExp);
    }

    /**
     * Same parameters and forwarding as reportedStreamOneCustomRadio; the only difference is the
     * native function called.
     */
    protected static ReportStream reportedStreamTwoCustomRadio(int aCacheTime, int aLifeSpan, String aStartTime, long aAddToFav,
            String aProgress, int aCount, int aEndOffset, int aProfile,
            String aSize, String aStatsTracking, boolean aProfileIdentityCheck,
            IHeartRadioException oExp)
    {
        return reportedStreamTwoCustomRadioNative(aCacheTime, aLifeSpan, aStartTime, aAddToFav, aProgress, aCount, aEndOffset,
                aProfile, aSize, aStatsTracking, aProfileIdentityCheck, oExp);
    }

    /**
     * Differs from the One and Two variants in its types: aAddToFav is an int, aCount and
     * aEndOffset are Strings, aProfile is a long and aSize is an int. It has no stats-tracking or
     * identity-check values. Everything is forwarded without conversion.
     */
    protected static ReportStream reportedStreamDoneCustomRadio(int aCacheTime, int aLifeSpan, String aStartTime, int aAddToFav,
                                                                String aProgress, String aCount, String aEndOffset,
                                                                long aProfile, int aSize, IHeartRadioException oExp)
    {
        return reportedStreamDoneCustomRadioNative(aCacheTime, aLifeSpan, aStartTime, aAddToFav, aProgress, aCount, aEndOffset,
                                                   aProfile, aSize, oExp);
    }

    /**
     * Returns a boolean for the start report, so any failure detail is left to oExp.
     */
    protected static boolean reportedStreamStartedLiveRadio(int aUDP, String aNick, String aStatsTracking, IHeartRadioException oExp)
    {
        return reportedStreamStartedLiveRadioNative(aUDP, aNick, aStatsTracking, oExp);
    }

    /**
     * The int track id goes through unchanged.
     */
    protected static TrackDataSet getTrackByTrackId(int aTrackId, IHeartRadioException oExp)
    {
        return getTrackByTrackIdNative(aTrackId, oExp);
    }

    /**
     * aRQC is passed as a long, and the String result is returned without parsing.
     */
    protected static String getNewListenerAndoTracking(String aAccountId, String aUserGuid, String aApplication, String aViewName,
                                                     String aTrackingParams, long aRQC, IHeartRadioException oExp)
    {
        return getNewListenerAndoTrackingNative(aAccountId, aUserGuid, aApplication, aViewName, aTrackingParams, aRQC, oExp);
    }

    /**
     * Same long aRQC and String result as the new-listener call, with a single tracking id string.
     */
    protected static String getPingAndoTracking(String aStatsTrackingId, long aRQC, IHeartRadioException oExp)
    {
        return getPingAndoTrackingNative(aStatsTrackingId, aRQC, oExp);
    }

    /**
     * This call and the two below take one String and differ in the native function reached and in
     * the data set they return.
     */
    protected static LiveRadioDataSet liveRadioRemove(String aClientPassword, IHeartRadioException oExp)
    {
        return liveRadioRemoveNative(aClientPassword, oExp);
    }

    protected static CustomRadioDataSet removeCustomRadio(String aClientPassword, IHeartRadioException oExp)
    {
        return removeCustomRadioNative(aClientPassword, oExp);
    }

    protected static CustomRadioDataSet customTalkRemove(String aClientPassword, IHeartRadioException oExp)
    {
        return customTalkRemoveNative(aClientPassword, oExp);
    }

    /**
     * Same eleven filter values as getLiveStationList, but the native side returns an array here.
     */
    protected static MarketDataSet[] getMarketList(int aMaxStations, int aStart, String aCC, String aCS, String aCrossStreet,
                                                   String aFilter, String aFreq, String aID, String aLS, boolean aNoDupe,
                                                   String aOrderBy, IHeartRadioException oExp)
    {
        return getMarketListNative(aMaxStations, aStart, aCC, aCS, aCrossStreet, aFilter, aFreq, aID, aLS, aNoDupe,
                                   aOrderBy, oExp);
    }

    /**
     * An int profile and a boolean are forwarded unchanged.
     */
    protected static LiveRadioDataSet liveRadioRegisterListener(int aProfile, boolean aCheckNick, IHeartRadioException oExp)
    {
        return liveRadioRegisterListenerNative(aProfile, aCheckNick, oExp);
    }

    /**
     * The user name and password strings are passed on exactly as given.
     */
    protected static CodeDataSet getCode(String aRestUser, String aRestPassword, IHeartRadioException oExp)
    {
        return getCodeNative(aRestUser, aRestPassword, oExp);
    }

    /**
     * There is no return value, so oExp is the only place here where a native failure can be
     * recorded.
     */
    protected static void logout(IHeartRadioException oExp)
    {
        logoutNative(oExp);
    }

    /**
     * Ten strings are forwarded by position. The native declaration uses different parameter
     * names, but JNI binds by position only, so the first argument here fills the first native
     * parameter, and so on.
     */
    protected static UserSubscriptionInfo getUserSubscription(String aVendor, String aMarket, String aPlayerId, String aItemId, String aLatitude, String aLongitude,
                                                  String aAppID, String aBroadcastID, String aCountryCode, String aCrossStreet, IHeartRadioException oExp)
    {
        return getUserSubscriptionNative(aVendor, aMarket, aPlayerId,  aItemId,  aLatitude, aLongitude, aAppID, aBroadcastID,
                aCountryCode,  aCrossStreet, oExp);
    }

    /**
     * Bound by position, not by name: aPage and aSize fill the two native ints, aLookUpId the
     * first String, aArtistOrTrack the boolean, and the last two Strings follow in order.
     */
    protected static UserCollectionInfo getUserCollections(int aPage, int aSize, String aLookUpId, boolean aArtistOrTrack,
                                                           String aProfileId, String aCallBack, IHeartRadioException oExp)
    {
        return getUserCollectionsNative(aPage, aSize, aLookUpId, aArtistOrTrack, aProfileId, aCallBack, oExp);
    }

    /**
     * The four ints are forwarded in the order given, whatever the native parameter names say.
     */
    protected static RecentPlayListInfo getRecentlyPlayedStations(int aServiceType, int aRows, int aPageIndex,
                                                                  int aFolderId, IHeartRadioException oExp)
    {
        return getRecentlyPlayedStationsNative(aServiceType, aRows, aPageIndex, aFolderId, oExp);
    }

    /**
     * aRegions is handed to native code as a reference to a Java array, with no null check in
     * Java.
     */
    protected static StreamingUrlInfo getStreamingUrl(String aFeatures, int aCCOnly, String aDeviceProfile, int aMinBitrate,
                                                      int aMaxBitrate, long[] aRegions, int aTimeout, int aDeviceJitter,
                                                      IHeartRadioException oExp)
    {
        return getStreamingUrlNative(aFeatures, aCCOnly, aDeviceProfile, aMinBitrate, aMaxBitrate, aRegions, aTimeout,
                                     aDeviceJitter, oExp);
    }

    /**
     * Count, offset and the padding flag are forwarded unchanged.
     */
    protected static CustomRadioInfo createCustomRadioStation(int aCount, int aOffset, boolean aPadNumbers, IHeartRadioException oExp)
    {
        return createCustomRadioStationNative(aCount, aOffset, aPadNumbers, oExp);
    }

    /**
     * The TTL, flag and reporting data are ints, and the reporting id stays a long.
     */
    protected static Reporting playbackReporting(int aTTL, int aFlag, String aApiKey, String aChunk, int aReportingData,
                                                 long aReportingId, IHeartRadioException oExp)
    {
        return playbackReportingNative(aTTL, aFlag, aApiKey, aChunk, aReportingData, aReportingId, oExp);
    }

    /**
     * The playlist id is forwarded as a long without narrowing, together with the vendor String.
     */
    protected static CuratedPlaylists getCuratedPlaylistDetails(long aPlaylistId, String aVendor, IHeartRadioException oExp)
    {
        return getCuratedPlaylistDetailsNative(aPlaylistId, aVendor, oExp);
    }

    /**
     * This is the only call without an error holder, so it reports nothing through oExp. Nothing
     * here unloads the library or reruns the static initializer, so the native methods stay linked
     * after cleanup.
     */
    protected static void cleanup()
    {
        cleanupNative();
    }


    // Native interfaces

    private static native void initNative(String aDeviceId, String aDeviceName, String aRegCode, String aAppVersion, IHeartRadioException oExp);

    /**
     * JNI resolves each native method here by package, class and method name, for example
     * Java_com_solrovia_playfi_sdk_iheartradio_PlayFiIHeartRadioSDKJNI_registorNewClientNative,
     * unless the library registers it explicitly. Moving the class or renaming any of these
     * methods therefore causes an UnsatisfiedLinkError on the first call.
     */
    private static native RegisterClient registorNewClientNative(String aClientPassword, String aDeviceName, String aObjectData, IHeartRadioException oExp);

    private static native GenreDataSet getLiveRadioGenreListNative(IHeartRadioException oExp);

    private static native CitiesDataSet getCitiesListNative(IHeartRadioException oExp);

    private static native DeviceProfile removeDeviceProfileNative(String aUDP, String aNick, IHeartRadioException oExp);

    private static native DeviceProfile getStatusNative(String aUDP, String aNick, IHeartRadioException oExp);

    private static native Login loginNative(String aEmail, String aPassword, IHeartRadioException oExp);

    private static native Login Login3rdPartyNative(String aCode, String aProvider, String aSource, String aTimestamp, boolean aSetCookie, IHeartRadioException oExp);

    private static native FavoriteStation[] getFavoriteStationListNative(int aPage, int aSize, IHeartRadioException oExp);

    private static native SearchSuperSet searchAllNative(String aFeatures, String aGuidOrId, String aGenreKey, String aCityLocationGuid,
                                                         String aModifier, int aMax, boolean aMyLibrary, boolean aNoDupe, boolean aNoFilter,
                                                         boolean aNoSpecial, boolean aSaveGuid, boolean aSubType, boolean aAllLeagues, boolean aDates,
                                                         boolean aIecast, boolean aKeepName, IHeartRadioException oExp);

    /**
     * Takes an int, which is why the public wrapper narrows its long id first.
     */
    private static native ArtistDataSet getSimilarArtistByArtistIdNative(int aArtistId, IHeartRadioException oExp);

    private static native ForYouDataSet getForYouListNative(int aProfileShowSetCount, int aProfileId, int aTrackSeedId,
                                                            String aRestrictLibraryView, String aRequestedChartName,
                                                            int aProfileSeedId, IHeartRadioException oExp);

    private static native LiveStationDataSet getLiveStationListNative(int aMaxStations, int aStart, String aCC, String aCS,
                                                                      String aCrossStreet, String aFilter, String aFreq,
                                                                      String aID, String aLS, boolean aNoDupe,
                                                                      String aOrderBy, IHeartRadioException oExp);

    private static native LiveStationDataSet getLiveStationDeltaNative(int aMaxStations, int aStart, long aDelta,
                                                                       IHeartRadioException oExp);

    private static native CategoryDataSet getCatergoryListNative(int aCategoryDepth, IHeartRadioException oExp);

    private static native CategoryDataSet getCatergoryByIdNative(int aParentCategoryId, int aCategoryMaxDepth,
                                                                 IHeartRadioException oExp);

    private static native StateDataSet getStateListNative(IHeartRadioException oExp);

    private static native boolean isStationFavoriteNative(String aClientPassword, IHeartRadioException oExp);

    private static native String isSeedFavoriteNative(int aSeedId, IHeartRadioException oExp);

    private static native boolean removeStationFromFavoriteNative(String aClientPassword, String aDeviceName, IHeartRadioException oExp);

    /**
     * The int seed id here is what forces the long-to-int cast in resetThumbsCustomRadioTrack.
     */
    private static native CustomRadioDataSet resetThumbsCustomRadioTrackNative(String aClientPassword, int aSeedId,
                                                                               IHeartRadioException oExp);

    private static native LiveRadioDataSet thumpsResetLiveRadioTracksNative(String aClientPassword, String aDeviceName, IHeartRadioException oExp);

    private static native boolean addStationToFavoriteNative(String aClientPassword, String aDeviceName, IHeartRadioException oExp);

    private static native boolean notForMeNative(String aClientPassword, String aDeviceName, IHeartRadioException oExp);

    private static native String getLiveRadioPlaybackNative(String aVendor, String aMarket, String aPlayerId, String aItemId, String aLatitude,
                                                            String aLongitude, String aAppID, String aIPAddress, String aBroadcastID, String aCallLetters,
                                                            int aMaxServers, int aAnonymousProfilId, String aCallBack, String aBandwidth, String aBuild,
                                                            String aCountryCode, String aCrossStreet, IHeartRadioException oExp);

    private static native PlayBack getPlaybackURLNative(int aArtistId, int aTrackId, boolean aLibrary, boolean aStatsTracking,
                                                        int aProfileId, String aObjectData, IHeartRadioException oExp);

    private static native CustomRadioDataSet addCustomRadioNative(int aEndOffset, int aOffset, int aSeedId, String aDeviceName, IHeartRadioException oExp);

    private static native LiveRadioDataSet thumpsDownLiveRadioTracksNative(int aUDP, String aNick, IHeartRadioException oExp);

    private static native LiveRadioDataSet thumpsupLiveRadioTrackNative(int aUDP, String aNick, IHeartRadioException oExp);

    private static native LiveRadioDataSet liveRadioAddNative(int aUDP, String aNick, IHeartRadioException oExp);

    private static native LiveRadioDataSet getLiveRadioThumbsUpTracksNative(IHeartRadioException oExp);

    private static native LiveRadioDataSet getLiveRadioThumbsDownTracksNative(IHeartRadioException oExp);

    private static native LiveRadioStationRecommendation getLiveRadioStationsRecommendationNative(int aUDP, IHeartRadioException oExp);

    /**
     * String first, then int: the reverse of the wrapper's parameter order, which the wrapper
     * corrects when it calls this.
     */
    private static native CustomRadioDataSet thumpsDownCustomRadioTrackNative(String aSize, int aStatsTracking, IHeartRadioException oExp);

    private static native CustomRadioDataSet thumpsUpCustomRadioTrackNative(String aSize, int aStatsTracking, IHeartRadioException oExp);

    private static native Profile getProfileNative(IHeartRadioException oExp);

    /**
     * The first parameter is a String, which is why getShow converts its int count.
     */
    private static native ShowRestValue getShowNative(String aCount, int aOffset, int aProfile, IHeartRadioException oExp);

    private static native TalkStationDataSet addTalkStationNative(int aDepth, boolean aSkipBroadcastAttachData, IHeartRadioException oExp);

    /**
     * The last parameter is a String, so getNextEpisodes can send an empty value when the end
     * offset is 0.
     */
    private static native TalkStationDataSet getNextEpisodesNative(String aMarkerId, int aSize, boolean aPadNumbers, String aMaxDepth, IHeartRadioException oExp);

    private static native ReportStream reportedStreamOneCustomRadioNative(int aCacheTime, int aLifeSpan, String aStartTime, long aAddToFav,
                                                            String aProgress, int aCount, int aEndOffset, int aProfile,
                                                            String aSize, String aStatsTracking, boolean aProfileIdentityCheck,
                                                            IHeartRadioException oExp);

    private static native ReportStream reportedStreamTwoCustomRadioNative(int aCacheTime, int aLifeSpan, String aStartTime, long aAddToFav,
                                                             String aProgress, int aCount, int aEndOffset, int aProfile,
                                                             String aSize, String aStatsTracking, boolean aProfileIdentityCheck,
                                                             IHeartRadioException oExp);

    /**
     * Its parameter types differ from the One and Two variants above, so the three can't share a
     * single declaration.
     */
    private static native ReportStream reportedStreamDoneCustomRadioNative(int aCacheTime, int aLifeSpan, String aStartTime, int aAddToFav,
                                                                           String aProgress, String aCount, String aEndOffset,
                                                                           long aProfile, int aSize, IHeartRadioException oExp);

    private static native boolean reportedStreamStartedLiveRadioNative(int aUDP, String aNick, String aStatsTracking, IHeartRadioException oExp);

    private static native TrackDataSet getTrackByTrackIdNative(int aTrackId, IHeartRadioException oExp);

    private static native String getNewListenerAndoTrackingNative(String aAccountId, String aUserGuid, String aApplication, String aViewName,
                                                          String aTrackingParams, long aRQC, IHeartRadioException oExp);

    private static native String getPingAndoTrackingNative(String aStatsTrackingId, long aRQC, IHeartRadioException oExp);

    private static native LiveRadioDataSet liveRadioRemoveNative(String aClientPassword, IHeartRadioException oExp);

    private static native CustomRadioDataSet removeCustomRadioNative(String aClientPassword, IHeartRadioException oExp);

    private static native CustomRadioDataSet customTalkRemoveNative(String aClientPassword, IHeartRadioException oExp);

    private static native MarketDataSet[] getMarketListNative(int aMaxStations, int aStart, String aCC, String aCS,
                                                              String aCrossStreet, String aFilter, String aFreq,
                                                              String aID, String aLS, boolean aNoDupe,
                                                              String aOrderBy, IHeartRadioException oExp);

    private static native LiveRadioDataSet liveRadioRegisterListenerNative(int aProfile, boolean aCheckNick, IHeartRadioException oExp);

    private static native CodeDataSet getCodeNative(String aRestUser, String aRestPassword, IHeartRadioException oExp);

    private static native void logoutNative(IHeartRadioException oExp);

    private static native UserSubscriptionInfo getUserSubscriptionNative(String aAdobeAnalyticsSuiteId, String aAnonymousUserGuid, String aUserGuid,
                                                             String aPartnerToken, String aUserToken, String aHash,
                                                             String aObjectData, String aSDckCid, String aCallBack, String aJsonObj,
                                                             IHeartRadioException oExp);

    private static native UserCollectionInfo getUserCollectionsNative(int aServiceType, int aRows, String aSortProperty,
                                                                      boolean aSortAscending, String aSearchText, String aSearchProperty,
                                                                      IHeartRadioException oExp);

    private static native RecentPlayListInfo getRecentlyPlayedStationsNative(int aPage, int aSize, int aAnonymous,
                                                                             int aCity, IHeartRadioException oExp);

    /**
     * The long[] arrives in native code as a JNI long array.
     */
    private static native StreamingUrlInfo getStreamingUrlNative(String aFeatures, int aCCOnly, String aDeviceProfile,
                                                                 int aMinBitrate, int aMaxBitrate, long[] aRegions,
                                                                 int aTimeout, int aDeviceJitter, IHeartRadioException oExp);

    private static native CustomRadioInfo createCustomRadioStationNative(int aCount, int aOffset, boolean aPadNumbers, IHeartRadioException oExp);

    private static native Reporting playbackReportingNative(int aTTL, int aFlag, String aApiKey, String aChunk, int aReportingData,
                                                            long aReportingId, IHeartRadioException oExp);

    private static native CuratedPlaylists getCuratedPlaylistDetailsNative(long aSeedId, String aCCOnly,
                                                                           IHeartRadioException oExp);

    /**
     * Takes no parameters at all, not even the error holder.
     */
    private static native void cleanupNative();
}
