/*
 * Shows the Tidal settings list. Row 0 is the Wi-Fi stream quality, labelled from the current
 * service setting; row 1 is a log-out row labelled with the stored username and present only when
 * one is saved. Tapping a row can broadcast a request to show the stream quality screen or a
 * log-out confirmation dialog. A chosen quality comes back through onActivityResult, which stores
 * it in the service and relabels row 0. The rows come from buildItems rather than a background
 * task, so createTask returns null and the other loading hooks return fixed or empty values.
 */
package com.solrovia.playfi.tidal.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.tidal.AudioQuality;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.tidal.ui.AlertDialogFragment;
import com.solrovia.playfi.tidal.ui.search.SearchPageFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends SearchPageFragment {
    /* --- Instance Variables --- */
    private TidalService mTidal;
    /**
     * The quality last shown in row 0, updated by buildItems and onActivityResult.
     */
    private AudioQuality mStreamQuality;
    /**
     * The stored username read in buildItems; null means there is no log-out row.
     */
    private String mUserName;


    /* --- SearchPageFragment --- */
    @Override
    protected String getLogTag() {
        return "TidalSettingsFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Tidal;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getThemedContext().getResources().getString(R.string.Settings);
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // Inflated with no parent, so layout params on the XML root are not applied.
        TextView emptyView = (TextView) inflater.inflate(R.layout.generic_emptyview_text, null, false);
        emptyView.setText(R.string.Beats_No_Settings);
        return emptyView;
    }

    @Override
    protected Drawable getCurrentItem() {
        TypedValue typedValue = new TypedValue();
        // Resolves ab_main_icon to a resource id and merges it with the small back arrow into one
        // drawable. onDestroyView later puts the plain arrow back.
        getThemedContext().getTheme().resolveAttribute(R.attr.ab_main_icon, typedValue, true);
        return ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, typedValue.resourceId);
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getPagerAdapter() {
        return 1;
    }

    @Override
    protected Object refreshTabs() {
        return new Object();
    }

    @Override
    protected void handleResultIntent(Intent intent) {
    }

    @Override
    protected int readItemCount(Intent intent) {
        return 0;
    }


    /* --- Framework Callbacks --- */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mTidal = TidalService.getInstance();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected void saveResultSet(Bundle extras, String localAction) {
        // This method is intentionally empty.
    }

    @Override
    protected void restoreResultSet(Bundle extras, String localAction) {
        // This method is intentionally empty.
    }

    private void showLogoutDialog(String title) {
        // Logout Confirmation Dialog.
        final Intent launchAlertDialog = new Intent();
        // Create the parameters needed to launch the AlertDialogFragment.
        launchAlertDialog.putExtra("alert_dialog_title", getResources().getString(R.string.Sign_Out));
        // The message ends with the given username followed by a question mark.
        launchAlertDialog.putExtra("alert_dialog_message", getResources().getString(R.string.Tidal_Logout_Warning_Message) + " " + title + "?");
        // toUpperCase() without arguments uses the default locale.
        launchAlertDialog.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.Sign_Out).toUpperCase());
        launchAlertDialog.putExtra("alert_dialog_negative_button_text", getResources().getString(R.string.Cancel));
        launchAlertDialog.putExtra("alert_dialog_taskenum", AlertDialogFragment.AlertType.LOGOUT);
        // Setup the intent with the appropriate action string and send it.
        launchAlertDialog.setAction("com.solrovia.playfi.tidal.launch_alert_dialog_intent_action");
        // Nothing is shown here directly; the dialog appears only if a receiver handles this
        // action.
        getBroadcastManager().sendBroadcast(launchAlertDialog);
    }


    /* --- SearchPageFragment --- */
    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.tidal.settings_dummy_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.tidal.settings_dummy_fail";
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int widgetId, int index) {
        return null;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        // Dismiss the stream quality dialog first if it is showing.
        if (getFragmentManager().findFragmentByTag("SettingsStreamQualityDialogFragment") != null) {
            ((DialogFragment) getFragmentManager().findFragmentByTag("SettingsStreamQualityDialogFragment")).dismiss();
        }

        // Positions map by ordinal, with 0 for stream quality and 1 for log out. This only holds
        // while buildItems adds rows in that order. Without a stored username only row 0 exists.
        switch (SettingsPosition.fromPosition(position)) {
            case TIDAL_WIFI_STREAM_QUALITY_POSITION:
                // The comparison uses enum declaration order. The broadcast goes out only when the
                // highest available quality is declared before LOW; otherwise the tap does
                // nothing.
                if (mTidal.getHighestSoundQuality().ordinal() < AudioQuality.LOW.ordinal()) {
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.solrovia.playfi.tidal.show_wifi_streaming_fragment");
                    getBroadcastManager().sendBroadcast(localIntent);
                }
                break;
            case TIDAL_LOG_OUT_POSITION:
                // The log-out row does nothing when the override flag checked here is set or when
                // no item is given. The item's label holds the username.
                if (!ApplicationSingleton.isSolroviaOverride() && item != null) {
                    showLogoutDialog(item.getLabel());
                }
                break;
        }
    }

    @Override
    protected List<ListItemData> buildItems(Object state) {
        List<ListItemData> items = new ArrayList<>();

        // Handle Streaming Quality
        ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        item.setTitle(getResources().getString(R.string.Tidal_Logout_wifi_stream));
        // Reads the current quality on every build, so a rebuild picks up changes made in the
        // service.
        mStreamQuality = mTidal.getSoundQuality();
        item.setLabel(getStreamQualityLabel(mStreamQuality));
        items.add(item);

        // Handle Log Out
        mUserName = PreferenceStore.getInstance(getActivity().getApplicationContext()).getString("tidal_username", null);
        if (mUserName != null) {
            ListItemData usernameItem = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
            usernameItem.setTitle(getResources().getString(R.string.Tidal_Logout));
            // This label is what onItemSelected passes to showLogoutDialog.
            usernameItem.setLabel(String.valueOf(mUserName));
            items.add(usernameItem);
        }
        return items;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, such as a cancelled dialog, changes nothing. requestCode is not
        // read.
        if (resultCode == Activity.RESULT_OK) {
            // valueOf needs the extra to be the exact name of an AudioQuality constant. Any other
            // string throws IllegalArgumentException, and a missing extra throws
            // NullPointerException.
            mStreamQuality = AudioQuality.valueOf(data.getExtras().getString("wifi_stream_quality"));
            mTidal.setSoundQuality(mStreamQuality);
            // Row 0 is the stream quality row because buildItems adds it first. Its label is
            // updated in place and the adapter is then refreshed.
            ListItemData item = getItem(0);
            if (item != null) {
                item.setLabel(getStreamQualityLabel(mStreamQuality));
                refreshAdapter(true);
            }
        }
    }

    /**
     * Maps each quality to its display string, for example LOSSLESS to the HiFi string and HI_RES
     * to the Master string. Any other value, including null, gives an empty label.
     */
    private String getStreamQualityLabel(AudioQuality streamQuality) {
        String label = "";
        if (streamQuality == AudioQuality.HI_RES) {
            label = getString(R.string.Tidal_Wifi_Streaming_Quality_Master);
        }
        else if (streamQuality == AudioQuality.LOSSLESS) {
            label = getString(R.string.Tidal_Wifi_Streaming_Quality_HiFi);
        }
        else if (streamQuality == AudioQuality.HIGH) {
            label = getString(R.string.Tidal_Wifi_Streaming_Quality_High);
        }
        else if (streamQuality == AudioQuality.LOW) {
            label = getString(R.string.Tidal_Wifi_Streaming_Quality_Normal);
        }

        return label;
    }


    /* --- Inner Classes --- */
    enum SettingsPosition {
        TIDAL_WIFI_STREAM_QUALITY_POSITION,
        TIDAL_LOG_OUT_POSITION;

        /**
         * Any position outside 0 and 1 throws ArrayIndexOutOfBoundsException.
         */
        static SettingsPosition fromPosition(int position) {
            return values()[position];
        }
    }

    @Override
    public void onDestroyView() {
        // When leaving, puts the plain back arrow onto the support action bar in place of the
        // combined icon. Other activity types are left alone.
        final FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            assert actionBar != null;
            actionBar.setHomeAsUpIndicator(R.drawable.generic_noskin_ic_arrow_back);
        }
        super.onDestroyView();
    }
}
