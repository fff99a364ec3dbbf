/*
 * Drives an abstract surround-speaker assignment screen in which subclasses supply the speaker
 * positions, header artwork and setup flags. Each position keeps a device and a distance string in
 * two maps, and the screen shows one list row per position plus a header image whose per-position
 * layers pulse while that position has no device. Tapping a row or a coloured region of the header
 * sends a local broadcast asking for speaker selection; results come back through setDevice, and
 * refreshList then rebuilds the rows, the header layers and the Done button. onCreate must fill
 * speakerTypes before any other method runs, because nearly every method loops over it, and
 * createContentView must set headerImage and doneButton before onResume uses them.
 */
package com.solrovia.playfi.surroundsetup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.rearchannel.SetupType;
import com.solrovia.playfi.rearchannel.SpeakerHelper;
import com.solrovia.playfi.rearchannel.SpeakerType;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages Speaker Setup List
 *
 */
public abstract class SpeakerSetupListFragment extends DummyTaskListFragment implements ControllerListener2 {

    /**
     * Intent extra names per position, used by both the Done broadcast and the speaker-select
     * broadcast; all four speaker types have an entry.
     */
    private static Map<SpeakerType, String> deviceExtraKeys = new HashMap<>();
    private static Map<SpeakerType, String> distanceExtraKeys = new HashMap<>();

    private static Map<SpeakerType, Integer> titleResIds = new HashMap<>();
    private static Map<SpeakerType, Integer> nameResIds = new HashMap<>();

    /**
     * Fixed Bundle keys per position, used only by saveResultSet and restoreResultSet.
     */
    private static Map<SpeakerType, String> deviceBundleKeys = new HashMap<>();
    private static Map<SpeakerType, String> distanceBundleKeys = new HashMap<>();

    static {
        deviceExtraKeys.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE,
                "com.solrovia.playfi.surround_sound.front_device_serializable_arg");
        deviceExtraKeys.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE,
                "com.solrovia.playfi.surround_sound.left_device_serializable_arg");
        deviceExtraKeys.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE,
                "com.solrovia.playfi.surround_sound.right_device_serializable_arg");
        deviceExtraKeys.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE,
                "com.solrovia.playfi.surround_sound.rear_device_serializable_arg");

        distanceExtraKeys.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE,
                "com.solrovia.playfi.surround_sound.front_distance_string_arg");
        distanceExtraKeys.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE,
                "com.solrovia.playfi.surround_sound.left_distance_string_arg");
        distanceExtraKeys.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE,
                "com.solrovia.playfi.surround_sound.right_distance_string_arg");
        distanceExtraKeys.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE,
                "com.solrovia.playfi.surround_sound.rear_distance_string_arg");

        titleResIds.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, R.string.Set_Front);
        titleResIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, R.string.Set_Surround_Left);
        titleResIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, R.string.Set_Surround_Right);
        titleResIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, R.string.Set_Surround_Rear);

        nameResIds.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, R.string.Front);
        nameResIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, R.string.Left);
        nameResIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, R.string.Right);
        nameResIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, R.string.Rear);

        deviceBundleKeys.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, "FrontDevice");
        deviceBundleKeys.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, "LeftDevice");
        deviceBundleKeys.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, "RightDevice");
        deviceBundleKeys.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, "RearDevice");

        distanceBundleKeys.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, "FrontDistance");
        distanceBundleKeys.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, "LeftDistance");
        distanceBundleKeys.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, "RightDistance");
        distanceBundleKeys.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, "RearDistance");
    }

    /**
     * Set once in onCreate; its order fixes the row order in the list and the stacking order of
     * the header layers.
     */
    private List<SpeakerType> speakerTypes;
    private final PlayFiController controller = PlayFiController.getInstance();

    private ImageView headerImage;
    /**
     * Per-position header layer, rebuilt by buildLayerDrawable; only positions without a device
     * hold a TransitionDrawable, so only those blink.
     */
    private Map<SpeakerType, Drawable> drawables = new HashMap<>();
    private Button doneButton;

    /**
     * Every supported type is a key from onCreate on, with a null value while unassigned; a
     * distance is either one integer string or two integers joined by "$".
     */
    private Map<SpeakerType, Device> devices = new HashMap<>();
    private Map<SpeakerType, String> distances = new HashMap<>();

    /**
     * Blinks every unassigned layer, using the header image's Boolean tag as the phase: false
     * starts the transitions forward, true reverses them, then the tag flips and the runnable
     * reposts itself, so one full pulse takes 2000 ms.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {

            // The tag must already hold a Boolean; onResume and updateHeaderImage set it to false
            // before any post, since a null tag would fail on unboxing.
            Boolean on = (Boolean) headerImage.getTag();
            if (on) {
                for (SpeakerType st : speakerTypes) {
                    Drawable dr = drawables.get(st);
                    if (dr instanceof TransitionDrawable) {
                        ((TransitionDrawable) dr).reverseTransition(1000);
                    }
                }
            } else {
                for (SpeakerType st : speakerTypes) {
                    Drawable dr = drawables.get(st);
                    if (dr instanceof TransitionDrawable) {
                        ((TransitionDrawable) dr).startTransition(1000);
                    }
                }
            }

            headerImage.setTag(!on);
            headerImage.postDelayed(this, 1000);
        }
    };

    // *****************************************************************************************************************
    // ENTITY CLASS ABSTRACTIONS
    // *****************************************************************************************************************

    /**
     * Determines which speaker types will be shown. The components will be put on the UI in order
     * of the list returned by this method.<p>
     * IMPLEMENTATION: The implementation must return at least one supported type.
     *
     * @return the supported types
     */
    protected abstract List<SpeakerType> getSupportedTypes();

    /**
     * Provides the background resource for the UI
     *
     * @return the background resource id
     */
    protected abstract int getBackgroundResId();

    /**
     * Provides the pressed image resource for the UI
     *
     * @return the press image resource id
     */
    protected abstract int getPressImageResId();

    /**
     * Gets the setup type used for UI behavior
     *
     * @return the setup type
     */
    protected abstract SetupType getSetupType();

    /**
     * @return true if the rear channel uses a rear receiver device
     */
    protected abstract boolean hasRearReceiver();

    /**
     * The number of rear devices
     *
     * @return the number of rear devices
     */
    protected abstract int getRearDeviceCount();

    /**
     * Provides the drawable that represents the given speaker in the header image
     *
     * @param type the speaker type
     * @return the drawable resource to represent the speaker on the UI, -1 if none
     */
    protected abstract int updateVisibleItems(SpeakerType type);

    /**
     * Gets the speaker type for the given pixel color of the press image
     *
     * @param color the color provided
     * @return the speaker type, null if not known
     */
    protected abstract SpeakerType getSpeakerTypeAt(int color);

    /**
     * Determines if given speaker type is a rear channel
     *
     * @param type the speaker type to check
     * @return true if the speaker type is a rear channel
     */
    protected abstract boolean isRearSpeaker(SpeakerType type);


    // *****************************************************************************************************************
    // ABSTRACT LIST MANAGEMENT
    // *****************************************************************************************************************

    @Override
    protected final int getLayoutResId() {
        return R.layout.generic_loading_list_with_footer_button;
    }

    @Override
    protected final int getContentThemeResId() {
        return R.style.Theme_RearChannel;
    }

    @Override
    protected final boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected final CharSequence getTitle() {
        return getString(R.string.Surround_Setup);
    }

    @Override
    protected final Drawable getActionBarIcon() {

        // The back arrow and surround icon are combined into one drawable, which is mutated before
        // tinting so the tint does not alter state shared with other users of the same resources.
        Drawable d = ApplicationSingleton.getInstance().combineImages(getResources(),
                R.drawable.generic_noskin_ic_arrow_back_small,
                R.drawable.modular_icon_surround_sound).mutate();
        d = DrawableCompat.wrap(d);
        DrawableCompat.setTint(d, ContextCompat.getColor(getThemedContext(), R.color.modular_menu_icon_color));

        return d;
    }

    @Override
    protected final void onItemSelected(AdapterView<?> parent, View view, int position, long id,
                                        ListItemData item) {

        // A null item is ignored.
        if (item != null) {
            SpeakerType type = (SpeakerType) item.getPayload();
            // The stored distance goes along, and it is null for a position that has no device
            // yet.
            launchSpeakerSelect(type, distances.get(type));
        }
    }

    /**
     * Builds one row per supported type in speakerTypes order, taking the current device and
     * distance from the maps.
     */
    @Override
    protected final List<ListItemData> getThemeResId() {

        List<ListItemData> list = new ArrayList<>();

        for (SpeakerType spt : speakerTypes) {
            list.add(createListItem(spt, devices.get(spt), distances.get(spt),
                    SpeakerHelper.getSpeakerIconRes(spt), getTitleResId(spt), getNameResId(spt)));
        }

        return list;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Done is shown only when every position has a device.
        updateDoneButtonVisibility();

        // Resetting the phase to false makes the first tick run the transitions forward.
        headerImage.setTag(false);
        headerImage.postDelayed(blinkRunnable, 1000);

        // Registering here is what delivers onControllerEvent, and onPause removes it.
        controller.addVolumeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopping the runnable and resetting each transition leaves the layers in their start
        // state while the screen is not visible.
        headerImage.removeCallbacks(blinkRunnable);
        headerImage.setTag(false);

        for (SpeakerType st : speakerTypes) {

            Drawable dr = drawables.get(st);
            if (dr instanceof TransitionDrawable) {
                ((TransitionDrawable) dr).resetTransition();
            }
        }

        controller.removeVolumeListener(this);
    }

    /**
     * Assigns a device to one position, and a device can hold only one position. For example, if
     * device D sits at LEFT, setDevice(RIGHT, D, "120") clears LEFT's device and distance, then
     * stores D with "120" at RIGHT. device must be non-null because equals is called on it.
     */
    public final void setDevice(SpeakerType speakerType, Device device, String distance) {

        // remove duplicate device from any other type
        for (SpeakerType spt : speakerTypes) {
            if (spt != speakerType && device.equals(devices.get(spt))) {
                devices.put(spt, null);
                distances.put(spt, null);
            }
        }

        devices.put(speakerType, device);
        distances.put(speakerType, distance);

        refreshList();
    }


    // *****************************************************************************************************************
    // CONTROLLER LISTENER
    // *****************************************************************************************************************

    @Override
    public void onControllerEvent(ControllerEvent event, String message, SpeakerEnums.ZoneLayout zoneLayout) {

        // Events arriving while the fragment is not resumed are dropped, so a lost device is
        // cleared only on a later event.
        if (!isResumed()) {
            return;
        }

        switch (event) {
            case NETWORK_HAS_CHANGED:
            case FOUND_DEVICES:

                // When no position is assigned there is nothing to drop.
                if (hasAnyDevice()) {

                    boolean requiresRefresh = false;

                    // This local list hides the field, so the map is reached through this.devices
                    // below.
                    List<Device> devices = controller.getDevices();

                    // remove any lost devices
                    for (SpeakerType spt : speakerTypes) {
                        // A null device list marks every assigned device as lost.
                        if (isDeviceLost(this.devices.get(spt), devices)) {
                            this.devices.put(spt, null);
                            this.distances.put(spt, null);
                            requiresRefresh = true;
                        }
                    }

                    // The list and header are rebuilt only when at least one position was cleared.
                    if (requiresRefresh) {
                        refreshList();
                    }
                }

                break;

            default:
                break;
        }
    }


    // *****************************************************************************************************************
    // SAVE / RESTORE
    // *****************************************************************************************************************

    @Override
    protected void saveResultSet(Bundle dest, String key) {

        // Stores each position's device and distance under its fixed Bundle key; the key argument
        // is passed only to the superclass.
        for (SpeakerType spt : speakerTypes) {
            dest.putSerializable(deviceBundleKeys.get(spt), devices.get(spt));
            dest.putString(distanceBundleKeys.get(spt), distances.get(spt));
        }

        super.saveResultSet(dest, key);
    }

    @Override
    protected void restoreResultSet(Bundle src, String key) {

        // Relies on speakerTypes already being set by onCreate; a key missing from the Bundle
        // restores that position as null.
        for (SpeakerType spt : speakerTypes) {
            devices.put(spt, (Device) src.getSerializable(deviceBundleKeys.get(spt)));
            distances.put(spt, src.getString(distanceBundleKeys.get(spt)));
        }

        super.restoreResultSet(src, key);
    }


    // *****************************************************************************************************************
    // FRAGMENT LIFECYCLE
    // *****************************************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The supported types are read before super.onCreate, so speakerTypes and the map keys are
        // in place when the base class continues.
        speakerTypes = getSupportedTypes();
        if (speakerTypes == null || speakerTypes.size() == 0) {
            throw new IllegalStateException("Supported Types Mandatory");
        }

        // Every position starts unassigned.
        for (SpeakerType spt : speakerTypes) {
            devices.put(spt, null);
            distances.put(spt, null);
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the base content, then adds a header made of a text line, the layered speaker image
     * and a press image, and wires the Done button.
     */
    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.createContentView(context, container, savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerLayout = inflater.inflate(R.layout.rearchannel_list_header_layout, null);

        TextView headerTextView = (TextView) headerLayout.findViewById(R.id.header_text);
        headerTextView.setText(R.string.Select_A_Speaker_Position_To_Setup_Speaker);

        headerImage = (ImageView) headerLayout.findViewById(R.id.header_image);
        // Builds the layers from the current devices and sets the blink phase tag.
        updateHeaderImage(context);

        // The press image is used for hit testing: handleTouch reads its pixel colour under the
        // finger and getSpeakerTypeAt maps that colour to a position.
        ImageView pressHeaderImageView = (ImageView) headerLayout.findViewById(R.id.press_header_image);
        pressHeaderImageView.setImageResource(getPressImageResId());

        //Touch handler to prevent accidental activation of list
        View.OnTouchListener pressedTouchListener = new View.OnTouchListener() {
            // Absorbs touches on the header text so they do not reach the list as a row press.
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // return true to absorb touches on this view
                return true;
            }
        };

        View pressHeaderImageViewContainer = headerLayout.findViewById(R.id.header_image_container);

        headerTextView.setOnTouchListener(pressedTouchListener);

        // Only ACTION_UP acts, but every touch event is absorbed.
        pressHeaderImageViewContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:

                        //The image view is matching the parent size but is offset due to padding so we'll need to translate that offset into the bitmap
                        int x = (int) event.getX() - v.getPaddingLeft();
                        int y = (int) event.getY() - v.getPaddingTop();

                        int viewActualWidth = v.getWidth() - (v.getPaddingLeft() + v.getPaddingRight());
                        int viewActualHeight = v.getHeight() - (v.getPaddingTop() + v.getPaddingBottom());

                        //If we out side of the view image, abort.
                        if ((x < 0 || x >= viewActualWidth) || (y < 0 || y >= viewActualHeight)) {
                            break;
                        }

                        // Colours outside every speaker region make getSpeakerTypeAt return null,
                        // and nothing is launched.
                        int viewColor = getPixelColor(v, x, y);

                        SpeakerType sensorName = getSpeakerTypeAt(viewColor);
                        if (sensorName != null) {
                            //Launch the speaker selection for the touched speaker
                            launchSpeakerSelect(sensorName, distances.get(sensorName));
                        }
                        break;
                }
                // return true to absorb touches on this view
                return true;
            }
        });

        // The header becomes the first row of the list view.
        getListView().addHeaderView(headerLayout);

        doneButton = (Button) rootView.findViewById(R.id.button1);
        doneButton.setText(R.string.Done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Blinking stops before the setup progress screen is requested.
                headerImage.removeCallbacks(blinkRunnable);

                Intent setupProgressIntent = new Intent();
                // The broadcast carries every position's device and distance, the setup type, the
                // rear receiver flag and the rear device count.
                setupProgressIntent.setAction("com.solrovia.playfi.surround_sound.setup_progress_fragment");
                for (SpeakerType spt : speakerTypes) {
                    setupProgressIntent.putExtra(deviceExtraKeys.get(spt), devices.get(spt));
                    setupProgressIntent.putExtra(distanceExtraKeys.get(spt), distances.get(spt));
                }
                setupProgressIntent.putExtra("com.solrovia.playfi.surround_sound.setup_type_serializable_arg",
                        getSetupType());
                setupProgressIntent.putExtra("RearReceiverDevice", hasRearReceiver());
                setupProgressIntent.putExtra("RearDeviceCount", getRearDeviceCount());

                getBroadcastManager().sendBroadcast(setupProgressIntent);
            }
        });

        return rootView;
    }


    // *****************************************************************************************************************
    // HELPER METHODS
    // *****************************************************************************************************************

    protected final boolean isColorSimilar(int target, int source, int tolerance) {
        // Compares only red, green and blue, each within tolerance, and ignores alpha. For
        // example, 0xFF0000 against 0xF80505 with tolerance 8 gives differences 7, 5 and 5, so the
        // colours match.
        return Math.abs(Color.red(target) - Color.red(source)) <= tolerance &&
                Math.abs(Color.green(target) - Color.green(source)) <= tolerance &&
                Math.abs(Color.blue(target) - Color.blue(source)) <= tolerance;
    }


    // *****************************************************************************************************************
    // PRIVATE METHODS
    // *****************************************************************************************************************

    protected int customTitleResId(SpeakerType type) {
        // Returning -1 keeps the default title from titleResIds; a subclass returns its own id to
        // replace it.
        return -1;
    }

    /**
     * Returning -1 keeps the default name from nameResIds.
     */
    protected int customNameResId(SpeakerType type) {
        return -1;
    }

    /**
     * True as soon as any supported position holds a device.
     */
    private boolean hasAnyDevice() {

        for (SpeakerType spt : speakerTypes) {
            if (devices.get(spt) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * An assigned position becomes a row with a check-mark icon, the title "Name: device name" and
     * a distance subtitle. An unassigned position shows the speaker icon and the generic title
     * with no subtitle.
     */
    private ListItemData createListItem(SpeakerType speakerType, Device device, String distance,
                                        int iconId, int titleResId, int nameResId) {

        String label;
        ListItemType type;
        String title;

        // if device already assigned, use that name as the title as well as a subtitle that describes it,
        // otherwise use the generic name
        if (device != null) {
            type = ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT;
            iconId = R.drawable.ic_settings_check_mark;
            title = getString(nameResId) + ": " + device.getName();

            // Dual rear: left and right distances joined by "$"
            if (distance.contains("$")) {
                List<String> tokens = SpeakerHelper.splitTokens(distance);
                label = getString(R.string.Left) + ": ";
                label += SpeakerHelper.formatDistance(Integer.valueOf(tokens.get(0)), getResources());
                label += ", " + getString(R.string.Right) + ": ";
                label += SpeakerHelper.formatDistance(Integer.valueOf(tokens.get(1)), getResources());
            } else {
                label = getString(R.string.Distance) + " " + SpeakerHelper.formatDistance(Integer.valueOf(distance), getResources());
            }
        } else {
            type = ListItemType.LIST_ITEM_ART_TEXT;
            title = getString(titleResId);
            label = null;
        }

        ListItemData item = new ListItemData(type);
        item.setSortOrder(iconId);
        item.setTitle(title);
        item.setLabel(label);
        item.setPayload(speakerType);

        return item;
    }


    /**
     * Takes a snapshot of the press image inside the touched container from its drawing cache and
     * copies it before the cache is disabled; x and y must lie within the bitmap, which the
     * caller's bounds check ensures.
     */
    private int getPixelColor(View view, int x, int y) {
        //Take a snapshot of the bitmap using the drawing cache.
        ImageView ximg = (ImageView) view.findViewById(R.id.press_header_image);
        ximg.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(ximg.getDrawingCache());
        ximg.setDrawingCacheEnabled(false);
        return bitmap.getPixel(x, y);
    }

    /**
     * Rebuilds all the layers and resets the phase tag, so a running blink starts again from the
     * forward transition.
     */
    private void updateHeaderImage(Context context) {
        headerImage.setImageDrawable(buildLayerDrawable(context));
        headerImage.setTag(false);
    }

    /**
     * An unassigned position gets a pulse transition that blinkRunnable can animate, and an
     * assigned one gets a static drawable.
     */
    private static Drawable loadSpeakerDrawable(Context context, int id, Device device) {
        return device == null ?
                SpeakerHelper.createPulseTransition(context, id) :
                ContextCompat.getDrawable(context, id);
    }

    private LayerDrawable buildLayerDrawable(Context context) {

        // load the speaker drawables
        for (SpeakerType spt : speakerTypes) {

            // find the appropriate drawable to display the configured state of the speaker
            int drawableId = updateVisibleItems(spt);
            // Every supported type must supply a header resource, otherwise setup fails here.
            if (drawableId == -1) {
                throw new IllegalStateException("Speaker Resource Needed for [" + spt + "]");
            }

            // load the drawable, pulsing if no device is assigned
            Drawable dr = loadSpeakerDrawable(context, drawableId, devices.get(spt));
            drawables.put(spt, dr);
        }

        // Slot 0 is the background and is drawn lowest. The next slots take the speaker drawables
        // in the order of the supported types.
        Drawable[] drawables = new Drawable[speakerTypes.size() + 1];

        // Slot 0 is the background and is drawn lowest. The next slots take the speaker drawables
        // in supported-type order.
        drawables[0] = ContextCompat.getDrawable(context, getBackgroundResId());

        int i = 1;
        for (SpeakerType spt : speakerTypes) {
            drawables[i++] = this.drawables.get(spt);
        }

        return new LayerDrawable(drawables);
    }

    /**
     * Hides Done until every supported position has a device, and shows it once they all do.
     */
    private void updateDoneButtonVisibility() {

        boolean allAssigned = true;
        for (SpeakerType spt : speakerTypes) {
            if (devices.get(spt) == null) {
                allAssigned = false;
                break;
            }
        }

        doneButton.setVisibility(allAssigned ? View.VISIBLE : View.GONE);
    }

    private void launchSpeakerSelect(SpeakerType type, String distance) {

        Intent speakerSelectIntent = new Intent();
        speakerSelectIntent.setAction("com.solrovia.playfi.surround_sound.select_speaker_setup_fragment");
        speakerSelectIntent.putExtra("com.solrovia.playfi.surround_sound.device_type_serializable_arg", type);
        speakerSelectIntent.putExtra("com.solrovia.playfi.surround_sound.setup_type_serializable_arg", getSetupType());
        speakerSelectIntent.putExtra("com.solrovia.playfi.surround_sound.distance_string_arg", distance);
        // The rear receiver flag is true only when the chosen position is a rear channel and the
        // layout has a rear receiver.
        speakerSelectIntent.putExtra("RearReceiverDevice", isRearSpeaker(type) && hasRearReceiver());
        speakerSelectIntent.putExtra("RearDeviceCount", getRearDeviceCount());

        // The intent includes every position's current device, but only the chosen position's
        // distance.
        for (SpeakerType spt : speakerTypes) {
            speakerSelectIntent.putExtra(deviceExtraKeys.get(spt), devices.get(spt));
        }

        getBroadcastManager().sendBroadcast(speakerSelectIntent);
    }

    private boolean isDeviceLost(Device oldDevice, List<Device> newDeviceList) {
        // A lost device is one that was assigned but is no longer in the controller's list, judged
        // by Device.equals.
        return oldDevice != null && (newDeviceList == null || !newDeviceList.contains(oldDevice));
    }

    /**
     * Called after any change to the device maps, so the rows, the header layers and Done stay in
     * step with them.
     */
    private void refreshList() {
        setItems(getThemeResId());
        updateHeaderImage(getThemedContext());
        updateDoneButtonVisibility();
    }

    private int getTitleResId(SpeakerType type) {
        // A custom id replaces the default only when it is not -1.
        int customResId = customTitleResId(type);
        return (customResId == -1) ? titleResIds.get(type) : customResId;
    }

    private int getNameResId(SpeakerType type) {
        int customResId = customNameResId(type);
        return (customResId == -1) ? nameResIds.get(type) : customResId;
    }
}
