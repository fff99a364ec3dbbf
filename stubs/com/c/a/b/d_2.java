/*
 * Stand-in for the shrunk image loader (obfuscated com.c.a.b.d_2, the universal-image-loader's
 * ImageLoader under a shrunk name): a() the instance, a(config) init, a(uri, view, options)
 * display; handed on to universal-image-loader 1.9.5.
 */
package com.c.a.b;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class d_2 {
    private static final d_2 INSTANCE = new d_2();

    private d_2() {
    }

    public static d_2 a() {
        return INSTANCE;
    }

    public void a(e_2 config) {
        ImageLoader.getInstance().init(config.configuration);
    }

    public void a(String uri, ImageView view, c_2 options) {
        ImageLoader.getInstance().displayImage(uri, view, options.options);
    }
}
