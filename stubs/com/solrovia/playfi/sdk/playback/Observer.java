/*
 * Stand-in for the QQ Music SDK's request observer (the vendor SDK is not to be had here): told
 * when a request starts and how it ends.
 */
package com.solrovia.playfi.sdk.playback;

public interface Observer {
    void onStart();

    void onSuccess(Object response);

    void onFailure(int errorCode, String errorMessage);

    void onCancel(int flag);
}
