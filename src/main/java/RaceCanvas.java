/*
 * Runs a pseudo-3D racing game on a MIDP Canvas and, before it, a timed splash screen.
 * loadCalcTable and loadGlobalData fill lookup and scenery tables, loadRoad parses a road file
 * into the shared GameData path of samples and resets the player and rivals, and loadRoadPath
 * reduces a road to a minimap outline. Each tick updateRace ranks and orders the cars and moves
 * them through moveCar, and drawScene projects the samples ahead of the player into per-row arrays
 * and paints sky, road, ground, walls, sprites, cars and HUD through Blitter. The constructor
 * taking a MIDlet decrypts a bundled resource into labels and a splash image, and run shows that
 * image for a fixed number of frames. Raising startCount then unlocks openResource and timeMillis
 * and starts the MIDlet's own code.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class RaceCanvas extends Canvas implements Runnable {

    /**
     * When set, drawScene paints the raised walls and roadside sprites that sit at the first
     * sample of each 24-sample block.
     */
    private boolean drawRoadsideItems;

    /**
     * When set, drawScene fills the columns a road edge sweeps between neighbouring rows with wall
     * texture, using the same per-block wall data as the raised walls.
     */
    private boolean drawShadows;

    /**
     * Curve, diagonal, hill and ramp lookup tables. loadCalcTable fills them, buildRoadSegments
     * reads the curve and diagonal ones, and parseRoad reads the hill and ramp ones.
     */
    private TrigTables trigTables;

    /**
     * Height term of the projection. drawScene's screen Y is vz·(horizonHeight −
     * vy)/(cameraDistance + vz) + vy − horizonOffset, and parseRoad uses the same ratio to pick
     * ground texture lines.
     */
    private short horizonHeight;

    /**
     * Subtracted from every projected row height and every ground line, which lowers the whole
     * road picture by that many pixels.
     */
    private short horizonOffset;

    /**
     * Constant in the per-row scale cameraDistance/(row + cameraDistance). It must be positive so
     * that row 0 does not divide by zero.
     */
    private short cameraDistance;

    /**
     * Divisor that turns path offsets across the view into screen pixels in drawScene, so it must
     * not be zero.
     */
    private byte unitsPerPixel;

    /**
     * Multiplier applied together with the 16.16 row scale to wall heights and widths.
     */
    private byte wallScale;

    /**
     * Added to each block's rawData byte to form the road surface tile id.
     */
    private int roadOffsetBase;

    private int wallStyleCount;

    /**
     * Wall styles, referenced 1-based by the low byte of tileIndexes and tileData. textureTile
     * paints the wall faces along the edge, and spriteTile paints the raised wall pieces.
     */
    private Point[] wallStyles;

    private int roadsideCount;

    /**
     * Roadside sprite kinds, referenced 1-based by the low byte of track.xs and track.ys entries.
     * offset is the tile id and count the size, applied as the integer multiplier count / 10.
     */
    private ItemSlot[] roadsides;

    private int carSpecCount;

    /**
     * Vehicle table indexed by Entity.carIndex. spriteTile holds five frames stacked vertically,
     * and topSpeed, drag and steering feed moveCar.
     */
    public GlyphMetrics[] carSpecs;

    public int screenWidth;

    /**
     * Full screen size. drawScene keeps the bottom 16 rows for the HUD.
     */
    public int screenHeight;

    public int raceTicks;

    public int lapCounter;

    /**
     * Road and scenery shared by the loaders, drawScene and moveCar. It is null after
     * releaseResources until parseRoad or loadRoadPath creates a new one.
     */
    public GameData track;

    public Entity player;

    /**
     * Left road edge x for each projected row. This array and the eight below are sized to
     * rowsAhead by parseRoad and refilled by each drawScene.
     */
    private short[] spriteY;

    /**
     * Path sample index shown on each row.
     */
    private short[] spriteRoadIndex;

    /**
     * Road width in pixels for each row depth, fixed by parseRoad. drawScene reads it by row
     * number, not by sample.
     */
    private short[] spriteScale;

    /**
     * Row height above the bottom of the view, taken from the projection. The row's screen line is
     * viewHeight − 1 minus this value.
     */
    private short[] spriteDepth;

    /**
     * Highest spriteDepth among the nearer rows at the time this row was projected, or −1 for row
     * 0. A row's road line is drawn only when it rises above this value.
     */
    private short[] spriteTop;

    /**
     * 16.16 perspective scale for each row depth, where 65536 means 1.0.
     */
    private int[] spriteRaw;

    /**
     * Rightmost left edge among the nearer rows, or −1 for row 0. It decides whether the left wall
     * face shows.
     */
    private short[] spriteBottom;

    /**
     * Leftmost right edge among the nearer rows, starting at the screen width. It decides whether
     * the right wall face shows.
     */
    private short[] spriteLimit;

    /**
     * Ground texture line for each row depth, within one animation frame.
     */
    private short[] spriteShade;

    /**
     * Ticks counted by updateRace. The HUD shows elapsedFrames/600 as minutes and elapsedFrames/10
     * mod 60 as seconds, so ten ticks make one displayed second.
     */
    public int elapsedFrames;

    /**
     * Value of elapsedFrames when the player completed its second lap.
     */
    public int finishTime;

    /**
     * Set at the finish to 20 × track.counter / finishTime.
     */
    public short averageSpeed;

    /**
     * Copy of playerPosition taken when the player finishes.
     */
    public short finishPosition;

    /**
     * Set when the player finishes. After that, updateRace gives every car controls of 2 and stops
     * updating playerPosition.
     */
    public boolean raceOver;

    /**
     * Copied from parseRoad's withRivals. It gates rival control, ranking, collisions and the
     * rival parts of drawScene.
     */
    private boolean hasRivals;

    /**
     * Five rivals, created by parseRoad when withRivals is set.
     */
    public Entity[] rivals;

    /**
     * Player rank from 1 to 6, recomputed each tick until the finish. parseRoad starts it at 6.
     */
    private byte playerPosition;

    /**
     * Twenty labels. loadBundle fills them with the decimal text of the bundle's leading
     * big-endian ints, then paint passes each one once through decodeText during the splash.
     */
    private static String[] strings;

    /**
     * Envelope bytes read from /_bb. loadBundle replaces them with the decrypted payload and drops
     * them once the splash image is built.
     */
    private static byte[] data;

    /**
     * Zero during the splash and raised by markStarted. openResource, timeMillis, paint and
     * currentDisplayable all behave differently until it reaches 1.
     */
    private static int startCount;

    /**
     * Stored hash values. checkIntegrity0, 1 and 2 compare against expectedHash15, 11 and 19,
     * after subtracting elapsedMs from a label's hashString.
     */
    private static int expectedHash0 = -563159570;
    private static long expectedHash1 = 424936062;
    private static int expectedHash2 = -624049017;
    private static long expectedHash3 = 1049358249;
    private static int expectedHash4 = 149611364;
    private static long expectedHash5 = 739177903;
    private static int expectedHash6 = 3172142;
    private static long expectedHash7 = 1854839807;
    private static int expectedHash8 = 464020019;
    private static long expectedHash9 = 460089801;
    private static int expectedHash10 = -883471376;
    private static long expectedHash11 = 475433328;
    private static int expectedHash12 = 1571702779;
    private static long expectedHash13 = 3172580;
    private static int expectedHash14 = 475433328;
    private static long expectedHash15 = 19545;
    private static int expectedHash16 = 460089801;
    private static long expectedHash17 = -1634563036;
    private static int expectedHash18 = -1757983097;
    private static long expectedHash19 = -1837694706;

    static {
        // The 652-byte envelope is read once, at class load, with a single read call. A missing
        // resource or failed read is swallowed and leaves zeros. unwrapData rejects those zeros
        // because the first byte must equal envelopeVersion, so loadBundle then ends the MIDlet.
        strings = new String[20];
        data = new byte[652];
        startCount = 0;
        try {
            InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
            resourceAsStream.read(data);
            resourceAsStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Turns both drawing options on and creates empty tables, track and player. The five rival
     * slots stay null until parseRoad fills them.
     */
    public RaceCanvas() {
        drawRoadsideItems = true;
        drawShadows = true;
        trigTables = new TrigTables(this);
        track = new GameData(this);
        player = new Entity(this);
        rivals = new Entity[5];
    }

    /**
     * Drops the scenery tables, the track arrays, the projection arrays and the player. Afterwards
     * drawScene and updateRace return early because track is null, and loadRoad builds a new
     * track.
     */
    public final void releaseResources() {
        if (wallStyles != null) {
            wallStyles = null;
        }
        if (roadsides != null) {
            roadsides = null;
        }
        if (carSpecs != null) {
            carSpecs = null;
        }
        roadOffsetBase = 0;
        wallStyleCount = 0;
        roadsideCount = 0;
        carSpecCount = 0;
        if (track != null) {
            clearTrackData(track);
            track = null;
        }
        clearRoadArrays();
        player = null;
    }

    /**
     * Nulls every per-road array of the track but keeps its scalar fields and sky arrays, so a new
     * road can be parsed into the same object.
     */
    private static void clearTrackData(GameData result) {
        result.frameWidths = null;
        result.frames = null;
        result.frameHeights = null;
        result.pointsX = null;
        result.pointsY = null;
        result.rawData = null;
        result.tileIndexes = null;
        result.tileData = null;
        result.xs = null;
        result.ys = null;
        result.vx = null;
        result.vy = null;
    }

    /**
     * Builds the sample path from pieceCount 3-byte piece records starting at offset. A record
     * holds the x origin/128, the y origin/128, and a byte whose high nibble is the direction (1
     * forward, anything else reversed) and whose low nibble is the type, 1 to 4. Types 1 and 4
     * yield 128 samples each and types 2 and 3 yield 181. frames receives x, frameHeights receives
     * y and frameWidths receives the heading in degrees, and vx and vy receive curve codes and
     * distances.
     */
    private boolean buildRoadSegments(int pieceCount, byte[] bs, int offset) {
        GameData result = track;
        byte[] types = new byte[3];
        TrigTables table = trigTables;
        int out = 0;
        // Turn lookup indexed by type − 1. A change from type t to leftTurns[t − 1] is coded 1 (or
        // 3), and a change to rightTurns[t − 1] is coded 2 (or 4).
        byte[] leftTurns = new byte[] { 2, 4, 1, 3 };
        byte[] rightTurns = new byte[] { 3, 1, 4, 2 };
        int count = pieceCount;
        // Pass 0 only counts type changes so vx and vy can be allocated. Pass 1 repeats the same
        // walk and fills them, so both passes must make identical decisions or pass 1 would
        // overrun the arrays.
        for (int pass = 0; pass < 2; pass++) {
            int curveCount = 0;
            int distance = 0;
            int pos = offset + 2;
            // Stops two pieces early because each step peeks at the two records after the current
            // one. Types must be 1 to 4, since type − 1 indexes the turn tables.
            for (int piece = 0; piece < count - 2; piece++) {
                types[0] = (byte) (bs[pos] & 0xf);
                types[1] = (byte) (bs[pos + 3] & 0xf);
                types[2] = (byte) (bs[pos + 6] & 0xf);
                pos += 3;
                if (types[0] != types[1]) {
                    if (pass == 1) {
                        // Records the curve at the distance, in samples, reached before the
                        // current piece.
                        result.vy[curveCount] = distance;
                        if (leftTurns[types[0] - 1] == types[1]) {
                            if (types[0] == types[2]) {
                                result.vx[curveCount] = 3;
                            } else {
                                result.vx[curveCount] = 1;
                            }
                        }
                        if (rightTurns[types[0] - 1] == types[1]) {
                            if (types[0] == types[2]) {
                                result.vx[curveCount] = 4;
                            } else {
                                result.vx[curveCount] = 2;
                            }
                        }
                    }
                    // When the piece after the change returns to the original type, the middle
                    // piece is consumed here: its length is added, it is skipped, and the code
                    // becomes 3 or 4 instead of 1 or 2. E.g. types 1, 2, 1 give code 3 at the
                    // current distance, then add 181 for the skipped type-2 piece and 128 for the
                    // current one.
                    if (types[0] == types[2]) {
                        pos += 3;
                        piece++;
                        if (types[1] == 1 || types[1] == 4) {
                            distance += 128;
                        } else {
                            distance += 181;
                        }
                    }
                    curveCount++;
                }
                // Distance grows by each piece's sample count, 128 for types 1 and 4 and 181 for
                // types 2 and 3, so vy is measured in samples like the arrays below.
                if (types[0] == 1 || types[0] == 4) {
                    distance += 128;
                } else {
                    distance += 181;
                }
            }
            if (pass == 0) {
                result.vx = new int[curveCount];
                result.vy = new int[curveCount];
            }
        }
        int longCount = 0;
        int shortCount = 0;
        int pieces = count;
        int typePos = offset + 2;
        // The sample count covers every piece, while the curve walk above stops two short.
        for (int piece = 0; piece < pieces; piece++) {
            byte pieceType = (byte) (bs[typePos] & 0xf);
            typePos += 3;
            if (pieceType != 1 && pieceType != 4) {
                longCount++;
            } else {
                shortCount++;
            }
        }
        int start = offset;
        // E.g. four type-1 pieces and four type-2 pieces give 4·181 + 4·128 = 1236 samples.
        int total = longCount * 181 + (shortCount << 7);
        result.counter = total;
        result.frames = new short[total];
        result.frameHeights = new short[total];
        result.frameWidths = new short[total];
        // asA supplies heading offsets, asB and asC supply x and y displacements along a curve,
        // and asD supplies the per-sample offsets along a diagonal.
        short[] asA = table.curveAngles;
        short[] asB = table.curveDx;
        short[] asC = table.curveDy;
        short[] asD = table.diagonalOffsets;
        short[] frames = result.frames;
        short[] frameHeights = result.frameHeights;
        short[] frameWidths = result.frameWidths;
        for (int piece = 0; piece < pieces; piece++) {
            // x and y origins in path units; the piece's samples lie within 128 units of them.
            short x = (short) (bs[offset++] << 7);
            short startRotation = (short) (bs[offset++] << 7);
            short pieceId;
            pieceId = (short) ((bs[offset++]) >> 4);
            // The low nibble minus 1, so types 1 to 4 become cases 0 to 3.
            byte type = (byte) ((bs[offset - 1] & 0xf) - 1);
            byte prevTypeByte;
            // Neighbouring types wrap around the loop: the first piece looks at the last record's
            // type byte, and the last piece looks at the first record's.
            if (piece == 0) {
                prevTypeByte = bs[start + pieces * 3 - 1];
            } else {
                prevTypeByte = bs[(offset + -4)];
            }
            short prevType = (short) ((prevTypeByte & 0xf) - 1);
            byte nextTypeByte;
            if (piece == pieces - 1) {
                nextTypeByte = bs[start + 2];
            } else {
                nextTypeByte = bs[(offset + 2)];
            }
            short nextType = (short) ((nextTypeByte & 0xf) - 1);
            switch (type) {
                // Type 1 runs along x. A forward piece emits 64 samples entering from the previous
                // piece and 64 leaving toward the next. A reversed piece emits the same two halves
                // walking back from x + 127 to x, with heading 180.
                case 0:
                    if (pieceId == 1) {
                        switch (prevType) {
                            // After a straight x piece the entry half is a plain line: x + 0..63
                            // at heading 0.
                            case 0:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x + step);
                                    frameHeights[out] = startRotation;
                                    frameWidths[out++] = 0;
                                }
                                break;
                            // After a diagonal, the entry half reads curve entries 64 down to 1,
                            // measured back from the midpoint x + 64.
                            case 1:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x + 64 - asB[64 - step]);
                                    frameHeights[out] = (short) (startRotation - asC[64 - step]);
                                    frameWidths[out++] = asA[64 - step];
                                }
                                break;
                            case 2:
                                // Mirror of the case above for the other diagonal: the y offset
                                // and the heading are reflected as y + asC and 360 − asA.
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x + 64 - asB[64 - step]);
                                    frameHeights[out] = (short) (startRotation + asC[64 - step]);
                                    frameWidths[out++] = (short) (360 - asA[64 - step]);
                                }
                                break;
                        }
                        // The exit half starts at x + 64 and reads the curve tables forwards from
                        // index 0, bending toward the next piece's direction.
                        switch (nextType) {
                            case 0:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x + 64 + step);
                                    frameHeights[out] = startRotation;
                                    frameWidths[out++] = 0;
                                }
                                break;
                            case 1:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x + 64 + asB[step]);
                                    frameHeights[out] = (short) (startRotation + asC[step]);
                                    frameWidths[out++] = asA[step];
                                }
                                break;
                            case 2:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x + 64 + asB[step]);
                                    frameHeights[out] = (short) (startRotation - asC[step]);
                                    frameWidths[out++] = (short) (360 - asA[step]);
                                }
                                break;
                        }
                    } else {
                        // A reversed piece fills its samples in travel order, from x + 127 down to
                        // x. Each entry and exit branch mirrors its forward counterpart, with 180
                        // added to or subtracted from the heading.
                        switch (prevType) {
                            case 0:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x + 64 + step);
                                    frameHeights[out] = startRotation;
                                    frameWidths[out++] = 180;
                                }
                                break;
                            case 1:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x + 64 + asB[step]);
                                    frameHeights[out] = (short) (startRotation + asC[step]);
                                    frameWidths[out++] = (short) (180 + asA[step]);
                                }
                                break;
                            case 2:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x + 64 + asB[step]);
                                    frameHeights[out] = (short) (startRotation - asC[step]);
                                    frameWidths[out++] = (short) (180 - asA[step]);
                                }
                                break;
                        }
                        switch (nextType) {
                            case 0:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x + step);
                                    frameHeights[out] = startRotation;
                                    frameWidths[out++] = 180;
                                }
                                break;
                            case 1:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x + 64 - asB[64 - step]);
                                    frameHeights[out] = (short) (startRotation - asC[64 - step]);
                                    frameWidths[out++] = (short) (180 + asA[64 - step]);
                                }
                                break;
                            case 2:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x + 64 - asB[64 - step]);
                                    frameHeights[out] = (short) (startRotation + asC[64 - step]);
                                    frameWidths[out++] = (short) (180 - asA[64 - step]);
                                }
                                break;
                        }
                    }
                    break;
                // Type 2 is a diagonal with heading 45 forward or 225 reversed. It has 64 entry
                // samples, 53 middle samples from diagonalOffsets[64..116] added equally to x and
                // y, and 64 exit samples, 181 in all.
                case 1:
                    if (pieceId == 1) {
                        switch (prevType) {
                            case 0:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x - 64 + asB[step + 64]);
                                    frameHeights[out] = (short) (startRotation + asC[step + 64]);
                                    frameWidths[out++] = asA[step + 64];
                                }
                                break;
                            case 1:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x + asD[step]);
                                    frameHeights[out] = (short) (startRotation + asD[step]);
                                    frameWidths[out++] = 45;
                                }
                                break;
                            // prevType 3 is a y-running piece, so the entry comes round from
                            // heading 90 through curve entries 64 to 127, with the x and y tables
                            // swapped.
                            case 3:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x + asC[step + 64]);
                                    frameHeights[out] = (short) (startRotation - 64 + asB[step + 64]);
                                    frameWidths[out++] = (short) (90 - asA[step + 64]);
                                }
                                break;
                        }
                        // The 53 straight diagonal samples use the same offset for x and y and
                        // keep heading 45.
                        for (int step = 0; step < 53; step++) {
                            frames[out] = (short) (x + asD[step + 64]);
                            frameHeights[out] = (short) (startRotation + asD[step + 64]);
                            frameWidths[out++] = 45;
                        }
                        switch (nextType) {
                            case 0:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x + 192 - asB[127 - step]);
                                    frameHeights[out] = (short) (startRotation + 128 - asC[127 - step]);
                                    frameWidths[out++] = asA[127 - step];
                                }
                                break;
                            case 1:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x + asD[step + 117]);
                                    frameHeights[out] = (short) (startRotation + asD[step + 117]);
                                    frameWidths[out++] = 45;
                                }
                                break;
                            case 3:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x + 128 - asC[127 - step]);
                                    frameHeights[out] = (short) (startRotation + 192 - asB[127 - step]);
                                    frameWidths[out++] = (short) (90 - asA[127 - step]);
                                }
                                break;
                        }
                    } else {
                        switch (prevType) {
                            case 0:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x + 192 - asB[127 - step]);
                                    frameHeights[out] = (short) (startRotation + 128 - asC[127 - step]);
                                    frameWidths[out++] = (short) (180 + asA[127 - step]);
                                }
                                break;
                            case 1:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x + asD[step + 117]);
                                    frameHeights[out] = (short) (startRotation + asD[step + 117]);
                                    frameWidths[out++] = 225;
                                }
                                break;
                            case 3:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x + 128 - asC[127 - step]);
                                    frameHeights[out] = (short) (startRotation + 192 - asB[127 - step]);
                                    frameWidths[out++] = (short) (270 - asA[127 - step]);
                                }
                                break;
                        }
                        for (int step = 52; step >= 0; step--) {
                            frames[out] = (short) (x + asD[step + 64]);
                            frameHeights[out] = (short) (startRotation + asD[step + 64]);
                            frameWidths[out++] = 225;
                        }
                        switch (nextType) {
                            case 0:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x - 64 + asB[step + 64]);
                                    frameHeights[out] = (short) (startRotation + asC[step + 64]);
                                    frameWidths[out++] = (short) (180 + asA[step + 64]);
                                }
                                break;
                            case 1:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x + asD[step]);
                                    frameHeights[out] = (short) (startRotation + asD[step]);
                                    frameWidths[out++] = 225;
                                }
                                break;
                            case 3:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x + asC[step + 64]);
                                    frameHeights[out] = (short) (startRotation - 64 + asB[step + 64]);
                                    frameWidths[out++] = (short) (270 - asA[step + 64]);
                                }
                                break;
                        }
                    }
                    break;
                // Type 3 is the other diagonal, with heading 315 forward or 135 reversed. y runs
                // down from y + 128 as x rises, so every diagonal offset is subtracted from y +
                // 128.
                case 2:
                    if (pieceId == 1) {
                        switch (prevType) {
                            case 0:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x - 64 + asB[step + 64]);
                                    frameHeights[out] = (short) (startRotation + 128 - asC[step + 64]);
                                    frameWidths[out++] = (short) (360 - asA[step + 64]);
                                }
                                break;
                            case 2:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x + asD[step]);
                                    frameHeights[out] = (short) (startRotation + 128 - asD[step]);
                                    frameWidths[out++] = 315;
                                }
                                break;
                            case 3:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x + asC[step + 64]);
                                    frameHeights[out] = (short) (startRotation + 192 - asB[step + 64]);
                                    frameWidths[out++] = (short) (270 + asA[step + 64]);
                                }
                                break;
                        }
                        for (int step = 0; step < 53; step++) {
                            frames[out] = (short) (x + asD[step + 64]);
                            frameHeights[out] = (short) (startRotation + 128 - asD[step + 64]);
                            frameWidths[out++] = 315;
                        }
                        switch (nextType) {
                            case 0:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x + 192 - asB[127 - step]);
                                    frameHeights[out] = (short) (startRotation + asC[127 - step]);
                                    frameWidths[out++] = (short) (360 - asA[127 - step]);
                                }
                                break;
                            case 2:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x + asD[step + 117]);
                                    frameHeights[out] = (short) (startRotation + 128 - asD[step + 117]);
                                    frameWidths[out++] = 315;
                                }
                                break;
                            case 3:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x + 128 - asC[127 - step]);
                                    frameHeights[out] = (short) (startRotation - 64 + asB[127 - step]);
                                    frameWidths[out++] = (short) (270 + asA[127 - step]);
                                }
                                break;
                        }
                    } else {
                        switch (prevType) {
                            case 0:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x + 192 - asB[127 - step]);
                                    frameHeights[out] = (short) (startRotation + asC[127 - step]);
                                    frameWidths[out++] = (short) (180 - asA[127 - step]);
                                }
                                break;
                            case 2:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x + asD[step + 117]);
                                    frameHeights[out] = (short) (startRotation + 128 - asD[step + 117]);
                                    frameWidths[out++] = 135;
                                }
                                break;
                            case 3:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x + 128 - asC[127 - step]);
                                    frameHeights[out] = (short) (startRotation - 64 + asB[127 - step]);
                                    frameWidths[out++] = (short) (90 + asA[127 - step]);
                                }
                                break;
                        }
                        for (int step = 52; step >= 0; step--) {
                            frames[out] = (short) (x + asD[step + 64]);
                            frameHeights[out] = (short) (startRotation + 128 - asD[step + 64]);
                            frameWidths[out++] = 135;
                        }
                        switch (nextType) {
                            case 0:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x - 64 + asB[step + 64]);
                                    frameHeights[out] = (short) (startRotation + 128 - asC[step + 64]);
                                    frameWidths[out++] = (short) (180 - asA[step + 64]);
                                }
                                break;
                            case 2:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x + asD[step]);
                                    frameHeights[out] = (short) (startRotation + 128 - asD[step]);
                                    frameWidths[out++] = 135;
                                }
                                break;
                            case 3:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x + asC[step + 64]);
                                    frameHeights[out] = (short) (startRotation + 192 - asB[step + 64]);
                                    frameWidths[out++] = (short) (90 + asA[step + 64]);
                                }
                                break;
                        }
                    }
                    break;
                // Type 4 runs along y with heading 90 forward or 270 reversed, the transpose of
                // type 1. For straight neighbours x stays fixed and y steps through y + 0..127.
                case 3:
                    if (pieceId == 1) {
                        switch (prevType) {
                            case 1:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x - asC[64 - step]);
                                    frameHeights[out] = (short) (startRotation + 64 - asB[64 - step]);
                                    frameWidths[out++] = (short) (90 - asA[64 - step]);
                                }
                                break;
                            case 2:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x + asC[64 - step]);
                                    frameHeights[out] = (short) (startRotation + 64 - asB[64 - step]);
                                    frameWidths[out++] = (short) (90 + asA[64 - step]);
                                }
                                break;
                            case 3:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = x;
                                    frameHeights[out] = (short) (startRotation + step);
                                    frameWidths[out++] = 90;
                                }
                                break;
                        }
                        switch (nextType) {
                            case 1:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x + asC[step]);
                                    frameHeights[out] = (short) (startRotation + 64 + asB[step]);
                                    frameWidths[out++] = (short) (90 - asA[step]);
                                }
                                break;
                            case 2:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = (short) (x - asC[step]);
                                    frameHeights[out] = (short) (startRotation + 64 + asB[step]);
                                    frameWidths[out++] = (short) (90 + asA[step]);
                                }
                                break;
                            case 3:
                                for (int step = 0; step < 64; step++) {
                                    frames[out] = x;
                                    frameHeights[out] = (short) (startRotation + 64 + step);
                                    frameWidths[out++] = 90;
                                }
                                break;
                        }
                    } else {
                        switch (prevType) {
                            case 1:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x + asC[step]);
                                    frameHeights[out] = (short) (startRotation + 64 + asB[step]);
                                    frameWidths[out++] = (short) (270 - asA[step]);
                                }
                                break;
                            case 2:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x - asC[step]);
                                    frameHeights[out] = (short) (startRotation + 64 + asB[step]);
                                    frameWidths[out++] = (short) (270 + asA[step]);
                                }
                                break;
                            case 3:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = x;
                                    frameHeights[out] = (short) (startRotation + 64 + step);
                                    frameWidths[out++] = 270;
                                }
                                break;
                        }
                        switch (nextType) {
                            case 1:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x - asC[64 - step]);
                                    frameHeights[out] = (short) (startRotation + 64 - asB[64 - step]);
                                    frameWidths[out++] = (short) (270 - asA[64 - step]);
                                }
                                break;
                            case 2:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = (short) (x + asC[64 - step]);
                                    frameHeights[out] = (short) (startRotation + 64 - asB[64 - step]);
                                    frameWidths[out++] = (short) (270 + asA[64 - step]);
                                }
                                break;
                            case 3:
                                for (int step = 63; step >= 0; step--) {
                                    frames[out] = x;
                                    frameHeights[out] = (short) (startRotation + step);
                                    frameWidths[out++] = 270;
                                }
                                break;
                        }
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Reads calc.dat, 1942 bytes holding 971 little-endian shorts, into the trig tables in a fixed
     * order: 128 curve angles, 128 curve dx, 128 curve dy, 181 diagonal offsets, 180 hill heights,
     * 180 hill slopes and 46 ramp profile values. It always returns true.
     */
    public final boolean loadCalcTable() {
        byte[] bs = new byte[1942];
        InputStream stream = openResource(getClass(), "calc.dat");
        try {
            // Keeps reading until the buffer is full or read returns 0 or −1. Any exception is
            // swallowed, including the one from the null stream returned before startCount reaches
            // 1, and the unread rest of the buffer stays zero.
            for (int n = 0, got; (got = stream.read(bs, n, bs.length - n)) > 0; n += got) {
            }
            stream.close();
        } catch (Exception ignore) {
        }
        int i = 0;
        RaceCanvas table = this;
        for (int j = 0; j < 128; j++) {
            // Each entry is the low byte then the high byte, sign-extended by the short cast, so
            // 0xFF 0xFF gives −1.
            table.trigTables.curveAngles[j] = (short) ((bs[i++] & 0xff) | (bs[i++] & 0xff) << 8);
        }
        for (int k = 0; k < 128; k++) {
            table.trigTables.curveDx[k] = (short) ((bs[i++] & 0xff) | (bs[i++] & 0xff) << 8);
        }
        for (int l = 0; l < 128; l++) {
            table.trigTables.curveDy[l] = (short) ((bs[i++] & 0xff) | (bs[i++] & 0xff) << 8);
        }
        for (int i1 = 0; i1 < 181; i1++) {
            table.trigTables.diagonalOffsets[i1] = (short) ((bs[i++] & 0xff) | (bs[i++] & 0xff) << 8);
        }
        for (int j1 = 0; j1 < 180; j1++) {
            table.trigTables.hillHeights[j1] = (short) ((bs[i++] & 0xff) | (bs[i++] & 0xff) << 8);
        }
        for (int k1 = 0; k1 < 180; k1++) {
            table.trigTables.hillSlopes[k1] = (short) ((bs[i++] & 0xff) | (bs[i++] & 0xff) << 8);
        }
        for (int l1 = 0; l1 < 46; l1++) {
            table.trigTables.rampProfile[l1] = (short) ((bs[i++] & 0xff) | (bs[i++] & 0xff) << 8);
        }
        return true;
    }

    /**
     * Layout: three shorts, two bytes, roadOffsetBase, 4 skipped bytes, then three counted lists:
     * wallStyles (8 bytes each), roadsides (8, 2 unused) and carSpecs (12, 2 unused). All must fit
     * the buffer, 20 + 8L + 4 + 8R + 4 + 12O ≤ 280, or the reads throw.
     */
    public final boolean loadGlobalData() {
        byte[] bs = new byte[280];
        InputStream stream = openResource(getClass(), "global.dat");
        try {
            for (int n = 0, got; (got = stream.read(bs, n, bs.length - n)) > 0; n += got) {
            }
            stream.close();
        } catch (Exception ignore) {
        }
        int i = 0;
        // Shorts are little-endian, as in calc.dat.
        horizonHeight = (short) ((bs[i++] & 0xff) | (bs[i++] & 0xff) << 8);
        horizonOffset = (short) ((bs[i++] & 0xff) | (bs[i++] & 0xff) << 8);
        cameraDistance = (short) ((bs[i++] & 0xff) | (bs[i++] & 0xff) << 8);
        unitsPerPixel = bs[i++];
        wallScale = bs[i++];
        // Four-byte values are little-endian ints. roadOffsetBase becomes the base road tile id
        // used by drawScene.
        roadOffsetBase = (bs[i++] & 0xff) | (bs[i++] & 0xff) << 8 | (bs[i++] & 0xff) << 16 | (bs[i++] & 0xff) << 24;
        i += 4;
        wallStyleCount = (bs[i++] & 0xff) | (bs[i++] & 0xff) << 8 | (bs[i++] & 0xff) << 16 | (bs[i++] & 0xff) << 24;
        wallStyles = new Point[wallStyleCount];
        for (int j = 0; j < wallStyleCount; j++) {
            wallStyles[j] = new Point(this);
            wallStyles[j].textureTile = (bs[i++] & 0xff) | (bs[i++] & 0xff) << 8 | (bs[i++] & 0xff) << 16 | (bs[i++] & 0xff) << 24;
            wallStyles[j].spriteTile = (bs[i++] & 0xff) | (bs[i++] & 0xff) << 8 | (bs[i++] & 0xff) << 16 | (bs[i++] & 0xff) << 24;
        }
        // Reads without advancing, then skips four bytes, which ends at the same offset as the
        // post-increment reads above.
        roadsideCount = (bs[i] & 0xff) | (bs[i + 1] & 0xff) << 8 | (bs[i + 2] & 0xff) << 16 | (bs[i + 3] & 0xff) << 24;
        i += 4;
        roadsides = new ItemSlot[roadsideCount];
        for (int k = 0; k < roadsideCount; k++) {
            roadsides[k] = new ItemSlot(this);
            roadsides[k].offset = (bs[i++] & 0xff) | (bs[i++] & 0xff) << 8 | (bs[i++] & 0xff) << 16 | (bs[i++] & 0xff) << 24;
            // The two bytes between each roadside's tile id and its size are skipped.
            ++i;
            ++i;
            roadsides[k].count = (short) ((bs[i++] & 0xff) | (bs[i++] & 0xff) << 8);
        }
        carSpecCount = (bs[i] & 0xff) | (bs[i + 1] & 0xff) << 8 | (bs[i + 2] & 0xff) << 16 | (bs[i + 3] & 0xff) << 24;
        i += 4;
        carSpecs = new GlyphMetrics[carSpecCount];
        // E.g. 2 wall styles, 3 roadsides and 5 cars end at 20 + 16 + 4 + 24 + 4 + 60 = 128 bytes.
        for (int l = 0; l < carSpecCount; l++) {
            carSpecs[l] = new GlyphMetrics(this);
            carSpecs[l].spriteTile = (bs[i++] & 0xff) | (bs[i++] & 0xff) << 8 | (bs[i++] & 0xff) << 16 | (bs[i++] & 0xff) << 24;
            ++i;
            ++i;
            carSpecs[l].topSpeed = (short) ((bs[i++] & 0xff) | (bs[i++] & 0xff) << 8);
            carSpecs[l].drag = (short) ((bs[i++] & 0xff) | (bs[i++] & 0xff) << 8);
            carSpecs[l].steering = (short) ((bs[i++] & 0xff) | (bs[i++] & 0xff) << 8);
        }
        return true;
    }

    /**
     * Builds a minimap outline for road i, zero-based, from file road(i+1).dat. It rebuilds the
     * path from the piece records with buildRoadSegments and returns x, y pairs for every 15th
     * sample, scaled into about −40..40. Afterwards the track holds only its path arrays, so
     * parseRoad must run before the next drawScene or updateRace.
     */
    public final int[] loadRoadPath(int i) {
        byte[] bs = new byte[10000];
        InputStream stream = openResource(getClass(), "road" + (i + 1) + ".dat");
        try {
            for (int n = 0, got; (got = stream.read(bs, n, bs.length - n)) > 0; n += got) {
            }
            stream.close();
        } catch (Exception ignore) {
        }
        int j = 0;
        int k = (bs[j++] & 0xff) | (bs[j++] & 0xff) << 8 | (bs[j++] & 0xff) << 16 | (bs[j++] & 0xff) << 24;
        if (track != null) {
            clearTrackData(track);
        } else {
            track = new GameData(this);
        }
        buildRoadSegments(k, bs, 4);
        // Samples past the last multiple of 15 are dropped; e.g. 1236 samples give 82 points.
        int l = track.counter / 15;
        int ai[] = new int[l << 1];
        // Bounding box of the sampled points, started at ±0xffffff so the first point sets all
        // four bounds.
        int i1 = 0xffffff;
        int j1 = 0xffffff;
        int k1 = -0xffffff;
        int l1 = -0xffffff;
        for (int i2 = 0; i2 < l; i2++) {
            ai[i2 << 1] = track.frames[i2 * 15];
            ai[(i2 << 1) + 1] = track.frameHeights[i2 * 15];
            if (ai[i2 << 1] < i1) {
                i1 = ai[i2 << 1];
            }
            if (ai[(i2 << 1) + 1] < j1) {
                j1 = ai[(i2 << 1) + 1];
            }
            if (ai[i2 << 1] > k1) {
                k1 = ai[i2 << 1];
            }
            if (ai[(i2 << 1) + 1] > l1) {
                l1 = ai[(i2 << 1) + 1];
            }
        }
        int k2;
        // The shorter side is widened around its centre to match the longer one, so the outline
        // keeps its aspect ratio and stays centred.
        if (l1 - j1 > k1 - i1) {
            k2 = l1 - j1;
            i1 -= (k2 - (k1 - i1)) / 2;
        } else {
            k2 = k1 - i1;
            j1 -= (k2 - (l1 - j1)) / 2;
        }
        for (int l2 = 0; l2 < l; l2++) {
            // A 100-unit margin on each side maps a square of side k2 + 200 onto 80 units. E.g.
            // with k2 = 1000 the left edge maps to 100·80/1200 − 40 = −34 and the right edge to
            // 1100·80/1200 − 40 = 33.
            ai[l2 << 1] = (ai[l2 << 1] - i1 + 100) * 80 / (k2 + 200) - 40;
            ai[(l2 << 1) + 1] = (ai[(l2 << 1) + 1] - j1 + 100) * 80 / (k2 + 200) - 40;
        }
        return ai;
    }

    /**
     * Reads road(roadIndex + 1).dat, with roadIndex zero-based, into a 10000-byte buffer that the
     * file must fit. carIndex becomes the player's vehicle index.
     */
    public final boolean loadRoad(int roadIndex, int carIndex, boolean withRivals) {
        byte[] bs = new byte[10000];
        InputStream stream = openResource(getClass(), "road" + (roadIndex + 1) + ".dat");
        try {
            for (int n = 0, got; (got = stream.read(bs, n, bs.length - n)) > 0; n += got) {
            }
            stream.close();
        } catch (Exception ignore) {
        }
        return parseRoad(bs, 0, roadIndex, carIndex, withRivals);
    }

    /**
     * Parses a full road file and resets the race: path samples, elevation, scenery tables, sky
     * settings, per-depth projection tables, the player and, when withRivals is set, five rivals.
     * The incoming elevationStart is overwritten before use. roadIndex (from loadRoad) scales rival
     * pace, and carIndex becomes the player's vehicle index.
     */
    private boolean parseRoad(byte[] bs, int elevationStart, int roadIndex, int carIndex, boolean withRivals) {
        if (track != null) {
            clearTrackData(track);
        } else {
            track = new GameData(this);
        }
        // Piece count. The 3-byte records start at offset 4 and are padded to a multiple of 4
        // bytes; e.g. 10 pieces take 30 bytes, padded to 32, so the next field starts at 36.
        int l = (bs[0] & 0xff) | (bs[1] & 0xff) << 8 | (bs[2] & 0xff) << 16 | (bs[3] & 0xff) << 24;
        int i1 = ((l * 3 + 3) / 4 << 2) + 4;
        track.pointCount = (bs[i1++] & 0xff) | (bs[i1++] & 0xff) << 8 | (bs[i1++] & 0xff) << 16 | (bs[i1++] & 0xff) << 24;
        // One road tile byte per 24-sample block, which drawScene reads as rawData[index / 24].
        // The section is padded to 4 bytes like every byte section.
        track.rawData = new byte[track.pointCount];
        System.arraycopy(bs, i1, track.rawData, 0, track.pointCount);
        i1 += (track.pointCount + 3) / 4 << 2;
        // Number of elevation bytes, each describing 45 samples.
        int j1 = (bs[i1++] & 0xff) | (bs[i1++] & 0xff) << 8 | (bs[i1++] & 0xff) << 16 | (bs[i1++] & 0xff) << 24;
        // start of the per-piece elevation bytes
        elevationStart = i1;
        i1 += (j1 + 3) / 4 << 2;
        // Block count for the wall tables. drawScene treats rawLength − 1 as the block before
        // block 0.
        track.rawLength = (bs[i1++] & 0xff) | (bs[i1++] & 0xff) << 8 | (bs[i1++] & 0xff) << 16 | (bs[i1++] & 0xff) << 24;
        // tileIndexes and tileData hold one entry per 24-sample block for the left and right side.
        // The low byte is a 1-based wallStyles index (0 for none) and the high byte a height.
        track.tileIndexes = new short[track.rawLength];
        for (int k1 = 0; k1 < track.rawLength; k1++) {
            track.tileIndexes[k1] = (short) ((bs[i1++] & 0xff) | (bs[i1++] & 0xff) << 8);
        }
        track.tileData = new short[track.rawLength];
        for (int l1 = 0; l1 < track.rawLength; l1++) {
            track.tileData[l1] = (short) ((bs[i1++] & 0xff) | (bs[i1++] & 0xff) << 8);
        }
        // cursor is the entry count of xs and ys, the left and right roadside items per block.
        // Each unsigned 16-bit entry holds a 1-based roadsides index in the low byte and a signed
        // percentage shift in the high byte; 0 means no item.
        track.cursor = (bs[i1++] & 0xff) | (bs[i1++] & 0xff) << 8 | (bs[i1++] & 0xff) << 16 | (bs[i1++] & 0xff) << 24;
        track.xs = new int[track.cursor];
        for (int i2 = 0; i2 < track.cursor; i2++) {
            track.xs[i2] = (bs[i1++] & 0xff) | (bs[i1++] & 0xff) << 8;
        }
        track.ys = new int[track.cursor];
        for (int j2 = 0; j2 < track.cursor; j2++) {
            track.ys[j2] = (bs[i1++] & 0xff) | (bs[i1++] & 0xff) << 8;
        }
        // skyFlags is a bit set choosing which sky parts drawScene paints: 1 a plain fill, 2 and 4
        // gradient bands, 8 and 16 scrolling layers.
        track.skyFlags = (bs[i1++] & 0xff) | (bs[i1++] & 0xff) << 8;
        int k2 = (bs[i1++] & 0xff) | (bs[i1++] & 0xff) << 8;
        // Widens RGB565 to 24-bit RGB by shifting each field to the top of its byte; e.g. 0xF800
        // becomes 0xF80000 and 0x001F becomes 0x0000F8.
        track.skyColor = (k2 & 0xf800) << 8 | (k2 & 0x7e0) << 5 | (k2 & 0x1f) << 3;
        for (int l2 = 0; l2 < 2; l2++) {
            for (int j3 = 0; j3 < 4; j3++) {
                int l3 = (bs[i1++] & 0xff) | (bs[i1++] & 0xff) << 8;
                // In each band the first two words are colours, expanded like skyColor, and the last
                // two are kept raw. drawScene uses [2] as the distance above the horizon and [3]
                // as the band height.
                if (j3 < 2) {
                    track.skyBands[l2][j3] = (l3 & 0xf800) << 8 | (l3 & 0x7e0) << 5 | (l3 & 0x1f) << 3;
                } else {
                    track.skyBands[l2][j3] = l3;
                }
            }
        }

        // skyLayers[n] is {tile id, packed value}. drawScene uses the low 16 bits as the layer's
        // height above the horizon and the high 16 bits as its horizontal scroll factor.
        for (int i3 = 0; i3 < 2; i3++) {
            for (int k3 = 0; k3 < 2; k3++) {
                track.skyLayers[i3][k3] = (bs[i1++] & 0xff) | (bs[i1++] & 0xff) << 8 | (bs[i1++] & 0xff) << 16 | (bs[i1++] & 0xff) << 24;
            }
        }
        // groundTile is the ground tile id and groundFrames the number of animation frames stacked
        // in that tile. A groundFrames of 0 is treated as a single frame.
        track.groundTile = (bs[i1++] & 0xff) | (bs[i1++] & 0xff) << 8 | (bs[i1++] & 0xff) << 16 | (bs[i1++] & 0xff) << 24;
        track.groundFrames = (bs[i1++] & 0xff) | (bs[i1++] & 0xff) << 8 | (bs[i1++] & 0xff) << 16 | (bs[i1++] & 0xff) << 24;
        // Four bytes are skipped here.
        ++i1;
        ++i1;
        ++i1;
        ++i1;
        // rowsAhead is how many samples ahead get projected, which is also the length of the sprite
        // arrays. roadWidth is the road width in pixels at scale 1.0.
        track.rowsAhead = (bs[i1++] & 0xff) | (bs[i1++] & 0xff) << 8;
        track.roadWidth = (bs[i1++] & 0xff) | (bs[i1++] & 0xff) << 8;
        // Two bytes are skipped before startIndex.
        ++i1;
        ++i1;
        // Last header field. i1 is not advanced because it is reset to elevationStart just below.
        track.startIndex = (bs[i1++] & 0xff) | (bs[i1] & 0xff) << 8;
        // Builds the path from the piece records at offset 4, which sets track.counter, the size
        // of the elevation arrays.
        buildRoadSegments(l, bs, 4);
        i1 = elevationStart;
        int l1 = j1;
        byte[] bs1 = bs;
        int j4 = track.counter;
        // pointsX gets each sample's height and pointsY its slope in degrees, which drawScene and
        // moveCar pass to Angle.sin and Angle.cos.
        track.pointsX = new short[j4];
        track.pointsY = new short[j4];
        int k4 = l1;
        byte[] bs2 = bs1;
        short[] asA = track.pointsX;
        short[] asB = track.pointsY;
        short asFBottom = trigTables.hillSlopes[45];
        short asGBottom = trigTables.rampProfile[45];
        // i5 is the running base height and l5 the next sample to fill. flag1 stops the loop once
        // every sample has a value, so extra elevation bytes are ignored and missing ones leave
        // the last samples at 0.
        short i5 = 0;
        int l5 = 0;
        boolean flag1 = false;
        for (int i6 = 0; i6 < k4; i6++) {
            byte pieceType = bs2[i1++];
            // Type 0 is flat: 45 samples at the current height, with slope 0.
            if (pieceType == 0) {
                for (int j6 = 0; j6 < 45; j6++) {
                    asA[l5] = i5;
                    asB[l5] = 0;
                    if (++l5 >= j4) {
                        flag1 = true;
                        break;
                    }
                }
            } else if (pieceType == 1 || pieceType == 3 || pieceType == 4 || pieceType == 6) {
                int k6;
                int l6;
                int l4;
                switch (pieceType) {
                    case 1:
                        k6 = 0;
                        l6 = 0;
                        l4 = 30;
                        break;

                    case 3:
                        k6 = 45;
                        l6 = 30;
                        l4 = 30;
                        break;

                    case 4:
                        k6 = 90;
                        l6 = 60;
                        l4 = -30;
                        break;

                    case 6:
                        k6 = 135;
                        l6 = 30;
                        l4 = -30;
                        break;

                    default:
                        k6 = 0;
                        l6 = 0;
                        l4 = 0;
                        break;
                }
                short[] arc = trigTables.hillHeights;
                short[] fSine = trigTables.hillSlopes;
                for (int i7 = 0; i7 < 45; i7++) {
                    asA[l5] = (short) (i5 + arc[k6] - l6);
                    asB[l5] = fSine[k6];
                    if (++l5 >= j4) {
                        flag1 = true;
                        break;
                    }
                    k6++;
                }
                i5 += l4;
            } else if (pieceType == 2) {
                short[] gSine = trigTables.rampProfile;
                for (int j7 = 0; j7 < 45; j7++) {
                    asA[l5] = (short) (i5 + gSine[j7]);
                    asB[l5] = asFBottom;
                    if (++l5 >= j4) {
                        flag1 = true;
                        break;
                    }
                }
                i5 += asGBottom;
            } else if (pieceType == 5) {
                short[] gSine = trigTables.rampProfile;
                for (int k7 = 0; k7 < 45; k7++) {
                    asA[l5] = (short) (i5 - gSine[k7]);
                    asB[l5] = (short) (360 - asFBottom);
                    if (++l5 >= j4) {
                        flag1 = true;
                        break;
                    }
                }
                i5 -= asGBottom;
            }
            // Elevation bytes outside 0 to 6 add no samples.
            if (flag1) {
                break;
            }
        }

        RaceCanvas table = this;
        // Precomputes one entry per depth row. raw is the 16.16 perspective scale camera / (row +
        // camera), spriteScale the road width in pixels there, and spriteShade the ground texture
        // line. E.g. with camera 100, row 0 gives 65536 and row 100 gives 32768, so with roadWidth
        // 120 the road is 120 and 60 pixels wide.
        if (track != null && table.track.counter != 0) {
            short asFARISE = table.cameraDistance;
            int j5 = table.track.roadWidth;
            short asFATAN = table.horizonHeight;
            short j7 = table.horizonOffset;
            int k5 = 0;
            int l7 = table.track.rowsAhead;
            // The old projection arrays are released before the new ones are made, all sized
            // rowsAhead.
            table.clearRoadArrays();
            table.spriteY = new short[l7];
            table.spriteRoadIndex = new short[l7];
            table.spriteScale = new short[l7];
            table.spriteDepth = new short[l7];
            table.spriteTop = new short[l7];
            table.spriteRaw = new int[l7];
            table.spriteBottom = new short[l7];
            table.spriteLimit = new short[l7];
            table.spriteShade = new short[l7];
            short[] asD = table.spriteScale;
            int[] raw = table.spriteRaw;
            short[] asH = table.spriteShade;
            // p is the number of lines in one ground animation frame. It is 0 when the tile is
            // missing, which leaves every spriteShade entry at 0.
            ImageData lt = TileMap.getTile(table.track.groundTile);
            int p;
            if (lt != null) {
                if (table.track.groundFrames == 0) {
                    p = lt.height;
                } else {
                    p = lt.height / table.track.groundFrames;
                }
            } else {
                p = 0;
            }

            for (int i8 = 0; i8 < l7; i8++) {
                int j8 = (asFARISE << 16) / (i8 + asFARISE);
                asD[k5] = (short) (j8 * j5 >> 16);
                raw[k5] = j8;
                if (p > 0) {
                    int q = i8 * asFATAN / (i8 + asFARISE) - j7;
                    if (q < 0) {
                        q = 0;
                    }
                    if (q >= p) {
                        q = p - 1;
                    }
                    asH[k5] = (short) (p - q - 1);
                }
                k5++;
            }
        }
        // The player is replaced with a fresh entity at rest, with no controls, laps or hit
        // effect.
        table.player = new Entity(table);
        table.player.controls = 0;
        table.player.speed = 0;
        table.player.lateralOffset = 0;
        table.player.laps = 0;
        // Positions are in tenths of a sample. Starting one unit past startIndex·10 puts the player
        // just beyond the start line, so the first start-line crossing is a lap away.
        table.player.position = table.track.startIndex * 10 + 1;
        // The player faces the heading of the start sample.
        table.player.targetHeading = table.track.frameWidths[table.track.startIndex];
        table.player.heading = table.player.targetHeading;
        table.player.carIndex = (short) carIndex;
        table.player.boostDistance = 0;
        table.player.pace = 0;
        table.player.hitEffect = 0;
        table.player.hitTimer = 0;
        table.hasRivals = withRivals;
        if (withRivals) {
            // Target distance for the rivals' boosted start is two laps in tenths scaled by
            // (roadIndex + 12)/48. E.g. roadIndex = 12 gives exactly one lap, shared out in fifths
            // below.
            int k1 = table.track.counter * 10 << 1;
            k1 = k1 * (roadIndex + 12) / 48;
            // Rival i starts 50·(5 - i) samples past the start line, wrapping once. It uses
            // vehicle 4 - i and alternates lateral offset ±400. pace is its percentage, e.g.
            // 70 for roadIndex = 8.
            for (int i3 = 0; i3 < 5; i3++) {
                table.rivals[i3] = new Entity(table);
                table.rivals[i3].carIndex = (short) (5 - i3 - 1);
                // E.g. startIndex 10 on a 1236-sample road puts rival 0 at sample 260 and rival 4
                // at sample 60.
                int l3 = table.track.startIndex + 50 * (5 - i3);
                if (l3 >= table.track.counter) {
                    l3 -= table.track.counter;
                }
                // Rival positions are whole samples with no +1, unlike the player's.
                table.rivals[i3].position = l3 * 10;
                table.rivals[i3].targetHeading = table.track.frameWidths[l3];
                table.rivals[i3].heading = table.rivals[i3].targetHeading;
                if ((i3 & 1) == 1) {
                    table.rivals[i3].lateralOffset = 400;
                } else {
                    table.rivals[i3].lateralOffset = -400;
                }
                table.rivals[i3].controls = 0;
                table.rivals[i3].speed = 0;
                table.rivals[i3].laps = 0;
                // Rival i keeps its boost for (i + 1)/5 of the target distance, so rival 4 boosts
                // for the whole amount and rival 0 for a fifth.
                table.rivals[i3].boostDistance = k1 * (i3 + 1) / 5;
                table.rivals[i3].pace = 60 + roadIndex * 10 / 8;
                table.rivals[i3].hitEffect = 0;
                table.rivals[i3].hitTimer = 0;
            }

            // The player starts last of six.
            table.playerPosition = 6;
        }
        table.raceOver = false;
        return true;
    }

    /**
     * Drops the nine per-row arrays. drawScene then draws nothing until parseRoad allocates them
     * again.
     */
    private void clearRoadArrays() {
        if (spriteY != null) {
            spriteY = null;
        }
        if (spriteRoadIndex != null) {
            spriteRoadIndex = null;
        }
        if (spriteScale != null) {
            spriteScale = null;
        }
        if (spriteDepth != null) {
            spriteDepth = null;
        }
        if (spriteTop != null) {
            spriteTop = null;
        }
        if (spriteRaw != null) {
            spriteRaw = null;
        }
        if (spriteBottom != null) {
            spriteBottom = null;
        }
        if (spriteLimit != null) {
            spriteLimit = null;
        }
        if (spriteShade != null) {
            spriteShade = null;
        }
    }

    /**
     * Renders one frame into Blitter's pixel buffer once a road and its projection tables exist.
     * It projects up to rowsAhead samples from the player's sample, then paints sky, then road and
     * ground from the farthest row inward. Walls, roadside sprites, edge faces and rivals are
     * drawn row by row in the same pass, so nearer rows overwrite farther ones. The player's car,
     * hit sparks and HUD come last.
     */
    public final void drawScene() {
        if (track != null && track.counter != 0 && spriteScale != null) {
            int energy = track.rowsAhead;
            short[] pathX = track.frames;
            short[] pathY = track.frameHeights;
            short[] pathHeading = track.frameWidths;
            short[] pathHeight = track.pointsX;
            short horizon = horizonHeight;
            short camera = cameraDistance;
            short offset = horizonOffset;
            int roadWidth = track.roadWidth;
            byte segLen = unitsPerPixel;
            byte scale = wallScale;
            int width = screenWidth;
            // The bottom 16 rows are left for the HUD.
            int viewHeight = screenHeight - 16;
            // The player's sample index, since positions are in tenths of a sample.
            int playerSeg = player.position / 10;
            // lateralOffset is in tenths, and adding 5 rounds to the nearest unit for non-negative
            // values.
            int lateral = (player.lateralOffset + 5) / 10;
            int heading = player.heading;
            int trackLen = track.counter;
            int seg = playerSeg % trackLen;
            short baseX = pathX[seg];
            short baseY = pathY[seg];
            short baseHeight = pathHeight[seg];
            short baseSlope = track.pointsY[seg];
            int rel;
            // The camera heading is kept within 60 degrees of the track at the player's sample,
            // after wrapping the difference into (−180, 180]. E.g. track 0 and player heading 80
            // give a camera heading of 60; track 350 and player 50 differ by 60, so 50 stays.
            if ((rel = heading - pathHeading[seg]) > 180) {
                rel -= 360;
            }
            if (rel <= -180) {
                rel += 360;
            }
            if (rel < -60) {
                heading = pathHeading[seg] - 60;
            } else if (rel > 60) {
                heading = pathHeading[seg] + 60;
            }
            if (heading < 0) {
                heading += 360;
            }
            if (heading >= 360) {
                heading -= 360;
            }
            // Sines and cosines are fixed point with 16 fractional bits, as the >> 16 shifts below
            // imply.
            int sinH = Angle.sin(heading);
            int cosH = Angle.cos(heading);
            int sinS = Angle.sin(baseSlope);
            int cosS = Angle.cos(baseSlope);
            // Running extremes over the rows projected so far, used for occlusion: the highest
            // row, the rightmost left edge and the leftmost right edge.
            int rows = 0;
            int maxDepth = -1;
            int maxLeft = -1;
            int minRight = width;
            short ySpr[] = spriteY;
            short roadSpr[] = spriteRoadIndex;
            short scaleSpr[] = spriteScale;
            short depthSpr[] = spriteDepth;
            short topSpr[] = spriteTop;
            int rawSpr[] = spriteRaw;
            short bottomSpr[] = spriteBottom;
            short limitSpr[] = spriteLimit;
            // project the visible road rows ahead of the player
            for (int ahead = 0; ahead < energy; ahead++) {
                int index;
                // Samples past the end wrap to the start of the loop, so the view sees across the
                // start line.
                if ((index = seg + ahead) >= trackLen) {
                    index -= trackLen;
                }
                short px = pathX[index];
                short py = pathY[index];
                short ph = pathHeading[index];
                short pz = pathHeight[index];
                int diff;
                // Projection stops at the first sample turned more than 90 degrees from the view.
                // Row 0 is within 60 degrees, so with rowsAhead above 0 at least one row exists and
                // depthSpr[rows - 1] below is valid.
                if ((diff = ph > heading ? ph - heading : heading - ph) > 180) {
                    diff -= 360;
                }
                if (diff > 90 || diff < -90) {
                    break;
                }
                // dz is the height relative to the player's sample. Rotating (ahead, dz) by the
                // slope there gives the view height vy and the depth vz.
                int dz = pz - baseHeight;
                int vy = -sinS * ahead + cosS * dz >> 16;
                int vz = cosS * ahead + sinS * dz >> 16;
                // E.g. horizon 100, camera 100, vy 0, vz 100 and offset 0 give screenY 50.
                int screenY = vz * (horizon - vy) / (camera + vz) + vy - offset;
                // Rotates the path offset into view space and divides by unitsPerPixel to get
                // pixels.
                int lateralX = (((py - baseY) * cosH >> 16) - ((px - baseX) * sinH >> 16)) / segLen;
                // The road width comes from the precomputed table by row number. rows and ahead
                // advance together until the loop stops, so they match.
                short roadPx = scaleSpr[rows];
                int left = width / 2 + lateralX - lateral - roadPx / 2;
                ySpr[rows] = (short) left;
                roadSpr[rows] = (short) index;
                // The extremes are stored before this row updates them, so each row is compared
                // only against nearer rows.
                topSpr[rows] = (short) maxDepth;
                depthSpr[rows] = (short) screenY;
                bottomSpr[rows] = (short) maxLeft;
                limitSpr[rows++] = (short) minRight;
                if (screenY > maxDepth) {
                    maxDepth = screenY;
                }
                if (left > maxLeft) {
                    maxLeft = left;
                }
                if (left + roadPx < minRight) {
                    minRight = left + roadPx;
                }
            }

            // Height of the farthest projected row, which anchors the sky bands and layers.
            short horizonY = depthSpr[rows - 1];
            int skyBottom = 0;
            // Gradient bands sit skyBands[n][2] pixels above the horizon. skyBottom becomes the
            // top of the highest band so the plain fill stops there.
            if ((track.skyFlags & 2) == 2) {
                int top = viewHeight - horizonY - track.skyBands[0][2];
                Blitter.fillRect(0, top, width, track.skyBands[0][3], 4, track.skyBands[0][0], track.skyBands[0][1]);
                skyBottom = top;
            }
            if ((track.skyFlags & 4) == 4) {
                int top = viewHeight - horizonY - track.skyBands[1][2];
                Blitter.fillRect(0, top, width, track.skyBands[1][3], 4, track.skyBands[1][0], track.skyBands[1][1]);
                if (skyBottom > top) {
                    skyBottom = top;
                }
            }
            if ((track.skyFlags & 1) == 1) {
                // Plain sky colour from the top of the screen down to skyBottom.
                Blitter.fillRect(0, 0, width, skyBottom, 0, track.skyColor, 0);
            }
            if ((track.skyFlags & 8) == 8) {
                // The layer tile must exist when bit 8 is set, since its size is read directly.
                ImageData layer = TileMap.getTile(track.skyLayers[0][0]);
                short layerWidth = layer.width;
                short layerHeight = layer.height;
                int top = viewHeight - horizonY - (track.skyLayers[0][1] & 0xffff);
                // The start x scrolls with the heading: a full turn moves the layer by the
                // high-16-bit factor times its width. For a non-negative factor, the Java
                // remainder keeps the start in (−width, 0]; e.g. heading 90, width 128 and factor
                // 1 start at −32.
                for (int x = -heading * layerWidth * (track.skyLayers[0][1] >> 16) / 360 % layerWidth; x < width; x += layerWidth) {
                    Blitter.drawImage(x, top, layerWidth, layerHeight, layer, 0, 0, 1, 0, 0);
                }
            }
            if ((track.skyFlags & 0x10) == 16) {
                ImageData layer = TileMap.getTile(track.skyLayers[1][0]);
                short layerWidth = layer.width;
                short layerHeight = layer.height;
                int top = viewHeight - horizonY - (track.skyLayers[1][1] & 0xffff);
                for (int x = -heading * layerWidth * (track.skyLayers[1][1] >> 16) / 360 % layerWidth; x < width; x += layerWidth) {
                    Blitter.drawImage(x, top, layerWidth, layerHeight, layer, 0, 0, 1, 0, 0);
                }
            }
            // Cached tile handles and ids, so consecutive rows in the same block reuse a tile
            // without another lookup.
            ImageData roadTile = null;
            ImageData leftWall = null;
            ImageData rightWall = null;
            int roadTileId = 0;
            int leftWallId = 0;
            int rightWallId = 0;
            // May be null, which skips the ground fill.
            ImageData groundTile = TileMap.getTile(track.groundTile);
            int[] frame = Blitter.getPixels();
            // draw from the farthest row to the nearest
            for (int row = rows - 1; row >= 0; row--) {
                int rowScale = rawSpr[row];
                int y;
                // The road line is drawn only if its scanline lies inside the view and rises above
                // every nearer row. Hidden rows still get their walls, items, edge faces and cars
                // below.
                if ((y = viewHeight - 1 - depthSpr[row]) >= 0 && y < viewHeight && depthSpr[row] > topSpr[row]) {
                    short roadPx = scaleSpr[row];
                    short index = roadSpr[row];
                    // One road tile per 24-sample block, chosen by rawData plus roadOffsetBase.
                    int tileId = roadOffsetBase + track.rawData[index / 24];
                    if (roadTile == null || roadTileId != tileId) {
                        roadTile = TileMap.getTile(tileId);
                        roadTileId = tileId;
                    }
                    short tileWidth = roadTile.width;
                    short tileHeight = roadTile.height;
                    // 16.16 texture step per screen pixel, starting half a step in so each pixel
                    // samples a texel centre. E.g. a 64-texel tile on a 128-pixel road steps by
                    // 32768, half a texel.
                    int step = (tileWidth << 16) / roadPx;
                    // The texture row repeats along the road every tileHeight samples.
                    int[] line = roadTile.rects[index % tileHeight];
                    short left = ySpr[row];
                    int span = roadPx;
                    short start = left;
                    int dst;
                    int src;
                    // A road starting left of the screen skips −left pixels of texture and
                    // shortens the span.
                    if (left < 0) {
                        dst = y * width;
                        src = (step >> 1) - left * step;
                        span += left;
                        start = 0;
                    } else {
                        dst = y * width + left;
                        src = step >> 1;
                    }
                    // The span is cut at the right screen edge.
                    if (start + span >= width) {
                        span = width - start;
                    }
                    int count = span;
                    for (int p = 0; p < count; p++) {
                        frame[dst++] = line[src >> 16];
                        src += step;
                    }
                    // Ground is copied outward from the middle of the ground line on each side of
                    // the road, then padded with the line's outermost pixel out to the screen
                    // edge.
                    if (groundTile != null) {
                        short groundWidth = groundTile.width;
                        short groundHeight = groundTile.height;
                        int frameRow = 0;
                        if (track.groundFrames > 0) {
                            // Animated ground: frame (elapsedFrames mod groundFrames) picks a block of
                            // groundHeight / groundFrames lines.
                            frameRow = groundHeight / track.groundFrames * (elapsedFrames % track.groundFrames);
                        }
                        // rightDst starts just past the road's right edge.
                        int groundLine = frameRow + spriteShade[row];
                        int rightDst = y * width + left + roadPx;
                        int rightSpan = width - left - roadPx;
                        int[] ground = groundTile.rects[groundLine];
                        int srcPos = groundWidth / 2;
                        int copy = groundWidth / 2;
                        if (rightSpan >= copy) {
                            // A negative span means the road lies wholly off the left side. The
                            // source and destination move right by the overhang, so drawing begins
                            // at x = 0.
                            if (span < 0) {
                                srcPos -= span;
                                copy += span;
                                rightDst -= span;
                                rightSpan += span;
                            }
                            if (copy > 0) {
                                System.arraycopy(ground, srcPos, frame, rightDst, copy);
                            }
                            int fillPos = rightDst + copy;
                            int edge = ground[groundWidth - 1];
                            for (int p = copy; p < rightSpan; p++) {
                                frame[fillPos++] = edge;
                            }
                        } else if (rightSpan > 0) {
                            System.arraycopy(ground, srcPos, frame, rightDst, rightSpan);
                        }
                        // The left side mirrors the right, copying leftwards from the pixel just
                        // before the road's left edge.
                        int leftDst = y * width + left - 1;
                        int leftSpan = left;
                        int leftSrc = groundWidth / 2 - 1;
                        int leftCopy = groundWidth / 2;
                        if (leftSpan > leftCopy) {
                            // A road starting beyond the right edge pulls the copy back so it
                            // starts at the last screen column.
                            if (left > width) {
                                leftSrc -= left - width;
                                leftCopy -= left - width;
                                leftDst -= left - width;
                                leftSpan -= left - width;
                            }
                            if (leftCopy > 0) {
                                System.arraycopy(ground, leftSrc - leftCopy + 1, frame, leftDst - leftCopy + 1, leftCopy);
                            }
                            int fillPos = leftDst - leftCopy;
                            int edge = ground[0];
                            for (int p = leftCopy; p < leftSpan; p++) {
                                frame[fillPos--] = edge;
                            }
                        } else if (leftSpan > 0) {
                            System.arraycopy(ground, leftSrc - leftSpan + 1, frame, leftDst - leftSpan + 1, leftSpan);
                        }
                    }
                    if (row > 0 && depthSpr[row] - depthSpr[row - 1] > 1) {
                        for (int fillRow = y + 1; fillRow < viewHeight - depthSpr[row - 1] - 1; fillRow++) {
                            System.arraycopy(frame, y * width, frame, fillRow * width, width);
                        }
                    }
                }
                // Walls and items are placed only at the first sample of each 24-sample block.
                // Blitter.clipBottom is set to the top of the nearer rows so terrain in front
                // hides them.
                if (drawRoadsideItems && roadSpr[row] % 24 == 0) {
                    short roadPx = scaleSpr[row];
                    short left = ySpr[row];
                    Blitter.clipBottom = viewHeight - topSpr[row] - 1;
                    int block = roadSpr[row] / 24;
                    int leftId;
                    if ((leftId = track.tileIndexes[block] & 0xff) != 0) {
                        // The high byte is the wall height and the low byte the wallStyles index.
                        int wallTop = track.tileIndexes[block] >> 8;
                        int prevBlock;
                        // Block 0 compares with the last block, since the road is a loop.
                        if (block == 0) {
                            prevBlock = track.rawLength - 1;
                        } else {
                            prevBlock = block - 1;
                        }
                        int prevTop;
                        // Only the rise from the previous block's height to this one is drawn,
                        // scaled by the row scale and wallScale, with source rows measured from
                        // the bottom of the wall tile. A block no higher than the previous one
                        // draws nothing.
                        if ((prevTop = track.tileIndexes[prevBlock] >> 8) < wallTop) {
                            int bottomY = rowScale * prevTop * scale >> 16;
                            int topY = rowScale * wallTop * scale >> 16;
                            ImageData wall = TileMap.getTile(wallStyles[leftId - 1].spriteTile);
                            int wallWidth = rowScale * wall.width * scale >> 16;
                            // The left wall ends at the road's left edge; the right wall below
                            // starts at the right edge.
                            Blitter.drawImageScaled(left - wallWidth, y - topY + 1, wallWidth, topY - bottomY, wall, 0,
                                    wall.height >= wallTop ? wall.height - wallTop : 0, wall.width,
                                    wallTop - prevTop > wall.height ? wall.height : wallTop - prevTop, 0, 0, 0);
                        }
                    }
                    int rightId;
                    if ((rightId = track.tileData[block] & 0xff) != 0) {
                        int wallTop = track.tileData[block] >> 8;
                        int prevBlock;
                        if (block == 0) {
                            prevBlock = track.rawLength - 1;
                        } else {
                            prevBlock = block - 1;
                        }
                        int prevTop;
                        if ((prevTop = track.tileData[prevBlock] >> 8) < wallTop) {
                            int bottomY = rowScale * prevTop * scale >> 16;
                            int topY = rowScale * wallTop * scale >> 16;
                            ImageData wall = TileMap.getTile(wallStyles[rightId - 1].spriteTile);
                            Blitter.drawImageScaled(left + roadPx, y - topY + 1, rowScale * wall.width * scale >> 16, topY - bottomY, wall, 0,
                                    wall.height >= wallTop ? wall.height - wallTop : 0, wall.width,
                                    wallTop - prevTop > wall.height ? wall.height : wallTop - prevTop, 0, 0, 0);
                        }
                    }
                    int leftItem;
                    // Item sizes use count / 10 as an integer, so counts 10 to 19 give 1×. The
                    // shift moves the sprite outward by that percentage of the road width at this
                    // depth; e.g. shift 50, roadWidth 120 and scale 1.0 give 60 pixels.
                    if ((leftItem = track.xs[block]) > 0) {
                        byte shift = (byte) (leftItem >> 8 & 0xff);
                        int slot = leftItem & 0xff;
                        short size = roadsides[slot - 1].count;
                        ImageData sprite = TileMap.getTile(roadsides[slot - 1].offset);
                        int spriteW = sprite.width * rowScale * (size / 10) >> 16;
                        int spriteH = sprite.height * rowScale * (size / 10) >> 16;
                        Blitter.drawImageScaled(left - (shift * rowScale * track.roadWidth / 100 >> 16), y - spriteH + 1, spriteW, spriteH, sprite, 0, 0,
                                sprite.width, sprite.height, 0, 0, 0);
                    }
                    int rightItem;
                    if ((rightItem = track.ys[block]) > 0) {
                        byte shift = (byte) (rightItem >> 8 & 0xff);
                        int slot = rightItem & 0xff;
                        short size = roadsides[slot - 1].count;
                        ImageData sprite = TileMap.getTile(roadsides[slot - 1].offset);
                        int spriteW = sprite.width * rowScale * (size / 10) >> 16;
                        int spriteH = sprite.height * rowScale * (size / 10) >> 16;
                        Blitter.drawImageScaled(left + roadPx - spriteW + (shift * rowScale * track.roadWidth / 100 >> 16), y - spriteH + 1, spriteW, spriteH, sprite, 0, 0,
                                sprite.width, sprite.height, 2, 0, 0);
                    }
                    // The clip is restored so later drawing uses the full view.
                    Blitter.clipBottom = viewHeight;
                }
                int pitch = width;
                short edgeX = ySpr[row];
                // Left edge face: drawn when this row's left edge lies right of the nearer row's
                // edge and of every nearer left edge, so the strip between them is exposed wall.
                if (drawShadows && edgeX > 0 && edgeX <= width && row > 0 && ySpr[row - 1] < edgeX && edgeX > bottomSpr[row]) {
                    short index = roadSpr[row];
                    int block = index / 24;
                    short wall;
                    if ((wall = track.tileIndexes[block]) != 0) {
                        int wallTop = wall >> 8;
                        int wallId = wall & 0xff;
                        short clipTop = topSpr[row];
                        // The texture row follows the sample within its block. The column height
                        // is the wall height scaled by the row scale and wallScale.
                        int texRow = index % 24;
                        int wallH = rowScale * wallTop * scale >> 16;
                        int tileId = wallStyles[wallId - 1].textureTile;
                        if (leftWall == null || leftWallId != tileId) {
                            leftWall = TileMap.getTile(tileId);
                            leftWallId = tileId;
                        }
                        // 16.16 step through wallTop texture lines over wallH pixels.
                        int step = (wallTop << 16) / wallH;
                        int count = wallH;
                        int startY;
                        int src;
                        // When the column would start at or below the occlusion line, it starts
                        // just above that line and skips the hidden source lines.
                        if (y + 1 >= viewHeight - clipTop - 1) {
                            startY = viewHeight - clipTop - 2;
                            src = (step >> 1) + (y + 3 - viewHeight + clipTop) * step;
                            count -= y + 3 - viewHeight + clipTop;
                        } else {
                            startY = y + 1;
                            src = step >> 1;
                        }
                        int dst = startY * width + edgeX - 1;
                        // The column is cut at the top of the frame.
                        if (startY + 1 - count < 0) {
                            count = startY + 1;
                        }
                        int[] line = leftWall.rects[texRow];
                        short prevX;
                        if ((prevX = ySpr[row - 1]) < 0) {
                            prevX = 0;
                        }
                        // A one-pixel strip writes a single column upward. A wider strip fills
                        // each line leftward across all its columns, then moves dst up one line.
                        if (edgeX - prevX == 1) {
                            for (int p = 0; p < count; p++) {
                                frame[dst] = line[src >> 16];
                                dst -= pitch;
                                src += step;
                            }
                        } else if (edgeX - prevX > 1) {
                            int columns = edgeX - prevX;
                            int skip = pitch - columns;
                            for (int p = 0; p < count; p++) {
                                int color = line[src >> 16];
                                for (int c = 0; c < columns; c++) {
                                    frame[dst--] = color;
                                }
                                dst -= skip;
                                src += step;
                            }
                        }
                    }
                }
                int rightX = ySpr[row] + scaleSpr[row];
                // Right edge face, mirroring the left: drawn when the right edge moves left of the
                // nearer row's edge and lies left of every nearer right edge, filling rightward.
                if (drawShadows && rightX >= 0 && rightX < width && row > 0 && ySpr[row - 1] + scaleSpr[row - 1] > rightX && rightX < limitSpr[row]) {
                    short index = roadSpr[row];
                    int block = index / 24;
                    short wall;
                    if ((wall = track.tileData[block]) != 0) {
                        int wallTop = wall >> 8;
                        int wallId = wall & 0xff;
                        short clipTop = topSpr[row];
                        int texRow = index % 24;
                        int wallH = rowScale * wallTop * scale >> 16;
                        int tileId = wallStyles[wallId - 1].textureTile;
                        if (rightWall == null || rightWallId != tileId) {
                            rightWall = TileMap.getTile(tileId);
                            rightWallId = tileId;
                        }
                        int step = (wallTop << 16) / wallH;
                        int count = wallH;
                        int startY;
                        int src;
                        if (y + 1 >= viewHeight - clipTop - 1) {
                            startY = viewHeight - clipTop - 2;
                            src = (step >> 1) + (y + 3 - viewHeight + clipTop) * step;
                            count -= y + 3 - viewHeight + clipTop;
                        } else {
                            startY = y + 1;
                            src = step >> 1;
                        }
                        int dst = startY * width + rightX;
                        if (startY + 1 - count < 0) {
                            count = startY + 1;
                        }
                        int[] line = rightWall.rects[texRow];
                        int prevX;
                        if ((prevX = ySpr[row - 1] + scaleSpr[row - 1]) > width) {
                            prevX = width;
                        }
                        if (prevX - rightX == 1) {
                            for (int p = 0; p < count; p++) {
                                frame[dst] = line[src >> 16];
                                dst -= pitch;
                                src += step;
                            }
                        } else if (prevX - rightX > 1) {
                            int columns = prevX - rightX;
                            int skip = pitch + columns;
                            for (int p = 0; p < count; p++) {
                                int color = line[src >> 16];
                                for (int c = 0; c < columns; c++) {
                                    frame[dst++] = color;
                                }
                                dst -= skip;
                                src += step;
                            }
                        }
                    }
                }
                if (hasRivals) {
                    short index = roadSpr[row];
                    short roadPx = scaleSpr[row];
                    short left = ySpr[row];
                    for (int r = 0; r < 5; r++) {
                        Entity rival;
                        // A rival is drawn on the row showing its current sample, using one of
                        // five frames chosen by its heading against the track. Frame 0 covers ±6
                        // degrees, frames 1 and 2 the positive side and frames 3 and 4 the
                        // negative side, with ±18 as the outer threshold.
                        if ((rival = rivals[r]).position / 10 == index) {
                            int rivalTurn;
                            if ((rivalTurn = rival.heading - pathHeading[index]) > 180) {
                                rivalTurn -= 360;
                            }
                            if (rivalTurn < -180) {
                                rivalTurn += 360;
                            }
                            int rivalFrame;
                            if (rivalTurn < -18) {
                                rivalFrame = 4;
                            } else if (rivalTurn < -6) {
                                rivalFrame = 3;
                            } else if (rivalTurn < 6) {
                                rivalFrame = 0;
                            } else if (rivalTurn < 18) {
                                rivalFrame = 1;
                            } else {
                                rivalFrame = 2;
                            }
                            ImageData car = TileMap.getTile(carSpecs[rival.carIndex].spriteTile);
                            short carWidth = car.width;
                            // Car tiles stack five equal frames vertically, and the chosen frame
                            // is scaled by the row scale.
                            int carHeight = car.height / 5;
                            int drawW = rowScale * carWidth >> 16;
                            int drawH = rowScale * carHeight >> 16;
                            // The lateral screen offset scales lateralOffset by roadPx / roadWidth,
                            // so a car keeps its place across the road at any depth.
                            Blitter.drawImageScaled(left + roadPx / 2 + rival.lateralOffset * roadPx / roadWidth / 10 - drawW / 2 + 0, y - drawH + 0, drawW, drawH, car, 0,
                                    rivalFrame * carHeight, carWidth, carHeight, 1, 0, 0);
                        }
                    }
                }
            }
            // The player's frame uses the gap between targetHeading and the clamped camera
            // heading, with thresholds ±4 and ±12.
            int turn;
            if ((turn = player.targetHeading - heading) > 180) {
                turn -= 360;
            }
            if (turn < -180) {
                turn += 360;
            }
            int carFrame;
            if (turn < -12) {
                carFrame = 4;
            } else if (turn < -4) {
                carFrame = 3;
            } else if (turn < 4) {
                carFrame = 0;
            } else if (turn < 12) {
                carFrame = 1;
            } else {
                carFrame = 2;
            }
            if (carSpecs != null) {
                // hitEffect selects the contact effect: 1 after a rear hit, 2 and 3 after side or
                // edge hits. hitTimer counts it down in moveCar, and the tile id steps with hitTimer.
                if (player.hitEffect != 0) {
                    switch (player.hitEffect) {
                        case 1: {
                            ImageData spark;
                            if ((spark = TileMap.getTile(6818 - player.hitTimer)) != null) {
                                short sparkWidth = spark.width;
                                short sparkHeight = spark.height;
                                int sparkX = width / 2 - sparkWidth;
                                int sparkY = viewHeight - 30 - sparkHeight;
                                Blitter.drawImage(sparkX, sparkY, sparkWidth, sparkHeight, spark, 0, 0, 1, 0, 0);
                                Blitter.drawImage(sparkX + sparkWidth, sparkY, sparkWidth, sparkHeight, spark, 0, 0, 3, 0, 0);
                            }
                            break;
                        }
                        case 2: {
                            ImageData spark;
                            if ((spark = TileMap.getTile(6813 - player.hitTimer)) != null) {
                                short sparkWidth = spark.width;
                                short sparkHeight = spark.height;
                                Blitter.drawImage(width / 2 - 20 - sparkWidth, viewHeight - 30, sparkWidth, sparkHeight, spark, 0, 0, 1, 0, 0);
                            }
                            break;
                        }
                        case 3: {
                            ImageData spark;
                            if ((spark = TileMap.getTile(6813 - player.hitTimer)) != null) {
                                short sparkWidth = spark.width;
                                short sparkHeight = spark.height;
                                Blitter.drawImage(width / 2 + 20, viewHeight - 30, sparkWidth, sparkHeight, spark, 0, 0, 3, 0, 0);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                ImageData car;
                // The player's car sits centred just above the HUD strip, unscaled.
                if ((car = TileMap.getTile(carSpecs[player.carIndex].spriteTile)) != null) {
                    short carWidth = car.width;
                    int carHeight = car.height / 5;
                    Blitter.drawImage((width - carWidth) / 2, viewHeight - carHeight - 1, carWidth, carHeight, car, 0, carHeight * carFrame, 1, 0, 0);
                }
            }
            // The clip is widened so the HUD can use the bottom 16 rows.
            Blitter.clipBottom = screenHeight;
            int hudWidth = screenWidth;
            int hudHeight = screenHeight;
            ImageData digits = TileMap.getTile(5800);
            Blitter.drawImage(0, 0, 14, 14, digits, 0, 0, 1, 0, 0);
            // E.g. 1234 ticks show 2 and 3.
            Blitter.drawNumber(elapsedFrames / 600, 16, 2, digits, 0, 14, 14, 11, 2097856);
            Blitter.drawImage(38, 2, 14, 11, digits, 0, 124, 1, 0, 0);
            Blitter.drawNumber(elapsedFrames / 10 % 60, 49, 2, digits, 0, 14, 14, 11, 2097856);
            ImageData gauge = TileMap.getTile(5805);
            short gaugeWidth = gauge.width;
            short gaugeHeight = gauge.height;
            int gaugeX = hudWidth - gaugeWidth;
            int gaugeY = hudHeight - gaugeHeight;
            Blitter.drawImage(gaugeX + 0, gaugeY + 0, gaugeWidth, gaugeHeight, gauge, 0, 0, 1, 0, 0);
            // Fills the strip to the left of the gauge with black.
            if (gaugeX > 0) {
                Blitter.fillRect(0, 0 + screenHeight - 16, gaugeX, 16, 0, 0, 0);
            }
            ImageData speedDigits = TileMap.getTile(5801);
            // Speed is shown as speed / 200.
            Blitter.drawNumber(player.speed / 200, gaugeX + 0 - 6, gaugeY + 0 + 2, speedDigits, 0, 0, 14, 11, 2097280);
            ImageData bar = TileMap.getTile(5806);
            short barWidth = bar.width;
            short barHeight = bar.height;
            int filled;
            // Draws the rightmost part of the bar tile in proportion to 150 minus the displayed
            // speed. E.g. speed 15000 shows 75, which draws 20 pixels of a 40-pixel bar.
            if ((filled = (150 - player.speed / 200) * barWidth / 150) > 0) {
                Blitter.drawImage(gaugeX + 0 + 6 + barWidth - filled, gaugeY + 0 + 5, filled, barHeight, bar, barWidth - filled, 0, 1, 0, 0);
            }
            if (hasRivals) {
                ImageData positions = TileMap.getTile(5803);
                short posWidth = positions.width;
                int posHeight = positions.height / 9;
                int posX = hudWidth - posWidth - 2;
                // Draws frame playerPosition − 1 of the nine stacked in the position tile.
                Blitter.drawImage(posX + 0, 2, posWidth, posHeight, positions, 0, (playerPosition - 1) * posHeight, 1, 0, 0);
                ImageData slash = TileMap.getTile(5804);
                short slashWidth = slash.width;
                int slashHeight = slash.height / 2;
                Blitter.drawImage(posX + 0 - (slashWidth + 1), 2, slashWidth, slashHeight, slash, 0, slashHeight, 1, 0, 0);
                Blitter.drawImage(posX + 0 - (slashWidth + 1) * 3, 2, slashWidth, slashHeight, slash, 0, 0, 1, 0, 0);
                ImageData numbers = TileMap.getTile(5802);
                short numWidth = numbers.width;
                int numHeight = numbers.height / 10;
                Blitter.drawImage(posX + 0 - (numWidth + 1 << 1), 2, numWidth, numHeight, numbers, 0, numHeight * 6, 1, 0, 0);
            }
        }
    }

    /**
     * Runs one race tick. It counts the tick, and without rivals only moves the player. With
     * rivals it ranks the player, sorts all six cars into race order and moves each in that order.
     * After moving each other car, it sets that car's speed and steering bits for the next tick.
     */
    public final void updateRace() {
        ++elapsedFrames;
        if (track == null || track.counter == 0) {
            return;
        }
        int playerSpeedMul = 75;
        // Without rivals the player gets no rank. After the finish its controls become 2, which
        // clears bit 1 and both steering bits.
        if (!hasRivals) {
            moveCar(player, playerSpeedMul, true);
            if (raceOver) {
                player.controls = 2;
            }
            return;
        }

        Entity[] order = new Entity[6];
        order[0] = player;
        for (int i = 0; i < 5; i++) {
            order[i + 1] = rivals[i];
        }

        // Rank is 1 plus the number of rivals with more laps or, with equal laps, further along.
        // Ties leave the player ahead, and the rank is frozen once the race is over.
        if (!raceOver) {
            Entity p = order[0];
            int cp = p.position;
            // Positions before the start line at startIndex·10 count a lap length further, matching
            // where laps are counted.
            if (cp < track.startIndex * 10) {
                // E.g. with startIndex 10 on a 1236-sample road, position 50 is behind the line
                // and counts as 12410.
                cp += track.counter * 10;
            }
            int pp = 1;
            for (int i = 1; i < 6; i++) {
                Entity q = order[i];
                int cq = q.position;
                if (cq < track.startIndex * 10) {
                    cq += track.counter * 10;
                }
                if (p.laps < q.laps
                        || (p.laps == q.laps && cp < cq)) {
                    pp++;
                }
            }
            playerPosition = (byte) pp;
        }

        // lastFinished advances with each swap made at its index, so it follows the entry that
        // began at order[0], the player, as that entry sinks. The car at that index is moved with
        // player handling below.
        int lastFinished = 0;
        // Bubble sort by laps, then by raw position, both descending, stopping once a pass swaps
        // nothing.
        for (int pass = 0; pass < 5; pass++) {
            boolean swapped = false;
            int end = 5 - pass;
            int i = 0;
            for (; i < end; i++) {
                Entity a = order[i];
                Entity b = order[i + 1];
                if (a.laps < b.laps
                        || (a.laps == b.laps && a.position < b.position)) {
                    order[i + 1] = a;
                    order[i] = b;
                    swapped = true;
                    if (i == lastFinished) {
                        lastFinished = i + 1;
                    }
                }
            }
            if (!swapped) {
                break;
            }
        }

        // Cars move leader first, so later cars see the leaders' new positions in their collision
        // checks.
        for (int idx = 0; idx < 6; idx++) {
            Entity c = order[idx];
            if (idx == lastFinished) {
                moveCar(c, playerSpeedMul, true);
                if (raceOver) {
                    c.controls = 2;
                }
                continue;
            }

            moveCar(c, playerSpeedMul, false);

            // While the race is not over and the car has not done two laps, bit 1 is set so
            // moveCar drives it toward its target speed. Otherwise controls become 2.
            if (!raceOver && c.laps != 2) {
                c.controls |= 1;
            }
            else {
                c.controls = 2;
            }

            int heading = c.heading;
            // position is kept below counter·10, so the sample index is valid.
            int trackRot = track.frameWidths[(c.position / 10)];
            int dh = heading - trackRot;
            if (dh > 180) dh -= 360;
            if (dh < -180) dh += 360;

            // th is a quarter of the edge limit in moveCar, e.g. 80 against 320 for roadWidth 120.
            // Past it the car steers back (bit 4 on the positive side, bit 8 on the negative)
            // unless already heading back by more than 5 degrees. Inside it, the car follows the
            // track heading within ±5.
            int th = 200 * track.roadWidth / 300;
            if (c.lateralOffset > th) {
                if (dh > -5) {
                    c.controls &= ~8;
                    c.controls |= 4;
                }
                else {
                    c.controls &= ~0xC;
                }
                continue;
            }
            if (c.lateralOffset < -th) {
                if (dh < 5) {
                    c.controls &= ~4;
                    c.controls |= 8;
                }
                else {
                    c.controls &= ~0xC;
                }
                continue;
            }

            if (dh > 5) {
                c.controls &= ~8;
                c.controls |= 4;
            }
            else if (dh < -5) {
                c.controls &= ~4;
                c.controls |= 8;
            }
            else {
                c.controls &= ~0xC;
            }
        }
    }

    /**
     * Advances one car by one tick. In order: target speed, speed update from the control bits in
     * controls, heading, lateral and forward motion, lap counting, road-edge hits and, with rivals,
     * player-rival contact. Always returns 0.
     */
    private int moveCar(Entity c, int deltaTime, boolean isPlayer) {
        // Old values are kept so that motion uses the average of the start and end of the tick,
        // and so that lap counting and collisions can compare against the old position.
        short vehicle = c.carIndex;
        short oxOld = c.heading;
        int ovelOld = c.speed;
        int segIndexOld = c.position / 10;
        short flagsOld = c.controls;
        int sOld = c.position;
        int eOld = c.lateralOffset;

        // The hit effect ends when its timer runs out.
        if (c.hitEffect != 0) {
            --c.hitTimer;
            if (c.hitTimer <= 0) {
                c.hitTimer = 0;
                c.hitEffect = 0;
            }
        }

        int vMax;
        if (!isPlayer) {
            // s1 is the distance from the start line in tenths, including whole laps. E.g. 1 lap,
            // 1236 samples, startIndex 10 and position 500 give 12360 + 400 = 12760.
            int s1 = c.laps * track.counter * 10;
            int s1b = c.position - track.startIndex * 10;
            if (s1b < 0) {
                s1b += track.counter * 10;
            }
            s1 += s1b;

            // Until a rival reaches its boostDistance it may run at twice its vehicle's top speed.
            // After that it runs at (200 + pace)/300 of top speed while the player is no more
            // than 1000 behind, else at pace percent. E.g. pace 75 gives 91% and 75%.
            if (s1 < c.boostDistance) {
                vMax = carSpecs[vehicle].topSpeed * 2;
            }
            else {
                int s2 = player.laps * track.counter * 10;
                int s2b = player.position - track.startIndex * 10;
                if (s2b < 0) {
                    s2b += track.counter * 10;
                }
                s2 += s2b;
                if (s2 >= s1 - 1000) {
                    vMax = carSpecs[vehicle].topSpeed * (200 + c.pace) / 300;
                }
                else {
                    vMax = carSpecs[vehicle].topSpeed * c.pace / 100;
                }
            }
        }
        else {
            // The player is limited to its vehicle's top speed.
            vMax = carSpecs[vehicle].topSpeed;
        }

        // speed is held in a unit 3.6 times the one used for the update: it is scaled by
        // 1000/3600 here and by 3600/1000 at the end.
        int baseVel = ovelOld * 1000 / 3600;
        short drag = carSpecs[vehicle].drag;
        short steering = carSpecs[vehicle].steering;
        // timeScale is 12 while a steering bit is set and 10 otherwise. It divides the speed
        // targets and scales the decay argument.
        int timeScale = 10;
        if ((flagsOld & 4) == 4 || (flagsOld & 8) == 8) {
            timeScale = 12;
        }

        int maxVelDrag = vMax * 1000 / 36;
        // Slope term from the sample's slope angle: 0 on flat ground, and positive or negative
        // with the sine.
        int gravityCompensation = (drag * 10) * Angle.sin(track.pointsY[segIndexOld]) * 10 / 2 >> 16;

        int finalVel;
        // Bit 1 eases the speed toward minVelOnSlope from either side, keeping decay/10000 of the
        // gap. A decay of 10000 leaves the speed unchanged, and 0 jumps straight to the target.
        if ((flagsOld & 1) == 1) {
            int minVelOnSlope = ((maxVelDrag - gravityCompensation) * 10) / timeScale;
            if (baseVel < minVelOnSlope) {
                int diff = minVelOnSlope - baseVel;
                int f = Angle.decay(timeScale * 75 / drag);
                finalVel = minVelOnSlope - (diff * f / 10000);
            }
            else if (baseVel == minVelOnSlope) {
                finalVel = baseVel;
            }
            else {
                int diff = baseVel - minVelOnSlope;
                int f = Angle.decay(timeScale * 75 / drag);
                finalVel = minVelOnSlope + (diff * f / 10000);
            }
            if (finalVel < 0) {
                finalVel = 0;
            }
        }
        else if ((flagsOld & 2) == 2) {
            // Bit 2, when bit 1 is clear, scales (speed + target) by decay/10000 and subtracts the
            // target. With decay below 10000 the speed falls, and it is clamped at 0.
            int maxVelGravity = (maxVelDrag * 1 + gravityCompensation) * 10 / timeScale;
            finalVel = (baseVel + maxVelGravity) * Angle.decay(timeScale * 75 / drag) / 10000 - maxVelGravity;
            if (finalVel < 0) {
                finalVel = 0;
            }
        }
        else {
            // With neither bit set, the same form uses a tenth of the drag target and a quarter of
            // the decay argument.
            int maxVelForward = (maxVelDrag / 10 + gravityCompensation) * 10 / timeScale;
            finalVel = (baseVel + maxVelForward) * Angle.decay(timeScale * 75 / drag / 4) / 10000 - maxVelForward;
            if (finalVel < 0) {
                finalVel = 0;
            }
        }

        int newVel = finalVel * 3600 / 1000;
        c.speed = newVel;
        int tentativeHeading = c.targetHeading;
        // Bit 4 turns the target heading down and bit 8 turns it up, by steering·75/1000 degrees;
        // e.g. steering 200 gives 15. Bit 4 wins if both are set.
        if ((flagsOld & 4) == 4) {
            tentativeHeading -= steering * 75 / 1000;
        }
        else if ((flagsOld & 8) == 8) {
            tentativeHeading += steering * 75 / 1000;
        }

        int trackHeading = track.frameWidths[segIndexOld];
        int relHeading = tentativeHeading - trackHeading;
        if (relHeading > 180) relHeading -= 360;
        if (relHeading <= -180) relHeading += 360;
        // The target heading is clamped to within 60 degrees of the track heading, like
        // drawScene's camera.
        if (relHeading < -60) {
            tentativeHeading = trackHeading - 60;
        }
        else if (relHeading > 60) {
            tentativeHeading = trackHeading + 60;
        }

        int newHead = tentativeHeading % 360;
        if (newHead < 0) newHead += 360;
        if (newHead >= 360) newHead -= 360;
        c.targetHeading = (short) newHead;

        short finalHead;
        // The player's visible heading chases targetHeading along the shorter way. It moves 20
        // degrees when more than 30 away, half the gap when more than 10 away, otherwise a third
        // of the gap, and at least 1. E.g. a gap of 25 moves 12 and a gap of 2 moves 1.
        if (isPlayer) {
            short oyOld = c.heading;
            int deltaPlayer = newHead - oyOld;
            if (deltaPlayer > 180) {
                deltaPlayer -= 360;
            }
            else if (deltaPlayer < -180) {
                deltaPlayer += 360;
            }
            int glidedHeading = c.heading;
            if (deltaPlayer != 0) {
                int dirStep;
                if (deltaPlayer > 0) {
                    if (deltaPlayer > 30) {
                        dirStep = 20;
                    }
                    else if (deltaPlayer > 10) {
                        dirStep = deltaPlayer / 2;
                    }
                    else {
                        dirStep = deltaPlayer / 3;
                    }
                    if (dirStep == 0) dirStep = 1;
                }
                else {
                    if (deltaPlayer < -30) {
                        dirStep = -20;
                    }
                    else if (deltaPlayer < -10) {
                        dirStep = deltaPlayer / 2;
                    }
                    else {
                        dirStep = deltaPlayer / 3;
                    }
                    if (dirStep == 0) dirStep = -1;
                }
                glidedHeading += dirStep;
            }
            finalHead = (short) (glidedHeading % 360);
        }
        else {
            // Rivals take the target heading at once.
            finalHead = (short) newHead;
        }
        c.heading = finalHead;

        // Motion uses the mean of the old and new speed and heading. When the headings lie on both
        // sides of 0, the plain mean points the opposite way and is turned by 180; e.g. 350 and 10
        // average 180 and become 0.
        int mix = (ovelOld + newVel) / 2;
        int mid = (oxOld + finalHead) / 2;
        if (oxOld - finalHead >= 180 || finalHead - oxOld >= 180) {
            mid -= 180;
        }

        int segmentHead = track.frameWidths[segIndexOld];
        int diff = mid - segmentHead;
        // Lateral drift grows with the sine of the angle to the track, and the forward advance, in
        // tenths, grows with its cosine.
        c.lateralOffset += mix * Angle.sin(diff) / 20000 * 75 >> 16;
        int deltaX = mix / 100;
        int adv = deltaX * Angle.cos(diff) / 200 * 75 >> 16;

        // Curvature term: the heading change between the current sample and the sample reached is
        // turned into radians with 314/18000, close to π/180. It is multiplied by the mean lateral
        // offset / 20, so the lateral offset changes how far along the path the car moves in a
        // bend.
        int segA = track.frameWidths[segIndexOld];
        int segB;
        // The lookahead index wraps once past the end, which holds while adv/10 is below counter.
        if (segIndexOld + adv / 10 >= track.counter) {
            segB = track.frameWidths[segIndexOld + adv / 10 - track.counter];
        }
        else {
            segB = track.frameWidths[segIndexOld + adv / 10];
        }
        int dh2 = segB - segA;
        if (dh2 < -180) dh2 += 360;
        if (dh2 > 180) dh2 -= 360;
        adv += (eOld + c.lateralOffset) / 2 / 20 * dh2 * 314 / 18000;
        c.position += adv;
        if (c.position >= track.counter * 10) {
            c.position -= track.counter * 10;
        }

        // Lap counting unwraps the new position past the old one and detects a crossing of the
        // start line at startIndex·10. The player's second crossing ends the race and records the tick,
        // the current rank and averageSpeed. The tick is at least 1 because updateRace counts it
        // first.
        if (!raceOver) {
            int p = sOld, q = c.position;
            if (p > q) {
                q += track.counter * 10;
            }
            int finish = track.startIndex * 10;
            if (finish < p) {
                finish += track.counter * 10;
            }
            if (q >= finish && p < finish) {
                // The car is nudged one unit past the line as the lap is added.
                c.position++;
                c.laps++;
                if (c.laps == 2 && isPlayer) {
                    raceOver = true;
                    finishTime = elapsedFrames;
                    finishPosition = playerPosition;
                    // E.g. 1236 samples finished in 2472 ticks give 10.
                    averageSpeed = (short) (20 * track.counter / finishTime);
                }
            }
        }

        // The road edges sit at ±800·roadWidth/300, e.g. ±320 for roadWidth 120. A car past an
        // edge is put 100 back inside and its speed is cut to about 0.8 times the cosine of its
        // angle to the track. (cos >> 8) is 256 when straight, so 1000 becomes 800.
        int hf = -800 * track.roadWidth / 300;
        if (c.lateralOffset < hf) {
            c.lateralOffset = hf + 100;
            c.speed = c.speed * (Angle.cos(diff) >> 8) / 10 << 3 >> 8;
            c.hitEffect = 2;
            c.hitTimer = 3;
        }
        int hfr = 800 * track.roadWidth / 300;
        if (c.lateralOffset > hfr) {
            c.lateralOffset = hfr - 100;
            c.speed = c.speed * (Angle.cos(diff) >> 8) / 10 << 3 >> 8;
            c.hitEffect = 3;
            c.hitTimer = 3;
        }

        // collisions between the player and the rivals
        if (hasRivals) {
            // Only pairs involving the player are checked, and only when this car is faster than
            // the other. The other car must lie less than 100 tenths ahead, wrapping across the
            // loop end, and less than 300 to either side.
            int totalLen = track.counter * 10;
            int myX = c.position;
            int myE = c.lateralOffset;

            for (int i = 0; i < 6; i++) {
                Entity you = (i == 0) ? player : rivals[i - 1];
                if (c == you || (c != player && you != player)) continue;
                if (c.speed <= you.speed) continue;

                int youX = you.position;
                if (!(youX > myX && youX < myX + 100) && youX + totalLen >= myX + 100) continue;

                int youE = you.lateralOffset;
                int de = youE - myE;
                if (de >= 300 || de <= -300) continue;

                // If the other car was already in that range of the old position, the cars were
                // side by side. Both keep a third of their summed speed, this car is pushed 300 to
                // its own side, the headings are swapped and a side effect starts. E.g. 9000 and
                // 6000 both become 5000.
                if ((youX > sOld && youX < sOld + 100) || youX + totalLen < sOld + 100) {
                    int tempVel = c.speed;
                    c.speed = (tempVel + you.speed) / 3;
                    you.speed = (tempVel + you.speed) / 3;
                    if (myE < youE) {
                        c.lateralOffset = youE - 300;
                        short tempDir = c.heading;
                        c.heading = you.heading;
                        you.heading = tempDir;
                        c.hitEffect = 2;
                        c.hitTimer = 3;
                    }
                    else {
                        c.lateralOffset = youE + 300;
                        short tempDir = c.heading;
                        c.heading = you.heading;
                        you.heading = tempDir;
                        c.hitEffect = 3;
                        c.hitTimer = 3;
                    }
                }
                else {
                    // Otherwise it is a rear hit: this car keeps a third of the sum and the other
                    // car half, e.g. 5000 and 7500. This car is set 100 behind the other, wrapping
                    // below 0.
                    int tempVel = c.speed;
                    c.speed = (tempVel + you.speed) / 3;
                    you.speed = (tempVel + you.speed) / 2;
                    if (youX >= 100) {
                        c.position = youX - 100;
                    }
                    else {
                        c.position = youX + totalLen - 100;
                    }
                    c.hitEffect = 1;
                    c.hitTimer = 2;
                }
            }
        }

        return 0;
    }

    /**
     * Required value of an envelope's first byte in unwrapData.
     */
    private byte envelopeVersion = 2;

    /**
     * RC4 state permutation and its two indices, kept between rc4Crypt calls so the keystream
     * continues.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I, rc4J;

    /**
     * SHA-1 chaining values, bit count of processed blocks, partial block buffer with its fill
     * level, and the 80-word schedule.
     */
    private int sha1H0, sha1H1, sha1H2, sha1H3, sha1H4;
    private long sha1ByteCount;
    private int sha1BufferPos;
    private byte[] sha1Block;
    private int[] sha1Words;

    /**
     * Standard RC4 key schedule over the whole 256-byte state, repeating the key as needed. The &
     * 0xFF makes the signed bytes act as unsigned. A zero-length key would divide by zero.
     */
    private void initRc4Key(byte[] key) {
        for (int r = 0; r < 256; r++) {
            rc4State[r] = (byte) r;
        }
        int indexer = 0;
        for (int r = 0; r < 256; r++) {
            indexer = (((rc4State[r] + indexer) + key[r % key.length]) & 0xFF);
            byte swap = rc4State[r];
            rc4State[r] = rc4State[indexer];
            rc4State[indexer] = swap;
        }
        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Hashes the default-encoded bytes from last to first with hash = hash·147 xor byte, starting
     * from 147. E.g. a single byte 97 gives 21609 xor 97 = 21512.
     */
    private static final int hashString(String t) {
        byte[] bytes = t.getBytes();
        int hash = 147;
        try {
            int j = bytes.length;
            while (j > 0) {
                j--;
                hash = (hash * 147) ^ bytes[j];
            }
        } catch (Exception e) {
        }
        return hash;
    }

    /**
     * Returns the current time only after the start, and 0 during the splash.
     */
    public static long timeMillis() {
        if (startCount >= 1)
            return System.currentTimeMillis();

        return 0;
    }

    /**
     * Replaces each character c at index i with (c − 1) xor i, since subtraction binds tighter
     * than xor. E.g. "BC" becomes "AC".
     */
    private String decodeText(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int key = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ key++);
        }
        return new String(chars);
    }

    /**
     * Returns null until startCount reaches 1. With a class, the name is resolved by that class.
     * Without one, a leading slash is added and the name is looked up through the String class.
     */
    public static InputStream openResource(Class cls, String name) {
        if (startCount >= 1) {
            if (cls != null)
                return cls.getResourceAsStream(name);

            else {
                if (!name.startsWith("/"))
                    name = "/" + name;

                return "".getClass().getResourceAsStream(name);
            }
        }
        return null;
    }

    /**
     * Standard RC4 keystream: after one swap, each output byte is the input byte xor a state byte
     * indexed by the sum of the two swapped entries.
     */
    private void rc4Crypt(byte[] in, int inOff, byte[] out, int outOff, int len) {
        int idx = rc4I;
        int bPos = rc4J;
        for (int k = 0; k < len; k++) {
            idx = (idx + 1) & 0xFF;
            bPos = rc4State[idx] + bPos & 0xFF;
            byte swap = rc4State[idx];
            rc4State[idx] = rc4State[bPos];
            rc4State[bPos] = swap;
            out[outOff + k] = (byte) (in[inOff + k] ^ rc4State[(rc4State[idx] + rc4State[bPos]) & 0xFF]);
        }
        rc4I = idx;
        rc4J = bPos;
    }

    /**
     * Loads the SHA-1 initial chaining values and fresh buffers. It must run before each digest,
     * because sha1Finish drops the buffers.
     */
    private final void sha1Init() {
        sha1H0 = 0x67452301;
        sha1H1 = 0xefcdab89;
        sha1H2 = 0x98badcfe;
        sha1H3 = 0x10325476;
        sha1H4 = 0;
        sha1ByteCount = 0;
        sha1BufferPos = 0;
        sha1H4 = 0xc3d2e1f0;
        sha1Block = new byte[64];
        sha1Words = new int[80];
    }

    /**
     * Stores value as four big-endian bytes at offset.
     */
    private static void writeBigEndianInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >>> 16);
        bytes[offset + 2] = (byte) (value >>> 8);
        bytes[offset + 3] = (byte) value;
    }

    /**
     * One SHA-1 compression of the 64 bytes at offset. 16 big-endian words are expanded to 80 by
     * the rotate-left-1 schedule, then four groups of 20 rounds use the choose, parity, majority
     * and parity functions with their constants, and the result is added into the chaining values.
     */
    private void sha1ProcessBlock(byte[] bytes, int offset) {
        int[] arr = sha1Words;
        int t = 0;
        while (t < 16) {
            arr[t] = bytes[offset] << 24 | (bytes[offset + 1] & 255) << 16 | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
            t++;
            offset += 4;
        }
        for (t = 16; t < 80; t++) {
            int w = arr[t - 3] ^ arr[t - 8] ^ arr[t - 14] ^ arr[t - 16];
            arr[t] = w << 1 | w >>> 31;
        }

        int a = sha1H0;
        int bVal = sha1H1;
        int tVal = sha1H2;
        int d = sha1H3;
        int e = sha1H4;
        for (t = 0; t < 20; t++) {
            int term1 = (a << 5 | a >>> 27) + (bVal & tVal | ~bVal & d) + e + arr[t] + 1518500249;
            e = d;
            d = tVal;
            tVal = bVal << 30 | bVal >>> 2;
            bVal = a;
            a = term1;
        }
        for (; t < 40; t++) {
            int term2 = (a << 5 | a >>> 27) + (bVal ^ tVal ^ d) + e + arr[t] + 1859775393;
            e = d;
            d = tVal;
            tVal = bVal << 30 | bVal >>> 2;
            bVal = a;
            a = term2;
        }
        for (; t < 60; t++) {
            int term3 = (a << 5 | a >>> 27) + (bVal & tVal | bVal & d | tVal & d) + e + arr[t] - 1894007588;
            e = d;
            d = tVal;
            tVal = bVal << 30 | bVal >>> 2;
            bVal = a;
            a = term3;
        }
        for (; t < 80; t++) {
            int term4 = (a << 5 | a >>> 27) + (bVal ^ tVal ^ d) + e + arr[t] - 899497514;
            e = d;
            d = tVal;
            tVal = bVal << 30 | bVal >>> 2;
            bVal = a;
            a = term4;
        }

        sha1H0 += a;
        sha1H1 += bVal;
        sha1H2 += tVal;
        sha1H3 += d;
        sha1H4 += e;
        // Counts bits: 512 per block.
        sha1ByteCount += 512L;
    }

    /**
     * Pads the buffered tail with 0x80, zeros and the 64-bit big-endian bit length, using one
     * extra block when 56 or more bytes are buffered, then writes the 20-byte digest. The buffers
     * are dropped, so a second call only rewrites the same digest.
     */
    private final void sha1Finish(byte[] bytes, int offset) {
        byte[] ba = sha1Block;
        if (ba != null) {
            int b0 = sha1BufferPos;
            // Total message length in bits, including the buffered bytes.
            long ul = sha1ByteCount + (b0 << 3);
            ba[b0++] = -128;
            if (b0 > 56) {
                while (b0 < 64)
                    ba[b0++] = 0;
                sha1ProcessBlock(ba, 0);
                b0 = 0;
            }
            while (b0 < 56)
                ba[b0++] = 0;
            writeBigEndianInt(ba, 56, (int) (ul >> 32));
            writeBigEndianInt(ba, 60, (int) ul);
            sha1ProcessBlock(ba, 0);
            sha1Block = null;
            sha1Words = null;
        }
        writeBigEndianInt(bytes, offset, sha1H0);
        writeBigEndianInt(bytes, offset + 4, sha1H1);
        writeBigEndianInt(bytes, offset + 8, sha1H2);
        writeBigEndianInt(bytes, offset + 12, sha1H3);
        writeBigEndianInt(bytes, offset + 16, sha1H4);
    }

    private final byte[] sha1Digest() {
        byte[] bs = new byte[20];
        sha1Finish(bs, 0);
        return bs;
    }

    /**
     * Completes a partly filled block first, hashes whole 64-byte blocks straight from the input,
     * and buffers the rest.
     */
    private final void sha1Update(byte[] bytes, int offset, int length) {
        int klen;
        if (sha1BufferPos > 0) {
            klen = 64 - sha1BufferPos;
            if (length >= klen) {
                System.arraycopy(bytes, offset, sha1Block, sha1BufferPos, klen);
                sha1ProcessBlock(sha1Block, 0);
                sha1BufferPos = 0;
                offset += klen;
                length -= klen;
            }
        }
        while (length >= 64) {
            sha1ProcessBlock(bytes, offset);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(bytes, offset, sha1Block, sha1BufferPos, length);
        sha1BufferPos += length;
    }

    /**
     * Splash time, counted by run in steps of frameInterval. With the constructor's values it ends
     * at exactly 2048, and the integrity checks subtract it.
     */
    private static long elapsedMs;
    /**
     * 64 ms per splash frame out of 2048 ms in all, which makes 32 shown frames.
     */
    private int frameInterval;
    private long runDurationMs;

    /**
     * The MIDlet passed to the splash constructor, kept statically for Display lookups and for
     * initGame.
     */
    private static MIDlet midlet;

    /**
     * Next label for paint to decode. splashImage is the picture built from the bundle.
     */
    private int labelIndex = 0;
    private Image splashImage;

    /**
     * Big-endian counterpart of writeBigEndianInt.
     */
    private static int readBigEndianInt(byte[] bytes, int offset) {
        return (bytes[offset] & 255) << 24 | (bytes[offset + 1] & 255) << 16 | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
    }

    /**
     * Envelope layout: byte 0 must equal envelopeVersion, bytes 1 to 7 are mixed into the key, and
     * the rest is RC4-encrypted under SHA-1 of bytes 1 to 7 followed by key. The plaintext is an
     * int length, an int that must be −1, the payload, and a 20-byte SHA-1 of the 8 header bytes
     * plus everything before it. Any mismatch throws IllegalArgumentException.
     */
    private byte[] unwrapData(byte[] key, byte[] envelope) {
        int i = envelope.length;
        // The shortest envelope is 36 bytes: 8 of header, 8 of length fields and 20 of check.
        if (i < 8 + 24 + 4 || envelope[0] != envelopeVersion)
            throw new IllegalArgumentException();
        sha1Init();
        sha1Update(envelope, 0 + 1, 8 - 1);
        sha1Update(key, 0, key.length);
        initRc4Key(sha1Digest());
        int i2 = i - 8;
        byte[] bs = new byte[i2];
        rc4Crypt(envelope, 8, bs, 0, i - 8);
        sha1Init();
        sha1Update(envelope, 0, 8);
        sha1Update(bs, 0, i2 - 20);
        byte[] bs2 = sha1Digest();
        for (int i3 = 0; i3 < 20; i3++) {
            if (bs2[i3] != bs[i2 - 20 + i3])
                throw new IllegalArgumentException();
        }
        int i4 = readBigEndianInt(bs, 0);
        int i5 = readBigEndianInt(bs, 4);
        byte[] bs3 = new byte[i4];
        // The payload is copied into an array of the declared length, which must be at least the
        // payload size or arraycopy throws.
        if (i5 == -1) {
            System.arraycopy(bs, 8, bs3, 0, i2 - 8 - 20);
            return bs3;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Builds a 16-byte key from the first 8 bytes of two decodeText results and unwraps the bundle
     * with it. Any failure returns null.
     */
    private byte[] loadKeyData() {
        try {
            byte key[] = new byte[16];
            System.arraycopy(decodeText("f52b2g5?").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeText("1a4c481e").getBytes(), 0, key, 8, 8);
            return unwrapData(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits the payload: the first 80 bytes give 20 big-endian ints, stored as decimal text in
     * strings, and the rest is decoded as an image. Any failure, including a null payload, drops
     * data and ends the MIDlet.
     */
    private void loadBundle() {
        try {
            data = loadKeyData();
            int i = 0;
            for (int i2 = 0; i2 < strings.length; i2 += 1) {
                strings[i2] = new StringBuffer("").append((data[i] & 255) << 24 | (data[i + 1] & 255) << 16 | (data[i + 2] & 255) << 8 | data[i + 3] & 255).toString();
                i += 4;
            }
            splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws text with a black outline one pixel out on four sides, then white on top. Anchor 20 is
     * TOP | LEFT.
     */
    private static final void DrawEffect(Graphics gL, String tL, int iL, int jL) {
        gL.setColor(0);
        gL.drawString(tL, iL, jL - 1, 20);
        gL.drawString(tL, iL - 1, jL, 20);
        gL.drawString(tL, iL + 1, jL, 20);
        gL.drawString(tL, iL, jL + 1, 20);
        gL.setColor(16777215);
        gL.drawString(tL, iL, jL, 20);
    }

    /**
     * The MIDlet must be a CMainApp; its onStart and onResume run in that order.
     */
    public void initGame() throws Exception {
        ((CMainApp) midlet).onStart();
        ((CMainApp) midlet).onResume();
    }

    private void onTick() {
    }

    /**
     * Splash constructor: decrypts the bundle, goes full screen and shows itself. The splash loop
     * starts only when startThread is called.
     */
    public RaceCanvas(MIDlet dlet) {
        frameInterval = 64;
        runDurationMs = 2048L;
        elapsedMs = 0L;
        midlet = dlet;
        loadBundle();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Splash loop: while shown, each frame repaints and sleeps out the rest of 64 ms. elapsedMs
     * counts 64 per shown frame whatever the real time, and hidden time only yields. After 32
     * shown frames it marks the start and calls initGame, whose exceptions are swallowed.
     */
    public void run() {
        while (elapsedMs < runDurationMs) {
            if (isShown()) {
                long deadline = System.currentTimeMillis();
                onTick();
                repaint();
                serviceRepaints();
                int duration = (int) (System.currentTimeMillis() - deadline);
                if (duration < frameInterval) {
                    try {
                        Thread.sleep(frameInterval - duration);
                    } catch (Exception e) {
                    }
                    elapsedMs += frameInterval;
                    continue;
                }
                elapsedMs += frameInterval;
            }
            Thread.yield();
        }

        markStarted();
        try {
            initGame();
        } catch (Exception e) {
        }
    }

    public void startThread() {
        new Thread(this).start();
    }

    /**
     * During the splash each paint decodes one more label, so all 20 are done after 20 paints, and
     * draws the splash image centred on black. After the start it draws nothing.
     */
    public void paint(Graphics g) {
        if (startCount < 1) {
            if (labelIndex < 20) {
                strings[labelIndex] = decodeText(strings[labelIndex]);
                ++labelIndex;
            }

            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            if (splashImage != null) {
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Raises startCount, which enables openResource and timeMillis and ends the splash painting.
     */
    private void markStarted() {
        startCount++;
    }

    /**
     * Returns null until the splash has finished, otherwise the current displayable.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null
                : startCount < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Returns true when hashString of label 15 minus elapsedMs, compared as longs, differs from
     * expectedHash15. The two methods below do the same with labels 11 and 19.
     */
    public static boolean checkIntegrity0() {
        return expectedHash15 != hashString(strings[15]) - elapsedMs;
    }

    public static boolean checkIntegrity1() {
        return expectedHash11 != hashString(strings[11]) - elapsedMs;
    }

    public static boolean checkIntegrity2() {
        return expectedHash19 != hashString(strings[19]) - elapsedMs;
    }
}
