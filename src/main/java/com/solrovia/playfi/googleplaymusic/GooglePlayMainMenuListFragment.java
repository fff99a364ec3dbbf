/*
 * Shows a three-entry Google Play Music main menu whose rows each open a separate activity for a
 * result. refresh() runs a background task that calls the manager's isReady() while a spinner
 * dialog is shown. The spinner is closed by posting a message to a handler, which then calls
 * dismissProgress. progressDialog is the shared state: showProgress creates it lazily, and
 * dismissProgress nulls it, so each later refresh builds a new dialog. When the task finishes, a
 * connection timeout opens a network error dialog; otherwise, if the manager reports no next
 * track, the host activity finishes with result 673.
 */
package com.solrovia.playfi.googleplaymusic;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.googleplaymusic.adapter.MenuListAdapter;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayErrorType;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicException;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicManager;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Fragment that contains a list of options for the Google Play Music main menu.
 *
 */
public class GooglePlayMainMenuListFragment extends ListFragment {

    /**
     * Handler to stop the progress dialog. Lets other threads close the dialog.
     */
    static class DialogDismissHandler extends Handler {
        /**
         * Held weakly so that a queued message does not keep a destroyed fragment alive.
         */
        private final WeakReference<GooglePlayMainMenuListFragment> fragmentRef;

        DialogDismissHandler(GooglePlayMainMenuListFragment fragment) {
            super();
            fragmentRef = new WeakReference<GooglePlayMainMenuListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            // If the fragment has already been collected, the message is dropped and nothing is
            // dismissed.
            GooglePlayMainMenuListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.dismissProgress(inputMessage);
            }
        }
    }

    /**
     * Strings
     */
    private final String packageName = "com.solrovia.playfi";
    private final String logPrefix = "GooglePlayMainMenuListFragment - ";

    /**
     * SDK variables
     */
    private PlayFiController controller;
    private PlayerManager player;
    private GooglePlayMusicManager googlePlayManager;

    /**
     * Android variables
     */
    private MenuListAdapter adapter;
    private ArrayList<String> menuItems;
    private RefreshTask refreshTask;
    private ProgressDialog progressDialog;
    /**
     * Built while the fragment is constructed, so the no-argument Handler binds to the looper of
     * the constructing thread, and dismissals run on that thread.
     */
    private DialogDismissHandler handler = new DialogDismissHandler(this);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Log call and prerequisites
        AppLog.log(packageName, logPrefix + "onCreateView()");
        // The same singletons are fetched again in onActivityCreated; the null checks make
        // whichever call comes second do nothing.
        if (controller == null) {
            controller = PlayFiController.getInstance();
        }
        if (player == null) {
            player = PlayerManager.getInstance();
        }
        if (googlePlayManager == null) {
            googlePlayManager = GooglePlayMusicManager.getInstance();
        }

        return inflater.inflate(R.layout.generic_fragment_list, container, false);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        //Log call and get prerequisites
        AppLog.log(packageName, logPrefix + "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        //Set fast scroll
        getListView().setFastScrollEnabled(true);

        //Get prerequisites if needed
        if (controller == null) {
            controller = PlayFiController.getInstance();
        }
        if (player == null) {
            player = PlayerManager.getInstance();
        }
        if (googlePlayManager == null) {
            googlePlayManager = GooglePlayMusicManager.getInstance();
        }

        //Set up menu items
        loadMenuItems();

    }


    /**
     * Method to set up menu items and display in the ListView.
     */
    private void loadMenuItems() {

        // A new list replaces any earlier one, and its order fixes the row positions that
        // onListItemClick switches on.
        menuItems = new ArrayList<String>();

        menuItems.add(getResources().getString(R.string.My_Library));
        menuItems.add(getResources().getString(R.string.Playlists));
        menuItems.add(getResources().getString(R.string.Settings));

        //Set up the adapter for this ListView
        setupAdapter();

    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Positions follow the order in loadMenuItems: 0 opens the library, 1 the playlists and 2
        // the settings, all with request code 0. Any other position does nothing.
        switch (position) {

            case 0:
                //My library
                startActivityForResult(new Intent(v.getContext(), GooglePlayMyLibraryFragmentActivity.class), 0);
                break;
            case 1:
                //Playlists
                startActivityForResult(new Intent(v.getContext(), GooglePlayPlaylistListFragmentActivity.class), 0);
                break;

            case 2:
                startActivityForResult(new Intent(getActivity(), GooglePlayMusicSettingsFragmentActivity.class), 0);
                break;

        }

    }


    private void setupAdapter() {

        //Set up the array adapter to fill in the ListView
        adapter = new MenuListAdapter(getActivity(), R.layout.generic_list_item_simple, menuItems);
        setListAdapter(adapter);

    }


    /**
     * Each call starts a new task, and the field keeps only the latest, so onDestroy can cancel
     * only that one.
     */
    public void refresh() {

        refreshTask = new RefreshTask();
        refreshTask.execute();

    }


    /**
     * == AsyncTasks ==
     */

    private class RefreshTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Stays null unless isReady throws. It is written on the background thread and read in
         * handleResult, after AsyncTask hands over to the main thread.
         */
        GooglePlayErrorType errorType;

        @Override
        protected void onPreExecute() {

            //Show progress
            showProgress();
            super.onPreExecute();

        }


        @Override
        protected Boolean doInBackground(Void... params) {

            //Refresh Google play music library
            Boolean success = false;
            try {
                // If the call throws, success stays false and the error type is recorded instead.
                success = googlePlayManager.isReady();
            } catch (GooglePlayMusicException e) {
                e.printStackTrace();
                errorType = e.getErrorEnum();
            }

            return success;

        }


        @Override
        protected void onPostExecute(Boolean success) {

            //Continue once we are ready
            handleResult(success);

        }


        /**
         * The outcome depends on errorType and hasNextTrack, not on success. For example, with no
         * exception and hasNextTrack() false, the activity finishes with 673. With a timeout it
         * shows the error dialog. With any other error and a next track, only the spinner is
         * dismissed.
         */
        protected void handleResult(Boolean success) {

            //Dismiss progress through the handler
            requestDismissProgress();
            super.onPostExecute(success);

            if (errorType == GooglePlayErrorType.CONNECTION_TIMEOUT) {
                showNetworkError();
            } else if (!googlePlayManager.hasNextTrack()) {
                //Close the activity with the finish result code
                getActivity().setResult(673);
                getActivity().finish();
            }

        }


        /**
         * Called instead of onPostExecute after cancel, so the spinner dismissal has to be
         * requested here as well.
         */
        @Override
        protected void onCancelled() {

            //Dismiss progress if we cancel task
            requestDismissProgress();
            super.onCancelled();

        }

    }


    /**
     * == Network progress ==
     */

    private void showProgress() {

        // Created only on first use or after dismissProgress has set it to null.
        if (progressDialog == null) {
            createProgressDialog();
        }
        progressDialog.show();

    }


    private void createProgressDialog() {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.Please_Wait));
        // Together with the key listener below, this means the only way to close the spinner is
        // dismissProgress, not the back key or a touch outside it.
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //Consume physical back and search buttons while progress is showing
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        || (keyCode == KeyEvent.KEYCODE_SEARCH)) {
                    return true;
                }
                return false;
            }
        });

    }


    /**
     * Dismissal is deferred by posting to the handler rather than done inline.
     */
    private void requestDismissProgress() {

        handler.sendEmptyMessage(0);

    }


    /**
     * The message argument is never read, which is why onDestroy can pass null. The field is
     * cleared only when a dialog was actually showing.
     */
    private void dismissProgress(Message inputMessage) {

        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.hide();
                progressDialog.cancel();
                progressDialog.dismiss();
            } catch (IllegalArgumentException exception) {
                /* The dialog may no longer be attached to a window */
            }
            // Cleared so that the next showProgress creates a new dialog.
            progressDialog = null;
        }

    }


    /**
     * == Error Handling ==
     */

    public void showNetworkError() {

        //Create confirm dialog
        ConfirmDialog dialog = new ConfirmDialog();
        // The positive button sends the user back through the host activity, so the cast requires
        // the host to be a GooglePlayMainMenuActivityFragment, or it throws ClassCastException.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ((GooglePlayMainMenuActivityFragment) getActivity()).returnToMainMenu();
                        break;
                    default:
                        break;
                }
            }
        };

        // Shows the dialog with the network-failure title, the try-again message and an OK label,
        // with clickListener handling the buttons.
        dialog.show(getActivity(),
                getString(R.string.Network_Connection_Failure),
                getString(R.string.Please_Try_Again_Later),
                getString(R.string.OK), null, clickListener, false);

    }


    /**
     * == Lifecycle Methods ==
     */

    @Override
    public void onResume() {

        super.onResume();

        // Runs on every resume: the connection is checked first and then disabled through the same
        // singleton.
        ConnectionStateManager.getInstance().checkConnection();
        ConnectionStateManager.getInstance().setConnectionEnabled(false);
        if (adapter != null) {
            // Redraws the rows, for example after returning from one of the activities opened by a
            // menu row.
            adapter.notifyDataSetChanged();
        }

    }


    @Override
    public void onPause() {

        AppLog.log(packageName, logPrefix + "onPause()");
        super.onPause();

    }


    @Override
    public void onStop() {

        AppLog.log(packageName, logPrefix + "onStop()");
        super.onStop();

    }


    @Override
    public void onDestroy() {

        AppLog.log(packageName, logPrefix + "onDestroy()");

        //Cancel tasks
        if (refreshTask != null) {
            // Interrupts the background call if running; the dialog is dismissed here directly so
            // its window does not outlive the activity.
            refreshTask.cancel(true);
        }
        // Runs even when no task exists and no dialog is open, because dismissProgress checks for
        // both null and showing.
        dismissProgress(null);

        super.onDestroy();

    }

}
