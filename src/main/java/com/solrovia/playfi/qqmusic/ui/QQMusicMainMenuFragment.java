/*
 * Builds the QQ Music main menu page: it lists three text rows and turns a tap into a local
 * broadcast naming the screen to open. As a SearchBaseFragment subclass, it supplies the log tag,
 * title, theme, action bar icon and row list through the base class's template methods.
 * onActivityCreated notifies QQMusicUiManager that the menu exists, and onDestroyView restores the
 * plain back-arrow indicator before the base teardown.
 */
package com.solrovia.playfi.qqmusic.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.qqmusic.ui.search.SearchBaseFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class QQMusicMainMenuFragment extends SearchBaseFragment {
    /**
     * These positions must match the order in which getThemeResId adds the rows; as final int
     * constants they can serve as case labels.
     */
    private final int myMusicOption = 0;
    private final int newMusicOption = 1;
    private final int musicLibraryOption = 2;

    @Override
    protected String getLogTag() {
        return "QQMusicMainMenuFragment";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.QQMusic_MainMenu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        QQMusicUiManager.getInstance().onMainMenuCreated();
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    /**
     * The action bar icon is made by combining the small back arrow with the drawable that the
     * themed context resolves for ab_main_icon; resolveAttribute with true follows references so
     * resourceId is set.
     */
    @Override
    protected Drawable getCurrentItem() {
        TypedValue value = new TypedValue();
        getThemedContext().getTheme().resolveAttribute(R.attr.ab_main_icon, value, true);
        int resourceId = value.resourceId;
        return ApplicationSingleton
                .getInstance()
                .combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, resourceId);
    }

    /**
     * The rows are added in the order My Music (position 0), New Music (1) and Music Library (2).
     */
    @Override
    protected List<ListItemData> getThemeResId() {
        List<ListItemData> itemDataList = new ArrayList<>();
        ListItemData listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        listItemData.setTitle(getResources().getString(R.string.QQMusic_MyMusic));
        itemDataList.add(listItemData);

        listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        listItemData.setTitle(getResources().getString(R.string.QQMusic_NewMusic));
        itemDataList.add(listItemData);

        listItemData = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        listItemData.setTitle(getResources().getString(R.string.QQMusic_MusicLibrary));
        itemDataList.add(listItemData);

        return itemDataList;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData textItem) {
        Intent intent;
        // For example, a tap on position 1 sends the new_music_fragment action; the receiver of
        // that broadcast opens the screen.
        switch (position) {
        case myMusicOption:
            intent = new Intent();
            intent.setAction("com.solrovia.playfi.qqmusic.my_music_fragment");
            getBroadcastManager().sendBroadcast(intent);
            break;
        case newMusicOption:
            intent = new Intent();
            intent.setAction("com.solrovia.playfi.qqmusic.new_music_fragment");
            getBroadcastManager().sendBroadcast(intent);
            break;
        case musicLibraryOption:
            intent = new Intent();
            intent.setAction("com.solrovia.playfi.qqmusic.music_library_fragment");
            getBroadcastManager().sendBroadcast(intent);
            break;
        default:
            // Any position outside 0 to 2 only shows a short toast.
            Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_QQMusic;
    }

    @Override
    public void onDestroyView() {

        FragmentActivity activity = getActivity();

        // Only an AppCompatActivity has a support action bar, so other hosts skip the indicator
        // change.
        if (activity instanceof AppCompatActivity) {

            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            ActionBar actionBar = appCompatActivity.getSupportActionBar();

            //Changing the home as up indicator to previous back button image.
            actionBar.setHomeAsUpIndicator(R.drawable.generic_noskin_ic_arrow_back);

        }
        super.onDestroyView();
    }
}
