package com.solrovia.playfi.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.playfi.AppLog;
import com.polk.playfi.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A base for fragments that navigate between named states inside a child fragment container.
 */
public abstract class BaseSearchFragment extends Fragment implements Readiness {

    // Log Tag
    protected final String logTag = getLogTag();

    // The Android Context used to inflate layouts, etc.
    private Context context;

    // Keep a reference to the fragment manager.
    private FragmentManager fragmentManager;

    // Keep track of the initial state
    private String initialState;

    // Keep track of the current state
    private String currentState;

    // State transitions
    private Map<String, String> backNavigationMap = new HashMap<>();

    // List of states
    private List<String> states;

    /**
     * Get the log tag.
     *
     * @return The log tag.
     */
    protected abstract String getLogTag();


    /**
     * Get the initial state.
     *
     * @return The initial state.
     */
    protected abstract String getInitialState();

    /**
     * Get a list of states
     *
     * @return The list of states.
     */
    protected abstract List<String> getStates();

    /**
     * Get the theme applied to the container.
     *
     * @return The resource id of the theme to apply to the fragment.
     */
    protected abstract int getThemeResId();

    /**
     * Get the map of From -> To states for back navigation
     *
     * @return The map of From -> To states
     */
    protected abstract Map<String, String> getBackNavigationMap();

    /**
     * Navigate from one state to another.
     *
     * @param newState The state to go to.
     * @param newFragment The fragment to show for the new state.
     */
    protected final void navigateToState(String newState, Fragment newFragment) {
        // The initial state is never pushed; it is reached only by popping the back stack. A state
        // not listed in getStates() is ignored without any error.
        if (!TextUtils.equals(newState, initialState) && states.contains(newState)) {
            AppLog.log(logTag, "forwardNavigateToState [" + newState + "] from [" + currentState + "]");

            /* Replace the shown fragment and add it to the back stack */
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The state name is both the fragment tag and the back stack name. That lets
            // findFragmentByTag(state) and getName() map back to the state.
            transaction.replace(R.id.search_fragment_container, newFragment, newState);

            // navigateBack and isReady read this entry name to restore currentState.
            transaction.addToBackStack(newState);
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.commit();

            /* Update the current state */
            currentState = newState;
        }
    }


    /**
     * Navigates back to the last fragment or state.
     *
     * @return True if backed up, false if back navigating not possible.
     */
    protected final boolean navigateBack() {
        AppLog.log(logTag, "backNavigate from [" + currentState + "]");

        boolean navigatedBack = false;

        int backStackSize = fragmentManager.getBackStackEntryCount();

        /* Pop the backstack if needed. */
        if (backStackSize > 0) {
            // popBackStackImmediate finishes synchronously, so the count read next already
            // reflects the pop.
            fragmentManager.popBackStackImmediate();
            navigatedBack = true;

            /* Update the current state. */
            backStackSize = fragmentManager.getBackStackEntryCount();
            if (backStackSize > 0) {
                currentState = fragmentManager.getBackStackEntryAt(backStackSize - 1).getName();
            } else {
                // An empty back stack means the initial state is showing.
                currentState = initialState;
            }
        }

        return navigatedBack;
    }


    @Override
    public final boolean isReady() {
        // Pops at least once, then keeps popping until the top entry is the state mapped from the
        // old top. For a stack A,B,C with C->A, it pops C and then B and stops at A, returning
        // false. With no mapping for C, it pops everything and returns true.
        int backStackSize = fragmentManager.getBackStackEntryCount();
        if (backStackSize > 0) {
            // This local shadows the field. The field is updated only inside the loop.
            String currentState = fragmentManager.getBackStackEntryAt(backStackSize - 1).getName();
            String nextState = backNavigationMap.get(currentState);

            do {
                fragmentManager.popBackStackImmediate();
                backStackSize = fragmentManager.getBackStackEntryCount();
                if (backStackSize > 0) {
                    this.currentState = fragmentManager.getBackStackEntryAt(backStackSize - 1).getName();
                } else {
                    this.currentState = initialState;
                }
            } while(backStackSize > 0 && !TextUtils.equals(this.currentState, nextState));
        }

        return backStackSize == 0;
    }


    /**
     * Get the current state
     *
     * @return the current state.
     */
    protected final String getCurrentState() {
        return currentState;
    }

    /**
     * Get the Android Context used to inflate layouts, etc.
     *
     * @return The context used to inflate layouts, etc.
     */
    protected final Context getThemedContext() {
        // This is null until onCreateView has run.
        return context;
    }


    /**
     * fragmentManager is assigned in onCreateView, so this and every navigation method need the
     * view to exist first.
     */
    protected final Fragment findFragmentByTag(String tag) {
        return fragmentManager.findFragmentByTag(tag);
    }


    protected final List<Fragment> getFragments() {
        return fragmentManager.getFragments();
    }


    // ---------------- LIFECYCLE ----------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.log(logTag, "onCreate [" + this + "]");
        super.onCreate(savedInstanceState);

        // A saved state replaces the initial state. The key must match the one written in
        // onSaveInstanceState.
        initialState = getInitialState();
        currentState = initialState;
        if (savedInstanceState != null) {
            currentState = savedInstanceState.getString("CurrentState");
        }

        states = getStates();
        backNavigationMap = getBackNavigationMap();

        // Bad subclass data throws IllegalStateException from onCreate, before any view is
        // created.
        validateStates();
    }

    private void validateStates() {
        if (initialState == null) {
            throw new IllegalStateException("State returned by getInitialState() should not be null");
        }
        if (states == null) {
            throw new IllegalStateException("State returned by getStates() should not be null");
        }
        if (backNavigationMap == null) {
            throw new IllegalStateException("State returned by getBackNavigationMap() should not be null");
        }


        for (Map.Entry<String, String> entry : backNavigationMap.entrySet()) {
            String fromState = entry.getKey();
            String toState = entry.getValue();

            if (TextUtils.equals(fromState, toState)) {
                throw new IllegalStateException(" From and to states can't be the same");
            }
            // Both ends of every back mapping must be listed in getStates(). The initial state
            // itself does not need to be listed.
            if (!states.contains(fromState)) {
                throw new IllegalStateException("From state [" + fromState + "] isn't in the stateList");
            }
            if (!states.contains(toState)) {
                throw new IllegalStateException("To state [" + toState + "] isn't in the stateList");
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLog.log(logTag, "onSaveInstanceState [" + this + "]");
        super.onSaveInstanceState(outState);

        outState.putString("CurrentState", currentState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.log(logTag, "onCreateView [" + this + "]");

        // Need to set our local fragment manager to one that is a child of the parents.
        fragmentManager = getChildFragmentManager();

        /* Get our context to pass down to the fragment. */
        context = new ContextThemeWrapper(inflater.getContext(), getThemeResId());
        // This inflater comes from the themed context, so the container is inflated with
        // getThemeResId() rather than the caller's theme.
        LayoutInflater themedInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /* Inflate and use the container layout */
        return themedInflater.inflate(R.layout.generic_fragment_search_container, container, false);
    }


    @Override
    public void onAttach(Context context) {
        AppLog.log(logTag, "onAttach [" + this + "]");
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        AppLog.log(logTag, "onDetach [" + this + "]");
        super.onDetach();
    }

}
