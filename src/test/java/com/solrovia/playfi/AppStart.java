package com.solrovia.playfi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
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
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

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
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start (README): the app as Android starts it, under Robolectric as its host. Three stand-in
 * speakers (Kitchen on 127.0.0.2, Office on 127.0.0.3, Bedroom on 127.0.0.4), a new one waiting for
 * setup and the music services' stand-in server run on loopback, the settings point the code's addresses at them, and the launcher intent
 * starts the manifest's launcher activity with the manifest's application. Commands are read from
 * standard input, and what the screen shows is printed after each:
 * screen, tap TEXT-OR-ID, type ID TEXT, row LIST-ID N, menu, allow, deny, page PAGER-ID N,
 * seek BAR-ID N, drag LIST-ID FROM TO, swipe LIST-ID N, key ENTER|SEARCH FIELD-ID,
 * key VOLUME_UP|VOLUME_DOWN, back, turn, wait MS, shot FILE.png, quit.
 * The host does what Android and a user's hands do: it starts the activities the app asks for
 * (honouring REORDER_TO_FRONT, CLEAR_TOP and SINGLE_TOP) and hands each finished one's result to
 * the one that started it for it (or, with FORWARD_RESULT, its starter's), creates and starts the services it asks
 * for, answers permission requests as the user does, opens menus, delivers taps, swipes, drags and
 * keys, and loops the main thread with its clock following real time; after each command it prints
 * the screen, an open menu, a pending permission request, and the toasts, notifications and outside
 * pages shown since the last. Nothing of the app's own logic is here. Not a test: surefire runs
 * *Test classes only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /** What the app asked other apps to show (browser, app store ...), which the host does not start. */
    public final List<Intent> otherApps = new ArrayList<>();

    /** The services the app started, in order, each created (once) and started as Android does. */
    public final List<Intent> startedServices = new ArrayList<>();

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> startIds = new HashMap<>();
    private final Map<Activity, Map.Entry<Activity, Intent>> resultTo = new IdentityHashMap<>();
    private final Set<ShadowActivity.PermissionsRequest> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<String, String> notifications = new LinkedHashMap<>();
    private long clock;
    private int toastsShown;
    private int otherAppsShown;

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
     * (password correcthorse) with its setup page on loopback, or two with
     * -Dplayfi.start.newSpeakers=2; the phone holds a few songs. The
     * phone's Wi-Fi joins the network the app enables when it is in range and its password is
     * right, else stays on the home network; a new speaker joins the home network once its page
     * gets HomeNet's right password while the phone is on its network, or (the first waiting) by
     * WPS when the app asks the user to press the buttons.
     * The phone has its Android id and knows where it is.
     */
    private void world(StandInSpeaker kitchen, StandInSpeaker office) throws Exception {
        kitchen.setCapabilities(1L << 8); // surround front
        office.setCapabilities(1); // line-in
        StandInSpeaker bedroom = StandInSpeaker.start("127.0.0.4", "Bedroom", 30);
        bedroom.setFirmwareVersion("3.0.0.055");
        if (Boolean.getBoolean("playfi.start.surround")) { // a surround setup made earlier, its rear's update pending
            kitchen.surround(bedroom);
        }
        if (Boolean.getBoolean("playfi.start.sessions")) { // two speakers play for other controllers
            StandInSpeaker.start("127.0.0.7", "Patio", 35).playSession("Spotify");
            StandInSpeaker.start("127.0.0.8", "Garage", 25).playSession("Phone 1");
        }
        if (Boolean.getBoolean("playfi.start.miniJack")) { // something plugged into Bedroom's mini jack
            bedroom.plugMiniJack(true);
        }
        phone();

        Application app = RuntimeEnvironment.getApplication();
        String home = "HomeNet";
        String homeBssid = "02:00:00:aa:bb:cc";
        String homePassword = "correcthorse";
        StandInSetupPage page = new StandInSetupPage(0, "Play-Fi setup\nready Ae86RX79");
        System.setProperty("playfi.setup.address", page.address());
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> inRange = new ArrayList<>(Arrays.asList(
                ShadowScanResult.newInstance("PlayFiDevice1A2B3C", "02:00:00:1a:2b:3c", "[ESS]", -40, 2412),
                ShadowScanResult.newInstance(home, homeBssid, "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
        if (Integer.getInteger("playfi.start.newSpeakers", 1) == 2) { // a second new speaker waits beside the first
            inRange.add(1, ShadowScanResult.newInstance("PlayFiDevice4D5E6F", "02:00:00:4d:5e:6f", "[ESS]", -45, 2412));
        }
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
        // a new speaker (that of this network, else the first waiting) leaves its own network for the home network (once)
        java.util.function.Consumer<String> speakerJoinsHome = network -> {
            ScanResult own = null;
            for (ScanResult waiting : new ArrayList<>(inRange)) {
                if (!home.equals(waiting.SSID) && (own == null || waiting.SSID.equals(network))) {
                    own = waiting;
                }
            }
            if (own == null) {
                return;
            }
            inRange.remove(own);
            shadowOf(wifi).setScanResults(new ArrayList<>(inRange));
            if (own.SSID.equals(wifi.getConnectionInfo().getSSID().replace("\"", ""))) {
                join.accept(home, homeBssid);
            }
            try {
                StandInSpeaker.start(own.SSID.endsWith("1A2B3C") ? "127.0.0.5" : "127.0.0.6", "PlayFi Speaker", "PlayFi" + own.SSID.substring(12), 30);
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
                android.util.Pair<Integer, Boolean> last = shadowOf(wifi).getLastEnabledNetwork();
                if (last != null && last != enabled) {
                    enabled = last;
                    WifiConfiguration asked = shadowOf(wifi).getWifiConfiguration(last.first);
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
                        speakerJoinsHome.accept(wifi.getConnectionInfo().getSSID().replace("\"", ""));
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
                    main.postDelayed(() -> speakerJoinsHome.accept(null), 3000);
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

    /** The phone's own: its Android id, and its location (Seattle) as its network provider last knew it. */
    public static void phone() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0f1e2d3c4b5a6978");
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(47.6);
        here.setLongitude(-122.3);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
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
            case "menu":
                openMenu();
                break;
            case "allow":
                answer(true);
                break;
            case "deny":
                answer(false);
                break;
            case "page":
                page(words[1], Integer.parseInt(words[2]));
                break;
            case "seek":
                seek(words[1], Integer.parseInt(words[2]));
                break;
            case "drag": // the clock first catches up with the time spent typing, so what a gesture shows (an Undo) lasts into the print
                settle(0);
                String[] rows = words[2].split("\\s+");
                drag(words[1], Integer.parseInt(rows[0]), Integer.parseInt(rows[1]));
                break;
            case "swipe":
                settle(0);
                swipe(words[1], Integer.parseInt(words[2]));
                break;
            case "key":
                key(words[1], words.length > 2 ? words[2] : null);
                break;
            case "back":
                back();
                break;
            case "turn":
                turn();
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
                System.out.println("? screen | tap TEXT-OR-ID[#N] | type ID TEXT | row LIST-ID N | menu | allow | deny | page PAGER-ID N"
                        + " | seek BAR-ID N | drag LIST-ID FROM TO | swipe LIST-ID N | key ENTER|SEARCH FIELD-ID | key VOLUME_UP|VOLUME_DOWN | back | turn | wait MS | shot FILE.png | quit");
        }
        return true;
    }

    /**
     * Taps the visible view with this text or id name as a finger does: a press and a release at
     * its centre, taken by the view or else by the nearest view holding it that takes a touch
     * (which clicks it); an item of an open menu by its title, a row of a list as the list's item
     * click; a disabled view takes the touch and clicks nothing.
     */
    public void tap(String key) {
        if (pick(key)) {
            return;
        }
        View row = find(key);
        float x = row.getWidth() / 2f;
        float y = row.getHeight() / 2f;
        boolean clicked = false;
        while (!disabled(row) && !(clicked = press(row, x, y)) && row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            x += row.getLeft() - ((View) row.getParent()).getScrollX();
            y += row.getTop() - ((View) row.getParent()).getScrollY();
            row = (View) row.getParent();
        }
        if (clicked && row.isPressed() && !row.isAttachedToWindow()) {
            tap(key); // its list was rebuilt under the finger, which lifted off a view no longer shown: a user taps again
            return;
        }
        if (!clicked && disabled(row)) {
            System.out.println("  disabled: " + key + " (the tap clicks nothing)");
            return;
        }
        if (!clicked && row.getParent() instanceof AdapterView) {
            AdapterView<?> rows = (AdapterView<?>) row.getParent();
            int position = rows.getPositionForView(row);
            rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
        }
    }

    /**
     * A finger put down at (x, y) of the view and lifted, the main thread looping while it rests
     * (a view's click runs once it is lifted); false if neither the view nor one of its views
     * under the finger takes the touch.
     */
    private static boolean press(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        if (!view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y))) {
            return false;
        }
        shadowOf(Looper.getMainLooper()).idle();
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x, y));
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private static MotionEvent touch(long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return event;
    }

    /** A view that takes a finger's touch but clicks nothing, being disabled. */
    private static boolean disabled(View view) {
        return !view.isEnabled() && (view.isClickable() || view.isLongClickable());
    }

    /**
     * Puts text into the visible field with this id name, or into one without an id whose hint the
     * words begin with (`type Playlist name Evening`: the rest is the text).
     */
    public void type(String key, String text) {
        String words = (key + " " + text).trim();
        for (View root : windows()) {
            List<View> views = new ArrayList<>();
            visible(root, views);
            for (View view : views) {
                String hint = view instanceof EditText && idName(view) == null && ((EditText) view).getHint() != null
                        ? ((EditText) view).getHint().toString().trim() : null;
                if (hint != null && !hint.isEmpty() && (words + " ").toLowerCase().startsWith(hint.toLowerCase() + " ")) {
                    ((EditText) view).setText(words.substring(hint.length()).trim());
                    return;
                }
            }
        }
        ((EditText) find(key)).setText(text);
    }

    /** Picks row n of the visible list with this id name. */
    public void row(String key, int position) {
        View list = find(key);
        if (position >= (list instanceof RecyclerView ? ((RecyclerView) list).getAdapter().getItemCount() : ((AdapterView<?>) list).getCount())) {
            throw new IllegalArgumentException("the list #" + key + " has no row " + position);
        }
        if (list instanceof RecyclerView) {
            ((RecyclerView) list).findViewHolderForAdapterPosition(position).itemView.performClick();
        } else {
            AdapterView<?> rows = (AdapterView<?>) list;
            View row = rows.getChildAt(position - rows.getFirstVisiblePosition());
            rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
        }
    }

    /**
     * The top activity's options overflow opens, as a tap on its ⋮ (or the menu key where it has
     * none); where no menu opens, that the screen has no ⋮.
     */
    public void openMenu() {
        List<View> views = new ArrayList<>();
        visible(top().get().getWindow().getDecorView(), views);
        for (View view : views) {
            if (view.getClass().getSimpleName().equals("OverflowMenuButton")) {
                view.performClick();
                return;
            }
        }
        top().get().openOptionsMenu();
        if (menuList() == null) {
            System.out.println("  no ⋮ on this screen");
        }
    }

    /** The items of the open menu (the overflow or a row's popup menu), or none. */
    public List<MenuItem> menu() {
        List<MenuItem> items = new ArrayList<>();
        ListView list = menuList();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof MenuItem) {
                items.add((MenuItem) list.getAdapter().getItem(i));
            }
        }
        return items;
    }

    /** Picks the item of the open menu with this title, as a finger does; false if no menu shows it. */
    private boolean pick(String title) {
        ListView list = menuList();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MenuItem && title.equalsIgnoreCase(String.valueOf(((MenuItem) item).getTitle()).trim())) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return true;
            }
        }
        return false;
    }

    /** The list of the menu popup window on top of the activity, or null. */
    private ListView menuList() {
        for (View root : windows()) {
            ListView list = root == top().get().getWindow().getDecorView() ? null : menuList(root);
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private static ListView menuList(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() != null && ((ListView) view).getAdapter().getCount() > 0) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) instanceof MenuItem) {
                    return list;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = menuList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The system's permission dialog: Allow. */
    public void allow() {
        answer(true);
    }

    /** The system's permission dialog: Deny. */
    public void deny() {
        answer(false);
    }

    private void answer(boolean allow) {
        ActivityController<? extends Activity> asker = asker();
        if (asker == null) {
            throw new IllegalStateException("no permission request");
        }
        answer(asker.get(), allow);
    }

    /** Grants the asked permissions or not, then hands the result to the asking activity (which routes a fragment's on). */
    private void answer(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        answered.add(request);
        Application app = RuntimeEnvironment.getApplication();
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The activity whose permission request waits for an answer, top first, or null. */
    private ActivityController<? extends Activity> asker() {
        for (ActivityController<? extends Activity> activity : stack) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
            if (request != null && !answered.contains(request)) {
                return activity;
            }
        }
        return null;
    }

    /** Swipes the visible pager with this id name to page n (1: the first). */
    public void page(String key, int n) {
        ((ViewPager) find(key)).setCurrentItem(n - 1, false);
    }

    /** Drags the visible seek bar with this id name to n, with the calls a finger's drag makes. */
    public void seek(String key, int n) {
        SeekBar bar = (SeekBar) find(key);
        bar.setPressed(true);
        ReflectionHelpers.callInstanceMethod(SeekBar.class, bar, "onStartTrackingTouch");
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
                ClassParameter.from(int.class, n), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        ReflectionHelpers.callInstanceMethod(SeekBar.class, bar, "onStopTrackingTouch");
        bar.setPressed(false);
    }

    /**
     * A finger on the drag handle (the view with id name drag_handle) of row from of the visible
     * list with this id name, moved to the middle of row to and lifted there.
     */
    public void drag(String key, int from, int to) {
        ListView list = (ListView) find(key);
        List<View> views = new ArrayList<>();
        visible(listRow(list, from), views);
        for (View handle : views) {
            if ("drag_handle".equals(idName(handle))) {
                int[] grip = onScreen(handle);
                int y = onScreen(listRow(list, to))[1];
                stroke(list, grip[0], grip[1], grip[0], y, Math.max(10, Math.abs(y - grip[1]) / 10));
                return;
            }
        }
        throw new IllegalArgumentException("row " + from + " of the list #" + key + " has no drag handle");
    }

    /** A finger flung across row n of the visible list with this id name: from its middle to its right edge, lifted there. */
    public void swipe(String key, int n) {
        ListView list = (ListView) find(key);
        int[] middle = onScreen(listRow(list, n));
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        stroke(list, middle[0], middle[1], at[0] + list.getWidth() - 1, middle[1], 8);
    }

    /** The shown row n of this list. */
    private static View listRow(ListView list, int n) {
        View row = list.getChildAt(n - list.getFirstVisiblePosition());
        if (n < list.getFirstVisiblePosition() || row == null) {
            throw new IllegalArgumentException("the list #" + idName(list) + " shows no row " + n);
        }
        return row;
    }

    /** The middle of this view on the screen. */
    private static int[] onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new int[]{at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    /**
     * A finger's stroke on the screen, sent as touch events to this view: down at (x0, y0), moved in
     * even steps to (x1, y1) and lifted there, the main thread looping 16 ms between events and half
     * a second after the last (the list's drop or removal animation).
     */
    private static void stroke(View view, int x0, int y0, int x1, int y1, int steps) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= steps + 1; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int step = Math.min(i, steps);
            MotionEvent event = touch(down, action, x0 + (x1 - x0) * step / (float) steps, y0 + (y1 - y0) * step / (float) steps);
            event.offsetLocation(-at[0], -at[1]);
            view.dispatchTouchEvent(event);
            event.recycle();
            loop(i > steps ? 500 : 16);
        }
    }

    /**
     * Loops the main thread for ms as a phone's does, its clock moving on a millisecond with each
     * message, so that work which posts itself again at once (an animation's next step) runs its
     * course instead of holding the clock.
     */
    private static void loop(long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long end = SystemClock.uptimeMillis() + ms; SystemClock.uptimeMillis() < end; ) {
            long next = main.getNextScheduledTaskTime().toMillis();
            if (next > 0 && next <= SystemClock.uptimeMillis()) {
                main.runOneTask();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        }
    }

    /**
     * A key: ENTER (a hardware Enter, which the field hands its editor action listener) or SEARCH
     * (the keyboard's search action) to the visible field with this id name; VOLUME_UP or
     * VOLUME_DOWN to the activity.
     */
    public void key(String name, String field) {
        if (name.equals("SEARCH")) {
            ((TextView) find(field)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            return;
        }
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            throw new IllegalArgumentException("no key " + name);
        }
        if (field != null) {
            View view = find(field);
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else {
            top().get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            top().get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    /**
     * The back key, to the window on top that takes keys as Android hands it: an open menu's popup
     * (which closes) or a dialog (a cancelable one closes, a non-cancelable one keeps it); else to
     * the activity.
     */
    public void back() {
        if (stack.isEmpty()) {
            System.out.println("  the app has closed");
            return;
        }
        View window = windows().get(0);
        if (window != top().get().getWindow().getDecorView() && window.getVisibility() == View.VISIBLE
                && (((WindowManager.LayoutParams) window.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
        top().get().onBackPressed();
    }

    /**
     * The phone turned: the top activity's orientation flips, and the activity, which handles no
     * configuration change itself, is recreated as Android does, its saved state handed back.
     */
    public void turn() {
        android.content.res.Configuration turned = new android.content.res.Configuration(top().get().getResources().getConfiguration());
        boolean upright = turned.orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        turned.orientation = upright ? android.content.res.Configuration.ORIENTATION_LANDSCAPE : android.content.res.Configuration.ORIENTATION_PORTRAIT;
        int width = turned.screenWidthDp;
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = width;
        Map.Entry<Activity, Intent> to = resultTo.remove(top().get());
        top().configurationChange(turned).visible(); // the new window shown, as Android shows it
        if (to != null) {
            resultTo.put(top().get(), to);
        }
    }

    private ActivityController<? extends Activity> top() {
        return stack.peek();
    }

    private void push(Intent intent) throws ClassNotFoundException {
        Activity caller = stack.isEmpty() ? null : top().get();
        if (!stack.isEmpty()) {
            top().pause().stop();
        }
        stack.push(build(intent));
        // where its result goes: its starter's, if started for a result, or (forwarded) the one its starter's would have gone to
        Map<Intent.FilterComparison, Object> requests = ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(
                ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()), "intentRequestCodeMap");
        Object request = requests.get(new Intent.FilterComparison(intent));
        if (caller != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
            Map.Entry<Activity, Intent> forwarded = resultTo.remove(caller);
            if (forwarded != null) {
                resultTo.put(top().get(), forwarded);
            }
        } else if (caller != null && request != null && (Integer) ReflectionHelpers.getField(request, "requestCode") >= 0) {
            resultTo.put(top().get(), new java.util.AbstractMap.SimpleEntry<>(caller, intent));
        }
    }

    /** Hands a finished activity's result to the activity it goes to, as Android does before that one resumes. */
    private void deliverResult(Activity finished) {
        Map.Entry<Activity, Intent> to = resultTo.remove(finished);
        if (to != null && !to.getKey().isDestroyed()) {
            shadowOf(to.getKey()).receiveResult(to.getValue(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> build(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Starts an activity as Android does with the flags the app uses: REORDER_TO_FRONT brings the
     * running one to the front, CLEAR_TOP finishes those above it (and, without SINGLE_TOP, it too,
     * for a new one), SINGLE_TOP on the top one gives it the intent; the one kept gets onNewIntent.
     */
    private void start(Intent next) throws ClassNotFoundException {
        ActivityController<? extends Activity> running = null;
        for (ActivityController<? extends Activity> activity : stack) {
            if (activity.get().getClass().getName().equals(next.getComponent().getClassName()) && !activity.get().isFinishing()) {
                running = activity;
                break;
            }
        }
        boolean clear = (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        boolean reorder = (next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
        boolean singleTop = (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (running == null || !(clear || reorder || (singleTop && running == top()))) {
            push(next);
            return;
        }
        top().pause();
        if (running == top() && (singleTop || !clear)) {
            running.newIntent(next).resume();
            return;
        }
        top().stop();
        if (clear) {
            while (top() != running) {
                finish(stack.pop());
            }
            if (!singleTop) {
                finish(stack.pop());
                stack.push(build(next));
                return;
            }
        } else {
            stack.remove(running);
            stack.push(running);
        }
        running.newIntent(next).restart().resume();
    }

    /** Destroys a stopped activity that the system finishes. */
    private static void finish(ActivityController<? extends Activity> activity) {
        ReflectionHelpers.setField(Activity.class, activity.get(), "mFinished", true);
        activity.destroy();
    }

    /**
     * Loops the main thread for about ms, its clock following real time, starting the activities
     * and services the app asks for, closing finished ones and answering a permission request at
     * once where every permission asked is granted already (as Android does).
     */
    public void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clock == 0 ? 0 : Math.max(0, now - clock)));
            clock = now;
            Application app = RuntimeEnvironment.getApplication();
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    continue; // the system's permission dialog: shown as the request, answered by allow or deny
                } else if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                    otherApps.add(next);
                } else {
                    start(next);
                }
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                startService(next);
            }
            while ((next = shadowOf(app).getNextStoppedService()) != null) {
                stopService(next.getComponent() == null ? null : next.getComponent().getClassName());
            }
            for (Map.Entry<String, ServiceController<? extends Service>> service : new ArrayList<>(services.entrySet())) {
                org.robolectric.shadows.ShadowService shadow = shadowOf(service.getValue().get());
                int last = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
                if (shadow.isStoppedBySelf() && (last == 0 || last == startIds.get(service.getKey()))) {
                    stopService(service.getKey());
                }
            }
            for (ActivityController<? extends Activity> activity : new ArrayList<>(stack)) {
                if (activity != top() && activity.get().isFinishing()) {
                    stack.remove(activity);
                    activity.destroy();
                    deliverResult(activity.get());
                }
            }
            boolean popped = false;
            while (!stack.isEmpty() && top().get().isFinishing()) {
                ActivityController<? extends Activity> finished = stack.pop();
                // the top one stops; those under it, finished by its result, were stopped already
                deliverResult((popped ? finished : finished.pause().stop()).destroy().get());
                popped = true;
            }
            if (popped && !stack.isEmpty()) {
                top().restart().resume();
            }
            ActivityController<? extends Activity> asker = asker();
            if (asker != null) {
                ShadowActivity.PermissionsRequest request = shadowOf(asker.get()).getLastRequestedPermission();
                boolean granted = true;
                for (String permission : request.requestedPermissions) {
                    granted &= app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                }
                if (granted) {
                    answer(asker.get(), true);
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end && !stack.isEmpty());
    }

    /** Creates the service (once) and starts it with this intent, as Android does. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo found = intent.getComponent() != null ? null : app.getPackageManager().resolveService(intent, 0);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : found == null ? null : found.serviceInfo.name;
        if (name == null) {
            return;
        }
        startedServices.add(intent);
        try {
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
                startIds.put(name, 0);
            }
            startIds.put(name, startIds.get(name) + 1);
            service.withIntent(intent).startCommand(0, startIds.get(name));
        } catch (ClassNotFoundException | RuntimeException e) {
            System.out.println("! service " + name + ": " + e);
        }
    }

    /** Destroys the running service of this class, if any. */
    private void stopService(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) {
            startIds.remove(name);
            service.destroy();
        }
    }

    /**
     * The view that shows this text, or has this id name, among the visible ones (a dialog's or a
     * popup's before the activity's under it); a view with neither by its content description.
     * KEY#N: the Nth of them, top first (the same name in two places of a screen).
     */
    public View find(String key) {
        String[] nth = key.split("#(?=\\d+$)");
        int skip = nth.length > 1 ? Integer.parseInt(nth[1]) - 1 : 0;
        key = nth[0];
        for (View root : windows()) {
            List<View> views = new ArrayList<>();
            visible(root, views);
            for (View view : views) {
                if (key.equals(idName(view)) && skip-- == 0) {
                    return view;
                }
            }
            for (View view : views) {
                if (view instanceof TextView && key.equalsIgnoreCase(((TextView) view).getText().toString().trim()) && skip-- == 0) {
                    return view;
                }
            }
            for (View view : views) {
                if (view.getContentDescription() != null && key.equalsIgnoreCase(view.getContentDescription().toString().trim()) && skip-- == 0) {
                    return view;
                }
            }
        }
        throw new IllegalArgumentException("no visible view " + key);
    }

    /** The windows on the top activity a user sees, top first: its dialogs and popups, then its own. */
    private List<View> windows() {
        Activity activity = top().get();
        View own = activity.getWindow().getDecorView();
        List<View> windows = new ArrayList<>();
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = all.size() - 1; i >= 0; i--) {
            Context owner = all.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (all.get(i) != own && owner == activity) {
                windows.add(all.get(i));
            }
        }
        windows.add(own);
        return windows;
    }

    /** The shown views under this one; of a pager, only its current page. */
    private static void visible(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (!(view instanceof ViewPager) || current((ViewPager) view, group.getChildAt(i))) {
                    visible(group.getChildAt(i), out);
                }
            }
        }
    }

    private static boolean current(ViewPager pager, View child) {
        if (((ViewPager.LayoutParams) child.getLayoutParams()).isDecor) {
            return true;
        }
        Object page = ReflectionHelpers.callInstanceMethod(ViewPager.class, pager, "infoForChild", ClassParameter.from(View.class, child));
        return page != null && (int) ReflectionHelpers.getField(page, "position") == pager.getCurrentItem();
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        if (view.getId() >>> 24 == 0) {
            return Integer.toString(view.getId());
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return Integer.toString(view.getId());
        }
    }

    /**
     * Prints the screen (the activity and its visible fragments, then the visible views of its
     * window and of the dialogs on it), an open menu's items, a waiting permission request, and
     * the toasts, notifications and outside pages shown since the last print.
     */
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
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (i == windows.size() - 1 || menuList(windows.get(i)) == null) {
                visible(windows.get(i), views);
            }
        }
        for (View view : views) {
            String id = idName(view);
            String text = view instanceof TextView ? ((TextView) view).getText().toString().trim() : "";
            if (view instanceof EditText && text.isEmpty() && ((EditText) view).getHint() != null) {
                text = "(" + ((EditText) view).getHint() + ")";
            }
            if (id == null && text.isEmpty() && view.getContentDescription() != null && !(view instanceof ViewGroup)) {
                text = "<" + view.getContentDescription().toString().trim() + ">";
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
            if (view instanceof SeekBar) {
                line.append(" [").append(((SeekBar) view).getProgress()).append('/').append(((SeekBar) view).getMax()).append(']');
            }
            if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
                line.append(" page ").append(((ViewPager) view).getCurrentItem() + 1).append(" of ").append(((ViewPager) view).getAdapter().getCount());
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
        StringBuilder items = new StringBuilder();
        for (MenuItem item : menu()) {
            if (item.isVisible()) {
                items.append(items.length() > 0 ? " | " : "").append(item.getTitle()).append(item.isEnabled() ? "" : " [disabled]");
            }
        }
        if (items.length() > 0) {
            System.out.println("  menu: " + items);
        }
        ActivityController<? extends Activity> asker = asker();
        if (asker != null) {
            System.out.println("  permission request: " + String.join(", ", shadowOf(asker.get()).getLastRequestedPermission().requestedPermissions) + "  (allow | deny)");
        }
        Application app = RuntimeEnvironment.getApplication();
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            Object text = ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text");
            System.out.println("  toast: " + text);
        }
        Map<String, String> shown = new LinkedHashMap<>();
        for (StatusBarNotification posted : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            Notification note = posted.getNotification();
            String text = note.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + note.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (note.extras.getCharSequence(Notification.EXTRA_TITLE) == null && note.contentView != null) {
                List<View> custom = new ArrayList<>();
                visible(note.contentView.apply(app, new FrameLayout(app)), custom);
                List<String> texts = new ArrayList<>();
                for (View view : custom) {
                    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                        texts.add(((TextView) view).getText().toString().trim());
                    }
                }
                text = String.join(" - ", texts);
            }
            shown.put(posted.getTag() + ":" + posted.getId(), text);
            if (!text.equals(notifications.get(posted.getTag() + ":" + posted.getId()))) {
                System.out.println("  notification: " + text);
            }
        }
        notifications.clear();
        notifications.putAll(shown);
        for (; otherAppsShown < otherApps.size(); otherAppsShown++) {
            Intent outside = otherApps.get(otherAppsShown);
            System.out.println("  opened outside: " + outside.getAction() + (outside.getData() != null ? " " + outside.getData() : "")
                    + (outside.getCategories() != null ? " " + outside.getCategories() : ""));
        }
    }
}
