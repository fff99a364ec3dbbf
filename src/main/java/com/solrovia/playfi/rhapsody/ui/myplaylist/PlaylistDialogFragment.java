/*
 * Shows one dialog chosen by the task type argument and runs the matching Rhapsody service call in
 * the background. Type 0 edits and renames a playlist, type 1 deletes one and type 2 removes one
 * track; each positive button starts its own PlaylistTask. On success a task marks the session
 * manager's cached content stale and sends a local broadcast with the ids involved. Fields are
 * filled in lifecycle order: onAttach sets the service and content controller, onCreate reads the
 * arguments, and onActivityCreated sets the context reference and message format that
 * RemoveTrackTask reads when it finishes.
 */
package com.solrovia.playfi.rhapsody.ui.myplaylist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.rhapsody.ui.ArtUrlHelper;
import com.solrovia.playfi.rhapsody.ui.ContentController;
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ImageLoader;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;

/**
 * <p>
 * Dialog for renaming a playlist, deleting a playlist or removing a track from a playlist, depending on the task type
 * argument.
 * </p>
 */

public class PlaylistDialogFragment extends DialogFragment {
	private int taskType;
	private AlertDialog alertDialog;
	private String title;
	private String playlistName;
	private String playlistId;
	private ContentController contentController;
	private String trackName;
	private String trackId;
	private int trackPosition;
	private RhapsodyService rhapsodyApi;
	/**
	 * Held weakly; once the activity is cleared, get returns null and RemoveTrackTask skips its
	 * toast.
	 */
	private WeakReference<Context> contextRef;
	/**
	 * Filled by String.format with the track name, then the playlist name.
	 */
	private String removedMessage;
	/**
	 * Set from the caller's flag that the playlist held a single track; an absent extra gives
	 * false.
	 */
	private boolean isPlaylistSizeOne;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		rhapsodyApi = RhapsodyService.getInstance();
		contentController = RhapsodyManager.getInstance().getSessionManager();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments every field keeps its default, so taskType 0 opens the rename dialog.
		// A missing key likewise gives 0, false or null.
		if(getArguments() != null) {
			Bundle arguments = getArguments();
			taskType = arguments.getInt("com.solrovia.playfi.rhapsody.extra.playlist_task_type");
			title = arguments.getString("com.solrovia.playfi.rhapsody.extra.playlist_task_title");
			playlistName = arguments.getString("com.solrovia.playfi.rhapsody.extra.playlist_name");
			playlistId = arguments.getString("com.solrovia.playfi.rhapsody.extra.playlist_id");
			trackId = arguments.getString("com.solrovia.playfi.rhapsody.extra.track_id");
			trackName = arguments.getString("com.solrovia.playfi.rhapsody.extra.track_name");
			trackPosition = arguments.getInt("com.solrovia.playfi.rhapsody.extra.playlist_track_position");
			isPlaylistSizeOne = arguments.getBoolean("com.solrovia.playfi.rhapsody.extra.is_playlist_size_one");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		final EditText editText;
		// There is no default branch: an unknown type yields a dialog with no title, message or
		// buttons.
		switch (taskType) {
		case 0: // rename playlist
			alert.setTitle(title);
			editText = new EditText(getActivity());
			editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			editText.setFilters(ApplicationSingleton.getInstance().getNameInputFilters());
			// The fixed id lets onSaveInstanceState find this field inside the dialog.
			editText.setId(R.id.edittext);
			editText.setText(playlistName);
			editText.requestFocus();

			alert.setView(editText);

			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Renames only for non-empty text that differs from the current name: 'Road'
					// edited to 'Road Trip' runs the task, while 'Road' left unchanged or cleared
					// does nothing.
					if (editText.getText().toString().length() > 0
							&& !editText.getText().toString().equals(playlistName)) {

						// The task keeps its own copy of the new name, so clearing this field does
						// not change what is sent or broadcast.
						playlistName = "";
						PlaylistTask newRenameTask = new RenamePlaylistTask(editText.getText().toString(), playlistId);

						newRenameTask.execute();
					}
				}
			});
			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					playlistName = "";
				}
			});
			break;
		case 1: // delete playlist
			alert.setTitle(R.string.Rhapsody_DeleteAlertTitle);
			// The message is the resource text, a space, the playlist name and a question mark.
			alert.setMessage(getResources().getString(R.string.Rhapsody_DeleteAlertMessage) + " " + playlistName + "?");

			alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					new DeletePlaylistTask(playlistId).execute();
				}
			});

			alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			break;
		case 2: // remove track from playlist
			alert.setTitle(R.string.Remove_From_Playlist);
			// The track name fills the first format slot and the playlist name the second.
			alert.setMessage(String.format(getString(R.string.Remove_From_Playlist_Message), trackName, playlistName));
			alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The broadcast manager is taken now, while the dialog is attached, and handed
					// to the task.
					new RemoveTrackTask(playlistId, trackId, trackPosition, trackName, getBroadcastManager()).execute();
				}
			});
			alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
		}

		alertDialog = alert.create();

		return alertDialog;
	}

	/**
	 * Common base that fixes the task types to no input, no progress and an error-code result.
	 */
	private abstract class PlaylistTask extends DefaultPriorityAsyncTask<Void, Void, RhapsodyErrorCode> {
	}

	private class RenamePlaylistTask extends PlaylistTask {
		/**
		 * Set on the background thread and read in onPostExecute; stays false when the call
		 * throws.
		 */
		boolean success = false;
		private final String playlistName;
		private final String playlistId;
		/**
		 * Captured when the task is built on the button click, so onPostExecute does not need the
		 * activity.
		 */
		private final LocalBroadcastManager broadcastManager = getBroadcastManager();

		public RenamePlaylistTask(String newName, String id) {
			playlistId = id;
			playlistName = newName;
		}

		@Override
		protected RhapsodyErrorCode doInBackground(Void... object) {
			return renamePlaylist(object);
		}

		protected RhapsodyErrorCode renamePlaylist(Void... params) {
			RhapsodyErrorCode errorCode = RhapsodyErrorCode.SUCCESS;

			try {
				success = rhapsodyApi.renamePlaylist(playlistName, playlistId);
			} catch (RhapsodyException e) {
				errorCode = e.getErrorEnum();
			}

			return errorCode;
		}

		@Override
		protected void onPostExecute(RhapsodyErrorCode object) {
			// Both the error code and the service's boolean must show success; otherwise nothing
			// is invalidated or broadcast, and the user gets no message.
			if (object == RhapsodyErrorCode.SUCCESS && success == true) {
				// Marks the cached playlists list stale so the new name can appear there.
				contentController.invalidate("MyMusicPlaylistsFragment", null);
				if (broadcastManager != null) {
					Intent intent = new Intent();
					intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_name", playlistName);
					intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_id", playlistId);
					intent.setAction("com.solrovia.playfi.rhapsody.rename_playlist_success");
					broadcastManager.sendBroadcast(intent);
				}
			}
		}

	}

	private class DeletePlaylistTask extends PlaylistTask {
		boolean success = false;
		private final String playlistId;
		private final LocalBroadcastManager broadcastManager = getBroadcastManager();

		public DeletePlaylistTask(String id) {
			playlistId = id;
		}

		@Override
		protected RhapsodyErrorCode doInBackground(Void... object) {
			return deletePlaylist(object);
		}

		protected RhapsodyErrorCode deletePlaylist(Void... params) {
			RhapsodyErrorCode errorCode = RhapsodyErrorCode.SUCCESS;

			try {
				success = rhapsodyApi.deletePlaylist(playlistId);
			} catch (RhapsodyException e) {
				errorCode = e.getErrorEnum();
			}

			return errorCode;
		}

		@Override
		protected void onPostExecute(RhapsodyErrorCode object) {
			// Same two-part success check as renaming; the broadcast carries only the deleted
			// playlist's id.
			if (object == RhapsodyErrorCode.SUCCESS && success == true) {
				contentController.invalidate("MyMusicPlaylistsFragment", null);
				if (broadcastManager != null) {
					Intent intent = new Intent();
					intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_id", playlistId);
					intent.setAction("com.solrovia.playfi.rhapsody.delete_playlist_success");
					broadcastManager.sendBroadcast(intent);
				}
			}
		}
	}

	private class RemoveTrackTask extends PlaylistTask {
		private final String playlistId;
		private final String trackId;
		private final int trackPosition;
		private final String trackName;
		private final LocalBroadcastManager broadcastManager;
		private boolean success;

		RemoveTrackTask(String playlistId, String trackId, int trackPosition, String trackName,
				LocalBroadcastManager broadcastManager) {
			this.playlistId = playlistId;
			this.trackId = trackId;
			this.trackPosition = trackPosition;
			this.trackName = trackName;
			this.broadcastManager = broadcastManager;
		}

		@Override
		protected RhapsodyErrorCode doInBackground(Void... object) {
			return removeTrack(object);
		}

		protected RhapsodyErrorCode removeTrack(Void... params) {
			RhapsodyErrorCode errorCode = RhapsodyErrorCode.SUCCESS;

			try {
				// The position is the row index the caller passed in the arguments.
				success = rhapsodyApi.removeTrackFromPlaylist(trackPosition, trackId, playlistId);
			} catch (RhapsodyException e) {
				errorCode = e.getErrorEnum();
			}

			return errorCode;
		}

		@Override
		protected void onPostExecute(RhapsodyErrorCode rhapsodyErrorCode) {
			if (rhapsodyErrorCode == RhapsodyErrorCode.SUCCESS && success == true) {
				// The playlist's cached track list is always marked stale, and the playlists list
				// only when this was the last track.
				contentController.invalidate("PlaylistContentsFragment", playlistId);
				if (isPlaylistSizeOne)
					contentController.invalidate("MyMusicPlaylistsFragment", null);
				// Evicts the medium playlist artwork from the image cache so the cached bitmap is
				// not shown again.
				ImageLoader.getInstance().evictBitmap(
						ArtUrlHelper.getArtUrl(playlistId, ArtUrlHelper.ImageType.TYPE_PLAYLIST,
								ArtUrlHelper.ImageSize.SIZE_MEDIUM));
				Context context = contextRef.get();
				if (context != null) {
					if(success) {
						Toast.makeText(context, String.format(removedMessage, trackName, playlistName), Toast.LENGTH_SHORT)
								 .show();
					}
				}
				// Receivers get the track id, position, playlist id and last-track flag to update
				// their own lists.
				Intent intent = new Intent();
				intent.putExtra("com.solrovia.playfi.rhapsody.extra.track_id", trackId);
				intent.putExtra("com.solrovia.playfi.rhapsody.extra.is_playlist_size_one", isPlaylistSizeOne);
				intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_id", playlistId);
				intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_track_position", trackPosition);
				intent.setAction("com.solrovia.playfi.rhapsody.delete_playlist_track_success");
				broadcastManager.sendBroadcast(intent);
			}
		}
	}

	private LocalBroadcastManager getBroadcastManager() {
		// Bound to the current activity, so it is called only while attached, as in the button
		// handlers and task constructors.
		return LocalBroadcastManager.getInstance(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a showing rename dialog has the edit field, and blank text is not saved.
		if (alertDialog != null && alertDialog.isShowing()) {
			EditText editText = (EditText) alertDialog.findViewById(R.id.edittext);
			if (editText != null) {
				String text = editText.getText().toString();

				if (text.trim().length() > 0) {
					outState.putString("playlist_name", text);
				}
			}
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// After this, playlistName is never null; an empty string stands in when no name was
		// given. Edited text is restored by the dialog's own view state.
		if (playlistName == null) {
			playlistName = "";
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set once the activity exists; RemoveTrackTask reads this reference and removedMessage
		// when it finishes.
		contextRef = new WeakReference<Context>(getActivity());
		removedMessage = getResources().getString(R.string.Rhapsody_String_Removed_From_Playlist);
	}
}
