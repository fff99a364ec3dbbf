package com.solrovia.playfi.iheartradio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.polk.playfi.R;
import com.solrovia.playfi.iheartradio.favorites.FavoriteManager;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The iHeartRadio screens' shared hub: the account and device state they check, the device
 * location, the favourites helper, the screens marked to reload, and the error dialog.
 */
public class AppNavigator {

    public interface LocationCallback {
        /** Called once; the location is null when none is known or location access is refused. */
        void onLocationReceived(Location location);
    }

    private final RefreshTracker refreshTracker = new RefreshTracker();
    private FavoriteManager favoriteManager;

    private static class InstanceHolder {
        private static final AppNavigator INSTANCE = new AppNavigator();
    }

    public static AppNavigator getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static boolean isUserLoggedIn(Context context) {
        return IHeartRadioManager2.getInstance().isLoggedIn();
    }

    public static boolean isSignedIn(Context context) {
        return isUserLoggedIn(context);
    }

    /** The id the service knows this device by. */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600
                || (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Whether a network connection is up. */
    public static boolean isServiceAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean canNavigate(Context context) {
        return isServiceAvailable(context);
    }

    /** Whether the device can tell its location (a network or GPS provider is on). */
    public static boolean isLocationSupported(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /** The SHA-1 of the text, as lower-case hex. */
    public static String computeHash(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static void showError(Activity activity, IHeartRadioErrorCode error) {
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity, R.style.IHeartRadio_AlertDialogStyle)
                    .setMessage(R.string.Server_Temporarily_Unavailable)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /** Tells the callback the device's last known network or GPS location. */
    public void requestLocation(Context context, LocationCallback callback) {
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
        callback.onLocationReceived(location);
    }

    public RefreshTracker getRefreshTracker() {
        return refreshTracker;
    }

    /** The one favourites helper, made on first use with the application context. */
    public synchronized FavoriteManager getFavoriteManager(Context context) {
        if (favoriteManager == null) {
            Context app = context.getApplicationContext();
            favoriteManager = new FavoriteManager(app, LocalBroadcastManager.getInstance(app));
        }
        return favoriteManager;
    }

    /** The account's For You and stations lists reload with its content. */
    public void onLoginCompleted(Activity activity) {
        refreshTracker.markPendingRefresh("ForYouFragment", null);
        refreshTracker.markPendingRefresh("MyStationsFragment", null);
    }
}
