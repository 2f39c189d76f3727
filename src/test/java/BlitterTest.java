/*
 * Checks the frame buffer's pixel rules on an 8 x 4 frame that is filled with GREY before each
 * test, so any pixel a call leaves alone still reads GREY. Within a test, the draws go to separate
 * columns or rows. Pixels are read back one at a time through at and compared as 24-bit colours,
 * because Blitter masks the top byte off every pixel it writes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class BlitterTest {
    static final int GREY = 0x404040, RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

    /** 2 x 2, palette layout: a transparent pixel and red over green and blue. */
    static ImageData tile() {
        ImageData tile = new ImageData();
        tile.width = 2;
        tile.height = 2;
        tile.palette = new int[] {0x00123456, 0xFF000000 | RED, 0xFF000000 | GREEN, 0xFF000000 | BLUE};
        tile.frames = new byte[][] {{0, 1}, {2, 3}};
        return tile;
    }

    static int at(int x, int y) {
        return Blitter.getPixels()[y * Blitter.getWidth() + x];
    }

    @Before
    public void frame() {
        Blitter.beginFrame(8, 4);
        Blitter.fillRect(0, 0, 8, 4, 0, GREY, 0);
    }

    @Test
    public void imageModesCopySkipMirrorBlendAndTint() {
        Blitter.drawImage(0, 0, 2, 2, tile(), 0, 0, 0, 0, 0);
        assertEquals(0x123456, at(0, 0));
        assertEquals(RED, at(1, 0));
        Blitter.drawImage(2, 0, 2, 2, tile(), 0, 0, 1, 0, 0);
        assertEquals(GREY, at(2, 0));
        Blitter.drawImage(4, 0, 2, 2, tile(), 0, 0, 3, 0, 0);
        assertEquals(RED, at(4, 0));
        assertEquals(GREY, at(5, 0));
        assertEquals(GREEN, at(5, 1));
        // Mode 9 skips the transparent pixel and blends red over GREY at 16 / 32. Red becomes 64 +
        // 191 * 16 / 32 = 159 and the other two channels become 64 - 32 = 32, which gives
        // 0x9F2020.
        Blitter.drawImage(6, 0, 2, 1, tile(), 0, 0, 9, 16, 0);
        assertEquals(0x9F2020, at(7, 0));
        // Mode 17 tints source row 1's green halfway towards white, because the top byte 0x10
        // gives a level of 16. Red and blue become 255 * 16 / 32 = 127, which gives 0x7FFF7F.
        Blitter.drawImage(6, 1, 2, 1, tile(), 0, 1, 17, 0, 0x10FFFFFF);
        assertEquals(0x7FFF7F, at(6, 1));
    }

    @Test
    public void clipBottomAndTheFrameEdgesBoundImageDraws() {
        Blitter.clipBottom = 1;
        Blitter.drawImage(0, 0, 2, 2, tile(), 0, 0, 0, 0, 0);
        assertEquals(RED, at(1, 0));
        assertEquals(GREY, at(0, 1));
        Blitter.clipBottom = 4;
        // Shifted one pixel up and left, only the tile's blue bottom-right pixel lands in the
        // frame, at (0, 0). At (7, 3), only the tile's top-left pixel fits.
        Blitter.drawImage(-1, -1, 2, 2, tile(), 0, 0, 0, 0, 0);
        Blitter.drawImage(7, 3, 2, 2, tile(), 0, 0, 0, 0, 0);
        assertEquals(BLUE, at(0, 0));
        assertEquals(0x123456, at(7, 3));
        assertEquals(GREY, at(0, 2));
    }

    @Test
    public void scaledDrawsStretchTheSourceRectangle() {
        // Each frame row maps to source row 1 + dy * 1 / 2 = 1, and each column to source column
        // dx * 2 / 4. So columns 0 and 1 are green, columns 2 and 3 are blue, and column 4 stays
        // untouched.
        Blitter.drawImageScaled(0, 0, 4, 2, tile(), 0, 1, 2, 1, 0, 0, 0);
        assertEquals(GREEN, at(1, 1));
        assertEquals(BLUE, at(2, 0));
        assertEquals(BLUE, at(3, 1));
        assertEquals(GREY, at(4, 0));
    }

    @Test
    public void fillModesPaintBlendGradeAndDim() {
        Blitter.fillRect(-2, 0, 4, 1, 0, RED, 0);
        assertEquals(RED, at(1, 0));
        assertEquals(GREY, at(2, 0));
        Blitter.fillRect(0, 1, 8, 1, 2 | 16 << 8, 0xFFFFFF, 0);
        assertEquals(0x9F9F9F, at(3, 1));
        Blitter.fillRect(0, 2, 8, 2, 4, 0x000000, 0x808080);
        assertEquals(0x000000, at(0, 2));
        assertEquals(0x404040, at(0, 3));
        Blitter.fillRect(4, 0, 4, 1, 16, 0, 0);
        assertEquals(0x202020, at(4, 0));
    }

    @Test
    public void numbersArePaddedAndPlacedByTheFormat() {
        ImageData digits = new ImageData();
        digits.width = 4;
        digits.height = 10;
        digits.frames = new byte[10][4];
        digits.palette = new int[10];
        for (int d = 0; d < 10; d++) {
            digits.palette[d] = 0xFF000000 | d;
            java.util.Arrays.fill(digits.frames[d], (byte) d);
        }
        // The digit count in bits 8 to 11 is 2 and bit 6 is set, so the padded 0 starts at column
        // 0. The advance is 4 - 3 = 1, so the 7 covers columns 1 to 4 and leaves only column 0
        // showing the 0.
        Blitter.drawNumber(7, 0, 0, digits, 0, 0, 4, 1, 0x2002C0);
        assertEquals(0, at(0, 0));
        assertEquals(7, at(4, 0));
        // Without bit 6 and with no padding, penX starts at 8 - 1 * 1 - 4 = 3. The 4 covers
        // columns 3 to 6 and the 2 covers columns 4 to 7, so column 2 stays GREY.
        Blitter.drawNumber(42, 8, 1, digits, 0, 0, 4, 1, 0x200080);
        assertEquals(2, at(7, 1));
        assertEquals(4, at(3, 1));
        assertEquals(GREY, at(2, 1));
    }
}
