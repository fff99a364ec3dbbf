/*
 * Runs a music search screen: a search field with live track-name suggestions, a list of previous
 * searches when the field is blank, and a three-tab pager of track, artist and album results after
 * a submitted search. Typing cancels running tasks and, after a 100 ms debounce, starts a
 * SuggestionTask. Submitting goes through performSearch to a SearchTask, whose result lists are
 * kept in the activity's public fields. When any list is non-empty, setupTabs builds the pager and
 * a tab is picked from the saved category. The tab last shown is saved in shared preferences and
 * read back in onCreate, and a progress dialog is shown and dismissed around LoginTask.
 */
package com.solrovia.playfi.googleplaymusic;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.SlidingTabLayout;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayAlbum;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtist;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayErrorType;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicException;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicManager;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlaySearchType;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayTrack;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import org.apache.commons.lang3.StringUtils;

public class GooglePlayMusicSearchFragmentActivity extends PlayFiAppCompatActivityWithMasterVolume implements ViewPager.OnPageChangeListener {

    /**
     * Used as a result code, not a request code: LoginTask sets it before finishing, and
     * onActivityResult checks resultCode against it.
     */
    protected static final int ACTIVITY_SONG_PLAYING = 673;

    private SearchView searchView;
    private SearchView.OnQueryTextListener queryListener;
    /**
     * Preferred result tab, read from shared preferences in restoreLastCategory and used by
     * SearchTask to choose the tab after a search.
     */
    private SearchCategory searchCategory;
    private LinearLayout progressContainer;

    private ListView previousSearchList;
    private SearchHistory searchHistory;

    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private SearchTask searchTask;
    private LoginTask connectTask;
    private GooglePlayMusicManager playFiService;

    public List<GooglePlayTrack> trackResults;
    public List<GooglePlayArtist> artistResults;
    public List<GooglePlayAlbum> albumResults;
    /**
     * Debounce timer for suggestions; each text change cancels it and schedules a new one.
     */
    protected Timer suggestionTimer;

    /**
     * True from onCreate until the first onPause or onStop, so onResume re-runs a search only
     * after the screen has been left at least once.
     */
    private boolean wasPaused;
    /**
     * Normalised text waiting for suggestions; reset to an empty string when the history list is
     * shown, and re-searched by LoginTask after a successful login.
     */
    private String pendingQuery;
    /**
     * Query of the last search started; reset to empty on every text change so the next submit
     * always runs.
     */
    private String lastSearchedQuery;
    private SearchView.SearchAutoComplete searchTextView;
    /**
     * Static, so it is shared by every instance: true from onResume until onStop or onDestroy.
     */
    public static boolean isForeground = false;
    private TabPagerAdapter tabAdapter;
    private SuggestionTask suggestionTask;

    private ProgressDialog progressDialog;
    // Dismisses the progress dialog on the main thread
    private ActivityHandler handler = new ActivityHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_search_fragment_activity_layout);
        setupActionBar();
        initViews();
        wasPaused = true;
        // Built before restoreLastCategory and startSpeakerSearch, which reads the history to fill
        // the list.
        searchHistory = SearchHistory.getInstance();
        playFiService = GooglePlayMusicManager.getInstance();
        progressContainer = (LinearLayout) findViewById(R.id.progressContainer);
        previousSearchList = (ListView) findViewById(android.R.id.list);
        View v = getLayoutInflater().inflate(R.layout.generic_list_item_separator, null);
        TextView separatorText = (TextView) v.findViewById(R.id.list_separator);
        separatorText.setText(getString(R.string.Previous_Searches).toUpperCase(Locale.getDefault()));
        // The header must be added before startSpeakerSearch sets the adapter; it is added as not
        // selectable, so taps on it do not reach the item listener.
        previousSearchList.addHeaderView(v, null, false);

        previousSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View view, int position, long id) {
                // With a header present, getAdapter returns the header-wrapping adapter, so
                // position counts the separator and getItem still maps it to the right history
                // entry.
                String item = previousSearchList.getAdapter().getItem(position).toString();
                // Passing true submits the text, so onQueryTextSubmit runs performSearch with this
                // entry.
                searchView.setQuery(item, true);
                clearFocusOnSearch();
            }
        });
        restoreLastCategory();
        searchHistory.getInstance(getApplicationContext());
        startSpeakerSearch();
    }

    private void restoreLastCategory() {
        SharedPreferences preferences = getSharedPreferences("com.polk.playfi.applicationpreferences", Context.MODE_PRIVATE);
        // Holds the last page position saved by onPageSelected, or the TRACKS ordinal when nothing
        // has been saved yet.
        int savedCategory = preferences.getInt("lastKnownGooglePlayMusicSearchedCategory", SearchCategory.TRACKS.ordinal());
        searchCategory = SearchCategory.fromIndex(savedCategory);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.Empty_String);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.generic_searchview_layout);
        searchView = (SearchView) findViewById(R.id.generic_search_query);
        searchTextView = (android.support.v7.widget.SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchTextView.setFilters(ApplicationSingleton.getInstance().getShortNameInputFilters());
        searchView.setQueryHint(getResources().getString(R.string.Deezer_Search_Message));
        searchView.onActionViewExpanded();
        searchView.setIconifiedByDefault(true);
        // A threshold of 1 lets the suggestion dropdown show from the first typed character.
        if (searchTextView != null)
            searchTextView.setThreshold(1);

        queryListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                performSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Every keystroke stops any search, login or suggestion task that is running and
                // hides the inline progress row, so late results from older text are not shown.
                cancelPendingTasks();
                progressContainer.setVisibility(View.GONE);
                lastSearchedQuery = new String();
                // Clearing the field goes back to the previous-search list instead of fetching
                // suggestions.
                if (StringUtils.isBlank(query)) {
                    if (suggestionTimer != null) {
                        suggestionTimer.cancel();
                    }
                    startSpeakerSearch();
                } else if (pendingQuery == null || (!pendingQuery.equalsIgnoreCase(query) && pendingQuery != query)) {
                    if (suggestionTimer != null) {
                        suggestionTimer.cancel();
                    }
                    pendingQuery = query;
                    // Runs of two or more newlines become exactly two, and runs of spaces become
                    // one, so "a   b" is stored as "a b".
                    pendingQuery = pendingQuery.replaceAll("\n\n+", "\n\n");
                    pendingQuery = pendingQuery.replaceAll(" +", " ");
                    if (StringUtils.isBlank(pendingQuery)) {
                        Toast.makeText(GooglePlayMusicSearchFragmentActivity.this, getResources().getString(R.string.Enter_Search_Term), Toast.LENGTH_SHORT).show();
                    } else {
                        // Debounce: each change cancels the previous timer, so typing "a", "ab",
                        // "abc" quickly fetches suggestions once, 100 ms after "abc".
                        suggestionTimer = new Timer();
                        suggestionTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // The timer fires on its own thread, so the AsyncTask is created
                                // and started on the main thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        suggestionTask = new SuggestionTask();
                                        // pendingQuery is read when the task starts, not when it
                                        // was scheduled, so it uses the latest normalised text.
                                        suggestionTask.execute(pendingQuery);
                                    }
                                });
                            }
                        }, 100);
                    }
                }
                return true;
            }

        };
        searchView.setOnQueryTextListener(queryListener);

        // Starts with no suggestion adapter; showSuggestions installs one each time results
        // arrive.
        searchView.setSuggestionsAdapter(null);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {

                CursorAdapter selectedView = searchView.getSuggestionsAdapter();
                Cursor cursor = selectedView.getCursor();

                // The cursor is the MatrixCursor built in showSuggestions, so the row at position
                // holds the clicked track name.
                cursor.moveToPosition(position);
                String query = cursor.getString(cursor.getColumnIndex("suggest_text_1"));
                // Submitting the chosen name runs it through onQueryTextSubmit and performSearch
                // like typed text.
                searchView.setQuery(query, true);
                return true;
            }
        });

    }


    private void performSearch(final String query) {
        // Stops any running task and drops the suggestion dropdown before a new search, so older
        // results cannot overwrite this one.
        cancelPendingTasks();
        searchView.setSuggestionsAdapter(null);
        clearFocusOnSearch();

        if (suggestionTimer != null) {
            suggestionTimer.cancel();
        }

        if (StringUtils.isBlank(query)) {
            // An empty query that is the same object as the "" literal returns silently; any other
            // blank text, such as spaces, shows the toast.
            if (query.equalsIgnoreCase("") && query == "") {
                return;
            }
            Toast.makeText(GooglePlayMusicSearchFragmentActivity.this, getResources().getString(R.string.Enter_Search_Term), Toast.LENGTH_SHORT).show();
        } else if (lastSearchedQuery == null || lastSearchedQuery == null || (!lastSearchedQuery.equalsIgnoreCase(query) && lastSearchedQuery != query)) {
            // The thread only posts to the search view's handler, so lastSearchedQuery is set and
            // SearchTask starts on the main thread about 100 ms later.
            Thread searchThread = new Thread(new Runnable() {
                public void run() {

                    searchView.postDelayed(new Runnable() {
                        public void run() {
                            lastSearchedQuery = query;
                            searchTask = new SearchTask();
                            searchTask.execute(query);
                        }
                    }, 100);
                }
            });
            searchThread.start();
        }

    }

    /**
     * Turns a track list into a cursor for the SearchView dropdown; a null list leaves the current
     * adapter as it is.
     */
    public void showSuggestions(ArrayList<GooglePlayTrack> result) {
        if (result != null) {

            // CursorAdapter needs an "_id" column, so each row gets its index, 0 to n-1, next to
            // the track name.
            String[] columns = new String[]{BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1};
            MatrixCursor cursor = new MatrixCursor(columns);
            int i = 0;
            for (GooglePlayTrack item : result) {
                String trackName = item.getTrackName();
                String[] temp = new String[]{Integer.toString(i), trackName};
                cursor.addRow(temp);
                i++;
            }

            // This literal matches SearchManager.SUGGEST_COLUMN_TEXT_1, the column
            // onSuggestionClick also reads.
            String[] from = new String[]{"suggest_text_1"};
            int[] to = new int[]{android.R.id.text1};

            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.generic_spinner_item_simple, cursor, from,
                    to);
            searchView.setSuggestionsAdapter(adapter);
            searchTextView.showDropDown();
        }

    }

    /**
     * Returns the screen to the previous-search list: old result fragments are removed, the pager
     * references are dropped, the spinner is hidden and pendingQuery is emptied.
     */
    public void startSpeakerSearch() {
        // Must run before viewPager is set to null, because the fragment removal is skipped when
        // viewPager is null.
        onPermissionsGranted();
        tabAdapter = null;
        viewPager = null;
        System.gc();
        previousSearchList.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(LinearLayout.GONE);
        pendingQuery = new String();

        List<SearchHistoryItem> previousSearches = searchHistory.getHistory();
        try {
            PreviousSearchAdapter adapter = new PreviousSearchAdapter(GooglePlayMusicSearchFragmentActivity.this, previousSearches);
            previousSearchList.setAdapter(adapter);
        } catch (Exception e) {
            // If building the list adapter from the history throws, the screen is left through
            // returnToMainMenu.
            returnToMainMenu();
        }
    }


    // Tag under which FragmentPagerAdapter stores its fragments
    private String makeSwitcherTag(int id, int position) {
        return "android:switcher:" + id + ":" + position;
    }

    // Removes the direct child of container that holds view, if any
    private void removeFromContainer(View view, ViewGroup container) {
        // Stops at the container or at a parent that is not a View, such as the view root.
        while (view != null && view.getParent() instanceof View && view.getParent() != container) {
            view = (View) view.getParent();
        }
        if (view != null && view.getParent() == container) {
            container.removeView(view);
        }
    }


    /**
     * Rebuilds the result tabs after each successful search with fresh songs, artists and albums
     * fragments at positions 0, 1 and 2.
     */
    private void setupTabs() {
        // Old fragments are removed from the FragmentManager first; otherwise the new adapter
        // would find them by tag and reattach them instead of calling getItem.
        onPermissionsGranted();
        previousSearchList.setVisibility(View.GONE);

        List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(Fragment.instantiate(this, GooglePlayMusicSongsListFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, GooglePlayMusicSearchArtistsFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, GooglePlayMusicSearchAlbumsListFragment.class.getName()));

        ViewGroup container = (ViewGroup) findViewById(R.id.fragmentContainerLayout);
        // Views from an earlier search are removed before a new layout is inflated into the same
        // container, so repeated searches do not stack pagers.
        removeFromContainer(container.findViewById(R.id.viewpager), container);
        removeFromContainer(container.findViewById(R.id.sliding_tabs), container);
        // With attachToRoot true, inflate returns the container, and the lookups below find the
        // newly added views because the old ones were removed.
        View tabLayoutView = getLayoutInflater()
                .inflate(R.layout.generic_sliding_tab_layout, container, true);

        TypedValue typedValue = new TypedValue();
        int indicatorColor = 0;
        int dividerColor = 0;
        Theme currentTheme = getTheme();
        currentTheme.resolveAttribute(R.attr.tab_primary_indicator_color, typedValue, true);
        // The theme attributes resolve to color resource ids, which getColor turns into actual
        // colors in the adapter constructor.
        indicatorColor = typedValue.resourceId;
        currentTheme.resolveAttribute(R.attr.tab_primary_divider_color, typedValue, true);
        dividerColor = typedValue.resourceId;

        tabAdapter = new TabPagerAdapter(super.getSupportFragmentManager(), fragments, getResources().getColor(indicatorColor), getResources().getColor(dividerColor));
        viewPager = (ViewPager) tabLayoutView.findViewById(R.id.viewpager);
        // A limit of 4 is above the two neighbours of any of the three pages, so all result
        // fragments stay created while tabs are switched.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(tabAdapter);
        tabLayout = (SlidingTabLayout) tabLayoutView
                .findViewById(R.id.sliding_tabs);
        tabLayout.setCustomTabView(R.layout.generic_sliding_tab_item, android.R.id.text1);
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(R.attr.tab_primary_style, value, true);
        int[] attrsBackground = new int[]{android.R.attr.background};
        // Reads the android:background of the theme's tab style; the TypedArray is recycled right
        // after its one value is taken.
        TypedArray aBackground = obtainStyledAttributes(value.resourceId, attrsBackground);
        tabLayout.setBackgroundResource(aBackground.getResourceId(0, 0));
        aBackground.recycle();
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(this);
        // Every tab gets the same indicator and divider colors, whatever its position.
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return tabAdapter.getIndicatorColor();
            }

            @Override
            public int getDividerColor(int position) {
                return tabAdapter.getDividerColor();
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int state, float positionOffset, int positionOffsetPixels) {
        // Any swipe between tabs drops focus from the search field.
        clearFocusOnSearch();
    }

    @Override
    public void onPageSelected(int position) {
        AppLog.logInfo("lastKnownGooglePlayMusicSearchedCategory", "Saving tab: " + position);
        SharedPreferences preferences = getSharedPreferences("com.polk.playfi.applicationpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("lastKnownGooglePlayMusicSearchedCategory", position);
        editor.apply();
        clearFocusOnSearch();
    }
    /**
     * Removes the current adapter's fragments in one transaction, only when a pager exists; with
     * no adapter an empty transaction is committed.
     */
    public void onPermissionsGranted() {
        if (viewPager != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction trans = fragmentManager.beginTransaction();
            if (tabAdapter != null) {
                List<Fragment> fragmentsOld =  tabAdapter.fragments;
                for (Fragment f : fragmentsOld) {
                    trans.remove(f);
                }
            }
            trans.commit();
        }
    }

    public void clearFocusOnSearch() {
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    private void showProgress() {
        // The dialog is created lazily and set to null when dismissed, so each showing after a
        // dismissal uses a new dialog.
        if (progressDialog == null) {
            createProgressDialog();
        }
        progressDialog.show();
    }

    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.Please_Wait));
        progressDialog.setCancelable(false);
        // Along with setCancelable(false), consuming Back and Search keeps the dialog up until
        // scheduleDismissProgress runs.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_SEARCH:
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    private void scheduleDismissProgress() {
        // The handler was built with the activity on the main thread, so the dismissal always runs
        // there, whichever thread calls this.
        handler.sendEmptyMessage(0);
    }

    private void dismissProgress(Message msg) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                // The window may already be detached, in which case these calls throw
                // IllegalArgumentException; it is ignored and the reference is still cleared.
                progressDialog.hide();
                progressDialog.cancel();
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
            progressDialog = null;
        }
    }

    private void cancelSearch() {
        // Only a task already running is cancelled; a task not yet started is left alone.
        if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
            searchTask.cancel(true);
        }
    }

    /**
     * Cancels with interruption; a cancelled AsyncTask gets onCancelled instead of onPostExecute,
     * so its results are not shown.
     */
    private void cancelPendingTasks() {
        cancelSearch();
        if (connectTask != null) {
            connectTask.cancel(true);
        }
        if (suggestionTask != null) {
            suggestionTask.cancel(true);
        }
    }

    /**
     * Shows the network-failure dialog; its only button, OK, leaves the screen through
     * returnToMainMenu.
     */
    public void onRationaleDeclined() {
        ConfirmDialog dialog = new ConfirmDialog();

        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        returnToMainMenu();
                        break;
                    default:
                }
            }
        };

        dialog.show(this,
                getString(R.string.Network_Connection_Failure),
                getString(R.string.Please_Try_Again_Later),
                getString(R.string.OK),
                null,
                yesListener,
                false);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == ACTIVITY_SONG_PLAYING) {
            // Position 0 is the songs list fragment, so only that page gets the forwarded result.
            String tag = makeSwitcherTag(R.id.viewpager, 0);
            Fragment turbineFragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (turbineFragment != null) {
                turbineFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        wasPaused = false;
    }

    @Override
    protected void onResume() {
        isForeground = true;
        super.onResume();
        // A search is redone on resume only when connected, after a pause, and while result tabs
        // are on screen.
        ConnectionStateManager manager = ConnectionStateManager.getInstance();
        if (manager.isConnected()) {
            if (!wasPaused) {
                if (viewPager != null && viewPager.isShown()) {
                    cancelSearch();
                    String query = searchView.getQuery().toString();
                    previousSearchList.setVisibility(View.GONE);
                    // Re-submits the current field text; performSearch still skips it when it
                    // matches lastSearchedQuery ignoring case.
                    performSearch(query);
                }
            }
        }

    }

    @Override
    protected void onStop() {
        isForeground = false;
        wasPaused = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        AppLog.logDebug("com.solrovia.playfi", "GooglePlayMusicSearchFragmentActivity - onDestroy()");
        // Tasks are stopped before teardown so their callbacks do not touch destroyed views.
        cancelPendingTasks();
        super.onDestroy();
        isForeground = false;
    }

    /**
     * Runs the three searches on a worker thread and builds the result tabs on the main thread.
     */
    private class SearchTask extends AsyncTask<String, Void, String> {
        private String query;


        /**
         * Runs the track, artist and album searches one after another, skipping those left after a
         * cancel. Lists from calls that already finished stay in the activity's fields.
         */
        protected String search(String... params) {
            query = params[0];
            if (!isCancelled()) {
                trackResults = (List<GooglePlayTrack>) playFiService.search(query, GooglePlaySearchType.TRACKS);
            }

            if (!isCancelled()) {
                artistResults = (List<GooglePlayArtist>) playFiService.search(query, GooglePlaySearchType.ARTISTS);
            }

            if (!isCancelled()) {
                albumResults = (List<GooglePlayAlbum>) playFiService.search(query, GooglePlaySearchType.ALBUMS);
            }

            // Returns the query so onSearchComplete can add it to the history.
            return params[0];
        }

        protected void onSearchComplete(String query) {
            super.onPostExecute(query);

            progressContainer.setVisibility(LinearLayout.GONE);

            // One non-empty list is enough to save the query and show tabs; three empty or null
            // lists lead to the no-matches dialog.
            if ((trackResults != null && trackResults.size() != 0) || (artistResults != null && artistResults.size() != 0) || (albumResults != null && albumResults.size() != 0)) {
                searchHistory.add(query);
                setupTabs();
                // The preferred tab is chosen when it has results; otherwise a fixed fallback
                // order applies. With ALBUMS preferred, no albums and 5 tracks, the tracks tab
                // opens.
                switch (searchCategory) {
                    case ALBUMS:
                        if (albumResults != null && albumResults.size() > 0) {
                            viewPager.setCurrentItem(SearchCategory.ALBUMS.ordinal());

                        } else if (trackResults != null && trackResults.size() > 0) {
                            viewPager.setCurrentItem(SearchCategory.TRACKS.ordinal());

                        } else if (artistResults != null && artistResults.size() > 0) {
                            viewPager.setCurrentItem(SearchCategory.ARTISTS.ordinal());
                        }

                        break;

                    case ARTISTS:
                        if (artistResults != null && artistResults.size() > 0) {
                            viewPager.setCurrentItem(SearchCategory.ARTISTS.ordinal());
                        } else if (albumResults != null && albumResults.size() > 0) {
                            viewPager.setCurrentItem(SearchCategory.ALBUMS.ordinal());

                        } else if (trackResults != null && trackResults.size() > 0) {
                            viewPager.setCurrentItem(SearchCategory.TRACKS.ordinal());
                        }
                        break;

                    // Fallback order here is artists, then albums.
                    case TRACKS:
                        if (trackResults != null && trackResults.size() > 0) {
                            viewPager.setCurrentItem(SearchCategory.TRACKS.ordinal());
                        } else if (artistResults != null && artistResults.size() > 0) {
                            viewPager.setCurrentItem(SearchCategory.ARTISTS.ordinal());
                        } else if (albumResults != null && albumResults.size() > 0) {
                            viewPager.setCurrentItem(SearchCategory.ALBUMS.ordinal());
                        }
                        break;
                    default:
                        break;
                }
            } else {
                ConfirmDialog dialog = new ConfirmDialog();

                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK on the no-matches dialog collapses the search view.
                                searchView.setIconified(true);
                                break;
                            default:
                        }
                    }
                };

                dialog.show(GooglePlayMusicSearchFragmentActivity.this,
                        getString(R.string.No_Matches_Found),
                        getString(R.string.No_Matches_Found_Message),
                        getString(android.R.string.ok),
                        null,
                        yesListener,
                        true);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return search(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onSearchComplete(result);
        }

        @Override
        protected void onPreExecute() {
            progressContainer.setVisibility(LinearLayout.VISIBLE);
        }

    }

    /**
     * Asks the service in the background whether it is ready, with a blocking progress dialog up
     * meanwhile, then reacts on the main thread.
     */
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set only when isReady throws; a CONNECTION_TIMEOUT value sends the user to the failure
         * dialog.
         */
        GooglePlayErrorType errorType;

        GooglePlayMusicSearchFragmentActivity activity;

        protected Boolean loginInBackground(Void... params) {
            boolean loginStatus = false;
            // A GooglePlayMusicException is caught and only its error type kept, so the task
            // returns false and onLoginComplete decides from errorType.
            try {
                loginStatus = activity.playFiService.isReady();
            } catch (GooglePlayMusicException e) {
                e.printStackTrace();
                errorType = e.getErrorEnum();
            }
            return loginStatus;
        }

        @Override
        protected void onPreExecute() {
            activity.showProgress();
            super.onPreExecute();
            ConnectionStateManager.getInstance().setLoading(true);
        }

        protected void onLoginComplete(Boolean loginStatus) {

            activity.scheduleDismissProgress();
            super.onPostExecute(loginStatus);
            // Checked in order: a timeout shows the failure dialog; otherwise, when the service
            // reports no next track, the screen finishes with result code 673; only then does a
            // successful login re-run pendingQuery.
            if (errorType == GooglePlayErrorType.CONNECTION_TIMEOUT) {
                //failure
                activity.onRationaleDeclined();
            } else if (!activity.playFiService.hasNextTrack()) {
                activity.setResult(ACTIVITY_SONG_PLAYING);
                activity.finish();
            } else {
                //success
                if (loginStatus) {
                    activity.cancelSearch();
                    // pendingQuery may be an empty string here, in which case performSearch shows
                    // the enter-a-term toast.
                    if (activity.pendingQuery != null) {
                        activity.performSearch(activity.pendingQuery);
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loginInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean loginResult) {
            onLoginComplete(loginResult);
        }

        @Override
        protected void onCancelled() {
            // onPostExecute is not called after a cancel, so the progress dialog is dismissed here
            // instead.
            activity.scheduleDismissProgress();
            super.onCancelled();
        }

    }

    /**
     * Shows the previous searches as a list of titles, one row per history item, using its
     * toString text.
     */
    public class PreviousSearchAdapter extends ArrayAdapter<SearchHistoryItem> {

        private final Context context;
        private LayoutInflater inflater;

        public PreviousSearchAdapter(Context context, List<SearchHistoryItem> previousSearches) {
            super(context, R.layout.googleplaymusic_list_item_previous_search,
                    previousSearches);

            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Inflated rows keep their TextView in a tag, so recycled rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.googleplaymusic_list_item_previous_search, parent, false);
                holder.titleView = (TextView) convertView.findViewById(R.id.titleTextView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SearchHistoryItem item = getItem(position);

            holder.titleView.setText(item.toString());

            return convertView;
        }

        class ViewHolder {
            public TextView titleView;
        }
    }

    /**
     * Holds the activity only weakly, so queued messages do not keep a destroyed activity in
     * memory; if it has been collected, the message is dropped.
     */
    static class ActivityHandler extends Handler {

        private final WeakReference<GooglePlayMusicSearchFragmentActivity> activityRef;

        ActivityHandler(GooglePlayMusicSearchFragmentActivity activity) {
            activityRef = new WeakReference<GooglePlayMusicSearchFragmentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GooglePlayMusicSearchFragmentActivity activity = activityRef.get();
            if (activity != null) {
                activity.dismissProgress(msg);
            }
        }
    }

    /**
     * Serves a fixed list of fragments and carries the tab colors that the colorizer in setupTabs
     * reads back.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;
        private final int indicatorColor;
        private final int dividerColor;

        public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments, int indicatorColor, int dividerColor) {
            super(fm);
            this.fragments = fragments;
            this.indicatorColor = indicatorColor;
            this.dividerColor = dividerColor;
        }

        int getIndicatorColor() {
            return indicatorColor;
        }

        int getDividerColor() {
            return dividerColor;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String pageTitle = null;
            // Titles exist only for positions 0 to 2, matching the three fragments in setupTabs;
            // other positions get null.
            switch (position) {
                case 0:
                    pageTitle = getResources().getString(R.string.Tracks).toUpperCase(Locale.getDefault());

                    break;
                case 1:
                    pageTitle = getResources().getString(R.string.Artists).toUpperCase(Locale.getDefault());

                    break;
                case 2:
                    pageTitle = getResources().getString(R.string.Albums).toUpperCase(Locale.getDefault());

                    break;
                default:
                    break;
            }
            return pageTitle;
        }
    }

    /**
     * Fetches track matches for the typed text and shows their names in the dropdown.
     */
    private class SuggestionTask extends AsyncTask<String, Void, List<GooglePlayTrack>> {


        protected List<GooglePlayTrack> fetchSuggestions(String... params) {
            // The cast to ArrayList in onSuggestionsLoaded relies on the service returning an
            // ArrayList here.
            return (List<GooglePlayTrack>) playFiService.search(params[0], GooglePlaySearchType.TRACKS);
        }

        protected void onSuggestionsLoaded(List<GooglePlayTrack> result) {

            // Empty or null results leave the dropdown closed, because onPreExecute already
            // cleared it.
            if (result != null && !result.isEmpty() && searchView != null) {
                searchTextView.dismissDropDown();
                // The dropdown is closed before the new adapter is set, and showSuggestions gets a
                // shallow copy of the list.
                showSuggestions((ArrayList<GooglePlayTrack>) ((ArrayList<GooglePlayTrack>) result).clone());
            }
        }

        @Override
        protected List<GooglePlayTrack> doInBackground(String... params) {
            return fetchSuggestions(params);
        }

        @Override
        protected void onPostExecute(List<GooglePlayTrack> result) {
            onSuggestionsLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            // Stale suggestions from earlier text are cleared as soon as a new fetch starts.
            if (searchView != null) {
                searchView.setSuggestionsAdapter(null);
                searchTextView.dismissDropDown();
            }
            super.onPreExecute();
        }

    }
}
