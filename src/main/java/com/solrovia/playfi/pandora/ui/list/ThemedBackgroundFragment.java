package com.solrovia.playfi.pandora.ui.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.polk.playfi.R;

/**
 * A Fragment that shows its content over a themed background image, below a transparent action bar.
 */
public abstract class ThemedBackgroundFragment extends Fragment {

    /**
     * Assigned in onAttach, so it is null before the fragment is attached.
     */
    protected LocalBroadcastManager broadcastManager;
    /**
     * Created in onCreateView. onDestroy reads it to resolve the restored action bar color, and
     * skips that step when onCreateView has not run.
     */
    private ContextThemeWrapper themeWrapper;

    /**
     * Place a background image behind the content layout by wrapping both in a relative layout.
     * The action bar is made transparent, shows the home button as an up arrow for navigating 'back'
     * and takes its title from getActionBarTitle().
     */
    @Override
    @SuppressLint("PrivateResource")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) fragmentActivity;
            ActionBar actionBar = appCompatActivity.getSupportActionBar();

            if (actionBar != null) {
                View view = actionBar.getCustomView();

                // Drop the focus of a search view left in the action bar
                if (view instanceof SearchView) {
                    // This is done before the custom view is hidden on the next line.
                    view.clearFocus();
                }

                // Hides any custom view so that the title set below is what shows.
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(getActionBarTitle());
            }
        }

        // Content and background are inflated with the sign-in theme instead of the container's
        // theme.
        themeWrapper = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_Pandora_SignIn);
        LayoutInflater layoutInflater = (LayoutInflater) themeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Not attached to the container, because it is added to backgroundView below and a view
        // can have only one parent.
        View contentView = layoutInflater.inflate(getContentLayoutId(), container, false);

        ImageView backgroundImage = new ImageView(themeWrapper);
        RelativeLayout.LayoutParams backgroundLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        backgroundLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        backgroundLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        backgroundImage.setLayoutParams(backgroundLayoutParams);
        backgroundImage.setImageDrawable(ContextCompat.getDrawable(themeWrapper, R.drawable.pandora_sign_in_bg));
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        RelativeLayout backgroundView = new RelativeLayout(themeWrapper);
        backgroundView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Index 0 is drawn first, which keeps the image behind the content added at index 1.
        backgroundView.addView(backgroundImage, 0);

        // The content's own background is removed so the image shows through.
        contentView.setBackgroundDrawable(null);
        // The transparent action bar overlays the content, so the top padding grows by the bar
        // height. For example, 8px of padding with a 112px bar becomes 120px. getDimension returns
        // a float, and the cast truncates it.
        contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop() + (int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material), contentView.getPaddingRight(), contentView.getPaddingBottom());

        backgroundView.addView(contentView, 1);

        return backgroundView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Reset the action bar to its default configuration.
     */
    @Override
    public void onDestroy() {
        FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) fragmentActivity;
            ActionBar actionBar = appCompatActivity.getSupportActionBar();

            if (actionBar != null) {
                // Restore the Pandora action bar color
                if (themeWrapper != null) {
                    actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(themeWrapper, R.color.pandora_material_colorPrimary)));
                }
                actionBar.setTitle(getResources().getString(R.string.Pandora));
            }
        }

        super.onDestroy();
    }

    /**
     * Load the data once the activity is created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts only once the activity exists, so loadData can rely on getActivity().
        loadData();
    }

    // Abstract Methods
    protected abstract void loadData();

    protected abstract int getContentLayoutId();

    /**
     * Defaults to an empty string for the action bar title. Override to customize the action bar title.
     *
     * @return The {@link String} to use for the action bar title.
     */
    protected String getActionBarTitle() {
        // An empty title clears whatever the previous screen set.
        return "";
    }
}
