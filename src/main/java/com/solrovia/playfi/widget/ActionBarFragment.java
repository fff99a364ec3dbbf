package com.solrovia.playfi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.AppLog;
import com.polk.playfi.R;

/**
 * Base fragment which manages displaying of action bar.
 */
@SuppressWarnings("unused")
public abstract class ActionBarFragment extends Fragment {
    /**
     * Runs during base construction, before subclass field initialisers, so createLogTag must not
     * read subclass fields.
     */
    protected final String logTag = createLogTag();

    private Context themedContext;

    /**
     * Null until onCreateView runs. The default icon and indicator getters depend on it.
     */
    protected final Context getThemedContext() {
        return themedContext;
    }

    /**
     * Returns the log tag of this class
     */
    protected abstract String createLogTag();

    /**
     * Returns the theme resource
     */
    protected abstract int getThemeResource();

    /**
     * Flag to check whether action bar should be displayed.
     *
     * @return {@code true} if action bar must be displayed.
     */
    protected boolean shouldShowActionBar() {
        return false;
    }

    /**
     * Method to get action bar title.
     *
     * @return The action bar title.
     */
    protected CharSequence getActionBarTitle() {
        return null;
    }

    /**
     * Method to get action bar icon.
     *
     * @return The drawable of action bar icon.
     */
    protected Drawable getActionBarIcon() {
        // A transparent drawable, so by default no icon is visible.
        return new ColorDrawable(ContextCompat.getColor(getThemedContext(), android.R.color.transparent));
    }

    /**
     * Method to get action bar home indicator
     *
     * @return The drawable of this fragment's home indicator.
     */
    protected Drawable getHomeIndicator() {
        // Resolved from the fragment's theme rather than the activity's. The array is recycled
        // right after the drawable is read.
        int[] attrs = new int[]{R.attr.homeAsUpIndicator};
        TypedArray ta = getThemedContext().obtainStyledAttributes(attrs);
        Drawable upArrow = ta.getDrawable(0);
        ta.recycle();
        return upArrow;
    }

    /**
     * Method to get state of home button.
     *
     * @return {@code true} if home button must be enabled
     */
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    /**
     * Method to get state of home logo before action bar title.
     *
     * @return {@code true} if home logo must be shown.
     */
    protected boolean isHomeShowEnabled() {
        return false;
    }

    /**
     * Final, so subclasses supply their content through onCreateContentView. The themed context is
     * built first because the action bar getters read it.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        AppLog.log(logTag, "onCreateView [" + this + "]");
        int themeResId = getThemeResource();
        this.themedContext = new ContextThemeWrapper(inflater.getContext(), themeResId);
        FragmentActivity activity = getActivity();
        // Activities that are not an AppCompatActivity get no action bar changes.
        if (activity instanceof AppCompatActivity) {
            if (shouldShowActionBar()) {
                ActionBar actionbar = ((AppCompatActivity) activity).getSupportActionBar();
                // Assumes a support action bar exists whenever shouldShowActionBar returns true.
                assert actionbar != null;
                actionbar.setTitle(getActionBarTitle());
                boolean value = isHomeAsUpEnabled();
                actionbar.setDisplayHomeAsUpEnabled(value);
                actionbar.setDisplayShowHomeEnabled(isHomeShowEnabled());
                // The indicator is set only when up navigation is enabled.
                if (value) {
                    actionbar.setHomeAsUpIndicator(getHomeIndicator());
                }
                actionbar.setIcon(getActionBarIcon());
            }
        }

        return onCreateContentView(this.themedContext, container, savedInstanceState);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflatedContext Themed context
     * @param container       If non-null, this is the parent view that the fragment's
     *                        UI should be attached to.  The fragment should not add the view itself,
     *                        but this can be used to generate the LayoutParams of the view.
     * @param inState         If non-null, this fragment is being re-constructed
     *                        from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    protected abstract View onCreateContentView(Context inflatedContext, ViewGroup container,
                                                Bundle inState);

}
