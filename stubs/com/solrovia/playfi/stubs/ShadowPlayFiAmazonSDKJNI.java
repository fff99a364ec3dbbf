/*
 * Keeps its state in static fields that outlive any single test: the access token is cleared only
 * by logoutNative, the subscription flag changes only through setSubscription, and the report list
 * only grows, so tests see each other's sign-in, subscription and reports. Every method that reads
 * or writes this state is synchronized on the class except setSubscription.
 */
package com.solrovia.playfi.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrovia.playfi.sdk.amazon.Album;
import com.solrovia.playfi.sdk.amazon.AmazonErrorCode;
import com.solrovia.playfi.sdk.amazon.AmazonException;
import com.solrovia.playfi.sdk.amazon.AmazonTrackRating;
import com.solrovia.playfi.sdk.amazon.Artist;
import com.solrovia.playfi.sdk.amazon.BrowseSuperSet;
import com.solrovia.playfi.sdk.amazon.Error;
import com.solrovia.playfi.sdk.amazon.ErrorOption;
import com.solrovia.playfi.sdk.amazon.ItemDescription;
import com.solrovia.playfi.sdk.amazon.ItemDescriptions;
import com.solrovia.playfi.sdk.amazon.NavigationNodeDescription;
import com.solrovia.playfi.sdk.amazon.NavigationNodeSummary;
import com.solrovia.playfi.sdk.amazon.Playable;
import com.solrovia.playfi.sdk.amazon.PlaybackEventReport;
import com.solrovia.playfi.sdk.amazon.TrackContainerChunkDescription;
import com.solrovia.playfi.sdk.amazon.TrackDefinition;
import com.solrovia.playfi.sdk.amazon.TrackInstance;
import com.solrovia.playfi.sdk.amazon.TrackInstances;
import com.solrovia.playfi.sdk.amazon.TrackPointer;
import com.solrovia.playfi.sdk.amazon.TrackRatingResponse;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric shadow for com.solrovia.playfi.sdk.amazon.PlayFiAmazonSDKJNI, whose native library
 * (libplayfiamazon, the Amazon Music API client) can't be had. It answers from the Amazon catalog
 * (catalog/amazon.json): browse paths name a node (the root "" lists a playlist, an album and a
 * station), a container (its tracks as items, playable as a whole) or a container's track chunk
 * ("<container>tracks/"; a station's chunk points back to itself as the next one). A track's song
 * URI is its tone on StandInMusicServer (3 s, or the catalog entry's "seconds"). Ratings are kept on the catalog's tracks; a thumbs down
 * answers skip. Playback event reports are taken and kept in order (reports()).
 *
 * A call without an access token (set after sign-in) is refused with
 * PLAYFI_AMAZON_AUTHENTICATION_REQUIRED. The account has no Amazon Music subscription: a browse
 * answers a server error offering the subscription, unless a test's own call gives one with
 * setSubscription.
 */
@Implements(className = "com.solrovia.playfi.sdk.amazon.PlayFiAmazonSDKJNI")
public class ShadowPlayFiAmazonSDKJNI {

    private static String accessToken;
    private static boolean subscription;
    private static final List<String> reports = new ArrayList<>();

    /** Test only: gives the stand-in account an Amazon Music subscription (false: none). */
    public static void setSubscription(boolean subscribed) {
        subscription = subscribed;
    }

    /** The playback event reports taken so far: "event/reason/elapsed path collector". */
    public static synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    @Implementation
    protected static void initNative(String small, String medium, String large, String xLarge, String cacheDir, ClassLoader loader, AmazonException e) {
    }

    @Implementation
    protected static void cleanupNative() {
    }

    @Implementation
    protected static boolean checkServerAvailabilityNative(AmazonException e) {
        return true;
    }

    @Implementation
    protected static boolean setMacAddressStringNative(String mac, AmazonException e) {
        return mac != null;
    }

    @Implementation
    protected static synchronized boolean setAccessTokenNative(String token, AmazonException e) {
        // Login with Amazon's access tokens begin with "Atza|".
        if (token == null || !token.startsWith("Atza|")) {
            e.setErrorEnum(AmazonErrorCode.PLAYFI_AMAZON_AUTHENTICATION_REQUIRED);
            return false;
        }
        accessToken = token;
        return true;
    }

    @Implementation
    protected static boolean setAcceptLanguageNative(String language, AmazonException e) {
        return true;
    }

    @Implementation
    protected static synchronized void logoutNative(AmazonException e) {
        accessToken = null;
    }

    @Implementation
    protected static void clearCacheNative() {
    }

    @Implementation
    protected static synchronized void postErrorNative(String path, AmazonException e) {
        if (!signedIn(e)) {
            return;
        }
        reports.add("post " + path);
    }

    @Implementation
    protected static synchronized BrowseSuperSet browseNative(String path, String title, String nextPage, AmazonException e) {
        if (!signedIn(e)) {
            return null;
        }
        BrowseSuperSet result = new BrowseSuperSet();
        JsonObject catalog = StandInMusicServer.catalog("amazon");
        if (!subscription) {
            result.setServerError(noSubscription(catalog));
            return result;
        }
        String node = path == null ? "" : path;
        JsonObject containers = catalog.getAsJsonObject("containers");
        if (catalog.getAsJsonObject("nodes").has(node)) {
            JsonObject root = catalog.getAsJsonObject("nodes").getAsJsonObject(node);
            List<ItemDescription> items = new ArrayList<>();
            for (JsonElement child : root.getAsJsonArray("items")) {
                items.add(containerItem(child.getAsString(), containers.getAsJsonObject(child.getAsString())));
            }
            result.setNodeDescripiotn(nodeDescription(summary(root.get("title").getAsString(), null, null), items));
        } else if (containers.has(node)) {
            JsonObject container = containers.getAsJsonObject(node);
            String name = container.get("title").getAsString();
            List<ItemDescription> items = new ArrayList<>();
            JsonArray tracks = container.getAsJsonArray("tracks");
            for (int i = 0; i < tracks.size(); i++) {
                ItemDescription item = new ItemDescription();
                TrackDefinition track = track(tracks.get(i).getAsString(), false);
                item.setItemLabel(track.getTitle());
                item.setSubTitle(track.getArtistName());
                item.setArtist(track.getArtist());
                item.setPlayable(playable("tracks/#" + name, i, node + "tracks/" + i, track));
                items.add(item);
            }
            result.setNodeDescripiotn(nodeDescription(summary(name, null, playable("tracks/#" + name, 0, node, null)), items));
        } else if (node.endsWith("tracks/") && containers.has(node.substring(0, node.length() - "tracks/".length()))) {
            JsonObject container = containers.getAsJsonObject(node.substring(0, node.length() - "tracks/".length()));
            String name = container.get("title").getAsString();
            boolean station = container.has("station");
            JsonArray tracks = container.getAsJsonArray("tracks");
            TrackInstance[] instances = new TrackInstance[tracks.size()];
            for (int i = 0; i < instances.length; i++) {
                String id = tracks.get(i).getAsString();
                instances[i] = new TrackInstance();
                instances[i].setTrackDefinition(track(id, station));
                instances[i].setPlaybackEventCollector("events/" + id);
            }
            TrackInstances list = new TrackInstances();
            list.setInstanceCount(instances.length);
            list.setInstanceList(instances);
            TrackContainerChunkDescription chunk = new TrackContainerChunkDescription();
            chunk.setTitle(name);
            chunk.setTrackInstances(list);
            chunk.setFirstTrackPointer(pointer("#" + name, 0));
            chunk.setLastTrackPointer(pointer("#" + name, -1));
            if (station) {
                // a station goes on: its next chunk is the same one again
                chunk.setNextTrackPointer(pointer("#" + name, 0));
            }
            result.setTrackChunkDesc(chunk);
        } else {
            e.setErrorEnum(AmazonErrorCode.AMAZON_REQ_ERROR_NOT_FIND);
            return null;
        }
        return result;
    }

    @Implementation
    protected static synchronized TrackRatingResponse doTrackRatingNative(int rating, String position, String timestamp, String ratingPath, AmazonException e) {
        if (!signedIn(e)) {
            return null;
        }
        String id = ratingPath == null || !ratingPath.contains("rate/") ? null : ratingPath.substring(ratingPath.indexOf("rate/") + "rate/".length());
        JsonObject tracks = StandInMusicServer.catalog("amazon").getAsJsonObject("tracks");
        if (id == null || !tracks.has(id) || rating < 0 || rating >= AmazonTrackRating.values().length) {
            e.setErrorEnum(AmazonErrorCode.PLAYFI_AMAZON_INVALID_PARAMS);
            return null;
        }
        AmazonTrackRating thumb = AmazonTrackRating.values()[rating];
        tracks.getAsJsonObject(id).addProperty("rating", thumb.getValue());
        TrackRatingResponse response = new TrackRatingResponse();
        response.setShouldSkip(thumb == AmazonTrackRating.THUMBS_DOWN);
        response.setMessage(thumb == AmazonTrackRating.NEUTRAL ? "Rating removed" : "Thanks for your rating");
        return response;
    }

    @Implementation
    protected static synchronized PlaybackEventReport playbackEventReportingNative(int eventType, String elapsedTime, String timestamp, int reason,
                                                                                   String path, String collector, String delay, AmazonException e) {
        if (!signedIn(e)) {
            return null;
        }
        reports.add(eventType + "/" + reason + "/" + elapsedTime + " " + path + " " + collector);
        PlaybackEventReport report = new PlaybackEventReport();
        report.setResponse(true);
        return report;
    }

    private static boolean signedIn(AmazonException e) {
        if (accessToken == null) {
            e.setErrorEnum(AmazonErrorCode.PLAYFI_AMAZON_AUTHENTICATION_REQUIRED);
            return false;
        }
        return true;
    }

    private static Error noSubscription(JsonObject catalog) {
        Error error = new Error();
        error.setErrorCode(AmazonErrorCode.AMAZON_REQ_ERROR_FORBIDDEN.ordinal());
        error.setBrief("Amazon Music");
        error.setErrorString("This account has no Amazon Music subscription.");
        ErrorOption subscribe = new ErrorOption();
        subscribe.setLabel("Subscribe");
        subscribe.setAction("www");
        subscribe.setUri(catalog.get("subscribeUrl").getAsString());
        ErrorOption cancel = new ErrorOption();
        cancel.setLabel("Cancel");
        cancel.setAction("");
        error.setOptions(new ErrorOption[]{subscribe, cancel});
        return error;
    }

    /** A root item: a playlist or album opens as a node and plays as a whole; a station only plays. */
    private static ItemDescription containerItem(String path, JsonObject container) {
        String name = container.get("title").getAsString();
        ItemDescription item = new ItemDescription();
        item.setItemLabel(name);
        item.setSubTitle(container.get("kind").getAsString());
        Playable playable = playable(path + "tracks/#" + name, 0, path, null);
        item.setPlayable(playable);
        if (!container.has("station")) {
            item.setNavigationNodeSummary(summary(name, path + "#" + name, playable));
        }
        return item;
    }

    private static NavigationNodeDescription nodeDescription(NavigationNodeSummary self, List<ItemDescription> items) {
        ItemDescriptions list = new ItemDescriptions();
        list.setItemDescCount(items.size());
        list.setItemsList(items.toArray(new ItemDescription[0]));
        NavigationNodeDescription description = new NavigationNodeDescription();
        description.setSelfSummary(self);
        description.setItems(list);
        return description;
    }

    private static NavigationNodeSummary summary(String title, String description, Playable playable) {
        NavigationNodeSummary summary = new NavigationNodeSummary();
        summary.setTitle(title);
        summary.setDescription(description);
        summary.setPlayable(playable);
        return summary;
    }

    private static Playable playable(String chunk, int index, String self, TrackDefinition track) {
        Playable playable = new Playable();
        playable.setNaturalTrackPointer(pointer(chunk, index));
        playable.setSelf(self);
        playable.setTrackDefinition(track);
        return playable;
    }

    private static TrackPointer pointer(String chunk, int index) {
        TrackPointer pointer = new TrackPointer();
        pointer.setChunk(chunk);
        pointer.setIndexWithinChunk(index);
        return pointer;
    }

    private static TrackDefinition track(String id, boolean rateable) {
        JsonObject entry = StandInMusicServer.catalog("amazon").getAsJsonObject("tracks").getAsJsonObject(id);
        TrackDefinition track = new TrackDefinition();
        track.setTrackTag(id);
        track.setTitle(entry.get("title").getAsString());
        Artist artist = new Artist();
        artist.setArtistName(entry.get("artist").getAsString());
        track.setArtist(artist);
        Album album = new Album();
        album.setAlbumName(entry.get("album").getAsString());
        track.setAlbum(album);
        track.setDuration(entry.get("duration").getAsInt());
        try {
            track.setAudioUri(entry.has("seconds") ? StandInMusicServer.start().audioUrl(id, entry.get("seconds").getAsInt())
                    : StandInMusicServer.start().audioUrl(id));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        track.setAudioContentType("audio/wav");
        if (entry.has("expires")) {
            track.setAudioExpires(entry.get("expires").getAsString());
        }
        track.setThumbRating(entry.has("rating") ? entry.get("rating").getAsString() : AmazonTrackRating.NEUTRAL.getValue());
        if (rateable) {
            track.setRatingUri("rate/" + id);
        }
        return track;
    }
}
