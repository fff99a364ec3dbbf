/*
 * Shows a now-playing screen for a single track. onCreate copies the track id, track name and
 * artist name out of the arguments bundle. onCreateView then inflates the layout, loads art for
 * that id, fills the title and artist text, and sets up the action bar. The fields are only filled
 * in onCreate, so they are ready only because the lifecycle calls onCreate before onCreateView.
 */
package com.solrovia.playfi.beatsmusic.ui.nowplaying;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.beatsmusic.ui.BeatsImageUrls;
import com.solrovia.playfi.widget.ImageLoader;
import com.polk.playfi.R;

public class NowPlayingFragment extends Fragment {
    private String trackId;

    private String trackName;

    private String artistName;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with an arguments bundle, because args is used without a
        // null check. A key that is missing leaves its field null, and the matching text view is
        // then set from null.
        final Bundle args = getArguments();
        trackId = args.getString("com.solrovia.playfi.beatsmusic.extra.track_id");
        trackName = args.getString("com.solrovia.playfi.beatsmusic.extra.track_name");
        artistName = args.getString("com.solrovia.playfi.beatsmusic.extra.artist_name");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.generic_fragment_now_playing, container, false);

        final ImageLoader imageLoader = ImageLoader.getInstance();
        final TypedValue value = new TypedValue();
        final Context activity = getActivity();
        // Resolves the current theme's now_playing_art attribute, following references, to a
        // resource id. displayImage is given that id to show when the art cannot be loaded.
        activity.getTheme().resolveAttribute(R.attr.now_playing_art, value, true);
        final int error_image_id = value.resourceId;
        // The URL is built from the track id with the TRACK art type, even though the local
        // variable is named for artist art.
        final String artistArtUrl = BeatsImageUrls.getImageUrl(trackId, BeatsImageUrls.ArtType.TYPE_TRACK);
        final ImageView albumArtImageView = (ImageView) layout.findViewById(R.id.albumArtImageView);
        albumArtImageView.setTag(artistArtUrl);
        imageLoader.displayImage(artistArtUrl, albumArtImageView, error_image_id);

        final TextView trackTitleText = (TextView) layout.findViewById(R.id.trackTitleText);
        final TextView trackArtistText = (TextView) layout.findViewById(R.id.trackArtistText);

        trackTitleText.setText(trackName);
        trackArtistText.setText(artistName);

        // The action bar is set up only when the host is an AppCompatActivity. Its title becomes
        // the Now Playing string, Up navigation is shown, and the icon is replaced with a
        // transparent drawable so no icon is visible.
        if (activity instanceof AppCompatActivity) {
            final ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            actionBar.setTitle(getResources().getString(R.string.Now_Playing));
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        }

        return layout;
    }

    @Override
    public void onDestroyView() {
        // Logs this instance before the superclass tears down the view.
        AppLog.log(LOG_TAG, "onDestroyView this [" + this + "]");

        super.onDestroyView();
    }


    private static final String LOG_TAG = "NowPlayingFragment";
}
