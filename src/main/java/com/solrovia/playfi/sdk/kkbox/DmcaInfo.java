package com.solrovia.playfi.sdk.kkbox;

/**
 * The channels of the KKBox play list.
 */
public class DmcaInfo extends ChannelResultSet {
}
