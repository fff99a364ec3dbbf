/*
 * Lists the media servers known to the shared DlnaManager by device name, refreshing the list on
 * each message a PollingThread sends to ServerSelectionHandler. servers and serverNames are kept
 * in the same order, so a tapped row's position picks the matching MediaServer. That server is set
 * on DlnaManager, saved under the preference key SearchForServerFragment reads, and reported by
 * local broadcast. An empty server list is reported as no servers found. The polling thread starts
 * in onActivityCreated, stops in onPause and onDestroy, and restarts in onResume once it has been
 * stopped.
 */
package com.solrovia.playfi.dlna.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.PollingThread;
import com.solrovia.playfi.sdk.dlna.DlnaManager;
import com.solrovia.playfi.sdk.dlna.MediaServer;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment for the DLNA category of the app. Lists the found Media Servers and lets the user
 * select one.
 */
public class ServerSelectionFragment extends ListFragment {

    //--------------------------------------------------------------------------------------------------
    // Private Member Variables
    //--------------------------------------------------------------------------------------------------
    private final String packageName = "com.solrovia.playfi";
    private final String logTag = "ServerSelectionFragment - ";
    private final String prefKey = "lastKnownMediaServer";
    private List<MediaServer> servers;
    /**
     * Index-aligned with servers; each map holds one entry under the key text1, the column the
     * adapter binds to android.R.id.text1.
     */
    private List<HashMap<String, String>> serverNames;
    private DlnaManager mediaServerManager;
    private SimpleAdapter adapter;
    private PollingThread searchThread;
    private ServerSelectionHandler handler;
    private LocalBroadcastManager broadcastManager;


    //--------------------------------------------------------------------------------------------------
    // Public Methods
    //--------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.log(packageName, logTag + "onCreateView called");

        final View view = inflater.inflate(R.layout.generic_fragment_list, container, false);

        if(getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.Media_Servers);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.log(packageName, logTag + "onActivityCreated called");

        super.onActivityCreated(savedInstanceState);

        mediaServerManager = DlnaManager.getInstance();

        // Called before the adapter is built so the adapter gets non-null lists; its empty-list
        // case also needs broadcastManager, which onAttach set earlier.
        loadServers();
        adapter = new SimpleAdapter(getActivity(), serverNames, R.layout.generic_list_item_simple, new String[]{"text1"}, new int[]{android.R.id.text1});
        setListAdapter(adapter);

        // Created on the main thread, so refreshList runs there and may update the adapter.
        handler = new ServerSelectionHandler(this);
        // Started here, so the onResume that follows finds searchThread set and does not start a
        // second one.
        searchThread = new PollingThread(handler, 5000, "DLNA ServerSelectionThread");
        searchThread.start();
    }

    @Override
    public void onAttach(Activity activity) {
        AppLog.log(packageName, logTag + "onAttach called");
        super.onAttach(activity);
        broadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        // True only after onPause has stopped and cleared the thread.
        if (searchThread == null) {
            searchThread = new PollingThread(handler, 5000, "DLNA ServerSelectionThread");
            searchThread.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (searchThread != null) {
            searchThread.stopPolling();
            searchThread = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (searchThread != null) {
            searchThread.stopPolling();
            searchThread = null;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes servers directly, which holds because loadServers fills servers and
        // serverNames in the same order.
        MediaServer server = servers.get(position);
        mediaServerManager.setMediaServer(server);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Same key SearchForServerFragment reads at startup, so this choice becomes the last known
        // server for the next search.
        editor.putString(prefKey, server.getDeviceUdn());
        editor.apply();

        Intent intent= new Intent();
        intent.setAction("com.solrovia.playfi.dlna.server_selection_success");
        intent.putExtra("put_extra_data",DlnaMainActivity.DlnaEventCode.SERVERSELECTED.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private void loadServers() {
        // The lists are created once and then cleared and refilled, never replaced, because the
        // SimpleAdapter keeps the serverNames instance it was given.
        if (servers == null) {
            servers = new ArrayList<>();
        }
        if (serverNames == null) {
            serverNames = new ArrayList<>();
        }
        servers.clear();
        serverNames.clear();

        ArrayList<MediaServer> tmpServers = DlnaManager.getInstance().getMediaServers(true);
        // A null result leaves both lists empty and sends nothing; an empty list sends
        // NOSERVERSFOUND, and does so again on every refresh that finds no servers.
        if (tmpServers != null) {
            if (tmpServers.size() == 0) {
                Intent intent= new Intent();
                intent.setAction("com.solrovia.playfi.dlna.server_selection_success");
                intent.putExtra("put_extra_data",DlnaMainActivity.DlnaEventCode.NOSERVERSFOUND.ordinal());
                broadcastManager.sendBroadcast(intent);
            } else {
                for (int i = 0; i < tmpServers.size(); i++) {
                    servers.add(tmpServers.get(i));
                    HashMap<String, String> temp = new HashMap<String, String>();
                    temp.put("text1", servers.get(i).getDeviceName());
                    serverNames.add(temp);
                }
            }
        }
    }

    private void refreshList() {
        loadServers();
        // The list view shows the refilled serverNames only after this notification.
        adapter.notifyDataSetChanged();
    }


    //--------------------------------------------------------------------------------------------------
    // Private Inner Classes
    //--------------------------------------------------------------------------------------------------
    /**
     * Handler class used to poll for found Media Servers. Prevents leaking of the associated
     * {@link ServerSelectionFragment} through use of a {@link WeakReference}.
     */
    private static class ServerSelectionHandler extends Handler {
        /**
         * Weak so a pending refresh does not keep a finished fragment alive; once it is collected,
         * messages are ignored.
         */
        private final WeakReference<ServerSelectionFragment> fragmentRef;

        private ServerSelectionHandler(ServerSelectionFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final ServerSelectionFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.refreshList();
            }
        }
    }
}
