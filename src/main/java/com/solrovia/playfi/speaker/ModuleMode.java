package com.solrovia.playfi.speaker;

/**
 * The screen a zone module shows: the speaker/group picker, a device switch, music selection or
 * device switch while connected, and the connected speaker control and edit lists.
 */
public enum ModuleMode {
    LAUNCH_A_SPEAKER_OR_GROUP,
    SWITCH_DEVICE,
    CONNECTED_OR_CONNECTING_SWITCH_DEVICE,
    CONNECTED_OR_CONNECTING_SELECT_MUSIC,
    CONNECTED_SPEAKER_CONTROL,
    CONNECTED_SPEAKER_EDIT
}
