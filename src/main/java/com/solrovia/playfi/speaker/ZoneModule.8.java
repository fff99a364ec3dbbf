package com.solrovia.playfi.speaker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ServiceCatalog;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiGroup;
import com.solrovia.playfi.sdk.controller.SortOrder;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.ArtworkListener;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.speaker.content.ContentPage;
import com.solrovia.playfi.widget.BaseDataLoader;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.TooltipHelper;
import com.solrovia.playfi.widget.TooltipListenerAdapter;
import com.polk.playfi.R;
import com.transitionseverywhere.Transition;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ZoneModule extends AbsModule implements ControllerListener2, ArtworkListener, EventListener {

    /**
     * Static, so these are shared by every ZoneModule instance rather than held per zone.
     */
    private static final Map<ModuleController.Feature, Boolean> featureStates = new HashMap<>();
    private static final Set<String> knownNames = new HashSet<>();
    private ProgressBar progressBar;
    private Button actionButton;
    private Button addRemoveButton;
    private PairingCounterTask pairingCounterTask;
    /**
     * Seconds counted by PairingCounterTask; reaching 25 ends the task, and setting it to 0
     * restarts the count.
     */
    private int pairingCounter;
    private boolean viewsInitialized;
    private EditText nameEditText;
    /**
     * Wall-clock milliseconds of the last handled FOUND_DEVICES, used for the 3000 ms throttle in
     * handleFoundDevices.
     */
    private long lastActionTime;
    private AlertDialog nameDialog;
    private AlertDialog closeDialog;
    private AlertDialog doneDialog;
    private boolean reconnecting;
    private Device selectedDevice;
    private PlayFiGroup selectedGroup;
    private ArrayList<Device> connectedDevices;
    private boolean awaitingTrackStart;
    private boolean hadNoSpeakers;
    private boolean isActive;
    private TextView statusText;
    private final int moduleIndex;
    private final Activity activity;
    protected final PlayFiController zoneController;
    protected final PlayerManager playerController;
    private final UpdateManager updateManager;
    private final SpeakerEnums.ZoneLayout zone;
    private ModuleController moduleController;
    private final ArrayList<Device> pendingDevices;
    /**
     * Events held while the module is inactive, paired with the address that came with them.
     */
    private final ArrayList<Pair<ControllerEvent, String>> pendingEvents;
    /**
     * Holds the kinds already in pendingEvents, so each kind is queued at most once.
     */
    private final ArrayList<ControllerEvent> listeners;
    private final Transition.TransitionListener transitionListener;
    private final LoaderManager.LoaderCallbacks<Integer> loaderCallbacks;

    /**
     * Implement the {@link ControllerListener2#onControllerEvent} method.
     * <p/>
     * Events for this zone are queued until the module is active, except STATE_PAIRED.
     */
    @Override
    public void onControllerEvent(final ControllerEvent event, final String deviceAddress, final SpeakerEnums.ZoneLayout zoneEnum) {
        if ((zoneEnum == zone) && (moduleRegistry.isInForeground(getModuleName()))) {
            AppLog.debug(getModuleName(), "stateChanged - " + event + ", " + deviceAddress + ", " + zoneEnum);
            // STATE_PAIRED is handled at once even when inactive; every other event for this zone
            // waits in the queue until the module is active.
            if (isActive || event == ControllerEvent.STATE_PAIRED) {
                handleControllerState(event, deviceAddress);
            } else {
                // A repeat of an already queued kind is dropped, so only the first deviceAddress
                // for that kind is kept.
                if (!listeners.contains(event)) {
                    listeners.add(event);
                    pendingEvents.add(new Pair<>(event, deviceAddress));
                }
            }
        } else if ((moduleRegistry.isInForeground(getModuleName())) && (isActive)) {
            AppLog.debug(getModuleName(), "stateChanged( 2 ) - " + event + ", " + deviceAddress + ", " + zoneEnum);
            if (event == ControllerEvent.FOUND_DEVICES) {
                handleFoundDevices();
            } else if (event == ControllerEvent.NETWORK_HAS_CHANGED) {
                checkViewsCreated();
            }
        }
    }

    private void handleControllerState(ControllerEvent event, String deviceAddress) {
        switch (event) {
            case FOUND_DEVICES:
                handleFoundDevices();
                break;
            case NETWORK_HAS_CHANGED:
                List<Device> foundSpeakers = zoneController.getDevices(zone, SortOrder.ALPHABETICAL);
                // Null or at most one device counts as no speakers; a single found device gives
                // true.
                boolean hasNoSpeakers = foundSpeakers == null || foundSpeakers.size() <= 1;

                // Reacts only when the no-speakers flag flips, and hadNoSpeakers is only updated
                // here, so it holds the last value seen in this mode.
                if (isSourceSwitchEnabled()
                        && moduleRegistry.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_SPEAKER_CONTROL
                        && hadNoSpeakers != hasNoSpeakers) {
                    enterConnectedControlMode();
                    hadNoSpeakers = hasNoSpeakers;
                }

                updateSearchState();
                checkViewsCreated();
                break;
            case RECONNECT_STARTED:
                reconnecting = true;
                setSearchModeActive(SearchState.RECONNECT);
                break;
            case STATE_UNPAIRED:
                pairingCounter = 0;
                stopPairingTimeout();
                checkViewsCreated();
                break;
            case STATE_PAIRED:
                reconnecting = false;
                setSearchModeActive(SearchState.SEARCHING_FOR_DEVICES);
                pairingCounter = 0;
                stopPairingTimeout();
                AppLog.info(getModuleName(), "STATE_PAIRED with " + getZoneType());
                // HIGH quality is used only for a critical listening zone; every other zone type
                // gets STANDARD.
                PlaybackConstants.AudioQuality audioQuality = PlaybackConstants.AudioQuality.STANDARD;
                if (getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) {
                    audioQuality = PlaybackConstants.AudioQuality.HIGH;
                }
                playerController.setOption(getZone(), audioQuality);
                // Player listeners are registered here only when the module is hidden.
                if (moduleRegistry.isHidden(getModuleName())) {
                    playerController.addListener(this, zone);
                    playerController.addUpdateListener(this, zone);
                }
                // Relinks the remembered devices to this zone; a failing device is skipped so the
                // rest still get linked.
                if (connectedDevices != null && connectedDevices.size() > 0) {
                    for (Device device : connectedDevices) {
                        if (device != null) {
                            try {
                                zoneController.linkDevice(device, zone);
                            } catch (Device.DeviceException e) {
                                //Silently handle this exception.
                            }
                        }
                    }
                } else {
                    if (moduleRegistry.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_OR_CONNECTING_SELECT_MUSIC
                            || moduleRegistry.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_OR_CONNECTING_SWITCH_DEVICE) {
                        refreshConnectedState();
                    }
                }
                break;
            case LINK_ATTEMPT_COMPLETE:
                // A null address means the result covers every device, so all collapsed modules
                // are cleared.
                if (deviceAddress != null) {
                    moduleRegistry.removeCollapsedModule(deviceAddress);
                    if (connectedDevices != null && connectedDevices.size() > 0) {
                        for (int i = 0; i < connectedDevices.size(); i++) {
                            Device device = connectedDevices.get(i);
                            for (String address : device.getAddresses()) {
                                // A device matches when any one of its addresses equals the event
                                // address.
                                if (address.contentEquals(deviceAddress)) {
                                    connectedDevices.remove(device);
                                    break;
                                }
                            }
                        }
                        // An emptied list becomes null so later checks see no connected devices;
                        // the connected state is refreshed only once the last one is gone.
                        if (connectedDevices.size() == 0) {
                            connectedDevices = null;
                            refreshConnectedStateCopy();
                        }
                    }
                } else {
                    moduleRegistry.clearCollapsedModules();
                }
                checkViewsCreated();
                break;
            case UNLINK_ATTEMPT_COMPLETE:
                if (deviceAddress != null) {
                    moduleRegistry.removeCollapsedModule(deviceAddress);
                } else {
                    moduleRegistry.clearCollapsedModules();
                }
                checkViewsCreated();
                break;
            case MANUAL_VOLUME_CHANGE:
                if (moduleRegistry.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_SPEAKER_CONTROL) {
                    checkViewsCreated();
                } else {
                    closeOptionsPanel();
                }
                break;
            case POWER_OFF:
                closePandoraActivity2();
                callback.onPowerOff(getModuleName());
                break;
            case TAKEN_OVER:
                closePandoraActivity2();
                boolean customReason = false;
                // For TAKEN_OVER the address field carries a reason: "remoteclose" and "mcu" pick
                // their own callback, and any other value or null falls back to onTakenOver.
                if (deviceAddress != null) {
                    switch (deviceAddress) {
                        case "remoteclose":
                            callback.onRemoteClose(getModuleName());
                            customReason = true;
                            break;
                        case "mcu":
                            callback.onMcuTakeover(getModuleName());
                            customReason = true;
                            break;
                        default:
                            break;
                    }
                }
                if (!customReason) {
                    callback.onTakenOver(getModuleName());
                }
                boolean bAttemptingToPairInOtherZone = false;
                // Checks zone indices 0 to 5, skipping this zone; the result is only logged.
                for (int i = 0; i < 6; i++) {
                    SpeakerEnums.ZoneLayout currentlyCheckedZone = appSettings.getZoneByIndex(i);
                    if (currentlyCheckedZone != getZone()) {
                        if (zoneController.isPairing(currentlyCheckedZone)) {
                            bAttemptingToPairInOtherZone = true;
                        }
                    }
                }
                // Dialogs are closed before the zone is released.
                dismissDialogs();
                // Read before releaseZone, so the logged count is taken while this zone is still
                // held.
                final int numberOfPairedZones = zoneController.getPairedZoneCount();
                appSettings.removeZonePlayingService(zone);
                callback.onZoneReleased(zone);
                zoneController.releaseZone(zone);
                AppLog.warn(getModuleName(), "TAKEN_OVER - numberOfPairedZones: " + numberOfPairedZones + ", bAttemptingToPairInOtherZone: " + bAttemptingToPairInOtherZone);
                // Among zone indices 0 to 3, any zone that is active or prepared is made the
                // active zone and restarted only if it was not already active; when several
                // qualify, the last one wins.
                for (int i = 0; i < 4; i++) {
                    SpeakerEnums.ZoneLayout currentZone = appSettings.getZoneByIndex(i);
                    if (playerController.isActive(currentZone) || playerController.isPrepared(currentZone)) {
                        SpeakerEnums.ZoneLayout activeZone = appSettings.getActiveZone();
                        appSettings.setActiveZone(currentZone);
                        if (activeZone != currentZone) {
                            playerController.restartZone(currentZone);
                        }
                    }
                }
                // The module is destroyed 1000 ms later on the card view, not within this call.
                getCardView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onDestroy();
                    }
                }, 1000L);
                break;
            case COMMUNICATION_LOST:
                closePandoraActivity2();
                reconnecting = false;
                appSettings.removeZonePlayingService(zone);
                callback.onZoneReleased(zone);
                updateSearchState();
                callback.onCommunicationLost(getModuleName());
                break;
            case LINKED_DEVICE_TAKE_OVER:
                if (deviceAddress != null) {
                    Device takeOverDevice = null;
                    List<Device> speakers = zoneController.getDevices(getZone(), SortOrder.ALPHABETICAL);
                    if (speakers != null) {
                        for (Device device : speakers) {
                            for (String address : device.getAddresses()) {
                                if (address.contentEquals(deviceAddress)) {
                                    takeOverDevice = device;
                                    break;
                                }
                            }
                        }
                    }
                    if (takeOverDevice != null) {
                        if (zoneController.isDeviceLinked(takeOverDevice, zone)) {
                            try {
                                zoneController.unlinkDevice(takeOverDevice, zone);
                            } catch (Device.DeviceException e) {
                                //Silently handle this exception.
                            }
                        }
                        // Shown only when the speaker was found in this zone's device list.
                        Toast.makeText(activity.getApplicationContext(), takeOverDevice.getName() + " " + context.getString(R.string.Take_Control_End_Message), Toast.LENGTH_LONG).show();
                    }
                    checkViewsCreated();
                    // After the takeover the content for the current music service is shown again.
                    Pair<ContentPage, PlayerTypes.MusicService> pair = resolveCurrentMusicService();
                    showContent(pair.first, pair.second);
                }
                break;
            case SET_DEVICE_NAME:
                // Renaming a device ends this module.
                onDestroy();
                break;
            case VOLUME_REQUEST_SENT:
                int volume = zoneController.getVolume(zone);
                // Acts only when the shown volume differs from the controller's and the options
                // panel is closed.
                if ((getOptionsState() != volume) && (!isOptionsOpen())) {
                    AppLog.warn(getModuleName(), "VOLUME_REQUEST_SENT - handled!!!");
                    if (moduleRegistry.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_SPEAKER_CONTROL) {
                        checkViewsCreated();
                    } else {
                        closeOptionsPanel();
                    }
                }
            default:
                break;
        }
    }

    private void handleFoundDevices() {
        long now = System.currentTimeMillis();
        // With devices pending, this runs at most once per 3000 ms; with none pending it always
        // runs. For example, with devices pending, calls at 0, 1000 and 3500 ms run at 0 and 3500
        // only.
        if (pendingDevices.size() == 0 || (now - lastActionTime) > 3000) {
            lastActionTime = now;
            checkViewsCreated();
            int numberOfDevices = pendingDevices.size();
            if (numberOfDevices > 0 && appSettings.isAppVersionUpgraded()) {
                zoneController.trackEvent("devices", "com.example.app", "total device count", numberOfDevices);
            }
            // The startup flag is set before the default-name check, so the check happens only
            // once per flag reset.
            if (numberOfDevices > 0 && !appSettings.isStartupComplete()) {
                AppLog.info(getModuleName(), "About to check if there are default device names.");
                appSettings.setStartupComplete(true);
                if (appSettings.hasUnpairedPlayFiDevice(pendingDevices)) {
                    AppLog.warn(getModuleName(), "There are default device names!");
                    applyDefaultDeviceNames();
                }
            }
        }
    }

    /**
     * This method is called to close the Source Play Activity.
     */
    private void closePandoraActivity2() {
        AppLog.info(getModuleName(), "closePandoraActivity()");
        callback.closeActivity();
    }

    @Override
    public final void onEvent(final SpeakerEnums.ZoneLayout zoneEnum, final PlayerTypes.MusicService audioSourceEnum, final PlaybackConstants.PlaybackEvent status) {
        AppLog.info(getModuleName(), "onSystemStateChanged - " + zoneEnum + ", audioSourceEnum: " + audioSourceEnum + ", status: " + status);
        if (zoneEnum == zone) {
            switch (status) {
                // Only a failed next-track request gets a message; the other external track events
                // skip the player state update entirely.
                case EXTERNAL_NEXT_TRACK_REQUEST_FINISH_FAIL:
                    handleNextTrackFinish(false);
                    break;
                case EXTERNAL_CURRENT_TRACK_NOT_SKIPPABLE_TO_NEXT_TRACK:
                    handleCurrentTrackNotSkippable();
                    break;
                case EXTERNAL_NEXT_TRACK_REQUEST_START:
                case EXTERNAL_NEXT_TRACK_REQUEST_FINISH_SUCCESS:
                case EXTERNAL_PREVIOUS_TRACK_REQUEST_START:
                case EXTERNAL_CURRENT_TRACK_NOT_SKIPPABLE_TO_PREVIOUS_TRACK:
                case EXTERNAL_PREVIOUS_TRACK_REQUEST_FINISH_SUCCESS:
                case EXTERNAL_PREVIOUS_TRACK_REQUEST_FINISH_FAIL:
                    break;
                default:
                    onPlayerStateUpdate(status);
                    resetNowPlaying();
                    switch (status) {
                        case PAUSED:
                            refreshOnSwitchModeCheck();
                            break;
                        case EXTERNAL_PAUSE:
                            refreshOnSwitchModeCheck();
                            break;
                        case RESUMED:
                            refreshOnSwitchModeCheck();
                            break;
                        case PLAY_STARTED:
                            // awaitingTrackStart is one-shot: the first PLAY_STARTED after it is
                            // set clears it and destroys the module 1000 ms later.
                            if (awaitingTrackStart) {
                                awaitingTrackStart = false;
                                getCardView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onDestroy();
                                    }
                                }, 1000);
                            } else if (moduleRegistry.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_OR_CONNECTING_SELECT_MUSIC
                                    || moduleRegistry.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_OR_CONNECTING_SWITCH_DEVICE) {
                                animateLayoutChange(transitionListener);
                                enterConnectedControlMode();
                            } else {
                                updateAlbumArt();
                            }
                            break;
                        case END_OF_TRACK:
                            // After 1000 ms the module is destroyed only if the zone is neither
                            // prepared nor active, so a track that starts within that second keeps
                            // it.
                            getCardView().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    boolean weArePaused = playerController.isPrepared(getZone());
                                    boolean weArePlaying = playerController.isActive(getZone());
                                    PlayerTypes.MusicService audioSourceEnum = playerController.getMediaType(getZone());
                                    PlayerTypes.MusicService previousAudioSourceEnum = playerController.getMediaTypeLegacy(getZone());
                                    AppLog.debug(getModuleName(), "END_OF_TRACK - mPlayerSdk.weArePaused( getModuleZone() ) " + weArePaused + ", mPlayerSdk.weArePlaying( getModuleZone() ) " + weArePlaying + ", mPlayerSdk.getAudioContentSource( getModuleZone() ) " + audioSourceEnum + ", mPlayerSdk.getPreviousAudioContentSource( getModuleZone() ) " + previousAudioSourceEnum);
                                    if (!weArePaused && !weArePlaying) {
                                        onDestroy();
                                    }
                                }
                            }, 1000);
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onArtworkReady(final SpeakerEnums.ZoneLayout zoneEnum, final PlayerTypes.MusicService audioSourceEnum, final Bitmap albumArt, final boolean success) {
        AppLog.info(getModuleName(), "onAlbumArtUpdated - zoneEnum: " + zoneEnum + ", audioSourceEnum: " + audioSourceEnum);
        // Artwork for other zones is ignored.
        if (zoneEnum == getZone()) {
            updateAlbumArt();
        }
    }

    private void refreshOnSwitchModeCheck() {
        final ModuleMode moduleMode = moduleRegistry.getModuleMode(getModuleName());
        if (moduleMode == ModuleMode.SWITCH_DEVICE || moduleMode == ModuleMode.CONNECTED_SPEAKER_EDIT) {
            checkViewsCreated();
        }
    }


// ----------------------------- BEGIN: Coach Marks -----------------------------


    boolean showNextCoachTip() {

        // 1. Add/Remove Speakers
        if (!appSettings.isToolTipShown(106)) {
            // Shows at most one tip per call, in the fixed order 106, 107, 103, 108, and returns
            // true when one is shown. A tip counts as seen only when the user dismisses it, which
            // then chains to the next; a close by the system leaves it to be shown again.
            if (addRemoveButton != null && isViewVisible(addRemoveButton)) {
                TooltipHelper.showTooltip(activity, addRemoveButton, 106,
                        Tooltip.Gravity.TOP, context.
                                getString(R.string.Coach_Point_Module_Add_Remove_Speakers), new TooltipListenerAdapter() {
                            @Override
                            public void onTooltipClose(Tooltip.TooltipView tooltipView, boolean dismissByUser, boolean fromSystem) {
                                super.onTooltipClose(tooltipView, dismissByUser, fromSystem);
                                if (dismissByUser) {
                                    appSettings.markToolTipShown(106);
                                    showNextCoachTip();
                                }
                            }
                        });
                return true;
            }
        }

        // 2. Switch Speakers
        if (!appSettings.isToolTipShown(107)) {
            if (actionButton != null && isViewVisible(actionButton)) {
                TooltipHelper.showTooltip(activity, actionButton, 107,
                        Tooltip.Gravity.TOP,
                        context.getString(R.string.Coach_Point_Module_Switch_Speakers), new TooltipListenerAdapter() {
                            @Override
                            public void onTooltipClose(Tooltip.TooltipView tooltipView, boolean dismissByUser, boolean fromSystem) {
                                super.onTooltipClose(tooltipView, dismissByUser, fromSystem);
                                if (dismissByUser) {
                                    appSettings.markToolTipShown(107);
                                    showNextCoachTip();
                                }
                            }
                        });
                return true;
            }
        }

        // 3. Change Music Services
        if (!appSettings.isToolTipShown(103)) {
            // Unlike the other tips, this one needs only the view to exist, not the
            // scroll-visibility check.
            View changeMusicServicesView = getViewById(ViewType.CHANGE_MUSIC_SERVICES);
            if (changeMusicServicesView != null) {
                TooltipHelper.showTooltip(activity, changeMusicServicesView, 103,
                        Tooltip.Gravity.BOTTOM,
                        context.getString(R.string.To_Change_Music_Services_Press_Music_Note_Or_Swipe_Right_To_Left_In_Now_Playing_Area),
                        new TooltipListenerAdapter() {
                            @Override
                            public void onTooltipClose(Tooltip.TooltipView tooltipView, boolean dismissByUser, boolean fromSystem) {
                                super.onTooltipClose(tooltipView, dismissByUser, fromSystem);
                                if (dismissByUser) {
                                    appSettings.markToolTipShown(103);
                                    showNextCoachTip();
                                }
                            }
                        });
                return true;
            }
        }

        // 4. PlayFi Icon
        if (!appSettings.isToolTipShown(108)) {
            View playfiIconView = getViewById(ViewType.RETURN_PLAYFI_ICON);
            if (playfiIconView != null && isViewVisible(playfiIconView)) {
                TooltipHelper.showTooltip(activity, playfiIconView, 108,
                        Tooltip.Gravity.TOP,
                        context.getString(R.string.Coach_Point_Module_PlayFi_Icon), new TooltipListenerAdapter() {
                            @Override
                            public void onTooltipClose(Tooltip.TooltipView tooltipView, boolean dismissByUser, boolean fromSystem) {
                                super.onTooltipClose(tooltipView, dismissByUser, fromSystem);
                                if (dismissByUser) {
                                    appSettings.markToolTipShown(108);
                                    // The last tip does not chain; dismissing it returns to
                                    // PlayFi.
                                    callback.returnToPlayFi();
                                }
                            }
                        });
                return true;
            }
        }
        return false;
    }

    /**
     * A view counts as visible when it is shown and its global rectangle intersects the scroll
     * view's drawing rectangle. With no scroll view, parentBounds stays the empty rect at the
     * origin, so the view passes only if its rectangle strictly spans the point (0, 0).
     */
    private boolean isViewVisible(View view) {
        boolean isVisible = false;
        if (view.isShown()) {
            Rect viewBounds = new Rect();
            Rect parentBounds = new Rect();
            view.getGlobalVisibleRect(viewBounds);
            if (getScrollView() != null) {
                getScrollView().getDrawingRect(parentBounds);
            }
            AppLog.debug(getModuleName(), "isViewVisible - viewBounds: " + viewBounds.toString());
            AppLog.debug(getModuleName(), "isViewVisible - parentBounds: " + parentBounds.toString());
            if (Rect.intersects(parentBounds, viewBounds)) {
                isVisible = true;
            }
        }
        return isVisible;
    }

// ----------------------------- END: Coach Marks -----------------------------


    private String getNotCertifiedMessage(PlayerTypes.MusicService musicService) {
        ServiceCatalog.Entry entry = ServiceCatalog.forSource(musicService);
        // An unknown service gives an empty name in the message.
        String serviceName = entry != null ? appSettings.getServiceDetails(entry).getName() : "";
        return String.format(activity.getString(R.string.Not_Certified), serviceName);
    }

    private void handleCurrentTrackNotSkippable() {
        PlayerTypes.MusicService musicService = playerController.getMediaType(getZone());
        // No toast without a media type, but now playing is reset either way.
        if (musicService != null) {
            SkipLimitToast.show(activity.getApplicationContext(), musicService);
        }
        resetNowPlaying();
    }

    private void handleNextTrackFinish(boolean success) {
        if (!success) {
            Toast.makeText(activity.getApplicationContext(), R.string.Reached_the_end_of_the_playlist, Toast.LENGTH_SHORT)
                    .show();
        }
        resetNowPlaying();
    }

// ------------------------ Device Info Methods ----------------------------

    private class DeviceInfo {
        private final String label;
        private final String secondaryLabel;
        private final boolean selectable;

        DeviceInfo(final String label, final String secondaryLabel, final boolean selectable) {
            this.label = label;
            this.secondaryLabel = secondaryLabel;
            this.selectable = selectable;
        }

        String getLabel() {
            return label;
        }

        String getSecondaryLabel() {
            return secondaryLabel;
        }

        boolean hasTitle() {
            return selectable;
        }
    }

    private enum ViewMode {
        SPEAKERS,
        ADD_REMOVE,
        SWITCH
    }

    /**
     * Pairing timeout: counts about one second per pass until pairingCounter reaches 25, so
     * roughly 25 s unless the counter is reset; an interrupted sleep still counts as a pass.
     */
    private class PairingCounterTask extends DefaultPriorityAsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... urls) {
            while (pairingCounter < 25) {
                try {
                    AppLog.debug(getModuleName(), "PairingCounterTask - Thread.sleep: " + pairingCounter);
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked after each sleep, so a cancel takes effect within about a second.
                if (isCancelled()) {
                    AppLog.debug(getModuleName(), "PairingCounterTask - isCancelled");
                    break;
                } else {
                    pairingCounter++;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            AppLog.debug(getModuleName(), "PairingCounterTask - onPostExecute");
            // Reaching the end is treated as a failed pairing: the zone is stopped, pairing views
            // reset and a toast shown.
            pairingCounter = 0;
            pairingCounterTask = null;
            stopZone();
            animateLayoutChange(transitionListener);
            resetPairingViews();
            checkViewsCreated();
            Toast.makeText(activity.getApplicationContext(), R.string.Pairing_Failed, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onCancelled() {
            AppLog.debug(getModuleName(), "PairingCounterTask - onCancelled");
        }

    }

    private static class SwitchPairLoader extends BaseDataLoader {

        private int pollingTimer;
        final String tag;
        final SpeakerEnums.ZoneLayout zone;
        final Device device;
        final PlayFiGroup group;

        //============================= BaseDataLoader Methods =====================================

        @Override
        public Object loadInBackground() {
            return loadSwitchResult();
        }

        //============================= Constructors ===============================================

        SwitchPairLoader(Context context, String tag, SpeakerEnums.ZoneLayout zone, Device device, PlayFiGroup group) {
            super(context);
            this.tag = tag;
            this.zone = zone;
            this.device = device;
            this.group = group;
            AppLog.info(tag, "SwitchAsyncTaskLoader Constructor - mPollingTimer(start): " + pollingTimer + ", mDevice: " + device
                    + ", mGroup: " + group);
        }

        @Override
        public String getLogTag() {
            return "SwitchAsyncTaskLoader";
        }

        public Bundle loadSwitchResult() {
            // Poll PlayFiServer every second until the command thread has finished or the timeout occurs
            final PlayFiController controller = PlayFiController.getInstance();
            final Bundle result = new Bundle();
            boolean switched = false;
            // pollingTimer runs from 0 to 10, so at most 11 polls about a second apart, roughly 11
            // s. It is a field, so a second call resumes from where the last one stopped.
            while (pollingTimer <= 10) {
                Boolean commandThreadAlive = (Boolean) controller.invoke(4000012,
                        "de23hn2207d99r74hkp169a3fyz035h633t65o94", zone);
                AppLog.debug(tag, "SwitchAsyncTaskLoader Polling - mPollingTimer: " + pollingTimer
                        + ", commandThreadAlive: " + commandThreadAlive);
                // A missing answer counts as a still running command thread
                if (commandThreadAlive != null && !commandThreadAlive) {
                    switched = true;
                    break;
                }
                pollingTimer++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Give PlayFiServer an extra 1.5 secs after command thread dies to let connections stabilize
            if (switched) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A reader must use these exact keys; device and group go back unchanged so the result
            // can be matched to its request.
            result.putBoolean("switch_pair_boolean", switched);
            result.putSerializable("switch_playfi_group", group);
            result.putSerializable("switch_playfi_device", device);
            return result;
        }

    }

    private enum SearchState {
        SEARCHING_FOR_DEVICES,
        RECONNECT,
        WIFI_IS_OFF,
        CONNECT_TO_WIFI,
        START_SEARCHING
    }

    /**
     * CRITICAL_LISTENING_ZONE selects HIGH audio quality when the zone is paired.
     */
    enum ZoneType {
        DEFAULT_ZONE,
        CRITICAL_LISTENING_ZONE
    }

}
