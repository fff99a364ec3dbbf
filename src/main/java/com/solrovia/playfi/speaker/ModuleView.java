/*
 * Declares what a speaker module screen must provide: text shown in various slots (message, error,
 * title, header, body, badge and others), update and music service info for a named module,
 * refresh, click and scroll listeners for a zone layout, and access to its scroll view and loader
 * manager. The interface fixes no order of calls.
 */
package com.solrovia.playfi.speaker;

import android.support.v4.app.LoaderManager;
import android.widget.ScrollView;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.solrovia.playfi.speaker.musicservice.MusicService;

public interface ModuleView {

    void showMessage(String message);
    void showError(String error);
    void showDialog(String title, String subtitle);
    void showProgress();
    void hideLoading();

    /**
     * Unlike the other show methods, these two take the module name the content belongs to.
     */
    void showUpdate(UpdateType update, final String moduleName);
    void showModuleInfo(MusicService speakerInfo, final String moduleName);

    void setOnRefreshListener(SpeakerEnums.ZoneLayout zoneLayout);

    void setOnClickListener(SpeakerEnums.ZoneLayout zoneLayout);

    void setOnScrollListener(SpeakerEnums.ZoneLayout zoneLayout);

    void refresh();

    boolean isVisible();

    boolean isCriticalListeningActive();

    void showTitle(String moduleTitle);

    void showSubtitle(String moduleSubtitle);

    void showIcon(String moduleIconUrl);

    void showWarning(String warning);
    void showInfo(String info);

    void showHeader(String allclusterkeys);
    void showBody(String zone);

    void showFooter(String zone);

    void showBadge(String masterip);

    ScrollView getScrollView();

    LoaderManager getLoaderManager();

    void showTag(String tag);

    void showLabel(String artist);

    void showCaption(String caption);

    void showNote(String album);

    void showHint(String hint);
}
