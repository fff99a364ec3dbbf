/*
 * Gives apps one entry point for Dropbox. It forwards session setup, account linking, folder
 * metadata, list playback and shuffle and repeat settings to the DropboxPlayer singleton, and
 * returns its results unchanged. startSession stores the Context that the player later uses to
 * build the link URL.
 */
package com.solrovia.playfi.sdk.dropbox;

import android.content.Context;

import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.Channel;
import com.solrovia.playfi.sdk.player.PlayerTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains methods for playing music from Dropbox.
 */

public class DropboxManager {

    /**
     * Filled with the one Dropbox channel by the constructor and returned as is by getPlayers.
     */
    private List<Channel> players = new ArrayList<Channel>();
    private DropboxPlayer engine = DropboxPlayer.getInstance();

    /**
     * Registers the Dropbox channel player.
     */
    public DropboxManager(){
        players.add(DropboxChannel.getInstance());
    }

    /**
     * @return a DropboxManager instance.
     */
    public static DropboxManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final DropboxManager INSTANCE = new DropboxManager();
    }

    public void startSession(Context context){
        this.engine.startSession(context);
    }

    public String getLinkUrl(String appKey, String appSecret){
        return this.engine.getLinkUrl(appKey, appSecret);
    }

    public boolean isLinked(){
        return this.engine.isLinked();
    }

    public boolean unlink(){
        return this.engine.unlink();
    }

    public boolean linkAccount(String tokenReturn){
        // Returns true whenever the bridge call returns. isLinked then tells whether the stored
        // account id is nonnegative.
        return this.engine.linkAccount(tokenReturn);
    }

    public Metadata getMetadata(String path){
        return this.engine.getMetadata(path);
    }

    public void setRoot(String s){
        this.engine.setRoot(s);
    }

    public PlayerTypes.PlayerError playFromList(String path, Content[] items, int position, SpeakerEnums.ZoneLayout layout) throws DropboxException {
        // Throws when the stream URL cannot be resolved. The player stores the track list,
        // position and zone only when loading succeeds.
        return this.engine.playFromList(path, items, position, layout);
    }

    public Content getCurrentContent(){
        return this.engine.getCurrentTrack();
    }

    public boolean isTrackSelected(){
        return this.engine.isTrackSelected();
    }

    public void setShuffleEnabled(boolean isActive){
        // Turning shuffle on also moves REPEAT_ONE to REPEAT_ALL.
        this.engine.setShuffleEnabled(isActive);
    }

    public boolean isShuffling(){
        return this.engine.isShuffleEnabled();
    }

    public void cycleRepeatMode(){
        // Steps OFF to ALL to ONE and back to OFF. Entering ONE turns shuffle off.
        this.engine.cycleRepeatMode();
    }

    public RepeatMode getRepeatMode(){
        return this.engine.getRepeatMode();
    }

    public List<Channel> getPlayers(){
        return players;
    }

}
