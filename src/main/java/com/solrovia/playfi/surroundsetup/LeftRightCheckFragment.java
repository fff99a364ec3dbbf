/*
 * Shows a sound-check step for a receiver with two rear speakers. The primary button plays an
 * audio cue on the receiver's left channel, and the two small buttons answer whether the left
 * speaker made the sound. "No" broadcasts the switch_left_right_speaker_fragment action, and "Yes"
 * broadcasts the intent that was supplied at creation. The device and that intent travel through
 * the arguments bundle, which newInstance writes and onCreate reads, so the fragment has to be
 * built through newInstance.
 */
package com.solrovia.playfi.surroundsetup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solrovia.playfi.sdk.controller.ChannelSetting;
import com.solrovia.playfi.sdk.controller.Device;
import com.polk.playfi.R;

/**
 * Fragment to confirm left and right positions of the speakers in a receiver setup with only two
 * rear speakers.
 */
public class LeftRightCheckFragment extends SurroundInfoFragment {

    /**
     * Argument key for the intent that is sent once the user confirms the ordering.
     */
    private static final String DISTANCE_LAUNCH_INTENT_EXTRA = "com.solrovia.playfi.surround_sound.distance_launch_intent_arg";

    private Device device;
    private Intent distanceLaunchIntent;

    /**
     * Creates a new instance of this class with the given data wrapper.
     *
     * @param distanceLaunchIntent Intent to be broadcasted when the speaker ordering is correct.
     * @param device               Receiver device being setup.
     * @return new instance with encapsuled argument data.
     */
    public static LeftRightCheckFragment newInstance(Intent distanceLaunchIntent, Device device) {
        LeftRightCheckFragment fragment = new LeftRightCheckFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(DISTANCE_LAUNCH_INTENT_EXTRA, distanceLaunchIntent);
        // The device is stored under the literal key "Device", and onCreate must read it back with
        // the same literal.
        arguments.putSerializable("Device", device);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // These fields are filled only here, so the click handlers depend on onCreate having run.
        // Without newInstance, getArguments() returns null and this line throws.
        device = (Device) arguments.getSerializable("Device");
        distanceLaunchIntent = arguments.getParcelable(DISTANCE_LAUNCH_INTENT_EXTRA);
    }

    @Override
    protected int getTitleResId() {
        return R.string.Check_Left_Right_Connection;
    }

    @Override
    protected int getIllustrationTextResId() {
        return R.string.Does_The_Left_Speaker_Make_Sound_Upon_Button_Press;
    }

    @Override
    protected int getIllustrationImageResId() {
        return R.drawable.surround_sound_receiver_two_speaker_sound_check_base_image;
    }

    @Override
    protected int getIllustrationTintResId() {
        return R.drawable.surround_sound_receiver_two_speaker_sound_check_waves;
    }

    @Override
    protected boolean hasSmallButtons() {
        return true;
    }

    @Override
    protected int getPrimaryButtonTextResId() {
        return R.string.Left_Speaker;
    }

    @Override
    protected int getSmallButton1TextResId() {
        return R.string.No;
    }

    @Override
    protected int getSmallButton2TextResId() {
        return R.string.Yes;
    }

    @Override
    protected void onPrimaryButtonClick(View view) {
        // Passing the left channel code as the name makes DeviceConnectTask call the named
        // overload of negotiateAudioCue with 50. Its result is discarded because the task's
        // onPostExecute is empty.
        new DeviceConnectTask(device, ChannelSetting.ChannelType.LEFT_CHANNEL.getCode()).execute();
    }

    @Override
    protected void onSmallButton1Click(View view) {
        Intent restartIntent = new Intent();
        // The action carries no extras; the local receiver tells this reply apart from "Yes" by
        // the action alone.
        restartIntent.setAction("com.solrovia.playfi.surround_sound.switch_left_right_speaker_fragment");
        getLocalBroadcastManager().sendBroadcast(restartIntent);
    }

    @Override
    protected void onSmallButton2Click(View view) {
        // Sends the caller-supplied intent as it came in, so the caller decides what comes after a
        // confirmed ordering.
        getLocalBroadcastManager().sendBroadcast(distanceLaunchIntent);
    }
}
