/*
 * Drives the Tidal now-playing screen on top of a shared now-playing base fragment, filling its
 * hooks with Tidal colours, icons, playback controls and track text. Track data comes from the
 * TidalService singleton: updateNowPlayingViews stores the service's current track in
 * currentTrack, and the options menu, favourite lookup, album-art check and teardown all act on
 * that cached track. Menu actions pass the track, album or artist id as a string to the
 * TrackActions helper, most of them together with the local broadcast manager. onActivityCreated
 * must run before the menu, shuffle and repeat handlers, since it sets the service and helper
 * fields they use.
 */
package com.solrovia.playfi.tidal.ui.nowplaying;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.RepeatMode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.tidal.Album;
import com.solrovia.playfi.sdk.tidal.Artist;
import com.solrovia.playfi.sdk.tidal.ImageUrls;
import com.solrovia.playfi.sdk.tidal.Track;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.tidal.ui.TidalManager;
import com.solrovia.playfi.tidal.ui.actions.TrackActions;
import com.polk.playfi.R;

import java.util.ArrayList;
import org.apache.commons.lang3.StringUtils;

public class NowPlayingFragment extends com.solrovia.playfi.widget.NowPlayingFragment
{
	/**
	 * Set in onActivityCreated; getRepeatMode, isShuffleOn, the shuffle and repeat click handlers
	 * and shouldUpdateAlbumArt read it without a null check.
	 */
	private TidalService tidalController;
	/**
	 * Copy of the service's current track, refreshed on each updateNowPlayingViews call; it is
	 * null until then or when the service has no track, and each track-based menu action skips its
	 * work in that case.
	 */
	private Track currentTrack;
	/**
	 * TrackActions instance obtained from TidalManager; used for the favourite lookup, the menu
	 * actions and cancelling track tasks.
	 */
	private TrackActions tidalMenuHelper;

	/**
	 * Passed as the first argument to both AppLog calls in this class, with logTag prefixed to
	 * each message.
	 */
	private final String packageName = "com.solrovia.playfi";
    private final String logTag = "NowPlayingFragment - ";
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu( true ); //To inflate a menu we must allow the fragment to populate the options menu methods.
        tidalController = TidalService.getInstance();
        tidalMenuHelper = TidalManager.getInstance().getTrackCache(getActivity().getApplicationContext());
    }
	
	@Override
	public void onPrepareOptionsMenu( Menu menu ) 
	{
		// The favourites item is disabled first and then handed to lookupFavoriteTrack with the
		// track id; if the menu has no such item or no track is cached yet, the menu is left as it
		// is.
		MenuItem favorites = menu.findItem(R.id.addToFavorites);
		if(favorites != null && currentTrack != null)
		{
			favorites.setEnabled(false);
			tidalMenuHelper.lookupFavoriteTrack(String.valueOf(currentTrack.getId()), favorites);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
        AppLog.debug(packageName, logTag + " onCreateOptionsMenu [" + this + "]");
        // The Tidal track menu is inflated before calling super, so whatever the base class adds
        // goes into the same menu after these items.
        inflater.inflate(R.menu.tidal_now_playing_track_menu, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// When the zone is neither active nor prepared, only show a toast and break out early.
    	if (!PlayerManager.getInstance().isActive(getZone()) && !PlayerManager.getInstance().isPrepared(getZone()))
    	{
    		Toast.makeText(getActivity().getApplicationContext(), R.string.Reached_the_end_of_the_playlist, Toast.LENGTH_SHORT).show();
    		// Returning true here consumes every item, including those the default branch would
    		// otherwise hand to the base class.
    		return true;
    	}
    	
        // Handled cases return true; a case whose guard fails breaks out and the method returns
        // false, so the selection is reported as not handled.
        switch ( item.getItemId() ) 
        {
        	case R.id.action_queue:
        		// Asks by local broadcast for the queue fragment to be shown, with the
        		// search-disabled extra set to true; unlike the other cases it does not need a
        		// cached track.
        		Intent nowPlayingQueueIntent = new Intent();
        		nowPlayingQueueIntent.putExtra("com.solrovia.playfi.tidal.extra.search_disabled", true);
        		nowPlayingQueueIntent.setAction("com.solrovia.playfi.tidal.now_playing_queue_fragment");
        		getLocalBroadcastManager().sendBroadcast(nowPlayingQueueIntent);
        		return true;
        	case R.id.showTrackInfo:
        		if(getLocalBroadcastManager() != null && currentTrack != null)
        		{
        			tidalMenuHelper.showTrackInfoDialog(String.valueOf(currentTrack.getId()), currentTrack.getTitle(), getLocalBroadcastManager());
        			return true;
        		}
        		break;
        	case R.id.moreFromThisAlbum:
        		if(getLocalBroadcastManager() != null && currentTrack != null && currentTrack.getAlbum() != null && currentTrack.getArtist() != null)
        		{
        			// The track must have both an album and an artist here. Both are
        			// null-checked in the guard above.
        			Album album = currentTrack.getAlbum();
        			Artist artist = currentTrack.getArtist();
        			// The large album image URL is built from the album's cover value and passed
        			// along with the album id, album name and artist name.
        			String albumArt = ImageUrls.getImageUrl(album.getCover(), ImageUrls.ImageType.TYPE_ALBUM, ImageUrls.ImageSize.SIZE_LARGE);
        			tidalMenuHelper.showAlbumContents(String.valueOf(album.getId()), albumArt, album.getName(), artist.getName(), getLocalBroadcastManager());
        			return true;
        		}
        		break;
        	case R.id.moreFromThisArtist:
        		if(getLocalBroadcastManager() != null && currentTrack != null && currentTrack.getArtist() != null)
        		{
        			Artist artist = currentTrack.getArtist();
        			String artistImage = ImageUrls.getImageUrl(artist.getPicture(), ImageUrls.ImageType.TYPE_ARTIST, ImageUrls.ImageSize.SIZE_LARGE);
        			tidalMenuHelper.showArtistContents(String.valueOf(artist.getId()), artistImage, artist.getName(), getLocalBroadcastManager());
        			return true;
        		}
        		break;
        	case R.id.playTrackRadio:
        		if(currentTrack != null)
        		{
        			tidalMenuHelper.startPrimaryLoad(String.valueOf(currentTrack.getId()), getLocalBroadcastManager());
        			return true;
        		}
        		break;
        	case R.id.addToFavorites:
        		if(currentTrack != null)
        		{
        			// Unlike the other track actions this passes the selected MenuItem itself and
        			// does not use the broadcast manager.
        			tidalMenuHelper.toggleFavoriteTrack(String.valueOf(currentTrack.getId()), currentTrack.getTitle(), item, null, false);
        			return true;
        		}
        		break;
        	case R.id.addToPlaylist:
        		if(getLocalBroadcastManager() != null && currentTrack != null)
        		{
        			tidalMenuHelper.sendAddTrackToPlaylistDialog(String.valueOf(currentTrack.getId()), currentTrack.getTitle(), getLocalBroadcastManager());
        			return true;
        		}
        		break;
        	default:
        		// Items not in the Tidal menu go to the base class, but only after the zone check
        		// above has passed.
        		return super.onOptionsItemSelected(item);
        }
        
        return false;
	}
    
    @Override
    protected SpeakerEnums.ZoneLayout getZone() 
    {
    	// The zone is the application's active zone at call time, so the menu check and the
    	// album-art lookup follow whichever zone is active then.
    	return ApplicationSingleton.getInstance().getActiveZone();
    }
    
    @Override
	protected PlayerTypes.MusicService getAudioSource()
	{
		return PlayerTypes.MusicService.TIDAL_MEDIA;
	}

	@Override
	protected int getThemeResId() 
	{
		return R.style.Theme_Tidal_NowPlaying;
	}
	
	@Override
	protected boolean hasSeekBar() 
	{
		return true;
	}

	@Override
	protected int getDefaultActionBarColorResId() 
	{
		return R.color.tidal_material_colorPrimary;
	}

	@Override
	protected int getDefaultStatusBarColorResId() 
	{
		return R.color.tidal_material_colorPrimaryDark;
	}

	@Override
	protected int getActionBarColorResId() 
	{
		return R.color.generic_noskin_material_now_playing_colorPrimary;
	}

	@Override
	protected int getStatusBarColorResId() 
	{
		return R.color.generic_noskin_material_now_playing_colorPrimaryDark;
	}

	@Override
	protected int getUpIndicatorResId() 
	{
		return R.drawable.generic_noskin_ic_arrow_back;
	}

	@Override
	protected int getUpIndicatorSmallResId() 
	{
		return R.drawable.generic_noskin_ic_arrow_back_small;
	}

	@Override
	protected int getServiceIconResId() 
	{
		return R.drawable.tidal_ab_main_icon_full;
	}

	@Override
	protected CharSequence getActionBarTitle() 
	{
		return "";
	}

	/**
	 * Nothing is saved or restored, because currentTrack is re-read from TidalService on each view
	 * update instead.
	 */
	@Override
	protected void restoreViewState(Bundle savedInstanceState) 
	{	
		
	}

	@Override
	protected void saveViewState(Bundle outState) 
	{
		
	}
	
	@Override
	protected void onNowPlayingDestroyed()
	{
		// The base teardown runs first; pending helper tasks for the cached track id are then
		// cancelled, which is skipped if the helper was never set or no track was ever shown.
		super.onNowPlayingDestroyed();
		if(tidalMenuHelper != null && currentTrack != null)
		{
			tidalMenuHelper.cancelTrackTasks(String.valueOf(currentTrack.getId()));
		}
	}

	@Override
	protected void updateNowPlayingViews(ImageView albumArt, TextView line1, TextView line2, TextView line3, boolean isLocal) 
	{
		// The field is overwritten on each call, so later menu actions and shouldUpdateAlbumArt
		// use the track seen at the last view update.
		currentTrack = TidalService.getInstance().getCurrentTrack();
		if (currentTrack != null)
		{
			line1.setText(currentTrack.getTitle());
            // With no third line, artist and album share line2 as "Artist - Album". If the artist
            // is null or fails the StringUtils.isEmpty check, only "Album" is shown. The separator is
            // added only when both parts are present.
            if(line3 == null)
            {
                // For artist "Band" and album "Live", line2 reads "Band - Live"; with the artist
                // missing it reads "Live"; with both missing it is an empty string.
                String displayString = "";

                if (currentTrack.getArtist() != null && (!StringUtils.isEmpty(currentTrack.getArtist().getName())))
                {
                    displayString = currentTrack.getArtist().getName();
                }

                if (currentTrack.getAlbum() != null && (!StringUtils.isEmpty(currentTrack.getAlbum().getName())))
                {
                    if (!StringUtils.isEmpty(displayString))
                    {
                        displayString += " - ";
                    }
                    displayString += currentTrack.getAlbum().getName();
                }

                line2.setText(displayString);
                line2.setSelected(true);
            }
            else
            {
                // In the three-line layout, a missing artist or album is shown as empty text.
                line2.setText(currentTrack.getArtist() != null ? currentTrack.getArtist().getName() : "");
                line3.setText(currentTrack.getAlbum() != null ? currentTrack.getAlbum().getName() : "");
            }
			
			// If the player has no bitmap for the active zone, the resource from
			// getNowPlayingArtResId is shown so the view does not keep the previous image.
			final Bitmap art = PlayerManager.getInstance().getAlbumArt(false, getZone());
        	if (art != null)
        	{
        		albumArt.setImageBitmap(art);
        	}
        	else
        	{
        		albumArt.setImageResource(getNowPlayingArtResId());
        	}
		}
		else
		{
			// With no current track the text and art views keep their previous contents and only a
			// warning is logged.
			AppLog.warn(packageName, logTag + " onTrackStarted - metadata was null");
		}
	}
	
	@Override
	protected RepeatMode getRepeatMode() 
	{
		return tidalController.getRepeatMode();
	}
	
	@Override
	protected boolean isShuffleOn() 
	{
		return tidalController.isShuffleEnabled();
	}
	
	@Override
	protected void onShuffleClicked(View view) 
	{
		// The service's shuffle flag is flipped before the base handler runs, so that handler runs
		// after the state has changed.
		tidalController.setShuffleEnabled(!tidalController.isShuffleEnabled());
		super.onShuffleClicked(view);
	}
	
	@Override
	protected void onRepeatClicked(View view) 
	{
		// The repeat mode is advanced in the service first, so getRepeatMode already returns the
		// new mode when the base handler runs.
		tidalController.cycleRepeatMode();
		super.onRepeatClicked(view);
	}
	
	@Override
    protected ArrayList<PlaybackControl> getPlaybackControls() 
	{
		// A new list of five controls is built on each call.
		ArrayList<PlaybackControl> playbackControls = new ArrayList<NowPlayingFragment.PlaybackControl>();
		playbackControls.add(PlaybackControl.REPEAT);
		playbackControls.add(PlaybackControl.PREVIOUS_TRACK);
		playbackControls.add(PlaybackControl.PLAY_PAUSE);
		playbackControls.add(PlaybackControl.NEXT_TRACK);
		playbackControls.add(PlaybackControl.SHUFFLE);
		return playbackControls;
	}
    
	@Override
    protected boolean isControlEnabled(PlaybackControl control) 
	{
		// Reports false for every control passed in.
		return false;
	}

    @Override
    protected boolean shouldUpdateAlbumArt()
    {
        // Art is updated only while the cached track still equals the service's current track;
        // this is false before the first view update and once the service has moved on to another
        // track.
        return currentTrack != null && currentTrack.equals(tidalController.getCurrentTrack());
    }
}
