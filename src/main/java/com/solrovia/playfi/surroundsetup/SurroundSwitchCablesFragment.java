/*
 * Shows the instruction to power off and swap the left and right speaker cables, with an
 * illustration, its tint image and a single Next button with regular-sized buttons. Pressing it
 * sends a local broadcast with the pop_to_specified_tag action and
 * SurroundSoundCheckLeftSpeakerFragment as the tag, and the receiver of that action decides what
 * follows.
 */
package com.solrovia.playfi.surroundsetup;

import android.content.Intent;
import android.view.View;

import com.polk.playfi.R;

/**
 * Setup Switch Cables Instructions Page
 */
public class SurroundSwitchCablesFragment extends SurroundInfoFragment {
    @Override
    protected int getTitleResId() {
        return R.string.Switch_Left_and_Right;
    }

    @Override
    protected int getIllustrationTextResId() {
        return R.string.To_Reduce_Possibility_Electric_Shock_Power_Off_And_Switch_Cables_Connected_To_Left_And_Right_Speaker_Outputs;
    }

    @Override
    protected int getIllustrationImageResId() {
        return R.drawable.surround_sound_receiver_two_speaker_sound_check_swi1;
    }

    @Override
    protected int getIllustrationTintResId() {
        return R.drawable.surround_sound_receiver_two_speaker_sound_check_swi2;
    }

    @Override
    protected boolean hasSmallButtons() {
        return false;
    }

    @Override
    protected void onPrimaryButtonClick(View view) {
        Intent clearTagIntent = new Intent();
        clearTagIntent.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
        clearTagIntent.putExtra("com.solrovia.playfi.spotify.pop_tag_arg", "SurroundSoundCheckLeftSpeakerFragment");
        getLocalBroadcastManager().sendBroadcast(clearTagIntent);
    }

    @Override
    protected int getPrimaryButtonTextResId() {
        return R.string.Next;
    }
}
