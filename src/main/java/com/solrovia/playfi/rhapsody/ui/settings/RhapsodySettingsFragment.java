/*
 * Shows a settings list built from the signed-in user's details. createTask runs
 * SettingsUserDetailsTask, which fetches the details through the service taken in onAttach and
 * broadcasts either the details or an error code. readItemCount keeps the details, and buildItems
 * turns them into three rows: sign out (labelled with the email), privacy policy, and terms.
 * Tapping the first row opens a confirmation dialog that broadcasts a log-out action, and tapping
 * the other two opens URLs. Whether that dialog is open is saved with the details and reopened
 * after restore, and onDetach dismisses it.
 */
package com.solrovia.playfi.rhapsody.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.rhapsody.ui.search.RhapsodySearchOptionsBase;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyUserDetials;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class RhapsodySettingsFragment extends RhapsodySearchOptionsBase {

    /**
     * Set from the success broadcast in readItemCount or from a restored bundle, and null until
     * one of these happens.
     */
    private RhapsodyUserDetials userDetails;

    /**
     * Taken on each attach and read by the background task and by the policy and terms rows.
     */
    private RhapsodyService accountManager;

    /**
     * Non-null only while the logout dialog is showing. Every close path sets it back to null,
     * which is what saveResultSet relies on to record whether the dialog should reopen.
     */
    private AlertDialog logoutDialog;

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody;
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
    protected View createEmptyView(LayoutInflater inflater) {
        TextView tv = (TextView) inflater.inflate(R.layout.generic_emptyview_text, null, false);
        tv.setText(R.string.Beats_No_Settings);
        return tv;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    @Override
    protected int getPagerAdapter() {
        // One request loads everything; the task ignores the page arguments.
        return 1;
    }

    @Override
    protected Object refreshTabs() {
        return userDetails;
    }

    @Override
    protected void handleResultIntent(final Intent intent) {
        // Reads the error_code extra put by the task's failure branch.
        RhapsodyManager.showErrorToast(getThemedContext(),
                (RhapsodyErrorCode) intent.getSerializableExtra("error_code"));
    }

    @Override
    protected int readItemCount(final Intent intent) {
        userDetails = (RhapsodyUserDetials) intent.getSerializableExtra("ResultSet");
        // The whole list comes from one details object, so the count is 1 when it is present and 0
        // otherwise.
        return userDetails != null ? 1 : 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        accountManager = RhapsodyService.getInstance();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the field after dismissing also keeps a later save from recording the dialog as
        // open.
        if (logoutDialog != null) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }
    }

    @Override
    protected void saveResultSet(final Bundle bundle, final String saveKey) {
        bundle.putSerializable(saveKey, userDetails);
        // Only a flag is saved, not the dialog, so restore rebuilds the dialog from the saved
        // email.
        bundle.putBoolean("LogoutDialog", logoutDialog != null);
    }

    @Override
    protected void restoreResultSet(final Bundle bundle, final String saveKey) {
        userDetails = (RhapsodyUserDetials) bundle.getSerializable(saveKey);
        boolean dialog = bundle.getBoolean("LogoutDialog");
        if (dialog) {
            // Posting to the main looper defers building the dialog until after the current
            // restore call returns, and keeps it on the UI thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            // reopen the logout dialog that was showing before the state was saved
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    showLogoutDialog(userDetails.getEmail());
                }
            };

            mainHandler.post(myRunnable);
        }
    }

    @Override
    protected String getLogTag() {
        return "RhapsodySettingsFragment";
    }

    @Override
    protected String getMoreDataAction() {
        return "com.solrovia.playfi.rhapsody.settings_load_success";
    }

    @Override
    protected String shouldShowActionBar() {
        return "com.solrovia.playfi.rhapsody.settings_load_fail";
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(int pageNumber, int numberOfCells) {
        // Page number and cell count are unused; each call fetches the full user details once.
        return new SettingsUserDetailsTask();
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View v, int position, long id, ListItemData item) {
        // Positions follow the add order in buildItems: 0 is sign out, 1 is privacy policy, 2 is
        // terms.
        switch (position) {
            case 0: // Logout
                // When isSolroviaOverride() is true, the sign-out row does nothing. The item label
                // holds the email set in buildItems.
                if (!ApplicationSingleton.isSolroviaOverride()) {
                    if (item != null) {
                        showLogoutDialog(item.getLabel());
                    }
                }
                break;
            case 1: // privacy policy
                ApplicationSingleton.getInstance();
                // The URL string from the service is parsed into a Uri and opened from the hosting
                // activity.
                ApplicationSingleton.openUri(getActivity(), Uri.parse(accountManager.getPrivacyPolicyUrl()));
                break;
            case 2: // terms and conditions
                ApplicationSingleton.getInstance();
                ApplicationSingleton.openUri(getActivity(), Uri.parse(accountManager.getTermsUrl()));
                break;
            default:
                // Any position outside the three built rows falls through to this toast.
                Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected List<ListItemData> buildItems(final Object resultSet) {
        // instanceof is false for null, so a null result set also throws here.
        if (!(resultSet instanceof RhapsodyUserDetials)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than RhapsodyUserDetials");
        }

        List<ListItemData> newListDataSet = new ArrayList<>();
        RhapsodyUserDetials userDetails = (RhapsodyUserDetials) resultSet;

        // The label set here is the email that onItemSelected later passes to showLogoutDialog.
        ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        item.setTitle(getResources().getString(R.string.Sign_Out));
        item.setLabel(userDetails.getEmail());
        newListDataSet.add(item);

        item = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        item.setTitle(getResources().getString(R.string.Rhapsody_Privacy_Policy));
        newListDataSet.add(item);

        item = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        item.setTitle(getResources().getString(R.string.Rhapsody_Terms_Conditions));
        newListDataSet.add(item);

        return newListDataSet;
    }

    private class SettingsUserDetailsTask extends DefaultPriorityAsyncTask {
        /**
         * Shadows the fragment's field. The outer field is filled only when readItemCount parses
         * the success broadcast.
         */
        private RhapsodyUserDetials userDetails;

        @Override
        protected void onPostExecute(Object result) {
            publishResult((RhapsodyErrorCode) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchUserDetails((Void[]) params);
        }

        protected RhapsodyErrorCode fetchUserDetails(final Void... values) {
            RhapsodyErrorCode failureError = RhapsodyErrorCode.SUCCESS;
            try {
                userDetails = accountManager.getUserDetails();
            } catch (final RhapsodyException e) {
                failureError = e.getErrorEnum();
            }
            return failureError;
        }

        protected void publishResult(final RhapsodyErrorCode result) {
            if (result == RhapsodyErrorCode.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", userDetails);
                // Always true, because the single response holds every row.
                intent.putExtra("NoMoreData", true);
                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                intent.putExtra("error_code", result);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    private void showLogoutDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Outside taps cannot close the dialog, so every close goes through a path below that
        // clears logoutDialog.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                switch (keyCode) {
                    // The search key is swallowed so it triggers nothing while the dialog is up.
                    case KeyEvent.KEYCODE_SEARCH: // no search on this one...
                        handled = true;
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        // Back closes the dialog by hand because it is not cancelable. Returning
                        // true stops the default back handling.
                        dialog.dismiss();
                        logoutDialog = null;
                        handled = true;
                        break;
                }
                return handled;
            }
        });

        builder.setTitle(R.string.Sign_Out);
        // The message is the warning text, a space, the passed email, and a full stop.
        builder.setMessage(getResources().getString(R.string.Rhapsody_Logout_Warning_Message) + " " + title + ".");
        builder.setPositiveButton(R.string.OK, new android.content.DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // Signing out is not done here; the log_out action is broadcast for a receiver
                // elsewhere to act on.
                intent.setAction("com.solrovia.playfi.rhapsody.log_out");
                getBroadcastManager().sendBroadcast(intent);
                logoutDialog = null;
            }
        });

        builder.setNegativeButton(R.string.Cancel, new android.content.DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                logoutDialog = null;
            }
        });

        // The field is assigned before show, so a state save while the dialog is visible records
        // it as open.
        logoutDialog = builder.create();
        logoutDialog.show();
    }
}
