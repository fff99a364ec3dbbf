/*
 * Builds the Settings menu and turns each tapped entry into a navigation request. getThemeResId
 * creates a list of ListItemData rows, each carrying a SettingsItem payload. onItemSelected casts
 * that payload back and switches to one launch method per constant. Nearly every launch method
 * sends a local broadcast with a fixed action string for a receiver outside this class to handle.
 * Several first check Wi-Fi and the device list through the controller and stop with a toast.
 * onAttach must run before any tap, because it sets the controller and broadcast manager that the
 * launch methods use.
 */
package com.solrovia.playfi.settings.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.playfi.ActivityLauncher;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.settings.ui.permissions.PermissionsActivity;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This class displays the Setting menu items.
 */
public class SettingsFragment extends DummyTaskListFragment {

    // ******************************************************************************************************
    // Data Members
    // ******************************************************************************************************

  private PlayFiController controller;

  /**
   * Delivers the in-process broadcasts sent by the launch methods. It is assigned only in
   * onAttach, so it is null until the fragment is attached.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * The various items to be displayed in the Settings standard menu
   */
  private enum SettingsItem {
    /**
     * Stored as each row's payload and cast back in onItemSelected. Every payload must therefore
     * be one of these constants: any other type throws ClassCastException at the cast, and a null
     * payload throws NullPointerException at the switch.
     */
    LIST_ITEM_ADD_DEVICE,
    LIST_ITEM_RENAME,
    LIST_ITEM_LEARN_MORE,
    LIST_ITEM_DEFINITIVE_SERVICES,
    LIST_ITEM_POLK_SERVICES,
    LIST_ITEM_MUSIC_SERVICES,
    LIST_ITEM_SPEAKER_GROUPS,
    LIST_ITEM_SPOTIFY_GROUPS,
    LIST_ITEM_STEREO_PAIR,
    LIST_ITEM_SURROUND_SOUND,
    LIST_ITEM_UPDATE_SYSTEM,
    LIST_ITEM_TROUBLESHOOTING,
    LIST_ITEM_ABOUT,
    LIST_ITEM_ADVANCED_SETTINGS,
    LIST_ITEM_AMAZON_ALEXA,
  }

    // ******************************************************************************************************
    // Lifecycle Methods
    // ******************************************************************************************************

  @Override
  public void onAttach(final Context context) {
    // Fills the two fields every launch method depends on. showWifiOffError and showNoDevicesError
    // read the controller, and the broadcasts go through broadcastManager.
    super.onAttach(context);

    // Get Singleton Instance
    this.controller = PlayFiController.getInstance();

    // Collect broadcast manager
    this.broadcastManager = LocalBroadcastManager.getInstance(context);
  }

    // ******************************************************************************************************
    // Abstract Method Implementations
    // ******************************************************************************************************

  @NonNull
  @Override
  protected List<ListItemData> getThemeResId() {
    // Builds a new list on each call and appends eleven rows in a fixed order. Each row is
    // ICON_TEXT, with a title string, a drawable resource id and a SettingsItem payload.
    // onItemSelected routes each payload set here to its launch method.
    ArrayList<ListItemData> listItems = new ArrayList<>();

        /*
         * Add Device
         */
    ListItemData listItemData = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT);
    listItemData.setTitle(getResources().getString(R.string.Set_Up_PlayFi_Device));
    // setSortOrder is given a drawable resource id here, and every row below follows the same
    // pattern.
    listItemData.setSortOrder(R.drawable.ic_settings_add_device);
    listItemData.setPayload(SettingsItem.LIST_ITEM_ADD_DEVICE);
    listItems.add(listItemData);

        /*
         * Rename
         */
    listItemData = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT);
    listItemData.setTitle(getString(R.string.Rename));
    listItemData.setSortOrder(R.drawable.ic_settings_rename);
    listItemData.setPayload(SettingsItem.LIST_ITEM_RENAME);
    listItems.add(listItemData);

        /*
         * Music Services
         */
    listItemData = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT);
    listItemData.setTitle(getString(R.string.Music_Services));
    listItemData.setSortOrder(R.drawable.ic_settings_music_services);
    listItemData.setPayload(SettingsItem.LIST_ITEM_MUSIC_SERVICES);
    listItems.add(listItemData);

        /*
         * Speaker Groups
         */
    listItemData = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT);
    listItemData.setTitle(getString(R.string.Speaker_Groups));
    listItemData.setSortOrder(R.drawable.ic_settings_speaker_groups);
    listItemData.setPayload(SettingsItem.LIST_ITEM_SPEAKER_GROUPS);
    listItems.add(listItemData);

        /*
         * Spotify Groups
         */
    listItemData = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT);
    // This row's payload leads to launchSpotifyGroups, which adds a boolean extra to its broadcast
    // that other group launches do not send.
    listItemData.setTitle(getString(R.string.Spotify_Groups));
    listItemData.setSortOrder(R.drawable.ic_settings_spotify_groups);
    listItemData.setPayload(SettingsItem.LIST_ITEM_SPOTIFY_GROUPS);
    listItems.add(listItemData);

        /*
         * Stereo Pair
         */
    listItemData = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT);
    listItemData.setTitle(getString(R.string.Stereo_Pairs));
    listItemData.setSortOrder(R.drawable.ic_settings_stereo_pair);
    listItemData.setPayload(SettingsItem.LIST_ITEM_STEREO_PAIR);
    listItems.add(listItemData);

        /*
         * Surround Sound
         */
    listItemData = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT);
    listItemData.setTitle(getString(R.string.Surround_Sound));
    listItemData.setSortOrder(R.drawable.ic_settings_surround_sound);
    listItemData.setPayload(SettingsItem.LIST_ITEM_SURROUND_SOUND);
    listItems.add(listItemData);

        /*
         * Update
         */
    listItemData = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT);
    listItemData.setTitle(getString(R.string.Update_System));
    listItemData.setSortOrder(R.drawable.ic_settings_update_system);
    listItemData.setPayload(SettingsItem.LIST_ITEM_UPDATE_SYSTEM);
    listItems.add(listItemData);


        /*
         * Troubleshooting
         */
    listItemData = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT);
    listItemData.setTitle(getString(R.string.Troubleshooting));
    listItemData.setSortOrder(R.drawable.ic_settings_troubleshooting);
    listItemData.setPayload(SettingsItem.LIST_ITEM_TROUBLESHOOTING);
    listItems.add(listItemData);

        /*
         * About
         */
    listItemData = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT);
    listItemData.setTitle(getString(R.string.About));
    listItemData.setSortOrder(R.drawable.ic_settings_about);
    listItemData.setPayload(SettingsItem.LIST_ITEM_ABOUT);
    listItems.add(listItemData);

        /*
         * Advanced Settings
         */

    listItemData = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT);
    // Last row appended. Its payload, LIST_ITEM_ADVANCED_SETTINGS, routes to
    // launchAdvancedSettings.
    listItemData.setTitle(getString(R.string.Advanced_Settings));
    listItemData.setSortOrder(R.drawable.ic_settings_advanced_settings);
    listItemData.setPayload(SettingsItem.LIST_ITEM_ADVANCED_SETTINGS);
    listItems.add(listItemData);

    // Return the created List
    return listItems;
  }

    // ******************************************************************************************************
    // Overridden Method Implementations
    // ******************************************************************************************************

  @Override
  protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, @NonNull ListItemData listItemData) {

    // The cast relies on getThemeResId having stored a SettingsItem as the payload of every row.
    SettingsItem settingsItem = (SettingsItem) listItemData.getPayload();

    // Has one case for each of the fifteen enum constants, so every payload value reaches a launch
    // method. That includes constants getThemeResId never places in the list.
    switch (settingsItem) {
      case LIST_ITEM_ADD_DEVICE:
        launchAddDevice();
        break;

      case LIST_ITEM_RENAME:
        launchRename();
        break;

      case LIST_ITEM_LEARN_MORE:
        launchLearnMore();
        break;

      case LIST_ITEM_DEFINITIVE_SERVICES:
        launchDefinitiveServices();
        break;

      case LIST_ITEM_POLK_SERVICES:
        launchPolkServices();
        break;

      case LIST_ITEM_MUSIC_SERVICES:
        launchMusicServices();
        break;

      case LIST_ITEM_SPEAKER_GROUPS:
        launchSpeakerGroups();
        break;

      case LIST_ITEM_SPOTIFY_GROUPS:
        launchSpotifyGroups();
        break;

      case LIST_ITEM_STEREO_PAIR:
        launchStereoPair();
        break;

      case LIST_ITEM_SURROUND_SOUND:
        launchSurroundSound();
        break;

      case LIST_ITEM_UPDATE_SYSTEM:
        launchUpdateSystem();
        break;

      case LIST_ITEM_TROUBLESHOOTING:
        launchTroubleshooting();
        break;

      case LIST_ITEM_ABOUT:
        launchAbout();
        break;

      case LIST_ITEM_ADVANCED_SETTINGS:
        launchAdvancedSettings();
        break;

      case LIST_ITEM_AMAZON_ALEXA:
        launchAmazonAlexa();
        break;
    }
  }

  @StyleRes
  @Override
  protected int getContentThemeResId() {
    // Theme resource applied to this list's content, returned as a constant.
    return R.style.Theme_Brandable_Settings;
  }

  @NonNull
  @Override
  protected String getLogTag() {
    // Constant tag identifying this fragment.
    return "SettingsFragment";
  }

  @Override
  protected CharSequence getTitle() {
    // Read from resources on each call, so the title follows the current locale.
    return getResources().getString(R.string.Settings);
  }

    /**
     * @see com.solrovia.playfi.widget.BaseListFragment2#getPageChangeListener()
     */
  @Override
  protected boolean getPageChangeListener() {
    // Returns true unconditionally.
    return true;
  }

    /**
     * @see com.solrovia.playfi.widget.BaseListFragment2#getCurrentItem()
     */
  @Nullable
  @Override
  protected Drawable getCurrentItem() {
    // Composes the header icon by combining the back arrow with the advanced-settings badge
    // through ApplicationSingleton.combineImages.
    int backButtonResId = R.drawable.generic_noskin_ic_arrow_back_small;
    int controlsBadgeResId = R.drawable.ic_settings_advanced_settings;
    Drawable bitmapDrawable1 = ApplicationSingleton.getInstance().combineImages(this.getResources(), backButtonResId, controlsBadgeResId);
    // mutate() gives the drawable its own state, so the tint below does not spread to other users
    // of the same resources. wrap() makes DrawableCompat tinting work on older platform versions.
    bitmapDrawable1 = DrawableCompat.wrap(bitmapDrawable1.mutate());
    // getActivity() must be non-null here, so this may only be called while the fragment is
    // attached.
    DrawableCompat.setTint(bitmapDrawable1, ContextCompat.getColor(getActivity(), R.color.modular_menu_icon_color));

    return bitmapDrawable1;
  }

    // ******************************************************************************************************
    // Launch Methods
    // ******************************************************************************************************


  private void launchAddDevice() {
    // If we need to ask for permissions, launch the permissions page instead of the add device fragment
    if (ApplicationSingleton.isWriteSettingsNeeded(getActivity().getApplicationContext())) {
      // While the write-settings permission is still needed, the flow opens PermissionsActivity
      // instead. No add-device broadcast is sent on this path.
      Bundle permissionsBundle = new Bundle();
      // Passes false under the permissions screen's extra key, with no transition animation.
      permissionsBundle.putBoolean("com.solrovia.playfi.settings.ui.permissions.extra_add_flag_to_back", false);
      ActivityLauncher.startActivityWithTransition(getActivity(), PermissionsActivity.class, ActivityLauncher.TransitionType.NO_ANIMATION, permissionsBundle);
    } else {
      // Taken only when the permission is already granted. The add-device screen is then requested
      // by broadcast.
      Intent intent = new Intent();
      intent.setAction("com.solrovia.playfi.settings.add_device_activity");
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void launchRename() {
    // The && short-circuits. If Wi-Fi is off, only the Wi-Fi toast appears and the device list is
    // never read. If Wi-Fi is on but no devices exist, the no-devices toast appears. The broadcast
    // goes out only when both checks return false.
    if (!showWifiOffError() && !showNoDevicesError()) {
      Intent intent = new Intent();
      intent.setAction("com.solrovia.playfi.speaker.rename_activity");
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void launchLearnMore() {

  }

  /**
   * Uses the same action as launchPolkServices. The two differ only in the SpeakerModel extra, so
   * the receiver must read the extra to tell them apart.
   */
  private void launchDefinitiveServices() {
    Intent intent = new Intent();
    intent.setAction("com.solrovia.playfi.speaker.partner_service");
    intent.putExtra("com.solrovia.playfi.speaker.partner_service_extra", SpeakerEnums.SpeakerModel.DEFINITIVE);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Same action as launchDefinitiveServices, with POLK_OMNI as the model extra.
   */
  private void launchPolkServices() {
    Intent intent = new Intent();
    intent.setAction("com.solrovia.playfi.speaker.partner_service");
    intent.putExtra("com.solrovia.playfi.speaker.partner_service_extra", SpeakerEnums.SpeakerModel.POLK_OMNI);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent without checks, so it goes out even with Wi-Fi off or no devices.
   */
  private void launchMusicServices() {
    Intent intent = new Intent();
    intent.setAction("com.solrovia.playfi.speaker.music_service_fragment");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Guarded by the same Wi-Fi and device checks as launchRename.
   */
  private void launchSpeakerGroups() {
    if (!showWifiOffError() && !showNoDevicesError()) {
      Intent intent = new Intent();
      intent.setAction("com.solrovia.playfi.speaker.playfi_groups_fragment");
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void launchSpotifyGroups() {
    if (!showWifiOffError() && !showNoDevicesError()) {
      Intent intent = new Intent();
      intent.setAction("com.solrovia.playfi.speaker.spotify_activity");
      // The boolean extra set to true marks this as the groups entry for the receiver of this
      // action.
      intent.putExtra("com.solrovia.playfi.spotify.extra.launch_spotify_groups_boolean", true);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Requests stereo pairing only when Wi-Fi is on and at least one device is known.
   */
  private void launchStereoPair() {
    if (!showWifiOffError() && !showNoDevicesError()) {
      Intent intent = new Intent();
      intent.setAction("com.solrovia.playfi.speaker.stereo_setup_activity");
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void launchSurroundSound() {
    if (!showWifiOffError() && !showNoDevicesError()) {
      Intent intent = new Intent();
      intent.setAction("com.solrovia.playfi.surround_sound.list_fragment");
      // Sends UpdateEntry as false, after the same Wi-Fi and device guards as the other speaker
      // features.
      intent.putExtra("UpdateEntry", false);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Unconditional broadcast. Any connectivity check is left to the receiver.
   */
  private void launchUpdateSystem() {
    Intent intent = new Intent();
    intent.setAction("com.solrovia.playfi.settings.update_system");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Unconditional broadcast for the troubleshooting screen.
   */
  private void launchTroubleshooting() {
    Intent intent = new Intent();
    intent.setAction("com.solrovia.playfi.settings.troubleshooting_fragment");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Unconditional broadcast for the about screen.
   */
  private void launchAbout() {
    Intent intent = new Intent();
    intent.setAction("com.solrovia.playfi.settings.about_fragment");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Unconditional broadcast for the advanced settings screen.
   */
  private void launchAdvancedSettings() {
    Intent intent = new Intent();
    intent.setAction("com.solrovia.playfi.settings.advanced_settings_fragment");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Reached only through onItemSelected's LIST_ITEM_AMAZON_ALEXA case and sends its broadcast
   * unconditionally.
   */
  private void launchAmazonAlexa() {
    Intent intent = new Intent();
    intent.setAction("com.solrovia.playfi.settings.amazon_alexa");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns true when the controller reports Wi-Fi disabled. The toast appears only if an activity
   * is attached, but the result is true either way, so the caller still aborts while detached.
   */
  private boolean showWifiOffError() {
    boolean showWifiOffError = false;

    if (!controller.isWifiEnabled()) {
      showWifiOffError = true;

      Activity activity = getActivity();
      if (activity != null) {
        Toast.makeText(activity.getApplicationContext(), R.string.WiFi_is_Off, Toast.LENGTH_SHORT).show();
      }
    }

    return showWifiOffError;
  }

  /**
   * Returns true when the controller has no devices, and toasts only while attached. For example,
   * if getDevices() returns an empty list, the result is true and the caller sends no broadcast.
   */
  private boolean showNoDevicesError() {
    boolean showNoDevicesError = false;

    List<Device> deviceList = this.controller.getDevices();

    // The null test runs first, so a null list counts as empty and size() is never called on it.
    if (deviceList == null || deviceList.size() == 0) {
      showNoDevicesError = true;

      Activity activity = getActivity();
      if (activity != null) {
        Toast.makeText(activity.getApplicationContext(), R.string.No_PlayFi_Devices, Toast.LENGTH_SHORT).show();
      }
    }

    return showNoDevicesError;
  }
}
