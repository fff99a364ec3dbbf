package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;
import java.util.Arrays;

/**
 * UserCollectionInfo class
 */

public class UserCollectionInfo implements Serializable {

    /**
     * Kept apart from mData. setData does not update it, so it may differ from mData.length.
     */
    private int             mUserDataCount;

    private UserData[]           mData;
    private Error[]         mErrors;

    /**
     * Default constructor
     */
    public UserCollectionInfo () {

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
     * Get the number of user data entries
     * @return The number of user data entries
     */
    public int getUserDataCount() {

        return mUserDataCount;
    }
    /**
     * Set the number of user data entries
     * @param userDataCount The number of user data entries
     */
    public void setUserDataCount(int userDataCount) {

        mUserDataCount = userDataCount;
    }
    /**
     * Get the user data array
     * @return The user data array
     */
    public UserData[] getData() {

        // Returns the stored array, not a copy.
        return mData;
    }
    /**
     * Set the user data array
     * @param data The user data array
     */
    public void setData(UserData[] data) {

        mData = data;
    }

    @Override
    public String toString() {
        // Arrays.toString prints null for a null array and otherwise calls each element's
        // toString, so UserData and Error entries print in full.
        return "UserCollectionInfo{" +
                "mUserDataCount=" + mUserDataCount +
                ", mData=" + Arrays.toString(mData) +
                ", mErrors=" + Arrays.toString(mErrors) +
                '}';
    }
}
