/*
 * Shows the controller's Spotify speaker groups as list rows and runs their rename, edit and
 * delete flows. Each row carries its group as payload and shows the group's device names; row taps
 * and the rename and floating-button actions send local broadcasts for another screen to handle.
 * Delete goes through a confirm dialog, then a loader calls removeServiceGroup off the main thread
 * behind a spinner, and the result picks a list refresh, a retry dialog or a failure dialog. The
 * groups, the in-flight delete and which dialogs are showing are saved to a Bundle and restored,
 * reattaching the delete loader. The fragment listens to the controller only between onResume and
 * onPause.
 */
package com.solrovia.playfi.spotify.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.NegotiationResultEnum;
import com.solrovia.playfi.sdk.controller.SpeakerGroup;
import com.solrovia.playfi.sdk.controller.ControllerListener;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.BaseDataLoader;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Spotify speaker groups and lets the user rename, edit or delete them.
 */
public class SpotifyGroupsFragment extends DummyTaskListFragment implements ControllerListener {

    /**
     * There is one id for deletes, so at most one delete loader exists; initLoader with this id
     * reuses an existing loader instead of building a new one.
     */
    private static final int LOADER_ID_DELETE = 1002;

    /**
     * Bundle key for pendingDeleteGroup; the warning-dialog and retry-dialog branches of
     * saveResultSet both write it, with the same value.
     */
    private static final String SERVICE_GROUP = "dialog_service_group";
    private static final String DELETE_FAILED_RETRY_DIALOG = "delete_failed_retry_dialog";
    private static final String DELETE_FAILED_DIALOG = "delete_failed_dialog";
    private static final String DELETE_WARNING_DIALOG = "delete_warning_dialog";
    private static final String GROUP_TO_DELETE = "group_to_delete";
    private static final String LOADER_INITIALIZED = "loader_initialized";
    private static final String PLEASE_WAIT_DIALOG = "please_wait_dialog";
    /**
     * Dialog references are kept so onDestroy can dismiss them and saveResultSet can record
     * whether each is showing.
     */
    private ProgressDialog pleaseWaitDialog;
    private AlertDialog warningDialog;
    private AlertDialog deleteFailedDialog;
    private AlertDialog deleteFailedRetryDialog;
    /**
     * Group named by the confirm or retry dialog; set just before either dialog is shown, so a
     * save while it is up stores the right group.
     */
    private SpeakerGroup pendingDeleteGroup;

    /**
     * Replaced on every getThemeResId call and on restore; saved under the caller's key.
     */
    private ArrayList<SpeakerGroup> groups;
    /**
     * Group handed to the running delete loader; with loaderInitialized it tells restoreResultSet
     * whether a delete must be reattached.
     */
    private SpeakerGroup groupToDelete;
    /**
     * True from startDeleteLoader until onLoadFinished, covering the time a delete is in progress.
     */
    private boolean loaderInitialized;

    private PlayFiController controller;

    @Override
    protected String getLogTag() {
        return "SpotifyGroupsFragment";
    }

    @Override
    public void onAttach(Context context) {
        AppLog.log(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);
        // Fetched here so it is set before onResume and getThemeResId use it.
        controller = PlayFiController.getInstance();
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View content = super.createContentView(context, container, savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity)activity;
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                // The up indicator is one drawable combining the back arrow with the Spotify icon.
                actionBar.setHomeAsUpIndicator(ApplicationSingleton.getInstance().combineImages(
                        getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.spotify_ab_icon));
            }
        }

        return content;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on each resume because no change events arrive while paused; the
        // listener is added after this rebuild.
        setItems(getThemeResId());
        controller.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the addListener in onResume, so onServiceGroupChanged cannot run while the
        // fragment is paused.
        controller.removeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each dialog holds the activity's window, so they are dismissed here rather than left to
        // outlive the fragment.
        if (this.pleaseWaitDialog != null) {
            this.pleaseWaitDialog.dismiss();
            this.pleaseWaitDialog = null;
        }
        if (this.warningDialog != null) {
            this.warningDialog.dismiss();
            this.warningDialog = null;
        }
        if (this.deleteFailedDialog != null) {
            this.deleteFailedDialog.dismiss();
            this.deleteFailedDialog = null;
        }
        if (this.deleteFailedRetryDialog != null) {
            this.deleteFailedRetryDialog.dismiss();
            this.deleteFailedRetryDialog = null;
        }
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Spotify_Speaker_Groups);
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected List<ListItemData> getThemeResId() {
        // Builds one row per Spotify group, fetched fresh from the controller each call; as a side
        // effect it also replaces the groups field that saveResultSet stores.
        ArrayList<ListItemData> listItemDatas = new ArrayList<>();

        // Load the device groups.
        groups = (ArrayList<SpeakerGroup>) controller.getServiceGroupsOfType(SpeakerGroup.ServiceType.SPOTIFY);

        // Populate the list of ListItemData with the groups.
        for (SpeakerGroup group: groups) {
            ListItemData lid = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_CONTEXT_MENU);
            lid.setTitle(group.getName());

            // Device names are joined with ", ": devices Kitchen and Den give "Kitchen, Den", and
            // a group with no devices gets an empty label.
            String names = "";
            List<Device> devices = group.getDevices();
            if (devices.size() > 0) {
                names  = names.concat(devices.get(0).getName());
                for (int i = 1; i < devices.size() ; i++) {
                    names  = names.concat(", " + devices.get(i).getName());
                }
            }
            lid.setLabel(names);
            // The menu resource drives the row's popup menu, whose rename and delete item ids
            // onPopupMenuItemClick handles.
            lid.setColumns(R.menu.playlist_rename_menu);
            // The payload is how the click handlers get back the SpeakerGroup for a row.
            lid.setPayload(group);
            listItemDatas.add(lid);
        }
        return listItemDatas;
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu menu, MenuItem menuItem, ListItemData data, int position) {
        // Without a group payload, or for any other item id, the method returns false and the
        // click is not consumed.
        SpeakerGroup group = (SpeakerGroup) data.getPayload();
        if (group != null) {
            switch (menuItem.getItemId()) {
                case R.id.playlist_rename: {
                    Intent intent = new Intent();
                    // Same action and extra key as onFloatingButtonClicked, which sends a null
                    // group instead of this one.
                    intent.setAction("com.solrovia.playfi.spotify.spotify_group_name_fragment");
                    intent.putExtra("com.solrovia.playfi.spotify.spotify_group_rename_serializable_arg", group);
                    getBroadcastManager().sendBroadcast(intent);
                    return true;
                }
                case R.id.playlist_delete: {
                    // Delete never starts straight from the menu; it waits for the confirm
                    // dialog's positive button.
                    showDeleteConfirm(group);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData listItemData) {
        // The title and the group are both passed to the device-selection screen in one broadcast.
        String groupName = listItemData.getTitle().toString();
        SpeakerGroup group = (SpeakerGroup) listItemData.getPayload();
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.spotify.spotify_group_select_device_fragment");
        intent.putExtra("com.solrovia.playfi.spotify.spotify_group_name_string_arg", groupName);
        intent.putExtra("com.solrovia.playfi.spotify.spotify_group_edit_serializable_arg", group);
        getBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected View createEmptyView(LayoutInflater layoutInflater) {
        // The layout's root view must be a TextView for this cast to succeed.
        final View view = layoutInflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) view).setText(R.string.Create_Spotify_Group);
        return view;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Spotify;
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String key) {
        // The groups list is stored as is; restoreResultSet copies it back, keeping only
        // SpeakerGroup elements.
        savedInstanceState.putSerializable(key, groups);
        savedInstanceState.putSerializable(GROUP_TO_DELETE, groupToDelete);
        // Saved with groupToDelete so a delete that was running can be reattached after restore.
        savedInstanceState.putBoolean(LOADER_INITIALIZED, loaderInitialized);
        if (warningDialog != null) {
            savedInstanceState.putBoolean(DELETE_WARNING_DIALOG, warningDialog.isShowing());
            // The warning dialog and the retry dialog share the SERVICE_GROUP key, and both store
            // pendingDeleteGroup. showDeleteConfirm and showDeleteRetry set that field.
            savedInstanceState.putSerializable(SERVICE_GROUP, pendingDeleteGroup);
        }
        // The failure dialog has no group, so only its showing state is stored.
        if (deleteFailedDialog != null) {
            savedInstanceState.putBoolean(DELETE_FAILED_DIALOG, deleteFailedDialog.isShowing());
        }
        if (deleteFailedRetryDialog != null) {
            savedInstanceState.putBoolean(DELETE_FAILED_RETRY_DIALOG, deleteFailedRetryDialog.isShowing());
            savedInstanceState.putSerializable(SERVICE_GROUP, pendingDeleteGroup);
        }
        // The spinner's state is saved on its own, because a reattached loader that already exists
        // does not call onCreateLoader, which is where the spinner is normally shown.
        if (pleaseWaitDialog != null) {
            savedInstanceState.putBoolean(PLEASE_WAIT_DIALOG, pleaseWaitDialog.isShowing());
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        // A fresh list is filled rather than casting the stored object, so a missing or wrongly
        // typed value yields an empty list.
        ArrayList<SpeakerGroup> savedGroups = new ArrayList<>();
        copyGroups(savedInstanceState.getSerializable(key), savedGroups);
        groups = savedGroups;
        groupToDelete = (SpeakerGroup) savedInstanceState.getSerializable(GROUP_TO_DELETE);
        loaderInitialized = savedInstanceState.getBoolean(LOADER_INITIALIZED);

        // If there is a retained loader from before then reconnect it.
        if (loaderInitialized && groupToDelete != null) {
            AppLog.log(logTag, "onRestoreDataSet - DELETE for " + groupToDelete.getName());
            startDeleteLoader(groupToDelete);
        }

        // showPleaseWait dismisses any spinner first, so a spinner shown here and again by
        // onCreateLoader still leaves only one on screen.
        if (savedInstanceState.getBoolean(PLEASE_WAIT_DIALOG, false)) {
            showPleaseWait();
        }

        if (savedInstanceState.getBoolean(DELETE_WARNING_DIALOG, false)) {
            // This local shadows the field and holds only the group the warning dialog was about.
            SpeakerGroup groupToDelete = (SpeakerGroup) savedInstanceState.getSerializable(SERVICE_GROUP);
            if (groupToDelete != null) {
                showDeleteConfirm(groupToDelete);
            }
        }
        if (savedInstanceState.getBoolean(DELETE_FAILED_DIALOG, false)) {
            showDeleteFailed();
        }
        if (savedInstanceState.getBoolean(DELETE_FAILED_RETRY_DIALOG, false)) {
            SpeakerGroup groupToDelete = (SpeakerGroup) savedInstanceState.getSerializable(SERVICE_GROUP);
            assert groupToDelete != null;
            showDeleteRetry(groupToDelete);
        }
    }

    /**
     * Make a copy of the list of groups.
     *
     * @param newObject The object that was supposed to be a List<SpeakerGroup>.
     * @param groups The list that newObject will be copied into.
     */
    private void copyGroups(Serializable newObject, ArrayList<SpeakerGroup> groups) {
        // Example: a stored list holding a group, a String and a null yields a list holding just
        // the group; a null or non-ArrayList value adds nothing.
        if (newObject instanceof ArrayList<?>) {
            for (int i = 0; i < ((List<?>) newObject).size(); i++) {
                Object object = ((List<?>) newObject).get(i);
                if (object instanceof SpeakerGroup) {
                    groups.add((SpeakerGroup) object);
                }
            }
        }
    }

    /**
     * Only Spotify group changes trigger a rebuild; the callback arrives only while the listener
     * is registered between onResume and onPause.
     */
    @Override
    public void onServiceGroupChanged(SpeakerGroup.ServiceType serviceType) {
        if (serviceType == SpeakerGroup.ServiceType.SPOTIFY) {
            AppLog.debug(logTag, "onServiceGroupChanged");
            setItems(getThemeResId());
        }
    }

    /**
     * State is set before initLoader so that a save during the delete records it.
     */
    private void startDeleteLoader(final SpeakerGroup group) {
        loaderInitialized = true;
        groupToDelete = group;
        getLoaderManager().initLoader(LOADER_ID_DELETE, null, new LoaderManager.LoaderCallbacks<NegotiationResultEnum>() {

            @Override
            public Loader<NegotiationResultEnum> onCreateLoader(int id, Bundle args) {
                AppLog.debug(logTag, "onCreateLoader called - group: " + group.getName());
                // The spinner appears only when a new loader is created; onLoadFinished dismisses
                // it.
                showPleaseWait();
                return new SpotifyGroupDeleteLoader(getActivity(), group);
            }

            @Override
            public void onLoadFinished(Loader<NegotiationResultEnum> loader,
                                       NegotiationResultEnum result) {
                AppLog.debug(logTag, "onLoadFinished called [" + result + "]");
                dismissPleaseWait();
                // The loader is destroyed before the result is handled; otherwise a later
                // initLoader would reuse this finished loader and its stale group rather than
                // create a new one.
                loaderInitialized = false;
                getLoaderManager().destroyLoader(LOADER_ID_DELETE);

                // Result values other than these three fall through with no UI change beyond the
                // spinner being dismissed.
                switch (result) {
                    case SUCCESS: {
                        // On success the list is fetched again from the controller, so the deleted
                        // group disappears.
                        List<ListItemData> listItemDatas = getThemeResId();
                        setItems(listItemDatas);
                        break;
                    }
                    case FAIL_CONNECTED: {
                        // Connected-but-failed offers a retry for the same group; not-connected
                        // shows a failure message with no retry.
                        showDeleteRetry(group);
                        break;
                    }
                    case FAIL_NOT_CONNECTED: {
                        showDeleteFailed();
                        break;
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<NegotiationResultEnum> loader) {
                AppLog.debug(logTag, "onLoaderReset called");
            }
        });
    }

    /**
     * An existing spinner is dismissed before a new one is made, so repeated calls never stack
     * spinners.
     */
    private void showPleaseWait() {
        // Make sure there is no spinner.
        dismissPleaseWait();

        ProgressDialog spinner = new ProgressDialog(getActivity());
        spinner.setMessage(getString(R.string.Please_Wait));
        spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back does not dismiss the spinner, so it stays up until the load finishes.
        spinner.setCancelable(false);
        spinner.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent keyEvent) {
                // Returning true consumes the first press of the Search key, so the dialog does
                // not pass it on; repeats and other keys are not consumed.
                return (keyCode == KeyEvent.KEYCODE_SEARCH && keyEvent.getRepeatCount() == 0);
            }
        });
        pleaseWaitDialog = spinner;
        pleaseWaitDialog.show();
    }

    /**
     * Dismiss the "please wait" dialog.
     */
    private void dismissPleaseWait() {
        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }
    }

    private void showDeleteConfirm(final SpeakerGroup deleteCandidate) {
        if (this.warningDialog != null) {
            this.warningDialog.dismiss();
            this.warningDialog = null;
        }
        Context activity = getActivity();
        // The title is the Delete string, a space, the group name, then "?".
        String warningTitle = activity.getResources().getString(R.string.Delete) + " " + deleteCandidate.getName() + "?";
        AlertDialog.Builder warningDialogBuilder = new AlertDialog.Builder(activity);
        warningDialogBuilder.setTitle(warningTitle);
        warningDialogBuilder.setMessage(R.string.Are_you_sure);
        warningDialogBuilder.setCancelable(true);
        warningDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent keyEvent) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH && keyEvent.getRepeatCount() == 0);
            }
        });

        warningDialogBuilder.setPositiveButton(R.string.Delete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // Confirming starts the delete for this dialog's group, not for whatever
                        // pendingDeleteGroup holds at click time.
                        startDeleteLoader(deleteCandidate);
                    }
                });
        // A null listener means Cancel only closes the dialog.
        warningDialogBuilder.setNegativeButton(android.R.string.cancel, null);

        // Set before show so a save while the dialog is up stores this group under SERVICE_GROUP.
        pendingDeleteGroup = deleteCandidate;
        this.warningDialog = warningDialogBuilder.create();
        this.warningDialog.show();
    }

    private void showDeleteRetry(final SpeakerGroup deleteCandidate) {
        // Dismiss any already-existing dialog.
        if (this.deleteFailedRetryDialog != null) {
            this.deleteFailedRetryDialog.dismiss();
            this.deleteFailedRetryDialog = null;
        }

        FragmentActivity activity = getActivity();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(R.string.Unable_To_Delete);
        dialogBuilder.setMessage(R.string.Please_Try_Again);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent keyEvent) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH && keyEvent.getRepeatCount() == 0);
            }
        });
        dialogBuilder.setNegativeButton(R.string.Cancel, null);
        dialogBuilder.setPositiveButton(R.string.Try_Again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Try Again reruns the whole delete for the same group, spinner included.
                startDeleteLoader(deleteCandidate);
            }
        });

        pendingDeleteGroup = deleteCandidate;
        this.deleteFailedRetryDialog = dialogBuilder.create();
        this.deleteFailedRetryDialog.show();
    }

    /**
     * The failure dialog carries no group; OK only closes it, and no retry path starts from here.
     */
    private void showDeleteFailed() {
        // Dismiss any already-existing dialog.
        if (this.deleteFailedDialog != null) {
            this.deleteFailedDialog.dismiss();
            this.deleteFailedDialog = null;
        }

        FragmentActivity activity = getActivity();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(R.string.Unresponsive_PlayFi_Device);
        dialogBuilder.setMessage(R.string.Please_Reboot_And_Try_Again);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent keyEvent) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH && keyEvent.getRepeatCount() == 0);
            }
        });
        dialogBuilder.setPositiveButton(R.string.OK, null);

        this.deleteFailedDialog = dialogBuilder.create();
        this.deleteFailedDialog.show();
    }

    @Override
    protected final boolean isFloatingButtonVisible() {
        return true;
    }

    @Override
    protected void onFloatingButtonClicked(View view) {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.spotify.spotify_group_name_fragment");
        // The cast picks the Serializable overload of putExtra; a bare null would match more than
        // one overload.
        intent.putExtra("com.solrovia.playfi.spotify.spotify_group_rename_serializable_arg", (SpeakerGroup) null);
        getBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Static, so the loader keeps no reference to the fragment or activity while it runs in the
     * background.
     */
    private static class SpotifyGroupDeleteLoader extends BaseDataLoader {
        private final SpeakerGroup group;

        private SpotifyGroupDeleteLoader(Context context, SpeakerGroup group) {
            super(context);
            this.group = group;
        }

        /**
         * Runs on the loader's background thread; the returned value is the NegotiationResultEnum
         * that onLoadFinished receives.
         */
        @Override
        public Object loadInBackground() {
            return negotiateDelete();
        }

        @Override
        public String getLogTag() {
            return "SpotifyGroupDeleteAsyncTaskLoader";
        }

        public NegotiationResultEnum negotiateDelete() {
            // This default is returned when removeServiceGroup throws, so an exception leads to
            // the "reboot and try again" dialog, not the retry dialog.
            NegotiationResultEnum result = NegotiationResultEnum.FAIL_NOT_CONNECTED;
            try {
                // A DeviceException leaves the default result in place.
                result = PlayFiController.getInstance().removeServiceGroup(this.group, 30);
            } catch (Device.DeviceException ignored) {
            }
            return result;
        }
    }
}
