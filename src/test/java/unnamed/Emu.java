package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test harness: MicroEmulator set up once per JVM, headless, as org.microemu.app.Headless does. */
public final class Emu {

    /**
     * Null until boot has run. Its being set is what keeps boot to once per JVM.
     */
    private static Common common;

    /**
     * MicroEmulator's players, kept in an unsynchronized list: a clip closed by Sound.release and, on its stop event,
     * by Java Sound's event thread is removed by both at once, which can leave a null that destroyApp then closes.
     */
    private static final class PlayerList extends ArrayList {
        /**
         * Only these calls lock the list, which is enough for the add, remove, get, size and clear
         * that two threads make at once.
         */
        public synchronized boolean add(Object player) { return super.add(player); }
        public synchronized boolean remove(Object player) { return super.remove(player); }
        public synchronized Object get(int index) { return super.get(index); }
        public synchronized int size() { return super.size(); }
        public synchronized void clear() { super.clear(); }
    }

    /** Sets MicroEmulator up (device, fonts, in-memory record stores) once per JVM. */
    public static synchronized void boot() {
        if (common == null) {
            // Set before the J2SE device classes below are created, since AWT reads it once, when
            // it first initialises.
            System.setProperty("java.awt.headless", "true");
            try {
                // The static field is swapped before Common exists, so every player MicroEmulator
                // makes lands in the locked list.
                Field players = MIDletBridge.class.getDeclaredField("players");
                players.setAccessible(true);
                players.set(null, new PlayerList());
            } catch (ReflectiveOperationException e) {
                // Turned unchecked so that callers of boot need no throws clause.
                throw new IllegalStateException(e);
            }
            common = new Common(new EmulatorContext() {
                private final DisplayComponent component = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay display = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
                // Refuses every platform request, so none is carried out.
                public boolean platformRequest(String url) { return false; }
            });
            // No MIDlet yet: device and record stores only. start passes a class name later.
            init(null);
        }
    }

    private static void init(String midlet) {
        List args = new ArrayList();
        args.add("--usesystemclassloader");
        // Record stores kept in memory, so each JVM begins with no saved data.
        args.add("--rms");
        args.add("memory");
        if (midlet != null) {
            // The MIDlet class name goes after the options.
            args.add(midlet);
        }
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    /**
     * MicroEmulator closes a stopped clip on Java Sound's event thread and keeps its players in an unsynchronized
     * list: players stopped just now must be closed there before new ones are made, as a user's pace allows.
     */
    public static void settleSound() throws InterruptedException {
        // A fixed wait, not a signal, so a slower machine may need more.
        Thread.sleep(300);
    }

    /** Ends the running game (its loop and sound), so that another test class can start its own. */
    public static synchronized void stop() throws InterruptedException {
        // Assumes the running game is a GameBase.
        GameBase game = (GameBase) Factory.instance;
        synchronized (game) { // first the loop, which may be waiting in flushGraphics for the display's event thread
            game.destroy();
        }
        settleSound();
        // The MIDlet ends only after its sound has settled. Clearing the instance lets the next
        // class's @BeforeClass start a fresh game.
        game.midlet.notifyDestroyed();
        Factory.instance = null;
    }

    /** Starts the MIDlet class by name (startApp runs) and returns it. */
    public static synchronized MIDlet start(String className) {
        // boot first, so that common exists before init reuses it.
        boot();
        init(className);
        common.initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet();
    }
}
