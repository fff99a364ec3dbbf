/*
 * Lists the signed-in user's playlists in a paged, searchable dialog so a track, album or public
 * playlist can be added to one of them. FetchPlaylistsTask loads one page in the background and
 * broadcasts the success or failure action returned by getSuccessAction or getFailureAction.
 * getResultCount then merges each page into dataSet, and the next FetchPlaylistsTask reads the
 * "next" link from it. getItems turns the data into rows, with a create-new-playlist row first.
 * Tapping a row either starts AddToPlaylistTask with that playlist's entries link or broadcasts a
 * request to open the create-playlist alert, and this dialog then dismisses itself.
 */
package com.solrovia.playfi.juke.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.juke.task.AddToPlaylistTask;
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.Playlist;
import com.solrovia.playfi.sdk.juke.PlaylistDataSet;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.solrovia.playfi.widget.SearchableListFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;

public class AddToPlaylistDialogFragment extends SearchableListFragment {

    /**
     * Item name from the arguments: it is the dialog title and is forwarded to AddToPlaylistTask
     * and to the create-playlist intent.
     */
    private String name;

    /**
     * Singleton set in onAttach. FetchPlaylistsTask reads it from a background thread.
     */
    private JukeService jukeManager;
    /**
     * Ordinal of JukeContextMenuDialogFragment.ContextMenuType. It picks which argument key
     * onCreate reads contentId from, and it is forwarded unchanged.
     */
    private int contextMenuType;
    /**
     * Track id, album catalog URL or public playlist URL, depending on contextMenuType. It stays
     * null for any other type.
     */
    private String contentId;
    /**
     * Every page loaded so far, merged. It is null until the first page arrives, and that null is
     * what makes FetchPlaylistsTask ask for "user:playlists" instead of "next".
     */
    private PlaylistDataSet dataSet;

    /**
     * Set by the first getItems call and never cleared, so only the first list built gets the
     * create row that onListItemClicked expects at position 0.
     */
    private boolean createItemAdded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null, or this line throws NullPointerException.
        name = getArguments().getString("com.solrovia.playfi.juke.extra.name");
        contextMenuType = getArguments().getInt("com.solrovia.playfi.juke.extra.context_menu_type");
        // The argument holds the enum ordinal as an int, so it is compared with ordinal() rather
        // than with the enum constant.
        if (contextMenuType == JukeContextMenuDialogFragment.ContextMenuType.TRACK.ordinal()) {
            contentId = getArguments().getString("com.solrovia.playfi.juke.extra.track_id");
        } else if (contextMenuType == JukeContextMenuDialogFragment.ContextMenuType.ALBUM.ordinal()) {
            contentId = getArguments().getString("com.solrovia.playfi.juke.extra.album_catalog_url");
        } else if (contextMenuType == JukeContextMenuDialogFragment.ContextMenuType.PLAYLIST.ordinal()) {
            contentId = getArguments().getString("com.solrovia.playfi.juke.extra.public_playlist_url");
        }
    }

    @Override
    public void onAttach(Context context) {
        AppLog.log(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);

        // Set here rather than in onCreate, so the service is available from the first lifecycle
        // callback after attachment.
        jukeManager = JukeService.getInstance();
    }

    @Override
    protected List<ListItemData> getItems(Object listDataSet) {
        // Only PlaylistDataSet is supported. Any other type fails fast instead of producing an
        // empty list.
        if (!(listDataSet instanceof PlaylistDataSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than JukePlaylistResultSet");
        }

        List<ListItemData> listItems = new ArrayList<>();
        PlaylistDataSet dataSet = (PlaylistDataSet) listDataSet;

        // A null playlist array is treated as zero playlists, so the loop below adds nothing.
        int numItems = 0;
        Playlist[] playlists = dataSet.getPlaylists();
        if (playlists != null) {
            numItems = playlists.length;
        }

        if (!createItemAdded) {
            ListItemData itemData = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            itemData.setTitle(getResources().getString(R.string.Rhapsody_CreateNewPlaylist));
            // The payload has empty id and link strings. Clicks on this row are recognised by
            // position, not by payload.
            itemData.setPayload(new PlaylistItem(getResources().getString(R.string.Rhapsody_CreateNewPlaylist), "", ""));
            listItems.add(itemData);
            createItemAdded = true;
        }

        for (int i = 0; i < numItems; i++) {
            Playlist playlist = playlists[i];
            String name = playlist.getName();
            String id = playlist.getPlaylistId();
            // The "user:playlist-entries" link becomes the target URL for AddToPlaylistTask. It
            // can be null if the playlist carries neither that link nor a matching template.
            String linkUrl = JukeLinks.findHref(playlist.getLinks(), playlist.getLinkTemplates(), "user:playlist-entries");
            ListItemData itemData = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            itemData.setTitle(name);
            itemData.setPayload(new PlaylistItem(name, id, linkUrl));
            listItems.add(itemData);
        }
        return listItems;
    }

    @Override
    protected void onListItemClicked(AdapterView<?> l, View v, int position, long id, ListItemData listItemData) {
        // Position 0 is the create entry because getItems adds it first.
        if (position == 0) {
            launchCreatePlaylistDialog();
        } else if (listItemData != null && listItemData.getPayload() != null && listItemData.getPayload() instanceof PlaylistItem) {
            PlaylistItem playlist = (PlaylistItem) listItemData.getPayload();
            // Passes the chosen playlist's name and entries link plus the content type, content id
            // and item name. The task reports through the same local broadcast manager.
            AddToPlaylistTask task = new AddToPlaylistTask(playlist.getName(), playlist.getLinkUrl(), false, contextMenuType, contentId, name, getBroadcastManager());
            task.execute();
            // The task has already started, so any exception from dismiss is swallowed and does
            // not undo the request.
            try {
                dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Asks a local-broadcast receiver to show the create-playlist alert, then dismisses this
     * dialog. contentId goes under the track_id key whatever the content type, alongside the type,
     * so the receiver can tell what it is.
     */
    private void launchCreatePlaylistDialog() {
        Intent intent = new Intent();
        intent.putExtra("com.solrovia.playfi.juke.extra.name", name);
        intent.putExtra("com.solrovia.playfi.juke.extra.track_id", contentId);
        intent.putExtra("com.solrovia.playfi.juke.extra.context_menu_type", contextMenuType);
        intent.putExtra("alert_dialog_title", getResources().getString(R.string.Create_New_Playlist));
        intent.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.Juke_Save));
        intent.putExtra("alert_dialog_negative_button_text", getResources().getString(R.string.Cancel));
        intent.putExtra("alert_dialog_taskenum", AlertDialogFragment.AlertDialogAction.CREATE_NEW_PLAYLIST);
        intent.setAction("com.solrovia.playfi.juke.launch_alert_dialog_intent_action");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        dismiss();
    }

    @Override
    protected View getEmptyView(LayoutInflater inflater) {
        // The inflated root must itself be a TextView, or the cast on the next line throws
        // ClassCastException.
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView emptyViewText = (TextView) emptyView;
        emptyViewText.setText(R.string.Rhapsody_Empty_Text_Message);

        return emptyView;
    }

    @Override
    protected int getItemsPerPage() {
        return -1;
    }

    @Override
    protected int getThemeResId() {
        return R.style.Juke_DialogStyle;
    }

    @Override
    protected int getPageSize() {
        // 20 per page. onPostExecute compares each page's size with this same number to decide
        // whether more pages may follow.
        return 20;
    }

    @Override
    protected Object getResultState() {
        return dataSet;
    }

    @Override
    protected CharSequence getDialogTitle() {
        return name != null ? name : "";
    }

    @Override
    protected PriorityAsyncTask createTask(int from, int maxCount) {
        // from and maxCount are ignored. The first load fetches the "user:playlists" link and each
        // later one the "next" link of the page loaded last.
        return new FetchPlaylistsTask();
    }

    @Override
    protected void handleResult(Intent intent) {
        // Shows a fixed toast without reading the intent.
        Toast.makeText(getContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getResultCount(Intent intent) {
        // Returns only the size of the newly received page, while dataSet grows. Example: with 20
        // playlists held and a new page of 20, dataSet ends with 40 and 20 is returned.
        PlaylistDataSet newResults = (PlaylistDataSet) intent.getSerializableExtra("ResultSet");
        if (dataSet != null) {
            // The merged set carries the playlists and the newest page's links, whose "next" link
            // the following load reads. No other field is copied.
            PlaylistDataSet mergedResults = new PlaylistDataSet();
            // Per commons-lang, addAll copies into a new array, and a null on either side
            // contributes nothing. Two nulls give null.
            Playlist[] mergedPlaylists = (Playlist[]) ArrayUtils.addAll(dataSet.getPlaylists(), newResults.getPlaylists());
            mergedResults.setPlaylists(mergedPlaylists);
            mergedResults.setLinks(newResults.getLinks());
            dataSet = mergedResults;
        } else {
            dataSet = newResults;
        }

        int count = 0;
        Playlist[] playlistItems = newResults.getPlaylists();
        if (playlistItems != null) {
            count = playlistItems.length;
        }
        return count;
    }

    @Override
    protected void onPostDataSet(Object listDataSet) {
        // A loaded set with a null or empty playlist array opens the create dialog at once. That
        // call also dismisses this one.
        if (listDataSet instanceof PlaylistDataSet) {
            PlaylistDataSet playlists = (PlaylistDataSet) listDataSet;

            Playlist[] playlistItems = playlists.getPlaylists();
            if (playlistItems != null) {
                if (playlistItems.length == 0) {
                    // The user has no playlists yet, so go straight to creating one.
                    launchCreatePlaylistDialog();
                }
            } else {
                launchCreatePlaylistDialog();
            }
        }
    }

    @Override
    protected String getSuccessAction() {
        // Must match the action FetchPlaylistsTask broadcasts when it succeeds.
        return "com.solrovia.playfi.juke.playlist_for_add_success";
    }

    @Override
    protected String getFailureAction() {
        return "com.solrovia.playfi.juke.playlist_for_add_fail";
    }

    @Override
    protected void saveResults(Bundle outState, String tag) {
        // dataSet is stored in the bundle as a Serializable and read back in restoreResults.
        outState.putSerializable(tag, dataSet);
    }

    @Override
    protected void restoreResults(Bundle inState, String tag) {
        // Restores the merged set so the next load continues from its "next" link rather than
        // starting over.
        dataSet = (PlaylistDataSet) inState.getSerializable(tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Applies the same theme resource that getThemeResId reports to the base class.
        return new AppCompatDialog(getActivity(), getThemeResId());
    }

    @Override
    protected String getLogTag() {
        return "AddToPlaylistDialogFragment";
    }

    @Override
    protected View createView(Context context, ViewGroup container, Bundle savedInstanceState) {
        // The layout may lack button1, so the cancel-button styling is skipped when it is missing.
        View root = super.createView(context, container, savedInstanceState);
        Button cancelButton = (Button) root.findViewById(R.id.button1);
        if (cancelButton != null) {
            cancelButton.setTextColor(ContextCompat.getColor(context, R.color.juke_material_colorAccent));
            cancelButton.setTransformationMethod(null); //To remove ALL CAPS
            // Full width combined with END gravity puts the label at the end edge.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cancelButton.setLayoutParams(buttonParams);
            cancelButton.setGravity(Gravity.END);
            // setPadding takes raw pixels, so the spacing varies with screen density.
            cancelButton.setPadding(0, 30, 50, 0);
        }

        return root;
    }

    /**
     * Row payload. The click handler reads the name and the entries link from it.
     */
    private static class PlaylistItem {
        final private String name;
        final private String playlistId;
        final private String linkUrl;

        public PlaylistItem(String name, String id, String linkUrl) {
            this.name = name;
            this.playlistId = id;
            this.linkUrl = linkUrl;
        }

        public String getLinkUrl() {
            return linkUrl;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Non-static inner class, so doInBackground reads the fragment's dataSet and jukeManager. The
     * result field carries the fetched page from the background thread to onPostExecute.
     */
    private class FetchPlaylistsTask extends DefaultPriorityAsyncTask<Void, Void, JukeErrorCode> {

        private PlaylistDataSet result;

        @Override
        protected JukeErrorCode doInBackground(Void... params) {
            // Starts as SUCCESS and changes only if a JukeException is caught.
            JukeErrorCode errorCode = JukeErrorCode.SUCCESS;

            try {
                // The first link is built from the cached root resource, a later one is the "next"
                // link of the pages loaded so far. A JukeException from either lookup is turned
                // into its error code instead of propagating.
                String link = dataSet == null ? JukeLinks.findHref(jukeManager.getRootJukeCached().getLinks(), JukeService.getInstance()
                        .getRootJukeCached().getLinkTemplates(), "user:playlists") : JukeLinks.findHref(dataSet.getLinks(), null, "next");
                // Runs off the main thread and blocks until the page arrives.
                result = jukeManager.getPlaylists(link);
            } catch (JukeException e) {
                errorCode = e.getErrorEnum();
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(JukeErrorCode errorCode) {
            // A success broadcast carries the page as "ResultSet" plus the NoMoreData flag. A
            // failure broadcast carries only the error code.
            if (errorCode == JukeErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getSuccessAction());
                intent.putExtra("ResultSet", result);
                boolean noMoreContent = false;

                if (result != null) {
                    int count = 0;
                    Playlist[] tracks = result.getPlaylists();
                    if (tracks != null) {
                        count = tracks.length;
                    }
                    // Exactly 20 results with a "next" link means another page may follow. Any
                    // other count, or no "next" link, ends paging. A null result leaves NoMoreData
                    // false.
                    if (20 != count || JukeLinks.findHref(result.getLinks(), null, "next") == null) {
                        noMoreContent = true;
                    }
                }
                intent.putExtra("NoMoreData", noMoreContent);
                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(getFailureAction());
                intent.putExtra("error_code", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
