package com.solrovia.playfi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.polk.playfi.R;

/**
 * Starts activities with one of the app's transitions and passes the chosen transition to the
 * started activity as an extra, so that activity can tell which transition brought it in.
 */
public class ActivityLauncher {

    /**
     * An enumeration of the types of transitions we support.
     */
    public enum TransitionType {
        /* Use the device's default transition */
        DEVICE_DEFAULT,
        /* Use a custom zoom-in transition */
        ZOOM_IN,
        /* Use a custom zoom-out transition */
        ZOOM_OUT,
        /* No animation transition */
        NO_ANIMATION;
    }

    /**
     * Starts another activity, bringing it to the front if it is already running,
     * and applies the given transition.
     *
     * @param sourceActivity Activity the call is launched from
     * @param destinationClass Activity class to be started
     * @param transitionType The type of transition desired
     * @param bundle Extras for the started activity, may be null
     */
    public static void startActivityWithTransition(Activity sourceActivity,
                                                   Class<?> destinationClass,
                                                   TransitionType transitionType, Bundle bundle) {
        // REORDER_TO_FRONT brings an existing instance forward instead of creating another. That
        // instance then receives the new extras, including error bundles, through onNewIntent.
        startActivityWithFlags(sourceActivity, destinationClass, transitionType, bundle,
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    /**
     * Start another activity using a default bundle (basically passing null to the Bundle object).
     * Uses the specified transition type
     *
     * @param sourceActivity Activity call is launched from
     * @param destinationclass Activity class to be started
     * @param transitionType The type of transition desired
     */
    public static void startActivityWithDefaultBundle(Activity sourceActivity,
                                                      Class<?> destinationclass,
                                                      TransitionType transitionType) {
        // With a null bundle the started activity gets only the transition-type extra.
        startActivityWithTransition(sourceActivity, destinationclass, transitionType, null);
    }

    public static void applyTransition(Activity sourceActivity, TransitionType transitionType) {
        // DEVICE_DEFAULT has no case, so no override is applied and the system animation stays.
        // The override must follow startActivity or finish on the same activity to take effect.
        switch (transitionType) {
            case ZOOM_IN:
                sourceActivity.overridePendingTransition(R.anim.zoom_in_100, R.anim.zoom_in_120);
                break;
            case ZOOM_OUT:
                sourceActivity.overridePendingTransition(R.anim.zoom_out_120, R.anim.zoom_out_100);
                break;
            case NO_ANIMATION:
                // Zero resource ids for both enter and exit disable the animation altogether.
                sourceActivity.overridePendingTransition(0, 0);
                break;
        }
    }

    /**
     * Starts another activity with the given intent flags, passes the transition type
     * as an extra and applies the transition.
     *
     * @param sourceActivity  Activity the call is launched from
     * @param destinationClass   Activity class to be started
     * @param transitionType The type of transition desired
     * @param bundle Extras for the started activity, may be null
     * @param flags Intent flags for the started activity
     */
    private static void startActivityWithFlags(Activity sourceActivity,
                                               Class<?> destinationClass, TransitionType transitionType, Bundle bundle, int flags) {
        Intent intent = new Intent(sourceActivity, destinationClass);
        // setFlags replaces every flag on the intent rather than adding to them, so callers must
        // pass the complete set.
        intent.setFlags(flags);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Put after the caller's extras, so this transition value wins over any bundle entry with
        // the same key.
        intent.putExtra("com.solrovia.playfi.extra_transition_type", transitionType);
        sourceActivity.startActivity(intent);
        // Applied right after startActivity, because the pending transition only affects the
        // activity start just made.
        applyTransition(sourceActivity, transitionType);
    }

}
