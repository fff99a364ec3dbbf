/*
 * Public entry point for firmware updates. Each method delegates to the shared UpdateManager2
 * singleton, so this class holds no update state of its own. The startUpdate that takes a context
 * first initializes that manager with the context, then stores the notification settings used by
 * the foreground notification. It also hands out the UpdateController singleton, through which
 * discovery events feed the same manager.
 */
package com.solrovia.playfi.sdk.update;

import android.content.Context;

import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.RearInfo;

import java.util.List;

/**
 * The public facing class for the update process of Play-Fi devices
 */
public class UpdateManager {

    private UpdateManager2 manager;
    private UpdateController controller;

	public static UpdateManager getInstance() {
		return InstanceHolder.instance;
	}

	private static class InstanceHolder {
		private static final UpdateManager instance = new UpdateManager();
	}

	private UpdateManager() {
	    manager = UpdateManager2.getInstance();
        // Both fields point at process-wide singletons, so every UpdateManager call and every
        // controller callback share one manager.
        controller = UpdateController.getInstance();
    }

	public void startUpdate(Context context, String appName, int appIcon, int notificationId, int notificationLayoutSmall,
                            int notificationLayoutSmallIcon, int notificationLayoutSmallText,
                            Class<?> cls) {

        manager.initialize(context);
        manager.setNotificationConfig(appName, appIcon, notificationId, notificationLayoutSmall,
                notificationLayoutSmallIcon, notificationLayoutSmallText, cls);
    }

	public void reset() {
        // Hosting is stopped before the update itself, so the local file server is torn down
        // first.
        manager.stopHostingUpdateFiles();
        manager.stopUpdate();
    }

    public UpdateController getController() {
        return controller;
    }

    public int getUpdateProgress() {
        return manager.getCurrentPlayFiVersion();
    }

    public UpdateType getUpdateStatusFor(Device zoneScheme) {
        return manager.determineUpdateResult(zoneScheme);
    }

    public boolean isAvailable() {
        return manager.isAnyUpdateAvailable();
    }

    public UpdateAvailability getUpdateAvailability(RearInfo rearInfo) {
        return manager.checkZoneUpdate(rearInfo);
    }

    public boolean startUpdate() {
        return manager.startUpdate();
    }

    public void cancel() {
        manager.stopUpdate();
    }

    public List<UpdateState> filterUpdates(List<UpdateState> filter) {
        return manager.resolveTimeouts(filter);
    }

    public List<UpdateState> getUpdates() {
        return manager.getCurrentUpdateList();
    }

    public int getProgressFor(String version) {
        // Digits are pulled out of the version string first, and only that result is parsed.
        return manager.parseVersion(manager.extractDigits(version));
    }
}
