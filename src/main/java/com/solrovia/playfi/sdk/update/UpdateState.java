package com.solrovia.playfi.sdk.update;

import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

import java.io.Serializable;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

/**
 * The UpdateState can be used to check on the status of individual Play-Fi speakers during the update process
 */
public class UpdateState implements Serializable {

    /**
     * Name, version, files, role and player id are read from this device on each call rather than
     * stored here.
     */
    final Device controller;

    private UpdateStatus status;
    private UpdateType2 updateType;
    private int progress;
    private int errorCode;

    /**
     * A fresh state means not updating, with progress and error code at -1 as the "not set"
     * marker.
     */
    UpdateState(Device controller) {
        this.controller = controller;
        this.status = UpdateStatus.NOT_UPDATING;
        this.updateType = UpdateType2.NOT_UPDATING;
        this.progress = -1;
        this.errorCode = -1;
    }

    Device getController() {
        return controller;
    }

    /**
     * The setters are package-private, so only the update package changes a speaker's state.
     */
    void setStatus(UpdateStatus status) {
        this.status = status;
    }

    /**
     * Gets the UpdateStatus of the speaker.
     * @return the UpdateStatus of the speaker
     */
    public UpdateStatus getStatus() {
        return status;
    }

    void setUpdateType(UpdateType2 updateType) {
        this.updateType = updateType;
    }

    /**
     * Gets the UpdateType of the speaker. NOT_UPDATING until it is set
     * @return the UpdateType of the speaker
     */
    public UpdateType2 getUpdateType() {
        return updateType;
    }

    void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Gets the update progress of the speaker. -1 until it is set
     * @return the update progress of the speaker
     */
    public int getProgress() {
        return progress;
    }

    void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * The name of the speaker
     * @return the name of the speaker
     */
    public String getName() {
        return controller.getName();
    }

    /**
     * The software version of the speaker
     * @return the version of the Play-Fi software
     */
    public String getVersion() {
        return controller.getFirstFirmwareVersion();
    }

    /**
     * Gets the list of update files of the speaker
     * @return the list of update files
     */
    public List<String> getFiles() {
        return controller.getCompositeIds();
    }

    /**
     * Returns the first update file, or "" when the list is empty or StringUtils.isNotEmpty rejects that
     * file. The device's file list must not be null.
     */
    String getFirstFile() {
        String file = "";
        List<String> files = controller.getCompositeIds();

        if (files.size() > 0) {
            file = files.get(0);

            if (!StringUtils.isNotEmpty(file)) {
                file = "";
            }
        }

        return file;
    }

    /**
     * The role of the speaker
     * @return the role of the speaker
     */
    public SpeakerEnums.DeviceRole getDeviceState() {
        return controller.getRole();
    }

    /**
     * The PlayerId of the speaker
     * @return the PlayerId of the speaker
     */
    public String getPlayerId() {
        return controller.getId();
    }

}
