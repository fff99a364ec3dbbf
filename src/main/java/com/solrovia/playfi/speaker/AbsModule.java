package com.solrovia.playfi.speaker;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.internal.DebouncingOnClickListener;

import com.linearlistview.LinearListView;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.speaker.musicservice.MusicService;
import com.solrovia.playfi.speaker.modularlist.ItemCallback;
import com.solrovia.playfi.speaker.modularlist.ItemMenuListener;
import com.solrovia.playfi.speaker.modularlist.ModularListAdapter;
import com.solrovia.playfi.speaker.modularlist.SpeakerItem;
import com.solrovia.playfi.speaker.modularlist.VolumeStateProvider;
import com.polk.playfi.R;
import com.transitionseverywhere.ChangeBounds;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a base class for generating Modules
 */
public abstract class AbsModule {

    private static final String TAG = "ModularUI - AbsModule";

    protected final ApplicationSingleton appSettings = ApplicationSingleton.getInstance();
    protected final ViewGroup parentView;
    protected final ModuleView callback;

    protected Context context;
    private int themeResId;

    private CardView cardView;
    private LinearLayout headerContainer;
    private LinearLayout expandCollapseContainer;
    private LinearLayout firstCustomContainer;
    private View staticListContainer;
    private LinearListView staticList;
    private FrameLayout staticListEmptyView;
    private ProgressBar progressBar;
    private View listAnimationMask;

    private long lastToastTime;

    private View topViewBlocker;
    private View footerViewBlocker;

    private int listStartHeight;
    private int listEndHeight;
    private int expandedHeight;
    /**
     * This is a shared singleton keyed by getModuleName(), so the expanded state outlives this
     * instance and any recreated card. The name must stay stable for the state to be found again.
     */
    protected final ModuleRegistry expandCollapseState = ModuleRegistry.getInstance();
    private ImageView dividerHeader;
    private ImageView dividerFooter;

    private SpeakerHeaderController speakerOptionsView;
    private AbsModuleMetaDataController nowPlayingView;

    private View selectMusicView;
    private ImageView selectMusicIcon;
    private ProgressBar selectMusicProgressBar;
    private TextView selectMusicText;

    /**
     * Created once per module and handed to every adapter built in inflateModuleViews. It forwards
     * menu events to the overridable hooks below.
     */
    private final ItemCallback itemCallback = new ItemCallback() {
        @Override
        public boolean onItemMenuSelected(PopupMenu menu, MenuItem item, SpeakerItem speakerItem, int position) {
            return AbsModule.this.onItemMenuSelected(menu, item, speakerItem, position);
        }

        @Override
        public void onItemMenuPrepared(PopupMenu menu, SpeakerItem speakerItem, int position) {
            AbsModule.this.onItemMenuPrepared(menu, speakerItem, position);
        }

        @Override
        public void onItemMenuDismissed(PopupMenu menu, SpeakerItem speakerItem, int position) {
            AbsModule.this.onItemMenuDismissed(menu, speakerItem, position);
        }
    };

    /**
     * Instantiates an Abstract module with default values set
     *
     * @param context    The parent context
     * @param parentView The parent View for this module
     * @param callback   The callback object that will handle module-wide UI changes
     */
    public AbsModule(Context context, ViewGroup parentView, ModuleView callback) {
        // The parameter is replaced by a wrapper themed with getLayoutId(), so every later
        // inflation and attribute lookup uses the module's theme. getLayoutId() runs during this
        // constructor, before subclass fields are initialized, so it must not depend on them.
        context = new ContextThemeWrapper(context, this.getLayoutId());

        this.context = context;
        this.parentView = parentView;
        this.callback = callback;

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.now_playing_art, typedValue, true);

        // The now playing art resource of the theme
        this.themeResId = typedValue.resourceId;
    }

    /**
     * Called when the module view hierarchy is created.
     *
     * @return ViewGroup created for this module
     */
    public ViewGroup createModule() {
        AppLog.info(TAG, getModuleName() + " - createModule() called");
        return inflateModuleViews(LayoutInflater.from(context));
    }

    public ViewGroup recreateModule(final Context context) {
        AppLog.info(TAG, getModuleName() + " - recreateModule() called");

        this.context = new ContextThemeWrapper(context, getLayoutId());

        LayoutInflater layoutInflater = LayoutInflater.from(this.context);

        // Resolved again because the theme is rebuilt on the new context.
        TypedValue typedValue = new TypedValue();
        this.context.getTheme().resolveAttribute(R.attr.now_playing_art, typedValue, true);
        this.themeResId = typedValue.resourceId;

        // The card and the cached child views are looked up only while their fields are null, so
        // inflateModuleViews returns this same card. The new context reaches only what is rebuilt
        // on every call: the list adapter and the header and now playing controllers.
        final View oldView = this.cardView;
        final ViewGroup moduleView = inflateModuleViews(layoutInflater);
        final int childCount = parentView.getChildCount();

        // Cache the position of the module to replace it in at the same place we found it.
        int position;
        // Searches by equals. If the card is not a child of parentView, the loop ends at
        // childCount and the position becomes -1.
        for (position = 0; position < childCount; position++) {
            if (parentView.getChildAt(position).equals(oldView)) {
                break;
            }
        }

        if (position >= childCount) {
            // We've checked all of the views, and we didn't find the view we were looking for; set position -1
            position = -1;
        }

        AppLog.info(TAG, getModuleName() + " - recreateModule() - position " + position + ", oldView: " + oldView + ", moduleView: " + moduleView);

        // The card must be removed before it is added again, since addView rejects a view that
        // already has a parent. When the card was not found, nothing is attached and the caller
        // must add the returned view itself.
        if (position != -1) {
            parentView.removeViewAt(position);
            parentView.addView(moduleView, position);
        }

        return moduleView;
    }

    private ViewGroup inflateModuleViews(LayoutInflater layoutInflater) {
        AppLog.debug(getModuleName(), "inflateModuleViews called");

        // Each lookup runs only while its field is null, so repeated inflation keeps the first
        // card and the views found in it.
        if (cardView == null) {
            cardView = (CardView) layoutInflater.inflate(R.layout.modular_speaker_cardview, parentView, false);
        }

        // Set up each of the module views
        if (dividerHeader == null) {
            dividerHeader = (ImageView) cardView.findViewById(R.id.divider_header);
        }

        if (dividerFooter == null) {
            dividerFooter = (ImageView) cardView.findViewById(R.id.divider_footer);
        }

        if (headerContainer == null) {
            headerContainer = (LinearLayout) cardView.findViewById(R.id.sub_header_custom_view);
        }

        if (expandCollapseContainer == null) {
            expandCollapseContainer = (LinearLayout) cardView.findViewById(R.id.expand_collapse_view_holder);
        }

        if (firstCustomContainer == null) {
            firstCustomContainer = (LinearLayout) cardView.findViewById(R.id.first_custom_view);
        }

        if (staticListContainer == null) {
            staticListContainer = cardView.findViewById(R.id.static_list_container);
        }

        if (staticList == null) {
            staticList = (LinearListView) cardView.findViewById(R.id.speaker_static_list);
            staticListEmptyView = (FrameLayout) cardView.findViewById(R.id.static_list_empty_view);
            staticList.setEmptyView(staticListEmptyView);
            staticList.setOnItemClickListener(new LinearListView.OnItemClickListener() {
                @Override
                public void onItemClick(LinearListView parent, View view, int position, long id) {
                    // item stays null when the position is -1 or not below the adapter's count, so
                    // onListItemClick must accept a null item.
                    SpeakerItem item = null;
                    if (position != -1) {
                        ModularListAdapter adapter = (ModularListAdapter) staticList.getAdapter();
                        int listSize = adapter.getCount();
                        AppLog.debug(TAG, "onItemClick - position: " + position + ", size: " + listSize);

                        if (listSize > position) {
                            item = adapter.getItemAt(position);
                        }
                    } else {
                        AppLog.warning(TAG, "onItemClick - " + position);
                    }

                    onListItemClick(parent, view, position, id, item);
                }
            });
        }

        if (progressBar == null) {
            progressBar = (ProgressBar) cardView.findViewById(R.id.progress);
        }

        if (listAnimationMask == null) {
            listAnimationMask = cardView.findViewById(R.id.list_animation_mask);
        }

        // Clicks on the blockers are absorbed, and the toast is shown at most once per 3000 ms.
        // lastToastTime starts at 0, so the first click always shows it. After that, a click 1000
        // ms later gives no toast and one 3500 ms later gives a toast.
        DebouncingOnClickListener viewBlockerListener = new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                if (System.currentTimeMillis() - lastToastTime > 3000) {
                    lastToastTime = System.currentTimeMillis();
                    Toast.makeText(context.getApplicationContext(), R.string.Block_Module_Done_Message, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // The listener is attached only when the blocker is first found, so later calls keep the
        // one from the first inflation.
        if (topViewBlocker == null) {
            topViewBlocker = cardView.findViewById(R.id.top_view_blocker);
            topViewBlocker.setOnClickListener(viewBlockerListener);
        }

        if (footerViewBlocker == null) {
            footerViewBlocker = cardView.findViewById(R.id.footer_view_blocker);
            footerViewBlocker.setOnClickListener(viewBlockerListener);
        }

        final VolumeStateProvider volumeStateProvider = new VolumeStateProvider() {
            @Override
            public boolean canHandleItemClick(SpeakerItem item, int position) {
                return AbsModule.this.canHandleItemClick(item, position);
            }

            @Override
            public boolean isMusicServiceEnabled() {
                return AbsModule.this.isMusicServiceEnabled();
            }
        };

        final ItemMenuListener menuListener = new ItemMenuListener() {
            @Override
            public void onRouteChanged(Device device, int position) {
                // The options panel is updated before the subclass sees the route change.
                closeOptionsPanel();
                AbsModule.this.onRouteChanged(device, position);
            }

            @Override
            public int getRouteIndex(Device device) {
                return AbsModule.this.getRouteIndex(device);
            }

            @Override
            public int getRouteCount(Device device) {
                return AbsModule.this.getRouteCount(device);
            }
        };

        // A new adapter with an empty list is set on every call. After recreateModule the list
        // therefore stays empty until setListItems is called again.
        ModularListAdapter adapter = new ModularListAdapter(context, new ArrayList<SpeakerItem>(),
                volumeStateProvider, menuListener, itemCallback, isPlaceholderEnabled());
        staticList.setAdapter(adapter);

        View.OnClickListener expandCollapseListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isExpanded = expandCollapseState.isExpanded(getModuleName());
                onMasterVolumeToggled(isExpanded);
            }
        };

        SpeakerHeaderController.MasterVolumeCallback headerCallback = new SpeakerHeaderController.MasterVolumeCallback() {
            @Override
            public boolean isMasterVolumeAvailable() {
                return AbsModule.this.isPlaying();
            }

            @Override
            public boolean isPlayfiAvailable() {
                return AbsModule.this.isPaused();
            }

            @Override
            public boolean isMuteAllowed() {
                return AbsModule.this.isOptionsOpen();
            }

            @Override
            public int getVolume() {
                return AbsModule.this.getMinVolume();
            }

            @Override
            public int getDefaultVolume() {
                return AbsModule.this.getMaxVolume();
            }

            @Override
            public void setVolume(int volume) {
                AbsModule.this.onVolumeChanged(volume);
            }

            @Override
            public boolean isMuted() {
                return AbsModule.this.isMuteEnabled();
            }

            @Override
            public boolean isVolumeBlocked() {
                return AbsModule.this.isVolumeEnabled();
            }

            @Override
            public void toggleMute() {
                AbsModule.this.onOptionsOpened();
            }

            @Override
            public void onPlayfiIconClicked() {
                AbsModule.this.onGroupButtonClicked();
            }

            @Override
            public SpeakerTintUtils.BackgroundStyle getBackgroundStyle() {
                return AbsModule.this.getTintMode();
            }
        };

        // Both controllers are built anew on every inflation and bound to the same card.
        // initializeMasterVolumeControls dereferences speakerOptionsView, so it must follow this
        // line.
        speakerOptionsView = new SpeakerHeaderController(context, cardView, expandCollapseListener, headerCallback);
        initializeMasterVolumeControls();

        //The source button, media control buttons and album art each have their own click listener.
        AbsModuleMetaDataController.Callback nowPlayingCallback = new AbsModuleMetaDataController.Callback() {
            @Override
            public void onAlbumArtClicked() {
                AbsModule.this.onAlbumArtClicked();
            }

            @Override
            public void onPreviousClicked(View view) {
                AbsModule.this.onSourceButtonClicked(view);
            }

            @Override
            public void onPlayPauseClicked(View view) {
                AbsModule.this.onCloseButtonClicked(view);
            }

            @Override
            public void onForwardClicked(View view) {
                AbsModule.this.onAlbumArtClicked(view);
            }

            @Override
            public boolean isForwardEnabled() {
                return AbsModule.this.isMenuEnabled();
            }

            @Override
            public boolean isPreviousEnabled() {
                return AbsModule.this.isAlbumArtEnabled();
            }

            @Override
            public boolean hasNextTrack() {
                return AbsModule.this.isPlaybackControlEnabled();
            }

            @Override
            public boolean isPlaying() {
                return AbsModule.this.isMusicServiceEnabled();
            }

            @Override
            public void onMusicServiceSelected(final MusicService musicService, boolean musicServiceIsEnabled) {
                AbsModule.this.onSpeakerOptionClicked(musicService, musicServiceIsEnabled);
            }

            @Override
            public boolean isServiceEnabled(MusicService service) {
                return AbsModule.this.isServiceEnabled(service);
            }
        };

        nowPlayingView = new AbsModuleMetaDataController(context, cardView, nowPlayingCallback);

        if (selectMusicView == null) {
            selectMusicView = cardView.findViewById(R.id.speaker_option_select_music);
        }

        if (selectMusicIcon == null) {
            selectMusicIcon = (ImageView) selectMusicView.findViewById(R.id.icon);
        }

        if (selectMusicProgressBar == null) {
            selectMusicProgressBar = (ProgressBar) selectMusicView.findViewById(R.id.progress_bar);
        }

        if (selectMusicText == null) {
            selectMusicText = (TextView) selectMusicView.findViewById(R.id.text);
        }

        // Read from the shared registry, so a recreated card comes back in the state the module
        // had.
        boolean expanded = expandCollapseState.isExpanded(getModuleName());
        AppLog.info(TAG, getModuleName() + " expanded: " + expanded);
        if (!expanded) {
            // Force a collapse without animation once the container is laid out
            expandCollapseContainer.post(new Runnable() {
                @Override
                public void run() {
                    collapse(false, true);
                }
            });
        }

        // Applied on every inflation, so a non-expandable module keeps both sections hidden after
        // recreateModule as well.
        if (!isExpandable()) {
            setNowPlayingExpanded(false);
            setMusicServiceSelectionVisible(false);
        }

        AppLog.debug(getModuleName(), "inflateModuleViews completed");
        return cardView;
    }

    public ViewGroup getCardView() {
        if (cardView == null) {
            // The card exists only after createModule or recreateModule has run.
            throw new IllegalStateException("mCardView was null. Create() not called");
        }

        return cardView;
    }

    protected void checkViewsCreated() {
        // Subclasses can call this to fail early, since the view helpers below use these fields
        // without checking them.
        if (cardView == null) {
            throw new IllegalStateException("mCardView was null. Create() not called");
        }

        if (staticListContainer == null) {
            throw new IllegalStateException("List Container was null. Create() not called");
        }

        if (staticList == null) {
            throw new IllegalStateException("List was null. Create() not called");
        }
    }

    /**
     * Returns the flag handed to the list adapter when it is created.
     */
    protected boolean isPlaceholderEnabled() {
        return false;
    }

    /**
     * @return The theme resource used to wrap the module's context
     */
    protected abstract int getLayoutId();

    /**
     * Restores the module state.
     *
     * @param state The Bundle of saved data
     */
    public void restoreState(Bundle state) {

    }

    /**
     * Saves the module state.
     *
     * @param state A Bundle object to use when saving the instance state.
     */
    public void saveState(Bundle state) {

    }

    /**
     * Notifies the listener that the module visibility changed
     *
     * @param isVisible  Indicates if the module is visible
     */
    public void onModuleVisibilityChanged(boolean isVisible) {
    }

    /**
     * Name of the module used in logging
     */
    public abstract String getModuleName();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onDestroy();

    /**
     * Called when a list item is clicked
     *
     * @param parent           The view where the click happened.
     * @param view             The view that was clicked.
     * @param position         The position of the view in the list.
     * @param id               The row id of the item that was clicked.
     * @param clickedListItem  The item that was clicked, or null if it could not be found.
     */
    protected abstract void onListItemClick(ViewGroup parent, View view, int position, long id, SpeakerItem clickedListItem);

    /**
     * @param item      The item
     * @param position  The position of the item
     */
    protected boolean canHandleItemClick(SpeakerItem item, int position) {
        return false;
    }

    /**
     * Called when an item of a list item's PopupMenu was selected
     *
     * @param menu      The PopupMenu that this event is called from
     * @param menuItem  The MenuItem that was clicked inside the Menu
     * @param item      The list item of the menu
     * @param position  The position of the item within the adapter
     *
     * @return True to indicate that a child class handled the click event
     */
    protected boolean onItemMenuSelected(PopupMenu menu, MenuItem menuItem, SpeakerItem item, int position) {
        return false;
    }

    /**
     * @param menu      The PopupMenu that this event is called from
     * @param item      The list item of the menu
     * @param position  The position of the item within the adapter
     */
    protected void onItemMenuPrepared(PopupMenu menu, SpeakerItem item, int position) {

    }

    /**
     * @param menu      The PopupMenu that this event is called from
     * @param item      The list item of the menu
     * @param position  The position of the item within the adapter
     */
    protected void onItemMenuDismissed(PopupMenu menu, SpeakerItem item, int position) {

    }

    /**
     * Notification that the play state of the backing data source has updated.
     *
     * @param event The constant indicating the new state
     */
    protected void onPlayerStateUpdate(PlaybackConstants.PlaybackEvent event) {

    }

    /**
     * Add a view to the header section
     *
     * @param view  The view to add
     */
    protected final void addHeaderView(View view) {
        // Valid only after the module views are created; headerContainer is null before that.
        headerContainer.addView(view);
    }

    /**
     * Removes the views added with addHeaderView
     */
    protected final void removeHeaderViews() {
        headerContainer.removeAllViews();
    }

    /**
     * Gets the container that holds the views added with the addHeaderView method
     *
     * @return The container that holds all of the views added with addHeaderView
     */
    protected final ViewGroup getHeaderContainer() {
        return headerContainer;
    }

    /**
     * Adds a view to the first custom view container.
     *
     * @param view  The view to be added
     */
    protected final void addFirstCustomView(View view) {
        firstCustomContainer.addView(view);
    }

    /**
     * Removes the views added with addFirstCustomView
     */
    protected final void removeFirstCustomViews() {
        firstCustomContainer.removeAllViews();
    }

    /**
     * Gets the container that holds the views added with the addFirstCustomView method
     */
    protected final ViewGroup getFirstCustomContainer() {
        return firstCustomContainer;
    }

    /**
     * Replaces all of the items in the List Adapter with a new list
     *
     * @param items  The list to replace the current Adapter with
     */
    protected final void setListItems(List<SpeakerItem> items) {
        // The adapter's items are replaced first and the adapter is then notified, so the list is
        // rebuilt from the new items.
        ModularListAdapter adapter = (ModularListAdapter) getListAdapter();

        if (adapter != null) {
            adapter.replaceItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Gets the Adapter used by the list view.
     *
     * @return  The Adapter for the list
     */
    protected ListAdapter getListAdapter() {
        return staticList.getAdapter();
    }

    /**
     * Sets the current view to show when the adapter is empty.
     *
     * @param emptyView  The view to show when the collection is empty
     */
    protected final void setEmptyView(View emptyView) {
        // The container is cleared before the argument is checked. A null or parented view
        // therefore leaves it empty when the exception is thrown.
        staticListEmptyView.removeAllViews();

        if (emptyView != null) {
            // A view attached elsewhere cannot be added to a second parent.
            if (emptyView.getParent() != null) {
                throw new IllegalStateException("emptyView should not have a parent. LayoutInflater.inflate(layoutId, null, false) should be used.");
            }

            staticListEmptyView.addView(emptyView);
        } else {
            throw new UnsupportedOperationException("emptyView was null.");
        }
    }

    protected final ViewGroup getEmptyViewContainer() {
        return staticListEmptyView;
    }

    protected void setStaticListVisibility(int visibility) {
        staticListContainer.setVisibility(visibility);
    }

    /**
     * Sets the current visibility for the progress bar
     *
     * @param visibility  The visibility value for the progress bar
     */
    protected void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    protected final void tintProgressBar(int color) {
        Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
        Drawable progressDrawable = progressBar.getProgressDrawable();

        // Below API 21 the drawables are replaced by tinted copies
        if (indeterminateDrawable != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                indeterminateDrawable.setTint(color);
            } else {
                Drawable wrappedDrawable = SpeakerTintUtils.tintDrawableWithColor(indeterminateDrawable, color);
                progressBar.setIndeterminateDrawable(wrappedDrawable);
            }
        }

        if (progressDrawable != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressDrawable.setTint(color);
            } else {
                Drawable wrappedDrawable = SpeakerTintUtils.tintDrawableWithColor(progressDrawable, color);
                progressBar.setProgressDrawable(wrappedDrawable);
            }
        }
    }

    /**
     * Returns the current visibility of the progress bar
     *
     * @return The state of progress bar visibility
     */
    protected int getProgressVisibility() {
        return progressBar.getVisibility();
    }

    protected boolean isListEmpty() {
        return ((ModularListAdapter) getListAdapter()).getCount() == 0;
    }

    protected final void onSpeakerOptionSelected(OptionState option) {
        switch (option) {
            case HIDDEN: {
                selectMusicView.setVisibility(View.GONE);
                break;
            }

            case SELECT_MUSIC: {
                selectMusicView.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * @param view  The view that was clicked
     */
    protected void onSourceButtonClicked(View view) {

    }

    /**
     * @param view  The view that was clicked
     */
    protected void onCloseButtonClicked(View view) {

    }

    /**
     * @param view  The view that was clicked
     */
    protected void onAlbumArtClicked(View view) {

    }

    protected void onAlbumArtClicked() {

    }

    protected boolean isMenuEnabled() {
        return false;
    }

    protected boolean isAlbumArtEnabled() {
        return false;
    }

    protected boolean isPlaybackControlEnabled() {
        return false;
    }

    protected boolean isMusicServiceEnabled() {
        return false;
    }

    protected boolean isMultiRoomEnabled() {
        return false;
    }

    protected void setNowPlayingContent(int optionsBarColor, Drawable icon, boolean dynamicIconTint, String title, List<View> iconDescriptors) {
        speakerOptionsView.updateHeader(optionsBarColor, icon, dynamicIconTint, title, iconDescriptors);
    }

    protected void setExpandCollapseSpeakerOptionColor(int dynamicMode) {
        speakerOptionsView.setExpandCollapseVisibility(dynamicMode);
    }

    /**
     * Sets the image level of the expand/collapse button
     *
     * @param dynamicColor  The new level
     */
    protected void setSpeakerOptionTint(int dynamicColor) {
        speakerOptionsView.setExpandCollapseImageLevel(dynamicColor);
    }

    protected void hideSpeakerOptions() {
        speakerOptionsView.invalidateTitle();
    }

    protected void setHeaderVisibility(int volume, boolean isMasterVolumeVisible) {
        setHeaderState(volume, -666, isMasterVolumeVisible);
    }

    protected void setHeaderState(int volume, int state, boolean isMasterVolumeVisible) {
        speakerOptionsView.updateMasterVolume(volume, state, isMasterVolumeVisible);
    }

    /**
     * Shows or hides the footer view.
     *
     * @param isVisible   Indicates if the Footer is visible
     */
    protected void onModuleVisibility(boolean isVisible) {
        AppLog.info(TAG, getModuleName() + " showFooterView - " + isVisible);
        speakerOptionsView.setMasterVolumeVisible(isVisible);
    }

    protected void setExpandCollapseVisibility(boolean visible) {
        if (visible) {
            expandCollapseContainer.setVisibility(View.VISIBLE);
        } else {
            expandCollapseContainer.setVisibility(View.GONE);
        }
    }

    protected void onMasterVolumeToggled(boolean isExpanded) {
        AppLog.info(TAG, getModuleName() + ", mMasterVolumeExpandCollapseButton - expanded: " + isExpanded);
        if (isExpanded) {
            collapse(true, false);
        } else {
            expandCollapse(true, false);
        }
    }

    protected SpeakerTintUtils.BackgroundStyle getTintMode() {
        return SpeakerTintUtils.BackgroundStyle.AUTOMATIC;
    }

    protected void tintHeaderIcons(int color) {
        Drawable dividerHeaderDrawable = dividerHeader.getDrawable();
        dividerHeaderDrawable = SpeakerTintUtils.tintDrawableWithColor(dividerHeaderDrawable, color);
        dividerHeader.setImageDrawable(dividerHeaderDrawable);

        // Necessary to force a redraw for API < 21
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            dividerHeader.invalidate();
        }

        Drawable dividerFooterDrawable = dividerFooter.getDrawable();
        dividerFooterDrawable = SpeakerTintUtils.tintDrawableWithColor(dividerFooterDrawable, color);
        dividerFooter.setImageDrawable(dividerFooterDrawable);

        // Necessary to force a redraw for API < 21
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            dividerFooter.invalidate();
        }

        ImageView customViewDivider = speakerOptionsView.getDivider();
        Drawable customViewDividerDrawable = customViewDivider.getDrawable();
        customViewDividerDrawable = SpeakerTintUtils.tintDrawableWithColor(customViewDividerDrawable, color);
        customViewDivider.setImageDrawable(customViewDividerDrawable);

        // Necessary to force a redraw for API < 21
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            customViewDivider.invalidate();
        }
    }

    protected void setSelectMusicContent(int dynamicColor, CharSequence text, Drawable icon, boolean dynamicColorEnabled) {
        selectMusicView.setBackgroundColor(dynamicColor);

        if (icon == null) {
            // Without an icon, a spinner takes its place. INVISIBLE rather than GONE keeps the
            // icon slot's space, so the text does not shift.
            selectMusicIcon.setVisibility(View.INVISIBLE);
            selectMusicProgressBar.setVisibility(View.VISIBLE);
        } else {
            // The icon is tinted against the background colour only when dynamicColorEnabled is
            // set; otherwise it is shown as given.
            Drawable iconToApply = dynamicColorEnabled ? SpeakerTintUtils.tintIcon(context, dynamicColor, icon, getTintMode()) : icon;
            selectMusicIcon.setVisibility(View.VISIBLE);
            selectMusicIcon.setImageDrawable(iconToApply);
            selectMusicProgressBar.setVisibility(View.INVISIBLE);
        }

        selectMusicText.setText(text);
        SpeakerTintUtils.applyTextColor(context, dynamicColor, selectMusicText, getTintMode());
    }

    /**
     * Set the Music Service Selection view visibility
     *
     * @param visible  The visibility of the view
     */
    protected void setMusicServiceSelectionVisible(boolean visible) {
        nowPlayingView.setSwipeLayoutVisible(visible);
    }

    /**
     * Query the Music Service Selection view visibility to see if it is Visible
     *
     * @return  The visibility of the view
     */
    protected boolean isMusicServiceSelectionVisible() {
        return nowPlayingView.isSwipeLayoutVisible();
    }

    /**
     * @param expand  Indicates if the select music holder should be visible
     */
    protected void setNowPlayingExpanded(boolean expand) {
        nowPlayingView.setSelectMusicHolderVisible(expand);
    }

    /**
     * Updates the track metadata and album art of the now playing view
     */
    protected final void setAlbumArt(MediaItem data, Bitmap bitmap, int cacheMode) {
        nowPlayingView.updateTrackMetadata(data, bitmap, cacheMode);
    }

    /**
     * Update the forward and previous buttons and album art clickable state.
     */
    protected final void updateNowPlayingState(boolean forwardState, boolean previousState, boolean isPlaying, int forwardPressedButton, int previousPressedButton, int nowPlayingCloseButtonResource) {
        nowPlayingView.updateTransportButtons(forwardState, previousState, isPlaying, forwardPressedButton, previousPressedButton, nowPlayingCloseButtonResource);
    }

    protected final void resetNowPlaying() {
        nowPlayingView.updateButtonStates();
    }

    protected void onNowPlayingReset() {

    }

    protected final void updateMusicServiceSelectionView() {
        AppLog.info(TAG, getModuleName() + " updateMusicServiceSelectionView() - entered");
        nowPlayingView.updateMusicServiceSelectionView();
    }

    protected final void setNowPlayingVisibility(boolean isVisible, boolean animate) {
        nowPlayingView.setSwipeOpen(isVisible, animate);
    }

    protected final boolean isNowPlayingExpanded() {
        return nowPlayingView.isSwipeLayoutOpen();
    }

    protected boolean isServiceEnabled(MusicService service) {
        return true;
    }

    /**
     * Callback for when the user selects a Music Service for playback.
     *
     * @param service The MusicService for the selected source
     */
    protected void onSpeakerOptionClicked(final MusicService service, boolean optionClicked) {
        // service must not be null, since its name is read for the log before anything else.
        AppLog.info(TAG, getModuleName() + " clicked on " + service.getName() + ", ableToProceedToMusicService(): " + isReadyForMusicService());
        // Selecting a service requires isReadyForMusicService(), which is false by default, so a
        // subclass must override it for showModuleInfo to be reached. Deselecting always calls
        // showTitle.
        if (optionClicked) {
            if (isReadyForMusicService()) {
                callback.showModuleInfo(service, getModuleName());
            }
        } else {
            callback.showTitle(getModuleName());
        }
    }

    protected boolean isReadyForMusicService() {
        return false;
    }

    protected boolean isVolumeEnabled() {
        return false;
    }


    protected boolean isMuteEnabled() {
        return false;
    }

    protected void onVolumeChanged(int volume) {

    }

    protected boolean onGroupButtonClickedEnabled() {
        return false;
    }

    protected void onGroupButtonClicked() {
        callback.showIcon(getModuleName());
    }

    protected final void closeOptionsPanel() {
        speakerOptionsView.updateMasterVolumeControls();
    }

    protected final int getOptionsState() {
        return speakerOptionsView.getMasterVolumeProgress();
    }

    /**
     * Query if Options are Open or Closed
     */
    protected final boolean isOptionsOpen() {
        return speakerOptionsView.isExpanded();
    }

    protected void onOptionsOpened() {

    }

    protected int getMinVolume() {
        return 0;
    }

    protected int getMaxVolume() {
        return 0;
    }

    protected abstract boolean isPlaying();

    protected abstract boolean isPaused();

    protected void onRouteChanged(Device device, int position) {

    }

    protected int getRouteIndex(Device device) {
        return 0;
    }

    protected int getRouteCount(Device device) {
        return 0;
    }

    protected final void initializeMasterVolumeControls() {
        speakerOptionsView.initializeMasterVolumeControls();
    }

    /**
     * Forwards a ScrollView from the view hierarchy to any child class that needs it
     *
     * @return The ScrollView
     */
    protected final ScrollView getScrollView() {
        return callback.getScrollView();
    }

    protected abstract boolean isExpandable();


    /**
     * Animates the container from 0 up to expandedHeight. Only startCollapseAnimation writes
     * expandedHeight, so an expand that has never followed a collapse targets 0. The animator's
     * own values are unused; only its fraction drives the height.
     */
    private void startExpandAnimation(final View view, final int duration) {
        final int targetHeight = expandedHeight;
        AppLog.info(TAG, getModuleName() + " ExpandCollapse - expand - targetHeight - " + targetHeight);

        AnimatorSet set = new AnimatorSet();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 0);
        valueAnimator.setDuration(duration);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The fraction runs from 0 to 1, so a target of 400 at a fraction of 0.5 gives
                // 200. The int cast truncates, so the target is reached exactly only at fraction
                // 1.
                int desiredHeight = (int) (targetHeight * valueAnimator.getAnimatedFraction());
                AppLog.info(TAG, getModuleName() + " ExpandCollapse - expand - targetHeight - " + targetHeight + ", desiredHeight - " + desiredHeight);

                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = desiredHeight;
                view.setLayoutParams(params);

                // At the end the fixed height is replaced by WRAP_CONTENT, so later content
                // changes can resize the section. The expanded callbacks fire at this point.
                if (desiredHeight == targetHeight) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.setLayoutParams(params);

                    callback.showError(getModuleName());
                    onExpanded();
                    speakerOptionsView.setExpandCollapseImageLevel(0);
                }
            }
        });

        set.play(valueAnimator);
        set.start();
    }

    /**
     * Expands the expand/collapse section
     *
     * @param animate Animate the expand
     * @param force   Expand even if the module is stored as expanded
     */
    public void expandCollapse(boolean animate, boolean force) {
        // The stored state is updated before the animation starts, so isExpanded reports the
        // target state while the animation is still running. A duration of 0 makes the animator
        // jump straight to fraction 1, so the height is applied at once.
        if (force || !expandCollapseState.isExpanded(getModuleName())) {
            expandCollapseState.setExpanded(true, getModuleName());

            int duration = animate ? 300 : 0;
            startExpandAnimation(expandCollapseContainer, duration);
        }
    }

    /**
     * Notification that the module has been expanded
     */
    protected void onExpanded() {

    }

    /**
     * Stores the current height as expandedHeight before shrinking, so the next expand returns to
     * the height the section had when it was collapsed.
     */
    private void startCollapseAnimation(final View view, final int duration) {
        final int sourceHeight = view.getHeight();
        expandedHeight = sourceHeight;
        AppLog.info(TAG, getModuleName() + " ExpandCollapse - collapse - sourceHeight - " + sourceHeight);

        AnimatorSet set = new AnimatorSet();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 0);
        valueAnimator.setDuration(duration);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Counts down from the source height: with 400 at a fraction of 0.25 this gives
                // 400 - 100 = 300.
                int desiredHeight = sourceHeight - (int) (sourceHeight * valueAnimator.getAnimatedFraction());
                AppLog.info(TAG, getModuleName() + " ExpandCollapse - collapse - sourceHeight - " + sourceHeight + ", desiredHeight - " + desiredHeight);

                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = desiredHeight;
                view.setLayoutParams(params);

                // The section ends at height 0 rather than GONE. The collapsed callbacks fire only
                // once the height reaches 0.
                if (desiredHeight == 0) {
                    callback.showMessage(getModuleName());
                    onCollapsed();
                    speakerOptionsView.setExpandCollapseImageLevel(1);
                }
            }
        });

        set.play(valueAnimator);
        set.start();
    }

    /**
     * Collapses the expand/collapse section
     *
     * @param animate  Animate the collapse
     * @param force    Collapse even if the module is stored as collapsed
     */
    public void collapse(boolean animate, boolean force) {
        // Collapsing is gated on the registry's expand/collapse switch; expandCollapse has no such
        // check.
        if (expandCollapseState.isExpandCollapseEnabled()) {
            // force collapses even when the module is already stored as collapsed.
            // inflateModuleViews relies on this to apply the stored state to a freshly laid out
            // card.
            if (force || expandCollapseState.isExpanded(getModuleName())) {
                expandCollapseState.setExpanded(false, getModuleName());
                int duration = animate ? 300 : 0;
                startCollapseAnimation(expandCollapseContainer, duration);
            }
        }
    }

    /**
     * Notification that the module has been collapsed
     */
    protected void onCollapsed() {

    }

    /**
     * Gets the UI element requested by the ID.
     *
     * @param viewType  The view to be requested
     *
     * @return  The view requested, or null
     */
    protected final View getViewById(ViewType viewType) {
        View view = null;

        switch (viewType) {
            case CHANGE_MUSIC_SERVICES: {
                view = speakerOptionsView.findButtonById(R.id.open_close_source_view_button);
                break;
            }

            case CLOSE_BUTTON: {
                view = speakerOptionsView.findButtonById(R.id.close_button);
                break;
            }

            case NOW_PLAYING_ALBUM_ART: {
                view = nowPlayingView.getViewForElement(AbsModuleMetaDataController.ViewElement.NOW_PLAYING_ALBUM_ART);
                break;
            }

            case RETURN_PLAYFI_ICON: {
                view = speakerOptionsView.getIcon(SpeakerHeaderController.HeaderIcon.RETURN_PLAYFI_ICON);
                break;
            }
        }

        return view;
    }

    /**
     * Enumeration of view types used to send back a UI element to the user
     */
    protected enum ViewType {
        CHANGE_MUSIC_SERVICES,
        CLOSE_BUTTON,
        NOW_PLAYING_ALBUM_ART,
        RETURN_PLAYFI_ICON,
    }

    /**
     * Visibility states of the select music view
     */
    protected enum OptionState {
        HIDDEN,
        SELECT_MUSIC,
    }

    /**
     * Shows or hides the top and footer view blockers.
     *
     * @param isVisible Indicates if we need to show the blockers
     */
    protected final void setBlockersVisible(boolean isVisible) {
        if (isVisible) {
            topViewBlocker.setVisibility(View.VISIBLE);
            footerViewBlocker.setVisibility(View.VISIBLE);
        } else {
            topViewBlocker.setVisibility(View.GONE);
            footerViewBlocker.setVisibility(View.GONE);
        }
    }

    /*Transition Related*/

    /**
     * Begins Transitions for the card's header, footer and Static List.
     */
    protected final void animateLayoutChange(Transition.TransitionListener transitionListener) {
        // Must be called before the layout change. The transitions capture the current state now
        // and animate to the state of the next frame, and the list's start height is read here.
        beginTransition(speakerOptionsView.getHeaderView(), transitionListener);
        beginTransition(speakerOptionsView.getMasterVolumeFooter(), transitionListener);
        prepareListHeightAnimation();
    }

    /**
     * Helper method used to start Transitions.
     *
     * @param view               The view to run the Transition on
     * @param transitionListener Listener to add to Transition
     */
    protected final void beginTransition(ViewGroup view, Transition.TransitionListener transitionListener) {
        TransitionSet set = new TransitionSet();
        // Sequential ordering plays the transitions in the order they are added: fade out, then
        // the bounds change, then fade in.
        set.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);

        Transition fadeOut = new Fade(Fade.OUT);
        set.addTransition(fadeOut);

        Transition changeBounds = new ChangeBounds();
        set.addTransition(changeBounds);

        Transition fadeIn = new Fade(Fade.IN);
        set.addTransition(fadeIn);

        if (transitionListener != null) {
            set.addListener(transitionListener);
        }

        // Only changes made to this view's hierarchy after this call, and before the next frame,
        // are animated.
        TransitionManager.beginDelayedTransition(view, set);
    }

    /**
     * Prepares the animation for Static List change.
     */
    private void prepareListHeightAnimation() {
        // listEndHeight holds -1 until the next pre-draw fills it in.
        listStartHeight = staticList.getHeight();
        listEndHeight = -1;

        staticList.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed at once, so the listener runs for a single frame only.
                staticList.getViewTreeObserver().removeOnPreDrawListener(this);
                listEndHeight = staticList.getHeight();
                AppLog.debug(getModuleName(), "setReloadListDataSetAnimation - onPreDraw - mListStartHeight: " + listStartHeight + ", mListEndHeight: " + listEndHeight);
                if (listEndHeight != -1 && listStartHeight != listEndHeight) {
                    runListHeightAnimation(listStartHeight, listEndHeight, 300);
                }
                // Returning false cancels this draw pass, so the frame at the new list height is
                // not drawn before the mask takes over.
                return false;
            }
        });
    }

    /**
     * Performs the animation for Static List change loading.
     *
     * @param startHeight The height to start the animation on
     * @param targetHeight The height to end the animation on
     * @param duration The duration of the animation
     */
    private void runListHeightAnimation(final int startHeight, final int targetHeight, int duration) {
        AppLog.debug(getModuleName(), "runListHeightChangeAnimation - startHeight: " + startHeight + ", targetHeight: " + targetHeight);

        // The mask is sized to the old height and shown while the list container is GONE. The
        // card's height then follows the mask instead of jumping to the new list height.
        ViewGroup.LayoutParams listAnimationMaskParams = listAnimationMask.getLayoutParams();
        listAnimationMaskParams.height = listStartHeight;
        listAnimationMask.setLayoutParams(listAnimationMaskParams);

        setStaticListVisibility(View.GONE);
        listAnimationMask.setVisibility(View.VISIBLE);

        AnimatorSet animatorSet = new AnimatorSet();
        ValueAnimator listHeightAnimator = ValueAnimator.ofFloat(0, 0);
        listHeightAnimator.setDuration(duration);

        listHeightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int heightChange = targetHeight - startHeight;
                // Works in both directions: from 200 to 500, a fraction of 0.5 gives 200 + 150 =
                // 350; from 500 to 200, it gives 500 - 150 = 350.
                int desiredHeight = startHeight + (int) (valueAnimator.getAnimatedFraction() * heightChange);
                AppLog.debug(TAG, getModuleName() + " runListHeightChangeAnimation - targetHeight - " + targetHeight + ", desiredHeight - " + desiredHeight);

                ViewGroup.LayoutParams params = listAnimationMask.getLayoutParams();
                params.height = desiredHeight;
                listAnimationMask.setLayoutParams(params);

                // The target is met exactly only at fraction 1. The list is then shown again and
                // the mask hidden.
                if (desiredHeight == targetHeight) {
                    setStaticListVisibility(View.VISIBLE);
                    listAnimationMask.setVisibility(View.GONE);
                }
            }
        });

        animatorSet.play(listHeightAnimator);
        animatorSet.start();
    }
}
