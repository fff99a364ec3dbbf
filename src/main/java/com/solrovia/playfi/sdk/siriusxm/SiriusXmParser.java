/*
 * Fetches JSON from the service's HTTP endpoints and maps each response into the SDK's model
 * objects: configuration, authentication challenge and session, channel lineup, stream token data,
 * channel, historical and on-demand metadata, presets, shows and episodes. Every fetch except
 * fetchIntValue goes through requestJson, which builds the URL with buildUrl, reads the body with
 * readResponse while sending the client header from requestContext, parses it, and turns network
 * and JSON failures into SiriusXmException codes. Error codes inside a parsed body are checked by
 * each fetch method and thrown as further SiriusXmException codes. fetchConfiguration stores its
 * result in serviceConfig, which buildEpisodesUrl reads, so configuration must be fetched before
 * the show and featured-show methods run. Episode timing uses a caller-supplied time, or an NTP
 * query from getNetworkTime when the caller passes -1000.
 */
package com.solrovia.playfi.sdk.siriusxm;

import android.os.Debug;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The authentication methods and fetchChannelMetadata are synchronized on the instance, so those
 * run one at a time per parser; the other fetch methods are not synchronized, yet they share
 * errorMessage, serviceConfig, memoryInfo and the NTP client.
 */
class SiriusXmParser {
	/**
	 * Supplies the header name and client id sent with every request, the configuration URL used
	 * for the re-fetch after login, and the locale and format segments of episode URLs.
	 */
	private SiriusXmConfig requestContext;
	/**
	 * One NTP client per parser; getNetworkTime opens and closes it around each query, and the
	 * constructor gives it its timeout.
	 */
	private final NTPUDPClient timeClient = new NTPUDPClient();
	/**
	 * Reused buffer that Debug.getMemoryInfo fills only when reading a response runs out of
	 * memory, so the report can be built without a fresh allocation.
	 */
	private final Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
	/**
	 * Null until buildConfiguration runs; buildEpisodesUrl dereferences it, so any show or episode
	 * listing before fetchConfiguration throws NullPointerException.
	 */
	private ServerConfig serviceConfig;
	private static String logPrefix = "SiriusXMParser - ";
	/**
	 * When true, the out-of-memory report in readResponse is passed to com.a.a.a_2.a as well as to
	 * AppLogger.
	 */
	private final boolean verboseLogging;

	/**
	 * Written by completeAuthentication from the first entry of a messages array when a second
	 * entry exists; nothing here clears it, so getErrorMessage keeps returning the last text seen.
	 */
	private String errorMessage;

	public SiriusXmParser(SiriusXmConfig requestContext, boolean verboseLogging) {
		this.requestContext = requestContext;
		this.verboseLogging = verboseLogging;
		// 10,000 ms, so an unanswered NTP request gives up after ten seconds and getNetworkTime
		// returns 0.
		timeClient.setDefaultTimeout(10000);
	}

	/**
	 * Reads the whole response body into one string. Only http(s) URLs get the header, the method
	 * and the POST body. Any other scheme is opened with defaults, which gives a plain GET without
	 * the header. Failures are printed and rethrown unchanged.
	 */
	private static String readResponse(URL url, String body, String type, String requestProperty, String token, boolean verboseLogging,
			Debug.MemoryInfo memInfo) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		String result = "";
		long startTimeMills = System.currentTimeMillis();
		// Counted chunk by chunk so the out-of-memory report can say how far the read got before
		// failing.
		int charactersRead = 0;
		URLConnection urlConnection = null;
		try {

			// A plain prefix test on the full URL text, so both http and https take this branch;
			// the cast holds for https too because HttpsURLConnection extends HttpURLConnection.
			if (url.toString().startsWith("http")) {
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(20000);
				urlConnection.setReadTimeout(20000);
				// requestProperty is the header name and token its value; requestJson and
				// fetchIntValue pass the client header and the client id from requestContext.
				urlConnection.setRequestProperty(requestProperty, token);
				((HttpURLConnection) urlConnection).setRequestMethod(type);
				urlConnection.setDoInput(true);
				// Output has to be enabled before getOutputStream is called, or the POST body
				// cannot be written.
				if (type == "POST") {
					urlConnection.setDoOutput(true);
				}

				// Send body only if its type POST
				if (type == "POST" && body != null && body != "") {
					// DataOutputStream.writeBytes writes each char of the body as its low byte.
					DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
					wr.writeBytes(body);
					// Closing the output stream finishes the request body before the response is
					// read below.
					wr.close();
				}
			} else {
				// Any non-http scheme gets a default connection: no header, no method and no body
				// are set, so the body argument is ignored.
				urlConnection = url.openConnection();
			}

			// Set again for both branches; for the non-http branch these are the only timeouts, 20
			// seconds each for connecting and for each read.
			urlConnection.setConnectTimeout(20000);
			urlConnection.setReadTimeout(20000);
			// getInputStream sends the request if it was not already sent; the reader decodes the
			// bytes with the platform default charset.
			BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			StringBuilder total = new StringBuilder();

			try {
				char[] buffer = new char[1024];
				int bytesRead = 0;
				// Reads up to 1024 chars per pass and appends only the count actually read,
				// stopping when read returns -1 at end of stream.
				while (bytesRead != -1) {
					bytesRead = r.read(buffer);
					if (bytesRead != -1) {
						total.append(buffer, 0, bytesRead);
						charactersRead += bytesRead;
					}
				}
			} finally {
				// Runs even when an append throws OutOfMemoryError, so the stream is released
				// before the outer handler reports the error.
				r.close();
			}
			result = total.toString();

			Log.d("sdk.siriusxm", "took1 " + (System.currentTimeMillis() - startTimeMills) + " mills");
		} catch (OutOfMemoryError error) {
			StringBuilder memoryInfoStringBuilder = new StringBuilder();
			// Fills the caller's MemoryInfo object in place with the current process's heap
			// figures.
			Debug.getMemoryInfo(memInfo);
			memoryInfoStringBuilder.append(" dalvikPrivateDirty [" + memInfo.dalvikPrivateDirty + "]");
			memoryInfoStringBuilder.append(" dalvikPss [" + memInfo.dalvikPss + "]");
			memoryInfoStringBuilder.append(" dalvikSharedDirty [" + memInfo.dalvikSharedDirty + "]");
			memoryInfoStringBuilder.append(" nativePrivateDirty [" + memInfo.nativePrivateDirty + "]");
			memoryInfoStringBuilder.append(" nativePss [" + memInfo.nativePss + "]");
			memoryInfoStringBuilder.append(" nativeSharedDirty [" + memInfo.nativeSharedDirty + "]");
			memoryInfoStringBuilder.append(" otherPrivateDirty [" + memInfo.otherPrivateDirty + "]");
			memoryInfoStringBuilder.append(" otherPss [" + memInfo.otherPss + "]");
			memoryInfoStringBuilder.append(" otherSharedDirty [" + memInfo.otherSharedDirty + "]");

			// Runtime reports the heap limit, free and total memory in bytes.
			Runtime runtime = Runtime.getRuntime();
			AppLogger.info("sdk.siriusxm",
					"Memory : Max [" + runtime.maxMemory() + "] Free [" + runtime.freeMemory() + "] Total [" + runtime.totalMemory() + "]");
			AppLogger.error("sdk.siriusxm", "Parse from [" + url + "] failed due to OutOfMemory after reading [" + charactersRead + "] characters");
			AppLogger.error("sdk.siriusxm", "Memory Info [" + memoryInfoStringBuilder.toString() + "]");

			if (verboseLogging) {
				com.a.a.a_2.a("[sdk.siriusxm] Memory : Max [" + runtime.maxMemory() + "] Free [" + runtime.freeMemory() + "] Total ["
						+ runtime.totalMemory() + "]");
				com.a.a.a_2.a("[sdk.siriusxm] Parse from [" + url + "] failed due to OutOfMemory after reading [" + charactersRead
						+ "] characters");
				com.a.a.a_2.a("[sdk.siriusxm] Memory Info [" + memoryInfoStringBuilder.toString() + "]");
			}

			throw error;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return result;
	}

	/**
	 * Helper method to load a web page into a JSON Object.
	 */
	private JSONObject requestJson(String url, String body, String type)
			throws SiriusXmException, IOException, KeyManagementException, NoSuchAlgorithmException {

		// Stays null when url is null or type matches neither branch; the callers in this class
		// read fields from the result without a null check.
		JSONObject mainObject = null;
		// buildUrl is run here for the log line and again inside the branch, so the string is
		// decoded and re-encoded twice per request.
		AppLogger.debug("sdk.siriusxm", "Calling URL = " + buildUrl(url));

		try {
			// The callers in this class pass the literals "GET" and "POST", which these == tests
			// match.
			if (url != null && type == "GET") {
				// getClientHeader names the header and getClientId supplies its value for this
				// request.
				String json = readResponse(buildUrl(url), body, "GET", requestContext.getClientHeader(), requestContext.getClientId(), verboseLogging, memoryInfo);
				mainObject = new JSONObject(json);
			} else if (url != null && type == "POST") {
				String json = readResponse(buildUrl(url), body, "POST", requestContext.getClientHeader(), requestContext.getClientId(), verboseLogging, memoryInfo);
				mainObject = new JSONObject(json);
			}
		} catch (NullPointerException npe) {
			throw new SiriusXmException(SiriusXmErrorCode.UNSUCCESSFUL_REQUEST);
		} catch (JSONException je) {
			throw new SiriusXmException(SiriusXmErrorCode.JSONPARSER_EXCEPTION);
		} catch (ConnectException e) {
			throw new SiriusXmException(SiriusXmErrorCode.CONNECTION_FAILED);
		} catch (UnknownHostException e) {
			throw new SiriusXmException(SiriusXmErrorCode.UNKNOWN_HOST);
		} catch (SSLPeerUnverifiedException e) {
			throw new SiriusXmException(SiriusXmErrorCode.SSL_PEER_UNVERIFIED);
		} catch (ConnectTimeoutException e) {
			throw new SiriusXmException(SiriusXmErrorCode.CONNECTION_TIMEOUT);
		} catch (SocketTimeoutException | SocketException e) {
			throw new SiriusXmException(SiriusXmErrorCode.SOCKET_TIMEOUT);
		} catch (SSLProtocolException e) {
			throw new SiriusXmException(SiriusXmErrorCode.SSL_PROTOCOL_EXCEPTOION);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return mainObject;
	}

	private URL buildUrl(String url) {
		URL result = null;
		try {
			String decodedURL = URLDecoder.decode(url, "UTF-8");
			URL urlData = new URL(decodedURL);
			URI uri = new URI(urlData.getProtocol(), urlData.getUserInfo(), urlData.getHost(), urlData.getPort(), urlData.getPath(),
					urlData.getQuery(), urlData.getRef());
			result = uri.toURL();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/*
	 * Fetches Configuration For Application
	 */
	protected ServerConfig fetchConfiguration(String urlString)
			throws SiriusXmException, IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
		HashMap<String, String> mapGlobal = null;
		HashMap<String, String> mapLocal = null;
		JSONObject mainObject = null;
		// Loads the configuration document; network and parse failures arrive here as
		// SiriusXmException from requestJson.
		mainObject = requestJson(urlString, null, "GET");

		// When configResponse is missing, both maps end up empty and every value comes from what
		// the configuration object already holds.
		JSONObject configArrayObj = mainObject.optJSONObject("configResponse");
		JSONObject localObject = null;
		JSONObject globalObject = null;
		if (configArrayObj != null) {
			localObject = configArrayObj.optJSONObject("consumerConfig");
			// getJSONObject throws JSONException when configResponse exists but has no
			// globalConfig, while a missing consumerConfig is only treated as empty.
			globalObject = configArrayObj.getJSONObject("globalConfig");
		}

		if (localObject != null) {
			mapLocal = parseConfigList(localObject);
		} else {
			mapLocal = new HashMap<String, String>();
		}

		if (globalObject != null) {
			mapGlobal = parseConfigList(globalObject);
		} else {
			mapGlobal = new HashMap<String, String>();
		}

		// Consumer values take precedence over global values key by key in buildConfiguration.
		return buildConfiguration(mapLocal, mapGlobal);
	}

	private HashMap<String, String> parseConfigList(JSONObject jObject) {
		JSONArray configArray = null;
		HashMap<String, String> map = new HashMap<String, String>();
		configArray = jObject.optJSONArray("config");
		for (int i = 0; i < configArray.length(); i++) {
			JSONObject entry = configArray.optJSONObject(i);
			map.put(entry.optString("@name"), entry.optString("@value"));
		}
		return map;
	}

	/**
	 * For each key, the consumer value is used when StringUtils.isEmpty is false for it; otherwise the
	 * global value is tried under the same test. When both fail, the setter is not called and the
	 * instance keeps whatever an earlier call stored.
	 */
	private ServerConfig buildConfiguration(HashMap<String, String> configLocalMap, HashMap<String, String> configGlobalMap) {
		// Stored in the field so buildEpisodesUrl can read the on-demand base URL and client id
		// later.
		serviceConfig = ServerConfig.getInstance();

		// optString turns missing consumer fields into "", which StringUtils.isEmpty treats like a
		// missing key. Example: consumer "" and global "x" stores "x".
		if (!StringUtils.isEmpty(configLocalMap.get("authenticationConsumer"))) {
			serviceConfig.setAuthenticationConsumer(configLocalMap.get("authenticationConsumer"));
		} else if (!StringUtils.isEmpty(configGlobalMap.get("authenticationConsumer"))) {
			serviceConfig.setAuthenticationConsumer(configGlobalMap.get("authenticationConsumer"));
		}

		if (!StringUtils.isEmpty(configLocalMap.get("channelLineupConsumer"))) {
			serviceConfig.setChannelLineupConsumer(configLocalMap.get("channelLineupConsumer"));
		} else if (!StringUtils.isEmpty(configGlobalMap.get("channelLineupConsumer"))) {
			serviceConfig.setChannelLineupConsumer(configGlobalMap.get("channelLineupConsumer"));
		}

		// MaxIdleTime is the one key whose global value is parsed without the StringUtils.isEmpty test, so
		// a missing or non-numeric global value throws NumberFormatException. Example: "30"
		// becomes 30 * 1000 * 60 = 1,800,000 ms.
		if (!StringUtils.isEmpty(configLocalMap.get("MaxIdleTime"))) {
			/*
			 * values are in minutes so we have to convert it in milli-seconds so it
			 * can be used properly throughout the application.
			 */
			Long maxIdleTime = Long.parseLong(configLocalMap.get("MaxIdleTime")) * 1000 * 60;
			// Stored in milliseconds; a consumer value that is present but not numeric throws
			// NumberFormatException instead of falling back to the global value.
			serviceConfig.setMaxIdleTime(maxIdleTime);
			AppLogger.debug("sdk.siriusxm", "MAX_IDLE_TIME = " + maxIdleTime + " from configLocal in milli-seconds");
		} else {
			/*
			 * values are in minutes so we have to convert it in milli-seconds so it
			 * can be used properly throughout the application.
			 */
			Long maxIdleTime = Long.parseLong(configGlobalMap.get("MaxIdleTime")) * 1000 * 60;
			serviceConfig.setMaxIdleTime(maxIdleTime);
			AppLogger.debug("sdk.siriusxm", "MAX_IDLE_TIME = " + maxIdleTime + " from configGlobal in milli-seconds");
		}

		if (!StringUtils.isEmpty(configLocalMap.get("onDemandConsumer"))) {
			serviceConfig.setOnDemandConsumer(configLocalMap.get("onDemandConsumer"));
		} else if (!StringUtils.isEmpty(configGlobalMap.get("onDemandConsumer"))) {
			serviceConfig.setOnDemandConsumer(configGlobalMap.get("onDemandConsumer"));
		}

		if (!StringUtils.isEmpty(configLocalMap.get("EPGConsumerType"))) {
			serviceConfig.setEpgConsumerType(configLocalMap.get("EPGConsumerType"));
		} else if (!StringUtils.isEmpty(configGlobalMap.get("EPGConsumerType"))) {
			serviceConfig.setEpgConsumerType(configGlobalMap.get("EPGConsumerType"));
		}

		if (!StringUtils.isEmpty(configLocalMap.get("ConfigurationBaseUrl"))) {
			serviceConfig.setConfigurationBaseUrl(configLocalMap.get("ConfigurationBaseUrl"));
		} else if (!StringUtils.isEmpty(configGlobalMap.get("ConfigurationBaseUrl"))) {
			serviceConfig.setConfigurationBaseUrl(configGlobalMap.get("ConfigurationBaseUrl"));
		}

		if (!StringUtils.isEmpty(configLocalMap.get("AuthenticationBaseUrl"))) {
			serviceConfig.setAuthenticationBaseUrl(configLocalMap.get("AuthenticationBaseUrl"));
		} else if (!StringUtils.isEmpty(configGlobalMap.get("AuthenticationBaseUrl"))) {
			serviceConfig.setAuthenticationBaseUrl(configGlobalMap.get("AuthenticationBaseUrl"));
		}

		if (!StringUtils.isEmpty(configLocalMap.get("ChannelLineUpBaseUrl"))) {
			serviceConfig.setChannelLineUpBaseUrl(configLocalMap.get("ChannelLineUpBaseUrl"));
		} else if (!StringUtils.isEmpty(configGlobalMap.get("ChannelLineUpBaseUrl"))) {
			serviceConfig.setChannelLineUpBaseUrl(configGlobalMap.get("ChannelLineUpBaseUrl"));
		}

		if (!StringUtils.isEmpty(configLocalMap.get("ForgotPasswordUrl"))) {
			serviceConfig.setForgotPasswordUrl(configLocalMap.get("ForgotPasswordUrl"));
		} else if (!StringUtils.isEmpty(configGlobalMap.get("ForgotPasswordUrl"))) {
			serviceConfig.setForgotPasswordUrl(configGlobalMap.get("ForgotPasswordUrl"));
		}

		if (!StringUtils.isEmpty(configLocalMap.get("HistoricalMetadataBaseUrl"))) {
			serviceConfig.setHistoricalMetadataBaseUrl(configLocalMap.get("HistoricalMetadataBaseUrl"));
		} else if (!StringUtils.isEmpty(configGlobalMap.get("HistoricalMetadataBaseUrl"))) {
			serviceConfig.setHistoricalMetadataBaseUrl(configGlobalMap.get("HistoricalMetadataBaseUrl"));
		}

		if (!StringUtils.isEmpty(configLocalMap.get("MessagingBaseUrl"))) {
			serviceConfig.setMessagingBaseUrl(configLocalMap.get("MessagingBaseUrl"));
		} else if (!StringUtils.isEmpty(configGlobalMap.get("MessagingBaseUrl"))) {
			serviceConfig.setMessagingBaseUrl(configGlobalMap.get("MessagingBaseUrl"));
		}

		if (!StringUtils.isEmpty(configLocalMap.get("MetadataBaseUrl"))) {
			serviceConfig.setMetadataBaseUrl(configLocalMap.get("MetadataBaseUrl"));
		} else if (!StringUtils.isEmpty(configGlobalMap.get("MetadataBaseUrl"))) {
			serviceConfig.setMetadataBaseUrl(configGlobalMap.get("MetadataBaseUrl"));
		}

		if (!StringUtils.isEmpty(configLocalMap.get("MountainServerUrl"))) {
			serviceConfig.setMountainServerUrl(configLocalMap.get("MountainServerUrl"));
		} else if (!StringUtils.isEmpty(configGlobalMap.get("MountainServerUrl"))) {
			serviceConfig.setMountainServerUrl(configGlobalMap.get("MountainServerUrl"));
		}

		if (!StringUtils.isEmpty(configLocalMap.get("TokenBaseUrl"))) {
			serviceConfig.setTokenBaseUrl(configLocalMap.get("TokenBaseUrl"));
		} else if (!StringUtils.isEmpty(configGlobalMap.get("TokenBaseUrl"))) {
			serviceConfig.setTokenBaseUrl(configGlobalMap.get("TokenBaseUrl"));
		}

		if (!StringUtils.isEmpty(configLocalMap.get("EPGBaseUrl"))) {
			serviceConfig.setEpgBaseUrl(configLocalMap.get("EPGBaseUrl"));
		} else if (!StringUtils.isEmpty(configGlobalMap.get("EPGBaseUrl"))) {
			serviceConfig.setEpgBaseUrl(configGlobalMap.get("EPGBaseUrl"));
		}

		if (!StringUtils.isEmpty(configLocalMap.get("RegistrationUrl"))) {
			serviceConfig.setRegistrationUrl(configLocalMap.get("RegistrationUrl"));
		} else if (!StringUtils.isEmpty(configGlobalMap.get("RegistrationUrl"))) {
			serviceConfig.setRegistrationUrl(configGlobalMap.get("RegistrationUrl"));
		}

		if (!StringUtils.isEmpty(configLocalMap.get("OnDemandBaseUrl"))) {
			serviceConfig.setOnDemandBaseUrl(configLocalMap.get("OnDemandBaseUrl"));
		} else if (!StringUtils.isEmpty(configGlobalMap.get("OnDemandBaseUrl"))) {
			serviceConfig.setOnDemandBaseUrl(configGlobalMap.get("OnDemandBaseUrl"));
		}

		if (!StringUtils.isEmpty(configLocalMap.get("PresetsBaseUrl"))) {
			serviceConfig.setPresetsBaseUrl(configLocalMap.get("PresetsBaseUrl"));
		} else if (!StringUtils.isEmpty(configGlobalMap.get("PresetsBaseUrl"))) {
			serviceConfig.setPresetsBaseUrl(configGlobalMap.get("PresetsBaseUrl"));
		}

		if (!StringUtils.isEmpty(configLocalMap.get("StreamingRoyaltyReportingBaseUrl"))) {
			serviceConfig.setStreamingRoyaltyReportingBaseUrl(configLocalMap.get("StreamingRoyaltyReportingBaseUrl"));
		} else if (!StringUtils.isEmpty(configGlobalMap.get("StreamingRoyaltyReportingBaseUrl"))) {
			serviceConfig.setStreamingRoyaltyReportingBaseUrl(configGlobalMap.get("StreamingRoyaltyReportingBaseUrl"));
		}

		if (!StringUtils.isEmpty(configLocalMap.get("campaignCode"))) {
			serviceConfig.setCampaignCode(configLocalMap.get("campaignCode"));
		} else if (!StringUtils.isEmpty(configGlobalMap.get("campaignCode"))) {
			serviceConfig.setCampaignCode(configGlobalMap.get("campaignCode"));
		}

		if (!StringUtils.isEmpty(configLocalMap.get("manageAccount"))) {
			serviceConfig.setManageAccount(configLocalMap.get("manageAccount"));
		} else if (!StringUtils.isEmpty(configGlobalMap.get("manageAccount"))) {
			serviceConfig.setManageAccount(configGlobalMap.get("manageAccount"));
		}

		// The same object stored in serviceConfig is returned.
		return serviceConfig;

	}
	
	/*
	 * 
	 * Initial Authentication Call
	 */
	protected synchronized AuthenticationChallenge initialAuthenticate(String urlString)
			throws SiriusXmException, IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
		JSONObject mainObject = null;
		/*
		 * Loading the web page into a JSON Object
		 */
		long startTimeMills = System.currentTimeMillis();
		// Network and parse failures surface as SiriusXmException from requestJson before any
		// field is read.
		mainObject = requestJson(urlString, null, "GET");
		Log.d("sdk.siriusxm", "makeInitialAuthenticationServiceCall: took " + (System.currentTimeMillis() - startTimeMills) + " mills");

		// A missing AuthenticationResponse object leaves this null, and the status read below then
		// throws NullPointerException.
		JSONObject authenticationResponseObject = mainObject.optJSONObject("AuthenticationResponse");

		// Success is a status of exactly 1; a missing status gives "" from optString and
		// Integer.parseInt throws NumberFormatException.
		if (Integer.parseInt(authenticationResponseObject.optString("status")) != 1) {
			// getJSONObject throws JSONException when a failed response has no messages object.
			JSONObject messageObject = authenticationResponseObject.getJSONObject("messages");
			if (messageObject != null) {
				int code = Integer.parseInt(messageObject.getString("code"));
				// Code 300 is reported as INVALID_USERNAME and any other failure code as
				// UNSUCCESSFUL_REQUEST.
				if (code == 300) {

					throw new SiriusXmException(SiriusXmErrorCode.INVALID_USERNAME);
				} else {
					throw new SiriusXmException(SiriusXmErrorCode.UNSUCCESSFUL_REQUEST);
				}
			}
		}
		// Copies the five challenge fields as strings; any missing field is stored as "".
		AuthenticationChallenge authenticationChallenge = new AuthenticationChallenge();
		authenticationChallenge.setAuthenticationChallenge(authenticationResponseObject.optString("authenticationChallenge"));
		authenticationChallenge.setHashMethod(authenticationResponseObject.optString("hashMethod"));
		authenticationChallenge.setIterationsCount(authenticationResponseObject.optString("iterationsCount"));
		authenticationChallenge.setPasswordHashType(authenticationResponseObject.optString("passwordHashType"));
		authenticationChallenge.setSalt(authenticationResponseObject.optString("salt"));
		return authenticationChallenge;
	}

	/*
	 * Authentication Challenge . 1st step for authentication
	 */
	protected synchronized AuthenticationChallenge fetchAuthenticationChallenge(String urlString)
			throws SiriusXmException, IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
		JSONObject mainObject = null;
		AuthenticationChallenge authenticationChallenge = null;
		// Same request and status handling as initialAuthenticate, but only the challenge and the
		// password hash type are copied.
		mainObject = requestJson(urlString, null, "GET");
		JSONObject authenticationResponseObject = mainObject.optJSONObject("AuthenticationResponse");

		// Status must parse to 1; otherwise code 300 in messages throws INVALID_USERNAME and other
		// codes throw UNSUCCESSFUL_REQUEST.
		if (Integer.parseInt(authenticationResponseObject.optString("status")) != 1) {
			JSONObject messageObject = authenticationResponseObject.getJSONObject("messages");
			if (messageObject != null) {
				int code = Integer.parseInt(messageObject.getString("code"));
				if (code == 300) {

					throw new SiriusXmException(SiriusXmErrorCode.INVALID_USERNAME);
				} else {

					throw new SiriusXmException(SiriusXmErrorCode.UNSUCCESSFUL_REQUEST);
				}
			}
		}
		// Fields other than the challenge and password hash type are left at the defaults of a new
		// AuthenticationChallenge.
		authenticationChallenge = new AuthenticationChallenge();
		authenticationChallenge.setAuthenticationChallenge(authenticationResponseObject.optString("authenticationChallenge"));
		authenticationChallenge.setPasswordHashType(authenticationResponseObject.optString("passwordHashType"));
		return authenticationChallenge;
	}
	
	/*
	 * User authentication against the platform.
	 */
	protected synchronized SiriusXmSession completeAuthentication(String urlString, String requestBody)
			throws SiriusXmException, IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
		JSONObject mainObject = null;
		SiriusXmSession sessionData = null;
		/*
		 * Loading the web page into a JSON Object
		 */
		long startTimeMills = System.currentTimeMillis();
		// The credentials travel in requestBody as a POST, so readResponse writes them before
		// reading the reply.
		mainObject = requestJson(urlString, requestBody, "POST");
		Log.d("sdk.siriusxm", "makeCompleteAuthenticationServiceCall: took " + (System.currentTimeMillis() - startTimeMills) + " mills");

		JSONObject authenticationResponseObject = mainObject.optJSONObject("AuthenticationResponse");
		// messages may arrive as a single object or as an array, and only one of these two reads
		// can find it.
		JSONObject jMessageObject = authenticationResponseObject.optJSONObject("messages");
		// Check if we are able to parase code
		int code = 100;
		if (jMessageObject != null) {
			// Throws NumberFormatException when the messages object has no numeric code.
			code = Integer.parseInt(jMessageObject.optString("code"));
		}

		// When messages is an array, the code is taken from its second entry and the message text
		// from its first.
		JSONArray messagesArray = authenticationResponseObject.optJSONArray("messages");
		// Check if we have a userMessage in messages array
		if (messagesArray != null && messagesArray.optJSONObject(1) != null) {
			code = Integer.parseInt(messagesArray.optJSONObject(1).getString("code"));
			// Saved before any throw, so a caller that catches the exception can read the text
			// through getErrorMessage.
			errorMessage = messagesArray.optJSONObject(0).getString("message");
			// Codes 1020, 1030 and 4000 mean INVALID_ACCOUNT and 1050 means MAX_LOGIN_EXCEEDED;
			// any other code falls through to the password checks below.
			if (code == 1020 || code == 1030 || code == 4000) {

				throw new SiriusXmException(SiriusXmErrorCode.INVALID_ACCOUNT);
			} else if (code == 1050) {

				throw new SiriusXmException(SiriusXmErrorCode.MAX_LOGIN_EXCEEDED);
			}
		}

		String sessionIdData = authenticationResponseObject.optString("sessionId");

		/*
		 * Will tell when username and password are invalid
		 */
		
		if (code == 401) {
			throw new SiriusXmException(SiriusXmErrorCode.INVALID_PASSWORD);
		}
		else if (code == 301) {
			throw new SiriusXmException(SiriusXmErrorCode.INVALID_PASSWORD);
		}

		// The session object from SiriusXmSession.getInstance is updated in place and returned.
		sessionData = SiriusXmSession.getInstance();

		// A non-blank sessionId means the login succeeded and account data follows; otherwise only
		// registration state is stored.
		if (sessionIdData != null && !StringUtils.isBlank(sessionIdData)) {

			JSONObject userInfoObject = authenticationResponseObject.optJSONObject("userInfo");
			// userInfo and account must both be present here, or the first read from them throws
			// NullPointerException.
			JSONObject accountObject = userInfoObject.optJSONObject("account");

			AppLogger.debug("sdk.siriusxm",
					logPrefix + "makeCompleteAuthenticationServiceCall() CHANNEL_LINEUP ID = " + accountObject.optString("channelLineupId"));
			AppLogger.debug("sdk.siriusxm",
					logPrefix + "makeCompleteAuthenticationServiceCall()   Consumer Suffix = " + accountObject.optString("consumerSuffix"));
			AppLogger.debug("sdk.siriusxm",
					logPrefix + "makeCompleteAuthenticationServiceCall()   SESSION ID = <redacted>");

			sessionData.setPresets(userInfoObject.optString("presets"));
			sessionData.setConsumerSuffix(accountObject.optString("consumerSuffix"));
			sessionData.setAccountType(accountObject.optString("accountType"));
			sessionData.setChannelLineupId(accountObject.optString("channelLineupId"));
			sessionData.setSessionId(authenticationResponseObject.optString("sessionId"));
			sessionData.setRegistered(authenticationResponseObject.optBoolean("registered"));

			// A non-blank consumer suffix triggers a second configuration fetch while this method
			// still holds the lock; if it fails, the exception leaves this method after the
			// session fields have already been set.
			if (!StringUtils.isBlank(accountObject.optString("consumerSuffix"))) {
				AppLogger.debug("sdk.siriusxm",
						logPrefix + " Consumer preffix Not Null , So Need to make Configuration Call Again............. ");
				fetchConfiguration(requestContext.getConfigUrl());
			}
		} else {
			// No session id: only the registered flag and registration data are stored, and the
			// account fields keep their earlier values.
			sessionData.setRegistered(authenticationResponseObject.optBoolean("registered"));
			sessionData.setRegistrationData(authenticationResponseObject.optString("registrationData"));
		}

		return sessionData;
	}
	
	/*
	 * Fetches Channel Lineup data
	 */
	protected List<ChannelCategory> fetchChannelLineup(String urlString)
			throws SiriusXmException, IOException, KeyManagementException, NoSuchAlgorithmException {
		JSONObject mainObject = null;
		mainObject = requestJson(urlString, null, "GET");

		// lineup-response, lineup and categories must all be present, or the reads below throw
		// NullPointerException.
		JSONObject lineupResponseObject = mainObject.optJSONObject("lineup-response");

		LineupMetadata lineupMetadata = new LineupMetadata();
		lineupMetadata.setLastModified(lineupResponseObject.optString("lastModified"));

		JSONObject lineupObject = lineupResponseObject.optJSONObject("lineup");
		LineupInfo lineupData = new LineupInfo();
		lineupData.setConsumerId(lineupObject.optString("consumerId"));
		lineupData.setLineupId(lineupObject.optString("lineupId"));
		lineupData.setPackageId(lineupObject.optString("packageId"));
		lineupData.setUpsellPackageId(lineupObject.optString("upsellPackageId"));
		JSONArray categoriesArray = lineupObject.optJSONArray("categories");
		List<ChannelCategory> channelCategories = new ArrayList<ChannelCategory>();

		// Builds one ChannelCategory per category, in response order, before the synthetic first
		// entry is added at the end.
		for (int j = 0; j < categoriesArray.length(); j++) {
			ChannelCategory categoryData = new ChannelCategory();
			JSONObject caregoriesObject = categoriesArray.optJSONObject(j);

			ChannelGenre customGenre = null;
			List<ChannelGenre> channelGenres = new ArrayList<ChannelGenre>();

			categoryData.setName(caregoriesObject.optString("name"));
			// GENRE TAG

			JSONArray genresArray = caregoriesObject.optJSONArray("genres");
			// genres may be an array or a single object; when it is not an array the loop runs
			// once and reads it as an object. Example: three genres in an array give three passes,
			// one genre object gives one.
			int genreLen = genresArray != null ? genresArray.length() : 1;
			for (int i = 0; i < genreLen; i++) {
				customGenre = new ChannelGenre();
				JSONObject genreObject = null;
				if (genresArray != null) {
					genreObject = genresArray.optJSONObject(i);
				} else {
					genreObject = caregoriesObject.optJSONObject("genres");
				}

				// A category whose genres value is neither an object nor an array of objects gets
				// that genre logged and skipped.
				if (genreObject != null) {
					customGenre.setName(genreObject.optString("name"));

					// Each genre must have a channels array, or length() throws
					// NullPointerException.
					JSONArray channelsArray = genreObject.optJSONArray("channels");
					Channel customChannel = null;
					List<Channel> channels = new ArrayList<Channel>();
					for (int k = 0; k < channelsArray.length(); k++) {
						customChannel = new Channel();
						JSONObject channelObject = channelsArray.optJSONObject(k);
						
						/**
                    	 * Check whether the channel is available for streaming or not..
                    	 */
                    	boolean isAvailable = channelObject.optBoolean("isAvailable");
                    	
                    	
                    	// Channels not marked isAvailable are left out entirely, so only
                    	// streamable channels reach the result.
                    	if(isAvailable) {
							customChannel.setChannelKey(channelObject.optString("channelKey"));
							customChannel.setContentId(channelObject.optString("contentId"));

							JSONArray logoArray = channelObject.optJSONArray("logos");
							// logos follows the same array-or-single-object rule as genres;
							// entries that are not objects are skipped by the continue below.
							int l_len = logoArray == null ? 1 : logoArray.length();
							JSONObject jsnobjct = null;
							ChannelLogo customLogo = null;
							List<ChannelLogo> channelLogo = new ArrayList<ChannelLogo>();
							for (int x = 0; x < l_len; x++) {
								customLogo = new ChannelLogo();
								if (logoArray == null) {
									jsnobjct = channelObject.optJSONObject("logos");
								} else {
									jsnobjct = logoArray.optJSONObject(x);
								}
								if (jsnobjct == null) {
									continue;
								}
								// intern() shares equal URL strings across channels instead of
								// keeping one copy per channel.
								customLogo.setUrl(jsnobjct.optString("url").intern());
								channelLogo.add(customLogo);
							}
							customChannel.setLogos(channelLogo);

							customChannel.setAvailable(Boolean.valueOf(channelObject.optBoolean("isAvailable")));
							customChannel.setName(channelObject.optString("name"));

							channels.add(customChannel);
                    	}
					}

					// A genre with no available channels is dropped; its category is still added,
					// possibly with an empty genre list.
					if (channels != null && !channels.isEmpty()) {
						customGenre.setChannels(channels);
						channelGenres.add(customGenre);
					}
				} else {
					AppLogger.debug("sdk.siriusxm", logPrefix + "Upsss!!! genresObject is NULL   = " + genreObject);
				}

			}

			categoryData.setGenres(channelGenres);
			channelCategories.add(categoryData);
		}

		// A synthetic "All Channels" category with one genre of the same name, with no channels
		// set, is inserted at index 0. Example: three parsed categories return a list of four,
		// with the synthetic one first.
		ChannelCategory categoryData = new ChannelCategory();
		ChannelGenre customGenre = new ChannelGenre();
		customGenre.setName("All Channels");
		List<ChannelGenre> allgenres = new ArrayList<ChannelGenre>();
		allgenres.add(customGenre);
		categoryData.setGenres(allgenres);
		channelCategories.add(0, categoryData);
		return channelCategories;
	}
	
	/*
	 * Returns the HLS2Tokendata.
	 */
	protected HlsTokenData fetchHls2TokenData(String urlString, boolean bSessionUpdate)
			throws SiriusXmException, IOException, KeyManagementException, NoSuchAlgorithmException {
		JSONObject mainObject = null;
		JSONObject tokenResponseObject = null;
		HlsTokenData hlsTokenData = null;
		AppLogger.debug("sdk.siriusxm", "getHLS2RequestedTokenData() called with: tokenUrl = [" + urlString + "]"
				+ ", bSessionUpdate = [" + bSessionUpdate + "]");

		mainObject = requestJson(urlString, null, "GET");
		// A tokenResponse object means the request reached the token service; without it the
		// faultResponse branch below runs.
		tokenResponseObject = mainObject.optJSONObject("tokenResponse");
		if (tokenResponseObject != null) {
			JSONObject messagesObject = tokenResponseObject.optJSONObject("messages");

			// Codes are checked in order 206, 401, 402, 305, each mapped to its own exception; any
			// other code, or no messages, continues to build the token data.
			if (messagesObject != null && messagesObject.optInt("code") == 206) {
				AppLogger.debug("sdk.siriusxm", " getting BYPASS MODE code=206");
				throw new SiriusXmException(SiriusXmErrorCode.BYPASS_MODE);
			}
			// Check SiriusXM session
			else if (messagesObject != null && messagesObject.optInt("code") == 401) {
				AppLogger.debug("sdk.siriusxm", " getting INVALID SESSION code=401");
				throw new SiriusXmException(SiriusXmErrorCode.INVALID_SESSION);
			}
			// check another device login
			else if (messagesObject != null && messagesObject.optInt("code") == 402) {
				AppLogger.debug("sdk.siriusxm", " getting LOGGED SOMEWHERE ELSE code=402");
				throw new SiriusXmException(SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE);
			}
			// check content availability
			else if (messagesObject != null && messagesObject.optInt("code") == 305) {
				AppLogger.debug("sdk.siriusxm", " getting Content unavailable code=305");
				throw new SiriusXmException(SiriusXmErrorCode.CONTENT_UNAVAILABLE);
			}
			// Missing fields become "" through optString.
			String updatedTokenData = tokenResponseObject.optString("tokenData");
			String tokenUpdateURL = tokenResponseObject.optString("tokenUpdateUrl");

			hlsTokenData = new HlsTokenData();
			hlsTokenData.setTokenData(updatedTokenData);
			hlsTokenData.setTokenUpdateUrl(tokenUpdateURL);

			String secondary_token_Update = tokenResponseObject.optString("tokenUpdateSecondaryUrl");
			// When StringUtils.isBlank is true for the secondary URL, null is stored instead of the
			// string.
			if (secondary_token_Update != null && !StringUtils.isBlank(secondary_token_Update)) {
				hlsTokenData.setTokenUpdateSecondaryUrl(secondary_token_Update);
			} else {
				AppLogger.debug("sdk.siriusxm", " TokenUpdate Setting Secondary Token Update URL as null ");
				hlsTokenData.setTokenUpdateSecondaryUrl(null);
			}

			// A missing hlsUrls array throws SWITCH_BETWEEN_BYPASS_MODE, while an empty array
			// yields an empty list.
			JSONArray hlcUrlsArray = tokenResponseObject.optJSONArray("hlsUrls");
			List<HlsUrl> listHlsUrls = new ArrayList<HlsUrl>();
			if (hlcUrlsArray == null) {
				AppLogger.debug("sdk.siriusxm", " OMG !! what happened to server, no HLS urls returned , might be a SWITCH_BETWEEN_BYPASS_MODE ");
				throw new SiriusXmException(SiriusXmErrorCode.SWITCH_BETWEEN_BYPASS_MODE);
			} else {
				for (int i = 0; i < hlcUrlsArray.length(); i++) {
					HlsUrl hlsUrls = new HlsUrl();
					JSONObject localObject = hlcUrlsArray.optJSONObject(i);
					// Each hlsUrls entry must be an object; only its url field is kept.
					hlsUrls.setUrl(localObject.optString("url"));
					listHlsUrls.add(hlsUrls);
				}
				hlsTokenData.setHlsUrls(listHlsUrls);
			}

		} else {
			// faultResponse and its messages object must both be present here, or the reads throw
			// NullPointerException.
			JSONObject faultResObj = mainObject.optJSONObject("faultResponse");
			JSONObject messageObject = faultResObj.optJSONObject("messages");
			// Check SiriusXM session
			if (messageObject.optInt("code") == 401) {
				AppLogger.debug("sdk.siriusxm", " getting INVALID SESSION code=401");
				throw new SiriusXmException(SiriusXmErrorCode.INVALID_SESSION);
			}
			// check another device login
			else if (messageObject.optInt("code") == 402) {
				AppLogger.debug("sdk.siriusxm", " getting LOGGED SOMEWHERE ELSE code = 402");
				throw new SiriusXmException(SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE);
			}
		}

		// Null only on the fault branch when neither code matched.
		return hlsTokenData;
	}
	
	/*
	 * Fetches the INT Values.
	 */
	protected int fetchIntValue(String urlString) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		String data = null;

		// A null URL skips the request and returns -1; readResponse itself returns a string on
		// every normal exit, so otherwise the body is parsed.
		if (urlString != null) {
			// Calls readResponse directly, so failures arrive as raw IOException rather than
			// SiriusXmException codes.
			data = readResponse(buildUrl(urlString), null, "GET", requestContext.getClientHeader(), requestContext.getClientId(), verboseLogging, memoryInfo);
		}
		if (data != null) {
			// The whole body must be a plain integer, since Integer.parseInt does not trim, so
			// "42\n" throws NumberFormatException.
			return Integer.parseInt(data);
		} else {
			return -1;
		}
	}
	
	/*
	 * Fetches the channel metadata.
	 */
	
	protected synchronized List<Channel> fetchChannelMetadata(String urlString)
			throws SiriusXmException, IOException, KeyManagementException, NoSuchAlgorithmException, ParseException {
		JSONObject mainObject = null;
		/*
		 * Loading the web page into a JSON Object
		 */
		mainObject = requestJson(urlString, null, "GET");

		// channelMetadataResponse and its metaData array must both be present, or the reads below
		// throw NullPointerException.
		JSONObject pdtResponseObject = mainObject.optJSONObject("channelMetadataResponse");

		JSONArray metaDataArray = pdtResponseObject.optJSONArray("metaData");

		AppLogger.debug("sdk.siriusxm", " PDT SIZE = " + metaDataArray.length());

		/*
		 * JSON Parsing happens below
		 */

		List<Channel> customChannelData = new ArrayList<Channel>();
		// LOOP for meta data starts
		for (int j = 0; j < metaDataArray.length(); j++) {
			// Mapping Start
			JSONObject channelObject = metaDataArray.optJSONObject(j);
			Channel customChannel = new Channel();
			// The response's channelId becomes the channel key.
			customChannel.setChannelKey(channelObject.optString("channelId"));
			customChannel.setName(channelObject.optString("channelName"));
			// loading hot media
			JSONObject currentEventObject = channelObject.optJSONObject("currentEvent");
			CurrentEvent currentEvent = new CurrentEvent();
			// loading artists
			JSONObject artistsObject = currentEventObject.optJSONObject("artists");
			Artist2 artists = new Artist2();
			artists.setName(artistsObject.optString("name"));
			currentEvent.setArtist(artists);

			// load epginfo
			JSONObject epgInfoObject = currentEventObject.optJSONObject("epgInfo");
			JSONObject programObject = epgInfoObject.optJSONObject("program");
			ProgramInfo program_1 = new ProgramInfo();
			ShowInfo show = new ShowInfo();
			show.setDescription(programObject.optString("description").intern());

			// load episodes object
			JSONObject episodesObject = programObject.optJSONObject("episodes");
			EpisodeInfo episode = new EpisodeInfo();
			episode.setDescription(episodesObject.optString("description").intern());

			episode.setEpisodeId(episodesObject.optString("episodeId"));

			String show_str_tmp_1 = "";

			// optString returns "" rather than null for a missing key, so the length test decides
			// whether a time range is built.
			if (episodesObject.optString("startTime") != null && episodesObject.optString("startTime").length() != 0) {
				TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

				// The pattern has no zone field; DateFormat.parse(String) does not have to consume
				// the whole text, so trailing fractional seconds or a zone suffix are ignored.
				SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				originalFormat.setTimeZone(gmtTimeZone);
				Date dt = null;

				// Read as a plain date-time in GMT. A failure escapes as ParseException.
				dt = new Date(originalFormat.parse(episodesObject.optString("startTime")).getTime());

				if (dt != null) {
					long duration = episodesObject.optLong("duration");
					// formatTimeRange treats duration as seconds.
					show_str_tmp_1 = formatTimeRange(dt.getTime(), duration);
				}
			}

			episode.setDuration(episodesObject.optLong("duration"));
			// With no startTime the range is stored as "".
			episode.setTimeRange(show_str_tmp_1.intern());

			episode.setTitle(episodesObject.optString("title").intern());
			show.setEpisode(episode);

			show.setShowId(programObject.optString("showId").intern());
			show.setTitle(programObject.optString("title").intern());

			program_1.setShow(show);
			currentEvent.setProgram(program_1);

			JSONObject songObject = currentEventObject.optJSONObject("song");
			SongInfo song = new SongInfo();
			JSONObject albumObject = songObject.optJSONObject("album");

			Album2 album = new Album2();
			album.setName(albumObject.optString("name"));

			JSONArray creativeArts = songObject.optJSONArray("creativeArts");
			song.setName(songObject.optString("name"));

			List<CreativeArt> creativeArtArrayObject = new ArrayList<CreativeArt>();
			CreativeArt cretiveArtTmpObj = null;
			for (int k = 0; k < creativeArts.length(); k++) {
				JSONObject creativeArtsObject = creativeArts.optJSONObject(k);
				cretiveArtTmpObj = new CreativeArt();
				cretiveArtTmpObj.setEncrypted(Boolean.valueOf(creativeArtsObject.optBoolean("encrypted")));
				if (creativeArtsObject.optString("size").equalsIgnoreCase("THUMBNAIL")) {
					cretiveArtTmpObj.setSize(CreativeArtSize.THUMBNAIL);
				}

				else if (creativeArtsObject.optString("size").equalsIgnoreCase("SMALL")) {
					cretiveArtTmpObj.setSize(CreativeArtSize.SMALL);
				} else if (creativeArtsObject.optString("size").equalsIgnoreCase("MEDIUM")) {
					cretiveArtTmpObj.setSize(CreativeArtSize.MEDIUM);
				} else if (creativeArtsObject.optString("size").equalsIgnoreCase("LARGE")) {
					cretiveArtTmpObj.setSize(CreativeArtSize.LARGE);
				}

				cretiveArtTmpObj.setUrl(creativeArtsObject.optString("url"));
				creativeArtArrayObject.add(cretiveArtTmpObj);

			}

			// The event description is always stored as "".
			currentEvent.setDescription("");
			currentEvent.setSong(song);
			customChannel.setCurrentEvent(currentEvent);
			customChannelData.add(customChannel);

		}
		return customChannelData;
	}

	/**
	 * Renders start as "MM/dd hh:mm a" and end as "hh:mm a", both in UTC, with AM and PM forced
	 * whatever the locale. Duration is in seconds. Example: start 0 ms and duration 5400 give
	 * "01/01 12:00 AM - 01:30 AM".
	 */
	private String formatTimeRange(long showStartTime, long showDuration) {
		SimpleDateFormat dateFormatDate = new SimpleDateFormat("MM/dd hh:mm a", Locale.getDefault());
		TimeZone timezoneUtc = TimeZone.getTimeZone("UTC");

		DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.getDefault());
		// Overrides the locale's AM and PM markers so the text always ends in AM or PM.
		dateFormatSymbols.setAmPmStrings(new String[] { "AM", "PM" });
		dateFormatDate.setDateFormatSymbols(dateFormatSymbols);
		dateFormatDate.setTimeZone(timezoneUtc);

		Date startDate = new Date(showStartTime);
		String startTime = dateFormatDate.format(startDate);

		SimpleDateFormat dateFormatTime = new SimpleDateFormat("hh:mm a", Locale.getDefault());
		dateFormatTime.setDateFormatSymbols(dateFormatSymbols);
		dateFormatTime.setTimeZone(timezoneUtc);

		// showDuration is multiplied by 1000 to turn seconds into milliseconds.
		Date endDate = new Date(showStartTime + showDuration * 1000);
		String endTime = dateFormatTime.format(endDate);

		return startTime + " - " + endTime;
	}
	
	/*
	 * Fetches the Metadata. 
	 */
	protected HistoricalMetadata fetchHistoricalMetadata(String urlString)
			throws SiriusXmException, IOException, KeyManagementException, NoSuchAlgorithmException {
		HistoricalMetadata metaData = null;
		JSONObject mainObject = requestJson(urlString, null, "GET");

		JSONObject historicalMetaData = mainObject.optJSONObject("historicalMetadataResponse");
		// A response without metaData goes to the messages branch and the method returns null.
		JSONObject metaDataObject = historicalMetaData.optJSONObject("metaData");

		if (metaDataObject != null) {
			metaData = new HistoricalMetadata();
			JSONObject historyObject = metaDataObject.optJSONObject("history");
			HistoryInfo history = new HistoryInfo();

			JSONArray showObject = historyObject.optJSONArray("show");
			List<ShowMetadata> showlayout = new ArrayList<>();
			ShowMetadata showdata;

			// show, episode, segment and cut may each be an array or a single object; a non-array
			// value makes the loop run once and read it as an object. Example: an episode array of
			// three gives three passes, a single episode object gives one.
			int lengthValuee = showObject == null ? 1 : showObject.length();
			for (int j = 0; j < lengthValuee; j++) {
				showdata = new ShowMetadata();
				JSONObject showSubObject = showObject == null ? historyObject.optJSONObject("show") : showObject.optJSONObject(j);
				// channel, series, scheduling, dmcaInfo, album and artist must all be present at
				// their levels, or the reads throw NullPointerException and the whole parse fails.
				JSONObject channelObject = showSubObject.optJSONObject("channel");
				Channel channel = new Channel();
				channel.setContentId(channelObject.optString("contentId"));
				channel.setName(channelObject.optString("title"));
				showdata.setChannel(channel);
				showdata.setLongTitle(showSubObject.optString("longTitle").intern());
				showdata.setShortId(showSubObject.optString("shortId"));

				JSONObject seriesObject = showSubObject.optJSONObject("series");
				SeriesInfo series = new SeriesInfo();
				JSONArray episodeObject = seriesObject.optJSONArray("episode");
				List<EpisodeItem> epsodesObjectArray = new ArrayList<>();
				EpisodeItem episodesTmp;
				int lengthVal = episodeObject == null ? 1 : episodeObject.length();
				for (int k = 0; k < lengthVal; k++) {
					episodesTmp = new EpisodeItem();
					JSONObject episodeJson = episodeObject == null ? seriesObject.optJSONObject("episode") : episodeObject.optJSONObject(k);

					episodesTmp.setShortId(episodeJson.optString("shortId"));

					JSONObject schedulingObject = episodeJson.optJSONObject("scheduling");
					SchedulingInfo schedulingSub = new SchedulingInfo();
					schedulingSub.setDuration(Integer.valueOf(schedulingObject.optInt("duration")));
					// parseIsoDate returns null for an unreadable time, so the start time can be
					// stored as null without an exception.
					schedulingSub.setStartTime(parseIsoDate(schedulingObject.optString("startTime")));

					JSONObject dmcaInfoObject = episodeJson.optJSONObject("dmcaInfo");
					DmcaInfo dmcainfo = new DmcaInfo();
					// optInt returns 0 for missing skip limits and durations.
					dmcainfo.setBackSkipDuration(Integer.valueOf(dmcaInfoObject.optInt("backSkipDur")));
					dmcainfo.setChannelContentType(dmcaInfoObject.optString("channelContentType"));
					dmcainfo.setForwardSkipDuration(Integer.valueOf(dmcaInfoObject.optInt("fwdSkipDur")));
					dmcainfo.setIrNavClass(dmcaInfoObject.optString("irNavClass"));
					dmcainfo.setMaxBackSkips(Integer.valueOf(dmcaInfoObject.optInt("maxBackSkips")));
					dmcainfo.setMaxForwardSkips(dmcaInfoObject.optInt("maxFwdSkips"));
					dmcainfo.setPlayOnSelect(dmcaInfoObject.optString("playOnSelect"));

					episodesTmp.setDmcaInfo(dmcainfo);

					JSONArray segmentObject = episodeJson.optJSONArray("segment");
					List<SegmentInfo> segmentArrays = new ArrayList<>();
					SegmentInfo segmentTmp;
					int lengthValue = segmentObject == null ? 1 : segmentObject.length();
					for (int l = 0; l < lengthValue; l++) {
						segmentTmp = new SegmentInfo();

						JSONObject segJson = segmentObject == null ? episodeJson.optJSONObject("segment") : segmentObject.optJSONObject(l);

						segmentTmp.setId(segJson.optString("id"));

						JSONObject segmntJson = segJson.optJSONObject("scheduling");
						SchedulingInfo schedulingTmp = new SchedulingInfo();
						schedulingTmp.setDuration(Integer.valueOf(segmntJson.optInt("duration")));
						schedulingTmp.setStartTime(parseIsoDate(segmntJson.optString("startTime")));

						// cuts object
						JSONArray cutObject = segJson.optJSONArray("cut");
						List<CutInfo> cutArrays = new ArrayList<>();
						CutInfo cutTmpSub;
						int lengthValuew = cutObject == null ? 1 : cutObject.length();
						for (int m = 0; m < lengthValuew; m++) {
							cutTmpSub = new CutInfo();
							JSONObject cutJson = cutObject == null ? segJson.optJSONObject("cut") : cutObject.optJSONObject(m);
							cutTmpSub.setComposer(cutJson.optString("composer"));
							cutTmpSub.setId(cutJson.optString("id"));
							cutTmpSub.setSiriusXmId(cutJson.optString("siriusXMId"));
							cutTmpSub.setTitle(cutJson.optString("title"));

							JSONObject albumObject = cutJson.optJSONObject("album");
							Album2 cutAlbum = new Album2();
							cutAlbum.setName(albumObject.optString("title"));

							// This level has no single-object fallback; a missing creativeArt
							// array makes length() throw NullPointerException.
							JSONArray creativeArtArray = albumObject.optJSONArray("creativeArt");
							CreativeArt creativeObj;
							List<CreativeArt> creativeObjArray = new ArrayList<>();
							for (int l1 = 0; l1 < creativeArtArray.length(); l1++) {
								JSONObject creativeArt = creativeArtArray.optJSONObject(l1);
								creativeObj = new CreativeArt();
								creativeObj.setEncrypted(Boolean.valueOf(creativeArt.optBoolean("encrypted")));
								// Size is matched without regard to case; any other size leaves
								// the size unset but the art is still added.
								if (creativeArt.optString("size").equalsIgnoreCase("THUMBNAIL")) {
									creativeObj.setSize(CreativeArtSize.THUMBNAIL);
								} else if (creativeArt.optString("size").equalsIgnoreCase("SMALL")) {
									creativeObj.setSize(CreativeArtSize.SMALL);
								} else if (creativeArt.optString("size").equalsIgnoreCase("MEDIUM")) {
									creativeObj.setSize(CreativeArtSize.MEDIUM);
								} else if (creativeArt.optString("size").equalsIgnoreCase("LARGE")) {
									creativeObj.setSize(CreativeArtSize.LARGE);
								}

								creativeObj.setUrl(creativeArt.optString("url"));
								creativeObjArray.add(creativeObj);
							}

							cutAlbum.setCreativeArts(creativeObjArray);
							cutTmpSub.setAlbum(cutAlbum);

							JSONObject cutArtistObject = cutJson.optJSONObject("artist");
							Artist2 cutArtist = new Artist2();
							cutArtist.setName(cutArtistObject.optString("title"));
							cutTmpSub.setArtist(cutArtist);

							JSONObject schedulingObjectCut = cutJson.optJSONObject("scheduling");

							SchedulingInfo schedulingTmpCut = new SchedulingInfo();
							schedulingTmpCut.setDuration(Integer.valueOf(schedulingObjectCut.optInt("duration")));
							schedulingTmpCut.setStartTime(parseIsoDate(schedulingObjectCut.optString("startTime")));
							cutTmpSub.setScheduling(schedulingTmpCut);
							// Each cut copies the identifiers of its show, episode and segment, so
							// it carries them on its own.
							cutTmpSub.setShowShortId(showdata.getShortId());
							cutTmpSub.setShowLongTitle(showdata.getLongTitle());
							cutTmpSub.setEpisodeShortId(episodesTmp.getShortId());
							cutTmpSub.setSegmentId(segmentTmp.getId());
							cutArrays.add(cutTmpSub);
						}

						segmentTmp.setCuts(cutArrays);
						segmentArrays.add(segmentTmp);
					}

					episodesTmp.setSegments(segmentArrays);

					epsodesObjectArray.add(episodesTmp);
				}
				series.setEpisodes(epsodesObjectArray);
				showdata.setSeries(series);
				showlayout.add(showdata);
			}

			history.setShows(showlayout);
			metaData.setHistory(history);
		} else {
			// A response with neither metaData nor messages throws NullPointerException here; code
			// 300 is only logged and null is still returned.
			JSONObject localobjct = historicalMetaData.optJSONObject("messages");

			if (localobjct.optInt("code") == 300) {
				AppLogger.debug("sdk.siriusxm",
						" getting INVALID REQUEST code = 300, Reason: Empty contentId. Empty or invalid startTime. Empty or invalid duration.");
			}

		}
		return metaData;
	}
	
	/*
	 * Fetches the onDemandMetaData.
	 */
	protected HistoricalMetadata fetchOnDemandMetadata(String urlString)
			throws SiriusXmException, IOException, KeyManagementException, NoSuchAlgorithmException {
		JSONObject metaDataObject = null;

		JSONObject mainObject = requestJson(urlString, null, "GET");

		JSONObject historicalMetaData = mainObject.optJSONObject("onDemandMetadataResponse");
		// Unlike fetchHistoricalMetadata there is no fallback branch: a missing metadata or
		// onDemand object throws NullPointerException.
		metaDataObject = historicalMetaData.optJSONObject("metadata");
		HistoricalMetadata metaData = new HistoricalMetadata();
		JSONObject historyObject = metaDataObject.optJSONObject("onDemand");
		HistoryInfo history = new HistoryInfo();
		JSONArray showObject = historyObject.optJSONArray("show");

		List<ShowMetadata> showlayout = new ArrayList<>();
		ShowMetadata showdata;

		// The same array-or-single-object rule applies to show, episode, segment and cut as in
		// fetchHistoricalMetadata.
		int lengthValuee = showObject == null ? 1 : showObject.length();

		for (int j = 0; j < lengthValuee; j++) {
			showdata = new ShowMetadata();
			JSONObject showSubObject = showObject == null ? historyObject.optJSONObject("show") : showObject.optJSONObject(j);

			showdata.setLongTitle(showSubObject.optString("longTitle"));
			showdata.setShortId(showSubObject.optString("shortId"));

			JSONObject channelObject = showSubObject.optJSONObject("channel");
			Channel channel = new Channel();
			channel.setContentId(channelObject.optString("contentId"));
			channel.setName(channelObject.optString("title"));
			showdata.setChannel(channel);

			JSONObject seriesObject = showSubObject.optJSONObject("series");
			SeriesInfo series = new SeriesInfo();
			JSONArray episodeObject = seriesObject.optJSONArray("episode");
			List<EpisodeItem> epsodesObjectArray = new ArrayList<>();
			EpisodeItem episodesTmp;
			int lengthValue = episodeObject == null ? 1 : episodeObject.length();
			for (int k = 0; k < lengthValue; k++) {
				episodesTmp = new EpisodeItem();
				JSONObject episodeJson = episodeObject == null ? seriesObject.optJSONObject("episode") : episodeObject.optJSONObject(k);
				JSONObject schedulingObject = episodeJson.optJSONObject("scheduling");
				SchedulingInfo schedulingTmp = new SchedulingInfo();
				schedulingTmp.setDuration(Integer.valueOf(schedulingObject.optInt("duration")));
				// The start time is cut at its last '-' and "Z" is appended, dropping the offset
				// without applying it. Example: "2021-03-04T10:00:00.000-04:00" becomes
				// "2021-03-04T10:00:00.000Z". A value with no trailing offset is cut at the date's
				// last hyphen, such as "2021-03Z", which parseIsoDate cannot read, so null is
				// stored; an empty value throws StringIndexOutOfBoundsException.
				schedulingTmp.setStartTime(parseIsoDate(schedulingObject.optString("startTime").substring(0,
						schedulingObject.optString("startTime").lastIndexOf("-")) + "Z"));

				episodesTmp.setShortId(episodeJson.optString("shortId"));

				JSONObject dmcaInfoObject = episodeJson.optJSONObject("dmcaInfo");
				DmcaInfo dmcainfo = new DmcaInfo();
				dmcainfo.setBackSkipDuration(Integer.valueOf(dmcaInfoObject.optInt("backSkipDur")));
				dmcainfo.setChannelContentType(dmcaInfoObject.optString("channelContentType"));
				dmcainfo.setForwardSkipDuration(Integer.valueOf(dmcaInfoObject.optInt("fwdSkipDur")));
				dmcainfo.setIrNavClass(dmcaInfoObject.optString("irNavClass"));
				dmcainfo.setMaxBackSkips(Integer.valueOf(dmcaInfoObject.optInt("maxBackSkips")));
				dmcainfo.setMaxForwardSkips(dmcaInfoObject.optInt("maxFwdSkips"));
				dmcainfo.setPlayOnSelect(dmcaInfoObject.optString("playOnSelect"));
				episodesTmp.setDmcaInfo(dmcainfo);

				JSONArray segmentObject = episodeJson.optJSONArray("segment");
				List<SegmentInfo> segmentArrays = new ArrayList<>();
				SegmentInfo segmentTmp;
				int lengthValue_1 = segmentObject == null ? 1 : segmentObject.length();
				for (int l = 0; l < lengthValue_1; l++) {
					segmentTmp = new SegmentInfo();

					JSONObject segJson = segmentObject == null ? episodeJson.optJSONObject("segment") : segmentObject.optJSONObject(l);

					segmentTmp.setId(segJson.optString("id"));

					JSONObject segmntJson = segJson.optJSONObject("scheduling");
					SchedulingInfo schedulingTmpSub = new SchedulingInfo();
					schedulingTmpSub.setDuration(Integer.valueOf(segmntJson.optInt("duration")));
					// Segment start times are trimmed the same way as the episode start time.
					schedulingTmpSub.setStartTime(parseIsoDate(segmntJson.optString("startTime").substring(0,
							segmntJson.optString("startTime").lastIndexOf("-")) + "Z"));

					// cuts object
					JSONArray cutObject = segJson.optJSONArray("cut");
					List<CutInfo> cutArrays = new ArrayList<>();
					CutInfo cutTmpSub;
					int lengthValue_2 = cutObject == null ? 1 : cutObject.length();
					for (int m = 0; m < lengthValue_2; m++) {
						cutTmpSub = new CutInfo();
						JSONObject cutJson = cutObject == null ? segJson.optJSONObject("cut") : cutObject.optJSONObject(m);
						cutTmpSub.setComposer(cutJson.optString("composer"));
						cutTmpSub.setId(cutJson.optString("id"));
						cutTmpSub.setSiriusXmId(cutJson.optString("siriusXMId"));
						cutTmpSub.setTitle(cutJson.optString("title"));

						JSONObject albumObject = cutJson.optJSONObject("album");
						Album2 cutAlbum = new Album2();
						cutAlbum.setName(albumObject.optString("title"));

						JSONArray creativeArtArray = albumObject.optJSONArray("creativeArt");
						CreativeArt creativeObj;
						List<CreativeArt> creativeObjArray = new ArrayList<>();
						// As in the historical parse, a missing creativeArt array makes length()
						// throw NullPointerException.
						for (int l1 = 0; l1 < creativeArtArray.length(); l1++) {
							JSONObject creativeArt = creativeArtArray.optJSONObject(l1);
							creativeObj = new CreativeArt();
							creativeObj.setEncrypted(Boolean.valueOf(creativeArt.optBoolean("encrypted")));
							if (creativeArt.optString("size").equalsIgnoreCase("THUMBNAIL")) {
								creativeObj.setSize(CreativeArtSize.THUMBNAIL);
							}

							else if (creativeArt.optString("size").equalsIgnoreCase("SMALL")) {
								creativeObj.setSize(CreativeArtSize.SMALL);
							} else if (creativeArt.optString("size").equalsIgnoreCase("MEDIUM")) {
								creativeObj.setSize(CreativeArtSize.MEDIUM);
							} else if (creativeArt.optString("size").equalsIgnoreCase("LARGE")) {
								creativeObj.setSize(CreativeArtSize.LARGE);
							}
							creativeObj.setUrl(creativeArt.optString("url"));
							creativeObjArray.add(creativeObj);
						}

						cutAlbum.setCreativeArts(creativeObjArray);
						cutTmpSub.setAlbum(cutAlbum);

						JSONObject cutArtistObject = cutJson.optJSONObject("artist");
						Artist2 cutArtist = new Artist2();
						cutArtist.setName(cutArtistObject.optString("title"));
						cutTmpSub.setArtist(cutArtist);

						JSONObject schedulingObjectCut = cutJson.optJSONObject("scheduling");

						SchedulingInfo schedulingTmpCut = new SchedulingInfo();
						schedulingTmpCut.setDuration(Integer.valueOf(schedulingObjectCut.optInt("duration")));
						// Cut start times are trimmed like the episode start time, and the text
						// after the last '-' is parsed separately below.
						schedulingTmpCut.setStartTime(parseIsoDate(schedulingObjectCut.optString("startTime").substring(0,
								schedulingObjectCut.optString("startTime").lastIndexOf("-")) + "Z"));
						// The offset text after the last '-' is read as hh:mm in GMT and stored as
						// milliseconds. Example: "2021-03-04T10:00:00.000-04:00" gives "04:00" and
						// 14,400,000.
						schedulingTmpCut.setStartTimeOffset(parseTimeOfDay(schedulingObjectCut.optString("startTime").substring(
								schedulingObjectCut.optString("startTime").lastIndexOf("-") + 1,
								schedulingObjectCut.optString("startTime").length())).longValue());

						cutTmpSub.setScheduling(schedulingTmpCut);
						cutTmpSub.setShowShortId(showdata.getShortId());
						cutTmpSub.setShowLongTitle(showdata.getLongTitle());
						cutTmpSub.setEpisodeShortId(episodesTmp.getShortId());
						cutTmpSub.setSegmentId(segmentTmp.getId());
						cutArrays.add(cutTmpSub);
					}

					segmentTmp.setCuts(cutArrays);
					segmentArrays.add(segmentTmp);
				}

				episodesTmp.setSegments(segmentArrays);

				epsodesObjectArray.add(episodesTmp);
			}

			series.setEpisodes(epsodesObjectArray);
			showdata.setSeries(series);
			showlayout.add(showdata);
		}

		history.setShows(showlayout);
		metaData.setHistory(history);
		return metaData;
	}
	
	/*
	 * Retrieve the Presets
	 */
	protected String retrievePresets(String urlString, String requestBody)
			throws SiriusXmException, IOException, KeyManagementException, NoSuchAlgorithmException {
		JSONObject mainObject = null;
		// Loading the web page into a JSON Object

		mainObject = requestJson(urlString, requestBody, "POST");
		// presetResponse must be present, or the read below throws NullPointerException.
		JSONObject presetObject = mainObject.optJSONObject("presetResponse");
		JSONObject messageObject = presetObject.optJSONObject("messages");

		// 401 throws INVALID_SESSION and 402 throws LOGGED_SOMEWHERE_ELSE; any other code returns
		// the presets string, which is "" when missing.
		if (messageObject != null && messageObject.optInt("code") == 401) {
			AppLogger.debug("sdk.siriusxm", " retrive Presets getting INVALID SESSION code = 401 ");
			throw new SiriusXmException(SiriusXmErrorCode.INVALID_SESSION);
		}
		// check another device login
		else if (messageObject != null && messageObject.optInt("code") == 402) {
			AppLogger.debug("sdk.siriusxm", " retrive Presets getting LOGGED SOMEWHERE ELSE code = 402 ");
			throw new SiriusXmException(SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE);
		}

		return presetObject.optString("presets");
	}
	
	/*
	 * Fetches the Presets
	 */
	protected String fetchPresets(String urlString) throws SiriusXmException, IOException, KeyManagementException, NoSuchAlgorithmException {
		JSONObject mainObject = null;
		// Loading the web page into a JSON Object

		mainObject = requestJson(urlString, null, "GET");
		JSONObject presetObject = mainObject.optJSONObject("presetResponse");
		JSONObject messageObject = presetObject.optJSONObject("messages");

		if (messageObject != null && messageObject.optInt("code") == 401) {
			AppLogger.debug("sdk.siriusxm", " retrive Presets getting INVALID SESSION code = 401 ");
			throw new SiriusXmException(SiriusXmErrorCode.INVALID_SESSION);
		}
		// check another device login
		else if (messageObject != null && messageObject.optInt("code") == 402) {
			AppLogger.debug("sdk.siriusxm", " retrive Presets getting LOGGED SOMEWHERE ELSE code = 402 ");
			throw new SiriusXmException(SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE);
		}

		return presetObject.optString("presets");
	}
	
	protected void logout(String urlString) throws SiriusXmException, IOException, KeyManagementException, NoSuchAlgorithmException {
		JSONObject mainObject = null;
		// A successful logout returns nothing; only the codes below turn into exceptions.
		mainObject = requestJson(urlString, null, "GET");

		JSONObject logoutResponse = mainObject.optJSONObject("logoutResponse");
		// This response is read under the singular key message, unlike the messages key used
		// elsewhere in this class.
		JSONObject messageObject = logoutResponse.optJSONObject("message");
		if (messageObject != null && messageObject.optInt("code") == 401) {
			AppLogger.debug("sdk.siriusxm", " retrive Presets getting INVALID SESSION code = 401 ");
			throw new SiriusXmException(SiriusXmErrorCode.INVALID_SESSION);
		}
		// check another device login

		else if (messageObject != null && messageObject.optInt("code") == 402) {
			AppLogger.debug("sdk.siriusxm", " retrive Presets getting LOGGED SOMEWHERE ELSE code = 402 ");
			throw new SiriusXmException(SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE);
		}

	}
	


	protected ShowCategoryResult fetchShowsInCategory(String urlString, String categoryId, String channelKey, long currentModifiedDate, int limit,
			int startIndex) throws SiriusXmException, IOException, KeyManagementException, NoSuchAlgorithmException {
		ShowCategoryResult metaData = new ShowCategoryResult();

		List<ShowInfoItem> showsInCategory = new ArrayList<>();
		JSONObject mainObject = null;
		ShowInfoItem showInfoItem = null;

		mainObject = requestJson(urlString, null, "GET");

		// Kept as the raw string from the response; "" when missing.
		String totalRecords = mainObject.optString("totalRecords");
		metaData.setCategoryId(categoryId);
		metaData.setTotalRecords(totalRecords);

		// An empty or "0" count skips the listing, so no network time is fetched and no episode
		// requests are made.
		if (totalRecords.length() > 0 && !totalRecords.equals("0")) {
			// -1000 means no time was given; resolving it once here lets every episode fetch below
			// reuse the same value instead of querying NTP for each show.
			if (currentModifiedDate == -1000)
				currentModifiedDate = getNetworkTime();
			JSONArray resultSet = mainObject.optJSONArray("resultSet");
			AppLogger.debug("sdk.siriusxm", "ShowsInCategory SIZE " + resultSet.length());

			for (int i = 0; i < resultSet.length(); i++) {
				showInfoItem = new ShowInfoItem();
				JSONObject showObject = resultSet.optJSONObject(i);
				showInfoItem.setId(showObject.optString("id").intern());
				showInfoItem.setName(showObject.optString("name").intern());
				showInfoItem.setDescription(showObject.optString("description").intern());
				showInfoItem.setTotalEpisodes(showObject.optString("totalEpisodes").intern());
				showInfoItem.setChannelKey(showObject.optString("channelKey").intern());
				showInfoItem.setChannelName(showObject.optString("channelName").intern());
				// One extra request per show, so N shows cost N + 1 requests; buildEpisodesUrl
				// needs serviceConfig to be set.
				List<SiriusXmEpisode> info = fetchEpisodes(buildEpisodesUrl(showInfoItem.getId()), currentModifiedDate);
				AppLogger.debug("sdk.siriusxm", " NO of Episodes RECORDS = " + info.size());

				showInfoItem.setEpisodes(info);
				showsInCategory.add(showInfoItem);

			}
		}
		metaData.setShows(showsInCategory);
		return metaData;
	}
	
	protected ShowCategoryResult fetchFeaturedShows(String urlString, String channelKey, long currentModifiedDate, int limit, int startIndex)
			throws SiriusXmException, IOException, KeyManagementException, NoSuchAlgorithmException {
		ShowCategoryResult metaData = new ShowCategoryResult();

		List<ShowInfoItem> showsInCategory = new ArrayList<>();
		JSONObject mainObject = null;
		ShowInfoItem showInfoItem = null;

		mainObject = requestJson(urlString, null, "GET");

		String totalRecords = mainObject.optString("totalRecords");
		// Featured shows have no category, so the id is set to "".
		metaData.setCategoryId("");
		metaData.setTotalRecords(totalRecords);
		// Resolved before the count check, so a "0" count still costs an NTP query when -1000 is
		// passed.
		if (currentModifiedDate == -1000)
			currentModifiedDate = getNetworkTime();
		// An empty totalRecords passes this test, so resultSet must then be present or its
		// length() throws NullPointerException.
		if (!totalRecords.equals("0")) {
			JSONArray resultSet = mainObject.optJSONArray("resultSet");
			AppLogger.debug("sdk.siriusxm", "ShowsInFeaturedCategory SIZE " + resultSet.length());

			for (int i = 0; i < resultSet.length(); i++) {
				showInfoItem = new ShowInfoItem();
				JSONObject showObject = resultSet.optJSONObject(i);
				// Only results with featured true are kept; the rest are skipped without an
				// episode request.
				if (showObject.optBoolean("featured")) {
					showInfoItem.setId(showObject.optString("id").intern());
					showInfoItem.setName(showObject.optString("name").intern());
					showInfoItem.setDescription(showObject.optString("description").intern());
					showInfoItem.setTotalEpisodes(showObject.optString("totalEpisodes").intern());
					showInfoItem.setChannelKey(showObject.optString("channelKey").intern());
					showInfoItem.setChannelName(showObject.optString("channelName").intern());
					List<SiriusXmEpisode> info = fetchFeaturedEpisodes(buildEpisodesUrl(showInfoItem.getId()), currentModifiedDate);
					AppLogger.debug("sdk.siriusxm", " NO of Episodes RECORDS = " + info.size());

					showInfoItem.setEpisodes(info);
					showsInCategory.add(showInfoItem);
				}
			}
		}
		metaData.setShows(showsInCategory);
		return metaData;
	}

	private String buildEpisodesUrl(String showId) {

		// Joins base, locale, format and the fixed path with the serviceConfig client id and the
		// show id. Example: base "B", locale "en", format "json", client id "c", show "s" give
		// "B/en/json/getepisodes/group/ondemand/clientId/c/showId/s".
		return (serviceConfig.getOnDemandBaseUrl() + "/" + requestContext.getLocale() + "/" + requestContext.getFormat() + "/" + "getepisodes/group/ondemand" + "/" + "clientId" + "/"
				+ serviceConfig.getClientId() + "/" + "showId" + "/" + showId);
	}
	
	protected List<SiriusXmEpisode> fetchEpisodes(String urlString, long currentModifiedDate)
			throws SiriusXmException, IOException, KeyManagementException, NoSuchAlgorithmException {
		List<SiriusXmEpisode> episodeMetaDataArray = new ArrayList<>();
		JSONObject mainObject = null;
		SiriusXmEpisode episodeItem = null;

		mainObject = requestJson(urlString, null, "GET");

		// A missing resultSet makes length() throw NullPointerException.
		JSONArray resultSet = mainObject.optJSONArray("resultSet");
		AppLogger.debug("sdk.siriusxm", " EpisodeOnDemandMetaData SIZE " + resultSet.length());
		if (currentModifiedDate == -1000)
			currentModifiedDate = getNetworkTime();

		for (int i = 0; i < resultSet.length(); i++) {
			episodeItem = new SiriusXmEpisode();
			JSONObject episodeObject = resultSet.optJSONObject(i);

			episodeItem.setId(episodeObject.optString("id").intern());
			episodeItem.setName(episodeObject.optString("name").intern());
			episodeItem.setDescription(episodeObject.optString("description").intern());
			episodeItem.setBaseUrl(episodeObject.optString("baseURL").intern());
			episodeItem.setChannelId(episodeObject.optString("channelKey").intern());
			episodeItem.setDuration(Long.valueOf(episodeObject.optLong("durationMilliseconds")));
			// expireDate must be a numeric string; a NumberFormatException here is not caught and
			// ends the whole listing.
			episodeItem.setExpireDate(Long.parseLong(episodeObject.optString("expireDate")));
			// Because expireDate already parsed on the line above, the list has all four entries;
			// index 1, the debug text, is not used.
			ArrayList<Object> expiryInformation = computeExpiryInfo(episodeObject.optString("expireDate"), currentModifiedDate);

			episodeItem.setRemainingDays(Long.parseLong(expiryInformation.get(0).toString()));
			// Hours and minutes are clock fields of the difference read as a UTC instant, not
			// totals. Example: a difference of 90,000,000 ms gives 1 day, hour 1 and minute 0.
			episodeItem.setRemainingHours(Long.parseLong(expiryInformation.get(2).toString()));
			episodeItem.setRemainingMinutes(Long.parseLong(expiryInformation.get(3).toString()));
			// parseAiredDate yields null for an unreadable airedDate, but formatAiredDate two
			// lines below throws NumberFormatException for the same input.
			episodeItem.setAirTime(parseAiredDate(episodeObject.optString("airedDate")));

			episodeItem.setAiredDate(episodeObject.optString("airedDate").intern());
			String finalStr = formatAiredDate(episodeObject.optString("airedDate").intern());
			episodeItem.setSubtitle(finalStr);
			episodeItem.setAccessControlId(episodeObject.optString("accessControlId").intern());
			episodeItem.setShowId(episodeObject.optString("showId").intern());
			// The highlighted flag is stored as firstRun.
			episodeItem.setFirstRun(Boolean.valueOf(episodeObject.optBoolean("highlighted")));
			episodeItem.setProgramId(episodeObject.optString("programmingId").intern());
			episodeItem.setSpecial(Boolean.valueOf(episodeObject.optBoolean("special")));

			episodeItem.setImageUrl(episodeObject.optString("episodeImageURL").intern());

			episodeMetaDataArray.add(episodeItem);
		}
		// Returns null instead of the list if any episode's airedDate or duration cannot be used.
		episodeMetaDataArray = markAvailability(episodeMetaDataArray, currentModifiedDate);
		return episodeMetaDataArray;
	}

	private List<SiriusXmEpisode> fetchFeaturedEpisodes(String urlString, long currentModifiedDate)
			throws SiriusXmException, IOException, KeyManagementException, NoSuchAlgorithmException {
		List<SiriusXmEpisode> episodeMetaDataArray = new ArrayList<>();
		JSONObject mainObject = null;
		SiriusXmEpisode episodeItem = null;

		mainObject = requestJson(urlString, null, "GET");

		JSONArray resultSet = mainObject.optJSONArray("resultSet");
		AppLogger.debug("sdk.siriusxm", " EpisodeOnDemandMetaData SIZE " + resultSet.length());
		if (currentModifiedDate == -1000)
			currentModifiedDate = getNetworkTime();
		for (int i = 0; i < resultSet.length(); i++) {
			episodeItem = new SiriusXmEpisode();
			JSONObject episodeObject = resultSet.optJSONObject(i);
			episodeItem.setId(episodeObject.optString("id").intern());
			episodeItem.setName(episodeObject.optString("name").intern());
			episodeItem.setDescription(episodeObject.optString("description").intern());
			episodeItem.setBaseUrl(episodeObject.optString("baseURL").intern());
			episodeItem.setChannelId(episodeObject.optString("channelKey").intern());
			episodeItem.setDuration(Long.valueOf(episodeObject.optLong("durationMilliseconds")));
			// The only difference from fetchEpisodes: the featured flag is stored as selected.
			episodeItem.setSelected(episodeObject.optBoolean("featured"));
			episodeItem.setExpireDate(Long.parseLong(episodeObject.optString("expireDate")));

			ArrayList<Object> expiryInformation = computeExpiryInfo(episodeObject.optString("expireDate"), currentModifiedDate);

			episodeItem.setRemainingDays(Long.parseLong(expiryInformation.get(0).toString()));
			episodeItem.setRemainingHours(Long.parseLong(expiryInformation.get(2).toString()));
			episodeItem.setRemainingMinutes(Long.parseLong(expiryInformation.get(3).toString()));
			episodeItem.setAirTime(parseAiredDate(episodeObject.optString("airedDate")));
			episodeItem.setAiredDate(episodeObject.optString("airedDate").intern());
			String finalStr = formatAiredDate(episodeObject.optString("airedDate").intern());
			episodeItem.setSubtitle(finalStr);
			episodeItem.setAccessControlId(episodeObject.optString("accessControlId").intern());
			episodeItem.setShowId(episodeObject.optString("showId").intern());
			episodeItem.setFirstRun(Boolean.valueOf(episodeObject.optBoolean("highlighted")));
			episodeItem.setProgramId(episodeObject.optString("programmingId").intern());
			episodeItem.setSpecial(Boolean.valueOf(episodeObject.optBoolean("special")));

			episodeItem.setImageUrl(episodeObject.optString("episodeImageURL").intern());

			episodeMetaDataArray.add(episodeItem);
		}

		// As in fetchEpisodes, the result is null if any episode cannot be marked.
		episodeMetaDataArray = markAvailability(episodeMetaDataArray, currentModifiedDate);

		return episodeMetaDataArray;
	}

	private GregorianCalendar parseAiredDate(String airedDate) {
		// Reads epoch milliseconds into a calendar in the device's default time zone. Returns
		// null for null or unparseable input.
		if (airedDate != null) {
			try {

				Date date = new Date(Long.parseLong(airedDate));

				// A new GregorianCalendar uses the device's default zone and locale; setTime only
				// changes the instant.
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTime(date);
				return calendar;
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		return null;
	}

	/*
	 * Parses date that of the form yyyy-MM-dd'T'HH:mm:ss.SSS'Z' or yyyy-MM-dd'T'HH:mm:ss'Z'
	 */
	private Date parseIsoDate(String isoDate) {
		Date dt = null;

		// Null input skips parsing and returns null; any parse failure is printed and also returns
		// null.
		try {
			if (isoDate != null) {
				TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
				SimpleDateFormat originalFormat = null;
				// The pattern with milliseconds is tried first; its parse only selects the
				// pattern, and a failure moves on to the pattern without milliseconds. Example:
				// "2021-03-04T10:00:00Z" fails the first and matches the second.
				try {
					originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					originalFormat.parse(isoDate);
					// The zone is set after the trial parse but before the real parse below, so
					// the returned date is read as GMT.
					originalFormat.setTimeZone(gmtTimeZone);
				} catch (Exception exe) {

					originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
					originalFormat.parse(isoDate);
					originalFormat.setTimeZone(gmtTimeZone);
				}
				dt = new Date(originalFormat.parse(isoDate).getTime());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dt;
	}

	/*
	 * Parses timeofday. For parsing track startTime value
	 */
	private Long parseTimeOfDay(String trackTimeOffset) {
		if (trackTimeOffset != null) {
			try {
				TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
				// Example: "04:00" parses to 4 hours past midnight GMT on the epoch day, returned
				// as 14,400,000; null or unreadable text gives 0.
				SimpleDateFormat originalFormat = new SimpleDateFormat("hh:mm");

				originalFormat.setTimeZone(gmtTimeZone);
				Date dt = new Date(originalFormat.parse(trackTimeOffset).getTime());
				return Long.valueOf(dt.getTime());

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return Long.valueOf(0);
	}

	/**
	 * Returns [whole days left, debug text, hour, minute]. The division truncates toward zero, so
	 * a difference of 90,000,000 ms gives 1 day, and the text shows 25 hrs and 1500 minutes. Hour
	 * and minute come from a Calendar set to the difference as an instant, in UTC. A non-numeric
	 * expiry returns the list empty.
	 */
	public ArrayList<Object> computeExpiryInfo(String expiryDate, long networkTime) {
		ArrayList<Object> list = new ArrayList<>();

		try {
			long totalTime = Long.parseLong(expiryDate);
			long difference = totalTime - networkTime;
			// The difference is treated as an instant from the epoch. Example: an expiry one hour
			// in the past gives a difference of -3,600,000, 0 days after truncation and hour 23
			// from 31 December 1969.
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.setTimeInMillis(difference);

			long diffDays = difference / (24 * 60 * 60 * 1000);
			list.add(0, Long.valueOf(diffDays));
			long hours = difference / (60 * 60 * 1000);
			long minutes = difference / (60 * 1000);
			String amPM = "PM";
			if (c.get(Calendar.AM_PM) == Calendar.AM) {
				amPM = "AM";
			}

			// Calendar.MONTH counts from zero, so January prints as 0 in this text.
			String expiryStr = c.get(Calendar.MONTH) + "/" + c.get(Calendar.DATE) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE)
					+ " " + amPM + " " + hours + "hrs " + minutes + "minutes";
			list.add(1, expiryStr);
			list.add(2, Integer.valueOf(c.get(Calendar.HOUR_OF_DAY)));
			list.add(3, Integer.valueOf(c.get(Calendar.MINUTE)));
		} catch (Exception e) {
			e.printStackTrace();

		}
		return list;
	}

	public String formatAiredDate(String timeInString) {
		// Expects epoch milliseconds; non-numeric input throws NumberFormatException, which is not
		// caught here.
		long timeStr = Long.parseLong(timeInString);
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM/dd hh:mm a", Locale.getDefault());
		// Formatted in UTC as "MM/dd hh:mm a", with AM and PM forced. Example: "0" gives "01/01
		// 12:00 AM".
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.getDefault());
		dateFormatSymbols.setAmPmStrings(new String[] { "AM", "PM" });
		dateTimeFormat.setDateFormatSymbols(dateFormatSymbols);

		Date date = new Date(timeStr);
		return dateTimeFormat.format(date);
	}

	public List<SiriusXmEpisode> markAvailability(List<SiriusXmEpisode> episodeItemList, long currentModifiedDate) {
		// -1000 means no time was supplied, so the current time is taken from NTP, or 0 if that
		// fails.
		if (currentModifiedDate == -1000)
			currentModifiedDate = getNetworkTime();
		for (SiriusXmEpisode episodeItem : episodeItemList) {

			try {
				// Aired time plus getDuration times 1000 gives the end of the episode; the product
				// is done in long arithmetic because of 1000L.
				long upperDateBand = Long.parseLong(episodeItem.getAiredDate()) + (episodeItem.getDuration() * 1000L);

				// time left until the episode ends; within its duration means it is airing now
				long currentTime = upperDateBand - currentModifiedDate;
				// Example: aired 1,000,000, duration 60, now 1,030,000: end is 1,060,000, 30,000
				// remain, and that lies within 0 to 60,000, so nowPlaying is true.
				if ((currentTime >= 0) && (currentTime <= (episodeItem.getDuration() * 1000L))) {
					episodeItem.setNowPlaying(Boolean.valueOf(true));
				} else {
					episodeItem.setNowPlaying(Boolean.valueOf(false));
				}
			} catch (Exception e) {
				// Stops at the first failure and returns null; episodes already marked keep their
				// flags, but the caller gets no list.
				e.printStackTrace();
				episodeItemList = null;
				break;
			}

		}
		return episodeItemList;
	}

	public long getNetworkTime() {
		long millis = 0;
		try {
			// The NTP host comes from the playfi.siriusxm.ntp system property, with a public NIST
			// host as the default.
			InetAddress inetAddress = InetAddress.getByName(System.getProperty("playfi.siriusxm.ntp", "time-a.nist.gov"));
			timeClient.open();
			// The server's transmit timestamp, converted to Java milliseconds, is used as the
			// current time.
			millis = timeClient.getTime(inetAddress).getMessage().getTransmitTimeStamp().getTime();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closed on every path, so the next call can open the client again.
			timeClient.close();
		}
		return millis;
	}

	protected String getErrorMessage() {
		// Returns null when no message was stored or the stored text is empty.
		if (errorMessage != null && errorMessage.length() > 0) {
			return errorMessage;
		}
		return null; // No Error
	}
}
