/*
 * Shows the KKBox home grid with three entries and turns a selection into a local broadcast naming
 * the screen to open. getThemeResId builds the entries in order. onItemSelected maps grid
 * positions 0, 1 and 2 to the music stations, favorites and playlists actions, using the broadcast
 * manager cached in onAttach. createContentView enables the action bar home button before the base
 * class builds the view, and onDestroyView sets the up indicator back to the plain back arrow.
 */
package com.solrovia.playfi.kkbox.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.kkbox.ui.search.KKBoxSearchGridFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link android.support.v4.app.Fragment} to show a home screen with menu options for
 * Stations, Favorites, and Playlists.
 */
public class KKBoxMainMenuFragment extends KKBoxSearchGridFragment {

    /**
     * Cached in onAttach so onItemSelected can send broadcasts without looking the manager up each
     * time. It is set before the content view, and so any selection, exists.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected String getLogTag() {
        return "KKBoxMainMenuFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_KKBox_MainMenu;
    }


    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return "";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        // Returns a single drawable that the application singleton composes from the small back
        // arrow and the KKBox header logo.
        return ApplicationSingleton.getInstance()
                .combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small,
                        R.drawable.kk_header_logo);
    }

    @Override
    protected View createContentView(Context context, ViewGroup contentParent, Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();
        // The support action bar is only reachable through AppCompatActivity. Any other host, or a
        // host with no support action bar, is left unchanged.
        if(activity instanceof AppCompatActivity){
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            if (ab != null) {
                ab.setDisplayShowHomeEnabled(true);
                ab.setHomeButtonEnabled(true);
            }
        }
        // The action bar is set up before the base class creates the content view.
        return super.createContentView(context, contentParent, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        localBroadcastManager = getBroadcastManager();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentActivity activity = getActivity();
        if(activity instanceof AppCompatActivity){
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            if (ab != null) {
                // After this view is destroyed, the plain back arrow is left as the up indicator.
                ab.setHomeAsUpIndicator(R.drawable.generic_noskin_ic_arrow_back);
            }
        }
    }

    @Override
    protected List<ListItemData> getThemeResId() {
        Resources res = getResources();
        // Insertion order here sets the grid positions that onItemSelected switches on.
        List<ListItemData> menuItemList = new ArrayList<>();
        menuItemList.add(createMenuItem(res.getString(R.string.Music_Stations), R.drawable.kk_menu_icon_music_stations));
        menuItemList.add(createMenuItem(res.getString(R.string.Favorite_Stations), R.drawable.kk_menu_icon_favorites));
        menuItemList.add(createMenuItem(res.getString(R.string.KKBOX_Playlists), R.drawable.kk_menu_icon_playlists));
        return menuItemList;
    }

    private ListItemData createMenuItem(String title, int artResId) {
        // Each entry uses the art-plus-text item type and takes the resolved string as its title.
        ListItemData menuItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        menuItem.setSortOrder(artResId);
        menuItem.setTitle(title);
        return menuItem;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position,
                                  long id, ListItemData item) {
        // Cases 0 to 2 must match the order of items built in getThemeResId; reordering one
        // requires reordering the other. Any other position is ignored.
        switch (position) {

            // Music stations
            case 0: {
                // Each case sends an intent that carries only an action. The receiver of the local
                // broadcast decides which screen to show.
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.kkbox.music_stations_fragment");
                localBroadcastManager.sendBroadcast(intent);
                break;
            }
            // Favorite stations
            case 1: {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.kkbox.favorite_stations_fragment");
                localBroadcastManager.sendBroadcast(intent);
                break;
            }
            // playlists
            case 2: {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.kkbox.playlists_fragment");
                localBroadcastManager.sendBroadcast(intent);
                break;
            }
        }
    }
}
