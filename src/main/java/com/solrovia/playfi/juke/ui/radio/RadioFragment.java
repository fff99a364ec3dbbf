/*
 * Lists radio stations from JukeService and starts playback of the one the user picks.
 * LoadRadiosTask fetches the whole station set and broadcasts it on the success action, or
 * broadcasts an error code on the fail action. readItemCount takes the set from that broadcast and
 * keeps it in radioData, which refreshTabs returns and which is saved and restored with the
 * fragment state. Picking a station that is already active or prepared in the active zone opens
 * the now-playing screen by broadcast. Picking any other station starts one PlayRadioTask at a
 * time, and its onComplete callback clears the task.
 */
package com.solrovia.playfi.juke.ui.radio;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.juke.task.PlayRadioTask;
import com.solrovia.playfi.juke.ui.callbacks.CompleteCallback;
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.juke.JukeException;
import com.solrovia.playfi.sdk.juke.JukeLinks;
import com.solrovia.playfi.sdk.juke.JukeService;
import com.solrovia.playfi.sdk.juke.Link;
import com.solrovia.playfi.sdk.juke.Radio;
import com.solrovia.playfi.sdk.juke.RadioDataSet;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class RadioFragment extends BaseSelectableListFragment implements CompleteCallback {

    /**
     * Non-null while a play task is running; startPlayRadioTask refuses to start a second one, and
     * onComplete sets it back to null.
     */
    private PlayRadioTask playRadioTask;
    /**
     * Last station set received, from readItemCount or restoreResultSet; refreshTabs hands it back
     * and saveResultSet persists it.
     */
    private RadioDataSet radioData;


    @Override
    protected boolean isFastScrollEnabled() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Radio);
    }

    @Override
    protected List<ListItemData> buildItems(Object data) {
        // Null data gives an empty list rather than an error, and null stations inside the set are
        // skipped.
        List<ListItemData> listItems = new ArrayList<>();
        if (data != null) {
            if(!(data instanceof RadioDataSet)) {
                throw new IllegalStateException("getListDataSet invoked with a type other than GenreDataSet");
            }

            RadioDataSet radios = (RadioDataSet)data;
            for(Radio r : radios.getRadios()) {
                if (r != null) {
                    String title = r.getName();
                    Link[] links = r.getLinks();

                    ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON);
                    item.setTitle(title);
                    // The caption holds the station's image link, found by link relation name, not
                    // display text; null is passed for the link templates.
                    item.setCaption(JukeLinks.findHref(links, null, "catalog:https-image-128x128"));
                    // The Radio is kept as payload so onItemSelected and onItemLongClick can cast
                    // it back.
                    item.setPayload(r);
                    listItems.add(item);
                }
            }
        }
        return listItems;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int pos, long id, ListItemData listItemData) {
        // Rows without a Radio payload are ignored.
        if(listItemData != null && listItemData.getPayload() instanceof Radio) {
            selectRadio(listItemData);
        }
    }


    private void selectRadio(ListItemData listItemData) {
        boolean selectingAlreadyPlayingTrack = false;

        PlayerManager playerManager = PlayerManager.getInstance();
        Radio radio = (Radio)listItemData.getPayload();
        // All three must hold: a player active or prepared in the active zone, media type
        // JUKE_RADIO, and a known current radio. Only then are IDs compared. Example: station A is
        // playing; tapping A shows now playing, tapping B starts a new play task.
        if ((playerManager.isActive(ApplicationSingleton.getInstance().getActiveZone()) || playerManager.isPrepared(ApplicationSingleton.getInstance().getActiveZone()))
                && playerManager.getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == PlayerTypes.MusicService.JUKE_RADIO
                && JukeService.getInstance().getCurrentRadio() != null) {
            if (JukeService.getInstance().getCurrentRadio().getRadioID().equals(radio.getRadioID())) {
                selectingAlreadyPlayingTrack = true;
            }
        }

        AppLog.log(logTag, "startTrack - selectingAlreadyPlayingTrack: " + selectingAlreadyPlayingTrack + ", mPlayRadioTask: " + playRadioTask);

        if(!selectingAlreadyPlayingTrack) {
            startPlayRadioTask(radio);
        }
        else {
            // Re-selecting the station that is already playing opens now playing instead of
            // restarting the stream.
            showNowPlaying();
        }
    }

    private void startPlayRadioTask(Radio radio) {
        /** Only start a PLAY task if one isn't already going. */
        if(playRadioTask == null) {
            // Passing this as the callback lets onComplete clear the field; taps made while a task
            // is still running are dropped without notice.
            playRadioTask = new PlayRadioTask(radio, getBroadcastManager(), this);
            // The task takes no real parameters, so an empty Integer array is passed.
            playRadioTask.execute(new Integer[0]);
        }
    }

    private void showNowPlaying() {
        Intent nowPlaying = new Intent();
        nowPlaying.setAction("com.solrovia.playfi.juke.now_playing_radio_fragment");
        nowPlaying.putExtra("cancellable",
                false);   // Set Now Playing as not cancellable since the music is already playing.
        // Now playing is requested by a local broadcast; the receiver is outside this class.
        getBroadcastManager().sendBroadcast(nowPlaying);
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView)v).setText(R.string.No_Content_Found);
        return v;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Juke;
    }

    @Override
    protected int getPagerAdapter() {
        return 0;
    }

    @Override
    protected Object refreshTabs() {
        // Returns the cached set, or null when nothing has been loaded or restored yet.
        return radioData;
    }

    @Override
    protected PriorityAsyncTask createTask(int pageNumber, int pageSize) {
        // Page number and size are ignored: one request fetches the whole catalog, and the success
        // broadcast marks NoMoreData.
        return new LoadRadiosTask();
    }

    @Override
    protected void handleResultIntent(Intent result) {
        /** Check for error. */
        if(result != null && result.hasExtra("error_code_enum") && result.getSerializableExtra("error_code_enum") != null) {
            JukeErrorCode errorCode = (JukeErrorCode)result.getSerializableExtra("error_code_enum");
            if (errorCode != JukeErrorCode.COULD_NOT_RESOLVE_HOST) {
                Toast.makeText(getThemedContext(), errorCode.name(), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int readItemCount(Intent result) {
        // Reads the ResultSet extra that LoadRadiosTask puts on its success broadcast; a null set
        // or null station array counts as 0 items. The intent itself must be non-null.
        radioData = (RadioDataSet)result.getSerializableExtra("ResultSet");
        return radioData != null && radioData.getRadios() != null ? radioData.getRadios().length : 0;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.juke.radio_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.juke.radio_fail";
    }

    @Override
    protected void saveResultSet(Bundle out, String key) {
        // Stored under the caller's key so restoreResultSet can put it back into radioData for
        // refreshTabs.
        out.putSerializable(key, radioData);
    }

    @Override
    protected void restoreResultSet(Bundle in, String key) {
        radioData = (RadioDataSet)in.getSerializable(key);
    }

    private class LoadRadiosTask extends DefaultPriorityAsyncTask {
        /**
         * Written by loadRadios and read by onLoadComplete; it stays null when the fetch throws.
         */
        private RadioDataSet results;

        protected JukeErrorCode loadRadios(Void... params) {
            try {
                // Stations are fetched by the "catalog:radios" link relation.
                results = JukeService.getInstance().getRadios("catalog:radios");
            }
            catch (JukeException jE) {
                // A failure becomes its error enum, which onLoadComplete broadcasts on the fail
                // action.
                return jE.getErrorEnum();
            }

            return JukeErrorCode.SUCCESS;
        }

        protected void onLoadComplete(JukeErrorCode result) {
            // Only SUCCESS with a non-null set is broadcast as data; every other outcome takes the
            // error branch carrying the code.
            if (result == JukeErrorCode.SUCCESS && results != null) {
                /** Broadcast results to the UI pieces. */
                Intent moreData = new Intent();
                moreData.setAction(getMoreDataAction());
                moreData.putExtra("ResultSet", results);
                // The whole list comes in one response, so the result is marked as the last page.
                moreData.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(moreData);
            } else {
                /** Broadcast the error. */
                Intent errorIntent = new Intent();
                errorIntent.setAction(shouldShowActionBar());
                errorIntent.putExtra("error_code_enum", result);
                getBroadcastManager().sendBroadcast(errorIntent);
            }
        }

        @Override
        protected void onPostExecute(Object mResult) {
            JukeErrorCode result = (JukeErrorCode)mResult;
            onLoadComplete(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadRadios((Void[])params);
        }
    }

    @Override
    public void onComplete() {
        // Clearing the task lets the next station selection start a new PlayRadioTask.
        playRadioTask = null;
    }

    @Override
    protected String getLogTag() {
        return "JukeRadioFragment";
    }

    @Override
    protected boolean onItemLongClick(ListItemData item, int position) {
        // Same conditions as selectRadio, so this returns true only for the row of the radio
        // station currently playing in the active zone and false for every other row.
        if ((PlayerManager.getInstance().isPrepared(ApplicationSingleton.getInstance().getActiveZone()) || PlayerManager.getInstance().isActive(ApplicationSingleton.getInstance().getActiveZone()))
                && PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == PlayerTypes.MusicService.JUKE_RADIO
                && JukeService.getInstance().getCurrentRadio() != null) {
            Radio radio = (Radio)item.getPayload();

            /** True when the item is the radio station currently playing. */
            return radio != null && radio.getRadioID().equals(JukeService.getInstance().getCurrentRadio().getRadioID());
        }

        return false;
    }
}
