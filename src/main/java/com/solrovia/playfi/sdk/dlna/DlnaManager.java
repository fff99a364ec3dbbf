/*
 * Exposes DLNA browsing, media server choice, queue and playback as one process-wide object. Each
 * method forwards to the shared PlayFiDlnaSingleton engine and returns its result unchanged. The
 * manager keeps no playback state of its own, so the server, queue, repeat mode and listener seen
 * here are the same ones every other holder of that engine sees. The channel list is filled once,
 * at construction.
 */
package com.solrovia.playfi.sdk.dlna;

import android.content.Context;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class contains methods for playing music from PLAYFI_DLNA.
 */

public class DlnaManager {

    /**
     * Holds the one DLNA channel added by the constructor. getPlayers returns this list itself, so
     * a change made by one caller is seen by every later caller.
     */
    private List<Channel> players = new ArrayList<Channel>();
    /**
     * Resolved once per manager, so every method works on the same engine instance.
     */
    private PlayFiDlnaSingleton engine = PlayFiDlnaSingleton.getInstance();


    /**
     * Registers the DLNA channel player.
     */
    private DlnaManager(){
        players.add(DlnaChannel.getInstance());
    }

    /**
     * @return the DlnaManager singleton.
     */
    public static DlnaManager getInstance() {
        // The holder class is loaded, and the manager built, on the first call here. The JVM runs
        // that class initialization once, so all callers get the same object.
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final DlnaManager INSTANCE = new DlnaManager();
    }

    /**
     * Initializes the DLNA engine.
     *
     * @param context The application context.
     */
    public void initialize(Context context){
        this.engine.initialize(context);
    }

    public void setZone(SpeakerEnums.ZoneLayout zone){
        this.engine.sendZoneCommand(zone);
    }

    public ItemId getSelectedItem(){
        return this.engine.getCurrentItem();
    }

    public DlnaEvent.ServerState getState(){
        return this.engine.getState();
    }

    public void setState(DlnaEvent.ServerState serverState){
        this.engine.setState(serverState);
    }

    public BrowseContentSuperSet browse(String selectedUri, int start, int count){
        return this.engine.browseContent(selectedUri, start, count);
    }

    public void setActive(boolean mediaServerIsActive){
        this.engine.setActive(mediaServerIsActive);
    }

    public boolean isActive(){
        return this.engine.isActive();
    }

    public RepeatMode getRepeatMode(){
        return this.engine.getRepeatMode();
    }

    public void stop(){
        // Only releases the engine's caches. A stop for a zone is sent by removeZone instead.
        this.engine.releaseCaches();
    }

    public void removeZone(SpeakerEnums.ZoneLayout mZoneId){
        this.engine.sendStopCommand(mZoneId);
    }

    public void addListener(PlaybackListener listener){
        this.engine.setPlaybackListener(listener);
    }

    public PlayerTypes.PlayerError playZone(SpeakerEnums.ZoneLayout layout){
       return this.engine.playQueue(layout);
    }

    public PlayerTypes.PlayerError playItems(ItemId[] items, int selectedPosition, SpeakerEnums.ZoneLayout mZoneId){
        // Arrays.asList wraps items without copying. The list has a fixed size, and adding or
        // removing through it throws UnsupportedOperationException.
        return this.engine.playQueueItem(Arrays.asList(items), selectedPosition, mZoneId);
    }

    public ItemId[] getQueue(){
        return this.engine.getQueueArray();
    }

    /**
     * Uses the same wrapping as playQueueItem, so later writes to the passed array show through the
     * engine's list.
     */
    public void setQueue(ItemId[] queue){
        this.engine.updateQueue(Arrays.asList(queue), true);
    }

    public List<Channel> getPlayers(){
        return players;
    }

    public ArrayList<MediaServer> getMediaServers(boolean allServers) {
        return this.engine.getMediaServers(allServers);
    }

    public MediaServer getCurrentServer() {
        return this.engine.getCurrentServer();
    }

    public void setCurrentServer(MediaServer server) {
        this.engine.setCurrentServer(server);
    }

    /**
     * Chooses the server to browse: the bridge connects to it.
     */
    public void setMediaServer(MediaServer server) {
        this.engine.setDefaultServer(server);
    }

    public void cycleRepeatMode(){
        this.engine.toggleRepeatMode();
    }

    /**
     * Whether the chosen server's content changed since it was last browsed.
     */
    public boolean isContentModified(){
        return this.engine.isContentModified();
    }

    public MediaServer getDefaultServer() {
        return this.engine.getDefaultServer();
    }

    public boolean isReady(){
        // Readiness is just the negation of the engine's discovery flag; no other state is
        // checked.
        return !this.engine.isDiscoveryRunning();
    }

    public void shutdown(){
        // Only the listener registration is dropped, so the manager and the engine stay usable for
        // later calls.
        this.engine.clearPlaybackListener();
    }
}
