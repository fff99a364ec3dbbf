/*
 * Shows the license agreement screen at startup and reports the user's choice through local
 * broadcasts. onAttach fetches the preference store and the broadcast manager, which both click
 * handlers use, so clicks can be handled only after attach. The content view is inflated and
 * bound, and its text view then gets an HTML sentence that ends in a tappable link. Agreeing
 * stores a preference flag and broadcasts completion; disagreeing broadcasts an exit action and
 * stores nothing.
 */
package com.solrovia.playfi.speaker.ui.startup;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.widget.ActionBarFragment;
import com.polk.playfi.R;

public class EULAFragment extends ActionBarFragment {

    @BindView(R.id.text1)
    TextView mTextView;

    private Unbinder unbinder;
    private ApplicationSingleton preferences;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept in fields because the click handlers run later and use both objects.
        preferences = ApplicationSingleton.getInstance();
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    protected int getThemeResource() {
        return R.style.Theme_Brandable_Modular;
    }

    @Override
    protected View onCreateContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.startup_fragment_eula, container, false);
        // Binding has to happen before mTextView is used below, because binding is what fills that
        // field; the returned unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);

        // The localized sentence and the localized agreement title are joined, with an anchor tag
        // around the title only, so just the title becomes the link.
        String eulaText = getString(R.string.By_selecting_OK_below_you_agree_to_the_terms_set_forth_in_the) + " <a href=\"https://license.example/eula/speaker.html\">" + getString(R.string.End_User_License_Agreement) + "</a>.";
        mTextView.setText(Html.fromHtml(eulaText));
        // Without LinkMovementMethod the anchor would be drawn as link text but would not respond
        // to taps.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mTextView.setLinkTextColor(ContextCompat.getColor(getThemedContext(), R.color.splash_screen_eula_url_color));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view bindings after the base teardown, so the fragment keeps no references
        // to the destroyed views.
        unbinder.unbind();
    }

    @Override
    protected String createLogTag() {
        return "EULAFragment";
    }

    @Override
    protected boolean shouldShowActionBar() {
        return true;
    }

    @Override
    protected Drawable getActionBarIcon() {
        return ContextCompat.getDrawable(getThemedContext(), R.drawable.action_bar_speaker_brand_logo);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return false;
    }

    @Override
    protected boolean isHomeShowEnabled() {
        return true;
    }

    @OnClick(R.id.button1)
    public void disagreeEula() {
        AppLog.log(createLogTag(), "disagreeEula()");

        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.settings.exit_application");
        // The intent carries only an action and no extras, so the action string alone tells
        // receivers what happened.
        broadcastManager.sendBroadcast(intent);
    }

    @OnClick(R.id.button2)
    public void agreeEula() {
        AppLog.log(createLogTag(), "agreeEula()");

        // Stores acceptance under this key; the disagree path never writes it, so only agreeing
        // sets the flag.
        preferences.putBooleanPref("userAlreadyAgreedToEULA", true);

        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.speaker.startup.eula_fragment_complete");
        broadcastManager.sendBroadcast(intent);
    }
}
