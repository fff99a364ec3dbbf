/*
 * Runs the app's main screen as one container whose content is swapped among many fragments,
 * driven almost entirely by local broadcasts. onCreate registers a single receiver for a long list
 * of actions. While the activity is paused, incoming intents are queued and re-sent from onResume.
 * While it is resumed, each action maps to a show or launch method that replaces the container
 * fragment, pushing a back-stack entry named after its tag, or starts another activity. On first
 * launch, a startup chain runs through the expansion download, the intro or permission screen, and
 * then navigateStartup's Wi-Fi, license, nag and device-search steps. Each step's completion
 * broadcast re-enters the chain at the next step. Back handling, exit and destroy paths read the
 * top back-stack name and reset the shared singletons.
 */
package com.solrovia.playfi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrovia.playfi.ActivityLauncher.TransitionType;
import com.solrovia.playfi.alexa.ui.AlexaActivity;
import com.solrovia.playfi.intro.IntroActivity;
import com.solrovia.playfi.rearchannel.RearChannelListFragment;
import com.solrovia.playfi.rearchannel.RearChannelRenameFragment;
import com.solrovia.playfi.rearchannel.SetupType;
import com.solrovia.playfi.rearchannel.SpeakerType;
import com.solrovia.playfi.rearchannel2.RearChannelEditIntroFragment;
import com.solrovia.playfi.rearchannel2.RearChannelOneRearEditDistanceListFragment;
import com.solrovia.playfi.rearchannel2.RearChannelOneRearEditLevelListFragment;
import com.solrovia.playfi.rearchannel2.RearChannelTwoRearEditDistanceListFragment;
import com.solrovia.playfi.rearchannel2.RearChannelTwoRearEditLevelListFragment;
import com.solrovia.playfi.rearchannel2.RelativeVolumeFragment;
import com.solrovia.playfi.rearchannel2.SpeakerDistanceFragment;
import com.solrovia.playfi.setup.reardelete.BaseRearDeleteFragment;
import com.solrovia.playfi.setup.reardelete.RearOneDeleteFragment;
import com.solrovia.playfi.setup.reardelete.RearTwoDeleteFragment;
import com.solrovia.playfi.surroundsetup.LeftRightCheckFragment;
import com.solrovia.playfi.surroundsetup.OneRearSetupFragment;
import com.solrovia.playfi.surroundsetup.OneRearSetupProgressFragment;
import com.solrovia.playfi.surroundsetup.RearChannelDistanceFragment;
import com.solrovia.playfi.surroundsetup.RearChannelProgressFragment;
import com.solrovia.playfi.surroundsetup.RearChannelSpeakerSelectionFragment;
import com.solrovia.playfi.surroundsetup.RearTwoSpeakerSetupFragment;
import com.solrovia.playfi.surroundsetup.SpeakerSetupListFragment;
import com.solrovia.playfi.surroundsetup.SurroundSetupFragment;
import com.solrovia.playfi.surroundsetup.SurroundSetupSpeakerCountFragment;
import com.solrovia.playfi.surroundsetup.SurroundSpeakerOrReceiverFragment;
import com.solrovia.playfi.surroundsetup.SurroundSwitchCablesFragment;
import com.solrovia.playfi.surroundsetup.WiredSpeakersWizardFragment;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.PlayFiGroup;
import com.solrovia.playfi.sdk.controller.RearInfo;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ErrorType;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.SpeakerModel;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.core.QueueManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.solrovia.playfi.settings.ui.AboutFragment;
import com.solrovia.playfi.settings.ui.AdvancedSettingsFragment;
import com.solrovia.playfi.settings.ui.DspDelayFragment;
import com.solrovia.playfi.settings.ui.LicensesFragment;
import com.solrovia.playfi.settings.ui.SettingsFragment;
import com.solrovia.playfi.settings.ui.TroubleshootingFragment;
import com.solrovia.playfi.settings.ui.permissions.PermissionsActivity;
import com.solrovia.playfi.setup.SetupMultipleDevicesDetectedActivity;
import com.solrovia.playfi.setup.SetupOneDeviceDetectedActivity;
import com.solrovia.playfi.setup.SetupPowerOnActivity;
import com.solrovia.playfi.speaker.ModularAppCompatActivity;
import com.solrovia.playfi.speaker.ModuleFragment;
import com.solrovia.playfi.speaker.ModuleRegistry;
import com.solrovia.playfi.speaker.musicservice.MusicService;
import com.solrovia.playfi.speaker.ui.MusicServicesFragment;
import com.solrovia.playfi.speaker.ui.group.GroupSelectDeviceFragment;
import com.solrovia.playfi.speaker.ui.group.GroupsFragment;
import com.solrovia.playfi.speaker.ui.group.RenameGroupFragment;
import com.solrovia.playfi.speaker.ui.rename.RenameChooseNameFragment;
import com.solrovia.playfi.speaker.ui.rename.RenameCustomNameFragment;
import com.solrovia.playfi.speaker.ui.rename.RenameSelectDeviceFragment;
import com.solrovia.playfi.speaker.ui.startup.EULAFragment;
import com.solrovia.playfi.speaker.ui.startup.NagFragment;
import com.solrovia.playfi.speaker.ui.startup.SearchFragment;
import com.solrovia.playfi.speaker.ui.startup.WifiFragment;
import com.solrovia.playfi.speaker.ui.stereo.StereoEditFragment;
import com.solrovia.playfi.speaker.ui.stereo.StereoNameFragment;
import com.solrovia.playfi.speaker.ui.stereo.StereoSelectDeviceFragment;
import com.solrovia.playfi.speaker.ui.stereo.StereoSetupFragment;
import com.solrovia.playfi.speaker.ui.update.UpdateAvailableFragment;
import com.solrovia.playfi.speaker.ui.update.UpdateFragment;
import com.solrovia.playfi.spotify.ui.SpotifyActivity;
import com.solrovia.playfi.update.UpdateExpansionDownloaderActivity;
import com.solrovia.playfi.widget.Readiness;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

/**
 * Overrides several hooks of ModularAppCompatActivity: search suppression, zone selection,
 * fragment navigation, extras handling, the error dialogs and the exit paths. It adds its own
 * fragment routing on top of them.
 */
public class MainMenuActivity extends ModularAppCompatActivity {

    /**
     * Only dismissed and cleared in onDestroy.
     */
    private AlertDialog dialog;

    /**
     * Broadcasts that arrive while the activity is not resumed. onResume re-sends them in arrival
     * order and then empties the list, so each one is handled once, after the activity is back in
     * the foreground.
     */
    private ArrayList<Intent> pendingIntents = new ArrayList<>();

    /**
     * Extras from the most recent onNewIntent. onResume hands them to checkExtras once and then
     * nulls them. A second new intent before resuming overwrites the first, so only the latest
     * extras are acted on.
     */
    private Bundle pendingExtras;
    /**
     * Cleared on every initializeApp and set when the expansion downloader is started.
     * transitionToSplashScreen therefore starts that download at most once per initialization,
     * even when it is re-entered through onActivityResult.
     */
    private boolean expansionDownloadStarted;
    /**
     * True while settings were opened for a driver launch. Backing out of SettingsFragment with it
     * set relaunches the driver. The settings_activity broadcast and that back press both clear
     * it.
     */
    private boolean settingsPending;

    /**
     * Kept so the dialog can be dismissed before a replacement is shown and so its showing state
     * can be saved. errorDialogExtra holds the tag needed to rebuild the same dialog after
     * recreation.
     */
    private AlertDialog errorDialog;
    private String errorDialogExtra;

    /**
     * All four singletons are fetched at the top of onCreate, before the brought-to-front check,
     * so they are set on both branches. fragmentManager and localBroadcastManager are set only on
     * the normal branch.
     */
    private PlayFiController controller;
    private DeviceManager sdkManager;
    private UpdateManager updateManager;
    private ApplicationSingleton playFiApp;

    private FragmentManager fragmentManager;
    /**
     * True only between onResume and onPause. The broadcast receiver and the startup device
     * listener check it to decide between acting now and deferring to the next onResume.
     */
    private boolean resumed;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver intentReceiver;

    /**
     * Records that the startup search found devices while the activity was in the background. It
     * is saved in the instance state and consumed by the next onResume, which then runs the
     * deferred update check.
     */
    private boolean startupFoundDevices;

    /**
     * At most one startup listener is registered at a time. navigateStartup removes the previous
     * one before adding a new one, the listener removes itself once devices are found, and
     * onDestroy removes any that remain.
     */
    private ControllerListener2 startupDeviceListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.info("ModularUI", "MainMenuActivity - onCreate()");
        // The singletons are fetched before super.onCreate, so any base-class code that runs
        // during creation already sees them assigned here.
        controller = PlayFiController.getInstance();
        sdkManager = DeviceManager.getInstance();
        updateManager = UpdateManager.getInstance();
        playFiApp = ApplicationSingleton.getInstance();

        // Build the main menu only when the activity was not brought to the front of an existing task
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {

            // Called before super.onCreate and before the content view is set.
            setLauncherActivity();

            // super.onCreate runs only after setLauncherActivity on this branch. The other branch
            // calls it on its own just before finishing.
            super.onCreate(savedInstanceState);

            setContentView(R.layout.modular_speaker_activity);
            // The back stack held by this manager is the single navigation model for the screen.
            // Every tag passed to replaceFragment doubles as a back-stack entry name.
            fragmentManager = getSupportFragmentManager();

            // On recreation the fragment manager restores the previous back stack itself. Adding
            // ModuleFragment again there would stack a second main-menu entry on top of the
            // restored ones.
            if (savedInstanceState == null) {
                showModuleFragment();
            }

            // Runs on every normal creation, including recreation after rotation. The one-time
            // startup work inside it is gated by checkAndClearFirstRun, so it happens only once
            // per launch.
            initializeApp();

            // Each action added here needs a matching case in the receiver's switch. The switch
            // has no default, so an action without a case is received and silently dropped.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.solrovia.playfi.speaker.module_fragment");
            filter.addAction("com.solrovia.playfi.speaker.music_service_fragment");
            filter.addAction("com.solrovia.playfi.surround_sound.list_fragment");
            filter.addAction("com.solrovia.playfi.surround_sound.rename_fragment");
            filter.addAction("com.solrovia.playfi.surround_sound.setup_fragment");
            filter.addAction("com.solrovia.playfi.surround_sound.speaker_setup_fragment");
            filter.addAction("com.solrovia.playfi.surround_sound.receiver_setup_fragment");
            filter.addAction("com.solrovia.playfi.surround_sound.two_rear_setup_fragment");
            filter.addAction("com.solrovia.playfi.surround_sound.one_rear_setup_fragment");
            filter.addAction("com.solrovia.playfi.surround_sound.select_speaker_setup_fragment");
            filter.addAction("com.solrovia.playfi.surround_sound.select_distance_setup_fragment");
            filter.addAction("com.solrovia.playfi.surround_sound.check_left_speaker_fragment");
            filter.addAction("com.solrovia.playfi.surround_sound.switch_left_right_speaker_fragment");
            filter.addAction("com.solrovia.playfi.surround_sound.setup_progress_fragment");
            filter.addAction("com.solrovia.playfi.surround_sound.edit_intro_fragment");
            filter.addAction("com.solrovia.playfi.surround_sound.edit_level_fragment");
            filter.addAction("com.solrovia.playfi.surround_sound.edit_distance_fragment");
            filter.addAction("com.solrovia.playfi.surround_sound.delete_fragment");
            filter.addAction("com.solrovia.playfi.speaker.ui.update.update_available_fragment");
            filter.addAction("com.solrovia.playfi.speaker.ui.update.update_playfi_device_software_fragment");
            filter.addAction("com.solrovia.playfi.speaker.playfi_groups_fragment");
            filter.addAction("com.solrovia.playfi.speaker.playfi_group_name_fragment");
            filter.addAction("com.solrovia.playfi.speaker.playfi_group_select_device_fragment");
            filter.addAction("com.solrovia.playfi.speaker.spotify_activity");
            filter.addAction("com.solrovia.playfi.speaker.rename_activity");
            filter.addAction("com.solrovia.playfi.speaker.stereo_setup_activity");
            filter.addAction("com.solrovia.playfi.speaker.settings_activity");
            filter.addAction("com.solrovia.playfi.speaker.partner_service");
            filter.addAction("com.solrovia.playfi.speaker.action.launch_music_service_activity");
            filter.addAction("com.solrovia.playfi.speaker.action.launch_music_service_activity_now_playing");
            filter.addAction("com.solrovia.playfi.speaker.finish_current_fragment");
            filter.addAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
            filter.addAction("com.solrovia.playfi.speaker.action.primary_device_power_off");
            filter.addAction("com.solrovia.playfi.speaker.action.primary_device_source_switch");
            filter.addAction("com.solrovia.playfi.speaker.action.primary_device_taken_over");
            filter.addAction("com.solrovia.playfi.speaker.action.primary_device_remote_closed");
            filter.addAction("com.solrovia.playfi.speaker.action.communication_lost");
            filter.addAction("com.solrovia.playfi.settings.settings_fragment");
            filter.addAction("com.solrovia.playfi.settings.about_fragment");
            filter.addAction("com.solrovia.playfi.settings.troubleshooting_fragment");
            filter.addAction("com.solrovia.playfi.settings.licenses_fragment");
            filter.addAction("com.solrovia.playfi.settings.advanced_settings_fragment");
            filter.addAction("com.solrovia.playfi.settings.dsp_delay_fragment");
            filter.addAction("com.solrovia.playfi.settings.amazon_alexa");
            filter.addAction("com.solrovia.playfi.settings.add_device_activity");
            filter.addAction("com.solrovia.playfi.settings.update_system");
            filter.addAction("com.solrovia.playfi.settings.end_user_license_agreement");
            filter.addAction("com.solrovia.playfi.settings.faq");
            filter.addAction("com.solrovia.playfi.settings.exit_application");

            filter.addAction("com.solrovia.playfi.speaker.ui.stereo.stereo_edit_fragment");
            filter.addAction("com.solrovia.playfi.speaker.ui.stereo.stereo_name_fragment");
            filter.addAction("com.solrovia.playfi.speaker.ui.stereo.stereo_select_device_fragment");
            filter.addAction("com.solrovia.playfi.speaker.ui.stereo.stereo_setup_fragment");
            filter.addAction("com.solrovia.playfi.speaker.ui.rename.rename_choose_name_fragment");
            filter.addAction("com.solrovia.playfi.speaker.ui.rename.rename_custom_name_fragment");
            filter.addAction("com.solrovia.playfi.speaker.ui.rename.rename_select_device_fragment");
            filter.addAction("com.solrovia.playfi.speaker.ui.rename.stereo_device_rename_fragment");

            // Startup
            filter.addAction("com.solrovia.playfi.speaker.startup.eula_fragment_complete");
            filter.addAction("com.solrovia.playfi.speaker.startup.nag_fragment_complete");
            filter.addAction("com.solrovia.playfi.speaker.startup.search_fragment_complete");
            filter.addAction("com.solrovia.playfi.speaker.startup.wifi_fragment_complete");
            filter.addAction("com.solrovia.playfi.speaker.playfi_error_dialog_fragment");
            // LocalBroadcastManager delivers only within this process. The same instance is used
            // to register, send, replay and unregister, so all queued intents return to this
            // receiver.
            localBroadcastManager = LocalBroadcastManager.getInstance(this);

            // The receiver defers everything while the activity is not resumed: the intent is
            // stored and re-sent from onResume. As a result, every fragment change and activity
            // launch below happens only while the activity is in the foreground.
            intentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!resumed) {
                        pendingIntents.add(intent);
                    } else {
                        // The action is never null here, because only intents matching the
                        // filter's actions reach this receiver. Missing extras fall back to the
                        // defaults given in each case: false, 0 or null.
                        switch (intent.getAction()) {
                            case "com.solrovia.playfi.speaker.module_fragment":
                                showModuleFragment();
                                break;
                            case "com.solrovia.playfi.speaker.music_service_fragment":
                                showMusicServiceFragment();
                                break;
                            case "com.solrovia.playfi.surround_sound.list_fragment":
                                boolean updateEntry = intent.getBooleanExtra("UpdateEntry", false);
                                showSurroundSoundList(updateEntry);
                                break;
                            case "com.solrovia.playfi.surround_sound.rename_fragment":
                                // The extra may be absent, in which case a null RearInfo is passed
                                // straight to the fragment factory.
                                RearInfo rearInfo = (RearInfo) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.rename_serializable_arg");
                                showSurroundSoundRename(rearInfo);
                                break;
                            case "com.solrovia.playfi.surround_sound.setup_fragment":
                                showSurroundSoundSetup();
                                break;
                            case "com.solrovia.playfi.surround_sound.speaker_setup_fragment":
                                showSpeakerSetup();
                                break;
                            case "com.solrovia.playfi.surround_sound.receiver_setup_fragment":
                                showReceiverSetup();
                                break;
                            case "com.solrovia.playfi.surround_sound.two_rear_setup_fragment":
                                showRearSetup();
                                break;
                            case "com.solrovia.playfi.surround_sound.one_rear_setup_fragment":
                                boolean receiverDevice = intent.getBooleanExtra("RearReceiverDevice", false);
                                // A missing count arrives as 0 and is passed through unchanged.
                                int rearDeviceCount = intent.getIntExtra("RearDeviceCount", 0);
                                showOneRearSetup(receiverDevice, rearDeviceCount);
                                break;
                            // Braced cases give each branch its own scope, so local names such as
                            // front, type and name can repeat across cases.
                            case "com.solrovia.playfi.surround_sound.select_speaker_setup_fragment": {
                                final SpeakerType deviceType = (SpeakerType) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.device_type_serializable_arg");
                                final SetupType type = (SetupType) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.setup_type_serializable_arg");
                                final Device front = (Device) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.front_device_serializable_arg");
                                final Device left = (Device) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.left_device_serializable_arg");
                                final Device right = (Device) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.right_device_serializable_arg");
                                final Device rear = (Device) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.rear_device_serializable_arg");
                                final String name = intent.getStringExtra("com.solrovia.playfi.surround_sound.distance_string_arg");
                                boolean receiverDeviceFound = intent.getBooleanExtra("RearReceiverDevice", false);
                                int rearCount = intent.getIntExtra("RearDeviceCount", 0);
                                // The argument order differs from the extraction order: the
                                // receiver flag comes before the name in the call, and the rear
                                // count comes last.
                                showSelectSpeaker(deviceType, type, front, left, right, rear, receiverDeviceFound, name, rearCount);
                                break;
                            }
                            case "com.solrovia.playfi.surround_sound.select_distance_setup_fragment": {
                                final Device device = (Device) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.device_serializable_arg");
                                final String name = intent.getStringExtra("com.solrovia.playfi.surround_sound.distance_string_arg");
                                final SpeakerType deviceType = (SpeakerType) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.device_type_serializable_arg");
                                final SpeakerType leftRightDeviceType = (SpeakerType) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.display_device_type_serializable_arg");
                                final SetupType type = (SetupType) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.setup_type_serializable_arg");
                                final boolean preview = intent.getBooleanExtra("RearProceedToSetupPreview", false);
                                // This tag becomes the back-stack entry name of the distance
                                // fragment, so the sender decides which name a later
                                // pop_to_specified_tag can return to.
                                final String tag = intent.getStringExtra("com.solrovia.playfi.surround_sound.distance_fragment_tag_string_arg");
                                showRearDistance(device, deviceType, leftRightDeviceType, type, name, preview, tag);
                                break;
                            }
                            case "com.solrovia.playfi.surround_sound.check_left_speaker_fragment": {
                                // The extra is itself an Intent stored as a Parcelable and handed
                                // to the check fragment as its launch intent.
                                final Intent leftIntent = intent.getParcelableExtra("com.solrovia.playfi.surround_sound.distance_launch_intent_arg");
                                final Device right = (Device) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.device_serializable_arg");
                                showLeftSpeakerCheck(leftIntent, right);
                                break;
                            }
                            case "com.solrovia.playfi.surround_sound.switch_left_right_speaker_fragment":
                                showSwitchLeftRightSpeaker();
                                break;
                            case "com.solrovia.playfi.surround_sound.setup_progress_fragment": {
                                final Device front = (Device) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.front_device_serializable_arg");
                                final Device left = (Device) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.left_device_serializable_arg");
                                final Device right = (Device) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.right_device_serializable_arg");
                                final Device rear = (Device) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.rear_device_serializable_arg");
                                final String frontDistance = intent.getStringExtra("com.solrovia.playfi.surround_sound.front_distance_string_arg");
                                final String leftDistance = intent.getStringExtra("com.solrovia.playfi.surround_sound.left_distance_string_arg");
                                final String rightDistance = intent.getStringExtra("com.solrovia.playfi.surround_sound.right_distance_string_arg");
                                final String rearDistance = intent.getStringExtra("com.solrovia.playfi.surround_sound.rear_distance_string_arg");
                                final SetupType type = (SetupType) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.setup_type_serializable_arg");
                                boolean receiverDeviceFound = intent.getBooleanExtra("RearReceiverDevice", false);
                                int rearCount = intent.getIntExtra("RearDeviceCount", 0);
                                // showSetupProgress picks the fragment by setup type and uses only
                                // the devices and distances that type needs. The rest are
                                // extracted but ignored.
                                showSetupProgress(type, front, left, right, rear, frontDistance, leftDistance, rightDistance, rearDistance, receiverDeviceFound, rearCount);
                                break;
                            }
                            case "com.solrovia.playfi.surround_sound.edit_intro_fragment": {
                                RearInfo intro = (RearInfo) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.setup_info_serializable_arg");
                                showEditIntro(intro);
                                break;
                            }
                            case "com.solrovia.playfi.surround_sound.edit_level_fragment": {
                                RearInfo level = (RearInfo) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.setup_info_serializable_arg");
                                showEditLevel(level);
                                break;
                            }
                            case "com.solrovia.playfi.surround_sound.edit_distance_fragment": {
                                RearInfo distance = (RearInfo) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.setup_info_serializable_arg");
                                showEditDistance(distance);
                                break;
                            }
                            case "com.solrovia.playfi.surround_sound.delete_fragment": {
                                RearInfo delete = (RearInfo) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.setup_info_serializable_arg");
                                boolean update = intent.getBooleanExtra("UpdateEntry", false);
                                showSurroundSoundDelete(delete, update);
                                break;
                            }
                            case "com.solrovia.playfi.speaker.ui.update.update_available_fragment":
                                showUpdateAvailable();
                                break;
                            case "com.solrovia.playfi.speaker.ui.update.update_playfi_device_software_fragment":
                                // Unwinds to the main-menu entry first, so the software update
                                // screen sits directly above ModuleFragment and a back press
                                // returns there.
                                if (fragmentManager.getBackStackEntryCount() > 1) {
                                    popBackStackTo("ModuleFragment");
                                }
                                showUpdateDeviceSoftware();
                                break;
                            case "com.solrovia.playfi.speaker.playfi_groups_fragment":
                                showPlayFiGroups();
                                break;
                            case "com.solrovia.playfi.speaker.playfi_group_name_fragment": {
                                PlayFiGroup rename = (PlayFiGroup) intent.getSerializableExtra("com.solrovia.playfi.speaker.playfi_group_rename_serializable_arg");
                                showPlayFiGroupName(rename);
                                break;
                            }
                            case "com.solrovia.playfi.speaker.playfi_group_select_device_fragment": {
                                String name = intent.getStringExtra("com.solrovia.playfi.speaker.playfi_group_name_string_arg");
                                PlayFiGroup group = (PlayFiGroup) intent.getSerializableExtra("com.solrovia.playfi.speaker.playfi_group_edit_serializable_arg");
                                showPlayFiGroupSelectDevice(name, group);
                                break;
                            }
                            case "com.solrovia.playfi.speaker.spotify_activity": {
                                boolean launchGroups = intent.getBooleanExtra("com.solrovia.playfi.spotify.extra.launch_spotify_groups_boolean", false);
                                launchSpotify(launchGroups);
                                break;
                            }
                            case "com.solrovia.playfi.speaker.rename_activity":
                                launchRenameFlow();
                                break;
                            case "com.solrovia.playfi.speaker.stereo_setup_activity":
                                launchStereoSetup();
                                break;
                            case "com.solrovia.playfi.speaker.settings_activity":
                                // Cleared before settings open, so backing out of settings opened
                                // through this broadcast never relaunches the driver, even if a
                                // driver launch had set the flag earlier.
                                settingsPending = false;
                                openSettingsIfNeeded();
                                break;
                            case "com.solrovia.playfi.speaker.partner_service": {
                                SpeakerModel model = (SpeakerModel) intent.getSerializableExtra("com.solrovia.playfi.speaker.partner_service_extra");
                                // An absent model does nothing. Models without a mapped address
                                // also do nothing inside openPartnerWebsite.
                                if (model != null) {
                                    openPartnerWebsite(model);
                                }
                                break;
                            }
                            case "com.solrovia.playfi.speaker.action.launch_music_service_activity": {
                                final MusicService musicService = (MusicService) intent.getSerializableExtra("com.solrovia.playfi.speaker.extra.launch_music_service_activity");
                                // A null service is only logged. Nothing opens.
                                if (musicService != null) {
                                    launchMusicServiceActivity(musicService);
                                } else {
                                    AppLog.error("ModularUI", "LAUNCH_MUSIC_SERVICE_ACTIVITY_INTENT_ACTION - musicService was NULL!");
                                }
                                break;
                            }
                            case "com.solrovia.playfi.speaker.action.launch_music_service_activity_now_playing": {
                                final PlayerTypes.MusicService contentSource = (PlayerTypes.MusicService) intent.getSerializableExtra("com.solrovia.playfi.speaker.extra.launch_music_service_activity_now_playing");
                                if (contentSource != null) {
                                    playFiApp.launchNowPlaying(MainMenuActivity.this, contentSource);
                                } else {
                                    AppLog.error("ModularUI", "LAUNCH_MUSIC_SERVICE_ACTIVITY_NOW_PLAYING_INTENT_ACTION - AudioContentSourceEnum was NULL!");
                                }
                                break;
                            }
                            case "com.solrovia.playfi.speaker.finish_current_fragment":
                                // Reuses the full back-press handling, including the Readiness
                                // check and the special cases for update, settings and startup
                                // tags. It is not a plain pop.
                                onBackPressed();
                                break;
                            case "com.solrovia.playfi.spotify.pop_to_specified_tag": {
                                // The stack is unwound first so the target fragment is on top, and
                                // then it receives the intent's extras. Only the
                                // SurroundSoundRearSetupFragment tag actually consumes them.
                                String tag = intent.getStringExtra("com.solrovia.playfi.spotify.pop_tag_arg");
                                popBackStackTo(tag);
                                passExtrasToFragment(tag, intent);
                                break;
                            }
                            case "com.solrovia.playfi.speaker.action.primary_device_power_off": {
                                ZoneLayout zone = (ZoneLayout) intent.getSerializableExtra("com.solrovia.playfi.speaker.extra.primary_device_power_off");
                                // false fills the same argument that checkExtras fills with the
                                // zone's Ethernet state.
                                showPowerTransitionDialog(false, zone);
                                break;
                            }
                            case "com.solrovia.playfi.speaker.action.primary_device_source_switch": {
                                ZoneLayout zone = (ZoneLayout) intent.getSerializableExtra("com.solrovia.playfi.speaker.extra.primary_device_source_switch");
                                // The zone is reset before the dialog appears. The same order is
                                // used for the takeover and remote-closed actions below.
                                controller.resetZone(zone);
                                showExternalInputDialog();
                                break;
                            }
                            case "com.solrovia.playfi.speaker.action.primary_device_taken_over": {
                                ZoneLayout zone = (ZoneLayout) intent.getSerializableExtra("com.solrovia.playfi.speaker.extra.primary_device_taken_over");
                                controller.resetZone(zone);
                                showPrimaryTakenDialog();
                                break;
                            }
                            case "com.solrovia.playfi.speaker.action.primary_device_remote_closed": {
                                ZoneLayout zone = (ZoneLayout) intent.getSerializableExtra("com.solrovia.playfi.speaker.extra.primary_device_remote_closed");
                                controller.resetZone(zone);
                                handleHidden();
                                break;
                            }
                            case "com.solrovia.playfi.speaker.action.communication_lost": {
                                ZoneLayout zone = (ZoneLayout) intent.getSerializableExtra("com.solrovia.playfi.speaker.extra.communication_lost");
                                showWifiLostDialog(zone);
                                break;
                            }
                            case "com.solrovia.playfi.settings.settings_fragment":
                                showSettingsFragment();
                                break;
                            case "com.solrovia.playfi.settings.about_fragment":
                                showAboutFragment();
                                break;
                            case "com.solrovia.playfi.settings.troubleshooting_fragment":
                                showTroubleshootingFragment();
                                break;
                            case "com.solrovia.playfi.settings.licenses_fragment":
                                showLicensesFragment();
                                break;
                            case "com.solrovia.playfi.settings.advanced_settings_fragment":
                                showAdvancedSettingsFragment();
                                break;
                            case "com.solrovia.playfi.settings.dsp_delay_fragment":
                                showDspDelayFragment();
                                break;
                            case "com.solrovia.playfi.settings.amazon_alexa": {
                                boolean enteredFromSetup = intent.getBooleanExtra("com.solrovia.playfi.alexa.ui.entered_from_playfi_setup", false);
                                // Copies only Device elements out of the extra. Anything that is
                                // not an ArrayList yields an empty list, and other element types
                                // are skipped. For example, a list holding a Device, a String and
                                // a null produces a one-element list.
                                final ArrayList<Device> devices = new ArrayList<>();
                                final Serializable possibleDevices = intent.getSerializableExtra("com.solrovia.playfi.alexa.ui.playfi_setup_device_list");
                                if (possibleDevices instanceof ArrayList<?>) {
                                    for (int a = 0; a < ((ArrayList<?>) possibleDevices).size(); ++a) {
                                        final Object object = ((ArrayList<?>) possibleDevices).get(a);
                                        if (object instanceof Device) {
                                            devices.add((Device) object);
                                        }
                                    }
                                }
                                launchAlexa(enteredFromSetup, devices);
                                break;
                            }
                            case "com.solrovia.playfi.settings.add_device_activity":
                                launchAddDevice();
                                break;
                            case "com.solrovia.playfi.settings.update_system":
                                checkForUpdates();
                                break;
                            case "com.solrovia.playfi.settings.end_user_license_agreement":
                                openEula();
                                break;
                            case "com.solrovia.playfi.settings.faq":
                                openFaq();
                                break;
                            case "com.solrovia.playfi.settings.exit_application":
                                exitAppWithCleanup();
                                break;
                            case "com.solrovia.playfi.speaker.ui.stereo.stereo_edit_fragment": {
                                Device stereoDevice = (Device) intent.getSerializableExtra("com.solrovia.playfi.speaker.ui.stereo.playfi_device_intent_extra");
                                if (stereoDevice != null) {
                                    // An absent device leaves the current screen unchanged.
                                    notifyDeviceTakeover(stereoDevice);
                                }
                                break;
                            }
                            case "com.solrovia.playfi.speaker.ui.stereo.stereo_name_fragment": {
                                Device stereo = (Device) intent.getSerializableExtra("com.solrovia.playfi.speaker.ui.stereo.playfi_device_intent_extra");
                                Device left = (Device) intent.getSerializableExtra("com.solrovia.playfi.speaker.ui.stereo.stereo_name_left_device_intent_extra");
                                Device right = (Device) intent.getSerializableExtra("com.solrovia.playfi.speaker.ui.stereo.stereo_name_right_device_intent_extra");
                                String tag = intent.getStringExtra("com.solrovia.playfi.speaker.ui.stereo.return_fragment_tag_intent_extra");
                                showStereoName(stereo, left, right, tag);
                                break;
                            }
                            case "com.solrovia.playfi.speaker.ui.stereo.stereo_select_device_fragment": {
                                Device stereoDevice = (Device) intent.getSerializableExtra("com.solrovia.playfi.speaker.ui.stereo.playfi_device_intent_extra");
                                showStereoSelectDevice(stereoDevice);
                                break;
                            }
                            case "com.solrovia.playfi.speaker.ui.stereo.stereo_setup_fragment":
                                showStereoSetup();
                                break;
                            case "com.solrovia.playfi.speaker.ui.rename.rename_choose_name_fragment": {
                                Device renameDevice = (Device) intent.getSerializableExtra("com.solrovia.playfi.speaker.ui.rename.playfi_device_intent_extra");
                                String tag = intent.getStringExtra("com.solrovia.playfi.speaker.ui.rename.return_fragment_tag_intent_extra");
                                // The rename screens open only with a device. Without one, the
                                // broadcast is ignored. The return tag may still be null.
                                if (renameDevice != null) {
                                    showRenameChooseName(renameDevice, tag);
                                }
                                break;
                            }
                            case "com.solrovia.playfi.speaker.ui.rename.rename_custom_name_fragment": {
                                Device renameDevice = (Device) intent.getSerializableExtra("com.solrovia.playfi.speaker.ui.rename.playfi_device_intent_extra");
                                String tag = intent.getStringExtra("com.solrovia.playfi.speaker.ui.rename.return_fragment_tag_intent_extra");
                                if (renameDevice != null) {
                                    showRenameCustomName(renameDevice, tag);
                                }
                                break;
                            }
                            case "com.solrovia.playfi.speaker.ui.rename.rename_select_device_fragment":
                                showRenameSelectDevice();
                                break;
                            case "com.solrovia.playfi.speaker.ui.rename.stereo_device_rename_fragment": {
                                Device renameDevice = (Device) intent.getSerializableExtra("com.solrovia.playfi.speaker.ui.rename.playfi_device_intent_extra");
                                String tag = intent.getStringExtra("com.solrovia.playfi.speaker.ui.rename.return_fragment_tag_intent_extra");
                                if (renameDevice != null) {
                                    // A single stereo device is renamed through the stereo naming
                                    // screen, with no left or right member devices.
                                    showStereoName(renameDevice, null, null, tag);
                                }
                                break;
                            }
                            case "com.solrovia.playfi.speaker.startup.wifi_fragment_complete": {
                                // Each startup completion pops the finished startup fragment and
                                // re-enters navigateStartup with the flags of the steps already
                                // passed. For example, Wi-Fi complete passes (true, false, false,
                                // false), so the license check runs next.
                                fragmentManager.popBackStackImmediate();
                                navigateStartup(true, false, false, false);
                                break;
                            }
                            case "com.solrovia.playfi.speaker.startup.eula_fragment_complete": {
                                fragmentManager.popBackStackImmediate();
                                navigateStartup(true, true, false, false);
                                break;
                            }
                            case "com.solrovia.playfi.speaker.startup.nag_fragment_complete": {
                                fragmentManager.popBackStackImmediate();
                                navigateStartup(true, true, true, false);
                                break;
                            }
                            case "com.solrovia.playfi.speaker.startup.search_fragment_complete": {
                                // The search fragment is popped only if it is still the top entry.
                                // The extra then chooses between the multi-device and
                                // single-device setup activities, and a missing extra means
                                // single-device.
                                popSearchFragment();
                                boolean foundMultipleDevices = intent.getBooleanExtra("com.solrovia.playfi.speaker.startup.search_fragment_complete.extra", false);
                                if (foundMultipleDevices) {
                                    launchMultipleDevicesSetup();
                                } else {
                                    launchOneDeviceSetup();
                                }
                                break;
                            }
                            case "com.solrovia.playfi.speaker.playfi_error_dialog_fragment": {
                                ErrorType type = (ErrorType) intent.getSerializableExtra("com.solrovia.playfi.extra.playfi_error_enum");
                                ZoneLayout zone = (ZoneLayout) intent.getSerializableExtra("com.solrovia.playfi.extra.playfi_zone_enum");
                                // This action is sent by broadcastPlayFiError, so error dialogs
                                // raised while paused are shown only after onResume replays them.
                                showPlayFiErrorFragment(type, zone);
                                break;
                            }
                        }
                    }
                }
            };
            // Registered once per normal creation and unregistered in onDestroy. On the
            // brought-to-front branch nothing is registered, and localBroadcastManager stays null.
            localBroadcastManager.registerReceiver(intentReceiver, filter);

            // Push notifications default to enabled when the preference has never been written.
            boolean pushPref = playFiApp.getBooleanPref("com.solrovia.playfi.preference.push_notification_preference", true);
            playFiApp.setPushNotificationsEnabled(pushPref, false);

            getWindow().setBackgroundDrawableResource(R.color.generic_background_color);
        } else {
            // This instance finishes immediately without setting a content view, the fragment
            // manager or the receiver. onDestroy's null check on localBroadcastManager covers this
            // path.
            super.onCreate(savedInstanceState);
            finishWithReason("onCreate - FLAG_ACTIVITY_BROUGHT_TO_FRONT isn't set");
        }
    }

    /**
     * Broadcasts a close request to other activities listening on the same local manager. A null
     * name sends the request with no name extra; exitApplication sends it that way.
     */
    private void closeServiceActivity(String musicServiceName) {
        AppLog.info("ModularUI", "MainMenuActivity - closeServiceActivity()");

        Intent closeActivityIntent = new Intent();
        closeActivityIntent.setAction("com.solrovia.playfi.action.close_activity");
        if (musicServiceName != null) {
            closeActivityIntent.putExtra("com.solrovia.playfi.extra.close_activity", musicServiceName);
        }

        localBroadcastManager.sendBroadcast(closeActivityIntent);
    }

    /**
     * Replaces the single container and records a back-stack entry whose name equals the fragment
     * tag. Later code finds fragments by tag and pops by entry name using that same string. commit
     * is asynchronous, so the entry appears only once pending transactions run.
     */
    private void replaceFragment(Fragment fragment, String fragmentTag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, fragment, fragmentTag);
        transaction.addToBackStack(fragmentTag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /**
     * Does nothing when the stack holds one entry or none. Otherwise, with flag 0, it pops the
     * entries above the named one and leaves that entry on top. An unknown name pops nothing, and
     * a null name pops only the top entry.
     */
    private void popBackStackTo(String name) {
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStackImmediate(name, 0);
        }
    }

    /**
     * Looks up the fragment now registered under the tag. Only SurroundSoundRearSetupFragment is
     * handled, and both the one-rear and two-rear setup screens use that tag. Any other tag, or a
     * tag with no fragment, is ignored.
     */
    private void passExtrasToFragment(String name, Intent intent) {
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            switch (name) {
                case "SurroundSoundRearSetupFragment": {
                    final Device device = (Device) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.device_serializable_arg");
                    final String speakerName = intent.getStringExtra("com.solrovia.playfi.surround_sound.distance_string_arg");
                    final SpeakerType deviceType = (SpeakerType) intent.getSerializableExtra("com.solrovia.playfi.surround_sound.device_type_serializable_arg");
                    ((SpeakerSetupListFragment) fragment).setDevice(deviceType, device, speakerName);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is not installed with setIntent, so getIntent() keeps returning the
        // launch intent. Its extras are kept for onResume.
        AppLog.info("ModularUI", "MainMenuActivity - onNewIntent() Intent [" + intent + "]");

        // The transition is handled immediately, while the extras wait for onResume, where
        // checkExtras acts on them once.
        ApplicationSingleton.handleTransition(this, intent);
        pendingExtras = intent.getExtras();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 5001 from any started activity restarts the splash sequence. After the
        // expansion downloader returns it, expansionDownloadStarted is already true, so the chain
        // moves on instead of starting the download again.
        if (resultCode == 5001) {
            transitionToSplashScreen();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The error dialog state is written only when a dialog has been created. The startup
        // device flag is always written.
        if (errorDialog != null) {
            outState.putBoolean("com.solrovia.playfi.alert_dialog_app_error", errorDialog.isShowing());
            outState.putString("com.solrovia.playfi.alert_dialog_app_error_extra", errorDialogExtra);
        }
        outState.putBoolean("startup_found_devices", startupFoundDevices);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key reads as false, so the dialog is rebuilt only if it was showing and its
        // tag survived. For example, a saved true with a null extra shows nothing.
        final boolean showErrorDialog = savedInstanceState.getBoolean("com.solrovia.playfi.alert_dialog_app_error");
        errorDialogExtra = savedInstanceState.getString("com.solrovia.playfi.alert_dialog_app_error_extra");
        if (showErrorDialog && errorDialogExtra != null) {
            showErrorDialog(errorDialogExtra);
        }
        startupFoundDevices = savedInstanceState.getBoolean("startup_found_devices", false);
    }

    // This method prevents the app from searching under certain conditions
    @Override
    protected boolean isSearchSuppressed() {
        // Searching is suppressed whenever the application reports active keys.
        boolean bContainsControllerSearchBlockingActions = playFiApp.hasActiveKeys();
        AppLog.debug("ModularUI", "Switch - containsControllerSearchBlockingActions: " + bContainsControllerSearchBlockingActions);
        return bContainsControllerSearchBlockingActions;
    }

    @Override
    protected final void logFinish(String message) {
        AppLog.info("ModularUI", "MainMenuActivity - onFinish() Reason [" + message + "] this [" + this + "]");
    }

    /**
     * The base entry of every flow is tagged ModuleFragment. popBackStackTo and the
     * reset-to-main-menu extra both rely on that name.
     */
    private void showModuleFragment() {
        replaceFragment(new ModuleFragment(), "ModuleFragment");
    }

    private void showMusicServiceFragment() {
        replaceFragment(new MusicServicesFragment(), "MusicServiceFragment");
    }

    private void showSurroundSoundList(boolean updateEntry) {
        replaceFragment(RearChannelListFragment.newInstance(updateEntry), "SurroundSoundListFragment");
    }

    private void showSurroundSoundRename(RearInfo rearInfo) {
        replaceFragment(RearChannelRenameFragment.newInstance(rearInfo), "SurroundSoundRenameFragment");
    }

    private void showSurroundSoundSetup() {
        replaceFragment(new SurroundSpeakerOrReceiverFragment(), "SurroundSoundSetupFragment");
    }

    private void showSpeakerSetup() {
        replaceFragment(new SurroundSetupSpeakerCountFragment(), "SurroundSoundSpeakerSetupFragment");
    }

    private void showReceiverSetup() {
        replaceFragment(new WiredSpeakersWizardFragment(), "SurroundSoundReceiverSetupFragment");
    }

    /**
     * Shares its tag with showOneRearSetup, so passExtrasToFragment and pop-to-tag reach either
     * setup screen through one name.
     */
    private void showRearSetup() {
        replaceFragment(new RearTwoSpeakerSetupFragment(), "SurroundSoundRearSetupFragment");
    }

    private void showOneRearSetup(boolean receiverDevice, int rearDeviceCount) {
        replaceFragment(OneRearSetupFragment.newInstance(receiverDevice, rearDeviceCount), "SurroundSoundRearSetupFragment");
    }

    /**
     * One-rear setup uses the front and rear devices plus the receiver flag and rear count.
     * Two-rear setup uses front, left and right. Any other setup type throws
     * IllegalStateException, and a null type fails in the switch itself.
     */
    private void showSelectSpeaker(SpeakerType deviceType, SetupType setupType, Device front, Device left, Device right, Device rear, boolean receiverDevice, String name, int rearDeviceCount) {
        RearChannelSpeakerSelectionFragment fragment = null;
        switch (setupType) {
            case SETUP_TYPE_ONE_REAR:
                fragment = RearChannelSpeakerSelectionFragment.newRearInstance(deviceType, setupType, front, rear, receiverDevice, name, rearDeviceCount);
                break;
            case SETUP_TYPE_TWO_REAR:
                fragment = RearChannelSpeakerSelectionFragment.newInstance(deviceType, setupType, front, left, right, name);
                break;
        }
        if (fragment != null) {
            replaceFragment(fragment, "SurroundSoundSelectSpeakerFragment");
        } else {
            throw new IllegalStateException("Invalid Setup Type [" + setupType + "]");
        }
    }

    /**
     * The back-stack name is supplied by the caller rather than fixed, unlike the other show
     * methods.
     */
    private void showRearDistance(Device device, SpeakerType deviceType, SpeakerType leftRightDeviceType, SetupType setupType, String name, boolean preview, String tag) {
        replaceFragment(RearChannelDistanceFragment.newInstance(device, deviceType, leftRightDeviceType, setupType, name, preview), tag);
    }

    private void showLeftSpeakerCheck(Intent launchIntent, Device left) {
        replaceFragment(LeftRightCheckFragment.newInstance(launchIntent, left), "SurroundSoundCheckLeftSpeakerFragment");
    }

    private void showSwitchLeftRightSpeaker() {
        replaceFragment(new SurroundSwitchCablesFragment(), "SurroundSoundSwitchLeftRightSpeakerFragment");
    }

    /**
     * Same selection as showSelectSpeaker: one-rear progress takes front, rear and their
     * distances, while two-rear progress takes front, left, right and their distances. Other types
     * throw.
     */
    private void showSetupProgress(SetupType setupType, Device front, Device left, Device right, Device rear, String frontDistance, String leftDistance, String rightDistance, String rearDistance, boolean isReceiverDevice, int rearCount) {
        SurroundSetupFragment fragment = null;
        switch (setupType) {
            case SETUP_TYPE_ONE_REAR:
                fragment = OneRearSetupProgressFragment.newInstance(front, rear, frontDistance, rearDistance, isReceiverDevice, rearCount);
                break;
            case SETUP_TYPE_TWO_REAR:
                fragment = RearChannelProgressFragment.newInstance(front, left, right, frontDistance, leftDistance, rightDistance);
                break;
        }
        if (fragment != null) {
            replaceFragment(fragment, "SurroundSoundSetupProgressFragment");
        } else {
            throw new IllegalStateException("Invalid Setup Type [" + setupType + "]");
        }
    }

    private void showEditIntro(RearInfo setupInfo) {
        replaceFragment(RearChannelEditIntroFragment.newInstance(setupInfo), "SurroundSoundEditIntroFragment");
    }

    /**
     * Chooses the level editor from the stored setup type. SINGLE_REAR_SETUP gets the one-rear
     * list. TWO_REAR_SETUP and SINGLE_RECEIVER_TWO_REAR_SETUP share the two-rear list. Any other
     * type throws.
     */
    private void showEditLevel(RearInfo setupInfo) {
        RelativeVolumeFragment fragment = null;
        switch (setupInfo.getSetupType()) {
            case SINGLE_REAR_SETUP:
                fragment = RearChannelOneRearEditLevelListFragment.newInstance(setupInfo);
                break;
            case TWO_REAR_SETUP:
            case SINGLE_RECEIVER_TWO_REAR_SETUP:
                fragment = RearChannelTwoRearEditLevelListFragment.newInstance(setupInfo);
                break;
        }
        if (fragment != null) {
            replaceFragment(fragment, "SurroundSoundEditLevelFragment");
        } else {
            throw new IllegalStateException("Invalid Setup Type");
        }
    }

    /**
     * Uses the same three-way mapping as showEditLevel, but for the distance editors, and throws
     * on any other type.
     */
    private void showEditDistance(RearInfo setupInfo) {
        SpeakerDistanceFragment fragment = null;
        switch (setupInfo.getSetupType()) {
            case SINGLE_REAR_SETUP:
                fragment = RearChannelOneRearEditDistanceListFragment.newInstance(setupInfo);
                break;
            case TWO_REAR_SETUP:
            case SINGLE_RECEIVER_TWO_REAR_SETUP:
                fragment = RearChannelTwoRearEditDistanceListFragment.newInstance(setupInfo);
                break;
        }
        if (fragment != null) {
            replaceFragment(fragment, "SurroundSoundEditDistanceFragment");
        } else {
            throw new IllegalStateException("Invalid Setup Type");
        }
    }

    /**
     * SINGLE_REAR_SETUP goes to the one-rear delete screen, and both two-rear kinds go to the
     * two-rear screen. updateEntry is forwarded unchanged.
     */
    private void showSurroundSoundDelete(RearInfo info, boolean updateEntry) {
        BaseRearDeleteFragment fragment = null;
        switch (info.getSetupType()) {
            case SINGLE_REAR_SETUP:
                fragment = RearOneDeleteFragment.newInstance(info, updateEntry);
                break;
            case TWO_REAR_SETUP:
            case SINGLE_RECEIVER_TWO_REAR_SETUP:
                fragment = RearTwoDeleteFragment.newInstance(info, updateEntry);
                break;
        }
        replaceFragment(fragment, "SurroundSoundDeleteProgressFragment");
    }

    private void showUpdateAvailable() {
        // The current update type is set before the fragment is created. showUpdateDeviceSoftware
        // follows the same order.
        setCurrentUpdateType();
        replaceFragment(new UpdateAvailableFragment(), "UpdateAvailableFragment");
    }

    private void showUpdateDeviceSoftware() {
        setCurrentUpdateType();
        replaceFragment(new UpdateFragment(), "UpdatePlayFiDeviceSoftwareFragment");
    }

    private void showPlayFiGroups() {
        replaceFragment(new GroupsFragment(), "PlayFiGroupsFragment");
    }

    /**
     * The group arrives in the fragment's arguments under the same key the broadcast used. A null
     * group is stored as null.
     */
    private void showPlayFiGroupName(PlayFiGroup group) {
        RenameGroupFragment fragment = new RenameGroupFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.playfi.speaker.playfi_group_rename_serializable_arg", group);
        fragment.setArguments(args);
        replaceFragment(fragment, "PlayFiGroupNameFragment");
    }

    private void showPlayFiGroupSelectDevice(String name, PlayFiGroup group) {
        GroupSelectDeviceFragment fragment = new GroupSelectDeviceFragment();
        Bundle args = new Bundle();
        args.putString("com.solrovia.playfi.speaker.playfi_group_name_string_arg", name);
        args.putSerializable("com.solrovia.playfi.speaker.playfi_group_edit_serializable_arg", group);
        fragment.setArguments(args);
        replaceFragment(fragment, "PlayFiGroupSelectDeviceFragment");
    }

    private void launchSpotify(boolean launchGroups) {
        Bundle bundle = new Bundle();
        // The groups flag is forwarded to the started activity under the same key it arrived with.
        bundle.putBoolean("com.solrovia.playfi.spotify.extra.launch_spotify_groups_boolean", launchGroups);
        ActivityLauncher.startActivityWithTransition(this, SpotifyActivity.class, TransitionType.ZOOM_IN, bundle);
    }

    private void launchRenameFlow() {
        // A null device list does nothing. An empty list shows a toast. Exactly one device goes
        // straight to name selection with no return tag. Two or more open the device picker first.
        List<Device> devices = controller.getDevices(playFiApp.getActiveZone());
        if (devices != null) {
            if (devices.size() > 0) {
                if (devices.size() == 1) {
                    Device renameDevice = devices.get(0);
                    if (renameDevice != null) {
                        showRenameChooseName(renameDevice, null);
                    }
                } else {
                    showRenameSelectDevice();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.No_PlayFi_Devices, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // No devices, or a single device that is a SINGLE_DEVICE, cannot be set up as stereo.
    // Otherwise go to the stereo setup if a paired device exists, else to the device selection.
    private void launchStereoSetup() {
        // Trace for one device of kind SINGLE_DEVICE: the inner test passes, the size is not 0, so
        // the toast switches to the only-one-device text and the method returns. A single device
        // of another kind falls through to the pairing scan.
        List<Device> devices = controller.getDevices(playFiApp.getActiveZone());
        if (devices == null || devices.size() <= 1) {
            if (devices == null || devices.size() != 1 || devices.get(0).getKind() == Device.DeviceKind.SINGLE_DEVICE) {
                int stringId = R.string.No_PlayFi_Devices;
                if (devices != null && devices.size() != 0) {
                    stringId = R.string.Only_one_device_available;
                }
                Toast.makeText(getApplicationContext(), stringId, Toast.LENGTH_SHORT).show();
                return;
            }
            AppLog.verbose("ModularUI", "launchStereoSetupActivity() - Device in list was not a SINGLE_DEVICE");
        }
        boolean foundPaired = false;
        // The list is fetched again for the scan. Null entries are skipped, and the first
        // STEREO_PAIRED_DEVICES entry ends the loop.
        List<Device> list = controller.getDevices(playFiApp.getActiveZone());
        for (Device d : list) {
            if (d == null) {
                continue;
            }
            AppLog.debug("ModularUI", "MainMenuActivity - Device: " + d.getName() + ", device.getKind(): \"" + d.getKind() + "\"");

            if (d.getKind() == Device.DeviceKind.STEREO_PAIRED_DEVICES) {
                foundPaired = true;
                break;
            }
        }

        if (foundPaired) {
            showStereoSetup();
        } else {
            showStereoSelectDevice((Device) null);
        }
    }

    /**
     * When isSolroviaOverride() is true, settings never open from here, even on a driver launch
     * where settingsPending stays set.
     */
    private void openSettingsIfNeeded() {
        if (!ApplicationSingleton.isSolroviaOverride()) {
            showSettingsFragment();
        }
    }

    /**
     * Startup fragments carry a "startup." prefix. onBackPressed treats the EULA, Wi-Fi and search
     * entries as locked.
     */
    private void showEulaFragment() {
        replaceFragment(new EULAFragment(), "startup.EULAFragment");
    }

    private void showNagFragment() {
        replaceFragment(new NagFragment(), "startup.NagFragment");
    }

    private void showSearchFragment() {
        replaceFragment(new SearchFragment(), "startup.SearchFragment");
    }

    /**
     * Pops only when at least two entries exist and the top one is the search fragment. For
     * example, a stack of ModuleFragment and startup.SearchFragment drops to ModuleFragment, while
     * a stack whose top is anything else is left alone.
     */
    private void popSearchFragment() {
        final int count = fragmentManager.getBackStackEntryCount();
        if (count > 1) {
            if (fragmentManager.getBackStackEntryAt(count - 1).getName().equals("startup.SearchFragment")) {
                fragmentManager.popBackStackImmediate();
            }
        }
    }

    private void showWifiFragment() {
        replaceFragment(new WifiFragment(), "startup.WifiFragment");
    }

    /**
     * Only the two listed models have an address. Any other model leaves url null and opens
     * nothing.
     */
    private void openPartnerWebsite(SpeakerModel model) {
        String url = null;
        switch (model) {
            case POLK_OMNI:
                url = "http://www.brand-a.example/preferred";
                break;
            case DEFINITIVE:
                url = "http://www.brand-b.example/aficionado";
                break;
        }

        if (url != null) {
            ApplicationSingleton.openUri(this, Uri.parse(url));
        }
    }

    /**
     * A root activity class takes priority. The URL is used only when there is no class and the
     * URL is non-empty. Otherwise nothing opens.
     */
    private void launchMusicServiceActivity(MusicService service) {
        Class<?> activityClass = service.getRootActivityClass();
        String url = service.getUrl();
        if (activityClass != null) {
            AppLog.debug("ModularUI", "launchMusicServiceActivity - serviceRootActivityClass: " + activityClass);
            ActivityLauncher.startActivityWithDefaultBundle(this, activityClass, TransitionType.ZOOM_IN);
        } else if (StringUtils.isNotEmpty(url)) {
            ApplicationSingleton.openUri(this, Uri.parse(url));
        }
    }

    @Override
    protected void onZoneSelected(ZoneLayout zone) {
        super.onZoneSelected(zone);

        // Change the now playing
        playFiApp.launchNowPlaying(this, playerManager.getAudioContentSource(zone));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The toolbar home button goes through the same back logic as the hardware back key.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Only the top back-stack entry is examined. A fragment implementing Readiness can veto the
     * back press by reporting not ready, in which case nothing happens. With one entry or none,
     * the main-menu rules apply instead of a pop.
     */
    @Override
    public void onBackPressed() {
        boolean ready = true;

        final int count = fragmentManager.getBackStackEntryCount();

        if (count > 1) {
            final String name = fragmentManager.getBackStackEntryAt(count - 1).getName();
            final Fragment fragment = fragmentManager.findFragmentByTag(name);
            if (fragment instanceof Readiness) {
                ready = ((Readiness) fragment).isReady();
            }
            if (ready) {
                switch (name) {
                    case "UpdateAvailableFragment":
                    case "UpdatePlayFiDeviceSoftwareFragment":
                        // Leaving an update screen asks for confirmation instead of popping.
                        showStopUpdateDialog();
                        break;
                    case "SettingsFragment":
                        // Trace with settingsPending true: the driver is launched, the flag is
                        // cleared, and SettingsFragment is popped back to the screen below it.
                        if (settingsPending) {
                            ApplicationSingleton.getInstance().launchPlayFiDriver(this);
                        }
                        settingsPending = false;
                        fragmentManager.popBackStackImmediate();
                        break;
                    case "startup.EULAFragment":
                    case "startup.WifiFragment":
                    case "startup.SearchFragment":
                        // Lock the startup fragments
                        exitAppWithCleanup();
                        break;
                    default:
                        fragmentManager.popBackStackImmediate();
                }
            }
        } else {
            handleBackPressedOnMainMenu();
        }
    }

    @Override
    protected void onResume() {
        AppLog.info("ModularUI", "MainMenuActivity - onResume()");
        // resumed is set before the replay so the re-sent intents are handled rather than queued
        // again. LocalBroadcastManager delivers them later on the main thread, after this method
        // returns.
        super.onResume();

        resumed = true;

        for (Intent intent : pendingIntents) {
            AppLog.info("ModularUI", "MainMenuActivity - onResume() - Process pending intent [" + intent + "]");
            localBroadcastManager.sendBroadcast(intent);
        }
        // Cleared after the loop so replayed intents are not sent twice.
        pendingIntents.clear();

        // A flagged launch reruns initialization, drops the top entry and pushes a fresh
        // ModuleFragment.
        if (playFiApp.isLaunchFlagged()) {
            AppLog.verbose("ModularUI", "mApp.manuallyCleanedUpService() about to call onCreateMainMenu()");
            initializeApp();
            fragmentManager.popBackStackImmediate();
            showModuleFragment();
        }

        if (pendingExtras != null) {
            // Extras are handled after the replayed broadcasts are sent and after any launch
            // reinitialization.
            checkExtras(pendingExtras);
            pendingExtras = null;
        }

        // The flag is cleared before checking, so a second resume does not repeat the update
        // check.
        if (startupFoundDevices) {
            startupFoundDevices = false;
            checkForUpdatesAfterSearch();
        }
    }

    @Override
    protected void onPause() {
        AppLog.info("ModularUI", "MainMenuActivity - onPause()");
        super.onPause();

        resumed = false;
    }

    @Override
    public void onDestroy() {
        AppLog.info("ModularUI", "MainMenuActivity - onDestroy()");
        super.onDestroy();

        if (localBroadcastManager != null) {
            // Unregistering stops queued or replayed broadcasts from reaching a destroyed
            // activity.
            localBroadcastManager.unregisterReceiver(intentReceiver);
        }
        if (startupDeviceListener != null) {
            // Removing the listener here stops a later device event from running the update check
            // on a destroyed activity.
            controller.removeVolumeListener(startupDeviceListener);
            startupDeviceListener = null;
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // If we were killed and did not call cleanup, call cleanup now
        cleanupOnDestroy();
    }

    @Override
    protected void onZoneDialogShown(ZoneLayout zone) {
        AppLog.info("ModularUI", "onPlayFiStateChanged - " + zone);

        //Update the Main Menu, if we're on it!
        super.onZoneDialogShown(zone);

        // The main menu is refocused only if its fragment exists under the ModuleFragment tag and
        // a zone was given.
        ModuleFragment fragment = (ModuleFragment) fragmentManager.findFragmentByTag("ModuleFragment");
        if (fragment != null && zone != null) {
            AppLog.info("ModularUI", "onPlayFiStateChanged - " + zone + ", calling updateModuleState(zoneEnum)");
            fragment.focusZone(zone);
        }
    }

    @Override
    protected void navigateToFragment(String tag) {
        AppLog.info("ModularUI", "resetToFragment - " + tag);

        // Navigation goes through a local broadcast, so the pop happens in the receiver and waits
        // until the activity is resumed if it is currently paused.
        Intent popIntent = new Intent();
        popIntent.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
        popIntent.putExtra("com.solrovia.playfi.spotify.pop_tag_arg", tag);

        localBroadcastManager.sendBroadcast(popIntent);
    }

    private void showSettingsFragment() {
        replaceFragment(new SettingsFragment(), "SettingsFragment");
    }

    private void showAboutFragment() {
        replaceFragment(new AboutFragment(), "AboutFragment");
    }

    private void showTroubleshootingFragment() {
        replaceFragment(new TroubleshootingFragment(), "TroubleshootingFragment");
    }

    private void showLicensesFragment() {
        replaceFragment(new LicensesFragment(), "LicensesFragment");
    }

    private void showAdvancedSettingsFragment() {
        replaceFragment(new AdvancedSettingsFragment(), "AdvancedSettingsFragment");
    }

    private void showDspDelayFragment() {
        replaceFragment(new DspDelayFragment(), "DSPDelayFragment");
    }

    private void launchAlexa(boolean enteredFromSetup, ArrayList<Device> devices) {
        // A launch requires Wi-Fi and no zones still pairing. Without Wi-Fi the enable dialog
        // appears. While any zone is pairing, a wait toast appears and nothing starts.
        if (!controller.isWifiConnected()) {
            showEnableWifiDialog();
        } else if (controller.numberOfZonesAttemptingToPair() != 0) {
            Toast.makeText(getApplicationContext(), R.string.Please_Wait, Toast.LENGTH_SHORT).show();
        } else {
            AppLog.debug("ModularUI", "MainMenuActivity - proceedToAlexaActivity() - enteredFromSetup: " + enteredFromSetup);

            Bundle bundle = new Bundle();
            bundle.putBoolean("com.solrovia.playfi.alexa.ui.entered_from_playfi_setup", enteredFromSetup);
            bundle.putSerializable("com.solrovia.playfi.alexa.ui.playfi_setup_device_list", devices);
            ActivityLauncher.startActivityWithTransition(this, AlexaActivity.class, TransitionType.ZOOM_IN, bundle);
        }
    }

    private void launchAddDevice() {
        // Uses the same gate as launchAlexa before starting the power-on setup screen.
        if (!controller.isWifiConnected()) {
            showEnableWifiDialog();
        } else if (controller.numberOfZonesAttemptingToPair() != 0) {
            Toast.makeText(getApplicationContext(), R.string.Please_Wait, Toast.LENGTH_SHORT).show();
        } else {
            AppLog.debug("ModularUI", "MainMenuActivity - proceedToAddDeviceActivity() - PlayFiServiceConstants.BRAND_SETUP_PAGE_ENABLED: false");
            ActivityLauncher.startActivityWithDefaultBundle(this, SetupPowerOnActivity.class, TransitionType.ZOOM_IN);
        }
    }

    private void launchOneDeviceSetup() {
        // The single-device and multi-device setups check only Wi-Fi. They skip the pairing count
        // that launchAddDevice also checks.
        if (!controller.isWifiConnected()) {
            showEnableWifiDialog();
        } else {
            AppLog.debug("ModularUI", "MainMenuActivity - proceedToAddDeviceActivity()");
            ActivityLauncher.startActivityWithDefaultBundle(this, SetupOneDeviceDetectedActivity.class, TransitionType.ZOOM_IN);
        }
    }

    private void launchMultipleDevicesSetup() {
        if (!controller.isWifiConnected()) {
            showEnableWifiDialog();
        } else {
            AppLog.debug("ModularUI", "MainMenuActivity - proceedToAddDeviceActivity()");
            ActivityLauncher.startActivityWithDefaultBundle(this, SetupMultipleDevicesDetectedActivity.class, TransitionType.ZOOM_IN);
        }
    }

    private void checkForUpdates() {
        // If there's no network connection show the Enable WiFi dialog
        if (!controller.isWifiConnected()) {
            showEnableWifiDialog();
        } else {
            // Looks at devices in every zone, not just the active one. Any status other than
            // NO_UPDATE unwinds to the main menu and shows the update-available screen.
            List<Device> devices = controller.getDevices();
            if (devices == null || devices.size() < 1) {
                Toast.makeText(getApplicationContext(), R.string.No_PlayFi_Devices, Toast.LENGTH_SHORT).show();
            } else {
                // The update status is requested with a null device.
                final UpdateType updateType = updateManager.getUpdateStatusFor((Device) null);
                if (updateType != UpdateType.NO_UPDATE) {
                    popBackStackTo("ModuleFragment");
                    showUpdateAvailable();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.Software_Up_To_Date_Verbose, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void openEula() {
        ApplicationSingleton.getInstance();
        // The address is passed as a fixed string to the shared opener.
        ApplicationSingleton.openUri(this, Uri.parse("https://vendor.example/eula/brand-a.html"));
    }

    private void openFaq() {
        final Uri uri = Uri.parse("https://vendor.example/support/brand-a/faq_home.html");
        ApplicationSingleton.getInstance();
        ApplicationSingleton.openUri(this, uri);
    }


    private void notifyDeviceTakeover(Device device) {
        StereoEditFragment fragment = new StereoEditFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.playfi.speaker.ui.stereo.playfi_device_intent_extra", device);
        fragment.setArguments(args);

        replaceFragment(fragment, "StereoEditFragment");
    }

    private void showStereoName(Device pair, Device left, Device right, String tag) {
        StereoNameFragment fragment = new StereoNameFragment();

        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.playfi.speaker.ui.stereo.playfi_device_intent_extra", pair);
        args.putSerializable("com.solrovia.playfi.speaker.ui.stereo.stereo_name_left_device_intent_extra", left);
        args.putSerializable("com.solrovia.playfi.speaker.ui.stereo.stereo_name_right_device_intent_extra", right);
        args.putString("com.solrovia.playfi.speaker.ui.stereo.return_fragment_tag_intent_extra", tag);

        fragment.setArguments(args);

        replaceFragment(fragment, "StereoNameFragment");
    }

    private void showStereoSelectDevice(Device device) {
        final StereoSelectDeviceFragment fragment = new StereoSelectDeviceFragment();
        if(device != null){
            final Bundle args = new Bundle();
            args.putSerializable("com.solrovia.playfi.speaker.ui.stereo.playfi_device_intent_extra", device);
            fragment.setArguments(args);
        }

        replaceFragment(fragment, "StereoSelectDeviceFragment");
    }

    private void showStereoSetup() {
        replaceFragment(new StereoSetupFragment(), "StereoSetupFragment");
    }

    private void showRenameChooseName(Device device, String tag) {
        final RenameChooseNameFragment fragment = new RenameChooseNameFragment();

        final Bundle args = new Bundle();
        args.putSerializable("com.solrovia.playfi.speaker.ui.rename.playfi_device_intent_extra", device);
        args.putString("com.solrovia.playfi.speaker.ui.rename.return_fragment_tag_intent_extra", tag);
        fragment.setArguments(args);

        replaceFragment(fragment, "RenameChooseNameFragment");
    }

    private void showRenameCustomName(Device device, String tag) {
        final RenameCustomNameFragment fragment = new RenameCustomNameFragment();

        final Bundle args = new Bundle();
        args.putSerializable("com.solrovia.playfi.speaker.ui.rename.playfi_device_intent_extra", device);
        args.putString("com.solrovia.playfi.speaker.ui.rename.return_fragment_tag_intent_extra", tag);
        fragment.setArguments(args);

        replaceFragment(fragment, "RenameCustomNameFragment");
    }

    private void showRenameSelectDevice() {
        final RenameSelectDeviceFragment fragment = new RenameSelectDeviceFragment();

        replaceFragment(fragment, "RenameSelectDeviceFragment");
    }

    private void initializeApp() {
        // Initialization is marked done right away, so onResume reruns this method only when a
        // launch is flagged again later.
        playFiApp.init(getApplicationContext());
        playFiApp.setLaunchFlagged(false);
        b.a.a.a.c_2.a(this, new com.a.a.a_2());

        final SharedPreferences prefs = getSharedPreferences("com.polk.playfi.applicationpreferences", Context.MODE_PRIVATE);
        // The first-run flag is read and cleared in one call, so the block below runs at most once
        // per launch, even if this method runs again.
        final boolean appWasJustLaunched = playFiApp.checkAndClearFirstRun();

        // Check whether the app is debuggable
        boolean appIsDebuggable = false;
        PackageManager packageManager = getPackageManager();
        try {
            // Reads the debuggable flag of this package's ApplicationInfo. A failed lookup leaves
            // the value false.
            appIsDebuggable = 0 != (packageManager.getApplicationInfo(getPackageName(), 0).flags &= ApplicationInfo.FLAG_DEBUGGABLE);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // Debuggable builds enable debug and verbose logging. Any other build takes the release
        // logging branch.
        if (appIsDebuggable) {
            AppLog.setDebugEnabled(true);
            AppLog.setVerboseEnabled(true);
        } else {
            String buildType = "release";
            if (buildType.contentEquals("release")) {
                AppLog.setReleaseLogging(true, true);
            }
        }

        expansionDownloadStarted = false;
        boolean launchedFromDriver = false;
        Bundle extras = getIntent().getExtras();
        // Only the launch intent's extras are read here. Intents delivered later through
        // onNewIntent reach checkExtras instead.
        if (extras != null)
            launchedFromDriver = extras.getBoolean("android.intent.action.EXTRA_PLAYFI_LAUNCHED_FROM_DRIVER", false);

        // Only do this the first time we launch
        if (appWasJustLaunched) {
            if (initControllerSdk()) {
                AppLog.info("ModularUI", "CHECK: android.os.Build.MANUFACTURER: " + Build.MANUFACTURER + ", android.os.Build.MODEL:" + Build.MODEL);
                AppLog.info("ModularUI", "CHECK: PlayFiServiceConstants.PARTNER: " + DefaultModelHolder.defaultModel);
                AppLog.info("ModularUI", "CHECK: mControllerSdk.thisIsAnAmazonDevice(): " + controller.isAmazonDevice());

                // Make sure that the app was shut down cleanly. If it wasn't, clean up now and exit
                if (!prefs.getBoolean("appWasShutdownCleanly", true)) {
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putBoolean("appWasShutdownCleanly", true);
                    prefsEditor.apply();

                    exitAppWithCleanup();
                } else {
                    // Startup search defaults to on. The active zone is reset to ZONE_0 and the
                    // zone service records are cleared before the queue manager is initialized.
                    boolean search = prefs.getBoolean("SearchForNotSetupDevicesOnStartup", true);
                    playFiApp.setSearchOnStartup(search);

                    playFiApp.setActiveZone(ZoneLayout.ZONE_0);
                    playFiApp.clearZonesPlayingService();
                    QueueManager.getInstance().init(getApplicationContext());

                    if (launchedFromDriver) {
                        // A driver launch skips the splash chain and goes straight to settings,
                        // marking the entry as pending so back relaunches the driver.
                        settingsPending = true;
                        openSettingsIfNeeded();
                    } else if (!getIntent().getBooleanExtra("com.solrovia.playfi.ExitApplication", false)) {
                        // An exit request (the EULA declined) is left to checkExtras: no intro first.
                        transitionToSplashScreen();
                    }
                }
            }
        }
    }

    private void cleanupOnDestroy() {
        // If we are exiting we did that different way, do not worry about it.
        // If we were killed, manually cleanup all the service stuff.
        if (!isExiting() && isFinishing()) {
            AppLog.error("ModularUI", "MainMenuActivity - we were killed without calling completelyKillTheApp(), so manually cleaning!!! [" + this + "]");
            MediaSourceTypes.CloseBehavior closeBehavior = MediaSourceTypes.current;
            if (closeBehavior == MediaSourceTypes.CloseBehavior.CLOSE_ON_MAIN_MENU ||
                    closeBehavior == MediaSourceTypes.CloseBehavior.CLOSE_ALL) {
                manuallyCleanupApp();
            }
        }
    }

    // Quit if user presses back on Main Menu
    private void handleBackPressedOnMainMenu() {
        // No paired zones means nothing is left to control, so back on the main menu exits.
        // Otherwise the app goes to the home screen and keeps running.
        int numberOfPairedZones = controller.numberOfPairedZones();
        AppLog.verbose("ModularUI", "MainMenuActivity - onBackPressedMainMenu() - numberOfPairedZones: " + numberOfPairedZones);
        // If there are paired zones, send the user to the Home Screen. Otherwise, kill the app.
        if (numberOfPairedZones == 0) {
            exitAppWithCleanup();
        } else {
            goToHomeScreen();
        }
    }

    // Amazon devices on Lollipop or newer move the task back; others launch the home screen
    private void goToHomeScreen() {
        if (controller.isAmazonDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppLog.info("ModularUI", "MainMenuActivity - goToHomeScreen - Amazon Device - SDK_INT: " + Build.VERSION.SDK_INT);
            moveTaskToBack(true);
        } else {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            // The home intent is started from an activity as a new task, so it runs outside this
            // activity's task.
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    }

    /**
     * The app and the module, device and update singletons are reset before the base class exits.
     * Unlike manuallyCleanupApp, the player manager and controller are not reset here.
     */
    @Override
    public void exitAppWithCleanup() {
        AppLog.debug("ModularUI", "MainMenuActivity - completelyKillTheApp()");

        if (playFiApp != null) {
            // Only the app, the module registry and the device and update managers are reset here,
            // and then the base class exits.
            playFiApp.cleanup();
        }
        ModuleRegistry.getInstance().clearAll();
        DeviceManager.getInstance().reset();
        UpdateManager.getInstance().reset();
        super.exitAppWithCleanup();
    }

    @Override
    public void exitApplication() {
        // Send an intent to let the MusicServiceActivity shut down
        closeServiceActivity(null);

        goToHomeScreen();

        super.exitApplication();
    }

    private void manuallyCleanupApp() {
        AppLog.info("ModularUI", "MainMenuActivity - manuallyCleanupApp()");

        // Resets every singleton, including the player manager and the controller SDK, and clears
        // the module registry.
        if (playFiApp != null) {
            playFiApp.cleanup();
        }

        if (playerManager != null) {
            playerManager.reset();
        }

        if (controller != null) {
            controller.cleanupSDK();
        }

        if (sdkManager != null) {
            sdkManager.reset();
        }

        if (updateManager != null) {
            updateManager.reset();
        }

        ModuleRegistry.getInstance().clearAll();

        // Discards unprocessed extras so a later onResume does not act on them after cleanup.
        pendingExtras = null;
    }

    /**
     * Returns true unconditionally, so the first-launch block in initializeApp always continues
     * past SDK initialization.
     */
    private boolean initControllerSdk() {
        prepareSdkHook();

        // The final false is passed to the reinitialization along with this activity and the four
        // managers.
        playFiApp.reinitializeSDK3(controller, playerManager, updateManager, sdkManager, this, false);

        return true;
    }

    // Runs before the SDK is initialized; nothing to prepare here
    private void prepareSdkHook() {
    }

    private void transitionToSplashScreen() {
        boolean bIsUsingExpansionFile = getResources().getBoolean(R.bool.isPlayFiUsingExpansion);
        boolean bExpansionFileDelivered = playFiApp.isWifiSetupSuppressed();

        AppLog.debug("ModularUI", "MainMenuActivity - transitionToSplashScreenActivity - mbTransitionedToExpansionFileDownload:" + expansionDownloadStarted + ", bIsUsingExpansionFile: " + bIsUsingExpansionFile + ", bExpansionFileDelivered: " + bExpansionFileDelivered);

        // If we have not already started downloading the expansion here...
        if (bIsUsingExpansionFile && !bExpansionFileDelivered && !expansionDownloadStarted) {
            // Set the flag so we don't attempt this download again
            expansionDownloadStarted = true;

            // Started for a result so that the result code comes back to onActivityResult()
            Intent intent = new Intent(this, UpdateExpansionDownloaderActivity.class);
            startActivityForResult(intent, 0);
        } else {
            SharedPreferences appPrefs = getSharedPreferences("com.polk.playfi.applicationpreferences", Context.MODE_PRIVATE);

            Class<?> nextActivityClass = null;

            boolean appVersionChanged = hasAppVersionChanged(playFiApp);
            // The intro version is checked only when the app version changed. With an unchanged
            // app version, hasIntroVersionChanged is never called, so its stored code is not
            // rewritten, and the intro depends only on userIntroFinished.
            if (shouldShowIntro(appPrefs, appVersionChanged, appVersionChanged ? hasIntroVersionChanged(playFiApp) : false)) {
                nextActivityClass = IntroActivity.class;
                // userIntroFinished is cleared whenever the intro is chosen, so it shows again
                // until it is completed.
                playFiApp.putBooleanPref("userIntroFinished", false);

                // If executing Android 6.0 (Marshmallow) or greater, ask for the WRITE_SETTINGS permission a limited number of times
            } else if (ApplicationSingleton.isAndroid6Marshmallow()) {
                boolean canWriteSettings = Settings.System.canWrite(getApplicationContext());
                int numberOfTimesWeHaveAsked = playFiApp.getIntPref("com.solrovia.playfi.preference.ASK_WRITE_SETTINGS_COUNT", 0);

                boolean userHaveNotStop = playFiApp.checkAndClearWebServerStart();

                AppLog.debug("ModularUI", "MainMenuActivity - canWrite: " + canWriteSettings + ", numberOfTimesWeHaveAsked: " + numberOfTimesWeHaveAsked + ", askUsersForWriteSettingsPermission: " + userHaveNotStop);

                // Asks at most 10 times. For example, a stored count of 9 becomes 10 and shows the
                // permission screen once more, and a count of 10 is not asked. A granted
                // permission resets the count to 0.
                if (!canWriteSettings && userHaveNotStop && numberOfTimesWeHaveAsked < 10) {
                    playFiApp.putIntPref("com.solrovia.playfi.preference.ASK_WRITE_SETTINGS_COUNT", ++numberOfTimesWeHaveAsked);
                    nextActivityClass = PermissionsActivity.class;
                } else if (canWriteSettings) {
                    // Reset the number of times we asked once the permission is granted
                    playFiApp.putIntPref("com.solrovia.playfi.preference.ASK_WRITE_SETTINGS_COUNT", 0);
                }
            }

            // If we have found a Class to startup
            if (nextActivityClass != null) {
                // Launching the intro or permission activity stops the chain here. Otherwise the
                // startup steps start from the Wi-Fi check.
                ActivityLauncher.startActivityWithDefaultBundle(this, nextActivityClass, TransitionType.NO_ANIMATION);
            } else {
                navigateStartup(false, false, false, false);
            }
        }
    }

    /**
     * On an upgrade, the current version code is written back, so the next launch sees no change
     * and returns false.
     */
    private static boolean hasAppVersionChanged(ApplicationSingleton mApp) {
        boolean bAppVersionUpgraded = mApp.isAppVersionUpgraded();
        if (bAppVersionUpgraded) {
            mApp.putIntPref("com.solrovia.playfi.previous_app_version_code_key", 3003223);
        }
        return bAppVersionUpgraded;
    }

    /**
     * Works the same way for the intro version: the stored code is updated whenever an upgrade is
     * reported.
     */
    private static boolean hasIntroVersionChanged(ApplicationSingleton mApp) {
        boolean bIntroVersionUpgraded = mApp.isIntroVersionUpgraded();
        if (bIntroVersionUpgraded) {
            mApp.putIntPref("com.solrovia.playfi.previous_intro_version_code_key", 1);
        }
        return bIntroVersionUpgraded;
    }

    /**
     * The intro shows when it was never finished, or when both the app and the intro versions
     * changed. For example, an app upgrade alone with a finished intro shows nothing.
     */
    private static boolean shouldShowIntro(SharedPreferences appPrefs, boolean bAppVersionUpgraded, boolean bIntroVersionUpgraded) {
        // Show the Intro if the user hasn't seen it or both the App and the Intro were upgraded
        return !appPrefs.getBoolean("userIntroFinished", false) ||
                (bAppVersionUpgraded && bIntroVersionUpgraded);
    }

    /**
     * The flags mark steps already passed, checked in order: Wi-Fi, license, nag, devices. Each
     * step either shows its fragment and stops, to be resumed by that fragment's completion
     * broadcast, or recurses with its flag set. With Wi-Fi up, the license accepted and no nag
     * needed, one call recurses down to the device step.
     */
    private void navigateStartup(boolean wifiCheck, boolean eulaCheck, boolean nagCheck, boolean deviceCheck) {
        if (!wifiCheck) {
            if (!playFiApp.isWifiConnected()) {
                showWifiFragment();
            } else {
                navigateStartup(true, false, false, false);
            }
        } else if (!eulaCheck) {
            if (!playFiApp.getBooleanPref("userAlreadyAgreedToEULA", false)) {
                showEulaFragment();
            } else {
                navigateStartup(true, true, false, false);
            }
        } else if (!nagCheck) {
            // maybeShowNagFragment returns true only when it pushed the nag screen. In that case
            // the chain waits for nag_fragment_complete.
            if (!maybeShowNagFragment()) {
                navigateStartup(true, true, true, false);
            }
        } else if (!deviceCheck) {
            List<Device> devices = controller.getDevices();
            // Only show the search fragment if we do not already have a searchResult.
            if (devices == null || devices.size() == 0) {
                // The search screen appears only when no devices are known. The listener below is
                // registered either way.
                showSearchFragment();
            }
            // Any earlier startup listener is removed first, so repeated passes through this step
            // leave exactly one registered.
            if (startupDeviceListener != null) {
                controller.removeVolumeListener(startupDeviceListener);
            }
            startupDeviceListener = new ControllerListener2() {

                // handled stops a second event from acting again if it arrives before
                // removeVolumeListener takes effect.
                boolean handled = false;

                @Override
                public void onControllerEvent(ControllerEvent event, String description, ZoneLayout zone) {
                    switch (event) {
                        case FOUND_DEVICES:
                        case NETWORK_HAS_CHANGED:
                            List<Device> devices = controller.getDevices();
                            // handled stops a second event from acting again if it arrives before
                            // removeVolumeListener has taken effect.
                            if (!handled && devices != null && devices.size() > 0) {
                                handled = true;

                                controller.removeVolumeListener(this);
                                // While paused, the update check is deferred through
                                // startupFoundDevices to the next onResume. Otherwise it runs now,
                                // popping the search screen first.
                                if (!resumed) {
                                    AppLog.warn("ModularUI", "Device check at startup in background. Setting check for onResume()");
                                    startupFoundDevices = true;
                                } else {
                                    checkForUpdatesAfterSearch();
                                }
                            }
                            break;
                    }
                }
            };
            controller.addVolumeListener(startupDeviceListener);
        }
    }

    private void checkForUpdatesAfterSearch() {
        // The search screen is removed only if it is on top. The update-available screen is pushed
        // only when the status for a null device is not NO_UPDATE.
        popSearchFragment();
        final UpdateType updateType = UpdateManager.getInstance().getUpdateStatusFor((Device) null);
        if (updateType != UpdateType.NO_UPDATE) {
            showUpdateAvailable();
        }
    }

    private boolean maybeShowNagFragment() {
        boolean completed = false;
        final boolean nagComplete = playFiApp.getBooleanPref("com.solrovia.playfi.preference.NAG_SCREEN_DISPLAY_COMPLETE", false);
        // The nag screen applies only to the two listed default models and only until the
        // completion preference is set. For any other model, or a null model, the method returns
        // false.
        if (DefaultModelHolder.defaultModel != null && (DefaultModelHolder.defaultModel == SpeakerModel.DEFINITIVE || DefaultModelHolder.defaultModel == SpeakerModel.POLK_OMNI) &&
                !nagComplete) {
            completed = true;
            showNagFragment();
        }
        return completed;
    }

    @Override
    protected void checkExtras(Bundle extras) {
        super.checkExtras(extras);

        // Each recognized flag is read from the given extras and removed from getIntent(), so a
        // later check of the launch intent does not act on it again.
        boolean showInternetConnectionLost = extras.getBoolean("com.solrovia.playfi.ShowInternetConnectionLost", false);
        if (showInternetConnectionLost) {
            AppLog.info("ModularUI", "checkExtras - PlayFiApplicationConstants.SHOW_INTERNET_CONNECTION_LOST_STRING");
            getIntent().removeExtra("com.solrovia.playfi.ShowInternetConnectionLost");
        }

        boolean showErrorMessage = extras.getBoolean("com.solrovia.playfi.ShowErrorMessage", false);
        if (showErrorMessage) {
            AppLog.info("ModularUI", "checkExtras - PlayFiApplicationConstants.SHOW_ERROR_MESSAGE_STRING");
            getIntent().removeExtra("com.solrovia.playfi.ShowErrorMessage");
        }

        boolean exitApplication = extras.getBoolean("com.solrovia.playfi.ExitApplication");
        if (exitApplication) {
            AppLog.info("ModularUI", "checkExtras - PlayFiApplicationConstants.EXIT_APPLICATION_STRING");
            getIntent().removeExtra("com.solrovia.playfi.ExitApplication");
        }

        boolean updateAvailable = extras.getBoolean("com.solrovia.playfi.UpdateAvailable");
        if (updateAvailable) {
            AppLog.info("ModularUI", "checkExtras - PlayFiApplicationConstants.UPDATE_AVAILABLE_STRING");
            getIntent().removeExtra("com.solrovia.playfi.UpdateAvailable");
        }

        boolean startUpdate = extras.getBoolean("com.solrovia.playfi.StartUpdate");
        if (startUpdate) {
            AppLog.info("ModularUI", "checkExtras - PlayFiApplicationConstants.START_UPDATE_STRING");
            getIntent().removeExtra("com.solrovia.playfi.StartUpdate");
        }

        boolean resetToMainMenu = extras.getBoolean("com.solrovia.playfi.ResetToMainMenu");
        if (resetToMainMenu) {
            AppLog.info("ModularUI", "checkExtras - PlayFiApplicationConstants.RESET_TO_MAIN_MENU_STRING");
            getIntent().removeExtra("com.solrovia.playfi.ResetToMainMenu");
        }

        // -666 marks the value as absent, since 0 could be a real result.
        int activityResultValue = extras.getInt("com.solrovia.playfi.ActivityResultValue", -666);
        if (activityResultValue != -666) {
            AppLog.info("ModularUI", "checkExtras - PlayFiApplicationConstants.ACTIVITY_RESULT_VALUE_STRING - " + activityResultValue);
            getIntent().removeExtra("com.solrovia.playfi.ActivityResultValue");
        }

        boolean appLaunchedFromDriver = extras.getBoolean("android.intent.action.EXTRA_PLAYFI_LAUNCHED_FROM_DRIVER", false);
        if (appLaunchedFromDriver) {
            AppLog.info("ModularUI", "checkExtras - PlayFiApplicationConstants.EXTRA_PLAYFI_LAUNCHED_FROM_DRIVER");
            getIntent().removeExtra("android.intent.action.EXTRA_PLAYFI_LAUNCHED_FROM_DRIVER");
        }

        // Only the first true flag in this order is acted on. For example, with both
        // UpdateAvailable and StartUpdate set, only the update-available screen opens, although
        // both keys were removed above.
        if (showInternetConnectionLost) {
            showInternetLostDialog();
        } else if (showErrorMessage) {
            ZoneLayout zone = playFiApp.getActiveZone();
            boolean isEthernet = controller.isEthernetZone(zone);
            showPowerTransitionDialog(isEthernet, zone);
        } else if (exitApplication) {
            exitAppWithCleanup();
        } else if (updateAvailable) {
            showUpdateAvailable();
        } else if (startUpdate) {
            showUpdateDeviceSoftware();
        } else if (resetToMainMenu) {
            navigateToFragment("ModuleFragment");
        } else if (activityResultValue != -666) {
            // 679 and 681 both restart the splash chain, 680 exits with cleanup, and any other
            // value is only logged.
            switch (activityResultValue) {
                case 679:
                    transitionToSplashScreen();
                    break;
                case 680:
                    exitAppWithCleanup();
                    break;
                case 681:
                    transitionToSplashScreen();
                    break;
            }
        } else if (appLaunchedFromDriver) {
            // The driver launch gets the same handling as in initializeApp: settings open with the
            // pending flag set.
            settingsPending = true;
            openSettingsIfNeeded();
        }
    }

    private void showErrorDialog(String tag) {
        // Only one error dialog exists at a time. Any earlier one is dismissed before a new one is
        // built.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);

        // Outside touches and cancel do not close the dialog. The key listener lets back dismiss
        // it and swallows the search key.
        dlgAlert.setCancelable(false);
        dlgAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean consumed = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SEARCH:
                        // Swallow the search key
                        consumed = true;
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        // Back button dismisses the dialog
                        consumed = true;
                        dialog.dismiss();
                        break;
                }
                return consumed;
            }
        });

        // Store this so we can get it if the Activity destroys
        errorDialogExtra = tag;

        // Use the dialog tag passed to this method to set the Icon Title, Message and Button text
        if (tag.equals("com.solrovia.playfi.error_dialog_service_in_use_by_other_zone")) {
            dlgAlert.setIcon(R.drawable.warning_icon_yellow);
            dlgAlert.setTitle(R.string.Service_Not_Available);
            dlgAlert.setMessage(R.string.This_music_service_is_being_used_in_another_zone);
            dlgAlert.setPositiveButton(android.R.string.ok, null);
        } else if (tag.equals("com.solrovia.playfi.error_dialog_wifi_lost")) {
            dlgAlert.setIcon(R.drawable.warning_icon_yellow);
            dlgAlert.setTitle(R.string.Communication_Lost);
            dlgAlert.setMessage(R.string.Communication_with_the_primary_PlayFi_device_was_lost);
            dlgAlert.setPositiveButton(android.R.string.ok, null);
        } else if (tag.equals("com.solrovia.playfi.error_dialog_internet_connection_lost")) {
            dlgAlert.setIcon(R.drawable.warning_icon_yellow);
            dlgAlert.setTitle(R.string.Network_Problems);
            dlgAlert.setMessage(R.string.No_Internet_Connection);
            dlgAlert.setPositiveButton(android.R.string.ok, null);
        }

        // Create the dialog from the builder
        errorDialog = dlgAlert.create();

        // Show the dialog and hold onto it for when we rotate
        errorDialog.show();
    }

    @Override
    public void showWifiLostDialog() {
        AppLog.error("ModularUI", "MainMenuActivity - showWifiLostDialog()");
        super.showWifiLostDialog();
    }

    @Override
    public void showInternetLostDialog() {
        // The local dialog is built first, and then the base class handling runs.
        showErrorDialog("com.solrovia.playfi.error_dialog_internet_connection_lost");
        super.showInternetLostDialog();
    }

    @Override
    public void showErrorDialog(ErrorType type, ZoneLayout zone) {
        // The base class handles the error first. The broadcast then makes the receiver show
        // ErrorDialogFragment, immediately if resumed, otherwise after onResume replays it.
        super.showErrorDialog(type, zone);
        broadcastPlayFiError(type, zone);
    }

    private void showPlayFiErrorFragment(ErrorType type, ZoneLayout zone) {
        // Shown as a dialog fragment under a fixed tag rather than through replaceFragment, so it
        // adds no back-stack entry. It cannot be cancelled.
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        final Bundle args = new Bundle();
        args.putSerializable("com.solrovia.playfi.extra.playfi_error_enum", type);
        args.putSerializable("com.solrovia.playfi.extra.playfi_zone_enum", zone);
        fragment.setArguments(args);

        fragment.setCancelable(false);
        fragment.show(fragmentManager, "PlayFiErrorDialogFragment");
    }

    // Broadcast the error so the receiver shows the error dialog fragment
    private void broadcastPlayFiError(ErrorType type, ZoneLayout zone) {
        // The extras use the same keys the receiver reads back in its playfi_error_dialog_fragment
        // case.
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.solrovia.playfi.speaker.playfi_error_dialog_fragment");

        errorIntent.putExtra("com.solrovia.playfi.extra.playfi_error_enum", type);
        errorIntent.putExtra("com.solrovia.playfi.extra.playfi_zone_enum", zone);

        localBroadcastManager.sendBroadcast(errorIntent);
    }
}
