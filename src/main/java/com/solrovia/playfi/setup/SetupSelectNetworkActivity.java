package com.solrovia.playfi.setup;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithOptions;
import com.solrovia.playfi.sdk.setup.AccessPoint;
import com.solrovia.playfi.sdk.setup.Band;
import com.solrovia.playfi.sdk.setup.DeviceManager;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the access points reported by DeviceManager, filtered by band, with an "Other Network"
 * footer row. A background thread asks for a refresh every 10 seconds through a Handler, so the
 * list is only rebuilt on the UI thread.
 */
public class SetupSelectNetworkActivity extends PlayFiAppCompatActivityWithOptions {

    /////////////////////////////////////////////////////////////
    //                      ADAPTERS
    /////////////////////////////////////////////////////////////

    private static class WifiSelectionAdapter extends ArrayAdapter<AccessPoint> {

        /**
         * networkList is the same list given to super, and the activity refills that list in
         * place. Keeping this one instance is what lets notifyDataSetChanged show new scans.
         */
        private final int itemLayoutResId;
        private final LayoutInflater inflater;
        private final List<AccessPoint> networkList;

        public WifiSelectionAdapter(Context context, int itemResID, List<AccessPoint> items) {
            super(context, itemResID, items);
            AppLog.debug("com.solrovia.playfi", "SetupSelectNetworkActivity - constructor for WifiSelectionAdapter called...");

            networkList = items;
            itemLayoutResId = itemResID;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check if we already inflated a view at this position.
            // If so, we can re-use it. This should be more efficient than inflating
            // views.
            ViewHolder holder;

            if (convertView == null) {
                // We haven't yet instantiated a view at this position.
                // Do so now and set up the holder class.
                convertView = inflater.inflate(this.itemLayoutResId, null);
                holder = new ViewHolder();

                holder.ssidText = (TextView) convertView.findViewById(R.id.text1);
                holder.securityText = (TextView)convertView.findViewById(R.id.text2);
                holder.signalIcon = (ImageView) convertView.findViewById(R.id.icon);

                // The else branch reads this tag back, so every view this adapter returns must
                // have been inflated here.
                convertView.setTag(holder);
            }
            else {
                // We've already instantiated a view at this position,
                // so re-use it to be more efficient. Just update the holder
                // class.
                holder = (ViewHolder) convertView.getTag();
            }

            // The footer is added through ListView, which never asks this adapter for it, so
            // position is always a valid index into networkList.
            final AccessPoint mResult = this.networkList.get(position);

            // Set the signal strength icon.
            if(mResult.getSignalLevel() >= -45) {
                // Buckets are 10 apart and every level lands in exactly one branch, so a recycled
                // row never keeps the previous icon. For example, -50 gives icon 4, -75 gives icon
                // 2 and -76 gives icon 1.
                holder.signalIcon.setImageResource(R.drawable.network_connectivity_icon_5);
            }
            else if(mResult.getSignalLevel() < -45 && mResult.getSignalLevel() >= -55) {
                holder.signalIcon.setImageResource(R.drawable.network_connectivity_icon_4);
            }
            else if(mResult.getSignalLevel() < -55 && mResult.getSignalLevel() >= -65){
                holder.signalIcon.setImageResource(R.drawable.network_connectivity_icon_3);
            }
            else if(mResult.getSignalLevel() < -65 && mResult.getSignalLevel() >= -75){
                holder.signalIcon.setImageResource(R.drawable.network_connectivity_icon_2);
            }
            else if(mResult.getSignalLevel() < -75) {
                holder.signalIcon.setImageResource(R.drawable.network_connectivity_icon_1);
            }

            // Set the SSID.
            holder.ssidText.setText(mResult.getSsid());

            // Set the security text.
            if(mResult.getSecurity().contains("WPA2")) {
                // WPA2 is tested before WPA because "WPA2" also contains "WPA"; swapping the two
                // tests would label WPA2 networks "WPA". Anything matching none of the three shows
                // "NONE".
                holder.securityText.setText("WPA-2");
            }
            else if(mResult.getSecurity().contains("WPA")) {
                holder.securityText.setText("WPA");
            }
            else if(mResult.getSecurity().contains("WEP")) {
                holder.securityText.setText("WEP");
            }
            else {
                holder.securityText.setText("NONE");
            }

            return convertView;
        }

        /**
         * Caches the three lookups so recycled rows skip findViewById.
         */
        private class ViewHolder {
            public TextView ssidText;
            public TextView securityText;
            public ImageView signalIcon;
        }
    }

    /////////////////////////////////////////////////////////////
    //                      HANDLERS
    /////////////////////////////////////////////////////////////

    private static class NetworkListHandler extends Handler {
        /**
         * Weak so that queued refresh messages do not keep a finished activity reachable. Once it
         * is collected, messages are dropped.
         */
        private final WeakReference<SetupSelectNetworkActivity> activityRef;

        private NetworkListHandler(SetupSelectNetworkActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The message content is ignored; any message means refresh. This handler is created
            // in onCreate, so it runs on the main thread, which refreshState needs because it
            // changes the adapter's list.
            SetupSelectNetworkActivity activity = activityRef.get();
            if (activity != null) {
                activity.refreshState();
            }
        }
    }

    /////////////////////////////////////////////////////////////
    //                     OVERRIDES
    /////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug("com.solrovia.playfi", "SetupSelectNetworkActivity - onCreate()");
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.generic_activity_list_no_footer);
        } catch(NullPointerException npe) {
            AppLog.error("com.solrovia.playfi", "SetupSelectNetworkActivity - " + npe.getMessage());
        }

        // Setup action bar
        handleInternetLost();

        setupController = ApplicationSingleton.getInstance();
        networkManager = DeviceManager.getInstance();

        // This activity could be getting called by either the standard setup flow or the mini setup flow.
        Bundle extras = getIntent().getExtras();
        // Stays false when there are no extras or the key is absent.
        show5GHzOnly = false;
        if(extras != null) {
            show5GHzOnly = extras.getBoolean("showOnly5GHzNetworks", false);
        }

        // Must come after the assignments above: it ends in refreshState, which reads
        // networkManager, setupController and show5GHzOnly.
        handleErrorState();

        // Set up our handlers for the various actions.
        handler = new NetworkListHandler(this);

        // Start a polling thread that periodically refreshes the network list.
        pollThread = new SetupSelectNetworkActivity.WifiChangePollThread();
        // Started only after handler exists, since the thread posts to it after its first 10
        // second sleep.
        pollThread.start();

    }

    // Handles the Up button on the action bar
    private void handleInternetLost() {
        // Shows the Up arrow without the app icon.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug("com.solrovia.playfi", "SetupSelectNetworkActivity - onActivityResult called " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // This allows us to cascade the finish() up if needed.
        if(resultCode == 4001) {
            AppLog.debug("com.solrovia.playfi", "SetupSelectNetworkActivity - Activity about to be finished");
            // Passing 4001 on means the activity that started this one receives it in turn, so the
            // whole chain can close.
            setResult(4001);
            finish();
        }


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy(){
        AppLog.debug("com.solrovia.playfi", "SetupSelectNetworkActivity - onDestroy()");

        // Stop the polling thread so it doesn't waste resources.
        pollThread.stopPolling();

        // stopPolling only clears a flag that is read after each sleep, so up to two more refresh
        // messages can arrive after this returns.
        super.onDestroy();
    }

    /////////////////////////////////////////////////////////////
    //                    HELPER METHODS
    /////////////////////////////////////////////////////////////

    private void handleErrorState() {

        if(networks == null){
            networks = new ArrayList<>();
        }

        // The adapter holds networks itself, so refreshState must clear and refill this list,
        // never replace it.
        adapter = new WifiSelectionAdapter(this, R.layout.generic_list_item_text_subtext_right_icon, networks);

        ListView wifiListView = (ListView)findViewById(android.R.id.list);

        // Add in the other Wifi footer row
        wifiListView.addFooterView(View.inflate(this, R.layout.generic_list_item_other_network, null));

        // The footer is added before setAdapter, which older ListView versions require. It lands
        // at position networks.size().
        wifiListView.setAdapter(adapter);


        // Positions 0 to networks.size()-1 are access points, and position networks.size() is the
        // footer. Every screen starts with request code 0; onActivityResult checks only the result
        // code.
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                AppLog.debug("com.solrovia.playfi",  "A list item was clicked.");

                // Check if the Other Network button was clicked
                if(position == networks.size()) {
                    AppLog.debug("com.solrovia.playfi", "SetupSelectNetworkActivity - clicked on " + position + " which is Other Network!");
                    Intent setupOtherNetworkIntent = new Intent(view.getContext(), SetupOtherNetworkActivity.class);
                    startActivityForResult(setupOtherNetworkIntent, 0);
                }
                else{
                    // Get the selected access point
                    AccessPoint selectedWifiNetwork = networks.get(position);
                    // Both branches store the chosen access point in setupController before
                    // starting the next screen. Only the secured path also sets the setting-up
                    // flag.
                    if(selectedWifiNetwork.isSecured() == true){
                        setupController.setSelectedDevice(selectedWifiNetwork);
                        setupController.setSettingUp(true);
                        //Open the dialog for entering a password.
                        Intent setupEnterPasswordIntent = new Intent(view.getContext(), SetupEnterPasswordActivity.class);
                        startActivityForResult(setupEnterPasswordIntent, 0);
                    }
                    else{
                        setupController.setSelectedDevice(selectedWifiNetwork);
                        Intent setupConnectingIntent = new Intent(view.getContext(), SetupConnectingActivity.class);
                        startActivityForResult(setupConnectingIntent, 0);
                    }
                }
            }
        });

        refreshState();
    }

    /**
     * Copies DeviceManager's list into networks, so the filters below remove entries from this
     * copy only, and an empty scan leaves just the footer. show5GHzOnly takes precedence.
     * Otherwise MIXED_BAND and SINGLE_BAND keep only 2.4 GHz, and any other band type keeps
     * everything.
     */
    private void refreshState() {

        // Load up the network list.
        List<AccessPoint> networkArray = networkManager.getAccessPoints();

        networks.clear();
        for(int i = 0; i < networkArray.size(); i++) {
            networks.add(networkArray.get(i));
        }

        // Now that we have all the networks, filter them by band.

        if(show5GHzOnly)
        {
            // Remove all 2.4 GHz networks so only 5.0 GHz networks are left.
            filter2_4GHzRouter(networks);
        }

        else if(setupController.getBandType() == ApplicationSingleton.BandType.MIXED_BAND
        || setupController.getBandType() == ApplicationSingleton.BandType.SINGLE_BAND) {
            // Keep only the 2.4 GHz networks.
            filterDualBandRouters(networks);
        }

        // Must run on the UI thread after every change to networks.
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes every entry whose band is not GHZ_2_4. After a removal the later entries shift left,
     * so temp-- re-checks the same index. For [5, 5, 2.4], both 5 GHz entries go; without the step
     * back, the second would be skipped.
     */
    private void filterDualBandRouters(List<AccessPoint> scanResults) {

        for(int temp = 0; temp < scanResults.size(); temp++) {
            AppLog.trace("temp3", "filterDualBandRouters - Checking SSID: " + scanResults.get(temp).getSsid() + ", Frequency: " + scanResults.get(temp).getBand());
            if(scanResults.get(temp).getBand() != Band.GHZ_2_4) {
                AppLog.trace("temp3", "filterDualBandRouters - REMOVING SSID: " + scanResults.get(temp).getSsid() +  ", Frequency: " + scanResults.get(temp).getBand());
                scanResults.remove(temp);
                temp--;
            }
        }
    }

    /**
     * Mirror of filterDualBandRouters: removes the GHZ_2_4 entries, with the same index step back
     * after each removal.
     */
    private void filter2_4GHzRouter(List<AccessPoint> scanResults) {

        for(int temp = 0; temp < scanResults.size(); temp++) {
            AppLog.trace("temp3", "filter2_4GHzRouter - Checking SSID: " + scanResults.get(temp).getSsid() + ", Frequency: " + scanResults.get(temp).getBand());
            if(scanResults.get(temp).getBand() == Band.GHZ_2_4) {
                AppLog.trace("temp3", "filter2_4GHzRouter - REMOVING SSID: " + scanResults.get(temp).getSsid() +  ", Frequency: " + scanResults.get(temp).getBand());
                scanResults.remove(temp);
                temp--;
            }
        }
    }

    /**
     * An inner class, so it reads the activity's handler. Each pass sleeps 10 s, then posts a
     * refresh. After stopPolling it still posts the pending refresh plus a final one.
     */
    private class WifiChangePollThread extends Thread {
        volatile int running = 1;

        @Override
        public void run()
        {
            while (running == 1)
            {
                // Go to sleep for 10 seconds between each check.
                int sleepTime = 10000;
                try {
                    // An interrupt only cuts the sleep short; the loop still posts and carries on,
                    // because only stopPolling ends it.
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    AppLog.error("com.solrovia.playfi", "SetupSelectNetworkActivity - Thread Interrupted");
                }

                AppLog.debug("com.solrovia.playfi", "SetupSelectNetworkActivity - about to check if the theWiFiNetworksChanged()...");

                Message msg = handler.obtainMessage();
                handler.sendMessage(msg);

            }

            // Fire off one last signal.
            Message msg = handler.obtainMessage();
            handler.sendMessage(msg);
        }
		/*
		Called from the UI thread to stop polling.
		The thread stops after its current sleep.
		 */
        public void stopPolling()
        {
            // Takes effect only when the thread next wakes, up to 10 s later.
            running = 0;
        }
    }

    /////////////////////////////////////////////////////////////
    //                        DATA
    /////////////////////////////////////////////////////////////

    /** Holds a reference to the adapter class for our list of wifi networks.
     *
     */
    private WifiSelectionAdapter adapter;


    /**
     * Shared with adapter and changed only by refreshState on the main thread.
     */
    private ArrayList<AccessPoint> networks;

    private ApplicationSingleton setupController;
    private DeviceManager networkManager;
    private SetupSelectNetworkActivity.WifiChangePollThread pollThread;
    private NetworkListHandler handler;
    /**
     * Read once in onCreate. When true, 2.4 GHz networks are dropped whatever the band type.
     */
    private boolean show5GHzOnly;

}
