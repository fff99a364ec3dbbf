/*
 * Lets the user pick a device for one surround channel slot (front, left, right or rear) from a
 * list with a blinking header illustration. The static factories pack every setting into the
 * fragment arguments; onCreate reads them back into fields and the slot-to-device map.
 * createContentView builds the header, and blinkRunnable toggles the header's transition layer
 * every second from onResume until onPause. Rows are built from the controller's device list, are
 * rebuilt on device or network events, and taps go through selectSpeaker. selectSpeaker either
 * explains a blocked device with a toast or dialog, or sends a local broadcast to open distance
 * setup or the left speaker check.
 */
package com.solrovia.playfi.surroundsetup;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.rearchannel.BaseSetupDialogFragment;
import com.solrovia.playfi.rearchannel.SetupType;
import com.solrovia.playfi.rearchannel.SpeakerHelper;
import com.solrovia.playfi.rearchannel.SpeakerType;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RearInfo;
import com.solrovia.playfi.sdk.controller.SortOrder;
import com.solrovia.playfi.sdk.controller.SourceType;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.solrovia.playfi.speaker.SpeakerIconResolver;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself with the controller in onResume and unregisters in onPause; the controller
 * callbacks act only while the fragment is resumed.
 */
public class RearChannelSpeakerSelectionFragment extends BaseSetupDialogFragment implements ControllerListener2
{
    /**
     * Static lookup tables filled once in the static block and shared by every instance; a
     * SpeakerType outside the four keys returns null, and unboxing that null into an int throws.
     */
    private static Map<SpeakerType, Integer> titleStringIds = new HashMap<>();
    private static Map<SpeakerType, Integer> descriptionStringIds = new HashMap<>();
    /**
     * Muted header image per slot, drawn under the selection image.
     */
    private static Map<SpeakerType, Integer> baseImageIds = new HashMap<>();
    /**
     * Selection image per slot; it becomes the transition layer that blinks between muted and
     * highlighted.
     */
    private static Map<SpeakerType, Integer> selectImageIds = new HashMap<>();

    static
    {
        // SpeakerType mapped to Title Resource, Speaker Description Resource, Base SpeakerType Image and Select SpeakerType Image
        titleStringIds.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, R.string.Set_As_Front);
        titleStringIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, R.string.Set_As_Left);
        titleStringIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, R.string.Set_As_Right);
        titleStringIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, R.string.Set_As_Rear);

        descriptionStringIds.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, R.string.Select_The_Front_Speaker_From_The_List_Below);
        descriptionStringIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, R.string.Select_The_Left_Surround);
        descriptionStringIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, R.string.Select_The_Right_Surround);
        descriptionStringIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, R.string.Select_The_Rear_Speaker);

        baseImageIds.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, R.drawable.surround_sound_front_select_speaker_base_image);
        baseImageIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, R.drawable.surround_sound_left_base_image);
        baseImageIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, R.drawable.surround_sound_right_base_image);
        baseImageIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, R.drawable.surround_sound_rear_base_image);

        selectImageIds.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, R.drawable.surround_sound_front_select_speaker);
        selectImageIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, R.drawable.surround_sound_left_select_speaker);
        selectImageIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, R.drawable.surround_sound_right_select_speaker);
        selectImageIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, R.drawable.surround_sound_rear_select_speaker);
    }

    /**
     * Only has an effect together with the stereo slot, where it switches the title, description,
     * row label and header images to the receiver variants.
     */
    private boolean rearReceiverDevice;
    private SetupType setupType;
    private SpeakerType deviceType;
    /**
     * Read only when the receiver flag and the stereo slot are both set: the header image lookups
     * accept only 1 or 2, and a value above 1 routes a valid selection to the left speaker check.
     */
    private int rearDeviceCount;
    /**
     * Forwarded to distance setup only when the tapped device is the one already stored for this
     * fragment's slot.
     */
    private String distance;
    private ImageView headerImage;
    /**
     * Second layer of the header drawable, assigned in createHeaderDrawable; the blink runnable
     * and onPause use it, so both need createContentView to have run first.
     */
    private TransitionDrawable headerTransition;
    private SpeakerIconResolver speakerIcons;
    private LocalBroadcastManager broadcastManager;
    /**
     * Slot-to-device map filled in onCreate; values may be null. It labels rows of
     * already-assigned devices, supplies the current front device for the 2.4 GHz check and
     * decides whether the stored distance is forwarded.
     */
    private Map<SpeakerType, Device> speakerDevices= new HashMap<>();

    /**
     * Singletons are taken once when the fragment is constructed and shared by every method here.
     */
    private final PlayFiController deviceController = PlayFiController.getInstance();
    private final UpdateManager updateManager = UpdateManager.getInstance();
    private final ApplicationSingleton speakerManager = ApplicationSingleton.getInstance();

    /**
     * Static constructor
     * @param setupType SetupType
     * @param deviceType SpeakerType
     * @param frontDevice Frontdevice
     * @param leftDevice Left device. Can be null for rear mode
     * @param rightDevice Right device. Can be null for rear mode
     * @param rearDevice Rear device. Can be null other than rear mode
     * @param rearReceiverDevice Flag for rear receiver device. Only applicable for rear mode
     * @param distance Distance selected for <code>deviceType</code> if any. Can be null.
     * @param rearDeviceCount Rear devices selected/available.
     */
    private static RearChannelSpeakerSelectionFragment createInstance( SpeakerType deviceType, SetupType setupType,
                                                         Device frontDevice, Device leftDevice, Device rightDevice,
                                                         Device rearDevice, boolean rearReceiverDevice, String distance,
                                                         int rearDeviceCount)
    {
        // Every value goes into the arguments Bundle so it survives fragment recreation; the keys
        // must match the ones onCreate reads.
        RearChannelSpeakerSelectionFragment fragment = new RearChannelSpeakerSelectionFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("SetupType", setupType);
        arguments.putSerializable("DeviceType", deviceType);
        arguments.putSerializable("FrontDevice", frontDevice);
        arguments.putSerializable("LeftDevice", leftDevice);
        arguments.putSerializable("RightDevice", rightDevice);
        arguments.putSerializable("RearDevice", rearDevice);
        arguments.putBoolean("RearReceiverDevice", rearReceiverDevice);
        arguments.putInt("RearDeviceCount", rearDeviceCount);
        arguments.putString("Distance", distance);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Creates setup fragment for front, left and right devices for surround
     * @param deviceType - The type of speaker this fragment is associated with.
     * @param setupType - Describes whether this fragment is part of channel selection proper, or being used to change
     *                    channel assignment.
     * @param frontDevice - The current frontDevice. May be null.
     * @param leftDevice - The current leftDevice. May be null.
     * @param rightDevice - The current rightDevice. May be null.
     * @param distance - The current distance for this device.
     * @return a fragment instance
     */
    public static RearChannelSpeakerSelectionFragment newInstance( SpeakerType deviceType, SetupType setupType,
            Device frontDevice, Device leftDevice, Device rightDevice, String distance)
    {
        // Rear device null and receiver flag false; with the flag false the fixed count of 2 never
        // changes the header images or the left-check path.
        return createInstance(deviceType, setupType, frontDevice, leftDevice, rightDevice, null, false, distance, 2);
    }

    /**
     * Creates setup fragment for rear devices
     * @param deviceType - The type of speaker this fragment is associated with.
     * @param setupType - Describes whether this fragment is part of channel selection proper, or being used to change
     *                    channel assignment.
     * @param frontDevice - The current frontDevice. May be null.
     * @param rearDevice - The current rearDevice. May be null.
     * @param rearReceiverDevice - {@code true} if rear device is a receiver.
     * @param distance - The current distance for this device.
     * @param rearDeviceCount Rear devices available/selected.
     * @return a fragment instance
     */
    public static RearChannelSpeakerSelectionFragment newRearInstance( SpeakerType deviceType, SetupType setupType,
            Device frontDevice, Device rearDevice, boolean rearReceiverDevice, String distance, int rearDeviceCount)
    {
        // Left and right are null here, so in rear mode no row can be labelled as left or right.
        return createInstance(deviceType, setupType, frontDevice, null, null, rearDevice, rearReceiverDevice, distance,
                rearDeviceCount);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments are set only by the factories; a fragment created any other way has none, and
        // the reads below would fail.
        Bundle arguments = getArguments();

        setupType = (SetupType)arguments.getSerializable("SetupType");
        deviceType = (SpeakerType)arguments.getSerializable("DeviceType");

        // Mapping front, left, right, rear devices
        speakerDevices.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, (Device) arguments.getSerializable("FrontDevice"));
        speakerDevices.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, (Device) arguments.getSerializable("LeftDevice"));
        speakerDevices.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, (Device) arguments.getSerializable("RightDevice"));
        speakerDevices.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, (Device) arguments.getSerializable("RearDevice"));

        // Missing keys fall back to Bundle defaults: false for the flag, 0 for the count and null
        // for the distance.
        rearReceiverDevice = arguments.getBoolean("RearReceiverDevice");
        rearDeviceCount = arguments.getInt("RearDeviceCount");
        distance = arguments.getString("Distance");
    }

    @Override
    protected boolean getPageChangeListener()
    {
        return true;
    }

    /**
     * The receiver title needs both the flag and the stereo slot. For example, with the flag set
     * but deviceType FRONT, the front speaker name is used.
     */
    @Override
    protected CharSequence getTitle()
    {
        // Get title based on [deviceType, rearReceiverDevice]
        return getString((rearReceiverDevice && deviceType == SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE) ? R.string.Receiver :
                SpeakerHelper.getSpeakerNameRes(deviceType));
    }

    @Override
    protected Drawable getCurrentItem()
    {
        // Back arrow combined with the icon for [deviceType]
        int resId = SpeakerHelper.getSpeakerIconRes(deviceType);

        // mutate() gives this drawable its own state, so the tint below does not change other
        // drawables loaded from the same resources.
        Drawable drawable = DrawableCompat.wrap(ApplicationSingleton.getInstance().combineImages(
                getResources(), R.drawable.generic_noskin_ic_arrow_back_small, resId).mutate());

        DrawableCompat.setTint(drawable, getResources().getColor(R.color.modular_menu_icon_color));

        return drawable;
    }

    @Override
    protected View createContentView(final Context context, ViewGroup container, Bundle savedInstanceState)
    {
        // Both helpers are assigned before the base content view is created, so anything that step
        // triggers can already use them.
        broadcastManager = LocalBroadcastManager.getInstance(context);

        speakerIcons = new SpeakerIconResolver(context);

        // The base view must exist before getListView() is used to attach the header.
        View rootView = super.createContentView(context, container, savedInstanceState);

        // Channel selection base image. This is the muted image.
        int baseImageId = getBaseImageResId(deviceType, rearReceiverDevice, rearDeviceCount);
        // Channel selection image. This is transitioned from muted to whites.
        int selectImageId = getSelectImageResId(deviceType, rearReceiverDevice, rearDeviceCount);

        // Inflate header view and add to list
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View headerView = inflater.inflate(R.layout.rearchannel_list_header_layout, null);
        // Returning true consumes every touch, so taps on the header never reach the list's item
        // handling.
        headerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Make this header view not clickable
                return true;
            }
        });
        TextView headerText = (TextView) headerView.findViewById(R.id.header_text);
        // Uses the receiver description only for the stereo slot with the flag; any other slot
        // uses the table lookup.
        headerText.setText(getDescriptionResId(deviceType, rearReceiverDevice));
        headerImage = (ImageView) headerView.findViewById(R.id.header_image);
        // Besides returning the drawable, this call stores headerTransition, which the blink logic
        // depends on.
        headerImage.setImageDrawable(createHeaderDrawable(context, baseImageId, selectImageId));
        // Used for blink logic
        headerImage.setTag(false);
        // Added as a list header, so it scrolls with the device rows.
        getListView().addHeaderView(headerView);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The first blink starts one second after resume; the runnable then reposts itself every
        // second until onPause removes it.
        headerImage.postDelayed(blinkRunnable, 1000);
        // Paired with removeVolumeListener in onPause, so controller events arrive only between
        // resume and pause.
        deviceController.addVolumeListener(this);
    }

    @Override
    public void onPause()
    {
        // Pending callbacks are removed before the tag and transition are reset, so a late run
        // cannot flip the state again; the next resume starts from the muted image with a forward
        // transition.
        super.onPause();

        // Remove pending animations
        headerImage.removeCallbacks(blinkRunnable);
        // Reset tag
        headerImage.setTag(false);
        // Reset transition
        headerTransition.resetTransition();

        deviceController.removeVolumeListener(this);
    }

    /**
     * Builds one row per candidate device and picks the label, icon, tint and clickability from
     * the first matching case: stereo pair, surround conflict, flagged device on a rear slot,
     * pending updates, then normal. In the normal case, devices the controller refuses as rear are
     * left out. Called again on device and network events.
     */
    @Override
    protected List<ListItemData> getThemeResId() {
        List<ListItemData> result = new ArrayList<ListItemData>();
        List<Device> devices = new ArrayList<>();

        // The flags and summaryBuilder are allocated once, and the same instances are passed to
        // getIcon for every device in the loop.
        AtomicBoolean setActive = new AtomicBoolean(false);
        AtomicBoolean showsetuptext = new AtomicBoolean(false);
        AtomicBoolean setGoodBackground = new AtomicBoolean(false);
        AtomicBoolean setBackgroundRed = new AtomicBoolean(false);
        StringBuilder summaryBuilder = new StringBuilder();

        Resources res = getResources();
        // Whether selecting rear devices
        boolean rearSelection = false;
        // The front slot keeps only devices that support the rear channel source or have a forced
        // MCU update. Left and right fall through into the stereo case, so all three rear slots
        // take the full alphabetical list.
        switch(deviceType) {
            case SPEAKER_TYPE_FRONT_DEVICE:
                List<Device> allDevices = deviceController.getDevicesBySource(SourceType.PLAY_FI, SortOrder.ALPHABETICAL);
                for(Device device : allDevices) {
                    if(device.supportsSourceType(SourceType.REAR_CHANNEL)) {
                        devices.add(device);
                    } else if(speakerManager.hasMcuUpdateForced(device, true)) {
                        devices.add(device);
                    }
                }
                break;

            case SPEAKER_TYPE_SURROUND_LEFT_DEVICE:
                rearSelection = true;
            case SPEAKER_TYPE_SURROUND_RIGHT_DEVICE:
                rearSelection = true;
            case SPEAKER_TYPE_SURROUND_STEREO_DEVICE:
                rearSelection = true;
                // Replaces the empty list with the controller's list instead of copying into it.
                devices = deviceController.getDevicesBySource(SourceType.PLAY_FI, SortOrder.ALPHABETICAL);
                break;
        }

        // Palette index; it advances only when a row's icon was set active, so inactive and
        // blocked rows do not use up a color.
        int i = 0;
        for(Device device : devices) {
            boolean canBeRearDevice = true;

            // Modulo cycles through the palette. For example, with four colors, i = 5 gives index
            // 1.
            int color = i % SpeakerIconResolver.iconColors.size();
            int mColor = SpeakerIconResolver.iconColors.get(color);

            // The Device is the row payload; onItemSelected and isItemDraggable cast it back.
            ListItemData combo = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_AUDIO_CUE);
            String name = device.getName();
            combo.setPayload(device);

            boolean mcuUpdate = speakerManager.hasMcuUpdateForced(device, true);

            boolean updateAvailable;
            boolean updateRequired;
            // UPDATE means an optional update. MANDATORY_UPDATE and RECOVERY_UPDATE mean a
            // required one. Every other status, including NO_UPDATE and NO_LONGER_SUPPORTED,
            // counts as neither.
            switch (updateManager.getUpdateStatusFor(device)) {
                case UPDATE:
                    updateAvailable = true;
                    updateRequired = false;
                    break;
                case MANDATORY_UPDATE:
                case RECOVERY_UPDATE:
                    updateAvailable = false;
                    updateRequired = true;
                    break;
                default:
                    updateAvailable = false;
                    updateRequired = false;
                    break;
            }

            // Blocked rows stay clickable so a tap reaches selectSpeaker, which shows the matching
            // toast. The case order matters: a stereo pair with pending updates shows only the
            // pair message.
            if(device.getKind() == Device.DeviceKind.STEREO_PAIRED_DEVICES) {
                combo.setClickable(true);
                combo.setLabel(getString(R.string.Break_Stereo_Pair_To_Use_Here));
                combo.setIcon(getResources().getDrawable(R.drawable.modular_icon_speaker_in_use_blocking));
            } else if (isSurroundSpeaker(device) && hasSurroundSetupConflict((RearInfo)device)) {
                combo.setClickable(true);
                combo.setLabel(getString(R.string.Delete_Surround_Setup_To_Use));
                combo.setIcon(getResources().getDrawable(R.drawable.modular_icon_speaker_in_use_blocking));
            } else if (rearSelection && ApplicationSingleton.isFlaggedDevice(device)) {
                combo.setClickable(true);
                combo.setLabel(getString(R.string.Unsupported_Device));
                combo.setIcon(getResources().getDrawable(R.drawable.modular_icon_speaker_in_use_blocking));
            } else if (mcuUpdate || updateAvailable || updateRequired) {
                boolean needPlayFiUpdate = false;
                int iconResource;
                String label;

                if(mcuUpdate) {
                    iconResource = R.drawable.modular_icon_speaker_update_mcu;
                    needPlayFiUpdate = true;

                    // Counts the MCU update plus a PlayFi update when one is required, or when any
                    // update exists on a rear slot. For example, a rear slot with forced MCU and
                    // status UPDATE gives 2; the front slot with forced MCU and status UPDATE
                    // gives 1.
                    int updatesRequired = (updateRequired || (rearSelection && updateAvailable)) ? 2 : 1;
                    label = getResources().getQuantityString(R.plurals.Updates_Required, updatesRequired, updatesRequired);
                } else {
                    iconResource = R.drawable.modular_icon_speaker_update;
                    // Without an MCU update, a required update, or any update on a rear slot,
                    // gives a red, clickable "required" row. An optional update on the front slot
                    // gives a black, non-clickable "available" row.
                    if(updateRequired || rearSelection) {
                        needPlayFiUpdate = true;
                        label = getResources().getQuantityString(R.plurals.Updates_Required, 1, 1);
                    } else {
                        label = getResources().getQuantityString(R.plurals.Updates_Available, 1, 1);
                    }
                }

                combo.setClickable(needPlayFiUpdate);
                combo.setLabel(label);
                combo.setIcon(getResources().getDrawable(iconResource));

                if (needPlayFiUpdate) {
                    combo.setTint(false, res.getColor(android.R.color.holo_red_dark));
                } else {
                    combo.setTint(false, res.getColor(android.R.color.black));
                }
            } else {
                // If the rear check throws, canBeRearDevice stays true and the device is listed.
                // Refused devices get no row at all, and the palette index is unchanged.
                if (rearSelection) {
                    try {
                        canBeRearDevice = deviceController.isDeviceAllowedToBeRear(device);
                    } catch (Device.DeviceException e) {
                    }

                    if(!canBeRearDevice) {
                        AppLog.debug("RearChannelSpeakerSelectionFragment", "Device [" + name + "] can't be a rear device");
                        continue;
                    }
                }

                // getIcon fills the shared flags and summaryBuilder, which the lines below read
                // for this device.
                Drawable icon = speakerIcons.getIcon(
                        device, mColor, setActive, showsetuptext, summaryBuilder, setGoodBackground, setBackgroundRed);

                combo.setIcon(icon);
                // Advance to the next icon color only when the icon was set active
                if(setActive.get()) {
                    i++;
                }

                // Clickability follows setGoodBackground. When it is false, setTint receives true
                // with the placeholder color, and red versus black applies only to clickable rows.
                combo.setClickable(setGoodBackground.get());
                int bgColor = -666;
                if (setGoodBackground.get()) {
                    if (setBackgroundRed.get()) {
                        bgColor = res.getColor(android.R.color.holo_red_dark);
                    } else {
                        bgColor = res.getColor(android.R.color.black);
                    }
                }
                combo.setTint(!setGoodBackground.get(), bgColor);

                // Either the summary replaces the label, or a non-empty summary is appended to the
                // title, for example "Kitchen (summary)".
                if(showsetuptext.get()) {
                    combo.setLabel(summaryBuilder.toString());
                } else {
                    if(summaryBuilder.length() > 0) {
                        name = name + " (" + summaryBuilder + ")";
                    }
                }

                // A device already assigned to a slot is labelled with that slot's role, or the
                // receiver label for the stereo slot when rearReceiverDevice is set.
                if(!showsetuptext.get()) {
                    // Returns the first matching slot in HashMap iteration order, so if one device
                    // were stored in two slots, which label appears is not fixed.
                    SpeakerType speakerType = findSpeakerType(device);
                    if (speakerType != null) {
                        combo.setLabel(getString(updateVisibleItems(speakerType, rearReceiverDevice)));
                    }
                }
            }

            // Every row, blocked ones included, gets the device name as its title and is marked
            // checked.
            combo.setTitle(name);
            combo.setChecked(true);
            result.add(combo);
        }

        return result;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData combo) {
        // A null item is ignored; otherwise the tap counts as a first click, so the 2.4 GHz
        // warning check can run.
        if (combo != null) {
            Device device = (Device)combo.getPayload();
            selectSpeaker(device, true);
        }
    }

    @Override
    protected void onLearnMoreClicked(Device device) {
        // Passes firstClick false, which skips the 2.4 GHz warning check in selectSpeaker.
        selectSpeaker(device, false);
    }

    /**
     * Handles the row's audio cue. A DeviceConnectTask starts unless the update status is
     * mandatory, recovery or no longer supported; a row without a payload does nothing, and the
     * method returns true in every case.
     */
    @Override
    protected boolean isItemDraggable(ListItemData item, int position)
    {
        // audio cue clicked -> perform tap cue. Must return true to indicate
        // the click was handled
        Device device = (Device) item.getPayload();
        if (device != null)
        {
            UpdateType type = updateManager.getUpdateStatusFor(device);
            if (type != UpdateType.MANDATORY_UPDATE && type != UpdateType.NO_LONGER_SUPPORTED && type != UpdateType.RECOVERY_UPDATE)
            {
                new DeviceConnectTask(device).execute();
            } else {
                AppLog.warn("RearChannelSpeakerSelectionFragment", "audio cue clicked for MANDATORY_UPDATE device!");
            }
        }
        return true;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_RearChannel;
    }

    @Override
    protected String getLogTag() {
        return "RearChannelSpeakerSelectionFragment";
    }

    /**
     * Events arriving while paused are dropped, and onResume does not rebuild the rows. Events
     * other than FOUND_DEVICES and NETWORK_HAS_CHANGED are ignored.
     */
    @Override
    public void onControllerEvent(ControllerEvent controllerEvent, String msg, SpeakerEnums.ZoneLayout zoneLayout)
    {
        if (isResumed())
        {
            switch (controllerEvent)
            {
                case FOUND_DEVICES:
                case NETWORK_HAS_CHANGED:
                    setItems(getThemeResId());
                    break;
            }
        }
    }

    private LayerDrawable createHeaderDrawable(Context context, int baseImageId, int selectImageId) {
        // Layer 1 must be a TransitionDrawable, or the cast throws; storing it in the field is
        // what lets the blink and pause logic reach it.
        LayerDrawable layerDrawable = SpeakerHelper.createLayerDrawable(context, baseImageId, selectImageId, true);
        headerTransition = (TransitionDrawable) layerDrawable.getDrawable(1);
        return layerDrawable;
    }

    private boolean isMiniJackConnected(Device device)
    {
        // True only when an auxiliary input is plugged in and the device's role is SPEAKER;
        // selectSpeaker then shows the unplug toast.
        return (deviceController.isAuxiliaryPluggedIntoDevice(device) && SpeakerEnums.DeviceRole.SPEAKER == device.getRole());
    }

    /**
     * The local deviceType shadows the field. Returns null when the device is in no slot, and null
     * map values never match.
     */
    private SpeakerType findSpeakerType(Device device) {
        SpeakerType deviceType = null;

        for(Map.Entry<SpeakerType, Device> entry : speakerDevices.entrySet()) {
            Device checkDevice = entry.getValue();
            if(device.equals(checkDevice)) {
                deviceType = entry.getKey();
                break;
            }
        }

        return deviceType;
    }

    /**
     * For example, the stereo slot with the flag gives Set_As_Receiver, and the left slot gives
     * Set_As_Left from titleStringIds.
     */
    private static int updateVisibleItems(SpeakerType deviceType, boolean rearReceiverDevice)
    {
        // The receiver flag overrides the slot label for the stereo slot only. Otherwise deviceType
        // must be one of the four mapped types, or unboxing the null lookup throws.
        return (rearReceiverDevice && deviceType == SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE) ?
                R.string.Set_As_Receiver : titleStringIds.get(deviceType);
    }

    /**
     * Whether processing rear receiver with atleast 2 rear devices applicable?
     * @return {@code true} for receiver with 2 or more rear devices
     */
    private boolean isReceiverWithRears() {
        // For example, the stereo slot with the receiver flag and a count of 2 gives true; a count
        // of 1 or no receiver flag gives false.
        return (deviceType == SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE && rearReceiverDevice && rearDeviceCount > 1);
    }

    private void launchDistanceSetup(Device device, SpeakerType speakerType) {
        // Sends the distance-setup intent to local broadcast receivers with the preview flag set
        // to true.
        Intent intent = buildDistanceIntent(device, speakerType, true);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Launch left speaker check fragment.
     * @param device For left device
     */
    private void launchLeftSpeakerCheck(Device device) {
        // The distance intent is built for the left slot with the preview flag false, then nested
        // as an extra in the check intent and sent with it.
        Intent distanceIntent = buildDistanceIntent(device, SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, false);

        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.surround_sound.check_left_speaker_fragment");
        intent.putExtra("com.solrovia.playfi.surround_sound.device_serializable_arg", device);
        intent.putExtra("com.solrovia.playfi.surround_sound.distance_launch_intent_arg", distanceIntent);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds intent with setup parameters.
     * @param device Device
     * @param speakerType SpeakerType to setup
     * @param rearProceedToSetupPreview Should proceed to setup preview or a confirmation layer
     * @return Intent with parameters set for broadcast.
     */
    private Intent buildDistanceIntent(Device device, SpeakerType speakerType, boolean rearProceedToSetupPreview) {
        Intent intent = new Intent();
        // The stored distance belongs to this fragment's slot, so it goes out only when the tapped
        // device is that slot's current device; otherwise the extra is null.
        String localDistance = device.equals(speakerDevices.get(deviceType)) ? distance : null;
        intent.setAction("com.solrovia.playfi.surround_sound.select_distance_setup_fragment");
        intent.putExtra("com.solrovia.playfi.surround_sound.device_serializable_arg", device);
        intent.putExtra("com.solrovia.playfi.surround_sound.distance_string_arg", localDistance);
        // The device-type extra is always this fragment's slot, while the display type is the
        // argument. They differ for the left speaker check: the slot is stereo and the display
        // type is left.
        intent.putExtra("com.solrovia.playfi.surround_sound.device_type_serializable_arg", deviceType);
        intent.putExtra("com.solrovia.playfi.surround_sound.display_device_type_serializable_arg", speakerType);
        intent.putExtra("com.solrovia.playfi.surround_sound.setup_type_serializable_arg", setupType);
        intent.putExtra("RearProceedToSetupPreview", rearProceedToSetupPreview);
        intent.putExtra("com.solrovia.playfi.surround_sound.distance_fragment_tag_string_arg",
                "SurroundSoundSelectDistanceFragment");

        return intent;
    }

    private boolean isWirelessSpeaker(Device device)
    {
        // Only the first entry is checked
        Map.Entry<?, SpeakerEnums.NetworkType> entry = device.getNetworkTypeMap().entrySet().iterator().next();

        SpeakerEnums.NetworkType type = entry.getValue();

        if (type == SpeakerEnums.NetworkType.WIRELESS_2_4_G)
        {
            return true;
        }

        return false;
    }

    /**
     * Whether the speaker is a surround speaker?
     * @param device Device
     * @return {@code true} for surround speaker. {@code false} otherwise
     */
    private boolean isSurroundSpeaker(Device device) {
        // A null device gives false.
        return device instanceof RearInfo;
    }

    /**
     * Does surround speaker suffers from surround setup conflict?
     * @param rearInfo RearInfo
     * @return {@code true} for device with conflicts. {@code false} in the event surround speaker could be used.
     */
    private boolean hasSurroundSetupConflict(RearInfo rearInfo) {
        // Starts false, so a DeviceException counts as a conflict.
        boolean canBePart = false;

        try {
            canBePart = deviceController.isRearChannelPaired(rearInfo);
        } catch (Device.DeviceException e) { }

        return !canBePart;
    }

    /**
     * Applies the checks in order and acts on the first that matches; firstClick is true for row
     * taps and false for the learn-more action.
     */
    private void selectSpeaker(Device device, boolean firstClick)
    {
        boolean rearSelection;
        // The labelled break sets the flag for the three rear slots; only the front slot reaches
        // the false assignment.
        compareblock:
        {
            switch (deviceType)
            {
                case SPEAKER_TYPE_SURROUND_LEFT_DEVICE:
                case SPEAKER_TYPE_SURROUND_RIGHT_DEVICE:
                case SPEAKER_TYPE_SURROUND_STEREO_DEVICE:
                    rearSelection = true;
                    break compareblock;
            }
            rearSelection = false;
        }
        if (device.getKind() == Device.DeviceKind.STEREO_PAIRED_DEVICES)
        {
            Toast.makeText(getThemedContext(), R.string.Break_Stereo_Pair_To_Use_Here, Toast.LENGTH_SHORT).show();
        }
        else if (rearSelection && ApplicationSingleton.isFlaggedDevice(device))
        {
            Toast.makeText(getThemedContext(), R.string.Device_Is_Not_Powerful_Surround_Speaker, Toast.LENGTH_SHORT).show();
        }
        else if (isMiniJackConnected(device))
        {
            Toast.makeText(getThemedContext(), R.string.Unplug_mini_jack_to_use, Toast.LENGTH_SHORT).show();
        }
        else if (isSurroundSpeaker(device)) {
            if (hasSurroundSetupConflict((RearInfo)device)) {
                Toast.makeText(getThemedContext(), R.string.Delete_Surround_Setup_To_Use, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getThemedContext(), R.string.Setting_Change_In_Progress, Toast.LENGTH_SHORT).show();
            }
        }
        else if (deviceController.isUpdateInProgressForDevice(device))
        {
            Toast.makeText(getThemedContext(), R.string.Update_In_Progress, Toast.LENGTH_SHORT).show();
        }
        else if (speakerManager.hasMcuUpdateForced(device, true))
        {
            showDialog(SpeakerHelper.DialogType.MCU_UPDATE_DIALOG, device);
        }
        else if (!ApplicationSingleton.isMandatoryUpdate(device)
                && (!rearSelection || updateManager.getUpdateStatusFor(device) == UpdateType.NO_UPDATE))
        {
            // If the check fails, the device is treated as not being set up
            boolean beingSetup = false;

            try {
                // A device the controller reports as already paired gets the "being set up" toast
                // instead of setup.
                beingSetup = deviceController.isRearChannelDevicePaired(device);
            } catch (Device.DeviceException e) { }

            if(!beingSetup) {
                boolean sameDevice = true;
                // A 2.4 GHz wireless device other than the front device needs a warning first
                if(firstClick && !rearSelection && isWirelessSpeaker(device)) {
                    Device frontDevice = speakerDevices.get(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE);
                    // For example, with a null front device or a different front device,
                    // sameDevice is false and the 2.4 GHz warning dialog opens instead of setup.
                    sameDevice = frontDevice != null && frontDevice.equals(device);
                }

                if(sameDevice) {
                    // A receiver with at least two rears goes through the left speaker check;
                    // every other valid selection opens distance setup for this slot.
                    if (isReceiverWithRears()) {
                        launchLeftSpeakerCheck(device);
                    } else {
                        launchDistanceSetup(device, deviceType);
                    }
                } else {
                    showDialog(SpeakerHelper.DialogType.MASTER_CONNECTED_24_WARNING_DIALOG, device);
                }
            } else {
                // The string resource is formatted with the device name.
                Toast.makeText(getThemedContext(), String.format(getString(R.string.Device_Being_Setup), device.getName()), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            // Reached for mandatory-update devices, and for rear slots whose update status is
            // anything other than NO_UPDATE.
            showDialog(SpeakerHelper.DialogType.MANDATORY_CAPRICA_UPDATE_DIALOG, device);
        }
    }

    private static int getDescriptionResId(SpeakerType deviceType, boolean rearReceiverDevice){
        // Outside the receiver case, a deviceType not in the table makes the unboxing throw.
        return (rearReceiverDevice && deviceType ==  SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE) ?
                R.string.Select_The_Receiver : RearChannelSpeakerSelectionFragment.descriptionStringIds.get(deviceType);
    }

    /**
     * For the receiver on the stereo slot, only counts 1 and 2 have images. The else branch reads
     * the field, not the parameter; the only caller passes the field, so both agree.
     */
    private int getBaseImageResId(SpeakerType deviceType, boolean rearReceiverDevice, int rearDeviceCount) {
        int baseImageId;

        if(deviceType == SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE && rearReceiverDevice) {
            switch (rearDeviceCount) {
                case 1:
                    baseImageId = R.drawable.surround_sound_receiver_one_speaker_select_receiver_base;
                    break;
                case 2:
                    baseImageId = R.drawable.surround_sound_receiver_two_speaker_select_receiver_base;
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported rear devices ["
                            + rearDeviceCount
                            + "]");
            }
        } else {
            baseImageId = baseImageIds.get(this.deviceType);
        }

        return baseImageId;
    }

    /**
     * Mirrors getBaseImageResId with the selection images, including the same exception for
     * unsupported counts.
     */
    private int getSelectImageResId(SpeakerType deviceType, boolean rearReceiverDevice, int rearDeviceCount) {
        int selectImageId;

        if(deviceType == SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE && rearReceiverDevice) {
            switch (rearDeviceCount) {
                case 1:
                    selectImageId = R.drawable.surround_sound_receiver_one_speaker_select_receiver;
                    break;
                case 2:
                    selectImageId = R.drawable.surround_sound_receiver_two_speaker_select_receiver_device;
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported rear devices ["
                            + rearDeviceCount
                            + "]");
            }
        } else {
            selectImageId = selectImageIds.get(this.deviceType);
        }

        return selectImageId;
    }

    /**
     * The view tag holds the current direction and must already be a Boolean set in
     * createContentView, or the unboxing fails. A false tag runs the transition forward over 1000
     * ms, and a true tag reverses it. Each run flips the tag and reposts after one second, so
     * transitions run back to back.
     */
    private Runnable blinkRunnable = new Runnable() {

        @Override
        public void run() {
            Boolean val = (Boolean)headerImage.getTag();
            if(val) {
                headerTransition.reverseTransition(1000);
            } else {
                headerTransition.startTransition(1000);
            }

            headerImage.setTag(!val);
            headerImage.postDelayed(this, 1000L);
        }
    };
}
