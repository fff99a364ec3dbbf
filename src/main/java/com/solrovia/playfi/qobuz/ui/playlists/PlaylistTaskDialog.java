/*
 * Shows a Qobuz playlist dialog that either renames or deletes a playlist, chosen by the task type
 * integer in the fragment arguments (0 rename, 1 delete). onCreate reads the playlist, its id, the
 * title and the type from the arguments, and onCreateDialog builds the matching AlertDialog. The
 * positive button of that dialog starts a background task that calls QobuzApi. When a task
 * succeeds, it tells the session fragment that "PlaylistsFragment" changed and sends a local
 * broadcast with either the renamed playlist or the deleted id, which list screens listen for. The
 * builder, the button handlers and the saved-state hooks all read and write playlistName.
 */
package com.solrovia.playfi.qobuz.ui.playlists;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.qobuz.ui.QobuzFragment;
import com.solrovia.playfi.qobuz.ui.QobuzManager;
import com.solrovia.playfi.sdk.qobuz.Playlist;
import com.solrovia.playfi.sdk.qobuz.QobuzApi;
import com.solrovia.playfi.sdk.qobuz.QobuzErrorCode;
import com.solrovia.playfi.sdk.qobuz.QobuzException;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class PlaylistTaskDialog extends DialogFragment {

    private QobuzApi qobuzManager;
    private Playlist playlist;
    private String playlistId;
    private String playlistName;
    private String title;
    private int taskType;
    /**
     * Held weakly so that a rename finishing after the activity is gone does not keep the activity
     * alive; onPostExecute skips the toast once this has been cleared.
     */
    private WeakReference<Context> contextRef;
    /**
     * Session fragment looked up in onAttach; both tasks call notifyFragmentChanged on it after a
     * successful rename or delete.
     */
    private QobuzFragment parentFragment;
    /**
     * Assigned at the end of onCreateDialog; the name watcher and onSaveInstanceState read it, so
     * nothing may use it before create() has run.
     */
    private AlertDialog dialog;
    /**
     * Resolved in onActivityCreated so the rename task can show its toast from onPostExecute
     * without calling getString at that later point.
     */
    private String renamedMessage;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.qobuzManager = QobuzApi.getInstance();
        this.parentFragment = QobuzManager.getInstance().getSession();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments every field keeps its default, so taskType stays 0 and the rename
            // layout is built.
            playlist = (Playlist) args.getSerializable("com.solrovia.playfi.qobuz.extra.playlist");
            taskType = args.getInt("com.solrovia.playfi.qobuz.extra.playlist_task_type");
            title = args.getString("com.solrovia.playfi.qobuz.extra.playlist_task_title");
            playlistId = args.getString("com.solrovia.playfi.qobuz.extra.playlist_id");
            // A missing playlist gives an empty starting name instead of null, so the edit field
            // and the Save comparison always get a string.
            playlistName = playlist != null ? playlist.getName() : "";
        }
    }

    private LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        // retain weak reference of activity
        this.contextRef = new WeakReference<>(getActivity());
        this.renamedMessage = getString(R.string.Playlist_Renamed);
    }

    @Override
    public Dialog onCreateDialog(Bundle b) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Qobuz_AlertDialogStyle);

        // Any taskType other than 0 or 1 leaves the builder with no title, view or buttons.
        switch (this.taskType) {
            case 0:
                builder.setTitle(this.title);
                final EditText playlistNameEdit = new EditText(getActivity());
                LinearLayout.LayoutParams editParam = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                playlistNameEdit.setLayoutParams(editParam);
                // Applies the app-wide name input filters, which limit what can be typed as a
                // playlist name.
                playlistNameEdit.setFilters(ApplicationSingleton.getInstance().getNameInputFilters());
                playlistNameEdit.setId(R.id.edittext);
                // The text is set before the watcher is attached, so this first value does not
                // fire afterTextChanged while dialog is still null.
                playlistNameEdit.setText(playlistName);
                playlistNameEdit.setTextColor(ContextCompat.getColor(getContext(), R.color.qobuz_white));
                playlistNameEdit.setSelectAllOnFocus(true);

                playlistNameEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        //Do Nothing
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        //Do Nothing
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Save stays enabled only for non-blank text, so typing three spaces
                        // disables it. Before Lollipop the alpha changes as well, dimming the
                        // button to half opacity while it is disabled.
                        if(!StringUtils.isBlank(s.toString())) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(1);
                            }
                        } else {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(.5f);
                            }
                        }

                    }
                });

                playlistNameEdit.requestFocus();
                try {
                    //replace the cursor drawable
                    Field cursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                    cursorDrawableRes.setAccessible(true);
                    cursorDrawableRes.set(playlistNameEdit, 0);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }

                builder.setView(playlistNameEdit);
                builder.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Renames only when the text is non-empty and differs from playlistName,
                        // so leaving the shown name untouched does nothing. playlistName is
                        // cleared before the task starts, and Cancel clears it too.
                        if (playlistNameEdit.getText().toString().length() > 0 && !(playlistNameEdit.getText().toString().equals(playlistName))) {
                            playlistName = "";
                            new RenamePlaylistTask(playlistNameEdit.getText().toString(), playlist).execute();
                        }
                    }
                });

                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        playlistName = "";
                    }
                });
                break;
            case 1:
                builder.setTitle(this.title);
                builder.setMessage(getResources().getString(R.string.Playlist_Delete_Message));
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Deletes by the id taken from the arguments, not by the playlist object.
                        new DeletePlaylistTask(playlistId).execute();
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // do nothing
                    }
                });
                break;
        }

        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);

        // Only a showing rename dialog has the edit field. Its text is saved under "playlist_name"
        // only when it is not blank after trimming.
        if (dialog != null && dialog.isShowing()) {
            EditText newPlaylistEdit = (EditText) dialog.findViewById(R.id.edittext);
            if (newPlaylistEdit != null) {
                String playlistNameInput = newPlaylistEdit.getText().toString();
                if (playlistNameInput.trim().length() > 0) {
                    savedInstance.putString("playlist_name", playlistNameInput);
                }
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Takes the saved input, or an empty string when nothing was saved, and replaces the name
        // read in onCreate; the Save handler compares against whatever value is here.
        playlistName = savedInstanceState != null ? savedInstanceState.getString("playlist_name") : null;
        if (playlistName == null) {
            playlistName = "";
        }
    }

    /**
     * Common base so that both tasks run at the same PriorityAsyncTask priority.
     */
    private abstract class PlaylistTask extends PriorityAsyncTask<Void, Void, QobuzErrorCode> {

        @Override
        protected int getPriority() {
            return 4;
        }
    }

    private class RenamePlaylistTask extends PlaylistTask {
        private final String newName;
        private final Playlist playlist;
        private Playlist renamedPlaylist;
        public RenamePlaylistTask(String newName, Playlist playlist) {
            this.playlist = playlist;
            this.newName = newName;
        }

        @Override
        protected QobuzErrorCode doInBackground(Void... params) {
            return renamePlaylist();
        }

        protected QobuzErrorCode renamePlaylist() {
            QobuzErrorCode qobuzErrorCode = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;
            try {
                // The new name is HTML4-escaped before sending, so "Rock & Roll" is sent as "Rock
                // &amp; Roll". Description and the public and collaborative flags are passed back
                // unchanged. On a QobuzException, renamedPlaylist stays null and the exception's
                // error enum is returned.
                renamedPlaylist = qobuzManager.updatePlaylist(String.valueOf(playlist.getPlaylistId()), StringEscapeUtils.escapeHtml4(newName), playlist.getDescription(), playlist.isPublic(), playlist.isCollaborative(), null);
            } catch (QobuzException e) {
                qobuzErrorCode = e.getErrorEnum();
            }
            return qobuzErrorCode;
        }

        @Override
        protected void onPostExecute(QobuzErrorCode qobuzErrorCode) {
            // This runs on the UI thread, and the activity may be gone by now. So the context
            // comes from the weak reference, and only the toast depends on it.
            Context context = contextRef.get();
            // only continue if we got a success and a renamed playlist
            if (qobuzErrorCode == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS && renamedPlaylist != null) {
                parentFragment.notifyFragmentChanged("PlaylistsFragment");
                if (getBroadcastManager() != null) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.qobuz.rename_playlist_success");
                    // The broadcast carries the playlist returned by the server, so listeners take
                    // the new name from it.
                    intent.putExtra("com.solrovia.playfi.qobuz.extra.playlist", renamedPlaylist);
                    getBroadcastManager().sendBroadcast(intent);
                }
                if (context != null) {
                    Toast.makeText(context, renamedMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private class DeletePlaylistTask extends PlaylistTask {
        private final String playlistId;
        private boolean deleted;

        public DeletePlaylistTask(String playlistId) {
            this.playlistId = playlistId;
        }

        @Override
        protected QobuzErrorCode doInBackground(Void... params) {
            return deletePlaylist();
        }

        protected QobuzErrorCode deletePlaylist() {
            QobuzErrorCode qobuzErrorCode = QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS;
            try {
                // deleted keeps the API's boolean result. If an exception is thrown, it stays
                // false and the error enum is returned instead.
                this.deleted = qobuzManager.deletePlaylist(playlistId);
            } catch (QobuzException e) {
                e.printStackTrace();
                qobuzErrorCode = e.getErrorEnum();
            }
            return qobuzErrorCode;
        }

        @Override
        protected void onPostExecute(QobuzErrorCode qobuzErrorCode) {
            // only continue if success and deleted == true
            if (qobuzErrorCode == QobuzErrorCode.PLAYFI_QOBUZ_SUCCESS && deleted) {
                parentFragment.notifyFragmentChanged("PlaylistsFragment");
                if (getBroadcastManager() != null) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.qobuz.delete_playlist_success");
                    // The broadcast carries only the id; UserPlaylistsFragment reacts to this
                    // action by dropping its cache and reloading.
                    intent.putExtra("com.solrovia.playfi.qobuz.extra.playlist_id", playlistId);
                    getBroadcastManager().sendBroadcast(intent);
                }
            }
        }
    }
}
