/*
 * Supplies the texts and images for a wizard step that asks whether the PlayFi receiver drives one
 * or two wired speakers. Both cards lead to the one-rear setup with receiver mode on and a
 * threshold of 1. They differ only in the RearDeviceCount extra that the base class adds: 2 for
 * the first card and 1 for the second.
 */
package com.solrovia.playfi.surroundsetup;

import com.solrovia.playfi.rearchannel.SetupType;
import com.polk.playfi.R;

/**
 * Wizard fragment asking whether the PlayFi receiver is connected to one or two wired speakers.
 */
public class WiredSpeakersWizardFragment extends SurroundSetupDialogFragment {

    @Override
    protected int getText1Res() {
        return R.string.Are_You_Connecting_The_PlayFi_Receiver_To_One_Or_Two_Wired_Speakers;
    }

    @Override
    protected int getText2Res() {
        return R.string.Im_Connecting_To_Two_Wired_Speakers;
    }

    @Override
    protected int getText3Res() {
        return R.string.Im_Connecting_To_One_Wired_Speakers;
    }

    @Override
    protected int getImage1Res() {
        return R.drawable.surround_sound_wizard_receiver_two;
    }

    @Override
    protected int getImage2Res() {
        return R.drawable.surround_sound_wizard_receiver_one;
    }

    @Override
    protected boolean isReceiverSetup() {
        return true;
    }

    @Override
    protected SetupType getPrimarySetupType() {
        // The two-wired-speaker card is still a one-rear setup; only the count extra from the base
        // class distinguishes it.
        return SetupType.SETUP_TYPE_ONE_REAR;
    }

    @Override
    protected SetupType getSecondarySetupType() {
        return SetupType.SETUP_TYPE_ONE_REAR;
    }

    @Override
    protected int getPrimaryMaxCount() {
        // With a threshold of 1, the total must reach at least 2 counted speakers, for example two
        // single devices, before setup opens.
        return 1;
    }

    @Override
    protected int getSecondaryMaxCount() {
        return 1;
    }
}
