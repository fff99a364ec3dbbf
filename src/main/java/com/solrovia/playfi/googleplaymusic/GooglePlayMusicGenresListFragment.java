package com.solrovia.playfi.googleplaymusic;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayGenre;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicManager;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayTrack;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.widget.PlaybackIndicatorHolder;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * List fragment for viewing a list of genres in the user's Google Play Music library.
 * 
 */
public class GooglePlayMusicGenresListFragment extends ListFragment {
	
	private static final String logTag = "com.solrovia.playfi";
    private static final String logPrefix = "GooglePlayMusicGenresListFragment - ";
    
	private PlayFiController controller;
	private PlayerManager player;
	
	//Adapter holding our list of genres
	private GenreListAdapter genreAdapter;
	
	//PopupMenu for context menu
	private PopupMenu popupMenu;
	
	//IconUpdateThread - used to update the playback indicator icons every 5 seconds
	private IconUpdateThread iconUpdateThread;
	
	//The Handler receiving the refresh messages from iconUpdateThread
	private FragmentHandler handler;
	
	//Empty text View
	private TextView emptyText;
	
	//Progress container
	private LinearLayout progressContainer;
	
	//List of genres with at least one album, taken from the hosting activity
	private List<GooglePlayGenre> genres;
	
	//GooglePlayMusicManager object to work with Google Play Music library
	private GooglePlayMusicManager libraryManager;
	
    //AsyncTask to add genre tracks to the queue
    private AddGenreToQueueTask addToQueueTask;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.debug( logTag, logPrefix + "onCreateView()" );
		
		if( controller == null ) {
			controller = PlayFiController.getInstance();
		}
		
		if( player == null ) {
			player = PlayerManager.getInstance();
		}
		
		if ( libraryManager == null ) {
			libraryManager = GooglePlayMusicManager.getInstance();
		}
		
		View layout = inflater.inflate(R.layout.generic_fragment_list_with_progressbar_and_empty_text, container, false);
		
		// The handler must exist before the update thread starts, because run() posts to it
		// straight away.
		handler = new FragmentHandler( this );
		
		//Start the thread that updates the playback icons to show the correct playback state.
		if( iconUpdateThread == null ) {
			iconUpdateThread = new IconUpdateThread();
			iconUpdateThread.start();
		}
		
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AppLog.debug( logTag, logPrefix + "onActivityCreated()" );
		
		super.onActivityCreated(savedInstanceState);
		
		//Prevent the fast scroll from activating.
		getListView().setFastScrollEnabled(false);
		
		// These repeat the null-guarded lookups from onCreateView, so either callback can run
		// first.
		if( controller == null ) {
			controller = PlayFiController.getInstance();
		}
		
		if( player == null ) {
			player = PlayerManager.getInstance();
		}
		
		//Load the genres
		loadGenres();
	}
	
	/**
	 * Function to load the genres from the GooglePlayMyLibraryFragmentActivity hosting
	 * this fragment and set the list adapter.
	 */
	@SuppressWarnings("unchecked")
	private void loadGenres(){
		
		//Getting views
        emptyText = ( TextView ) getView().findViewById ( android.R.id.empty );
        progressContainer = ( LinearLayout ) getView().findViewById ( R.id.progressContainer );
        
        //Reset the popup menu
        popupMenu = null;
        
        //Load genres
        try{
        	// If the host is not a GooglePlayMyLibraryFragmentActivity, or its genre list is null,
        	// the exception is swallowed. The genres then stay unset and the empty text is shown.
        	GooglePlayMyLibraryFragmentActivity activity = ((GooglePlayMyLibraryFragmentActivity)getActivity());
        	genres = activity.genres;
        	List<GooglePlayGenre> tempList = new ArrayList<GooglePlayGenre>();
        	for(GooglePlayGenre s : genres){
        		if(s.getNoOfAlbums() > 0){
        			tempList.add(s);
        		}
        	}
        	
        	// The clone gives the fragment its own list of genres with at least one album,
        	// separate from the activity's list. For example, five genres of which two have no
        	// albums leave three rows, and list positions index this filtered copy.
        	genres = (List<GooglePlayGenre>)((ArrayList<GooglePlayGenre>) tempList).clone();
        }catch(Exception e){}
        
        
    	if ( genres != null && genres.size() != 0 ) {
    		//Set up list adapter using the genre list
    		setupAdapter();
    		
    		//Setup listener to detect when the list is being flung.
    		getListView().setOnScrollListener ( new AbsListView.OnScrollListener()
    		{
    			public void onScrollStateChanged ( AbsListView v, int s )
    			{
    				// Only scroll events from the fragment's own list view update the fling state.
    				if( v.getId() == android.R.id.list )
    				{
    					//Tell the adapter whether the list is being flung. When flinging stops,
    					//the adapter refreshes the list.
    					if(s == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
    					{
    						if(genreAdapter != null )
    							genreAdapter.setFlinging(true);
    					}
    					else{
    						if(genreAdapter != null )
    							genreAdapter.setFlinging(false);
    					}
    				}
    			}
    			
    			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){}
    		} );
    	}
    	
    	else{
    		// Shown when no genre has an album or the genres could not be read.
    		emptyText.setText ( R.string.No_Matching_Genres );
    	}
	}
	
	/** 
     * Method for handling clicks on individual items from the list view.  Handed off to GooglePlayMusicGenreAlbumFragmentActivity.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
    	
    	// The position indexes the same filtered list the adapter was built from, so a row and its
    	// genre always match.
    	final GooglePlayGenre genre = genres.get(position);
    	if(genre != null){
    		Intent intent = new Intent(getActivity(), GooglePlayMusicGenreAlbumFragmentActivity.class);
    		Bundle args = new Bundle();
    		args.putSerializable("genreobject", genre);
    		intent.putExtras(args);
            startActivityForResult(intent, 0);
    	}
    }
	
	/**
	 * Function to set up the list adapter for the list view.
	 */
	private void setupAdapter(){
		genreAdapter = new GenreListAdapter(getActivity(), genres);
		this.setListAdapter(genreAdapter);
	}
	
	/**
	 * The list is hidden while the progress container is visible, and hideProgress reverses this.
	 */
	private void showProgress(){
		progressContainer.setVisibility(View.VISIBLE);
        getListView().setVisibility ( View.GONE );
	}
	
	private void hideProgress(){
		progressContainer.setVisibility(View.GONE);
        getListView().setVisibility ( View.VISIBLE );
	}
    
    private void showGenreMenu(View v, final GooglePlayGenre genre){
    	PopupMenu tempPopupMenu = new PopupMenu(getActivity(), v);
		MenuInflater inflater = tempPopupMenu.getMenuInflater();
		inflater.inflate(R.menu.google_play_music_genre_and_artist_menu, tempPopupMenu.getMenu());
		tempPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch( menuItem.getItemId() ){
				case R.id.addToQueue:
					addToQueueTask = new AddGenreToQueueTask();
					addToQueueTask.execute(genre);
					return true;
				}
				return false;
			}
		});
		
		tempPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
				// Clearing popupMenu on dismiss is what lets isPopupShowing() go false and
				// periodic refreshes resume.
				popupMenu = null;
			}
		});
		
		popupMenu = tempPopupMenu;
		popupMenu.show();
    }
	
	/**
	 * 
	 * Function called from thread that runs every X (now set to 5) seconds. This function refreshes the list
	 * adapter to refresh the playback indicator icons on the list items, provided the context menu popup for
	 * the list items is not currently showing.
	 * 
	 */
	private void refreshAdapter ( Message msg )
	{
		// Refreshes are skipped while a context menu is open, so rows are not rebound under it.
		// The next tick after dismissal refreshes again.
		if ( genreAdapter != null && !genreAdapter.isPopupShowing() )
		{
			genreAdapter.notifyDataSetChanged();
		}
	}
	
	/********************************************************************************************************************************************/
	/* Overriding Fragment Functions                                                                                                            */
	/********************************************************************************************************************************************/
	
	@Override
	public void onStop(){
		AppLog.debug( logTag, logPrefix + "onStop()" );
		super.onStop();
		// The update thread runs only while the fragment is visible. onResume starts a new one
		// whenever the field is null.
		if(iconUpdateThread != null){
			AppLog.info( logTag , "onStop() - terminating mIconUpdateThread" );
			iconUpdateThread.terminate();
			iconUpdateThread = null;
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(genreAdapter != null)
			genreAdapter.notifyDataSetChanged();
		
		if(iconUpdateThread == null){
			//Start the thread that updates the playback icons.
			iconUpdateThread = new IconUpdateThread();
			iconUpdateThread.start();
		}
	}
	
	@Override
	public void onPause(){
		// The thread is stopped before the base pause, so no new refresh messages are queued once
		// the fragment is paused.
		if(iconUpdateThread != null){
			AppLog.info( logTag , "onPause() - terminating mIconUpdateThread" );
			iconUpdateThread.terminate();
			iconUpdateThread = null;
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		if(iconUpdateThread != null){
			AppLog.info( logTag , "onDestroy() - terminating mIconUpdateThread" );
			iconUpdateThread.terminate();
			iconUpdateThread = null;
		}
		
		// An open menu is dismissed so its listeners do not outlive the fragment.
		if(popupMenu != null){
			popupMenu.dismiss();
			popupMenu = null;
		}
		
		if(addToQueueTask != null){
			// cancel(true) also interrupts the background thread if it is running.
			addToQueueTask.cancel(true);
		}
		
		super.onDestroy();
	}
	
	/********************************************************************************************************************************************/
	/* Genre List Adapter Class                                                                                                                 */
	/********************************************************************************************************************************************/
	
	/**
	 * ArrayAdapter for binding the list view for showing genres.
	 * Each list item shows the genre name and a context menu button.
	 *
	 * Private data:
	 *		(List<GooglePlayGenre>)	genres		- List of genre objects to be displayed
	 */
	class GenreListAdapter extends ArrayAdapter {
		
		/*
		 * Context and LayoutInflator used for the list
		 */
		private Context context;
		private LayoutInflater inflater;
		
		/*
		 * List of genres shown in the list
		 */
		private List<GooglePlayGenre> genres;
		
		/*
		 * Flag indicating is the list view is being scrolled
		 */
		private boolean flinging;
		
		protected class ViewHolder{
			public TextView titleView;
			public ImageView contextMenuButton;
			PlaybackIndicatorHolder playIconHelper;
		}
		
		GenreListAdapter(Context _context, List<GooglePlayGenre> _genres){
			// The base adapter gets the same list, but getCount and getItem read the genres field
			// directly.
			super(_context, R.layout.generic_list_item_text_playicon_menu, _genres);
			context = _context;
			//Store the genres passed in the class constructor.
			genres = _genres;
			//Initialize the inflater
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			//Start with flinging being false.
			flinging = false;
			
			// This assigns the fragment's player field, because the adapter declares none of its
			// own.
			player = PlayerManager.getInstance();
		}
		
		/*
		 * Sets whether the list is being flung; refreshes the list once flinging stops.
		 */
		public void setFlinging(boolean isFlinging){
			// Rows are rebound once, when flinging stops.
			flinging = isFlinging;
			if(flinging == false)
				this.notifyDataSetChanged();
		}
		
		public boolean isPopupShowing(){
			// This reads the fragment's popupMenu, so only a menu opened through showGenreMenu
			// counts.
			return popupMenu != null;
		}
		
		@Override
		public int getCount() {
			return genres.size();
		}

		public Object getItem ( int index ) {
			return getGenre ( index );
		}
		
		public GooglePlayGenre getGenre ( int index ) {
			return genres.get(index);
		}

		/**
		 * Item ids are simply positions, so they are stable only while the list is not reordered.
		 */
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			
			//Check to see if we were passed a view to reuse
			if ( view == null ) {
				//If no view was passed, inflate a new one and set up the list view holder to contain the
				//title TextView, the playback indicator and the context menu button.
				holder = new ViewHolder();
				view = inflater.inflate ( R.layout.generic_list_item_text_playicon_menu, parent, false);
				
				holder.titleView = (TextView) view.findViewById(R.id.text1);
				
				holder.playIconHelper = new PlaybackIndicatorHolder( view );
				// The indicator starts hidden when a row is first inflated, and nothing in getView
				// changes its visibility.
				holder.playIconHelper.setVisibility( View.GONE );
				
				holder.contextMenuButton = (ImageView) view.findViewById(R.id.context_menu);
				view.setTag(holder);
				
			} else {
				//Otherwise, recycle the view and grab the holder to use.
				holder = (ViewHolder) view.getTag();
			}
			
			//Get the genre for this position so we can add the data to the holder.
        	final GooglePlayGenre genre = genres.get(position);
        	
        	//Set the title of the view
        	holder.titleView.setText(genre.getGenreName());
        	
        	// The listener is set on every bind, because a recycled row may still carry a listener
        	// for a different genre.
        	holder.contextMenuButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					showGenreMenu(v, genre);
				}
        	});

        	return view;
		}
	}
	
    private class AddGenreToQueueTask extends AsyncTask<GooglePlayGenre, Object, Void>{
    	
    	@Override
    	protected Void doInBackground(GooglePlayGenre... params) {
    		return addGenreToQueue(params);
    	}
    	
    	@Override
    	protected void onPreExecute(){
    		// The progress container replaces the list until the queue task finishes or is
    		// cancelled.
    		showProgress();
    		super.onPreExecute();
    	}
    	
    	@Override
    	protected void onPostExecute(Void result){
    		onAddComplete(result);
    	}

        @Override
        protected void onCancelled() {
        	// After cancel(), AsyncTask calls onCancelled instead of onPostExecute, so the
        	// progress view is hidden here while the fragment still has its view.
        	if( getView() != null )
        		hideProgress();
            super.onCancelled();
        }
    	
    	protected Void addGenreToQueue(GooglePlayGenre... genres){
    		// Only a call with exactly one genre does anything. Any other argument count is a
    		// no-op.
    		if(genres != null && 1 == genres.length){
    			final List<GooglePlayTrack> tracks = libraryManager.getGenreTracks(genres[0]);
    	        //Set the queue with the genre's tracks.
    	        if(null != tracks && !tracks.isEmpty())
    	        	libraryManager.setQueue(tracks);
    		}
    		
    		return null;
    	}
    	
    	protected void onAddComplete(Void result){
    		hideProgress();
    		// onPostExecute delegates here, and this passes the result back to the base
    		// implementation.
    		super.onPostExecute(result);
    	}
    }
	
	
	/**
	 * The encapsulating fragment hosts a Handler which has a weak reference to itself
	 * to prevent leaking the fragment.
	 */
	static class FragmentHandler extends Handler {
        /**
         * The weak reference keeps queued messages from holding the fragment in memory.
         */
        private final WeakReference<GooglePlayMusicGenresListFragment> fragmentRef;

        private FragmentHandler( GooglePlayMusicGenresListFragment fragment ) {
            fragmentRef = new WeakReference<>( fragment );
        }

        @Override
        public void handleMessage( Message msg ) {
            GooglePlayMusicGenresListFragment fragment = fragmentRef.get();
            // The fragment may already have been collected, in which case the message is dropped.
            if ( fragment != null ) {
                fragment.refreshAdapter ( msg );
            }
        }
    }
	
	/********************************************************************************************************************************************/
	/* Icon Playback State Updater Thread                                                                                                       */
	/********************************************************************************************************************************************/
	
	/**
	 * Thread run while the fragment is active to update the playback indicator icons that indicate playback status
	 * for the genre list items. This thread sends a refresh message every 5 seconds; the list is refreshed
	 * when no popup is shown.
	 * 
	 * Private data:
	 *		(int)	running				- 1 while the thread is running
	 */
	private class IconUpdateThread extends Thread{
		
		/**
		 * 1 keeps the loop running, and any other value stops it.
		 */
		volatile int running = 1;
		
		@Override
		public void run(){
			AppLog.debug( logTag, logPrefix + "NowPlayingIconUpdateThread - RUN()");
			while(running == 1){
				final Message msg = handler.obtainMessage();
				handler.sendMessage( msg );
		      	try{
		      		// The thread sends one refresh message per 5000 ms, which is 5 s. An interrupt
		      		// is only logged and the loop continues while running is 1.
		      		Thread.sleep ( 5000 );
		      	}catch(InterruptedException e){
		      		AppLog.error( "com.playfi", "Activity - Thread Interrupted" + e );
		      	}
			}
		}
		
		public void terminate(){
			AppLog.debug( logTag, logPrefix + "NowPlayingIconUpdateThread - terminate()");
			// This only clears the flag. The loop exits after its current five-second sleep, so
			// one more refresh message can still arrive after terminate().
			running = 0;
		}
    };
	
}
