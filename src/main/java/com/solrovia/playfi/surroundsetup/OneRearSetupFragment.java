/*
 * Provides the layout data for the one-rear placement screen: the front and rear speaker images,
 * the background and the colour-coded press map. Each image depends on whether the rear is a
 * receiver and, if it is, on its rear speaker count of 1 or 2. A tap is turned into a speaker type
 * by colour matching, blue for the front and red for the rear. newInstance packs rearReceiver and
 * rearCount into the arguments and onCreate unpacks them, so every lookup needs onCreate to have
 * run first. For a receiver, any rear count other than 1 or 2 makes each lookup throw
 * UnsupportedOperationException.
 */
package com.solrovia.playfi.surroundsetup;

import android.graphics.Color;
import android.os.Bundle;

import com.solrovia.playfi.rearchannel.SetupType;
import com.solrovia.playfi.rearchannel.SpeakerType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to define the presentation and navigation in the 1 rear speaker set up.
 */
public class OneRearSetupFragment extends SpeakerSetupListFragment {

    /**
     * Filled once in the static block and returned as-is by getSupportedTypes, so every instance
     * and caller shares this single list in front-then-rear order.
     */
    private static final List<SpeakerType> SPEAKER_TYPES = new ArrayList<>();

    static {
        SPEAKER_TYPES.add(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE);
        SPEAKER_TYPES.add(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE);
    }

    /**
     * When this is false, no image lookup reads rearCount.
     */
    private boolean rearReceiver;

    private int rearCount;

    /**
     * Creates a new instance of this class with the given configuration.
     *
     * @param rearReceiver is a receiver unit (PlayFi receiver).
     * @param rearCount    is the number of rear speakers.
     */
    public static OneRearSetupFragment newInstance(boolean rearReceiver, int rearCount) {
        OneRearSetupFragment fragment = new OneRearSetupFragment();
        Bundle args = new Bundle();
        // These keys must match the literals read in onCreate.
        args.putBoolean("RearReceiverDevice", rearReceiver);
        args.putInt("RearDeviceCount", rearCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        rearReceiver = args.getBoolean("RearReceiverDevice");
        rearCount = args.getInt("RearDeviceCount");
    }

    @Override
    protected int updateVisibleItems(SpeakerType type) {
        // Returns -1 for any speaker type other than the two handled below.
        int imageId = -1;

        switch (type) {
            case SPEAKER_TYPE_SURROUND_STEREO_DEVICE:
                imageId = getRearImageResId(rearReceiver, rearCount);
                break;
            case SPEAKER_TYPE_FRONT_DEVICE:
                imageId = getFrontImageResId(rearReceiver, rearCount);
                break;
        }

        return imageId;
    }

    private static int getFrontImageResId(boolean rearReceiver, int rearCount) {
        int imageId;
        if (!rearReceiver) {
            imageId = R.drawable.surround_sound_one_speaker_main_front;
        } else {
            // For example, rearReceiver true with rearCount 2 gives the receiver two-speaker front
            // image, while rearCount 3 throws.
            switch (rearCount) {
                case 1:
                    imageId = R.drawable.surround_sound_receiver_one_speaker_main_front;
                    break;
                case 2:
                    imageId = R.drawable.surround_sound_receiver_two_speaker_main_front;
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported rear devices [" + rearCount + "]");
            }
        }
        return imageId;
    }

    private static int getRearImageResId(boolean rearReceiver, int rearCount) {
        int imageId;
        if (!rearReceiver) {
            imageId = R.drawable.surround_sound_one_speaker_main_rear;
        } else {
            // This follows the same selection as the front image, so the front and rear images
            // always come from the same variant.
            switch (rearCount) {
                case 1:
                    imageId = R.drawable.surround_sound_receiver_one_speaker_main_rear;
                    break;
                case 2:
                    imageId = R.drawable.surround_sound_receiver_two_speaker_main_rear;
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported rear devices [" + rearCount + "]");
            }
        }
        return imageId;
    }

    @Override
    protected int getBackgroundResId() {
        int imageId;

        // The background follows the same receiver and count choice as the speaker images, so all
        // of them belong to one variant.
        if (!rearReceiver) {
            imageId = R.drawable.surround_sound_one_speaker_main_base_image;
        } else {
            switch (rearCount) {
                case 1:
                    imageId = R.drawable.surround_sound_receiver_one_speaker_main_base_image;
                    break;
                case 2:
                    imageId = R.drawable.surround_sound_receiver_two_speaker_main_base_image;
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported rear devices [" + rearCount + "]");
            }
        }

        return imageId;
    }

    @Override
    protected int getPressImageResId() {
        int imageId;
        if (!rearReceiver) {
            // Picks the press-area drawable that belongs to the same variant as the background.
            imageId = R.drawable.surround_sound_one_speaker_button_press_areas;
        } else {
            switch (rearCount) {
                case 1:
                    imageId = R.drawable.surround_sound_receiver_one_speaker_button_press_areas;
                    break;
                case 2:
                    imageId = R.drawable.surround_sound_receiver_two_speaker_button_press_areas;
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported rear devices [" + rearCount + "]");
            }
        }
        return imageId;
    }

    @Override
    protected List<SpeakerType> getSupportedTypes() {
        return OneRearSetupFragment.SPEAKER_TYPES;
    }

    @Override
    protected SetupType getSetupType() {
        return SetupType.SETUP_TYPE_ONE_REAR;
    }

    @Override
    protected SpeakerType getSpeakerTypeAt(int offset) {
        // Detect color in the image location.
        SpeakerType speakerType = null;

        // Blue is tested before red, each with a tolerance of 25. When neither colour is close
        // enough at the offset, the method returns null.
        if (isColorSimilar(Color.BLUE, offset, 25)) {
            // Front speaker.
            speakerType = SpeakerType.SPEAKER_TYPE_FRONT_DEVICE;
        } else if (isColorSimilar(Color.RED, offset, 25)) {
            // Rear Speaker.
            speakerType = SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE;
        }

        return speakerType;
    }

    @Override
    protected String getLogTag() {
        return "RearChannelOneRearSetupFragment";
    }

    @Override
    protected boolean hasRearReceiver() {
        return rearReceiver;
    }

    @Override
    protected int getRearDeviceCount() {
        return rearCount;
    }

    @Override
    protected boolean isRearSpeaker(SpeakerType speakerType) {
        // Only the surround stereo type counts as rear, so the front type never gets the receiver
        // wording.
        return speakerType == SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE;
    }

    @Override
    protected int customTitleResId(SpeakerType speakerType) {
        // Starts from the parent's title and replaces it only for the rear type when the rear is a
        // receiver. For example, the front speaker keeps the parent's title unchanged.
        int titleRes = super.customTitleResId(speakerType);

        if (isRearSpeaker(speakerType)) {
            if (hasRearReceiver()) {
                titleRes = R.string.Set_Surround_Receiver;
            }
        }

        return titleRes;
    }

    @Override
    protected int customNameResId(SpeakerType speakerType) {
        // Uses the same rule as customTitleResId, so a receiver rear is labelled as a receiver in
        // both the title and the name.
        int nameRes = super.customNameResId(speakerType);

        if (isRearSpeaker(speakerType)) {
            if (hasRearReceiver()) {
                nameRes = R.string.Receiver;
            }
        }

        return nameRes;
    }
}
