package com.solrovia.playfi.speaker;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import com.google.common.base.Preconditions;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.AppUtils;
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
import com.solrovia.playfi.speaker.module.ButtonConfig;
import com.solrovia.playfi.speaker.module.ModuleSource;
import com.solrovia.playfi.speaker.module.ServiceStyle;
import com.solrovia.playfi.speaker.modularlist.ListItemType;
import com.solrovia.playfi.speaker.modularlist.SpeakerItem;
import com.transitionseverywhere.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

class ZoneModule extends AbsModule implements ControllerListener2, ArtworkListener, EventListener {

    private enum ViewMode {
        SPEAKERS, ADD_REMOVE, SWITCH
    }

    /**
     * A critical listening zone shows a sub-header banner and lists no groups.
     */
    enum ZoneType {
        DEFAULT_ZONE,
        CRITICAL_LISTENING_ZONE
    }

    /**
     * A simple class for representing a device's display text.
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

        /**
         * True only when the info was built from a selected group.
         */
        boolean hasTitle() {
            return selectable;
        }

        String getLabel() {
            return label;
        }

        String getSecondaryLabel() {
            return secondaryLabel;
        }
    }

    private enum SearchState {
        SEARCHING_FOR_DEVICES, RECONNECT, WIFI_IS_OFF, CONNECT_TO_WIFI, START_SEARCHING
    }

    /**
     * These static collections are shared by every ZoneModule instance.
     */
    private final static Set<String> lowerCaseModelNames = new HashSet<>();
    private final static Map<SpeakerIconResolver.IconRule, Boolean> attemptingToPairBySpeaker = new HashMap<>();

    private final ArrayList<Device> connectedDevices;
    private final ArrayList<PlayFiGroup> connectedGroups;

    protected final PlayerManager playerController;
    protected final PlayFiController zoneController;
    private final Activity activity;

    private SpeakerIconResolver deviceTextFormatter;

    private final SpeakerEnums.ZoneLayout zone;

    private final ArrayList<ControllerEvent> listeners;

    private final int connectTimeoutMs;

    private View headerView;

    private Button actionButton;
    private EditText editText;

    // Dialogs.
    private AlertDialog criticalLimitDialog;
    private AlertDialog deviceInfoDialog;
    private AlertDialog primarySpeakerDialog;
    private AlertDialog closeDialog;

    private boolean editModeEnabled;
    private boolean footerShown;

    private Device pendingDevice;

    private SpeakerTintUtils.BackgroundStyle currentTintingOptions;

    private final Transition.TransitionListener transitionListener;

    /**
     * Resolve the header colour before backgroundColor is overwritten by the style, so a style
     * with no header colour falls back to the default background rather than to the style's
     * background.
     */
    private void setupConnectedHeader(ServiceStyle style, PlayerTypes.AudioContentSource audioContentSource) {
        String activeTitle = null;
        Preconditions.checkNotNull(audioContentSource, "audioContentSourceEnum is null");
        int backgroundColor = ContextCompat.getColor(context, com.polk.playfi.R.color.modular_header_background_color);
        int dividerColor = ContextCompat.getColor(context, com.polk.playfi.R.color.modular_divider_color);
        Drawable icon = ContextCompat.getDrawable(context, com.polk.playfi.R.drawable.modular_icon_speaker_custom_name);
        int headerColor;
        if (style != null) {
            if (style.getIconRes() != -1) {
                icon = ContextCompat.getDrawable(context, style.getIconRes());
            }
            // A resource id of -1 in the style means "not set" and keeps the default.
            headerColor = style.getHeaderColorRes() == -1 ? backgroundColor
                    : ContextCompat.getColor(context, style.getHeaderColorRes());
            backgroundColor = style.getBackgroundColorRes() != -1
                    ? ContextCompat.getColor(context, style.getBackgroundColorRes()) : backgroundColor;
            dividerColor = style.getDividerColorRes() != -1
                    ? ContextCompat.getColor(context, style.getDividerColorRes()) : dividerColor;
        } else {
            headerColor = backgroundColor;
        }
        // In switch-device mode, a selected group's icon takes precedence over the selected
        // device's icon. The icon is drawn dark on a light header and light on a dark one.
        if (moduleManager.getModuleMode(getModuleTag()) == ModuleMode.CONNECTED_OR_CONNECTING_SWITCH_DEVICE) {
            Device selectedDevice = moduleManager.getSelectedDevice(getModuleTag());
            if (moduleManager.getSelectedGroup(getModuleTag()) != null) {
                Drawable groupIcon = ContextCompat.getDrawable(context,
                        com.polk.playfi.R.drawable.modular_icon_speaker_group);
                int iconColorRes = moduleManager.isLightColor(headerColor)
                        ? com.polk.playfi.R.color.modular_header_icon_dark_color
                        : com.polk.playfi.R.color.modular_header_icon_light_color;
                icon = SpeakerTintUtils.tintDrawable(groupIcon, ContextCompat.getColor(context, iconColorRes));
            } else if (selectedDevice != null) {
                AtomicBoolean usedColor = new AtomicBoolean(false);
                int iconColorRes = moduleManager.isLightColor(headerColor)
                        ? com.polk.playfi.R.color.modular_header_icon_dark_color
                        : com.polk.playfi.R.color.modular_header_icon_light_color;
                icon = this.deviceTextFormatter.getDeviceIcon(selectedDevice, iconColorRes, usedColor, null, null,
                        null, null, getZone());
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
        // A title is set only for a selected group. For a single device or a zone, hasTitle() is
        // false and the active title is cleared to null.
        String title = deviceInfo.hasTitle() ? deviceInfo.getLabel() : activeTitle;
        serviceConfig.setActiveTitle(title, serviceConfig.getZoneId(zone));
        setHeader(headerColor, icon, false, deviceInfo.getSecondaryLabel(), headerButtons);
        // Sub-headers are cleared on both paths so that repeated calls never stack a second
        // critical listening banner.
        if (getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) {
            clearSubHeaders();
            View view = inflater.inflate(com.polk.playfi.R.layout.modular_sub_header_dark, getSubHeaderContainer(),
                    false);
            ((TextView) view.findViewById(com.polk.playfi.R.id.text))
                    .setText(com.polk.playfi.R.string.Critical_Listening_Mode);
            addSubHeader(view);
        } else {
            clearSubHeaders();
        }
        setHeaderBackground(backgroundColor, true);
        setDividerColor(dividerColor);
        AppLog.log(getModuleTag(), "About to set playback controls - audioContentSourceEnum: " + audioContentSource);
        // The playback buttons follow the source's button config, so NO_MEDIA gets whatever
        // controls its config defines.
        ButtonConfig buttonConfig = serviceConfig.getButtonConfig(audioContentSource, false);
        setPlaybackControls(buttonConfig.previousButton(), buttonConfig.playPauseButton(),
                buttonConfig.nextButton(), buttonConfig.shuffleButton(), buttonConfig.repeatButton(),
                buttonConfig.thumbsButton());
        refreshControls();
    }

    /**
     * The select-music header always uses the default colours and a fixed icon, whatever the
     * current service style is.
     */
    private void setupSelectMusicHeader() {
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
        serviceConfig.setActiveTitle(title, serviceConfig.getZoneId(zone));
        setHeader(backgroundColor,
                ContextCompat.getDrawable(context, com.polk.playfi.R.drawable.modular_icon_select_music_source), true,
                context.getString(com.polk.playfi.R.string.Select_Your_Music), headerButtons);
        if (getZoneType() == ZoneType.CRITICAL_LISTENING_ZONE) {
            clearSubHeaders();
            View view = inflater.inflate(com.polk.playfi.R.layout.modular_sub_header_dark, getSubHeaderContainer(),
                    false);
            ((TextView) view.findViewById(com.polk.playfi.R.id.text))
                    .setText(com.polk.playfi.R.string.Critical_Listening_Mode);
            addSubHeader(view);
        } else {
            clearSubHeaders();
        }
        setHeaderBackground(backgroundColor, false);
        setDividerColor(dividerColor);
    }

    /**
     * The current source is preferred over the previous one. If neither maps to a music service,
     * the result is a null style with NO_MEDIA. This also sets currentTintingOptions as a side
     * effect, to AUTOMATIC when there is no service.
     */
    private Pair<ServiceStyle, PlayerTypes.AudioContentSource> getCurrentOrPreviousMusicService() {
        PlayerTypes.AudioContentSource currentSource = playerController.getCurrentAudioSource(zone);
        AppUtils.MusicService currentService = AppUtils.getMusicService(currentSource);
        PlayerTypes.AudioContentSource previousSource = playerController.getPreviousAudioSource(zone);
        AppUtils.MusicService previousService = AppUtils.getMusicService(previousSource);
        Pair<ServiceStyle, PlayerTypes.AudioContentSource> pair;
        if (currentService != null) {
            ServiceStyle style = serviceConfig.getServiceStyle(currentService);
            pair = new Pair<>(style, currentSource);
            currentTintingOptions = style.getTintingOptions();
        } else if (previousService != null) {
            ServiceStyle style = serviceConfig.getServiceStyle(previousService);
            pair = new Pair<>(style, previousSource);
            currentTintingOptions = style.getTintingOptions();
        } else {
            pair = new Pair<>(null, PlayerTypes.AudioContentSource.NO_MEDIA);
            currentTintingOptions = SpeakerTintUtils.BackgroundStyle.AUTOMATIC;
        }
        AppLog.d(getModuleTag(),
                "getCurrentOrPreviousMusicService() - serviceEnum: " + currentService + ", previousServiceEnum: "
                + previousService + ", mCurrentTintingOptions: " + currentTintingOptions);
        return pair;
    }

    /**
     * For a group, both labels are the group name and the info is marked selectable. Otherwise the
     * labels come from the zone's primary device, or else from the selected device, and the info
     * is never selectable.
     */
    private DeviceInfo getDeviceInfo() {
        PlayFiGroup group = moduleManager.getSelectedGroup(getModuleTag());
        String label = "";
        String secondaryLabel = "";
        boolean selectable;
        if (group != null) {
            secondaryLabel = group.getName();
            label = group.getName();
            selectable = true;
        } else {
            List<Device> devices = zoneController.getDevices(zone, SortOrder.CONNECTED_TO_ZONE);
            // The primary device is used only when the device list is non-null and the zone is
            // active.
            if (devices != null && zoneController.isZoneActive(getZone())) {
                Device primaryDevice = zoneController.getPrimaryDevice(zone);
                if (primaryDevice != null) {
                    secondaryLabel = primaryDevice.getName();
                    label = primaryDevice.getName();
                    // Number of other speakers grouped with the primary one.
                    int otherCount = devices.size() - 1;
                    // For example, a primary device "Den" in a zone of 3 devices gives the
                    // secondary label "Den +2". A zone of one device shows no suffix.
                    if (otherCount >= 1) {
                        secondaryLabel = secondaryLabel + " +" + otherCount;
                    }
                }
            }
            Device selectedDevice = moduleManager.getSelectedDevice(getModuleTag());
            // Each label is filled from the selected device only if it is still empty, so the
            // primary device's name wins when it is present.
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
        button.setImageDrawable(SpeakerTintUtils.tintForBackground(context, color, drawable, getTintMode()));
        // Before Lollipop, replacing the drawable does not always redraw the button, so a redraw
        // is forced.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            button.invalidate();
        }
    }

    private void setHeaderButtonClickListener(ImageButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZoneModule.this.onHeaderButtonClick(view);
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

    /**
     * With the footer enabled, the select-music footer is shown only in edit mode with nothing
     * playing or paused. Every other case shows the playback footer, with the transition listener
     * attached first.
     */
    private void enterConnectedNoFooterMode() {
        moduleManager.setModuleSource(ModuleSource.CONNECTED_NO_FOOTER, getModuleTag());
        if (moduleManager.isFooterEnabled(getModuleTag())) {
            if (!editModeEnabled) {
                addTransitionListener(transitionListener);
                showPlaybackFooter();
            } else if (!playerController.isPlaying(zone) && !playerController.isPaused(zone)) {
                showSelectMusicFooter();
            } else {
                addTransitionListener(transitionListener);
                showPlaybackFooter();
            }
        } else {
            hideFooter();
        }
    }

    /**
     * This applies the same footer rules as enterConnectedNoFooterMode.
     */
    private void returnToConnectedNoFooterMode() {
        moduleManager.setModuleSource(ModuleSource.CONNECTED_NO_FOOTER, getModuleTag());
        if (moduleManager.isFooterEnabled(getModuleTag())) {
            if (!editModeEnabled) {
                addTransitionListener(transitionListener);
                showPlaybackFooter();
            } else if (!playerController.isPlaying(zone) && !playerController.isPaused(zone)) {
                showSelectMusicFooter();
            } else {
                addTransitionListener(transitionListener);
                showPlaybackFooter();
            }
        } else {
            hideFooter();
        }
    }

    /**
     * The list is rebuilt under its own lock so that buildSpeakerItems and buildVolumeItems never
     * iterate a half-filled list. Null entries are dropped, and a null result leaves the list
     * empty.
     */
    private void loadConnectedDevices(SortOrder filter) {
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

    /**
     * A critical listening zone never lists groups.
     */
    private void loadConnectedGroups() {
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

    /**
     * One row per non-null connected device, followed by a fixed "save as group" row. That row is
     * added even when there are no devices.
     */
    private List<SpeakerItem> buildSpeakerItems(ServiceStyle style) {
        List<SpeakerItem> items = new ArrayList<>();
        synchronized (connectedDevices) {
            int colorIndex = 0;
            for (Device device : connectedDevices) {
                if (device != null) {
                    AtomicBoolean usedColor = new AtomicBoolean(false);
                    AtomicBoolean statusAsSubtext = new AtomicBoolean(false);
                    AtomicBoolean unavailable = new AtomicBoolean(false);
                    AtomicBoolean errorState = new AtomicBoolean(false);
                    StringBuilder statusText = new StringBuilder();
                    // The colour index wraps around the palette. For example, with 4 colours,
                    // index 5 uses slot 1.
                    int colorSlot = colorIndex % SpeakerIconResolver.ICON_COLORS.size();
                    int iconColorRes = SpeakerIconResolver.ICON_COLORS.get(colorSlot).intValue();
                    SpeakerItem item;
                    // The primary speaker always gets a checked row, even when the zone is
                    // inactive. Other devices get a checked row only while they are in an active
                    // zone.
                    if (!isPrimarySpeaker(device)
                            && (!zoneController.isZoneActive(zone) || !zoneController.isDeviceInZone(device, zone))) {
                        // A device that is updating shows a progress row instead of a checkbox.
                        if (moduleManager.isDeviceUpdating(device)) {
                            item = new SpeakerItem(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_PROGRESS);
                            item.setIcon(deviceTextFormatter.getDeviceIcon(device, iconColorRes, usedColor,
                                    statusAsSubtext, statusText, unavailable, errorState, getZone()));
                            if (style != null) {
                                item.setCheckboxColor(ContextCompat.getColor(context, style.getCheckboxColorRes()));
                            }
                        } else {
                            item = new SpeakerItem(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_CHECKBOX);
                            item.setChecked(false);
                            item.setIcon(deviceTextFormatter.getDeviceIcon(device, iconColorRes, usedColor,
                                    statusAsSubtext, statusText, unavailable, errorState, getZone()));
                            if (style != null) {
                                item.setCheckboxColor(ContextCompat.getColor(context, style.getCheckboxColorRes()));
                            }
                        }
                    } else {
                        item = new SpeakerItem(ListItemType.LIST_ITEM_PLAYBACK_ICON_TEXT_SUBTEXT_CHECKBOX);
                        item.setChecked(true);
                        item.setAccentColor(ContextCompat.getColor(context, iconColorRes));
                        if (style != null) {
                            item.setCheckboxColor(ContextCompat.getColor(context, style.getCheckboxColorRes()));
                        }
                        if (needsLineOutConnection(device)) {
                            item.setSubtext(AppUtils.colorText(ContextCompat.getColor(context, android.R.color.black),
                                    new CharSequence[]{context.getString(com.polk.playfi.R.string.Connect_line_out)}));
                        }
                        // This runs after the line-out subtext, so the primary speaker always
                        // shows "Primary Speaker" and can never be unchecked.
                        if (isPrimarySpeaker(device)) {
                            item.setGreyedOut(true);
                            item.setCheckable(false);
                            item.setSubtext(context.getString(com.polk.playfi.R.string.Primary_Speaker));
                            item.setAccentColor(ContextCompat.getColor(context,
                                    com.polk.playfi.R.color.modular_disabled_checkbox));
                            item.setCheckboxColor(ContextCompat.getColor(context,
                                    com.polk.playfi.R.color.modular_disabled_checkbox));
                        }
                        // Every checked row consumes exactly one colour slot. getDeviceIcon is not
                        // called on this path, so usedColor stays false and adds no second step.
                        colorIndex++;
                    }
                    String name = device.getName();
                    item.setData(device);
                    item.setClickable(true);
                    // An unchecked row advances the colour only when the resolver actually used a
                    // palette colour. Grey or status icons leave the next colour unchanged.
                    if (usedColor.get()) {
                        colorIndex++;
                    }
                    // Greying here overrides any style checkbox colour set above. Red subtext
                    // marks an error, and black marks plain unavailability.
                    if (unavailable.get()) {
                        int subtextColor = errorState.get()
                                ? ContextCompat.getColor(context, android.R.color.holo_red_dark)
                                : ContextCompat.getColor(context, android.R.color.black);
                        item.setGreyedOut(true);
                        item.setSubtextColor(subtextColor);
                        item.setCheckboxColor(ContextCompat.getColor(context,
                                com.polk.playfi.R.color.modular_disabled_checkbox));
                    }
                    // Status goes either into the subtext or after the name, never both. For
                    // example, name "Den" with status "X" gives "Den (X)". An empty status leaves
                    // the name as it is.
                    if (statusAsSubtext.get()) {
                        item.setSubtext(statusText.toString());
                    } else {
                        name = statusText.length() > 0 ? name + " (" + statusText + ")" : name;
                    }
                    item.setText(name);
                    items.add(item);
                }
            }
        }
        SpeakerItem saveGroupItem = new SpeakerItem(ListItemType.LIST_ITEM_ICON_TEXT);
        saveGroupItem.setIcon(ContextCompat.getDrawable(context, com.polk.playfi.R.drawable.modular_icon_speaker_group));
        saveGroupItem.setText(context.getString(com.polk.playfi.R.string.Save_as_Group_Question));
        // This string in the item data identifies the save-as-group row, because every other row
        // carries a Device.
        saveGroupItem.setData("com.solrovia.playfi.speaker.ZoneModule.save_as_group_item");
        items.add(saveGroupItem);
        return items;
    }

    /**
     * One row per non-null device, chosen by volume type. STEP and NONE get a "not supported"
     * message. ABSOLUTE gets a slider unless line out is needed. Any other type gets no row.
     */
    private List<SpeakerItem> buildVolumeItems(ServiceStyle style) {
        List<SpeakerItem> items = new ArrayList<>();
        synchronized (connectedDevices) {
            int volumeColor = style != null ? ContextCompat.getColor(context, style.getVolumeColorRes()) : -666;
            for (Device device : connectedDevices) {
                if (device != null) {
                    Device.VolumeType volumeType = device.getVolumeType();
                    switch (volumeType) {
                        case STEP:
                        case NONE:
                            {
                                SpeakerItem item = new SpeakerItem(ListItemType.LIST_ITEM_TEXT_SUBTEXT_CONTEXT_MENU);
                                item.setText(device.getName());
                                item.setSubtext(AppUtils.colorText(ContextCompat.getColor(context,
                                        com.polk.playfi.R.color.modular_list_item_secondary_inuse_text_color),
                                        new CharSequence[]{context.getString(com.polk.playfi.R.string.Volume_Not_Supported_Message)}));
                                item.setContextMenu(com.polk.playfi.R.menu.module_zone_control_menu);
                                item.setData(device);
                                items.add(item);
                                continue;
                            }
                        case ABSOLUTE:
                            {
                                // A device that needs a line-out connection shows the hint instead
                                // of a slider, even though it supports absolute volume.
                                if (needsLineOutConnection(device)) {
                                    SpeakerItem item = new SpeakerItem(ListItemType.LIST_ITEM_TEXT_SUBTEXT_CONTEXT_MENU);
                                    item.setText(device.getName());
                                    item.setSubtext(AppUtils.colorText(ContextCompat.getColor(context, android.R.color.black),
                                            new CharSequence[]{context.getString(com.polk.playfi.R.string.Connect_line_out)}));
                                    item.setContextMenu(com.polk.playfi.R.menu.module_zone_control_menu);
                                    item.setData(device);
                                    items.add(item);
                                    continue;
                                }
                                // The slider is filled from the controller's current and maximum
                                // volume for the device.
                                SpeakerItem item = new SpeakerItem(ListItemType.LIST_ITEM_TEXT_VOLUME_CONTEXT_MENU);
                                item.setText(device.getName());
                                item.setVolume(zoneController.getVolume(device));
                                item.setMaxVolume(zoneController.getMaxVolume(device));
                                item.setVolumeVisible(true);
                                item.setVolumeColor(volumeColor);
                                item.setContextMenu(com.polk.playfi.R.menu.module_zone_control_menu);
                                item.setData(device);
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

    /**
     * Only the info action on a Device row is handled. Anything else returns false so the caller
     * can deal with it.
     */
    @Override
    protected boolean onContextMenuItemClick(PopupMenu menu, MenuItem item, SpeakerItem speakerItem, int position) {
        boolean handled = false;
        Object data = speakerItem.getData();
        if (data instanceof Device) {
            Device device = (Device) data;
            switch (item.getItemId()) {
                case com.polk.playfi.R.id.action_info:
                    AppLog.d(getModuleTag(), "R.id.action_info - clicked for " + device.getName());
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
     * dialog is kept in primarySpeakerDialog.
     */
    private void showDeviceInfoDialog(Device device) {
        this.pendingDevice = device;
        int signalStrength = zoneController.getSignalStrength(device);
        AppLog.d(getModuleTag(), "showDeviceInfoDialog " + device.getName() + ", signalStrength: " + signalStrength);
        int iconRes = SpeakerTintUtils.getSignalStrengthIcon(signalStrength);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(iconRes);
        builder.setTitle(device.getName());
        String identifier = (String) device.getIdentifiers().get(0);
        String id = identifier != null ? identifier.substring(6) : "";
        builder.setMessage(activity.getString(com.polk.playfi.R.string.IP_Address) + ": "
                + zoneController.getIpAddress(device) + "\n"
                + activity.getString(com.polk.playfi.R.string.ID) + ": " + id + "\n"
                + zoneController.getDeviceDetails(device));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, null);
        primarySpeakerDialog = builder.create();
        primarySpeakerDialog.show();
    }

    /**
     * Any earlier instance of this dialog is dismissed first, so only one is ever showing.
     */
    private void showAddRemoveDisabledDialog() {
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
}
