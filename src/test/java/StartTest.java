/*
 * Drives the game from start-up: a start without resources, the timed splash that hands over to
 * the title and its music, the blinking title prompt, the pace of the frame loop, and quitting
 * with the right soft key. Frames are advanced with frames(n), and the scene or the screen pixels
 * are checked after each step.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

public class StartTest extends GameTest {

    @Test
    public void withoutThePublishersBundleTheSplashClosesTheGame() throws Exception {
        // Ends the app that the setup made, then starts a fresh one under a new MIDletContext.
        end();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        app = new CMainApp();
        try {
            app.startApp();
        } catch (RuntimeException afterTheContextIsGone) {
            // RaceCanvas goes on to Display.getDisplay once notifyDestroyed has run.
        }
        assertTrue(destroyed());
        // Under this context, openResource is expected to find nothing for map.hkm.
        assertTrue(RaceCanvas.openResource(null, "map.hkm") == null);
    }

    @Test
    public void splashPhasesLeadToTheTitleWhichStartsTheMusic() throws Exception {
        app.bgmPlayer = mock(Player.class);
        assertTrue(scene() instanceof SplashState);
        // The splash lasts 52 frames. After 51 it is still showing, and the 52nd frame switches to
        // EndingState, which starts the player.
        frames(51);
        assertTrue(scene() instanceof SplashState);
        frames(1);
        assertTrue(scene() instanceof EndingState);
        verify(app.bgmPlayer).start();
        frames(26);
        // Checks the blink: the prompt rows differ 4 frames later and match the first capture
        // again after 8 frames.
        int[] shown = prompt();
        frames(4);
        assertFalse("the prompt blinks", Arrays.equals(shown, prompt()));
        frames(4);
        assertArrayEquals(shown, prompt());
    }

    /** The rows of the title's prompt, which nothing else draws over. */
    int[] prompt() {
        // The prompt's top row is 640 * 3 / 5 + 10 = 394. At 360 pixels per row, the copy covers
        // rows 394 to 413, which are indices 141840 to 148680.
        int top = 640 * 3 / 5 + 10;
        return Arrays.copyOfRange(Blitter.getPixels(), top * 360, (top + 20) * 360);
    }

    @Test
    public void theGameLoopRunsAFrameEvery75Ms() {
        List<Long> ticks = new ArrayList<>();
        CMainApp.currentState = mock(Scene.class);
        // Each update records its time. The eighth update throws an Error so the test can leave
        // run.
        doAnswer(call -> {
            ticks.add(System.currentTimeMillis());
            if (ticks.size() == 8) {
                throw new Error("enough frames");
            }
            return true;
        }).when(CMainApp.currentState).update();
        try {
            app.canvas.run();
        } catch (Error enough) {
        }
        // The seven intervals between eight frames must total at least 490 ms, or 70 ms each,
        // which allows 5 ms of slack per frame below 75 ms.
        assertTrue("7 frames take " + (ticks.get(7) - ticks.get(0)) + " ms", ticks.get(7) - ticks.get(0) >= 7 * 70);
    }

    @Test
    public void theTitleLeavesTheMusicOffWhenItIsOff() throws Exception {
        CMainApp.setMusicEnabled(false);
        app.bgmPlayer = mock(Player.class);
        frames(52);
        verify(app.bgmPlayer, never()).start();
    }

    @Test
    public void rightSoftKeyQuitsFromTheSplash() throws Exception {
        app.canvas.keyPressed(SOFT_RIGHT);
        assertTrue(destroyed());
    }

    @Test
    public void rightSoftKeyQuitsFromTheTitle() throws Exception {
        frames(60);
        app.canvas.keyPressed(SOFT_RIGHT);
        assertTrue(destroyed());
    }
}
