package com.solrovia.playfi.sdk.update;

/**
 * An enumeration of all of the possible update types
 */
public enum UpdateType2 {

    /**
     * Every UpdateState starts with this type until setUpdateType is called.
     */
    NOT_UPDATING, //Not updating

    NORMAL_UPDATE, //A regular update is taking place

    RECOVERY_UPDATE,

}
