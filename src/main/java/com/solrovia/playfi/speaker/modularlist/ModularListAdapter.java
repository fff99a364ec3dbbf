/*
 * Turns a list of SpeakerItem objects into ListView rows. Each row uses one of several layouts,
 * picked by the item's ListItemType, and its child views are cached in a ViewHolder kept as the
 * view's tag. getView inflates a row the first time it is needed. On every call it then runs
 * validateViewHolder and binds the item's text, icon, context menu, playback indicator, connection
 * state, volume controls, check marks, dimming and disabled look, in that order. Volume changes
 * and menu actions go to the listener objects given to the constructor. The active flag is shared
 * by the slider listeners of all rows, and there is a single popupMenu field.
 */
package com.solrovia.playfi.speaker.modularlist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.PopupMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.speaker.SpeakerTintUtils;
import com.solrovia.playfi.widget.PlaybackIndicatorHolder;
import com.polk.playfi.R;

import java.util.List;

/**
 * ModularListAdapter is a general purpose adapter to populate different types of {@link android.widget.ListView}s.
 * Each item picks its own layout through its {@link ListItemType}, so different types of items can be displayed
 * in the same list.
 */
public class ModularListAdapter extends BaseAdapter {
    /**
     * Caches one row's child views, filled once when the row is inflated. A field stays null when
     * that row's layout has no such view, and each binding step in getView checks for null, so a
     * null field is how binding skips a view.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView iconText;
        TextView title;
        TextView subtitle;
        ImageButton contextMenuButton;
        ImageView muteButton;
        SeekBar volumeSeekBar;
        ImageButton volumeUpButton;
        ImageButton volumeDownButton;
        CheckBox connectingCheckBox;
        ImageView closeIcon;
        ProgressBar connectingProgress;

        //Holds the data for showing playback status on a particular ListItemType
        PlaybackIndicatorHolder layoutHelper;
        /**
         * Set only for LIST_ITEM_PLAYBACK_ICON_TEXT_SUBTEXT_CHECKBOX rows, where it gets its color
         * filter at inflation time.
         */
        ImageView playbackIndicator;

        /**
         * Taken from the subtitle the first time a holder is bound, before setDisabledState can
         * recolor it, so the original colors can be put back later. Because the holder moves with
         * a recycled view, this is captured once per view, not once per item.
         */
        ColorStateList subtitleDefaultColors;
        RadioButton radioButton;
        CheckBox checkBox;
        ProgressBar progressBar;
    }

    ////////////////////////////////
    // Fields
    ////////////////////////////////
    private final List<SpeakerItem> items;
    /**
     * Used for color, drawable and styled-attribute lookups, and for the non-themed inflater.
     */
    private final Context context;
    /**
     * The base inflater. getView swaps in a themed one for a single inflation when the item
     * supplies a theme id.
     */
    private final LayoutInflater inflater;

    /**
     * Resolved once from the color resource at construction, so the Context must already be usable
     * here.
     */
    private final int defaultIconColor;
    /**
     * Asked on every bind whether to show and animate the playback indicator. It is called without
     * a null check, so it must be non-null whenever a row's layout has a layoutHelper.
     */
    private final VolumeStateProvider stateProvider;
    /**
     * Receives all volume commands. It may be null; every listener that uses it checks for null
     * first and then does nothing.
     */
    private final ItemMenuListener volumeController;
    /**
     * May be null. The popup still shows in that case, but there are no prepare, click or dismiss
     * callbacks.
     */
    private final ItemCallback menuListener;
    /**
     * SeekBar volume changes are only sent while this is true: while the user drags a slider.
     */
    boolean active;
    /**
     * Holds the menu currently open. showContextMenu sets it, and it is cleared on dismiss only
     * when a menuListener exists, because the dismiss listener is only installed then.
     */
    private PopupMenu popupMenu;
    /**
     * When true, rows get the list selector background at inflation time only, so the setting
     * applies to each view once.
     */
    private final boolean showBackground;

    /**
     * Delegates to getItemAt, so a position out of range throws from the list's get.
     */
    @Override
    public Object getItem(final int position) {
        return getItemAt(position);
    }

    private final boolean reserved = false;

    /*
    * Constructors
    */

    /**
     * General-purpose constructor for this adapter; this allows showing different types of items (mapped by
     * ListItemType object instances).
     *
     * @param context            Context for this list
     * @param devices            List of items to show; each item may use its own ListItemType
     * @param stateProvider      Provider which denotes if we are to show the playback indicator for a list item
     * @param volumeController   Callback interface to be called when the volume of a list item is changed via
     *                           SeekBar changes
     * @param menuListener       Callback interface to be called when the selection or menu is shown
     * @param showBackground     Whether or not to apply the list item selector background to the item views
     */
    public ModularListAdapter(final Context context, final List<SpeakerItem> devices, final VolumeStateProvider stateProvider,
                              final ItemMenuListener volumeController, final ItemCallback menuListener, final boolean showBackground) {
        // A null list is rejected because getCount, getItemAt and replaceItems all dereference it
        // without a check. An empty list is accepted and gives zero rows.
        if (devices == null) {
            throw new IllegalArgumentException("List of items can't be null, should at least be an" +
                    "empty list");
        }

        this.context = context;
        defaultIconColor = ContextCompat.getColor(this.context, R.color.modular_list_item_icon_default_color);
        this.stateProvider = stateProvider;
        this.volumeController = volumeController;
        this.menuListener = menuListener;
        this.showBackground = showBackground;
        // Kept by reference, not copied, so replaceItems empties and refills the caller's own
        // list.
        items = devices;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    ////////////////////////////////
    // Public Methods
    ////////////////////////////////
    @Override
    public int getViewTypeCount() {
        // One view type per enum constant, matching the ordinal returned by getItemViewType.
        // ListView only hands a convertView back to a row of the same type, so getView can trust
        // the cached holder to fit the item's layout.
        return ListItemType.values().length;
    }

    @Override
    public int getItemViewType(final int position) {
        // An ordinal is always between 0 and values().length - 1, which is the range ListView
        // requires for a view type.
        return getItemAt(position).getDevice().ordinal();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public SpeakerItem getItemAt(final int position) {
        return items.get(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows whose item is not available cannot be selected or clicked in the ListView.
        return items.get(position).isAvailable();
    }

    @Override
    public long getItemId(final int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * True only while a volume slider is between its touch-start and touch-stop callbacks.
     */
    public boolean isActive() {
        return active;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Two phases. When convertView is null, a layout is inflated for the item's type and a new
        // holder is filled and stored as the tag; otherwise the tag's holder is reused. Binding
        // always runs afterwards, so every field set during binding must be set or reset on every
        // call, or a recycled row shows data from the item it displayed before.
        ViewHolder vh;
        View view = convertView;

        final SpeakerItem item = getItemAt(position);

        if (view == null) {
            final ListItemType type = item.getDevice();

            // getPriority is used as a theme resource id, with -1 meaning no theme. The theme only
            // affects inflation, so a recycled view keeps the theme of the item it was first
            // created for.
            int themeResId = item.getPriority();
            LayoutInflater inflater = this.inflater;
            if (themeResId != -1) {
                // Wraps the inflater's context in the theme and gets an inflater from that
                // wrapper, so theme attributes in the layout resolve against the item's theme.
                Context context = new ContextThemeWrapper(this.inflater.getContext(), themeResId);
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            // -666 marks a color that was not set on the item
            switch (type) {
                case LIST_ITEM_ICON_TEXT: {
                    // Inflating with the parent and attachToRoot false lets the layout's own
                    // layout parameters apply without adding the view to the parent; ListView adds
                    // it itself.
                    view = inflater.inflate(R.layout.modular_list_item_icon_text, parent, false);
                    vh = new ViewHolder();
                    vh.icon = (ImageView) view.findViewById(R.id.icon);
                    vh.title = (TextView) view.findViewById(R.id.text1);
                    //Initialize the PlaybackIndicator
                    vh.layoutHelper = new PlaybackIndicatorHolder(view);
                }
                break;

                case LIST_ITEM_ICON_TEXT_SUBTEXT: {
                    view = inflater.inflate(R.layout.modular_list_item_icon_text_subtext, parent, false);
                    vh = new ViewHolder();
                    vh.icon = (ImageView) view.findViewById(R.id.icon);
                    vh.iconText = (TextView) view.findViewById(R.id.icon_number);
                    vh.title = (TextView) view.findViewById(R.id.text1);
                    vh.subtitle = (TextView) view.findViewById(R.id.text2);

                    vh.layoutHelper = new PlaybackIndicatorHolder(view);
                }
                break;

                case LIST_ITEM_TEXT_VOLUME_CONTEXT_MENU: {
                    view = inflater.inflate(R.layout.modular_list_item_speaker_control, parent, false);
                    vh = new ViewHolder();
                    vh.title = (TextView) view.findViewById(R.id.text1);
                    vh.contextMenuButton = (ImageButton) view.findViewById(R.id.context_menu);
                    final int minLevel = item.getMinLevel();
                    final int maxLevel = item.getMaxLevel();
                    // getMinLevel and getMaxLevel are read as colors, and tinting happens only
                    // when both are set. A ColorStateList takes the first state set that matches,
                    // and the empty array last matches any state. So the button shows maxLevel
                    // when pressed (even if also focused) and minLevel when focused or idle.
                    if(minLevel != -666 && maxLevel != -666) {
                        final Drawable contextDrawable = vh.contextMenuButton.getDrawable();
                        final int[][] states = new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_focused}, new int[0]};
                        final int[] tintList = new int[]{maxLevel, minLevel, minLevel};
                        final ColorStateList contextButtonTintList = new ColorStateList(states, tintList);
                        final Drawable tintedDrawable = SpeakerTintUtils.tintDrawableWithList(contextDrawable, contextButtonTintList);
                        vh.contextMenuButton.setImageDrawable(tintedDrawable);
                    }

                    vh.volumeSeekBar = (SeekBar) view.findViewById(R.id.speaker_volume_seek_bar);
                    final int stepSize = item.getStepSize();
                    if (stepSize != -666) {
                        // getStepSize is read as the slider's tint color and applied once, at
                        // inflation time.
                        SpeakerTintUtils.applySeekBarTint(vh.volumeSeekBar, stepSize);
                    }

                    vh.muteButton = (ImageView) view.findViewById(R.id.speaker_mute_button);
                }
                break;

                case LIST_ITEM_TEXT_VOLUME_BUTTON_CONTEXT_MENU: {
                    view = inflater.inflate(R.layout.modular_list_item_text_volume_button_context_menu, parent, false);
                    vh = new ViewHolder();
                    vh.title = (TextView) view.findViewById(R.id.text1);
                    vh.contextMenuButton = (ImageButton) view.findViewById(R.id.context_menu);
                    final int minLevel = item.getMinLevel();
                    final int maxLevel = item.getMaxLevel();
                    if(minLevel != -666 && maxLevel != -666) {
                        final Drawable contextDrawable = vh.contextMenuButton.getDrawable();
                        final int[][] states = new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_focused}, new int[0]};
                        final int[] tintList = new int[]{maxLevel, minLevel, minLevel};
                        final ColorStateList contextButtonTintList = new ColorStateList(states, tintList);
                        final Drawable tintedDrawable = SpeakerTintUtils.tintDrawableWithList(contextDrawable, contextButtonTintList);
                        vh.contextMenuButton.setImageDrawable(tintedDrawable);
                    }

                    vh.volumeUpButton = (ImageButton) view.findViewById(R.id.button_up);
                    vh.volumeDownButton = (ImageButton) view.findViewById(R.id.button_down);
                    // getStepSize is reused here as the background tint for both step buttons.
                    // When it is not set, both fall back to the default icon color resource, so
                    // the two buttons always share one tint.
                    final int volume = item.getStepSize();
                    if (volume != -666) {
                        final ColorStateList colorStateList = ColorStateList.valueOf(volume);
                        ViewCompat.setBackgroundTintList(vh.volumeUpButton, colorStateList);
                        ViewCompat.setBackgroundTintList(vh.volumeDownButton, colorStateList);
                    } else {
                        final ColorStateList colorStateList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.modular_list_item_icon_default_color));
                        ViewCompat.setBackgroundTintList(vh.volumeUpButton, colorStateList);
                        ViewCompat.setBackgroundTintList(vh.volumeDownButton, colorStateList);
                    }

                    vh.muteButton = (ImageView) view.findViewById(R.id.speaker_mute_button);
                }
                break;

                case LIST_ITEM_TEXT_SUBTEXT_CONTEXT_MENU: {
                    view = inflater.inflate(R.layout.modular_list_item_text_subtext_context_menu, parent, false);
                    vh = new ViewHolder();
                    vh.title = (TextView) view.findViewById(R.id.text1);
                    vh.subtitle = (TextView) view.findViewById(R.id.text2);
                    vh.contextMenuButton = (ImageButton) view.findViewById(R.id.context_menu);
                    final int minLevel = item.getMinLevel();
                    final int maxLevel = item.getMaxLevel();
                    if(minLevel != -666 && maxLevel != -666) {
                        final Drawable contextDrawable = vh.contextMenuButton.getDrawable();
                        final int[][] states = new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_focused}, new int[0]};
                        final int[] tintList = new int[]{maxLevel, minLevel, minLevel};
                        final ColorStateList contextButtonTintList = new ColorStateList(states, tintList);
                        final Drawable tintedDrawable = SpeakerTintUtils.tintDrawableWithList(contextDrawable, contextButtonTintList);
                        vh.contextMenuButton.setImageDrawable(tintedDrawable);
                    }
                }
                break;

                // No holder views beyond the title, so every binding step but the title, dimming
                // and disabled state is skipped for this type.
                case LIST_ITEM_TEXT_BLOCK:
                    view = inflater.inflate(R.layout.modular_list_item_text_block, parent, false);
                    vh = new ViewHolder();
                    vh.title = (TextView) view.findViewById(R.id.text1);
                    break;

                case LIST_ITEM_CONNECTING_STATE_TEXT: {
                    view = inflater.inflate(R.layout.modular_list_item_select_speaker, parent, false);
                    vh = new ViewHolder();
                    vh.title = (TextView) view.findViewById(R.id.text1);
                    vh.connectingCheckBox = (CheckBox) view.findViewById(R.id.checkBox);
                    vh.closeIcon = (ImageView) view.findViewById(R.id.close_icon);
                    vh.connectingProgress = (ProgressBar) view.findViewById(R.id.progress_bar);
                }
                break;

                case LIST_ITEM_SEPARATOR: {
                    view = inflater.inflate(R.layout.generic_list_item_separator, parent, false);
                    vh = new ViewHolder();
                    // The separator's label is stored in the title field so the shared title
                    // binding fills it.
                    vh.title = (TextView) view.findViewById(R.id.list_separator);
                }
                break;

                case LIST_ITEM_TEXT_RADIO_BUTTON: {
                    view = inflater.inflate(R.layout.modular_list_item_text_radio, parent, false);
                    vh = new ViewHolder();
                    vh.title = (TextView) view.findViewById(R.id.text1);
                    vh.radioButton = (RadioButton) view.findViewById(R.id.list_radio_button);
                    break;
                }

                case LIST_ITEM_ICON_TEXT_SUBTEXT_CHECKBOX: {
                    view = inflater.inflate(R.layout.modular_list_item_icon_text_subtext_checkbox, parent, false);
                    vh = new ViewHolder();
                    vh.icon = (ImageView) view.findViewById(R.id.icon);
                    vh.title = (TextView) view.findViewById(R.id.text1);
                    vh.subtitle = (TextView) view.findViewById(R.id.text2);
                    vh.checkBox = (CheckBox) view.findViewById(R.id.list_checkbox);
                    break;
                }

                case LIST_ITEM_PLAYBACK_ICON_TEXT_SUBTEXT_CHECKBOX: {
                    view = inflater.inflate(R.layout.modular_list_item_playback_icon_text_subtext_checkbox, parent, false);
                    vh = new ViewHolder();
                    vh.playbackIndicator = (ImageView) view.findViewById(R.id.playback_indicator_background);
                    vh.title = (TextView) view.findViewById(R.id.text1);
                    vh.subtitle = (TextView) view.findViewById(R.id.text2);

                    vh.checkBox = (CheckBox) view.findViewById(R.id.list_checkbox);

                    vh.layoutHelper = new PlaybackIndicatorHolder(view);
                    // getPageSize is read as the indicator's color filter, applied once at
                    // inflation time.
                    final int playbackStateTint = item.getPageSize();
                    if (playbackStateTint != -666) {
                        vh.playbackIndicator.setColorFilter(playbackStateTint);
                    }
                    break;
                }

                case LIST_ITEM_ICON_TEXT_SUBTEXT_PROGRESS: {
                    view = inflater.inflate(R.layout.modular_list_item_icon_text_subtext_progress, parent, false);
                    vh = new ViewHolder();
                    vh.icon = (ImageView) view.findViewById(R.id.icon);
                    vh.title = (TextView) view.findViewById(R.id.text1);
                    vh.subtitle = (TextView) view.findViewById(R.id.text2);
                    vh.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
                    // setIndeterminateTintList exists only from API 21, so on older devices the
                    // bar keeps the color from its layout. getStepCount is read as the color.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final int stepCount = item.getStepCount();
                        if (stepCount != -666) {
                            final ColorStateList mPrimaryDeviceProgressColorList = ColorStateList.valueOf(stepCount);
                            vh.progressBar.setIndeterminateTintList(mPrimaryDeviceProgressColorList);
                        }
                    }
                    break;
                }

                default:
                    // Every type that can reach getView needs a case above. With no case, view
                    // stays null and the setTag call below throws a NullPointerException.
                    vh = null;
                    break;
            }

            if (vh != null && showBackground) {
                // From API 21 the selector is a drawable resource; before that it comes from a
                // theme attribute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final Drawable backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.list_item_background_material);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        view.setBackground(backgroundDrawable);
                    } else {
                        view.setBackgroundDrawable(backgroundDrawable);
                    }
                } else {
                    final int[] attrs = {R.attr.material_list_selector_compat};
                    // The attribute is resolved against the adapter's context theme, not the
                    // item's themed wrapper.
                    final TypedArray typedAttrs = context.obtainStyledAttributes(attrs);
                    final Drawable backgroundDrawable = typedAttrs.getDrawable(0);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        view.setBackground(backgroundDrawable);
                    } else {
                        view.setBackgroundDrawable(backgroundDrawable);
                    }

                    // Must come after getDrawable; it returns the TypedArray to the framework's
                    // pool, and reading from it afterwards is not allowed.
                    typedAttrs.recycle();
                }
            }

            // The reuse branch below reads this tag back and relies on the view-type pairing to
            // make the cast and the layout match.
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        // Runs on every bind, before any data is written. If an item carries a value its layout
        // cannot show, this fails with an IllegalStateException instead of silently dropping the
        // value.
        validateViewHolder(item, vh);

        if (vh.icon != null) {
            final Drawable image = item.getIcon();
            vh.icon.setImageDrawable(image);
        }

        if (vh.iconText != null) {
            final String description = item.getDescription();
            vh.iconText.setText(description);
        }

        // A null name leaves whatever text the title view already holds.
        final String name = item.getName();
        if (name != null) {
            if (vh.title != null) {
                vh.title.setText(name);
            }
        }

        if (vh.subtitle != null) {
            if (vh.subtitleDefaultColors == null) {
                vh.subtitleDefaultColors = vh.subtitle.getTextColors();
            }

            int subtitleVisibility = View.VISIBLE;
            // A null summary hides the subtitle (GONE). That visibility is applied only when
            // isVisible is true; otherwise it stays as it was. Example: summary null and isVisible
            // true gives GONE; summary null and isVisible false leaves the last visibility in
            // place.
            final CharSequence summary = item.getSummary();
            if (summary != null) {
                vh.subtitle.setText(summary);
            } else {
                subtitleVisibility = View.GONE;
            }

            if (item.isVisible()) {
                vh.subtitle.setVisibility(subtitleVisibility);
            }
        }

        // getSortOrder is used as a menu resource id, with -1 meaning no menu. Otherwise the click
        // listener is removed so a recycled row cannot open the previous item's menu.
        if (item.getSortOrder() != -1 && vh.contextMenuButton != null) {
            vh.contextMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showContextMenu(v, item, position);
                }
            });
        } else if (vh.contextMenuButton != null) {
            vh.contextMenuButton.setOnClickListener(null);
        }

        // The indicator is shown when the provider reports the item as handleable. It animates
        // only while the music service is enabled and is stopped otherwise, so it is visible but
        // still.
        if (vh.layoutHelper != null) {
            if (stateProvider.canHandleItemClick(item, position)) {
                vh.layoutHelper.setVisibility(View.VISIBLE);
                if (stateProvider.isMusicServiceEnabled()) {
                    vh.layoutHelper.start();
                } else {
                    vh.layoutHelper.stop();
                }
            } else {
                vh.layoutHelper.setVisibility(View.GONE);
            }
        }

        final SpeakerItem.SpeakerState speakerState = item.getState();
        if (speakerState != SpeakerItem.SpeakerState.INVALID) {
            if (vh.connectingCheckBox != null && vh.closeIcon != null && vh.connectingProgress != null) {
                // validateViewHolder has already ensured all three views exist. In each handled
                // state exactly one of the checkbox, close icon and progress spinner is visible.
                // LINKED_DEVICE and IN_USE look the same, and the checkbox is not re-checked in
                // PRIMARY_DEVICE or PROGRESS because it is hidden then.
                switch (speakerState) {
                    case NONE:
                        vh.connectingCheckBox.setVisibility(View.VISIBLE);
                        vh.connectingCheckBox.setChecked(false);
                        vh.closeIcon.setVisibility(View.INVISIBLE);
                        vh.connectingProgress.setVisibility(View.INVISIBLE);
                        break;

                    case PRIMARY_DEVICE:
                        vh.connectingCheckBox.setVisibility(View.INVISIBLE);
                        vh.closeIcon.setVisibility(View.VISIBLE);
                        vh.connectingProgress.setVisibility(View.INVISIBLE);
                        break;

                    case LINKED_DEVICE:
                        vh.connectingCheckBox.setVisibility(View.VISIBLE);
                        vh.connectingCheckBox.setChecked(true);
                        vh.closeIcon.setVisibility(View.INVISIBLE);
                        vh.connectingProgress.setVisibility(View.INVISIBLE);
                        break;

                    case PROGRESS:
                        vh.connectingCheckBox.setVisibility(View.INVISIBLE);
                        vh.closeIcon.setVisibility(View.INVISIBLE);
                        vh.connectingProgress.setVisibility(View.VISIBLE);
                        break;

                    case IN_USE:
                        vh.connectingCheckBox.setVisibility(View.VISIBLE);
                        vh.connectingCheckBox.setChecked(true);
                        vh.closeIcon.setVisibility(View.INVISIBLE);
                        vh.connectingProgress.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        }

        // Matches only the slider layout; the button layout has no seek bar. getExtra holds the
        // level shown while muted. Example: level 255 and extra 40 gives mute image level 1, a
        // disabled slider and progress 40. Level 30 gives image level 0, an enabled slider and
        // progress 30.
        if (vh.muteButton != null && vh.volumeSeekBar != null) {
            int volumeLevel = item.getLevel();
            int muteState = item.getExtra();

            // A level of 255 means the device is muted
            if(volumeLevel == 255) {
                vh.muteButton.setImageLevel(1);
                vh.volumeSeekBar.setEnabled(false);
                volumeLevel = muteState;
            } else {
                vh.muteButton.setImageLevel(0);
                vh.volumeSeekBar.setEnabled(true);
            }
            // setProgress from code reports fromUser false, so this does not send a volume command
            // back through the listener below.
            vh.volumeSeekBar.setProgress(volumeLevel);

            // When the application override flag is set, no listeners are attached here and the
            // row only displays levels.
            if (!ApplicationSingleton.isSolroviaOverride()) {
                // The tag must be a Device or this cast throws; validateViewHolder checks that for
                // this layout type.
                final Device device = (Device) item.getTag();
                // Captured at bind time; a later change to the item's checked flag takes effect on
                // the next bind.
                final boolean checked = item.isChecked();
                    // A new listener replaces the old one on every bind, so the closure always
                    // holds this row's current device.
                    vh.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser) {
                            // Only changes from the user made while a drag is in progress are
                            // sent. Taps on the track that arrive outside the tracking callbacks
                            // are filtered out by the active flag.
                            if (active && volumeController != null) {
                                volumeController.onRouteChanged(device, progress);
                            }
                            if (checked) {
                                seekBar.setProgress(progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                        // Shared by all rows; set at drag start so onProgressChanged starts
                        // sending commands.
                        active = true;
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                        // Cleared at drag end, which stops sending until the next touch.
                        active = false;
                    }
                });

                // Replaced on each bind like the slider listener, so it acts on this row's device.
                vh.muteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (volumeController != null) {
                            int volume;
                            // The mute state is read from the controller, not from the item's
                            // getLevel(), so the toggle acts on the device's current volume. 255
                            // goes back to getRouteCount(); any other value becomes 255.
                            if(volumeController.getRouteIndex(device) == 255) {
                                volume = volumeController.getRouteCount(device);
                            } else {
                                volume = 255;
                            }
                            volumeController.onRouteChanged(device, volume);
                        }
                    }
                });
            }
        }

        // Matches only the step-button layout, which has a mute button but no seek bar, so in any
        // one row at most one of this block and the slider block attaches listeners.
        if (vh.muteButton != null && vh.volumeUpButton != null && vh.volumeDownButton != null) {
            if (!ApplicationSingleton.isSolroviaOverride()) {
                // Unlike the slider layout, validateViewHolder does not check this tag's type, so
                // items of the button type must carry a Device tag or this cast throws.
                final Device device = (Device) item.getTag();

                // Step and mute commands are sent as special volume values
                vh.volumeUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLog.d("temp3", "Step Up clicked");
                        if (volumeController != null) {
                            // Each button sends a fixed value through onRouteChanged: 241 here,
                            // 242 for step down and 243 for mute. Unlike the slider, none of them
                            // depends on the active flag.
                            volumeController.onRouteChanged(device, 241);
                        }
                    }
                });

                vh.volumeDownButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLog.d("temp3", "Step Down clicked");
                        if (volumeController != null) {
                            volumeController.onRouteChanged(device, 242);
                        }
                    }
                });

                vh.muteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLog.d("temp3", "Mute Toggle clicked");
                        if (volumeController != null) {
                            volumeController.onRouteChanged(device, 243);
                        }
                    }
                });
            }
        }

        if (vh.radioButton != null) {
            // Not clickable, so a tap goes to the list row and the mark follows item.isChecked()
            // only. A clickable button would take the touch and toggle itself.
            vh.radioButton.setClickable(false);
            vh.radioButton.setChecked(item.isChecked());
            // getVolume is read as the radio button's tint color, applied only when set. An unset
            // value leaves the tint from a previous bind in place.
            final int radioTint = item.getVolume();
            if (radioTint != -666) {
                setCheckTint(vh.radioButton, radioTint);
            }
        }

        if (vh.checkBox != null) {
            // Not clickable, for the same reason as the radio button above: the row takes the tap,
            // and the mark follows isChecked only.
            vh.checkBox.setClickable(false);
            vh.checkBox.setChecked(item.isChecked());

            // getStepCount is read as the checkbox tint here, the same getter that colors the
            // spinner in the progress layout.
            final int stepCount = item.getStepCount();
            if (stepCount != -666) {
                setCheckTint(vh.checkBox, stepCount);
            }
        }

        // The order matters. Both calls set the title's alpha and setDisabledState runs last, so
        // its value wins. Example: pending and not busy ends at title alpha 1.0; pending and busy
        // ends at 0.4.
        setDimmed(vh, item.isPending());
        // isEnabled controls whether the subtitle color is touched at all, and getOrder is read as
        // the disabled subtitle color.
        setDisabledState(vh, item.isBusy(), item.isEnabled(), item.getOrder());

        return view;
    }

    /**
     * Pairs each value an item can supply with the holder view that displays it, and throws when
     * the view is missing. It also requires a Device tag for the slider layout and the three
     * connection-state views whenever a state other than INVALID is set.
     */
    private void validateViewHolder(final SpeakerItem item, final ViewHolder vh) {
        //Item layout validation.  Make sure item layout type and what we set are compatible
        if (item.getIcon() != null && vh.icon == null) {
            throw new IllegalStateException("Image provided without mIconImageView, check for correct usage of ModularLayoutTypeEnum");
        }

        if (item.getDescription() != null && vh.iconText == null) {
            throw new IllegalStateException("Text provided without mIconTextView, check for correct usage of ModularLayoutTypeEnum");
        }

        if (item.getName() != null && vh.title == null) {
            throw new IllegalStateException("Text provided without mTitleTextView, check for correct usage of ModularLayoutTypeEnum");
        }

        if (item.getSummary() != null && vh.subtitle == null) {
            throw new IllegalStateException("Text provided without mSubTitleTextView1, check for correct usage of LaunchDeviceLayoutTypeEnum");
        }

        if (item.getSortOrder() != -1 && vh.contextMenuButton == null) {
            throw new IllegalStateException("MenuResId provided without mContextMenu, check for correct usage of LaunchDeviceLayoutTypeEnum");
        }

        // -1 means no volume data. Example: an item of the step-button layout with level 20 fails
        // here, because that layout has no seek bar, so such items must leave both level and extra
        // at -1.
        if ((item.getLevel() != -1 || item.getExtra() != -1) && vh.volumeSeekBar == null) {
            throw new IllegalStateException("Volume provided without mVolumeSeekBar, check for correct usage of ModularLayoutTypeEnum");
        }

        if ((item.getLevel() != -1 || item.getExtra() != -1) && vh.muteButton == null) {
            throw new IllegalStateException("Volume provided without mMuteButton, check for correct usage of ModularLayoutTypeEnum");
        }

        // getView casts this tag to Device when wiring the slider, so a missing or wrong tag would
        // otherwise surface as a ClassCastException.
        if (item.getDevice() == ListItemType.LIST_ITEM_TEXT_VOLUME_CONTEXT_MENU && !(item.getTag() instanceof Device)) {
            throw new IllegalStateException("PlayFiDevice expected for getMiscData() with ModularLayoutTypeEnum.LIST_ITEM_TEXT_VOLUME_CONTEXT_MENU for volume controls");
        }

        if (item.getState() != SpeakerItem.SpeakerState.INVALID &&
                (vh.connectingCheckBox == null || vh.connectingProgress == null || vh.closeIcon == null)) {
            throw new IllegalStateException("ConnectingIconStateEnum provided without mConnectingStateCheckBox, " +
                    "mConnectingStateProgress, or mConnectingStateCloseIcon; check for correct usage of ModularLayoutTypeEnum");
        }
    }

    /**
     * A new PopupMenu is built on each click, anchored to the button and filled from the item's
     * menu resource. The listener can change the menu in onItemMenuPrepared before it is shown
     * because that call comes before show. Without a menuListener the menu still opens but no
     * selection reaches any code.
     */
    private void showContextMenu(final View anchorView, final SpeakerItem item, final int position) {
        popupMenu = new PopupMenu(anchorView.getContext(), anchorView);
        popupMenu.inflate(item.getSortOrder());

        if (menuListener != null) {
            menuListener.onItemMenuPrepared(popupMenu, item, position);

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem menuItem) {
                    // Returns false once the field has been cleared, so selections arriving after
                    // dismissal are not reported as handled.
                    return popupMenu != null &&
                            menuListener.onItemMenuSelected(popupMenu, menuItem, item, position);
                }
            });

            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(final PopupMenu menu) {
                    menuListener.onItemMenuDismissed(menu, item, position);
                    // Cleared after the callback so it no longer refers to a menu that has been
                    // dismissed.
                    popupMenu = null;
                }
            });
        }

        popupMenu.show();
    }

    /**
     * disabled sets the title alpha to 0.4 (1.0 otherwise). The subtitle is recolored only when
     * enabledSummaryStateVisible is true: to color while disabled, or back to the captured default
     * colors otherwise. Example: disabled with the flag false dims the title and leaves the
     * subtitle color as it was.
     */
    private void setDisabledState(final ViewHolder vh, final boolean disabled, final boolean enabledSummaryStateVisible, final int color) {
        final float alpha = disabled ? .4f : 1;
        if (vh.title != null) {
            vh.title.setAlpha(alpha);
        }
        if (vh.subtitle != null && enabledSummaryStateVisible) {
            if (disabled) {
                vh.subtitle.setTextColor(color);
            } else {
                // subtitleDefaultColors was captured in getView before this runs, so it is
                // non-null whenever a subtitle exists.
                vh.subtitle.setTextColor(vh.subtitleDefaultColors);
            }
        }
    }

    /**
     * Text views go to 0.2 alpha and the icon and check controls to 0.5 while dimmed. Both
     * branches set every present view, so a recycled row never keeps an earlier item's dimming.
     * Volume, menu and connection-state views other than the checkbox are left as they are.
     */
    private void setDimmed(final ViewHolder vh, final boolean dimmed) {
        final boolean iconView = vh.icon != null;
        final boolean iconTextView = vh.iconText != null;
        final boolean titleView = vh.title != null;
        final boolean subtitleView = vh.subtitle != null;
        final boolean connectingView = vh.connectingCheckBox != null;
        final boolean radioButtonView = vh.radioButton != null;
        final boolean checkBoxView = vh.checkBox != null;

        if (dimmed) {
            if (iconView) {
                vh.icon.setAlpha(0.5f);
            }

            if (iconTextView) {
                vh.iconText.setAlpha(0.2f);
            }

            if (titleView) {
                vh.title.setAlpha(0.2f);
            }

            if (subtitleView) {
                vh.subtitle.setAlpha(0.2f);
            }

            if (connectingView) {
                vh.connectingCheckBox.setAlpha(0.5f);
            }

            if (radioButtonView) {
                vh.radioButton.setAlpha(0.5f);
            }

            if (checkBoxView) {
                vh.checkBox.setAlpha(0.5f);
            }
        } else {
            if (iconView) {
                vh.icon.setAlpha(1.0f);
            }
            if (iconTextView) {
                vh.iconText.setAlpha(1.0f);
            }

            if (titleView) {
                vh.title.setAlpha(1.0f);
            }

            if (subtitleView) {
                vh.subtitle.setAlpha(1.0f);
            }

            if (connectingView) {
                vh.connectingCheckBox.setAlpha(1.0f);
            }

            if (radioButtonView) {
                vh.radioButton.setAlpha(1.0f);
            }

            if (checkBoxView) {
                vh.checkBox.setAlpha(1.0f);
            }
        }
    }

    /**
     * A single-color list applies the same tint in every state. The compat call also reaches
     * buttons on versions without native button tint lists.
     */
    private void setCheckTint(final CompoundButton button, final int color) {
        CompoundButtonCompat.setButtonTintList(button, ColorStateList.valueOf(color));
    }

    /**
     * Empties the adapter's list, which is the caller's list from the constructor, and copies in
     * the new items. It does not notify observers, so notifyDataSetChanged must be called
     * afterwards. Passing the adapter's own list empties it, because the clear runs before the
     * copy.
     */
    public void replaceItems(List<SpeakerItem> items) {
        if (this.items == null) {
            throw new IllegalStateException("Requesting to clear and add without any primary data set");
        }

        // The clear runs first, so a null argument makes addAll throw after the list is already
        // empty.
        this.items.clear();
        this.items.addAll(items);
    }
}
