/*
 * Lists the Tidal play queue as tracks, taking the whole queue from TidalService on each fetch.
 * createContentView registers a receiver that, on a track-removed or tracks-downloaded broadcast,
 * drops the cached results and reloads the list; onDestroyView unregisters it. onResume broadcasts
 * a pop request when there is no current track or the active zone's media is not Tidal. The
 * fragment is its own selection listener, and clearing the selection sends the track-removed
 * broadcast that its own receiver turns into a reload.
 */
package com.solrovia.playfi.tidal.ui.nowplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.sdk.tidal.TrackResultSet;
import com.solrovia.playfi.tidal.ui.listeners.SelectionListener;
import com.solrovia.playfi.tidal.ui.search.SearchTracksBaseFragment;
import com.solrovia.playfi.tidal.ui.widgets.AbsTracksFragment;
import com.polk.playfi.R;

public class NowPlayingQueueFragment2 extends SearchTracksBaseFragment implements SelectionListener
{
	/**
	 * Registered in createContentView and unregistered in onDestroyView, so the two calls must
	 * stay paired across the view lifecycle.
	 */
	private BroadcastReceiver queueReceiver;
	
	@Override
    protected String getLogTag()
    {
        return "TidalNowPlayingQueueFragment";
    }
	
	@Override
    protected int getContentThemeResId()
    {
    	return R.style.Theme_Tidal;
    }
	
	@Override
	protected View createContentView(Context context, ViewGroup rootView, Bundle savedInstanceState)
	{
		View view = super.createContentView(context, rootView, savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solrovia.playfi.tidal.now_playing_queue_queue_track_removed");
		filter.addAction("com.solrovia.playfi.sdk.tidal.now_playing_queue_queue_tracks_downloaded");
		queueReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				// Both actions mean the queue contents changed; trackResults is set to null before
				// reloadListView so the reload does not start from the old result set.
				if(action.equals("com.solrovia.playfi.tidal.now_playing_queue_queue_track_removed") ||
					action.equals("com.solrovia.playfi.sdk.tidal.now_playing_queue_queue_tracks_downloaded"))
				{
					trackResults = null;
					reloadListView();
				}
			}
		};
		getBroadcastManager().registerReceiver(queueReceiver, filter);
		return view;
	}

	@Override
	public TrackResultSet fetchTracks(TidalService tidalService, int offset, int limit, Object args) 
	{
		// Offset, limit and args are ignored, so every call returns the whole queue from the
		// service.
		return tidalService.getQueue();
	}
	
	@Override
	protected int getItemMenuResId()
	{
		return R.menu.tidal_queue_track_list_item_menu;
	}
	
	@Override
	protected String shouldShowActionBar()
	{
		return "com.solrovia.playfi.tidal.now_playing_queue_tracks_fail";
	}

	@Override
	protected String getMoreDataAction()
	{
		return "com.solrovia.playfi.tidal.now_playing_queue_tracks_success";
	}

	@Override
	protected boolean getPageChangeListener()
	{
		return true;
	}

	@Override
	protected AbsTracksFragment.TrackListType isTidalFragmentShown()
	{
		return AbsTracksFragment.TrackListType.TYPE_ALBUM;
	}

	@Override
	protected CharSequence getTitle()
	{
		return getString(R.string.Tidal_Play_Queue);
	}
	
	@Override
	public void  onResume()
	{
		super.onResume();
		if(TidalService.getInstance().getCurrentTrack() == null ||
				PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone()) != PlayerTypes.MusicService.TIDAL_MEDIA) 
		{
			// If TidalPlayerHolder has a null player or the current source is not Tidal, remove this fragment
			Intent popStackIntent = new Intent();
			popStackIntent.setAction("com.solrovia.playfi.tidal.pop_now_playing_queue_fragment");
			// The fragment does not remove itself here; it only broadcasts the pop action for a
			// listener on the same broadcast manager.
			getBroadcastManager().sendBroadcast(popStackIntent);
		}
	}
	
	@Override
	public void onDestroyView()
	{
		// The receiver is unregistered before the base teardown, so no queue broadcast can trigger
		// a reload once the view is being destroyed.
		getBroadcastManager().unregisterReceiver(queueReceiver);
		super.onDestroyView();
	}
	
	@Override
	protected int getMenuResId()
	{
		return R.menu.generic_search_menu;
	}

	@Override
	protected boolean isQueueMode()
	{
		return true;
	}
	
	@Override
	public SelectionListener getTrackMenuCallbacks()
	{
		// Returning this routes the track-menu selection callbacks to onSelectAll and
		// onClearSelection below.
		return this;
	}

	@Override
	public void onSelectAll()
	{

	}

	@Override
	public void onClearSelection()
	{
		// Clearing the selection sends the same track-removed action that this fragment's receiver
		// listens for, so it leads to the queue list being reloaded.
		Intent intent = new Intent();
		intent.setAction("com.solrovia.playfi.tidal.now_playing_queue_queue_track_removed");
		getBroadcastManager().sendBroadcast(intent);
	}
}
