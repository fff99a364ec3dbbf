/*
 * Lets the user assign devices to the front, surround-left and surround-right spots of a two-rear
 * layout by tapping an image. getSpeakerTypeAt maps a tapped position to a spot by checking the
 * press-area image colour there, and updateVisibleItems gives the drawable to show for each spot.
 * getSupportedTypes, getSetupType, getRearDeviceCount and isRearSpeaker describe the layout as
 * three spots, two of them rear, with no rear receiver.
 */
package com.solrovia.playfi.surroundsetup;

import android.graphics.Color;

import com.solrovia.playfi.rearchannel.SetupType;
import com.solrovia.playfi.rearchannel.SpeakerType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment which displays SpeakerLayout selection for RearChannel Two Speaker Setup
 */
public class RearTwoSpeakerSetupFragment extends SpeakerSetupListFragment {

    private static final List<SpeakerType> SPEAKER_TYPES = new ArrayList<>();
    static {
        SPEAKER_TYPES.add(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE);
        SPEAKER_TYPES.add(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE);
        SPEAKER_TYPES.add(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE);
    }

    @Override
    protected int updateVisibleItems(SpeakerType speakerType) {
        // -1 for any type outside the three supported spots.
        int result = -1;
        switch (speakerType) {
            case SPEAKER_TYPE_FRONT_DEVICE:
                result = R.drawable.surround_sound_two_speaker_main_front;
                break;
            case SPEAKER_TYPE_SURROUND_LEFT_DEVICE:
                result = R.drawable.surround_sound_two_speaker_main_left;
                break;
            case SPEAKER_TYPE_SURROUND_RIGHT_DEVICE:
                result = R.drawable.surround_sound_two_speaker_main_right;
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    protected int getBackgroundResId() {
        return R.drawable.surround_sound_two_speaker_main_base_image;
    }

    @Override
    protected int getPressImageResId() {
        return R.drawable.surround_sound_two_speaker_button_press_areas;
    }

    @Override
    protected List<SpeakerType> getSupportedTypes() {
        return SPEAKER_TYPES;
    }

    @Override
    protected SetupType getSetupType(){
        return SetupType.SETUP_TYPE_TWO_REAR;
    }

    @Override
    protected SpeakerType getSpeakerTypeAt(int pos) {
        SpeakerType result = null;

        // Each speaker area is marked by its own color in the press-area image
        if (isColorSimilar(Color.BLUE, pos, 25)) {
            result = SpeakerType.SPEAKER_TYPE_FRONT_DEVICE;
        }
        else if (isColorSimilar(Color.GREEN, pos, 25)) {
            result = SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE;
        }
        else if (isColorSimilar(Color.RED, pos, 25)) {
            result = SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE;
        }

        return result;
    }

    @Override
    protected String getLogTag() {
        return "RearChannelTwoRearSetupFragment";
    }

    @Override
    protected boolean hasRearReceiver() {
        return false;
    }

    @Override
    protected int getRearDeviceCount() {
        // Matches the two spots that isRearSpeaker accepts.
        return 2;
    }

    @Override
    protected boolean isRearSpeaker(SpeakerType speakerType) {
        // Front is not a rear speaker, so it is the only supported type that returns false.
        return speakerType == SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE ||
                speakerType == SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE;
    }
}
