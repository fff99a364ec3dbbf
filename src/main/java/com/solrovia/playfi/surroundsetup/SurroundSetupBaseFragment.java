package com.solrovia.playfi.surroundsetup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.widget.SetupCardFragment;
import com.polk.playfi.R;

/**
 * Abstract Fragment to hold common configuration for all surround setup fragments like title, icon,
 * theme and the local broadcast manager.
 */
abstract class SurroundSetupBaseFragment extends SetupCardFragment {

    /**
     * Set in onAttach; getBroadcastManager returns null before the first attach.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // LocalBroadcastManager delivers only within this process, so the wizard's navigation
        // intents stay inside the app.
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * @return to be used Local broadcast manager instance to launch or forward intents.
     */
    protected final LocalBroadcastManager getBroadcastManager() {
        return broadcastManager;
    }

    @Override
    protected int getThemeResId() {
        return R.style.Theme_RearChannel;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Surround_Setup;
    }

    @Override
    protected Drawable getHomeAsUpIndicator() {
        ApplicationSingleton application = ApplicationSingleton.getInstance();
        // The back arrow is combined with the surround icon. The result is mutated before tinting
        // so the tint applies to this copy, not to drawables sharing its state.
        Drawable backIcon = application.combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.modular_icon_surround_sound);
        // Wrap the drawable so we can use tinting on all platforms
        Drawable wrapDrawable = DrawableCompat.wrap(backIcon.mutate());
        int color = ContextCompat.getColor(getThemedContext(), R.color.modular_menu_icon_color);
        // Set the tint for the drawable
        DrawableCompat.setTint(wrapDrawable, color);
        return wrapDrawable;
    }
}
