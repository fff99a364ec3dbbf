package com.solrovia.playfi.speaker;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiGroup;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.player.PlaybackListener;
import com.solrovia.playfi.sdk.player.PlayerController;
import com.solrovia.playfi.sdk.player.PlayerListener;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.speaker.modularlist.SpeakerItem;
import com.polk.playfi.R;
import com.transitionseverywhere.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Speaker module for one zone. Every saved-state key and loader id is built from the zone, so
 * modules for different zones can share a Bundle and a LoaderManager without overwriting each
 * other.
 */
class ZoneModule extends AbsModule implements ControllerListener2, PlayerListener, PlaybackListener {

  private enum ViewMode {
    SPEAKERS,
    ADD_REMOVE,
    SWITCH
  }

  enum ZoneType {
    DEFAULT_ZONE,
    CRITICAL_LISTENING_ZONE
  }

  private enum SearchState {
    SEARCHING_FOR_DEVICES,
    RECONNECT,
    WIFI_IS_OFF,
    CONNECT_TO_WIFI,
    START_SEARCHING
  }

  private final Activity activity;
  private final int connectTimeoutMs;
  private final SpeakerEnums.ZoneLayout zone;
  private final Transition.TransitionListener transitionListener;
  private final LoaderManager.LoaderCallbacks<Bundle> switchLoaderCallbacks;
  protected final PlayFiController zoneController;
  protected final PlayerController playerController;
  private final ArrayList<ControllerEvent> listeners;
  private SpeakerIconResolver iconResolver;
  private PlayFiGroup currentGroup;
  private PlayFiGroup pendingGroup;
  private Device pendingDevice;
  private ArrayList<Device> pendingDevices;
  private boolean switchLoaderInitialized;
  private boolean groupLoaderInitialized;
  private boolean switchWasPlayingOrPaused;
  private boolean reconnecting;
  private boolean isActive;
  private boolean editModeEnabled;
  private int pairingCounter;
  private PairingCounterTask pairingCounterTask;
  private TextView headerTextView;
  private AlertDialog primarySpeakerDialog;
  private AlertDialog closeDialog;
  private AlertDialog maxDeviceDialog;
  private AlertDialog deviceInfoDialog;
  private AlertDialog criticalLimitDialog;
  private AlertDialog defaultDeviceNameDialog;
  private AlertDialog groupWarningDialog;
  private AlertDialog saveAsGroupDialog;
  private AlertDialog createNewGroupDialog;
  private AlertDialog overwriteGroupDialog;
  private EditText groupNameInput;
  private AlertDialog speakerUpdateDialog;
  private AlertDialog mcuUpdateDialog;

  /**
   * Static, so it is shared by every zone's module. Entries must be lowercase because lookups
   * lowercase the model name first.
   */
  private static final Set<String> lowerCaseModelNames = new HashSet<>();

  private static final Map<SpeakerIconResolver.IconRule, Boolean> iconRuleStates = new HashMap<>();

  /**
   * Writes dialog visibility, pending device, group and loader flags under zone-suffixed keys. A
   * dialog that was never created writes no key, and restoreModuleState then reads that key as
   * false.
   */
  @Override
  public void saveModuleState(Bundle bundle) {
    AppLog.info(getModuleName(), "saveModuleState() called");
    super.saveModuleState(bundle);

    bundle.putInt("pairing_counter" + zone, pairingCounter);

    bundle.putBoolean("group_loader_initialized" + zone, groupLoaderInitialized);
    // The group loader is initialized again while saving when it was already active. With
    // LoaderManager.initLoader, an existing loader with the same id is reused and only its
    // callbacks are replaced.
    if (groupLoaderInitialized) {
      initGroupLoader();
    }

    bundle.putBoolean("switch_loader_initialized" + zone, switchLoaderInitialized);
    if (switchLoaderInitialized) {
      // The switch loader id is the per-zone base plus 3002. It must match the id used wherever
      // the switch loader is started.
      callback.getLoaderManager().initLoader(
          ZoneUtils.getLoaderIdBase(zone) + 3002,
          null, switchLoaderCallbacks);
    }

    // Only whether the pairing task existed is saved, not its progress. On restore the task is
    // restarted from the saved pairingCounter.
    if (pairingCounterTask != null) {
      bundle.putBoolean("pairing_counter_task" + zone, true);
    } else {
      bundle.putBoolean("pairing_counter_task" + zone, false);
    }

    if (primarySpeakerDialog != null) {
      bundle.putBoolean("primary_speaker_dialog_showing" + zone,
          primarySpeakerDialog.isShowing());
    }
    if (closeDialog != null) {
      bundle.putBoolean("close_dialog_showing" + zone, closeDialog.isShowing());
    }
    if (maxDeviceDialog != null) {
      bundle.putBoolean("max_device_dialog_showing" + zone, maxDeviceDialog.isShowing());
    }
    if (deviceInfoDialog != null) {
      bundle.putBoolean("device_info_dialog_showing" + zone, deviceInfoDialog.isShowing());
    }
    if (criticalLimitDialog != null) {
      bundle.putBoolean("critical_listening_one_device_dialog_showing" + zone,
          criticalLimitDialog.isShowing());
    }
    if (defaultDeviceNameDialog != null) {
      bundle.putBoolean("default_device_name_dialog_showing" + zone,
          defaultDeviceNameDialog.isShowing());
    }
    if (groupWarningDialog != null) {
      bundle.putBoolean("group_warning_dialog_showing" + zone,
          groupWarningDialog.isShowing());
    }
    if (saveAsGroupDialog != null) {
      bundle.putBoolean("save_as_group_dialog_showing" + zone,
          saveAsGroupDialog.isShowing());
    }
    if (createNewGroupDialog != null) {
      bundle.putBoolean("create_new_group_dialog_showing" + zone,
          createNewGroupDialog.isShowing());
      // Stays null when there is no input field, so the restored dialog gets a null starting name.
      String currentName = null;
      if (groupNameInput != null) {
        currentName = groupNameInput.getText().toString();
      }
      bundle.putString("create_new_group_dialog_current_name" + zone, currentName);
    }
    if (overwriteGroupDialog != null) {
      bundle.putBoolean("overwrite_group_dialog_showing" + zone,
          overwriteGroupDialog.isShowing());
      // currentGroup is saved only while the overwrite dialog exists. The restore reads this key
      // unconditionally, so otherwise currentGroup comes back null.
      bundle.putSerializable("overwrite_group_dialog_showing_current_group" + zone,
          currentGroup);
    }
    bundle.putBoolean("switch_was_playing_or_paused" + zone, switchWasPlayingOrPaused);
    bundle.putBoolean("attempting_to_reconnect" + zone, reconnecting);
    bundle.putSerializable("device_being_handled" + zone, pendingDevice);
    bundle.putSerializable("group_being_handled" + zone, pendingGroup);
    bundle.putSerializable("group_devices_to_link" + zone, pendingDevices);
    if (speakerUpdateDialog != null) {
      bundle.putBoolean("speaker_update_dialog_showing" + zone, speakerUpdateDialog.isShowing());
    }
    if (mcuUpdateDialog != null) {
      bundle.putBoolean("mcu_update_dialog_showing" + zone, mcuUpdateDialog.isShowing());
    }
    AppLog
        .debug(getModuleName(), "saveModuleState - mSwipeLayout.getOpenStatus(): " + isServiceSelectorOpen());
    bundle.putBoolean("service_selector_open" + zone, isServiceSelectorOpen());
  }

  /**
   * Restores the fields first and then reopens at most one dialog, because the dialog checks form
   * a single else-if chain. The order of that chain decides which dialog wins if several flags are
   * set.
   */
  @Override
  public void restoreModuleState(Bundle bundle) {
    AppLog.info(getModuleName(), "restoreModuleState() called");
    super.restoreModuleState(bundle);

    switchWasPlayingOrPaused = bundle.getBoolean("switch_was_playing_or_paused" + zone);
    reconnecting = bundle.getBoolean("attempting_to_reconnect" + zone);
    pendingDevice = (Device) bundle
        .getSerializable("device_being_handled" + zone);
    pendingGroup = (PlayFiGroup) bundle.getSerializable("group_being_handled" + zone);
    pendingDevices = (ArrayList) bundle.getSerializable("group_devices_to_link" + zone);
    groupLoaderInitialized = bundle.getBoolean("group_loader_initialized" + zone);
    switchLoaderInitialized = bundle.getBoolean("switch_loader_initialized" + zone);
    AppLog.info(getModuleName(),
        "restoreModuleState() - mbSwitchLoaderInitialized: " + switchLoaderInitialized);
    boolean primarySpeakerDialogShowing = bundle
        .getBoolean("primary_speaker_dialog_showing" + zone);
    boolean closeDialogShowing = bundle.getBoolean("close_dialog_showing" + zone);
    boolean maxDeviceDialogShowing = bundle.getBoolean("max_device_dialog_showing" + zone);
    boolean deviceInfoDialogShowing = bundle
        .getBoolean("device_info_dialog_showing" + zone);
    boolean criticalLimitDialogShowing = bundle
        .getBoolean("critical_listening_one_device_dialog_showing" + zone);
    boolean defaultDeviceNameDialogShowing = bundle
        .getBoolean("default_device_name_dialog_showing" + zone);
    boolean groupWarningDialogShowing = bundle
        .getBoolean("group_warning_dialog_showing" + zone);
    boolean saveAsGroupDialogShowing = bundle
        .getBoolean("save_as_group_dialog_showing" + zone);
    boolean createNewGroupDialogShowing = bundle
        .getBoolean("create_new_group_dialog_showing" + zone);
    String createNewDialogCurrentName = bundle
        .getString("create_new_group_dialog_current_name" + zone);
    boolean overwriteGroupDialogShowing = bundle
        .getBoolean("overwrite_group_dialog_showing" + zone);
    currentGroup = (PlayFiGroup) bundle
        .getSerializable("overwrite_group_dialog_showing_current_group" + zone);
    boolean speakerUpdateDialogShowing = bundle.getBoolean("speaker_update_dialog_showing" + zone);
    boolean mcuUpdateDialogShowing = bundle.getBoolean("mcu_update_dialog_showing" + zone);
    // Display dialogs
    if (primarySpeakerDialogShowing) {
      showPrimarySpeakerDialog();
    } else if (closeDialogShowing) {
      showCloseZoneDialog();
    } else if (maxDeviceDialogShowing) {
      showMaxDevicesDialog();
    } else if (deviceInfoDialogShowing && pendingDevice != null) {
      showDeviceInfoDialog(pendingDevice);
    } else if (criticalLimitDialogShowing) {
      showCriticalListeningLimitDialog();
    } else if (defaultDeviceNameDialogShowing) {
      showDefaultDeviceNameDialog();
    } else if (groupWarningDialogShowing) {
      showGroupWarningDialog();
    } else if (saveAsGroupDialogShowing) {
      showSaveAsGroupDialog();
    } else if (createNewGroupDialogShowing) {
      showCreateNewGroupDialog(createNewDialogCurrentName);
    } else if (overwriteGroupDialogShowing && currentGroup != null) {
      showOverwriteGroupDialog(currentGroup);
    } else if (speakerUpdateDialogShowing) {
      boolean wasPlaying = ModuleState.wasPlaying(getModuleName());
      if (pendingGroup != null) {
        showGroupUpdateDialog(pendingGroup, wasPlaying);
      } else if (pendingDevice != null) {
        showUpdateDialog(pendingDevice, wasPlaying);
      }
    } else if (mcuUpdateDialogShowing) {
      boolean wasPlaying = ModuleState.wasPlaying(getModuleName());
      if (pendingGroup != null) {
        showGroupDialog(pendingGroup, wasPlaying);
      } else if (pendingDevice != null) {
        showDeviceDialog(pendingDevice, wasPlaying);
      }
    }

    // Defaults to 0 when the bundle holds no counter for this zone.
    pairingCounter = bundle.getInt("pairing_counter" + zone, 0);

    if (bundle.getBoolean("pairing_counter_task" + zone)) {
      startPairingCounterTask();
    }

    boolean bServiceSelectorIsOpen = bundle.getBoolean("service_selector_open" + zone);
    AppLog.debug(getModuleName(), "restoreModuleState - bServiceSelectorIsOpen: " + bServiceSelectorIsOpen);
    setServiceSelectorOpen(bServiceSelectorIsOpen, true);
  }

  /**
   * Only the player and playback listeners are removed here. The controller listener stays
   * registered until destroyModule.
   */
  @Override
  public void pauseModule() {
    AppLog.info(getModuleName(), "pauseModule() called");
    // disable listening to events
    isActive = false;
    playerController.removePlaybackListener((PlaybackListener) this, zone);
    playerController.removePlayerListener((PlayerListener) this, zone);
  }

  /**
   * Each dialog is dismissed and nulled. After this, saveModuleState writes no showing flags for
   * them.
   */
  @Override
  public void destroyModule(boolean isFinishing) {
    AppLog.info(getModuleName(), "destroyModule() called");
    // disable listening to events
    zoneController.removeListener(this);
    if (primarySpeakerDialog != null) {
      primarySpeakerDialog.dismiss();
      primarySpeakerDialog = null;
    }
    if (closeDialog != null) {
      closeDialog.dismiss();
      closeDialog = null;
    }
    if (maxDeviceDialog != null) {
      maxDeviceDialog.dismiss();
      maxDeviceDialog = null;
    }
    if (deviceInfoDialog != null) {
      deviceInfoDialog.dismiss();
      deviceInfoDialog = null;
    }
    if (criticalLimitDialog != null) {
      criticalLimitDialog.dismiss();
      criticalLimitDialog = null;
    }
    if (defaultDeviceNameDialog != null) {
      defaultDeviceNameDialog.dismiss();
      defaultDeviceNameDialog = null;
    }
    if (groupWarningDialog != null) {
      groupWarningDialog.dismiss();
      groupWarningDialog = null;
    }
    if (saveAsGroupDialog != null) {
      saveAsGroupDialog.dismiss();
      saveAsGroupDialog = null;
    }
    if (createNewGroupDialog != null) {
      createNewGroupDialog.dismiss();
      createNewGroupDialog = null;
    }
    if (overwriteGroupDialog != null) {
      overwriteGroupDialog.dismiss();
      overwriteGroupDialog = null;
    }
    if (speakerUpdateDialog != null) {
      speakerUpdateDialog.dismiss();
      speakerUpdateDialog = null;
    }
    if (mcuUpdateDialog != null) {
      mcuUpdateDialog.dismiss();
      mcuUpdateDialog = null;
    }
    if (pairingCounterTask != null) {
      pairingCounterTask.cancel(true);
      pairingCounterTask = null;
    }
  }

  @Override
  protected boolean isPlaceholderEnabled() {
    return true;
  }

  /**
   * Pairing state is queried for zone, but pairing attempts are queried for getActiveZone().
   */
  @Override
  public void updateModuleState() {
    AppLog.info(getModuleName(), "updateModuleState() called");
    boolean bWeArePaired = zoneController.isPaired(zone);
    boolean bAttemptingToPair = zoneController
        .isAttemptingToPair(getActiveZone());
    AppLog.debug(getModuleName(),
        "updateModuleState() - bWeArePaired: " + bWeArePaired + ", bAttemptingToPair: "
            + bAttemptingToPair + ", mbSwitchLoaderInitialized is "
            + switchLoaderInitialized);
    // Connected mode
    if (bWeArePaired) {
      if (ModuleState.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_OR_CONNECTING_SELECT_MUSIC) {
        if (isLinkedOrGrouped()) {
          enterConnectedControlMode();
        } else {
          ModuleState.ModuleSource moduleSource = ModuleState.getModuleSource(getModuleName());
          if (moduleSource == ModuleState.ModuleSource.NONE
              || moduleSource == ModuleState.ModuleSource.CONNECTING) {
            ModuleState.setModuleSource(ModuleState.ModuleSource.CONNECTED_NO_FOOTER, getModuleName());
          }
          enterConnectedSelectMusicMode();
        }
        // Switch device or group mode
      } else if (ModuleState.getModuleMode(getModuleName())
          == ModuleMode.CONNECTED_OR_CONNECTING_SWITCH_DEVICE) {
        if (isLinkedOrGrouped()) {
          enterConnectedControlMode();
        } else {
          enterConnectedSwitchDeviceMode();
        }
        // Connected/speaker control mode
      } else if (ModuleState.getModuleMode(getModuleName())
          == ModuleMode.CONNECTED_SPEAKER_CONTROL) {
        // Speaker control mode uses isPlayingMedia, not isLinkedOrGrouped. A zone playing from a
        // media service therefore stays in control mode.
        if (isPlayingMedia()) {
          enterConnectedControlMode();
        } else {
          ModuleState.ModuleSource moduleSource = ModuleState.getModuleSource(getModuleName());
          if (moduleSource == ModuleState.ModuleSource.NONE
              || moduleSource == ModuleState.ModuleSource.CONNECTING) {
            ModuleState.setModuleSource(ModuleState.ModuleSource.CONNECTED_NO_FOOTER, getModuleName());
          }
          enterConnectedSelectMusicMode();
        }
        // Edit mode
      } else if (ModuleState.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_SPEAKER_EDIT) {
        if (isPlayingMedia()) {
          enterConnectedEditMode();
        } else {
          ModuleState.ModuleSource moduleSource = ModuleState.getModuleSource(getModuleName());
          if (moduleSource == ModuleState.ModuleSource.NONE
              || moduleSource == ModuleState.ModuleSource.CONNECTING) {
            ModuleState.setModuleSource(ModuleState.ModuleSource.CONNECTED_NO_FOOTER, getModuleName());
          }
          enterConnectedSelectMusicMode();
        }
      } else if (ModuleState.getModuleMode(getModuleName()) == ModuleMode.SWITCH_DEVICE) {
        if (isPlayingMedia()) {
          enterSwitchDeviceMode();
        } else {
          ModuleState.ModuleSource moduleSource = ModuleState.getModuleSource(getModuleName());
          if (moduleSource == ModuleState.ModuleSource.NONE
              || moduleSource == ModuleState.ModuleSource.CONNECTING) {
            ModuleState.setModuleSource(ModuleState.ModuleSource.CONNECTED_NO_FOOTER, getModuleName());
          }
          enterConnectedSelectMusicMode();
        }
      } else {
        if (playerController.isLinked(zone)
            || playerController.isGrouped(zone)) { // Currently linked or grouped
          enterConnectedControlMode();
        } else { // Control not linked or grouped
          enterConnectedSelectMusicMode();
        }
      }
      // Pairing mode
    } else if (bAttemptingToPair || switchLoaderInitialized) {
      if (ModuleState.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_OR_CONNECTING_SELECT_MUSIC) {
        enterConnectedSelectMusicMode();
      } else if (ModuleState.getModuleMode(getModuleName())
          == ModuleMode.CONNECTED_OR_CONNECTING_SWITCH_DEVICE) {
        enterConnectedSwitchDeviceMode();
      }
      // Not connected mode
    } else {
      enterLaunchSpeakerOrGroupMode();
    }
  }

  /**
   * This method determines if the zone is linked, grouped or playing media from a media service.
   */
  private boolean isPlayingMedia() {
    PlayerTypes.MusicService musicService = playerController.getCurrentMusicService(zone);
    com.solrovia.playfi.ApplicationSingleton.ServiceType service = com.solrovia.playfi.ApplicationSingleton
        .getServiceForSource(musicService);
    return playerController.isLinked(zone) || playerController.isGrouped(zone)
        || musicService != PlayerTypes.MusicService.NO_MEDIA && ZoneUtils
        .isMediaService(service);
  }

  /**
   * This method determines if the zone is in a linked or grouped state.
   */
  private boolean isLinkedOrGrouped() {
    return playerController.isLinked(zone) || playerController.isGrouped(zone);
  }

  @Override
  protected void onListItemClick(ViewGroup parent, View view, int position, long id, SpeakerItem speakerItem) {
    if (speakerItem != null) {
      Object o = speakerItem.getTag();
      ModuleMode moduleMode = ModuleState.getModuleMode(getModuleName());
      // Enter pairing if an item is selected to pair
      if (moduleMode == ModuleMode.LAUNCH_A_SPEAKER_OR_GROUP) {
        if (o instanceof Device) {
          AppLog.debug(getModuleName(), moduleMode + " - onItemClick PlayFiDevice");
          Device device = (Device) o;
          boolean handleError = false;
          int stringResId = R.string.Device_Not_Compatible;

          // Critical-listening checks run in a fixed order: stereo pair, then state value "1",
          // then setting change, then update in progress, then capability. Only the first match
          // sets the message.
          if (getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) {
            if (device.getDeviceType() == Device.DeviceKind.STEREO_PAIRED_DEVICES) {
              handleError = true;
              stringResId = R.string.Critical_Listening_Stereo_Pair;
            } else {
              // getKeyValue must not return null here, because equals is called on the result.
              String key = device.getKeyValue(device.getStateVariable());
              if (key.equals("1")) {
                handleError = true;
                stringResId = R.string.Device_Not_Compatible;
              } else if (ZoneUtils.isSettingChangeInProgress(device)) {
                handleError = true;
                stringResId = R.string.Setting_Change_In_Progress;
              } else if (zoneController.isUpdateInProgress(device)) {
                handleError = true;
                stringResId = R.string.Update_In_Progress;
              } else if (!device.isCriticalListeningSupported()) {
                handleError = true;
                stringResId = R.string.Device_Not_Compatible;
                String linkedModelName = device.getModelName();
                if (!lowerCaseModelNames.contains(linkedModelName.toLowerCase())) {
                  handleError = true;
                  stringResId = R.string.Device_Not_Compatible;
                } else {
                  handleError = false;
                }
              }
            }
          }

          if (handleError) {
            Toast.makeText(activity.getApplicationContext(), stringResId, Toast.LENGTH_SHORT).show();
          } else {
            handleConnecting(device, false, false);
          }
        } else if (o instanceof PlayFiGroup) {
          PlayFiGroup group = (PlayFiGroup) o;
          AppLog.debug(getModuleName(),
              moduleMode + " - onItemClick PlayFiDeviceGroup - " + group.getName());
          handleConnectingGroup(group, false, false);
        }
      } else if (moduleMode == ModuleMode.CONNECTED_SPEAKER_EDIT) {
        if (o instanceof Device) {
          AppLog.debug(getModuleName(), moduleMode + " - onItemClick PlayFiDevice");
          Device device = (Device) o;
          handleConnecting(device, false, false);
        } else if (o instanceof String) {
          String item = (String) o;
          AppLog.debug(getModuleName(), moduleMode + " - onItemClick String: " + item);
          if (item
              .contentEquals("com.solrovia.playfi.speaker.ZoneModule.save_as_group_item")) {
            // Saving a zone with a single device as a group shows a warning instead of the save
            // dialog.
            if (zoneController.getDeviceCount(getActiveZone()) == 1) {
              showGroupWarningDialog();
            } else {
              showSaveAsGroupDialog();
            }
          }
        }
      } else if (moduleMode == ModuleMode.SWITCH_DEVICE) {
        if (o instanceof Device) {
          Device device = (Device) o;
          AppLog.debug(getModuleName(), moduleMode + " - onItemClick PlayFiDevice");
          boolean handleError = false;
          String sError = this.activity.getString(R.string.Device_Not_Compatible);

          if (getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) {
            if (device.getDeviceType() == Device.DeviceKind.STEREO_PAIRED_DEVICES) {
              handleError = true;
              sError = this.activity.getString(R.string.Critical_Listening_Stereo_Pair);
            } else {
              String key = device.getKeyValue(device.getStateVariable());
              if (key.equals("1")) {
                handleError = true;
                sError = this.activity.getString(R.string.Device_Not_Compatible);
              } else if (ZoneUtils.isSettingChangeInProgress(device)) {
                handleError = true;
                sError = this.activity.getString(R.string.Setting_Change_In_Progress);
              } else if (zoneController.isUpdateInProgress(device)) {
                handleError = true;
                sError = this.activity.getString(R.string.Update_In_Progress);
              } else if (!device.isCriticalListeningSupported()) {
                handleError = true;
                sError = this.activity.getString(R.string.Device_Not_Compatible);
                String linkedModelName = device.getModelName();
                if (!lowerCaseModelNames.contains(linkedModelName.toLowerCase())) {
                  handleError = true;
                  sError = this.activity.getString(R.string.Device_Not_Compatible);
                } else {
                  handleError = false;
                }
              }
            }
          }

          // The service check runs for every zone type and after the critical-listening checks. An
          // unsupported service overrides any earlier message.
          PlayerTypes.MusicService musicService = playerController.getSelectedMusicService(zone);
          if (!playerController.isServiceSupported(device, musicService, zone)) {
            handleError = true;
            sError = getUnsupportedServiceMessage(musicService);
          }

          if (handleError) {
            Toast.makeText(this.activity.getApplicationContext(),
                sError, Toast.LENGTH_SHORT).show();
          } else {
            boolean shouldUnlinkZone = false;
            PlayFiGroup selectedGroup = ModuleState.getSelectedGroup(getModuleName());
            // Tapping the primary device of the selected group keeps that device alone in the
            // zone. All other group members are unlinked.
            if (selectedGroup != null && device
                .equals(zoneController.getPrimaryDevice(getActiveZone()))
                && selectedGroup.getDevices().contains(device)) {
              shouldUnlinkZone = true;
            }

            Device selectedDevice = ModuleState.getSelectedDevice(getModuleName());
            if (shouldUnlinkZone) {
              // Keep only the selected device and unlink the rest of the group
              callback.onUnlinkGroup(getModuleName());
              for (Device d : selectedGroup.getDevices()) {
                if (!device.equals(d)) {
                  try {
                    // A failed unlink is ignored so the loop still unlinks the remaining members.
                    zoneController.unlinkDevice(d, getActiveZone());
                  } catch (Device.DeviceException unused) {
                  }
                }
              }
              // The pending group state is cleared, so later state saves record only the single
              // device.
              pendingGroup = null;
              pendingDevices = null;
              pendingDevice = device;
              ModuleState.setSelectedDevice(device, getModuleName());
              ModuleState.setSelectedGroup((PlayFiGroup) null, getModuleName());
              animateLayoutChange(transitionListener);
              enterConnectedControlMode();
            } else if (!device.equals(selectedDevice)) {
              handleSwitch(device, false, false);
            }
          }
        } else if (o instanceof PlayFiGroup) {
          PlayFiGroup linkedGroup = (PlayFiGroup) o;
          AppLog.debug(getModuleName(), moduleMode
              + " - onItemClick PlayFiDeviceGroup - " + linkedGroup.getName());
          PlayFiGroup selectedGroup = ModuleState.getSelectedGroup(getModuleName());
          // Switch to linked group if other group is not selected
          if (selectedGroup == null || !linkedGroup.getName()
              .equals(selectedGroup.getName())) {
            handleSwitchGroup(linkedGroup, false, false);
          }
        }
      }
    }
  }

  @Override
  protected boolean canHandleItemClick(SpeakerItem speakerItem, int position) {
    if (zoneController.isPaired(zone)) {
      Object tag = speakerItem.getTag();
      if (tag instanceof Device) {
        Device device = (Device) tag;
        if (device.equals(ModuleState.getSelectedDevice(getModuleName()))) {
          return true;
        } else if (isSourceSwitchEnabled() && isDeviceInZone(device)) {
          return true;
        }
      } else if (tag instanceof PlayFiGroup) {
        PlayFiGroup group = (PlayFiGroup) tag;
        PlayFiGroup selectedGroup = ModuleState.getSelectedGroup(getModuleName());
        if (selectedGroup != null && group.getName().equals(selectedGroup.getName())) {
          return true;
        }
      }
    }
    return super.canHandleItemClick(speakerItem, position);
  }

  @Override
  protected boolean isPlaying() {
    return true;
  }

  @Override
  protected boolean isPaused() {
    return true;
  }

  private void onViewClicked(View view) {
    switch (view.getId()) {
      case R.id.close_button:
        boolean bAttemptingToPair = zoneController
            .isAttemptingToPair(getActiveZone());
        AppLog.info(getModuleName(), "weAreAttemptingToPair: " + bAttemptingToPair
            + ", mbAttemptingToReconnect: " + reconnecting);
        // Closing is refused with a "please wait" toast while pairing or reconnecting is in
        // progress.
        if (!bAttemptingToPair && !reconnecting) {
          handleCloseRequest();
        } else {
          Toast.makeText(activity.getApplicationContext(), R.string.Please_Wait,
              Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.open_close_source_view_button:
        toggleServiceSelector();
        break;
      case R.id.critical_listening_button:
        toggleCriticalListening(view);
        break;
      default:
        break;
    }
  }

  private void handleCloseRequest() {
    // With source switching enabled, closing goes through a confirmation dialog. Otherwise the
    // zone closes immediately.
    if (isSourceSwitchEnabled()) {
      showCloseZoneDialog();
    } else {
      closeZone();
    }
  }

  private void toggleServiceSelector() {
    boolean newValue = !isServiceSelectorOpen();
    setServiceSelectorOpen(newValue, true);
  }

}
