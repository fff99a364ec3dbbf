/*
 * Shows the controller's speaker groups as a list and rebuilds that list whenever GroupHandler
 * receives a message from the PollingThread started in onResume, which is given the handler and
 * 1000L. Creating, renaming and editing a group are requested through local broadcasts, and the
 * receivers decide what to show. Deleting goes through a confirmation dialog and then loader 2002
 * (GroupDeleteLoader), with a please-wait spinner shown until it finishes, after which the list is
 * rebuilt. The groups, the pending delete, the loader flag and which dialog was showing are saved
 * and restored, so a delete in progress is started again after recreation.
 */
package com.solrovia.playfi.speaker.ui.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PollingThread;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiGroup;
import com.solrovia.playfi.speaker.SpeakerIconResolver;
import com.solrovia.playfi.speaker.ui.group.loader.GroupDeleteLoader;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for the speaker groups.
 */

public class GroupsFragment extends DummyTaskListFragment {

    /**
     * Controller singleton, taken in onAttach; the source of both the group list and the Wi-Fi
     * state checked by the floating button.
     */
    private PlayFiController mController;

    /**
     * Groups from the latest rebuild or restore; its size drives the 20-group limit and it is
     * written into saved state.
     */
    private ArrayList<PlayFiGroup> mGroups;
    /**
     * Non-null only between onResume and onPause, so at most one polling thread runs for this
     * fragment.
     */
    private PollingThread mPollingThread;
    private GroupHandler mHandler;
    /**
     * The three dialogs are kept in fields so that onDestroy can dismiss them and saveResultSet
     * can record which one is showing.
     */
    private ProgressDialog mPleaseWaitDialog;
    private AlertDialog mMaximumGroupsDialog;
    private AlertDialog mDeleteGroupDialog;
    /**
     * Group picked for deletion; set by showDeleteConfirmation and deleteGroup and saved, so both
     * the confirm button and a restore act on it.
     */
    private PlayFiGroup mGroupToDelete;
    /**
     * True from deleteGroup until onLoadFinished; if it was saved as true and a group is pending,
     * restore runs the delete again.
     */
    private boolean mLoaderInitialized;

    @Override
    protected String getLogTag() {
        return "PlayFiGroupsFragment";
    }

    @Override
    public void onAttach(Context context) {
        AppLog.i("PlayFiGroupsFragment", "onAttach this [" + this + "]");
        super.onAttach(context);

        mController = PlayFiController.getInstance();
        // Made here, before onResume, because the polling thread started there needs this handler
        // to deliver its messages.
        mHandler = new GroupHandler(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected final boolean isFloatingButtonVisible() {
        return true;
    }

    @Override
    protected void onFloatingButtonClicked(View view) {
        // Wi-Fi is checked first; with it off, only a toast is shown and no broadcast is sent.
        if (!mController.isWifiEnabled()) {
            Activity activity = getActivity();
            if (activity != null) {
                // It is possible for the Activity to become null (the user may leave the app)
                // between when the onClick method is called and when we make this check.
                Toast.makeText(activity.getApplicationContext(), R.string.WiFi_is_Off, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Open the PlayFi Group creator name fragment.
            if (mGroups != null && mGroups.size() >= 20) {
                // Restricting the number of groups, so show a dialog.
                showMaximumGroupsDialog();
            } else {
                // Same action as rename in onPopupMenuItemClick, but the group extra is null,
                // which tells a create request apart from a rename. With 20 or more groups listed
                // the limit dialog is shown instead; with 19 this path runs.
                Intent newFragmentIntent = new Intent();
                newFragmentIntent.setAction("com.solrovia.playfi.speaker.playfi_group_name_fragment");
                newFragmentIntent.putExtra("com.solrovia.playfi.speaker.playfi_group_rename_serializable_arg", (PlayFiGroup)null);
                getBroadcastManager().sendBroadcast(newFragmentIntent);
            }
        }
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.createContentView(context, container, savedInstanceState);

        // mutate() gives this drawable its own state, so the tint doesn't carry over to other
        // users of the same resource.
        Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(getThemedContext(), R.drawable.generic_ic_action_add_speaker_group).mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(getThemedContext(), R.color.modular_fab_icon_color));
        setFloatingButtonImage(icon);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt at once on resume rather than waiting for the first polling message.
        setItems(getThemeResId());

        if (mPollingThread == null) {
            // Created only when none exists, so a second onResume without an onPause doesn't start
            // a duplicate thread.
            mPollingThread = new PollingThread(mHandler, 1000L, "MainPollingThread");
            mPollingThread.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mPollingThread != null) {
            mPollingThread.stopPolling();
            // Cleared after stopping so that the next onResume starts a fresh thread.
            mPollingThread = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dialogs still showing are dismissed here so that none stays attached to a window after
        // the fragment is gone.
        if (mPleaseWaitDialog != null) {
            mPleaseWaitDialog.dismiss();
            mPleaseWaitDialog = null;
        }

        if (mMaximumGroupsDialog != null) {
            mMaximumGroupsDialog.dismiss();
            mMaximumGroupsDialog = null;
        }

        if (mDeleteGroupDialog != null) {
            mDeleteGroupDialog.dismiss();
            mDeleteGroupDialog = null;
        }
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Speaker_Groups);
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        // Back arrow and groups icon are merged into one drawable, then tinted with the menu icon
        // colour below.
        Drawable roundBg = ApplicationSingleton.getInstance().combineImages(getResources(),
                R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.ic_settings_speaker_groups);

        // Style the icon.
        Drawable icon = DrawableCompat.wrap(roundBg.mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(getActivity(), R.color.modular_menu_icon_color));

        return icon;
    }

    @Override
    protected List<ListItemData> getThemeResId() {
        List<ListItemData> data = new ArrayList<>();

        // Build the list of groups.
        mGroups = (ArrayList<PlayFiGroup>)mController.getGroups();
        // Position among the groups; it selects the icon colour in getGroupIcon.
        int playfiIndex = 0;
        for (PlayFiGroup o : mGroups) {

            ListItemData item = new ListItemData(ListItemType.LIST_ITEM_ICON_NUMBER_TEXT_SUBTEXT_CONTEXT_MENU);
            item.setTitle(o.getName());

            // Add the names of the devices.
            String devices = "";
            // Device names are joined with ", ", so devices A, B and C give "A, B, C"; a group
            // with no devices gets an empty label.
            List<Device> groupDevices = o.getDevices();
            if (groupDevices.size() > 0) {
                devices = devices.concat(groupDevices.get(0).getName());
                for (int i = 1, max = groupDevices.size(); i < max; i++) {
                    devices = devices.concat(", " + groupDevices.get(i).getName());
                }
            }
            item.setLabel(devices);
            item.setIcon(getGroupIcon(playfiIndex));
            // Badge is the number of devices in the group, the same list used for the label.
            item.setBadge(String.valueOf(o.getDevices().size()));
            // Attaches the rename/delete menu resource whose item ids onPopupMenuItemClick
            // handles.
            item.setColumns(R.menu.playlist_rename_menu);
            // The group is stored as the payload so the popup and selection handlers can get it
            // back from the touched row.
            item.setPayload(o);
            data.add(item);
            playfiIndex++;
        }

        // Add a disabled, empty row after the groups.
        if (mGroups.size() > 0) {
            // Trailing spacer row, added only when at least one group exists; its null payload
            // makes both click handlers ignore it.
            ListItemData empty = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            empty.setTitle("");
            empty.setEnabled(false); // disable this row.
            empty.setPayload(null);
            data.add(empty);
        }
        return data;
    }

    private Drawable getGroupIcon(int index) {
        // Cycle through the icon colors by position.
        Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(getThemedContext(), R.drawable.modular_icon_speaker_group).mutate());
        // Index wraps around the colour list; with 5 colours, index 7 uses colour 2.
        int i = index % SpeakerIconResolver.iconColors.size();
        DrawableCompat.setTint(icon, ContextCompat.getColor(getThemedContext(), SpeakerIconResolver.iconColors.get(i).intValue()));
        return icon;
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popup, MenuItem menuItem, ListItemData touchedItem, int flags) {
        // A null payload (the spacer row) falls through to return false, as does any other menu
        // id.
        PlayFiGroup group = (PlayFiGroup)touchedItem.getPayload();
        if (group != null) {
            switch (menuItem.getItemId()) {
                case R.id.playlist_rename:
                    Intent renameFragmentIntent = new Intent();
                    renameFragmentIntent.setAction("com.solrovia.playfi.speaker.playfi_group_name_fragment");
                    // Same action as create, but carrying the group marks the request as a rename.
                    renameFragmentIntent.putExtra("com.solrovia.playfi.speaker.playfi_group_rename_serializable_arg", group);
                    getBroadcastManager().sendBroadcast(renameFragmentIntent);
                    return true;
                case R.id.playlist_delete:
                    showDeleteConfirmation(group);
                    return true;
            }
        }
        return false;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData touchedItem) {
        // The row title, which is the group's name, is sent along with the group itself.
        String currentSpeaker = touchedItem.getTitle().toString();
        PlayFiGroup group = (PlayFiGroup)touchedItem.getPayload();

        if (group != null) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.speaker.playfi_group_select_device_fragment");
            intent.putExtra("com.solrovia.playfi.speaker.playfi_group_name_string_arg", currentSpeaker);
            // The receiver of this action gets both the name and the group to edit the group's
            // devices.
            intent.putExtra("com.solrovia.playfi.speaker.playfi_group_edit_serializable_arg", group);
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        TextView emptyText = (TextView)emptyView;
        emptyText.setText(R.string.Create_PlayFi_Group_Button_Below);
        return emptyView;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Brandable_Groups;
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String key) {
        // Dialog flags are written only for dialogs that were created; restore reads missing flags
        // as false.
        savedInstanceState.putSerializable(key, mGroups);
        savedInstanceState.putSerializable("group_to_delete", mGroupToDelete);
        savedInstanceState.putBoolean("loader_initialized", mLoaderInitialized);
        if (mPleaseWaitDialog != null) {
            savedInstanceState.putBoolean("please_wait_dialog", mPleaseWaitDialog.isShowing());
        }
        if (mMaximumGroupsDialog != null) {
            savedInstanceState.putBoolean("maximum_groups_dialog", mMaximumGroupsDialog.isShowing());
        }
        if (mDeleteGroupDialog != null) {
            savedInstanceState.putBoolean("delete_group_dialog", mDeleteGroupDialog.isShowing());
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        ArrayList<PlayFiGroup> newList = new ArrayList<>();
        Serializable stuff = savedInstanceState.getSerializable(key);
        // copyGroups keeps only PlayFiGroup elements; anything unexpected results in an empty
        // list.
        copyGroups(stuff, newList);
        mGroups = newList;

        mGroupToDelete = (PlayFiGroup)savedInstanceState.getSerializable("group_to_delete");
        mLoaderInitialized = savedInstanceState.getBoolean("loader_initialized");
        // A delete that was running when state was saved is issued again via deleteGroup, which
        // shows the spinner again.
        if (mLoaderInitialized && mGroupToDelete != null) {
            AppLog.i("PlayFiGroupsFragment", "onRestoreDataSet - DELETE for " + mGroupToDelete.getName());
            deleteGroup(mGroupToDelete);
        }

        // Restore at most one of the dialogs.
        boolean pleaseWait = savedInstanceState.getBoolean("please_wait_dialog", false);
        boolean maximumGroups = savedInstanceState.getBoolean("maximum_groups_dialog", false);
        boolean deleteGroup = savedInstanceState.getBoolean("delete_group_dialog", false);
        // At most one dialog comes back, in this priority: please-wait, then the group limit, then
        // the delete confirmation.
        if (pleaseWait) {
            showPleaseWait();
        } else if (maximumGroups) {
            showMaximumGroupsDialog();
        } else if (deleteGroup && mGroupToDelete != null) {
            showDeleteConfirmation(mGroupToDelete);
        }
    }

    private void copyGroups(Serializable src, ArrayList<PlayFiGroup> dest) {
        // Only an ArrayList is accepted; null or any other type leaves dest empty, and elements
        // that aren't PlayFiGroup are skipped.
        if (src instanceof ArrayList) {
            for (int i = 0; i < ((List) src).size(); i++) {
                Object o = ((List) src).get(i);
                if (o instanceof PlayFiGroup) {
                    dest.add((PlayFiGroup) o);
                }
            }
        }
    }

    /**
     * Called by GroupHandler for every polling message; it reads the controller again and replaces
     * all rows.
     */
    public void refresh() {
        setItems(getThemeResId());
    }

    private void deleteGroup(PlayFiGroup group) {
        // Initialize the loader.
        mLoaderInitialized = true;
        mGroupToDelete = group;
        // initLoader reuses an existing loader with id 2002 without calling onCreateLoader, so the
        // spinner and the GroupDeleteLoader are created only when no such loader exists.
        getLoaderManager().initLoader(2002, null, new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                AppLog.d("PlayFiGroupsFragment", "onCreateLoader called - group: " + group.getName());
                showPleaseWait();
                return new GroupDeleteLoader(getActivity(), group);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
                AppLog.d("PlayFiGroupsFragment", "onLoadFinished called");
                // The spinner is dismissed and the flag cleared before the list is rebuilt from
                // the controller.
                dismissPleaseWait();
                mLoaderInitialized = false;
                // Destroying loader 2002 lets the next deleteGroup create a new loader for its
                // group instead of getting the finished one back.
                getLoaderManager().destroyLoader(2002);
                List<ListItemData> items = getThemeResId();
                setItems(items);
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
                AppLog.d("PlayFiGroupsFragment", "onLoaderReset called");
                // Nothing to do.
            }
        });
    }

    private void showPleaseWait() {
        // Any earlier spinner is dismissed first so the field never loses track of a dialog that
        // is still showing.
        dismissPleaseWait();

        ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setMessage(getString(R.string.Please_Wait));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so back doesn't close the spinner; only dismissPleaseWait removes it.
        progress.setCancelable(false);
        progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the SEARCH key is consumed, and only when its repeat count is zero; all
                // other keys go to the system.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    if (event.getRepeatCount() == 0) {
                        // The hardware SEARCH key was pressed. Consume the
                        // event here (even if it's an ACTION_UP event) to
                        // ignore SEARCH keys whenever this dialog is active.
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // Let system handle all other keys:
                    return false;
                }
            }
        });
        mPleaseWaitDialog = progress;
        mPleaseWaitDialog.show();
    }

    private void dismissPleaseWait() {
        if (mPleaseWaitDialog != null) {
            mPleaseWaitDialog.dismiss();
            mPleaseWaitDialog = null;
        }
    }

    private void showMaximumGroupsDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setIcon(R.drawable.warning_icon_yellow);
        alertDialogBuilder.setTitle(R.string.Maximum_Groups);
        alertDialogBuilder.setMessage(R.string.Maximum_Groups_Verbose);
        // Not cancelable, so the dialog closes only through its OK button.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    if (event.getRepeatCount() == 0) {
                        // The hardware SEARCH key was pressed. Consume the
                        // event here (even if it's an ACTION_UP event) to
                        // ignore SEARCH keys whenever this dialog is active.
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // Let system handle all other keys:
                    return false;
                }
            }
        });
        // A null listener means OK just closes the dialog.
        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
        mMaximumGroupsDialog = alertDialogBuilder.create();
        mMaximumGroupsDialog.show();
    }

    private static class GroupHandler extends Handler {

        /**
         * A weak reference, so polling messages still queued don't keep a destroyed fragment
         * alive.
         */
        private final WeakReference<GroupsFragment> fragmentRef;

        private GroupHandler(GroupsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // After the fragment has been collected the message is dropped without refreshing.
            GroupsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.refresh();
            }
        }
    }

    private void showDeleteConfirmation(PlayFiGroup group) {
        // Stored before the dialog is shown so that saved state can bring this confirmation back
        // for the same group.
        mGroupToDelete = group;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.Delete_Group);
        alertDialogBuilder.setMessage(String.format(getString(R.string.Delete_Item), group.getName()));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    if (event.getRepeatCount() == 0) {
                        // The hardware SEARCH key was pressed. Consume the
                        // event here (even if it's an ACTION_UP event) to
                        // ignore SEARCH keys whenever this dialog is active.
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // Let system handle all other keys:
                    return false;
                }
            }
        });

        // Cancel only closes the dialog; mGroupToDelete stays set.
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing.
            }
        });
        alertDialogBuilder.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Trigger the delete; the work is done in GroupDeleteLoader.
                deleteGroup(mGroupToDelete);
            }
        });
        mDeleteGroupDialog = alertDialogBuilder.create();
        mDeleteGroupDialog.show();
    }
}
