/*
 * Supplies the Pandora theme, title, back-arrow drawable and empty-view text to station lists, and
 * handles each station row's popup menu. Before the popup shows, onPopupMenuShown disables the
 * add-variety, delete and rename items that the station does not allow. Choosing one of those
 * items broadcasts an intent carrying the station, or its token, to the screen that performs the
 * action.
 */
package com.solrovia.playfi.pandora.ui.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.config.PandoraPlaylist;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.polk.playfi.R;

public abstract class StationMenuFragment extends BaseSelectableListFragment {

    /**
     * Set in onAttach. The delete handler uses it to compare against the current station.
     */
    private ControllerManager pandoraManager;
    private PlayerManager playerManager;
    private ApplicationSingleton appState;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        pandoraManager = ControllerManager.getInstance();
        playerManager = PlayerManager.getInstance();
        appState = ApplicationSingleton.getInstance();
    }

    // Override Methods

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        TextView textView = (TextView) inflater.inflate(R.layout.generic_emptyview_text, null, false);
        // StationListFragment overrides this with a generic "no content" message.
        textView.setText(R.string.Rhapsody_No_Stations_Found);
        return textView;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Pandora;
    }

    @Override
    protected int getPagerAdapter() {
        return 100;
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        // Every result intent shows the generic failure toast. StationListFragment overrides this
        // to show messages for specific error codes.
        Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        return ContextCompat.getDrawable(getThemedContext(), R.drawable.generic_noskin_ic_arrow_back);
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Pandora);
    }

    /**
     * Defaults to false. It controls the pop-now-playing rule for deletes here, as well as row
     * types, menus and last-station resume in StationListFragment.
     */
    protected boolean isSavedStationsList() {
        return false;
    }

    @Override
    protected void onPopupMenuShown(PopupMenu popupmenu, ListItemData selectedItem, int position) {
        // findItem may return null because shared and regular rows inflate different menus, so
        // each missing item is skipped.
        if (selectedItem.getPayload() instanceof PandoraPlaylist) {
            PandoraPlaylist station = (PandoraPlaylist) selectedItem.getPayload();
            // Disable menu items that are not appropriate
            if (!station.canAddVariety()) {
                MenuItem addVariety = popupmenu.getMenu().findItem(R.id.addVariety);
                if (addVariety != null) {
                    addVariety.setEnabled(false);
                }
            }
            if (!station.canDelete()) {
                MenuItem delete = popupmenu.getMenu().findItem(R.id.delete);
                if (delete != null) {
                    delete.setEnabled(false);
                }
            }
            if (!station.canRename()) {
                MenuItem rename = popupmenu.getMenu().findItem(R.id.rename);
                if (rename != null) {
                    rename.setEnabled(false);
                }
            }
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popupMenu, MenuItem menuItem, ListItemData selectedItem, int position) {
        boolean handled;

        switch (menuItem.getItemId()) {
            case R.id.addVariety: {
                if (selectedItem.getPayload() instanceof PandoraPlaylist) {
                    Intent i = new Intent("com.solrovia.playfi.pandora.create_station_fragment");
                    i.putExtra("com.solrovia.playfi.pandora.extra.add_variety", true);
                    // The create-station screen receives the add-variety flag and the station
                    // token.
                    i.putExtra("com.solrovia.playfi.pandora.extra.station_token", ((PandoraPlaylist) selectedItem.getPayload()).getToken());
                    getBroadcastManager().sendBroadcast(i);
                }
                handled = true;
                break;
            }
            case R.id.delete: {
                if (selectedItem.getPayload() instanceof PandoraPlaylist) {
                    PandoraPlaylist station = (PandoraPlaylist) selectedItem.getPayload();
                    String stationName = station.getName();
                    Intent i = new Intent();
                    i.putExtra("com.solrovia.playfi.pandora.extra.station_name", stationName);
                    i.putExtra("com.solrovia.playfi.pandora.extra.station", station);
                    // Pop Now Playing with delete
                    if (pandoraManager.getCurrentStation() != null && pandoraManager.getCurrentStation().getStationId().equals(station.getStationId()) || (isSavedStationsList() && getItemCount() == 2)) {
                        i.putExtra("com.solrovia.playfi.pandora.pop_now_playing", true);
                    }
                    i.setAction("com.solrovia.playfi.pandora.delete_station_dialog_fragment");
                    getBroadcastManager().sendBroadcast(i);
                }
                handled = true;
                break;
            }

            case R.id.rename: {
                if (selectedItem.getPayload() instanceof PandoraPlaylist) {
                    PandoraPlaylist station = (PandoraPlaylist) selectedItem.getPayload();
                    Intent i = new Intent();
                    // The rename dialog receives the whole station object.
                    i.putExtra("com.solrovia.playfi.pandora.extra.station", station);
                    i.setAction("com.solrovia.playfi.pandora.rename_station_dialog_fragment");
                    getBroadcastManager().sendBroadcast(i);
                }
                handled = true;
                break;
            }

            default: {
                // Unknown item IDs return false and are left to the caller.
                handled = false;
            }
        }

        return handled;
    }

    @Override
    protected void onPopupMenuDismissed(PopupMenu popupmenu, ListItemData selectedItem, int position) {

    }
}
