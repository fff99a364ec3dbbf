/*
 * Receives discovery callbacks about recovery status, update status, update requests and reboot
 * responses, and forwards each one unchanged to the shared UpdateManager2 singleton. One lazily
 * created instance exists per class loader. Apps reach it through UpdateManager.getController,
 * because getInstance is package-private.
 */
package com.solrovia.playfi.sdk.update;

import com.solrovia.playfi.sdk.controller.DiscoveryListener;

/**
 * The implementation of the {@link com.solrovia.playfi.sdk.controller.DiscoveryListener} interface used to communicate update information to the update manager
 */
public class UpdateController implements DiscoveryListener {

    private UpdateManager2 manager;

    private UpdateController() {
        // Binding to the manager singleton here means every callback reaches the same state that
        // UpdateManager reads.
        manager = UpdateManager2.getInstance();
    }

	static UpdateController getInstance() {
		return InstanceHolder.instance;
	}

	private static class InstanceHolder {
		private static final UpdateController instance = new UpdateController();
	}

    @Override
    public void onRecoveryStatus(String OUI, String playerid) {
        manager.putRecoveryStatus(OUI, playerid);
    }

    @Override
    public void onUpdateRequest() {
        manager.requestUpdate();
    }

    @Override
    public void onUpdateStatus(String OUI, String playerid) {
        manager.putUpdateStatus(OUI, playerid);
    }

    @Override
    public void onRebootResponse(String playerId) {
        manager.addRebootResponse(playerId);
    }
}
