/*
 * Records the state of a subscription as serializable fields: type and source text, three long
 * timestamps, an entitlement list with its own count, and four boolean flags. All of them are set
 * and read through direct accessors. No method checks or combines the values, so the trial flags
 * and the dates, for example, are never compared with each other here.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;

@SuppressWarnings("unused")
public class Subscription implements Serializable {

    private String mSubscriptionType;
    private String mSource;
    /**
     * This class does not fix the unit or epoch of these three longs, and an unset one reads as 0.
     */
    private long mExpirationDate;
    private long mOfflineExpirationDate;
    private long mTerminationDate;
    /**
     * Kept by reference. mEntilementsCount is a separate value that no setter keeps in step with
     * this array's length.
     */
    private String[] mEntilements;
    private int mEntilementsCount;
    /**
     * All four flags stay false until a setter runs, so a fresh instance reports not a trial, not
     * eligible, no billing history and not auto-renewing.
     */
    private boolean mbIsTrial;
    private boolean mbIsTrialEligible;
    private boolean mbHasNapsterBillingHistory;
    private boolean mbIsAutoRenewing;

    public String getSubscriptionType() {
        return mSubscriptionType;
    }

    public void setSubscriptionType(String mSubscriptionType) {
        this.mSubscriptionType = mSubscriptionType;
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(String mSource) {
        this.mSource = mSource;
    }

    public long getExpirationDate() {
        return mExpirationDate;
    }

    public void setExpirationDate(long mExpirationDate) {
        this.mExpirationDate = mExpirationDate;
    }

    public long getOfflineExpirationDate() {
        return mOfflineExpirationDate;
    }

    public void setOfflineExpirationDate(long mOfflineExpirationDate) {
        this.mOfflineExpirationDate = mOfflineExpirationDate;
    }

    public long getTerminationDate() {
        return mTerminationDate;
    }

    public void setTerminationDate(long mTerminationDate) {
        this.mTerminationDate = mTerminationDate;
    }

    public String[] getEntilements() {
        return mEntilements;
    }

    public void setEntilements(String[] mEntilements) {
        this.mEntilements = mEntilements;
    }

    public int getEntilementsCount() {
        return mEntilementsCount;
    }

    public void setEntilementsCount(int mEntilementsCount) {
        this.mEntilementsCount = mEntilementsCount;
    }

    /**
     * The boolean getters use the is-prefix, so under JavaBeans naming the property read by
     * isIsTrial and written by setIsTrial is isTrial.
     */
    public boolean isIsTrial() {
        return mbIsTrial;
    }

    public void setIsTrial(boolean mbIsTrial) {
        this.mbIsTrial = mbIsTrial;
    }

    public boolean isIsTrialEligible() {
        return mbIsTrialEligible;
    }

    public void setIsTrialEligible(boolean mbIsTrialEligible) {
        this.mbIsTrialEligible = mbIsTrialEligible;
    }

    public boolean isHasNapsterBillingHistory() {
        return mbHasNapsterBillingHistory;
    }

    public void setHasNapsterBillingHistory(boolean mbHasNapsterBillingHistory) {
        this.mbHasNapsterBillingHistory = mbHasNapsterBillingHistory;
    }

    public boolean isIsAutoRenewing() {
        return mbIsAutoRenewing;
    }

    public void setIsAutoRenewing(boolean mbIsAutoRenewing) {
        this.mbIsAutoRenewing = mbIsAutoRenewing;
    }

    @Override
    public String toString() {
        return "Subscription{" +
                "mSubscriptionType='" + mSubscriptionType + '\'' +
                ", mSource='" + mSource + '\'' +
                ", mExpirationDate=" + mExpirationDate +
                ", mOfflineExpirationDate=" + mOfflineExpirationDate +
                ", mTerminationDate=" + mTerminationDate +
                ", mEntilements=" + Arrays.toString(mEntilements) +
                ", mEntilementsCount=" + mEntilementsCount +
                ", mbIsTrial=" + mbIsTrial +
                ", mbIsTrialEligible=" + mbIsTrialEligible +
                ", mbHasNapsterBillingHistory=" + mbHasNapsterBillingHistory +
                ", mbIsAutoRenewing=" + mbIsAutoRenewing +
                '}';
    }
}
