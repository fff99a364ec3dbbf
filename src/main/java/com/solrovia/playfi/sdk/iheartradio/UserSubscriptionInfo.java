package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;

/**
 * UserSubscriptionInfo class
 */

public class UserSubscriptionInfo implements Serializable {

    /**
     * Null until set, and no format is checked here.
     */
    private String      mCountryCode;

    /**
     * Reads false until setSupported(true) runs, so an object that was never set reports
     * unsupported.
     */
    private boolean     mbSupported;

    /**
     * Serializing this object also writes these nested objects, so each non-null one must be
     * Serializable or writeObject throws NotSerializableException.
     */
    private Config mConfig;
    private ClientConfig     mClientConfig;
    private Subscription     mSubscription;
    /**
     * May be null when no errors were set. getErrors returns this stored array, not a copy.
     */
    private Error[]     mErrors;

    /**
     * Default constructor
     */
    public UserSubscriptionInfo () {

    }

    /**
     * Get the errors returned.
     * @return The errors
     */
    public Error[] getErrors() {

        return mErrors;
    }
    /**
     * Set the errors
     * @param errors The errors
     */
    public void setErrors(Error[] errors) {

        mErrors = errors;
    }
    /**
     * Get the country code
     * @return The country code
     */
    public String getCountryCode() {

        return mCountryCode;
    }
    /**
     * Set the country code
     * @param countryCode The country code
     */
    public void setCountryCode(String countryCode) {

        mCountryCode = countryCode;
    }
    /**
     * Is data supported
     * @return true data is supported
     */
    public boolean isSupported() {

        return mbSupported;
    }
    /**
     * Set data is supported
     * @param supported Data is supported
     */
    public void setSupported(boolean supported) {

        mbSupported = supported;
    }
    /**
     * Get the user config
     * @return The user config
     */
    public Config getConfig() {

        return mConfig;
    }
    /**
     * Set the user config
     * @param config The user config
     */
    public void setConfig(Config config) {

        mConfig = config;
    }
    /**
     * Get the user client config
     * @return The user client config
     */
    public ClientConfig getClientConfig() {

        return mClientConfig;
    }
    /**
     * Set the user client config
     * @param clientConfig The user client config
     */
    public void setClientConfig(ClientConfig clientConfig) {

        mClientConfig = clientConfig;
    }
    /**
     * Get the user subscription
     * @return The user subscription
     */
    public Subscription getSubscription() {

        return mSubscription;
    }
    /**
     * Set the user subscription
     * @param subscription The user subscription
     */
    public void setSubscription(Subscription subscription) {

        mSubscription = subscription;
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString, and Arrays.toString prints null for a
        // null mErrors.
        return "UserSubscriptionInfo{" +
                "mCountryCode='" + mCountryCode + '\'' +
                ", mbSupported=" + mbSupported +
                ", mConfig=" + mConfig +
                ", mClientConfig=" + mClientConfig +
                ", mSubscription=" + mSubscription +
                ", mErrors=" + Arrays.toString(mErrors) +
                '}';
    }
}
