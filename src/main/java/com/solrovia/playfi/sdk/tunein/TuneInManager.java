/*
 * Plays TuneIn stations and podcasts on a speaker zone and sends TuneIn listening reports. Browse,
 * profile, search and now-playing data come through TuneInRequests, and a chosen guide id is
 * turned into media end points. playChild expands each end point's play URL into playlist URLs,
 * and tryPlaylist hands those to the shared PlayerManager until one loads. Player errors and
 * events come back through onError and onEvent, which retry the leftover URLs or end points and
 * send reports on background threads, each stamped with an NTP-derived listen id. init must run
 * before any method that touches the NTP client or the local TuneInDatabase, and onStopped closes
 * that database again through releaseResources.
 */
package com.solrovia.playfi.sdk.tunein;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solrovia.playfi.queue.PlayQueue;
import com.solrovia.playfi.queue.PlayQueueResult;
import com.solrovia.playfi.queue.ServiceCallback;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.LegacyMetadataServicePlayer;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.player.PlayerTypes.MusicService;
import com.solrovia.playfi.sdk.player.ErrorListener;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlaybackConstants.MediaError;
import com.solrovia.playfi.sdk.player.PlaybackConstants.PlaybackEvent;
import com.solrovia.playfi.sdk.player.PlaybackConstants.StreamFormat;
import com.solrovia.playfi.sdk.tunein.TuneInConstants.SectionType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ntp.NTPUDPClient;

/**
 * Manages manual operations on TuneIn to perform support for playback on TuneIn.
 */
class TuneInManager implements ServiceCallback, LegacyMetadataServicePlayer, ErrorListener, EventListener {
    
    /**
     * Monitor for the play path: playListLocked, playItem, playWithOptions and the retry thread in
     * onError all hold it while they read or change the end-point and playlist lists.
     */
    private final Object lock = new Object();
    private final TuneInRequests dataService = new TuneInRequests();
    private final PlayerManager playerManager = PlayerManager.getInstance();
    /**
     * Bound to the main looper, so that notifyStopped delivers the listener callback on the UI
     * thread whatever thread calls onStopped.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created once in the private constructor with this manager as its callback; playList and
     * playWithOptions drive playback through it.
     */
    private final PlayQueue serviceHandle;

    /**
     * Written by the synchronized setListener and read in notifyStopped inside synchronized(this),
     * so both use the instance monitor and not lock.
     */
    private TuneInCallback listener;
    /**
     * Incremented about once a second by PlayTimerThread. It goes back to 0 only in stopListening,
     * and only when a timer thread existed.
     */
    private int elapsedSeconds;
    /**
     * Value of elapsedSeconds at the last PAUSE or PERIODIC report, so each report sends the
     * difference. For example, elapsed 95 and last 60 report 35 seconds.
     */
    private int lastReportedPosition;
    /**
     * After a successful playChild, only one of these two is non-null, matching playbackType.
     * stopPlayback clears both.
     */
    private NowPlayingDataSet stationNowPlaying;
    private NowPlayingDataSet podcastNowPlaying;
    /**
     * The list last passed to a successful playList. playWithOptions looks up the current child's
     * index in it.
     */
    private List<Child> childList;
    private Child currentChild;
    /**
     * End points still untried for the current child. playChild removes each one it tries from the
     * head, so after a success this holds only the fallbacks that onError may use.
     */
    private ArrayList<MediaEndPoint> mediaEndPoints;
    /**
     * URLs still untried from the current end point's playlist. tryPlaylist removes from the head,
     * so after a success the rest stay for onError to retry.
     */
    private ArrayList<String> playlistUrls;
    /**
     * Non-null while periodic reporting is scheduled. onEvent creates it before calling
     * reportTrigger with PERIODIC, because that case schedules its task on this field from another
     * thread.
     */
    private Timer reportTimer;
    /**
     * Opened in init and closed and set to null in releaseResources. getCachedStation, cacheChild,
     * buildBrowseGroups, cacheGuide and isCached use it without a null check.
     */
    private TuneInDatabase cache;
    /**
     * Set only by a successful playChild and never cleared by releaseResources. It chooses the
     * branch in onEvent, the onError retry, shouldResumePodcast, setPlaybackState and playNext.
     */
    private MusicService playbackType;
    private PlayTimerThread playTimer;
    /**
     * Opened once in init with a 10 second timeout. fetchServerTime asks it for each listen id.
     */
    private NTPUDPClient ntpClient;
    /**
     * Toggled by shouldResumePodcast so that the command there alternates between the two volume
     * states. A successful playList and a podcast END_OF_TRACK reset it to false.
     */
    private boolean autoResumePending;

    /**
     * Zone of the last successful playChild. The periodic report and shouldResumePodcast check
     * this zone rather than a passed-in one.
     */
    private SpeakerEnums.ZoneLayout currentDevice;

    private TuneInManager(){
        serviceHandle = new PlayQueue("TuneIn", this);
    }

    /**
     * Holder idiom: the JVM builds INSTANCE when SingletonHolder is first initialised, on the
     * first call here, and class initialisation makes that creation happen once even across
     * threads.
     */
    static TuneInManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final TuneInManager INSTANCE = new TuneInManager();
    }

    /**
     * Sends a player command for the zone with this manager as its only argument. The return value
     * is ignored.
     */
    protected void notifyDevice(SpeakerEnums.ZoneLayout zone){
        PlayerManager.getInstance().invokeCommand(zone,
                391751,
                new Object[]{this});
    }

    /**
     * Call before playback or any cache use. The device is notified first, then the NTP client and
     * the database are created only if absent, so a repeat call reuses both. A SocketException
     * from opening the socket is only printed, and the database is still opened because its block
     * is outside the try.
     */
    protected void init(Context context) {
        try {
            notifyDevice(PlayFiController.getInstance().getZone());
            if (ntpClient == null) {
                ntpClient = new NTPUDPClient();
                ntpClient.setDefaultTimeout(10000);
                ntpClient.open();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (cache == null) {
            cache = new TuneInDatabase(context);
            cache.open();
        }
    }

    /**
     * Sends the report on the calling thread; a TuneInException is printed and not passed on.
     */
    protected void sendReport(String guideId,
                              String streamId,
                              String token,
                              String pseudonym){
        try {
            dataService.submitReport(guideId, streamId, token, pseudonym);
        } catch (TuneInException e) {
            e.printStackTrace();
        }
    }

    synchronized void setListener(final TuneInCallback listener) {
        this.listener = listener;
    }

    private void setCurrentDevice(SpeakerEnums.ZoneLayout layout){
        currentDevice = layout;
    }


    /**
     * These fetch and report methods pass straight to TuneInRequests and let TuneInException reach
     * the caller.
     */
    protected MediaEndPointDataSet fetchMediaEndPoints(final String guideId)
            throws TuneInException {
        return dataService.fetchMediaEndPoint(guideId);
    }

    /**
     * Returns the service's response code. reportPlayAsync treats 0 as accepted and deletes the
     * stored report only then.
     */
    protected int reportListeningEvent(String guideId,
                                       String streamId,
                                       String token,
                                       long listenId,
                                       String pseudonym,
                                       boolean fail,
                                       String failReason) throws TuneInException {

        return dataService.reportPlayback(guideId,
                streamId,
                token,
                listenId,
                pseudonym,
                fail,
                failReason);
    }

    protected int reportPlayback(String guideId,
                                 Trigger trigger,
                                 int playedSeconds,
                                 String token,
                                 long listenId,
                                 String pseudonym) throws TuneInException {

        return dataService.submitTrigger(guideId, trigger, playedSeconds, token, listenId, pseudonym);
    }

    protected ProfileDataSet fetchProfile(final String browseId,
                                          final String profileId)
            throws TuneInException {
        return dataService.fetchProfile(browseId, profileId);
    }

    protected BrowseDataSet fetchBrowse(final String categoryId)
            throws TuneInException {
        return dataService.browse(categoryId);
    }


    NowPlayingDataSet fetchNowPlaying(String browseId) throws TuneInException {
        return dataService.fetchNowPlaying(browseId);
    }

    protected SearchDataSet fetchSearch(final String query, boolean splitSearch)
            throws TuneInException {
        return dataService.search(query, splitSearch);
    }

    protected MoreDataSet fetchMore(final String popId)
            throws TuneInException {
        return dataService.fetchMore(popId);
    }

    /**
     * May return null before any station has played and after stopPlayback or a podcast start.
     */
    NowPlayingDataSet getStationNowPlaying(){
        return stationNowPlaying != null ? stationNowPlaying : null;
    }

    private void setStationNowPlaying(NowPlayingDataSet nowPlaying) {
        this.stationNowPlaying = nowPlaying;
    }

    private void setPodcastNowPlaying(NowPlayingDataSet nowPlaying) {
        this.podcastNowPlaying = nowPlaying;
    }

    NowPlayingDataSet getPodcastNowPlaying(){
        return podcastNowPlaying != null ? podcastNowPlaying : null;
    }

    private void setCurrentChild(Child child){
        currentChild = child;
    }

    Child getCurrentChild(){
        return currentChild;
    }

    /**
     * Picks the request by section type. Null or BROWSE gives one browse call. PROFILE fetches the
     * profile and then browses its pivot contents URL when that chain exists. MORE fetches the
     * more data. Any other type returns an empty CommonDataSet. A TuneInException from either
     * request ends the call, so a profile without its browse part is never returned.
     */
    CommonDataSet fetchCommon(final String url,
                              final SectionType type)
            throws TuneInException {

        CommonDataSet commonModel = new CommonDataSet();

        if (type != null && type != SectionType.BROWSE) {

            if (type == SectionType.PROFILE) {
                // The profile is always requested with an empty profile id; url serves as the
                // browse id.
                ProfileDataSet display = fetchProfile(url, "");
                commonModel.setProfileDataSet(display);

                if (display != null) {
                    if (display.getPivots() != null) {
                        if (display.getPivots().getContents() != null) {
                            BrowseDataSet browse = fetchBrowse(display.getPivots().getContents().getUrl());

                            if (browse != null) {
                                commonModel.setBrowseDataSet(browse);
                            }
                        }
                    }
                }

            } else if (type == SectionType.MORE) {
                MoreDataSet display = fetchMore(url);
                commonModel.setMoreDataSet(display);
            }

        } else {
            BrowseDataSet display = fetchBrowse(url);
            commonModel.setBrowseDataSet(display);
        }

        return commonModel;
    }

    /**
     * Runs on its own thread and sends nothing while cache is null, for example after
     * releaseResources. The new report is stored first, with a listen id from fetchServerTime, and
     * sent only when addReport succeeds. Only after the server answers 0 is it deleted and the
     * older stored reports retried. A report that fails stays in the database for the next
     * successful start.
     */
    private void reportPlayAsync(final String guideId,
                                 final String streamId,
                                 final String token,
                                 final String pseudonym,
                                 final boolean fail,
                                 final String failReason){

        new Thread(new Runnable() {
            @Override
            public void run() {
                TuneInReport initial = new TuneInReport();
                initial.setGuideId(guideId);
                initial.setStreamId(streamId);
                initial.setItemToken(token);
                initial.setListenId(fetchServerTime());
                initial.setUserName(pseudonym);
                initial.setError(fail);
                initial.setMessage(failReason);
                try{
                    if (cache != null) {
                        if (cache.addReport(initial)) {
                            int response = reportListeningEvent(guideId,
                                    streamId,
                                    token,
                                    fetchServerTime(),
                                    pseudonym,
                                    fail,
                                    failReason);
                            if (response == 0) {
                                cache.deleteReport(initial);
                                // Retry the reports still stored from earlier failures.
                                for (TuneInReport report : cache.getReports()) {
                                    response = reportListeningEvent(report.getGuideId(),
                                            report.getStreamId(),
                                            report.getItemToken(),
                                            report.getListenId(),
                                            report.getUserName(),
                                            report.isError(),
                                            report.getMessage());
                                    if (response == 0) {
                                        cache.deleteReport(report);
                                    }
                                }
                            }
                        }
                    }
                } catch (TuneInException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * On NO_ERROR the list is kept for playWithOptions and a pending podcast auto-resume is
     * cancelled. On failure the old list stays.
     */
    PlayerTypes.PlayerError playList(List<Child> listChildren,
                                      int pos,
                                      SpeakerEnums.ZoneLayout layout){
        PlayerTypes.PlayerError retVal = playListLocked(listChildren, pos, layout);
        if (retVal == PlayerTypes.PlayerError.NO_ERROR){
            setChildList(listChildren);
            autoResumePending = false;
        }
        return retVal;
    }

    /**
     * Ends with childList pointing at the caller's list itself, not a copy. Any list held before
     * is emptied first.
     */
    private void setChildList(List<Child> listChild){
        if(childList != null){
            childList.clear();
        }
        else{
            childList = new ArrayList<>();
        }
        childList = listChild;
    }

    /**
     * Under lock, copies the children into a MediaItem list and starts it at pos through the
     * queue. This manager is then registered as callback and listener on the zone, even when the
     * queue reports an error.
     */
    private PlayerTypes.PlayerError playListLocked(List<Child> listChildren, int pos,
                                    final SpeakerEnums.ZoneLayout layout){
        PlayerTypes.PlayerError retVal;

        synchronized (lock){
            List<MediaItem> retList = new ArrayList<>();
            retList.addAll(listChildren);
            // PlayQueueResult is mapped to PlayerError by ordinal; see toPlayerState.
            retVal = toPlayerState(serviceHandle.play(retList, pos, layout));
            resumePlayback(true, layout);
            registerListener(layout);
        }

        return retVal;
    }

    // Tries the playlist URLs in turn until the player accepts one.
    private PlayerTypes.PlayerError tryPlaylist(final String tid,
                                          final String vid,
                                          final String url,
                                          final MusicService type,
                                          final SpeakerEnums.ZoneLayout layout)
            throws TuneInException{

        String streamEndpoint;
        // Starts as INVALID_URL, so a null or empty list returns that. Each pass takes the head
        // URL and removes it, whether it loads, fails or is empty. For example, [a, "", b] with a
        // failing and b loading returns NO_ERROR with the list empty. [a, b] with a loading
        // returns NO_ERROR and leaves [b] for onError. An empty entry is skipped without touching
        // result, which keeps the previous outcome.
        PlayerTypes.PlayerError result = PlayerTypes.PlayerError.INVALID_URL;

        if(playlistUrls != null && !playlistUrls.isEmpty()) {

            do {
                streamEndpoint = playlistUrls.get(0);
                if (StringUtils.isNotEmpty(streamEndpoint)) {
                    // The fifth argument, named url here, is the now-playing image in every
                    // caller; tid and vid receive title strings.
                    result = playerManager.loadTrack(streamEndpoint,
                            tid,
                            vid,
                            null,
                            url,
                            type,
                            layout);

                    TuneInLogger.logInfo("PlayFiTuneInSingleton", "  TUNEIN start()  " +
                            "CHECKTYPE = " + result);

                    if (result == PlayerTypes.PlayerError.NO_ERROR) {
                        playlistUrls.remove(streamEndpoint);
                        break;
                    }
                    else{
                        playlistUrls.remove(streamEndpoint);
                    }
                }
                else{
                    playlistUrls.remove(streamEndpoint);
                }
            } while (!playlistUrls.isEmpty());

            // Only when the last URL tried gave UNSUPPORTED_FILE_FORMAT and PlaylistParser's
            // dead-URL check matches that URL is the result changed to ERROR_IN_CHECKTYPE.
            if(result == PlayerTypes.PlayerError.UNSUPPORTED_FILE_FORMAT && streamEndpoint != null) {
                if (PlaylistParser.isDeadUrl(streamEndpoint)) {
                    result = PlayerTypes.PlayerError.ERROR_IN_CHECKTYPE;
                }
            }
        }
        return result;
    }

    private void registerListener(SpeakerEnums.ZoneLayout layout){
        playerManager.addListener(this, layout);
    }

    /**
     * true only registers this manager as the zone's callback. false stops the zone through
     * stopPlayback.
     */
    private void resumePlayback(boolean state, SpeakerEnums.ZoneLayout layout){
        if(!state)
            stopPlayback(layout);
        else
           playerManager.addCallback(this, layout);
    }

    /**
     * Loads a null track with the current playbackType, drops both now-playing sets and clears the
     * zone. No listening report is sent from here.
     */
    private void stopPlayback(SpeakerEnums.ZoneLayout layout){
        playerManager.loadTrack(null, null, null, null,
                null, playbackType, layout);
        setStationNowPlaying(null);
        setPodcastNowPlaying(null);
        playerManager.clearZone(layout);
    }

    /**
     * Works in two stages. While the zone is active or prepared and its legacy media type matches
     * held now-playing data, a FAIL report goes out and the counters stop. Separately, the zone's
     * non-legacy media type decides whether playback is retried on a background thread. Without
     * matching now-playing data, the error is reported and the zone stopped straight away.
     */
    @Override
    public void onError(final SpeakerEnums.ZoneLayout layout,
                        MusicService service,
                        MediaError error) {
        TuneInLogger.logError("PlayFiTuneInSingleton", " errorOccurred() ");
        if (PlayerManager.getInstance().isActive(layout)
                || PlayerManager.getInstance().isPrepared(layout)) {
            if (PlayerManager.getInstance().getMediaTypeLegacy(layout)
                    == MusicService.TUNEIN_STATION && getStationNowPlaying() != null){
                reportTrigger(getStationNowPlaying().getPrimary().getGuideId(), Trigger.FAIL);
                stopListening();
            } else if(PlayerManager.getInstance().getMediaTypeLegacy(layout)
                    == MusicService.TUNEIN_PODCAST && getPodcastNowPlaying() != null){
                reportTrigger(getPodcastNowPlaying().getSecondary().getGuideId(), Trigger.FAIL);
                stopListening();
            }
        }

        if (playerManager.getMediaType(layout) == MusicService.TUNEIN_PODCAST &&
                getPodcastNowPlaying() != null ||
                playerManager.getMediaType(layout) == MusicService.TUNEIN_STATION &&
                        getStationNowPlaying() != null) {
            // The retry runs off the callback thread because it can make network requests and must
            // wait for lock.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                    // First tries the playlist URLs left over from the last tryPlaylist. Only then
                    // does it try the remaining end points through playChild, again from the head
                    // of the list. With neither, or when both fail, the error is reported and the
                    // zone is stopped.
                    PlayerTypes.PlayerError result = PlayerTypes.PlayerError.INVALID_URL;
                    if (playlistUrls != null && !playlistUrls.isEmpty()) {
                        try {
                            // The titles come from playbackType, not from the zone's media type
                            // that let the retry start.
                            if (playbackType == MusicService.TUNEIN_PODCAST) {
                                result = tryPlaylist(getPodcastNowPlaying().getSecondary().getTitle(),
                                        getPodcastNowPlaying().getPrimary().getTitle(),
                                        getPodcastNowPlaying().getPrimary().getImage(),
                                        MusicService.TUNEIN_PODCAST,
                                        layout);
                            } else {
                                result = tryPlaylist(getStationNowPlaying().getPrimary().getTitle(),
                                        getStationNowPlaying().getPrimary().getSubtitle(),
                                        getStationNowPlaying().getPrimary().getImage(),
                                        MusicService.TUNEIN_STATION,
                                        layout);
                            }
                        } catch (TuneInException e) {
                            e.printStackTrace();
                        }
                    }
                    if (result != PlayerTypes.PlayerError.NO_ERROR
                            && mediaEndPoints != null && !mediaEndPoints.isEmpty()) {
                        // playChild tries only what is left in mediaEndPoints, because it removed
                        // every end point it tried earlier.
                        result = toPlayerState(playChild(getCurrentChild(), layout));
                    }
                    if (result != PlayerTypes.PlayerError.NO_ERROR) {
                        TuneInErrorNotifier.getInstance().notifyError(TuneInErrorCode.PLAYBACK_ERROR, layout);
                        resumePlayback(false, layout);
                    }
                    }
                }
            }).start();
        }
        else{
            // Reached when no now-playing data matches the zone's media type, so there is nothing
            // to retry.
            TuneInErrorNotifier.getInstance().notifyError(TuneInErrorCode.PLAYBACK_ERROR, layout);
            resumePlayback(false, layout);
        }
    }

    /**
     * Chooses the branch by playbackType and ignores the type argument. Stations report under the
     * primary guide id and podcasts under the secondary one. PLAY_STARTED creates the second
     * counter and the report timer only when they are null. Because PAUSED does not call
     * stopListening, a later PLAY_STARTED keeps counting and does not schedule a second periodic
     * report. END_OF_TRACK sends END and then stops everything.
     */
    @Override
    public void onEvent(final SpeakerEnums.ZoneLayout layout,
                        MusicService type,
                        PlaybackEvent event) {
        if (playbackType == MusicService.TUNEIN_STATION) {
            switch (event) {
                case PLAY_STARTED:
                    if (getStationNowPlaying() != null) {
                        NowPlayingDataSet channel = getStationNowPlaying();
                        if (playTimer == null){
                            playTimer = new PlayTimerThread();
                            playTimer.start();
                        }
                        // The timer must be assigned before reportTrigger runs, because its
                        // PERIODIC case schedules on this field from another thread.
                        if (reportTimer == null) {
                            reportTimer = new Timer("TuneIn");
                            reportTrigger(channel.getPrimary().getGuideId(), Trigger.PERIODIC);
                        }
                    }
                    break;
                case PAUSED:
                case EXTERNAL_PAUSE:
                    if (getStationNowPlaying() != null) {
                        // PAUSE carries the seconds played since the last report and then moves
                        // lastReportedPosition forward.
                        reportTrigger(getStationNowPlaying().getPrimary().getGuideId(),
                                Trigger.PAUSE);
                    }
                    break;
                case END_OF_TRACK:
                    if (getStationNowPlaying() != null) {
                        reportTrigger(getStationNowPlaying().getPrimary().getGuideId(), Trigger.END);
                        stopListening();
                    }
                    break;
                default:
                    break;
            }
        }
        else if(playbackType == MusicService.TUNEIN_PODCAST) {
            switch (event) {
                case PLAY_STARTED:
                    if (getPodcastNowPlaying() != null) {
                        NowPlayingDataSet podcast = getPodcastNowPlaying();
                        if (playTimer == null) {
                            playTimer = new PlayTimerThread();
                            playTimer.start();
                        }
                        if (reportTimer == null) {
                            reportTimer = new Timer("TuneIn");
                            reportTrigger(podcast.getSecondary().getGuideId(), Trigger.PERIODIC);
                        }
                        // Only the podcast start sends this player command, with a fixed string
                        // and the zone; its result is not used.
                        playerManager.dispatchCommand(
                                391807,
                                new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", layout});
                    }
                    break;
                case PAUSED:
                case EXTERNAL_PAUSE:
                    if (getPodcastNowPlaying() != null) {
                        reportTrigger(getPodcastNowPlaying().getSecondary().getGuideId(),
                                Trigger.PAUSE);
                    }
                    break;
                case END_OF_TRACK:
                    if (getPodcastNowPlaying() != null) {
                        reportTrigger(getPodcastNowPlaying().getSecondary().getGuideId(), Trigger.END);
                        stopListening();
                        // Only the podcast end clears autoResumePending; the station end leaves it
                        // unchanged.
                        autoResumePending = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Acts only during podcast playback and uses onStateChanged, that is volume above limit plus
     * 30, on currentDevice. Volume at or below the threshold while not pending sends the command,
     * sets pending and returns true. Volume above it while pending sends the command, clears
     * pending and returns true. Any other mix returns false. For example, three calls at low, low
     * and then high volume return true, false and true.
     */
    boolean shouldResumePodcast(){
        boolean result = false;

        if(playbackType != null) {
            if (playbackType == MusicService.TUNEIN_PODCAST) {
                boolean response = onStateChanged(MusicService.TUNEIN_PODCAST, true, currentDevice);
                if(!response && !autoResumePending){
                    playerManager.dispatchCommand(
                            391807,
                            new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64",
                                    currentDevice});
                    autoResumePending = true;
                    return true;
                }
                else if(response && autoResumePending){
                    playerManager.dispatchCommand(
                            391807,
                            new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64",
                                    currentDevice});
                    autoResumePending = false;
                    return true;
                }

            }
        }

        return result;
    }

    /**
     * Converts by ordinal, so it relies on PlayerTypes.PlayerError and PlayQueueResult declaring their
     * shared constants in the same order. For example, a PlayerError with ordinal 3 becomes the
     * PlayQueueResult at index 3. An ordinal past the end of PlayQueueResult falls back to
     * INVALID_METADATA. Reordering either enum silently changes every mapped result.
     */
    private PlayQueueResult toResultCode(PlayerTypes.PlayerError e){

        int size = e.ordinal();
        PlayQueueResult model = PlayQueueResult.INVALID_METADATA;
        if(PlayQueueResult.values().length > size){
            model = PlayQueueResult.values()[size];
        }

        return model;
    }

    /**
     * The reverse ordinal mapping of toResultCode, with the same ordering rule. Any ordinal beyond
     * PlayerTypes.PlayerError's range becomes INVALID_METADATA.
     */
    private PlayerTypes.PlayerError toPlayerState(PlayQueueResult e){

        int size = e.ordinal();
        PlayerTypes.PlayerError model = PlayerTypes.PlayerError.INVALID_METADATA;

        if(PlayerTypes.PlayerError.values().length > size){
            model = PlayerTypes.PlayerError.values()[size];
        }

        return model;
    }

    /**
     * Always returns a new ArrayList, empty when the data set or its array is null. The cast to
     * ArrayList in playItem relies on this.
     */
    private List<MediaEndPoint> fetchEndPoints(final String guideId) throws TuneInException {

        MediaEndPointDataSet tuneInEndPointModel = fetchMediaEndPoints(guideId);

        List<MediaEndPoint> endpoints = new ArrayList<>();

        if(tuneInEndPointModel != null && tuneInEndPointModel.getMediaEndPoints() != null) {
            Collections.addAll(endpoints, tuneInEndPointModel.getMediaEndPoints());
        }

        return endpoints;
    }

    /**
     * Needs init to have run and releaseResources not to have run since, because cache is used
     * without a check.
     */
    RecentDataSet getCachedStation(){
        return cache.getLocalData();
    }

    /**
     * Matches only a case-sensitive suffix. "live.m3u8" gives HLS and "a.mpd" gives DASH, while
     * "live.M3U8" or "live.m3u8?t=1" give UNKNOWN, as does a null URL.
     */
    @Override
    public StreamFormat checkType(String url,
                                SpeakerEnums.ZoneLayout layout) {
        StreamFormat type = StreamFormat.UNKNOWN;
        if(url != null){
            if(url.endsWith(".m3u8")) {
                type = StreamFormat.HLS;

            }
            else if(url.endsWith(".mpd")) {
                type = StreamFormat.DASH;

            }
        }
        return type;
    }

    // Asks the NTP servers in turn; falls back to the local clock.
    private long fetchServerTime(){
        long serverMillis = 0;
        // Stops at the first nonzero time, so a reply that decodes to exactly 0 counts as a
        // failure. Each server can block up to the 10 second timeout set in init.
        for(int i=0; i<TuneInConstants.NTP_SERVERS.length && serverMillis == 0; i++){
            try {
                InetAddress inetAddress = InetAddress.getByName(TuneInConstants.NTP_SERVERS[i]);
                // The NTP transmit timestamp converted to Java epoch milliseconds is used as the
                // listen id.
                serverMillis = ntpClient.getTime(inetAddress).getMessage().getTransmitTimeStamp().getTime();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(serverMillis == 0)
            serverMillis = new Date().getTime();

        return serverMillis;
    }

    /**
     * playedSeconds is captured on the calling thread before the worker starts, because callers
     * run stopListening right after this call and that resets both counters. For example, elapsed
     * 300 and last 240 still send 60 with FAIL, STOP or END. PAUSE and PERIODIC instead read the
     * fields when they send.
     */
    private void reportTrigger(final String guideId,
                               final Trigger trigger){
        final int playedSeconds = elapsedSeconds - lastReportedPosition;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (trigger) {
                        case PAUSE:
                            reportPlayback(guideId,
                                    Trigger.PAUSE,
                                    elapsedSeconds - lastReportedPosition,
                                    "",
                                    fetchServerTime(),
                                    "");
                            // Moved forward only after the send succeeds. If the send throws,
                            // those seconds are included in the next report.
                            lastReportedPosition = elapsedSeconds;
                            break;

                        case PERIODIC:
                            // The first run is immediate, then every 1,800,000 ms, which is 30
                            // minutes. Each tick starts a thread so that network calls do not hold
                            // up the timer's own thread.
                            reportTimer.scheduleAtFixedRate(new TimerTask() {
                                @Override
                                public void run() {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // When the recorded zone is neither active nor
                                                // prepared, STOP is sent instead, and stopListening
                                                // cancels this timer.
                                                if(!playerManager.isActive(currentDevice) &&
                                                        !playerManager.isPrepared(currentDevice)){
                                                    reportPlayback(guideId,
                                                            Trigger.STOP,
                                                            elapsedSeconds - lastReportedPosition,
                                                            "",
                                                            fetchServerTime(),
                                                            "");
                                                    stopListening();
                                                    return;
                                                }
                                                reportPlayback(guideId,
                                                        Trigger.PERIODIC,
                                                        elapsedSeconds - lastReportedPosition,
                                                        "",
                                                        fetchServerTime(),
                                                        "");
                                                lastReportedPosition = elapsedSeconds;
                                            } catch (TuneInException e) {
                                                e.printStackTrace();
                                                // A failed periodic send stops both counters, so
                                                // reporting stays off until the next PLAY_STARTED.
                                                stopListening();
                                            }
                                        }
                                    }, "TuneIn").start();
                                }
                            }, 0L, 1800000L);
                            break;

                        case FAIL:
                        case STOP:
                        case END:
                            reportPlayback(guideId,
                                    trigger,
                                    playedSeconds,
                                    "",
                                    fetchServerTime(),
                                    "");
                            break;
                    }
                } catch (TuneInException e) {
                    e.printStackTrace();
                    TuneInLogger.logError("PlayFiTuneInSingleton", "Listening report failed...");
                }
            }
        }).start();
    }

    /**
     * Asks the counter thread to end, which it does after its current one-second sleep, and
     * cancels the report timer. Both fields go back to null so the next PLAY_STARTED creates new
     * ones. lastReportedPosition is reset every time, elapsedSeconds only when a counter thread
     * existed.
     */
    private void stopListening() {
        if(playTimer != null){
            playTimer.requestStop();
            elapsedSeconds = 0;
            playTimer = null;
        }

        if (reportTimer != null) {
            reportTimer.cancel();
            reportTimer = null;
        }

        lastReportedPosition = 0;
    }

    /**
     * Under lock. A non-Child item returns INVALID_URL. If the zone is already playing this guide
     * id as the same kind of content, NO_ERROR is returned without a restart. Otherwise the
     * current playback gets a STOP report, old end points and URLs are dropped, new end points are
     * fetched and playChild tries them. currentChild changes only on success.
     */
    @Override
    public PlayQueueResult playItem(MediaItem song,
                                     SpeakerEnums.ZoneLayout layout) {
        synchronized (lock) {
            PlayQueueResult resultCode = PlayQueueResult.INVALID_URL;

            if (song instanceof Child) {
                Child child = (Child) song;

                if (playerManager.isActive(layout) || playerManager.isPrepared(layout)) {
                    if (playerManager.getMediaType(layout) == MusicService.TUNEIN_PODCAST &&
                            getPodcastNowPlaying() != null &&
                            getPodcastNowPlaying().getSecondaryId().equals(child.getGuideId())) {
                        return toResultCode(PlayerTypes.PlayerError.NO_ERROR);           // No-op
                    } else if (playerManager.getMediaType(layout) == MusicService.TUNEIN_STATION &&
                            getStationNowPlaying() != null &&
                            getStationNowPlaying().getPrimaryId().equals(child.getGuideId())) {
                        return toResultCode(PlayerTypes.PlayerError.NO_ERROR);           // No-op
                    }
                }

                // Runs while the old now-playing data is still set, so the STOP report names the
                // item being replaced.
                stopCurrent();

                if (mediaEndPoints != null && !mediaEndPoints.isEmpty()) {
                    mediaEndPoints.clear();
                }
                if (playlistUrls != null && !playlistUrls.isEmpty()) {
                    playlistUrls.clear();
                }

                try {
                    // On a fetch failure the list emptied above stays in place, so onError finds
                    // no end points to fall back to.
                    mediaEndPoints = (ArrayList<MediaEndPoint>) fetchEndPoints(child.getGuideId());
                } catch (TuneInException e) {
                    e.printStackTrace();
                    return toResultCode(PlayerTypes.PlayerError.INVALID_URL);
                }

                resultCode = playChild(child, layout);

                if (resultCode == PlayQueueResult.NO_ERROR) {
                    setCurrentChild(child);
                }
            }
            return resultCode;
        }
    }

    @Override
    public void stop(SpeakerEnums.ZoneLayout layout) {
        playerManager.clearZone(layout);
    }

    @Override
    public int getElapsedTime(SpeakerEnums.ZoneLayout layout) {
        return playerManager.getVolumeLimit(layout);
    }

    @Override
    public boolean isActive(SpeakerEnums.ZoneLayout layout) {
        return playerManager.isActive(layout) || playerManager.isPrepared(layout);
    }

    @Override
    public boolean isCurrentService(SpeakerEnums.ZoneLayout layout) {
        return playerManager.getMediaType(layout) == MusicService.TUNEIN_STATION ||
                playerManager.getMediaType(layout) == MusicService.TUNEIN_PODCAST;
    }

    @Override
    public boolean isStopped(SpeakerEnums.ZoneLayout layout) {
        return playerManager.isAvailable(layout);
    }

    @Override
    public boolean canPlay(MusicService service,
                                SpeakerEnums.ZoneLayout layout) {
        return true;
    }

    @Override
    public boolean setPlaybackState(MusicService service,
                               boolean isNowPlayingPaneVisible,
                               SpeakerEnums.ZoneLayout layout) {
        boolean result = false;
        if(playbackType == MusicService.TUNEIN_PODCAST){
            if(!(Boolean)PlayerManager.getInstance().dispatchCommand(
                        391809,
                        new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", layout})){
                int vol = getElapsedTime(layout) - 10;
                if (vol > 0)
                    playerManager.setVolume(vol, layout);
                else
                    playerManager.setVolume(0, layout);

                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean playWithOptions(MusicService service,
                                SpeakerEnums.ZoneLayout layout,
                                boolean isNowPlayingPaneVisible) {

        PlayQueueResult playerError;
        boolean result = false;

        synchronized (lock) {
            if(childList != null && childList.size() > 0 && getCurrentChild() != null){
                playerError = serviceHandle.next(childList.indexOf(getCurrentChild()),
                        layout);
            }
            else{
                return result;
            }
        }

        if(playerError == PlayQueueResult.NO_ERROR)
            result = true;

        return result;
    }

    @Override
    public void onStopped() {
        SpeakerEnums.ZoneLayout layout = PlayFiController.getInstance().getZone();
        if (PlayerManager.getInstance().isActive(layout)
                || PlayerManager.getInstance().isPrepared(layout)) {
            if (PlayerManager.getInstance().getMediaTypeLegacy(layout)
                    == MusicService.TUNEIN_STATION
                    && getStationNowPlaying() != null) {
                reportTrigger(getStationNowPlaying().getPrimary().getGuideId(), Trigger.STOP);
                stopListening();
            } else if (PlayerManager.getInstance().getMediaTypeLegacy(layout)
                    == MusicService.TUNEIN_PODCAST && getPodcastNowPlaying() != null){
                reportTrigger(getPodcastNowPlaying().getSecondary().getGuideId(), Trigger.STOP);
                stopListening();
            }
        }
        releaseResources();
    }

    /**
     * Detaches the queue from its zone, tells the listener, drops the lists, stops the counters
     * and closes the database. playbackType and the now-playing sets are kept, and init must run
     * again before any cache use.
     */
    private void releaseResources(){
        serviceHandle.setZone(null);
        notifyStopped();
        childList = null;
        mediaEndPoints = null;
        playlistUrls = null;
        stopListening();

        if(cache != null){
            cache.close();
            cache = null;
        }
    }


    /**
     * The listener is read when the posted task runs on the main thread, not when this is called,
     * and a null listener is skipped.
     */
    private void notifyStopped(){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized(TuneInManager.this){
                    if (listener != null){
                        listener.onStopped();
                    }
                }
            }
        });
    }

    @Override
    public boolean onStateChanged(MusicService service,
                                boolean isNowPlayingPaneVisible,
                                SpeakerEnums.ZoneLayout layout) {
        boolean result = false;

        int vol = playerManager.getVolume(layout);
        if(playerManager.getVolumeLimit(layout) + 30 < vol){
            result = true;
        }

        return result;
    }


    @Override
    public boolean playNext(MusicService service,
                                boolean isNowPlayingPaneVisible,
                                SpeakerEnums.ZoneLayout layout) {
        boolean result = false;

        if(playbackType == MusicService.TUNEIN_PODCAST) {
            if(!(Boolean)PlayerManager.getInstance().dispatchCommand(
                    391809,
                    new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", layout})){
                int vol = playerManager.getVolume(layout);
                int limit = playerManager.getVolumeLimit(layout);
                if((limit + 30)
                        < vol){
                    playerManager.setVolume(limit
                            + 30, layout);
                    result = true;
                }
                else{
                    resumePlayback(false, layout);
                }
            }
            else{
                resumePlayback(false, layout);
            }
        }
        else if (playbackType == MusicService.TUNEIN_STATION) {
            MediaItem item = playerManager.getSession(layout);
            if (item != null) {
                result = PlayerTypes.PlayerError.NO_ERROR == playerManager.loadTrack(item.getSongURI(), item.getSongName(),
                        item.getArtistName(), item.getAlbumName(), item.getAlbumArtURI(), service, layout);
            }
        }

        return result;
    }

    @Override
    public void onCompleted() {
        SpeakerEnums.ZoneLayout layout = PlayFiController.getInstance().getZone();
        if (PlayerManager.getInstance().isActive(layout)
                || PlayerManager.getInstance().isPrepared(layout)) {
            if (PlayerManager.getInstance().getMediaTypeLegacy(layout)
                    == MusicService.TUNEIN_STATION
                    && getStationNowPlaying() != null) {
                reportTrigger(getStationNowPlaying().getPrimary().getGuideId(), Trigger.STOP);
                stopListening();
            } else if (PlayerManager.getInstance().getMediaTypeLegacy(layout)
                    == MusicService.TUNEIN_PODCAST && getPodcastNowPlaying() != null) {
                reportTrigger(getPodcastNowPlaying().getSecondary().getGuideId(), Trigger.STOP);
                stopListening();
            }
        }
    }

    // The player makes no other call on the metadata player it holds for TuneIn: TuneIn plays
    // through its PlayQueue, so these have nothing to do.
    @Override
    public void updateMetadata(SpeakerEnums.ZoneLayout layout, String trackName, String albumName,
                               String artistName, String artworkUrl, String streamUrl) {
    }

    /**
     * Never starts playback; returns false.
     */
    @Override
    public boolean play(MusicService service, SpeakerEnums.ZoneLayout layout) {
        return false;
    }

    @Override
    public boolean onStateUpdated(MusicService service, boolean state, SpeakerEnums.ZoneLayout layout) {
        return false;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public boolean isPlaying() {
        return playerManager.isActive(PlayFiController.getInstance().getZone());
    }

    @Override
    public RepeatMode getSession() {
        return RepeatMode.REPEAT_OFF;
    }

    long cacheChild(Child child){
        // Stores the child as a favourite keyed by its guide id and returns addFavorite's result.
        return cache.addFavorite(child.getGuideId(), child);
    }

    BrowseDataSet buildBrowseGroups() {
        // Groups the stored favourites into at most three items, in the order stations, episodes,
        // podcasts, leaving out empty groups. Above 100 favourites, only the last one is deleted
        // from the database and left out, so 102 stored give 101 here. The local childList hides
        // the field of the same name.
        List<Child> childList;
        List<Child> stationList = new ArrayList<>();
        List<Child> episodeList = new ArrayList<>();
        List<Child> podcastList = new ArrayList<>();
        ArrayList<Item> items = new ArrayList<>();
        BrowseDataSet browseDataSet = new BrowseDataSet();

        childList = cache.getFavorites();
        if (childList.size() > 0) {
            if (childList.size() > 100) {
                String guideId = childList.get(childList.size() - 1).getGuideId();
                if (StringUtils.isNotEmpty(guideId)) {
                    // cacheGuide deletes the favourite row with this guide id.
                    cacheGuide(guideId);
                }
                childList.remove(childList.size() - 1);
            }

            for (Child child : childList) {
                // Program goes to podcasts, Topic and AudioClip to episodes, and any other type to
                // stations.
                switch (child.getType()) {

                    default:
                        stationList.add(child);
                        break;


                    case "Program":
                        podcastList.add(child);
                        break;


                    case "Topic":
                    case "AudioClip":
                        episodeList.add(child);
                        break;
                }
            }
        }

        if (stationList.size() > 0) {
            items.add(toItem((ArrayList<Child>) stationList));
        }
        if (episodeList.size() > 0) {
            items.add(toItem((ArrayList<Child>) episodeList));
        }
        if (podcastList.size() > 0) {
            items.add(toItem((ArrayList<Child>) podcastList));
        }

        browseDataSet.setItems(items.toArray(new Item[items.size()]));
        browseDataSet.setItemsCount(items.size());

        return browseDataSet;
    }

    /**
     * The title depends on the first child's type, so a stations group led by a type other than
     * Station gets no title. Callers pass only non-empty lists, which get(0) needs.
     */
    private Item toItem(ArrayList<Child> childs) {

        Item item = new Item();

        if (childs != null) {

            item.setChilds(childs.toArray(new Child[childs.size()]));
            item.setChildCount(childs.size());
            String type = childs.get(0).getType();

            switch (type) {

                case "Topic":
                case "AudioClip":
                    item.setTitle("Episodes");
                    break;

                case "Program":
                    item.setTitle("Podcasts");
                    break;

                case "Station":
                    item.setTitle("Stations");
                    break;

            }
        }

        return item;
    }

    // Tries the media end points in turn until one of them plays.
    private PlayQueueResult playChild(Child child, final SpeakerEnums.ZoneLayout layout){
        // Requires a non-null mediaEndPoints, which playItem and onError ensure. For each head end
        // point, one without a play URL is dropped. The play URL is parsed into playlistUrls, and
        // tryPlaylist is run with fresh now-playing data, as a podcast for Topic and AudioClip and
        // as a station otherwise. Missing now-playing parts return INVALID_URL at once without
        // trying later end points. A success records state and returns. A failure drops the end
        // point and sends a failure report after the last one.
        String media, streamUrl;
        PlayerTypes.PlayerError playerError = null;
        PlayerTypes.PlayerError error;

        try {
            if(mediaEndPoints.isEmpty()){
                return toResultCode(PlayerTypes.PlayerError.INVALID_URL);
            }
            else {
                do {
                    MediaEndPoint mediaEndPoint;
                    mediaEndPoint = mediaEndPoints.get(0);
                    media = mediaEndPoint.getGuideId();
                    streamUrl = "";

                    if (mediaEndPoint.getActions() != null && mediaEndPoint.getActions().getPlay() != null) {
                        streamUrl = mediaEndPoints.get(0)
                                .getActions().getPlay().getPlayUrl();
                    }
                    if (StringUtils.isEmpty(streamUrl)) {
                        mediaEndPoints.remove(mediaEndPoint);
                        if (!mediaEndPoints.isEmpty()) {
                            continue;
                        } else {
                            return toResultCode(PlayerTypes.PlayerError.INVALID_URL);
                        }
                    }

                    // A null parse result leaves playlistUrls null, and tryPlaylist then returns
                    // INVALID_URL for this end point.
                    playlistUrls = PlaylistParser.parsePlaylist(streamUrl);

                    TuneInLogger.logInfo("PlayFiTuneInSingleton", "STATION PLAYBACK  =" +
                            playlistUrls);

                    // A play URL that yields no entries is tried by itself as the only URL.
                    if (playlistUrls != null && playlistUrls.isEmpty()) {
                        TuneInLogger.logInfo("PlayFiTuneInSingleton", " Playlist is Empty, So lets submit the original URL for playback.");
                        playlistUrls.add(streamUrl);
                    }

                    if (child.getType().equals("Topic") || child.getType().equals("AudioClip")) {

                        NowPlayingDataSet nowPlaying;
                        // Now-playing data is requested again for every end point tried, always
                        // for the child's guide id.
                        nowPlaying = fetchNowPlaying(child.getGuideId());
                        if (nowPlaying != null && nowPlaying.getPrimary() != null && nowPlaying.getSecondary() != null) {
                            playerError = tryPlaylist(nowPlaying.getSecondary().getTitle(),
                                    nowPlaying.getPrimary().getTitle(),
                                    nowPlaying.getPrimary().getImage(),
                                    MusicService.TUNEIN_PODCAST, layout);
                        } else {
                            return toResultCode(PlayerTypes.PlayerError.INVALID_URL);
                        }

                        if (playerError == PlayerTypes.PlayerError.NO_ERROR) {

                            mediaEndPoints.remove(mediaEndPoint);
                            playbackType = MusicService.TUNEIN_PODCAST;
                            setPodcastNowPlaying(nowPlaying);
                            setStationNowPlaying(null);

                            cache.storeLocalData(child.getGuideId(), child);
                            setCurrentDevice(layout);
                            // The start report pairs the podcast's secondary guide id with the end
                            // point's own guide id as stream id.
                            reportPlayAsync(nowPlaying.getSecondary().getGuideId(),
                                    media,
                                    nowPlaying.getToken(),
                                    "",
                                    false,
                                    "");

                            return PlayQueueResult.NO_ERROR;
                        } else {
                            mediaEndPoints.remove(mediaEndPoint);
                            if (mediaEndPoints.isEmpty()) {
                                reportPlayAsync(nowPlaying.getSecondary().getGuideId(),
                                        media,
                                        nowPlaying.getToken(),
                                        "",
                                        true,
                                        playerError.name());
                            }
                        }
                    } else {

                        NowPlayingDataSet nowPlaying = fetchNowPlaying(child.getGuideId());
                        if (nowPlaying != null && nowPlaying.getPrimary() != null) {
                            playerError = tryPlaylist(nowPlaying.getPrimary().getTitle(),
                                    nowPlaying.getPrimary().getSubtitle(),
                                    nowPlaying.getPrimary().getImage(),
                                    MusicService.TUNEIN_STATION, layout);
                        } else {
                            return toResultCode(PlayerTypes.PlayerError.INVALID_URL);
                        }

                        if (playerError == PlayerTypes.PlayerError.NO_ERROR) {
                            mediaEndPoints.remove(mediaEndPoint);
                            playbackType = MusicService.TUNEIN_STATION;
                            setPodcastNowPlaying(null);
                            setStationNowPlaying(nowPlaying);
                            cache.storeLocalData(child.getGuideId(), child);
                            setCurrentDevice(layout);
                            reportPlayAsync(nowPlaying.getPrimary().getGuideId(),
                                    media,
                                    nowPlaying.getToken(),
                                    "",
                                    false,
                                    "");

                            return PlayQueueResult.NO_ERROR;
                        } else {
                            mediaEndPoints.remove(mediaEndPoint);
                            if (mediaEndPoints.isEmpty()) {
                                reportPlayAsync(nowPlaying.getPrimary().getGuideId(),
                                        media,
                                        nowPlaying.getToken(),
                                        "",
                                        true,
                                        playerError.name());
                            }
                        }
                    }
                } while(!mediaEndPoints.isEmpty());
            }
        } catch (TuneInException e) {
            e.printStackTrace();
            return toResultCode(PlayerTypes.PlayerError.INVALID_URL);
        }

        // Reached only after every end point failed, returning the outcome of the last
        // tryPlaylist.
        error = playerError;
        return toResultCode(error);
    }

    /**
     * Sends STOP for whatever playbackType says is playing and stops the counters. The now-playing
     * sets stay until playChild replaces them.
     */
    private void stopCurrent() {
        if (playbackType != null) {
            if (playbackType == MusicService.TUNEIN_PODCAST && getPodcastNowPlaying() != null) {
                reportTrigger(getPodcastNowPlaying().getSecondaryId(), Trigger.STOP);
            } else if (playbackType == MusicService.TUNEIN_STATION && getStationNowPlaying() != null) {
                reportTrigger(getStationNowPlaying().getPrimaryId(), Trigger.STOP);
            }
            stopListening();
        }
    }

    void cacheGuide(String guideId){
        cache.deleteFavorite(guideId);
    }

    boolean isCached(String guideId){
        // Reads the whole favourite list from the database on each call and compares guide ids
        // exactly.
        List<Child> items = cache.getFavorites();
        for(Child child : items){
            if(child.getGuideId().equals(guideId)) return true;
        }
        return false;
    }

    /**
     * Counts the seconds played while running.
     */
    private class PlayTimerThread extends Thread{
        /**
         * Set to 1 when the thread is created, and the loop ends at the next check after requestStop.
         */
        private volatile int running = 1;

        /**
         * Sleeps a second before each increment, so the count falls behind real time by the loop's
         * own work. An interrupt is ignored, and only requestStop ends the loop.
         */
        @Override
        public void run(){
            while(running == 1){
                try {
                    Thread.sleep(1000);
                    elapsedSeconds++;
                } catch (InterruptedException e) {
                }
            }
        }

        public void requestStop(){
            running = 0;
        }
    }
}
