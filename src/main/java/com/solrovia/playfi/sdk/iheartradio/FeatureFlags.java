package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * A class that represents feature flag data.
 */
public class FeatureFlags implements Serializable {
    /**
     * Every flag defaults to false, so a flag that was never set reads as off. The getters cannot
     * tell "unset" from "disabled".
     */
    private boolean mbCustomRadio;
    private boolean mbExtrasNav;
    private boolean mbForyou;
    private boolean mbLiveRadio;
    /**
     * Flags are independent. Nothing here ties mbLiveRadioCustomNav to mbLiveRadio, or any flag to
     * another, so any mix of values can be stored.
     */
    private boolean mbLiveRadioCustomNav;
    private boolean mbPerfectFor;
    private boolean mbPodCasts;

    /**
     * Retrieve the status of custom radio.
     *
     * @return - True if custom radio, and false if otherwise.
     */
    public boolean isCustomRadio() {
        return mbCustomRadio;
    }

    /**
     * Set the status of custom radio.
     *
     * @param customRadio - True if custom radio, and false if otherwise.
     */
    public void setCustomRadio(boolean customRadio) {
        mbCustomRadio = customRadio;
    }

    /**
     * Retrieve the status of Extras Nav.
     *
     * @return - True if Extras Nav, and false if otherwise.
     */
    public boolean isExtrasNav() {
        return mbExtrasNav;
    }

    /**
     * Set the status of Extras Nav.
     *
     * @param extrasNav - True if Extras Nav, and false if otherwise.
     */
    public void setExtrasNav(boolean extrasNav) {
        mbExtrasNav = extrasNav;
    }

    /**
     * Retrieve the status of For You.
     *
     * @return - True if For You, and false if otherwise.
     */
    public boolean isForyou() {
        return mbForyou;
    }

    /**
     * Set the status of For You.
     *
     * @param foryou - True if For You, and false if otherwise.
     */
    public void setForyou(boolean foryou) {
        mbForyou = foryou;
    }

    /**
     * Retrieve the status of Live Radio.
     *
     * @return - True if Live Radio, and false if otherwise.
     */
    public boolean isLiveRadio() {
        return mbLiveRadio;
    }

    /**
     * Set the status of Live Radio.
     *
     * @param liveRadio - True if Live Radio, and false if otherwise.
     */
    public void setLiveRadio(boolean liveRadio) {
        mbLiveRadio = liveRadio;
    }

    /**
     * Retrieve the status of Live Radio Custom Nav.
     *
     * @return - True if Live Radio Custom Nav, and false if otherwise.
     */
    public boolean isLiveRadioCustomNav() {
        return mbLiveRadioCustomNav;
    }

    /**
     * Set the status of Live Radio Custom Nav.
     *
     * @param liveRadioCustomNav - True if Live Radio Custom Nav, and false if otherwise.
     */
    public void setLiveRadioCustomNav(boolean liveRadioCustomNav) {
        mbLiveRadioCustomNav = liveRadioCustomNav;
    }

    /**
     * Retrieve the status of Perfect For.
     *
     * @return - True if Perfect For, and false if otherwise.
     */
    public boolean isPerfectFor() {
        return mbPerfectFor;
    }

    /**
     * Set the status of Perfect For.
     *
     * @param perfectFor - True if Perfect For, and false if otherwise.
     */
    public void setPerfectFor(boolean perfectFor) {
        mbPerfectFor = perfectFor;
    }

    /**
     * Retrieve the status of Pod Casts.
     *
     * @return - True if Pod Casts, and false if otherwise.
     */
    public boolean isPodCasts() {
        return mbPodCasts;
    }

    /**
     * Set the status of Pod Casts.
     *
     * @param podCasts - True if Pod Casts, and false if otherwise.
     */
    public void setPodCasts(boolean podCasts) {
        mbPodCasts = podCasts;
    }

    @Override
    public String toString() {
        // Lists all seven flags in declaration order. A new flag must be added here as well to
        // appear in the output.
        return "FeatureFlags{" +
                "mbCustomRadio=" + mbCustomRadio +
                ", mbExtrasNav=" + mbExtrasNav +
                ", mbForyou=" + mbForyou +
                ", mbLiveRadio=" + mbLiveRadio +
                ", mbLiveRadioCustomNav=" + mbLiveRadioCustomNav +
                ", mbPerfectFor=" + mbPerfectFor +
                ", mbPodCasts=" + mbPodCasts +
                '}';
    }
}
