/*
 * Hosts the DLNA screens in one container and switches between them on local broadcasts that the
 * fragments send. A receiver registered in onCreate turns each broadcast into a screen change.
 * Broadcasts that arrive while the activity is paused are queued and sent again in onResume, so
 * screen changes happen only while it is resumed. Status screens (search, choose, connect, no
 * server) clear the back stack and replace the container. Folders, now playing and the queue are
 * pushed onto the back stack, and the name of its top entry drives popping and back handling.
 */
package com.solrovia.playfi.dlna.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.dlna.nowplaying.LoadingFragment;
import com.solrovia.playfi.dlna.nowplaying.NowPlayingFragment;
import com.solrovia.playfi.dlna.nowplaying.NowPlayingQueueFragment2;
import com.solrovia.playfi.sdk.dlna.DlnaManager;
import com.solrovia.playfi.sdk.dlna.MediaServer;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.polk.playfi.R;

import java.util.ArrayList;

/**
 * Root activity of the media server (DLNA) service. It hosts the DLNA fragments in
 * R.id.fragment_container and moves between them on the local broadcasts they send: search for a
 * server, choose one, connect, browse its folders, play and show the queue.
 */
public class DlnaMainActivity extends PlayFiAppCompatActivityWithMasterVolume {

    /**
     * The event a status screen reports in the "put_extra_data" extra, sent as its ordinal, so the
     * order must stay as the fragments expect.
     */
    public enum DlnaEventCode {
        /**
         * Ordinal 0; the receiver maps the extra back through values(), so an ordinal outside 0 to
         * 10, or a missing extra read as -1, gives no event and the broadcast is ignored.
         */
        ONSEARCH,
        ONSEARCHFORMEDIASERVER,
        FOUNDSERVERS,
        FOUNDSINGLESERVER,
        FOUNDSAVEDSERVER,
        NOSERVERSFOUND,
        SERVERSELECTED,
        CONNECTEDTOSERVER,
        CONNECTIONCANCELLED,
        ONSELECTANOTHERSERVER,
        ONWIFISETTINGS
    }

    /**
     * Tag for the debug line the receiver logs for each broadcast.
     */
    private static final String logTag = "DlnaMainActivity";

    /**
     * Set in onCreate; every screen change goes through this manager.
     */
    private FragmentManager fragmentManager;
    /**
     * Gives the default server, whose name titles the root folder once connected.
     */
    private DlnaManager dlnaManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives as long as the activity.
     */
    private BroadcastReceiver receiver;

    // broadcasts are only handled while the activity is resumed; the others wait for onResume
    private boolean resumed;
    /**
     * Broadcasts received while not resumed, kept in arrival order; onResume sends each one again
     * and then empties the list.
     */
    private ArrayList<Intent> pendingIntents = new ArrayList<>();

    @Override
    protected boolean isServiceRootActivated() {
        return true;
    }

    @Override
    protected String getServiceRootActivityKey() {
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.ServiceType.DLNA);
    }

    @Override
    protected ApplicationSingleton.ServiceType getCurrentService() {
        return ApplicationSingleton.ServiceType.DLNA;
    }

    /**
     * Besides the base behaviour, asks this activity's own receiver to pop the queue screen if it
     * is on top; the null check covers a call before onCreate has set the manager.
     */
    @Override
    protected void closeNowPlayingUIIfNeeded() {
        super.closeNowPlayingUIIfNeeded();

        if (broadcastManager != null) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.dlna.pop_now_playing_queue_fragment");
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_activity);
        getSupportActionBar().setTitle(getString(R.string.Media_Servers));
        fragmentManager = getSupportFragmentManager();
        dlnaManager = DlnaManager.getInstance();
        dlnaManager.initialize(getApplicationContext());

        // Launched externally, onResumeFragments shows now playing instead of the search.
        if (savedInstanceState == null
                && !getIntent().getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false)) {
            // On a recreate (savedInstanceState not null) the fragment manager restores the
            // screens that were shown, so no new search is started.
            showStatusFragment(new SearchForServerFragment(), "SearchForServerFragment");
        }

        // Every action the receiver handles; an action left out here never reaches onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.playfi.dlna.search_for_server_success");
        filter.addAction("com.solrovia.playfi.dlna.server_selection_success");
        filter.addAction("com.solrovia.playfi.dlna.connection_to_server_success");
        filter.addAction("com.solrovia.playfi.dlna.no_media_server_found_success");
        filter.addAction("com.solrovia.playfi.dlna.no_connection_to_media_server_success");
        filter.addAction("com.solrovia.playfi.dlna.no_connection_to_media_server_fragment");
        filter.addAction("com.solrovia.playfi.dlna.content_fragment");
        filter.addAction("com.solrovia.playfi.dlna.track.content_fragment");
        filter.addAction("com.solrovia.playfi.dlna.now_playing_loading_fragment");
        filter.addAction("com.solrovia.playfi.dlna.now_playing_fragment");
        filter.addAction("com.solrovia.playfi.dlna.now_playing_failure");
        filter.addAction("com.solrovia.playfi.dlna.now_playing_queue_fragment");
        filter.addAction("com.solrovia.playfi.dlna.pop_now_playing_queue_fragment");
        filter.addAction("com.solrovia.playfi.dlna.pop_now_playing_queue_transit_to_now_playing_fragment");
        broadcastManager = LocalBroadcastManager.getInstance(this);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Fragment transactions committed after the state is saved throw, so a paused
                // activity stores the intent for onResume instead of acting on it.
                if (!resumed) {
                    pendingIntents.add(intent);
                    return;
                }
                String action = intent.getAction();
                int ordinal = intent.getIntExtra("put_extra_data", -1);
                // Example: an ordinal of 6 gives SERVERSELECTED, while 11 or -1 gives null.
                DlnaEventCode event = ordinal >= 0 && ordinal < DlnaEventCode.values().length
                        ? DlnaEventCode.values()[ordinal] : null;
                AppLog.debug(logTag, "onReceive " + action + " " + event);
                switch (action) {
                    case "com.solrovia.playfi.dlna.search_for_server_success":
                    case "com.solrovia.playfi.dlna.server_selection_success":
                    case "com.solrovia.playfi.dlna.connection_to_server_success":
                    case "com.solrovia.playfi.dlna.no_media_server_found_success":
                    case "com.solrovia.playfi.dlna.no_connection_to_media_server_success":
                        // These five actions only carry the event; which screen follows depends on
                        // the event, not on the action.
                        if (event != null) {
                            onDlnaEvent(event);
                        }
                        break;
                    case "com.solrovia.playfi.dlna.no_connection_to_media_server_fragment":
                        showStatusFragment(new NoConnectionToServerFragment(), "NoConnectionToServerFragment");
                        break;
                    case "com.solrovia.playfi.dlna.content_fragment":
                        // a folder could not be browsed: back to the screen before it
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            fragmentManager.popBackStack();
                        } else {
                            // With an empty back stack the failing folder is not a pushed
                            // sub-folder, so the activity closes.
                            finish();
                        }
                        break;
                    case "com.solrovia.playfi.dlna.track.content_fragment":
                        // A sub-folder opened from a listing is pushed, so back returns to its
                        // parent folder.
                        showContentFragment(intent.getStringExtra("content_id"), intent.getStringExtra("content_name"), true);
                        break;
                    case "com.solrovia.playfi.dlna.now_playing_loading_fragment":
                        showNowPlayingLoading();
                        break;
                    case "com.solrovia.playfi.dlna.now_playing_fragment":
                        // A loading screen still on top is removed first, so back from now playing
                        // does not land on it.
                        popIfTop("NowPlayingLoadingFragment");
                        showNowPlayingFragment();
                        break;
                    case "com.solrovia.playfi.dlna.now_playing_failure":
                        popIfTop("NowPlayingLoadingFragment");
                        // error_code carries a string resource id such as errorToStringResId
                        // returns; any error_code_enum extra switches to the generic server
                        // message instead.
                        showPlaybackError(intent.getIntExtra("error_code", -1), intent.getSerializableExtra("error_code_enum") != null);
                        break;
                    case "com.solrovia.playfi.dlna.now_playing_queue_fragment":
                        // Pushed, so back leaves the queue for the screen under it.
                        pushFragment(new NowPlayingQueueFragment2(), "NowPlayingQueueFragment");
                        break;
                    case "com.solrovia.playfi.dlna.pop_now_playing_queue_fragment":
                        popIfTop("NowPlayingQueueFragment");
                        break;
                    case "com.solrovia.playfi.dlna.pop_now_playing_queue_transit_to_now_playing_fragment":
                        // the queue sits on now playing: popping it shows the new track
                        popIfTop("NowPlayingLoadingFragment");
                        popIfTop("NowPlayingQueueFragment");
                        break;
                }
            }
        };
        broadcastManager.registerReceiver(receiver, filter);
    }

    /**
     * Moves between the status screens on the event one of them reported.
     */
    private void onDlnaEvent(DlnaEventCode event) {
        // Each event picks the next screen, so the flow runs search, then selection or connecting,
        // then the root folder.
        switch (event) {
            case ONSEARCH:
            case ONSEARCHFORMEDIASERVER:
                showStatusFragment(new SearchForServerFragment(), "SearchForServerFragment");
                break;
            case FOUNDSERVERS:
            case ONSELECTANOTHERSERVER:
                showStatusFragment(new ServerSelectionFragment(), "ServerSelectionFragment");
                break;
            case FOUNDSINGLESERVER:
            case FOUNDSAVEDSERVER:
            case SERVERSELECTED:
                showStatusFragment(new ConnectingToServerFragment(), "ConnectingToServerFragment");
                break;
            case NOSERVERSFOUND:
                showStatusFragment(new NoMediaServerFragment(), "NoMediaServerFragment");
                break;
            case CONNECTEDTOSERVER:
                // the connecting screen reports success on each tick until it is replaced
                if (fragmentManager.findFragmentByTag("ConnectingToServerFragment") != null) {
                    // The root container "0" is titled with the default server's name, or null
                    // when no server is set.
                    MediaServer server = dlnaManager.getDefaultServer();
                    showContentFragment("0", server != null ? server.getDeviceName() : null, false);
                }
                break;
            case CONNECTIONCANCELLED:
                // A cancel only counts while the connecting screen is shown; a late one after the
                // root folder opened is ignored.
                if (fragmentManager.findFragmentByTag("ConnectingToServerFragment") != null) {
                    showStatusFragment(new NoConnectionToServerFragment(), "NoConnectionToServerFragment");
                }
                break;
            case ONWIFISETTINGS:
                // Opens the system Wi-Fi settings; the current screen stays for the return.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
        }
    }

    /**
     * A status screen replaces everything shown, and is not kept on the back stack.
     */
    private void showStatusFragment(Fragment fragment, String tag) {
        // Pops every back stack entry at once (null name, inclusive), so no folder or now playing
        // screen stays under the status screen.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Not added to the back stack, so back from a status screen finds an empty stack and goes
        // to super.onBackPressed.
        transaction.replace(R.id.fragment_container, fragment, tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /**
     * The server's root container ("0") takes the connecting screen's place; a sub-folder goes on
     * the back stack.
     */
    private void showContentFragment(String contentId, String contentName, boolean addToBackStack) {
        // The folder id and title go in the arguments, which the fragment manager keeps across
        // recreation.
        ContentFragment fragment = new ContentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("content_id", contentId);
        bundle.putString("content_name", contentName);
        fragment.setArguments(bundle);
        // Example: the connecting screen's success passes "0" with false and replaces it; a
        // track.content_fragment broadcast passes true.
        if (addToBackStack) {
            pushFragment(fragment, "ContentFragment");
        } else {
            // Replacing without the back stack means back from the root folder goes to the base
            // class.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_container, fragment, "ContentFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.commit();
        }
    }

    private void pushFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag);
        // The tag doubles as the back stack entry name that getTopEntryName and popIfTop compare
        // against.
        transaction.addToBackStack(tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    private String getTopEntryName() {
        // Only pushed screens have entries, so a status screen or the root folder gives null.
        int count = fragmentManager.getBackStackEntryCount();
        return count > 0 ? fragmentManager.getBackStackEntryAt(count - 1).getName() : null;
    }

    private void popIfTop(String name) {
        // Does nothing unless the named screen is on top, so a repeated or late pop broadcast
        // cannot remove another screen.
        if (name.equals(getTopEntryName())) {
            // Immediate, so a following popIfTop or push in the same call sees the updated stack.
            fragmentManager.popBackStackImmediate();
        }
    }

    private void showNowPlayingLoading() {
        // Skips a second push when the loading screen is already on top, so repeated broadcasts do
        // not stack copies.
        if (!"NowPlayingLoadingFragment".equals(getTopEntryName())) {
            pushFragment(new LoadingFragment(), "NowPlayingLoadingFragment");
            hideNowPlayingButton();
        }
    }

    private void showNowPlayingFragment() {
        // Same guard for now playing, which several broadcasts and onResumeFragments can request
        // in turn.
        if (!"NowPlayingFragment".equals(getTopEntryName())) {
            pushFragment(new NowPlayingFragment(), "NowPlayingFragment");
            hideNowPlayingButton();
        }
    }

    /**
     * A DlnaException shows the generic server message; otherwise the string of the player error,
     * -1 meaning none.
     */
    private void showPlaybackError(int errorResId, boolean sdkError) {
        // Example: error_code -1 with no enum gives messageId -1, so no toast shows; a set
        // error_code_enum shows the server message whatever the id.
        refreshState();
        int messageId = sdkError ? R.string.Server_Error_Please_Try_Again_Later : errorResId;
        // No toast once the activity is finishing.
        if (messageId > 0 && !isFinishing()) {
            Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps a player error to the string resource shown for it; -1 for none.
     */
    public static int errorToStringResId(PlayerTypes.PlayerError error) {
        int resId;
        // Both too-short cases share one message; INVALID_URL gives -1, which showPlaybackError
        // treats as nothing to show; any error not listed gets the temporarily unavailable
        // message.
        switch (error) {
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT:
                resId = R.string.File_Format_Error_Too_Short;
                break;
            case SAMPLE_RATE_NOT_SUPPORTED:
                resId = R.string.File_Format_Error_Sample_Rate;
                break;
            case BIT_DEPTH_NOT_SUPPORTED:
                resId = R.string.File_Format_Error_Bit_Depth;
                break;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                resId = R.string.File_Format_Error_Channels;
                break;
            case UNKNOWN_FILE_FORMAT:
                resId = R.string.File_Format_Error_Unknown;
                break;
            case UNSUPPORTED_FILE_FORMAT:
                resId = R.string.File_Format_Error_Unsupported;
                break;
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
                resId = R.string.File_Format_Error_Server_Issue;
                break;
            case INVALID_URL:
                resId = -1;
                break;
            default:
                resId = R.string.Server_Temporarily_Unavailable;
                break;
        }
        return resId;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps the new intent so onResumeFragments reads its launched_externally extra rather
        // than the first launch's.
        setIntent(intent);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Intent intent = getIntent();
        // Runs on each resume, so the extra is reset below to act once per launch.
        if (intent.getBooleanExtra("com.solrovia.playfi.extra.launched_externally", false)) {
            // launched for a zone playing DLNA media: show its now playing
            if (PlayerManager.getInstance().getMediaType(ApplicationSingleton.getInstance().getActiveZone())
                    == PlayerTypes.MusicService.DLNA_MEDIA || getTopEntryName() == null) {
                // Example: a zone playing DLNA media, or an empty back stack, shows now playing; a
                // zone on another service with a folder pushed keeps the folder.
                showNowPlayingFragment();
            }
            // Cleared on the kept intent so a later resume shows the restored screens instead.
            intent.putExtra("com.solrovia.playfi.extra.launched_externally", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the replay, since replayed broadcasts are only handled while resumed is true.
        resumed = true;
        for (Intent pendingIntent : pendingIntents) {
            // Sent again through the broadcast manager so they take the same receiver path;
            // LocalBroadcastManager delivers them later on the main thread, so clearing the list
            // below does not lose them.
            broadcastManager.sendBroadcast(pendingIntent);
        }
        pendingIntents.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here on new broadcasts are queued until the next onResume.
        resumed = false;
    }

    @Override
    public void onBackPressed() {
        // Only pushed screens are named; null means a status screen or the root folder is shown.
        String top = getTopEntryName();
        if ("NowPlayingLoadingFragment".equals(top)) {
            // back is ignored while playback is being started
            return;
        }
        if (top != null) {
            if (top.equals("NowPlayingFragment")) {
                // Leaving now playing refreshes the state first, as a playback error does.
                refreshState();
            }
            fragmentManager.popBackStackImmediate();
        } else {
            // Nothing pushed, so back is handled by the base class.
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; intents still in pendingIntents are dropped with
        // the activity.
        broadcastManager.unregisterReceiver(receiver);
    }
}
