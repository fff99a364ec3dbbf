/*
 * Sets an ImageView's alpha with setImageAlpha on Jelly Bean and later, and with setAlpha(int) on
 * older versions.
 */
package com.solrovia.playfi.widget;

import android.widget.ImageView;

public class ImageAlphaHelper {

    public static void setImageAlpha(ImageView imageView, int alpha) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setImageAlpha(alpha);
        } else {
            imageView.setAlpha(alpha);
        }
    }
}
