package com.solrovia.playfi.rearchannel2;

import android.os.Bundle;

import com.solrovia.playfi.sdk.controller.RearInfo;
import com.polk.playfi.R;

/**
 * The RearChannelOneRearEditLevelListFragment contains the Relative Volume configuration for a single rear speaker setup
 *
 * @see RelativeVolumeFragment
 * @see RearChannelOneRearEditDistanceListFragment
 *
 */
public class RearChannelOneRearEditLevelListFragment extends RelativeVolumeFragment {
    /**
     * Constructs a {@link RearChannelOneRearEditLevelListFragment} for editing the given
     * {@link RearInfo} configuration
     * @param info The {@link RearInfo} providing information on what rear speaker configuration to edit
     * @return A newly constructed {@link RearChannelOneRearEditLevelListFragment}
     */
    public static RearChannelOneRearEditLevelListFragment newInstance(RearInfo info) {
        // Built like the other rear channel fragments in this package, with the setup stored under
        // the "SetupInfo" argument key.
        RearChannelOneRearEditLevelListFragment fragment = new RearChannelOneRearEditLevelListFragment();

        Bundle args = new Bundle();
        args.putSerializable("SetupInfo", info);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getIconResId() {
        // Header image for editing relative volume in a single rear setup. It shares the speaker
        // animation base with the distance editor.
        return R.drawable.surround_sound_one_speaker_edit_relative_volume;
    }

    @Override
    protected int getSpeakerIconResId() {
        return R.drawable.surround_sound_one_speaker_animation_base;
    }

    /**
     * Log tag equals the class name, so log lines from this screen can be told apart from the
     * distance editor's.
     */
    @Override
    protected String getLogTag() {
        return "RearChannelOneRearEditLevelListFragment";
    }
}
