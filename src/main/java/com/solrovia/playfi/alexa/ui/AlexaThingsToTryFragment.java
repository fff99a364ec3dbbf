/*
 * Shows the Alexa things-to-try screen. It has a help sentence whose Alexa-app name is a tappable
 * link that launches that app, a done button, and, when the arguments allow it, a toolbar Sign Out
 * item that replaces the done button. Navigation goes out as local broadcasts: done and isReady
 * send either a main-menu intent or a pop-to-AlexaFragment intent, depending on how the screen was
 * entered. Sign-out runs from a confirmation dialog into loader 2030, which shows a progress
 * dialog while it works. When the loader finishes, the code dismisses the dialog, destroys the
 * loader, shows a toast with the outcome and pops back. onAttach must read the arguments before
 * the view and menu are built, since both depend on signOutEnabled.
 */
package com.solrovia.playfi.alexa.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;
import butterknife.Unbinder;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.widget.ActionBarFragment;
import com.solrovia.playfi.widget.Readiness;
import com.polk.playfi.R;

/**
 * Fragment used to display the Alexa Things to try screen.
 */
public class AlexaThingsToTryFragment extends ActionBarFragment implements Readiness {

    /**
     * Set by ButterKnife in onCreateContentView and nulled by the unbinder in onDestroyView, so
     * these are valid only between those two calls.
     */
    @BindView(R.id.text2) TextView mLearnMoreTextView;
    @SuppressWarnings("unused") @BindView(R.id.button1) Button mDoneButton;

	private boolean enteredFromPlayfiSetup;	//Used to determine where we came from, and where to go.
    private boolean signOutEnabled; //Used to determine if we should enable Sign Out.

    private Device device;
    private LocalBroadcastManager broadcastManager;	//Used to send app main menu broadcast
    private Unbinder unbinder;
    private ProgressDialog progressDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every navigation intent below goes through this in-process broadcast instance.
        broadcastManager = LocalBroadcastManager.getInstance(context);

        // Both flags are reset before the arguments are read, so a bundle that is missing or lacks
        // a key leaves them false.
        enteredFromPlayfiSetup = false;
        signOutEnabled = false;
        final Bundle bundle = getArguments();
        if (bundle != null) {
            enteredFromPlayfiSetup = bundle.getBoolean("com.solrovia.playfi.alexa.ui.entered_from_playfi_setup", false);
            signOutEnabled = bundle.getBoolean("com.solrovia.playfi.alexa.ui.extra.alexa_things_to_try_fragment_enable_sign_out", false);
            // May stay null; startSignOutTask checks this and shows an error toast instead of
            // starting the loader.
            device = (Device) bundle.getSerializable("com.solrovia.playfi.alexa.ui.extra.alexa_things_to_try_fragment_device");
        }

        // The options menu is requested only when sign-out is allowed, and onCreateOptionsMenu
        // checks the same flag before inflating.
        setHasOptionsMenu(signOutEnabled);
    }

	@Override
	protected int getThemeResource() {
		return R.style.Theme_Alexa;
	}

	@Override
	protected View onCreateContentView(Context themedContext, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater themedInflater = (LayoutInflater)themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = themedInflater.inflate(R.layout.alexa_fragment_things_to_try, container, false);
        // Stored so onDestroyView can release the bound views; the view fields are used right
        // below, so binding must come first.
        unbinder = ButterKnife.bind(this, view);

        String alexaAppName = getString(R.string.Alexa_app);
        // The app name is placed into the sentence and then searched for again so the link covers
        // exactly that text.
        String string = getString(R.string.To_learn_more_and_access_additional_features_download_the_Alexa_app, alexaAppName);
        SpannableString spannableString = new SpannableString(string);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                AppLog.log(AlexaThingsToTryFragment.this.logTag, "Alexa app span clicked");
                ApplicationSingleton.launchExternalApp(getActivity(), "com.amazon.dee.app");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                //override click span so there is no underline
                ds.setUnderlineText(false);
            }
        };
        // For example, a 9-character name starting at index 40 gets a span over 40 to 49;
        // exclusive-exclusive means text inserted at either edge is not part of the link.
        final int startIndexOfLink = string.indexOf(alexaAppName);
        spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + alexaAppName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mLearnMoreTextView.setText(spannableString);
        // LinkMovementMethod sends taps on the text to the ClickableSpan; without it the span is
        // drawn but its onClick never runs.
        mLearnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());

        if(signOutEnabled) //The toolbar will be shown, so hide the done button
            mDoneButton.setVisibility(View.GONE);

        return view;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound fields and the done-button listener once the view is gone; calling it a
        // second time would throw from the unbinder.
        unbinder.unbind();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLog.log(logTag, "onCreateOptionsMenu [" + this + "] - mbEnableSignOut: " + signOutEnabled);
        if(signOutEnabled){
            inflater.inflate(R.menu.alexa_sign_out_text_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()){
            // Only the sign-out item is handled here; every other id is passed to the superclass.
            case R.id.action_sign_out:
                showSignOutDialog();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected String createLogTag() {
        return AlexaThingsToTryFragment.class.getSimpleName();
    }

    @Override
    protected boolean shouldShowActionBar() {
        return true;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getThemedContext().getResources().getString(R.string.Alexa_Things_to_try);
    }

    @Override
    public boolean isReady() {
        // Coming from setup, this asks for the wizard main menu with false; otherwise it pops back
        // to the Alexa fragment. Either way it returns false after sending the broadcast.
        if(enteredFromPlayfiSetup) {
            sendMainMenuBroadcast(false);
        }
        else {
            popToAlexaFragment();
        }
        return false;
    }

    @OnClick(R.id.button1)
    @SuppressWarnings("unused")
    @Optional
    void doneButton() {
		// Unlike isReady on the setup path, the done button asks for the main menu with true.
		sendMainMenuBroadcast(true);
	}

    //region Broadcast Senders
    /**
     * Sends an {@link Intent} that indicates that the main menu of the Alexa wizard should be shown or not
     * @param showMainMenu - if true, the main menu of the Alexa wizard should be shown
     */
    private void sendMainMenuBroadcast(final boolean showMainMenu){
        Intent showMainMenuIntent = new Intent();
        showMainMenuIntent.setAction("com.solrovia.playfi.alexa.ui.app_main_menu");
        showMainMenuIntent.putExtra("com.solrovia.playfi.alexa.ui.extra.app_main_menu", showMainMenu);
        // LocalBroadcastManager delivers only inside this app's process, to receivers registered
        // for this action.
        broadcastManager.sendBroadcast(showMainMenuIntent);
    }

    /**
     * Sends an {@link Intent} that indicates that the activity should pop Fragments that were added onto the backstack until the Alexa Fragment.
     */
    private void popToAlexaFragment(){
        Intent popToAlexaFragment = new  Intent();
        popToAlexaFragment.setAction("com.solrovia.playfi.alexa.ui.pop_to_specified_tag");
        popToAlexaFragment.putExtra("com.solrovia.playfi.alexa.ui.pop_tag_arg", "AlexaFragment");
        broadcastManager.sendBroadcast(popToAlexaFragment);
    }
    //endregion

    //region Alexa Sign Out related methods
    /**
     * Displays the sign out of Alexa dialog
     */
    private void showSignOutDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());	//Perform this in the context of the activity
        alertDialogBuilder.setTitle(R.string.Alexa_Sign_Out);
        alertDialogBuilder.setMessage(R.string.Alexa_Are_you_sure);

        //Don't allow the search key to dismiss an alert dialog
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Only the first press of the search key is swallowed; repeats and all other keys
                // go on to normal handling.
                if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0){
                    return true;	//We have consumed the event, don't allow the AlertDialog to handle it
                }
                else{
                    return false;	//Allow the other listeners to handle this event
                }
            }
        });
        // Back and outside taps cannot close the dialog, so the user has to pick Cancel or OK.
        alertDialogBuilder.setCancelable(false);

        //Set up the button listeners
        alertDialogBuilder.setNegativeButton(R.string.Alexa_Cancel, null);

        alertDialogBuilder.setPositiveButton(R.string.Alexa_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                startSignOutTask();
            }
        });

        alertDialogBuilder.show();

    }

    private void startSignOutTask(){
        if(device != null){
            // initLoader reuses an existing loader with id 2030 and only swaps in these callbacks,
            // so onCreateLoader runs, and the progress dialog appears, only when no such loader
            // exists yet. handleSignOutResult destroys the loader so the next sign-out starts a
            // fresh one.
            getLoaderManager().initLoader(2030, null, new LoaderManager.LoaderCallbacks<Boolean>() {
                @Override
                public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                    AppLog.debug(logTag, "onCreateLoader called - mDeviceToSignOut: " + device.getName());
                    // Showing the dialog here ties it to the start of a new load rather than to
                    // every initLoader call.
                    showProgressDialog();
                    return new com.solrovia.playfi.alexa.task.AlexaSignOutLoader(getActivity(), device);
                }

                @Override
                public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
                    AppLog.debug(logTag, "onLoadFinished called - " + data);
                    handleSignOutResult(loader, data);
                }

                @Override
                public void onLoaderReset(Loader<Boolean> loader) {
                    AppLog.debug(logTag, "onLoaderReset called");
                }
            });
        }
        else{
            AppLog.logUntagged("startSignOutTask() - mDeviceToSignOut was NULL!");
            // The application context is used for the toast so it does not depend on this
            // fragment's view.
            Toast.makeText(getActivity().getApplicationContext(), R.string.Alexa_Sign_Out_Error, Toast.LENGTH_SHORT).show();
        }
    }

    private void showProgressDialog(){
        // The dialog is built once and reused while the field is non-null; dismissProgressDialog
        // clears the field, so the next show builds a new dialog.
        if(progressDialog == null){
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0){
                        return true;	//We have consumed the event
                    }
                    else{
                        return false;	//Allow the system to handle it
                    }
                }
            });
            progressDialog.setMessage(getString(R.string.Please_Wait));
        }
        progressDialog.show();
    }

    private void dismissProgressDialog(){
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void handleSignOutResult(Loader<Boolean> loader, Boolean result) {
        dismissProgressDialog();
        // Destroying the loader here stops a later initLoader with the same id from handing back
        // this finished result instead of signing out again.
        getLoaderManager().destroyLoader(2030);
        // true shows the success toast and false shows the error toast; both paths then pop back
        // to the Alexa fragment.
        if(result){
            showSignOutSuccess();
        }
        else{
            showSignOutError();
        }
        popToAlexaFragment();
    }

    private void showSignOutSuccess(){
        Toast.makeText(getActivity().getApplicationContext(), R.string.Alexa_Sign_Out_Successful, Toast.LENGTH_SHORT).show();
    }

    private void showSignOutError(){
        Toast.makeText(getActivity().getApplicationContext(), R.string.Alexa_Sign_Out_Error, Toast.LENGTH_SHORT).show();
    }
    //endregion
}
