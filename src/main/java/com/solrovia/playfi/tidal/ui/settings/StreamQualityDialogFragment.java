/*
 * Shows a list dialog of Wi-Fi stream quality choices and reports the tapped one to its target
 * fragment. getItems offers Normal and High, plus HiFi when the service's highest quality is
 * HI_RES or LOSSLESS. A tap maps the row position to an AudioQuality value, calls the target's
 * onActivityResult with RESULT_OK, and then dismisses the dialog.
 */
package com.solrovia.playfi.tidal.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.solrovia.playfi.sdk.tidal.AudioQuality;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.solrovia.playfi.widget.SearchableListFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class StreamQualityDialogFragment extends SearchableListFragment {
    /* --- Instance Variables --- */
    private TidalService mTidal;


    /* --- Framework Callbacks --- */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mTidal = TidalService.getInstance();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a plain AppCompatDialog in the style returned by getThemeResId.
        return new AppCompatDialog(getActivity(), getThemeResId());
    }


    /* --- SearchableListFragment --- */
    @Override
    protected String getLogTag() {
        return "TidalSettingsDialogFragment";
    }

    @Override
    protected int getThemeResId() {
        return R.style.Tidal_AlertDialogStyle;
    }

    @Override
    protected CharSequence getDialogTitle() {
        return getResources().getString(R.string.Tidal_Logout_wifi_stream);
    }

    @Override
    protected View getEmptyView(LayoutInflater inflater) {
        // An empty View, so an empty list shows nothing.
        return new View(inflater.getContext());
    }

    @Override
    protected final int getItemsPerPage() {
        return -1;
    }

    @Override
    protected final int getPageSize() {
        return 0;
    }

    @Override
    protected final Object getResultState() {
        return new Object();
    }

    /**
     * There is no background load because the rows come straight from getItems, so the load
     * hooks return fixed or empty values.
     */
    @Override
    protected final PriorityAsyncTask createTask(int widgetId, int index) {
        return null;
    }

    @Override
    protected final void handleResult(Intent intent) {
    }

    @Override
    protected final int getResultCount(Intent intent) {
        return 0;
    }

    @Override
    protected final String getSuccessAction() {
        // Fixed success and failure action names; nothing in this class broadcasts them.
        return "com.solrovia.widget.dummy_success";
    }

    @Override
    protected final String getFailureAction() {
        return "com.solrovia.widget.dummy_fail";
    }

    @Override
    protected void saveResults(Bundle extras, String localAction) {
    }

    @Override
    protected void restoreResults(Bundle extras, String localAction) {
    }

    /**
     * Builds the rows afresh on each call from the service's highest sound quality. searchState is
     * not read.
     */
    @Override
    protected List<ListItemData> getItems(Object searchState) {
        List<ListItemData> items = new ArrayList<>();

        // Only these two highest qualities add the HiFi row; for any other value the list stops at
        // High. The row order Normal, High, HiFi must match the first three constants of
        // StreamQualityPosition.
        if (mTidal.getHighestSoundQuality().ordinal() == AudioQuality.HI_RES.ordinal() || mTidal.getHighestSoundQuality().ordinal() == AudioQuality.LOSSLESS.ordinal()) {
            ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            item.setTitle(getResources().getString(R.string.Tidal_Wifi_Streaming_Quality_Normal));
            items.add(item);

            item = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            item.setTitle(getResources().getString(R.string.Tidal_Wifi_Streaming_Quality_High));
            items.add(item);

            item = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            item.setTitle(getResources().getString(R.string.Tidal_Wifi_Streaming_Quality_HiFi));
            items.add(item);

        } else {
            ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            item.setTitle(getResources().getString(R.string.Tidal_Wifi_Streaming_Quality_Normal));
            items.add(item);

            item = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            item.setTitle(getResources().getString(R.string.Tidal_Wifi_Streaming_Quality_High));
            items.add(item);
        }

        return items;
    }

    @Override
    protected void onListItemClicked(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        // Example: tapping row 2 maps to the HiFi constant, puts LOSSLESS's value under
        // wifi_stream_quality, and calls the target with request code 2 and RESULT_OK.
        Intent data = new Intent();
        switch (StreamQualityPosition.fromPosition(position)) {
            case TIDAL_WIFI_STREAM_QUALITY_NORMAL_POSITION:
                data.putExtra("wifi_stream_quality", AudioQuality.LOW.getValue());
                // getTargetFragment() must have been set when the dialog was shown; otherwise this
                // throws NullPointerException.
                getTargetFragment().onActivityResult(StreamQualityPosition.TIDAL_WIFI_STREAM_QUALITY_NORMAL_POSITION.ordinal(), Activity.RESULT_OK, data);
                break;
            case TIDAL_WIFI_STREAM_QUALITY_HIGH_POSITION:
                data.putExtra("wifi_stream_quality", AudioQuality.HIGH.getValue());
                getTargetFragment().onActivityResult(StreamQualityPosition.TIDAL_WIFI_STREAM_QUALITY_HIGH_POSITION.ordinal(), Activity.RESULT_OK, data);
                break;
            case TIDAL_WIFI_STREAM_QUALITY_HIFI_POSITION:
                data.putExtra("wifi_stream_quality", AudioQuality.LOSSLESS.getValue());
                getTargetFragment().onActivityResult(StreamQualityPosition.TIDAL_WIFI_STREAM_QUALITY_HIFI_POSITION.ordinal(), Activity.RESULT_OK, data);
                break;
            // No row is built at position 3, so this case is reached only if getItems adds a
            // fourth row.
            case TIDAL_WIFI_STREAM_QUALITY_MASTER_POSITION:
                data.putExtra("wifi_stream_quality", AudioQuality.HI_RES.getValue());
                getTargetFragment().onActivityResult(StreamQualityPosition.TIDAL_WIFI_STREAM_QUALITY_MASTER_POSITION.ordinal(), Activity.RESULT_OK, data);
                break;
        }
        // Runs after the switch for every valid position, closing the dialog once the result has
        // been delivered.
        dismiss();
    }


    /* --- Inner Classes --- */
    enum StreamQualityPosition {
        TIDAL_WIFI_STREAM_QUALITY_NORMAL_POSITION,
        TIDAL_WIFI_STREAM_QUALITY_HIGH_POSITION,
        TIDAL_WIFI_STREAM_QUALITY_HIFI_POSITION,
        TIDAL_WIFI_STREAM_QUALITY_MASTER_POSITION;

        static StreamQualityPosition fromPosition(int position) {
            // Positions 0 to 3 map in declaration order; any other position throws
            // ArrayIndexOutOfBoundsException.
            return values()[position];
        }
    }
}
