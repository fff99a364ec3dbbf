/*
 * Opens a notification's URL in a browser custom tab. openCustomTabOrFallback finds a browser that
 * offers a custom tabs service and binds to it. Once connected, the connection warms the browser
 * up, stores itself and the client in the static session, and posts the web view notification; a
 * failed bind posts that notification at once without a session. launchCustomTab, reached when the
 * notification is tapped, builds the tab from the session if one exists. unbindCustomTabService
 * releases the connection and clears the session, which all static methods share.
 */
package com.solrovia.playfi.pushnotification.handler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.polk.playfi.R;

import java.util.List;

class CustomTabLauncher {

    /**
     * Set when a connection comes up. Cleared when that same connection disconnects or is unbound.
     */
    private static CustomTabSession session;

    private static CustomTabsSession getCustomTabSession() {
        // Each call opens a new CustomTabsSession from the stored client. It returns null when
        // nothing is connected, and the builder then makes a tab without a session.
        return session != null ? session.getClient() : null;
    }

    static void launchCustomTab(Activity activity, String url) {
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(getCustomTabSession());
        // tinted with the theme's primary colour
        intentBuilder.setToolbarColor(ContextCompat.getColor(activity, R.color.brandable_material_colorPrimary))
                .setShowTitle(false);
        CustomTabsIntent intent = intentBuilder.build();

        Intent serviceIntent = new Intent();
        // The keep-alive extra names KeepAliveService in this app's package, which the browser can
        // bind to while the tab is shown.
        serviceIntent.setClassName(activity.getPackageName(), KeepAliveService.class.getCanonicalName());
        intent.intent.putExtra("android.support.customtabs.extra.KEEP_ALIVE", serviceIntent);
        try {
            intent.launchUrl(activity, Uri.parse(url));
        } catch (ActivityNotFoundException | SecurityException e) {
            // When no activity can show the URL or the launch is refused, a toast replaces the
            // tab.
            Toast.makeText(activity, R.string.Browser_Disabled_Message, Toast.LENGTH_LONG).show();
        }
        // Runs whether or not the tab opened. When a session exists it stops CustomTabService,
        // whose onDestroy then unbinds the connection.
        stopCustomTabService(activity);
    }

    static boolean openCustomTabOrFallback(Context context, String url, String description) {
        // Attempt to bind to custom tabs service, if available
        boolean customTabsServiceHasBound = false;
        String packageName = findCustomTabPackage(context);
        if (packageName != null) {
            CustomTabConnection connection = new CustomTabConnection(context, url, description);
            customTabsServiceHasBound = CustomTabsClient.bindCustomTabsService(context, packageName, connection);
            // A false result from bindCustomTabsService means no binding, so the connection is
            // unbound and the fallback below runs.
            if (!customTabsServiceHasBound) {
                context.unbindService(connection);
            }
        }

        // Without a bound custom tabs service, post the web view notification directly.
        if (!customTabsServiceHasBound) {
            NotificationHelper.showWebViewNotification(context, url, description);
        }
        // Tells CustomTabService whether it must keep running to hold the binding.
        return customTabsServiceHasBound;
    }

    static void stopCustomTabService(Context context) {
        if (session != null) {
            session.stopTabService(context);
        }
    }

    static void unbindCustomTabService(Context context) {
        if (session != null) {
            // Unbinds the same connection object that was bound, and clears session so
            // getCustomTabSession returns null afterwards.
            context.unbindService(session.getConnection());
            session = null;
        }
    }

    // First browser package that also offers a custom tabs service.
    private static String findCustomTabPackage(Context context) {
        // The URL is used only to ask which activities handle a web VIEW intent; it is never
        // opened.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(intent, 0);
        String packageName = null;
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            // Keeps the first resolved activity, in the package manager's order, whose package
            // also resolves the custom tabs service action; null if none does.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packageName = info.activityInfo.packageName;
                break;
            }
        }
        return packageName;
    }

    /**
     * Pairs a connected client with the connection that produced it, so unbinding releases that
     * exact connection.
     */
    private static final class CustomTabSession {
        private final CustomTabConnection connection;
        private final CustomTabsClient customTabsClient;

        private CustomTabSession(CustomTabsClient customTabsClient,
                                 CustomTabConnection connection) {
            this.connection = connection;
            this.customTabsClient = customTabsClient;
        }

        private CustomTabsSession getClient() {
            // A null callback means navigation events from the tab are not reported back.
            return customTabsClient.newSession(null);
        }

        private void stopTabService(Context context) {
            // Leaves the binding alone here; stopping CustomTabService leads to the unbind through
            // its onDestroy.
            context.stopService(new Intent(context, CustomTabService.class));
        }

        private CustomTabConnection getConnection() {
            return connection;
        }
    }

    /**
     * Binding callback that carries the URL and description to post once the browser's service is
     * connected.
     */
    private static final class CustomTabConnection extends CustomTabsServiceConnection {
        private final String url;
        private final String description;
        private final Context context;

        private CustomTabConnection(Context context, String url, String description) {
            this.url = url;
            this.description = description;
            this.context = context;
        }

        @Override
        public void onCustomTabsServiceConnected(ComponentName name,
                                                 CustomTabsClient client) {
            client.warmup(0L);
            // A newer connection replaces any earlier session. The notification is posted only
            // after this point, so tapping it finds a session to build the tab from.
            session = new CustomTabSession(client, this);
            NotificationHelper.showWebViewNotification(context, url, description);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            assert session != null;
            // Only clears the session this connection owns, so a late disconnect of an older
            // connection does not drop a newer session.
            if (session != null && session.getConnection() == this) {
                session = null;
            }
        }
    }
}
