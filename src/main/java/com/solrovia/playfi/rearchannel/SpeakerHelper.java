package com.solrovia.playfi.rearchannel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;

import com.solrovia.playfi.sdk.controller.RearInfo;
import com.polk.playfi.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class SpeakerHelper {

    /**
     * Shared static formatter. DecimalFormat is not synchronized, so only call formatDistance from
     * one thread.
     */
    private static final DecimalFormat distanceFormat = new DecimalFormat("#.#");

    static {
        // Rounds up to one decimal. For example, 0.3048 m is shown as 0.4 and 3.048 m as 3.1.
        distanceFormat.setRoundingMode(RoundingMode.CEILING);
    }

    /**
     * Indicates if a channel is valid or not.
     *
     * @param channel The channel the check to validity of.
     * @return True if the channel is valid false if not.
     */
    public static boolean isValidChannel(int channel) {
        boolean channelIsValid = true;
        // Valid channels are 2 to 20 inclusive.
        if (channel < 2 || channel > 20) {
            channelIsValid = false;
        }
        return channelIsValid;
    }

    /**
     * Indicates if a speaker level for a specific speaker type is valid.
     *
     * @param level       The level to validate.
     * @param speakerType The speaker type.
     * @return True if valid otherwise false.
     */
    public static boolean isValidSpeakerLevel(int level, SpeakerType speakerType) {
        boolean levelIsValid = true;
        switch (speakerType) {
            case SPEAKER_TYPE_FRONT_DEVICE:
                // Front accepts 0 to 100 inclusive, and also 255.
                if ((level < 0 || level > 100) && level != 255) {
                    levelIsValid = false;
                }
                break;
            case SPEAKER_TYPE_SURROUND_LEFT_DEVICE:
            case SPEAKER_TYPE_SURROUND_RIGHT_DEVICE:
            case SPEAKER_TYPE_SURROUND_STEREO_DEVICE:
                // Surround types accept -10 to 10 inclusive. Any other type is invalid, and a null
                // type throws.
                if (level < -10 || level > 10) {
                    levelIsValid = false;
                }
                break;
            default:
                levelIsValid = false;
                break;
        }
        return levelIsValid;
    }

    /**
     * Returns a string version of the distance in feet followed by its metric equivalent.
     *
     * @param distance The distance to be formatted.
     * @return The formatted distance.
     */
    public static String formatDistance(int distance, Resources resources) {
        // For example, 10 feet gives "10 <FT> (3.1<M>)", where the unit text comes from string
        // resources.
        return distance + " " + resources.getString(R.string.FT) + " (" + distanceFormat.format((float) (0.3048 * distance)) + resources.getString(R.string.M) + ")";
    }

    /**
     * A wrapper function to call the standard int to string method.
     *
     * @param integerToConvert The int to be converted to a string.
     * @return The string version of the integer.
     */
    public static String intToString(int integerToConvert) {
        return "" + integerToConvert;
    }

    /**
     * Enum values which represent the dialogs that can be displayed in the rear channel setup flow.
     */
    public enum DialogType {
        NO_MASTER_SPEAKER_FOUND_DIALOG,
        ADDITIONAL_SPEAKER_SINGLE_REAR_NEEDED_DIALOG,
        ADDITIONAL_SPEAKER_TWO_REAR_NEEDED_DIALOG,
        ADDITIONAL_SPEAKERS_TWO_REAR_NEEDED_DIALOG,
        BREAK_STEREO_PAIR_DIALOG,
        DELETE_SETUP_DIALOG,
        MCU_UPDATE_DIALOG,
        MANDATORY_CAPRICA_UPDATE_DIALOG,
        LEAVE_SETUP_DIALOG,
        SOURCE_SWITCH_WARNING_DIALOG,
        MASTER_CONNECTED_24_WARNING_DIALOG,
        DELETE_SURROUND_SETUP_FOR_UPDATE
    }

    /**
     * Enum values which represent the rear channel setup states.
     */
    public enum SetupState {
        IDLE_STATE,
        PAIRING_IN_PROGRESS_STATE,
        REAR_CHANNEL_DELETE_IN_PROGRESS_STATE,
        REAR_CHANNEL_DELETE_COMPLETE_STATE
    }

    /*
	The current speaker controller being managed.
	 */
    private static RearInfo speakerController = null;

    /*
    The current rear channel setup state
     */
    private static SetupState state = SetupState.IDLE_STATE;

    /*
    The index of the device currently being configured.
     */
    private static int deviceIndex = -1;

    /*
    Specifies the string IDs for each speaker by type
    */
    private static Map<SpeakerType, Integer> speakerNameRes = new HashMap<SpeakerType, Integer>();

    /*
   	Specifies the drawable IDs for each speaker by type
   	*/
    private static Map<SpeakerType, Integer> speakerIconRes = new HashMap<SpeakerType, Integer>();

    static {
        speakerNameRes.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, R.string.Front_Speaker);
        speakerNameRes.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, R.string.Left_Surround);
        speakerNameRes.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, R.string.Right_Surround);
        speakerNameRes.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, R.string.Rear_Speaker);

        speakerIconRes.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, R.drawable.ic_settings_surround_set_center);
        speakerIconRes.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, R.drawable.ic_settings_surround_set_left);
        speakerIconRes.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, R.drawable.ic_settings_surround_set_right);
        speakerIconRes.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, R.drawable.ic_settings_surround_set_rear);
    }

    public static void setSpeakerController(RearInfo speakerController) {
        SpeakerHelper.speakerController = speakerController;
    }

    public static void setState(SetupState state) {
        SpeakerHelper.state = state;
    }

    public static void setDeviceIndex(int deviceIndex) {
        SpeakerHelper.deviceIndex = deviceIndex;
    }

    static RearInfo getSpeakerController() {
        return speakerController;
    }

    static SetupState getState() {
        return state;
    }

    static int getDeviceIndex() {
        return deviceIndex;
    }

    public static int getSpeakerNameRes(SpeakerType speakerType) {
        // Only the four types mapped above are supported. An unmapped or null type unboxes null
        // and throws a NullPointerException.
        return speakerNameRes.get(speakerType);
    }

    public static int getSpeakerIconRes(SpeakerType speakerType) {
        return speakerIconRes.get(speakerType);
    }

    /*
    Specifies the resource IDs registered for label values
     */
    private static Map<String, Integer> labelResources = new HashMap<String, Integer>();

    /**
     * Allows resources to be registered to label values.
     *
     * @param label      The label value
     * @param resourceId The resource ID of the common string
     */
    public static void registerLabelResource(String label, int resourceId) {
        // Registering the same label again replaces the earlier resource.
        labelResources.put(label, resourceId);
    }

    /**
     * Gets the resource ID mapped to the given label value
     *
     * @param label The label value
     * @return The resource ID associated with the label, or 25 if no resource has been registered for the label
     */
    public static int getLabelResource(String label) {
        Integer id = labelResources.get(label);
        // Unregistered labels fall back to 25, which is not checked as a resource ID here.
        return (id != null) ? id : 25;
    }

    /**
     * Splits up a string value into a list of individual tokens.
     *
     * @param value The value containing the '$' separated tokens to split.
     * @return The list of individual tokens in the provided value.
     */
    public static List<String> splitTokens(String value) {
        List<String> tokens = new ArrayList<String>();
        // Empty tokens are dropped. For example, "a$$b$" gives [a, b], and an empty string gives
        // an empty list.
        StringTokenizer tokenizer = new StringTokenizer(value, "$");

        while (tokenizer.hasMoreTokens()) {
            tokens.add(tokenizer.nextToken());
        }

        return tokens;
    }

    public static TransitionDrawable createPulseTransition(Context context, int resourceId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.pulse_color, typedValue, true);
        // resourceId is only set when pulse_color refers to a color resource. A literal color
        // leaves it 0, and getColor below would then fail.
        int pulseColorRes = typedValue.resourceId;

        return createTintedTransition(context, resourceId, pulseColorRes);
    }

    private static TransitionDrawable createTintedTransition(Context context, int resourceId, int tintColorId) {
        int tintColor = ContextCompat.getColor(context, tintColorId);

        // mutate() gives this copy its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable original = DrawableCompat.wrap(
                ContextCompat.getDrawable(context, resourceId).mutate()
        );

        // Same object as original, so original is tinted as well.
        Drawable tinted = original;
        DrawableCompat.setTint(tinted, tintColor);

        return createTransition(context, resourceId, tinted);
    }

    private static TransitionDrawable createTransition(Context context, int resourceId, Drawable tinted) {
        Drawable[] drawables = new Drawable[2];
        // Loaded again so the first layer stays untinted. The transition runs from the plain icon
        // to the tinted one and starts on the plain icon.
        drawables[0] = ContextCompat.getDrawable(context, resourceId);
        drawables[1] = tinted;
        return new TransitionDrawable(drawables);
    }

    public static LayerDrawable createLayerDrawable(Context context, int backgroundRes,
                                                    int effectRes, boolean isPulsing) {
        // -1 means no overlay layer.
        return createLayerDrawable(context, backgroundRes, effectRes, -1, isPulsing);
    }

    public static LayerDrawable createLayerDrawable(Context context, int backgroundRes,
                                                    int effectRes, int overlayRes,
                                                    boolean isPulsing) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.pulse_color, typedValue, true);
        int pulseColorRes = typedValue.resourceId;

        return buildLayerDrawable(context, backgroundRes, effectRes, overlayRes,
                pulseColorRes, isPulsing);
    }

    private static LayerDrawable buildLayerDrawable(Context context, int backgroundRes,
                                                    int effectRes, int overlayRes,
                                                    int tintColorId, boolean isPulsing) {
        int tintColor = ContextCompat.getColor(context, tintColorId);

        Drawable tintedEffect = DrawableCompat.wrap(
                ContextCompat.getDrawable(context, effectRes).mutate()
        );
        DrawableCompat.setTint(tintedEffect, tintColor);

        // When pulsing, the effect can switch between untinted and tinted. Otherwise it is always
        // tinted.
        Drawable effect = isPulsing ? createTransition(context, effectRes, tintedEffect) : tintedEffect;

        // Layers are drawn bottom to top: background, effect, then the overlay when overlayRes is
        // not -1.
        Drawable[] layers = new Drawable[(overlayRes == -1) ? 2 : 3];

        layers[0] = ContextCompat.getDrawable(context, backgroundRes);
        layers[1] = effect;

        if (overlayRes != -1) {
            layers[2] = ContextCompat.getDrawable(context, overlayRes);
        }

        return new LayerDrawable(layers);
    }
}
