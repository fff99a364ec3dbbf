/*
 * Stand-in for the native UPnP/DLNA bridge (SSDP discovery and ContentDirectory browse, not to be
 * had here). A search "finds" the media servers of the catalog
 * stubs/com/solrovia/playfi/stubs/catalog/dlna.json after a short discovery; a chosen server is
 * browsed container by container (sub-containers first, then tracks, paged by start and count),
 * and each track streams from StandInMusicServer. A server or container the catalog doesn't
 * hold is refused with the code's errors.
 */
package com.solrovia.playfi.sdk.dlna;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrovia.playfi.stubs.StandInMusicServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class NativeBridge {

    private static final long DISCOVERY_MS = 300;

    private String address;
    private long discoveryEnd = -1;
    private JsonObject server;
    private int browsedUpdateId;

    boolean initialize(ClassLoader classLoader, String ipAddress) {
        address = ipAddress;
        return ipAddress != null;
    }

    boolean searchMediaServer() {
        if (address == null) {
            return false;
        }
        discoveryEnd = System.currentTimeMillis() + DISCOVERY_MS;
        return true;
    }

    boolean isDiscoveryRunning() {
        return System.currentTimeMillis() < discoveryEnd;
    }

    /** The servers that answered the search: none before a search or while it runs. */
    ArrayList<MediaServer> getMediaServerList() {
        ArrayList<MediaServer> servers = new ArrayList<>();
        if (discoveryEnd < 0 || isDiscoveryRunning()) {
            return servers;
        }
        int port = 8200;
        for (JsonElement element : servers()) {
            JsonObject entry = element.getAsJsonObject();
            String udn = entry.get("udn").getAsString();
            servers.add(new MediaServer(entry.get("name").getAsString(), udn, "urn:upnp-org:serviceId:ContentDirectory",
                    "urn:schemas-upnp-org:device:MediaServer:1", "urn:schemas-upnp-org:service:ContentDirectory:1",
                    new String[]{"http://127.0.0.1:" + port + "/" + udn + "/description.xml"}, 2, port++, "127.0.0.1"));
        }
        return servers;
    }

    void setMediaServer(String name, String udn, String sid, String type, String uri, String uri1, String uri2,
                        String serviceType, int sinFamily, int sinPort, String sAddress) {
        for (JsonElement element : servers()) {
            if (element.getAsJsonObject().get("udn").getAsString().equals(udn)) {
                server = element.getAsJsonObject();
                browsedUpdateId = updateId();
                return;
            }
        }
        throw new DlnaException(DlnaErrorCode.PLAYFI_SERVER_SELECTION_FAILED);
    }

    BrowseContentSuperSet browse(String containerId, int start, int count) {
        if (server == null) {
            throw new DlnaException(DlnaErrorCode.PLAYFI_SERVER_CONNECTING_FAILED);
        }
        BrowseContentSuperSet result = new BrowseContentSuperSet();
        JsonObject container = server.getAsJsonObject("containers").getAsJsonObject(containerId);
        if (container == null) {
            result.setResponseError(BrowseResult.BROWSE_REQUEST_FAILED);
            return result;
        }
        browsedUpdateId = updateId();
        List<BrowseContentId> containers = new ArrayList<>();
        List<ItemId> items = new ArrayList<>();
        JsonArray children = container.has("containers") ? container.getAsJsonArray("containers") : new JsonArray();
        JsonArray tracks = container.has("items") ? container.getAsJsonArray("items") : new JsonArray();
        // Unlike a UPnP ContentDirectory Browse, where a RequestedCount of 0 asks for every entry,
        // a count of 0 here makes end equal start, so no entries come back while TotalMatch still
        // counts them all.
        int end = Math.min(start + count, children.size() + tracks.size());
        for (int i = start; i < end; i++) {
            if (i < children.size()) {
                JsonObject child = children.get(i).getAsJsonObject();
                containers.add(new BrowseContentId(child.get("id").getAsString(), child.get("title").getAsString(), null,
                        child.has("album") && child.get("album").getAsBoolean() ? ItemClassType.ALBUM : ItemClassType.FOLDER));
            } else {
                JsonObject track = tracks.get(i - children.size()).getAsJsonObject();
                String id = track.get("id").getAsString();
                items.add(new ItemId(id, track.get("title").getAsString(), track.get("artist").getAsString(),
                        track.get("album").getAsString(), server().audioUrl("dlna" + id), null));
            }
        }
        BrowseResponse response = new BrowseResponse();
        response.setContentIds(containers.toArray(new BrowseContentId[0]));
        response.setItemIds(items.toArray(new ItemId[0]));
        response.setMaxContentIds(children.size());
        response.setMaxItemIds(tracks.size());
        response.setWhichContentId(containerId);
        response.setNumberReturn(containers.size() + items.size());
        response.setMaxNumberIds(count);
        response.setTotalMatch(children.size() + tracks.size());
        result.setBrowseResponse(response);
        result.setResponseError(tracks.size() == 0 && children.size() == 0 ? BrowseResult.NO_AUDIO_FOUND : BrowseResult.SUCCESS);
        return result;
    }

    /** Whether the chosen server's content (its update id) changed since it was last browsed. */
    boolean isContentModified() {
        return server != null && updateId() != browsedUpdateId;
    }

    void shutdown() {
        discoveryEnd = -1;
        server = null;
    }

    private int updateId() {
        return server.has("updateId") ? server.get("updateId").getAsInt() : 0;
    }

    private static JsonArray servers() {
        return StandInMusicServer.catalog("dlna").getAsJsonArray("servers");
    }

    private static StandInMusicServer server() {
        try {
            return StandInMusicServer.start();
        } catch (IOException e) {
            throw new DlnaException(DlnaErrorCode.PLAYFI_BROWSER_ERROR);
        }
    }
}
