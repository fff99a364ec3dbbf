/*
 * Base fragment for paged lists of Juke tracks. A subclass supplies loadTracks, and TrackLoadTask
 * runs it in the background and broadcasts either the page or an error code back to the list
 * machinery. Each received page is appended to dataSet in readItemCount. buildItems turns dataSet
 * into rows, optionally with a shuffle header row first, and the same dataSet is saved and
 * restored with the fragment's state. Tapping a row starts a PlayTrackListTask over all loaded
 * tracks, or only broadcasts a now-playing request when that track is already the current Juke
 * track in the active zone. Only one play task runs at a time, and onComplete clears it so the
 * next tap can start another.
 */
package com.solrovia.playfi.juke.ui.playlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.juke.task.PlayTrackListTask;
import com.solrovia.playfi.juke.ui.JukeContextMenuDialogFragment;
import com.solrovia.playfi.juke.ui.callbacks.CompleteCallback;
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.Track;
import com.solrovia.playfi.sdk.juke.TrackDataSet;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Subclasses must supply loadTracks and getOptionsMenuId. They may override hasShuffleItem,
 * getListType, isAlbumMode, isHeaderHidden, getDefaultArtId and getEmptyMessageId to change the
 * rows and click handling.
 */
public abstract class JukeTrackListFragment extends BaseSelectableListFragment implements CompleteCallback
{
    public enum TrackListType
    {
        /**
         * TYPE_NORMAL and TYPE_QUEUE rows show the 128x128 catalog image, while TYPE_ALBUM rows
         * are built without art.
         */
        TYPE_NORMAL,
        TYPE_ALBUM,
        TYPE_QUEUE,
        TYPE_PLAYLIST,
    }

    // ========================================================================
    // Instance Attributes
    // ========================================================================

    private boolean showShuffleItem;
    /**
     * Non-null while a play request is running; startPlayTask ignores taps until onComplete resets
     * it to null.
     */
    private PlayTrackListTask playTrackTask;

    protected PlayerManager player;

    /**
     * All tracks loaded so far, page after page, together with the links of the latest page; on
     * each merge the object is replaced, not mutated.
     */
    protected TrackDataSet dataSet;

    protected JukeService jukeManager;

    protected ApplicationSingleton appSettings;

    // ========================================================================
    // Life Cycle
    // ========================================================================

    @Override
    public void onAttach(Context pContext)
    {
        super.onAttach(pContext);
        // The player, Juke service and app settings singletons are cached here, so they are set
        // before any click handler or load callback reads them.
        player = PlayerManager.getInstance();
        jukeManager = JukeService.getInstance();
        appSettings = ApplicationSingleton.getInstance();
    }

    @Override
    protected int getContentThemeResId()
    {
        return R.style.Theme_Juke;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed so that onCreateOptionsMenu is called and the subclass menu gets inflated.
        setHasOptionsMenu(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected View createEmptyView(LayoutInflater pInflater)
    {
        // The layout's root is a TextView, which is cast below to show the subclass's empty
        // message.
        View emptyView = pInflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView)emptyView).setText(getEmptyMessageId());

        return emptyView;
    }

    @Override
    protected int getNoMoreDataMessageId()
    {
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object refreshTabs()
    {
        // Returns the merged data set, so rows are rebuilt from everything loaded and not just the
        // last page.
        return dataSet;
    }

    @Override
    protected void handleResultIntent(Intent pIntent)
    {
        // Error broadcasts carry the JukeErrorCode under error_code_enum; a missing or null code
        // falls through to the generic load-failure toast.
        if(pIntent != null && pIntent.hasExtra("error_code_enum") && pIntent.getSerializableExtra("error_code_enum") != null)
        {
            JukeErrorCode errorCode = (JukeErrorCode) pIntent.getSerializableExtra("error_code_enum");
            // Host resolution failures are dropped without a toast; every other code is shown by
            // its enum name.
            if(errorCode == JukeErrorCode.COULD_NOT_RESOLVE_HOST)
            {
                // ignore
            }
            else
            {
                Toast.makeText(getThemedContext(), errorCode.name(), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int readItemCount(Intent pIntent)
    {
        // Each broadcast holds one page. A null page leaves dataSet untouched and counts as zero
        // items.
        TrackDataSet result = (TrackDataSet)pIntent.getSerializableExtra("ResultSet");
        int len = 0;

        if(result != null)
        {
            if(dataSet != null)
            {
                TrackDataSet mergedData = new TrackDataSet();
                // Example: 20 tracks already loaded plus a 20-track page gives 40 merged tracks,
                // but the method returns 20, the size of the new page only. ArrayUtils.addAll
                // copes with either array being null.
                Track[] mergedTracks = (Track[]) ArrayUtils.addAll(dataSet.getTracks(), result.getTracks());

                mergedData.setTracks(mergedTracks);
                // Links come from the newest page, so the next link always refers to the page
                // after the last one merged.
                mergedData.setLinks(result.getLinks());

                dataSet = mergedData;
            }
            else
            {
                dataSet = result;
            }

            // The count is the new page's track count, or zero if its array is null.
            len = result.getTracks() != null ? result.getTracks().length : 0;
        }

        return len;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveResultSet(Bundle pSavedState, String pKey)
    {
        // The whole merged set is saved, so a restored fragment keeps every page already loaded.
        pSavedState.putSerializable(pKey, dataSet);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void restoreResultSet(Bundle pSavedState, String pKey)
    {
        dataSet = (TrackDataSet)pSavedState.getSerializable(pKey);
    }

    // ========================================================================
    // CompleteCallback
    // ========================================================================

    @Override
    public void onComplete()
    {
        // clear the finished task so that a new one can be started
        playTrackTask = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<ListItemData> buildItems(Object resultData)
    {
        ArrayList<ListItemData> list = new ArrayList<ListItemData>();
        if(resultData != null)
        {
            // This local shadows the field; buildItems works on whatever object it is passed, and
            // onDataReceived passes the merged field.
            TrackDataSet dataSet = (TrackDataSet)resultData;
            Track[] tracks = dataSet.getTracks();
            int trackCount = tracks != null ? tracks.length : 0;
            ListItemData tracksHeaderItem = null;

            if (trackCount > 0)
            {
                // The header row takes list position 0, which startPlayTask later accounts for by
                // shifting tapped positions down by one.
                if (hasShuffleItem())
                {
                    showShuffleItem = true;

                    tracksHeaderItem = new ListItemData(ListItemType.LIST_ITEM_TEXT_ICON);
                    // The title is the Tracks plural string filled with the count; for example, 12
                    // tracks use the quantity form for 12.
                    tracksHeaderItem.setTitle(
                            getResources().getQuantityString(R.plurals.Tracks, trackCount, Integer.valueOf(trackCount)));
                    // For the header row, setPosition carries the shuffle icon drawable id.
                    tracksHeaderItem.setPosition(R.drawable.juke_list_item_shuffle);

                    list.add(tracksHeaderItem);
                }

                for (Track track : tracks)
                {
                    String trackName = track.getName();
                    // A missing artist becomes an empty label rather than null.
                    String artist = track.getArtistName()!= null ? track.getArtistName() : "";

                    ListItemData trackItem = null;
                    TrackListType listType = getListType();
                    // Only TYPE_NORMAL, TYPE_ALBUM and TYPE_QUEUE create a row; for any other type
                    // trackItem stays null and the track is left out of the list.
                    switch(listType)
                    {
                        case TYPE_NORMAL:
                        {
                            trackItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                            trackItem.setCaption(JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "catalog:image-128x128"));
                            break;
                        }
                        case TYPE_ALBUM:
                        {
                            trackItem = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                            break;
                        }
                        case TYPE_QUEUE:
                        {
                            trackItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU);
                            trackItem.setCaption(JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "catalog:image-128x128"));
                            break;
                        }
                    }

                    if(trackItem != null)
                    {
                        trackItem.setTitle(trackName);
                        trackItem.setLabel(artist);
                        trackItem.setColumns(getDefaultArtId());
                        // The Track itself is the payload, which the click handlers cast back.
                        trackItem.setPayload(track);

                        list.add(trackItem);
                    }
                }
            }
        }
        return list;
    }

    protected boolean hasShuffleItem()
    {
        return false;
    }

    @Override
    protected void onDataReceived(Object pResultSet)
    {
        // When the shuffle header is shown, rows are rebuilt from the merged dataSet so that the
        // header's track count covers all pages, not just the one just received.
        if(showShuffleItem && pResultSet != null)
        {
            setItems(buildItems(dataSet));
        }
    }

    protected int getDefaultArtId()
    {
        return -1;
    }

    protected int getEmptyMessageId()
    {
        return R.string.No_Favorite_Data_Available;
    }

    @Override
    protected int getPagerAdapter()
    {
        return 20;
    }

    @Override
    protected boolean onItemLongClick(ListItemData pItem, int pPosition)
    {
        boolean result = false;
        // Matching only goes further when the active zone's player is prepared or active with Juke
        // track media and the service has a current track.
        if( (player.isPrepared(appSettings.getActiveZone()) || player.isActive(appSettings.getActiveZone())) &&
                (player.getMediaType(appSettings.getActiveZone()) == PlayerTypes.MusicService.JUKE_TRACK)
                && (jukeManager.getCurrentTrack() != null))
        {
            Track track = (Track)pItem.getPayload();
            // In album mode a play:track href match is not enough; the row position must also
            // equal the service's local data count.
            if(isAlbumMode())
            {
                if(track != null && JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "play:track").equals(
                        JukeLinks.findHref(jukeManager.getCurrentTrack().getLinks(), jukeManager.getCurrentTrack().getLinkTemplates(),  "play:track"))
                        && (JukeService.getInstance().getLocalDataCount() == pPosition))
                {
                    result = true;
                }
            }
            else if (!isHeaderHidden() && track != null && JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "play:track").equals(
                    JukeLinks.findHref(jukeManager.getCurrentTrack().getLinks(), jukeManager.getCurrentTrack().getLinkTemplates(), "play:track")))
            {
                // Outside album mode, a play:track href match gives true unless isHeaderHidden
                // returns true.
                result = true;
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData pItem)
    {
        // Null items are ignored, and the position is passed on unchanged, header row included.
        if(pItem != null)
        {
            onTrackSelected(position, pItem);
        }
    }

    protected void onTrackSelected(int pPosition, ListItemData pItem)
    {
        // check if user selected the already playing track, no play action required but still show NP
        Track track = (Track)pItem.getPayload();
        boolean selectingAlreadyPlayingTrack = false;

        // A tap on the track that is already current in the active zone's Juke playback, compared
        // by play:track href, must not restart it.
        if(track != null && (player.isActive(appSettings.getActiveZone()) || player.isPrepared(appSettings.getActiveZone())) &&
                (player.getMediaType(appSettings.getActiveZone()) == PlayerTypes.MusicService.JUKE_TRACK) && jukeManager.getCurrentTrack() != null &&
                JukeLinks.findHref(jukeManager.getCurrentTrack().getLinks(), jukeManager.getCurrentTrack().getLinkTemplates(), "play:track").equals(
                        JukeLinks.findHref(track.getLinks(), track.getLinkTemplates(), "play:track")))
        {
            selectingAlreadyPlayingTrack = true;
        }

        AppLog.log(logTag, "startTrack - selectingAlreadyPlayingTrack: " + selectingAlreadyPlayingTrack + ", mPlayTrackTask: " + playTrackTask);

        if(!selectingAlreadyPlayingTrack)
        {
            // All loaded tracks are copied into a new ArrayList and handed to the play task
            // together with the tapped position.
            startPlayTask(new ArrayList<>(Arrays.asList(dataSet.getTracks())), pPosition);
        }
        else
        {
            // Only the now playing screen is requested; playback is left as it is.
            showNowPlaying();
        }
    }

    private void startPlayTask(List<Track> pAlbum, int pPosition)
    {
        // Taps made while a task is still running are dropped, not queued.
        if(playTrackTask == null)
        {
            // Example with the header shown: position 0 gives shuffle true and index -1, and
            // position 3 gives shuffle false and track index 2. Without the header, the position
            // is used as the track index and shuffle is false.
            boolean shuffle = (pPosition == 0) && showShuffleItem;
            if(showShuffleItem)
            {
                shuffle = shuffle && showShuffleItem;
                pPosition = pPosition - 1;
            }

            // This fragment is passed as the CompleteCallback, so its onComplete clears
            // playTrackTask when the task reports completion.
            playTrackTask = new PlayTrackListTask(pAlbum, getBroadcastManager(), this, shuffle);
            playTrackTask.execute(pPosition);
        }
    }

    @Override
    protected void onItemViewClick(View v, ListItemData item, int position)
    {
        if(item.getPayload() instanceof Track)
        {
            Track track = (Track)item.getPayload();
            // Broadcasts a context menu request for the track, carrying its name as title, the
            // TRACK menu type and the Track object.
            Intent intent = new Intent("com.solrovia.playfi.juke.launch_context_menu_dialog_intent_action");
            intent.putExtra("com.solrovia.playfi.juke.extra.context_menu_title", track.getName());
            intent.putExtra("com.solrovia.playfi.juke.extra.context_menu_type", JukeContextMenuDialogFragment.ContextMenuType.TRACK);
            intent.putExtra("com.solrovia.playfi.juke.extra.item_info", track);

            // When this fragment is nested, the parent fragment's tag is sent instead of its own.
            if(getParentFragment() != null)
            {
                intent.putExtra("com.solrovia.playfi.juke.fragment_tag", getParentFragment().getTag());
            }
            else
            {
                intent.putExtra("com.solrovia.playfi.juke.fragment_tag", getTag());
            }

            getBroadcastManager().sendBroadcast(intent);
        }
    }

    private void showNowPlaying()
    {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.juke.now_playing_tracks_fragment");
        // The now-playing request is sent with cancellable set to false.
        intent.putExtra("cancellable", false);
        getBroadcastManager().sendBroadcast(intent);
    }

    /**
     * @return true if a long clicked track only matches the current track at the current queue position.
     */
    protected boolean isAlbumMode()
    {
        return false;
    }

    /**
     * @return true if a long clicked track never matches the current track outside of album mode.
     */
    protected boolean isHeaderHidden()
    {
        return false;
    }

    @Override
    public void onResume()
    {
        AppLog.log(logTag, "onResume this ["+this+"]");
        super.onResume();
    }

    @Override
    public void onPause()
    {
        AppLog.log(logTag, "onPause this ["+this+"]");
        super.onPause();
    }

    // ========================================================================
    // Abstract Methods
    // ========================================================================

    /**
     * Loads the tracks; called from the background load task.
     *
     * @return the loaded tracks
     */
    protected abstract TrackDataSet loadTracks() throws JukeException;

    protected abstract int getOptionsMenuId();

    protected TrackListType getListType()
    {
        return TrackListType.TYPE_NORMAL;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {

        int optionsMenuId = getOptionsMenuId();
        // A negative id from getOptionsMenuId means no menu is inflated.
        if(optionsMenuId >= 0)
        {
            inflater.inflate(optionsMenuId, menu);
        }
    }

    // ========================================================================
    // Data Loading
    // ========================================================================

    private class TrackLoadTask extends DefaultPriorityAsyncTask
    {
        /**
         * Set only when loadTracks returns normally. Each load gets a fresh task, so after an
         * error this field is still null.
         */
        private TrackDataSet result;

        @Override
        protected void onPostExecute(Object pResult)
        {
            broadcastResult((JukeErrorCode) pResult);
        }

        @Override
        protected Object doInBackground(Object[] pParams)
        {
            return loadInBackground((Void[])pParams);
        }

        protected JukeErrorCode loadInBackground(Void... params)
        {
            // The local result is the error code, while this.result below is the loaded data set
            // field.
            JukeErrorCode result = JukeErrorCode.SUCCESS;
            try
            {
                this.result = loadTracks();
            }
            catch(JukeException e)
            {
                // A JukeException is turned into its error enum, which onPostExecute hands to
                // broadcastResult on the UI thread.
                result = e.getErrorEnum();
            }

            return result;
        }

        /**
         * Broadcasts the loaded result, or the error code if the load failed.
         *
         * @param pResult The result of the load
         */
        protected void broadcastResult(JukeErrorCode pResult)
        {
            if(pResult == JukeErrorCode.SUCCESS)
            {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", result);

                // A page with no next link, or no page at all, sets NoMoreData to true.
                boolean noMoreData = (result == null || JukeLinks.findHref(result.getLinks(), null, "next") == null);
                intent.putExtra("NoMoreData", noMoreData);
                getBroadcastManager().sendBroadcast(intent);
            }
            else if(pResult == JukeErrorCode.JUKEBOX_REQ_ERROR_NOT_FIND)
            {
                // Special case for when there are no results to be found
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                // When no results are found, the broadcast is sent like a final page, with
                // NoMoreData true, rather than as an error.
                intent.putExtra("ResultSet", result);
                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);
            }
            else
            {
                Intent intent = new Intent();
                // Other failures are sent under the action from shouldShowActionBar, with the code
                // in error_code_enum, which is the extra handleResultIntent reads.
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code_enum", pResult);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    protected PriorityAsyncTask createTask(int offset, int pageSize)
    {
        // offset and pageSize are not passed on, so which page to load is left to the subclass's
        // loadTracks.
        return new TrackLoadTask();
    }
}
