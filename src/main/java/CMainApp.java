/*
 * Serves as the MIDlet and as a global hub reached through the static instance. initGame loads the
 * tile map, font and Blitter, creates the canvas, popup window, save slots and race state,
 * installs SplashState as currentState and prepares a looping MIDI player. After that, GameCanvas
 * drives three static routers: tick forwards to the scene's update, update to its render, and
 * dispatchKey to its handleInput. The settings setters and saveProgress write through SaveStore,
 * and destroyApp releases each resource and clears its field.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point. initGame sets the static instance, and the static update, tick and
 * dispatchKey do nothing and return false until blitter, tileMap and race all exist.
 */
public class CMainApp extends MIDlet {
    /**
     * Set only by initGame, and each static method here dereferences it, so none of them may run
     * before initGame.
     */
    public static CMainApp instance = null;
    private Display display = null;

    public TileMap tileMap = null;
    private Blitter blitter = null;
    private BitmapFont font = null;

    public GameCanvas canvas = null;
    public RaceCanvas race = null;
    public TextWindow popupWindow = null;

    public short popupHints[][] = null;
    public short[] loadingText = null;

    public boolean musicEnabled;
    public boolean soundEnabled;
    public SaveSlot[] saveSlots = null;
    public Player bgmPlayer = null;

    public static Scene currentState = null;
    private static int frameCounter = 0;

    /**
     * GameCanvas.hideNotify sets this, and showNotify and resumeGame clear it. While it is set,
     * GameCanvas.run keeps sleeping but skips ticks and repaints.
     */
    public static boolean paused = false;
    public static int launchCount = 0;

    public void startApp() {
        // Any startApp after the first resumes the canvas loop instead of building another
        // RaceCanvas.
        if (launchCount != 0) {
            resumeGame();
            return;
        }
        new RaceCanvas(this).startThread();
        launchCount++;
    }

    public void pauseApp() {}

    public void onStart() {
        initGame();
    }

    public void onResume() {
        resumeGame();
    }

    /**
     * Assumes initGame has run, because popupWindow, race and canvas are used without null checks. The
     * current scene gets its tick call before it is dropped.
     */
    public synchronized void destroyApp(boolean unconditional) {
        if (currentState != null) {
            currentState.tick();
            currentState = null;
        }

        popupWindow.release();
        popupWindow = null;

        race.releaseResources();
        race = null;

        saveSlots = null;

        BitmapFont.release();
        font = null;

        TileMap.unload();
        tileMap = null;

        Blitter.release();
        blitter = null;

        // GameCanvas.startThread returns early while thread is non-null, so clearing it lets a
        // later startThread create a new thread.
        if (canvas.thread != null) {
            canvas.thread = null;
        }
        canvas = null;

        // Failures here are ignored so teardown can finish, including a null bgmPlayer left by a
        // failed creation in initGame.
        try {
            bgmPlayer.stop();
            bgmPlayer.close();
        } catch (Exception e) {}

        bgmPlayer = null;
    }

    public static final boolean setMusicEnabled(boolean enable) {
        instance.musicEnabled = enable;
        // A null player or a media error is swallowed, so the new flag is still saved. The return
        // value reports only whether the record write succeeded.
        try {
            if (!instance.musicEnabled) {
                instance.bgmPlayer.stop();
            } else {
                instance.bgmPlayer.start();
            }
        } catch (Exception e) {}

        return SaveStore.writeFlags(instance.musicEnabled, instance.soundEnabled);
    }

    public static final boolean setSoundEnabled(boolean enable) {
        instance.soundEnabled = enable;
        return SaveStore.writeFlags(instance.musicEnabled, instance.soundEnabled);
    }

    public static final boolean saveProgress() {
        return SaveStore.writeSaveSlots(instance.saveSlots);
    }

    /**
     * This is the render half of a frame, called from GameCanvas.paint. tick and dispatchKey are
     * also static synchronized, so all three share the class lock and a render never overlaps a
     * scene update or a key dispatch.
     */
    public static final synchronized boolean update() {
        if ((instance.blitter == null) || (instance.tileMap == null) || (instance.race == null)) {
            return false;
        }

        if (currentState != null) {
            currentState.render();
        }

        return true;
    }

    public static final synchronized boolean tick() {
        if ((instance.blitter == null) || (instance.tileMap == null) || (instance.race == null)) {
            return false;
        }

        // Once the counter passes Integer.MAX_VALUE, it wraps back to 0 instead of staying
        // negative.
        if (++frameCounter < 0) {
            frameCounter = 0;
        }

        if (currentState != null) {
            currentState.update();
        }

        return true;
    }

    /**
     * type is 0 and then 1 from a single GameCanvas.keyPressed, and 2 from keyReleased. key is the
     * action code produced by keyToAction.
     */
    public static final synchronized boolean dispatchKey(int type, int key) {
        if ((instance.blitter == null) || (instance.tileMap == null) || (instance.race == null)) {
            return false;
        }

        if (currentState != null) {
            currentState.handleInput(type, key);
        }

        return true;
    }

    /**
     * The order matters here. The canvas must exist before Blitter.setup reads its size, and the
     * popupWindow bounds come from the Blitter size. On a 176x208 screen it sits at (4, 52) and is
     * 168x104.
     */
    public void initGame() {
        popupHints = new short[3][];
        musicEnabled = true;
        soundEnabled = true;
        instance = this;
        display = Display.getDisplay(this);
        tileMap = new TileMap();
        tileMap.load();
        font = new BitmapFont();
        font.loadResource();
        blitter = new Blitter();
        Blitter.instance = blitter;
        canvas = new GameCanvas();

        Displayable view;
        Blitter.setup((view = canvas).getWidth(), view.getHeight());
        display.setCurrent(canvas);
        int width = Blitter.getWidth();
        int height = Blitter.getHeight();
        popupWindow = new TextWindow();
        popupWindow.setBounds(4, height / 4, width - 8, height / 2, 6, 6);
        popupWindow.setScrollStep(Blitter.getFontHeight());
        popupWindow.setTextColor(0xFFFFFF);
        popupWindow.resetScroll();
        loadingText = BitmapFont.findBlock(4);
        popupHints[0] = BitmapFont.findBlock(1);
        popupHints[1] = BitmapFont.findBlock(2);
        popupHints[2] = BitmapFont.findBlock(3);

        // These overwrite the defaults set above. SaveStore returns true when no flag record
        // exists, and false for any stored byte other than 't'.
        musicEnabled = SaveStore.readMusicFlag();
        soundEnabled = SaveStore.readSoundFlag();
        saveSlots = SaveStore.readSaveSlots();

        // The first three slots are always available
        for (int slot = 0; slot < 3; slot++) {
            // readSaveSlots always returns eight SaveSlot objects, even when no record is stored,
            // so indexes 0 to 2 exist.
            saveSlots[slot].unlocked = true;
        }

        // race is the last of the three guarded fields, so an early paint from setCurrent is a
        // no-op until here.
        race = new RaceCanvas();
        race.loadCalcTable();
        race.loadGlobalData();
        currentState = new SplashState();
        currentState.reset();

        // If the resource is missing or the player can't be created, the exception is swallowed
        // and bgmPlayer stays null. The bgmPlayer calls in this code sit inside try blocks or null
        // checks.
        InputStream musicStream = getClass().getResourceAsStream("car.mid");
        try {
            bgmPlayer = Manager.createPlayer(musicStream, "audio/midi");
            // A loop count of -1 repeats the track indefinitely.
            bgmPlayer.setLoopCount(-1);
        } catch (Exception e) {}
    }

    public void resumeGame() {
        // Leaves a running thread alone, since startThread returns early while thread is set.
        canvas.startThread();
        paused = false;
    }
}
