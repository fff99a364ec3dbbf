package com.solrovia.playfi.speaker;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.SortOrder;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiGroup;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.ArtworkListener;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.speaker.ui.groups.loader.GroupSaveLoader;
import com.polk.playfi.R;
import com.transitionseverywhere.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Module for a single zone. It listens to controller, artwork and player events for that zone.
 */
class ZoneModule extends AbsModule implements ControllerListener2, ArtworkListener, EventListener {

    /**
     * Enumeration of the three possible view modes for a zone module.
     */
    private enum ViewMode {
        SPEAKERS,
        ADD_REMOVE,
        SWITCH
    }

    /**
     * Search-related states for this module.
     */
    private enum SearchState {
        SEARCHING_FOR_DEVICES,
        RECONNECT,
        WIFI_IS_OFF,
        CONNECT_TO_WIFI,
        START_SEARCHING
    }

    /**
     * Kinds of zone; the current one is read through getZoneType().
     */
    enum ZoneType {
        DEFAULT_ZONE,
        CRITICAL_LISTENING_ZONE
    }

    private static final Map<SpeakerIconResolver.IconRule, Boolean> defaultRuleValues =
            new HashMap<SpeakerIconResolver.IconRule, Boolean>();
    private static final Map<SpeakerIconResolver.IconRule, Boolean> overrideRuleValues =
            new HashMap<SpeakerIconResolver.IconRule, Boolean>();
    private static final Map<SpeakerIconResolver.IconRule, Boolean> attemptingToPairBySpeaker =
            new HashMap<SpeakerIconResolver.IconRule, Boolean>();
    /**
     * Entries are stored lowercased, so a lookup must lowercase the model name before calling
     * contains().
     */
    private static final Set<String> lowerCaseModelNames = new HashSet<String>();

    static {
        // Starts from the resolver's default rules and forces the AUX receiver rule on. Every
        // other rule keeps its default value.
        attemptingToPairBySpeaker.putAll(SpeakerIconResolver.defaultRules);
        attemptingToPairBySpeaker.put(SpeakerIconResolver.IconRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, true);

        // Fourteen rules are enabled here. The name-based, stereo, stereo-missing-speaker and
        // default rules stay off.
        defaultRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, true);
        defaultRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, true);
        defaultRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_MCU_UPDATE_RULE, true);
        defaultRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, true);
        defaultRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, true);
        defaultRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_SPOTIFY_RULE, true);
        defaultRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_BLUETOOTH_RULE, true);
        defaultRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_PAIRED_RULE, true);
        defaultRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_LINKED_RULE, true);
        defaultRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_LINE_IN_RULE, true);
        defaultRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_REAR_CHANNEL_RULE, true);
        defaultRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_TV_MULTIROOM_RULE, true);
        defaultRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_IN_UPDATE_RULE, true);
        defaultRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, true);
        defaultRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_NAME_BASED_RULE, false);
        defaultRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_STEREO_RULE, false);
        defaultRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, false);
        defaultRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_DEFAULT_RULE, false);

        // Every rule is off in this map, including the ones enabled in defaultRuleValues.
        overrideRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, false);
        overrideRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, false);
        overrideRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_MCU_UPDATE_RULE, false);
        overrideRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, false);
        overrideRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, false);
        overrideRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_SPOTIFY_RULE, false);
        overrideRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_BLUETOOTH_RULE, false);
        overrideRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_PAIRED_RULE, false);
        overrideRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_LINKED_RULE, false);
        overrideRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_LINE_IN_RULE, false);
        overrideRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_REAR_CHANNEL_RULE, false);
        overrideRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_TV_MULTIROOM_RULE, false);
        overrideRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_IN_UPDATE_RULE, false);
        overrideRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);
        overrideRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_NAME_BASED_RULE, false);
        overrideRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_STEREO_RULE, false);
        overrideRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, false);
        overrideRuleValues.put(SpeakerIconResolver.IconRule.LIST_ITEM_DEFAULT_RULE, false);
    }

    static {
        lowerCaseModelNames.add("DECKARD2".toLowerCase());
        lowerCaseModelNames.add("Bishop2".toLowerCase());
        lowerCaseModelNames.add("PR5_OAWL_DECKARD".toLowerCase());
        lowerCaseModelNames.add("PS5_OAWL".toLowerCase());
        lowerCaseModelNames.add("PS5_SIMPLE".toLowerCase());
        lowerCaseModelNames.add("Caprica2L_OAWL".toLowerCase());
        lowerCaseModelNames.add("Caprica2L".toLowerCase());
        lowerCaseModelNames.add("Irona".toLowerCase());
        lowerCaseModelNames.add("Irona_DECKARD".toLowerCase());
        lowerCaseModelNames.add("PR5_OAWL".toLowerCase());
        lowerCaseModelNames.add("Caprica2XL_OAWL".toLowerCase());
        lowerCaseModelNames.add("SU_PK_001".toLowerCase());
        lowerCaseModelNames.add("SU_PK_101".toLowerCase());
        lowerCaseModelNames.add("SU_PK_021".toLowerCase());
        lowerCaseModelNames.add("SU_PK_121".toLowerCase());
        lowerCaseModelNames.add("SU_PK_022".toLowerCase());
        lowerCaseModelNames.add("SU_PK_023".toLowerCase());
        lowerCaseModelNames.add("SU_PK_031".toLowerCase());
        lowerCaseModelNames.add("SU_PK_131".toLowerCase());
        lowerCaseModelNames.add("SU_PK_032".toLowerCase());
        lowerCaseModelNames.add("SU_PK_132".toLowerCase());
        lowerCaseModelNames.add("SU_DT_001".toLowerCase());
        lowerCaseModelNames.add("SU_DT_002".toLowerCase());
        lowerCaseModelNames.add("SU_DT_102".toLowerCase());
        lowerCaseModelNames.add("SU_DT_011".toLowerCase());
        lowerCaseModelNames.add("SU_DT_021".toLowerCase());
        lowerCaseModelNames.add("SU_DT_022".toLowerCase());
        lowerCaseModelNames.add("SU_DT_031".toLowerCase());
        lowerCaseModelNames.add("SU_DT_032".toLowerCase());
        lowerCaseModelNames.add("SU_DT_131".toLowerCase());
        lowerCaseModelNames.add("SU_DT_132".toLowerCase());
        lowerCaseModelNames.add("NWA221".toLowerCase());
        lowerCaseModelNames.add("NWB220".toLowerCase());
        lowerCaseModelNames.add("NWL248_BR".toLowerCase());
        lowerCaseModelNames.add("SB218".toLowerCase());
        lowerCaseModelNames.add("NWT219".toLowerCase());
        lowerCaseModelNames.add("MCINTOSH1".toLowerCase());
        lowerCaseModelNames.add("MCINTOSH3".toLowerCase());
        lowerCaseModelNames.add("PARADIGM1".toLowerCase());
        lowerCaseModelNames.add("PARADIGM2".toLowerCase());
        lowerCaseModelNames.add("PARADIGM3".toLowerCase());
        lowerCaseModelNames.add("PARADIGM4".toLowerCase());
        lowerCaseModelNames.add("PARADIGM5".toLowerCase());
        lowerCaseModelNames.add("PARADIGM6".toLowerCase());
        lowerCaseModelNames.add("PARADIGM7".toLowerCase());
        lowerCaseModelNames.add("PARADIGM8_BR".toLowerCase());
        lowerCaseModelNames.add("ACE1".toLowerCase());
        lowerCaseModelNames.add("vp5us_no3rdparty".toLowerCase());
        lowerCaseModelNames.add("V5US".toLowerCase());
        lowerCaseModelNames.add("VP5US".toLowerCase());
    }

    private ProgressBar progressBar2;
    private View headerView;
    private View buttonHolder;
    private Button actionButton;
    private Button addRemoveButton;
    private Button doneButton;
    private TextView headerTextView;
    private SpeakerListAdapter speakerListAdapter;
    private int selectedPosition;
    private boolean groupLoaderRunning;
    private String newGroupName;
    private PlayFiGroup editingGroup;

    private AlertDialog connectDialog;

    private AlertDialog closeDialog;

    private AlertDialog defaultDeviceNameDialog;

    private AlertDialog deviceInfoDialog;

    private EditText groupNameEditText;
    private boolean switchInProgress;

    private long lastActionTime;

    private AlertDialog saveGroupDialog;
    private AlertDialog deleteGroupDialog;
    private AlertDialog renameDialog;
    private AlertDialog updateDialog;
    private AlertDialog unpairDialog;
    private AlertDialog stereoDialog;
    private AlertDialog errorDialog;
    private AlertDialog confirmDialog;

    private boolean awaitingTrackStart;
    private boolean reconnecting;

    private Device pendingDevice;
    private PlayFiGroup pendingGroup;

    private ArrayList<Device> pendingDevices;

    private boolean mbAnimationIsRunning = false;
    private boolean listRefreshPending;
    private boolean groupsChanged;

    private boolean isActive;

    private TextView statusText;

    private final int headerBackgroundColorRes = R.color.modular_header_background_color;

    private final int dividerColorRes = R.color.modular_divider_color;

    private SpeakerTintUtils.BackgroundStyle backgroundStyle = SpeakerTintUtils.BackgroundStyle.AUTOMATIC;

    private final Activity activity;
    protected final PlayFiController zoneController;
    protected final PlayerManager playerController;
    private final UpdateManager updateChecker;

    /**
     * The zone for the current instance of the module.
     */
    private final SpeakerEnums.ZoneLayout zone;

    private SpeakerIconResolver deviceTextFormatter;

    private final ArrayList<Device> connectedDevices;

    private final ArrayList<PlayFiGroup> connectedGroups;

    /**
     * Controller state changes queued for replay in onResume().
     */
    private final ArrayList<Pair<ControllerEvent, String>> pendingEvents;

    private final ArrayList<ControllerEvent> listeners;

    private final Transition.TransitionListener transitionListener;

    private final LoaderManager.LoaderCallbacks<Integer> groupLoaderCallbacks;

    private final LoaderManager.LoaderCallbacks<Bundle> switchLoaderCallbacks;

    /**
     * Six colors are listed in order, so valid indexes run from 0 to 5.
     */
    private final ArrayList<Integer> iconColorRes; //R.color.modular_icon_color_0 - R.color.modular_icon_color_5

    ZoneModule(Activity activity, ViewGroup group, SpeakerEnums.ZoneLayout zone, ZoneModuleListener listener) {
        super(activity, group, listener);
        com.solrovia.playfi.AppLog.logState("StateChanged", "ZoneModule contructor " + this);
        this.activity = activity;
        zoneController = PlayFiController.getInstance();
        playerController = PlayerManager.getInstance();
        updateChecker = UpdateManager.getInstance();
        this.zone = zone;
        deviceTextFormatter = new SpeakerIconResolver(context);
        connectedDevices = new ArrayList<Device>();
        connectedGroups = new ArrayList<PlayFiGroup>();
        pendingEvents = new ArrayList<Pair<ControllerEvent, String>>();
        listeners = new ArrayList<ControllerEvent>();
        // The flag is true only between the start of a transition and its end or cancel. Only a
        // normal end calls onAnimationFinished(); a cancel just clears the flag.
        transitionListener = new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
                com.solrovia.playfi.AppLog.logDebug(getModuleName(), "transitionFadeChangeBounds - onTransitionStart");
                mbAnimationIsRunning = true;
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                com.solrovia.playfi.AppLog.logDebug(getModuleName(), "transitionFadeChangeBounds - onTransitionEnd");
                mbAnimationIsRunning = false;
                onAnimationFinished();
            }

            @Override
            public void onTransitionCancel(Transition transition) {
                com.solrovia.playfi.AppLog.logDebug(getModuleName(), "transitionFadeChangeBounds - onTransitionCancel");
                mbAnimationIsRunning = false;
            }

            @Override
            public void onTransitionPause(Transition transition) {}

            @Override
            public void onTransitionResume(Transition transition) {}
        };
        groupLoaderCallbacks = new LoaderManager.LoaderCallbacks<Integer>() {
            @Override
            public Loader<Integer> onCreateLoader(int id, Bundle args) {
                com.solrovia.playfi.AppLog.logDebug(getModuleName(), "GroupLoader - onCreateLoader called");
                // The name and the group being edited are captured when the loader is created.
                // Later changes to these fields do not reach a running save.
                String groupName = newGroupName;
                ArrayList<Device> devices = (ArrayList<Device>) PlayFiController.getInstance()
                        .getDevices(ZoneModule.this.zone, SortOrder.CONNECTED_TO_ZONE);
                // A null device list from the controller is passed on as an empty list.
                ArrayList<Device> deviceList = devices == null ? new ArrayList<Device>() : devices;
                PlayFiGroup group = editingGroup;
                return new GroupSaveLoader(ZoneModule.this.activity, groupName, deviceList, group);
            }

            @Override
            public void onLoadFinished(Loader<Integer> loader, Integer result) {
                com.solrovia.playfi.AppLog.logDebug(getModuleName(), "GroupLoader - onLoadFinished called");
                int resultCode;
                // A null result is treated as code 1, which lands in the final "no devices"
                // branch. Code 0 means saved and code 2 means the group limit was reached.
                if (result != null) {
                    resultCode = result;
                } else {
                    resultCode = 1;
                }
                // The loader id is this zone's index plus 3001; zone index 0 gives 3001. It is
                // destroyed here so a later save creates a new loader.
                moduleHost.getLoaderManager().destroyLoader(moduleManager.getZoneIndex(ZoneModule.this.zone) + 3001);
                groupLoaderRunning = false;
                if (resultCode == 0) {
                    // A null or empty name becomes "" so the format call and the name match below
                    // always get a string.
                    if (TextUtils.isEmpty(newGroupName)) {
                        newGroupName = "";
                    }
                    String message = String.format(ZoneModule.this.activity.getString(R.string.Group_has_been_saved),
                            newGroupName);
                    Toast.makeText(ZoneModule.this.activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    List<PlayFiGroup> groups = zoneController.getGroups();
                    if (groups != null) {
                        // Select the newly saved group once it shows up in the controller's group list.
                        for (PlayFiGroup savedGroup : groups) {
                            // The first group whose name matches the saved name exactly, case
                            // included, is selected. If none matches, only the toast is shown.
                            if (savedGroup != null && newGroupName.contentEquals(savedGroup.getName())) {
                                expandCollapseState.selectGroup(savedGroup, getModuleName());
                                onDestroy();
                                return;
                            }
                        }
                    }
                } else if (resultCode == 2) {
                    Toast.makeText(ZoneModule.this.activity.getApplicationContext(), R.string.Groups_Maximum_Verbose,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ZoneModule.this.activity.getApplicationContext(), R.string.No_PlayFi_Devices,
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onLoaderReset(Loader<Integer> loader) {
                com.solrovia.playfi.AppLog.logDebug(getModuleName(), "GroupLoader - onLoaderReset called");
            }
        };
        switchLoaderCallbacks = new LoaderManager.LoaderCallbacks<Bundle>() {
            @Override
            public Loader<Bundle> onCreateLoader(int id, Bundle args) {
                com.solrovia.playfi.AppLog.logDebug(getModuleName(), "SwitchLoader - onCreateLoader called");
                // args is read without a null check, so this loader must be started with a bundle
                // holding these two keys. Either value may be null.
                PlayFiGroup group = (PlayFiGroup) args.getSerializable("switch_playfi_group");
                Device device = (Device) args.getSerializable("switch_playfi_device");
                return new SwitchPairingLoader(ZoneModule.this.activity, getModuleName(),
                        prepareListHeightAnimation(), device, group);
            }

            @Override
            public void onLoadFinished(Loader<Bundle> loader, Bundle result) {
                Device device = null;
                boolean tryToPair;
                PlayFiGroup group;
                // A null result means no pairing is attempted, so it falls through to the unpair
                // branch below.
                if (result != null) {
                    tryToPair = result.getBoolean("switch_pair_boolean", false);
                    group = (PlayFiGroup) result.getSerializable("switch_playfi_group");
                    device = (Device) result.getSerializable("switch_playfi_device");
                } else {
                    group = null;
                    tryToPair = false;
                }
                com.solrovia.playfi.AppLog.logDebug(getModuleName(),
                        "SwitchLoader - onLoadFinished called - tryToPair: " + tryToPair + ", group: " + group
                        + ", device: " + device);
                // The loader id is this zone's index plus 3002; zone index 0 gives 3002.
                moduleHost.getLoaderManager().destroyLoader(moduleManager.getZoneIndex(ZoneModule.this.zone) + 3002);
                // A group takes precedence over a device. If neither came back, nothing is paired
                // and only the flag reset and module notification below run.
                if (tryToPair) {
                    if (group != null) {
                        pairToGroup(group, true);
                    } else if (device != null) {
                        pairToDevice(device);
                    }
                } else {
                    boolean otherZonePaired = false;
                    // Scans zone indexes 0 to 3 and sets the flag if any zone other than this one
                    // is paired. It decides below whether device search has to be restarted.
                    for (int index = 0; index < 4; index++) {
                        SpeakerEnums.ZoneLayout otherZone = moduleManager.getZone(index);
                        if (otherZone != prepareListHeightAnimation() && zoneController.isPaired(otherZone)) {
                            otherZonePaired = true;
                        }
                    }
                    // The count is read before this zone is reset and unpaired, so it reflects the
                    // state before the unpair.
                    int deviceCount = zoneController.numberOfConnectedDevices(ZoneModule.this.zone);
                    moduleManager.resetZone(ZoneModule.this.zone);
                    moduleHost.onZoneUnpaired(ZoneModule.this.zone);
                    zoneController.resetZone(ZoneModule.this.zone);
                    // Search restarts only when no devices are connected and no other zone is
                    // still paired. For example, with 0 devices and every other zone unpaired,
                    // searching starts again.
                    if (deviceCount == 0 && !otherZonePaired) {
                        com.solrovia.playfi.AppLog.logDebug(getModuleName(),
                                "SwitchPairingTask() - startSearchingForPlayFiDevices()");
                        zoneController.startSearchingForPlayFiDevices();
                    }
                    onDestroy();
                }
                // Cleared on both the pair and the unpair path, so a later switch can start
                // whatever the outcome.
                switchInProgress = false;
                moduleManager.notifyModuleChanged(getModuleName());
            }

            @Override
            public void onLoaderReset(Loader<Bundle> loader) {
                com.solrovia.playfi.AppLog.logDebug(getModuleName(), "SwitchLoader - onLoaderReset called");
            }
        };
        iconColorRes = new ArrayList<Integer>();
        iconColorRes.add(Integer.valueOf(R.color.modular_icon_color_0));
        iconColorRes.add(Integer.valueOf(R.color.modular_icon_color_1));
        iconColorRes.add(Integer.valueOf(R.color.modular_icon_color_2));
        iconColorRes.add(Integer.valueOf(R.color.modular_icon_color_3));
        iconColorRes.add(Integer.valueOf(R.color.modular_icon_color_4));
        iconColorRes.add(Integer.valueOf(R.color.modular_icon_color_5));
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_ZoneModule;
    }

    @Override
    public String getModuleName() {
        // The zone is part of the name, and the name is the key for zone type, group selection and
        // module-change notices. Changing its format changes those keys.
        return "ZoneModule - " + zone;
    }

    /**
     * Returns the zone this module was built for. The switch loader and the other-zone check
     * compare against this value.
     */
    SpeakerEnums.ZoneLayout prepareListHeightAnimation() {
        return zone;
    }

    /**
     * The zone type is looked up by module name, so each zone keeps its own type.
     */
    ZoneType getZoneType() {
        return expandCollapseState.getZoneType(getModuleName());
    }

    @Override
    public ViewGroup createModule2() {
        com.solrovia.playfi.AppLog.logState("StateChanged", "ZoneModule createModule " + this);
        com.solrovia.playfi.AppLog.logInfo(getModuleName(), "createModule() called");

        ViewGroup moduleView = super.createModule2();

        LayoutInflater inflater = LayoutInflater.from(context);

        View customEmptyView = inflater.inflate(R.layout.generic_emptyview_progressbar_textview, getEmptyViewContainer(), false);
        statusText = (TextView) customEmptyView.findViewById(R.id.text);
        progressBar2 = (ProgressBar) customEmptyView.findViewById(R.id.progress);

        // Runs after statusText and progressBar2 are taken from the empty view and before that
        // view is installed.
        updateSearchState();
        setEmptyView(customEmptyView);

        headerView = inflater.inflate(R.layout.modular_speaker_option_switch_edit, getFirstCustomContainer(), false);
        headerTextView = (TextView) headerView.findViewById(R.id.text);
        buttonHolder = headerView.findViewById(R.id.button_holder);
        actionButton = (Button) headerView.findViewById(R.id.switch_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchButtonClicked2();
            }
        });
        addRemoveButton = (Button) headerView.findViewById(R.id.add_remove_button);
        addRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEditButtonClicked2();
            }
        });
        doneButton = (Button) headerView.findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDoneButtonClicked2();
            }
        });
        addFirstCustomView(headerView);

        // The controller listener is added each time the module view is created.
        zoneController.addVolumeListener(this);

        return moduleView;
    }

    @Override
    public void onResume() {
        com.solrovia.playfi.AppLog.logInfo(getModuleName(), "resumeModule() called");

        // Set before the replay below runs.
        isActive = true;

        // Queued controller events are replayed in the order they arrived. Discovery, network and
        // signal-strength events are dropped because they are not handled here.
        for (Pair<ControllerEvent, String> eventPair : pendingEvents) {
            ControllerEvent changedEvent = eventPair.first;
            switch (changedEvent) {
                case FOUND_DEVICES:
                case NETWORK_HAS_CHANGED:
                case RSSI_HAS_CHANGED:
                    com.solrovia.playfi.AppLog.logDebug(getModuleName(), "resumeModule() - ignore state: " + changedEvent);
                    continue;

                case RECONNECT_STARTED:
                case STATE_UNPAIRED:
                    // Forgive these state changes while we still show ourselves as paired.
                    boolean weArePaired = isSourceSwitchEnabled();
                    com.solrovia.playfi.AppLog.logInfo(getModuleName(), "resumeModule() - state: " + changedEvent + ", weArePaired: " + weArePaired);
                    if (weArePaired) {
                        com.solrovia.playfi.AppLog.logInfo(getModuleName(), "resumeModule() - ignoring unpair or reconnect message since reconnected and paired state");
                        continue;
                    }
                    break;

                default:
                    break;
            }

            com.solrovia.playfi.AppLog.logDebug(getModuleName(), "resumeModule() - stateChangedSwitch - " + changedEvent + ", " + eventPair.second);
            handleControllerState(changedEvent, eventPair.second);
        }
        // The queue is cleared only after the loop, so each entry is handled exactly once and none
        // carries over to the next resume.
        pendingEvents.clear();
        listeners.clear();

        // Player and update listeners are registered for this zone on every resume.
        playerController.addListener(this, zone);
        playerController.addUpdateListener(this, zone);

        onDestroy();

        updateMusicServiceSelectionView2();

        updateAlbumArt();

        checkViewsCreated();

        resetNowPlaying();
    }
}
