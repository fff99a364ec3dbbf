/*
 * Lists the devices of the active zone in alphabetical order as rows of a DummyTaskListFragment
 * list, and routes a tap to the right rename screen. Each row gets an icon, a tint and an optional
 * subtitle from SpeakerIconResolver, and is enabled only when the device is not blocked by aux
 * input or in use. While the fragment is resumed, a PollingThread sends messages to RefreshHandler
 * every 2000 ms, and each message rebuilds the whole list. A tapped device that passes the checks
 * is sent by local broadcast to the stereo-pair rename screen or the name chooser. isItemDraggable
 * plays an audio cue on an AsyncTask. onAttach caches the singletons and createContentView builds
 * the resolver, both before onResume first fills the list.
 */
package com.solrovia.playfi.speaker.ui.rename;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PollingThread;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SortOrder;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.solrovia.playfi.speaker.SpeakerIconResolver;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fragment to allow user to rename a PlayFi device.
 */
public class RenameSelectDeviceFragment extends DummyTaskListFragment {
    // Per icon rule: whether the icon may be shown with an audio cue
    private static final Map<SpeakerIconResolver.IconRule, Boolean> audioCueRules = new HashMap<SpeakerIconResolver.IconRule, Boolean>() {
        {
            // Built once as a static anonymous HashMap subclass and passed unchanged to getIcon
            // for every row.
            put(SpeakerIconResolver.IconRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, false);
            put(SpeakerIconResolver.IconRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, true);
            put(SpeakerIconResolver.IconRule.LIST_ITEM_MCU_UPDATE_RULE, false);

            put(SpeakerIconResolver.IconRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, true);
            put(SpeakerIconResolver.IconRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, true);

            put(SpeakerIconResolver.IconRule.LIST_ITEM_SPOTIFY_RULE, false);
            put(SpeakerIconResolver.IconRule.LIST_ITEM_BLUETOOTH_RULE, false);
            put(SpeakerIconResolver.IconRule.LIST_ITEM_PAIRED_RULE, false);
            put(SpeakerIconResolver.IconRule.LIST_ITEM_LINKED_RULE, false);
            put(SpeakerIconResolver.IconRule.LIST_ITEM_LINE_IN_RULE, false);
            put(SpeakerIconResolver.IconRule.LIST_ITEM_REAR_CHANNEL_RULE, false);
            put(SpeakerIconResolver.IconRule.LIST_ITEM_TV_MULTIROOM_RULE, false);
            put(SpeakerIconResolver.IconRule.LIST_ITEM_IN_UPDATE_RULE, false);
            put(SpeakerIconResolver.IconRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);

            put(SpeakerIconResolver.IconRule.LIST_ITEM_NAME_BASED_RULE, true);
            put(SpeakerIconResolver.IconRule.LIST_ITEM_STEREO_RULE, true);
            put(SpeakerIconResolver.IconRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, true);
            put(SpeakerIconResolver.IconRule.LIST_ITEM_DEFAULT_RULE, true);
        }
    };

    private PlayFiController controller;
    private ApplicationSingleton playFiManager;
    /**
     * Created in createContentView; getThemeResId needs it, so the list cannot be built before the
     * content view exists.
     */
    private SpeakerIconResolver deviceListAdapter;
    /**
     * Non-null only while polling; onResume and onPause use this to start and stop exactly one
     * thread.
     */
    private PollingThread refreshThread;
    private RefreshHandler refreshHandler;

    @Override
    protected String getLogTag() {
        return "RenameSelectDeviceFragment";
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Rename);
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected Drawable getActionBarIcon() {
        Drawable backIcon = DrawableCompat.wrap(ApplicationSingleton.getInstance()
                .combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.ic_settings_rename)
                .mutate());
        DrawableCompat.setTint(backIcon, ContextCompat.getColor(getActivity(), R.color.modular_menu_icon_color));
        return backIcon;
    }

    @Override
    protected ApplicationSingleton.PaddingSide getItemFilter() {
        return ApplicationSingleton.PaddingSide.LEFT;
    }

    @Override
    protected List<ListItemData> getThemeResId() {
        ArrayList<ListItemData> items = new ArrayList<>();
        // A null device list yields an empty list of rows, and null entries in the list are
        // skipped.
        List<Device> devices = controller.getDevices(playFiManager.getActiveZone(),
                SortOrder.ALPHABETICAL);
        if (devices != null) {
            int themeCounter = 0;
            for (Device d : devices) {
                if (d != null) {
                    boolean isBlocked = false;
                    String name = d.getName();
                    ListItemData item;
                    // A device counts as usable when it is not blocked by aux input and is either
                    // not available in the active zone or has a zone index. A device available in
                    // the zone with index -1 is blocked, the same case onItemSelected reports as
                    // In_Use.
                    if (!isBlockedByAuxInput(d)
                            && (!ApplicationSingleton.isDeviceAvailableInZone(d, playFiManager.getActiveZone()) || playFiManager
                            .getZoneIndexForDevice(d) != -1)) {
                        // usable devices get an audio cue
                        item = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_AUDIO_CUE);
                        isBlocked = false;
                    }
                    else {
                        item = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT);
                        isBlocked = true;
                    }

                    // Pick the next icon color and resolve the icon using the icon rules
                    int themeIndex = themeCounter % SpeakerIconResolver.iconColors.size();
                    int iconColor = SpeakerIconResolver.iconColors.get(
                            themeIndex);
                    // These holders act as output parameters that getIcon fills for this row.
                    AtomicBoolean drawAudioCue = new AtomicBoolean(false), shouldUseDefaultColor = new AtomicBoolean(
                            false);
                    AtomicBoolean displaySpeakerNote = new AtomicBoolean(false);
                    AtomicBoolean useAlertColor = new AtomicBoolean(false);
                    StringBuilder subtitleForIcon = new StringBuilder();
                    Drawable iconDrawable = deviceListAdapter.getIcon(d,
                            iconColor, drawAudioCue, displaySpeakerNote, subtitleForIcon,
                            shouldUseDefaultColor, useAlertColor, audioCueRules);
                    String subtitle = null;
                    if (iconDrawable != null) {
                        if (drawAudioCue.get() || !isBlocked) {
                            // Only advance the color when an audio cue is shown or the device is usable
                            themeCounter++;
                        }
                        // The tint stays -666 when shouldUseDefaultColor is false; otherwise it is
                        // dark red when the alert color is flagged and black when it is not.
                        int tint = -666;
                        if (shouldUseDefaultColor.get()) {
                            tint = useAlertColor.get() ? ContextCompat.getColor(getContext(), android.R.color.holo_red_dark)
                                    : ContextCompat.getColor(getContext(), android.R.color.black);
                        }
                        item.setTint(!shouldUseDefaultColor.get(), tint);
                        if (displaySpeakerNote.get()) {
                            // The subtitle is only filled in when the resolver asks for a speaker
                            // note; otherwise the label is null.
                            subtitle = subtitleForIcon.toString();
                        }
                    }

                    item.setTitle((CharSequence) name);
                    item.setLabel(subtitle);
                    item.setClickable(true);
                    // Blocked rows stay clickable but disabled, and get the in-use blocking
                    // drawable id through setSortOrder instead of the resolved icon.
                    item.setEnabled(!isBlocked);
                    if (isBlocked) {
                        item.setSortOrder(R.drawable.modular_icon_speaker_in_use_blocking);
                    }
                    else {
                        item.setIcon(iconDrawable);
                    }

                    // onItemSelected and isItemDraggable read the device back from this payload.
                    item.setPayload(d);
                    items.add(item);
                }
            }
        }
        return items;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id,
                                  ListItemData item) {
        Device device = (Device) item.getPayload();
        // The checks run in order: a pending update, then aux input, then in use, and the first
        // match only shows a toast. The in-use test is the same one getThemeResId uses to block a
        // row.
        if (ApplicationSingleton.isUpdatePending(device)) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.Update_Required, Toast.LENGTH_SHORT)
                    .show();
        }
        else if (isBlockedByAuxInput(device)) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.Unplug_mini_jack_to_use,
                    Toast.LENGTH_SHORT).show();
        }
        else if (ApplicationSingleton.isDeviceAvailableInZone(device, playFiManager.getActiveZone())
                && playFiManager.getZoneIndexForDevice(device) == -1) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.In_Use, Toast.LENGTH_SHORT).show();
        }
        else {
            if (device.getKind() == Device.DeviceKind.STEREO_PAIRED_DEVICES) {
                // A stereo pair is only opened when it has exactly two composite ids; any other
                // count shows Device_Missing.
                if (device.getCompositeIds().size() == 2) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.speaker.ui.rename.stereo_device_rename_fragment");
                    intent.putExtra("com.solrovia.playfi.speaker.ui.rename.playfi_device_intent_extra", device);
                    // The return tag names this fragment, so the next screen can pop back here
                    // when it is done.
                    intent.putExtra("com.solrovia.playfi.speaker.ui.rename.return_fragment_tag_intent_extra",
                            "RenameSelectDeviceFragment");
                    getBroadcastManager().sendBroadcast(intent);
                }
                else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.Device_Missing, Toast.LENGTH_SHORT)
                            .show();
                }
            }
            else {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.speaker.ui.rename.rename_choose_name_fragment");
                intent.putExtra("com.solrovia.playfi.speaker.ui.rename.playfi_device_intent_extra", device);
                intent.putExtra("com.solrovia.playfi.speaker.ui.rename.return_fragment_tag_intent_extra",
                        "RenameSelectDeviceFragment");
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    @Override
    protected boolean isItemDraggable(ListItemData item, int position) {
        Device device = (Device) item.getPayload();
        if (device != null) {
            // The volume is only logged; it has no effect on whether the cue is played.
            int volume = controller.getVolumeLevel(playFiManager.getActiveZone());
            AppLog.info(logTag, "audio cue clicked " + position + ", volume: " + volume);

            // Get update status for device to do nothing on mandatory update available
            final UpdateType updateStatus = UpdateManager.getInstance().getUpdateStatusFor(device);
            // Mandatory, no-longer-supported and recovery updates only show Update_Required; every
            // other status plays the cue.
            if (updateStatus == UpdateType.MANDATORY_UPDATE || updateStatus == UpdateType.NO_LONGER_SUPPORTED
                    || updateStatus == UpdateType.RECOVERY_UPDATE) {
                AppLog.warn(logTag, "audio cue clicked for MANDATORY_UPDATE device!");
                Toast.makeText(getActivity().getApplicationContext(), R.string.Update_Required, Toast.LENGTH_SHORT)
                        .show();
            }
            else {
                // negotiateAudioCue runs on a background thread, and only the result is logged
                // afterwards on the main thread.
                new AudioCueTask().execute(device);
            }
        }
        // Always returns true, whether or not a cue was played or the payload was null.
        return true;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Brandable_Fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Cache the controller and application singletons
        controller = PlayFiController.getInstance();
        playFiManager = ApplicationSingleton.getInstance();

        // The handler is created here so it exists before onResume starts the polling thread that
        // sends to it.
        refreshHandler = new RefreshHandler(this);
    }

    @Override
    protected View createContentView(Context context, ViewGroup rootView, Bundle savedInstanceState) {
        // Create the device icon resolver for this context
        deviceListAdapter = new SpeakerIconResolver(context);
        return super.createContentView(context, rootView, savedInstanceState);
    }

    @Override
    public void onResume() {
        AppLog.info(logTag, "onResume()");
        super.onResume();

        // The list is rebuilt right away on resume, without waiting for the first poll.
        refreshDeviceList();

        if (refreshThread == null) {
            refreshThread = new PollingThread(refreshHandler, 2000L,
                    "RenameSelectDeviceFragment Thread");
            refreshThread.start();
        }
    }

    @Override
    public void onPause() {
        AppLog.info(logTag, "onPause()");
        if (refreshThread != null) {
            // The thread is stopped and cleared on pause, so the next onResume starts a new one;
            // onDestroy repeats this in case the thread is still set.
            refreshThread.stopPolling();
            refreshThread = null;
        }
        super.onPause();

    }

    @Override
    public void onDestroy() {
        AppLog.info(logTag, "onDestroy()");
        if (refreshThread != null) {
            refreshThread.stopPolling();
            refreshThread = null;
        }
        super.onDestroy();
    }

    private boolean isBlockedByAuxInput(Device device) {
        // All three conditions must hold: the link state is something other than available to pair
        // or link, the device's role is SPEAKER, and an aux cable is plugged into it.
        return controller.getLinkStateForDevices(device, playFiManager.getActiveZone()) != SpeakerEnums.PairingState.AVAILABLE_TO_PAIR_OR_LINK
                && SpeakerEnums.DeviceRole.SPEAKER == device.getRole() && controller.isAuxiliaryPluggedIntoDevice(device);
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the fragment alive;
     * once the owner is gone, messages are dropped.
     */
    private static class RefreshHandler extends Handler {
        private final WeakReference<RenameSelectDeviceFragment> ownerRef;

        private RefreshHandler(RenameSelectDeviceFragment owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            RenameSelectDeviceFragment owner = ownerRef.get();
            if (owner != null) {
                owner.refreshDeviceList();
            }
        }
    }

    /**
     * A non-static inner class that uses the fragment's controller and logTag from the background
     * thread.
     */
    private class AudioCueTask extends AsyncTask<Device, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Device... params) {
            return playAudioCue(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            logPlayResult(result);
        }

        protected Boolean playAudioCue(Device... params) {
            Boolean result = false;

            // Only the first device is used; isItemDraggable always passes exactly one.
            Device d = params[0];
            if (d != null) {
                AppLog.info(logTag, "AudioCueTask entered with " + d.getName());
                try {
                    // A DeviceException leaves the result as false, so a failed cue only shows up
                    // as false in the log.
                    result = controller.negotiateAudioCue(d, 50);
                } catch (Device.DeviceException e) {
                    // Nothing to do. Playing audio cue failed.
                }
            }

            return result;
        }

        protected void logPlayResult(Boolean result) {
            AppLog.info(logTag, "AudioCueTask - onPostExecute: " + result);
        }
    }

    private void refreshDeviceList() {
        // Called from onResume and from each RefreshHandler message; it replaces all rows with a
        // freshly built list.
        setItems(getThemeResId());
    }
}
