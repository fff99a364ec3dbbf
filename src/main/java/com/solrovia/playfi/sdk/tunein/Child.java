package com.solrovia.playfi.sdk.tunein;

import com.solrovia.playfi.sdk.controller.MediaItem;
import java.io.Serializable;
import org.apache.commons.lang3.StringUtils;

/**
 * Class for Child
 * <p>
 * Children are a way for devices to receive sub menu items and relationships between a MediaItem and its sub items.
 */
public class Child extends MediaItem implements Serializable {
    private static final long serialVersionUID = 839809210229165164L;
    private Actions mActions;
    private String mType;
    private String mContainerType;
    private String mTitle;
    private String mGuideId;
    private String mImage;
    private String mImageKey;
    private String mSubtitle;
    private String mDescription;
    private Presentation mPresentation;
    private Behaviors mBehaviors;
    /**
     * Context and Properties are not imported, so they resolve to types in this package, not to
     * Android's Context or java.util.Properties.
     */
    private Context mContext;
    private Properties mProperties;

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getContainerType() {
        return mContainerType;
    }

    public void setContainerType(String containerType) {
        this.mContainerType = containerType;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getGuideId() {
        return mGuideId;
    }

    public void setGuideId(String guideId) {
        this.mGuideId = guideId;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        this.mImage = image;
    }

    public String getImageKey() {
        return mImageKey;
    }

    public void setImageKey(String imageKey) {
        this.mImageKey = imageKey;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subTitle) {
        this.mSubtitle = subTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public Presentation getPresentation() {
        return mPresentation;
    }

    public void setPresentation(Presentation mPresentation) {
        this.mPresentation = mPresentation;
    }

    public Actions getActions() {
        return mActions;
    }

    public void setActions(Actions actions) {
        this.mActions = actions;
    }

    public Behaviors getBehaviors() {
        return mBehaviors;
    }

    public void setBehaviors(Behaviors mBehaviors) {
        this.mBehaviors = mBehaviors;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public Properties getProperties() {
        return mProperties;
    }

    public void setProperties(Properties properties) {
        this.mProperties = properties;
    }

    /**
     * Method tries to read the associated actions(Browse, Profile etc.) for the underlying mediaitem.
     *
     * @param actionName name of the action
     * @return the corresponding action url
     */
    public String getActionUrl(final String actionName) {
        // actionName must not be null, or equals throws NullPointerException. Only "Browse" and
        // "Profile" are recognized, and the match is case-sensitive. Any other name, such as
        // "Play" or "browse", returns an empty string.
        if (actionName.equals("Browse")) {
            // The URL is returned only when the action exists and its URL passes the StringUtils.isNotEmpty
            // check; otherwise execution falls through to the empty string. The method never
            // returns null.
            if (mActions != null && mActions.getBrowse() != null && StringUtils.isNotEmpty(mActions.getBrowse().getUrl())) {
                return mActions.getBrowse().getUrl();
            }
        } else if (actionName.equals("Profile")) {
            if (mActions != null && mActions.getProfile() != null && StringUtils.isNotEmpty(mActions.getProfile().getUrl())) {
                return mActions.getProfile().getUrl();
            }
        }
        return "";
    }

    /**
     * Check to see if the current item is <strong>playable</strong>.
     *
     * @return <code>true</code> if the item is playable, <strong>false</strong> otherwise
     */
    public boolean isPlayable() {
        // Same rule as Actions.canPlay: false when the actions or the Play entry are missing, or
        // when Play reports it cannot play.
        return mActions != null && mActions.getPlay() != null && mActions.getPlay().isCanPlay();
    }

    @Override
    public String toString() {
        return "Child{" +
                "mActions=" + mActions +
                ", mType='" + mType + '\'' +
                ", mContainerType='" + mContainerType + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mGuideId='" + mGuideId + '\'' +
                ", mImage='" + mImage + '\'' +
                ", mImageKey='" + mImageKey + '\'' +
                ", mSubtitle='" + mSubtitle + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mPresentation=" + mPresentation +
                ", mBehaviors=" + mBehaviors +
                ", mContext=" + mContext +
                ", mProperties=" + mProperties +
                '}';
    }

}
