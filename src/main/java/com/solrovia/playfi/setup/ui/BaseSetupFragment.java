/*
 * Base for the setup screens. It inflates each subclass's layout as the content view, binds that
 * subclass's ButterKnife views and click handlers, and applies the setup theme. It also keeps a
 * LocalBroadcastManager, fetched on attach, which subclasses use to send the local broadcasts that
 * SetupActivity listens for to move between steps. Binding happens in onCreateContentView and is
 * undone in onDestroyView, so each view's bind must be paired with one unbind.
 */
package com.solrovia.playfi.setup.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.solrovia.playfi.widget.ActionBarFragment;
import com.polk.playfi.R;

public abstract class BaseSetupFragment extends ActionBarFragment {
    
    /*
    ------------------------------------------------------------------------------------------------
     *                                      Private Members
     * -----------------------------------------------------------------------------------------------
     */

    private Unbinder unbinder;
    private LocalBroadcastManager broadcastManager;

    /*
    ------------------------------------------------------------------------------------------------
     *                                      Life-Cycle
     * -----------------------------------------------------------------------------------------------
     */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fetched on attach so getBroadcastManager returns a manager once the fragment is
        // attached; before the first onAttach it returns null.
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /*
    ------------------------------------------------------------------------------------------------
     *                                      Protected methods
     * -----------------------------------------------------------------------------------------------
     */

    @Override
    protected int getThemeResource() {
        return R.style.Theme_Brandable_Setup;
    }

    @Override
    protected View onCreateContentView(Context context, ViewGroup parent, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false: the view is handed back to the caller, which places it in the
        // parent itself.
        final View v = inflater.inflate(getLayoutId(), parent, false);
        // The Unbinder is kept so onDestroyView can remove the listeners the binder set, such as
        // the two button handlers of SetupBrandFragment.
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Assumes onCreateContentView ran for this view; the binder's Bindings throw
        // IllegalStateException if the same bindings are unbound twice.
        unbinder.unbind();
    }

    protected LocalBroadcastManager getBroadcastManager() {
        return broadcastManager;
    }

    /**
     * Package-private, so only subclasses in this package can supply the layout inflated above.
     */
    abstract int getLayoutId();
}
