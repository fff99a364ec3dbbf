/*
 * Lists the genres of one browse category and broadcasts the genre the user picks. createTask
 * builds a GenreLoadTask, which asks the shared TidalService for the category's list. Its
 * broadcastResult sends either the result set with NoMoreData always true, or the Error and its
 * enum. readItemCount appends each broadcast page to genreResults, which refreshTabs returns and
 * saveResultSet stores, and buildItems turns a set into rows whose payload is the Genre itself.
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
import com.solrovia.playfi.sdk.tidal.BrowseCategory;
import com.solrovia.playfi.sdk.tidal.Error;
import com.solrovia.playfi.sdk.tidal.Genre;
import com.solrovia.playfi.sdk.tidal.GenreResultSet;
import com.solrovia.playfi.sdk.tidal.ImageUrls;
import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalException;
import com.solrovia.playfi.sdk.tidal.TidalService;
import com.solrovia.playfi.tidal.ui.search.SearchPageFragment;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Base for a fragment listing Tidal genres of one category. Genres are loaded in a background task
 * whose outcome is broadcast with getMoreDataAction() or shouldShowActionBar().
 */
public abstract class TidalGenreListBase extends SearchPageFragment
{
	// Service objects
    private TidalService tidalApi;

	/**
	 * Every page read so far, merged in order of arrival; null until the first readItemCount, and
	 * replaced rather than merged by restoreResultSet.
	 */
	private GenreResultSet genreResults;
	
	/**
	 * tidalApi is only set here, so GenreLoadTask.loadPage depends on the fragment having been
	 * attached before a task runs.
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
        // The inflated root is cast to TextView, so generic_emptyview_text must have a TextView
        // root or this throws ClassCastException.
        View view = inflater.inflate( R.layout.generic_emptyview_text, null, false );
        ( ( TextView )view ).setText( R.string.No_Albums_Found );
        return view;
    }
    
    @Override
    protected Drawable getCurrentItem() {
        // Resolves the theme's ab_main_icon attribute to a resource id through getThemedContext
        // and combines it with the small back arrow, so the icon follows the theme.
        TypedValue typedValue = new TypedValue();
        getThemedContext().getTheme().resolveAttribute( R.attr.ab_main_icon, typedValue, true );
        int iconId = typedValue.resourceId;
        return ApplicationSingleton.getInstance().combineImages( getResources(), R.drawable.generic_noskin_ic_arrow_back_small, iconId );
    }

	@Override
	protected Object refreshTabs() {
		// Returns the merged genreResults, not just the latest page.
		return genreResults;
	}

    @Override
    protected void handleResultIntent( Intent resultIntent ) {
        // A failed load is passed on to the activity's load-failure handler, as the other lists do.
        resultIntent.setAction( "com.solrovia.playfi.tidal.launch_load_failure_intent_action" );
        getBroadcastManager().sendBroadcast( resultIntent );
    }

    @Override
    protected int readItemCount( Intent intent ) {
        GenreResultSet results = ( GenreResultSet )intent.getSerializableExtra( "ResultSet" );
        // Appends the new page after the held genres; ArrayUtils.addAll builds a new array and
        // returns a copy of the other side when one side is null. Only setGenres is called on the
        // new set, so no other field of either page is carried over.
        if ( null != genreResults ) {
            GenreResultSet newGenres = new GenreResultSet();
            newGenres.setGenres( ( Genre[] )ArrayUtils.addAll( genreResults.getGenres(), results.getGenres() ) );
            genreResults = newGenres;
        } else {
            genreResults = results;
        }

        // Returns the size of this page alone: with 3 genres held and a page of 2, genreResults
        // grows to 5 but 2 is returned.
        Genre[] genres = results.getGenres();
        return ( null != genres ? genres.length : 0 );
    }

    @Override
    protected void saveResultSet( Bundle outState, String label ) {
        // Saves the merged set, so all pages read so far come back on restore.
        outState.putSerializable( label, genreResults );
    }

    @Override
    protected void restoreResultSet( Bundle inState, String label ) {
        genreResults = ( GenreResultSet )inState.getSerializable( label );
    }

    @Override
    protected List<ListItemData> buildItems( Object dataSet ) {
        List<ListItemData> theList = new ArrayList<>();

        // Any other type, null included, falls through to the IllegalStateException below.
        if ( dataSet instanceof GenreResultSet ) {
            GenreResultSet results = ( GenreResultSet )dataSet;

            Genre[] genres = results.getGenres();
            int count = ( null != genres ? genres.length : 0 );
            for ( int i = 0; i < count; ++i ) {
                Genre genre = genres[ i ];
                String title = genre.getName();
                // Medium-size URL for the subclass's image type, kept as the row caption.
                String imageUrl = ImageUrls.getImageUrl( genre.getImage(), getImageType(), ImageUrls.ImageSize.SIZE_MEDIUM );

                ListItemData item = new ListItemData( ListItemType.LIST_ITEM_ART_TEXT );
                item.setTitle( title );
                item.setCaption( imageUrl );
                // The Genre itself is the payload that onItemSelected later casts back and sends.
                item.setPayload( genre );
                theList.add( item );
            }
        } else
            throw new IllegalStateException( "getListDataSet invoked with a type other than GenreResultSet" );

        return theList;
    }

    /**
     * The payload is cast to Genre without a check, which holds because buildItems makes every
     * payload a Genre; the broadcast action comes from the subclass.
     */
    @Override
    protected void onItemSelected( AdapterView< ? > parent, View view, int position, long id, ListItemData listData ) {
        Genre genre = ( Genre )listData.getPayload();
        Intent i = new Intent();
        i.putExtra( "com.solrovia.playfi.tidal.extra.genre_object", genre );
        i.setAction( getResultAction() );
        getBroadcastManager().sendBroadcast( i );
    }

    /**
     * Broadcast action sent when a genre is selected.
     */
    protected abstract String getResultAction();

	/**
	 * Each call makes a new task with its own offset, limit, result and error, so separate loads
	 * share no task fields.
	 */
	@Override
    protected PriorityAsyncTask createTask( int offset, int limit ) {
        return new GenreLoadTask( offset, limit );
    }

    protected abstract BrowseCategory getGenreType();
    protected abstract ImageUrls.ImageType getImageType();

    private class GenreLoadTask extends DefaultPriorityAsyncTask {
    	private final int offset;
    	private final int limit;
        
    	/**
    	 * Written by loadPage and read by broadcastResult; tidalError stays null when the call
    	 * succeeds.
    	 */
    	private GenreResultSet result;
    	private Error tidalError;
        
        GenreLoadTask( int offset, int limit ) {
            this.offset = offset;
            this.limit = limit;
        }

		/**
		 * Catches only TidalException, turning it into its error enum and Error object; for a new
		 * task, result stays null on failure.
		 */
		protected TidalErrorCode loadPage( Void... params )
		{
			TidalErrorCode errorCode = TidalErrorCode.SUCCESS;
			
			try {
                result = tidalApi.getTypeList( getGenreType(), offset, limit );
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
        protected Object doInBackground( Object[] params ) {
            // Hands loadPage's TidalErrorCode out as an Object, which onPostExecute casts back
            // before broadcasting.
            return loadPage( ( Void[] )params );
    	}

		protected void broadcastResult( TidalErrorCode errorCode )
		{
	        if ( errorCode == TidalErrorCode.SUCCESS ) {
	        	Intent intent = new Intent();
	        	intent.setAction( getMoreDataAction() );
	        	intent.putExtra( "ResultSet", result );
	        	
	        	// genre results do not support paging, so always assume that we have all data
	        	boolean noMoreData = true;
	        	
	        	intent.putExtra( "NoMoreData", noMoreData );
	        	
	            getBroadcastManager().sendBroadcast( intent );
	        } 
	        else {
	        	Intent intent = new Intent();
	            // The receiver gets both the Error object and its enum under separate keys; result
	            // is not sent.
	            intent.setAction( shouldShowActionBar() );
	            intent.putExtra( "error_code", tidalError );
	            intent.putExtra( "error_code_enum", errorCode );
	            
	            getBroadcastManager().sendBroadcast( intent );
	        }	        
		}
	}
}
