/*
 * Shows Beats Music recommendations, reusing HighlightsFragment's list building, page merging, row
 * selection and state saving while replacing the loader, texts, theme and broadcast actions.
 * Unlike the parent, createTask builds a LoadJustForYouTask for every offset, so results are
 * paged. Each task calls search with the time zone offset computed in onAttach plus its own offset
 * and limit. It then broadcasts success or failure the same way the highlights task does.
 */
package com.solrovia.playfi.beatsmusic.ui.justforyou;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.beatsmusic.ui.highlights.HighlightsFragment;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsItem;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.sdk.beatsmusic.BeatsSearchResult;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class JustForYouFragment extends HighlightsFragment {

    /**
     * Separate from the parent's private PAGE_SIZE; getPagerAdapter here returns this one.
     */
    private static int PAGE_SIZE = 20;

    private String timezoneOffset;

    @Override
    protected String getLogTag() {
        return "BeatsJustForYouFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_JustForYou;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView emptyView = ( (TextView) view );
        emptyView.setText( R.string.Beats_No_Recommendations );
        return view;
    }

    @Override
    protected int getPagerAdapter() {
        
        return PAGE_SIZE;
        
    }
    
    @Override
    public void onAttach(Context context) {
        AppLog.log(logTag , "onAttach this ["+this+"]");
        // super.onAttach sets beatsManager, which the task later calls.
        super.onAttach(context);
        
        // get the time zone offset
        TimeZone timezone = TimeZone.getTimeZone( "GMT" );
        Calendar timezoneCalendar = Calendar.getInstance( timezone, Locale.getDefault() );
        Date timezoneDate = timezoneCalendar.getTime();
        // SimpleDateFormat formats in the device's default zone, not the GMT calendar's, so the
        // string is the local offset in RFC 822 form such as -0800 or +0530; the GMT calendar only
        // supplies the current instant.
        DateFormat timezoneFormatter = new SimpleDateFormat( "Z" );
        String timezoneString = timezoneFormatter.format( timezoneDate );
        
        timezoneOffset = timezoneString;
    }

    @Override
    protected CharSequence getTitle() {
        
        return getResources().getString(R.string.Beats_Just_For_You);
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int offset, int limit) {

        // Every offset gets a task, so later pages load, unlike HighlightsFragment, which stops
        // after offset 0.
        return new LoadJustForYouTask(offset, limit);
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.beatsmusic.justforyou_fail";
    }

    @Override
    protected String getMoreDataAction() {
        
        return "com.solrovia.playfi.beatsmusic.justforyou_success";
    }

    /**
     * Task that loads one page of recommendations.
     */
    private class LoadJustForYouTask extends DefaultPriorityAsyncTask {
        
        private BeatsSearchResult result;
        /**
         * Fixed at construction, so each task fetches exactly one page.
         */
        private int offset;
        private int limit;


        @Override
        protected void onPostExecute(Object result) {
            this.onResult((BeatsResult) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        LoadJustForYouTask (int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        protected BeatsResult loadInBackground(Void... params) {
            BeatsResult returnCode = BeatsResult.SUCCESS;
            try {
                // Uses the timezoneOffset computed in onAttach.
                result = beatsManager.search(timezoneOffset,offset, limit);
            } catch (BeatsException e) {
                returnCode= e.getResult();
            }
            return returnCode;
        }


        /**
         * Broadcast the success action with the result set if the query succeeded,
         * otherwise the failure action with the error code.
         * @param result
         *            Return code from the SDK
         */

        protected void onResult(BeatsResult result) {
            if (result == BeatsResult.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", this.result);
                boolean noMoreData = false;
                BeatsItem[] items = this.result.getItems();
                // Same end test as the highlights task: offset 40 with 5 items and total 45 sets
                // NoMoreData.
                if ((items != null ? items.length : 0) + this.result.getOffset() == this.result.getTotal()) {
                    noMoreData = true;
                }
                intent.putExtra("NoMoreData", noMoreData);
                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }
}
