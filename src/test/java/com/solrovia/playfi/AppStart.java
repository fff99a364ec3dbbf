package com.solrovia.playfi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.solrovia.playfi.sdk.core.MediaStoreFixture;
import com.solrovia.playfi.setup.SetupWpsRouterActivity;
import com.solrovia.playfi.stubs.StandInMusicServer;
import com.solrovia.playfi.stubs.StandInSetupPage;
import com.solrovia.playfi.stubs.StandInSiriusXmApi;
import com.solrovia.playfi.stubs.StandInSpeaker;
import com.solrovia.playfi.widget.AsyncTaskExecutorService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start (README): the app as Android starts it, under Robolectric as its host. Two stand-in
 * speakers (Kitchen on 127.0.0.2, Office on 127.0.0.3) and the music services' stand-in server
 * run on loopback, the settings point the code's addresses at them, and the launcher intent
 * starts the manifest's launcher activity with the manifest's application. Commands are read from
 * standard input, and what the screen shows is printed after each:
 * screen, tap TEXT-OR-ID, type ID TEXT, row LIST-ID N, back, wait MS, shot FILE.png, quit.
 * The host starts the activities the app asks for, delivers taps and keys and loops the main
 * thread; nothing of the app's own logic is here. Not a test: surefire runs *Test classes only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /** What the app asked other apps to show (browser, app store ...), which the host does not start. */
    public final List<Intent> otherApps = new ArrayList<>();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StandInSpeaker kitchen = StandInSpeaker.start("127.0.0.2", "Kitchen", 40);
        StandInSpeaker office = StandInSpeaker.start("127.0.0.3", "Office", 20);
        world(kitchen, office);
        standIns();
        launch();
        print();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].isEmpty()) {
                continue;
            }
            try {
                if (!command(words)) {
                    break;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle(300);
            print();
        }
    }

    /**
     * The start's world (README, "The start"): Kitchen can front a surround setup, Office has a
     * line-in and can be its rear, Bedroom (127.0.0.4) runs firmware older than the app's bundle; a
     * new speaker waits for setup on its own Wi-Fi network beside the home network HomeNet
     * (password correcthorse) with its setup page on loopback; the phone holds a few songs. The
     * phone's Wi-Fi joins the network the app enables when it is in range and its password is
     * right, else stays on the home network; the new speaker joins the home network once its page
     * gets HomeNet's right password, or by WPS when the app asks the user to press the buttons.
     */
    private void world(StandInSpeaker kitchen, StandInSpeaker office) throws Exception {
        kitchen.setCapabilities(1L << 8); // surround front
        office.setCapabilities(1); // line-in
        StandInSpeaker.start("127.0.0.4", "Bedroom", 30).setFirmwareVersion("3.0.0.055");

        Application app = RuntimeEnvironment.getApplication();
        String home = "HomeNet";
        String homeBssid = "02:00:00:aa:bb:cc";
        String homePassword = "correcthorse";
        String own = "PlayFiDevice1A2B3C";
        StandInSetupPage page = new StandInSetupPage(0, "Play-Fi setup\nready Ae86RX79");
        System.setProperty("playfi.setup.address", page.address());
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> inRange = new ArrayList<>(Arrays.asList(
                ShadowScanResult.newInstance(own, "02:00:00:1a:2b:3c", "[ESS]", -40, 2412),
                ShadowScanResult.newInstance(home, homeBssid, "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
        shadowOf(wifi).setScanResults(new ArrayList<>(inRange));
        Handler main = new Handler(Looper.getMainLooper());
        // the phone's Wi-Fi leaves its network and joins this one, as Android reports it
        java.util.function.BiConsumer<String, String> join = (ssid, bssid) -> main.post(() -> {
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (NetworkInfo.State state : new NetworkInfo.State[]{NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED}) {
                if (state == NetworkInfo.State.CONNECTED) {
                    WifiInfo connection = ShadowWifiInfo.newInstance();
                    shadowOf(connection).setSSID(ssid);
                    shadowOf(connection).setBSSID(bssid);
                    shadowOf(wifi).setConnectionInfo(connection);
                }
                NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state);
                shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
                shadowOf(connectivity).setActiveNetworkInfo(state == NetworkInfo.State.CONNECTED ? info : null);
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        });
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setSSID(home);
        shadowOf(connection).setBSSID(homeBssid);
        shadowOf(wifi).setConnectionInfo(connection);
        // the new speaker leaves its own network for the home network (once)
        java.util.concurrent.atomic.AtomicBoolean joined = new java.util.concurrent.atomic.AtomicBoolean();
        Runnable speakerJoinsHome = () -> {
            if (joined.getAndSet(true)) {
                return;
            }
            inRange.remove(0);
            shadowOf(wifi).setScanResults(new ArrayList<>(inRange));
            if (own.equals(wifi.getConnectionInfo().getSSID().replace("\"", ""))) {
                join.accept(home, homeBssid);
            }
            try {
                StandInSpeaker.start("127.0.0.5", "PlayFi Speaker", "PlayFi1A2B3C", 30);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        };
        Thread air = new Thread(() -> {
            Object enabled = null;
            for (int uploads = 0; ; ) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
                Object last = shadowOf(wifi).getLastEnabledNetwork();
                if (last != null && last != enabled) {
                    enabled = last;
                    WifiConfiguration asked = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
                    String ssid = asked == null || asked.SSID == null ? "" : asked.SSID.replace("\"", "");
                    for (ScanResult network : new ArrayList<>(inRange)) {
                        boolean open = !network.capabilities.contains("PSK") && !network.capabilities.contains("WEP");
                        if (network.SSID.equals(ssid) && (open || ("\"" + homePassword + "\"").equals(asked.preSharedKey))) {
                            join.accept(network.SSID, network.BSSID);
                        }
                    }
                }
                List<Map<String, String>> posted = page.uploads();
                for (; uploads < posted.size(); uploads++) {
                    if (home.equals(posted.get(uploads).get("ssid")) && homePassword.equals(posted.get(uploads).get("passkey"))) {
                        speakerJoinsHome.run();
                    }
                }
            }
        }, "the start's Wi-Fi");
        air.setDaemon(true);
        air.start();
        // WPS: the user presses the buttons on the speaker and the router when the app asks for it
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) {
                if (activity instanceof SetupWpsRouterActivity) {
                    main.postDelayed(speakerJoinsHome, 3000);
                }
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });

        // the phone's songs, in its media store as the tests' fixture keeps it
        Robolectric.setupContentProvider(MediaStoreFixture.class, "media");
        File music = Files.createTempDirectory("phone-music").toFile();
        String[][] songs = {{"Alpha", "The Testers", "Loops"}, {"Beta", "The Testers", "Loops"},
                {"Gamma", "Other Band", "Echoes"}, {"Delta", "Other Band", "Echoes"}};
        List<Long> ids = new ArrayList<>();
        for (String[] song : songs) {
            File album = new File(music, song[2]);
            album.mkdir();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, TestSupport.wav(album, song[0] + ".wav", 20).getPath());
            values.put(MediaStore.Audio.Media.TITLE, song[0]);
            values.put(MediaStore.Audio.Media.ARTIST, song[1]);
            values.put(MediaStore.Audio.Media.ALBUM, song[2]);
            values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            ids.add(ContentUris.parseId(app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)));
        }
        ContentValues genre = new ContentValues();
        genre.put(MediaStore.Audio.Genres.NAME, "Jazz");
        long jazz = ContentUris.parseId(app.getContentResolver().insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genre));
        ContentValues playlist = new ContentValues();
        playlist.put(MediaStore.Audio.Playlists.NAME, "Road Trip");
        long roadTrip = ContentUris.parseId(app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist));
        for (int i = 1; i < 3; i++) { // Beta and Gamma in the playlist, Gamma and Delta in Jazz
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids.get(i));
            member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            app.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", roadTrip), member);
            ContentValues jazzMember = new ContentValues();
            jazzMember.put(MediaStore.Audio.Genres.Members.AUDIO_ID, ids.get(i + 1));
            app.getContentResolver().insert(MediaStore.Audio.Genres.Members.getContentUri("external", jazz), jazzMember);
        }
    }

    /**
     * The settings (README) pointing the speakers' broadcast and every service's address at the
     * stand-ins on this machine, with the music services' stand-in server started.
     */
    public static void standIns() throws Exception {
        System.setProperty("playfi.broadcast.address", StandInSpeaker.LOOPBACK_BROADCAST);
        // each service's address pointed at its stand-in on the music server (README, settings)
        String base = StandInMusicServer.start().baseUrl();
        for (String service : new String[]{"deezer", "vtuner", "kkbox", "pandora", "googleplaymusic", "rhapsody", "beats"}) {
            System.setProperty("playfi." + service + ".url", base + "/" + service + "/");
        }
        System.setProperty("playfi.siriusxm.url", base + "/siriusxm");
        System.setProperty("playfi.tidal.images.url", base + "/tidal/images/");
        System.setProperty("playfi.rhapsody.images", base + "/rhapsody/images/");
        System.setProperty("playfi.beats.images", base + "/beats/images/");
        for (String clock : new String[]{"qobuz", "tunein", "amazon"}) {
            System.setProperty("playfi." + clock + ".ntp", "");
        }
        // an address of its own: the SiriusXM SDK tests run theirs on 127.0.19.1 in another sandbox
        StandInSiriusXmApi.startNtp("127.0.29.1");
        System.setProperty("playfi.siriusxm.ntp", "127.0.29.1");
    }

    /**
     * The phone on the home Wi-Fi, where the speakers are, and the manifest's launcher activity
     * started by the launcher intent; the main thread then runs for a second.
     */
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // Robolectric hands a bindService caller no binder: the service the screens bind to is created as Android creates it
        Intent bound = new Intent(app, AsyncTaskExecutorService.class);
        IBinder binder = Robolectric.buildService(AsyncTaskExecutorService.class, bound).create().get().onBind(bound);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bound, bound.getComponent(), binder);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        launcher.setClassName(app, found.get(0).activityInfo.name);
        push(launcher);
        settle(1000);
    }

    /** Closes every activity still open, top first, as leaving the app does. */
    public void close() {
        if (!stack.isEmpty()) {
            stack.pop().pause().stop().destroy();
        }
        while (!stack.isEmpty()) {
            stack.pop().destroy();
        }
    }

    /** The activity on top, or null once the app has closed. */
    public Activity current() {
        return stack.isEmpty() ? null : top().get();
    }

    /** Runs one command; false for quit. */
    private boolean command(String[] words) throws Exception {
        switch (words[0]) {
            case "quit":
                return false;
            case "screen":
                break;
            case "tap":
                tap(words.length > 2 ? words[1] + " " + words[2] : words[1]);
                break;
            case "type":
                type(words[1], words.length > 2 ? words[2] : "");
                break;
            case "row":
                row(words[1], Integer.parseInt(words[2]));
                break;
            case "back":
                back();
                break;
            case "wait":
                settle(Long.parseLong(words[1]));
                break;
            case "shot":
                View root = top().get().getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream(words[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + words[1]);
                break;
            default:
                System.out.println("? screen | tap TEXT-OR-ID | type ID TEXT | row LIST-ID N | back | wait MS | shot FILE.png | quit");
        }
        return true;
    }

    /** Clicks the visible view with this text or id name (or the row holding it). */
    public void tap(String key) {
        View view = find(key);
        if (!view.performClick() && view.getParent() instanceof View) {
            ((View) view.getParent()).performClick();
        }
    }

    /** Puts text into the visible field with this id name. */
    public void type(String key, String text) {
        ((EditText) find(key)).setText(text);
    }

    /** Picks row n of the visible list with this id name. */
    public void row(String key, int position) {
        View list = find(key);
        if (list instanceof RecyclerView) {
            ((RecyclerView) list).findViewHolderForAdapterPosition(position).itemView.performClick();
        } else {
            AdapterView<?> rows = (AdapterView<?>) list;
            View row = rows.getChildAt(position - rows.getFirstVisiblePosition());
            rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
        }
    }

    /** The back key. */
    public void back() {
        top().get().onBackPressed();
    }

    private ActivityController<? extends Activity> top() {
        return stack.peek();
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent) throws ClassNotFoundException {
        if (!stack.isEmpty()) {
            top().pause().stop();
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** Loops the main thread for about ms, starting the activities the app asks for and closing finished ones. */
    public void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    otherApps.add(next);
                } else {
                    push(next);
                }
            }
            while (!stack.isEmpty() && top().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    top().restart().resume();
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end && !stack.isEmpty());
    }

    /** The view that shows this text, or has this id name, among the visible ones. */
    public View find(String key) {
        for (View root : windows()) {
            List<View> views = new ArrayList<>();
            visible(root, views);
            for (View view : views) {
                if (key.equals(idName(view))) {
                    return view;
                }
            }
            for (View view : views) {
                if (view instanceof TextView && key.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
                    return view;
                }
            }
        }
        throw new IllegalArgumentException("no visible view " + key);
    }

    /** The top activity's window, then the dialog it shows on top, if any (the views a user sees). */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        windows.add(top().get().getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        if (dialog != null && dialog.isShowing() && owner == top().get()) {
            windows.add(dialog.getWindow().getDecorView());
        }
        return windows;
    }

    private static void visible(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visible(group.getChildAt(i), out);
            }
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return Integer.toString(view.getId());
        }
    }

    public void print() {
        if (stack.isEmpty()) {
            System.out.println("== (no activity: the app has closed)");
            return;
        }
        Activity activity = top().get();
        StringBuilder fragments = new StringBuilder();
        if (activity instanceof FragmentActivity) {
            List<Fragment> added = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            for (Fragment fragment : added == null ? new ArrayList<Fragment>() : added) {
                if (fragment != null && fragment.isVisible()) {
                    fragments.append(' ').append(fragment.getClass().getSimpleName());
                }
            }
        }
        System.out.println("== " + activity.getClass().getSimpleName() + (fragments.length() > 0 ? "  [" + fragments.toString().trim() + "]" : ""));
        List<View> views = new ArrayList<>();
        for (View root : windows()) {
            visible(root, views);
        }
        for (View view : views) {
            String id = idName(view);
            String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
            if (view instanceof EditText && text.isEmpty() && ((EditText) view).getHint() != null) {
                text = "(" + ((EditText) view).getHint() + ")";
            }
            boolean list = view instanceof AdapterView || view instanceof RecyclerView;
            if ((id == null || id.startsWith("action_bar") || id.equals("content")) && text.isEmpty() && !list) {
                continue;
            }
            StringBuilder line = new StringBuilder("  ").append(view.getClass().getSimpleName());
            if (id != null) {
                line.append(" #").append(id);
            }
            if (!text.isEmpty()) {
                line.append(" \"").append(text.replace('\n', ' ')).append('"');
            }
            if (view instanceof CompoundButton) {
                line.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
            }
            if (!view.isEnabled()) {
                line.append(" [disabled]");
            }
            if (view instanceof AdapterView) {
                line.append(" rows=").append(((AdapterView<?>) view).getCount());
            } else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
                line.append(" rows=").append(((RecyclerView) view).getAdapter().getItemCount());
            }
            System.out.println(line);
        }
    }
}
