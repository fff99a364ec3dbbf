/*
 * Pairs an errors array with a recommendations array from one answer; both start null.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * The account's For You recommendations.
 */
public class ForYouDataSet implements Serializable {
    private static final long serialVersionUID = 3621653051306989468L;

    private Error[] mErrors;
    private ForYou[] mForYou;

    public Error[] getErrors() {
        return mErrors;
    }

    public void setErrors(Error[] errors) {
        mErrors = errors;
    }

    public void setForYou(ForYou[] forYou) {
        mForYou = forYou;
    }

    /**
     * Returns the array stored by setForYou; the getter's plural name differs from the setter's.
     */
    public ForYou[] getForYous() {
        return mForYou;
    }
}
