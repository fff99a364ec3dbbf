/*
 * Placeholder fragment that inflates the generic loading layout and, when its host is an
 * AppCompatActivity, blanks the action bar title and shows the up arrow.
 */
package com.solrovia.playfi.deezer.ui.nowplaying;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.polk.playfi.R;

public class DeezerLoadingFragment extends Fragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        // Other hosts have no support action bar, so the title step is skipped and only the layout
        // is inflated.
        if(activity instanceof AppCompatActivity){
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            ab.setTitle("");
            ab.setDisplayHomeAsUpEnabled(true);
        }

        return inflater.inflate(R.layout.generic_fragment_loading, container, false);
    }
}
