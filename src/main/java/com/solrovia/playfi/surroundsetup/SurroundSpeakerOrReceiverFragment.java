/*
 * Presents a two-card choice for rear surround: standalone wireless speakers or a receiver wired
 * to speakers. The base class gets the texts and images, and each card click broadcasts an action
 * that opens the matching setup flow.
 */
package com.solrovia.playfi.surroundsetup;

import android.content.Intent;
import android.view.View;

import com.polk.playfi.R;

public class SurroundSpeakerOrReceiverFragment extends SurroundSetupBaseFragment {

    @Override
    protected int getText1Res() {
        return R.string.For_Rear_Surround_Connecting_Speaker_Or_Receiver;
    }

    @Override
    protected int getText2Res() {
        return R.string.PlayFi_Speakers_Are_Stand_Alone_Wireless_Speakers;
    }

    @Override
    protected int getText3Res() {
        return R.string.A_PlayFi_Receiver_Must_Be_Wired_To_Stereo_Or_Two_Mono_Speakers;
    }

    @Override
    protected int getImage1Res() {
        return R.drawable.surround_sound_wizard_select_speakers;
    }

    @Override
    protected int getImage2Res() {
        return R.drawable.surround_sound_wizard_select_receivers;
    }

    /**
     * Broadcasts the speaker-setup action. The second card does the same with the receiver-setup
     * action.
     */
    @Override
    protected void onFirstCardClick(View v) {
        final Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.surround_sound.speaker_setup_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected void onSecondCardClick(View v) {
        final Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.surround_sound.receiver_setup_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }
}
