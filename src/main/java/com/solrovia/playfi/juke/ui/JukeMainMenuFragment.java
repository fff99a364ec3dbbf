/*
 * Builds the Juke main menu as a flat list of rows and turns taps on those rows into local
 * broadcasts. getThemeResId creates eleven rows in a fixed order: enabled navigation rows with a
 * title and drawable, disabled section headers, and a last row titled with the current session id.
 * onItemSelected maps the tapped position back to that order. It sends a navigation action, or,
 * for the session row, a broadcast asking for a log-out dialog. onResume tells the player manager
 * the menu is showing, and onDestroyView puts the plain back arrow on the action bar again.
 */
package com.solrovia.playfi.juke.ui;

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
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.SearchMenuListFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class JukeMainMenuFragment extends SearchMenuListFragment {

    @Override
    public void onResume() {
        // The superclass runs first, then the player manager is told the main menu is visible;
        // this happens on every resume, not only the first.
        super.onResume();
        JukeManager.getInstance().getPlayerManager().onMainMenuShown();
    }

    @Override
    protected String getLogTag() {
        return "JukeMainMenuFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Juke_MainMenu;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        // Combine the back arrow and the themed icon
        TypedValue typedVal = new TypedValue();
        // resolveRefs is true, so resourceId is the final drawable that the theme's ab_main_icon
        // attribute points to rather than an intermediate reference.
        getThemedContext().getTheme().resolveAttribute(R.attr.ab_main_icon, typedVal, true);
        int iconResId = typedVal.resourceId;

        // combineImages merges the small back arrow and the themed icon into the single Drawable
        // returned here.
        return ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, iconResId);
    }

    @Override
    protected int getMenuResId() {
        return R.menu.generic_search_menu;
    }

    @Override
    protected String getSearchAction() {
        return "com.solrovia.playfi.juke.search_fragment";
    }

    @Override
    protected List<ListItemData> getThemeResId() {
        // Row order here is the contract with onItemSelected: the list index is the position it
        // switches on, so inserting, removing or reordering a row means renumbering every case
        // after it.
        List<ListItemData> itemsList = new ArrayList<>();

        /**
         * Discovery List Item
         */
        ListItemData discoveryItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        discoveryItem.setTitle(getResources().getString(R.string.Juke_Discover));
        // Navigation rows receive their icon's drawable resource id through setSortOrder.
        discoveryItem.setSortOrder(R.drawable.juke_ic_discovery);
        itemsList.add(discoveryItem);


        /**
         * Juke World - Header
         */
        ListItemData jukeWorldHeaderItem = new ListItemData(ListItemType.LIST_ITEM_HEADER);
        jukeWorldHeaderItem.setTitle(getResources().getString(R.string.Juke_World));
        // Disable list item
        jukeWorldHeaderItem.setEnabled(false);

        itemsList.add(jukeWorldHeaderItem);

        /**
         * Playlists List Item
         */
        ListItemData playlistsItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        playlistsItem.setTitle(getResources().getString(R.string.Juke_Playlists));
        playlistsItem.setSortOrder(R.drawable.juke_ic_playlists);
        itemsList.add(playlistsItem);

        /**
         * Charts List Item
         */
        ListItemData chartsItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        chartsItem.setTitle(getResources().getString(R.string.Juke_Charts));
        chartsItem.setSortOrder(R.drawable.juke_ic_charts);
        itemsList.add(chartsItem);

        /**
         * Radio List Item
         */
        ListItemData radioItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        radioItem.setTitle(getResources().getString(R.string.Juke_Radio));
        radioItem.setSortOrder(R.drawable.juke_ic_radio);
        itemsList.add(radioItem);

        /**
         * Genres List Item
         */
        ListItemData genresItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        genresItem.setTitle(getResources().getString(R.string.Juke_Genres));
        genresItem.setSortOrder(R.drawable.juke_ic_genres);
        itemsList.add(genresItem);

        /**
         * My Favorites - Header
         */
        ListItemData myFavoritesHeaderItem = new ListItemData(ListItemType.LIST_ITEM_HEADER);
        myFavoritesHeaderItem.setTitle(getResources().getString(R.string.Juke_My_Favorites));
        // Disable list item
        myFavoritesHeaderItem.setEnabled(false);

        itemsList.add(myFavoritesHeaderItem);

        /**
         * My Playlists List Item
         */
        ListItemData myPlaylistsItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        myPlaylistsItem.setTitle(getResources().getString(R.string.Juke_My_Playlists));
        myPlaylistsItem.setSortOrder(R.drawable.juke_ic_my_playlists);
        itemsList.add(myPlaylistsItem);

        /**
         * My Music List Item
         */
        ListItemData myMusicItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        myMusicItem.setTitle(getResources().getString(R.string.Juke_My_Music));
        myMusicItem.setSortOrder(R.drawable.juke_ic_my_music);
        itemsList.add(myMusicItem);

        /**
         * Account - Header
         */
        ListItemData accountHeaderItem = new ListItemData(ListItemType.LIST_ITEM_HEADER);
        accountHeaderItem.setTitle(getResources().getString(R.string.Juke_Account));
        // Disable list item
        accountHeaderItem.setEnabled(false);

        itemsList.add(accountHeaderItem);

        /**
         * Session ID List Item
         */
        ListItemData logInItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT);
        // The title is whatever session id JukeService holds at the moment the list is built; it
        // is read once here and not kept in sync.
        String sessionId = JukeService.getInstance().getSessionId();
        logInItem.setTitle(sessionId);
        logInItem.setSortOrder(R.drawable.juke_ic_log_in);
        itemsList.add(logInItem);

        return itemsList;
    }

    /**
     * Positions map to the rows in getThemeResId. Navigation rows only set a broadcast action. The
     * session row opens a dialog through its own broadcast and leaves the action unset. The
     * disabled header positions 1, 6 and 9 fall to the default toast.
     */
    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        // Decide what to do based on the clicked item
        Intent intent = new Intent();
        // Example: tapping Charts gives position 3, so the charts fragment action is set and
        // broadcast below. Tapping Session ID gives position 10, which sends its own dialog
        // broadcast and leaves this intent without an action.
        switch (position) {
            // Discovery
            case 0:
                intent.setAction("com.solrovia.playfi.juke.discover_fragment");
                break;
            // Juke World Header, 1 is non-selectable
            // Playlists
            case 2:
                intent.setAction("com.solrovia.playfi.juke.playlists_fragment");
                break;
            // Charts
            case 3:
                intent.setAction("com.solrovia.playfi.juke.charts_fragment");
                break;
            // Radio
            case 4:
                intent.setAction("com.solrovia.playfi.juke.radio_fragment");
                break;
            // Genres
            case 5:
                intent.setAction("com.solrovia.playfi.juke.genres_fragment");
                break;
            // My Favorites Header, 6 is non-selectable
            // My Playlists
            case 7:
                intent.setAction("com.solrovia.playfi.juke.my_playlists_fragment");
                break;
            // My Music
            case 8:
                intent.setAction("com.solrovia.playfi.juke.my_music_fragment");
                break;
            // Account, 9 is non-selectable
            // Session ID
            case 10:
                showLogOutDialog();
                break;
            default:
                Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
                break;
        }
        // Only the navigation cases set an action, so the session row and the default branch send
        // nothing from here; without this check an action-less intent would be broadcast.
        if (intent.getAction() != null) {
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    public void onDestroyView() {
        // Restore the back arrow indicator
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
            assert supportActionBar != null;
            // The full-size arrow resource becomes the home-as-up indicator before the view is
            // torn down, so whatever is shown after this menu gets the plain arrow.
            supportActionBar.setHomeAsUpIndicator(R.drawable.generic_noskin_ic_arrow_back);
        }
        super.onDestroyView();
    }

    private void showLogOutDialog() {
        // The log-out dialog is requested by broadcast. The extras carry the title, message,
        // button labels and the task, and the receiver of the launch action builds the dialog from
        // them.
        Intent intent = new Intent();

        // Data sent in the intent
        intent.putExtra("alert_dialog_title", getResources().getString(R.string.LogOut));
        intent.putExtra("alert_dialog_message", getString(R.string.Log_Out_Message));
        // Only the positive button label is upper-cased, using the default locale; the other
        // strings go in as defined.
        intent.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.Sign_Out).toUpperCase());
        intent.putExtra("alert_dialog_negative_button_text", getResources().getString(R.string.Cancel));
        // The AlertDialogAction value travels as a Serializable extra under the taskenum key.
        intent.putExtra("alert_dialog_taskenum", AlertDialogFragment.AlertDialogAction.LOGOUT);
        intent.setAction("com.solrovia.playfi.juke.launch_alert_dialog_intent_action");

        getBroadcastManager().sendBroadcast(intent);
    }
}
