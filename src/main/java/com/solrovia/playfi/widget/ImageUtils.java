package com.solrovia.playfi.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solrovia.playfi.AppLog;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A class that will contain utilities for interacting with Images.
 */
public class ImageUtils {
    private static String TAG = "ImageUtils";

    /**
     * Helper method to load a bitmap given a url. The stream and connection are always closed before returning,
     * and the bitmap is downsampled when a requested size is given.
     *
     * @param urlString String url address of the bitmap to download.
     * @param reqWidth Requested width.
     * @param reqHeight Requested height.
     * @param preferredBitmapConfig Bitmap config used when decoding a downsampled bitmap.
     */
    static Bitmap loadBitmap(String urlString, int reqWidth, int reqHeight, Bitmap.Config preferredBitmapConfig) {
        Bitmap bitmap = null;
        URLConnection connection = null;
        BufferedInputStream inputStream = null;

        try {
            connection = openConnection(urlString);
            inputStream = new BufferedInputStream(connection.getInputStream());

            // Downsampling needs both sizes to be positive. A zero or negative size decodes the
            // image at full size in one pass.
            if (reqHeight > 0 && reqWidth > 0) {
                // The bounds pass below may read at most 64 KiB past this mark. If it reads more,
                // reset fails and the image is downloaded again.
                inputStream.mark(64 * 1024);

                // First decode with inJustDecodeBounds=true to check width and height
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, no bitmap is returned. Only outWidth and outHeight
                // are filled in, and both are -1 if the header can't be read.
                BitmapFactory.decodeStream(inputStream, null, options);

                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

                try {
                    // Rewinds to the mark so the second decode starts again at the first byte of
                    // the image.
                    inputStream.reset();
                } catch (IOException e) {
                    // reset has failed, so attempt to close the streams quietly and then recreate them
                    closeQuietly(inputStream);
                    disconnect(connection);

                    // Fallback: the image is fetched a second time over a fresh connection.
                    connection = openConnection(urlString);
                    inputStream = new BufferedInputStream(connection.getInputStream());
                }

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = preferredBitmapConfig;
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            } else {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (IllegalArgumentException | InterruptedIOException e) {
            // return whatever was decoded at this point
        } catch (IOException e) {
            AppLog.log(TAG, "IOException for URL [" + urlString + "]");
            AppLog.log(e);
        } finally {
            closeQuietly(inputStream);
            disconnect(connection);
        }

        return bitmap;
    }


    private static URLConnection openConnection(String urlString) throws IOException {
        URL url = new URL(urlString);
        return url.openConnection();
    }


    /**
     * Only HTTP connections are disconnected. Any other connection is released only by closing its
     * stream.
     */
    private static void disconnect(URLConnection connection) {
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).disconnect();
        }
    }


    /**
     * Accepts null because the stream may never have been opened. A failed close can't change a
     * bitmap that is already decoded.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null)
            try {
                c.close();
            } catch (IOException ignored) {
            }
    }


    /**
     * Gives the largest power of two that keeps both sides at or above the request. For 2000x1500
     * with a request of 400x300, the size goes 1, 2, 4 and stops at 4 (500x375), because 250 <
     * 400.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;

        // If the image already fits, or the bounds are -1 after a failed header read, the size
        // stays 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            while ((halfHeight / sampleSize) >= reqHeight && (halfWidth / sampleSize) >= reqWidth) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }
}
