/*
 * Provides an abstract informational screen for surround setup, where subclasses supply the title,
 * illustration text, image and tint, button labels and click handlers. onAttach obtains the local
 * broadcast manager for subclasses. onCreateView wraps the inflater's context in the chosen theme,
 * inflates the layout, configures the action bar when the host is an AppCompatActivity and routes
 * each button's clicks to the matching overridable hook. themedContext is null until onCreateView
 * runs, so getThemedContext and the icon hooks that use it only work from then on.
 */
package com.solrovia.playfi.surroundsetup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.rearchannel.SpeakerHelper;
import com.polk.playfi.R;

abstract class SurroundInfoFragment extends Fragment {

    /**
     * Set in onCreateView and used for inflation, the illustration and icon tinting.
     */
    private Context themedContext;
    private LocalBroadcastManager localBroadcastManager;

    protected abstract int getTitleResId();

    protected abstract int getIllustrationTextResId();

    protected abstract int getIllustrationImageResId();

    protected abstract int getIllustrationTintResId();

    protected abstract boolean hasSmallButtons();

    /**
     * Returning false hides the up arrow and skips getHomeAsUpIndicator.
     */
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    protected abstract int getPrimaryButtonTextResId();

    /**
     * Defaults to -1; a subclass that returns true from hasSmallButtons needs real string ids here
     * because they are passed to setText.
     */
    protected int getSmallButton1TextResId() {
        return -1;
    }

    protected int getSmallButton2TextResId() {
        return -1;
    }

    protected Drawable getActionBarIcon() {
        // A transparent drawable leaves no visible action bar icon.
        return new ColorDrawable(ContextCompat.getColor(getThemedContext(), android.R.color.transparent));
    }

    protected abstract void onPrimaryButtonClick(View v);

    protected void onSmallButton1Click(View v) {
    }

    protected void onSmallButton2Click(View v) {
    }


    protected final Context getThemedContext() {
        return themedContext;
    }

    protected final LocalBroadcastManager getLocalBroadcastManager() {
        return localBroadcastManager;
    }

    protected int getThemeResId() {
        return R.style.Theme_RearChannel;
    }

    protected Drawable getHomeAsUpIndicator() {

        // Combines the back arrow with the surround icon and mutates the result before tinting, so
        // the tint does not reach shared drawable state.
        Drawable d = ApplicationSingleton.getInstance().combineImages(getResources(),
                R.drawable.generic_noskin_ic_arrow_back_small,
                R.drawable.modular_icon_surround_sound).mutate();
        d = DrawableCompat.wrap(d);
        DrawableCompat.setTint(d, ContextCompat.getColor(getThemedContext(), R.color.modular_menu_icon_color));

        return d;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflation goes through the wrapped context so the layout picks up the subclass theme.
        themedContext = new ContextThemeWrapper(inflater.getContext(), getThemeResId());
        LayoutInflater newInflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = newInflater.inflate(R.layout.rearchannel_surround_setup_info_layout, null);

        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            assert ab != null;
            ab.setTitle(getTitleResId());
            boolean showHomeAsUp = isHomeAsUpEnabled();
            ab.setDisplayHomeAsUpEnabled(showHomeAsUp);
            // The custom indicator is installed only when the up arrow is shown.
            if (showHomeAsUp) {
                ab.setHomeAsUpIndicator(getHomeAsUpIndicator());
            }
            ab.setIcon(getActionBarIcon());
        }

        TextView illustrationText = (TextView) rootView.findViewById(R.id.illustration_text);
        ImageView illustrationImage = (ImageView) rootView.findViewById(R.id.illustration_image);
        Button button1 = (Button) rootView.findViewById(R.id.button1);
        Button smallButton1 = (Button) rootView.findViewById(R.id.smallButton1);
        Button smallButton2 = (Button) rootView.findViewById(R.id.smallButton2);
        View smallButtonContainer = rootView.findViewById(R.id.small_button_container);

        illustrationText.setText(getIllustrationTextResId());
        // The illustration is layered with the subclass tint.
        illustrationImage.setImageDrawable(SpeakerHelper.createLayerDrawable(
                themedContext,
                getIllustrationImageResId(),
                getIllustrationTintResId(),
                false
        ));

        button1.setText(getPrimaryButtonTextResId());

        boolean hasSmallButtons = hasSmallButtons();

        // When there are no small buttons, their container is hidden, but their click listeners
        // are still attached below.
        smallButtonContainer.setVisibility(hasSmallButtons ? View.VISIBLE : View.GONE);
        if (hasSmallButtons) {
            smallButton1.setText(getSmallButton1TextResId());
            smallButton2.setText(getSmallButton2TextResId());
        }

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrimaryButtonClick(v);
            }
        });

        smallButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSmallButton1Click(v);
            }
        });

        smallButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSmallButton2Click(v);
            }
        });

        return rootView;
    }
}
