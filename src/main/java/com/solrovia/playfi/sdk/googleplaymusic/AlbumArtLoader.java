package com.solrovia.playfi.sdk.googleplaymusic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Loads and caches the album art of library items: a track's own art, an album's, artist's or
 * playlist's from its first track that has art. Loads run off the main thread; the listener hears
 * of each one on the main thread. Items without art are never answered.
 */
public class AlbumArtLoader {
    private static final LruCache<String, Bitmap> cache = new LruCache<>(64);

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AlbumArtLoader(Context context) {
        this.context = context;
    }

    /** The cached art of the item; null until it has been loaded. */
    public Drawable getAlbumArt(Object item) {
        String url = artUrl(item);
        Bitmap bitmap = url == null ? null : cache.get(url);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    public Drawable toDrawable(GooglePlayArtwork artwork) {
        return new BitmapDrawable(context.getResources(), artwork.getBitmap());
    }

    /** Loads the item's art, unless it is cached or the item has none. */
    public void loadAlbumArt(final Object item, final AlbumArtListener listener) {
        final String url = artUrl(item);
        if (url == null || cache.get(url) != null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    Bitmap bitmap;
                    try (InputStream in = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        connection.disconnect();
                    }
                    if (bitmap != null) {
                        cache.put(url, bitmap);
                        final GooglePlayArtwork artwork = new GooglePlayArtwork(item, bitmap);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onArtworkLoaded(artwork);
                            }
                        });
                    }
                } catch (Exception e) {
                    GooglePlayMusicLog.logException("sdk.googleplaymusic", "AlbumArtLoader - no art from " + url, e);
                }
            }
        }, "GooglePlayMusicArt").start();
    }

    private static String artUrl(Object item) {
        GooglePlayMusicSingleton client = GooglePlayMusicSingleton.getInstance();
        List<GooglePlayTrack> tracks = null;
        if (item instanceof GooglePlayTrack) {
            return ((GooglePlayTrack) item).getAlbumArtUrl();
        } else if (item instanceof GooglePlayAlbum) {
            tracks = client.getAlbumTracks((GooglePlayAlbum) item);
        } else if (item instanceof GooglePlayArtist) {
            tracks = client.getArtistTracks((GooglePlayArtist) item);
        } else if (item instanceof GooglePlayPlaylist) {
            tracks = client.getPlaylistTracks((GooglePlayPlaylist) item);
        }
        if (tracks != null) {
            for (GooglePlayTrack track : tracks) {
                if (track.getAlbumArtUrl() != null) {
                    return track.getAlbumArtUrl();
                }
            }
        }
        return null;
    }
}
