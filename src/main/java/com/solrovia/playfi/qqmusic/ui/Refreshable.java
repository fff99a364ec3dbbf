/*
 * Implemented by screens that can reload their content on request.
 */
package com.solrovia.playfi.qqmusic.ui;

public interface Refreshable {
    void refresh();
}
