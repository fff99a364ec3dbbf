/*
 * Stand-in for the QQ Music SDK's callback for the user's loaded favourites (vendor SDK).
 */
package com.solrovia.playfi.sdk.playback;

public interface Channel {
    void onChannelsLoaded(Item2 favorites);
}
