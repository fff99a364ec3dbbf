package com.solrovia.playfi.sdk.kkbox;

/**
 * The membership of a logged-in KKBox account.
 */
public enum KKBoxMembership {
    PAYING_MEMBERSHIP,
    TRIAL_MEMBERSHIP,
    EXPIRED_MEMBERSHIP
}
