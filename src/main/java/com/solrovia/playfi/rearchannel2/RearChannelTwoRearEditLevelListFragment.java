package com.solrovia.playfi.rearchannel2;

import android.os.Bundle;

import com.solrovia.playfi.sdk.controller.RearInfo;
import com.polk.playfi.R;

/**
 * The RearChannelTwoRearEditLevelListFragment contains the Relative Volume configuration for a two rear speaker setup
 *
 * @see RelativeVolumeFragment
 * @see RearChannelTwoRearEditDistanceListFragment
 *
 */
public class RearChannelTwoRearEditLevelListFragment extends RelativeVolumeFragment {
    /**
     * Constructs a {@link RearChannelTwoRearEditLevelListFragment} for the given
     * {@link RearInfo} configuration
     * @param info The {@link RearInfo} providing information on what rear speaker configuration to edit
     * @return A newly constructed {@link RearChannelTwoRearEditLevelListFragment}
     */
    public static RearChannelTwoRearEditLevelListFragment newInstance(RearInfo info) {
        // Built like the other rear channel fragments in this package, with the setup stored under
        // the "SetupInfo" argument key.
        RearChannelTwoRearEditLevelListFragment fragment = new RearChannelTwoRearEditLevelListFragment();

        Bundle args = new Bundle();
        args.putSerializable("SetupInfo", info);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getIconResId() {
        // Header image for editing relative volume in a two rear setup. It shares the two-speaker
        // animation base with the distance editor.
        return R.drawable.surround_sound_two_speaker_edit_relative_volume;
    }

    @Override
    protected int getSpeakerIconResId() {
        return R.drawable.surround_sound_two_speaker_animation_base;
    }

    /**
     * Log tag equals the class name, so log lines can be traced to this screen.
     */
    @Override
    protected String getLogTag() {
        return "RearChannelTwoRearEditLevelListFragment";
    }
}
