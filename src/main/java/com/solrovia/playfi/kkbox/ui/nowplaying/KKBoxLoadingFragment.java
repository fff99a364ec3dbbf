/*
 * Supplies a fragment whose entire view is the generic loading layout, shown in place of other
 * content while something loads.
 */
package com.solrovia.playfi.kkbox.ui.nowplaying;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.polk.playfi.R;

/**
 * A Fragment that shows a loading view.
 */
public class KKBoxLoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.generic_fragment_loading, container, false);
    }
}
