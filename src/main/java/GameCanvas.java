/*
 * A full-screen canvas that owns the game loop thread. run sleeps to a 75 ms frame period, calls
 * CMainApp.tick, then forces a repaint, so paint renders the scene through CMainApp.update into
 * Blitter and flushes the result to the Graphics. Key events pass through keyToAction and reach
 * CMainApp.dispatchKey as action codes. hideNotify and showNotify toggle CMainApp.paused and stop
 * or start the music. The loop begins only when startThread is called.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private long frameDurationMs = 75;
    /**
     * Holds the planned wake-up time of the current sleep, not the time the frame started.
     */
    private long lastFrameTime;
    Thread thread = null;
    private boolean loopPaused = false;

    protected final void hideNotify() {
        CMainApp.paused = true;
        if (CMainApp.currentState != null) {
            CMainApp.currentState.onPopupOpened();
        }

        try {
            if ((CMainApp.instance == null) || (CMainApp.instance.bgmPlayer == null)) {
                return;
            }
            CMainApp.instance.bgmPlayer.stop();
        } catch (Exception e) {}
    }

    protected final void showNotify() {
        try {
            // Music is not restarted while SplashState is current; EndingState.onStart starts it
            // later.
            if (!(CMainApp.currentState instanceof SplashState)) {
                if (CMainApp.instance.musicEnabled) {
                    CMainApp.instance.bgmPlayer.start();
                }
            }
        } catch (Exception e) {}

        CMainApp.paused = false;
        // repaint followed by serviceRepaints redraws immediately instead of waiting for the next
        // loop frame.
        repaint();
        serviceRepaints();
    }

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final void startThread()
    {
        // Repeat calls do nothing while a thread exists.
        if (thread != null)
            return;

        thread = new Thread(this);
        long now = RaceCanvas.timeMillis();
        lastFrameTime = now;
        thread.start();
        loopPaused = false;
    }

    public final void run()
    {
        long sleepTime = 5;

        while (true)
        {
            long now = RaceCanvas.timeMillis();

            // lastFrameTime was set to the planned wake time, so elapsed mostly measures the
            // previous tick and repaint. With 20 ms of work the sleep is 75 - 20 = 55 ms, which
            // keeps a 75 ms period. At 70 ms of work or more, the sleep is clamped to 5 ms.
            long elapsed = now - lastFrameTime;

            // Sleep for the rest of the frame, but at least 5 ms
            sleepTime = 5;
            if (sleepTime < frameDurationMs - elapsed)
                sleepTime = frameDurationMs - elapsed;

            lastFrameTime = now + sleepTime;

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
            }

            // An exception from the game is printed, and the loop carries on with the next frame.
            try {
                if (!CMainApp.paused) {
                    CMainApp.tick();
                    repaint();
                    serviceRepaints();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected final void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        // Blitter gets the canvas size at the start of each frame, and flush copies the finished
        // frame to g.
        Blitter.beginFrame(getWidth(), getHeight());
        CMainApp.update();
        Blitter.flush(g);
    }

    private static final int keyToAction(int keyCode) {
        int action = 0;

        // The number keys map directly. The codes for 2, 4, 5, 6 and 8 equal what the game-action
        // fallback gives for UP, LEFT, FIRE, RIGHT and DOWN (16, 14, 21, 15 and 17), so both
        // routes agree.
        switch (keyCode) {
            case KEY_NUM0:
                action = 1;
                break;
            case KEY_NUM1:
                action = 2;
                break;
            case KEY_NUM8:
                action = 17;
                break;
            case KEY_POUND:
                action = 11;
                break;
            case KEY_NUM3:
                action = 4;
                break;
            case KEY_NUM4:
                action = 14;
                break;
            case KEY_NUM5:
                action = 21;
                break;
            case KEY_NUM6:
                action = 15;
                break;
            case KEY_NUM7:
                action = 8;
                break;
            case KEY_NUM2:
                action = 16;
                break;
            case KEY_NUM9:
                action = 10;
                break;
            case KEY_STAR:
                action = 12;
                break;
            case -6:
            case -21:
                action = 13;
                break;
            case -7:
            case -22:
                action = 20;
                break;
            default:
                // If CMainApp or its canvas doesn't exist yet, the fallback is skipped and the key
                // maps to 0.
                if ((CMainApp.instance == null) || (CMainApp.instance.canvas == null)) {
                    break;
                }

                switch (CMainApp.instance.canvas.getGameAction(keyCode)) {
                    case UP:
                        action = 16;
                        break;
                    case DOWN:
                        action = 17;
                        break;
                    case RIGHT:
                        action = 15;
                        break;
                    case LEFT:
                        action = 14;
                        break;
                    case FIRE:
                        action = 21;
                        break;
                }
        }

        return action;
    }

    protected final void keyPressed(int keyCode) {
        int action = keyToAction(keyCode);

        // Each press sends two dispatches with the same action, type 0 and then type 1. A release
        // sends type 2, and unmapped keys still dispatch action 0.
        CMainApp.dispatchKey(0, action);
        CMainApp.dispatchKey(1, action);
    }

    protected final void keyReleased(int keyCode) {
        CMainApp.dispatchKey(2, keyToAction(keyCode));
    }
}
