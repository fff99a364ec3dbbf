/*
 * Base for station lists that adds a popup menu to each row for favoriting, the not-for-me action
 * and deleting, all run through the FavoriteManager obtained in onAttach. Row payloads are the
 * inner item classes below, which form two separate hierarchies: BaseStationItem with a String id
 * and StationItem2 with an int id. Each menu handler branches on the payload type to get an id, a
 * name and a context code. Subclasses tune the menu through isDeletable, isNotForMeAllowed,
 * isFavoriteFallback and getItemListener, which default to false or null. Menu actions run only
 * for a logged-in user, and dismissing the menu cancels the pending favorite request for that
 * station.
 */
package com.solrovia.playfi.iheartradio.ui.lists;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.iheartradio.favorites.FavoriteManager;
import com.solrovia.playfi.iheartradio.ui.AppNavigator;
import com.solrovia.playfi.iheartradio.ui.listener.ContentListener;
import com.solrovia.playfi.sdk.iheartradio.ContextType;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.sdk.iheartradio.LiveStation;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.polk.playfi.R;

public abstract class AbstractStationListFragment extends BaseSelectableListFragment {
    /**
     * Set in onAttach and used by every popup callback, so no menu may be shown before attach.
     */
    private FavoriteManager favoritesManager;
    protected IHeartRadioManager2 iHeartRadioManager;
    protected PlayerManager playerManager;
    protected ApplicationSingleton appHelper;

    // fetch configuration
    @Override
    protected int getPagerAdapter() {
        return 20;
    }

    @Override
    protected int getNoMoreDataMessageId() {
        return -1;
    }

    // fragment lifecycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.favoritesManager = AppNavigator.getInstance().getFavoriteManager(context);
        this.iHeartRadioManager = IHeartRadioManager2.getInstance();
        this.playerManager = PlayerManager.getInstance();
        this.appHelper = ApplicationSingleton.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_IHeartRadio;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // The inflated root is cast to TextView, so the layout must have a TextView as its root.
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) emptyView).setText(R.string.Rhapsody_No_Stations_Found);
        return emptyView;
    }

    protected int getItemMenuResource() {
        return R.menu.iheart_list_item_menu;
    }

    @Override
    protected void handleResultIntent(Intent intent) {
        Toast.makeText(getThemedContext(), "Load failure...", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        ApplicationSingleton appHelper = ApplicationSingleton.getInstance();
        return appHelper.combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.iheartradio_ab_main_icon);
    }

    @Override
    protected void onPopupMenuShown(PopupMenu popupMenu, ListItemData listItem, int position) {
        // This item is null-checked below, but notForMe and delete are dereferenced without a
        // check, so the menu resource must contain both of those ids.
        MenuItem favoriteButton = popupMenu.getMenu().findItem(R.id.addToFavorite);

        // notForMe is shown only when the hook allows it and the payload is not a BaseStationItem
        // already marked as favorite.
        if (isNotForMeAllowed()) {
            MenuItem notForMe = popupMenu.getMenu().findItem(R.id.notForMe);
            notForMe.setVisible(true);
            if (listItem.getPayload() instanceof BaseStationItem) {
                if (((BaseStationItem)listItem.getPayload()).isFavorite()) {
                    notForMe.setVisible(false);
                }
            }
        }

        if (!isDeletable()) {
            popupMenu.getMenu().findItem(R.id.delete).setVisible(false);
        }

        if (favoriteButton != null) {
            if (AppNavigator.isUserLoggedIn(getActivity().getApplicationContext())) {
                // Disabled first, then passed with the station id to the manager's lookup call.
                favoriteButton.setEnabled(false);
                Object item = listItem.getPayload();

                // FeaturedStationItem2 must be tested before BaseStationItem because it is a
                // subclass; otherwise it would take the String-id lookup. Its id string always
                // parses back, because its constructor built it from an int: 42 becomes "42" and
                // then 42 again.
                if (item instanceof FeaturedStationItem2) {
                    FeaturedStationItem2 featured = (FeaturedStationItem2)item;
                    this.favoritesManager.lookupFavoriteById(Integer.valueOf(featured.getStationId()), favoriteButton);
                }
                else if (item instanceof BaseStationItem) {
                    BaseStationItem station = (BaseStationItem)item;
                    this.favoritesManager.lookupFavorite(station.getStationId(), favoriteButton);
                }
                else if (item instanceof StationItem2) {
                    StationItem2 station = (StationItem2)item;
                    this.favoritesManager.lookupFavoriteById(station.getStationId(), favoriteButton);
                }
            }
            else{
                // When logged out, the button stays enabled with the plain add-to-favorite title.
                favoriteButton.setEnabled(true);
                favoriteButton.setTitle(getThemedContext().getString(R.string.IHeartRadio_Add_To_Favorite));
            }
        }
    }

    @Override
    protected boolean onPopupMenuItemClick(PopupMenu popupMenu, MenuItem menuItem, ListItemData listItem, int position) {
        // A logged-out user gets true with nothing done, so every menu click is swallowed. When
        // logged in, false is returned for any item other than the three ids handled below.
        boolean consumed = true;

        if (AppNavigator.isUserLoggedIn(getActivity().getApplicationContext())) {
            consumed = false;
            MenuItem favoriteButton = popupMenu.getMenu().findItem(R.id.addToFavorite);
            // The first matching type wins. TrackItem2, PlaceholderItem and plain StationItem2
            // payloads match no branch and keep the empty code.
            String contextType = "";
            if (listItem.getPayload() instanceof ArtistItem3) {
                contextType = ContextType.CR.getCode();
            }
            else if (listItem.getPayload() instanceof ArtistStationItem) {
                contextType = ContextType.CT.getCode();
            }
            else if (listItem.getPayload() instanceof LiveStationItem) {
                contextType = ContextType.LR.getCode();
            }
            else if (listItem.getPayload() instanceof ArtistItem2) {
                contextType = ContextType.ARTIST.getCode();
            }
            else if (listItem.getPayload() instanceof TrackItem3) {
                contextType = ContextType.TRACK.getCode();
            }
            else if (listItem.getPayload() instanceof PodcastItem2) {
                contextType = ContextType.PODCAST.getCode();
            }
            else if (listItem.getPayload() instanceof FeaturedStationItem2) {
                contextType = ContextType.FEATURED_STATION.getCode();
            }

            switch(menuItem.getItemId()) {
                case R.id.addToFavorite:
                    if (listItem.getPayload() instanceof FeaturedStationItem2) {
                        FeaturedStationItem2 featured = (FeaturedStationItem2)listItem.getPayload();
                        // Parses the decimal string that the item's constructor built from an int,
                        // so this cannot fail.
                        int stationId = Integer.valueOf(featured.getStationId());
                        String desc = featured.getStationName();
                        this.favoritesManager.updateFavoriteById(stationId, desc, contextType, favoriteButton, getItemListener(), isDeletable());
                    }
                    else if (listItem.getPayload() instanceof BaseStationItem) {
                        BaseStationItem station = (BaseStationItem)listItem.getPayload();
                        String stationId = station.getStationId();
                        String desc = station.getStationName();

                        // Because && binds tighter, this reads as (not-for-me allowed and not yet
                        // favorite) or fallback. That path parses the String id, so it must be a
                        // decimal int such as "123"; otherwise Integer.valueOf throws
                        // NumberFormatException.
                        if (isNotForMeAllowed() && !station.isFavorite() || isFavoriteFallback()) {
                            this.favoritesManager.updateFavoriteById(Integer.valueOf(stationId), desc, contextType, favoriteButton, getItemListener(), isDeletable());
                        }
                        else {
                            // This path passes the String id as it is, so it does not need to be
                            // numeric.
                            this.favoritesManager.updateFavorite(stationId, desc, contextType, favoriteButton, getItemListener(), isDeletable());
                        }
                    }
                    else if (listItem.getPayload() instanceof StationItem2) {
                        StationItem2 station = (StationItem2)listItem.getPayload();
                        int stationId = station.getStationId();
                        String desc = station.getStationName();
                        this.favoritesManager.updateFavoriteById(stationId, desc, contextType, favoriteButton, getItemListener(), isDeletable());
                    }
                    consumed = true;
                    break;
                case R.id.notForMe:
                    // The defaults stay empty for payloads of other types. Each branch below
                    // replaces contextType: a placeholder's label, a live station's call sign, or
                    // the CR code.
                    String stationId = "";
                    String desc = "";
                    if (listItem.getPayload() instanceof PlaceholderItem) {
                        PlaceholderItem station = (PlaceholderItem)listItem.getPayload();
                        stationId = station.getStationId();
                        desc = station.getStationName();
                        contextType = station.getLabel();
                    }
                    else if (listItem.getPayload() instanceof LiveStationItem) {
                        LiveStationItem station = (LiveStationItem)listItem.getPayload();
                        stationId = station.getStationId();
                        desc = station.getStationName();
                        contextType = station.getCallSign();
                    }
                    else if (listItem.getPayload() instanceof StationItem2) {
                        StationItem2 station = (StationItem2)listItem.getPayload();
                        stationId = String.valueOf(station.getStationId());
                        desc = station.getStationName();
                        contextType = ContextType.CR.getCode();
                    }
                    // The argument order here is id, context, then name, unlike the update and
                    // delete calls, which pass the name before the context.
                    this.favoritesManager.updateForYou(stationId, contextType, desc, getItemListener());
                    consumed = true;
                    break;
                case R.id.delete:
                    // Java scopes variables declared in one case over the later cases without
                    // assigning them, so these are reassigned rather than redeclared.
                    stationId = "";
                    desc = "";
                    if (listItem.getPayload() instanceof LiveStationItem) {
                        LiveStationItem station = (LiveStationItem)listItem.getPayload();
                        stationId = station.getStationId();
                        desc = station.getStationName();
                    }
                    else if (listItem.getPayload() instanceof ArtistItem3) {
                        ArtistItem3 artist = (ArtistItem3)listItem.getPayload();
                        stationId = artist.getStationId();
                        desc = artist.getStationName();
                    }
                    else if (listItem.getPayload() instanceof FeaturedStationItem2) {
                        FeaturedStationItem2 station = (FeaturedStationItem2)listItem.getPayload();
                        // Featured stations send their featured subtitle, not their station id, as
                        // the id to delete.
                        stationId = String.valueOf(station.getFeaturedSubtitle());
                        desc = station.getStationName();
                    }
                    else if (listItem.getPayload() instanceof ArtistStationItem) {
                        ArtistStationItem station = (ArtistStationItem)listItem.getPayload();
                        stationId = String.valueOf(station.getStationId());
                        desc = station.getStationName();
                    }
                    // contextType comes from the type chain at the top. A payload matching none of
                    // the four branches is sent with an empty id and name.
                    this.favoritesManager.deleteStation(stationId, desc, contextType, getItemListener());
                    consumed = true;
                    break;
            }
        }

        return consumed;
    }

    /**
     * Hook: the listener passed to every favorite-manager call. It is null unless a subclass
     * overrides this method.
     */
    protected ContentListener getItemListener() {
        return null;
    }

    /**
     * Hook: when false, the delete item is hidden, and the value is also passed to the favorite
     * update calls.
     */
    protected boolean isDeletable() {
        return false;
    }

    /**
     * Hook that controls whether notForMe is shown, and also chooses the by-id favorite path for
     * items that are not yet favorites.
     */
    protected boolean isNotForMeAllowed() {
        return false;
    }

    /**
     * Hook that forces the by-id favorite path for BaseStationItem payloads.
     */
    protected boolean isFavoriteFallback() {
        return false;
    }

    @Override
    protected void onPopupMenuDismissed(PopupMenu popupMenu, ListItemData listItem, int position) {
        // The key is the station id as a String. For other payload types it stays null and is
        // still passed to cancel. The featured branch yields the same key as the base branch
        // would.
        String requestKey = null;
        if (listItem.getPayload() instanceof FeaturedStationItem2) {
            requestKey = ((FeaturedStationItem2)listItem.getPayload()).getStationId();
        }
        else if (listItem.getPayload() instanceof BaseStationItem) {
            requestKey = ((BaseStationItem)listItem.getPayload()).getStationId();
        }
        else if (listItem.getPayload() instanceof StationItem2) {
            requestKey = String.valueOf(((StationItem2)listItem.getPayload()).getStationId());
        }
        this.favoritesManager.cancel(requestKey);
    }


    // internal objects

    public abstract class BaseStationItem {
        /**
         * These are non-static inner classes, so each item holds a reference to the fragment that
         * created it.
         */
        protected final String stationId;
        protected final String stationName;
        protected final String stationSubtext;
        /**
         * Constructors that take no timestamp pass 0.
         */
        protected final long stationTimestamp;
        /**
         * Set only by subclass constructors that take a favorite argument; otherwise it stays
         * false. A true value hides notForMe and moves the favorite click onto the String-id path
         * unless fallback is on.
         */
        protected boolean favorite;

        public BaseStationItem(String stationId, String stationName, String stationSubtext, long stationTimestamp) {
            this.stationId = stationId;
            this.stationName = stationName;
            this.stationSubtext = stationSubtext;
            this.stationTimestamp = stationTimestamp;
        }

        public String getStationId() {
            return stationId;
        }

        public String getStationName() {
            return stationName;
        }

        public String getStationSubtext() {
            return stationSubtext;
        }

        public long getStationTimestamp() {
            return stationTimestamp;
        }

        public boolean isFavorite() {
            return favorite;
        }
    }

    public class LiveStationItem extends BaseStationItem {
        private String callSign;
        private LiveStation liveStation;

        public LiveStationItem(long stationId, String stationName, String stationSubtext, long stationTimestamp) {
            // The long id becomes a decimal string, e.g. 7 becomes "7". The by-id favorite path
            // can parse it back only while it fits in int range.
            super(String.valueOf(stationId), stationName, stationSubtext, stationTimestamp);
        }

        public LiveStationItem(long stationId, String stationName, String stationSubtext, long stationTimestamp, boolean favorite) {
            super(String.valueOf(stationId), stationName, stationSubtext, stationTimestamp);
            this.favorite = favorite;
        }

        public LiveStationItem(long stationId, String stationName, String stationSubtext) {
            super(String.valueOf(stationId), stationName, stationSubtext, 0);
        }

        /**
         * Only this constructor sets callSign and liveStation. The others leave them null, so
         * not-for-me on such an item sends a null context type.
         */
        public LiveStationItem(long stationId, String stationName, String stationSubtext, String callSign, LiveStation liveStation) {
            super(String.valueOf(stationId), stationName, stationSubtext, 0);
            this.callSign = callSign;
            this.liveStation = liveStation;
        }

        public String getCallSign() {
            return callSign;
        }

        public LiveStation getLiveStation() {
            return liveStation;
        }
    }

    public class ArtistStationItem extends BaseStationItem {
        private int artistId;

        public ArtistStationItem(String stationId, String stationName, int artistId, String stationSubtext, long stationTimestamp) {
            super(stationId, stationName, stationSubtext, stationTimestamp);
            this.artistId = artistId;
        }

        public ArtistStationItem(String stationId, String stationName, int artistId, String stationSubtext, long stationTimestamp, boolean favorite) {
            super(stationId, stationName, stationSubtext, stationTimestamp);
            this.artistId = artistId;
            this.favorite = favorite;
        }

        public int getArtistId() {
            return artistId;
        }
    }

    public class PlaceholderItem extends BaseStationItem {
        private String label;

        public String getLabel() {
            return label;
        }

        protected PlaceholderItem() {
            // All inherited fields are null or 0, and label stays null because no shown code
            // assigns it.
            super(null, null, null, 0);
        }
    }

    public class FeaturedStationItem2 extends BaseStationItem {
        private final boolean premium;
        private final String featuredTag;
        private final String featuredSubtitle;

        public FeaturedStationItem2(int stationId, String featuredSubtitle, String stationName, String stationSubtext, String featuredTag, long stationTimestamp, boolean premium) {
            // The int id is stored as a decimal string. The featured subtitle is kept apart and is
            // what the delete action sends.
            super(String.valueOf(stationId), stationName, stationSubtext, stationTimestamp);
            this.featuredTag = featuredTag;
            this.featuredSubtitle = featuredSubtitle;
            this.premium = premium;
        }

        public FeaturedStationItem2(int stationId, String featuredSubtitle, String stationName, String stationSubtext, String featuredTag, long stationTimestamp, boolean premium, boolean favorite) {
            super(String.valueOf(stationId), stationName, stationSubtext, stationTimestamp);
            this.featuredTag = featuredTag;
            this.featuredSubtitle = featuredSubtitle;
            this.premium = premium;
            this.favorite = favorite;
        }

        public String getFeaturedTag() {
            return featuredTag;
        }

        public String getFeaturedSubtitle() {
            return featuredSubtitle;
        }

        public boolean isPremium() {
            return this.premium;
        }
    }

    public class ArtistItem3 extends BaseStationItem {
        private boolean favoriteArtist;
        private int artistSeed;

        public ArtistItem3(String stationId, String stationName, long stationTimestamp, int artistSeed, String stationSubtext, boolean favoriteArtist) {
            super(stationId, stationName, stationSubtext, stationTimestamp);
            this.artistSeed = artistSeed;
            // These artist flags are separate from the inherited favorite flag, which only the
            // seven-argument constructor sets.
            this.favoriteArtist = favoriteArtist;
        }

        public ArtistItem3(String stationId, String stationName, long stationTimestamp, int artistSeed, String stationSubtext, boolean favoriteArtist, boolean favorite) {
            super(stationId, stationName, stationSubtext, stationTimestamp);
            this.artistSeed = artistSeed;
            this.favoriteArtist = favoriteArtist;
            this.favorite = favorite;
        }

        public int getArtistSeed() {
            return this.artistSeed;
        }

        public boolean isFavoriteArtist() {
            return this.favoriteArtist;
        }
    }

    /**
     * Goes through the BaseStationItem branches of the menu, but no contextType branch matches it,
     * so its favorite and delete calls carry an empty context code.
     */
    public class TrackItem2 extends BaseStationItem {
        private String trackName;
        private long trackId;

        public TrackItem2(String stationId, String stationName, String stationSubtext, String trackName, long trackId, long stationTimestamp) {
            super(stationId, stationName, stationSubtext, stationTimestamp);
            this.trackName = trackName;
            this.trackId = trackId;
        }

        public TrackItem2(String stationId, String stationName, String stationSubtext, String trackName, long trackId, long stationTimestamp, boolean favorite) {
            super(stationId, stationName, stationSubtext, stationTimestamp);
            this.trackName = trackName;
            this.trackId = trackId;
            this.favorite = favorite;
        }

        public long getTrackId() {
            return trackId;
        }
    }

    public class ArtistItem {

    }

    public class ArtistItem2 extends StationItem2 {
        public ArtistItem2(int id, String name, String meta) {
            // StationItem2 takes (id, name, description, subtext), so meta becomes the description
            // and the name also serves as the subtext.
            super(id, name, meta, name);
        }
    }

    public class TrackItem3 extends StationItem2 {
        public TrackItem3(int id, String name, String meta, String desc) {
            // meta becomes the description and desc becomes the subtext, following StationItem2's
            // parameter order.
            super(id, name, meta, desc);
        }

        @Override
        public String getStationSubtext() {
            return stationSubtext;
        }
    }

    public class AlbumItem {

    }

    public class TrackItem {

    }

    public class FeaturedStationItem {

    }

    public class PlaylistItem {

    }

    public class PodcastItem {

    }

    public class PodcastItem2 extends StationItem2 {
        public PodcastItem2(int id, String name, String meta, String desc) {
            super(id, name, meta, desc);
        }
    }

    public class StationItem {

    }

    /**
     * Unrelated to BaseStationItem and has an int id. The menu handlers convert that id with
     * String.valueOf wherever a String is needed.
     */
    public class StationItem2 {
        protected final int stationId;
        protected final String stationName;
        protected final String stationSubtext;
        protected final String stationDescription;

        /**
         * Note the parameter order, description before subtext; subclasses depend on it when they
         * forward their arguments.
         */
        public StationItem2(int stationId, String stationName, String stationDescription, String stationSubtext) {
            this.stationId = stationId;
            this.stationDescription = stationDescription;
            this.stationName = stationName;
            this.stationSubtext = stationSubtext;
        }

        public int getStationId() {
            return stationId;
        }

        public String getStationName() {
            return stationName;
        }

        public String getStationSubtext() {
            return stationSubtext;
        }
    }
}
