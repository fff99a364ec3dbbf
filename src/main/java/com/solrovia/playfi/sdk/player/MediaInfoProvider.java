package com.solrovia.playfi.sdk.player;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;

/**
 *  Provides information about music services and zones.
 */
@Deprecated
public interface MediaInfoProvider {

    /**
     *  @param service Service affected
     *  @return Name of the requested service
     */
    String getInfoName(PlayerTypes.MusicService service);

    /**
     *  @param service Music Service to view
     *  @return Description of the service
     */
    String getInfoDescription(PlayerTypes.MusicService service);

    /**
     *  @param zone Zone affected
     *  @param key Key of the requested information
     *  @return Information for the zone and key
     */
    String getInfo(SpeakerEnums.ZoneLayout zone, String key);
}
