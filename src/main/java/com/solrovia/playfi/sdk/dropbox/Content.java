package com.solrovia.playfi.sdk.dropbox;

import java.io.Serializable;

/**
 * One entry of a Dropbox folder listing: a file or a folder, with its path and icon name.
 */
public class Content implements Serializable {

    private final String path;
    private final boolean isDir;
    private final String icon;

    public Content(String path, boolean isDir, String icon) {
        this.path = path;
        this.isDir = isDir;
        this.icon = icon;
    }

    public String getPath() {
        return path;
    }

    public boolean getIsDir() {
        return isDir;
    }

    public String getIcon() {
        return icon;
    }
}
