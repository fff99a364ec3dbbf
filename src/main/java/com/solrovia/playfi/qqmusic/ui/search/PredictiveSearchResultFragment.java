/*
 * Shows track suggestions for text typed into the search bar. The query arrives first as a
 * fragment argument read in onCreate and later through setQuery, which clears the list and
 * reloads. loadTracks hands the query to findItemByUrl in one unpaged call, and buildItems turns
 * the songs into text rows that each carry a TrackItem. A tap passes the row's track name to the
 * parent SearchFragment2 so it can open full results.
 */
package com.solrovia.playfi.qqmusic.ui.search;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.qqmusic.ui.widgets.AbsTracksFragment;
import com.solrovia.playfi.sdk.playback.Item2;
import com.solrovia.playfi.sdk.playback.LibraryManager;
import com.solrovia.playfi.sdk.playback.QQMusicException;
import com.solrovia.playfi.sdk.playback.Song;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to fetch and display the results of a predictive text search.
 *
 */
public class PredictiveSearchResultFragment extends AbsTracksFragment {

    /**
     * Holds the current query text; it is set from the arguments in onCreate or from setQuery, and
     * read by loadTracks.
     */
    private String artistName;

    @Override
    protected String getLogTag() {
        return "QQMusicPredictiveSearchResultFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(logTag, "onCreate [" + this+ "]");
        super.onCreate(savedInstanceState);

        // Without arguments, artistName stays null until setQuery supplies a value.
        if(getArguments()!=null){
            artistName = getArguments().getString("com.solrovia.playfi.qqmusic.extra.artist_name");
        }
    }

    public void setQuery(String query){
        // An empty query is ignored and the current rows stay. Otherwise the old rows and the
        // cached result are dropped before reloading, so the new query's results do not mix with
        // the old ones.
        if(query.length()>0) {
            setItems(new ArrayList<ListItemData>());
            artistName = query;
            resultSet = null;
            reloadListView();
        }

    }

    @Override
    protected boolean isNoOffsetAndLimit() {
        // loadTracks ignores both offset and retrieveSize, and this override returns true to
        // match.
        return true;
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.qqmusic.predictive_search_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.qqmusic.predictive_search_fail";
    }

    @Override
    protected int getEmptyMessageResId() {
        return R.string.No_Results_Found;
    }

    @Override
    public Item2 loadTracks(LibraryManager manager, int offset, int retrieveSize) throws QQMusicException {
        return manager.findItemByUrl(artistName);
    }

    @Override
    protected List<ListItemData> buildItems(Object result) {
        List<ListItemData> listItems = new ArrayList<>();
        if (result != null) {
            Item2 resultSet = (Item2) result;
            Song[] tracks = resultSet.getSongs();
            // A null song array gives an empty list. A missing url, thumbnail, album or artist
            // becomes an empty string, while id and name are passed on unchanged.
            final int itemCount = tracks != null ? tracks.length : 0;
            for (int i = 0; i < itemCount; i++) {
                String trackId = tracks[i].getId();
                String trackName = tracks[i].getName();
                String trackUri = tracks[i].getUrl()!=null?tracks[i].getUrl():"";
                String thumbnailUrl = tracks[i].getThumbnail()!=null?tracks[i].getThumbnail():"";
                String albumName = tracks[i].getAlbum()!=null?tracks[i].getAlbum():"";
                String artistName = tracks[i].getArtist()!=null?tracks[i].getArtist():"";
                // The length is stored in the TrackItem as a decimal string; for example, 215
                // becomes "215".
                int trackLength = tracks[i].getTrackLength();

                ListItemData listItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                listItem.setTitle(trackName);
                listItem.setPayload(new TrackItem(trackId, trackName, trackUri, thumbnailUrl, albumName, artistName, String.valueOf(trackLength)));

                listItems.add(listItem);
            }
        }
        return listItems;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        //Notify parent to redirect to the new search results fragment
        if(getParentFragment() instanceof SearchFragment2) {
            // This only acts when the parent is SearchFragment2, and the track name, not the id,
            // becomes the new query.
            TrackItem trackItem = (TrackItem) item.getPayload();
            ((SearchFragment2) getParentFragment()).showArtistResults(trackItem.getTrackName());
        }
    }
}
