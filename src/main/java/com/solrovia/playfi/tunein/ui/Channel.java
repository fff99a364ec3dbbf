package com.solrovia.playfi.tunein.ui;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Gives TuneIn the device's location (its last known network or GPS fix) and the user agent sent
 * with TuneIn requests.
 */
public class Channel {

    public interface LocationListener {
        /** Called once; the location is null when none is known or location access is refused. */
        void onLocationReceived(Location location);
    }

    private static class InstanceHolder {
        private static final Channel INSTANCE = new Channel();
    }

    public static Channel getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void requestLocation(Context context, LocationListener listener) {
        Location location = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        listener.onLocationReceived(location);
    }

    public static String getUserAgent() {
        return System.getProperty("http.agent");
    }
}
