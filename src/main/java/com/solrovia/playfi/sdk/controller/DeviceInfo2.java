package com.solrovia.playfi.sdk.controller;

/**
 * What a speaker is busy with, as {@link SpeakerInfo} derives it. The source name and the aux
 * state are set on the shared constant each time it is derived.
 */
public enum DeviceInfo2 {
    IN_UPDATE,
    LINE_IN_ACTIVE,
    BLUETOOTH,
    REAR_CHANNEL_PAIRED,
    REAR_CHANNEL_ACTIVE,
    TV_MULTIROOM_ACTIVE,
    SPOTIFY,
    EXTERNAL_SOURCE,
    PAIRED,
    LINKED,
    IDLE;

    private String sourceName;
    private boolean auxInputActive;

    void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    void setAuxInputActive(boolean auxInputActive) {
        this.auxInputActive = auxInputActive;
    }

    /**
     * @return the name of the source the speaker plays (external source, rear channel, TV)
     */
    public String getDescription() {
        return sourceName;
    }

    /**
     * For a receiver the aux state means its line out is on, which is what puts it in use.
     */
    public boolean isInUse() {
        return auxInputActive;
    }

    /**
     * A receiver is valid when its line out is on.
     */
    public boolean isValid() {
        return auxInputActive;
    }
}
