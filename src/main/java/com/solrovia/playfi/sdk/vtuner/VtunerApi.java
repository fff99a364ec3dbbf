/*
 * Builds request URLs for the vTuner directory and turns the parsed replies into lists or single
 * items. Most fetches go through fetchWithFallback. It appends the config's query string to a
 * primary and a fallback URL, optionally inserts search words, and hands both URLs to
 * ChannelInfo.populate. In a non-empty list result, the first slot holds the leading Playlist2 or
 * null, followed by the remaining items. When an expected result is empty, isNetworkAvailable
 * decides between an unknown network error and a connection timeout. handleError folds network
 * errors into CONNECTION_TIMEOUT and reports them.
 */
package com.solrovia.playfi.sdk.vtuner;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The class which internally loads Vtuner directory data such as categories, stations, podcasts
 * and profiles.
 */
class VtunerApi {

    protected static URL convertToUrl(String url) {
        URL newUrl = null;
        try {
            url = URLDecoder.decode(url, "UTF-8");
            URL u = new URL(url);
            URI uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef());
            VtunerLog.debug("sdk.vtunersdk", "VtunerAPI -  convertToURL() " + uri.toString());
            newUrl = uri.toURL();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return newUrl;
    }

    protected static boolean isNetworkAvailable() {
        boolean isNetworkAvailable = false;
        HttpURLConnection urlc = null;
        try {
            // The probe target can be overridden with the playfi.vtuner.url system property.
            URL url = new URL(System.getProperty("playfi.vtuner.url", "http://partner.vtuner.example"));
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestProperty("Connection", "close");
            // The 1.5 s limits keep the probe short. Only a successful connect counts as network
            // available; any exception means not available.
            urlc.setConnectTimeout(1500);
            urlc.setReadTimeout(1500);
            urlc.connect();
            isNetworkAvailable = true;
        } catch (Exception e) {
            // Treated as no network
        } finally {
            if (urlc != null) {
                urlc.disconnect();
            }
        }

        return isNetworkAvailable;
    }

    @SneakyThrows
    protected static List<Object> fetchAll(VtunerConfig config) {
        Vector<Object> categoryList = new Vector<Object>();

        try {
            config.setBaseUrl(new ChannelInfo().fetchBaseUrl(config));
            new ChannelInfo().populate(config, categoryList);

            List<Object> list = new ArrayList<Object>();
            if (categoryList.size() != 0) {
                try {
                    // The cast only checks the type. If the first item is not a Playlist2, the
                    // ClassCastException leaves it in place and null fills slot 0, so [Track2 t,
                    // x] becomes [null, t, x].
                    Playlist2 firstCategory = (Playlist2)categoryList.elementAt(0);
                    list.add(categoryList.remove(0));
                }
                catch (Exception e) {
                    list.add(null);
                }
                for (int i = 0; i < categoryList.size(); ++i) {
                    list.add(categoryList.elementAt(i));
                }

            } else {
                // An empty list is an error. A reachable probe target gives
                // UNKNOWN_NETWORK_EXCEPTION; otherwise it is reported as a timeout.
                if (isNetworkAvailable()) {
                    throw new VtunerException(VtunerError.UNKNOWN_NETWORK_EXCEPTION);
                } else {
                    throw new VtunerException(VtunerError.CONNECTION_TIMEOUT);
                }
            }
            return list;
        }
        catch (VtunerException e) {
            throw e;
        }
    }

    private static List<Object> fetchWithFallback(VtunerConfig config, String url1, String url2, String keywords) throws VtunerException {
        Vector<Object> list = new Vector<Object>();
        String query = config.getQueryString();
        // URLs ending in asp get the first & in the query turned into ?, so &a=1&b=2 becomes
        // ?a=1&b=2 and starts the query part.
        if (url1.endsWith("asp")) {
            query = query.replaceFirst("&", "?");
        } else if (url1.endsWith("%")) {
            int offset = url1.lastIndexOf("%");
            url1 = new StringBuilder(url1).replace(offset, offset +1, "%25").toString();
        }
        String query2 = config.getQueryString();
        if (url2.endsWith("asp")) {
            query2 = query2.replaceFirst("&", "?");
        } else if (url2.endsWith("%")) {
            int offset = url2.lastIndexOf("%");
            url2 = new StringBuilder(url2).replace(offset, offset +1, "%25").toString();
        }

        URL selectedURL = null;
        URL alternativeURL = null;
        try {
            url1 = url1 + query;
            url2 = url2 + query2;
            selectedURL = convertToUrl(url1);
            alternativeURL = convertToUrl(url2);
            // Both URLs must contain &search=. The keywords go right after its last occurrence,
            // URL-encoded and then XML-escaped, so rock & roll is inserted as rock+%26+roll.
            if (keywords != null) {
                String urlSTR = selectedURL.toString();
                int offset = urlSTR.lastIndexOf("&search=") + "&search=".length();
                urlSTR = new StringBuilder(urlSTR).insert(offset, StringEscapeUtils.escapeXml10(URLEncoder.encode(keywords, "UTF-8"))).toString();
                selectedURL = new URL(urlSTR);
                VtunerLog.info("sdk.vtunersdk", "VtunerAPI - primaryURL: "+ selectedURL);

                urlSTR = alternativeURL.toString();
                offset = urlSTR.lastIndexOf("&search=") + "&search=".length();
                urlSTR = new StringBuilder(urlSTR).insert(offset, StringEscapeUtils.escapeXml10(URLEncoder.encode(keywords, "UTF-8"))).toString();
                alternativeURL = new URL(urlSTR);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in building the URLs, including a null URL from convertToUrl, becomes
            // UNKNOWN_ERROR.
            throw new VtunerException(VtunerError.UNKNOWN_ERROR);
        }

        ChannelInfo ci = new ChannelInfo();
        List<Object> list2 = new ArrayList<Object>();
        try {
            // populate receives both URLs and fills list; the first-slot reordering below matches
            // fetchAll.
            ci.populate(selectedURL, alternativeURL, list);
            if (list.size() != 0) {
                try {
                    Playlist2 firstCategory = (Playlist2)list.elementAt(0);
                    list2.add(list.remove(0));
                }
                catch (Exception e) {
                    list2.add(null);
                }

                for (Object o: list) {
                    list2.add(o);
                }
            } else if (keywords == null){
                if (isNetworkAvailable()) {
                    throw new VtunerException(VtunerError.UNKNOWN_NETWORK_EXCEPTION);
                } else {
                    throw new VtunerException(VtunerError.CONNECTION_TIMEOUT);
                }
            }
        } catch (VtunerException e) {
            // For searches, an unreachable server is swallowed and the still-empty list2 is
            // returned. Every other error is first normalized and reported by handleError, then
            // rethrown.
            if (keywords != null && e.getError() != null && e.getError() == VtunerError.VTUNER_SERVER_NOT_REACHABLE) {
                ; // Do not exit here, we get empty results
            } else {
                handleError(e);
                throw e;
            }
        }
        return list2;
    }

    protected static List<Object> fetchItems(VtunerConfig url, BrowseRequest station) throws VtunerException {
        return fetchWithFallback(url,station.getUrl(), station.getFallbackUrl(), null);
    }

    protected static List<Object> fetchItems(VtunerConfig url, Playlist2 category)  throws VtunerException {
        return fetchWithFallback(url, category.getUrl(), category.getFallbackUrl(), null);
    }

    protected static List<Object> fetchItems(VtunerConfig url, Podcast category)  throws VtunerException {
        return fetchWithFallback(url, category.getUrl(), category.getFallbackUrl(), null);
    }

    protected static Track2 fetchStreamItem(VtunerConfig url, Track2 station) throws VtunerException {
        Track2 station2 = null;
        // The station id is appended to both base URLs. The loop keeps the last Track2 in the
        // reply, and a reply without one throws.
        List<Object> list = fetchWithFallback(url, url.getStationUrl() + station.getId(),
                url.getStationFallbackUrl()	+ station.getId(), null);
        for (Object o: list) {
            station2 = o instanceof Track2?(Track2)o:station2;
        }
        if (station2 == null) {
            if (isNetworkAvailable()) {
                throw new VtunerException(VtunerError.UNKNOWN_NETWORK_EXCEPTION);
            } else {
                throw new VtunerException(VtunerError.CONNECTION_TIMEOUT);
            }
        }
        return station2;
    }

    protected static Profile fetchProfile(VtunerConfig url, Track2 station) throws VtunerException {
        Profile channel2 = null;
        // The id is followed by X and the config's GMT offset as devicegmtoff. Unlike the other
        // single-item fetches, a reply with no Profile yields null rather than an exception.
        List<Object> list = fetchWithFallback(url, url.getProfileUrl() + station.getId()
                + "X&devicegmtoff=" + url.getGmtOffset(), url.getProfileFallbackUrl() + station.getId()  + "X&devicegmtoff=" + url.getGmtOffset(), null);
        for (Object o : list) {
            VtunerLog.debug("sdk.vtunersdk", "vtunerSDK: " + o);
            if (o instanceof Profile) {
                channel2 = (Profile) o;
                VtunerLog.debug("sdk.vtunersdk", "vtunerSDK: " + channel2.getName());
            }
        }
        return channel2;
    }

    protected static Podcast fetchCategory(VtunerConfig url, Podcast category) throws VtunerException {
        Podcast c2 = null;
        List<Object> list = fetchWithFallback(url, url.getPodcastUrl() + category.getId(),
                url.getPodcastFallbackUrl() + category.getId(), null);
        // Keeps the last Podcast found in the reply.
        for (Object o : list) {
            c2 = o instanceof Podcast? (Podcast)o:c2;
        }
        if (c2 == null) {
            if (isNetworkAvailable()) {
                throw new VtunerException(VtunerError.UNKNOWN_NETWORK_EXCEPTION);
            } else {
                throw new VtunerException(VtunerError.CONNECTION_TIMEOUT);
            }
        }
        return c2;
    }

    /**
     * Returns the text ChannelInfo.fetchText gives for the URL plus the config's query string. If
     * conversion fails, primaryURL stays null and is still passed on.
     */
    @SneakyThrows
    protected static String fetchString(VtunerConfig url, String urlString) {
        URL primaryURL = null;
        try {

            String query = url.getQueryString();
            urlString = urlString + query;
            primaryURL = convertToUrl(urlString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ChannelInfo ci = new ChannelInfo();
        return ci.fetchText(primaryURL);
    }

    protected static List<Object> fetchSearch(VtunerConfig url, SearchUrls searchUrls, String searchTerms, boolean isAudioAd) throws VtunerException {
        String url1 = searchUrls.getUrl();
        String url2 = searchUrls.getFallbackUrl();

        // Audio-ad searches switch sSearchtype=2 to sSearchtype=1 in both URLs. The empty &search=
        // is where fetchWithFallback inserts the terms, and the window asks for items 1 to 100.
        if (isAudioAd) {
            url1 = url1.replace("sSearchtype=2", "sSearchtype=1");
            url2 = url2.replace("sSearchtype=2", "sSearchtype=1");
        }
        return fetchWithFallback(url, url1 + "&search=&startitems=1&enditems=100", url2 + "&search=&startitems=1&enditems=100",
                searchTerms);
    }

    protected static List<Object> fetchSearchLimited(VtunerConfig url, SearchUrls searchUrls, String searchTerms, boolean isAudioAd) throws VtunerException {
        String url1 = searchUrls.getUrl();
        String url2 = searchUrls.getFallbackUrl();

        if (isAudioAd) {
            url1 = url1.replace("sSearchtype=2", "sSearchtype=1");
            url2 = url2.replace("sSearchtype=2", "sSearchtype=1");
        }
        // Same as fetchSearch, except the window is items 1 to 6.
        return fetchWithFallback(url, url1 + "&search=&startitems=1&enditems=6", url2 + "&search=&startitems=1&enditems=6",
                searchTerms);
    }

    private static void handleError(VtunerException e) {
        if (e.getError() == null) {
            return;
        }
        // The four network-type errors are rewritten on the exception itself, so the caller
        // rethrows CONNECTION_TIMEOUT. They are reported once with the current playback device;
        // any other error passes through unchanged.
        switch (e.getError()) {
            case HOST_IS_UNIDENTIFIED:
            case CONNECTION_TIMEOUT:
            case VTUNER_SERVER_NOT_REACHABLE:
            case UNKNOWN_NETWORK_EXCEPTION:
                e.setError(VtunerError.CONNECTION_TIMEOUT);
                SpeakerEnums.ZoneLayout zoneLayout = VtunerManager.getInstance().getPlaybackDevice();
                ErrorReporter.getInstance().report(VtunerError.CONNECTION_TIMEOUT, zoneLayout);
                break;
            default:
                break;
        }
    }
}
