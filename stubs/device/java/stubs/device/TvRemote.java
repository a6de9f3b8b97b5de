/*
 * Stand-in for the TV and its remote control (not part of the app, not a test). Run by run-tv.sh through
 * org.junit.runner.JUnitCore under Robolectric on a TV-sized screen. It starts the backend replacement
 * (stubs/backend), starts the activity that the manifest names for the LEANBACK_LAUNCHER intent and follows
 * the activities the app starts, then reads remote-control lines from standard input (or the file named
 * by -Dtv.keys):
 *   DPAD_UP, CHANNEL_UP, 0 ... 9, MEDIA_PLAY_PAUSE, ...  any KeyEvent KEYCODE_ name without the prefix:
 *                    a key press (down + up) handed to the focused window (a dialog or popup that can take
 *                    focus, else the activity)
 *   text SOME TEXT   typed into the focused field, as a keyboard (input method) commits it
 *   tap X Y          a touch at a point of the screen (pixels; the screen is 960 x 540)
 *   wait N           N seconds during which the main looper, timers and clock run
 *   screen           prints the front activity, focused view, texts shown, latest toast and the player
 *   shot FILE        writes a PNG of the screen with its dialogs and popups
 *   launch           the app's launcher icon pressed again (the LEANBACK_LAUNCHER start, as at the beginning)
 *   boot             the TV restarts: the app's activities and services end, its SharedPreferences stay, and
 *                    BOOT_COMPLETED goes to the receivers that the manifest registers for it
 *   screen-off       the ACTION_SCREEN_OFF broadcast, as the system sends it (to receivers registered at run time)
 *   screen-on        the ACTION_SCREEN_ON broadcast, likewise
 *   quit
 * After the app closes its last activity the session waits for launch, boot, screen-on or quit (services may still
 * run).
 * A service that the app starts is created and started (onCreate, onStartCommand) and stopService destroys it.
 * It only hands keys, text and taps to the app and shows what the app shows: it calls none of the app's
 * own classes. Its name does not look like a test, so `mvn test` does not run it.
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubs.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvRemote {
    /** Step of the main looper's clock, matched by a real sleep so replies from other threads arrive. */
    private static final long STEP_MS = 20;
    private static final String[] STATES = {"?", "IDLE", "BUFFERING", "READY", "ENDED"};

    /** The app's activities, bottom to top, as the system's back stack would hold them. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The app's running services, by component. */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startIds;
    private View focusedWindow;

    /** A line the stand-in cannot carry out; the app goes on. */
    private static final class Usage extends RuntimeException {
        Usage(String message) { super(message); }
    }

    @Test
    public void run() throws Exception {
        BackendStub.start();
        try {
            Instrumentation instrumentation =
                    ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
            instrumentation.setInTouchMode(false); // a TV with a remote is not in touch mode
            Context app = RuntimeEnvironment.getApplication();
            // A TV has an ANDROID_ID; Robolectric's device has none until it is set.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "tv-remote-box");
            command("launch");
            String file = System.getProperty("tv.keys", "");
            BufferedReader in = new BufferedReader(file.isEmpty()
                    ? new InputStreamReader(System.in, StandardCharsets.UTF_8)
                    : new FileReader(file, StandardCharsets.UTF_8));
            System.out.println("TV ready. Keys by KeyEvent name, text ..., tap X Y, wait N, screen, shot FILE, launch, "
                    + "boot, screen-off, screen-on, quit");
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                if (line.equals("quit")) break;
                boolean running = !stack.isEmpty();
                try {
                    command(line);
                } catch (Usage | NumberFormatException | IndexOutOfBoundsException e) {
                    System.out.println("?? " + e.getMessage());
                }
                if (running && stack.isEmpty()) {
                    System.out.println((line.equals("boot") ? "No activity of the app runs after the boot."
                            : "The app closed its last activity.") + " Waiting for launch, boot, screen-on or quit.");
                }
            }
        } finally {
            BackendStub.stop();
        }
    }

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "wait": tick(Math.round(Double.parseDouble(arg) * 1000)); break;
            case "screen": screen(); break;
            case "shot": shot(arg); break;
            case "launch": {
                if (!stack.isEmpty()) {
                    System.out.println("(the app's task is already in front)");
                    break;
                }
                Context app = RuntimeEnvironment.getApplication();
                launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                        .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                tick(500);
                break;
            }
            case "boot": boot(); tick(500); break;
            case "screen-off": screenBroadcast(Intent.ACTION_SCREEN_OFF); tick(200); break;
            case "screen-on": screenBroadcast(Intent.ACTION_SCREEN_ON); tick(200); break;
            case "text": type(line.substring(line.indexOf(' ') + 1)); tick(200); break;
            case "tap": {
                String[] xy = arg.split("\\s+");
                tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                tick(200);
                break;
            }
            default: key(w[0]); tick(200);
        }
    }

    // ---- the system side: activities and windows ----

    /** Starts the activity an intent names (or that the package manager resolves), pausing the one in front. */
    private void launch(Intent intent) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            ResolveInfo ri = found.isEmpty() ? null : found.get(0);
            if (ri == null) {
                System.out.println("(no activity answers " + intent + ")");
                return;
            }
            cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            intent = new Intent(intent).setComponent(cn);
        }
        if (!cn.getPackageName().equals(app.getPackageName())) {
            System.out.println("(the app asked another app for " + intent + ")");
            return;
        }
        // The activity in front is resumed, the ones below it stopped, as in the system's back stack.
        ActivityController<? extends Activity> prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (prev != null) prev.pause();
        Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent);
        stack.add(next);
        next.setup();
        if (prev != null) prev.stop();
    }

    /** Starts and stops the services the app asked for, as the system runs them. */
    private void services() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent s;
        while ((s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ComponentName cn = s.getComponent();
            if (cn == null) {
                ResolveInfo ri = app.getPackageManager().resolveService(s, 0);
                cn = ri == null ? null : new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
            }
            if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
                System.out.println("(no service of the app answers " + s + ")");
                continue;
            }
            ServiceController<? extends Service> c = services.get(cn);
            if (c == null) {
                c = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), s).create();
                services.put(cn, c);
            }
            c.withIntent(s).startCommand(0, ++startIds);
        }
        while ((s = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            ComponentName cn = s.getComponent();
            ServiceController<? extends Service> c = cn == null ? null : services.remove(cn);
            if (c != null) c.destroy();
        }
    }

    /**
     * The TV restarts: the app's activities and services end (the resumed one is paused and stopped first, as
     * at shutdown), what it started but the system had not yet run is dropped, its SharedPreferences stay, and
     * BOOT_COMPLETED goes to each receiver that the manifest registers for it, as the system delivers it.
     */
    private void boot() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.remove(i);
            (i == stack.size() && !c.get().isFinishing() ? c.pause().stop() : c).destroy();
        }
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
        ShadowLooper.idleMainLooper();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
            // stopService calls of the ended app: nothing runs any more
        }
        focusedWindow = null;
        Intent booted = new Intent(Intent.ACTION_BOOT_COMPLETED);
        for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(booted, 0)) {
            if (!ri.activityInfo.packageName.equals(app.getPackageName())) continue;
            BroadcastReceiver r = Class.forName(ri.activityInfo.name).asSubclass(BroadcastReceiver.class)
                    .getDeclaredConstructor().newInstance();
            r.onReceive(app, new Intent(booted).setComponent(
                    new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name)));
        }
        follow();
    }

    /** A screen broadcast: the system sends it only to receivers registered at run time. */
    private void screenBroadcast(String action) {
        Intent intent = new Intent(action).addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** Starts what the app asked for, destroys finished activities, gives window focus to the front window. */
    private void follow() throws Exception {
        services();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) launch(next);
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) continue;
            boolean top = i == stack.size() - 1;
            stack.remove(i);
            (top ? c.pause().stop() : c).destroy();
            if (top && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
        }
        View front = frontWindow();
        if (front != focusedWindow) {
            if (focusedWindow != null && focusedWindow.getViewRootImpl() != null) {
                focusedWindow.getViewRootImpl().windowFocusChanged(false);
            }
            if (front != null && front.getViewRootImpl() != null) front.getViewRootImpl().windowFocusChanged(true);
            focusedWindow = front;
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the main looper and its clock for ms milliseconds, in small steps with real sleeps. */
    private void tick(long ms) throws Exception {
        for (long done = 0; done < ms; done += STEP_MS) {
            Thread.sleep(STEP_MS);
            ShadowLooper.idleMainLooper(STEP_MS, TimeUnit.MILLISECONDS);
            follow();
        }
    }

    private Activity frontActivity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * The shown windows of the front activity, bottom to top: its own, then the dialogs whose token is the
     * activity's and the popups whose token is one of those windows'.
     */
    private List<View> windows() {
        List<View> out = new ArrayList<>();
        Activity front = frontActivity();
        if (front == null) return out;
        Set<IBinder> tokens = new HashSet<>(Collections.singleton(front.getActivityToken()));
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        List<ViewRootImpl> roots = new ArrayList<>(ReflectionHelpers.<List<ViewRootImpl>>getField(wm, "mRoots"));
        for (ViewRootImpl root : roots) {
            View v = root.getView();
            if (v == null || !tokens.contains(root.mWindowAttributes.token)) continue;
            tokens.add(v.getWindowToken());
            if (v.getVisibility() == View.VISIBLE) out.add(v);
        }
        return out;
    }

    /** The window with the input focus: the top one that can take focus (a popup made not focusable can't). */
    private View frontWindow() {
        List<View> w = windows();
        for (int i = w.size() - 1; i >= 0; i--) {
            if ((attrs(w.get(i)).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) return w.get(i);
        }
        return null;
    }

    // ---- the remote ----

    private void key(String name) throws Exception {
        int code;
        try {
            code = KeyEvent.class.getField("KEYCODE_" + name.replaceFirst("^KEYCODE_", "")).getInt(null);
        } catch (NoSuchFieldException e) {
            throw new Usage("no such key or command: " + name);
        }
        View window = frontWindow();
        if (window == null) throw new Usage("no window is shown");
        ViewRootImpl root = window.getViewRootImpl();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            root.dispatchInputEvent(new KeyEvent(now, now, action, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                    KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD));
            ShadowLooper.idleMainLooper();
        }
    }

    /** Commits text into the focused field through its input connection, as an on-screen keyboard does. */
    private void type(String text) {
        View window = frontWindow();
        View f = window == null ? null : window.findFocus();
        if (f == null || !f.onCheckIsTextEditor()) throw new Usage("no text field has focus");
        InputConnection ic = f.onCreateInputConnection(new EditorInfo());
        ic.beginBatchEdit();
        ic.commitText(text, 1);
        ic.endBatchEdit();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A touch goes, as the window manager sends it, to the top window under the point or to a touch-modal
     * window above it (a dialog), in that window's coordinates.
     */
    private void tap(float x, float y) {
        List<View> windows = windows();
        Rect frame = new Rect();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View w = windows.get(i);
            frame(w, frame);
            boolean modal = (attrs(w).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0;
            if (!frame.contains((int) x, (int) y) && !modal) continue;
            long down = SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                        x - frame.left, y - frame.top, 0);
                e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
                w.getViewRootImpl().dispatchInputEvent(e);
                ShadowLooper.idleMainLooper();
            }
            return;
        }
        throw new Usage("no window there");
    }

    private static WindowManager.LayoutParams attrs(View window) {
        return window.getViewRootImpl().mWindowAttributes;
    }

    /** Where the window manager puts a window on the screen: by its gravity and offsets, as a device would. */
    private void frame(View window, Rect out) {
        View base = windows().get(0);
        WindowManager.LayoutParams lp = attrs(window);
        Rect screen = new Rect(0, 0, base.getWidth(), base.getHeight());
        Gravity.apply(lp.gravity, window.getWidth(), window.getHeight(), screen, lp.x, lp.y, out);
    }

    // ---- the screen ----

    private void screen() {
        Activity a = frontActivity();
        System.out.println("activity: " + (a == null ? "-" : a.getClass().getName()));
        View window = frontWindow();
        System.out.println("focus: " + (window == null ? "-" : describe(window.findFocus())));
        for (View w : windows()) {
            System.out.println(kind(w) + ":");
            texts(w, "  ");
        }
        String toast = ShadowToast.getTextOfLatestToast();
        System.out.println("toast: "
                + (toast == null ? "-" : "\"" + toast + "\" (" + ShadowToast.shownToastCount() + " shown)"));
        for (View w : windows()) player(w);
    }

    private static String kind(View window) {
        int type = attrs(window).type;
        if (type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) return "screen";
        return type == WindowManager.LayoutParams.TYPE_APPLICATION ? "dialog" : "popup";
    }

    private static void texts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().toString();
            if (!s.isEmpty() || t.onCheckIsTextEditor()) {
                System.out.println(indent + "[" + idName(v) + (v.isFocused() ? " *focused*" : "") + "] "
                        + (s.isEmpty() ? "(empty; hint: " + t.getHint() + ")" : s.replace('\n', '|')));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), indent);
        }
    }

    private static String describe(View v) {
        if (v == null) return "-";
        String s = v.getClass().getSimpleName() + " " + idName(v);
        return v instanceof TextView ? s + " \"" + ((TextView) v).getText() + "\"" : s;
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) return v.getClass().getSimpleName();
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(v.getId());
        }
    }

    /** The media3 player behind each shown PlayerView: what it holds and its state. */
    private static void player(View v) {
        if (!v.isShown()) return;
        if (v instanceof PlayerView) {
            Player p = ((PlayerView) v).getPlayer();
            if (p == null) {
                System.out.println("player: (PlayerView " + idName(v) + " has no player)");
                return;
            }
            MediaItem item = p.getCurrentMediaItem();
            String url = item == null || item.localConfiguration == null ? "-" : item.localConfiguration.uri.toString();
            System.out.println("player: " + url + " state=" + STATES[p.getPlaybackState()]
                    + " playWhenReady=" + p.getPlayWhenReady() + " playing=" + p.isPlaying()
                    + " position=" + p.getCurrentPosition() / 1000 + "s"
                    + (p.getPlayerError() == null ? "" : " error=" + p.getPlayerError().getErrorCodeName()));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) player(g.getChildAt(i));
        }
    }

    /** A PNG of the screen: the activity's window with its dialogs and popups drawn over it. */
    private void shot(String file) throws Exception {
        if (file.isEmpty()) throw new Usage("shot needs a file name");
        List<View> windows = windows();
        if (windows.isEmpty()) throw new Usage("no window is shown");
        View base = windows.get(0);
        Bitmap bmp = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Rect frame = new Rect();
        for (View w : windows) {
            WindowManager.LayoutParams lp = attrs(w);
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
            }
            frame(w, frame);
            canvas.save();
            canvas.translate(frame.left, frame.top);
            w.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
    }
}
