/*
 * Holds one Dropbox path's metadata. The constructor fixes the entry's own fields, and the folder
 * contents are the only mutable part, set afterwards through setContent. The contents array is
 * stored and returned as given, not copied.
 */
package com.solrovia.playfi.sdk.dropbox;

import java.io.Serializable;

/**
 * A Dropbox path's metadata as the bridge lists it: the entry's own fields and, for a folder,
 * its contents.
 */
public class Metadata implements Serializable {

    private final String hash;
    private final boolean isThumbExists;
    private final long bytes;
    private final boolean isDir;
    private final String icon;
    private final String root;
    private final String path;
    /**
     * Stored as passed and not tied to the length of the contents array.
     */
    private final int contentLen;
    private final String size;
    /**
     * Not final and not set by the constructor, so getContentsAsArray returns null until
     * setContent is called, whether the entry is a file or a folder.
     */
    private Content[] contents;

    public Metadata(String hash, boolean isThumbExists, long bytes, boolean isDir, String icon, String root,
                    String path, int contentLen, String size) {
        this.hash = hash;
        this.isThumbExists = isThumbExists;
        this.bytes = bytes;
        this.isDir = isDir;
        this.icon = icon;
        this.root = root;
        this.path = path;
        this.contentLen = contentLen;
        this.size = size;
    }

    public void setContent(Content[] contents) {
        this.contents = contents;
    }

    public Content[] getContentsAsArray() {
        return contents;
    }

    public String getHash() {
        return hash;
    }

    public boolean getIsThumbExists() {
        return isThumbExists;
    }

    public long getByte() {
        return bytes;
    }

    public boolean getIsDir() {
        return isDir;
    }

    public String getIcon() {
        return icon;
    }

    public String getRoot() {
        return root;
    }

    public String getPath() {
        return path;
    }

    public int getContentLen() {
        return contentLen;
    }

    public String getSize() {
        return size;
    }
}
