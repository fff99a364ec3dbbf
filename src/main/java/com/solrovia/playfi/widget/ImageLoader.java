package com.solrovia.playfi.widget;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Used to load images.
 */
@SuppressWarnings("unused")
public class ImageLoader {

    /**
     * Tasks per url, in start order. Unlike bitmapCache it takes no lock, so it must only be used
     * from one thread.
     */
    private final Map<String, List<BitmapLoadTask>> pendingTasks = new LinkedHashMap<String,
            List<BitmapLoadTask>>();
    /**
     * Guarded by synchronizing on the map itself. Soft references let the collector free bitmaps
     * under memory pressure.
     */
    private final Map<String, SoftReference<CachedBitmap>> bitmapCache =
            new LinkedHashMap<String, SoftReference<CachedBitmap>>();
    /**
     * Not synchronized. addListener rejects duplicates.
     */
    private final List<ImageLoadListener> listeners = new ArrayList<ImageLoadListener>();
    private final com.nostra13.universalimageloader.core.ImageLoader loader =
            com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    /* Display options used for images loaded from files */
    private final DisplayImageOptions.Builder displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565);

    private void notifyLoadStart(final String url) {
        for (ImageLoadListener listener : listeners) {
            listener.onLoadStart(url);
        }
    }

    private void notifyLoadComplete(final String url) {
        for (ImageLoadListener listener : listeners) {
            listener.onLoadComplete(url);
        }
    }

    private void notifyLoadFailed(final String url) {
        for (ImageLoadListener listener : listeners) {
            listener.onLoadFailed(url);
        }
    }

    /**
     * Private, so the single instance comes only from getInstance.
     */
    private ImageLoader() {
    }

    public void addListener(final ImageLoadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(final ImageLoadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Makes the next request for this url load again.
     */
    public void evictBitmap(final String url) {
        synchronized (bitmapCache) {
            bitmapCache.remove(url);
        }
    }

    /**
     * InstanceHolder is initialised on the first call, and class initialisation creates the
     * instance exactly once.
     */
    public static ImageLoader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns the bitmap cached for the {@code url} if it is available and at least
     * as large as the view.
     *
     * @param url        url of image
     * @param viewWidth  width of view holding the bitmap
     * @param viewHeight height of view holding the bitmap
     * @return the bitmap if available or {@code null}.
     */
    private Bitmap getCachedBitmap(final String url, final int viewWidth,
                                   final int viewHeight) {
        // The referent can be cleared after the lock is released, hence the null check below.
        SoftReference<CachedBitmap> reference;
        synchronized (bitmapCache) {
            reference = bitmapCache.get(url);
        }
        if (reference != null) {
            CachedBitmap cachedBitmap = reference.get();
            // The stored sizes are the view sizes recorded at load time. For example, a 200x200
            // entry and a 300x200 view give null and a fresh load.
            if ((cachedBitmap != null) && (viewHeight <= cachedBitmap.getHeight()
                    && viewWidth <= cachedBitmap.getWidth())) {
                return cachedBitmap.getBitmap();
            }
        }
        return null;
    }

    /**
     * File images go to the library loader and bypass this class's cache, tasks and listeners.
     */
    private void loadFileImage(final String uri, final ImageView view, final int defaultImage) {
        DisplayImageOptions options = displayOptions
                .showImageOnLoading(defaultImage)
                .showImageForEmptyUri(defaultImage)
                .showImageOnFail(defaultImage)
                .build();
        loader.displayImage(uri, view, options);
    }

    /**
     * Each call starts its own task even when one for the same url is pending. All of them are
     * kept so cancelLoadTasks can stop them.
     */
    private void startLoadTask(final String uri, final ImageView view,
                               final int defaultImage, final Bitmap.Config imageConfig) {
        Bitmap bitmap = getCachedBitmap(uri, view.getWidth(), view.getHeight());
        if (bitmap == null) {
            BitmapLoadTask task = new BitmapLoadTask(view, uri, defaultImage, imageConfig);
            List<BitmapLoadTask> loadTasks = pendingTasks.get(uri);
            if (loadTasks == null) {
                loadTasks = new ArrayList<BitmapLoadTask>();
                pendingTasks.put(uri, loadTasks);
            }
            loadTasks.add(task);
            task.execute();
        } else {
            // On a cache hit the image is set synchronously and no listener is notified.
            view.setImageBitmap(bitmap);
        }
    }

    public void displayImage(final String uri, final ImageView view, final int defaultImage) {
        displayImageInternal(uri, view, defaultImage, true, Bitmap.Config.RGB_565);
    }

    /**
     * Load the image {@code uri} in background and show it in {@code view}.
     * If view size is not known, then waits for it to be measured.
     *
     * @param uri          Image to load.
     * @param view         View used to hold the image.
     * @param defaultImage Image to used initially as place holder if actual cover art is not
     *                     available.
     */
    private void displayImageInternal(final String uri, final ImageView view, final int defaultImage,
                                      final boolean allowResize, final Bitmap.Config imageConfig) {
        /* File URIs are loaded directly */
        if (uri.startsWith("file://")) {
            loadFileImage(uri, view, defaultImage);
        } else {
            // A zero size means layout has not happened yet, so the load waits for the first
            // layout and requests the real size. With allowResize false it loads at once.
            if (allowResize && ((view.getWidth() <= 0) || (view.getHeight() <= 0))) {
                final ViewTreeObserver vto = view.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public final void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // Removed on the first callback so the load starts only once. The
                            // removal method was renamed at API 16.
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            //noinspection deprecation
                            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        startLoadTask(uri, view, defaultImage, imageConfig);
                    }
                });
            } else {
                startLoadTask(uri, view, defaultImage, imageConfig);
            }
        }
    }

    /**
     * Cancels the pending load tasks of an image, e.g. when flicking.
     *
     * @param url The image url to use for identifying load task to cancel.
     */
    public void cancelLoadTasks(final String url) {
        List<BitmapLoadTask> loadTasks = pendingTasks.get(url);
        if (loadTasks != null) {
            for (BitmapLoadTask task : loadTasks) {
                task.cancel(true);
            }
            pendingTasks.remove(url);
            // Purging drops cancelled tasks still queued in the executor.
            if (PriorityAsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
                ((ThreadPoolExecutor) PriorityAsyncTask.THREAD_POOL_EXECUTOR).purge();
            }
            // Listeners hear onLoadFailed only when tasks were pending for the url.
            notifyLoadFailed(url);
        }
    }

    private static class InstanceHolder {
        private static final ImageLoader INSTANCE = new ImageLoader();
    }

    /**
     * Listener interface to allow other classes to know
     * when image loads are taking place.
     */
    public interface ImageLoadListener {
        /**
         * Called when load job was started.
         *
         * @param identityKey The key used to identify the request.
         */
        void onLoadStart(final String identityKey);

        /**
         * Called when load job has completed without being cancelled.
         *
         * @param identityKey The key used to identify the request.
         */
        void onLoadComplete(final String identityKey);

        /**
         * Called when load job was cancelled.
         *
         * @param identityKey The key used to identify the request.
         */
        void onLoadFailed(final String identityKey);
    }

    private class BitmapLoadTask extends PriorityAsyncTask<Void, Void, Bitmap> {
        private final WeakReference<ImageView> targetView;
        private final String url;
        private final int placeholderResId;
        private final Bitmap.Config bitmapConfig;

        private int cachedWidth;
        private int cachedHeight;

        /**
         * Records the size the background load will request. If the view was already collected,
         * the size stays 0x0.
         */
        @Override
        protected void onPreExecute() {
            notifyLoadStart(url);
            ImageView view = targetView.get();
            if (view != null) {
                view.setImageResource(placeholderResId);
                cachedWidth = view.getWidth();
                cachedHeight = view.getHeight();
            }
        }

        @Override
        protected Bitmap doInBackground(final Void... params) {
            return ImageUtils.loadBitmap(url, cachedWidth, cachedHeight, bitmapConfig);
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            // Drops an emptied list so that cancelLoadTasks finds nothing stale.
            List<BitmapLoadTask> loadTasks = pendingTasks.get(url);
            if (loadTasks != null) {
                loadTasks.remove(this);
                if (loadTasks.isEmpty()) {
                    pendingTasks.remove(url);
                }
            }
            // Caching happens before the cancel check, so a cancelled load can still fill the
            // cache.
            if (bitmap != null) {
                synchronized (bitmapCache) {
                    SoftReference<CachedBitmap> ref = bitmapCache.get(url);
                    boolean updateBitmap = true;
                    if ((ref != null)) {
                        CachedBitmap cached = ref.get();
                        if ((cached != null)) {
                            // An existing entry at least as large is kept. For example, a cached
                            // 300x300 entry wins over a new 100x100 load.
                            if (cached.getHeight() >= cachedHeight && cached.getWidth() >= cachedWidth) {
                                updateBitmap = false;
                            }
                        }
                    }
                    if (updateBitmap) {
                        CachedBitmap cachedBitmap = new CachedBitmap(url, bitmap, cachedWidth, cachedHeight);
                        bitmapCache.put(url, new SoftReference<CachedBitmap>(cachedBitmap));
                    }
                }
            }
            if (!isCancelled()) {
                if (bitmap != null) {
                    ImageView view = targetView.get();
                    // The view's tag must be a non-null String. A view recycled for another url
                    // keeps its current image.
                    if ((view != null) && ((String) view.getTag()).equals(url)) {
                        view.setImageBitmap(bitmap);
                    }
                }
                notifyLoadComplete(url);
            }

        }

        @Override
        protected int getPriority() {
            return 2;
        }

        BitmapLoadTask(ImageView view, String url, int placeholderId, Bitmap.Config bitmapConfig) {
            // A weak reference, so a pending load does not keep the view alive.
            targetView = new WeakReference<ImageView>(view);
            this.url = url;
            placeholderResId = placeholderId;
            this.bitmapConfig = bitmapConfig;
        }
    }

    /**
     * width and height hold the requested view size, not the decoded bitmap's size.
     */
    private final class CachedBitmap {
        private final Bitmap bitmap;
        private final int width;
        private final int height;
        private final String url;

        private CachedBitmap(String url, Bitmap bitmap, int width, int height) {
            this.url = url;
            this.bitmap = bitmap;
            this.width = width;
            this.height = height;
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        private int getWidth() {
            return width;
        }

        private int getHeight() {
            return height;
        }

        @Override
        protected void finalize() throws Throwable {
            /* Drop the cache entry for this url once the bitmap holder is collected */
            synchronized (bitmapCache) {
                // Finalizers run on their own thread, so this takes the same lock as every other
                // cache user.
                bitmapCache.remove(url);
            }
            super.finalize();
        }
    }
}
