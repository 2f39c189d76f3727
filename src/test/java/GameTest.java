import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Runs the game in MicroEmulator inside the test JVM, begun behind the publisher check: the state
 * the end of the splash leaves (startCount as markStarted sets it), CMainApp.initGame as
 * RaceCanvas.initGame calls it, and checkIntegrity0/1/2 answered as intact. Ticks, paints and
 * keys are driven from the test thread, where the static mock holds.
 */
public abstract class GameTest {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final Common EMULATOR;

    static {
        try {
            Headless headless = new Headless();
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            EMULATOR = (Common) field.get(headless);
            EMULATOR.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "360", "640")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    protected CMainApp app;
    protected MockedStatic<RaceCanvas> check;
    private final Graphics graphics = Image.createImage(360, 640).getGraphics();

    @Before
    public void begin() throws Exception {
        EMULATOR.setRecordStoreManager(new MemoryRecordStoreManager());
        start();
    }

    /** A new MIDlet on the same record store, begun behind the check. */
    protected void start() throws Exception {
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        app = new CMainApp();
        MIDletBridge.getRecordStoreManager().init(EMULATOR);
        if (check == null) {
            check = Mockito.mockStatic(RaceCanvas.class, Mockito.CALLS_REAL_METHODS);
            check.when(RaceCanvas::checkIntegrity0).thenReturn(false);
            check.when(RaceCanvas::checkIntegrity1).thenReturn(false);
            check.when(RaceCanvas::checkIntegrity2).thenReturn(false);
        }
        setStatic(RaceCanvas.class, "startCount", 1);
        app.initGame();
    }

    @After
    public void end() throws Exception {
        if (check != null) {
            check.close();
            check = null;
        }
        setStatic(RaceCanvas.class, "startCount", 0);
        CMainApp.currentState = null;
    }

    /** A private field of the game's, for what no screen shows directly. */
    static Object get(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    /** Set by MIDlet.notifyDestroyed. */
    protected boolean destroyed() throws Exception {
        return (Boolean) get(app, "destroyed");
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** One frame as the canvas loop runs it: a tick, then a paint. */
    protected void frames(int count) {
        for (int n = 0; n < count; n++) {
            CMainApp.tick();
            app.canvas.paint(graphics);
        }
    }

    protected void press(int keyCode) {
        app.canvas.keyPressed(keyCode);
        app.canvas.keyReleased(keyCode);
        frames(1);
    }

    /**
     * Holds the accelerator and steers towards the track's heading a little ahead, back towards
     * the middle of the road, until the race is over or the frames run out.
     */
    protected void drive(int maxFrames) {
        RaceCanvas race = app.race;
        app.canvas.keyPressed(UP);
        int held = 0;
        for (int n = 0; n < maxFrames && !race.raceOver; n++) {
            int ahead = (race.player.position / 10 + 60) % race.track.counter;
            int want = race.track.frameWidths[ahead] - race.player.lateralOffset / 25;
            int gap = ((race.player.targetHeading - want) % 360 + 540) % 360 - 180;
            int key = gap > 1 ? LEFT : gap < -1 ? RIGHT : 0;
            if (key != held) {
                if (held != 0) {
                    app.canvas.keyReleased(held);
                }
                if (key != 0) {
                    app.canvas.keyPressed(key);
                }
                held = key;
            }
            frames(1);
        }
        if (held != 0) {
            app.canvas.keyReleased(held);
        }
    }

    protected Scene scene() {
        return CMainApp.currentState;
    }

    /** Through the splash and the title into the main menu, once the slide-in ends. */
    protected GameScene toMenu() {
        frames(60);
        press(FIRE);
        frames(12);
        return (GameScene) scene();
    }
}
