package com.solrovia.playfi.rearchannel;

/**
 * The kind of surround setup being made: one rear speaker (or a stereo pair) or two rears.
 */
public enum SetupType {
    SETUP_TYPE_ONE_REAR,
    SETUP_TYPE_TWO_REAR
}
