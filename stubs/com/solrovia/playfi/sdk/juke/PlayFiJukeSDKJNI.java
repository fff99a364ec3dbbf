/*
 * Stand-in for the Juke native SDK's Java front (its native library can't be had). It answers the
 * HAL-style Juke API from the stand-in catalog stubs/com/solrovia/playfi/stubs/catalog/juke.json:
 * three root documents link to genres, artists, albums, tracks, charts, radios and playlists, each
 * resource linking on by relation; the addresses it hands out are under the stand-in music server
 * (StandInMusicServer) and are answered here by path. A login checks the catalog account and
 * refuses any other pair with PLAYFI_JUKE_INVALID_CREDENTIAL; the user's resources need a login
 * (else JUKEBOX_REQ_ERROR_UNAUTH); favourites and the user's playlists are kept in the catalog; a
 * search matches names by substring; an answer whose ETag the caller already has is
 * PLAYFI_JUKE_REQ_ERROR_NOT_MODIFIED; an unknown address is JUKEBOX_REQ_ERROR_NOT_FIND. A track's
 * stream is its audio on the stand-in music server; a track without "playable" answers no full stream, only a sample.
 * The account has no active subscription, so its full tracks answer no stream and only samples
 * play, unless a test calls setSubscriptionActive(true).
 */
package com.solrovia.playfi.sdk.juke;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrovia.playfi.stubs.StandInMusicServer;

import java.io.IOException;
import java.net.URI;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class PlayFiJukeSDKJNI {

    private static volatile boolean subscriptionActive;

    /** Test only: gives the stand-in account an active subscription, or takes it away. */
    public static void setSubscriptionActive(boolean active) {
        subscriptionActive = active;
    }

    // Session

    /** Re-initializes the client: the session ends. */
    static void a() {
        JsonObject catalog = StandInMusicServer.catalog("juke");
        synchronized (catalog) {
            catalog.add("session", new JsonObject());
        }
    }

    /** Registers the app's client id and secret. */
    static void a(String clientId, String clientSecret, JukeException ex) {
        JsonObject catalog = StandInMusicServer.catalog("juke");
        synchronized (catalog) {
            catalog.getAsJsonObject("session").addProperty("client_id", clientId);
        }
    }

    /** Logs the user in. */
    static LoginInfo b(String username, String password, JukeException ex) {
        JsonObject catalog = StandInMusicServer.catalog("juke");
        synchronized (catalog) {
            JsonObject account = catalog.getAsJsonObject("account");
            if (!account.get("username").getAsString().equals(username) || !account.get("password").getAsString().equals(password)) {
                ex.setErrorEnum(JukeErrorCode.PLAYFI_JUKE_INVALID_CREDENTIAL);
                return null;
            }
            String token = Integer.toHexString((username + System.nanoTime()).hashCode());
            catalog.getAsJsonObject("session").addProperty("access_token", token);
            LoginInfo info = new LoginInfo();
            info.setAccessToken(token);
            return info;
        }
    }

    /** The logged-in user. */
    static UserInfo d(JukeException ex) {
        JsonObject catalog = StandInMusicServer.catalog("juke");
        synchronized (catalog) {
            if (!loggedIn(catalog, ex)) {
                return null;
            }
            JsonObject account = catalog.getAsJsonObject("account");
            UserInfo user = new UserInfo();
            user.setUserId(account.get("user_id").getAsString());
            user.setFirstName(account.get("first_name").getAsString());
            user.setLastName(account.get("last_name").getAsString());
            return user;
        }
    }

    /** The user's subscription. */
    static SubscriptionDataSet e(JukeException ex) {
        JsonObject catalog = StandInMusicServer.catalog("juke");
        synchronized (catalog) {
            if (!loggedIn(catalog, ex)) {
                return null;
            }
            SubscriptionDataSet.Subscription subscription = new SubscriptionDataSet.Subscription();
            subscription.setActive(subscriptionActive);
            SubscriptionDataSet subscriptions = new SubscriptionDataSet();
            subscriptions.setSubscriptions(new SubscriptionDataSet.Subscription[]{subscription});
            return subscriptions;
        }
    }

    // Root documents

    /** The catalog root. */
    static RootJuke a(JukeException ex) {
        return root(new String[]{"catalog:genres", "genres", "catalog:radios", "radios", "catalog:album-charts", "charts/albums",
                "catalog:track-charts", "charts/tracks", "catalog:promoted-albums", "promoted-albums",
                "catalog:artist-search", "search/artists", "catalog:album-search", "search/albums",
                "catalog:track-search", "search/tracks", "catalog:auto-complete", "search/all"});
    }

    /** The user root. */
    static RootJuke b(JukeException ex) {
        return root(new String[]{"user:favorite-tracks", "me/favorite-tracks", "user:favorite-albums", "me/favorite-albums",
                "user:favorite-artists", "me/favorite-artists", "user:favorite-playlists", "me/favorite-playlists",
                "user:playlists", "me/playlists"});
    }

    /** The public root. */
    static RootJuke c(JukeException ex) {
        return root(new String[]{"user:promoted-playlists", "playlists/promoted", "user:popular-public-playlists", "playlists/popular",
                "user:popular-public-playlists-top-current", "playlists/popular", "user:popular-public-playlists-top-displayed",
                "playlists/popular", "user:search-public-playlists", "search/playlists"});
    }

    // Reads by address

    static GenreDataSet a(String url, JukeException ex) {
        return genres(url, ex);
    }

    static GenreDataSet c(String url, JukeException ex) {
        return genres(url, ex);
    }

    static Album b(String url, JukeException ex) {
        JsonObject item = item(url, "albums", ex);
        if (item == null) {
            return null;
        }
        // the album resource embeds its tracks
        Album album = album(item, false);
        List<Track> tracks = new ArrayList<>();
        for (String id : strings(item.getAsJsonArray("tracks"))) {
            tracks.add(track(find(StandInMusicServer.catalog("juke"), "tracks", id)));
        }
        album.setTracks(tracks.toArray(new Track[0]));
        return album;
    }

    static Track d(String url, JukeException ex) {
        JsonObject item = item(url, "tracks", ex);
        return item == null ? null : track(item);
    }

    static Artist c(String etag, String url, JukeException ex) {
        JsonObject item = item(url, "artists", ex);
        return item == null ? null : notModified(artist(item), etag, ex);
    }

    static ChartDataSet e(String url, JukeException ex) {
        return charts(url, ex);
    }

    static ChartDataSet i(String url, JukeException ex) {
        return charts(url, ex);
    }

    static AlbumDataSet f(String url, JukeException ex) {
        return albums(url, null, ex);
    }

    static AlbumDataSet g(String url, JukeException ex) {
        return albums(url, null, ex);
    }

    static TrackDataSet h(String url, JukeException ex) {
        return tracks(url, null, ex);
    }

    static TrackDataSet k(String url, JukeException ex) {
        return tracks(url, null, ex);
    }

    static RadioDataSet j(String url, JukeException ex) {
        List<JsonObject> items = list(url, null, "radios", ex);
        if (items == null) {
            return null;
        }
        List<Radio> radios = new ArrayList<>();
        for (JsonObject item : items) {
            Radio radio = new Radio();
            radio.setRadioID(item.get("id").getAsString());
            radio.setName(item.get("name").getAsString());
            radio.setLinks(links("self", "radios/" + radio.getRadioID(), "catalog:radio", "radios/" + radio.getRadioID()));
            radio.setLinkTemplates(images("radios/" + radio.getRadioID()));
            radios.add(radio);
        }
        RadioDataSet set = new RadioDataSet();
        set.setRadios(radios.toArray(new Radio[0]));
        return page(set, url);
    }

    static ArtistDataSet l(String url, JukeException ex) {
        return artists(url, null, ex);
    }

    // Reads by address that the caller may have (answered NOT_MODIFIED when its ETag is current)

    static ArtistDataSet d(String etag, String url, JukeException ex) {
        return notModified(artists(url, null, ex), etag, ex);
    }

    static PlaylistDataSet e(String etag, String url, JukeException ex) {
        return notModified(playlists(url, null, ex), etag, ex);
    }

    static PlaylistDataSet l(String etag, String url, JukeException ex) {
        return notModified(playlists(url, null, ex), etag, ex);
    }

    static PlaylistDataSet n(String etag, String url, JukeException ex) {
        return notModified(playlists(url, null, ex), etag, ex);
    }

    static AlbumDataSet f(String etag, String url, JukeException ex) {
        return notModified(albums(url, null, ex), etag, ex);
    }

    static TrackDataSet k(String etag, String url, JukeException ex) {
        return notModified(tracks(url, null, ex), etag, ex);
    }

    static TrackDataSet m(String etag, String url, JukeException ex) {
        return notModified(tracks(url, null, ex), etag, ex);
    }

    static EntryDataSet p(String etag, String url, JukeException ex) {
        return notModified(entries(url, ex), etag, ex);
    }

    static EntryDataSet q(String etag, String url, JukeException ex) {
        return notModified(entries(url, ex), etag, ex);
    }

    // Search (the query first, then the search address)

    static ArtistDataSet g(String query, String url, JukeException ex) {
        return artists(url, query, ex);
    }

    static AlbumDataSet h(String query, String url, JukeException ex) {
        return albums(url, query, ex);
    }

    static TrackDataSet i(String query, String url, JukeException ex) {
        return tracks(url, query, ex);
    }

    static PlaylistDataSet o(String query, String url, JukeException ex) {
        return playlists(url, query, ex);
    }

    /** Artists, albums, tracks and playlists whose names contain the query. */
    static SearchDataSet j(String query, String url, JukeException ex) {
        List<Search> matches = new ArrayList<>();
        for (String kind : new String[]{"artists", "albums", "tracks", "playlists"}) {
            List<JsonObject> items = list(base() + "search/" + kind, query, kind, ex);
            if (items == null) {
                return null;
            }
            for (JsonObject item : items) {
                Search match = new Search();
                match.setName(item.get("name").getAsString());
                match.setType(kind.substring(0, kind.length() - 1));
                match.setLinks(links("self", kind + "/" + item.get("id").getAsString()));
                matches.add(match);
            }
        }
        SearchDataSet set = new SearchDataSet();
        set.setMatches(matches.toArray(new Search[0]));
        return page(set, url);
    }

    // Playback

    /** A track's stream options: none for a full track that is not playable or without an active subscription. */
    static PlaybackDataSet m(String url, JukeException ex) {
        String[] path = path(url, ex);
        if (path == null) {
            return null;
        }
        JsonObject catalog = StandInMusicServer.catalog("juke");
        synchronized (catalog) {
            JsonObject track = path.length == 3 && path[0].equals("play") ? find(catalog, "tracks", path[2]) : null;
            boolean sample = path.length == 3 && path[1].equals("sample");
            if (track == null || (!sample && !path[1].equals("track"))) {
                ex.setErrorEnum(JukeErrorCode.JUKEBOX_REQ_ERROR_NOT_FIND);
                return null;
            }
            PlaybackDataSet playback = new PlaybackDataSet();
            if (sample || (subscriptionActive && track.get("playable").getAsBoolean())) {
                PlaybackDataSet.Option option = new PlaybackDataSet.Option();
                try {
                    option.setLinks(new Link[]{link("play:playback", StandInMusicServer.start().audioUrl("juke-" + track.get("id").getAsString()))});
                } catch (IOException e) {
                    ex.setErrorEnum(JukeErrorCode.CONNECTION_FAILED);
                    return null;
                }
                playback.setHttpOption(new PlaybackDataSet.Option[]{option});
            }
            return playback;
        }
    }

    // Favourites

    /** Adds the favourite an address "user:favorite-…" names. */
    static boolean n(String url, JukeException ex) {
        String favorite = favorite(url, ex);
        if (favorite == null) {
            return false;
        }
        JsonArray favorites = StandInMusicServer.catalog("juke").getAsJsonArray("favorites");
        synchronized (StandInMusicServer.catalog("juke")) {
            if (favorites.contains(new com.google.gson.JsonPrimitive(favorite))) {
                return false;
            }
            favorites.add(favorite);
            return true;
        }
    }

    /** Removes the favourite an address "user:favorite-…" names. */
    static boolean o(String url, JukeException ex) {
        String favorite = favorite(url, ex);
        if (favorite == null) {
            return false;
        }
        synchronized (StandInMusicServer.catalog("juke")) {
            return StandInMusicServer.catalog("juke").getAsJsonArray("favorites").remove(new com.google.gson.JsonPrimitive(favorite));
        }
    }

    // The user's playlists

    /** Creates a playlist of the user's; answers its address. */
    static String r(String playlistsUrl, String name, JukeException ex) {
        String[] path = path(playlistsUrl, ex);
        JsonObject catalog = StandInMusicServer.catalog("juke");
        synchronized (catalog) {
            if (path == null || !loggedIn(catalog, ex)) {
                return null;
            }
            if (!String.join("/", path).equals("me/playlists") || name == null || name.trim().isEmpty()) {
                ex.setErrorEnum(JukeErrorCode.JUKEBOX_REQ_ERROR_BAD_REQ);
                return null;
            }
            JsonObject playlist = new JsonObject();
            String id = "up" + (catalog.getAsJsonArray("playlists").size() + 1);
            playlist.addProperty("id", id);
            playlist.addProperty("name", name);
            playlist.add("owner", catalog.getAsJsonObject("account").get("user_id"));
            playlist.addProperty("created_at", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(OffsetDateTime.now(ZoneOffset.UTC)));
            playlist.add("tracks", new JsonArray());
            catalog.getAsJsonArray("playlists").add(playlist);
            return base() + "playlists/" + id;
        }
    }

    /** Adds a track to a playlist's entries; answers the entry's address. */
    static String s(String entriesUrl, String trackUrl, JukeException ex) {
        List<String> added = addEntries(entriesUrl, trackUrl, "tracks", ex);
        return added == null ? null : entriesUrl + "/" + added.get(0);
    }

    /** Adds an album's tracks to a playlist's entries. */
    static boolean t(String entriesUrl, String albumUrl, JukeException ex) {
        return addEntries(entriesUrl, albumUrl, "albums", ex) != null;
    }

    /** Adds a playlist's tracks to a playlist's entries. */
    static boolean u(String entriesUrl, String playlistUrl, JukeException ex) {
        return addEntries(entriesUrl, playlistUrl, "playlists", ex) != null;
    }

    // Building the answers

    private static String base() {
        try {
            return StandInMusicServer.start().baseUrl() + "/juke/";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RootJuke root(String[] rels) {
        RootJuke root = new RootJuke();
        root.setLinks(links(rels));
        return root;
    }

    /** Links from pairs of relation and path under the base. */
    private static Link[] links(String... relsAndPaths) {
        Link[] links = new Link[relsAndPaths.length / 2];
        for (int i = 0; i < links.length; i++) {
            links[i] = link(relsAndPaths[2 * i], base() + relsAndPaths[2 * i + 1]);
        }
        return links;
    }

    private static Link link(String rel, String href) {
        Link link = new Link();
        link.setRel(rel);
        link.setHref(href);
        return link;
    }

    /** The image templates of a resource. */
    private static Link[] images(String path) {
        return new Link[]{link("catalog:image", base() + "images/" + path + "/{width}x{height}"),
                link("catalog:image-128x128", base() + "images/" + path + "/128x128"),
                link("catalog:https-image-128x128", base() + "images/" + path + "/128x128"),
                link("catalog:https-image-256x256", base() + "images/" + path + "/256x256")};
    }

    private static <T extends JukeResource> T page(T set, String url) {
        set.setLinks(new Link[]{link("self", url)});
        return set;
    }

    /** An answer the caller already has (same ETag) becomes NOT_MODIFIED. */
    private static <T extends JukeResource> T notModified(T answer, String etag, JukeException ex) {
        if (answer == null) {
            return null;
        }
        String current = Integer.toHexString(new com.google.gson.Gson().toJson(answer).hashCode());
        if (current.equals(etag)) {
            ex.setErrorEnum(JukeErrorCode.PLAYFI_JUKE_REQ_ERROR_NOT_MODIFIED);
            return null;
        }
        answer.setETag(current);
        return answer;
    }

    private static Track track(JsonObject item) {
        JsonObject catalog = StandInMusicServer.catalog("juke");
        String id = item.get("id").getAsString();
        JsonObject album = find(catalog, "albums", item.get("album").getAsString());
        JsonObject artist = find(catalog, "artists", album.get("artist").getAsString());
        Track track = new Track();
        track.setTrackId(id);
        track.setName(item.get("name").getAsString());
        track.setAlbumName(album.get("name").getAsString());
        track.setArtistName(artist.get("name").getAsString());
        track.setLengthInSeconds(item.get("length").getAsInt());
        track.setLinks(links("self", "tracks/" + id, "catalog:track", "tracks/" + id,
                "catalog:album", "albums/" + album.get("id").getAsString(), "catalog:artist", "artists/" + artist.get("id").getAsString(),
                "play:track-sample", "play/sample/" + id, "user:favorite-track", "me/favorites/tracks/" + id,
                "user:favorite-album", "me/favorites/albums/" + album.get("id").getAsString(), "play:track", "play/track/" + id));
        track.setLinkTemplates(images("albums/" + album.get("id").getAsString()));
        return track;
    }

    /** An album; one of the user's own lists links to the user's favourite tracks of it. */
    private static Album album(JsonObject item, boolean userList) {
        JsonObject catalog = StandInMusicServer.catalog("juke");
        String id = item.get("id").getAsString();
        Album album = new Album();
        album.setAlbumId(id);
        album.setName(item.get("name").getAsString());
        if (item.has("artist")) {
            JsonObject artist = find(catalog, "artists", item.get("artist").getAsString());
            album.setArtistName(artist.get("name").getAsString());
            String artistId = artist.get("id").getAsString();
            album.setLinks(userList
                    ? links("self", "albums/" + id, "catalog:album", "albums/" + id, "catalog:artist", "artists/" + artistId,
                            "user:favorite-album", "me/favorites/albums/" + id, "user:favorite-tracks-by-album", "me/favorite-tracks-by-album/" + id)
                    : links("self", "albums/" + id, "catalog:album", "albums/" + id, "catalog:artist", "artists/" + artistId,
                            "user:favorite-album", "me/favorites/albums/" + id));
        } else {
            // a promoted collection ("Highlights", "Newcomer")
            album.setLinks(links("self", "promoted-albums/" + id, "catalog:promoted-album-collection", "promoted-albums/" + id));
        }
        album.setLinkTemplates(images("albums/" + id));
        return album;
    }

    private static Artist artist(JsonObject item) {
        String id = item.get("id").getAsString();
        Artist artist = new Artist();
        artist.setArtistId(id);
        artist.setName(item.get("name").getAsString());
        artist.setLinks(links("self", "artists/" + id, "catalog:artist", "artists/" + id, "catalog:artist-tracks", "artists/" + id + "/tracks",
                "catalog:artist-albums", "artists/" + id + "/albums", "catalog:similar-artists", "artists/" + id + "/similar",
                "user:favorite-artist", "me/favorites/artists/" + id, "user:favorite-tracks-by-artist", "me/favorite-tracks-by-artist/" + id,
                "user:favorite-albums-by-artist", "me/favorite-albums-by-artist/" + id));
        artist.setLinkTemplates(images("artists/" + id));
        return artist;
    }

    private static Playlist playlist(JsonObject item) {
        String id = item.get("id").getAsString();
        Playlist playlist = new Playlist();
        playlist.setPlaylistId(id);
        playlist.setName(item.get("name").getAsString());
        playlist.setNumberOfTracks(item.getAsJsonArray("tracks").size());
        if (item.has("created_at")) {
            playlist.setCreatedAt(item.get("created_at").getAsString());
        }
        playlist.setLinks(links("self", "playlists/" + id, "user:public-playlist", "playlists/" + id,
                "user:public-playlist-entries", "playlists/" + id + "/entries", "user:playlist-entries", "playlists/" + id + "/entries",
                "user:favorite-playlist", "me/favorites/playlists/" + id));
        playlist.setLinkTemplates(images("playlists/" + id));
        return playlist;
    }

    private static GenreDataSet genres(String url, JukeException ex) {
        List<JsonObject> items = list(url, null, "genres", ex);
        if (items == null) {
            return null;
        }
        List<Genre> genres = new ArrayList<>();
        for (JsonObject item : items) {
            String id = item.get("id").getAsString();
            Genre genre = new Genre();
            genre.setGenreId(id);
            genre.setName(item.get("name").getAsString());
            genre.setLinks(links("self", "genres/" + id, "catalog:genre", "genres/" + id,
                    "catalog:popular-albums-by-genre", "genres/" + id + "/popular-albums",
                    "catalog:recommended-albums-by-genre", "genres/" + id + "/recommended-albums",
                    "catalog:popular-tracks-by-genre", "genres/" + id + "/popular-tracks"));
            genre.setLinkTemplates(images("genres/" + id));
            genres.add(genre);
        }
        GenreDataSet set = new GenreDataSet();
        set.setGenres(genres.toArray(new Genre[0]));
        if (genres.size() == 1 && !url.endsWith("/genres")) {
            set.setName(genres.get(0).getName());
            set.setGenres(roles(genres.get(0)));
        }
        return page(set, url);
    }

    /** A genre's own document embeds the genre once a role, each carrying only that role's link. */
    private static Genre[] roles(Genre genre) {
        Genre[] roles = new Genre[3];
        for (int i = 0; i < roles.length; i++) {
            roles[i] = new Genre();
            roles[i].setGenreId(genre.getGenreId());
            roles[i].setName(genre.getName());
            roles[i].setLinks(new Link[]{genre.getLinks()[2 + i]});
            roles[i].setLinkTemplates(genre.getLinkTemplates());
        }
        return roles;
    }

    private static ChartDataSet charts(String url, JukeException ex) {
        List<JsonObject> items = list(url, null, "charts", ex);
        if (items == null) {
            return null;
        }
        List<Chart> charts = new ArrayList<>();
        for (JsonObject item : items) {
            boolean albums = item.has("albums");
            Chart chart = new Chart();
            chart.setName(item.get("name").getAsString());
            chart.setLinks(links(albums ? "catalog:album-chart" : "catalog:track-chart",
                    "charts/" + (albums ? "albums/" : "tracks/") + item.get("id").getAsString()));
            charts.add(chart);
        }
        ChartDataSet set = new ChartDataSet();
        set.setCharts(charts.toArray(new Chart[0]));
        return page(set, url);
    }

    private static AlbumDataSet albums(String url, String query, JukeException ex) {
        List<JsonObject> items = list(url, query, "albums", ex);
        if (items == null) {
            return null;
        }
        List<Album> albums = new ArrayList<>();
        boolean userList = path(url, ex)[0].equals("me");
        for (JsonObject item : items) {
            albums.add(album(item, userList));
        }
        AlbumDataSet set = new AlbumDataSet();
        set.setAlbums(albums.toArray(new Album[0]));
        String[] path = path(url, ex);
        if (path[0].equals("artists")) {
            set.setName(find(StandInMusicServer.catalog("juke"), "artists", path[1]).get("name").getAsString());
        }
        return page(set, url);
    }

    private static ArtistDataSet artists(String url, String query, JukeException ex) {
        List<JsonObject> items = list(url, query, "artists", ex);
        if (items == null) {
            return null;
        }
        List<Artist> artists = new ArrayList<>();
        for (JsonObject item : items) {
            artists.add(artist(item));
        }
        ArtistDataSet set = new ArtistDataSet();
        set.setArtists(artists.toArray(new Artist[0]));
        return page(set, url);
    }

    private static TrackDataSet tracks(String url, String query, JukeException ex) {
        List<JsonObject> items = list(url, query, "tracks", ex);
        if (items == null) {
            return null;
        }
        List<Track> tracks = new ArrayList<>();
        for (JsonObject item : items) {
            tracks.add(track(item));
        }
        TrackDataSet set = new TrackDataSet();
        // an empty page embeds no tracks, as the HAL answer has none to embed
        set.setTracks(tracks.isEmpty() ? null : tracks.toArray(new Track[0]));
        return page(set, url);
    }

    private static PlaylistDataSet playlists(String url, String query, JukeException ex) {
        List<JsonObject> items = list(url, query, "playlists", ex);
        if (items == null) {
            return null;
        }
        List<Playlist> playlists = new ArrayList<>();
        for (JsonObject item : items) {
            playlists.add(playlist(item));
        }
        PlaylistDataSet set = new PlaylistDataSet();
        set.setPlaylists(playlists.toArray(new Playlist[0]));
        return page(set, url);
    }

    private static EntryDataSet entries(String url, JukeException ex) {
        List<JsonObject> items = list(url, null, "entries", ex);
        if (items == null) {
            return null;
        }
        List<Entry> entries = new ArrayList<>();
        for (JsonObject item : items) {
            Entry entry = new Entry();
            entry.setLinks(links("catalog:track", "tracks/" + item.get("id").getAsString()));
            entries.add(entry);
        }
        EntryDataSet set = new EntryDataSet();
        set.setEntries(entries.toArray(new Entry[0]));
        JsonObject playlist = find(StandInMusicServer.catalog("juke"), "playlists", path(url, ex)[1]);
        set.setNumberOfTracks(playlist.getAsJsonArray("tracks").size());
        if (playlist.has("created_at")) {
            set.setCreatedAt(playlist.get("created_at").getAsString());
        }
        return page(set, url);
    }

    // Reading the catalog by address

    /** The path of an address under the base, split; null (NOT_FIND) for any other address. */
    private static String[] path(String url, JukeException ex) {
        if (url == null || !url.startsWith(base())) {
            ex.setErrorEnum(JukeErrorCode.JUKEBOX_REQ_ERROR_NOT_FIND);
            return null;
        }
        return URI.create(url).getPath().substring(URI.create(base()).getPath().length()).split("/");
    }

    /** The single catalog item of the kind an address names. */
    private static JsonObject item(String url, String kind, JukeException ex) {
        String[] path = path(url, ex);
        if (path == null) {
            return null;
        }
        JsonObject catalog = StandInMusicServer.catalog("juke");
        synchronized (catalog) {
            JsonObject item = path.length == 2 && path[0].equals(kind) ? find(catalog, kind, path[1]) : null;
            if (item == null) {
                ex.setErrorEnum(JukeErrorCode.JUKEBOX_REQ_ERROR_NOT_FIND);
            }
            return item;
        }
    }

    /**
     * The catalog items of the kind (genres, artists, albums, tracks, playlists, radios, charts,
     * entries) that an address lists, those whose name contains the query when one is given; null
     * with the error set when the address lists none of that kind.
     */
    private static List<JsonObject> list(String url, String query, String kind, JukeException ex) {
        String[] path = path(url, ex);
        if (path == null) {
            return null;
        }
        JsonObject catalog = StandInMusicServer.catalog("juke");
        synchronized (catalog) {
            if (path[0].equals("me") && !loggedIn(catalog, ex)) {
                return null;
            }
            List<String> ids = ids(catalog, path, kind);
            if (ids == null) {
                ex.setErrorEnum(JukeErrorCode.JUKEBOX_REQ_ERROR_NOT_FIND);
                return null;
            }
            String itemKind = kind;
            if (kind.equals("entries")) {
                itemKind = "tracks";
            } else if (kind.equals("charts")) {
                itemKind = path[1].equals("albums") ? "album_charts" : "track_charts";
            } else if (path[0].equals("promoted-albums") && path.length == 1) {
                itemKind = "promoted_albums";
            }
            List<JsonObject> items = new ArrayList<>();
            for (String id : ids) {
                JsonObject item = find(catalog, itemKind, id);
                if (item != null && (query == null || item.get("name").getAsString().toLowerCase(Locale.ROOT)
                        .contains(query.toLowerCase(Locale.ROOT)))) {
                    items.add(item);
                }
            }
            return items;
        }
    }

    /** The ids an address lists of the kind; null when it lists none of that kind. */
    private static List<String> ids(JsonObject catalog, String[] path, String kind) {
        String what = path[0];
        String id = path.length > 1 ? path[1] : null;
        String sub = path.length > 2 ? path[2] : null;
        JsonObject item;
        switch (what + "/" + kind) {
            case "genres/genres":
                return id == null ? allIds(catalog, "genres") : (find(catalog, "genres", id) == null ? null : single(id));
            case "genres/albums":
                item = find(catalog, "genres", id);
                return item == null || sub == null ? null : strings(item.getAsJsonArray(sub.replace('-', '_')));
            case "genres/tracks":
                item = find(catalog, "genres", id);
                return item == null || !"popular-tracks".equals(sub) ? null : strings(item.getAsJsonArray("popular_tracks"));
            case "artists/tracks":
                return find(catalog, "artists", id) == null ? null : tracksOfArtist(catalog, id);
            case "artists/albums":
                return find(catalog, "artists", id) == null ? null : albumsOfArtist(catalog, id);
            case "artists/artists":
                item = find(catalog, "artists", id);
                return item == null || !"similar".equals(sub) ? null : strings(item.getAsJsonArray("similar"));
            case "albums/tracks":
                item = find(catalog, "albums", id);
                return item == null ? null : strings(item.getAsJsonArray("tracks"));
            case "radios/radios":
                return id == null ? allIds(catalog, "radios") : null;
            case "radios/tracks":
                item = find(catalog, "radios", id);
                return item == null ? null : strings(item.getAsJsonArray("tracks"));
            default:
                break;
        }
        if (what.equals("charts") && kind.equals("charts") && path.length == 2) {
            return allIds(catalog, id.equals("albums") ? "album_charts" : "track_charts");
        }
        if (what.equals("charts") && path.length == 3 && kind.equals(id)) {
            item = find(catalog, id.equals("albums") ? "album_charts" : "track_charts", sub);
            return item == null ? null : strings(item.getAsJsonArray(id));
        }
        if (what.equals("promoted-albums") && kind.equals("albums")) {
            if (id == null) {
                return allIds(catalog, "promoted_albums");
            }
            item = find(catalog, "promoted_albums", id);
            return item == null ? null : strings(item.getAsJsonArray("albums"));
        }
        if (what.equals("playlists")) {
            if (kind.equals("playlists") && ("promoted".equals(id) || "popular".equals(id))) {
                return strings(catalog.getAsJsonArray(id + "_playlists"));
            }
            item = find(catalog, "playlists", id);
            if (item != null && (kind.equals("tracks") || (kind.equals("entries") && (sub == null || "entries".equals(sub))))) {
                return strings(item.getAsJsonArray("tracks"));
            }
            return null;
        }
        if (what.equals("search") && kind.equals(id)) {
            return allIds(catalog, kind);
        }
        if (what.equals("me")) {
            String userId = catalog.getAsJsonObject("account").get("user_id").getAsString();
            if (id.equals("playlists") && kind.equals("playlists")) {
                List<String> own = new ArrayList<>();
                for (JsonElement playlist : catalog.getAsJsonArray("playlists")) {
                    if (playlist.getAsJsonObject().get("owner").getAsString().equals(userId)) {
                        own.add(playlist.getAsJsonObject().get("id").getAsString());
                    }
                }
                return own;
            }
            if (id.equals("favorite-" + kind)) {
                return favorites(catalog, kind);
            }
            if (id.equals("favorite-tracks-by-album") && kind.equals("tracks") && find(catalog, "albums", sub) != null) {
                List<String> tracks = strings(find(catalog, "albums", sub).getAsJsonArray("tracks"));
                tracks.retainAll(favorites(catalog, "tracks"));
                return tracks;
            }
            if (id.equals("favorite-tracks-by-artist") && kind.equals("tracks") && find(catalog, "artists", sub) != null) {
                List<String> tracks = tracksOfArtist(catalog, sub);
                tracks.retainAll(favorites(catalog, "tracks"));
                return tracks;
            }
            if (id.equals("favorite-albums-by-artist") && kind.equals("albums") && find(catalog, "artists", sub) != null) {
                List<String> albums = albumsOfArtist(catalog, sub);
                albums.retainAll(favorites(catalog, "albums"));
                return albums;
            }
        }
        return null;
    }

    private static List<String> favorites(JsonObject catalog, String kind) {
        List<String> ids = new ArrayList<>();
        for (JsonElement favorite : catalog.getAsJsonArray("favorites")) {
            String[] parts = favorite.getAsString().split("/");
            if (parts[0].equals(kind)) {
                ids.add(parts[1]);
            }
        }
        return ids;
    }

    private static List<String> albumsOfArtist(JsonObject catalog, String artistId) {
        List<String> ids = new ArrayList<>();
        for (JsonElement album : catalog.getAsJsonArray("albums")) {
            if (album.getAsJsonObject().get("artist").getAsString().equals(artistId)) {
                ids.add(album.getAsJsonObject().get("id").getAsString());
            }
        }
        return ids;
    }

    private static List<String> tracksOfArtist(JsonObject catalog, String artistId) {
        List<String> ids = new ArrayList<>();
        for (String albumId : albumsOfArtist(catalog, artistId)) {
            ids.addAll(strings(find(catalog, "albums", albumId).getAsJsonArray("tracks")));
        }
        return ids;
    }

    /** "kind/id" of the favourite that an address me/favorites/kind/id names. */
    private static String favorite(String url, JukeException ex) {
        String[] path = path(url, ex);
        if (path == null) {
            return null;
        }
        JsonObject catalog = StandInMusicServer.catalog("juke");
        synchronized (catalog) {
            if (!loggedIn(catalog, ex)) {
                return null;
            }
            if (path.length != 4 || !path[0].equals("me") || !path[1].equals("favorites") || find(catalog, path[2], path[3]) == null) {
                ex.setErrorEnum(JukeErrorCode.JUKEBOX_REQ_ERROR_NOT_FIND);
                return null;
            }
            return path[2] + "/" + path[3];
        }
    }

    /** Adds the tracks of the item (of the kind) at itemUrl to the user's playlist at entriesUrl. */
    private static List<String> addEntries(String entriesUrl, String itemUrl, String kind, JukeException ex) {
        String[] target = path(entriesUrl, ex);
        String[] source = target == null ? null : path(itemUrl, ex);
        if (source == null) {
            return null;
        }
        JsonObject catalog = StandInMusicServer.catalog("juke");
        synchronized (catalog) {
            if (!loggedIn(catalog, ex)) {
                return null;
            }
            JsonObject playlist = target.length == 3 && target[0].equals("playlists") && target[2].equals("entries")
                    ? find(catalog, "playlists", target[1]) : null;
            JsonObject item = source.length == 2 && source[0].equals(kind) ? find(catalog, kind, source[1]) : null;
            if (playlist == null || item == null) {
                ex.setErrorEnum(JukeErrorCode.JUKEBOX_REQ_ERROR_NOT_FIND);
                return null;
            }
            if (!playlist.get("owner").getAsString().equals(catalog.getAsJsonObject("account").get("user_id").getAsString())) {
                ex.setErrorEnum(JukeErrorCode.JUKEBOX_REQ_ERROR_UNAUTH);
                return null;
            }
            List<String> tracks = kind.equals("tracks") ? single(source[1]) : strings(item.getAsJsonArray("tracks"));
            for (String track : tracks) {
                playlist.getAsJsonArray("tracks").add(track);
            }
            return tracks;
        }
    }

    private static boolean loggedIn(JsonObject catalog, JukeException ex) {
        if (!catalog.getAsJsonObject("session").has("access_token")) {
            ex.setErrorEnum(JukeErrorCode.JUKEBOX_REQ_ERROR_UNAUTH);
            return false;
        }
        return true;
    }

    private static List<String> allIds(JsonObject catalog, String kind) {
        List<String> ids = new ArrayList<>();
        for (JsonElement element : catalog.getAsJsonArray(kind)) {
            ids.add(element.getAsJsonObject().get("id").getAsString());
        }
        return ids;
    }

    private static List<String> single(String id) {
        List<String> ids = new ArrayList<>();
        ids.add(id);
        return ids;
    }

    private static List<String> strings(JsonArray array) {
        List<String> ids = new ArrayList<>();
        if (array != null) {
            for (JsonElement element : array) {
                ids.add(element.getAsString());
            }
        }
        return ids;
    }

    private static JsonObject find(JsonObject catalog, String kind, String id) {
        if (id == null || !catalog.has(kind)) {
            return null;
        }
        for (JsonElement element : catalog.getAsJsonArray(kind)) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }
}
