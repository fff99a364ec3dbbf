package com.solrovia.playfi.sdk.rhapsody;

import java.io.Serializable;

/**
 * The signed-in account: its state (ACTIVE, EXPIRED ...), whether it is suspended, and where it may stream.
 */
public class RhapsodyUserDetials implements Serializable {
    private String state;
    private String email;
    private boolean suspended;
    private boolean canStreamOnHomeDevice;
    private boolean canStreamOnMobile;

    public String getState() {
        return state;
    }

    public String getEmail() {
        return email;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public boolean isCanStreamOnHomeDevice() {
        return canStreamOnHomeDevice;
    }

    public boolean isCanStreamOnMobile() {
        return canStreamOnMobile;
    }
}
