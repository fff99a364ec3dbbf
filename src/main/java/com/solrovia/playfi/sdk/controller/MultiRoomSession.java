/*
 * Holds the state of one playback session and exposes it read-only through public getters.
 * Package-private updaters fill it: applyPlaybackInfo decodes the playback state, a '$'-separated
 * flag string and a space-separated track string; setArtwork and the other setters store values as
 * given; updateDevice adds members to a map keyed by device id and may set the master. For three
 * session types, the session name is derived from the master's name and the member count. Volume
 * methods read the singleton's active NetworkInformation, map members to SpeakerInfo entries
 * through composite ids and push each result with negotiateRemoteVolume, falling back to the
 * cached currentVolume and lastVolume when no network information exists.
 */
package com.solrovia.playfi.sdk.controller;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

@Deprecated
public class MultiRoomSession implements Serializable {
    /**
     * Only "1" turns shuffle on; "0" and any other text give false. The argument must be non-null,
     * because switching on a null String throws NullPointerException.
     */
    private static boolean parseShuffle(String shuffle) {
        boolean isShuffling = true;

        switch (shuffle) {
            case "1":
                break;
            case "0":
            default:
                isShuffling = false;
                break;
        }

        return isShuffling;
    }

    /**
     * Maps "3" to REPEAT_OFF, "10" to REPEAT_ONE and "11" to REPEAT_ALL; any other code keeps the
     * REPEAT_OFF default. A null code throws NullPointerException from the switch.
     */
    private static RepeatMode parseRepeatMode(String repeatMode) {
        RepeatMode repeatModeResult = RepeatMode.REPEAT_OFF;

        switch (repeatMode) {
            case "3":
                repeatModeResult = RepeatMode.REPEAT_OFF;
                break;
            case "10":
                repeatModeResult = RepeatMode.REPEAT_ONE;
                break;
            case "11":
                repeatModeResult = RepeatMode.REPEAT_ALL;
                break;
        }

        return repeatModeResult;
    }

    // Playback State
    public enum PlaybackState {
        PLAYING,
        PAUSED,
        NOT_PLAYING,
        UNKNOWN;

        /**
         * "0" gives NOT_PLAYING, "1" PLAYING and "2" PAUSED; any other text gives UNKNOWN, and
         * null throws from the switch.
         */
        static PlaybackState parseState(String state) {
            PlaybackState playbackState = UNKNOWN;
            switch (state) {
                case "0":
                    playbackState = NOT_PLAYING;
                    break;
                case "1":
                    playbackState = PLAYING;
                    break;
                case "2":
                    playbackState = PAUSED;
                    break;
                default:
                    break;
            }

            return playbackState;
        }
    }

    /*************
     ** Fields  **
     *************/

    private String sessionId;
    private SessionType sessionType;
    /**
     * Keyed by each device's getId() (see updateDevice), not by name, so iteration follows id
     * order; setDeviceVolume and the other per-device lookups depend on that key. Within this
     * class entries are only ever put, never removed.
     */
    private final TreeMap<String, Device> devicesByName = new TreeMap<>();

    private String sessionName;
    private Device masterDevice;
    private String sourceTitle;
    private String sourceType;
    private PlaybackState playbackState = PlaybackState.UNKNOWN;

    private boolean isPrimary;
    private boolean isStandalone;
    /**
     * isMasterSet changes only through updateDevice, and isStandalone only through setStandalone;
     * isStandalone is read only by equals.
     */
    private boolean isMasterSet;

    private String trackName;
    private String artistName;
    private String albumName;

    private RepeatMode repeatMode = RepeatMode.REPEAT_OFF;
    private boolean shuffleEnabled;

    private String thumbnailUrl;
    private String largeThumbnailUrl;
    private String logoUrl;
    private String bannerUrl;
    private String iconUrl;

    private boolean isAvailable = false;
    private boolean isPlaybackAllowed = false;

    /**
     * currentVolume is the last level set or computed and is returned by getGlobalVolume when no
     * network information exists. lastVolume is the last level other than 255 given to
     * setGlobalVolume; resetVolume copies it back, and getAverageVolume returns it without network
     * information.
     */
    private int currentVolume;
    private int lastVolume;

    /**
     * Transient, and assigned only in the constructor.
     */
    private transient final DeviceNameComparator nameComparator;
    private transient final PlayFiSingleton playFiManager;

    /*****************
     ** Constructor **
     *****************/

    MultiRoomSession(String sessionId) {
        isPrimary = false;
        isMasterSet = false;

        nameComparator = new DeviceNameComparator();
        playFiManager = PlayFiSingleton.getInstance();

        sourceType = "";
        sessionName = "";

        this.sessionId = sessionId;
    }

    /**************
     ** Getters **
     **************/

    public String getSessionId() {
        return sessionId;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public String getSessionName() {
        return sessionName;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    public Device getMasterDevice() {
        return masterDevice;
    }

    public String getSourceTitle() {
        return sourceTitle;
    }

    public String getSourceType() {
        return sourceType;
    }

    public boolean isMasterSet() {
        return isMasterSet;
    }

    /**
     * Returns a new list sorted case-insensitively by name, so callers see alphabetical order even
     * though the map is keyed by id. Changing the returned list does not change the session.
     */
    public List<Device> getDevices() {
        // Get the list of devices in the session
        List<Device> devices = new ArrayList<>(devicesByName.values());

        // Sort the list to ensure ordering is consistent
        Collections.sort(devices, nameComparator);

        return devices;
    }

    /**
     * False for external-source sessions, and false when all five URLs are null; any one non-null
     * URL makes it true.
     */
    public boolean hasArtwork() {
        return (sessionType != SessionType.PLAYFI_EXTERNAL_SOURCE_SESSION &&
                !(thumbnailUrl == null && largeThumbnailUrl == null && logoUrl == null && bannerUrl == null && iconUrl == null));
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getLargeThumbnailUrl() {
        return largeThumbnailUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * True once the session has reported a track.
     */
    public boolean hasTrack() {
        // True only when trackName is non-null and non-empty; trackName is set from the first
        // token in applyPlaybackInfo.
        return !TextUtils.isEmpty(trackName);
    }

    public String getTrackName() {
        return trackName;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public boolean isAvailable() {
        // External-source sessions always report false here, whatever flag setAvailable stored.
        return sessionType != SessionType.PLAYFI_EXTERNAL_SOURCE_SESSION && isAvailable;
    }

    public boolean isPlaybackAllowed() {
        // External-source sessions always report false here, whatever flag setPlaybackAllowed
        // stored.
        return sessionType != SessionType.PLAYFI_EXTERNAL_SOURCE_SESSION && isPlaybackAllowed;
    }

    /**
     * A simple description of the session object. Can be used for debug purposes.
     *
     * @return A simple description of the session object.
     */
    @Override
    public String toString() {
        // Example: members Den and Kitchen in a TV multiroom session give "Den, Kitchen,
        // PLAYFI_TV_MULTIROOM_SESSION". Names appear in id-key order, and a null type prints as
        // "null".
        String deviceNames = "";
        for (Device device : devicesByName.values()) {
            deviceNames = deviceNames + device.getName() + ", ";
        }
        return deviceNames + sessionType;
    }

    /**
     * Determine if this session is equal to another session.
     * <p>
     * Sessions are considered equal if they represent the same session (aka have the same sessionId) and their contents are equal
     *
     * @param that the object to be compared
     * @return a boolean flag to determine if the two sessions are equal.
     */
    @Override
    public boolean equals(Object that) {
        // masterDevice, sourceTitle, isMasterSet and the two cached volumes are not compared, so
        // sessions that differ only in those are still equal.
        if (this == that) {
            return true;
        }
        if (that == null || getClass() != that.getClass()) {
            return false;
        }

        // Use TextUtils.equals to handle null values
        MultiRoomSession otherSession = (MultiRoomSession) that;
        if (!TextUtils.equals(sessionId, otherSession.sessionId)) {
            return false;
        }
        if (!TextUtils.equals(sessionName, otherSession.sessionName)) {
            return false;
        }
        if (!TextUtils.equals(trackName, otherSession.trackName) || !TextUtils.equals(artistName, otherSession.artistName) || !TextUtils.equals(albumName, otherSession.albumName)) {
            return false;
        }
        if (playbackState != otherSession.playbackState || repeatMode != otherSession.repeatMode || shuffleEnabled != otherSession.shuffleEnabled) {
            return false;
        }
        if (isAvailable != otherSession.isAvailable || isPlaybackAllowed != otherSession.isPlaybackAllowed) {
            return false;
        }
        if (!(TextUtils.equals(largeThumbnailUrl, otherSession.largeThumbnailUrl) &&
                TextUtils.equals(thumbnailUrl, otherSession.thumbnailUrl) &&
                TextUtils.equals(logoUrl, otherSession.logoUrl) &&
                TextUtils.equals(bannerUrl, otherSession.bannerUrl) &&
                TextUtils.equals(iconUrl, otherSession.iconUrl))) {
            return false;
        }
        if (isPrimary != otherSession.isPrimary) {
            return false;
        }
        if (!TextUtils.equals(sourceType, otherSession.sourceType)) {
            return false;
        }
        if (sessionType != otherSession.sessionType) {
            return false;
        }
        if (isStandalone != otherSession.isStandalone) {
            return false;
        }

        // Check if the lists of devices in this session are the same
        if (devicesByName.size() != otherSession.devicesByName.size()) {
            return false;
        }
        // Sizes were checked equal above, so finding each of the other session's keys here with an
        // equal Device proves both maps hold the same keys and values.
        for (Map.Entry<String, Device> deviceByName : otherSession.devicesByName.entrySet()) {
            String name = deviceByName.getKey();
            Device otherDevice = deviceByName.getValue();
            Device thisDevice = devicesByName.get(name);

            // Check for null to handle cases where other session has a device that this session doesn't
            if (thisDevice == null || !thisDevice.equals(otherDevice)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Generates a hash value for the session.
     *
     * @return a hash value for the session
     */
    @Override
    public int hashCode() {
        // Built only from fields that equals also compares, so equal sessions get equal hashes.
        // sessionId must be non-null here, because hashCode() is called on it directly.
        int result = sessionType != null ? sessionType.hashCode() : 0;
        result = 31 * result + devicesByName.hashCode();
        result = 31 * result + sessionId.hashCode();
        return result;
    }

    /*****************
     ** Getters End **
     *****************/

    /**************
     ** Updaters **
     **************/

    void applyPlaybackInfo(String sessionName, String trackInfo, String playbackState, String flags, String sourceTitle, boolean isPrimary) {
        // Name, source title and primary flag are overwritten outright. Flag and track fields
        // change only for tokens that are present, so a shorter string leaves earlier values in
        // place. A null flags or trackInfo makes StringTokenizer throw.
        this.sessionName = sessionName;
        this.sourceTitle = sourceTitle;
        this.isPrimary = isPrimary;

        this.playbackState = PlaybackState.parseState(playbackState);

        // Example: "1$11" turns shuffle on and sets REPEAT_ALL, while "0" alone turns shuffle off
        // and keeps the previous repeat mode. Tokens after the second are ignored. Empty tokens
        // are skipped, so "$$1" is read as a single shuffle token.
        StringTokenizer flagsTokenizer = new StringTokenizer(flags, "$");
        int flagId = 0;
        while (flagsTokenizer.hasMoreTokens()) {
            String flag = flagsTokenizer.nextToken();

            switch (flagId) {
                case 0:
                    shuffleEnabled = parseShuffle(flag);
                    break;
                case 1:
                    repeatMode = parseRepeatMode(flag);
                    break;
                default:
                    break;
            }
            flagId++;
        }

        // Tokens are split on spaces and taken in the order track, artist, album. "A B C" sets all
        // three, "A" sets only trackName, and a fourth token or later is ignored.
        StringTokenizer trackInfoTokenizer = new StringTokenizer(trackInfo, " ");
        int trackInfoId = 0;
        while (trackInfoTokenizer.hasMoreTokens()) {
            String item = trackInfoTokenizer.nextToken();

            switch (trackInfoId) {
                case 0:
                    trackName = item;
                    break;
                case 1:
                    artistName = item;
                    break;
                case 2:
                    albumName = item;
                default:
                    break;
            }
            trackInfoId++;
        }
    }

    /**
     * The name depends on the type, so it is recomputed here; for a type outside the three handled
     * by updateSessionName, the current name is kept.
     */
    void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
        updateSessionName();
    }

    void setArtwork(String largeThumbnailUrl, String thumbnailUrl, String logoUrl, String bannerUrl, String iconUrl) {
        this.largeThumbnailUrl = largeThumbnailUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.logoUrl = logoUrl;
        this.bannerUrl = bannerUrl;
        this.iconUrl = iconUrl;
    }

    void setAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    void setPlaybackAllowed(boolean playbackAllowed) {
        this.isPlaybackAllowed = playbackAllowed;
    }

    void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * With isMaster, the master is replaced by device and isMasterSet follows isAdd. So isMaster
     * with isAdd false clears the flag but keeps the reference, and hasMasterDevice() still
     * returns true. Without isAdd the map is not touched. Adding an id that is already present
     * replaces the old entry, so the count does not grow.
     */
    void updateDevice(Device device, boolean isMaster, boolean isAdd) {
        if (isMaster) {
            masterDevice = device;
            isMasterSet = isAdd;
        }

        if (isAdd) {
            devicesByName.put(device.getId(), device);
            updateSessionName();
        }
    }

    /*****************
     ** Updaters End **
     *****************/

    boolean hasMasterDevice() {
        return masterDevice != null;
    }

    void setStandalone(boolean isStandalone) {
        this.isStandalone = isStandalone;
    }

    void setGlobalVolume(final int level) {
        // Applies one level to every member speaker found in the network information, then pushes
        // the resulting per-id volumes through applyVolumes. Without network information only the
        // cached values change.
        final NetworkInformation info = playFiManager.getActiveNetworkInformation();
        if (info == null) {
            Logger.error("PlayFiSession", "setGlobalVolumeLevel() failed since there is no network information!");
        } else {
            final List<SpeakerInfo> deviceMediaList = getDeviceMediaList(info);
            info.setVolumeForList(level, deviceMediaList, -1);

            applyVolumes(deviceMediaList, info);
        }

        // 255 updates currentVolume but never becomes lastVolume, so a later resetVolume goes back
        // to the level set before it. Example: set 40, then 255; resetVolume gives currentVolume
        // 40.
        if (level != 255) {
            lastVolume = level;
        }
        currentVolume = level;
    }

    int getGlobalVolume() {
        // Rounds the network's average over the session's speakers, so 33.5 becomes 34. The cached
        // currentVolume is used only when no network information exists.
        final NetworkInformation info = playFiManager.getActiveNetworkInformation();
        if (info == null) {
            return currentVolume;
        }

        final List<SpeakerInfo> deviceMediaList = getDeviceMediaList(info);
        return Math.round(info.getAverageVolume(deviceMediaList, -1));
    }

    void resetVolume() {
        // currentVolume takes lastVolume in both branches. With network information, the speakers'
        // stored volumes are also restored and sent again.
        final NetworkInformation info = playFiManager.getActiveNetworkInformation();
        if (info == null) {
            Logger.error("PlayFiSession", "setAverageVolumeLevelToItsPreviousLevel() failed since there is no network information!");
            currentVolume = lastVolume;
        } else {
            currentVolume = lastVolume;

            final List<SpeakerInfo> deviceMediaList = getDeviceMediaList(info);
            info.restoreVolumesForList(deviceMediaList, -1);
            applyVolumes(deviceMediaList, info);
        }
    }

    int getAverageVolume() {
        // Returns the network's previous average for the session's speakers, rounded; lastVolume
        // is the fallback.
        final NetworkInformation info = playFiManager.getActiveNetworkInformation();
        if (info == null) {
            return lastVolume;
        }

        final List<SpeakerInfo> deviceMediaList = getDeviceMediaList(info);
        return Math.round(info.getPreviousAverageVolumeForList(deviceMediaList, -1));
    }

    void setDeviceVolume(String deviceUdn, int level) {
        // The key is a device id, and an unknown id changes nothing. Without network information
        // currentVolume simply becomes level. Otherwise each composite id is set and negotiated on
        // its own, and currentVolume is recomputed as the rounded session-wide average instead of
        // taking level.
        Device device = devicesByName.get(deviceUdn);
        if (device == null) {
            return;
        }

        NetworkInformation info = playFiManager.getActiveNetworkInformation();
        if (info == null) {
            Logger.error("PlayFiSession", "setVolumeOfDevice() failed since there is no network information!");
            currentVolume = level;
        } else {
            List<String> deviceIds = device.getCompositeIds();
            for (String id : deviceIds) {
                info.setVolumeForId(id, level);
                playFiManager.negotiateRemoteVolume(id, level);
            }

            currentVolume = getGlobalVolume();
        }
    }

    int getDeviceVolume(String deviceUdn) {
        // An unknown id gives 0, which looks the same as a real level of 0.
        Device device = devicesByName.get(deviceUdn);
        if (device == null) {
            return 0;
        }

        return playFiManager.getAverageVolume(device);
    }

    int getDeviceVolumeLimit(String deviceUdn) {
        // An unknown id gives 0; otherwise the singleton's average previous volume for the device
        // is returned.
        Device device = devicesByName.get(deviceUdn);
        if (device == null) {
            return 0;
        }

        return playFiManager.getAveragePreviousVolume(device);
    }

    private List<SpeakerInfo> getDeviceMediaList(NetworkInformation info) {
        // Collects a SpeakerInfo for every composite id of every member, in map key order. Ids
        // missing from the network information are skipped, so the list can be shorter than the id
        // count, or empty.
        List<SpeakerInfo> deviceMediaList = new ArrayList<>();

        for (Device device : devicesByName.values()) {
            List<String> ids = device.getCompositeIds();
            for (String id : ids) {
                SpeakerInfo speaker = info.findDeviceById(id);
                if (speaker != null) {
                    deviceMediaList.add(speaker);
                }
            }
        }

        return deviceMediaList;
    }

    private void applyVolumes(final List<SpeakerInfo> list, final NetworkInformation info) {
        // idList and stringList are filled in parallel, so index pairs each id with its volume
        // text. A non-numeric entry makes Integer.parseInt throw NumberFormatException, and the
        // remaining ids are not pushed.
        ArrayList<String> idList = new ArrayList<>();
        ArrayList<String> stringList = new ArrayList<>();
        info.getIdsAndVolumesForList(idList, stringList, list, -1);

        int index = 0;
        for (String id : idList) {
            int volume = Integer.parseInt(stringList.get(index));
            playFiManager.negotiateRemoteVolume(id, volume);

            index++;
        }
    }

    private void updateSessionName() {
        // Set the session name to the master device name, with a suffix to indicate the number of secondary devices
        // Only do this for supported session types
        if (sessionType == SessionType.PLAYFI_REMOTE_VOLUME_SESSION ||
                sessionType == SessionType.PLAYFI_TV_MULTIROOM_SESSION ||
                sessionType == SessionType.PLAYFI_DIRECT_STREAM_SESSION) {

            // Example: master "Kitchen" with three devices in the map gives "Kitchen + 2", and
            // with one device just "Kitchen". The count comes from the map size and does not check
            // whether the master is in the map. Without a master the name is left unchanged.
            if (masterDevice != null) {
                sessionName = masterDevice.getName();

                // Get the size of the list minus 1 to get the secondary devices
                int numSecondary = devicesByName.size() - 1;
                if (numSecondary > 0) {
                    sessionName += " + " + numSecondary;
                }
            }
        }
    }

    /**
     * Compares Device names
     */
    private class DeviceNameComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareDeviceNames((Device) lhs, (Device) rhs);
        }

        public int compareDeviceNames(Device device1, Device device2) {
            // Case-insensitive, so "den" and "Den" compare equal and keep their relative order
            // under Collections.sort, which is stable.
            return device1.getName().compareToIgnoreCase(device2.getName());
        }
    }
}
