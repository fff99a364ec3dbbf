/*
 * Turns track, album, artist and playlist actions into work for the rest of the app. Navigation
 * and dialog requests go out as local broadcast intents. Library, favorite and queue-removal
 * changes run as background tasks against the shared RhapsodyService. Each task is kept in
 * pendingTasks under a key made of an action prefix plus the track ID, so it can be cancelled
 * later. When a task finishes it removes its own entry, shows a toast if the context is still
 * alive, and calls back the listener it was given.
 */
package com.solrovia.playfi.rhapsody.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrovia.playfi.rhapsody.ui.listener.OnItemActionListener;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrack;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Built once with a Context. Its public methods are called from UI code, and the results come back
 * through toasts and OnItemActionListener callbacks.
 */
public class RhapsodyActionManager {
	/**
	 * Held weakly so that pending tasks do not keep the context alive. Every toast path checks it
	 * for null and skips the toast if the context has been collected.
	 */
	private final WeakReference<Context> contextRef;
	/**
	 * Maps a prefixed key such as "rhapsodyLibraryUpdate-t1" to the latest task for that action
	 * and track. A second put under the same key replaces the older task without cancelling it.
	 * Insertion order sets the order in which cancelAll cancels tasks.
	 */
	private final Map<String, BaseRhapsodyTask> pendingTasks = new LinkedHashMap<String, BaseRhapsodyTask>();
    /**
     * Session manager used to invalidate cached screens by fragment name and optional ID after an
     * add to the library or favorites.
     */
    private final ContentController navigator;

	/**
	 * Menu titles are compared with the first four labels to choose add or remove. The message
	 * strings are used as format patterns, with the track name as their only argument.
	 */
	private final String addFavoriteLabel;
	private final String removeFavoriteLabel;
	private final String addLibraryLabel;
	private final String removeLibraryLabel;
	private final String queueAddedMessage;
	private final String queueRemovedMessage;
	private final String libraryAddedMessage;
	private final String libraryRemovedMessage;
	private final String favoriteAddedMessage;
	private final String favoriteRemovedMessage;

	private final RhapsodyService rhapsodyService = RhapsodyService.getInstance();

	/**
	 * All resource strings are read here, once, through the context passed in.
	 */
	public RhapsodyActionManager(Context context) {
		contextRef = new WeakReference<Context>(context);

		Resources resources = context.getResources();

		addFavoriteLabel = resources.getString(R.string.Rhapsody_Add_To_Favorite_Tracks);
		removeFavoriteLabel = resources.getString(R.string.Rhapsody_Remove_From_Favorite_Tracks);
		addLibraryLabel = resources.getString(R.string.Rhapsody_Add_To_My_Library);
		removeLibraryLabel = resources.getString(R.string.Rhapsody_Remove_From_My_Library);
		queueAddedMessage = resources.getString(R.string.Rhapsody_String_Added_To_Queue);
		queueRemovedMessage = resources.getString(R.string.Rhapsody_String_Removed_From_Queue);
		libraryAddedMessage = resources.getString(R.string.Rhapsody_String_Added_To_Library);
		libraryRemovedMessage = resources.getString(R.string.Rhapsody_String_Removed_From_Library);
		favoriteAddedMessage = resources.getString(R.string.Rhapsody_String_Added_To_Favorite_Tracks);
		favoriteRemovedMessage = resources.getString(R.string.Rhapsody_String_Removed_From_Favorite_Tracks);

		// Taken from the RhapsodyManager singleton at construction, so later changes to the
		// session manager are not seen.
		navigator = RhapsodyManager.getInstance().getSessionManager();
	}

	/**
	 * Sends only a track ID, a track name and an action string. Whichever receiver is registered
	 * for that action on this LocalBroadcastManager opens the dialog.
	 */
	public void showAddToPlaylistDialog(String trackId, String trackName, LocalBroadcastManager localBroadcastManager) {
		Intent intent = new Intent();
		intent.putExtra("com.solrovia.playfi.rhapsody.extra.track_id", trackId);
		intent.putExtra("com.solrovia.playfi.rhapsody.extra.track_name", trackName);
		intent.setAction("com.solrovia.playfi.rhapsody.my_music_add_to_playlist_dialogfragment");
		localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * Shows the playlist task dialog fragment.
     *
     * @param playlistId     playlist ID.
     * @param playlistName   playlist name.
     * @param trackId        track ID.
     * @param trackName      track name.
     * @param trackPosition  track position.
     * @param localBroadcastManager localBroadcastManager
     * @param isLastTrackInPlaylist - Whether the playlist holds only this track
     */
    public void showPlaylistTaskDialog(String playlistId,
                                       String playlistName,
                                       String trackId,
                                       String trackName,
                                       int trackPosition,
                                       LocalBroadcastManager localBroadcastManager,
                                       boolean isLastTrackInPlaylist) {
        // The playlist task type and the playlist flags are set here and read by the receiver
        // registered for this action.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.rhapsody.my_music_playlist_task_dialogfragment");
        intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_task_type", 2);
        intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_id", playlistId);
        intent.putExtra("com.solrovia.playfi.rhapsody.extra.track_name", trackName);
        intent.putExtra("com.solrovia.playfi.rhapsody.extra.track_id", trackId);
        intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_track_position", trackPosition);
        intent.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_name", playlistName);
        intent.putExtra("com.solrovia.playfi.rhapsody.extra.is_playlist_contents", true);

        // The size-one extra is added only when true, so a receiver reading it sees it as missing,
        // not as false, for longer playlists.
        if(isLastTrackInPlaylist) {
            intent.putExtra("com.solrovia.playfi.rhapsody.extra.is_playlist_size_one", true);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancels and drops only the tasks under the three lookup prefixes for this track. Tasks
     * stored under the library, favorite and queue update keys are not touched. A null value
     * stored under a present key is still removed.
     */
    public void cancelLookups(String trackId) {
		if (pendingTasks.containsKey(favoriteLookupKey(trackId))) {
			BaseRhapsodyTask task = pendingTasks.get(favoriteLookupKey(trackId));
			if (task != null) {
				task.cancel(true);
			}
			pendingTasks.remove(favoriteLookupKey(trackId));
		}

		if (pendingTasks.containsKey(libraryLookupKey(trackId))) {
			BaseRhapsodyTask task = pendingTasks.get(libraryLookupKey(trackId));
			if (task != null) {
				task.cancel(true);
			}
			pendingTasks.remove(libraryLookupKey(trackId));
		}

		if (pendingTasks.containsKey(trackLookupKey(trackId))) {
			BaseRhapsodyTask task = pendingTasks.get(trackLookupKey(trackId));
			if (task != null) {
				task.cancel(true);
			}
			pendingTasks.remove(trackLookupKey(trackId));
		}
	}

	/**
	 * All six key builders just join a fixed prefix and the track ID, so each action for a track
	 * has its own slot in pendingTasks. A null trackId becomes the literal text "null".
	 */
	private String favoriteLookupKey(String trackId) {
		return "rhapsodyFavoriteLookup-" + trackId;
	}

	private String libraryLookupKey(String trackId) {
		return "rhapsodyLibraryLookup-" + trackId;
	}

	private String trackLookupKey(String trackId) {
		return "rhapsodyTrackLookup-" + trackId;
	}

	/**
	 * Calls cancel(true) on every stored task, in insertion order, then empties the map, so no
	 * entry is left for a finishing task to remove.
	 */
	public void cancelAll() {
		for (BaseRhapsodyTask task : pendingTasks.values()) {
			task.cancel(true);
		}
		pendingTasks.clear();
	}

	/**
	 * Runs enqueue on the calling thread, not in a background task. The toast is shown only if the
	 * context is still reachable.
	 */
	public void addTrackToQueue(RhapsodyTrack track, String trackName) {
		rhapsodyService.enqueue(track);

		Context context = contextRef.get();
		if (context != null) {
			Toast.makeText(context, String.format(queueAddedMessage, trackName), Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Does nothing when the album ID, album name or artist name is null or empty, so a caller with
     * partial data gets no navigation and no error.
     */
    public void showAlbumContents(String albumId, String albumName, String artistName, LocalBroadcastManager localBroadcastManager, boolean showNowPlayingFooter) {
        if(!TextUtils.isEmpty(albumId) && !TextUtils.isEmpty(albumName) && !TextUtils.isEmpty(artistName)) {
            Intent intent = new Intent();
            intent.putExtra("com.solrovia.playfi.rhapsody.extra.album_id", albumId);
            intent.putExtra("com.solrovia.playfi.rhapsody.extra.album_name", albumName);
            intent.putExtra("com.solrovia.playfi.rhapsody.extra.artist_name", artistName);
            intent.putExtra("com.solrovia.playfi.rhapsody.extra.search_disabled", true);
            intent.putExtra("com.solrovia.playfi.rhapsody.extra.force_show_now_playing_footer", showNowPlayingFooter);
            intent.setAction("com.solrovia.playfi.rhapsody.album_contents_fragment");
            localBroadcastManager.sendBroadcast(intent);
        }
    }

	/**
	 * Same guard as showAlbumContents: both the artist ID and the artist name must be non-empty
	 * before the broadcast is sent.
	 */
	public void showArtistContents(String artistId, String artistName, LocalBroadcastManager localBroadcastManager, boolean showNowPlayingFooter) {
		if (!TextUtils.isEmpty(artistId) && !TextUtils.isEmpty(artistName)) {
			Intent intent = new Intent();
			intent.putExtra("com.solrovia.playfi.rhapsody.extra.artist_id", artistId);
			intent.putExtra("com.solrovia.playfi.rhapsody.extra.artist_name", artistName);
			intent.putExtra("com.solrovia.playfi.rhapsody.extra.search_disabled", true);
			intent.putExtra("com.solrovia.playfi.rhapsody.extra.force_show_now_playing_footer", showNowPlayingFooter);
			intent.setAction("com.solrovia.playfi.rhapsody.artist_contents_fragment");
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The action is chosen by the menu item's title, not its ID. For example, a title equal to
	 * addLibraryLabel in any letter case gives add = true. A title that matches neither label
	 * returns at once, with no task and no invalidation.
	 */
	public void onLibraryMenuItem(String trackId, String trackName, MenuItem item, OnItemActionListener fragment, String albumId, String artistId) {
		boolean add = false;
		String title = item.getTitle().toString();
		if (title.equalsIgnoreCase(addLibraryLabel)) {
			add = true;
		} else if (title.equalsIgnoreCase(removeLibraryLabel)) {
			add = false;
		} else {
			return;
		}
		LibraryTask task = new LibraryTask(trackId, add, trackName, fragment);
		// Stored before execute so that a later cancelAll can reach it. If a library update for
		// the same track is still running, it is replaced here but keeps running.
		pendingTasks.put(libraryUpdateKey(trackId), task);
		task.execute();

		// Screen invalidation happens right away on the calling thread, before the background add
		// completes and whatever its outcome. Removal invalidates nothing here.
		if (add) {
			navigator.invalidate("MyMusicTracksFragment", null);
			navigator.invalidate("AlbumContentsFragment", albumId);
			navigator.invalidate("MyMusicAlbumsFragment", artistId);
			navigator.invalidate("MyMusicAlbumsFragment", null);
			navigator.invalidate("MyMusicArtistsFragment", null);
		}
	}

	private String libraryUpdateKey(String trackId) {
		return "rhapsodyLibraryUpdate-" + trackId;
	}

	/**
	 * The task built here removes the queue entry at position; it does not add anything. trackId
	 * is used only as the key and trackName only for the toast.
	 */
	public void enqueueTrack(String trackId, String trackName, int position, OnItemActionListener fragment) {
		QueueTask task = new QueueTask(trackId, position, trackName, fragment);
		pendingTasks.put(queueUpdateKey(trackId), task);
		task.execute();
	}

	private String queueUpdateKey(String trackId) {
		return "rhapsodyQueueUpdate-" + trackId;
	}

	/**
	 * Works like onLibraryMenuItem, but compares the title with the favorite labels and stores the
	 * task under the favorite update key.
	 */
	public void onFavoriteMenuItem(String trackId, String trackName, MenuItem item, OnItemActionListener fragment) {
		boolean add = false;
		String title = item.getTitle().toString();
		if (title.equalsIgnoreCase(addFavoriteLabel)) {
			add = true;
		} else if (title.equalsIgnoreCase(removeFavoriteLabel)) {
			add = false;
		} else {
			return;
		}
		FavoriteTask task = new FavoriteTask(trackId, add, trackName, fragment);
		pendingTasks.put(favoriteUpdateKey(trackId), task);
		task.execute();

		// On add, only the favorite tracks screen is invalidated, again before the task finishes.
		if (add) {
			navigator.invalidate("MyMusicFavoriteTrackSFragment", null);
		}
	}

	private String favoriteUpdateKey(String trackId) {
		return "rhapsodyFavoriteUpdate-" + trackId;
	}

	/**
	 * Common type for all stored tasks, so pendingTasks and cancelAll can handle them alike. Every
	 * subclass returns a RhapsodyErrorCode from its background work.
	 */
	private abstract class BaseRhapsodyTask extends DefaultPriorityAsyncTask<Void, Void, RhapsodyErrorCode> {
	}

	/**
	 * Removes the queue entry at the given position in the background, then shows a toast and asks
	 * the listener to reload.
	 */
	private class QueueTask extends BaseRhapsodyTask {
		private final WeakReference<OnItemActionListener> fragmentRef;
		private final String trackId;
		private final int position;
		private final String trackName;
		/**
		 * Written in doInBackground and read in onPostExecute. It is the service's report of
		 * whether the removal took effect.
		 */
		private boolean added;

		public QueueTask(String trackId, int position, String trackName, OnItemActionListener fragment) {
			fragmentRef = new WeakReference<OnItemActionListener>(fragment);
			this.trackId = trackId;
			this.position = position;
			this.trackName = trackName;
		}

		@Override
		protected RhapsodyErrorCode doInBackground(Void... params) {
			RhapsodyErrorCode response = RhapsodyErrorCode.SUCCESS;
			// There is no exception handling here, so the returned code is always SUCCESS and only
			// added decides what onPostExecute does.
			added = rhapsodyService.removeFromQueue(position);
			return response;
		}

		@Override
		protected void onPostExecute(RhapsodyErrorCode errorCode) {
			// Identity check: the entry is removed only if it is still this task. If two updates
			// ran for track t1, the first one to finish sees the second in the map and leaves it
			// in place.
			if (pendingTasks.get(queueUpdateKey(trackId)) == this) {
				pendingTasks.remove(queueUpdateKey(trackId));
			}
			// When added is false, no toast is shown and the listener is not called.
			if (errorCode == RhapsodyErrorCode.SUCCESS && added) {
				Context context = contextRef.get();
				OnItemActionListener fragment = fragmentRef.get();
				if (context != null) {
					if (added) {
						Toast.makeText(context, String.format(queueRemovedMessage, trackName), Toast.LENGTH_SHORT).show();
					}
				}
				if (fragment != null) {
					fragment.onRetry();
				}
			}
		}
	}

	/**
	 * Adds or removes a track in the user's library in the background. A RhapsodyException is
	 * turned into its error code.
	 */
	private class LibraryTask extends BaseRhapsodyTask {
		private final WeakReference<OnItemActionListener> fragmentRef;
		private final String trackId;
		private final boolean add;
		private final String trackName;
		/**
		 * Set by the service call. It stays false if the call throws, and it only controls whether
		 * a toast is shown.
		 */
		private boolean changed;

		public LibraryTask(String trackId, boolean add, String trackName, OnItemActionListener fragment) {
			fragmentRef = new WeakReference<OnItemActionListener>(fragment);
			this.trackId = trackId;
			this.add = add;
			this.trackName = trackName;
		}

		@Override
		protected RhapsodyErrorCode doInBackground(Void... params) {
			RhapsodyErrorCode response = RhapsodyErrorCode.SUCCESS;
			try {
				if (add) {
					changed = rhapsodyService.addTrackToLibrary(trackId);
				} else {
				    changed = rhapsodyService.removeTrackFromLibrary(trackId);
                }
			} catch (RhapsodyException e) {
				response = e.getErrorEnum();
			}

			return response;
		}

		@Override
		protected void onPostExecute(RhapsodyErrorCode errorCode) {
			// Same identity check as QueueTask, so a newer task stored under the same key stays
			// registered.
			if (pendingTasks.get(libraryUpdateKey(trackId)) == this) {
				pendingTasks.remove(libraryUpdateKey(trackId));
			}
			// Toasts need both a live context and changed == true. Only the remove path calls the
			// listener, and it calls onCancel even when nothing changed.
			if (errorCode == RhapsodyErrorCode.SUCCESS) {
				Context context = contextRef.get();
				OnItemActionListener fragment = fragmentRef.get();

				if (add) {
					if (context != null) {
						if (changed) {
							Toast.makeText(context, String.format(libraryAddedMessage, trackName), Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					if (context != null) {
						if (changed) {
							Toast.makeText(context, String.format(libraryRemovedMessage, trackName), Toast.LENGTH_SHORT).show();
						}
					}
					if (fragment != null) {
						fragment.onCancel();
					}
				}
			}
		}
	}

	/**
	 * Same flow as LibraryTask, but for favorite tracks. A successful remove ends with the
	 * listener's onDismiss.
	 */
	private class FavoriteTask extends BaseRhapsodyTask {
		private final WeakReference<OnItemActionListener> fragmentRef;
		private final String trackId;
		private final boolean add;
		private final String trackName;
		private boolean changed;

		public FavoriteTask(String trackId, boolean add, String trackName, OnItemActionListener fragment) {
			fragmentRef = new WeakReference<OnItemActionListener>(fragment);
			this.trackId = trackId;
			this.add = add;
			this.trackName = trackName;
		}

		/**
		 * A RhapsodyException from either call becomes the returned error code, and changed keeps
		 * its default of false.
		 */
		@Override
		protected RhapsodyErrorCode doInBackground(Void... params) {
			RhapsodyErrorCode response = RhapsodyErrorCode.SUCCESS;
			try {
				if (add) {
					changed = rhapsodyService.addFavoriteTrack(trackId);
				} else {
                    changed = rhapsodyService.removeFavoriteTrack(trackId);
                }
			} catch (RhapsodyException e) {
				response = e.getErrorEnum();
			}

			return response;
		}

		/**
		 * Removes its own pendingTasks entry only if it was not replaced. After that, nothing more
		 * happens unless the result is SUCCESS.
		 */
		@Override
		protected void onPostExecute(RhapsodyErrorCode errorCode) {
			if (pendingTasks.get(favoriteUpdateKey(trackId)) == this) {
				pendingTasks.remove(favoriteUpdateKey(trackId));
			}
			if (errorCode == RhapsodyErrorCode.SUCCESS) {
				Context context = contextRef.get();
				OnItemActionListener fragment = fragmentRef.get();

				if (add) {
					if (context != null) {
						if (changed) {
							Toast.makeText(context, String.format(favoriteAddedMessage, trackName), Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					if (context != null) {
						if (changed) {
							Toast.makeText(context, String.format(favoriteRemovedMessage, trackName), Toast.LENGTH_SHORT).show();
						}
					}
					// Runs on any successful remove, whether or not changed is true, as long as
					// the listener has not been collected.
					if (fragment != null) {
						fragment.onDismiss();
					}
				}
			}
		}
	}
}
