/*
 * Supplies the relative volume level of each surround channel to the base surround fragment, which
 * builds the list, runs the steppers and popup and sends changes through these hooks. Values run
 * from -10 to 10. They are read from each channel's level and sent with
 * controller.setRearChannelLevel, and only the surround channels are listed. onLevelChanged passes
 * setup updates back to reloadSetup, and only the two rear channel level update results count as
 * answers to a pending change.
 */
package com.solrovia.playfi.rearchannel2;

import android.os.Bundle;

import com.solrovia.playfi.rearchannel.SpeakerHelper;
import com.solrovia.playfi.rearchannel.SpeakerType;
import com.solrovia.playfi.sdk.controller.ChannelSetting;
import com.solrovia.playfi.sdk.controller.CommandResult;
import com.solrovia.playfi.sdk.controller.Command;
import com.solrovia.playfi.sdk.controller.RearInfo;
import com.polk.playfi.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment for allowing the user to change Relative Volume Levels.
 **/
public abstract class RelativeVolumeFragment extends BaseSurroundFragment implements Command {

    /**
     * Has no front entry, since isSpeakerEnabled keeps the front channel out of the list.
     */
    private final Map<SpeakerType, String> speakerNames = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        speakerNames.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, getString(R.string.Left_Surround));
        speakerNames.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, getString(R.string.Right_Surround));
        speakerNames.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, getString(R.string.Rear_Speaker));
    }

    /** {@inheritDoc} **/
    @Override
    protected int getIconResId() {
        return R.drawable.surround_sound_two_speaker_edit_relative_volume;
    }

    /** {@inheritDoc} **/
    @Override
    protected int getHeaderTextId() {
        return R.string.Change_This_Setting_Only_If_Surrounds_Are_Too_Loud;
    }

    /** {@inheritDoc} **/
    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Relative_Volume_Levels);
    }

    /** {@inheritDoc} **/
    @Override
    protected String formatValue(int value) {
        return SpeakerHelper.intToString(value);
    }

    /** {@inheritDoc} **/
    @Override
    protected String updateVisibleItems(SpeakerType type) {
        return speakerNames.get(type);
    }

    /** {@inheritDoc} **/
    @Override
    protected int getMinValue() {
        // The popup lists every value from the minimum to the maximum, so its 21 rows start at
        // -10, and picking row 13 gives -10 + 13 = 3.
        return -10;
    }

    /** {@inheritDoc} **/
    @Override
    protected int getMaxValue() {
        return 10;
    }

    /** {@inheritDoc} **/
    @Override
    protected void saveSetting(RearInfo setup, String deviceId, String value) {
        controller.setRearChannelLevel(setup, deviceId, value, 3);
    }

    /** {@inheritDoc} **/
    @Override
    protected String getSettingValue(ChannelSetting settings) {
        return settings.getLevel();
    }

    /** {@inheritDoc} **/
    @Override
    protected boolean isSpeakerEnabled(SpeakerType type) {
        // Leaves the front channel out of both the displayed list and the map that pushValues
        // sends.
        return type != SpeakerType.SPEAKER_TYPE_FRONT_DEVICE;
    }

    /** {@inheritDoc} **/
    @Override
    protected void applySettings(String deviceId, Map<String, String> map) {
        controller.addDistanceWatch(deviceId, this, map);
    }

    /** {@inheritDoc} **/
    @Override
    protected void releaseSetup(String deviceId) {
        controller.removeDistanceWatch(deviceId);
    }

    /** {@inheritDoc} **/
    @Override
    protected boolean isValidValue(int value, SpeakerType type) {
        return SpeakerHelper.isValidSpeakerLevel(value, type);
    }

    /** {@inheritDoc} **/
    @Override
    public void onLevelChanged(RearInfo setup, String deviceId) {
        // The new setup is only shown if the fragment is resumed, the setup matches and
        // shouldReload allows it.
        reloadSetup(setup, deviceId);
    }

    /** {@inheritDoc} **/
    @Override
    protected boolean isUpdateState(CommandResult state) {
        // Other results return false, so onCommandResult ignores them and a pending level change
        // keeps waiting.
        switch (state) {
            case STATE_REAR_CHANNEL_LEVEL_UPDATE_SUCCEED:
            case STATE_REAR_CHANNEL_LEVEL_UPDATE_FAILED:
                return true;
        }

        return false;
    }

    /** {@inheritDoc} **/
    @Override
    protected boolean isUpdateSucceeded(CommandResult state) {
        // Any other update result counts as a failure, so the base fragment resends the stored
        // value until three sends are counted for that channel and then shows a toast.
        return state == CommandResult.STATE_REAR_CHANNEL_LEVEL_UPDATE_SUCCEED;
    }
}
