package com.solrovia.playfi.rearchannel2;

import android.os.Bundle;

import com.solrovia.playfi.sdk.controller.RearInfo;
import com.polk.playfi.R;

/**
 * Edits the speaker distances of a single rear speaker setup.
 *
 * @see SpeakerDistanceFragment
 * @see RearChannelOneRearEditLevelListFragment
 *
 */
public class RearChannelOneRearEditDistanceListFragment extends SpeakerDistanceFragment {
    /**
     * Constructs a {@link RearChannelOneRearEditDistanceListFragment} for modifying the given
     * {@link RearInfo} configuration
     * @param info The {@link RearInfo} providing information on what rear speaker configuration to edit
     * @return A newly constructed {@link RearChannelOneRearEditDistanceListFragment}
     */
    public static RearChannelOneRearEditDistanceListFragment newInstance(RearInfo info) {
        // Built like the other rear channel fragments in this package, with the setup stored under
        // the "SetupInfo" argument key.
        RearChannelOneRearEditDistanceListFragment fragment = new RearChannelOneRearEditDistanceListFragment();

        Bundle args = new Bundle();
        args.putSerializable("SetupInfo", info);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getIconResId() {
        // Header image for editing a single rear setup. It differs from the level editor's header,
        // while the speaker animation base is the same one.
        return R.drawable.surround_sound_one_speaker_edit_distances;
    }

    @Override
    protected int getSpeakerIconResId() {
        return R.drawable.surround_sound_one_speaker_animation_base;
    }

    /**
     * Log tag equals the class name, so log lines can be traced to this screen.
     */
    @Override
    protected String getLogTag() {
        return "RearChannelOneRearEditDistanceListFragment";
    }
}
