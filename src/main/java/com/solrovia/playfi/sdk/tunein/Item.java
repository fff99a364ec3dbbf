/*
 * Describes one guide entry. Scalar fields hold the guide id, type, container type, title and a
 * child count, alongside nested Pivots, ContainerNavigation and Presentation objects and an array
 * of Child entries. The object is filled through setters and read through getters. Nothing keeps
 * mChildCount in line with the array's length, and nested parts stay null until set.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;
import java.util.Arrays;

public class Item implements Serializable {

    private static final long serialVersionUID = 3060267445920231639L;

    /**
     * Set on its own, so it may differ from mChilds.length or be nonzero while mChilds is null.
     */
    private int mChildCount;

    private String mGuideId;

    private String mType;

    private String mContainerType;

    private String mTitle;

    private Pivots mPivots;

    private Child[] mChilds;

    private ContainerNavigation mContainerNavigation;

    private Presentation mPresentation;

    public int getChildCount() {
        return mChildCount;
    }

    public void setChildCount(int childCount) {
        mChildCount = childCount;
    }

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

    public Pivots getPivots() {
        return mPivots;
    }

    public void setPivots(Pivots pivots) {
        mPivots = pivots;
    }

    public Child[] getChilds() {
        // Returns the stored array itself, so writes into it change this Item.
        return mChilds;
    }

    public void setChilds(Child[] childs) {
        // Keeps the caller's array reference without copying it.
        mChilds = childs;
    }

    public ContainerNavigation getContainerNavigation() {
        return mContainerNavigation;
    }

    public void setContainerNavigation(ContainerNavigation containerNavigation) {
        mContainerNavigation = containerNavigation;
    }

    public Presentation getPresentation() {
        return mPresentation;
    }

    public void setPresentation(Presentation presentation) {
        mPresentation = presentation;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each Child through its own toString, or "null" for a null array.
        // mPresentation prints before mPivots, unlike the field order.
        return "Item{" +
                "mChildCount=" + mChildCount +
                ", mGuideId='" + mGuideId + '\'' +
                ", mType='" + mType + '\'' +
                ", mContainerType='" + mContainerType + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mPresentation=" + mPresentation +
                ", mPivots=" + mPivots +
                ", mContainerNavigation=" + mContainerNavigation +
                ", mChilds=" + Arrays.toString(mChilds) +
                '}';
    }
}
