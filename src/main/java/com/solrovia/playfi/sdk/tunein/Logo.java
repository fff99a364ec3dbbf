/*
 * Holds two art flags, album art and custom, both false until set.
 */
package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

public class Logo implements Serializable {

    /**
     * Keep unchanged so stored serialized copies still load.
     */
    private static final long serialVersionUID = 1168487780081380273L;

    /**
     * Set only through setIsAlbumArt, and separate from mbIsCustom.
     */
    private boolean mbIsAlbumArt;

    private boolean mbIsCustom;

    public boolean isIsAlbumArt() {
        return mbIsAlbumArt;
    }

    public void setIsAlbumArt(boolean isAlbumArt) {
        mbIsAlbumArt = isAlbumArt;
    }

    public boolean isCustom() {
        return mbIsCustom;
    }

    public void setIsCustom(boolean custom) {
        mbIsCustom = custom;
    }

    @Override
    public String toString() {
        // Both flags print as bare true or false.
        return "Logo{" +
                "mbIsAlbumArt=" + mbIsAlbumArt +
                ", mbIsCustom=" + mbIsCustom +
                '}';
    }
}
