/*
 * Builds and posts the app's single push notification. The entry points choose what a tap does:
 * open MainMenuActivity, send a broadcast to PlayFiNotificationActionHandlerReceiver for an
 * external URL or app update, or start PushNotificationWebViewActivity for a custom tab. All of
 * them end in showNotification, which also attaches a delete broadcast carrying the original
 * action so PlayFiNotificationDismissHandlerReceiver can react to a dismissal.
 */
package com.solrovia.playfi.pushnotification.handler;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.solrovia.playfi.MainMenuActivity;
import com.polk.playfi.R;

public final class NotificationHelper {
    public static void showMainMenuNotification(Context context, String description) {
        Intent intent = new Intent(context, MainMenuActivity.class);
        // The MAIN action with the LAUNCHER category matches the launcher icon, so a tap opens the
        // app as a home-screen launch would.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        NotificationHelper.showActivityNotification(context, description, intent, "");
    }

    /**
     * Actions other than the two cases post nothing. "launch_external_browser" reads parameters[0]
     * as the URL, so callers must pass at least one parameter for it; "prompt_app_update" needs
     * none.
     */
    public static void dispatchNotificationAction(String action, String description, Context context, String... parameters) {
        switch (action) {
            case "launch_external_browser":
                String url = parameters[0];
                Intent internalIntent = new Intent(context, PlayFiNotificationActionHandlerReceiver.class);
                internalIntent.putExtra("com.solrovia.playfi.pushnotification.messagehandler.Url", url);
                internalIntent.putExtra("com.solrovia.playfi.pushnotification.messagehandler.Action", action);
                showBroadcastNotification(context, description, internalIntent, "launch_external_browser");
                break;
            case "prompt_app_update":
                Intent updateIntent = new Intent(context, PlayFiNotificationActionHandlerReceiver.class);
                updateIntent.putExtra("com.solrovia.playfi.pushnotification.messagehandler.Action", action);
                showBroadcastNotification(context, description, updateIntent, "prompt_app_update");
                break;
        }
    }

    static void showWebViewNotification(Context context, String url, String description) {
        Intent intent = new Intent(context, PushNotificationWebViewActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance forward instead of stacking a
        // second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.solrovia.playfi.pushnotification.messagehandler.Action", "launch_internal_webview");
        intent.putExtra("com.solrovia.playfi.pushnotification.messagehandler.Url", url);
        NotificationHelper.showActivityNotification(context, description, intent, "launch_internal_webview");
    }

    private static void showActivityNotification(Context context, String description, Intent intent, String originalAction) {
        // With request code 0 and FLAG_CANCEL_CURRENT, the earlier pending intent for the same
        // target is cancelled, so the new URL or action extras replace the old ones.
        showNotification(context, description, PendingIntent
                .getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT), originalAction);
    }

    private static void showBroadcastNotification(Context context, String description, Intent intent, String originalAction) {
        showNotification(context, description, PendingIntent
                .getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT), originalAction);
    }

    private static void showNotification(Context context, String description, PendingIntent contentIntent, String originalAction) {

        // The delete intent fires when the user dismisses the notification; the original action
        // tells the receiver which kind was dismissed.
        Intent dismissIntent = new Intent(context, PlayFiNotificationDismissHandlerReceiver.class);
        dismissIntent.putExtra("com.solrovia.playfi.pushnotification.messagehandler.Action", "notification_dismissed");
        dismissIntent.putExtra("com.solrovia.playfi.pushnotification.messagehandler.Original_Action", originalAction);

        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, 0,
                dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(context.getString(R.string.App_Name))
                .setContentText(description)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(description))
                .setAutoCancel(true)
                .setLocalOnly(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentIntent)
                .setDeleteIntent(dismissPendingIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context
                .NOTIFICATION_SERVICE);

        // The fixed id makes each post replace the previous one, so at most one push notification
        // is shown; setOnlyAlertOnce limits sound and vibration to the first post while it is
        // still shown.
        manager.notify(208901, builder.build());
    }

}
