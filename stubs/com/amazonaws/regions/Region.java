/*
 * Stand-in for the AWS Android SDK (regions, not served here): a region a client is pointed at.
 */
package com.amazonaws.regions;

public final class Region {
    private Region() {
    }

    public static Region getRegion(Regions regions) {
        return new Region();
    }
}
