package com.solrovia.playfi.amazon.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * The RetainedListFragment class is a retained Fragment that keeps two item
 * lists across Activity re-creation.
 */
public class RetainedListFragment extends Fragment {

    private ArrayList items;
    private ArrayList secondaryItems;

    /**
     * Retains this fragment instance across Activity re-creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept when the Activity is re-created, so the lists are not rebuilt. They
        // are still cleared in onDetach.
        setRetainInstance(true);
    }

    public ArrayList getItems() {
        return items;
    }

    public void setItems(ArrayList items) {
        // A null list is ignored and the previous list is kept. Otherwise the list is copied, so
        // later changes by the caller are not seen.
        if (null != items) {
            this.items = new ArrayList<>(items);
        }
    }

    public ArrayList getSecondaryItems() {
        return secondaryItems;
    }

    public void setSecondaryItems(ArrayList secondaryItems) {
        if (null != secondaryItems) {
            this.secondaryItems = new ArrayList<>(secondaryItems);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        //clear the retained lists
        items = null;
        // Both getters return null after detach until the lists are set again.
        secondaryItems = null;
    }
}
