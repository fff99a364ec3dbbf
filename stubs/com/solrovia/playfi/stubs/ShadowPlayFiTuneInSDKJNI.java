/*
 * Answers the shadowed TuneIn calls from the catalog JSON, and reports a failure by setting an
 * error code on the passed TuneInException and returning null. Lookups by id go through find,
 * which scans categories, stations and podcasts in that order and then, through podcastOf, the
 * episodes of whichever podcast holds the id. Replies are built with child, item and header: a
 * Station or Topic child gets a Play action, any other type gets a Browse action to its own id,
 * and every child gets a Profile action to that id. moreNative reuses browseNative and returns the
 * children of its single item. getMediaEndPointNative turns away entries that have children or
 * episodes, and asks StandInMusicServer for an audioUrl when the id is an episode and a liveUrl
 * otherwise.
 */
package com.solrovia.playfi.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrovia.playfi.sdk.tunein.Actions;
import com.solrovia.playfi.sdk.tunein.Behaviors;
import com.solrovia.playfi.sdk.tunein.Browse;
import com.solrovia.playfi.sdk.tunein.BrowseDataSet;
import com.solrovia.playfi.sdk.tunein.Child;
import com.solrovia.playfi.sdk.tunein.Contents;
import com.solrovia.playfi.sdk.tunein.DefaultBehavior;
import com.solrovia.playfi.sdk.tunein.Header;
import com.solrovia.playfi.sdk.tunein.Item;
import com.solrovia.playfi.sdk.tunein.MediaEndPoint;
import com.solrovia.playfi.sdk.tunein.MediaEndPointDataSet;
import com.solrovia.playfi.sdk.tunein.MoreDataSet;
import com.solrovia.playfi.sdk.tunein.NowPlayingDataSet;
import com.solrovia.playfi.sdk.tunein.Pivots;
import com.solrovia.playfi.sdk.tunein.Play;
import com.solrovia.playfi.sdk.tunein.Primary;
import com.solrovia.playfi.sdk.tunein.Profile;
import com.solrovia.playfi.sdk.tunein.ProfileDataSet;
import com.solrovia.playfi.sdk.tunein.SearchDataSet;
import com.solrovia.playfi.sdk.tunein.Secondary;
import com.solrovia.playfi.sdk.tunein.Trigger;
import com.solrovia.playfi.sdk.tunein.TuneInErrorCode;
import com.solrovia.playfi.sdk.tunein.TuneInException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Robolectric shadow for com.solrovia.playfi.sdk.tunein.PlayFiTuneInSDKJNI, whose native library
 * (libplayfitunein, the TuneIn web API client) can't be had. It answers from the TuneIn catalog
 * (catalog/tunein.json): the root ("") lists the categories, a category lists its stations and
 * podcasts, a podcast its episodes; search filters stations (and, with podcasts, podcasts too) by title; an item's media
 * end point plays its tone on StandInMusicServer: an episode's for a few seconds, a station's live, until it is stopped. An unknown guide id answers 404. Reports are
 * accepted and ignored.
 */
@Implements(className = "com.solrovia.playfi.sdk.tunein.PlayFiTuneInSDKJNI")
public class ShadowPlayFiTuneInSDKJNI {

    @Implementation
    protected static void initializeNative(String key, String serial, String deviceId, String userAgent, TuneInException error) {
    }

    @Implementation
    protected static int getStreamStatusReportNative(String userAgent, String guide, String stream, long bitrate,
                                                     String contentUrl, boolean isLive, String playMode, TuneInException error) {
        return 0;
    }

    @Implementation
    protected static int listeningReportNative(String guide, Trigger trigger, int duration, String contentUrl,
                                               long sessionDuration, String phaseTiming, TuneInException error) {
        return 0;
    }

    @Implementation
    protected static BrowseDataSet browseNative(String url, TuneInException error) {
        List<Child> children = new ArrayList<>();
        String title;
        if (url == null || url.isEmpty()) {
            title = "TuneIn";
            for (JsonElement category : catalog().getAsJsonArray("categories")) {
                children.add(child(category.getAsJsonObject(), "Link", null));
            }
        } else {
            JsonObject node = find(url);
            if (node == null) {
                error.setTuneInErrorEnum(TuneInErrorCode.PLAYFI_TUNEIN_REQ_ERROR_NOT_FIND);
                return null;
            }
            title = node.get("title").getAsString();
            if (node.has("children")) {
                for (JsonElement id : node.getAsJsonArray("children")) {
                    JsonObject entry = find(id.getAsString());
                    children.add(child(entry, entry.has("episodes") ? "Program" : "Station", null));
                }
            } else if (node.has("episodes")) {
                for (JsonElement episode : node.getAsJsonArray("episodes")) {
                    children.add(child(episode.getAsJsonObject(), "Topic", node));
                }
            } else {
                children.add(child(node, "Station", null));
            }
        }
        BrowseDataSet dataSet = new BrowseDataSet();
        dataSet.setHeader(header(title, null));
        dataSet.setItems(new Item[]{item(title, children)});
        dataSet.setItemsCount(1);
        return dataSet;
    }

    @Implementation
    protected static SearchDataSet searchNative(String query, boolean podcastSearch, TuneInException error) {
        SearchDataSet dataSet = new SearchDataSet();
        dataSet.setHeader(header(query, null));
        dataSet.setItems(podcastSearch
                ? new Item[]{found(query, "stations", "Station"), found(query, "podcasts", "Program")}
                : new Item[]{found(query, "stations", "Station")});
        return dataSet;
    }

    /** The section of the catalog's stations or podcasts whose titles hold the query. */
    private static Item found(String query, String section, String type) {
        String words = query == null ? "" : query.toLowerCase(Locale.US);
        List<Child> children = new ArrayList<>();
        for (JsonElement element : catalog().getAsJsonArray(section)) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("title").getAsString().toLowerCase(Locale.US).contains(words)) {
                children.add(child(entry, type, null));
            }
        }
        return item("Station".equals(type) ? "Stations" : "Podcasts", children);
    }

    @Implementation
    protected static ProfileDataSet getProfileNative(String target, String guide, TuneInException error) {
        JsonObject node = find(target);
        if (node == null) {
            error.setTuneInErrorEnum(TuneInErrorCode.PLAYFI_TUNEIN_REQ_ERROR_NOT_FIND);
            return null;
        }
        ProfileDataSet profile = new ProfileDataSet();
        profile.setGuideId(target);
        profile.setTitle(node.get("title").getAsString());
        profile.setHeader(header(node.get("title").getAsString(), text(node, "subtitle")));
        Contents contents = new Contents();
        contents.setUrl(target);
        Pivots pivots = new Pivots();
        pivots.setContents(contents);
        profile.setPivots(pivots);
        return profile;
    }

    @Implementation
    protected static MoreDataSet moreNative(String target, TuneInException error) {
        BrowseDataSet browse = browseNative(target, error);
        if (browse == null) {
            return null;
        }
        MoreDataSet more = new MoreDataSet();
        more.setChilds(browse.getItems()[0].getChilds());
        more.setChildCount(browse.getItems()[0].getChildCount());
        return more;
    }

    @Implementation
    protected static NowPlayingDataSet getNowPlayingNative(String target, TuneInException error) {
        JsonObject node = find(target);
        if (node == null) {
            error.setTuneInErrorEnum(TuneInErrorCode.PLAYFI_TUNEIN_REQ_ERROR_NOT_FIND);
            return null;
        }
        NowPlayingDataSet nowPlaying = new NowPlayingDataSet();
        JsonObject podcast = podcastOf(target);
        JsonObject station = podcast != null ? podcast : node;
        Primary primary = new Primary();
        primary.setGuideId(text(station, "id"));
        primary.setTitle(text(station, "title"));
        primary.setSubtitle(text(station, "subtitle"));
        nowPlaying.setPrimary(primary);
        if (podcast != null) {
            Secondary secondary = new Secondary();
            secondary.setGuideId(target);
            secondary.setTitle(text(node, "title"));
            nowPlaying.setSecondary(secondary);
        }
        nowPlaying.setHeader(header(text(station, "title"), text(node, "title")));
        nowPlaying.setToken("token-" + target);
        return nowPlaying;
    }

    @Implementation
    protected static MediaEndPointDataSet getMediaEndPointNative(String target, TuneInException error) {
        JsonObject node = find(target);
        if (node == null || node.has("children") || node.has("episodes")) {
            error.setTuneInErrorEnum(TuneInErrorCode.PLAYFI_TUNEIN_REQ_ERROR_NOT_FIND);
            return null;
        }
        Play play = new Play();
        play.setCanPlay(true);
        play.setGuideId(target);
        try {
            StandInMusicServer server = StandInMusicServer.start();
            play.setPlayUrl(podcastOf(target) != null ? server.audioUrl("tunein-" + target) : server.liveUrl("tunein-" + target));
        } catch (IOException e) {
            error.setTuneInErrorEnum(TuneInErrorCode.CURL_COULDNT_CONNECT);
            return null;
        }
        Actions actions = new Actions();
        actions.setPlay(play);
        MediaEndPoint endPoint = new MediaEndPoint();
        endPoint.setGuideId(target);
        endPoint.setTitle(text(node, "title"));
        endPoint.setActions(actions);
        MediaEndPointDataSet dataSet = new MediaEndPointDataSet();
        dataSet.setMediaEndPoints(new MediaEndPoint[]{endPoint});
        dataSet.setMediaEndPointCount(1);
        return dataSet;
    }

    private static JsonObject catalog() {
        return StandInMusicServer.catalog("tunein");
    }

    /** A category, station, podcast or episode by its id. */
    private static JsonObject find(String id) {
        for (String list : new String[]{"categories", "stations", "podcasts"}) {
            for (JsonElement element : catalog().getAsJsonArray(list)) {
                JsonObject entry = element.getAsJsonObject();
                if (entry.get("id").getAsString().equals(id)) {
                    return entry;
                }
            }
        }
        JsonObject podcast = podcastOf(id);
        if (podcast != null) {
            for (JsonElement episode : podcast.getAsJsonArray("episodes")) {
                if (episode.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return episode.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** The podcast an episode id belongs to, null for any other id. */
    private static JsonObject podcastOf(String id) {
        for (JsonElement element : catalog().getAsJsonArray("podcasts")) {
            JsonArray episodes = element.getAsJsonObject().getAsJsonArray("episodes");
            for (JsonElement episode : episodes) {
                if (episode.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return element.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static Child child(JsonObject entry, String type, JsonObject podcast) {
        Child child = new Child();
        String id = entry.get("id").getAsString();
        child.setGuideId(id);
        child.setType(type);
        child.setTitle(entry.get("title").getAsString());
        child.setSubtitle(podcast != null ? text(podcast, "title") : text(entry, "subtitle"));
        Actions actions = new Actions();
        String action;
        if (type.equals("Station") || type.equals("Topic")) {
            Play play = new Play();
            play.setCanPlay(true);
            play.setGuideId(id);
            actions.setPlay(play);
            action = "Play";
        } else {
            Browse browse = new Browse();
            browse.setCanBrowse(true);
            browse.setUrl(id);
            actions.setBrowse(browse);
            action = "Browse";
        }
        Profile profile = new Profile();
        profile.setUrl(id);
        actions.setProfile(profile);
        child.setActions(actions);
        DefaultBehavior behavior = new DefaultBehavior();
        behavior.setActionName(action);
        Behaviors behaviors = new Behaviors();
        behaviors.setDefaultBehavior(behavior);
        child.setBehaviors(behaviors);
        return child;
    }

    private static Item item(String title, List<Child> children) {
        Item item = new Item();
        item.setTitle(title);
        item.setType("Container");
        item.setChilds(children.toArray(new Child[0]));
        item.setChildCount(children.size());
        return item;
    }

    private static Header header(String title, String subtitle) {
        Header header = new Header();
        header.setTitle(title);
        header.setSubtitle(subtitle);
        return header;
    }

    private static String text(JsonObject entry, String name) {
        return entry.has(name) ? entry.get(name).getAsString() : null;
    }
}
