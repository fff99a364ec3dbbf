package com.solrovia.playfi.sdk.iheartradio;

import java.io.Serializable;

/**
 * Urls class
 */

public class Urls implements Serializable {

    /**
     * No serialVersionUID is declared, so the derived one changes whenever the class shape
     * changes, and Urls serialized earlier no longer read back.
     */
    private String      mAbout;
    private String      mAutoDownload;
    private String      mHelp;
    private String      mPrivacy;
    private String      mTos;

    /**
     * Default constructor
     */
    public Urls () {

    }

    /**
     * Get the about url
     * @return The about url
     */
    public String getAbout() {

        return mAbout;
    }
    /**
     * Set the about url
     * @param about The about url
     */
    public void setAbout(String about) {

        mAbout = about;
    }
    /**
     * Get the auto download url
     * @return The auto download url
     */
    public String getAutoDownload() {

        return mAutoDownload;
    }
    /**
     * Set the auto download url
     * @param autoDownload The auto download url
     */
    public void setAutoDownload(String autoDownload) {

        mAutoDownload = autoDownload;
    }
    /**
     * Get the help url
     * @return The help url
     */
    public String getHelp() {

        return mHelp;
    }
    /**
     * Set the help url
     * @param help The help url
     */
    public void setHelp(String help) {

        mHelp = help;
    }
    /**
     * Get the privacy url
     * @return The privacy url
     */
    public String getPrivacy() {

        return mPrivacy;
    }
    /**
     * Set the privacy url
     * @param privacy The privacy url
     */
    public void setPrivacy(String privacy) {

        mPrivacy = privacy;
    }
    /**
     * Get the TOS url
     * @return The TOS url
     */
    public String getTos() {

        return mTos;
    }
    /**
     * Set the TOS url
     * @param tos The TOS url
     */
    public void setTos(String tos) {

        mTos = tos;
    }

    @Override
    public String toString() {
        // These labels drop the m prefix used by the other classes' toString, e.g. About='x'
        // rather than mAbout='x'. Anything that parses this text must expect that.
        return "Urls{" +
                "About='" + mAbout + '\'' +
                ", AutoDownload='" + mAutoDownload + '\'' +
                ", Help='" + mHelp + '\'' +
                ", Privacy='" + mPrivacy + '\'' +
                ", Tos='" + mTos + '\'' +
                '}';
    }
}
