package com.solrovia.playfi.widget;

import android.support.v4.app.Fragment;

/**
 * Pairs a fragment with a tag that can be used to find it later.
 */
public class FragmentEntry {
    private final Fragment fragment;
    /**
     * The tag can be replaced later through setTag, while the fragment stays fixed.
     */
    private String tag;

    /**
     * Neither argument is checked, so a null tag is stored as given.
     */
    public FragmentEntry(Fragment fragment, String tag) {
        this.fragment = fragment;
        this.tag = tag;
    }


    /**
     * @return Fragment to use
     */
    public Fragment getFragment() {
        return fragment;
    }

    /**
     * @return Tag for the fragment if you need to remove it by tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * Set the tag for the fragment.
     * @param tag The tag to use
     */
    public void setTag(String tag) {
        this.tag = tag;
    }
}
