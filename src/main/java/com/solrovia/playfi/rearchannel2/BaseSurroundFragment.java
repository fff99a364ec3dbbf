package com.solrovia.playfi.rearchannel2;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.ListPopupWindow;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.rearchannel.SpeakerHelper;
import com.solrovia.playfi.rearchannel.SpeakerType;
import com.solrovia.playfi.sdk.controller.ChannelSetting;
import com.solrovia.playfi.sdk.controller.CommandResult;
import com.solrovia.playfi.sdk.controller.DeviceGroup;
import com.solrovia.playfi.sdk.controller.DeviceListener;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RearInfo;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base fragment for various components related to Surround Sound.
 **/
abstract class BaseSurroundFragment extends DummyTaskListFragment implements DeviceGroup, DeviceListener {
    /** Map used to convert between ChannelSetting.ChannelType and SpeakerType. **/
    private static final Map<ChannelSetting.ChannelType, SpeakerType> channelToSpeaker = new HashMap<>();

    static {
        // Every channel type found in a setup must have an entry here. An unmapped type yields a
        // null SpeakerType, and its level lookups fail.
        channelToSpeaker.put(ChannelSetting.ChannelType.MASTER_CHANNEL, SpeakerType.SPEAKER_TYPE_FRONT_DEVICE);
        channelToSpeaker.put(ChannelSetting.ChannelType.LEFT_CHANNEL, SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE);
        channelToSpeaker.put(ChannelSetting.ChannelType.RIGHT_CHANNEL, SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE);
        channelToSpeaker.put(ChannelSetting.ChannelType.REAR_CHANNEL, SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE);
    }

    /** The controller used to communicate with devices. **/
    protected PlayFiController controller;
    /** The RearInfo the user is currently changing settings for. **/
    private RearInfo setupInfo;

    /** The popup window used to allow the user to select the new value. **/
    private ListPopupWindow popup;

    /** Current level/distance value of each channel. **/
    private final Map<SpeakerType, Integer> levels = new HashMap<>();
    /** Whether each channel has a change waiting for the device's answer. **/
    private final Map<SpeakerType, Boolean> pendingFlags = new HashMap<>();
    /** Delayed Runnables that apply a channel's value once the user stops changing it. **/
    private final Map<SpeakerType, Runnable> pendingUpdates = new HashMap<>();
    /**
     * Map of the various ChannelState objects, indexed by device ID.
     * <p>
     * Used to track the last value sent to each channel and how often it was sent, so a failed change can be
     * resent and the user told once the limit is reached.
     */
    private final Map<String, ChannelState> channelStates = new HashMap<>();
    /** Delayed Runnables that refresh the list while a channel's change is pending. **/
    private final Map<SpeakerType, RefreshRunnable> progressRunnables = new HashMap<>();
    /** The Handler used for scheduling/removing the various Runnables. **/
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Task that handles changing the value by 1 unit while holding on the increment/decrement button. **/
    private Runnable incDecRunnable;
    /** Tracks when a change was started so we can make sure we have fresh data from the SDK once its finished. **/
    private long lastChangeTime = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The maps of levels, pending flags and channel states survive configuration changes
        // together with the fragment.
        setRetainInstance(true);

        // The arguments must carry a RearInfo under "SetupInfo". Without it the fragment refuses
        // to start.
        setupInfo = (RearInfo) getArguments().getSerializable("SetupInfo");
        if (setupInfo == null) {
            throw new IllegalStateException("Fragment should be created with a bundle having SETUP_INFO");
        }
        controller = PlayFiController.getInstance();
        loadLevels();

        // Pending state needs to be tracked for speaker type.
        for (SpeakerType speakerType : SpeakerType.values()) {
            // getThemeResId unboxes these flags, so every type needs an entry before the first
            // list build.
            pendingFlags.put(speakerType, false);
        }
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        View result = super.createContentView(context, container, savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = inflater.inflate(R.layout.rearchannel_list_header_layout, null);
        // Consume touches on the header so they don't reach the list items.
        headerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        TextView headerMessage = (TextView) headerView.findViewById(R.id.header_text);
        headerMessage.setText(getHeaderTextId());
        ImageView headerImage = (ImageView) headerView.findViewById(R.id.header_image);
        Drawable layeredIconImageResource = SpeakerHelper.createLayerDrawable(context, getSpeakerIconResId(), getIconResId(), false);
        headerImage.setImageDrawable(layeredIconImageResource);
        // The header is part of the list view, above the speaker rows.
        getListView().addHeaderView(headerView);

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs before the listeners are registered, so a deleted or changed setup is handled
        // before any callback arrives.
        checkSetupStillExists();

        controller.addListener((DeviceListener) this);
        controller.addDeviceListener((DeviceGroup) this);

        // Update settings on SDK.
        pushValues();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Nothing may run on the main-looper handler while paused. Stepping stops, and changes
        // still waiting for their 500 ms delay are dropped, not sent.
        if (incDecRunnable != null) {
            AppLog.debug(logTag, "Removing IncDec Runnable [" + incDecRunnable + "]");
            handler.removeCallbacks(incDecRunnable);
        }
        for (RefreshRunnable progressRunner : progressRunnables.values()) {
            AppLog.debug(logTag, "Removing Progress Runnable [" + progressRunner + "]");
            handler.removeCallbacks(progressRunner);
        }
        for (Runnable runnable : pendingUpdates.values()) {
            AppLog.debug(logTag, "Removing Speaker Runnable [" + runnable + "]");
            handler.removeCallbacks(runnable);
        }

        // Editing is released only after the listeners are gone, so no callback arrives for a
        // released setup.
        String firstSetupId = setupInfo.getMasterId();
        controller.removeListener((DeviceListener) this);
        controller.removeDeviceListener((DeviceGroup) this);
        releaseSetup(firstSetupId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(popup!=null) {
            popup.dismiss();
            popup = null;
        }
    }

    /** {@inheritDoc} **/
    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_RearChannel_Edit;
    }

    /** {@inheritDoc} **/
    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    /**
     * Returns the tinted icon to display in the toolbar.
     *
     * @return the Surround Sound icon to be displayed in the toolbar menu.
     */
    @Override
    protected Drawable getCurrentItem() {
        Drawable icon = DrawableCompat.wrap(ApplicationSingleton.getInstance().combineImages(getResources(),
                R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.modular_icon_surround_sound).mutate());
        DrawableCompat.setTint(icon, getResources().getColor(R.color.modular_menu_icon_color));

        return icon;
    }

    /** {@inheritDoc} **/
    @Override
    protected final List<ListItemData> getThemeResId() {
        List<ListItemData> result = new ArrayList<>();
        List<ChannelSetting> channels = setupInfo.getDevices();

        // Keep track of the individual views so we can ensure the proper display order.
        Map<SpeakerType, ListItemData> speakerToData = new HashMap<>();
        for (ChannelSetting channel : channels) {
            SpeakerType type = channelToSpeaker.get(channel.getChannelType());
            if (!isSpeakerEnabled(type)) {
                continue;
            }
            // Unboxed, so loadLevels must have stored a value for every enabled type in the setup.
            int speakerLevel = levels.get(type);

            ListItemData data = new ListItemData(ListItemType.LIST_ITEM_TEXT_INC_DEC_COUNTERBOX);
            data.setTitle(updateVisibleItems(type) + ":");
            data.setSubtitle(formatValue(speakerLevel));
            data.setPayload(new ChannelTag(channel.getKey(), speakerLevel, type));
            // The expanded state of the row is what shows a change waiting for the device.
            boolean isPending = pendingFlags.get(type);
            data.setExpanded(isPending);

            speakerToData.put(type, data);
        }

        // Rows are added in a fixed order (front, left, right, rear), whatever order the setup
        // lists its devices in.
        ListItemData masterData = speakerToData.get(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE);
        ListItemData leftData = speakerToData.get(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE);
        ListItemData rightData = speakerToData.get(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE);
        ListItemData rearData = speakerToData.get(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE);

        // Need to put the items in a specific order.  This guarantees the positions even if some
        // speakers are left out.
        if (masterData != null) {
            result.add(masterData);
        }
        if (leftData != null) {
            result.add(leftData);
        }
        if (rightData != null) {
            result.add(rightData);
        }
        if (rearData != null) {
            result.add(rearData);
        }

        return result;
    }

    /** {@inheritDoc} **/
    @Override
    protected void onTextClicked(final ListItemData item, int positionInList, final TextView anchor) {
        final ChannelTag tag = (ChannelTag) item.getPayload();
        final int minValue = getMinValue();
        int maxValue = getMaxValue();
        Context context = anchor.getContext();

        List<String> selections = new ArrayList<>();
        // Entry index is value minus minimum. For levels from -10 to 10, index 0 is -10 and index
        // 20 is 10.
        for (int current = minValue; current <= maxValue; ++current) {
            selections.add(formatValue(current));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.popup_list_item_text, selections);

        popup = new ListPopupWindow(context);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reverses the index mapping. For example, minimum -10 and position 13 give 3.
                int newValue = minValue + position;
                // Picking the value already shown sends nothing and leaves any pending send in
                // place.
                if (tag.value != newValue) {
                    setValueImmediately(item, anchor, newValue);
                    scheduleApply(item);
                }

                popup.dismiss();
                popup = null;
            }
        });

        popup.setModal(true);
        popup.setAnchorView(anchor);
        popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
        popup.setAdapter(adapter);
        // The popup has a fixed height of 240 dp, so longer lists scroll.
        popup.setHeight(ApplicationSingleton.dpToPx(240));

        popup.show();
        // The selection can only be set once the popup is shown.  Since we list the minimum value at the top,
        // subtracting the minimum value from the current gives us the appropriate selection.
        popup.setSelection(tag.value - minValue);
    }

    /** {@inheritDoc} **/
    @Override
    protected void onItemSelected(AdapterView<?> listView, View currentView, int position, long id, ListItemData data) {
    }

    /** {@inheritDoc} **/
    @Override
    protected boolean canOpenTextMenu(ListItemData item, int positionInList, TextView anchor) {
        // Starts stepping the value up while resumed. The value is sent later through
        // scheduleApply.
        if (isResumed()) {
            startStepping(item, anchor, true);
        }

        return true;
    }

    /** {@inheritDoc} **/
    @Override
    protected boolean isItemDeletable(ListItemData item, int positionInList) {
        // Ends stepping and sends the reached value after 500 ms. This returns true whether or not
        // the fragment is resumed.
        if (isResumed()) {
            scheduleApply(item);
        }

        return true;
    }

    /** {@inheritDoc} **/
    @Override
    protected boolean canOpenTextDetail(ListItemData item, int positionInList, TextView anchor) {
        // Starts stepping the value down while resumed.
        if (isResumed()) {
            startStepping(item, anchor, false);
        }

        return true;
    }

    /** {@inheritDoc} **/
    @Override
    protected boolean isItemMovable(ListItemData item, int positionInList) {
        // Ends stepping and sends the reached value after 500 ms.
        if (isResumed()) {
            scheduleApply(item);
        }

        return true;
    }

    /** {@inheritDoc} **/
    @Override
    protected void onItemDoubleClick(ListItemData item, int positionInList) {
        // This value still passes through isValidValue. If rejected, nothing is stored, sent or
        // marked pending.
        int masterLevel;
        if (item.getDividerVisible()) {
            masterLevel = SpeakerHelper.getLabelResource(setupInfo.getMasterId());
        } else {
            masterLevel = 255;
        }

        ChannelTag tag = (ChannelTag) item.getPayload();
        // Sent straight away, without the 500 ms delay used for stepping and the popup.
        boolean applied = applyValue(item, tag.speakerType, masterLevel, true);

        if (applied) {
            setItems(getThemeResId());
            beginPendingChange(tag.speakerType);
        }
    }

    /** {@inheritDoc} **/
    @Override
    public void onSetupsChanged(List<RearInfo> setupList) {
        // Ignored while paused. onResume compares the setup against the controller's list again.
        if (!isResumed()) {
            return;
        }

        RearInfo updatedSetup = null;
        for (RearInfo info : setupList) {
            if (isCurrentSetup(info)) {
                updatedSetup = info;
                break;
            }
        }

        if (updatedSetup != null) {
            switchSetup(updatedSetup);
        }
    }

    /** {@inheritDoc} **/
    @Override
    public void onSetupsAdded(List<RearInfo> setupList) {
        // Do nothing.
    }

    /** {@inheritDoc} **/
    @Override
    public void onSetupsRemoved(List<RearInfo> setupList) {
        if (!isResumed()) {
            return;
        }

        // Relies on RearInfo.equals to recognise the removed setup.
        if (setupList.contains(setupInfo)) {
            showSetupDeleted();
        }
    }

    /** {@inheritDoc} **/
    @Override
    public void onSetupsUpdated(List<RearInfo> setupList) {
        // Do nothing.
    }

    /** {@inheritDoc} **/
    @Override
    public void onCommandResult(CommandResult state, String deviceId) {
        // isChannelMissing dereferences the ID, so it is only called for a non-null one. Results
        // for devices outside this setup are ignored.
        boolean isChannelMissing = (deviceId != null && isChannelMissing(deviceId));
        if (!isResumed() || deviceId == null || isChannelMissing) {
            AppLog.debug(logTag, "Ignore stateChanged for [" + deviceId + "], Resumed [" + isResumed() + "], Ignore [" + isChannelMissing + "]");
            return;
        }

        if (isUpdateState(state)) {
            AppLog.debug(logTag, "Update for Setup [" + setupInfo.getName() + "] Device [" + deviceId + "] State [" + state + "]");
            // Only states the subclass names as results of its own setting reach the retry logic.
            updateChannelState(isUpdateSucceeded(state), deviceId);
        }
    }

    /**
     * Reloads the current setup object and redisplays the setup information.
     *
     * @param newSetup RearInfo for the setup.
     * @param firstSetupId ID reported with the change.
     */
    protected final void reloadSetup(RearInfo newSetup, String firstSetupId) {
        // A notification for another setup, or one arriving while paused, leaves the shown values
        // alone.
        if (!isResumed() || !isMatchingSetup(newSetup, firstSetupId) || !shouldReload()) {
            return;
        }

        setupInfo = newSetup;
        loadLevels();
        pushValues();
        setItems(getThemeResId());
    }

    /**
     * Handles the device's answer to a value change for a given channel.
     * <p>
     * On success, or once the send limit is reached, the pending state of the channel is cleared.  A failed
     * update is sent again until the limit is reached, after which the user is told.
     *
     * @param updateSucceeded Whether or not the update succeeded.
     * @param deviceId ID of the device that updated its state.
     */
    private void updateChannelState(boolean updateSucceeded, String deviceId) {
        // No state exists for a device this fragment never sent a value to. Such answers are
        // ignored.
        ChannelState state = channelStates.get(deviceId);
        if (state != null) {
            // The count grows by one per send. First send gives 1, a failure resends (2), another
            // failure resends (3), and a third failure hits the limit, so at most three sends are
            // made per change.
            boolean failureLimitReached = (state.getFailureCount() >= 3);
            if (updateSucceeded || failureLimitReached) {
                state.resetFailures();
                // Clears the pending row, whether the change worked or was given up.
                updateVisibleItems(state.getSpeakerType(), false);
            }

            if (failureLimitReached) {
                Toast.makeText(getThemedContext(), R.string.Unable_To_Change_Setting, Toast.LENGTH_SHORT).show();
            } else if (!updateSucceeded) {
                // Send the value again after a failed update.
                saveValue(deviceId, state.getValue(), state.getSpeakerType());
            }
        }
    }

    /**
     * Called when a user starts to hold on the increment/decrement button.
     * <p>
     * It will start changing the value by 1 unit at a time, waiting 500 ms between updates.
     *
     * @param data Holds information about the channel that is being modified.
     * @param anchor Control used to display the current value.
     * @param isPlus Whether or not it is the plus or minus button that is being held.
     */
    private void startStepping(ListItemData data, TextView anchor, boolean isPlus) {
        // The -1 is ignored when stepping. Each step uses the tag's current value.
        applyValueChange(data, anchor, isPlus, true, -1);
    }

    /**
     * Shows a value picked by the user for a channel without sending it to the SDK.
     *
     * @param data Holds information about the channel that is being modified.
     * @param anchor Control used to display the current value.
     * @param newValue The new value to be applied.
     */
    private void setValueImmediately(ListItemData data, TextView anchor, int newValue) {
        // The direction flag is ignored when not stepping.
        applyValueChange(data, anchor, false, false, newValue);
    }

    /**
     * Returns whether a RearInfo no longer has a device associated with it.
     *
     * @param deviceId ID of the channel to check for.
     *
     * @return boolean indicating whether the channel is missing from this setup.
     */
    private boolean isChannelMissing(String deviceId) {
        for (ChannelSetting channel : setupInfo.getDevices()) {
            // Compared with the reported ID as receiver, so the setup's device IDs may be null
            // without failing here.
            if (deviceId.equals(channel.getKey())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether a RearInfo is the current setup.
     *
     * @param newSetup RearInfo to be checked.
     *
     * @return boolean indicating whether the new setup is the current setup.
     */
    private boolean isCurrentSetup(RearInfo newSetup) {
        return isMatchingSetup(newSetup, null);
    }

    /**
     * Returns whether a RearInfo is the active setup.
     *
     * @param newSetup RearInfo to be compared to this setup.
     * @param setupId ID reported with the change, or null.
     *
     * @return boolean indicating whether the setup is the active one.
     */
    private boolean isMatchingSetup(RearInfo newSetup, String setupId) {
        String currentSetupId = setupInfo.getMasterId();
        String newSetupId = newSetup.getMasterId();

        // The setup IDs must match. The reported ID must be absent, equal to the current setup ID,
        // or the controller must have requests in progress.
        return newSetupId.equals(currentSetupId)
                && (setupId == null || setupId.equals(currentSetupId) || controller.numberOfZonesAttemptingToPair() > 0);
    }

    /**
     * Returns whether the contents of the setup should be reloaded.
     *
     * @return boolean indicating whether the setup should be reloaded.
     */
    private boolean shouldReload() {
        boolean result = false;

        // -1 means no local change since the last reload. The first notification after a change
        // clears the mark and is taken only while requests are in progress. Later ones go through.
        boolean synchingWithSdk = (lastChangeTime == -1);
        if (!synchingWithSdk) {
            lastChangeTime = -1;
        }

        if (synchingWithSdk || controller.numberOfZonesAttemptingToPair() > 0) {
            result = true;
        }

        return result;
    }

    /**
     * Checks to see if the current setup still exists.
     * <p>
     * If it is gone, the user is told; if it has changed, the latest copy is displayed.
     */
    private void checkSetupStillExists() {
        RearInfo matchingSetup = null;
        for (RearInfo setup : controller.getRearChannels()) {
            // Matched by ID. equals then decides whether the stored copy is out of date.
            if (setup.getMasterId().equals(setupInfo.getMasterId())) {
                matchingSetup = setup;
                break;
            }
        }

        if (matchingSetup == null) {
            showSetupDeleted();
        } else if (!matchingSetup.equals(setupInfo)) {
            // A newer copy of the same setup replaces the shown one and is pushed to the
            // controller.
            switchSetup(matchingSetup);
        }
    }

    /**
     * Shows a notification that the setup no longer exists and closes the fragment.
     */
    private void showSetupDeleted() {
        Toast.makeText(getActivity(), "Rear Channel Setup [" + setupInfo.getName() + "] has been deleted", Toast.LENGTH_SHORT).show();

        Intent popBackStackIntent = new Intent();
        popBackStackIntent.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
        popBackStackIntent.putExtra("com.solrovia.playfi.spotify.pop_tag_arg", "SurroundSoundListFragment");
        getBroadcastManager().sendBroadcast(popBackStackIntent);
    }

    /**
     * Switches the setup being displayed.
     *
     * @param newSetup The setup to be switched to.
     */
    private void switchSetup(RearInfo newSetup) {
        // Same steps as reloadSetup, but without its resumed, matching and reload checks.
        setupInfo = newSetup;
        loadLevels();
        pushValues();
        setItems(getThemeResId());
    }

    /**
     * Applies a new channel value.
     *
     * @param data ListItemData object holding information about how the item should be displayed.
     * @param type SpeakerType of the channel being updated.
     * @param newValue Level/distance to be applied.
     * @param updateSDK Whether or not the change should be sent to the SDK.
     */
    private boolean applyValue(ListItemData data, SpeakerType type, int newValue, boolean updateSDK) {
        ChannelTag tag = (ChannelTag) data.getPayload();
        String deviceId = tag.deviceId;
        // An invalid value changes nothing and returns false, which also stops stepping.
        boolean validValue = isValidValue(newValue, type);

        if (validValue) {
            // Need to store the current level so we can re-use it while updating UI, and so the
            // full push below carries it.
            levels.put(type, newValue);

            if (updateSDK) {
                // Save the value and notify the SDK of the change.
                saveValue(deviceId, newValue, type);
                // Sends the full map of enabled channels, not only the changed one.
                pushValues();
            }
        }

        return validValue;
    }

    /**
     * Records that a change for a channel has been sent to the SDK.
     *
     * @param deviceId ID of the channel that has been changed.
     * @param newValue Level/distance to be applied.
     * @param type SpeakerType for the channel.
     */
    private void recordChannelValue(String deviceId, int newValue, SpeakerType type) {
        ChannelState state = channelStates.get(deviceId);
        if (state == null) {
            // One state per device ID, created on the first send. It keeps the speaker type given
            // then.
            state = new ChannelState(type);
            channelStates.put(deviceId, state);
        }

        state.setValue(newValue);
        // Counts sends, not answers. It returns to 0 on success or once the limit is reached.
        state.incrementFailures();
    }

    /**
     * Saves a channel's new value and notifies the SDK.
     *
     * @param deviceId ID of the channel that has been changed.
     * @param newValue Level/distance to be applied.
     * @param type SpeakerType for the channel.
     */
    private void saveValue(String deviceId, int newValue, SpeakerType type) {
        recordChannelValue(deviceId, newValue, type);
        // Sent as a decimal string, e.g. -3 becomes "-3".
        saveSetting(setupInfo, deviceId, newValue + "");
    }

    /**
     * Marks the setup as being pending change.
     *
     * @param type SpeakerType of the channel with the pending value change.
     */
    private void beginPendingChange(SpeakerType type) {
        // Pull up the progress bar section to show that we need to wait for something.
        updateVisibleItems(type, true);
        // Only compared with -1 by shouldReload, so the actual time is not used.
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Updates the pending changes state for a list item.
     *
     * @param type SpeakerType of the channel being affected.
     * @param pending Whether or not the channel has a pending change.
     */
    private void updateVisibleItems(SpeakerType type, boolean pending) {
        pendingFlags.put(type, pending);
        updateProgress(type, pending);
    }

    /**
     * Starts/Stops the list refresh for a channel's pending change.
     * <p>
     * When a change starts, a Runnable refreshing the list is posted with a delay of 500 ms.  When it ends, the
     * list is refreshed if that Runnable has already run; otherwise the Runnable is removed.
     *
     * @param type the SpeakerType for the channel being updated.
     * @param inProgress Whether or not the channel has a pending change.
     */
    private void updateProgress(SpeakerType type, boolean inProgress) {
        if (inProgress) {
            RefreshRunnable progress = new RefreshRunnable();
            progressRunnables.put(type, progress);
            // The list is rebuilt after 500 ms to show the pending row. A change answered sooner
            // never shows it.
            handler.postDelayed(progress, 500);
        } else {
            // updateProgress(type, true) must have run for this type first. Otherwise there is no
            // runnable here.
            RefreshRunnable progress = progressRunnables.get(type);
            // If the pending row was already shown, rebuild to hide it. Otherwise cancel so it is
            // never shown.
            if (progress.isFinished()) {
                setItems(getThemeResId());
            } else {
                handler.removeCallbacks(progress);
            }
        }
    }

    /**
     * Pushes the current values stored in levels to the SDK.
     */
    private void pushValues() {
        Map<String, String> levelMap = new HashMap<>();
        String firstSetupId = setupInfo.getMasterId();

        // Figure out the device IDs for each speaker.
        for (ChannelSetting channel : setupInfo.getDevices()) {
            SpeakerType type = channelToSpeaker.get(channel.getChannelType());
            if (isSpeakerEnabled(type)) {
                // Values go out as decimal strings keyed by device ID. Disabled speakers are left
                // out.
                levelMap.put(channel.getKey(), levels.get(type) + "");
            }
        }

        applySettings(firstSetupId, levelMap);
    }

    /** Loads the current channel levels into the local map.  **/
    private void loadLevels() {
        for (ChannelSetting channel : setupInfo.getDevices()) {
            SpeakerType speakerType = channelToSpeaker.get(channel.getChannelType());

            // The setting string must parse as a decimal int. Anything else throws
            // NumberFormatException.
            int speakerLevel = Integer.valueOf(getSettingValue(channel));
            levels.put(speakerType, speakerLevel);
        }
    }

    /**
     * Defers sending out an update for a setting by 500 ms.
     *
     * @param item ListItemData representing the channel being updated.
     */
    private void scheduleApply(final ListItemData item) {
        final ChannelTag tag = (ChannelTag) item.getPayload();

        // Stops any stepping before the value is queued.
        handler.removeCallbacks(incDecRunnable);

        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                // Uses the tag value reached by stepping or picked in the popup when the delay
                // ends, not when it was queued.
                boolean applied = applyValue(item, tag.speakerType, tag.value, true);

                if (applied) {
                    setItems(getThemeResId());
                    beginPendingChange(tag.speakerType);
                }

                // Removed after running, so applyValueChange finds only sends that have not
                // happened yet.
                pendingUpdates.remove(tag.speakerType);
            }
        };

        // Keyed by speaker type, so applyValueChange can cancel this send if the user changes the
        // channel again.
        pendingUpdates.put(tag.speakerType, updateRunnable);
        handler.postDelayed(updateRunnable, 500);
    }

    /**
     * Applies a level change.
     *
     * @param item ListItemData representing the channel being modified.
     * @param anchor Control used to display the current value.
     * @param increment Whether or not it is the plus or minus button that is being held.
     * @param stepping Whether the value should keep stepping while the button is held.
     * @param newValue The value to be shown when not stepping.
     */
    private void applyValueChange(final ListItemData item, final TextView anchor, final boolean increment,
                                  final boolean stepping, int newValue) {
        final ChannelTag tag = (ChannelTag) item.getPayload();
        // A new change to the channel cancels the queued send of its earlier value.
        Runnable runnable = pendingUpdates.remove(tag.speakerType);
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }

        if (stepping) {
            handler.removeCallbacks(incDecRunnable);
            // The first step runs at once, then one step every 500 ms. It stops at the first value
            // isValidValue rejects, or when a new step, scheduleApply or onPause removes it.
            incDecRunnable = new Runnable() {
                @Override
                public void run() {
                    int newValue;

                    if (increment) {
                        newValue = tag.value + 1;
                    } else {
                        newValue = tag.value - 1;
                    }

                    boolean applied = applyValue(item, tag.speakerType, newValue, false);

                    if (applied) {
                        // The tag keeps the last accepted value, so a rejected step leaves the
                        // display unchanged.
                        tag.value = newValue;
                        AppLog.debug(logTag, "Handle IncDec Runnable [" + this + "], Value [" + tag.value + "]");
                        anchor.setText(formatValue(tag.value));
                        // Reposts the same instance, which is why removing incDecRunnable stops
                        // the whole sequence.
                        handler.postDelayed(this, 500);
                    }
                }
            };

            handler.post(incDecRunnable);
        } else {
            boolean applied = applyValue(item, tag.speakerType, newValue, false);
            if (applied) {
                tag.value = newValue;
                AppLog.debug(logTag, "Handle Update [" + this + "], Value [" + tag.value + "]");
                anchor.setText(formatValue(tag.value));
            }
        }
    }

    /**
     * Returns the resource ID of the header text string.
     *
     * @return resource ID of the header test to be displayed.
     */
    protected abstract int getHeaderTextId();

    /**
     * Returns the drawable laid over the speaker icon in the header image.
     *
     * @return resource ID of the header overlay drawable.
     */
    protected abstract int getIconResId();

    /**
     * Returns the minimum value supported by this speaker setting.
     *
     * @return minimum value that can be set for speaker.
     */
    protected abstract int getMinValue();

    /**
     * Returns the max value supported by this speaker setting.
     *
     * @return maximum value that can be set for speaker.
     */
    protected abstract int getMaxValue();

    /**
     * Returns the icon used as the base of the header image.
     *
     * @return resource ID of the speaker icon.
     */
    protected abstract int getSpeakerIconResId();

    /**
     * Returns the text to be displayed for a specific speaker.
     *
     * @param type SpeakerType of the speaker to get the text for.
     *
     * @return text describing the speaker.
     */
    protected abstract String updateVisibleItems(SpeakerType type);

    /**
     * Saves the new setting value to the SDK.
     *
     * @param firstSetup RearInfo being updated.
     * @param deviceId ID of the device being updated.
     * @param newLevel New value for the device.
     */
    protected abstract void saveSetting(RearInfo firstSetup, String deviceId, String newLevel);

    /**
     * Returns the current value to be displayed for a channel.
     *
     * @param channel ChannelSetting being parsed.
     *
     * @return string value representing level or distance.
     */
    protected abstract String getSettingValue(ChannelSetting channel);

    /**
     * Notifies the SDK that setup information is no longer being displayed.
     *
     * @param setupInfo ID of the setup.
     */
    protected abstract void releaseSetup(String setupInfo);

    /**
     * Notifies the SDK of the new settings to be applied.
     *
     * @param firstSetupId ID of the current setup.
     * @param levelMap Map of device IDs to their updated values.
     */
    protected abstract void applySettings(String firstSetupId, Map<String, String> levelMap);

    /**
     * Returns whether a proposed value is a valid for a speaker type.
     *
     * @param moving New value being proposed.
     * @param type SpeakerType being modified.
     *
     * @return whether a new value is a valid new one for this speaker type.
     */
    protected abstract boolean isValidValue(int moving, SpeakerType type);

    /**
     * Indicates whether a state reports the result of an update of this setting.
     *
     * @param state Current command result.
     *
     * @return boolean indicating whether the state is the result of an update of this setting.
     */
    protected abstract boolean isUpdateState(CommandResult state);

    /**
     * Formats a level or distance value for display.
     *
     * @param currentValue Level or distance to be formatted.
     * @return formatted String representation of the value.
     */
    protected abstract String formatValue(int currentValue);

    /**
     * Returns whether a speaker type is a valid one for this setting.
     *
     * @param type SpeakerType being checked.
     *
     * @return boolean indicating whether the speaker is valid.
     */
    protected abstract boolean isSpeakerEnabled(SpeakerType type);

    /**
     * Returns whether a command result is one that should indicate that the update succeeded.
     *
     * @param state Current command result.
     *
     * @return boolean indicating whether the command success means that the update succeeded.
     */
    protected abstract boolean isUpdateSucceeded(CommandResult state);

    /**
     * Tiny runnable that refreshes the list and sets a flag once it executes.  This way the runnable
     * can be checked to see if it has already run and thus needs to reset the layout or not.
     */
    private final class RefreshRunnable implements Runnable {
        /**
         * Set and read only on the main looper, where the handler runs it and updateProgress
         * checks it.
         */
        boolean finished = false;

        @Override
        public void run() {
            setItems(getThemeResId());

            finished = true;
        }

        boolean isFinished() {
            return finished;
        }
    }

    /**
     * Storage class which tracks some additional data required to apply updates per-speaker.
     *
     */
    private final static class ChannelState {
        private final SpeakerType speakerType;
        private int value;
        /**
         * Number of sends since the last success or give-up, checked against the limit of 3.
         */
        private int failureCount = 0;

        ChannelState(SpeakerType type) {
            this.speakerType = type;
        }

        SpeakerType getSpeakerType() {
            return speakerType;
        }

        void setValue(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

        int getFailureCount() {
            return failureCount;
        }

        void incrementFailures() {
            ++failureCount;
        }

        void resetFailures() {
            failureCount = 0;
        }
    }

    /**
     * Tag object used to store information about the current channel being updated.
     *
     */
    private final static class ChannelTag {
        final SpeakerType speakerType;
        final String deviceId;
        /**
         * Mutable: it starts from the stored level and tracks the displayed value while the user
         * edits.
         */
        int value;

        private ChannelTag(String deviceId, int value, SpeakerType type) {
            this.deviceId = deviceId;
            this.value = value;
            this.speakerType = type;
        }
    }
}
