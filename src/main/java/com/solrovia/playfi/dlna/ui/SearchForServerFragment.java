/*
 * Shows a searching screen with the current SSID and a progress bar, and polls the shared
 * DlnaManager for media servers, reporting each outcome by local broadcast. onResume starts a
 * PollingThread whose messages go to SearchHandler, which calls onSearchTick; onPause and
 * onDestroy stop it. Each tick counts an attempt, advances the progress bar and passes any found
 * servers to handleFoundServers. That method picks the broadcast event from the attempt count, the
 * number of servers and the server UDN saved in default SharedPreferences. Once 40 attempts have
 * passed with no servers, it reports that none were found.
 */
package com.solrovia.playfi.dlna.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PollingThread;
import com.solrovia.playfi.sdk.dlna.DlnaManager;
import com.solrovia.playfi.sdk.dlna.MediaServer;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Fragment for the DLNA category of the app. Handles the server searching and management.
 */
public class SearchForServerFragment extends Fragment {

    //--------------------------------------------------------------------------------------------------
    // Private Member Variables
    //--------------------------------------------------------------------------------------------------
    private final String packageName = "com.solrovia.playfi";
    private final String logTag = "SearchForServerFragment - ";
    /**
     * Preference key shared with ServerSelectionFragment, which writes the same key when the user
     * picks a server.
     */
    private final String prefKey = "lastKnownMediaServer";
    private DlnaManager mediaServerManager;
    private TextView statusText;
    private ProgressBar progressBar;
    private PollingThread searchThread;
    private SearchHandler handler;
    /**
     * Reset to 0 in onActivityCreated; the thresholds 20 and 40 in onSearchTick and
     * handleFoundServers decide when results are reported.
     */
    private int searchAttempts;
    /**
     * Grows by 3 on every tick and is not reset by onActivityCreated.
     */
    private int progressValue;
    /**
     * UDN of the last chosen server, read in onActivityCreated and updated when a single server is
     * chosen automatically.
     */
    private String lastKnownServerUdn;
    private WifiManager wifiManager;
    /**
     * Captured once in onActivityCreated; showSearchMessage reads this snapshot, so after a
     * configuration change the SSID shown is the one captured then.
     */
    private WifiInfo wifiInfo;
    private int highlightColorResId;
    private LocalBroadcastManager broadcastManager;


    //--------------------------------------------------------------------------------------------------
    // Public Methods
    //--------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.log(packageName, logTag + "onCreateView called");

        final View view = inflater.inflate(R.layout.dlna_fragment_search_for_server, container, false);

        if(getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.Searching);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.log(packageName, logTag + "onActivityCreated called");

        super.onActivityCreated(savedInstanceState);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Defaults to an empty string when nothing has been saved under prefKey yet.
        lastKnownServerUdn = prefs.getString(prefKey, "");
        mediaServerManager = DlnaManager.getInstance();
        wifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();
        // Must precede showSearchMessage below, which reads highlightColorResId.
        loadHighlightColor();

        // Looked up through the activity because the fragment's view is in the activity's
        // hierarchy by onActivityCreated.
        statusText = (TextView)getActivity().findViewById(android.R.id.text1);
        progressBar = (ProgressBar)getActivity().findViewById(android.R.id.progress);
        showSearchMessage(statusText);
        searchAttempts = 0;

        // Created here on the main thread, so the handler binds to the main Looper and
        // onSearchTick runs on the thread allowed to touch views; onResume, which follows, hands
        // it to the polling thread.
        handler = new SearchHandler(this);
    }

    @Override
    public void onAttach(Activity activity) {
        AppLog.log(packageName, logTag + "onAttach called");
        super.onAttach(activity);
        broadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onResume() {
        AppLog.log(packageName, logTag + "onResume called");
        // The null check keeps a second thread from starting; onPause clears the field, so the
        // next resume starts a fresh thread.
        if (searchThread == null) {
            // PollingThread receives the handler and the value 500; the server list screen uses
            // 5000 for the same kind of thread.
            searchThread = new PollingThread(handler, 500, "DLNA SearchThread");
            searchThread.start();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        AppLog.log(packageName, logTag + "onPause called");
        if (searchThread != null) {
            searchThread.stopPolling();
            searchThread = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        AppLog.log(packageName, logTag + "onDestroy called");
        // Mirrors onPause; if onPause already stopped the thread, the field is null and nothing
        // happens.
        if (searchThread != null) {
            searchThread.stopPolling();
            searchThread = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the layout in place, then finds the status text and progress bar again, since
        // the old views are gone.
        setupView(LayoutInflater.from(getActivity()), (ViewGroup)getView());
    }


    //--------------------------------------------------------------------------------------------------
    // Private Methods
    //--------------------------------------------------------------------------------------------------
    /**
     * Creates the views for {@link SearchForServerFragment} by using the specified {@code inflater} to
     * inflate this view into the specified {@link ViewGroup}
     * @param inflater used to inflate the layout
     * @param parentView container for the inflated layout
     */
    private void setupView(LayoutInflater inflater, ViewGroup parentView) {
        parentView.removeAllViewsInLayout();

        final View view = inflater.inflate(R.layout.dlna_fragment_search_for_server, parentView);
        statusText = (TextView)view.findViewById(android.R.id.text1);
        progressBar = (ProgressBar)view.findViewById(android.R.id.progress);
        showSearchMessage(statusText);
    }

    /**
     * Gets color from theme file
     */
    private void loadHighlightColor() {
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.highlight_text_color, typedValue, true);
        highlightColorResId = typedValue.resourceId;
    }

    /**
     * Needs wifiInfo and highlightColorResId set first, as onActivityCreated does, and builds the
     * Search_Media_Server text, a space, then the colored SSID.
     */
    private void showSearchMessage(TextView view) {
        String ssid = ApplicationSingleton.getInstance().stripQuotes(wifiInfo.getSSID());

        int highlightColor = Color.parseColor(getString(highlightColorResId));

        CharSequence ssidCs = ApplicationSingleton.createColoredText(highlightColor, new CharSequence[]{ssid});

        CharSequence message = TextUtils.concat(getString(R.string.Search_Media_Server) + " ", ssidCs);
        view.setText(message);
    }

    /**
     * Code to execute on every search tick
     */
    private void onSearchTick() {
        // Counted first, so the first tick sees 1 and the 40th tick is the first to reach the
        // else-if branch.
        searchAttempts++;
        ArrayList<MediaServer> servers = mediaServerManager.getMediaServers(true);

        // Before attempt 40 any non-empty list goes to handleFoundServers, which waits until
        // attempt 20 to choose a lone server but reports two or more servers on the first tick
        // that sees them.
        if (searchAttempts < 40 && servers != null && servers.size() > 0) {
            handleFoundServers();
        } else if (searchAttempts >= 40) {
            ArrayList<MediaServer> tmpServers;
            tmpServers = mediaServerManager.getMediaServers(true);
            if (tmpServers == null || tmpServers.size() <= 0) {
                Intent intent= new Intent();
                intent.setAction("com.solrovia.playfi.dlna.search_for_server_success");
                intent.putExtra("put_extra_data",DlnaMainActivity.DlnaEventCode.NOSERVERSFOUND.ordinal());
                broadcastManager.sendBroadcast(intent);
            } else {
                handleFoundServers();
            }

        }
        // Runs on every tick whatever branch was taken; for example after 20 ticks progressValue
        // is 60, and after 40 ticks it is 120.
        advanceProgress();
    }

    private void advanceProgress() {
        progressValue += 3;
        progressBar.setProgress(progressValue);
    }

    /**
     * Handles any found Media Servers.
     */
    private void handleFoundServers() {
        boolean saveLastKnown = false;
        // The list is fetched again here, so the branches below go by this list and not by the one
        // onSearchTick checked.
        ArrayList<MediaServer> servers = DlnaManager.getInstance().getMediaServers(false);

        if (servers == null) {
            // No server list; report that no servers were found.
            Intent intent= new Intent();
            intent.setAction("com.solrovia.playfi.dlna.search_for_server_success");
            intent.putExtra("put_extra_data",DlnaMainActivity.DlnaEventCode.NOSERVERSFOUND.ordinal());
            broadcastManager.sendBroadcast(intent);
        }
        else if (searchAttempts >= 20 && servers.size() == 1) {
            MediaServer server = servers.get(0);

            // A single server found at or after the 20th tick is selected automatically and saved as the
            // last known server.
            mediaServerManager.setMediaServer(server);
            // Whether this server is the one saved as the last known server
            saveLastKnown = lastKnownServerUdn.equals(server.getDeviceUdn());

            // saveLastKnown was computed before the preference and field are overwritten, so it
            // reflects the previously saved UDN; apply writes the new one in the background.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(prefKey, server.getDeviceUdn());
            editor.apply();
            lastKnownServerUdn = server.getDeviceUdn();

            // Report whether the found server is the saved one
            if (saveLastKnown) {
                Intent intent= new Intent();
                intent.setAction("com.solrovia.playfi.dlna.search_for_server_success");
                intent.putExtra("put_extra_data",DlnaMainActivity.DlnaEventCode.FOUNDSAVEDSERVER.ordinal());
                broadcastManager.sendBroadcast(intent);
            } else {
                Intent intent= new Intent();
                intent.setAction("com.solrovia.playfi.dlna.search_for_server_success");
                intent.putExtra("put_extra_data", DlnaMainActivity.DlnaEventCode.FOUNDSINGLESERVER.ordinal());
                broadcastManager.sendBroadcast(intent);
            }

        }
        else if (servers.size() > 1) {
            // With more than one server found, check whether one of them matches the saved last
            // known server. If so, that server is selected.
            for (int i = 0; i < servers.size(); i++) {
                MediaServer server = servers.get(i);

                // This check ignores case, and the first match in list order wins, after which
                // return skips the FOUNDSERVERS broadcast; unlike the single-server branch,
                // nothing is written to preferences here.
                if (server.getDeviceUdn().equalsIgnoreCase(lastKnownServerUdn)) {
                    mediaServerManager.setMediaServer(server);
                    // Match found; report the saved server
                    Intent intent= new Intent();
                    intent.setAction("com.solrovia.playfi.dlna.search_for_server_success");
                    intent.putExtra("put_extra_data",DlnaMainActivity.DlnaEventCode.FOUNDSAVEDSERVER.ordinal());
                    broadcastManager.sendBroadcast(intent);
                    return;
                }
            }

            // No match found; report that several servers were found.
            Intent intent= new Intent();
            intent.setAction("com.solrovia.playfi.dlna.search_for_server_success");
            intent.putExtra("put_extra_data",DlnaMainActivity.DlnaEventCode.FOUNDSERVERS.ordinal());
            broadcastManager.sendBroadcast(intent);

        }
    }


    //--------------------------------------------------------------------------------------------------
    // Private Inner Classes
    //--------------------------------------------------------------------------------------------------
    /**
     * Handler class used to poll for found Media Servers. Prevents leaking of the associated
     * {@link SearchForServerFragment} through use of a {@link WeakReference}.
     */
    private static class SearchHandler extends Handler {
        /**
         * Weak so a queued message does not keep a finished fragment alive; once the fragment is
         * collected, messages are dropped.
         */
        private final WeakReference<SearchForServerFragment> fragmentRef;

        private SearchHandler(SearchForServerFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final SearchForServerFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onSearchTick();
            }
        }
    }
}
