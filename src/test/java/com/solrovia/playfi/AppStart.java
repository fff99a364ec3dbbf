package com.solrovia.playfi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.solrovia.playfi.stubs.StandInMusicServer;
import com.solrovia.playfi.stubs.StandInSiriusXmApi;
import com.solrovia.playfi.stubs.StandInSpeaker;
import com.solrovia.playfi.widget.AsyncTaskExecutorService;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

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
        StandInSpeaker.start("127.0.0.2", "Kitchen", 40);
        StandInSpeaker.start("127.0.0.3", "Office", 20);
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
