/*
 * Shows a confirmation dialog for one of three playlist edits, chosen by the task type argument:
 * renaming a playlist through a text field, deleting a playlist, or removing one track by its
 * position. Arguments read in onCreate fill the fields that onCreateDialog builds from. Confirming
 * runs a background task that calls the Tidal service with the playlist's eTag. Each task's result
 * is handled on the main thread, where it may invalidate cached playlist lists, show a toast and
 * send a local broadcast whose action names the outcome. The text field carries a fixed id so
 * dismissal and state saving can find it again.
 */
package com.solrovia.playfi.tidal.ui.addtoplaylist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.tidal.ui.PlaylistFilter;
import com.solrovia.playfi.tidal.ui.TidalManager;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;

public class PlaylistActionDialog extends DialogFragment {

    private TidalService tidalService;
    /**
     * Held weakly so a task that finishes after the activity is gone does not keep it alive. Each
     * use checks get() for null before showing a toast.
     */
    private WeakReference<Context> contextRef;
    private InputMethodManager imm;
    /**
     * 0 renames, 1 deletes and 2 removes a track. Any other value builds a dialog with no title,
     * message or buttons. It stays 0 when no arguments were given.
     */
    private int taskType;
    /**
     * Kept so onDismiss and onSaveInstanceState can look up the rename field by its id.
     */
    private AlertDialog dialog;
    private String dialogTitle, playlistName, playlistUuid, playlistETag, trackId, trackName;
    /**
     * Resolved in onActivityCreated, so task callbacks can format toasts from these strings
     * without reading resources again.
     */
    private String removedMessage, cannotRemoveMessage, cannotDeleteMessage, cannotRenameMessage;
    /**
     * Passed to the service to pick which track to remove; the track id is only echoed in the
     * success broadcast.
     */
    private int trackPosition;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        tidalService = TidalService.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field keeps its default: taskType 0 and null strings, so the
        // rename dialog opens with an empty field.
        if(getArguments() != null) {
            Bundle args = getArguments();

            taskType = args.getInt("com.solrovia.playfi.tidal.extra.playlist_task_type");
            dialogTitle = args.getString("com.solrovia.playfi.tidal.extra.playlist_task_title");
            playlistName = args.getString("com.solrovia.playfi.tidal.extra.playlist_name");
            playlistUuid = args.getString("com.solrovia.playfi.tidal.extra.playlist_uuid");
            playlistETag = args.getString("com.solrovia.playfi.tidal.extra.playlist_e_tag");
            trackId = args.getString("com.solrovia.playfi.tidal.extra.track_id");
            trackName = args.getString("com.solrovia.playfi.tidal.extra.track_name");
            trackPosition = args.getInt("com.solrovia.playfi.tidal.extra.playlist_track_position");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        contextRef = new WeakReference<>(getActivity());
        removedMessage = getResources().getString(R.string.Tidal_String_Removed_From_Playlist);
        cannotRemoveMessage = getResources().getString(R.string.Tidal_Cannot_Remove_From_Playlist);
        cannotDeleteMessage = getResources().getString(R.string.Tidal_Cannot_Remove_Playlist);
        cannotRenameMessage = getResources().getString(R.string.Tidal_Cannot_Rename_Playlist);
        // imm stays null until this point. The keyboard listeners read it only when they fire, and
        // onDismiss checks it for null.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Tidal_AlertDialogStyle);

        switch (taskType) {
            case 0: // rename playlist
                builder.setTitle(dialogTitle);

                LinearLayout layout = new LinearLayout(builder.getContext());
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // setMargins takes pixels, so these gaps are not scaled for screen density.
                linearParams.setMargins(24, 18, 24, 8);

                final EditText editText = new EditText(builder.getContext());
                LinearLayout.LayoutParams etLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                editText.setLayoutParams(etLayoutParams);
                // Applies the app-wide name input filters to whatever is typed or pasted into the
                // new name.
                editText.setFilters(ApplicationSingleton.getInstance().getNameInputFilters());
                // This id is how onDismiss and onSaveInstanceState find the field later through
                // dialog.findViewById.
                editText.setId(R.id.edittext);
                editText.setText(this.playlistName);
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Posting defers showSoftInput to a later pass of the message loop, after
                        // the focus change has been processed.
                        editText.post(new Runnable() {
                            @Override
                            public void run() {
                                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                });
                editText.requestFocus();
                layout.addView(editText, linearParams);

                builder.setView(layout);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Renames only when the text is non-empty and differs from the current
                        // name. With "Road Trip" as the name, leaving "Road Trip" or clearing the
                        // field does nothing. Text of only spaces passes this check because it is
                        // not trimmed.
                        if(editText.getText().toString().length() > 0 && !editText.getText().toString().equals(playlistName)) {
                            // The name field is cleared before the task starts; the task carries
                            // the new name itself.
                            playlistName = "";
                            new RenamePlaylistTask(editText.getText().toString(), playlistUuid, playlistETag).execute();
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel also clears the name and hides the keyboard if the input method
                        // is active.
                        playlistName = "";
                        if(imm.isActive()) {
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        }
                    }
                });

                // DialogFragment replaces this listener with its own, so the fragment's onDismiss
                // hides the keyboard for every way the dialog closes.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(imm.isActive()){
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        }
                    }
                });
                break;

            case 1: // delete playlist
                builder.setTitle(R.string.Rhapsody_DeleteAlertTitle);
                // Builds the prompt by concatenation: the alert message, a space, the playlist
                // name and a question mark.
                builder.setMessage(getResources().getString(R.string.Rhapsody_DeleteAlertMessage) + " " + playlistName + "?");
                builder.setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion is sent with the eTag taken from the arguments.
                                new DeletePlaylistTask(playlistUuid, playlistETag).execute();
                            }
                        });
                builder.setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //nothing
                            }
                        });
                break;

            case 2: // remove track from playlist
                builder.setTitle(R.string.Remove_From_Playlist);
                // The format string receives the track name first and the playlist name second.
                builder.setMessage(String.format(getString(R.string.Remove_From_Playlist_Message), trackName, playlistName));
                builder.setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new RemoveTrackTask(playlistUuid, trackId, trackPosition, trackName, playlistETag).execute();
                            }
                        });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });
                break;

            default:
                break;
        }

        // Stored in the field so later lifecycle callbacks can reach the dialog's views.
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // The delete and remove dialogs have no R.id.edittext view, so for them findViewById
        // returns null and nothing is hidden.
        if(dialog != null && imm != null && imm.isActive()) {
            View editText = dialog.findViewById(R.id.edittext);
            if(editText != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Typed text is saved only while the dialog is on screen.
        if(dialog != null && dialog.isShowing()) {
            EditText editText = (EditText) dialog.findViewById(R.id.edittext);
            if(editText != null) {
                String nameText = editText.getText().toString();

                // Blank input is not saved. "Chill Mix" is stored under "playlist_name", but "   "
                // is skipped, and on restore that reads back as "".
                if(nameText.trim().length() > 0) {
                    state.putString("playlist_name", nameText);
                }
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Replaces the argument name with the saved text. A missing key falls back to an empty
        // string.
        playlistName = savedInstanceState.getString("playlist_name");
        if(playlistName == null) {
            playlistName = "";
        }
    }

    /**
     * Sends the new name for one playlist to the service. It reports success through the returned
     * flag, or failure through the exception's error code.
     */
    private class RenamePlaylistTask extends PlaylistTask {
        private final String playlistUuid, newName, eTag;
        /**
         * Written on the background thread in doInBackground and read in onPostExecute after the
         * task completes.
         */
        boolean renamed = false;

        public RenamePlaylistTask(String newName, String playlistUuid, String eTag) {
            super();
            this.playlistUuid = playlistUuid;
            this.newName = newName;
            this.eTag = eTag;
        }

        @Override
        protected TidalErrorCode doInBackground(Void... params) {
            // Starts as SUCCESS and is overwritten only when the service throws. A false return
            // therefore still counts as SUCCESS, with renamed left false.
            TidalErrorCode error = TidalErrorCode.SUCCESS;
            try {
                renamed = tidalService.updatePlaylist(playlistUuid, newName, eTag);
            } catch (TidalException e) {
                error = e.getErrorEnum();

            }
            return error;
        }

        @Override
        protected void onPostExecute(TidalErrorCode error) {
            // SUCCESS with renamed false sends nothing. Error codes other than not-found are
            // dropped silently.
            if(error == TidalErrorCode.SUCCESS) {
                if(renamed) {
                    // Invalidates the user's own-playlists cache so that list refetches with the
                    // new name.
                    TidalManager.getInstance().getSettingsManager().invalidateCache("MyMusicPlaylistsFragment", PlaylistFilter.OWN.toString());
                    if (PlaylistActionDialog.this.getBroadcastManager() != null) {
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.playfi.tidal.rename_playlist_success");
                        intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_uuid", playlistUuid);
                        intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_name", newName);
                        // Echoes the eTag the task was given, not one returned by the service.
                        intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_e_tag", eTag);
                        PlaylistActionDialog.this.getBroadcastManager().sendBroadcast(intent);
                    }
                }
            } else if(error == TidalErrorCode.PLAYFI_TIDAL_ENTITY_NOT_FOUND) {
                // A playlist that no longer exists also invalidates the own-playlists cache, so
                // the stale entry drops out of the list.
                TidalManager.getInstance().getSettingsManager().invalidateCache("MyMusicPlaylistsFragment", PlaylistFilter.OWN.toString());
                Context context = PlaylistActionDialog.this.contextRef.get();
                if (context != null) {
                    Toast.makeText(context, PlaylistActionDialog.this.cannotRenameMessage, Toast.LENGTH_SHORT).show();
                }
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.tidal.playlist_not_found");
                PlaylistActionDialog.this.getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * Deletes a playlist by uuid and eTag. deleted holds the service's boolean result for
     * onPostExecute.
     */
    private class DeletePlaylistTask extends PlaylistTask {
        private final String playlistUuid, eTag;
        private boolean deleted;

        public DeletePlaylistTask(String playlistUuid, String eTag) {
            super();
            this.playlistUuid = playlistUuid;
            this.eTag = eTag;
        }

        @Override
        protected TidalErrorCode doInBackground(Void... params) {
            TidalErrorCode error = TidalErrorCode.SUCCESS;
            try {
                deleted = tidalService.deletePlaylist(playlistUuid, eTag);
            } catch (TidalException e) {
                error = e.getErrorEnum();

            }
            return error;
        }

        @Override
        protected void onPostExecute(TidalErrorCode error) {
            // A successful delete that returned false broadcasts nothing. Error codes other than
            // concurrent modification and not-found are ignored.
            if(error == TidalErrorCode.SUCCESS) {
                if(deleted) {
                    TidalManager.getInstance().getSettingsManager().invalidateCache("MyMusicPlaylistsFragment", PlaylistFilter.OWN.toString());
                    if (PlaylistActionDialog.this.getBroadcastManager() != null) {
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.playfi.tidal.delete_playlist_success");
                        intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_uuid", playlistUuid);
                        PlaylistActionDialog.this.getBroadcastManager().sendBroadcast(intent);
                    }
                }
            } else if(error == TidalErrorCode.PLAYFI_TIDAL_CONCURRETN_PLAYLIST_MODIFICATION) {
                // A concurrent modification shows the cannot-delete toast and broadcasts its own
                // failure action, but leaves the cache untouched.
                Context context = PlaylistActionDialog.this.contextRef.get();
                if (context != null) {
                    Toast.makeText(context, PlaylistActionDialog.this.cannotDeleteMessage, Toast.LENGTH_SHORT).show();
                }
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.tidal.delete_playlist_concurrent_fail");
                PlaylistActionDialog.this.getBroadcastManager().sendBroadcast(intent);
            } else if(error == TidalErrorCode.PLAYFI_TIDAL_ENTITY_NOT_FOUND) {
                // Not-found shows the same toast as a concurrent modification, but also
                // invalidates the cache and sends the shared not-found action.
                Context context = PlaylistActionDialog.this.contextRef.get();
                if (context != null) {
                    Toast.makeText(context, PlaylistActionDialog.this.cannotDeleteMessage, Toast.LENGTH_SHORT).show();
                }
                TidalManager.getInstance().getSettingsManager().invalidateCache("MyMusicPlaylistsFragment", PlaylistFilter.OWN.toString());
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.tidal.playlist_not_found");
                PlaylistActionDialog.this.getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * Removes the track at one position and keeps the playlist eTag the service returns for the
     * success broadcast.
     */
    private class RemoveTrackTask extends PlaylistTask {
        private final String playlistUuid, trackId, playlistETag;
        private final int trackPosition;
        private String resultETag;

        RemoveTrackTask(String playlistUuid, String trackId, int trackPosition, String trackName, String playlistETag) {
            super();
            this.playlistUuid = playlistUuid;
            this.trackId = trackId;
            this.trackPosition = trackPosition;
            // The track name is written to the dialog's own field, which the toast in
            // onPostExecute formats.
            PlaylistActionDialog.this.trackName = trackName;
            this.playlistETag = playlistETag;
        }

        @Override
        protected TidalErrorCode doInBackground(Void... params) {
            TidalErrorCode error = TidalErrorCode.SUCCESS;
            try {
                // The service is given the position, not the track id. It returns a new eTag, and
                // null means nothing is broadcast.
                resultETag = tidalService.deleteTracksFromPlaylist(playlistUuid, trackPosition, playlistETag);
            } catch (TidalException e) {
                error = e.getErrorEnum();

            }
            return error;
        }

        @Override
        protected void onPostExecute(TidalErrorCode error) {
            // The context is read once and used only for the toasts; broadcasts are sent whether
            // or not it is still alive.
            Context context = contextRef.get();
            if(error == TidalErrorCode.SUCCESS) {
                if(resultETag != null) {
                    // Both the cached contents of this playlist, keyed by its uuid, and the
                    // own-playlists list are invalidated, since both show the removed track.
                    TidalManager.getInstance().getSettingsManager().invalidateCache("PlaylistContentsFragment", playlistUuid);
                    TidalManager.getInstance().getSettingsManager().invalidateCache("MyMusicPlaylistsFragment", PlaylistFilter.OWN.toString());
                    if (context != null) {
                        Toast.makeText(context, String.format(removedMessage, trackName, playlistName), Toast.LENGTH_SHORT).show();
                    }
                    Intent intent = new Intent();
                    intent.putExtra("com.solrovia.playfi.tidal.extra.track_id", trackId);
                    intent.putExtra("com.solrovia.playfi.tidal.extra.track_position", trackPosition);
                    // Carries the eTag returned by the service, unlike the rename broadcast, which
                    // echoes the eTag it was given.
                    intent.putExtra("com.solrovia.playfi.tidal.extra.playlist_e_tag", resultETag);
                    intent.setAction("com.solrovia.playfi.tidal.delete_playlist_track_success");
                    PlaylistActionDialog.this.getBroadcastManager().sendBroadcast(intent);
                }
            } else if(error == TidalErrorCode.PLAYFI_TIDAL_CONCURRETN_PLAYLIST_MODIFICATION) {
                // A concurrent modification shows a toast and sends its own failure action. Any
                // other error, including not-found, shows and sends nothing.
                if (context != null) {
                    Toast.makeText(context, PlaylistActionDialog.this.cannotRemoveMessage, Toast.LENGTH_SHORT).show();
                }
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.tidal.delete_playlist_track_concurrent_fail");
                PlaylistActionDialog.this.getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

    /**
     * Common base for the three tasks. It takes no parameters or progress values and yields a
     * TidalErrorCode.
     */
    private abstract class PlaylistTask extends PriorityAsyncTask<Void, Void, TidalErrorCode>{

        @Override
        protected int getPriority() {
            // All three playlist tasks run with this one fixed priority value.
            return 4;
        }
    }

    /**
     * Looks up the manager from the current activity on every call rather than caching it.
     */
    private LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(getActivity());
    }
}
