/*
 * Runs one zone card of the speaker screen. onDestroy() chooses a module mode (launch list, select
 * music, speaker control, add/remove edit, switch) from the controller's pairing state and the
 * mode stored in expandCollapseState, and the mode setters rebuild the header and the device and
 * group rows. Taps flow from onListItemClick and the header buttons into handleConnecting,
 * handleConnectingGroup, handleSwitch and visitSwitchPlayFiSpeakers, which check eligibility, may
 * stop at an update dialog, and then pair, link or start the switch loader. State is shared
 * through expandCollapseState keyed by getModuleName() and through the pending device, group and
 * device-list fields, which saveState and restoreState carry across re-creation. Controller events
 * that arrive while the module is paused are queued and replayed in onResume().
 */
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
import com.solrovia.playfi.speaker.ui.group.loader.GroupUpdateLoader;
import com.polk.playfi.R;
import com.transitionseverywhere.Transition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.player.PlaybackListener;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.speaker.modularlist.SpeakerItem;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageButton;
import com.solrovia.playfi.sdk.controller.MediaItem;
import java.util.Iterator;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.KeyEvent;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.SourceType;
import com.solrovia.playfi.speaker.musicservice.MusicService;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.solrovia.playfi.widget.TooltipHelper;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import java.util.concurrent.atomic.AtomicBoolean;
import android.os.Build;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import com.google.common.base.Preconditions;
import com.solrovia.playfi.speaker.module.ButtonConfig;
import com.solrovia.playfi.speaker.module.ModuleSource;
import com.solrovia.playfi.speaker.modularlist.ListItemType;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.inputmethod.InputMethodManager;
import com.solrovia.playfi.sdk.controller.DeviceInfo2;
import android.graphics.Rect;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.widget.BaseDataLoader;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.TooltipListenerAdapter;
import it.sephiroth.android.library.tooltip.Tooltip;
import org.apache.commons.lang3.StringUtils;

/**
 * The class implements three listener interfaces, so this one instance is registered as the
 * controller's volume listener in createModule and as a player listener in onResume,
 * restartPlayQueue and the STATE_PAIRED handler. onPause removes the addListener and
 * addUpdateListener registrations, and onModuleVisibility removes the volume listener.
 */
class ZoneModule extends AbsModule implements ControllerListener2, ArtworkListener, EventListener {

    /**
     * Enumeration of the three possible view modes for a zone module.
     */
    private enum ViewMode {
        SPEAKERS,
        /**
         * Used by setConnectedEditMode: the button holder is hidden and the done button reads
         * Done.
         */
        ADD_REMOVE,
        /**
         * Used by setSwitchDeviceMode: the done button is relabelled Cancel and still returns to
         * speaker control when tapped.
         */
        SWITCH
    }

    /**
     * setSearchState maps each value to a status string for the empty view and to whether its
     * spinner shows. updateSearchState chooses between WIFI_IS_OFF, CONNECT_TO_WIFI and
     * SEARCHING_FOR_DEVICES, and handleControllerState sets RECONNECT when a reconnect starts.
     */
    private enum SearchState {
        SEARCHING_FOR_DEVICES,
        RECONNECT,
        WIFI_IS_OFF,
        CONNECT_TO_WIFI,
        START_SEARCHING
    }

    /**
     * Read through getZoneType() from expandCollapseState. CRITICAL_LISTENING_ZONE makes item
     * clicks filter devices, makes pairing use SourceType.CRITICAL_LISTENING, makes STATE_PAIRED
     * request HIGH audio quality, blocks add/remove, and empties the group list.
     */
    enum ZoneType {
        DEFAULT_ZONE,
        CRITICAL_LISTENING_ZONE
    }

    /**
     * Maps each icon rule to a flag and is passed as the first rule map to
     * deviceTextFormatter.getIcon when buildListItems draws the small member icons inside a
     * group's summary line.
     */
    private static final Map<SpeakerIconResolver.IconRule, Boolean> defaultRuleValues =
            new HashMap<SpeakerIconResolver.IconRule, Boolean>();
    /**
     * Holds the same eighteen rules as defaultRuleValues, each mapped to false, and is passed as
     * the second rule map for the group member icons.
     */
    private static final Map<SpeakerIconResolver.IconRule, Boolean> overrideRuleValues =
            new HashMap<SpeakerIconResolver.IconRule, Boolean>();
    /**
     * A copy of SpeakerIconResolver.defaultRules with the AUX receiver rule forced to true. It is
     * the second rule map for the standalone device rows in buildListItems.
     */
    private static final Map<SpeakerIconResolver.IconRule, Boolean> attemptingToPairBySpeaker =
            new HashMap<SpeakerIconResolver.IconRule, Boolean>();
    /**
     * Product ids compared without regard to case: each entry is lowered once here, and
     * device.getProductId() is lowered at each lookup. In a critical listening zone, a device that
     * lacks CRITICAL_LISTENING source support is still accepted when its product id is in this
     * set.
     */
    private static final Set<String> lowerCaseModelNames = new HashSet<String>();

    static {
        // putAll must come before the put below, otherwise the copied default would overwrite the
        // forced receiver rule.
        attemptingToPairBySpeaker.putAll(SpeakerIconResolver.defaultRules);
        attemptingToPairBySpeaker.put(SpeakerIconResolver.IconRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, true);

        // Filled once when the class loads, and shared by every ZoneModule instance because the
        // maps are static.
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
        // Both the entries here and the lookups use the no-argument toLowerCase(), so both sides
        // are lowered by the same rules.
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

    /**
     * Spinner inside the empty-view layout inflated in createModule. setSearchState shows it only
     * for the searching and reconnect states.
     */
    private ProgressBar progressBar2;
    /**
     * Header row inflated from modular_speaker_option_switch_edit. applyViewMode shows or hides it
     * and the buttons inside it.
     */
    private View headerView;
    /**
     * Container of the switch and add/remove buttons. It is visible only in the SPEAKERS view
     * mode.
     */
    private View buttonHolder;
    private Button actionButton;
    private Button addRemoveButton;
    private Button doneButton;
    private TextView headerTextView;
    private int selectedPosition;

    private AlertDialog connectDialog;

    /**
     * One field holds three different dialogs: the close-zone confirmation, the
     * add/remove-disabled notice and the overwrite-group confirmation. The first two dismiss
     * whatever the field held before they replace it, while the overwrite dialog just replaces the
     * reference.
     */
    private AlertDialog closeDialog;

    private AlertDialog defaultDeviceNameDialog;

    private AlertDialog deviceInfoDialog;

    private EditText groupNameEditText;
    /**
     * True from startSwitchLoader until the switch loader's onLoadFinished. While it is set,
     * checkViewsCreated does not rebuild the volume lists in the three connected modes.
     */
    private boolean switchInProgress;

    /**
     * Wall-clock time in milliseconds of the last refresh done for FOUND_DEVICES.
     * handleFoundDevices uses it to limit refreshes to one per 3000 ms while devices are known.
     */
    private long lastActionTime;

    private AlertDialog saveGroupDialog;
    private AlertDialog deleteGroupDialog;
    private AlertDialog renameDialog;
    private AlertDialog updateDialog;
    private AlertDialog unpairDialog;
    private AlertDialog stereoDialog;
    private AlertDialog errorDialog;
    private AlertDialog confirmDialog;

    /**
     * Set on the main thread after a successful restartPlayQueue. The next PLAY_STARTED clears it
     * and schedules onDestroy() one second later instead of changing the layout straight away.
     */
    private boolean awaitingTrackStart;
    /**
     * Set by RECONNECT_STARTED and cleared by STATE_PAIRED and COMMUNICATION_LOST. While it is
     * set, the close button only shows a please-wait toast.
     */
    private boolean reconnecting;

    /**
     * The device that the running connect, switch, update dialog or info dialog concerns.
     * saveState writes it so restoreState can reopen the matching dialog for the same device.
     */
    private Device pendingDevice;
    /**
     * The group being connected or switched to. Each single-device flow sets it to null, so
     * restoreState reopens a group dialog only when a group flow was running.
     */
    private PlayFiGroup pendingGroup;

    /**
     * Group members that still have to be linked after the chosen member pairs. pairWithGroup
     * fills it, STATE_PAIRED links each entry, and LINK_ATTEMPT_COMPLETE removes matched entries
     * until the list is empty, then sets it to null and calls onDestroy().
     */
    private ArrayList<Device> pendingDevices;

    /**
     * While true, checkViewsCreated skips its list rebuild, so the rows are not replaced under a
     * running transition.
     */
    private boolean mbAnimationIsRunning = false;
    private boolean listRefreshPending;
    private boolean groupsChanged;

    /**
     * True between onResume and onPause. Controller events for this zone that arrive while it is
     * false are queued, except STATE_PAIRED, which is handled at once.
     */
    private boolean isActive;

    private TextView statusText;

    private final int headerBackgroundColorRes = R.color.modular_header_background_color;

    private final int dividerColorRes = R.color.modular_divider_color;

    private SpeakerTintUtils.BackgroundStyle backgroundStyle = SpeakerTintUtils.BackgroundStyle.AUTOMATIC;

    private final Activity activity;
    /**
     * Process-wide singletons fetched once in the constructor and used for every controller,
     * player and update query.
     */
    protected final PlayFiController zoneController;
    protected final PlayerManager playerController;
    private final UpdateManager updateChecker;

    /**
     * The zone for the current instance of the module.
     */
    private final SpeakerEnums.ZoneLayout zone;

    /**
     * Resolves device icons and status text. Its getIcon fills AtomicBoolean and StringBuilder
     * out-parameters that the list builders read right after the call.
     */
    private SpeakerIconResolver deviceTextFormatter;

    /**
     * Snapshot of the zone's devices refilled by loadConnectedDevices. The list is also the lock
     * for its own reads and writes in the builders.
     */
    private ArrayList<Device> connectedDevices;

    /**
     * Snapshot of saved groups refilled by loadConnectedGroups, locked in the same way as
     * connectedDevices.
     */
    private final ArrayList<PlayFiGroup> connectedGroups;

    /**
     * Controller state changes queued for replay in onResume().
     */
    private final ArrayList<Pair<ControllerEvent, String>> pendingEvents;

    /**
     * Event types already queued in pendingEvents. Only the first event of each type is kept, with
     * its device address, until onResume clears both lists.
     */
    private final ArrayList<ControllerEvent> listeners;

    /**
     * Passed to every animateLayoutChange call in this class, so the running-animation flag and
     * the refresh after a transition are handled in one place.
     */
    private final Transition.TransitionListener transitionListener;

    /**
     * Callbacks for the group save loader, created under id zoneIndex + 3001 by startGroupLoader.
     */
    private final LoaderManager.LoaderCallbacks<Integer> groupLoaderCallbacks;

    /**
     * Callbacks for the switch loader, created under id zoneIndex + 3002 by startSwitchLoader and
     * re-attached from saveState.
     */
    private final LoaderManager.LoaderCallbacks<Bundle> switchLoaderCallbacks;

    private final ArrayList<Integer> iconColorRes; //R.color.modular_icon_color_0 - R.color.modular_icon_color_5

    /**
     * Only stores collaborators and builds the callback objects. Views are created later in
     * createModule, and the listeners below reach view-backed methods such as checkViewsCreated,
     * so they depend on createModule having run.
     */
    ZoneModule(Activity activity, ViewGroup group, SpeakerEnums.ZoneLayout zone, ModuleView listener) {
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
        // normal end calls refreshOnSwitchModeCheck(); a cancel just clears the flag.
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
                refreshOnSwitchModeCheck();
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
                // groupName and currentGroup are read when the loader is created. The create
                // dialog clears currentGroup and the overwrite dialog leaves it set to the chosen
                // group, so both must be set before startGroupLoader runs.
                String groupName = ZoneModule.this.groupName;
                ArrayList<Device> devices = (ArrayList<Device>) PlayFiController.getInstance()
                        .getDevices(ZoneModule.this.zone, SortOrder.CONNECTED_TO_ZONE);
                // A null device list becomes an empty one, so the loader always receives a list.
                ArrayList<Device> deviceList = devices == null ? new ArrayList<Device>() : devices;
                PlayFiGroup group = currentGroup;
                return new GroupUpdateLoader(ZoneModule.this.activity, groupName, deviceList, group);
            }

            @Override
            public void onLoadFinished(Loader<Integer> loader, Integer result) {
                com.solrovia.playfi.AppLog.logDebug(getModuleName(), "GroupLoader - onLoadFinished called");
                int resultCode;
                // A null result is treated as code 1, which ends in the no-devices toast below.
                if (result != null) {
                    resultCode = result;
                } else {
                    resultCode = 1;
                }
                // The loader is destroyed so the next save creates a fresh loader under the same
                // id instead of getting this cached result. Clearing the flag lets the create and
                // overwrite dialogs start a save again.
                callback.getLoaderManager().destroyLoader(appSettings.getZoneIndex(ZoneModule.this.zone) + 3001);
                groupLoaderInitialized = false;
                // Result codes: 0 shows the saved toast and selects the group, 2 shows the
                // maximum-groups toast, and any other value shows the no-devices toast.
                if (resultCode == 0) {
                    // An empty or null name is replaced by an empty string before it is formatted
                    // into the toast and compared with contentEquals below.
                    if (TextUtils.isEmpty(groupName)) {
                        groupName = "";
                    }
                    String message = String.format(ZoneModule.this.activity.getString(R.string.Group_has_been_saved),
                            groupName);
                    Toast.makeText(ZoneModule.this.activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    List<PlayFiGroup> groups = zoneController.getGroups();
                    if (groups != null) {
                        // Select the newly saved group once it shows up in the controller's group list.
                        for (PlayFiGroup savedGroup : groups) {
                            // Matching is by exact name. The first match becomes the module's
                            // selected group and onDestroy() re-derives the mode; when no group
                            // matches, only the toast is shown.
                            if (savedGroup != null && groupName.contentEquals(savedGroup.getName())) {
                                expandCollapseState.setStatus(savedGroup, getModuleName());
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
                // startSwitchLoader puts both keys into the arguments, with exactly one of them
                // non-null.
                PlayFiGroup group = (PlayFiGroup) args.getSerializable("switch_playfi_group");
                Device device = (Device) args.getSerializable("switch_playfi_device");
                // prepareListHeightAnimation() returns this module's zone, so the loader polls the
                // zone being switched.
                return new SwitchPairLoader(ZoneModule.this.activity, getModuleName(),
                        prepareListHeightAnimation(), device, group);
            }

            @Override
            public void onLoadFinished(Loader<Bundle> loader, Bundle result) {
                Device device = null;
                boolean tryToPair;
                PlayFiGroup group;
                // A null result gives no target and tryToPair false, so the zone is reset below.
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
                callback.getLoaderManager().destroyLoader(appSettings.getZoneIndex(ZoneModule.this.zone) + 3002);
                // tryToPair is true only when the loader saw the command thread finish within its
                // polling window. The group is preferred over the device, and pairWithGroup is
                // told to skip members that cannot play the current media.
                if (tryToPair) {
                    if (group != null) {
                        pairWithGroup(group, true);
                    } else if (device != null) {
                        pairWithDevice(device);
                    }
                } else {
                    // Without a switch, the zone's service record is dropped and the zone is
                    // reset. A device search restarts only when this zone had no connected devices
                    // and none of the zone indices 0 to 3 other than this zone is paired.
                    boolean otherZonePaired = false;
                    for (int index = 0; index < 4; index++) {
                        SpeakerEnums.ZoneLayout otherZone = appSettings.getZoneByIndex(index);
                        if (otherZone != prepareListHeightAnimation() && zoneController.isPaired(otherZone)) {
                            otherZonePaired = true;
                        }
                    }
                    // Counted before resetZone below.
                    int deviceCount = zoneController.numberOfConnectedDevices(ZoneModule.this.zone);
                    appSettings.removeZonePlayingService(ZoneModule.this.zone);
                    callback.setOnScrollListener(ZoneModule.this.zone);
                    zoneController.resetZone(ZoneModule.this.zone);
                    if (deviceCount == 0 && !otherZonePaired) {
                        com.solrovia.playfi.AppLog.logDebug(getModuleName(),
                                "SwitchPairingTask() - startSearchingForPlayFiDevices()");
                        zoneController.startSearchingForPlayFiDevices();
                    }
                    // onDestroy() then re-derives the mode, which falls back to the launch list
                    // when the zone is neither paired nor pairing.
                    onDestroy();
                }
                // Cleared on both the pair and the unpair path, with the active key set when the
                // loader started, so a later switch, the settings and the search can start
                // whatever the outcome.
                switchInProgress = false;
                // Cleared on both paths and paired with addActiveKey in startSwitchLoader.
                // stopZone restarts device search only when no module holds an active key.
                appSettings.removeActiveKey(getModuleName());
                callback.showWarning(getModuleName());
            }

            @Override
            public void onLoaderReset(Loader<Bundle> loader) {
                com.solrovia.playfi.AppLog.logDebug(getModuleName(), "SwitchLoader - onLoaderReset called");
            }
        };
        // Six color resources, cycled by createGroupIcon using the icon number modulo the list
        // size.
        iconColorRes = new ArrayList<Integer>();
        iconColorRes.add(Integer.valueOf(R.color.modular_icon_color_0));
        iconColorRes.add(Integer.valueOf(R.color.modular_icon_color_1));
        iconColorRes.add(Integer.valueOf(R.color.modular_icon_color_2));
        iconColorRes.add(Integer.valueOf(R.color.modular_icon_color_3));
        iconColorRes.add(Integer.valueOf(R.color.modular_icon_color_4));
        iconColorRes.add(Integer.valueOf(R.color.modular_icon_color_5));
    }

    @Override
    protected int getLayoutId() {
        return R.style.Theme_ZoneModule;
    }

    /**
     * The zone is part of the name, so every expandCollapseState entry, appSettings active key and
     * callback keyed by this name is kept per zone.
     */
    @Override
    public String getModuleName() {
        return "ZoneModule - " + zone;
    }

    /**
     * Returns the zone field unchanged. The code calls it wherever it needs this module's zone.
     */
    SpeakerEnums.ZoneLayout prepareListHeightAnimation() {
        return zone;
    }

    /**
     * Read from expandCollapseState instead of a field, so a setZone call in
     * onCriticalListeningButtonClicked takes effect on the next read.
     */
    ZoneType getZoneType() {
        return expandCollapseState.getZone(getModuleName());
    }

    @Override
    public ViewGroup createModule() {
        com.solrovia.playfi.AppLog.logState("StateChanged", "ZoneModule createModule " + this);
        com.solrovia.playfi.AppLog.logInfo(getModuleName(), "createModule() called");

        // super.createModule() runs first, and the views below are inflated into containers
        // obtained from the base class.
        ViewGroup moduleView = super.createModule();

        LayoutInflater inflater = LayoutInflater.from(context);

        View customEmptyView = inflater.inflate(R.layout.generic_emptyview_progressbar_textview, getEmptyViewContainer(), false);
        statusText = (TextView) customEmptyView.findViewById(R.id.text);
        progressBar2 = (ProgressBar) customEmptyView.findViewById(R.id.progress);

        // updateSearchState writes into statusText and progressBar2, so it has to come after their
        // lookup above.
        updateSearchState();
        setEmptyView(customEmptyView);

        // The header holds three buttons: switch opens SWITCH_DEVICE mode, add/remove opens edit
        // mode, and done returns to speaker control.
        headerView = inflater.inflate(R.layout.modular_speaker_option_switch_edit, getFirstCustomContainer(), false);
        headerTextView = (TextView) headerView.findViewById(R.id.text);
        buttonHolder = headerView.findViewById(R.id.button_holder);
        actionButton = (Button) headerView.findViewById(R.id.switch_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchButtonClicked();
            }
        });
        addRemoveButton = (Button) headerView.findViewById(R.id.add_remove_button);
        addRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEditButtonClicked();
            }
        });
        doneButton = (Button) headerView.findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDoneButtonClicked();
            }
        });
        addFirstCustomView(headerView);

        // Added here and removed in onModuleVisibility, unlike the player listeners, which follow
        // onResume and onPause.
        zoneController.addVolumeListener(this);

        return moduleView;
    }

    @Override
    public void onResume() {
        com.solrovia.playfi.AppLog.logInfo(getModuleName(), "resumeModule() called");

        // Set before the replay, so controller events that arrive during it are handled directly
        // instead of being added to the queue being iterated.
        isActive = true;

        for (Pair<ControllerEvent, String> eventPair : pendingEvents) {
            ControllerEvent changedEvent = eventPair.first;
            switch (changedEvent) {
                // Found-device, network and signal events are dropped because checkViewsCreated
                // and onDestroy() below rebuild everything from the current state anyway.
                case FOUND_DEVICES:
                case NETWORK_HAS_CHANGED:
                case RSSI_HAS_CHANGED:
                    com.solrovia.playfi.AppLog.logDebug(getModuleName(), "resumeModule() - ignore state: " + changedEvent);
                    continue;

                case RECONNECT_STARTED:
                case STATE_UNPAIRED:
                    // Forgive these state changes while we still show ourselves as paired.
                    boolean weArePaired = zoneController.isPaired(zone);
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
            // Remaining events go through the same handler that live events use, in the order they
            // were queued.
            handleControllerState(changedEvent, eventPair.second);
        }
        // Both lists are cleared together so the de-duplication list stays in step with the queue.
        pendingEvents.clear();
        listeners.clear();

        // Player listeners are added only after the replay and removed in onPause, so playback
        // events reach this module only while it is active.
        playerController.addListener(this, zone);
        playerController.addUpdateListener(this, zone);

        // onDestroy() re-derives the module mode from the current pairing state, after which the
        // service selection, now-playing art and list are refreshed.
        onDestroy();

        updateMusicServiceSelectionView();

        updateNowPlaying();

        checkViewsCreated();

        resetNowPlaying();
    }
  private SpeakerIconResolver iconResolver;
  private PlayFiGroup currentGroup;
  private boolean switchLoaderInitialized;
  private boolean groupLoaderInitialized;
  private boolean switchWasPlayingOrPaused;
  private boolean editModeEnabled;
  private int pairingCounter;
  private PairingCounterTask pairingCounterTask;
  private AlertDialog primarySpeakerDialog;
  private AlertDialog maxDeviceDialog;
  private AlertDialog criticalLimitDialog;
  private AlertDialog groupWarningDialog;
  private AlertDialog saveAsGroupDialog;
  private AlertDialog createNewGroupDialog;
  private AlertDialog overwriteGroupDialog;
  private EditText groupNameInput;
  private AlertDialog speakerUpdateDialog;
  private AlertDialog mcuUpdateDialog;

  @Override
  public void saveState(Bundle bundle) {
    AppLog.info(getModuleName(), "saveModuleState() called");
    // Every key below ends with the zone, so several zone modules can save into one bundle without
    // clashing.
    super.saveState(bundle);

    bundle.putInt("pairing_counter" + zone, pairingCounter);

    bundle.putBoolean("group_loader_initialized" + zone, groupLoaderInitialized);
    // If a group save is running, the loader is attached again with this module's callbacks.
    // initLoader on an id that already has a loader keeps that loader.
    if (groupLoaderInitialized) {
      startGroupLoader();
    }

    bundle.putBoolean("switch_loader_initialized" + zone, switchLoaderInitialized);
    // Same for a running switch: initLoader with null arguments only re-attaches the callbacks
    // when the loader already exists under this id.
    if (switchLoaderInitialized) {
      callback.getLoaderManager().initLoader(
          appSettings.getZoneIndex(zone) + 3002,
          null, switchLoaderCallbacks);
    }

    // Only whether a timeout task exists is saved. restoreState restores pairingCounter first and
    // then starts a new task, so the timeout continues from the saved count; e.g. saved at 10, the
    // new task runs about 15 more seconds.
    if (pairingCounterTask != null) {
      bundle.putBoolean("pairing_counter_task" + zone, true);
    } else {
      bundle.putBoolean("pairing_counter_task" + zone, false);
    }

    // Each dialog flag is written only when its dialog was created. restoreState reads a missing
    // key as false, Bundle's default.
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
      String currentName = null;
      if (groupNameInput != null) {
        currentName = groupNameInput.getText().toString();
      }
      bundle.putString("create_new_group_dialog_current_name" + zone, currentName);
    }
    if (overwriteGroupDialog != null) {
      bundle.putBoolean("overwrite_group_dialog_showing" + zone,
          overwriteGroupDialog.isShowing());
      // currentGroup is saved with the overwrite flag, so the dialog can reopen for the same
      // group.
      bundle.putSerializable("overwrite_group_dialog_showing_current_group" + zone,
          currentGroup);
    }
    // The pending targets are saved on every call, including when they are null.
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
        .debug(getModuleName(), "saveModuleState - mSwipeLayout.getOpenStatus(): " + isNowPlayingExpanded());
    // Whether the now-playing panel is expanded. restoreState applies it again through
    // setNowPlayingVisibility.
    bundle.putBoolean("service_selector_open" + zone, isNowPlayingExpanded());
  }

  @Override
  public void restoreState(Bundle bundle) {
    AppLog.info(getModuleName(), "restoreModuleState() called");
    super.restoreState(bundle);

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
    // A missing key gives null, so currentGroup is set only when the overwrite dialog had been
    // created before the save.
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
      showAddRemoveDisabledDialog();
    } else if (defaultDeviceNameDialogShowing) {
      showDefaultDeviceNameDialog();
    } else if (groupWarningDialogShowing) {
      showGroupConfirmDialog();
    } else if (saveAsGroupDialogShowing) {
      showSaveAsGroupDialog();
    } else if (createNewGroupDialogShowing) {
      showCreateNewGroupDialog(createNewDialogCurrentName);
    } else if (overwriteGroupDialogShowing && currentGroup != null) {
      showOverwriteGroupDialog(currentGroup);
    } else if (speakerUpdateDialogShowing) {
      // The update dialogs reopen for the pending group when there is one, else for the pending
      // device. The saved switchWasPlayingOrPaused value is passed as the switching flag.
      boolean wasPlaying = switchWasPlayingOrPaused;
      if (pendingGroup != null) {
        showGroupUpdateDialog(pendingGroup, wasPlaying);
      } else if (pendingDevice != null) {
        showUpdateDialog(pendingDevice, wasPlaying);
      }
    } else if (mcuUpdateDialogShowing) {
      boolean wasPlaying = switchWasPlayingOrPaused;
      if (pendingGroup != null) {
        showGroupDialog(pendingGroup, wasPlaying);
      } else if (pendingDevice != null) {
        showDeviceDialog(pendingDevice, wasPlaying);
      }
    }

    // Restored before startPairingTimeout, which does not reset the counter, so the new task
    // resumes from this value.
    pairingCounter = bundle.getInt("pairing_counter" + zone, 0);

    if (bundle.getBoolean("pairing_counter_task" + zone)) {
      startPairingTimeout();
    }

    boolean bServiceSelectorIsOpen = bundle.getBoolean("service_selector_open" + zone);
    AppLog.debug(getModuleName(), "restoreModuleState - bServiceSelectorIsOpen: " + bServiceSelectorIsOpen);
    setNowPlayingVisibility(bServiceSelectorIsOpen, true);
  }

  @Override
  public void onPause() {
    // Only marks the module inactive and removes the player listeners. The volume listener,
    // dialogs and pairing timeout stay until onModuleVisibility.
    AppLog.info(getModuleName(), "pauseModule() called");
    // disable listening to events
    isActive = false;
    playerController.removeListener(this, zone);
    playerController.removeUpdateListener(this, zone);
  }

  @Override
  public void onModuleVisibility(boolean isFinishing) {
    AppLog.info(getModuleName(), "destroyModule() called");
    // disable listening to events
    zoneController.removeVolumeListener(this);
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
    // Cancelling the timeout task makes its loop break after the current one-second sleep, when it
    // checks isCancelled().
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
   * Pairing state is queried for zone, but pairing attempts are queried for prepareListHeightAnimation().
   */
  @Override
  public void onDestroy() {
    AppLog.info(getModuleName(), "updateModuleState() called");
    // Pairing state is read for the zone field and the pairing attempt for
    // prepareListHeightAnimation(), which returns the same zone.
    boolean bWeArePaired = zoneController.isPaired(zone);
    boolean bAttemptingToPair = zoneController
        .isAttemptingToPair(prepareListHeightAnimation());
    AppLog.debug(getModuleName(),
        "updateModuleState() - bWeArePaired: " + bWeArePaired + ", bAttemptingToPair: "
            + bAttemptingToPair + ", mbSwitchLoaderInitialized is "
            + switchLoaderInitialized);
    // Connected mode
    if (bWeArePaired) {
      // Select-music mode becomes speaker control once the zone is linked or grouped. Otherwise a
      // NONE or CONNECTING source is promoted to CONNECTED_NO_FOOTER, which makes the select-music
      // header read "connected to" instead of "connecting to".
      if (expandCollapseState.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_OR_CONNECTING_SELECT_MUSIC) {
        if (isLinkedOrGrouped()) {
          setConnectedControlMode();
        } else {
          ModuleSource moduleSource = expandCollapseState.getSource(getModuleName());
          if (moduleSource == ModuleSource.NONE
              || moduleSource == ModuleSource.CONNECTING) {
            expandCollapseState.setSource(ModuleSource.CONNECTED_NO_FOOTER, getModuleName());
          }
          setConnectedSelectMusicMode();
        }
        // Switch device or group mode
      } else if (expandCollapseState.getModuleMode(getModuleName())
          == ModuleMode.CONNECTED_OR_CONNECTING_SWITCH_DEVICE) {
        // The switch-connecting mode also turns into speaker control once the zone is linked or
        // grouped; otherwise it stays in the switch-connecting layout.
        if (isLinkedOrGrouped()) {
          setConnectedControlMode();
        } else {
          setConnectedSwitchDeviceMode();
        }
        // Connected/speaker control mode
      } else if (expandCollapseState.getModuleMode(getModuleName())
          == ModuleMode.CONNECTED_SPEAKER_CONTROL) {
        // Control, edit and switch modes need media. Without linked or grouped state or a known
        // service for the current source, they fall back to select music with the source promoted
        // in the same way.
        if (isPlayingMedia()) {
          setConnectedControlMode();
        } else {
          ModuleSource moduleSource = expandCollapseState.getSource(getModuleName());
          if (moduleSource == ModuleSource.NONE
              || moduleSource == ModuleSource.CONNECTING) {
            expandCollapseState.setSource(ModuleSource.CONNECTED_NO_FOOTER, getModuleName());
          }
          setConnectedSelectMusicMode();
        }
        // Edit mode
      } else if (expandCollapseState.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_SPEAKER_EDIT) {
        if (isPlayingMedia()) {
          setConnectedEditMode();
        } else {
          ModuleSource moduleSource = expandCollapseState.getSource(getModuleName());
          if (moduleSource == ModuleSource.NONE
              || moduleSource == ModuleSource.CONNECTING) {
            expandCollapseState.setSource(ModuleSource.CONNECTED_NO_FOOTER, getModuleName());
          }
          setConnectedSelectMusicMode();
        }
      } else if (expandCollapseState.getModuleMode(getModuleName()) == ModuleMode.SWITCH_DEVICE) {
        if (isPlayingMedia()) {
          setSwitchDeviceMode();
        } else {
          ModuleSource moduleSource = expandCollapseState.getSource(getModuleName());
          if (moduleSource == ModuleSource.NONE
              || moduleSource == ModuleSource.CONNECTING) {
            expandCollapseState.setSource(ModuleSource.CONNECTED_NO_FOOTER, getModuleName());
          }
          setConnectedSelectMusicMode();
        }
      } else {
        // Any other stored mode, such as the launch list after pairing completes, becomes speaker
        // control when linked or grouped, else select music.
        if (playerController.isGroupMaster(zone)
            || playerController.isGrouped(zone)) { // Currently linked or grouped
          setConnectedControlMode();
        } else { // Control not linked or grouped
          setConnectedSelectMusicMode();
        }
      }
      // Pairing mode
    } else if (bAttemptingToPair || switchLoaderInitialized) {
      if (expandCollapseState.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_OR_CONNECTING_SELECT_MUSIC) {
        setConnectedSelectMusicMode();
      } else if (expandCollapseState.getModuleMode(getModuleName())
          == ModuleMode.CONNECTED_OR_CONNECTING_SWITCH_DEVICE) {
        setConnectedSwitchDeviceMode();
      }
      // Not connected mode
    } else {
      // Neither paired nor pairing: the module returns to the launch list.
      setLaunchGroupEditMode();
    }
  }

  /**
   * This method determines if the zone is linked, grouped or playing media from a media service.
   */
  private boolean isPlayingMedia() {
    PlayerTypes.MusicService musicService = playerController.getCurrentService(zone);
    com.solrovia.playfi.ApplicationSingleton.ServiceType service = com.solrovia.playfi.ApplicationSingleton
        .getServiceType(musicService);
    // && binds tighter than ||, so the last term means the source is not NO_MEDIA and maps to a
    // known service type; e.g. a source with a null service type counts as not playing unless the
    // zone is linked or grouped.
    return playerController.isGroupMaster(zone) || playerController.isGrouped(zone)
        || musicService != PlayerTypes.MusicService.NO_MEDIA && service != null;
  }

  /**
   * This method determines if the zone is in a linked or grouped state.
   */
  private boolean isLinkedOrGrouped() {
    return playerController.isGroupMaster(zone) || playerController.isGrouped(zone);
  }

  @Override
  protected void onListItemClick(ViewGroup parent, View view, int position, long id, SpeakerItem speakerItem) {
    if (speakerItem != null) {
      Object o = speakerItem.getTag();
      // The handling of a tap depends on the stored mode: launch connects, edit adds or removes,
      // and switch replaces the zone's target. Taps in the other modes do nothing here.
      ModuleMode moduleMode = expandCollapseState.getModuleMode(getModuleName());
      // Enter pairing if an item is selected to pair
      if (moduleMode == ModuleMode.LAUNCH_A_SPEAKER_OR_GROUP) {
        if (o instanceof Device) {
          AppLog.debug(getModuleName(), moduleMode + " - onItemClick PlayFiDevice");
          Device device = (Device) o;
          boolean handleError = false;
          int stringResId = R.string.Device_Not_Compatible;

          // Critical listening zones reject stereo pairs, devices whose flag is "1", devices in a
          // setting change or update, and devices without critical listening support unless their
          // product id is in lowerCaseModelNames.
          if (getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) {
            if (device.getKind() == Device.DeviceKind.STEREO_PAIRED_DEVICES) {
              handleError = true;
              stringResId = R.string.Critical_Listening_Stereo_Pair;
            } else {
              String key = device.getFlag();
              if (key.equals("1")) {
                handleError = true;
                stringResId = R.string.Device_Not_Compatible;
              } else if (appSettings.isSettingChangeInProgress(device)) {
                handleError = true;
                stringResId = R.string.Setting_Change_In_Progress;
              } else if (zoneController.isUpdateInProgressForDevice(device)) {
                handleError = true;
                stringResId = R.string.Update_In_Progress;
              } else if (!device.supportsSourceType(SourceType.CRITICAL_LISTENING)) {
                handleError = true;
                stringResId = R.string.Device_Not_Compatible;
                // The inner branch clears the error only when the product id is listed; e.g. a
                // device without the source type but with product id "V5US" gets handleError false
                // and is connected.
                String linkedModelName = device.getProductId();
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
            // handleConnecting starts with both checks pending, so it may stop at an update dialog
            // whose Connect button calls it again with the firmware check done.
            handleConnecting(device, false, false);
          }
        } else if (o instanceof PlayFiGroup) {
          PlayFiGroup group = (PlayFiGroup) o;
          AppLog.debug(getModuleName(),
              moduleMode + " - onItemClick PlayFiDeviceGroup - " + group.getName());
          // Groups are connected without the critical listening checks here; handleConnectingGroup
          // runs its own per-member checks.
          handleConnectingGroup(group, false, false);
        }
      } else if (moduleMode == ModuleMode.CONNECTED_SPEAKER_EDIT) {
        if (o instanceof Device) {
          AppLog.debug(getModuleName(), moduleMode + " - onItemClick PlayFiDevice");
          Device device = (Device) o;
          // In edit mode a device tap toggles membership: handleConnecting unlinks a device
          // already in the zone and links any other.
          handleConnecting(device, false, false);
        } else if (o instanceof String) {
          String item = (String) o;
          AppLog.debug(getModuleName(), moduleMode + " - onItemClick String: " + item);
          // The tag is the string set on the save-as-group row at the end of buildSpeakerItems.
          if (item
              .contentEquals("com.solrovia.playfi.speaker.ZoneModule.save_as_group_item")) {
            // With exactly one connected device the user is asked first, since the dialog says
            // groups usually have two or more speakers.
            if (zoneController.numberOfConnectedDevices(prepareListHeightAnimation()) == 1) {
              showGroupConfirmDialog();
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
            if (device.getKind() == Device.DeviceKind.STEREO_PAIRED_DEVICES) {
              handleError = true;
              sError = this.activity.getString(R.string.Critical_Listening_Stereo_Pair);
            } else {
              String key = device.getFlag();
              if (key.equals("1")) {
                handleError = true;
                sError = this.activity.getString(R.string.Device_Not_Compatible);
              } else if (appSettings.isSettingChangeInProgress(device)) {
                handleError = true;
                sError = this.activity.getString(R.string.Setting_Change_In_Progress);
              } else if (zoneController.isUpdateInProgressForDevice(device)) {
                handleError = true;
                sError = this.activity.getString(R.string.Update_In_Progress);
              } else if (!device.supportsSourceType(SourceType.CRITICAL_LISTENING)) {
                handleError = true;
                sError = this.activity.getString(R.string.Device_Not_Compatible);
                String linkedModelName = device.getProductId();
                if (!lowerCaseModelNames.contains(linkedModelName.toLowerCase())) {
                  handleError = true;
                  sError = this.activity.getString(R.string.Device_Not_Compatible);
                } else {
                  handleError = false;
                }
              }
            }
          }

          // Service certification is checked after the zone checks and replaces their message;
          // e.g. a listed device that passes the zone checks is still rejected when canPlay is
          // false for the current media.
          PlayerTypes.MusicService musicService = playerController.getMediaType(zone);
          if (!playerController.canPlay(device, musicService, zone)) {
            handleError = true;
            sError = getNotCertifiedMessage(musicService);
          }

          if (handleError) {
            Toast.makeText(this.activity.getApplicationContext(),
                sError, Toast.LENGTH_SHORT).show();
          } else {
            boolean shouldUnlinkZone = false;
            PlayFiGroup selectedGroup = expandCollapseState.getStatus(getModuleName());
            // When the tapped device is the zone's primary device and a member of the selected
            // group, the zone keeps that device and unlinks the other members instead of running a
            // full switch.
            if (selectedGroup != null && device
                .equals(zoneController.getPrimaryDevice(prepareListHeightAnimation()))
                && selectedGroup.getDevices().contains(device)) {
              shouldUnlinkZone = true;
            }

            Device selectedDevice = expandCollapseState.getController(getModuleName());
            if (shouldUnlinkZone) {
              // Keep only the selected device and unlink the rest of the group
              callback.showWarning(getModuleName());
              for (Device d : selectedGroup.getDevices()) {
                if (!device.equals(d)) {
                  try {
                    // An unlink failure is ignored so one member does not stop the others.
                    zoneController.unlinkDevice(d, prepareListHeightAnimation());
                  } catch (Device.DeviceException unused) {
                  }
                }
              }
              pendingGroup = null;
              pendingDevices = null;
              // The kept device becomes the only pending target and the module's controller, and
              // the group selection is cleared.
              pendingDevice = device;
              expandCollapseState.setController(device, getModuleName());
              expandCollapseState.setStatus((PlayFiGroup) null, getModuleName());
              animateLayoutChange(transitionListener);
              setConnectedControlMode();
            } else if (!device.equals(selectedDevice)) {
              handleSwitch(device, false, false);
            }
          }
        } else if (o instanceof PlayFiGroup) {
          PlayFiGroup linkedGroup = (PlayFiGroup) o;
          AppLog.debug(getModuleName(), moduleMode
              + " - onItemClick PlayFiDeviceGroup - " + linkedGroup.getName());
          PlayFiGroup selectedGroup = expandCollapseState.getStatus(getModuleName());
          // Switch to linked group if other group is not selected
          if (selectedGroup == null || !linkedGroup.getName()
              .equals(selectedGroup.getName())) {
            // Groups are compared by name, so a different object with the same name as the
            // selected group is ignored.
            visitSwitchPlayFiSpeakers(linkedGroup, false, false);
          }
        }
      }
    }
  }

  @Override
  protected boolean canHandleItemClick(SpeakerItem speakerItem, int position) {
    // Only paired zones handle taps here: on the module's controller device, on a device already
    // in the zone, or on the selected group matched by name. All other rows are left to the base
    // class.
    if (zoneController.isPaired(zone)) {
      Object tag = speakerItem.getTag();
      if (tag instanceof Device) {
        Device device = (Device) tag;
        if (device.equals(expandCollapseState.getController(getModuleName()))) {
          return true;
        } else if (zoneController.isPaired(zone) && isDeviceInZone(device)) {
          return true;
        }
      } else if (tag instanceof PlayFiGroup) {
        PlayFiGroup group = (PlayFiGroup) tag;
        PlayFiGroup selectedGroup = expandCollapseState.getStatus(getModuleName());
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
    // Shared handler for the header image buttons wired through setHeaderButtonClickListener,
    // dispatched by view id.
    switch (view.getId()) {
      case R.id.close_button:
        boolean bAttemptingToPair = zoneController
            .isAttemptingToPair(prepareListHeightAnimation());
        AppLog.info(getModuleName(), "weAreAttemptingToPair: " + bAttemptingToPair
            + ", mbAttemptingToReconnect: " + reconnecting);
        // Closing is refused with a toast while a pairing or reconnect is running.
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
        onCriticalListeningButtonClicked(view);
        break;
      default:
        break;
    }
  }

  private void handleCloseRequest() {
    // A paired zone asks first because closing stops playback; an unpaired zone closes at once.
    if (zoneController.isPaired(zone)) {
      showCloseZoneDialog();
    } else {
      closeZone();
    }
  }

  private void toggleServiceSelector() {
    boolean newValue = !isNowPlayingExpanded();
    setNowPlayingVisibility(newValue, true);
  }

    /**
     * Name of the group being saved. The create and overwrite dialogs set it, and the group loader
     * reads it when created and again in onLoadFinished.
     */
    private String groupName;
    /**
     * Holds the save-as-group list dialog so dismissDialogs can close it.
     */
    private AlertDialog dialogUnpair;




    private void onCriticalListeningButtonClicked(View criticalListeningButton) {
        // The zone type can be toggled only in launch mode. Switching to critical listening is
        // refused while callback.isCriticalListeningActive() is true, and the button icon is
        // refreshed on every path.
        AppLog.debug(getModuleName(), "onCriticalListeningButtonClicked()");

        // Check to see if we are a critical listening zone and then switch back again
        if (getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) {
            AppLog.debug(getModuleName(), "onCriticalListeningButtonClicked() DEFAULT_ZONE!");

            ModuleMode moduleMode = expandCollapseState.getModuleMode(getModuleName());

            if (moduleMode == ModuleMode.LAUNCH_A_SPEAKER_OR_GROUP) {
                // Give us a non critical listening zone to connect with
                expandCollapseState.setZone(ZoneType.DEFAULT_ZONE, getModuleName());

                // Show the speaker/group list for connection
                setLaunchGroupEditMode();
            }
        } else {
            // Only one zone may be a critical listening zone
            if (!callback.isCriticalListeningActive()) {
                AppLog.debug(getModuleName(), "onCriticalListeningButtonClicked() CRITICAL_LISTENING_ZONE!");

                ModuleMode moduleMode = expandCollapseState.getModuleMode(getModuleName());

                if (moduleMode == ModuleMode.LAUNCH_A_SPEAKER_OR_GROUP) {
                    // Give us a CRITICAL_LISTENING_ZONE to connect with
                    expandCollapseState.setZone(ZoneType.CRITICAL_LISTENING_ZONE, getModuleName());

                    // Show the speaker/group list for connection
                    setLaunchGroupEditMode();
                }
            } else {
                AppLog.debug(getModuleName(), "onCriticalListeningButtonClicked() CRITICAL_LISTENING_ZONE in OTHER ZONE!");
            }
        }

        // Update the critical listening icon states
        if (criticalListeningButton instanceof ImageButton) {
            updateCriticalListeningIcon((ImageButton) criticalListeningButton);
        }
    }

    private void onDoneButtonClicked() {
        // In SWITCH view mode the same button is labelled Cancel; both labels return to speaker
        // control with an animated transition.
        AppLog.debug(getModuleName(), "onDoneButtonClicked()");
        animateLayoutChange(transitionListener);
        setConnectedControlMode();
    }

    private void onEditButtonClicked() {
        AppLog.debug(getModuleName(), "onEditButtonClicked()");

        // Check to see if we are a critical listening zone and then show a dialog to alert the user
        // that this zone can't be edited.
        if (getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) {
            showAddRemoveDisabledDialog();
        } else {
            animateLayoutChange(transitionListener);
            setConnectedEditMode();
        }
    }

    private void onSwitchButtonClicked() {
        // setSwitchDeviceMode itself refuses with a toast when the zone has one device or fewer.
        AppLog.debug(getModuleName(), "onSwitchButtonClicked()");
        animateLayoutChange(transitionListener);
        setSwitchDeviceMode();
    }

    /**
     * Called when the previous button is clicked.
     *
     * @param sourceButton source of the click
     */
    @Override
    public void onSourceButtonClicked(View sourceButton) {
        super.onSourceButtonClicked(sourceButton);
        // Nothing happens unless the player reports the next track ready.
        final boolean bTrackReady = playerController.isNextTrackReady(zone);
        AppLog.debug(getModuleName(), "onPreviousButtonClicked() - ready: " + bTrackReady);

        // An idle zone with a ready track restarts its queue without starting playback, since
        // shouldPlay is false.
        if (!playerController.isPlaying(zone) && !playerController.isPaused(zone) && bTrackReady) {
            restartPlayQueue(false);
        } else if (bTrackReady) {
            // The Boolean result of command 391803 decides whether pausePlayback runs; the
            // argument array is passed as given.
            if ((Boolean) playerController.dispatchCommand(391803,
                    new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zone})) {
                // LOCAL_MEDIA runs pausePlayback on the calling thread, while other sources run it
                // on a new thread.
                if (playerController.getCurrentSource(zone) == PlayerTypes.MusicService.LOCAL_MEDIA) {
                    playerController.pausePlayback(zone);
                } else {
                    // run on new thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            playerController.pausePlayback(zone);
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

        // The order matters: a playing zone pauses, a paused zone resumes, and only an idle zone
        // with a ready track restarts the queue with playback on.
        if (playerController.isPlaying(zone)) {
            AppLog.info(getModuleName(), "sending pause since we are playing");
            playerController.pause(zone);
        } else if (playerController.isPaused(zone)) {
            AppLog.info(getModuleName(), "sending resume since we are paused");
            playerController.resume(zone);
        } else if (playerController.isNextTrackReady(zone)) {
            restartPlayQueue(true);
        } else {
            AppLog.error(getModuleName(), "onPlayPauseButtonClicked did not handle anything. Playing: " + playerController.isPlaying(zone) + ", Paused: " + playerController.isPaused(zone) + ", Ready: " + playerController.isNextTrackReady(zone));
        }

        // resetNowPlaying runs on every path, including the logged case where nothing was done.
        resetNowPlaying();
    }

    /**
     * Called when the forward button is clicked.
     *
     * @param sourceButton source of the click
     */
    @Override
    public void onAlbumArtClicked(View sourceButton) {
        super.onAlbumArtClicked(sourceButton);
        final boolean bTrackReady = playerController.isNextTrackReady(zone);
        AppLog.debug(getModuleName(), "onForwardButtonClicked() - ready: " + bTrackReady);

        // An idle zone with a ready track restarts the queue and plays.
        if (!playerController.isPlaying(zone) && !playerController.isPaused(zone) && bTrackReady) {
            restartPlayQueue(true);
        } else if (bTrackReady) {
            // check if skipping to next track is enabled
            if ((Boolean) playerController.dispatchCommand(391802,
                    new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zone, true})) {

                if (playerController.getCurrentSource(zone) == PlayerTypes.MusicService.LOCAL_MEDIA) {
                    // resumePlayback's result goes to handleNextTrackFinish, where false shows the
                    // end-of-playlist toast. For other sources the call runs on a new thread and
                    // the result is posted to the main looper, since the toast needs the UI
                    // thread.
                    handleNextTrackFinish(playerController.resumePlayback(zone));
                } else {
                    // run on new thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final boolean bLastTrack = playerController.resumePlayback(zone);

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
                AppLog.warn(getModuleName(), "onForwardButtonClicked() - cannot skip track");
                // The skip-limit toast is shown for the zone's media type.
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
                // Runs on a new thread. Both sources are read only for the log and the NO_MEDIA
                // check below.
                final PlayerTypes.MusicService sourceEnum = playerController.getCurrentSource(prepareListHeightAnimation());
                final PlayerTypes.MusicService previousSourceEnum = playerController.getPreviousSource(prepareListHeightAnimation());

                AppLog.info(getModuleName(), "sourceEnum: " + sourceEnum + ", previousSourceEnum: " + previousSourceEnum);

                // A previous source of NO_MEDIA ends the restart early.
                if (previousSourceEnum == PlayerTypes.MusicService.NO_MEDIA) {
                    AppLog.warn(getModuleName(), "Previous source is NO_MEDIA. This usually means that restart was already called.");
                    return;
                }

                // shouldPlay is passed as the third element of the command arguments; the Boolean
                // result says whether the restart succeeded.
                final boolean bRestarted = (Boolean) playerController.dispatchCommand(391810,
                        new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zone, shouldPlay});
                AppLog.info(getModuleName(), "restartPlayQueue - restarted: " + bRestarted);

                // Failure and success are both handled on the main looper. Failure shows a toast
                // and lets onDestroy() re-derive the mode.
                if (!bRestarted) {
                    AppLog.error(getModuleName(), "restartPlayQueue - FAILED!");

                    // handle the final result on the UI thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity.getApplicationContext(), R.string.Playback_Failed, Toast.LENGTH_SHORT).show();
                            onDestroy();
                        }
                    });
                } else {
                    // handle the final result on the UI thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Success registers for events and artwork and sets
                            // awaitingTrackStart, so the following PLAY_STARTED schedules a mode
                            // refresh.
                            playerController.addEventListener((EventListener) ZoneModule.this, zone);
                            playerController.addUpdateListener((ArtworkListener) ZoneModule.this, zone);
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
        return (Boolean) playerController.dispatchCommand(391802,
                new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zone, true});
    }

    /**
     * @return true if going back to the previous track is allowed on the active zone
     */
    @Override
    protected boolean isAlbumArtEnabled() {
        return (Boolean) playerController.dispatchCommand(391803,
                new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", appSettings.getActiveZone()});
    }

    /**
     * @return true if the player of this zone is ready
     */
    @Override
    protected boolean isPlaybackControlEnabled() {
        return playerController.isNextTrackReady(zone);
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
        return zoneController.isPaired(zone);
    }

    /**
     * A music service button is enabled when this zone is connected and the service is not
     * playing on another zone.
     */
    @Override
    protected boolean isServiceEnabled(MusicService musicService) {
        boolean enabled = false;
        if (zoneController.isPaired(zone)) {
            SpeakerEnums.ZoneLayout playingZone = appSettings.getZoneForService(musicService.getServiceType());
            AppLog.debug(getModuleName(), "enableMusicServiceButton - " + musicService.getName() + ", zoneServiceIsPlaying: " + playingZone);
            // e.g. a service recorded as playing in another zone disables its button here, while a
            // service with no recorded zone (null) is enabled in any paired zone.
            if (playingZone == null || zone == playingZone) {
                enabled = true;
            }
        }
        return enabled;
    }

    @Override
    protected void checkViewsCreated() {
        super.checkViewsCreated();
        // During a transition only the base class runs; the transition listener calls
        // refreshOnSwitchModeCheck when the transition ends.
        if (mbAnimationIsRunning) {
            AppLog.debug(getModuleName(), "checkViewsCreated() - mbAnimationIsRunning!");
        } else {
            updateSearchState();
            // Lists are rebuilt only while the module is expanded. The three connected modes skip
            // the rebuild while a switch is in progress.
            if (expandCollapseState.isExpanded(getModuleName())) {
                // Device order follows the mode: ALPHABETICAL for the pick lists (launch, edit,
                // switch) and CONNECTED_TO_ZONE for the volume lists. Groups are loaded only for
                // launch and switch.
                switch (expandCollapseState.getModuleMode(getModuleName())) {
                    case LAUNCH_A_SPEAKER_OR_GROUP:
                        loadConnectedDevices(SortOrder.ALPHABETICAL);
                        loadConnectedGroups();
                        setListItems(buildListItems(false));
                        break;
                    case CONNECTED_OR_CONNECTING_SELECT_MUSIC:
                        if (!switchInProgress) {
                            loadConnectedDevices(SortOrder.CONNECTED_TO_ZONE);
                            setListItems(buildVolumeItems(getCurrentOrPreviousMusicService().first));
                        }
                        break;
                    case CONNECTED_SPEAKER_CONTROL:
                        if (!switchInProgress) {
                            loadConnectedDevices(SortOrder.CONNECTED_TO_ZONE);
                            setListItems(buildVolumeItems(getCurrentOrPreviousMusicService().first));
                        }
                        break;
                    case CONNECTED_SPEAKER_EDIT:
                        loadConnectedDevices(SortOrder.ALPHABETICAL);
                        setListItems(buildSpeakerItems(getCurrentOrPreviousMusicService().first));
                        break;
                    case SWITCH_DEVICE:
                        loadConnectedDevices(SortOrder.ALPHABETICAL);
                        loadConnectedGroups();
                        setListItems(buildListItems(true));
                        break;
                    case CONNECTED_OR_CONNECTING_SWITCH_DEVICE:
                        if (!switchInProgress) {
                            loadConnectedDevices(SortOrder.CONNECTED_TO_ZONE);
                            setListItems(buildVolumeItems(getCurrentOrPreviousMusicService().first));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void setSearchState(SearchState searchState) {
        // Writes into views created in createModule, so it must not run before that.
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

    private void updateSearchState() {
        // Three outcomes: Wi-Fi off, Wi-Fi on but not connected, and otherwise the searching text
        // with the spinner.
        if (!zoneController.isWifiEnabled()) {
            setSearchState(SearchState.WIFI_IS_OFF);
        } else if (zoneController.isWifiEnabled() && !zoneController.isWifiConnected()) {
            setSearchState(SearchState.CONNECT_TO_WIFI);
        } else {
            if (zoneController.isSearchingForDevices()) {}
            setSearchState(SearchState.SEARCHING_FOR_DEVICES);
        }
    }

    /**
     * Shows the current track when playing or paused, else the previously played one.
     */
    private synchronized void updateNowPlaying() {
        // An idle zone uses the previous source, the saved session item and legacy art; an active
        // zone uses the current source, current item and getAlbumArt(false). When the item is null
        // nothing is set and the earlier art stays.
        if (!playerController.isPlaying(zone) && !playerController.isPaused(zone)) {
            PlayerTypes.MusicService source = playerController.getPreviousSource(zone);
            int sourceIcon = ApplicationSingleton.getDefaultArtResId(source);
            MediaItem mediaItem = playerController.getSessionForZone(zone);
            Bitmap bitmap = playerController.getAlbumArtLegacy(zone);
            if (mediaItem != null) {
                setAlbumArt(mediaItem, ApplicationSingleton.makeSquareArt(context.getApplicationContext(), source, bitmap), sourceIcon);
            }
        } else {
            PlayerTypes.MusicService source = playerController.getCurrentSource(zone);
            int sourceIcon = ApplicationSingleton.getDefaultArtResId(source);
            MediaItem mediaItem = playerController.getCurrentItem(zone);
            Bitmap bitmap = playerController.getAlbumArt(false, zone);
            if (mediaItem != null) {
                setAlbumArt(mediaItem, ApplicationSingleton.makeSquareArt(context.getApplicationContext(), source, bitmap), sourceIcon);
            }
        }
    }

    private boolean hasPreviousMediaItem() {
        // True when the player still holds a session item for the zone.
        return playerController.getSessionForZone(zone) != null;
    }

    /**
     * @return true if any of the four zones is playing the source this zone played before
     */
    private boolean isPreviousSourceUsedByAnyZone() {
        // The loop covers zone indices 0 to 3, including this module's own zone.
        boolean used = false;
        PlayerTypes.MusicService previousSource = playerController.getPreviousSource(prepareListHeightAnimation());
        for (int zoneIndex = 0; zoneIndex < 4; zoneIndex++) {
            if (playerController.getCurrentSource(appSettings.getZoneByIndex(zoneIndex)) == previousSource) {
                used = true;
            }
        }
        return used;
    }

    @Override
    protected void onAlbumArtClicked() {
        // The no-argument overload; the View overload above handles the forward control.
        super.onAlbumArtClicked();
        AppLog.debug(getModuleName(), "onAlbumArtClicked()");
        callback.showSubtitle(getModuleName());
    }

    protected boolean isSpeakerVolumeEnabled() {
        return zoneController.isPaired(zone);
    }

    protected boolean isMasterVolumeEnabled() {
        return zoneController.isPaired(zone);
    }

    @Override
    protected void onVolumeChanged(int volume) {
        super.onVolumeChanged(volume);
        // Sets the zone's global volume and rebuilds the list so the device rows show the new
        // level.
        zoneController.setGlobalVolume(volume, zone);
        checkViewsCreated();
    }

    /**
     * @return true if the zone has speakers and none of them uses absolute volume
     */
    @Override
    protected boolean isMuteEnabled() {
        // The zone's devices are read in CONNECTED_TO_ZONE order; null or empty gives false.
        List<Device> devices = zoneController.getDevices(prepareListHeightAnimation(), SortOrder.CONNECTED_TO_ZONE);
        if (devices != null && devices.size() > 0) {
            Iterator<Device> iterator = devices.iterator();
            // The do-while stops at the first ABSOLUTE device and returns false, and reaching the
            // end without one returns true; e.g. [STEP, NONE] gives true and [STEP, ABSOLUTE]
            // gives false.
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
    protected void onOptionsOpened() {
        super.onOptionsOpened();
        // Each call toggles the zone's mute, then rebuilds the list.
        zoneController.toggleMute(zone);
        checkViewsCreated();
    }

    @Override
    protected int getMinVolume() {
        return zoneController.getVolumeLevel(zone);
    }

    @Override
    protected int getMaxVolume() {
        return zoneController.getMasterMaxVolume(zone);
    }

    @Override
    protected void onRouteChanged(Device device, int volume) {
        super.onRouteChanged(device, volume);
        AppLog.info(getModuleName(), "onSpeakerVolumeChanged - " + device.getName() + ", volume: " + volume);
        // Changes for devices outside this zone are ignored. A DeviceException from the controller
        // is dropped, but the list is still rebuilt.
        if (isDeviceInZone(device)) {
            try {
                zoneController.setVolumeOfDevice(device, volume, zone);
            } catch (Device.DeviceException e) {}
            checkViewsCreated();
        }
    }

    private boolean isDeviceInZone(Device device) {
        return zoneController.isDeviceInZone(device, zone);
    }

    @Override
    protected int getRouteIndex(Device device) {
        return zoneController.getAverageVolume(device);
    }

    @Override
    protected int getRouteCount(Device device) {
        return zoneController.getAveragePreviousVolume(device);
    }


    /**
     * Connects this zone to a group once its devices pass the AUX-IN, setting change,
     * update and rear speaker checks.
     */
    private void handleConnectingGroup(final PlayFiGroup group, final boolean firmwareCheckCompleted, final boolean groupKitUpdateCheckCompleted) {
        // Only connect when this zone has no active connection
        if (!zoneController.isPaired(zone)) {

            // setHidden(false) marks this as a connect rather than a switch; pairWithGroup later
            // reads isHidden to choose the select-music layout.
            expandCollapseState.setHidden(false, getModuleName());

            // store the pending group if the user continues the pairing
            pendingGroup = group;
            pendingDevice = null;

            // The first member that fails a check ends the whole group connect with its toast;
            // null members are skipped.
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
                    if (appSettings.isSettingChangeInProgress(deviceTemp)) {
                        AppLog.error(getModuleName(), "handleConnecting group - device is a rear master speaker being edited!");
                        Toast.makeText(activity.getApplicationContext(), R.string.Setting_Change_In_Progress, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // check if the device is being updated
                    if (zoneController.isUpdateInProgressForDevice(deviceTemp)) {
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

            // Controller and status are cleared before pairWithGroup sets the status to the group.
            expandCollapseState.setController((Device) null, this.getModuleName());
            expandCollapseState.setStatus((PlayFiGroup) null, this.getModuleName());

            pairWithGroup(group, false);
        }
    }

    /**
     * Connects a single device: unlinks it when it is already in this zone, else pairs it
     * or links it to this zone once the AUX-IN, setting change, update and rear speaker
     * checks pass.
     */
    private void handleConnecting(final Device device, final boolean firmwareCheckCompleted, final boolean rearMasterCheckCompleted) {
        // Not hidden, so pairWithDevice shows the select-music layout rather than the switch
        // layout.
        expandCollapseState.setHidden(false, getModuleName());

        // The device becomes the only pending target, so a restore reopens dialogs for it.
        pendingGroup = null;
        pendingDevices = null;
        pendingDevice = device;

        // handle devices that are already linked to this zone
        if (zoneController.isPaired(zone) && zoneController.isDeviceInZone(device, zone)) {

            // The zone's primary device cannot be unlinked, so only a notice is shown.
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
        if (appSettings.isSettingChangeInProgress(device)) {
            AppLog.error(getModuleName(), "handleConnecting - device is a rear master speaker being edited!");
            Toast.makeText(activity.getApplicationContext(), R.string.Setting_Change_In_Progress, Toast.LENGTH_SHORT).show();
            return;
        }

        // check if the device is being updated
        if (zoneController.isUpdateInProgressForDevice(device)) {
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
        } else if (!zoneController.isPaired(zone)) {

            // No speaker currently linked
            expandCollapseState.setController((Device) null, this.getModuleName());
            expandCollapseState.setStatus((PlayFiGroup) null, this.getModuleName());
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
        expandCollapseState.setHidden(true, getModuleName());

        // isMultiRoomEnabled() and isMusicServiceEnabled() report paused and playing, so this
        // records whether the zone had playback before the switch. saveState stores it.
        switchWasPlayingOrPaused = isMultiRoomEnabled() || isMusicServiceEnabled();

        pendingGroup = group;
        pendingDevice = null;

        final PlayerTypes.MusicService musicServiceEnum = playerController.getCurrentSource(zone);

        // Counts members whose canPlay is false for the current source; when every member fails,
        // the switch is refused below.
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
                if (appSettings.isSettingChangeInProgress(deviceControllerPlayFi)) {
                    AppLog.error(getModuleName(), "handleSwitch group - device is a rear master speaker being edited!");
                    Toast.makeText(activity.getApplicationContext(), R.string.Setting_Change_In_Progress, Toast.LENGTH_SHORT).show();
                    return;
                }

                // check if the device is being updated
                if (zoneController.isUpdateInProgressForDevice(deviceControllerPlayFi)) {
                    AppLog.error(getModuleName(), "handleSwitch group - device is being updated!");
                    Toast.makeText(activity.getApplicationContext(), R.string.Update_In_Progress, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Check if a speaker doesn't support the musicServiceEnum
                if (!playerController.canPlay(deviceControllerPlayFi, musicServiceEnum, zone)) {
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
            // e.g. a three-member group where all three fail canPlay gives 3 == 3, so only the
            // toast is shown. size() also counts null entries, which the counter never counts.
            Toast.makeText(activity.getApplicationContext(), getNotCertifiedMessage(musicServiceEnum), Toast.LENGTH_SHORT).show();
        }

        else {
            // The zone's master is its primary device, which may be null when the zone has none.
            final Device masterDevice = zoneController.getPrimaryDevice(zone);
            boolean linkDevices = false;

            List<Device> zoneDevices = new ArrayList<Device>();
            final List<Device> groupDevices = group.getDevices();

            // the group holds the zone's master device, so relink the zone's devices to match it
            if (masterDevice != null && groupDevices.contains(masterDevice)) {
                linkDevices = true;
            }

            AppLog.debug(getModuleName(), "handleSwitch - bLinkDevices: " + linkDevices);

            if (linkDevices) {
                // Collects the zone's linked non-primary devices and then drops those in the
                // group, leaving only the devices to unlink.
                for (Device deviceControllerPlayFi : zoneController.getDevices(zone)) {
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

                // Each group member not already in the zone, other than the master, is then
                // linked; errors are ignored per device.
                for (Device deviceControllerZonePlayer : groupDevices) {
                    if (deviceControllerZonePlayer != null && !deviceControllerZonePlayer.equals(masterDevice)
                            && !isDeviceInZone(deviceControllerZonePlayer)) {
                        AppLog.debug(getModuleName(), "handleSwitch - linkDevice: " + deviceControllerZonePlayer.getName());
                        try {
                            zoneController.linkDevice(deviceControllerZonePlayer, zone);
                        } catch (Device.DeviceException e) {}
                    }
                }

                expandCollapseState.setController((Device) null, this.getModuleName());
                expandCollapseState.setStatus(group, this.getModuleName());

                final String groupName = group.getName();

                // The zone is named after the group.
                appSettings.setZoneName(groupName, appSettings.getZoneIndex(zone));

                // Transition to next layout
                animateLayoutChange(transitionListener);

                setConnectedControlMode();
            } else {
                // A group without the zone's master: the zone is reset and the switch loader pairs
                // it from scratch, after startSwitchLoader marks the group as the selected status.
                zoneController.resetZone(zone);

                expandCollapseState.setController((Device) null, this.getModuleName());
                expandCollapseState.setStatus((PlayFiGroup) null, this.getModuleName());

                startSwitchLoader(null, group);
            }
        }

    }
    /**
     * Holds the group-confirm dialog from showGroupConfirmDialog.
     */
    private AlertDialog dialogNotConnected;
    /**
     * Holds the max-devices dialog from showMaxDevicesDialog.
     */
    private AlertDialog dialogDone;
    private EditText passwordField;

    private void handleSwitch(final Device device, boolean forcePairingMode, boolean forcePairingModeDeviceCheck) {
        // Mark the module hidden while switching
        expandCollapseState.setHidden(true, getModuleName());

        switchWasPlayingOrPaused = isMultiRoomEnabled() || isMusicServiceEnabled();

        // Reset the pending switch targets
        pendingGroup = null;
        pendingDevices = null;
        pendingDevice = device;
        // Checks run in order, and the first one that fails stops the switch with a toast or
        // dialog: AUX-IN, setting change, update in progress, required update, rear master edit.
        // forcePairingMode skips the update check and forcePairingModeDeviceCheck skips the rear
        // master check; the dialogs set them when they call back.
        if (isAuxInSpeaker(device)) {
            AppLog.warn(getModuleName(), "handleSwitch - device is a speaker with AUX-IN!");
            Toast.makeText(activity.getApplicationContext(), R.string.Unplug_mini_jack_to_use, Toast.LENGTH_SHORT).show();
        } else if (appSettings.isSettingChangeInProgress(device)) {
            AppLog.warn(getModuleName(), "handleSwitch - device is a rear master speaker being edited!");
            Toast.makeText(activity.getApplicationContext(), R.string.Setting_Change_In_Progress, Toast.LENGTH_SHORT)
                    .show();
        } else if (zoneController.isUpdateInProgressForDevice(device)) {
            AppLog.warn(getModuleName(), "handleSwitch - device is being updated!");
            Toast.makeText(activity.getApplicationContext(), R.string.Update_In_Progress, Toast.LENGTH_SHORT).show();
        } else if (!forcePairingMode && isUpdateRequired(device)) {
            showUpdateDialog(device, true);
        } else if (!forcePairingModeDeviceCheck && isRearMasterBeingEdited(device)) {
            showDeviceDialog(device, true);
        } else {
            // Release our controllers and create connection(s)
            zoneController.resetZone(zone);
            expandCollapseState.setController((Device) null, getModuleName());
            expandCollapseState.setStatus((PlayFiGroup) null, getModuleName());
            startSwitchLoader(device, null);
        }
    }

    private boolean startSwitchLoader(Device device, PlayFiGroup group) {
        // Returns false and does nothing when both targets are null. Otherwise it records the
        // target, enters the switch-connecting layout, adds the active key and sets
        // switchInProgress; the loader's onLoadFinished undoes the last two.
        boolean bStarted = false;
        if ((null != device) || (null != group)) {
            if (null != group) {
                expandCollapseState.setStatus(group, getModuleName());
                String groupName = group.getName();
                appSettings.setZoneName(groupName, appSettings.getZoneIndex(zone));
                // Only the group path animates the layout change here.
                animateLayoutChange(transitionListener);
            } else {
                expandCollapseState.setController(device, getModuleName());
                expandCollapseState.setStatus((PlayFiGroup) null, getModuleName());
            }
            callback.showWarning(getModuleName());

            setConnectedSwitchDeviceMode();

            // The key is removed in the switch loader's onLoadFinished; until then stopZone does
            // not restart device search.
            appSettings.addActiveKey(getModuleName());
            switchInProgress = true;
            Bundle bundle = new Bundle();
            bundle.putSerializable("switch_playfi_group", group);
            bundle.putSerializable("switch_playfi_device", device);
            // initLoader reuses a loader that already exists under this id; onLoadFinished
            // destroys it so each switch gets a fresh loader.
            callback.getLoaderManager().initLoader(appSettings.getZoneIndex(zone) + 3002, bundle,
                    switchLoaderCallbacks);
            bStarted = true;
        }
        AppLog.verbose(getModuleName(), "startSwitchAsyncTaskLoader - , device: " + device + ", group: " + group +
                ", bStarted: " + bStarted);

        return bStarted;
    }

    private boolean isActiveDevice(Device device) {

        Device activeDevice = null;
        // An unpaired zone has no active device, so the result is false for any device.
        if (zoneController.isPaired(zone)) {
            activeDevice = zoneController.getPrimaryDevice(zone);
        }

        return ((activeDevice != null) && (device.equals(activeDevice)));
    }

    private boolean isAuxInSpeaker(Device device) {
        // Only devices in the SPEAKER role are blocked when AUX is plugged in; receivers with AUX
        // pass.
        return ((zoneController.isAuxiliaryPluggedIntoDevice(device))
                && (SpeakerEnums.DeviceRole.SPEAKER == device.getRole()));
    }

    /**
     * Returns whether an unsupported speaker is being paired.
     *
     * @param device The speaker it is being checked for support.
     * @return boolean whether the update is required.
     */
    private boolean isUpdateRequired(Device device) {
        return ApplicationSingleton.requiresUpdate(device);
    }

    /**
     * Returns whether a group contains an unsupported speaker.
     *
     * @param group The group of speakers being checked for support.
     * @return boolean whether the update is required.
     */
    private boolean groupNeedsUpdate(PlayFiGroup group) {
        boolean bRet = false;
        List<Device> deviceList = group.getDevices();
        // A null member list counts as no update needed.
        if (null != deviceList) {
            for (Device d : deviceList) {
                if (ApplicationSingleton.requiresUpdate(d)) {
                    bRet = true;
                    break;
                }
            }
        }

        return bRet;
    }

    private boolean isRearMasterBeingEdited(Device device) {
        // Uses appSettings.hasMcuUpdate, the same test groupHasRearMaster applies to each member.
        return appSettings.hasMcuUpdate(device);
    }

    /**
     * Returns whether a group has a rear master being updated upon pairing.
     *
     * @param group of speakers being checked
     * @return boolean whether such a speaker was found.
     */
    private boolean groupHasRearMaster(PlayFiGroup group) {
        boolean bRet = false;
        List<Device> deviceList = group.getDevices();
        if (null != deviceList) {
            for (Device d : deviceList) {
                if (appSettings.hasMcuUpdate(d)) {
                    bRet = true;
                    break;
                }
            }
        }

        return bRet;
    }

    /**
     * Each dialog is dismissed and its field set to null. mcuUpdateDialog, speakerUpdateDialog and
     * primarySpeakerDialog are not handled here.
     */
    private void dismissDialogs() {
        if (null != closeDialog) {
            closeDialog.dismiss();
            closeDialog = null;
        }
        if (null != dialogDone) {
            dialogDone.dismiss();
            dialogDone = null;
        }
        if (null != deviceInfoDialog) {
            deviceInfoDialog.dismiss();
            deviceInfoDialog = null;
        }
        if (null != criticalLimitDialog) {
            criticalLimitDialog.dismiss();
            criticalLimitDialog = null;
        }
        if (null != dialogNotConnected) {
            dialogNotConnected.dismiss();
            dialogNotConnected = null;
        }
        if (null != dialogUnpair) {
            dialogUnpair.dismiss();
            dialogUnpair = null;
        }
        if (null != createNewGroupDialog) {
            createNewGroupDialog.dismiss();
            createNewGroupDialog = null;
        }
        if (null != connectDialog) {
            connectDialog.dismiss();
            connectDialog = null;
        }
    }

    private void showUpdateDialog(final Device device, final boolean switching) {
        // NO_LONGER_SUPPORTED makes the Update button open info instead of the update flow.
        final UpdateType updateType = updateChecker.getUpdateStatusFor(device);
        final boolean available = updateType == UpdateType.NO_LONGER_SUPPORTED;
        AlertDialog.Builder builder = createUpdateDialogBuilder();
        builder.setNegativeButton(R.string.Update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (available) {
                    callback.showInfo(getModuleName());
                } else {
                    callback.showUpdate(updateType, getModuleName());
                }
            }
        });
        // e.g. a plain UPDATE offers Update, Connect and Cancel, while MANDATORY_UPDATE or
        // RECOVERY_UPDATE offers only Update and Cancel.
        if (!available && updateType != UpdateType.MANDATORY_UPDATE && updateType != UpdateType.NO_LONGER_SUPPORTED
                && updateType != UpdateType.RECOVERY_UPDATE) {
            builder.setNeutralButton(R.string.Connect, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Connect calls back into the same flow with the firmware check done and the
                    // rear master check still pending.
                    if (switching) {
                        handleSwitch(device, true, false);
                    } else {
                        handleConnecting(device, true, false);
                    }
                }
            });
        }
        // Kept in the field so saveState can record whether it is showing.
        speakerUpdateDialog = builder.create();
        speakerUpdateDialog.show();
    }

    private void showGroupUpdateDialog(final PlayFiGroup group, final boolean switching) {
        // Starts from UPDATE and takes the first member status that is mandatory, no longer
        // supported or recovery, so one such member removes Connect for the whole group; e.g.
        // members [UPDATE, RECOVERY_UPDATE] give RECOVERY_UPDATE.
        UpdateType updateType = UpdateType.UPDATE;
        List<Device> list = group.getDevices();
        if (null != list) {
            for (Device device : list) {
                UpdateType t = updateChecker.getUpdateStatusFor(device);
                if (t == UpdateType.MANDATORY_UPDATE || t == UpdateType.NO_LONGER_SUPPORTED ||
                        t == UpdateType.RECOVERY_UPDATE) {
                    updateType = t;
                    break;
                }
            }
        }

        final boolean available = updateType == UpdateType.NO_LONGER_SUPPORTED;
        AlertDialog.Builder builder = createUpdateDialogBuilder();
        final UpdateType finalUpdateType = updateType;
        builder.setNegativeButton(R.string.Update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (available) {
                    callback.showInfo(getModuleName());
                } else {
                    callback.showUpdate(finalUpdateType, getModuleName());
                }
            }
        });
        if (!available && updateType != UpdateType.MANDATORY_UPDATE && updateType != UpdateType.NO_LONGER_SUPPORTED
                && updateType != UpdateType.RECOVERY_UPDATE) {
            builder.setNeutralButton(R.string.Connect, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (switching) {
                        visitSwitchPlayFiSpeakers(group, true, false);
                    } else {
                        handleConnectingGroup(group, true, false);
                    }
                }
            });
        }
        speakerUpdateDialog = builder.create();
        speakerUpdateDialog.show();
    }

    private AlertDialog.Builder createUpdateDialogBuilder() {
        // Shared base for both update dialogs: warning icon, update-required text, Cancel as the
        // positive button, and a key listener that returns true for the first search key press.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(ContextCompat.getDrawable(context, R.drawable.warning_icon_yellow));
        builder.setTitle(R.string.Update_Required);
        builder.setMessage(R.string.Update_Required_Verbose);

        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                boolean bReturn = false;
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    bReturn = true;
                }
                return bReturn;
            }
        });

        builder.setPositiveButton(android.R.string.cancel, null);
        return builder;
    }

    private void showDeviceDialog(final Device device, final boolean switching) {
        // The dialog comes from appSettings and may be null, in which case nothing is shown and
        // the flow stops. Its button calls back with both checks done.
        mcuUpdateDialog = appSettings.getMcuUpdateDialog(activity, device, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (switching) {
                    handleSwitch(device, true, true);
                } else {
                    handleConnecting(device, true, true);
                }
            }
        });
        if (null != mcuUpdateDialog) {
            mcuUpdateDialog.show();
        }
    }

    private void showGroupDialog(final PlayFiGroup group, final boolean switching) {
        // The first member with an MCU update becomes the dialog's device; with no such member no
        // dialog appears.
        Device deviceToHandle = null;
        List<Device> list = group.getDevices();
        if (null != list) {
            for (Device device : list) {
                if (appSettings.hasMcuUpdate(device)) {
                    deviceToHandle = device;
                    break;
                }
            }
        }
        if (null != deviceToHandle) {
            mcuUpdateDialog = appSettings.getMcuUpdateDialog(activity, deviceToHandle, new DialogInterface
                    .OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (switching) {
                        visitSwitchPlayFiSpeakers(group, true, true);
                    } else {
                        handleConnectingGroup(group, true, true);
                    }
                }
            });
            if (null != mcuUpdateDialog) {
                mcuUpdateDialog.show();
            }
        }
    }

    private void pairWithGroup(PlayFiGroup group, boolean ignoreUnplayable) {
        AppLog.debug(getModuleName(), "pairWithGroup - " + group.getName());
        List<Device> list = group.getDevices();
        if ((null != list) && (list.size() > 0)) {
            // Chooses the member to pair: the first member, or with ignoreUnplayable the first
            // member that can play the zone's media type. Members after it then replace it when
            // their average signal is stronger and they are not AUX-IN speakers.
            Device deviceToPairWith = list.get(0);
            PlayerTypes.MusicService service = playerController.getMediaType(zone);
            // i ends one past the starting member: it stays 1 without ignoreUnplayable, and with
            // it i is one past the first playable member, or size() + 1 when none can play, which
            // skips the scan and keeps the first member.
            int i = 1;
            if (ignoreUnplayable) {
                // Prefer a device that can play
                for (Device device : list) {
                    if (playerController.canPlay(device, service, zone)) {
                        deviceToPairWith = device;
                        break;
                    }
                    i++;
                }
            }

            // start with the next device in the list
            for (; i < list.size(); i++) {
                Device device = list.get(i);

                if (!ignoreUnplayable || playerController.canPlay(device, service, zone)) {
                    int nRssi = zoneController.getAverageSignalStrength(device);
                    int nRssiHighest = zoneController.getAverageSignalStrength(deviceToPairWith);
                    AppLog.info(getModuleName(), "Check RSSI - current: " + device.getName() + ", " +
                            nRssi + "; current highest: " + deviceToPairWith.getName() +
                            ", " + nRssiHighest);
                    // e.g. averages of 40 for the current choice and 55 for a later member: 55 >
                    // 40, so the later member becomes the choice unless it is an AUX-IN speaker.
                    if (nRssi > nRssiHighest) {
                        if (isAuxInSpeaker(device)) {
                            continue;
                        }
                        deviceToPairWith = device;
                    }
                }
            }
            AppLog.info(getModuleName(), "deviceToPairWith is " + deviceToPairWith.getName());
            // Every other member that is not an AUX-IN speaker is queued, to be linked when
            // STATE_PAIRED arrives.
            if (null == pendingDevices) {
                pendingDevices = new ArrayList<>();
            }
            pendingDevices.clear();
            for (int i2 = 0; i2 < list.size(); i2++) {
                Device device = list.get(i2);
                if (!device.equals(deviceToPairWith) && !isAuxInSpeaker(device)) {
                    pendingDevices.add(device);
                }
            }

            // Status, zone name and layout are set before addDevice, so the card shows the
            // connecting state while the controller pairs.
            expandCollapseState.setStatus(group, getModuleName());
            String groupName = group.getName();
            appSettings.setZoneName(groupName, appSettings.getZoneIndex(zone));

            animateLayoutChange(transitionListener);
            callback.showWarning(getModuleName());
            // isHidden is true for switches (handleSwitch and visitSwitchPlayFiSpeakers set it),
            // which selects the switch-connecting layout.
            if (expandCollapseState.isHidden(getModuleName())) {
                setConnectedSwitchDeviceMode();
            } else {
                setConnectedSelectMusicMode();
            }
            try {
                // The timeout starts before addDevice. If STATE_PAIRED does not stop it within the
                // task's 25 one-second steps, onPostExecute stops the zone and shows a failure
                // toast. An addDevice exception is ignored, leaving the timeout to end the
                // attempt.
                startPairingTimeout();
                zoneController.addDevice(deviceToPairWith, zone);
            } catch (Device.DeviceException ignored) {
            }
        }
    }

    private void pairWithDevice(Device device) {
        AppLog.debug(getModuleName(), "pairWithDevice - " + device.getName());
        expandCollapseState.setController(device, getModuleName());
        // A single device clears the zone name, since no group names the zone.
        appSettings.setZoneName((String) null, appSettings.getZoneIndex(zone));

        callback.showWarning(getModuleName());
        animateLayoutChange(transitionListener);
        if (expandCollapseState.isHidden(getModuleName())) {
            setConnectedSwitchDeviceMode();
        } else {
            setConnectedSelectMusicMode();
        }
        try {
            startPairingTimeout();
            SourceType sourceTypeEnum = SourceType.PLAY_FI;
            // Critical listening zones pair with the CRITICAL_LISTENING source type, all other
            // zones with PLAY_FI.
            if (getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) {
                sourceTypeEnum = SourceType.CRITICAL_LISTENING;
                AppLog.verbose(getModuleName(), "pairWithDevice - sourceEnum: " + sourceTypeEnum);
            }
            zoneController.addDevice(device, zone, sourceTypeEnum);
        } catch (com.solrovia.playfi.sdk.controller.Device.DeviceException ignored) {
        }
    }

    private void linkWithDevice(Device device) {
        AppLog.debug(getModuleName(), "linkWithDevice - " + device.getName());
        try {
            // A false result shows the max-devices dialog. On success the device's composite ids
            // are marked collapsed until LINK_ATTEMPT_COMPLETE removes them.
            if (zoneController.linkDevice(device, zone)) {
                // Close the linked modules
                for (String s : device.getCompositeIds()) {
                    expandCollapseState.addCollapsedModule(s);
                }
                checkViewsCreated();
            } else {
                showMaxDevicesDialog();
            }
        } catch (Device.DeviceException ignored) {
        }
    }

    private void showMaxDevicesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(ContextCompat.getDrawable(context, R.drawable.warning_icon_yellow));
        builder.setTitle(R.string.Max_Devices_in_Use);
        // The message is formatted with the constant 16.
        builder.setMessage(String.format(activity.getText(R.string.Max_Devices_in_Use_Verbose).toString(),
                16));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogDone = builder.create();
        dialogDone.show();
    }

    private void showPrimarySpeakerDialog() {
        AppLog.debug(getModuleName(), "primarySpeakerDialog");
        // An earlier instance is dismissed first, so the field always refers to the dialog on
        // screen.
        if (null != primarySpeakerDialog) {
            primarySpeakerDialog.dismiss();
            primarySpeakerDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Primary_Speaker);
        builder.setMessage(R.string.Primary_Speaker_Dialog_Message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        primarySpeakerDialog = builder.create();
        primarySpeakerDialog.show();
    }

    private void showCloseZoneDialog() {
        AppLog.debug(getModuleName(), "showCloseZoneDialog");

        // Dismiss any previous instances of this dialog
        if (null != closeDialog) {
            closeDialog.dismiss();
            closeDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Are_you_sure);
        builder.setMessage(R.string.Closing_will_stop_playback);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // While playing or paused with the player not ready, OK only shows a please-wait
                // toast and reopens the dialog. Otherwise a paired zone is stopped and the module
                // returns to the launch list.
                if ((isMusicServiceEnabled() || isMultiRoomEnabled()) && !isPlaybackControlEnabled()) {
                    Toast.makeText(context.getApplicationContext(), R.string.Please_Wait, Toast.LENGTH_SHORT).show();
                    showCloseZoneDialog();
                } else {
                    if (zoneController.isPaired(zone)) {
                        stopZone();
                    }
                    closeZone();
                }
            }
        });

        closeDialog = builder.create();
        closeDialog.show();
    }

    private void closeZone() {
        // setLaunchGroupEditMode clears the switch state and rebuilds the launch list before the
        // callback is told to show the body.
        setLaunchGroupEditMode();
        callback.showBody(getModuleName());
    }

    /**
     * Clears out all temporary switch state.
     */
    private void clearSwitchState() {
        expandCollapseState.setController((Device) null, getModuleName());
        expandCollapseState.setStatus((PlayFiGroup) null, getModuleName());
        expandCollapseState.setSource(ModuleSource.NONE, getModuleName());
    }

    private void stopZone() {
        closePandoraActivity();
        // The command goes out before playback stops and the zone resets.
        PlayerManager.getInstance().dispatchCommand(391808,
                new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zone});
        PlayerManager.getInstance().stopPlayback(zone);
        zoneController.resetZone(zone);

        // Device search restarts only when no zone is paired or pairing and no module holds an
        // active key, which startSwitchLoader adds during a switch.
        boolean bPairedStill = zoneController.numberOfPairedZones() > 0;
        boolean bAttemptingToPair = zoneController.numberOfZonesAttemptingToPair() > 0;
        boolean containsControllerSearchBlockingActions = appSettings.hasActiveKeys();
        AppLog.debug(getModuleName(), "stopZone - unpairing zone: " + zone +
                ", bPairedStill: " + bPairedStill +
                ", bAttemptingToPair: " + bAttemptingToPair + ", containsControllerSearchBlockingActions: " +
                containsControllerSearchBlockingActions);
        if (!bPairedStill && !bAttemptingToPair && !containsControllerSearchBlockingActions) {
            AppLog.debug(getModuleName(), "unpairHandling() - startSearchingForPlayFiDevices()");

            zoneController.startSearchingForPlayFiDevices();
        }
        // Switch state is cleared last, so the next connect starts with no controller, status or
        // source.
        clearSwitchState();
    }

    private void unlinkWithDevice(com.solrovia.playfi.sdk.controller.Device device) {
        AppLog.debug(getModuleName(), "unlinkWithDevice - " + device.getName());
        try {
            zoneController.unlinkDevice(device, zone);
            // Close the linked modules
            for (String s : device.getCompositeIds()) {
                expandCollapseState.addCollapsedModule(s);
            }
            checkViewsCreated();
        } catch (Device.DeviceException ignored) {
        }
    }

    /**
     * startPairingTimeout stops any running pairing timeout task and starts a new one.
     */
    private void startPairingTimeout() {
        AppLog.debug(getModuleName(), "startPairingTimeoutCounter - " + pairingCounter);
        stopPairingTimeout();

        // pairingCounter is not reset here, so a restarted task continues from the current count.
        // STATE_PAIRED, STATE_UNPAIRED and onPostExecute set it back to 0.
        pairingCounterTask = new PairingCounterTask();
        pairingCounterTask.execute();
    }

    /**
     * stopPairingTimeout cancels the running pairing timeout task if it is not null.
     */
    private void stopPairingTimeout() {
        AppLog.debug(getModuleName(), "stopPairingTimeoutCounter - " + pairingCounter);
        // Safe to call with no task running; the field is set to null so startPairingTimeout and
        // saveState see no task.
        if (pairingCounterTask != null) {
            pairingCounterTask.cancel(true);
            pairingCounterTask = null;
        }
    }

    /**
     * Apply the specified ViewMode and visibility to the header view of the Zone.
     * A "SPEAKERS" mode shows the button holder with the action and add/remove buttons.
     * An "ADD_REMOVE" mode shows only the Done button.
     * A "SWITCH" mode shows only the Cancel button.
     *
     * @param visibility     Visibility of the header view; other parts are only updated when visible.
     * @param headerMode     {@link ViewMode} type of Header view to apply.
     * @param bShowActionBtn Whether to show the action button.
     * @param bShowAddRemove Whether to show the add/remove button.
     * @param headerText     Text to use for the header view
     * @param bSelected      Color used for the header background and the button text.
     */
    private void applyViewMode(int visibility, ViewMode headerMode, boolean bShowActionBtn, boolean bShowAddRemove, String headerText, int bSelected) {
        // Only a VISIBLE call updates the color, text and buttons; any other visibility just hides
        // the header and leaves them as they were.
        if (visibility == View.VISIBLE) {
            headerView.setVisibility(View.VISIBLE);
            headerView.setBackgroundColor(bSelected);
            headerTextView.setText(headerText);
            switch (headerMode) {
                case SPEAKERS:
                    buttonHolder.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.GONE);
                    List<Device> devices = zoneController.getDevices(zone, SortOrder.ALPHABETICAL);
                    // editModeEnabled is true when the zone reports at most one device or none.
                    // The action button then takes the header color as its text color, otherwise
                    // the theme's translucent color; enterConnectedNoFooterMode also reads the
                    // flag.
                    editModeEnabled = (null == devices) || (devices.size() <= 1);
                    if (bShowActionBtn) {
                        actionButton.setVisibility(View.VISIBLE);
                        if (editModeEnabled) {
                            actionButton.setTextColor(bSelected);
                        } else {
                            TypedValue typedValue = new TypedValue();
                            context.getTheme()
                                    .resolveAttribute(R.attr.button_curved_translucent_text_color, typedValue, true);
                            // The attribute is read through resourceId, so it must reference a
                            // color resource rather than hold a literal color value.
                            int color = typedValue.resourceId;
                            actionButton.setTextColor(ContextCompat.getColor(context, color));
                        }
                    } else {
                        actionButton.setVisibility(View.GONE);
                    }

                    if (bShowAddRemove) {
                        addRemoveButton.setVisibility(View.VISIBLE);
                        // Critical listening zones also get the header-colored add/remove text,
                        // matching the disabled edit in that zone.
                        if ((getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) || editModeEnabled) {
                            addRemoveButton.setTextColor(bSelected);
                        } else {
                            TypedValue typedValue = new TypedValue();
                            context.getTheme()
                                    .resolveAttribute(R.attr.button_curved_translucent_text_color, typedValue, true);
                            int color = typedValue.resourceId;
                            addRemoveButton.setTextColor(ContextCompat.getColor(context, color));
                        }
                    } else {
                        addRemoveButton.setVisibility(View.GONE);
                    }
                    break;
                case ADD_REMOVE:
                    buttonHolder.setVisibility(View.GONE);
                    doneButton.setVisibility(View.VISIBLE);
                    doneButton.setText(R.string.Done);
                    break;
                case SWITCH:
                    buttonHolder.setVisibility(View.GONE);
                    doneButton.setVisibility(View.VISIBLE);
                    doneButton.setText(R.string.Cancel);
                    break;
            }
        } else {
            // Non-visible calls pass -1 as the color, which is never applied because of this
            // branch.
            headerView.setVisibility(visibility);
        }
    }

    private void cleanUp() {
        // Dismisses any tooltip and hides loading. Each mode setter calls it only when the stored
        // mode actually changes.
        TooltipHelper.dismissTooltip(activity);
        callback.hideLoading();
    }
    private com.solrovia.playfi.speaker.SpeakerTintUtils.BackgroundStyle currentViewMode;
    private EditText searchText;

    private void setLaunchGroupEditMode() {
        AppLog.log(getModuleName(), "setLaunchSpeakerOrGroupMode()");

        if (expandCollapseState.getModuleMode(getModuleName()) != ModuleMode.LAUNCH_A_SPEAKER_OR_GROUP) {
            cleanUp();
        }

        // The mode is stored before the views are rebuilt.
        expandCollapseState.setModuleMode(ModuleMode.LAUNCH_A_SPEAKER_OR_GROUP, getModuleName());

        setBlockersVisible(false);
        // Clears controller, status and source, so the next connect starts from source NONE.
        clearSwitchState();

        int color = ContextCompat.getColor(context, R.color.modular_header_background_color);
        int dividerColor = ContextCompat.getColor(context, R.color.modular_divider_color);
        Drawable desiredIcon = ContextCompat.getDrawable(context, R.drawable.modular_icon_launch_speaker_or_group);

        ArrayList<View> buttonList = new ArrayList<View>();

        LayoutInflater inflater = LayoutInflater.from(context);

        // The critical listening button is inflated again on each call and shows the current zone
        // type; a long press only names the mode in a toast.
        ImageButton criticalListeningButton = (ImageButton) inflater.inflate(R.layout.modular_header_layout_critical_listening_button, null, false);
        criticalListeningButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(activity.getApplicationContext(), R.string.Critical_Listening_Mode, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        updateCriticalListeningIcon(criticalListeningButton);
        setHeaderButtonClickListener(criticalListeningButton);
        buttonList.add(criticalListeningButton);

        ImageButton closeButton = (ImageButton)inflater.inflate(R.layout.modular_header_layout_close_button, null, false);
        setHeaderButtonClickListener(closeButton);
        tintHeaderButton(color, closeButton);

        buttonList.add(closeButton);

        // The status was cleared just above, so getDeviceInfo reports no title here and the zone
        // name is set to null.
        DeviceInfo headerLabels = getDeviceInfo();
        String zoneName = (headerLabels.hasTitle() ? headerLabels.getLabel() : null);
        appSettings.setZoneName(zoneName, appSettings.getZoneIndex(zone));

        setNowPlayingContent(color, desiredIcon, true, context.getString(R.string.Connect), buttonList);

        // Critical listening adds a dark sub-header and a description; other zones get no header
        // views.
        if(getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) {
            removeHeaderViews();

            View criticalModeSubHeader = inflater.inflate(R.layout.modular_sub_header_dark, getHeaderContainer(), false);
            TextView criticalModeSubHeaderText = (TextView) criticalModeSubHeader.findViewById(R.id.text);
            criticalModeSubHeaderText.setText(R.string.Critical_Listening_Mode);
            addHeaderView(criticalModeSubHeader);

            TextView criticalModeDescription = (TextView) inflater.inflate(R.layout.generic_layout_text, getHeaderContainer(), false);
            criticalModeDescription.setText(R.string.Critical_Listening_Mode_Description);
            addHeaderView(criticalModeDescription);
        }
        else {
            removeHeaderViews();
        }
        setHeaderVisibility(color, false);
        tintHeaderIcons(dividerColor);

        super.onModuleVisibility(true);
        setExpandCollapseVisibility(true);
        // Tint index 0 while expanded, 1 while collapsed.
        if (expandCollapseState.isExpanded(getModuleName())) {
            setSpeakerOptionTint(0);
        }
        else {
            setSpeakerOptionTint(1);
        }
        setMusicServiceSelectionVisible(false);
        setNowPlayingExpanded(false);
        onSpeakerOptionSelected(OptionState.HIDDEN);
        applyViewMode(View.GONE, ViewMode.SPEAKERS, false, false, null, -1);

        // The launch list shows devices alphabetically and, outside critical listening, the saved
        // groups above them.
        loadConnectedDevices(SortOrder.ALPHABETICAL);
        loadConnectedGroups();
        setListItems(buildListItems(false));
    }

    private void setConnectedSelectMusicMode() {
        AppLog.log(getModuleName(), "setConnectedOrConnectingSelectMusicMode()");

        if (expandCollapseState.getModuleMode(getModuleName()) != ModuleMode.CONNECTED_OR_CONNECTING_SELECT_MUSIC) {
            cleanUp();
        }

        expandCollapseState.setModuleMode(ModuleMode.CONNECTED_OR_CONNECTING_SELECT_MUSIC, getModuleName());

        setBlockersVisible(false);

        ModuleSource source = expandCollapseState.getSource(getModuleName());

        // A NONE source becomes CONNECTING, so a fresh connect shows "connecting to" until
        // onDestroy() promotes the source to CONNECTED_NO_FOOTER after pairing.
        if (source == ModuleSource.NONE) {
            source = ModuleSource.CONNECTING;
            expandCollapseState.setSource(ModuleSource.CONNECTING, getModuleName());
        }

        Pair<MusicService, PlayerTypes.MusicService> musicServicePair = getCurrentOrPreviousMusicService();

        setupSelectMusicHeader();
        setMusicServiceSelectionVisible(false);
        setNowPlayingExpanded(true);

        updateMusicServiceSelectionView();

        // The second argument true makes the connection header ignore service colors in this mode.
        showConnectionHeaderWithIcon(source != ModuleSource.CONNECTING, true, musicServicePair.first);
        loadConnectedDevices(SortOrder.CONNECTED_TO_ZONE);
        setListItems(buildVolumeItems(musicServicePair.first));

        // Connecting and no-footer sources hide the expand control and the header row. Any other
        // source, such as CONNECTED_FOOTER, shows the Speakers header in the default background
        // color.
        if(source == ModuleSource.CONNECTING || source == ModuleSource.CONNECTED_NO_FOOTER) {
            super.onModuleVisibility(false);
            setExpandCollapseVisibility(false);

            onSpeakerOptionSelected(OptionState.SELECT_MUSIC);
            applyViewMode(View.GONE, ViewMode.SPEAKERS, false, false, null, -1);

            setExpandCollapseSpeakerOptionColor(0);
            setSpeakerOptionTint(1);
        }

        // Connected with footer
        else {
            int color = ContextCompat.getColor(context, R.color.modular_header_background_color);

            super.onModuleVisibility(true);
            setExpandCollapseVisibility(true);

            onSpeakerOptionSelected(OptionState.HIDDEN);
            applyViewMode(View.VISIBLE, ViewMode.SPEAKERS, false, false, activity.getString(R.string.Speakers), color);

            setSpeakerOptionTint(0);
        }
    }

    private void setConnectedSwitchDeviceMode() {
        AppLog.log(getModuleName(), "setConnectedOrConnectingSwitchDeviceMode()");

        if (expandCollapseState.getModuleMode(getModuleName()) != ModuleMode.CONNECTED_OR_CONNECTING_SWITCH_DEVICE) {
            cleanUp();
        }

        expandCollapseState.setModuleMode(ModuleMode.CONNECTED_OR_CONNECTING_SWITCH_DEVICE, getModuleName());

        setBlockersVisible(false);

        ModuleSource source = expandCollapseState.getSource(getModuleName());

        if (source == ModuleSource.NONE) {
            source = ModuleSource.CONNECTING;
            expandCollapseState.setSource(ModuleSource.CONNECTING, getModuleName());
        }

        Pair<MusicService, PlayerTypes.MusicService> musicServicePair = getCurrentOrPreviousMusicService();

        // Unlike select music, this mode keeps the now-playing header of the current or previous
        // service and then adds a "playback will resume shortly" header view.
        setupConnectedHeader(musicServicePair.first, musicServicePair.second);
        updateNowPlaying();

        setMusicServiceSelectionVisible(false);
        setNowPlayingExpanded(false);

        showPlaybackResumeHeader(musicServicePair.first);
        showConnectionHeader(source != ModuleSource.CONNECTING, musicServicePair.first);
        loadConnectedDevices(SortOrder.CONNECTED_TO_ZONE);
        setListItems(buildVolumeItems(musicServicePair.first));

        if(source == ModuleSource.CONNECTING || source == ModuleSource.CONNECTED_NO_FOOTER) {
            super.onModuleVisibility(false);
            setExpandCollapseVisibility(false);

            onSpeakerOptionSelected(OptionState.SELECT_MUSIC);
            applyViewMode(View.GONE, ViewMode.SPEAKERS, false, false, null, -1);

            setExpandCollapseSpeakerOptionColor(0);
            setSpeakerOptionTint(1);
        }

        // Connected with footer
        else {
            // The header color is the service's header color when it has one (not -1), else the
            // default background.
            int color = musicServicePair.first != null && musicServicePair.first.getHeaderColor() != -1 ? ContextCompat.getColor(context, musicServicePair.first.getHeaderColor())
                    : ContextCompat.getColor(context, R.color.modular_header_background_color);

            super.onModuleVisibility(true);
            setExpandCollapseVisibility(true);

            onSpeakerOptionSelected(OptionState.HIDDEN);
            applyViewMode(View.VISIBLE, ViewMode.SPEAKERS, false, false, activity.getString(R.string.Speakers), color);

            setSpeakerOptionTint(0);
        }
    }

    private void showPlaybackResumeHeader(MusicService service) {
        // Uses the service icon when the service has one, else the speaker icon. The view is added
        // to the header container on each call.
        final Drawable speaker = ContextCompat.getDrawable(context, R.drawable.modular_icon_speaker_custom_name);
        final Drawable serviceIcon;

        if(service != null) {
            serviceIcon = service.getIconResId() != -1 ? ContextCompat.getDrawable(context, service.getIconResId()) : speaker;
        }
        else {
            serviceIcon = speaker;
        }

        View resumePlaybackHeader = LayoutInflater.from(context).inflate(R.layout.modular_header_art_text, getHeaderContainer(), false);
        ImageView art = (ImageView) resumePlaybackHeader.findViewById(R.id.art);
        art.setImageDrawable(serviceIcon);
        TextView textView = (TextView) resumePlaybackHeader.findViewById(R.id.text);
        textView.setText(R.string.Playback_will_resume_shortly);
        addHeaderView(resumePlaybackHeader);
    }

    @Override
    public void onModuleVisibilityChanged(boolean enabled) {
        // Outside the two connecting modes this only forwards to the base class. In them, a
        // CONNECTED_NO_FOOTER source is upgraded to CONNECTED_FOOTER and the Speakers header row
        // appears, ignoring the enabled flag; a CONNECTING source is left untouched.
        ModuleMode mode = expandCollapseState.getModuleMode(getModuleName());
        ModuleSource source = expandCollapseState.getSource(getModuleName());

        if (mode != ModuleMode.CONNECTED_OR_CONNECTING_SELECT_MUSIC && mode != ModuleMode.CONNECTED_OR_CONNECTING_SWITCH_DEVICE) {
            super.onModuleVisibility(enabled);
        }
        // A connected module without footer now gets its footer and speaker header
        else if (source == ModuleSource.CONNECTED_NO_FOOTER) {
            expandCollapseState.setSource(ModuleSource.CONNECTED_FOOTER, getModuleName());

            super.onModuleVisibility(true);
            setExpandCollapseVisibility(true);
            setSpeakerOptionTint(0);

            if (!isOptionsOpen()) {
                setExpandCollapseSpeakerOptionColor(8);
            }

            Pair<MusicService, PlayerTypes.MusicService> musicServicePair = getCurrentOrPreviousMusicService();

            int color = musicServicePair.first != null && musicServicePair.first.getHeaderColor() != -1 ? ContextCompat.getColor(context, musicServicePair.first.getHeaderColor())
                    : ContextCompat.getColor(context, R.color.modular_header_background_color);

            onSpeakerOptionSelected(OptionState.HIDDEN);
            applyViewMode(View.VISIBLE, ViewMode.SPEAKERS, false, false, activity.getString(R.string.Speakers), color);
        }
        else if (source == ModuleSource.CONNECTED_FOOTER || source == ModuleSource.NONE) {
            super.onModuleVisibility(enabled);
        }
    }

    @Override
    protected com.solrovia.playfi.speaker.SpeakerTintUtils.BackgroundStyle getTintMode() {
        return currentViewMode;
    }

    private void showConnectionHeader(boolean isConnectionComplete, MusicService service) {
        showConnectionHeaderWithIcon(isConnectionComplete, false, service);
    }

    private void showConnectionHeaderWithIcon(boolean isConnectionComplete, boolean bIgnoreMusicServiceColors, MusicService service) {
        int color = ContextCompat.getColor(context, R.color.modular_header_background_color);
        // The service's footer color replaces the default when present and not ignored.
        if(!bIgnoreMusicServiceColors) {
            color = service != null ? (service.getFooterColor() != -1 ? ContextCompat.getColor(context, service.getFooterColor()) : color) : color;
        }

        final String header = getDeviceInfo().getLabel();
        int stringToDisplay = isConnectionComplete ? R.string.Connected_to_Device_Name : R.string.Connecting_to_Device_Name;

        // Falls back to the generic Speaker string when no label can be derived.
        String finalHeader = TextUtils.isEmpty(header) ? context.getString(R.string.Speaker) : header;

        // A selected group keeps the icon slot hidden even when connected. A controller device
        // shows the slot and gets an icon only once connected; with neither, the slot stays
        // hidden.
        boolean bHideIcon = true;

        Device controllerDevice = expandCollapseState.getController(getModuleName());
        PlayFiGroup button = expandCollapseState.getStatus(getModuleName());
        Drawable desiredIcon = null;

        // Draw the icon
        if(button != null) {
            if(isConnectionComplete) {
                desiredIcon = ContextCompat.getDrawable(context, R.drawable.modular_icon_speaker_group);
            }
        }
        else if(controllerDevice != null) {
            if(isConnectionComplete) {
                AtomicBoolean bUpdated = new AtomicBoolean(false);
                int tintColorId;

                // The tint resource is chosen from whether the header color is dark.
                if(expandCollapseState.isDarkColor(color)) {
                    tintColorId = R.color.modular_header_icon_dark_color;
                }
                else {
                    tintColorId = R.color.modular_header_icon_light_color;
                }

                desiredIcon = deviceTextFormatter.getIcon(controllerDevice, tintColorId, bUpdated, null, null, null, null, prepareListHeightAnimation());
            }
            bHideIcon = false;
        }

        setSelectMusicContent(color, String.format(context.getString(stringToDisplay), finalHeader), desiredIcon, bHideIcon);
    }

    private void setConnectedEditMode() {
        AppLog.log(getModuleName(), "setConnectedEditMode()");
        List<Device> groupedDevices = zoneController.getDevices(zone, SortOrder.ALPHABETICAL);

        // Edit needs at least two devices in the zone; with one or none only a toast is shown and
        // the mode is unchanged.
        if (groupedDevices == null || groupedDevices.size() <= 1) {
            Toast.makeText(activity.getApplicationContext(), R.string.Add_Remove_No_Speakers, Toast.LENGTH_SHORT).show();
            return;
        }

        if (expandCollapseState.getModuleMode(getModuleName()) != ModuleMode.CONNECTED_SPEAKER_EDIT) {
            cleanUp();
        }

        expandCollapseState.setModuleMode(ModuleMode.CONNECTED_SPEAKER_EDIT, getModuleName());
        expandCollapseState.setSource(ModuleSource.NONE, getModuleName());

        setBlockersVisible(true);

        Pair<MusicService, PlayerTypes.MusicService> musicServicePair = getCurrentOrPreviousMusicService();

        // An active or prepared player, or a current item while the controller is not playing,
        // keeps edit mode. Otherwise the source is set to CONNECTED_FOOTER and the module falls
        // back to select music, which then shows the Speakers header row.
        if (playerController.isActive(zone) || playerController.isPrepared(zone)) {
            setupConnectedHeader(musicServicePair.first, musicServicePair.second);
            updateNowPlaying();
        }
        else if ((playerController.getCurrentItem(zone) != null) && !zoneController.isPlaying()) {
            setupConnectedHeader(musicServicePair.first, musicServicePair.second);
            updateNowPlaying();
        }
        else {
            expandCollapseState.setSource(ModuleSource.CONNECTED_FOOTER, getModuleName());
            setConnectedSelectMusicMode();
            return;
        }

        super.onModuleVisibility(true);
        setExpandCollapseVisibility(true);
        if (expandCollapseState.isExpanded(getModuleName())) {
            setSpeakerOptionTint(0);
        }
        else {
            setSpeakerOptionTint(1);
        }
        setMusicServiceSelectionVisible(true);
        setNowPlayingExpanded(false);
        updateMusicServiceSelectionView();
        onSpeakerOptionSelected(OptionState.HIDDEN);

        int color = musicServicePair.first != null && musicServicePair.first.getHeaderColor() != -1 ? ContextCompat.getColor(context, musicServicePair.first.getHeaderColor())
                : ContextCompat.getColor(context, R.color.modular_header_background_color);

        // ADD_REMOVE view mode shows only the Done button over the checkbox list.
        applyViewMode(View.VISIBLE, ViewMode.ADD_REMOVE, true, true, activity.getString(R.string.Add_Remove_Speakers), color);

        loadConnectedDevices(SortOrder.ALPHABETICAL);
        setListItems(buildSpeakerItems(musicServicePair.first));
    }

    private void setConnectedControlMode() {
        AppLog.log(getModuleName(), "setConnectedControlMode()");
        if (expandCollapseState.getModuleMode(getModuleName()) != ModuleMode.CONNECTED_SPEAKER_CONTROL) {
            cleanUp();
        }

        expandCollapseState.setModuleMode(ModuleMode.CONNECTED_SPEAKER_CONTROL, getModuleName());
        // The source is reset to NONE here; the fallback to select music below sets it to
        // CONNECTED_FOOTER instead.
        expandCollapseState.setSource(ModuleSource.NONE, getModuleName());

        setBlockersVisible(false);

        Pair<MusicService, PlayerTypes.MusicService> musicServicePair = getCurrentOrPreviousMusicService();

        // Same player test as edit mode: without an active, prepared or held item the module falls
        // back to select music.
        if (playerController.isActive(zone) || playerController.isPrepared(zone)) {
            if (!isMusicServiceSelectionVisible()) {
                setMusicServiceSelectionVisible(true);
                setNowPlayingExpanded(false);
            }

            setupConnectedHeader(musicServicePair.first, musicServicePair.second);
            updateNowPlaying();
        }
        else {
            if ((playerController.getCurrentItem(zone) != null) && !zoneController.isPlaying()) {
                setupConnectedHeader(musicServicePair.first, musicServicePair.second);
                updateNowPlaying();
            }
            else {
                expandCollapseState.setSource(ModuleSource.CONNECTED_FOOTER, getModuleName());
                setConnectedSelectMusicMode();
                return;
            }
        }

        super.onModuleVisibility(true);
        setExpandCollapseVisibility(true);

        if (expandCollapseState.isExpanded(getModuleName())) {
            setSpeakerOptionTint(0);
        }
        else {
            setSpeakerOptionTint(1);
        }

        setMusicServiceSelectionVisible(true);
        setNowPlayingExpanded(false);
        updateMusicServiceSelectionView();
        onSpeakerOptionSelected(OptionState.HIDDEN);

        int color = musicServicePair.first != null && musicServicePair.first.getHeaderColor() != -1 ? ContextCompat.getColor(context, musicServicePair.first.getHeaderColor())
                : ContextCompat.getColor(context, R.color.modular_header_background_color);

        // SPEAKERS view mode with both the switch and add/remove buttons.
        applyViewMode(View.VISIBLE, ViewMode.SPEAKERS, true, true, activity.getString(R.string.Speakers), color);

        loadConnectedDevices(SortOrder.CONNECTED_TO_ZONE);
        setListItems(buildVolumeItems(musicServicePair.first));
    }

    private void setSwitchDeviceMode() {
        // Follows setConnectedEditMode step by step, but with the SWITCH view mode, the
        // Switch_Speakers header, and the full device and group list with compatibility marks.
        List<Device> groupedDevices = zoneController.getDevices(zone, SortOrder.ALPHABETICAL);

        if (groupedDevices == null || groupedDevices.size() <= 1) {
            Toast.makeText(activity.getApplicationContext(), R.string.Switch_Not_Available, Toast.LENGTH_SHORT).show();
            return;
        }

        if (expandCollapseState.getModuleMode(getModuleName()) != ModuleMode.SWITCH_DEVICE) {
            cleanUp();
        }

        expandCollapseState.setModuleMode(ModuleMode.SWITCH_DEVICE, getModuleName());
        expandCollapseState.setSource(ModuleSource.NONE, getModuleName());

        setBlockersVisible(true);

        Pair<MusicService, PlayerTypes.MusicService> musicServicePair = getCurrentOrPreviousMusicService();

        if (playerController.isActive(zone) || playerController.isPrepared(zone)) {
            setupConnectedHeader(musicServicePair.first, musicServicePair.second);
            updateNowPlaying();
        }
        else if ((playerController.getCurrentItem(zone) != null) && !zoneController.isPlaying()) {
            setupConnectedHeader(musicServicePair.first, musicServicePair.second);
            updateNowPlaying();
        }
        else {
            expandCollapseState.setSource(ModuleSource.CONNECTED_FOOTER, getModuleName());
            setConnectedSelectMusicMode();
            return;
        }

        super.onModuleVisibility(true);
        setExpandCollapseVisibility(true);
        if (expandCollapseState.isExpanded(getModuleName())) {
            setSpeakerOptionTint(0);
        }
        else {
            setSpeakerOptionTint(1);
        }
        setMusicServiceSelectionVisible(true);
        setNowPlayingExpanded(false);
        updateMusicServiceSelectionView();
        onSpeakerOptionSelected(OptionState.HIDDEN);

        int color = musicServicePair.first != null && musicServicePair.first.getHeaderColor() != -1 ? ContextCompat.getColor(context, musicServicePair.first.getHeaderColor())
                : ContextCompat.getColor(context, R.color.modular_header_background_color);

        applyViewMode(View.VISIBLE, ViewMode.SWITCH, true, true, activity.getString(R.string.Switch_Speakers), color);

        loadConnectedDevices(SortOrder.ALPHABETICAL);
        loadConnectedGroups();
        setListItems(buildListItems(true));
    }

    /**
     * Header labels derived by getDeviceInfo: label names the zone, secondaryLabel may add a "+N"
     * count, and selectable (read through hasTitle) is true only when a group is selected.
     */
    private class DeviceInfo {
        private final String label;
        private final String secondaryLabel;
        private final boolean selectable;

        DeviceInfo(String label, String secondaryLabel, boolean selectable) {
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
    private EditText editText;

    /**
     * Set on each getCurrentOrPreviousMusicService call from the chosen service's background
     * style, or AUTOMATIC when no service is known.
     */
    private SpeakerTintUtils.BackgroundStyle currentTintingOptions;

    private void setupConnectedHeader(MusicService style, PlayerTypes.MusicService audioContentSource) {
        String activeTitle = null;
        // The source must not be null; getCurrentOrPreviousMusicService supplies NO_MEDIA rather
        // than null when no service is known.
        Preconditions.checkNotNull(audioContentSource, "audioContentSourceEnum is null");
        int backgroundColor = ContextCompat.getColor(context, com.polk.playfi.R.color.modular_header_background_color);
        int dividerColor = ContextCompat.getColor(context, com.polk.playfi.R.color.modular_divider_color);
        Drawable icon = ContextCompat.getDrawable(context, com.polk.playfi.R.drawable.modular_icon_speaker_custom_name);
        int headerColor;
        // Service colors replace the defaults one at a time, with -1 meaning the service has no
        // value for that color.
        if (style != null) {
            if (style.getIconResId() != -1) {
                icon = ContextCompat.getDrawable(context, style.getIconResId());
            }
            headerColor = style.getHeaderColor() == -1 ? backgroundColor
                    : ContextCompat.getColor(context, style.getHeaderColor());
            backgroundColor = style.getFooterColor() != -1
                    ? ContextCompat.getColor(context, style.getFooterColor()) : backgroundColor;
            dividerColor = style.getHairlineColor() != -1
                    ? ContextCompat.getColor(context, style.getHairlineColor()) : dividerColor;
        } else {
            headerColor = backgroundColor;
        }
        // In the switch-connecting mode the icon shows the target: a tinted group icon when a
        // group is selected, else the selected device's resolved icon.
        if (expandCollapseState.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_OR_CONNECTING_SWITCH_DEVICE) {
            Device selectedDevice = expandCollapseState.getController(getModuleName());
            if (expandCollapseState.getStatus(getModuleName()) != null) {
                Drawable groupIcon = ContextCompat.getDrawable(context,
                        com.polk.playfi.R.drawable.modular_icon_speaker_group);
                int iconColorRes = !expandCollapseState.isDarkColor(headerColor)
                        ? com.polk.playfi.R.color.modular_header_icon_dark_color
                        : com.polk.playfi.R.color.modular_header_icon_light_color;
                icon = SpeakerTintUtils.tintDrawableWithColor(groupIcon, ContextCompat.getColor(context, iconColorRes));
            } else if (selectedDevice != null) {
                AtomicBoolean usedColor = new AtomicBoolean(false);
                int iconColorRes = !expandCollapseState.isDarkColor(headerColor)
                        ? com.polk.playfi.R.color.modular_header_icon_dark_color
                        : com.polk.playfi.R.color.modular_header_icon_light_color;
                icon = this.deviceTextFormatter.getIcon(selectedDevice, iconColorRes, usedColor, null, null,
                        null, null, prepareListHeightAnimation());
            }
        }
        ArrayList<View> headerButtons = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(context);
        ImageButton musicButton = (ImageButton) inflater.inflate(
                com.polk.playfi.R.layout.modular_header_layout_music_button, null, false);
        setHeaderButtonClickListener(musicButton);
        tintHeaderButton(headerColor, musicButton);
        headerButtons.add(musicButton);
        ImageButton closeButton = (ImageButton) inflater.inflate(
                com.polk.playfi.R.layout.modular_header_layout_close_button, null, false);
        setHeaderButtonClickListener(closeButton);
        tintHeaderButton(headerColor, closeButton);
        headerButtons.add(closeButton);
        DeviceInfo deviceInfo = getDeviceInfo();
        // Only a selected group gives a title; otherwise the title is null.
        String title = deviceInfo.hasTitle() ? deviceInfo.getLabel() : activeTitle;
        appSettings.setZoneName(title, appSettings.getZoneIndex(zone));
        setNowPlayingContent(headerColor, icon, false, deviceInfo.getSecondaryLabel(), headerButtons);
        if (getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) {
            removeHeaderViews();
            View view = inflater.inflate(com.polk.playfi.R.layout.modular_sub_header_dark, getHeaderContainer(),
                    false);
            ((TextView) view.findViewById(com.polk.playfi.R.id.text))
                    .setText(com.polk.playfi.R.string.Critical_Listening_Mode);
            addHeaderView(view);
        } else {
            removeHeaderViews();
        }
        setHeaderVisibility(backgroundColor, true);
        tintHeaderIcons(dividerColor);
        AppLog.log(getModuleName(), "About to set playback controls - audioContentSourceEnum: " + audioContentSource);
        // Playback button visibility and icons come from appSettings' config for the source, with
        // false as the second argument.
        ButtonConfig buttonConfig = appSettings.getButtonConfig(audioContentSource, false);
        updateNowPlayingState(buttonConfig.isPreviousVisible(), buttonConfig.isPlayPauseVisible(),
                buttonConfig.isForwardVisible(), buttonConfig.getPreviousIcon(), buttonConfig.getPlayPauseIcon(),
                buttonConfig.getForwardIcon());
        resetNowPlaying();
    }

    private void setupSelectMusicHeader() {
        // Uses the default colors and a single close button. The title follows the same group-only
        // rule as setupConnectedHeader.
        ArrayList<View> headerButtons = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(context);
        ImageButton closeButton = (ImageButton) inflater.inflate(
                com.polk.playfi.R.layout.modular_header_layout_close_button, null, false);
        setHeaderButtonClickListener(closeButton);
        int backgroundColor = ContextCompat.getColor(context, com.polk.playfi.R.color.modular_header_background_color);
        int dividerColor = ContextCompat.getColor(context, com.polk.playfi.R.color.modular_divider_color);
        tintHeaderButton(backgroundColor, closeButton);
        headerButtons.add(closeButton);
        DeviceInfo deviceInfo = getDeviceInfo();
        String title = deviceInfo.hasTitle() ? deviceInfo.getLabel() : null;
        appSettings.setZoneName(title, appSettings.getZoneIndex(zone));
        setNowPlayingContent(backgroundColor,
                ContextCompat.getDrawable(context, com.polk.playfi.R.drawable.modular_icon_select_music_source), true,
                context.getString(com.polk.playfi.R.string.Select_Your_Music), headerButtons);
        if (getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) {
            removeHeaderViews();
            View view = inflater.inflate(com.polk.playfi.R.layout.modular_sub_header_dark, getHeaderContainer(),
                    false);
            ((TextView) view.findViewById(com.polk.playfi.R.id.text))
                    .setText(com.polk.playfi.R.string.Critical_Listening_Mode);
            addHeaderView(view);
        } else {
            removeHeaderViews();
        }
        setHeaderVisibility(backgroundColor, false);
        tintHeaderIcons(dividerColor);
    }

    private Pair<MusicService, PlayerTypes.MusicService> getCurrentOrPreviousMusicService() {
        // Prefers the current source when it maps to a known service type, else the previous
        // source, else (null, NO_MEDIA). Callers null-check the first element, the built service
        // info; the second is never null. e.g. an unknown current source and a known previous one
        // give that service's info with the previous source.
        PlayerTypes.MusicService currentSource = playerController.getCurrentAudioSource(zone);
        ApplicationSingleton.ServiceType currentService = ApplicationSingleton.getServiceType(currentSource);
        PlayerTypes.MusicService previousSource = playerController.getPreviousSource(zone);
        ApplicationSingleton.ServiceType previousService = ApplicationSingleton.getServiceType(previousSource);
        Pair<MusicService, PlayerTypes.MusicService> pair;
        if (currentService != null) {
            MusicService style = appSettings.buildServiceInfo(currentService);
            pair = new Pair<>(style, currentSource);
            currentTintingOptions = style.getBackgroundStyle();
        } else if (previousService != null) {
            MusicService style = appSettings.buildServiceInfo(previousService);
            pair = new Pair<>(style, previousSource);
            currentTintingOptions = style.getBackgroundStyle();
        } else {
            pair = new Pair<>(null, PlayerTypes.MusicService.NO_MEDIA);
            currentTintingOptions = SpeakerTintUtils.BackgroundStyle.AUTOMATIC;
        }
        AppLog.d(getModuleName(),
                "getCurrentOrPreviousMusicService() - serviceEnum: " + currentService + ", previousServiceEnum: "
                + previousService + ", mCurrentTintingOptions: " + currentTintingOptions);
        return pair;
    }

    private DeviceInfo getDeviceInfo() {
        PlayFiGroup group = expandCollapseState.getStatus(getModuleName());
        String label = "";
        String secondaryLabel = "";
        boolean selectable;
        // With a selected group both labels are the group name and the info is selectable.
        if (group != null) {
            secondaryLabel = group.getName();
            label = group.getName();
            selectable = true;
        } else {
            List<Device> devices = zoneController.getDevices(zone, SortOrder.CONNECTED_TO_ZONE);
            // Otherwise, when paired, both labels come from the primary device and the secondary
            // label adds the count of the other devices; e.g. a primary plus two others gives
            // "Name +2".
            if (devices != null && zoneController.isPaired(prepareListHeightAnimation())) {
                Device primaryDevice = zoneController.getPrimaryDevice(zone);
                if (primaryDevice != null) {
                    secondaryLabel = primaryDevice.getName();
                    label = primaryDevice.getName();
                    // Number of other speakers grouped with the primary one.
                    int otherCount = devices.size() - 1;
                    if (otherCount >= 1) {
                        secondaryLabel = secondaryLabel + " +" + otherCount;
                    }
                }
            }
            // Empty labels fall back to the module's controller device, which is set during a
            // connect before pairing completes.
            Device selectedDevice = expandCollapseState.getController(getModuleName());
            if (TextUtils.isEmpty(label) && selectedDevice != null) {
                label = selectedDevice.getName();
            }
            if (TextUtils.isEmpty(secondaryLabel) && selectedDevice != null) {
                secondaryLabel = selectedDevice.getName();
            }
            selectable = false;
        }
        return new DeviceInfo(label, secondaryLabel, selectable);
    }

    private void tintHeaderButton(int color, ImageButton button) {
        Drawable drawable = button.getDrawable();
        button.setImageDrawable(SpeakerTintUtils.tintIcon(context, color, drawable, getTintMode()));
        // Before Lollipop the button is invalidated explicitly after its drawable is replaced.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            button.invalidate();
        }
    }

    private void setHeaderButtonClickListener(ImageButton button) {
        // Every header image button goes to onViewClicked, which dispatches by view id.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZoneModule.this.onViewClicked(view);
            }
        });
    }

    private void updateCriticalListeningIcon(ImageButton button) {
        if (getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) {
            button.setImageResource(com.polk.playfi.R.drawable.modular_icon_critical_listening_on);
        } else {
            button.setImageResource(com.polk.playfi.R.drawable.modular_icon_critical_listening);
        }
    }

    private void enterConnectedNoFooterMode() {
        // Marks the source CONNECTED_NO_FOOTER. When expanded it shows the service selection with
        // an animation, except when editModeEnabled is set and nothing is playing or paused, where
        // it only expands now playing. A collapsed module only hides through the base class.
        expandCollapseState.setSource(ModuleSource.CONNECTED_NO_FOOTER, getModuleName());
        if (expandCollapseState.isExpanded(getModuleName())) {
            if (!editModeEnabled) {
                animateLayoutChange(transitionListener);
                setMusicServiceSelectionVisible(true);
            } else if (!playerController.isPlaying(zone) && !playerController.isPaused(zone)) {
                setNowPlayingExpanded(true);
            } else {
                animateLayoutChange(transitionListener);
                setMusicServiceSelectionVisible(true);
            }
        } else {
            super.onModuleVisibility(false);
        }
    }

    private void returnToConnectedNoFooterMode() {
        // Same steps and branches as enterConnectedNoFooterMode.
        expandCollapseState.setSource(ModuleSource.CONNECTED_NO_FOOTER, getModuleName());
        if (expandCollapseState.isExpanded(getModuleName())) {
            if (!editModeEnabled) {
                animateLayoutChange(transitionListener);
                setMusicServiceSelectionVisible(true);
            } else if (!playerController.isPlaying(zone) && !playerController.isPaused(zone)) {
                setNowPlayingExpanded(true);
            } else {
                animateLayoutChange(transitionListener);
                setMusicServiceSelectionVisible(true);
            }
        } else {
            super.onModuleVisibility(false);
        }
    }

    private void loadConnectedDevices(SortOrder filter) {
        // Replaces the snapshot under its own lock and skips null entries; a null list from the
        // controller leaves it empty.
        synchronized (connectedDevices) {
            connectedDevices.clear();
            List<Device> devices = zoneController.getDevices(zone, filter);
            if (devices != null) {
                for (Device device : devices) {
                    if (device != null) {
                        connectedDevices.add(device);
                    }
                }
            }
        }
    }

    private void loadConnectedGroups() {
        // Critical listening zones get an empty group list, so no group rows are built for them.
        if (getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) {
            connectedGroups.clear();
        } else {
            synchronized (connectedGroups) {
                connectedGroups.clear();
                List<PlayFiGroup> groups = zoneController.getGroups();
                if (groups != null) {
                    for (PlayFiGroup group : groups) {
                        if (group != null) {
                            connectedGroups.add(group);
                        }
                    }
                }
            }
        }
    }

    private List<SpeakerItem> buildSpeakerItems(MusicService style) {
        List<SpeakerItem> items = new ArrayList<>();
        synchronized (connectedDevices) {
            // colorIndex advances for each in-zone row and for each row whose resolved icon used a
            // color, and picks the icon color modulo iconColors.size().
            int colorIndex = 0;
            for (Device device : connectedDevices) {
                if (device != null) {
                    AtomicBoolean usedColor = new AtomicBoolean(false);
                    AtomicBoolean statusAsSubtext = new AtomicBoolean(false);
                    AtomicBoolean unavailable = new AtomicBoolean(false);
                    AtomicBoolean errorState = new AtomicBoolean(false);
                    StringBuilder statusText = new StringBuilder();
                    int colorSlot = colorIndex % SpeakerIconResolver.iconColors.size();
                    int iconColorRes = SpeakerIconResolver.iconColors.get(colorSlot).intValue();
                    SpeakerItem item;
                    // Devices that are neither the primary device nor in the paired zone become
                    // unchecked rows, or progress rows while updating; the primary device and
                    // in-zone devices become checked rows.
                    if (!device.equals(zoneController.getPrimaryDevice(zone))
                            && (!zoneController.isPaired(zone) || !zoneController.isDeviceInZone(device, zone))) {
                        if (zoneController.isUpdateInProgressForDevice(device)) {
                            item = new SpeakerItem(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_PROGRESS);
                            item.setIcon(deviceTextFormatter.getIcon(device, iconColorRes, usedColor,
                                    statusAsSubtext, statusText, unavailable, errorState, prepareListHeightAnimation()));
                            if (style != null) {
                                item.setStepCount(ContextCompat.getColor(context, style.getCheckboxColor()));
                            }
                        } else {
                            item = new SpeakerItem(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_CHECKBOX);
                            item.setChecked(false);
                            item.setIcon(deviceTextFormatter.getIcon(device, iconColorRes, usedColor,
                                    statusAsSubtext, statusText, unavailable, errorState, prepareListHeightAnimation()));
                            if (style != null) {
                                item.setStepCount(ContextCompat.getColor(context, style.getCheckboxColor()));
                            }
                        }
                    } else {
                        item = new SpeakerItem(ListItemType.LIST_ITEM_PLAYBACK_ICON_TEXT_SUBTEXT_CHECKBOX);
                        item.setChecked(true);
                        item.setPageSize(ContextCompat.getColor(context, iconColorRes));
                        if (style != null) {
                            item.setStepCount(ContextCompat.getColor(context, style.getCheckboxColor()));
                        }
                        if (zoneController.isAuxiliaryPluggedIntoDevice(device)) {
                            item.setSummary(ApplicationSingleton.createColoredText(ContextCompat.getColor(context, android.R.color.black),
                                    new CharSequence[]{context.getString(com.polk.playfi.R.string.Connect_line_out)}));
                        }
                        // The primary row is marked busy, labelled Primary Speaker and drawn in
                        // the disabled checkbox color.
                        if (device.equals(zoneController.getPrimaryDevice(zone))) {
                            item.setBusy(true);
                            item.setAvailable(false);
                            item.setSummary(context.getString(com.polk.playfi.R.string.Primary_Speaker));
                            item.setPageSize(ContextCompat.getColor(context,
                                    com.polk.playfi.R.color.modular_disabled_checkbox));
                            item.setStepCount(ContextCompat.getColor(context,
                                    com.polk.playfi.R.color.modular_disabled_checkbox));
                        }
                        colorIndex++;
                    }
                    String name = device.getName();
                    item.setTag(device);
                    item.setAvailable(true);
                    if (usedColor.get()) {
                        colorIndex++;
                    }
                    // Unavailable rows are marked busy with red subtext in an error state, black
                    // otherwise, and get the disabled checkbox color.
                    if (unavailable.get()) {
                        int subtextColor = errorState.get()
                                ? ContextCompat.getColor(context, android.R.color.holo_red_dark)
                                : ContextCompat.getColor(context, android.R.color.black);
                        item.setBusy(true);
                        item.setOrder(subtextColor);
                        item.setStepCount(ContextCompat.getColor(context,
                                com.polk.playfi.R.color.modular_disabled_checkbox));
                    }
                    // Status text goes either to the summary line or in brackets after the name,
                    // as the resolver decided; e.g. name Kitchen with status Updating gives
                    // "Kitchen (Updating)".
                    if (statusAsSubtext.get()) {
                        item.setSummary(statusText.toString());
                    } else {
                        name = statusText.length() > 0 ? name + " (" + statusText + ")" : name;
                    }
                    item.setName(name);
                    items.add(item);
                }
            }
        }
        // The list always ends with the save-as-group row, tagged with the string onListItemClick
        // checks for.
        SpeakerItem saveGroupItem = new SpeakerItem(ListItemType.LIST_ITEM_ICON_TEXT);
        saveGroupItem.setIcon(ContextCompat.getDrawable(context, com.polk.playfi.R.drawable.modular_icon_speaker_group));
        saveGroupItem.setName(context.getString(com.polk.playfi.R.string.Save_as_Group_Question));
        saveGroupItem.setTag("com.solrovia.playfi.speaker.ZoneModule.save_as_group_item");
        items.add(saveGroupItem);
        return items;
    }

    private List<SpeakerItem> buildVolumeItems(MusicService style) {
        List<SpeakerItem> items = new ArrayList<>();
        synchronized (connectedDevices) {
            // With no service info the slider color is the fixed value -666.
            int volumeColor = style != null ? ContextCompat.getColor(context, style.getVolumeSliderColor()) : -666;
            for (Device device : connectedDevices) {
                if (device != null) {
                    Device.VolumeType volumeType = device.getVolumeType();
                    // STEP and NONE devices get a text row with a volume-not-supported note.
                    // ABSOLUTE devices get a slider with average and maximum volume, unless AUX is
                    // plugged in, which gives a line-out note instead. Each row carries the zone
                    // control context menu.
                    switch (volumeType) {
                        case STEP:
                        case NONE:
                            {
                                SpeakerItem item = new SpeakerItem(ListItemType.LIST_ITEM_TEXT_SUBTEXT_CONTEXT_MENU);
                                item.setName(device.getName());
                                item.setSummary(ApplicationSingleton.createColoredText(ContextCompat.getColor(context,
                                        com.polk.playfi.R.color.modular_list_item_secondary_inuse_text_color),
                                        new CharSequence[]{context.getString(com.polk.playfi.R.string.Volume_Not_Supported_Message)}));
                                item.setSortOrder(com.polk.playfi.R.menu.module_zone_control_menu);
                                item.setTag(device);
                                items.add(item);
                                continue;
                            }
                        case ABSOLUTE:
                            {
                                if (zoneController.isAuxiliaryPluggedIntoDevice(device)) {
                                    SpeakerItem item = new SpeakerItem(ListItemType.LIST_ITEM_TEXT_SUBTEXT_CONTEXT_MENU);
                                    item.setName(device.getName());
                                    item.setSummary(ApplicationSingleton.createColoredText(ContextCompat.getColor(context, android.R.color.black),
                                            new CharSequence[]{context.getString(com.polk.playfi.R.string.Connect_line_out)}));
                                    item.setSortOrder(com.polk.playfi.R.menu.module_zone_control_menu);
                                    item.setTag(device);
                                    items.add(item);
                                    continue;
                                }
                                SpeakerItem item = new SpeakerItem(ListItemType.LIST_ITEM_TEXT_VOLUME_CONTEXT_MENU);
                                item.setName(device.getName());
                                item.setLevel(zoneController.getAverageVolume(device));
                                item.setExtra(zoneController.getMaxVolume(device));
                                item.setVisible(true);
                                item.setStepSize(volumeColor);
                                item.setSortOrder(com.polk.playfi.R.menu.module_zone_control_menu);
                                item.setTag(device);
                                items.add(item);
                                continue;
                            }
                        default:
                            continue;
                    }
                }
            }
            return items;
        }
    }

    @Override
    protected boolean onItemMenuSelected(PopupMenu menu, MenuItem item, SpeakerItem speakerItem, int position) {
        // Only the info action on a device row is handled, and only it returns true.
        boolean handled = false;
        Object data = speakerItem.getTag();
        if (data instanceof Device) {
            Device device = (Device) data;
            switch (item.getItemId()) {
                case com.polk.playfi.R.id.action_info:
                    AppLog.d(getModuleName(), "R.id.action_info - clicked for " + device.getName());
                    handled = true;
                    showDeviceInfoDialog(device);
                    break;
                default:
                    break;
            }
        }
        return handled;
    }

    /**
     * Remembers the device and shows its signal-strength icon, IP address, ID and details. The
     * dialog is kept in deviceInfoDialog.
     */
    private void showDeviceInfoDialog(Device device) {
        // The device becomes pendingDevice so restoreState can reopen the dialog for it.
        this.pendingDevice = device;
        int signalStrength = zoneController.getAverageSignalStrength(device);
        AppLog.d(getModuleName(), "showDeviceInfoDialog " + device.getName() + ", signalStrength: " + signalStrength);
        // The dialog icon is chosen from the device's average signal strength.
        int iconRes = SpeakerTintUtils.getConnectivityIconRes(signalStrength);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(iconRes);
        builder.setTitle(device.getName());
        // The ID line is the first composite id with its first six characters dropped, or empty
        // when that id is null. It expects at least one composite id, six or more characters long.
        String identifier = device.getCompositeIds().get(0);
        String id = identifier != null ? identifier.substring(6) : "";
        builder.setMessage(activity.getString(com.polk.playfi.R.string.IP_Address) + ": "
                + zoneController.getIpAddressOfDevice(device) + "\n"
                + activity.getString(com.polk.playfi.R.string.ID) + ": " + id + "\n"
                + zoneController.getVersionStringOfDevice(device));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, null);
        deviceInfoDialog = builder.create();
        deviceInfoDialog.show();
    }

    private void showAddRemoveDisabledDialog() {
        // Stored in closeDialog, so any close-zone dialog is dismissed and replaced.
        if (closeDialog != null) {
            closeDialog.dismiss();
            closeDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(com.polk.playfi.R.string.Add_Remove_Disabled);
        builder.setMessage(com.polk.playfi.R.string.Critical_Listening_Only_One_Device);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the first press of the search key.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        closeDialog = builder.create();
        closeDialog.show();
    }
    private EditText nameInput;

    private void showDefaultDeviceNameDialog() {
        // Dismiss any previous dialog and set to null
        if (defaultDeviceNameDialog != null) {
            defaultDeviceNameDialog.dismiss();
            defaultDeviceNameDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Default_Device_Name);
        builder.setMessage(R.string.Default_Device_Name_Verbose);
        // Not cancelable, so back and outside taps do not close it; only Cancel or OK do, and OK
        // sends a local broadcast with the rename action.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Launch device naming activity
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.speaker.rename_activity");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        });
        defaultDeviceNameDialog = builder.create();
        defaultDeviceNameDialog.show();
    }

    private void showGroupConfirmDialog() {
        // Dismiss any previous dialog and set to null
        if (dialogNotConnected != null) {
            dialogNotConnected.dismiss();
            dialogNotConnected = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Are_you_sure);
        builder.setMessage(R.string.Groups_Usually_Have_Two_Or_More_Speakers);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });

        builder.setNegativeButton(R.string.No, null);
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showSaveAsGroupDialog();
            }
        });

        dialogNotConnected = builder.create();
        dialogNotConnected.show();
    }

    private void showSaveAsGroupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Save_as_Group);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // getGroups() must return a list here, since its size is read directly.
        final List<PlayFiGroup> savedGroups = zoneController.getGroups();

        final int numberOfGroups = savedGroups.size();

        // Row 0 is "create" and rows 1 to n are the saved groups, so a click on row which maps to
        // group index which - 1; e.g. which 3 opens the overwrite dialog for savedGroups.get(2). A
        // null group leaves a null entry in the array.
        String[] itemsArray = new String[numberOfGroups + 1];
        itemsArray[0] = activity.getString(R.string.Create_Speaker_Group);

        // Add the names of the group names
        for (int i = 0; i < savedGroups.size(); i++) {
            PlayFiGroup playFiGroup = savedGroups.get(i);
            if (playFiGroup != null) {
                itemsArray[i + 1] = playFiGroup.getName();
            }
        }

        builder.setItems(itemsArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                AppLog.info(getModuleName(), "showSaveAsGroupDialog - itemClick - numberOfGroups: " + numberOfGroups + ", which: " + which);

                int index = which - 1;

                if (which == 0) {
                    // Create Group clicked
                    AppLog.debug(getModuleName(), "showSaveAsGroupDialog - Create Group");
                    // Creating is refused at exactly 20 saved groups.
                    if (numberOfGroups == 20) {
                        Toast.makeText(activity.getApplicationContext(), R.string.Groups_Maximum_Verbose, Toast.LENGTH_SHORT).show();
                    } else {
                        showCreateNewGroupDialog(null);
                    }
                } else if (index >= 0 && index < savedGroups.size()) {
                    // Group name clicked
                    currentGroup = savedGroups.get(index);
                    if (currentGroup != null) {
                        AppLog.debug(getModuleName(), "showSaveAsGroupDialog - groupToEdit - " + groupName);
                        showOverwriteGroupDialog(currentGroup);
                    }
                }
            }
        });
        // Kept in dialogUnpair so dismissDialogs can close it.
        dialogUnpair = builder.create();
        dialogUnpair.show();
    }

    /**
     * Used to start the loader that saves the group
     */
    private void startGroupLoader() {
        // Set before the loader starts, so later OK clicks in the create or overwrite dialogs skip
        // starting it again until the save finishes.
        groupLoaderInitialized = true;
        // Id zoneIndex + 3001 keeps each zone's save apart from the other zones and from the
        // switch loader at + 3002.
        int groupLoaderId = appSettings.getZoneIndex(zone) + 3001;

        callback.getLoaderManager().initLoader(groupLoaderId, null, groupLoaderCallbacks);
    }

    private void showCreateNewGroupDialog(String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Speaker_Groups);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });
        final EditText nameInput = new EditText(context);
        // The input is also kept in the nameInput field.
        this.nameInput = nameInput;
        if (name != null) {
            nameInput.setText(name);
        }
        nameInput.setPadding(20, 20, 20, 20);
        nameInput.setSingleLine();
        nameInput.setHint(R.string.Name_Speaker_Group);
        nameInput.setFilters(PlayFiController.getInstance().getNameInputFilters());

        // Showing the keyboard is posted to the view's queue, so it runs after the focus change
        // completes.
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                nameInput.post(new Runnable() {

                    @Override
                    public void run() {
                        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        nameInput.requestFocus();
        builder.setView(nameInput);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameInput.getText().toString();
                AppLog.info(getModuleName(), "showCreateNewGroupDialog - onClick - name: " + name);
                // Blank names reopen an empty dialog after a toast, and a name equal to any saved
                // group's name only shows a toast. A new name starts the save unless one is
                // already running.
                if (StringUtils.isNotBlank(name)) {
                    Iterator<PlayFiGroup> previousNames = zoneController.getGroups().iterator();
                    boolean nameChecker = false;
                    while (previousNames.hasNext()) {
                        if (previousNames.next().getName().contentEquals(name)) {
                            nameChecker = true;
                            break;
                        }
                    }
                    if (!nameChecker) {
                        if (!groupLoaderInitialized) {
                            // currentGroup is cleared so the loader is created with a null group
                            // and this name.
                            currentGroup = null;
                            groupName = name;
                            AppLog.debug(getModuleName(), "showCreateNewGroupDialog - mGroupName - " + groupName);
                            startGroupLoader();
                        }
                    } else {
                        Toast.makeText(context.getApplicationContext(), R.string.Name_Already_Exists, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, R.string.Enter_Name, Toast.LENGTH_SHORT).show();
                    showCreateNewGroupDialog(null);
                }
            }
        });
        createNewGroupDialog = builder.create();
        createNewGroupDialog.show();
    }

    private void showOverwriteGroupDialog(PlayFiGroup group) {
        currentGroup = group;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(String.format(context.getString(R.string.Save_Item), group.getName()));

        List<Device> removingDevices = group.getDevices();
        String removingDevicesSummary = "";
        // Comma-separated name lists of the group's current members and the zone's connected
        // devices, both formatted into the message.
        for (int i = 0; i < removingDevices.size(); i++) {
            removingDevicesSummary += ((i == 0) ? "" : ", ") + removingDevices.get(i).getName();
        }

        String newDevicesSummary = "";
        ArrayList<Device> newDevices = (ArrayList<Device>) PlayFiController.getInstance().getDevices(prepareListHeightAnimation(), SortOrder.CONNECTED_TO_ZONE);
        if (newDevices != null) {
            for (int i = 0; i < newDevices.size(); i++) {
                newDevicesSummary += ((i == 0) ? "" : ", ") + newDevices.get(i).getName();
            }
        }
        builder.setMessage(String.format(context.getString(R.string.Current_Speakers_New_Speakers), removingDevicesSummary, newDevicesSummary));

        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK reads currentGroup when clicked and starts the save only when none is
                // running.
                if (currentGroup != null) {
                    if (!groupLoaderInitialized) {
                        groupName = currentGroup.getName();
                        AppLog.debug(getModuleName(), "showOverwriteGroupDialog - groupToEdit - " + groupName);
                        startGroupLoader();
                    }
                }
            }
        });
        // Stored in closeDialog, replacing the reference without dismissing what it held.
        closeDialog = builder.create();
        closeDialog.show();
    }

    /**
     * Used to construct the list items representing the groups and speakers of this zone
     *
     * @param checkSpeakers Set to true to mark speakers that are not compatible with the music service in use
     * @return List of initialized items
     */
    private List<SpeakerItem> buildListItems(boolean checkSpeakers) {

        List<SpeakerItem> speakerObjects = new ArrayList<>();

        int iconCount = 0;

        Resources res = context.getResources();

        // Compatibility below is judged against getMusicService for this zone.
        PlayerTypes.MusicService currentMsInUse = playerController.getMusicService(zone);

        // Add device groups
        synchronized (connectedGroups) {
            // Group rows appear only when both groups and devices exist, under a Groups separator.
            if (connectedGroups.size() > 0 && connectedDevices.size() > 0) {
                SpeakerItem deviceGroupSeparator = new SpeakerItem(ListItemType.LIST_ITEM_SEPARATOR);
                deviceGroupSeparator.setName(res.getString(R.string.Groups));
                deviceGroupSeparator.setAvailable(false);
                speakerObjects.add(deviceGroupSeparator);

                // The summary icons are scaled to 1.2 times the small text size
                float scaledSize = res.getDimension(R.dimen.generic_small_text_size) * 1.2f;

                // iconCount counts colored group icons and carries on into the device rows, so
                // device colors continue where the group colors stopped.
                iconCount = 0;
                for (int position = 0; position < connectedGroups.size(); position++) {

                    PlayFiGroup group = connectedGroups.get(position);

                    if (group != null) {
                        // A group that is currently being edited is not selectable
                        PlayFiGroup selectedGroup = expandCollapseState.getStatus(getModuleName());

                        // A group with the same name as the selected group is not selectable.
                        boolean selectable = (selectedGroup == null) || !group.getName().equals(selectedGroup.getName());

                        SpeakerItem groupItem = new SpeakerItem(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT);

                        groupItem.setName(group.getName());

                        // Used for holding the list of group members
                        SpannableStringBuilder busyDeviceSummary = new SpannableStringBuilder();
                        SpannableStringBuilder availableDeviceSummary = new SpannableStringBuilder();
                        SpannableStringBuilder otherDeviceSummary = new SpannableStringBuilder();

                        // Used to hold the number of group members
                        int deviceCountBasedOnServiceInUse = group.getDevices().size();
                        int busyDeviceCount = 0;
                        int incompatibleDeviceCount = 0;

                        // Generate the message string
                        for (Device device : group.getDevices()) {

                            SpannableString deviceNameBuilder = new SpannableString(device.getName());

                            AtomicBoolean iconChanged = new AtomicBoolean(false);
                            AtomicBoolean isTextOverridden = new AtomicBoolean(false);
                            AtomicBoolean isBlocking = new AtomicBoolean(false);
                            StringBuilder summary = new StringBuilder();

                            // Member icons use the default color and the two fixed rule maps;
                            // isBlocking and the summary come back through the out-parameters.
                            Drawable deviceIcon = deviceTextFormatter.getIcon(device, R.color.modular_list_item_icon_default_color, iconChanged, isTextOverridden, summary, isBlocking, null, prepareListHeightAnimation(), defaultRuleValues, overrideRuleValues);

                            // A member that is not compatible with the service in use gets the in-use icon
                            if (checkSpeakers && !isBlocking.get() && !playerController.canPlay(device, currentMsInUse, zone)) {
                                deviceIcon = ContextCompat.getDrawable(context, R.drawable.modular_icon_speaker_in_use_blocking);

                                isBlocking.set(true);
                                ++incompatibleDeviceCount;
                            }

                            ImageSpan formattedDeviceIcon;
                            if (deviceIcon != null) {
                                // Icons are scaled to a square of scaledSize pixels and attached
                                // as an image span over an "[icon]" placeholder.
                                deviceIcon.setBounds(0, 0, (int) scaledSize, (int) scaledSize);
                                formattedDeviceIcon = new ImageSpan(deviceIcon, ImageSpan.ALIGN_BOTTOM);
                            } else {
                                formattedDeviceIcon = null;
                            }

                            if (isBlocking.get()) {

                                deviceNameBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.modular_list_item_secondary_inuse_text_color)), 0, deviceNameBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                ++busyDeviceCount;
                            }

                            // Members with an icon go to the busy or available list, members
                            // without one to the plain list. The summary joins them busy first,
                            // then available, then plain, with commas; e.g. busy A and available B
                            // give "[icon] A, [icon] B".
                            if (formattedDeviceIcon != null) {

                                // Busy members are listed first
                                if (isBlocking.get()) {

                                    if (busyDeviceSummary.length() != 0) {
                                        busyDeviceSummary.append(", ");
                                    }

                                    busyDeviceSummary.append("[icon]");
                                    busyDeviceSummary.setSpan(formattedDeviceIcon, busyDeviceSummary.length() - "[icon]".length(), busyDeviceSummary.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    busyDeviceSummary.append(" ");
                                    busyDeviceSummary.append(deviceNameBuilder);
                                } else {
                                    if (availableDeviceSummary.length() != 0) {
                                        availableDeviceSummary.append(", ");
                                    }
                                    availableDeviceSummary.append("[icon]");
                                    availableDeviceSummary.setSpan(formattedDeviceIcon, availableDeviceSummary.length() - "[icon]".length(), availableDeviceSummary.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    availableDeviceSummary.append(" ");
                                    availableDeviceSummary.append(deviceNameBuilder);
                                }

                            } else {

                                if (otherDeviceSummary.length() != 0) {
                                    otherDeviceSummary.append(", ");
                                }
                                otherDeviceSummary.append(deviceNameBuilder);
                            }
                        }

                        // When every member is incompatible the summary is replaced by the
                        // not-certified message in black.
                        if (deviceCountBasedOnServiceInUse == incompatibleDeviceCount) {
                            // All devices in the group are incompatible with the service
                            groupItem.setSummary(getNotCertifiedMessage(currentMsInUse));
                            groupItem.setOrder(ContextCompat.getColor(context, android.R.color.black));
                        } else {

                            SpannableStringBuilder summaryBuilder = new SpannableStringBuilder();

                            summaryBuilder.append(busyDeviceSummary);

                            // Separator between the member lists
                            if (busyDeviceSummary.length() != 0 && (availableDeviceSummary.length() != 0 || otherDeviceSummary.length() != 0)) {
                                summaryBuilder.append(", ");
                            }

                            summaryBuilder.append(availableDeviceSummary);

                            // Separator between the member lists
                            if (availableDeviceSummary.length() != 0 && otherDeviceSummary.length() != 0) {
                                summaryBuilder.append(", ");
                            }

                            summaryBuilder.append(otherDeviceSummary);

                            groupItem.setSummary(summaryBuilder);

                        }

                        // The description is the member count as a string.
                        groupItem.setDescription("" + group.getDevices().size());

                        // With every member busy the group is marked busy and gets the
                        // default-colored icon, which does not advance iconCount.
                        if (deviceCountBasedOnServiceInUse == busyDeviceCount) {
                            groupItem.setBusy(true);
                        }

                        // Create the correct icon
                        Drawable groupIcon;

                        if (groupItem.isBusy()) {
                            groupIcon = createDefaultGroupIcon();
                        } else {
                            groupIcon = createGroupIcon(iconCount);
                            iconCount++;
                        }

                        groupItem.setIcon(groupIcon);

                        groupItem.setAvailable(selectable);

                        groupItem.setTag(group);

                        speakerObjects.add(groupItem);
                    }
                }
            }
        }

        // Add standalone devices
        synchronized (connectedDevices) {
            if (connectedDevices.size() > 0) {

                // Don't show Speakers header in Critical Listening zone
                if (getZoneType() == ZoneType.DEFAULT_ZONE) {
                    SpeakerItem deviceSeparator = new SpeakerItem(ListItemType.LIST_ITEM_SEPARATOR);
                    deviceSeparator.setName(res.getString(R.string.Speakers));
                    deviceSeparator.setAvailable(false);
                    speakerObjects.add(deviceSeparator);
                }

                for (int position = 0; position < connectedDevices.size(); position++) {
                    Device device = connectedDevices.get(position);

                    if (device != null) {
                        boolean drawBlockingIcon = false;

                        // A device that is currently being edited is not selectable
                        Device selectedDevice = expandCollapseState.getController(getModuleName());
                        boolean selectable;
                        // The module's controller device is not selectable.
                        if (selectedDevice != null && device.equals(selectedDevice)) {
                            selectable = false;
                        } else {
                            selectable = true;
                        }

                        String deviceStatus = null;

                        // True when the device is not usable in this zone at all
                        boolean isIncompatible = false;

                        // Mirrors the tap checks in onListItemClick, except that stereo pairs are
                        // blocked without counting as incompatible, so their status text is red
                        // while incompatible devices get black text.
                        if (getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) {
                            if (device.getKind() == Device.DeviceKind.STEREO_PAIRED_DEVICES) {
                                drawBlockingIcon = true;
                                deviceStatus = context.getString(R.string.Critical_Listening_Stereo_Pair);
                            } else if (device.getFlag().equals("1")) {
                                drawBlockingIcon = true;
                                isIncompatible = true;
                                deviceStatus = context.getString(R.string.Device_Not_Compatible);
                            } else if (!device.supportsSourceType(SourceType.CRITICAL_LISTENING)) {
                                String modelName = device.getProductId();

                                // Only listed models are allowed in this zone
                                if (!lowerCaseModelNames.contains(modelName.toLowerCase())) {
                                    drawBlockingIcon = true;
                                    isIncompatible = true;
                                    deviceStatus = context.getString(R.string.Device_Not_Compatible);
                                }
                            }
                        }

                        // Service compatibility is checked only for selectable devices and
                        // replaces any critical listening message.
                        if (checkSpeakers && selectable && !playerController.canPlay(device, currentMsInUse, zone)) {
                            deviceStatus = getNotCertifiedMessage(currentMsInUse);
                            isIncompatible = true;
                            drawBlockingIcon = true;
                        }

                        SpeakerItem deviceItem = new SpeakerItem(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT);

                        String deviceName = device.getName();

                        // Used to flag changes in content
                        AtomicBoolean iconChanged = new AtomicBoolean(false);
                        AtomicBoolean isTextOverridden = new AtomicBoolean(false);
                        AtomicBoolean isBlocking = new AtomicBoolean(false);
                        AtomicBoolean isErrorState = new AtomicBoolean(false);
                        StringBuilder summary = new StringBuilder();

                        int colorIndex = iconCount % SpeakerIconResolver.iconColors.size();
                        int iconColor = SpeakerIconResolver.iconColors.get(colorIndex).intValue();
                        // Device icons use the default rules with attemptingToPairBySpeaker as the
                        // second map.
                        deviceItem.setIcon(deviceTextFormatter.getIcon(device, iconColor, iconChanged, isTextOverridden, summary, isBlocking, isErrorState, prepareListHeightAnimation(), SpeakerIconResolver.defaultRules, attemptingToPairBySpeaker));

                        // A blocked device keeps the resolver call only for its out-parameters;
                        // its icon is replaced with the blocking icon.
                        if (drawBlockingIcon) {
                            deviceItem.setSummary(deviceStatus);
                            deviceItem.setIcon(ContextCompat.getDrawable(context, R.drawable.modular_icon_speaker_in_use_blocking));
                            deviceItem.setBusy(true);

                            int textColorRes = isIncompatible ? android.R.color.black : android.R.color.holo_red_dark;

                            deviceItem.setOrder(ContextCompat.getColor(context, textColorRes));

                        }

                        // Every device row is created checked.
                        deviceItem.setChecked(true);

                        // Colored icons advance the icon color index
                        iconCount = iconChanged.get() ? iconCount + 1 : iconCount;

                        // The resolver's own blocking also marks the row busy and sets the text
                        // color again; e.g. an incompatible device (black) that the resolver
                        // reports in an error state ends up red.
                        if (isBlocking.get()) {

                            int textColor = isErrorState.get() ? ContextCompat.getColor(context, android.R.color.holo_red_dark)
                                    : ContextCompat.getColor(context, android.R.color.black);

                            deviceItem.setBusy(true);
                            deviceItem.setOrder(textColor);
                        }

                        // As in buildSpeakerItems, the resolver decides whether the status is a
                        // summary line or a bracketed suffix.
                        if (isTextOverridden.get()) {
                            deviceItem.setSummary(summary.toString());
                        } else {
                            // Append the summary to the name in parenthesis
                            deviceName = summary.length() > 0 ? deviceName + " (" + summary + ")" : deviceName;
                        }

                        deviceItem.setName(deviceName);

                        deviceItem.setAvailable(selectable);

                        deviceItem.setTag(device);

                        speakerObjects.add(deviceItem);
                    }
                }
            }
            return speakerObjects;
        }
    }

    /**
     * Used to dynamically create a colored Drawable for each Device group found in a Zone.
     *
     * @param iconNumber Number of icons created thus far
     * @return Drawable to be assigned to a List Item
     */
    private Drawable createGroupIcon(int iconNumber) {
        // mutate() gives this drawable its own state, so tinting one group icon does not tint
        // other drawables from the same resource.
        Drawable deviceGroupIcon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.modular_icon_speaker_group).mutate());

        // Pick the color by cycling through the available colors
        int mappedIcon = iconNumber % iconColorRes.size();

        DrawableCompat.setTint(deviceGroupIcon, ContextCompat.getColor(context, iconColorRes.get(mappedIcon).intValue()));

        return deviceGroupIcon;
    }

    /**
     * Creates a group icon in the default color, used for busy groups.
     *
     * @return Default Drawable for a Device Group icon
     */
    private Drawable createDefaultGroupIcon() {
        Drawable deviceGroupIcon = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.modular_icon_speaker_group).mutate());

        DrawableCompat.setTint(deviceGroupIcon, ContextCompat.getColor(context, R.color.modular_list_item_icon_default_color));

        return deviceGroupIcon;
    }

    private boolean isReceiverInvalid(Device device) {

        DeviceInfo2 deviceInfo = zoneController.getPlayState(device);

        // True only for a receiver whose play state is not valid; other roles give false.
        return (device.getRole() == SpeakerEnums.DeviceRole.RECEIVER) && !deviceInfo.isValid();

    }

    private ProgressBar progressBar;
    private boolean viewsInitialized;
    private EditText nameEditText;
    private AlertDialog nameDialog;
    private AlertDialog doneDialog;
    private Device selectedDevice;
    private PlayFiGroup selectedGroup;
    /**
     * Last seen "one device or fewer" state for NETWORK_HAS_CHANGED; speaker control mode is
     * rebuilt only when it flips.
     */
    private boolean hadNoSpeakers;

    /**
     * Implement the {@link ControllerListener2#onControllerEvent} method.
     * <p/>
     * Events for this zone are queued until the module is active, except STATE_PAIRED.
     */
    @Override
    public void onControllerEvent(final ControllerEvent event, final String deviceAddress, final SpeakerEnums.ZoneLayout zoneEnum) {
        // Events for this zone are considered only while the module is in the foreground.
        if ((zoneEnum == zone) && (expandCollapseState.isInForeground(getModuleName()))) {
            AppLog.debug(getModuleName(), "stateChanged - " + event + ", " + deviceAddress + ", " + zoneEnum);
            if (isActive || event == ControllerEvent.STATE_PAIRED) {
                handleControllerState(event, deviceAddress);
            } else {
                // Only the first event of each type is queued, with its address, until onResume
                // clears the lists. STATE_PAIRED is handled at once even while inactive, so a
                // pairing that finishes then still links the pending devices.
                if (!listeners.contains(event)) {
                    listeners.add(event);
                    pendingEvents.add(new Pair<>(event, deviceAddress));
                }
            }
        } else if ((expandCollapseState.isInForeground(getModuleName())) && (isActive)) {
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
                // Speaker control mode is rebuilt only when the zone crosses between one device or
                // fewer and two or more, which decides the header button colors; e.g. going from 1
                // device to 2 flips hasNoSpeakers from true to false.
                List<Device> foundSpeakers = zoneController.getDevices(zone, SortOrder.ALPHABETICAL);
                boolean hasNoSpeakers = foundSpeakers == null || foundSpeakers.size() <= 1;

                if (zoneController.isPaired(zone)
                        && expandCollapseState.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_SPEAKER_CONTROL
                        && hadNoSpeakers != hasNoSpeakers) {
                    setConnectedControlMode();
                    hadNoSpeakers = hasNoSpeakers;
                }

                updateSearchState();
                checkViewsCreated();
                break;
            case RECONNECT_STARTED:
                // The reconnect flag blocks the close button until STATE_PAIRED or
                // COMMUNICATION_LOST clears it.
                reconnecting = true;
                setSearchState(SearchState.RECONNECT);
                break;
            case STATE_UNPAIRED:
                // Unpairing stops the pairing timeout, so it cannot later stop the zone.
                pairingCounter = 0;
                stopPairingTimeout();
                checkViewsCreated();
                break;
            case STATE_PAIRED:
                reconnecting = false;
                // Pairing finished: the timeout stops and resets, audio quality is set (HIGH for
                // critical listening), and player listeners are added when the connect was a
                // switch.
                setSearchState(SearchState.SEARCHING_FOR_DEVICES);
                pairingCounter = 0;
                stopPairingTimeout();
                AppLog.info(getModuleName(), "STATE_PAIRED with " + getZoneType());
                PlaybackConstants.AudioQuality audioQuality = PlaybackConstants.AudioQuality.STANDARD;
                if (getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) {
                    audioQuality = PlaybackConstants.AudioQuality.HIGH;
                }
                playerController.setOption(prepareListHeightAnimation(), audioQuality);
                if (expandCollapseState.isHidden(getModuleName())) {
                    playerController.addListener(this, zone);
                    playerController.addUpdateListener(this, zone);
                }
                // Pending group members are linked next, and each completion arrives as
                // LINK_ATTEMPT_COMPLETE. With nothing to link, a connecting mode is refreshed with
                // onDestroy().
                if (pendingDevices != null && pendingDevices.size() > 0) {
                    for (Device device : pendingDevices) {
                        if (device != null) {
                            try {
                                zoneController.linkDevice(device, zone);
                            } catch (Device.DeviceException e) {
                                //Silently handle this exception.
                            }
                        }
                    }
                } else {
                    if (expandCollapseState.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_OR_CONNECTING_SELECT_MUSIC
                            || expandCollapseState.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_OR_CONNECTING_SWITCH_DEVICE) {
                        onDestroy();
                    }
                }
                break;
            case LINK_ATTEMPT_COMPLETE:
                if (deviceAddress != null) {
                    // Each completion removes the matching pending device by any of its composite
                    // ids. When the last one is gone, onDestroy() refreshes the mode; a null
                    // address clears all collapsed marks.
                    expandCollapseState.removeCollapsedModule(deviceAddress);
                    if (pendingDevices != null && pendingDevices.size() > 0) {
                        for (int i = 0; i < pendingDevices.size(); i++) {
                            Device device = pendingDevices.get(i);
                            for (String address : device.getCompositeIds()) {
                                if (address.contentEquals(deviceAddress)) {
                                    pendingDevices.remove(device);
                                    break;
                                }
                            }
                        }
                        if (pendingDevices.size() == 0) {
                            pendingDevices = null;
                            onDestroy();
                        }
                    }
                } else {
                    expandCollapseState.clearCollapsedModules();
                }
                checkViewsCreated();
                break;
            case UNLINK_ATTEMPT_COMPLETE:
                if (deviceAddress != null) {
                    expandCollapseState.removeCollapsedModule(deviceAddress);
                } else {
                    expandCollapseState.clearCollapsedModules();
                }
                checkViewsCreated();
                break;
            case MANUAL_VOLUME_CHANGE:
                // Manual volume changes rebuild the list in speaker control mode; in other modes
                // the options panel closes.
                if (expandCollapseState.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_SPEAKER_CONTROL) {
                    checkViewsCreated();
                } else {
                    closeOptionsPanel();
                }
                break;
            case POWER_OFF:
                closePandoraActivity();
                callback.showFooter(getModuleName());
                break;
            case TAKEN_OVER:
                closePandoraActivity();
                boolean customReason = false;
                if (deviceAddress != null) {
                    // The address values "remoteclose" and "mcu" select showBadge and showTag; any
                    // other value, or null, uses showHeader.
                    switch (deviceAddress) {
                        case "remoteclose":
                            callback.showBadge(getModuleName());
                            customReason = true;
                            break;
                        case "mcu":
                            callback.showTag(getModuleName());
                            customReason = true;
                            break;
                        default:
                            break;
                    }
                }
                if (!customReason) {
                    callback.showHeader(getModuleName());
                }
                boolean bAttemptingToPairInOtherZone = false;
                for (int i = 0; i < 6; i++) {
                    SpeakerEnums.ZoneLayout currentlyCheckedZone = appSettings.getZoneByIndex(i);
                    if (currentlyCheckedZone != prepareListHeightAnimation()) {
                        if (zoneController.isAttemptingToPair(currentlyCheckedZone)) {
                            bAttemptingToPairInOtherZone = true;
                        }
                    }
                }
                // Dialogs are dismissed before the zone's service record is dropped and the zone
                // reset.
                dismissDialogs();
                final int numberOfPairedZones = zoneController.numberOfPairedZones();
                appSettings.removeZonePlayingService(zone);
                callback.setOnScrollListener(zone);
                zoneController.resetZone(zone);
                AppLog.warn(getModuleName(), "TAKEN_OVER - numberOfPairedZones: " + numberOfPairedZones + ", bAttemptingToPairInOtherZone: " + bAttemptingToPairInOtherZone);
                // Each of the zone indices 0 to 3 with an active or prepared player is made the
                // active zone in turn and restarted when it was not already active, so the last
                // such zone ends up active.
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
                // onDestroy() runs one second later to re-derive the mode.
                getCardView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onDestroy();
                    }
                }, 1000L);
                break;
            case COMMUNICATION_LOST:
                closePandoraActivity();
                // Unlike TAKEN_OVER, the zone is not reset here; the flag is cleared, the service
                // record dropped and the search state refreshed.
                reconnecting = false;
                appSettings.removeZonePlayingService(zone);
                callback.setOnScrollListener(zone);
                updateSearchState();
                callback.showLabel(getModuleName());
                break;
            case LINKED_DEVICE_TAKE_OVER:
                // The device matching the address by any composite id among the zone's devices is
                // unlinked if still in this zone, and a toast names it. The list and the header
                // are rebuilt afterwards.
                if (deviceAddress != null) {
                    Device takeOverDevice = null;
                    List<Device> speakers = zoneController.getDevices(prepareListHeightAnimation(), SortOrder.ALPHABETICAL);
                    if (speakers != null) {
                        for (Device device : speakers) {
                            for (String address : device.getCompositeIds()) {
                                if (address.contentEquals(deviceAddress)) {
                                    takeOverDevice = device;
                                    break;
                                }
                            }
                        }
                    }
                    if (takeOverDevice != null) {
                        if (zoneController.isDeviceInZone(takeOverDevice, zone)) {
                            try {
                                zoneController.unlinkDevice(takeOverDevice, zone);
                            } catch (Device.DeviceException e) {
                                //Silently handle this exception.
                            }
                        }
                        Toast.makeText(activity.getApplicationContext(), takeOverDevice.getName() + " " + context.getString(R.string.Take_Control_End_Message), Toast.LENGTH_LONG).show();
                    }
                    checkViewsCreated();
                    Pair<MusicService, PlayerTypes.MusicService> pair = getCurrentOrPreviousMusicService();
                    setupConnectedHeader(pair.first, pair.second);
                }
                break;
            case SET_DEVICE_NAME:
                onDestroy();
                break;
            case VOLUME_REQUEST_SENT:
                // Rebuilds only when the options panel is closed and its state differs from the
                // zone volume.
                int volume = zoneController.getVolumeLevel(zone);
                if ((getOptionsState() != volume) && (!isOptionsOpen())) {
                    AppLog.warn(getModuleName(), "VOLUME_REQUEST_SENT - handled!!!");
                    if (expandCollapseState.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_SPEAKER_CONTROL) {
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
        // Refreshes at once when the snapshot is empty, otherwise at most once per 3000 ms; e.g.
        // events at 0, 1000 and 3500 ms with devices known refresh at 0 and 3500.
        if (connectedDevices.size() == 0 || (now - lastActionTime) > 3000) {
            lastActionTime = now;
            checkViewsCreated();
            // The count is read after checkViewsCreated, which may have reloaded the snapshot.
            int numberOfDevices = connectedDevices.size();
            if (numberOfDevices > 0 && appSettings.isAppVersionUpgraded()) {
                zoneController.trackAnalyticsEvent("devices", "com.example.app", "total device count", numberOfDevices);
            }
            // The startup flag is set before the check, so the default-name dialog appears at most
            // once per startup flag, however many more devices arrive.
            if (numberOfDevices > 0 && !appSettings.isStartupComplete()) {
                AppLog.info(getModuleName(), "About to check if there are default device names.");
                appSettings.setStartupComplete(true);
                if (appSettings.hasUnpairedPlayFiDevice(connectedDevices)) {
                    AppLog.warn(getModuleName(), "There are default device names!");
                    showDefaultDeviceNameDialog();
                }
            }
        }
    }

    /**
     * This method is called to close the Source Play Activity.
     */
    private void closePandoraActivity() {
        AppLog.info(getModuleName(), "closePandoraActivity()");
        // Only shows progress through the callback; power off, take over and communication loss
        // call this first.
        callback.showProgress();
    }

    @Override
    public final void onEvent(final SpeakerEnums.ZoneLayout zoneEnum, final PlayerTypes.MusicService audioSourceEnum, final PlaybackConstants.PlaybackEvent status) {
        AppLog.info(getModuleName(), "onSystemStateChanged - " + zoneEnum + ", audioSourceEnum: " + audioSourceEnum + ", status: " + status);
        // Events for other zones are ignored.
        if (zoneEnum == zone) {
            switch (status) {
                // Next-track failures and non-skippable notices get toasts, the other
                // track-request events are ignored, and every remaining status updates the player
                // state and controls first.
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
                            // After restartPlayQueue, PLAY_STARTED refreshes the mode one second
                            // later. In a connecting mode it animates into speaker control;
                            // otherwise only the now-playing art is refreshed.
                            if (awaitingTrackStart) {
                                awaitingTrackStart = false;
                                getCardView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onDestroy();
                                    }
                                }, 1000);
                            } else if (expandCollapseState.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_OR_CONNECTING_SELECT_MUSIC
                                    || expandCollapseState.getModuleMode(getModuleName()) == ModuleMode.CONNECTED_OR_CONNECTING_SWITCH_DEVICE) {
                                animateLayoutChange(transitionListener);
                                setConnectedControlMode();
                            } else {
                                updateNowPlaying();
                            }
                            break;
                        case END_OF_TRACK:
                            // One second after the track ends, a zone that is neither prepared nor
                            // active has its mode re-derived.
                            getCardView().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    boolean weArePaused = playerController.isPrepared(prepareListHeightAnimation());
                                    boolean weArePlaying = playerController.isActive(prepareListHeightAnimation());
                                    PlayerTypes.MusicService audioSourceEnum = playerController.getMediaType(prepareListHeightAnimation());
                                    PlayerTypes.MusicService previousAudioSourceEnum = playerController.getMediaTypeLegacy(prepareListHeightAnimation());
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
        // Only this zone's artwork triggers a refresh; updateNowPlaying fetches the art from the
        // player itself.
        if (zoneEnum == prepareListHeightAnimation()) {
            updateNowPlaying();
        }
    }

    private void refreshOnSwitchModeCheck() {
        final ModuleMode moduleMode = expandCollapseState.getModuleMode(getModuleName());
        // Rebuilds the list only in switch and edit modes.
        if (moduleMode == ModuleMode.SWITCH_DEVICE || moduleMode == ModuleMode.CONNECTED_SPEAKER_EDIT) {
            checkViewsCreated();
        }
    }


// ----------------------------- BEGIN: Coach Marks -----------------------------


    boolean showNextCoachTip() {

        // 1. Add/Remove Speakers
        if (!appSettings.isToolTipShown(106)) {
            // Tips appear one at a time in a fixed order (106, 107, 103, 108), each only when not
            // yet marked shown and when its anchor can be found. A tip the user dismisses is
            // marked shown and chains to the next; the method returns true when it showed one.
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
            // The music services tip only needs its view to exist; the other three also require
            // isViewVisible.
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
                                    // The last tip refreshes the callback instead of chaining.
                                    callback.refresh();
                                }
                            }
                        });
                return true;
            }
        }
        return false;
    }

    private boolean isViewVisible(View view) {
        boolean isVisible = false;
        // A view counts as visible when it is shown and its global visible rect intersects the
        // scroll view's drawing rect. Without a scroll view the parent rect stays empty and the
        // test fails.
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
        ApplicationSingleton.ServiceType entry = ApplicationSingleton.getServiceType(musicService);
        // An unknown service gives an empty name in the formatted message.
        String serviceName = entry != null ? appSettings.buildServiceInfo(entry).getName() : "";
        return String.format(activity.getString(R.string.Not_Certified), serviceName);
    }

    private void handleCurrentTrackNotSkippable() {
        PlayerTypes.MusicService musicService = playerController.getMediaType(prepareListHeightAnimation());
        // The skip-limit toast needs a media type; resetNowPlaying runs in either case.
        if (musicService != null) {
            SpeakerTintUtils.showSkipLimitToast(activity.getApplicationContext(), musicService);
        }
        resetNowPlaying();
    }

    private void handleNextTrackFinish(boolean success) {
        // false means the end of the playlist was reached, shown as a toast.
        if (!success) {
            Toast.makeText(activity.getApplicationContext(), R.string.Reached_the_end_of_the_playlist, Toast.LENGTH_SHORT)
                    .show();
        }
        resetNowPlaying();
    }

    /**
     * Counts pairingCounter up once per second until it reaches 25, breaking early when cancelled.
     * Finishing without cancellation is treated as a failed pairing in onPostExecute.
     */
    private class PairingCounterTask extends DefaultPriorityAsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... urls) {
            // e.g. starting from 0 the loop runs about 25 seconds; starting from a restored 10,
            // about 15.
            while (pairingCounter < 25) {
                try {
                    AppLog.debug(getModuleName(), "PairingCounterTask - Thread.sleep: " + pairingCounter);
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isCancelled()) {
                    AppLog.debug(getModuleName(), "PairingCounterTask - isCancelled");
                    break;
                } else {
                    // The counter is a module field, also written by saveState and reset by the
                    // pairing events, so a restored task resumes from its value.
                    pairingCounter++;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            AppLog.debug(getModuleName(), "PairingCounterTask - onPostExecute");
            // Resets the counter and task field, stops the zone, refreshes the views and shows a
            // pairing-failed toast.
            pairingCounter = 0;
            pairingCounterTask = null;
            stopZone();
            animateLayoutChange(transitionListener);
            resetNowPlaying();
            checkViewsCreated();
            Toast.makeText(activity.getApplicationContext(), R.string.Pairing_Failed, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onCancelled() {
            AppLog.debug(getModuleName(), "PairingCounterTask - onCancelled");
        }

    }

    /**
     * Static, so it holds no module reference. It gets its inputs in the constructor and returns a
     * Bundle with the switch flag and both targets.
     */
    private static class SwitchPairLoader extends BaseDataLoader {

        /**
         * Starts at 0 in each new loader and allows 11 polls, 0 through 10.
         */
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
            // e.g. a result of false on the fourth poll (timer 3) ends the loop after about three
            // seconds of sleeps, followed by the 1.5 second wait; with no false result the loop
            // runs about eleven seconds and reports no switch.
            while (pollingTimer <= 10) {
                // Each poll sends command 4000012 for the zone and reads its Boolean result as
                // whether the command thread is still alive.
                Boolean commandThreadAlive = (Boolean) controller.executeCommand(4000012,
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
            // The keys match those read by the module's switch loader callbacks.
            result.putBoolean("switch_pair_boolean", switched);
            result.putSerializable("switch_playfi_group", group);
            result.putSerializable("switch_playfi_device", device);
            return result;
        }

    }
}
