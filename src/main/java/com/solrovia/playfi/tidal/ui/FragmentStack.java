/*
 * Keeps an app-managed back stack: an ordered list of fragments whose last element is shown in
 * R.id.fragment_container, plus saved-state entries keyed by each fragment's BACKSTACK_TAG
 * argument. Callers push with addFragment and record a fragment's state with saveState under its
 * tag. showTopFragment later puts the top fragment into the container and, for four fragment
 * types, restores the matching state and consumes that entry. getSavedStates and getSavedTags
 * export the entries as two parallel lists, and setSavedStates followed by setSavedTags rebuilds
 * them. clear nulls both lists.
 */
package com.solrovia.playfi.tidal.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.solrovia.playfi.tidal.ui.addtoplaylist.PlaylistContentsFragment2;
import com.solrovia.playfi.tidal.ui.mymusic.MyMusicPlaylistsFragment;
import com.solrovia.playfi.widget.SearchableFragment;
import com.solrovia.playfi.widget.SlidingTabFragment;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.Iterator;

public class FragmentStack {

    /**
     * Ordered bottom to top; the last element is the top fragment.
     */
    private ArrayList<Fragment> fragments;
    /**
     * Saved fragment states paired with their BACKSTACK_TAG, in the order they were saved.
     */
    private ArrayList<BackStackEntry> entries;

    public FragmentStack() {
        if (fragments == null) {
            fragments = new ArrayList<>();
        }
        if (entries == null) {
            entries = new ArrayList<>();
        }
    }

    public ArrayList<Fragment> getFragments() {
        return fragments;
    }

    // replaces the fragments of this stack if the passed list is not null
    public void setFragments(ArrayList<Fragment> fragments) {
        if (fragments != null) {
            // Keeps the caller's list itself, so later changes through either reference are
            // shared; setEntries copies instead.
            this.fragments = fragments;
        }
    }

    public ArrayList<BackStackEntry> getEntries() {
        return entries;
    }

    public void setEntries(ArrayList<BackStackEntry> entries) {
        if (entries != null) {
            // Copies the list, so later takes and saves do not touch the caller's list.
            this.entries = new ArrayList<>(entries);
        }
    }

    public void addFragment(Fragment f) {
        // After clear the list is null, and additions are dropped.
        if (fragments != null) {
            fragments.add(f);
        }
    }

    // shows the top fragment of the stack if it is not visible yet
    public void showTopFragment(FragmentManager manager, boolean executePendingTransactions) {
        if (!isEmpty()) {
            final Fragment f = getTopFragment();

            // Only a fragment that is not currently visible is re-shown, so calling this while the
            // top fragment is displayed does nothing.
            if (f != null && !f.isVisible()) {
                String tag = null;
                if (f.getArguments() != null) {
                    tag = f.getArguments().getString("BACKSTACK_TAG");
                }

                // Only these four fragment types get their saved state restored;
                // setInitialSavedState has to be called before the fragment is added, hence before
                // the transaction below.
                if (f instanceof SlidingTabFragment
                    || f instanceof SearchableFragment
                    || f instanceof PlaylistContentsFragment2
                    || f instanceof MyMusicPlaylistsFragment) {
                    f.setInitialSavedState(takeSavedState(tag));
                }

                FragmentTransaction fragmentTransaction = manager.beginTransaction();
                // replace removes whatever is in fragment_container and adds the top fragment
                // under its tag, so later lookups by that tag find it.
                fragmentTransaction.replace(R.id.fragment_container, f, tag);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                fragmentTransaction.commit();
                // Passing true runs the committed transaction immediately instead of leaving it
                // queued.
                if (executePendingTransactions) {
                    manager.executePendingTransactions();
                }
            }
        }
    }

    private boolean isEmpty() {
        // Returns false when the list is null, which is why callers also check fragments for null.
        return fragments != null && fragments.isEmpty();
    }

    public Fragment getTopFragment() {
        if (fragments != null && !isEmpty()) {
            // With fragments [A, B, C], the size of 3 gives index 2, so C is returned.
            return fragments.get(fragments.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * Finds the last entry whose tag matches and removes it when it holds a state, so each saved
     * state is restored at most once; with no match it returns null.
     */
    private Fragment.SavedState takeSavedState(String tag) {
        int index = -1;
        Fragment.SavedState state = null;
        if (entries != null) {
            if (!entries.isEmpty()) {
                for (int i=0; i<entries.size(); i ++) {
                    BackStackEntry backStackEntry = entries.get(i);
                    // Later matches overwrite earlier ones, so the last matching entry wins.
                    if (tag.contentEquals(backStackEntry.getTag())) {
                        index = i;
                        state = backStackEntry.getSavedState();
                    }
                }

                if (index != -1 && state != null) {
                    entries.remove(index);
                }
            }
        }
        return state;
    }

    /**
     * Entries are appended without deduplication; if a tag is saved twice, takeSavedState picks
     * the newer entry.
     */
    public void saveState(Fragment.SavedState savedState, String tag) {
        if (entries != null) {
            entries.add(new BackStackEntry(savedState, tag));
        }
    }

    public void removeFragments(String tag) {
        if (!isEmpty()) {
            if (fragments != null) {
                // Removing through the iterator avoids ConcurrentModificationException; every
                // fragment with the tag is removed, whereas popFragment removes only one.
                for (final Iterator<Fragment> fragmentIterator = fragments.iterator(); fragmentIterator.hasNext();) {
                    final Fragment f = fragmentIterator.next();

                    String fragmentTag = null;
                    if (f.getArguments() != null) {
                        fragmentTag = f.getArguments().getString("BACKSTACK_TAG");
                    }

                    if (fragmentTag != null && fragmentTag.contentEquals(tag)) {
                        fragmentIterator.remove();
                    }
                }
            }
        }
    }

    // removes a fragment from the stack by a matching tag
    public Fragment popFragment(String tag) {
        Fragment poppedFragment = null;
        if (!isEmpty()) {
            if (fragments != null) {
                int removeFragIndex = -1;
                // The whole list is scanned, and only the last match is removed and returned; the
                // result is null if no fragment carries the tag.
                for (int i=0; i<fragments.size(); i++) {
                    Fragment f = fragments.get(i);

                    String fragmentTag = null;
                    if (f.getArguments() != null) {
                        fragmentTag = f.getArguments().getString("BACKSTACK_TAG");
                    }

                    if (fragmentTag != null && fragmentTag.contentEquals(tag)) {
                        removeFragIndex = i;
                        poppedFragment = f;
                    }
                }

                if (poppedFragment != null && removeFragIndex != -1) {
                    fragments.remove(removeFragIndex);
                }
            }
        }

        return poppedFragment;
    }

    // removes the top fragment of the stack
    public void pop() {
        // getTopFragment returns null for an empty or null list, so this never indexes past the
        // end.
        if (getTopFragment() != null) {
            fragments.remove(fragments.size() - 1);
        }
    }

    /**
     * Indices line up with getSavedTags, so the two lists together describe every entry.
     */
    public ArrayList<Fragment.SavedState> getSavedStates() {
        ArrayList<Fragment.SavedState> states = new ArrayList<>();
        if (entries != null) {
            for (BackStackEntry entry : entries) {
                states.add(entry.getSavedState());
            }
        }
        return states;
    }

    public ArrayList<String> getSavedTags() {
        ArrayList<String> tags = new ArrayList<>();
        if (entries != null) {
            for (BackStackEntry entry : entries) {
                tags.add(entry.getTag());
            }
        }
        return tags;
    }

    // the saved states come first, their tags second, in the same order
    public void setSavedStates(ArrayList<Fragment.SavedState> states) {
        if (states != null) {
            // Replaces all entries; each one starts with a null tag until setSavedTags fills it
            // in.
            entries = new ArrayList<>();
            for (Fragment.SavedState state : states) {
                entries.add(new BackStackEntry(state, null));
            }
        }
    }

    public void setSavedTags(ArrayList<String> tags) {
        if (tags != null && entries != null) {
            // Pairs by index and stops at the shorter list; for example, three states and two tags
            // leave the third entry with a null tag.
            for (int i = 0; i < entries.size() && i < tags.size(); i++) {
                entries.set(i, new BackStackEntry(entries.get(i).getSavedState(), tags.get(i)));
            }
        }
    }

    public boolean hasFragment(String tag) {
        boolean found = false;
        if (!isEmpty()) {
            if (fragments != null) {
                outer:
                for (Fragment fragment : fragments) {
                    String fragmentTag = null;
                    if (fragment.getArguments() != null) {
                        fragmentTag = fragment.getArguments().getString("BACKSTACK_TAG");
                    }

                    if (fragmentTag != null && fragmentTag.contentEquals(tag)) {
                        found = true;
                        // Stops at the first fragment that has the tag.
                        break outer;
                    }
                }
            }
        }
        return found;
    }

    public void clear() {
        if (fragments != null) {
            fragments.clear();
            // Once both lists are null, adds and saves are ignored and getTopFragment returns null
            // until the setters supply new lists.
            fragments = null;
        }
        if (entries != null) {
            entries.clear();
            entries = null;
        }
    }

    /**
     * Immutable pair of a saved state and its tag; setSavedTags replaces entries rather than
     * changing them.
     */
    private static class BackStackEntry {
        private final Fragment.SavedState savedState;
        private final String tag;

        BackStackEntry(Fragment.SavedState state, String tag) {
            savedState = state;
            this.tag = tag;
        }

        public Fragment.SavedState getSavedState() {
            return savedState;
        }

        public String getTag() {
            return tag;
        }
    }

}
