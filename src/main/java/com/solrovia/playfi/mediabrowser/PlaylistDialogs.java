package com.solrovia.playfi.mediabrowser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.core.Playlist2;
import com.solrovia.playfi.sdk.core.QueueManager;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains methods for building dialogs related to Playlist functionality.
 */
public class PlaylistDialogs {

    /**
     * Lists the kinds of dialog this class builds.
     */
    public enum DialogType {
        ADD_TO_PLAYLIST_DIALOG, CREATE_NEW_PLAYLIST_DIALOG, INVALID_NAME_DIALOG, ALREADY_ADDED_TRACK_DIALOG
    }

    /**
     * Build an {@link AlertDialog} that allows the user to select which playlist they want to add the provided
     * track to or create a new playlist.
     *
     * @param context    from the current {@link Activity} or {@link Fragment} being shown.
     * @param trackToAdd The track to be added to a playlist selected from the created {@link AlertDialog}.
     * @param callback   The {@link TrackPlaylistCallback} to notify, or {@code null} to show the default dialogs.
     * @return The {@link AlertDialog} which was created or {@code null} if read-write permissions to external storage have not been granted.
     */
    public static AlertDialog createAddToPlaylistDialog(final Context context, final MediaItem trackToAdd,
                                                        final TrackPlaylistCallback callback) {
        // Returns null without write permission, so callers must check the result before calling
        // show().
        if (ActivityCompat.checkSelfPermission(context, android.
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        } else {
            final List<Playlist2> playlists = QueueManager.getInstance().getPlaylists();
            // A null playlist list and an empty one are treated the same: only the create-new
            // entry is shown.
            boolean playlistsAreEmpty = (playlists == null || playlists.size() == 0);

            //If playlists are empty, only show an option to add a new one, otherwise, include all existing playlists
            CharSequence[] items = new CharSequence[playlistsAreEmpty ? 1 : playlists.size() + 1];
            // Index 0 is always the create-new entry and playlist i sits at index i + 1. The click
            // handler depends on this when it reads playlists.get(which - 1).
            items[0] = context.getText(R.string.Create_New_Playlist);

            //Only populate the list if there are existing playlists
            if (playlists != null) {
                //Append after the "create new" option
                for (int i = 0; i < playlists.size(); i++) {
                    items[i + 1] = playlists.get(i).getName();
                }
            }

            //Create the builder
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Returning true from onKey consumes the event. Only the first search key press is
            // swallowed; repeats and all other keys pass through.
            builder.setCancelable(true);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    //For the search key, do nothing and intercept the event ; else return false to pass event through
                    return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0));
                }
            });
            builder.setTitle(R.string.Add_To_Playlist);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Permission is checked again at click time. If it has been withdrawn since
                    // the dialog was built, tapping an existing playlist does nothing.
                    AppLog.verbose("PlaylistHelper", "addToPlaylistDialog - clicked " + which);
                    //Create new playlist, prompting for valid name
                    if (which == 0) {
                        // With a callback, the caller decides what to show. Without one, this
                        // class shows its own default dialogs.
                        if (callback != null) {
                            callback.onCreateNewPlaylist(context, trackToAdd, "");
                        } else {
                            showNewPlaylistDialog(context, trackToAdd);
                        }
                    }
                    //Add to existing playlist in list
                    else {
                        //Ensure that permission to read/write to external storage has been granted (may have been changed in settings)
                        if (ActivityCompat.checkSelfPermission(context, android.
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            //Add selected track to selected playlist
                            if (QueueManager.getInstance().addToPlaylist(playlists.get(which - 1), trackToAdd) == -1) {
                                //Track already in playlist, show alert dialog
                                AppLog.warn("PlaylistHelper", "Track " + trackToAdd.getSongName() + " was already in " + "playlist!");
                                // A result of -1 from addToPlaylist means the track was already in
                                // the chosen playlist, so nothing was added.
                                if (callback != null) {
                                    callback.onTrackAlreadyInPlaylist(context);
                                } else {
                                    showTrackAlreadyAddedDialog(context);
                                }
                            } else {
                                //Everything ok, show toast saying added to playlist
                                Toast.makeText(context, trackToAdd.getSongName() + " " + context.getResources()
                                        .getString(R.string.added_to) + " " + playlists.get(which - 1).getName(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
            // Cancel only dismisses; no callback is run.
            builder.setNeutralButton(android.R.string.cancel, null);
            // The dialog is returned unshown, and the caller is responsible for showing it.
            return builder.create();
        }
    }

    /**
     * Build an {@link AlertDialog} that allows the user to select which playlist they want to add the provided
     * list of tracks to or create a new playlist.
     *
     * @param context       from the current {@link Activity} or {@link Fragment} being shown.
     * @param tracksToAdd   The list of tracks to be added to a playlist selected from the created {@link AlertDialog}.
     * @param albumPlaylistCallback The callback to know what to do when clicking on an option.
     * @return The {@link AlertDialog} which was created or {@code null} if read-write permissions to external storage have not been granted.
     */
    public static AlertDialog createAddAlbumToPlaylistDialog(final Context context, final ArrayList<MediaItem> tracksToAdd,
                                                             final AlbumPlaylistCallback albumPlaylistCallback) {

        // This check runs before the permission check, so a null callback throws even when null
        // would otherwise be returned.
        if (albumPlaylistCallback == null) {
            throw new IllegalStateException("createAddAlbumToPlaylistDialog - callback was null");
        }

        if (ActivityCompat.checkSelfPermission(context, android.
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        } else {
            final List<Playlist2> playlists = QueueManager.getInstance().getPlaylists();
            boolean playlistsAreEmpty = (playlists == null || playlists.size() == 0);

            //If playlists are empty, only show an option to add a new one, otherwise, include all existing playlists
            CharSequence[] items = new CharSequence[playlistsAreEmpty ? 1 : playlists.size() + 1];
            // Same layout as the single-track chooser: create-new at 0, playlist i at i + 1.
            items[0] = context.getText(R.string.Create_New_Playlist);

            //Append after the "create new" option
            for (int i = 0; playlists != null && i < playlists.size(); i++) {
                items[i + 1] = playlists.get(i).getName();
            }

            //Create the builder
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    //For the search key, do nothing and intercept the event ; else return false to pass event through
                    return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0));
                }
            });
            builder.setTitle(R.string.Add_To_Playlist);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppLog.verbose("PlaylistHelper", "addToPlaylistDialog - clicked " + which);
                    //Create new playlist, prompting for valid name
                    if (which == 0) {
                        // Create-new always goes through the callback here; there is no default
                        // dialog path for lists of tracks.
                        albumPlaylistCallback.onCreateNewPlaylist(context, tracksToAdd, "");
                    }
                    //Add to existing playlist in list
                    else {
                        //Ensure that permission to read/write to external storage has been granted (may have been changed in settings)
                        if (ActivityCompat.checkSelfPermission(context, android.
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            //Add selected tracks to selected playlist
                            int numItemsAdded = QueueManager.getInstance().addAllToPlaylist(playlists.get(which - 1), tracksToAdd);

                            // A count of 0 means nothing was added. The callback is then told the
                            // tracks were already present, and no toast is shown.
                            if (numItemsAdded > 0) {
                                //Show toast saying added to playlist
                                String trackAddedMsg = context.getResources().getString(R.string.tracks_added_to);

                                // The wording follows the count. 1 gives "1 " + track_added_to,
                                // and 3 gives "3 " + tracks_added_to.
                                if (numItemsAdded == 1) {
                                    trackAddedMsg = context.getResources().getString(R.string.track_added_to);
                                }
                                Toast.makeText(context, numItemsAdded + " " + trackAddedMsg + " " + playlists.get(which - 1)
                                        .getName(), Toast.LENGTH_SHORT).show();
                            } else {
                                albumPlaylistCallback.onTracksAlreadyInPlaylist(context);
                            }
                        }
                    }
                }
            });
            builder.setNeutralButton(android.R.string.cancel, null);
            return builder.create();
        }
    }

    /**
     * Show an {@link AlertDialog} that prompts the user to create a new playlist for the provided track.
     *
     * @param context    from the current {@link Activity} or {@link Fragment} being shown.
     * @param trackToAdd The track to be added to the new playlist.
     */
    public static void showNewPlaylistDialog(final Context context, final MediaItem trackToAdd) {
        // Uses the default builder with no callback, so any later naming error goes to this
        // class's own error dialogs.
        createDefaultNewPlaylistDialog(context, trackToAdd).show();
    }

    /**
     * Build an {@link AlertDialog} that prompts the user to create a new playlist including a name.
     *
     * @param context     from the current {@link Activity} or {@link Fragment} being shown.
     * @param trackToAdd  The track to be added to a playlist created from the created {@link AlertDialog}.
     * @return The {@link AlertDialog} which was created.
     */
    public static AlertDialog createDefaultNewPlaylistDialog(final Context context, final MediaItem trackToAdd) {
        // No callback and an empty name field.
        return createNewPlaylistDialog(context, trackToAdd, null, "");
    }

    /**
     * Build an {@link AlertDialog} that prompts the user for a valid playlist name, and add the provided
     * {@link MediaItem} to that playlist.
     *
     * @param context     from the current {@link Activity} or {@link Fragment} being shown.
     * @param trackToAdd  The track to be added to a playlist after it is created in the created {@link AlertDialog}.
     * @param callback    The {@link TrackPlaylistCallback} used to pass information back to the {@link android.support.v4.app.Fragment}
     *                    or {@link android.app.Activity} that called this method.
     * @param defaultName The default name to show as text in the editable {@link android.widget.EditText} of the created {@link AlertDialog}
     * @return The {@link AlertDialog} which was created.
     */
    public static AlertDialog createNewPlaylistDialog(final Context context, final MediaItem trackToAdd,
                                                      final TrackPlaylistCallback callback, String defaultName) {
        //Create builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //For the search key, do nothing and intercept the event ; else return false to pass event through
                return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0));
            }
        });
        builder.setTitle(R.string.Playlist_Name);
        //Insert EditText box for playlist name
        final EditText playlistEditText = new EditText(context);
        // Callers can pass earlier text here to pre-fill the field.
        playlistEditText.setText(defaultName);
        playlistEditText.setPadding(20, 20, 20, 20);
        playlistEditText.setSingleLine();
        playlistEditText.setHint(R.string.Playlist_Name);
        // The filters limit what can be typed before any check by createPlaylist.
        playlistEditText.setFilters(ApplicationSingleton.getInstance().getNameInputFilters());
        playlistEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppLog.debug("PlaylistHelper", "createCreateNewPlaylistDialog - onTextChanged" + " - s: " + s +
                        ", start: " + start + ", before: " + before + ", count: " + count);

                //Only notify the correct callback (otherwise we get callbacks from sub-dialogs
                if (callback != null) {
                    // Guards toString against a null CharSequence, so the callback always receives
                    // a non-null string.
                    s = s == null ? "" : s;
                    callback.onPlaylistNameChanged(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //No implementation necessary
            }

            @Override
            public void afterTextChanged(Editable s) {
                //No implementation necessary
            }
        });

        playlistEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs whether focus was gained or lost. Posting defers the keyboard request until
                // the current focus change has finished.
                playlistEditText.post(new Runnable() {
                    public void run() {
                        InputMethodManager lManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        lManager.showSoftInput(playlistEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });

        // Makes the name field the focus target before it is placed in the dialog.
        playlistEditText.requestFocus();
        builder.setView(playlistEditText);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                //Get text from input box
                String name = playlistEditText.getText().toString();
                AppLog.info("PlaylistHelper", "createNewPlaylistDialog - playlist name: \"" + name + "\"");
                //If name is blank, display playlist name dialog again
                if (StringUtils.isBlank(name)) {
                    if (callback != null) {
                        callback.onPlaylistNameError(context, false, trackToAdd);
                    } else {
                        showPlaylistNameErrorDialog(context, false, trackToAdd);
                    }
                }
                //Otherwise check if exists in existing playlists or is invalid
                else {
                    //Ensure that permission to read/write to external storage has been granted (may have been changed in settings)
                    if (ActivityCompat.checkSelfPermission(context, android.
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        //Check if valid
                        int nallowable = QueueManager.getInstance().indexOfPlaylistName(name);
                        // indexOfPlaylistName returns -1 for an invalid name and -2 for a duplicate.
                        // Any other value is taken as the new playlist's id.
                        if (nallowable == -1) {
                            //Invalid name
                            AppLog.info("PlaylistHelper", "createNewPlaylistDialog - invalid name");
                            if (callback != null) {
                                callback.onPlaylistNameError(context, false, trackToAdd);
                            } else {
                                showPlaylistNameErrorDialog(context, false, trackToAdd);
                            }
                        } else if (nallowable == -2) {
                            //Duplicate name
                            AppLog.info("PlaylistHelper", "createNewPlaylistDialog - duplicate name");
                            if (callback != null) {
                                callback.onPlaylistNameError(context, true, trackToAdd);
                            } else {
                                showPlaylistNameErrorDialog(context, true, trackToAdd);
                            }
                        } else {
                            //Successfully created playlist, add to it
                            AppLog.info("PlaylistHelper", "createNewPlaylistDialog - valid!");
                            // The list is fetched again after createPlaylist so that it includes
                            // the playlist just made.
                            List<Playlist2> playlists = QueueManager.getInstance().getPlaylists();
                            //Get reference to created playlist with that id
                            Playlist2 thisPlaylist = null;
                            //Find the playlist with the returned id
                            for (Playlist2 playlist : playlists) {
                                // Playlists are matched by id, not name, because the id is what
                                // createPlaylist returned.
                                if (playlist.getId() == nallowable) {
                                    thisPlaylist = playlist;
                                    break;
                                }
                            }
                            //Add track to playlist
                            if (thisPlaylist != null) {
                                // The result of addToPlaylist is not checked here, and the toast
                                // below is shown either way.
                                QueueManager.getInstance().addToPlaylist(thisPlaylist, trackToAdd);
                                Toast.makeText(context, trackToAdd.getSongName() + " " + context.getResources()
                                        .getString(R.string.added_to) + " " + thisPlaylist.getName(), Toast.LENGTH_SHORT).show();
                            } else {
                                // If no playlist has the returned id, the track is not added and
                                // the user sees nothing; only this log line records it.
                                AppLog.warn("PlaylistHelper", "createNewPlaylistDialog - the playlist " + name + "is null!!! Id " +
                                        "should be " + nallowable);
                            }
                        }
                    }
                }
            }
        });
        // Cancel discards the typed name without any callback.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * Build an {@link AlertDialog} that prompts the user for a valid playlist name, and adds all of the provided
     * MediaItems to that playlist.
     *
     * @param context          from the current {@link Activity} or {@link Fragment} being shown.
     * @param listOfMediaItems A list containing the items to add to the playlist.
     * @param albumCallback    The {@link AlbumPlaylistCallback} used to pass information back to the {@link android.support.v4.app.Fragment}
     *                         or {@link android.app.Activity} that called this method.
     * @param defaultName      The default name to show as text in the editable {@link android.widget.EditText} of the created {@link AlertDialog}
     * @return The {@link AlertDialog} which was created.
     */
    public static AlertDialog createNewAlbumPlaylistDialog(final Context context,
                                                           final ArrayList<MediaItem> listOfMediaItems,
                                                           final AlbumPlaylistCallback albumCallback,
                                                           String defaultName) {
        //Create builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //For the search key, do nothing and intercept the event ; else return false to pass event through
                return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0));
            }
        });
        builder.setTitle(R.string.Playlist_Name);
        //Insert EditText box for playlist name
        final EditText playlistEditText = new EditText(context);
        // Pre-fills the field with the caller's text, as in the single-track version.
        playlistEditText.setText(defaultName);
        playlistEditText.setPadding(20, 20, 20, 20);
        playlistEditText.setSingleLine();
        playlistEditText.setHint(R.string.Playlist_Name);
        playlistEditText.setFilters(ApplicationSingleton.getInstance().getNameInputFilters());
        playlistEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppLog.debug("PlaylistHelper", "createCreateNewPlaylistDialog - onTextChanged" + " - s: " + s +
                        ", start: " + start + ", before: " + before + ", count: " + count);

                //Only notify the correct callback (otherwise we get callbacks from sub-dialogs
                if (albumCallback != null) {
                    // Guards toString against a null CharSequence, so the callback always receives
                    // a non-null string.
                    s = s == null ? "" : s;
                    albumCallback.onAlbumPlaylistNameChanged(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //No implementation necessary
            }

            @Override
            public void afterTextChanged(Editable s) {
                //No implementation necessary
            }
        });

        playlistEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                playlistEditText.post(new Runnable() {
                    public void run() {
                        InputMethodManager lManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        lManager.showSoftInput(playlistEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });

        playlistEditText.requestFocus();
        builder.setView(playlistEditText);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                //Get text from input box
                String name = playlistEditText.getText().toString();
                AppLog.info("PlaylistHelper", "createNewPlaylistDialog - playlist name: \"" + name + "\"");
                //If name is blank, display playlist name dialog again
                if (StringUtils.isBlank(name)) {
                    // albumCallback is used here without a null check, so callers must pass one.
                    albumCallback.onPlaylistNameError(context, false, listOfMediaItems);
                }
                //Otherwise check if exists in existing playlists or is invalid
                else {
                    //Ensure that permission to read/write to external storage has been granted (may have been changed in settings)
                    if (ActivityCompat.checkSelfPermission(context, android.
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        //Check if valid
                        int nallowable = QueueManager.getInstance().indexOfPlaylistName(name);
                        // Same return codes as the single-track version: -1 invalid, -2 duplicate,
                        // otherwise the new id.
                        if (nallowable == -1) {
                            //Invalid name
                            AppLog.info("PlaylistHelper", "createNewPlaylistDialog - invalid name");
                            // Invalid names report duplicate as false.
                            albumCallback.onPlaylistNameError(context, false, listOfMediaItems);
                        } else if (nallowable == -2) {
                            //Duplicate name
                            AppLog.info("PlaylistHelper", "createNewPlaylistDialog - duplicate name");
                            // Duplicate names report duplicate as true.
                            albumCallback.onPlaylistNameError(context, true, listOfMediaItems);
                        } else {
                            //Successfully created playlist, add to it
                            AppLog.info("PlaylistHelper", "createNewPlaylistDialog - valid!");
                            // Fetched again so the newly created playlist is included.
                            List<Playlist2> playlists = QueueManager.getInstance().getPlaylists();
                            //Get reference to created playlist with that id
                            Playlist2 thisPlaylist = null;
                            //Find the playlist with the returned id
                            for (Playlist2 playlist : playlists) {
                                if (playlist.getId() == nallowable) {
                                    thisPlaylist = playlist;
                                    break;
                                }
                            }
                            //Add tracks to playlist
                            if (thisPlaylist != null) {
                                // addAllToPlaylist returns how many tracks were actually added.
                                int numItemsAdded = QueueManager.getInstance().addAllToPlaylist(thisPlaylist, listOfMediaItems);

                                // Here a count of 0 gives neither a toast nor a callback, unlike
                                // the chooser dialog, which calls onTracksAlreadyInPlaylist.
                                if (numItemsAdded > 0) {
                                    //Show toast saying added to playlist
                                    String trackAddedMsg = context.getResources().getString(R.string.tracks_added_to);

                                    // Chooses the singular string when exactly one track was
                                    // added.
                                    if (numItemsAdded == 1) {
                                        trackAddedMsg = context.getResources().getString(R.string.track_added_to);
                                    }
                                    Toast.makeText(context, numItemsAdded + " " + trackAddedMsg + " " + thisPlaylist
                                            .getName(), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // If no playlist has the returned id, no tracks are added and only
                                // this log line records it.
                                AppLog.warn("PlaylistHelper", "createNewPlaylistDialog - the playlist " + name + "is null!!! Id " +
                                        "should be " + nallowable);
                            }
                        }
                    }
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    // Show a dialog that allows user to select correct playlist name
    public static void showPlaylistNameErrorDialog(final Context context, boolean duplicate, final MediaItem trackToAdd) {
        // Builds through createPlaylistNameErrorDialog with no callback and shows at once.
        createPlaylistNameErrorDialog(context, duplicate, trackToAdd).show();
    }

    // Create a dialog that allows user to select correct playlist name
    public static AlertDialog createPlaylistNameErrorDialog(final Context context, boolean duplicate,
                                                            final MediaItem trackToAdd) {
        // A null callback means OK and Back both reopen this class's default name dialog.
        return PlaylistDialogs.buildPlaylistNameErrorDialog(context, duplicate, trackToAdd, null);
    }

    // Build a dialog that allows user to select correct playlist name
    public static AlertDialog buildPlaylistNameErrorDialog(final Context context, boolean duplicate,
                                                           final MediaItem trackToAdd,
                                                           final TrackPlaylistCallback callback) {
        //Create builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the key; returning false leaves it to normal dialog
                // handling.
                boolean returnValue;
                //For the search key, do nothing and intercept the event
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    returnValue = true;
                }
                //For the back button, auto-dismiss this and open create new playlist
                else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() != KeyEvent.ACTION_DOWN)) {
                    if (callback != null) {
                        callback.onCreateNewPlaylist(context, trackToAdd, "");
                    } else {
                        showNewPlaylistDialog(context, trackToAdd);
                    }
                    // The next dialog is requested before this one is dismissed, so the user
                    // always has a way back to naming.
                    dialog.dismiss();
                    returnValue = true;
                } else {
                    returnValue = false;
                }
                return returnValue;
            }
        });
        builder.setTitle(R.string.Playlist_Name);
        if (duplicate) {
            builder.setMessage(R.string.Playlist_name_inuse);
        } else {
            builder.setMessage(R.string.Playlist_name_invalid);
        }
        // OK reopens the name prompt with an empty default, so the rejected text is not carried
        // over.
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (callback != null) {
                    callback.onCreateNewPlaylist(context, trackToAdd, "");
                } else {
                    showNewPlaylistDialog(context, trackToAdd);
                }
            }
        });
        // Returned unshown.
        return builder.create();
    }

    /**
     * This builds an {@link AlertDialog} with an error message representing a failed attempt to name
     * a playlist, with an OK button that goes back to creating a new playlist.
     *
     * @param context       The {@link Context} of the {@link android.app.Activity} or {@link android.support.v4.app.Fragment}
     *                      that called this {@link PlaylistDialogs}.
     * @param duplicate     {@code true} if there is another {@link Playlist} with the same name.
     *                      {@code false} otherwise.
     * @param trackToAdd    The list of {@link MediaItem}s that was going to be added to the {@link Playlist}.
     * @param albumCallback The {@link AlbumPlaylistCallback} used to run methods on important click events related to
     *                      this dialog.
     * @return The {@link AlertDialog} created.
     */
    public static AlertDialog buildAlbumPlaylistNameErrorDialog(final Context context, boolean duplicate,
                                                                final ArrayList<MediaItem> trackToAdd,
                                                                final AlbumPlaylistCallback albumCallback) {
        //Create builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        // Same key rules as buildPlaylistNameErrorDialog: the first search press is swallowed, and
        // Back on release reopens naming.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean returnValue;
                //For the search key, do nothing and intercept the event
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    returnValue = true;
                }
                //For the back button, auto-dismiss this and open create new playlist
                else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() != KeyEvent.ACTION_DOWN)) {
                    // albumCallback is used without a null check here and in OK below, so callers
                    // must pass one.
                    albumCallback.onCreateNewPlaylist(context, trackToAdd, "");
                    dialog.dismiss();
                    returnValue = true;
                } else {
                    returnValue = false;
                }
                return returnValue;
            }
        });
        builder.setTitle(R.string.Playlist_Name);
        if (duplicate) {
            builder.setMessage(R.string.Playlist_name_inuse);
        } else {
            builder.setMessage(R.string.Playlist_name_invalid);
        }
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Reopens naming through the callback with an empty default name.
                albumCallback.onCreateNewPlaylist(context, trackToAdd, "");
            }
        });
        return builder.create();
    }

    /**
     * Show dialog for when a track that is being added exists in the chosen playlist and cannot
     * be added again.
     *
     * @param context from the current {@link Activity} or {@link Fragment} being shown.
     */
    public static void showTrackAlreadyAddedDialog(final Context context) {
        // Builds and shows in one step for callers that don't need the dialog object.
        createTrackAlreadyAddedDialog(context).show();
    }

    /**
     * Create dialog for when a track that is being added exists in the chosen playlist and cannot
     * be added again.
     *
     * @param context from the current {@link Activity} or {@link Fragment} being shown.
     * @return The {@link AlertDialog} created for display.
     */
    public static AlertDialog createTrackAlreadyAddedDialog(final Context context) {
        //Create builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        // Only the first search key press is consumed; every other key passes through.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //For the search key, do nothing and intercept the event ; else return false to pass event through
                return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0));
            }
        });
        builder.setTitle(R.string.Track_Added);
        builder.setMessage(R.string.Track_already_added_to_playlist);
        // OK only dismisses.
        builder.setNeutralButton(android.R.string.ok, null);
        return builder.create();
    }

    //**********************************************************************************************
    // Inner classes, interfaces, and enums
    //**********************************************************************************************

    public interface TrackPlaylistCallback {
        /**
         * Called from the create-new entry, from the error dialogs' OK button and from their Back
         * key. Every call here passes "" as defaultName.
         */
        void onCreateNewPlaylist(Context context, MediaItem mediaItem, String defaultName);

        /**
         * duplicate is true only when createPlaylist returned -2. It is false for an invalid or
         * blank name.
         */
        void onPlaylistNameError(Context context, boolean duplicate, MediaItem trackToAdd);

        /**
         * Called when addToPlaylist returns -1 for the chosen existing playlist.
         */
        void onTrackAlreadyInPlaylist(Context context);

        /**
         * Called on every text change in the name field, with "" in place of null.
         */
        void onPlaylistNameChanged(String playlistName);
    }

    public interface AlbumPlaylistCallback {
        /**
         * Called when the chooser added 0 tracks to an existing playlist.
         */
        void onTracksAlreadyInPlaylist(Context context);

        /**
         * Called from the create-new entry and from the album error dialog. Every call here passes
         * "" as defaultName.
         */
        void onCreateNewPlaylist(Context context, ArrayList<MediaItem> listOfMediaItems, String defaultName);

        /**
         * duplicate is true only when createPlaylist returned -2. It is false for an invalid or
         * blank name.
         */
        void onPlaylistNameError(Context context, boolean duplicate, ArrayList<MediaItem> listOfMediaItems);

        /**
         * Called on every text change in the album name field, with "" in place of null.
         */
        void onAlbumPlaylistNameChanged(String playlistName);
    }
}
