package com.solrovia.playfi.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow for com.solrovia.playfi.sdk.player.MediaLibraries, which loads the native
 * gstreamer and media recorder libraries of the audio engine. Those libraries can't be had here;
 * the engine is stood in for by the Java MediaRecorderGst, so the shadow loads nothing.
 */
@Implements(className = "com.solrovia.playfi.sdk.player.MediaLibraries")
public class ShadowMediaLibraries {

    @Implementation
    protected static void loadNativeLibraries() {
    }
}
