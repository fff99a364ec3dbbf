package com.solrovia.playfi.sdk.amazon;

/**
 * The server endpoints the account can use, and the time servers asked for the time stamps of
 * reports and track expiry. The setting "playfi.amazon.ntp" (comma separated, empty for none: then
 * the device time is used) replaces the time servers.
 */
public final class AmazonAccountState {

    static final String[] TIME_SERVERS = servers(System.getProperty("playfi.amazon.ntp", "0.pool.ntp.org,1.pool.ntp.org"));

    private AmazonAccountState() {
    }

    private static String[] servers(String list) {
        return list.trim().isEmpty() ? new String[0] : list.split(",");
    }

    public enum AmazonEndpointType {
        PRODUCTION,
        SANDBOX_EDGE_CASE,
        SANDBOX_PRODUCTION,
        USER_ENTERED_ENDPOINT
    }
}
