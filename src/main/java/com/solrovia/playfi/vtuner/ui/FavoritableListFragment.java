/*
 * Lists vTuner items for a BrowseRequest, Podcast or Playlist2 taken from the arguments, and
 * handles favoriting from rows and from the action bar. Removing a favorite is confirmed first:
 * showRemoveFavoriteDialog broadcasts a dialog request whose extras match AlertDialogFragment's
 * argument keys. That dialog's positive button broadcasts launch_remove_favorite_task, which the
 * receiver registered in createContentView passes to vtunerHelper.toggleFavorite. A later
 * favorite_task_success broadcast shows a toast and then either updates this favorites list or
 * refreshes the options menu. With the header shown, the description of the first PodcastInfo item
 * fills the header, and its text view is hidden once no description is found.
 */
package com.solrovia.playfi.vtuner.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.sdk.vtuner.BrowseRequest;
import com.solrovia.playfi.sdk.vtuner.PodcastInfo;
import com.solrovia.playfi.sdk.vtuner.VtunerException;
import com.solrovia.playfi.sdk.vtuner.Podcast;
import com.solrovia.playfi.sdk.vtuner.Playlist2;
import com.solrovia.playfi.vtuner.ui.list.VtunerListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.polk.playfi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

/**
 * List fragment that adds a favorite menu item in the actionbar.
 */
public class FavoritableListFragment extends VtunerListFragment implements FavoriteChangeListener {

    /**
     * Registered in createContentView and unregistered in onDestroyView, so the two must stay
     * paired.
     */
    private BroadcastReceiver favoriteReceiver;

    /**
     * Its runtime type selects the loader in loadItems, the title, and whether podcast-only menu
     * and reload logic applies.
     */
    private Object generalObject; // from the bundle
    /**
     * True on a favorites list: row taps open the removal dialog, and success broadcasts or
     * onFavoritesChanged run handleFavoriteChange.
     */
    private boolean isFavorite; // from the bundle
    private boolean isLocation; // from the bundle
    private String podcastTitle; // from the bundle
    /**
     * Also selects the podcasts menu, single-tab mode and the description scan in readItemCount.
     */
    private boolean isHeaderVisible; // from the bundle

    private String addedToFavoriteText;
    private String removedFromFavoriteText;
    private MenuItem favoriteMenuItem;
    private TextView descriptionView;
    /**
     * Set to true in readItemCount when no description is found; apart from that, only
     * restoreResultSet assigns it.
     */
    private boolean isDescriptionEmpty;
    private String podcastDescription; // extracted from media item

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if(bundle != null) {
            generalObject   = bundle.getSerializable("com.solrovia.playfi.vtuner.extras.general_object");
            isFavorite      = bundle.getBoolean("com.solrovia.playfi.vtuner.extras.is_favorite", false);
            isLocation      = bundle.getBoolean("com.solrovia.playfi.vtuner.extras.is_location", false);
            podcastTitle    = bundle.getString("com.solrovia.playfi.vtuner.extras.podcast_title");
            isHeaderVisible = bundle.getBoolean("com.solrovia.playfi.vtuner.extras.is_fragment_header_visible", false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Resources res = context.getResources();
        // Both are used as format strings with the item name when a success broadcast arrives;
        // they are resolved at attach time so they exist before any broadcast.
        addedToFavoriteText = res.getString(R.string.Tidal_String_Added_To_Favorite);
        removedFromFavoriteText = res.getString(R.string.Tidal_String_Removed_From_Favorite);
    }

    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle savedInstanceState) {
        View view = super.createContentView(context, parent, savedInstanceState);

        // register a broadcast receiver for events on favorite tasks
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.playfi.vtuner.favorite_task_success");
        intentFilter.addAction("com.solrovia.playfi.vtuner.launch_remove_favorite_task");
        intentFilter.addAction("com.solrovia.playfi.sdk.vtuner_reload_podcast_list_on_end_of_track");
        favoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context baseContext, Intent intent) {
                switch (intent.getAction()) {
                    case "com.solrovia.playfi.vtuner.favorite_task_success":
                        //if favorite task was successful, show the success message as a toast
                        boolean isForRemoval = intent.getBooleanExtra("com.solrovia.playfi.vtuner.extras.is_removed_from_favorite", false);
                        String itemName = intent.getStringExtra("com.solrovia.playfi.vtuner.extras.name");
                        // For example, a removal of an item named "Jazz" formats the removed text
                        // with "Jazz"; when the extra is missing it defaults to false and the
                        // added text is used.
                        String toastMessage = String.format(isForRemoval ? removedFromFavoriteText : addedToFavoriteText, itemName);
                        Toast.makeText(getThemedContext(), toastMessage, Toast.LENGTH_SHORT).show();
                        if (isFavorite) {
                            // here if we are a favorites list
                            handleFavoriteChange();
                        } else {
                            // here otherwise
                            if (getActivity() != null) {
                                // A non-favorites list only redraws the menu so that
                                // onPrepareOptionsMenu updates the favorite icon; the null check
                                // covers broadcasts that arrive after the fragment is detached.
                                getActivity().supportInvalidateOptionsMenu();
                            }
                        }
                        break;
                    case "com.solrovia.playfi.vtuner.launch_remove_favorite_task":
                        // delete the favorite item
                        Serializable deleteItem = intent.getSerializableExtra("com.solrovia.playfi.vtuner.extras.general_object");
                        // Passes the menu item cached by onPrepareOptionsMenu, which stays null
                        // unless a podcast menu with the favorite item has been prepared.
                        vtunerHelper.toggleFavorite(launchNowPlayingPodcast(), deleteItem, getThemedContext());
                        break;
                    case "com.solrovia.playfi.sdk.vtuner_reload_podcast_list_on_end_of_track":
                        // Podcast lists rebuild rows from the resultSet they already have instead
                        // of loading it again.
                        if (generalObject instanceof Podcast) {
                            setItems(buildItems(resultSet));
                        }
                }
            }
        };
        // A recreated view registers a fresh receiver; the previous one must already have been
        // removed in onDestroyView.
        getBroadcastManager().registerReceiver(favoriteReceiver, intentFilter);

        return view;
    }

    /**
     * {@inheritDoc}
     * <p>Override</p> in order to customize the views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() != null) {
            // The header keeps only its text: art background, gradient and top label are hidden,
            // and text2 is kept as the description view.
            if (isHeaderVisible) {
                final View headerView = getView().findViewById(R.id.list_header_container);
                if (headerView != null) {
                    ImageView alphaView = (ImageView) headerView.findViewById(R.id.header_album_art_background);
                    if (alphaView != null) {
                        alphaView.setVisibility(View.GONE);
                    }

                    ImageView gradientView = (ImageView) headerView.findViewById(R.id.header_album_art_background_gradient);
                    if (gradientView != null) {
                        gradientView.setVisibility(View.GONE);
                    }

                    TextView topLabel = (TextView) headerView.findViewById(R.id.text3);
                    if (topLabel != null) {
                        topLabel.setVisibility(View.GONE);
                    }

                    descriptionView = (TextView) headerView.findViewById(R.id.text2);
                }
            }

            // Applies the hidden state straight away if an empty description is already known, for
            // example after restoreResultSet.
            launchNowPlayingStation();
        }
    }

    @Override
    public void onResume() {
        // Runs before super.onResume: a non-podcast favorites list discards its results and
        // reloads when the session helper flags the "CommonListFragment" tag.
        if (!(generalObject instanceof Podcast) && isFavorite && PlaybackSession.getInstance().getSessionHelper().shouldReload("CommonListFragment")) {
            resultSet = null;
            reloadListView();
        }
        super.onResume();
    }

    @Override
    protected boolean canSwipeItem(ListItemData listItem, int clickPosition) {
        // Every row can be swiped, whatever its data or position.
        return true;
    }

    @Override
    protected boolean canShowItemMenu(ListItemData listItemData, int clickPosition) {
        boolean retValue = false;

        if(isFavorite) { // on the favorites list the click triggers the removal dialog
            // The payload is cast to Serializable when the dialog request is built, so rows on a
            // favorites list must carry Serializable payloads.
            showRemoveFavoriteDialog(String.valueOf(listItemData.getTitle()), listItemData.getPayload());
            retValue = true;
        } else {
            retValue = super.canShowItemMenu(listItemData, clickPosition);
        }

        return retValue;
    }

    @Override
    protected ArrayList<Object> loadItems() throws VtunerException {
        List<Object> items = null;

        if(generalObject != null) {
            if(generalObject instanceof BrowseRequest) {
                items = vtunerManager.getItems((BrowseRequest)generalObject);
            } else if(generalObject instanceof Podcast) {
                items = vtunerManager.getItems((Podcast) generalObject);
            } else if(generalObject instanceof Playlist2) {
                // Any other type, or a null object, leaves items null.
                items = vtunerManager.getItems((Playlist2)generalObject);
            }
        }

        // Returns null when generalObject is none of the three types. The cast expects vtunerManager
        // to return an ArrayList.
        return (ArrayList<Object>) items;
    }

    @Override
    protected int readItemCount(Intent intent) {
        int count = super.readItemCount(intent);
        if (isHeaderVisible) {
            // The first PodcastInfo in the results supplies the description; if there is none,
            // podcastDescription keeps any earlier value.
            for (Object mediaItem : resultSet.getItems()) {
                if (mediaItem instanceof PodcastInfo) {
                    PodcastInfo podcastInfo = (PodcastInfo) mediaItem;
                    podcastDescription = podcastInfo.getDescription();
                    break;
                }
            }
            // TextUtils.isEmpty treats both null and "" as empty.
            if (TextUtils.isEmpty(podcastDescription)) {
                isDescriptionEmpty = true;
            }
            // The description is hidden before the header is rebuilt; the item count is returned
            // unchanged in both branches.
            launchNowPlayingStation();
            reinitializeHeader();
            return count;
        } else {
            return count;
        }
    }

    private void launchNowPlayingStation() {
        // This only ever hides the view; nothing here makes it visible again.
        if (isDescriptionEmpty && descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void saveResultSet(Bundle outState, String playbackSessionHandle) {
        super.saveResultSet(outState, playbackSessionHandle);
        // The keys must match those read in restoreResultSet.
        outState.putSerializable("podcast_description", podcastDescription);
        outState.putSerializable("is_description_empty", isDescriptionEmpty);

    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String playbackSessionHandle) {
        // An empty saved description leaves the current value in place; both fields are set before
        // delegating to super.
        if (!TextUtils.isEmpty(savedInstanceState.getString("podcast_description"))) {
            podcastDescription = savedInstanceState.getString("podcast_description");
        }
        isDescriptionEmpty = savedInstanceState.getBoolean("is_description_empty", false);
        super.restoreResultSet(savedInstanceState, playbackSessionHandle);
    }

    @Override
    protected boolean isFavorite() {
        return isFavorite;
    }

    @Override
    protected boolean isLocation() {
        return isLocation;
    }

    @Override
    protected Podcast getPodcast() {
        if(generalObject instanceof Podcast) {
            return (Podcast) generalObject;
        } else {
            return super.getPodcast();
        }
    }

    @Override
    protected String getMoreDataAction() {
        // The load-success broadcast action for this list.
        return "com.solrovia.playfi.vtuner.commonlist_load_success_intent_action";
    }

    @Override
    protected String shouldShowActionBar() {
        // Despite the method name, this returns the load-failure broadcast action string.
        return "com.solrovia.playfi.vtuner.commonlist_load_fail_intent_action";

    }

    @Override
    protected String getLogTag() {
        // The same string is used as the shouldReload key in onResume and handleFavoriteChange.
        return "CommonListFragment";
    }

    @Override
    protected CharSequence getTitle() {
        // A BrowseRequest supplies its own title, a Podcast gets the podcasts label, and anything
        // else (a Playlist2 or null) gets the internet radio label.
        String title = "";
        if(generalObject instanceof BrowseRequest) {
            title = ((BrowseRequest)generalObject).getTitle();
        } else if(generalObject instanceof Podcast) {
            title = getString(R.string.Podcasts);
        } else {
            title = getResources().getString(R.string.Internet_Radio);
        }

        return title;
    }

    @Override
    protected boolean shouldShowSingleTab() {
        return isHeaderVisible;
    }

    @Override
    protected int getOptionsMenuId() {
        int menuId = 0;

        if(isHeaderVisible) {
            // Header-visible lists use the podcasts menu; all others defer to the base menu.
            menuId = R.menu.vtuner_podcasts_menu;
        } else {
            menuId = super.getOptionsMenuId();
        }

        return menuId;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.addToFavorite);
        // The icon follows the live state from vtunerManager. The local variable hides the bundle flag
        // isFavorite.
        if (menuItem != null && generalObject instanceof Podcast) {
            favoriteMenuItem = menuItem;
            if (!menuItem.isEnabled()) {
                menuItem.setEnabled(true);
            }
            boolean isFavorite = vtunerManager.isPlayable((Podcast) generalObject);
            if(isFavorite) {
                menuItem.setIcon(R.drawable.internet_radio_favorite_on);
            } else {
                menuItem.setIcon(R.drawable.internet_radio_favorite_off);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        switch (item.getItemId()) {
            case R.id.addToFavorite:
                if (generalObject instanceof Podcast) {
                    Podcast podcast = (Podcast) generalObject;
                    // An existing favorite needs confirmation through the dialog, while adding one
                    // toggles at once with no dialog.
                    boolean isFavorite = vtunerManager.isPlayable(podcast);
                    if (isFavorite) {
                        showRemoveFavoriteDialog(podcast.getTitle(), podcast);
                    } else {
                        vtunerHelper.toggleFavorite(item, generalObject, getThemedContext());
                    }
                }

                // The click is reported as handled even when the object is not a Podcast and
                // nothing happens.
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    /**
     * A non-Serializable objectToDelete throws ClassCastException at the cast, while null passes
     * through. The positive label is upper-cased.
     */
    private void showRemoveFavoriteDialog(String itemName, Object objectToDelete) {
        Intent launchDialog = new Intent();
        launchDialog.putExtra("alert_dialog_title", getResources().getString(R.string.Remove_Favorite));
        // The item name is substituted into the localized removal message.
        launchDialog.putExtra("alert_dialog_message", String.format(getString(R.string.Remove_Favorite_Message), itemName));
        launchDialog.putExtra("alert_dialog_positive_button_text", getResources().getString(R.string.Yes).toUpperCase());
        launchDialog.putExtra("alert_dialog_negative_button_text", getResources().getString(R.string.No));
        launchDialog.putExtra("alert_dialog_taskenum", AlertDialogFragment.AlertTask.REMOVE_FAVORITE);
        launchDialog.putExtra("com.solrovia.playfi.vtuner.extras.general_object", (Serializable)objectToDelete);
        launchDialog.setAction("com.solrovia.playfi.vtuner.launch_alert_dialog");
        getBroadcastManager().sendBroadcast(launchDialog);
    }

    @Override
    protected String getHeaderText1() {
        // A null or empty title becomes "" so the header never receives null.
        return StringUtils.isEmpty(podcastTitle) ? "" : podcastTitle;
    }

    @Override
    protected String getHeaderText2() {
        return StringUtils.isEmpty(podcastDescription) ? "" : podcastDescription;
    }

    @Override
    protected boolean shouldShowPrimaryArt() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here pairs with the registration in createContentView, so a recreated view
        // does not leave an extra receiver registered.
        getBroadcastManager().unregisterReceiver(favoriteReceiver);
    }

    /**
     * Returns the favorite menu item cached by onPrepareOptionsMenu, or null before that has
     * happened.
     */
    private MenuItem launchNowPlayingPodcast() {
        return favoriteMenuItem;
    }

    private void handleFavoriteChange() {
        if (generalObject instanceof Podcast) {
            // When isPlayable reports false for the podcast, a pop_favorites broadcast is sent
            // instead of reloading the list.
            if (!vtunerManager.isPlayable((Podcast) generalObject)) {
                Intent popFavoritesIntent = new Intent("com.solrovia.playfi.vtuner.pop_favorites");
                getBroadcastManager().sendBroadcast(popFavoritesIntent);
            }
        } else if (PlaybackSession.getInstance().getSessionHelper().shouldReload("CommonListFragment")) {
            resultSet = null;
            reloadListView();
        }
    }

    @Override
    public void onFavoritesChanged() {
        // Only favorites lists react to favorite changes.
        if (isFavorite) {
            handleFavoriteChange();
        }
    }
}
