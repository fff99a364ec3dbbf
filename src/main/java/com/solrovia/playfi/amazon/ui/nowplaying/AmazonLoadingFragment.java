/*
 * Shows a loading placeholder by inflating the generic loading layout as the fragment's whole
 * view.
 */
package com.solrovia.playfi.amazon.ui.nowplaying;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.polk.playfi.R;

public class AmazonLoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching to the fragment framework, so the container only supplies
        // layout parameters.
        return inflater.inflate(R.layout.generic_fragment_loading, container, false);
    }
}
