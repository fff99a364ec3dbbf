/*
 * Shows one TuneIn browse level configured from its arguments: either a Child whose default
 * behaviour supplies a Browse or Profile url, or a plain browse string and action bar title, plus
 * a section type and an optional More item. Without arguments it acts as the root screen, with the
 * browse theme, the search menu and a combined back arrow icon. A receiver registered in
 * createContentView and removed in onDestroyView handles the favorite success broadcast,
 * rebuilding the menu and, in favorites mode, reloading the list; refresh does the same work when
 * called directly. The profile data set and browse string are carried across state saves.
 */
package com.solrovia.playfi.tunein.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.apache.commons.lang3.StringUtils;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.tunein.Child;
import com.solrovia.playfi.sdk.tunein.CommonDataSet;
import com.solrovia.playfi.sdk.tunein.Item;
import com.solrovia.playfi.sdk.tunein.MoreDataSet;
import com.solrovia.playfi.sdk.tunein.ProfileDataSet;
import com.solrovia.playfi.sdk.tunein.TuneInConstants;
import com.solrovia.playfi.sdk.tunein.TuneInException;
import com.solrovia.playfi.tunein.ui.browse.AbsBrowseFragment;
import com.polk.playfi.R;

public class TuneInBrowseFragment extends AbsBrowseFragment implements Refreshable {

    private Child child;
    private String childType;
    private String browseString;
    private String title;
    private String guideId;
    /**
     * Kept so later getters can tell root use, when it is null, from a configured level.
     */
    private Bundle arguments;
    private TuneInConstants.SectionType contentType;
    private Item moreItem;
    private ProfileDataSet profileDataSet;
    private BroadcastReceiver favoriteReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = this.getArguments();

        if (arguments != null) {
            child = (Child) arguments.getSerializable("com.solrovia.playfi.tunein.extras.child");
            contentType = (TuneInConstants.SectionType) arguments.getSerializable("com.solrovia.playfi.tunein.extras.content_type");
            moreItem = (Item) arguments.getSerializable("com.solrovia.playfi.tunein.extras.more_item_list");

            if (child != null) {
                childType = child.getType();
                title = child.getTitle();
                guideId = child.getGuideId();
                // On recreation the browse string comes from restoreResultSet instead of being
                // rebuilt from the child.
                if(savedInstanceState == null) {
                    // If the default behaviour is neither Browse nor Profile, browseString stays
                    // null and getBrowseString returns an empty string.
                    if (child.getBehaviors() != null && child.getBehaviors().getDefaultBehaviourActionString().equals("Browse")) {
                        browseString = child.getActionUrl("Browse");
                    } else if (child.getBehaviors() != null && child.getBehaviors().getDefaultBehaviourActionString().equals("Profile")) {
                        browseString = child.getActionUrl("Profile");
                    }
                }
            } else {
                title = arguments.getString("com.solrovia.playfi.tunein.extras.action_bar_title");
                if(savedInstanceState == null) {
                    browseString = arguments.getString("com.solrovia.playfi.tunein.extras.browse_string");
                }
            }
        }
    }

    @Override
    protected View createContentView(Context themedContext, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.createContentView(themedContext, container, savedInstanceState);

        IntentFilter favoriteFilter = new IntentFilter();
        favoriteFilter.addAction("com.solrovia.playfi.tunein.favorite_task_success");

        // A new receiver is built each time the content view is created, so it must be
        // unregistered in onDestroyView before the view is built again.
        favoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.solrovia.playfi.tunein.favorite_task_success":
                        // -1 from getOptionsMenuId means this level has no menu; invalidating
                        // re-runs onPrepareOptionsMenu, which updates the favorite icon.
                        if (getOptionsMenuId() != -1 && getActivity() != null) {
                            getActivity().supportInvalidateOptionsMenu();
                        }
                        // FavoriteManager adds this marker before broadcasting, and removeId
                        // consumes it, so only the first favorites fragment to see it reloads;
                        // clearing dataSet forces a fresh load instead of reuse.
                        if(isFavoritesMode() && FavoritesManager.getInstance().getRefreshRegistry().removeId("com.solrovia.playfi.tunein.main_menu_fragment")) {
                            dataSet = null;
                            reloadListView();
                        }
                        break;
                }
            }
        };
        getBroadcastManager().registerReceiver(favoriteReceiver, favoriteFilter);
        return fragmentView;
    }

    @Override
    protected void saveResultSet(Bundle bundle, String key) {
        super.saveResultSet(bundle, key);
        bundle.putSerializable("com.solrovia.playfi.tunein.extras.profile_dataset", profileDataSet);
        // Stored under a fixed key, whatever key the caller passes.
        bundle.putString("browse_string", browseString);
    }

    @Override
    protected void restoreResultSet(Bundle bundle, String key) {
        super.restoreResultSet(bundle, key);
        profileDataSet = (ProfileDataSet) bundle.getSerializable("com.solrovia.playfi.tunein.extras.profile_dataset");
        browseString = bundle.getString("browse_string");
    }

    @Override
    protected boolean shouldShowSingleTab() {
        return contentType == TuneInConstants.SectionType.PROFILE;
    }

    @Override
    protected int getContentThemeResId() {
        return arguments == null ? R.style.Theme_TuneIn_Browse : super.getContentThemeResId();
    }

    @Override
    protected String getHeaderText1() {
        return profileDataSet != null ? profileDataSet.getTitle() : "";
    }

    @Override
    protected String getHeaderText2() {
        return profileDataSet != null ? profileDataSet.getSubtitle() : "";
    }

    @Override
    protected String getOffscreenLimit() {
        return profileDataSet != null ? profileDataSet.getImage() : "";
    }

    @Override
    protected String getHeaderBackgroundArtUrl() {
        return profileDataSet != null ? profileDataSet.getImage() : "";
    }

    @Override
    protected int getOptionsMenuId() {
        // No arguments gives the search menu; with arguments, childType Program gives the podcast
        // menu, and anything else, including a missing child, gives -1 for none.
        return arguments != null ? StringUtils.isNotEmpty(childType) && childType.equals("Program") ? R.menu.tunein_podcast_menu : -1 : R.menu.generic_search_menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem itemToFavorite = menu.findItem(R.id.addToFavorite);

        if (itemToFavorite != null && StringUtils.isNotEmpty(guideId)) {
            // When tuneInManager.removeItem(guideId) returns true the filled favorite icon is
            // shown, otherwise the outline one; with an empty guideId the icon stays as inflated.
            if (tuneInManager.removeItem(guideId)) {
                itemToFavorite.setIcon(R.drawable.tunein_action_bar_favorite_on);
            } else {
                itemToFavorite.setIcon(R.drawable.tunein_action_bar_favorite_off);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch(item.getItemId()) {
            case R.id.addToFavorite:
                if (child != null) {
                    // When the same check is true the user is asked to confirm removal; otherwise
                    // the item is added, and the menu item is passed so it shows progress until
                    // the task ends.
                    if (tuneInManager.removeItem(guideId) && StringUtils.isNotEmpty(guideId)) {
                        showUnfavoriteDialog(child.getTitle(), child);
                    } else {
                        FavoritesManager.getInstance().getFavoriteManager(getThemedContext()).toggleFavorite(item, child, false, getThemedContext());
                    }
                }
                break;
            case R.id.details:
                // Passes child as is, which is null for levels opened from a browse string alone.
                showItemDetails(child);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected CharSequence getTitle() {
        // A level with no child shows the TuneIn app string unless it is a MORE section, which
        // uses the action bar title argument, or an empty string when that is missing.
        return child == null && getContentType() != TuneInConstants.SectionType.MORE ? getString(R.string.TuneIn) : StringUtils.isNotEmpty(title) ? title : "";
    }

    @Override
    protected Drawable getCurrentItem() {
        Drawable result;
        if (arguments == null) {
            TypedValue typedValue = new TypedValue();
            // Resolves the theme's main icon attribute to a resource id, then combines that icon
            // with the small back arrow into one drawable for the root screen.
            getThemedContext().getTheme().resolveAttribute(R.attr.ab_main_icon_full, typedValue, true);
            int drawableRes = typedValue.resourceId;
            ApplicationSingleton as = ApplicationSingleton.getInstance();
            result = as.combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, drawableRes);
        } else {
            result = super.getCurrentItem();
        }
        return result;
    }

    @Override
    protected int readItemCount(Intent intent) {
        int itemCount = super.readItemCount(intent);

        // Set profile data set object when response is received
        if(dataSet != null && dataSet.getProfileDataSet() != null) {
            profileDataSet = dataSet.getProfileDataSet();
            reinitializeHeader();
        }

        return itemCount;
    }

    @Override
    protected CommonDataSet loadDataSet() throws TuneInException {
        CommonDataSet resultSet;

        // A MORE section with a More item is built locally from that item's children and count,
        // without calling super.loadDataSet.
        if(contentType == TuneInConstants.SectionType.MORE && moreItem != null) {
            MoreDataSet moreDataSet = new MoreDataSet();
            moreDataSet.setChilds(moreItem.getChilds());
            moreDataSet.setChildCount(moreItem.getChildCount());
            resultSet = new CommonDataSet();
            resultSet.setMoreDataSet(moreDataSet);
        } else {
            resultSet = super.loadDataSet();
        }

        return resultSet;
    }

    @Override
    protected String getBrowseString() {
        return browseString == null ? "" : browseString;
    }

    @Override
    protected void loadNextPage(String nextBrowseString) {
        // Only replace the browse string when a non-empty one is given
        if(StringUtils.isNotEmpty(nextBrowseString)) {
            browseString = nextBrowseString;
        }
    }

    @Override
    protected boolean isFavoritesMode() {
        // An exact, case-sensitive match on the child's title.
        return child != null && child.getTitle().equals("favorites");
    }

    @Override
    protected TuneInConstants.SectionType getContentType() {
        return contentType;
    }

    @Override
    public void refresh() {
        if (getOptionsMenuId() != -1 && getActivity() != null) {
            // Invalidate and re-create the options menu
            getActivity().supportInvalidateOptionsMenu();
        }
        // If this fragment is showing favorites, reload this fragment
        if(isFavoritesMode() && FavoritesManager.getInstance().getRefreshRegistry().removeId("com.solrovia.playfi.tunein.main_menu_fragment")) {
            dataSet = null;
            reloadListView();
        }
        // Clear the pending refresh markers once this is the only fragment on the back stack
        if(getActivity() != null && getActivity().getSupportFragmentManager().getBackStackEntryCount() == 1) {
            FavoritesManager fc = FavoritesManager.getInstance();
            fc.getRefreshRegistry().clear();
        }
    }

    @Override
    public void onDestroyView() {
        FragmentActivity activity = getActivity();
        if(activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if(actionBar != null) {
                // Resets the home indicator to the plain back arrow before the view goes away.
                actionBar.setHomeAsUpIndicator(R.drawable.generic_noskin_ic_arrow_back);
            }
        }
        // Pairs with the registration in createContentView, and runs before super so the receiver
        // no longer fires for this view.
        getBroadcastManager().unregisterReceiver(favoriteReceiver);
        super.onDestroyView();
    }
}
