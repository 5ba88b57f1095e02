import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.microedition.lcdui.Display;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;

/** Runs the MIDlet Main in MicroEmulator in-process, headless; one start per JVM (test class). */
public final class Emulator {
    static final NoUiDisplayComponent component = new NoUiDisplayComponent();

    private Emulator() {
    }

    /** Constructs Main and calls startApp; Display.setCurrent may still be pending. */
    public static void start() {
        EmulatorContext context = new EmulatorContext() {
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        List<String> args = new ArrayList<>(List.of("--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "Main"));
        common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        if (MIDletBridge.getMIDletAccess() == null) {
            throw new IllegalStateException("MIDlet Main did not start");
        }
    }

    public static Display display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
    }

    /** Queues a press and a release (arrows -1..-4, select -5, soft keys -6/-7, '0'..'9', '*', '#'). */
    public static void key(int code) {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.keyPressed(code);
        access.keyReleased(code);
    }

    /** Holds the key until cond holds (8 s at most): one press, so no press lands in a screen opened meanwhile. */
    public static boolean holdUntil(int code, BooleanSupplier cond) {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.keyPressed(code);
        try {
            return waitFor(cond, 8000);
        } finally {
            access.keyReleased(code);
        }
    }

    /** Runs r on the event thread after the events queued so far; returns early if the MIDlet ends. */
    public static void onEventThread(Runnable r) {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        CountDownLatch done = new CountDownLatch(1);
        display().callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!done.await(10, TimeUnit.MILLISECONDS) && MIDletBridge.getMIDletAccess() == midlet) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("event thread did not answer in 10 s");
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void sync() {
        onEventThread(() -> { });
    }

    /** A copy of the last painted 240x320 screen, or null before the first paint. */
    public static BufferedImage screen() {
        BufferedImage[] out = new BufferedImage[1];
        onEventThread(() -> {
            MutableImage image = component.getDisplayImage();
            if (image != null) {
                BufferedImage src = (BufferedImage) ((J2SEMutableImage) image).getImage();
                out[0] = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
                out[0].getGraphics().drawImage(src, 0, 0, null);
            }
        });
        return out[0];
    }

    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    /** The number of active actors that match, counted on the event thread. */
    public static int count(Predicate<Actor> match) {
        int[] n = new int[1];
        onEventThread(() -> {
            for (Actor a = Main.instance.getFirstActor(); a != null; a = a.findActiveNext()) {
                n[0] += match.test(a) ? 1 : 0;
            }
        });
        return n[0];
    }

    /** MenuController's state, read on the event thread. */
    public static int state() {
        int[] s = new int[1];
        onEventThread(() -> s[0] = MenuController.getState());
        return s[0];
    }

    public static boolean reaches(int state, long ms) {
        return waitFor(() -> state() == state, ms);
    }

    /** Queues the keys, then waits for the event thread to handle them. */
    public static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
        sync();
    }

    /** The labels of the current menu's items. */
    public static List<String> items() {
        List<String> out = new ArrayList<>();
        onEventThread(() -> {
            for (int i = 0; i < MenuController.getItemCount(); i++) {
                out.add(MenuController.getItemLabel(i));
            }
        });
        return out;
    }

    /** Starts the MIDlet, then New game and Start from the main menu: level one in play (13). */
    public static Main newGame() {
        start();
        if (!reaches(19, 10000)) {
            throw new AssertionError("no main menu");
        }
        key(-5);
        if (!reaches(16, 3000)) {
            throw new AssertionError("no level intro");
        }
        key(-6);
        if (!reaches(13, 3000)) {
            throw new AssertionError("no play");
        }
        return Main.instance;
    }
}
