/*
 * Runs a repeating scan on a Handler while the service is started, looking for speakers of brands
 * that push notifications support but that are not yet registered. Each pass collects brands from
 * the controller's devices and drops those PushNotificationManager already lists as registered. If
 * any remain, it sends their topic keys in a local broadcast. The scan reschedules itself hourly,
 * or sooner while the device list is unavailable; onStartCommand starts the loop only once and
 * onDestroy stops it.
 */
package com.solrovia.playfi.pushnotification;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.ChannelSetting;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RearInfo;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;

import java.util.ArrayList;
import java.util.List;

public final class PlayFiBrandListenerService extends Service {

    /**
     * Grows by one for each pass that finds no device list, lengthening the retry delay.
     */
    private int retryCount = 1;
    /**
     * Created on the thread that calls onStartCommand, so scans run on that thread's looper; null
     * means no loop is running.
     */
    private Handler handler;

    private final Runnable scanRunnable = new Runnable() {

        // Adds a brand detected from a hostname only if it is supported and not already in the
        // list, so the list holds no duplicates.
        private void addBrandIfSupported(String hostname, List<SpeakerEnums.SpeakerModel> brands) {
            SpeakerEnums.SpeakerModel speakerModel = ApplicationSingleton.detectSpeakerBrand(hostname);
            if (PushNotificationManager.supportedBrands.contains(speakerModel) && !brands.contains(speakerModel)) {
                brands.add(speakerModel);
            }
        }

        @Override
        public void run() {
            long delay = 60 * 60 * 1000; // 1 hr
            final List<Device> devices = PlayFiController.getInstance().getDevices();
            if (devices != null) {
                final List<SpeakerEnums.SpeakerModel> brands = new ArrayList<>();
                for (final Device device : devices) {
                    // Rear devices report their channel devices separately, and each channel's
                    // base id is checked. Other devices map each composite id to its secondary id,
                    // which is checked instead.
                    if (device instanceof RearInfo) {
                        final List<ChannelSetting> rearDevices =  ((RearInfo) device).getDevices();
                        for (final ChannelSetting channel : rearDevices) {
                            addBrandIfSupported(channel.getBaseId(), brands);
                        }
                    } else {
                        final List<String> hostnames = device.getCompositeIds();
                        for (String hostname : hostnames) {
                            addBrandIfSupported(device.getSecondaryIdFor(hostname), brands);
                        }
                    }
                }

                if (!brands.isEmpty()) {
                    final Context context = getApplicationContext();
                    final PushNotificationManager registrationManager = PushNotificationManager.getInstance(context);
                    final List<SpeakerEnums.SpeakerModel> registeredBrands = registrationManager.getRegisteredBrands();
                    // Removes brands already registered, so only new brands are broadcast; if
                    // every found brand is registered, nothing is sent.
                    brands.removeAll(registeredBrands);
                    if (!brands.isEmpty()) {
                        final Intent intent = new Intent();
                        intent.setAction("com.solrovia.playfi.pushnotification.speaker_brand_found_intent_action");
                        intent.putStringArrayListExtra("com.solrovia.playfi.pushnotification.speaker_brand_intent_extra", PushNotificationManager.toTopicKeys(brands));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }

            } else {
                // While no device list is available, the delay grows by ten seconds per pass,
                // capped at one hour. The first retry waits 10 s, the second 20 s, and from the
                // 360th pass on, a full hour.
                delay = Math.min(retryCount * 10000L, delay);
                retryCount++;
            }
            // Every pass reschedules itself, so the scan continues until onDestroy removes the
            // callback.
            handler.postDelayed(this, delay);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, never bound.
        throw new UnsupportedOperationException("PlayFiBrandListenerService doesn't support bind");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands reuse the running loop instead of posting a second runnable.
        if (this.handler == null) {
            this.handler = new Handler();
            this.handler.post(scanRunnable);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            this.handler.removeCallbacks(scanRunnable);
            handler = null;
        }
        super.onDestroy();
    }
}
