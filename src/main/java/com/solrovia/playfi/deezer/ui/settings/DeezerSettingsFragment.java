/*
 * Shows a two-row settings list for the Deezer session: the signed-in user name first, then a
 * sign-out row. Picking the sign-out row does not sign out here; it broadcasts an alert-dialog
 * request tagged with the logout task, and whatever receives that action acts on it. The service
 * reference set in onAttach is read both when the rows are built and when the dialog message is
 * formatted, so attachment has to come first.
 */
package com.solrovia.playfi.deezer.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.solrovia.playfi.deezer.ui.AlertDialogFragment;
import com.solrovia.playfi.sdk.deezer.DeezerService;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class DeezerSettingsFragment extends DummyTaskListFragment {

    private DeezerService deezerManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        deezerManager = DeezerService.getInstance();
    }

    @Override
    protected List<ListItemData> getThemeResId() {
        // Row order matters, because onItemSelected matches on list position: index 0 is the user
        // name and index 1 is the sign-out row.
        List<ListItemData> listItems = new ArrayList<ListItemData>();
        ListItemData listItem1 = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        listItem1.setTitle(deezerManager.getUserName());
        listItems.add(listItem1);
        ListItemData listItem2 = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        listItem2.setTitle(getString(R.string.Deezer_Sign_Out));
        listItems.add(listItem2);
        return listItems;
    }

    @Override
    protected void onItemSelected(AdapterView<?> adapterView, View view, int position, long rowId, ListItemData listItem) {
        switch (position) {
            // Only position 1 reacts, so tapping the user-name row at position 0 does nothing.
            case 1: // Deezer Sign Out
                showSignOutDialog();
                break;
        }
    }

    private void showSignOutDialog() {
        Intent intent = new Intent();
        intent.putExtra("alert_dialog_title", getResources().getString(R.string.Deezer_Sign_Out));
        // The current user name is put into the placeholder of the localized sign-out message, so
        // the dialog names the account being signed out.
        intent.putExtra("alert_dialog_message", String.format(getString(R.string.Deezer_Sign_Out_message), deezerManager.getUserName()));
        intent.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.OK).toUpperCase());
        intent.putExtra("alert_dialog_negative_button_text", getResources().getString(R.string.Cancel));
        intent.putExtra("alert_dialog_task_enum", AlertDialogFragment.AlertTask.LOGOUT);
        // The receiver for this action string builds the dialog from the extras above, so the keys
        // and the action must match what it reads.
        intent.setAction("com.solrovia.playfi.deezer.launch_alert_dialog");
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Settings);
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Deezer;
    }

    @Override
    protected String getLogTag() {
        return "DeezerSettingsFragment";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

}
