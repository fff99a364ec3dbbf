/*
 * Shows a single text field for renaming a rear-channel entry that is passed in as a serialized
 * argument, and sends the new name to the PlayFi controller in the background. onCreate reads the
 * entry. onCreateView builds the field and the action bar. onActivityCreated wires the key and
 * touch listeners and opens the keyboard. Pressing Enter with text starts RenameTask, which shows
 * a non-cancelable spinner, runs the rename command off the main thread, then dismisses the
 * spinner and broadcasts a request to pop back to the SurroundSoundListFragment tag.
 */
package com.solrovia.playfi.rearchannel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RearInfo;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.polk.playfi.R;

public class RearChannelRenameFragment extends Fragment {
    private static String LOG_TAG = "RearChannelRenameFragment";

    /**
     * Bundle key recording whether the wait dialog was visible when state was saved.
     */
    private static final String PLEASE_WAIT_DIALOG_KEY = "please_wait_dialog";

    /**
     * Entry being renamed, read from the arguments in onCreate; its current name serves as both
     * the hint and the prefill text.
     */
    private RearInfo surroundSoundItem;
    private EditText editText;
    private LocalBroadcastManager broadcastManager;
    private ProgressDialog progressDialog;
    /**
     * Host activity, cached in onAttach and cleared only in onDestroy; it is used for toasts,
     * dialogs, the action bar and the input method service.
     */
    private Activity activity;

    /**
     * Stores the entry under the same key that onCreate reads back, so onCreate needs the fragment
     * to be created through this method.
     */
    public static RearChannelRenameFragment newInstance(RearInfo rearInfo) {
        RearChannelRenameFragment rearChannelSetupFragment = new RearChannelRenameFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.playfi.surround_sound.rename_serializable_arg", rearInfo);
        rearChannelSetupFragment.setArguments(args);
        return rearChannelSetupFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        AppLog.log(LOG_TAG, "onAttach [" + this + "]");
        super.onAttach(activity);
        this.activity = activity;

        broadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.log(LOG_TAG, "onCreate [" + this + "]");
        super.onCreate(savedInstanceState);

        surroundSoundItem = (RearInfo) getArguments().getSerializable("com.solrovia.playfi.surround_sound.rename_serializable_arg");

        // Retaining the instance keeps this object, including surroundSoundItem and the
        // progressDialog field, across configuration changes, so onCreate runs once.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.generic_fragment_edittext, container, false);

        editText = (EditText) rootView.findViewById(R.id.edittext);
        // The cast requires the host to be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.Surround_Sound);

            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            final int actionBarBackButtonIcon = R.drawable.generic_noskin_ic_arrow_back_small;
            // The back arrow is combined with the surround sound icon, and mutate gives the result
            // its own state so the tint below stays on this drawable.
            Drawable backButtonDrawable = ApplicationSingleton.getInstance().combineImages(getResources(), actionBarBackButtonIcon, R.drawable.modular_icon_surround_sound).mutate();
            backButtonDrawable = DrawableCompat.wrap(backButtonDrawable);
            DrawableCompat.setTint(backButtonDrawable, getResources().getColor(R.color.modular_menu_icon_color));
            actionBar.setHomeAsUpIndicator(backButtonDrawable);
        }

        // Reopens the wait dialog if onSaveInstanceState recorded it as showing before the view
        // was recreated.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(PLEASE_WAIT_DIALOG_KEY, false)) {
                showPleaseWaitDialog();
            }
        }

        return rootView;
    }

    /**
     * Save progress dialog state
     * @param outState State Bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // When no dialog exists nothing is written, so the restore in onCreateView reads its
        // default of false.
        if (progressDialog != null) {
            outState.putBoolean(PLEASE_WAIT_DIALOG_KEY, progressDialog.isShowing());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Set up the edit text
        editText.setHint(surroundSoundItem.getName());
        // Input filters supplied by the controller limit which characters and lengths can be
        // typed.
        editText.setFilters(PlayFiController.getInstance().getNameInputFilters());
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean handled = false;
                // Only key-down Enter is acted on; any other key event, including the matching
                // key-up, returns false.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    String enteredText = editText.getText().toString();
                    // An empty field shows a prompt instead of renaming, and Enter is consumed
                    // either way.
                    if (TextUtils.isEmpty(enteredText)) {
                        Toast.makeText(activity, R.string.Enter_Name, Toast.LENGTH_SHORT).show();
                    } else {
                        new RenameTask(surroundSoundItem, enteredText).execute();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching an empty field fills it with the current name so it can be edited;
                // returning false lets normal touch handling such as cursor placement continue.
                if (TextUtils.isEmpty(editText.getText())) {
                    editText.setText(surroundSoundItem.getName());
                }
                return false;
            }
        });

        //Give the edit text focus, and open the soft keyboard
        editText.clearFocus();
        // Focus is cleared, then requested again in a posted runnable, so the keyboard request
        // runs after the current layout pass instead of during setup.
        View view = getView();
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    editText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    /**
     * Hides the soft keyboard
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The keyboard is hidden through the edit text's window token; the null check covers a
        // view that was never created.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (editText != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Dismiss progress dialog
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // The dialog belongs to the activity being detached, so it is dismissed and released here.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The activity reference is dropped only on final destruction, because the retained
        // instance outlives individual views.
        activity = null;
    }

    /**
     * Creates and displays the please wait dialog.
     */
    private void showPleaseWaitDialog() {
        // Any existing dialog is dismissed first, so the field holds at most one spinner.
        dismissPleaseWaitDialog();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.Please_Wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        // Search key presses without repeat are consumed while the non-cancelable dialog is up.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });
        progressDialog.show();
    }

    /**
     * Dismisses the progress dialog if it is currently shown.
     */
    private void dismissPleaseWaitDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and manage the dialog, while
     * doInBackground sends the controller command.
     */
    private class RenameTask extends DefaultPriorityAsyncTask<Void, Void, Boolean> {

        private final String newName;
        private final RearInfo surroundSoundItem;

        RenameTask(final RearInfo setupItem, final String name) {
            super();
            newName = name;
            surroundSoundItem = setupItem;
        }
        @Override
        protected void onPreExecute() {
            showPleaseWaitDialog();
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            final Boolean wasRenamed;
            final PlayFiController controller = PlayFiController.getInstance();

            // The controller receives a numeric command, a string argument, the entry and the new
            // name, and its return value is cast to Boolean.
            wasRenamed = (Boolean) controller.executeCommand(4000011, "de23hn2207d99r74hkp169a3fyz035h633t65o94", surroundSoundItem, newName);

            return wasRenamed;
        }

        @Override
        protected void onPostExecute(final Boolean renameStatus) {
            // The returned status is not inspected; the dialog is dismissed and the pop broadcast
            // is sent whatever the rename returned.
            dismissPleaseWaitDialog();

            //Navigate back to the surround sound list when task is complete
            Intent i = new Intent();
            // Local broadcast naming the back-stack tag to return to, sent through the manager
            // obtained in onAttach.
            i.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
            i.putExtra("com.solrovia.playfi.spotify.pop_tag_arg", "SurroundSoundListFragment");
            broadcastManager.sendBroadcast(i);
        }

    }
}
