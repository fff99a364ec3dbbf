/*
 * Configures the shared rear-delete screen for a setup with one rear speaker: one surround-stereo
 * speaker type, single-speaker images and messages, and the setup and update flag read from the
 * fragment arguments.
 */
package com.solrovia.playfi.setup.reardelete;

import android.os.Bundle;

import com.solrovia.playfi.rearchannel.SpeakerType;
import com.solrovia.playfi.sdk.controller.RearInfo;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class RearOneDeleteFragment extends BaseRearDeleteFragment {

    private boolean updateEntry;
    private RearInfo setup;

    /**
     * Shared by all instances; the base class reads it once in onCreate and builds one pulse layer
     * from it.
     */
    private static final List<SpeakerType> speakerTypes;

    static {
        speakerTypes = new ArrayList<>();
        speakerTypes.add(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE);
    }

    /**
     * Create instances through this factory, since readArguments reads the arguments it sets;
     * without them the base onCreate fails with a NullPointerException.
     */
    public static RearOneDeleteFragment newInstance(RearInfo setup, boolean isUpdateEntry) {
        RearOneDeleteFragment instance = new RearOneDeleteFragment();
        Bundle args = new Bundle();
        args.putSerializable("RearSetup", setup);
        args.putBoolean("UpdateEntry", isUpdateEntry);
        instance.setArguments(args);
        return instance;
    }


    @Override
    protected void readArguments(Bundle args) {
        args = getArguments();
        setup = (RearInfo) args.getSerializable("RearSetup");
        updateEntry = args.getBoolean("UpdateEntry");
    }


    @Override
    protected RearInfo getSetup() {
        return setup;
    }


    @Override
    protected String getLogTag() {
        return "RearChannelOneRearDeleteProgressFragment";
    }


    @Override
    protected int getProgressMessage() {
        return R.string.Please_Wait_While_We_Change_Rear_Speaker;
    }


    @Override
    protected int getTimeoutMessage() {
        return R.string.The_Rear_Speaker_Did_Not_Reconnect_To_WiFi_Network;
    }


    @Override
    protected int getSuccessMessage() {
        return R.string.The_Rear_Speaker_Is_Now_An_Independent_Speaker;
    }


    @Override
    protected int getAnimationResource() {
        return R.drawable.surround_sound_one_speaker_animation_base;
    }


    @Override
    protected int getSpeakerResource(SpeakerType type) {
        int resourceId = -1;

        switch (type) {
            case SPEAKER_TYPE_SURROUND_STEREO_DEVICE:
                resourceId = R.drawable.surround_sound_one_speaker_main_rear;
                break;
        }

        return resourceId;
    }


    @Override
    protected List<SpeakerType> getSpeakers() {
        return speakerTypes;
    }


    @Override
    protected boolean isUpdateEntry() {
        return updateEntry;
    }
}
