/*
 * Holds all KKBox state for the process as one shared instance: the account, the catalog lists,
 * the current channel with its track array and index, and the favorites and last-played songs kept
 * in a local store. Playback starts with play, which loads either a whole channel or a single
 * song. Each track load fetches URL info (mtime, ticket, mkey), builds a play URL and hands it to
 * PlayerManager for a zone. playNext, playPrevious and replay move the shared index under a lock
 * and retry failed loads until ten consecutive failures end the session. Two timers work in the
 * background: one renews the login every ten minutes and one reloads the channel every six hours.
 * start has to run before login or the favorites calls, because it creates the preference store
 * and sets the context that the local store is opened with.
 */
package com.solrovia.playfi.sdk.kkbox;

import android.content.Context;
import android.text.TextUtils;

import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.kkbox.KKBoxTypes.PlaybackMode;
import com.solrovia.playfi.sdk.player.ErrorListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants.MediaError;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;
import com.solrovia.playfi.sdk.player.ServiceLoginNotifier;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.commons.lang3.StringUtils;

/**
 * Extends ServiceLoginNotifier to send the logged-in broadcast. Implements ErrorListener so that
 * PlayerManager can report media errors, and each reported error ends the session.
 */
class KKBoxSession extends ServiceLoginNotifier implements ErrorListener{

	//Account related
	private KKBoxAccount account;
	/**
	 * Client for the KKBox web calls; every request is passed the current account.
	 */
	private final Album2 api;
	private PreferenceStore preferences;
	/**
	 * Renewal timer; each login cancels the previous one and schedules a new one.
	 */
	private Timer loginTimer;
	/**
	 * Six-hour channel reload timer. It is cancelled when a single song starts playing in song
	 * mode, when clearSession runs, or when a new channel load replaces it.
	 */
	private Timer refreshTimer;
	private String password = null;
	private String username = null;

	//Media related
	private int retryCount = 0;
	/**
	 * Raw channel list cached by getCategories and filtered by getSortedChannels; it stays null
	 * until getCategories has run.
	 */
	private List<Object> channelList = null;
	private PlaybackMode playMode;
	/**
	 * songIndex and channelIndex are always written together by setSongIndex, so they hold the
	 * same value.
	 */
	private int songIndex;
	/**
	 * Tracks that playNext, playPrevious, replay and tryPlaySong index into. setSongs fills it,
	 * and in channel mode it is filled from the loaded channel.
	 */
	private KkboxTrack[] songArray;
	private int channelIndex = 0;
	private List<Channel> sortedChannels;
	private KkboxTrack currentSong;
	private Channel channel;
	/**
	 * Last track list fetched by loadChannel; setSessionActive(false) empties it in channel mode.
	 */
	private List<KkboxTrack> songs;
	/**
	 * Serializes track navigation, the timer-driven channel reload and logout. Java monitors are
	 * reentrant, so the recursive retries inside playNext can take the lock again.
	 */
	private final Object lock = new Object();
	private String sessionId;
	/**
	 * Zone of the last successful track load. It is used to stop the player, to report errors and
	 * to target the periodic channel reload.
	 */
	private ZoneLayout lastController;
	
	//Favorite channels
	private List<Channel> favorites;
    private Context context;

	private PlayFiLogger dataSource;
	/**
	 * Cache that maps a channel id to the id of the song last played in that channel; it is filled
	 * lazily from the local store.
	 */
	private HashMap<String, String> savedChannels;

	
	/**
	 * Constructs a new {@link KKBoxSession} object. {@link KKBoxSession} is an internal class that should not be used directly. Instead,
	 * {@link KKBoxManager} should be used.
	 */
	private KKBoxSession() {
		// start replaces the account on its first call, after the context has been set.
		EpisodeInfo.log("sdk.kkbox", " PlayFiKKBoxSingleton - Constructor");
		//Initiate the KKBox API
		this.account = new KKBoxAccount();
		this.api = new Album2();
		// currentSong starts as an empty track rather than null, so getCurrentSong returns an
		// object until the session is deactivated or released.
		this.currentSong = new KkboxTrack();
	}

	static class SingletonHolder {
		private static final KKBoxSession instance = new KKBoxSession();
	}
	
	static synchronized KKBoxSession getInstance() {
		return SingletonHolder.instance;
	}
	
	/**
	 * Fetches the channel's tracks and starts at index 0, or resumes at the song saved for this
	 * channel. For example, with a saved entry c1→s7 and tracks [s3, s7, s9], the index becomes 1.
	 * If the list is empty or null, it throws UNKNOWN_NETWORK_EXCEPTION. The refresh timer, the
	 * song array update and the first load run only when setChannel was called before play.
	 */
	private void loadChannel(String listId, ZoneLayout zoneLayout) throws KKBoxException {
		this.songs = this.api.getChannelSongs(this.account, listId);

		//Check if the response contains any songs.
		if(this.songs != null && this.songs.size() > 0) {
			this.setSongIndex(0);	
			
			if (channel != null) {
				// Both the stored channel id and the song id are matched ignoring case, and the
				// search stops at the first matching channel.
				if (channel.getId() != null && getDataSource() != null && songs != null && getSavedChannels() != null) {
					for (String storedChannel : getSavedChannels().keySet()) {
						EpisodeInfo.log("sdk.kkbox", " PlayFiKKBoxSingleton -  === For checking from db channelID === " + storedChannel);
						if (channel.getId().equalsIgnoreCase(storedChannel) && getSavedChannels().get(storedChannel) != null) {
							for (int i = 0; i < songs.size(); i++) {
								KkboxTrack song = songs.get(i);
								if (!TextUtils.isEmpty(song.getId()) && song.getId().equalsIgnoreCase(getSavedChannels().get(storedChannel))) {
									this.setSongIndex(i);
									break;
								}
							}
							break;
						}
					}
				}
				// Cancelling the old timer first keeps only one reload schedule running; each
				// reload reaches this point again and replaces its own timer.
				if(this.refreshTimer != null) {
					this.refreshTimer.cancel();
					this.refreshTimer = null;
				}
				this.refreshTimer = new Timer();
				// Reload the song list of the channel every six hours
				this.refreshTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						new Thread(new Runnable() {
							@Override
							public void run() {
								EpisodeInfo.log("sdk.kkbox", " PlayFiKKBoxSingleton -  ============ Refreshing Song List ============ ");
								synchronized (KKBoxSession.this.lock) {
									if(KKBoxSession.this.channel != null) {
										try {
											KKBoxSession.this.loadChannel(KKBoxSession.this.channel.getId(), KKBoxSession.this.lastController);
										} catch (KKBoxException e) {
											e.printStackTrace();
											KKBoxSession.this.setSessionActive(false, KKBoxSession.this.lastController);
										}
									}
								}
							}
						}).start();
					}
				}, 21600000L, 21600000L);

				// In channel mode the navigation array is replaced by the channel's tracks. In
				// song mode it keeps whatever setSongs stored.
				if(this.playMode == PlaybackMode.CHANNEL_MODE) {
					this.setSongs(this.songs.toArray(new KkboxTrack[songs.size()]));
				}

				// channelIndex equals the index chosen above. A failed load counts one retry and
				// moves on with playNext; once ten retries are reached the load gives up with an
				// exception.
				if(!this.loadSongUrl(this.songs.get(this.channelIndex).getId(), zoneLayout)) {
					this.incrementRetry();
					if(this.canRetry(zoneLayout)) {
						this.playNext(zoneLayout);
					} else {
						throw new KKBoxException(ErrorCode.UNKNOWN_NETWORK_EXCEPTION);
					}
				}
			}

		} else {
			throw new KKBoxException(ErrorCode.UNKNOWN_NETWORK_EXCEPTION);
		}
	}

	/**
	 * Returns true only when the player accepted the track. A blank id, or a response missing any
	 * of mtime, ticket or mkey, gives false. A null response throws. Timeout and network errors
	 * are rethrown, and any other KKBoxException is swallowed and reported as false.
	 */
	private boolean loadSongUrl(String songId, ZoneLayout zoneLayout) throws KKBoxException {
		boolean rc = false;
		try {
			if (!StringUtils.isBlank(songId)) {
				HashMap<String, String> responseMap = this.getSongUrlInfo(songId);
				if (responseMap != null) {
					String mTime = responseMap.get("mtime");
					String ticket = responseMap.get("ticket");
					String mKey = responseMap.get("mkey");
					String albumPhotoUrl = responseMap.get("album_photo_url");

					if (!StringUtils.isBlank(mTime) && !StringUtils.isBlank(ticket) && !StringUtils.isBlank(mKey)) {
						rc = this.tryPlaySong(ticket, mTime, mKey, albumPhotoUrl, zoneLayout);
					}
				} else {
					throw new KKBoxException(ErrorCode.UNKNOWN_NETWORK_EXCEPTION);
				}
			}
		} catch (KKBoxException e) {
			if (e.getErrorCode() == ErrorCode.CONNECTION_TIMEOUT || e.getErrorCode() == ErrorCode.UNKNOWN_NETWORK_EXCEPTION) {
				throw e;
			}
		}
		return rc;
	}

    /**
     * Prefers the zone that last played a track; otherwise it falls back to the controller's
     * current zone.
     */
    private ZoneLayout getPlayerSource() {
        return this.lastController != null ? this.lastController : PlayFiController.getInstance().getZone();
    }

	/**
	 * Track metadata comes from songArray at the current index, not from the song id behind the
	 * ticket. A null songArray gives false. In song mode an index past the end is clamped, so
	 * length 5 and index 7 become 4.
	 */
	private boolean tryPlaySong(String ticket, String mTime, String mKey, String albumPhotoUrl, ZoneLayout zoneLayout)
			throws KKBoxException {
		if(this.songArray != null) {	
			if(this.playMode == PlaybackMode.SONG_MODE && this.getSongIndex() >= this.songArray.length) {
				this.setSongIndex(this.songArray.length - 1);
			}
			KkboxTrack kkBoxTrack = this.songArray[this.getSongIndex()];
			String songName = kkBoxTrack.getSongName();
			String artistName = kkBoxTrack.getArtistName();
			String albumName = kkBoxTrack.getAlbumName();
			PlayerError playerError = PlayerManager.getInstance().loadTrack(
					this.getPlayUrl(ticket, mTime, mKey), songName,  artistName, albumName, albumPhotoUrl,
					MusicService.KKBOX_MEDIA, zoneLayout);
            // On success the zone is remembered, the retry count resets, and in channel mode the
            // song is saved as the channel's last song.
            if(PlayerError.NO_ERROR == playerError) {
				if (this.playMode == PlaybackMode.SONG_MODE) {
					if (this.refreshTimer != null) {
						this.refreshTimer.cancel();
						this.refreshTimer = null;
					}
				}
				this.lastController = zoneLayout;
				this.resetRetry();
                this.setCurrentSong(kkBoxTrack);
                return true;
            } else if (PlayerManager.getInstance().getMediaType(zoneLayout) == MusicService.KKBOX_MEDIA){
				// Sends the same command that logout uses to shut down the player, but only when
				// that zone is still playing KKBox media.
				PlayerManager.getInstance().invokeCommand(zoneLayout, 9932678, new Object[0]);
			}
			// A type-check error is turned into CONNECTION_TIMEOUT, so callers handle it on their
			// connectivity path.
			if (playerError == PlayerError.ERROR_IN_CHECKTYPE) {
				throw new KKBoxException(ErrorCode.CONNECTION_TIMEOUT);
			}
		}
		return false;
	}
	
	/**
	 * Registers the delegate with the current zone and records an analytics entry. The context, a
	 * fresh account and the preferences are set only when context is null, which means on the
	 * first call or after clearSession. Both caches are then loaded early so they use this
	 * context.
	 */
	void start(Context context) {
        this.reportError(PlayFiController.getInstance().getZone());

		EpisodeInfo.log("sdk.kkbox", " PlayFiKKBoxSingleton - reporting KKBox entry ");
		PlayFiController.getInstance().trackAnalyticsEvent("KKBox", "entry", context != null ? context.getPackageName() : null,
				PlayFiController.getInstance().numberOfConnectedDevices(PlayFiController.getInstance().getZone()));
		
		if(this.context == null) {
			this.context = context;
			this.account = new KKBoxAccount();
			this.preferences = PreferenceStore.getInstance(this.context);
		}
		this.getDataSource();
        this.getSavedChannels();
	}

    /**
     * The zoneLayout argument is not used; command 3917401 is sent to the controller's current
     * zone with the delegate as its argument.
     */
    protected void reportError(ZoneLayout zoneLayout) {
        PlayerManager.getInstance().invokeCommand(PlayFiController.getInstance().getZone(), 3917401, new Object[]{KKBoxDelegate.getInstance()});

    }

    @Override
    protected Context getContext() {
        return this.context;
    }
	
	private void resetRetry() {
		this.retryCount = 0;
	}
	
	private void incrementRetry() {
		this.retryCount++;
	}
	
	/**
	 * Allows retries while fewer than ten failures have been counted. At ten the session is
	 * deactivated and false is returned.
	 */
	private boolean canRetry(ZoneLayout zoneLayout) {
		boolean canRetry = false;
		if(this.retryCount < 10) {
			canRetry = true;
		} else {
			this.setSessionActive(false, zoneLayout);
		}
		return canRetry;
	}

	/**
	 * Creates and opens the local store once, using whatever context is set at that moment.
	 * clearSession drops it, so the next call opens a new one.
	 */
	private PlayFiLogger getDataSource() {
		if(dataSource == null) {
			EpisodeInfo.log("================  In createDataSource ===================", "===");
			dataSource = new PlayFiLogger(this.context);
			dataSource.open();
		}
		return dataSource;
	}
	
	/**
	 * Credentials are saved only for a paying, trial or expired membership. Every status that
	 * returns still schedules renewal and sends the logged-in broadcast. If api.login throws,
	 * nothing is scheduled.
	 */
	KKBoxMembership login(String username, String password) throws KKBoxException {
		KKBoxMembership status = this.api.login(this.account, username, password);
		if(status.equals(KKBoxMembership.PAYING_MEMBERSHIP)
				|| status.equals(KKBoxMembership.TRIAL_MEMBERSHIP)
				|| status.equals(KKBoxMembership.EXPIRED_MEMBERSHIP)) {
			EpisodeInfo.log("sdk.kkbox", " PlayFiKKBoxSingleton -  -----------LOGIN SUCCESSFUL IN SINGLETON -----------");
			saveCredentials("uid", username);
			saveCredentials("passwd", password);
		}
		 /*Schedule a login task to renew the access token in the background*/
		if (this.loginTimer != null) {
			this.loginTimer.cancel();
		}
		this.loginTimer = new Timer();

		// Runs every 600000 ms (ten minutes) on a new thread. If the first renewal returns
		// EXCEPTION_HANDLING_LOGIN_FAILED, up to three more attempts follow. If none returns
		// SUCCESS, the user is logged out, the timer stops and the error is reported to the player
		// zone.
		this.loginTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					new Thread(new Runnable() {
						@Override
						public void run() {
							boolean didRelogin = KKBoxSession.this.api.renewLogin(KKBoxSession.this.account) == ErrorCode.EXCEPTION_HANDLING_LOGIN_FAILED;
							if(didRelogin) {
								int counter = 0;	//relogin counter
								boolean renewed = false;
                                while (counter < 3) {
                                    counter++;
                                    if (KKBoxSession.this.api.renewLogin(KKBoxSession.this.account) == ErrorCode.SUCCESS) {
                                        renewed = true;
                                        break;
                                    }
                                }
								if (!renewed) { //relogging doesn't work after 3 times
									KKBoxSession.this.logout(); //logout
									KKBoxSession.this.loginTimer.cancel();
									SessionManager.getInstance().notifyError(ErrorCode.EXCEPTION_HANDLING_LOGIN_FAILED, KKBoxSession.this.getPlayerSource());
								}
							}
						}
					}).start();
				}
			}, 600000L, 600000L);
		this.sendLoggedInBroadcast(MusicService.KKBOX_MEDIA);
		return status;
	}

	/**
	 * Caches channel_list so that getChannelsByCategory can filter it later. Entries that are not
	 * Category2 leave null slots, and the count still includes them.
	 */
	CategoryResultSet getCategories() throws KKBoxException {
		HashMap<String, List<Object>> responseMap = this.api.getCatalog(this.account);
		//assign music services to a list
		this.channelList = responseMap.get("channel_list");
		//get categories from the response
		List<Object> categoryList = responseMap.get("category_list");

		CategoryResultSet results = new CategoryResultSet();

		if(categoryList != null) {
			int categoryCount = categoryList.size();
			Category2[] categoryArray = new Category2[categoryCount];
			for (int i = 0; i < categoryCount; i++){
				if(categoryList.get(i) instanceof Category2){
					categoryArray[i] = (Category2) categoryList.get(i);
				}
			}
			results.setItems(categoryArray);
			results.setCount(categoryCount);
		}

		return results;
	}
	
	/**
	 * Works like getCategories but reads play_list and keeps only Channel entries; other slots
	 * stay null.
	 */
	DmcaInfo getPlayList() throws KKBoxException {
		HashMap<String, List<Object>> responseMap = this.api.getCatalog(this.account);
		//get the play list from the response
	    List<Object> categoryList = responseMap.get("play_list");
	    
	    DmcaInfo results = new DmcaInfo();
	    
		if(categoryList != null) {
			int categoryCount = categoryList.size();
			Channel[] categoryArray = new Channel[categoryCount];
			for (int i = 0; i < categoryCount; i++) {
				if(categoryList.get(i) instanceof Channel){
					categoryArray[i] = (Channel) categoryList.get(i);
				}
			}
			results.setItems(categoryArray);
			results.setCount(categoryCount);
		}
		
		return results;
	}
	
	/**
	 * A null or empty session token means the user is logged out, and the navigation methods then
	 * do nothing.
	 */
	boolean hasSessionToken() {
		return !TextUtils.isEmpty(this.account.getSessionToken());
	}
	
	/**
	 * Registers this session for player errors on the zone and resets the retry count before
	 * loading. In song mode listId is a song id, but the title and artist are taken from songArray
	 * at the current index, so setSongs and setSongIndex should come first. A failed load gets one
	 * playNext attempt, which retries on its own.
	 */
	void play(String listId, PlaybackMode msgType, ZoneLayout zoneLayout) throws KKBoxException {
		this.setSessionActive(true, zoneLayout);
		this.resetRetry();
		
		this.playMode = msgType;
		if(this.playMode == PlaybackMode.CHANNEL_MODE) {
			this.loadChannel(listId, zoneLayout);
		} else {
			if(!this.loadSongUrl(listId, zoneLayout)) {
				this.incrementRetry();
				if(this.canRetry(zoneLayout)) {
					if(!this.playNext(zoneLayout)) {
						throw new KKBoxException(ErrorCode.UNKNOWN_NETWORK_EXCEPTION);
					}
				} else {
					throw new KKBoxException(ErrorCode.UNKNOWN_NETWORK_EXCEPTION);
				}
			}
		}
	}

	private HashMap<String, String> getSongUrlInfo(String mTrackId) throws KKBoxException {
		return this.api.getSongUrlInfo(this.account, mTrackId);
	}

	/**
	 * Only reads; no session state changes. A null response gives an empty result set.
	 */
	KkboxResultSet getSongList(String listId) throws KKBoxException {
		List<KkboxTrack> responseList = this.api.getSongList(this.account, listId);

		KkboxResultSet results = new KkboxResultSet();

		if(responseList != null) {
			int songCount = responseList.size();
			KkboxTrack[] songArray = responseList.toArray(new KkboxTrack[songCount]);
			results.setItems(songArray);
			results.setCount(songCount);
		}
		return results;
	}

	/**
	 * Splits the category's comma-separated ids and keeps matching channels in channelList order,
	 * compared exactly and case-sensitively. For example, ids "b,a" and channelList [a, b, c] give
	 * [a, b]. An id listed twice adds the channel twice.
	 */
	private List<Channel> getSortedChannels(Object objCategory) {
		this.sortedChannels = new ArrayList<Channel>();
		Category2 category = (Category2)objCategory;
		String[] channelIds = category.getChannelIds().split(",");
		for (Object element: this.channelList){
			if(element instanceof Channel){
				for (String channelId : channelIds) {
					if (channelId.equals(((Channel) element).getId())) {
						this.sortedChannels.add((Channel)element);
					}
				}
			}
		}
		
		EpisodeInfo.log("sdk.kkbox", " PlayFiKKBoxSingleton -  ----- SortedChannelList Size ------ : " + this.sortedChannels.size());
		
		return this.sortedChannels;
	}

	ChannelResultSet getChannelsByCategory(Category2 category) {
		ChannelResultSet results = new ChannelResultSet();

		List<Channel> responseList = this.getSortedChannels(category);
		if(responseList != null) {
			int channelCount = responseList.size();
			Channel[] channelArray = responseList.toArray(new Channel[channelCount]);
			results.setItems(channelArray);
			results.setCount(channelCount);
		}
		return results;
	}
	
	private String getPlayUrl(String ticket, String mTime, String mKey) {
		return this.api.getPlayUrl(this.account, ticket, mTime, mKey);
	}

	void setSongs(KkboxTrack[] songs) {
		this.songArray = songs;
	}

	private int getSongIndex() {
		return this.songIndex;
	}
	
	/**
	 * There is no bounds check here. The navigation methods wrap the index, and tryPlaySong clamps
	 * it only in song mode.
	 */
	void setSongIndex(int songIndex) {
		this.channelIndex = songIndex;
		this.songIndex = songIndex;
	}

	KkboxTrack getCurrentSong() {
		return this.currentSong;
	}

	/**
	 * In channel mode the track is written to the store and to the cache as the channel's last
	 * song, which lets loadChannel resume there.
	 */
	private void setCurrentSong(KkboxTrack currentTrack) {
		this.currentSong = currentTrack;
		
		if (this.playMode == PlaybackMode.CHANNEL_MODE && this.getDataSource() != null 
				&& this.channel != null && this.channel.getId() != null
				&& currentTrack != null && currentTrack.getId() != null) {
			this.getDataSource().saveLastSong(this.channel.getId(), currentTrack.getId());
			if (this.getSavedChannels() != null) {
				this.getSavedChannels().put(this.channel.getId(), currentTrack.getId());
			}
		}
		
	}

	/**
	 * Returns false unless the service is KKBox media and a song array is set; in that case the
	 * current track is replayed.
	 */
	boolean canHandleMedia(MusicService type, ZoneLayout zoneLayout, boolean insertAsNext) {
		boolean result = false;
		if (type == MusicService.KKBOX_MEDIA) {
            if(this.songArray != null) {
				result = this.replay(zoneLayout);
			}
		}
		return result;
	}

	/**
	 * Wraps the index past the end to 0; for example, length 3 and index 2 give 0. A failed load
	 * recurses to the next track until ten failures. On a timeout or network error, if the server
	 * still answers, it returns false and keeps the session. Otherwise it stops the player,
	 * reports CONNECTION_TIMEOUT and deactivates the session.
	 */
	boolean playNext(ZoneLayout zoneLayout) {
		boolean result = false;
		synchronized (this.lock) {
			if(this.hasSessionToken() && this.songArray != null) {
				int newSongIndex = this.getSongIndex() + 1;
				if (this.songArray.length > 0) {
					this.setSongIndex(newSongIndex >= this.songArray.length ? 0 : newSongIndex);
					
					try {
						if (!this.loadSongUrl(this.songArray[this.getSongIndex()].getId(), zoneLayout)) {
							this.incrementRetry();
							if (this.canRetry(zoneLayout)) {
								result = this.playNext(zoneLayout);
							}
						} else {
							result = true;
						}
					} catch (KKBoxException e) {
						if (e.getErrorCode() == ErrorCode.CONNECTION_TIMEOUT  || e.getErrorCode() == ErrorCode.UNKNOWN_NETWORK_EXCEPTION) {
							//no Connectivity
							if (this.isServerReachable()) {
								return result;
							}
							PlayerManager.getInstance().invokeCommand(zoneLayout, 9932678, new Object[0]);
							SessionManager.getInstance().notifyError(ErrorCode.CONNECTION_TIMEOUT, this.getPlayerSource());
						} else {
							this.incrementRetry();

							if (this.canRetry(zoneLayout)) {
								return this.playNext(zoneLayout);
							}
						}
						this.setSessionActive(false, zoneLayout);
					} 
				}
			}
		}
		return result;
	}

	/**
	 * Tries an HTTP connection to the login endpoint, whose base comes from the playfi.kkbox.url
	 * system property, with 1.5 s connect and read timeouts. Any exception gives false, and the
	 * connection is always disconnected.
	 */
	private boolean isServerReachable() {
		boolean result = false;
		HttpURLConnection urlConn = null;
		try {
			urlConn = (HttpURLConnection) new URL(System.getProperty("playfi.kkbox.url", "http://hwlogin1.kkbox.com.tw/") + "login.php").openConnection();
			urlConn.setRequestProperty("Connection", "close");
			urlConn.setConnectTimeout(1500); 
			urlConn.setReadTimeout(1500);
			urlConn.connect();
			result = true;
		} catch (Exception e) {
			//Server is not rechable
		} finally {
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
		return result;
	}

	/**
	 * Mirror of playNext that walks backwards; index 0 with length 4 wraps to 3, and failed loads
	 * recurse to the previous track.
	 */
	boolean playPrevious(ZoneLayout zoneLayout) {
		boolean result = false;
		synchronized(this.lock) {	
			if(this.hasSessionToken() && this.songArray != null) {
				int newSongIndex = this.getSongIndex() - 1;
				if (this.songArray.length > 0) {
					this.setSongIndex(newSongIndex < 0  ? (this.songArray.length - 1) : newSongIndex);
					
					try {
						if (!this.loadSongUrl(this.songArray[this.getSongIndex()].getId(), zoneLayout)) {
							this.incrementRetry();
							if (this.canRetry(zoneLayout)) {
								result = this.playPrevious(zoneLayout);
							}
						} else {
							result = true;
						}
					} catch (KKBoxException e) {
						if (e.getErrorCode() == ErrorCode.CONNECTION_TIMEOUT  || e.getErrorCode() == ErrorCode.UNKNOWN_NETWORK_EXCEPTION) {
							//No Connectivity
							if (this.isServerReachable()) {
								return result;
							}
							PlayerManager.getInstance().invokeCommand(zoneLayout, 9932678, new Object[0]);
							SessionManager.getInstance().notifyError(ErrorCode.CONNECTION_TIMEOUT, this.getPlayerSource());
						} else {
							this.incrementRetry();
							if (this.canRetry(zoneLayout)) {
								return this.playPrevious(zoneLayout);
							}
						}
						this.setSessionActive(false, zoneLayout);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Reloads the current index, and a negative index maps to the last track. A failed load does
	 * not retry the same track; it moves forward with playNext.
	 */
	boolean replay(ZoneLayout zoneLayout) {
		boolean result = false;
		synchronized (this.lock) {
			if(this.hasSessionToken() && this.songArray != null) {
				int newSongIndex = this.getSongIndex();
				if (this.songArray.length > 0) {
					this.setSongIndex(newSongIndex < 0  ? (this.songArray.length - 1) : newSongIndex);
					
					try {
						if (!this.loadSongUrl(this.songArray[this.getSongIndex()].getId(), zoneLayout)) {
							this.incrementRetry();
							if (this.canRetry(zoneLayout)) {
								result = this.playNext(zoneLayout);
							}
						} else {
							result = true;
						}
					} catch (KKBoxException e) {
						if (e.getErrorCode()  == ErrorCode.CONNECTION_TIMEOUT || e.getErrorCode()  == ErrorCode.UNKNOWN_NETWORK_EXCEPTION) {
							//no Connectivity
							if (this.isServerReachable()) {
								return result;
							}
							PlayerManager.getInstance().invokeCommand(zoneLayout, 9932678, new Object[0]);
							SessionManager.getInstance().notifyError(ErrorCode.CONNECTION_TIMEOUT, this.getPlayerSource());
						} else {
							this.incrementRetry();
							if (this.canRetry(zoneLayout)) {
								return this.playNext(zoneLayout);
							}
						}
						this.setSessionActive(false, zoneLayout);
					}
				}
			}
		}
		return result;
	}
	
	Channel getChannel() {
		return channel;
	}
	
	void setChannel(Channel channel) {
		this.channel = channel;
	}

	PlaybackMode getPlayModeValue() {
		return this.playMode; 
	}

    @Override
    public void onError(ZoneLayout srcZoneLayout, MusicService srcMediaType, MediaError error) {
        // Any media error reported for a zone ends the session.
        this.setSessionActive(false, srcZoneLayout);
    }



    /**
     * Deactivating stops the player on the last zone, empties the channel's track list in channel
     * mode and clears the current song and channel, so the refresh timer skips its reload.
     * Activating registers this session for player errors on the zone.
     */
    private void setSessionActive(boolean isActive, ZoneLayout zoneLayout) {
		if(!isActive) {
			PlayerManager.getInstance().invokeCommand(this.lastController != null ? this.lastController : PlayFiController.getInstance().getZone(), 9932678, new Object[0]);
			if(this.songs != null && this.getPlayModeValue() == PlaybackMode.CHANNEL_MODE) {
				this.songs.clear();
			}
			this.currentSong = null;
			this.channel = null;
		} else {
			PlayerManager.getInstance().addCallback(this, zoneLayout);
		}
	}

	/**
	 * Favorites are read from the store once and then served from the cache; each call copies them
	 * into a new array.
	 */
	AppServices getFavorites() {
		if (this.favorites == null) {
			this.favorites = this.getDataSource().getFavorites();
		}
		AppServices results = new AppServices();

		if(this.favorites != null) {
			int channelCount = this.favorites.size();
			Channel[] channelArray = new Channel[channelCount];
			for(int i = 0; i < channelCount; i++){
				channelArray[i] = (this.favorites.get(i));
			}
			results.setItems(channelArray);
			results.setCount(channelCount);
		}

		return results;
	}

	/**
	 * Loads the favorites cache if needed. Ids are compared ignoring case, and a null channel or
	 * id gives false.
	 */
	boolean isFavorite(Channel channel2) {
		if (this.favorites == null) {
			this.favorites = this.getDataSource().getFavorites();
		}
		
		boolean isPresent = false;
		for (Channel channel : this.favorites) {
			if (channel2 != null && channel2.getId() != null && channel2.getId().equalsIgnoreCase(channel.getId())) {
				isPresent = true;
				break;
			}
		}
		
		return isPresent;
	}

	/**
	 * The channel is written to the store first and added to the cache only if that succeeds.
	 * Channels already present are rejected, and the isFavorite call also makes sure the cache is
	 * loaded.
	 */
	boolean addFavorite(Channel channel2) {
		boolean result = false;
		if (channel2 != null && channel2.getId() != null && !this.isFavorite(channel2)) {
			if (this.getDataSource().addFavorite(channel2)) {
				this.favorites.add(channel2);
				result = true;
			}
		}
		return result;
	}

	boolean removeFavorite(Channel channel2) {
		boolean result = false;
		if (channel2 != null && channel2.getId() != null && this.isFavorite(channel2)) {
			if (this.getDataSource().removeFavorite(channel2)) {
				// Iterates over a copy so that removing from favorites does not disturb the loop;
				// every entry with a matching id is removed.
				ArrayList<Channel> tempList = (ArrayList<Channel>) ((ArrayList<Channel>)favorites).clone();
				for (Channel aChannel : tempList) {
					if (channel2.getId().equalsIgnoreCase(aChannel.getId())) {
						this.favorites.remove(aChannel);
					}
				}
				result = true;
			}
		}
		return result;
	}

	String getAccountId() {
		return this.account.getAccountId();
	}

	String getAuthKey() {
		return this.account.getAuthKey();
	}

	String getAuthToken() {
		return this.account.getAuthToken();
	}

	String getRegion() {
		return this.account.getRegion();
	}

	/**
	 * Does something only while a session token exists. It clears the account fields and the saved
	 * uid and passwd, then stops the player. It returns false when the user was already logged
	 * out.
	 */
	boolean logout() {
		synchronized (this.lock) {
			boolean result = false;
			if(!TextUtils.isEmpty(this.account.getSessionToken())) {
				//Clear logout information.
				this.account.setRegion(null);
				this.account.setSessionToken(null);
				this.account.setAuthKey(null);
				this.account.setUserName(null);
				this.account.setAuthToken(null);
				this.account.setAccountId(null);

				//Clear saved login credentials.
				this.preferences.remove("uid");
				this.preferences.remove("passwd");

				//shut down the player if a channel is currently playing.
				PlayerManager.getInstance().invokeCommand(this.lastController != null ? this.lastController : PlayFiController.getInstance().getZone(), 9932678, new Object[0]);
				result = true;
			}
			return result;
		}
	}

	private void saveCredentials(String key, String value) {
		this.preferences.putString(key, value);
	}
	
	/**
	 * Re-reads the preferences on every call; the password is logged only as a mask.
	 */
	private void loadCredentials() {
		this.username = this.preferences.getString("uid", null);
		this.password = this.preferences.getString("passwd", null);
		EpisodeInfo.log("sdk.kkbox", " PlayFiKKBoxSingleton -   === Saved username IN SINGLETON === :" + this.username);
		EpisodeInfo.log("sdk.kkbox", " PlayFiKKBoxSingleton -   === Saved password IN SINGLETON === :" + (this.password != null ? "****" : null));
	}

	/**
	 * Returns null unless both a username and a password are stored.
	 */
	HashMap<String, String> getSavedCredentials() {
		this.loadCredentials();
		HashMap<String, String> credentialMap = null;
		if(this.username != null && this.password != null) {
			credentialMap = new HashMap<String, String>();
			credentialMap.put("uid", username);
			credentialMap.put("passwd", password);
		}
		return credentialMap;
	}

	String getSessionId() {
		return this.sessionId;
	}

	void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/*
	 * Cancels the timers and releases all session data.
	 */

	void clearSession() {
		// A null context lets the next start rebuild the account and the preferences. The caches
		// dropped below reload lazily from a new store.
		this.context = null;

		if (this.loginTimer != null) {
			this.loginTimer.cancel();
			this.loginTimer = null;
		}

		if (this.refreshTimer != null) {
			this.refreshTimer.cancel();
			this.refreshTimer = null;
		}

		if(!TextUtils.isEmpty(this.account.getSessionToken())) {
			//Clear logout information.
			this.account.setRegion(null);
			this.account.setSessionToken(null);
			this.account.setAuthKey(null);
			this.account.setUserName(null);
			this.account.setAuthToken(null);
			this.account.setAccountId(null);
		}

		dataSource = null;
		songs = null;
		sortedChannels = null;
		favorites = null;
		channelList = null;
		songArray = null;
		savedChannels = null;

		// System.gc only asks the JVM to collect; it does not force it.
		System.gc();
	}

	/*
	 * Clears the session ID and the current song.
	 */
	void releaseSession() {
		// Leaves the account, the timers, the song array and the channel untouched.
		try {
			this.sessionId = null;
			this.currentSong = null;
		} catch (Exception e){}
		System.gc();
	}

	/**
	 * Loaded from the store once; setCurrentSong keeps it in step with the saved last songs.
	 */
	private HashMap<String, String> getSavedChannels() {
		if (this.savedChannels == null) {
			this.savedChannels = this.getDataSource().getSavedChannels();
		}
		
		return this.savedChannels;
	}
}
