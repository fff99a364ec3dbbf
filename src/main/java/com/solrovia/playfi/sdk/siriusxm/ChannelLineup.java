package com.solrovia.playfi.sdk.siriusxm;

/**
 * A list of channels (the user's presets).
 */
public class ChannelLineup extends ActivityTracker {
}
