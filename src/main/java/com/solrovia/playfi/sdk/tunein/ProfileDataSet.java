/*
 * A serializable aggregate describing one profile result: identifying strings such as guide id,
 * type and title, plus nested Header, Actions, Pivots, Behaviors, Properties, Context and
 * Presentation parts. PlayFiTuneInSDKJNI.getProfile returns it straight from its native call, and
 * callers then read the nested parts through getters. Every setter stores the given reference
 * without copying, so a nested object shared with another data set changes in both.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

public class ProfileDataSet implements Serializable {
    private static final long serialVersionUID = -847532382909714337L;

    /**
     * All fields start null, and no setter rejects null, so any getter may return null for a field
     * that was never set.
     */
    private String mGuideId;
    private String mType;
    private String mContainerType;
    private String mImage;
    private String mBannerImage;
    private String mTitle;
    private String mSubtitle;
    private String mDescription;
    private Header mHeader;
    private Actions mActions;
    private Pivots mPivots;
    private Behaviors mBehaviors;
    /**
     * Properties resolves to this package's Properties class, not java.util.Properties, because
     * the file does not import java.util.
     */
    private Properties mProperties;
    /**
     * Context is likewise this package's Context type, not android.content.Context, which
     * TuneInController imports; an Android Context cannot be passed here.
     */
    private Context mContext;
    private Presentation mPresentation;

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

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public String getBannerImage() {
        return mBannerImage;
    }

    public void setBannerImage(String bannerImage) {
        mBannerImage = bannerImage;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public Header getHeader() {
        return mHeader;
    }

    public void setHeader(Header header) {
        mHeader = header;
    }

    public Actions getActions() {
        return mActions;
    }

    public void setActions(Actions actions) {
        mActions = actions;
    }

    public Pivots getPivots() {
        return mPivots;
    }

    public void setPivots(Pivots pivots) {
        mPivots = pivots;
    }

    public Behaviors getBehaviors() {
        return mBehaviors;
    }

    public void setBehaviors(Behaviors behaviors) {
        mBehaviors = behaviors;
    }

    public Properties getProperties() {
        return mProperties;
    }

    public void setProperties(Properties properties) {
        mProperties = properties;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Presentation getPresentation() {
        return mPresentation;
    }

    public void setPresentation(Presentation presentation) {
        mPresentation = presentation;
    }

    /**
     * Nested parts print through their own toString methods, so the output recursively includes
     * Pivots, Properties and Presentation with all their fields; an unset part prints as null.
     */
    @Override
    public String toString() {
        return "ProfileDataSet{" +
                "mGuideId='" + mGuideId + '\'' +
                ", mType='" + mType + '\'' +
                ", mContainerType='" + mContainerType + '\'' +
                ", mImage='" + mImage + '\'' +
                ", mBannerImage='" + mBannerImage + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mSubtitle='" + mSubtitle + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mHeader=" + mHeader +
                ", mActions=" + mActions +
                ", mPivots=" + mPivots +
                ", mBehaviors=" + mBehaviors +
                ", mProperties=" + mProperties +
                ", mContext=" + mContext +
                ", mPresentation=" + mPresentation +
                '}';
    }
}
