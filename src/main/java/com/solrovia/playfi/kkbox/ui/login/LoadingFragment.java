/*
 * Inflates a fixed loading-icon layout as the fragment's whole view, with no state or behaviour of
 * its own.
 */
package com.solrovia.playfi.kkbox.ui.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.polk.playfi.R;

public class LoadingFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.generic_fragment_icon_loading,container,false);
    }
}
