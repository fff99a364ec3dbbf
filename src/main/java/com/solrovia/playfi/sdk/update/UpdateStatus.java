package com.solrovia.playfi.sdk.update;

/**
 * An enumeration of all of the possible update statuses
 */
public enum UpdateStatus {

    /**
     * Every UpdateState starts at NOT_UPDATING until setStatus is called.
     */
    NOT_UPDATING,
    UPDATE_FAILED_TO_INITIALIZE,
    DEVICE_UNAVAILABLE,
    CONNECTING_DEVICE_FOR_UPDATE,
    PLEASE_WAIT,
    PLEASE_WAIT_FOR_FINAL,
    DOWNLOADING,
    INSTALLING,
    REBOOTING,
    COMPLETE,
    FAILURE,
    WAITING_ON_REBOOT,
    TIMEOUT,

    CREATING_RECOVERY,
    RECOVERY_CREATED,
    PREUPDATE_REBOOT,

    MCU_UPDATE

}
