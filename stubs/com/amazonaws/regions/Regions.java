/*
 * Stand-in for the AWS Android SDK (regions, not served here): the region names the app uses.
 */
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1,
    US_WEST_2
}
