/*
 * Shows the surround-sound (rear channel) setups known to the PlayFiController as a list sorted by
 * name, and starts edit, rename, add and delete flows by sending broadcast intents. Once a delete
 * is requested, the fragment follows a state kept in SpeakerHelper. While pairing is in progress
 * it counts up to 25 seconds. Once paired, it asks the controller to start the rear channel
 * delete, and a delete result or a lost-connection event ends the flow. The state, the setup being
 * deleted and the elapsed pairing seconds are mirrored into SpeakerHelper, so onResume can restore
 * and continue the flow after a pause or recreation.
 */
package com.solrovia.playfi.rearchannel;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.speaker.SpeakerIconResolver;
import com.solrovia.playfi.sdk.controller.ChannelSetting;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.DeviceListener;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RearInfo;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.update.UpdateAvailability;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listens as a DeviceListener for setup changes throughout each resumed period. It listens as a
 * ControllerListener2, registered through addVolumeListener, only while a pairing or delete is in
 * flight.
 */
public class RearChannelListFragment extends BaseSetupDialogFragment implements ControllerListener2, DeviceListener {

    /**
     * Per-rule true/false table handed to SpeakerIconResolver.getIcon for every list item; being
     * static, it is filled once when the class loads and shared by all instances.
     */
    private static final Map<SpeakerIconResolver.IconRule, Boolean> ruleVisibility = new HashMap<>();
    private SpeakerIconResolver speakerIconResolver;
    /**
     * Copied from the "UpdateEntry" argument in onCreate and forwarded unchanged with the delete
     * broadcast.
     */
    private boolean updateEntry;

    static {
        ruleVisibility.put(SpeakerIconResolver.IconRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, false);
        ruleVisibility.put(SpeakerIconResolver.IconRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, false);
        ruleVisibility.put(SpeakerIconResolver.IconRule.LIST_ITEM_MCU_UPDATE_RULE, false);
        ruleVisibility.put(SpeakerIconResolver.IconRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, false);
        ruleVisibility.put(SpeakerIconResolver.IconRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, true);
        ruleVisibility.put(SpeakerIconResolver.IconRule.LIST_ITEM_SPOTIFY_RULE, true);
        ruleVisibility.put(SpeakerIconResolver.IconRule.LIST_ITEM_BLUETOOTH_RULE, true);
        ruleVisibility.put(SpeakerIconResolver.IconRule.LIST_ITEM_PAIRED_RULE, true);
        ruleVisibility.put(SpeakerIconResolver.IconRule.LIST_ITEM_LINKED_RULE, true);
        ruleVisibility.put(SpeakerIconResolver.IconRule.LIST_ITEM_LINE_IN_RULE, true);
        ruleVisibility.put(SpeakerIconResolver.IconRule.LIST_ITEM_REAR_CHANNEL_RULE, true);
        ruleVisibility.put(SpeakerIconResolver.IconRule.LIST_ITEM_TV_MULTIROOM_RULE, true);
        ruleVisibility.put(SpeakerIconResolver.IconRule.LIST_ITEM_IN_UPDATE_RULE, true);
        ruleVisibility.put(SpeakerIconResolver.IconRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);
        ruleVisibility.put(SpeakerIconResolver.IconRule.LIST_ITEM_NAME_BASED_RULE, true);
        ruleVisibility.put(SpeakerIconResolver.IconRule.LIST_ITEM_STEREO_RULE, false);
        ruleVisibility.put(SpeakerIconResolver.IconRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, false);
        ruleVisibility.put(SpeakerIconResolver.IconRule.LIST_ITEM_DEFAULT_RULE, true);
    }

    /**
     * Running pairing counter, or null when none is active; only startPairingTimer and
     * stopPairingTimer assign it.
     */
    private PairingCounterTask pairingTimer;
    private final SetupNameComparator setupComparator = new SetupNameComparator();
    private final PlayFiController setupController = PlayFiController.getInstance();
    /**
     * Local copy of the flow state; enterState keeps it equal to SpeakerHelper's copy, and
     * onResume reloads it from there.
     */
    private SpeakerHelper.SetupState state;
    /**
     * Setup whose delete is under way, or null; while it is set, adding a setup or starting
     * another delete is refused with a toast.
     */
    private RearInfo deletingSetup;
    /**
     * Holds the pairing counter's elapsed seconds, saved in SpeakerHelper's device index slot, so
     * a resumed fragment can keep counting; onResume restarts the counter only when this is zero
     * or more.
     */
    private int pairTimeout;

    /**
     * Creates a new instance carrying the "UpdateEntry" argument.
     *
     * @return RearChannelListFragment
     */
    public static RearChannelListFragment newInstance(boolean updateEntryFlag) {
        RearChannelListFragment fragment = new RearChannelListFragment();
        Bundle _args = new Bundle();
        _args.putBoolean("UpdateEntry", updateEntryFlag);
        fragment.setArguments(_args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built by newInstance; without that Bundle, getArguments()
        // returns null and this line throws.
        updateEntry = getArguments().getBoolean("UpdateEntry");
    }

    @Override
    protected String getLogTag() {
        return "RearChannelListFragment";
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // Inflated with no parent, so the returned TextView is unattached and carries its own
        // padding set below.
        TextView emptyMessage = (TextView) inflater.inflate(R.layout.generic_emptyview_text, null, false);
        emptyMessage.setText(R.string.Press_The_Add_Button_Below_To_Setup_Surround_Sound);
        // getDimension yields pixels as a float; the truncated value pads only left and right, top
        // and bottom stay zero.
        int padding = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
        emptyMessage.setPadding(padding, 0, padding, 0);
        return emptyMessage;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_RearChannel_List;
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Surround_Sound);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected Drawable getActionBarIcon() {
        ApplicationSingleton app = ApplicationSingleton.getInstance();
        Drawable drawable = app.combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.modular_icon_surround_sound);
        // mutate() detaches the drawable's state before wrapping, so the tint applied next does
        // not change other drawables built from the same resources.
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, getResources().getColor(R.color.modular_menu_icon_color));
        return drawable;
    }

    @Override
    protected boolean isFloatingButtonVisible() {
        return true;
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        // getThemeResId calls into this resolver, so it is created before the base class builds
        // the content view.
        speakerIconResolver = new SpeakerIconResolver(context);
        View view = super.createContentView(context, container, savedInstanceState);
        setFloatingButtonImageResource(R.drawable.generic_ic_add);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the flow from SpeakerHelper, which outlives this fragment instance; enterState,
        // setDeletingSetup and setPairTimeout write these three values back.
        state = SpeakerHelper.getState();
        deletingSetup = SpeakerHelper.getSpeakerController();
        pairTimeout = SpeakerHelper.getDeviceIndex();

        AppLog.log("RearChannelListFragment", "onResume State [" + state + "], Deleting Setup [" + deletingSetup + "] Pair Timer [" + pairTimeout + "]");

        refreshList();

        // Registered on every resume and removed in onPause, so setup changes are only applied to
        // a visible list.
        setupController.addListener((DeviceListener) this);

        switch (state) {
            case PAIRING_IN_PROGRESS_STATE:
                // Pairing events arrive through this listener, so it is registered before the
                // paired check and before the counter starts.
                setupController.addVolumeListener((ControllerListener2) this);

                // If pairing finished while the fragment was paused, no STATE_PAIRED event will
                // arrive, so the flow moves straight on to the delete here.
                if (setupController.isPaired(SpeakerEnums.ZoneLayout.REAR_CHANNEL_ZONE)) {
                    AppLog.log("RearChannelListFragment", "onResume - Paired");
                    onPaired();
                } else {
                    // Resumes the counter from the saved seconds: paused at 10, it restarts at 10
                    // and reports failure after 15 more. A null setup or a negative count leaves
                    // nothing to resume.
                    if ((deletingSetup != null) && (pairTimeout >= 0)) {
                        AppLog.log("RearChannelListFragment", "onResume - Pairing in progress");
                        startPairingTimer(pairTimeout);
                    }
                }
                break;

            case REAR_CHANNEL_DELETE_IN_PROGRESS_STATE:
                boolean needRegister = true;
                // The last event recorded for the rear channel zone tells whether the speaker
                // dropped out while the fragment was away.
                ControllerEvent _event = setupController.getZoneEvent(SpeakerEnums.ZoneLayout.REAR_CHANNEL_ZONE);
                AppLog.log("RearChannelListFragment", "onResume - Delete in progress, state [" + _event + "]");
                if (_event != null) {
                    switch (_event) {
                        case COMMUNICATION_LOST:
                        case POWER_OFF:
                        case TAKEN_OVER:
                        case STATE_UNPAIRED:
                            // The speaker is gone during delete, clean up the state.
                            resetToIdle();
                            needRegister = false;
                            break;

                        default:
                            break;
                    }
                }

                if (needRegister) {
                    // Check for the RCN delete result.
                    setupController.addVolumeListener((ControllerListener2) this);
                    // A delete that finished while paused left its outcome here; null means it is
                    // still running, and the listener registered above will deliver the result
                    // later.
                    Boolean result = setupController.getRearChannelDeleteResult();
                    AppLog.log("RearChannelListFragment", "onResume - Delete in progress, Result [" + result + "]");
                    if (result != null) {
                        onDeleteResult(result);
                    }
                }
                break;

            case IDLE_STATE:
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.log("RearChannelListFragment", "onPause");

        // Stopping the counter saves its elapsed seconds through setPairTimeout, which onResume
        // uses to continue counting.
        stopPairingTimer();

        setupController.removeListener((DeviceListener) this);
        setupController.removeVolumeListener((ControllerListener2) this);
    }

    /**
     * Builds one list item per rear channel setup, in name order, taking the title from the setup
     * and the icon, tint and label from SpeakerIconResolver.
     */
    @Override
    protected List<ListItemData> getThemeResId() {
        ListItemData setupItem;
        List<ListItemData> channels = new ArrayList<>();
        List<RearInfo> setupList = setupController.getRearChannels();

        // Sorts the list returned by the controller in place, using SetupNameComparator.
        Collections.sort(setupList, setupComparator);

        // Advances only for items whose icon the resolver marks dynamic, so those items take the
        // iconColors entries in turn; with four colors, the sixth dynamic icon gets index 5 % 4 =
        // 1.
        int dynamicIndex = 0;
        for (RearInfo info : setupList) {
            setupItem = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU);
            int colorIndex = dynamicIndex % SpeakerIconResolver.iconColors.size();
            int speakerColor = SpeakerIconResolver.iconColors.get(colorIndex);
            // Out-parameters filled in by getIcon; their values after the call decide the color
            // advance, the label source, the tint and the expanded flag below.
            AtomicBoolean isDynamic = new AtomicBoolean(false);
            AtomicBoolean computedSubtext = new AtomicBoolean(false);
            StringBuilder sbSubtext = new StringBuilder();
            AtomicBoolean tintIcon = new AtomicBoolean(false);
            AtomicBoolean weightedIcon = new AtomicBoolean(false);
            Drawable drawable = speakerIconResolver.getIcon(info, speakerColor, isDynamic, computedSubtext, sbSubtext, tintIcon, weightedIcon, ruleVisibility);
            String subTxt = null;
            boolean addWeightToIcon = false;
            // With no drawable, the item keeps a null label, gets no tint call and is not
            // expanded.
            if (drawable != null) {
                Context context = getThemedContext();
                // The first argument to setTint is the inverse of tintIcon. This initial value
                // is kept only when tintIcon is false.
                int color = -666;
                if (isDynamic.get()) dynamicIndex++;
                // A tinted icon also marks the row expanded; weightedIcon selects dark red instead
                // of black as the tint color.
                if (tintIcon.get()) {
                    addWeightToIcon = true;
                    if (weightedIcon.get())
                        color = ContextCompat.getColor(context, android.R.color.holo_red_dark);
                    else color = ContextCompat.getColor(context, android.R.color.black);
                }
                setupItem.setTint(!tintIcon.get(), color);

                // Uses the resolver's subtext when it produced one. Otherwise the base ids of the
                // setup's distinct devices are joined with ", ", so ids x, y and z give "x, y, z"
                // and no devices give an empty label.
                if (computedSubtext.get()) {
                    subTxt = sbSubtext.toString();
                } else {
                    StringBuilder sb = new StringBuilder();
                    List<ChannelSetting> rearChannelSpeakers = info.getDistinctDevices();
                    for (int _index = 0, count = rearChannelSpeakers.size(); _index < count; _index++) {
                        sb.append(rearChannelSpeakers.get(_index).getBaseId());
                        if ( _index < count - 1){
                            sb.append(", ");
                        }
                    }
                    subTxt = sb.toString();
                }
            }

            setupItem.setTitle(info.getName());
            setupItem.setLabel(subTxt);
            setupItem.setIcon(drawable);
            setupItem.setClickable(true);
            setupItem.setExpanded(addWeightToIcon);
            // Menu resource for the row's popup; its rename and delete item ids are acted on in
            // onPopupMenuShown and onPopupMenuItemClick.
            setupItem.setColumns(R.menu.playlist_rename_menu);
            // The RearInfo travels as payload so the click and menu handlers can cast it back.
            setupItem.setPayload(info);
            channels.add(setupItem);
        }
        return channels;
    }

    @Override
    protected void onItemSelected(AdapterView<?> listView, View view, int position, long id, ListItemData listItem) {
        RearInfo setup = (RearInfo) listItem.getPayload();
        // Passing true means a pending update shows the delete-for-update dialog instead of
        // opening the edit screen.
        if (canModifySetup(setup, true)) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.surround_sound.edit_intro_fragment");
            intent.putExtra("com.solrovia.playfi.surround_sound.setup_info_serializable_arg", setup);
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    protected void onPopupMenuShown(PopupMenu popupMenu, ListItemData listItem, int position) {
        RearInfo channel = (RearInfo) listItem.getPayload();

        // Rename is hidden while an update is available; delete stays visible and takes the
        // shortcut in onPopupMenuItemClick.
        if (hasUpdatePending(channel)) {
            popupMenu.getMenu().findItem(R.id.playlist_rename).setVisible(false);
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popupMenu, MenuItem item, ListItemData listItem, final int position) {
        final RearInfo setup = (RearInfo) listItem.getPayload();
        boolean isActionCompleted = true;

        switch (item.getItemId()) {
            case R.id.playlist_rename:
                if (canModifySetup(setup, false)) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.surround_sound.rename_fragment");
                    intent.putExtra("com.solrovia.playfi.surround_sound.rename_serializable_arg", setup);
                    getBroadcastManager().sendBroadcast(intent);
                }

                break;

            case R.id.playlist_delete:
                // With an update pending, deletion skips both canModifySetup and the confirmation
                // dialog.
                if (hasUpdatePending(setup)) {
                    // Update pending.
                    onDeleteSetupConfirmed(setup);
                } else {
                    // No update pending.
                    if (canModifySetup(setup, false)) {
                        // Nothing is deleted here; the dialog is shown with the setup attached.
                        showDialog(SpeakerHelper.DialogType.DELETE_SETUP_DIALOG, setup);
                    }
                }

                break;

            default:
                // Unhandled items return false so the caller can deal with them.
                isActionCompleted = false;
        }

        return isActionCompleted;
    }

    @Override
    protected void onFloatingButtonClicked(View view) {
        // A new setup cannot be added while a delete is in flight; the toast matches the one in
        // deleteSetup.
        if (deletingSetup != null) {
            Toast.makeText(getActivity(), String.format(getString(R.string.Setup_Being_Deleted), deletingSetup.getName()), Toast.LENGTH_SHORT).show();
            AppLog.log("RearChannelListFragment", "onFloatingActionButtonClick - Setup [" + deletingSetup.getName() + "] is being deleted");
        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.surround_sound.setup_fragment");
            getBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    protected final void onMcuUpdateAccepted(Device device) {
        // Both overrides cast the device to RearInfo and funnel into deleteSetup, so each path
        // passes its in-flight and pending-delete checks.
        deleteSetup((RearInfo) device);
    }

    @Override
    protected final void onDeleteSetupConfirmed(Device device) {
        deleteSetup((RearInfo) device);
    }

    /**
     * Additions and removals are ignored here; only onSetupsChanged and onSetupsUpdated rebuild
     * the list.
     */
    @Override
    public void onSetupsAdded(List<RearInfo> channels) {
    }

    @Override
    public void onSetupsChanged(List<RearInfo> channels) {
        refreshList();
    }

    @Override
    public void onSetupsRemoved(List<RearInfo> channels) {
    }

    @Override
    public void onSetupsUpdated(List<RearInfo> channels) {
        refreshList();
    }

    /**
     * Rebuilds the list items while the fragment is resumed.
     */
    private void refreshList() {
        // Callbacks can arrive while paused; skipping them loses nothing because onResume rebuilds
        // the list.
        if (isResumed()) {
            setItems(getThemeResId());
        }
    }

    /**
     * Attempts to delete the given {@link RearInfo}
     *
     * @param setupItem the {@link RearInfo} to delete
     */
    private void deleteSetup(RearInfo setupItem) {
        // Only one delete may run at a time; any recorded deletingSetup blocks a new one.
        if (deletingSetup != null) {
            Toast.makeText(getActivity(), String.format(getString(R.string.Setup_Being_Deleted), deletingSetup.getName()), Toast.LENGTH_SHORT).show();
            AppLog.log("RearChannelListFragment", "deleteSetup - Setup [" + deletingSetup.getName() + "] is being deleted");
        } else {
            boolean isUpdating = false;
            // An exception from the pending check counts as not pending, so the delete goes ahead.
            try {
                isUpdating = setupController.isSetupDeletePending(setupItem);
            } catch (Device.DeviceException e) {
                // Treated as no pending delete.
            }

            if (isUpdating) {
                Toast.makeText(getActivity(), String.format(getString(R.string.Setup_Being_Deleted), setupItem.getName()), Toast.LENGTH_SHORT).show();
                AppLog.log("RearChannelListFragment", "deleteSetup - Pending delete on Setup [" + setupItem.getName() + "]");
            } else {
                // Recording the setup first registers the volume listener and saves it in
                // SpeakerHelper, so result events that follow the broadcast are received.
                setDeletingSetup(setupItem);

                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.surround_sound.delete_fragment");
                intent.putExtra("com.solrovia.playfi.surround_sound.setup_info_serializable_arg", setupItem);
                intent.putExtra("UpdateEntry", updateEntry);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onControllerEvent(ControllerEvent event, String ipAddress, SpeakerEnums.ZoneLayout group) {
        // Events are dropped while paused; onResume re-reads the zone event and delete result
        // instead.
        if (isResumed()) {
            switch (group) {
                // Only rear channel zone events move the delete flow; for other zones only
                // FOUND_DEVICES matters, and it just refreshes the list.
                case REAR_CHANNEL_ZONE:
                    switch (event) {
                        case COMMUNICATION_LOST:
                        case POWER_OFF:
                        case TAKEN_OVER:
                        case STATE_UNPAIRED:
                            AppLog.log("RearChannelListFragment", "Device Connection Lost [" + event + "], Setup [" + deletingSetup + "]");
                            // The speaker is gone, so the recorded setup is dropped and the flow
                            // returns to idle without releasing the zone.
                            resetToIdle();
                            break;

                        case STATE_PAIRED:
                            AppLog.log("RearChannelListFragment", "Pairing successfully, Setup [" + deletingSetup + "]");
                            onPaired();
                            break;

                        case STATE_REAR_CHANNEL_DELETE_SUCCEED:
                            AppLog.log("RearChannelListFragment", "RCN Delete Successful, Setup [" + deletingSetup + "]");
                            onDeleteResult(true);
                            break;

                        case STATE_REAR_CHANNEL_DELETE_FAILED:
                            AppLog.log("RearChannelListFragment", "RCN Delete Failed, Setup [" + deletingSetup + "]");
                            onDeleteResult(false);
                            break;

                        case NETWORK_HAS_CHANGED:
                            refreshList();
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    switch (event) {
                        case FOUND_DEVICES:
                            refreshList();
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    private void startPairingTimer(int timeout) {
        // Any running counter is stopped first, which also saves its count, so at most one counter
        // runs.
        stopPairingTimer();
        pairingTimer = new PairingCounterTask(timeout);
        pairingTimer.execute();
        AppLog.log("RearChannelListFragment", "Start Pairing Timer Timeout [" + timeout + "], Task Object [" + pairingTimer + "]");
    }

    private void stopPairingTimer() {
        if (pairingTimer != null) {
            // cancel(true) interrupts the counter's sleep; its elapsed seconds are then saved so a
            // later start can continue from them.
            boolean result = pairingTimer.cancel(true);
            AppLog.log("RearChannelListFragment", "Stop Pairing Timer at [" + pairingTimer.getElapsedSeconds() + "], Object [" + pairingTimer + "] Result [" + result + "]");

            setPairTimeout(pairingTimer.getElapsedSeconds());
            pairingTimer = null;
        }
    }

    private void releaseRearChannelZone() {
        // Resets the rear channel zone and stops the counter; the controller's zones are released
        // as a whole only once no zone remains paired.
        setupController.resetZone(SpeakerEnums.ZoneLayout.REAR_CHANNEL_ZONE);

        stopPairingTimer();

        if(setupController.numberOfPairedZones() == 0) {
            setupController.releaseZones();
        }
    }

    private void resetToIdle() {
        // Clearing the setup also removes the volume listener, so no further pairing or delete
        // events reach this fragment.
        setDeletingSetup(null);
        enterState(SpeakerHelper.SetupState.IDLE_STATE);
    }

    private void onPaired() {
        stopPairingTimer();
        // The state moves to delete-in-progress before the delete starts, so a resume in between
        // takes the delete branch and polls for the result.
        enterState(SpeakerHelper.SetupState.REAR_CHANNEL_DELETE_IN_PROGRESS_STATE);
        setupController.startRearChannelDelete();
    }

    private void onDeleteResult(boolean success) {

        // Either outcome ends in REAR_CHANNEL_DELETE_COMPLETE_STATE with the zone released; only a
        // failure shows a toast.
        setDeletingSetup(null);
        enterState(SpeakerHelper.SetupState.REAR_CHANNEL_DELETE_COMPLETE_STATE);
        releaseRearChannelZone();
        if (!success) {
            Toast.makeText(getThemedContext(), "Rear Channel Delete Failed", Toast.LENGTH_SHORT).show();
        }
    }

    private void enterState(SpeakerHelper.SetupState newState) {
        // Each state change after onResume goes through here, keeping the field and SpeakerHelper
        // in step.
        state = newState;
        SpeakerHelper.setState(newState);
    }

    private void setDeletingSetup(RearInfo setup) {
        // The volume listener stays registered exactly while a setup is recorded as being deleted.
        if (setup == null) {
            setupController.removeVolumeListener((ControllerListener2) this);
        } else {
            setupController.addVolumeListener((ControllerListener2) this);
        }

        deletingSetup = setup;
        SpeakerHelper.setSpeakerController(setup);
    }

    private void setPairTimeout(int timeout) {
        // Saves the elapsed pairing seconds both locally and in SpeakerHelper.
        pairTimeout = timeout;
        SpeakerHelper.setDeviceIndex(timeout);
    }

    private boolean canModifySetup(RearInfo setup, boolean delete) {
        // Returns true only if no check objects, and each refusal shows a toast or dialog. Checks
        // run in order: a setting change, a running update, a pending update (only when delete is
        // true), then a recovery or mandatory update. A setup with both a mandatory update and a
        // running update only gets the update-in-progress toast.
        boolean canModify = false;
        UpdateType type = updateManager.getUpdateStatusFor((Device) setup);

        if (app.isSettingChangeInProgress(setup)) {
            Toast.makeText(getThemedContext(), R.string.Setting_Change_In_Progress, Toast.LENGTH_SHORT).show();
        } else if (setupController.isUpdateInProgressForDevice(setup)) {
            Toast.makeText(getThemedContext(), R.string.Update_In_Progress, Toast.LENGTH_SHORT).show();
        } else if (delete && hasUpdatePending(setup)) {
            // Offer deleting the setup for the pending update.
            showDialog(SpeakerHelper.DialogType.DELETE_SURROUND_SETUP_FOR_UPDATE, setup);
        } else if (type == UpdateType.RECOVERY_UPDATE || type == UpdateType.MANDATORY_UPDATE) {
            showDialog(SpeakerHelper.DialogType.MANDATORY_CAPRICA_UPDATE_DIALOG, setup);
        } else {
            canModify = true;
        }

        return canModify;
    }

    private boolean hasUpdatePending(RearInfo channel) {
        // Pending means the update manager reports availability UPDATE for this setup.
        return (updateManager.getUpdateAvailability(channel) == UpdateAvailability.UPDATE);
    }

    /**
     * Raw Comparator that casts both items to RearInfo and orders names with String.compareTo,
     * which is case-sensitive, so "Zone" sorts before "den".
     */
    private static class SetupNameComparator implements Comparator {

        @Override
        public int compare(Object sc1, Object sc2) {
            return this.compareNames((RearInfo) sc1, (RearInfo) sc2);
        }

        public int compareNames(RearInfo sc1, RearInfo sc2) {
            return sc1.getName().compareTo(sc2.getName());
        }
    }

    /**
     * Counts seconds in the background, starting from a given value and stopping at 25;
     * onPostExecute treats the end of the count as a pairing failure.
     */
    private class PairingCounterTask extends DefaultPriorityAsyncTask<Void, Void, Void> {

        private int elapsedSeconds = 0;

        PairingCounterTask(int _elapsedSeconds) {
            // Starting from a saved count lets a resumed pairing keep one overall 25-second limit.
            elapsedSeconds = _elapsedSeconds;
        }

        int getElapsedSeconds() {
            return elapsedSeconds;
        }

        @Override
        protected Void doInBackground(Void... param) {

            // Each pass sleeps about one second; an interrupted sleep still counts, and the loop
            // then sees the cancel and exits.
            while (!isCancelled() && elapsedSeconds < 25) {
                try {
                    AppLog.log("RearChannelListFragment", "PairingCounterTask - Counter [" + elapsedSeconds + "]");
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                elapsedSeconds++;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            AppLog.log("RearChannelListFragment", "Pairing failed, Object [" + this + "]");

            Toast.makeText(RearChannelListFragment.this.getThemedContext(), R.string.Pairing_Failed, Toast.LENGTH_SHORT).show();
            // The count is zeroed before stopPairingTimer, so zero rather than 25 is saved as the
            // elapsed time; then the setup is cleared, the state goes idle and the zone is
            // released.
            elapsedSeconds = 0;
            setDeletingSetup(null);
            enterState(SpeakerHelper.SetupState.IDLE_STATE);
            stopPairingTimer();
            releaseRearChannelZone();
        }
    }
}
