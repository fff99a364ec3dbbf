/*
 * Backs a list of KKBox channels, drawing each row's name, a favorite icon whose taps are passed
 * to the caller, and a playback indicator for the channel now playing in the active zone. The
 * constructor registers the adapter as a PlayerManager listener. After that, onEvent redraws all
 * rows on pause, resume and play-start events for the active zone. release() unregisters it and
 * empties the list. The adapter holds the caller's list itself, not a copy, so clearing or adding
 * here changes that same list.
 */
package com.solrovia.playfi.kkbox.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.kkbox.Channel;
import com.solrovia.playfi.sdk.kkbox.KKBoxTypes;
import com.solrovia.playfi.sdk.kkbox.KKBoxManager;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.widget.PlaybackIndicatorHolder;
import com.polk.playfi.R;

import java.util.List;

public class ChannelListAdapter extends BaseAdapter implements EventListener {

    /**
     * This is the caller's list reference. getCount treats null as empty, addChannels throws on
     * null, and the other accessors index into it directly.
     */
    private final List<ChannelItem> channels;
    private final Context context;
    private final KKBoxManager kkboxService;
    private final OnChannelClickListener listener;

    /**
     * Row views are looked up once per inflated row and kept in the row's tag, so recycled rows
     * skip the findViewById calls.
     */
    static class ViewHolder {
        TextView title;
        ImageView favoriteIcon;
        PlaybackIndicatorHolder playingIndicator;
    }

    public interface OnChannelClickListener {
        /**
         * Receives the row position, its channel id, and whether the item was a favorite at the
         * moment of the tap.
         */
        void onChannelSelected(int position, String channelId, boolean favorite);
    }

    /**
     * One row's data. Name and id are fixed, while the favorite flag can only go from false to
     * true, through markFavorite.
     */
    public static class ChannelItem {
        final String name;
        final String channelId;
        boolean favorite;

        public ChannelItem(String channelName, String channelId, boolean favorite) {
            this.name = channelName;
            this.channelId = channelId;
            this.favorite = favorite;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getName() {
            return name;
        }

        public boolean isFavorite() {
            return favorite;
        }

        public void markFavorite(){
            favorite = true;
        }
    }

    public ChannelListAdapter(Context context, List<ChannelItem> channels, OnChannelClickListener listener) {
        this.context = context;
        this.channels = channels;
        this.kkboxService = KKBoxManager.getInstance();
        this.listener = listener;
        PlayerManager.getInstance().addListener(this);
    }

    @Override
    public void onEvent(SpeakerEnums.ZoneLayout zone, PlayerTypes.MusicService service, PlaybackConstants.PlaybackEvent e) {
        // Refresh the playing indicator when playback on the active zone changes
        if (ApplicationSingleton.getInstance().getActiveZone() == zone) {
            // PAUSED, EXTERNAL_PAUSE, RESUMED and PLAY_STARTED all redraw every row so getView can
            // start, stop or hide the indicator. Other events, and events for other zones, leave
            // the list untouched.
            switch (e) {
                case PAUSED:
                case EXTERNAL_PAUSE:
                    this.notifyDataSetChanged();
                    break;
                case RESUMED:
                    this.notifyDataSetChanged();
                    break;
                case PLAY_STARTED:
                    this.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public int getCount() {
        return channels != null ? channels.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getChannel(position);
    }

    public ChannelItem getChannel(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A fresh row is inflated and its holder stored as the tag, while a recycled row reuses
        // that holder. Every view below must therefore be set on each call, or a previous row's
        // icon and indicator state would show through.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.kkbox_list_item_channel, parent, false);
            holder.title = (TextView) convertView.findViewById(android.R.id.text1);
            holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.channel_favorite_image_view);
            holder.playingIndicator = new PlaybackIndicatorHolder(convertView);
            convertView.setTag(holder);
            ApplicationSingleton.applyDefaultPadding(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ChannelItem channelItem = channels.get(position);

        holder.title.setText(channelItem.getName());

        if (channelItem.isFavorite()) {
            holder.favoriteIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.kk_list_icon_favorite_on));
        } else {
            holder.favoriteIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.kk_list_icon_favorite_off));
        }

        // A new listener is set on each bind so a recycled row reports its current position and
        // item. The favorite flag is read at tap time, so it reflects a later setFavorite.
        holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChannelSelected(position, channelItem.getChannelId(), channelItem.isFavorite());
                }
            }
        });

        Channel channel = kkboxService.getCurrentChannel();
        PlayerManager manager = PlayerManager.getInstance();
        ApplicationSingleton application = ApplicationSingleton.getInstance();
        // The indicator shows only when the current channel's id equals this row's id, the manager
        // is in CHANNEL_MODE, the active zone's media type is KKBOX_MEDIA, and that zone is active
        // or prepared. For example, the matching channel in a zone that is prepared but not active
        // gets a visible but stopped indicator. The same channel in any other play mode hides it.
        if (channel != null && channel.getChannelId() != null && channel.getChannelId().equals(channelItem.getChannelId()) &&
            (kkboxService.getPlayMode() == KKBoxTypes.PlaybackMode.CHANNEL_MODE &&
             manager.getMediaType(application.getActiveZone()) == PlayerTypes.MusicService.KKBOX_MEDIA) &&
            (manager.isActive(application.getActiveZone()) || manager.isPrepared(application.getActiveZone()))) {
            holder.playingIndicator.setVisibility(View.VISIBLE);
            if (manager.isActive(application.getActiveZone())) {
                holder.playingIndicator.start();
            }else{
                holder.playingIndicator.stop();
            }
        } else {
            // Stopping as well as hiding keeps a recycled row that was animating from continuing
            // to run while gone.
            holder.playingIndicator.setVisibility(View.GONE);
            holder.playingIndicator.stop();
        }
        return convertView;
    }

    /**
     * Only the flag changes; the caller must call notifyDataSetChanged for the icon to redraw.
     */
    public void setFavorite(int position) {
        channels.get(position).markFavorite();
    }

    /**
     * After this the adapter no longer receives playback events, and the shared list is empty.
     */
    public void release() {
        if (channels != null) {
            channels.clear();
        }
        PlayerManager.getInstance().removeListener(this);
    }

    /**
     * Appends to the shared list without notifying observers, so the caller must refresh the view
     * afterwards.
     */
    public void addChannels(List<ChannelItem> items) {
        if (channels != null) {
            channels.addAll(items);
        } else {
            throw new IllegalStateException("Requesting to add without any primary data set");
        }
    }
}
