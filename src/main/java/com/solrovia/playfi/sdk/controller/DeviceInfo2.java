package com.solrovia.playfi.sdk.controller;

/**
 * What a speaker is busy with, as {@link SpeakerInfo} derives it. The source name and the aux
 * state are set on the shared constant each time it is derived, one value per thread, so a
 * state derived on the announce listener thread leaves the one the main thread derived alone.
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

    private final ThreadLocal<String> sourceName = new ThreadLocal<>();
    private final ThreadLocal<Boolean> auxInputActive = new ThreadLocal<>();

    void setSourceName(String sourceName) {
        this.sourceName.set(sourceName);
    }

    void setAuxInputActive(boolean auxInputActive) {
        this.auxInputActive.set(auxInputActive);
    }

    /**
     * @return the name of the source the speaker plays (external source, rear channel, TV)
     */
    public String getDescription() {
        return sourceName.get();
    }

    /**
     * For a receiver the aux state means its line out is on, which is what puts it in use.
     */
    public boolean isInUse() {
        return Boolean.TRUE.equals(auxInputActive.get());
    }

    /**
     * A receiver is valid when its line out is on.
     */
    public boolean isValid() {
        return Boolean.TRUE.equals(auxInputActive.get());
    }
}
