/*
 * Binds the views of the now-playing area: a swipe layout holding track metadata, transport
 * buttons and a row of music service tiles, and a paged grid of service tiles with one radio
 * button per page. The constructor looks up every view once from the given content view and sends
 * clicks to the Callback, which also supplies playing, next-track, enabled and per-service state.
 * Callers switch the areas on with the visibility setters and then call the update methods,
 * because those methods skip or partly skip work for hidden areas. updateMusicServiceSelectionView
 * keeps the last service list as a baseline and rebuilds tiles only when the new list differs from
 * it.
 */
package com.solrovia.playfi.speaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import com.daimajia.swipe.SwipeLayout;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.speaker.musicservice.MusicService;
import com.solrovia.playfi.speaker.modularlist.ServicePagerAdapter;
import com.solrovia.playfi.views.DebouncedClickListener;
import com.solrovia.playfi.widget.ImageAlphaHelper;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A controller for the modular zone that displays the song metadata and the music services.
 */
class AbsModuleMetaDataController
{
    /**
     * Receives every click from this controller and is asked for the playing, enabled and
     * next-track state whenever buttons or service tiles are refreshed.
     */
    private final Callback callback;
    private final Context context;

    /**
     * Its visibility decides whether updateTrackMetadata does anything and whether the service
     * tile row is rebuilt; its open status is read and changed by setSwipeOpen and
     * isSwipeLayoutOpen.
     */
    private SwipeLayout swipeLayout;

    private View metadataView;
    private View albumArtHolder;
    private ImageView albumArt;

    private TextView songNameText;
    private TextView artistText;
    private TextView albumText;

    private ImageButton previousButton;
    private ImageButton playPauseButton;
    private FrameLayout forwardButtonContainer;
    private ImageButton forwardButton;
    private ProgressBar nextTrackProgress;

    private LinearLayout musicServicesView;

    /**
     * Last service list accepted while at least one service view was visible; null until then,
     * which makes the next update rebuild.
     */
    private List<MusicService> musicServices;
    private View selectMusicHolder;
    private ViewPager viewPager;

    /**
     * Holds one radio button per pager page, with ids starting at 1 so that page n maps to id n +
     * 1.
     */
    private RadioGroup radioGroup;

    public AbsModuleMetaDataController(final Context context, final ViewGroup contentView, final Callback callback)
    {
        this.context = context;
        this.callback = callback;

        // Every lookup below runs once per construction; the album art, text and button views are
        // then searched inside their holders rather than the whole content view.
        if (swipeLayout == null)
        {
            swipeLayout = (SwipeLayout) contentView.findViewById(R.id.swipe_layout);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener()
            {
                @Override
                public void onStartOpen(final SwipeLayout swipeLayout) {}

                @Override
                public void onUpdate(final SwipeLayout swipeLayout, int leftOffset, int topOffset) {}

                @Override
                public void onHandRelease(final SwipeLayout swipeLayout, float xVelocity, float yVelocity) {}

                @Override
                public void onOpen(final SwipeLayout swipeLayout) {}

                @Override
                public void onStartClose(final SwipeLayout swipeLayout) {}

                @Override
                public void onClose(final SwipeLayout swipeLayout) {}
            });
        }

        if (metadataView == null)
        {
            metadataView = contentView.findViewById(R.id.track_metadata);
        }

        if (albumArtHolder == null)
        {
            albumArtHolder = contentView.findViewById(R.id.album_art_holder);
            // The album art holder, not the image itself, takes the click, so the whole holder
            // area opens the album art action.
            albumArtHolder.setOnClickListener(new DebouncingOnClickListener()
            {
                @Override
                public void doClick(final View v)
                {
                    callback.onAlbumArtClicked();
                }
            });
        }

        if (albumArt == null)
        {
            // Looked up inside albumArtHolder, so the holder lookup above must come first.
            albumArt = (ImageView) albumArtHolder.findViewById(R.id.album_art);
        }

        if (songNameText == null)
        {
            songNameText = (TextView) metadataView.findViewById(R.id.text1);
        }

        if (artistText == null)
        {
            artistText = (TextView) metadataView.findViewById(R.id.text2);
        }

        if (albumText == null)
        {
            albumText = (TextView) metadataView.findViewById(R.id.text3);
        }

        if (previousButton == null)
        {
            previousButton = (ImageButton) metadataView.findViewById(R.id.previous_button);
            // Each transport listener passes its own button to the callback, so the receiver can
            // anchor UI or read state from the exact view that was tapped.
            previousButton.setOnClickListener(new DebouncedClickListener()
            {
                @Override
                public void onDebouncedClick(final View v)
                {
                    callback.onPreviousClicked(previousButton);
                }
            });
        }

        if (playPauseButton == null)
        {
            playPauseButton = (ImageButton) metadataView.findViewById(R.id.play_pause_button);
            playPauseButton.setOnClickListener(new DebouncedClickListener()
            {
                @Override
                public void onDebouncedClick(final View v)
                {
                    callback.onPlayPauseClicked(playPauseButton);
                }
            });
        }

        if (forwardButtonContainer == null)
        {
            forwardButtonContainer = (FrameLayout) metadataView.findViewById(R.id.forward_button_container);
        }

        if (forwardButton == null)
        {
            forwardButton = (ImageButton) metadataView.findViewById(R.id.forward_button);
            forwardButton.setOnClickListener(new DebouncedClickListener()
            {
                @Override
                public void onDebouncedClick(final View v)
                {
                    callback.onForwardClicked(forwardButton);
                }
            });
        }

        if (nextTrackProgress == null)
        {
            nextTrackProgress = (ProgressBar) metadataView.findViewById(R.id.next_track_progress);
        }

        if (musicServicesView == null)
        {
            musicServicesView = (LinearLayout) contentView.findViewById(R.id.music_services_view);
        }

        if (selectMusicHolder == null)
        {
            selectMusicHolder = contentView.findViewById(R.id.select_your_music_holder);
        }

        if (viewPager == null)
        {
            // Looked up inside selectMusicHolder, so that holder has to be found first.
            viewPager = (ViewPager) selectMusicHolder.findViewById(R.id.viewpager);
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
            {
                @Override
                public void onPageSelected(int position)
                {
                    AppLog.d("ModularUI - AbsModuleMetaDataController","getViewPagerAdapter - onPageSelected: " + position);
                    radioGroup.check(position + 1);
                }
            });
        }

        if (radioGroup == null)
        {
            radioGroup = (RadioGroup) selectMusicHolder.findViewById(R.id.radio_group);
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden swipe layout takes no space; hiding it also makes
     * updateTrackMetadata a no-op.
     */
    protected void setSwipeLayoutVisible(final boolean visible)
    {
        if (visible)
        {
            swipeLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            swipeLayout.setVisibility(View.GONE);
        }
    }

    protected boolean isSwipeLayoutVisible()
    {
        return swipeLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Hiding the holder stops updateMusicServiceSelectionView from rebuilding the pager and, when
     * the swipe layout is hidden too, from storing a new baseline.
     */
    protected void setSelectMusicHolderVisible(final boolean visible)
    {
        if (visible)
        {
            selectMusicHolder.setVisibility(View.VISIBLE);
        }
        else
        {
            selectMusicHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the bitmap when one is given and otherwise the fallback resource, so a null bitmap
     * clears a previous album's art. While the swipe layout is not visible nothing changes, so
     * callers must call again after showing it to avoid stale text.
     */
    protected final void updateTrackMetadata(MediaItem mediaItem,
                                             Bitmap albumArtBitmap,
                                             int coverArtResId)
    {
        // Only update the metadata view while it is visible
        if (swipeLayout.getVisibility() == View.VISIBLE)
        {
            if (albumArtBitmap != null)
            {
                albumArt.setImageBitmap(albumArtBitmap);
            }
            else
            {
                albumArt.setImageResource(coverArtResId);
            }

            // Set the track text views
            songNameText.setText(mediaItem.getSongName());
            String artistName = mediaItem.getArtistName();
            String albumName = mediaItem.getAlbumName();

            artistText.setText(artistName);
            albumText.setText(albumName);
        }
    }

    /**
     * Sets icons and GONE/VISIBLE only; selected state and alpha come from updateButtonStates,
     * which should run afterwards because it only touches buttons left visible here.
     */
    protected final void updateTransportButtons(
            boolean showPrevButton,
            boolean showPlayPauseButton,
            boolean showNextButton,
            int previousResId,
            int playPauseResId,
            int forwardResId)
    {
        // Update the previous button
        if (showPrevButton)
        {
            previousButton.setImageResource(previousResId);
            previousButton.setVisibility(View.VISIBLE);
        }
        else
        {
            previousButton.setVisibility(View.GONE);
        }

        // Update the play/pause button
        if (showPlayPauseButton)
        {
            playPauseButton.setImageResource(playPauseResId);
            playPauseButton.setVisibility(View.VISIBLE);
        }
        else
        {
            playPauseButton.setVisibility(View.GONE);
        }

        // Update the forward button
        if (showNextButton)
        {
            // The container, button and progress bar are all made visible, and updateButtonStates
            // then chooses which of the last two actually shows.
            forwardButtonContainer.setVisibility(View.VISIBLE);
            forwardButton.setImageResource(forwardResId);
            forwardButton.setVisibility(View.VISIBLE);
            nextTrackProgress.setVisibility(View.VISIBLE);
        }
        else
        {
            forwardButtonContainer.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
            nextTrackProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the state of the visible transport buttons from the callback.
     */
    protected final void updateButtonStates()
    {
        // Selected state picks the play or pause look of the button drawable; a hidden button is
        // left unchanged.
        if (playPauseButton.getVisibility() == View.VISIBLE)
        {
            if (callback.isPlaying())
            {
                playPauseButton.setSelected(true);
            }
            else
            {
                playPauseButton.setSelected(false);
            }
        }

        // Either view being visible means the forward slot was shown by updateTransportButtons;
        // after a GONE there, both are GONE and this block is skipped.
        if (forwardButton.getVisibility() == View.VISIBLE || nextTrackProgress.getVisibility() == View.VISIBLE)
        {
            boolean showForward = callback.hasNextTrack();

            if (showForward)
            {
                // 0xff is fully opaque; 0x7f is about half, so a forward that exists but is
                // disabled still shows, only dimmed.
                int alpha = callback.isForwardEnabled() ? 0xff : 0x7f;
                ImageAlphaHelper.setImageAlpha(forwardButton, alpha);
            }

            // INVISIBLE keeps the slot's space, so the button and progress bar swap in place: with
            // a next track the button shows, otherwise the progress bar.
            forwardButton.setVisibility(showForward ? View.VISIBLE : View.INVISIBLE);
            nextTrackProgress.setVisibility(!showForward ? View.VISIBLE : View.INVISIBLE);
        }

        if (previousButton.getVisibility() == View.VISIBLE)
        {
            // The same full or half alpha as forward; previous has no progress-bar alternative.
            int alpha = callback.isPreviousEnabled() ? 0xff : 0x7f;
            ImageAlphaHelper.setImageAlpha(previousButton, alpha);
        }
    }

    protected final void updateMusicServiceSelectionView()
    {
        AppLog.trace("ModularUI - AbsModuleMetaDataController","updateMusicServiceSelectionView() - entered");
        LayoutInflater inflater = LayoutInflater.from(context);

        // Get the list of services from the singleton.
        boolean updateView;
        // The list is fetched on every call, even when neither view is visible, because the
        // comparison below needs it.
        List<MusicService> serviceList = ApplicationSingleton.getInstance().getServiceInfoList(true);

        // Recreate the views only when the list of services has changed.
        if (musicServices == null)
        {
            updateView = true;
        }
        else if (serviceList.size() != musicServices.size())
        {
            updateView = true;
        }
        else
        {
            // The lists are the same size; compare them as sets.
            Set<MusicService> serviceSet1 = new HashSet<>();
            serviceSet1.addAll(serviceList);
            Set<MusicService> serviceSet2 = new HashSet<>();
            serviceSet2.addAll(musicServices);
            updateView = !serviceSet1.equals(serviceSet2);
        }

        // The baseline for the next comparison is stored only when at least one of the views is
        // visible.
        if (swipeLayout.getVisibility() == View.VISIBLE || selectMusicHolder.getVisibility() == View.VISIBLE)
        {
            musicServices = serviceList;
        }

        if (swipeLayout.getVisibility() == View.VISIBLE)
        {
            if (updateView)
            {
                // Refresh the view.
                AppLog.trace("ModularUI - AbsModuleMetaDataController","updateMusicServiceSelectionView() - mSwipeLayout");
                // Existing tiles are cleared first, or the new tiles would be appended after the
                // old row.
                musicServicesView.removeAllViews();
                for (final MusicService service : musicServices)
                {
                    View serviceTile = createServiceTile(inflater, musicServicesView, service);
                    musicServicesView.addView(serviceTile);
                }
            }
        }

        if (selectMusicHolder.getVisibility() == View.VISIBLE)
        {
            if (updateView)
            {
                // Create new ViewPagerAdapter
                AppLog.trace("ModularUI - AbsModuleMetaDataController","updateMusicServiceSelectionView() - mViewPager");
                // Building the adapter also rebuilds the radio buttons, so the indicators always
                // match the new page count.
                ServicePagerAdapter pageAdapter = createPagerAdapter(inflater, musicServices);

                // A new adapter replaces the old pages entirely instead of updating them.
                viewPager.setAdapter(pageAdapter);
            }
        }
    }

    /**
     * Splits the services into pages of rows × columns tiles, one GridLayout per page, in list
     * order. Example with 2 rows and 4 columns: 8 per page, and 11 services give ceil(11 / 8) = 2
     * pages, with 3 services on the last page. An empty list gives no pages and an empty adapter.
     */
    private ServicePagerAdapter createPagerAdapter(final LayoutInflater inflater, List<MusicService> musicServices)
    {
        List<ViewGroup> pageViewList = new ArrayList<>();

        // Read the grid dimensions
        final int integerFileType = context.getResources().getInteger(R.integer.integer_file_type);
        final int rows = context.getResources().getInteger(R.integer.music_service_view_pager_row);
        final int columns = context.getResources().getInteger(R.integer.music_service_view_pager_column);

        final int numberOfServicesPerPage = rows * columns;
        final int numberOfPages = (int) Math.ceil((double) musicServices.size() / (double) numberOfServicesPerPage);

        AppLog.d("ModularUI - AbsModuleMetaDataController","getViewPagerAdapter - integerFileType: " + integerFileType + ", rows: " + rows + ", columns: " + columns + ", numberOfServicesPerPage: " + numberOfServicesPerPage + ", numberOfPages: " + numberOfPages);

        createPageIndicators(inflater, numberOfPages);

        for (int pageNumber = 0; pageNumber < numberOfPages; pageNumber++)
        {
            GridLayout grid = new GridLayout(context);
            GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams();
            int modularPadding = (int) context.getResources().getDimension(R.dimen.modular_padding);
            gridParams.setMargins(modularPadding, modularPadding, modularPadding, modularPadding);
            // Weight 1 on both specs lets each page grid stretch to fill the pager page.
            gridParams.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            gridParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            grid.setLayoutParams(gridParams);
            grid.setOrientation(GridLayout.HORIZONTAL);
            grid.setRowCount(rows);
            grid.setColumnCount(columns);

            int numberOfBlankIcons = 0;
            // Only the last page can be partial. With 2 rows of 4, 3 leftover services fit in one
            // row, so 4 - 3 = 1 blank tile keeps the three at the same width as on full pages.
            // Five leftovers span two rows and get no blanks; a remainder of 0 means a full page,
            // also no blanks.
            if (pageNumber == numberOfPages - 1) // Check if it is last page
            {
                final int numberOfServicesOnThisPage = musicServices.size() % numberOfServicesPerPage;

                // Fill a partial single row on the last page with transparent tiles
                if (numberOfServicesOnThisPage > 0 && numberOfServicesOnThisPage <= columns)
                    numberOfBlankIcons = columns - numberOfServicesOnThisPage;

                AppLog.d("ModularUI - AbsModuleMetaDataController","getViewPagerAdapter - numberOfServicesOnThisPage: " + numberOfServicesOnThisPage + ", numberOfBlankIcons: " + numberOfBlankIcons + ", pageNumber: " + pageNumber);
            }

            // Index range of this page: page 1 of 8-tile pages covers 8 to 15; the break stops at
            // the list end on the last page.
            for (int i = pageNumber * numberOfServicesPerPage; i < (pageNumber + 1) * numberOfServicesPerPage; i++) // Add the service tiles of this page
            {
                if (i >= musicServices.size())
                {
                    break;
                }

                View view = createServiceTile(inflater, grid, musicServices.get(i));
                // Copies the inflated layout params into GridLayout params and gives the column
                // weight 1, so tiles in a row share the width evenly.
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(view.getLayoutParams());
                layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                view.setLayoutParams(layoutParams);
                grid.addView(view);
            }
            for (int i = 0; i < numberOfBlankIcons; i++) // Transparent tile icon if needed
            {
                // Blank tiles go after the real ones, so the padding sits at the end of the
                // partial row.
                View view = createBlankTile(inflater, grid);
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(view.getLayoutParams());
                layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                view.setLayoutParams(layoutParams);
                grid.addView(view);
            }

            pageViewList.add(grid);
        }

        return new ServicePagerAdapter(pageViewList);
    }

    /**
     * Rebuilds the page dots for a new adapter. With a single page or none, the group is hidden
     * and its old buttons stay but cannot be seen. Otherwise the first button starts checked,
     * since a newly set adapter is on its first page.
     */
    private void createPageIndicators(LayoutInflater inflater, int numberOfPages)
    {
        // Show one radio button per page when there is more than one page
        if (numberOfPages > 1)
        {
            RadioButton radioButton;
            radioGroup.setVisibility(View.VISIBLE);
            radioGroup.removeAllViews();

            for (int i = 0; i < numberOfPages; i++)
            {
                radioButton = (RadioButton) inflater.inflate(R.layout.generic_view_radio_button, radioGroup, false);
                // Ids 1..n match radioGroup.check(position + 1) in the page change listener; pages
                // are mapped to buttons only by these ids.
                radioButton.setId(i + 1);
                radioButton.setChecked(i == 0);
                radioGroup.addView(radioButton);
            }
        }
        else
        {
            radioGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one icon-and-label tile for a service. The enabled state is read once here and stored
     * in the click listener, so a change in enabled state only shows after the tiles are rebuilt.
     */
    private View createServiceTile(LayoutInflater inflater, final ViewGroup parentView, final MusicService service)
    {
        final String name = service.getName();
        int icon = service.getIconResId();

        TextView serviceTile = (TextView) inflater.inflate(R.layout.modular_tile_icon_text, parentView, false);
        serviceTile.setText(name);
        serviceTile.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);

        final boolean enabled = callback.isServiceEnabled(service);
        if (!enabled)
        {
            // Disabled services are dimmed but still clickable; the click passes enabled = false
            // so the callback can decide what to do.
            serviceTile.setAlpha(0.5f);
        }
        
        serviceTile.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(final View v)
            {
                // Notify callback
                callback.onMusicServiceSelected(service, enabled);
            }
        });

        return serviceTile;
    }

    /**
     * Uses the same layout and a real icon so the blank tile measures like a service tile, while
     * alpha 0 keeps it invisible; it has no click listener.
     */
    private View createBlankTile(LayoutInflater inflater, ViewGroup parentView)
    {
        TextView serviceTile = (TextView) inflater.inflate(R.layout.modular_tile_icon_text, parentView, false);
        serviceTile.setText("");
        serviceTile.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.modular_source_icon_music, 0, 0);
        serviceTile.setAlpha(0f);

        return serviceTile;
    }

    /**
     * Only acts when the layout is not already in the requested state; a half-swiped layout,
     * neither open nor closed, is moved either way. The open or close is posted to the view, so it
     * runs later on the UI thread, and isSwipeLayoutOpen may still report the old status right
     * after this call.
     */
    protected final void setSwipeOpen(boolean open, final boolean animate)
    {
        if (open)
        {
            if (swipeLayout.getOpenStatus() != SwipeLayout.Status.Open)
            {
                swipeLayout.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        swipeLayout.open(animate);
                    }
                });
            }
        }
        else
        {
            if (swipeLayout.getOpenStatus() != SwipeLayout.Status.Close)
            {
                swipeLayout.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        swipeLayout.close(animate);
                    }
                });
            }
        }
    }

    protected final boolean isSwipeLayoutOpen()
    {
        return swipeLayout.getOpenStatus() == SwipeLayout.Status.Open;
    }

    /**
     * Gives callers a view by element, for example as an anchor; any element without a case
     * returns null.
     */
    protected View getViewForElement(final ViewElement element)
    {
        switch (element)
        {
            case NOW_PLAYING_ALBUM_ART:
                return albumArt;
        }

        return null;
    }

    protected enum ViewElement
    {
        NOW_PLAYING_ALBUM_ART
    }

    /**
     * Implemented by the owner of this controller: the void methods receive user actions and the
     * boolean methods are polled by updateButtonStates and createServiceTile, so their answers
     * should reflect current playback and service state.
     */
    interface Callback
    {
        void onPreviousClicked(View view);
        void onPlayPauseClicked(View view);
        void onForwardClicked(View view);
        void onAlbumArtClicked();
        boolean isForwardEnabled();
        boolean isPreviousEnabled();
        boolean hasNextTrack();
        boolean isPlaying();
        boolean isServiceEnabled(MusicService serviceInfo);
        void onMusicServiceSelected(MusicService serviceInfo, boolean enabled);
    }
}
