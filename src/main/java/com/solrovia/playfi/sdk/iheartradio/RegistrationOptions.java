/*
 * Holds registration choices as a mutable bean: two string arrays, two strings for the zip field
 * and two int counts, each with a plain getter and setter and no checks. The counts are stored
 * apart from the arrays, so a caller that replaces an array must also set the matching count to
 * keep the two in step. Until a setter runs, arrays and strings are null and counts are 0.
 */
package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class represents the Registration Options from the iHeartRadio Mediarnd API.
 * It details the registration options.
 *
 */
public class RegistrationOptions implements Serializable {

    /** Gender array*/
    private String[] mGenders;

    /** Oauth array*/
    private String[] mOauths;

    /** ZipKeyBoard value*/
    private String mZipKeyBoard;

    /** ZipRegex value*/
    private String mZipRegex;

    /** Genders total*/
    private int mGendersCount;

    /** Oauth total*/
    private int mOauthsCount;

    /**
     * Instantiates a new {@link RegistrationOptions} object.
     */
    public RegistrationOptions() {
        //do nothing
    }

    /**
     * @return {@link String}[]{}
     */
    public String[] getGenders() {
        return mGenders;
    }

    /**
     * The array reference is stored as given, not copied, so later writes to its elements show
     * through getGenders.
     */
    public void setGenders(String[] genders) {
        mGenders = genders;
    }

    public String[] getOauths() {
        return mOauths;
    }

    public void setOauths(String[] oauths) {
        this.mOauths = oauths;
    }

    public String getZipKeyBoard() {
        return mZipKeyBoard;
    }

    public void setZipKeyBoard(String zipKeyBoard) {
        this.mZipKeyBoard = zipKeyBoard;
    }

    public String getZipRegex() {
        return mZipRegex;
    }

    public void setZipRegex(String zipRegex) {
        this.mZipRegex = zipRegex;
    }

    public int getGendersCount() {
        return mGendersCount;
    }

    /**
     * Nothing checks this against mGenders.length; for example, a count of 3 with a two-element
     * array is kept as 3.
     */
    public void setGendersCount(int gendersCount) {
        this.mGendersCount = gendersCount;
    }

    public int getOauthsCount() {
        return mOauthsCount;
    }

    public void setOauthsCount(int oauthsCount) {
        this.mOauthsCount = oauthsCount;
    }

    @Override
    public String toString() {
        // Arrays.toString returns "null" for an unset array, so this still builds a string when
        // fields were never set.
        return "RegistrationOptions{" +
                "mGenders=" + Arrays.toString(mGenders) +
                ", mOauths=" + Arrays.toString(mOauths) +
                ", mZipKeyBoard='" + mZipKeyBoard + '\'' +
                ", mZipRegex='" + mZipRegex + '\'' +
                ", mGendersCount=" + mGendersCount +
                ", mOauthsCount=" + mOauthsCount +
                '}';
    }
}
