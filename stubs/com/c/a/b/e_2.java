/*
 * Stand-in for the shrunk image loader's configuration (obfuscated com.c.a.b.e_2, the
 * universal-image-loader's ImageLoaderConfiguration under a shrunk name): handed on to
 * universal-image-loader 1.9.5.
 */
package com.c.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class e_2 {
    final ImageLoaderConfiguration configuration;

    e_2(ImageLoaderConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Builder: a(options) default display options, a() build. */
    public static class a_2 {
        private final ImageLoaderConfiguration.Builder builder;

        public a_2(Context context) {
            builder = new ImageLoaderConfiguration.Builder(context);
        }

        public a_2 a(c_2 defaultOptions) {
            builder.defaultDisplayImageOptions(defaultOptions.options);
            return this;
        }

        public e_2 a() {
            return new e_2(builder.build());
        }
    }
}
