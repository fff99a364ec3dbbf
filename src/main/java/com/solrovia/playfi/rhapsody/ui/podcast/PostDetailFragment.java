package com.solrovia.playfi.rhapsody.ui.podcast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.anddown.AndDown;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.rhapsody.tasks.PlayContentTask;
import com.solrovia.playfi.rhapsody.ui.ContentController;
import com.solrovia.playfi.rhapsody.tasks.PostDetailListener;
import com.solrovia.playfi.rhapsody.controller.StationController;
import com.solrovia.playfi.rhapsody.ui.RhapsodyManager;
import com.solrovia.playfi.rhapsody.ui.TrackPlaybackManager;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyContent;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyException;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyPlaylist;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyPosts;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyService;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyStation;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ImageLoader;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import org.apache.commons.lang3.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment responsible for presenting the Rhapsody detail for selected Posts Entry
 *
 */
public class PostDetailFragment extends Fragment implements
        PostDetailListener {

    /**
     * Log tag that identifies logs coming from this class.
     */
    private final String logTag = "RhapsodyPostDetailFragment";

    /**
     * Local reference to the selected post's id.
     */
    private String postId;

    /**
     * Local reference to the selected post's name.
     */
    private String postName;

    /**
     * Local reference to the current contents type.
     */
    private PostType contentType = PostType.NO_TYPE;

    /**
     * Local reference to the loaded post.
     */
    private RhapsodyPosts posts;

    /**
     * Local reference to {@link RhapsodyService}.
     */
    private RhapsodyService rhapsodyManager;

    /**
     * Local reference to the {@link ContentController}.
     */
    private ContentController contentController;

    /**
     * Local reference to the {@link StationController}.
     */
    private StationController stationController;

    /**
     * Local reference to {@link PostLoadTask} task responsible for loading posts.
     */
    private PostLoadTask loadTask;

    /**
     * Local reference to a {@link ContextThemeWrapper} that will provide the correct service look.
     */
    private ContextThemeWrapper themeContext;

    /**
     * Indicates that the loadTask has been canceled (happens on pause or when the state is saved)
     */
    private boolean canceledBackgroundTasks;

    /**
     * Local reference to the Loading progress bar.
     */
    private View loadingProgressBar;

    /**
     * Local reference to the List Container View.
     */
    private View listContainer;

    /**
     * Local reference to the Post Detail Image
     */
    private ImageView artView;

    /**
     * Local reference to the Post Detail Text/Description
     */
    private TextView descriptionView;

    /**
     * Local reference to the Post Detail Title
     */
    private TextView titleView;

    /**
     * Local reference to the Post Detail Author
     */
    private TextView authorView;

    /**
     * Local reference to the Post Detail Date-field
     */
    private TextView dateView;

    /**
     * Local reference to {@link TrackPlaybackManager}.
     */
    private TrackPlaybackManager playbackManager;

    /**
     * Local reference to {@link LocalBroadcastManager}.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Defines the possible types of a post entry.
     */
    enum PostType {
        /**
         * The post is an Album
         */
        ALBUM,
        /**
         * The post is a Playlist
         */
        PLAYLIST,

        /**
         * The post is of type Post - may contain internal tracks, stations, playlists or albums
         */
        POSTS,
        /**
         * The post is a Station
         */
        STATION,

        /**
         * The post is a Video - handled same as Album
         */
        VIDEO,

        /**
         * No data has been retrieved yet (Or servers didn't provide entry type for some reason).
         */
        NO_TYPE
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        rhapsodyManager = RhapsodyService.getInstance();
        // The arguments must carry the post id and name. The id is what PostLoadTask fetches, and
        // the name is shown until the post loads.
        postId = args.getString("com.solrovia.playfi.rhapsody.extra.post_id");
        postName = args.getString("com.solrovia.playfi.rhapsody.extra.post_name");
        setHasOptionsMenu(true);
        // After recreation the cancel flag and any loaded post come back. onViewStateRestored can
        // then bind without a new fetch, and onResume can restart an interrupted load.
        if (savedInstanceState != null) {
            canceledBackgroundTasks = savedInstanceState.getBoolean("CanceledBackgroundTasks");
            loadPostFromBundle(savedInstanceState);
        }
    }

    /**
     * Deserialise the post from the incoming {@link Bundle}.
     *
     * @param bundle the {@link Bundle} to extract the post from.
     */
    private void loadPostFromBundle(Bundle bundle) {
        // Reads the ResultSet key written by saveSerializedPosts. The value is null when the post
        // had not loaded before the state was saved.
        posts = (RhapsodyPosts) bundle.getSerializable("ResultSet");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppLog.log(logTag, "onCreateView [" + this + "]");

        // Create the context wrapper that will provide the correct look and feel.
        themeContext = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_Rhapsody);

        configureActionBar();

        // Don't attach to root
        LayoutInflater layoutInflater = (LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated through the themed context so the views get the Rhapsody theme.
        View view = layoutInflater.inflate(R.layout.rhapsody_loading_list, container, false);

        // The layout must contain the header, description and progress bar views. A missing one
        // stops view creation with UnsupportedOperationException.
        View header = view.findViewById(R.id.list_header);
        if (header == null) {
            throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a Header View ( R.id.list_header) ");
        }
        header.setVisibility(View.VISIBLE);

        // Define the central art:
        artView = (ImageView) view.findViewById(R.id.header_artist_art_background);

        // Define the text elements:
        descriptionView = (TextView) view.findViewById(R.id.postDetailTextTextview);
        titleView = (TextView) view.findViewById(R.id.text1);
        authorView = (TextView) view.findViewById(R.id.text2);
        dateView = (TextView) view.findViewById(R.id.text3);

        //Display default text while we wait for loading
        titleView.setText(postName);

        if (descriptionView == null) {
            throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a ListView");
        }

        loadingProgressBar = view.findViewById(R.id.loading_progress_bar);
        // listContainer is not checked here. hideLoading requires it only when it first hides the
        // progress bar.
        listContainer = view.findViewById(R.id.list_view_container);

        if (loadingProgressBar == null) {
            throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a R.id.loading_progress_bar");
        }

        return view;
    }

    /**
     * If the host {@link FragmentActivity} contains an {@link ActionBar} we clear its title and enable the up
     * button.
     */
    private void configureActionBar() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Queue and play requests are sent through this manager, so it must be set before any menu
        // action.
        broadcastManager = LocalBroadcastManager.getInstance(context);

        RhapsodyManager mManager = RhapsodyManager.getInstance();
        playbackManager = mManager.getPlaybackManager();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.rhapsody_post_details_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem returns null when the menu lacks the item, so visibility is only set when the
        // item exists.
        MenuItem queue = menu.findItem(R.id.action_queue);
        if (queue != null) {
            // Queue is offered only after the post has loaded, and not for STATION, ALBUM or
            // VIDEO; NO_TYPE still shows it. bindPost invalidates the menu so this runs again once
            // the type is known.
            queue.setVisible(posts != null
                    && contentType != PostType.STATION && contentType != PostType.ALBUM
                    && contentType != PostType.VIDEO);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_queue:
                if(posts!=null){
                    switch (contentType) {
                        case POSTS:
                        case PLAYLIST:
                            // Only the first playlist is opened. With no playlists the break
                            // inside the if is skipped and control falls through to default, which
                            // shows the no-content toast.
                            if (posts.getPlaylists() != null && posts.getPlaylists().length > 0) {
                                final RhapsodyPlaylist playlist = posts.getPlaylists()[ 0 ];
                                Intent extras = new Intent();
                                extras.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_id", playlist.getId());
                                extras.putExtra("com.solrovia.playfi.rhapsody.extra.playlist_name", postName);
                                extras.putExtra("com.solrovia.playfi.rhapsody.extra.search_disabled", false);
                                extras.putExtra("com.solrovia.playfi.rhapsody.extra.editorial_playlist", true);
                                extras.setAction("com.solrovia.playfi.rhapsody.playlist_contents_fragment");
                                broadcastManager.sendBroadcast(extras);
                                break;
                            }
                        default:
                            Toast.makeText(getActivity(),getString(R.string.No_Content_Found),Toast.LENGTH_SHORT).show();
                            break;
                    }
                }else{
                    // A null posts means the load has not finished, so the user is told it is
                    // still loading.
                    Toast.makeText(getActivity(),getString(R.string.Rhapsody_Loading),Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.action_playingIcon:
                if(posts!=null){
                    switch (contentType) {
                        case PLAYLIST:
                        case POSTS:
                            // Cases fall through when a list is empty. A playlist-type post with
                            // no playlists next tries the first album, then the first station,
                            // then shows the no-content toast. Album and video posts skip the
                            // playlist check but fall through the same way.
                            if (posts.getPlaylists() != null && posts.getPlaylists().length > 0) {
                                playContent(posts.getPlaylists()[ 0 ].getId(), PlayContentTask.ContentType.PLAYLIST);
                                break;
                            }
                        case ALBUM:
                        case VIDEO:
                            if (posts.getAlbums() != null && posts.getAlbums().length > 0) {
                                playContent(posts.getAlbums()[ 0 ].getId(), PlayContentTask.ContentType.ALBUM);
                                break;
                            }
                        case STATION:
                            if (posts.getStations() != null && posts.getStations().length > 0) {
                                RhapsodyStation station = posts.getStations()[ 0 ];
                                // The station object inside posts is renamed to the post name
                                // before playback. The renamed object is the one later saved with
                                // the state.
                                station.setName(postName);
                                playStation(station);
                                break;
                            }
                        default:
                            Toast.makeText(getActivity(),getString(R.string.Rhapsody_No_Content_Found),Toast.LENGTH_SHORT).show();
                            break;
                    }
                }else{
                    Toast.makeText(getActivity(),getString(R.string.Rhapsody_Loading),Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Execute the command to play specific content requested via the {@link #playbackManager}.
     *
     * @param contentId The id of the content object.
     * @param type        The type of content identifying parameter.
     */
    private void playContent(String contentId, final PlayContentTask.ContentType type) {
        playbackManager.startSearch(contentId, broadcastManager, type);
    }

    /**
     * Execute the command to play specific station object requested via the {@link #playbackManager}.
     *
     * @param station The station object to be played.
     */
    private void playStation(final RhapsodyStation station) {
        playbackManager.startStation(station, broadcastManager);
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        //Save the state of the AsyncTask
        if (!canceledBackgroundTasks) {
            // A running load is cancelled before saving. Once the flag is true it stays true, so
            // onResume restarts the load even if a later cancel finds nothing to stop.
            canceledBackgroundTasks = cancelLoadTask();
        }
        AppLog.log(logTag, "onSaveInstanceState this [" + this + "] + Canceled Tasks [" + canceledBackgroundTasks + "]");
        bundle.putBoolean("CanceledBackgroundTasks", canceledBackgroundTasks);
        // Saves the post, which may be null, under the key that loadPostFromBundle reads.
        saveSerializedPosts(bundle);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Cancel the posts loading task if it's not finished.
     *
     * @return {@code true} if the task was canceled, {@code false} otherwise.
     */
    private boolean cancelLoadTask() {
        boolean cancelled = false;
        // A finished task is left alone and reported as not cancelled, so only an interrupted load
        // is restarted later.
        if (loadTask != null && loadTask.getStatus() != PriorityAsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            // Clearing the reference lets startLoadTask create a new task, since it does nothing
            // while one is held.
            loadTask = null;
            cancelled = true;
        }
        return cancelled;
    }

    /**
     * Serialize the posts object to place in the supplied {@link Bundle}.
     *
     * @param outBundle the {@link Bundle} to serialize the post object into.
     */
    private void saveSerializedPosts(Bundle outBundle) {
        outBundle.putSerializable("ResultSet", posts);
    }

    @Override
    public final void onViewStateRestored(Bundle bundle) {
        AppLog.log(logTag, "onViewStateRestored this [" + this + "]");
        super.onViewStateRestored(bundle);

        //Load posts if necessary
        Object currentDataSet = getPosts();
        // A post restored from state is bound directly. Otherwise a fetch starts, unless a task
        // already exists.
        if (currentDataSet == null) {
            if (loadTask == null) {
                startLoadTask();
            }
        } else {
            showPosts(currentDataSet);
        }
    }

    /**
     * Retrieve the object that contains the content data items.
     *
     * @return {@link RhapsodyPosts}
     */
    private Object getPosts() {
        return posts;
    }

    /**
     * Execute the posts loading task.
     */
    private void startLoadTask() {
        if (loadTask == null) {
            loadTask = new PostLoadTask();
            loadTask.execute(new Void[0]);
        }
    }

    /**
     * Load the resultSet posts and bind them to our {@link View}.
     *
     * @param dataSet The {@link RhapsodyPosts} object.
     */
    private void showPosts(final Object dataSet) {
        // Without a view the data is not bound, but posts still holds it for the next
        // onViewStateRestored.
        if (getView() == null) {
            AppLog.log(logTag, "Ignore Data Set as Fragment [" + this + "] isn't visible");
        } else {
            hideLoading();
            bindPost((RhapsodyPosts) dataSet);
        }
    }

    /**
     * Hide the loading view (if visible) and show the list view.
     */
    private void hideLoading() {
        if (getView() != null) {
            // Only the first call switches from the progress bar to the list. Later calls find the
            // bar gone and do nothing.
            if (loadingProgressBar.getVisibility() == View.VISIBLE) {
                loadingProgressBar.setVisibility(View.GONE);
                if (listContainer == null) {
                    throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a R.id.list_view_container");
                }
                listContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Bind an instance of {@link RhapsodyPosts} to the view elements.
     *
     * @param posts {@link RhapsodyPosts} to bind.
     */
    private void bindPost(final RhapsodyPosts posts) {
        if (getView() != null) {
            int artPlaceholderResId;
            int artPlaceholderAttrId = R.attr.now_playing_art;
            final TypedValue typedValue = new TypedValue();
            // The placeholder art comes from the now_playing_art attribute of the Rhapsody theme.
            // Resolving it needs themeContext, which onCreateView sets.
            themeContext.getTheme().resolveAttribute(artPlaceholderAttrId, typedValue, true);
            artPlaceholderResId = typedValue.resourceId;

            ImageLoader imageLoader = ImageLoader.getInstance();

            // Set the post's art.
            String imageUrl = posts.getImage();
            artView.setTag(imageUrl);
            imageLoader.displayImage(imageUrl, artView, artPlaceholderResId);

            // Set the text elements.
            titleView.setText(posts.getName());
            authorView.setText(posts.getAuthor());

            // Check type and set to enum +invalidate options menu.
            switch (posts.getType() != null ? posts.getType() : "") {
                // A missing type is treated as unknown. An unknown type
                // leaves contentType unchanged, which is NO_TYPE on first load.
                case "POSTS":
                    contentType = PostType.POSTS;
                    break;
                case "PLAYLIST":
                    contentType = PostType.PLAYLIST;
                    break;
                case "ALBUM":
                    contentType = PostType.ALBUM;
                    break;
                case "STATION":
                    contentType = PostType.STATION;
                    break;
                case "VIDEO":
                    contentType = PostType.VIDEO;
                    break;
            }

            // getActivity is null once the fragment is detached, so the menu refresh is skipped
            // then.
            if (getActivity() != null) {
                // Invalidate the Options Menu to show/hide queue button based on content type
                getActivity().supportInvalidateOptionsMenu();
            }

            //Format Date and set text

            String tempDate = formatDate(Long.parseLong(posts.getDate() + ""));
            AppLog.log(" Post Date = ", tempDate);
            // formatDate returns null when formatting fails, and TextView shows null as empty
            // text.
            dateView.setText(tempDate);

            //Search and set web content dependent on what is returned
            RhapsodyContent mPostContent = null;
            // The first content entry whose media type is WEB, in any letter case, is shown. Later
            // entries are ignored.
            for (RhapsodyContent content : posts.getContent()) {
                if (content.getMediaType().equalsIgnoreCase("WEB")) {
                    mPostContent = content;
                    break;
                }
            }
            // Without a WEB entry the description keeps the text from the layout.
            if (mPostContent != null && descriptionView != null) {
                if (StringUtils.isBlank(mPostContent.getContent())) {
                    descriptionView.setGravity(Gravity.CENTER);
                    descriptionView.setText(R.string.Rhapsody_No_Content_Found);
                } else {
                    // The WEB content is read as Markdown, converted to HTML and then to styled
                    // text, so its links become clickable spans.
                    AndDown andDown = new AndDown();
                    String htmlOutput = andDown.markdownToHtml(mPostContent.getContent());
                    Spanned spanned = Html.fromHtml(htmlOutput);
                    descriptionView.setText(spanned);
                }
                //Set Movement Method to allow links to be clicked
                descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Accepts a UnixTime ( Milliseconds ) and returns the date in the format "MMM dd, yyyy" ( i.e) "Nov 12, 2015"
     *
     * @param mDate - the Date in UnixMills as a Long int
     * @return The Date as a string in the mentioned format, or {@code null} if formatting failed.
     */
    private String formatDate(final long mDate) {
        String currentPostDate = null;
        try {
            // Month abbreviations follow the device locale. Any exception is printed and null is
            // returned instead.
            final DateFormat inpututc = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("gtm"));
            calendar.setTimeInMillis(mDate);

            currentPostDate = inpututc.format(calendar.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentPostDate;
    }

    @Override
    public void onPause() {
        AppLog.log(logTag, "onPause [" + this + "]");
        super.onPause();
        // An unfinished load is stopped while paused, and the flag records whether onResume must
        // restart it.
        canceledBackgroundTasks = cancelLoadTask();
    }

    @Override
    public void onResume() {
        AppLog.log(logTag, "onResume [" + this + "]");
        super.onResume();
        // Only an interrupted load is restarted; a finished or never-started load is left alone.
        // The flag is then cleared so the restart happens once.
        if (canceledBackgroundTasks) {
            if (loadTask == null) {
                startLoadTask();
            }
            canceledBackgroundTasks = false;
        }
    }

    /**
     * Release the controller used to execute content actions.
     */
    @Override
    public void onTaskFinished() {
        if (contentController != null) {
            contentController = null;
        } else if (stationController != null) {
            stationController = null;
        }
    }

    /**
     * A task that loads the posts
     */
    private class PostLoadTask extends DefaultPriorityAsyncTask {

        /**
         * Reference to the loaded post entry
         */
        private RhapsodyPosts loadedPosts;

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the main thread and reads postId and rhapsodyManager from the enclosing
            // fragment, both set in onCreate.
            return loadPost(( Void[] ) params);
        }

        /**
         * Load the posts into the post object.
         *
         * @param aVoid Variable arguments expected to be passed to this method.
         * @return A {@link RhapsodyErrorCode} describing the result of the load.
         */
        protected RhapsodyErrorCode loadPost(Void... aVoid) {
            RhapsodyErrorCode errorCode = RhapsodyErrorCode.SUCCESS;
            try {
                // A RhapsodyException becomes its error code. Any other exception is not caught
                // here.
                loadedPosts = rhapsodyManager.getPostById(postId);
            } catch (RhapsodyException ex) {
                errorCode = ex.getErrorEnum();
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadFinished((RhapsodyErrorCode) result);
        }

        /**
         * Called when the loader has finished its data load.
         *
         * @param errorCode contains the error if any has occurred.
         */
        protected void onLoadFinished(RhapsodyErrorCode errorCode) {
            // The post is stored even when the view is gone, since hideLoading and bindPost skip
            // their work without a view. onViewStateRestored then binds the stored post.
            if (errorCode == RhapsodyErrorCode.SUCCESS) {
                hideLoading();
                AppLog.log(" RESULT ", loadedPosts.toString());
                posts = loadedPosts;
                bindPost(loadedPosts);
            } else if (themeContext != null) {
                Toast.makeText(themeContext, "Load failure...", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
