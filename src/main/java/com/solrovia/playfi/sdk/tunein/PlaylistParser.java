package com.solrovia.playfi.sdk.tunein;

import org.apache.http.conn.ConnectTimeoutException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to identify the type of a stream URL and to parse the playback URLs out of it. The type is taken from
 * the Content-Type header of the HTTP response (M3U, PLS, WAX, ASF, HLS or DASH). The playback URLs are parsed from
 * M3U playlists, Shoutcast PLS playlists, ASF reference playlists and WAX playlists.
 */
class PlaylistParser {

    /**
     * Written by detectPlaylistType on every followed 301/302, so it holds the last Location seen.
     * parsePlaylist clears it before each detection and reads it when the type is 7.
     */
    private static String redirectUrl;

    /**
     * Types 1 to 4 return whatever the parser finds, which is empty when the body is unrecognised,
     * too large or unreadable. HLS, DASH, unknown, -1 and mms return the given URL itself as the
     * single entry.
     */
    static ArrayList<String> parsePlaylist(String playlistUrl) {
        ArrayList<String> playbackUrls = new ArrayList<String>();
        // Cleared first so a Location left from an earlier call cannot be returned for this URL.
        redirectUrl = "";
        int type = detectPlaylistType(playlistUrl);
        // 1 M3U, 2 PLS, 4 WAX and 3 ASF playlists are downloaded and parsed; 7 means the URL was redirected
        if (type == 1
                || type == 2
                || type == 4
                || type == 3) {
            playbackUrls = parsePlaylistByType(playlistUrl, type);
        } else if ((type == 7) && StringUtils.isNotBlank(redirectUrl)) {
            playbackUrls.add(redirectUrl);
        } else {
            playbackUrls.add(playlistUrl);
        }
        return playbackUrls;
    }

    /**
     * This method will try TYPE identification of the URL stream. It will try to check if the HTTP request for the URL
     * succeeds or fails, following at most three redirects.
     * 
     * @param playlistUrl
     *            - URL to test
     * @return Playlist type taken from the Content-Type header of a successful response: 1 M3U, 2 PLS, 3 ASF, 4 WAX,
     *         5 HLS, 6 DASH. Otherwise 7 if the URL was redirected, -1 on a time out or socket error and 0 in all
     *         other cases (also for URLs starting with mms).
     * 
     */
    private static int detectPlaylistType(String playlistUrl) {
        int status = 0;
        final int MAX = 3;
        int depth = MAX;
        HttpURLConnection httpConnection = null;
        boolean isRedirected = false;
        boolean timeoutFlag = false;
        try {
            // mms URLs are not fetched over HTTP and report 0. A null URL passes this check, fails
            // on startsWith below and ends in the generic catch, which also gives 0.
            if (playlistUrl != null && playlistUrl.startsWith("mms")) {
                status = 0;
                return status;
            }
            if (playlistUrl.startsWith("https://")) {
                httpConnection = openHttpsConnection(playlistUrl);
            } else {
                httpConnection = openHttpConnection(playlistUrl);
            }
            // This LOOP is used to do a maximum of MAX number of redirects to
            // the server while requesting the playlist.
            // the server will respond either with data or with other URL to which it redirects
            do {
                if (((httpConnection.getResponseCode() == 301) || (httpConnection.getResponseCode() == 302))
                        && (httpConnection.getHeaderField("Location") != null || StringUtils
                        .isBlank(httpConnection.getHeaderField("Location")))) {
                    redirectUrl = httpConnection.getHeaderField("Location");
                    TuneInLogger.logInfo(TAG, "FOUND Redirected Found depth = " + depth + " URL = " + redirectUrl);
                    isRedirected = true;
                    // A malformed Location throws here after isRedirected is set. The generic
                    // catch then leaves status 0, so the result becomes 7 with redirectUrl holding
                    // that value.
                    final URL urlRedirected = new URL(redirectUrl);
                    TuneInLogger.logInfo(TAG,urlRedirected.toExternalForm());
                    httpConnection.disconnect();

                    if (redirectUrl.startsWith("https://")) {
                        httpConnection = openHttpsConnection(redirectUrl);
                    } else {
                        httpConnection = openHttpConnection(redirectUrl);
                    }
                }
                // getResponseCode sends the request on the new connection, so the loop condition
                // sees the redirected server's answer.
                TuneInLogger.logInfo(TAG,"Redirected getResponseCode" + httpConnection.getResponseCode());
                // depth starts at 3. With a chain A→B→C→D, the three passes move to B, C and D,
                // and depth reaches 0. D's response then decides the type, so a fourth redirect
                // gives 0 and then 7.
                depth--;

            } while (depth > 0
                    && ((httpConnection.getResponseCode() == 301) || (httpConnection.getResponseCode() == 302)));

            // Only an exact 200 is classified. Any other final code, including a 301/302 left
            // after three redirects, keeps 0.
            if (httpConnection.getResponseCode() == 200) {
                // Get the content Type and do a match
                String contentType = httpConnection.getContentType();
                if (contentType != null) {
                    String mimeType = "";
                    if ((contentType.split(";")[0]) != null) {
                        // Extract the MIME type from the Content-Type, which contains the type and an optional
                        // charset
                        mimeType = contentType.split(";")[0].trim();
                    } else {
                        mimeType = "";
                    }
                    TuneInLogger.logInfo(TAG," URL : " + playlistUrl + "contentType = " + contentType + " mimeType : " + mimeType);
                    
                    // The major type matters: audio/x-mpegurl is an M3U playlist to download,
                    // while application/x-mpegurl is HLS and is handed back unparsed. Types not
                    // listed keep 0.
                    if (mimeType.equals("audio/x-mpegurl") || mimeType.equals("audio/mpegurl")) {
                        // M3U
                        status = 1;
                    } else if (mimeType.equals("audio/x-scpls") || mimeType.equals("application/pls+xml")
                            || mimeType.equals("audio/scpls") 
                            || mimeType.equals("application/octet-stream")
                            ) {
                        // PLS
                        status = 2;
                    } else if (mimeType.equals("audio/x-ms-wax")) {
                        // WAX
                        status = 4;
                    } else if (mimeType.equals("application/x-mpegurl")
                            || mimeType.equals("application/vnd.apple.mpegurl")) {
                        // HLS
                        status = 5;
                    } else if (mimeType.equals("application/dash+xml")) {
                        // DASH
                        status = 6;
                    } else if (mimeType.equals("video/x-ms-asf") || mimeType.equals("text/html")
                            || mimeType.equals("text/plain")) {
                        // ASF
                        status = 3;
                    }
                }
            }
            else {
                status = 0;
            }
        } catch (SocketException se) {
            // Socket errors, timeouts and ConnectTimeoutException all set timeoutFlag, which forces -1
            // below even if a redirect was followed.
            timeoutFlag = true;
            se.printStackTrace();
        } catch (SocketTimeoutException se) {
            timeoutFlag = true;
            se.printStackTrace();
        } 
        catch (ConnectTimeoutException ue) {
            timeoutFlag = true;
            ue.printStackTrace();
        }
        catch (Exception e) {
            // Any other exception leaves status 0, which becomes 7 if a redirect was already
            // followed. This covers a malformed URL, a null URL, a non-HTTP scheme and other I/O
            // failures.
            e.printStackTrace();
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        if (timeoutFlag) {
            TuneInLogger.logError(TAG, "There was time out while getting the playlist type");
            status = -1;
        } else if (isRedirected && status == 0) {
            // A recognised content type takes precedence over the redirect
            status = 7;
        }
        return status;
    }

    /**
     * This method will parse the URL for the playlist (e.g. M3U, SHOUTcast, and ASF playlist). It will download the
     * playlist in the charset specified in the Content-Type header.
     * 
     * @param playlistUrl
     *            - URL playlist to parse
     * @param type
     *            - type of the playlist: 1 M3U, 2 PLS, 3 ASF, 4 WAX
     * @return Returns and array of strings with playback URL
     * 
     */
    private static ArrayList<String> parsePlaylistByType(String playlistUrl, int type) {
        InputStreamReader isr = null;
        BufferedReader br = null;
        String charset = null;
        ArrayList<String> playBackUrlsArray = new ArrayList<String>();
        HttpURLConnection httpConnection = null;
        try {

            // Download the playlist.
            if (playlistUrl.startsWith("https://")) {
                httpConnection = openHttpsConnection(playlistUrl);
            } else {
                httpConnection = openHttpConnection(playlistUrl);
            }
            // Up to three redirects are followed here, as in detection.
            for (int redirects = 0; redirects < 3
                    && ((httpConnection.getResponseCode() == 301) || (httpConnection.getResponseCode() == 302))
                    && (httpConnection.getHeaderField("Location") != null || StringUtils
                    .isBlank(httpConnection.getHeaderField("Location"))); redirects++) {
                final URL urlRedirected = new URL(httpConnection.getHeaderField("Location"));
                TuneInLogger.logInfo(TAG,urlRedirected.toExternalForm());
                httpConnection.disconnect();
                if (urlRedirected.toString().startsWith("https://")) {
                    httpConnection = openHttpsConnection(urlRedirected.toString());
                } else {
                    httpConnection = openHttpConnection(urlRedirected.toString());
                }
            }

            // A missing Content-Type, or a charset name the reader does not support, throws. The
            // catch below then returns an empty list.
            charset = getCharset(httpConnection);
            isr = new InputStreamReader(httpConnection.getInputStream(), charset);
            final StringBuilder sb = new StringBuilder();
            int read;
            final char[] buffer = new char[1024];
            // Read the playlist, giving up once it grows beyond about 100 KB.
            do {

                // Sizes are counted in decoded chars, not bytes.
                read = isr.read(buffer);
                // Parsing happens only at end of stream. After 100 full 1024-char reads the length
                // is exactly 102,400 and reading continues. The 101st full read reaches 103,424,
                // so the loop ends without parsing and returns an empty list.
                if (read == -1) {
                    String result = sb.toString();
                    switch (type) {
                        case 1: {
                            // M3U
                            TuneInLogger.logInfo(TAG," M3U RESULT  = " + result);
                            playBackUrlsArray = parseLines(1, result,
                                    charset);
                            break;
                        }
                        case 2: {
                            // PLS
                            TuneInLogger.logInfo(TAG," RESULT  = " + result);
                            // A valid PLS playlist starts with [playlist].
                            if (result.toLowerCase(Locale.getDefault()).trim().startsWith("[playlist]")) {
                                // A body without the [playlist] header yields an empty list;
                                // application/octet-stream responses also land here. Case and
                                // leading whitespace are ignored by the check.
                                playBackUrlsArray = parseLines(2, result,
                                        charset);
                            }
                            break;
                        }
                        case 3: {
                            // ASF: either a reference playlist or a plain list of URLs.
                            if (result.toLowerCase(Locale.getDefault()).trim().startsWith("[reference]")) {
                                // Type 3 also covers text/html and text/plain responses. Only a
                                // body starting with [reference] goes to the Ref1 parser.
                                playBackUrlsArray = parseLines(3, result,
                                        charset);
                            } else {
                                br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(result.getBytes(charset)),
                                        charset));

                                String line;
                                while ((line = br.readLine()) != null) {
                                    if (line.startsWith("http://")) {
                                        line = line.replace("http://", "mmsh://");
                                    }
                                    if (line.startsWith("mms")) {
                                        playBackUrlsArray.add(line);
                                    }
                                }
                                br.close();
                            }
                            break;
                        }
                        case 4: {
                            // verify the WAX playlist.
                            if (result.toLowerCase(Locale.getDefault()).trim().startsWith("[reference]")) {
                                // A WAX body without a [reference] header yields an empty list.
                                playBackUrlsArray = parseLines(4, result,
                                        charset);
                            }

                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    isr.close();
                    break;
                }
                if (read != -1) {
                    sb.append(buffer, 0, read);
                }
            } while (sb.length() <= 1024 * 100);
            isr.close();
        } catch (Exception e) {
            // Returns the list as it stands. parseLines results are assigned only on success, so
            // its failures leave the list empty.
            e.printStackTrace();
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    // Cannot help it
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // cannot help it
                }
            }
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return playBackUrlsArray;
    }

    /**
     * Each playlist has a set of URLs of which each URL is separated by a new line. Hence this methods parse the
     * playlist line by line and add the URL in the playback URL array.
     * 
     * @param type
     *            - type of the playlist: 1 M3U, 2 PLS, 3 ASF, 4 WAX
     * @param result
     *            - downloaded playlist
     * @param charset
     *            - charset of the playlist
     * @return playback URLs found in the playlist
     * @throws IOException
     *             if the playlist cannot be read
     */
    private static ArrayList<String> parseLines(final int type, String result, String charset) throws IOException {
        // Lines are not trimmed, so a URL preceded by whitespace is skipped for every type.
        final ArrayList<String> playBackUrlsArray = new ArrayList<String>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(result.getBytes(charset)), charset));

            String line;
            String url;
            while ((line = br.readLine()) != null) {

                switch (type) {
                    case 1: {
                        // M3U
                        TuneInLogger.logInfo(TAG,"M3U LINE  = " + line);

                        // Check for http:// or https://
                        if ((line.startsWith("http://")) || (line.startsWith("https://"))) {
                            TuneInLogger.logInfo(TAG," M3U URL = " + line + " ADD to Array of PlaybackURL's ");
                            playBackUrlsArray.add(line);
                        }
                        break;
                    }
                    case 2: {
                        // PLS: only the FILE entries hold a URL, which is the value after '='.
                        if (line.toLowerCase(Locale.getDefault()).startsWith("file")) {
                            url = line.substring(line.indexOf('=') + 1);
                            TuneInLogger.logInfo(TAG," PLS LINE  = " + url);
                            // Check for http:// or https://
                            if ((url.startsWith("http://")) || (url.startsWith("https://"))) {
                                TuneInLogger.logInfo(TAG,"PLS URL = " + url + " ADD to Array of PlaybackURL's ");
                                playBackUrlsArray.add(url);
                            }
                        }
                        break;
                    }
                    case 3:
                    case 4: {
                        // ASF and WAX reference playlists
                        if (line.toLowerCase(Locale.getDefault()).startsWith("ref1=")) {
                            // Only Ref1 is read; Ref2 and later entries are ignored. Unlike M3U
                            // and PLS, the value is kept whatever its scheme.
                            url = line.substring(line.indexOf('=') + 1);
                            TuneInLogger.logInfo(TAG,"WAX LINE  = " + url);
                            // play http:// references as mmsh://
                            if (url.startsWith("http://")) {
                                url = url.replace("http://", "mmsh://");
                                TuneInLogger.logInfo(TAG," WAX URL = " + url + " Replaced & ADDED to Array of PlaybackURL's ");
                            }
                            playBackUrlsArray.add(url);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            br.close();
        } catch (IOException ioe) {
            // Rethrown to parsePlaylistByType, whose catch turns it into an empty result.
            throw ioe;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // cannot help it
                }
            }
        }
        return playBackUrlsArray;
    }

    /**
     * This method will try to test the dead URL. If there is a redirect, it follows it once and tests the redirected
     * URL instead.
     * 
     * @param url
     *            - URL to test
     * @return True if the URL is dead
     * 
     */
    static boolean isDeadUrl(String url) {
        // Starts as dead, so any exception, including a null URL failing on startsWith, reports
        // the URL as dead.
        boolean isDeadUrl = true;
        HttpURLConnection httpConnection = null;
        try {
            if (url != null && url.startsWith("mms://")) {
                url = url.replace("mms://", "http://");
            }
            if (url.startsWith("https://")) {
                httpConnection = openHttpsConnection(url);
            } else {
                httpConnection = openHttpConnection(url);
            }
            // This CODE will check for 302 Redirect and if yes then make a separate HTTPConnection
            if (((httpConnection.getResponseCode() == 301) || (httpConnection.getResponseCode() == 302))
                    && (httpConnection.getHeaderField("Location") != null || StringUtils
                    .isBlank(httpConnection.getHeaderField("Location")))) {
                // One redirect is followed. A second 301/302 leaves a non-200 code, so the URL
                // counts as dead.
                final String redirectedUrl = httpConnection.getHeaderField("Location");
                TuneInLogger.logInfo(TAG,new URL(redirectedUrl).toExternalForm());
                httpConnection.disconnect();
                if (redirectedUrl.startsWith("https://")) {
                    httpConnection = openHttpsConnection(redirectedUrl);
                } else {
                    httpConnection = openHttpConnection(redirectedUrl);
                }
            }

            // Only exactly 200 counts as alive; 204, 206 or any error code is dead.
            if (httpConnection.getResponseCode() == 200) {
                isDeadUrl = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        return isDeadUrl;
    }

    /**
     * This method extracts out the charset from the Content-Type header of the URLConnection. If the header has no
     * charset, UTF-8 is used.
     * 
     * @param urlConnection
     *            - url connection to parse
     * @return Character set of the URL connection
     * 
     */
    private static String getCharset(URLConnection urlConnection) {
        if (urlConnection == null) {
            throw new IllegalArgumentException("URLConnection may not be null");
        }

        // The Content-Type has the form [ type ; charset ].
        String contentTypeTemp = urlConnection.getContentType();
        // getContentType returns null when the header is absent, and split then throws
        // NullPointerException to the caller.
        final String[] parts = contentTypeTemp.split(";");
        String charSet = null;
        for (final String part : parts) {
            final String trimmedPart = part.trim();
            // The prefix match ignores case, but the value keeps its spelling, and the last
            // charset part wins. Example: "audio/x-scpls; Charset=ISO-8859-1" gives "ISO-8859-1".
            if (trimmedPart.toLowerCase(Locale.getDefault()).startsWith("charset=")) {
                charSet = trimmedPart.substring("charset=".length());
            }
        }
        if (charSet == null) {
            charSet = "UTF-8";
        }
        return charSet;
    }

    /**
     * Redirects are switched off so callers see 301/302 and read Location themselves. Connect and
     * read each time out after 10 seconds with SocketTimeoutException.
     */
    private static HttpsURLConnection openHttpsConnection(String urlRedirected) throws IOException {
        HttpsURLConnection httpConnection;
        URL httpsUrl = new URL(urlRedirected);
        httpConnection = (HttpsURLConnection) httpsUrl.openConnection();
        httpConnection.setConnectTimeout(10000);
        httpConnection.setReadTimeout(10000);
        httpConnection.setInstanceFollowRedirects(false);
        return httpConnection;
    }

    /**
     * Same settings as the HTTPS variant. A URL whose connection is not HTTP, such as file:, fails
     * the cast with ClassCastException.
     */
    private static HttpURLConnection openHttpConnection(String playlistUrl) throws IOException {
        HttpURLConnection httpConnection;
        URL url;
        url = new URL(playlistUrl);
        httpConnection = (HttpURLConnection) url.openConnection();
        httpConnection.setConnectTimeout(10000);
        httpConnection.setReadTimeout(10000);
        httpConnection.setInstanceFollowRedirects(false);
        return httpConnection;
    }

    private static final String TAG = "TuneInPlaylistParser";
}
