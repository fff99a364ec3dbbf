/*
 * Keeps the log-in and subscription flags in static fields, and writes the rest of its state into
 * the JSON object that StandInMusicServer.catalog returns, under keys such as recents, favorites,
 * notForMe, thumbs, cursors and skipsUsed, which array and object create on first use. Stations
 * are matched on both id and type, so a live station and a custom radio station with the same id
 * are separate entries. The played list is stored oldest first and reversed when it is read. Each
 * custom radio station cycles through its seed artist's tracks, using its own cursor.
 */
package com.solrovia.playfi.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.solrovia.playfi.sdk.iheartradio.Artist;
import com.solrovia.playfi.sdk.iheartradio.City;
import com.solrovia.playfi.sdk.iheartradio.Category;
import com.solrovia.playfi.sdk.iheartradio.CategoryDataSet;
import com.solrovia.playfi.sdk.iheartradio.CategorySortKey;
import com.solrovia.playfi.sdk.iheartradio.Episode;
import com.solrovia.playfi.sdk.iheartradio.PlayBack;
import com.solrovia.playfi.sdk.iheartradio.ShowRestValue;
import com.solrovia.playfi.sdk.iheartradio.TalkStation;
import com.solrovia.playfi.sdk.iheartradio.TalkStationDataSet;
import com.solrovia.playfi.sdk.iheartradio.CitiesDataSet;
import com.solrovia.playfi.sdk.iheartradio.CodeDataSet;
import com.solrovia.playfi.sdk.iheartradio.Country;
import com.solrovia.playfi.sdk.iheartradio.CustomRadio;
import com.solrovia.playfi.sdk.iheartradio.CustomRadioDataSet;
import com.solrovia.playfi.sdk.iheartradio.CustomRadioInfo;
import com.solrovia.playfi.sdk.iheartradio.DeviceProfile;
import com.solrovia.playfi.sdk.iheartradio.Content;
import com.solrovia.playfi.sdk.iheartradio.Error;
import com.solrovia.playfi.sdk.iheartradio.FavoriteStation;
import com.solrovia.playfi.sdk.iheartradio.ForYou;
import com.solrovia.playfi.sdk.iheartradio.ForYouDataSet;
import com.solrovia.playfi.sdk.iheartradio.Genre;
import com.solrovia.playfi.sdk.iheartradio.GenreDataSet;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioException;
import com.solrovia.playfi.sdk.iheartradio.ItemContent;
import com.solrovia.playfi.sdk.iheartradio.LiveRadioDataSet;
import com.solrovia.playfi.sdk.iheartradio.LiveRadioStation;
import com.solrovia.playfi.sdk.iheartradio.LiveStation;
import com.solrovia.playfi.sdk.iheartradio.LiveStationDataSet;
import com.solrovia.playfi.sdk.iheartradio.Login;
import com.solrovia.playfi.sdk.iheartradio.MarketDataSet;
import com.solrovia.playfi.sdk.iheartradio.Profile;
import com.solrovia.playfi.sdk.iheartradio.RecentPlayListInfo;
import com.solrovia.playfi.sdk.iheartradio.RegisterClient;
import com.solrovia.playfi.sdk.iheartradio.Reporting;
import com.solrovia.playfi.sdk.iheartradio.SearchSuperSet;
import com.solrovia.playfi.sdk.iheartradio.State;
import com.solrovia.playfi.sdk.iheartradio.StateDataSet;
import com.solrovia.playfi.sdk.iheartradio.StreamItems;
import com.solrovia.playfi.sdk.iheartradio.StreamingSkips;
import com.solrovia.playfi.sdk.iheartradio.StreamingUrlInfo;
import com.solrovia.playfi.sdk.iheartradio.Track;
import com.solrovia.playfi.sdk.iheartradio.TrackStatus;
import com.solrovia.playfi.sdk.iheartradio.StationType;
import com.solrovia.playfi.sdk.iheartradio.Subscription;
import com.solrovia.playfi.sdk.iheartradio.TracksInfo;
import com.solrovia.playfi.sdk.iheartradio.UserCollectionInfo;
import com.solrovia.playfi.sdk.iheartradio.UserData;
import com.solrovia.playfi.sdk.iheartradio.UserSubscriptionInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Robolectric shadow for com.solrovia.playfi.sdk.iheartradio.PlayFiIHeartRadioSDKJNI, whose native
 * library (libplayfiiheartradio, the iHeartRadio web API client) can't be had. It answers from the
 * iHeartRadio catalog (catalog/iheartradio.json): the account's log-in (a wrong password is refused
 * with error 106, an unknown e-mail with 101), its profile, a device's activation code and, once the
 * code is activated (activate(code), the user's step on the web page), the device log-in; genres,
 * states, cities, markets and live stations (streaming the stand-in music server's tones until stopped); custom
 * radio from an artist or a track, one track per streaming request, with the account's hourly and
 * daily skip limits counted from the skips reported. The account has no subscription: no
 * entitlements are answered (All Access only after a test's subscribe(true)) and the skip limits
 * hold. Its playlists list their tracks, which stream a page at a time. The account's stations are
 * kept: each live station streamed or custom or talk station created is played (latest first),
 * favourites are added and removed; podcasts are listed by category with their episodes, a show's
 * talk station plays its episodes in turn; For You gives the live stations of the city nearest the
 * listener and a radio per artist, but for those refused as "not for me" (kept for the run); a deleted
 * station leaves the account's stations.
 */
@Implements(className = "com.solrovia.playfi.sdk.iheartradio.PlayFiIHeartRadioSDKJNI")
public class ShadowPlayFiIHeartRadioSDKJNI {

    /** Whether a session is open (log-in or device log-in), and for whom. */
    private static boolean loggedIn;

    /** The user's step on the activation web page: activates the code for the devices it was issued to. */
    public static void activate(String code) {
        JsonObject catalog = catalog();
        synchronized (catalog) {
            if (code.equals(account().get("activationCode").getAsString()) && catalog.has("codeIssuedTo")) {
                for (JsonElement device : catalog.getAsJsonArray("codeIssuedTo")) {
                    catalog.getAsJsonArray("activatedDevices").add(device);
                }
            }
        }
    }

    /** Drops the activations and issued codes (a test's cleanup: no device is activated). */
    public static void resetActivations() {
        JsonObject catalog = catalog();
        synchronized (catalog) {
            catalog.add("activatedDevices", new JsonArray());
            catalog.remove("codeIssuedTo");
        }
    }

    @Implementation
    protected static void initNative(String deviceId, String deviceName, String regCode, String appVersion, IHeartRadioException e) {
    }

    @Implementation
    protected static RegisterClient registorNewClientNative(String clientPassword, String deviceName, String objectData, IHeartRadioException e) {
        return new RegisterClient();
    }

    @Implementation
    protected static Login loginNative(String email, String password, IHeartRadioException e) {
        JsonObject account = account();
        if (!account.get("email").getAsString().equalsIgnoreCase(email)) {
            Login refused = new Login();
            refused.setErrors(errors(101));
            return refused;
        }
        if (!account.get("password").getAsString().equals(password)) {
            Login refused = new Login();
            refused.setErrors(errors(106));
            return refused;
        }
        return session();
    }

    @Implementation
    protected static Login Login3rdPartyNative(String deviceId, String provider, String source, String timestamp, boolean setCookie,
                                               IHeartRadioException e) {
        if (!activated(deviceId)) {
            Login refused = new Login();
            refused.setErrors(errors(-7));
            return refused;
        }
        return session();
    }

    @Implementation
    protected static void logoutNative(IHeartRadioException e) {
        loggedIn = false;
    }

    @Implementation
    protected static void cleanupNative() {
        loggedIn = false;
    }

    @Implementation
    protected static Profile getProfileNative(IHeartRadioException e) {
        Profile profile = new Profile();
        if (loggedIn) {
            profile.setEmail(account().get("email").getAsString());
        } else {
            profile.setErrors(errors(2));
        }
        return profile;
    }

    @Implementation
    protected static CodeDataSet getCodeNative(String deviceId, String partner, IHeartRadioException e) {
        JsonObject catalog = catalog();
        synchronized (catalog) {
            if (!catalog.has("codeIssuedTo")) {
                catalog.add("codeIssuedTo", new JsonArray());
            }
            catalog.getAsJsonArray("codeIssuedTo").add(deviceId);
        }
        CodeDataSet code = new CodeDataSet();
        code.setCode(account().get("activationCode").getAsString());
        return code;
    }

    @Implementation
    protected static DeviceProfile removeDeviceProfileNative(String deviceId, String code, IHeartRadioException e) {
        return deviceProfile(deviceId, code);
    }

    @Implementation
    protected static DeviceProfile getStatusNative(String deviceId, String code, IHeartRadioException e) {
        return deviceProfile(deviceId, code);
    }

    @Implementation
    protected static GenreDataSet getLiveRadioGenreListNative(IHeartRadioException e) {
        List<Genre> genres = new ArrayList<>();
        for (JsonElement element : catalog().getAsJsonArray("genres")) {
            genres.add(genre(element.getAsJsonObject()));
        }
        GenreDataSet dataSet = new GenreDataSet();
        dataSet.setGenreInfo(genres.toArray(new Genre[0]));
        return dataSet;
    }

    @Implementation
    protected static StateDataSet getStateListNative(IHeartRadioException e) {
        List<State> states = new ArrayList<>();
        for (JsonElement element : catalog().getAsJsonArray("states")) {
            states.add(state(element.getAsJsonObject()));
        }
        StateDataSet dataSet = new StateDataSet();
        dataSet.setStateInfo(states.toArray(new State[0]));
        return dataSet;
    }

    @Implementation
    protected static CitiesDataSet getCitiesListNative(IHeartRadioException e) {
        List<City> cities = new ArrayList<>();
        for (JsonElement element : catalog().getAsJsonArray("cities")) {
            JsonObject entry = element.getAsJsonObject();
            City city = new City();
            city.setCityId(entry.get("id").getAsString());
            city.setName(entry.get("name").getAsString());
            city.setAbbreviation(entry.get("name").getAsString());
            city.setStateInfo(state(find("states", entry.get("state"))));
            cities.add(city);
        }
        CitiesDataSet dataSet = new CitiesDataSet();
        dataSet.setCities(cities.toArray(new City[0]));
        return dataSet;
    }

    /** The markets (one per city); filtered to a city when one is named. */
    @Implementation
    protected static MarketDataSet[] getMarketListNative(int max, int start, String country, String state, String crossStreet,
                                                         String filter, String freq, String id, String ls, boolean noDupe,
                                                         String orderBy, IHeartRadioException e) {
        List<MarketDataSet> markets = new ArrayList<>();
        for (JsonElement element : catalog().getAsJsonArray("cities")) {
            markets.add(market(element.getAsJsonObject()));
        }
        return markets.toArray(new MarketDataSet[0]);
    }

    /** A page of the live stations: max from start. */
    @Implementation
    protected static LiveStationDataSet getLiveStationListNative(int max, int start, String country, String state, String crossStreet,
                                                                 String filter, String freq, String id, String ls, boolean noDupe,
                                                                 String orderBy, IHeartRadioException e) {
        JsonArray all = catalog().getAsJsonArray("liveStations");
        List<LiveStation> page = new ArrayList<>();
        for (int i = Math.max(start, 0); i < all.size() && page.size() < max; i++) {
            page.add(liveStation(all.get(i).getAsJsonObject()));
        }
        LiveStationDataSet dataSet = new LiveStationDataSet();
        dataSet.setLiveStation(page.toArray(new LiveStation[0]));
        return dataSet;
    }

    /**
     * Search: the catalog's artists and tracks whose name or title holds the query (the first
     * argument), each kind when its flag is set (tracks the second flag, artists the fourth), at most max each.
     */
    @Implementation
    protected static SearchSuperSet searchAllNative(String query, String guidOrId, String genreKey, String cityLocationGuid, String modifier,
                                                    int max, boolean myLibrary, boolean tracksWanted, boolean noFilter, boolean artistsWanted,
                                                    boolean saveGuid, boolean subType, boolean allLeagues, boolean dates, boolean iecast,
                                                    boolean keepName, IHeartRadioException e) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.US);
        List<Artist> artists = new ArrayList<>();
        List<Track> tracks = new ArrayList<>();
        for (JsonElement element : catalog().getAsJsonArray("artists")) {
            JsonObject entry = element.getAsJsonObject();
            if (artistsWanted && artists.size() < max && entry.get("name").getAsString().toLowerCase(Locale.US).contains(needle)) {
                Artist artist = new Artist();
                artist.setArtistId(entry.get("id").getAsInt());
                artist.setArtistName(entry.get("name").getAsString());
                artists.add(artist);
            }
        }
        for (JsonElement element : catalog().getAsJsonArray("tracks")) {
            JsonObject entry = element.getAsJsonObject();
            if (tracksWanted && tracks.size() < max && entry.get("title").getAsString().toLowerCase(Locale.US).contains(needle)) {
                JsonObject artist = find("artists", entry.get("artist"));
                Track track = new Track();
                track.setTrackId(entry.get("id").getAsInt());
                track.setTitle(entry.get("title").getAsString());
                track.setTrackName(entry.get("title").getAsString());
                track.setAlbum(entry.get("album").getAsString());
                track.setArtistId(artist.get("id").getAsInt());
                track.setArtistName(artist.get("name").getAsString());
                track.setTrackDuration(entry.get("duration").getAsInt());
                tracks.add(track);
            }
        }
        SearchSuperSet results = new SearchSuperSet();
        results.setArtists(artists.toArray(new Artist[0]));
        results.setTotalArtists(artists.size());
        results.setTracks(tracks.toArray(new Track[0]));
        results.setTotalTracks(tracks.size());
        return results;
    }

    /** A thumb up for a track of a station: kept as the station's rating of the track. */
    @Implementation
    protected static LiveRadioDataSet thumpsupLiveRadioTrackNative(int trackId, String stationId, IHeartRadioException e) {
        return thumb(trackId, stationId, "up");
    }

    /** A thumb down for a track of a station: kept as the station's rating of the track. */
    @Implementation
    protected static LiveRadioDataSet thumpsDownLiveRadioTracksNative(int trackId, String stationId, IHeartRadioException e) {
        return thumb(trackId, stationId, "down");
    }

    /** The rating a station keeps for a track, or null. */
    public static String thumbOf(String stationId, int trackId) {
        JsonObject thumbs = object(object(catalog(), "thumbs"), stationId);
        return thumbs.has(String.valueOf(trackId)) ? thumbs.get(String.valueOf(trackId)).getAsString() : null;
    }

    private static LiveRadioDataSet thumb(int trackId, String stationId, String rating) {
        LiveRadioDataSet result = new LiveRadioDataSet();
        JsonObject catalog = catalog();
        synchronized (catalog) {
            if (find("tracks", new JsonPrimitive(trackId)) == null || stationId == null) {
                result.setErrors(errors(404));
                return result;
            }
            object(object(catalog, "thumbs"), stationId).addProperty(String.valueOf(trackId), rating);
        }
        result.setLiveRadioStations(new LiveRadioStation[0]);
        return result;
    }

    /** A custom radio station seeded by an artist (basedOn 0) or a track (basedOn 1). */
    @Implementation
    protected static CustomRadioInfo createCustomRadioStationNative(int seedId, int basedOn, boolean padNumbers, IHeartRadioException e) {
        CustomRadioInfo radio = new CustomRadioInfo();
        JsonObject seed = find(basedOn == 1 ? "tracks" : "artists", new JsonPrimitive(seedId));
        if (seed == null) {
            radio.setErrors(errors(404));
            return radio;
        }
        JsonObject artist = basedOn == 1 ? find("artists", seed.get("artist")) : seed;
        radio.setId("custom-" + artist.get("id").getAsInt());
        radio.setName(basedOn == 1 ? seed.get("title").getAsString() : artist.get("name").getAsString());
        radio.setArtistName(artist.get("name").getAsString());
        radio.setSeedArtistId(artist.get("id").getAsInt());
        radio.setStationType(basedOn == 1 ? "TRACK" : "ARTIST");
        JsonObject station = new JsonObject();
        station.addProperty("id", radio.getId());
        station.addProperty("type", radio.getStationType());
        station.addProperty("name", radio.getName());
        station.addProperty("artist", radio.getSeedArtistId());
        played(station);
        return radio;
    }

    /** The custom radio station of a seed, an artist (first argument) or a track (second), as favourites take it; no other seed is known. */
    @Implementation
    protected static CustomRadioDataSet addCustomRadioNative(int artistId, int trackId, int featuredId, String name, IHeartRadioException e) {
        CustomRadioDataSet result = new CustomRadioDataSet();
        JsonObject seed = artistId != 0 ? find("artists", new JsonPrimitive(artistId)) : find("tracks", new JsonPrimitive(trackId));
        if (seed == null) {
            result.setErrors(errors(404));
            return result;
        }
        CustomRadio radio = new CustomRadio();
        radio.setRadioStationID("custom-" + (artistId != 0 ? artistId : seed.get("artist").getAsInt()));
        result.setCustomRadio(new CustomRadio[]{radio});
        return result;
    }

    /** The id of the favourite station seeded by this artist, or "" when it has none. */
    @Implementation
    protected static String isSeedFavoriteNative(int seedId, IHeartRadioException e) {
        JsonObject catalog = catalog();
        synchronized (catalog) {
            for (JsonElement element : array(catalog, "favorites")) {
                JsonObject station = element.getAsJsonObject();
                if (station.has("artist") && station.get("artist").getAsInt() == seedId) {
                    return station.get("id").getAsString();
                }
            }
        }
        return "";
    }

    /** The next track of a custom radio station (its artist's tracks in turn) and the skips left. */
    @Implementation
    protected static StreamingUrlInfo getStreamingUrlNative(String stationId, int stationType, String deviceProfile, int skip, int max,
                                                            long[] seeds, int count, int requestType, IHeartRadioException e) {
        StreamingUrlInfo info = new StreamingUrlInfo();
        if (stationType == StationType.STATION_COLLECTION.ordinal()) {
            // a playlist's tracks: a page of 10 of the ids sent, from the fifth argument on
            List<StreamItems> page = new ArrayList<>();
            for (int i = Math.max(max, 0); seeds != null && i < Math.min(count, seeds.length) && page.size() < 10; i++) {
                JsonObject track = find("tracks", new JsonPrimitive(seeds[i]));
                if (track != null) {
                    page.add(streamItem(track));
                }
            }
            info.setStreamItems(page.toArray(new StreamItems[0]));
            info.setItemsCount(page.size());
            return info;
        }
        JsonObject catalog = catalog();
        synchronized (catalog) {
            String artistId = stationId == null ? "" : stationId.replace("custom-", "");
            List<JsonObject> tracks = new ArrayList<>();
            for (JsonElement element : catalog.getAsJsonArray("tracks")) {
                if (element.getAsJsonObject().get("artist").getAsString().equals(artistId)) {
                    tracks.add(element.getAsJsonObject());
                }
            }
            if (tracks.isEmpty()) {
                info.setErrors(errors(404));
                return info;
            }
            JsonObject cursors = object(catalog, "cursors");
            int next = cursors.has(stationId) ? cursors.get(stationId).getAsInt() : 0;
            cursors.addProperty(stationId, next + 1);
            StreamItems item = streamItem(tracks.get(next % tracks.size()));
            if (item.getStreamUrl() == null) {
                info.setErrors(errors(6));
                return info;
            }
            info.setStreamItems(new StreamItems[]{item});
            info.setItemsCount(1);
            info.setStreamSkips(skips(stationId));
        }
        return info;
    }

    /** A catalog track as a stream item with its stand-in stream (null when the server can't start). */
    private static StreamItems streamItem(JsonObject track) {
        ItemContent content = new ItemContent();
        content.setId(track.get("id").getAsInt());
        content.setTitle(track.get("title").getAsString());
        content.setAlbumName(track.get("album").getAsString());
        content.setArtistName(find("artists", track.get("artist")).get("name").getAsString());
        content.setDuration(track.get("duration").getAsInt());
        StreamItems item = new StreamItems();
        item.setItemContent(content);
        item.setContentType("TRACK");
        item.setReportPayload("track:" + track.get("id").getAsInt());
        try {
            item.setStreamUrl(StandInMusicServer.start().audioUrl("ihr-" + track.get("id").getAsInt()));
        } catch (IOException ex) {
            item.setStreamUrl(null);
        }
        return item;
    }

    /** The account's playlists, count from offset, each with its track ids. */
    @Implementation
    protected static UserCollectionInfo getUserCollectionsNative(int offset, int count, String state, boolean withTracks, String deviceProfile,
                                                                 String extra, IHeartRadioException e) {
        JsonArray all = catalog().getAsJsonArray("playlists");
        List<UserData> page = new ArrayList<>();
        for (int i = Math.max(offset, 0); i < all.size() && page.size() < count; i++) {
            JsonObject entry = all.get(i).getAsJsonObject();
            JsonArray ids = entry.getAsJsonArray("tracks");
            TracksInfo[] tracks = new TracksInfo[ids.size()];
            for (int t = 0; t < tracks.length; t++) {
                tracks[t] = new TracksInfo();
                tracks[t].setTrackId(ids.get(t).getAsInt());
            }
            UserData playlist = new UserData();
            playlist.setId(entry.get("id").getAsString());
            playlist.setName(entry.get("name").getAsString());
            playlist.setUserId(account().get("profileId").getAsString());
            playlist.setTrackCount(tracks.length);
            playlist.setTracksInfo(tracks);
            page.add(playlist);
        }
        UserCollectionInfo info = new UserCollectionInfo();
        info.setData(page.toArray(new UserData[0]));
        info.setUserDataCount(page.size());
        return info;
    }

    /** The account's subscription: All Access entitlements only after subscribe(true), none otherwise. */
    @Implementation
    protected static UserSubscriptionInfo getUserSubscriptionNative(String product, String version, String countryCode, String email,
                                                                    String sdkVersion, String platform, String accountType, String subscriptionId,
                                                                    String environment, String user, IHeartRadioException e) {
        Subscription subscription = new Subscription();
        String[] entitlements = new String[0];
        if (subscribed) {
            subscription.setSubscriptionType("ALL_ACCESS");
            entitlements = new Gson().fromJson(catalog().getAsJsonArray("allAccessEntitlements"), String[].class);
        } else {
            subscription.setSubscriptionType("FREE");
        }
        subscription.setEntilements(entitlements);
        subscription.setEntilementsCount(entitlements.length);
        UserSubscriptionInfo info = new UserSubscriptionInfo();
        info.setCountryCode(countryCode);
        info.setSubscription(subscription);
        return info;
    }

    /** Whether the account has All Access (only a test's own call gives it). */
    private static boolean subscribed;

    /** A test's purchase: the account has All Access (true) or no subscription (false). */
    public static void subscribe(boolean allAccess) {
        subscribed = allAccess;
    }

    /**
     * A live station's stream URL for this listener (the second argument is the station's stream):
     * the stream with the station's call letters and the listener's session hash added as query.
     */
    @Implementation
    protected static String getLiveRadioPlaybackNative(String session, String streamUrl, String callLetters, String itemId, String latitude,
                                                       String longitude, String appId, String ipAddress, String broadcastId, String stationId,
                                                       int maxServers, int profileId, String callBack, String hash, String build,
                                                       String countryCode, String crossStreet, IHeartRadioException e) {
        if (streamUrl == null) {
            return null;
        }
        JsonObject station = station(stationId, "LR");
        if (station != null) {
            played(station);
        }
        return streamUrl + (streamUrl.contains("?") ? "&" : "?") + "callLetters=" + callLetters + "&listener=" + hash;
    }

    /** For You: the live stations of the city nearest the listener, then a radio of each artist; a page of size from offset. */
    @Implementation
    protected static ForYouDataSet getForYouListNative(int offset, int size, int kind, String latitude, String longitude, int source,
                                                       IHeartRadioException e) {
        String city = nearestCity(latitude, longitude);
        List<ForYou> all = new ArrayList<>();
        JsonArray refused = array(catalog(), "notForMe");
        for (JsonElement element : catalog().getAsJsonArray("liveStations")) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("city").getAsString().equals(city) && !refused.contains(new JsonPrimitive("LR:" + entry.get("id").getAsString()))) {
                LiveStation station = liveStation(entry);
                ForYou forYou = new ForYou();
                forYou.setContentId(station.getId());
                forYou.setType("LR");
                forYou.setSubType("LIVE");
                forYou.setName(station.getName());
                forYou.setDescription(station.getDescription());
                forYou.setBand(station.getBand());
                forYou.setCallLetters(station.getCallLetters());
                forYou.setShoutcast_stream(station.getShoutcastStream());
                all.add(forYou);
            }
        }
        for (JsonElement element : catalog().getAsJsonArray("artists")) {
            if (refused.contains(new JsonPrimitive("CR:" + element.getAsJsonObject().get("id").getAsString()))) {
                continue;
            }
            ForYou forYou = new ForYou();
            forYou.setContentId(element.getAsJsonObject().get("id").getAsLong());
            forYou.setType("CR");
            forYou.setSubType("ARTIST");
            forYou.setName(element.getAsJsonObject().get("name").getAsString());
            all.add(forYou);
        }
        ForYouDataSet dataSet = new ForYouDataSet();
        dataSet.setForYou(all.subList(Math.min(Math.max(offset, 0), all.size()), Math.min(Math.max(offset, 0) + size, all.size())).toArray(new ForYou[0]));
        return dataSet;
    }

    /** "Not for me" on a For You station (its id and context: LR live, CR an artist's radio): kept, and left out of For You; false if unknown. */
    @Implementation
    protected static boolean notForMeNative(String stationId, String context, IHeartRadioException e) {
        if (station(stationId, context) == null) {
            return false;
        }
        JsonObject catalog = catalog();
        synchronized (catalog) {
            array(catalog, "notForMe").add(context + ":" + stationId);
        }
        return true;
    }

    /** Deletes a live station from the account's stations (played and favourites). */
    @Implementation
    protected static LiveRadioDataSet liveRadioRemoveNative(String stationId, IHeartRadioException e) {
        LiveRadioDataSet result = new LiveRadioDataSet();
        if (!delete(station(stationId, "LR"))) {
            result.setErrors(errors(404));
        }
        return result;
    }

    /** Deletes a custom radio station (by its id) from the account's stations. */
    @Implementation
    protected static CustomRadioDataSet removeCustomRadioNative(String stationId, IHeartRadioException e) {
        return deleted(station(stationId, "CR"));
    }

    /** Deletes a talk station (by its id) from the account's stations. */
    @Implementation
    protected static CustomRadioDataSet customTalkRemoveNative(String stationId, IHeartRadioException e) {
        return deleted(station(stationId, "CT"));
    }

    private static CustomRadioDataSet deleted(JsonObject station) {
        CustomRadioDataSet result = new CustomRadioDataSet();
        if (!delete(station)) {
            result.setErrors(errors(404));
        }
        return result;
    }

    /** Takes a station out of the played stations and the favourites; false when it was in neither. */
    private static boolean delete(JsonObject station) {
        JsonObject catalog = catalog();
        boolean found = false;
        synchronized (catalog) {
            for (String list : new String[]{"recents", "favorites"}) {
                int index = station == null ? -1 : indexOf(array(catalog, list), station);
                if (index >= 0) {
                    array(catalog, list).remove(index);
                    found = true;
                }
            }
        }
        return found;
    }

    /** The account's stations: those played (latest first) and the favourites, size from start. */
    @Implementation
    protected static RecentPlayListInfo getRecentlyPlayedStationsNative(int start, int size, int field, int kind, IHeartRadioException e) {
        JsonObject catalog = catalog();
        List<CustomRadioInfo> hits = new ArrayList<>();
        synchronized (catalog) {
            List<JsonObject> stations = new ArrayList<>();
            for (JsonElement element : array(catalog, "recents")) {
                stations.add(0, element.getAsJsonObject());
            }
            for (JsonElement element : array(catalog, "favorites")) {
                if (indexOf(array(catalog, "recents"), element.getAsJsonObject()) < 0) {
                    stations.add(element.getAsJsonObject());
                }
            }
            for (JsonObject station : stations.subList(Math.min(start, stations.size()), Math.min(start + size, stations.size()))) {
                CustomRadioInfo hit = new CustomRadioInfo();
                hit.setId(station.get("id").getAsString());
                hit.setName(station.get("name").getAsString());
                hit.setStationType(station.get("type").getAsString());
                hit.setSeedArtistId(station.has("artist") ? station.get("artist").getAsInt() : 0);
                hit.setLastPlayedDate(station.has("played") ? station.get("played").getAsLong() : 0);
                hit.setFavorite(indexOf(array(catalog, "favorites"), station) >= 0);
                if (station.has("show") || station.has("description")) {
                    Content content = new Content();
                    content.setId(station.has("show") ? station.get("show").getAsLong() : 0);
                    content.setDescription(station.has("description") ? station.get("description").getAsString() : null);
                    hit.setContent(new Content[]{content});
                }
                hits.add(hit);
            }
        }
        RecentPlayListInfo info = new RecentPlayListInfo();
        info.setHits(hits.toArray(new CustomRadioInfo[0]));
        info.setHitsCount(hits.size());
        info.setTotal(hits.size());
        return info;
    }

    /** Adds a station (its id and context: LR live, CR custom radio, CT talk) to the favourites. */
    @Implementation
    protected static boolean addStationToFavoriteNative(String stationId, String context, IHeartRadioException e) {
        JsonObject station = station(stationId, context);
        if (station == null) {
            return false;
        }
        JsonObject catalog = catalog();
        synchronized (catalog) {
            if (indexOf(array(catalog, "favorites"), station) < 0) {
                array(catalog, "favorites").add(station);
            }
        }
        return true;
    }

    /** Takes a station out of the favourites; false when it was not one. */
    @Implementation
    protected static boolean removeStationFromFavoriteNative(String stationId, String context, IHeartRadioException e) {
        JsonObject station = station(stationId, context);
        JsonObject catalog = catalog();
        synchronized (catalog) {
            int index = station == null ? -1 : indexOf(array(catalog, "favorites"), station);
            if (index >= 0) {
                array(catalog, "favorites").remove(index);
            }
            return index >= 0;
        }
    }

    /** The favourites, as station ids, size from start. */
    @Implementation
    protected static FavoriteStation[] getFavoriteStationListNative(int start, int size, IHeartRadioException e) {
        JsonObject catalog = catalog();
        List<FavoriteStation> page = new ArrayList<>();
        synchronized (catalog) {
            JsonArray favorites = array(catalog, "favorites");
            for (int i = Math.max(start, 0); i < favorites.size() && page.size() < size; i++) {
                FavoriteStation favorite = new FavoriteStation();
                favorite.setId(favorites.get(i).getAsJsonObject().get("id").getAsString());
                page.add(favorite);
            }
        }
        return page.toArray(new FavoriteStation[0]);
    }

    /** The account's favourites and played stations are dropped (a test's cleanup). */
    public static void resetStations() {
        JsonObject catalog = catalog();
        synchronized (catalog) {
            catalog.add("favorites", new JsonArray());
            catalog.add("recents", new JsonArray());
            catalog.add("notForMe", new JsonArray());
        }
    }

    /** Marks a station as played now: it moves to the end of the played list. */
    private static void played(JsonObject station) {
        JsonObject catalog = catalog();
        synchronized (catalog) {
            JsonArray recents = array(catalog, "recents");
            int index = indexOf(recents, station);
            if (index >= 0) {
                recents.remove(index);
            }
            JsonObject entry = station.deepCopy();
            entry.addProperty("played", System.currentTimeMillis());
            recents.add(entry);
        }
    }

    /** A station of the account by id and context (LR/LRRM/LN live, CR custom radio, CT/PODCAST talk), or null if unknown. */
    private static JsonObject station(String stationId, String context) {
        JsonObject station = new JsonObject();
        station.addProperty("id", stationId);
        if ("CR".equals(context)) {
            for (JsonElement element : array(catalog(), "recents")) {
                if (element.getAsJsonObject().get("id").getAsString().equals(stationId)) {
                    JsonObject known = element.getAsJsonObject().deepCopy();
                    known.remove("played");
                    return known;
                }
            }
            JsonObject artist = stationId == null ? null : find("artists", new JsonPrimitive(stationId.replace("custom-", "")));
            if (artist == null) {
                return null;
            }
            station.addProperty("type", "ARTIST");
            station.addProperty("name", artist.get("name").getAsString());
            station.addProperty("artist", artist.get("id").getAsInt());
        } else if ("CT".equals(context) || "PODCAST".equals(context)) {
            JsonObject show = stationId == null ? null : find("podcasts", new JsonPrimitive(stationId.replace("talk-", "")));
            if (show == null) {
                return null;
            }
            station.addProperty("type", "TALKSHOW");
            station.addProperty("name", show.get("name").getAsString());
            station.addProperty("show", show.get("id").getAsInt());
        } else {
            JsonObject live = stationId == null ? null : find("liveStations", new JsonPrimitive(stationId));
            if (live == null) {
                return null;
            }
            station.addProperty("type", "LIVE");
            station.addProperty("name", live.get("name").getAsString());
            station.addProperty("description", live.get("description").getAsString());
        }
        return station;
    }

    private static int indexOf(JsonArray stations, JsonObject station) {
        for (int i = 0; i < stations.size(); i++) {
            JsonObject entry = stations.get(i).getAsJsonObject();
            if (entry.get("id").equals(station.get("id")) && entry.get("type").equals(station.get("type"))) {
                return i;
            }
        }
        return -1;
    }

    /** The id of the catalog city nearest to this place (the first city when the place is unknown). */
    private static String nearestCity(String latitude, String longitude) {
        JsonArray cities = catalog().getAsJsonArray("cities");
        String nearest = cities.get(0).getAsJsonObject().get("id").getAsString();
        try {
            double lat = Double.parseDouble(latitude);
            double lon = Double.parseDouble(longitude);
            double best = Double.MAX_VALUE;
            for (JsonElement element : cities) {
                JsonObject city = element.getAsJsonObject();
                double distance = Math.hypot(city.get("lat").getAsDouble() - lat, city.get("lon").getAsDouble() - lon);
                if (distance < best) {
                    best = distance;
                    nearest = city.get("id").getAsString();
                }
            }
        } catch (NullPointerException | NumberFormatException unknown) {
            // no place: the first city
        }
        return nearest;
    }

    /** The podcast categories, by name when that sort is asked for (sort key 0), else as in the catalog. */
    @Implementation
    protected static CategoryDataSet getCatergoryListNative(int sortKey, IHeartRadioException e) {
        List<Category> categories = new ArrayList<>();
        for (JsonElement element : catalog().getAsJsonArray("podcastCategories")) {
            Category category = new Category();
            category.setCategoryId(element.getAsJsonObject().get("id").getAsInt());
            category.setName(element.getAsJsonObject().get("name").getAsString());
            categories.add(category);
        }
        if (sortKey == CategorySortKey.CATEGORY_SORT_KEY_NAME.ordinal()) {
            categories.sort((a, b) -> a.getName().compareTo(b.getName()));
        }
        CategoryDataSet dataSet = new CategoryDataSet();
        dataSet.setCategory(categories.toArray(new Category[0]));
        return dataSet;
    }

    /** A podcast category with its shows (the second argument is the category's id). */
    @Implementation
    protected static CategoryDataSet getCatergoryByIdNative(int sortKey, int categoryId, IHeartRadioException e) {
        JsonObject entry = find("podcastCategories", new JsonPrimitive(categoryId));
        CategoryDataSet dataSet = new CategoryDataSet();
        if (entry == null) {
            return dataSet;
        }
        List<ShowRestValue> shows = new ArrayList<>();
        for (JsonElement element : catalog().getAsJsonArray("podcasts")) {
            if (element.getAsJsonObject().get("category").getAsInt() == categoryId) {
                shows.add(show(element.getAsJsonObject(), 0, 0));
            }
        }
        Category category = new Category();
        category.setCategoryId(categoryId);
        category.setName(entry.get("name").getAsString());
        category.setShows(shows.toArray(new ShowRestValue[0]));
        dataSet.setCategoryObject(category);
        return dataSet;
    }

    /** A podcast with count of its episodes from offset. */
    @Implementation
    protected static ShowRestValue getShowNative(String showId, int offset, int count, IHeartRadioException e) {
        JsonObject entry = find("podcasts", new JsonPrimitive(showId));
        if (entry == null) {
            ShowRestValue missing = new ShowRestValue();
            missing.setErrors(errors(404));
            return missing;
        }
        return show(entry, offset, count);
    }

    /** A talk station seeded by a podcast: the account's station of that show, played now. */
    @Implementation
    protected static TalkStationDataSet addTalkStationNative(int showId, boolean attach, IHeartRadioException e) {
        TalkStationDataSet dataSet = new TalkStationDataSet();
        JsonObject station = station("talk-" + showId, "CT");
        if (station == null) {
            dataSet.setErrors(errors(404));
            return dataSet;
        }
        played(station);
        TalkStation talk = new TalkStation();
        talk.setTalkStationId(station.get("id").getAsString());
        talk.setName(station.get("name").getAsString());
        talk.setSeedShow(showId);
        dataSet.setTalkStations(new TalkStation[]{talk});
        return dataSet;
    }

    /** The next count episodes of a talk station's show, from the given episode (the first when none). */
    @Implementation
    protected static TalkStationDataSet getNextEpisodesNative(String stationId, int count, boolean padNumbers, String fromEpisode,
                                                              IHeartRadioException e) {
        TalkStationDataSet dataSet = new TalkStationDataSet();
        JsonObject show = stationId == null ? null : find("podcasts", new JsonPrimitive(stationId.replace("talk-", "")));
        if (show == null) {
            dataSet.setErrors(errors(404));
            return dataSet;
        }
        List<Episode> episodes = new ArrayList<>();
        for (Episode episode : show(show, 0, Integer.MAX_VALUE).getEpisodes()) {
            if ((!episodes.isEmpty() || fromEpisode == null || fromEpisode.isEmpty() || fromEpisode.equals(String.valueOf(episode.getEpisodeId())))
                    && episodes.size() < count) {
                episodes.add(episode);
            }
        }
        TalkStation talk = new TalkStation();
        talk.setTalkStationId(stationId);
        talk.setName(show.get("name").getAsString());
        talk.setSeedShow(show.get("id").getAsInt());
        talk.setEpisode(episodes.toArray(new Episode[0]));
        dataSet.setTalkStations(new TalkStation[]{talk});
        return dataSet;
    }

    /** The stream of an episode (item type 1) or a track (any other type), by its id. */
    @Implementation
    protected static PlayBack getPlaybackURLNative(int itemType, int itemId, boolean first, boolean newest, int playedFrom, String stationId,
                                                   IHeartRadioException e) {
        PlayBack playBack = new PlayBack();
        if (find(itemType == 1 ? "episodes" : "tracks", new JsonPrimitive(itemId)) == null) {
            playBack.setErrors(errors(404));
            return playBack;
        }
        try {
            playBack.setUrl(StandInMusicServer.start().audioUrl((itemType == 1 ? "ihr-episode-" : "ihr-") + itemId));
        } catch (IOException ex) {
            playBack.setErrors(errors(6));
        }
        playBack.setPlayerKey(stationId + ":" + itemId);
        return playBack;
    }

    private static ShowRestValue show(JsonObject entry, int offset, int count) {
        ShowRestValue show = new ShowRestValue();
        show.setId(entry.get("id").getAsInt());
        show.setTitle(entry.get("name").getAsString());
        show.setName(entry.get("name").getAsString());
        show.setDescription(entry.get("description").getAsString());
        List<Episode> episodes = new ArrayList<>();
        int index = 0;
        for (JsonElement element : catalog().getAsJsonArray("episodes")) {
            JsonObject episode = element.getAsJsonObject();
            if (episode.get("show").getAsInt() == show.getId() && index++ >= offset && episodes.size() < count) {
                Episode item = new Episode();
                item.setEpisodeId(episode.get("id").getAsInt());
                item.setShowId(show.getId());
                item.setShowName(show.getTitle());
                item.setTitle(episode.get("title").getAsString());
                item.setDescription(episode.get("description").getAsString());
                item.setDuration(episode.get("duration").getAsInt());
                item.setStartDate(episode.get("date").getAsLong());
                episodes.add(item);
            }
        }
        show.setEpisode(episodes.toArray(new Episode[0]));
        show.setShowRestValueCount(episodes.size());
        return show;
    }

    /** A track report; a skip counts against the station's hourly and the account's daily limit. */
    @Implementation
    protected static Reporting playbackReportingNative(int seconds, int status, String payload, String stationId, int stationType,
                                                       long time, IHeartRadioException e) {
        JsonObject catalog = catalog();
        Reporting reporting = new Reporting();
        synchronized (catalog) {
            if (status == TrackStatus.TRACK_STATUS_SKIP.ordinal()) {
                JsonObject used = object(catalog, "skipsUsed");
                used.addProperty(stationId, used.has(stationId) ? used.get(stationId).getAsInt() + 1 : 1);
                used.addProperty("day", used.has("day") ? used.get("day").getAsInt() + 1 : 1);
            }
            StreamingSkips skips = skips(stationId);
            reporting.setHourSkipsRemaining(skips.getHourSkipsRemaining());
            reporting.setDaySkipsRemaining(skips.getDaySkipsRemaining());
        }
        return reporting;
    }

    private static StreamingSkips skips(String stationId) {
        JsonObject used = object(catalog(), "skipsUsed");
        JsonObject limits = catalog().getAsJsonObject("skipLimits");
        StreamingSkips skips = new StreamingSkips();
        skips.setHourSkipsRemaining(limits.get("hour").getAsInt() - (used.has(stationId) ? used.get(stationId).getAsInt() : 0));
        skips.setDaySkipsRemaining(limits.get("day").getAsInt() - (used.has("day") ? used.get("day").getAsInt() : 0));
        return skips;
    }

    private static Login session() {
        JsonObject account = account();
        loggedIn = true;
        Login login = new Login();
        login.setProfileId(account.get("profileId").getAsInt());
        login.setSessionId("session-" + account.get("profileId").getAsInt() + "-" + System.nanoTime());
        login.setAccountType(account.get("accountType").getAsString());
        login.setCountryCode(account.get("countryCode").getAsString());
        return login;
    }

    private static boolean activated(String deviceId) {
        JsonObject catalog = catalog();
        synchronized (catalog) {
            for (JsonElement device : catalog.getAsJsonArray("activatedDevices")) {
                if (device.getAsString().equals(deviceId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static DeviceProfile deviceProfile(String deviceId, String code) {
        DeviceProfile profile = new DeviceProfile();
        profile.setSuccess(activated(deviceId) && account().get("activationCode").getAsString().equals(code));
        return profile;
    }

    private static Genre genre(JsonObject entry) {
        Genre genre = new Genre();
        genre.setId(entry.get("id").getAsInt());
        genre.setGenreId(entry.get("id").getAsInt());
        genre.setGenreName(entry.get("name").getAsString());
        return genre;
    }

    private static State state(JsonObject entry) {
        State state = new State();
        state.setStateId(entry.get("id").getAsString());
        state.setStateName(entry.get("name").getAsString());
        state.setStateAbbreviation(entry.get("abbreviation").getAsString());
        Country country = new Country();
        country.setCountryId("US");
        country.setName("United States");
        country.setAbbreviation("US");
        state.setCountry(country);
        return state;
    }

    private static MarketDataSet market(JsonObject city) {
        JsonObject state = find("states", city.get("state"));
        MarketDataSet market = new MarketDataSet();
        market.setMarketId(city.get("id").getAsInt());
        market.setCityId(city.get("id").getAsString());
        market.setCity(city.get("name").getAsString());
        market.setStateId(state.get("number").getAsString());
        market.setStateName(state.get("name").getAsString());
        market.setStateAbbreviation(state.get("abbreviation").getAsString());
        return market;
    }

    private static LiveStation liveStation(JsonObject entry) {
        LiveStation station = new LiveStation();
        station.setId(entry.get("id").getAsInt());
        station.setName(entry.get("name").getAsString());
        station.setCallLetters(entry.get("callLetters").getAsString());
        station.setBand(entry.get("band").getAsString());
        station.setFreq(entry.get("freq").getAsString());
        station.setDescription(entry.get("description").getAsString());
        station.setIsActive(true);
        try {
            station.setShoutcastStream(StandInMusicServer.start().liveUrl("ihr-live-" + entry.get("id").getAsInt()));
        } catch (IOException e) {
            station.setShoutcastStream(null);
        }
        station.setMarkets(new MarketDataSet[]{market(find("cities", entry.get("city")))});
        station.setGenres(new Genre[]{genre(find("genres", entry.get("genre")))});
        return station;
    }

    private static Error[] errors(int code) {
        Error error = new Error();
        error.setCode(code);
        error.setHttpCode(code);
        return new Error[]{error};
    }

    private static JsonObject find(String list, JsonElement id) {
        for (JsonElement element : catalog().getAsJsonArray(list)) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id.getAsString())) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray array(JsonObject parent, String name) {
        if (!parent.has(name)) {
            parent.add(name, new JsonArray());
        }
        return parent.getAsJsonArray(name);
    }

    private static JsonObject object(JsonObject parent, String name) {
        if (!parent.has(name)) {
            parent.add(name, new JsonObject());
        }
        return parent.getAsJsonObject(name);
    }

    private static JsonObject account() {
        return catalog().getAsJsonObject("account");
    }

    private static JsonObject catalog() {
        return StandInMusicServer.catalog("iheartradio");
    }
}
