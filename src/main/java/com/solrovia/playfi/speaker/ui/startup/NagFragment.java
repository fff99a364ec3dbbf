/*
 * Shows a registration reminder during startup, with the title, message and button labels chosen
 * by the device model held in a shared static field. Declining raises a skip count kept in
 * preferences and, on the third skip, marks the reminder finished. Accepting marks it finished and
 * opens the model's registration page. Both paths, and a readiness check that counts as declining,
 * end with the same local completion broadcast. Preferences and the broadcast manager are set in
 * onAttach, so the handlers depend on it having run.
 */
package com.solrovia.playfi.speaker.ui.startup;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.DefaultModelHolder;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.widget.ActionBarFragment;
import com.solrovia.playfi.widget.Readiness;
import com.polk.playfi.R;

public class NagFragment extends ActionBarFragment implements Readiness {

    @BindView(R.id.text)
    TextView mTextView;
    @BindView(R.id.text1)
    TextView mTextView1;
    @BindView(R.id.button1)
    Button mButton1;
    @BindView(R.id.button2)
    Button mButton2;

    private Unbinder unbinder;
    private ApplicationSingleton preferences;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set while the view is built, in the same branch as the texts, and read only when the
     * positive button is pressed.
     */
    private String registrationUrl;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        View view = inflater.inflate(R.layout.startup_fragment_nag, container, false);
        // Binding must come before the setText calls below, because it fills the four view fields.
        unbinder = ButterKnife.bind(this, view);

        // Each resource id starts at 0 and is replaced in the branch that matches the current
        // default model.
        int brandedTitleRes = 0;
        int negativeButtonRes = 0;
        int brandedMessageRes = 0;
        int positiveButtonRes = 0;
        // Each branch picks a matching set: a title, a message, a decline label that differs per
        // branch, the shared register label and a registration address.
        if (DefaultModelHolder.defaultModel == SpeakerEnums.SpeakerModel.DEFINITIVE) {
            brandedTitleRes = R.string.Definitive_Nag_Screen_Title;
            negativeButtonRes = R.string.Later;
            registrationUrl = "http://registration.example/quickregistration-a";
            brandedMessageRes = R.string.Definitive_Nag_Screen_Message;
            positiveButtonRes = R.string.Quick_Register;
        } else if (DefaultModelHolder.defaultModel == SpeakerEnums.SpeakerModel.POLK_OMNI) {
            brandedTitleRes = R.string.Polk_Nag_Screen_Title;
            negativeButtonRes = R.string.Not_Now;
            registrationUrl = "http://registration.example/quickregistration-b";
            brandedMessageRes = R.string.Polk_Nag_Screen_Message;
            positiveButtonRes = R.string.Quick_Register;
        }

        // These setText calls take resource ids, so the strings are looked up from resources.
        mTextView.setText(brandedTitleRes);
        mTextView1.setText(brandedMessageRes);
        mButton1.setText(negativeButtonRes);
        mButton2.setText(positiveButtonRes);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view bindings once the base teardown is done; the unbinder throws if it is
        // released twice.
        unbinder.unbind();
    }

    @Override
    protected String createLogTag() {
        return "NagFragment";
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

    /**
     * Returns false every time, after running the whole decline path, including its completion
     * broadcast.
     */
    @Override
    public boolean isReady() {
        //  Treated like the negative button, which increments the skip count.
        negativeButton();

        return false;
    }

    @OnClick(R.id.button1)
    public void negativeButton() {
        AppLog.log(createLogTag(), "negativeButton()");

        // A missing count reads as 0, so the first decline stores 1.
        int skipCount = preferences.getIntPref("com.solrovia.playfi.preference.NAG_SCREEN_SKIP_COUNT", 0);

        skipCount += 1;

        AppLog.debug(logTag, "NAG SCREEN - LATER - skip count: " + skipCount);

        preferences.putIntPref("com.solrovia.playfi.preference.NAG_SCREEN_SKIP_COUNT", skipCount);

        // If the skip count makes it this far, then stop displaying the nag screen
        if (skipCount >= 3) {
            // Worked example: declines one and two only store the count; the third stores 3, meets
            // the threshold and sets the done flag, and any later decline keeps it set.
            preferences.putBooleanPref("com.solrovia.playfi.preference.NAG_SCREEN_DISPLAY_COMPLETE", true);
        }

        // The broadcast goes out on every decline, whether or not the done flag was set.
        sendCompleteBroadcast();
    }

    @OnClick(R.id.button2)
    public void positiveButton() {
        AppLog.log(createLogTag(), "positiveButton()");

        // One accept sets the done flag whatever the skip count is, and this path leaves the count
        // unchanged.
        preferences.putBooleanPref("com.solrovia.playfi.preference.NAG_SCREEN_DISPLAY_COMPLETE", true);
        // The page is opened with the hosting activity before the completion broadcast is sent.
        ApplicationSingleton.openUri(getActivity(), Uri.parse(registrationUrl));

        sendCompleteBroadcast();
    }

    /**
     * Used by both button paths and, through negativeButton, by isReady; the intent has only an
     * action and no extras.
     */
    private void sendCompleteBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.speaker.startup.nag_fragment_complete");
        broadcastManager.sendBroadcast(intent);
    }
}
