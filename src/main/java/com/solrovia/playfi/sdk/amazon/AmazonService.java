/*
 * Singleton facade that hands each call to one shared core object fetched once in the constructor.
 * It covers sign-in, browsing, playback control, ratings and state queries under its own public
 * names. Every delegating method makes a single core call and returns that call's result
 * unchanged, so behaviour, threading and null handling all come from the core. It also holds a
 * fixed list of two playback channels, built at construction, that callers can fetch. The
 * constructor is private, so getInstance is the only way to get the object.
 */
package com.solrovia.playfi.sdk.amazon;

import android.content.Context;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes.PlayerError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Consolidated interface for all Amazon music service functions and requests.
 */
public class AmazonService {

    /**
     * The constructor fills this list once, with the player adapter and then the queue manager.
     * getModules returns this same list object, so a caller that changes it changes what every
     * later caller sees.
     */
    private final List<Channel> modules = new ArrayList<Channel>();
    /**
     * Set once in the constructor. Every state query below reads from this core; this class keeps
     * no copy of its own.
     */
    private final PlayFiAmazonSingleton core;

    /* Singleton Pattern Lazy Initialization */
    private static class InstanceHolder {
        /**
         * The holder class is loaded, and the instance built, only on the first getInstance call.
         * JVM class initialisation makes that construction happen exactly once, even across
         * threads.
         */
        private final static AmazonService INSTANCE = new AmazonService();
    }

    private AmazonService(){
        // The core is fetched before the channel list is filled, so the core instance exists
        // before the two adapters are requested.
        this.core = PlayFiAmazonSingleton.getInstance();
        this.modules.add(AmazonPlayerAdapter.getInstance());
        this.modules.add(AmazonQueueManager.getInstance());

    }

    public static AmazonService getInstance(){
        return InstanceHolder.INSTANCE;
    }


    /* Manager Interface Methods */

    public void init(Context context){
        // The context goes unchanged to core.enter; this class does not keep it.
        core.enter(context);
    }

    public void setListener(ZoneLayout zoneLayout){
        core.sendZoneCommand(zoneLayout);
    }

    public boolean authenticate(String code){
        // Returns whatever core.setMacAddress reports for the given code; the code is not checked
        // here.
        return core.setMacAddress(code);
    }

    public boolean isReady(){
        return core.isTokenValid();
    }

    public void logout() {
        // logout and reset below go to different core calls: this one calls reinitSdk, while reset
        // calls the core's logout.
        core.reinitSdk();
    }

    public void addListener(AmazonAuthListener listener){
        core.setAuthCallback(listener);
    }

    public String getToken(){
        return core.getEmail();
    }

    public void removeListener(AmazonAuthListener listener){
        // The listener goes to core.refreshToken; this class keeps no listener list of its own.
        core.refreshToken(listener);
    }

    public void reset(){ core.logout(); }

    /**
     * The third argument to browse is always false from here.
     */
    public BrowseSuperSet browse(String type, String filter, String uri){
        // uri moves from third to last position in the core call, and the flag is placed between
        // filter and uri.
        return core.browse(type, filter, false, uri);
    }

    public TrackInstance getCurrentTrack() {
        return core.getNowPlaying();
    }

    public String getNowPlayingId() {
        return core.getPlaybackRequest();
    }

    public PlayerError getPlaybackRequest() {
        // The name of this method and the core call differ; the PlayerError comes from
        // core.loadNextTracks.
        return core.loadNextTracks();
    }

    public PlayerError playTrack(Playable track, ZoneLayout zoneLayout, boolean repeatMode, String shuffleKey){
        return core.playPlayable(track, zoneLayout, repeatMode, shuffleKey);
    }

    public PlayerError play(Playable playable, ZoneLayout position) {
        return core.playNaturalPosition(playable, position);
    }

    public String resolveUrl(String uri, AtomicReference<String> pf) {
        // pf is passed through untouched, so any value it holds after the call comes from the
        // core.
        return core.splitChunkPath(uri, pf);
    }

    public void toggleShuffle() {
        core.toggleShuffle();
    }

    public boolean canShuffle() {
        return core.canShuffle();
    }

    public RepeatMode getRepeatMode() {
        return core.getRepeatMode();
    }

    public void cycleRepeatMode() {
        core.cycleRepeatMode();
    }

    public String getCurrentSource() {
        return core.getBrowsePath();
    }

    public void setSource(String uri) { core.setBrowsePath(uri); }

    public AmazonAccount getAccount() { return core.getRadioStation(); }

    /**
     * Retrieves the list of available components from the Amazon module.
     * @return The list of modular components
     */
    public List<Channel> getModules() {
        return this.modules;
    }

    public TrackRatingResponse rateTrack(AmazonTrackRating rating, TrackInstance track){
        return core.rateTrack(rating, track);
    }

    public boolean isAvailable(String available){
        return core.isThumbsUp(available);
    }

    public boolean isSupported(String supported){
        return core.isThumbsDown(supported);
    }

    public void addPlaylistTrack(AmazonPlaylistRef collection, AmazonTrackRef reference, String type, long duration){
        // Both refs are unwrapped with getValue before the call, so a null collection or reference
        // throws NullPointerException here. The fourth core argument is always false.
        core.reportPlaybackEvent(collection.getValue(), reference.getValue(), type, false, duration);
    }

    public void postError(String msg) {
        core.updatePlaybackPath(msg);
    }

    public long getPosition(){
        return core.getPlaybackPosition();
    }

    public void restart() {
        core.flushState();
    }

    public ZoneLayout getListener(){
        return core.getZone();
    }

    public void setShuffle(boolean shuffle) {
        // The flag is passed as is to core.reportUserInactive.
        core.reportUserInactive(shuffle);
    }

    public void setPlaybackListener(AmazonListener listener) {
        core.setSessionListener(listener);
    }

    public boolean isActive() {
        return core.isReady();
    }

    public void setMuted(boolean ready) {
        // The parameter is named ready and goes straight to core.setReady; isActive reads back
        // through core.isReady.
        core.setReady(ready);
    }

    public AmazonAccountState.AmazonEndpointType getLoginState() {
        return core.getConfigType();
    }

    public void setLoginState(AmazonAccountState.AmazonEndpointType type, String config) {
        core.setConfig(type, config);
    }

    public boolean isAuthenticated() {
        return core.isSignedIn();
    }

    public boolean isStreaming() {
        return core.isCurrentThumbedDown();
    }

    public boolean isBuffering() {
        return core.isCurrentThumbedUp();
    }

    public boolean isPrepared() {
        return core.hasStoredToken();
    }
}
