package com.solrovia.playfi.speaker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.DeviceInfo2;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * This class contains all of the logic needed to resolve the drawable icon that should be used to represent a {@link PlayFiDevice} in any UI.
 * These icons represent some combination of the Speaker name and the availability state of a PlayFi Speaker.
 * The {@link Context} that is provided to the constructor should be compatible with {@link ContextCompat} and {@link SpeakerTintUtils}
 * functions.
 */
public class SpeakerIconResolver{

    public enum IconRule{
        LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE,
        LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE,
        LIST_ITEM_MCU_UPDATE_RULE,
        LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE,
        LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE,
        LIST_ITEM_SPOTIFY_RULE,
        LIST_ITEM_BLUETOOTH_RULE,
        LIST_ITEM_PAIRED_RULE,
        LIST_ITEM_LINKED_RULE,
        LIST_ITEM_LINE_IN_RULE,
        LIST_ITEM_EXTERNAL_SOURCE_RULE,
        LIST_ITEM_NAME_BASED_RULE,
        LIST_ITEM_STEREO_RULE,
        LIST_ITEM_STEREO_MISSING_SPEAKER_RULE,
        LIST_ITEM_DEFAULT_RULE,
        LIST_ITEM_REAR_CHANNEL_RULE,
        LIST_ITEM_IN_UPDATE_RULE,
        LIST_ITEM_TV_MULTIROOM_RULE
    }

    /**
     * Six tint colors, indexed 0 to 5 in this order, exposed through iconColors.
     */
    private final static List<Integer> iconColorIds = new ArrayList<>();
    private final static Map<IconRule, Boolean> allRulesMutable = new HashMap<>();
    private final static Map<IconRule, Boolean> defaultRulesMutable = new HashMap<>();

    static{
        iconColorIds.add(R.color.modular_icon_color_0);
        iconColorIds.add(R.color.modular_icon_color_1);
        iconColorIds.add(R.color.modular_icon_color_2);
        iconColorIds.add(R.color.modular_icon_color_3);
        iconColorIds.add(R.color.modular_icon_color_4);
        iconColorIds.add(R.color.modular_icon_color_5);

        // Create the map of all icon rules.
        for(IconRule curRule : IconRule.values()){
            // allRules turns every rule on. defaultRules starts with every rule off, and only the
            // name, stereo, stereo missing and default rules are turned on below. This is the
            // reduced set used for devices in the given zone layout.
            allRulesMutable.put(curRule, true);
            defaultRulesMutable.put(curRule, false);
        }

        // Set the default rules to the default use cases.
        defaultRulesMutable.put(IconRule.LIST_ITEM_NAME_BASED_RULE, true);
        defaultRulesMutable.put(IconRule.LIST_ITEM_STEREO_RULE, true);
        defaultRulesMutable.put(IconRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, true);
        defaultRulesMutable.put(IconRule.LIST_ITEM_DEFAULT_RULE, true);
    }

    /**
     * Read-only views over the maps filled in the static block above. The class can still change
     * them through the private fields, and the views would reflect that.
     */
    public final static List<Integer> iconColors = Collections.unmodifiableList(iconColorIds);
    public final static Map<IconRule, Boolean> allRules = Collections.unmodifiableMap(allRulesMutable);
    public final static Map<IconRule, Boolean> defaultRules = Collections.unmodifiableMap(defaultRulesMutable);

    private final String bathroomName;
    private final String bedroomName;
    private final String kitchenName;
    private final String livingRoomName;
    private final String masterBedroomName;
    private final String officeName;

    private final PlayFiController controller;
    private final Context context;
    private final ApplicationSingleton speakerHelper;

    /**
     *
     * @param context   The context of the application.
     */
    public SpeakerIconResolver(Context context){
        Resources resources = context.getResources();
        bathroomName = resources.getString(R.string.Bathroom);
        bedroomName = resources.getString(R.string.Bedroom);
        kitchenName = resources.getString(R.string.Kitchen);
        livingRoomName = resources.getString(R.string.Living_Room);
        masterBedroomName = resources.getString(R.string.Master_Bedroom);
        officeName = resources.getString(R.string.Office);
        controller = PlayFiController.getInstance();
        this.context = context;
        speakerHelper = ApplicationSingleton.getInstance();
    }

    /**
     * Works through the sources in a fixed priority: the mini jack block, MCU and optional Caprica
     * updates, mandatory or pending updates, the device usage state, then the default icon. Each
     * later stage runs only while no icon has been chosen, which -1 marks. The out parameters are
     * set only when non-null, and messageText is appended to, not replaced.
     */
    private int resolveStatusIcon(Device device, DeviceInfo2 deviceInfo, AtomicBoolean tintIcon, AtomicBoolean message, StringBuilder messageText, AtomicBoolean blocking, AtomicBoolean critical, Map<IconRule, Boolean> rules){
        Resources resources = this.context.getResources();
        int updateRequiredIcon = -1;
        String updateRequiredMessageText = "";
        boolean updateRequiredMessage = false;
        boolean updateRequiredBlocking = false;
        boolean updateRequiredCritical = false;

        // Speaker in use through its mini jack input.
        if(rules.get(IconRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE) && ApplicationSingleton.isSpeakerDevice(device)){
            updateRequiredMessageText = resources.getString(R.string.Unplug_mini_jack_to_use);
            updateRequiredIcon = R.drawable.modular_icon_speaker_in_use_blocking;
            updateRequiredMessage = true;
            updateRequiredBlocking = true;
            updateRequiredCritical = true;
        }

        // Resolve Caprica update states.
        boolean isMandatoryUpdate = rules.get(IconRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE) && ApplicationSingleton.isMandatoryUpdate(device);

        if(updateRequiredIcon == -1){
            // Resolve MCU update states.
            boolean isAvailable = rules.get(IconRule.LIST_ITEM_MCU_UPDATE_RULE) && this.speakerHelper.hasMcuUpdate(device);
            boolean optionalCapricaUpdateAvailable = rules.get(IconRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE) && (UpdateManager.getInstance().getUpdateStatusFor(device) == UpdateType.UPDATE);
            if(isAvailable){
                int updateCount = (isMandatoryUpdate || optionalCapricaUpdateAvailable) ? 2 : 1;
                int updateStringId = isMandatoryUpdate ? R.plurals.Updates_Required : R.plurals.Updates_Available;
                updateRequiredMessageText = resources.getQuantityString(updateStringId, updateCount, updateCount);
                updateRequiredMessage = true;
                updateRequiredIcon = R.drawable.modular_icon_speaker_update_mcu;
                if(isMandatoryUpdate){
                    updateRequiredBlocking = true;
                    updateRequiredCritical = true;
                }
            }else if(optionalCapricaUpdateAvailable){
                updateRequiredMessageText = resources.getQuantityString(R.plurals.Updates_Available, 1, 1);
                updateRequiredMessage = true;
                updateRequiredIcon = R.drawable.modular_icon_speaker_update;
            }
        }

        // Check the mandatory update states.
        if(updateRequiredIcon == -1 && rules.get(IconRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE)){
            boolean isUpdate = false;
            if(ApplicationSingleton.isUpdatePending(device)){
                isUpdate = true;
                updateRequiredMessageText = resources.getString(R.string.Disband_Surround_To_Update);
            }

            if(!isUpdate && isMandatoryUpdate){
                isUpdate = true;
                updateRequiredMessageText = resources.getQuantityString(R.plurals.Updates_Required, 1, 1);
            }

            if(isUpdate){
                updateRequiredIcon = R.drawable.modular_icon_speaker_update;
                updateRequiredCritical = true;
                updateRequiredBlocking = true;
                updateRequiredMessage = true;
            }
        }

        // Resolve the current usage state of the player.
        int resultIcon = updateRequiredIcon;
        boolean tintColor = false;
        String resultMessage = updateRequiredMessageText;
        boolean result = updateRequiredMessage;
        boolean resultCritical = updateRequiredCritical;
        boolean resultBlocking = updateRequiredBlocking;
        if(updateRequiredIcon == -1){
            switch (deviceInfo){
                // In progress updates block interaction but are not flagged critical.
                case IN_UPDATE:
                    if(rules.get(IconRule.LIST_ITEM_IN_UPDATE_RULE)){
                        resultMessage = resources.getString(R.string.Update_In_Progress);
                        resultCritical = false;
                        resultBlocking = true;
                        result = true;
                        resultIcon = R.drawable.modular_icon_speaker_update_in_progress;
                    }
                    break;
                case SPOTIFY:
                    if(rules.get(IconRule.LIST_ITEM_SPOTIFY_RULE)){
                        result = true;
                        resultMessage = resources.getString(R.string.In_Use_By_Spotify);
                        resultIcon = R.drawable.modular_icon_speaker_in_use_blocking;
                    }
                    break;
                // Line in, Bluetooth, paired and linked only change the icon. They set no message,
                // blocking or critical flag.
                case LINE_IN_ACTIVE:
                    if(rules.get(IconRule.LIST_ITEM_LINE_IN_RULE)){
                        resultIcon = R.drawable.modular_icon_speaker_in_use_line_in;
                    }
                    break;
                case BLUETOOTH:
                    if(rules.get(IconRule.LIST_ITEM_BLUETOOTH_RULE)){
                        resultIcon = R.drawable.modular_icon_speaker_in_use_bluetooth;
                    }
                    break;
                case PAIRED:
                    if(rules.get(IconRule.LIST_ITEM_PAIRED_RULE)){
                        resultIcon = R.drawable.modular_icon_speaker_in_use_available;
                    }
                    break;
                case LINKED:
                    if(rules.get(IconRule.LIST_ITEM_LINKED_RULE)){
                        resultIcon = R.drawable.modular_icon_speaker_in_use_available;
                    }
                    break;
                case EXTERNAL_SOURCE:
                    if(rules.get(IconRule.LIST_ITEM_EXTERNAL_SOURCE_RULE)){
                        // Only the text is set here. The message flag stays false and no icon is
                        // chosen, so the default icon is used and the description is still
                        // appended to the caller's text.
                        resultMessage = deviceInfo.getDescription();
                    }
                    break;
                case REAR_CHANNEL_ACTIVE:
                    if(rules.get(IconRule.LIST_ITEM_REAR_CHANNEL_RULE)){
                        resultMessage = deviceInfo.getDescription();
                        resultIcon = R.drawable.modular_icon_surround_sound;
                        tintColor = true;
                    }
                    break;
                // Unlike the active rear channel case, this blocks interaction but is not
                // critical, and it is left untinted.
                case REAR_CHANNEL_PAIRED:
                    if(rules.get(IconRule.LIST_ITEM_REAR_CHANNEL_RULE)){
                        resultMessage = resources.getString(R.string.Setting_Change_In_Progress);
                        resultCritical = false;
                        resultBlocking = true;
                        result = true;
                        resultIcon = R.drawable.modular_icon_surround_sound;
                    }
                    break;
                case TV_MULTIROOM_ACTIVE:
                    if(rules.get(IconRule.LIST_ITEM_TV_MULTIROOM_RULE)){
                        resultMessage = deviceInfo.getDescription();
                        resultIcon = R.drawable.modular_icon_tv_multiroom;
                    }
                    break;
                default:
                    break;
            }
        }

        // The default path gets its own out holders so that its tint and message flag replace the
        // current ones. Its text replaces resultMessage only when it actually produced a message.
        if(resultIcon == -1){
            // No status icon was found, fall back to the default icon.
            AtomicBoolean defaultUseTint = new AtomicBoolean(false);
            AtomicBoolean defaultMsg = new AtomicBoolean(false);
            StringBuilder defaultMessageText = new StringBuilder();
            resultIcon = getDefaultIcon(device, defaultUseTint, defaultMsg, defaultMessageText, rules);
            tintColor = defaultUseTint.get();
            result = defaultMsg.get();

            if(result){
                // Found a default state, return the message.
                resultMessage = defaultMessageText.toString();
            }
        }

        // Prompt a receiver that is not in use to connect its line out.
        if(rules.get(IconRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE) && !result && !deviceInfo.isInUse() && device.getRole() == SpeakerEnums.DeviceRole.RECEIVER){
            tintColor = false;
            resultMessage = resources.getString(R.string.Connect_line_out);
            result = true;
        }

        // Runs even when a status icon was chosen without a message, so a one-zone pair still
        // reports its missing side while keeping that icon. When the default path already reported
        // the missing side, result is true and this is skipped. It does not check the group type,
        // only that exactly one zone serial is left.
        if(!result && rules.get(IconRule.LIST_ITEM_STEREO_RULE) && rules.get(IconRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE)){
            // Check if there is a missing zone.
            List<String> serials = device.getCompositeIds();
            if(serials.size() == 1){
                // This stereo pair is missing a zone check the channel.
                String serial = serials.get(0);
                switch(device.getStereoChannelFor(serial)){
                    case STEREO_RIGHT:
                        // This zone is the right channel, it must be missing the left zone.
                        resultMessage = resources.getString(R.string.Missing_Left);
                        result = true;
                        break;
                    case STEREO_LEFT:
                        // This zone is the left channel, it must be missing the right zone.
                        resultMessage = resources.getString(R.string.Missing_Right);
                        result = true;
                        break;
                    default:
                        // This speaker is not in a valid stereo state.
                        break;
                }
            }
        }

        if(tintIcon != null){
            tintIcon.set(tintColor);
        }

        if(message != null){
            message.set(result);
        }

        if(blocking != null){
            blocking.set(resultBlocking);
        }

        if(critical != null){
            critical.set(resultCritical);
        }

        if(messageText != null){
            messageText.append(resultMessage);
        }

        return resultIcon;
    }

    private int getCustomNameIcon(){
        return R.drawable.modular_icon_speaker_custom_name;
    }

    /**
     * Returns -1 when the name is null or contains none of the room names.
     */
    private int getNameBasedIcon(Device device){
        String name = device.getName();
        int icon = -1;
        if(name != null){

            if(name.contains(bathroomName)){
                icon = R.drawable.modular_icon_speaker_bathroom;

            }else if(name.contains(masterBedroomName)){
                icon = R.drawable.modular_icon_speaker_master_bedroom;

            }else if(name.contains(bedroomName)){
                icon = R.drawable.modular_icon_speaker_bedroom;

            }else if(name.contains(kitchenName)){
                icon = R.drawable.modular_icon_speaker_kitchen;

            }else if(name.contains(livingRoomName)){
                icon = R.drawable.modular_icon_speaker_living_room;

            }else if(name.contains(officeName)){
                icon = R.drawable.modular_icon_speaker_office;
            }
        }
        return icon;
    }

    /**
     * tintIcon must be non-null, since it is set without a check, while message and messageText
     * may be null. Returns -1 only when the default rule is off and no name or stereo rule
     * matched.
     */
    private int getDefaultIcon(Device device, AtomicBoolean tintIcon, AtomicBoolean message, StringBuilder messageText, Map<IconRule, Boolean> rules){
        Resources resources = context.getResources();
        int defaultIcon = -1;
        String defaultMessageText = "";
        boolean defaultMessage = false;

        tintIcon.set(false);

        // Later checks overwrite earlier ones: the custom name icon is the base, a name match
        // replaces it, and a stereo pair replaces both. Only the missing-side pair icons clear the
        // tint.
        if(rules.get(IconRule.LIST_ITEM_DEFAULT_RULE)) {
            defaultIcon = getCustomNameIcon();
            tintIcon.set(true);
        }

        if(rules.get(IconRule.LIST_ITEM_NAME_BASED_RULE)){
            // Check for name properties.
            int iconResId = getNameBasedIcon(device);
            if(iconResId != -1){
                tintIcon.set(true);
                defaultIcon = iconResId;
            }
        }

        if(rules.get(IconRule.LIST_ITEM_STEREO_RULE)) {
            switch (device.getKind()) {
                case STEREO_PAIRED_DEVICES:
                    tintIcon.set(true);
                    defaultIcon = R.drawable.modular_icon_speaker_stereo_pair;
                    // Check if there is a missing zone.
                    if (rules.get(IconRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE)) {
                        List<String> serials = device.getCompositeIds();
                        if (serials.size() == 1) {
                            // This stereo pair is missing a zone check the channel.
                            String serial = serials.get(0);
                            switch (device.getStereoChannelFor(serial)) {
                                case STEREO_RIGHT:
                                    // This zone is the right channel, it must be missing the left zone.
                                    defaultMessageText = resources.getString(R.string.Missing_Left);
                                    defaultMessage = true;
                                    defaultIcon = R.drawable.modular_icon_speaker_stereo_pair_missing_left;
                                    tintIcon.set(false);
                                    break;
                                case STEREO_LEFT:
                                    // This zone is the left channel, it must be missing the right zone.
                                    defaultMessageText = resources.getString(R.string.Missing_Right);
                                    defaultMessage = true;
                                    defaultIcon = R.drawable.modular_icon_speaker_stereo_pair_missing_right;
                                    tintIcon.set(false);
                                    break;
                                default:
                                    // This speaker is not in a valid stereo state.
                                    break;
                            }
                        }
                    }
                    break;
                default:
                    // A stereo state was not found.
                    break;
            }
        }

        if(message != null){
            message.set(defaultMessage);
        }

        if(messageText != null){
            messageText.append(defaultMessageText);
        }

        return defaultIcon;
    }

    /**
     * Resolve the drawable icon for a {@link PlayFiDevice} using {@link #allRules}.
     *
     * @see #getIcon(PlayFiDevice, int, AtomicBoolean, AtomicBoolean, StringBuilder, AtomicBoolean, AtomicBoolean, SpeakerEnums.ZoneLayout, Map, Map)
     */
    public Drawable getIcon(Device device, int fallbackColor, AtomicBoolean tintIcon, AtomicBoolean error, StringBuilder errorMessageText,
                            AtomicBoolean blockingError, AtomicBoolean criticalError){
        return getIcon(device, fallbackColor, tintIcon, error, errorMessageText, blockingError, criticalError, allRules);
    }

    /**
     * Resolve the drawable icon for a {@link PlayFiDevice} using {@link #allRules} with the given overrides.
     *
     * @param rules A {@link Map} used to selectively enable the logic used within the resolver.
     * @see #getIcon(PlayFiDevice, int, AtomicBoolean, AtomicBoolean, StringBuilder, AtomicBoolean, AtomicBoolean, SpeakerEnums.ZoneLayout, Map, Map)
     */
    public Drawable getIcon(Device device, int fallbackColor, AtomicBoolean tintIcon, AtomicBoolean error, StringBuilder errorMessageText,
                            AtomicBoolean blockingError, AtomicBoolean criticalError, Map<IconRule, Boolean> rules){
        // Applies the caller's map over allRules. With no layout, defaultRules is never used.
        return getIcon(device, fallbackColor, tintIcon, error, errorMessageText, blockingError, criticalError, null, rules, defaultRules);
    }

    /**
     * Resolve the drawable icon for a {@link PlayFiDevice}, using {@link #defaultRules} if the device is in the given zone layout
     * and {@link #allRules} otherwise.
     *
     * @param layout            The zone layout to resolve for.
     * @see #getIcon(PlayFiDevice, int, AtomicBoolean, AtomicBoolean, StringBuilder, AtomicBoolean, AtomicBoolean, SpeakerEnums.ZoneLayout, Map, Map)
     */
    public Drawable getIcon(Device device, int fallbackColor, AtomicBoolean tintIcon, AtomicBoolean error, StringBuilder errorMessageText,
                            AtomicBoolean blockingError, AtomicBoolean criticalError, SpeakerEnums.ZoneLayout layout){
        // The device is checked against the layout. If it is in that zone, defaultRules is used
        // unchanged; otherwise allRules is used unchanged.
        return getIcon(device, fallbackColor, tintIcon, error, errorMessageText, blockingError, criticalError, layout, allRules, defaultRules);
    }

    /**
     * Resolve the drawable icon for a {@link PlayFiDevice}. This should be used to represent all
     * of the associated metadata of a speaker:
     *
     * The following cases are resolved through this method:
     * <ul>
     * <li>
     * Name based icon based on keyword:
     * <ul>
     * <li>
     * Kitchen
     * </li>
     * <li>
     * Office
     * </li>
     * <li>
     * Living Room
     * </li>
     * <li>
     * Master Bedroom
     * </li>
     * <li>
     * Bathroom
     * </li>
     * <li>
     * Bedroom
     * </li>
     * </ul>
     * </li>
     * <li>
     * Custom name resolves to generic default icon.
     * </li>
     * <li>
     * Playing states:
     * <ul>
     * <li>
     * Spotify
     * </li>
     * <li>
     * Line In
     * </li>
     * <li>
     * TV Multiroom
     * </li>
     * <li>
     * External Source
     * </li>
     * <li>
     * Surround Sound
     * </li>
     * <li>
     * Bluetooth
     * </li>
     * <li>
     * Paired
     * </li>
     * <li>
     * Linked
     * </li>
     * </ul>
     * </li>
     * <li>
     * Updating states:
     * <ul>
     * <li>
     * MCU update available
     * </li>
     * <li>
     * Caprica Mandatory update
     * </li>
     * <li>
     * Caprica Optional update
     * </li>
     * <li>
     * Update in progress
     * </li>
     * </ul>
     * </li>
     * <li>
     * Stereo states:
     * <ul>
     * <li>
     * Missing Left Channel
     * </li>
     * <li>
     * Missing Right Channel
     * </li>
     * <li>
     * Stereo Paired
     * </li>
     * </ul>
     * </li>
     * </ul>
     *
     * @param device            {@link PlayFiDevice} this icon is being resolved for.
     * @param fallbackColor     The color resource used to tint the icon when tinting is needed.
     * @param tintIcon          {@link AtomicBoolean} In-Out parameter provided to return whether the drawable is in need of tinting.
     * @param error             {@link AtomicBoolean} In-Out parameter provided to return if the drawable should present a text based message.
     * @param errorMessageText  A {@link StringBuilder} to receive the text message found by this resolver.
     * @param blockingError     {@link AtomicBoolean} In-Out parameter provided to return if the icon is blocking.
     * @param criticalError     {@link AtomicBoolean} In-Out parameter provided to return if the icon is critical.
     * @param layout            The zone layout to resolve for, may be null.
     * @param rules             Overrides applied to {@link #allRules} when the device is not in the given layout.
     * @param layoutRules       Overrides applied to {@link #defaultRules} when the device is in the given layout.
     * @return {@link Drawable}  A {@link Drawable} to be used to represent the speaker
     * within a zone list, or null if no icon was resolved.
     */
    public Drawable getIcon(Device device, int fallbackColor, AtomicBoolean tintIcon, AtomicBoolean error, StringBuilder errorMessageText,
                             AtomicBoolean blockingError, AtomicBoolean criticalError, SpeakerEnums.ZoneLayout layout, Map<IconRule, Boolean> rules, Map<IconRule, Boolean> layoutRules){
        int resId;

        // Clear previous message.
        if(errorMessageText != null){
            errorMessageText.setLength(0);
        }

        // Clear previous blocking state.
        if(blockingError != null){
            blockingError.set(false);
        }

        if(criticalError != null){
            criticalError.set(false);
        }

        if(error != null){
            error.set(false);
        }

        // Map that strictly represents the logic used by this resolver.
        Map<IconRule, Boolean> currentRules = new HashMap<>();

        if(layout != null && controller.isDeviceInZone(device, layout)){
            // Use the default rules and include any overrides provided.
            currentRules.putAll(defaultRules);

            // The identity check skips the copy only when the caller passed the shared map itself.
            // Any other map, even one with equal contents, is applied entry by entry over the base
            // set.
            if(layoutRules != defaultRules){
                // Apply any provided overrides.
                for(Map.Entry<IconRule, Boolean> curRule : layoutRules.entrySet()){
                    currentRules.put(curRule.getKey(), curRule.getValue());
                }
            }
        }else{
            // Use all rules and apply any override values.
            currentRules.putAll(allRules);

            if(rules != allRules){
                // Apply any provided override states.
                for(Map.Entry<IconRule, Boolean> curRule : rules.entrySet()){
                    currentRules.put(curRule.getKey(), curRule.getValue());
                }
            }
        }

        // Resolve the icon resource for the current rules.
        if((resId = resolveStatusIcon(device, controller.getPlayState(device), tintIcon, error, errorMessageText, blockingError, criticalError, currentRules)) != -1){
            // fallbackColor is a color resource id, resolved here through ContextCompat, not a
            // color value. The tint applies only when the resolver reported that the chosen icon
            // needs it.
            return tintIcon.get() ? SpeakerTintUtils.tintDrawableWithColor(ContextCompat.getDrawable(this.context, resId), ContextCompat.getColor(this.context, fallbackColor)) : ContextCompat.getDrawable(this.context, resId);
        }
        // -1 from the resolver means no rule produced an icon, which is possible when the caller's
        // overrides disable the default rule.
        return null;
    }
}
