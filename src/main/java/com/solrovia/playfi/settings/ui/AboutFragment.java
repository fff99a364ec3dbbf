package com.solrovia.playfi.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.DefaultModelHolder;
import com.solrovia.playfi.sdk.controller.ChannelSetting;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RearInfo;
import com.solrovia.playfi.sdk.controller.SortOrder;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AboutFragment extends DummyTaskListFragment {

    /**
     * Controller singleton, queried on every list rebuild for IP addresses, devices and per-device
     * versions.
     */
    private PlayFiController controller;
    /**
     * Used only to send the EULA and licenses navigation broadcasts from onItemSelected.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set in onAttach and stays false if the package lookup throws. When true, every row type
     * gains one more subtext line for debug-only text.
     */
    private boolean debuggable;
    /**
     * Holds "???" when the package version cannot be read, so the header still shows something.
     */
    private String appVersion;
    /**
     * Keeps the last line of the version asset. It stays null when the asset cannot be read or is
     * empty, and the debug header then shows the text null through string concatenation.
     */
    private String playFiVersion;

    /**
     * Resolved once in onCreate so that each list rebuild reuses them when labelling rear
     * channels.
     */
    private String leftSurroundLabel;
    private String rightSurroundLabel;
    private String rearSpeakerLabel;

    /**
     * Runs before onCreate, so the debuggable flag and both versions are ready when the list is
     * first built.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        controller = PlayFiController.getInstance();
        localBroadcastManager = LocalBroadcastManager.getInstance(context);

        // Check if this is a debug build
        PackageManager pm = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            // A nonzero result of masking with FLAG_DEBUGGABLE means the package was built
            // debuggable.
            debuggable = (info.flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            AppLog.error(logTag, "Error: " + e);
        }

        // Grab the app version
        appVersion = "???";
        try {
            appVersion = pm.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.error(logTag, "NameNotFoundException: " + e);
        }

        // Grab the PlayFi version
        try {
            // The file is read line by line and each line overwrites the field, so a multi-line
            // asset leaves only its final line.
            InputStream propertiesFile = getActivity().getApplicationContext().getAssets().open("PLAYFI_VERSION.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(propertiesFile, "UTF-8"));

            String line = br.readLine();
            while (line != null) {
                AppLog.debug(logTag, "get PlayFi Version: " + line);
                playFiVersion = line;
                line = br.readLine();
            }

            br.close();
            propertiesFile.close();

        } catch (IOException e) {
            AppLog.error(logTag, "IOException when trying to get PlayFiVersion");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This fragment wants to add to the options menu
        setHasOptionsMenu(true);

        // Fetched here, after attach, because getString needs the fragment's resources.
        leftSurroundLabel = getString(R.string.Left_Surround);
        rightSurroundLabel = getString(R.string.Right_Surround);
        rearSpeakerLabel = getString(R.string.Rear_Speaker);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.verbose(logTag, "onCreateOptionsMenu [" + this + "]");
        // Adds the refresh action that onOptionsItemSelected handles.
        inflater.inflate(R.menu.generic_refresh_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemID = item.getItemId();
        switch (itemID) {
            // Refresh rebuilds every row from the controller's current state, so devices that
            // appeared or changed since the last build are shown.
            case R.id.action_refresh:
                // Recreate the list of items
                setItems(getThemeResId());

                // Show a toast notice
                Toast.makeText(getActivity().getApplicationContext(), R.string.Refreshed, Toast.LENGTH_SHORT).show();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }


        return result;
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle bundle) {
        // The base view is built first so that getListView() has a list to configure.
        View view = super.createContentView(context, container, bundle);

        // Hide the list divider
        getListView().setDivider(null);

        return view;
    }

    /**
     * Convert the data set into a useable list of items.
     */
    @Override
    protected List<ListItemData> getThemeResId() {
        List<ListItemData> list = new ArrayList<>();

        String copyrightText = "";

        // Create the header text with version and copyright information
        ListItemData header;
        if (debuggable) {
            header = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_SUBTEXT);
        } else {
            header = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_SUBTEXT);
        }
        header.setTitle(String.format(getResources().getString(R.string.App_Name_Application), getResources().getString(R.string.App_Name)));
        header.setLabel(getResources().getString(R.string.Version) + ": " + appVersion);

        // A null IP from the controller is shown as "???" instead of the text null.
        String details = controller.getIpAddress();

        if (details == null) {
            details = "???";
        }

        header.setSummary(getResources().getString(R.string.IP_Address) + ": " + details);
        if (debuggable) {
            header.setDetail("Caprica Version: " + playFiVersion);
        }
        header.setEnabled(false);
        header.setPayload(1);
        list.add(header);


        ListItemData item;

        // Only devices of zone layout ZONE_0 are listed, in alphabetical order. A null list or a
        // null entry adds no rows.
        List<Device> speakers = controller.getDevices(SpeakerEnums.ZoneLayout.ZONE_0, SortOrder.ALPHABETICAL);
        if (speakers != null) {

            for (Device speaker : speakers) {

                if (speaker != null) {
                    // Each composite id of a device gets its own row, so one device object can
                    // produce several rows.
                    for (String deviceId : speaker.getCompositeIds()) {

                        if (debuggable) {
                            item = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_SUBTEXT_SUBTEXT);
                        } else {
                            item = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_SUBTEXT);
                        }

                        item.setEnabled(false);
                        item.setPayload(1);

                        // Set the device Name
                        if (SpeakerEnums.DeviceRole.SPEAKER == speaker.getRoleFor(deviceId)) {
                            item.setTitle(getString(R.string.PlayFi) + " " + getString(R.string.Speaker) + " - " + speaker.getSecondaryIdFor(deviceId));
                        } else {
                            item.setTitle(getString(R.string.PlayFi) + " " + getString(R.string.Receiver) + " - " + speaker.getSecondaryIdFor(deviceId));
                        }

                        // Update the device summary with more specific caps
                        String partner = speaker.getPartnerId(deviceId);
                        int[] mcuVersionCodes = controller.getMcuVersion(deviceId);
                        String firmwareVersion = controller.getFirmwareVersion(deviceId);
                        String hwCapability = speaker.getHardwareCapability();
                        // Primary rows pass true, so formatCapability trims the firmware string at
                        // its MCU marker and appends the device's hardware capability.
                        String capability = formatCapability(partner, mcuVersionCodes, firmwareVersion, true, null, hwCapability);

                        String macAddress = "";
                        // getFirstCompositeId() must not return null. The MAC is appended only when it
                        // is non-empty.
                        if (speaker.getFirstCompositeId().length() != 0) {
                            // The MAC comes from the device's first composite id, so every row of
                            // the same device shows the same value.
                            macAddress = ", " + speaker.getFirstCompositeId();
                        }

                        // getConnectionDescription reads the first entry of the device's network
                        // maps, so those maps must not be empty.
                        item.setLabel(getConnectionDescription(speaker) + macAddress);
                        item.setSummary(capability);

                        // The shown ID drops the first six characters of deviceId, so ids are
                        // expected to be at least six characters long; substring throws on shorter
                        // ones.
                        item.setDetail(getString(R.string.IP_Address) + ": " + controller.getIpAddressOfDevice(deviceId) + ", " + getString(R.string.ID) + ": " + deviceId.substring(6));
                        if (debuggable) {
                            item.setNote(describeProduct(partner, speaker.getProductId(deviceId), speaker.getModule(deviceId)));
                        }

                        list.add(item);

                        // Is this a RearInfo device?
                        if (speaker instanceof RearInfo) {
                            RearInfo rearInfo = (RearInfo) speaker;

                            // In the single-receiver two-rear setup, both the left and right
                            // channels are labelled as the rear speaker. Otherwise they get the
                            // left and right surround labels.
                            boolean singleChannel = (rearInfo.getSetupType() == RearInfo.RearSetupType.SINGLE_RECEIVER_TWO_REAR_SETUP);

                            // Iterate through and make list items for each channel
                            for (ChannelSetting channelSetting : rearInfo.getDistinctDevices()) {

                                String channelLabel = null;
                                // Channel types other than the three handled here leave the label
                                // null, and such channels get no row.
                                switch (channelSetting.getChannelType()) {
                                    case LEFT_CHANNEL:
                                        channelLabel = singleChannel ? rearSpeakerLabel : leftSurroundLabel;
                                        break;
                                    case RIGHT_CHANNEL:
                                        channelLabel = singleChannel ? rearSpeakerLabel : rightSurroundLabel;
                                        break;
                                    case REAR_CHANNEL:
                                        channelLabel = rearSpeakerLabel;
                                        break;
                                }

                                if (channelLabel != null) {
                                    // Arguments map in order to createSpeakerItem's parameters:
                                    // base id as name, MCU version as firmware version, version
                                    // parts as MCU codes, key as device id, product, partner,
                                    // master name, channel label, and the MCU version again as the
                                    // mcuVersion text.
                                    item = createSpeakerItem(channelSetting.getBaseId(),
                                            channelSetting.getMcuVersion(),
                                            channelSetting.getVersionParts(),
                                            channelSetting.getKey(),
                                            channelSetting.getProduct(),
                                            channelSetting.getPartner(),
                                            rearInfo.getMasterName(),
                                            channelLabel,
                                            channelSetting.getMcuVersion());

                                    list.add(item);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Create the copyright text
        switch (DefaultModelHolder.defaultModel) {
            case DEFINITIVE:
                copyrightText = String.format(getString(R.string.Copyright_License), getString(R.string.Definitive_Technology));
                break;
            case POLK_OMNI:
                copyrightText = String.format(getString(R.string.Copyright_License), getString(R.string.Polk_Audio));
                break;
        }

        ListItemData holder;

        // This creates a copyright message
        holder = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        holder.setTitle(getResources().getString(R.string.Copyright) + copyrightText);
        holder.setLabel(getResources().getString(R.string.All_Rights_Reserved) + ".");
        holder.setEnabled(false);
        holder.setPayload(1);
        list.add(holder);

        // This creates a label to the EULA (on a separate web page)
        holder = new ListItemData(ListItemType.LIST_ITEM_TEXT_WITH_DIVIDER);
        holder.setTitle(getResources().getString(R.string.End_User_License_Agreement));
        holder.setEnabled(true);
        // Payload 1 on this enabled row sends the EULA broadcast in onItemSelected.
        holder.setPayload(1);
        list.add(holder);

        // This creates a label to the licenses page
        holder = new ListItemData(ListItemType.LIST_ITEM_TEXT_WITH_DIVIDER);
        holder.setTitle(getResources().getString(R.string.Licenses));
        holder.setEnabled(true);
        // Payload 2 sends the licenses broadcast in onItemSelected.
        holder.setPayload(2);
        list.add(holder);

        return list;
    }

    /**
     * Handle item selections.
     */
    @Override
    protected void onItemSelected(AdapterView<?> parent, View view,
                                  int position, long id, ListItemData holder) {

        // Every row built by getThemeResId carries an Integer payload. Values other than 1 or 2 do
        // nothing.
        int type = (Integer) holder.getPayload();

        switch (type) {
            case 1:
                Intent intent1 = new Intent();
                intent1.setAction("com.solrovia.playfi.settings.end_user_license_agreement");
                // The fragment does not navigate by itself; SettingsActivity's receiver maps this
                // action to showEula.
                localBroadcastManager.sendBroadcast(intent1);
                break;
            case 2:
                Intent intent2 = new Intent();
                intent2.setAction("com.solrovia.playfi.settings.licenses_fragment");
                // SettingsActivity's receiver maps this action to showing LicensesFragment.
                localBroadcastManager.sendBroadcast(intent2);
                break;
        }
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Brandable_Settings_About;
    }

    @Override
    protected String getLogTag() {
        return "AboutFragment";
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.About);
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        // Combines the back arrow and About icon into one drawable, then mutates and wraps it for
        // compat tinting, so the tint applies to this instance rather than to others sharing the
        // same drawable state.
        Drawable drawable = DrawableCompat.wrap(ApplicationSingleton.getInstance()
                .combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.ic_settings_about).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(getActivity(), R.color.modular_menu_icon_color));
        return drawable;
    }

    /**
     * Builds the row for one rear channel. It uses the same debug-dependent row type and payload
     * as device rows, but a non-primary capability string, a label naming the master and the
     * channel, and no IP address.
     */
    private ListItemData createSpeakerItem(String name, String firmwareVersion, int[] mcuVersionCodes, String deviceId, String product, String partner, String masterName, String channelLabel, String mcuVersion) {
        ListItemData item;
        if (debuggable) {
            item = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_SUBTEXT_SUBTEXT);
        } else {
            item = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_SUBTEXT);
        }

        item.setEnabled(false);
        item.setPayload(1);

        // Set the device Name
        item.setTitle(getString(R.string.PlayFi) + " " + getString(R.string.Speaker) + " - " + name);

        // Passing false keeps the full firmware string, and the empty hardware capability adds no
        // HW suffix.
        String capability = formatCapability(partner, mcuVersionCodes, firmwareVersion, false, mcuVersion, "");
        item.setLabel(String.format(getString(R.string.Connected_to_Master), masterName, channelLabel));
        item.setSummary("CAP: " + capability);

        // Drops the same six-character prefix as the device rows, under the same length
        // expectation.
        item.setDetail(getString(R.string.ID) + ": " + deviceId.substring(6));
        if (debuggable) {
            item.setNote(describeProduct(partner, product));
        }

        return item;
    }

    /**
     * Builds the version text for a row summary. For the two detected brands, a two-element code
     * array whose first value is at least 128 rebuilds the MCU part from the codes. Otherwise the
     * firmware string is used, with the MCU text appended only for non-primary rows whose
     * mcuVersion is non-null. hwCapability must be non-null, and a non-empty one is appended last.
     */
    private String formatCapability(String partner, int[] mcuVersionCodes, String firmwareVersion, boolean isPrimary, String mcuVersion, String hwCapability) {
        String finalVersion = "";
        boolean isFoundFormalVersion = false;

        switch (ApplicationSingleton.detectSpeakerBrand(partner)) {
            case DEFINITIVE:
            case POLK_OMNI:

                // MCU version codes of 128 and above use the extended format
                if (mcuVersionCodes != null && mcuVersionCodes.length == 2 && mcuVersionCodes[0] >= 128) {

                    AppLog.debug(logTag, "temp (1): " + firmwareVersion);

                    // Drop the MCU part of the version for primary devices
                    String temp = firmwareVersion;
                    if (isPrimary) {
                        // Primary firmware strings must contain MCU here; indexOf gives -1
                        // otherwise and substring would throw.
                        int start = firmwareVersion.indexOf("MCU");
                        temp = firmwareVersion.substring(0, start);
                        AppLog.debug(logTag, "temp (2): " + temp);
                    }

                    // Append the MCU version
                    finalVersion = temp.concat("MCU: " + (mcuVersionCodes[0] - 128) + "." + String.format(Locale.getDefault(), "%03d", mcuVersionCodes[1]));
                    isFoundFormalVersion = true;
                    AppLog.debug(logTag, "temp (3): " + finalVersion);
                }
                break;
            default:
                break;
        }

        if (!isFoundFormalVersion) {
            // Example without the extended format: the non-primary firmware "2.0" with mcuVersion
            // "5" becomes "2.0 MCU: 5".
            if (isPrimary || mcuVersion == null) {
                finalVersion = firmwareVersion;
            } else {
                finalVersion = firmwareVersion + " MCU: " + mcuVersion;
            }
        }

        if (hwCapability.length() > 0) {
            finalVersion += " HW: " + hwCapability;
        }

        return finalVersion;
    }

    private String describeProduct(String partner, String product) {
        return describeProduct(partner, product, null);
    }

    /**
     * A null module is left out. The two-argument overload always passes null.
     */
    private String describeProduct(String partner, String product, String module) {
        String message = "Partner: " + partner + ", Product: " + product;
        if (module != null) {
            message += ", Module: " + module;
        }
        return message;
    }

    /**
     * Describes a device's connection from the first entry of its network type map and the first
     * entry of its network name map. Both maps must be non-empty, and the two entries are taken
     * independently rather than matched by key.
     */
    private String getConnectionDescription(Device device) {

        Map.Entry<String, SpeakerEnums.NetworkType> networkTypeEntry = device.getNetworkTypeMap().entrySet().iterator().next();
        SpeakerEnums.NetworkType networkType = networkTypeEntry.getValue();

        Map.Entry<?, String> ssidEntry = device.getNetworkNameMap().entrySet().iterator().next();
        String SSID = ssidEntry.getValue();

        String temp = "";
        // Wi-Fi types add the network name and band, for example the WiFi label followed by ":
        // Home (5GHz)". Wired shows only its label.
        switch (networkType) {
            case WIRED:
                temp += getString(R.string.Wired_Connection);
                break;
            case WIRELESS_2_4_G:
                temp += getString(R.string.WiFi_Connection);
                temp += ": ";
                temp += SSID;
                temp += " (2.4GHz)";
                break;
            case WIRELESS_5_G:
                temp += getString(R.string.WiFi_Connection);
                temp += ": ";
                temp += SSID;
                temp += " (5GHz)";
                break;
            case OTHER_NETWORK_TYPE:
                // Other types use the device's own details for the key of the network type entry.
                // Any type not handled leaves the string empty.
                temp += device.getNetworkDetailsFor(networkTypeEntry.getKey());
                break;

        }

        return temp;
    }
}
