/*
 * Stand-in for the QQ Music SDK's update callback (vendor SDK).
 */
package com.solrovia.playfi.sdk.playback;

public interface Filter {
    void onUpdate();
}
