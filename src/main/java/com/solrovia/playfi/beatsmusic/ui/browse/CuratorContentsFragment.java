/*
 * Shows one curator's playlists as a paged list with a single tab. onCreate reads the curator id,
 * name, playlist count and follower count from the fragment arguments, and the header getters and
 * art URL methods build on those values. When the base class asks for a page, createTask returns a
 * PlaylistLoadTask that fetches that slice of the curator's playlists and reports the outcome as a
 * local broadcast, using getMoreDataAction on success or shouldShowActionBar on failure. Each
 * playlist row's popup menu hands its like and dislike entries to the shared controller for
 * rating.
 */
package com.solrovia.playfi.beatsmusic.ui.browse;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.solrovia.playfi.beatsmusic.ui.BeatsImageUrls;
import com.solrovia.playfi.beatsmusic.ui.playlists.BaseSearchMenuFragment;
import com.solrovia.playfi.beatsmusic.ui.playlists.UserPlaylistsFragment;
import com.solrovia.playfi.sdk.beatsmusic.BeatsException;
import com.solrovia.playfi.sdk.beatsmusic.BeatsMood;
import com.solrovia.playfi.sdk.beatsmusic.BeatsPlaylistResultSet;
import com.solrovia.playfi.sdk.beatsmusic.BeatsResult;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

/**
 * Displays a Curator's playlists.
 */
public class CuratorContentsFragment extends BaseSearchMenuFragment {

    /**
     * Returned by getPagerAdapter; it is static and not final, so one change applies to every
     * instance.
     */
    private static int PAGE_SIZE2 = 20;

    private String curatorName;
    private String curatorId;
    private int playlistCount;
    private int totalSubscribers;

    @Override
    protected String getLogTag() {
        return "BeatsCuratorContentsFragment";
    }

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        // getArguments must not be null here. The keys match those CuratorsFragment puts on its
        // broadcast when a curator row is tapped. A missing count key reads as 0 because
        // Bundle.getInt defaults to zero.
        final Bundle arguments = getArguments();
        curatorId = arguments.getString("com.solrovia.playfi.beatsmusic.extra.curator_id");
        curatorName = arguments.getString("com.solrovia.playfi.beatsmusic.extra.curator_name");
        playlistCount = arguments.getInt("com.solrovia.playfi.beatsmusic.extra.playlist_count");
        totalSubscribers = arguments.getInt("com.solrovia.playfi.beatsmusic.extra.total_subscribers");
    }

    @Override
    protected boolean shouldShowSingleTab() {
        return true;
    }

    @Override
    protected String getHeaderText1() {
        return curatorName;
    }

    @Override
    protected String getHeaderText2() {
        // Joins the count from the arguments, a space and the label from resources, e.g. 12
        // followed by the Playlists label.
        return playlistCount + " " + getResources().getString(R.string.Playlists);
    }

    @Override
    protected String getHeaderText3() {
        return totalSubscribers + " " + getResources().getString(R.string.Beats_Followers);
    }

    @Override
    protected String getOffscreenLimit() {
        // Returns the curator's image URL, built from curatorId with the curator art type.
        return BeatsImageUrls.getImageUrl(curatorId, BeatsImageUrls.ArtType.TYPE_CURATOR);
    }

    @Override
    protected String getHeaderBackgroundArtUrl() {
        return BeatsImageUrls.getBackgroundArtUrl(curatorId, BeatsImageUrls.ArtType.TYPE_CURATOR);
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_BeatsMusic_FindIt;
    }

    @Override
    protected int getPagerAdapter() {
        return PAGE_SIZE2;
    }

    @Override
    protected PriorityAsyncTask<Void, Void, ?> createTask(final int offset, final int limit) {
        return new PlaylistLoadTask(offset, limit);
    }

    @Override
    protected String shouldShowActionBar() {
        // Action of the failure broadcast that PlaylistLoadTask sends with an error_code extra.
        return "com.solrovia.playfi.beatsmusic.curator_playlist_fail";
    }

    @Override
    protected String getMoreDataAction() {
        // Action of the success broadcast carrying the ResultSet and NoMoreData extras;
        // PlaylistLoadTask reads it back through this getter.
        return "com.solrovia.playfi.beatsmusic.curator_playlist_success";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Beats_Curator);
    }

    @Override
    protected int getMenuResId() {
        return R.menu.generic_collapse_search_menu;
    }

    @Override
    protected int getItemMenuResId() {
        return R.menu.beatsmusic_subscribed_playlist_list_item_menu;
    }

    @Override
    protected void onPopupMenuShown(final PopupMenu menu, final ListItemData listItem, final int position) {
        // Only playlist payloads are handled; any other row leaves the menu as inflated.
        final Object payload = listItem.getPayload();
        if (payload instanceof UserPlaylistsFragment.PlaylistItem) {
            // Retrieve the playlist
            final UserPlaylistsFragment.PlaylistItem playlistItem = (UserPlaylistsFragment.PlaylistItem) payload;

            // All four entries are disabled before the controller is handed the playlist id and
            // the like and dislike items.
            final MenuItem likeItem = menu.getMenu().findItem(R.id.like);
            likeItem.setEnabled(false);

            final MenuItem dislikeItem = menu.getMenu().findItem(R.id.dislike);
            dislikeItem.setEnabled(false);

            menu.getMenu().findItem(R.id.subscribeToPlaylist).setEnabled(false);
            menu.getMenu().findItem(R.id.addToPlaylist).setEnabled(false);

            controller.toggleRating(playlistItem.getPlaylistId(), likeItem, dislikeItem);
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(final PopupMenu menu, final MenuItem item, final ListItemData listItem,
            final int position) {
        // Stays false for addToPlaylist, subscribeToPlaylist and any non-playlist row, so those
        // clicks are reported as not handled here.
        boolean ret = false;
        final Object payload = listItem.getPayload();
        if (payload instanceof UserPlaylistsFragment.PlaylistItem) {
            // Retrieve the playlist ID and menu items
            final String playlistId = ((UserPlaylistsFragment.PlaylistItem) payload).getPlaylistId();
            final MenuItem likeItem = menu.getMenu().findItem(R.id.like);
            final MenuItem dislikeItem = menu.getMenu().findItem(R.id.dislike);

            switch (item.getItemId()) {
                case R.id.like: {
                    // The controller receives both menu items, and the boolean chooses like (true)
                    // or dislike (false).
                    controller.setRating(playlistId, likeItem, dislikeItem, true);
                    ret = true;
                    break;
                }

                case R.id.dislike: {
                    controller.setRating(playlistId, likeItem, dislikeItem, false);
                    ret = true;
                    break;
                }

                case R.id.addToPlaylist: {
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Loads one page of the curator's playlists. loadPage stores the fetched set in the result
     * field and returns a status, which onPostExecute passes to onLoadResult to broadcast.
     */
    private class PlaylistLoadTask extends DefaultPriorityAsyncTask {

        private int limit;
        private int offset;
        private BeatsPlaylistResultSet result;

        PlaylistLoadTask(final int offset, final int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The params array is cast to Void[] to fit loadPage's varargs and is not otherwise
            // used.
            return loadPage((Void[]) params);
        }

        protected BeatsResult loadPage(Void... params) {
            // Starts as SUCCESS and only changes if the API throws, so result is set whenever
            // SUCCESS is returned.
            BeatsResult error = BeatsResult.SUCCESS;

            try {
                result = api.getSearchPlaylists(curatorId, offset, limit);
            } catch (BeatsException e) {
                error = e.getResult();
            }

            return error;
        }

        @Override
        protected void onPostExecute(Object error) {
            onLoadResult((BeatsResult) error);
        }

        protected void onLoadResult(BeatsResult error) {
            if (error == BeatsResult.SUCCESS) {
                final Intent intent = new Intent();
                intent.setAction(getMoreDataAction());
                intent.putExtra("ResultSet", result);

                // Need to know if there is more data for the next scroll...
                final BeatsMood[] items = result.getItems();
                // True when this page reaches the end. For example, offset 20 plus 20 items
                // against a total of 40 gives true, while offset 0 plus 20 items against 45 gives
                // false. A null items array counts as 0.
                final boolean moreData = ((items != null ? items.length : 0) +
                        result.getOffset()) == result.getTotal();
                // The flag is stored under the NoMoreData key, so true here means the last page
                // has arrived.
                intent.putExtra("NoMoreData", moreData);

                getBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction(shouldShowActionBar());
                // The BeatsResult from the caught exception goes out as error_code for the failure
                // receiver.
                intent.putExtra("error_code", error);
                getBroadcastManager().sendBroadcast(intent);
            }
        }
    }

}
