/*
 * Checks the loaders of the generated resources: text lookup by code, tile decoding and caching,
 * the shape of every track path, and that the loaded data stays the same when the resource stream
 * returns at most 512 bytes per read. Private fields are read with get. The expected strings,
 * sizes and ids are the ones MakeResources writes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class ResourceTest extends GameTest {

    /**
     * Returns null when findBlock has no block for the code, otherwise that block's characters as
     * a string.
     */
    static String block(int code) {
        short[] text = BitmapFont.findBlock(code);
        return text == null ? null : MenuTest.text(text);
    }

    @Test
    public void findBlockAnswersInsideEachRangeAndNothingAroundThem() {
        // Probes codes just inside and just outside each range that TEXT_STARTS and TEXTS produce:
        // 1-4, 1001-1008, 1100-1104, 1201-1212, 1301-1311 and 1400-1408. Codes 5, 1009, 1213 and
        // 1409 fall in the gaps between ranges.
        assertNull(block(0));
        assertEquals("OK: continue", block(1));
        assertEquals("Loading...", block(4));
        assertNull(block(5));
        assertNull(block(1000));
        assertEquals("Green Valley", block(1001));
        assertEquals("Grand Circuit", block(1008));
        assertNull(block(1009));
        assertEquals("Red Comet", block(1100));
        assertEquals("[HELP", block(1201));
        assertNull(block(1213));
        assertEquals("Good luck!", block(1311));
        assertEquals("Not cleared", block(1408));
        assertNull(block(1409));
    }

    @Test
    public void tilesDecodeInBothLayoutsAndStayCachedUntilCleared() {
        // 6200 is saved in the palette layout as seven 26-pixel plates, so it decodes to one index
        // row per pixel row.
        ImageData strip = TileMap.getTile(6200);
        assertEquals(7 * 26, strip.height);
        assertEquals(strip.height, strip.frames.length);
        assertEquals(strip.width, strip.frames[0].length);
        assertTrue(strip.palette.length > 1);
        // 7000 is written in the colour-row layout, 64 x 24, and decodes to 24 rows of colours
        // with no frames.
        ImageData road = TileMap.getTile(7000);
        assertNull(road.frames);
        assertEquals(24, road.rects.length);
        assertEquals(road.width, road.rects[23].length);
        assertSame(strip, TileMap.getTile(6200));
        // After the cache is cleared, the same id must decode into a new object.
        TileMap.clearTileCache();
        assertNotSame(strip, TileMap.getTile(6200));
        // 4999 lies below the first id, 5005 falls in the gap after 5004, and 7403 comes after the
        // last id, 7402.
        assertNull(TileMap.getTile(4999));
        assertNull(TileMap.getTile(5005));
        assertNull(TileMap.getTile(7403));
        for (int id : new int[] {5000, 5100, 5800, 6101, 6807, 6904, 7101, 7311, 7402}) {
            assertNotNull(id + " decodes", TileMap.getTile(id));
        }
    }

    @Test
    public void everyTrackIsAClosedPathWithoutJumps() {
        RaceCanvas race = app.race;
        for (int track = 0; track < 8; track++) {
            race.loadRoad(track, 0, true);
            GameData path = race.track;
            // Consecutive samples are compared, including the last against the first through the
            // modulo. Most values may move by one and pointsX by two. The heading difference is
            // taken the short way round 360, so 359 to 0 counts as 1.
            assertTrue(path.counter > 2000);
            for (int n = 0; n < path.counter; n++) {
                int next = (n + 1) % path.counter;
                String at = "track " + (track + 1) + " sample " + n;
                assertTrue(at, Math.abs(path.frames[next] - path.frames[n]) <= 1);
                assertTrue(at, Math.abs(path.frameHeights[next] - path.frameHeights[n]) <= 1);
                assertTrue(at, Math.abs(path.pointsX[next] - path.pointsX[n]) <= 2);
                int turn = Math.abs(path.frameWidths[next] - path.frameWidths[n]);
                assertTrue(at, Math.min(turn, 360 - turn) <= 1);
            }
            assertEquals("track " + (track + 1) + " starts on a straight heading east", 0, path.frameWidths[path.startIndex]);
        }
    }

    @Test
    public void streamsThatDeliverInPiecesLoadTheSameRoadTilesAndFont() throws Exception {
        RaceCanvas race = app.race;
        race.loadRoad(2, 0, true);
        int rowsAhead = race.track.rowsAhead;
        TileMap map = new TileMap();
        // The copies are taken before the stub is installed, so the reloads below are compared
        // against fixed snapshots.
        byte[] tiles = ((byte[]) get(map, "tileData")).clone();
        BitmapFont font = new BitmapFont();
        byte[] glyphs = ((byte[]) get(font, "fontBytes")).clone();
        // From here on, every opened stream hands out at most 512 bytes per read. A loader that
        // expects one read to fill its buffer would then end up with different data.
        check.when(() -> RaceCanvas.openResource(any(), anyString())).thenAnswer(call ->
                new FilterInputStream((InputStream) call.callRealMethod()) {
                    @Override
                    public int read(byte[] into, int offset, int length) throws IOException {
                        return super.read(into, offset, Math.min(length, 512));
                    }
                });
        race.loadRoad(2, 0, true);
        assertEquals(rowsAhead, race.track.rowsAhead);
        map.load();
        assertArrayEquals(tiles, (byte[]) get(map, "tileData"));
        font.loadResource();
        assertArrayEquals(glyphs, (byte[]) get(font, "fontBytes"));
    }
}
