/*
 * Shows the summary screen for editing one rear-channel surround setup: a fixed header image, a
 * distance summary row, a relative-volume summary row and a seekbar row for the master channel
 * level. On resume it reloads the setup from the controller, registers as a listener and hands the
 * current levels and distances to the controller under the setup id; on pause it undoes this.
 * Controller callbacks for the same setup replace setupInfo and rebuild the rows through
 * getThemeResId. Tapping a summary row broadcasts an intent that opens a separate edit screen.
 * Dragging or double-tapping the seekbar row sends the new level with up to two automatic retries,
 * and a delayed runnable marks the row as updating while a reply is pending.
 */
package com.solrovia.playfi.rearchannel2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.rearchannel.SpeakerHelper;
import com.solrovia.playfi.rearchannel.SpeakerType;
import com.solrovia.playfi.sdk.controller.ChannelSetting;
import com.solrovia.playfi.sdk.controller.CommandResult;
import com.solrovia.playfi.sdk.controller.Command;
import com.solrovia.playfi.sdk.controller.DeviceGroup;
import com.solrovia.playfi.sdk.controller.DeviceListener;
import com.solrovia.playfi.sdk.controller.DistanceChangeListener;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RearInfo;
import com.solrovia.playfi.sdk.controller.RearInfo.RearSetupType;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the controller's device, distance and command listener for a single setup, and filters
 * every callback by setup id and resumed state.
 */
public final class RearChannelEditIntroFragment extends DummyTaskListFragment implements DeviceGroup, DeviceListener, DistanceChangeListener, Command {

    /**
     * Tags each actionable row so taps and drags know whether they belong to the distance or the
     * level editor.
     */
    private enum ItemType {
        ITEM_TYPE_DISTANCE,
        ITEM_TYPE_LEVEL
    }

    /**
     * Retry bookkeeping for one speaker: the last level sent and how many sends have been made
     * since the last success or give-up.
     */
    private static class LevelUpdateState {
        private final SpeakerType mSpeakerType;
        private int mLevel;
        /**
         * Incremented on every send in recordLevel, including the first one, so it counts sends
         * rather than only failures.
         */
        private int mFailureCount = 0;

        LevelUpdateState(SpeakerType speakerType) {
            mSpeakerType = speakerType;
        }

        SpeakerType getSpeakerType() {
            return mSpeakerType;
        }

        void setLevel(int level) {
            mLevel = level;
        }

        int getLevel() {
            return mLevel;
        }

        int getFailureCount() {
            return mFailureCount;
        }

        void incrementFailures() {
            mFailureCount++;
        }

        void resetFailures() {
            mFailureCount = 0;
        }
    }

    /**
     * Row payload; deviceId is null on the two summary rows and holds the master channel key on
     * the seekbar row.
     */
    private static class ItemTag {
        private final String deviceId;
        private final ItemType itemType;

        ItemTag(String deviceId, ItemType itemType) {
            this.deviceId = deviceId;
            this.itemType = itemType;
        }
    }

    /**
     * Posted with a delay so that the updating state is shown only when a reply is slow; mFinished
     * tells updateLevelProgress whether the rows were already rebuilt.
     */
    private class LevelProgressRunnable implements Runnable {
        boolean mFinished = false;

        @Override
        public void run() {
            // Rebuilds the rows so createLevelItem picks up the current frontLevelUpdating flag.
            RearChannelEditIntroFragment.this.setItems(RearChannelEditIntroFragment.this.getThemeResId());
            mFinished = true;
        }

        boolean isFinished() {
            return mFinished;
        }
    }

    private PlayFiController controller;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Keyed by device key; entries are created on first send and are never removed, so failure
     * counts carry across later edits of the same speaker.
     */
    private final Map<String, LevelUpdateState> levelStates = new HashMap<>();
    /**
     * One pending runnable per speaker type; a new updating request replaces the stored one
     * without cancelling it.
     */
    private final Map<SpeakerType, LevelProgressRunnable> progressRunnables = new HashMap<>();
    /**
     * Bound to the main looper, so progress runnables run on the UI thread and can rebuild the
     * list.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Fragment Data
    private RearInfo setupInfo;
    private String frontLabel, rearLabel,
                   leftLabel, rightLabel,
                   distancesLabel, relativeVolumeLabel,
                   volumeAllSpeakersTitle;
    /**
     * Local copy of the master level; edits change it first, and sendLevelsToController reports it
     * in place of the stored master level.
     */
    private int masterLevel;

    /**
     * -1 means no local edit is pending; onItemTypeClicked stores the edit time, and shouldRefresh
     * uses it to skip the next controller callback once.
     */
    private long lastUpdateTime = -1L;

    /**
     * While true, the seekbar row is built expanded to show that an update is in progress.
     */
    private boolean frontLevelUpdating;

    /**
     * The setup travels as a serializable argument under the same key that onCreate reads back.
     */
    public static RearChannelEditIntroFragment newInstance(RearInfo info) {
        RearChannelEditIntroFragment fragment = new RearChannelEditIntroFragment();

        Bundle args = new Bundle();
        args.putSerializable("SetupInfo", info);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment instance, and with it the retry and progress state, across
        // configuration changes.
        setRetainInstance(true);

        Bundle args = getArguments();
        controller = PlayFiController.getInstance();
        setupInfo = (RearInfo)args.getSerializable("SetupInfo");

        distancesLabel = getString(R.string.Speaker_Distances);
        relativeVolumeLabel = getString(R.string.Relative_Volume);
        leftLabel = getString(R.string.Left);
        rightLabel = getString(R.string.Right);
        frontLabel = getString(R.string.Front);
        rearLabel = getString(R.string.Rear);


        // Counts the speakers shown in the "all speakers" title: 2 for a single rear, 3 for either
        // two-rear layout, and 0 for any other setup type.
        int totalSpeakers = 0;
        switch (setupInfo.getSetupType()) {
            case SINGLE_REAR_SETUP:
                totalSpeakers = 2;
                break;

            case TWO_REAR_SETUP:
            case SINGLE_RECEIVER_TWO_REAR_SETUP:
                totalSpeakers = 3;
                break;

            default:
                break;
        }

        volumeAllSpeakersTitle = String.format(getString(R.string.Volume_All_Speakers), totalSpeakers);
        // Initialises masterLevel from the stored master channel before the first row build.
        loadMasterLevel();
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle state) {
        // Saved for isItemDraggable, which broadcasts through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        View contentLayout = super.createContentView(context, container, state);

        int headerImage = 0;
        RearSetupType setupType = setupInfo.getSetupType();

        switch (setupType) {
            case SINGLE_REAR_SETUP:
                headerImage = R.drawable.surround_sound_one_speaker_edit_settings;
                break;

            case TWO_REAR_SETUP:
                headerImage = R.drawable.surround_sound_two_speaker_edit_settings;
                break;

            case SINGLE_RECEIVER_TWO_REAR_SETUP:
                headerImage = R.drawable.surround_sound_receiver_two_speaker_edit_settings;
                break;

            default:
                // Only the three known setup types can be shown; any other type fails when the
                // view is built.
                throw new IllegalStateException("Invalid Setup Type");
        }

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ImageView image = (ImageView)inflater.inflate(R.layout.rearchannel_edit_intro_header_layout, null);

        // Consuming every touch keeps the header image from reacting as a list row.
        image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        image.setImageResource(headerImage);

        getListView().addHeaderView(image);

        return contentLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs first so that the listener and the level and distance maps use the latest copy of
        // the setup; if the setup is gone, the fragment pops instead.
        refreshSetupFromController();
        controller.addDeviceListener(this);
        controller.addDeviceListener(this);

        // setSetupInfo inside refreshSetupFromController has already sent both maps, so on a found
        // setup they are sent a second time here.
        sendLevelsToController();
        sendDistancesToController();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remove existing progress runnables
        for (LevelProgressRunnable runnable : progressRunnables.values()) {
            AppLog.log("RearChannelEditIntroFragment", "Removing Level Progress Runnable [" + runnable + "]");
            handler.removeCallbacks(runnable);
        }

        String setupId = setupInfo.getId();
        controller.removeDeviceListener(this);
        controller.removeDeviceListener(this);
        // Both watches were registered under the setup id, so removing by that id undoes the calls
        // made in sendLevelsToController and sendDistancesToController.
        controller.removeDistanceWatch(setupId);
        controller.removeLevelWatch(setupId);
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return setupInfo.getName();
    }

    @Override
    protected Drawable getActionBarIcon() {
        //navigation icon
        int navigationIconId = R.drawable.generic_noskin_ic_arrow_back_small;
        int backgroundIconId = R.drawable.modular_icon_surround_sound;
        Drawable icon = ApplicationSingleton.getInstance().combineImages(getResources(), navigationIconId, backgroundIconId);
        // The drawable is mutated before tinting so the tint does not spread to other drawables
        // that share its state.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, getResources().getColor(R.color.modular_menu_icon_color));
        return icon;
    }

    /**
     * Builds the six rows of the list from setupInfo and the local level state: three headers,
     * each followed by one content row.
     */
    @Override
    protected List<ListItemData> getThemeResId() {
        List<ListItemData> items = new ArrayList<>();

        ChannelSetting master = null;
        int frontDistance = 0, leftDistance = 0, rightDistance = 0;

        int rearDistance = 0;

        int leftLevel = 0,
            rightLevel = 0;

        int rearLevel = 0;

        // Channels that are absent leave their distance and level at 0; stored values are parsed
        // as integers, so a non-numeric value throws NumberFormatException.
        for (ChannelSetting channel : setupInfo.getDevices()) {
            switch (channel.getChannelType()) {
                case MASTER_CHANNEL:
                    master = channel;
                    frontDistance = Integer.valueOf(channel.getDistance());
                    break;

                case LEFT_CHANNEL:
                    leftDistance = Integer.valueOf(channel.getDistance());
                    leftLevel = Integer.valueOf(channel.getLevel());
                    break;

                case RIGHT_CHANNEL:
                    rightDistance = Integer.valueOf(channel.getDistance());
                    rightLevel = Integer.valueOf(channel.getLevel());
                    break;

                case REAR_CHANNEL:
                    rearDistance = Integer.valueOf(channel.getDistance());
                    rearLevel = Integer.valueOf(channel.getLevel());
                    break;
            }
        }


        RearSetupType setupType = setupInfo.getSetupType();

        // Distance Header
        items.add(createHeaderItem(distancesLabel));

        // Distance Summary
        items.add(createDistanceItem(frontDistance, leftDistance, rightDistance, rearDistance, setupType));

        // Relative Volume Header
        items.add(createHeaderItem(relativeVolumeLabel));

        // Relative Volume Summary
        items.add(createLevelSummaryItem(leftLevel, rightLevel, rearLevel, setupType));

        // All Speakers Header
        items.add(createHeaderItem(volumeAllSpeakersTitle));

        // All Speaker Items
        items.add(createLevelItem(master, masterLevel, frontLevelUpdating));

        return items;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData data) {
        // Not used
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_RearChannel_Edit_Intro;
    }

    @Override
    protected String getLogTag() {
        return "RearChannelEditIntroFragment";
    }

    /**
     * Despite its role in dragging, this broadcasts an intent carrying the setup, with an action
     * chosen by the row's tag, and always returns true.
     */
    @Override
    protected boolean isItemDraggable(ListItemData item, int position) {
        ItemTag payload = (ItemTag)item.getPayload();
        Intent i = new Intent();
        i.putExtra("com.solrovia.playfi.surround_sound.setup_info_serializable_arg", setupInfo);

        switch (payload.itemType) {
            case ITEM_TYPE_DISTANCE:
                i.setAction("com.solrovia.playfi.surround_sound.edit_distance_fragment");
                break;

            case ITEM_TYPE_LEVEL:
                i.setAction("com.solrovia.playfi.surround_sound.edit_level_fragment");
                break;

            // Any other tag leaves the action unset, and the intent is still broadcast.
            default:
                break;
        }

        localBroadcastManager.sendBroadcast(i);
        return true;
    }

    private ListItemData createHeaderItem(String title) {
        ListItemData item = new ListItemData(ListItemType.LIST_ITEM_HEADER);

        item.setTitle((CharSequence) title);
        // Header rows are disabled so they do not take selections.
        item.setEnabled(false);

        return item;
    }

    /**
     * Builds the seekbar row for the master channel; the divider flag marks a row whose value came
     * from the stored fallback, which onItemDoubleClick checks.
     */
    private ListItemData createLevelItem(final ChannelSetting channel, int level, boolean updating) {
        ListItemData item = new ListItemData(ListItemType.LIST_ITEM_SPEAKER_SEEKBAR);

        item.setRightPadding(Color.BLACK);

        // 255 means no explicit level yet; use the stored one
        if (level == 255) {
            level = SpeakerHelper.getLabelResource(channel.getKey());
            item.setDividerVisible(true);
        } else {
            // Storing every explicit level under the channel key gives a later 255 a value to fall
            // back to.
            SpeakerHelper.registerLabelResource(channel.getKey(), level);
        }

        item.setProgress(level);
        item.setPayload(new ItemTag(channel.getKey(), ItemType.ITEM_TYPE_LEVEL));
        // Expanded while frontLevelUpdating is true, which shows the pending update.
        item.setExpanded(updating);

        return item;
    }

    /**
     * The front distance is always on the label line; a single rear puts the rear distance in the
     * summary, and the two-rear layouts use summary and detail for left and right.
     */
    private ListItemData createDistanceItem(int front, int left, int right, int rear, RearSetupType setupType) {
        ListItemData item = new ListItemData(ListItemType.LIST_ITEM_SUBTEXT_SUBTEXT_SUBTEXT_BUTTON);

        item.setLabel(frontLabel + ": " + SpeakerHelper.formatDistance(front, getResources()));

        switch (setupType) {
            case SINGLE_REAR_SETUP:
                item.setSummary(rearLabel + ": " + SpeakerHelper.formatDistance(rear, getResources()));
                break;

            case TWO_REAR_SETUP:
            case SINGLE_RECEIVER_TWO_REAR_SETUP:

                item.setSummary(leftLabel + ": " + SpeakerHelper.formatDistance(left, getResources()));
                item.setDetail(rightLabel + ": " + SpeakerHelper.formatDistance(right, getResources()));
                break;

            default:
                break;
        }

        // A null device id is enough here, because tapping only needs the item type to choose the
        // broadcast action.
        item.setPayload(new ItemTag(null, ItemType.ITEM_TYPE_DISTANCE));
        item.setTag(getString(R.string.Edit));

        return item;
    }

    /**
     * A single rear shows one label line; the two-rear layouts show left on the label and right on
     * the summary.
     */
    private ListItemData createLevelSummaryItem(int left, int right, int rear, RearSetupType setupType) {
        ListItemData item = new ListItemData(ListItemType.LIST_ITEM_SUBTEXT_SUBTEXT_BUTTON);

        switch (setupType) {
            case TWO_REAR_SETUP:
            case SINGLE_RECEIVER_TWO_REAR_SETUP:
                item.setLabel(leftLabel + ": " + SpeakerHelper.intToString(left));
                item.setSummary(rightLabel + ": " + SpeakerHelper.intToString(right));
                break;

            case SINGLE_REAR_SETUP:
                item.setLabel(rearLabel + ": " + SpeakerHelper.intToString(rear));
                break;

            default:
                break;
        }

        item.setPayload(new ItemTag(null, ItemType.ITEM_TYPE_LEVEL));
        item.setTag(getString(R.string.Edit));

        return item;
    }

    @Override
    public void onSetupsChanged(List<RearInfo> setupInfoList) {
        // Updates are dropped while paused; onResume reloads the setup from the controller anyway.
        if (!isResumed()) return;

        RearInfo newSetup = null;
        // Takes the first entry with the same setup id; setSetupInfo then re-sends both maps and
        // rebuilds the rows.
        for (RearInfo info : setupInfoList) {
            if (matchesSetup(info)) {
                newSetup = info;
                break;
            }
        }

        if (newSetup != null) {
            setSetupInfo(newSetup);
        }
    }

    @Override
    public void onSetupsAdded(List<RearInfo> setupInfoList) {}

    @Override
    public void onSetupsUpdated(List<RearInfo> setupInfoList) {}

    @Override
    public void onSetupsRemoved(List<RearInfo> setupInfoList) {
        if (!isResumed()) return;

        // On a match the user is told and the screen pops back to the setup list.
        if (setupInfoList.contains(setupInfo)) {
            showDeletedAndPop();
        }
    }

    @Override
    public void onLevelChanged(RearInfo setupInfo, String speakerId) {
        if (!isResumed()) return;

        // Both checks must pass; shouldRefresh also clears a pending edit mark, so the first
        // callback after a local edit is skipped unless zones are pairing.
        if (!matchesSetupAndDevice(setupInfo, speakerId)) return;
        if (!shouldRefresh()) return;

        // masterLevel is not reloaded here, so a pending local master edit survives this refresh.
        this.setupInfo = setupInfo;
        sendDistancesToController();
        setItems(getThemeResId());
    }

    @Override
    public void onDistanceChanged(RearInfo setupInfo, String speakerId) {
        if (!isResumed()) return;

        if (!matchesSetupAndDevice(setupInfo, speakerId)) return;
        if (!shouldRefresh()) return;

        this.setupInfo = setupInfo;
        // Reloads masterLevel from the new setup before it is sent back in the level map.
        loadMasterLevel();
        sendLevelsToController();
        setItems(getThemeResId());
    }

    @Override
    public void onCommandResult(CommandResult state, String deviceUdn) {
        // Results for devices that are not channels of this setup are logged and ignored, as are
        // null devices and results that arrive while paused.
        boolean ignore = deviceUdn != null && isSpeakerMissing(deviceUdn);

        if (!isResumed() || deviceUdn == null || ignore) {
            AppLog.log("RearChannelEditIntroFragment", "Ignore stateChanged for [" + deviceUdn + "], Resumed [" + isResumed() + "], Ignore [" + ignore + "]");
            return;
        }

        // Only the two level-update states are acted on; every other state falls through.
        switch (state) {
            case STATE_REAR_CHANNEL_LEVEL_UPDATE_SUCCEED:
                AppLog.log("RearChannelEditIntroFragment", "Level Update Succeeded for Setup [" + setupInfo.getName() + "] Device [" + deviceUdn + "]");
                onLevelUpdateResult(true, deviceUdn);
                break;

            case STATE_REAR_CHANNEL_LEVEL_UPDATE_FAILED:
                AppLog.log("RearChannelEditIntroFragment", "Level Update Failed for Setup [" + setupInfo.getName() + "] Device [" + deviceUdn + "]");
                onLevelUpdateResult(false, deviceUdn);
                break;
        }
    }

    @Override
    protected boolean canDropOnItem(ListItemData item, int originalPosition, int newPosition) {
        return true;
    }

    /**
     * newPosition is used directly as the level value; a value that SpeakerHelper accepts is sent,
     * the rows are rebuilt and the progress timer starts.
     */
    @Override
    protected boolean canDragItem(ListItemData item, int originalPosition, int newPosition) {
        ItemTag tag = (ItemTag)item.getPayload();

        if (applyLevel(item, newPosition, true)) {
            setItems(getThemeResId());
            onItemTypeClicked(tag.itemType);
        }

        return true;
    }

    @Override
    protected void onItemDoubleClick(ListItemData item, int listIndex) {
        // Double tap resets the level. A row showing the fallback resets to the value stored under
        // the row's device id; any other row resets to 255.
        int resetValue = item.getDividerVisible() ? SpeakerHelper.getLabelResource(((ItemTag)item.getPayload()).deviceId) : 255;

        ItemTag itemTag = (ItemTag)item.getPayload();
        // A rejected reset value leaves the row unchanged.
        if (applyLevel(item, resetValue, true)) {
            setItems(getThemeResId());
            onItemTypeClicked(itemTag.itemType);
        }
    }


    /**
     * Asks, by broadcast, for the back stack to pop to the setup list fragment's tag.
     */
    private void showDeletedAndPop() {
        Toast.makeText(getActivity(), "Rear Channel Setup [" + setupInfo.getName() + "] has been deleted", Toast.LENGTH_SHORT).show();

        Intent i = new Intent();
        i.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
        i.putExtra("com.solrovia.playfi.spotify.pop_tag_arg", "SurroundSoundListFragment");
        getBroadcastManager().sendBroadcast(i);
    }

    /**
     * Order matters: masterLevel must be reloaded before sendLevelsToController, which reads it,
     * and before the rows are rebuilt.
     */
    private void setSetupInfo(RearInfo info) {
        this.setupInfo = info;
        loadMasterLevel();
        sendLevelsToController();
        sendDistancesToController();
        setItems(getThemeResId());
    }

    private boolean matchesSetup(RearInfo info) {
        return matchesSetupAndDevice(info, null);
    }

    /**
     * The setup ids must match; a speaker id passes only if it is null, equals the setup id, or if
     * any zone is pairing. Example: with no zones pairing, a callback for a device key that
     * differs from the setup id is rejected.
     */
    private boolean matchesSetupAndDevice(RearInfo info, String speakerId) {
        String setupId = setupInfo.getId();
        return info.getId().equals(setupId) && (speakerId == null || speakerId.equals(setupId) || controller.numberOfZonesAttemptingToPair() > 0);
    }

    /**
     * Example: after a drag, lastUpdateTime holds a time; the next callback resets it to -1 and
     * returns false, so that callback is skipped, and the one after it refreshes. While zones are
     * pairing, every callback refreshes.
     */
    private boolean shouldRefresh() {
        boolean refresh = false;

        if (lastUpdateTime == -1) {
            refresh = true;
        } else {
            lastUpdateTime = -1L;
        }

        return refresh || controller.numberOfZonesAttemptingToPair() > 0;
    }

    private void onItemTypeClicked(ItemType itemType) {
        SpeakerType type = null;

        // Only level rows start a progress indicator, and always for the front device.
        switch (itemType) {
            case ITEM_TYPE_LEVEL:
                type = SpeakerType.SPEAKER_TYPE_FRONT_DEVICE;
                break;

            default:
                break;
        }

        if (type != null) {
            updateLevelProgress(type, true);
        }

        // Marks a local edit so shouldRefresh skips the next controller callback.
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Linear search over the setup's channel keys; an id that matches no key counts as missing.
     */
    private boolean isSpeakerMissing(String speakerId) {
        for (ChannelSetting channel : setupInfo.getDevices()) {
            if (speakerId.equals(channel.getKey())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Example trace: the first send sets failures to 1; a failure reply resends (2), another
     * resends (3), and a third failure reaches 3, gives up, resets the count, clears the progress
     * row and shows a toast, so at most three sends go out.
     */
    private void onLevelUpdateResult(boolean successful, String speakerId) {
        LevelUpdateState state = levelStates.get(speakerId);

        // Replies for a speaker that this fragment never sent to are ignored.
        if (state == null) {
            return;
        }

        boolean giveUp = state.getFailureCount() >= 3;

        if (successful || giveUp) {
            state.resetFailures();
            updateLevelProgress(state.getSpeakerType(), false);
        }

        if (giveUp) {
            Toast.makeText(getThemedContext(), R.string.Unable_To_Change_Setting, Toast.LENGTH_SHORT).show();
        } else if (!successful) {
            recordLevel(speakerId, state.getLevel(), state.getSpeakerType());
        }
    }

    /**
     * Every send goes through here, which keeps the retry count and the last level in step with
     * what was actually sent.
     */
    private void recordLevel(String speakerId, int level, SpeakerType speakerType) {
        LevelUpdateState state = levelStates.get(speakerId);

        if (state == null) {
            state = new LevelUpdateState(speakerType);
            levelStates.put(speakerId, state);
        }

        state.setLevel(level);
        state.incrementFailures();

        // The level is sent as a string, together with the number 3.
        controller.setRearChannelLevel(setupInfo, speakerId, String.valueOf(level), 3);
    }

    private void updateLevelProgress(SpeakerType speakerType, boolean updating) {
        // Update appropriate member variable
        switch (speakerType) {
            case SPEAKER_TYPE_FRONT_DEVICE:
                frontLevelUpdating = updating;
                break;

            default:
                break;
        }

        // A delay of 500 ms means a reply that arrives sooner cancels the runnable below, so the
        // row never shows as updating.
        if (updating) {
            LevelProgressRunnable runnable = new LevelProgressRunnable();
            progressRunnables.put(speakerType, runnable);
            handler.postDelayed(runnable, 500L);
        } else {
            LevelProgressRunnable runnable = progressRunnables.get(speakerType);
            // If the delayed rebuild already showed the updating state, rebuild again so the row
            // returns to normal; otherwise cancelling is enough, since the row was never changed.
            if (runnable.isFinished()) {
                setItems(getThemeResId());
            } else{
                handler.removeCallbacks(runnable);
            }
        }
    }


    /**
     * If several channels are master channels, the last one wins; with none, masterLevel keeps its
     * old value.
     */
    private void loadMasterLevel() {
        for (ChannelSetting channel : setupInfo.getDevices()) {
            switch (channel.getChannelType()) {
                case MASTER_CHANNEL:
                    masterLevel = Integer.valueOf(channel.getLevel());
                    break;
            }
        }
    }

    /**
     * Builds a map from device key to level string for every channel and registers it with the
     * controller under the setup id, together with this listener.
     */
    private void sendLevelsToController() {
        Map<String, String> levels = new HashMap<>();

        String setupId = setupInfo.getId();

        for (ChannelSetting channelInfo : setupInfo.getDevices()) {
            int channelLevel = 0;

            switch (channelInfo.getChannelType()) {
                case MASTER_CHANNEL:
                    channelLevel = masterLevel;
                    break;

                case LEFT_CHANNEL:
                case RIGHT_CHANNEL:

                case REAR_CHANNEL:
                    // Left, right and rear channels send their stored level; channel types not
                    // listed send "0".
                    channelLevel = Integer.parseInt(channelInfo.getLevel());
                    break;

                default:
                    break;
            }

            levels.put(channelInfo.getKey(), String.valueOf(channelLevel));
        }

        controller.addDistanceWatch(setupId, this, levels);
    }

    /**
     * Only the front device has a local level; other speaker types are ignored.
     */
    private void setLevelValue(SpeakerType speakerType, int level) {
        switch (speakerType) {
            case SPEAKER_TYPE_FRONT_DEVICE:
                masterLevel = level;
                break;

            default:
                break;
        }
    }

    /**
     * Only level rows apply, and they always target the front device. With allowConfirmToast, the
     * value is also recorded and sent after masterLevel is updated. Returns false when
     * SpeakerHelper rejects the level.
     */
    private boolean applyLevel(ListItemData item, int newPosition, boolean allowConfirmToast) {
        ItemTag tag = (ItemTag)item.getPayload();
        String speakerId = tag.deviceId;
        SpeakerType speakerType = null;

        boolean result = false;

        switch (tag.itemType) {
            case ITEM_TYPE_LEVEL:
                // The assignment inside the condition fixes the speaker type as front device
                // before validation; an invalid level leaves masterLevel and the controller
                // untouched.
                if (SpeakerHelper.isValidSpeakerLevel(newPosition, speakerType = SpeakerType.SPEAKER_TYPE_FRONT_DEVICE)) {
                    setLevelValue(speakerType, newPosition);

                    if (allowConfirmToast) {
                        recordLevel(speakerId, newPosition, speakerType);
                        // Sent after recordLevel so that the level map carries the new
                        // masterLevel.
                        sendLevelsToController();
                    }

                    result = true;
                }
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Maps each channel key to its stored distance string and registers the map with the
     * controller under the setup id, together with this listener.
     */
    private void sendDistancesToController() {
        Map<String, String> distances = new HashMap<>();

        String setupId = setupInfo.getId();

        for (ChannelSetting channel : setupInfo.getDevices()) {
            distances.put(channel.getKey(), channel.getDistance());
        }

        controller.addLevelWatch(setupId, this, distances);
    }

    /**
     * Looks the setup up by id among the controller's current rear channels; a setup that is no
     * longer there is treated as deleted.
     */
    private void refreshSetupFromController() {
        RearInfo updatedSetup = null;
        for (RearInfo info : controller.getRearChannels()) {
            if (info.getId().equals(setupInfo.getId())) {
                updatedSetup = info;
                break;
            }
        }

        if (updatedSetup == null) {
            showDeletedAndPop();
        } else {
            setSetupInfo(updatedSetup);
        }
    }
}
