/*
 * Shows a fixed four-row menu for one artist: all albums, top tracks, similar artists and featured
 * posts, under a header whose background is the artist's large art. The artist id and name come
 * from the fragment arguments. Tapping a row broadcasts an action carrying that same id and name
 * under the same extra keys, which the artist fragments read in their onCreate. getThemeResId
 * builds the rows and onItemSelected maps row positions to actions, so the two must keep the same
 * order.
 */
package com.solrovia.playfi.rhapsody.ui.artist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.solrovia.playfi.rhapsody.ui.ArtUrlHelper;
import com.solrovia.playfi.rhapsody.ui.search.RhapsodySearchBaseFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class ArtistContentsFragment extends RhapsodySearchBaseFragment {

    private static final String LOG_TAG 
            = "RhapsodyArtistContentsFragment";
    
    private String artistId;
    private String artistName;

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = this.getArguments();
        // Both extras are read from the arguments unchecked, so the fragment must be created with
        // an arguments bundle.
        this.artistId = bundle.getString("com.solrovia.playfi.rhapsody.extra.artist_id");
        this.artistName = bundle.getString("com.solrovia.playfi.rhapsody.extra.artist_name");
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Rhapsody_Artist;
    }
    
    
    @Override
    protected CharSequence getTitle() {
        return this.artistName;
    }

    @Override
    protected boolean getPageChangeListener() {
        // Returns true, like the other artist fragments.
        return true;
    }


    protected boolean hasHeaderBackground() {
        return true;
    }
    
    @Override
    protected boolean shouldShowSingleTab() {
        return true;
    }
    
    @Override
    protected boolean shouldShowPrimaryArt() {
        return false;
    }
    
    /**
     * After the base view is set up, hides the album-art image inside the list header, since the
     * header shows artist art through getHeaderBackgroundArtUrl instead; each lookup is
     * null-checked, so a layout without these views is left unchanged.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if (this.getView() != null) {
            final View headerView = this.getView().findViewById(R.id.list_header);
            if (headerView != null) {
                final ImageView image = (ImageView)headerView.findViewById(R.id.header_album_art);
                if (image != null) {
                    image.setVisibility(View.GONE);
                }
            }
        }
        
    }

    /**
     * The row order here fixes the positions 0 to 3 that onItemSelected switches on; reordering
     * one without the other would open the wrong screen.
     */
    @Override
    protected List<ListItemData> getThemeResId() {
        final List<ListItemData> items = new ArrayList<>();
        final ListItemData data1 = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        data1.setTitle(this.getResources().getString(R.string.Rhapsody_All_Albums));
        items.add(data1);
        final ListItemData data2 = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        data2.setTitle(this.getResources().getString(R.string.Rhapsody_Top_Tracks));
        items.add(data2);
        final ListItemData data3 = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        data3.setTitle(this.getResources().getString(R.string.Rhapsody_Similar_Artists));
        items.add(data3);
        final ListItemData data4 = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        data4.setTitle(this.getResources().getString(R.string.Rhapsody_Featured_Posts));
        items.add(data4);
        return items;
    }

    @Override
    protected void onItemSelected(final AdapterView<?> parent, final View view, final int position,
            final long id, final ListItemData listItemData) {
        // Each case sends the artist id and name with a different action; any position outside 0
        // to 3 only shows a short toast.
        Intent intent;
        switch (position) {
            case 0:
                intent = new Intent();
                intent.setAction("com.solrovia.playfi.rhapsody.artists_all_albums_fragment");
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.artist_id", this.artistId);
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.artist_name", this.artistName);
                this.getBroadcastManager().sendBroadcast(intent);
                break;

            case 1:
                intent = new Intent();
                intent.setAction("com.solrovia.playfi.rhapsody.artists_top_tracks_fragment");
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.artist_id", this.artistId);
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.artist_name", this.artistName);
                this.getBroadcastManager().sendBroadcast(intent);
                break;

            case 2:
                intent = new Intent();
                intent.setAction("com.solrovia.playfi.rhapsody.artists_similar_artist_fragment");
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.artist_id", this.artistId);
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.artist_name", this.artistName);
                this.getBroadcastManager().sendBroadcast(intent);
                break;

            case 3:
                intent = new Intent();
                intent.setAction("com.solrovia.playfi.rhapsody.artists_featured_post_fragment");
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.artist_id", this.artistId);
                intent.putExtra("com.solrovia.playfi.rhapsody.extra.artist_name", this.artistName);
                this.getBroadcastManager().sendBroadcast(intent);
                break;

            default:
                Toast.makeText(this.getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected String getHeaderBackgroundArtUrl() {
        // Requests the large artist image for this artist id as the header background.
        return ArtUrlHelper.getArtUrl(this.artistId, ArtUrlHelper.ImageType.TYPE_ARTIST,
                ArtUrlHelper.ImageSize.SIZE_LARGE);
    }
    
}
