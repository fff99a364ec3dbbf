/*
 * Shows the now-playing screen for a Pandora station by overriding hooks of a shared base
 * now-playing fragment, which supply the audio source, colors, title, controls and track text.
 * Track, station, rating and station id come from the ControllerManager singleton.
 * updateNowPlayingViews re-reads the current track, and the info panel (explanation text shown
 * while the album art is minimized) depends on it. Thumb clicks start at most one background
 * RatingTask at a time; it rates the track, sends skip-limit or error intents over the local
 * broadcast manager and refreshes the controls. A receiver registered in onActivityCreated and
 * unregistered in onNowPlayingDestroyed updates the title and thumbs, and onPause cancels pending
 * rating tasks.
 */
package com.solrovia.playfi.pandora.ui.nowplaying;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.pandora.ui.PandoraManager;
import com.solrovia.playfi.pandora.ui.bookmark.TrackBookmarker;
import com.solrovia.playfi.sdk.config.ApiException;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.config.PandoraPlaylist;
import com.solrovia.playfi.sdk.config.PandoraRating;
import com.solrovia.playfi.sdk.config.PandoraTrack;
import com.solrovia.playfi.sdk.config.ResultCode;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;

public class NowPlayingFragment extends com.solrovia.playfi.widget.NowPlayingFragment {
   /**
    * Prepended to every message this class logs under the base class's logTag.
    */
   private final String logPrefix = "NowPlayingFragment - ";
   /**
    * Rating tasks keyed by getControlLookupId, so onPause can cancel any that are unfinished; a
    * second put with the same key replaces the earlier task.
    */
   private final Map<String, RatingTask> ratingTasks = new LinkedHashMap<>();

   private TrackBookmarker bookmarkManager;
   private ControllerManager controller;
   /**
    * Cached by updateNowPlayingViews; isControlEnabled, onAlbumArtClicked, showInfo and
    * onNextTrackNotSkippable read this copy, so they reflect the last view refresh rather than the
    * controller's current state.
    */
   private PandoraTrack track;
   /**
    * Read once in onNowPlayingCreated; the rename handler reads getName() from this same object
    * rather than fetching the station again.
    */
   private PandoraPlaylist playlist;
   private TextView infoTextView;
   private View albumArtView;
   private RelativeLayout albumArtHolder;
   /**
    * Whether the info panel should be shown; saved and restored through the "info_is_showing"
    * bundle key.
    */
   private boolean infoShowing;
   /**
    * Non-null while a rating is in flight; startRating uses it as the gate, and onPostExecute and
    * onPause reset it.
    */
   private RatingTask ratingTask;
   private BroadcastReceiver receiver;

   /**
    * The size the album art last animated to, so repeated maximize or minimize calls return
    * without starting a new animation.
    */
   enum DisplayState {
      MAXIMIZED, MINIMIZED
   }

   /**
    * Starts MAXIMIZED, so the first hideInfo animates nothing and the first showInfo runs the
    * shrink animation.
    */
   private DisplayState displayState = DisplayState.MAXIMIZED;

   @Override
   protected void onNowPlayingCreated(Bundle savedInstanceState) {
      // Needed so the framework calls onCreateOptionsMenu and onPrepareOptionsMenu for this
      // fragment.
      setHasOptionsMenu(true);

      controller = ControllerManager.getInstance();
      playlist = controller.getCurrentStation();

      // The progress dialog appears only on a fresh creation with a current station; when restored
      // from saved state it is not shown again.
      if (savedInstanceState == null && playlist != null) {
         showProgressDialog();
      }
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // The bookmarker is obtained with the themed context, which is available once the activity
      // exists.
      bookmarkManager = PandoraManager.getInstance().getBookmarker(getThemedContext());

      final IntentFilter filter = new IntentFilter();
      filter.addAction("com.solrovia.playfi.pandora.rename_station_success");
      filter.addAction("com.solrovia.playfi.sdk.tidal.update_rating");
      receiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
               case "com.solrovia.playfi.pandora.rename_station_success": {
                  ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                  if (actionBar != null) {
                     actionBar.setTitle(playlist.getName());
                  }
                  break;
               }
               // Marks thumbs down selected and clears thumbs up directly on the views, without
               // consulting controller.getRating().
               case "com.solrovia.playfi.sdk.tidal.update_rating":
                  getControlView(PlaybackControl.THUMBS_DOWN).setSelected(true);
                  getControlView(PlaybackControl.THUMBS_UP).setSelected(false);
                  break;
               default: break;
            }
         }
      };
      // Registered with the local broadcast manager; onNowPlayingDestroyed unregisters the same
      // receiver object.
      getLocalBroadcastManager().registerReceiver(receiver, filter);
   }

   @SuppressLint("PrivateResource")
   @Override
   protected void onNowPlayingViewCreated(Context context, View root, Bundle savedInstanceState) {
      infoTextView = (TextView) root.findViewById(R.id.infoTextView);
      albumArtView = root.findViewById(R.id.infoAlbumArtImageView);
      albumArtHolder = (RelativeLayout) root.findViewById(R.id.albumArtImageViewHolder);
      // Top padding grows by the appcompat action bar height, which the SuppressLint covers
      // because that dimension is a private appcompat resource.
      root.setPadding(root.getPaddingLeft(),
            (int)(root.getPaddingTop() + getResources().getDimension(R.dimen.abc_action_bar_default_height_material)),
            root.getPaddingRight(),
            root.getPaddingBottom());
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Starts true, so both of this fragment's own items report the click as consumed even when
      // nothing is done, such as an already bookmarked track.
      boolean handled = true;
      switch (item.getItemId()) {
         case R.id.action_bookmark: {
            // Reads the track from the controller rather than the cached field, so it is current
            // at click time.
            PandoraTrack currentTrack = controller.getCurrentTrack();
            if (currentTrack != null && !currentTrack.isBookmarked()) {
               bookmarkManager.bookmark(currentTrack);
            }
            break;
         }

         case R.id.action_sign_out:
            // When isSolroviaOverride() is true, sign-out is consumed without any broadcast.
            if (!ApplicationSingleton.isSolroviaOverride()) {
               // This fragment only sends the logout action; whatever handles it is registered
               // elsewhere.
               Intent i = new Intent();
               i.setAction("com.solrovia.playfi.pandora.logout_dialog_fragment");
               getLocalBroadcastManager().sendBroadcast(i);
            }
            break;

         default:
            handled = super.onOptionsItemSelected(item);
            break;
      }
      return handled;
   }

   @Override
   public void onPrepareOptionsMenu(Menu menu) {
      MenuItem bookmarkItem = menu.findItem(R.id.action_bookmark);
      if (bookmarkItem != null) {
         // The bookmark item is visible only when there is a current track and
         // isAdvertisementPlaying() is false.
         bookmarkItem.setVisible(controller.getCurrentTrack() != null && !controller.isAdvertisementPlaying());
      }
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      // Inflates the Pandora items before the base class adds its own to the same menu.
      inflater.inflate(R.menu.pandora_now_playing, menu);
      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   protected PlayerTypes.MusicService getAudioSource() {
      return PlayerTypes.MusicService.PANDORA_MEDIA;
   }

   @Override
   protected SpeakerEnums.ZoneLayout getZone() {
      return ApplicationSingleton.getInstance().getActiveZone();
   }

   @Override
   protected int getThemeResId() {
      return R.style.Theme_Pandora;
   }

   @Override
   protected CharSequence getActionBarTitle() {
      // A shuffle station shows the Pandora_Shuffle string instead of its name, and with no
      // station the title is null.
      return playlist != null ?
         (playlist.isShuffle() ? getResources().getString(R.string.Pandora_Shuffle) : playlist.getName()) :
         null;
   }

   @Override
   protected int getServiceIconResId() {
      return R.drawable.pandora_list_icon;
   }

   @Override
   protected int getStatusBarColorResId() {
      return R.color.generic_noskin_material_now_playing_colorPrimaryDark;
   }

   @Override
   protected int getDefaultStatusBarColorResId() {
      return R.color.pandora_material_colorPrimaryDark;
   }

   @Override
   protected int getActionBarColorResId() {
      return R.color.generic_noskin_material_now_playing_colorPrimary;
   }

   @Override
   protected int getDefaultActionBarColorResId() {
      return R.color.pandora_material_colorPrimary;
   }

   @Override
   protected boolean hasSeekBar() {
      return false;
   }

   @Override
   protected void saveViewState(Bundle bundle) {
      // Shares its key with restoreViewState; a bundle without the key restores false.
      bundle.putBoolean("info_is_showing", infoShowing);
   }

   @Override
   protected void restoreViewState(Bundle bundle) {
      infoShowing = bundle.getBoolean("info_is_showing");
   }

   @Override
   protected void updateNowPlayingViews(ImageView albumArt, TextView line1, TextView line2, TextView line3,
      boolean initialLoad) {

      // The track is re-read on every call. With no track the else branch blanks the text, art
      // and info.
      track = controller.getCurrentTrack();
      if (track != null) {

         line1.setText(track.getTitle());
         // A layout with a third line gets artist and album separately; otherwise both are joined
         // on line2, e.g. artist "A" and album "B" give "A - B", only album "B" gives "B", and
         // neither gives an empty string.
         if (line3 != null) {
            line2.setText(track.getArtist());
            line3.setText(track.getAlbum());
         } else {
            String trackOrArtist = "";
            if (!StringUtils.isEmpty(track.getArtist())) {
               trackOrArtist = track.getArtist();
            }
            if (!StringUtils.isEmpty(track.getAlbum())) {
               if (!StringUtils.isEmpty(trackOrArtist)) {
                  trackOrArtist += " - ";
               }
               trackOrArtist += track.getAlbum();
            }
            line2.setText(trackOrArtist);
            // Selecting the TextView is what lets a marquee-ellipsized TextView scroll the
            // combined text.
            line2.setSelected(true);
         }

         // Art for the active zone comes from PlayerManager; when it returns null the base class's
         // default now-playing art is used.
         Bitmap art = PlayerManager.getInstance().getAlbumArt(false, ApplicationSingleton.getInstance().getActiveZone());
         if (art != null) {
            albumArt.setImageBitmap(art);
         } else {
            albumArt.setImageResource(getNowPlayingArtResId());
         }

         // The info panel is restored only if it was showing and isAdvertisementPlaying() is
         // false; otherwise the art is maximized.
         if (infoShowing) {
            if (!controller.isAdvertisementPlaying()) {
               showInfo(albumArt);
            } else {
               hideInfo(albumArt);
            }
         } else {
            hideInfo(albumArt);
         }
      } else {
         // With the cached track now null, isControlEnabled disables every control; infoShowing
         // and displayState are left unchanged.
         AppLog.logWarning(logTag, logPrefix + " onTrackStarted - metadata was null");
         line1.setText(null);
         line2.setText(null);
         if (line3 != null) {
            line3.setText(null);
         }
         albumArt.setImageResource(getNowPlayingArtResId());
         infoTextView.setText(null);
      }

      // getActivity() is null once detached; invalidating makes onPrepareOptionsMenu re-check
      // bookmark visibility for the new track.
      if (getActivity() != null) {
         getActivity().supportInvalidateOptionsMenu();
      }
   }

   @Override
   protected boolean isControlEnabled(PlaybackControl control) {
      // With no cached track every control is disabled; otherwise next needs an unbookmarked
      // track, thumbs follow isRatingAllowed(), and play/pause and any other control are enabled.
      boolean enabled = false;
      if (track != null) {
         switch (control) {
            case NEXT_TRACK:
               if (!track.isBookmarked()) {
                  enabled = true;
               }
               break;
            case THUMBS_DOWN:
            case THUMBS_UP:
               enabled = track.isRatingAllowed();
               break;
            default:
               enabled = true;
               break;
         }
      }

      return enabled;
   }

   @Override
   protected void onAlbumArtClicked(View albumArt) {
      // The base handling runs first, then the info panel toggles.
      super.onAlbumArtClicked(albumArt);
      // Info toggles only when there is a track and isAdvertisementPlaying() is false.
      if (track != null && !controller.isAdvertisementPlaying()) {
         if (infoShowing) {
            hideInfo((ImageView) albumArt);
         } else {
            showInfo((ImageView) albumArt);
         }
      }
   }

   @Override
   protected ArrayList<PlaybackControl> getPlaybackControls() {
      // A new list on each call, holding thumbs down, thumbs up, play/pause and next.
      final ArrayList<PlaybackControl> pandoraControls = new ArrayList<>();

      pandoraControls.add(PlaybackControl.THUMBS_DOWN);
      pandoraControls.add(PlaybackControl.THUMBS_UP);
      pandoraControls.add(PlaybackControl.PLAY_PAUSE);
      pandoraControls.add(PlaybackControl.NEXT_TRACK);

      return pandoraControls;
   }

   @Override
   protected boolean isThumbsDownSelected() {
      // Selection comes from the controller's rating; doInBackground uses these checks to avoid
      // sending a rating that is already set.
      return controller.getRating() == PandoraRating.THUMBS_DOWN;
   }

   @Override
   protected boolean isThumbsUpSelected() {
      return controller.getRating() == PandoraRating.THUMBS_UP;
   }

   @Override
   protected void onThumbsDownClicked(View thumbsDown) {
      startRating(PlaybackControl.THUMBS_DOWN);
   }

   @Override
   protected void onThumbsUpClicked(View thumbsUp) {
      startRating(PlaybackControl.THUMBS_UP);
   }

   @Override
   protected void onNextClicked(View nextTrack) {
      // Skipping proceeds only when dispatchCommand returns true; otherwise the skip-limit dialog is
      // requested. The result is unboxed, so it must not be null.
      if ((Boolean) PlayerManager.getInstance().dispatchCommand(391802,
            new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", ApplicationSingleton.getInstance().getActiveZone(),
                  Boolean.valueOf(true)})) {
         // The base class performs the actual skip.
         super.onNextClicked(nextTrack);
      } else {
         Intent i = new Intent();
         i.setAction("com.solrovia.playfi.pandora.skip_limit_dialog_fragment");
         getLocalBroadcastManager().sendBroadcast(i);
      }
   }

   @Override
   protected final void onNextTrackNotSkippable() {
      // Sends the skip-limit action unless the cached track is bookmarked; with no track it is
      // still sent.
      if (track == null || !track.isBookmarked()) {
         Intent i = new Intent();
         i.setAction("com.solrovia.playfi.pandora.skip_limit_dialog_fragment");
         getLocalBroadcastManager().sendBroadcast(i);
      }
   }

   private void showInfo(ImageView albumArt) {
      infoShowing = true;

      // Only the station id is stored under this name; with either it or the track null, the info
      // text is cleared while the art still minimizes.
      String deviceID = controller.getStationId();
      String infoText = null;
      if (track != null && deviceID != null) {
         infoText = getString(R.string.Explanation, track.getTitle(), track.getArtist(), deviceID);
      }
      infoTextView.setText(infoText);

      minimizeAlbumArt(albumArt);
   }

   private void hideInfo(ImageView albumArt) {
      // The flag is cleared after the animation starts; infoTextView keeps its text.
      maximizeAlbumArt(albumArt);

      infoShowing = false;
   }

   private void maximizeAlbumArt(final ImageView albumArt) {
      AppLog.logDebug(logTag, logPrefix + " maximizeAlbumArtDisplay() called with: albumArtImageView = [" +
            albumArt + "]");
      if (displayState == DisplayState.MAXIMIZED) {
         return;
      }
      displayState = DisplayState.MAXIMIZED;

      AnimatorSet set = new AnimatorSet();

      albumArt.setPivotX(albumArt.getLeft() + albumArt.getWidth());

      // Move album art
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) albumArtView.getLayoutParams();
      // Size and margins are read from albumArtView as the small state and from albumArtHolder as
      // the large state, while the animation writes into albumArt's own layout params.
      final int bottomMargin = layoutParams.bottomMargin;
      final int topMargin = layoutParams.topMargin;
      final int leftMargin = layoutParams.leftMargin;
      final int rightMargin = layoutParams.rightMargin;

      // Animations
      int mediumAnimTime = getResources().getInteger(R.integer.config_mediumAnimTime);

      // Sizes are captured once before the animation starts, so changes during it are not
      // followed.
      final int albumArtHeight = albumArtView.getHeight();
      final int albumArtWidth = albumArtView.getWidth();

      final int albumHolderHeight = albumArtHolder.getHeight();
      final int albumHolderWidth = albumArtHolder.getWidth();

      // Animated values are unused; only getAnimatedFraction(), going from 0 to 1 over the
      // duration, drives the interpolation.
      ValueAnimator animator = ValueAnimator.ofFloat(0, 0);
      animator.setDuration(mediumAnimTime);
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
         @Override
         public void onAnimationUpdate(ValueAnimator animation) {
            // Size grows from albumArtView's to the holder's, e.g. art 200, holder 400 and
            // fraction 0.5 give 300; margins shrink to 0, e.g. top 40 at fraction 0.5 gives 20.
            int width = albumArtWidth + (int) ((albumHolderWidth - albumArtWidth) * animation.getAnimatedFraction());
            int height = albumArtHeight + (int) ((albumHolderHeight - albumArtHeight) * animation.getAnimatedFraction());

            int newMarginBottom = bottomMargin - (int) ((bottomMargin + 0) * animation.getAnimatedFraction());
            int newMarginTop = topMargin - (int) ((topMargin + 0) * animation.getAnimatedFraction());
            int newMarginLeft = leftMargin - (int) ((leftMargin + 0) * animation.getAnimatedFraction());
            int newMarginRight = rightMargin - (int) ((rightMargin + 0) * animation.getAnimatedFraction());

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) albumArt.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            layoutParams.bottomMargin = newMarginBottom;
            layoutParams.leftMargin = newMarginLeft;
            layoutParams.topMargin = newMarginTop;
            layoutParams.rightMargin = newMarginRight;

            // Setting the params again each frame is what makes the new size and margins take
            // effect.
            albumArt.setLayoutParams(layoutParams);
         }
      });

      set.play(animator);
      set.start();

   }

   private void minimizeAlbumArt(final ImageView albumArt) {
      AppLog.logDebug(logTag, logPrefix + " minimizeAlbumArtDisplay() called with: albumArtImageView = [" +
            albumArt + "]");
      if (displayState == DisplayState.MINIMIZED) {
         return;
      }
      displayState = DisplayState.MINIMIZED;

      // Posting defers the reads of sizes and margins to a later turn of the UI thread's queue,
      // after pending layout; displayState is already MINIMIZED, so a second call before then
      // returns early.
      albumArt.post(new Runnable() {
         @Override
         public void run() {
            AnimatorSet set = new AnimatorSet();

            albumArt.setPivotX(albumArt.getLeft() + albumArt.getWidth());

            // Move album art
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) albumArtView.getLayoutParams();
            final int bottomMargin = layoutParams.bottomMargin;
            final int topMargin = layoutParams.topMargin;
            final int leftMargin = layoutParams.leftMargin;
            final int rightMargin = layoutParams.rightMargin;

            // Animations
            int mediumAnimTime = getResources().getInteger(R.integer.config_mediumAnimTime);

            final int albumArtHeight = albumArtView.getHeight();
            final int albumArtWidth = albumArtView.getWidth();

            final int albumHolderHeight = albumArtHolder.getHeight();
            final int albumHolderWidth = albumArtHolder.getWidth();

            ValueAnimator animator = ValueAnimator.ofFloat(0, 0);
            animator.setDuration(mediumAnimTime);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
               @Override
               public void onAnimationUpdate(ValueAnimator animation) {

                  // This is the reverse of maximizeAlbumArt: the size shrinks from the holder size
                  // to albumArtView's size while the margins grow from 0 to albumArtView's
                  // margins. Example: holder 400, art 200, fraction 0.25 gives width 350.
                  int width = albumHolderWidth -
                        (int) ((albumHolderWidth - albumArtWidth) * animation.getAnimatedFraction());
                  int height = albumHolderHeight -
                        (int) ((albumHolderHeight - albumArtHeight) * animation.getAnimatedFraction());

                  // At fraction 0.5 with albumArtView's bottom margin 40, the margin is 20,
                  // reaching 40 at the end.
                  int newMarginBottom = 0 + (int) ((bottomMargin + 0) * animation.getAnimatedFraction());
                  int newMarginTop = 0 + (int) ((topMargin + 0) * animation.getAnimatedFraction());
                  int newMarginLeft = 0 + (int) ((leftMargin + 0) * animation.getAnimatedFraction());
                  int newMarginRight = 0 + (int) ((rightMargin + 0) * animation.getAnimatedFraction());

                  RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) albumArt.getLayoutParams();
                  layoutParams.width = width;
                  layoutParams.height = height;
                  layoutParams.bottomMargin = newMarginBottom;
                  layoutParams.leftMargin = newMarginLeft;
                  layoutParams.topMargin = newMarginTop;
                  layoutParams.rightMargin = newMarginRight;

                  albumArt.setLayoutParams(layoutParams);
               }
            });

            set.play(animator);
            set.start();
         }
      });
   }

   /**
    * Each control type gets its own key built from its string form.
    */
   private String getControlLookupId(PlaybackControl control) {
      return "getRatingTaskLookupID-" + control;
   }

   @Override
   public void onPause() {
      super.onPause();
      // Only unfinished tasks are cancelled; the map and the gate are then reset so a click after
      // resuming can start a new rating.
      for (RatingTask task : ratingTasks.values()) {
         if (task.getStatus() != PriorityAsyncTask.Status.FINISHED) {
            task.cancel(true);
         }
      }
      ratingTasks.clear();
      ratingTask = null;
   }

   private void startRating(PlaybackControl controlType) {
      // Only one rating runs at a time, and clicks on either thumb are dropped until
      // onPostExecute or onPause clears ratingTask.
      if (ratingTask == null) {
         // The constructor registers the task in ratingTasks before it executes.
         ratingTask = new RatingTask(controlType);
         //noinspection unchecked
         ratingTask.execute();
      }
   }

   private class RatingTask extends PriorityAsyncTask<Void, Void, ResultCode> {
      private final PlaybackControl ratingType;

      public RatingTask(PlaybackControl ratingType) {
         super();
         this.ratingType = ratingType;
         ratingTasks.put(getControlLookupId(this.ratingType), this);
      }

      @Override
      protected int getPriority() {
         // Fixed priority handed to PriorityAsyncTask.
         return 5;
      }

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         View view = getControlView(ratingType);
         setControlEnabled(view, true, false);
      }

      @Override
      protected ResultCode doInBackground(Void... params) {
         // Stays null when the clicked thumb is already selected, e.g. thumbs up on a thumbs-up
         // track sends nothing and returns ALREADY_SELECTED.
         PandoraRating rating = null;
         switch (ratingType) {
            case THUMBS_UP:
               if (!isThumbsUpSelected()) {
                  rating = PandoraRating.THUMBS_UP;
               }
               break;
            case THUMBS_DOWN:
               if (!isThumbsDownSelected()) {
                  rating = PandoraRating.THUMBS_DOWN;
               }
               break;
         }

         if (rating != null) {
            try {
               controller.rateCurrentTrack(rating);
            } catch (ApiException apiException) {
               // A skip-limit failure only requests the dialog for thumbs down; thumbs up hitting
               // the limit is silent, and every other failure broadcasts an error toast with the
               // result code.
               if (apiException.getResultCode() == ResultCode.SKIP_LIMIT_REACHED) {
                  if (rating == PandoraRating.THUMBS_DOWN) {
                     Intent i = new Intent();
                     i.setAction("com.solrovia.playfi.pandora.skip_limit_dialog_fragment");
                     getLocalBroadcastManager().sendBroadcast(i);
                  }
               } else {
                  Intent i = new Intent();
                  i.setAction("com.solrovia.playfi.pandora.error_toast");
                  i.putExtra("error_code_enum", apiException.getResultCode());
                  getLocalBroadcastManager().sendBroadcast(i);
               }
               // The failure code is handed to onPostExecute, which decides whether to refresh
               // the controls.
               return apiException.getResultCode();
            }
         }
         return rating == null ? ResultCode.ALREADY_SELECTED : ResultCode.SUCCESS;
      }

      @Override
      protected void onPostExecute(ResultCode result) {
         super.onPostExecute(result);
         // Removes the task from the map regardless of the result.
         ratingTasks.remove(getControlLookupId(ratingType));

         // Because && binds tighter than ||, thumbs up always refreshes, while thumbs down
         // refreshes only on SKIP_LIMIT_REACHED or ALREADY_SELECTED; a successful or otherwise
         // failing thumbs down does not.
         if (ratingType == PlaybackControl.THUMBS_DOWN &&
            (result == ResultCode.SKIP_LIMIT_REACHED || result == ResultCode.ALREADY_SELECTED) ||
            ratingType == PlaybackControl.THUMBS_UP) {
            refreshControls();
         }
         // Clearing the gate last lets the next thumb click start a new task.
         ratingTask = null;
      }
   }

   @Override
   protected void onNowPlayingDestroyed() {
      // Unregisters the receiver registered in onActivityCreated before the base teardown.
      getLocalBroadcastManager().unregisterReceiver(receiver);
      super.onNowPlayingDestroyed();
   }
}
