/*
 * Describes one media endpoint through guide id, type, container type and title strings, with
 * nested MediaEndPointProperties, Behaviors and Actions objects. Values go in through setters and
 * come out through getters unchanged, and MediaEndPointDataSet collects instances in an array.
 * Nested parts are null until set, and serializing succeeds only when each non-null one is itself
 * Serializable.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

public class MediaEndPoint implements Serializable {

    /**
     * Must stay fixed for previously serialized endpoints to deserialize.
     */
    private static final long serialVersionUID = -7376523060992433494L;

    private String mGuideId;

    /**
     * Free-form string; no set of allowed values is checked here.
     */
    private String mType;

    private String mContainerType;

    private String mTitle;

    /**
     * Nested objects are stored by reference, so changes made through a kept reference show up
     * here.
     */
    private MediaEndPointProperties mMediaEndPointProperties;

    private Behaviors mBehaviors;

    private Actions mActions;

    public String getGuideId() {
        return mGuideId;
    }

    public void setGuideId(String guideId) {
        mGuideId = guideId;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getContainerType() {
        return mContainerType;
    }

    public void setContainerType(String containerType) {
        mContainerType = containerType;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public MediaEndPointProperties getMediaEndPointProperties() {
        return mMediaEndPointProperties;
    }

    public void setMediaEndPointProperties(MediaEndPointProperties mediaEndPointProperties) {
        mMediaEndPointProperties = mediaEndPointProperties;
    }

    public Behaviors getBehaviors() {
        return mBehaviors;
    }

    public void setBehaviors(Behaviors behaviors) {
        mBehaviors = behaviors;
    }

    public Actions getActions() {
        return mActions;
    }

    public void setActions(Actions actions) {
        mActions = actions;
    }

    @Override
    public String toString() {
        // Nested parts print through their own toString, or as null when unset.
        return "MediaEndPoint{" +
                "mGuideId='" + mGuideId + '\'' +
                ", mType='" + mType + '\'' +
                ", mContainerType='" + mContainerType + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mMediaEndPointProperties=" + mMediaEndPointProperties +
                ", mBehaviors=" + mBehaviors +
                ", mActions=" + mActions +
                '}';
    }
}
