/*
 * Shows one audio session in the modular speaker list and runs the flows that create or edit one.
 * For a live MultiRoomSession, updateView builds a themed header with optional track metadata,
 * transport controls and a close button. buildListItems then yields per-speaker volume rows or, in
 * the group builder's EDIT_STATE, link checkboxes. Editing walks SessionState steps from choosing
 * a primary speaker to choosing linked or destination speakers. Taps and header buttons call
 * PlayFiController, and onControllerEvent, onCommandResult and onResume polling feed the results
 * back into refreshView. AsyncTasks time out pairing and linking; restoreState writes the state
 * into a Bundle and saveState reads it back.
 */
package com.solrovia.playfi.speaker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.internal.DebouncingOnClickListener;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.CommandResult;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.DeviceGroup;
import com.solrovia.playfi.sdk.controller.MultiRoomSession;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SessionListener;
import com.solrovia.playfi.sdk.controller.SessionType;
import com.solrovia.playfi.sdk.controller.SortOrder;
import com.solrovia.playfi.sdk.controller.SourceType;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.solrovia.playfi.speaker.modularlist.ListItemType;
import com.solrovia.playfi.speaker.modularlist.SpeakerItem;
import com.solrovia.playfi.speaker.module.ButtonConfig;
import com.solrovia.playfi.speaker.musicservice.MusicService;
import com.solrovia.playfi.views.DebouncedClickListener;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ImageLoader;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself with the controller as device and volume listener while active, so its
 * callbacks run only between the matching add and remove calls. The sessionId it answers to can
 * change: a temporary id passed in by the caller is replaced by the session's own id in
 * updateModuleState, or by the primary device id when an edit flow completes in resetToWaiting or
 * resetToListening.
 */
class SessionModule extends AbsModule implements DeviceGroup, SessionListener, ControllerListener2 {

    /**
     * Steps of the two edit flows plus resting states. Redistribution runs primary speaker
     * selection, pairing, input channel selection, channel switch, linked speaker selection, then
     * start redistribution or link/unlink progress, ending in WAITING_STATE. TV multiroom runs
     * source speaker selection, input source fetch, input source selection, input source set and
     * destination selection, ending in LISTENING_STATE. updateModuleState sets DISCOVERED_STATE
     * for redistribution and multiroom sessions received while not editing. Each value carries the
     * theme getLayoutId uses while editing with no session: the first nine the redistribution
     * theme, the last six the multiroom theme.
     */
    enum SessionState {
        PRIMARY_SPEAKER_SELECTION_STATE(R.style.Theme_Modular_Redistribution),
        PAIRING_IN_PROGRESS_STATE(R.style.Theme_Modular_Redistribution),
        INPUT_CHANNEL_SELECTION_STATE(R.style.Theme_Modular_Redistribution),
        INPUT_CHANNEL_SWITCH_IN_PROGRESS_STATE(R.style.Theme_Modular_Redistribution),
        LINKED_SPEAKER_SELECTION_STATE(R.style.Theme_Modular_Redistribution),
        START_REDISTRIBUTION_IN_PROGRESS_STATE(R.style.Theme_Modular_Redistribution),
        LINK_UNLINK_IN_PROGRESS_STATE(R.style.Theme_Modular_Redistribution),
        WAITING_STATE(R.style.Theme_Modular_Redistribution),
        DISCOVERED_STATE(R.style.Theme_Modular_Redistribution),
        SOURCE_SPEAKER_SELECTION_STATE(R.style.Theme_Modular_Multiroom),
        INPUT_SOURCE_FETCH_PROGRESS_STATE(R.style.Theme_Modular_Multiroom),
        INPUT_SOURCE_SELECTION_STATE(R.style.Theme_Modular_Multiroom),
        INPUT_SOURCE_SET_PROGRESS_STATE(R.style.Theme_Modular_Multiroom),
        DESTINATION_SPEAKER_SELECTION_STATE(R.style.Theme_Modular_Multiroom),
        LISTENING_STATE(R.style.Theme_Modular_Multiroom);

        private final int styleResId;

        SessionState(int resId) {
            styleResId = resId;
        }

        int getStyleResId() {
            return styleResId;
        }
    }

    /**
     * CONTROL_STATE lists the session's speakers with volume controls; EDIT_STATE lists every
     * redistribution zone device with checkboxes so speakers can be linked to or unlinked from the
     * live session remotely. The field holding it is null until updateModuleState or a bundle
     * restore sets it.
     */
    private enum GroupBuilderState {
        CONTROL_STATE, EDIT_STATE
    }

    /**
     * Names the action a dialog must resume once the user confirms it, so the update, MCU,
     * take-over and close dialogs can continue a pairing, link, unlink, stop, remote close or
     * multiroom selection. It is also written to the Bundle as DialogCommand so a recreated dialog
     * resumes the same action.
     */
    private enum DeviceCommand {
        SOLROVIA_PAIR_COMMAND, SOLROVIA_PAIR_COMMAND_WITHOUT_CANCEL, SOLROVIA_LINK_COMMAND, SOLROVIA_UNLINK_COMMAND, SOLROVIA_STOP_REDISTRIBUTION, SOLROVIA_LINK_SPEAKER_SELECTION, SOLROVIA_UNLINK_SPEAKER_SELECTION, SOLROVIA_UNPAIR_COMMAND,
        SOLROVIA_REMOTE_LINK_COMMAND, SOLROVIA_REMOTE_UNLINK_COMMAND, SOLROVIA_MULTIROOM_SOURCE_SPEAKER_COMMAND, SOLROVIA_MULTIROOM_DESTINATION_SPEAKER_COMMAND,
        SOLROVIA_STOP_REMOTE_SESSION_COMMAND
    }

    /**
     * Gate that lets a music service's own header, footer, hairline, slider and checkbox colors
     * replace the defaults; while it is false the default colors are kept everywhere in this
     * class.
     */
    private static boolean colorOverrideEnabled = false;

    /**
     * One usage counter per entry of SpeakerIconResolver.iconColors, shared by every instance.
     * nextColor and a primary or source speaker tap add one for the chosen entry and
     * releasePrimaryColor subtracts one, so new sessions spread over the palette. A counter's
     * index is always its palette entry's index.
     */
    private final static List<Integer> colorUsageCounts = new ArrayList<>();

    static {
        // Adds one zero per palette entry, so the list size equals the palette size and the
        // indexes line up from the start.
        for (Integer ignored : SpeakerIconResolver.iconColors) {
            colorUsageCounts.add(0);
        }
    }

    /**
     * Each dialog is kept in a field so a new copy can dismiss the old one, onModuleVisibility can
     * dismiss it, and restoreState can record whether it is showing so saveState can reopen it
     * after recreation.
     */
    private AlertDialog updateDialog;
    private AlertDialog takeOverDialog;
    private AlertDialog mcuUpdateDialog;
    private AlertDialog stopRedistributionDialog;
    private AlertDialog stopRemoteSessionDialog;

    private int themeResId;
    protected final ApplicationSingleton deviceUtils;
    private final PlayFiController controller = PlayFiController.getInstance();
    private final UpdateManager updateManager = UpdateManager.getInstance();

    /**
     * Registry whose selected module decides which instance takes the edit path for
     * REDISTRIBUTION_ZONE events; an instance selects itself when it starts editing and clears the
     * selection in resetToWaiting.
     */
    private final ModuleRegistry sessionManager;
    private AlertDialog closeNewRedistributionDialog;

    /**
     * Key this module answers to and returns from getModuleName; it is also the key used for all
     * session volume calls to the controller.
     */
    private String sessionId;
    /**
     * Current step. It drives the header and list only while editStatus is true; updateSession
     * also compares it with WAITING_STATE and LISTENING_STATE to force a full rebuild.
     */
    private SessionState state;
    /**
     * Master device of the live session or the speaker chosen in an edit flow. Header building,
     * the input source steps and the multiroom checks read it without a null test, so those paths
     * need it set first.
     */
    private Device primaryDevice;
    /**
     * Status shown by the compatibility dialog, kept so a recreated dialog shows the same message.
     */
    private Device.DeviceCompatibility incompatibleDeviceType;

    private AlertDialog linkedSpeakerMandatoryDialog;
    private AlertDialog inputChannelMandatoryDialog;
    private AlertDialog incompatibleDeviceDialog;
    private AlertDialog maxLinkedDevicesDialog;
    /**
     * Limit shown by the max devices dialog, 16 for remote linking and 4 for redistribution
     * linking, kept so the recreated dialog repeats it.
     */
    private int maxLinkedDevicesNumber;
    private AlertDialog redistEditProgressDialog;

    /**
     * Latest session snapshot, or null while a new session is being built. Close buttons, headers
     * and back buttons use null to mean nothing exists yet.
     */
    private MultiRoomSession redistSession;
    /**
     * Name captured when pairing starts; used as header text throughout the redistribution edit
     * steps.
     */
    private String primaryDeviceName;
    /**
     * Channels parsed from a comma-separated controller string. More than one entry makes headers
     * append the selected channel and makes back buttons return to channel or source choice
     * instead of leaving the flow.
     */
    private ArrayList<String> inputChannelList;
    /**
     * Speakers chosen in LINKED_SPEAKER_SELECTION_STATE. Containing primaryDevice means the
     * primary also plays locally; the Done button compares this list with the currently linked
     * speakers to decide what to link and what to unlink.
     */
    private List<Device> selectedSpeakers;
    /**
     * Composite ids still awaiting a link or unlink acknowledgment. onLinkResponse removes one per
     * ack and ends the edit when the list empties; the linking timer clears it on timeout.
     */
    private ArrayList<String> linkProgressDeviceIds;
    /**
     * Channel picked in the radio list; null means none chosen, which makes the Next button show a
     * dialog instead.
     */
    private String selectedInputChannel;

    /**
     * True while an edit flow is open; updateView, buildListItems and onListItemClick take their
     * editing branches only then.
     */
    private boolean editStatus;
    /**
     * Holds a resolved color int, not a resource id, so findColorIndex must resolve each palette
     * entry to map it back to a counter.
     */
    private int primaryColor = -666;
    /**
     * Channel currently playing on the primary. Matching it against a new selection skips a
     * needless switch or source change, and headers append it for redistribution and TV multiroom
     * sessions.
     */
    private String activeInputChannel;

    /**
     * Builds speaker icons for list rows and reports through AtomicBoolean out-parameters whether
     * a palette color was used and whether an overlay or error applies, filling an error text as
     * well.
     */
    private final SpeakerIconResolver colorAllocator;

    /**
     * Timers for the 25 second pairing window and the 60 second link acknowledgment window; null
     * when not running.
     */
    private PairingCounterTask pairingTimer;
    private LinkingCounterTask linkingTimer;
    /**
     * Set once a stop or close request has gone out; it suppresses the hint after
     * REDISTRIBUTION_STOPPED and blocks re-editing a TV multiroom session that is closing.
     */
    private boolean sessionClosed;
    /**
     * Set by onModuleVisibility; onControllerEvent ignores every event afterwards.
     */
    private boolean destroyed;
    /**
     * Input the controller reports as active on the chosen device before editing; for a new
     * session it is preselected when it is in the channel list and is not "off".
     */
    private String externalInput;

    /**
     * Arguments of the last stop and close dialogs, saved so a recreated dialog is built with the
     * same arguments.
     */
    private boolean checkCompatibility;
    private boolean explicitModuleClose;

    /**
     * Arguments of the last update, take-over, MCU, close-new or info dialog. These dialogs share
     * the fields, so the most recently shown one wins.
     */
    private UpdateType dialogUpdateType;
    private Device dialogDevice;
    private DeviceCommand dialogCommand;

    private AlertDialog deviceInfoDialog;
    private AlertDialog groupBuilderNeedUpdateDialog;
    private AlertDialog limitedOneSpeakerDialog;
    private GroupBuilderState groupBuilderState;

    /**
     * Album art view of the current metadata header; its tag holds the URL being loaded, which
     * cleanUp uses to cancel a pending load.
     */
    private ImageView albumArtView;
    private TextView statusText;

    /**
     * Device id mapped to the time a remote link or unlink was requested. An entry marks the
     * device as in progress for 25 seconds after the request; entries are removed on failure or
     * once the list shows the change completed.
     */
    private final HashMap<String, Long> remoteLinkingTimes = new HashMap<>();
    private final HashMap<String, Long> remoteUnlinkingTimes = new HashMap<>();
    /**
     * Device ids for TV multiroom that are being linked, being unlinked, and linked. Taps add to
     * the first two, failure results remove from them, and FOUND_DEVICES reconciles all three
     * against the controller's session keyed by the primary id.
     */
    private ArrayList<String> multiroomLinkingDevices = new ArrayList<>();
    private ArrayList<String> multiroomUnlinkingDevices = new ArrayList<>();
    private ArrayList<String> multiroomLinkedDevices = new ArrayList<>();
    /**
     * Time of the last list rebuild caused by FOUND_DEVICES, used to limit such rebuilds to one
     * per 3 seconds.
     */
    private long lastFoundDevicesTime;
    protected final Activity activity;

    /**
     * The lists are created before saveState runs so restored values can replace them. A non-null
     * state puts the module straight into editing and selects it in the registry so it receives
     * redistribution zone events.
     */
    SessionModule(Activity activity, ViewGroup containerView, ModuleView moduleViewCallback, String uuid, SessionState s, Bundle savedInstanceState, Integer pColor) {
        super(activity, containerView, moduleViewCallback);
        this.inputChannelList = new ArrayList<>();
        this.selectedSpeakers = new ArrayList<>();
        this.linkProgressDeviceIds = new ArrayList<>();

        this.sessionId = uuid;
        this.activity = activity;
        deviceUtils = ApplicationSingleton.getInstance();
        sessionManager = ModuleRegistry.getInstance();

        // Null leaves the -666 sentinel, so this instance has nothing to release later.
        if (pColor != null) {
            primaryColor = pColor;
        }

        // saveState reads the bundle into the fields, including editStatus, and may restart timers
        // and reopen dialogs.
        if (savedInstanceState != null) {
            saveState(savedInstanceState);
        }

        if (s != null) {
            state = s;
            editStatus = true;
            sessionManager.setSelectedModule(sessionId);
        }
        colorAllocator = new SpeakerIconResolver(context);
    }

    /**
     * Maps a resolved color back to its palette index by resolving each entry in turn and
     * comparing. If no entry matches, the loop runs to the end and the palette size is returned.
     */
    private static int findColorIndex(Context context, int primaryColor) {
        int i = 0;
        for (Integer color : SpeakerIconResolver.iconColors) {
            if (ContextCompat.getColor(context, color) == primaryColor) {
                break;
            }
            i++;
        }
        return i;
    }

    /**
     * Gives back the palette entry this session counts as used. -666 means no palette color is
     * held; resetting it after releasing the count means a second call does not decrement again.
     */
    private void releasePrimaryColor() {
        if (primaryColor != -666) {
            int colorIndex = findColorIndex(context, primaryColor);
            colorUsageCounts.set(colorIndex, colorUsageCounts.get(colorIndex) - 1);
            primaryColor = -666;
        }
    }

    /**
     * Picks the least used palette entry; indexOf returns the first minimum, so ties go to the
     * lowest index. Example: counts [1, 0, 0, 2] give index 1 and become [1, 1, 0, 2]; the next
     * call gives index 2. The count stays raised until an instance holding that color releases it.
     */
    static int nextColor(Context context) {
        int minOccurrenceColorIndex = colorUsageCounts.indexOf(Collections.min(colorUsageCounts));
        colorUsageCounts.set(minOccurrenceColorIndex, colorUsageCounts.get(minOccurrenceColorIndex) + 1);
        return ContextCompat.getColor(context, SpeakerIconResolver.iconColors.get(minOccurrenceColorIndex));
    }

    /**
     * Builds a module for a session reported by the controller. No state is passed, so the module
     * is not put into editing here; updateModuleState then overwrites session, primary device,
     * channel and id with the live session's values, after any bundle restore has run.
     */
    SessionModule(Activity activity, ViewGroup containerView, ModuleView moduleViewCallback, MultiRoomSession newSession, Integer pColor, Bundle savedInstanceState) {
        this(activity, containerView, moduleViewCallback, newSession.getSessionId(), null, savedInstanceState, pColor);
        updateModuleState(newSession);
    }

    /**
     * Also records the chosen theme in themeResId, which onResume compares against. The session
     * type wins over the edit state.
     */
    @Override
    protected int getLayoutId() {
        // Default theme when there is no session and no edit, and for session types not listed
        // below.
        themeResId = R.style.Theme_Brandable_Modular_Session;
        if (redistSession != null) {
            switch (redistSession.getSessionType()) {
                case PLAYFI_SPOTIFY_SESSION:
                    themeResId = R.style.Theme_Modular_Spotify;
                    break;
                case PLAYFI_REDISTRIBUTION_SESSION:
                    themeResId = R.style.Theme_Modular_Redistribution;
                    break;
                case PLAYFI_REMOTE_VOLUME_SESSION:
                    themeResId = R.style.Theme_Modular_RemoteVolume;
                    break;
                case PLAYFI_TV_MULTIROOM_SESSION:
                    themeResId = R.style.Theme_Modular_Multiroom;
                    break;
                case PLAYFI_DIRECT_STREAM_SESSION:
                    themeResId = R.style.Theme_Modular_DirectStream;
                    break;
                case PLAYFI_EXTERNAL_SOURCE_SESSION:
                    themeResId = R.style.Theme_Modular_ExternalSource;
                    break;
                default:
                    break;
            }
        } else if (editStatus) {
            // While a not-yet-created session is edited, the theme follows the current step, so
            // redistribution and multiroom steps look different.
            themeResId = state.getStyleResId();
        }

        return themeResId;
    }

    /**
     * Returns the session id, so the name changes whenever sessionId is reassigned.
     */
    @Override
    public String getModuleName() {
        return sessionId;
    }

    /**
     * The empty view's text is kept in statusText, which updateView rewrites for each edit step;
     * updateView therefore needs createModule to have run first.
     */
    @Override
    public ViewGroup createModule() {
        AppLog.debug("SessionModule", "createModule Session Id [" + sessionId + "] Instance [" + this + "]");
        ViewGroup mainView = super.createModule();

        View emptyView = LayoutInflater.from(context).inflate(R.layout.generic_emptyview_progressbar_textview, getEmptyViewContainer(), false);
        statusText = (TextView) emptyView.findViewById(R.id.text);
        statusText.setText(R.string.Search_For_Devices);
        setEmptyView(emptyView);

        return mainView;
    }

    /**
     * Reattaches the volume listener and replays results that may have arrived while paused: each
     * in-progress step polls the controller and calls the same handler the live event would.
     */
    @Override
    public void onResume() {
        AppLog.debug("SessionModule", "resumeModule Session Id [" + sessionId + "] Instance [" + this + "]");

        // themeResId is read before getLayoutId() runs, and getLayoutId() overwrites it. This
        // therefore compares the theme the view was built with against the one the current session
        // needs. Computing getLayoutId() first would make the two always equal.
        boolean fullUpdate = themeResId != getLayoutId();
        refreshView(fullUpdate);

        // Only edit flows have anything to resume; a live session needs only the refresh above.
        if (editStatus) {
            controller.addVolumeListener(this);
            AppLog.debug("SessionModule", "resumeModule Moving to state [" + state + "]");
            // Reapplies the step's header and view; false means the linked speaker step does not
            // re-add cached speakers to the selection.
            updateState(state, false);
            switch (state) {
                // If pairing finished while paused, continue as if STATE_PAIRED had arrived.
                case PAIRING_IN_PROGRESS_STATE: {
                    if (controller.isPaired(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE)) {
                        onPairedSuccessfully();
                    }
                    return;
                }
                // Selection steps wait for the user, so only teardown events are checked.
                case INPUT_CHANNEL_SELECTION_STATE:
                case LINKED_SPEAKER_SELECTION_STATE: {
                    checkStateOnResume();
                    return;
                }
                // A null result means the switch is still pending and nothing happens; true or
                // false runs the success or failure handler.
                case INPUT_CHANNEL_SWITCH_IN_PROGRESS_STATE: {
                    boolean canProceed = checkStateOnResume();
                    if (canProceed && controller.isPaired(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE)) {
                        Boolean switchChannelResult = controller.getRedistributionEnabled();
                        if (switchChannelResult != null) {
                            if (switchChannelResult) {
                                onChannelSwitchSucceeded();
                            } else {
                                onChannelSwitchFailed();
                            }
                        }
                    }
                    return;
                }
                case LINK_UNLINK_IN_PROGRESS_STATE: {
                    boolean canProceed = checkStateOnResume();
                    if (canProceed && controller.isPaired(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE)) {
                        processPendingLinks();
                    }
                    return;
                }
                // Link acks are consumed before the start result is read from getSameSubnet, so
                // finishLinking, reached through onRedistStarted, sees only the ids still pending.
                case START_REDISTRIBUTION_IN_PROGRESS_STATE: {
                    boolean canProceed = checkStateOnResume();
                    if (canProceed && controller.isPaired(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE)) {
                        processPendingLinks();
                        Boolean startStatus = controller.getSameSubnet();
                        if (startStatus != null) {
                            if (startStatus) {
                                onRedistStarted();
                            } else {
                                onRedistStartFailed();
                            }
                        }
                    }
                    return;
                }
                // The controller returns the literal "NULL" for a failed fetch and null while it
                // is still pending. primaryDevice must be set here.
                case INPUT_SOURCE_FETCH_PROGRESS_STATE: {
                    String inputSources = controller.getInputSources(primaryDevice.getId());
                    if (inputSources != null) {
                        if (inputSources.equals("NULL")) {
                            onInputSourceFetchFailed();
                        } else {
                            onInputSourceFetched(inputSources);
                        }
                    }
                    return;
                }
                // Same pending, success and failure pattern, for setting the input source.
                case INPUT_SOURCE_SET_PROGRESS_STATE: {
                    Boolean sourceSet = controller.getInputSourceSetResult(primaryDevice.getId());
                    if (sourceSet != null) {
                        if (sourceSet) {
                            onInputSourceSet();
                        } else {
                            onInputSourceSetFailed();
                        }
                    }
                    return;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Only the volume listener is removed; onPause leaves the device listener registered, so edit
     * results keep arriving while paused.
     */
    @Override
    public void onPause() {
        AppLog.debug("SessionModule", "pauseModule Session Id [" + sessionId + "] Instance [" + this + "]");
        controller.onSessionPaused(sessionId);
        controller.removeVolumeListener(this);
    }

    /**
     * While editing, both timers stop before unpair so no timeout fires afterwards. The palette
     * color is released, which does nothing on a second call, and a pending album-art load keyed
     * by the view's URL tag is cancelled.
     */
    void cleanUp() {
        AppLog.debug("SessionModule", "cleanUp Session Id [" + sessionId + "], Edit Status [" + editStatus + "], Instance [" + this + "]");

        //If redist editing, cancel any pairing sessions
        if (editStatus) {
            stopPairingTimer();
            stopLinkingTimer();
            unpair();
        }
        releasePrimaryColor();

        if (albumArtView != null) {
            String tag = (String) albumArtView.getTag();
            if (!TextUtils.isEmpty(tag)) {
                ImageLoader.getInstance().cancelLoadTasks(tag);
            }
        }
    }

    /**
     * Tears the module down whatever visible is: marks it destroyed, stops device events and the
     * pairing timer, and dismisses and clears every dialog so a later restoreState records none of
     * them. When visible with a known primary device, and either editing or showing a TV multiroom
     * session, it passes the primary id to callback.showNote.
     */
    @Override
    public void onModuleVisibility(boolean visible) {
        AppLog.debug("SessionModule", "destroyModule Session Id [" + sessionId + "] Instance [" + this + "]");

        destroyed = true;
        controller.removeDeviceListener(this);
        stopPairingTimer();

        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }

        if (takeOverDialog != null) {
            takeOverDialog.dismiss();
            takeOverDialog = null;
        }

        if (mcuUpdateDialog != null) {
            mcuUpdateDialog.dismiss();
            mcuUpdateDialog = null;
        }

        if (stopRedistributionDialog != null) {
            stopRedistributionDialog.dismiss();
            stopRedistributionDialog = null;
        }

        if (stopRemoteSessionDialog != null) {
            stopRemoteSessionDialog.dismiss();
            stopRemoteSessionDialog = null;
        }

        if (closeNewRedistributionDialog != null) {
            closeNewRedistributionDialog.dismiss();
            closeNewRedistributionDialog = null;
        }

        if (redistEditProgressDialog != null) {
            redistEditProgressDialog.dismiss();
            redistEditProgressDialog = null;
        }

        if (linkedSpeakerMandatoryDialog != null) {
            linkedSpeakerMandatoryDialog.dismiss();
            linkedSpeakerMandatoryDialog = null;
        }

        if (inputChannelMandatoryDialog != null) {
            inputChannelMandatoryDialog.dismiss();
            inputChannelMandatoryDialog = null;
        }

        if (incompatibleDeviceDialog != null) {
            incompatibleDeviceDialog.dismiss();
            incompatibleDeviceDialog = null;
        }

        if (maxLinkedDevicesDialog != null) {
            maxLinkedDevicesDialog.dismiss();
            maxLinkedDevicesDialog = null;
        }

        if (deviceInfoDialog != null) {
            deviceInfoDialog.dismiss();
            deviceInfoDialog = null;
        }

        if (groupBuilderNeedUpdateDialog != null) {
            groupBuilderNeedUpdateDialog.dismiss();
            groupBuilderNeedUpdateDialog = null;
        }

        if (limitedOneSpeakerDialog != null) {
            limitedOneSpeakerDialog.dismiss();
            limitedOneSpeakerDialog = null;
        }

        if (visible && primaryDevice != null) {
            SessionType sessionType = null;
            if (redistSession != null) {
                sessionType = redistSession.getSessionType();
            }
            if (editStatus || sessionType == SessionType.PLAYFI_TV_MULTIROOM_SESSION) {
                callback.showNote(primaryDevice.getId());
            }
        }
    }

    /**
     * Empty; teardown happens in onModuleVisibility and cleanUp.
     */
    @Override
    public void onDestroy() {

    }

    /**
     * While editing, a tap is handled by the current step; otherwise only the group builder's
     * EDIT_STATE reacts, toggling remote link or unlink of the tapped device. Each path rebuilds
     * the list so checks and progress rows follow the change.
     */
    @Override
    protected void onListItemClick(ViewGroup listView, View selectedView, int position, long id, SpeakerItem item) {

        if (editStatus) {
            switch (state) {
                case INPUT_CHANNEL_SELECTION_STATE:
                case INPUT_SOURCE_SELECTION_STATE: {
                    // The tag is the channel string set in buildListItems; rebuilding moves the
                    // radio check to it.
                    selectedInputChannel = (String) item.getTag();
                    setListItems(buildListItems());
                    return;
                }
                // Toggles a speaker in the selection. isLinked covers the primary and speakers
                // already in the zone. Deselecting a linked secondary must pass the unlink
                // selection check, which may show an update dialog and return false; selecting a
                // speaker not yet linked must pass the link check; an already linked speaker is
                // re-added without checks.
                case LINKED_SPEAKER_SELECTION_STATE: {
                    boolean isSelected;
                    boolean isLinked;
                    Device theDevice = (Device) item.getTag();
                    if (ApplicationSingleton.isSpeakerDevice(theDevice)) {
                        Toast.makeText(context, R.string.Unplug_mini_jack_to_use, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (deviceUtils.isSettingChangeInProgress(theDevice)) {
                        Toast.makeText(context, R.string.Setting_Change_In_Progress, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (controller.isUpdateInProgressForDevice(theDevice)) {
                        Toast.makeText(context, R.string.Update_In_Progress, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    isSelected = selectedSpeakers.contains(theDevice);
                    isLinked = theDevice.equals(primaryDevice);
                    if (!isLinked) {
                        isLinked = getLinkedSpeakers().contains(theDevice);
                    }
                    if (isSelected) {
                        boolean isDeviceRemovalAllowed = true;
                        if (isLinked && !theDevice.equals(primaryDevice)) {
                            isDeviceRemovalAllowed = canExecuteCommand(theDevice, false, true, DeviceCommand.SOLROVIA_UNLINK_SPEAKER_SELECTION);
                        }
                        if (isDeviceRemovalAllowed) {
                            selectedSpeakers.remove(theDevice);
                        }
                    } else if (isLinked || canExecuteCommand(theDevice, true, true, DeviceCommand.SOLROVIA_LINK_SPEAKER_SELECTION)) {
                        selectedSpeakers.add(theDevice);
                    }
                    setListItems(buildListItems());
                    return;
                }
                case PRIMARY_SPEAKER_SELECTION_STATE: {
                    // While the controller reports an edit in progress no new pairing starts; the
                    // toast tells whether this very speaker is running line-in.
                    if (controller.isRedistributionEditInProgress()) {
                        SpeakerColorItem speakerColorItem = (SpeakerColorItem) item.getTag();
                        Device theDevice = speakerColorItem.device;
                        if (isLineInActive(theDevice)) {
                            Toast.makeText(context, R.string.This_Speaker_Line_In_Session_Is_Being_Edited, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.Redistribution_Edit_Progress, Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    SpeakerColorItem speakerColorItem = (SpeakerColorItem) item.getTag();
                    Device theDevice = speakerColorItem.device;
                    // Stereo pairs, speakers with a pending setting change or update, and speakers
                    // already running line-in are refused before any palette color is counted.
                    if (theDevice.getKind() == Device.DeviceKind.STEREO_PAIRED_DEVICES) {
                        Toast.makeText(context, R.string.Break_Stereo_Pair_To_Use_Here, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (deviceUtils.isSettingChangeInProgress(theDevice)) {
                        Toast.makeText(context, R.string.Setting_Change_In_Progress, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (controller.isUpdateInProgressForDevice(theDevice)) {
                        Toast.makeText(context, R.string.Update_In_Progress, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (isLineInActive(theDevice)) {
                        Toast.makeText(context, R.string.This_Speaker_Line_In_Session_Is_Being_Edited, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The chosen palette entry is counted as used here, after the one held before
                    // is given back. releasePrimaryColor (here and in cleanUp) finds it through
                    // findColorIndex, which relies on primaryColor being the resolved form of this
                    // same entry.
                    releasePrimaryColor();
                    primaryColor = ContextCompat.getColor(context, speakerColorItem.colorResId);
                    int colorIndex = SpeakerIconResolver.iconColors.indexOf(speakerColorItem.colorResId);
                    colorUsageCounts.set(colorIndex, colorUsageCounts.get(colorIndex) + 1);
                    // Passes the pair command with the MCU check on, so an MCU-capable speaker
                    // first gets its dialog, whose confirm button calls pairDevice again with both
                    // checks off.
                    pairDevice(theDevice, true, true, DeviceCommand.SOLROVIA_PAIR_COMMAND);
                    return;
                }
                case SOURCE_SPEAKER_SELECTION_STATE: {
                    // Same guards as primary selection, without the edit-in-progress check; the
                    // palette color is counted the same way before the speaker is chosen.
                    SpeakerColorItem speakerColorItem = (SpeakerColorItem) item.getTag();
                    Device theDevice = speakerColorItem.device;
                    if (theDevice.getKind() == Device.DeviceKind.STEREO_PAIRED_DEVICES) {
                        Toast.makeText(context, R.string.Break_Stereo_Pair_To_Use_Here, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (deviceUtils.isSettingChangeInProgress(theDevice)) {
                        Toast.makeText(context, R.string.Setting_Change_In_Progress, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (controller.isUpdateInProgressForDevice(theDevice)) {
                        Toast.makeText(context, R.string.Update_In_Progress, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (isLineInActive(theDevice)) {
                        Toast.makeText(context, R.string.This_Speaker_Line_In_Session_Is_Being_Edited, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    releasePrimaryColor();
                    primaryColor = ContextCompat.getColor(context, speakerColorItem.colorResId);
                    int colorIndex = SpeakerIconResolver.iconColors.indexOf(speakerColorItem.colorResId);
                    colorUsageCounts.set(colorIndex, colorUsageCounts.get(colorIndex) + 1);

                    // An MCU-capable speaker goes through its dialog, whose confirm selects it;
                    // any other speaker is selected only when no firmware update is required.
                    if (isRemoteCapable(theDevice)) {
                        showMcuUpdateDialog(theDevice, DeviceCommand.SOLROVIA_MULTIROOM_SOURCE_SPEAKER_COMMAND);
                    } else if (canSelectDevice(theDevice)) {
                        selectPrimaryDevice(theDevice);
                    }
                    return;
                }
                case DESTINATION_SPEAKER_SELECTION_STATE: {
                    // Destination rows carry the Device itself as tag, not a SpeakerColorItem;
                    // destinations leave primaryColor unchanged.
                    Device theDevice = (Device) item.getTag();
                    if (ApplicationSingleton.isSpeakerDevice(theDevice)) {
                        Toast.makeText(context, R.string.Unplug_mini_jack_to_use, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (deviceUtils.isSettingChangeInProgress(theDevice)) {
                        Toast.makeText(context, R.string.Setting_Change_In_Progress, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (controller.isUpdateInProgressForDevice(theDevice)) {
                        Toast.makeText(context, R.string.Update_In_Progress, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (isRemoteCapable(theDevice)) {
                        showMcuUpdateDialog(theDevice, DeviceCommand.SOLROVIA_MULTIROOM_DESTINATION_SPEAKER_COMMAND);
                    } else {
                        // Flagged devices cannot be outputs; any other device is linked or
                        // unlinked by toggleMultiroomDevice with the default empty channel.
                        if (ApplicationSingleton.isFlaggedDevice(theDevice)) {
                            Toast.makeText(context, "Device is not powerful enough to be a output speaker.", Toast.LENGTH_SHORT).show();
                        } else {
                            if (canSelectDevice(theDevice)) {
                                addMultiroomDefault(theDevice);
                            }
                        }
                    }
                    return;
                }
                default:
                    break;
            }
        } else if (getGroupBuilderState() == GroupBuilderState.EDIT_STATE) {
            // Group builder editing of a live session. Devices refused with the unplug-mini-jack
            // message or with an update in progress are skipped, and old-generation devices are
            // refused for Spotify sessions.
            AppLog.debug("SessionModule", sessionId + " - onClick - " + position);

            Device theDevice = (Device) item.getTag();
            if (ApplicationSingleton.isSpeakerDevice(theDevice)) {
                Toast.makeText(context, R.string.Unplug_mini_jack_to_use, Toast.LENGTH_SHORT).show();
                return;
            }
            if (controller.isUpdateInProgressForDevice(theDevice)) {
                Toast.makeText(context, R.string.Update_In_Progress, Toast.LENGTH_SHORT).show();
                return;
            }

            if (redistSession.getSessionType() == SessionType.PLAYFI_SPOTIFY_SESSION
                    && hasOldGenFlag(theDevice)) {
                Toast.makeText(context.getApplicationContext(), R.string.Old_Gen_Device_Spotify_Not_Supported, Toast.LENGTH_SHORT).show();
            }
            else {
                // The primary cannot be removed, and a device with a link or unlink request
                // younger than 25 seconds is ignored until it settles.
                if (theDevice.equals(primaryDevice)) {
                    AppLog.info("SessionModule", sessionId + " theDevice " + theDevice.getName() + " is the primary device");
                    Toast.makeText(context.getApplicationContext(), R.string.Primary_Speaker_May_Not_Be_Deselected, Toast.LENGTH_LONG).show();
                }
                else if (isRemoteLinking(theDevice) || isRemoteUnlinking(theDevice)) {
                    AppLog.info("SessionModule", sessionId + " theDevice " + theDevice.getName() + " is currently remotely linking");
                }
                else {
                    boolean isLinked = redistSession.getDevices().contains(theDevice);

                    AppLog.info("SessionModule", sessionId + " theDevice " + theDevice.getName() + " is linked: " + isLinked);

                    // With requiresMcuUpdate false, canExecuteCommand always returns true, so a
                    // device already in the session is always unlinked here.
                    if (isLinked && canExecuteCommand(theDevice, false, false, DeviceCommand.SOLROVIA_REMOTE_UNLINK_COMMAND)) {
                        remoteUnlinkDevice(theDevice);
                    }
                    else if (canExecuteCommand(theDevice, false, true, DeviceCommand.SOLROVIA_REMOTE_LINK_COMMAND)) {
                        // Adding must pass the MCU and update checks, then the cap. Pending links
                        // count as members and pending unlinks do not. Example: 14 in the session
                        // plus 3 linking minus 1 unlinking is 16, which reaches the cap and shows
                        // the dialog with 16.
                        int numberOfLinkedDevices = redistSession.getDevices().size() + remoteLinkingTimes.size();
                        int numberOfUnlinkingDevices = remoteUnlinkingTimes.size();
                        AppLog.debug("SessionModule", sessionId + " numberOfLinkedDevices: " + numberOfLinkedDevices + ", numberOfUnlinkingDevices: " + numberOfUnlinkingDevices);
                        if (numberOfLinkedDevices - numberOfUnlinkingDevices >= 16) {
                            showMaxDevicesDialog(16);
                            return;
                        }

                        remoteLinkDevice(theDevice);
                    }
                }
                // Rebuilt even when nothing was sent, so a marker just added shows as a progress
                // row.
                setListItems(buildListItems());
            }
        }
    }

    @Override
    protected boolean isPlaying() {
        // Only a live, handleable session counts as playing; edit flows never do.
        return !editStatus && redistSession != null && canHandleSession(redistSession);
    }

    /**
     * External source sessions are never handled. Redistribution sessions are handled only when
     * this app is the primary or the session has devices; every other type is handled. Example: a
     * redistribution session with isPrimary false and no devices gives false.
     */
    private boolean canHandleSession(MultiRoomSession session) {
        SessionType type = session.getSessionType();

        return type != SessionType.PLAYFI_EXTERNAL_SOURCE_SESSION &&
                (type != SessionType.PLAYFI_REDISTRIBUTION_SESSION || (session.isPrimary() || session.getDevices().size() != 0));
    }

    @Override
    protected boolean isPaused() {
        return false;
    }

    @Override
    protected boolean isExpandable() {
        return false;
    }

    @Override
    protected SpeakerTintUtils.BackgroundStyle getTintMode() {
        return SpeakerTintUtils.BackgroundStyle.DARK_BACKGROUND;
    }

    @Override
    protected boolean isVolumeEnabled() {
        return false;
    }

    @Override
    protected void onVolumeChanged(int volume) {
        super.onVolumeChanged(volume);
        AppLog.debug("SessionModule", "onMasterVolumeChanged Volume [" + volume + "] Session Id [" + sessionId + "] Instance [" + this + "]");
        controller.setSessionLevel(sessionId, volume);
    }

    /**
     * Mute is offered only when the session has devices and none of them uses ABSOLUTE volume; an
     * empty or null device list gives false. redistSession must be set.
     */
    @Override
    protected boolean isMuteEnabled() {
        List<Device> devices = redistSession.getDevices();
        if (devices != null && devices.size() > 0) {
            for (Device device : devices) {
                if (device.getVolumeType() == Device.VolumeType.ABSOLUTE) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onOptionsOpened() {
        super.onOptionsOpened();
        AppLog.debug("SessionModule", "setMasterVolumeLevelToItsPreviousLevel Session Id [" + sessionId + "] Instance [" + this + "]");
        controller.resetSessionLevel(sessionId);
    }

    @Override
    protected int getMinVolume() {
        return controller.getSessionLevel(sessionId);
    }

    @Override
    protected int getMaxVolume() {
        return controller.getSessionFlags(sessionId);
    }

    /**
     * Forwards a per-speaker volume change to the controller under this session id.
     */
    @Override
    protected void onRouteChanged(Device device, int volume) {
        super.onRouteChanged(device, volume);
        AppLog.debug("SessionModule", "onSpeakerVolumeChanged Volume [" + volume + "] Session Id [" + sessionId + "] Instance [" + this + "]");
        controller.setSessionSetting(sessionId, device.getId(), volume);
    }

    @Override
    protected int getRouteIndex(Device device) {
        return controller.getSessionSetting(sessionId, device.getId());
    }

    @Override
    protected int getRouteCount(Device device) {
        AppLog.debug("SessionModule", "getPreviousVolumeOfDevice Session Id [" + sessionId + "] Instance [" + this + "]");
        return controller.getSessionOption(sessionId, device.getId());
    }

    /**
     * SessionListener callback; the reason text is not used. The view is refreshed without a full
     * rebuild and the current volumes are registered with the controller again.
     */
    @Override
    public void onSessionUpdated(String masterVolumeAvailabilityReason) {
        refreshView(false);
        saveVolumeState();
    }

    /**
     * Decides the rebuild level before updateModuleState replaces redistSession, since the
     * comparisons need the old session. A full rebuild happens with no previous session, on a type
     * change, when a redistribution session arrives in WAITING_STATE or a TV multiroom one in
     * LISTENING_STATE, or when canHandleSession flips for either type. Example: a redistribution
     * session going from no devices and not primary to one device flips false to true.
     */
    void updateSession(MultiRoomSession newSession) {
        boolean fullUpdate = redistSession == null || redistSession.getSessionType() != newSession.getSessionType();
        if (!fullUpdate) {
            if (newSession.getSessionType() == SessionType.PLAYFI_REDISTRIBUTION_SESSION &&
                    state == SessionState.WAITING_STATE ||
                    newSession.getSessionType() == SessionType.PLAYFI_TV_MULTIROOM_SESSION &&
                            state == SessionState.LISTENING_STATE ||
                    (newSession.getSessionType() == SessionType.PLAYFI_REDISTRIBUTION_SESSION ||
                            newSession.getSessionType() == SessionType.PLAYFI_TV_MULTIROOM_SESSION) &&
                            canHandleSession(newSession) != canHandleSession(redistSession)) {
                fullUpdate = true;
            }
        }

        updateModuleState(newSession);
        refreshView(fullUpdate);
    }

    /**
     * Returns true when no event is stored or the stored event is not one of the six teardown
     * events; otherwise it runs the matching handler and returns false so onResume polls nothing
     * further.
     */
    private boolean checkStateOnResume() {
        boolean checkWasOk = false;
        ControllerEvent sessionEvent = controller.getZoneEvent(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE);
        AppLog.debug("SessionModule", "checkStateOnResume - State [" + sessionEvent + "]");
        if (sessionEvent != null) {
            String moduleName = getModuleName();
            switch (sessionEvent) {
                case COMMUNICATION_LOST: {
                    handleCommunicationLost(moduleName);
                    break;
                }
                case POWER_OFF: {
                    handlePowerOff(moduleName);
                    break;
                }
                case STATE_UNPAIRED: {
                    handleStateUnpaired();
                    break;
                }
                case TAKEN_OVER_MCU: {
                    handleTakenOverMcu(moduleName);
                    break;
                }
                case TAKEN_OVER: {
                    handleTakenOver(moduleName);
                    break;
                }
                case REDISTRIBUTION_STOPPED: {
                    handleRedistStopped(moduleName);
                    break;
                }
                default: {
                    checkWasOk = true;
                    break;
                }
            }
        } else {
            checkWasOk = true;
        }
        return checkWasOk;
    }

    /**
     * These handlers are shared by onResume and onControllerEvent so both paths react the same
     * way; each passes the module name to the callback.
     */
    private void handleCommunicationLost(String moduleName) {
        callback.showWarning(moduleName);
        callback.showBody(moduleName);
    }

    private void handleTakenOver(String moduleName) {
        callback.showHeader(moduleName);
        callback.showBody(moduleName);
    }

    /**
     * After this instance itself sent the stop, sessionClosed is true and no hint is shown.
     */
    private void handleRedistStopped(String moduleName) {
        callback.showBody(moduleName);
        if (!sessionClosed) {
            callback.showHint(moduleName);
        }
    }

    /**
     * The toast text joins two resource strings with a space.
     */
    private void handlePowerOff(String moduleName) {
        String messageBody = context.getText(R.string.Speaker) + " " + context.getText(R.string.Power_Transition_End_Message);
        Toast.makeText(context, messageBody, Toast.LENGTH_SHORT).show();
        callback.showBody(moduleName);
    }

    /**
     * Stopping the pairing timer keeps its timeout from unpairing and resetting once the zone is
     * already unpaired.
     */
    private void handleStateUnpaired() {
        callback.setOnRefreshListener(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE);
        stopPairingTimer();
    }

    private void handleTakenOverMcu(String moduleName) {
        callback.showBody(moduleName);
    }

    /**
     * Snapshots the session level and each device's level and hands them to the controller under
     * the session id. redistSession must be set.
     */
    private void saveVolumeState() {
        int sessionVolume = controller.getSessionLevel(sessionId);
        Map<String, Integer> routeVolumeMap = new HashMap<>();
        for (Device device : redistSession.getDevices()) {
            int speakerVolume = controller.getSessionSetting(sessionId, device.getId());
            routeVolumeMap.put(device.getId(), speakerVolume);
        }
        controller.putRegistration(sessionId, this, sessionVolume, routeVolumeMap);
    }

    /**
     * A refresh that does not mark transport controls as in flight.
     */
    private void refreshView(boolean fullUpdate) {
        updateView(fullUpdate, false);
    }

    /**
     * Rebuilds the header, buttons and list. A live session outside editing takes the per-type
     * branch; otherwise the current edit step picks header, icon and colors. Both branches fill
     * the same locals, and the tail applies them, rebuilds the list and tints hairlines.
     * fetchUpdate reaches updateTransportControls, which draws the controls disabled while it is
     * true.
     */
    private void updateView(boolean fullUpdate, boolean fetchUpdate) {
        int footerColor = ContextCompat.getColor(context, R.color.modular_header_background_color);
        List<View> buttonViews = new ArrayList<>();
        boolean canExpand = true;
        // The -666 sentinel means no hairline tint is applied at the end.
        int hairlineColor = -666;

        // On a full rebuild the linked speaker sub-header is installed first; the branches below
        // may remove it and add their own.
        if (fullUpdate) {
            showLinkedSpeakerHeader();
        }

        String headerText;
        boolean showIconTint;
        int iconRes;
        int bgColor;
        int accentColor;

        if (!editStatus && redistSession != null) {
            final SessionType sessionType = redistSession.getSessionType();
            headerText = redistSession.getSessionName();
            LayoutInflater layoutInflater = LayoutInflater.from(context);

            // Old sub-headers are removed so each refresh adds exactly one option view.
            removeHeaderViews();
            int sessionIconRes;
            boolean closeButtonNeeded;
            switch (sessionType) {
                case PLAYFI_SPOTIFY_SESSION: {
                    // numberOfLinkedDevices counts the controller's linked devices, 0 when the
                    // list is null; at most one means there is nothing to add or remove.
                    List<Device> linkedDevices = controller.getLinkedDevices();
                    final boolean isPlaybackAllowed = redistSession.isPlaybackAllowed();
                    final boolean needsUpdate = UpdateManager.getInstance().getUpdateStatusFor(primaryDevice) != UpdateType.NO_UPDATE;
                    boolean canLinkOrPlay = primaryDevice.isEditable();
                    final int numberOfLinkedDevices = (linkedDevices != null ? linkedDevices.size() : 0);

                    View optionView = layoutInflater.inflate(R.layout.modular_spotify_option_group_builder, getHeaderContainer(), false);

                    final TextView headerText2 = (TextView) optionView.findViewById(R.id.text);
                    final TextView addRemoveButton = (TextView) optionView.findViewById(R.id.add_remove_button);
                    final TextView doneButton = (TextView) optionView.findViewById(R.id.done_button);
                    // Without playback permission and without an editable primary, neither button
                    // is shown.
                    if (!isPlaybackAllowed && !canLinkOrPlay) {
                        addRemoveButton.setVisibility(View.GONE);
                        doneButton.setVisibility(View.GONE);
                    } else {
                        addRemoveButton.setOnClickListener(new DebouncingOnClickListener() {
                            @Override
                            public void doClick(View view) {
                                AppLog.debug("SessionModule", sessionId + ": group builder (spotify) do click - bRemoteLinkingAllowed: " + isPlaybackAllowed);

                                // With playback allowed: one speaker or fewer gives a toast, an
                                // old-generation primary gives a toast, otherwise edit mode opens.
                                // Without it, handleAddRemove shows the update dialog when one is
                                // needed, a toast for one speaker or fewer, or else the
                                // limited-to-one-speaker dialog.
                                if (isPlaybackAllowed) {
                                    if (numberOfLinkedDevices <= 1) {
                                        handleAddRemove(false, numberOfLinkedDevices);
                                    }
                                    else if (hasOldGenFlag(primaryDevice)) {
                                        Toast.makeText(context.getApplicationContext(), R.string.Old_Gen_Device_Spotify_Not_Supported, Toast.LENGTH_SHORT).show();
                                    }
                                    else {
                                        setGroupBuilderState(GroupBuilderState.EDIT_STATE);
                                    }
                                } else {
                                    handleAddRemove(needsUpdate, numberOfLinkedDevices);
                                }
                            }
                        });

                        doneButton.setOnClickListener(new DebouncingOnClickListener() {
                            @Override
                            public void doClick(View view) {
                                setGroupBuilderState(GroupBuilderState.CONTROL_STATE);
                            }
                        });

                        updateGroupBuilderButtons(getGroupBuilderState(), headerText2, addRemoveButton, doneButton, !isPlaybackAllowed, numberOfLinkedDevices <= 1, needsUpdate, R.color.modular_spotify_sub_header_background);
                    }

                    addHeaderView(optionView);

                    sessionIconRes = R.drawable.modular_icon_spotify;
                    bgColor = ContextCompat.getColor(context, R.color.modular_spotify_header_footer_background);
                    footerColor = ContextCompat.getColor(context, R.color.modular_spotify_header_footer_background);
                    accentColor = ContextCompat.getColor(context, R.color.spotify_green_color);
                    hairlineColor = ContextCompat.getColor(context, R.color.modular_spotify_hairline);

                    // The info button sends a local broadcast instead of starting an activity
                    // itself.
                    View infoButton = layoutInflater.inflate(R.layout.modular_spotify_main_header_info_button, null);
                    infoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LocalBroadcastManager localManager = LocalBroadcastManager.getInstance(activity);
                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.playfi.speaker.spotify_activity");
                            intent.putExtra("com.solrovia.playfi.spotify.extra.launch_spotify_groups_boolean", false);
                            localManager.sendBroadcast(intent);
                        }
                    });
                    buttonViews.add(infoButton);

                    closeButtonNeeded = true;
                    showIconTint = false;
                    canExpand = false;
                    break;
                }
                // Tapping edit re-pairs the master through the no-cancel path, unless the
                // controller reports another edit in progress; the session keeps its own
                // primaryColor for text and backgrounds.
                case PLAYFI_REDISTRIBUTION_SESSION: {
                    View optionView = layoutInflater.inflate(R.layout.modular_redistribution_discovery_sub_header, getHeaderContainer(), false);

                    TextView editButton = (TextView) optionView.findViewById(R.id.header_action_button);
                    editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (controller.isRedistributionEditInProgress()) {
                                Toast.makeText(context, R.string.Redistribution_Edit_Progress, Toast.LENGTH_SHORT).show();
                            } else {
                                pairDeviceWithoutCancel(redistSession.getMasterDevice(), true);
                            }
                        }
                    });
                    editButton.setTextColor(primaryColor);
                    addHeaderView(optionView);
                    sessionIconRes = R.drawable.modular_icon_aux_in_rebroadcast;
                    headerText = headerText + " - " + activeInputChannel;
                    bgColor = primaryColor;
                    footerColor = primaryColor;
                    hairlineColor = ContextCompat.getColor(context, R.color.modular_redist_hairline);
                    closeButtonNeeded = true;
                    showIconTint = false;
                    accentColor = -666;
                    canExpand = true;
                    break;
                }
                case PLAYFI_REMOTE_VOLUME_SESSION: {
                    headerText = getRemoteZoneName();
                    sessionIconRes = R.drawable.modular_icon_remote_volume;
                    bgColor = ContextCompat.getColor(context, R.color.modular_remote_header_footer_background);
                    footerColor = ContextCompat.getColor(context, R.color.modular_remote_header_footer_background);
                    hairlineColor = ContextCompat.getColor(context, R.color.modular_remote_hairline);
                    closeButtonNeeded = true;
                    showIconTint = true;
                    accentColor = -666;
                    canExpand = true;
                    break;
                }
                case PLAYFI_TV_MULTIROOM_SESSION: {
                    View optionView = layoutInflater.inflate(R.layout.modular_redistribution_discovery_sub_header, getHeaderContainer(), false);

                    // The action button restarts the input source flow on the current primary,
                    // unless a close request has already been sent.
                    optionView.findViewById(R.id.header_action_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (sessionClosed) {
                                Toast.makeText(context, "Session is being closed", Toast.LENGTH_SHORT).show();
                            } else {
                                startInputFetch(primaryDevice);
                            }
                        }
                    });

                    headerText = "TV Multiroom (" + activeInputChannel + ")";
                    sessionIconRes = R.drawable.modular_icon_header_tv_multiroom;
                    bgColor = ContextCompat.getColor(context, R.color.modular_multiroom_header_footer_background);
                    footerColor = ContextCompat.getColor(context, R.color.modular_multiroom_header_footer_background);
                    hairlineColor = ContextCompat.getColor(context, R.color.modular_multiroom_hairline);

                    addHeaderView(optionView);
                    closeButtonNeeded = true;
                    showIconTint = true;
                    accentColor = -666;
                    canExpand = true;
                    break;
                }
                case PLAYFI_DIRECT_STREAM_SESSION: {
                    headerText = context.getString(R.string.Remote_Zone);
                    sessionIconRes = R.drawable.modular_icon_driver_remote_zone;
                    bgColor = ContextCompat.getColor(context, R.color.modular_direct_stream_header_footer_background);
                    footerColor = ContextCompat.getColor(context, R.color.modular_direct_stream_header_footer_background);
                    hairlineColor = ContextCompat.getColor(context, R.color.modular_direct_stream_hairline);
                    closeButtonNeeded = true;
                    showIconTint = true;
                    accentColor = -666;
                    canExpand = true;
                    break;
                }
                case PLAYFI_EXTERNAL_SOURCE_SESSION: {
                    headerText = context.getString(R.string.Remote_Volume);
                    sessionIconRes = R.drawable.modular_icon_remote_volume;
                    bgColor = ContextCompat.getColor(context, R.color.modular_external_source_header_footer_background);
                    footerColor = ContextCompat.getColor(context, R.color.modular_external_source_header_footer_background);
                    hairlineColor = ContextCompat.getColor(context, R.color.modular_external_source_hairline);
                    // External source sessions get no close button.
                    closeButtonNeeded = false;
                    showIconTint = false;
                    accentColor = -666;
                    canExpand = true;
                    break;
                }
                default: {
                    sessionIconRes = R.drawable.modular_icon_remote_volume;
                    closeButtonNeeded = true;
                    hairlineColor = -666;
                    accentColor = -666;
                    // Unknown types use the default footer color as their background.
                    bgColor = footerColor;
                    showIconTint = false;
                    canExpand = true;
                    break;
                }
            }

            // The close icon is tinted against the header background. Redistribution goes to the
            // stop dialog; other types first pass the update check with
            // STOP_REMOTE_SESSION_COMMAND, whose Connect button then closes without the
            // confirmation dialog.
            if (closeButtonNeeded) {
                final ImageButton closeButton = (ImageButton) layoutInflater.inflate(R.layout.modular_header_layout_close_button, null, false);
                closeButton.setImageDrawable(SpeakerTintUtils.tintIcon(context, bgColor, closeButton.getDrawable(), getTintMode()));
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (sessionType) {
                            case PLAYFI_REDISTRIBUTION_SESSION: {
                                showStopRedistributionDialog(true);
                                break;
                            }
                            default: {
                                if (checkUpdateRequired(primaryDevice, DeviceCommand.SOLROVIA_STOP_REMOTE_SESSION_COMMAND)) {
                                    showCloseSessionDialog(false);
                                }
                                break;
                            }
                        }
                    }
                });

                buttonViews.add(closeButton);
            }

            boolean inflateMetadata = false;
            ViewGroup headerContainer = getHeaderContainer();
            View metadataView = headerContainer.findViewById(R.id.metadata_control_container);

            // The metadata block is rebuilt only when track presence and view presence disagree: a
            // track with no view inflates one, and a view with no track clears the header views.
            boolean hasMetadata = metadataView != null;
            boolean hasTrack = redistSession.hasTrack();
            if (hasTrack && !hasMetadata || !hasTrack && hasMetadata) {
                inflateMetadata = true;
            }
            if (inflateMetadata) {
                removeHeaderViews();
            }

            if (hasTrack) {
                if (inflateMetadata) {
                    metadataView = layoutInflater.inflate((sessionType == SessionType.PLAYFI_SPOTIFY_SESSION) ? R.layout.modular_spotify_header_track_metadata : R.layout.modular_remote_session_header_track_metadata, headerContainer, false);
                }

                String trackText = redistSession.getTrackName();
                String artistText = redistSession.getArtistName();
                String albumText = redistSession.getAlbumName();
                String albumArtUrl = redistSession.getLargeThumbnailUrl();
                PlayerTypes.MusicService audioSource = PlayerTypes.MusicService.fromLabel(redistSession.getSourceType());
                int albumArtResId;

                // A null field leaves whatever text the view already had.
                if (albumText != null) {
                    ((TextView) metadataView.findViewById(R.id.text1)).setText(albumText);
                }

                if (artistText != null) {
                    ((TextView) metadataView.findViewById(R.id.text2)).setText(artistText);
                }

                if (trackText != null) {
                    ((TextView) metadataView.findViewById(R.id.text3)).setText(trackText);
                }

                albumArtView = (ImageView) metadataView.findViewById(R.id.album_art);

                albumArtView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (sessionType) {
                            case PLAYFI_SPOTIFY_SESSION: {
                                ApplicationSingleton.launchSpotify(context);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });

                // The placeholder art depends on the source; an unknown source gets the generic
                // art.
                if (audioSource != null) {
                    albumArtResId = ApplicationSingleton.getDefaultArtResId(audioSource);
                } else {
                    albumArtResId = R.drawable.generic_noskin_now_playing_art;
                }

                // An empty or invalid URL shows the placeholder. A valid URL is loaded only when
                // nothing is drawn or it differs from the URL in the tag, so repeated refreshes do
                // not reload the same image.
                if (TextUtils.isEmpty(albumArtUrl) || !URLUtil.isValidUrl(albumArtUrl)) {
                    albumArtView.setImageResource(albumArtResId);
                } else if (albumArtView.getDrawable() == null || !albumArtUrl.equals(albumArtView.getTag())) {
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    albumArtView.setTag(albumArtUrl);
                    // Radio sources get a background color and FIT_CENTER scaling.
                    if (audioSource != null && (audioSource == PlayerTypes.MusicService.VTUNER_RADIO || audioSource == PlayerTypes.MusicService.TUNEIN_STATION)) {
                        albumArtView.setBackgroundColor(ContextCompat.getColor(context, R.color.pandora_now_playing_info_header_background_color));
                        albumArtView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    imageLoader.displayImage(albumArtUrl, albumArtView, albumArtResId);
                }
                updateTransportControls(metadataView, fetchUpdate);
                if (inflateMetadata) {
                    // Added only when newly inflated; an existing view was updated in place.
                    addFirstCustomView(metadataView);
                }
            }

            // Remote volume and direct stream sessions take their icon from the music service when
            // it defines one (-1 means none); a service icon also turns off tinting and expansion.
            if (sessionType != SessionType.PLAYFI_REMOTE_VOLUME_SESSION && sessionType != SessionType.PLAYFI_DIRECT_STREAM_SESSION) {
                iconRes = sessionIconRes;
            } else {
                PlayerTypes.MusicService audioSource = PlayerTypes.MusicService.fromLabel(redistSession.getSourceType());
                ApplicationSingleton.ServiceType serviceType;
                if (audioSource != null && (serviceType = ApplicationSingleton.getServiceType(audioSource)) != null) {
                    MusicService service = deviceUtils.buildServiceInfo(serviceType);
                    iconRes = service.getIconResId();
                    int serviceHeaderColor = service.getHeaderColor();
                    int serviceFooterColor = service.getFooterColor();
                    int serviceHairlineColor = service.getHairlineColor();
                    if (iconRes != -1) {
                        showIconTint = false;
                        canExpand = false;
                    } else {
                        iconRes = sessionIconRes;
                    }

                    if (colorOverrideEnabled && serviceHeaderColor != -1) {
                        bgColor = ContextCompat.getColor(context, serviceHeaderColor);
                    }

                    if (colorOverrideEnabled && serviceFooterColor != -1) {
                        footerColor = ContextCompat.getColor(context, serviceFooterColor);
                    }

                    if (colorOverrideEnabled && serviceHairlineColor != -1) {
                        hairlineColor = ContextCompat.getColor(context, serviceHairlineColor);
                    }
                } else {
                    iconRes = sessionIconRes;
                }

                // These two types replace the header with the switch-edit option view, shown when
                // playback is allowed, the primary is editable or a track is present. The buttons
                // follow the Spotify rules minus the old-generation check.
                removeHeaderViews();
                List<Device> linkedDevices = controller.getLinkedDevices();
                final boolean isPlaybackAllowed = redistSession.isPlaybackAllowed();
                final boolean needsUpdate = UpdateManager.getInstance().getUpdateStatusFor(primaryDevice) != UpdateType.NO_UPDATE;
                boolean canLinkOrPlay = primaryDevice.isEditable();
                boolean hasMetaData = redistSession.hasTrack();
                final int numberOfLinkedDevices = (linkedDevices != null ? linkedDevices.size() : 0);

                if (isPlaybackAllowed || canLinkOrPlay || hasMetaData) {
                    View optionView = layoutInflater.inflate(R.layout.modular_remote_session_option_switch_edit, getHeaderContainer(), false);

                    final TextView headerText2 = (TextView) optionView.findViewById(R.id.text);
                    final TextView addRemoveButton = (TextView) optionView.findViewById(R.id.add_remove_button);
                    final TextView doneButton = (TextView) optionView.findViewById(R.id.done_button);
                    if (!isPlaybackAllowed && !canLinkOrPlay) {
                        addRemoveButton.setVisibility(View.GONE);
                        doneButton.setVisibility(View.GONE);
                    } else {
                        updateGroupBuilderButtons(getGroupBuilderState(), headerText2, addRemoveButton, doneButton, !isPlaybackAllowed, numberOfLinkedDevices <= 1, needsUpdate, R.color.modular_remote_header_footer_background);

                        addRemoveButton.setOnClickListener(new DebouncingOnClickListener() {
                            @Override
                            public void doClick(View view) {
                                AppLog.debug("SessionModule", sessionId + ": group builder do click");

                                if (isPlaybackAllowed) {
                                    if (numberOfLinkedDevices <= 1) {
                                        handleAddRemove(false, numberOfLinkedDevices);
                                    }
                                    else {
                                        setGroupBuilderState(GroupBuilderState.EDIT_STATE);
                                    }
                                } else {
                                    handleAddRemove(needsUpdate, numberOfLinkedDevices);
                                }
                            }
                        });

                        doneButton.setOnClickListener(new DebouncingOnClickListener() {
                            @Override
                            public void doClick(View view) {
                                setGroupBuilderState(GroupBuilderState.CONTROL_STATE);
                            }
                        });
                    }

                    addHeaderView(optionView);
                }
            }

            // saveVolumeState runs on every refresh of a live session, so the controller's
            // registration follows the list.
            showNormalHeader();
            saveVolumeState();
        } else {
            // Edit branch. With redistSession set, an existing session is being edited and keeps
            // its own color; for a new one the background falls back to the default footer color.
            iconRes = R.drawable.modular_icon_aux_in_rebroadcast;
            switch (state) {
                case PAIRING_IN_PROGRESS_STATE: {
                    showSearchingHeader();
                    headerText = context.getString(R.string.Input_Streaming);
                    if (redistSession != null) {
                        bgColor = primaryColor;
                        footerColor = primaryColor;
                        hairlineColor = ContextCompat.getColor(context, R.color.modular_redist_hairline);
                    } else {
                        bgColor = footerColor;
                    }
                    // Progress steps blank the status text.
                    statusText.setText("");
                    iconRes = R.drawable.modular_icon_aux_in_rebroadcast;
                    showIconTint = true;
                    break;
                }
                case INPUT_CHANNEL_SELECTION_STATE:
                case INPUT_SOURCE_SELECTION_STATE: {
                    showInputChannelHeader();
                    headerText = primaryDeviceName;
                    // The source selection step shows the device's own name and the TV multiroom
                    // icon.
                    if (state == SessionState.INPUT_SOURCE_SELECTION_STATE) {
                        headerText = primaryDevice.getName();
                        iconRes = R.drawable.modular_icon_header_tv_multiroom;
                    }

                    if (redistSession != null) {
                        bgColor = primaryColor;
                        footerColor = primaryColor;
                        hairlineColor = ContextCompat.getColor(context, R.color.modular_redist_hairline);
                        // The channel suffix appears only when there was a choice of channels.
                        if (inputChannelList.size() > 1) {
                            headerText = headerText + " - " + selectedInputChannel;
                        }
                    } else {
                        bgColor = footerColor;
                        hairlineColor = -666;
                    }
                    statusText.setText(R.string.Searching_Input_Channels);
                    showIconTint = true;
                    break;
                }
                case LINKED_SPEAKER_SELECTION_STATE: {
                    showLinkedSpeakerHeader();

                    if (redistSession != null) {
                        bgColor = primaryColor;
                        footerColor = primaryColor;
                        hairlineColor = ContextCompat.getColor(context, R.color.modular_redist_hairline);
                    } else {
                        bgColor = footerColor;
                    }

                    headerText = primaryDeviceName;

                    if (inputChannelList.size() > 1) {
                        headerText = headerText + " - " + selectedInputChannel;
                    }
                    statusText.setText(R.string.Searching_Linked_Speakers);
                    showIconTint = true;
                    iconRes = R.drawable.modular_icon_aux_in_rebroadcast;
                    break;
                }
                case INPUT_CHANNEL_SWITCH_IN_PROGRESS_STATE:
                case INPUT_SOURCE_SET_PROGRESS_STATE: {
                    showInputChannelHeader();

                    headerText = primaryDeviceName;
                    if (redistSession != null) {
                        bgColor = primaryColor;
                        footerColor = primaryColor;
                        hairlineColor = ContextCompat.getColor(context, R.color.modular_redist_hairline);
                        if (inputChannelList.size() > 1) {
                            headerText = headerText + " - " + selectedInputChannel;
                        }
                    } else {
                        bgColor = footerColor;
                    }
                    statusText.setText("");
                    showIconTint = true;
                    iconRes = R.drawable.modular_icon_aux_in_rebroadcast;
                    break;
                }
                case LINK_UNLINK_IN_PROGRESS_STATE:
                case START_REDISTRIBUTION_IN_PROGRESS_STATE: {
                    headerText = primaryDeviceName;
                    if (inputChannelList.size() > 1) {
                        headerText = headerText + " - " + selectedInputChannel;
                    }
                    if (redistSession != null) {
                        bgColor = primaryColor;
                        footerColor = primaryColor;
                        hairlineColor = ContextCompat.getColor(context, R.color.modular_redist_hairline);
                    } else {
                        bgColor = footerColor;
                    }

                    statusText.setText("");
                    showIconTint = true;
                    iconRes = R.drawable.modular_icon_aux_in_rebroadcast;
                    break;
                }
                case INPUT_SOURCE_FETCH_PROGRESS_STATE:
                case SOURCE_SPEAKER_SELECTION_STATE:
                    showSearchingHeader();
                    statusText.setText(R.string.Search_For_Devices);
                    hairlineColor = ContextCompat.getColor(context, R.color.modular_spotify_hairline);
                    headerText = "TV Multiroom";
                    bgColor = footerColor;
                    iconRes = R.drawable.modular_icon_header_tv_multiroom;
                    showIconTint = false;
                    break;
                case PRIMARY_SPEAKER_SELECTION_STATE:
                    showSearchingHeader();
                    headerText = context.getString(R.string.Input_Streaming);
                    statusText.setText(R.string.Search_For_Devices);
                    hairlineColor = ContextCompat.getColor(context, R.color.modular_spotify_hairline);
                    bgColor = footerColor;
                    iconRes = R.drawable.modular_icon_aux_in_rebroadcast;
                    showIconTint = false;
                    break;
                case DESTINATION_SPEAKER_SELECTION_STATE:
                    showDestinationHeader();
                    headerText = primaryDevice.getName();
                    if (redistSession != null) {
                        bgColor = primaryColor;
                        footerColor = primaryColor;
                        hairlineColor = ContextCompat.getColor(context, R.color.modular_redist_hairline);
                    } else {
                        bgColor = footerColor;
                    }
                    showIconTint = true;
                    statusText.setText("Searching for output speakers");
                    iconRes = R.drawable.modular_icon_header_tv_multiroom;
                    break;
                default: {
                    if (redistSession != null) {
                        bgColor = primaryColor;
                        footerColor = primaryColor;
                        hairlineColor = ContextCompat.getColor(context, R.color.modular_redist_hairline);
                    } else {
                        bgColor = footerColor;
                    }
                    statusText.setText("");
                    iconRes = R.drawable.modular_icon_aux_in_rebroadcast;
                    showIconTint = true;
                    headerText = "";
                    break;
                }
            }
            // The edit close button decides by step what closing means.
            final ImageButton closeButton = (ImageButton) LayoutInflater.from(context).inflate(R.layout.modular_header_layout_close_button, null, false);
            Drawable img = closeButton.getDrawable();
            closeButton.setImageDrawable(SpeakerTintUtils.tintIcon(context, bgColor, img, getTintMode()));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean sessionExists = redistSession != null;
                    switch (state) {
                        case PAIRING_IN_PROGRESS_STATE:
                        case INPUT_CHANNEL_SELECTION_STATE:
                        case LINKED_SPEAKER_SELECTION_STATE:
                        case INPUT_CHANNEL_SWITCH_IN_PROGRESS_STATE:
                        case LINK_UNLINK_IN_PROGRESS_STATE:
                        // Redistribution steps: an existing session gets the stop dialog, a new
                        // one the close-new dialog, which unpairs on confirm.
                        case START_REDISTRIBUTION_IN_PROGRESS_STATE: {
                            if (sessionExists) {
                                showStopRedistributionDialog(false);
                            } else {
                                showCloseNewRedistributionDialog(null, false, DeviceCommand.SOLROVIA_UNPAIR_COMMAND);
                            }
                            break;
                        }
                        case INPUT_SOURCE_FETCH_PROGRESS_STATE:
                        case INPUT_SOURCE_SET_PROGRESS_STATE:
                        case PRIMARY_SPEAKER_SELECTION_STATE:
                        case SOURCE_SPEAKER_SELECTION_STATE:
                        case INPUT_SOURCE_SELECTION_STATE:
                        case DESTINATION_SPEAKER_SELECTION_STATE:
                        case LISTENING_STATE: {
                            // Multiroom steps ask for confirmation only when a session exists or
                            // any device is tracked; otherwise the module closes at once. The
                            // device listener is removed in both cases, before the user answers.
                            if (redistSession != null || multiroomLinkedDevices.size() > 0 || multiroomUnlinkingDevices.size() > 0 || multiroomLinkingDevices.size() > 0) {
                                showCloseSessionDialog(true);
                            } else {
                                callback.showBody(getModuleName());
                            }
                            controller.removeDeviceListener(SessionModule.this);
                            break;
                        }
                        // Waiting: an existing session gets the stop dialog; otherwise the
                        // close-new dialog stops redistribution on the primary.
                        case WAITING_STATE: {
                            if (sessionExists) {
                                showStopRedistributionDialog(false);
                            } else {
                                showCloseNewRedistributionDialog(primaryDevice, false, DeviceCommand.SOLROVIA_STOP_REDISTRIBUTION);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
            buttonViews.add(closeButton);
            accentColor = -666;
        }
        // When showIconTint is true, the icon is tinted only with no session or for remote volume
        // and TV multiroom sessions: such a session without a track gets the paired-icon color,
        // everything else primaryColor, and expansion turns off. A tinting direct stream session
        // keeps its icon and also loses expansion.
        Drawable headerIcon = ContextCompat.getDrawable(context, iconRes);
        if (showIconTint) {
            if (redistSession != null && redistSession.getSessionType() != SessionType.PLAYFI_REMOTE_VOLUME_SESSION
                    && redistSession.getSessionType() != SessionType.PLAYFI_TV_MULTIROOM_SESSION) {
                if (redistSession.getSessionType() == SessionType.PLAYFI_DIRECT_STREAM_SESSION) {
                    canExpand = false;
                }
            } else {
                headerIcon = SpeakerTintUtils.tintDrawableWithColor(headerIcon,
                        redistSession != null && !redistSession.hasTrack()
                                ? ContextCompat.getColor(context, R.color.modular_remote_paired_icon_color) : primaryColor);
                canExpand = false;
            }
        }

        setNowPlayingContent(bgColor, headerIcon, canExpand, headerText, buttonViews);
        setHeaderState(footerColor, accentColor, false);

        // The rows are rebuilt on every update so they always match the current state.
        setListItems(buildListItems());

        if (hairlineColor != -666) {
            tintHeaderIcons(hairlineColor);
        }

        // With no rows, showNormalHeader is applied as the last step.
        if (isListEmpty()) {
            showNormalHeader();
        }
    }

    /**
     * Results of commands this module sent. A failed transport command redraws with fetchUpdate
     * true, leaving the controls in their disabled colors. Multiroom results matter only while
     * editing, and most only in INPUT_SOURCE_SET_PROGRESS_STATE.
     */
    @Override
    public void onCommandResult(CommandResult commandResult, String commandValue) {
        switch (commandResult) {
            case STATE_REDISTRIBUTION_STOP_SUCCEED: {
                controller.removeDeviceListener(this);
                break;
            }
            case STATE_REDISTRIBUTION_STOP_FAILED: {
                Toast.makeText(context, "Stop Redistribution failed", Toast.LENGTH_SHORT).show();
                controller.removeDeviceListener(this);
                showNormalHeader();
                break;
            }
            case STATE_RTC_PLAY_SUCCEED:
            case STATE_RTC_PAUSE_SUCCEED:
            case STATE_RTC_NEXT_TRACK_SUCCEED:
            case STATE_RTC_PREVIOUS_TRACK_SUCCEED:
            case STATE_RTC_REPEAT_SUCCEED:
            case STATE_RTC_SHUFFLE_SUCCEED: {
                AppLog.debug("SessionModule", "Command [" + commandResult + "] Succeed [" + this + "]");
                break;
            }
            case STATE_RTC_PAUSE_FAILED:
            case STATE_RTC_PLAY_FAILED:
            case STATE_RTC_NEXT_TRACK_FAILED:
            case STATE_RTC_PREVIOUS_TRACK_FAILED:
            case STATE_RTC_REPEAT_FAILED:
            case STATE_RTC_SHUFFLE_FAILED: {
                AppLog.debug("SessionModule", "Command [" + commandResult + "] Failed [" + this + "]");
                updateView(false, true);
                break;
            }
            case STATE_TV_MULTIROOM_INPUT_SOURCE_CHANGE_SUCCEED: {
                if (editStatus && state == SessionState.INPUT_SOURCE_SET_PROGRESS_STATE) {
                    onInputSourceSet();
                }
                break;
            }
            case STATE_TV_MULTIROOM_INPUT_SOURCE_CHANGE_FAILED: {
                if (editStatus && state == SessionState.INPUT_SOURCE_SET_PROGRESS_STATE) {
                    onInputSourceSetFailed();
                }
                break;
            }
            case STATE_TV_MULTIROOM_CONNECT_FAILED: {
                if (editStatus) {
                    // commandValue is the device id; dropping it from the linking list turns its
                    // progress row back into a checkbox.
                    multiroomLinkingDevices.remove(commandValue);
                    if (state == SessionState.INPUT_SOURCE_SET_PROGRESS_STATE) {
                        onInputSourceSetFailed();
                    } else {
                        setListItems(buildListItems());
                    }
                }
                break;
            }
            // A successful connect does not move the id to the linked list; that happens when
            // FOUND_DEVICES reconciles with the controller's session.
            case STATE_TV_MULTIROOM_CONNECT_SUCCEED: {
                if (editStatus && state == SessionState.INPUT_SOURCE_SET_PROGRESS_STATE) {
                    onInputSourceSet();
                }
                break;
            }
            case STATE_TV_MULTIROOM_DISCONNECT_FAILED: {
                if (editStatus) {
                    multiroomUnlinkingDevices.remove(commandValue);
                    setListItems(buildListItems());
                }
                break;
            }
            case STATE_TV_MULTIROOM_INPUT_SOURCE_FETCH_FAILED: {
                if (editStatus) {
                    onInputSourceFetchFailed();
                }
                break;
            }
            case STATE_TV_MULTIROOM_INPUT_SOURCE_FETCH_SUCCEED: {
                if (editStatus) {
                    onInputSourceFetched(commandValue);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Ignored after teardown. Redistribution zone events reach the edit handlers only in the
     * instance the registry has selected, compared ignoring case; every other event, including
     * zone events for other instances, goes to the discovery refresh below.
     */
    @Override
    public void onControllerEvent(ControllerEvent event, String deviceId, SpeakerEnums.ZoneLayout zone) {
        if (!destroyed) {
            if (zone == SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE && sessionId.equalsIgnoreCase(sessionManager.getSelectedModule())) {
                String moduleName = getModuleName();
                switch (event) {
                    case COMMUNICATION_LOST: {
                        AppLog.debug("SessionModule", "Communication Lost, Dismiss Redistribution Module [" + event + "]");
                        handleCommunicationLost(moduleName);
                        break;
                    }
                    case POWER_OFF: {
                        AppLog.debug("SessionModule", "Speaker Powered Off, Dismiss Redistribution Module [" + event + "]");
                        handlePowerOff(moduleName);
                        break;
                    }
                    case STATE_UNPAIRED: {
                        handleStateUnpaired();
                        break;
                    }
                    case TAKEN_OVER_MCU: {
                        AppLog.debug("SessionModule", "Redistribution stopped by MCU, Dismiss Redistribution Module [" + event + "]");
                        handleTakenOverMcu(moduleName);
                        break;
                    }
                    case TAKEN_OVER: {
                        AppLog.debug("SessionModule", "Speaker Taken Over, Dismiss Redistribution Module [" + event + "]");
                        handleTakenOver(moduleName);
                        break;
                    }
                    case REDISTRIBUTION_STOPPED: {
                        AppLog.debug("SessionModule", "Redistribution stopped, Dismiss Redistribution Module [" + event + "]");
                        handleRedistStopped(moduleName);
                        break;
                    }
                    // Pairing succeeded: continue to channel selection.
                    case STATE_PAIRED: {
                        callback.setOnClickListener(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE);
                        onPairedSuccessfully();
                        break;
                    }
                    case STATE_REDISTRIBUTION_CHANNEL_SWITCH_SUCCEED: {
                        onChannelSwitchSucceeded();
                        break;
                    }
                    case STATE_REDISTRIBUTION_CHANNEL_SWITCH_FAILED: {
                        onChannelSwitchFailed();
                        break;
                    }
                    case STATE_REDISTRIBUTION_START_SUCCEED: {
                        onRedistStarted();
                        break;
                    }
                    case STATE_REDISTRIBUTION_START_FAILED: {
                        onRedistStartFailed();
                        break;
                    }
                    // Link and unlink completions both count as one acknowledgment for the device.
                    case LINK_ATTEMPT_COMPLETE: {
                        AppLog.debug("SessionModule", "Link attempt success [" + sessionId + "]");
                        if (deviceId != null) {
                            onLinkResponse(deviceId);
                        }
                        break;
                    }
                    case LINKED_DEVICE_TAKE_OVER: {
                        AppLog.debug("SessionModule", "Linked device taken over [" + sessionId + "]");
                        if (state == SessionState.LINKED_SPEAKER_SELECTION_STATE) {
                            if (deviceId != null) {
                                // The removal is followed at once by break, so the iterator is
                                // never advanced after the change and no
                                // ConcurrentModificationException arises.
                                for (Device device : selectedSpeakers) {
                                    if (device.getId().equals(deviceId)) {
                                        selectedSpeakers.remove(device);
                                        break;
                                    }
                                }
                            }
                            refreshView(false);
                        }
                        break;
                    }
                    case UNLINK_ATTEMPT_COMPLETE: {
                        AppLog.debug("SessionModule", "Unlink attempt success [" + sessionId + "]");
                        if (deviceId != null) {
                            onLinkResponse(deviceId);
                        }
                        break;
                    }
                    case NETWORK_HAS_CHANGED:
                    case SET_DEVICE_NAME: {
                        if (state == SessionState.LINKED_SPEAKER_SELECTION_STATE) {
                            refreshView(false);
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else {
                switch (event) {
                    case NETWORK_HAS_CHANGED:
                    case SET_DEVICE_NAME:
                    case FOUND_DEVICES: {
                        if (state == SessionState.PRIMARY_SPEAKER_SELECTION_STATE || state == SessionState.SOURCE_SPEAKER_SELECTION_STATE || state == SessionState.DESTINATION_SPEAKER_SELECTION_STATE) {
                            boolean refreshList = true;

                            // Only refresh results every so often to try not to overwhelm the visual
                            // updates on the speaker views
                            if (event == ControllerEvent.FOUND_DEVICES) {
                                // Example: with the last rebuild at time t, an event at t + 2000
                                // ms is skipped and one at t + 3500 ms rebuilds and becomes the
                                // new reference. Name and network changes always rebuild.
                                long foundDevicesTime = System.currentTimeMillis();
                                refreshList = foundDevicesTime - lastFoundDevicesTime > 3000L;
                                if (refreshList) {
                                    lastFoundDevicesTime = foundDevicesTime;
                                }
                            }
                            // Reconciles the tracking lists with the controller's TV multiroom
                            // session whose id equals the primary id, even when the rebuild is
                            // throttled. Devices in that session move from linking to linked;
                            // unlinking ids no longer linked are dropped. With no such session,
                            // linked and unlinking lists are cleared but linking ids stay.
                            if (state == SessionState.DESTINATION_SPEAKER_SELECTION_STATE) {

                                TreeMap<String, MultiRoomSession> redistSessions = new TreeMap<>();
                                List<MultiRoomSession> multiroomSessions = new ArrayList<>();
                                ArrayList<MultiRoomSession> remoteVolumeSessions = new ArrayList<>();
                                ArrayList<MultiRoomSession> directStreamSessions = new ArrayList<>();
                                ArrayList<MultiRoomSession> externalSources = new ArrayList<>();

                                controller.getSessions(redistSessions, multiroomSessions, remoteVolumeSessions, directStreamSessions, externalSources);
                                boolean multiroomSessionFound = false;
                                //Map remaining devices into linked and to be linked
                                String primaryId = primaryDevice.getId();
                                for (MultiRoomSession multiroomSession : multiroomSessions) {
                                    if (multiroomSession.getSessionType() == SessionType.PLAYFI_TV_MULTIROOM_SESSION &&
                                            multiroomSession.getSessionId().equalsIgnoreCase(primaryId)) {
                                        multiroomSessionFound = true;
                                        multiroomLinkedDevices.clear();
                                        for (Device device : multiroomSession.getDevices()) {
                                            multiroomLinkingDevices.remove(device.getId());
                                            multiroomLinkedDevices.add(device.getId());
                                        }

                                        // Collected first and removed afterwards, since removing
                                        // while iterating the same list would throw.
                                        List<String> removals = new ArrayList<>();
                                        for (String unlinkedDeviceId : multiroomUnlinkingDevices) {
                                            if (!multiroomLinkedDevices.contains(unlinkedDeviceId)) {
                                                removals.add(unlinkedDeviceId);
                                            }
                                        }
                                        multiroomUnlinkingDevices.removeAll(removals);
                                        break;
                                    }
                                }
                                if (!multiroomSessionFound) {
                                    multiroomLinkedDevices.clear();
                                    multiroomUnlinkingDevices.clear();
                                }
                            }
                            if (refreshList) {
                                setListItems(buildListItems());
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Writes the module's state into the bundle; saveState reads it back. Edit-only values are
     * written only while editing, and Device lists travel as PlayFiDeviceWrapper parcelables.
     */
    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        if (editStatus) {
            savedInstanceState.putString("SelectedInputChannel", selectedInputChannel);
            savedInstanceState.putString("RedistPrimaryDeviceName", primaryDeviceName);
            savedInstanceState.putStringArrayList("InputChannelList", inputChannelList);
            savedInstanceState.putSerializable("RedistPrimaryDevice", primaryDevice);
            savedInstanceState.putSerializable("RedistSession", redistSession);
            savedInstanceState.putBoolean("RedistEditStatus", editStatus);
            savedInstanceState.putStringArrayList("RedistLinkProgressDeviceIds", linkProgressDeviceIds);
            savedInstanceState.putString("DeviceExternalInput", externalInput);
            ArrayList<PlayFiDeviceWrapper> selectedSpeakersWrapper = new ArrayList<>();
            for (Device device : selectedSpeakers) {
                selectedSpeakersWrapper.add(new PlayFiDeviceWrapper(device));
            }
            savedInstanceState.putParcelableArrayList("SelectedSpeakersList", selectedSpeakersWrapper);

            // Each timer's elapsed seconds are saved and the timer stopped, so after recreation it
            // resumes from the same second instead of restarting.
            if (pairingTimer != null) {
                savedInstanceState.putInt("PairingCounter", pairingTimer.getCounter());
                stopPairingTimer();
            }
            if (linkingTimer != null) {
                savedInstanceState.putInt("LinkingCounter", linkingTimer.getCounter());
                stopLinkingTimer();
            }
            savedInstanceState.putStringArrayList("MultiroomLinkingDevices", multiroomLinkingDevices);
            savedInstanceState.putStringArrayList("MultiroomUnlinkingDevices", multiroomUnlinkingDevices);
            savedInstanceState.putStringArrayList("MultiroomLinkedDevices", multiroomLinkedDevices);
        }

        savedInstanceState.putBoolean("SessionCloseStatus", sessionClosed);
        savedInstanceState.putBoolean("CheckCompatibility", checkCompatibility);
        savedInstanceState.putBoolean("ExplicitModuleClose", explicitModuleClose);
        savedInstanceState.putString("RedistSessionActiveInputChannel", activeInputChannel);
        savedInstanceState.putSerializable("GroupBuilderState", groupBuilderState);

        // The DialogDevice and DialogCommand keys are shared, so when several dialogs exist the
        // last one written here wins.
        if (updateDialog != null) {
            savedInstanceState.putBoolean("SpeakerNeedsUpdate", updateDialog.isShowing());
            savedInstanceState.putSerializable("DialogDevice", dialogDevice); //device causing an update dialog to be shown
            savedInstanceState.putSerializable("DialogCommand", dialogCommand); //command that device update dialog belongs to
            savedInstanceState.putSerializable("DialogUpdateType", dialogUpdateType); //update type for a given device
        }
        if (takeOverDialog != null) {
            savedInstanceState.putBoolean("TaveOverDevice", takeOverDialog.isShowing());
            savedInstanceState.putSerializable("DialogDevice", dialogDevice); //device causing a take over dialog to be shown
            savedInstanceState.putSerializable("DialogCommand", dialogCommand); //command that device take over dialog belongs to
        }
        if (mcuUpdateDialog != null) {
            savedInstanceState.putBoolean("McuNeedsUpdate", mcuUpdateDialog.isShowing());
            savedInstanceState.putSerializable("DialogDevice", dialogDevice); //device causing an mcu update dialog to be shown
            savedInstanceState.putSerializable("DialogCommand", dialogCommand); //command that device mcu update dialog belongs to
        }
        if (stopRedistributionDialog != null) {
            savedInstanceState.putBoolean("StopRedistribution", stopRedistributionDialog.isShowing());
        }
        if (stopRemoteSessionDialog != null) {
            savedInstanceState.putBoolean("StopRemoteSession", stopRemoteSessionDialog.isShowing());
        }
        if (closeNewRedistributionDialog != null) {
            savedInstanceState.putBoolean("CloseNewRedistribution", closeNewRedistributionDialog.isShowing());
            savedInstanceState.putSerializable("DialogDevice", dialogDevice);
            savedInstanceState.putSerializable("DialogCommand", dialogCommand);
        }
        if (redistEditProgressDialog != null) {
            savedInstanceState.putBoolean("RedistEditProgress", redistEditProgressDialog.isShowing());
        }
        if (linkedSpeakerMandatoryDialog != null) {
            savedInstanceState.putBoolean("LinkedSpeakerMandatory", linkedSpeakerMandatoryDialog.isShowing());
        }
        if (inputChannelMandatoryDialog != null) {
            savedInstanceState.putBoolean("InputChannelMandatory", inputChannelMandatoryDialog.isShowing());
        }
        if (incompatibleDeviceDialog != null) {
            savedInstanceState.putBoolean("AppNeedsUpdate", incompatibleDeviceDialog.isShowing());
            savedInstanceState.putSerializable("DialogDeviceCompatibility", incompatibleDeviceType);
        }
        if (maxLinkedDevicesDialog != null) {
            savedInstanceState.putBoolean("MaxLinkedDevicesDialog", maxLinkedDevicesDialog.isShowing());
            savedInstanceState.putInt("MaxLinkedDevicesDialogNumber", maxLinkedDevicesNumber);
        }
        if (deviceInfoDialog != null) {
            savedInstanceState.putBoolean("DeviceInfo", deviceInfoDialog.isShowing());
            savedInstanceState.putSerializable("DialogDevice", dialogDevice); //device causing a device info dialog to be shown
        }
        if (groupBuilderNeedUpdateDialog != null) {
            savedInstanceState.putBoolean("GroupBuilderNeedUpdateDialog", groupBuilderNeedUpdateDialog.isShowing());
        }
        if (limitedOneSpeakerDialog != null) {
            savedInstanceState.putBoolean("LimitedOneSpeakerDialog", limitedOneSpeakerDialog.isShowing());
        }
    }

    /**
     * Reads back what restoreState wrote. editStatus comes first because it decides whether
     * edit-only fields are read; missing boolean keys read as false, so dialogs that were absent
     * are not shown.
     */
    @Override
    public void saveState(Bundle savedInstanceState) {
        super.saveState(savedInstanceState);
        sessionClosed = savedInstanceState.getBoolean("SessionCloseStatus");
        editStatus = savedInstanceState.getBoolean("RedistEditStatus");
        if (editStatus) {
            selectedInputChannel = savedInstanceState.getString("SelectedInputChannel");
            primaryDeviceName = savedInstanceState.getString("RedistPrimaryDeviceName");
            primaryDevice = (Device) savedInstanceState.getSerializable("RedistPrimaryDevice");
            AppLog.debug("SessionModule", "restoreModuleState Primary Device [" + primaryDevice + "]");
            redistSession = (MultiRoomSession) savedInstanceState.getSerializable("RedistSession");
            externalInput = savedInstanceState.getString("DeviceExternalInput");
            ArrayList<String> channelList = savedInstanceState.getStringArrayList("InputChannelList");
            if (channelList != null) {
                inputChannelList = channelList;
            }
            linkProgressDeviceIds = savedInstanceState.getStringArrayList("RedistLinkProgressDeviceIds");
            ArrayList<PlayFiDeviceWrapper> selectedSpeakerWrappers = savedInstanceState.getParcelableArrayList("SelectedSpeakersList");
            if (selectedSpeakerWrappers != null) {
                selectedSpeakers.clear();
                for (PlayFiDeviceWrapper deviceWrapper : selectedSpeakerWrappers) {
                    selectedSpeakers.add(deviceWrapper.device);
                }
            }
            // A saved pairing count resumes only if the zone is not paired yet. Example: a saved
            // count of 10 restarts the timer at 10, leaving 15 of its 25 seconds.
            int counter = savedInstanceState.getInt("PairingCounter");
            if (counter > 0 && !controller.isPaired(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE)) {
                startPairingTimer(counter);
            }

            // Example: a saved linking count of 40 leaves 20 of the 60 seconds.
            int linkingCounter = savedInstanceState.getInt("LinkingCounter");
            if (linkingCounter > 0) {
                startLinkingTimer(linkingCounter);
            }
            multiroomLinkedDevices = savedInstanceState.getStringArrayList("MultiroomLinkedDevices");
            multiroomLinkingDevices = savedInstanceState.getStringArrayList("MultiroomLinkingDevices");
            multiroomUnlinkingDevices = savedInstanceState.getStringArrayList("MultiroomUnlinkingDevices");
            // Edit flows need controller results, so the device listener is registered again.
            controller.addDeviceListener(this);
        }
        checkCompatibility = savedInstanceState.getBoolean("CheckCompatibility");
        explicitModuleClose = savedInstanceState.getBoolean("ExplicitModuleClose");
        activeInputChannel = savedInstanceState.getString("RedistSessionActiveInputChannel");
        groupBuilderState = (GroupBuilderState) savedInstanceState.getSerializable("GroupBuilderState");

        boolean showDialog = savedInstanceState.getBoolean("SpeakerNeedsUpdate");
        boolean showTakeOverDialog = savedInstanceState.getBoolean("TaveOverDevice");
        boolean showMcuDialog = savedInstanceState.getBoolean("McuNeedsUpdate");
        boolean showStopRedistributionDialog = savedInstanceState.getBoolean("StopRedistribution");
        boolean showStopRemoteSessionDialog = savedInstanceState.getBoolean("StopRemoteSession");
        boolean needLinkedSpeaker = savedInstanceState.getBoolean("LinkedSpeakerMandatory");
        boolean needInputChannel = savedInstanceState.getBoolean("InputChannelMandatory");
        boolean showCompatibiltyDialog = savedInstanceState.getBoolean("AppNeedsUpdate");
        boolean showRedistEditProgress = savedInstanceState.getBoolean("RedistEditProgress");
        boolean showMaxDeviceDialog = savedInstanceState.getBoolean("MaxLinkedDevicesDialog");
        int maxDevice = savedInstanceState.getInt("MaxLinkedDevicesDialogNumber");
        boolean showDeviceInfo = savedInstanceState.getBoolean("DeviceInfo");
        boolean showGroupBuilderUpdate = savedInstanceState.getBoolean("GroupBuilderNeedUpdateDialog");
        boolean showLimitedOneSpeaker = savedInstanceState.getBoolean("LimitedOneSpeakerDialog");
        boolean showCloseNewRedistributionDialog = savedInstanceState.getBoolean("CloseNewRedistribution");

        // Each dialog that was showing is reopened with its saved arguments.
        if (showDialog) {
            Device device = (Device) savedInstanceState.getSerializable("DialogDevice");
            DeviceCommand command = (DeviceCommand) savedInstanceState.getSerializable("DialogCommand");
            UpdateType type = (UpdateType) savedInstanceState.getSerializable("DialogUpdateType");

            assert device != null;
            assert type != null;

            showUpdateDialog(device, type, command);
        }

        if (showTakeOverDialog) {
            Device device = (Device) savedInstanceState.getSerializable("DialogDevice");
            DeviceCommand command = (DeviceCommand) savedInstanceState.getSerializable("DialogCommand");

            assert device != null;

            showDeviceInUseDialog(device, command);
        }

        if (showMcuDialog) {
            Device device = (Device) savedInstanceState.getSerializable("DialogDevice");
            DeviceCommand command = (DeviceCommand) savedInstanceState.getSerializable("DialogCommand");

            assert device != null;

            showMcuUpdateDialog(device, command);
        }

        if (showStopRedistributionDialog) {
            showStopRedistributionDialog(checkCompatibility);
        }

        if (showStopRemoteSessionDialog) {
            showCloseSessionDialog(explicitModuleClose);
        }

        if (showCloseNewRedistributionDialog) {
            Device device = (Device) savedInstanceState.getSerializable("DialogDevice");
            DeviceCommand command = (DeviceCommand) savedInstanceState.getSerializable("DialogCommand");

            showCloseNewRedistributionDialog(device, checkCompatibility, command);
        }

        if (showCompatibiltyDialog) {
            Device.DeviceCompatibility status = (Device.DeviceCompatibility) savedInstanceState.getSerializable("DialogDeviceCompatibility");
            showCompatibilityDialog(status);
        }

        if (needLinkedSpeaker) {
            showNoSpeakerDialog();
        }

        if (needInputChannel) {
            showNoInputChannelDialog();
        }

        if (showRedistEditProgress) {
            showRedistEditProgressDialog();
        }

        if (showMaxDeviceDialog) {
            showMaxDevicesDialog(maxDevice);
        }

        if (showDeviceInfo) {
            Device device = (Device) savedInstanceState.getSerializable("DialogDevice");
            assert device != null;
            showDeviceInfoDialog(device);
        }

        if (showGroupBuilderUpdate) {
            showUpdateAddRemoveDialog();
        }

        if (showLimitedOneSpeaker) {
            showLimitedOneSpeakerDialog();
        }
    }

    boolean isEditing() {
        return editStatus;
    }

    SessionState getState() {
        return state;
    }

    int getPrimaryColor() {
        return primaryColor;
    }

    /**
     * A device counts as remote capable when deviceUtils reports an MCU update for it; such a
     * device is routed through the MCU dialog before commands that need it.
     */
    private boolean isRemoteCapable(Device device) {
        return deviceUtils.hasMcuUpdate(device);
    }

    /**
     * Builds all rows from scratch on each call. The AtomicBoolean values and the StringBuilder
     * are out-parameters that colorAllocator.getIcon fills for the device being built.
     */
    private List<SpeakerItem> buildListItems() {
        List<SpeakerItem> listItems = new ArrayList<>();
        AtomicBoolean usingProtocolBasedColor = new AtomicBoolean(false);
        AtomicBoolean showErrorSummary = new AtomicBoolean(false);
        AtomicBoolean showOverlay = new AtomicBoolean(false);
        AtomicBoolean showError = new AtomicBoolean(false);
        StringBuilder error = new StringBuilder();
        Resources res = context.getResources();

        if (!editStatus && redistSession != null) {
            int ownerDeviceColor = ContextCompat.getColor(context, R.color.modular_redist_list_item_icon);
            int controlColor = ContextCompat.getColor(context, R.color.modular_remote_volume_slider);
            int listItemColor = ContextCompat.getColor(context, R.color.modular_remote_header_footer_background);
            boolean useSpotifyTheme;
            boolean canHandleOwner;

            // Per-type colors. canHandleOwner adds a row for the master device of a redistribution
            // or TV multiroom session when this app is not its primary.
            switch (redistSession.getSessionType()) {
                case PLAYFI_SPOTIFY_SESSION: {
                    ownerDeviceColor = ContextCompat.getColor(context, R.color.modular_spotify_list_item_icon);
                    controlColor = ContextCompat.getColor(context, R.color.modular_spotify_volume_slider);
                    listItemColor = ContextCompat.getColor(context, R.color.spotify_green_color);
                    useSpotifyTheme = true;
                    canHandleOwner = false;
                    break;
                }
                case PLAYFI_REDISTRIBUTION_SESSION: {
                    ownerDeviceColor = ContextCompat.getColor(context, R.color.modular_redist_list_item_icon);
                    controlColor = primaryColor;
                    canHandleOwner = !redistSession.isPrimary();
                    useSpotifyTheme = false;
                    break;
                }
                case PLAYFI_REMOTE_VOLUME_SESSION: {
                    ownerDeviceColor = ContextCompat.getColor(context, R.color.modular_remote_list_item_icon);
                    PlayerTypes.MusicService audioSource = PlayerTypes.MusicService.fromLabel(redistSession.getSourceType());
                    if (audioSource != null) {
                        ApplicationSingleton.ServiceType serviceType = ApplicationSingleton.getServiceType(audioSource);
                        if (serviceType != null) {
                            MusicService service = deviceUtils.buildServiceInfo(serviceType);
                            int serviceSliderColor = service.getVolumeSliderColor();
                            int serviceCheckboxColor = service.getCheckboxColor();

                            if (colorOverrideEnabled && serviceSliderColor != -1) {
                                controlColor = ContextCompat.getColor(context, serviceSliderColor);
                                listItemColor = ContextCompat.getColor(context, serviceCheckboxColor);
                            } else {
                                controlColor = ContextCompat.getColor(context, R.color.modular_remote_volume_slider);
                                listItemColor = ContextCompat.getColor(context, R.color.modular_remote_header_footer_background);
                            }
                        }
                    }
                    useSpotifyTheme = false;
                    canHandleOwner = false;
                    break;
                }
                case PLAYFI_TV_MULTIROOM_SESSION: {
                    ownerDeviceColor = ContextCompat.getColor(context, R.color.modular_multiroom_list_item_icon);
                    controlColor = ContextCompat.getColor(context, R.color.modular_multiroom_volume_slider);
                    canHandleOwner = !redistSession.isPrimary();
                    useSpotifyTheme = false;
                    break;
                }
                case PLAYFI_DIRECT_STREAM_SESSION: {
                    ownerDeviceColor = ContextCompat.getColor(context, R.color.modular_direct_stream_list_item_icon);
                    controlColor = ContextCompat.getColor(context, R.color.modular_direct_stream_volume_slider);
                    useSpotifyTheme = false;
                    canHandleOwner = false;
                    break;
                }
                case PLAYFI_EXTERNAL_SOURCE_SESSION: {
                    ownerDeviceColor = ContextCompat.getColor(context, R.color.modular_external_source_list_item_icon);
                    controlColor = ContextCompat.getColor(context, R.color.modular_external_source_volume_slider);
                    useSpotifyTheme = false;
                    canHandleOwner = false;
                    break;
                }
                default: {
                    useSpotifyTheme = false;
                    canHandleOwner = false;
                    break;
                }
            }

            if (canHandleOwner) {
                Device ownerDevice = redistSession.getMasterDevice();
                SpeakerItem item = new SpeakerItem(ListItemType.LIST_ITEM_TEXT_SUBTEXT_CONTEXT_MENU);
                item.setName(ownerDevice.getName());
                item.setSummary((CharSequence) context.getString(R.string.Select_Edit_To_Enable));
                item.setSortOrder(R.menu.module_zone_control_menu);
                item.setRange(ownerDeviceColor, ownerDeviceColor);
                item.setTag(ownerDevice);
                listItems.add(item);
            }

            // Group builder edit mode lists every redistribution zone device alphabetically. The
            // palette index wraps modulo the palette size and advances only when an icon used a
            // palette color or a checked non-primary row is added; with 6 entries the seventh
            // advance returns to entry 0.
            if (getGroupBuilderState() == GroupBuilderState.EDIT_STATE) {
                List<Device> devices = controller.getDevices(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE, SortOrder.ALPHABETICAL);
                if (devices != null) {
                    int colorIndex = 0;
                    for (Device device : devices) {
                        int indexColor = colorIndex % SpeakerIconResolver.iconColors.size();
                        int itemControlColor = SpeakerIconResolver.iconColors.get(indexColor);
                        boolean isLinking = isRemoteLinking(device);
                        boolean isUnlinking = isRemoteUnlinking(device);
                        boolean isDeviceChecked = redistSession.getDevices().contains(device);
                        SpeakerItem item;

                        // Not in the session and not linking gives a checkbox, clearing a finished
                        // unlink marker; linking, or in the session while unlinking, gives a
                        // progress row; the primary or a settled member gives a checked row,
                        // clearing a finished link marker.
                        if (!device.equals(primaryDevice) && (!isDeviceChecked || isUnlinking)) {
                            if (!isLinking && (!isDeviceChecked || !isUnlinking)) {
                                if (isUnlinking) {
                                    clearRemoteUnlinking(device);
                                }
                                item = new SpeakerItem(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_CHECKBOX);
                                if (useSpotifyTheme) {
                                    item.setPriority(R.style.Theme_Modular_Spotify_Linking);
                                }
                                boolean isUnsupported = false;
                                if (redistSession.getSessionType() == SessionType.PLAYFI_SPOTIFY_SESSION) {
                                    isUnsupported = hasOldGenFlag(device);
                                }
                                String deviceText = device.getName();
                                Drawable icon;
                                // Old-generation devices in a Spotify session get a blocking icon,
                                // an unsupported summary and a disabled checkbox color.
                                if (isUnsupported) {
                                    icon = ContextCompat.getDrawable(context, R.drawable.modular_icon_speaker_in_use_blocking);
                                    item.setSummary((CharSequence) res.getString(R.string.Unsupported_Device));
                                    item.setStepCount(ContextCompat.getColor(context, R.color.modular_disabled_checkbox));
                                } else {
                                    icon = colorAllocator.getIcon(device, itemControlColor, usingProtocolBasedColor, showErrorSummary, error, showOverlay, showError, SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE);
                                    item.setStepCount(listItemColor);
                                    if (usingProtocolBasedColor.get()) {
                                        colorIndex++;
                                    }
                                    // A red overlay marks an error and a black one any other
                                    // overlay; both mark the row busy and grey its checkbox.
                                    if (showOverlay.get()) {
                                        int overlayColor = (showError.get() ? ContextCompat.getColor(context, android.R.color.holo_red_dark) : ContextCompat.getColor(context, android.R.color.black));
                                        item.setBusy(true);
                                        item.setOrder(overlayColor);
                                        item.setStepCount(ContextCompat.getColor(context, R.color.modular_disabled_checkbox));
                                    }
                                    // The error text goes to the summary or is appended to the
                                    // name, e.g. "Kitchen" with error E becomes "Kitchen (E)".
                                    if (showErrorSummary.get()) {
                                        item.setSummary((CharSequence) error.toString());
                                    } else if (error.length() > 0) {
                                        deviceText = deviceText + " (" + error + ")";
                                    }
                                }
                                item.setIcon(icon);
                                item.setName(deviceText);
                            } else {
                                item = new SpeakerItem(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_PROGRESS);
                                if (useSpotifyTheme) {
                                    item.setPriority(R.style.Theme_Modular_Spotify_Linking);
                                }
                                item.setName(device.getName());
                                item.setIcon(colorAllocator.getIcon(device, itemControlColor, usingProtocolBasedColor, showErrorSummary, error, showOverlay, showError, SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE));
                                if (usingProtocolBasedColor.get()) {
                                    colorIndex++;
                                }
                                item.setStepCount(listItemColor);
                            }
                        } else {
                            if (isLinking) {
                                clearRemoteLinking(device);
                            }

                            // While anything plays, checked rows use the playback variant colored
                            // through setPageSize; otherwise they get the custom speaker icon
                            // tinted with the row color.
                            boolean playing = isSomethingPlaying();
                            if (playing) {
                                item = new SpeakerItem(ListItemType.LIST_ITEM_PLAYBACK_ICON_TEXT_SUBTEXT_CHECKBOX);
                            } else {
                                item = new SpeakerItem(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_CHECKBOX);
                            }

                            if (useSpotifyTheme) {
                                item.setPriority(R.style.Theme_Modular_Spotify_Linking);
                            }

                            item.setName(device.getName());
                            item.setChecked(true);
                            if (device.equals(primaryDevice)) {
                                item.setBusy(true);
                                item.setEnabled(false);
                                item.setSummary((CharSequence) context.getString(R.string.Primary_Speaker));
                                // itemControlColor holds a color resource id here, like the
                                // palette entries, so both uses below resolve it.
                                itemControlColor = R.color.modular_disabled_checkbox;
                                item.setStepCount(ContextCompat.getColor(context, R.color.modular_disabled_checkbox));
                            }
                            else {
                                item.setStepCount(listItemColor);
                                colorIndex++;
                            }
                            if (playing) {
                                item.setPageSize(ContextCompat.getColor(context, itemControlColor));
                            } else {
                                item.setIcon(SpeakerTintUtils.tintDrawableWithColor(ContextCompat.getDrawable(context, R.drawable.modular_icon_speaker_custom_name), ContextCompat.getColor(context, itemControlColor)));
                            }
                        }
                        item.setTag(device);
                        item.setAvailable(true);
                        item.setAvailable(true);
                        listItems.add(item);
                    }
                }
            }
            else {
                // Control mode shows one row per session device: STEP and NONE volume types get a
                // volume-not-supported summary, ABSOLUTE gets a slider with the controller's level
                // and extra value, and any other type gets no row.
                for (Device secondaryDevice : redistSession.getDevices()) {
                    switch (secondaryDevice.getVolumeType()) {
                        case STEP:
                        case NONE: {
                            //Volume not supported
                            SpeakerItem item = new SpeakerItem(ListItemType.LIST_ITEM_TEXT_SUBTEXT_CONTEXT_MENU);
                            item.setName(secondaryDevice.getName());
                            item.setSummary(ApplicationSingleton.createColoredText(ContextCompat.getColor(context, R.color.modular_list_item_secondary_inuse_text_color), new CharSequence[]{context.getString(R.string.Volume_Not_Supported_Message)}));
                            item.setSortOrder(R.menu.module_zone_control_menu);
                            item.setTag(secondaryDevice);
                            listItems.add(item);
                            break;
                        }
                        case ABSOLUTE: {
                            SpeakerItem item = new SpeakerItem(ListItemType.LIST_ITEM_TEXT_VOLUME_CONTEXT_MENU);
                            item.setName(secondaryDevice.getName());
                            item.setLevel(controller.getSessionSetting(sessionId, secondaryDevice.getId()));
                            item.setExtra(controller.getSessionOption(sessionId, secondaryDevice.getId()));
                            item.setChecked(false);
                            item.setStepSize(controlColor);
                            item.setRange(ownerDeviceColor, ownerDeviceColor);
                            item.setSortOrder(R.menu.module_zone_control_menu);
                            item.setTag(secondaryDevice);
                            listItems.add(item);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
        else {
            switch (state) {
                case INPUT_CHANNEL_SELECTION_STATE:
                case INPUT_SOURCE_SELECTION_STATE: {
                    // Radio rows compare names ignoring case, so a selection of "hdmi" checks
                    // "HDMI".
                    for (String inputChannel : inputChannelList) {
                        SpeakerItem item = new SpeakerItem(ListItemType.LIST_ITEM_TEXT_RADIO_BUTTON);
                        item.setName(inputChannel);
                        item.setVisible(false);
                        item.setAvailable(true);
                        boolean checked = false;
                        if (selectedInputChannel != null && selectedInputChannel.equalsIgnoreCase(inputChannel)) {
                            checked = true;
                        }
                        item.setChecked(checked);
                        item.setVolume(primaryColor);
                        item.setTag((Object) inputChannel);
                        listItems.add(item);
                    }
                    break;
                }
                case LINKED_SPEAKER_SELECTION_STATE:
                case DESTINATION_SPEAKER_SELECTION_STATE: {
                    List<Device> devices = controller.getDevices(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE, SortOrder.ALPHABETICAL);

                    if (devices != null) {
                        // disableIfFlagged is true only for destination selection, where flagged
                        // devices are blocked and the multiroom lists decide checks and progress
                        // rows.
                        boolean disableIfFlagged = state == SessionState.DESTINATION_SPEAKER_SELECTION_STATE;
                        int colorIndex = 0;
                        for (Device device : devices) {
                            ListItemType type = ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_CHECKBOX;
                            boolean isChecked = false;

                            if (disableIfFlagged) {
                                String deviceId = device.getId();
                                // Linked and not being unlinked shows checked; linking or
                                // unlinking shows a progress row.
                                if (multiroomLinkedDevices.contains(deviceId) && !multiroomUnlinkingDevices.contains(deviceId)) {
                                    isChecked = true;
                                } else if (multiroomLinkingDevices.contains(deviceId) || multiroomUnlinkingDevices.contains(deviceId)) {
                                    type = ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_PROGRESS;
                                }
                            }

                            SpeakerItem item = new SpeakerItem(type);
                            String deviceText = device.getName();
                            if (disableIfFlagged && ApplicationSingleton.isFlaggedDevice(device)) {
                                item.setBusy(true);
                                item.setSummary((CharSequence) context.getString(R.string.Unsupported_Device));
                                item.setStepCount(ContextCompat.getColor(context, R.color.modular_disabled_checkbox));
                                item.setIcon(context.getResources().getDrawable(R.drawable.modular_icon_speaker_in_use_blocking));
                                item.setOrder(ContextCompat.getColor(context, android.R.color.black));
                            } else {
                                int indexColor = colorIndex % SpeakerIconResolver.iconColors.size();
                                int itemControlColor = SpeakerIconResolver.iconColors.get(indexColor);
                                item.setIcon(colorAllocator.getIcon(device, itemControlColor, usingProtocolBasedColor, showErrorSummary, error, showOverlay, showError, SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE));

                                // Checked when chosen in the redistribution selection or linked in
                                // multiroom.
                                if (selectedSpeakers.contains(device) || isChecked) {
                                    item.setChecked(true);
                                }
                                item.setAvailable(true);
                                item.setStepCount(primaryColor);
                                item.setAvailable(true);
                                if (usingProtocolBasedColor.get()) {
                                    colorIndex++;
                                }

                                if (showOverlay.get()) {
                                    int overlayColor = (showError.get() ? ContextCompat.getColor(context, android.R.color.holo_red_dark) : ContextCompat.getColor(context, android.R.color.black));
                                    item.setBusy(true);
                                    item.setOrder(overlayColor);
                                    item.setStepCount(ContextCompat.getColor(context, R.color.modular_disabled_checkbox));
                                }
                                if (showErrorSummary.get()) {
                                    item.setSummary((CharSequence) error.toString());
                                } else if (error.length() > 0) {
                                    deviceText = deviceText + " (" + error + ")";
                                }
                            }

                            item.setTag(device);
                            item.setName(deviceText);
                            listItems.add(item);
                        }
                    }
                    break;
                }
                case PRIMARY_SPEAKER_SELECTION_STATE:
                case SOURCE_SPEAKER_SELECTION_STATE: {
                    // Candidates are the devices the controller lists for LINE_IN, or for
                    // TV_MULTIROOM in the source step.
                    SourceType audioSource = SourceType.LINE_IN;
                    if (state == SessionState.SOURCE_SPEAKER_SELECTION_STATE) {
                        audioSource = SourceType.TV_MULTIROOM;
                    }

                    int controlIndex = 0;
                    for (Device device : controller.getDevicesBySource(audioSource, SortOrder.ALPHABETICAL)) {
                        SpeakerItem item = new SpeakerItem(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT);
                        String deviceText = device.getName();
                        // Blocked rows do not advance the palette index, so the next available row
                        // gets the same color.
                        int indexColor = controlIndex % SpeakerIconResolver.iconColors.size();
                        int itemControlColor = SpeakerIconResolver.iconColors.get(indexColor);
                        if (device.getKind() == Device.DeviceKind.STEREO_PAIRED_DEVICES) {
                            item.setBusy(true);
                            item.setSummary((CharSequence) res.getString(R.string.Break_Stereo_Pair_To_Use_Here));
                            item.setOrder(ContextCompat.getColor(context, android.R.color.black));
                            item.setIcon(res.getDrawable(R.drawable.modular_icon_speaker_in_use_blocking));
                        } else if (isLineInActive(device)) {
                            item.setBusy(true);
                            item.setSummary((CharSequence) res.getString(R.string.Line_In_Already_Active));
                            item.setOrder(ContextCompat.getColor(context, android.R.color.black));
                            item.setIcon(res.getDrawable(R.drawable.modular_icon_speaker_in_use_line_in));
                        } else {
                            item.setIcon(colorAllocator.getIcon(device, itemControlColor, usingProtocolBasedColor, showErrorSummary, error, showOverlay, showError));
                            if (usingProtocolBasedColor.get()) {
                                controlIndex++;
                            }
                            if (showOverlay.get()) {
                                int overlayColor = (showError.get() ? ContextCompat.getColor(context, android.R.color.holo_red_dark) : ContextCompat.getColor(context, android.R.color.black));
                                item.setBusy(true);
                                item.setOrder(overlayColor);
                            }
                            if (showErrorSummary.get()) {
                                item.setSummary((CharSequence) error.toString());
                            } else if (error.length() > 0) {
                                deviceText = deviceText + " (" + error + ")";
                            }
                        }
                        item.setAvailable(true);
                        item.setAvailable(true);
                        // The tag binds the color shown to the device, so a tap counts exactly
                        // that palette entry.
                        item.setTag(new SpeakerColorItem(device, itemControlColor));
                        item.setName(deviceText);
                        listItems.add(item);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return listItems;
    }

    /**
     * Only the info action on device rows is handled; false leaves every other item to the caller.
     */
    @Override
    protected boolean onItemMenuSelected(PopupMenu popupView, MenuItem menuItem, SpeakerItem item, int changedPosition) {
        Object tag = item.getTag();
        if (tag instanceof Device) {
            Device device = (Device) tag;
            switch (menuItem.getItemId()) {
                case R.id.action_info: {
                    showDeviceInfoDialog(device);
                    return true;
                }
                default:
                    break;
            }
        }
        return false;
    }

    private void selectPrimarySpeakerState() {
        state = SessionState.PRIMARY_SPEAKER_SELECTION_STATE;
        refreshView(false);
    }

    private void selectSourceSpeakerState() {
        state = SessionState.SOURCE_SPEAKER_SELECTION_STATE;
        refreshView(false);
    }

    /**
     * Runs after pairing. No channels unpairs and goes back; for a new session a listed external
     * input other than "off" is switched to directly; a single channel is used directly; otherwise
     * the user chooses. Example: channels "A,B" with external input "B" switch to B without
     * asking.
     */
    private void startInputChannelSelection() {
        parseInputChannels(controller.getInputChannel());
        int channelCount = inputChannelList.size();
        if (channelCount == 0) {
            Toast.makeText(context, "Speaker doesn't have any input channels", Toast.LENGTH_SHORT).show();
            unpairForPairing();
        } else if (redistSession == null &&
                !TextUtils.isEmpty(externalInput) && !externalInput.equalsIgnoreCase("off") && inputChannelList.contains(externalInput)) {
            selectedInputChannel = externalInput;
            switchInputChannel(selectedInputChannel);
        } else if (channelCount == 1) {
            selectedInputChannel = inputChannelList.get(0);
            switchInputChannel(selectedInputChannel);
        } else {
            showInputChannelSelection();
        }
    }

    /**
     * An already active channel, compared ignoring case, skips the switch and opens speaker
     * selection with cached speakers; otherwise the switch is requested and the result awaited.
     */
    private void switchInputChannel(String selectedInputChannel) {
        if (activeInputChannel != null && activeInputChannel.equalsIgnoreCase(selectedInputChannel)) {
            showLinkedSpeakerSelection(true);
        } else {
            controller.switchInputChannel(selectedInputChannel);
            setState(SessionState.INPUT_CHANNEL_SWITCH_IN_PROGRESS_STATE);
        }
    }

    /**
     * With no active channel the primary is not in a multiroom session yet, so it is toggled in
     * with the chosen channel; the same channel skips ahead; another channel is changed on the
     * device. Except when skipping, the step then waits in INPUT_SOURCE_SET_PROGRESS_STATE.
     */
    private void setInputSource(String selectedInputChannel) {
        boolean updateState = true;
        if (activeInputChannel == null) {
            toggleMultiroomDevice(primaryDevice, selectedInputChannel);
        } else if (activeInputChannel.equalsIgnoreCase(selectedInputChannel)) {
            onInputSourceSet();
            updateState = false;
        } else {
            setDeviceInputSource(primaryDevice, selectedInputChannel);
        }
        if (updateState) {
            setState(SessionState.INPUT_SOURCE_SET_PROGRESS_STATE);
        }
    }

    /**
     * Steps back to the start of the redistribution flow: a new session returns to primary
     * selection with the primary forgotten, an existing one goes to WAITING_STATE.
     */
    private void unpairForPairing() {
        AppLog.debug("SessionModule", "Unpair from Input Channel/Linked Speaker selection state to facilitate pair");

        unpair();
        selectedInputChannel = null;
        inputChannelList.clear();
        resetHeader();
        if (redistSession == null) {
            primaryDevice = null;
            activeInputChannel = null;
            updateState(SessionState.PRIMARY_SPEAKER_SELECTION_STATE, false);
        } else {
            resetToWaiting();
        }
    }

    /**
     * Next requires a selected channel and then, by step, switches the redistribution channel or
     * sets the multiroom source. Back unpairs in channel selection; in source selection it returns
     * to source speaker choice for a new session or to listening for an existing one.
     */
    private void showInputChannelHeader() {
        removeHeaderViews();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View headerView = layoutInflater.inflate(R.layout.modular_redistribution_edit_sub_header, getHeaderContainer(), false);

        ImageView backButton = (ImageView) headerView.findViewById(R.id.back_button);
        backButton.setVisibility(View.VISIBLE);
        TextView nextButton = (TextView) headerView.findViewById(R.id.header_action_button);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText(R.string.Next);
        nextButton.setTextColor(primaryColor);

        TextView headerText = (TextView) headerView.findViewById(R.id.title);
        headerText.setText(R.string.Select_Input_Stream);

        Drawable img = context.getResources().getDrawable(R.drawable.modular_icon_back);
        assert img != null : "modular_icon_back is missing";
        backButton.setImageDrawable(SpeakerTintUtils.tintDrawableWithColor(img, primaryColor));

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedInputChannel == null) {
                    showNoInputChannelDialog();
                } else {
                    switch (state) {
                        case INPUT_CHANNEL_SELECTION_STATE: {
                            switchInputChannel(selectedInputChannel);
                            break;
                        }
                        case INPUT_SOURCE_SELECTION_STATE: {
                            setInputSource(selectedInputChannel);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (state) {
                    case INPUT_CHANNEL_SELECTION_STATE: {
                        unpairForPairing();
                        break;
                    }
                    case INPUT_SOURCE_SELECTION_STATE: {
                        selectedInputChannel = null;
                        if (redistSession == null) {
                            selectSourceSpeakerState();
                        } else {
                            resetHeader();
                            resetToListening();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        addHeaderView(headerView);
    }

    private void showLinkedSpeakerHeader() {
        removeHeaderViews();

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View headerView = layoutInflater.inflate(R.layout.modular_redistribution_edit_sub_header, getHeaderContainer(), false);

        ImageView backButton = (ImageView) headerView.findViewById(R.id.back_button);
        backButton.setVisibility(View.VISIBLE);
        TextView doneButton = (TextView) headerView.findViewById(R.id.header_action_button);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setText(R.string.Done);
        doneButton.setTextColor(primaryColor);

        Drawable img = context.getResources().getDrawable(R.drawable.modular_icon_back);
        assert img != null : "modular_icon_back is missing";
        backButton.setImageDrawable(SpeakerTintUtils.tintDrawableWithColor(img, primaryColor));

        TextView headerText = (TextView) headerView.findViewById(R.id.title);
        headerText.setText(R.string.Select_Output_Speakers);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: the primary plus four others counts as 4 and passes; the primary plus
                // five counts as 5 and shows the dialog with limit 4.
                int linkedSpeakerCount = selectedSpeakers.size();
                boolean selectionCompleted;
                if (linkedSpeakerCount == 0) {
                    showNoSpeakerDialog();
                    selectionCompleted = false;
                } else if ((selectedSpeakers.contains(primaryDevice) ? linkedSpeakerCount - 1 : linkedSpeakerCount) > 4) {
                    showMaxDevicesDialog(4);
                    selectionCompleted = false;
                } else {
                    selectionCompleted = true;
                }

                if (selectionCompleted) {
                    controller.trackAnalyticsEvent("line-in", "play", "pcm", 0);

                    linkProgressDeviceIds.clear();
                    statusText.setText("");
                    removeHeaderViews();
                    resetHeader();

                    // Deselected linked speakers are unlinked before new ones are linked; every
                    // composite id is recorded so completion waits for each acknowledgment.
                    List<Device> linkedSpeakers = getLinkedSpeakers();
                    for (Device device : linkedSpeakers) {
                        if (!selectedSpeakers.contains(device)) {
                            AppLog.debug("SessionModule", "Redistribution: About to unlink Speaker [" + device.getName() + "]");
                            linkProgressDeviceIds.addAll(device.getCompositeIds());
                            unlinkDevice(device, false);
                        }
                    }
                    boolean localStream = false;

                    //Initiate device linking and track link response
                    for (Device device : selectedSpeakers) {
                        // A selected primary means local playback: it is never linked, only
                        // recorded in localStream.
                        if (device.equals(primaryDevice)) {
                            localStream = true;
                            continue;
                        }
                        if (!linkedSpeakers.contains(device)) {
                            AppLog.debug("SessionModule", "Redistribution: About to link to Speaker [" + device.getName() + "]");
                            linkProgressDeviceIds.addAll(device.getCompositeIds());
                            linkDevice(device, false, false);
                        }
                    }

                    // When the session's primary flag already matches the local choice no restart
                    // is needed; otherwise redistribution is started and its result later reaches
                    // finishLinking through onRedistStarted.
                    if (redistSession != null && redistSession.isPrimary() == localStream) {
                        finishLinking();
                    } else {
                        AppLog.debug("SessionModule", "Redistribution: Start Redistribution session, Local Stream [" + localStream + "]");
                        controller.startAudioRedistribution(localStream);
                        state = SessionState.START_REDISTRIBUTION_IN_PROGRESS_STATE;
                    }
                }
            }
        });
        // Back clears the selection and returns to channel choice when there were several
        // channels, or unpairs otherwise.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedSpeakers.clear();
                if (inputChannelList.size() > 1) {
                    resetHeader();
                    showInputChannelSelection();
                } else {
                    unpairForPairing();
                }
            }
        });

        addHeaderView(headerView);
    }

    /**
     * Done requires the controller to report at least one device in the TV multiroom session keyed
     * by the primary id; back returns to source choice when there were several sources.
     */
    private void showDestinationHeader() {
        removeHeaderViews();

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View headerView = layoutInflater.inflate(R.layout.modular_redistribution_edit_sub_header, getHeaderContainer(), false);

        ImageView backButton = (ImageView) headerView.findViewById(R.id.back_button);
        backButton.setVisibility(View.VISIBLE);
        TextView doneButton = (TextView) headerView.findViewById(R.id.header_action_button);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setText(R.string.Done);
        doneButton.setTextColor(primaryColor);

        Drawable img = context.getResources().getDrawable(R.drawable.modular_icon_back);
        assert img != null : "modular_icon_back is missing";
        backButton.setImageDrawable(SpeakerTintUtils.tintDrawableWithColor(img, primaryColor));

        TextView headerText = (TextView) headerView.findViewById(R.id.title);
        headerText.setText(R.string.Select_Output_Speakers);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inputChannelList.size() > 1) {
                    showInputSourceSelection();
                } else {
                    if (redistSession == null) {
                        selectSourceSpeakerState();
                    } else {
                        resetHeader();
                        resetToListening();
                    }
                }
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasMultiroomSpeakers()) {
                    resetHeader();
                    resetToListening();
                } else {
                    Toast.makeText(context, "Select at least one speaker for TV Multiroom", Toast.LENGTH_SHORT).show();
                }
            }
        });

        addHeaderView(headerView);
    }

    /**
     * Initial sub-header, with neither back nor action button.
     */
    private void showSearchingHeader() {
        removeHeaderViews();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View headerView = layoutInflater.inflate(R.layout.modular_redistribution_edit_sub_header, getHeaderContainer(), false);

        headerView.findViewById(R.id.back_button).setVisibility(View.GONE);
        headerView.findViewById(R.id.header_action_button).setVisibility(View.GONE);

        TextView headerText = (TextView) headerView.findViewById(R.id.title);
        headerText.setText(R.string.Select_Device_To_Get_Started);

        addHeaderView(headerView);
    }

    /**
     * Opens the channel list with the active channel preselected.
     */
    private void showInputChannelSelection() {
        selectedInputChannel = activeInputChannel;
        state = SessionState.INPUT_CHANNEL_SELECTION_STATE;
        refreshView(false);
    }

    private void showInputSourceSelection() {
        selectedInputChannel = activeInputChannel;
        state = SessionState.INPUT_SOURCE_SELECTION_STATE;
        refreshView(false);
    }

    /**
     * A failed fetch returns to source speaker choice for a new session or to listening for an
     * existing one.
     */
    private void onInputSourceFetchFailed() {
        Toast.makeText(context, "Unable to fetch input channel list for device [" + primaryDevice.getName() + "]", Toast.LENGTH_SHORT).show();
        if (redistSession == null) {
            selectSourceSpeakerState();
        } else {
            resetHeader();
            resetToListening();
        }
    }

    /**
     * Same choice rules as startInputChannelSelection, applied to input sources; an empty list
     * returns to source speaker choice even for an existing session.
     */
    private void onInputSourceFetched(String sources) {
        parseInputChannels(sources);
        if (inputChannelList.isEmpty()) {
            Toast.makeText(context, "Device [" + primaryDevice.getName() + "]doesn't have any input source", Toast.LENGTH_SHORT).show();
            selectSourceSpeakerState();
        } else if (redistSession == null &&
                !TextUtils.isEmpty(externalInput) &&
                !externalInput.equalsIgnoreCase("off") && inputChannelList.contains(externalInput)) {
            selectedInputChannel = externalInput;
            setInputSource(selectedInputChannel);
        } else if (inputChannelList.size() == 1) {
            selectedInputChannel = inputChannelList.get(0);
            setInputSource(selectedInputChannel);
        } else {
            showInputSourceSelection();
        }
    }

    /**
     * Commits the selected channel as active and moves to destination selection; callback.showNote
     * receives the primary id first.
     */
    private void onInputSourceSet() {
        callback.showNote(primaryDevice.getId());
        activeInputChannel = selectedInputChannel;
        showDestinationSelection();
    }

    /**
     * Failure returns to source choice when there were several sources, otherwise to source
     * speaker choice.
     */
    private void onInputSourceSetFailed() {
        Toast.makeText(context, "Unable to set input source, please retry", Toast.LENGTH_SHORT).show();
        showNormalHeader();
        if (inputChannelList.size() > 1) {
            showInputSourceSelection();
        } else {
            selectSourceSpeakerState();
        }
    }

    /**
     * addCached preloads the speakers already linked and, for a new session or one where this app
     * is primary, the primary itself, so the list opens showing the current setup.
     */
    private void showLinkedSpeakerSelection(boolean addCached) {
        state = SessionState.LINKED_SPEAKER_SELECTION_STATE;

        if (addCached) {
            for (Device device : getLinkedSpeakers()) {
                if (!selectedSpeakers.contains(device)) {
                    selectedSpeakers.add(device);
                }
            }

            if ((redistSession == null || redistSession.isPrimary()) && !selectedSpeakers.contains(primaryDevice)) {
                selectedSpeakers.add(primaryDevice);
            }
        }

        refreshView(false);
    }

    /**
     * Seeds the linked list from an existing session so its devices show as checked.
     */
    private void showDestinationSelection() {
        if (redistSession != null) {
            for (Device device : redistSession.getDevices()) {
                if (!multiroomLinkedDevices.contains(device.getId())) {
                    multiroomLinkedDevices.add(device.getId());
                }
            }
        }
        state = SessionState.DESTINATION_SPEAKER_SELECTION_STATE;
        refreshView(false);
    }

    /**
     * Changes the step and resets the header without rebuilding the list.
     */
    private void setState(SessionState session) {
        state = session;
        resetHeader();
    }

    private void resetHeader() {
        setStaticListVisibility(View.VISIBLE);
        setExpandCollapseSpeakerOptionColor(primaryColor);
        setSpeakerOptionTint(View.GONE);
    }

    private void showNormalHeader() {
        setStaticListVisibility(View.GONE);
        setSpeakerOptionTint(View.VISIBLE);
    }

    /**
     * Ends a redistribution edit. Clearing the registry selection means no instance takes the edit
     * path for zone events. A temporary id is handed to callback.showDialog with the primary id
     * before sessionId becomes the primary id; primaryDevice must be set.
     */
    private void resetToWaiting() {
        removeHeaderViews();
        state = SessionState.WAITING_STATE;
        editStatus = false;
        sessionManager.setSelectedModule(null);
        selectedInputChannel = null;
        selectedSpeakers.clear();
        inputChannelList.clear();
        controller.removeVolumeListener(this);

        if (sessionId.startsWith("REDIST_TEMP_ID_")) {
            callback.showDialog(sessionId, primaryDevice.getId());
        }
        sessionId = primaryDevice.getId();
    }

    /**
     * The displayed id drops the first six characters of the device's first composite id; a null
     * id shows as empty.
     */
    private void showDeviceInfoDialog(Device device) {
        dialogDevice = device;
        int sigStrength = controller.getAverageSignalStrength(device);
        AppLog.verbose(getModuleName(), "showDeviceInfoDialog " + device.getName() + ", signalStrength: " + sigStrength);
        int level = SpeakerTintUtils.getConnectivityIconRes(sigStrength);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(level);
        builder.setTitle(device.getName());
        String id = device.getCompositeIds().get(0);
        if (id != null) {
            id = id.substring(6);
        } else {
            id = "";
        }
        builder.setMessage(context.getString(R.string.IP_Address) + ": " + controller.getIpAddressOfDevice(device) + "\n" +
                context.getString(R.string.ID) + ": " + id + "\n" + controller.getVersionStringOfDevice(device));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, null);

        deviceInfoDialog = builder.create();
        deviceInfoDialog.show();
    }

    /**
     * The confirmation dialogs below share a pattern: the first press of the search key is
     * consumed, any earlier copy is dismissed, and the new one is stored so its state can be
     * saved.
     */
    private void showNoSpeakerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Speaker_Not_Selected);
        builder.setMessage(R.string.Select_At_Least_One_Speaker_For_Redistribution);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        if (linkedSpeakerMandatoryDialog != null) {
            linkedSpeakerMandatoryDialog.dismiss();
        }
        linkedSpeakerMandatoryDialog = builder.create();
        linkedSpeakerMandatoryDialog.show();
    }

    private void showNoInputChannelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Input_Channel_Not_Selected);
        builder.setMessage(R.string.Select_A_Input_Channel_Source_For_Redistribution);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        if (inputChannelMandatoryDialog != null) {
            inputChannelMandatoryDialog.dismiss();
        }
        inputChannelMandatoryDialog = builder.create();
        inputChannelMandatoryDialog.show();
    }

    /**
     * Confirm closes with progress; closeModule additionally closes the module through
     * callback.showBody. closeModule is stored so a recreated dialog behaves the same.
     */
    private void showCloseSessionDialog(final boolean closeModule) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Are_you_sure);
        builder.setMessage(R.string.Closing_will_stop_playback);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeSession(true);
                if (closeModule) {
                    callback.showBody(getModuleName());
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        if (stopRemoteSessionDialog != null) {
            stopRemoteSessionDialog.dismiss();
        }
        explicitModuleClose = closeModule;
        stopRemoteSessionDialog = builder.create();
        stopRemoteSessionDialog.show();
    }

    /**
     * Confirm stops the master, with checkCompat passed as the MCU requirement flag.
     */
    private void showStopRedistributionDialog(final boolean checkCompat) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Are_you_sure);
        builder.setMessage(R.string.Closing_This_Would_Stop_Redistribution);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopRedistribution(redistSession.getMasterDevice(), checkCompat);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        if (stopRedistributionDialog != null) {
            stopRedistributionDialog.dismiss();
        }
        checkCompatibility = checkCompat;
        stopRedistributionDialog = builder.create();
        stopRedistributionDialog.show();
    }

    /**
     * The primaryDevice parameter hides the field. Confirm unpairs or stops according to command,
     * then always closes the module.
     */
    private void showCloseNewRedistributionDialog(final Device primaryDevice, final boolean checkCompat, final DeviceCommand command) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Are_you_sure);
        builder.setMessage(R.string.Closing_This_Would_Stop_Redistribution);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (command) {
                    case SOLROVIA_UNPAIR_COMMAND: {
                        unpair();
                        break;
                    }
                    case SOLROVIA_STOP_REDISTRIBUTION: {
                        stopRedistribution(primaryDevice, checkCompat);
                        break;
                    }
                    default:
                        break;
                }
                callback.showBody(getModuleName());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        if (closeNewRedistributionDialog != null) {
            closeNewRedistributionDialog.dismiss();
        }
        dialogDevice = primaryDevice;
        dialogCommand = command;
        checkCompatibility = checkCompat;
        closeNewRedistributionDialog = builder.create();
        closeNewRedistributionDialog.show();
    }

    private void showRedistEditProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Redistribution_Session_Being_Edited);
        builder.setMessage(R.string.Redistribution_Session_Being_Edited_Please_Try_Again_Later);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        if (redistEditProgressDialog != null) {
            redistEditProgressDialog.dismiss();
        }
        redistEditProgressDialog = builder.create();
        redistEditProgressDialog.show();
    }

    /**
     * Resets the redistribution zone and stops the pairing timer; discovery restarts when no
     * paired zone remains.
     */
    private void unpair() {
        controller.resetZone(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE);
        stopPairingTimer();

        if (controller.numberOfPairedZones() == 0) {
            AppLog.verbose("SessionModule", sessionId + " unpair() - startSearchingForPlayFiDevices()");
            controller.startSearchingForPlayFiDevices();
        }
        callback.setOnRefreshListener(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE);
    }

    /**
     * Copies the session's master, source title and id. Only outside editing does a redistribution
     * or multiroom session set DISCOVERED_STATE; the group builder starts in CONTROL_STATE for the
     * four types that use it, unless already set.
     */
    private void updateModuleState(MultiRoomSession newSession) {
        redistSession = newSession;
        primaryDevice = redistSession.getMasterDevice();
        AppLog.debug("SessionModule", "updateModuleState Primary Device [" + primaryDevice + "]");
        activeInputChannel = redistSession.getSourceTitle();

        sessionId = redistSession.getSessionId();

        SessionType type = newSession.getSessionType();
        if (!editStatus && (type == SessionType.PLAYFI_REDISTRIBUTION_SESSION || type == SessionType.PLAYFI_TV_MULTIROOM_SESSION)) {
            state = SessionState.DISCOVERED_STATE;
        }

        if ((type == SessionType.PLAYFI_REMOTE_VOLUME_SESSION || type == SessionType.PLAYFI_TV_MULTIROOM_SESSION
                || type == SessionType.PLAYFI_DIRECT_STREAM_SESSION || type == SessionType.PLAYFI_SPOTIFY_SESSION) && groupBuilderState == null) {
            groupBuilderState = GroupBuilderState.CONTROL_STATE;
        }
    }

    /**
     * The positive button only cancels. Take Control repeats the command: pairing again with the
     * MCU check, linking with it, or adding the speaker to the selection.
     */
    private void showDeviceInUseDialog(final Device primaryDevice, final DeviceCommand command) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(ContextCompat.getDrawable(context, R.drawable.warning_icon_yellow));
        builder.setTitle(R.string.Device_In_Use);
        builder.setMessage(R.string.Device_In_Use_Verbose);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.setNegativeButton(R.string.Take_Control, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (command) {
                    case SOLROVIA_PAIR_COMMAND: {
                        pairDevice(primaryDevice, false, true, DeviceCommand.SOLROVIA_PAIR_COMMAND);
                        break;
                    }
                    case SOLROVIA_LINK_COMMAND: {
                        linkDevice(primaryDevice, false, true);
                        break;
                    }
                    case SOLROVIA_LINK_SPEAKER_SELECTION: {
                        selectedSpeakers.add(primaryDevice);
                        setListItems(buildListItems());
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        if (takeOverDialog != null) {
            takeOverDialog.dismiss();
        }
        dialogDevice = primaryDevice;
        dialogCommand = command;
        takeOverDialog = builder.create();
        takeOverDialog.show();
    }

    /**
     * Update sends the user to info when the update manager is available, otherwise to the update
     * screen. Connect, offered only with a command and an update that is not mandatory, recovery
     * or no longer supported, resumes the command with checks off so this dialog does not return.
     * Example: PAIR resumes as pairDevice with both checks false.
     */
    private void showUpdateDialog(final Device theDevice, final UpdateType updateType, final DeviceCommand command) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(ContextCompat.getDrawable(context, R.drawable.warning_icon_yellow));
        builder.setTitle(R.string.Update_Required);
        int msgResId = (command == DeviceCommand.SOLROVIA_STOP_REMOTE_SESSION_COMMAND ?
                R.string.A_Speaker_Update_Is_Needed_For_Close_Button_To_Work :
                R.string.Update_Required_Verbose);
        builder.setMessage(msgResId);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.setNegativeButton(R.string.Update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (updateManager.isAvailable()) {
                    callback.showInfo(getModuleName());
                } else {
                    callback.showUpdate(updateType, getModuleName());
                }
            }
        });

        if (command != null && updateType != UpdateType.MANDATORY_UPDATE &&
                updateType != UpdateType.NO_LONGER_SUPPORTED && updateType != UpdateType.RECOVERY_UPDATE) {
            builder.setNeutralButton(R.string.Connect, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (command) {
                        case SOLROVIA_STOP_REDISTRIBUTION: {
                            stopRedistribution(theDevice, false);
                            break;
                        }
                        case SOLROVIA_PAIR_COMMAND:
                        case SOLROVIA_PAIR_COMMAND_WITHOUT_CANCEL: {
                            pairDevice(theDevice, false, false, command);
                            break;
                        }
                        case SOLROVIA_LINK_COMMAND: {
                            linkDevice(theDevice, false, false);
                            break;
                        }
                        case SOLROVIA_LINK_SPEAKER_SELECTION: {
                            selectedSpeakers.add(theDevice);
                            setListItems(buildListItems());
                            break;
                        }
                        case SOLROVIA_UNLINK_SPEAKER_SELECTION: {
                            selectedSpeakers.remove(theDevice);
                            setListItems(buildListItems());
                            break;
                        }
                        case SOLROVIA_UNLINK_COMMAND: {
                            unlinkDevice(theDevice, false);
                            break;
                        }
                        case SOLROVIA_STOP_REMOTE_SESSION_COMMAND: {
                            closeSession(true);
                            break;
                        }
                        case SOLROVIA_REMOTE_LINK_COMMAND: {
                            remoteLinkDevice(theDevice);
                            setListItems(buildListItems());
                            break;
                        }
                        case SOLROVIA_REMOTE_UNLINK_COMMAND: {
                            remoteUnlinkDevice(theDevice);
                            setListItems(buildListItems());
                            break;
                        }
                        default:
                            break;
                    }
                }

            });
        }

        if (updateDialog != null) {
            updateDialog.dismiss();
        }
        dialogDevice = theDevice;
        dialogCommand = command;
        dialogUpdateType = updateType;
        updateDialog = builder.create();
        updateDialog.show();
    }

    /**
     * The dialog comes from deviceUtils and may be null, in which case nothing is shown or stored.
     * Its confirm still requires the firmware check before the command resumes.
     */
    private void showMcuUpdateDialog(final Device theDevice, final DeviceCommand command) {
        AlertDialog dialog = deviceUtils.getMcuUpdateDialog(activity, theDevice, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (canSelectDevice(theDevice)) {
                    switch (command) {
                        case SOLROVIA_STOP_REDISTRIBUTION: {
                            stopRedistribution(theDevice, false);
                            break;
                        }
                        case SOLROVIA_PAIR_COMMAND:
                        case SOLROVIA_PAIR_COMMAND_WITHOUT_CANCEL: {
                            pairDevice(theDevice, false, false, command);
                            break;
                        }
                        case SOLROVIA_LINK_COMMAND: {
                            linkDevice(theDevice, false, false);
                            break;
                        }
                        case SOLROVIA_LINK_SPEAKER_SELECTION: {
                            selectedSpeakers.add(theDevice);
                            setListItems(buildListItems());
                            break;
                        }
                        case SOLROVIA_UNLINK_SPEAKER_SELECTION: {
                            selectedSpeakers.remove(theDevice);
                            setListItems(buildListItems());
                            break;
                        }
                        case SOLROVIA_UNLINK_COMMAND: {
                            unlinkDevice(theDevice, false);
                            break;
                        }
                        case SOLROVIA_STOP_REMOTE_SESSION_COMMAND: {
                            closeSession(true);
                            break;
                        }
                        case SOLROVIA_REMOTE_LINK_COMMAND: {
                            remoteLinkDevice(theDevice);
                            setListItems(buildListItems());
                            break;
                        }
                        case SOLROVIA_REMOTE_UNLINK_COMMAND: {
                            remoteUnlinkDevice(theDevice);
                            setListItems(buildListItems());
                            break;
                        }
                        case SOLROVIA_MULTIROOM_SOURCE_SPEAKER_COMMAND: {
                            selectPrimaryDevice(theDevice);
                            break;
                        }
                        case SOLROVIA_MULTIROOM_DESTINATION_SPEAKER_COMMAND: {
                            addMultiroomDefault(theDevice);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        });

        if (mcuUpdateDialog != null) {
            mcuUpdateDialog.dismiss();
        }
        mcuUpdateDialog = dialog;
        if (mcuUpdateDialog != null) {
            dialogDevice = theDevice;
            dialogCommand = command;
            mcuUpdateDialog.show();
        }
    }

    /**
     * The message is picked by status: app too old, device no longer supported, or generic.
     */
    private void showCompatibilityDialog(Device.DeviceCompatibility compatibilityStatus) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        int messageResId;
        switch (compatibilityStatus) {
            case INCOMPATIBLE_SDK_NEEDS_UPDATE: {
                messageResId = R.string.Please_Update_Application_To_Latest_Version;
                break;
            }
            case INCOMPATIBLE_DEVICE_NO_LONGER_SUPPORTED: {
                messageResId = R.string.Device_No_Longer_Supported_By_This_App_Version;
                break;
            }
            default: {
                messageResId = R.string.Device_Not_Compatible;
                break;
            }
        }
        builder.setIcon(ContextCompat.getDrawable(context, R.drawable.warning_icon_yellow));
        builder.setTitle(R.string.Device_Not_Compatible);
        builder.setMessage(messageResId);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);

        if (incompatibleDeviceDialog != null) {
            incompatibleDeviceDialog.dismiss();
        }
        incompatibleDeviceType = compatibilityStatus;
        incompatibleDeviceDialog = builder.create();
        incompatibleDeviceDialog.show();
    }

    /**
     * The limit is formatted into the message text.
     */
    private void showMaxDevicesDialog(int maxAllowed) {
        maxLinkedDevicesNumber = maxAllowed;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(ContextCompat.getDrawable(context, R.drawable.warning_icon_yellow));
        builder.setTitle(R.string.Max_Devices_in_Use);
        builder.setMessage(String.format(context.getText(R.string.Max_Devices_in_Use_Verbose).toString(), maxAllowed));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, null);

        if (maxLinkedDevicesDialog != null) {
            maxLinkedDevicesDialog.dismiss();
        }
        maxLinkedDevicesDialog = builder.create();
        maxLinkedDevicesDialog.show();
    }

    /**
     * A needed update shows the update dialog; one speaker or fewer shows a toast; several
     * speakers show the limited-to-one dialog.
     */
    private void handleAddRemove(boolean hasMcuUpdate, int count) {
        if (hasMcuUpdate) {
            showUpdateAddRemoveDialog();
        } else if (count <= 1) {
            Toast.makeText(context.getApplicationContext(), R.string.Add_Remove_No_Speakers, Toast.LENGTH_LONG).show();
        } else {
            showLimitedOneSpeakerDialog();
        }
    }

    private void showUpdateAddRemoveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(ContextCompat.getDrawable(context, R.drawable.warning_icon_yellow));
        builder.setTitle(R.string.Update_Required);
        builder.setMessage(R.string.Update_Required_Add_Remove);
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.Update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callback.showUpdate(UpdateType.UPDATE, getModuleName());
            }
        });

        if (groupBuilderNeedUpdateDialog != null) {
            groupBuilderNeedUpdateDialog.dismiss();
        }
        groupBuilderNeedUpdateDialog = builder.create();
        groupBuilderNeedUpdateDialog.show();
    }

    private void showLimitedOneSpeakerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(ContextCompat.getDrawable(context, R.drawable.warning_icon_yellow));
        builder.setTitle(R.string.Limited_to_One_Speaker);
        builder.setMessage(R.string.Limited_to_One_Speaker_Video_Or_Critical_Listening);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, null);

        if (limitedOneSpeakerDialog != null) {
            limitedOneSpeakerDialog.dismiss();
        }
        limitedOneSpeakerDialog = builder.create();
        limitedOneSpeakerDialog.show();
    }

    private boolean canSelectDevice(Device device) {
        return checkUpdateRequired(device, null);
    }

    /**
     * A device needing an update shows the update dialog and returns false; a null command hides
     * that dialog's Connect button.
     */
    private boolean checkUpdateRequired(Device theDevice, DeviceCommand command) {
        boolean canSelect = true;
        if (ApplicationSingleton.requiresUpdate(theDevice)) {
            showUpdateDialog(theDevice, updateManager.getUpdateStatusFor(theDevice), command);
            canSelect = false;
        }
        return canSelect;
    }

    /**
     * With requiresMcuUpdate false it returns true without any check. Otherwise an MCU-capable
     * device gets the MCU dialog and false, and any other device the firmware check.
     */
    private boolean canExecuteCommand(Device theDevice, boolean sanityCheck, boolean requiresMcuUpdate, DeviceCommand command) {
        boolean canSelect = true;
        if (requiresMcuUpdate) {
            if (isRemoteCapable(theDevice)) {
                showMcuUpdateDialog(theDevice, command);
                canSelect = false;
            } else {
                canSelect = canSelectDevice(theDevice);
            }
        }
        return canSelect;
    }

    /**
     * When the controller reports an edit already running, the edit-progress dialog is shown; a
     * DeviceException counts as not busy.
     */
    private void pairDeviceWithoutCancel(final Device theDevice, boolean requiresMcuUpdate) {
        boolean process = canExecuteCommand(theDevice, false, requiresMcuUpdate, DeviceCommand.SOLROVIA_PAIR_COMMAND_WITHOUT_CANCEL);
        if (process) {
            boolean busy = false;
            try {
                busy = controller.isRedistributionInProgress(theDevice);
            } catch (Device.DeviceException e) {
                //falls through to pair
            }

            if (busy) {
                showRedistEditProgressDialog();
            } else {
                pairDevice(theDevice, false, false, DeviceCommand.SOLROVIA_PAIR_COMMAND_WITHOUT_CANCEL);
            }
        }
    }

    /**
     * Accepts only the two pair commands. Editing starts, the module is selected, the 25 second
     * timer starts from zero, and the device is added; the plain pair command first records the
     * external input and adds with LINE_IN. A DeviceException is swallowed and the step still
     * becomes PAIRING_IN_PROGRESS_STATE, so the timer decides.
     */
    private void pairDevice(final Device theDevice, boolean sanityCheck, boolean requiresMcuUpdate, DeviceCommand command) {
        if ((command == DeviceCommand.SOLROVIA_PAIR_COMMAND || command == DeviceCommand.SOLROVIA_PAIR_COMMAND_WITHOUT_CANCEL)
                && canExecuteCommand(theDevice, sanityCheck, requiresMcuUpdate, command)) {
            editStatus = true;
            sessionManager.setSelectedModule(sessionId);
            controller.addVolumeListener(this);
            primaryDeviceName = theDevice.getName();
            startPairingTimer(0);
            try {
                AppLog.debug("SessionModule", "Pair with Device [" + theDevice.getName() + "] ID [" + theDevice.getId() + "] Command [" + command +
                        "] Module [" + theDevice.getModule() + "] Caprica " + theDevice.isCaprica() +
                        "] Product [" + theDevice.getProductId() + "] Partner [" + theDevice.getPartnerId() + "]");
                if (command == DeviceCommand.SOLROVIA_PAIR_COMMAND) {
                    externalInput = controller.getExternalInputForDevice(theDevice);
                    controller.addDevice(theDevice, SourceType.LINE_IN);
                } else {
                    controller.addDevice(theDevice);
                }
            } catch (Device.DeviceException e) {
                //falls through
            }
            setState(SessionState.PAIRING_IN_PROGRESS_STATE);
        }
    }

    /**
     * On a DeviceException the device's ids leave the pending list so completion does not wait for
     * them.
     */
    private void linkDevice(final Device theDevice, boolean sanityCheck, boolean requiresMcuUpdate) {
        boolean process = canExecuteCommand(theDevice, sanityCheck, requiresMcuUpdate, DeviceCommand.SOLROVIA_LINK_COMMAND);
        if (process) {
            try {
                controller.linkDevice(theDevice, SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE);
            } catch (Device.DeviceException e) {
                linkProgressDeviceIds.removeAll(theDevice.getCompositeIds());
            }
        }
    }

    private void unlinkDevice(final Device theDevice, boolean requiresMcuUpdate) {
        boolean process = canExecuteCommand(theDevice, false, requiresMcuUpdate, DeviceCommand.SOLROVIA_UNLINK_COMMAND);
        if (process) {
            try {
                controller.unlinkDevice(theDevice, SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE);
            } catch (Device.DeviceException e) {
                linkProgressDeviceIds.removeAll(theDevice.getCompositeIds());
            }
        }
    }

    /**
     * The listener is added before the stop call; resetHeader and sessionClosed follow only when
     * the call returns without a DeviceException.
     */
    private void stopRedistribution(final Device theDevice, boolean requiresMcuUpdate) {
        boolean process = canExecuteCommand(theDevice, false, requiresMcuUpdate, DeviceCommand.SOLROVIA_STOP_REDISTRIBUTION);
        if (process) {
            try {
                controller.addDeviceListener(this);
                controller.stopAudioRedistribution(theDevice);
                resetHeader();
                sessionClosed = true;
            } catch (Device.DeviceException e) {
                //falls through
            }
        }
    }

    /**
     * count is the number of seconds already elapsed; a running timer is cancelled first so only
     * one exists.
     */
    private void startPairingTimer(int count) {
        stopPairingTimer();
        pairingTimer = new PairingCounterTask(count);
        pairingTimer.execute();

        AppLog.debug("SessionModule", "Start Pairing Timer Session Id [" + sessionId + "] Instance [" + this + "], Timeout [" + count + "], Object [" + pairingTimer + "]");
    }

    private void stopPairingTimer() {
        if (pairingTimer != null) {
            boolean stopStatus = pairingTimer.cancel(true);
            AppLog.debug("SessionModule", "Stop Pairing Timer Session Id [" + sessionId + "] at [" + pairingTimer.getCounter() + "] Instance [" + this + "], Object [" + pairingTimer + "] Result [" + stopStatus + "]");
            pairingTimer = null;
        }
    }

    /**
     * In-progress and resting steps only reset the header; selection steps rebuild their view.
     * repeatData matters only for linked speaker selection.
     */
    private void updateState(SessionState newState, boolean repeatData) {
        switch (newState) {
            case PAIRING_IN_PROGRESS_STATE:
            case INPUT_CHANNEL_SWITCH_IN_PROGRESS_STATE:
            case LINK_UNLINK_IN_PROGRESS_STATE:
            case START_REDISTRIBUTION_IN_PROGRESS_STATE:
            case INPUT_SOURCE_FETCH_PROGRESS_STATE:
            case INPUT_SOURCE_SET_PROGRESS_STATE:
            case WAITING_STATE:
            case LISTENING_STATE: {
                resetHeader();
                return;
            }
            case INPUT_CHANNEL_SELECTION_STATE: {
                showInputChannelSelection();
                return;
            }
            case LINKED_SPEAKER_SELECTION_STATE: {
                showLinkedSpeakerSelection(repeatData);
                return;
            }
            case PRIMARY_SPEAKER_SELECTION_STATE: {
                selectPrimarySpeakerState();
                return;
            }
            case SOURCE_SPEAKER_SELECTION_STATE: {
                selectSourceSpeakerState();
                return;
            }
            case INPUT_SOURCE_SELECTION_STATE: {
                showInputSourceSelection();
                return;
            }
            case DESTINATION_SPEAKER_SELECTION_STATE: {
                showDestinationSelection();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Moves to LINK_UNLINK_IN_PROGRESS_STATE and waits up to 60 seconds for acks; with none
     * pending it unpairs and returns to waiting at once.
     */
    private void finishLinking() {
        state = SessionState.LINK_UNLINK_IN_PROGRESS_STATE;
        if (linkProgressDeviceIds.size() > 0) {
            AppLog.debug("SessionModule", "Start Linking Timeout Timer and wait for link request response");
            startLinkingTimer(0);
        } else {
            AppLog.debug("SessionModule", "No pending response for linking/unlinking requests, unpair from primary speaker");
            unpair();
            resetToWaiting();
        }
    }

    /**
     * Only the two link progress steps count acks. A device with two composite ids needs two acks:
     * pending [a1, a2] becomes [a2] after a1, and the edit ends after a2.
     */
    private void onLinkResponse(String deviceId) {
        AppLog.debug("SessionModule", "Link/Unlink Response received for device [" + deviceId + "] in State [" + state + "]");
        switch (state) {
            case LINK_UNLINK_IN_PROGRESS_STATE:
            case START_REDISTRIBUTION_IN_PROGRESS_STATE: {
                linkProgressDeviceIds.remove(deviceId);
                if (linkProgressDeviceIds.size() == 0) {
                    AppLog.debug("SessionModule", "Received Link/Unlink Response for all devices, about to unpair to facilitate re-edit");
                    stopLinkingTimer();
                    unpair();
                    resetToWaiting();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * count is the number of seconds already elapsed.
     */
    private void startLinkingTimer(int count) {
        AppLog.debug("SessionModule", "Start Link/Unlink Timer Session Id [" + sessionId + "] Instance [" + this + "], Timeout [" + count + "]");
        stopLinkingTimer();
        linkingTimer = new LinkingCounterTask(count);
        linkingTimer.execute();
    }

    private void stopLinkingTimer() {
        if (linkingTimer != null) {
            AppLog.debug("SessionModule", "Stop Link/Unlink Timer Session Id [" + sessionId + "] at [" + linkingTimer.getCounter() + "] Instance[ " + this + " ]");
            linkingTimer.cancel(true);
            linkingTimer = null;
        }
    }

    /**
     * The full refresh runs before primaryDevice is taken from the controller; then the timer
     * stops and channel selection begins.
     */
    private void onPairedSuccessfully() {
        refreshView(true);
        primaryDevice = controller.getPrimaryDevice(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE);

        AppLog.debug("SessionModule", "Paired successfully with device [" + primaryDevice + "] for redistribution setup [" + sessionId + "]");
        stopPairingTimer();
        startInputChannelSelection();
    }

    private void onChannelSwitchSucceeded() {
        AppLog.debug("SessionModule", "Redistribution to [" + selectedInputChannel + "] successful");
        activeInputChannel = selectedInputChannel;
        updateState(SessionState.LINKED_SPEAKER_SELECTION_STATE, true);
    }

    /**
     * The step stays INPUT_CHANNEL_SWITCH_IN_PROGRESS_STATE after the toast.
     */
    private void onChannelSwitchFailed() {
        AppLog.error("SessionModule", "Redistribution to [" + selectedInputChannel + "] failed");
        activeInputChannel = null;
        Toast.makeText(context, "Redistribution to [" + selectedInputChannel + "] failed", Toast.LENGTH_SHORT).show();
    }

    private void onRedistStarted() {
        AppLog.debug("SessionModule", "Redistribution started, about to check for link/unlink response and unpair");
        finishLinking();
    }

    private void onRedistStartFailed() {
        AppLog.error("SessionModule", "Start Redistribution from Channel [" + selectedInputChannel + "] failed");
        Toast.makeText(context, "Start Redistribution failed", Toast.LENGTH_SHORT).show();
    }

    /**
     * Treats the controller's pending and active zone ids as acknowledgments, covering results
     * that arrived while paused.
     */
    private void processPendingLinks() {
        List<String> pendingLinks = controller.getPendingZoneIds();
        List<String> unlinkingDevices = controller.getActiveZoneIds();
        for (String deviceId : pendingLinks) {
            onLinkResponse(deviceId);
        }

        for (String deviceId : unlinkingDevices) {
            onLinkResponse(deviceId);
        }
    }

    /**
     * Devices the controller places in the redistribution zone, excluding the primary.
     */
    private List<Device> getLinkedSpeakers() {
        List<Device> linkedSpeakers = new ArrayList<>();
        List<Device> zoneDevices = controller.getDevices(SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE, true);
        if (zoneDevices != null) {
            for (Device device : zoneDevices) {
                if (!device.equals(primaryDevice) && controller.isDeviceInZone(device, SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE)) {
                    linkedSpeakers.add(device);
                }
            }
        }

        return linkedSpeakers;
    }

    /**
     * A DeviceException counts as not active.
     */
    private boolean isLineInActive(Device theDevice) {
        boolean lineInActive = false;
        try {
            lineInActive = controller.isRedistributionInProgress(theDevice);
        } catch (Device.DeviceException e) {
            //no-op
        }
        return lineInActive;
    }

    private boolean isValidSource(PlayerTypes.MusicService source) {
        return source != null && source != PlayerTypes.MusicService.NO_MEDIA;
    }

    /**
     * Shown only when the session allows playback and its source is known and not NO_MEDIA;
     * otherwise hidden. Colors turn disabled while a command is in flight (showTransition) or the
     * session is unavailable. Repeat and shuffle are always hidden.
     */
    private void updateTransportControls(final View parentView, boolean showTransition) {
        boolean hideControls = true;
        View controlsView = parentView.findViewById(R.id.playback_controls_layout);
        if (redistSession.isPlaybackAllowed()) {
            controller.addDeviceListener(this);
            String audioSourceString = redistSession.getSourceType();
            PlayerTypes.MusicService audioSource = PlayerTypes.MusicService.fromLabel(audioSourceString);
            AppLog.debug("SessionModule", "Audio Source [" + audioSource + "], Str [" + audioSourceString + "], Session Type [" + redistSession.getSessionType() + "]");
            if (isValidSource(audioSource)) {
                final Device device = redistSession.getMasterDevice();

                final ImageButton previousButton = (ImageButton) controlsView.findViewById(R.id.previous_button);
                final ImageButton nextButton = (ImageButton) controlsView.findViewById(R.id.forward_button);
                final ImageButton playPauseButton = (ImageButton) controlsView.findViewById(R.id.play_pause_button);
                final ImageButton repeatButton = (ImageButton) controlsView.findViewById(R.id.repeat_button);
                final ImageButton shuffleButton = (ImageButton) controlsView.findViewById(R.id.shuffle_button);

                int controlsColor;
                switch (redistSession.getSessionType()) {
                    case PLAYFI_SPOTIFY_SESSION: {
                        controlsColor = (showTransition || !canControlPlayback()) ? R.color.modular_spotify_transport_control_disabled : android.R.color.white;
                        break;
                    }
                    default: {
                        controlsColor = (showTransition || !canControlPlayback()) ? R.color.modular_remote_transport_control_disabled : android.R.color.black;
                        break;
                    }
                }

                nextButton.setColorFilter(ContextCompat.getColor(context, controlsColor));
                playPauseButton.setColorFilter(ContextCompat.getColor(context, controlsColor));
                previousButton.setColorFilter(ContextCompat.getColor(context, controlsColor));
                shuffleButton.setColorFilter(ContextCompat.getColor(context, controlsColor));
                repeatButton.setColorFilter(ContextCompat.getColor(context, controlsColor));

                ButtonConfig buttonConfig = deviceUtils.getButtonConfig(audioSource, true);
                if (buttonConfig.isPreviousVisible()) {
                    previousButton.setImageResource(buttonConfig.getPreviousIcon());
                    previousButton.setVisibility(View.VISIBLE);
                } else {
                    previousButton.setVisibility(View.GONE);
                }

                if (buttonConfig.isForwardVisible()) {
                    nextButton.setImageResource(buttonConfig.getForwardIcon());
                    nextButton.setVisibility(View.VISIBLE);
                } else {
                    nextButton.setVisibility(View.GONE);
                }

                if (buttonConfig.isPlayPauseVisible()) {
                    playPauseButton.setImageResource(buttonConfig.getPlayPauseIcon());
                    playPauseButton.setVisibility(View.VISIBLE);

                    // Selected while playing.
                    playPauseButton.setSelected(redistSession.getPlaybackState() == MultiRoomSession.PlaybackState.PLAYING);
                } else {
                    playPauseButton.setVisibility(View.GONE);
                }

                repeatButton.setVisibility(View.GONE);
                shuffleButton.setVisibility(View.GONE);

                // Each click sends the command and redraws in the in-flight colors until a later
                // refresh.
                previousButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        if (canControlPlayback()) {
                            controller.sendPreviousTrack(device);
                            updateTransportControls(parentView, true);
                        }
                    }
                });

                nextButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        if (canControlPlayback()) {
                            controller.sendNextTrack(device);
                            updateTransportControls(parentView, true);
                        }
                    }
                });

                playPauseButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        boolean commandSent = false;
                        if (canControlPlayback()) {
                            MultiRoomSession.PlaybackState playState = redistSession.getPlaybackState();
                            // Unknown states send nothing and keep the colors.
                            switch (playState) {
                                case PAUSED:
                                case NOT_PLAYING: {
                                    controller.sendPlay(device);
                                    playPauseButton.setSelected(false);
                                    commandSent = true;
                                    break;
                                }
                                case PLAYING: {
                                    controller.sendPause(device);
                                    playPauseButton.setSelected(true);
                                    commandSent = true;
                                    break;
                                }
                                default:
                                    Toast.makeText(context, "Play state not known", Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            if (commandSent) {
                                updateTransportControls(parentView, true);
                            }
                        }
                    }
                });

                repeatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (canControlPlayback()) {
                            controller.sendRepeatToggle(device);
                            updateTransportControls(parentView, true);
                        }
                    }
                });

                shuffleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (canControlPlayback()) {
                            controller.sendShuffleToggle(device);
                            updateTransportControls(parentView, true);
                        }
                    }
                });

                hideControls = false;
            }
        }

        if (hideControls) {
            controlsView.setVisibility(View.GONE);
        }
    }

    private GroupBuilderState getGroupBuilderState() {
        return groupBuilderState;
    }

    /**
     * Both targets store the new state and refresh, which rebuilds header buttons and rows.
     */
    private void setGroupBuilderState(GroupBuilderState state) {
        switch (state) {
            case CONTROL_STATE: {
                showControlState();
                break;
            }
            case EDIT_STATE: {
                showEditState();
                break;
            }
            default:
                break;
        }
    }

    private void showControlState() {
        groupBuilderState = GroupBuilderState.CONTROL_STATE;
        refreshView(false);
    }

    private void showEditState() {
        groupBuilderState = GroupBuilderState.EDIT_STATE;
        refreshView(false);
    }

    /**
     * EDIT_STATE shows the done button and blockers. Otherwise: not allowed with an update needed
     * uses the update-required color; not allowed otherwise, or a single speaker, uses textColor,
     * a color resource id.
     */
    private void updateGroupBuilderButtons(GroupBuilderState theState, TextView header, TextView addRemoveButton, TextView doneButton, boolean notAllowed, boolean isSingleSpeaker, boolean needsUpdate, int textColor) {
        switch (theState) {
            case EDIT_STATE: {
                header.setText(R.string.Add_Remove_Speakers);

                addRemoveButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);

                setBlockersVisible(true);
                break;
            }
            default: {
                addRemoveButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.GONE);
                setBlockersVisible(false);

                if (notAllowed) {
                    if (needsUpdate) {
                        addRemoveButton.setTextColor(ContextCompat.getColor(context, R.color.modular_remote_linking_update_required));
                        break;
                    }
                    addRemoveButton.setTextColor(ContextCompat.getColor(context, textColor));
                    break;
                }
                if (isSingleSpeaker) {
                    addRemoveButton.setTextColor(ContextCompat.getColor(context, textColor));
                }
                break;
            }
        }
    }

    private void markRemoteLinking(Device device) {
        // The time maps are locked because RemoteLinkTask clears entries from doInBackground
        // while the list builder reads them.
        synchronized (remoteLinkingTimes) {
            remoteLinkingTimes.put(device.getId(), System.currentTimeMillis());
        }
    }

    private void clearRemoteLinking(Device device) {
        synchronized (remoteLinkingTimes) {
            remoteLinkingTimes.remove(device.getId());
        }
    }

    /**
     * Example: marked at t, true at t + 20000 ms and false at t + 30000 ms, even if the entry is
     * still there.
     */
    private boolean isRemoteLinking(Device device) {
        synchronized (remoteLinkingTimes) {
            if (remoteLinkingTimes.containsKey(device.getId())) {
                Long linkTime = remoteLinkingTimes.get(device.getId());
                if (linkTime != null && System.currentTimeMillis() - linkTime < 25000L) {
                    return true;
                }
            }
            return false;
        }
    }

    private void markRemoteUnlinking(Device device) {
        synchronized (remoteUnlinkingTimes) {
            remoteUnlinkingTimes.put(device.getId(), System.currentTimeMillis());
        }
    }

    private void clearRemoteUnlinking(Device device) {
        synchronized (remoteUnlinkingTimes) {
            remoteUnlinkingTimes.remove(device.getId());
        }
    }

    private boolean isRemoteUnlinking(Device device) {
        synchronized (remoteUnlinkingTimes) {
            if (remoteUnlinkingTimes.containsKey(device.getId())) {
                Long unlinkTime = remoteUnlinkingTimes.get(device.getId());
                if (unlinkTime != null && System.currentTimeMillis() - unlinkTime < 25000L) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reports the action, a service label for the session type and the device count.
     */
    private void sendRemoteSessionAnalytic(String userAction) {
        int size = redistSession.getDevices().size();
        String serviceType = "Unknown";
        switch (redistSession.getSessionType()) {
            case PLAYFI_SPOTIFY_SESSION: {
                serviceType = "Spotify Connect";
                break;
            }
            case PLAYFI_REMOTE_VOLUME_SESSION: {
                PlayerTypes.MusicService audioSource = PlayerTypes.MusicService.fromLabel(redistSession.getSourceType());
                if (audioSource != null) {
                    ApplicationSingleton.ServiceType serviceTypeEnum = ApplicationSingleton.getServiceType(audioSource);
                    if (serviceTypeEnum != null) {
                        serviceType = deviceUtils.buildServiceInfo(serviceTypeEnum).getName();
                    }
                }
                break;
            }
            case PLAYFI_TV_MULTIROOM_SESSION: {
                serviceType = "TV Multiroom";
                break;
            }
            case PLAYFI_DIRECT_STREAM_SESSION: {
                serviceType = "Direct Stream";
                break;
            }
            case PLAYFI_EXTERNAL_SOURCE_SESSION: {
                serviceType = "External Source";
                break;
            }
            default:
                break;
        }
        AppLog.verbose("SessionModule", sessionId + " sendRemoteSessionAnalytic for " + userAction + " and " + serviceType + " with " + size + " devices.");
        controller.trackAnalyticsEvent("remote-session", userAction, serviceType, size);
    }

    /**
     * The device is marked before the task starts so the next list rebuild shows it in progress;
     * nothing happens without a primary.
     */
    private void remoteLinkDevice(Device device) {
        AppLog.debug("SessionModule", sessionId + " remoteLinkDevice: " + device.getName());
        if (primaryDevice != null) {
            markRemoteLinking(device);
            new RemoteLinkTask(true, primaryDevice, device).execute();
            sendRemoteSessionAnalytic("link");
        }
    }

    private void remoteUnlinkDevice(Device device) {
        AppLog.debug("SessionModule", sessionId + " remoteUnlinkDevice: " + device.getName());
        if (primaryDevice != null) {
            markRemoteUnlinking(device);
            new RemoteLinkTask(false, primaryDevice, device).execute();
            sendRemoteSessionAnalytic("unlink");
        }
    }

    /**
     * In group builder edit mode, returns true for the primary and session members; other rows use
     * the base rule.
     */
    @Override
    protected boolean canHandleItemClick(SpeakerItem item, int position) {
        if (getGroupBuilderState() == GroupBuilderState.EDIT_STATE) {
            Device device = (Device) item.getTag();
            if (device != null) {
                return device.equals(primaryDevice) || redistSession.getDevices().contains(device);
            }
        }
        return super.canHandleItemClick(item, position);
    }

    /**
     * PAUSED also counts as playing here.
     */
    private boolean isSomethingPlaying() {
        return redistSession.getPlaybackState() != MultiRoomSession.PlaybackState.NOT_PLAYING;
    }

    /**
     * In group builder edit mode only an actual PLAYING state counts.
     */
    @Override
    protected boolean isMusicServiceEnabled() {
        AppLog.debug("SessionModule", sessionId + " weArePlaying - " + redistSession.getPlaybackState() + ", getGroupBuilderState(): " + getGroupBuilderState());
        return getGroupBuilderState() == GroupBuilderState.EDIT_STATE ?
                (redistSession.getPlaybackState() == MultiRoomSession.PlaybackState.PLAYING) :
                super.isMusicServiceEnabled();
    }

    private boolean hasOldGenFlag(Device device) {
        // A device is flagged when any of its link ids reports the speaker type "1". Flagged devices
        // are refused for Spotify sessions in this class.
        for (String linkId : device.getCompositeIds()) {
            if (device.getSpeakerType(linkId).equals("1")) {
                return true;
            }
        }
        return false;
    }

    private boolean canControlPlayback() {
        return redistSession.isAvailable();
    }

    private String getRemoteZoneName() {
        return context.getString(R.string.Remote_Zone);
    }

    /**
     * A DeviceException is swallowed; the caller still tracks the device as unlinking.
     */
    private void removeDeviceFromSession(Device linkedDevice) {
        try {
            controller.disconnectHeadFi(primaryDevice, linkedDevice);
        } catch (Device.DeviceException e) {
            //falls through
        }
    }

    /**
     * A DeviceException is swallowed; the caller still tracks the device as linking.
     */
    private void setDeviceInputChannel(Device linkedDevice, String inputChannel) {
        try {
            controller.connectHeadFi(primaryDevice, linkedDevice, inputChannel);
        } catch (Device.DeviceException e) {
            //falls through
        }
    }

    /**
     * On a DeviceException neither the header reset nor sessionClosed happen.
     */
    private void closeSession(boolean showProgress) {
        try {
            controller.sendRemoteClose(primaryDevice);
            if (showProgress) {
                resetHeader();
                sessionClosed = true;
            }
        } catch (Device.DeviceException e) {
            //falls through
        }
    }

    /**
     * Switching to another speaker during a new multiroom setup closes the old speaker's session
     * without progress and forgets its channel and tracked devices.
     */
    private void selectPrimaryDevice(Device theDevice) {
        if (redistSession == null && primaryDevice != null && !primaryDevice.equals(theDevice)) {
            callback.showNote(primaryDevice.getId());
            closeSession(false);
            activeInputChannel = null;
            multiroomLinkedDevices.clear();
            multiroomLinkingDevices.clear();
            multiroomUnlinkingDevices.clear();
        }

        externalInput = controller.getExternalInputForDevice(theDevice);
        primaryDevice = theDevice;

        startInputFetch(theDevice);
    }

    /**
     * The parameter hides the field; callers pass the primary. Enters editing, listens for results
     * and requests the source list.
     */
    private void startInputFetch(Device primaryDevice) {
        editStatus = true;
        controller.addVolumeListener(this);
        registerSession(primaryDevice);
        setState(SessionState.INPUT_SOURCE_FETCH_PROGRESS_STATE);
    }

    private void registerSession(Device primaryDevice) {
        try {
            controller.addDeviceListener(this);
            controller.fetchHeadFiInputSource(primaryDevice);
        } catch (Device.DeviceException e) {
            //no-op
        }
    }

    /**
     * Destination speakers are added with an empty channel.
     */
    private void addMultiroomDefault(Device theDevice) {
        toggleMultiroomDevice(theDevice, "");
    }

    /**
     * Pending devices only get a toast; a linked one is disconnected and marked unlinking;
     * otherwise four linked or pending devices block another. Example: 3 linked plus 1 linking
     * refuse a fifth.
     */
    private void toggleMultiroomDevice(Device linkedDevice, String inputChannel) {
        String deviceId = linkedDevice.getId();
        if (multiroomUnlinkingDevices.contains(deviceId)) {
            Toast.makeText(context, "Device [" + linkedDevice.getName() + "] is being unlinked", Toast.LENGTH_SHORT).show();
        } else if (multiroomLinkingDevices.contains(deviceId)) {
            Toast.makeText(context, "Device [" + linkedDevice.getName() + "] is being linked", Toast.LENGTH_SHORT).show();
        } else if (multiroomLinkedDevices.contains(deviceId)) {
            removeDeviceFromSession(linkedDevice);
            multiroomUnlinkingDevices.add(linkedDevice.getId());
            setListItems(buildListItems());
        } else if (multiroomLinkedDevices.size() + multiroomLinkingDevices.size() >= 4) {
            Toast.makeText(context, "Tv Multiroom feature supports only 4 devices", Toast.LENGTH_SHORT).show();
        } else {
            setDeviceInputChannel(linkedDevice, inputChannel);
            multiroomLinkingDevices.add(deviceId);
            setListItems(buildListItems());
        }
    }

    private void setDeviceInputSource(Device primaryDevice, String inputChannel) {
        try {
            controller.changeHeadFiInputSource(primaryDevice, inputChannel);
        } catch (Device.DeviceException e) {
            //falls through
        }
    }

    /**
     * StringTokenizer skips empty tokens: "A,,B" gives [A, B] and "" gives an empty list.
     */
    private void parseInputChannels(String inputChannelString) {
        inputChannelList.clear();
        StringTokenizer tokenizer = new StringTokenizer(inputChannelString, ",");
        while (tokenizer.hasMoreTokens()) {
            inputChannelList.add(tokenizer.nextToken());
        }
    }

    private boolean hasMultiroomSpeakers() {
        TreeMap<String, MultiRoomSession> redistSessions = new TreeMap<>();
        List<MultiRoomSession> multiroomSessions = new ArrayList<>();
        ArrayList<MultiRoomSession> remoteVolumeSessions = new ArrayList<>();
        ArrayList<MultiRoomSession> directStreamSessions = new ArrayList<>();
        ArrayList<MultiRoomSession> externalSources = new ArrayList<>();
        controller.getSessions(redistSessions, multiroomSessions, remoteVolumeSessions, directStreamSessions, externalSources);
        String primaryId = primaryDevice.getId();
        for (MultiRoomSession multiroomSession : multiroomSessions) {
            if (multiroomSession.getSessionType() == SessionType.PLAYFI_TV_MULTIROOM_SESSION &&
                    multiroomSession.getSessionId().equalsIgnoreCase(primaryId)) {
                return multiroomSession.getDevices().size() > 0;
            }
        }

        return false;
    }

    /**
     * Ends a multiroom edit, stops device events, hands a temporary id to callback.showDialog and
     * switches sessionId to the primary id before callback.showNote.
     */
    private void resetToListening() {
        removeHeaderViews();
        state = SessionState.LISTENING_STATE;
        editStatus = false;
        selectedInputChannel = null;
        inputChannelList.clear();
        multiroomLinkingDevices.clear();
        multiroomUnlinkingDevices.clear();
        multiroomLinkedDevices.clear();

        controller.removeDeviceListener(this);

        if (sessionId.startsWith("TV_MULTIROOM_TEMP_ID_")) {
            callback.showDialog(sessionId, primaryDevice.getId());
        }
        sessionId = primaryDevice.getId();
        callback.showNote(sessionId);
    }

    @Override
    public String toString() {
        String sessionType = "";
        if (redistSession != null) {
            sessionType = "" + redistSession.getSessionType();
        }
        return super.toString() + " Type : " + sessionType;
    }

    /**
     * Runs one remote link or unlink off the main thread. On failure the background thread clears
     * the device's marker and onPostExecute rebuilds the list so the row leaves its progress
     * state; on success nothing is redrawn here.
     */
    private class RemoteLinkTask extends DefaultPriorityAsyncTask<Void, Void, Boolean> {

        private final boolean isLink;
        private final Device primaryDevice;
        private final Device targetDevice;

        RemoteLinkTask(boolean isLink, Device primaryDevice, Device targetDevice) {
            this.isLink = isLink;
            this.primaryDevice = primaryDevice;
            this.targetDevice = targetDevice;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success;
            if (isLink) {
                success = false;
                try {
                    success = controller.remoteLinkDevice(primaryDevice, targetDevice);
                    AppLog.debug("SessionModule", sessionId + " - remoteLinkDevice success: " + success);
                    if (!success) {
                        clearRemoteLinking(targetDevice);
                    }
                } catch (Device.DeviceException e) {
                    AppLog.error("SessionModule", sessionId + " - Exception on RemoteLinkingTask - remoteLinkDevice", e);
                    clearRemoteLinking(targetDevice);
                }
            }
            else {
                success = false;
                try {
                    success = controller.remoteUnlinkDevice(primaryDevice, targetDevice);
                    AppLog.debug("SessionModule", sessionId + " - remoteUnlinkDevice success: " + success);
                    if (!success) {
                        clearRemoteUnlinking(targetDevice);
                    }
                } catch (Device.DeviceException e) {
                    AppLog.error("SessionModule", sessionId + " - Exception on RemoteLinkingTask - remoteUnlinkDevice", e);
                    clearRemoteUnlinking(targetDevice);
                }
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (!success) {
                setListItems(buildListItems());
            }
        }
    }

    /**
     * Counts up to 60 one-second ticks. cancel(true) interrupts the sleep and the loop exits on
     * isCancelled; AsyncTask runs onPostExecute only when not cancelled, so it fires only after
     * the full wait.
     */
    private class LinkingCounterTask extends DefaultPriorityAsyncTask<Void, Void, Void> {

        private int counter = 0;

        LinkingCounterTask(int count) {
            this.counter = count;
        }

        int getCounter() {
            return counter;
        }

        @Override
        protected Void doInBackground(Void... params) {
            while (!isCancelled() && counter < 60) {
                try {
                    AppLog.verbose(getModuleName(), "LinkingCounterTask - Thread.sleep: " + counter);
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    //falls through
                }
                counter++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Gives up on missing acks: clears the pending list, unpairs and returns to waiting.
            AppLog.debug("SessionModule", "Didn't receive ack for all link/unlink requests, force unpair to enable redistribution");

            counter = 0;
            linkProgressDeviceIds.clear();
            stopLinkingTimer();
            unpair();
            resetToWaiting();
        }
    }

    /**
     * Counts up to 25 one-second ticks; onPostExecute runs only after a full wait and undoes the
     * pairing with a toast, like unpairForPairing.
     */
    private class PairingCounterTask extends DefaultPriorityAsyncTask<Void, Void, Void> {

        private int counter = 0;

        PairingCounterTask(int count) {
            this.counter = count;
        }

        int getCounter() {
            return counter;
        }

        @Override
        protected Void doInBackground(Void... params) {
            while (!isCancelled() && counter < 25) {
                try {
                    AppLog.verbose(getModuleName(), "PairingCounterTask - Counter [" + counter + "] Instance [" + SessionModule.this + "]");
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    //falls through
                }
                counter++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            AppLog.debug("SessionModule", "Pairing failed [" + sessionId + "], Instance [" + this + "], Object [" + this + "]");
            Toast.makeText(context, R.string.Pairing_Failed, Toast.LENGTH_SHORT).show();
            counter = 0;
            stopPairingTimer();
            unpair();
            selectedInputChannel = null;
            inputChannelList.clear();
            if (redistSession == null) {
                primaryDevice = null;
                updateState(SessionState.PRIMARY_SPEAKER_SELECTION_STATE, false);
            } else {
                resetToWaiting();
            }
        }
    }

    /**
     * Pairs a device with the palette resource id its row showed.
     */
    private static class SpeakerColorItem {

        private final Device device;
        private final int colorResId;

        SpeakerColorItem(Device device, int colorResId) {
            this.device = device;
            this.colorResId = colorResId;
        }
    }

    /**
     * Wraps a serializable Device so the selection can be stored with putParcelableArrayList.
     */
    private static class PlayFiDeviceWrapper implements Parcelable {

        public static final Parcelable.Creator<PlayFiDeviceWrapper> CREATOR = new Parcelable.Creator<PlayFiDeviceWrapper>() {
            @Override
            public PlayFiDeviceWrapper createFromParcel(Parcel in) {
                Device device = (Device) in.readSerializable();
                return new PlayFiDeviceWrapper(device);
            }

            @Override
            public PlayFiDeviceWrapper[] newArray(int size) {
                return new PlayFiDeviceWrapper[size];
            }
        };

        final Device device;

        PlayFiDeviceWrapper(Device device) {
            this.device = device;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeSerializable(device);
        }
    }
}
