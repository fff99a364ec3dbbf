/*
 * Holds process-wide controller state in one lazily created instance: which music services exist
 * and are switched on, which service plays in each zone, device-setup choices, MCU revision tables
 * and preference access. The constructor splits every module's channels into enabled and disabled
 * tables, and init(Context) must follow, since preferences, strings, files and system services all
 * go through the stored Context. reinitializeSDK3 then configures the SDK managers, starts the
 * embedded web server and copies art and icons to disk for it to host. The playback listener keeps
 * two inverse zone maps. cleanup() detaches listeners, stops hosting and re-arms the one-shot
 * flags.
 */
package com.solrovia.playfi;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solrovia.playfi.amazon.ui.AmazonActivity;
import com.solrovia.playfi.beatsmusic.ui.BeatsMusicActivity;
import com.solrovia.playfi.deezer.ui.DeezerActivity;
import com.solrovia.playfi.dlna.ui.DlnaMainActivity;
import com.solrovia.playfi.dropbox.ui.DropboxActivity;
import com.solrovia.playfi.googleplaymusic.GooglePlayLoginFragmentActivity;
import com.solrovia.playfi.googleplaymusic.GooglePlayMusicNowPlayingActivity;
import com.solrovia.playfi.iheartradio.ui.IHeartRadioActivity;
import com.solrovia.playfi.juke.ui.JukeActivity;
import com.solrovia.playfi.kkbox.ui.KKBoxActivity;
import com.solrovia.playfi.mediabrowser.ui.MediaBrowserActivity;
import com.solrovia.playfi.pandora.ui.PandoraActivity;
import com.solrovia.playfi.pushnotification.PlayFiBrandListenerService;
import com.solrovia.playfi.pushnotification.PushNotificationRegisterService;
import com.solrovia.playfi.pushnotification.PushNotificationUnregisterService;
import com.solrovia.playfi.qobuz.ui.QobuzActivity;
import com.solrovia.playfi.qqmusic.ui.QQMusicActivity;
import com.solrovia.playfi.rhapsody.ui.RhapsodyActivity;
import com.solrovia.playfi.sdk.amazon.AmazonService;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager;
import com.solrovia.playfi.sdk.controller.ControllerListener3;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RearInfo;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.dlna.DlnaManager;
import com.solrovia.playfi.sdk.dropbox.DropboxManager;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicManager;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.kkbox.KKBoxManager;
import com.solrovia.playfi.sdk.core.QueueManager;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.MediaInfoProvider;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlaybackListener;
import com.solrovia.playfi.sdk.player.PlayerCapabilities;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.playback.LibraryManager;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.setup.AccessPoint;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.sdk.setup.SetupDevice;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.sdk.spotify.SpotifyManager;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.sdk.tunein.TuneInController;
import com.solrovia.playfi.sdk.update.UpdateAvailability;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.solrovia.playfi.sdk.vtuner.VtunerFacade;
import com.solrovia.playfi.sdk.webserver.WebServerManager;
import com.solrovia.playfi.siriusxm.SiriusXmActivity;
import com.solrovia.playfi.speaker.SpeakerTintUtils;
import com.solrovia.playfi.speaker.module.ButtonConfig;
import com.solrovia.playfi.speaker.musicservice.MusicService;
import com.solrovia.playfi.tidal.ui.TidalActivity;
import com.solrovia.playfi.tunein.ui.TuneInActivity;
import com.solrovia.playfi.vtuner.ui.VtunerActivity;
import com.polk.playfi.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;

/**
 * Application-wide singleton holding service, zone, setup and preference state.
 */
public class ApplicationSingleton implements ControllerListener3 {

	private static final String LOG_TAG = "com.solrovia.playfi";

    /**
     * Result of detectBandType over the available setup devices: UNKNOWN when none is available,
     * otherwise whether they are all single-band, all dual-band or a mix. setBandType stores one
     * for later reads, and cleanup() returns it to UNKNOWN.
     */
    public enum BandType {
    	UNKNOWN,
    	SINGLE_BAND,
    	DUAL_BAND,
    	MIXED_BAND
    }
    
    /**
     * Set only by init(Context). Every method that reads preferences, strings, files or system
     * services dereferences it, so those methods must not run before init. cleanup() leaves it in
     * place.
     */
    private Context mContext;

	private boolean mStartupComplete;
	/**
	 * In-memory copy of the search-on-startup choice. setSearchOnStartup also writes it to
	 * preferences, while cleanup() clears only this field.
	 */
	private boolean mSearchForNotSetupDevicesOnStartup;

	private String mNetworkPassword;

	/**
	 * mSelectedDevice and mPendingDeviceInfo are kept mutually exclusive by
	 * setDeviceSelectionMode: choosing a scanned device drops the manual entry, and entering one
	 * manually drops the scanned device.
	 */
	private AccessPoint mSelectedDevice;
	private List<String> mPendingDeviceInfo;
	private boolean mbIsSettingUp;
	private boolean mbIsSetupCompleted;
	private boolean mDisconnecting;

	/**
	 * One name per zone index 0 to 3. getZoneName and setZoneName ignore indexes outside the
	 * array, and cleanup() nulls every slot.
	 */
	private String[] mZoneName = new String[4];

	BandType mBandType = BandType.UNKNOWN;

	/**
	 * mServiceInZone and mZoneInService are kept as inverse maps by the playback listener, so a
	 * service sits in at most one zone and a zone holds at most one service. A null key or value
	 * stands for a source with no ServiceType, such as NO_MEDIA.
	 */
	private final HashMap<ServiceType, SpeakerEnums.ZoneLayout> mServiceInZone = new HashMap<ServiceType, SpeakerEnums.ZoneLayout>();
	private final HashMap<SpeakerEnums.ZoneLayout, ServiceType> mZoneInService = new HashMap<SpeakerEnums.ZoneLayout, ServiceType>();
	/**
	 * Only presence matters: a HashSet holds each key once. Every accessor synchronizes on the set
	 * itself.
	 */
	private final Set<String> mActiveKeys = new HashSet<>();
	/**
	 * Filled once by loadSetupDoneSound; null until then or when the copy failed.
	 */
	private String mSetupDoneSoundPath;

	// Tracks which service is playing in which zone
	final PlaybackListener mPlaybackListener = new PlaybackListener() {
		@Override
		public void onAudioContentSourceChanged(SpeakerEnums.ZoneLayout zone, PlayerTypes.MusicService previousSource, PlayerTypes.MusicService currentSource) {
			// Both sources collapse to menu-level services through getServiceType. NO_MEDIA and
			// external streaming become null, so a zone showing no media maps to the null service.
			ServiceType previousService = getServiceType(previousSource);
			ServiceType currentService = getServiceType(currentSource);
			AppLog.info(LOG_TAG, "PlayingService - onAudioContentSourceChanged - zone: " + zone + ", previousSource: " + previousSource
					+ ", previousService: " + previousService + ", currentSource: " + currentSource + ", currentService: " + currentService);
			// NO_MEDIA only replaces the mapping once the zone has no current track
			if (currentSource != PlayerTypes.MusicService.NO_MEDIA || PlayerManager.getInstance().getCurrentTrack(zone) == null) {
				// Traced: zone A held DEEZER, and DEEZER now starts in zone B, which previously
				// held PANDORA. Removing B's entry drops PANDORA in both maps. Putting DEEZER→B
				// returns A, so A's entry is removed, and finally B→DEEZER is stored. Without the
				// oldZone removal, A would still claim a service that moved.
				ServiceType oldService = mZoneInService.remove(zone);
				mServiceInZone.remove(oldService);
				SpeakerEnums.ZoneLayout oldZone = mServiceInZone.put(currentService, zone);
				if (oldZone != null) {
					mZoneInService.remove(oldZone);
				}
				mZoneInService.put(zone, currentService);
			}
		}
	};

	// Hosts local files and default art on the embedded web server
	private final MediaInfoProvider mMediaInfoProvider = new MediaInfoProvider() {
		// Remembers the single file hosted for each zone so that the next request for that zone
		// can unregister it first. Only getInfo reads or writes it.
		private HashMap<SpeakerEnums.ZoneLayout, String> mHostedFileNames = new HashMap<>();

		@Override
		public String getInfo(SpeakerEnums.ZoneLayout zone, String fileUri) {
			WebServerManager webServer = WebServerManager.getInstance();
			String hostAddress = webServer.getHostAddress();
			// The zone's previous file is unhosted even when the new fileUri is null, so a zone
			// never keeps a file from an earlier track registered.
			String previousFileName = mHostedFileNames.remove(zone);
			if (previousFileName != null) {
				webServer.removeHostedFile(previousFileName);
			}
			AppLog.debug(LOG_TAG, "WebServerCallbackInterface - hostAddress: " + hostAddress + ", previousFileName: " + previousFileName
					+ ", zoneEnum: " + zone + ", fileUri: " + fileUri);
			String hostFileUrl = null;
			if (fileUri != null && hostAddress != null) {
				// The hosted name is the text after the last '/': for '/storage/music/song.mp3' it
				// is 'song.mp3', and the URL is hostAddress followed directly by that name. With
				// no server address nothing is hosted and null is returned.
				String fileName = fileUri.substring(fileUri.lastIndexOf('/') + 1, fileUri.length());
				mHostedFileNames.put(zone, fileName);
				webServer.addHostedFile(fileName, fileUri);
				hostFileUrl = hostAddress + fileName;
				AppLog.debug(LOG_TAG, "WebServerCallbackInterface - filename: " + fileName + ", hostFileUrl: " + hostFileUrl);
			}
			return hostFileUrl;
		}

		@Override
		public String getInfoName(PlayerTypes.MusicService musicService) {
			// Never returns null. When the server has no address, getHostedDefaultArtUrl gives
			// null, and that becomes an empty string.
			String url = getHostedDefaultArtUrl(musicService);
			if (!StringUtils.isNotEmpty(url)) {
				url = "";
			}
			AppLog.debug(LOG_TAG, "WebServerCallbackInterface - getDefaultArtUrl: " + url);
			return url;
		}

		@Override
		public String getInfoDescription(PlayerTypes.MusicService musicService) {
			// Sources with no ServiceType, and services whose description has no icon file name,
			// yield an empty string. Each call builds a full service description through
			// buildServiceInfo, so mContext must already be set.
			ServiceType serviceType = getServiceType(musicService);
			String url;
			if (serviceType == null || !StringUtils.isNotEmpty(url = getHostedServiceIconUrl(serviceType))) {
				url = "";
			}
			AppLog.debug(LOG_TAG, "WebServerCallbackInterface - getServiceIconUrl: " + url);
			return url;
		}
	};

	// Configure some defaults for the Web server
	private static final Map<PlayerTypes.MusicService, Pair<String, Integer>> mDefaultArtResMap = new HashMap<PlayerTypes.MusicService, Pair<String, Integer>>();
	static {
		Pair<String, Integer> defaultArt;

		defaultArt = Pair.create("default_art_deezer.png", R.raw.default_art_deezer);
		mDefaultArtResMap.put(PlayerTypes.MusicService.DEEZER_ARTIST, defaultArt);
		mDefaultArtResMap.put(PlayerTypes.MusicService.DEEZER_RADIO, defaultArt);
		mDefaultArtResMap.put(PlayerTypes.MusicService.DEEZER_USER, defaultArt);
		mDefaultArtResMap.put(PlayerTypes.MusicService.DEEZER_TRACK, defaultArt);

		defaultArt = Pair.create("default_art_iheartradio.png", R.raw.default_art_iheartradio);			// iHeartRadio default art
		mDefaultArtResMap.put(PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO, defaultArt);
		mDefaultArtResMap.put(PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO, defaultArt);
		mDefaultArtResMap.put(PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK, defaultArt);

		defaultArt = Pair.create("default_art_internet_radio.png", R.raw.default_art_internet_radio);	// vTuner default art
		mDefaultArtResMap.put(PlayerTypes.MusicService.VTUNER_RADIO, defaultArt);

		defaultArt = Pair.create("default_art_internet_radio_podcast.png", R.raw.default_art_internet_radio_podcast);
		mDefaultArtResMap.put(PlayerTypes.MusicService.VTUNER_PODCAST, defaultArt);

		defaultArt = Pair.create("default_art_juke.png", R.raw.default_art_juke);	// Juke default art
		mDefaultArtResMap.put(PlayerTypes.MusicService.JUKE_RADIO, defaultArt);
		mDefaultArtResMap.put(PlayerTypes.MusicService.JUKE_TRACK, defaultArt);

		defaultArt = Pair.create("default_art_qobuz.png", R.raw.default_art_qobuz);	// Qobuz default art
		mDefaultArtResMap.put(PlayerTypes.MusicService.QOBUZ_TRACK, defaultArt);

		defaultArt = Pair.create("default_art_siriusxm.png", R.raw.default_art_siriusxm);	// SiriusXM default art
		mDefaultArtResMap.put(PlayerTypes.MusicService.SIRIUSXM_EPISODE, defaultArt);
		mDefaultArtResMap.put(PlayerTypes.MusicService.SIRIUSXM_RADIO, defaultArt);

		defaultArt = Pair.create("default_art_tidal.png", R.raw.default_art_tidal);	// Tidal default art
		mDefaultArtResMap.put(PlayerTypes.MusicService.TIDAL_MEDIA, defaultArt);
	}
	/**
	 * Drawable shown in the app for each source. getDefaultArtResId falls back to
	 * generic_noskin_now_playing_art for any other source, and reinitializeSDK3 hands this same
	 * map to the player manager. Unlike mDefaultArtResMap it includes IHEARTRADIO_PLAYLIST.
	 */
	private static final Map<PlayerTypes.MusicService, Integer> mDefaultArtIdMap = new HashMap<PlayerTypes.MusicService, Integer>();
	static {
		mDefaultArtIdMap.put(PlayerTypes.MusicService.DEEZER_ARTIST, R.drawable.deezer_album_large);
		mDefaultArtIdMap.put(PlayerTypes.MusicService.DEEZER_RADIO, R.drawable.deezer_album_large);
		mDefaultArtIdMap.put(PlayerTypes.MusicService.DEEZER_USER, R.drawable.deezer_album_large);
		mDefaultArtIdMap.put(PlayerTypes.MusicService.DEEZER_TRACK, R.drawable.deezer_album_large);

		mDefaultArtIdMap.put(PlayerTypes.MusicService.IHEARTRADIO_LIVE_RADIO, R.drawable.iheartradio_default_station_art);
		mDefaultArtIdMap.put(PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_RADIO, R.drawable.iheartradio_default_station_art);
		mDefaultArtIdMap.put(PlayerTypes.MusicService.IHEARTRADIO_CUSTOM_TALK, R.drawable.iheartradio_default_station_art);
		mDefaultArtIdMap.put(PlayerTypes.MusicService.IHEARTRADIO_PLAYLIST, R.drawable.iheartradio_default_station_art);

		mDefaultArtIdMap.put(PlayerTypes.MusicService.VTUNER_PODCAST, R.drawable.internet_radio_now_playing_podcast_art);
		mDefaultArtIdMap.put(PlayerTypes.MusicService.VTUNER_RADIO, R.drawable.internet_radio_now_playing_radio_art);

		mDefaultArtIdMap.put(PlayerTypes.MusicService.JUKE_RADIO, R.drawable.juke_album_art_large);
		mDefaultArtIdMap.put(PlayerTypes.MusicService.JUKE_TRACK, R.drawable.juke_album_art_large);

		mDefaultArtIdMap.put(PlayerTypes.MusicService.QOBUZ_TRACK, R.drawable.qobuz_album_art_default_large);

		mDefaultArtIdMap.put(PlayerTypes.MusicService.SIRIUSXM_EPISODE, R.drawable.sirius_now_playing_art);
		mDefaultArtIdMap.put(PlayerTypes.MusicService.SIRIUSXM_RADIO, R.drawable.sirius_now_playing_art);

		mDefaultArtIdMap.put(PlayerTypes.MusicService.TIDAL_MEDIA, R.drawable.tidal_now_playing_album);
	}
	// Timestamps of hosted files, keyed by name
	private final HashMap<String, Long> mLoadedDefaultArtIds = new HashMap<String, Long>();

	/**
	 * One-shot flags mbFirstRun, mSetupPending and mWebServerStartPending start true. Each is
	 * turned false by its checkAndClear method on first read and set true again by cleanup().
	 * mWifiSetupSuppressed and mLaunchFlagged are not touched by cleanup().
	 */
	private boolean mbFirstRun = true;
	private boolean mWifiSetupSuppressed = false;
	private boolean mSetupPending = true;
	private boolean mWebServerStartPending = true;
	private boolean mLaunchFlagged = false;

	/**
	 * Per-zone arrays indexed 0 to 3. cleanup() resets the services to LOCAL_MEDIA and the other
	 * slots to false or null, while a fresh instance starts with null services.
	 */
	private boolean[] mZoneSelectionSpeakersAvailable = {false,false,false,false};
	private PlayerTypes.MusicService[] mZoneSelectionServices = new PlayerTypes.MusicService[4];
	private Bitmap[] mZoneSelectionAlbumArt = {null,null,null,null};
	private MediaItem[] mZoneSelectionTrack = {null,null,null,null};

	/**
	 * Holds the channels of the enabled modules only, in the order the constructor adds them, and
	 * reinitializeSDK3 hands this list to PlayerManager.initialize. Which modules count as enabled
	 * is fixed at construction. That is separate from the user's on/off choice in
	 * mService2EnabledMap.
	 */
	private List<Channel> mMusicServiceCapabilities = new ArrayList<Channel>();
	/**
	 * Lookup tables keyed by MusicService, built from the enabled list and from the channels left
	 * out of it. getCapability reads the disabled table only on request. A later channel with the
	 * same MusicService replaces an earlier one.
	 */
	private HashMap<PlayerTypes.MusicService, Channel> mEnabledMusicServiceCapabilities;
	private HashMap<PlayerTypes.MusicService, Channel> mDisabledMusicServiceCapabilities;
	/**
	 * Holds the user's on/off choice for each ServiceType. Values are seeded true in the
	 * constructor and overwritten from preferences in init(), and a missing entry reads as
	 * disabled in isServiceEnabled.
	 */
	private HashMap<ServiceType, Boolean> mService2EnabledMap;

	/**
	 * Built on the first call to getNameInputFilters or getShortNameInputFilters, then shared by
	 * every caller.
	 */
	private InputFilter[] mZoneNameInputFilters = null;
	private InputFilter[] mShortNameInputFilters = null;

	/**
	 * Revision tables filled in init() from two CSV assets. The first maps a lower-cased product
	 * id to (minor, major). The second maps productId + minor + a mandatory or optional suffix to
	 * a major number, and mSoundUnitedProductIds lists the ids seen.
	 */
	private final HashMap<String, Pair<Integer, Integer>> mKlipschProductIdRevisionMap;
	private final HashMap<String, Integer> mSoundUnitedProductIdRevisionMap;
	private final static String SOUND_UNITED_MCU_MANDATORY = "SOUND_UNITED_MCU_MANDATORY";
	private final static String SOUND_UNITED_MCU_OPTIONAL = "SOUND_UNITED_MCU_OPTIONAL";
	private final Set<String> mSoundUnitedProductIds;

	/**
	 * True while the network was entered manually through setPendingDeviceInfo; read back by
	 * isDeviceSelectionMode.
	 */
	private boolean mSelectedManually;

	/**
	 * The holder class creates the instance on the first getInstance() call. The JVM runs a
	 * class's initialization once, even with concurrent callers.
	 */
	private static class SingletonHolder {	
		private static final ApplicationSingleton INSTANCE = new ApplicationSingleton();		
	}

	public static ApplicationSingleton getInstance() {		
		return SingletonHolder.INSTANCE;	
	}	

	/**
	 * Runs inside the holder's class initialization, so a call back into getInstance() from
	 * anything invoked here would see INSTANCE still null. Each module's channels go either to the
	 * enabled list or to the disabled list. That split is decided here and by isSolroviaRelease,
	 * not by saved preferences.
	 */
	private ApplicationSingleton() {

		// Initialize Field Variables
		setPlaybackLaunchFlag(false);
		setStartupComplete(false);
		setDisconnecting(false);

		// The active zone is owned by PlayFiController; this only tells it to start at ZONE_0, as
		// cleanup() does again.
		setActiveZone(SpeakerEnums.ZoneLayout.ZONE_0);

		// All Music Data Providers are enabled by default
		mService2EnabledMap = new HashMap<>();

		// Organize Media Service Capabilities
		List<Channel> disabledCapabilities = new ArrayList<Channel>();

		// Amazon is only enabled for Solrovia release builds
		if (isSolroviaRelease()) {
			mService2EnabledMap.put(ServiceType.AMAZON, true);
			mMusicServiceCapabilities.addAll(AmazonService.getInstance().getModules());
		} else {
			disabledCapabilities.addAll(AmazonService.getInstance().getModules());
		}

		// Beats - Disabled
		disabledCapabilities.addAll(BeatsMusicManager.getInstance().getCapabilities());

		// Deezer - Enabled
		mService2EnabledMap.put(ServiceType.DEEZER, true);
		mMusicServiceCapabilities.addAll(DeezerService.getInstance().getCapabilities());

		// Dropbox - Disabled
		disabledCapabilities.addAll(DropboxManager.getInstance().getPlayers());

		// Google Play Music - Disabled
		disabledCapabilities.addAll(GooglePlayMusicManager.getInstance().getListeners());

		// iHeartRadio - Enabled
		mService2EnabledMap.put(ServiceType.IHEARTRADIO, true);
		mMusicServiceCapabilities.addAll(IHeartRadioManager2.getInstance().getCapabilities());

		// vTuner - Enabled
		mService2EnabledMap.put(ServiceType.VTUNER, true);
		mMusicServiceCapabilities.addAll(VtunerFacade.getInstance().getCapabilities());

		// Juke - Enabled
		mService2EnabledMap.put(ServiceType.JUKE, true);
		mMusicServiceCapabilities.addAll(JukeService.getInstance().getCapabilities());

		// KKBox - Enabled
		mService2EnabledMap.put(ServiceType.KKBOX, true);
		mMusicServiceCapabilities.addAll(KKBoxManager.getInstance().getCapabilities());

		// DLNA - Enabled
		mService2EnabledMap.put(ServiceType.DLNA, true);
		mMusicServiceCapabilities.addAll(DlnaManager.getInstance().getPlayers());

		// Music - Enabled
		mService2EnabledMap.put(ServiceType.MUSIC, true);
		mMusicServiceCapabilities.addAll(QueueManager.getInstance().getModules());

		// Rhapsody - Enabled
		mService2EnabledMap.put(ServiceType.RHAPSODY, true);
		mMusicServiceCapabilities.addAll(RhapsodyService.getInstance().getCapabilities());

		// Pandora - Enabled
		mService2EnabledMap.put(ServiceType.PANDORA, true);
		mMusicServiceCapabilities.addAll(ControllerManager.getInstance().getPlayers());

		// Qobuz - Enabled
		mService2EnabledMap.put(ServiceType.QOBUZ, true);
		mMusicServiceCapabilities.addAll(QobuzApi.getInstance().getPlayers());

		// QQMusic - Enabled
		mService2EnabledMap.put(ServiceType.QQMUSIC, true);
		mMusicServiceCapabilities.addAll(LibraryManager.getInstance().getChannels());

		// SiriusXM - Enabled
		mService2EnabledMap.put(ServiceType.SIRIUSXM, true);
		mMusicServiceCapabilities.addAll(SiriusXmService.getInstance().getPlayersList());

		// Spotify
		mService2EnabledMap.put(ServiceType.SPOTIFY, true);
		mMusicServiceCapabilities.addAll(SpotifyManager.getInstance().getCapabilities());

		// Tidal
		mService2EnabledMap.put(ServiceType.TIDAL, true);
		mMusicServiceCapabilities.addAll(TidalService.getInstance().getPlayers());

		// TuneIn
		disabledCapabilities.addAll(TuneInController.getInstance().getCapabilities());

		// Add the enabled capabilities
		mEnabledMusicServiceCapabilities = new HashMap<>();
		// Keyed by the channel's MusicService, so getCapability looks up by source rather than by
		// module.
		for (Channel channel : mMusicServiceCapabilities) {
			mEnabledMusicServiceCapabilities.put(channel.getMusicService(), channel);
		}

		// Add the disabled capabilities
		mDisabledMusicServiceCapabilities = new HashMap<>();
		for (Channel channel : disabledCapabilities) {
			mDisabledMusicServiceCapabilities.put(channel.getMusicService(), channel);
		}

		// Lazy Instantiators
		mZoneNameInputFilters = null;
		mShortNameInputFilters = null;
		// The revision tables and product id set start empty and are filled by init().
		// mDiscoveredDevices is final and must be created here.
		mKlipschProductIdRevisionMap = new HashMap<String, Pair<Integer, Integer>>();
		mSoundUnitedProductIdRevisionMap = new HashMap<String, Integer>();
		mSoundUnitedProductIds = new HashSet<String>();
		mDiscoveredDevices = new ArrayList<Device>();
	}

	/**
	 * Concatenates the given text/spans and colors the whole result with the given color.
	 *
	 * @param color the color to apply
	 * @param strings the text/spans to concatenate
	 */
	public static CharSequence createColoredText(int color, CharSequence... strings) {
		// Example: createColoredText(red, "ab", "c") yields "abc" with one color span covering all
		// three characters. With no strings, or only empty ones, the span is removed and plain
		// empty text is returned.
		return buildSpannedText(strings, new ForegroundColorSpan(color));
	}

	/**
	 * Returns a piece of text with the indicated objects applied to it using a
	 * {@link android.text.SpannableStringBuilder}.
	 *
	 * @param text the text to apply the span to
	 * @param spans the spans that will be applied to the given string
	 */
	private static CharSequence buildSpannedText(CharSequence[] text, Object... spans) {
		// The spans are first attached as zero-length marks at 0, then applySpansToRange resets
		// each one to exactly 0..length as EXCLUSIVE_EXCLUSIVE. Text later typed at either edge
		// therefore does not take the color.
		final SpannableStringBuilder builder = new SpannableStringBuilder();
		applySpans(builder, spans);
		for (CharSequence charSequence : text) {
			builder.append(charSequence);
		}
		applySpansToRange(builder, spans);
		return builder;
	}

	private static void applySpans(Spannable text, Object[] spans) {
		for (Object span : spans) {
			text.setSpan(span, 0, 0, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * The framework rejects a zero-length EXCLUSIVE_EXCLUSIVE span, so the span is removed when
	 * the text is empty.
	 */
	private static void applySpansToRange(Spannable text, Object[] spans) {
		final int length = text.length();
		for (Object span : spans) {
			if (length > 0) {
				text.setSpan(span, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				text.removeSpan(span);
			}
		}
	}

	/**
	 * Convenience method to return if this app is for Solrovia only. Always false.
	 */
	public static boolean isSolroviaOverride() {
		return false;
	}

	/**
	 * Helper function to add section padding to an object giving it the activity horizontal margins.
	 *
	 * @param view
	 */
	public static void applyDefaultPadding(View view) {
		applyPadding(view, PaddingSide.ALL);
	}

	public static enum PaddingSide {
		ALL, LEFT, RIGHT, NONE
	}

	/**
	 * Helper function to add section padding to an object giving it the activity horizontal margins.
	 *
	 * @param view to apply padding to
	 */
	public static void applyPadding(View view, PaddingSide side) {

		// Adds the horizontal margin dimension on top of the view's current padding, so calling it
		// twice on one view doubles the extra space. Top and bottom are kept, and NONE re-applies
		// the current padding unchanged.
		int left = view.getPaddingLeft();
		int right = view.getPaddingRight();
		int bottom = view.getPaddingBottom();
		int top = view.getPaddingTop();

		int padding = view.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);

		switch(side) {
			case RIGHT:
				right = right + padding;
				break;
			case LEFT:
				left = left + padding;
				break;
			case NONE:
				break;
			case ALL:
			default:
				left = left + padding;
				right = right + padding;
		}

		view.setPadding(left, top, right, bottom);

	}

	/**
	 * Recreates square versions of TuneIn and Internet Radio art by centering the art on a
	 * square background.
	 */
	public static Bitmap makeSquareArt(Context context, PlayerTypes.MusicService musicService, Bitmap bitmap) {

		// TuneIn/Internet Radio
		switch (musicService) {

			// Only these two sources are squared; any other source, and a null bitmap, come back
			// unchanged. Example: a 200x100 bitmap becomes a 200x200 one filled with the header
			// background color, with the original drawn at (0, 50).
			case VTUNER_RADIO:
			case TUNEIN_STATION:
				Bitmap modifiedArt = null;
				if (bitmap != null) {
					int newImageSize = Math.max(bitmap.getWidth(), bitmap.getHeight());

					modifiedArt = Bitmap.createBitmap(newImageSize, newImageSize, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(modifiedArt);
					canvas.drawColor(ContextCompat.getColor(context, R.color.pandora_now_playing_info_header_background_color));
					canvas.drawBitmap(bitmap, (newImageSize - bitmap.getWidth()) / 2, (newImageSize - bitmap.getHeight()) / 2, null);
					bitmap = modifiedArt;
				}
				break;
		}

		return bitmap;
	}

	/**
	 * Returns music service capabilities for the given service. By default only enabled services are
	 * checked. Disabled service data is hidden by default, however some components may want to see the
	 * disabled service data so they can react to enabling/disabling.
	 *
	 * @param musicService to lookup capabilities for.
	 * @param getDisabledCapabilities usually false, set to true for disabled service support.
	 * @return the capabilities
	 */
	public Channel getCapability(PlayerTypes.MusicService musicService, boolean getDisabledCapabilities) {

		// Enabled entries win even when getDisabledCapabilities is true. With the flag off, a
		// disabled source is logged as an error and gives null, and a source in neither table also
		// gives null.
		Channel channel = null;

		if (mEnabledMusicServiceCapabilities.containsKey(musicService))
			channel = mEnabledMusicServiceCapabilities.get(musicService);
		else if (getDisabledCapabilities)
			channel = mDisabledMusicServiceCapabilities.get(musicService);
		else
			AppLog.error(LOG_TAG, "getMusicServiceCapability - NULL for " + musicService);

		return channel;
	}
	
	/**
	 * Returns true only on the first call after construction or cleanup(), then false until
	 * cleanup() re-arms it. checkAndClearSetupPending and checkAndClearWebServerStart work the
	 * same way.
	 */
	boolean checkAndClearFirstRun() {
		boolean returnValue = false;
		if(mbFirstRun) {
			returnValue = true;
			mbFirstRun = false;
		}
		return returnValue;
	}
	
	/**
	 * @return Returns true if Wi-Fi is enabled and connected (or connecting) and the phone is not
	 * 		   connected to a Play-Fi device. Returns false in all other circumstances.
	 */
	public boolean isWifiConnected() {

		boolean bIsWifiEnabled;
		boolean bIsWifiConnectedOrConnecting;
		boolean bIsWifiConnected;
		
		// Needs init() first, because the system services come from mContext. Wi-Fi must be
		// switched on and its network connected or connecting. Even then, the answer is false when
		// DeviceManager.isConnectedToPlayFiDevice() reports true.
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		bIsWifiEnabled = wifiManager.isWifiEnabled();
		ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		bIsWifiConnected = mWifi.isConnected();
		bIsWifiConnectedOrConnecting = mWifi.isConnectedOrConnecting();
		
		if (bIsWifiEnabled && (bIsWifiConnectedOrConnecting | bIsWifiConnected)) {
			if(DeviceManager.getInstance().isConnectedToPlayFiDevice() == true){
				// Play-Fi Device Connected
				AppLog.info(LOG_TAG, "isWifiConnected - return false (Play-Fi Device)");
				return false;
			}
			else{
				AppLog.info(LOG_TAG, "isWifiConnected - return true");
				return true;
			}
		} 
		else {
			AppLog.info(LOG_TAG, "isWifiConnected - return false");
			return false;
		}
	}

	/**
	 * Not reset by cleanup(), so a suppression lasts for the life of the instance.
	 */
	public void setWifiSetupSuppressed(boolean bWifiSetupSuppressed) {

		mWifiSetupSuppressed = bWifiSetupSuppressed;
	}
	
	boolean isWifiSetupSuppressed() {
		
		return mWifiSetupSuppressed;
	}
	
	public boolean checkAndClearSetupPending() {
		boolean returnValue = false;
		if(mSetupPending) {
			returnValue = true;
			mSetupPending = false;
		}
		return returnValue;
	}
	
	public boolean checkAndClearWebServerStart() {
		boolean returnValue = false;
		if(mWebServerStartPending) {
			returnValue = true;
			mWebServerStartPending = false;
		}
		return returnValue;
	}

	public boolean isLaunchFlagged(){
		return mLaunchFlagged;
	}

	public void setLaunchFlagged(boolean mLaunchFlagged){
		this.mLaunchFlagged = mLaunchFlagged;
	}

	/**
	 * Reverses init() and reinitializeSDK3 but keeps mContext. One-shot flags are re-armed, zone
	 * slots and setup choices are cleared, and ZONE_0 is restored. The listener and media info
	 * provider are detached before the zone maps are cleared. The web server is then stopped and
	 * the hosted art and icons deleted from disk. The on/off map, revision tables and setup sound
	 * path are kept.
	 */
	public void cleanup() {

		AppLog.info(LOG_TAG, "ApplicationSingleton -  ApplicationSingleton - cleanup ");

		mbFirstRun = true;
		mSetupPending = true;
		mWebServerStartPending = true;
		for (int i=0;i<4;i++) {
			mZoneSelectionSpeakersAvailable[i] = false;
			mZoneSelectionServices[i] = PlayerTypes.MusicService.LOCAL_MEDIA;
			mZoneSelectionAlbumArt[i] = null;
			mZoneSelectionTrack[i] = null;
			mZoneName[i] = null;
			
		}
		mStartupComplete = false;
		mSearchForNotSetupDevicesOnStartup = false;
		mDisconnecting = false;
		
		mSelectedManually = false;
		mbIsSettingUp = false;
		mbIsSetupCompleted = false;
		mNetworkPassword = null;
		mSelectedDevice = null;
		mPendingDeviceInfo = null;
		mBandType = BandType.UNKNOWN;

		// Restore the active zone
		setActiveZone(SpeakerEnums.ZoneLayout.ZONE_0);

		// Disconnect the player listeners
		PlayerManager.getInstance().removePlaybackListener(mPlaybackListener);
		PlayerManager.getInstance().clearMediaInfoProvider(mMediaInfoProvider);

		mServiceInZone.clear();
		mZoneInService.clear();

		WebServerManager.getInstance().stop(mContext);

        // Unload the hosted images
        stopHostingDefaultArt();
		stopHostingServiceIcons();

	}
	
	/**
	 * Must run before any method that uses mContext. Saved choices override the constructor's
	 * defaults, and a missing key keeps true. A second call re-reads both CSV tables into the same
	 * maps, replacing rows with equal keys.
	 */
	public void init(Context context) {
		
		mContext = context;
		
		// Every preference helper in this class uses this same private preferences file.
		SharedPreferences preferences = mContext.getSharedPreferences("com.polk.playfi.applicationpreferences", Context.MODE_PRIVATE);
		
		// The Amazon flag is read only when isSolroviaRelease() holds, matching setServiceEnabled.
		if (isSolroviaRelease()) {
			mService2EnabledMap.put(ServiceType.AMAZON, preferences.getBoolean("amazonExistsInTheMainMenu", true));
		}
		mService2EnabledMap.put(ServiceType.DEEZER, preferences.getBoolean("deezerExistsInTheMainMenu", true));
		mService2EnabledMap.put(ServiceType.IHEARTRADIO, preferences.getBoolean("iheartradioExistsInTheMainMenu", true));
		mService2EnabledMap.put(ServiceType.VTUNER, preferences.getBoolean("internetRadioExistsInTheMainMenu", true));
		mService2EnabledMap.put(ServiceType.JUKE, preferences.getBoolean("jukeExistsInTheMainMenu", true));
		mService2EnabledMap.put(ServiceType.KKBOX, preferences.getBoolean("kkboxExistsInTheMainMenu", true));
		mService2EnabledMap.put(ServiceType.DLNA, preferences.getBoolean("mediaServerExistsInTheMainMenu", true));
		mService2EnabledMap.put(ServiceType.MUSIC, preferences.getBoolean("musicExistsInTheMainMenu", true));
		mService2EnabledMap.put(ServiceType.PANDORA, preferences.getBoolean("pandoraExistsInTheMainMenu", true));
		mService2EnabledMap.put(ServiceType.QOBUZ, preferences.getBoolean("qobuzExistsInTheMainMenu", true));
        mService2EnabledMap.put(ServiceType.QQMUSIC, preferences.getBoolean("qqmusicExistsInTheMainMenu", true));
		mService2EnabledMap.put(ServiceType.RHAPSODY, preferences.getBoolean("rhapsodyExistsInTheMainMenu", true));
		mService2EnabledMap.put(ServiceType.SIRIUSXM, preferences.getBoolean("siriusxmExistsInTheMainMenu", true));
		mService2EnabledMap.put(ServiceType.SPOTIFY, preferences.getBoolean("spotifyExistsInTheMainMenu", true));
		mService2EnabledMap.put(ServiceType.TIDAL, preferences.getBoolean("tidalExistsInTheMainMenu", true));

		// Read in product tables for various vendors
		readKlipschRevisionTable(mContext);
		readSoundUnitedRevisionTable(mContext);

		// Connect the player listeners
		PlayerManager.getInstance().addPlaybackListener(mPlaybackListener);
		PlayerManager.getInstance().setMediaInfoProvider(mMediaInfoProvider);

		// Surround setups as devices of their own: the network the first announce builds keeps
		// this flag, so it is set before the launcher's search starts
		PlayFiController.getInstance().setFourthFlag(true);
		// Sessions played by other controllers: the controller rebuilds them from each announce
		PlayFiController.getInstance().setSeventhFlag(true);
	}
	public Context getContext() {
		return mContext;
	}

	/**
	 * Valid ids are 0 to 5; any other id returns null. The host choice depends only on the package
	 * name being exactly com.solrovia.playfi.
	 */
	public String getTroubleshootingUrl(int id) {
		String troubleshootingUrl = null;
		String solroviaPackageName = "com.solrovia.playfi";
		String packageName = mContext.getPackageName();

		boolean bThisIsSolrovia = packageName.contentEquals(solroviaPackageName);
		AppLog.debug(LOG_TAG, "ApplicationSingleton - packageName: " + packageName
				+ ", SOLROVIA_PACKAGE: " + solroviaPackageName
				+ ", bThisIsSolrovia: " + bThisIsSolrovia
				);

		switch(id){
			case 0:
				troubleshootingUrl = (bThisIsSolrovia) ?
						"http://www.support-one.example/support/trouble_shooting.html"
						:
						"https://www.support-two.example/support/trouble_shooting.html";
				break;
			case 1:
				troubleshootingUrl = (bThisIsSolrovia) ?
						"http://www.support-one.example/support/trouble_shooting_1.html"
						:
						"https://www.support-two.example/support/trouble_shooting_1.html";
				break;
			case 2:
				troubleshootingUrl = (bThisIsSolrovia) ?
						"http://www.support-one.example/support/trouble_shooting_2.html"
						:
						"https://www.support-two.example/support/trouble_shooting_2.html";
				break;
			case 3:
				troubleshootingUrl = (bThisIsSolrovia) ?
						"http://www.support-one.example/support/trouble_shooting_3.html"
						:
						"https://www.support-two.example/support/trouble_shooting_3.html";
				break;
			case 4:
				troubleshootingUrl = (bThisIsSolrovia) ?
						"http://www.support-one.example/support/trouble_shooting_4.html"
						:
						"https://www.support-two.example/support/trouble_shooting_4.html";
				break;
			case 5:
				troubleshootingUrl = (bThisIsSolrovia) ?
						"http://www.support-one.example/support/trouble_shooting_5.html"
						:
						"https://www.support-two.example/support/trouble_shooting_5.html";
				break;
		}

		return troubleshootingUrl;
	}

	/**
	 * Does nothing before init(). BEATS, DROPBOX, GOOGLEPLAY and TUNEIN have no case, so neither
	 * flag nor preference changes for them, and AMAZON is ignored unless isSolroviaRelease(). The
	 * preference is written with apply(), which returns before the write reaches disk.
	 */
	public void setServiceEnabled(ServiceType serviceType, boolean enable) {
		
		if(mContext != null) {
			
			String key = null;
			switch(serviceType) {
				case AMAZON:
					if (isSolroviaRelease()) {
						mService2EnabledMap.put(ServiceType.AMAZON, enable);
						key = "amazonExistsInTheMainMenu";
					}
					break;
				case DEEZER:
					mService2EnabledMap.put(ServiceType.DEEZER, enable);
					key = "deezerExistsInTheMainMenu";
					break;
					
				case IHEARTRADIO:
					mService2EnabledMap.put(ServiceType.IHEARTRADIO, enable);
					key = "iheartradioExistsInTheMainMenu";
					break;
					
				case JUKE:
					mService2EnabledMap.put(ServiceType.JUKE, enable);
					key = "jukeExistsInTheMainMenu";
					break;
				case VTUNER:
					mService2EnabledMap.put(ServiceType.VTUNER, enable);
					key = "internetRadioExistsInTheMainMenu";
					break;	
					
				case KKBOX:
					mService2EnabledMap.put(ServiceType.KKBOX, enable);
					key = "kkboxExistsInTheMainMenu";
					break;
				case DLNA:
					mService2EnabledMap.put(ServiceType.DLNA, enable);
					key = "mediaServerExistsInTheMainMenu";
					break;
					
				case MUSIC:
					mService2EnabledMap.put(ServiceType.MUSIC, enable);
					key = "musicExistsInTheMainMenu";
					break;
					
				case PANDORA:
					mService2EnabledMap.put(ServiceType.PANDORA, enable);
					key = "pandoraExistsInTheMainMenu";
					break;
					
				case QOBUZ:
					mService2EnabledMap.put(ServiceType.QOBUZ, enable);
					key = "qobuzExistsInTheMainMenu";
					break;

				case QQMUSIC:
					mService2EnabledMap.put(ServiceType.QQMUSIC, enable);
					key = "qqmusicExistsInTheMainMenu";
					break;

				case RHAPSODY:
					mService2EnabledMap.put(ServiceType.RHAPSODY, enable);
					key = "rhapsodyExistsInTheMainMenu";
					break;
					
				case SIRIUSXM:
					mService2EnabledMap.put(ServiceType.SIRIUSXM, enable);
					key = "siriusxmExistsInTheMainMenu";
					break;

				case SPOTIFY:
					mService2EnabledMap.put(ServiceType.SPOTIFY, enable);
					key = "spotifyExistsInTheMainMenu";
					break;

				case TIDAL:
					mService2EnabledMap.put(ServiceType.TIDAL, enable);
					key = "tidalExistsInTheMainMenu";
					break;
			}
			// Only the flag and the stored preference change. Playback already running on a
			// service switched off here keeps going until stopPlaybackOfDisabledServices is
			// called.
			if(key != null){
				SharedPreferences preferences = mContext.getSharedPreferences("com.polk.playfi.applicationpreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(key, enable);
				editor.apply();
			}
		} 
		
	}
	/**
	 * A service never put in the map counts as disabled: BEATS, DROPBOX, GOOGLEPLAY and TUNEIN
	 * always, and AMAZON unless isSolroviaRelease().
	 */
	public boolean isServiceEnabled(ServiceType serviceType) {

		boolean isServiceEnabled = false;

		// Handle the null case
		Boolean temp;
		if ((temp = mService2EnabledMap.get(serviceType)) == null) {
			isServiceEnabled = false;
		}
		else {
			isServiceEnabled = temp.booleanValue();
		}

		return isServiceEnabled;
	}

	/**
	 * Maps a concrete source to its menu-level service; for example DEEZER_RADIO gives DEEZER and
	 * TUNEIN_PODCAST gives TUNEIN. NO_MEDIA and EXTERNAL_STREAMING_MEDIA give null without a log,
	 * and a source with no case logs an error and also gives null. A null musicService throws
	 * NullPointerException from the switch.
	 */
	public static ServiceType getServiceType(PlayerTypes.MusicService musicService) {

		// null for sources without a service
		ServiceType serviceEnum = null;

		switch (musicService) {

			// vTuner
			case VTUNER_RADIO:
			case VTUNER_PODCAST:
			case VTUNER_AUTOMATED_TEST:
				serviceEnum = ServiceType.VTUNER;
				break;

			// TuneIn
			case TUNEIN_STATION:
			case TUNEIN_PODCAST:
				serviceEnum = ServiceType.TUNEIN;
				break;

			// Local Media - Mobile Device
			case LOCAL_MEDIA:
				serviceEnum = ServiceType.MUSIC;
				break;

			// DLNA - a.k.a Media Server
			case DLNA_MEDIA:
				serviceEnum = ServiceType.DLNA;
				break;

			// Amazon
			case AMAZON_TRACK:
			case AMAZON_RADIO:
				serviceEnum = ServiceType.AMAZON;
				break;

			// Beats
			case BEATS_MEDIA:
				serviceEnum = ServiceType.BEATS;
				break;

			// Deezer
			case DEEZER_TRACK:
			case DEEZER_ARTIST:
			case DEEZER_RADIO:
			case DEEZER_USER:
				serviceEnum = ServiceType.DEEZER;
				break;

			// Dropbox
			case DROPBOX_MEDIA:
				serviceEnum = ServiceType.DROPBOX;
				break;

			// Google Play
			case GOOGLE_PLAY_MEDIA:
				serviceEnum = ServiceType.GOOGLEPLAY;
				break;

			// iHeartRadio
			case IHEARTRADIO_CUSTOM_RADIO:
			case IHEARTRADIO_CUSTOM_TALK:
			case IHEARTRADIO_LIVE_RADIO:
			case IHEARTRADIO_PLAYLIST:
				serviceEnum = ServiceType.IHEARTRADIO;
				break;

			// KKBox
			case KKBOX_MEDIA:
				serviceEnum = ServiceType.KKBOX;
				break;

			// Pandora
			case PANDORA_MEDIA:
				serviceEnum = ServiceType.PANDORA;
				break;

			// Qobuz
			case QOBUZ_TRACK:
				serviceEnum = ServiceType.QOBUZ;
				break;

			// QQMusic
			case QQMUSIC_MEDIA:
				serviceEnum = ServiceType.QQMUSIC;
				break;

			// Rhapsody
			case RHAPSODY_RADIO:
			case RHAPSODY_TRACK:
				serviceEnum = ServiceType.RHAPSODY;
				break;

			// SiriusXM
			case SIRIUSXM_RADIO:
			case SIRIUSXM_EPISODE:
				serviceEnum = ServiceType.SIRIUSXM;
				break;

			// Tidal
			case TIDAL_MEDIA:
				serviceEnum = ServiceType.TIDAL;
				break;

			// Juke
			case JUKE_RADIO:
			case JUKE_TRACK:
				serviceEnum = ServiceType.JUKE;
				break;

			case EXTERNAL_STREAMING_MEDIA:
			case NO_MEDIA:
				break;
				
			case SPOTIFY_MEDIA:
				serviceEnum = ServiceType.SPOTIFY;
				break;
				
			default:
				AppLog.error(LOG_TAG, "ApplicationSingleton - New Unknown AudioContentSourceEnum: " + musicService);
				break;
		}
		return serviceEnum;
	}

	/**
	 * Every ServiceType has a case here, so the "Unknown" and -1 defaults appear only for a value
	 * added to the enum without one. A new MusicService is built on each call and strings come
	 * through mContext, so init() must have run. The icon file name is null for BEATS, DROPBOX,
	 * GOOGLEPLAY and SPOTIFY, which keeps them out of web hosting.
	 */
	public MusicService buildServiceInfo(ServiceType type) {

		String musicServiceString = "";
		String musicServicePlayFiName = "Unknown";
		Intent musicServiceIntent = null;
		Class<? extends Activity> musicServiceActivityClass = null;

		int listIconResourceId = -1;
		int hardwareIconResourceId = -1;

		int iconFileResId = -1;
		String iconFileName = null;

		// Individual Filter Color
		int colorMaterialIndigoPrimaryResId = -1;
		int colorPrimaryResId = -1;
		int colorAnimationDarkOrangeResId = -1;
		int colorAnimationBrightOrangeResId = -1;
		int colorWidgetParentBottomResId = -1;

		// AUTOMATIC is only the starting value; every case below replaces it with DARK_BACKGROUND.
		SpeakerTintUtils.BackgroundStyle backgroundStyle;
		backgroundStyle = SpeakerTintUtils.BackgroundStyle.AUTOMATIC;	// Allow art algorithm to determine View Style

		// Configure the service info
		switch(type) {

			case AMAZON:
				musicServiceString = mContext.getString(R.string.Amazon_Music);
				musicServicePlayFiName = "Amazon";
				musicServiceIntent = createServiceIntent(mContext, ServiceType.AMAZON);
				musicServiceActivityClass = getActivityClass(ServiceType.AMAZON);

				listIconResourceId = R.drawable.amazon_list_icon;
				hardwareIconResourceId = R.drawable.modular_source_icon_amazon;

				iconFileResId = R.raw.service_icon_amazon;
				iconFileName = "service_icon_amazon.png";

				colorPrimaryResId = R.color.amazon_material_colorPrimary;
				colorMaterialIndigoPrimaryResId = R.color.amazon_material_colorPrimary;
				colorAnimationDarkOrangeResId = R.color.amazon_color;
				colorAnimationBrightOrangeResId = R.color.amazon_material_colorPrimary;
				colorWidgetParentBottomResId = R.color.amazon_material_hairline_color;
				backgroundStyle = SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND;
				break;

			case BEATS:
				musicServiceString = mContext.getString(R.string.Beats);
				musicServicePlayFiName = "BeatsMusic";
				musicServiceIntent = createServiceIntent(mContext, ServiceType.BEATS);
				musicServiceActivityClass = getActivityClass(ServiceType.BEATS);

				listIconResourceId = R.drawable.beats_list_icon;
				hardwareIconResourceId = R.drawable.modular_source_icon_music;

				iconFileResId = -1;
				iconFileName = null;

				colorPrimaryResId = R.color.generic_noskin_material_colorPrimary;
				colorMaterialIndigoPrimaryResId = R.color.generic_noskin_material_colorPrimary;
				colorAnimationDarkOrangeResId = R.color.generic_noskin_material_colorAccent;
				colorAnimationBrightOrangeResId = R.color.generic_noskin_material_colorPrimary;
				colorWidgetParentBottomResId = R.color.generic_noskin_material_hairline_color;
				backgroundStyle = SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND;
				break;

			case DEEZER:
				musicServiceString = mContext.getString(R.string.Deezer);
				musicServicePlayFiName = "Deezer";
				musicServiceIntent = createServiceIntent(mContext, ServiceType.DEEZER);
				musicServiceActivityClass = getActivityClass(ServiceType.DEEZER);

				listIconResourceId = R.drawable.deezer_list_icon;
				hardwareIconResourceId = R.drawable.modular_source_icon_deezer;

				iconFileResId = R.raw.service_icon_deezer;
				iconFileName = "service_icon_deezer.png";

				colorPrimaryResId = R.color.deezer_material_colorPrimary;
				colorMaterialIndigoPrimaryResId = R.color.deezer_material_colorPrimary;
				colorAnimationDarkOrangeResId = R.color.generic_noskin_material_colorAccent;
				colorAnimationBrightOrangeResId = R.color.deezer_material_colorPrimary;
				colorWidgetParentBottomResId = R.color.deezer_material_hairline_color;
				backgroundStyle = SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND;
				break;

			case DROPBOX:
				musicServiceString = mContext.getString(R.string.Dropbox);
				musicServicePlayFiName = "Dropbox";
				musicServiceIntent = createServiceIntent(mContext, ServiceType.DROPBOX);
				musicServiceActivityClass = getActivityClass(ServiceType.DROPBOX);

				listIconResourceId = R.drawable.dropbox_list_icon;
				hardwareIconResourceId = R.drawable.modular_source_icon_music;

				iconFileResId = -1;
				iconFileName = null;

				colorPrimaryResId = R.color.generic_noskin_material_colorPrimary;
				colorMaterialIndigoPrimaryResId = R.color.generic_noskin_material_colorPrimary;
				colorAnimationDarkOrangeResId = R.color.generic_noskin_material_colorAccent;
				colorAnimationBrightOrangeResId = R.color.generic_noskin_material_colorPrimary;
				colorWidgetParentBottomResId = R.color.generic_noskin_material_hairline_color;
				backgroundStyle = SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND;
				break;

			case GOOGLEPLAY:
				musicServiceString = mContext.getString(R.string.Google_Play_Music);
				musicServicePlayFiName = "GooglePlayMusic";
				musicServiceIntent = createServiceIntent(mContext, ServiceType.GOOGLEPLAY);
				musicServiceActivityClass = getActivityClass(ServiceType.GOOGLEPLAY);

				listIconResourceId = R.drawable.googleplay_list_icon;
				hardwareIconResourceId = R.drawable.modular_source_icon_google;

				iconFileResId = -1;
				iconFileName = null;

				colorPrimaryResId = R.color.googleplaymusic_material_colorPrimary;
				colorMaterialIndigoPrimaryResId = R.color.googleplaymusic_material_colorPrimary;
				colorAnimationDarkOrangeResId = R.color.googleplaymusic_material_colorAccent;
				colorAnimationBrightOrangeResId = R.color.googleplaymusic_material_colorPrimary;
				colorWidgetParentBottomResId = R.color.generic_noskin_material_hairline_color;
				backgroundStyle = SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND;
				break;

			case IHEARTRADIO:
				musicServiceString = mContext.getString(R.string.IHeartRadio);
				musicServicePlayFiName = "iHeartRadio";
				musicServiceIntent = createServiceIntent(mContext, ServiceType.IHEARTRADIO);
				musicServiceActivityClass = getActivityClass(ServiceType.IHEARTRADIO);

				listIconResourceId = R.drawable.iheartradio_list_icon;
				hardwareIconResourceId = R.drawable.modular_source_icon_iheartradio;

				iconFileResId = R.raw.service_icon_iheartradio;
				iconFileName = "service_icon_iheartradio.png";

				colorPrimaryResId = R.color.iheartradio_material_colorPrimary;
				colorMaterialIndigoPrimaryResId = R.color.iheartradio_material_colorPrimary;
				colorAnimationDarkOrangeResId = R.color.iheartradio_material_colorAccent;
				colorAnimationBrightOrangeResId = R.color.iheartradio_material_colorPrimary;
				colorWidgetParentBottomResId = R.color.iheartradio_material_hairline_color;
				backgroundStyle = SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND;
				break;

			case JUKE:
				musicServiceString = mContext.getString(R.string.Juke);
				musicServicePlayFiName = "Juke";
				musicServiceIntent = createServiceIntent(mContext, ServiceType.JUKE);
				musicServiceActivityClass = getActivityClass(ServiceType.JUKE);

				listIconResourceId = R.drawable.juke_list_icon;
				hardwareIconResourceId = R.drawable.modular_source_icon_juke;

				iconFileResId = R.raw.service_icon_juke;
				iconFileName = "service_icon_juke.png";

				colorPrimaryResId = R.color.juke_material_colorPrimary;
				colorMaterialIndigoPrimaryResId = R.color.juke_material_colorPrimary;
				colorAnimationDarkOrangeResId = R.color.juke_material_colorAccent;
				colorAnimationBrightOrangeResId = R.color.juke_material_colorPrimary;
				colorWidgetParentBottomResId = R.color.juke_material_hairline_color;
				backgroundStyle = SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND;
				break;

			case VTUNER:
				musicServiceString = mContext.getString(R.string.Internet_Radio);
				musicServicePlayFiName = "vTuner";
				musicServiceIntent = createServiceIntent(mContext, ServiceType.VTUNER);
				musicServiceActivityClass = getActivityClass(ServiceType.VTUNER);

				listIconResourceId = R.drawable.internet_radio_list_icon;
				hardwareIconResourceId = R.drawable.modular_source_icon_internet_radio;

				iconFileResId = R.raw.service_icon_internet_radio;
				iconFileName = "service_icon_internet_radio.png";

				colorPrimaryResId = R.color.dlna_material_colorPrimary;
				colorMaterialIndigoPrimaryResId = R.color.dlna_material_colorPrimary;
				colorAnimationDarkOrangeResId = R.color.generic_noskin_material_colorAccent;
				colorAnimationBrightOrangeResId = R.color.dlna_material_colorPrimary;
				colorWidgetParentBottomResId = R.color.dlna_material_hairline_color;
				backgroundStyle = SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND;
				break;

			case KKBOX:
				musicServiceString = mContext.getString(R.string.KKBOX);
				musicServicePlayFiName = "KKBox";
				musicServiceIntent = createServiceIntent(mContext, ServiceType.KKBOX);
				musicServiceActivityClass = getActivityClass(ServiceType.KKBOX);

				listIconResourceId = R.drawable.kkbox_list_icon;
				hardwareIconResourceId = R.drawable.modular_source_icon_kkbox;

				iconFileResId = R.raw.service_icon_kkbox;
				iconFileName = "service_icon_kkbox.png";

				colorPrimaryResId = R.color.kkbox_material_colorPrimary;
				colorMaterialIndigoPrimaryResId = R.color.kkbox_material_colorPrimary;
				colorAnimationDarkOrangeResId = R.color.kkbox_material_colorAccent;
				colorAnimationBrightOrangeResId = R.color.kkbox_material_colorPrimary;
				colorWidgetParentBottomResId = R.color.kkbox_material_hairline_color;
				backgroundStyle = SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND;
				break;

			case DLNA:
				musicServiceString = mContext.getString(R.string.Dlna);
				musicServicePlayFiName = "DLNA";
				musicServiceIntent = createServiceIntent(mContext, ServiceType.DLNA);
				musicServiceActivityClass = getActivityClass(ServiceType.DLNA);

				listIconResourceId = R.drawable.media_server_list_icon_up;
				hardwareIconResourceId = R.drawable.modular_source_icon_media_server;

				iconFileResId = R.raw.service_icon_media_server;
				iconFileName = "service_icon_media_server.png";

				colorPrimaryResId = R.color.internet_radio_material_colorPrimary;
				colorMaterialIndigoPrimaryResId = R.color.internet_radio_material_colorPrimary;
				colorAnimationDarkOrangeResId = R.color.internet_radio_material_colorAccent;
				colorAnimationBrightOrangeResId = R.color.internet_radio_material_colorPrimary;
				colorWidgetParentBottomResId = R.color.internet_radio_material_hairline_color;
				backgroundStyle = SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND;
				break;

			case MUSIC:
				musicServiceString = mContext.getString(R.string.Music);
				musicServicePlayFiName = "MediaBrowser";
				musicServiceIntent = createServiceIntent(mContext, ServiceType.MUSIC);
				musicServiceActivityClass = getActivityClass(ServiceType.MUSIC);

				listIconResourceId = R.drawable.music_player_list_icon;
				hardwareIconResourceId = R.drawable.modular_source_icon_music;

				iconFileResId = R.raw.service_icon_music;
				iconFileName = "service_icon_music.png";

				colorPrimaryResId = R.color.music_material_colorPrimary;
				colorMaterialIndigoPrimaryResId = R.color.music_material_colorPrimary;
				colorAnimationDarkOrangeResId = R.color.music_material_colorAccent;
				colorAnimationBrightOrangeResId = R.color.music_material_colorPrimary;
				colorWidgetParentBottomResId = R.color.music_material_hairline_color;
				backgroundStyle = SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND;
				break;

			case PANDORA:
				musicServiceString = mContext.getString(R.string.Pandora);
				musicServicePlayFiName = "Pandora";
				musicServiceIntent = createServiceIntent(mContext, ServiceType.PANDORA);
				musicServiceActivityClass = getActivityClass(ServiceType.PANDORA);

				listIconResourceId = R.drawable.pandora_list_icon;
				hardwareIconResourceId = R.drawable.modular_source_icon_pandora;

				iconFileResId = R.raw.service_icon_pandora;
				iconFileName = "service_icon_pandora.png";

				colorPrimaryResId = R.color.pandora_material_colorPrimary;
				colorMaterialIndigoPrimaryResId = R.color.pandora_material_colorPrimary;
				colorAnimationDarkOrangeResId = R.color.pandora_material_colorControlNormal;
				colorAnimationBrightOrangeResId = R.color.pandora_material_colorPrimary;
				colorWidgetParentBottomResId = R.color.pandora_material_hairline_color;
				backgroundStyle = SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND;
				break;
				
			case QOBUZ:
				musicServiceString = mContext.getString(R.string.Qobuz);
				musicServicePlayFiName = "Qobuz";
				musicServiceIntent = createServiceIntent(mContext, ServiceType.QOBUZ);
				musicServiceActivityClass = getActivityClass(ServiceType.QOBUZ);

				iconFileResId = R.raw.service_icon_qobuz;
				iconFileName = "service_icon_qobuz.png";

				hardwareIconResourceId = R.drawable.modular_source_icon_qobuz;
				listIconResourceId = R.drawable.qobuz_list_icon;
				colorPrimaryResId = R.color.qobuz_material_colorPrimary;
				colorMaterialIndigoPrimaryResId = R.color.qobuz_material_colorPrimary;
				colorAnimationDarkOrangeResId = R.color.qobuz_material_colorAccent;
				colorAnimationBrightOrangeResId = R.color.qobuz_material_colorPrimary;
				colorWidgetParentBottomResId = R.color.qobuz_material_hairline_color;
				backgroundStyle = SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND;
				break;
			case QQMUSIC:
				musicServiceString = mContext.getString(R.string.QQMusic);
				musicServicePlayFiName = "QQMusic";
				musicServiceIntent = createServiceIntent(mContext, ServiceType.QQMUSIC);
				musicServiceActivityClass = getActivityClass(ServiceType.QQMUSIC);

				listIconResourceId = R.drawable.qq_music_list_icon;
				hardwareIconResourceId = R.drawable.modular_source_icon_qqmusic;

                iconFileResId = R.raw.service_icon_qqmusic;
                iconFileName = "service_icon_qqmusic.png";

				colorPrimaryResId = R.color.qqmusic_material_colorPrimary;
				colorMaterialIndigoPrimaryResId = R.color.qqmusic_material_colorPrimary;
				colorAnimationDarkOrangeResId = R.color.qqmusic_green;
				colorAnimationBrightOrangeResId = R.color.qqmusic_material_colorPrimary;
				colorWidgetParentBottomResId = R.color.qqmusic_material_hairline_color;
				backgroundStyle = SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND;
				break;
			case RHAPSODY:
				musicServiceString = mContext.getString(R.string.Rhapsody);
				musicServicePlayFiName = "Napster";
				musicServiceIntent = createServiceIntent(mContext, ServiceType.RHAPSODY);
				musicServiceActivityClass = getActivityClass(ServiceType.RHAPSODY);

				listIconResourceId = R.drawable.rhapsody_list_icon;
				hardwareIconResourceId = R.drawable.modular_source_icon_rhapsody;

				iconFileResId = R.raw.service_icon_napster;
				iconFileName = "service_icon_napster.png";

				colorPrimaryResId = R.color.rhapsody_material_colorPrimary;
				colorMaterialIndigoPrimaryResId = R.color.rhapsody_material_colorPrimary;
				colorAnimationDarkOrangeResId = R.color.rhapsody_material_colorAccent;
				colorAnimationBrightOrangeResId = R.color.rhapsody_material_colorPrimary;
				colorWidgetParentBottomResId = R.color.rhapsody_material_hairline_color;
				backgroundStyle = SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND;
				break;	
				
			case SIRIUSXM:
				musicServiceString = mContext.getString(R.string.SiriusXm);
				musicServicePlayFiName = "SiriusXM";
				musicServiceIntent = createServiceIntent(mContext, ServiceType.SIRIUSXM);
				musicServiceActivityClass = getActivityClass(ServiceType.SIRIUSXM);

				listIconResourceId = R.drawable.sirius_list_icon;
				hardwareIconResourceId = R.drawable.modular_source_icon_siriusxm;

				iconFileResId = R.raw.service_icon_siriusxm;
				iconFileName = "service_icon_siriusxm.png";

				colorPrimaryResId = R.color.siriusxm_material_colorPrimary;
				colorMaterialIndigoPrimaryResId = R.color.siriusxm_material_colorPrimary;
				colorAnimationDarkOrangeResId = R.color.siriusxm_material_colorPrimary;
				colorAnimationBrightOrangeResId = R.color.siriusxm_material_colorPrimary;
				colorWidgetParentBottomResId = R.color.siriusxm_material_hairline_color;
				backgroundStyle = SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND;
				break;	
				
			case SPOTIFY:
				musicServiceString = mContext.getString(R.string.Spotify);
				musicServicePlayFiName = "Spotify Connect";
				// SPOTIFY gets no intent and no activity class, in line with getActivityClass
				// having no SPOTIFY case. launchSpotify opens the external app by package name
				// instead.
				musicServiceIntent = null;
				musicServiceActivityClass = null;

				listIconResourceId = R.drawable.spotify_list_icon;
				hardwareIconResourceId = R.drawable.modular_source_icon_spotify;
				
				iconFileResId = -1;
				iconFileName = null;

				colorPrimaryResId = R.color.generic_noskin_material_colorPrimary;
				colorMaterialIndigoPrimaryResId = R.color.generic_noskin_material_colorPrimary;
				colorAnimationDarkOrangeResId = R.color.spotify_green_color;
				colorAnimationBrightOrangeResId = R.color.generic_noskin_material_colorPrimary;
				colorWidgetParentBottomResId = R.color.generic_noskin_material_hairline_color;
				backgroundStyle = SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND;
				
				break;

			case TIDAL:
				musicServiceString = mContext.getString(R.string.Tidal);
				musicServicePlayFiName = "Tidal";
				musicServiceIntent = createServiceIntent(mContext, ServiceType.TIDAL);
				musicServiceActivityClass = getActivityClass(ServiceType.TIDAL);

				listIconResourceId = R.drawable.tidal_list_icon;
				hardwareIconResourceId = R.drawable.modular_source_icon_tidal;

				iconFileResId = R.raw.service_icon_tidal;
				iconFileName = "service_icon_tidal.png";

				colorPrimaryResId = R.color.tidal_material_colorPrimary;
				colorMaterialIndigoPrimaryResId = R.color.tidal_material_colorPrimary;
				colorAnimationDarkOrangeResId = R.color.generic_noskin_material_colorAccent;
				colorAnimationBrightOrangeResId = R.color.tidal_material_colorPrimary;
				colorWidgetParentBottomResId = R.color.tidal_material_hairline_color;
				backgroundStyle = SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND;
				break;

			case TUNEIN:
				musicServiceString = mContext.getString(R.string.TuneIn);
				musicServicePlayFiName = "TuneIn";
				musicServiceIntent = createServiceIntent(mContext, ServiceType.TUNEIN);
				musicServiceActivityClass = getActivityClass(ServiceType.TUNEIN);

				listIconResourceId = R.drawable.tunein_list_icon;
				hardwareIconResourceId = R.drawable.modular_source_icon_tunein;

				iconFileResId = R.raw.service_icon_tunein;
				iconFileName = "service_icon_tunein.png";

				colorPrimaryResId = R.color.tunein_material_colorPrimary;
				colorMaterialIndigoPrimaryResId = R.color.tunein_material_colorPrimary;
				colorAnimationDarkOrangeResId = R.color.tunein_material_colorAccent;
				colorAnimationBrightOrangeResId = R.color.tunein_material_colorPrimary;
				colorWidgetParentBottomResId = R.color.tunein_material_hairline_color;
				backgroundStyle = SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND;
				break;

		}

		MusicService musicServiceConfig = new MusicService(type, musicServiceString, musicServicePlayFiName, musicServiceIntent, musicServiceActivityClass, "", listIconResourceId, hardwareIconResourceId, iconFileResId, iconFileName, colorPrimaryResId, colorMaterialIndigoPrimaryResId, colorAnimationDarkOrangeResId, colorAnimationBrightOrangeResId, colorWidgetParentBottomResId, backgroundStyle);

		return musicServiceConfig;
	}

	/**
	 * With allEnabled true only services whose user flag is on are listed; with false all fifteen
	 * services named below are returned whatever their flags. The order follows the statements,
	 * not the enum, and BEATS, DROPBOX, GOOGLEPLAY and TUNEIN never appear. Example: with only
	 * DEEZER switched off, true gives fourteen entries and false gives fifteen.
	 */
	public List<MusicService> getServiceInfoList(boolean allEnabled) {

		List<MusicService> serviceInfoList = new ArrayList<MusicService>();

		if (isServiceEnabled(ServiceType.AMAZON) || !allEnabled) {
			serviceInfoList.add(buildServiceInfo(ServiceType.AMAZON));
		}

		if (isServiceEnabled(ServiceType.DEEZER) || !allEnabled) {
			serviceInfoList.add(buildServiceInfo(ServiceType.DEEZER));
		}

		if (isServiceEnabled(ServiceType.IHEARTRADIO) || !allEnabled) {

			serviceInfoList.add(buildServiceInfo(ServiceType.IHEARTRADIO));
		}

		if (isServiceEnabled(ServiceType.VTUNER) || !allEnabled) {
			serviceInfoList.add(buildServiceInfo(ServiceType.VTUNER));
		}

		if (isServiceEnabled(ServiceType.JUKE) || !allEnabled) {
			serviceInfoList.add(buildServiceInfo(ServiceType.JUKE));
		}

		if (isServiceEnabled(ServiceType.KKBOX) || !allEnabled) {
			serviceInfoList.add(buildServiceInfo(ServiceType.KKBOX));
		}

		if (isServiceEnabled(ServiceType.DLNA) || !allEnabled) {
			serviceInfoList.add(buildServiceInfo(ServiceType.DLNA));
		}

		if (isServiceEnabled(ServiceType.MUSIC) || !allEnabled) {
			serviceInfoList.add(buildServiceInfo(ServiceType.MUSIC));
		}

		if (isServiceEnabled(ServiceType.RHAPSODY) || !allEnabled) {
			serviceInfoList.add(buildServiceInfo(ServiceType.RHAPSODY));
		}

		if (isServiceEnabled(ServiceType.PANDORA) || !allEnabled) {
			serviceInfoList.add(buildServiceInfo(ServiceType.PANDORA));
		}

		if (isServiceEnabled(ServiceType.QOBUZ) || !allEnabled) {
			serviceInfoList.add(buildServiceInfo(ServiceType.QOBUZ));
		}

        if (isServiceEnabled(ServiceType.QQMUSIC) || !allEnabled) {
            serviceInfoList.add(buildServiceInfo(ServiceType.QQMUSIC));
        }

		if (isServiceEnabled(ServiceType.SIRIUSXM) || !allEnabled) {
			serviceInfoList.add(buildServiceInfo(ServiceType.SIRIUSXM));
		}

		if (isServiceEnabled(ServiceType.SPOTIFY) || !allEnabled) {
			serviceInfoList.add(buildServiceInfo(ServiceType.SPOTIFY));
		}

		if (isServiceEnabled(ServiceType.TIDAL) || !allEnabled) {
			serviceInfoList.add(buildServiceInfo(ServiceType.TIDAL));
		}

		return serviceInfoList;
	}

	/**
	 * Example: QOBUZ_TRACK gives its own drawable, while LOCAL_MEDIA has no entry in
	 * mDefaultArtIdMap and gives generic_noskin_now_playing_art.
	 */
	public static int getDefaultArtResId(PlayerTypes.MusicService source) {
		Integer artId = mDefaultArtIdMap.get(source);
		return (artId != null) ? artId : R.drawable.generic_noskin_now_playing_art;
	}

	/**
	 * Copies each default art file from raw resources to external storage and registers it with
	 * the web server under its file name. A failed copy is skipped without retry. The generic file
	 * goes first, since it backs every source missing from mDefaultArtResMap. reinitializeSDK3
	 * starts the web server before calling this.
	 */
	private void startHostingDefaultArt() {
		// Load the default images
		WebServerManager app = WebServerManager.getInstance();
		String fileName;
		String filePath;
		fileName = "default_art_generic.png";
		filePath = copyRawToDisk(R.raw.default_art_generic, fileName);
		if (filePath != null) {
			app.addHostedFile(fileName, filePath);
			AppLog.debug(LOG_TAG, "WebServerApp - startHostingDefaultArt - mDefaultArtGenericFileName(filename): " + fileName + ", filePath: " + filePath);
		}

		// The map holds fifteen source entries but only eight distinct files, and the set makes
		// each file copied and registered once.
		Set<String> defaultArtFileNames = new HashSet<String>();
		for (Map.Entry<PlayerTypes.MusicService, Pair<String, Integer>> next : mDefaultArtResMap.entrySet()) {
			if (!defaultArtFileNames.contains(next.getValue().first)) {
				defaultArtFileNames.add(next.getValue().first);
				fileName = next.getValue().first;
				filePath = copyRawToDisk(next.getValue().second, next.getValue().first);
				if (filePath != null) {
					app.addHostedFile(fileName, filePath);
					AppLog.debug(LOG_TAG, "WebServerApp - startHostingDefaultArt - pair.first(filename): " + next.getValue().first + ", filePath: " + filePath);
				}
			}
		}
	}
    // Removes the Default Art Hosting from the Web Server
	private void stopHostingDefaultArt() {

        // Unregisters and deletes the files startHostingDefaultArt creates, deduping by name the
        // same way. A false result from deletion, such as for a file never copied, is only logged.
        WebServerManager app = WebServerManager.getInstance();

		// Handle the generic icon
		app.removeHostedFile("default_art_generic.png");
		AppLog.debug(LOG_TAG, "WebServerApp - stopHostingDefaultArt() - default_art_generic.png deleted " + deleteFileFromDisk("default_art_generic.png"));

		// Delete the Default Art Resources
		Set<String> defaultArtFileNames = new HashSet<String>();
		for (Map.Entry<PlayerTypes.MusicService, Pair<String, Integer>> next : mDefaultArtResMap.entrySet()) {
			if (!defaultArtFileNames.contains(next.getValue().first)) {
				defaultArtFileNames.add(next.getValue().first);
				app.removeHostedFile(next.getValue().first);
				boolean deleted = deleteFileFromDisk(next.getValue().first);
				AppLog.debug(LOG_TAG, "WebServerApp - stopHostingDefaultArt() - " + next.getValue().first + " deleted " + deleted);
			}
		}
	}

	/**
	 * Builds the URL from the server address and file name without checking that the file was
	 * copied. Example: DEEZER_TRACK gives hostAddress + "default_art_deezer.png", and
	 * IHEARTRADIO_PLAYLIST has no Pair, so it gets the generic file. Null when the server has no
	 * address.
	 */
	private String getHostedDefaultArtUrl(PlayerTypes.MusicService musicService) {
		String filePath = null;

		WebServerManager app = WebServerManager.getInstance();
		String hostAddress = app.getHostAddress();
		if (hostAddress != null) {
			Pair<String, Integer> pair = mDefaultArtResMap.get(musicService);
			String defaultArtFileName = (pair != null) ? pair.first : "default_art_generic.png";
			filePath = hostAddress + defaultArtFileName;
			AppLog.debug(LOG_TAG, "getHostedDefaultArtUrl - defaultArtFileName: " + defaultArtFileName + ", url: " + filePath);
		}

		return filePath;
	}

    /** Pull the Service Icons from the respective service info and host them */
    private void startHostingServiceIcons() {

        WebServerManager webServer = WebServerManager.getInstance();

        // getServiceInfoList(false) includes services the user switched off, so their icons are
        // hosted too. Entries with no icon file name, such as SPOTIFY, are skipped.
        for (MusicService musicServiceConfig : getServiceInfoList(false)) {

            String fileName = musicServiceConfig.getIconFileName();
            int resId = musicServiceConfig.getIconFileResId();

            if (fileName != null) {
                String filePath = copyRawToDisk(resId, fileName);
                if (filePath != null) {
                    AppLog.debug(LOG_TAG, "WebServerApp - startHostingServiceIcons - fileName: " + fileName + ", filePath: " + filePath);
                    webServer.addHostedFile(fileName, filePath);
                }
            }
        }
    }

    /**
     * Unregister Hosted Services Icon from the Embedded Web Server.
     */
    private void stopHostingServiceIcons() {

        WebServerManager webServer = WebServerManager.getInstance();

        // Walks the same list as startHostingServiceIcons, so every icon it hosted is unregistered
        // and deleted.
        for (MusicService musicServiceConfig : getServiceInfoList(false)) {

            String fileName = musicServiceConfig.getIconFileName();

            if (fileName != null) {
                webServer.removeHostedFile(fileName);
                AppLog.debug(LOG_TAG, "WebServerApp - stopHostingServiceIcons() - " + fileName + " deleted " + deleteFileFromDisk(fileName));
            }
        }
    }

	/**
	 * Builds a full MusicService just to read its icon file name, so mContext must be set. Null
	 * when the service has no icon or the server has no address.
	 */
	public String getHostedServiceIconUrl(ServiceType serviceType) {

		String url = null;

		WebServerManager app = WebServerManager.getInstance();

		String fileName = buildServiceInfo(serviceType).getIconFileName();
		if (fileName != null) {
			String hostAddress = app.getHostAddress();
			if (hostAddress != null) {
				url = hostAddress + fileName;
			}
		}
		AppLog.debug(LOG_TAG, "getHostedServiceIconUrl - " + serviceType + " - fileName: " + fileName + ", url: " + url);

		return url;
	}

	/**
	 * Writes to the app's external files directory under fileName, replacing any file already
	 * there, and returns that path. Any exception, including a missing resource, is logged and
	 * yields null. Requires init(), since the directory and resources come from mContext.
	 */
	public String copyRawToDisk(int resId, String fileName) {

		String filePath;

		byte[] buffer = new byte[1024];
		InputStream in = null;
		FileOutputStream out = null;

		try {

			filePath = mContext.getExternalFilesDir(null) +  "/" + fileName;
			AppLog.debug(LOG_TAG, "copyRawToDisk - resId: " + resId + ", diskFile: " + filePath);
			in = mContext.getResources().openRawResource(resId);
			out = new FileOutputStream(filePath);

			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}

			// Both streams are closed here and again in finally. Closing an already closed stream
			// has no effect, and the finally block is what closes them when an exception skips
			// these lines.
			in.close();
			out.flush();
			out.close();

		} catch (Exception e) {
			AppLog.logException(LOG_TAG, "Exception in copyRawToDisk", e);
			filePath = null;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
		return filePath;
	}

	/**
	 * A null argument is skipped, so it can be called on a stream that was never opened; a failure
	 * to close is only logged.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				AppLog.logException(LOG_TAG, "Exception closing stream", e);
			}
		}
	}

	/**
	 * Builds the same path as copyRawToDisk, so both must keep the same directory rule. Returns
	 * false when the file does not exist or cannot be deleted.
	 */
	public boolean deleteFileFromDisk(String fileName) {

		AppLog.info(LOG_TAG, "deleteFileFromDisk()");

		String filePath = mContext.getExternalFilesDir(null) +  "/" + fileName;

		File file = new File(filePath);
		return file.delete();
	}

	/**
	 * Gets a button configuration object for a supplied {@link PlayerTypes.MusicService}.
	 * @param service to retrieve config info for.
	 * @param inactive true to also look up capabilities of disabled services.
	 * @return the button configuration
	 */
	public ButtonConfig getButtonConfig(PlayerTypes.MusicService service, boolean inactive) {

		// Default Icons
		int previousButtonResId = R.drawable.modular_ic_now_playing_previous_up;
		int playButtonResId = R.drawable.modular_ic_now_playing_play_stop;
		int nextButtonResId = R.drawable.modular_ic_now_playing_forward_up;

		// Default Button States - Disabled
		boolean	previousButtonEnabled = false;
		boolean playButtonEnabled = false;
		boolean nextButtonEnabled = false;
		boolean shuffleButtonEnabled = false;
		boolean repeatButtonEnabled = false;

		// The play, next and previous flags come from the service's Channel. Shuffle and repeat
		// need the PlayerCapabilities subtype and otherwise stay false. With no Channel all five
		// buttons stay disabled, but icons are still chosen below.
		Channel capabilities = getCapability(service, inactive);
		if(capabilities != null) {
			playButtonEnabled = capabilities.isPlayEnabled();
			nextButtonEnabled = capabilities.isNextEnabled();
			previousButtonEnabled = capabilities.isPreviousEnabled();

			if (capabilities instanceof PlayerCapabilities) {
				shuffleButtonEnabled = ((PlayerCapabilities)capabilities).isShuffleEnabled();
				repeatButtonEnabled = ((PlayerCapabilities)capabilities).isRepeatEnabled();
			}
		}

		// Override Defaults
		switch (service) {
			// Icon choice, traced: podcast and talk sources get skip-back-10, skip-forward-30 and
			// play/pause. Station sources keep previous, forward and play/stop.
			// IHEARTRADIO_LIVE_RADIO gets scan in place of forward and keeps play/stop, and every
			// other source gets play/pause.
			case VTUNER_PODCAST:
			case TUNEIN_PODCAST:
			case IHEARTRADIO_CUSTOM_TALK:
				// Icons
				previousButtonResId = R.drawable.modular_ic_now_playing_skip_back_10;
				nextButtonResId = R.drawable.modular_ic_now_playing_skip_forward_30;
				playButtonResId = R.drawable.modular_ic_now_playing_play_pause;

				break;
			case TUNEIN_STATION:
			case VTUNER_RADIO:
				break;
			case IHEARTRADIO_LIVE_RADIO:
				// Next/Forward Re-Mapped to Scan
				nextButtonResId = R.drawable.modular_ic_now_playing_scan_up;
				break;
			default:
				// Icons
				playButtonResId = R.drawable.modular_ic_now_playing_play_pause;
				break;
		}

		ButtonConfig buttonConfig = new ButtonConfig(
				service,
				playButtonEnabled,
				nextButtonEnabled,
				previousButtonEnabled,
				shuffleButtonEnabled,
				repeatButtonEnabled,
				previousButtonResId,
				playButtonResId,
				nextButtonResId,
				R.drawable.generic_now_playing_shuffle,
				R.drawable.generic_now_playing_repeat
		);

		return buttonConfig;
	}


	/**
	 * A put for a name already present replaces its timestamp; removeHostedTimestamp on an absent
	 * name does nothing.
	 */
	public void putHostedTimestamp(String key, Long value) {
		mLoadedDefaultArtIds.put(key, value);
	}

	public void removeHostedTimestamp(String key) {
		mLoadedDefaultArtIds.remove(key);
	}

	/**
	 * Null when the service is not playing in any zone, or when the playback listener has not yet
	 * seen it.
	 */
	public SpeakerEnums.ZoneLayout getZoneForService(ServiceType serviceType) {
		return mServiceInZone.get(serviceType);
	}

	/**
	 * Removes both directions of the zone's mapping. If the zone had no entry, serviceType is
	 * null, and the second remove then clears whatever is stored under the null key.
	 */
	public void removeZonePlayingService(SpeakerEnums.ZoneLayout zoneEnum) {
		ServiceType serviceType;
		serviceType = mZoneInService.remove(zoneEnum);
		AppLog.debug(LOG_TAG, "removeZoneWhichIsPlayingService - zoneEnum: " + zoneEnum + ", service: " + serviceType);
		mServiceInZone.remove(serviceType);
	}

	public void clearZonesPlayingService() {
		AppLog.debug(LOG_TAG, "clearZoneWhichIsPlayingService");
		mServiceInZone.clear();
		mZoneInService.clear();
	}

	/**
	 * Keys are counted once, and hasActiveKeys reports whether any remain. Each method locks the
	 * set, so calls from several threads do not interleave.
	 */
	public void addActiveKey(String key) {
		synchronized(mActiveKeys) {
			if (!mActiveKeys.contains(key)) {
				mActiveKeys.add(key);
			}
		}
	}
	public void removeActiveKey(String key) {
		synchronized(mActiveKeys) {
			mActiveKeys.remove(key);
		}
	}
	public boolean hasActiveKeys() {
		synchronized(mActiveKeys) {
			return mActiveKeys.size() > 0;
		}
	}


	/**
	 * Stops playback in every zone that is playing or paused on a service that the user disabled.
	 */
	public void stopPlaybackOfDisabledServices() {

		boolean bWeAreStoppingPlayback;
		PlayerManager playerManager = PlayerManager.getInstance();

		// Zones 0 to 3 are visited through getZoneByIndex, and only zones that are playing or
		// paused are examined.
		for (int i = 0; i < 4; i++) {

			SpeakerEnums.ZoneLayout zone = getZoneByIndex(i);

			boolean bWeArePlaying = playerManager.isPlaying(zone);
			boolean bWeArePaused = playerManager.isPaused(zone);
            bWeAreStoppingPlayback = false;

			AppLog.info(LOG_TAG, "stopPlaybackOfDisabledServices " + zone + " - bWeArePlaying: " + bWeArePlaying + ", bWeArePaused: " + bWeArePaused);

			if(bWeArePlaying || bWeArePaused) {
				PlayerTypes.MusicService musicService = playerManager.getMusicService(zone);
				ServiceType serviceType;
				// Keeps its own case list rather than calling getServiceType. A source that should
				// be stoppable by its user flag needs a case here as well as in getServiceType.
				switch(musicService) {

					case VTUNER_RADIO:
					case VTUNER_PODCAST:
					case VTUNER_AUTOMATED_TEST:
						serviceType = ServiceType.VTUNER;
						break;

					case LOCAL_MEDIA:
						serviceType = ServiceType.MUSIC;
						break;

					case DLNA_MEDIA:
						serviceType = ServiceType.DLNA;
						break;

					case AMAZON_TRACK:
					case AMAZON_RADIO:
						serviceType = ServiceType.AMAZON;
						break;

					case DEEZER_TRACK:
					case DEEZER_ARTIST:
					case DEEZER_RADIO:
					case DEEZER_USER:
						serviceType = ServiceType.DEEZER;
						break;

					case IHEARTRADIO_CUSTOM_RADIO:
					case IHEARTRADIO_CUSTOM_TALK:
					case IHEARTRADIO_LIVE_RADIO:
					case IHEARTRADIO_PLAYLIST:
						serviceType = ServiceType.IHEARTRADIO;
						break;

					case KKBOX_MEDIA:
						serviceType = ServiceType.KKBOX;
						break;

					case PANDORA_MEDIA:
						serviceType = ServiceType.PANDORA;
						break;

					case QOBUZ_TRACK:
						serviceType = ServiceType.QOBUZ;
						break;

					case QQMUSIC_MEDIA:
						serviceType = ServiceType.QQMUSIC;
						break;

					case RHAPSODY_RADIO:
					case RHAPSODY_TRACK:
						serviceType = ServiceType.RHAPSODY;
						break;

					case SIRIUSXM_RADIO:
					case SIRIUSXM_EPISODE:
						serviceType = ServiceType.SIRIUSXM;
						break;

					case TIDAL_MEDIA:
						serviceType = ServiceType.TIDAL;
						break;

					case JUKE_RADIO:
					case JUKE_TRACK:
						serviceType = ServiceType.JUKE;
						break;

					// Beats, Dropbox, Google Play, TuneIn, Spotify and external sources are not stopped here
					default:
						serviceType = null;
						break;
				}

				if (serviceType != null && !isServiceEnabled(serviceType)) {
					bWeAreStoppingPlayback = true;
					playerManager.stop(zone);
				}

				// We have stopped some playback. Reset!
				if (bWeAreStoppingPlayback) {
					playerManager.reset(zone);
				}
			}
		}
	}
	
	/**
	 * Case-insensitive substring search over a fixed keyword order; the first keyword found wins,
	 * so a name containing two keywords gets the earlier one. Because matching is by substring, a
	 * name such as "Living Space" contains "ace" and gives ACE when no earlier keyword matched. No
	 * match gives UNKNOWN, and a null name throws from matcher().
	 */
	public static SpeakerEnums.SpeakerModel detectSpeakerBrand(String friendlyDeviceName) {
		SpeakerEnums.SpeakerModel result = SpeakerEnums.SpeakerModel.UNKNOWN;
		Pattern pattern; Matcher matcher; 

		pattern = Pattern.compile(Pattern.quote("Solrovia"), Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(friendlyDeviceName);
		if (matcher.find()) {
			return SpeakerEnums.SpeakerModel.SOLROVIA;
		}
		pattern = Pattern.compile(Pattern.quote("Wren"), Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(friendlyDeviceName);
		if (matcher.find()) {
			return SpeakerEnums.SpeakerModel.WREN;
		}
		pattern = Pattern.compile(Pattern.quote("Definitive"), Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(friendlyDeviceName);
		if (matcher.find()) {
			return SpeakerEnums.SpeakerModel.DEFINITIVE;
		}
		pattern = Pattern.compile(Pattern.quote("Polk"), Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(friendlyDeviceName);
		if (matcher.find()) {
			return SpeakerEnums.SpeakerModel.POLK_OMNI;
		}
		pattern = Pattern.compile(Pattern.quote("MartinLogan"), Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(friendlyDeviceName);
		if (matcher.find()) {
			return SpeakerEnums.SpeakerModel.MARTIN_LOGAN;
		}
		pattern = Pattern.compile(Pattern.quote("Paradigm"), Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(friendlyDeviceName);
		if (matcher.find()) {
			return SpeakerEnums.SpeakerModel.PARADIGM;
		}
		pattern = Pattern.compile(Pattern.quote("Anthem"), Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(friendlyDeviceName);
		if (matcher.find()) {
			return SpeakerEnums.SpeakerModel.ANTHEM;
		}
		pattern = Pattern.compile(Pattern.quote("McIntosh"), Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(friendlyDeviceName);
		if (matcher.find()) {
			return SpeakerEnums.SpeakerModel.MCINTOSH;
		}
		pattern = Pattern.compile(Pattern.quote("Klipsch"), Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(friendlyDeviceName);
		if (matcher.find()) {
			return SpeakerEnums.SpeakerModel.KLIPSCH;
		}

		pattern = Pattern.compile(Pattern.quote("Dish"), Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(friendlyDeviceName);
		if (matcher.find()) {
			return SpeakerEnums.SpeakerModel.DISH;
		}
		pattern = Pattern.compile(Pattern.quote("Onkyo"), Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(friendlyDeviceName);
		if (matcher.find()) {
			return SpeakerEnums.SpeakerModel.ONKYO;
		}
		pattern = Pattern.compile(Pattern.quote("Pioneer"), Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(friendlyDeviceName);
		if (matcher.find()) {
			return SpeakerEnums.SpeakerModel.PIONEER;
		}
		pattern = Pattern.compile(Pattern.quote("Integra"), Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(friendlyDeviceName);
		if (matcher.find()) {
			return SpeakerEnums.SpeakerModel.INTEGRA;
		}
		// Both spellings are matched
		pattern = Pattern.compile(Pattern.quote("Thiel"), Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(friendlyDeviceName);
		if (matcher.find()) {
			return SpeakerEnums.SpeakerModel.THIEL;
		}
		pattern = Pattern.compile(Pattern.quote("Theil"), Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(friendlyDeviceName);
		if (matcher.find()) {
			return SpeakerEnums.SpeakerModel.THIEL;
		}
		pattern = Pattern.compile(Pattern.quote("Sonus Faber"), Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(friendlyDeviceName);
		if (matcher.find()) {
			return SpeakerEnums.SpeakerModel.SONUS_FABER;
		}
		pattern = Pattern.compile(Pattern.quote("SonusFaber"), Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(friendlyDeviceName);
		if (matcher.find()) {
			return SpeakerEnums.SpeakerModel.SONUS_FABER;
		}
		pattern = Pattern.compile(Pattern.quote("Rotel"), Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(friendlyDeviceName);
		if (matcher.find()) {
			return SpeakerEnums.SpeakerModel.ROTEL;
		}
		pattern = Pattern.compile(Pattern.quote("Arcam"), Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(friendlyDeviceName);
		if (matcher.find()) {
			return SpeakerEnums.SpeakerModel.ARCAM;
		}
		pattern = Pattern.compile(Pattern.quote("Ace"), Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(friendlyDeviceName);
		if (matcher.find()) {
			return SpeakerEnums.SpeakerModel.ACE;
		}

		return result;
	}

	/* MCU UPDATE FUNCTIONS BEGIN */
	public enum McuUpdateState {
		NONE,		// Do Nothing.
		UPDATE,		// Begin MCU Update.
	}

	/**
	 * Indicates whether or not the MCU update notifications should be displayed at this time.
	 *
	 * @param device the device to check
	 * @return true if any MCU inside the device is ready to be updated, else false.
	 */
	public boolean hasMcuUpdate(Device device) {
		return hasMcuUpdateForced(device, false);
	}
	/**
	 * The first revision table is consulted first, and the second only when the first finds
	 * nothing. ignoreUserPref true skips the notification preference check in both.
	 */
	public boolean hasMcuUpdateForced(Device device, boolean ignoreUserPref) {
		boolean result = isKlipschUpdateNeeded(device, ignoreUserPref);
		if (!result) {
			Pair<McuUpdateState, SpeakerEnums.SpeakerModel> soundUnitedResult = getSoundUnitedUpdateState(device, ignoreUserPref);
			if (soundUnitedResult.first != McuUpdateState.NONE) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Ignores the notification preference so the dialog can still name the brand. Null when
	 * neither table reports an update, and getMcuUpdateDialog then returns null.
	 */
	private SpeakerEnums.SpeakerModel getMcuBrand(Device device) {
		SpeakerEnums.SpeakerModel partner = null;

		if(isKlipschUpdateNeeded(device, true)){
			partner = SpeakerEnums.SpeakerModel.KLIPSCH;
		}
		else{
			Pair<McuUpdateState, SpeakerEnums.SpeakerModel> soundUnitedPair = getSoundUnitedUpdateState(device, true);
			if(soundUnitedPair.first != McuUpdateState.NONE)
				partner = soundUnitedPair.second;
		}
		return partner;
	}
	/* MCU UPDATE FUNCTIONS END */

	/* KLIPSCH BEGIN */
	private void readKlipschRevisionTable(Context context) {
		try
		{
			InputStream in = context.getAssets().open("KlipschProductRevisionTable.csv");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

			// The first line is the header
			String line = reader.readLine();
			AppLog.debug(LOG_TAG,"ApplicationSingleton - readKlipschMCUVersionFile: " + line);
			while (line != null ) {
		        // Read the next line
		        line = reader.readLine();
		        AppLog.debug(LOG_TAG,"ApplicationSingleton - readKlipschMCUVersionFile: " + line);

		        if (line != null) {
			        String productId;
			        int minorNumber = -1;
			        int majorNumber = -1;

			        int start = 0;
					int end = line.indexOf(",", start);
					productId = line.substring(start, end).toLowerCase();

					start = end + 1;
					end = line.indexOf(",", start);
					String minorNumberString = line.substring(start, end);
					try {
						minorNumber = Integer.parseInt(minorNumberString);
			        } catch (NumberFormatException nfe) {
			        	AppLog.logException(LOG_TAG,"ApplicationSingleton - parse error", nfe);
			        }

					start = end + 1;
					end = line.indexOf(",", start);
					String majorNumberString = line.substring(start, end);
					try {
						majorNumber = Integer.parseInt(majorNumberString);
			        } catch (NumberFormatException nfe) {
			        	AppLog.logException(LOG_TAG,"ApplicationSingleton - parse error", nfe);
			        }

					AppLog.debug(LOG_TAG,"ApplicationSingleton - readKlipschMCUVersionFile - productId: " + productId
							+ ", minorNumber: " + minorNumber
							+ ", majorNumber: " + majorNumber
							);
					mKlipschProductIdRevisionMap.put(productId, new Pair<Integer, Integer>(minorNumber, majorNumber));

		        }
		    }
			
			reader.close();
		    in.close();
		}
		catch (IOException e)
		{
			AppLog.logException(LOG_TAG,"IOException in readKlipschMCUVersionFile", e);
			AppLog.logThrowable(e);
		}
		
	}

	/**
	 * Returns false when the notification preference is off, unless ignoreUserPref is set, and
	 * also when isAmazonDevice() is true. Otherwise each composite member whose secondary id names
	 * this brand is compared with its table row, major first, then minor. Example: table (minor 5,
	 * major 2) with device [3, 2] gives true; [6, 2] or [0, 3] give false. A member lacking a
	 * two-element version or a table row is skipped.
	 */
	private boolean isKlipschUpdateNeeded(Device device, boolean ignoreUserPref){
		if(getBooleanPref("com.solrovia.playfi.preference.mcu_updater_notification_preference", true) || ignoreUserPref){
			if (!PlayFiController.getInstance().isAmazonDevice()) {
				Iterator<String> iterator = device.getCompositeIds().iterator();
				while(iterator.hasNext())
				{
					String uuid = iterator.next();
					String friendlyName = device.getSecondaryIdFor(uuid);
					SpeakerEnums.SpeakerModel partner = detectSpeakerBrand(friendlyName);

					if (partner == SpeakerEnums.SpeakerModel.KLIPSCH) {
						int[] mVers = PlayFiController.getInstance().getMcuVersion(uuid);
						if(mVers != null && mVers.length == 2){
							// Lower-cased to match the keys readKlipschRevisionTable stores. The
							// other table compares product ids with their case kept.
							String productId = device.getProductId(uuid).toLowerCase();
							Pair<Integer, Integer> riu_version = mKlipschProductIdRevisionMap.get(productId);
							if(riu_version != null){
								int mCurrentRevMinor = mVers[0];
								int mCurrentRevMajor = mVers[1];

								if(riu_version.second > mCurrentRevMajor){
									return true;
								}
								else if(riu_version.second == mCurrentRevMajor){
									if(riu_version.first > mCurrentRevMinor){
										return true;
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/* KLIPSCH END */

	/* SOUND UNITED BEGIN */
	private void readSoundUnitedRevisionTable(Context context) {
		try
		{
			InputStream in = context.getAssets().open("SoundUnitedProductRevisionTable.csv");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

			// The first line is the header
			String line = reader.readLine();
			AppLog.debug(LOG_TAG,"ApplicationSingleton - readSoundUnitedMCUVersionFile: " + line);
			while (line != null ) {
				// Read the next line
				line = reader.readLine();
				AppLog.debug(LOG_TAG,"ApplicationSingleton - readSoundUnitedMCUVersionFile: " + line);

				if (line != null) {
					String productId;
					int minorNumberInt = -1;
					int majorNumberMandatoryInt = -1;
					int majorNumberOptionalInt = -1;

					int start = 0;
					int end = line.indexOf(",", start);
					productId = line.substring(start, end);

					start = end + 1;
					end = line.indexOf(",", start);
					String minorNumber = line.substring(start, end);
					try {
						minorNumberInt = Integer.parseInt(minorNumber);
					} catch (NumberFormatException nfe) {
						AppLog.logException(LOG_TAG,"ApplicationSingleton - parse error", nfe);
					}

					start = end + 1;
					end = line.indexOf(",", start);
					String majorNumberMandatory = line.substring(start, end);
					try {
						majorNumberMandatoryInt = Integer.parseInt(majorNumberMandatory);
					} catch (NumberFormatException nfe) {
						AppLog.logException(LOG_TAG,"ApplicationSingleton - parse error", nfe);
					}

					start = end + 1;
					end = line.indexOf(",", start);
					String majorNumberOptional = line.substring(start, end);
					try {
						majorNumberOptionalInt = Integer.parseInt(majorNumberOptional);
					} catch (NumberFormatException nfe) {
						AppLog.logException(LOG_TAG,"ApplicationSingleton - parse error", nfe);
					}

					AppLog.debug(LOG_TAG,"ApplicationSingleton - productId: " + productId
							+ ", minorNumber: " + minorNumberInt
							+ ", majorNumberMandatory: " + majorNumberMandatoryInt
							+ ", majorNumberOptional: " + majorNumberOptionalInt
					);
					mSoundUnitedProductIdRevisionMap.put(productId + minorNumberInt + SOUND_UNITED_MCU_MANDATORY, majorNumberMandatoryInt);
					mSoundUnitedProductIdRevisionMap.put(productId + minorNumberInt + SOUND_UNITED_MCU_OPTIONAL, majorNumberOptionalInt);
					mSoundUnitedProductIds.add(productId);
				}
			}

			reader.close();
			in.close();
		}
		catch (IOException e)
		{
			AppLog.logException(LOG_TAG,"IOException in readSoundUnitedMCUVersionFile", e);
			AppLog.logThrowable(e);
		}

	}
	
	/**
	 * Returns (NONE, null) unless a member detected as one of the two brands below, with a
	 * two-element version, has a product id listed in the second table. Preference and device
	 * gating match isKlipschUpdateNeeded. The loop does not stop at a mandatory hit, so a later
	 * matching member can replace the brand in the returned pair.
	 */
	private Pair<McuUpdateState, SpeakerEnums.SpeakerModel> getSoundUnitedUpdateState(Device device, boolean ignoreUserPref){
		McuUpdateState mcuUpdateState = McuUpdateState.NONE;
		Pair<McuUpdateState,SpeakerEnums.SpeakerModel> updatePair = Pair.create(mcuUpdateState,null);
		if(getBooleanPref("com.solrovia.playfi.preference.mcu_updater_notification_preference", true) || ignoreUserPref){
			if(!PlayFiController.getInstance().isAmazonDevice()){
				Iterator<String> iterator = device.getCompositeIds().iterator();
				while(iterator.hasNext())
				{
					String uuid = iterator.next();
					String friendlyName = device.getSecondaryIdFor(uuid);
					SpeakerEnums.SpeakerModel partner = detectSpeakerBrand(friendlyName);

					if (partner == SpeakerEnums.SpeakerModel.DEFINITIVE || partner == SpeakerEnums.SpeakerModel.POLK_OMNI) {
						int[] mVers = PlayFiController.getInstance().getMcuVersion(uuid);
						if(mVers != null && mVers.length == 2){
							String productId = device.getProductId(uuid);
							if(mSoundUnitedProductIds.contains(productId)){
								int minorNumberHex = mVers[0];
								int mCurrentRevMajor = mVers[1];

								// A minor number below 0x80 means the device needs an update right away
								if(minorNumberHex < 128){
									mcuUpdateState = McuUpdateState.UPDATE;
									updatePair = Pair.create(mcuUpdateState,partner);
									return updatePair;
								}
								if(mSoundUnitedProductIdRevisionMap.keySet().size() > 0)
								{
									// The table row is looked up by the minor number with 128
									// removed. Example: raw minor 130 and id "P1" look up
									// "P12SOUND_UNITED_MCU_MANDATORY"; a stored 5 above the device
									// major 4 gives UPDATE. A missing row counts as -1, so it
									// never triggers an update.
									int minorNumberDecimal = minorNumberHex - 128;
									Integer soundUnitedMajorMandatoryNumber = mSoundUnitedProductIdRevisionMap.get(productId + minorNumberDecimal + SOUND_UNITED_MCU_MANDATORY);

									// Check to see is table.major_mandatory > device.major?
									if((soundUnitedMajorMandatoryNumber != null ? soundUnitedMajorMandatoryNumber : -1) > mCurrentRevMajor){
										mcuUpdateState = McuUpdateState.UPDATE;
										updatePair = Pair.create(mcuUpdateState,partner);
									}
								}
							}
						}
					}
				}
			}

		}
		return updatePair;
	}

	/**
	 * Returns null when getMcuBrand finds no update. For the two brands of the second table, the
	 * positive button opens the vendor app through launchExternalApp, which falls back to its
	 * store page. For the first table's brand it opens a web page with openUri.
	 */
	public AlertDialog getMcuUpdateDialog(final Activity activity, final Device mcuDevice, DialogInterface.OnClickListener laterListener){
		AlertDialog alertDialog = null;
		String url = null;
		final SpeakerEnums.SpeakerModel brand = getMcuBrand(mcuDevice);
		AppLog.info(LOG_TAG,"getMCUUpdateDialog - partner: " + brand);
		if (brand != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.Important_Update);
			switch (brand) {
				case DEFINITIVE:
					url = "com.soundunited.DefinitiveExtender";
					builder.setMessage(R.string.Definitive_MCU_Update_Message);
					builder.setIcon(R.drawable.mcu_updater_app_icon_definitive);
					break;
				case POLK_OMNI:
					url = "com.soundunited.PolkExtender";
					builder.setMessage(R.string.Polk_MCU_Update_Message);
					builder.setIcon(R.drawable.mcu_updater_app_icon_polk);
					break;
				case KLIPSCH:
					url = "http://www.speaker-firmware.example/firmware";
					builder.setMessage(R.string.Klipsch_MCU_Update_Message);
					builder.setIcon(R.drawable.mcu_updater_icon_klipsch);
					break;
				default: break;
			}
			// A null laterListener still gives a button; pressing it only dismisses the dialog.
			builder.setNegativeButton(R.string.Not_Now, laterListener);

			// Copied to a final local so the click listener can read it; the listener switches on
			// brand again to pick how to open it.
			final String finalUrl = url;
			builder.setPositiveButton(R.string.Launch, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (brand) {
						case DEFINITIVE:
						case POLK_OMNI:
							launchExternalApp(activity,finalUrl);
							break;
						case KLIPSCH:
							final Uri iconUri = Uri.parse(finalUrl);
							openUri(activity, iconUri);
							break;
					}
				}
			});

			alertDialog = builder.create();
		}
		return alertDialog;
	}
	/* SOUND UNITED END */

	public static boolean isMandatoryUpdate(Device device){
		boolean result = false;
		UpdateType updateType = UpdateManager.getInstance().getUpdateStatusFor(device);
		switch(updateType){
			case MANDATORY_UPDATE:
			case RECOVERY_UPDATE:
				result = true;
				break;
			default: break;
		}
		return result;
	}
	
	/**
	 * Asks Settings.System.canWrite only when the narrow version test below passes; on every other
	 * version it reports false.
	 */
	public static boolean isWriteSettingsNeeded(Context context){
		return isAndroid6Marshmallow() && !Settings.System.canWrite(context);
	}

	/**
	 * Requires API level 23 and a release string exactly "6.0", ignoring case, so a device
	 * reporting "6.0.1" gets false.
	 */
	public static boolean isAndroid6Marshmallow() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.M &&
				("6.0").equalsIgnoreCase(Build.VERSION.RELEASE);
	}

	/**
	 * A null device gives false; otherwise the flag must be exactly the string "1".
	 */
	public static boolean isFlaggedDevice(Device device) {
		return device != null && device.getFlag().equals("1");
	}

	/**
	 * Friendly names are compared whole and case-insensitively, not by substring. By operator
	 * precedence, a member named with the first literal is always incompatible, while the other
	 * three names are incompatible only when the product id lacks "_AVS". For example, one of
	 * those three with id "X_AVS" passes, and the first-named one with that id fails. The first
	 * incompatible member ends the loop, and a device with no members passes.
	 */
	public static boolean isAllCompatible(Device device){
		boolean isAllTcpCompatible = true;

		Iterator<String> iterator = device.getCompositeIds().iterator();
		while(iterator.hasNext())
		{
			String uuid = iterator.next();
			String friendlyName = device.getSecondaryIdFor(uuid);
			String productId = device.getProductId(uuid);
			// AVR Compatibility Check
			if ("Dish".equalsIgnoreCase(friendlyName)
					||
					("Onkyo".equalsIgnoreCase(friendlyName)
					|| "Pioneer".equalsIgnoreCase(friendlyName)
					|| "Integra".equalsIgnoreCase(friendlyName))
					&& !productId.contains("_AVS")) {
				isAllTcpCompatible = false;
				break;
			}
		}

		return isAllTcpCompatible;
	}

	/**
	 * True when any of zones 0 to 3 is paired, is not at STANDARD audio quality and contains the
	 * device. |= evaluates every zone even after a hit.
	 */
	public boolean hasAvailableZoneForDevice(Device device){
		boolean result = false;

		PlayFiController controller = PlayFiController.getInstance();
		PlayerManager playerManager = PlayerManager.getInstance();
		for(int zoneIndex = 0; zoneIndex < 4; zoneIndex++){
			SpeakerEnums.ZoneLayout zone = getZoneByIndex(zoneIndex);
			result |= controller.isPaired(zone) && playerManager.getAudioQuality(zone) != PlaybackConstants.AudioQuality.STANDARD && controller.isDeviceInZone(device, zone);
		}
		return result;
	}

	/**
	 * Applies the same pairing and quality test as hasAvailableZoneForDevice to one zone, without
	 * the device check.
	 */
	public static boolean isZonePlayingNonStandard(SpeakerEnums.ZoneLayout zone){
		PlayFiController controller = PlayFiController.getInstance();
		PlayerManager playerManager = PlayerManager.getInstance();

		return controller.isPaired(zone) && playerManager.getAudioQuality(zone) != PlaybackConstants.AudioQuality.STANDARD;
	}

	/**
	 * Returns true when the device's link state for the zone is anything other than
	 * AVAILABLE_TO_PAIR_OR_LINK and the device is not already in that zone.
	 */
	public static boolean isDeviceAvailableInZone(Device device, SpeakerEnums.ZoneLayout zone){

		PlayFiController controller = PlayFiController.getInstance();
		boolean availableToPair = controller.getLinkStateForDevices(device, zone) != SpeakerEnums.PairingState.AVAILABLE_TO_PAIR_OR_LINK;
		boolean isInZone = controller.isDeviceInZone(device, zone);

		boolean result = availableToPair && !isInZone;
		return result;
	}

	/**
	 * Matches the whole name only: one of three fixed prefixes, then exactly six hex digits in
	 * parentheses, such as a name ending " (0a1B2c)". Once a device has been renamed it no longer
	 * matches.
	 */
	public boolean isPlayFiDevice(Device device){
		return device.getName().matches("Play-Fi Device [(][A-F0-9a-f]{6}[)]")
				||
				device.getName().matches("Play-Fi Speaker [(][A-F0-9a-f]{6}[)]")
				||
				device.getName().matches("Play-Fi Receiver [(][A-F0-9a-f]{6}[)]");
	}

	/**
	 * True for the first non-null device that still has a default-style name, is not a connected
	 * speaker, and is AVAILABLE_TO_PAIR_OR_LINK for the active zone. An empty list gives false.
	 */
	public boolean hasUnpairedPlayFiDevice(List<Device> devices){
		for (Device device : devices) {
			if (device != null && isPlayFiDevice(device) && !isSpeakerDevice(device) && PlayFiController.getInstance().getLinkStateForDevices(device, getActiveZone()) == SpeakerEnums.PairingState.AVAILABLE_TO_PAIR_OR_LINK) {
				return true;
			}
		}
		return false;
	}

	public boolean isStartupComplete() {
		return mStartupComplete;
	}

	public void setStartupComplete(boolean startupComplete) {
		this.mStartupComplete = startupComplete;
	}

	public void setDisconnecting(boolean disconnecting) {
		this.mDisconnecting = disconnecting;
	}
	
	public String getZoneName(int band) {
		if (band < 0 || band >= mZoneName.length) {
			return null;
		}
		return mZoneName[band];
	}
	
	public void setZoneName(String zoneName, int band) {
		if (band < 0 || band >= mZoneName.length) {
			return;
		}
		this.mZoneName[band] = zoneName;
	}

	public boolean isSearchOnStartup() {
		return mSearchForNotSetupDevicesOnStartup;
	}

	/**
	 * Writes the field and the preference together, and needs init() for the preferences file.
	 */
	public void setSearchOnStartup(boolean searchOnStartup) {
		this.mSearchForNotSetupDevicesOnStartup = searchOnStartup;
		SharedPreferences preferences = mContext.getSharedPreferences("com.polk.playfi.applicationpreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("SearchForNotSetupDevicesOnStartup", mSearchForNotSetupDevicesOnStartup);
		editor.apply();
	}

	/**
	 * The put helpers write with apply(), which updates the in-memory copy at once, so a following
	 * get sees the value; the disk write happens later.
	 */
	public void putBooleanPref(String key, boolean value) {
		SharedPreferences preferences = mContext.getSharedPreferences("com.polk.playfi.applicationpreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	/**
	 * Only the one key below is logged, together with mContext. A null mContext throws here, so
	 * the MCU checks that call this also need init().
	 */
	public boolean getBooleanPref(String key, boolean defaultValue) {

		if(key.equals("com.solrovia.playfi.preference.NAG_SCREEN_DISPLAY_COMPLETE")) {
			AppLog.debug(LOG_TAG, "ApplicationSingleton - getBooleanPreference - key " + key + ", defaultValue: " + defaultValue + ", mContext: " + mContext);
		}

		SharedPreferences preferences = mContext.getSharedPreferences("com.polk.playfi.applicationpreferences", Context.MODE_PRIVATE);
		return preferences.getBoolean(key, defaultValue);
	}
	
	public void putIntPref(String key, int value) {
		SharedPreferences preferences = mContext.getSharedPreferences("com.polk.playfi.applicationpreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public int getIntPref(String key, int defaultValue) {
		SharedPreferences preferences = mContext.getSharedPreferences("com.polk.playfi.applicationpreferences", Context.MODE_PRIVATE);
		return preferences.getInt(key, defaultValue);
	}

	public void putStringPref(String key, String value) {
		SharedPreferences preferences = mContext.getSharedPreferences("com.polk.playfi.applicationpreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.apply();
	}

	public String getStringPref(String key, String defaultValue) {
		SharedPreferences preferences = mContext.getSharedPreferences("com.polk.playfi.applicationpreferences", Context.MODE_PRIVATE);
		return preferences.getString(key, defaultValue);
	}

	public void removePref(String key) {
		SharedPreferences preferences = mContext.getSharedPreferences("com.polk.playfi.applicationpreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);
		editor.apply();
	}

	public AccessPoint getSelectedDevice() {
		return mSelectedDevice;
	}

	/**
	 * Leaving manual mode first drops the pending security/ssid pair, then the scanned device is
	 * stored.
	 */
	public void setSelectedDevice(AccessPoint selectedDevice) {
		setDeviceSelectionMode(false);
		this.mSelectedDevice = selectedDevice;
	}

	/**
	 * The list is reused and always holds [security, ssid] in that order.
	 */
	public void setPendingDeviceInfo(String security, String ssid) {
		setDeviceSelectionMode(true);
		if (mPendingDeviceInfo == null) {
			mPendingDeviceInfo = new ArrayList<String>();
		} else {
			mPendingDeviceInfo.clear();
		}
		mPendingDeviceInfo.add(security);
		mPendingDeviceInfo.add(ssid);
	}

	public List<String> getPendingDeviceInfo() {
		return mPendingDeviceInfo;
	}
	
	public boolean isDeviceSelectionMode() {
		return mSelectedManually;
	}

	// Manual selection keeps the pending info, otherwise the selected device is kept
	private void setDeviceSelectionMode(boolean selectedManually) {
		if (selectedManually) {
			mSelectedManually = true;
			mSelectedDevice = null;
		} else {
			mSelectedManually = false;
			mPendingDeviceInfo = null;
		}
	}

	/**
	 * Held only in memory and cleared by cleanup().
	 */
	public String getNetworkPassword() {
		return mNetworkPassword;
	}

	public void setNetworkPassword(String networkPassword) {
		this.mNetworkPassword = networkPassword;
	}

	/**
	 * Returns the first device whose isSelected() is true, or null for an empty list or when none
	 * is selected.
	 */
	public AccessPoint findSelectedDevice(List<AccessPoint> scannedDevices) {
		AccessPoint result = null;
		for (int i = 0; i < scannedDevices.size(); ++i) {
			if (scannedDevices.get(i).isSelected() == true) {
				result = scannedDevices.get(i);
				break;
			}
		}
		return result;
	}
	
	public boolean isSettingUp() {
		return mbIsSettingUp;
	}

	public void setSettingUp(boolean isSettingUp) {
		this.mbIsSettingUp = isSettingUp;
	}

	/**
	 * authType is matched by substring in the order WPA, WEP, NONE, so "WPA2-PSK" takes the WPA
	 * rules. WPA needs 8 to 63 characters, all encodable in ISO-8859-1. For WEP, lengths 10 or 26
	 * must be hex and lengths 5 or 13 must be Latin-1, so "12345abcde" is valid and "12345abcdg"
	 * is not. Other types give false, and a null argument throws.
	 */
	public synchronized boolean isValidWifiPassword(String authType, String password) {
		if (authType.contains("WPA")) {
			int length = password.length();
			if (length < 8 || length > 63) {
				return false;
			}
			return isLatin1(password);
		} else if (authType.contains("WEP")) {
			// 10/26 hex digits or 5/13 characters
			switch(password.length()) {
			case 10:
			case 26:
				return isHexString(password);
			case 5:
			case 13:
				return isLatin1(password);
			default:
				return false;
			}
		} else if (authType.contains("NONE")) {
			return true;
		}
		return false;
	}

	private synchronized boolean isLatin1(String value) {
		return Charset.forName("ISO-8859-1").newEncoder().canEncode(value);
	}
	/**
	 * Upper-casing first lets 'a' to 'f' pass. An empty string returns true, though the WEP length
	 * rules never pass one here.
	 */
	private synchronized boolean isHexString(String value) {
       value = value.toUpperCase();
       String legalChars = "0123456789ABCDEF";
       for (int i = 0 ; i < value.length() ; i++) {
           if (legalChars.indexOf((value.charAt(i))) < 0) {
        	   return false;
           }
       }

       return true;
	}

	/**
	 * Only available devices count. Example: one available dual-band and one available single-band
	 * device give MIXED_BAND, while a list of only unavailable devices, or an empty list, gives
	 * UNKNOWN. The result is returned, not stored; setBandType stores it.
	 */
	public BandType detectBandType(List<SetupDevice> setupDevices) {
		BandType type = BandType.UNKNOWN;
		boolean atLeastOneSingle = false;
    	boolean atLeastOneDual = false;
		for (int i = 0; i < setupDevices.size(); ++i) {
       		SetupDevice device = setupDevices.get(i);
       		if(device.isAvailable() && device.isDualBand()) {
       			atLeastOneDual = true;
       		} else if (device.isAvailable()) {
       			atLeastOneSingle = true;
       		}
       	}

		if (atLeastOneSingle && !atLeastOneDual) {
			type = BandType.SINGLE_BAND;
		} else if (!atLeastOneSingle && atLeastOneDual){
			type = BandType.DUAL_BAND;
		} else if (atLeastOneSingle && atLeastOneDual) {
			type = BandType.MIXED_BAND;
		}
		return type;
	}

	public BandType getBandType() {
		return mBandType;
	}

	public void setBandType(BandType bandType) {
		mBandType = bandType;
	}

	public boolean isSetupCompleted() {
		return mbIsSetupCompleted;
	}

	public synchronized void setSetupCompleted(boolean isSetupCompleted) {
		this.mbIsSetupCompleted = isSetupCompleted;
	}

	/**
	 * Removes one pair of surrounding double quotes on API 17 and later, for example "\"HomeNet\""
	 * becomes "HomeNet". Older versions, null and unquoted input are returned as given.
	 */
	public String stripQuotes(String input) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && input != null && input.startsWith("\"") && input.endsWith("\"")){
			return input.substring(1, input.length() - 1) ;
		}
		else
			return input;
	}


	/**
	 * The array is built once and shared by every field that uses it; the filters keep no state.
	 * The first filter caps the length at 40 characters. The second returns "" (drop) for empty
	 * source and for a space entered at position 0 with nothing selected, and null (accept)
	 * otherwise. So a leading space in an empty field is dropped, while "a b" is accepted.
	 */
	public InputFilter[] getNameInputFilters() {
		if (mZoneNameInputFilters == null) {
			mZoneNameInputFilters = new InputFilter[2];
			mZoneNameInputFilters[0] = new InputFilter.LengthFilter(40);
			mZoneNameInputFilters[1] = new InputFilter() {

				@Override
				public CharSequence filter(CharSequence source, int start, int end,
						Spanned dest, int dstart, int dend) {
					if (source == null || source.length() <= 0) {
						return "";
					}
					// No leading whitespace
					if (dstart == dend && dstart == 0 && Character.isSpaceChar(source.charAt(dstart))) {
						return "";
					}
					return null;
				}
			};
		}

		return mZoneNameInputFilters;
	}
	/**
	 * Same rules as getNameInputFilters, with a 32-character cap.
	 */
	public InputFilter[] getShortNameInputFilters() {
		if (mShortNameInputFilters == null) {
			mShortNameInputFilters = new InputFilter[2];
			mShortNameInputFilters[0] = new InputFilter.LengthFilter(32);
			mShortNameInputFilters[1] = new InputFilter() {

				@Override
				public CharSequence filter(CharSequence source, int start, int end,
										   Spanned dest, int dstart, int dend) {
					if (source == null || source.length() <= 0) {
						return "";
					}
					// No leading whitespace
					if (dstart == dend && dstart == 0 && Character.isSpaceChar(source.charAt(dstart))) {
						return "";
					}
					return null;
				}
			};
		}

		return mShortNameInputFilters;
	}

	public AlertDialog getDefaultUpdateRequiredDialog(Context context, DialogInterface.OnClickListener clickListener, DialogInterface.OnClickListener negativeClickListener){
		return getUpdateRequiredDialog(context,UpdateType.MANDATORY_UPDATE,false, clickListener,null, negativeClickListener);
	}

	/**
	 * The key listener consumes the first press of the search key; other keys, and repeats, pass
	 * through. The Connect button appears only when requested and the type is none of
	 * MANDATORY_UPDATE, NO_LONGER_SUPPORTED or RECOVERY_UPDATE, so getDefaultUpdateRequiredDialog
	 * never shows it.
	 */
	public AlertDialog getUpdateRequiredDialog(Context context, UpdateType updateType, boolean showManualConnectOption, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener neutralClickListener, DialogInterface.OnClickListener negativeClickListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.warning_icon_yellow);
		builder.setTitle(R.string.Update_Required);
		builder.setMessage(R.string.Update_Required_Verbose);
		builder.setCancelable(true);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
			}
		});

		if(showManualConnectOption && updateType != UpdateType.MANDATORY_UPDATE && updateType != UpdateType.NO_LONGER_SUPPORTED && updateType != UpdateType.RECOVERY_UPDATE){
			builder.setNeutralButton(R.string.Connect, neutralClickListener);
		}
		builder.setNegativeButton(android.R.string.cancel, negativeClickListener);
		builder.setPositiveButton(R.string.Update, positiveClickListener);

		return builder.create();
	}

	/**
	 * True for RECOVERY_UPDATE, MANDATORY_UPDATE and NO_LONGER_SUPPORTED, or when isUpdatePending
	 * finds UPDATE. Plain Device instances can only pass through the status check.
	 */
	public static boolean requiresUpdate(Device device){
		UpdateType updateType = UpdateManager.getInstance().getUpdateStatusFor(device);
		return updateType == UpdateType.RECOVERY_UPDATE ||
				updateType == UpdateType.MANDATORY_UPDATE ||
				updateType == UpdateType.NO_LONGER_SUPPORTED ||
				isUpdatePending(device);
    }

    public static boolean isUpdatePending(Device device) {
        boolean isUpdatePending = false;
        if(device instanceof RearInfo){
            UpdateAvailability updateAvailability = UpdateManager.getInstance().getUpdateAvailability((RearInfo)device);
			isUpdatePending = updateAvailability == UpdateAvailability.UPDATE;
        }
        return isUpdatePending;
    }

    /**
     * Returns the first index whose zone is paired and contains the device, else -1; a null device
     * also gives -1.
     */
    public int getZoneIndexForDevice(Device device){
		if(device != null){
			for(int index = 0; index < 6; index++){
				if(PlayFiController.getInstance().isPaired(getZoneByIndex(index))
						&&
						PlayFiController.getInstance().isDeviceInZone(device,getZoneByIndex(index))
						){
					return index;
				}
			}
		}
		return -1;
	}

	public static boolean openUri(Context context, Uri uri) {
		return openUriWithFlags(context, uri, -1);
	}
	/**
	 * -1 keeps the intent's default flags. A missing handler or a SecurityException shows a toast
	 * through the application context and returns false; true only means startActivity did not
	 * throw.
	 */
	public static boolean openUriWithFlags(Context context, Uri uri, int intentFlags) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if(intentFlags != -1) {
            intent.setFlags(intentFlags);
        }
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException | SecurityException anfe) {
			AppLog.logException(LOG_TAG,"ApplicationSingleton - Browser not found!! Browser possibly disabled!", anfe);
			Toast.makeText(context.getApplicationContext(), R.string.Browser_Disabled_Message, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	private static void launchAppStore(Context context, String packageName) {
		launchAppStoreOrBrowser(context, packageName, -1, false);
	}

	// Opens the app store page of a package, falling back to the browser if requested
	public static void launchAppStoreOrBrowser(Context context, String packageName, int intentFlags, boolean show_browser) {
		// The store URI scheme is chosen by isAmazonDevice(), and only ActivityNotFoundException
		// is caught. With show_browser set, the matching store web page opens with the same flags;
		// without it, an error toast is shown.
		boolean amazon = PlayFiController.getInstance().isAmazonDevice();
		Intent appIntent = new Intent(Intent.ACTION_VIEW);
        if(intentFlags != -1) {
            appIntent.setFlags(intentFlags);
		}
		if (amazon) {
			appIntent.setData(Uri.parse("amzn://apps/android" + "?p=" + packageName));
		} else {
			appIntent.setData(Uri.parse("market://details" + "?id=" + packageName));
		}

		try {
			context.startActivity(appIntent);
		} catch (android.content.ActivityNotFoundException anfe) {
			AppLog.error(LOG_TAG,"launchAppStoreOrBrowser - exception on startActivity. Store may be missing from device!");
			if(show_browser) {
				final Uri iconUri = amazon ?
						Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName)
						:
						Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
				openUriWithFlags(context, iconUri, intentFlags);
			}
			else{
				Toast toast = Toast.makeText(context.getApplicationContext(), R.string.Amazon_Error, Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/**
	 * Starts the package's launch intent when the package manager provides one and returns true.
	 * Otherwise it opens the package's store page and returns false, and null arguments are logged
	 * and also return false.
	 */
	public static boolean launchExternalApp(Context context, String packageName){
		boolean hasResolvedIntent = false;
		if(context != null && packageName != null){
			PackageManager packageManager = context.getPackageManager();
			Intent intent = packageManager.getLaunchIntentForPackage(packageName);
			if(intent != null){
				hasResolvedIntent = true;
				context.startActivity(intent);
			}
			else {
				launchAppStore(context,packageName);
			}
		}
		else{
			AppLog.error(LOG_TAG,"ApplicationSingleton - launchExternalApp - parameter was null!! context: " + context + ", packageName: " + packageName);
		}
		return hasResolvedIntent;
	}

	public static void launchSpotify(Context context) {
		launchExternalApp(context, "com.spotify.music");
	}

	/**
	 * Starts an implicit intent with a fixed action string; when no activity handles it, the
	 * exception is logged.
	 */
	public boolean launchPlayFiDriver(Activity activity){
		Intent intent = new Intent();
		intent.setAction("com.solrovia.playfidriver.MainActivity");
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			AppLog.logException(LOG_TAG, "launchPlayFiDriver - driver app not found", anfe);
		}
		return false;
	}

	/**
	 * True when either the GPS or the network provider is on. Needs init(); a missing
	 * LocationManager gives false.
	 */
	public boolean isLocationEnabled() {
		boolean returnValue = false;
		LocationManager locationManager  = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {

			//Check network and/or GPS enabled using LocationManager instance .
			boolean bIsGPSEnabled    = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean bIsNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			AppLog.debug(LOG_TAG, "isLocationEnabled - bIsGPSEnabled: " + bIsGPSEnabled + ", bIsNetworkEnabled: " + bIsNetworkEnabled);

			if(bIsNetworkEnabled || bIsGPSEnabled) {
				returnValue = true;
			}
		}
		return returnValue;
	}

	// Used to combine Drawables side by side into a single Drawable, vertically centered
	public BitmapDrawable combineImages(Resources resources, int firstResourceId, int secondResourceId) 
	{
	    Bitmap bitmap = null; 

	    Bitmap first = BitmapFactory.decodeResource(resources, firstResourceId);
	    Bitmap second = BitmapFactory.decodeResource(resources, secondResourceId);

	    // The height is the taller of the two images, and the shorter one is offset to center it.
	    // Example: first 40x20 and second 30x50 give a 70x50 bitmap, with the first drawn at (0,
	    // 15) and the second at (40, 0).
	    int height = first.getHeight();
	    int firstTop = 0;
	    int secondTop = 0;
	    if (height < second.getHeight()){ 
	    	height = second.getHeight();
	    	firstTop = height / 2 - first.getHeight() / 2;
	    } else if (height > second.getHeight()) { 
	    	secondTop = height / 2 - second.getHeight() / 2;
	    } 

	    bitmap = Bitmap.createBitmap(first.getWidth() + second.getWidth(), height, Bitmap.Config.ARGB_8888); 
	    Canvas canvas = new Canvas(bitmap); 
	    canvas.drawBitmap(first, 0f, firstTop, null); 
	    canvas.drawBitmap(second, first.getWidth(), secondTop, null); 

	    return new BitmapDrawable(resources, bitmap); 
	} 

	private boolean mPlaybackLaunchFlagged;
	public void setPlaybackLaunchFlag(boolean flag) {
		mPlaybackLaunchFlagged = flag;
	}
	
	/**
	 * SPOTIFY has no case and gives null, which makes createServiceIntent return null for it.
	 * GOOGLEPLAY maps to its login activity, while launchNowPlayingWithTransition starts a
	 * different activity for that source.
	 */
	public Class<? extends Activity> getActivityClass(ServiceType serviceType) {
		Class<? extends Activity> activityClass = null;
		switch(serviceType){
		 case AMAZON: 			activityClass = AmazonActivity.class; break;
		 case BEATS:			activityClass = BeatsMusicActivity.class; break;
		 case DEEZER: 			activityClass = DeezerActivity.class; break;
		 case DROPBOX: 			activityClass = DropboxActivity.class; break;
		 case GOOGLEPLAY:		activityClass = GooglePlayLoginFragmentActivity.class; break;
		 case IHEARTRADIO: 		activityClass = IHeartRadioActivity.class; break;
		 case JUKE: 			activityClass = JukeActivity.class; break;
		 case VTUNER: 			activityClass = VtunerActivity.class; break;
		 case KKBOX:			activityClass = KKBoxActivity.class; break;
		 case DLNA: 			activityClass = DlnaMainActivity.class; break;
		 case MUSIC: 			activityClass = MediaBrowserActivity.class; break;
		 case PANDORA: 			activityClass = PandoraActivity.class; break;
		 case QOBUZ: 			activityClass = QobuzActivity.class; break;
         case QQMUSIC: 			activityClass = QQMusicActivity.class; break;
		 case RHAPSODY: 		activityClass = RhapsodyActivity.class; break;
		 case SIRIUSXM: 		activityClass = SiriusXmActivity.class; break;
		 case TIDAL: 			activityClass = TidalActivity.class; break;
		 case TUNEIN: 			activityClass = TuneInActivity.class; break;
		 default: break;
		}
		
		return activityClass;
	}

	/**
	 * Returns plain name strings, not classes. Unlike getActivityClass it has a SPOTIFY entry, so
	 * the two switches differ for that value.
	 */
	public String getActivityClassName(ServiceType serviceType) {
		String activityClassName = null;
		switch(serviceType){
		 case AMAZON: 			activityClassName = "AmazonActivity.class"; break;
		 case BEATS:			activityClassName = "BeatsMusicActivity.class"; break;
		 case DEEZER: 			activityClassName = "DeezerActivity.class"; break;
		 case DROPBOX: 			activityClassName = "DropboxActivity.class"; break;
		 case GOOGLEPLAY:		activityClassName = "GooglePlayLoginFragmentActivity.class"; break;
		 case IHEARTRADIO: 		activityClassName = "IHeartRadioActivity.class"; break;
		 case JUKE: 			activityClassName = "JukeActivity.class"; break;
		 case VTUNER: 			activityClassName = "VtunerActivity.class"; break;
		 case KKBOX:			activityClassName = "KKBoxActivity.class"; break;
		 case DLNA: 			activityClassName = "DlnaMainActivity.class"; break;
		 case MUSIC: 			activityClassName = "MediaBrowserActivity.class"; break;
		 case PANDORA: 			activityClassName = "PandoraActivity.class"; break;
		 case QOBUZ: 			activityClassName = "QobuzActivity.class"; break;
         case QQMUSIC: 			activityClassName = "QQMusicActivity.class"; break;
		 case RHAPSODY: 		activityClassName = "RhapsodyActivity.class"; break;
		 case SIRIUSXM: 		activityClassName = "SiriusXmActivity.class"; break;
         case SPOTIFY: 			activityClassName = "SpotifyActivity.class"; break;
		 case TIDAL: 			activityClassName = "TidalActivity.class"; break;
		 case TUNEIN: 			activityClassName = "TuneInActivity.class"; break;
		 default: break;
		}
		
		return activityClassName;
	}
	
	/**
	 * SINGLE_TOP with CLEAR_TOP brings back an existing instance of the activity and finishes the
	 * activities above it, instead of stacking a new copy. Null when getActivityClass has no
	 * class.
	 */
	public Intent createServiceIntent(Context context, ServiceType serviceEnum) {
		
		Intent intent = null;
		
		Class<? extends Activity> activityClass = getActivityClass(serviceEnum);
		if(activityClass != null) {
			intent = new Intent(context, activityClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		return intent;
	}

	/**
	 * The AtomicBoolean serves as a second return value. Service sources get a bundle with the
	 * launched_externally extra and set it true. GOOGLE_PLAY_MEDIA gets a bundle with a false
	 * start-new-track extra and leaves it false. NO_MEDIA, external, SPOTIFY_MEDIA and unlisted
	 * sources give null, which makes the caller do nothing.
	 */
	private Bundle buildLaunchBundle(PlayerTypes.MusicService musicService, AtomicBoolean bIsExternalLaunch){
		Bundle bundle = null;

		// Build a launch Bundle for ExternalLaunch
		bIsExternalLaunch.set(false);

		switch(musicService) {
			// Music Service
			case VTUNER_RADIO:
			case TUNEIN_STATION:
			case LOCAL_MEDIA:
			case DLNA_MEDIA:
			case VTUNER_PODCAST:
			case VTUNER_AUTOMATED_TEST:
			case AMAZON_TRACK:
			case AMAZON_RADIO:
			case BEATS_MEDIA:
			case DEEZER_TRACK:
			case DEEZER_ARTIST:
			case DEEZER_RADIO:
			case DEEZER_USER:
			case DROPBOX_MEDIA:
			case IHEARTRADIO_CUSTOM_RADIO:
			case IHEARTRADIO_CUSTOM_TALK:
			case IHEARTRADIO_LIVE_RADIO:
            case IHEARTRADIO_PLAYLIST:
            case KKBOX_MEDIA:
			case PANDORA_MEDIA:
			case QOBUZ_TRACK:
            case QQMUSIC_MEDIA:
			case RHAPSODY_RADIO:
			case RHAPSODY_TRACK:
			case SIRIUSXM_RADIO:
			case SIRIUSXM_EPISODE:
			case TIDAL_MEDIA:
			case JUKE_RADIO:
			case JUKE_TRACK:
			case TUNEIN_PODCAST:
				// Navigate Directly into NowPlaying Activity
				bundle = new Bundle();
				bundle.putBoolean("com.solrovia.playfi.extra.launched_externally", true);
				bIsExternalLaunch.set(true);
				break;

			case GOOGLE_PLAY_MEDIA:
				bundle = new Bundle();
				bundle.putBoolean("navigatedToNowPlayingStartNewTrack",false);
				break;

			case EXTERNAL_STREAMING_MEDIA:
			case NO_MEDIA:
			case SPOTIFY_MEDIA:
				break;

			default:
				break;
		}

		return bundle;
	}
	
	void launchNowPlaying(Activity activity, PlayerTypes.MusicService musicService) {
		launchNowPlayingWithTransition(activity, musicService, ActivityLauncher.TransitionType.ZOOM_IN);
	}

	/**
	 * Traced: DEEZER_TRACK builds an external bundle, maps to DEEZER and starts its activity with
	 * that bundle. GOOGLE_PLAY_MEDIA is not external, so its now-playing activity starts with a
	 * default bundle and the built one goes unused. TUNEIN sources map to TUNEIN, which has an
	 * activity class, so they launch although that module sits in the disabled table.
	 */
	void launchNowPlayingWithTransition(Activity activity, PlayerTypes.MusicService musicService, ActivityLauncher.TransitionType transitionType) {

		AtomicBoolean bIsExternalLaunch = new AtomicBoolean(false);
		Bundle bundle = buildLaunchBundle(musicService,bIsExternalLaunch);

		// Launch only if a Bundle exists
		if(bundle != null) {
			ServiceType serviceEnum = getServiceType(musicService);
			Class<? extends Activity> activityClass = (serviceEnum != null) ? getActivityClass(serviceEnum) : null;

			AppLog.warn(LOG_TAG, "ApplicationSingleton - launchMusicServiceActivityNowPlaying - audioContentSourceEnum: " + musicService + ", serviceEnum: " + serviceEnum + ", activityClass: " + activityClass);
			if (activityClass != null) {
				if (bIsExternalLaunch.get() == true) {
					ActivityLauncher.startActivityWithTransition(activity, activityClass, transitionType, bundle);
				} else {
					Class<? extends Activity> equivalentActivityClass = null;
					switch(musicService) {
						case GOOGLE_PLAY_MEDIA: 		equivalentActivityClass = GooglePlayMusicNowPlayingActivity.class; break;
						default: break;
					}

					if (equivalentActivityClass != null) {
						ActivityLauncher.startActivityWithDefaultBundle(activity, equivalentActivityClass, transitionType);
					}
				}
			}
		}
	}

	/**
	 * Every manager receives the application context rather than the one passed in. The controller
	 * is configured and given this instance as its callback before discovery starts. The web
	 * server is started before art, icons and the setup sound are copied and registered.
	 * PlayerManager gets only the enabled modules' channels, and inactive decides whether
	 * QueueManager is initialized here. Needs init() first.
	 */
	void reinitializeSDK3(PlayFiController controller, PlayerManager playerManager, UpdateManager updateManager, DeviceManager deviceManager, Context context, boolean inactive) {

		Context appContext = context.getApplicationContext();

		controller.initialize(appContext, playerManager.getControllerCallback(), true, R.string.Please_Wait_Attempting_to_reconnect, R.string.Take_Control_End_Message, R.string.Mini_jack_plugged_into);
		controller.addDiscoveryListener(updateManager.getController());
		// The external source option is re-read from preferences on each call, defaulting to on.
		controller.setExternalSourceModuleEnabled(getBooleanPref("com.solrovia.playfi.preference.external_source_module_preference", true));
		controller.setAutoReconnectEnabled(true);
		controller.setTakeControlEnabled(true);
		controller.setMiniJackAlertEnabled(false);
		controller.setMultiZoneEnabled(true);
		controller.setAutoUpdateFlag(true);
		controller.setCallback(ApplicationSingleton.getInstance());

		deviceManager.initialize(appContext);

		// Configure UpdateManager
		updateManager.startUpdate(appContext,
				context.getPackageName(),
				R.layout.generic_layout_notification_timeout,
				R.layout.generic_layout_notification_kindle_timeout,
				R.id.timeoutTextView,
				R.string.Update_In_Progress,
				R.drawable.notification_icon,
				MainMenuActivity.class
		);

		// Configure WebServer
		WebServerManager webServerManager = WebServerManager.getInstance();
		webServerManager.start(appContext);
		startHostingDefaultArt();
		startHostingServiceIcons();
		loadSetupDoneSound();

		// Configure / Start the Controller 
		AppLog.debug(LOG_TAG, "ApplicationSingleton - reinitializeSDK() - startSearchingForPlayFiDevices()");
		controller.startSearchingForPlayFiDevices();

		playerManager.initialize(appContext, mMusicServiceCapabilities);
		playerManager.configure(-1, -1, -1, R.layout.generic_layout_notification_timeout,
				R.layout.generic_layout_notification_kindle_timeout, -1, -1, -1, R.drawable.notification_icon, -1, -1,
				-1, R.id.timeoutTextView, R.string.Track_Playback_Timeout, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, MainMenuActivity.class);
		// iHeartRadio notification theming
		playerManager.setConfiguration(391805,
				new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64",
				R.drawable.iheartradio_default_station_art,
				R.color.iheartradio_notification_album_art_bg,
				R.drawable.iheartradio_now_playing_scan,
				R.drawable.iheartradio_now_playing_scan_disabled,
				R.drawable.iheartradio_now_playing_stop,
				R.drawable.notification_big_btn_play,
				R.drawable.window_shade_button_iheart_scan,
				R.drawable.window_shade_button_iheart_scan_unavailable,
				R.drawable.window_shade_button_iheart_stop,
				R.drawable.window_shade_button_play});
		// Generic notification theming
		playerManager.setConfiguration(391814,
				new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", R.drawable.notification_icon,
				R.drawable.generic_noskin_now_playing_art, mDefaultArtIdMap,
				R.color.iheartradio_notification_album_art_bg,
				R.color.pandora_now_playing_info_header_background_color,
				R.drawable.ic_notification_close, R.drawable.ic_notification_forward,
				R.drawable.ic_notification_forward_disabled,
				R.drawable.ic_notification_pandora_thumbs_down_disabled,
				R.drawable.ic_notification_pandora_thumbs_down_off,
				R.drawable.ic_notification_pandora_thumbs_down_on,
				R.drawable.ic_notification_pandora_thumbs_up_disabled,
				R.drawable.ic_notification_pandora_thumbs_up_off,
				R.drawable.ic_notification_pandora_thumbs_up_on,
				R.drawable.ic_notification_pause,
				R.drawable.ic_notification_pause_disabled,
				R.drawable.ic_notification_play,
				R.drawable.ic_notification_play_disabled,
				R.drawable.ic_notification_previous,
				R.drawable.ic_notification_previous_disabled,
				R.drawable.ic_notification_scan,
				R.drawable.ic_notification_scan_disabled,
				R.drawable.ic_notification_stop,
				R.drawable.ic_notification_stop_disabled,
				R.drawable.ic_notification_thumbs_down_disabled,
				R.drawable.ic_notification_thumbs_down_off,
				R.drawable.ic_notification_thumbs_down_on,
				R.drawable.ic_notification_thumbs_up_disabled,
				R.drawable.ic_notification_thumbs_up_off,
				R.drawable.ic_notification_thumbs_up_on,
				R.drawable.ic_notification_skip_forward_30,
				R.drawable.ic_notification_skip_forward_30_disabled,
				R.drawable.ic_notification_skip_back_10,
				R.drawable.ic_notification_skip_back_10_disabled});

		// setReady(true) comes after initialize, configure and both setConfiguration calls. The
		// second array includes mDefaultArtIdMap, the same table getDefaultArtResId reads.
		playerManager.setReady(true);
		playerManager.setAudioPrompts(true, 500L);

		if(inactive) {

			QueueManager queueManager = QueueManager.getInstance();

			queueManager.init(appContext);
		}

	}

	// Brings a task started with FLAG_ACTIVITY_REORDER_TO_FRONT to the front on API 19-23 and applies the requested transition
	static void handleTransition(Activity activity, Intent intent) {
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M
				&& !activity.isTaskRoot()) {
			((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).moveTaskToFront(activity.getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
		}
		// The transition comes from the extra as a serialized TransitionType, and nothing is
		// applied when it is absent. The task move above also requires that this activity is not
		// the task root.
		ActivityLauncher.TransitionType transitionType = (ActivityLauncher.TransitionType) intent.getSerializableExtra("com.solrovia.playfi.extra_transition_type");
		if (transitionType != null) {
			ActivityLauncher.applyTransition(activity, transitionType);
		}
	}

	/**
	 * Clears ids 101 to 110 only, so an id outside that range marked by markToolTipShown stays
	 * shown. isToolTipShown defaults to false for an id never written.
	 */
	public void resetToolTips() {
		for (int id = 101; id <= 110; ++id) {
			putBooleanPref("com.solrovia.playfi.ToolTip-" + id, false);
		}
	}

	public void markToolTipShown(int id) {
		putBooleanPref("com.solrovia.playfi.ToolTip-" + id, true);
	}

	public boolean isToolTipShown(int id) {
		return getBooleanPref("com.solrovia.playfi.ToolTip-" + id, false);
	}

	/**
	 * The active zone lives in PlayFiController and this class keeps no copy; the index helpers
	 * below translate through the controller as well.
	 */
	public SpeakerEnums.ZoneLayout getActiveZone(){
		return PlayFiController.getInstance().getZone();
	}

	public void setActiveZone(SpeakerEnums.ZoneLayout zone){
		PlayFiController.getInstance().setZone(zone);
	}

	public int getActiveZoneIndex(){
		return getZoneIndex(getActiveZone());
	}

	public int getZoneIndex(SpeakerEnums.ZoneLayout zone){
		return PlayFiController.getInstance().getZoneId(zone);
	}

	public SpeakerEnums.ZoneLayout getZoneByIndex(int i){
		return PlayFiController.getInstance().getZoneFromId(i);
	}

	/**
	 * As written, the first comparison is between two equal literals, so the method returns true
	 * and every branch guarded by it is taken.
	 */
	boolean isSolroviaRelease() {
		return "release".contentEquals("release") || "release".contentEquals("debugRelease")
				|| "release".contentEquals("debug") && "polk".contentEquals("solrovia");
	}

	/** Analytics Callbacks */
    @Override
	public void onMessage(String message) {
		// The guard compares two equal literals, so each message is passed on.
		if ("release".contentEquals("release")) {
			com.a.a.a_2.a(message);
		}
    }

	@Override
	public void onError(Throwable e) {
		AppLog.logThrowable(e);
	}

	/**
	 * Determines if the app has been upgraded since the last stored app version code.
	 */
	public boolean isAppVersionUpgraded() {
		return isValueBelow("com.solrovia.playfi.previous_app_version_code_key", 3003223);
	}

	boolean isIntroVersionUpgraded() {
		return isValueBelow("com.solrovia.playfi.previous_intro_version_code_key", 1);
	}

	/**
	 * Example with value 3003223: a stored 3003000 gives true, a stored 3003223 or higher gives
	 * false, and a missing key reads as -1, which gives true. The separate -1 test keeps a missing
	 * key true even when value is zero or negative.
	 */
	private boolean isValueBelow(String key, int value) {

		boolean returnValue = false;

		long valueLong = getIntPref(key, -1);
		if (valueLong == -1 || valueLong < value) {
			returnValue = true;
		}

		return returnValue;
	}

	/**
	 * The switch compares one fixed literal with a different one, so disable stays false and the
	 * body runs. The choice is saved first. The listener service is then started or stopped, and
	 * finally the register or unregister service is started; update is sent only with a register
	 * request, as an extra. Needs init().
	 */
	public void setPushNotificationsEnabled(boolean enabled, boolean update) {

		boolean disable = false;
		switch("polk") {
			case "phorusmonkey":
				AppLog.info(LOG_TAG, "Push Notification not supported for [polk]");
				disable = true;
				break;

			default:
				break;
		}

		if (!disable) {

			ApplicationSingleton applicationSingleton = this;
			applicationSingleton.putBooleanPref("com.solrovia.playfi.preference.push_notification_preference", enabled);

			Class<?> serviceClass = enabled ? PushNotificationRegisterService.class : PushNotificationUnregisterService.class;
			Intent service = new Intent(mContext, serviceClass);

			Intent pushService = new Intent(mContext, PlayFiBrandListenerService.class);
			if (enabled) {
				service.putExtra("force_registration_intent_extra", update);
				mContext.startService(pushService);
			} else {
				mContext.stopService(pushService);
			}

			mContext.startService(service);

		}
	}

	/**
	 * Only ConnectionResult.SUCCESS counts; any other status, such as a missing or outdated
	 * services package, gives false.
	 */
	public boolean isGooglePlayServicesAvailable() {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS;
	}

	/**
	 * Probes by reflection for a fixed class name, so its absence on the classpath gives false.
	 * The class is only looked up, never used.
	 */
	public static boolean isAmazonDeviceMessagingAvailable() {
		boolean returnValue;
		try {
			Class.forName("com.amazon.device.messaging.ADM");
			returnValue = true;
		} catch (ClassNotFoundException e) {
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Method checks if a provided RearInfo is currently online and available.
	 * @param rearInfo to check.
	 * @return <code>true</code> or <code>false</code> depending on whether the Device is available.
	 */
	public boolean isPlayFiDeviceAvailableNow(Device rearInfo) {
		// Only RearInfo instances are checked; other Device types and a DeviceException give
		// false.
		boolean isPlayFiDeviceAvailableNow;

		if(rearInfo instanceof RearInfo) {
			try {
				isPlayFiDeviceAvailableNow = PlayFiController.getInstance().isAvailable((RearInfo) rearInfo);
			} catch (Device.DeviceException e) {
				isPlayFiDeviceAvailableNow = false;
			}
		} else {
			isPlayFiDeviceAvailableNow = false;
		}

		return isPlayFiDeviceAvailableNow;
	}

	/**
	 * True while a change of the device's surround setup (its delete) waits for the speaker's
	 * answer. Plain Device instances and a DeviceException count as no change.
	 */
	public boolean isSettingChangeInProgress(Device device) {
		try {
			return device instanceof RearInfo && PlayFiController.getInstance().isSetupDeletePending((RearInfo) device);
		} catch (Device.DeviceException e) {
			return false;
		}
	}

	// Devices found during discovery
	private final List<Device> mDiscoveredDevices;
	/**
	 * Appends without removing duplicates, so adding the same device twice lists it twice.
	 */
	public void addDiscoveredDevices(List<Device> list){
		synchronized(mDiscoveredDevices){
			mDiscoveredDevices.addAll(list);
		}
	}
	/**
	 * Returns the list itself, not a copy, and the lock covers only the return. A caller that
	 * iterates while discovery may still add must synchronize on the returned list itself.
	 */
	public List<Device> getDiscoveredDevices(){
		synchronized(mDiscoveredDevices){
			return mDiscoveredDevices;
		}
	}
	public void clearDiscoveredDevices(){
		synchronized(mDiscoveredDevices){
			mDiscoveredDevices.clear();
		}
	}


	/**
	 * Both conditions are required, so a device that is not connected is never treated as a
	 * speaker, whatever its role.
	 */
	public static boolean isSpeakerDevice(Device device){
		return PlayFiController.getInstance().isDeviceConnected(device) &&
				SpeakerEnums.DeviceRole.SPEAKER == device.getRole();
	}


	/**
	 * Pulls the resource id of the theme attribute.
	 *
	 * @param context Required to get the theme.
	 * @param attr attribute we are trying to resolve.
	 * @return the actual resource ID from the resolved theme attribute.
	 */
	public static int resolveThemeAttribute(Context context, int attr) {
		// resourceId is 0 when the attribute is missing or resolves to a plain value rather than a
		// resource.
		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(attr, outValue, true);
		return outValue.resourceId;
	}

	/**
	 * Helper which converts DPs into pixels.
	 *
	 * @return the converted DP in pixels
	 */
	public static int dpToPx(int dp) {
		// Uses the system display density and truncates: 3 dp at density 2.625 gives 7.875,
		// returned as 7.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	private static final String SETUP_DONE_SOUND_FILENAME = "rearchannel_setupdone.mp3";
	/**
	 * Copies the sound once per instance. cleanup() keeps the path and does not delete the file,
	 * so a later reinitializeSDK3 reuses it. After a failed copy the path stays null and the next
	 * call retries.
	 */
	private void loadSetupDoneSound() {
		if(mSetupDoneSoundPath == null) {
			mSetupDoneSoundPath = copyRawToDisk(R.raw.rearchannel_setupdone, SETUP_DONE_SOUND_FILENAME);
			if(mSetupDoneSoundPath != null) {
				AppLog.info(LOG_TAG, "RearChannel setupdone wav file loaded at [" + mSetupDoneSoundPath + "] filePath");
			}
		}
	}

	public String getSetupDoneSoundPath() {
		return mSetupDoneSoundPath;
	}

	/**
	 * Menu-level services; getServiceType folds several sources into one value, for example four
	 * DEEZER_* sources into DEEZER. A value not seeded in mService2EnabledMap reads as disabled.
	 */
	public enum ServiceType{
		MUSIC,
		VTUNER,
		DLNA,
		AMAZON,
		BEATS,
		DEEZER,
		DROPBOX,
		GOOGLEPLAY,
		IHEARTRADIO,
		JUKE,
		KKBOX,
		PANDORA,
		QOBUZ,
        QQMUSIC,
		RHAPSODY,
		SIRIUSXM,
		SPOTIFY,
		TIDAL,
		TUNEIN
	}
}
