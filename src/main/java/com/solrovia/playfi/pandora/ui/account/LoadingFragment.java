/*
 * Shows a loading layout that has no data to load, moving its progress bar to the centre after the
 * superclass inflates the view.
 */
package com.solrovia.playfi.pandora.ui.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solrovia.playfi.pandora.ui.list.ThemedBackgroundFragment;
import com.polk.playfi.R;

public class LoadingFragment extends ThemedBackgroundFragment {
    
    @Override
    protected void loadData() {

    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.generic_fragment_icon_loading;
    }
    
    /**
     * Replaces the bar's layout params with wrap-content size centred in the parent;
     * RelativeLayout params fit only when that parent is a RelativeLayout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        
        if (v != null) {
            ProgressBar progress = (ProgressBar) v.findViewById(R.id.loading_progress_bar);
            
            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            progress.setLayoutParams(progressParams);
            
        }
        
        return v;
    }
}
