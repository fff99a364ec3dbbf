package com.solrovia.playfi.qobuz.ui.loading;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.polk.playfi.R;

/**
 * A {@link Fragment} extension for displaying a loading icon.
 *
 */
public class LoadingFragment extends Fragment {

    //************************************************  Lifecycle  *****************************************************

    //Lifecycle method to create the view for fragment and set the title of action bar.
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        //get the theme rather than the generic inflation context
        Context themeContext = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_Qobuz);

        //Retrieves the action bar for setting properties
        final FragmentActivity activity = getActivity();
        // The action bar is styled only when the host is an AppCompatActivity; other hosts just
        // get the loading layout.
        if(activity instanceof AppCompatActivity) {
            ActionBar sab = ((AppCompatActivity)activity).getSupportActionBar();
            assert sab != null;
            // The empty title keeps the previous screen's title from showing while loading.
            sab.setTitle(getString(R.string.Empty_String)); //Makes title of action bar empty
            sab.setDisplayHomeAsUpEnabled(true);
            sab.setHomeAsUpIndicator(R.drawable.generic_ic_light_arrow_back);
            // The white background is undone in onDestroyView, which sets the accent colour again.
            sab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.qobuz_white)));
            sab.setIcon(new ColorDrawable(ContextCompat.getColor(themeContext, android.R.color.transparent)));      //makes home icon transparent
        }
        // Inflates through the themed context so the layout takes Theme_Qobuz, not the caller's
        // theme.
        return ((LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.generic_fragment_icon_loading, container, false); //use the themed inflater
    }

    @Override
    public void onDestroyView() {
        final FragmentActivity activity = getActivity();
        if(activity instanceof AppCompatActivity) {
            //reset to Qobuz background
            android.support.v7.app.ActionBar sab = ((AppCompatActivity)activity).getSupportActionBar();
            // Null-checked here because by teardown the activity may no longer have a support
            // action bar.
            if(sab != null)
                sab.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.qobuz_material_colorAccent)));
        }
        // The action bar reset runs before super so it happens while the activity is still
        // attached.
        super.onDestroyView();
    }
}
