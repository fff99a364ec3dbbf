/*
 * Lists Deezer radio channels page by page and plays the one selected. createTask makes a
 * RadioPageLoader, which calls the subclass's loadRadioPage off the main thread and broadcasts the
 * page with a computed end-of-data flag. readItemCount merges each page into radioData, and
 * buildItems turns a DeezerRadio into one row per radio. Selecting a row opens the now playing
 * screen if that radio is already playing on the active zone; otherwise it starts a PlayRadioTask,
 * which refresh must clear before another can start.
 */
package com.solrovia.playfi.deezer.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.deezer.tasks.PlayRadioTask;
import com.solrovia.playfi.deezer.ui.DeezerArtistEvents.Refreshable;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.DeezerException;
import com.solrovia.playfi.sdk.deezer.DeezerRadio;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.sdk.deezer.Radio;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public abstract class DeezerRadioListFragment extends AbsDeezerContextMenuFragment implements Refreshable
{
    /**
     * Every radio loaded so far, extended page by page in readItemCount and saved and restored as
     * one object.
     */
    protected DeezerRadio radioData;
    protected DeezerService deezerService;
    /**
     * Kept once started; startRadioPlayback does nothing until refresh sets it back to null.
     */
    private PlayRadioTask playRadioTask;
    private ApplicationSingleton playerInfo;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        deezerService = DeezerService.getInstance();
        playerInfo = ApplicationSingleton.getInstance();
    }

    /**
     * Subclasses fetch the page for index here. It runs on the loader's background thread, and a
     * thrown DeezerException becomes the error broadcast.
     */
    protected abstract DeezerRadio loadRadioPage(int index) throws DeezerException;

    @Override
    protected PriorityAsyncTask createTask(int index, int count)
    {
        return new RadioPageLoader(index);
    }

    /**
     * Throws for any data that is not a DeezerRadio, null included. A null or empty radio list
     * gives an empty list; otherwise each radio becomes one row in list order, captioned with its
     * thumbnail URL and using the menu from getItemMenuResId.
     */
    @Override
    protected List<ListItemData> buildItems(Object data)
    {
        if (data instanceof DeezerRadio)
        {
            final DeezerRadio radioDataSet = (DeezerRadio) data;
            final ArrayList<ListItemData> items = new ArrayList<>();
            final List<Radio> radios = radioDataSet.getRadios();
            final int itemCount = radios != null ? radios.size() : 0;
            if (itemCount > 0)
            {
                String radioTitle;
                String thumbnailUrl;
                ListItemData item;
                for (Radio radio : radios)
                {
                    radioTitle = radio.getRadioTitle();
                    thumbnailUrl = radio.getThumbnailUrl();

                    item = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON_CONTEXT_MENU);
                    item.setTitle(radioTitle);
                    item.setCaption(thumbnailUrl);
                    item.setColumns(getItemMenuResId());
                    item.setPayload(radio);

                    items.add(item);
                }
            }

            return items;
        }
        else
        {
            throw new IllegalStateException("getListDataSet invoked with a type other than RadioDataSet");
        }
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater)
    {
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView textView = (TextView) emptyView;
        textView.setText(R.string.No_Radio_Channel_Available);
        return emptyView;
    }

    /**
     * Rows without a payload are ignored.
     */
    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData listItem)
    {
        if (listItem != null && listItem.getPayload() != null)
        {
            startRadio(position, listItem);
        }
    }

    /**
     * The radio counts as already playing only when the active zone is active or prepared, its
     * media type is Deezer radio and the current radio has the same id. In that case the now
     * playing screen opens and playback is not restarted.
     */
    private void startRadio(int index, ListItemData listItem)
    {
        final PlayerManager playerManager = PlayerManager.getInstance();
        final Radio selectedRadio = (Radio) listItem.getPayload();
        final boolean selectingAlreadyPlayingTrack =
                (playerManager.isActive(playerInfo.getActiveZone()) || playerManager.isPrepared(playerInfo.getActiveZone())) && playerManager.getMediaType(playerInfo.getActiveZone()) == PlayerTypes.MusicService.DEEZER_RADIO
                        && deezerService.getCurrentRadio() != null && deezerService.getCurrentRadio().getRadioId() == selectedRadio.getRadioId();

        AppLog.log(logTag, "startRadio - selectingAlreadyPlayingTrack: " + selectingAlreadyPlayingTrack + ", mPlayTrackTask: " + playRadioTask);
        if (selectingAlreadyPlayingTrack)
        {
            openNowPlayingRadio();
        }
        else
        {
            startRadioPlayback(selectedRadio);
        }
    }

    private void startRadioPlayback(Radio selectedRadio)
    {
        // Ignored while a task is held, so a second tap before refresh starts nothing. The
        // fragment is passed to the task as its last argument.
        if (playRadioTask == null)
        {
            playRadioTask = new PlayRadioTask(selectedRadio, null, getBroadcastManager(), this);
            playRadioTask.execute();
        }
    }

    private void openNowPlayingRadio()
    {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.deezer.now_playing_radio_fragment");
        getBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Clears the held task so that the next selection can start playback again.
     */
    @Override
    public void refresh()
    {
        playRadioTask = null;
    }

    /**
     * Gives true only for the row whose radio id matches the radio that is prepared or active on
     * the active zone; in every other state it gives false.
     */
    @Override
    protected boolean onItemLongClick(ListItemData listItem, final int position)
    {
        if ((PlayerManager.getInstance().isPrepared(ApplicationSingleton.getInstance().getActiveZone()) || PlayerManager.getInstance().isActive(ApplicationSingleton.getInstance().getActiveZone()))
                && PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone()) == PlayerTypes.MusicService.DEEZER_RADIO && DeezerService.getInstance().getCurrentRadio() != null)
        {

            Radio radio = (Radio) listItem.getPayload();
            return radio != null && radio.getRadioId() == DeezerService.getInstance().getCurrentRadio().getRadioId();
        }
        return false;
    }

    @Override
    protected int getNoMoreDataMessageId()
    {
        return -1; // no header used
    }

    @Override
    protected int getContentThemeResId()
    {
        return R.style.Theme_Deezer;
    }

    @Override
    protected int getPagerAdapter()
    {
        return 20;
    }

    @Override
    protected Object refreshTabs()
    {
        return radioData;
    }

    @Override
    protected void handleResultIntent(Intent resultsIntent)
    {
        // error condition
        Toast.makeText(getThemedContext(), getString(R.string.Load_Failure), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent resultsIntent)
    {
        final int count;
        DeezerRadio newRadioData = (DeezerRadio) resultsIntent.getSerializableExtra("ResultSet");
        // Appends the new page to the existing list and wraps it in a new DeezerRadio carrying the
        // latest page's id, title, offset and total. The held radio list must be non-null here,
        // and a null new list adds nothing. For
        // example, 20 held plus 20 new gives a list of 40, while the returned count is 20, the
        // size of the new page only.
        if (radioData != null)
        {
            // Merge the new page into a fresh data set object.
            DeezerRadio temp = new DeezerRadio();
            temp.setContentId(newRadioData.getContentId());
            temp.setTitle(newRadioData.getTitle());
            temp.setOffset(newRadioData.getOffset());
            temp.setTotal(newRadioData.getTotal());
            if (newRadioData.getRadios() != null)
            {
                radioData.getRadios().addAll(newRadioData.getRadios());
            }
            temp.setRadios(radioData.getRadios());
            radioData = temp;
        }
        else
        {
            radioData = newRadioData;
        }
        count = newRadioData.getRadios() != null ? newRadioData.getRadios().size() : 0;
        return count;
    }

    @Override
    protected void saveResultSet(Bundle outBundle, String key)
    {
        outBundle.putSerializable(key, radioData);
    }

    @Override
    protected void restoreResultSet(Bundle inBundle, String key)
    {
        radioData = (DeezerRadio) inBundle.getSerializable(key);
    }

    @Override
    protected String getLogTag()
    {
        return null;
    }

    /**
     * The default of -1 is stored as each row's menu resource; subclasses override it to give rows
     * a real context menu.
     */
    protected int getItemMenuResId()
    {
        return -1;
    }

    /**
     * Loads one page for pageIndex, keeps it in radioPage and reports it from onPostExecute.
     */
    private class RadioPageLoader extends DefaultPriorityAsyncTask
    {
        private int pageIndex;
        private DeezerRadio radioPage;

        public RadioPageLoader(int pageIndex)
        {
            this.pageIndex = pageIndex;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchPage((Void[]) params);
        }

        /**
         * Returns PLAYFI_DEEZER_SUCCESS, or the exception's error code when loadRadioPage throws.
         */
        protected DeezerErrorCode fetchPage(Void... params)
        {
            DeezerErrorCode resultEnum = DeezerErrorCode.PLAYFI_DEEZER_SUCCESS;
            try
            {
                radioPage = loadRadioPage(pageIndex);

            }
            catch (DeezerException deezerException)
            {
                deezerException.printStackTrace();
                resultEnum = deezerException.getErrorEnum();
            }
            return resultEnum;
        }

        @Override
        protected void onPostExecute(Object errorEnum)
        {
            broadcastPageResult((DeezerErrorCode) errorEnum);
        }

        protected void broadcastPageResult(DeezerErrorCode errorEnum)
        {
            if (errorEnum == DeezerErrorCode.PLAYFI_DEEZER_SUCCESS)
            {
                Intent resultsIntent = new Intent();
                resultsIntent.setAction(getMoreDataAction());
                resultsIntent.putExtra("ResultSet", radioPage);

                List<Radio> loadedRadios = radioPage.getRadios();
                int loadCount = loadedRadios != null ? loadedRadios.size() : 0;

                // Data ends when the page is empty, the total is 0, or this page reaches the total
                // exactly. Offset 20 with 20 loaded and a total of 40 ends the list, while offset
                // 0 with 20 loaded and a total of 40 asks for more.
                boolean noMoreData = loadCount == 0 || radioPage.getTotal() == 0 || loadCount + radioPage.getOffset() == radioPage.getTotal();
                resultsIntent.putExtra("NoMoreData", noMoreData);

                getBroadcastManager().sendBroadcast(resultsIntent);
            }
            else
            {
                // A failure broadcasts the error code under error_code_enum, using the action from
                // shouldShowActionBar().
                Intent errorIntent = new Intent();
                errorIntent.setAction(shouldShowActionBar());
                errorIntent.putExtra("error_code_enum", errorEnum);

                getBroadcastManager().sendBroadcast(errorIntent);
            }
        }
    }
}
