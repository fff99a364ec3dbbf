/*
 * Adapts ZonePlaybackControl to the SiriusXM manager. One lazily built instance forwards each zone
 * call to the object returned by SiriusXmManager.getInstance(), except getVolume, which asks
 * PlayerManager. isPlayable is the one method with its own logic: it reports an unsupported
 * partner before returning false.
 */
package com.solrovia.playfi.sdk.siriusxm;

import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.player.ZonePlaybackControl;

class SiriusXmPlayer implements ZonePlaybackControl {
    private SiriusXmManager core;

    private SiriusXmPlayer(){
        core = SiriusXmManager.getInstance();
    }

    static SiriusXmPlayer getInstance() {
        return SiriusXmPlayerHolder.INSTANCE;
    }

    @Override
    public void initialize() {
        // Makes the same manager call as SiriusXmService.skipForward.
        core.releaseResources();
    }

    @Override
    public void resetZone(SpeakerEnums.ZoneLayout zone) {
        core.stopPlaybackAsync(zone);
    }

    @Override
    public int getDuration(SpeakerEnums.ZoneLayout zone) {
        return core.getDuration(zone);
    }

    @Override
    public int getVolume(SpeakerEnums.ZoneLayout zone) {
        return PlayerManager.getInstance().getVolume(zone);
    }

    @Override
    public boolean isPlayable(SpeakerEnums.ZoneLayout zone) {
        // Same manager check as SiriusXmService.isSessionActive, which returns the result without
        // the reporting below.
        boolean supported = core.connectPairedDevice();
        if(!supported){
            // On failure the steps run in this order: dispatch a coded command, invoke a second
            // command on the zone, then report UNSUPPORTED_PARTNER for that zone to the error
            // handler.
            PlayerManager.getInstance().dispatchCommand(391808, new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zone});
            PlayerManager.getInstance().invokeCommand(zone, 9932681, new Object[0]);
            SiriusXmErrorHandler.getInstance().handleError(SiriusXmErrorCode.UNSUPPORTED_PARTNER, zone);
        }

        return supported;
    }

    @Override
    public boolean canPlay(Device source, SpeakerEnums.ZoneLayout zone) {
        return core.resolveBrand(source, zone);
    }

    @Override
    public boolean playWithOptions(PlayerTypes.MusicService station, SpeakerEnums.ZoneLayout zone, boolean retry) {
        return core.replaySelection(station, zone, retry);
    }

    private static class SiriusXmPlayerHolder {
        private static final SiriusXmPlayer INSTANCE = new SiriusXmPlayer();
    }
}
