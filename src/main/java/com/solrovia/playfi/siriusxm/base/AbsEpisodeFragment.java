/*
 * Shows a list of episodes that a subclass fetches, and turns row taps into playback or dialog
 * requests sent as local broadcasts. createTask returns a LoadEpisodesTask, which runs the
 * abstract fetchResultSet in the background, stores the result in resultSet and broadcasts it on
 * the more-data action. readItemCount takes the set back from that broadcast, and buildItems turns
 * its episodes into rows, each carrying a ShowEpisodeInfo payload. Selecting a row either opens
 * the now-playing screen, shows a pause-point-lost dialog or starts a PlayEpisodeTask.
 * onPlaybackFinished clears the pending task so that the next selection can start another.
 */
package com.solrovia.playfi.siriusxm.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.siriusxm.ApiConstants;
import com.solrovia.playfi.sdk.siriusxm.Show;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorCode;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorHandler;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmException;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.sdk.siriusxm.ShowCategory;
import com.solrovia.playfi.sdk.siriusxm.EpisodeResultSet;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmEpisode;
import com.solrovia.playfi.siriusxm.SiriusXMSessionState;
import com.solrovia.playfi.siriusxm.dialog.SiriusXmDialogFragment;
import com.solrovia.playfi.siriusxm.tasks.PlayEpisodeTask;
import com.solrovia.playfi.siriusxm.tasks.PlaybackCallback;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply fetchResultSet and can override showsAirDate, isPlayableOnly and
 * showsContextMenu to change how rows are built.
 */
public abstract class AbsEpisodeFragment extends BaseSelectableListFragment implements PlaybackCallback {

  /**
   * Used for played status, the current playback metadata, the ad state and the playback mode.
   */
  protected SiriusXmService sxmManager;

  /**
   * Written by the background fetch, overwritten from the result broadcast in readItemCount, saved
   * and restored with instance state, and returned by refreshTabs.
   */
  protected EpisodeResultSet resultSet;

  private ApplicationSingleton sessionManager;

  private PlayerManager playerManager;

  private SiriusXMSessionState pauseChecker;

  private LocalBroadcastManager broadcastManager;

  /**
   * Non-null while a PlayEpisodeTask is pending; onItemSelected starts a new one only when this is
   * null, and onPlaybackFinished clears it.
   */
  private PlayEpisodeTask loadTask;

  @Override
  public void onAttach(Context context) {
    // The singletons are looked up once on attach, so every handler below depends on attach having
    // run first.
    super.onAttach(context);
    sxmManager = SiriusXmService.getInstance();
    sessionManager = ApplicationSingleton.getInstance();
    playerManager = PlayerManager.getInstance();
    pauseChecker = SiriusXMSessionState.getInstance();
    // Cached so it can be handed to PlayEpisodeTask.
    broadcastManager = getBroadcastManager();
  }

  @Override
  protected void onItemViewClick(View v, ListItemData itemData, int position) {

    super.onItemViewClick(v, itemData, position);

    // The cast relies on buildItems having set a ShowEpisodeInfo payload on every row.
    ShowEpisodeInfo showEpisodeInfo = (ShowEpisodeInfo) itemData.getPayload();

    Intent intent = new Intent();
    intent.setAction("com.solrovia.playfi.siriusxm.generic_dialog_fragment");
    intent.putExtra("com.solrovia.playfi.siriusxm.dialog_type",
        SiriusXmDialogFragment.DialogType.CHANNEL_FAVORITE.ordinal());
    intent.putExtra("is_on_demand_episode", true);
    intent.putExtra("com.solrovia.playfi.siriusxm.show_episode_info", showEpisodeInfo);
    getBroadcastManager().sendBroadcast(intent);
  }

  @Override
  protected List<ListItemData> buildItems(Object dataSet) {

    ArrayList<ListItemData> result = new ArrayList<ListItemData>();
    if (dataSet != null) {

      EpisodeResultSet resultSet = (EpisodeResultSet) dataSet;
      List<Show> shows = resultSet.getShows();
      List<SiriusXmEpisode> episodes = resultSet.getEpisodes();

      int count = (episodes != null) ? episodes.size() : 0;
      // Declared outside the loop but reset for each episode, so an episode whose show id matches
      // no show gets null.
      Show currentShow = null;

      for (int j = 0; j < count; j++) {

        SiriusXmEpisode episode = episodes.get(j);

        if (episode != null && (!isPlayableOnly() || episode.getSelected())) {

          ListItemData listItemData;

          if (showsContextMenu()) {
            listItemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_INFO_PLAYICON_CONTEXT_MENU);
          } else {
            listItemData = new ListItemData(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_INFO_PLAYICON);
          }

          // When neither hook is set, a title is set only if the aired date is present and the
          // episode number is non-zero; otherwise the row has no title.
          if (showsAirDate() || isPlayableOnly()) {
            listItemData.setTitle(episode.getName());
          } else if (episode.getAiredDate() != null && episode.getEpisodeNumber() != 0) {
            String title = "";
            if (episode.getSpecial()) {
              title = title + episode.getName();
            } else {
              // Value is in seconds; derive the time of day from it.
              String suffix = "AM";
              // Example: 50400 seconds gives 50400 / 3600 = 14, and 14 % 24 = 14, which is at
              // least 12, so the suffix is PM; the minutes are 840 % 60 = 0 and the hours 14 % 12
              // = 2, so the title ends in "02:00 PM".
              if (((episode.getEpisodeNumber() / 3600) % 24) >= 12) {
                suffix = "PM";
              }
              long min = (episode.getEpisodeNumber() / 60) % 60;
              long hrs = (episode.getEpisodeNumber() / 3600) % 12;
              title = title + episode.getAiredDate() + " " + String.format(Locale.getDefault(), "%02d:%02d", hrs, min);
              title = title + " " + suffix;
            }
            listItemData.setTitle(title);
          }
          listItemData.setLabel(episode.getDescription());

          // The played status is looked up by the episode id and mapped to a consumption-meter
          // icon; any other status leaves the row without an icon.
          ApiConstants.PlayedStatus status = sxmManager.getChannelByName(episode.getId());
          switch (status) {
            case PARTIALLY_PLAYED: {
              listItemData.setIcon(ContextCompat.getDrawable(getContext(),
                  R.drawable.sirius_consumption_meter_half_listened));
              break;
            }
            case FULLY_PLAYED: {
              listItemData.setIcon(
                  ContextCompat.getDrawable(getContext(), R.drawable.sirius_consumption_meter_finished));
              break;
            }
            case NEVER_PLAYED: {
              listItemData.setIcon(
                  ContextCompat.getDrawable(getContext(), R.drawable.sirius_consumption_meter_half_unlistened));
              break;
            }
            default:
              break;
          }

          String footer = "";
          // Example: 45 days uses the day plural with quantity 45 but prints "30+"; 10 days prints
          // 10. With zero or negative days, the hours are used if positive (5 hours prints 5);
          // otherwise the minutes string is used.
          int remainingDays = (int) episode.getRemainingDays();
          if (remainingDays > 30) {
            footer = getResources().getQuantityString(R.plurals.SiriusXm_Episode_Expiry_Duration, remainingDays, "30+");
          } else if (remainingDays > 0) {
            footer = getResources().getQuantityString(R.plurals.SiriusXm_Episode_Expiry_Duration, remainingDays,
                remainingDays);
          } else if (remainingDays < 1) {
            int remainingHours = (int) episode.getRemainingHours();
            if (remainingHours > 0) {
              footer = getResources().getQuantityString(R.plurals.SiriusXm_Episode_Expiry_Duration_Hrs, remainingHours,
                  remainingHours);
            } else {
              int remainingMins = (int) episode.getRemainingMinutes();
              footer = String.format(getResources().getString(R.string.SiriusXm_Episode_Expiry_Duration_Mins),
                  String.valueOf(remainingMins));
            }
          }
          listItemData.setFooter(footer);

          // Reset for each episode. The loop does not stop at the first match, so with duplicate
          // show ids the last matching show wins.
          currentShow = null;
          for (Show show : shows) {
            if (episode.getShowId() != null && show != null && show.getId() != null && episode.getShowId()
                .contentEquals(show.getId())) {
              currentShow = show;
            }
          }

          listItemData.setPayload(new ShowEpisodeInfo(episode, currentShow));

          // Rows within three days of expiry, including those at zero or negative days, get the
          // red secondary tint.
          listItemData.setSecondaryTint(false, (remainingDays <= 3) ? ContextCompat
              .getColor(getActivity().getApplicationContext(), R.color.siriusxm_red) : ContextCompat
              .getColor(getActivity().getApplicationContext(), R.color.generic_noskin_textview_list_item_title_color));

          result.add(listItemData);
        }
      }
    }

    return result;
  }

  /**
   * When true, the title is the episode name instead of the formatted date and time.
   */
  protected boolean showsAirDate() {
    return false;
  }

  /**
   * When true, only episodes marked selected are listed and titles use the episode name.
   */
  protected boolean isPlayableOnly() {
    return false;
  }

  /**
   * Chooses the row type that has a context menu.
   */
  protected boolean showsContextMenu() {
    return true;
  }

  @Override
  protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData itemData) {

    ShowEpisodeInfo showEpisodeInfo = (ShowEpisodeInfo) itemData.getPayload();
    SiriusXmEpisode episode = showEpisodeInfo.getEpisode();
    boolean isSelectedEpisodeAlreadyPlaying = false;

    if (playerManager.isPrepared(sessionManager.getActiveZone()) || playerManager
        .isActive(sessionManager.getActiveZone())) {

      if (playerManager.getMediaType(sessionManager.getActiveZone()) == PlayerTypes.MusicService.SIRIUSXM_EPISODE) {
        if (sxmManager.getMetadata() != null && sxmManager.getMetadata() instanceof SiriusXmEpisode) {
          if (((SiriusXmEpisode) sxmManager.getMetadata()).getId().contentEquals(episode.getId())) {
            isSelectedEpisodeAlreadyPlaying = true;
          } else {
            AppLog.log(logTag, "========= getOnPauseChecked = " + pauseChecker.isActive());
            if (pauseChecker != null && !pauseChecker.isActive() && playerManager
                .isPrepared(sessionManager.getActiveZone()) && sxmManager.isAdPlaying()) {
              showPausePointLostDialog(showEpisodeInfo);
              return;
            }
          }
        }
      } else if (playerManager.getMediaType(sessionManager.getActiveZone()) == PlayerTypes.MusicService.SIRIUSXM_RADIO
          && sxmManager.getPlaybackMode() != ApiConstants.StreamType.LIVE) {
        AppLog.log(logTag, "========= getOnPauseChecked = " + pauseChecker.isActive());
        if (pauseChecker != null && !pauseChecker.isActive() && playerManager
            .isPrepared(sessionManager.getActiveZone()) && sxmManager.isAdPlaying()) {
          showPausePointLostDialog(showEpisodeInfo);
          return;
        }
      }
    }

    if (isSelectedEpisodeAlreadyPlaying) {
      AppLog.log(logTag, "================== SELECTED EPISODE IS ALREADY PLAYING =============");
      // Opens the now-playing screen instead of starting the same episode again.
      showNowPlaying();
    } else {
      AppLog.log(logTag, "================== SELECTED EPISODE IS   = " + episode.getName() + " Content ID = " + episode
          .getChannelId());
      // A tap made while a previous PlayEpisodeTask is still pending is ignored.
      if (loadTask == null) {
        // Passing this as the callback lets the task call onPlaybackFinished, which releases the
        // guard above.
        loadTask = new PlayEpisodeTask(showEpisodeInfo, broadcastManager, this);
        loadTask.execute();
      }
    }
  }

  private void showNowPlaying() {
    Intent intent = new Intent();
    intent.setAction("com.solrovia.playfi.siriusxm.now_playing_episode_fragment");
    getBroadcastManager().sendBroadcast(intent);
  }

  /**
   * The episode info travels with the dialog request.
   */
  private void showPausePointLostDialog(ShowEpisodeInfo showEpisodeInfo) {
    Intent intent = new Intent();
    intent.setAction("com.solrovia.playfi.siriusxm.generic_dialog_fragment");
    intent.putExtra("com.solrovia.playfi.siriusxm.dialog_type",
        SiriusXmDialogFragment.DialogType.PAUSE_POINT_LOST.ordinal());
    intent.putExtra("com.solrovia.playfi.siriusxm.show_episode_info", showEpisodeInfo);
    getBroadcastManager().sendBroadcast(intent);
  }

  @Override
  protected View createEmptyView(LayoutInflater inflater) {
    // The cast assumes the layout's root view is a TextView.
    View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
    TextView emptyMessage = (TextView) emptyView;
    emptyMessage.setText(this.getString(R.string.No_Content_Found));
    return emptyView;
  }

  @Override
  protected int getNoMoreDataMessageId() {
    return -1;
  }

  @Override
  protected int getContentThemeResId() {
    return R.style.Theme_SiriusXM_Episodes;
  }

  @Override
  protected int getPagerAdapter() {
    return 0;
  }

  @Override
  protected Object refreshTabs() {
    return resultSet;
  }

  protected abstract EpisodeResultSet fetchResultSet() throws SiriusXmException;

  @Override
  protected PriorityAsyncTask createTask(int firstItem, int count) {
    return new LoadEpisodesTask();
  }

  @Override
  protected void handleResultIntent(Intent resultIntent) {
    // Shows the same short toast for any result intent passed here.
    Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
  }

  @Override
  protected int readItemCount(Intent resultIntent) {

    // Reads the set sent by onFetchResult under "ResultSet" and keeps it in the field.
    resultSet = (EpisodeResultSet) resultIntent.getSerializableExtra("ResultSet");

    ShowCategory[] categories = resultSet.getCategories();
    // The count is the number of categories, not episodes, and is 0 when there are none.
    int count = (categories != null) ? categories.length : 0;

    return count;
  }

  @Override
  protected void saveResultSet(Bundle outState, String outKey) {
    // Stores the whole set, so rows can be rebuilt after recreation without fetching again.
    outState.putSerializable(outKey, resultSet);
  }

  @Override
  protected void restoreResultSet(Bundle savedInstanceState, String inKey) {
    resultSet = (EpisodeResultSet) savedInstanceState.getSerializable(inKey);
  }

  @Override
  protected String getLogTag() {
    return "AbsEpisodeFragment";
  }

  /**
   * Runs fetchResultSet in the background; onPostExecute passes the returned error code to
   * onFetchResult.
   */
  private class LoadEpisodesTask extends PriorityAsyncTask {

    /** The priority of this {@link PriorityAsyncTask}. */
    private static final int LOAD_EPISODES_PRIORITY = 3;

    @Override
    protected int getPriority() {
      return LOAD_EPISODES_PRIORITY;
    }

    @Override
    protected void onPostExecute(Object result) {
      onFetchResult((SiriusXmErrorCode) result);
    }

    @Override
    protected Object doInBackground(Object[] param) {
      return fetchEpisodes((Void[]) param);
    }

    /**
     * A thrown SiriusXmException becomes its error code, and resultSet keeps its previous value.
     */
    protected SiriusXmErrorCode fetchEpisodes(Void... param) {
      try {
        resultSet = fetchResultSet();
      } catch (SiriusXmException e) {
        return e.getErrorCode();
      }
      return SiriusXmErrorCode.SUCCESS;
    }

    protected void onFetchResult(SiriusXmErrorCode result) {

      // On success, the set is broadcast on the base class's more-data action, which is what
      // readItemCount later reads.
      if (result == SiriusXmErrorCode.SUCCESS) {

        Intent intent = new Intent();
        intent.setAction(getMoreDataAction());
        intent.putExtra("ResultSet", resultSet);
        intent.putExtra("NoMoreData", true);
        getBroadcastManager().sendBroadcast(intent);
      } else if (result == SiriusXmErrorCode.CONNECTION_FAILED || result == SiriusXmErrorCode.CONNECTION_TIMEOUT
          || result == SiriusXmErrorCode.SOCKET_TIMEOUT || result == SiriusXmErrorCode.SSL_PEER_UNVERIFIED
          || result == SiriusXmErrorCode.SSL_PROTOCOL_EXCEPTOION || result == SiriusXmErrorCode.UNKNOWN_HOST
          || result == SiriusXmErrorCode.LOGGED_SOMEWHERE_ELSE || result == SiriusXmErrorCode.INVALID_SESSION) {
        // Network, SSL and session errors go to the shared error handler along with the current
        // device.
        SiriusXmErrorHandler.getInstance().handleError(result, SiriusXmService.getInstance().getCurrentDevice());
      } else if (result == SiriusXmErrorCode.INTERNAL_ERROR) {
        // An internal error is only logged, and any other error code is dropped without feedback.
        AppLog.log(logTag, " INTERNAL ERROR OCCURED ");
      }
    }
  }

  @Override
  public void onPlaybackFinished() {
    // Called by PlayEpisodeTask through PlaybackCallback; clearing the task lets the next
    // selection start another one.
    if (loadTask != null) {
      loadTask = null;
    }
  }

  /**
   * The long click is consumed, returning true, only for the row of the episode currently loaded.
   */
  @Override
  protected boolean onItemLongClick(ListItemData itemData, int position) {
    // Every condition must hold before the ids are compared: the payload is a ShowEpisodeInfo, the
    // active zone is prepared or active, its media is a SiriusXM episode, and the current metadata
    // is a SiriusXmEpisode.
    if (itemData.getPayload() instanceof ShowEpisodeInfo && (playerManager.isPrepared(sessionManager.getActiveZone())
        || playerManager.isActive(sessionManager.getActiveZone())) && playerManager
        .getMediaType(sessionManager.getActiveZone()) == PlayerTypes.MusicService.SIRIUSXM_EPISODE
        && sxmManager.getMetadata() instanceof SiriusXmEpisode) {
      SiriusXmEpisode episode = (SiriusXmEpisode) sxmManager.getMetadata();
      if (((ShowEpisodeInfo) itemData.getPayload()).getEpisode().getId().contentEquals(episode.getId())) {
        return true;
      }
    }
    return false;
  }
}
