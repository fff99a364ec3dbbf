/*
 * Shows a one-row list where the user sets the distance from the listener to one speaker position
 * during surround setup. The header text and layered image come from the static tables, keyed by
 * displayDeviceType. onCreate reads the arguments and parses any incoming distance string, falling
 * back to a per-type default. The row's two step callbacks start a repeating handler step, and
 * tapping the value opens a popup of fixed choices. Both paths update the distance field and the
 * row's DistanceItem together, and the Next button broadcasts the result onward, either back to
 * the preview or to another distance screen.
 */
package com.solrovia.playfi.surroundsetup;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.ListPopupWindow;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.rearchannel.SetupType;
import com.solrovia.playfi.rearchannel.SpeakerHelper;
import com.solrovia.playfi.rearchannel.SpeakerType;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RearChannelDistanceFragment extends DummyTaskListFragment {

    /**
     * These lookup tables are keyed by displayDeviceType. createContentView unboxes each lookup
     * into an int, so any SpeakerType that reaches this screen needs an entry in all four maps, or
     * the unboxing throws.
     */
    private static final Map<SpeakerType, Integer> distanceTextIds = new HashMap<SpeakerType, Integer>();
    private static final Map<SpeakerType, Integer> baseImageIds = new HashMap<SpeakerType, Integer>();
    private static final Map<SpeakerType, Integer> setDistanceImageIds = new HashMap<SpeakerType, Integer>();
    private static final Map<SpeakerType, Integer> selectSpeakerImageIds = new HashMap<SpeakerType, Integer>();

    static {
        distanceTextIds.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, R.string.Set_The_Distance_Between_Listener_And_Front_Speaker);
        distanceTextIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, R.string.Set_The_Distance_Between_Listener_And_Left_Speaker);
        distanceTextIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, R.string.Set_The_Distance_Between_Listener_And_Right_Speaker);
        distanceTextIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, R.string.Set_The_Distance_Between_Listener_And_Rear_Speaker);

        baseImageIds.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, R.drawable.surround_sound_front_set_distance_base_image);
        baseImageIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, R.drawable.surround_sound_left_base_image);
        baseImageIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, R.drawable.surround_sound_right_base_image);
        baseImageIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, R.drawable.surround_sound_rear_base_image);

        setDistanceImageIds.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, R.drawable.surround_sound_front_set_distance);
        setDistanceImageIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, R.drawable.surround_sound_left_set_distance);
        setDistanceImageIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, R.drawable.surround_sound_right_set_distance);
        setDistanceImageIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, R.drawable.surround_sound_rear_set_distance);

        // The front position has no select-speaker overlay, so -1 is passed to createLayerDrawable
        // in place of a drawable id.
        selectSpeakerImageIds.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, -1);
        selectSpeakerImageIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, R.drawable.surround_sound_left_select_speaker);
        selectSpeakerImageIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, R.drawable.surround_sound_right_select_speaker);
        selectSpeakerImageIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, R.drawable.surround_sound_rear_select_speaker);
    }

    private ListPopupWindow popupWindow;

    /**
     * The handler is bound to the main looper, so the repeating distance step runs on the UI
     * thread and can update the TextView directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SetupType setupType;
    private SpeakerType deviceType;
    private SpeakerType displayDeviceType;
    private Device device;
    /**
     * Holds the raw incoming value: null, a plain number, or "$"-separated tokens. It is parsed in
     * onCreate and reused when the Next broadcast is built.
     */
    private String distanceString;
    private boolean proceedToPreview;

    /**
     * Current distance. setDistance keeps it equal to the row's DistanceItem.value, and the
     * repeating step reads this field rather than the item.
     */
    private int distance;

    private String distanceLabel;

    /**
     * Holds the most recently created repeat step. It stays null until the first step press, and
     * both cancelRepeat and onPause remove it from the handler.
     */
    private Runnable distanceRunnable;

    /**
     * Stores every value in the arguments Bundle, under the same keys onCreate reads, so a
     * fragment the framework recreates gets the same state back.
     */
    public static RearChannelDistanceFragment newInstance(Device device, SpeakerType deviceType, SpeakerType displayDeviceType,
                                                          SetupType setupType, String distanceString, boolean proceedToPreview) {
        RearChannelDistanceFragment fragment = new RearChannelDistanceFragment();
        Bundle args = new Bundle();
        args.putSerializable("SetupType", setupType);
        args.putSerializable("DeviceType", deviceType);
        args.putSerializable("DisplayDeviceType", displayDeviceType);
        args.putSerializable("Device", device);
        args.putString("Distance", distanceString);
        args.putBoolean("RearProceedToSetupPreview", proceedToPreview);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        setupType = (SetupType) args.getSerializable("SetupType");
        deviceType = (SpeakerType) args.getSerializable("DeviceType");
        displayDeviceType = (SpeakerType) args.getSerializable("DisplayDeviceType");
        device = (Device) args.getSerializable("Device");
        distanceString = args.getString("Distance");
        proceedToPreview = args.getBoolean("RearProceedToSetupPreview");
        // parseDistance reads proceedToPreview, so this call must come after that field is set on
        // the line above.
        distance = parseDistance(distanceString);

        // -1 means no usable value was passed. The default then depends on the shown position: 10
        // for the front, 6 for left or right, and 3 for the stereo rear.
        if (distance == -1) {
            switch(displayDeviceType) {
                case SPEAKER_TYPE_FRONT_DEVICE:
                    distance = 10;
                    break;
                case SPEAKER_TYPE_SURROUND_LEFT_DEVICE:
                case SPEAKER_TYPE_SURROUND_RIGHT_DEVICE:
                    distance = 6;
                    break;
                case SPEAKER_TYPE_SURROUND_STEREO_DEVICE:
                    distance = 3;
                    break;
            }
        }

        // The label is cached here because getThemeResId builds the row from it.
        distanceLabel = getString(R.string.Distance);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops a running repeat when the fragment leaves the foreground. Otherwise the step would
        // keep reposting itself and writing to the row.
        handler.removeCallbacks(distanceRunnable);
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_RearChannel;
    }

    @Override
    protected CharSequence getTitle() {
        return getString(SpeakerHelper.getSpeakerNameRes(displayDeviceType));
    }

    @Override
    protected Drawable getCurrentItem() {
        int speakerDrawable = SpeakerHelper.getSpeakerIconRes(displayDeviceType);
        // mutate() is called before tinting so the tint does not spread to other drawables that
        // share the same constant state.
        Drawable drawable = DrawableCompat.wrap(ApplicationSingleton.getInstance()
                .combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, speakerDrawable)
                .mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(getThemedContext(), R.color.modular_menu_icon_color));
        return drawable;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.generic_loading_list_with_footer_button;
    }

    @Override
    protected View createContentView(Context inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = super.createContentView(inflater, parent, savedInstanceState);

        int distanceTextResId = distanceTextIds.get(displayDeviceType);
        int baseImageResId = baseImageIds.get(displayDeviceType);
        int setDistanceImageResId = setDistanceImageIds.get(displayDeviceType);
        int selectSpeakerImageResId = selectSpeakerImageIds.get(displayDeviceType);

        View header = ((LayoutInflater)inflater.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.rearchannel_list_header_layout, null);
        // Returning true consumes every touch on the header, so it does not react like a pressable
        // list row.
        header.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        TextView text = (TextView)header.findViewById(R.id.header_text);
        text.setText(distanceTextResId);

        ImageView imageView = (ImageView)header.findViewById(R.id.header_image);
        Drawable layerDrawable = SpeakerHelper.createLayerDrawable(
                inflater, baseImageResId, setDistanceImageResId, selectSpeakerImageResId, false);
        imageView.setImageDrawable(layerDrawable);

        getListView().addHeaderView(header);

        Button next = (Button)v.findViewById(R.id.button1);
        next.setText(R.string.Next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();

                // Returns to the tagged preview fragment. If the incoming string holds "$", the
                // current distance is appended to it: "6$" with a distance of 8 sends "6$8".
                // Otherwise only "8" is sent.
                if (proceedToPreview) {
                    intent.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
                    intent.putExtra("com.solrovia.playfi.spotify.pop_tag_arg",
                            "SurroundSoundRearSetupFragment");
                    intent.putExtra("com.solrovia.playfi.surround_sound.distance_string_arg", distanceString != null && distanceString.contains("$") ? distanceString + distance : ""+distance);
                }
                else {
                    // Opens another distance screen with the preview flag set and sends the
                    // distance followed by "$", for example "8$". That screen then reads token
                    // index 1 in parseDistance, and its displayed position is fixed to surround
                    // right.
                    intent.setAction("com.solrovia.playfi.surround_sound.select_distance_setup_fragment");
                    intent.putExtra("RearProceedToSetupPreview", true);
                    intent.putExtra("com.solrovia.playfi.surround_sound.distance_string_arg", distance + "$");
                    intent.putExtra("com.solrovia.playfi.surround_sound.distance_fragment_tag_string_arg",
                            "SurroundSoundSelectDistanceFragment1");
                    intent.putExtra("com.solrovia.playfi.surround_sound.device_type_serializable_arg", deviceType);
                    intent.putExtra("com.solrovia.playfi.surround_sound.display_device_type_serializable_arg", SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE);
                }

                // These extras are added in both branches. The device type put here carries the
                // same value the else branch already set.
                intent.putExtra("com.solrovia.playfi.surround_sound.device_serializable_arg", device);
                intent.putExtra("com.solrovia.playfi.surround_sound.setup_type_serializable_arg", setupType);
                intent.putExtra("com.solrovia.playfi.surround_sound.device_type_serializable_arg", deviceType);

                getBroadcastManager().sendBroadcast(intent);
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {

    }

    /**
     * Builds the single counter-box row. Its payload is a DistanceItem whose value the step and
     * popup callbacks change in place, and its subtitle shows the formatted starting distance.
     */
    @Override
    protected List<ListItemData> getThemeResId() {
        List<ListItemData> listItems = new ArrayList<ListItemData>();
        ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT_INC_DEC_COUNTERBOX);
        item.setTitle(distanceLabel);
        item.setSubtitle(SpeakerHelper.formatDistance(distance, getResources()));
        item.setPayload(new DistanceItem(distance));
        listItems.add(item);
        return listItems;
    }

    /**
     * Starts the upward repeating step. The isResumed check keeps a repeat from starting when the
     * fragment is not in the foreground, since onPause would no longer be there to cancel it.
     */
    @Override
    protected boolean canOpenTextMenu(ListItemData item, int position, TextView textView) {
        if (isResumed()) {
            adjustDistance((DistanceItem)item.getPayload(), textView, true);
        }

        return true;
    }

    /**
     * Stops any running repeat step. This hook and isItemMovable both end a step started by the
     * counter callbacks.
     */
    @Override
    protected boolean isItemDeletable(ListItemData item, int position) {
        if (isResumed()) {
            cancelRepeat();
        }
        return true;
    }

    /**
     * Starts the downward repeating step, with the same foreground check as the upward one.
     */
    @Override
    protected boolean canOpenTextDetail(ListItemData item, int position, TextView textView) {
        if (isResumed()) {
            adjustDistance((DistanceItem)item.getPayload(), textView, false);
        }

        return true;
    }

    @Override
    protected boolean isItemMovable(ListItemData item, int position) {
        if (isResumed()) {
            cancelRepeat();
        }
        return true;
    }

    @Override
    protected void onTextClicked(ListItemData listItem, int position, final TextView textView) {

        final DistanceItem item = (DistanceItem)listItem.getPayload();
        Context context = textView.getContext();
        ArrayList<String> items = new ArrayList<String>();

        // Offers distances 2 through 20, which is 19 rows, so a row index equals the distance
        // minus 2.
        for (int distance = 2; distance <= 20; distance++) {
            items.add(SpeakerHelper.formatDistance(distance, getResources()));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                R.layout.popup_list_item_text, items);

        popupWindow = new ListPopupWindow(context);
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row index maps back to a distance: row 4 gives 6.
                int newDistance = position + 2;
                // Picking the value already shown changes nothing, and the popup just closes.
                if (item.value != newDistance) {
                    setDistance(item, textView, false, false, newDistance);
                    // A running repeat is cancelled after a manual pick so its next step cannot
                    // overwrite the chosen value.
                    cancelRepeat();
                }

                popupWindow.dismiss();
                popupWindow = null;
            }
        });
        popupWindow.setModal(true);
        popupWindow.setAnchorView(textView);
        popupWindow.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
        popupWindow.setAdapter(adapter);
        // The popup is 240 dp tall, converted to pixels, so it scrolls instead of listing all 19
        // rows at once.
        popupWindow.setHeight(ApplicationSingleton.dpToPx(240));
        popupWindow.show();
        // Scrolls to the current value: a distance of 6 selects row 4.
        popupWindow.setSelection(item.value-2);
    }

    @Override
    protected String getLogTag() {
        return "RearChannelSpeakerDistanceSelectionFragment";
    }

    /**
     * Takes the repeating path. The -1 manual value is ignored there.
     */
    private void adjustDistance(final DistanceItem item, final TextView textView, final boolean increment) {
        setDistance(item, textView, increment, true, -1);
    }

    private void setDistance(final DistanceItem item, final TextView textView, final boolean increment,
                             final boolean repeat, final int manualValue) {
        // The old step is removed before distanceRunnable is replaced, because once the field
        // points to the new runnable the old one could no longer be removed.
        if (repeat) {
            cancelRepeat();
            // Steps the distance every 500 ms until cancelled or out of range
            distanceRunnable = new Runnable() {
                @Override
                public void run() {
                    int newDistance;

                    if (increment) {
                        newDistance = distance + 1;
                    }
                    else {
                        newDistance = distance - 1;
                    }

                    // The step reposts itself only while the next value passes isValidChannel. The
                    // first value that fails ends the repeat and leaves the distance unchanged.
                    if (SpeakerHelper.isValidChannel(newDistance)) {
                        distance = newDistance;
                        item.value = newDistance;
                        textView.setText(SpeakerHelper.formatDistance(newDistance, getResources()));
                        handler.postDelayed(this, 500);
                    }
                }
            };

            // Posting with no delay makes the first step happen at once, and later steps follow
            // every 500 ms.
            handler.post(distanceRunnable);
        }
        else {
            // A manual value goes through the same check, and a value that fails it leaves both
            // the field and the row unchanged.
            if (SpeakerHelper.isValidChannel(manualValue)) {
                distance = manualValue;
                item.value = distance;
                textView.setText(SpeakerHelper.formatDistance(distance, getResources()));
            }
        }
    }

    private void cancelRepeat() {
        handler.removeCallbacks(distanceRunnable);
    }

    /**
     * Returns -1 when the string is null, or when it holds "$" but has too few tokens for the
     * chosen index. Otherwise it returns the parsed number.
     */
    private int parseDistance(String distanceString) {
        if (distanceString != null) {
            if (!distanceString.contains("$")) {
                // A string with no "$" is parsed whole, and Integer.valueOf throws
                // NumberFormatException if it is not a number.
                return Integer.valueOf(distanceString);
            }
            else {
                List<String> distances = SpeakerHelper.splitTokens(distanceString);
                // The preview flag selects the second token. If the tokens are 6 and 8, the result
                // is 8 when the flag is set and 6 when it is not.
                int index = proceedToPreview ? 1 : 0;
                if (index < distances.size()) {
                    return Integer.valueOf(distances.get(index));
                }
            }
        }

        return -1;
    }

    /**
     * A mutable holder shared by the list row and the callbacks, so a change to its value is seen
     * by later callbacks and by the popup's selection.
     */
    private static class DistanceItem {
        DistanceItem(int value) {
            this.value = value;
        }

        private int value;
    }
}
