/*
 * Runs the now-playing screen for local media on the active zone, plugging into the shared widget
 * base class through its theme, color, control and header hooks. Track metadata comes from the
 * playback controller's live session, falling back to the zone's stored session when nothing is
 * active or prepared; the add-to-playlist action and dialog restoration use the same fallback.
 * Shuffle and repeat read and change the queue manager before the base class handles the click.
 * Playlist dialogs are built by PlaylistDialogs with this fragment as the callback. The current
 * dialog, its type, the typed name and the error flag are kept in fields so saveViewState and
 * restoreViewState can rebuild the visible dialog after recreation.
 */
package com.solrovia.playfi.mediabrowser.ui.nowplaying;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.mediabrowser.PlaylistDialogs;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.core.QueueManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.polk.playfi.R;

import java.util.ArrayList;

/**
 * Custom {@link com.solrovia.playfi.widget.NowPlayingFragment} subclass that adds
 * custom menu options.
 */
public class NowPlayingFragment extends com.solrovia.playfi.widget.NowPlayingFragment
        implements PlaylistDialogs.TrackPlaylistCallback {

    /**
     * Built in onActivityCreated and null before then; every header art load uses these options.
     */
    DisplayImageOptions imageOptions;
    private ImageLoader imageLoader;
    /**
     * Queue manager that holds the queue contents and the shuffle and repeat state read by the
     * menu and control overrides.
     */
    private QueueManager playerController;
    /**
     * Bundle keys shared by saveViewState and restoreViewState; each must stay identical in both
     * so saved values are found again.
     */
    private final String keyAlertDialogShowing = "com.solrovia.playfi.mediabrowser.alert_dialog_showing";
    private final String keyCurrentDialog = "com.solrovia.playfi.mediabrowser.current_dialog";
    private final String keyInvalidNameFlag = "com.solrovia.playfi.mediabrowser.invalid_name_boolean";
    private final String keyPlaylistName = "com.solrovia.playfi.mediabrowser.current_playlist_name";
    private final String keyCurrentMetadata = "com.solrovia.playfi.mediabrowser.current_metadata";
    private final String keyAlbumArtUri = "com.solrovia.playfi.mediabrowser.current_album_art_uri";
    /**
     * Last dialog created by this fragment; it is replaced by each new dialog and dismissed in
     * onDestroy.
     */
    private AlertDialog dialog;
    /**
     * Set before each dialog is built so a restore can pick which dialog to rebuild.
     */
    private PlaylistDialogs.DialogType dialogType;
    /**
     * Flag passed to the name-error dialog, saved so the same error variant is rebuilt.
     */
    private boolean invalidNameFlag;
    /**
     * Text typed into the new-playlist dialog, kept current by onPlaylistNameChanged so it
     * survives recreation.
     */
    private String playlistName;
    private String albumArtUri;
    /**
     * Metadata last displayed; updateNowPlayingViews compares it by reference to detect a new
     * track.
     */
    private MediaItem currentMetadata;

    /**
     * The image options use the now-playing fallback art, so getNowPlayingArtResId must return a
     * usable id by this point.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        playerController = QueueManager.getInstance();
        // Customize ImageLoader.
        imageLoader = ImageLoader.getInstance();
        // Caches decoded bitmaps in memory and decodes with a whole-number subsampling factor into
        // RGB_565 pixels (2 bytes each instead of 4) to hold down memory. A failed load shows the
        // default art.
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).showImageOnFail(getNowPlayingArtResId()).build();
    }

    /**
     * Dismisses any open dialog so its window is not left on an activity that is going away, then
     * drops the reference.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Inflates the menu whose queue and add-to-playlist ids are handled in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        AppLog.logVerbose(logTag, "onCreateOptionsMenu [" + this + "]");

        inflater.inflate(R.menu.mediabrowser_now_playing_fragment, menu);
    }

    /**
     * Returns true for the two items handled here, even when they do nothing; every other id goes
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        boolean returnVal = true;
        switch (item.getItemId()) {
            // Queue
            case R.id.action_queue: {
                // An empty queue shows a toast instead of sending the broadcast that opens the
                // queue screen.
                if (playerController.getQueue().size() > 0) {
                    final Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.mediabrowser.now_playing_queue_fragment");
                    getLocalBroadcastManager().sendBroadcast(intent);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.Queue_is_empty, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            }

            // Add To Playlist
            case R.id.action_add_to_playlist: {
                // This is the same lookup as in restoreViewState: the live session first, then the
                // zone's stored session, but only when the player is neither active nor prepared.
                // If both are null, the click is consumed and no dialog appears.
                MediaItem mediaItem = playbackController.getSession(getZone());
                if (mediaItem == null && !playbackController.isActive(getZone()) &&
                        !playbackController.isPrepared(getZone())) {
                    mediaItem = playbackController.getSessionForZone(getZone());
                }
                if (mediaItem != null) {
                    // Grab song.
                    showAddToPlaylistDialog(getActivity(), mediaItem);
                }
                break;
            }

            default: {
                returnVal = super.onOptionsItemSelected(item);
                break;
            }
        }
        return returnVal;
    }

    @Override
    protected PlayerTypes.MusicService getAudioSource() {
        return PlayerTypes.MusicService.LOCAL_MEDIA;
    }

    /**
     * Read from the manager on every call, so each playback query follows the zone that is active
     * at that moment.
     */
    @Override
    protected SpeakerEnums.ZoneLayout getZone() {
        return playFiManager.getActiveZone();
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_GenericService_NoSkin_NowPlaying;
    }

    @Override
    protected int getUpIndicatorSmallResId() {
        return R.drawable.generic_noskin_ic_arrow_back_small;
    }

    @Override
    protected int getUpIndicatorResId() {
        return R.drawable.generic_noskin_ic_arrow_back;
    }

    @Override
    protected int getServiceIconResId() {
        return R.drawable.music_player_list_icon;
    }

    /**
     * Resolved from the themed context; resourceId is 0 if the attribute is missing or holds a
     * literal color rather than a resource reference.
     */
    @Override
    protected int getStatusBarColorResId() {
        TypedValue attributeValue = new TypedValue();
        getThemedContext().getTheme().resolveAttribute(R.attr.colorPrimaryDark, attributeValue, true);
        return attributeValue.resourceId;
    }

    @Override
    protected int getActionBarColorResId() {
        TypedValue attributeValue = new TypedValue();
        getThemedContext().getTheme().resolveAttribute(R.attr.colorPrimary, attributeValue, true);
        return attributeValue.resourceId;
    }

    /**
     * The default colors are resolved from the activity's own theme, not the themed context, so
     * they can differ from the two values above.
     */
    @Override
    protected int getDefaultStatusBarColorResId() {
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        return typedValue.resourceId;
    }

    @Override
    protected int getDefaultActionBarColorResId() {
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        return typedValue.resourceId;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(R.string.Now_Playing);
    }

    @Override
    protected ArrayList<PlaybackControl> getPlaybackControls() {
        final ArrayList<PlaybackControl> controls = new ArrayList<>();
        controls.add(PlaybackControl.REPEAT);
        controls.add(PlaybackControl.PREVIOUS_TRACK);
        controls.add(PlaybackControl.PLAY_PAUSE);
        controls.add(PlaybackControl.NEXT_TRACK);
        controls.add(PlaybackControl.SHUFFLE);
        return controls;
    }

    @Override
    protected synchronized void onPlayPauseClicked(View v) {
        // Only register for play errors when nothing is active or prepared.
        if (!playbackController.isActive(getZone()) && !playbackController.isPrepared(getZone())) {
            registerPlayErrorCallback();
        }
        super.onPlayPauseClicked(v);
    }

    /**
     * The shuffle control shows the queue manager's hasNext() value.
     */
    @Override
    protected boolean isShuffleOn() {
        return playerController.hasNext();
    }

    @Override
    protected RepeatMode getRepeatMode() {
        return playerController.getState();
    }

    @Override
    protected void onShuffleClicked(View v) {
        // Flips the value that isShuffleOn reads, passing true as the second argument, then lets
        // the base class update the control.
        playerController.setModes(!playerController.hasNext(), true);
        super.onShuffleClicked(v);
    }

    @Override
    protected void onRepeatClicked(View v) {
        // Changes the queue manager state that getRepeatMode reads, before the base class handles
        // the click.
        playerController.advance();
        super.onRepeatClicked(v);
    }

    /**
     * Metadata and art path are always saved; the dialog fields are saved only when a dialog
     * object exists. For a dialog that was dismissed, the showing flag is saved as false, so
     * restore rebuilds nothing.
     */
    @Override
    protected void saveViewState(Bundle state) {
        state.putSerializable(keyCurrentMetadata, currentMetadata);
        state.putString(keyAlbumArtUri, albumArtUri);

        if (dialog != null) {
            state.putBoolean(keyAlertDialogShowing, dialog.isShowing());
            state.putSerializable(keyCurrentDialog, dialogType);
            state.putBoolean(keyInvalidNameFlag, invalidNameFlag);
            state.putString(keyPlaylistName, playlistName);
        }
    }

    @Override
    protected void restoreViewState(Bundle state) {
        // Restores the metadata and art path last shown, so the next header update compares
        // against them instead of treating the track as new.
        currentMetadata = (MediaItem) state.getSerializable(keyCurrentMetadata);

        albumArtUri = state.getString(keyAlbumArtUri);

        MediaItem mediaItem = playbackController.getSession(getZone());
        if (mediaItem == null && !playbackController.isActive(getZone()) &&
                !playbackController.isPrepared(getZone())) {
            mediaItem = playbackController.getSessionForZone(getZone());
        }

        // Missing keys default to "not showing" and a false error flag, so a bundle saved without
        // a dialog reopens nothing.
        final boolean isAlertDialogShowing = state.getBoolean(keyAlertDialogShowing, false);
        dialogType = (PlaylistDialogs.DialogType) state.getSerializable(keyCurrentDialog);
        invalidNameFlag = state.getBoolean(keyInvalidNameFlag, false);
        playlistName = state.getString(keyPlaylistName);
        // A dialog is rebuilt only if one was showing and a media item is still found. Each case
        // goes through the normal show path, which sets dialogType and dialog again.
        if (isAlertDialogShowing && mediaItem != null) {
            switch (dialogType) {
                case ADD_TO_PLAYLIST_DIALOG:
                    showAddToPlaylistDialog(getActivity(), mediaItem);
                    break;
                case CREATE_NEW_PLAYLIST_DIALOG:
                    // A null saved name becomes an empty string, so the create dialog opens with
                    // blank text.
                    if (playlistName == null) {
                        playlistName = "";
                    }
                    onCreateNewPlaylist(getActivity(), mediaItem, playlistName);
                    break;
                case INVALID_NAME_DIALOG:
                    onPlaylistNameError(getActivity(), invalidNameFlag, mediaItem);
                    break;
                case ALREADY_ADDED_TRACK_DIALOG:
                    onTrackAlreadyInPlaylist(getActivity());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected boolean hasSeekBar() {
        return true;
    }

    /**
     * While the zone is active or prepared, this uses the live session and only the current stream
     * URL. Otherwise it uses the stored session and may fall back to the legacy URL. Only a
     * different MediaItem object (reference inequality) counts as a new track, and only then is
     * albumArtUri replaced, so the same track's art path is not re-read on every update.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void updateNowPlayingViews(ImageView headerImageView, TextView titleTextView,
                                         TextView artistTextView, TextView albumTextView, boolean trackStarted) {
        // Handle What Title / Playlist / etc. to display
        AppLog.logDebug(logTag, this + " trackStarted - " + trackStarted);

        boolean isNewAlbumArt = false;

        MediaItem mediaItem = playbackController.getSession(getZone());
        boolean isAlbumArtUrlPartOfMediaItem = true;
        if (playbackController.isActive(getZone()) || playbackController.isPrepared(getZone())) {
            isAlbumArtUrlPartOfMediaItem = false;
        } else {
            mediaItem = playbackController.getSessionForZone(getZone());
        }

        if (mediaItem != null && mediaItem != currentMetadata) {
            currentMetadata = mediaItem;
            isNewAlbumArt = true;
        }

        if (currentMetadata != null) {
            titleTextView.setText(currentMetadata.getSongName());

            // See if we are dealing with a one or two line typography layout
            if (albumTextView == null) {
                // Single-line layout: artist "A" and album "B" give "A - B". Selecting the view
                // lets a marquee-ellipsized TextView scroll the text.
                artistTextView.setText(currentMetadata.getArtistName() + " - " + currentMetadata.getAlbumName());
                artistTextView.setSelected(true);
            } else {
                artistTextView.setText(currentMetadata.getArtistName());
                albumTextView.setText(currentMetadata.getAlbumName());
            }

            // Handle Album Art.
            String newAlbumArtUri = playbackController.getStreamUrl(getZone());

            // If nothing is active or prepared, fall back to the default album art uri
            // in case no album art is found.
            if (isAlbumArtUrlPartOfMediaItem && newAlbumArtUri == null
                    && !playbackController.isActive(getZone())
                    && !playbackController.isPrepared(getZone())) {
                newAlbumArtUri = playbackController.getStreamUrlLegacy(getZone());
            }

            if (isNewAlbumArt) {
                albumArtUri = newAlbumArtUri;
            }

            AppLog.logInfo(logTag, "onUpdateMetadata - albumArtURI: " + albumArtUri);
            if (albumArtUri != null) {
                try {
                    imageLoader.displayImage("file://" + albumArtUri, headerImageView, imageOptions);
                } catch (NullPointerException e) {
                    // Log and display the default album art when we have a NPE.
                    AppLog.logError(logTag,
                            "onUpdateMetadata - NullPointerException when dealing with Album Art " +
                                    "(Possible Corruption!) - " +
                                    "Using Default Album Art!", e);
                    headerImageView.setImageResource(getNowPlayingArtResId());
                }
            } else {
                // With no known art path, the theme's default now-playing art is shown.
                headerImageView.setImageResource(getNowPlayingArtResId());
            }
        } else {
            AppLog.logError(logTag, "onUpdateMetadata - metadata was null");
            headerImageView.setImageResource(this.getNowPlayingArtResId());
        }
    }

    /**
     * Invoked when the user clicks the add to playlist button.
     */
    public void showAddToPlaylistDialog(Context context, MediaItem mediaItem) {
        AppLog.logDebug(logTag, "onAddToPlaylistClicked");
        // The type is recorded first so saveViewState can rebuild this dialog. If the builder
        // returns null, dialog becomes null and nothing is shown.
        dialogType = PlaylistDialogs.DialogType.ADD_TO_PLAYLIST_DIALOG;
        dialog = PlaylistDialogs.createAddToPlaylistDialog(context, mediaItem, this);
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateNewPlaylist(Context context, MediaItem mediaItem, String currentPlaylistName) {
        AppLog.logDebug(logTag, "onCreateNewPlaylistClicked - currentPlaylistName: " + currentPlaylistName);
        // The name is stored so the typed text survives recreation; restoreViewState calls back
        // into this method with the saved name.
        playlistName = currentPlaylistName;
        dialogType = PlaylistDialogs.DialogType.CREATE_NEW_PLAYLIST_DIALOG;
        dialog = PlaylistDialogs.createNewPlaylistDialog(context, mediaItem, this, currentPlaylistName);
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlaylistNameChanged(String name) {
        AppLog.logDebug(logTag, "onCreateNewPlaylistTextChanged - " + name);
        // Keeps playlistName current for saveViewState as the user types.
        playlistName = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPlaylistNameError(Context context, boolean invalidName, MediaItem mediaItem) {
        AppLog.logDebug(logTag, "onInvalidNameClicked");
        // Closes the open dialog before replacing it with the error dialog.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialogType = PlaylistDialogs.DialogType.INVALID_NAME_DIALOG;
        invalidNameFlag = invalidName;
        dialog = PlaylistDialogs.buildPlaylistNameErrorDialog(context, invalidName, mediaItem, this);
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTrackAlreadyInPlaylist(Context context) {
        AppLog.logDebug(logTag, "onAlreadyAddedTrackClicked");
        dialogType = PlaylistDialogs.DialogType.ALREADY_ADDED_TRACK_DIALOG;
        dialog = PlaylistDialogs.createTrackAlreadyAddedDialog(context);
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Only announces the request as a local broadcast; receiving and acting on it is left to
     * whatever listens for this action.
     */
    protected void registerPlayErrorCallback() {
        final Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.mediabrowser.register_play_error_callback");
        getLocalBroadcastManager().sendBroadcast(intent);
    }
}
