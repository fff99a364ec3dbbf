package com.solrovia.playfi.sdk.tunein;

import java.io.Serializable;
import org.apache.commons.lang3.StringUtils;

/**
 * Class for Behaviors
 * <p>
 * Behaviors are presentation details about a MediaItem/Node
 */
public class Behaviors implements Serializable {

    private static final long serialVersionUID = -8516262465627879731L;

    private DefaultBehavior mDefaultBehavior;

    public DefaultBehavior getDefaultBehavior() {
        return mDefaultBehavior;
    }

    public void setDefaultBehavior(DefaultBehavior defaultBehavior) {
        this.mDefaultBehavior = defaultBehavior;
    }

    /**
     * Read the action name from the DefaultBehaviour. This method does null checks and then returns the action name for
     * the corresponding DefaultBehavior object.
     *
     * @return the action name of the Default Behaviour
     */
    public String getDefaultBehaviourActionString() {
        // Never returns null. The action name is returned only when a default behavior is set and
        // its name passes the StringUtils.isNotEmpty check; otherwise the result is an empty string.
        if (mDefaultBehavior != null && StringUtils.isNotEmpty(mDefaultBehavior.getActionName())) {
            return mDefaultBehavior.getActionName();
        }
        return "";
    }

    @Override
    public String toString() {
        return "Behaviors{" +
                "mDefaultBehavior=" + mDefaultBehavior +
                '}';
    }
}
