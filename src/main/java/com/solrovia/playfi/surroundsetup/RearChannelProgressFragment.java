/*
 * Shows connection progress while two surround speakers are joined to a front device, drawing only
 * the left and right speakers. newInstance packs the three devices and their distance strings into
 * the arguments, and readArguments unpacks them into fields. onControllerReady sends all six
 * values to the controller and getSelectedDevice returns the front device. getRequiredDeviceNames
 * lists the left and right device names with their channel codes appended, while the other
 * overrides supply the images, strings and log tag for this two-speaker layout.
 */
package com.solrovia.playfi.surroundsetup;

import android.os.Bundle;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.rearchannel.SpeakerType;
import com.solrovia.playfi.sdk.controller.ChannelSetting;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment which displays connecting progress for RearChannel Two Speaker Setup
 */
public class RearChannelProgressFragment extends SurroundSetupFragment {

    /**
     * Filled once in the static block with left, then right; getSpeakerList returns this same list
     * to every caller.
     */
    private static final List<SpeakerType> SPEAKER_TYPES = new ArrayList<>();

    static {
        SPEAKER_TYPES.add(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE);
        SPEAKER_TYPES.add(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE);
    }

    private Device frontDevice, rightDevice, leftDevice;
    private String frontDistance, rightDistance, leftDistance;

    public static RearChannelProgressFragment newInstance(Device frontDevice, Device leftDevice, Device rightDevice, String frontDistance, String leftDistance, String rightDistance) {
        RearChannelProgressFragment instance = new RearChannelProgressFragment();

        Bundle args = new Bundle();
        // Devices go in as Serializable values and distances as strings, under the keys that
        // readArguments reads back.
        args.putSerializable("FrontDevice", frontDevice);
        args.putSerializable("LeftDevice", leftDevice);
        args.putSerializable("RightDevice", rightDevice);
        args.putString("FrontDistance", frontDistance);
        args.putString("LeftDistance", leftDistance);
        args.putString("RightDistance", rightDistance);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void readArguments(Bundle args) {
        // The passed bundle is replaced by getArguments(), so the fields always come from the
        // bundle set in newInstance.
        args = getArguments();

        frontDevice = (Device) args.getSerializable("FrontDevice");
        leftDevice = (Device) args.getSerializable("LeftDevice");
        rightDevice = (Device) args.getSerializable("RightDevice");
        frontDistance = args.getString("FrontDistance");
        leftDistance = args.getString("LeftDistance");
        rightDistance = args.getString("RightDistance");
    }

    @Override
    protected String getLogTag() {
        return "RearChannelTwoRearSetupProgressFragment";
    }

    @Override
    protected String getResourcePrefix() {
        return "surround_sound_two_speaker_animation_000";
    }

    @Override
    protected int getTroubleTextRes() {
        return R.string.The_Rear_Surrounds_Did_Not_Reconnect_To_WiFi_Network;
    }

    @Override
    protected int getRetryTextRes() {
        return R.string.The_Rear_Surrounds_Are_Now_Ready_To_Try_Again;
    }

    @Override
    protected int getCompleteImageRes() {
        return R.drawable.surround_sound_two_speaker_whole_room;
    }

    @Override
    protected int getTroubleImageRes() {
        return R.drawable.surround_sound_two_speaker_animation_base;
    }

    @Override
    protected List<SpeakerType> getSpeakerList() {
        return SPEAKER_TYPES;
    }

    @Override
    protected int getSpeakerResId(SpeakerType speakerType) {
        // Any type other than surround left and surround right gives -1.
        int result = -1;
        switch(speakerType) {
            case SPEAKER_TYPE_SURROUND_LEFT_DEVICE:
                result = R.drawable.surround_sound_two_speaker_main_left;
                break;
            case SPEAKER_TYPE_SURROUND_RIGHT_DEVICE:
                result = R.drawable.surround_sound_two_speaker_main_right;
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    protected void onControllerReady(PlayFiController controller) {
        // String concatenation prints a null device as null in this log line, but the getName
        // calls below would then fail.
        AppLog.log("RearChannelTwoRearSetupProgressFragment", "Send RCN Connect Front [" + frontDevice + "], Left [" + leftDevice + "] Right [" + rightDevice + "]");

        // All three devices must be non-null by now, since getName is called on each. Each
        // name is sent with its own distance string, in front, left, right order.
        controller.connectRearChannel(  frontDevice.getName(), frontDistance,
                leftDevice.getName(), leftDistance,
                rightDevice.getName(), rightDistance );
    }

    @Override
    protected Device getSelectedDevice() {
        return frontDevice;
    }

    @Override
    protected List<String> getRequiredDeviceNames() {
        // Each entry is a device name with its channel code appended, left first and then right;
        // the front device is not included, and both side devices must be non-null.
        List<String> result = new ArrayList<>();
        result.add(leftDevice.getName() + ChannelSetting.ChannelType.LEFT_CHANNEL.getCode());
        result.add(rightDevice.getName() + ChannelSetting.ChannelType.RIGHT_CHANNEL.getCode());
        return result;
    }
}
