package com.solrovia.playfi.sdk.vtuner;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The vTuner directory client: reads a directory answer (XML, a ListOfItems of Item elements) over
 * HTTP and turns each item into its object by its ItemType: Previous (Playlist2), Dir
 * (BrowseRequest), Search (SearchUrls), Station (Track2), ShowOnDemand (Podcast), ShowEpisode
 * (PodcastInfo), Display (Profile) and Message (its text, a String: an informational message such as
 * an empty folder's).
 */
class ChannelInfo {

    /**
     * The directory's base URL, from the setting playfi.vtuner.url.
     */
    String fetchBaseUrl(VtunerConfig config) {
        return System.getProperty("playfi.vtuner.url", "http://partner.vtuner.example/setupapp/playfi/asp/BrowseXML/");
    }

    /**
     * Fills the list with the top level of the directory.
     */
    void populate(VtunerConfig config, Vector<Object> list) throws VtunerException {
        URL url = VtunerApi.convertToUrl(config.getRootUrl() + config.getQueryString().replaceFirst("&", "?"));
        populate(url, url, list);
    }

    /**
     * Fills the list with the items read from the URL, or from the alternative when the URL can't
     * be read. Neither readable: VTUNER_SERVER_NOT_REACHABLE.
     */
    void populate(URL url, URL alternative, Vector<Object> list) throws VtunerException {
        String text = null;
        try {
            text = fetchText(url);
        } catch (IOException e) {
            try {
                text = fetchText(alternative);
            } catch (IOException e2) {
                throw new VtunerException(VtunerError.VTUNER_SERVER_NOT_REACHABLE);
            }
        }
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(text));
            Map<String, String> item = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if (tag.equals("Item")) {
                        item = new HashMap<>();
                    }
                } else if (event == XmlPullParser.TEXT && item != null && tag != null) {
                    item.put(tag, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if (parser.getName().equals("Item") && item != null) {
                        Object object = toObject(item);
                        if (object != null) {
                            list.add(object);
                        }
                        item = null;
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            VtunerLog.error("sdk.vtunersdk", "ChannelInfo - unreadable answer from " + url + ": " + e);
            throw new VtunerException(VtunerError.UNKNOWN_ERROR);
        }
    }

    private static Object toObject(Map<String, String> item) {
        String type = item.get("ItemType");
        if (type == null) {
            return null;
        }
        switch (type) {
            case "Previous":
                return new Playlist2(item);
            case "Dir":
                return new BrowseRequest(item);
            case "Search":
                return new SearchUrls(item);
            case "Station":
                return new Track2(item);
            case "ShowOnDemand":
                return new Podcast(item);
            case "ShowEpisode":
                return new PodcastInfo(item);
            case "Display":
                return new Profile(item);
            case "Message":
                return item.get("Message");
            default:
                return null;
        }
    }

    /**
     * The body of a GET of the URL as text.
     */
    String fetchText(URL url) throws IOException {
        if (url == null) {
            throw new IOException("no URL");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
