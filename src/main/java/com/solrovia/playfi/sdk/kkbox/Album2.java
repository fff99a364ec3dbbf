/*
 * Talks to the KKBox web service over HttpURLConnection and turns its JSON answers into SDK
 * objects. login fills a KKBoxAccount with the session and tokens. Later calls read the session id
 * from that account and send it as the sid parameter, so login has to succeed first. Each request
 * goes through call, which turns timeouts, network errors, non-200 statuses, unreadable JSON and
 * an "error" field into a KKBoxException carrying an ErrorCode. The parsers then raise
 * UNKNOWN_ERROR when an expected field is missing. getPlayUrl only builds an address.
 */
package com.solrovia.playfi.sdk.kkbox;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The KKBox web API client. Its base address is the setting playfi.kkbox.url (default the KKBox
 * login host). Each answer is a JSON object; a refused call answers {"error": "<ErrorCode name>"}.
 */
class Album2 {

    /**
     * Used for both the connect and the read timeout, so a request can wait 15 s to connect and up
     * to 15 s on each read.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Read again on every request, so a changed system property applies to the next call. Paths
     * are appended directly, so the value must end with a slash.
     */
    private static String baseUrl() {
        return System.getProperty("playfi.kkbox.url", "http://hwlogin1.kkbox.com.tw/");
    }

    /** Logs the user in and fills the account with the session; answers the account's membership. */
    KKBoxMembership login(KKBoxAccount account, String username, String password) throws KKBoxException {
        // A non-null form makes call POST the credentials as the body. Uri.Builder percent-encodes
        // them, so a password "a&b" is sent as "a%26b".
        JSONObject answer = call("login.php", new Uri.Builder().appendQueryParameter("uid", username)
                .appendQueryParameter("passwd", password).build().getEncodedQuery());
        try {
            // Fields are set in this order and getString throws on a missing key, so a missing
            // field stops the fill part-way before UNKNOWN_ERROR is thrown.
            account.setSessionToken(answer.getString("sid"));
            account.setAuthToken(answer.getString("auth_token"));
            account.setAuthKey(answer.getString("auth_key"));
            account.setAccountId(answer.getString("account_id"));
            account.setUserName(answer.getString("user_name"));
            account.setRegion(answer.getString("region"));
            // valueOf needs the exact constant name, such as "TRIAL_MEMBERSHIP". Any other text
            // throws IllegalArgumentException, caught below as UNKNOWN_ERROR.
            return KKBoxMembership.valueOf(answer.getString("membership"));
        } catch (JSONException | IllegalArgumentException e) {
            throw new KKBoxException(ErrorCode.UNKNOWN_ERROR);
        }
    }

    /** Renews the session with the account's auth token. */
    ErrorCode renewLogin(KKBoxAccount account) {
        // Reports failure by return value instead of throwing. A service refusal keeps its own
        // code, a missing sid becomes UNKNOWN_ERROR, and success changes only the session token.
        try {
            JSONObject answer = call("renew.php", new Uri.Builder().appendQueryParameter("auth_token", account.getAuthToken())
                    .build().getEncodedQuery());
            account.setSessionToken(answer.getString("sid"));
            return ErrorCode.SUCCESS;
        } catch (KKBoxException e) {
            return e.getErrorCode();
        } catch (JSONException e) {
            return ErrorCode.UNKNOWN_ERROR;
        }
    }

    /** The catalog: "category_list" ({@link Category2}), "channel_list" and "play_list" ({@link Channel}). */
    HashMap<String, List<Object>> getCatalog(KKBoxAccount account) throws KKBoxException {
        // A null form makes call issue a plain GET to the base URL plus "catalog.php?sid=…".
        JSONObject answer = call(session("catalog.php", account).build().toString(), null);
        HashMap<String, List<Object>> catalog = new HashMap<>();
        // A missing array or field anywhere aborts the whole catalog with UNKNOWN_ERROR; no
        // partial map is returned.
        try {
            List<Object> categories = new ArrayList<>();
            JSONArray list = answer.getJSONArray("category_list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject category = list.getJSONObject(i);
                // channel_ids is kept as the single comma-separated string the service sent; it is
                // not split here.
                categories.add(new Category2(category.getString("id"), category.getString("name"), category.getString("channel_ids")));
            }
            catalog.put("category_list", categories);
            // Channels and play lists share one parser, so both lists hold Channel objects with
            // only an id and a name.
            catalog.put("channel_list", channels(answer.getJSONArray("channel_list")));
            catalog.put("play_list", channels(answer.getJSONArray("play_list")));
        } catch (JSONException e) {
            throw new KKBoxException(ErrorCode.UNKNOWN_ERROR);
        }
        return catalog;
    }

    /** The songs of a channel or play list. */
    List<KkboxTrack> getChannelSongs(KKBoxAccount account, String channelId) throws KKBoxException {
        // channel_id is percent-encoded by the builder, and the answer must contain a "songs"
        // array or UNKNOWN_ERROR is thrown.
        return songs(call(session("channel_songs.php", account).appendQueryParameter("channel_id", channelId).build().toString(), null));
    }

    /** The songs found for the keyword. */
    List<KkboxTrack> getSongList(KKBoxAccount account, String keyword) throws KKBoxException {
        // The keyword is percent-encoded, so "a b" is sent as "a%20b". An empty "songs" array
        // gives an empty list, not an error.
        return songs(call(session("search.php", account).appendQueryParameter("keyword", keyword).build().toString(), null));
    }

    /** A song's play ticket: "mtime", "ticket", "mkey" and "album_photo_url". */
    HashMap<String, String> getSongUrlInfo(KKBoxAccount account, String songId) throws KKBoxException {
        JSONObject answer = call(session("song_url.php", account).appendQueryParameter("song_id", songId).build().toString(), null);
        HashMap<String, String> info = new HashMap<>();
        // optString with a null fallback maps a missing key to null instead of failing, so callers
        // must check each of the four values.
        for (String key : new String[]{"mtime", "ticket", "mkey", "album_photo_url"}) {
            info.put(key, answer.optString(key, null));
        }
        return info;
    }

    /** The stream address of a play ticket. */
    String getPlayUrl(KKBoxAccount account, String ticket, String mtime, String mkey) {
        // Builds the stream address without sending a request, and adds no session token. Each
        // value is percent-encoded as a query parameter.
        return Uri.parse(baseUrl() + "play.php").buildUpon().appendQueryParameter("ticket", ticket)
                .appendQueryParameter("mtime", mtime).appendQueryParameter("mkey", mkey).build().toString();
    }

    /**
     * Returns a relative builder holding the path plus sid. Callers may add parameters before
     * toString, and call then prepends the base URL.
     */
    private static Uri.Builder session(String path, KKBoxAccount account) {
        return Uri.parse(path).buildUpon().appendQueryParameter("sid", account.getSessionToken());
    }

    private static List<Object> channels(JSONArray list) throws JSONException {
        List<Object> channels = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            // Throws JSONException on a missing id or name, which getCatalog turns into
            // UNKNOWN_ERROR.
            channels.add(new Channel(list.getJSONObject(i).getString("id"), list.getJSONObject(i).getString("name")));
        }
        return channels;
    }

    private static List<KkboxTrack> songs(JSONObject answer) throws KKBoxException {
        List<KkboxTrack> songs = new ArrayList<>();
        try {
            JSONArray list = answer.getJSONArray("songs");
            for (int i = 0; i < list.length(); i++) {
                JSONObject song = list.getJSONObject(i);
                // All four fields are required, so one song missing any of them fails the whole
                // list with UNKNOWN_ERROR.
                songs.add(new KkboxTrack(song.getString("id"), song.getString("song_name"),
                        song.getString("artist_name"), song.getString("album_name")));
            }
        } catch (JSONException e) {
            throw new KKBoxException(ErrorCode.UNKNOWN_ERROR);
        }
        return songs;
    }

    /** GETs the path, or POSTs the form when one is given; a refusal becomes its KKBoxException. */
    private static JSONObject call(String path, String form) throws KKBoxException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // setDoOutput switches HttpURLConnection to POST, and the body is written before the
            // status is read.
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200, redirects and 5xx included, becomes SERVER_BUSY before
            // the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // KKBoxException is neither an IOException nor a JSONException, so it passes
                // through the catch blocks below unchanged.
                throw new KKBoxException(ErrorCode.SERVER_BUSY);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Copies the body in 4 KB chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The whole body is decoded as UTF-8 and must be a single JSON object. An empty body
            // or a top-level array throws JSONException, mapped to UNKNOWN_ERROR.
            JSONObject answer = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            // An "error" key decides the result even when other data is present. Its text must
            // exactly match an ErrorCode name, such as "WRONG_PASSWORD"; anything else becomes
            // UNKNOWN_ERROR.
            if (answer.has("error")) {
                ErrorCode error;
                try {
                    error = ErrorCode.valueOf(answer.getString("error"));
                } catch (IllegalArgumentException e) {
                    error = ErrorCode.UNKNOWN_ERROR;
                }
                throw new KKBoxException(error);
            }
            return answer;
        } catch (SocketTimeoutException e) {
            throw new KKBoxException(ErrorCode.CONNECTION_TIMEOUT);
        } catch (IOException e) {
            throw new KKBoxException(ErrorCode.UNKNOWN_NETWORK_EXCEPTION);
        } catch (JSONException e) {
            throw new KKBoxException(ErrorCode.UNKNOWN_ERROR);
        } finally {
            // Runs on success and on every failure. connection stays null only if building the URL
            // or opening the connection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
