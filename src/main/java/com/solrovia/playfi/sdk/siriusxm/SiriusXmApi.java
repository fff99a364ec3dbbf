/*
 * Wraps the streaming service's HTTP API for one device: it fetches a server configuration, runs a
 * multi-step login that derives and stores session and stream keys, builds service URLs from the
 * configuration, the device settings and the session, and hands each request to a SiriusXmParser
 * that returns parsed models. Calls depend on order: fetchConfiguration (or connect) fills
 * serverConfig, then authenticate fills session, whose lineup id, session id and stream key the
 * show, preset and streaming requests read. refreshStreamInfo caches stream details in streamInfo,
 * and the artwork and token methods reuse them. Entry points catch failures, keep a
 * SiriusXmException as is and wrap anything else as INTERNAL_ERROR. Time stamps come from an NTP
 * server with the device clock as fallback, and a Handler bound to a looper can show a bypass-mode
 * toast.
 */
package com.solrovia.playfi.sdk.siriusxm;

import org.apache.http.conn.ConnectTimeoutException;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.net.ntp.NTPUDPClient;

/**
 * Siriusxm server api class, this will be only package level class
 * 
 * @hide 
 */

class SiriusXmApi {

	/**
	 * Configuration returned by fetchConfiguration; null until that call succeeds, and every URL
	 * builder as well as buildAuthRequestJson dereferences it.
	 */
	private ServerConfig	serverConfig;
	/**
	 * Set by authenticate or runAuthStep after the complete step; later requests read the lineup
	 * id, session id, stream key and presets from it.
	 */
	private SiriusXmSession	session;
	/**
	 * Last stream details from refreshStreamInfo; getArtworkUrl reuses it once set, so it reflects
	 * whichever content was refreshed last.
	 */
	private StreamInfo			streamInfo;
	/**
	 * Receives progress callbacks during authenticate; logout and clearProgressListener set it
	 * back to null.
	 */
	private LoginCallback		progressListener;
	/**
	 * Comma-separated preset channel keys, refreshed from the session or from the server reply by
	 * the preset methods.
	 */
	private String				presetList;
	/**
	 * Result of the initiate step; encryptCredentials reads auth type, key bits, salt and
	 * challenge from this field, so it has to be set before that method runs.
	 */
	private InitiateResponse	initiateResponse;
	/**
	 * Device configuration; it also receives the hashed credential through setKey and the session
	 * through setSessionConfig.
	 */
	private SiriusXmConfig		deviceInfo;

	private SiriusXmParser		apiService;

	/**
	 * Set by encryptCredentials when the server reports auth type 1 or 2; encryptPayloadBypass and
	 * refreshStreamInfo read it to choose between the bypass key, the device key and the stream
	 * key.
	 */
	private boolean				bypassMode;
	
	private Context context;
	/**
	 * Handler on the constructing thread's looper or the main looper; when null, notifyBypassMode
	 * does nothing.
	 */
	private ApiHandler				handler;
	/**
	 * Zone inspected by ApiHandler; when null, the controller's current zone is used instead.
	 */
	private SpeakerEnums.ZoneLayout playbackZone; 
	
	/**
	 * Shared by getServerTime and formatTimestamp; each opens it before its query and closes it in
	 * a finally block.
	 */
	private final NTPUDPClient	ntpClient;
	/**
	 * Configuration URL last fetched; the auth methods fetch it again when an auth URL cannot be
	 * built.
	 */
	private String				serverUrl;

	private static String		logTag		= "sdk.siriusxm";
	private static String		logPrefix	= " SiriusXmAPI - ";

	/**
	 * Creates the parser from the device config and project-mode flag and binds the handler. The
	 * calling thread's looper is preferred, so bypass notices run on that thread; a thread without
	 * a looper falls back to the main looper.
	 */
	public SiriusXmApi(final SiriusXmConfig config, Context context, boolean siriusXMProjectMode) {
		ntpClient = new NTPUDPClient();
		
		if(this.context == null) {
			deviceInfo	= config;
			this.context        = context;
			apiService	= new SiriusXmParser(deviceInfo, siriusXMProjectMode);
			Looper looper = Looper.myLooper();
			if (looper != null)
				handler = new ApiHandler(looper);
			else
			{
				// try to get main looper
				looper = Looper.getMainLooper();
				if (looper != null)
					handler = new ApiHandler(looper);
				else
					handler = null;
			}
		}

		// Default NTP timeout in milliseconds, so a time lookup waits at most 10 seconds (10000
		// ms) before failing.
		ntpClient.setDefaultTimeout(10000);
	}

	/**
	 * Make configuration service call
	 * 
	 * @param urlString
	 * @return
	 * @throws SiriusXmException
	 */
	protected boolean fetchConfiguration(String urlString) throws SiriusXmException {

		try {
			// A null argument falls back to the device's configured URL; the URL chosen is kept in
			// serverUrl so the auth methods can fetch it again.
			serverUrl = ((urlString == null) ? deviceInfo.getConfigUrl() : urlString);
			serverConfig = apiService.fetchConfiguration(serverUrl);
			AppLogger.debug(logTag, "makeConfigurationServiceCall() returned: " + serverConfig);

		}catch (Exception ex) {

			ex.printStackTrace();

			// A SiriusXmException from the parser keeps its error code, and any other failure,
			// such as a network or parse error, becomes INTERNAL_ERROR; the other entry points
			// repeat this pattern.
			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}
		// A null configuration from the parser gives false instead of throwing.
		return serverConfig != null;
	}

	/**
	 * Connects to the service: a configuration URL is fetched as given, anything else (a device
	 * id) fetches the configuration of the device's brand.
	 */
	protected boolean connect(String target) throws SiriusXmException {
		// A target beginning with http, https included, is fetched as given; a device id or null
		// passes null, so fetchConfiguration falls back to deviceInfo.getConfigUrl().
		return fetchConfiguration((target != null && target.startsWith("http")) ? target : null);
	}

	/**
	 * Start authentication
	 * 
	 * @param userName
	 * @param password
	 * @param loginObserver
	 * @throws SiriusXmException
	 */
	protected synchronized SiriusXmErrorCode authenticate(String userName, String password, LoginCallback loginObserver) throws SiriusXmException {

		// Runs the login in a fixed order: initiate with the user name, hash and encrypt the
		// password against the returned challenge, complete, and, when the server asks for
		// registration, a second initiate/complete round under a user name derived from the
		// registration key. Because it is synchronized, it cannot interleave with runAuthStep or
		// buildAuthData on this instance.
		try {
			progressListener = loginObserver;

			String authUrl = buildAuthUrl(ApiConstants.AuthStep.INITIATE, userName);
			// A null URL means the configuration has no auth service URL, so the configuration is
			// fetched once more and the URL rebuilt; a second null is handed to the parser as is.
			if (authUrl == null) {
				fetchConfiguration(serverUrl);
				authUrl = buildAuthUrl(ApiConstants.AuthStep.INITIATE, userName);
			}
			if (progressListener != null) {
				progressListener.onCallbackStatus(ApiConstants.AuthProgress.Performing_Initial_Authentication, null);
			}

			// Stored in a field because encryptCredentials reads the challenge, salt and key size
			// from initiateResponse rather than from a parameter.
			initiateResponse = apiService.initialAuthenticate(authUrl);
			if(initiateResponse == null)
				return SiriusXmErrorCode.RESULT_NULL;

			// Besides returning the encrypted data, this stores the hashed credential in
			// deviceInfo and sets bypassMode, and the later steps depend on both.
			final String authenticationData = encryptCredentials(userName, password);

			final String authRequest = buildAuthRequestJson(userName, authenticationData);

			if (progressListener != null) {
				progressListener.onCallbackStatus(ApiConstants.AuthProgress.Performing_Complete_Authentication, null);
			}

			final String finalAuthUrl = buildAuthUrl(ApiConstants.AuthStep.COMPLETE, userName);

			// The complete URL has no hardware query parameters; the device id and hex digits
			// travel in the JSON body instead.
			session = apiService.completeAuthentication(finalAuthUrl, authRequest);

			if(session == null)
				return SiriusXmErrorCode.RESULT_NULL;

			else {
				// The session goes into deviceInfo before the registration check, so the device
				// config holds it on both paths.
				deviceInfo.setSessionConfig(session);
				if (!session.isRegistrationRequired()) {
					if (progressListener != null) {
						progressListener.onCallbackStatus(ApiConstants.AuthProgress.Starting_SiriusXM, new SiriusXmException(SiriusXmErrorCode.SUCCESS));
					}
					return SiriusXmErrorCode.SUCCESS;
				} else {
					// Encrypts the hashed credential from encryptCredentials under the hex
					// registration key the server sent.
					final byte[] streamKey = encryptWithStreamKey(deviceInfo.getKey(), session.getRegistrationKey());
					final String keyInString = CryptoUtils.bytesToHex(streamKey);

					if(StringUtils.isBlank(keyInString))
						return SiriusXmErrorCode.RESULT_NULL;

					// The hex string must have at least 64 characters: a 32-byte result gives 64,
					// characters 0 to 31 become the registration user name and 32 to 63 the stream
					// key. A shorter string makes substring throw, and the catch reports it as
					// INTERNAL_ERROR.
					final String streamKeyPrefix = keyInString.substring(0, 32);
					final String streamKeySuffix = keyInString.substring(32, 64);

					session.setRegistrationUserName(streamKeyPrefix);
					session.setStreamKey(streamKeySuffix);
					deviceInfo.setSessionConfig(session);

					if (progressListener != null) {
						progressListener.onCallbackStatus(ApiConstants.AuthProgress.Performing_Registration_Authentication, null);
					}

					final String registrationAuthUserName = session.getRegistrationUserName();
					// The registration round fetches a fresh challenge for the derived user name
					// and encrypts the new stream key with it; a null here skips the rest of the
					// round.
					final String authenticationData2 = buildAuthData(ApiConstants.AuthStep.INITIATE, registrationAuthUserName);
					if (authenticationData2 != null) {
						final String authRequest2 = buildAuthRequestJson(registrationAuthUserName, authenticationData2);

						// runAuthStep returns REGISTRATION_AUTHENTICATION if the server asks for
						// registration a second time; that result falls through to the final else
						// and is reported as RESULT_NULL.
						final SiriusXmErrorCode result = runAuthStep(ApiConstants.AuthStep.COMPLETE, authRequest2, registrationAuthUserName);

						if(result == SiriusXmErrorCode.RESULT_NULL)
							return SiriusXmErrorCode.RESULT_NULL;

						else if(result == SiriusXmErrorCode.SUCCESS) {
							if (progressListener != null) {
								progressListener.onCallbackStatus(ApiConstants.AuthProgress.Starting_SiriusXM, new SiriusXmException(SiriusXmErrorCode.SUCCESS));
							}
							return SiriusXmErrorCode.SUCCESS;
						}else {
							AppLogger.info(logTag, logPrefix + "WTF !!! Once Again Registration Authentication ");
							return SiriusXmErrorCode.RESULT_NULL;
						}
					}
				}
			}
		} catch (Exception ex) {

			ex.printStackTrace();
			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}
		return SiriusXmErrorCode.SUCCESS;
	}

	/**
	 * @param authStep
	 * @param authData
	 * @param userName
	 * @return
	 * @throws SiriusXmException
	 */
	protected synchronized SiriusXmErrorCode runAuthStep(ApiConstants.AuthStep authStep, String authData, String userName) throws SiriusXmException {
		try {

			// Performs one login step for callers that drive the steps themselves. INITIATE only
			// checks that the server answered; COMPLETE stores the session and, when registration
			// is required, derives the registration user name and stream key as authenticate does
			// and returns REGISTRATION_AUTHENTICATION so the caller knows another round is needed.
			String authUrl = buildAuthUrl(authStep, userName);
			if (authUrl == null) {
				fetchConfiguration(serverUrl);
				authUrl = buildAuthUrl(authStep, userName);
			}
			// The initiate response is not kept; a non-null one leads to the SUCCESS at the end of
			// the method.
			if(authStep == ApiConstants.AuthStep.INITIATE) {
				InitiateResponse initiate = apiService.initialAuthenticate(authUrl);
				if(initiate == null)
					return SiriusXmErrorCode.RESULT_NULL;
			}else {
				session = apiService.completeAuthentication(authUrl, authData);
				if(session == null) return SiriusXmErrorCode.RESULT_NULL;

				deviceInfo.setSessionConfig(session);

				if (session.isRegistrationRequired()) {
					final byte[] streamKey = encryptWithStreamKey(deviceInfo.getKey(), session.getRegistrationKey());
					final String keyInString = CryptoUtils.bytesToHex(streamKey);
					if(StringUtils.isBlank(keyInString)) return SiriusXmErrorCode.RESULT_NULL;

					// Same 64-hex-character requirement as in authenticate: characters 0 to 31
					// form the user name and 32 to 63 the stream key.
					final String streamKeyPrefix = keyInString.substring(0, 32);
					final String streamKeySuffix = keyInString.substring(32, 64);

					session.setRegistrationUserName(streamKeyPrefix);
					session.setStreamKey(streamKeySuffix);
					deviceInfo.setSessionConfig(session);
					return SiriusXmErrorCode.REGISTRATION_AUTHENTICATION;
				}else
					return SiriusXmErrorCode.SUCCESS;
			}


		} catch (Exception ex) {

			ex.printStackTrace();
			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}
		return SiriusXmErrorCode.SUCCESS;
	}

	/**
	 * @param authStep
	 * @param userName
	 * @return
	 * @throws SiriusXmException
	 */
	protected synchronized String buildAuthData(ApiConstants.AuthStep authStep, String userName) throws SiriusXmException {
		try {

			// Produces the encrypted authentication data for the registration round. Only the
			// INITIATE step yields data; any other step, or a null challenge response, returns
			// null. It reads session.getStreamKey(), so a session from an earlier complete step
			// must exist, or the NullPointerException surfaces as INTERNAL_ERROR.
			String authUrl = buildAuthUrl(authStep, userName);
			if (authUrl == null) {
				fetchConfiguration(serverUrl);
				authUrl = buildAuthUrl(authStep, userName);
			}


			if(authStep == ApiConstants.AuthStep.INITIATE) {

				InitiateResponse response = apiService.fetchAuthenticationChallenge(authUrl);
				if(response != null) {
					// Derives a 128-bit key from the device id, the hex digits and the new
					// challenge, all hex-decoded, just as encryptCredentials does for the first
					// round.
					final byte[] challengeKey1 = CryptoUtils.hexToBytes(deviceInfo.getDeviceId());
					final byte[] challengeKey2 = CryptoUtils.hexToBytes(deviceInfo.getHexDigits());
					final byte[] challenageKey = CryptoUtils.deriveKey(128, challengeKey1, challengeKey2, CryptoUtils.hexToBytes(response.getChallenge()));

					// encrypted using stream key
					final byte[] payloadPrefix = CryptoUtils.hexToBytes(session.getStreamKey());
					final byte[] payloadSuffix = CryptoUtils.hexToBytes(response.getChallenge());

					// Argument order matters here: the stream key is the data, the challenge is
					// appended first to the cipher key and the derived key second; in bypass mode
					// the bypass key replaces the data.
					return encryptPayloadBypass(payloadPrefix, payloadSuffix, challenageKey);
				}
			}

		} catch (Exception ex) {

			ex.printStackTrace();
			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}
		return null;
	}

	/**
	 * Log out and terminate the session
	 */
	protected void logout() throws SiriusXmException {

		try {

			// Needs a configuration: with a null serverConfig the URL builder throws and the catch
			// reports INTERNAL_ERROR. The listener and stored session info are cleared only after
			// the parser's logout call returns without throwing.
			final String url = buildLogoutUrl();

			apiService.logout(url);

			progressListener = null;
			serverConfig.setSessionInfo(null);

			AppLogger.info(logTag, logPrefix + "Logout SUccessfull");

		} catch (Exception ex) {

			ex.printStackTrace();
			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}
	}

	protected void clearProgressListener() {
		if (progressListener != null) {
			progressListener = null;
		}
	}

	/**
	 * Build authentication url depending upon authentication step to be performed
	 * 
	 * @param authStep
	 * @param userName
	 * @return
	 */
	private String buildAuthUrl(ApiConstants.AuthStep authStep, String userName) {

		String authUrl = null;
		// serverConfig must already be set; before fetchConfiguration this throws
		// NullPointerException, which callers report as INTERNAL_ERROR without trying their
		// configuration refetch.
		final String baseAuthUrl = serverConfig.getAuthServiceUrl();
		if (baseAuthUrl == null) {
			return null;
		} else if (authStep == ApiConstants.AuthStep.INITIATE) {

			// Initiate shape:
			// <auth>/<locale>/<format>/user/login/v3/1/initiate/username/<name>/consumer/<type>?hardwareIdentification=<device
			// id>&ethernetMac=<hex digits>.
			authUrl = baseAuthUrl + "/" + deviceInfo.getLocale() + "/" + deviceInfo.getFormat() + "/user/login/v3/1/initiate/username/" + userName
					+ "/consumer/" + serverConfig.getConsumerType() + "?hardwareIdentification=" + deviceInfo.getDeviceId() + "&ethernetMac="
					+ deviceInfo.getHexDigits();

		} else {

			authUrl = baseAuthUrl + "/" + deviceInfo.getLocale() + "/" + deviceInfo.getFormat() + "/user/login/v3/1/complete/username/" + userName
					+ "/consumer/" + serverConfig.getConsumerType();
		}
		return authUrl;
	}

	/**
	 * Build complete logout url
	 * 
	 * @return
	 */
	private String buildLogoutUrl() {

		// Null when the configuration has no auth service URL; otherwise the session token of
		// deviceInfo is passed as the sessionId query parameter.
		final String logoutEndpoint = ((serverConfig.getAuthServiceUrl() == null) ? null : serverConfig.getAuthServiceUrl() + "/" + deviceInfo.getLocale() + "/" + deviceInfo.getFormat()
				+ "/logout/v3?sessionId=" + deviceInfo.getSessionToken());

		return logoutEndpoint;
	}

	protected String getDeviceKey() {
		return deviceInfo.getCareUrl();
	}

	protected String getDeviceSecret() {
		return deviceInfo.getTrialUrl();
	}
	
	protected void notifyBypassMode()
	{
		// Posts an empty message, since handleMessage reads no data from it and only checks the
		// current player state; without a handler or context nothing is shown.
		if (handler != null && context != null)
		{
			Message msg = new Message();
			handler.sendMessage(msg);
		}
	}

	/**
	 * @param userName
	 * @param password
	 * @return
	 */
	private String encryptCredentials(String userName, String password) throws SiriusXmException {

		byte[]			credentialsBits;

		// Turns the password into the first-round authentication data. The initiate response
		// decides the input: auth type 0 hashes the password bytes, types 1 and 2 use the bypass
		// key and set bypassMode, and any other type throws INTERNAL_ERROR. A non-numeric auth
		// type or key-bit count makes parseInt throw, which authenticate reports as
		// INTERNAL_ERROR.
		final int		authType	= Integer.parseInt(initiateResponse.getAuthType());
		final int		keyBits		= Integer.parseInt(initiateResponse.getKeyBits());
		final String	saltKey		= initiateResponse.getSalt();
		final String	hexKey		= initiateResponse.getChallenge();

		// Reset at every login, so a value left by an earlier bypass login does not carry over
		// into this one.
		bypassMode = false;
		switch (authType) {
			case 0:
				// getBytes without a charset encodes with the platform default.
				credentialsBits = password.getBytes();
				break;
			case 1:
				password.toUpperCase().getBytes();
				// falls through to bypass mode
			case 2:

				// A clone is passed on, so later changes to this array do not reach the array that
				// getBypassKey returned.
				credentialsBits = CryptoUtils.getBypassKey().clone();
				AppLogger.info("SiriusAPI", " GETTING THAT SERVER IS IN BYPASS MODE ..... ");
				bypassMode = true;
				break;

			default:
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
		}

		// encrypt password with given key values
		final byte[] encCred = CryptoUtils.hashCredentials(credentialsBits, saltKey, keyBits, authType);
		deviceInfo.setKey(encCred);

		final byte[] challengeKey1 = CryptoUtils.hexToBytes(deviceInfo.getDeviceId());
		final byte[] challengeKey2 = CryptoUtils.hexToBytes(deviceInfo.getHexDigits());
		final byte[] challenageKey = CryptoUtils.deriveKey(128, challengeKey1, challengeKey2, CryptoUtils.hexToBytes(hexKey));

		// The hashed credential is encrypted with the challenge bytes and the derived key, then
		// sent as hex.
		return encryptPayload(encCred, CryptoUtils.hexToBytes(hexKey), challenageKey);
	}


	private String encryptPayload(byte[] data, byte[] key, byte[] iv) {

		// The two key parts are appended in argument order, key then iv, before the data is
		// processed with mode flag 0; the result comes back as hex.
		final CryptoUtils cipher = new CryptoUtils();
		cipher.appendKey(key);
		cipher.appendKey(iv);
		cipher.process(data, 0);

		return CryptoUtils.bytesToHex(cipher.getResult());
	}

	private synchronized String encryptPayloadBypass(byte[] data, byte[] key, byte[] iv) {

		// Same steps as encryptPayload, except that when the last login set bypassMode the data
		// argument is ignored and a copy of the bypass key is processed instead.
		final CryptoUtils cipher = new CryptoUtils();
		cipher.appendKey(key);
		cipher.appendKey(iv);
		if (bypassMode)
			cipher.process(CryptoUtils.getBypassKey().clone(), 0);

		else
			cipher.process(data, 0);

		return CryptoUtils.bytesToHex(cipher.getResult());
	}

	/**
	 * Build json request object for authentication
	 * 
	 * @param userName
	 * @param password
	 * @return
	 */
	protected String buildAuthRequestJson(final String userName, final String password) {

		// Builds the single-quoted JSON body of the complete step, e.g.
		// {'AuthenticationRequest':{'userName':'u','consumerType':'<type>',...,'authenticationData':'<hex>'}},
		// with fixed subscriber type and currency values, player identification from deviceInfo
		// and the encrypted data passed in as password.
		final StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("'AuthenticationRequest':{");
		sb.append("'userName':'").append(userName).append("',");

		sb.append("'consumerType':'").append(serverConfig.getConsumerType()).append("',");
		sb.append("'subscriberType':'SIRIUS_SUBSCRIBER',");
		sb.append("'currency':'840',");
		sb.append("'playerIdentification':{");
		sb.append("'hardwareIdentification':'").append(deviceInfo.getDeviceId()).append("',");
		sb.append("'ethernetMac':'").append(deviceInfo.getHexDigits()).append("'");
		sb.append("},");
		sb.append("'authenticationData':'").append(password).append("'");
		sb.append("}");
		sb.append("}");

		return sb.toString();
	}


	/**
	 * Returns the list of genres of the channel lineup
	 * 
	 * @return List of Genres along with the Channel List as per respective category
	 */
	@SneakyThrows
	protected List<ChannelCategory> getGenres() {

		// @SneakyThrows lets the SiriusXmException thrown below leave the method without a throws
		// clause. The lineup URL needs both serverConfig and session, and a null list from the
		// parser fails at size() and is reported as INTERNAL_ERROR.
		try {
			final String lineupUrl = buildLineupUrl();
			final List<ChannelCategory> genreList = apiService.fetchChannelLineup(lineupUrl);

			AppLogger.info(" GENRE LIST SIZE =  ", " " + genreList.size());

			return genreList;

		} catch (Exception ex) {

			ex.printStackTrace();
			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}
	}

	/**
	 * Get Artwork URL
	 * 
	 * @return
	 */
	protected String getArtworkUrl(final String contentId, final String caid, final ArtworkType artworkType) throws SiriusXmException {

		try {

			// Stream details are fetched only when none are cached; after that contentId and caid
			// are not used at all.
			ArtworkInfo artworkInfo = null;
			if (streamInfo == null) {

				// caid null selects the live streaming URL, any other value the on-demand URL.
				refreshStreamInfo(contentId, caid, false);
			}

			// Each type maps to a fixed artwork position: 0, 2, 3 or 5, so SECONDARY_SMALL needs
			// at least six entries. A shorter list, a null entry or a null artworkType each throw
			// and are reported as INTERNAL_ERROR.
			switch (artworkType) {

				case PRIMARY_LARGE:
					artworkInfo = streamInfo.getArtworks().get(0);
					break;
				case PRIMARY_SMALL:
					artworkInfo = streamInfo.getArtworks().get(2);
					break;
				case SECONDARY_LARGE:
					artworkInfo = streamInfo.getArtworks().get(3);
					break;

				case SECONDARY_SMALL:
					artworkInfo = streamInfo.getArtworks().get(5);
					break;

				default:
					break;
			}

			return artworkInfo.getUrl();

		}catch (Exception ex) {

			ex.printStackTrace();
			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}
	}

	/**
	 * Get Artwork URL
	 * 
	 * @return
	 */
	protected String getDefaultArtworkUrl(final String contentId, final String caid) throws SiriusXmException {

		// Unlike getArtworkUrl, this refreshes stream info on every attempt and makes at most two
		// attempts while the first artwork's URL is null; any exception ends the loop at once.
		// Trace: first URL null, count 1, retry; second null, count 2, the loop ends and null is
		// returned.
		String imageUrl = null;
		int count = 0;
		do {

			try {

				refreshStreamInfo(contentId, caid, false);

				final ArtworkInfo artworkInfo = streamInfo.getArtworks().get(0);
				imageUrl = artworkInfo.getUrl();
			}catch (Exception ex) {
				ex.printStackTrace();
				if (ex instanceof SiriusXmException) {
					throw (SiriusXmException) ex;
				} else {
					throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
				}
			}
			if(imageUrl == null)
				count++;

		} while (imageUrl == null && count < 2);

		return imageUrl;
	}


	/**
	 * fetch list of channels from the events service
	 * @return
	 */
	@SneakyThrows
	protected synchronized List<Channel> getChannelList() {

		try {

			// The events URL ends in a month-day-time stamp taken from NTP; network errors from
			// formatTimestamp already arrive as SiriusXmException with their own codes and pass
			// through unchanged.
			final String pdtTimestamp = formatTimestamp(TimeConstants.TimestampType.PDT);
			final String eventUrl = buildEventsUrl(pdtTimestamp);

			final List<Channel> channelList = apiService.fetchChannelMetadata(eventUrl);

			return channelList;
		} catch (Exception ex) {

			ex.printStackTrace();
			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}
	}

	/**
	 * Get Channel Schedule for a channel
	 * 
	 * @param channelKey
	 * @return
	 */
	protected ChannelMetadata getChannelSchedule(final String channelKey) throws SiriusXmException {

		try {

			// The HPDT stamp is a date plus a two-digit hour, taken five hours before NTP time.
			final String hpdtStamp = formatTimestamp(TimeConstants.TimestampType.HPDT);
			final String channelEpgUrl = buildChannelsUrl(channelKey, hpdtStamp);
			return apiService.fetchHistoricalMetadata(channelEpgUrl);

		} catch (Exception ex) {

			ex.printStackTrace();
			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}
	}

	/**
	 * Get Channel Metadata for a channel
	 * 
	 * @param channelKey
	 * @return
	 */
	protected ChannelMetadata getChannelMetadata(final String channelKey) throws SiriusXmException {

		try {

			// The metadata URL carries the configuration's client id and the channel key, so no
			// session is needed.
			final String metadataUrl = buildMetadataUrl(channelKey);
			return apiService.fetchOnDemandMetadata(metadataUrl);

		} catch (Exception ex) {

			ex.printStackTrace();
			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}
	}

	/**
	 * Get Shows for each of the given categories
	 * @param channels
	 * @return
	 */
	protected List<ShowCategory> getChannelShowPages(final List<String> channels) throws SiriusXmException {

		try {

			// Fetches page 1 with 20 shows for each non-null entry, in list order; null entries
			// are skipped, so the result can be shorter than the input. A null list throws at
			// size() and is reported as INTERNAL_ERROR.
			final List<ShowCategory> categoryShows = new ArrayList<ShowCategory>();

			long timestamp = 0;
			for (int i = 0; i < channels.size(); i++) {

				if (i == 0) {
					// Network time is read once, on the first pass, and shared by all requests; an
					// empty list returns an empty result without any time lookup.
					timestamp = apiService.getNetworkTime();
				}

				if (channels.get(i) != null) {

					// buildCategoryShowsUrl places the value under /category/, so each entry is
					// used as a category key.
					final String getShowUrl = buildCategoryShowsUrl(channels.get(i), 1, 20);
					final ShowCategory category = apiService.fetchShowsInCategory(getShowUrl, channels.get(i), "", timestamp, 1, 20);
					categoryShows.add(category);
				}
			}
			return categoryShows;

		} catch (Exception ex) {

			ex.printStackTrace();
			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}
	}

	/**
	 * Get Shows for channels starting at the given index, returns null when all channels have been fetched
	 * @param channelNames
	 * @param channels
	 * @param index
	 * @param numOfChannels
	 * @return
	 */
	@SneakyThrows
	protected List<ShowCategory> getShowPagesForChannels(final List<String> channelNames, final List<String> channels, int index, int numOfChannels) {

		try {
			// channelNames and channels are read at the same index, so channelNames must be at
			// least as long. index is a local copy, and the caller has to advance its own index by
			// numOfChannels between calls. Example: 5 channels, index 3, numOfChannels 4 fetches
			// positions 3 and 4, returns 2 pages, and a later call with index 7 returns null.
			final List<ShowCategory> categoryShows = new ArrayList<ShowCategory>();

			long timestamp = 0;

			// Null signals that index is past the end; numOfChannels of 0 or less returns an empty
			// list instead.
			if(index < channels.size()) {

				for (int i = 0; i < numOfChannels; i++) {

					if (i == 0)
						timestamp = apiService.getNetworkTime();

					if(index >= channels.size())
						return categoryShows;

					// A null key still advances the index but adds no page.
					if(channels.get(index) != null) {
						// Requests page 1 with 30 shows, by channel key.
						final String getShowUrl = buildChannelShowsUrl(channels.get(index), "1", "30");
						final ShowCategory category = apiService.fetchShowsInCategory(getShowUrl, channelNames.get(index), channels.get(index), timestamp, 1, 30);

						AppLogger.debug("======= NAME = " + channelNames.get(index) + "  ChannelKey = " + channels.get(index) , " RECORDS = " + "");
						categoryShows.add(category);
					}

					index++;
				}
				return categoryShows;
			}else
				return null;
		} catch (Exception ex) {
			ex.printStackTrace();

			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}
	}

	/**
	 * Get Shows for channels starting at the given index, returns null when all channels have been fetched
	 * @param channels
	 * @param index
	 * @param pageSize
	 * @return
	 */
	protected List<ShowCategory> getShowPagesFromIndex(final List<String> channels, int index, int pageSize) throws SiriusXmException {

		try {

			// Same paging as getShowPagesForChannels, but using featured shows, 20 per channel,
			// and no channel names. Example: 3 channels, index 2, pageSize 5 gives one page; index
			// 3 then returns null.
			final List<ShowCategory> categoryShows = new ArrayList<ShowCategory>();

			long timestamp = 0;

			if(index < channels.size()) {

				for (int i = 0; i < pageSize; i++) {

					if (i == 0)
						timestamp = apiService.getNetworkTime();

					if(index >= channels.size())
						break;

					if(channels.get(index) != null) {
						final String getShowUrl = buildChannelShowsUrl(channels.get(index), "1", "20");
						final ShowCategory category = apiService.fetchFeaturedShows(getShowUrl, channels.get(index), timestamp, 1, 20);
						categoryShows.add(category);
					}
					index++;
				}
			} else {
				AppLogger.debug("SiriusXm API", " All channels Shows have been fetched, please do not make another call, returning null");
				return null;
			}

			return categoryShows;

		} catch (Exception ex) {

			ex.printStackTrace();
			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}
	}

	/**
	 * Get on demand shows, returns null when there are none
	 * @param index
	 * @param pageSize
	 * @return
	 */
	protected List<Show> getOnDemandShows(final int index, int pageSize) throws SiriusXmException {

		// Returns null both when the parser gives no category and when the category has no shows,
		// so callers can stop paging on null; a non-null result is never empty. A null show list
		// inside the category throws and is reported as INTERNAL_ERROR.
		List<Show> shows = new ArrayList<Show>();
		try {

			final String showsUrl = buildOnDemandShowsUrl(index, pageSize);
			// -1000 goes in the timestamp position where the channel methods pass network time.
			ShowCategory category = apiService.fetchShowsInCategory(showsUrl, null, "", -1000, index, pageSize);

			if(category != null) {
				AppLogger.debug(" SirisXmAPI", " NO of Show RECORDS = " + category.getShows().size() + " so returning NULL "); 
				if(category.getShows().size() != 0) {
					shows.addAll(category.getShows());
				} else
					shows = null;
			} else 
				shows = null;
		} catch (Exception ex) {

			ex.printStackTrace();
			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}

		return shows;
	}

	/**
	 * Get Shows by category or by channel
	 * @param categoryOrChannel
	 * @param queryType
	 * @param index
	 * @param pageSize
	 * @return
	 */
	protected List<Show> getShowsByType(final String categoryOrChannel, final ApiConstants.ShowQueryType queryType, final int index, int pageSize) throws SiriusXmException {

		// SHOWS_BY_CATEGORY uses index and pageSize and returns the parser's own list, or null
		// when no category came back. SHOWS_BY_CHANNEL ignores index and pageSize, asks for page 1
		// with 20 records and returns a new list, empty when nothing came back. A null queryType,
		// or any other type, returns null.
		List<Show> shows = null;
		try {

			if(queryType == ApiConstants.ShowQueryType.SHOWS_BY_CATEGORY) {
				final String showsUrl = buildCategoryShowsUrl(categoryOrChannel, index, pageSize);
				final ShowCategory category = apiService.fetchShowsInCategory(showsUrl, "", "", -1000, index, pageSize);

				if(category != null) {
					shows = category.getShows();
					AppLogger.debug(" SirisXmAPI", " NO of Show RECORDS = " + shows.size()); 
				}

			} else if(queryType == ApiConstants.ShowQueryType.SHOWS_BY_CHANNEL) {

				shows = new ArrayList<Show>(); 

				final String showsUrl = buildChannelShowsUrl(categoryOrChannel, "1", "20");
				final ShowCategory category = apiService.fetchShowsInCategory(showsUrl, "", "", -1000, 1, 20);
				if(category != null && category.getShows() != null)
					shows.addAll(category.getShows());

				AppLogger.debug(" SirisXmAPI", " NO of Show RECORDS = " + shows.size()); 

			}

		} catch (Exception ex) {

			ex.printStackTrace();
			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}
		return shows;
	}

	/**
	 * Get episodes for selected show, single call
	 * @param showKey
	 * @return
	 */
	protected List<SiriusXmEpisode> getShowEpisodes(final String showKey) throws SiriusXmException {

		try {

			// The episodes URL uses no lineup, so only the configuration is needed; a null list
			// from the parser fails at size() and is reported as INTERNAL_ERROR.
			final String episodeUrl = buildEpisodesUrl(showKey);
			final List<SiriusXmEpisode> episodes = apiService.fetchEpisodes(episodeUrl, -1000);
			AppLogger.debug(" SirisXmAPI", " NO of Episodes RECORDS = " + episodes.size()); 

			return episodes;

		} catch (Exception ex) {

			ex.printStackTrace();
			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}
	}

	/**
	 * Get Featured episodes
	 * @return
	 */
	protected List<SiriusXmEpisode> getFeaturedEpisodes() throws SiriusXmException {

		try {

			// Asks for the featured category under the session's lineup, start index 1 and 20
			// records.
			final String episodeUrl = buildFeaturedEpisodesUrl();
			final List<SiriusXmEpisode> episodes = apiService.fetchEpisodes(episodeUrl, -1000);
			AppLogger.debug(" SirisXmAPI", " NO of Episodes RECORDS = " + episodes.size()); 

			return episodes;

		} catch (Exception ex) {

			ex.printStackTrace();
			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}
	}

	private URL parseUrl(String url) {
		// Decodes percent escapes first, then rebuilds through the multi-argument URI constructor,
		// which quotes characters that are illegal in each component; e.g. a+b decodes to a space
		// and comes back as a%20b. Any failure is printed and null is returned, which makes
		// httpGet fail.
		URL finalUrl = null;
		try {
			url = URLDecoder.decode(url, "UTF-8");
			final URL u = new URL(url);
			final URI uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef());
			finalUrl = uri.toURL();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return finalUrl;
	}

	protected String httpGet(final String url) throws IOException {

		try {

			// Any '#' left after rebuilding, including one that starts a fragment, becomes %23 so
			// it stays in the request. A null from parseUrl throws NullPointerException here,
			// which is printed and rethrown.
			final String modifiedURl = parseUrl(url).toString().replaceAll("#", "%23");

			final URL u = new URL(modifiedURl);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			// 20 seconds each for reading and for connecting.
			conn.setReadTimeout(20000);
			conn.setConnectTimeout(20000);
			conn.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");

			conn.setDoOutput(true);
			conn.setDoInput(true);
			// Redirects are not followed automatically, so a redirect response is not chased to a
			// new location.
			conn.setInstanceFollowRedirects(false);

			// InputStreamReader without a charset decodes with the platform default; an error
			// status makes getInputStream throw an IOException, which leaves through the catch
			// below.
			final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			final StringBuilder response = new StringBuilder();
			try {
				int c = 0;
				final char[] buffer = new char[1024];
				// Reads 1024-character chunks until read returns -1; the finally block closes the
				// reader even when a read fails.
				while (c != -1) {
					c = reader.read(buffer);
					if (c != -1) {
						response.append(buffer, 0, c);
					}
				}
			} finally {
				reader.close();
			}
			return response.toString();

		} catch (Exception ex) {

			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * Log stream event
	 * 
	 * @param streamEvent
	 * @return
	 * @throws SiriusXmException
	 */
	protected boolean logStreamEvent(StreamEvent streamEvent) throws SiriusXmException {

		try {

			// Sends the tracking request as a GET and returns true only when the whole body equals
			// OK ignoring case; e.g. ok gives true, while OK followed by a newline gives false.
			// Network errors become INTERNAL_ERROR.
			final String event = httpGet(buildStreamEventUrl(streamEvent));
			if (event != null && event.equalsIgnoreCase("OK")) {
				return true;
			} else {
				return false;
			}

		} catch (Exception ex) {

			ex.printStackTrace();
			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}
	}


	/**
	 * Build event tracking url
	 * 
	 * @param event
	 * @return
	 */
	private String buildStreamEventUrl(final StreamEvent event) {

		String trackingURl = "";
		// Both branches send the same parameters in the same order, and the first also adds
		// access_control_id, but only when it is not blank. Values are joined raw, and httpGet
		// later decodes and re-quotes the whole URL; the campaign code is the single field taken
		// from the configuration instead of the event.
		if (!StringUtils.isBlank(event.getAccessControlId())) {
			trackingURl = serverConfig.getTrackingServiceUrl() + "/1?user_id=" + event.getUserId() + "&content_id=" + event.getContentId() + "&entry_datetime=" + event.getEntryDatetime() + "&user_type="
					+ event.getUserType() + "&sirius_xm=" + event.getSiriusXm() + "&stream_name=" + event.getStreamName() + "&duration=" + event.getDuration() + "&device_id=" + event.getDeviceId()
					+ "&royalty_cnt=" + event.getRoyaltyCount() + "&air_datetime=" + event.getAirDatetime() + "&siriusxm_id=" + event.getSiriusXmId() + "&prophet_id=" + event.getProphetId()
					+ "&consumption_type=" + event.getConsumptionType() + "&navigation_event=" + event.getNavigationEvent() + "&stored_content_ind=" + event.getStoredContentInd() + "&cp_code="
					+ event.getCpCode() + "&campaign_code=" + serverConfig.getCampaignCode() + "&version=" + event.getVersion() + "&record_type=" + event.getRecordType() + "&show_id="
					+ event.getShowId() + "&series_id=" + event.getSeriesId() + "&episode_id=" + event.getEpisodeId() + "&access_control_id=" + event.getAccessControlId() + "&segment_id="
					+ event.getSegmentId() + "&client_type=" + event.getClientType() + "&device_type=" + event.getDeviceType() + "&device_platform=" + event.getDevicePlatform() + "&device="
					+ event.getDevice() + "&partner_code=" + event.getPartnerCode() + "&oem=" + event.getOem();
		} else {
			trackingURl = serverConfig.getTrackingServiceUrl() + "/1?user_id=" + event.getUserId() + "&content_id=" + event.getContentId() + "&entry_datetime=" + event.getEntryDatetime() + "&user_type="
					+ event.getUserType() + "&sirius_xm=" + event.getSiriusXm() + "&stream_name=" + event.getStreamName() + "&duration=" + event.getDuration() + "&device_id=" + event.getDeviceId()
					+ "&royalty_cnt=" + event.getRoyaltyCount() + "&air_datetime=" + event.getAirDatetime() + "&siriusxm_id=" + event.getSiriusXmId() + "&prophet_id=" + event.getProphetId()
					+ "&consumption_type=" + event.getConsumptionType() + "&navigation_event=" + event.getNavigationEvent() + "&stored_content_ind=" + event.getStoredContentInd() + "&cp_code="
					+ event.getCpCode() + "&campaign_code=" + serverConfig.getCampaignCode() + "&version=" + event.getVersion() + "&record_type=" + event.getRecordType() + "&show_id="
					+ event.getShowId() + "&series_id=" + event.getSeriesId() + "&episode_id=" + event.getEpisodeId() + "&segment_id=" + event.getSegmentId() + "&client_type="
					+ event.getClientType() + "&device_type=" + event.getDeviceType() + "&device_platform=" + event.getDevicePlatform() + "&device=" + event.getDevice() + "&partner_code="
					+ event.getPartnerCode() + "&oem=" + event.getOem();
		}

		return trackingURl;
	}

	/**
	 * Build url for fetching OnDemandShows
	 * 
	 * @param startFrom
	 * @param pageSize
	 * @return
	 */
	private String buildOnDemandShowsUrl(final int startFrom, final int pageSize) {

		final StringBuilder showsUrl = new StringBuilder();

		// Shape: <on-demand
		// service>/<locale>/<format>/findshows/group/ondemand/clientId/<id>/lineup/<lineup
		// id>/startIndex/<n>/requestRecords/<m>. It needs both serverConfig and session, and
		// either being null throws NullPointerException, which callers report as INTERNAL_ERROR.
		showsUrl.append(serverConfig.getOnDemandServiceUrl());
		showsUrl.append("/").append(deviceInfo.getLocale());
		showsUrl.append("/").append(deviceInfo.getFormat());
		showsUrl.append("/findshows/group/ondemand/clientId/").append(serverConfig.getClientId());
		showsUrl.append("/lineup/").append(session.getLineupId());
		showsUrl.append("/startIndex/").append(startFrom);
		showsUrl.append("/requestRecords/").append(pageSize);

		return showsUrl.toString();
	}

	/**
	 * Build url for fetching shows
	 * 
	 * @param startFrom
	 * @param pageSize
	 * @return
	 */
	private String buildChannelShowsUrl(final String channelKey, final String startFrom, final String pageSize) {

		final StringBuilder showsUrl = new StringBuilder();

		// Same as the on-demand URL with a /channelKey/ segment before the lineup; start and size
		// arrive as strings.
		showsUrl.append(serverConfig.getOnDemandServiceUrl());
		showsUrl.append("/").append(deviceInfo.getLocale());
		showsUrl.append("/").append(deviceInfo.getFormat());
		showsUrl.append("/findshows/group/ondemand/clientId/").append(serverConfig.getClientId());
		showsUrl.append("/channelKey/").append(channelKey);
		showsUrl.append("/lineup/").append(session.getLineupId());
		showsUrl.append("/startIndex/").append(startFrom);
		showsUrl.append("/requestRecords/").append(pageSize);

		return showsUrl.toString();
	}

	/**
	 * Build url for fetching shows for each category
	 * 
	 * @param channelKey
	 * @return
	 */
	private String buildCategoryShowsUrl(final String channelKey, final int startFrom, final int pageSize) {

		final StringBuilder showsUrl = new StringBuilder();

		// Same shape with a /category/ segment, so the channelKey parameter carries a category key
		// here.
		showsUrl.append(serverConfig.getOnDemandServiceUrl());
		showsUrl.append("/").append(deviceInfo.getLocale());
		showsUrl.append("/").append(deviceInfo.getFormat());
		showsUrl.append("/findshows/group/ondemand/clientId/").append(serverConfig.getClientId());
		showsUrl.append("/category/").append(channelKey);
		showsUrl.append("/lineup/").append(session.getLineupId());
		showsUrl.append("/startIndex/").append(startFrom);
		showsUrl.append("/requestRecords/").append(pageSize);

		return showsUrl.toString();
	}

	/**
	 * Build url for fetching episodes
	 * 
	 * @param showId
	 * @return
	 */
	private String buildEpisodesUrl(final String showId) {

		final StringBuilder episodeUrl = new StringBuilder();

		// Unlike the other show URLs this one has no lineup, start index or record count, so it
		// needs only the configuration.
		episodeUrl.append(serverConfig.getOnDemandServiceUrl());
		episodeUrl.append("/").append(deviceInfo.getLocale());
		episodeUrl.append("/").append(deviceInfo.getFormat());
		episodeUrl.append("/getepisodes/group/ondemand/clientId/").append(serverConfig.getClientId());
		episodeUrl.append("/showId/").append(showId);

		return episodeUrl.toString();
	}

	/**
	 * Build url for fetching featured episodes
	 * 
	 * @return
	 */
	private String buildFeaturedEpisodesUrl() {

		final StringBuilder episodeUrl = new StringBuilder();

		episodeUrl.append(serverConfig.getOnDemandServiceUrl());
		episodeUrl.append("/").append(deviceInfo.getLocale());
		episodeUrl.append("/").append(deviceInfo.getFormat());
		episodeUrl.append("/findepisodes/group/ondemand/clientId/").append(serverConfig.getClientId());
		episodeUrl.append("/category/").append("featured");
		episodeUrl.append("/lineup/").append(session.getLineupId());
		episodeUrl.append("/startIndex/").append(1);
		episodeUrl.append("/requestRecords/").append(20);

		return episodeUrl.toString();
	}


	/**
	 * Fetch presets
	 * 
	 * @return
	 */
	protected String[] getPresets() throws SiriusXmException {

		final String[] savedPresets;

		try {

			// Returns the comma-split preset keys and caches the raw string in both the session
			// and presetList. An empty string gives a one-element array holding the empty string,
			// and a null from the parser gives null without touching either cache.
			final String url = buildPresetsUrl();
			final String presetListStr = apiService.fetchPresets(url);
			if (presetListStr != null) {

				AppLogger.debug("SiriusXmAPI, Successfull Call = ", "" + presetListStr);
				session.setPresets(presetListStr);
				presetList = presetListStr;

				savedPresets = presetList.split(",");

			} else {
				savedPresets = null;
			}

		} catch (Exception ex) {

			ex.printStackTrace();
			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}
		return savedPresets;
	}

	/**
	 * Update presets
	 * 
	 * @param channelKey
	 * @param presetAction
	 * @return
	 */
	protected boolean updatePresets(final String channelKey, final ApiConstants.PresetAction presetAction) throws SiriusXmException {

		try {

			// Builds the full new preset list locally and sends it in one request; the server's
			// reply becomes the stored list. The stored list changes only when the reply is
			// non-empty, and false is returned otherwise.
			boolean isUpdateSucceed = false;
			// Any action other than add or delete, null included, sends an empty string as the
			// preset list.
			String presetsToSend = "";

			if (presetAction == ApiConstants.PresetAction.ADD_USER_PRESETS) {
				presetsToSend = addPreset(channelKey);
			} else if (presetAction == ApiConstants.PresetAction.DELETE_USER_PRESETS) {
				// removePreset can return null, which buildPresetBody writes as the text null.
				presetsToSend = removePreset(channelKey);
			}

			final String url = buildUpdatePresetsUrl();
			final String presetRequest = buildPresetBody(presetsToSend);
			final String presets = apiService.retrievePresets(url, presetRequest);

			if (!StringUtils.isEmpty(presets)) {
				isUpdateSucceed = true;
				session.setPresets(presets);
				presetList = presets;
			}
			return isUpdateSucceed;

		} catch (Exception ex) {

			ex.printStackTrace();
			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}

	}


	private String removePreset(final String channelKey) {

		// Rebuilds the list from the session's presets, dropping every entry equal to channelKey
		// ignoring case, duplicates included; presetList is refreshed from the session as a side
		// effect.
		presetList = session.getPresets();
		if (presetList == null) {
			presetList = "";
		}
		final String savedPresets[] = presetList.split(",");

		String result = null;
		try {

			final StringBuilder string = new StringBuilder();
			for (int i = 0; i < savedPresets.length; i++) {

				// add all the saved channels to this string except the provided channel which has been removed from preset list
				if (!savedPresets[i].equalsIgnoreCase(channelKey)) {
					string.append(savedPresets[i] + ",");
				}
			}
			// Example: a,B,c minus b builds a,c, and this call removes the trailing comma, giving
			// a,c.
			string.deleteCharAt(string.length() - 1);
			result = string.toString();
		} catch (Exception ex) {
			// nothing left to remove the trailing comma from, result stays null
		}
		return result;
	}

	/**
	 * Build url for fetching presets
	 * 
	 * @return
	 */
	private String buildPresetsUrl() {

		final StringBuilder presetsUrl = new StringBuilder();

		presetsUrl.append(serverConfig.getPresetServiceUrl());
		presetsUrl.append("/").append(deviceInfo.getLocale());
		presetsUrl.append("/").append(deviceInfo.getFormat());
		presetsUrl.append("/user/preset").append("?sessionId=").append(session.getSessionId());

		return presetsUrl.toString();
	}

	/**
	 * Build url for update preset call
	 * 
	 * @return
	 */
	private String buildUpdatePresetsUrl() {

		final StringBuilder presetUpdateUrl = new StringBuilder();

		presetUpdateUrl.append(serverConfig.getPresetServiceUrl());
		presetUpdateUrl.append("/").append(deviceInfo.getLocale());
		presetUpdateUrl.append("/").append(deviceInfo.getFormat());
		presetUpdateUrl.append("/user/update").append("?sessionId=").append(session.getSessionId());

		return presetUpdateUrl.toString();
	}

	/**
	 * Build preset body
	 * 
	 * @param presetData
	 * @return
	 */
	private String buildPresetBody(final String presetData) {

		// Example: a,c gives {'presetRequest' : { 'presets' : 'a,c' } }.
		return "{'presetRequest' : { 'presets' : '" + presetData + "' } }";
	}

	/**
	 * Add a preset for a channel
	 *
	 * @param channelKey
	 * @return
	 */
	private String addPreset(final String channelKey) {

		// Appends channelKey to the session's presets, with a comma only when the list is
		// non-empty; a null list or the literal text null counts as empty. Duplicates are not
		// checked: a,b plus b gives a,b,b.
		presetList = session.getPresets();
		if ((presetList == null) || presetList.equalsIgnoreCase("null")) {
			presetList = "";
		}

		StringBuilder presetBuilder = null;
		try {

			presetBuilder = new StringBuilder(presetList);
			if (presetList.length() > 0) {
				presetBuilder.append("," + channelKey);
			} else {
				presetBuilder.append(channelKey);
			}
		} catch (Exception ex) {

		}

		return ((presetBuilder == null) ? null : presetBuilder.toString());
	}

	/**
	 * Returns current date from NTP server
	 *
	 * @return the current server time (as a <code>Date</code> instance.)
	 */
	protected Date getServerTime() {

		try {

			// Queries the NTP host named by the playfi.siriusxm.ntp system property, or the
			// default pool host, and returns its transmit time. Any failure, including the
			// 10-second timeout, falls back to the device clock, so a Date is returned in every
			// case.
			final InetAddress inetAddress = InetAddress.getByName(System.getProperty("playfi.siriusxm.ntp", "2.android.pool.ntp.org"));

			ntpClient.open();
			final long returnTime = ntpClient.getTime(inetAddress).getMessage().getTransmitTimeStamp().getTime();
			return new Date(returnTime);

		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			ntpClient.close();
		}

		return new Date();
	}

	/**
	 * Format timestamp
	 * @param timeStampType
	 * @return
	 */
	private String formatTimestamp(TimeConstants.TimestampType timeStampType) throws SiriusXmException {
		Date time = null;
		String formattedTime = null;
		// PDT gives MM-dd-HH:mm:ss in GMT, e.g. 14:05:09 on some day becomes <MM>-<dd>-14:05:09.
		// HPDT gives yyyyMMdd followed by the two-digit hour in GMT, both taken five hours
		// earlier, so 02:30 yields the previous day's date followed by 21. Any other type uses the
		// device time zone.
		try {

			final InetAddress inetAddress = InetAddress.getByName(System.getProperty("playfi.siriusxm.ntp", "2.android.pool.ntp.org"));

			ntpClient.open();
			final long returnTime = ntpClient.getTime(inetAddress).getMessage().getTransmitTimeStamp().getTime();
			time = new Date(returnTime);

			if (TimeConstants.TimestampType.PDT == timeStampType) {

				final SimpleDateFormat pdt = new SimpleDateFormat("MM-dd-HH:mm:ss", Locale.US);
				pdt.setTimeZone(TimeZone.getTimeZone("gmt"));
				formattedTime = pdt.format(time);

			} else if (TimeConstants.TimestampType.HPDT == timeStampType) {

				// 1000 * 60 * 60 * 5 is 18,000,000 ms, that is five hours.
				final int DAY_IN_MILLIS = 1000 * 60 * 60 * 5;
				final Date currentDate = new Date(returnTime - DAY_IN_MILLIS);

				final SimpleDateFormat hpdt = new SimpleDateFormat("yyyyMMdd", Locale.US);
				hpdt.setTimeZone(TimeZone.getTimeZone("gtm"));
				final String date = hpdt.format(currentDate);

				final SimpleDateFormat hpdtAfternoon = new SimpleDateFormat("HH", Locale.US);
				hpdtAfternoon.setTimeZone(TimeZone.getTimeZone("gtm"));
				final String amPm = hpdtAfternoon.format(currentDate);

				formattedTime = date + amPm;

			} else {

				// Date from NTP time in the device zone, followed by the 12-hour clock hour (01 to
				// 12) of the device clock truncated to the hour; e.g. 15:40 gives 03.
				final SimpleDateFormat pdt = new SimpleDateFormat("yyyyMMdd", Locale.US);
				pdt.setTimeZone(TimeZone.getDefault());
				final String dateStr = pdt.format(time);
				final Date currentHour = DateUtils.truncate(new Date(), Calendar.HOUR);
				final SimpleDateFormat pdtA = new SimpleDateFormat("hh", Locale.US);
				pdt.setTimeZone(TimeZone.getDefault());
				final String amPmMonth = pdtA.format(currentHour);

				formattedTime = dateStr + amPmMonth;
			}
		} catch (ConnectException ex) {

			// Network failures map to specific codes; ConnectException has to precede
			// SocketException because it is a subclass of it, and a plain SocketException is also
			// reported as SOCKET_TIMEOUT.
			throw new SiriusXmException(SiriusXmErrorCode.CONNECTION_FAILED);
		} catch (UnknownHostException ex) {

			throw new SiriusXmException(SiriusXmErrorCode.UNKNOWN_HOST);
		} catch (ConnectTimeoutException ex) {

			throw new SiriusXmException(SiriusXmErrorCode.CONNECTION_TIMEOUT);
		} catch (SocketTimeoutException ex) {

			throw new SiriusXmException(SiriusXmErrorCode.SOCKET_TIMEOUT);
		} catch (SocketException ex) {

			throw new SiriusXmException(SiriusXmErrorCode.SOCKET_TIMEOUT);
		} catch (Exception ex) {

			// Other failures are only printed; the block below then supplies a device-clock value.
			ex.printStackTrace();
		} finally {

			ntpClient.close();
		}
		// Fallback for swallowed errors: PDT format from the device clock in GMT, whatever type
		// was requested.
		if (formattedTime == null) {

			final SimpleDateFormat pdt = new SimpleDateFormat("MM-dd-HH:mm:ss", Locale.US);
			pdt.setTimeZone(TimeZone.getTimeZone("gmt"));
			time = new Date();
			formattedTime = pdt.format(time);
		}
		return formattedTime;
	}

	/**
	 * Build url for fetching events
	 * 
	 * @param timestamp
	 * @return
	 */
	private String buildEventsUrl(final String timestamp) {

		// Shape: <events service>/<locale>/<format>/events/timestamp/<stamp>; it reads only the
		// configuration, no session.
		final StringBuilder eventUrl = new StringBuilder();
		eventUrl.append(serverConfig.getEventsServiceUrl());
		eventUrl.append("/").append(deviceInfo.getLocale());
		eventUrl.append("/").append(deviceInfo.getFormat());
		eventUrl.append("/events").append("/timestamp/").append(timestamp);

		return eventUrl.toString();
	}

	/**
	 * @param data
	 * @param key
	 * @return
	 */
	private byte[] encryptWithKey(final byte[] data, final String key) {

		// Decodes the hex key, appends it as the single key part and processes the data with mode
		// flag 1; refreshStreamInfo uses it with the stream's encryption key.
		final CryptoUtils crypt = new CryptoUtils();
		final byte[] keyData = CryptoUtils.hexToBytes(key);
		crypt.appendKey(keyData);
		crypt.process(data, 1);
		return crypt.getResult();
	}

	/**
	 * @param data
	 * @param key
	 * @return
	 */
	private byte[] encryptWithStreamKey(final byte[] data, final String key) {

		// Same steps as encryptWithKey; authenticate and runAuthStep use it with the registration
		// key.
		final CryptoUtils crypt = new CryptoUtils();
		crypt.appendKey(CryptoUtils.hexToBytes(key));
		crypt.process(data, 1);
		return crypt.getResult();
	}

	/**
	 * @param contentId
	 * @return
	 */
	private String buildStreamingUrl(final String contentId) {
		// Live stream request: <streaming
		// service>/<locale>/<format>/v3/1/media/streaming/consumer/<type>/contentid/<id>?sessionId=<session
		// id>.
		final StringBuilder streamingUrl = new StringBuilder();
		streamingUrl.append(serverConfig.getStreamingServiceUrl());
		streamingUrl.append("/").append(deviceInfo.getLocale());
		streamingUrl.append("/").append(deviceInfo.getFormat());
		streamingUrl.append("/v3/1/media/streaming/consumer/").append(serverConfig.getConsumerType());
		streamingUrl.append("/contentid/").append(contentId).append("?sessionId=").append(session.getSessionId());
		return streamingUrl.toString();
	}

	/**
	 * Build AOD url
	 * 
	 * @param contentId
	 * @param caid
	 * @return
	 */
	private String buildAodUrl(final String contentId, final String caid) {

		// On-demand variant: the same base with media/aod and an extra /caid/<caid> segment before
		// the session id.
		final StringBuilder aodUrl = new StringBuilder();
		aodUrl.append(serverConfig.getStreamingServiceUrl());
		aodUrl.append("/").append(deviceInfo.getLocale());
		aodUrl.append("/").append(deviceInfo.getFormat());
		aodUrl.append("/v3/1/media/aod/consumer").append("/").append(serverConfig.getConsumerType());
		aodUrl.append("/contentid/").append(contentId);
		aodUrl.append("/caid/").append(caid);
		aodUrl.append("?sessionId=").append(session.getSessionId());
		return aodUrl.toString();

	}

	/**
	 * Build url for fetching epg
	 * 
	 * @param channelKey
	 * @param hpdt
	 * @return
	 */
	private String buildChannelsUrl(final String channelKey, final String hpdt) {

		// Shape: <channels service>/<locale>/<format>/channels/<key>/timestamp/<hpdt>/06, with the
		// last segment a fixed literal.
		final StringBuilder channelsUrl = new StringBuilder();
		channelsUrl.append(serverConfig.getChannelsServiceUrl());
		channelsUrl.append("/").append(deviceInfo.getLocale());
		channelsUrl.append("/").append(deviceInfo.getFormat());
		channelsUrl.append("/channels").append("/").append(channelKey);
		channelsUrl.append("/timestamp").append("/").append(hpdt);
		channelsUrl.append("/06");

		return channelsUrl.toString();
	}

	/**
	 * Build metadata url
	 * 
	 * @param channelKey
	 * @return
	 */
	private String buildMetadataUrl(final String channelKey) {

		final StringBuilder metadataUrl = new StringBuilder();
		metadataUrl.append(serverConfig.getMetadataServiceUrl());
		metadataUrl.append("/").append(deviceInfo.getLocale());
		metadataUrl.append("/").append(deviceInfo.getFormat());
		metadataUrl.append("/metadata").append("/").append(serverConfig.getClientId());
		metadataUrl.append("/").append(channelKey);

		return metadataUrl.toString();
	}



	/**
	 * Build url for lineup
	 * 
	 * @return
	 */
	private String buildLineupUrl() {

		// Lineup URL built from the session's lineup id and the configuration's client name.
		final StringBuilder channelBrowserUrl = new StringBuilder();

		channelBrowserUrl.append(serverConfig.getLineupServiceUrl());
		channelBrowserUrl.append("/").append(deviceInfo.getLocale());
		channelBrowserUrl.append("/").append(deviceInfo.getFormat());
		channelBrowserUrl.append("/lineup").append("/").append(session.getLineupId());
		channelBrowserUrl.append("/client").append("/").append(serverConfig.getClientName());

		return channelBrowserUrl.toString();
	}


	/**
	 * Check whether a channel is in device presets or not
	 * 
	 * @param channel
	 * @return
	 */
	protected boolean isChannelInPresets(Channel channel) {

		// Compares the channel key with each saved preset, ignoring case; false when there is no
		// session, no stored presets, or a null channel or key. Example: presets a,B and key b
		// gives true.
		boolean inPreset = false;
		if ((session != null) && (session.getPresets() != null)) {

			final String savedPresets[] = session.getPresets().split(",");

			for (int i = 0; i < savedPresets.length; i++) {
				if ((channel != null) && (channel.getChannelKey() != null) && channel.getChannelKey().equalsIgnoreCase(savedPresets[i])) {
					inPreset = true;
					break;
				}
			}
		}
		return inPreset;
	}

	/**
	 * This method returns how many time the token is valid
	 * @return 
	 * @throws SiriusXmException 
	 */
	public int getTokenRemaining(final String contentId, final String caid) throws SiriusXmException {

		// Returns 0 without any request until some stream info has been fetched; otherwise it
		// refreshes stream info and returns its token time. A SiriusXmException is rethrown, while
		// other failures are printed and give 0.
		int tokenTime = 0;
		try {

			if(streamInfo != null) {
				refreshStreamInfo(contentId, caid, false);
				tokenTime = streamInfo.getTokenTime();
				AppLogger.debug(" TOKEN OUT TIME ===== ", "" + tokenTime);
			}
		} catch (Exception e) {

			e.printStackTrace();
			if (e instanceof SiriusXmException) {
				throw e;
			}
		}
		return tokenTime;
	}

	/**
	 * @return the current stream details
	 */
	protected StreamInfo getStreamInfo() {
		return streamInfo;
	}

	protected boolean isBypassMode() {
		return bypassMode;
	}

	/**
	 * Get configuration urls
	 *
	 * @return
	 */
	protected HashMap<ApiConstants.HeaderKey, String> getIdentifiers() {
		return deviceInfo.getConfigUrls();
	}


	/**
	 * Build url for channels logo
	 *
	 * @param channelKey
	 * @return
	 */
	public String getChannelLogoUrl(final String channelKey) {

		// The base comes from the playfi.siriusxm.url system property, with a built-in default,
		// and the client name from the configuration, which must already be fetched.
		return System.getProperty("playfi.siriusxm.url", "http://www.siriusxm.com") + "/cmds/displayLogo?channelKey=" + channelKey + "&clientId=" + serverConfig.getClientName() + "&imageType=11";
	}

	protected String getStreamServer() {

		return apiService.getErrorMessage();
	}

	protected long getExpiryTime() {

		// 0 until a configuration has been fetched.
		return (serverConfig != null) ? serverConfig.getExpiryTime() : 0;
	}
	
	protected void setPlaybackZone(SpeakerEnums.ZoneLayout playbackZone)
	{
		// A null zone makes ApiHandler fall back to the controller's current zone.
		this.playbackZone = playbackZone;
	}

	protected boolean isDeviceRegistered() {
		return deviceInfo.isEnabled();
	}

	/**
	 * Refreshes stream info such as token
	 *
	 * @throws SiriusXmException
	 */
	private void refreshStreamInfo(String contentId, final String caid, boolean useBackupStream)
			throws SiriusXmException {

		try {
			String url;
			// Fetches a fresh stream token and rewrites the stream URLs so that their last path
			// segment is the hex of a key encrypted under the stream's encryption key.
			final boolean isLiveStreaming = (caid == null);
			if (isLiveStreaming) {
				// Streaming url
				url = buildStreamingUrl(contentId);
			} else {
				// AOD url
				url = buildAodUrl(contentId, caid);
			}

			streamInfo = apiService.fetchHls2TokenData(url, useBackupStream);

			// The session's stream key is used when one exists and the login was not in bypass
			// mode; otherwise the hashed credential stored in deviceInfo is used.
			final byte[] key = ((session.getStreamKey() == null ) || isBypassMode())? deviceInfo.getKey() : CryptoUtils.hexToBytes(session.getStreamKey());
			final byte[] streamKey = encryptWithKey(key, streamInfo.getEncryptionKey());

			// Streaming url
			String streamMediaUrl ;

			// Everything after the last '/' is replaced, e.g. <base>/path/file becomes
			// <base>/path/<hex>; a URL without '/' makes substring(0, -1) throw, and the catch
			// reports it as INTERNAL_ERROR.
			streamMediaUrl = streamInfo.getStreamUrl().substring(0, streamInfo.getStreamUrl().lastIndexOf("/")) + "/" + CryptoUtils.bytesToHex(streamKey);
			int token;
			// A failed token lookup is printed and recorded as 0 instead of failing the whole
			// refresh.
			try{
				token = apiService.fetchIntValue(streamMediaUrl);
			}catch (Exception e){
				e.printStackTrace();
				token = 0;
			}

			streamInfo.setStreamUrl(streamMediaUrl);
			streamInfo.setTokenTime(token);

			// backup url
			String backupStreamMediaUrl = null;
			// The backup URL, when present, gets the same last-segment replacement with the same
			// key.
			if (streamInfo.getBackupStreamUrl() != null) {
				backupStreamMediaUrl = streamInfo.getBackupStreamUrl().substring(0, streamInfo.getBackupStreamUrl().lastIndexOf("/")) + "/" + CryptoUtils.bytesToHex(streamKey);

				streamInfo.setBackupStreamUrl(backupStreamMediaUrl);
			}

		} catch (Exception ex) {

			ex.printStackTrace();
			if (ex instanceof SiriusXmException) {
				throw (SiriusXmException) ex;
			} else {
				throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
			}
		}
	}

	/**
	 * Runs on the looper chosen in the constructor, so the bypass notice is shown on that thread.
	 */
	private class ApiHandler extends Handler {

		public ApiHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message message)
		{

			// The toast appears only when the zone plays episode or radio media of this service
			// and its player is active or prepared; the zone is playbackZone, or the controller's
			// current zone when that is null.
			if (((PlayerManager.getInstance().getMediaType((playbackZone == null) ? PlayFiController.getInstance().getZone() : playbackZone)== PlayerTypes.MusicService.SIRIUSXM_EPISODE)
				|| PlayerManager.getInstance().getMediaType((playbackZone == null) ? PlayFiController.getInstance().getZone() : playbackZone) == PlayerTypes.MusicService.SIRIUSXM_RADIO) && 
				(PlayerManager.getInstance().isActive((playbackZone == null) ? PlayFiController.getInstance().getZone() : playbackZone) || 
				PlayerManager.getInstance().isPrepared((playbackZone == null) ? PlayFiController.getInstance().getZone() : playbackZone) 
				))
				
			{
				// The text is looked up by resource name at run time; if the app has no
				// Server_In_Bypass_Mode string, getIdentifier returns 0 and getString throws
				// Resources.NotFoundException.
				int stringId = context.getResources().getIdentifier("Server_In_Bypass_Mode", "string", context.getPackageName());
				Toast.makeText(context, "" + context.getResources().getString(stringId) , Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Each constant selects a fixed position in the artwork list used by getArtworkUrl: 0, 2, 3
	 * and 5 in declaration order.
	 */
	enum ArtworkType {

		PRIMARY_LARGE,

		PRIMARY_SMALL,

		SECONDARY_LARGE,

		SECONDARY_SMALL;
	}

}
