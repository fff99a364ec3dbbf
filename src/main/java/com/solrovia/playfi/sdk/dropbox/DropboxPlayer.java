/*
 * Plays a Dropbox track list on a speaker zone and keeps the account link id. playFromList
 * resolves a path through NativeBridge and loads it with PlayerManager; only on success does it
 * store the list, position, zone and the DROPBOX_MEDIA source that later calls check. playNext
 * picks the following index (shuffled, wrapped or plain) for playTrackAt, while playCurrent picks
 * the current or previous index for playTrack. Both resolve the URL and call loadTrack; on failure
 * they raise retryCount and recurse, forward from playTrackAt and backward from playTrack. A
 * successful load resets retryCount, so the limit counts consecutive failures.
 */
package com.solrovia.playfi.sdk.dropbox;

import android.content.Context;

import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.ErrorListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;

import java.util.ArrayList;
import java.util.Random;

/**
 * Plays a Dropbox track list through PlayerManager. The shuffleEnabled flag selects a shuffled
 * order, and repeatMode controls wrap-around on the unshuffled path. Failed attempts raise
 * retryCount, and once it reaches RETRY_COUNT_MAX, canRetry stops playback.
 */
class DropboxPlayer implements ErrorListener {
    private static String TAG = "sdk.dropbox";
    private static String LOG_PREFIX = "PlayFiDropboxSingleton - ";
    /**
     * Zone stored by playFromList. While it is null, unlink and stopPlayback use a fallback zone.
     */
    private SpeakerEnums.ZoneLayout zone;
    /**
     * Set to DROPBOX_MEDIA only by a successful playFromList. Until then playCurrent,
     * playFromListOrCurrent and setRepeatMode do nothing.
     */
    private PlayerTypes.MusicService sourceType;
    /**
     * Index into tracks of the track being played. stopPlayback sets it to -1.
     */
    private int selectedPosition;
    private final int RETRY_COUNT_MAX = 10;
    /**
     * Counts failures since the last successful loadTrack. canRetry stops playback when it reaches
     * RETRY_COUNT_MAX, so the tenth consecutive failure ends the retry chain.
     */
    private int retryCount;
    private Content[] tracks;
    /**
     * Stream URL last resolved from a track path. A null result makes the play methods skip
     * loading.
     */
    private String currentPath;
    private Content currentTrack;
    /**
     * Cleared at the start of every loadTrack and set again only when PlayerManager accepts the
     * track.
     */
    private boolean trackSelected;
    private boolean shuffleEnabled;
    private RepeatMode repeatMode;
    /**
     * Permutation of track indexes with shuffleStart at entry 0, rebuilt by regenerateShuffle.
     */
    private ArrayList<Integer> shuffleOrder;
    /**
     * Entry in shuffleOrder of the track last chosen by nextShuffled or previousShuffled.
     */
    private int shuffleIndex;
    /**
     * Track index placed first in each new shuffle order. A forced playNext under REPEAT_ONE
     * starts from the index after it.
     */
    private int shuffleStart;

    private NativeBridge nativeBridge = new NativeBridge();

    private Artist2 nativeParams = new Artist2();
    private Object lock;

    /**
     * Account id returned when linking; negative while no account is linked.
     */
    private int uid = -1;

    private String pendingLabel = null;
    private String pendingUrl = null;

    private Context context;

    /**
     * Empty constructor for the singleton.
     */
    protected DropboxPlayer(){
    }

    public void clearSession() {
        nativeBridge.clearSession();
    }

    /**
     * @return Singleton instance of DropboxPlayer
     */
    protected static synchronized DropboxPlayer getInstance() {
        return InstanceHolder.INSTANCE;
    }

    protected static class InstanceHolder {
        private static final DropboxPlayer INSTANCE = new DropboxPlayer();
    }

    protected void startSession(Context context){
        DropboxLog.info(TAG, LOG_PREFIX + "reporting dropbox entry ");
        // Runs on every call: reports the Dropbox entry to the controller's current zone, passing
        // the channel metadata.
        PlayerManager.getInstance().invokeCommand(PlayFiController.getInstance().getZone(), 391743, new Object[]{ChannelMetadata.getInstance()});
        // Only the first call, while no context is stored, keeps the Context and creates the lock
        // and native parameters. Later calls keep that first Context.
        if(this.context==null){
            this.context = context;
            if (lock == null) {
                lock = new Object();
            }

            if (nativeParams == null) {
                nativeParams = new Artist2();
            }
        }

        DropboxLog.debug(TAG, "==about to initialize the native...");
        // Runs on every call, passing the app key and secret held by nativeParams.
        PlayFiDropboxSDKJNI.a(nativeParams.getAppKey(), nativeParams.getAppSecret(), PlayFiDropboxSDKJNI.class.getClassLoader()); // initializing class
        DropboxLog.debug(TAG, "==native should have been initialized by now...");
    }

    /**
     * Method that checks if Dropbox has been linked and authorized for this application.
     *
     * @return true if linked, false if not.
     */
    protected boolean isLinked() {
        System.out.println(" =========== dropbox ==== UID =  " + uid);
        return (uid >= 0);
    }

    /**
     * Returns the URL used to link a Dropbox account. The arguments are not used.
     *
     * @return the link URL from the native bridge.
     */
    protected String getLinkUrl(String pendingLabel, String pendingUrl) {
        // Uses the context saved by startSession; before that call the field is still null.
        return nativeBridge.getLinkUrl(context);
    }

    protected boolean unlink() {
        boolean unlinked = false;
        // Only a linked account is unlinked. Otherwise nothing is sent and false is returned.
        if (uid >= 0) {
            resetUid();
            // Sent to the stored zone, or to the controller's zone when playFromList has not
            // stored one.
            PlayerManager.getInstance().invokeCommand(zone == null ? PlayFiController.getInstance().getZone() : zone, 9932687, new Object[0]);
            nativeBridge.clearSession();
            unlinked = true;
        }

        return unlinked;
    }


    private void resetUid() {
        uid = -1;
    }

    protected boolean linkAccount(String tokenReturn) {
        // The bridge's returned id becomes uid as is. A negative id therefore leaves isLinked
        // false even though this method returns true.
        uid = nativeBridge.linkAccount(tokenReturn);
        return true;
    }

    public Metadata getMetadata(String path) {
        return nativeBridge.getMetadata(path);
    }

    public String resolveStreamUrl(String path) {
        return nativeBridge.resolveStreamUrl(path);
    }

    public void setRoot(String path) {
        DropboxLog.info(TAG, LOG_PREFIX + " dropbox ... setRoot() path = " + path);
        nativeBridge.setRoot(path);
    }

    private void incrementRetry() {
        retryCount++;
    }

    /**
     * Returns true while retryCount is below 10. At the limit it asks playOrStop to stop instead,
     * which for a DROPBOX_MEDIA source clears the track list at once.
     */
    private boolean canRetry(SpeakerEnums.ZoneLayout zone) {
        if (retryCount < RETRY_COUNT_MAX) {
            return true;
        } else {
            playOrStop(false, zone);
            return false;
        }
    }

    @Override
    public void onError(SpeakerEnums.ZoneLayout zone, PlayerTypes.MusicService source, PlaybackConstants.MediaError error) {
        // Playback errors are not acted on here.
    }


    /**
     * Plays the current track, or the one before it when previous is set, wrapping from index 0 to
     * the last. For five tracks, position 0 with previous plays index 4. With shuffleEnabled it
     * steps back through the shuffle order and ignores previous. It does nothing unless the source
     * is DROPBOX_MEDIA, and it needs tracks to be set.
     */
    protected boolean playCurrent(boolean previous, SpeakerEnums.ZoneLayout zone){
        boolean played = false;
        if(sourceType == PlayerTypes.MusicService.DROPBOX_MEDIA){
            try {
                if(isShuffleEnabled()){
                    int previousTrackShuffledPosition = previousShuffled();
                    if(previousTrackShuffledPosition<0){
                        previousTrackShuffledPosition = getTracks().length-1;
                    }
                   played = playTrack(previousTrackShuffledPosition, getTracks()[previousTrackShuffledPosition], zone);

                } else {
                    int currentTrackPosition = getPosition();
                    if(previous){
                        currentTrackPosition--;
                        if(currentTrackPosition<0){
                            currentTrackPosition = getTracks().length-1;
                        }
                    }
                    played = playTrack(currentTrackPosition, getTracks()[currentTrackPosition], zone);
                }
            } catch (DropboxException e) {
                e.printStackTrace();

            }

        }
        return played;

    }

    /**
     * Loads the track at selectedPosition for playCurrent. The position is stored first, even if
     * loading fails, so a retry through playCurrent(true) steps back one from it: with 5 tracks, a
     * failure at index 2 retries index 1. A NETWORK_TIMEOUT while resolving skips the retry and
     * reports no internet. Other resolve failures, and loads that PlayerManager rejects, count
     * toward the retry limit.
     */
    private boolean playTrack(int selectedPosition, Content track, SpeakerEnums.ZoneLayout zone){
        setPosition(selectedPosition);
        if(track != null && track.getPath() != null ) {
            try {
                try {
                    currentPath = resolveStreamUrl(track.getPath());
                } catch(DropboxException de) {
                    de.printStackTrace();
                    if (de.getErrorEnum() == DropboxErrorCode.NETWORK_TIMEOUT) {
                        // Rethrown so the outer catch reports lost internet instead of retrying.
                        throw de;
                    }
                    incrementRetry();
                    if (canRetry(zone)) {
                        DropboxLog.info(TAG, LOG_PREFIX + " SHUFFLE --> RETURN 1 ");
                        // Retries backward: playCurrent(true) moves one position back from the one
                        // just stored.
                        return playCurrent(true, zone);
                    }
                    DropboxLog.info(TAG, LOG_PREFIX + " SHUFFLE --> RETURN 2 ");
                    return false;
                }
                if (currentPath != null) {
                    // Name and icon are read from tracks at selectedPosition, not from the track
                    // argument; from playCurrent both are the same object.
                    Content currentTrack = getTracks()[selectedPosition];
                    String trackPATH = currentTrack.getPath();
                    String iconPath = currentTrack.getIcon();
                    DropboxLog.info(TAG, LOG_PREFIX + "  dropbox :  Received path = " + track.getPath() + " trackList size = " + getTracks().length + " position = " + selectedPosition);
                    // Album and artist are passed as the literal texts shown. Only the name and
                    // icon come from the track.
                    final PlayerTypes.PlayerError result = loadTrack(currentPath, trackPATH, "album", "artist", iconPath, PlayerTypes.MusicService.DROPBOX_MEDIA, zone);
                    if (result == PlayerTypes.PlayerError.NO_ERROR) {
                        setCurrentTrack(track);

                        return true;
                    } else {
                        incrementRetry();
                        if(canRetry(zone)){
                            // When the source is no longer DROPBOX_MEDIA, the method falls through
                            // and returns false.
                            if(sourceType == PlayerTypes.MusicService.DROPBOX_MEDIA){
                                return playCurrent(true, zone);
                            }
                        } else {
                            return false;
                        }
                    }
                }
            } catch(DropboxException de) {
                // Timeouts are reported; any other Dropbox failure here ends playback of this track
                if (de.getErrorEnum() == DropboxErrorCode.NETWORK_TIMEOUT) {
                    PlayFiController.getInstance().reportNoInternet();
                }
            } catch (Exception e){
                // Any other failure ends playback of this track
            }
        } else {
            // A missing track or path counts as a failure and retries one position back.
            incrementRetry();
            return canRetry(zone) ? playCurrent(true, zone) : false;
        }

        return false;
    }

    /**
     * With forcePlay, the position is reset to 0 and playNext chooses the track; otherwise the
     * stored position is replayed. Nothing happens without a track list or for another source.
     */
    protected boolean playFromListOrCurrent(PlayerTypes.MusicService sourceType, SpeakerEnums.ZoneLayout zone, boolean forcePlay) {
        boolean success = false;
        if(sourceType == PlayerTypes.MusicService.DROPBOX_MEDIA) {
            if (getTracks() != null) {
                if(forcePlay) {
                    setPosition(0);

                    success = playNext(true, zone);
                } else {
                    success = playCurrent(false, zone);
                }
            }

        }
        return success;
    }

    /**
     * Method that plays the next shuffled track if shuffle is enabled or the next track in the list if shuffle is not enabled.
     *
     * @param zone The selected zone
     */
    protected boolean playNext(boolean shouldForcePlay, SpeakerEnums.ZoneLayout zone) {
        boolean success = false;
        try {
            int currentTrackPosition = getPosition();
            currentTrackPosition++;
                // Shuffle is checked first, so the repeat modes below only affect unshuffled
                // playback.
                if(isShuffleEnabled()) {
                    int nextTrackShuffledPosition;
                    // Once the last shuffle entry has been reached, a new order is built.
                    // nextShuffled then returns its entry 1, so the start track at entry 0 is not
                    // replayed. With 4 tracks and shuffleIndex 3, 3 + 1 >= 4 triggers the rebuild.
                    if (getShuffleIndex() + 1 >= getTracks().length) {
                        regenerateShuffle();
                    }
                    //translate index into random offset index
                    nextTrackShuffledPosition = nextShuffled();
                    if (nextTrackShuffledPosition >= getTracks().length) {
                        setCurrentTrack(null);
                        success = false;
                    } else {
                        success = playTrackAt(nextTrackShuffledPosition, getTracks()[nextTrackShuffledPosition], zone);
                    }
                } else if (currentTrackPosition >= getTracks().length && getRepeatMode() == RepeatMode.REPEAT_ALL) {
                    Content track = getTracks()[0];
                    setCurrentTrack(track);
                    success = playTrackAt(0, track, zone);
                } else if (getRepeatMode() == RepeatMode.REPEAT_ONE) {
                    int shuffleStart = getShuffleStart();
                    // A forced call moves on from shuffleStart rather than from the current
                    // position. A null entry there counts as a failure and advances shuffleStart
                    // by one before trying again.
                    if (shouldForcePlay) {
                        int shuffledStartTrackForward = shuffleStart + 1;
                        if (shuffledStartTrackForward >= getTracks().length) {
                            setCurrentTrack(null);
                            success = false;
                        } else if (getTracks()[shuffledStartTrackForward] == null) {
                            incrementRetry();
                            if(canRetry(zone)){
                                setShuffleStart(shuffledStartTrackForward);
                                success = playNext(shouldForcePlay, zone);
                            }
                        } else {
                            Content track = getTracks()[shuffledStartTrackForward];
                            setCurrentTrack(track);
                            success = playTrackAt(shuffledStartTrackForward, track, zone);
                        }
                    } else {
                        // Without forcing, REPEAT_ONE replays the track at the current position.
                        Content track = getTracks()[getPosition()];
                        setCurrentTrack(track);
                        success = playTrackAt(getPosition(), track, zone);
                    }

                } else {
                    // Plain advance. Past the last track the current track is cleared and false is
                    // returned, so playback ends without wrapping.
                    int originalTrackPosition = getPosition();
                    originalTrackPosition++;
                    if (originalTrackPosition >= getTracks().length) {
                        setCurrentTrack(null);
                        success = false;
                    } else {
                        success = playTrackAt(originalTrackPosition, getTracks()[originalTrackPosition], zone);
                    }
                }

        } catch(DropboxException de) {
            de.printStackTrace();
        }

        return success;
    }

    /**
     * With shouldPlay, registers this player as PlayerManager's callback for the zone. Otherwise a
     * DROPBOX_MEDIA source is stopped at once, and any other source gets one more playNext on a
     * new thread, stopping only if that fails. Returns true in every case.
     */
    boolean playOrStop(boolean shouldPlay, final SpeakerEnums.ZoneLayout zone){
        if(!shouldPlay){
            if(sourceType ==PlayerTypes.MusicService.DROPBOX_MEDIA){
                stopPlayback(zone);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                        boolean played = playNext(false, zone);
                        if (!played){
                            stopPlayback(zone);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    }
                }).start();
            }

        } else {
            PlayerManager.getInstance().addCallback(this, zone);
        }
        return true;
    }

    /**
     * Loads null to unload, clears the track list and current track, sets the position to -1, then
     * sends the same command unlink sends and clears the zone. The unload goes to the stored zone
     * or ZONE_0, while the command and the clear go to the zone argument.
     */
    private void stopPlayback(SpeakerEnums.ZoneLayout zone){
        PlayerManager.getInstance().loadTrack(null, null, null, null, null, sourceType, this.zone == null ? SpeakerEnums.ZoneLayout.ZONE_0 : this.zone);
        if (getTracks() != null){
            setTracks(null);
        }
        setCurrentTrack(null);
        setPosition(-1);
        PlayerManager.getInstance().invokeCommand(zone, 9932687, new Object[0]);
        PlayerManager.getInstance().clearZone(zone);
    }

    /**
     * Forward counterpart of playTrack, used by playNext. Failures retry through playNext(true),
     * so they move on to a following track instead of back. A NETWORK_TIMEOUT sends the stop
     * command to the zone and reports no internet without retrying; other resolve failures count
     * toward the limit.
     */
    private boolean playTrackAt(int selectedPosition, Content track, SpeakerEnums.ZoneLayout zone){
        setPosition(selectedPosition);
        if(track == null || track.getPath() == null){
            incrementRetry();
            if(canRetry(zone)){
                if (sourceType == PlayerTypes.MusicService.DROPBOX_MEDIA) {
                    return playNext(true, zone);
                }
            } else {
                return false;
            }
        }
        try {
            DropboxLog.info(TAG, LOG_PREFIX + "DROPBOX trackPATH = " + track.getPath() + " and selectedPosition = " + selectedPosition);
            try{
                currentPath = resolveStreamUrl(track.getPath());
            } catch(DropboxException de) {
                de.printStackTrace();
                throw de;
            }

            if (currentPath != null) {
                Content currentTrack = getTracks()[selectedPosition];
                String trackPATH = currentTrack.getPath();
                String iconPath = currentTrack.getIcon();

                DropboxLog.info(TAG, LOG_PREFIX + "  dropbox :  Received path = " + track.getPath() + " trackList size = " + getTracks().length + " position = " + selectedPosition);
                final PlayerTypes.PlayerError result = loadTrack(currentPath, trackPATH, "album", "artist", iconPath, PlayerTypes.MusicService.DROPBOX_MEDIA, zone);
                if (result == PlayerTypes.PlayerError.NO_ERROR) {
                    setCurrentTrack(track);
                    return true;
                } else {
                    incrementRetry();
                    if (canRetry(zone)) {
                        if (sourceType == PlayerTypes.MusicService.DROPBOX_MEDIA) {
                            return playNext(true, zone);
                        }
                    } else {
                        return false;
                    }
                }
            }
        } catch (DropboxException de) {
            if(de.getErrorEnum()==DropboxErrorCode.NETWORK_TIMEOUT) {
                PlayerManager.getInstance().invokeCommand(zone, 9932687, new Object[0]);
                PlayFiController.getInstance().reportNoInternet();
            } else {
                incrementRetry();
                // At the limit, canRetry has already asked playOrStop to stop, so false is
                // returned.
                return canRetry(zone)
                        ? sourceType == PlayerTypes.MusicService.DROPBOX_MEDIA ? playNext(true, zone) : playNext(false, zone)
                        : false;
            }
        } catch (Exception e){
            // Any other failure ends playback of this track
        }
        return false;
    }

    /**
     * Starts a list. The path is resolved first, and any DropboxException reaches the caller.
     * Source, position, list, current track and zone are stored only when PlayerManager accepts
     * the track; on INVALID_URL or another error the previous list stays in place.
     */
    public PlayerTypes.PlayerError playFromList(String trackPATH, Content tracks[], int selectedPosition, SpeakerEnums.ZoneLayout zone) throws DropboxException {
        DropboxLog.info(TAG, LOG_PREFIX + "DROPBOX trackPATH = " + trackPATH + " and selectedPosition = " + selectedPosition);
        try{
            currentPath = resolveStreamUrl(trackPATH);
        } catch(DropboxException de) {
            de.printStackTrace();
            throw de;
        }

        PlayerTypes.PlayerError result = PlayerTypes.PlayerError.INVALID_URL;
        if(currentPath!=null) {
            // selectedPosition must be a valid index into tracks. Name and icon come from that
            // entry, while the stream comes from trackPATH.
            Content currentTrack = tracks[selectedPosition];
            String trackPath = currentTrack.getPath();
            String iconPath = currentTrack.getIcon();

            DropboxLog.info(TAG, LOG_PREFIX + "  dropbox :  Received path = " + trackPATH + " trackList size = " + tracks.length + " position = " + selectedPosition);
            result = loadTrack(currentPath, trackPath, "album", "artist", iconPath, PlayerTypes.MusicService.DROPBOX_MEDIA, zone);
            if (result == PlayerTypes.PlayerError.NO_ERROR) {
                this.sourceType = PlayerTypes.MusicService.DROPBOX_MEDIA;
                setPosition(selectedPosition);
                setTracks(tracks);
                setCurrentTrack(currentTrack);
                setTrackSelected(true);
                setZone(zone);
                DropboxLog.info(TAG, LOG_PREFIX + " dropbox all set  = " + currentTrack.getPath());
            } else {
                DropboxLog.info(TAG, LOG_PREFIX + "  dropbox :  CHECKTYPE ERROR  = " + result);
            }
        }
        return result;
    }


    /**
     * Returns INVALID_URL without calling PlayerManager when path is null. On NO_ERROR it marks a
     * track selected and resets retryCount to 0, which keeps the retry limit about consecutive
     * failures.
     */
    PlayerTypes.PlayerError loadTrack(String path, String trackName, String albumName, String artistName, String imageUrl, final PlayerTypes.MusicService mSourceId, SpeakerEnums.ZoneLayout zone){
        PlayerTypes.PlayerError success;
        setTrackSelected(false);
        if (path == null) {
            success = PlayerTypes.PlayerError.INVALID_URL;
        } else {
            // PlayerManager receives only the file name; for example, "/Music/a.mp3" gives
            // "a.mp3".
            String label = lastSegment(trackName);
            success = PlayerManager.getInstance().loadTrack(path, label, albumName, artistName, imageUrl, mSourceId, zone);
            if(success == PlayerTypes.PlayerError.NO_ERROR){
                setTrackSelected(true);
                retryCount = 0;
                success = PlayerTypes.PlayerError.NO_ERROR;
            }
        }
        return success;
    }

    /**
     * Returns the part after the last slash. split drops trailing empty parts, so "/Music/Live/"
     * gives "Live". A path made only of slashes yields no parts and comes back unchanged.
     */
    private String lastSegment(String path){
        if(path!=null){
            String[] segments = path.split("/");
            if(segments.length>0){
                path = segments[segments.length-1].toString();
            }
        }
        return path;
    }

    private void setTrackSelected(boolean trackSelected){
        this.trackSelected = trackSelected;
    }

    protected boolean isTrackSelected(){
        return trackSelected;
    }

    protected void setPosition(int position){
        this.selectedPosition = position;
    }

    protected int getPosition(){
        return this.selectedPosition;
    }


    protected void setTracks(Content[] tracks) {
        this.tracks = tracks;
    }

    protected Content[] getTracks(){
        return tracks;
    }

    protected void setCurrentTrack(Content explorerItem){
        this.currentTrack = explorerItem;
    }

    protected Content getCurrentTrack(){
        return this.currentTrack;
    }

    protected void setZone(SpeakerEnums.ZoneLayout zone){
        this.zone = zone;
    }


    /**
     * Ignored unless a Dropbox list is playing, so cycling before playFromList succeeds leaves the
     * mode at REPEAT_OFF.
     */
    private synchronized void setRepeatMode(RepeatMode repeatMode) {
        if(sourceType == PlayerTypes.MusicService.DROPBOX_MEDIA) {
            this.repeatMode = repeatMode;
        }
    }

    /**
     * Cycles OFF, then ALL, then ONE, then back to OFF. Entering REPEAT_ONE clears shuffleEnabled,
     * mirroring setShuffleEnabled(true), which moves ONE back to ALL.
     */
    synchronized void cycleRepeatMode() {
        switch (getRepeatMode()) {
            case REPEAT_OFF:
                setRepeatMode(RepeatMode.REPEAT_ALL);
                break;
            case REPEAT_ALL:
                setRepeatMode(RepeatMode.REPEAT_ONE);
                if(isShuffleEnabled()){
                    setShuffleEnabled(false);
                }
                break;
            case REPEAT_ONE:
                setRepeatMode(RepeatMode.REPEAT_OFF);
                break;
        }
    }

    protected RepeatMode getRepeatMode() {
        // A mode that was never set reads as REPEAT_OFF.
        if(repeatMode != null){
            return repeatMode;
        } else {
            return RepeatMode.REPEAT_OFF;
        }
    }

    protected boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    protected void setShuffleEnabled(boolean enabled) {
        shuffleEnabled = enabled;
        if (enabled && getRepeatMode() == RepeatMode.REPEAT_ONE) {
            setRepeatMode(RepeatMode.REPEAT_ALL);
        }
    }


    /**
     * Builds a new random order of all track indexes with shuffleStart first, and resets
     * shuffleIndex to 0. Indexes 0..n-1 are listed, and shuffleStart is removed by position, which
     * equals its value here. The rest is shuffled with a Fisher-Yates pass, and shuffleStart goes
     * back in front. For 4 tracks and start 2, the result is 2 followed by some order of 0, 1 and
     * 3. shuffleStart must lie in 0..n-1, or the removal throws IndexOutOfBoundsException.
     */
    private void regenerateShuffle() {
        shuffleIndex = 0;
        if (shuffleOrder == null) {
            shuffleOrder = new ArrayList<Integer>();
        } else {
            shuffleOrder.clear();
        }

        int max = getTracks().length;
        int shuffle = getShuffleStart();

        //fill ascending
        for (int i = 0; i < max; i++) {
            shuffleOrder.add(i);
        }
        shuffleOrder.remove(shuffle);

        //randomize
        Random shuffler = new Random(System.nanoTime());
        for (int i = shuffleOrder.size() - 1; i > 0; --i) {
            int swap = shuffler.nextInt(i + 1);
            int temp = shuffleOrder.get(i);
            shuffleOrder.set(i, shuffleOrder.get(swap));
            shuffleOrder.set(swap, temp);
        }

        //put the start track first.
        shuffleOrder.add(0, shuffleStart);
    }

    /**
     * Advances shuffleIndex and returns the track index stored there. Past the end it keeps
     * returning the last entry, because the index read is clamped while shuffleIndex keeps
     * growing.
     */
    private int nextShuffled() {
        int i = ++shuffleIndex;
        if(shuffleOrder==null){
            regenerateShuffle();
        }
        if (i >= shuffleOrder.size()){
            i = shuffleOrder.size()-1;
        }

        return shuffleOrder.get(i);
    }

    /**
     * Steps shuffleIndex back one and returns that entry, wrapping from 0 to the last entry. With
     * 5 tracks and shuffleIndex 0, the index becomes 5, then 4, and shuffleOrder.get(4) is
     * returned.
     */
    private int previousShuffled() {
        if(shuffleOrder==null){
            regenerateShuffle();
        }
        if(getShuffleIndex() == 0){
            shuffleIndex = getTracks().length;
        }
        int i = --shuffleIndex;
        return shuffleOrder.get(i);
    }

    private int getShuffleIndex() {
        return shuffleIndex;
    }

    private int getShuffleStart() {
        return shuffleStart;
    }

    private void setShuffleStart(int start) {
        shuffleStart = start;
    }
}
