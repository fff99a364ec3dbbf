package com.solrovia.playfi.rearchannel;

/**
 * The place of a speaker in a surround setup: the front speaker, the left and right rears, or a
 * stereo pair used as both rears.
 */
public enum SpeakerType {
    SPEAKER_TYPE_FRONT_DEVICE,
    SPEAKER_TYPE_SURROUND_LEFT_DEVICE,
    SPEAKER_TYPE_SURROUND_RIGHT_DEVICE,
    SPEAKER_TYPE_SURROUND_STEREO_DEVICE
}
