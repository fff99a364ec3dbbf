/*
 * Shows an edit menu for one stereo pair handed in through the fragment arguments, offering to
 * switch left and right channels, rename, or remove the pairing. Rename is passed to another
 * fragment by broadcast. Switch and remove first ask for confirmation in an AlertDialog, then run
 * StereoSwitchLoader or StereoDeleteLoader under a please-wait spinner and finish this fragment
 * once the loader reports back. saveResultSet records which loader is running and which dialog is
 * showing, and restoreResultSet uses those flags to reattach the loader and reshow one dialog. All
 * navigation goes out as intents through getBroadcastManager().
 */
package com.solrovia.playfi.speaker.ui.stereo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.speaker.ui.stereo2.StereoDeleteLoader;
import com.solrovia.playfi.speaker.ui.stereo2.StereoSwitchLoader;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * StereoEditFragment allows a user to edit their stereo pairs.
 */
public class StereoEditFragment extends DummyTaskListFragment {

    /**
     * Set only in onAttach from the arguments; null means no device, and every pair action also
     * requires exactly two composite ids before it proceeds normally.
     */
    private Device stereoDevice;

    /**
     * Each confirmation dialog is built on first use and then reused; onDestroy dismisses and
     * clears them.
     */
    private AlertDialog removeMissingPairDialog;
    private AlertDialog removePairDialog;
    private AlertDialog switchPairDialog;
    /**
     * True from the start of removePairing until its onLoadFinished; saved with the state so
     * restoreResultSet can reattach the running delete.
     */
    private boolean deleteLoaderStarted;
    /**
     * Same role as deleteLoaderStarted, for the switch loader.
     */
    private boolean switchLoaderStarted;

    private ProgressDialog pleaseWaitDialog;

    @Override
    protected String getLogTag() {
        return "StereoEditFragment";
    }

    @Override
    protected CharSequence getTitle() {
        // Empty title while no device is known, for example when the arguments carried none.
        return stereoDevice != null ? stereoDevice.getName() : "";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    };

    @Override
    protected Drawable getCurrentItem() {
        Drawable icon = null;
        // Combines the back arrow and stereo pair images into one drawable; mutate() gives it its
        // own state so the tint below does not spread to other drawables sharing the same
        // resources.
        icon = DrawableCompat.wrap(ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.ic_settings_stereo_pair).mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(getActivity(), R.color.modular_menu_icon_color));
        return icon;
    };

    @Override
    protected List<ListItemData> getThemeResId() {
        // Rows appear in this order, and each row's payload is the MenuAction that onItemSelected
        // switches on.
        final List<ListItemData> sList = new ArrayList<>();
        ListItemData item = null;

        // add generic items
        item = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        item.setTitle(getString(R.string.Switch_Left_and_Right));
        item.setPayload(MenuAction.SWITCH_LEFT_AND_RIGHT);
        sList.add(item);

        item = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        item.setTitle(getString(R.string.Rename));
        item.setPayload(MenuAction.RENAME);
        sList.add(item);

        item = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        item.setTitle(getString(R.string.Remove_Pairing));
        item.setPayload(MenuAction.REMOVE_PAIRING);
        sList.add(item);

        return sList;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData data) {
        // Every row built in getThemeResId carries a MenuAction, so this cast holds for the rows
        // this fragment creates.
        final MenuAction action = (MenuAction) data.getPayload();

        switch (action) {
            case RENAME:
                AppLog.debug(logTag, "RENAME - mEditDevice: " + stereoDevice);
                // With anything other than two composite ids, for example only one, rename is
                // refused with a toast.
                if (stereoDevice !=  null && stereoDevice.getCompositeIds().size() == 2) {
                    openRenameFragment(stereoDevice);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.Device_Missing, Toast.LENGTH_SHORT).show();
                }
                break;

            case REMOVE_PAIRING:
                // Unlike rename and switch, removal is still offered for an incomplete pair,
                // through the missing-speaker dialog whose Continue also calls removePairing.
                if (stereoDevice !=  null && stereoDevice.getCompositeIds().size() == 2) {
                    showRemovePairDialog();
                } else {
                    showRemoveMissingPairDialog();
                }
                break;

            case SWITCH_LEFT_AND_RIGHT:
                if (stereoDevice !=  null && stereoDevice.getCompositeIds().size() == 2) {
                    showSwitchPairDialog();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.Device_Missing, Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Brandable_Fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // handle incoming data - set the device to use
        stereoDevice = null;
        // Because stereoDevice was cleared just above, missing arguments leave it null rather than
        // keeping a device from an earlier attach.
        Bundle receivedData = getArguments();
        if (receivedData != null) {
            // openRenameFragment sends the device on under this same key.
            stereoDevice = (Device) receivedData.getSerializable("com.solrovia.playfi.speaker.ui.stereo.playfi_device_intent_extra");
        }

        // Without a device none of the menu actions can work, so the user is told and the back
        // stack is popped to ModuleFragment.
        if (stereoDevice == null) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.Device_Lost, Toast.LENGTH_SHORT).show();
            popToModuleFragment();
        }
    }

    @Override
    public void onDestroy() {
        // Dialogs are dismissed so none outlives the destroyed fragment's activity window, and
        // nulled so a later show would rebuild them.
        super.onDestroy();

        // dismiss the dialogs and set to null
        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }

        if (removePairDialog != null) {
            removePairDialog.dismiss();
            removePairDialog = null;
        }

        if (removeMissingPairDialog != null) {
            removeMissingPairDialog.dismiss();
            removeMissingPairDialog = null;
        }

        if (switchPairDialog != null) {
            switchPairDialog.dismiss();
            switchPairDialog = null;
        }
    }

    private enum MenuAction {
        SWITCH_LEFT_AND_RIGHT,
        RENAME,
        REMOVE_PAIRING,
        BALANCE
    }

    @Override
    protected void saveResultSet(Bundle publishedState, String tag) {
        // Loader flags are always written; each dialog key is written only if that dialog exists,
        // so restoreResultSet falls back to its false default for dialogs never built.
        publishedState.putBoolean("delete_loader_initialized", deleteLoaderStarted);
        publishedState.putBoolean("switch_loader_initialized", switchLoaderStarted);
        if (pleaseWaitDialog != null) {
            publishedState.putBoolean("please_wait_dialog", pleaseWaitDialog.isShowing());
        }
        if (removePairDialog != null) {
            publishedState.putBoolean("remove_pair_dialog", removePairDialog.isShowing());
        }
        if (removeMissingPairDialog != null) {
            publishedState.putBoolean("remove_missing_pair_dialog", removeMissingPairDialog.isShowing());
        }
        if (switchPairDialog != null) {
            publishedState.putBoolean("switch_pair_dialog", switchPairDialog.isShowing());
        }
        super.saveResultSet(publishedState, tag);
    }

    @Override
    protected void restoreResultSet(Bundle receivedState, String tag) {
        super.restoreResultSet(receivedState, tag);

        // These two keys use getBoolean's false default when absent.
        deleteLoaderStarted = receivedState.getBoolean("delete_loader_initialized");
        switchLoaderStarted = receivedState.getBoolean("switch_loader_initialized");

        // Calling removePairing again reattaches rather than restarts: initLoader with the same id
        // 2002 reuses a loader the LoaderManager still holds and creates a new one only otherwise.
        // With no device yet, the flag stays true and nothing runs.
        if (deleteLoaderStarted && stereoDevice != null) {
            AppLog.info(logTag, "onRestoreDataSet - DELETE for " + stereoDevice.getName());
            removePairing(stereoDevice);
        }

        if(switchLoaderStarted && stereoDevice !=  null){
            AppLog.info(logTag , "onRestoreDataSet - SWITCH for " + stereoDevice.getName());
            switchPairing(stereoDevice);
        }

        final boolean showPleaseWaitDialog = receivedState.getBoolean("please_wait_dialog", false);
        final boolean showRemovePairDialog = receivedState.getBoolean("remove_pair_dialog", false);
        final boolean showRemoveMissingPairDialog = receivedState.getBoolean("remove_missing_pair_dialog", false);
        final boolean showSwitchPairDialog = receivedState.getBoolean("switch_pair_dialog", false);

        // Only one dialog is reshown, in this priority; for example, if both please_wait_dialog
        // and remove_pair_dialog were saved true, only the spinner appears.
        if (showPleaseWaitDialog) {
            showPleaseWaitDialog();
        } else if (showRemovePairDialog) {
            showRemovePairDialog();
        } else if (showRemoveMissingPairDialog) {
            showRemoveMissingPairDialog();
        } else if (showSwitchPairDialog ) {
            showSwitchPairDialog();
        }
    }

    /**
     * show dialog to remove stereo pairing
     */
    private void showRemovePairDialog(){
        // Built once; the click handler reads stereoDevice when pressed, not when the dialog was
        // built.
        if (removePairDialog == null) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.Are_you_sure);
            builder.setMessage(R.string.This_will_remove_the_stereo_pair);
            builder.setCancelable(true);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes the first press of the search key so it does not reach the default
                    // handling; repeats and all other keys pass through.
                    return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (stereoDevice != null) {
                        removePairing(stereoDevice);
                    }
                }
            });
            // A null listener means Cancel only dismisses the dialog.
            builder.setNegativeButton(android.R.string.cancel, null);
            removePairDialog = builder.create();

        }
        removePairDialog.show();
    }

    /**
     * show dialog if user tries to remove stereo pair with missing speaker
     */
    private void showRemoveMissingPairDialog(){
        if (removeMissingPairDialog == null) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.Missing_Speaker);
            builder.setMessage(R.string.Both_speakers_should_be_present_to_remove_pairing);
            builder.setCancelable(true);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
                }
            });
            // Continue runs the same removePairing as the full-pair dialog; with a null device it
            // does nothing.
            builder.setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (stereoDevice != null) {
                        removePairing(stereoDevice);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            removeMissingPairDialog = builder.create();

        }
        removeMissingPairDialog.show();
    }

    /**
     * show dialog to switch stereo pairing
     */
    private void showSwitchPairDialog(){
        if (switchPairDialog == null) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.Are_you_sure);
            builder.setMessage(R.string.This_will_switch_the_left_and_right_channels);
            builder.setCancelable(true);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (stereoDevice != null) {
                        switchPairing(stereoDevice);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            switchPairDialog = builder.create();

        }
        switchPairDialog.show();
    }

    /**
     * open rename device fragment
     */
    private void openRenameFragment(Device device){
        final Intent renameFragmentIntent = new Intent();
        // The device travels as a Serializable extra, along with the tag StereoSetupFragment under
        // the return-tag key.
        renameFragmentIntent.setAction("com.solrovia.playfi.speaker.ui.stereo.stereo_name_fragment");
        renameFragmentIntent.putExtra("com.solrovia.playfi.speaker.ui.stereo.playfi_device_intent_extra", device);
        renameFragmentIntent.putExtra("com.solrovia.playfi.speaker.ui.stereo.return_fragment_tag_intent_extra", "StereoSetupFragment");
        getBroadcastManager().sendBroadcast(renameFragmentIntent);
    }

    /**
     * attempt to remove the stereo pairing
     */
    private void removePairing(final Device stereoPair) {

        // Set before initLoader so a state save that happens while the loader runs records it.
        deleteLoaderStarted = true;
        // Id 2002 identifies the delete loader; onCreateLoader runs only if no loader with this id
        // exists, which is what lets restoreResultSet reattach.
        getLoaderManager().initLoader(2002, null,
                new android.support.v4.app.LoaderManager.LoaderCallbacks<Boolean>() {
                    @Override
                    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                        AppLog.debug(logTag, "removePairing - onCreateLoader called - stereoPair: " + stereoPair.getName());
                        // The spinner is shown here only when a new loader is created; on
                        // reattach, restoreResultSet reshows it from the saved flag instead.
                        showPleaseWaitDialog();
                        return new StereoDeleteLoader(getActivity(), stereoPair);
                    }

                    @Override
                    public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
                        AppLog.debug(logTag, "removePairing - onLoadFinished called");
                        dismissPleaseWaitDialog();
                        deleteLoaderStarted = false;
                        // The result value is ignored and the fragment finishes either way;
                        // destroying the loader makes a later removePairing create a fresh loader
                        // instead of getting this finished one back.
                        getLoaderManager().destroyLoader(2002);
                        finishCurrentFragment();
                    }

                    @Override
                    public void onLoaderReset(Loader<Boolean> loader) {
                        AppLog.debug(logTag, "removePairing - onLoaderReset called");

                    }
                }

        );
    }

    /**
     * attempt to switch the stereo pairing
     */
    private void switchPairing(final Device stereoPair) {

        // Mirrors removePairing with id 2003, StereoSwitchLoader and the switchLoaderStarted flag;
        // distinct ids keep the two loaders apart in the LoaderManager.
        switchLoaderStarted = true;
        getLoaderManager().initLoader(2003,null , new android.support.v4.app.LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                AppLog.debug(logTag, "switchPairing - onCreateLoader called - stereoPair: " + stereoPair.getName());
                showPleaseWaitDialog();
                return new StereoSwitchLoader(getActivity(), stereoPair);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
                AppLog.debug(logTag, "switchPairing - onLoadFinished called");
                dismissPleaseWaitDialog();
                switchLoaderStarted = false;
                // Destroyed for the same reason as in removePairing, and the fragment finishes
                // whatever the result.
                getLoaderManager().destroyLoader(2003);
                finishCurrentFragment();
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
                AppLog.debug(logTag, "switchPairing - onLoaderReset called");

            }
        }

);
    }

    /**
     * show a please wait dialog
     */
    private void showPleaseWaitDialog(){
        // The old spinner is dismissed first, so repeated calls, such as loader creation followed
        // by a restore, never stack two dialogs.
        dismissPleaseWaitDialog();
        ProgressDialog pleaseWaitDialog = new ProgressDialog(getActivity());
        pleaseWaitDialog.setMessage(getString(R.string.Please_Wait));
        pleaseWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the spinner stays until onLoadFinished or onDestroy dismisses it.
        pleaseWaitDialog.setCancelable(false);
        pleaseWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });
        // The field is set before show so dismissPleaseWaitDialog and saveResultSet see this
        // instance.
        this.pleaseWaitDialog = pleaseWaitDialog;
        pleaseWaitDialog.show();
    }

    /**
     * hide the please wait dialog
     */
    private void dismissPleaseWaitDialog() {
        // Does nothing when no spinner exists; clearing the field lets saveResultSet skip the
        // please-wait key.
        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }
    }

    /**
     * pop to the module fragment
     */
    private void popToModuleFragment() {
        final Intent popToModuleFragment = new Intent();
        popToModuleFragment.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
        // Asks the receiver of this action to pop back to the fragment tagged ModuleFragment.
        popToModuleFragment.putExtra("com.solrovia.playfi.spotify.pop_tag_arg", "ModuleFragment");
        getBroadcastManager().sendBroadcast(popToModuleFragment);
    }

    /**
     * pop this fragment
     */
    private void finishCurrentFragment() {
        final Intent finishCurrentFragment = new Intent();
        // Sent with no extras once either pair loader finishes.
        finishCurrentFragment.setAction("com.solrovia.playfi.speaker.finish_current_fragment");
        getBroadcastManager().sendBroadcast(finishCurrentFragment);
    }
}
