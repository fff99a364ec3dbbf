/*
 * Shows the app's advanced options as a list of checkbox rows plus one plain action row, and
 * changes an option when its row is tapped. onAttach caches the application settings object, the
 * device controller, the player manager and the local broadcast manager; every later step reads
 * these fields, so onAttach must run before the list is built or a row is tapped. The list builder
 * reads each option's current value from those objects or from boolean preferences and tags each
 * row with an integer payload. The selection handler switches on that payload, writes the negated
 * value back and rebuilds the whole list, so each checkbox redraws from the stored state.
 */
package com.solrovia.playfi.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.speaker.ModuleRegistry;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Advanced Settings fragment.
 */
public class AdvancedSettingsFragment extends DummyTaskListFragment {
    /**
     * Application-wide settings holder; supplies the boolean preferences and the search, push
     * notification and tooltip settings used below.
     */
    private ApplicationSingleton settings;
    private PlayFiController deviceController;
    private PlayerManager playbackManager;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        settings = ApplicationSingleton.getInstance();
        deviceController = PlayFiController.getInstance();
        playbackManager = PlayerManager.getInstance();
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Builds every row from current state each time it is called, which lets refreshItems reuse it
     * after a toggle. The integer payload on each row is the key onItemSelected switches on, so
     * changing a payload here means changing the matching case there.
     */
    @Override
    protected List<ListItemData> getThemeResId() {
        ArrayList<ListItemData> items = new ArrayList<>();

        ListItemData adjustVolumeData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_CHECKBOX);
        adjustVolumeData.setTitle(getString(R.string.Adjust_Volume_on_Connection));
        adjustVolumeData.setLabel(getString(R.string.Adjust_Volume_on_Connection_Explanation));
        adjustVolumeData.setCollapsed(deviceController.isAdjustVolumeOnConnection());// Using the collapsed boolean to represent the state of the checkbox
        adjustVolumeData.setPayload(0);
        items.add(adjustVolumeData);

        ListItemData pauseDuringCallData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_CHECKBOX);
        pauseDuringCallData.setTitle(getString(R.string.Pause_During_Call));
        pauseDuringCallData.setLabel(getString(R.string.Pause_During_Call_Verbose));
        pauseDuringCallData.setCollapsed(playbackManager.isPauseOnPhoneCall());// Using the collapsed boolean to represent the state of the checkbox
        pauseDuringCallData.setPayload(2);
        items.add(pauseDuringCallData);


        //Extra Volume Control
        boolean extraVolControlBln = settings.getBooleanPref("com.solrovia.playfi.preference.external_source_module_preference",true); //Note this is a POSITIVE TRUE CHECKBOX
        ListItemData extraVolumeControl = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_CHECKBOX);
        extraVolumeControl.setTitle(getString(R.string.Extra_Volume_Control));
        extraVolumeControl.setLabel(getString(R.string.Show_Volumes_Of_Device_Switched_External_Source));
        // The preference read above defaults to true, so the row starts checked when the
        // preference has never been stored.
        extraVolumeControl.setCollapsed(extraVolControlBln);
        extraVolumeControl.setPayload(3);
        items.add(extraVolumeControl);

        ListItemData alwaysActiveData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_CHECKBOX);
        alwaysActiveData.setTitle(getString(R.string.Keep_Screen_On));
        alwaysActiveData.setLabel(getString(R.string.Keep_Screen_On_Verbose));
        alwaysActiveData.setCollapsed(playbackManager.isKeepTheScreenOn());// Using the collapsed boolean to represent the state of the checkbox
        alwaysActiveData.setPayload(4);
        items.add(alwaysActiveData);

        // Option to toggle the expand/collapse feature of library modules
        ModuleRegistry moduleRegistry = ModuleRegistry.getInstance();
        boolean expandCollapseChecked = moduleRegistry.isExpandCollapseEnabled();
        ListItemData expandCollapseData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_CHECKBOX);
        expandCollapseData.setTitle(getString(R.string.Settings_Module_Expand_Collapse));
        expandCollapseData.setLabel(getString(R.string.Settings_Module_Expand_Collapse_Verbose));
        expandCollapseData.setCollapsed(expandCollapseChecked);// Using the collapsed boolean to represent the state of the checkbox
        expandCollapseData.setPayload(5);
        items.add(expandCollapseData);

        boolean enhancedDataChecked = deviceController.isEnhancedDataEnabled();
        ListItemData enhancedDataData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_CHECKBOX);
        enhancedDataData.setTitle(getString(R.string.Enhanced_Data_Service));
        enhancedDataData.setLabel(getString(R.string.Disable_Only_In_Specific_Instances_When_This_App_Is_Unable));
        enhancedDataData.setCollapsed(enhancedDataChecked);// Using the collapsed boolean to represent the state of the checkbox
        enhancedDataData.setPayload(7);
        items.add(enhancedDataData);

        // Defaults to true like the extra volume preference, so the row starts checked until the
        // user turns it off.
        boolean mcuUpdateChecked = settings.getBooleanPref("com.solrovia.playfi.preference.mcu_updater_notification_preference", true);
        ListItemData mcuUpdateData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_CHECKBOX);
        mcuUpdateData.setTitle(getString(R.string.MCU_Update_Notification));
        mcuUpdateData.setLabel(getString(R.string.MCU_Update_Notification_Verbose));
        mcuUpdateData.setCollapsed(mcuUpdateChecked);// Using the collapsed boolean to represent the state of the checkbox
        mcuUpdateData.setPayload(8);
        items.add(mcuUpdateData);

        // Plain text row with no checkbox, so no checked state is set; tapping it runs a one-time
        // action instead of a toggle.
        ListItemData resetTipData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        resetTipData.setTitle(getString(R.string.Settings_Reset_All_Tips_and_Warnings));
        resetTipData.setLabel(getString(R.string.Settings_Reset_All_Tips_and_Warnings_Verbose));
        resetTipData.setPayload(9);
        items.add(resetTipData);

        // The push row is added only when Google Play services or Amazon device messaging is
        // available, so payload 10 can reach onItemSelected only on such devices.
        if (settings.isGooglePlayServicesAvailable() || ApplicationSingleton.isAmazonDeviceMessagingAvailable()) {
            boolean pushNotificationChecked = settings.getBooleanPref("com.solrovia.playfi.preference.push_notification_preference",true);
            ListItemData pushNotifData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_CHECKBOX);
            pushNotifData.setTitle(getString(R.string.Push_Notification));
            pushNotifData.setLabel(getString(R.string.Push_Notification_Desc));
            pushNotifData.setCollapsed(pushNotificationChecked);
            pushNotifData.setPayload(10);
            items.add(pushNotifData);

        }

        return items;
    }

    /**
     * Unboxes the row's Integer payload and dispatches on it. Each toggle reads the current value
     * from its own source, not from the tapped view, writes the negation back, then calls
     * refreshItems so the checkbox shows what was actually stored.
     */
    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        Integer payload = (Integer) item.getPayload();
        switch (payload) {
            case 0: // adjust volume on connection
                deviceController.setAdjustVolumeOnConnection(!deviceController.isAdjustVolumeOnConnection());
                refreshItems();
                break;
            case 1: // search all wireless
                settings.setSearchOnStartup(!settings.isSearchOnStartup());
                refreshItems();
                break;
            case 2: // pause during call
                // Toggle the enable pausing during a call in PlaybackManager
                playbackManager.setPauseOnPhoneCall(!playbackManager.isPauseOnPhoneCall());
                refreshItems();
                break;
            case 3: // extra volume control
                boolean extraVolControlBln = settings.getBooleanPref("com.solrovia.playfi.preference.external_source_module_preference",true); //Note this is a POSITIVE TRUE CHECKBOX
                // Stores the preference first, then tells the controller. For example, a
                // never-stored preference reads true, so this tap stores false and calls
                // setExtraVolumeControl(false).
                settings.putBooleanPref("com.solrovia.playfi.preference.external_source_module_preference",!extraVolControlBln);
                deviceController.setExtraVolumeControl(!extraVolControlBln);
                refreshItems();
                break;
            case 4: // keep screen on
                // Toggle keeping the screen on in PlaybackManager
                playbackManager.setKeepTheScreenOn(!playbackManager.isKeepTheScreenOn());
                refreshItems();
                break;

            case 5: // module expand/collapse
                ModuleRegistry moduleRegistry = ModuleRegistry.getInstance();
                boolean enable = moduleRegistry.isExpandCollapseEnabled();
                if (enable) {// Being disabled: clear the stored expand/collapse state
                    AppLog.log(logTag, "clearExpandCollapseState() called");
                    // Reached only when the feature is currently on, that is on the switch to off;
                    // turning it on skips this call.
                    moduleRegistry.expandAllModules();
                }
                moduleRegistry.setExpandCollapseEnabled(!enable);
                refreshItems();
                break;
            case 6: // volume normalization
                // Unlike the other preferences this one defaults to false, so the first tap stores
                // true.
                boolean volumeNormalizationEnable = settings.getBooleanPref("com.solrovia.playfi.preference.volume_normalization_preference", false);
                settings.putBooleanPref("com.solrovia.playfi.preference.volume_normalization_preference", !volumeNormalizationEnable);
                deviceController.setVolumeNormalization(!volumeNormalizationEnable);
                refreshItems();
                break;
            case 7: // enhanced data service
                boolean enhancedDataEnable = deviceController.isEnhancedDataEnabled();
                deviceController.setEnhancedDataEnabled(!enhancedDataEnable);
                refreshItems();
                break;
            case 8: // MCU update notification
                boolean mcuUpdateEnabled = settings.getBooleanPref("com.solrovia.playfi.preference.mcu_updater_notification_preference", true);
                settings.putBooleanPref("com.solrovia.playfi.preference.mcu_updater_notification_preference", !mcuUpdateEnabled);
                refreshItems();
                break;
            case 9: // reset all tips and warnings
                // No refreshItems here because this row has no checked state; a short toast
                // confirms the reset instead.
                settings.resetToolTips();
                Toast.makeText(getActivity().getApplicationContext(), R.string.Warnings_and_tips_reset, Toast.LENGTH_SHORT).show();
                break;
            case 11: // DSP delay
                // Sent through LocalBroadcastManager, so only receivers registered inside this
                // app's process get the action; no setting is changed by this case.
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.settings.dsp_delay_fragment");
                broadcastManager.sendBroadcast(intent);
                break;
            case 10: // push notification
                boolean showNotification = settings.getBooleanPref("com.solrovia.playfi.preference.push_notification_preference",true);
                // The new value is the negation of the stored preference, which defaults to true,
                // so the first tap on a fresh install disables push notifications.
                settings.setPushNotificationsEnabled(!showNotification, true);
                refreshItems();
                break;

        }
    }

    /**
     * Rebuilds every row from current state and hands the new list to setItems; called after each
     * toggle so the checkboxes follow the stored values.
     */
    private void refreshItems() {
        setItems(getThemeResId());
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Brandable_Settings;
    }

    @Override
    protected String getLogTag() {
        return "AdvancedSettingsFragment";
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Advanced_Settings);
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    /**
     * Combines the back arrow and the advanced settings icon into one drawable. mutate gives it
     * its own state so the tint does not spread to other drawables sharing the same resources, and
     * wrap lets DrawableCompat apply the tint on older platform versions.
     */
    @Override
    protected Drawable getCurrentItem() {
        // set icon in toolbar corresponding to section of the modular menu drawer
        Drawable icon = DrawableCompat.wrap(ApplicationSingleton.getInstance().
                combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small,
                        R.drawable.ic_settings_advanced_settings).mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(getActivity(), R.color.modular_menu_icon_color));
        return icon;
    }
}
