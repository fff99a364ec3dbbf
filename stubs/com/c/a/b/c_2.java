/*
 * Stand-in for the shrunk image loader's display options (obfuscated com.c.a.b.c_2, the
 * universal-image-loader's DisplayImageOptions under a shrunk name): handed on to
 * universal-image-loader 1.9.5.
 */
package com.c.a.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class c_2 {
    final DisplayImageOptions options;

    c_2(DisplayImageOptions options) {
        this.options = options;
    }

    /** Builder: a(bool) memory cache, b(bool) disk cache, scale type, bitmap format, placeholder. */
    public static class a_2 {
        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        public a_2 a(boolean cacheInMemory) {
            builder.cacheInMemory(cacheInMemory);
            return this;
        }

        public a_2 b(boolean cacheOnDisk) {
            builder.cacheOnDisk(cacheOnDisk);
            return this;
        }

        public a_2 a(com.c.a.b.a.d scaleType) {
            builder.imageScaleType(scaleType.type);
            return this;
        }

        public a_2 a(Bitmap.Config config) {
            builder.bitmapConfig(config);
            return this;
        }

        /** The image shown while loading, for an empty uri and on failure. */
        public a_2 a(int imageResId) {
            builder.showImageOnLoading(imageResId).showImageForEmptyUri(imageResId).showImageOnFail(imageResId);
            return this;
        }

        public c_2 a() {
            return new c_2(builder.build());
        }
    }
}
