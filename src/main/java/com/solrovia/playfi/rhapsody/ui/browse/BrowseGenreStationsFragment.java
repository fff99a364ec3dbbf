/*
 * Shows one genre's radio stations as a paged list. It inherits the list behavior of the
 * user-library stations fragment but supplies its own data source, empty view, title and item
 * menu. onCreate stores the genre id and name from the arguments. createTask makes a
 * StationsLoadTask that loads a window with rhapsodyApi.getGenreStations and broadcasts the
 * outcome. A success goes out under getMoreDataAction with a NoMoreData flag, and a failure goes
 * out under the shouldShowActionBar action with the error code. getLibraryActionHandler returns
 * null, so no refresh listener is supplied here.
 */
package com.solrovia.playfi.rhapsody.ui.browse;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solrovia.playfi.rhapsody.ui.listener.OnRefreshListener;
import com.solrovia.playfi.rhapsody.ui.mymusic.UserLibraryStationsFragment;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyStation;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyStationResultSet;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

public class BrowseGenreStationsFragment extends UserLibraryStationsFragment {

    // Keys for Bundle extras
    private static final String GENRE_ID_KEY = "com.solrovia.playfi.rhapsody.extra.genre_id";
    private static final String GENRE_NAME_KEY = "com.solrovia.playfi.rhapsody.extra.genre_name";

    /**
     * This field is used by every StationsLoadTask request and stays null if the id key was
     * missing.
     */
    private String genreId;
    private String genreName;

    /*
     *************************************************************************************************
     * OVERRIDES
     *************************************************************************************************
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must not be null here, or the getString calls throw.
        Bundle args = getArguments();
        genreId = args.getString(GENRE_ID_KEY);
        genreName = args.getString(GENRE_NAME_KEY);
    }

    @Override
    protected String getLogTag() {
        return "RhapsodyBrowseGenreStationsFragment";
    }

    @Override
    protected int getPagerAdapter() {
        // A full page is 20 stations; onPostExecute uses the same number to tell a last page.
        return 20;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {
        // Each offset and limit pair gets its own task, so concurrent pages do not share a result
        // field.
        return new StationsLoadTask(offset,limit);
    }

    @Override
    protected String shouldShowActionBar() {
        // A failed stations load is broadcast under this action with its error code.
        return "com.solrovia.playfi.rhapsody.browse_genre_stations_fail";
    }

    @Override
    protected OnRefreshListener getLibraryActionHandler() {
        // No listener is given for library actions on this list.
        return null;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // The layout is inflated with a null parent and is not attached. Its root therefore gets
        // no layout params from a parent, and the cast requires that root to be a TextView.
        TextView emptyText = (TextView) inflater.inflate(R.layout.generic_emptyview_text, null, false);
        // The empty view shows the no-stations-found string.
        emptyText.setText(getString(R.string.Rhapsody_No_Stations_Found));
        return emptyText;
    }

    @Override
    protected String getMoreDataAction() {
        // A loaded stations page is broadcast under this action with the result set.
        return "com.solrovia.playfi.rhapsody.browse_genre_stations_success";
    }

    @Override
    protected CharSequence getTitle() {
        // The title is the stations string with genreName inserted.
        return String.format(getResources().getString(R.string.Rhapsody_String_Stations), genreName);
    }

    @Override
    protected int getListItemMenuResId() {
        // Each station row uses the station menu resource for its item menu.
        return R.menu.rhapsody_station_list_item_menu;
    }

    /*
     *************************************************************************************************
     * ASYNCTASKS
     *************************************************************************************************
     */

    private class StationsLoadTask extends DefaultPriorityAsyncTask<Void, Void, RhapsodyErrorCode> {

        private final int offset;
        private final int limit;
        /**
         * This field is assigned only when getGenreStations returns; after a RhapsodyException it
         * is still null.
         */
        private RhapsodyStationResultSet stationResultSet;

        StationsLoadTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected RhapsodyErrorCode doInBackground(Void... params) {
            // SUCCESS is the default, so the result set is read only when the request returned
            // without throwing.
            RhapsodyErrorCode rhapsodyErrorCode = RhapsodyErrorCode.SUCCESS;
            try {
                stationResultSet = rhapsodyApi.getGenreStations(genreId,offset,limit);
            } catch (RhapsodyException rhapsodyException) {
                rhapsodyErrorCode = rhapsodyException.getErrorEnum();
            }
            return rhapsodyErrorCode;
        }

        @Override
        protected void onPostExecute(RhapsodyErrorCode rhapsodyErrorCode) {
            // Any code other than SUCCESS goes to the failure branch, which never touches
            // stationResultSet.
            if (rhapsodyErrorCode == RhapsodyErrorCode.SUCCESS) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getMoreDataAction());
                broadcastIntent.putExtra("ResultSet", stationResultSet);

                RhapsodyStation[] stations = stationResultSet.getStations();
                // The station count is checked against 20. Exactly 20 gives NoMoreData false, so
                // another page can load. Any other count gives true, for example 15, or 0 from a
                // null array.
                broadcastIntent.putExtra("NoMoreData", 20 != (stations != null ? stations.length : 0));

                getBroadcastManager().sendBroadcast(broadcastIntent);
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(shouldShowActionBar());
                broadcastIntent.putExtra("error_code", rhapsodyErrorCode);
                getBroadcastManager().sendBroadcast(broadcastIntent);
            }
        }
    }
}
