/*
 * Shows the user's music library in four swipeable tabs (genres, artists, albums and songs) filled
 * from GooglePlayMusicManager. onCreate reads the last chosen tab from shared preferences and
 * starts LoadLibraryTask, which fetches all four lists off the main thread and then rebuilds the
 * ViewPager, its fragments and its tab strip before selecting a tab that has content. The refresh
 * menu item runs RefreshLibraryTask under a modal spinner dialog. When that task ends it either
 * shows a connection failure dialog, finishes the activity with result 673, or starts a fresh
 * load. The dialog is closed through ActivityHandler, and the four lists, the preferred category
 * and the resumed flag are shared by both tasks and the lifecycle callbacks.
 */
package com.solrovia.playfi.googleplaymusic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.SlidingTabLayout;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayAlbum;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayArtist;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayErrorType;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayGenre;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicException;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicManager;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayTrack;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Registers itself as the tab strip's page listener, so every tab the user lands on is written
 * back to preferences and becomes the starting tab of the next load.
 */
public class GooglePlayMyLibraryFragmentActivity extends PlayFiAppCompatActivityWithMasterVolume implements ViewPager.OnPageChangeListener{

  /**
   * Tab titles in pager order (genres, artists, albums, songs). The field is static so
   * LibraryPagerAdapter reads it through the class, and onCreate rebuilds it from resources each
   * time.
   */
  private static String[] pageTitles;
  private LibraryPagerAdapter pagerAdapter;
  private ViewPager viewPager;
  private SlidingTabLayout tabLayout;
  /**
   * Latest load and refresh tasks, kept so a running load can be cancelled before a new one starts
   * and both can be cancelled in onDestroy.
   */
  private LoadLibraryTask loadTask;
  private RefreshLibraryTask refreshTask;
  private GooglePlayMusicManager musicManager;

  private ProgressDialog progressDialog;
  /**
   * Built in a field initializer, so it runs on the thread that creates the activity, the main
   * thread, and its messages are handled there.
   */
  private ActivityHandler handler = new ActivityHandler(this);

  private LinearLayout progressContainer;
  /**
   * Preferred tab, restored in onCreate and replaced on each page selection; onLoadFinished starts
   * its tab search from it.
   */
  private GooglePlayMusicCategory category;
  /**
   * True only from onCreate until the first onPause or onStop; nothing shown sets it back to true,
   * so every later resume while connected reloads.
   */
  private boolean resumed;

  /**
   * Written on the background thread in the order songs, genres, artists, albums. An exception
   * stops that sequence, so the later lists keep their previous values, which are null before the
   * first load.
   */
  public List<GooglePlayGenre> genres;
  public List<GooglePlayArtist> artists;
  public List<GooglePlayAlbum> albums;
  public List<GooglePlayTrack> songs;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set first, because initViews and the findViewById calls below look up
    // views inside it.
    setContentView(R.layout.generic_activity_viewpager_with_progressbar_and_empty_text);

    initViews();

    resumed = true;

    musicManager = GooglePlayMusicManager.getInstance();

    setupActionBar();

    pageTitles = new String[] {getResources().getString(R.string.Genres),
                               getResources().getString(R.string.Artists),
                               getResources().getString(R.string.Albums),
                               getResources().getString(R.string.Songs) };


    progressContainer = (LinearLayout) findViewById(R.id.progressContainer);
    // The same file and key are written by onPageSelected with the pager position; ARTISTS is the
    // default when nothing has been saved yet.
    SharedPreferences sharedPreferences = this.getSharedPreferences("com.polk.playfi.applicationpreferences", Context.MODE_PRIVATE);
    int index = sharedPreferences.getInt("lastKnownGooglePLayMusicSearchedCategory", GooglePlayMusicCategory.ARTISTS.ordinal());
    category = GooglePlayMusicCategory.fromIndex(index);
    // Loading starts at once, and onResume skips its own reload while resumed is still true.
    loadTask = new LoadLibraryTask();
    loadTask.execute();
  }

  /** Setup the action bar.
   */
  private void setupActionBar() {

    getSupportActionBar().setDisplayShowHomeEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setTitle(GooglePlayMyLibraryFragmentActivity.this.getString(R.string.My_Library));

  }

  /**
   * Make a string tag of the fragment in the pager
   * @param viewId    ID of pager
   * @param index     index of fragment within the pager
   * @return string tag to be used to find or remove the fragment
   */
  private String makeFragmentTag(int viewId, int index) {
    // Builds the same "android:switcher:<viewId>:<position>" tag that FragmentPagerAdapter gives
    // the fragments it adds, so findFragmentByTag can locate the pages it created.
    return "android:switcher:" + viewId + ":" + index;
  }

  /**
   * Initialize the ViewPager, PagerAdapter, SlidingTabLayout and set corresponding callbacks
   */
  private void setupViewPager() {
    // On a rebuild the old adapter's fragments are removed first; on the first call viewPager is
    // still null and nothing is removed.
    if(viewPager != null) {
      FragmentTransaction removeFragmentTransaction = getSupportFragmentManager().beginTransaction();

      if (pagerAdapter != null) {
        for (Fragment fragment : pagerAdapter.fragments) {
          removeFragmentTransaction.remove(fragment);
        }
      }

      removeFragmentTransaction.commit();
    }

    // Insertion order sets the page index, and it must match both pageTitles and the tags 0 to 3
    // used in startSpeakerSearch and onActivityResult.
    List<Fragment> fragments = new Vector<>();
    fragments.add(Fragment.instantiate(this, GooglePlayMusicGenresListFragment.class.getName()));
    fragments.add(Fragment.instantiate(this, GooglePlayMusicArtistsListFragment.class.getName()));
    fragments.add(Fragment.instantiate(this, GooglePlayMusicAlbumsListFragment.class.getName()));
    fragments.add(Fragment.instantiate(this, GooglePlayMusicSongsListFragment2.class.getName()));

    int tab_primary_indicator_color_resId;
    int tab_primary_divider_color_resId;

    TypedValue outValue = new TypedValue();
    // One TypedValue is reused for both lookups, so each resourceId is copied out before the next
    // resolveAttribute overwrites it.
    getTheme().resolveAttribute(R.attr.tab_primary_indicator_color, outValue, true);
    tab_primary_indicator_color_resId = outValue.resourceId;

    getTheme().resolveAttribute(R.attr.tab_primary_divider_color, outValue, true);
    tab_primary_divider_color_resId = outValue.resourceId;


    pagerAdapter = new LibraryPagerAdapter(super.getSupportFragmentManager(), fragments, getResources().getColor(tab_primary_indicator_color_resId), getResources().getColor(tab_primary_divider_color_resId));
    viewPager = (ViewPager)super.findViewById(R.id.viewpager);
    // With four pages, a limit of 4 keeps every page alive, so switching tabs never destroys and
    // recreates a list fragment.
    viewPager.setOffscreenPageLimit(4);
    viewPager.setAdapter(pagerAdapter);

    tabLayout = (SlidingTabLayout) super.findViewById(R.id.sliding_tabs);
    tabLayout.setCustomTabView(R.layout.generic_sliding_tab_item, android.R.id.text1);

    // Set a style to the tabs
    TypedValue typedValue = new TypedValue();
    getTheme().resolveAttribute(R.attr.tab_primary_style, typedValue, true);
    int[] tab_primary_style_attrs = new int[] {
        android.R.attr.background
    };
    TypedArray typedTabStyleArray = obtainStyledAttributes(typedValue.resourceId, tab_primary_style_attrs);
    // The style's android:background is applied to the strip; 0 is returned if the style doesn't
    // define it.
    tabLayout.setBackgroundResource(typedTabStyleArray.getResourceId(0, 0));
    typedTabStyleArray.recycle();

    tabLayout.setViewPager(viewPager);
    tabLayout.setOnPageChangeListener(this);

    // Every tab gets the same colors, taken from the adapter, whatever its position.
    tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

      @Override
      public int getIndicatorColor(int position) {
        return pagerAdapter.getTabIndicatorColor();
      }

      @Override
      public int getDividerColor(int position) {
        return pagerAdapter.getTabDividerColor();
      }

    });
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageSelected(int position) {
    // Persists the new position and updates category, so a reload or a later visit reopens this
    // tab.
    AppLog.logDebug("lastKnownDeezerPicsCategoryPosition", "Saving tab: " + position);
    SharedPreferences sharedPreferences = this.getSharedPreferences("com.polk.playfi.applicationpreferences", this.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putInt("lastKnownGooglePLayMusicSearchedCategory", position);
    editor.apply();
    category = GooglePlayMusicCategory.fromIndex(position);
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  /**
   * Removes every pager fragment found under the tags for positions 3 down to 0 in one
   * transaction. FragmentPagerAdapter reuses an existing fragment with a matching tag instead of
   * calling getItem, so without this removal the rebuilt pager would show the old fragments.
   */
  public void startSpeakerSearch() {
    if(viewPager != null) {

      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction commitFragmentTransaction = fragmentManager.beginTransaction();

      Fragment songsFragment = fragmentManager.findFragmentByTag(makeFragmentTag(R.id.viewpager, 3));
      if (songsFragment != null) {
        commitFragmentTransaction.remove(songsFragment);
      }

      Fragment albumsFragment = fragmentManager.findFragmentByTag(makeFragmentTag(R.id.viewpager, 2));
      if (albumsFragment != null) {
        commitFragmentTransaction.remove(albumsFragment);
      }

      Fragment artistsFragment = fragmentManager.findFragmentByTag(makeFragmentTag(R.id.viewpager, 1));
      if (artistsFragment != null) {
        commitFragmentTransaction.remove(artistsFragment);
      }

      Fragment genresFragment = fragmentManager.findFragmentByTag(makeFragmentTag(R.id.viewpager, 0));
      if (genresFragment != null) {
        commitFragmentTransaction.remove(genresFragment);
      }

      commitFragmentTransaction.commit();
      // Runs the removal now rather than later, so the tags are free before setupViewPager
      // attaches the new adapter.
      fragmentManager.executePendingTransactions();

    }

  }

  /**
   * Same effect as hideLoading; both collapse the progress container.
   */
  private void hideProgress() {
    progressContainer.setVisibility(View.GONE);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Result 673 is also what this activity returns in onRefreshFinished. Here it is passed on
    // only to the genres fragment, if that fragment exists, before the normal handling.
    if(resultCode == 673) {
      String genresFragmentTag = makeFragmentTag(R.id.viewpager, 0);
      Fragment genresFragment = getSupportFragmentManager().findFragmentByTag(genresFragmentTag);
      if(genresFragment != null) {
        genresFragment.onActivityResult(requestCode, resultCode, data);
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }


  private void showProgress() {
    progressContainer.setVisibility(View.VISIBLE);
  }

  private void hideLoading() {
    progressContainer.setVisibility(View.GONE);
  }

  /**
   * Fetches the whole library in the background and then rebuilds the pager on the main thread; a
   * new instance is made for each load because an AsyncTask can run only once.
   */
  private class LoadLibraryTask extends AsyncTask<Void, Void, Void> {
    /**
     * Set only when a fetch throws; each task instance starts with null, so an earlier failure
     * doesn't affect a later load.
     */
    GooglePlayErrorType lastError;


    @Override
    protected void onPreExecute() {
      showProgress();
    }

    @Override
    protected Void doInBackground(Void... voids) {
      try {
        songs = musicManager.getAllTracks();
        AppLog.logInfo("com.solrovia.playfi", "GooglePlayMyLibraryFragmentActivity - =====mSongsList SIZE ====:" + songs.size());
        genres = musicManager.getAllGenres();
        AppLog.logInfo("com.solrovia.playfi", "GooglePlayMyLibraryFragmentActivity - =====mGenresList SIZE ====:" + genres.size());
        artists = musicManager.getAllArtists();
        AppLog.logInfo("com.solrovia.playfi", "GooglePlayMyLibraryFragmentActivity - =====mArtistsList SIZE ===:" + artists.size());
        albums = musicManager.getAllAlbums();
        AppLog.logInfo("com.solrovia.playfi", "GooglePlayMyLibraryFragmentActivity - =====mAlbumsList SIZE ====:" + albums.size());

      } catch (GooglePlayMusicException e) {
        e.printStackTrace();
        lastError = e.getErrorEnum();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void results) {
      onLoadFinished(results);
    }

    /**
     * A timeout shows the failure dialog and leaves the pager as it was. Otherwise, if at least
     * one list has items, the fragments are cleared and rebuilt and a tab is chosen.
     */
    protected void onLoadFinished(Void result) {
      super.onPostExecute(result);
      hideLoading();

      if(lastError == GooglePlayErrorType.CONNECTION_TIMEOUT) {
        onPermissionsGranted();
      } else {
        if ((genres != null && genres.size() > 0)
            || (artists != null && artists.size() > 0)
            || (albums != null && albums.size() > 0)
            || (songs != null && songs.size() > 0)) {
          startSpeakerSearch();
          setupViewPager();

          // Starting at the preferred tab, it walks the order genres, artists, albums, songs and
          // wraps around, stopping at the first non-empty list. For example, with category ALBUMS,
          // no albums and 5 songs, the songs tab is selected.
          switch (category) {
            case GENRES:
              if (genres != null && genres.size() > 0) {
                viewPager.setCurrentItem(GooglePlayMusicCategory.GENRES.ordinal());
              } else if (artists != null && artists.size() > 0) {
                viewPager.setCurrentItem(GooglePlayMusicCategory.ARTISTS.ordinal());
              } else if (albums != null && albums.size() > 0) {
                viewPager.setCurrentItem(GooglePlayMusicCategory.ALBUMS.ordinal());
              } else if (songs != null && songs.size() > 0) {
                viewPager.setCurrentItem(GooglePlayMusicCategory.SONGS.ordinal());
              }
              break;
            case ARTISTS:
              if (artists != null && artists.size() > 0) {
                viewPager.setCurrentItem(GooglePlayMusicCategory.ARTISTS.ordinal());
              } else if (albums != null && albums.size() > 0) {
                viewPager.setCurrentItem(GooglePlayMusicCategory.ALBUMS.ordinal());
              } else if (songs != null && songs.size() > 0) {
                viewPager.setCurrentItem(GooglePlayMusicCategory.SONGS.ordinal());
              } else if (genres != null && genres.size() > 0) {
                viewPager.setCurrentItem(GooglePlayMusicCategory.GENRES.ordinal());
              }
              break;
            case ALBUMS:
              if (albums != null && albums.size() > 0) {
                viewPager.setCurrentItem(GooglePlayMusicCategory.ALBUMS.ordinal());
              } else if (songs != null && songs.size() > 0) {
                viewPager.setCurrentItem(GooglePlayMusicCategory.SONGS.ordinal());
              } else if (genres != null && genres.size() > 0) {
                viewPager.setCurrentItem(GooglePlayMusicCategory.GENRES.ordinal());
              } else if (artists != null && artists.size() > 0) {
                viewPager.setCurrentItem(GooglePlayMusicCategory.ARTISTS.ordinal());
              }
              break;
            case SONGS:
              if (songs != null && songs.size() > 0) {
                viewPager.setCurrentItem(GooglePlayMusicCategory.SONGS.ordinal());
              } else if (genres != null && genres.size() > 0) {
                viewPager.setCurrentItem(GooglePlayMusicCategory.GENRES.ordinal());
              } else if (artists != null && artists.size() > 0) {
                viewPager.setCurrentItem(GooglePlayMusicCategory.ARTISTS.ordinal());
              } else if (albums != null && albums.size() > 0) {
                viewPager.setCurrentItem(GooglePlayMusicCategory.ALBUMS.ordinal());
              }
              break;
          }
        } else {
          // All four lists are null or empty, so no pager is built and the container stays hidden,
          // as hideLoading already left it.
          hideProgress();
        }
      }
    }
  }

  /**
   * Asks the manager whether it is ready while a modal dialog blocks the screen, then acts on the
   * answer in onRefreshFinished.
   */
  private class RefreshLibraryTask extends AsyncTask<Void, Void, Boolean> {
    GooglePlayErrorType lastError;


    @Override
    protected void onPreExecute() {
      showRefreshDialog();
      super.onPreExecute();
      // Marks a refresh as running on the shared ConnectionStateManager before the background work
      // starts.
      ConnectionStateManager.getInstance().setRefreshing(true);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
      try {
        // Any GooglePlayMusicException becomes a false result, with its error type kept in
        // lastError.
        return musicManager.isReady();
      } catch (GooglePlayMusicException e) {
        e.printStackTrace();
        lastError = e.getErrorEnum();
      }
      return false;
    }

    @Override
    protected void onPostExecute(Boolean results) {
      onRefreshFinished(results);
    }

    /**
     * The dialog is closed first, through the handler. Then a timeout shows the failure dialog; if
     * the manager reports no next track, the activity ends with result 673; otherwise a ready
     * manager triggers a fresh load after any running load is cancelled.
     */
    protected void onRefreshFinished(Boolean result) {
      notifyHandlerDone();
      super.onPostExecute(result);

      if(lastError == GooglePlayErrorType.CONNECTION_TIMEOUT) {
        onPermissionsGranted();
      } else {
        if (!musicManager.hasNextTrack()) {
          setResult(673);
          finish();
        } else {
          if (result) {
            cancelLoadTask();
            loadTask = new LoadLibraryTask();
            loadTask.execute();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
      notifyHandlerDone();
      super.onCancelled();
    }
  }

  /**
   * Only a RUNNING task is cancelled; a pending or finished task is left alone. cancel(true) may
   * interrupt the worker thread, and a cancelled task never reaches onLoadFinished.
   */
  private void cancelLoadTask() {
    if(loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
      loadTask.cancel(true);
    }
  }

  /**
   * The dialog is created lazily and dropped in dismissProgressDialog, so each refresh after a
   * dismissal gets a new one.
   */
  private void showRefreshDialog() {
    if (progressDialog == null) {
      createProgressDialog();
    }

    progressDialog.show();

  }

  /**
   * Create the progress dialog shown while the library is refreshed.
   */
  private void createProgressDialog() {

    progressDialog = new ProgressDialog(this);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setMessage(getString(R.string.Please_Wait));
    // Touches cannot cancel the dialog, and the key listener consumes BACK and SEARCH, so only the
    // refresh task can close it.
    progressDialog.setCancelable(false);
    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
          return true;
        }

        if(keyCode == KeyEvent.KEYCODE_SEARCH) {
          return true;
        }

        return false;
      }
    });
  }

  /**
   * Serves a fixed list of fragments; positions map straight to list indexes, and titles come from
   * pageTitles at the same index.
   */
  private class LibraryPagerAdapter extends FragmentPagerAdapter
  {
    private List<Fragment> fragments;
    private final int tabIndicatorColor;
    private final int tabDividerColor;

    public LibraryPagerAdapter(FragmentManager fragmentManager, List<Fragment> list, int tabIndicatorColor, int tabDividerColor)
    {
      super(fragmentManager);

      fragments = list;
      this.tabIndicatorColor = tabIndicatorColor;
      this.tabDividerColor = tabDividerColor;
    }

    int getTabIndicatorColor() {
      return tabIndicatorColor;
    }

    int getTabDividerColor() {
      return tabDividerColor;
    }

    @Override
    public Fragment getItem(int position)
    {
      return fragments.get(position);
    }

    @Override
    public int getCount()
    {
      return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
      // Titles are upper-cased with the device's default locale.
      return GooglePlayMyLibraryFragmentActivity.pageTitles[position].toUpperCase(Locale.getDefault());
    }
  }

  private void notifyHandlerDone() {
    // Message 0 goes through the main-thread handler, so the dialog is always closed on the UI
    // thread.
    handler.sendEmptyMessage(0);
  }

  /**
   * Calls hide, cancel and dismiss in turn, ignores the IllegalArgumentException the window
   * manager throws when the dialog's window is no longer attached, and clears the field so
   * showRefreshDialog builds a new dialog. msg is not read.
   */
  private void dismissProgressDialog(Message msg) {
    if (progressDialog != null && progressDialog.isShowing()) {
      try {
        progressDialog.hide();
        progressDialog.cancel();
        progressDialog.dismiss();
      } catch (IllegalArgumentException e) {
        // ignored
      }

      progressDialog = null;
    }

  }

  /**
   * Holds the activity only through a WeakReference, so a message still in the queue doesn't keep
   * a finished activity in memory; if the activity is gone, the message is dropped.
   */
  static class ActivityHandler extends Handler {

    private final WeakReference<GooglePlayMyLibraryFragmentActivity> activityRef;

    ActivityHandler(GooglePlayMyLibraryFragmentActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {

      GooglePlayMyLibraryFragmentActivity activity = activityRef.get();
      if (activity != null) {
        activity.dismissProgressDialog(msg);
      }

    }

  }

  /**
   * Shows the network connection failure dialog used after a CONNECTION_TIMEOUT from either task;
   * OK brings back the master volume footer, and any other button does nothing.
   */
  public void onPermissionsGranted() {
    ConfirmDialog dialog = new ConfirmDialog();
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        switch(which) {
          case DialogInterface.BUTTON_POSITIVE:
            showMasterVolumeFooter();
            break;
          default:
            break;
        }
      }
    };
    dialog.show(this, getString(R.string.Network_Connection_Failure),
                getString(R.string.Please_Try_Again_Later), getString(R.string.OK),
                null, clickListener, false);
  }


  @Override
  public void onOptionsMenuClosed(Menu menu) {
    super.onOptionsMenuClosed(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.google_play_music_menu, menu);

    return super.onCreateOptionsMenu(menu);

  }

  /**
   * Search and settings are opened for a result with request code 0, which is why onActivityResult
   * sorts them by result code instead.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch(item.getItemId()) {
      case R.id.action_search:
        Intent searchIntent = new Intent(this, GooglePlayMusicSearchFragmentActivity.class);
        startActivityForResult(searchIntent, 0);
        break;
      case R.id.action_refresh: {
        // Each press starts a new refresh; refreshTask keeps only the latest, and that is the one
        // onDestroy cancels.
        refreshTask = new RefreshLibraryTask();
        refreshTask.execute();
        break;
      }
      case R.id.action_settings:
        Intent settingsIntent = new Intent(this, GooglePlayMusicSettingsFragmentActivity.class);
        startActivityForResult(settingsIntent, 0);
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Hide the clear search button
    menu.findItem(R.id.action_clear_search).setVisible(false);

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    AppLog.logDebug("com.solrovia.playfi", "GooglePlayMyLibraryFragmentActivity - onConfigurationChanged");
    // onDevicesRefreshed runs before the superclass handles the new configuration.
    onDevicesRefreshed();
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Clearing the flag makes the next onResume reload the library.
    resumed = false;
  }

  @Override
  protected void onResume() {
    super.onResume();

    if(ConnectionStateManager.getInstance().isConnected()) {
      // Skip the reload on the first resume after onCreate, which already started loading
      if(!resumed) {

        // A reload happens only while ConnectionStateManager reports a connection; a running load
        // is cancelled first so two loads don't write the shared lists at once.
        cancelLoadTask();
        loadTask = new LoadLibraryTask();
        loadTask.execute();
      }
    }

  }

  @Override
  protected void onStop() {
    super.onStop();
    // Also cleared here, so a return after the activity was stopped reloads too.
    resumed = false;


  }

  @Override
  public void onDestroy() {
    AppLog.logInfo("com.solrovia.playfi", "GooglePlayMyLibraryFragmentActivity - onDestroy()");
    // The load task is cancelled only if it is running, while the refresh task is cancelled
    // whenever one exists; its onCancelled then closes the dialog through the handler.
    cancelLoadTask();

    if(refreshTask != null) {
      refreshTask.cancel(true);
    }
    super.onDestroy();
  }

}
