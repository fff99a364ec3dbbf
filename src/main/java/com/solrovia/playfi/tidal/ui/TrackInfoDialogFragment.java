/*
 * Shows a track's contributors as a list with one row per role, each row listing the names that
 * hold that role. A ContributorsLoadTask fetches every page of contributors for the track id taken
 * from the fragment's arguments in one background run, then broadcasts either the combined result
 * set or the error code. getResultCount merges each broadcast result into the resultSet field,
 * which getResultState exposes and getItems groups by role into list rows. The result set is also
 * written to and read back from the saved-instance Bundle, and clicks on rows do nothing.
 */
package com.solrovia.playfi.tidal.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.lang3.ArrayUtils;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.tidal.Contributor;
import com.solrovia.playfi.sdk.tidal.ContributorResultSet;
import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.solrovia.playfi.widget.SearchableListFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog fragment used for displaying Track Information from a listItem.
 */
public class TrackInfoDialogFragment extends SearchableListFragment {

    /**
     * Must hold a decimal integer string, since the load task passes it to Integer.valueOf, which
     * throws NumberFormatException for null or non-numeric text.
     */
    private String trackId;
    /**
     * Set in onAttach and read from the background task, so the fragment must be attached before a
     * load starts.
     */
    private TidalService tidalService;
    /**
     * Merged contributors from every successful broadcast; null until the first one arrives.
     */
    private ContributorResultSet resultSet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments Bundle.
        trackId = getArguments().getString("com.solrovia.playfi.tidal.extra.track_id");
        AppLog.log(logTag, "TRACK_ID : " + trackId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog uses the same style that getThemeResId returns.
        return new AppCompatDialog(getActivity(), getThemeResId());
    }

    @Override
    protected String getLogTag() {
        return "TidalTrackInfoDialogFragment";
    }

    @Override
    protected int getThemeResId() {
        return R.style.Tidal_AlertDialogStyle;
    }

    @Override
    protected View getEmptyView ( LayoutInflater inflater ) {
        // Inflated with no parent and attachToRoot false, so the caller decides where the view is
        // attached.
        TextView emptyView = (TextView) inflater.inflate(R.layout.generic_emptyview_text, null, false);
        emptyView.setText(R.string.Tidal_No_Track_Info_Available);
        return emptyView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getView() != null) {

            // button1 is looked up in the fragment's own view, and when it is present its label
            // becomes the localized Close text.
            Button button = (Button) getView().findViewById(R.id.button1);

            if(button != null) {
                button.setText(getResources().getString(R.string.Tidal_Close));
            }

        }
    }


    @Override
    protected int getItemsPerPage() {
        return -1;
    }

    @Override
    protected int getPageSize() {
        // The load task forwards whatever pageSize it receives to getTrackContributors on each
        // request.
        return 20;
    }

    @Override
    protected Object getResultState() {
        return resultSet;
    }

    @Override
    public void onAttach(Context context) {
        AppLog.log(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);
        this.tidalService = TidalService.getInstance();
    }

    @Override
    protected CharSequence getDialogTitle() {
        return getResources().getString(R.string.Tidal_Track_Info);
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int pageSize) {
        // One task loads all remaining pages, starting at the given offset.
        return new ContributorsLoadTask(offset, pageSize);
    }

    @Override
    protected void onListItemClicked(AdapterView<?> parent, View view, int position, long id, ListItemData listItemData) {
        // No action on click
    }

    @Override
    protected void handleResult(Intent intent) {
        // Shows a fixed load-failure toast and ignores the intent's contents, including any error
        // code.
        Toast.makeText(getThemedContext(),"Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getResultCount ( Intent intent ) {
        ContributorResultSet temp;
        // The extra is the accumulatedResults set that the load task attached under "ResultSet".
        temp = (ContributorResultSet) intent.getSerializableExtra("ResultSet");
        if(resultSet != null) {
            // A new set is built with the incoming offset and the old contributors followed by the
            // new ones; ArrayUtils.addAll returns a copy of the non-null array when the other is
            // null.
            ContributorResultSet merged = new ContributorResultSet();
            merged.setOffset(temp.getOffset());
            merged.setContributors((Contributor[]) ArrayUtils.addAll(resultSet.getContributors(), temp.getContributors()));
            resultSet = merged;
        } else {
            resultSet = temp;
        }

        // Only the incoming set is counted, not the merged total: with 3 contributors already held
        // and 5 arriving, resultSet holds 8 and 5 is returned.
        int resultCount = 0;
        Contributor[] contributors = temp.getContributors();
        if (contributors != null) {
            resultCount = contributors.length;
        }

        return resultCount;
    }

    @Override
    protected String getFailureAction() {
        return "com.solrovia.playfi.tidal.track_info_fail";
    }

    @Override
    protected String getSuccessAction() {
        return "com.solrovia.playfi.tidal.track_info_success";
    }

    @Override
    protected void saveResults ( Bundle outState, String key ) {
        outState.putSerializable(key, resultSet);
    }

    @Override
    protected void restoreResults ( Bundle savedInstanceState, String key ) {
        resultSet = (ContributorResultSet) savedInstanceState.getSerializable(key);
    }

    @Override
    protected List<ListItemData> getItems ( Object resultState ) {
        List<ListItemData> listItems = new ArrayList<>();

        if (resultState != null) {
            ContributorResultSet resultSet = (ContributorResultSet) resultState;
            Contributor[] contributors = resultSet.getContributors();

            // Create a Map of Roles with lists of Names.
            int contributorCount = 0;
            if (contributors != null) {
                contributorCount = contributors.length;
            }

            // HashMap does not keep insertion order, so role rows may appear in any order, while
            // names within a role keep their order from the contributors array.
            Map<String, List<String>> contributorList = new HashMap<>();

            int i = 0;
            while (i < contributorCount) {
                if (!contributorList.containsKey(contributors[i].getRole())) {
                    contributorList.put(contributors[i].getRole(), new ArrayList<String>());
                }

                // Example: Producer A, Composer B and Producer C give Producer mapped to [A, C]
                // and Composer mapped to [B].
                contributorList.get(contributors[i].getRole()).add(contributors[i].getName());
                i++;
            }

            for(Map.Entry<String, List<String>> entry : contributorList.entrySet()) {

                String role = entry.getKey();
                ListItemData curItem = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
                curItem.setTitle(role);

                String names = "";
                // The cast holds because every list value is created as an ArrayList above.
                ArrayList<String> nameList = (ArrayList<String>) entry.getValue();
                for(i = 0; nameList.size() > i; i++) {
                    // A separator follows every name except the last, so [A, C] becomes "A, C" and
                    // a single name gets no comma.
                    if((nameList.size()-1) == i) {
                        names += nameList.get(i);
                    } else {
                        names += nameList.get(i) + ", ";
                    }
                }
                curItem.setLabel(names);
                listItems.add(curItem);
            }

        }

        return listItems;
    }

    /**
     * Asynchronous Task responsible for loading Track contributors into the UI.
     */
    private class ContributorsLoadTask extends PriorityAsyncTask<Void, Void, TidalErrorCode> {

        private int offset;
        private final int pageSize;
        /**
         * Null until the first page arrives; it then becomes that first page object itself, with
         * its offset and contributor array replaced as later pages are appended, so the loop's
         * total count comes from the first page.
         */
        private ContributorResultSet accumulatedResults;

        ContributorsLoadTask( int offset, int pageSize ) {
            this.offset = offset;
            this.pageSize = pageSize;
        }

        @Override
        protected int getPriority() {
            return 4;
        }

        @Override
        protected TidalErrorCode doInBackground(Void... params) {
            return loadAllContributors(params);
        }

        protected TidalErrorCode loadAllContributors(Void... params) {

            TidalErrorCode error = TidalErrorCode.SUCCESS;

            try {
                // Keep requesting pages until every contributor has been loaded.
                do {
                    // Each request starts at the running offset, which advances by the number of
                    // contributors the previous page returned.
                    ContributorResultSet resultSet = tidalService.getTrackContributors(Integer.valueOf(trackId), offset, pageSize);
                    // A missing page ends loading; with nothing loaded yet it is a failure.
                    if (resultSet == null) {
                        // If pages have already been loaded, the partial results are reported as
                        // SUCCESS.
                        return (accumulatedResults != null) ? error : TidalErrorCode.TIDAL_REQ_ERROR_FAILED;
                    }
                    int pageLength = (resultSet.getContributors() != null)? resultSet.getContributors().length : 0;
                    // Example: with 45 total items and pages of 20, 20 and 5, the offset moves to
                    // 20, 40 and 45, and the loop ends once it equals the total.
                    offset += pageLength;
                    if (accumulatedResults != null) {
                        accumulatedResults.setOffset(resultSet.getOffset());
                        accumulatedResults.setContributors((Contributor[]) ArrayUtils.addAll(accumulatedResults.getContributors(), resultSet.getContributors()));
                    } else {
                        accumulatedResults = resultSet;
                    }
                    // A page that adds no contributors ends loading, as the offset would not move.
                    if (pageLength == 0) {
                        break;
                    }
                } while (offset != accumulatedResults.getTotalNumberOfItems());
            } catch (TidalException e) {
                // A thrown TidalException replaces SUCCESS with its error code, so any pages
                // already loaded are not broadcast.
                error = e.getErrorEnum();
            }

            return error;
        }

        @Override
        protected void onPostExecute(TidalErrorCode errorCode) {
            // Runs on the UI thread after the background work finishes and reports the outcome
            // through a broadcast.
            broadcastResult(errorCode);
        }

        protected void broadcastResult(TidalErrorCode errorCode) {
            if(errorCode == TidalErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.putExtra("ResultSet", accumulatedResults);
                intent.setAction(getSuccessAction());
                // NoMoreData is always true because the task has already fetched every page it
                // could before broadcasting.
                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(getFailureAction());
                // The failure intent carries the error code under error_code and no result set.
                intent.putExtra("error_code", errorCode);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

}
