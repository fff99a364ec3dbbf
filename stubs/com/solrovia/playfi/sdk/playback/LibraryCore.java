/*
 * Stand-in for LibraryCore, the QQ Music SDK's OpenAPI client (the vendor SDK and its servers are
 * not to be had here). It answers from the catalog stubs/com/solrovia/playfi/stubs/catalog/qqmusic.json:
 * new music by region, the library's artists by region, sex and initial, an artist's songs, song
 * search, song details with a stream URL on StandInMusicServer, and the signed-in user's
 * favourites and playlists, which change its state. Signing in goes through the QQ Music app, a
 * sign-in service: its plain stand-in approves at once and answers with the catalog account's
 * user parameters. Observers are told of one request each, then dropped. Like the vendor SDK's
 * stored login, the signed-in session outlives one client object, until close() (logging out).
 */
package com.solrovia.playfi.sdk.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.solrovia.playfi.stubs.StandInMusicServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

class LibraryCore {

    private static final int FAVORITES = 201;

    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static String account;
    private static HashMap<String, String> params;

    LibraryCore(Session session, Context context) {
    }

    void addObserver(Observer observer) {
        observers.add(observer);
    }

    void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    /** Opens the QQ Music app's sign-in: the stand-in app approves and returns the user's openid. */
    void launchActivity(Activity activity, int requestCode) {
        for (Observer observer : observers) {
            observer.onStart();
        }
        final Intent result = new Intent().putExtra("openid", catalog().getAsJsonObject("account").get("openid").getAsString());
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleIntent(result);
            }
        });
    }

    /** The sign-in's answer: the openid signs the user in, then the user's parameters follow. */
    void handleIntent(Intent intent) {
        JsonObject user = catalog().getAsJsonObject("account");
        String openid = intent != null ? intent.getStringExtra("openid") : null;
        if (openid == null || !openid.equals(user.get("openid").getAsString())) {
            notifyObservers(null, "sign-in refused");
            return;
        }
        account = openid;
        HashMap<String, String> token = new HashMap<>();
        token.put("openid", openid);
        token.put("access_token", "token-" + openid);
        notifyObservers(token, null);
        HashMap<String, String> userParams = new HashMap<>();
        userParams.put("openid", openid);
        userParams.put("nickname", user.get("nickname").getAsString());
        notifyObservers(userParams, null);
    }

    private void notifyObservers(Object response, String error) {
        for (Observer observer : observers) {
            observers.remove(observer);
            if (error == null) {
                observer.onSuccess(response);
            } else {
                observer.onFailure(-1, error);
            }
        }
    }

    void close() {
        account = null;
        params = null;
    }

    boolean isLoggedIn() {
        return account != null;
    }

    String getAccount() {
        return account;
    }

    String getServerUrl() {
        return account != null ? "token-" + account : null;
    }

    void setParams(HashMap<String, String> params) {
        LibraryCore.params = params;
    }

    void loadChannels(Channel channel) {
        try {
            channel.onChannelsLoaded(getItem(FAVORITES));
        } catch (QQMusicException e) {
            channel.onChannelsLoaded(null);
        }
    }

    /** Artists of a region (0: all) and sex (0: all) whose name starts with the initial (null: any), a page of count from offset. */
    Station2 findStation(int region, int sex, int offset, int count, int unused, int sortOrder, String initial) {
        List<ArtistData> artists = new ArrayList<>();
        for (JsonElement element : catalog().getAsJsonArray("artists")) {
            JsonObject artist = element.getAsJsonObject();
            String name = artist.get("name").getAsString();
            if ((region == 0 || artist.get("region").getAsInt() == region) && (sex == 0 || artist.get("sex").getAsInt() == sex)
                    && (initial == null || name.toUpperCase(Locale.ROOT).startsWith(initial.toUpperCase(Locale.ROOT)))) {
                artists.add(new ArtistData(artist.get("id").getAsString(), name));
            }
        }
        List<ArtistData> page = page(artists, Math.max(offset, 1), count);
        Station[] stations = new Station[page.size()];
        for (int i = 0; i < stations.length; i++) {
            stations[i] = new Station(page.get(i).getId(), page.get(i).getName());
        }
        Station2 result = new Station2();
        result.setArtists(page.toArray(new ArtistData[0]));
        result.setStations(stations);
        result.setOffset(offset);
        result.setCount(artists.size());
        return result;
    }

    /** An artist's songs, page by page (pages from 1; 0 is the first). */
    Item2 findItem(String artistId, int page, int limit) {
        List<Song> songs = new ArrayList<>();
        for (JsonElement element : catalog().getAsJsonArray("songs")) {
            if (element.getAsJsonObject().get("artistId").getAsString().equals(artistId)) {
                songs.add(song(element.getAsJsonObject()));
            }
        }
        return item(songs, Math.max(page, 1), limit);
    }

    /** The new music of a region (the SortOrder codes 0, 1, 2), page by page. */
    Item2 findItemById(int region, int limit, int page) throws QQMusicException {
        JsonArray ids = catalog().getAsJsonObject("newMusic").getAsJsonArray(Integer.toString(region));
        if (ids == null) {
            throw new QQMusicException(OperationResult.INTERNAL_ERROR);
        }
        return item(songs(ids), Math.max(page, 1), limit);
    }

    /** Songs whose name or artist holds the query, page by page (the second argument is not used). */
    Item2 findItemByName(String query, int unused, int page, int limit) {
        List<Song> songs = new ArrayList<>();
        String needle = query.toLowerCase(Locale.ROOT);
        for (JsonElement element : catalog().getAsJsonArray("songs")) {
            JsonObject song = element.getAsJsonObject();
            if (!needle.isEmpty() && (song.get("name").getAsString().toLowerCase(Locale.ROOT).contains(needle)
                    || song.get("artist").getAsString().toLowerCase(Locale.ROOT).contains(needle))) {
                songs.add(song(song));
            }
        }
        return item(songs, Math.max(page, 1), limit);
    }

    /** Predictive search: suggestions (the song names that start with the text typed so far, each as its own id). */
    Item2 getDetail(String prefix) {
        List<Song> songs = new ArrayList<>();
        for (JsonElement element : catalog().getAsJsonArray("songs")) {
            JsonObject song = element.getAsJsonObject();
            if (!prefix.isEmpty() && song.get("name").getAsString().toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) {
                Song suggestion = song(song);
                songs.add(new Song(suggestion.getName(), suggestion.getName(), suggestion.getArtist(), suggestion.getArtistId(),
                        suggestion.getAlbum(), suggestion.getAlbumId(), suggestion.getGenre(), suggestion.getTrackLength()));
            }
        }
        return item(songs, 1, songs.size());
    }

    Song fetchTrackDetails(String songId) throws QQMusicException {
        for (JsonElement element : catalog().getAsJsonArray("songs")) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("id").getAsString().equals(songId)) {
                Song song = song(entry);
                try {
                    song.setUrl(StandInMusicServer.start().audioUrl("qq" + songId));
                } catch (IOException e) {
                    throw new QQMusicException(OperationResult.CONNECTION_TIMEOUT);
                }
                song.setDetailed(true);
                return song;
            }
        }
        throw new QQMusicException(OperationResult.INTERNAL_ERROR);
    }

    ServiceInfo getServiceInfo() throws QQMusicException {
        JsonObject user = user();
        JsonArray lists = user.getAsJsonArray("playlists");
        // the favourites first, as the list of code 201, then the user's own playlists
        PlaylistInfo[] playlists = new PlaylistInfo[lists.size() + 1];
        playlists[0] = new PlaylistInfo(FAVORITES, user.get("favoritesName").getAsString(), user.getAsJsonArray("favorites").size());
        for (int i = 1; i < playlists.length; i++) {
            JsonObject list = lists.get(i - 1).getAsJsonObject();
            playlists[i] = new PlaylistInfo(list.get("id").getAsInt(), list.get("name").getAsString(), list.getAsJsonArray("songs").size());
        }
        ServiceInfo info = new ServiceInfo();
        info.setPlaylists(playlists);
        return info;
    }

    /** The user's favourites (201) or one of their playlists. */
    Item2 getItem(int code) throws QQMusicException {
        JsonObject user = user();
        if (code == FAVORITES) {
            return item(songs(user.getAsJsonArray("favorites")), 1, Integer.MAX_VALUE);
        }
        for (JsonElement list : user.getAsJsonArray("playlists")) {
            if (list.getAsJsonObject().get("id").getAsInt() == code) {
                return item(songs(list.getAsJsonObject().getAsJsonArray("songs")), 1, Integer.MAX_VALUE);
            }
        }
        throw new QQMusicException(OperationResult.INTERNAL_ERROR);
    }

    boolean addFavorite(String songId) throws QQMusicException {
        JsonArray favorites = user().getAsJsonArray("favorites");
        if (favorites.contains(new JsonPrimitive(songId))) {
            return false;
        }
        favorites.add(songId);
        return true;
    }

    boolean removeFavorite(String songId) throws QQMusicException {
        return user().getAsJsonArray("favorites").remove(new JsonPrimitive(songId));
    }

    private JsonObject user() throws QQMusicException {
        if (account == null) {
            throw new QQMusicException(OperationResult.QQMUSIC_UNAVAILABLE);
        }
        return catalog().getAsJsonObject("account");
    }

    private static List<Song> songs(JsonArray ids) {
        List<Song> songs = new ArrayList<>();
        for (JsonElement id : ids) {
            for (JsonElement element : catalog().getAsJsonArray("songs")) {
                if (element.getAsJsonObject().get("id").getAsString().equals(id.getAsString())) {
                    songs.add(song(element.getAsJsonObject()));
                }
            }
        }
        return songs;
    }

    /** A listed song, with its stream URL on the stand-in server as every listed song has one. */
    private static Song song(JsonObject entry) {
        Song song = new Song(entry.get("id").getAsString(), entry.get("name").getAsString(), entry.get("artist").getAsString(),
                entry.get("artistId").getAsString(), entry.get("album").getAsString(), entry.get("albumId").getAsString(),
                entry.get("genre").getAsString(), entry.get("length").getAsInt());
        try {
            song.setUrl(StandInMusicServer.start().audioUrl("qq" + song.getId()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return song;
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.min((page - 1) * size, all.size());
        return new ArrayList<>(all.subList(from, Math.min(from + size, all.size())));
    }

    private static Item2 item(List<Song> songs, int page, int limit) {
        Item2 item = new Item2();
        List<Song> shown = page(songs, page, limit);
        item.setSongs(shown.toArray(new Song[0]));
        // the page's own length: a short page tells the app the list has ended
        item.setLimit(shown.size());
        item.setTotalCount(songs.size());
        return item;
    }

    private static JsonObject catalog() {
        return StandInMusicServer.catalog("qqmusic");
    }
}
