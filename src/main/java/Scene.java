/**
 * Base for screens. It wraps the subclass hooks with fade transitions and a modal popup shown
 * through the shared popupWindow TextWindow.
 */
public abstract class Scene {

    /**
     * Counts updates since the fade began; update ends the fade once this exceeds
     * transitionDuration.
     */
    private int        transitionTimer;
    private int        transitionDuration;
    /**
     * When non-zero at the end of a fade, update calls advance() before onUpdate.
     */
    protected int     pendingStep;
    /**
     * Set by beginTransition; while true, render draws the loading text over the fade overlay.
     */
    private boolean   started;
    private int        popupTicks;
    /**
     * 0 means no popup; 1 closes on a timer, and 2 to 4 close on keys as handleInput describes.
     */
    private int        popupMode;
    private int        popupDuration;
    public int        status;
    /**
     * Starts true so that render shows only the loading screen until the first reset has finished
     * onStart.
     */
    private boolean   initializing  = true;
    private int        transition;

    protected abstract boolean onStart();

    protected abstract boolean prepare();

    protected abstract boolean onUpdate();

    protected abstract boolean onKey(int eventType, int keyCode);

    protected abstract boolean onTick();

    protected abstract boolean advance();

    protected abstract boolean onPopupOpened();

    /**
     * The fade always lasts four updates, whatever duration is passed. Setting transition non-zero
     * also blocks onKey until the fade ends.
     */
    public final void beginTransition(int type, int duration, int targetStep, boolean flag) {
        transition         = type;
        transitionTimer    = 0;
        transitionDuration = 4;
        pendingStep        = targetStep;
        started            = true;
    }

    /**
     * The tile cache is emptied and the collector run before onStart, so the new screen decodes
     * its tiles afresh. initializing stays true for the whole of onStart, so render keeps to the
     * loading screen meanwhile.
     */
    public final boolean reset() {
        transition = 0;
        status = 0;
        initializing = true;
        TileMap.clearTileCache();
        System.gc();
        onStart();
        initializing = false;
        return true;
    }

    public final boolean render() {
        int overlay = 0;
        int alpha = 0;
        if (initializing) {
            Blitter.fillRect(0, 0, Blitter.getWidth(), Blitter.getHeight(), 0, 16777215, 0);
            BitmapFont.drawText(CMainApp.instance.loadingText, 0, -1, 0, Blitter.getHeight() - Blitter.getFontHeight(), null, 0, false, true);
            return true;
        }
        prepare();
        if (popupMode != 0) {
            CMainApp.instance.popupWindow.draw();
        }
        int t;
        // overlay runs from 0 to 32 over the fade. Types 1 and 4 fall from 32 to 0, and 2 and 3
        // rise. Example: type 1 with duration 4 and timer 1 gives (3 << 5) / 4 = 24.
        if ((t = transition) != 0) {
            if (t == 1) {
                overlay = (transitionDuration - transitionTimer << 5) / transitionDuration;
                alpha = 16777215;
            } else if (t == 2) {
                overlay = (transitionTimer << 5) / transitionDuration;
                alpha = 16777215;
            } else if (t == 3) {
                overlay = (transitionTimer << 5) / transitionDuration;
                alpha = 0;
            } else if (t == 4) {
                overlay = (transitionDuration - transitionTimer << 5) / transitionDuration;
                alpha = 0;
            }
            // overlay sits above bit 8 beside flag 2. Types 1 and 2 fill with 0xFFFFFF and types 3
            // and 4 with 0.
            Blitter.fillRect(0, 0, Blitter.getWidth(), Blitter.getHeight(), 2 | (overlay << 8), alpha, 0);
            if (started) {
                int textY = Blitter.getHeight() - Blitter.getFontHeight();
                // The text colour is the other of the two fill values, so it contrasts with the
                // overlay.
                if (t == 1 || t == 2) {
                    BitmapFont.drawText(CMainApp.instance.loadingText, 0, -1, 0, textY, null, 0, false, true);
                } else {
                    BitmapFont.drawText(CMainApp.instance.loadingText, 0, -1, 0, textY, null, 16777215, false, true);
                }
            }
        }
        return true;
    }

    /**
     * Unlike update and handleInput, this is not held back by a popup or a fade.
     */
    public final boolean tick() {
        return onTick();
    }

    public final boolean update() {
        // An open popup freezes the scene: the fade timer does not advance and onUpdate is not
        // called.
        if (popupMode != 0) {
            CMainApp.instance.popupWindow.tick();
            popupTicks++;
            if (popupMode == 1 && popupTicks > popupDuration) {
                popupMode = 0;
                popupTicks = 0;
            }
            return true;
        }
        if (transition != 0) {
            transitionTimer++;
            // With duration 4, the fade ends on the fifth update. transition is cleared before
            // advance(), so advance can start a new fade; a false from advance skips onUpdate and
            // is returned.
            if (transitionTimer > transitionDuration) {
                transition = 0;
                transitionTimer = 0;
                if (pendingStep != 0 && !advance()) {
                    return false;
                }
            }
        }
        return onUpdate();
    }

    public final boolean handleInput(int eventType, int keyCode) {
        // The popup takes all input. When the popupWindow does not use a key, mode 2 closes on key 13 or
        // 21, mode 3 on key 20, and mode 4 on any eventType 0. Mode 1 closes only on its timer.
        if (popupMode != 0) {
            if (!CMainApp.instance.popupWindow.handleKey(eventType, keyCode)) {
                if (popupMode == 1) {
                } else if (popupMode == 2) {
                    if (eventType == 0 && (keyCode == 13 || keyCode == 21)) {
                        popupMode = 0;
                        popupTicks = 0;
                    }
                } else if (popupMode == 3) {
                    if (eventType == 0 && keyCode == 20) {
                        popupMode = 0;
                        popupTicks = 0;
                    }
                } else if (popupMode == 4 && eventType == 0) {
                    popupMode = 0;
                    popupTicks = 0;
                }
            }
            return true;
        }
        // Input that arrives during a fade is dropped rather than queued.
        if (transition != 0) {
            return false;
        }
        return onKey(eventType, keyCode);
    }

    /**
     * param is read only for mode 1, as its display time in updates. Modes 2 to 4 add a second
     * line from popupHints[mode - 2].
     */
    public final void showPopup(int mode, int param, short[] text) {
        TextWindow popup = CMainApp.instance.popupWindow;
        // Clearing also resets scrolling; a null text adds no line.
        popup.clearLines();
        popup.addLine(text);
        if (mode == 2 || mode == 4 || mode == 3) {
            popup.addLine(CMainApp.instance.popupHints[mode - 2]);
        }
        popupMode = mode;
        if (mode == 1) {
            popupDuration = param;
        }
        popupTicks = 0;
        // This is called last, after the lines, mode and timer are all set.
        onPopupOpened();
    }
}
