/*
 * Asks whether one or two rear speakers are being set up, without a receiver. The text and image
 * getters give the question and the two-speaker and one-speaker answers. The primary setup type
 * and count (two rear, 2) match the two-speaker answer, and the secondary ones (one rear, 1) match
 * the one-speaker answer.
 */
package com.solrovia.playfi.surroundsetup;

import com.solrovia.playfi.rearchannel.SetupType;
import com.polk.playfi.R;

/**
 * Fragment which displays SpeakerCount selection for RearChannel Setup
 */
public class SurroundSetupSpeakerCountFragment extends SurroundSetupDialogFragment {
    @Override
    protected int getText1Res() {
        return R.string.Are_You_Setting_Up_One_Or_Two_PlayFi_Speakers;
    }

    @Override
    protected int getText2Res() {
        return R.string.Im_Setting_Up_Two_Play_Fi_Speakers;
    }

    @Override
    protected int getText3Res() {
        return R.string.Im_Setting_Up_One_Play_Fi_Speakers;
    }

    @Override
    protected int getImage1Res() {
        return R.drawable.surround_sound_wizard_speaker_two;
    }

    @Override
    protected int getImage2Res() {
        return R.drawable.surround_sound_wizard_speaker_one;
    }

    @Override
    protected boolean isReceiverSetup() {
        return false;
    }

    @Override
    protected SetupType getPrimarySetupType() {
        return SetupType.SETUP_TYPE_TWO_REAR;
    }

    @Override
    protected SetupType getSecondarySetupType() {
        return SetupType.SETUP_TYPE_ONE_REAR;
    }

    @Override
    protected int getPrimaryMaxCount() {
        // Matches the two surround speakers of SETUP_TYPE_TWO_REAR.
        return 2;
    }

    @Override
    protected int getSecondaryMaxCount() {
        return 1;
    }
}
