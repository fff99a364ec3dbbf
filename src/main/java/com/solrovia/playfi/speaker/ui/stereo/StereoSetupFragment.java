/*
 * Shows the stereo pairs of the active zone as a list and lets the user open, rename or delete a
 * pair. Each rebuild asks the controller for the zone's devices and keeps those of the
 * stereo-paired kind. It builds a row for each, with an icon and label from SpeakerIconResolver. A
 * RefreshHandler, fed by a PollingThread that runs between onResume and onPause, rebuilds the list
 * on each message. Deletion runs as a confirmation dialog, then a loader with a please-wait
 * dialog, then a refresh. The pending pair, loader flag and dialog visibility are saved and
 * restored so a delete can resume after the fragment is recreated.
 */
package com.solrovia.playfi.speaker.ui.stereo;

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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PollingThread;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.Device.DeviceKind;
import com.solrovia.playfi.speaker.SpeakerIconResolver;
import com.solrovia.playfi.speaker.ui.stereo2.StereoDeleteLoader;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * StereoSetupFragment lists stereo pairs in your local network along with the ability to rename and delete existing stereo
 * pairs in your network.
 */
public class StereoSetupFragment extends DummyTaskListFragment {

    @Override
    protected String getLogTag() {
        return "StereoSetupFragment";
    }

    /**
     * Supplies the active zone whose devices are listed; set in onAttach.
     */
    private com.solrovia.playfi.ApplicationSingleton appInstance;
    /**
     * Source of the device list read on every rebuild; set in onAttach, so no list can be built
     * before the fragment is attached.
     */
    private PlayFiController controller;
    /**
     * Pair chosen for deletion, stored before any dialog opens so the dialog buttons and the saved
     * state can reach it; cleared once the delete loader finishes.
     */
    private Device deleteDevice;
    /**
     * Built once on first use and reused; dismissed and nulled in onDestroy.
     */
    private AlertDialog removePairDialog;
    private AlertDialog removeMissingPairDialog;
    /**
     * Recreated on each show and nulled on dismiss, so a non-null value means a delete is in
     * progress on screen.
     */
    private ProgressDialog pleaseWaitDialog;

    /**
     * Bundle keys shared by saveResultSet and restoreResultSet; a key renamed in one method must
     * be renamed in the other.
     */
    private static final String LOADER_INSTANCE_STATE_KEY = "loader_initialized";
    private static final String DELETE_INSTANCE_STATE_KEY = "delete_device";
    private static final String PLEASE_WAIT_DIALOG_INSTANCE_STATE_KEY = "please_wait_dialog";
    private static final String REMOVE_PAIR_DIALOG_INSTANCE_STATE_KEY = "remove_pair_dialog";
    private static final String REMOVE_MISSING_PAIR_DIALOG_INSTANCE_STATE_KEY = "remove_missing_pair_dialog";

    /**
     * True from the moment removePair starts the loader until onLoadFinished, so a saved state
     * taken mid-delete restarts removePair on restore.
     */
    private boolean loaderInitialized;
    /**
     * Created in onAttach, before onResume hands it to the polling thread.
     */
    private RefreshHandler refreshHandler;
    /**
     * Non-null only while resumed; nulled on pause so the next resume starts a fresh one.
     */
    private PollingThread pollThread;

    /**
     * Must exist before getThemeResId runs, since that method calls it for every pair row.
     */
    private SpeakerIconResolver deviceIconHelper;

    /**
     * Rule switches handed to the icon resolver with each pair; four entries are true and the rest
     * false. The map is static, so all instances share it, and it is filled once when the class
     * loads.
     */
    private final static Map<SpeakerIconResolver.IconRule, Boolean> ruleEnabled = new HashMap<>();

    static {
        ruleEnabled.put(SpeakerIconResolver.IconRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, false);
        ruleEnabled.put(SpeakerIconResolver.IconRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, false);
        ruleEnabled.put(SpeakerIconResolver.IconRule.LIST_ITEM_MCU_UPDATE_RULE, false);
        ruleEnabled.put(SpeakerIconResolver.IconRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, false);
        ruleEnabled.put(SpeakerIconResolver.IconRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, false);
        ruleEnabled.put(SpeakerIconResolver.IconRule.LIST_ITEM_SPOTIFY_RULE, false);
        ruleEnabled.put(SpeakerIconResolver.IconRule.LIST_ITEM_BLUETOOTH_RULE, false);
        ruleEnabled.put(SpeakerIconResolver.IconRule.LIST_ITEM_PAIRED_RULE, false);
        ruleEnabled.put(SpeakerIconResolver.IconRule.LIST_ITEM_LINKED_RULE, false);
        ruleEnabled.put(SpeakerIconResolver.IconRule.LIST_ITEM_LINE_IN_RULE, false);
        ruleEnabled.put(SpeakerIconResolver.IconRule.LIST_ITEM_REAR_CHANNEL_RULE, false);
        ruleEnabled.put(SpeakerIconResolver.IconRule.LIST_ITEM_TV_MULTIROOM_RULE, false);
        ruleEnabled.put(SpeakerIconResolver.IconRule.LIST_ITEM_IN_UPDATE_RULE, false);
        ruleEnabled.put(SpeakerIconResolver.IconRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);
        ruleEnabled.put(SpeakerIconResolver.IconRule.LIST_ITEM_NAME_BASED_RULE, true);
        ruleEnabled.put(SpeakerIconResolver.IconRule.LIST_ITEM_STEREO_RULE, true);
        ruleEnabled.put(SpeakerIconResolver.IconRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, true);
        ruleEnabled.put(SpeakerIconResolver.IconRule.LIST_ITEM_DEFAULT_RULE, true);
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Stereo_Pairs);
    }

    @Override
    protected boolean getPageChangeListener() { return true; }

    @Override
    protected Drawable getCurrentItem() {
        // Merges the back arrow and the stereo icon, then wraps and mutates the result. mutate()
        // gives this drawable its own state, so the tint below does not recolor other users of the
        // same images.
        Drawable drawable = DrawableCompat.wrap(com.solrovia.playfi.ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.ic_settings_stereo_pair).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(getActivity(), R.color.modular_menu_icon_color));
        return drawable;
    }

    @Override
    protected final boolean isFloatingButtonVisible() {
        // Final so subclasses cannot hide the add button that leads to pair creation.
        return true;
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {

        //Instantiate the helper we use for getting the correct device icon
        deviceIconHelper = new SpeakerIconResolver(context);

        View contentView = super.createContentView(context, container, savedInstanceState);

        setFloatingButtonImageResource(R.drawable.generic_ic_add);

        return contentView;
    }

    @Override
    protected void onFloatingButtonClicked(View view) {

        Intent intentPair = new Intent();
        // Asks the host, by local broadcast, to show the screen for picking devices for a new
        // pair.
        intentPair.setAction("com.solrovia.playfi.speaker.ui.stereo.stereo_select_device_fragment");
        getBroadcastManager().sendBroadcast(intentPair);
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) emptyView).setText(R.string.Create_a_stereo_pair_Message);
        return emptyView;
    }

    @Override
    protected List<ListItemData> getThemeResId() {
        List<ListItemData> itemList = new ArrayList<>();
        // Rebuilds the whole row list from the controller on each call; a null device list gives
        // an empty list, which shows the empty view.
        List<Device> devices = controller.getDevices(appInstance.getActiveZone());

        if (devices != null) {
            // colorIndex counts only the colors actually used, not the list position. Skipped
            // non-stereo devices and icons that do not ask to advance leave it unchanged.
            for (int position = 0, colorIndex = 0; position < devices.size(); position++) {
                Device device = devices.get(position);
                // Null entries and every device kind but stereo-paired are left out of the list.
                if (device != null && device.getKind() == DeviceKind.STEREO_PAIRED_DEVICES) {

                    final ListItemData itemData = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_CONTEXT_MENU);

                    // Wraps the counter onto the palette: with four colors, a colorIndex of 5
                    // gives 5 % 4 = 1, the second color.
                    final int currentColorIndex = colorIndex % SpeakerIconResolver.iconColors.size();

                    final int device_color = SpeakerIconResolver.iconColors.get(currentColorIndex);
                    // Fresh out-parameters for each device; getIcon writes into them and the code
                    // below reads them, so no flag carries over from the previous pair.
                    AtomicBoolean outputIncrementColorIndex = new AtomicBoolean(false);
                    AtomicBoolean forceWmText = new AtomicBoolean(false);
                    StringBuilder  wmTextToUse = new StringBuilder();
                    AtomicBoolean useNeutralTint = new AtomicBoolean(false);
                    AtomicBoolean useRedTint = new AtomicBoolean(false);

                    Drawable deviceIcon = deviceIconHelper.getIcon(
                            device,
                            device_color,
                            outputIncrementColorIndex,
                            forceWmText,
                            wmTextToUse,
                            useNeutralTint,
                            useRedTint,
                            ruleEnabled
                    );

                    String wmText = null;

                    // When no icon comes back, no tint is set, the color counter does not advance
                    // and the label falls back to the speaker ids.
                    if(deviceIcon != null) {
                        //Advance the color index when the helper asks for it, so that the next icon gets the next color.
                        if (outputIncrementColorIndex.get()) {
                            colorIndex++;
                        }

                        // Kept only when the neutral tint is off, where it travels with
                        // setTint(true, ...).
                        int tintColor = -666;

                        // Only a neutral tint gets an explicit color: red or black.
                        if(useNeutralTint.get()) {
                            if (useRedTint.get()) {
                                tintColor = ContextCompat.getColor(getContext(), android.R.color.holo_red_dark);
                            } else {
                                tintColor = ContextCompat.getColor(getContext(), android.R.color.black);
                            }
                        }

                        // The first argument is the reverse of the neutral flag, so a neutral icon
                        // is sent with false plus the red or black color chosen above.
                        itemData.setTint(!useNeutralTint.get(), tintColor);

                        // A forced label from the resolver replaces the speaker-id label below.
                        if (forceWmText.get()) {
                            wmText = wmTextToUse.toString();
                        }
                    }

                    itemData.setTitle(device.getName());

                    itemData.setIcon(deviceIcon);

                    // Composite ids name the pair's speakers; each maps to a secondary id for
                    // display.
                    List<String> roomNames = device.getCompositeIds();

                    // With one id the label is just its secondary id, for example "Kitchen". With
                    // two ids it becomes "Kitchen, Den". Ids past the second are not shown.
                    CharSequence missingSpeaker = device.getSecondaryIdFor(roomNames.get(0));
                    if (roomNames.size() > 1) {
                        missingSpeaker = TextUtils.concat(device.getSecondaryIdFor(roomNames.get(0)), ", ", device.getSecondaryIdFor(roomNames.get(1)));
                    }

                    itemData.setLabel(wmText != null ? wmText : missingSpeaker.toString());

                    // The Device rides along on the row so clicks and the popup menu can get it
                    // back.
                    itemData.setPayload(device);

                    // Each row gets the rename/delete popup menu defined in stereo_setup_menu.
                    itemData.setColumns(R.menu.stereo_setup_menu);

                    itemList.add(itemData);
                }
            }
        }

        return itemList;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View anchorView, int position, long itemId, ListItemData itemData) {
        AppLog.trace(logTag, "onItemClick " + position);
        // Only rows carrying a Device react; any other payload is ignored.
        if(itemData.getPayload() instanceof Device) {
            Device device = (Device) itemData.getPayload();

            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.speaker.ui.stereo.stereo_edit_fragment");
            // Sends the Device as an extra; it is Serializable, as the saved state also relies on.
            intent.putExtra("com.solrovia.playfi.speaker.ui.stereo.playfi_device_intent_extra", device);
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popupMenu, MenuItem menuItem, ListItemData itemData, int position) {

        AppLog.debug(logTag, "onContextMenuItemClick - position clicked: " + position);

        boolean result;

        // Both handled actions return true even when the payload is not a Device. Only unknown
        // menu ids return false, leaving them to other handlers.
        switch (menuItem.getItemId()) {
            case R.id.action_stereo_rename:
                result = true;
                if (itemData.getPayload() instanceof Device) {
                    Device device = (Device) itemData.getPayload();
                    AppLog.debug(logTag, "onContextMenuItemClick - RENAME - device: " + device);
                    // Rename needs both speakers present, that is exactly two composite ids;
                    // otherwise a "device missing" toast is shown and nothing opens.
                    if(device != null && device.getCompositeIds().size() == 2) {
                        openRenameScreen(device);
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.Device_Missing, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.action_stereo_delete:
                result = true;
                if (itemData.getPayload() instanceof Device) {
                    // Stored in the field, not a local, so the dialog's button handler and
                    // saveResultSet see the chosen pair.
                    deleteDevice = (Device) itemData.getPayload();
                    AppLog.debug(logTag, "onContextMenuItemClick - DELETE - mDeleteDevice: " + deleteDevice);
                    // Exactly two ids gets the plain confirmation. Any other count gets the
                    // missing-speaker warning, whose Continue button still deletes.
                    if(deleteDevice != null && deleteDevice.getCompositeIds().size() == 2) {
                        showRemovePairDialog();
                    } else {
                        showRemoveMissingPairDialog();
                    }
                }
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Brandable_Fragment;
    }

    @Override
    public void onAttach(Context context) {
        AppLog.trace(logTag, "onAttach this [" + this + "]");
        super.onAttach(context);

        // Singletons fetched on attach so getThemeResId can use them as soon as the list builds.
        controller = PlayFiController.getInstance();
        appInstance = ApplicationSingleton.getInstance();

        // Built here rather than in onResume so the same handler serves every resume cycle of this
        // instance.
        refreshHandler = new RefreshHandler(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.trace(logTag, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        AppLog.trace(logTag, "onResume()");

        super.onResume();

        // Guards against a second thread if onResume runs while one is still held.
        if (pollThread == null){
            pollThread = new PollingThread(refreshHandler, 2000L, "StereoSetupFragment Thread");
            pollThread.start();
        }

    }

    @Override
    public void onPause() {
        AppLog.trace(logTag, "onPause()");
        // Stops polling while not visible; the field is nulled so onResume creates a new thread
        // next time.
        if (pollThread != null) {
            pollThread.stopPolling();
            pollThread = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        AppLog.trace(logTag, "onDestroy()");

        // Repeats the stop in case onDestroy arrives without a prior onPause clearing the thread.
        if(pollThread != null) {
            pollThread.stopPolling();
            pollThread = null;
        }

        // Dismisses every open dialog so none outlives the fragment; each field is nulled so no
        // later call reuses a dismissed dialog.
        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }

        if (removePairDialog != null) {
            removePairDialog.dismiss();
            removePairDialog = null;
        }

        if(removeMissingPairDialog != null) {
            removeMissingPairDialog.dismiss();
            removeMissingPairDialog = null;
        }

        super.onDestroy();
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putBoolean(LOADER_INSTANCE_STATE_KEY, loaderInitialized);
        // Device is stored as a Serializable so the pending delete survives recreation.
        outState.putSerializable(DELETE_INSTANCE_STATE_KEY, deleteDevice);

        // Dialog flags are written only for dialogs that were ever created; restoreResultSet reads
        // a missing flag as false.
        if(pleaseWaitDialog != null) {
            outState.putBoolean(PLEASE_WAIT_DIALOG_INSTANCE_STATE_KEY, pleaseWaitDialog.isShowing());
        }

        if(removePairDialog != null) {
            outState.putBoolean(REMOVE_PAIR_DIALOG_INSTANCE_STATE_KEY, removePairDialog.isShowing());
        }

        if(removeMissingPairDialog != null) {
            outState.putBoolean(REMOVE_MISSING_PAIR_DIALOG_INSTANCE_STATE_KEY, removeMissingPairDialog.isShowing());
        }

        super.saveResultSet(outState, key);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String key) {
        super.restoreResultSet(savedInstanceState, key);

        loaderInitialized = savedInstanceState.getBoolean(LOADER_INSTANCE_STATE_KEY);
        deleteDevice = (Device) savedInstanceState.getSerializable(DELETE_INSTANCE_STATE_KEY);

        // A delete that was running when state was saved is resumed. With the same loader id,
        // initLoader reattaches to a loader that still exists instead of starting a new delete.
        if (loaderInitialized && deleteDevice != null) {
            removePair(deleteDevice);
        }

        // Restore any shown dialogs
        boolean showPleaseWaitDialog = savedInstanceState.getBoolean(PLEASE_WAIT_DIALOG_INSTANCE_STATE_KEY, false);
        boolean showRemovePairDialog = savedInstanceState.getBoolean(REMOVE_PAIR_DIALOG_INSTANCE_STATE_KEY, false);
        boolean showRemoveMissingPairDialog = savedInstanceState.getBoolean(REMOVE_MISSING_PAIR_DIALOG_INSTANCE_STATE_KEY, false);

        // The else-if chain restores at most one dialog, in this priority: please-wait first, then
        // the pair confirmation, then the missing-speaker warning.
        if(showPleaseWaitDialog) {
            showPleaseWaitDialog();
        }
        else if(showRemovePairDialog) {
            showRemovePairDialog();
        }
        else if(showRemoveMissingPairDialog) {
            showRemoveMissingPairDialog();
        }
    }

    /**
     * Displays a dialog when the stereo pairs needs to be removed.
     */
    private void showRemovePairDialog() {

        // Built once and reused; the OK handler reads deleteDevice when clicked, so a reused
        // dialog deletes whichever pair was chosen last.
        if(removePairDialog == null) {
            final AlertDialog.Builder checkAlert = new AlertDialog.Builder(getActivity());

            checkAlert.setTitle(R.string.Are_you_sure);
            checkAlert.setMessage(R.string.This_will_remove_the_stereo_pair);
            checkAlert.setCancelable(true);
            checkAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    //	For  SEARCH:
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;

                }
            });

            checkAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // A null check covers a click after the pending pair has already been cleared
                    // by a finished delete.
                    if(deleteDevice != null) {
                        removePair(deleteDevice);
                    }
                }

            });
            checkAlert.setNegativeButton(android.R.string.cancel, null);

            removePairDialog = checkAlert.create();
        }

        removePairDialog.show();
    }

    /**
     * Displays a dialog when a stereo pair is missing speakers.
     */
    private void showRemoveMissingPairDialog() {

        if(removeMissingPairDialog == null) {
            final AlertDialog.Builder checkAlert = new AlertDialog.Builder(getActivity());

            checkAlert.setTitle(R.string.Missing_Speaker);
            checkAlert.setMessage(R.string.Both_speakers_should_be_present_to_remove_pairing);
            checkAlert.setCancelable(true);
            checkAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    //	For  SEARCH:
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;

                }
            });

            // Continue still goes ahead with the delete even though the pair is missing a speaker.
            checkAlert.setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(deleteDevice != null) {
                        removePair(deleteDevice);
                    }
                }
            });
            checkAlert.setNegativeButton(android.R.string.cancel, null);

            removeMissingPairDialog = checkAlert.create();
        }

        removeMissingPairDialog.show();
    }

    /**
     * Requests the stereo name screen for the provided playfiDevice object, which
     * allows you to rename an existing stereo pair in your network.
     *
     * @param playfiDevice the stereo pair object to be renamed
     *
     */
    private void openRenameScreen(Device playfiDevice) {

        // Open the rename screen
        Intent intentPair = new Intent();
        intentPair.setAction("com.solrovia.playfi.speaker.ui.stereo.stereo_name_fragment");
        // Passes the pair plus this fragment's tag, so the host knows which screen to return to
        // after renaming.
        intentPair.putExtra("com.solrovia.playfi.speaker.ui.stereo.playfi_device_intent_extra", playfiDevice);
        intentPair.putExtra("com.solrovia.playfi.speaker.ui.stereo.return_fragment_tag_intent_extra", "StereoSetupFragment");
        getBroadcastManager().sendBroadcast(intentPair);
    }

    /**
     * Removes an existing stereo pair from your local network.
     *
     * @param stereoPair the stereo pair object that is to be deleted
     *
     */
    private void removePair(final Device stereoPair) {

        // Set before initLoader so a state save during the delete records that it must be resumed.
        loaderInitialized = true;

        //Remove the pair
        LoaderManager.LoaderCallbacks<Boolean> deleteCallback = new LoaderManager.LoaderCallbacks<Boolean>() {

            // Called only when no loader with this id exists yet. The please-wait dialog therefore
            // appears for a new delete, but not when an existing loader is reattached.
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                AppLog.debug(logTag, "onCreateLoader called - stereoPair: " +stereoPair.getName());

                showPleaseWaitDialog();

                return new StereoDeleteLoader(getActivity(), stereoPair);
            }

            // The Boolean result is not inspected: the dialog closes and the list refreshes either
            // way.
            public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
                AppLog.debug(logTag, "onLoadFinished called");

                dismissPleaseWaitDialog();

                loaderInitialized = false;

                // The id must match the one in initLoader. Destroying the loader makes the next
                // delete build a new loader for its own pair, instead of getting back this
                // finished one.
                getLoaderManager().destroyLoader(2003);

                deleteDevice = null;

                // Rebuilds the list right away rather than waiting for the next poll message.
                refreshList();
            }

            public void onLoaderReset(Loader<Boolean> loader) {
                // Nothing is released here; the loader holds no resources of this fragment beyond
                // the callback.
                AppLog.debug(logTag, "onLoaderReset called");
            }
        };

        getLoaderManager().initLoader(2003, null, deleteCallback);
    }

    /**
     * Create and display a "Please Wait" that prevents any new touch events
     *
     */
    private void showPleaseWaitDialog() {
        // Dismisses any earlier instance first, so only one please-wait dialog exists and the
        // field always points at the visible one.
        dismissPleaseWaitDialog();
        pleaseWaitDialog = new ProgressDialog(getActivity());
        pleaseWaitDialog.setMessage(getString(R.string.Please_Wait));
        pleaseWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so back and outside touches cannot close it; only
        // dismissPleaseWaitDialog does.
        pleaseWaitDialog.setCancelable(false);

        pleaseWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //	For  SEARCH:
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;

            }
        });

        pleaseWaitDialog.show();
    }

    /**
     * Hides the "Please Wait" dialog and allows user interaction
     *
     */
    private void dismissPleaseWaitDialog() {
        // Safe to call repeatedly; a null field means nothing is showing.
        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }
    }

    /**
     * Handler that refreshes the list of stereo pairs
     * on every message it receives
     *
     */
    private static class RefreshHandler extends Handler {

        /**
         * A weak reference lets a fragment that has gone away be collected while messages are
         * still queued; such messages are then dropped.
         */
        private final WeakReference<StereoSetupFragment> fragmentRef;

        private RefreshHandler(StereoSetupFragment stereoFragment) {
            fragmentRef = new WeakReference<>(stereoFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // This Handler is created in onAttach on the main thread and so is bound to the main
            // looper. handleMessage therefore runs there, and setItems touches the views on the UI
            // thread.
            final StereoSetupFragment refreshedSetupFragment = fragmentRef.get();

            if (refreshedSetupFragment != null) {
                refreshedSetupFragment.refreshList();
            }
        }
    }

    /**
     * Refreshes the stereo pairs list setup
     *
     */
    private void refreshList() {

        // Replaces every row with a new build from the controller, so renames and deletions made
        // elsewhere appear on the next refresh.
        setItems(getThemeResId());

    }
}
