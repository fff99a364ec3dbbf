/*
 * Shows a fixed list of five entries (Discover, Playlists, Favorites, Purchases and Settings) and
 * turns a tap on each into a local broadcast with its own action. The order in which getThemeResId
 * builds the list must match the positions in the onItemSelected switch, since a row is told apart
 * only by its index. Every resume resets the Qobuz session's stack, and onDestroyView puts back
 * the standard back-arrow up indicator.
 */
package com.solrovia.playfi.qobuz.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.SearchMenuListFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The main menu fragment that is displayed when the user enters Qobuz. This provides the user an option to navigate to
 * the various sources, discover, playlists, favorites, purchases and settings.
 */
public class MainMenuFragment extends SearchMenuListFragment {

    @Override
    public void onResume() {
        super.onResume();
        QobuzFragment qobuzFragment = QobuzManager.getInstance().getSession();
        // Runs on every resume, not just the first, so the stack is reset whenever this menu comes
        // back into view.
        qobuzFragment.resetStack();
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        // The title is the empty-string resource.
        return getString(R.string.Empty_String);
    }

    @Override
    protected Drawable getCurrentItem() {
        ApplicationSingleton playfiApp = ApplicationSingleton.getInstance();
        TypedValue value = new TypedValue();
        // Resolving with references followed puts the theme's drawable id in value.resourceId.
        getThemedContext().getTheme().resolveAttribute(R.attr.ab_main_icon_full, value, true);
        final int backArrowIconResId = value.resourceId;
        // That themed icon is combined with the small back arrow into the single drawable returned
        // here.
        return playfiApp.combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, backArrowIconResId);
    }

    @Override
    protected int getMenuResId() {
        return R.menu.generic_search_menu;
    }

    @Override
    protected String getSearchAction() {
        return "com.solrovia.playfi.qobuz.search_fragment";
    }

    @Override
    protected List<ListItemData> getThemeResId() {
        // Rows are added in a fixed order; index 0 is Discover through index 4 Settings.
        final ArrayList<ListItemData> items = new ArrayList<>();

        //Main Menu entry for Discover
        ListItemData menuData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        menuData.setTitle(getResources().getString(R.string.Juke_Discover));
        // Each row stores its menu icon's drawable id through setSortOrder.
        menuData.setSortOrder(R.drawable.qobuz_menu_icon_discover);
        items.add(menuData);

        //Main Menu entry for Playlists
        menuData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        menuData.setTitle(getResources().getString(R.string.Juke_Playlists));
        menuData.setSortOrder(R.drawable.qobuz_menu_icon_playlist);
        items.add(menuData);

        //Main Menu entry for Favorites
        menuData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        menuData.setTitle(getResources().getString(R.string.Favourites));
        menuData.setSortOrder(R.drawable.qobuz_menu_icon_favorites);
        items.add(menuData);

        //Main Menu entry for Purchases
        menuData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        menuData.setTitle(getResources().getString(R.string.Purchases));
        menuData.setSortOrder(R.drawable.qobuz_menu_icon_purchased);
        items.add(menuData);

        //Main Menu entry for Settings
        menuData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        menuData.setTitle(getResources().getString(R.string.Settings));
        menuData.setSortOrder(R.drawable.qobuz_menu_icon_settings);
        items.add(menuData);

        return items;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        // Positions 0 to 4 match the list order from getThemeResId; any other position only shows
        // a toast.
        switch (position) {
            default:
                Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
                break;
            case 0:
                final Intent discoverIntent = new Intent("com.solrovia.playfi.qobuz.discover_fragment");
                // These go through the LocalBroadcastManager on which QobuzActivity registers.
                getBroadcastManager().sendBroadcast(discoverIntent);
                break;
            case 1:
                final Intent playlistsIntent = new Intent("com.solrovia.playfi.qobuz.playlists_fragment");
                getBroadcastManager().sendBroadcast(playlistsIntent);
                break;
            case 2:
                final Intent favoritesIntent = new Intent("com.solrovia.playfi.qobuz.favorites_fragment");
                getBroadcastManager().sendBroadcast(favoritesIntent);
                break;
            case 3:
                final Intent purchasesIntent = new Intent("com.solrovia.playfi.qobuz.purchases_fragment");
                getBroadcastManager().sendBroadcast(purchasesIntent);
                break;
            case 4:
                final Intent settingsIntent = new Intent("com.solrovia.playfi.qobuz.settings_fragment");
                getBroadcastManager().sendBroadcast(settingsIntent);
                break;
        }
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Qobuz_MainMenu;
    }

    @Override
    protected String getLogTag() {
        return "QobuzMainMenuFragment";
    }

    @Override
    public void onDestroyView() {
        // Revert back to the original up indicator when this fragment is removed.
        final FragmentActivity activity = getActivity();

        if (activity instanceof AppCompatActivity) {
            final ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();

            if (actionBar != null) {
                // Puts back the full-size back arrow in place of the combined drawable from
                // getCurrentItem.
                actionBar.setHomeAsUpIndicator(R.drawable.generic_noskin_ic_arrow_back);
            }
        }

        // The up indicator is restored before the base class tears down the view.
        super.onDestroyView();
    }
}
