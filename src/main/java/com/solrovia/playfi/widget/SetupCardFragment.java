/*
 * Fragment base for a setup screen with two clickable cards. onCreateView wraps the inflater's
 * context in the subclass theme and inflates a fixed card layout. It fills the layout's text and
 * image views from subclass resource ids and forwards each card's clicks to its own abstract
 * handler. When the host is an AppCompatActivity and shouldShowActionBar allows it, the action bar
 * takes its title, icon and up indicator from overridable methods. getThemedContext returns null
 * until onCreateView has run, so the default icon and indicator lookups work only from then on.
 */
package com.solrovia.playfi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.polk.playfi.R;

/**
 *  Template fragment for showing multiple options of content to be setup or entered.
 */
public abstract class SetupCardFragment extends Fragment {

    /**
     * Set at the start of onCreateView and used by getIcon and getHomeAsUpIndicator, which are
     * called later in the same method.
     */
    private Context themedContext;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        themedContext = new ContextThemeWrapper(inflater.getContext(), getThemeResId());

        LayoutInflater considerationInflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated through the themed context's inflater with no parent, so the subclass theme
        // styles the card views.
        View view = considerationInflater.inflate(R.layout.generic_text_card_card_layout, null);

        // Setup actionbar
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity && shouldShowActionBar()) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            assert (actionBar != null);
            // A title resource id of -1 switches to getTitle, which returns null unless
            // overridden.
            if (getTitleResId() == -1) {
                actionBar.setTitle(getTitle());
            } else {
                actionBar.setTitle(getTitleResId());
            }
            boolean homeAsUpEnabled = isHomeAsUpEnabled();
            actionBar.setDisplayHomeAsUpEnabled(homeAsUpEnabled);
            // The indicator is set only when up navigation is shown.
            if (homeAsUpEnabled) {
                actionBar.setHomeAsUpIndicator(getHomeAsUpIndicator());
            }
            actionBar.setIcon(getIcon());
        }

        TextView setupText = (TextView) view.findViewById(R.id.setup_text);
        TextView setupImageDescText1 = (TextView) view.findViewById(R.id.setup_image_desctext1);
        TextView setupImageDescText2 = (TextView) view.findViewById(R.id.setup_image_desctext2);
        ImageView setupImage1 = (ImageView) view.findViewById(R.id.setup_image1);
        ImageView setupImage2 = (ImageView) view.findViewById(R.id.setup_image2);

        // The three text and two image resource ids fill the layout in order: the setup text, then
        // the descriptions and images of the first and second cards.
        setupText.setText(getText1Res());
        setupImageDescText1.setText(getText2Res());
        setupImageDescText2.setText(getText3Res());

        setupImage1.setImageResource(getImage1Res());
        setupImage2.setImageResource(getImage2Res());

        // set up click listeners for the first and the second card
        View setupCard1 = view.findViewById(R.id.setup_card1);
        setupCard1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFirstCardClick(v);
            }
        });

        View setupCard2 = view.findViewById(R.id.setup_card2);
        setupCard2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSecondCardClick(v);
            }
        });

        return view;
    }

    protected abstract void onFirstCardClick(View v);

    protected abstract void onSecondCardClick(View v);

    protected abstract int getImage1Res();

    protected abstract int getImage2Res();

    protected abstract int getText1Res();

    protected abstract int getText2Res();

    protected abstract int getText3Res();

    protected abstract int getTitleResId();

    protected CharSequence getTitle() {
        return null;
    }

    protected Drawable getIcon() {
        // A transparent drawable stands in as the icon, so no icon is visible unless overridden.
        return new ColorDrawable(ContextCompat.getColor(getThemedContext(), android.R.color.transparent));
    }

    protected Drawable getHomeAsUpIndicator() {
        // Reads homeAsUpIndicator through the themed context, so the subclass theme decides the
        // drawable.
        int[] attributes = {R.attr.homeAsUpIndicator};
        TypedArray typedArray = getThemedContext().obtainStyledAttributes(attributes);
        Drawable homeAsUpIndicator = typedArray.getDrawable(0);
        typedArray.recycle();
        return homeAsUpIndicator;
    }

    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    protected final Context getThemedContext() {
        return themedContext;
    }

    protected abstract int getThemeResId();

    protected boolean shouldShowActionBar() {
        return true;
    }
}
