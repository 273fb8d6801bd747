import java.io.InputStream;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: boots GMIDlet in MicroEmulator inside the test JVM as org.microemu.app.Headless
 * does, but with the system class loader (tests read the game's static fields), a 240x320 screen
 * painted into an offscreen image, a fresh in-memory record store and platformRequest recorded.
 * Boot once per JVM: the game's statics and its endless frame loop outlive a boot.
 */
public final class Phone {
    /**
     * Game key codes as MicroEmulator's default device reports them.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    /** URLs the MIDlet handed to platformRequest, in order. */
    public static final List<String> requests = new Vector<String>();
    /** This boot's record store; store.deleteStores() empties it. */
    public static MemoryRecordStoreManager store;
    private static volatile int paints;
    private static volatile Thread eventThread;
    private static volatile Throwable failure;

    /** Boots GMIDlet and waits for its first frame; extraArgs go to MicroEmulator (--propertiesjad F). */
    public static void boot(String... extraArgs) {
        // Must be set before any AWT class loads.
        System.setProperty("java.awt.headless", "true");
        failure = null;
        // Any thread's uncaught exception is recorded, and the next waitFor fails on it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> fail(e));
        Message.addListener((level, title, text, e) -> {
            if (level == Message.ERROR) {
                fail(e != null ? e : new IllegalStateException(title + ": " + text));
            }
        });
        final NoUiDisplayComponent component = new NoUiDisplayComponent();
        component.addDisplayRepaintListener(image -> {
            // The repaint runs on the display's event thread; send() watches that thread to tell
            // whether the MIDlet has ended.
            eventThread = Thread.currentThread();
            paints++;
        });
        Common common = new Common(new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources are loaded through the MIDlet's class, so they come from the test
                // classpath.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                requests.add(url);
                // Returning false tells the MIDlet it need not exit before the request is served.
                return false;
            }
        });
        store = new MemoryRecordStoreManager();
        common.setRecordStoreManager(store);
        // The system class loader is used so the game's classes are the ones the tests read.
        List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--resizableDevice", "240", "320"));
        args.addAll(Arrays.asList(extraArgs));
        args.add("GMIDlet");
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        // Waits for the Canvas to be shown and painted at least once.
        waitFor(() -> current() != null && paints > 0, 10000);
    }

    /** Boots, answers the sound prompt with sound off and waits for the title. */
    public static void bootToTitle() {
        boot();
        toState(-2);
        press(RSK);
        toState(2);
    }

    /** Waits until the game shows the state with no opcode pending. */
    public static void toState(int state) {
        try {
            // GameMain.paused holding means no queued opcode is still running.
            waitFor(() -> GameScreen.state == state && GameMain.paused, 20000);
        } catch (AssertionError e) {
            throw new AssertionError("state " + GameScreen.state + ", wanted " + state, e);
        }
    }

    /** The Displayable now shown (the game's Canvas), or null. */
    public static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    public static void press(int key) {
        send(key, true);
        send(key, false);
    }

    public static void hold(int key) {
        send(key, true);
    }

    public static void release(int key) {
        send(key, false);
    }

    /**
     * Queues the key as the emulator's input method does, waits until it is handled (a marker
     * queued behind it has run, or the MIDlet closed and the event thread ended), then one frame.
     */
    private static void send(int key, boolean down) {
        DisplayAccess display = display();
        if (display == null) {
            return;
        }
        // Captured before the key is sent, since an exit key may end the thread.
        final Thread thread = eventThread;
        final AtomicBoolean handled = new AtomicBoolean();
        if (down) {
            display.keyPressed(key);
        } else {
            display.keyReleased(key);
        }
        // callSerially runs only after the key events already queued, so the flag marks this key
        // as handled.
        display.getDisplay().callSerially(() -> handled.set(true));
        waitFor(() -> handled.get() || !thread.isAlive(), 5000);
        // Once the MIDlet has exited no frames are painted, so waiting for one would time out.
        if (MIDletBridge.getCurrentMIDlet() instanceof GMIDlet) {
            frames(1);
        }
    }

    /** Waits until n more frames have been painted. */
    public static void frames(int n) {
        final int target = paints + n;
        waitFor(() -> paints >= target, 5000 + 100L * n);
    }

    /** Polls until the condition holds; fails on timeout or once a MIDlet or emulator thread died. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // failure is checked first so that a dead thread fails the test at once instead of waiting
        // out the timeout.
        while (failure == null && !condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (failure != null) {
            throw new AssertionError("a MIDlet or emulator thread failed", failure);
        }
    }

    /** Reads a field the game keeps private: a static one when target is a Class. */
    public static Object field(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // A null receiver reads a static field.
            return field.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static DisplayAccess display() {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        return midlet == null ? null : midlet.getDisplayAccess();
    }

    private static void fail(Throwable e) {
        // Only the first failure is kept; later ones are usually its consequences.
        if (failure == null) {
            failure = e;
        }
    }
}
