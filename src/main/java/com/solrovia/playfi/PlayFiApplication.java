/*
 * Sets up the app process and routes playback errors and timeouts from the music-service managers
 * to the screens that show them. onCreate configures the image loader, the default font and a
 * Wi-Fi-bound process network, then registers listeners. Errors reach a screen along two paths:
 * each manager's listener reacts the moment it reports an error, and the ActivityTracker listener
 * rechecks every manager, in a fixed order, whenever an activity becomes ready. Both paths first
 * call switchSource to make the affected zone active in ApplicationSingleton, then open the
 * service's activity through ActivityLauncher with a ZOOM_IN transition and a bundle holding the
 * error and a launched-externally flag.
 */
package com.solrovia.playfi;

import org.apache.http.impl.client.DefaultHttpClient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solrovia.playfi.amazon.ui.AmazonActivity;
import com.solrovia.playfi.deezer.ui.DeezerActivity;
import com.solrovia.playfi.iheartradio.ui.IHeartRadioActivity;
import com.solrovia.playfi.juke.ui.JukeActivity;
import com.solrovia.playfi.kkbox.ui.KKBoxActivity;
import com.solrovia.playfi.pandora.PandoraPlaybackTimeoutDialogActivity;
import com.solrovia.playfi.pandora.ui.PandoraActivity;
import com.solrovia.playfi.qobuz.ui.QobuzActivity;
import com.solrovia.playfi.rhapsody.ui.RhapsodyActivity;
import com.solrovia.playfi.sdk.amazon.AmazonManager;
import com.solrovia.playfi.sdk.amazon.Error;
import com.solrovia.playfi.sdk.config.ControllerManager;
import com.solrovia.playfi.sdk.config.ErrorHandler;
import com.solrovia.playfi.sdk.config.ResultCode;
import com.solrovia.playfi.sdk.controller.ActivityTracker;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.deezer.DeezerErrorCode;
import com.solrovia.playfi.sdk.deezer.GeneralErrorManager;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioErrorCode;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager;
import com.solrovia.playfi.sdk.juke.ErrorBroadcaster;
import com.solrovia.playfi.sdk.juke.JukeErrorCode;
import com.solrovia.playfi.sdk.kkbox.ErrorCode;
import com.solrovia.playfi.sdk.kkbox.SessionManager;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.qobuz.QobuzErrorCode;
import com.solrovia.playfi.sdk.qobuz.QobuzErrorReporter;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorCode;
import com.solrovia.playfi.sdk.rhapsody.RhapsodyErrorHandler;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorCode;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorHandler;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.sdk.tidal.TidalErrorCode;
import com.solrovia.playfi.sdk.tidal.TidalStatus;
import com.solrovia.playfi.sdk.tunein.TuneInErrorCode;
import com.solrovia.playfi.sdk.tunein.TuneInErrorNotifier;
import com.solrovia.playfi.sdk.vtuner.ErrorReporter;
import com.solrovia.playfi.sdk.vtuner.VtunerError;
import com.solrovia.playfi.siriusxm.SiriusXMPlaybackTimeoutDialogActivity;
import com.solrovia.playfi.siriusxm.SiriusXmActivity;
import com.solrovia.playfi.tidal.ui.TidalActivity;
import com.solrovia.playfi.tunein.ui.TuneInActivity;
import com.solrovia.playfi.update.ExpansionFileChecker;
import com.solrovia.playfi.vtuner.ui.VtunerActivity;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Application subclass that Android creates before any activity. Its anonymous listeners outlive
 * onCreate because the singletons they are registered on keep them.
 */
public class PlayFiApplication extends Application {

    @Override
    public void onCreate() {
        // When this call returns true, only the base Application setup runs and onCreate returns
        // at once. No image loader, font, network request or error listener is set up in that
        // case.
        if (com.e.a.a_2.a((Context) this)) {
            super.onCreate();
            return;
        }

        new DefaultHttpClient();
        // Images are cached both in memory and on disk by default. Any display call that passes no
        // options of its own uses these.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this.getApplicationContext()).defaultDisplayImageOptions(defaultOptions)
                .build();
        // The ImageLoader singleton has to be initialised once with this configuration before any
        // image is loaded through it, so this runs before any activity exists.
        ImageLoader.getInstance().init(config);
        // The default font path comes from a string resource, so each build can ship its own font.
        // Views with a fontPath attribute (R.attr.fontPath) use their own font instead.
        String primaryFont = getString(R.string.font_primary);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(primaryFont)
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // The base onCreate runs only after the image and font libraries are configured.
        super.onCreate();

        com.e.a.a_2.a(this);
        // The network is requested only on API 21 and up. The && and || short-circuit, so
        // Settings.System.canWrite is called only when isAndroid6Marshmallow is true, and in that
        // case the block also needs the write-settings grant to run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                (!ApplicationSingleton.isAndroid6Marshmallow() || Settings.System.canWrite(this))) {
            // The request only matches networks that have Wi-Fi transport.
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest request = builder.build();
            // The callback stays registered for the life of the process, so onAvailable runs again
            // each time a matching Wi-Fi network appears.
            connectivityManager.requestNetwork(request,
                    new ConnectivityManager.NetworkCallback() {
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void onAvailable(Network network) {
                            // Binds every socket and lookup made by this process to the Wi-Fi
                            // network, even when a cellular network is the system default.
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }
                    });
        }

        // Each value this object passes to the listener's callback is written out through
        // AppLog.logReport. start() is called only once the listener is in place.
        com.b.a.b_2 manager = new com.b.a.b_2();
        manager.a()
                .a(new com.b.a.b_2.a_2() {
                    @Override
                    public void a(com.b.a.a_2 reports) {
                        AppLog.logReport(reports);
                    }
                })
                .start();

        //Code to check for the existence of expansion files
        boolean isPlayFiUsingExpansion = PlayFiApplication.this.getResources().getBoolean(R.bool.isPlayFiUsingExpansion);
        // setupSuppressed is assigned only inside the branch below.
        boolean setupSuppressed;
        // A boolean resource decides whether the expansion-file check runs at all. When it is
        // false, the Wi-Fi setup flag in ApplicationSingleton is not touched here.
        if (isPlayFiUsingExpansion) {
            // The checker's result is stored directly as the Wi-Fi setup suppression flag.
            setupSuppressed = ExpansionFileChecker.checkExpansionFiles(PlayFiApplication.this);
            ApplicationSingleton.getInstance().setWifiSetupSuppressed(setupSuppressed);
        }

        // Called by ActivityTracker when an activity becomes ready. The branches form an else-if
        // chain, so at most one screen is opened per call, and the earliest branch whose condition
        // holds wins. A pending error therefore keeps being routed on every ready activity for as
        // long as its manager still reports it.
        ActivityTracker.getInstance().setActivityListener(new ActivityTracker.ActivityListener() {
            @Override
            public void onActivityReady(Activity activity) {

                // The zone comes from ControllerManager's current zone and falls back to
                // PlayFiController's zone when that is null. It is used only for the media-type
                // and playback-state checks; the error branches switch to the zone stored in each
                // manager.
                SpeakerEnums.ZoneLayout zone;
                if (ControllerManager.getInstance().getCurrentZone() == null) {
                    zone = PlayFiController.getInstance().getZone();
                } else {
                    zone = ControllerManager.getInstance().getCurrentZone();
                }

                // Shows the Pandora timeout dialog only while this zone plays Pandora, the timeout
                // mute is set and the zone is playing or prepared. The instanceof test stops the
                // dialog from relaunching itself when it becomes the ready activity.
                if (PlayerTypes.MusicService.PANDORA_MEDIA == PlayerManager.getInstance().getMediaType(zone)
                        && ControllerManager.getInstance().isMuted()
                        && !(activity instanceof PandoraPlaybackTimeoutDialogActivity)
                        && (PlayerManager.getInstance().isActive(zone) || PlayerManager.getInstance().isPrepared(zone))) {
                    // SINGLE_TOP with CLEAR_TOP reuses an existing dialog instance in the task and
                    // drops any activities above it, so repeated ready events do not stack several
                    // copies.
                    Intent intent = new Intent(activity, PandoraPlaybackTimeoutDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Opened for a result with request code 0 from whichever activity just became
                    // ready.
                    activity.startActivityForResult(intent, 0);

                } else if (ErrorHandler.getInstance().getError() != null) {
                    // Switches to the zone that ErrorHandler recorded with the error, which may
                    // differ from the zone computed above.
                    switchSource(ErrorHandler.getInstance().getZone());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.solrovia.playfi.sdk.pandora.error_enum", ErrorHandler.getInstance().getError());
                    bundle.putBoolean("PandoraLaunchedGeneralErrorDialogExternally", true);
                    // startActivityWithTransition adds FLAG_ACTIVITY_REORDER_TO_FRONT, so an
                    // existing PandoraActivity comes forward rather than a new one being created.
                    // The transition type is also stored in the intent as an extra.
                    ActivityLauncher.startActivityWithTransition(activity, PandoraActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                } else if (SessionManager.getInstance().getError() != null) {
                    // Same routing as the branch above, for an error held by SessionManager, sent
                    // to KKBoxActivity.
                    switchSource(SessionManager.getInstance().getZone());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.solrovia.playfi.sdk.kkbox.error_enum", SessionManager.getInstance().getError());
                    bundle.putBoolean("PandoraLaunchedErrorDialogExternally", true);
                    ActivityLauncher.startActivityWithTransition(activity, KKBoxActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                } else if ((PlayerTypes.MusicService.SIRIUSXM_EPISODE == PlayerManager.getInstance().getMediaType(zone)
                        || PlayerTypes.MusicService.SIRIUSXM_RADIO == PlayerManager.getInstance().getMediaType(zone))
                        && SiriusXmService.getInstance().isBusy()
                        && !(activity instanceof SiriusXMPlaybackTimeoutDialogActivity)
                        && (PlayerManager.getInstance().isActive(zone) || PlayerManager.getInstance().isPrepared(zone))) {
                    Intent intent = new Intent(activity, SiriusXMPlaybackTimeoutDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivityForResult(intent, 0);

                } else if (SiriusXmErrorHandler.getInstance().getError() != null) {
                    // A pending SiriusXM error ranks below the SiriusXM timeout dialog, so while
                    // that dialog's conditions hold, this branch is not reached.
                    switchSource(SiriusXmErrorHandler.getInstance().getZone());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.solrovia.playfi.sdk.siriusxm.error_enum", SiriusXmErrorHandler.getInstance().getError());
                    bundle.putBoolean("SiriusXmLaunchedGeneralErrorDialogExternally", true);
                    ActivityLauncher.startActivityWithTransition(activity, SiriusXmActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                } else if ((PlayerTypes.MusicService.AMAZON_TRACK == PlayerManager.getInstance().getMediaType(zone) ||
                        PlayerTypes.MusicService.AMAZON_RADIO == PlayerManager.getInstance().getMediaType(zone)) &&
                        AmazonManager.getInstance().getError() != null) {

                    switchSource(AmazonManager.getInstance().getZone());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.solrovia.playfi.sdk.amazon.error", AmazonManager.getInstance().getError());
                    bundle.putBoolean("AmazonLaunchedGeneralErrorDialogExternally", true);
                    ActivityLauncher.startActivityWithTransition(activity, AmazonActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);

                } else if (IHeartRadioManager.getInstance().getStatus() != null) {
                    // For this service, the zone passed to switchSource comes from the manager's
                    // getCallback().
                    switchSource(IHeartRadioManager.getInstance().getCallback());
                    Bundle bundle = new Bundle();
                    // The status object is stored under the same key name that the Pandora branch
                    // uses for its error.
                    bundle.putSerializable("com.solrovia.playfi.sdk.pandora.error_enum", IHeartRadioManager.getInstance().getStatus());
                    bundle.putBoolean("IHeartRadioLaunchedGeneralErrorDialogExternally", true);
                    ActivityLauncher.startActivityWithTransition(activity, IHeartRadioActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                } else if (GeneralErrorManager.getInstance().getError() != null) {
                    // Same pattern for GeneralErrorManager's pending error, shown in
                    // DeezerActivity.
                    switchSource(GeneralErrorManager.getInstance().getZone());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.solrovia.playfi.sdk.deezer.error_enum", GeneralErrorManager.getInstance().getError());
                    bundle.putBoolean("DeezerLaunchedErrorDialogExternally", true);
                    ActivityLauncher.startActivityWithTransition(activity, DeezerActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                } else if (RhapsodyErrorHandler.getInstance().getError() != null) {
                    // Same pattern for RhapsodyErrorHandler's pending error and its recorded zone.
                    switchSource(RhapsodyErrorHandler.getInstance().getZone());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.solrovia.playfi.sdk.rhapsody.error_enum", RhapsodyErrorHandler.getInstance().getError());
                    bundle.putBoolean("RhapsodyLaunchedErrorDialogExternally", true);
                    ActivityLauncher.startActivityWithTransition(activity, RhapsodyActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                } else if (ErrorReporter.getInstance().getError() != null) {
                    // Same pattern for the ErrorReporter of the vtuner package, shown in
                    // VtunerActivity.
                    switchSource(ErrorReporter.getInstance().getZone());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.solrovia.playfi.sdk.vtuner.error_enum", ErrorReporter.getInstance().getError());
                    bundle.putBoolean("VtunerLaunchedErrorDialogExternally", true);
                    ActivityLauncher.startActivityWithTransition(activity, VtunerActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                } else if (ErrorBroadcaster.getInstance().getError() != null) {
                    // Same pattern for ErrorBroadcaster of the juke package, shown in
                    // JukeActivity.
                    switchSource(ErrorBroadcaster.getInstance().getZone());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.solrovia.playfi.sdk.juke.error_enum", ErrorBroadcaster.getInstance().getError());
                    bundle.putBoolean("JukeLaunchedErrorDialogExternally", true);
                    ActivityLauncher.startActivityWithTransition(activity, JukeActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                } else if (TidalStatus.getInstance().getErrorCode() != null){
                    // TidalStatus supplies the zone through getResult(). Its error message is
                    // passed as a separate string extra next to the error code.
                    switchSource(TidalStatus.getInstance().getResult());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.solrovia.playfi.sdk.tidal.error_enum", TidalStatus.getInstance().getErrorCode());
                    bundle.putString("com.solrovia.playfi.sdk.tidal.error_message", TidalStatus.getInstance().getErrorMessage());
                    bundle.putBoolean("TidalLaunchedErrorDialogExternally", true);
                    ActivityLauncher.startActivityWithTransition(activity, TidalActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                } else if (QobuzErrorReporter.getInstance().getError() != null){
                    // Same pattern for QobuzErrorReporter's pending error and zone.
                    switchSource(QobuzErrorReporter.getInstance().getZone());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.solrovia.playfi.sdk.qobuz.error_enum", QobuzErrorReporter.getInstance().getError());
                    bundle.putBoolean("QobuzLaunchedErrorDialogExternally", true);
                    ActivityLauncher.startActivityWithTransition(activity, QobuzActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                } else if (TuneInErrorNotifier.getInstance().getError() != null){
                    // Last in the chain: TuneInErrorNotifier supplies its zone through getState().
                    // When none of the conditions above hold, the ready activity is left as it is.
                    switchSource(TuneInErrorNotifier.getInstance().getState());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.solrovia.playfi.sdk.tunein.error_enum", TuneInErrorNotifier.getInstance().getError());
                    bundle.putBoolean("TuneInLaunchedErrorDialogExternally", true);
                    ActivityLauncher.startActivityWithTransition(activity, TuneInActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                }
            }
        });

        // Push path for Amazon errors, which opens the screen as soon as the manager reports one.
        // Unlike the ready-activity branch, it does not check the zone's media type.
        AmazonManager.getInstance().setErrorListener(new AmazonManager.ErrorListener() {
            @Override
            public void onError(Error error) {

                // ActivityTracker's current activity is the context the new screen starts from.
                Activity activity = ActivityTracker.getInstance().getCurrentActivity();

                // With no current activity or a null error, nothing is shown here. The
                // ready-activity path can still route the error later if AmazonManager still
                // reports it then.
                if (activity != null && error != null) {
                    switchSource(AmazonManager.getInstance().getZone());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.solrovia.playfi.sdk.amazon.error", error);
                    bundle.putBoolean("AmazonLaunchedGeneralErrorDialogExternally", true);
                    ActivityLauncher.startActivityWithTransition(activity, AmazonActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                }
            }
        });

        // Register for pandora error events
        ErrorHandler.getInstance().setErrorListener(new ErrorHandler.ErrorListener() {
            // Push path for errors from ErrorHandler, shown in PandoraActivity.
            @Override
            public void onError(ResultCode resultCode) {
                // The zone worked out here is not passed on; switchSource below uses the zone
                // stored in ErrorHandler.
                SpeakerEnums.ZoneLayout zone;
                if (ControllerManager.getInstance().getCurrentZone() == null) {
                    zone = PlayFiController.getInstance().getZone();
                } else {
                    zone = ControllerManager.getInstance().getCurrentZone();
                }

                Activity activity = ActivityTracker.getInstance().getCurrentActivity();

                // The result code received is put in the bundle, not a value read back from
                // ErrorHandler.
                if (activity != null && resultCode != null) {
                        switchSource(ErrorHandler.getInstance().getZone());
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("com.solrovia.playfi.sdk.pandora.error_enum", resultCode);
                        bundle.putBoolean("PandoraLaunchedGeneralErrorDialogExternally", true);
                        ActivityLauncher.startActivityWithTransition(activity, PandoraActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                }
            }
        });

        //Register for SiriusXmErrornotifier
        SiriusXmErrorHandler.getInstance().setErrorListener(new SiriusXmErrorHandler.ErrorListener() {
            // Push path for SiriusXM errors. The zone worked out below prefers SiriusXmService's
            // current device, but switchSource uses the zone stored in SiriusXmErrorHandler.
            @Override
            public void onError(SiriusXmErrorCode errorCode) {
                SpeakerEnums.ZoneLayout zone;
                if (SiriusXmService.getInstance().getCurrentDevice() == null) {
                    zone = PlayFiController.getInstance().getZone();
                } else {
                    zone = SiriusXmService.getInstance().getCurrentDevice();
                }

                Activity activity = ActivityTracker.getInstance().getCurrentActivity();

                // Both a current activity and a non-null code are needed, the same guard used by
                // every listener in this method.
                if (activity != null && errorCode != null) {
                        switchSource(SiriusXmErrorHandler.getInstance().getZone());
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("com.solrovia.playfi.sdk.siriusxm.error_enum", errorCode);
                        bundle.putBoolean("SiriusXmLaunchedGeneralErrorDialogExternally", true);
                        ActivityLauncher.startActivityWithTransition(activity, SiriusXmActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                }
            }
        });

        // Register for KKBox Error events
        SessionManager.getInstance().setErrorListener(new SessionManager.ErrorListener() {
            // Push path for SessionManager errors. The extras match those of the KKBox branch in
            // the ready-activity chain, so KKBoxActivity receives the same bundle from either
            // path.
            @Override
            public void onError(ErrorCode error) {

                Activity activity = ActivityTracker.getInstance().getCurrentActivity();

                if (activity != null && error != null) {
                        switchSource(SessionManager.getInstance().getZone());
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("com.solrovia.playfi.sdk.kkbox.error_enum", error);
                        bundle.putBoolean("PandoraLaunchedErrorDialogExternally", true);
                        ActivityLauncher.startActivityWithTransition(activity, KKBoxActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                }
            }
        });

        // Register for IHeartRadio status events
        IHeartRadioManager.getInstance().setStatusListener(new IHeartRadioManager.StatusListener() {
            // Receives IHeartRadioManager status changes. Only a non-null status opens
            // IHeartRadioActivity, so a null status change does nothing here.
            @Override
            public void onStatusChanged(IHeartRadioErrorCode error) {

                Activity activity = ActivityTracker.getInstance().getCurrentActivity();

                if (activity != null && error != null) {
                    switchSource(IHeartRadioManager.getInstance().getCallback());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.solrovia.playfi.sdk.pandora.error_enum", error);
                    bundle.putBoolean("IHeartRadioLaunchedGeneralErrorDialogExternally", true);
                    ActivityLauncher.startActivityWithTransition(activity, IHeartRadioActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                }
            }
        });

        // Register for Deezer Error Events
        GeneralErrorManager.getInstance().setErrorListener(new GeneralErrorManager.ErrorListener() {
            // Push path for GeneralErrorManager errors, shown in DeezerActivity with the zone
            // taken from the manager.
            @Override
            public void onError(DeezerErrorCode error) {

                Activity activity = ActivityTracker.getInstance().getCurrentActivity();

                if (activity != null && error != null) {
                    switchSource(GeneralErrorManager.getInstance().getZone());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.solrovia.playfi.sdk.deezer.error_enum", error);
                    bundle.putBoolean("DeezerLaunchedErrorDialogExternally", true);
                    ActivityLauncher.startActivityWithTransition(activity, DeezerActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                }
            }
        });

        // Register for rhapsody error events
        RhapsodyErrorHandler.getInstance().setErrorListener(new RhapsodyErrorHandler.ErrorListener() {
            // This listener gets the zone as a parameter and passes it straight to switchSource
            // instead of reading it back from the handler.
            @Override
            public void onError(RhapsodyErrorCode error, SpeakerEnums.ZoneLayout zone) {

                Activity activity = ActivityTracker.getInstance().getCurrentActivity();

                if (activity != null && error != null) {
                    switchSource(zone);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.solrovia.playfi.sdk.rhapsody.error_enum", error);
                    bundle.putBoolean("RhapsodyLaunchedErrorDialogExternally", true);
                    ActivityLauncher.startActivityWithTransition(activity, RhapsodyActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                }
            }
        });

        // Register for vtuner error events
        ErrorReporter.getInstance().setErrorListener(new ErrorReporter.ErrorListener() {
            // Also receives its zone as a parameter and switches to it before opening
            // VtunerActivity.
            @Override
            public void onError(VtunerError error, SpeakerEnums.ZoneLayout zone) {

                Activity activity = ActivityTracker.getInstance().getCurrentActivity();

                if (activity != null && error != null) {
                    switchSource(zone);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.solrovia.playfi.sdk.vtuner.error_enum", error);
                    bundle.putBoolean("VtunerLaunchedErrorDialogExternally", true);
                    ActivityLauncher.startActivityWithTransition(activity, VtunerActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                }
            }
        });

        // Register for jukebox error events
        ErrorBroadcaster.getInstance().setErrorListener(new ErrorBroadcaster.ErrorListener() {
            // Push path for ErrorBroadcaster errors. The zone is read from the broadcaster because
            // the callback carries none.
            @Override
            public void onError(JukeErrorCode error) {

                Activity activity = ActivityTracker.getInstance().getCurrentActivity();

                if (activity != null && error != null) {
                    switchSource(ErrorBroadcaster.getInstance().getZone());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.solrovia.playfi.sdk.juke.error_enum", error);
                    bundle.putBoolean("JukeLaunchedErrorDialogExternally", true);
                    ActivityLauncher.startActivityWithTransition(activity, JukeActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                }
            }
        });

        // Register for Qobuz error events
        QobuzErrorReporter.getInstance().setErrorListener(new QobuzErrorReporter.ErrorListener() {
            // Qobuz errors arrive with their zone, which is used directly.
            @Override
            public void onError(QobuzErrorCode error, SpeakerEnums.ZoneLayout zone) {

                Activity activity = ActivityTracker.getInstance().getCurrentActivity();

                if (activity != null && error != null) {
                    switchSource(zone);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.solrovia.playfi.sdk.qobuz.error_enum", error);
                    bundle.putBoolean("QobuzLaunchedErrorDialogExternally", true);
                    ActivityLauncher.startActivityWithTransition(activity, QobuzActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                }
            }
        });

        // Register for Tidal status events
        TidalStatus.getInstance().setListener(new TidalStatus.StatusListener() {
            // The callback supplies a zone, but switchSource uses TidalStatus.getResult(), the
            // same source as the ready-activity branch. The description becomes the error-message
            // extra.
            @Override
            public void onStatus(TidalErrorCode error, String description, SpeakerEnums.ZoneLayout zone) {

                Activity activity = ActivityTracker.getInstance().getCurrentActivity();

                if (activity != null && error != null) {
                    switchSource(TidalStatus.getInstance().getResult());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.solrovia.playfi.sdk.tidal.error_enum", error);
                    bundle.putString("com.solrovia.playfi.sdk.tidal.error_message", description);
                    bundle.putBoolean("TidalLaunchedErrorDialogExternally", true);
                    ActivityLauncher.startActivityWithTransition(activity, TidalActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                }
            }
        });

        // Register for Tuneins error events
        TuneInErrorNotifier.getInstance().setListener(new TuneInErrorNotifier.ErrorListener() {
            // The callback supplies a zone, but switchSource uses TuneInErrorNotifier.getState(),
            // matching the ready-activity branch.
            @Override
            public void onError(TuneInErrorCode error, SpeakerEnums.ZoneLayout zone) {

                Activity activity = ActivityTracker.getInstance().getCurrentActivity();

                if (activity != null && error != null) {
                    switchSource(TuneInErrorNotifier.getInstance().getState());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("com.solrovia.playfi.sdk.tunein.error_enum", error);
                    bundle.putBoolean("TuneInLaunchedErrorDialogExternally", true);
                    ActivityLauncher.startActivityWithTransition(activity, TuneInActivity.class, ActivityLauncher.TransitionType.ZOOM_IN, bundle);
                }
            }
        });

        // Preference key names that are registered with PreferenceStore as sensitive, after all
        // listeners are in place.
        List<String> sensitiveKeys = new ArrayList<>();
        sensitiveKeys.add("uid");
        sensitiveKeys.add("passwd");
        sensitiveKeys.add("UserName");
        sensitiveKeys.add("Password");
        PreferenceStore.getInstance(this).setSensitiveKeys(sensitiveKeys);
    }

    /**
     * Makes the given zone the active one in ApplicationSingleton, then restarts that zone's
     * player only when the active zone actually changed and the zone is playing or prepared.
     * Example: the active zone is A and an error arrives for zone B while B is playing; the active
     * zone becomes B and restartZone(B) runs. If B was already active, no restart happens.
     */
    private void switchSource(SpeakerEnums.ZoneLayout zone) {
        PlayerManager player = PlayerManager.getInstance();
        ApplicationSingleton appSingleton = ApplicationSingleton.getInstance();
        SpeakerEnums.ZoneLayout originalZone = appSingleton.getActiveZone();
        // The new zone is stored before the comparison, so the active zone is updated even when no
        // restart follows.
        appSingleton.setActiveZone(zone);
        // ZoneLayout is an enum, so comparing by reference tells whether the zone changed.
        if (originalZone != zone) {
            // Only replay the zone if we jumped to a different one
            if (player.isActive(zone) || player.isPrepared(zone)) {
                // Only replay the zone if it was prepared or playing audio
                player.restartZone(zone);
            }
        }
    }

    /**
     * MultiDex.install must run here, right after super.attachBaseContext, so classes in the extra
     * dex files can be loaded before onCreate and the libraries it sets up run.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        android.support.multidex.MultiDex.install(this);
    }

    /**
     * Logs a warning with an empty tag when the system reports low memory, then passes the call to
     * the base class; nothing is released here.
     */
    @Override
    public void onLowMemory() {
        AppLog.logWarning("", "PlayFiApplication::onLowMemory() was called by Android!");
        super.onLowMemory();
    }
}
