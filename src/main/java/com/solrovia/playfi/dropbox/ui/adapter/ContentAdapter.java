/*
 * Binds an array of Dropbox Content items to list rows, each with a folder or track icon, the last
 * path segment as title, and a playback indicator. Each row's views are looked up once and kept in
 * a ViewHolder stored as the view's tag. On every bind the indicator state is worked out from
 * PlayerManager for the active zone and the DropboxManager's current content. The toggle button in
 * every row is hidden.
 */
package com.solrovia.playfi.dropbox.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.dropbox.Content;
import com.solrovia.playfi.sdk.dropbox.DropboxManager;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.PlaybackIndicatorHolder;
import com.polk.playfi.R;

public class ContentAdapter extends ArrayAdapter<Content> {

    /**
     * The same array is handed to the superclass; getView indexes it directly by position.
     */
    private final Content[] contents;
    private final int layoutResId;
    private final Context context;

    public ContentAdapter(Context context, int layoutResourceId, Content[] contents) {
        super(context, layoutResourceId, contents);
        this.layoutResId = layoutResourceId;
        this.context = context;
        this.contents = contents;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;

        // Reuse ViewHolder for performance
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.albumArt = (ImageView) view.findViewById(R.id.album_art);
            holder.titleView = (TextView) view.findViewById(android.R.id.text1);
            holder.toggleButton = (ToggleButton) view.findViewById(R.id.togglebutton);
            // The indicator holder is built from the whole row view and kept in the tag, so
            // recycled rows reuse it.
            holder.playbackIndicator = new PlaybackIndicatorHolder(view);

            view.setTag(holder);

            // Padding is applied only when a row is first inflated, not on reuse.
            ApplicationSingleton.applyDefaultPadding(view);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        Content content = contents[position];

            holder.titleView.setText(getFileName(content.getPath()));


            Bitmap icon;
            if (content.getIsDir()) {
                // Bitmaps are decoded from resources on every bind, including for recycled rows.
                icon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.dropbox_folder_icon);
            }else {
                icon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.dropbox_track_icon);
            }

            // Because && binds tighter than ||, the indicator is hidden when the zone is neither
            // prepared nor active, when its media type is not Dropbox, or when there is no current
            // content. That null check also guards the getCurrentContent().getPath() call in the
            // next branch.
            if (!PlayerManager.getInstance().isPrepared(ApplicationSingleton.getInstance().getActiveZone()) &&
                    !PlayerManager.getInstance().isActive(ApplicationSingleton.getInstance().getActiveZone())
                    || PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone()) != PlayerTypes.MusicService.DROPBOX_MEDIA
                    || DropboxManager.getInstance().getCurrentContent() == null) {
                holder.playbackIndicator.setVisibility(View.GONE);
                holder.playbackIndicator.stop();
            }
            else if (content.getPath().equalsIgnoreCase(DropboxManager.getInstance().getCurrentContent().getPath()) && !content.getIsDir()) {
                holder.playbackIndicator.setVisibility(View.VISIBLE);
                holder.playbackIndicator.start();
            }
            else {
                // Every branch sets both visibility and running state, so a recycled row never
                // keeps an indicator from its previous item.
                holder.playbackIndicator.setVisibility(View.GONE);
                holder.playbackIndicator.stop();
            }


         holder.albumArt.setImageBitmap(icon);

        //hide togglebutton
        holder.toggleButton.setVisibility(View.GONE);

        return view;
    }


    /**
     * Method used to get the folder name from content path
     */
    private String getFileName(String path) {
        // String.split drops trailing empty strings: "/Music/a.mp3" gives "a.mp3", "/Music/" gives
        // "Music", and "/" yields an empty array, so "/" itself is returned.
        String[] segments = path.split("/");
        if (segments.length > 0) {
            return segments[segments.length - 1].toString();
        } else {
            return path;
        }
    }

    /**
     * Basic ViewHolder pattern holding the views of a row.
     */
    static class ViewHolder {
        ImageView albumArt;
        PlaybackIndicatorHolder playbackIndicator;
        TextView titleView;
        ToggleButton toggleButton;
    }
}
