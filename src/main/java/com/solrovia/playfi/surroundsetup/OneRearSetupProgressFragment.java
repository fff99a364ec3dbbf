/*
 * Runs the progress screen that sends the rear-channel connect command for a one-rear setup and
 * picks its animation, trouble, retry and completion artwork. newInstance packs the state into the
 * arguments: both devices, their distance strings, the receiver flag and the rear count.
 * readArguments unpacks that state. When onControllerReady runs, it calls connectRearChannel with
 * either a single rear distance or, for a receiver with two rear speakers, a left and a right
 * distance split from rearDistance. getRequiredDeviceNames lists the channel-suffixed rear names
 * that match those same two cases.
 */
package com.solrovia.playfi.surroundsetup;

import android.os.Bundle;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.rearchannel.SpeakerHelper;
import com.solrovia.playfi.rearchannel.SpeakerType;
import com.solrovia.playfi.sdk.controller.ChannelSetting;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to define the presentation and navigation while issuing the connect commands.
 */
public class OneRearSetupProgressFragment extends SurroundSetupFragment {

    /**
     * Only the rear type is listed, so the front device gets no entry in the progress speaker
     * list.
     */
    private static final List<SpeakerType> SPEAKER_TYPES = new ArrayList<>();

    static {
        SPEAKER_TYPES.add(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE);
    }

    // state
    private Device frontDevice;
    private Device rearDevice;
    /**
     * Distances are kept as strings. In the two-rear receiver case, rearDistance holds both the
     * left and the right value, which SpeakerHelper.splitTokens separates.
     */
    private String frontDistance;
    private String rearDistance;
    private boolean rearReceiver;
    private int rearCount;

    public static OneRearSetupProgressFragment newInstance(Device frontDevice, Device rearDevice, String frontDistance,
                                                           String rearDistance, boolean rearIsReceiver, int rearCount) {
        OneRearSetupProgressFragment result = new OneRearSetupProgressFragment();

        Bundle args = new Bundle();
        args.putSerializable("FrontDevice", frontDevice);
        args.putSerializable("RearDevice", rearDevice);
        args.putString("FrontDistance", frontDistance);
        args.putString("RearDistance", rearDistance);
        args.putBoolean("RearReceiverDevice", rearIsReceiver);
        args.putInt("RearDeviceCount", rearCount);
        result.setArguments(args);

        return result;
    }

    @Override
    public void readArguments(Bundle args) {
        // The args parameter is overwritten with getArguments(), so any bundle passed in is
        // ignored.
        args = getArguments();

        frontDevice = (Device) args.getSerializable("FrontDevice");
        rearDevice = (Device) args.getSerializable("RearDevice");

        frontDistance = args.getString("FrontDistance");
        rearDistance = args.getString("RearDistance");

        rearReceiver = args.getBoolean("RearReceiverDevice");
        rearCount = args.getInt("RearDeviceCount");
    }

    @Override
    protected String getLogTag() {
        return "RearChannelOneRearSetupProgressFragment";
    }

    @Override
    protected String getResourcePrefix() {
        String prefix;

        if (!rearReceiver) {
            // The prefix for the animation frames follows the receiver and count choice used for
            // the images. For example, a receiver with count 1 gets the receiver one-speaker
            // prefix.
            prefix = "surround_sound_one_speaker_animation_000";
        } else {
            switch (rearCount) {
                case 1:
                    prefix = "surround_sound_receiver_one_speaker_animation_000";
                    break;
                case 2:
                    prefix = "surround_sound_receiver_two_speaker_animation_000";
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported Rear device count [" + rearCount + "]");
            }
        }

        return prefix;
    }

    @Override
    protected int getTroubleTextRes() {
        return R.string.The_Rear_Speaker_Did_Not_Reconnect_To_WiFi_Network;
    }

    @Override
    protected int getRetryTextRes() {
        return R.string.The_Rear_Speaker_Is_Now_Ready_To_Try_Again;
    }

    @Override
    protected int getCompleteImageRes() {
        int imageId;

        if (!rearReceiver) {
            imageId = R.drawable.surround_sound_one_speaker_whole_room;
        } else {
            switch (rearCount) {
                case 1:
                    imageId = R.drawable.surround_sound_receiver_one_speaker_whole_room;
                    break;
                case 2:
                    imageId = R.drawable.surround_sound_receiver_two_speaker_whole_room;
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported Rear device count [" + rearCount + "]");
            }
        }

        return imageId;
    }

    @Override
    protected int getTroubleImageRes() {
        int imageId;

        if (!rearReceiver) {
            imageId = R.drawable.surround_sound_one_speaker_animation_base;
        } else {
            switch (rearCount) {
                case 1:
                    imageId = R.drawable.surround_sound_receiver_one_speaker_animation_base;
                    break;
                case 2:
                    imageId = R.drawable.surround_sound_receiver_two_speaker_animation_base;
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported Rear device count [" + rearCount + "]");
            }
        }

        return imageId;
    }

    @Override
    protected List<SpeakerType> getSpeakerList() {
        return OneRearSetupProgressFragment.SPEAKER_TYPES;
    }

    @Override
    protected int getSpeakerResId(SpeakerType type) {
        // Returns -1 for any type other than surround stereo.
        int resId = -1;

        switch (type) {
            case SPEAKER_TYPE_SURROUND_STEREO_DEVICE:
                if (!rearReceiver) {
                    resId = R.drawable.surround_sound_one_speaker_main_rear;
                } else {
                    switch (rearCount) {
                        case 1:
                            resId = R.drawable.surround_sound_receiver_one_speaker_main_rear;
                            break;
                        case 2:
                            resId = R.drawable.surround_sound_receiver_two_speaker_main_rear;
                            break;
                        default:
                            throw new UnsupportedOperationException("Unsupported Rear device count [" + rearCount + "]");
                    }
                }
                break;
        }

        return resId;
    }

    @Override
    protected void onControllerReady(PlayFiController controller) {
        AppLog.log("RearChannelOneRearSetupProgressFragment", "Send RCN Connect Front [" + frontDevice + "], Rear [" + rearDevice + "]");

        // Chooses between the six-argument and four-argument connectRearChannel calls.
        if (hasTwoRearDevices()) {
            // Split the tokens
            List<String> distanceTokens = SpeakerHelper.splitTokens(rearDistance);
            // get(0) and get(1) expect splitTokens to return at least two entries; a shorter list
            // throws IndexOutOfBoundsException here.
            String leftDistance = distanceTokens.get(0);
            String rightDistance = distanceTokens.get(1);

            // A null side stops the step with IllegalStateException before any connect command is
            // sent.
            if (leftDistance == null || rightDistance == null) {
                throw new IllegalStateException("Invalid distance param for rear receiver case");
            }

            // The same rear device name is passed twice, once with the left distance and once with
            // the right.
            controller.connectRearChannel(frontDevice.getName(), frontDistance, rearDevice.getName(), leftDistance, rearDevice.getName(), rightDistance);
        } else {
            controller.connectRearChannel(frontDevice.getName(), frontDistance, rearDevice.getName(), rearDistance);
        }
    }

    @Override
    protected Device getSelectedDevice() {
        // The front device is the one reported as selected, even though this screen lists only the
        // rear type.
        return frontDevice;
    }

    @Override
    protected List<String> getRequiredDeviceNames() {
        List<String> requiredDevices = new ArrayList<>();
        if (hasTwoRearDevices()) {
            // Each name is the rear device's name with a channel code appended. The two-rear
            // receiver case produces a left name and a right name; every other case produces one
            // rear-channel name.
            requiredDevices.add(rearDevice.getName() + ChannelSetting.ChannelType.LEFT_CHANNEL.getCode());
            requiredDevices.add(rearDevice.getName() + ChannelSetting.ChannelType.RIGHT_CHANNEL.getCode());
        } else {
            requiredDevices.add(rearDevice.getName() + ChannelSetting.ChannelType.REAR_CHANNEL.getCode());
        }
        return requiredDevices;
    }

    /**
     * @return true if the rear selection was a two rear receiver case.
     */
    private boolean hasTwoRearDevices() {
        // For example, a receiver with count 2 gives true, and a non-receiver gives false whatever
        // its count.
        return rearReceiver && rearCount > 1;
    }
}
