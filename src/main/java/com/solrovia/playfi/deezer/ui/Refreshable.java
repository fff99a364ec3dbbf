package com.solrovia.playfi.deezer.ui;

public interface Refreshable {
    void refresh2();
}
