/*
 * Supplies speaker distance settings to the base surround fragment, which builds the list, runs
 * the steppers and popup and sends changes through these hooks. All four speaker types are listed.
 * Values run from 2 to 20, are read from each channel's distance, sent with
 * controller.setRearChannelDistance and shown through SpeakerHelper.formatDistance.
 * onDistanceChanged passes setup updates back to reloadSetup, and only the two rear channel
 * distance update results settle a pending change.
 */
package com.solrovia.playfi.rearchannel2;

import android.os.Bundle;

import com.solrovia.playfi.rearchannel.SpeakerHelper;
import com.solrovia.playfi.rearchannel.SpeakerType;
import com.solrovia.playfi.sdk.controller.ChannelSetting;
import com.solrovia.playfi.sdk.controller.CommandResult;
import com.solrovia.playfi.sdk.controller.DistanceChangeListener;
import com.solrovia.playfi.sdk.controller.RearInfo;
import com.polk.playfi.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment for allowing the user to change Speaker Distance.
 **/
public abstract class SpeakerDistanceFragment extends BaseSurroundFragment implements DistanceChangeListener {

    private final Map<SpeakerType, String> speakerNames = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every speaker type gets a title, because isSpeakerEnabled accepts all of them and each
        // channel of the setup is listed.
        speakerNames.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, getString(R.string.Front_Speaker));
        speakerNames.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, getString(R.string.Left_Surround));
        speakerNames.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, getString(R.string.Right_Surround));
        speakerNames.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, getString(R.string.Rear_Speaker));
    }

    /** {@inheritDoc} **/
    @Override
    protected int getHeaderTextId() {
        return R.string.Set_The_Distance_For_Each_Speaker;
    }

    /** {@inheritDoc} **/
    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Speaker_Distance);
    }

    /** {@inheritDoc} **/
    @Override
    protected String formatValue(int value) {
        return SpeakerHelper.formatDistance(value, getResources());
    }

    /** {@inheritDoc} **/
    @Override
    protected String updateVisibleItems(SpeakerType type) {
        return speakerNames.get(type);
    }

    /** {@inheritDoc} **/
    @Override
    protected int getMinValue() {
        // The popup lists 19 rows from 2 to 20, so row 0 is 2 and picking row 5 gives 2 + 5 = 7.
        return 2;
    }

    /** {@inheritDoc} **/
    @Override
    protected int getMaxValue() {
        return 20;
    }

    /** {@inheritDoc} **/
    @Override
    protected void saveSetting(RearInfo setup, String deviceId, String value) {
        controller.setRearChannelDistance(setup, deviceId, value, 3);
    }

    /** {@inheritDoc} **/
    @Override
    protected String getSettingValue(ChannelSetting settings) {
        return settings.getDistance();
    }

    /** {@inheritDoc} **/
    @Override
    protected boolean isSpeakerEnabled(SpeakerType type) {
        return true;
    }

    /** {@inheritDoc} **/
    @Override
    protected void applySettings(String deviceId, Map<String, String> map) {
        controller.addLevelWatch(deviceId, this, map);
    }

    /** {@inheritDoc} **/
    @Override
    protected void releaseSetup(String deviceId) {
        controller.removeLevelWatch(deviceId);
    }

    /** {@inheritDoc} **/
    @Override
    protected boolean isValidValue(int value, SpeakerType type) {
        // Validity here depends on the value alone; the speaker type is not passed on.
        return SpeakerHelper.isValidChannel(value);
    }

    /** {@inheritDoc} **/
    @Override
    public void onDistanceChanged(RearInfo setup, String deviceId) {
        // Goes through the same checks as any reload: resumed, matching setup and shouldReload.
        reloadSetup(setup, deviceId);
    }

    /** {@inheritDoc} **/
    @Override
    protected boolean isUpdateState(CommandResult state) {
        // Other results return false, so onCommandResult drops them and a pending distance change
        // keeps waiting.
        switch (state) {
            case STATE_REAR_CHANNEL_DISTANCE_UPDATE_SUCCEED:
            case STATE_REAR_CHANNEL_DISTANCE_UPDATE_FAILED:
                return true;
        }

        return false;
    }

    /** {@inheritDoc} **/
    @Override
    protected boolean isUpdateSucceeded(CommandResult state) {
        // Any other update result, such as the failed state, counts as a failure, so the base
        // fragment resends the value until three sends are counted.
        return state == CommandResult.STATE_REAR_CHANNEL_DISTANCE_UPDATE_SUCCEED;
    }
}
