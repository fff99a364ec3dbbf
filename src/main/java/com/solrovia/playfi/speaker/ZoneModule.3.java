package com.solrovia.playfi.speaker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.MusicSourceUtils;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.PlayFiGroup;
import com.solrovia.playfi.sdk.controller.SortOrder;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.ArtworkListener;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.speaker.services.MusicServiceItem;
import com.polk.playfi.R;
import com.transitionseverywhere.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Module for one zone. It drives the speaker and group list, the connect, link and switch checks,
 * and the playback and volume controls, and it listens to controller, artwork and player events.
 */
class ZoneModule extends AbsModule implements ControllerListener2, ArtworkListener, EventListener {

    enum ZoneType {
        DEFAULT_ZONE,
        CRITICAL_LISTENING_ZONE
    }

    /**
     * Static, so this map is shared by every zone module.
     */
    private static final Map<SpeakerIconResolver.IconRule, Boolean> attemptingToPairBySpeaker = new HashMap<>();

    /**
     * Static, so this set is shared by every zone module.
     */
    private static final Set<String> lowerCaseModelNames = new HashSet<>();

    private final int connectTimeoutMs;

    private final SpeakerEnums.ZoneLayout zone;

    private final ArrayList<Integer> iconColorRes;

    private final int dividerColorRes;

    private final Activity activity;

    private final Transition.TransitionListener transitionListener;

    protected final PlayerManager playerController;

    private final ArrayList<ControllerEvent> listeners;

    protected final PlayFiController zoneController;

    private final UpdateManager updateChecker;

    private SpeakerIconResolver deviceTextFormatter;

    private ProgressBar progressBar2;

    private TextView statusText;

    private AlertDialog createNewGroupDialog;

    private EditText groupNameInput;

    private Button addRemoveButton;

    private boolean mbAnimationIsRunning;

    private boolean editModeEnabled;


    /**
     * The speaker the user chose to connect to, kept while the update and rear speaker
     * checks are still pending.
     */
    private Device pendingDevice;

    private PlayFiGroup pendingGroup;


    private ArrayList<Device> pendingDevices;

    private PlayFiGroup currentGroup;

    private String groupName;

    private boolean groupLoaderInitialized;


    private enum SearchState {
        SEARCHING_FOR_DEVICES,
        RECONNECT,
        WIFI_IS_OFF,
        CONNECT_TO_WIFI,
        START_SEARCHING,
    }


    private enum ViewMode {
        SPEAKERS,
        ADD_REMOVE,
        SWITCH
    }


    private boolean reconnecting;

    private AlertDialog closeDialog, connectDialog, connectDialog2, dialogUnpair, primarySpeakerDialog;

    private boolean footerShown;

    /**
     * Set to true only after a successful queue restart, on the UI thread.
     */
    private boolean awaitingTrackStart;

    private Button actionButton;

    private PairingCounterTask adapter;


    /**
     * Switches this zone between critical listening and default, but only while the speaker or
     * group list is being launched. Only one zone may be critical listening at a time.
     */
    private void onCriticalListeningButtonClicked2(View criticalListeningButton) {
        AppLog.debug(getModuleName(), "onCriticalListeningButtonClicked()");

        // Check to see if we are a critical listening zone and then switch back again
        if (getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) {
            AppLog.debug(getModuleName(), "onCriticalListeningButtonClicked() DEFAULT_ZONE!");

            // In any other mode the zone type is left as is, and the click only refreshes the
            // icon.
            ModuleMode moduleMode = moduleRegistry.getMode(getModuleName());

            if (moduleMode == ModuleMode.LAUNCH_A_SPEAKER_OR_GROUP) {
                // Give us a non critical listening zone to connect with
                moduleRegistry.setZoneType(ZoneType.DEFAULT_ZONE, getModuleName());

                // Show the speaker/group list for connection
                enterLaunchSpeakerOrGroupMode();
            }
        } else {
            // Only one zone may be a critical listening zone
            if (!callback.isCriticalListeningZoneInUse()) {
                AppLog.debug(getModuleName(), "onCriticalListeningButtonClicked() CRITICAL_LISTENING_ZONE!");

                ModuleMode moduleMode = moduleRegistry.getMode(getModuleName());

                if (moduleMode == ModuleMode.LAUNCH_A_SPEAKER_OR_GROUP) {
                    // Give us a CRITICAL_LISTENING_ZONE to connect with
                    moduleRegistry.setZoneType(ZoneType.CRITICAL_LISTENING_ZONE, getModuleName());

                    // Show the speaker/group list for connection
                    enterLaunchSpeakerOrGroupMode();
                }
            } else {
                AppLog.debug(getModuleName(), "onCriticalListeningButtonClicked() CRITICAL_LISTENING_ZONE in OTHER ZONE!");
            }
        }

        // Update the critical listening icon states
        if (criticalListeningButton instanceof ImageButton) {
            // The icon is refreshed on every path, including when the zone type did not change.
            setCriticalListeningIcon((ImageButton) criticalListeningButton);
        }
    }

    private void onDoneButtonClicked2() {
        AppLog.debug(getModuleName(), "onDoneButtonClicked()");
        animateLayoutChange(transitionListener);
        enterConnectedControlMode();
    }

    private void onEditButtonClicked2() {
        AppLog.debug(getModuleName(), "onEditButtonClicked()");

        // Check to see if we are a critical listening zone and then show a dialog to alert the user
        // that this zone can't be edited.
        if (getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) {
            // A critical listening zone stays in its current mode and only shows the dialog.
            showCriticalListeningLimitDialog();
        } else {
            animateLayoutChange(transitionListener);
            enterConnectedEditMode();
        }
    }

    private void onSwitchButtonClicked2() {
        AppLog.debug(getModuleName(), "onSwitchButtonClicked()");
        animateLayoutChange(transitionListener);
        enterSwitchDeviceMode();
    }

    /**
     * Called when the previous button is clicked.
     *
     * @param sourceButton source of the click
     */
    @Override
    public void onSourceButtonClicked(View sourceButton) {
        super.onSourceButtonClicked(sourceButton);
        final boolean bTrackReady = playerController.isReady(zone);
        AppLog.debug(getModuleName(), "onPreviousButtonClicked() - ready: " + bTrackReady);

        // When stopped but ready, the queue is restarted without playing. When not ready, the
        // click does nothing.
        if (!playerController.isPlaying(zone) && !playerController.isPaused(zone) && bTrackReady) {
            restartPlayQueue(false);
        } else if (bTrackReady) {
            // The cast unboxes the callApi result, so a null return throws a NullPointerException
            // here.
            if ((Boolean) playerController.callApi(391803,
                    new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zone})) {
                // Local media calls playPrevious on the calling thread. Other sources call it on a
                // new thread, and its result is not used, so nothing is posted back.
                if (playerController.getCurrentSource(zone) == PlayerTypes.MusicService.LOCAL_MEDIA) {
                    playerController.playPrevious(zone);
                } else {
                    // run on new thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            playerController.playPrevious(zone);
                        }
                    }).start();
                }
            }
        }

    }

    /**
     * Called when the play/pause button is clicked.
     *
     * @param view source of the click
     */
    @Override
    public void onCloseButtonClicked(View view) {
        super.onCloseButtonClicked(view);
        AppLog.debug(getModuleName(), "onPlayPauseButtonClicked()");

        if (playerController.isPlaying(zone)) {
            AppLog.info(getModuleName(), "sending pause since we are playing");
            playerController.pause(zone);
        } else if (playerController.isPaused(zone)) {
            AppLog.info(getModuleName(), "sending resume since we are paused");
            playerController.resume(zone);
        } else if (playerController.isReady(zone)) {
            restartPlayQueue(true);
        } else {
            AppLog.error(getModuleName(), "onPlayPauseButtonClicked did not handle anything. Playing: " + playerController.isPlaying(zone) + ", Paused: " + playerController.isPaused(zone) + ", Ready: " + playerController.isReady(zone));
        }

        resetNowPlaying();
    }

    /**
     * Called when the forward button is clicked.
     *
     * @param sourceButton source of the click
     */
    @Override
    public void onAlbumArtClicked2(View sourceButton) {
        super.onAlbumArtClicked2(sourceButton);
        final boolean bTrackReady = playerController.isReady(zone);
        AppLog.debug(getModuleName(), "onForwardButtonClicked() - ready: " + bTrackReady);

        // When stopped but ready, the queue is restarted and playback starts. When not ready, the
        // click does nothing.
        if (!playerController.isPlaying(zone) && !playerController.isPaused(zone) && bTrackReady) {
            restartPlayQueue(true);
        } else if (bTrackReady) {
            // check if skipping to next track is enabled
            if ((Boolean) playerController.callApi(391802,
                    new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zone, true})) {

                if (playerController.getCurrentSource(zone) == PlayerTypes.MusicService.LOCAL_MEDIA) {
                    handleNextTrackFinish(playerController.playNext(zone));
                } else {
                    // run on new thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // playNext runs off the UI thread and its result is posted to the main
                            // looper, so handleNextTrackFinish runs there, like it does in the
                            // local media branch.
                            final boolean bLastTrack = playerController.playNext(zone);

                            // handle the final result on the UI thread
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    handleNextTrackFinish(bLastTrack);
                                }
                            });
                        }
                    }).start();
                }
            } else {
                // Skipping is refused, so the non-skippable handling runs instead of moving to the
                // next track.
                AppLog.warn(getModuleName(), "onForwardButtonClicked() - cannot skip track");
                handleCurrentTrackNotSkippable();
            }
        }
    }

    /**
     * Restarts the play queue of this zone on a background thread.
     */
    private void restartPlayQueue(final boolean shouldPlay) {
        // run on thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both sources are read before the restart call, because the NO_MEDIA check below
                // decides whether the restart runs at all.
                final PlayerTypes.MusicService sourceEnum = playerController.getCurrentSource(prepareListHeightAnimation());
                final PlayerTypes.MusicService previousSourceEnum = playerController.getPreviousSource(prepareListHeightAnimation());

                AppLog.info(getModuleName(), "sourceEnum: " + sourceEnum + ", previousSourceEnum: " + previousSourceEnum);

                // A NO_MEDIA previous source leaves nothing to restart. The thread ends without
                // posting anything, so no toast is shown, the listeners are not added and
                // awaitingTrackStart is left unchanged.
                if (previousSourceEnum == PlayerTypes.MusicService.NO_MEDIA) {
                    AppLog.warn(getModuleName(), "Previous source is NO_MEDIA. This usually means that restart was already called.");
                    return;
                }

                // The result is unboxed from Boolean, so a null return from callApi throws a
                // NullPointerException on this background thread.
                final boolean bRestarted = (Boolean) playerController.callApi(391810,
                        new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zone, shouldPlay});
                AppLog.info(getModuleName(), "restartPlayQueue - restarted: " + bRestarted);

                if (!bRestarted) {
                    AppLog.error(getModuleName(), "restartPlayQueue - FAILED!");

                    // handle the final result on the UI thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity.getApplicationContext(), R.string.Playback_Failed, Toast.LENGTH_SHORT).show();
                            // After a failed restart the toast is shown first, then the module is
                            // destroyed.
                            onDestroy();
                        }
                    });
                } else {
                    // handle the final result on the UI thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Listeners are added and awaitingTrackStart is set only after a
                            // successful restart, and only on the UI thread.
                            playerController.addEventListener((EventListener) ZoneModule.this, zone);
                            playerController.addArtworkListener((ArtworkListener) ZoneModule.this, zone);
                            awaitingTrackStart = true;
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * @return true if skipping to the next track is allowed on this zone
     */
    @Override
    protected boolean isMenuEnabled() {
        return (Boolean) playerController.callApi(391802,
                new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zone, true});
    }

    /**
     * @return true if going back to the previous track is allowed on the active zone
     */
    @Override
    protected boolean isAlbumArtEnabled() {
        return (Boolean) playerController.callApi(391803,
                new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", app.getActiveZone()});
    }

    /**
     * @return true if the player of this zone is ready
     */
    @Override
    protected boolean isPlaybackControlEnabled() {
        return playerController.isReady(zone);
    }


    /**
     * @return true if this zone is playing
     */
    @Override
    public boolean isMusicServiceEnabled() {
        return playerController.isPlaying(zone);
    }

    /**
     * @return true if this zone is paused
     */
    @Override
    public boolean isMultiRoomEnabled() {
        return playerController.isPaused(zone);
    }

    @Override
    protected boolean isExpandable() {
        return true;
    }

    /**
     * @return true if this zone is connected
     */
    @Override
    protected boolean isReadyForMusicService() {
        return zoneController.isZoneConnected(zone);
    }

    /**
     * A music service button is enabled when this zone is connected and the service is not
     * playing on another zone.
     */
    @Override
    protected boolean isMusicServiceButtonEnabled(MusicServiceItem musicService) {
        // Enabled only when this zone is connected and the service is either not playing on any
        // zone (null) or playing on this zone. A service playing on another zone disables the
        // button.
        boolean enabled = false;
        if (zoneController.isZoneConnected(zone)) {
            SpeakerEnums.ZoneLayout playingZone = app.getZonePlayingService(musicService.getId());
            AppLog.debug(getModuleName(), "enableMusicServiceButton - " + musicService.getName() + ", zoneServiceIsPlaying: " + playingZone);
            if (playingZone == null || zone == playingZone) {
                enabled = true;
            }
        }
        return enabled;
    }

    @Override
    protected void updateView() {
        super.updateView();
        // While an animation runs, nothing is refreshed, not even the header.
        if (mbAnimationIsRunning) {
            AppLog.debug(getModuleName(), "updateView() - mbAnimationIsRunning!");
        } else {
            refreshHeader();
            if (moduleRegistry.isModuleShown(getModuleName())) {
                // The launch, edit and switch modes sort alphabetically and always rebuild the
                // list. The connected modes sort by connection to this zone and skip the rebuild
                // while updates are paused.
                switch (moduleRegistry.getMode(getModuleName())) {
                    case LAUNCH_A_SPEAKER_OR_GROUP:
                        loadDevices(SortOrder.ALPHABETICAL);
                        loadGroups();
                        setSpeakerItems(buildSpeakerItems(false));
                        break;
                    case CONNECTED_OR_CONNECTING_SELECT_MUSIC:
                        if (!isUpdatePaused()) {
                            loadDevices(SortOrder.CONNECTED_TO_ZONE);
                            setSpeakerItems(buildVolumeItems(resolveCurrentMusicService().first));
                        }
                        break;
                    case CONNECTED_SPEAKER_CONTROL:
                        if (!isUpdatePaused()) {
                            loadDevices(SortOrder.CONNECTED_TO_ZONE);
                            setSpeakerItems(buildVolumeItems(resolveCurrentMusicService().first));
                        }
                        break;
                    case CONNECTED_SPEAKER_EDIT:
                        loadDevices(SortOrder.ALPHABETICAL);
                        setSpeakerItems(buildDeviceItems(resolveCurrentMusicService().first));
                        break;
                    case SWITCH_DEVICE:
                        loadDevices(SortOrder.ALPHABETICAL);
                        loadGroups();
                        setSpeakerItems(buildSpeakerItems(true));
                        break;
                    case CONNECTED_OR_CONNECTING_SWITCH_DEVICE:
                        if (!isUpdatePaused()) {
                            loadDevices(SortOrder.CONNECTED_TO_ZONE);
                            setSpeakerItems(buildVolumeItems(resolveCurrentMusicService().first));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The progress bar is visible only while searching or reconnecting.
     */
    private void setSearchState(SearchState searchState) {
        switch (searchState) {
            case SEARCHING_FOR_DEVICES:
                statusText.setText(R.string.Search_For_Devices);
                progressBar2.setVisibility(View.VISIBLE);
                break;
            case RECONNECT:
                statusText.setText(R.string.Please_Wait_Attempting_to_reconnect);
                progressBar2.setVisibility(View.VISIBLE);
                break;
            case WIFI_IS_OFF:
                statusText.setText(R.string.WiFi_must_be_enabled_and_connected_to_use);
                progressBar2.setVisibility(View.GONE);
                break;
            case CONNECT_TO_WIFI:
                statusText.setText(R.string.Please_connect_to_your_wifi_network);
                progressBar2.setVisibility(View.GONE);
                break;
            case START_SEARCHING:
                statusText.setText(R.string.Search);
                progressBar2.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Wi-Fi being off is checked first, then Wi-Fi that is on but not connected. Any other case
     * shows the searching state.
     */
    private void updateSearchState() {
        if (!zoneController.isWifiEnabled()) {
            setSearchState(SearchState.WIFI_IS_OFF);
        } else if (zoneController.isWifiEnabled() && !zoneController.isWifiConnected()) {
            setSearchState(SearchState.CONNECT_TO_WIFI);
        } else {
            if (zoneController.isSearching()) {}
            setSearchState(SearchState.SEARCHING_FOR_DEVICES);
        }
    }

    /**
     * Shows the current track when playing or paused, else the previously played one.
     */
    private synchronized void updateNowPlaying() {
        if (!playerController.isPlaying(zone) && !playerController.isPaused(zone)) {
            PlayerTypes.MusicService source = playerController.getPreviousSource(zone);
            int sourceIcon = MusicSourceUtils.getSourceIcon(source);
            MediaItem mediaItem = playerController.getPreviousMediaItem(zone);
            Bitmap bitmap = playerController.getPreviousAlbumArt(zone);
            if (mediaItem != null) {
                showNowPlaying(mediaItem, MusicSourceUtils.buildAlbumArt(context.getApplicationContext(), source, bitmap), sourceIcon);
            }
        } else {
            PlayerTypes.MusicService source = playerController.getCurrentSource(zone);
            int sourceIcon = MusicSourceUtils.getSourceIcon(source);
            MediaItem mediaItem = playerController.getCurrentMediaItem(zone);
            Bitmap bitmap = playerController.getAlbumArt(false, zone);
            if (mediaItem != null) {
                showNowPlaying(mediaItem, MusicSourceUtils.buildAlbumArt(context.getApplicationContext(), source, bitmap), sourceIcon);
            }
        }
    }

    private boolean hasPreviousMediaItem() {
        return playerController.getPreviousMediaItem(zone) != null;
    }

    /**
     * @return true if any of the four zones is playing the source this zone played before
     */
    private boolean isPreviousSourceUsedByAnyZone() {
        boolean used = false;
        PlayerTypes.MusicService previousSource = playerController.getPreviousSource(prepareListHeightAnimation());
        for (int zoneIndex = 0; zoneIndex < 4; zoneIndex++) {
            if (playerController.getCurrentSource(app.getZone(zoneIndex)) == previousSource) {
                used = true;
            }
        }
        return used;
    }

    @Override
    protected void onAlbumArtClicked() {
        super.onAlbumArtClicked();
        AppLog.debug(getModuleName(), "onAlbumArtClicked()");
        callback.openNowPlaying(getModuleName());
    }

    @Override
    protected boolean isSpeakerVolumeEnabled() {
        return zoneController.isZoneConnected(zone);
    }

    @Override
    protected boolean isMasterVolumeEnabled() {
        return zoneController.isZoneConnected(zone);
    }

    @Override
    protected void onMasterVolumeChanged(int volume) {
        super.onMasterVolumeChanged(volume);
        zoneController.setMasterVolume(volume, zone);
        updateView();
    }

    /**
     * @return true if the zone has speakers and none of them uses absolute volume
     */
    @Override
    protected boolean hasNoAbsoluteVolumeSpeaker() {
        List<Device> devices = zoneController.getDevices(prepareListHeightAnimation(), SortOrder.CONNECTED_TO_ZONE);
        // A null or empty device list returns false, so a zone with no speakers never counts as
        // having no absolute volume speaker.
        if (devices != null && devices.size() > 0) {
            Iterator<Device> iterator = devices.iterator();
            // The loop returns true once the iterator runs out without meeting an ABSOLUTE device,
            // and false as soon as one is met. For two devices where neither is ABSOLUTE the
            // result is true; if the second is ABSOLUTE it is false.
            do {
                if (!iterator.hasNext()) {
                    return true;
                }
            } while (iterator.next().getVolumeType() != Device.VolumeType.ABSOLUTE);
            return false;
        }
        return false;
    }

    @Override
    protected void onMuteButtonClicked() {
        super.onMuteButtonClicked();
        zoneController.toggleMute(zone);
        updateView();
    }

    @Override
    protected int getMasterVolume() {
        return zoneController.getMasterVolume(zone);
    }

    @Override
    protected int getMasterMaxVolume() {
        return zoneController.getMasterMaxVolume(zone);
    }

    @Override
    protected void onSpeakerVolumeChanged(Device device, int volume) {
        super.onSpeakerVolumeChanged(device, volume);
        AppLog.info(getModuleName(), "onSpeakerVolumeChanged - " + device.getName() + ", volume: " + volume);
        // The volume is applied only to a device linked to this zone. A DeviceException is
        // ignored, and the view refreshes either way.
        if (isDeviceInZone(device)) {
            try {
                zoneController.setVolume(device, volume, zone);
            } catch (Device.DeviceException e) {}
            updateView();
        }
    }

    private boolean isDeviceInZone(Device device) {
        return zoneController.isDeviceLinked(device, zone);
    }

    @Override
    protected int getSpeakerVolume(Device device) {
        return zoneController.getVolume(device);
    }

    @Override
    protected int getSpeakerMaxVolume(Device device) {
        return zoneController.getMaxVolume(device);
    }


    /**
     * Connects this zone to a group once its devices pass the AUX-IN, setting change,
     * update and rear speaker checks.
     */
    private void handleConnectingGroup(final PlayFiGroup group, final boolean firmwareCheckCompleted, final boolean groupKitUpdateCheckCompleted) {
        // Only connect when this zone has no active connection
        if (!zoneController.isZoneConnected(zone)) {

            moduleRegistry.setSwitchMode(false, getModuleName());

            // store the pending group if the user continues the pairing
            pendingGroup = group;
            pendingDevice = null;

            for (Device deviceTemp : group.getDevices()) {
                if (deviceTemp != null) {
                    // Identify if device is AUX mode
                    if (isAuxInSpeaker(deviceTemp)) {
                        // Can't connect an AUX in speaker
                        AppLog.error(getModuleName(), "handleConnecting group - device is a speaker with AUX-IN!");
                        Toast.makeText(activity.getApplicationContext(), R.string.Unplug_mini_jack_to_use, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // check if a setting change is in progress
                    if (app.isSettingChangeInProgress(deviceTemp)) {
                        AppLog.error(getModuleName(), "handleConnecting group - device is a rear master speaker being edited!");
                        Toast.makeText(activity.getApplicationContext(), R.string.Setting_Change_In_Progress, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // check if the device is being updated
                    if (zoneController.isUpdating(deviceTemp)) {
                        AppLog.error(getModuleName(), "handleConnecting group - device is being updated!");
                        Toast.makeText(activity.getApplicationContext(), R.string.Update_In_Progress, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }

            // see if we can skip the firmware check section
            if (!firmwareCheckCompleted && groupNeedsUpdate(group)) {
                showGroupUpdateDialog(group, false);
                return;
            }

            // see if we can skip the rear speaker check
            if (!groupKitUpdateCheckCompleted && groupHasRearMaster(group)) {
                showGroupDialog(group, false);
                return;
            }

            // The registry's pending device and group are cleared only after every check has
            // passed, right before pairing.
            this.moduleRegistry.setPendingDevice((Device) null, this.getModuleName());
            this.moduleRegistry.setPendingGroup((PlayFiGroup) null, this.getModuleName());

            pairWithGroup(group, false);
        }
    }

    /**
     * Connects a single device: unlinks it when it is already in this zone, else pairs it
     * or links it to this zone once the AUX-IN, setting change, update and rear speaker
     * checks pass.
     */
    private void handleConnecting(final Device device, final boolean firmwareCheckCompleted, final boolean rearMasterCheckCompleted) {
        moduleRegistry.setSwitchMode(false, getModuleName());

        pendingGroup = null;
        pendingDevices = null;
        pendingDevice = device;

        // handle devices that are already linked to this zone
        if (zoneController.isZoneConnected(zone) && zoneController.isDeviceLinked(device, zone)) {

            // The active device stays in the zone, and a dialog is shown instead of unlinking it.
            if (isActiveDevice(device)) {
                // the primary speaker cannot be unlinked
                showPrimarySpeakerDialog();
            } else {
                unlinkWithDevice(device);
            }

            return;
        }

        // Identify if device is AUX mode
        if (isAuxInSpeaker(device)) {
            // Can't connect an AUX in speaker
            AppLog.error(getModuleName(), "handleConnecting - device is a speaker with AUX-IN!");
            Toast.makeText(activity.getApplicationContext(), R.string.Unplug_mini_jack_to_use, Toast.LENGTH_SHORT).show();
            return;
        }

        // check if a setting change is in progress
        if (app.isSettingChangeInProgress(device)) {
            AppLog.error(getModuleName(), "handleConnecting - device is a rear master speaker being edited!");
            Toast.makeText(activity.getApplicationContext(), R.string.Setting_Change_In_Progress, Toast.LENGTH_SHORT).show();
            return;
        }

        // check if the device is being updated
        if (zoneController.isUpdating(device)) {
            AppLog.error(getModuleName(), "handleConnecting - device is being updated!");
            Toast.makeText(activity.getApplicationContext(), R.string.Update_In_Progress, Toast.LENGTH_SHORT).show();
            return;
        }

        // see if we can skip the firmware check section
        if (!firmwareCheckCompleted && isUpdateRequired(device)) {
            // show the update dialog and pause pairing until the use decides to continue or cancel
            showUpdateDialog(device, false);
        }

        // see if we can skip the rear speaker check
        else if (!rearMasterCheckCompleted && isRearMasterBeingEdited(device)) {
            showDeviceDialog(device, false);
        } else if (!zoneController.isZoneConnected(zone)) {

            // No speaker currently linked
            moduleRegistry.setPendingDevice((Device) null, this.getModuleName());
            moduleRegistry.setPendingGroup((PlayFiGroup) null, this.getModuleName());
            pairWithDevice(device);
        } else {

            // Zone already connected, add the device to it
            linkWithDevice(device);
        }
    }

    /**
     * Switches this zone to the given group, relinking the zone's devices when the group
     * holds the zone's master device.
     */
    private void visitSwitchPlayFiSpeakers(final PlayFiGroup group, final boolean firmwareCheckCompleted, final boolean groupKitUpdateCheckCompleted) {
        // Set Switch Mode
        moduleRegistry.setSwitchMode(true, getModuleName());

        // Per the shown overrides this is true when the zone is paused or playing, captured before
        // the zone changes.
        footerShown = isMultiRoomEnabled() || isMusicServiceEnabled();

        pendingGroup = group;
        pendingDevice = null;

        final PlayerTypes.MusicService musicServiceEnum = playerController.getCurrentSource(zone);

        int notCertifiedCounter = 0;

        for (Device deviceControllerPlayFi : group.getDevices()) {
            if (deviceControllerPlayFi != null) {
                // Identify if device is AUX mode
                if (isAuxInSpeaker(deviceControllerPlayFi)) {
                    // Can't connect an AUX in speaker
                    AppLog.error(getModuleName(), "handleSwitch group - device is a speaker with AUX-IN!");
                    Toast.makeText(activity.getApplicationContext(), R.string.Unplug_mini_jack_to_use, Toast.LENGTH_SHORT).show();
                    return;
                }

                // check if a setting change is in progress
                if (app.isSettingChangeInProgress(deviceControllerPlayFi)) {
                    AppLog.error(getModuleName(), "handleSwitch group - device is a rear master speaker being edited!");
                    Toast.makeText(activity.getApplicationContext(), R.string.Setting_Change_In_Progress, Toast.LENGTH_SHORT).show();
                    return;
                }

                // check if the device is being updated
                if (zoneController.isUpdating(deviceControllerPlayFi)) {
                    AppLog.error(getModuleName(), "handleSwitch group - device is being updated!");
                    Toast.makeText(activity.getApplicationContext(), R.string.Update_In_Progress, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Check if a speaker doesn't support the musicServiceEnum
                if (!playerController.isSourceSupported(deviceControllerPlayFi, musicServiceEnum, zone)) {
                    ++notCertifiedCounter;
                }
            }
        }

        // see if we can skip the firmware check section
        if (!firmwareCheckCompleted && groupNeedsUpdate(group)) {
            showGroupUpdateDialog(group, true);
        }

        // see if we can skip the rear speaker check
        else if (!groupKitUpdateCheckCompleted && groupHasRearMaster(group)) {
            showGroupDialog(group, true);
        }

        // none of the devices supports the current source
        else if (notCertifiedCounter == group.getDevices().size()) {
            Toast.makeText(activity.getApplicationContext(), getNotCertifiedMessage(musicServiceEnum), Toast.LENGTH_SHORT).show();
        }

        else {
            final Device masterDevice = zoneController.getMasterDevice(zone);
            boolean linkDevices = false;

            List<Device> zoneDevices = new ArrayList<Device>();
            final List<Device> groupDevices = group.getDevices();

            // the group holds the zone's master device, so relink the zone's devices to match it
            if (masterDevice != null && groupDevices.contains(masterDevice)) {
                linkDevices = true;
            }

            AppLog.debug(getModuleName(), "handleSwitch - bLinkDevices: " + linkDevices);

            if (linkDevices) {
                // Collects the linked devices of this zone except the active one, so the active
                // device is never unlinked by the switch.
                for (Device deviceControllerPlayFi : zoneController.getZoneDevices(zone)) {
                    if (deviceControllerPlayFi != null && !isActiveDevice(deviceControllerPlayFi)
                            && isDeviceInZone(deviceControllerPlayFi)) {
                        zoneDevices.add(deviceControllerPlayFi);
                    }
                }

                // unlink the linked devices that are not part of the group
                zoneDevices.removeAll(groupDevices);

                for (Device deviceControllerPlayFi : zoneDevices) {
                    if (deviceControllerPlayFi != null) {
                        AppLog.debug(getModuleName(), "handleSwitch - unlinkDevice: " + deviceControllerPlayFi.getName());
                        try {
                            zoneController.unlinkDevice(deviceControllerPlayFi, zone);
                        } catch (Device.DeviceException e) {}
                    }
                }

                // Example: the zone holds master M plus A and B, and the group is {M, B, C}. A was
                // unlinked above, C is linked here and B stays as it is. M is skipped because it
                // is already the master, and devices that are already linked are not linked again.
                for (Device deviceControllerZonePlayer : groupDevices) {
                    if (deviceControllerZonePlayer != null && !deviceControllerZonePlayer.equals(masterDevice)
                            && !isDeviceInZone(deviceControllerZonePlayer)) {
                        AppLog.debug(getModuleName(), "handleSwitch - linkDevice: " + deviceControllerZonePlayer.getName());
                        // Exceptions are ignored per device, so one failed link does not stop the
                        // remaining devices from being linked.
                        try {
                            zoneController.linkDevice(deviceControllerZonePlayer, zone);
                        } catch (Device.DeviceException e) {}
                    }
                }

                moduleRegistry.setPendingDevice((Device) null, this.getModuleName());
                moduleRegistry.setPendingGroup(group, this.getModuleName());

                final String groupName = group.getName();

                // The group name is stored under this zone's index so it stays matched to the
                // zone.
                app.setGroupName(groupName, app.getZoneIndex(zone));

                // Transition to next layout
                animateLayoutChange(transitionListener);

                enterConnectedControlMode();
            } else {
                // The zone's master is not in the group, so the whole zone is disconnected and the
                // group is connected again through the switch loader instead of being relinked.
                zoneController.disconnectZone(zone);

                moduleRegistry.setPendingDevice((Device) null, this.getModuleName());
                moduleRegistry.setPendingGroup((PlayFiGroup) null, this.getModuleName());

                startSwitchLoader(null, group);
            }
        }

    }


}
