/*
 * Lists the user's playlists with song counts. createTask returns a MyMusicLoadTask, which fetches
 * the service info, keeps only playlists with a non-null id of at most 201, and broadcasts either
 * the filtered result with NoMoreData set or an error code. readItemCount merges the playlists
 * from such an intent into the resultSet field, and buildItems turns resultSet into text rows.
 * Selecting a playlist that has songs broadcasts its id and name to open its tracks. A favorites
 * receiver and refresh() both clear resultSet and reload when FragmentNavigator says this fragment
 * needs a refresh. The log-out menu item asks for a confirmation dialog by broadcast.
 */
package com.solrovia.playfi.qqmusic.ui.mymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.qqmusic.ui.FragmentNavigator;
import com.solrovia.playfi.qqmusic.ui.QQMusicUiManager;
import com.solrovia.playfi.qqmusic.ui.QQMusicAlertDialogFragment;
import com.solrovia.playfi.qqmusic.ui.Refreshable;
import com.solrovia.playfi.sdk.playback.LibraryManager;
import com.solrovia.playfi.sdk.playback.OperationResult;
import com.solrovia.playfi.sdk.playback.PlaylistInfo;
import com.solrovia.playfi.sdk.playback.QQMusicException;
import com.solrovia.playfi.sdk.playback.ServiceInfo;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.OptionsSearchFragment;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;

/**
 * UI fragment which displays the playlists of the user's account.
 */
public class MyMusicFragment extends OptionsSearchFragment implements Refreshable {

    /**
     * Local instance of {@link com.solrovia.playfi.sdk.playback.LibraryManager}.
     */
    private LibraryManager musicService;

    /**
     * Holds playlist information retrieved from the service.
     */
    private ServiceInfo resultSet;

    /**
     * Holds application specific events for sending and receiving messages internally between components.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Logging tag and message prefix.
     */
    private final String logTag = "com.solrovia.playfi";
    /**
     * Both stationId and stationName are written only in onItemSelected, just before they are put
     * into the tracks broadcast.
     */
    private final String logPrefix = "MyMusicFragment - ";

    /**
     * The name and id of the station we're going to look up tracks for.
     */
    private int stationId;
    private String stationName;

    /**
     * The size of the pages to lazy load.
     */
    protected static int pageSize = 150;

    /**
     * A BroadcastReceiver to detect if a user has added/removed a track as favorite.
     */
    private BroadcastReceiver favoritesReceiver;

    /**
     * Constructor.
     */
    public MyMusicFragment() {
    }

    /**
     * The favorites receiver is registered here and unregistered in onDestroy, so it stays active
     * for the whole fragment lifetime, not just while the view exists.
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
                    // resultSet must be cleared before the reload so that readItemCount replaces
                    // the list instead of appending the new playlists to the old ones.
                    if (FragmentNavigator.getInstance().isRefreshNeeded("MyMusicFragment", null)) {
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs only on first creation and only when arguments exist. It applies a favorite update
        // passed in by the caller, which needs a track id and a menu title; the track name may be
        // null. The three keys are then cleared in the arguments bundle, so the same update is not
        // applied again if this runs later with the same arguments.
        if (savedInstanceState == null && getArguments() != null) {
            String trackId = getArguments().getString("com.solrovia.playfi.qqmusic.extra.track_id");
            String trackName = getArguments().getString("com.solrovia.playfi.qqmusic.extra.track_name");
            String optionsMenuTitle = getArguments().getString("com.solrovia.playfi.qqmusic.extra.context_menu_title");
            if (trackId != null && optionsMenuTitle != null) {
                QQMusicUiManager.getInstance().getFavoritesManager(getThemedContext()).updateFavorite(trackId, trackName, optionsMenuTitle);
            }
            getArguments().putString("com.solrovia.playfi.qqmusic.extra.track_id", null);
            getArguments().putString("com.solrovia.playfi.qqmusic.extra.track_name", null);
            getArguments().putString("com.solrovia.playfi.qqmusic.extra.context_menu_title", null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.log(logTag, "onCreateOptionsMenu [" + this + "]");
        // Adds the log-out item, which onOptionsItemSelected handles, before the superclass adds
        // its own menu items.
        inflater.inflate(R.menu.qqmusic_log_out_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.QQMusic_MyMusic);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        return getResources().getDrawable(R.drawable.generic_noskin_ic_arrow_back);
    }

    @Override
    protected String getSearchAction() {
        return "com.solrovia.playfi.qqmusic.search_fragment";
    }

    @Override
    protected int getOptionsMenuId() {
        return R.menu.generic_search_menu;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_log_out:
                logOut();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Sends the sign-out confirmation request through the broadcastManager field. That field is
     * assigned in onAttach, so this only works once the fragment is attached. The LOGOUT enum
     * tells the dialog which action its positive button confirms.
     */
    private void logOut() {
        Intent i = new Intent();
        i.putExtra("alert_dialog_title", getResources().getString(R.string.Sign_Out));
        // The sign-out message shows no session token.
        i.putExtra("alert_dialog_message", getResources().getString(R.string.QQMusic_Sign_Out_Message));
        i.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.OK));
        i.putExtra("alert_dialog_negative_button_text", getResources().getString(R.string.Cancel));
        i.putExtra("alert_dialog_taskenum", QQMusicAlertDialogFragment.AlertDialogAction.LOGOUT);
        i.setAction("com.solrovia.playfi.qqmusic.alert_dialog_fragment");
        broadcastManager.sendBroadcast(i);
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // The inflated root is cast straight to TextView, so the generic_emptyview_text layout
        // must have a TextView as its root.
        View v = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) v).setText(getEmptyTextResId());
        return v;
    }

    /**
     * Subclasses can override this to show a different empty-list message.
     */
    protected int getEmptyTextResId() {
        return R.string.QQMusic_No_Favorites_Saved;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_QQMusic;
    }

    @Override
    protected int getPagerAdapter() {
        // Returns the shared static page size of 150. MyMusicLoadTask loads the whole list in one
        // call regardless of this value.
        return pageSize;
    }

    @Override
    protected Object refreshTabs() {
        // Returns null after a refresh or favorites change clears the cache, and until the first
        // result has been read.
        return resultSet;
    }

    /**
     * The offset and requested count are ignored; each task fetches every playlist at once.
     */
    @Override
    protected PriorityAsyncTask createTask(int offset, int requestedCount) {
        return new MyMusicLoadTask();
    }

    /**
     * Shows the unavailable message only when the intent has extras and its error_code equals
     * QQMUSIC_UNAVAILABLE. Any other code, or a missing one, gets the generic load-failure toast.
     */
    @Override
    protected void handleResultIntent(Intent intent) {
        Bundle intentExtras = intent.getExtras();
        Object o = intent.getSerializableExtra("error_code");
        // Show a specific message when the service is unavailable
        if (intentExtras != null && OperationResult.QQMUSIC_UNAVAILABLE.equals(o)) {
            Toast.makeText(getThemedContext(), getResources().getString(R.string.QQMusic_Unavailable_Message), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getThemedContext(), getResources().getString(R.string.QQMusic_Load_Failure), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Merges the received playlists into resultSet and returns how many arrived in this intent.
     * For example, 3 cached playlists plus 2 received leaves 5 in a new ServiceInfo that holds
     * only the playlists, and the method returns 2. If resultSet exists but its playlists are
     * null, the cache is kept unchanged and the count is still returned.
     */
    @Override
    protected int readItemCount(Intent intent) {
        ServiceInfo fromSerializableExtra = (ServiceInfo) intent.getSerializableExtra("ResultSet");

        // If resultSet is not null / is paging store the data
        if (resultSet != null) {
            // Merge the data
            if (resultSet.getPlaylists() != null) {
                ServiceInfo newResultSet = new ServiceInfo();
                // ArrayUtils.addAll builds a new array with the cached playlists first, then the
                // new ones, so the existing array is not modified.
                PlaylistInfo[] mergedPlaylists = (PlaylistInfo[]) ArrayUtils.addAll(resultSet.getPlaylists(), fromSerializableExtra.getPlaylists());
                newResultSet.setPlaylists(mergedPlaylists);
                resultSet = newResultSet;
            }
        } else {
            resultSet = fromSerializableExtra;
        }

        PlaylistInfo[] fromResultSet = fromSerializableExtra.getPlaylists();
        return fromResultSet != null ? fromResultSet.length : 0;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.qqmusic.mymusic_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qqmusic.mymusic_failure";
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        // Saves the merged playlists so restoreResultSet can bring them back under the same key
        // without a new load.
        outState.putSerializable(key, resultSet);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        resultSet = (ServiceInfo) savedInstanceState.getSerializable(key);
    }

    @Override
    protected String getLogTag() {
        return "QQMusicMyMusicFragment";
    }

    /**
     * Assigns musicService and broadcastManager. logOut, onItemSelected and MyMusicLoadTask all
     * use these fields, so they depend on the fragment being attached first.
     */
    @Override
    public void onAttach(Context context) {
        AppLog.log(logTag, logPrefix + "onAttach called");
        super.onAttach(context);
        musicService = LibraryManager.getInstance();
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Any argument that is not a ServiceInfo, including null, throws an IllegalStateException.
     * Null playlists produce an empty list, which lets the empty view show.
     */
    @Override
    protected List<ListItemData> buildItems(Object resultSet) {
        if (resultSet instanceof ServiceInfo) {
            List<ListItemData> itemList = new ArrayList<>();
            if (resultSet != null) {
                PlaylistInfo[] playlists = ((ServiceInfo) resultSet).getPlaylists();
                int length = playlists != null ? playlists.length : 0;
                for (int i = 0; i < length; ++i) {
                    String station_name = playlists[i].getName();
                    int songNumber = Integer.valueOf(playlists[i].getSongCount());
                    ListItemData data = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
                    data.setTitle(station_name);
                    // The song count both selects the plural form and is formatted into it; for
                    // example, a count of 1 picks the singular string.
                    data.setLabel(getResources().getQuantityString(R.plurals.QQMusic_Playlist_Songs, songNumber, songNumber));
                    data.setPayload(playlists[i]);
                    itemList.add(data);
                }
            }
            return itemList;
        } else {
            throw new IllegalStateException("getListDataSet invoked with a type other than StationInfoResultSet");
        }
    }

    @Override
    protected void onItemSelected(AdapterView<?> adapterView, View view, int position, long id, ListItemData listItemData) {
        // Only PlaylistInfo rows with a song count above zero open the tracks screen. Empty
        // playlists do nothing when tapped, and the id must parse as an integer.
        if (listItemData.getPayload() instanceof PlaylistInfo) {
            PlaylistInfo playlist = (PlaylistInfo) listItemData.getPayload();
            if (Integer.parseInt(playlist.getSongCount().toString()) > 0) {
                int id1 = Integer.parseInt(playlist.getId().toString());
                String name = playlist.getName();
                stationId = id1;
                stationName = name;
                Intent i = new Intent();
                i.putExtra("com.solrovia.playfi.qqmusic.extra.station_id", stationId);
                i.putExtra("com.solrovia.playfi.qqmusic.extra.station_name", stationName);
                i.setAction("com.solrovia.playfi.qqmusic.my_music_tracks_fragment");
                broadcastManager.sendBroadcast(i);
            }
        }
    }

    @Override
    public void refresh() {
        // Same reset-and-reload as the favorites receiver, but triggered through the Refreshable
        // interface.
        if (FragmentNavigator.getInstance().isRefreshNeeded("MyMusicFragment", null)) {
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

    /**
     * Task that fetches the playlists for {@link MyMusicFragment}.
     */
    private class MyMusicLoadTask extends DefaultPriorityAsyncTask {
        /**
         * This field shadows the fragment's resultSet. The task never writes the fragment field
         * directly; its data reaches the fragment only through the success broadcast.
         */
        private ServiceInfo resultSet;

        @Override
        protected void onPostExecute(Object resultCode) {
            onLoadComplete((OperationResult) resultCode);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        /**
         * Returns SUCCESS unless getServiceInfo throws, in which case the exception's result code
         * is returned and the task's resultSet stays null.
         */
        protected OperationResult loadInBackground(Void... params) {
            OperationResult resultCode = OperationResult.SUCCESS;
            try {
                resultSet = musicService.getServiceInfo();
            } catch (QQMusicException e) {
                resultCode = e.getResult();
            }
            return resultCode;
        }

        /**
         * The filter runs over a clone of the playlist array, and the filtered array then replaces
         * the playlists on the fetched ServiceInfo. For example, ids 5, 201 and 305 leave 5 and
         * 201; null entries and entries with null ids are dropped. Each id must parse as an
         * integer.
         */
        protected void onLoadComplete(OperationResult resultCode) {
            if (resultCode == OperationResult.SUCCESS && resultSet != null && resultSet.getPlaylists() != null) {

                PlaylistInfo[] clones = resultSet.getPlaylists().clone();
                List<PlaylistInfo> updatedPlaylists = new ArrayList<>();

                // keep only playlists with an id up to 201
                for (PlaylistInfo clone : clones) {
                    if (clone != null && clone.getId() != null && Integer.valueOf(clone.getId()) <= 201) {
                        updatedPlaylists.add(clone);
                    }
                }
                resultSet.setPlaylists(updatedPlaylists.toArray(new PlaylistInfo[updatedPlaylists.size()]));

                // no more data to load
                Intent i = new Intent();
                i.setAction(getMoreDataAction());
                i.putExtra("ResultSet", resultSet);
                // The whole list arrives in one load, so every success result marks the end of the
                // data.
                i.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(i);
            } else {
                // Also reached on SUCCESS when the service info or its playlists are null. In that
                // case error_code is SUCCESS, and handleResultIntent shows the generic failure
                // toast.
                Intent i = new Intent();
                i.setAction(shouldShowActionBar());
                i.putExtra("error_code", resultCode);
                getBroadcastManager().sendBroadcast(i);
            }
        }
    }
}
