/*
 * Waits for the current DLNA media server to answer a first browse request, then broadcasts
 * whether the connection succeeded or was cancelled. onActivityCreated marks the server connected,
 * starts BrowseTask, and starts a PollingThread whose messages reach ConnectingHandler, which
 * calls checkConnectionProgress. BrowseTask fills the adapter with the content ids it gets back; a
 * poll that finds the adapter non-empty broadcasts success, and polls past the thirtieth broadcast
 * a cancel. The polling thread is stopped in onPause and onDestroy and recreated in onResume,
 * while retryCount keeps counting across pauses. The action button sends the same cancel event on
 * demand.
 */
package com.solrovia.playfi.dlna.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PollingThread;
import com.solrovia.playfi.sdk.dlna.BrowseContentId;
import com.solrovia.playfi.sdk.dlna.BrowseContentSuperSet;
import com.solrovia.playfi.sdk.dlna.BrowseResult;
import com.solrovia.playfi.sdk.dlna.DlnaEvent;
import com.solrovia.playfi.sdk.dlna.DlnaManager;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;

/**
 * Displays DLNA connection status information while attempting to search the selected server.
 */
public class ConnectingToServerFragment extends Fragment {

    /*
     logging
     */
    private final String logTag = "com.solrovia.playfi";
    private final String logMessagePrefix = "ConnectingToServerFragment - ";


    /*
     private data
     */

    private DlnaManager dlnaManager;

    /**
     * Null while paused: onPause and onDestroy stop and clear it, and onResume recreates it.
     */
    private PollingThread searchThread;

    private TextView titleView;
    private Button actionButton;

    /**
     * Count of polls so far. It is reset only in onActivityCreated, so polls before and after a
     * pause add up toward the 30-poll limit.
     */
    private int retryCount;

    /**
     * Holds a resource id, not a color: updateMessage reads it with getString and parses the text
     * with Color.parseColor, so the theme attribute must point at a string resource that holds a
     * color.
     */
    private int highlightColor;

    /**
     * Used only as a holder for the content ids found by BrowseTask; checkConnectionProgress
     * treats a non-zero count as connected.
     */
    private ArrayAdapter<BrowseContentId> adapter;

    private BrowseTask browseTask;

    private LocalBroadcastManager broadcastManager;

    /**
     * Created in onActivityCreated and reused by onResume when polling restarts.
     */
    private ConnectingHandler connectingHandler;


    /*
     fragment lifecycle
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug(logTag, logMessagePrefix + "onCreateView called");
        View rval = inflater.inflate(R.layout.dlna_activity_connecting_to_server, container, false);

        // update the action bar title
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(this.getString(R.string.Connecting_Title));
        }

        return rval;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.debug(logTag, logMessagePrefix + "onActivityCreated called");
        super.onActivityCreated(savedInstanceState);
        dlnaManager = DlnaManager.getInstance();
        // Sets the server state to connected up front, before the browse result is known.
        dlnaManager.setState(DlnaEvent.ServerState.MEDIA_SERVER_CONNECTED);

        // cache the highlight color
        resolveHighlightColor();

        // find my views
        findViews();

        /* start the polling thread and the search */
        retryCount = 0;
        // The browse is started before polling so that the adapter exists before the first
        // checkConnectionProgress call reads its count.
        startSearch();
        connectingHandler = new ConnectingHandler(this);
        searchThread = new PollingThread(connectingHandler, 500L, "DLNA ConnectingToServerThread");
        searchThread.start();
    }

    @Override
    public void onAttach(Activity activity) {
        AppLog.debug(logTag, logMessagePrefix + "onAttach called");
        super.onAttach(activity);
        broadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onResume() {
        AppLog.debug(logTag, logMessagePrefix + "onResume called");
        // onActivityCreated has already started a thread before the first onResume, so this branch
        // only restarts polling after a pause.
        if (searchThread == null) {
            // resume the polling thread
            searchThread = new PollingThread(connectingHandler, 500L, "DLNA SearchThread");
            searchThread.start();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        AppLog.debug(logTag, logMessagePrefix + "onPause called");
        if (searchThread != null) {
            // pauses the polling thread
            searchThread.stopPolling();
            searchThread = null;
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        AppLog.debug(logTag, logMessagePrefix + "onDestroy called");

        if (searchThread != null) {
            // stops the polling thread
            searchThread.stopPolling();
            searchThread = null;
        }

        super.onDestroy();
    }


    /*
     child view setup
     */

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // force a full re-bind of child views on orientation changes, make sure to get any new child
        // view resources for the current orientation
        bindViews(LayoutInflater.from(getActivity()), (ViewGroup) getView());
    }

    private void bindViews(LayoutInflater layoutInflater, ViewGroup rootView) {
        // explicitly remove all existing child views, then inflate new child views from our layout
        rootView.removeAllViewsInLayout();
        // Inflating with rootView as parent attaches the new children to it; titleView and
        // actionButton are then rebound so updateMessage puts the text and listener on the new
        // views.
        View view = layoutInflater.inflate(R.layout.dlna_activity_connecting_to_server, rootView);

        // bind views
        titleView = (TextView) view.findViewById(android.R.id.text1);
        actionButton = (Button) view.findViewById(android.R.id.button1);

        // update the text
        updateMessage();
    }

    private void resolveHighlightColor() {
        TypedValue highlightColorResolver = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.highlight_text_color, highlightColorResolver, true);
        highlightColor = highlightColorResolver.resourceId;
    }

    private void findViews() {
        // initially bind views
        titleView = (TextView) getActivity().findViewById(android.R.id.text1);
        actionButton = (Button) getActivity().findViewById(android.R.id.button1);

        // update the text
        updateMessage();
    }

    private void updateMessage() {
        // update dynamic text
        String deviceName = "";
        // Without a current server the highlighted name is left empty.
        if (dlnaManager.getCurrentServer() != null) {
            deviceName = ApplicationSingleton.getInstance().stripQuotes(dlnaManager.getCurrentServer().getDeviceName());
        }

        final CharSequence msg = TextUtils.concat(this.getString(R.string.Connect_Media_Server) + " ",
                ApplicationSingleton.createColoredText(Color.parseColor(this.getString(highlightColor)),
                        deviceName));
        titleView.setText(msg);

        // setup click listeners
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    /* broadcast a cancelled event */
                Intent intent = new Intent();
                // Cancel and success share this action; receivers tell them apart by the
                // DlnaEventCode ordinal in put_extra_data.
                intent.setAction("com.solrovia.playfi.dlna.connection_to_server_success");
                intent.putExtra("put_extra_data", DlnaMainActivity.DlnaEventCode.CONNECTIONCANCELLED.ordinal());
                broadcastManager.sendBroadcast(intent);
            }
        });
    }


    /*
     connection progress
     */

    private void startSearch() {
        // A fresh adapter for each search, so its count reflects only this browse.
        this.adapter = new ArrayAdapter<BrowseContentId>(getActivity(), R.layout.generic_list_item_simple);

        // start a search to see if we can even talk to the server
        AppLog.info(logTag, logMessagePrefix + "DLNA calling AsyncContentBrowseDataTask = ");


        browseTask = new BrowseTask();
        browseTask.execute((Object[]) new Void[0]);

    }

    /**
     * Determines if we have connected to the server yet.
     */
    private void checkConnectionProgress() {

        retryCount++;

        // Each poll up to and including the thirtieth broadcasts success if the adapter holds
        // items, and repeats that broadcast on every such poll while polling runs. From the
        // thirty-first poll on, each poll shows the not-responding toast and broadcasts a cancel.
        if (retryCount <= 30) {
            // give the server a reasonable time to respond before announcing an error

            if (adapter.getCount() > 0) {
                // win!
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.dlna.connection_to_server_success");
                intent.putExtra("put_extra_data", DlnaMainActivity.DlnaEventCode.CONNECTEDTOSERVER.ordinal());
                broadcastManager.sendBroadcast(intent);
            }
        } else if (retryCount > 30) {
            // lose!
            Toast.makeText(getActivity().getApplicationContext(), R.string.Server_Not_Responding, Toast.LENGTH_SHORT).show();


            /* broadcast a cancelled event */
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.dlna.connection_to_server_success");
            intent.putExtra("put_extra_data", DlnaMainActivity.DlnaEventCode.CONNECTIONCANCELLED.ordinal());
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Static with a weak reference so queued messages do not keep the fragment reachable; a
     * message that arrives after it is gone is dropped. Any message counts as one poll and its
     * contents are ignored.
     */
    private static class ConnectingHandler extends Handler {
        private final WeakReference<ConnectingToServerFragment> activityRef;

        private ConnectingHandler(ConnectingToServerFragment activity) {
            activityRef = new WeakReference<ConnectingToServerFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ConnectingToServerFragment activity = activityRef.get();
            if (activity != null) {
                activity.checkConnectionProgress();
            }
        }
    }


    /*
     browse data handling
     */

    private class BrowseTask extends DefaultPriorityAsyncTask {

        // the response from browse server
        private BrowseContentSuperSet browseResponse;


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return browseServer((Void[]) params);
        }

        protected BrowseResult browseServer(Void... params) {
            try {
                // The response is kept in browseResponse for handleBrowseResult; a non-null
                // response error is returned as the task result instead of SUCCESS.
                browseResponse = DlnaManager.getInstance().browse("0", 0, 20);
                if (browseResponse != null && browseResponse.getResponseError() != null) {
                    return browseResponse.getResponseError();
                }
            } catch (Exception e) {
                // An exception is logged and reported as a failed browse request, so
                // handleBrowseResult shows an error when nothing has been found.
                AppLog.info(logTag, logMessagePrefix + "Exception = " + e);
                return BrowseResult.BROWSE_REQUEST_FAILED;
            }
            // Also reached when browse returns null, which handleBrowseResult handles by finishing
            // the activity.
            return BrowseResult.SUCCESS;
        }


        @Override
        protected void onPostExecute(Object o) {
            handleBrowseResult((BrowseResult) o);
        }

        protected void handleBrowseResult(BrowseResult result) {
            if (result == BrowseResult.SUCCESS) {
                AppLog.info(logTag, logMessagePrefix + "DLNA CallBackRespTypeEnum SUCCESS = " + result);
                // SUCCESS with a response adds each content id to the adapter, which the next poll
                // checks; SUCCESS with no response object finishes the activity.
                if (browseResponse != null) {
                    BrowseContentId[] srcIds = browseResponse.getBrowseResponse().getContentIds();
                    for (BrowseContentId contentId : srcIds) {
                        AppLog.info(logTag, logMessagePrefix + "DLNA ContentIds = " + contentId.getTitleName());
                        adapter.add(contentId);
                    }
                } else {
                    getActivity().finish();
                }
            } else if (result == BrowseResult.NO_AUDIO_FOUND || result == BrowseResult.NO_AUDIO_FOUND_FOR_THIS_CALL
                    || result == BrowseResult.BROWSE_REQUEST_FAILED) {
                // If ids were already found the failure is only logged; if none were found, the
                // user is told no audio was found and the activity closes.
                if (adapter.getCount() > 0) {
                    AppLog.info(logTag, logMessagePrefix + "DLNA CallBackRespTypeEnum = " + result);
                } else {
                    AppLog.info(logTag, logMessagePrefix + "DLNA NO AUDIO FOUND, so get back ");
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.No_Audio_Content_Found),
                            Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            } else {
                // Any other result is only logged, leaving the 30-poll limit to end the wait.
                AppLog.info(logTag, logMessagePrefix + "DLNA CallBackRespTypeEnum = " + result);
            }
        }
    }

}
