/*
 * Shows a genre's menu: an Explore header with six fixed entries, then a subgenre header and one
 * row per subgenre when the genre has any. Selecting an Explore entry broadcasts an intent with
 * this genre's id and name under an action chosen by the row's position. Selecting a subgenre row
 * broadcasts the browse-contents action with that subgenre's id, name and genre object, so the
 * same kind of screen can open one level deeper. The genre data comes from the fragment arguments
 * in onCreate and is read again when the list is built and when a row is clicked.
 */
package com.solrovia.playfi.rhapsody.ui.browse;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.playfi.rhapsody.ui.search.RhapsodySearchBaseFragment;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyGenre;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class show all the contents of a genre like Explore(Albums,Stations etc) and sub genres.
 */
public class BrowseGenreContentsFragment extends RhapsodySearchBaseFragment {

    private RhapsodyGenre genre;
    private String genreName;
    private String genreId;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Bundle data = getArguments();

        // The serialized genre object may be absent; getThemeResId then lists only the Explore
        // block, because subgenres are read from this object alone.
        genre = (RhapsodyGenre) data.getSerializable("com.solrovia.playfi.rhapsody.extra.genre");

        // The id and name are read as separate extras, and they are what every Explore entry
        // forwards; the genre object is used only for the subgenre rows.
        genreId = data.getString("com.solrovia.playfi.rhapsody.extra.genre_id");
        genreName = data.getString("com.solrovia.playfi.rhapsody.extra.genre_name");
    }

    @Override
    protected String getLogTag() {
        return "RhapsodyBrowseContentsFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody;
    }

    @Override
    protected CharSequence getTitle() {
        return genreName;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected List<ListItemData> getThemeResId() {
        // Despite its name, this builds the list rows. Their order fixes the positions that
        // onItemSelected switches on: the header is position 0, and Top Artists through Featured
        // Posts are positions 1 to 6.
        List<ListItemData> moreOptions = new ArrayList<>();

        ListItemData item = new ListItemData(ListItemType.LIST_ITEM_HEADER);
        item.setTitle(getResources().getString(R.string.Explore).toUpperCase(Locale.getDefault()));
        // Header is always disabled;
        item.setEnabled(false);
        moreOptions.add(item);

        ListItemData artist = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        artist.setTitle(getResources().getString(R.string.Top_Artists));
        moreOptions.add(artist);

        ListItemData albums = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        albums.setTitle(getResources().getString(R.string.Top_Albums));
        moreOptions.add(albums);

        ListItemData newReleases = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        newReleases.setTitle(getResources().getString(R.string.New_Releases));
        moreOptions.add(newReleases);

        ListItemData tracks = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        tracks.setTitle(getResources().getString(R.string.Rhapsody_Top_Tracks));
        moreOptions.add(tracks);

        ListItemData stations = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        stations.setTitle(getResources().getString(R.string.Stations));
        moreOptions.add(stations);

        ListItemData posts = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        posts.setTitle(getResources().getString(R.string.Rhapsody_Featured_Posts));
        moreOptions.add(posts);

        // A null subgenre array and an empty one both skip the whole subgenre block, so no lone
        // header appears.
        if (genre != null) {
            if (genre.getSubgenres() != null && genre.getSubgenres().length > 0) {

                ListItemData subgenresHeader = new ListItemData(ListItemType.LIST_ITEM_HEADER);
                subgenresHeader.setTitle(getResources().getString(R.string.Sub_Genre).toUpperCase(Locale.getDefault()));
                // Header is always disabled;
                subgenresHeader.setEnabled(false);
                moreOptions.add(subgenresHeader);

                RhapsodyGenre[] subgenres = genre.getSubgenres();
                for (RhapsodyGenre subgenre : subgenres) {
                    String id = subgenre.getId();
                    String name = subgenre.getName();
                    ListItemData subgenreItem = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                    subgenreItem.setTitle(name);
                    // The payload carries everything the click handler needs for the next level,
                    // so a subgenre click does not depend on the row position.
                    subgenreItem.setPayload(new GenreItem(id, name, subgenre));
                    moreOptions.add(subgenreItem);
                }

            }
        }


        return moreOptions;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData itemData) {
        if (itemData != null) {
            // Rows with a GenreItem payload are handled first. Only rows without one fall through
            // to the position switch, and header rows are ignored there as well as being disabled.
            if (itemData.getPayload() != null && itemData.getPayload() instanceof GenreItem) {
                GenreItem subgenre = (GenreItem) itemData.getPayload();
                Intent subgenreIntent = new Intent();
                subgenreIntent.putExtra("com.solrovia.playfi.rhapsody.extra.genre_id", subgenre.genreId);
                subgenreIntent.putExtra("com.solrovia.playfi.rhapsody.extra.genre_name", subgenre.genreName);
                subgenreIntent.putExtra("com.solrovia.playfi.rhapsody.extra.genre", subgenre.genre);
                subgenreIntent.setAction("com.solrovia.playfi.rhapsody.browse_contents_fragment");
                getBroadcastManager().sendBroadcast(subgenreIntent);
            } else if (itemData.getType() != ListItemType.LIST_ITEM_HEADER) {
                Intent entryIntent;
                // These cases mirror the insertion order in getThemeResId, so adding or reordering
                // an Explore entry there means changing these cases too. For example, tapping New
                // Releases at position 3 broadcasts the new-releases action.
                switch (position) {
                    case 1:
                        entryIntent = new Intent();
                        entryIntent.putExtra("com.solrovia.playfi.rhapsody.extra.genre_id", genreId);
                        entryIntent.putExtra("com.solrovia.playfi.rhapsody.extra.genre_name", genreName);
                        entryIntent.setAction("com.solrovia.playfi.rhapsody.browse_artists_fragment");
                        getBroadcastManager().sendBroadcast(entryIntent);
                        break;
                    case 2:
                        entryIntent = new Intent();
                        entryIntent.putExtra("com.solrovia.playfi.rhapsody.extra.genre_id", genreId);
                        entryIntent.putExtra("com.solrovia.playfi.rhapsody.extra.genre_name", genreName);
                        entryIntent.setAction("com.solrovia.playfi.rhapsody.browse_albums_fragment");
                        getBroadcastManager().sendBroadcast(entryIntent);
                        break;
                    case 3:
                        entryIntent = new Intent();
                        entryIntent.putExtra("com.solrovia.playfi.rhapsody.extra.genre_id", genreId);
                        entryIntent.putExtra("com.solrovia.playfi.rhapsody.extra.genre_name", genreName);
                        entryIntent.setAction("com.solrovia.playfi.rhapsody.browse_new_releases_fragment");
                        getBroadcastManager().sendBroadcast(entryIntent);
                        break;
                    case 4:
                        entryIntent = new Intent();
                        entryIntent.putExtra("com.solrovia.playfi.rhapsody.extra.genre_id", genreId);
                        entryIntent.putExtra("com.solrovia.playfi.rhapsody.extra.genre_name", genreName);
                        entryIntent.setAction("com.solrovia.playfi.rhapsody.browse_tracks_fragment");
                        getBroadcastManager().sendBroadcast(entryIntent);
                        break;
                    case 5:
                        entryIntent = new Intent();
                        entryIntent.putExtra("com.solrovia.playfi.rhapsody.extra.genre_id", genreId);
                        entryIntent.putExtra("com.solrovia.playfi.rhapsody.extra.genre_name", genreName);
                        entryIntent.setAction("com.solrovia.playfi.rhapsody.browse_stations_fragment");
                        getBroadcastManager().sendBroadcast(entryIntent);
                        break;
                    case 6:
                        entryIntent = new Intent();
                        entryIntent.putExtra("com.solrovia.playfi.rhapsody.extra.genre_id", genreId);
                        entryIntent.putExtra("com.solrovia.playfi.rhapsody.extra.genre_name", genreName);
                        entryIntent.setAction("com.solrovia.playfi.rhapsody.browse_featured_posts_fragment");
                        getBroadcastManager().sendBroadcast(entryIntent);
                        break;
                    // Reached by any non-header row that has no GenreItem payload and is not at
                    // positions 1 to 6.
                    default:
                        Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Immutable holder attached as a row payload, so a subgenre click can forward the id, the name
     * and the genre object along with its own subgenres.
     */
    private static class GenreItem {

        private final String genreId;
        private final String genreName;
        private final RhapsodyGenre genre;

        public GenreItem(String genreId, String genreName, RhapsodyGenre genre) {
            this.genreId = genreId;
            this.genreName = genreName;
            this.genre = genre;
        }
    }

}
