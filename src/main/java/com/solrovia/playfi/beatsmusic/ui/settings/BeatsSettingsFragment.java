/*
 * Shows a one-row settings list for the Beats music account, whose only action is a logout
 * confirmation dialog. Loading goes through the base class: createTask returns a SettingsLoadTask,
 * which fetches stream settings off the main thread and broadcasts either a success action
 * carrying the result under "ResultSet" or a failure action carrying an error code. readItemCount
 * reads that same extra into the settings field, and buildItems turns a settings object into the
 * logout row. The settings object and whether the logout dialog is open are saved to and restored
 * from a Bundle, so the dialog is shown again after recreation. Confirming logout only sends a
 * log-out broadcast.
 */
package com.solrovia.playfi.beatsmusic.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.beatsmusic.ui.search.CollapseSearchFragmentOne;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMusicManager;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.sdk.beatsmusic.BeatsSettingsResult;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class BeatsSettingsFragment extends CollapseSearchFragmentOne {

    private final int  loaderId                 = 0;
    /**
     * Last loaded settings, written by readItemCount and restoreResultSet and read by refreshTabs
     * and saveResultSet; null until a result has arrived.
     */
    private BeatsSettingsResult settings;
    private BeatsMusicManager settingsManager;
    /**
     * Non-null only while the logout dialog is showing: every button and back-key path sets it
     * back to null, and saveResultSet records its non-null state to reopen the dialog later.
     */
    private AlertDialog        logoutDialog;

    @Override
    protected String getLogTag() {
        return "BeatsSettingsFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_Settings;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getThemedContext().getResources().getString(R.string.Settings);
    }

    @Override
    protected List<ListItemData> buildItems(Object objSettings) {
        List<ListItemData> result = new ArrayList<ListItemData>();
        // The cast assumes the base class passes a BeatsSettingsResult, such as the object
        // refreshTabs returns.
        BeatsSettingsResult settings = (BeatsSettingsResult) objSettings;

        ListItemData logout = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        logout.setTitle(getResources().getString(R.string.Logout));
        logout.setLabel(settings.getAccountName());
        // The account name is both the label and the payload, so onItemSelected can hand it
        // straight to showLogoutDialog.
        logout.setPayload(settings.getAccountName());
        result.add(logout);
        return result;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view,
                                  int position, long id, ListItemData data) {
        // Position 0 is the logout row, the only row buildItems adds; any other position shows a
        // toast instead.
        switch (position) {
            case 0:
                // When isSolroviaOverride is true, tapping the row does nothing.
                if (!ApplicationSingleton.isSolroviaOverride()) {
                    showLogoutDialog((String) data.getPayload());
                }
                break;
            default:
                Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View empty = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) empty).setText(R.string.Beats_No_Settings);
        return empty;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return R.string.Beats_No_More_Data;
    }

    @Override
    protected int getPagerAdapter() {
       return 1;
    }

    @Override
    protected Object refreshTabs() {
        return settings;
    }

    @Override
    protected void handleResultIntent(Intent data) {
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int readItemCount(Intent intent) {
        settings = (BeatsSettingsResult) intent.getSerializableExtra("ResultSet");
        // One row when a settings object arrived and none otherwise, so a missing "ResultSet"
        // extra gives 0.
        return (settings != null? 1: 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        settingsManager = BeatsMusicManager.getInstance();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Dismissing here keeps the dialog from outliving the activity window, and clearing the
        // field records that no dialog is open.
        if (logoutDialog != null) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }
    }

    @Override
    protected void saveResultSet(Bundle bundle, String key) {
        bundle.putSerializable(key, settings);
        // Stored under "LogoutDialog" so restoreResultSet knows whether to show the dialog again.
        bundle.putBoolean("LogoutDialog", logoutDialog != null);
    }

    @Override
    protected void restoreResultSet(Bundle bundle, String key) {
        settings = (BeatsSettingsResult) bundle.getSerializable(key);
        if (bundle.getBoolean("LogoutDialog")) {
            //Show the dialog again on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showLogoutDialog(settings.getAccountName());
                }
            });
        }
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.beatsmusic.settings_load_success";
    }

    /**
     * Supplies the failure broadcast action that SettingsLoadTask sends on error, paired with
     * getMoreDataAction for success.
     */
    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.beatsmusic.settings_load_fail";
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int requestID, int page) {
        // requestID and page are ignored, and each call builds a new task.
        return new SettingsLoadTask();
    }

    private void showLogoutDialog(final String accountName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the default back handling is off; the key listener below handles back
        // itself so that logoutDialog is also cleared.
        builder.setCancelable(false);
        //noinspection Convert2Lambda
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Search is swallowed, back dismisses and clears the field, and returning false
                // for any other key leaves it to default handling.
                boolean consumed = false;
                switch (keyCode) {
                    //swallow the search key
                    case KeyEvent.KEYCODE_SEARCH:   consumed = true; break;
                    case KeyEvent.KEYCODE_BACK:
                        dialog.dismiss();
                        logoutDialog = null;
                        consumed = true;
                        break;
                    default: break;
                }
                return consumed;
            }
        });
        builder.setTitle(R.string.Logout);
        // The message is the warning text, a space, the account name and a period.
        builder.setMessage(getResources().getString(R.string.Beats_Logout_Warning_Message) +
                           " " + accountName + ".");

        //noinspection Convert2Lambda
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent logout = new Intent();
                logout.setAction("com.solrovia.playfi.beatsmusic.log_out");
                getBroadcastManager().sendBroadcast(logout);
                logoutDialog = null;
            }
        });
        //noinspection Convert2Lambda
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
               logoutDialog = null;
            }
        });
        // The field is assigned before show so that the listeners and saveResultSet see the live
        // dialog.
        logoutDialog = builder.create();
        logoutDialog.show();
    }

    /**
     * Loads settings on a background thread; the fetched object is kept in a field because
     * doInBackground returns only the status.
     */
    private class SettingsLoadTask extends DefaultPriorityAsyncTask<Void, Void, BeatsResult> {

        private BeatsSettingsResult result;
        @Override
        protected BeatsResult doInBackground(Void... params) {
            // Starts as SUCCESS; a BeatsException replaces it with the exception's result and
            // leaves the result field unset.
            BeatsResult status = BeatsResult.SUCCESS;

            try {
                result = settingsManager.getStreamSettings();
            } catch(BeatsException e) {
                status = e.getResult();
            }
            return status;
        }

        @Override
        protected void onPostExecute(BeatsResult status) {
            if (status == BeatsResult.SUCCESS) {
                Intent refresh = new Intent();
                refresh.setAction(getMoreDataAction());
                refresh.putExtra("ResultSet", result);
                // Marked as having no more data because all settings come in one load.
                refresh.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(refresh);
            } else {
                Intent fail = new Intent();
                fail.setAction(shouldShowActionBar());
                // The failing status enum goes under "error_code" for the failure receiver.
                fail.putExtra("error_code", status);
                getBroadcastManager().sendBroadcast(fail);
            }
        }
    }
}
