package com.solrovia.playfi.rhapsody.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrovia.playfi.rhapsody.ui.listener.OnLoadListener;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrack;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyTrackResultSet;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.commons.lang3.ArrayUtils;

/**
 * This class is responsible for abstracting all of the common actions
 * that RhapsodyTracks can take, such as getting added to the queue and
 * adding / removing albums from the library.
 *
 */
public class RhapsodyTrackActions {
	// reference to the context
	private final WeakReference<Context> contextRef;

	private final RhapsodyService api;
	/**
	 * Keys carry a prefix per operation, so a lookup, a queue update and a library update for the
	 * same id never overwrite each other.
	 */
	private final Map<String, RhapsodyAsyncTask> pendingUpdates;

	private final String addToLibraryLabel;
	private final String removeFromLibraryLabel;
	private final String addedToQueueMessage;
	private final String addedToLibraryMessage;
	private final String removedFromLibraryMessage;

	private final ContentController fragmentNavigator;

	public RhapsodyTrackActions(Context c) {
		this.api = RhapsodyService.getInstance();
		this.pendingUpdates = new LinkedHashMap<String, RhapsodyAsyncTask>();
		// The context is held weakly, so pending tasks do not keep it alive. Toasts are skipped
		// once it is gone.
		this.contextRef = new WeakReference<Context>(c);

		Resources r = c.getResources();
		// Menu titles are compared against these labels in toggleLibraryMembership, so they must
		// match the menu strings.
		this.addToLibraryLabel = r.getString(R.string.Rhapsody_Add_To_My_Library);
		this.removeFromLibraryLabel = r.getString(R.string.Rhapsody_Remove_From_My_Library);
		this.addedToQueueMessage = r.getString(R.string.Rhapsody_String_Added_To_Queue);
		this.addedToLibraryMessage = r.getString(R.string.Rhapsody_String_Added_To_Library);
		this.removedFromLibraryMessage = r.getString(R.string.Rhapsody_String_Removed_From_Library);

		this.fragmentNavigator = RhapsodyManager.getInstance().getSessionManager();
	}

	/**
	 * Cancels an update to a Library lookup for an Album indicated by albumId. Only cancels the
	 * lookup if a pending lookup is in progress.
	 *
	 * @param albumId - String containing the id of the Album to cancel a lookup for
	 */
	public void cancelLibraryUpdate(String albumId) {
		// Checking the key first means an entry mapped to null is still removed.
		if (pendingUpdates.containsKey(libraryKey(albumId))) {
			RhapsodyAsyncTask task = pendingUpdates.get(libraryKey(albumId));
			if (task != null) {
				task.cancel(true);
			}
			pendingUpdates.remove(libraryKey(albumId));
		}
	}

	/**
	 * Creates a common String key to be used in tracking Library updates in pending
	 * updates.
	 *
	 * @param albumId - String Album id
	 *
	 * @return - String key for the pending update
	 */
	private String libraryKey(String albumId) {
		return "rhapsodyLibraryLookup-" + albumId;
	}

	/**
	 * Cancels every pending task and forgets them.
	 */
    public void cancelAllUpdates() {
        // Every task is cancelled before the map is cleared. A later onPostExecute removal then
        // finds nothing to remove.
        for (RhapsodyAsyncTask task : pendingUpdates.values()) {
            task.cancel(true);
        }
        pendingUpdates.clear();
    }

	/**
	 * Adds the Tracks indicated by Album with the given albumId to the Queue.
	 *
	 * @param albumId - String containing the id of the Album who's track are being queued
	 * @param albumName - String containing the name of the Album being queued
	 */
	public void addToQueue(String albumId, String albumName) {
		RhapsodyAsyncTask task = new AddToQueueTask(albumId, albumName);
		// A second call for the same album replaces the entry. The earlier task keeps running but
		// can no longer be cancelled through this map.
		pendingUpdates.put(queueKey(albumId), task);
		task.execute();
	}

	/**
	 * Creates a common String key to be used in tracking Queue updates in pending
	 * updates.
	 *
	 * @param trackId - String Track id
	 *
	 * @return - String key for the pending update
	 */
	private String queueKey(String trackId) {
		return "rhapsodyQueueUpdate-" + trackId;
	}

	/**
	 * Broadcasts a request to add the Track indicated by the given trackId to a playlist.
	 *
	 * @param trackId - String containing the id of the Track that is being sent to a playlist
	 * @param trackName - String containing the name of the Track that is being sent to a playlist
	 * @param broadcastManager - LocalBroadcastManager to be used in broadcasting the request
	 */
	public void sendAddToPlaylistBroadcast(String trackId, String trackName, LocalBroadcastManager broadcastManager) {
		Intent intent = new Intent();
		intent.putExtra("com.solrovia.playfi.rhapsody.extra.track_id", trackId);
		intent.putExtra("com.solrovia.playfi.rhapsody.extra.track_name", trackName);
		// This flag is always sent as true from this method.
		intent.putExtra("com.solrovia.playfi.rhapsody.extra.is_album", true);
		intent.setAction("com.solrovia.playfi.rhapsody.my_music_add_to_playlist_dialogfragment");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Adds the Album indicated by the given albumId to the user's library if it is not already in it, or
	 * removes the Album indicated by the given albumId from the user's library if it is in it.
	 *
	 * @param albumId - String containing the id of the Album that is being added to or removed from the library
	 * @param albumName - String containing the name of the Album being added to or removed from the library
	 * @param item - visible menu item containing information on whether the Album indicated by albumId should be added or removed
	 * @param onLoadListener - notified after the Album has been removed from the library
	 * @param parentAlbumId - String id passed along when the albums list is refreshed after an add
	 */
	public void toggleLibraryMembership(String albumId, String albumName, MenuItem item, OnLoadListener onLoadListener, String parentAlbumId) {
		boolean add;
		// The title must be non-null. It is compared case-insensitively, and a title matching
		// neither label returns without doing anything.
		String title = item.getTitle().toString();

		if (title.equalsIgnoreCase(addToLibraryLabel)) {
			add = true;
		} else if (title.equalsIgnoreCase(removeFromLibraryLabel)) {
			add = false;
		} else {
			return;
		}

		RhapsodyAsyncTask task = new LibraryUpdateTask(albumId, add, albumName, onLoadListener);
		// A repeated toggle on the same album replaces the pending entry for that album.
		pendingUpdates.put(libraryUpdateKey(albumId), task);
		task.execute();

		// Refreshes are requested right after the task starts, not after it finishes. An add
		// refreshes the albums lists for parentAlbumId and for null, plus artists and tracks. A
		// removal refreshes only artists.
		if (add) {
			fragmentNavigator.refreshFragment("MyMusicAlbumsFragment", parentAlbumId);
			fragmentNavigator.refreshFragment("MyMusicAlbumsFragment", null);
			fragmentNavigator.refreshFragment("MyMusicArtistsFragment", null);
			fragmentNavigator.refreshFragment("MyMusicTracksFragment", null);
        } else {
			fragmentNavigator.refreshFragment("MyMusicArtistsFragment", null);
        }
	}

	/**
	 * Creates a common String key to be used in tracking Library updates in pending
	 * updates.
	 *
	 * @param albumId - String Album id
	 *
	 * @return - String key for the pending update
	 */
	private String libraryUpdateKey(String albumId) {
		return "rhapsodyLibraryUpdate-" + albumId;
	}


	/** Base class of the RhapsodyService based AsyncTasks of this class. **/
	private abstract class RhapsodyAsyncTask extends DefaultPriorityAsyncTask<Void, Void, RhapsodyErrorCode> {
	}

	/** Task that is responsible for finishing the process of adding a Track to the queue. **/
	private class AddToQueueTask extends RhapsodyAsyncTask {
		private final String id;
		private final String name;
		private RhapsodyTrackResultSet accumulatedResult;
		private final int pageSize = 20;

		public AddToQueueTask(String id, String name) {
			super();
			this.id = id;
			this.name = name;
		}

		@Override
		protected RhapsodyErrorCode doInBackground(Void... voids) {
			RhapsodyErrorCode error = RhapsodyErrorCode.SUCCESS;
			try {
				// Pages of pageSize tracks are fetched until a shorter page arrives.
				int offset = 0;
				RhapsodyTrackResultSet result;
				do {
					result = api.searchTracksByAlbum(id, offset, pageSize);
					// A fresh task has no accumulated result, so the first page is kept as is. Only
					// later pages are merged after it.
					if (accumulatedResult != null) {
						RhapsodyTrackResultSet temp = new RhapsodyTrackResultSet();
						RhapsodyTrack[] mergedArray = (RhapsodyTrack[]) ArrayUtils.addAll(accumulatedResult.getTracks(), result.getTracks());
						temp.setTracks(mergedArray);
						accumulatedResult = temp;
					} else {
						accumulatedResult = result;
					}
					offset += pageSize;
				} while (result != null && result.getTracks() != null && result.getTracks().length == pageSize);
			} catch (RhapsodyException e) {
				error = e.getErrorEnum();
			}
			return error;
		}

		@Override
		protected void onPostExecute(RhapsodyErrorCode rhapsodyErrorCode) {
			// The entry is removed before the result is checked, so failed tasks do not linger in
			// pendingUpdates.
			if (pendingUpdates.get(queueKey(id)) == this) {
				pendingUpdates.remove(queueKey(id));
			}

			if (rhapsodyErrorCode == RhapsodyErrorCode.SUCCESS && accumulatedResult != null) {
				RhapsodyTrack[] tracks = accumulatedResult.getTracks();
				if (tracks != null) {
					// The service receives a new mutable list built from the fetched array.
					api.setQueue(new ArrayList<RhapsodyTrack>(Arrays.asList(tracks)), true);

					Context c = contextRef.get();
					if (c != null) {
						// The stored message is a format string that takes the album name as its
						// argument.
						String addedMessage = String.format(addedToQueueMessage, name);
						Toast.makeText(c, addedMessage, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/** Task that is responsible for adding and removing Albums from the library **/
	private class LibraryUpdateTask extends RhapsodyAsyncTask {
		private final String albumId;
		private final boolean addToLibrary;
		private final String name;
		private boolean succeeded;
		/**
		 * The listener is held weakly, so a finished screen is not kept alive by this task.
		 */
		private final WeakReference<OnLoadListener> listenerRef;

		public LibraryUpdateTask(String albumId, boolean addToLibrary, String name, OnLoadListener onLoadListener) {
			super();
			listenerRef = new WeakReference<OnLoadListener>(onLoadListener);
			this.albumId = albumId;
			this.addToLibrary = addToLibrary;
			this.name = name;
		}

		@Override
		protected RhapsodyErrorCode doInBackground(Void... voids) {
			RhapsodyErrorCode error = RhapsodyErrorCode.SUCCESS;

			try {
				if (addToLibrary) {
					succeeded = api.addFavoriteAlbum(albumId);
                }
				else {
					succeeded = api.removeFavoriteAlbum(albumId);
                }
			} catch (RhapsodyException e) {
				error = e.getErrorEnum();
			}

			return error;
		}

		@Override
		protected void onPostExecute(RhapsodyErrorCode rhapsodyErrorCode) {
			// As with the queue task, the entry is removed whatever the outcome.
			if (pendingUpdates.get(libraryUpdateKey(albumId)) == this) {
				pendingUpdates.remove(libraryUpdateKey(albumId));
			}

			if (rhapsodyErrorCode == RhapsodyErrorCode.SUCCESS) {
				Context c = contextRef.get();
				OnLoadListener listener = listenerRef.get();
				// A toast appears only when the service call returned true and the context still
				// exists.
				if (addToLibrary) {
					if (c != null && succeeded) {
						String addedMessage = String.format(addedToLibraryMessage, name);
						Toast.makeText(c, addedMessage, Toast.LENGTH_SHORT).show();
					}
				} else {
					if (c != null && succeeded) {
						String removedMessage = String.format(removedFromLibraryMessage, name);
						Toast.makeText(c, removedMessage, Toast.LENGTH_SHORT).show();
					}

					// The listener is notified only after a removal, and even when the call
					// returned false.
					if (listener != null) {
						listener.onLoad();
					}
				}
			}
		}
	}
}
