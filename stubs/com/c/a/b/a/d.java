/*
 * Stand-in for the shrunk image loader's scale types (obfuscated com.c.a.b.a.d, the
 * universal-image-loader's ImageScaleType under a shrunk name): handed on to
 * universal-image-loader 1.9.5.
 */
package com.c.a.b.a;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public enum d {
    IN_SAMPLE_INT(ImageScaleType.IN_SAMPLE_INT);

    public final ImageScaleType type;

    d(ImageScaleType type) {
        this.type = type;
    }
}
