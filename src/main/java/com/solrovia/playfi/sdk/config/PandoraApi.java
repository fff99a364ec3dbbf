/*
 * Turns Pandora partner API methods into static calls over one lazily built, shared Apache
 * HttpClient. call is the one path for every request: it drops null-valued pairs, posts them as a
 * form with the method name in the query string, and returns result or throws an ApiException with
 * a ResultCode. The nested classes group the methods and both read and write the session state
 * kept on ModelConfig. AuthApi stores the partner token and PlaybackItem the device id and user
 * token. The user-token methods depend on an earlier fetchUserAuth or registerWithLocale having
 * stored that token.
 */
package com.solrovia.playfi.sdk.config;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The Pandora partner API: each call is a form POST of the method's parameters to the partner's
 * API address (ModelConfig, or the setting playfi.pandora.url), answered with JSON:
 * {"stat":"ok","result":{...}} or {"stat":"fail","code":n}. The partner's tokens travel on the
 * ModelConfig: the partner's session token (password), the device id, and the user's token.
 * The user's name and password are the ones PandoraManager.signIn stores on it (authToken and
 * partnerAuthToken).
 */
class PandoraApi {

    /**
     * Shared by every call that does not pass its own client; it is built on first use and never
     * closed here.
     */
    private static CloseableHttpClient client;

    private PandoraApi() {
    }

    /**
     * synchronized so that two threads calling at once create only one client.
     */
    private static synchronized CloseableHttpClient client() {
        if (client == null) {
            client = HttpClientBuilder.create().build();
        }
        return client;
    }

    /** The partner API's address: the setting playfi.pandora.url, else the partner's own. */
    private static String url(ModelConfig partner) {
        // Evaluated on each call; when neither the setting nor the partner gives an address, call
        // refuses with PARTNER_NOT_SUPPORTED.
        return System.getProperty("playfi.pandora.url", partner.getHttpsUrl());
    }

    static JSONObject call(ModelConfig partner, String method, String... params) throws ApiException {
        // Overload over the shared client; the other overload lets a caller such as
        // fetchSearchResults supply its own client.
        return call(client(), partner, method, params);
    }

    /** Calls one method with name/value pairs; the result, or an ApiException with the API's code. */
    static JSONObject call(CloseableHttpClient http, ModelConfig partner, String method, String... params) throws ApiException {
        // Checked before any network work, so a null partner throws PARTNER_NOT_SUPPORTED rather
        // than a NullPointerException; AuthApi.authenticate reaches its setPassword only past this
        // check.
        if (partner == null || url(partner) == null) {
            throw new ApiException(ResultCode.PARTNER_NOT_SUPPORTED);
        }
        try {
            List<BasicNameValuePair> pairs = new ArrayList<>();
            // Pairs with a null value are skipped, so a missing token simply leaves that parameter
            // out; an odd last entry is ignored.
            for (int k = 0; k + 1 < params.length; k += 2) {
                if (params[k + 1] != null) {
                    pairs.add(new BasicNameValuePair(params[k], params[k + 1]));
                }
            }
            // The method name travels URL-encoded in the query string, while the parameters go in
            // the form body.
            HttpPost request = new HttpPost(url(partner) + "?method=" + URLEncoder.encode(method, "UTF-8"));
            // The one-argument constructor encodes with HttpClient's default content charset,
            // ISO-8859-1.
            request.setEntity(new UrlEncodedFormEntity(pairs));
            // The HTTP status is never consulted; only the stat field of the body decides success,
            // so a non-JSON error page ends as INTERNAL_ERROR.
            HttpResponse response = http.execute(request);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (response.getEntity() != null) {
                response.getEntity().writeTo(body);
            }
            // Decoded as UTF-8; an empty body is not a JSON object and throws JSONException,
            // reported as INTERNAL_ERROR.
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            if (!"ok".equals(answer.optString("stat"))) {
                // When the answer has no code, -7 is passed to forValue instead.
                throw new ApiException(ResultCode.forValue(answer.optInt("code", -7)));
            }
            // A missing or non-object result yields an empty object, so callers' opt reads return
            // their defaults instead of failing.
            return answer.optJSONObject("result") != null ? answer.optJSONObject("result") : new JSONObject();
        } catch (ConnectTimeoutException | SocketTimeoutException e) {
            // Both timeout types extend IOException, so this catch has to come before the next one
            // to keep timeouts apart from other connection failures.
            throw new ApiException(ResultCode.CONNECTION_TIMEOUT);
        } catch (IOException e) {
            throw new ApiException(ResultCode.CONNECTION_FAILED);
        } catch (JSONException e) {
            throw new ApiException(ResultCode.INTERNAL_ERROR);
        }
    }

    /**
     * Search results for creating a station, one row each: [token, name], or for a song
     * [token, artist, song]. Tokens start with R or C (artists), S (songs) or G (genre stations).
     */
    static void fetchSearchResults(CloseableHttpClient http, ModelConfig partner, SparseArray<String[]> results, String query,
                                   boolean extended) throws ApiException {
        // includeNearMatches carries extended as "true" or "false"; the user token is read from
        // the partner at call time.
        JSONObject found = call(http, partner, "music.search", "searchText", query, "includeNearMatches",
                String.valueOf(extended), "userAuthToken", partner.getUserAuthToken());
        try {
            // Rows are appended in this order: artists, then songs, then genre stations.
            for (String kind : new String[]{"artists", "songs", "genreStations"}) {
                JSONArray rows = found.optJSONArray(kind);
                // A kind absent from the answer gives null and is skipped.
                for (int k = 0; rows != null && k < rows.length(); k++) {
                    JSONObject row = rows.getJSONObject(k);
                    String token = row.getString("musicToken");
                    if (kind.equals("songs")) {
                        // Keying by results.size() appends after the rows already there when the
                        // keys run from 0 to size-1; for example, two artists fill keys 0 and 1,
                        // so the first song lands at 2.
                        results.put(results.size(), new String[]{token, row.getString("artistName"), row.getString("songName")});
                    } else {
                        // Artists use artistName and genre stations stationName; a row missing its
                        // name or musicToken throws, failing the search as INTERNAL_ERROR with the
                        // rows already put left in results.
                        results.put(results.size(), new String[]{token, row.getString(kind.equals("artists") ? "artistName" : "stationName")});
                    }
                }
            }
        } catch (JSONException e) {
            throw new ApiException(ResultCode.INTERNAL_ERROR);
        }
    }

    /** The genre categories and their stations, with the checksum they were fetched under. */
    static CategoryResultSet fetchCategories(ModelConfig partner) throws ApiException {
        // Uses the shared client, unlike fetchSearchResults.
        JSONObject answer = call(partner, "station.getGenreStations", "userAuthToken", partner.getUserAuthToken());
        try {
            // categories is required and its absence fails the call, while the checksum below is
            // optional.
            JSONArray list = answer.getJSONArray("categories");
            Category2[] categories = new Category2[list.length()];
            for (int k = 0; k < categories.length; k++) {
                JSONObject category = list.getJSONObject(k);
                categories[k] = new Category2(category.getString("categoryName"), stations(category.getJSONArray("stations")));
            }
            CategoryResultSet result = new CategoryResultSet();
            result.setCategories(categories);
            // null when the answer has no checksum.
            result.setToken(answer.optString("checksum", null));
            return result;
        } catch (JSONException e) {
            throw new ApiException(ResultCode.INTERNAL_ERROR);
        }
    }

    /**
     * Builds one fresh PandoraPlaylist per JSON entry, in order; an entry missing a required field
     * aborts the whole array with JSONException.
     */
    private static PandoraPlaylist[] stations(JSONArray list) throws JSONException {
        PandoraPlaylist[] stations = new PandoraPlaylist[list.length()];
        for (int k = 0; k < stations.length; k++) {
            stations[k] = new PandoraPlaylist();
            station(list.getJSONObject(k), stations[k]);
        }
        return stations;
    }

    /**
     * Fills an existing station in place. stationId, stationToken and stationName are required,
     * and every other field falls back to null, false or an empty artist list.
     */
    private static void station(JSONObject json, PandoraPlaylist station) throws JSONException {
        station.setStationId(json.getString("stationId"));
        station.setToken(json.getString("stationToken"));
        station.setName(json.getString("stationName"));
        station.setArtUrl(json.optString("artUrl", null));
        station.setShared(json.optBoolean("isShared"));
        station.setShuffle(json.optBoolean("isQuickMix"));
        // The add, delete and rename flags are passed positionally in that order, and each absent
        // flag reads false.
        station.setAllowed(json.optBoolean("allowAddMusic"), json.optBoolean("allowDelete"), json.optBoolean("allowRename"));
        JSONArray artists = json.optJSONArray("artists");
        // Without an artists array the station gets an empty array, never null.
        String[] names = new String[artists != null ? artists.length() : 0];
        for (int k = 0; k < names.length; k++) {
            names[k] = artists.getString(k);
        }
        station.setArtistNames(names);
    }

    /** The partner's login. */
    static class AuthApi {
        static void authenticate(ModelConfig partner) throws ApiException {
            // partnerId is null when partner is null, but call rejects a null partner before
            // sending, so setPassword below never runs on null.
            JSONObject answer = call(partner, "auth.partnerLogin", "partnerId", partner != null ? partner.getPartnerId() : null);
            // An answer without the token stores null, after which calls send no partnerAuthToken
            // at all, because call drops null values.
            partner.setPassword(answer.optString("partnerAuthToken", null));
        }
    }

    /** The device and the user on it. */
    static class PlaybackItem {
        /** Registers this device with the partner; the server names the device if it has no id yet. */
        static void register(ModelConfig partner) throws ApiException {
            // A null device id is dropped from the form, so a first registration sends only the
            // partner token.
            JSONObject answer = call(partner, "device.register", "partnerAuthToken", partner.getPassword(),
                    "deviceId", partner.getDeviceId());
            // Keeps the current id when the answer has none, so re-registering never clears it.
            partner.setDeviceId(answer.optString("deviceId", partner.getDeviceId()));
        }

        /** The user's login with name and password; the device is associated with the user. */
        static void fetchUserAuth(ModelConfig partner) throws ApiException {
            // Needs the partner token and device id from authenticate and register first; either
            // one, if null, is left out of the form.
            JSONObject answer = call(partner, "auth.userLogin", "partnerAuthToken", partner.getPassword(),
                    "deviceId", partner.getDeviceId(), "username", partner.getAuthToken(), "password", partner.getPartnerAuthToken());
            // An answer without userAuthToken stores null, which later user calls then leave out
            // of their forms.
            partner.setUserAuthToken(answer.optString("userAuthToken", null));
        }

        /** The user's login by the device associated with them. */
        static void registerWithLocale(ModelConfig partner, String locale) throws ApiException {
            // Sends no user name or password, only the partner token, the device id and the
            // locale.
            JSONObject answer = call(partner, "auth.deviceLogin", "partnerAuthToken", partner.getPassword(),
                    "deviceId", partner.getDeviceId(), "locale", locale);
            partner.setUserAuthToken(answer.optString("userAuthToken", null));
        }
    }

    /** The user's account and station list. */
    static class StationApi {
        /** Whether the service takes the user's requests now (maintenance and read-only mode refuse). */
        static void validate(ModelConfig partner) throws ApiException {
            // The answer is discarded; success means returning normally, and any refusal arrives
            // as an ApiException from call.
            call(partner, "user.canSubscribe", "userAuthToken", partner.getUserAuthToken());
        }

        static String fetchStationToken(ModelConfig partner) throws ApiException {
            // null when the answer has no checksum.
            return call(partner, "user.getStationListChecksum", "userAuthToken", partner.getUserAuthToken()).optString("checksum", null);
        }

        static PandoraPlaylist[] fetchStations(ModelConfig partner, SortOrder order, PandoraPlaylist[] previous) throws ApiException {
            // SORT_ALPHABETICALLY sorts by stationName; every other SortOrder, null included,
            // sorts by dateCreated.
            JSONObject answer = call(partner, "user.getStationList", "userAuthToken", partner.getUserAuthToken(),
                    "sort", order == SortOrder.SORT_ALPHABETICALLY ? "stationName" : "dateCreated");
            try {
                PandoraPlaylist[] stations = stations(answer.getJSONArray("stations"));
                // the hour's skip counts stay with the stations the listener already had
                for (int k = 0; previous != null && k < stations.length; k++) {
                    for (PandoraPlaylist old : previous) {
                        if (old.equals(stations[k])) {
                            stations[k].setSkipCount(old.getSkipCount());
                        }
                    }
                }
                return stations;
            } catch (JSONException e) {
                throw new ApiException(ResultCode.INTERNAL_ERROR);
            }
        }

        /** Sends the account's password reset mail to the e-mail address. */
        static void sendPasswordEmail(ModelConfig partner, String email) throws ApiException {
            // Needs only the partner token, and the e-mail address is sent as username.
            call(partner, "user.emailPassword", "partnerAuthToken", partner.getPassword(), "username", email);
        }
    }

    /** One station: its details, tracks, ratings and seeds. */
    static class StationInfoApi {
        static void rateTrack(ModelConfig partner, boolean positive, String trackToken) throws ApiException {
            // isPositive is sent as "true" or "false", so a thumbs down is isPositive=false.
            call(partner, "station.addFeedback", "userAuthToken", partner.getUserAuthToken(), "trackToken", trackToken,
                    "isPositive", String.valueOf(positive));
        }

        static String fetchCategoryToken(ModelConfig partner) throws ApiException {
            // The same optional checksum as fetchStationToken, but for the genre station list;
            // null when absent.
            return call(partner, "station.getGenreStationsChecksum", "userAuthToken", partner.getUserAuthToken()).optString("checksum", null);
        }

        static void fetchStation(ModelConfig partner, String token, PandoraPlaylist station) throws ApiException {
            try {
                // Overwrites the given station in place from the answer; fields that station()
                // does not set, such as the skip count, keep their values.
                station(call(partner, "station.getStation", "userAuthToken", partner.getUserAuthToken(), "stationToken", token), station);
            } catch (JSONException e) {
                throw new ApiException(ResultCode.INTERNAL_ERROR);
            }
        }

        static void deleteStation(ModelConfig partner, String token) throws ApiException {
            call(partner, "station.deleteStation", "userAuthToken", partner.getUserAuthToken(), "stationToken", token);
        }

        static PandoraPlaylist renameStation(ModelConfig partner, PandoraPlaylist station, String name) throws ApiException {
            // A new object is filled from the answer instead of changing the one passed in.
            PandoraPlaylist renamed = new PandoraPlaylist();
            try {
                station(call(partner, "station.renameStation", "userAuthToken", partner.getUserAuthToken(),
                        "stationToken", station.getToken(), "stationName", name), renamed);
            } catch (JSONException e) {
                throw new ApiException(ResultCode.INTERNAL_ERROR);
            }
            // station() does not set the skip count, so it is copied over from the old station by
            // hand.
            renamed.setSkipCount(station.getSkipCount());
            return renamed;
        }

        /** Adds a seed (an artist or song of a search) to the station. */
        static void addSeed(ModelConfig partner, String stationToken, String musicToken) throws ApiException {
            call(partner, "station.addMusic", "userAuthToken", partner.getUserAuthToken(), "stationToken", stationToken,
                    "musicToken", musicToken);
        }

        /** The station's next tracks, appended to the queue. */
        static void fetchTracks(ModelConfig partner, String stationToken, Vector<PandoraTrack> queue) throws ApiException {
            JSONObject answer = call(partner, "station.getPlaylist", "userAuthToken", partner.getUserAuthToken(),
                    "stationToken", stationToken);
            try {
                // items is required, and a missing list fails as INTERNAL_ERROR with nothing
                // added; an error in a later item leaves the tracks parsed before it already in
                // the queue.
                JSONArray items = answer.getJSONArray("items");
                for (int k = 0; k < items.length(); k++) {
                    JSONObject item = items.getJSONObject(k);
                    // Every track field is optional and may be null.
                    PandoraTrack track = new PandoraTrack(item.optString("songName", null), item.optString("artistName", null),
                            item.optString("albumName", null), item.optString("albumArtUrl", null),
                            item.optString("audioUrl", null), item.optString("trackToken", null));
                    // An item that has adToken is treated as an ad and keeps its nextTrackTokens;
                    // an ad without that list gets an empty array.
                    if (item.has("adToken")) {
                        JSONArray next = item.optJSONArray("nextTrackTokens");
                        String[] tokens = new String[next != null ? next.length() : 0];
                        for (int m = 0; m < tokens.length; m++) {
                            tokens[m] = next.getString(m);
                        }
                        track.setAdvertisement(tokens);
                    }
                    track.setBookmarked(item.optBoolean("isBookmarked"));
                    // A missing audioTokenError gives an empty string, not null.
                    track.setErrorMessage(item.optString("audioTokenError", ""));
                    // A positive songRating such as 1 gives THUMBS_UP and a negative one such as
                    // -1 gives THUMBS_DOWN; zero or an absent rating leaves the track unrated.
                    if (item.optInt("songRating") != 0) {
                        track.rate(item.optInt("songRating") > 0 ? PandoraRating.THUMBS_UP : PandoraRating.THUMBS_DOWN);
                    }
                    // Vector.add is synchronized, so each track is appended atomically, though the
                    // batch as a whole is not.
                    queue.add(track);
                }
            } catch (JSONException e) {
                throw new ApiException(ResultCode.INTERNAL_ERROR);
            }
        }
    }

    /** The device's session. */
    static class ChannelApi {
        static void logout(ModelConfig partner) throws ApiException {
            // The device is disassociated on the server; the tokens on the partner are left as
            // they are.
            call(partner, "device.disassociateDevice", "partnerAuthToken", partner.getPassword(), "deviceId", partner.getDeviceId());
        }

        /** An activation code for this device and the web address where a new account enters it. */
        static String[] fetchTokens(ModelConfig partner) throws ApiException {
            // Returns a two-element array, code first and address second; either may be null.
            JSONObject answer = call(partner, "device.generateDeviceActivationCode", "partnerAuthToken", partner.getPassword(),
                    "deviceId", partner.getDeviceId());
            return new String[]{answer.optString("activationCode", null), answer.optString("activationUrl", null)};
        }
    }

    /**
     * Search for browsing, returning rows of headers and maps rather than the string arrays of
     * fetchSearchResults.
     */
    static class SearchApi {
        /**
         * The rows of a search: a header name ("songs", "artists", "genreStations") before each
         * kind, then its results as maps (songName, artistName, stationName, musicToken).
         */
        static Object[] search(ModelConfig partner, String pattern) throws ApiException {
            // Unlike fetchSearchResults, this sends no includeNearMatches and lists songs first.
            JSONObject found = call(partner, "music.search", "searchText", pattern, "userAuthToken", partner.getUserAuthToken());
            List<Object> rows = new ArrayList<>();
            try {
                for (String kind : new String[]{"songs", "artists", "genreStations"}) {
                    JSONArray list = found.optJSONArray(kind);
                    // Empty kinds add no header, so every header is followed by at least one map.
                    if (list == null || list.length() == 0) {
                        continue;
                    }
                    rows.add(kind);
                    for (int k = 0; k < list.length(); k++) {
                        JSONObject row = list.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        // Only keys present in the row are copied, so a song map may lack
                        // stationName and a station map may lack songName.
                        for (String key : new String[]{"songName", "artistName", "stationName", "musicToken"}) {
                            if (row.has(key)) {
                                map.put(key, row.getString(key));
                            }
                        }
                        rows.add(map);
                    }
                }
            } catch (JSONException e) {
                throw new ApiException(ResultCode.INTERNAL_ERROR);
            }
            // Callers tell rows apart by type: a String is a header and a HashMap is a result.
            return rows.toArray();
        }
    }

    static class AudioApi {
        /** The audio token of a track, null when the server gives none. */
        static String fetchAudioUrl(ModelConfig partner, String trackToken) throws ApiException {
            return call(partner, "track.getAudioToken", "userAuthToken", partner.getUserAuthToken(), "trackToken", trackToken)
                    .optString("audioToken", null);
        }
    }

    static class BookmarkApi {
        static void bookmark(ModelConfig partner, String trackToken) throws ApiException {
            call(partner, "bookmark.addSongBookmark", "userAuthToken", partner.getUserAuthToken(), "trackToken", trackToken);
        }
    }

    static class MediaSource {
        /** Reports that an ad was played before the tracks with these tokens. */
        static void setup(ModelConfig partner, String[] nextTrackTokens) throws ApiException {
            // Joins the tokens with commas, so {"a","b"} becomes "a,b"; an empty array sends an
            // empty string.
            StringBuilder tokens = new StringBuilder();
            for (String token : nextTrackTokens) {
                tokens.append(tokens.length() > 0 ? "," : "").append(token);
            }
            call(partner, "ad.registerAd", "userAuthToken", partner.getUserAuthToken(), "adTrackingTokens", tokens.toString());
        }
    }
}
