/*
 * Stand-in for the QQ Music SDK's usage statistics holder (vendor SDK); it records nothing here.
 */
package com.solrovia.playfi.sdk.playback;

class Album2 {
}
