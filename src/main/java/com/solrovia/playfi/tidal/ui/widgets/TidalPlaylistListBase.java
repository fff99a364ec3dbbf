/*
 * Lists Tidal playlists page by page, with the page source left to subclasses through fetchPage.
 * createTask builds a PlaylistLoadTask, which calls fetchPage and broadcasts either the page, with
 * NoMoreData worked out from its offset and total, or the Error and its enum. readItemCount
 * appends each broadcast page to playlistResults, which refreshTabs returns and saveResultSet
 * stores. buildItems turns a set into rows carrying a PlaylistItem payload, and selecting a row
 * broadcasts that playlist's id, title, image URL and isUserPlaylist flag.
 */
package com.solrovia.playfi.tidal.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.tidal.Error;
import com.solrovia.playfi.sdk.tidal.ImageUrls;
import com.solrovia.playfi.sdk.tidal.Playlist;
import com.solrovia.playfi.sdk.tidal.PlaylistResultSet;
import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.tidal.ui.TidalManager;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Base class for a fragment that displays a list of Tidal playlists.
 */
public abstract class TidalPlaylistListBase extends TidalItemMenuFragment
{
    // Data
    protected PlaylistResultSet playlistResults;

	// Service objects
	protected TidalService tidalApi;
	
	/**
	 * Sets the protected tidalApi only on attach, so it is null before then.
	 */
	@Override 
    public void onAttach( Context activity ) {
    	AppLog.log( logTag, "onAttach this [" + this + "]" );
		super.onAttach( activity ); 
		
		// Initialize service objects
		tidalApi = TidalService.getInstance();
    }
    
	@Override
	protected int getContentThemeResId() {
		return R.style.Theme_Tidal_Playlist;
	}

    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        // None
        return -1;
    }

    @Override
    protected View createEmptyView( LayoutInflater inflater ) {
        // The root must be a TextView; its text resource comes from isSearchFragmentShown, which
        // subclasses can override.
        View view = inflater.inflate( R.layout.generic_emptyview_text, null, false );
        ( ( TextView )view ).setText( isSearchFragmentShown() );
        return view;
    }
    
    @Override
    protected Drawable getCurrentItem() {
        // The back arrow is combined with the theme's ab_main_icon, resolved through
        // getThemedContext.
        TypedValue typedValue = new TypedValue();
        getThemedContext().getTheme().resolveAttribute( R.attr.ab_main_icon, typedValue, true );
        int iconId = typedValue.resourceId;
        return ApplicationSingleton.getInstance().combineImages( getResources(), R.drawable.generic_noskin_ic_arrow_back_small, iconId );
    }

	@Override
	protected Object refreshTabs() {
		// Returns the set of all pages merged so far.
		return playlistResults;
	}

    @Override
    protected List<ListItemData> buildItems( Object dataSet ) {
        List<ListItemData> theList = new ArrayList<>();

        // A null set gives an empty list; any other non-null type fails the cast below with
        // ClassCastException.
        if ( null != dataSet ) {
            PlaylistResultSet results = ( PlaylistResultSet )dataSet;

            Playlist[] playlists = results.getPlaylists();

            int count = ( null != playlists ? playlists.length : 0 );
            for ( int i = 0; i < count; ++i ) {
                // Null entries in the array are skipped rather than producing rows.
                if ( null != playlists[ i ] ) {
                    String title = playlists[ i ].getTitle();
                    long duration = playlists[ i ].getDuration();
                    int trackCount = playlists[ i ].getNumberOfTracks();
                    int id = playlists[ i ].getId();
                    String uuid = playlists[ i ].getUuid();
                    String etag = playlists[ i ].getETag();

                    // The caption stays empty when the playlist has no image; otherwise a large
                    // playlist-type URL is used.
                    String imageUrl = "";
                    if ( null != playlists[ i ].getImage() ) {
                        // Fetch playlist image url.
                        imageUrl = ImageUrls.getImageUrl( playlists[ i ].getImage(), ImageUrls.ImageType.TYPE_PLAYLIST, ImageUrls.ImageSize.SIZE_LARGE );
                    }

                    ListItemData item = new ListItemData( ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU );
                    item.setTitle( title );
                    // trackCount picks the plural form and fills the first format argument; the
                    // second is the duration formatted by TidalManager.formatElapsedTime.
                    item.setLabel( getResources().getQuantityString( R.plurals.Tidal_Playlist_Tracks, trackCount, trackCount, TidalManager.formatElapsedTime( duration ) ) );
                    // The row menu resource comes from getItemMenuResId, so subclasses can swap
                    // the context menu.
                    item.setColumns( getItemMenuResId() );
                    item.setCaption( imageUrl );
                    // The numeric id is turned into a String with + "" for PlaylistItem.
                    item.setPayload( new PlaylistItem( title, id + "", imageUrl, uuid, etag ) );
                    theList.add( item );
                }
            }
        }

        return theList;
    }

    protected int getItemMenuResId() {
        return R.menu.tidal_playlist_list_item_menu;
    }

    protected int isSearchFragmentShown() {
        return R.string.Tidal_No_Playlist;
    }

    @Override
    protected void onItemSelected( AdapterView< ? > parent, View view, int position, long id, ListItemData listData ) {
        // Default behavior is to drill down when selecting an item.  Override to change the selection behavior.
        if ( listData.getPayload() instanceof PlaylistItem ) {
            // Reached only for PlaylistItem payloads; a payload of any other type produces no
            // broadcast.
            PlaylistItem playlist = ( PlaylistItem )listData.getPayload();
            Intent i = new Intent();
            i.putExtra( "com.solrovia.playfi.tidal.extra.playlist_uuid", playlist.getPlaylistId() );
            i.putExtra( "com.solrovia.playfi.tidal.extra.playlist_name", playlist.getTitle() );
            i.putExtra( "com.solrovia.playfi.tidal.extra.playlist_image_url", playlist.getImageUrl() );
            i.putExtra( "com.solrovia.playfi.tidal.extra.IS_USER_PLAYLIST", isUserPlaylist() );
            i.setAction( "com.solrovia.playfi.tidal.playlist_contents_fragment" );
            getBroadcastManager().sendBroadcast( i );
        }
    }

    protected boolean isUserPlaylist() {
        // default is not user playlist
        return false;
    }

	@Override
    protected PriorityAsyncTask<Void, Void, ?> createTask( int offset, int limit ) {
        // A fresh task per load keeps result and tidalError separate between pages.
        return new PlaylistLoadTask( offset, limit );
    }

    /**
     * Subclasses return one page for the given offset and limit; a thrown TidalException becomes
     * the error broadcast.
     */
    protected abstract PlaylistResultSet fetchPage( int offset, int limit ) throws TidalException;
    
    @Override
    protected void handleResultIntent( Intent resultIntent ) {
		// The failed-load intent is re-sent with its extras, only its action being replaced by the
		// load-failure action.
		resultIntent.setAction( "com.solrovia.playfi.tidal.launch_load_failure_intent_action" );
		getBroadcastManager().sendBroadcast( resultIntent );
    }

    @Override
	protected int readItemCount( Intent intent ) {
        PlaylistResultSet results = ( PlaylistResultSet )intent.getSerializableExtra( "ResultSet" );
        // Builds a new set that takes the total and offset of the newest page and holds the
        // earlier playlists followed by the new ones; ArrayUtils.addAll copies the other array
        // when one side is null.
        if ( null != playlistResults ) {
            PlaylistResultSet newPlaylists = new PlaylistResultSet();
            newPlaylists.setTotalNumberOfItems( results.getTotalNumberOfItems() );
            newPlaylists.setOffset( results.getOffset() );
            newPlaylists.setPlaylists( ( Playlist[] )ArrayUtils.addAll( playlistResults.getPlaylists(), results.getPlaylists() ) );
            playlistResults = newPlaylists;
        } else {
            playlistResults = results;
        }

        // The count is for this page only: with 20 held and 20 new, playlistResults holds 40 but
        // 20 is returned.
        Playlist[] playlists = results.getPlaylists();
        return playlists != null ? playlists.length : 0;
    }

    @Override
    protected void saveResultSet( Bundle outState, String label ) {
        // Stores the merged set, not just the last page.
        outState.putSerializable( label, playlistResults );
    }

    @Override
    protected void restoreResultSet( Bundle inState, String label ) {
          // Replaces whatever was held with the restored set.
          playlistResults = ( PlaylistResultSet )inState.getSerializable( label );
    }

    private class PlaylistLoadTask extends DefaultPriorityAsyncTask
	{
    	private final int offset;
    	private final int limit;
    	
    	/**
    	 * Set by loadPage and read by broadcastResult; tidalError is only set when fetchPage
    	 * throws.
    	 */
    	private PlaylistResultSet result;
    	private Error tidalError;
        
        PlaylistLoadTask( int offset, int limit ) {
            this.offset = offset;
            this.limit = limit;
        }

		/**
		 * Only TidalException is caught and turned into the returned enum; on success SUCCESS is
		 * returned and result holds the page.
		 */
		protected TidalErrorCode loadPage( Void... params )
		{
			TidalErrorCode errorCode = TidalErrorCode.SUCCESS;
			
			try {
				result = fetchPage( offset, limit );
	        }
	        catch ( TidalException e ){
	        	errorCode = e.getErrorEnum();
	        	tidalError = e.getError();
	        }
			
			return errorCode;
		}

		@Override
		protected void onPostExecute( Object result ) {
			broadcastResult( ( TidalErrorCode )result );
		}

		@Override
		protected Object doInBackground( Object ... params ) {
			// Passes loadPage's error code out as an Object, which onPostExecute casts back.
			return loadPage( ( Void[] )params );
		}

		protected void broadcastResult( TidalErrorCode errorCode )
		{
	        if ( errorCode == TidalErrorCode.SUCCESS ) {
	        	Intent intent = new Intent();
	        	intent.setAction( getMoreDataAction() );
	        	intent.putExtra( "ResultSet", result );

	        	Playlist[] playlists = result.getPlaylists();
	    		// Done when the page ends at the total: offset 40 with 20 playlists and a total of
	    		// 60 gives 60 == 60, true, while a total of 75 leaves it false. A null playlist
	    		// array counts as 0.
	    		boolean noMoreData = ( playlists != null ? playlists.length : 0 ) + result.getOffset() == result.getTotalNumberOfItems();
	        	
	        	intent.putExtra( "NoMoreData", noMoreData );
	        	
	            getBroadcastManager().sendBroadcast( intent );
	        } 
	        else {
	        	Intent intent = new Intent();
	            // The error path sends both the Error object and its enum; result is not sent.
	            intent.setAction( shouldShowActionBar() );
	            intent.putExtra( "error_code", tidalError );
	            intent.putExtra( "error_code_enum", errorCode );
	            
	            getBroadcastManager().sendBroadcast( intent );
	        }	        
		}
	}
}
