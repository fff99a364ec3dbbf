/*
 * Gives callers one process-wide object whose methods forward station and item searches, account
 * calls, playback, shuffle, repeat and listener registration to the shared QQMusicSingleton,
 * returning its results and exceptions unchanged. PlaybackFacade uses the same core, so shuffle
 * and repeat changes made here are seen through PlaybackFacade, and the reverse also holds. The
 * only state kept locally is a channel list, seeded once with the default channel.
 */
package com.solrovia.playfi.sdk.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LibraryManager {

    /**
     * Fetched once in the constructor and read by every method, so this object holds no playback
     * state of its own.
     */
    private QQMusicSingleton core;
    /**
     * Holds exactly one entry after construction, the DefaultChannel instance. getChannels hands
     * out this same mutable list, so an addition made by one caller is seen by every other caller.
     */
    private List<Channel> channels = new ArrayList<>();

    private LibraryManager() {
        core = QQMusicSingleton.getInstance();
        channels.add(DefaultChannel.getInstance());
    }

    public static LibraryManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The JVM loads this holder class only on the first getInstance call, so the single instance
     * is created lazily. Class initialization also makes that creation thread-safe without
     * explicit locks.
     */
    private static class InstanceHolder {
        private static final LibraryManager instance = new LibraryManager();
    }

    public void init(Context context) {
        core.initialize(context);
    }

    public void setZone(SpeakerEnums.ZoneLayout zone) {
        core.sendCommand(zone);
    }

    /**
     * All seven arguments reach the core unchanged, with no validation or range check here.
     */
    public Station2 findStation(int songLimit, int encrypt, int region1, int region2, int sex, int star, String sign) throws
            QQMusicException {

        return core.findStation(songLimit, encrypt, region1, region2, sex, star, sign);
    }

    public Item2 findItem(String url, int offset, int limit) throws QQMusicException {
        return core.findItem(url, offset, limit);
    }

    public Item2 findItemById(int id, int offset, int amount) throws QQMusicException {
        return core.findItemById(id, offset, amount);
    }

    public Item2 findItemByName(String name, int offset, int limit, int failover) throws QQMusicException {
        return core.findItemByName(name, offset, limit, failover);
    }

    public ServiceInfo getServiceInfo() throws QQMusicException {
        return core.fetchUser();
    }

    public Item2 getItem(int code) throws QQMusicException {
        return core.getItem(code);
    }

    public boolean checkAccount(String cookie) throws QQMusicException {
        return core.addFavorite(cookie);
    }

    public boolean linkAccount(String cookie) throws QQMusicException {
        return core.removeFavorite(cookie);
    }

    public boolean hasAccount(String url) {
        return core.isFavorite(url);
    }

    public PlayerTypes.PlayerError playSongs(Song[] songs, int startIndex, SpeakerEnums.ZoneLayout zone) throws QQMusicException {
        return core.playAt(songs, startIndex, zone);
    }

    public Song getCurrentSong() {
        return core.getCurrentTrack();
    }

    /**
     * Writes the same flag that PlaybackFacade.toggleShuffle inverts, so a later toggle from there
     * flips whatever was set here.
     */
    public void setShuffle(boolean shuffle) {
        core.setShuffle(shuffle);
    }

    public boolean isShuffle() {
        return core.isShuffle();
    }

    public RepeatMode getRepeatMode() {
        return core.getRepeatMode();
    }

    /**
     * Steps the repeat mode shared with PlaybackFacade.toggleRepeat, so getRepeatMode reflects a
     * step from either caller.
     */
    public void cycleRepeatMode() {
        core.cycleRepeatMode();
    }

    public void addListener(Observer listener) {
        core.addCallback(listener);
    }

    public void removeListener(Observer listener) {
        core.removeCallback(listener);
    }

    public void start(Activity activity, int requestCode) {
        core.launchActivity(activity, requestCode);
    }

    public void reset() {
        core.reset();
    }

    public void connect() {
        core.release();
    }

    public String getDeviceName() {
        return core.getSessionKey();
    }

    public String getDeviceId() {
        return core.getSessionSecret();
    }

    public Item2 findItemByUrl(String url) throws QQMusicException {
        return core.fetchDetail(url);
    }

    public boolean isConnected() {
        return core.isLoggedIn();
    }

    public String getSessionToken() {
        return core.getServerUrl();
    }

    public void setParams(HashMap<String, String> params) {
        core.setParams(params);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Channel> getChannels() {
        return channels;
    }

    public void setFilter(Filter genre) {
        core.setListener(genre);
    }

    public void registerCallback(UpdateListener callback) {
        core.setPendingTask(callback);
    }

    public void queueSongs(Song[] songs) {
        core.appendTracks(songs);
    }

    public void handleIntent(Intent intent) {
        core.handleIntent(intent);
    }

    /**
     * The codes skip 1: ALL_RESION is 0 and CHINESE is 2, so getCode differs from ordinal() for
     * every constant after the first. For example, OTHER.ordinal() is 4 but its getCode() is 5.
     */
    public enum Region2 {
        ALL_RESION(0), //全部
        CHINESE(2), //华语
        JAPANESE_KOREAN(3), //日韩
        EURO_US(4), //欧美
        OTHER(5);   //其它


        private int code;

        Region2(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The codes run from 0 to 4 in declaration order, so getCode equals ordinal() here; for
     * example, POPULARITY gives 3.
     */
    public enum SortOrder {
        CHINESE(0), //华语
        JAPANESE_KOREAN(1), //日韩
        EUROPEAN_AMERICAN(2), //欧美
        POPULARITY(3),    //热门
        ALPHABET(4);      //字母

        private int code;

        SortOrder(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The codes also match declaration order, from ALL at 0 to OTHER at 4.
     */
    public enum ArtistCategory {
        ALL(0),     //全部
        MALE(1),    //男歌手
        FEMALE(2),  //女歌手
        BAND(3),    //乐队
        OTHER(4);   //其它

        private int code;

        ArtistCategory(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
