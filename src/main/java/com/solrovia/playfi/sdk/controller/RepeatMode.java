/*
 * Playback repeat setting: off, repeating one item, or repeating all.
 */
package com.solrovia.playfi.sdk.controller;

public enum RepeatMode {
    REPEAT_OFF,
    REPEAT_ONE,
    REPEAT_ALL
}
