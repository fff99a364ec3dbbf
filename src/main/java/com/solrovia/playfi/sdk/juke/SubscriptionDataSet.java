/*
 * Lists the user's subscriptions as an array of nested resources, each holding only an active flag
 * plus its own links and ETag.
 */
package com.solrovia.playfi.sdk.juke;

/**
 * The user's subscriptions.
 */
public class SubscriptionDataSet extends JukeResource {

    private Subscription[] mSubscriptions;

    public Subscription[] getSubscriptions() {
        return mSubscriptions;
    }

    public void setSubscriptions(Subscription[] mSubscriptions) {
        this.mSubscriptions = mSubscriptions;
    }

    /** One subscription: whether it is active. */
    public static class Subscription extends JukeResource {

        /**
         * Defaults to false, so a subscription whose flag was never set reads as inactive.
         */
        private boolean mActive;

        public boolean isActive() {
            return mActive;
        }

        public void setActive(boolean mActive) {
            this.mActive = mActive;
        }
    }
}
