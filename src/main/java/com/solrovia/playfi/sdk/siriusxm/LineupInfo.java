/*
 * Holds the consumer, lineup, package and upsell package ids of a lineup as the parser sets them.
 * The class has setters only, and each stores its value as given.
 */
package com.solrovia.playfi.sdk.siriusxm;

/**
 * The ids of a channel lineup.
 */
class LineupInfo {

    private String consumerId;
    private String lineupId;
    private String packageId;
    private String upsellPackageId;

    void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    void setLineupId(String lineupId) {
        this.lineupId = lineupId;
    }

    void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    void setUpsellPackageId(String upsellPackageId) {
        this.upsellPackageId = upsellPackageId;
    }
}
