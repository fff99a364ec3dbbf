package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;

/**
 * The action a row runs when it is tapped (Browse, Profile or Play).
 */
public class DefaultBehavior implements Serializable {

    private static final long serialVersionUID = 4185592125425019624L;

    private String mActionName;

    public String getActionName() {
        return mActionName;
    }

    public void setActionName(String actionName) {
        mActionName = actionName;
    }

    @Override
    public String toString() {
        return "DefaultBehavior{" +
                "mActionName=" + mActionName +
                '}';
    }
}
