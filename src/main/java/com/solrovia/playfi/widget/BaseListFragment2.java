package com.solrovia.playfi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.polk.playfi.R;

import java.util.List;

/**
 * Base class for list fragments. Sets up a ListView within a fragment together with an optional album header, a footer progress, a
 * floating action button and an empty view.
 */
public abstract class BaseListFragment2 extends PagedListFragment {

	// ===========================================================
	// Fields
	// ===========================================================

	private ListView listView;
	/**
	 * -1 means no position is saved. onViewStateRestored restores only values of 0 or more.
	 */
	private int listPosition = -1;
	/**
	 * Stays null when shouldShowFooterProgress() returns false, so every use checks for null.
	 */
	private View footerProgressView;
	private FloatingActionButton floatingActionButton;

	private View headerView;
	/**
	 * Created in createContentView, but attached to the list only by onResultData.
	 */
	private AbsListView.OnScrollListener scrollListener;

	// ===========================================================
	// Getters
	// ===========================================================

	/**
	 * Returns the ListView in use by this fragment.
	 * 
	 * @return The ListView in this Fragment
	 */
	protected final ListView getListView() {
		return listView;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	/** Layout id inflated into the loading progress stub */
	protected int getProgressLayoutId() {
		return R.layout.generic_list_progress;
	}

	/** Layout id used for the list view */
	protected abstract int getLayoutResId();

	/**
	 * This method is invoked after the received data has been bound to the list.
	 * 
	 * @param data
	 *            The result of the operation. May be null.
	 */
	protected void onDataReceived(Object data) {
		// Do nothing by default
	}

	/**
	 * Request a reload of the data used to create the list view. Unless a reload is already running, any pending task is canceled and a
	 * new reload task is started. The list position will not be reset.
	 */
	protected void reloadListView() {
		View root = getView();
		if (root == null) {
			AppLog.debug(logTag, "Ignore reloadListView as Fragment [" + this + "] isn't visible");
			return;
		}
		// notify the user that we are loading
		if (shouldShowLoadingProgress()) {
			// The list container is hidden while the progress shows, and onResultData reverses
			// this when data arrives.
			root.findViewById(R.id.loading_progress_bar).setVisibility(View.VISIBLE);
			root.findViewById(R.id.list_view_container).setVisibility(View.GONE);
		}
		// for reload cancel the last task if it was also a reload
		TaskType reason = hasBackgroundTask() ? getLastTaskReason() : TaskType.TASK_TYPE_UNKNOWN;
		// Only a running reload is left alone, so repeated calls never stack reloads. Any other
		// running task, such as a scroll load, is cancelled, and paging restarts from offset 0
		// with noMoreData cleared. With no task running, reason is TASK_TYPE_UNKNOWN, so a reload
		// always starts.
		if (reason != TaskType.TASK_TYPE_RELOAD) {
			// cancel current task
			if (hasBackgroundTask()) {
				cancelBackgroundTask();
			}
			// reset the list
			offset = 0;
			noMoreData = false;
			// start a new task
			startTask(TaskType.TASK_TYPE_RELOAD);
		}
	}

	/** Allow subclasses to re-bind the header data */
	protected final void reinitializeHeader() {
		View root = getView();
		if (root == null) {
			AppLog.debug(logTag, "Ignore reinitializeHeader as Fragment [" + this + "] isn't visible");
			return;
		}
		// Binds into the headerView already added to the list. Text, art and controls are
		// refreshed in place and no second header is added.
		bindHeader(getThemedContext(), headerView);
	}

	/**
	 * Define if this fragment should show the loading progress and hide the list until the data is loaded
	 * 
	 * @return True if the loading progress should be shown, False if not. Default True
	 */
	protected boolean shouldShowLoadingProgress() {
		return true;
	}

	/** Get if this list view should show the footer progress whenever new data is loading */
	protected boolean shouldShowFooterProgress() {
		return true;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// This key must match the one read in onCreate.
		outState.putInt("ListViewPosition", listPosition);
		// NOTE: SUBCLASSES SHOULD OVERRIDE THIS METHOD TO SAVE THE DATA USED IN bindListData(...)
		super.onSaveInstanceState(outState);
	}

	@Override
	public final void onViewStateRestored(Bundle savedInstanceState) {
		// Keep the saved list position across the superclass restore
		int saved = listPosition >= 0 ? listPosition : -1;
		// NOTE: SUBCLASSES SHOULD OVERRIDE THIS METHOD TO RESTORE THE DATA USED IN bindListData(...)
		super.onViewStateRestored(savedInstanceState);
		// Restore the scroll position
		if (saved >= 0) {
			// Runs after the superclass restore, so the saved row is applied last. listView is set
			// in createContentView, which runs before this callback.
			listView.setSelection(saved);
			listPosition = saved;
		}
	}

	@Override
	protected final void onResultData(Object data) {
		boolean showLoading = false;
		View root = getView();
		if (root == null) {
			AppLog.debug(logTag, "Ignore Data Set as Fragment [" + this + "] isn't visible");
			return;
		}
		// Show the list if it wasn't already visible
		View progress = root.findViewById(R.id.loading_progress_bar);
		// Both ids are required in the layout inflated from getLayoutResId(). A missing one fails
		// here on the first result.
		if (progress == null) {
			throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a R.id.loading_progress_bar");
		}
		// Only a result that arrives while the progress is visible reveals the list. Later page
		// results go straight to binding.
		if (progress.getVisibility() == View.VISIBLE) {
			progress.setVisibility(View.GONE);
			showLoading = true;
			View listContainer = root.findViewById(R.id.list_view_container);
			if (listContainer == null) {
				throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a R.id.list_view_container");
			}
			listContainer.setVisibility(View.VISIBLE);
		}
		// Add the new data to the adapter
		bindListData(listView, data, noMoreData);
		// Notify subclasses that the data was bound
		onDataReceived(data);
		if (showLoading) {
			// The paging scroll listener is attached only when this call revealed the list, so
			// onScroll cannot ask for more pages before the first data is bound. If the progress
			// bar was never visible, this method never attaches it.
			listView.setOnScrollListener(scrollListener);
		}
	}

	@Override
	protected final void onTaskStarted() {
		// The footer progress tracks the background task: shown on start, hidden on clear.
		if (footerProgressView != null) {
			footerProgressView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected final void onTaskCleared() {
		if (footerProgressView != null) {
			footerProgressView.setVisibility(View.GONE);
		}
	}

	protected boolean isFastScrollEnabled() {
		return false;
	}

	/** Override this to enable the floating button */
	protected boolean isFloatingButtonVisible() {
		return false;
	}

	/** Override this to listen to the click event */
	protected void onFloatingButtonClicked(View v) {

	}

	protected final void setFloatingButtonImageResource(int drawableResId) {
		if (floatingActionButton != null) {
			floatingActionButton.setImageResource(drawableResId);
		}
	}

	protected final void setFloatingButtonImage(Drawable image) {
		if (floatingActionButton != null) {
			floatingActionButton.setImageDrawable(image);
		}
	}


	// Action Bar Support Methods

	protected boolean getPageChangeListener() {
		return false;
	}

	protected CharSequence getTitle() {
		return null;
	};

	protected Drawable getActionBarIcon() {
		return new ColorDrawable(ContextCompat.getColor(getThemedContext(), android.R.color.transparent));
	}

	protected boolean isHomeAsUpEnabled() {
		return true;
	}

	protected Drawable getCurrentItem() {
		// get the drawable for the left arrow that appears in the action bar
		int[] attrs = { R.attr.homeAsUpIndicator };
		// The TypedArray must be recycled. The drawable is read before recycle() so it remains
		// usable.
		TypedArray a = getThemedContext().obtainStyledAttributes(attrs);
		Drawable homeAsUpIndicator = a.getDrawable(0);
		a.recycle();
		return homeAsUpIndicator;
	}

	// ###########################
	// Header View Methods

	/** Define if this list should show the header view */
	protected boolean shouldShowSingleTab() {
		return false;
	}

	/** Get the default album art for the header. Use R.id.header_album_art_background to show art in the background. */
	protected int getHeaderDefaultArtResId() {
		return ApplicationSingleton.resolveThemeAttribute(getThemedContext(), R.attr.list_album_art);
	}

	/**
	 * Define if this list should have a primary art image. Use R.id.header_album_art to show art. If no URL is provided, the default
	 * album art will be shown.
	 */
	protected boolean shouldShowPrimaryArt() {
		return true;
	}

	/**
	 * Get the displayed text in R.id.text1. The default state is null
	 */
	protected String getHeaderText1() {
		return null;
	}

	/**
	 * Get the displayed text in R.id.text2. The default state is null
	 */
	protected String getHeaderText2() {
		return null;
	}

	/**
	 * Get the displayed text in R.id.text3. The default state is null
	 */
	protected String getHeaderText3() {
		return null;
	}

	/**
	 * Get the URL for the main album art image within the header. If a URL is provided, the image will be loaded in the background,
	 * otherwise the default album art is shown.
	 * 
	 * Return null or an empty string to disable loading of album art
	 */
	protected String getOffscreenLimit() {
		return null;
	}

	/**
	 * Get the URL for the background image within the header. If a URL is provided, it will be loaded into the
	 * R.id.header_album_art_background view, otherwise the default album art is shown.
	 * 
	 * Return null or an empty string to disable.
	 */
	protected String getHeaderBackgroundArtUrl() {
		return null;
	}

	/** Called when the main header art is clicked */
	protected void onHeaderArtClicked() {
		// Do nothing by default
	}

	/** Define if this list should show controls in the header */
	protected boolean hasHeaderActions() {
		return false;
	}

	/** Add a button to the header controls. Subclasses can override to data bind on the created views */
	protected void addHeaderControl(LinearLayout holder, LayoutInflater inflater,
									LinearLayout.LayoutParams params,
									final Integer resId) {
		// Entries equal to -1 produce no button. The button is inflated without a parent, so the
		// given params are set explicitly.
		if (resId != -1) {
			ImageButton cb = (ImageButton) inflater.inflate(R.layout.generic_view_header_control_button, null, false);
			cb.setLayoutParams(params);
			cb.setImageResource(resId);
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onHeaderControlClicked(v, resId);
				}
			});
			holder.addView(cb);
		}
	}

	/** Called when the user clicks on a header control added by addHeaderControl() */
	protected void onHeaderControlClicked(View v, int rid) {

	}

	/** Gets the drawable ids for the header action controls */
	protected List<Integer> getHeaderActionArtResIds() {
		return null;
	}

	// ===========================================================
	// Fragment lifecycle method overrides
	// ===========================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			listPosition = savedInstanceState.getInt("ListViewPosition");
		}
		// NOTE: SUBCLASSES SHOULD OVERRIDE THIS METHOD TO RESTORE THE DATA USED IN bindListData(...)
	}

	@Override
	protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
		View root;

		AppLog.debug(logTag, "onCreateFragmentView [" + this + "]");

		FragmentActivity activity = getActivity();
		// Action bar setup runs only for AppCompat hosts and only when getPageChangeListener()
		// returns true. Otherwise the bar is left untouched.
		if (activity instanceof AppCompatActivity && getPageChangeListener()) {
			ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
			bar.setTitle(getTitle());

			boolean ua = isHomeAsUpEnabled();
			bar.setDisplayHomeAsUpEnabled(ua);
			if (ua) {
				bar.setHomeAsUpIndicator(getCurrentItem());
			}
			bar.setIcon(getActionBarIcon());
		}

		// get the LayoutInflater based on the context
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// setup a containing layout for the data
		root = inflater.inflate(getLayoutResId(), container, false);
		// setup the scroll listener that loads more data when the end of the list is reached
		scrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Save the list position for later
				listPosition = firstVisibleItem;
				// show more if we're approaching the end of the list
				if (!noMoreData) {
					int fv = firstVisibleItem + visibleItemCount;
					// Fires when the last visible row is the last row, counting the header and
					// footer. For example, with firstVisibleItem 10, visibleItemCount 5 and
					// totalItemCount 15, 10 + 5 = 15 and the next page is requested.
					if (fv == totalItemCount) {
						// show more data if we aren't already loading
						if (!hasBackgroundTask()) {
							AppLog.info(logTag, "Loading More data in response to Scroll, Current Total [" + totalItemCount + "]");
							startTask(TaskType.TASK_TYPE_SCROLL);
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				onListScrollStateChanged(view, scrollState);
			}
		};
		// Create a list view with an empty view
		listView = (ListView) root.findViewById(android.R.id.list);
		if (listView == null) {
			throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a ListView");
		}
		// add the header view
		headerView = inflater.inflate(R.layout.generic_layout_list_album_header, listView, false);
		bindHeader(context, headerView);
		// The header is not selectable but still counts in getHeaderViewsCount(). List positions
		// are therefore one ahead of data positions.
		listView.addHeaderView( headerView, null, false);
		// add a progress to the listView
		ViewStub stub = (ViewStub) root.findViewById(R.id.loading_progress_stub);
		if (stub != null) {
			// Stub will be replaced with progress bar
			stub.setLayoutResource(getProgressLayoutId());
			stub.inflate();
		}
		// check for a floating action button present
		floatingActionButton = (FloatingActionButton) root.findViewById(R.id.float_action_button);
		if (floatingActionButton != null) {
			boolean show = isFloatingButtonVisible();
			// Visibility is decided once, when the view is created.
			floatingActionButton.setVisibility(show ? View.VISIBLE : View.GONE);
			floatingActionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFloatingButtonClicked(v);
				}
			});
		}
		if (shouldShowFooterProgress()) {
			View footer = inflater.inflate(R.layout.button_display_more, null);
			footer.setClickable(false);
			ApplicationSingleton.applyDefaultPadding(footer);
			listView.addFooterView(footer, null, false);
			// ListView.findViewById also searches header and footer views, so the progress inside
			// the footer just added is found. It starts hidden until onTaskStarted shows it.
			footerProgressView = listView.findViewById(R.id.footerProgress);
			footerProgressView.setVisibility(View.GONE);
		}
		// set an empty view
		LinearLayout emptyViewContainer = (LinearLayout) root.findViewById(R.id.list_view_container);
		View empty = createEmptyView(inflater);
		if (empty == null) {
			throw new UnsupportedOperationException("View returned by getEmptyView() was null.");
		}
		// addView would throw for a view that already has a parent, so this is checked first with
		// a clearer message.
		if (empty.getParent() != null) {
			throw new IllegalStateException(
					"View returned by getEmptyView() should not have a parent. LayoutInflater.inflate(layoutId, null, false) should be used.");
		}
		emptyViewContainer.addView(empty);
		// The empty view lives in list_view_container, the container onResultData reveals, so it
		// stays hidden with the list while loading.
		listView.setEmptyView(empty);

		listView.setFastScrollEnabled(isFastScrollEnabled());

		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Runs after super, so the list drops its adapter reference as the view is torn down.
		listView.setAdapter(null);
	}

	/** Allow subclasses to handle list scroll */
	protected void onListScrollStateChanged(AbsListView view, int scrollState) {
		// no need to handle by default
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private void bindHeader(Context context, View rootView) {
		boolean showHeader = shouldShowSingleTab();
		ImageView main = (ImageView) rootView.findViewById(R.id.header_album_art);
		ImageView background = (ImageView) rootView.findViewById(R.id.header_album_art_background);
		ImageView backgroundGradient = (ImageView) rootView.findViewById(R.id.header_album_art_background_gradient);
		View header = rootView.findViewById(R.id.list_header_container);
		header.setVisibility(showHeader ? View.VISIBLE : View.GONE);
		if (showHeader) {
			// collect the data
			String text1 = getHeaderText1();
			String text2 = getHeaderText2();
			String text3 = getHeaderText3();
			String backgroundArtUrl = getHeaderBackgroundArtUrl();
			boolean showArt = shouldShowPrimaryArt();
			boolean showInputSources = hasHeaderActions();

			// get the image loader
			ImageLoader imageUtils = ImageLoader.getInstance();
			// set the foreground gradient
			backgroundGradient.setImageResource(R.drawable.album_header_fg);
			// add the text columns
			if (text1 != null) {
				// A null text leaves the view unchanged, so after a rebind an earlier value stays
				// visible. The same holds for text2 and text3.
				TextView t1 = (TextView) rootView.findViewById(R.id.text1);
				t1.setText(text1);
			}
			if (text2 != null) {
				TextView t2 = (TextView) rootView.findViewById(R.id.text2);
				t2.setText(text2);
			}
			if (text3 != null) {
				TextView t3 = (TextView) rootView.findViewById(R.id.text3);
				t3.setText(text3);
			}

			int defaultArt = getHeaderDefaultArtResId();
			// add the album background art. Start a background task to download the art if provided a URL
			if (TextUtils.isEmpty(backgroundArtUrl)) {
				// A null or empty URL shows the default art without starting a load.
				background.setImageResource(defaultArt);
			}
			else {
				// The tag records the URL being loaded into this view, as for the main art below.
				background.setTag(backgroundArtUrl);
				imageUtils.displayImage(backgroundArtUrl, background, defaultArt);
			}
			// add the album art image
			if (showArt) {
				String photoUrl = getOffscreenLimit();
				if (TextUtils.isEmpty(photoUrl)) {
					main.setImageResource(defaultArt);
				}
				else {
					// set the tag as the URL so that the image can be changed when the background task completes
					main.setTag(photoUrl);
					// start the background task
					imageUtils.displayImage(photoUrl, main, defaultArt);
				}
				main.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onHeaderArtClicked();
					}
				});
			}
			else {
				main.setVisibility(View.GONE);
			}
			// add the control buttons
			if (showInputSources) {
				List<Integer> resIds = getHeaderActionArtResIds();
				if (resIds == null) {
					// When hasHeaderActions() is true, getHeaderActionArtResIds() must return a
					// list. An empty list leaves the holder and any earlier buttons as they were.
					throw new IllegalStateException("getHeaderActionArtResIdList() returned null for action controls");
				}
				int sz = resIds.size();
				if (sz > 0) {
					// show the holder
					LinearLayout holder = (LinearLayout) rootView.findViewById(R.id.header_controls_holder);
					if (holder == null) {
						throw new IllegalStateException("Missing LinearLayout R.id.header_controls_holder");
					}
					holder.setVisibility(View.VISIBLE);
					// clean out old controls
					if (holder.getChildCount() > 0) {
						// Old buttons are removed so that rebinding through reinitializeHeader
						// does not duplicate them.
						holder.removeAllViews();
					}

					// Create a button for each header action
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					lp.gravity = Gravity.END;
					// Every button gets weight 1, so the row is split evenly. All buttons share
					// this one params object.
					lp.weight = 1;

					for (final Integer resId : resIds) {
						addHeaderControl(holder, inflater, lp, resId);
					}
					holder.invalidate();
				}
			}
		}
		else {
			// When the header is hidden, its images are cleared so they hold no drawables.
			main.setImageDrawable(null);
			background.setImageDrawable(null);
			backgroundGradient.setImageDrawable(null);
		}
	}

	// ===========================================================
	// Abstract Methods
	// ===========================================================

	/** String shown when a page adds no more data; negative for none */
	protected abstract int getNoMoreDataMessageId();

	protected abstract View createEmptyView(LayoutInflater inflater);

	protected abstract void bindListData(ListView listView, Object data, boolean noMoreData);
}
