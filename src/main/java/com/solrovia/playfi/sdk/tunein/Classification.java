/*
 * Describes how content is classified, with four flags for event, on-demand, family and mature
 * content plus a content type and a genre id, all held without checks.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

public class Classification implements Serializable {
    private static final long serialVersionUID = 2212104222511110042L;

    /**
     * The flags default to false, so an unset flag reads as not an event, not on demand, and
     * neither family nor mature content.
     */
    private boolean mbIsEvent;
    private boolean mbIsOnDemand;
    private boolean mbIsFamilyContent;
    private boolean mbIsMatureContent;
    /**
     * Both strings start null and are returned exactly as stored, with no normalization.
     */
    private String mContentType;
    private String mGenreId;

    public boolean isIsEvent() {
        return mbIsEvent;
    }

    public void setIsEvent(boolean mbIsEvent) {
        this.mbIsEvent = mbIsEvent;
    }

    public boolean isIsOnDemand() {
        return mbIsOnDemand;
    }

    public void setIsOnDemand(boolean mbIsOnDemand) {
        this.mbIsOnDemand = mbIsOnDemand;
    }

    public boolean isIsFamilyContent() {
        return mbIsFamilyContent;
    }

    public void setIsFamilyContent(boolean mbIsFamilyContent) {
        this.mbIsFamilyContent = mbIsFamilyContent;
    }

    public boolean isIsMatureContent() {
        return mbIsMatureContent;
    }

    public void setIsMatureContent(boolean mbIsMatureContent) {
        this.mbIsMatureContent = mbIsMatureContent;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        this.mContentType = contentType;
    }

    public String getGenreId() {
        return mGenreId;
    }

    public void setGenreId(String mGenreId) {
        this.mGenreId = mGenreId;
    }

    @Override
    public String toString() {
        // Flags are printed as true or false and strings inside single quotes, so an unset string
        // shows as 'null'.
        return "Classification{" +
                "mbIsEvent=" + mbIsEvent +
                ", mbIsOnDemand=" + mbIsOnDemand +
                ", mbIsFamilyContent=" + mbIsFamilyContent +
                ", mbIsMatureContent=" + mbIsMatureContent +
                ", mContentType='" + mContentType + '\'' +
                ", mGenreId='" + mGenreId + '\'' +
                '}';
    }

}
