package com.solrovia.playfi.rhapsody.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.solrovia.playfi.rhapsody.ui.myplaylist.MyPlaylistsFragment;
import com.solrovia.playfi.rhapsody.ui.myplaylist.PlaylistContentsFragment;
import com.solrovia.playfi.widget.SearchableFragment;
import com.solrovia.playfi.widget.SlidingTabFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This custom class mimics {@link android.support.v4.app.FragmentManager.BackStackEntry} with the distinct advantage
 * of keeping the {@link Fragment} objects themselves together with their saved states, so they can be
 * retrieved and shown again later.
 *
 */
class FragmentBackStack {
    /**
     * The top of the stack is the last element of this list.
     */
    private ArrayList<Fragment> fragments;
    private ArrayList<BackStackEntry> savedStates;

    // Necessary for restoring SavedStates when moving through the backstack
    private static class BackStackEntry {
        final Fragment.SavedState state;
        final String tag;

        public BackStackEntry(Fragment.SavedState state, String tag) {
            this.state = state;
            this.tag = tag;
        }

        public Fragment.SavedState getState() {
            return state;
        }

        public String getTag() {
            return tag;
        }
    }



    public FragmentBackStack() {
        // Both fields are always null at construction, so both lists are always created.
        if(fragments == null) {
            fragments = new ArrayList<Fragment>();
        }

        if(savedStates == null) {
            savedStates = new ArrayList<BackStackEntry>();
        }
    }

    public ArrayList<Fragment> getFragments() {
        return fragments;
    }

    public void setFragments(ArrayList<Fragment> fragments) {
        if(fragments == null) {
            return;
        }

        // The caller's list is stored itself, and later changes to it show up here. setSavedStates
        // copies its list instead.
        this.fragments = fragments;
    }

    public ArrayList getSavedStates() {
        return savedStates;
    }

    public void setSavedStates(ArrayList<BackStackEntry> savedStates) {
        if(savedStates == null) {
            return;
        }

        this.savedStates = new ArrayList<BackStackEntry>(savedStates);
    }

    /**
     * Pushes a fragment on top of the stack.
     */
    public void push(Fragment f) {
        if(fragments != null) {
            fragments.add(f);
        }
    }

    /**
     * Restores the top fragment on the stack to visibility.
     */
    public void showTop(FragmentManager manager, boolean executePendingTransactions) {
        // Grab fragment from stack
        if(isEmpty()) {
            // After clear() the list is null and isEmpty is false, so peek returns null and the
            // null check below applies.
            return;
        }
        Fragment f = peek();

        // A fragment that is already visible is left alone.
        if ((f != null) && (!f.isVisible())) {
            // Determine fragment tags
            String tag = null;

            if (f.getArguments() != null) {
                tag = f.getArguments().getString("BACKSTACK_TAG");
            }

            // Add savedState if required
            if ((f instanceof SlidingTabFragment) || (f instanceof SearchableFragment)
                    || (f instanceof PlaylistContentsFragment) ||
                    (f instanceof MyPlaylistsFragment)) {
                // Only these fragment types get their state restored, and the matching saved state
                // is consumed. The tag must be non-null whenever saved states exist, since
                // popSavedState calls contentEquals on it.
                f.setInitialSavedState(popSavedState(tag));
            }

            FragmentTransaction ft = manager.beginTransaction();
            // The fragment is replaced in using its backstack tag, so later lookups by tag find
            // it.
            ft.replace(R.id.fragment_container, f, tag);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.commit();

            if (executePendingTransactions) {
                // Runs the commit at once when asked, so the caller sees the fragment attached on
                // return.
                manager.executePendingTransactions();
            }
        }
    }

    /**
     * Checks if the backstack is empty.
     */
    private boolean isEmpty() {
        // A null list counts as not empty, so callers check for null separately.
        return fragments != null && fragments.isEmpty();
    }

    /**
     * Peeks at the top of the stack and returns the fragment there without removing it
     */
    public Fragment peek() {
        if(fragments != null) {
            if (!(isEmpty())) {
                return fragments.get(fragments.size() - 1);
            }
        }
        return null;
    }

    /**
     * Pops a SavedState that matches the provided tag out of savedStates.
     */
    private Fragment.SavedState popSavedState(String tagToMatch) {
        int stateToRemove = -1;
        Fragment.SavedState s = null;
        if(savedStates != null) {

            if(!savedStates.isEmpty()) {
                // The loop keeps the last match, so with duplicate tags the most recently pushed
                // state is returned. Only that one entry is removed, and an entry with a null
                // state is never removed.
                for(int i=0; i<savedStates.size(); i++) {
                    BackStackEntry e = savedStates.get(i);
                    if(tagToMatch.contentEquals(e.getTag())) {
                        s = e.getState();
                        stateToRemove = i;
                    }
                }

                if(stateToRemove != -1 && s != null) {
                    savedStates.remove(stateToRemove);
                }
            }
        }
        return s;
    }

    /**
     * Pushes a SavedState, with tag to be matched via popSavedState later, onto savedStates.
     */
    public void pushSavedState(Fragment.SavedState savedState, String tag) {
        if(savedStates != null) {
            savedStates.add(new BackStackEntry(savedState, tag));
        }
    }

    /**
     * Removes all Fragments with tags matching the one specified but does not return them.
     */
    public void removeByTag(String tagToRemove) {
        if((!isEmpty()) && (fragments != null)) {
            Iterator<Fragment> iterator = fragments.iterator();
            while (iterator.hasNext()) {
                Fragment f = iterator.next();

                // Get fragment tag
                String tag = null;
                if (f.getArguments() != null) {
                    tag = f.getArguments().getString("BACKSTACK_TAG");
                }

                // Pop fragment if it matches tag
                if (tag != null && tag.contentEquals(tagToRemove)) {
                    // Removing through the iterator allows removal during the loop, and every
                    // matching fragment goes, not just the first.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Pops the fragment with the matching tag specified from inside the stack
     * @param tagToPop - tag to match the fragment to pop on
     * @return Fragment with the matching tag, or null if no match exists
     */
    public Fragment popByTag(String tagToPop) {
        if(!isEmpty()) {
            if (fragments != null) {
                String tag;
                Fragment poppedFragment = null;
                int popIndex = -1;
                // Only the last match is popped, which is the one nearest the top of the stack.
                for (int i = 0; i < fragments.size(); i++) {
                    Fragment f = fragments.get(i);
                    if (f.getArguments() != null) {
                        tag = f.getArguments().getString("BACKSTACK_TAG");
                    } else {
                        tag = null;
                    }

                    if (tag != null && tag.contentEquals(tagToPop)) {
                        popIndex = i;
                        poppedFragment = f;
                    }
                }

                if (poppedFragment != null && popIndex != -1) {
                    fragments.remove(popIndex);
                }
                return poppedFragment;
            }
        }
        return null;
    }

    /**
     * Checks if the backstack currently has a LoginFragment at any point
     */
    public boolean hasLoginFragment() {
        if(isEmpty()) {
            return false;
        }

        if(fragments != null) {
            for (Fragment f : fragments) {
                String tag;
                if (f.getArguments() != null) {
                    tag = f.getArguments().getString("BACKSTACK_TAG");
                } else {
                    tag = null;
                }

                if(tag != null && tag.contentEquals("LoginFragment")) {
                    return true;
                }
            }
        }
        return false;
    }

    public void clear() {
        if(fragments != null) {
            // After this push and pushSavedState do nothing until setFragments and setSavedStates
            // supply new lists.
            fragments.clear();
            fragments = null;
        }

        if(savedStates != null) {
            savedStates.clear();
            savedStates = null;
        }
    }
}
