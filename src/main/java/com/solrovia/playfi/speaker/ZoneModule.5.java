package com.solrovia.playfi.speaker;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.SortOrder;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiGroup;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.ArtworkListener;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.speaker.ExpandCollapseState.AbsMusicService;
import com.solrovia.playfi.speaker.ExpandCollapseState.ModuleSource;
import com.polk.playfi.R;
import com.transitionseverywhere.Transition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Module for one zone layout. Each set*Mode method records its mode in ExpandCollapseState under
 * getModuleName(), then rebuilds the header, footer, speaker option and list for that mode.
 */
class ZoneModule extends AbsModule implements ControllerListener2, ArtworkListener, EventListener {

    private enum ViewMode {
        SPEAKERS,
        ADD_REMOVE,
        SWITCH,
    }

    enum ZoneType {
        DEFAULT_ZONE, CRITICAL_LISTENING_ZONE
    }

    // Final data structures
    protected final PlayFiController zoneController;
    protected final PlayerManager playerController;
    private final Activity activity;
    private com.solrovia.playfi.speaker.SpeakerTintUtils.BackgroundStyle currentViewMode;

    private final int connectTimeoutMs;
    private final SpeakerEnums.ZoneLayout zone;
    private final ArrayList<ControllerEvent> listeners;
    private final Transition.TransitionListener transitionListener;

    private SpeakerIconResolver deviceTextFormatter;

    private boolean mbAnimationIsRunning;

    private boolean editModeEnabled;

    // Private data structures
    private AlertDialog primarySpeakerDialog;
    private AlertDialog closeDialog;
    private Button doneButton;
    private EditText searchText;
    private View buttonHolder;
    private ArrayList<Device> pendingDevices;
    private PlayFiGroup pendingGroup;
    private View headerView;

    private enum SearchState {
        SEARCHING_FOR_DEVICES,
        RECONNECT,
        WIFI_IS_OFF,
        CONNECT_TO_WIFI,
        START_SEARCHING;
    }

    private void setLaunchGroupEditMode() {
        AppLog.log(getModuleName(), "setLaunchSpeakerOrGroupMode()");

        // cleanUp() runs only when arriving from a different mode. Re-entering the same mode keeps
        // the existing state.
        if (ExpandCollapseState.getModuleMode(getModuleName()) != ModuleMode.LAUNCH_A_SPEAKER_OR_GROUP) {
            cleanUp();
        }

        ExpandCollapseState.setModuleMode(ModuleMode.LAUNCH_A_SPEAKER_OR_GROUP, getModuleName());

        setBlockersVisible(false);
        resetLaunchState();

        int color = ContextCompat.getColor(context, R.color.modular_header_background_color);
        int dividerColor = ContextCompat.getColor(context, R.color.modular_divider_color);
        Drawable desiredIcon = ContextCompat.getDrawable(context, R.drawable.modular_icon_launch_speaker_or_group);

        ArrayList<View> buttonList = new ArrayList<View>();

        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflated with no parent, so the layout's root params are not applied until the button is
        // placed in the header.
        ImageButton criticalListeningButton = (ImageButton) inflater.inflate(R.layout.modular_header_layout_critical_listening_button, null, false);
        // Long press shows the mode name as a toast. Returning true consumes the event, so no
        // click follows the long press.
        criticalListeningButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(activity.getApplicationContext(), R.string.Critical_Listening_Mode, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        setCriticalListeningIcon(criticalListeningButton);
        bindButtonClick(criticalListeningButton);
        buttonList.add(criticalListeningButton);

        ImageButton closeButton = (ImageButton)inflater.inflate(R.layout.modular_header_layout_close_button, null, false);
        bindButtonClick(closeButton);
        tintButton(color, closeButton);

        buttonList.add(closeButton);

        DeviceInfo headerLabels = buildHeaderLabels();
        String zoneName = (headerLabels.hasTitle() ? headerLabels.getLabel() : null);
        // When the header labels are not selectable, null is passed as the zone name.
        SpeakerList.setZoneName(zoneName, SpeakerList.getZoneName(zone));

        setNowPlayingContent(color, desiredIcon, true, context.getString(R.string.Connect), buttonList);

        // Both branches clear existing header views first. Only a critical listening zone then
        // adds its sub-header and description.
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

        showFooterView(true);
        setExpandCollapseVisibility(true);
        // Tint 0 when expanded, 1 when collapsed.
        if (ExpandCollapseState.isExpanded(getModuleName())) {
            setSpeakerOptionTint(0);
        }
        else {
            setSpeakerOptionTint(1);
        }
        setMusicServiceSelectionVisible(false);
        setNowPlayingExpanded(false);
        onSpeakerOptionSelected(OptionState.HIDDEN);
        applyViewMode(View.GONE, ViewMode.SPEAKERS, false, false, null, -1);

        // Devices and groups are loaded before the list items are built from them.
        loadDevices(SortOrder.ALPHABETICAL);
        loadGroups();
        setListItems(buildListItems(false));
    }

    /**
     * Select-music screen for a connected or connecting zone, listing devices in their zone
     * connection order with volume items.
     */
    private void setConnectedSelectMusicMode() {
        AppLog.log(getModuleName(), "setConnectedOrConnectingSelectMusicMode()");

        if (ExpandCollapseState.getModuleMode(getModuleName()) != ModuleMode.CONNECTED_OR_CONNECTING_SELECT_MUSIC) {
            cleanUp();
        }

        ExpandCollapseState.setModuleMode(ModuleMode.CONNECTED_OR_CONNECTING_SELECT_MUSIC, getModuleName());

        setBlockersVisible(false);

        ModuleSource source = ExpandCollapseState.getSource(getModuleName());

        // A NONE source is treated as CONNECTING and written back. Later updateFooter calls then
        // see CONNECTING and leave the footer hidden, rather than taking the NONE branch into the
        // base class.
        if (source == ModuleSource.NONE) {
            source = ModuleSource.CONNECTING;
            ExpandCollapseState.setSource(ModuleSource.CONNECTING, getModuleName());
        }

        Pair<AbsMusicService, PlayerTypes.MusicService> musicServicePair = resolveCurrentMusicService();

        populateSelectMusicHeader();
        setMusicServiceSelectionVisible(false);
        setNowPlayingExpanded(true);

        updateMusicServiceSelectionView2();

        // The header reads "Connected" for any source other than CONNECTING. Passing true ignores
        // service colors, so select-music always uses the default header background.
        showConnectionHeaderWithIcon(source != ModuleSource.CONNECTING, true, musicServicePair.first);
        loadDevices(SortOrder.CONNECTED_TO_ZONE);
        setListItems(buildVolumeItems(musicServicePair.first));

        // While connecting, or connected without a footer, the footer and expand/collapse are
        // hidden and the speaker option shows SELECT_MUSIC. Only CONNECTED_FOOTER reaches the else
        // branch.
        if(source == ModuleSource.CONNECTING || source == ModuleSource.CONNECTED_NO_FOOTER) {
            showFooterView(false);
            setExpandCollapseVisibility(false);

            onSpeakerOptionSelected(OptionState.SELECT_MUSIC);
            applyViewMode(View.GONE, ViewMode.SPEAKERS, false, false, null, -1);

            setSpeakerOptionColor(0);
            setSpeakerOptionTint(1);
        }

        // Connected with footer
        else {
            int color = ContextCompat.getColor(context, R.color.modular_header_background_color);

            showFooterView(true);
            setExpandCollapseVisibility(true);

            onSpeakerOptionSelected(OptionState.HIDDEN);
            applyViewMode(View.VISIBLE, ViewMode.SPEAKERS, false, false, activity.getString(R.string.Speakers), color);

            setSpeakerOptionTint(0);
        }
    }

    /**
     * Unlike select-music mode, this restores the pending service state and album art, adds the
     * resume header, and lets the service color tint the speaker bar.
     */
    private void setConnectedSwitchDeviceMode() {
        AppLog.log(getModuleName(), "setConnectedOrConnectingSwitchDeviceMode()");

        if (ExpandCollapseState.getModuleMode(getModuleName()) != ModuleMode.CONNECTED_OR_CONNECTING_SWITCH_DEVICE) {
            cleanUp();
        }

        ExpandCollapseState.setModuleMode(ModuleMode.CONNECTED_OR_CONNECTING_SWITCH_DEVICE, getModuleName());

        setBlockersVisible(false);

        ModuleSource source = ExpandCollapseState.getSource(getModuleName());

        if (source == ModuleSource.NONE) {
            source = ModuleSource.CONNECTING;
            ExpandCollapseState.setSource(ModuleSource.CONNECTING, getModuleName());
        }

        Pair<AbsMusicService, PlayerTypes.MusicService> musicServicePair = resolveCurrentMusicService();

        setPendingState(musicServicePair.first, musicServicePair.second);
        updateAlbumArt();

        setMusicServiceSelectionVisible(false);
        setNowPlayingExpanded(false);

        showPlaybackResumeHeader(musicServicePair.first);
        showConnectionHeader(source != ModuleSource.CONNECTING, musicServicePair.first);
        loadDevices(SortOrder.CONNECTED_TO_ZONE);
        setListItems(buildVolumeItems(musicServicePair.first));

        if(source == ModuleSource.CONNECTING || source == ModuleSource.CONNECTED_NO_FOOTER) {
            showFooterView(false);
            setExpandCollapseVisibility(false);

            onSpeakerOptionSelected(OptionState.SELECT_MUSIC);
            applyViewMode(View.GONE, ViewMode.SPEAKERS, false, false, null, -1);

            setSpeakerOptionColor(0);
            setSpeakerOptionTint(1);
        }

        // Connected with footer
        else {
            // A null service or a color id of -1 falls back to the default header background
            // color.
            int color = musicServicePair.first != null && musicServicePair.first.getColorId() != -1 ? ContextCompat.getColor(context, musicServicePair.first.getColorId())
                    : ContextCompat.getColor(context, R.color.modular_header_background_color);

            showFooterView(true);
            setExpandCollapseVisibility(true);

            onSpeakerOptionSelected(OptionState.HIDDEN);
            applyViewMode(View.VISIBLE, ViewMode.SPEAKERS, false, false, activity.getString(R.string.Speakers), color);

            setSpeakerOptionTint(0);
        }
    }

    /**
     * Adds a header with the service icon and the "playback will resume shortly" text. It adds
     * without removing, so it stacks on whatever headers already exist.
     */
    private void showPlaybackResumeHeader(AbsMusicService service) {
        final Drawable speaker = ContextCompat.getDrawable(context, R.drawable.modular_icon_speaker_custom_name);
        final Drawable serviceIcon;

        if(service != null) {
            // The speaker drawable is the fallback icon when there is no service or its icon id is
            // -1.
            serviceIcon = service.getIconId() != -1 ? ContextCompat.getDrawable(context, service.getIconResId()) : speaker;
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
    protected void updateFooter(boolean enabled) {
        ModuleMode mode = ExpandCollapseState.getModuleMode(getModuleName());
        ModuleSource source = ExpandCollapseState.getSource(getModuleName());

        // Outside the two connected-or-connecting modes, the base class handles the footer. Inside
        // them, CONNECTED_NO_FOOTER is upgraded once, and CONNECTED_FOOTER or NONE defer to the
        // base class. CONNECTING matches no branch, so the footer stays hidden while a connection
        // is in progress.
        if (mode != ModuleMode.CONNECTED_OR_CONNECTING_SELECT_MUSIC && mode != ModuleMode.CONNECTED_OR_CONNECTING_SWITCH_DEVICE) {
            super.updateFooter(enabled);
        }
        // A connected module without footer now gets its footer and speaker header
        else if (source == ModuleSource.CONNECTED_NO_FOOTER) {
            // The source is switched before the views are rebuilt, so a repeat call takes the
            // CONNECTED_FOOTER branch and goes to the base class instead of rebuilding again.
            ExpandCollapseState.setSource(ModuleSource.CONNECTED_FOOTER, getModuleName());

            showFooterView(true);
            setExpandCollapseVisibility(true);
            setSpeakerOptionTint(0);

            // Speaker option color 8 is applied only when the speaker option is not currently
            // shown.
            if (!ExpandCollapseState.isSpeakerOptionShown()) {
                setSpeakerOptionColor(8);
            }

            Pair<AbsMusicService, PlayerTypes.MusicService> musicServicePair = resolveCurrentMusicService();

            int color = musicServicePair.first != null && musicServicePair.first.getColorId() != -1 ? ContextCompat.getColor(context, musicServicePair.first.getColorId())
                    : ContextCompat.getColor(context, R.color.modular_header_background_color);

            onSpeakerOptionSelected(OptionState.HIDDEN);
            applyViewMode(View.VISIBLE, ViewMode.SPEAKERS, false, false, activity.getString(R.string.Speakers), color);
        }
        else if (source == ModuleSource.CONNECTED_FOOTER || source == ModuleSource.NONE) {
            super.updateFooter(enabled);
        }
    }

    @Override
    protected com.solrovia.playfi.speaker.SpeakerTintUtils.BackgroundStyle getBackgroundStyle() {
        return currentViewMode;
    }

    private void showConnectionHeader(boolean isConnectionComplete, AbsMusicService service) {
        showConnectionHeaderWithIcon(isConnectionComplete, false, service);
    }

    private void showConnectionHeaderWithIcon(boolean isConnectionComplete, boolean bIgnoreMusicServiceColors, AbsMusicService service) {
        int color = ContextCompat.getColor(context, R.color.modular_header_background_color);
        // Header color starts as the module background. It becomes the service's background color
        // only if service colors are not ignored, the service is non-null and its background color
        // id is not -1.
        if(!bIgnoreMusicServiceColors) {
            color = service != null ? (service.getBackgroundColorId() != -1 ? ContextCompat.getColor(context, service.getBackgroundColorId()) : color) : color;
        }

        final String header = buildHeaderLabels().getLabel();
        int stringToDisplay = isConnectionComplete ? R.string.Connected_to_Device_Name : R.string.Connecting_to_Device_Name;

        // An empty or null label falls back to the generic "Speaker" string. It then fills the
        // Connecting/Connected format string.
        String finalHeader = TextUtils.isEmpty(header) ? context.getString(R.string.Speaker) : header;

        boolean bHideIcon = true;

        Device controllerDevice = ExpandCollapseState.getController(getModuleName());
        PlayFiGroup button = ExpandCollapseState.getGroup(getModuleName());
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

                // The icon tint resource is chosen by whether the header color is dark, so the
                // icon contrasts with the background.
                if(ExpandCollapseState.isDarkColor(color)) {
                    tintColorId = R.color.modular_header_icon_dark_color;
                }
                else {
                    tintColorId = R.color.modular_header_icon_light_color;
                }

                desiredIcon = deviceTextFormatter.getDeviceIcon(controllerDevice, tintColorId, bUpdated, null, null, null, null, prepareListHeightAnimation());
            }
            bHideIcon = false;
        }

        setSelectMusicContent(color, String.format(context.getString(stringToDisplay), finalHeader), desiredIcon, bHideIcon);
    }

    /**
     * Add/remove speakers screen. It needs at least two zone devices and something playing,
     * prepared or paused, and otherwise falls back to select music.
     */
    private void setConnectedEditMode() {
        AppLog.log(getModuleName(), "setConnectedEditMode()");
        List<Device> groupedDevices = zoneController.getDevices(zone, SortOrder.ALPHABETICAL);

        // At least two devices must be in the zone. On null or a single device the toast is shown
        // and the method returns before cleanUp(), so the module mode and source are left as they
        // were.
        if (groupedDevices == null || groupedDevices.size() <= 1) {
            Toast.makeText(activity.getApplicationContext(), R.string.Add_Remove_No_Speakers, Toast.LENGTH_SHORT).show();
            return;
        }

        if (ExpandCollapseState.getModuleMode(getModuleName()) != ModuleMode.CONNECTED_SPEAKER_EDIT) {
            cleanUp();
        }

        ExpandCollapseState.setModuleMode(ModuleMode.CONNECTED_SPEAKER_EDIT, getModuleName());
        ExpandCollapseState.setSource(ModuleSource.NONE, getModuleName());

        setBlockersVisible(true);

        Pair<AbsMusicService, PlayerTypes.MusicService> musicServicePair = resolveCurrentMusicService();

        // Edit mode continues only while the player is active or prepared, or a current track
        // exists and no source is playing. Otherwise it falls back to select-music mode.
        if (playerController.isActive(zone) || playerController.isPrepared(zone)) {
            setPendingState(musicServicePair.first, musicServicePair.second);
            updateAlbumArt();
        }
        else if (hasCurrentTrack() && !isAnySourcePlaying()) {
            setPendingState(musicServicePair.first, musicServicePair.second);
            updateAlbumArt();
        }
        else {
            // The source is set to CONNECTED_FOOTER before the fallback, so
            // setConnectedSelectMusicMode takes its footer branch instead of turning NONE into
            // CONNECTING. The mode was already changed above, so the fallback runs cleanUp()
            // again.
            ExpandCollapseState.setSource(ModuleSource.CONNECTED_FOOTER, getModuleName());
            setConnectedSelectMusicMode();
            return;
        }

        showFooterView(true);
        setExpandCollapseVisibility(true);
        if (ExpandCollapseState.isExpanded(getModuleName())) {
            setSpeakerOptionTint(0);
        }
        else {
            setSpeakerOptionTint(1);
        }
        setMusicServiceSelectionVisible(true);
        setNowPlayingExpanded(false);
        updateMusicServiceSelectionView2();
        onSpeakerOptionSelected(OptionState.HIDDEN);

        int color = musicServicePair.first != null && musicServicePair.first.getColorId() != -1 ? ContextCompat.getColor(context, musicServicePair.first.getColorId())
                : ContextCompat.getColor(context, R.color.modular_header_background_color);

        applyViewMode(View.VISIBLE, ViewMode.ADD_REMOVE, true, true, activity.getString(R.string.Add_Remove_Speakers), color);

        loadDevices(SortOrder.ALPHABETICAL);
        setListItems(buildDeviceItems(musicServicePair.first));
    }

    /**
     * Speaker control screen. It has the same playback precondition as edit mode, but no
     * device-count guard and no blockers.
     */
    private void setConnectedControlMode() {
        AppLog.log(getModuleName(), "setConnectedControlMode()");
        if (ExpandCollapseState.getModuleMode(getModuleName()) != ModuleMode.CONNECTED_SPEAKER_CONTROL) {
            cleanUp();
        }

        ExpandCollapseState.setModuleMode(ModuleMode.CONNECTED_SPEAKER_CONTROL, getModuleName());
        ExpandCollapseState.setSource(ModuleSource.NONE, getModuleName());

        setBlockersVisible(false);

        Pair<AbsMusicService, PlayerTypes.MusicService> musicServicePair = resolveCurrentMusicService();

        if (playerController.isActive(zone) || playerController.isPrepared(zone)) {
            // Enables music service selection only if it is hidden. It is enabled again
            // unconditionally further down.
            if (!isMusicServiceSelectionVisible()) {
                setMusicServiceSelectionVisible(true);
                setNowPlayingExpanded(false);
            }

            setPendingState(musicServicePair.first, musicServicePair.second);
            updateAlbumArt();
        }
        else {
            if (hasCurrentTrack() && !isAnySourcePlaying()) {
                setPendingState(musicServicePair.first, musicServicePair.second);
                updateAlbumArt();
            }
            else {
                ExpandCollapseState.setSource(ModuleSource.CONNECTED_FOOTER, getModuleName());
                setConnectedSelectMusicMode();
                return;
            }
        }

        showFooterView(true);
        setExpandCollapseVisibility(true);

        if (ExpandCollapseState.isExpanded(getModuleName())) {
            setSpeakerOptionTint(0);
        }
        else {
            setSpeakerOptionTint(1);
        }

        setMusicServiceSelectionVisible(true);
        setNowPlayingExpanded(false);
        updateMusicServiceSelectionView2();
        onSpeakerOptionSelected(OptionState.HIDDEN);

        int color = musicServicePair.first != null && musicServicePair.first.getColorId() != -1 ? ContextCompat.getColor(context, musicServicePair.first.getColorId())
                : ContextCompat.getColor(context, R.color.modular_header_background_color);

        applyViewMode(View.VISIBLE, ViewMode.SPEAKERS, true, true, activity.getString(R.string.Speakers), color);

        loadDevices(SortOrder.CONNECTED_TO_ZONE);
        setListItems(buildVolumeItems(musicServicePair.first));
    }

    /**
     * Switch-speakers screen listing devices and groups. It has the same playback precondition and
     * fallback as edit mode.
     */
    private void setSwitchDeviceMode() {
        List<Device> groupedDevices = zoneController.getDevices(zone, SortOrder.ALPHABETICAL);

        // Same two-device guard as edit mode: with null or one device nothing changes except the
        // toast.
        if (groupedDevices == null || groupedDevices.size() <= 1) {
            Toast.makeText(activity.getApplicationContext(), R.string.Switch_Not_Available, Toast.LENGTH_SHORT).show();
            return;
        }

        if (ExpandCollapseState.getModuleMode(getModuleName()) != ModuleMode.SWITCH_DEVICE) {
            cleanUp();
        }

        ExpandCollapseState.setModuleMode(ModuleMode.SWITCH_DEVICE, getModuleName());
        ExpandCollapseState.setSource(ModuleSource.NONE, getModuleName());

        setBlockersVisible(true);

        Pair<AbsMusicService, PlayerTypes.MusicService> musicServicePair = resolveCurrentMusicService();

        if (playerController.isActive(zone) || playerController.isPrepared(zone)) {
            setPendingState(musicServicePair.first, musicServicePair.second);
            updateAlbumArt();
        }
        else if (hasCurrentTrack() && !isAnySourcePlaying()) {
            setPendingState(musicServicePair.first, musicServicePair.second);
            updateAlbumArt();
        }
        else {
            ExpandCollapseState.setSource(ModuleSource.CONNECTED_FOOTER, getModuleName());
            setConnectedSelectMusicMode();
            return;
        }

        showFooterView(true);
        setExpandCollapseVisibility(true);
        if (ExpandCollapseState.isExpanded(getModuleName())) {
            setSpeakerOptionTint(0);
        }
        else {
            setSpeakerOptionTint(1);
        }
        setMusicServiceSelectionVisible(true);
        setNowPlayingExpanded(false);
        updateMusicServiceSelectionView2();
        onSpeakerOptionSelected(OptionState.HIDDEN);

        int color = musicServicePair.first != null && musicServicePair.first.getColorId() != -1 ? ContextCompat.getColor(context, musicServicePair.first.getColorId())
                : ContextCompat.getColor(context, R.color.modular_header_background_color);

        applyViewMode(View.VISIBLE, ViewMode.SWITCH, true, true, activity.getString(R.string.Switch_Speakers), color);

        loadDevices(SortOrder.ALPHABETICAL);
        loadGroups();
        setListItems(buildListItems(true));
    }

    /**
     * Immutable label pair for the header. hasTitle() reports the selectable flag.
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
}
