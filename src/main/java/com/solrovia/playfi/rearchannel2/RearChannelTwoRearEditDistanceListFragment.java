package com.solrovia.playfi.rearchannel2;

import android.os.Bundle;

import com.solrovia.playfi.sdk.controller.RearInfo;
import com.polk.playfi.R;

/**
 * Edits the speaker distances of a two rear speaker setup.
 *
 * @see SpeakerDistanceFragment
 * @see RearChannelTwoRearEditLevelListFragment
 *
 */
public class RearChannelTwoRearEditDistanceListFragment extends SpeakerDistanceFragment {
    /**
     * Constructs a {@link RearChannelTwoRearEditDistanceListFragment} for modifying the given
     * {@link RearInfo} configuration
     * @param info The {@link RearInfo} providing information on what rear speaker configuration to edit
     * @return A newly constructed {@link RearChannelTwoRearEditDistanceListFragment}
     */
    public static RearChannelTwoRearEditDistanceListFragment newInstance(RearInfo info) {
        // Built like the other rear channel fragments in this package, with the setup stored under
        // the "SetupInfo" argument key.
        RearChannelTwoRearEditDistanceListFragment fragment = new RearChannelTwoRearEditDistanceListFragment();

        Bundle args = new Bundle();
        args.putSerializable("SetupInfo", info);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getIconResId() {
        // Header image for editing distances in a two rear setup. It uses the two-speaker artwork
        // rather than the single-speaker set.
        return R.drawable.surround_sound_two_speaker_edit_distances;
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
        return "RearChannelTwoRearEditDistanceListFragment";
    }
}
