/*
 * Supplies an AmazonBrowseFragment subclass with values read from its arguments Bundle: the browse
 * path, a parameter string, header art and text, title and browse type. The base class reads these
 * through the overridden getters. The browse path is the only value that changes after onCreate:
 * it grows as pages advance and is carried through saveResultSet and restoreResultSet under the
 * same key the arguments use.
 */
package com.solrovia.playfi.amazon.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.solrovia.playfi.amazon.ui.browse.AmazonBrowseFragment;
import com.polk.playfi.R;

/**
 * Browses an Amazon browse node given by its node path.
 */
public class BrowseNodeFragment extends AmazonBrowseFragment {
    /**
     * Null until onCreate or restoreResultSet sets it; getBrowseString turns null into an empty
     * string.
     */
    private String browsePath;
    private String descItemTitle;
    private String actionBarTitle;
    private String albumImageUrl;
    private String artistName;
    private BrowseTypes.BrowseType browseType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = this.getArguments();
        // The path is taken from the arguments only while it is still null or empty, so a path
        // already set on this instance, with its appended pages, is kept. getArguments() must be
        // non-null at this point.
        if(TextUtils.isEmpty(browsePath)) {
            browsePath = bundle.getString("com.solrovia.playfi.amazon.extra.browse_node_path");
        }
        descItemTitle = bundle.getString("com.solrovia.playfi.amazon.extra.desc_item_title");
        albumImageUrl = bundle.getString("com.solrovia.playfi.amazon.extra.album_image_url");
        actionBarTitle = bundle.getString("com.solrovia.playfi.amazon.action_bar_title");
        artistName = bundle.getString("com.solrovia.playfi.amazon.extra.artist_name");
        browseType = (BrowseTypes.BrowseType)bundle.getSerializable("com.solrovia.playfi.amazon.extra.browse_type");
    }

    @Override
    protected CharSequence getTitle() {
        // A null title and an empty title both fall back to the base class title.
        return (TextUtils.isEmpty(actionBarTitle)) ? super.getTitle() : actionBarTitle;
    }

    @Override
    protected void saveResultSet(Bundle savedState, String diffChildString) {
        // Stored under the same key as the argument, so on restore the saved path, with its
        // appended page numbers, replaces the original one.
        savedState.putString("com.solrovia.playfi.amazon.extra.browse_node_path", browsePath);
        super.saveResultSet(savedState, diffChildString);
    }

    @Override
    protected void restoreResultSet(Bundle savedState, String diffChildString) {
        browsePath = savedState.getString("com.solrovia.playfi.amazon.extra.browse_node_path");
        super.restoreResultSet(savedState, diffChildString);
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.amazon.item.browse_node_fail";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.amazon.item.browse_node_success";
    }

    @Override
    protected String getLogTag() {
        return "";
    }

    @Override
    protected String getBrowseString() {
        return (null != browsePath) ? browsePath : "";
    }

    /**
     * append to browsePath each time we advance to next page
     */
    @Override
    protected void onPageAdvanced(String pageNum) {
        if (null != browsePath) {
            // Plain string concatenation: a path "abc" advanced with pageNum "2" becomes "abc2",
            // and then "abc23" after "3".
            browsePath += pageNum;
        } else {
            browsePath = pageNum;
        }
    }

    @Override
    protected String getBrowseParam() {
        return descItemTitle;
    }

    @Override
    protected BrowseTypes.BrowseType getBrowseType() {
        return browseType;
    }

    @Override
    protected int getHeaderDefaultArtResId() {
        return R.drawable.generic_bg_header;
    }

    @Override
    protected String getOffscreenLimit() {
        return albumImageUrl;
    }

    @Override
    protected String getHeaderText2() {
        return artistName;
    }
}
