/*
 * Builds the seven-entry TIDAL main menu and turns a tap on an entry into a local broadcast whose
 * action names the screen to open. The list built in getThemeResId and the MainMenuPosition enum
 * share one order, so a tapped position is mapped to an entry by index alone. The first three
 * entries broadcast only once TidalService already holds that section's data, and otherwise a
 * loading toast is shown. getCurrentItem builds a drawable combining a small back arrow with the
 * theme's main icon, and onDestroyView sets the support action bar's up indicator back to the
 * plain back arrow.
 */
package com.solrovia.playfi.tidal.ui;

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
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.tidal.ui.search.SearchFragmentBase;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for displaying the TIDAL main menu.
 */
public class MainMenuFragment extends SearchFragmentBase {

    /**
     * Tag for logging.
     */
    @Override
    protected String getLogTag() {
        return "TidalMainMenuFragment" ;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        // toUpperCase() takes no Locale argument here, so the title is uppercased using the
        // device's default locale.
        return getResources().getString(R.string.Tidal).toUpperCase();
    }


    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        // Main Tidal icon
        TypedValue tv = new TypedValue();
        // resolveAttribute with resolveRefs true follows attribute references down to the final
        // drawable resource id stored in tv.resourceId, so each theme can supply its own icon.
        getThemedContext().getTheme().resolveAttribute(R.attr.ab_main_icon, tv, true);
        int drawableResource = tv.resourceId;
        // The small back arrow and the themed icon are merged into one drawable by
        // ApplicationSingleton.combineImages.
        return ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, drawableResource);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each time the menu's activity is created, the settings manager is told to clean up;
        // TidalManager fetches that manager lazily from TidalSettingsManager.getInstance() on
        // first use.
        TidalManager.getInstance().getSettingsManager().cleanup();
    }

    /**
     * Builds the menu items and returns them in a list.
     *
     * @return List of menu item names/Drawables
     */
    @Override
    protected List<ListItemData> getThemeResId() {
        // Entry order here is the contract with MainMenuPosition: index 0 is What's New through
        // index 6 Settings, and adding, removing or reordering an entry needs the same change in
        // the enum.
        List<ListItemData> listItems = new ArrayList<>();

        ListItemData menuItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        menuItem.setTitle(getResources().getString(R.string.Tidal_Whats_New));
        // setSortOrder is given the entry's drawable resource id, and every entry uses the
        // ART_TEXT item type.
        menuItem.setSortOrder(R.drawable.tidal_list_icon_whats_new);
        listItems.add(menuItem);

        menuItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        menuItem.setTitle(getResources().getString(R.string.Tidal_Rising));
        menuItem.setSortOrder(R.drawable.tidal_list_icon_tidal_rising);
        listItems.add(menuItem);

        menuItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        menuItem.setTitle(getResources().getString(R.string.Tidal_Discovery));
        menuItem.setSortOrder(R.drawable.tidal_list_icon_tidal_discovery);
        listItems.add(menuItem);

        menuItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        menuItem.setTitle(getResources().getString(R.string.Tidal_Playlists));
        menuItem.setSortOrder(R.drawable.tidal_list_icon_playlists);
        listItems.add(menuItem);

        menuItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        menuItem.setTitle(getResources().getString(R.string.Tidal_Genres));
        menuItem.setSortOrder(R.drawable.tidal_list_icon_genres);
        listItems.add(menuItem);

        menuItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        menuItem.setTitle(getResources().getString(R.string.Tidal_My_Music));
        menuItem.setSortOrder(R.drawable.tidal_list_icon_my_music);
        listItems.add(menuItem);

        menuItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        menuItem.setTitle(getResources().getString(R.string.Settings));
        menuItem.setSortOrder(R.drawable.tidal_list_icon_settings);
        listItems.add(menuItem);

        return listItems;
    }

    /**
     * Constant order matches the list built in getThemeResId, so each constant's ordinal equals
     * its list index.
     */
    enum MainMenuPosition {
        TIDAL_WHATS_NEW_POSITION,
        TIDAL_RISING_POSITION,
        TIDAL_DISCOVERY_POSITION,
        TIDAL_PLAYLISTS_POSITION,
        TIDAL_GENRES_POSITION,
        TIDAL_MY_MUSIC_POSITION,
        TIDAL_SETTINGS_POSITION;

        static MainMenuPosition fromPosition(int position) {
            // A position below 0 or above 6 makes this array index throw
            // ArrayIndexOutOfBoundsException before the switch runs.
            return MainMenuPosition.values()[position];
        }
    }

    /**
     * Responds to user selection of a menu item.
     *
     * @param parent       AdapterView
     * @param view         Clicked view
     * @param position     Position in AdapterView
     * @param id           ID in AdapterView
     * @param listItemData Data of the clicked item
     */
    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData listItemData) {
        // Stays true only when a section's data is not yet loaded, which then shows the loading
        // toast instead of navigating.
        boolean loadVisible = true;
        Intent intent;
        TidalService tidalService = TidalService.getInstance();
        // Example: a tap at position 1 maps to TIDAL_RISING_POSITION; if getRisingGenres() is
        // still null, no broadcast is sent and loadVisible stays true.
        switch (MainMenuPosition.fromPosition(position)) {
            case TIDAL_WHATS_NEW_POSITION:
                if(tidalService.getFeatured() != null) {
                    intent = new Intent();
                    intent.setAction("com.solrovia.playfi.tidal.whats_new_fragment");
                    // The intent carries only an action string; receivers registered with the
                    // fragment's broadcast manager decide which screen to show.
                    getBroadcastManager().sendBroadcast(intent);
                    loadVisible = false;
                }
                break;
            case TIDAL_RISING_POSITION:
                if(tidalService.getRisingGenres() != null) {
                    intent = new Intent();
                    intent.setAction("com.solrovia.playfi.tidal.rising_fragment");
                    getBroadcastManager().sendBroadcast(intent);
                    loadVisible = false;
                }
                break;
            case TIDAL_DISCOVERY_POSITION:
                if(tidalService.getDiscoveryGenres() != null) {
                    intent = new Intent();
                    intent.setAction("com.solrovia.playfi.tidal.discovery_fragment");
                    getBroadcastManager().sendBroadcast(intent);
                    loadVisible = false;
                }
                break;
            // Playlists, Genres, My Music and Settings broadcast without checking any cached
            // service data.
            case TIDAL_PLAYLISTS_POSITION:
                intent = new Intent();
                intent.setAction("com.solrovia.playfi.tidal.playlists_main_fragment");
                getBroadcastManager().sendBroadcast(intent);
                loadVisible = false;
                break;
            case TIDAL_GENRES_POSITION:
                intent = new Intent();
                intent.setAction("com.solrovia.playfi.tidal.genres_main_fragment");
                getBroadcastManager().sendBroadcast(intent);
                loadVisible = false;
                break;
            case TIDAL_MY_MUSIC_POSITION:
                intent = new Intent();
                intent.setAction("com.solrovia.playfi.tidal.my_music_fragment");
                getBroadcastManager().sendBroadcast(intent);
                loadVisible = false;
                break;
            case TIDAL_SETTINGS_POSITION:
                intent = new Intent();
                intent.setAction("com.solrovia.playfi.tidal.settings_fragment");
                getBroadcastManager().sendBroadcast(intent);
                loadVisible = false;
                break;
            default:
                Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
                loadVisible = false;
        }

        if(loadVisible) {
            Toast.makeText(getActivity(), R.string.Tidal_Loading_Contents, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Tidal_MainMenu;
    }
    
    @Override
    public void onDestroyView() {
        // getActivity() may return null or an activity that is not an AppCompatActivity, and in
        // either case the up indicator is left untouched.
        FragmentActivity activity = getActivity();
        if( activity instanceof AppCompatActivity ){
            ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
            assert(actionBar != null);
            // The full-size back arrow is set before super.onDestroyView() runs.
            actionBar.setHomeAsUpIndicator(R.drawable.generic_noskin_ic_arrow_back);
        }

        super.onDestroyView();
    }
}
