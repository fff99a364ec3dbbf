/*
 * Wraps the Deezer Web API for the SDK. The list and favourite methods build an API URL that
 * carries the access token in its query, send it through executeRequest, and parse the JSON reply
 * with JsonParser into track, album, artist, playlist, radio or user models. executeRequest owns
 * the HTTP exchange and maps status codes and JSON error bodies to DeezerException. When a request
 * is rejected or the token has expired, it logs in again with the stored credentials, swaps the
 * token in the URL and retries once; lock and reLoginInProgress keep that retry from nesting. The
 * favourites methods key a DeezerCache by the token-free URL, send the cached checksum, and fall
 * back to stored data on a not-modified or JSON error reply. Login, logout and credential storage
 * go through the native bridge, and network failures end in an error report for the current zone.
 */
package com.solrovia.playfi.sdk.deezer;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.TextUtils;

import android.os.Bundle;

import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries out Deezer Web API calls.
 */
class DeezerWebClient {

    /**
     * Log tag passed to every DeezerLog call in this class.
     */
    private static final String TAG = "sdk.deezer";
    /**
     * Monitor shared by login and the re-login retries in executeRequest, which both synchronize
     * on it; executeRequest also calls Thread.holdsLock(lock) to tell whether it is running inside
     * a retry.
     */
    private final Object lock = new Object();
    /**
     * True only while a re-login retry is running, and read or written only while lock is held, so
     * a thread that sees it set is inside its own retry. A second token failure seen then is
     * thrown instead of starting another retry, so each top-level request logs in again at most
     * once.
     */
    private boolean reLoginInProgress = false;
    /**
     * Connect and read timeout in milliseconds (20 s each), applied to every connection this class
     * opens.
     */
    private static final int TIME_OUT = 20 * 1000;

    /**
     * Private method to get the charset name given an URLConnection
     * @param aURLConnection URLConnection for which the charset name needs to be found
     * @return Charset name
     */
    private static String getResponseCharset(URLConnection aURLConnection) {
        if (aURLConnection == null)
            throw new IllegalArgumentException("URLConnection should not be null");

        // Splits the Content-Type header on ';' and keeps the value of the last parameter that
        // starts with 'charset=', matched case-insensitively; e.g. 'application/json;
        // charset=ISO-8859-1' yields 'ISO-8859-1'.
        String lContentType = aURLConnection.getContentType();
        String[] lValues = lContentType.split(";");
        String lCharset = null;
        for (String lValue : lValues) {
            lValue = lValue.trim();

            if (lValue.toLowerCase(Locale.getDefault()).startsWith("charset="))
                lCharset = lValue.substring("charset=".length());
        }

        // A header with no charset parameter, or with an empty one, is read as UTF-8.
        if (lCharset == null || "".equals(lCharset)) {
            lCharset = "UTF-8";
        }
        return lCharset;
    }

    /**
     * Turns a hex string into bytes two characters at a time, e.g. "0aff" gives {0x0A, (byte)
     * 0xFF}. A null input yields an empty array. An odd length or a non-hex pair throws inside the
     * loop; the error is printed to stderr and the bytes converted before it are returned.
     */
    private static byte[] hexToBytes(String hex)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            for (int i=0; hex != null && i < hex.length();i+=2)
            { //grab the hex in pairs
                // parseInt accepts 00 to ff here, and byteValue keeps the low 8 bits, so values
                // above 127 become negative bytes.
                String output = hex.substring(i, (i + 2));
                //convert hex to decimal
                int decimal = Integer.parseInt(output, 16);
                //convert the decimal to a byte
                baos.write(Integer.valueOf(decimal).byteValue());
            }
        }
        catch (Exception e)
        {
            System.err.println("Error converting hex string: " + e);
        }

        return baos.toByteArray();
    }

    /**
     * Hands the user id and credentials to the native bridge together with a fresh
     * DeezerException. The exception is thrown only if its error enum is non-null after the call;
     * otherwise the method returns normally.
     */
    void saveCredentials(String userId, String credentials) {
        DeezerException exception = new DeezerException();
        PlayFiDeezerSDKJNI.a(userId, credentials, exception);
        if (exception.getErrorEnum() != null) {
            throw exception;
        }
    }

    /**
     * Delegates straight to the native bridge; no field of this class is reset here.
     */
    void logout() {
        PlayFiDeezerSDKJNI.a();
    }

    /**
     * Runs under lock, so it cannot interleave with a re-login in executeRequest.
     * replaceAccessTokenInUrl calls it while already holding lock, which Java monitors allow
     * re-entrantly. As in saveCredentials, the passed exception is thrown only when its error enum
     * is set.
     */
    LoginInfo login(String user, String oauthToken) {
        synchronized (lock) {
            DeezerException exception = new DeezerException();
            LoginInfo loginInfo = PlayFiDeezerSDKJNI.b(user,oauthToken,exception);
            if (exception.getErrorEnum() != null) {
                throw exception;
            }
            return loginInfo;
        }
    }

    /**
     * Builds a form body of the shape 'k1=v1&k2=v2', URL-encoding both keys and values as UTF-8
     * and skipping null keys and entries whose getString is null. Pairs follow the Bundle's
     * key-set order. A null bundle gives an empty string.
     */
    private String buildQueryString(Bundle parameters) throws UnsupportedEncodingException {
        if (parameters == null) return "";
        // The access token is decoded and written back into the caller's bundle before encoding. A
        // token that arrives already percent-encoded is therefore encoded only once in the body.
        if(parameters.containsKey("access_token")) {
            String accessToken = URLDecoder.decode(parameters.getString("access_token"), "UTF-8");
            parameters.putString("access_token", accessToken);
        }
        StringBuilder sb = new StringBuilder();

        // first suppresses the '&' before the first kept pair; e.g. title 'My List' and output
        // 'json' become 'title=My+List&output=json', in key-set order.
        boolean first = true;
        for (String key : parameters.keySet()) {

            if(key == null || parameters.getString(key) == null) continue;

            if (first) {
                first = false;
            } else {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(parameters.getString(key), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Reports whether an exception is one of the network-level types that executeRequest breaks
     * out on: host lookup, connect, SSL peer or protocol, socket and timeout failures.
     * ConnectException is itself a SocketException.
     */
    boolean isConnectionError(Exception exception) {
        return (exception instanceof UnknownHostException ||
                exception instanceof ConnectException ||
                exception instanceof SSLPeerUnverifiedException ||
                exception instanceof SSLProtocolException ||
                exception instanceof SocketException ||
                exception instanceof ConnectTimeoutException ||
                exception instanceof SocketTimeoutException);
    }

    private HttpsURLConnection openSecureConnection(String url) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIME_OUT);
        conn.setReadTimeout(TIME_OUT);
        // Redirects are not followed automatically, so executeRequest sees 301/302 and follows
        // Location itself.
        conn.setInstanceFollowRedirects(false);

        return conn;
    }

    /**
     * Same setup as openSecureConnection, for URLs that are not https.
     */
    private HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIME_OUT);
        conn.setReadTimeout(TIME_OUT);
        conn.setInstanceFollowRedirects(false);
        return conn;
    }

    /**
     * Sends one API request and returns the response body as text, or throws DeezerException. When
     * parameters are given, 'request_method' selects POST with a body from buildQueryString, or
     * DELETE; otherwise a GET is sent. A 403 or a bare 'false' body outside a retry counts as a
     * failed request, which triggers one re-login and a recursive retry. A 304 becomes
     * NOT_MODIFIED for the cache callers, and JSON error bodies become JSON_ERROR. Socket, SSL and
     * timeout failures leave the loop and end in a reported timeout error.
     */
    private String executeRequest(String urlStr, final Bundle parameters) {
        String url = urlStr;

        boolean executed = false;
        HttpURLConnection conn = null;

        // Each pass ends in a return, a throw or a break, so the code after the loop runs only
        // when one of the network catches breaks out.
        for (int i = 0;i < 2;i++) {
            if (!executed) {
                try {

                    // The scheme prefix picks the connection type, because openSecureConnection
                    // casts to HttpsURLConnection.
                    if (url.startsWith("https://")) {
                        conn = openSecureConnection(url);
                    } else {
                        conn = openConnection(url);
                    }

                    // send the request parameters
                    if (parameters != null) {
                        String method = parameters.getString("request_method");
                        // contentEquals is case-sensitive, so only upper-case 'POST' or 'DELETE'
                        // changes the method; any other value, or none, leaves HttpURLConnection's
                        // default GET.
                        if (method != null && method.contentEquals("POST")) {
                            conn.setDoOutput(true);
                            conn.setRequestMethod("POST");
                            // The whole bundle becomes the form body, including request_method and
                            // output. It has to be written before getResponseCode, which sends the
                            // request.
                            OutputStreamWriter out = new OutputStreamWriter(
                                    conn.getOutputStream());
                            DeezerLog.log(TAG, "bundled params : " + buildQueryString(parameters));
                            out.write(buildQueryString(parameters));
                            out.close();
                        } else if (method != null && method.contentEquals("DELETE")) {
                            conn.setRequestMethod("DELETE");
                        }
                    }

                    // getResponseCode sends the request if it has not gone out yet and keeps the
                    // status, so the repeated calls below read the same value.
                    if (conn.getResponseCode() != 200) {

                        // A 403 becomes REQ_ERROR_FAILED, which the DeezerException catch below
                        // answers with a re-login and retry.
                        if (conn.getResponseCode() == 403) {
                            throw new DeezerException(
                                    DeezerErrorCode.PLAYFI_DEEZER_REQ_ERROR_FAILED);
                        }
                        // A 304 becomes NOT_MODIFIED; the favourites methods catch it and return
                        // their cached data set.
                        if (conn.getResponseCode() == 304) {
                            throw new DeezerException(
                                    DeezerErrorCode.PLAYFI_DEEZER_REQ_ERROR_NOT_MODIFIED);
                        }

                        // Only a 301 or 302 with a non-blank Location is followed, and only one
                        // hop. The new connection gets no method or body, so it is a plain GET,
                        // and a further redirect is not followed.
                        if ((conn.getResponseCode() == 301 || conn.getResponseCode() == 302)
                                && (conn.getHeaderField("Location") != null && !StringUtils.isBlank(conn.getHeaderField("Location")))) {

                            url = conn.getHeaderField("Location");
                              /* reset connection */
                            if (url.startsWith("https://")) {
                                conn = openSecureConnection(url);
                            }
                            else {
                                conn = openConnection(url);
                            }
                            if (conn.getResponseCode() == 403) {
                                throw new DeezerException(
                                        DeezerErrorCode.PLAYFI_DEEZER_REQ_ERROR_FAILED);
                            }

                            // Any status other than 200 or 403 after the redirect leaves executed
                            // false and ends in the COULDNT_RESOLVE_HOST error below.
                            if (conn.getResponseCode() != 200) {
                                executed = false;
                            } else
                                executed = true;

                        } else if (conn.getResponseCode() == 200) {
                            executed = true;
                        } else {
                            executed = false;
                        }
                    } else {
                        executed = true;
                    }

                    // Every non-200 status not handled above, e.g. 404 or 500, is reported as
                    // COULDNT_RESOLVE_HOST. That is not REQ_ERROR_FAILED, so the catch below
                    // rethrows it without a re-login.
                    if (executed == false) {
                        throw new DeezerException(
                                DeezerErrorCode.LIBCURLE_COULDNT_RESOLVE_HOST);
                    }

                    // getInputStream can throw FileNotFoundException for some statuses; in that
                    // case the error stream is read instead.
                    InputStream is;
                    try {
                        is = conn.getInputStream();
                    } catch (FileNotFoundException e) {
                        is = conn.getErrorStream();
                    }

                    String respStr;
                    try {
                        // The stream is closed and the connection released whether or not reading
                        // succeeds. readStream joins the body without line breaks.
                        respStr = readStream(is, getResponseCharset(conn));
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                        conn.disconnect();
                    }
                    try {
                        // after a re-login retry, a plain false is passed on to the caller
                        if (respStr.trim().equals("false") == true && !Thread.holdsLock(lock)) {
                            throw new DeezerException(
                                    DeezerErrorCode.PLAYFI_DEEZER_REQ_ERROR_FAILED);
                        }

                        // Error bodies are recognised only when the text starts exactly with
                        // '{"error":' with no leading whitespace. Any other reply, such as a list
                        // or a plain object, is returned unchanged.
                        if (respStr.trim().equals("false") == false) {
                            if (respStr.startsWith("{\"error\":") == true) {
                                JSONObject jsonErrorObject = new JSONObject(respStr);
                                if (jsonErrorObject.has("error") == true) {
                                    JSONObject errObject = jsonErrorObject.getJSONObject("error");
                                    Error error = JsonParser.parseObject(Error.class, errObject.toString());

                                    // Only the invalid-token code starts a re-login here; every
                                    // other error code falls through to the JSON_ERROR below.
                                    if (error.getCode() == DeezerErrorCode.PLAYFI_DEEZER_TOKEN_INVALID_ERROR.getValue()) {

                                        DeezerLog.log(TAG, " Re logging in Deezer as access token has expired.");

                                        // log in again and retry the request once with a fresh access token
                                        synchronized (lock) {
                                            // When the flag is already set, this thread is inside
                                            // its own retry, so the repeated expired-token reply
                                            // falls through to JSON_ERROR instead of logging in
                                            // again.
                                            if (!reLoginInProgress) {
                                                // The token is swapped before the flag is set.
                                                // replaceAccessTokenInUrl clears the flag itself
                                                // after a successful login, so this order is what
                                                // makes the nested call see it as true.
                                                url = replaceAccessTokenInUrl(url);
                                                reLoginInProgress = true;
                                                try {
                                                    // The recursive call runs while this thread holds
                                                    // lock. Other threads that need a re-login wait at
                                                    // their own synchronized block until it ends, and
                                                    // the nested call passes a plain 'false' body back
                                                    // as a result.
                                                    return executeRequest(url, parameters);
                                                } finally {
                                                    reLoginInProgress = false;
                                                }
                                            }
                                        }
                                    }
                                    // any other error, or an expired token met again during the retry
                                    DeezerException exceptionL = new
                                            DeezerException(
                                            DeezerErrorCode.PLAYFI_DEEZER_JSON_ERROR);
                                    // The parsed Error is attached so callers can read the
                                    // server's error details from the exception.
                                    exceptionL.setError(error);
                                    throw exceptionL;
                                } else if (jsonErrorObject.has("error_code") ||
                                        (jsonErrorObject.has("error_msg") || jsonErrorObject.has("error_reason")))
                                {
                                    throw new
                                            DeezerException(
                                            DeezerErrorCode.PLAYFI_DEEZER_JSON_ERROR);
                                }
                            }
                        }
                        // Non-error bodies, and a plain 'false' seen inside a retry, are returned
                        // exactly as read.
                        return respStr;
                    }catch (NumberFormatException ex) {
                        // A NumberFormatException while handling the error object maps to
                        // REQ_ERROR_FAILED. The outer catch treats that like a 403 and answers
                        // with a re-login.
                        throw new
                                DeezerException(
                                DeezerErrorCode.PLAYFI_DEEZER_REQ_ERROR_FAILED);
                    }catch (JSONException ex) {
                        // Unparsable JSON becomes JSON_ERROR, which the favourites methods take as
                        // a cue to serve their cached data.
                        throw new
                                DeezerException(
                                DeezerErrorCode.PLAYFI_DEEZER_JSON_ERROR);
                    }
                } catch (UnknownHostException ex) {
                    // Network-level failures end the loop without a retry and go to the error
                    // report after it. ConnectException, a SocketException subclass, lands in the
                    // SocketException case below.
                    executed = true;
                    ex.printStackTrace();
                    break;
                } catch (SSLPeerUnverifiedException ex) {
                    executed = true;
                    ex.printStackTrace();
                    break;
                } catch (SSLProtocolException ex) {
                    executed = true;
                    ex.printStackTrace();
                    break;
                } catch (ConnectTimeoutException ex) {
                    executed = true;
                    ex.printStackTrace();
                    break;
                } catch (SocketTimeoutException ex) {
                    executed = true;
                    ex.printStackTrace();
                    break;
                } catch (SocketException ex) {
                    executed = true;
                    ex.printStackTrace();
                    break;
                } catch (DeezerException de) {
                    // Only REQ_ERROR_FAILED leads to a re-login: a 403, a bare 'false' body
                    // outside a retry, or a number parse failure. NOT_MODIFIED, JSON_ERROR and the
                    // other codes go to the caller unchanged.
                    if (de.getErrorEnum() == DeezerErrorCode.PLAYFI_DEEZER_REQ_ERROR_FAILED) {
                        synchronized (lock) {
                            // Inside a retry the failure is final, which caps each top-level call
                            // at one re-login.
                            if (reLoginInProgress) {
                                throw de;
                            }
                            executed = true;

                            // If no credentials are stored, or the URL has no access_token
                            // parameter, the URL comes back unchanged and the same request is
                            // simply retried once.
                            url = replaceAccessTokenInUrl(url);
                            reLoginInProgress = true;
                            try {
                                return executeRequest(url, parameters);
                            } finally {
                                reLoginInProgress = false;
                            }
                        }
                    } else
                        throw de;
                } catch (Exception ex) {
                    // Any other exception, such as an IOException that is not one of the network
                    // types above, is wrapped in a DeezerException.
                    throw new
                            DeezerException(ex);
                }

            }
        }
            // Reached only after a network failure breaks the loop. The timeout is reported for
            // the current zone, a player command is sent to that zone, and
            // LIBCURLE_OPERATION_TIMEDOUT is thrown whatever the underlying exception was.
            DeezerLog
                    .log(
                            TAG,
                            " DeezerAPI - DeezerGeneralErrorManagerSingleton set ERROR LIBCURLE_OPERATION_TIMEDOUT : ");
            ZoneLayout zone = DeezerPlayerManager.getInstance().getZone();
            GeneralErrorManager.getInstance().reportError(
                    DeezerErrorCode.LIBCURLE_OPERATION_TIMEDOUT, zone);
            PlayerManager.getInstance().invokeCommand(zone, 9932680, new Object[0]);
            throw new DeezerException(
                    DeezerErrorCode.LIBCURLE_OPERATION_TIMEDOUT);
    }

    /**
     * Logs in again with the credentials read through DeezerPlayerManager and puts the new token
     * in place of the old one in the URL. The URL is returned unchanged when the user or password
     * is blank, when it has no access_token parameter, or when login yields no token.
     */
    private String replaceAccessTokenInUrl(String url) {
        // Used as a holder that readCredentials may fill; password.get() is read only after that
        // call.
        AtomicReference<String> password = new AtomicReference<String>();
        String user = DeezerPlayerManager.getInstance().readCredentials(password);

        if ( StringUtils.isNotBlank(user) &&
                StringUtils.isNotBlank(password.get())) {
            DeezerLog.log(TAG, "Replacing access token in URL");
            int accessTokenStartIndex = -1;
            if (url.contains("&access_token=")) {
                // Both prefixes are 14 characters long, so adding the length of '&access_token='
                // lands just past the '=' in either case; e.g. in '...playlists?&access_token=T1'
                // the token starts at 'T'. URLs built in this class use '&access_token=' or
                // '?&access_token=', and both match the first test.
                accessTokenStartIndex = url.indexOf("&access_token=") + ("&" + "access_token=").length();
            } else if (url.contains("?access_token=")) {
                accessTokenStartIndex = url.indexOf("?access_token=") + ("&" + "access_token=").length();
            }

            if (accessTokenStartIndex != -1) {
                // The token ends at the next '&' or at the end of the URL; e.g.
                // '...&access_token=T1&checksum=C9' gives the old token 'T1'.
                int accessTokenEndIndex = url.indexOf("&", accessTokenStartIndex);
                String oldAccessToken = null;
                if (accessTokenEndIndex == -1) {
                    oldAccessToken = url.substring(accessTokenStartIndex);
                } else {
                    oldAccessToken = url.substring(accessTokenStartIndex, accessTokenEndIndex);
                }

                // Both callers in executeRequest already hold lock, and the monitor is re-entrant,
                // so login does not block here.
                LoginInfo loginInfo = login(user, password.get());
                if (loginInfo.getAccessToken() != null) {
                    DeezerPlayerManager.getInstance().setLoginInfo(loginInfo);
                    // Clears the flag after a successful login; executeRequest sets it to true
                    // right after this method returns and before the retry starts.
                    reLoginInProgress = false;

                    DeezerLog.log(TAG, "Replacing access token");

                    // String.replace swaps every occurrence of the old token text in the URL, not
                    // only the query value.
                    url = url.replace(oldAccessToken, loginInfo.getAccessToken());
                }
            }
        }
        return url;
    }

    /**
     * Reads the whole stream with the given charset and concatenates its lines without separators,
     * so a body of 'a', newline, 'b' becomes 'ab'.
     */
    private String readStream(InputStream is, String aEncoding) throws IOException {
        StringBuilder lBuilder = new StringBuilder();
        BufferedReader lReader = new BufferedReader(new InputStreamReader(is, aEncoding));
        String lLine = lReader.readLine();
        while (lLine != null) {
            lBuilder.append(lLine);
            lLine = lReader.readLine();
        }
        return lBuilder.toString();
    }

    /**
     * Creates a playlist by POSTing title and output as a form body. The token stays in the URL
     * query so a re-login can replace it, and the JSON reply is parsed into a Playlist.
     */
    Playlist createPlaylist(String accessToken, String playlist_name) {
        Bundle params1 = new Bundle();
        params1.putString("title", playlist_name);
        params1.putString("output", "json");
        params1.putString("request_method", "POST");

        String _url1 = DeezerBrandConfig.API_URL + "user/me/playlists?&access_token="
                + accessToken;

        String response = executeRequest(_url1, params1);
        DeezerLog.log(TAG, " DeezerAPI - createNewPlaylist() response : " + response);

        return JsonParser.parseObject(Playlist.class, response);
    }

    /**
     * Sends a DELETE with no body and parses the reply with Boolean.parseBoolean, so only the text
     * 'true' (in any case) gives true. A plain 'false' reply outside a retry is first treated as a
     * failed request and triggers a re-login.
     */
    boolean deletePlaylist(long playlistid, String accessToken) {
        Bundle params1 = new Bundle();
        params1.putString("request_method", "DELETE");
        String url = DeezerBrandConfig.API_URL + "playlist/"
                + playlistid + "?&" + "access_token=" + accessToken;

        String response = executeRequest(url, params1);
        DeezerLog.log(TAG, " DeezerAPI - deletePlaylist() response : " + response);
        return Boolean.parseBoolean(response);
    }

    /**
     * POSTs the track id as the 'songs' form field; the reply is read as a boolean, as in
     * deletePlaylist.
     */
    boolean addTrackToPlaylist(long track_id, long playlist_id,
                                           String accessToken) {
        Bundle lParams = new Bundle();
        lParams.putString("songs", "" + track_id);
        lParams.putString("request_method", "POST");
        lParams.putString("output", "json");
        String url = DeezerBrandConfig.API_URL + "playlist/"
                + playlist_id + "/tracks?&" + "access_token=" + accessToken;
        String response = executeRequest(url, lParams);

        DeezerLog.log(TAG, " DeezerAPI - addTrackToPlaylist() response : " + response);

        return Boolean.parseBoolean(response);
    }

    /**
     * The track id goes into the query as 'songs', because a DELETE here sends no body.
     */
    boolean removeTrackFromPlaylist(long track_id, long playlist_id,
                                               String accessToken) {
        Bundle lParams = new Bundle();
        lParams.putString("request_method", "DELETE");
        String _url = DeezerBrandConfig.API_URL + "playlist/"
                + playlist_id + "/tracks?&" + "access_token=" + accessToken + "&songs="
                + track_id;

        String response = executeRequest(_url, lParams);
        return Boolean.parseBoolean(response);
    }

    /**
     * POSTs the track id to the user's favourite tracks; the reply is read as a boolean.
     */
    boolean addTrackToFavorite(long track_id, String accessToken) {
        Bundle lParams = new Bundle();
        lParams.putString("track_id", "" + track_id);
        lParams.putString("output", "json");
        lParams.putString("request_method", "POST");
        String _url = DeezerBrandConfig.API_URL + "user/me/tracks?&access_token="
                + accessToken;

        String response = executeRequest(_url, lParams);
        DeezerLog.log(TAG, " DeezerAPI - addTrackToFavorite() response : " + response);
        return Boolean.parseBoolean(response);
    }

    /**
     * DELETE with track_id in the query after the token; a re-login replaces only the token part,
     * which ends at the next '&'.
     */
    boolean removeTrackFromFavorite(long track_id, String accessToken) {
        Bundle lParams = new Bundle();
        lParams.putString("request_method", "DELETE");
        String _url = DeezerBrandConfig.API_URL + "user/me/tracks?&access_token="
                + accessToken
                + "&track_id=" + track_id;

        String response = executeRequest(_url, lParams);
        DeezerLog.log(TAG, " DeezerAPI - removeTrackFromFavorite() response : " + response);
        return Boolean.parseBoolean(response);
    }

    /**
     * POSTs album_id to the user's favourite albums; the reply is read as a boolean.
     */
    boolean addAlbumToFavorite(long albumId, String accessToken) {
        Bundle params = new Bundle();
        params.putString("album_id", String.valueOf(albumId));
        params.putString("output", "json");
        params.putString("request_method", "POST");
        String url = DeezerBrandConfig.API_URL + "user/me/albums?&access_token=" + accessToken;

        String response = executeRequest(url, params);
        DeezerLog.log(TAG, " DeezerAPI - addAlbumToFavorite() response : " + response);
        return Boolean.parseBoolean(response);
    }

    /**
     * DELETE with album_id after the token in the query; the reply is read as a boolean.
     */
    boolean removeAlbumFromFavorite(long albumId,
                                                String accessToken) {
        Bundle params = new Bundle();
        params.putString("request_method", "DELETE");
        String url = DeezerBrandConfig.API_URL + "user/me/albums?&access_token=" + accessToken
                + "&album_id=" + albumId;

        String response = executeRequest(url, params);
        DeezerLog.log(TAG, " DeezerAPI - removeAlbumFromFavorite() response : " + response);
        return Boolean.parseBoolean(response);
    }

    /**
     * POSTs artist_id to the user's favourite artists; the reply is read as a boolean.
     */
    boolean addArtistToFavorite(long artistId, String accessToken) {
        Bundle params = new Bundle();
        params.putString("artist_id", "" + artistId);
        params.putString("output", "json");
        params.putString("request_method", "POST");
        String url = DeezerBrandConfig.API_URL + "user/me/artists?&access_token=" + accessToken;

        String response = executeRequest(url, params);
        DeezerLog.log(TAG, " DeezerAPI - addArtistToFavorite() response : " + response);
        return Boolean.parseBoolean(response);
    }

    /**
     * DELETE with artist_id after the token in the query; the reply is read as a boolean.
     */
    boolean removeArtistFromFavorite(long artistId, String accessToken) {
        Bundle params = new Bundle();
        params.putString("request_method", "DELETE");
        String url = DeezerBrandConfig.API_URL + "user/me/artists?&access_token=" + accessToken
                + "&artist_id=" + artistId;

        String response = executeRequest(url, params);
        DeezerLog.log(TAG, " DeezerAPI - removeArtistFromFavorite() response : " + response);
        return Boolean.parseBoolean(response);
    }

    /**
     * POSTs radio_id to the user's favourite radios; the reply is read as a boolean.
     */
    boolean addRadioToFavorite(long radioId, String accessToken) {
        Bundle params = new Bundle();
        params.putString("radio_id", "" + radioId);
        params.putString("output", "json");
        params.putString("request_method", "POST");
        String url = DeezerBrandConfig.API_URL + "user/me/radios?&access_token=" + accessToken;

        String response = executeRequest(url, params);
        DeezerLog.log(TAG, " DeezerAPI - addArtistToFavorite() response : " + response);
        return Boolean.parseBoolean(response);
    }

    /**
     * DELETE with radio_id after the token in the query; the reply is read as a boolean.
     */
    boolean removeRadioFromFavorite(long radioId, String accessToken) {
        Bundle params = new Bundle();
        params.putString("request_method", "DELETE");
        String url = DeezerBrandConfig.API_URL + "user/me/radios?&access_token=" + accessToken
                + "&radio_id=" + radioId;

        String response = executeRequest(url, params);
        DeezerLog.log(TAG, " DeezerAPI - removeArtistFromFavorite() response : " + response);
        return Boolean.parseBoolean(response);
    }

    /**
     * Fetches stream info for a track from a URL built with the brand's format for the given
     * source, then decrypts the track's hex URL into its playback URL. The format arguments are
     * the token and trackId for a single track, or the token, parentId and trackId, in that order,
     * for user, artist and radio sources.
     */
    Track getPlaybackTrack(String accessToken, long trackId, long parentId,
                                                 DeezerBrandConfig brandConfig, MusicService source) {
        String responseJsonStr = null;
        // Sources other than the four listed send no request and leave responseJsonStr null before
        // parsing.
        switch (source) {
            case DEEZER_TRACK:
                String url = String.format(brandConfig.getTrackStreamUrlFormat(), accessToken, trackId);
                responseJsonStr = executeRequest(url, null);
                break;
            case DEEZER_USER:
                String url1 = String.format(brandConfig.getUserStreamUrlFormat(), accessToken, parentId, trackId);
                responseJsonStr = executeRequest(url1, null);
                break;
            case DEEZER_ARTIST:
                String url2 = String.format(brandConfig.getArtistStreamUrlFormat(), accessToken, parentId, trackId);
                responseJsonStr = executeRequest(url2, null);
                break;
            case DEEZER_RADIO:
                String url3 = String.format(brandConfig.getRadioStreamUrlFormat(), accessToken, parentId, trackId);
                responseJsonStr = executeRequest(url3, null);
                break;
        }

        Track track = JsonParser.parseObject(Track.class,
                responseJsonStr);
        // Any crypto failure below is only printed. The track is still returned, without a
        // playback URL set by this call.
        try {
            // The hex text becomes bytes, which are decrypted with AES in ECB mode without
            // padding, keyed by the bytes of the brand's client secret. NoPadding needs input that
            // is a multiple of 16 bytes, and AES needs a 16, 24 or 32 byte key; otherwise
            // IllegalBlockSizeException or InvalidKeyException is thrown.
            byte[] encrtyped = hexToBytes(track.getEncryptedTrackURL());
            DeezerLog.log(TAG, " DeezerAPI - Deezer Track URL : " + track.getEncryptedTrackURL());

            String algoName = "AES/ECB/NoPadding";
            Cipher cipher = Cipher.getInstance(algoName);

            SecretKeySpec aesKey = new SecretKeySpec(brandConfig.getClientSecret().getBytes(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, aesKey);

            byte[] decrypted = cipher.doFinal(encrtyped);

            String decription = new String(decrypted,"UTF-8") ;
            DeezerLog.log(TAG, " DeezerAPI - Deezer Track URL : " + decription);

            track.setPlaybackURL(new String(decrypted));
        }catch(NoSuchAlgorithmException ex)
        {
            ex.printStackTrace();
        }catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        DeezerLog.log(TAG, " DeezerAPI - getPlaybackTrack() response : " + responseJsonStr);
        return track;
    }

    /**
     * URL-encodes search text as UTF-8, e.g. 'rock & roll' becomes 'rock+%26+roll'. The
     * empty-string result is returned only if UTF-8 is reported as unsupported.
     */
    private String urlEncode(String s) {
        String result = "";
        try {
            result = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Wraps a list reply in a DeezerTrack: offset and limit are copied from the request, and for a
     * non-blank body the track list, total and checksum are parsed from it. A blank body yields a
     * data set with only offset and limit set.
     */
    private DeezerTrack parseTrackDataSet(String responseJsonStr,
                                                        int offset, int limit) {
        DeezerTrack dataset = new DeezerTrack();
        dataset.setLimit(limit);
        dataset.setOffset(offset);
        if (TextUtils.isBlank(responseJsonStr) == false) {
            dataset.setTracks(JsonParser.parseList(
                    Track.class, responseJsonStr));
            dataset.setTotal(JsonParser.parseTotal(responseJsonStr));
            dataset.setChecksum(JsonParser.parseChecksum(responseJsonStr));
        }
        return dataset;
    }

    /**
     * Builds the list URL for the given type and parses the reply as tracks. CHARTS uses chart 0
     * and ignores listId. RADIO, ARTIST_RADIO and FLOW URLs carry no index or limit, though the
     * returned data set still records the offset and limit passed in.
     */
    DeezerTrack getTracks(String accessToken, long listId, DeezerListType listType, int offset,
                                         int limit) {

        String url = null;
        switch (listType) {
            case CHARTS:
                url = DeezerBrandConfig.API_URL + "chart/0/tracks?&index=" + offset
                        + "&limit=" + limit + "&access_token=" + accessToken;
                break;
            case ALBUMS:
                url = DeezerBrandConfig.API_URL + "album/"
                        + listId + "/tracks?&index=" + offset
                        + "&limit=" + limit + "&access_token=" + accessToken;
                break;
            case ARTISTS:
                url = DeezerBrandConfig.API_URL + "artist/"
                        + listId + "/top?&index=" + offset + "&limit="
                        + limit + "&access_token=" + accessToken;
                break;
            case RADIO:
                url = DeezerBrandConfig.API_URL + "radio/"
                        + listId + "/tracks?&" + "access_token=" + accessToken;
                break;
            case ARTIST_RADIO:
                url = DeezerBrandConfig.API_URL + "artist/"
                        + listId + "/radio/?&access_token=" + accessToken;
                break;
            case FLOW:
                url = DeezerBrandConfig.API_URL + "user/me/flow?&access_token="
                        + accessToken;
                break;
            case PLAYLIST:
                url = DeezerBrandConfig.API_URL + "playlist/"
                        + listId + "/tracks?&index=" + offset + "&limit="
                        + limit + "&access_token=" + accessToken;
                break;
        }

        String response = executeRequest(url, null);
        return parseTrackDataSet(response, offset, limit);
    }

    /**
     * Favourite tracks with checksum caching. The cache key is the URL without the token, so
     * entries outlive token changes; the request adds the token and, when the cache has one, the
     * checksum. A NOT_MODIFIED or JSON_ERROR reply returns the cached data set, and other errors
     * propagate. With a null cache no request is made and an empty data set is returned. The
     * method synchronizes on this instance, not on lock.
     */
    synchronized DeezerTrack getFavoriteTracks(String accessToken, int offset,
                                                         int limit, DeezerCache cache)
            throws DeezerException {
        String url = DeezerBrandConfig.API_URL + "user/me/tracks?&index=" + offset
                + "&limit=" + limit;

        DeezerTrack ldataset = new DeezerTrack();

        if (cache != null) {
            DeezerLog.log(TAG, "getFavoriteTracks: check base url = "
                    + url);
            String ltrackCheckSum = cache.getChecksum(url);
            DeezerLog.log(TAG, "getFavoriteTracks: getCheckSum = "
                    + ltrackCheckSum);
            String urlN = url + "&access_token=" + accessToken;
            // The checksum goes after the token, so replaceAccessTokenInUrl finds the token's end
            // at the next '&'.
            if (TextUtils.isBlank(ltrackCheckSum) == false)
                urlN += "&checksum=" + ltrackCheckSum;

            String response = null;
            try {
                response = executeRequest(urlN, null);
            } catch (DeezerException de) {
                if (de.getErrorEnum() == DeezerErrorCode.PLAYFI_DEEZER_REQ_ERROR_NOT_MODIFIED ||
                        de.getErrorEnum() == DeezerErrorCode.PLAYFI_DEEZER_JSON_ERROR)
                    return (DeezerTrack) cache.getLocallyStoredData(
                            url, DeezerLocalStorage.DataSetType.TRACKDATASET.ordinal());
                else {
                    de.printStackTrace();
                    throw de;
                }
            }
            ldataset = parseTrackDataSet(response, offset, limit);

            // Only a non-empty page is stored, so an empty reply never overwrites the cached copy
            // for this URL.
            if (ldataset != null && ldataset.getTracks() != null
                    && ldataset.getTracks().size() > 0) {
                DeezerLog.log(TAG,
                        "getFavoriteArtists: first time ... storeDataLocally CheckSum = "
                                + ldataset.getChecksum());
                cache.storeDataLocally(url, ldataset.getChecksum(),
                        ldataset);
            }
        }
        return ldataset;
    }

    /**
     * The user's personal songs, paged by index and limit and parsed as tracks.
     */
    DeezerTrack getPersonalSongs(String accessToken,
                                               int offset, int limit) {
        String url = DeezerBrandConfig.API_URL + "user/me/personal_songs?&index=" + offset
                + "&limit=" + limit + "&access_token=" + accessToken;
        String response = executeRequest(url, null);

        return parseTrackDataSet(response, offset, limit);
    }

    /**
     * Searches with a fixed limit of 10 and offset 0 and parses the reply as tracks.
     */
    DeezerTrack searchAll(String accessToken, String searchString) {
        String url = DeezerBrandConfig.API_URL + "search/?q="
                + urlEncode(searchString) + "&limit=10&access_token="
                + accessToken;
        String response = executeRequest(url, null);

        return parseTrackDataSet(response, 0,
                10);
    }

    /**
     * Track search; the query text is URL-encoded before it goes into the URL.
     */
    DeezerTrack searchTracks(String accessToken,
                                            String searchString, int offset, int limit) {
        String url = DeezerBrandConfig.API_URL + "search/track/?q="
                + urlEncode(searchString) + "&index=" + offset
                + "&limit=" + limit + "&access_token=" + accessToken;
        String response = executeRequest(url, null);

        return parseTrackDataSet(response, offset, limit);
    }

    /**
     * Same shape as parseTrackDataSet, with the list parsed as albums.
     */
    private AlbumDataSet2 parseAlbumDataSet(String responseJsonStr,
                                                          int offset, int limit) {
        AlbumDataSet2 dataset = new AlbumDataSet2();
        dataset.setLimit(limit);
        dataset.setOffset(offset);
        if (TextUtils.isBlank(responseJsonStr) == false) {
            dataset.setAlbums(JsonParser.parseList(
                    Album.class, responseJsonStr));
            dataset.setTotal(JsonParser.parseTotal(responseJsonStr));
            dataset.setChecksum(JsonParser.parseChecksum(responseJsonStr));
        }
        return dataset;
    }

    /**
     * Favourite albums with the same checksum caching as getFavoriteTracks. A null cache means no
     * request and an empty data set, while NOT_MODIFIED or JSON_ERROR returns the stored
     * ALBUMDATASET entry.
     */
    AlbumDataSet2 getFavoriteAlbums(String accessToken, int offset,
                                                  int limit, DeezerCache cache) throws DeezerException {
        String url = DeezerBrandConfig.API_URL + "user/me/albums?&index=" + offset
                + "&limit=" + limit;
        AlbumDataSet2 dataset = new AlbumDataSet2();

        if (cache != null) {
            DeezerLog.log(TAG, "getFavoriteAlbums: check base url = "
                    + url);
            String lalbumCheckSum = cache.getChecksum(url);
            DeezerLog.log(TAG, "getFavoriteAlbums: getCheckSum = "
                    + lalbumCheckSum);
            String urlN = url + "&access_token=" + accessToken;
            if (TextUtils.isBlank(lalbumCheckSum) == false)
                urlN += "&checksum=" + lalbumCheckSum;

            String response;
            try {
                response = executeRequest(urlN, null);
            } catch (DeezerException de) {
                if (de.getErrorEnum() == DeezerErrorCode.PLAYFI_DEEZER_REQ_ERROR_NOT_MODIFIED ||
                        de.getErrorEnum() == DeezerErrorCode.PLAYFI_DEEZER_JSON_ERROR)
                {
                    return (AlbumDataSet2) cache.getLocallyStoredData(
                            url, DeezerLocalStorage.DataSetType.ALBUMDATASET.ordinal());
                }
                else {
                    throw de;
                }
            }
            dataset = parseAlbumDataSet(response, offset, limit);
            // Only a non-empty album page replaces the cached copy.
            if (dataset.getAlbums() != null && dataset.getAlbums().size() > 0) {
                DeezerLog
                        .log(TAG,
                                "getFavoriteAlbums: first time ... storeDataLocally CheckSum = "
                                        + dataset.getChecksum());
                cache.storeDataLocally(url, dataset.getChecksum(),
                        dataset);
            }
        }
        return dataset;
    }

    /**
     * Albums of one artist, paged by index and limit.
     */
    AlbumDataSet2 getArtistAlbums(String accessToken,
                                                long artistId, int offset, int limit) {
        String url = DeezerBrandConfig.API_URL + "artist/" + artistId
                + "/albums?&index=" + offset + "&limit=" + limit
                + "&access_token=" + accessToken;
        String response = executeRequest(url, null);

        return parseAlbumDataSet(response, offset, limit);
    }

    /**
     * Releases for one editorial id, paged by index and limit.
     */
    AlbumDataSet2 getEditorialReleases(String accessToken,
                                                     long editorialId, int offset, int limit) {
        String url = DeezerBrandConfig.API_URL + "editorial/"
                + editorialId + "/releases?&index=" + offset + "&limit="
                + limit + "&access_token=" + accessToken;
        String response = executeRequest(url, null);

        return parseAlbumDataSet(response, offset, limit);
    }

    /**
     * Album chart 0, paged by index and limit.
     */
    AlbumDataSet2 getChartAlbums(String accessToken,
                                               int offset, int limit) {
        String url = DeezerBrandConfig.API_URL + "chart/0/albums?&index=" + offset
                + "&limit=" + limit + "&access_token=" + accessToken;
        String response = executeRequest(url, null);

        return parseAlbumDataSet(response, offset, limit);
    }

    /**
     * Album search; the query text is URL-encoded before it goes into the URL.
     */
    AlbumDataSet2 searchAlbums(String accessToken,
                                             String searchString, int offset, int limit) {
        String url = DeezerBrandConfig.API_URL + "search/album/?q="
                + urlEncode(searchString) + "&index=" + offset + "&limit="
                + limit + "&access_token=" + accessToken;

        String response = executeRequest(url, null);
        return parseAlbumDataSet(response, offset, limit);
    }

    /**
     * Same shape as parseTrackDataSet, with the list parsed as artists.
     */
    private ArtistDataSet2 parseArtistDataSet(String responseJsonStr, int offset, int limit) {
        ArtistDataSet2 dataset = new ArtistDataSet2();
        dataset.setLimit(limit);
        dataset.setOffset(offset);
        if (TextUtils.isBlank(responseJsonStr) == false) {
            dataset.setArtists(JsonParser.parseList(
                    Artist.class, responseJsonStr));
            dataset.setTotal(JsonParser.parseTotal(responseJsonStr));
            dataset.setChecksum(JsonParser.parseChecksum(responseJsonStr));
        }
        return dataset;
    }

    /**
     * A single artist; the '?&access_token=' form keeps the token findable by
     * replaceAccessTokenInUrl.
     */
    Artist getArtist(String accessToken, long artistId) {
        String url = DeezerBrandConfig.API_URL + "artist/" + artistId
                + "?&access_token=" + accessToken;
        String response = executeRequest(url, null);
        return JsonParser.parseObject(Artist.class, response);
    }

    /**
     * Favourite artists with the same checksum caching as getFavoriteTracks. A null cache means no
     * request and an empty data set, while NOT_MODIFIED or JSON_ERROR returns the stored
     * ARTISTDATASET entry.
     */
    ArtistDataSet2 getFavoriteArtists(String accessToken, int offset,
                                                    int limit, DeezerCache cache) throws DeezerException {
        String url = DeezerBrandConfig.API_URL + "user/me/artists?&index=" + offset
                + "&limit=" + limit;

        ArtistDataSet2 dataset = new ArtistDataSet2();

        if (cache != null) {
            DeezerLog.log(TAG, "getFavoriteArtists: check base url = "
                    + url);
            String lartistCheckSum = cache.getChecksum(url);
            DeezerLog.log(TAG,
                    "getFavoriteArtists: getCheckSum = "
                            + lartistCheckSum);
            String urlN = url + "&access_token=" + accessToken;
            if (TextUtils.isBlank(lartistCheckSum) == false)
                urlN += "&checksum=" + lartistCheckSum;

            String response;
            try {
                response = executeRequest(urlN, null);
            } catch (DeezerException de) {
                if (de.getErrorEnum() == DeezerErrorCode.PLAYFI_DEEZER_REQ_ERROR_NOT_MODIFIED ||
                        de.getErrorEnum() == DeezerErrorCode.PLAYFI_DEEZER_JSON_ERROR)
                    return (ArtistDataSet2) cache.getLocallyStoredData(
                            url, DeezerLocalStorage.DataSetType.ARTISTDATASET.ordinal());
                else
                    throw de;
            }
            dataset = parseArtistDataSet(response, offset, limit);

            // Only a non-empty artist page replaces the cached copy.
            if (dataset != null && dataset.getArtists() != null && dataset.getArtists().size() > 0) {
                DeezerLog.log(TAG,
                        "getFavoriteArtists: first time ... storeDataLocally CheckSum = "
                                + dataset.getChecksum());
                cache.storeDataLocally(url, dataset.getChecksum(),
                        dataset);
            }
        }
        return dataset;
    }

    /**
     * Artists related to one artist, paged by index and limit.
     */
    ArtistDataSet2 getRelatedArtists(String accessToken,
                                                   long artistId, int offset, int limit) {
        String url = DeezerBrandConfig.API_URL + "artist/" + artistId
                + "/related?&index=" + offset + "&limit=" + limit + "&access_token=" + accessToken;
        String response = executeRequest(url, null);

        return parseArtistDataSet(response, offset, limit);
    }

    /**
     * Artist chart 0, paged by index and limit.
     */
    ArtistDataSet2 getChartArtists(String accessToken,
                                                 int offset, int limit) {
        String url = DeezerBrandConfig.API_URL + "chart/0/artists?&index=" + offset
                + "&limit=" + limit + "&access_token=" + accessToken;
        String response = executeRequest(url, null);

        return parseArtistDataSet(response, offset, limit);
    }

    /**
     * Artist search; the query text is URL-encoded before it goes into the URL.
     */
    ArtistDataSet2 searchArtists(String accessToken,
                                               String searchString, int offset, int limit) {
        String url = DeezerBrandConfig.API_URL + "search/artist/?q="
                + urlEncode(searchString) + "&index=" + offset + "&limit="
                + limit + "&access_token=" + accessToken;
        String response = executeRequest(url, null);

        return parseArtistDataSet(response, offset, limit);
    }

    /**
     * Same shape as parseTrackDataSet, with the list parsed as playlists.
     */
    private PlaylistDataSet parsePlaylistDataSet(String responseJsonStr,
                                                               int offset, int limit) {
        PlaylistDataSet dataset = new PlaylistDataSet();
        dataset.setLimit(limit);
        dataset.setOffset(offset);
        if (TextUtils.isBlank(responseJsonStr) == false) {
            dataset.setPlaylists(JsonParser.parseList(
                    Playlist.class, responseJsonStr));
            dataset.setTotal(JsonParser.parseTotal(responseJsonStr));
            dataset.setChecksum(JsonParser.parseChecksum(responseJsonStr));
        }
        return dataset;
    }

    /**
     * Favourite playlists with the same checksum caching as getFavoriteTracks, but the page is
     * split into favourite, own and friends' playlists before it is returned and cached. unique_id
     * is the creator id that counts as the user's own.
     */
    FavoritePlaylistDataSet getFavoritePlaylists(String accessToken,
                                                               long unique_id, int offset, int limit,
                                                               DeezerCache cache) throws DeezerException {
        String url = DeezerBrandConfig.API_URL + "user/me/playlists?&index=" + offset
                + "&limit=" + limit;

        FavoritePlaylistDataSet finalDataset = new FavoritePlaylistDataSet();

        if (cache != null) {
            DeezerLog.log(TAG, "getFavoritePlaylists: check base url = "
                    + url);
            String lartistCheckSum = cache.getChecksum(url);
            DeezerLog.log(TAG,
                    "getFavoritePlaylists: getCheckSum = "
                            + lartistCheckSum);
            String urlN = url + "&access_token=" + accessToken;
            if (TextUtils.isBlank(lartistCheckSum) == false)
                urlN += "&checksum=" + lartistCheckSum;

            String response;
            try {
                response = executeRequest(urlN, null);
            } catch (DeezerException de) {
                if (de.getErrorEnum() == DeezerErrorCode.PLAYFI_DEEZER_REQ_ERROR_NOT_MODIFIED ||
                        de.getErrorEnum() == DeezerErrorCode.PLAYFI_DEEZER_JSON_ERROR)
                    return (FavoritePlaylistDataSet) cache.getLocallyStoredData(
                            url, DeezerLocalStorage.DataSetType.FAVORITE_PLAYLIST_DATA_SET.ordinal());
                else {
                    throw de;
                }
            }

            PlaylistDataSet dataset = parsePlaylistDataSet(response, offset, limit);
            // A fresh set replaces the default one, so an empty page returns an empty set that is
            // not cached.
            finalDataset = new FavoritePlaylistDataSet();
            // A loved playlist becomes the favourite, and if several are loved the last one wins.
            // Playlists whose creator id equals unique_id go to my playlists, and the rest go to
            // friends' playlists.
            if (dataset.getPlaylists() != null && dataset.getPlaylists().size() > 0) {
                ArrayList<Playlist> myPlaylists = new ArrayList<Playlist>();
                ArrayList<Playlist> friendsPlaylists = new ArrayList<Playlist>();
                for (Playlist playlistObj : dataset.getPlaylists()) {
                    if (playlistObj.isPlaylistLoved())
                        finalDataset.setFavoritePlaylist(playlistObj);
                    else if (playlistObj.getPlaylistCreator().getCreatorId() == unique_id)
                        myPlaylists.add(playlistObj);
                    else
                        friendsPlaylists.add(playlistObj);
                }
                finalDataset.setFriendsPlaylists(friendsPlaylists);
                finalDataset.setMyPlaylists(myPlaylists);

                DeezerLog
                        .log(TAG,
                                "getFavoritePlaylists: first time ... storeDataLocally CheckSum = "
                                        + dataset.getChecksum());

                // The split set, not the raw page, is cached, matching the
                // FAVORITE_PLAYLIST_DATA_SET type read back on the cache fallback above.
                cache.storeDataLocally(url, dataset.getChecksum(),
                        finalDataset);
            }
        }
        return finalDataset;
    }

    /**
     * Playlist chart 0, paged by index and limit.
     */
    PlaylistDataSet getChartPlaylists(String accessToken,
                                                    int offset, int limit) {
        String url = DeezerBrandConfig.API_URL + "chart/0/playlists?&index=" + offset
                + "&limit=" + limit + "&access_token=" + accessToken;
        String response = executeRequest(url, null);

        return parsePlaylistDataSet(response, offset, limit);
    }

    /**
     * Lists all editorials; the reply is parsed straight into Editorial objects, with no data-set
     * wrapper.
     */
    List<Editorial> getEditorials(String accessToken) {
        String url = DeezerBrandConfig.API_URL + "editorial/?"
                + "&access_token=" + accessToken;
        String response = executeRequest(url, null);

        return JsonParser.parseList(Editorial.class, response);
    }

    /**
     * Same shape as parseTrackDataSet, with the list parsed as radios.
     */
    private DeezerRadio parseRadioDataSet(String responseJsonStr,
                                                        int offset, int limit) {
        DeezerRadio dataset = new DeezerRadio();
        dataset.setLimit(limit);
        dataset.setOffset(offset);
        if (TextUtils.isBlank(responseJsonStr) == false) {
            dataset.setRadios(JsonParser.parseList(
                    Radio.class, responseJsonStr));
            dataset.setTotal(JsonParser.parseTotal(responseJsonStr));
            dataset.setChecksum(JsonParser.parseChecksum(responseJsonStr));
        }
        return dataset;
    }

    /**
     * Favourite radios with the same checksum caching as getFavoriteTracks. A null cache means no
     * request and an empty data set, while NOT_MODIFIED or JSON_ERROR returns the stored
     * RADIODATASET entry.
     */
    DeezerRadio getFavoriteRadios(String accessToken, int offset,
                                                int limit, DeezerCache cache) throws DeezerException {
        String url = DeezerBrandConfig.API_URL + "user/me/radios?&index=" + offset + "&limit="
                + limit;
        DeezerRadio dataset = new DeezerRadio();
        if (cache != null) {
            DeezerLog.log(TAG, "getFavoriteRadios: check base url = "
                    + url);
            String lradioCheckSum = cache.getChecksum(url);
            DeezerLog.log(TAG,
                    "getFavoriteRadios: getCheckSum = "
                            + lradioCheckSum);
            String urlN = url + "&access_token=" + accessToken;
            if (TextUtils.isBlank(lradioCheckSum) == false)
                urlN += "&checksum=" + lradioCheckSum;

            String response;
           try {
               response = executeRequest(urlN, null);
           } catch (DeezerException de) {
               if (de.getErrorEnum() == DeezerErrorCode.PLAYFI_DEEZER_REQ_ERROR_NOT_MODIFIED ||
                       de.getErrorEnum() == DeezerErrorCode.PLAYFI_DEEZER_JSON_ERROR)
                   return (DeezerRadio) cache.getLocallyStoredData(
                           url, DeezerLocalStorage.DataSetType.RADIODATASET.ordinal());
               else
                   throw de;
           }

            dataset = parseRadioDataSet(response, offset, limit);

            // Only a non-empty radio page replaces the cached copy.
            if (dataset != null && dataset.getRadios() != null && dataset.getRadios().size() > 0) {
                DeezerLog.log(TAG,
                        "RadioDataSet: first time ... storeDataLocally CheckSum = "
                                + dataset.getChecksum());
                cache.storeDataLocally(url, dataset.getChecksum(),
                        dataset);
            }
        }
        return dataset;
    }

    /**
     * Radio genres, parsed straight into RadioCategory objects.
     */
    List<RadioCategory> getRadioCategories(String accessToken) {
        String url = DeezerBrandConfig.API_URL + "radio/genres?&access_token="
                + accessToken;
        String response = executeRequest(url, null);

        return JsonParser.parseList(RadioCategory.class, response);
    }

    /**
     * The user who owns the token, parsed into a User.
     */
    User getCurrentUser(String accessToken) {
        String url = DeezerBrandConfig.API_URL + "user/me/?&access_token=" + accessToken;
        String response = executeRequest(url, null);

        return JsonParser.parseObject(User.class, response);
    }
}
