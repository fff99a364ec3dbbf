package com.solrovia.playfi.amazon.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * The FragmentBackStack class stores the fragments that make up the Amazon menu
 * system together with their saved states, so that the list can be rebuilt and
 * the top Fragment shown again after the Activity has been re-created.
 */
public class FragmentBackStack {

    /**
     * The last element is the top. Both lists are null after clear(), which is why every method
     * checks for null.
     */
    private ArrayList<Fragment> fragments;
    private ArrayList<BackStackEntry> entries;

    /**
     * The fields are always null here, so both lists are always created.
     */
    public FragmentBackStack() {
        if (null == fragments) {
            fragments = new ArrayList<>();
        }

        if (null == entries) {
            entries = new ArrayList<>();
        }
    }

    public ArrayList<Fragment> getFragments() {
        return fragments;
    }

    /**
     * Sets the fragment list on the calling thread, replacing each tagged
     * Fragment with a new instance that has the same arguments and saved state.
     */
    public void setFragments(final ArrayList<Fragment> fragmentList) {
        //Construct a new Fragment for each tagged entry and give it the saved state of the old one
        if(null != fragmentList) {
            // The rebuild edits the passed list in place.
            ListIterator<Fragment> iterator = fragmentList.listIterator();
            while (iterator.hasNext()) {
                Fragment fragment = iterator.next();
                try {
                    String tag = null;
                    if (null != fragment.getArguments()) {
                        tag = fragment.getArguments().getString("BACKSTACK_TAG");
                    }
                    if (null != tag) {
                        // The entry is kept so that showTopFragment can take it later.
                        Fragment.SavedState savedState = takeSavedState(tag, false); //keep the saved state in the list

                        Bundle params = null;
                        if (null != fragment.getArguments()) {
                            params = fragment.getArguments();
                        }

                        // The fragment class needs an accessible no-arg constructor. If
                        // creation fails, the exception is printed and the old fragment
                        // stays in its slot.
                        Fragment newFragment = fragment.getClass().newInstance();
                        newFragment.setArguments(params);

                        if (null != savedState) {
                            newFragment.setInitialSavedState(savedState);
                        }

                        // The slot ends up holding newFragment. Untagged fragments are
                        // left as they are.
                        iterator.set(null);
                        iterator.set(newFragment);
                    }
                } catch (InstantiationException ie) {
                    ie.printStackTrace();
                } catch (IllegalAccessException iae) {
                    iae.printStackTrace();
                }
            }
            // update the fragment list
            fragments = fragmentList;

        }
    }

    public ArrayList getEntries() {
        return entries;
    }

    /**
     * Sets the saved state entries used to restore Fragment state
     */
    public void setEntries(ArrayList backStackEntries) {
        // A null list is ignored and the current entries are kept. Otherwise the given list is
        // copied.
        if (null != backStackEntries) {
            entries = new ArrayList<>(backStackEntries);
        }
    }

    /**
     * Used to add a Fragment to the list
     */
    public void addFragment(Fragment fragment) {
        // After clear() this is a no-op and the fragment is dropped.
        if (null != fragments) {
            fragments.add(fragment);
        }
    }

    /**
     * Used to show the top Fragment in the list. This only allows the top
     * Fragment to be displayed. The fragment transition is set to TRANSIT_NONE
     * so that the Fragment called does not have any animation showing it.
     */
    public void showTopFragment(int containerViewId, FragmentManager fm) {

        if (!isStackEmpty()) {

            Fragment fragmentToShow = getTopFragment();
            if (null != fragmentToShow) {

                //check if the Fragment is visible or not
                if (!fragmentToShow.isVisible() && !fragmentToShow.isResumed()){

                    String tag = null;
                    if (null != fragmentToShow.getArguments()) {
                        tag = fragmentToShow.getArguments().getString("BACKSTACK_TAG");
                    }

                    // before doing the transaction we must set the saved state on the new fragment
                    Fragment.SavedState savedState = takeSavedState(tag, true); //retrieve and remove the saved state since it is needed only once
                    fragmentToShow.setInitialSavedState(savedState);

                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(containerViewId, fragmentToShow, tag);
                    ft.setTransition(FragmentTransaction.TRANSIT_NONE); // since we don't want to display an entry animation we set the transition to none
                    ft.commit();
                }
            }
        }
    }

    private boolean isStackEmpty() {
        // This is false for a null list, so callers also test fragments for null.
        return (null != fragments) && fragments.isEmpty();
    }
    public Fragment getTopFragment() {
        Fragment res = null;

        if ((null != fragments) && !isStackEmpty()) {
            res = fragments.get(fragments.size() - (1));
        }
        return res;
    }

    /**
     * If several entries share a tag, the last match wins and only that one is removed. Entries
     * need a non-null tag for contentEquals.
     */
    private Fragment.SavedState takeSavedState(String tag, boolean removeFromList) {

        Fragment.SavedState res = null;
        int fragmentIndexToRemove = -1;
        if ((null != entries) && !entries.isEmpty()) {
            for (int counter = 0; counter < entries.size(); counter++) {
                BackStackEntry entryItem = entries.get(counter);
                if ((null != entryItem) && (null != tag)) {
                    if (tag.contentEquals(entryItem.getTag())) {
                        res = entryItem.getSavedState();
                        fragmentIndexToRemove = counter;
                    }
                }
            }

            if (removeFromList && (-1 != fragmentIndexToRemove) && (null != res)) {
                entries.remove(fragmentIndexToRemove);
            }
        }
        return res;
    }

    /**
     * Used to save the Fragments saved state. This is used to restore the
     * Fragment while popping back through the FragmentBackStack.
     */
    public void addSavedState(Fragment.SavedState savedState, String diffChildString) {
        if (null != entries) {
            entries.add(new BackStackEntry(savedState, diffChildString));
        }
    }

    /**
     * Removes every fragment carrying the tag and returns true if at least one went.
     */
    public boolean removeFragmentsByTag(String tag) {
        if (!isStackEmpty()) {
            boolean result = false;

            if (null != fragments) {
                Iterator<Fragment> iterator = fragments.iterator();
                while (iterator.hasNext()) {
                    Fragment fragmentItem = iterator.next();
                    String tempTag = null;
                    if (null != fragmentItem.getArguments()) {
                        tempTag = fragmentItem.getArguments().getString("BACKSTACK_TAG");
                    }
                    if (null != tempTag) {
                        if (tempTag.contentEquals(tag)) {
                            iterator.remove();
                            result = true;
                        }
                    }
                }
            }

            return result;
        } else {
            return false;
        }
    }

    /**
     * Removes and returns the last fragment with the tag, or null if there is none.
     */
    public Fragment takeFragment(String tag) {

        if (!isStackEmpty()) {
            Fragment res = null;
            int removeIndex = -1;

            if (null != fragments) {
                for (int counter = 0; counter < fragments.size(); counter++) {
                    Fragment fragment = fragments.get(counter);
                    String tempTag = null;
                    if (null != fragment.getArguments()) {
                        tempTag = fragment.getArguments().getString("BACKSTACK_TAG");
                    }
                    if (null != tempTag) {
                        if (tempTag.contentEquals(tag)) {
                            res = fragment;
                            removeIndex = counter;
                        }
                    }
                }

                if ((null != res) && (-1 != removeIndex)) {
                    fragments.remove(removeIndex);
                }
            }

            return res;
        } else {
            return null;
        }
    }

    /**
     * Pops all fragments back to the one tagged with the matching Fragment tag
     * @return true if any fragment above the tagged one was removed
     */
    public boolean popFragmentsTo(String toFragmentTag, int flags) {
        boolean popped = false;

        if (!isStackEmpty()) {
            if (null != fragments) {

                // If no fragment has the tag, nothing is removed and false is returned.
                if (hasFragmentWithTag(toFragmentTag)) {

                    for (int pos = fragments.size() - (1); pos >= 0; pos--) { //since items are added/pushed to the end of the list we traverse in reverse

                        Fragment fragment = fragments.get(pos);

                        String tag = null;
                        if (null != fragment.getArguments()) {
                            tag = fragment.getArguments().getString("BACKSTACK_TAG");
                        }

                        // Stops at the topmost fragment with the tag. Removing that fragment
                        // itself does not set popped.
                        if ((null != toFragmentTag) && toFragmentTag.contentEquals(tag)) {
                            if (flags != FragmentManager.POP_BACK_STACK_INCLUSIVE) {
                                fragments.remove(pos); //remove the tagged fragment only if exclusive
                            }
                            break;
                        }

                        //remove the fragment from the list as we go
                        fragments.remove(pos);
                        popped = true;
                    }
                }

            }
        }

        return popped;
    }

    public boolean hasFragmentWithTag(String tag) {
        if (isStackEmpty()) {
            return false;
        } else {
            boolean result = false;
            if (null != fragments) {
                Iterator<Fragment> iterator = fragments.iterator();
                while (iterator.hasNext()) {
                    Fragment fragment = iterator.next();
                    String tempTag = null;
                    if (null != fragment.getArguments()) {
                        tempTag = fragment.getArguments().getString("BACKSTACK_TAG");
                    }
                    if (null != tempTag) {
                        if (tempTag.contentEquals(tag)) {
                            result = true;
                            break;
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * Afterwards both getters return null, add methods do nothing and getTopFragment returns null.
     */
    public void clear() {
        if (null != fragments) {
            fragments.clear();
            fragments = null;
        }

        if (null != entries) {
            entries.clear();
            entries = null;
        }
    }

    /**
     * Pairs a fragment's saved state with its backstack tag so takeSavedState can find it.
     */
    private static class BackStackEntry {
        final Fragment.SavedState savedState;
        final String tag;

        public BackStackEntry(Fragment.SavedState savedState, String tag) {
            this.savedState = savedState;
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
