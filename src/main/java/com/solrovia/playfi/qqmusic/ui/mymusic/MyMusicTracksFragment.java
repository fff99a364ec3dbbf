/*
 * Lists the tracks of one playlist chosen in MyMusicFragment, reading the playlist id and name
 * from the fragment arguments. loadTracks fetches every track in one getItem call, and
 * isNoOffsetAndLimit returns true. A favorites receiver is registered in onCreate and unregistered
 * in onDestroy. Both that receiver and refresh() clear resultSet and reload when FragmentNavigator
 * reports that "MyMusicTracksFragment" needs a refresh. The log-out menu item broadcasts the same
 * confirmation-dialog request as MyMusicFragment.
 */
package com.solrovia.playfi.qqmusic.ui.mymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.qqmusic.ui.FragmentNavigator;
import com.solrovia.playfi.qqmusic.ui.QQMusicAlertDialogFragment;
import com.solrovia.playfi.qqmusic.ui.Refreshable;
import com.solrovia.playfi.qqmusic.ui.search.SearchMenuTracksFragment;
import com.solrovia.playfi.sdk.playback.Item2;
import com.solrovia.playfi.sdk.playback.LibraryManager;
import com.solrovia.playfi.sdk.playback.QQMusicException;
import com.polk.playfi.R;

/**
 * Tracks fragment for {@link com.solrovia.playfi.qqmusic.ui.mymusic.MyMusicFragment}.
 */
public class MyMusicTracksFragment extends SearchMenuTracksFragment implements Refreshable {

    /**
     * A BroadcastReceiver to detect if a user has added/removed a track as favorite.
     */
    private BroadcastReceiver favoritesReceiver;

    /**
     * Registers the favorites receiver for the fragment's whole lifetime; onDestroy removes it.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Listen for Add/Remove from Favorites actions
        IntentFilter favIntentFilter = new IntentFilter();
        favIntentFilter.addAction("com.solrovia.playfi.qqmusic.add_remove_from_favorites");
        favoritesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.solrovia.playfi.qqmusic.add_remove_from_favorites")) {
                    // Clearing the inherited resultSet before reloading makes the list load fresh
                    // instead of keeping the previous tracks.
                    if (FragmentNavigator.getInstance().isRefreshNeeded("MyMusicTracksFragment", null)) {
                        // Favorites has changed, reload the list
                        resultSet = null;
                        reloadListView();
                    }
                }
            }
        };
        getBroadcastManager().registerReceiver(favoritesReceiver, favIntentFilter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.log(logTag, "onCreateOptionsMenu [" + this + "]");
        inflater.inflate(R.menu.qqmusic_log_out_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        boolean result;
        // Only the log-out item is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_log_out:
                Intent i = new Intent();
                i.putExtra("alert_dialog_title", getResources().getString(R.string.Sign_Out));
                // This is the same sign-out request as in MyMusicFragment, with no session token.
                i.putExtra("alert_dialog_message", getResources().getString(R.string.QQMusic_Sign_Out_Message));
                i.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.OK));
                i.putExtra("alert_dialog_negative_button_text", getResources().getString(R.string.Cancel));
                i.putExtra("alert_dialog_taskenum", QQMusicAlertDialogFragment.AlertDialogAction.LOGOUT);
                i.setAction("com.solrovia.playfi.qqmusic.alert_dialog_fragment");
                getBroadcastManager().sendBroadcast(i);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Ignores offSet and requestedNumberOfItems and loads every item of the playlist at once.
     * Without arguments it returns null. A missing station_id key makes Bundle.getInt return 0,
     * which is then passed to getItem.
     */
    @Override
    public Item2 loadTracks(LibraryManager libraryManager, int offSet, int requestedNumberOfItems) throws QQMusicException {
        Item2 items = null;
        Bundle args = getArguments();
        if (args != null) {
            int stationId = args.getInt("com.solrovia.playfi.qqmusic.extra.station_id");
            items = libraryManager.getItem(stationId);
        }
        return items;
    }

    @Override
    protected boolean isNoOffsetAndLimit() {
        // Returns true, matching loadTracks, which does not use an offset or limit.
        return true;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.qqmusic.my_music_tracks_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qqmusic.my_music_tracks_fail";
    }

    @Override
    protected String getLogTag() {
        return "QQMusicMyMusicTracksFragment";
    }

    @Override
    protected int getMenuResId() {
        return R.menu.generic_search_menu;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        // Uses the playlist name passed by MyMusicFragment as the title, and falls back to the
        // music library title when the arguments or the name are missing.
        return getArguments() != null && getArguments().getString("com.solrovia.playfi.qqmusic.extra.station_name") != null ? getArguments().getString("com.solrovia.playfi.qqmusic.extra.station_name") : getResources().getString(R.string.QQMusic_MusicLibrary);
    }

    @Override
    public void refresh() {
        // Same reset-and-reload as the favorites receiver, but triggered through the Refreshable
        // interface.
        if (FragmentNavigator.getInstance().isRefreshNeeded("MyMusicTracksFragment", null)) {
            resultSet = null;
            reloadListView();
        }
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate.
        getBroadcastManager().unregisterReceiver(favoritesReceiver);
        super.onDestroy();
    }
}
