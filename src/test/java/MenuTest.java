/*
 * Drives the main menu through the emulated MIDlet. Key presses move the wheel's selected row, and
 * OK opens a page that needs 12 frames to slide in. The test reads private fields by reflection to
 * check the selected row, the page's text lines and its scroll offset. The right soft key quits
 * from the wheel and closes an open page, and the options page writes the music flag to storage as
 * soon as it is toggled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameTest {

    /**
     * Reads the selected index of the scene's private wheel, counted from 0 at the top.
     */
    int row() throws Exception {
        return ((SelectionMenu) get(scene(), "wheel")).selected;
    }

    /** The menu row opened with OK, once its page has slid in. */
    GameScene open(int row) throws Exception {
        GameScene menu = toMenu();
        for (int n = 0; n < row; n++) {
            press(DOWN);
        }
        press(FIRE);
        // Twelve frames let the page finish sliding in before its fields are read.
        frames(12);
        return menu;
    }

    static String text(short[] line) {
        StringBuilder s = new StringBuilder();
        for (short c : line) {
            s.append((char) c);
        }
        return s.toString();
    }

    String[] pageLines() throws Exception {
        TextWindow page = (TextWindow) get(scene(), "message");
        short[][] lines = (short[][]) get(page, "lines");
        String[] texts = new String[(Integer) get(page, "lineCount")];
        for (int n = 0; n < texts.length; n++) {
            texts[n] = text(lines[n]);
        }
        return texts;
    }

    @Test
    public void upAndDownMoveOnTheWheelAndWrap() throws Exception {
        toMenu();
        press(DOWN);
        assertEquals(1, row());
        press(UP);
        press(UP);
        // UP from row 0 wraps round to row 6.
        assertEquals(6, row());
        // A bare key press with no frame after it is enough for row 6 to end the MIDlet.
        app.canvas.keyPressed(FIRE);
        assertTrue("row 6 exits", destroyed());
    }

    @Test
    public void rightSoftKeyQuitsFromTheMenu() throws Exception {
        toMenu();
        app.canvas.keyPressed(SOFT_RIGHT);
        assertTrue(destroyed());
    }

    @Test
    public void optionsStoreTheMusicSettingAtOnce() throws Exception {
        open(3);
        press(FIRE);
        assertFalse(app.musicEnabled);
        // The flag is already stored while the options page is still open.
        assertFalse(SaveStore.readMusicFlag());
        press(FIRE);
        assertTrue(SaveStore.readMusicFlag());
        press(DOWN);
        press(FIRE);
        frames(12);
        // Phase 0 means the options page has slid out and the wheel is showing again.
        assertEquals("back on the main wheel", 0, get(scene(), "phase"));
    }

    @Test
    public void recordsShowEachTracksState() throws Exception {
        SaveSlot record = app.saveSlots[0];
        record.cleared = true;
        record.position = 2;
        record.time = 1234;
        record.averageSpeed = 81;
        record.carIndex = 3;
        open(4);
        String[] lines = pageLines();
        assertEquals("Green Valley", lines[0]);
        assertEquals("Position: 2", lines[1]);
        // The stored time of 1234 is shown divided by 10.
        assertEquals("Time: 123", lines[2]);
        assertEquals("Avg speed: 81", lines[3]);
        assertEquals("Car: Green Viper", lines[4]);
        assertEquals("Not cleared", lines[6]);
        assertEquals("Locked", lines[10]);
        // The cleared track takes five lines and each of the other seven takes two: its name, then
        // Not cleared or Locked. Track 3 is the first locked one.
        assertEquals(5 + 7 * 2, lines.length);
    }

    @Test
    public void helpScrollsAndRightSoftKeyLeavesIt() throws Exception {
        open(5);
        assertEquals("[HELP", pageLines()[0]);
        TextWindow page = (TextWindow) get(scene(), "message");
        // The scan covers 14 pixel rows, starting one 16-pixel text row below the window's top. It
        // keeps the leftmost and rightmost columns whose low 24 bits are exactly 0x00FFFF.
        int top = (Integer) get(page, "top") + 16, first = 360, last = 0;
        for (int n = top * 360; n < (top + 14) * 360; n++) {
            if ((Blitter.getPixels()[n] & 0xFFFFFF) == 65535) {
                first = Math.min(first, n % 360);
                last = Math.max(last, n % 360);
            }
        }
        // The midpoint of those columns must be within 2 pixels of the window's horizontal centre.
        assertEquals("the title is centred in the window", page.left + (Integer) get(page, "width") / 2, (first + last) / 2, 2);
        press(DOWN);
        // One DOWN scrolls the page by one 16-pixel text row.
        assertEquals(16, get(page, "scrollOffset"));
        press(UP);
        press(UP);
        // A second UP would go past the top, but the offset stays at 0.
        assertEquals(0, get(page, "scrollOffset"));
        press(SOFT_RIGHT);
        frames(12);
        assertEquals(0, get(scene(), "phase"));
        // Leaving the page keeps the wheel on the row that opened it.
        assertEquals(5, row());
    }

    @Test
    public void howToPlayOpensItsElevenLines() throws Exception {
        open(2);
        String[] lines = pageLines();
        assertEquals(11, lines.length);
        assertEquals("[HOW TO PLAY", lines[0]);
    }
}
