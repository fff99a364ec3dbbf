package com.solrovia.playfi.speaker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.polk.playfi.R;

/**
 * A class to hold static methods for tinting UI elements in the Speaker UI
 */
public class SpeakerTintUtils {

    /**
     * Enum for controlling how header icons are tinted
     */
    public enum BackgroundStyle {
        /**
         * Decide by how dark the background color is
         */
        AUTOMATIC,

        /**
         * Always treat the background as light
         */
        LIGHT_BACKGROUND,

        /**
         * Always treat the background as dark
         */
        DARK_BACKGROUND

    }

    /**
     * Tint a Drawable for use in a {@link android.widget.ImageView}
     * @param c The Context
     * @param color The background color. Icon colors are adjusted accordingly
     * @param icon The icon
     * @param backgroundStyle The BackgroundStyle specifying the icon style
     * @return The tinted icon
     */
    static Drawable tintIcon(Context c, int color, Drawable icon, BackgroundStyle backgroundStyle) {
        // A null style matches no branch and is treated as a light background.
        boolean isDark = false;
        // Check the custom background style first
        if (backgroundStyle == BackgroundStyle.LIGHT_BACKGROUND) {
            isDark = false;
        } else if (backgroundStyle == BackgroundStyle.DARK_BACKGROUND) {
            isDark = true;
        } else if (backgroundStyle == BackgroundStyle.AUTOMATIC) {
            // If it set to AUTOMATIC, check by the color
            isDark = ModuleRegistry.getInstance().isDarkColor(color);
        }

        int resId;
        if(isDark) {
            resId = R.color.modular_header_icon_dark_color;
            // From here resId holds a resolved color value, which is what setTint expects.
            resId = c.getResources().getColor(resId);
        } else {
            resId = R.color.modular_header_icon_light_color;
            resId = c.getResources().getColor(resId);
        }


        // mutate() comes before wrapping, so the tint does not spread to other drawables sharing
        // the same constant state. The tint is on the returned wrapper, so callers must use it
        // rather than the icon passed in.
        Drawable retval = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(retval, resId);
        return retval;
    }

    /**
     * Tint a TextView's text color based on its background color
     * @param c The Context
     * @param color The background color of the TextView. Font colors are adjusted accordingly.
     * @param textView The TextView
     */
    static void applyTextColor(Context c, int color, TextView textView, BackgroundStyle backgroundStyle) {
        boolean isDark = false;
        // Check the custom background style first
        if (backgroundStyle == BackgroundStyle.LIGHT_BACKGROUND) {
            isDark = false;
        } else if (backgroundStyle == BackgroundStyle.DARK_BACKGROUND) {
            isDark = true;
        } else if (backgroundStyle == BackgroundStyle.AUTOMATIC) {
            // If it set to AUTOMATIC, check by the color
            isDark = ModuleRegistry.getInstance().isDarkColor(color);
        }

        int resId;
        if(isDark) {
            resId = R.color.modular_header_textview_dark_color;
            resId = c.getResources().getColor(resId);
        } else {
            resId = R.color.modular_header_textview_light_color;
            resId = c.getResources().getColor(resId);
        }

        textView.setTextColor(resId);
    }

    /**
     * Creates a new Drawable tinted with a ColorStateList.
     * @param drawable The Drawable to tint
     * @param color The ColorStateList
     * @return A new Drawable with the specified ColorStateList for tint
     */
    public static Drawable tintDrawableWithList(Drawable drawable, ColorStateList color) {
        // The tint is applied to a new wrapper, so callers must use the returned Drawable.
        Drawable retval = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(retval, color);
        return retval;
    }

    /**
     * Creates a new Drawable tinted with a color.
     * @param drawable The Drawable to tint
     * @param color The color
     * @return A new Drawable with the specified color for tint
     */
    public static Drawable tintDrawableWithColor(Drawable drawable, int color) {
        Drawable retval = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(retval, color);
        return retval;
    }

    /**
     * Tint a SeekBar's colors based on its background color
     * @param backgroundColor The background color of the header. Thumb, trackbar, etc. are adjusted accordingly.
     * @param trackColor The progress color of the seekbar, or -666 to use the control color
     * @param seekBar The SeekBar to color tint
     */
    static void applySeekBarColors(Context context, int backgroundColor, SeekBar seekBar, int trackColor, BackgroundStyle backgroundStyle) {
        boolean isDark = false;
        // Check the custom background style first
        if (backgroundStyle == BackgroundStyle.LIGHT_BACKGROUND) {
            isDark = false;
        } else if (backgroundStyle == BackgroundStyle.DARK_BACKGROUND) {
            isDark = true;
        } else if (backgroundStyle == BackgroundStyle.AUTOMATIC) {
            // If it set to AUTOMATIC, check by the color
            isDark = ModuleRegistry.getInstance().isDarkColor(backgroundColor);
        }

        int resId;
        if(isDark) {
            resId = R.color.generic_material_master_volume_seekbar_colorControlNormal_dark;
            resId = context.getResources().getColor(resId);
        } else {
            resId = R.color.generic_material_master_volume_seekbar_colorControlNormal_light;
            resId = context.getResources().getColor(resId);
        }

        // -666 means "use the control color". For example, on a dark background the progress then
        // matches the thumb and track, giving a single-color bar. An actual color whose int value
        // is -666 therefore cannot be passed as a track color.
        if (trackColor == -666) { trackColor = resId; }

        applySeekBarTints(seekBar, resId, trackColor);
    }

    private static void applySeekBarTints(SeekBar seekBar, int thumbTrackColor, int progressColor) {
        ColorStateList thumbTrackColorStateList = ColorStateList.valueOf(thumbTrackColor);
        ColorStateList progressColorStateList = ColorStateList.valueOf(progressColor);
        // API 21 and up tints the bar directly. The ripple background takes the thumb and track
        // color. An existing ripple is reused, otherwise one is created with no content and no
        // mask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekBar.setProgressTintList(progressColorStateList);
            seekBar.setProgressBackgroundTintList(thumbTrackColorStateList);
            seekBar.setThumbTintList(thumbTrackColorStateList);
            seekBar.setBackgroundTintList(thumbTrackColorStateList);
            Drawable background = seekBar.getBackground();
            RippleDrawable newBackground;
            if (background != null && background instanceof RippleDrawable) {
                // Update the existing ripple
                newBackground = (RippleDrawable)background;
                newBackground.setColor(thumbTrackColorStateList);
            } else {
                // Create a new ripple
                newBackground = new RippleDrawable(thumbTrackColorStateList, null, null);
            }
            seekBar.setBackground(newBackground);
        } else {
            // Before API 21 the progress drawable is wrapped and set back, so the tint lands on
            // the drawable the bar actually draws. The background is left untinted there.
            Drawable progressDrawable = DrawableCompat.wrap(seekBar.getProgressDrawable());
            seekBar.setProgressDrawable(progressDrawable);
            DrawableCompat.setTintList(progressDrawable, progressColorStateList);
            // SeekBar.getThumb() exists only from API 16, so older versions keep an untinted
            // thumb.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Drawable thumbDrawable = DrawableCompat.wrap(seekBar.getThumb());
                DrawableCompat.setTintList(thumbDrawable, thumbTrackColorStateList);
                seekBar.setThumb(thumbDrawable);
            }
        }
    }

    /**
     * Apply a tint color to a seekbar's visual elements
     * @param seekBar The SeekBar
     * @param color The tint color
     */
    public static void applySeekBarTint(SeekBar seekBar, int color) {
        // Thumb, track and progress all get the same color.
        applySeekBarTints(seekBar, color, color);
    }

    /**
     * Get the resource id for the appropriate connectivity icon based on the connectivity level
     * @param connectivityLevel The connectivity level
     * @return The resource id for the corresponding connectivity level
     */
    static int getConnectivityIconRes(int connectivityLevel) {
        int resId = R.drawable.speaker_connectivity_icon_0;
        // Levels 5 and 6 share one icon. Negative levels and levels above 6 fall back to icon 0.
        switch(connectivityLevel) {
            case 0:
                resId = R.drawable.speaker_connectivity_icon_0;
                break;
            case 1:
                resId = R.drawable.speaker_connectivity_icon_1;
                break;
            case 2:
                resId = R.drawable.speaker_connectivity_icon_2;
                break;
            case 3:
                resId = R.drawable.speaker_connectivity_icon_3;
                break;
            case 4:
                resId = R.drawable.speaker_connectivity_icon_4;
                break;
            case 5:
            case 6:
                resId = R.drawable.speaker_connectivity_icon_5;
                break;
        }
        return resId;
    }

    /**
     * Show a SkipLimit  Toast (Currently for IHeart Radio and Pandora)
     */
    public static void showSkipLimitToast(Context context, PlayerTypes.MusicService musicService) {

        // Pandora shows the toast only when no primary device is connected. Other services show
        // nothing, and a null musicService throws from the switch.
        switch(musicService) {
            case IHEARTRADIO_CUSTOM_RADIO:
                // Show Skip limit reached toast message
                Toast.makeText(context, R.string.IHeartRadio_Skip_Limit_Reached, Toast.LENGTH_SHORT).show();
                break;
            case PANDORA_MEDIA:
                if (!ControllerManager.getInstance().isAdvertisementPlaying()) {
                    // Display Skip Limit Message
                    Toast.makeText(context, R.string.IHeartRadio_Skip_Limit_Reached, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }
}
