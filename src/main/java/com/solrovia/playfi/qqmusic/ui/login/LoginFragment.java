/*
 * Shows the shared login layout with the username, password and remember-password controls hidden,
 * leaving a login button, a sign-up button and a forgot-password link. Login broadcasts a request
 * to pop this fragment and starts QQMusicLoginAuthActivity with this fragment's arguments. Sign-up
 * and forgot-password parse the strings returned by LibraryManager.getDeviceName and getDeviceId
 * as URIs and open them in an ACTION_VIEW activity. libraryManager is set in onAttach, before any
 * click handler can run.
 */
package com.solrovia.playfi.qqmusic.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrovia.playfi.qqmusic.ui.QQMusicLoginAuthActivity;
import com.solrovia.playfi.sdk.playback.LibraryManager;
import com.polk.playfi.R;

public class LoginFragment extends Fragment {


    private Button loginButton;
    private Button signUpButton;
    private TextView statusText;
    private ProgressBar progressBar;
    private EditText usernameField;
    private EditText passwordField;
    private TextView forgotPasswordText;
    private CheckBox rememberPasswordCheckBox;
    private ContextThemeWrapper themeWrapper;

    private LibraryManager libraryManager;


    /**
     * Retains the instance across configuration changes and sets the action bar title and back
     * arrow when hosted by an AppCompatActivity. It inflates through the theme wrapper's inflater
     * so the views pick up the QQMusic theme.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);

        themeWrapper = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_QQMusic);
        Activity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            actionBar.setTitle(R.string.QQMusic_MyMusic);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.generic_noskin_ic_arrow_back);
        }

        LayoutInflater themeInflater = (LayoutInflater) themeWrapper
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return themeInflater.inflate(R.layout.generic_fragment_login, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here because getView returns the inflated view only after
        // onCreateView has returned.
        setupViews();
    }


    private void setupViews() {
        // Each input control is null-checked before its visibility changes, so a missing id is
        // skipped.
        usernameField = (EditText) getView().findViewById(R.id.username_edittext);
        if (usernameField != null) {
            usernameField.setVisibility(View.GONE);
        }

        passwordField = (EditText) getView().findViewById(R.id.password_edittext);
        if (passwordField != null) {
            passwordField.setVisibility(View.GONE);
        }

        rememberPasswordCheckBox = (CheckBox) getView().findViewById(R.id.sign_in_password_checkbox);
        if (rememberPasswordCheckBox != null) {
            rememberPasswordCheckBox.setVisibility(View.GONE);
        }

        progressBar = (ProgressBar) getView().findViewById(R.id.status_progress_bar);
        if (progressBar != null) {
            // INVISIBLE keeps the space for the progress bar and status text, unlike the GONE used
            // for the input fields.
            progressBar.setVisibility(View.INVISIBLE);
        }

        statusText = (TextView) getView().findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setVisibility(View.INVISIBLE);
        }

        loginButton = (Button) getView().findViewById(R.id.button1);
        if (loginButton != null) {
            loginButton.setEnabled(true);
        }

        signUpButton = (Button) getView().findViewById(R.id.button2);

        forgotPasswordText = (TextView) getView().findViewById(R.id.forgot_password_textview);

        // These listeners are set without null checks, so the layout must contain button1, button2
        // and forgot_password_textview.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The pop request is broadcast before the auth activity is started.
                Intent intent = new Intent("com.solrovia.playfi.qqmusic.pop_login_fragment");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                Intent in = new Intent(getActivity(), QQMusicLoginAuthActivity.class);

                if (getArguments() != null) {
                    // The arguments are copied into the intent extras so the auth activity
                    // receives them.
                    in.putExtras(getArguments());
                }
                startActivity(in);
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the libraryManager set in onAttach and passes the returned string to
                // Uri.parse unchanged.
                String url = libraryManager.getDeviceName();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = libraryManager.getDeviceId();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Set here, before the view exists, so the click handlers created in setupViews can use
        // it.
        libraryManager = LibraryManager.getInstance();
    }

}
