package com.solrovia.playfi.sdk.kkbox;

/**
 * The user's favourite channels.
 */
public class AppServices extends ChannelResultSet {
}
