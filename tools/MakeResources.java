/*
 * Builds every tile in memory with Java2D and then writes the binary files the game loads, with
 * every multi-byte number little-endian through short16 and int32. Drawing helpers paint into the
 * current canvas, and save or rows encode the result into TILES under an id. makeTiles must run
 * before mapFile, which turns the sorted TILES into an id index, an offset table and run-length
 * packed bodies. resFile renders a bitmap font and the TEXTS blocks. writeTrackData writes the
 * curve and hill tables, the shared race settings and one path file per track.
 */
import java.awt.*;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.function.IntBinaryOperator;

/**
 * Writes the generated resources into src/main/resources: the tile store map.hkm (read by
 * TileMap), the font and texts res.hkr (read by BitmapFont) and the silent music car.mid.
 * Run from the repo root: java tools/MakeResources.java. The output is the same on every run.
 */
public class MakeResources {

    /**
     * Sorted by id; mapFile relies on this order to merge consecutive ids into one index segment.
     */
    private static final TreeMap<Integer, byte[]> TILES = new TreeMap<>();
    /**
     * Holds the image made by the latest canvas call. save encodes whatever this holds, so each
     * save must follow the canvas call it belongs to.
     */
    private static BufferedImage current;

    /**
     * Index c is the same car everywhere: in CAR_NAMES, in the drawings 5300+c and 6900+c, in row
     * c of 5601, and in the stats that writeGlobal writes.
     */
    private static final int[] CAR_RGB = {0xD02020, 0x2050D0, 0xE8C020, 0x20A040, 0xE8E8E8};
    private static final String[] CAR_NAMES = {"Red Comet", "Blue Storm", "Yellow Bolt", "Green Viper", "White Ghost"};
    /** Card themes 5400-5403: sky, ground, road. */
    private static final int[][] THEMES = {{0x60A0E0, 0x3C8C3C, 0x606060}, {0xF0C890, 0xD0A050, 0x8C7050},
                                           {0x80C0F0, 0x2060B0, 0x707070}, {0x182040, 0x303038, 0x505058}};

    /**
     * Each start is the code of the first string in the TEXTS row with the same index, and the
     * following strings take the next codes in turn. For example, 1201 with its 12 strings covers
     * 1201-1212.
     */
    private static final int[] TEXT_STARTS = {1, 1001, 1100, 1201, 1301, 1400};
    private static final String[][] TEXTS = {
        {"OK: continue", "Back: close", "Press any key", "Loading..."},
        {"Green Valley", "Desert Run", "Harbour Loop", "Night City", "Pine Forest", "Canyon Pass",
         "Coast Road", "Grand Circuit"},
        CAR_NAMES,
        help("[HELP",
            "Race on eight tracks against five rivals or alone against the clock. Each race is two laps"
                + " long: the second time you cross the start line, the race is over.",
            "RACE: five rival cars start ahead of you. Overtake them all and finish first. Your position"
                + " is shown at the top right of the screen while you drive. The rivals keep an eye on you:"
                + " fall far behind and they ease off, come close and they push on.",
            "TIME TRIAL: the track is yours alone. Drive two clean laps as fast as you can and see your"
                + " time and average speed at the end.",
            "TRACKS: choose a track with Left and Right. The first three tracks are open from the start."
                + " A lock marks a track that is still closed.",
            "UNLOCKING: win a race (finish first) on a track to open the next one. Your progress is kept"
                + " when you leave the game.",
            "CARS: after the track, pick one of five cars with Up and Down. The bars show top speed,"
                + " acceleration and grip; a fast car needs a steady hand in the bends.",
            "DRIVING: hold the road. Scraping the walls at the edge of the track, or running into a rival,"
                + " costs a lot of speed. Signs warn of the bends ahead. Steering slows the car a little, so"
                + " steer no more than the bend asks.",
            "HILLS: some tracks climb and dip. Going uphill slows you down, going downhill speeds you up."
                + " The view tilts with the road, so a crest hides what lies behind it.",
            "RECORDS: your best race on each track is stored with its position, time, average speed and"
                + " the car you drove.",
            "OPTIONS: turn the music on or off. The setting is stored at once.",
            "PAUSE: press the left soft key during a race. From the pause menu you can resume, read how to"
                + " play, switch the music or quit to the menu."),
        {"[HOW TO PLAY", "Up/2: accelerate (stays on)", "Down/8: brake", "Left/4, Right/6: steer",
         "OK/5 or Enter: select", "Left soft key (F1): pause the race", "Right soft key (F2): back/quit",
         "A race is two laps: the second", "crossing of the start line ends it.",
         "Finish 1st to unlock the next track.", "Good luck!"},
        {"Position: ", "Time: ", "Avg speed: ", "Car: ", "New record!", "Next track unlocked!",
         "Win to unlock the next track", "Locked", "Not cleared"},
    };

    /**
     * The help page's paragraphs, each broken at spaces into lines padded to the 48 characters
     * that the menu's text window fits, so that its wrapping falls between words.
     */
    private static String[] help(String... paragraphs) {
        // Each paragraph is rebuilt in one string. When a space plus the next word would pass
        // column 48, the line is padded with spaces to exactly 48 and the word opens the next line
        // with no space before it. For example, with 45 characters on the line and the word
        // "race", 45 + 1 + 4 = 50 > 48, so three spaces are added first. A word longer than 48
        // characters still goes on a line of its own, unbroken.
        for (int i = 0; i < paragraphs.length; i++) {
            StringBuilder text = new StringBuilder();
            int lineStart = 0;
            for (String word : paragraphs[i].split(" ")) {
                if (text.length() > lineStart && text.length() - lineStart + 1 + word.length() > 48) {
                    while (text.length() - lineStart < 48) {
                        text.append(' ');
                    }
                    lineStart = text.length();
                } else if (text.length() > lineStart) {
                    text.append(' ');
                }
                text.append(word);
            }
            paragraphs[i] = text.toString();
        }
        // The caller's array is overwritten in place and then returned.
        return paragraphs;
    }

    public static void main(String[] args) throws IOException {
        // Headless mode lets the AWT drawing run without a display.
        System.setProperty("java.awt.headless", "true");
        File dir = new File("src/main/resources");
        dir.mkdirs();
        // Fills TILES, which mapFile reads next.
        makeTiles();
        Files.write(new File(dir, "map.hkm").toPath(), mapFile());
        Files.write(new File(dir, "res.hkr").toPath(), resFile());
        // Format 0, one track, 96 ticks per quarter; the track holds only end-of-track.
        Files.write(new File(dir, "car.mid").toPath(), new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                                                                   'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0});
        writeTrackData(dir);
    }

    // calc.dat, global.dat and road1.dat to road8.dat
    static void writeTrackData(File dir) throws IOException {
        writeCalc(new File(dir, "calc.dat"));
        writeGlobal(new File(dir, "global.dat"));
        for (int t = 0; t < 8; t++) {
            writeRoad(new File(dir, "road" + (t + 1) + ".dat"), t);
        }
    }

    /** Path pieces, one digit each: the direction 0 east, 1 south-east, ... 7 north-east (y grows down). */
    private static final String[] SHAPES = {
        "0000122344445667",
        "00701001222234444444566667",
        "0000001222222344543456666667",
        "0000700001222223444544344566667",
        "0000011001222223444444444566666667",
        "0000000012222234565432234456666667",
        "00070001012222222344444444556666667",
        "0007000010122222223444444444556666667",
    };
    /** Elevation bytes from the fourth 45-sample chunk on; the rest are flat (type 0). */
    private static final String[] HILLS = {
        "000000001346", "0000000000123456", "4613000000001346", "0001346000000000000123456",
        "00000000000461300000000123456", "00013460000000000000000000461300001346",
        "0000000001234560000000000461300000000001346", "000012345600000000000046130000000000123456000001346",
    };
    /** Sky bits, ground tile and its frame count per track. */
    private static final int[][] SKIES = {{3, 7100, 1}, {15, 7100, 1}, {19, 7101, 4}, {31, 7100, 1},
        {7, 7101, 4}, {11, 7100, 1}, {23, 7101, 4}, {31, 7101, 4}};

    private static void writeCalc(File f) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The curve from a straight piece's middle (heading 0) to the diagonal one step before
        // diagonalOffsets[64]: one unit straight, then an arc turning 45 degrees.
        double d = 63 * 128 / 181.0, tangent = d * Math.sqrt(2), radius = tangent / Math.tan(Math.PI / 8);
        // Total length ≈ 0.99 of straight plus 152.1 * π / 4 ≈ 119.47 of arc, about 120.46.
        double total = (64 - tangent) + radius * Math.PI / 4;
        double[][] curve = new double[128][3];
        // Takes 128 evenly spaced samples of heading, distance along and distance across. The last
        // sample reaches 45°, x ≈ 64 + d ≈ 108.55 and y ≈ d, so it meets the diagonal at the
        // offset table's entry 63.
        for (int i = 0; i < 128; i++) {
            double s = i * total / 127, straight = 64 - tangent;
            if (s <= straight) {
                curve[i] = new double[] {0, s, 0};
            } else {
                double phi = (s - straight) / radius;
                curve[i] = new double[] {Math.toDegrees(phi), straight + radius * Math.sin(phi), radius * (1 - Math.cos(phi))};
            }
        }
        // Writes three 128-entry tables, headings first, then along, then across, each rounded to
        // whole units.
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < 128; i++) {
                short16(o, (int) Math.round(curve[i][k]));
            }
        }
        // Gives the per-axis offset for each of a diagonal piece's 181 samples, since 181 is about
        // 128√2. Entry 63 rounds 44.55 to 45, and entry 180 gives 127.
        for (int i = 0; i < 181; i++) {
            short16(o, (int) Math.round(i * 128 / 181.0));
        }
        // One hill over 180 samples, 0 up to 60 and back; pitch in degrees, downhill as 360 - slope.
        for (int k = 0; k < 180; k++) {
            // Heights peak at k = 90 with 30 * 2 = 60.
            short16(o, (int) Math.round(30 * (1 - Math.cos(2 * Math.PI * k / 180))));
        }
        for (int k = 0; k < 180; k++) {
            short16(o, slope(k));
        }
        // The steepest pitch is 46°, so rise ≈ tan 46° ≈ 1.0355, and the 46 entries run 0, 1, 2
        // and so on up to 47 at j = 45.
        double rise = Math.tan(Math.toRadians(slope(45)));
        for (int j = 0; j < 46; j++) {
            short16(o, (int) Math.round(j * rise));
        }
        Files.write(f.toPath(), o.toByteArray());
    }

    /**
     * Returns the slope of the height curve as a whole-degree angle. Its change per sample is 30 ·
     * 2π/180 · sin(2πk/180), at most about 1.047, so the angle reaches 46 at k = 45. Negative
     * angles wrap, so k = 135 gives 360 - 46 = 314.
     */
    private static int slope(int k) {
        int deg = (int) Math.round(Math.toDegrees(Math.atan(30 * 2 * Math.PI / 180 * Math.sin(2 * Math.PI * k / 180))));
        return deg < 0 ? 360 + deg : deg;
    }

    private static void writeGlobal(File f) throws IOException {
        // Each list starts with its int32 count, and every tile id in a list is followed by a zero
        // short before its values.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        short16(o, 430); short16(o, 0); short16(o, 40); // horizon, horizon offset, camera distance
        o.write(1); o.write(2);                         // path units per pixel, wall height factor
        int32(o, 7000); int32(o, 0);                    // road tiles from 7000
        int32(o, 2);                                    // wallStyles: wall texture, wall sprite
        int32(o, 7300); int32(o, 7310);
        int32(o, 7301); int32(o, 7311);
        int32(o, 3);                                    // roadside items: tile, size in tenths
        int[][] items = {{7400, 20}, {7401, 20}, {7402, 30}};
        for (int[] it : items) { int32(o, it[0]); short16(o, 0); short16(o, it[1]); }
        int32(o, 5);                                    // cars: sheet, top speed, drag, steering
        // As top speed rises by 30 per car, drag rises by 15 and steering falls: the first car has
        // 180, 60, 60 and the last has 300, 120, 40.
        int[][] cars = {{180, 60, 60}, {210, 75, 54}, {240, 90, 48}, {270, 105, 44}, {300, 120, 40}};
        for (int c = 0; c < 5; c++) { int32(o, 6900 + c); short16(o, 0); short16(o, cars[c][0]); short16(o, cars[c][1]); short16(o, cars[c][2]); }
        Files.write(f.toPath(), o.toByteArray());
    }

    /**
     * Unit steps for the SHAPES digits, with y growing down.
     */
    private static final int[][] MOVES = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};

    private static void writeRoad(File f, int t) throws IOException {
        String shape = SHAPES[t];
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Writes the piece count, then three bytes per piece.
        int32(o, shape.length());
        int gx = 0, gy = 0, samples = 0;
        for (int p = 0; p < shape.length(); p++) {
            int dir = shape.charAt(p) - '0';
            // Type 1 east-west, 2 the 45 degree diagonal, 3 the 315 degree one, 4 north-south; the
            // high nibble 1 walks the cell forwards, 0 backwards. The cell lies beside the entry point.
            int type = new int[] {1, 2, 4, 3}[dir % 4];
            // The cell is the one the step crosses, at the smaller x and y of the step's two ends.
            // West-going digits 3-5 take gx - 1 and north-going digits 5-7 take gy - 1, so digit 5
            // from (0, 4) gives cell (-1, 3). A negative coordinate is written as its low byte, so
            // -1 becomes 0xFF.
            int cx = gx - (dir == 3 || dir == 4 || dir == 5 ? 1 : 0), cy = gy - (dir >= 5 ? 1 : 0);
            // Digits 0, 1, 2 and 7 get the forwards bit; digits 3 to 6 are written without it.
            o.write(cx); o.write(cy); o.write((dir <= 2 || dir == 7 ? 0x10 : 0) | type);
            gx += MOVES[dir][0];
            gy += MOVES[dir][1];
            // Track 1 has 12 straight and 4 diagonal pieces, giving 1536 + 724 = 2260 samples.
            samples += dir % 2 == 1 ? 181 : 128;
        }
        // Track 1 returns to its start: four east, one south-east, two south, one south-west, four
        // west, one north-west, two north and one north-east add up to (0, 0).
        if (gx != 0 || gy != 0) throw new IllegalStateException("track " + (t + 1) + " is not closed");
        // Pads after the byte arrays so that the lists that follow start at a multiple of four
        // bytes.
        pad(o);
        // Rounds up so a partial last block still counts; for track 1, (2260 + 23) / 24 = 95
        // blocks.
        int blocks = (samples + 23) / 24;               // road tile per 24-sample block
        int32(o, blocks);
        // The tile index alternates between 0 and 1 every ten blocks.
        for (int b = 0; b < blocks; b++) o.write(b / 10 % 2);
        pad(o);
        // The three leading zeros keep the first three chunks flat.
        String hills = "000" + HILLS[t];                // elevation type per 45 samples
        // Track 1 gets (2260 + 44) / 45 = 51 chunks. Its hills string has 15 digits after the
        // prefix is added, so chunks 15 to 50 are flat.
        int chunks = (samples + 44) / 45;
        int32(o, chunks);
        for (int c = 0; c < chunks; c++) o.write(c < hills.length() ? hills.charAt(c) - '0' : 0);
        pad(o);
        int32(o, blocks);                               // walls, left then right: height << 8 | wall
        for (int side = 0; side < 2; side++) {
            for (int b = 0; b < blocks; b++) {
                // Left walls go where (b + 3t) mod 14 < 5 and right walls where (b + 5t) mod 11 <
                // 3, with none in blocks 0-2. Height cycles 16, 24, 32 with b mod 3, and the wall
                // number switches between 1 and 2 every seven blocks, swapped on the right side.
                // Example: track 1, block 3, left side gives 16 << 8 | 1 = 4097.
                boolean wall = side == 0 ? (b + 3 * t) % 14 < 5 : (b + 5 * t) % 11 < 3;
                short16(o, wall && b > 2 ? (16 + 8 * (b % 3)) << 8 | 1 + (b / 7 + side) % 2 : 0);
            }
        }
        int32(o, blocks);                               // items, left then right: shift << 8 | item
        for (int side = 0; side < 2; side++) {
            for (int b = 0; b < blocks; b++) {
                // Left items go on blocks with b mod 3 = 0, right items on b mod 3 = 1, and none
                // on the third. Each has shift 20 and an item number from 1 to 3 that changes
                // every three blocks, offset by the track. Example: track 1, block 0, left side
                // gives 20 << 8 | 1 = 5121.
                short16(o, b % 3 == side ? 20 << 8 | 1 + (b / 3 + t) % 3 : 0);
            }
        }
        int[] sky = SKIES[t];
        short16(o, sky[0]);                             // sky bits, plain colour, two gradient bands
        // The plain sky colour gets 10 more red per track.
        short16(o, rgb565(90 + 10 * t, 150, 230));
        short16(o, rgb565(120, 180, 240)); short16(o, rgb565(230, 220, 200)); short16(o, 120); short16(o, 120);
        short16(o, rgb565(40, 80, 190)); short16(o, rgb565(120, 180, 240)); short16(o, 240); short16(o, 120);
        int32(o, 7200); int32(o, 1 << 16 | 40);         // layers: tile, scroll factor << 16 | height
        int32(o, 7201); int32(o, 2 << 16 | 90);
        int32(o, sky[1]); int32(o, sky[2]);             // ground tile and its frames
        int32(o, 0);
        short16(o, 300); short16(o, 360);               // rows projected ahead, road width at the car
        short16(o, 0);
        short16(o, 64);                                 // the start line: the middle of the first piece
        // Stops the run rather than write a road file over 10000 bytes.
        if (o.size() > 10000) throw new IllegalStateException("road file too large");
        Files.write(f.toPath(), o.toByteArray());
    }

    private static void pad(ByteArrayOutputStream out) {
        while (out.size() % 4 != 0) {
            out.write(0);
        }
    }

    /**
     * Keeps the top 5, 6 and 5 bits of red, green and blue. Example: rgb565(120, 180, 240) = 15 <<
     * 11 | 45 << 5 | 30 = 0x7DBE.
     */
    private static int rgb565(int r, int g, int b) {
        return (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
    }

    private static void makeTiles() {
        splashAndTitle();
        menus();
        hud();
        raceArt();
    }

    /** Splash: spinning wheel (4 frames), five letter slices (16+16+5+17+16 = 70), subtitle; title screen. */
    private static void splashAndTitle() {
        // Draws four 22-pixel frames stacked downwards, with the red line turned 45 degrees
        // further in each frame.
        Graphics2D g = canvas(22, 88);
        for (int f = 0; f < 4; f++) {
            oval(g, 0x303030, 1, f * 22 + 1, 20, 20);
            oval(g, 0xC0C0C0, 6, f * 22 + 6, 10, 10);
            double a = f * Math.PI / 4;
            g.setColor(new Color(0xE02020));
            g.drawLine(11, f * 22 + 11, 11 + (int) Math.round(9 * Math.cos(a)), f * 22 + 11 + (int) Math.round(9 * Math.sin(a)));
        }
        save(5000);
        g = canvas(70, 22);
        int[] sliceW = {16, 16, 5, 17, 16};
        String letters = "J2 ME";
        // Centres each letter in its own slice; x moves on by that slice's width after each
        // letter.
        for (int i = 0, x = 0; i < 5; x += sliceW[i++]) {
            text(g, letters.substring(i, i + 1), x, 0, sliceW[i], 22, 16, 0x203080, -1, 0);
        }
        // Draws a 3x3 dot at x 32, inside the 5-pixel slice that holds the space.
        fill(g, 0x203080, 32, 10, 3, 3);
        save(5001);
        label(5002, 70, 12, "mobile game", 9, 0x606060, -1);
        label(5003, 160, 40, "MIDP 2.0", 24, 0x203080, -1);
        label(5004, 240, 40, "A racing game", 22, 0xC03020, -1);

        g = canvas(360, 640);
        for (int i = 0; i < 8; i++) {
            // Draws eight 50-pixel bands that shade across the top 400 rows.
            fill(g, mix(0x102050, 0x70A0E0, i, 7), 0, i * 50, 360, 50);
        }
        for (int i = 0; i < 12; i++) {
            fill(g, i % 2 == 0 ? 0x2E7D32 : 0x388E3C, 0, 400 + i * 20, 360, 20);
        }
        // The lighter polygon is 2 pixels wider on each side at the top and 10 at the bottom than
        // the road drawn over it, which leaves its edges showing.
        poly(g, 0xE0E0E0, 168, 400, 192, 400, 330, 640, 30, 640);
        poly(g, 0x505050, 170, 400, 190, 400, 320, 640, 40, 640);
        // The centre dashes grow further down the image: at y = 404 a dash is 1 pixel wide and 10
        // tall, at y = 604 it is 6 wide and 20 tall.
        for (int y = 404; y < 640; y += 30) {
            int w = 1 + (y - 400) / 40;
            fill(g, 0xE0E0E0, 180 - w / 2, y, w, 10 + (y - 400) / 20);
        }
        save(5100);
        label(5103, 200, 16, "Version 1.0", 11, 0xFFFFFF, 0x000000);
        g = canvas(320, 90);
        // Two rows of 10-pixel squares in opposite phase form a chequered band under the word.
        for (int x = 0; x < 320; x += 10) {
            fill(g, (x / 10) % 2 == 0 ? 0x000000 : 0xFFFFFF, x, 78, 10, 6);
            fill(g, (x / 10) % 2 == 1 ? 0x000000 : 0xFFFFFF, x, 84, 10, 6);
        }
        // The negative size makes the word italic.
        text(g, "RACING", 0, 0, 320, 76, -56, 0xFFD020, 0xC02010, 0);
        save(6101);
        label(6102, 200, 24, "Press any key", 16, 0xFFFFFF, 0x000000);
    }

    /** Menus: strips of labelled plates, soft keys, arrows, text window parts, track and car choice. */
    private static void menus() {
        // Draws seven 26-pixel plates, 182 pixels tall in all.
        strip(140, 26, "Race", "Time trial", "How to play", "Options", "Records", "Help", "Exit");
        save(6200);
        // Plates 2 and 3 are left blank so the Music label and its on or off value can be drawn
        // into them.
        Graphics2D g = strip(120, 26, "Resume", "How to play", "", "", "Exit");
        for (int r = 2; r < 4; r++) {
            text(g, "Music", 0, r * 26, 40, 26, 12, 0xFFFFFF, -1, 1);
            text(g, r == 2 ? "on" : "off", 46, r * 26, 60, 26, 12, r == 2 ? 0x80FF80 : 0xFF8080, -1, -1);
        }
        save(6201);
        strip(64, 18, "Select", "Back");
        save(6203);
        g = canvas(16, 11);
        // Builds two triangles from one-pixel columns that grow by two pixels per step, with tips
        // at x 2 and x 13.
        for (int c = 0; c < 5; c++) {
            fill(g, 0xFFE040, 2 + c, 5 - c, 1, 1 + 2 * c);  // x 0..7 points left
            fill(g, 0xFFE040, 13 - c, 5 - c, 1, 1 + 2 * c); // x 8..15 points right
        }
        save(5202);
        g = canvas(14, 16);
        // Builds rows that widen by two pixels per step, one set from the top and one from the
        // bottom.
        for (int i = 0; i < 6; i++) {
            fill(g, 0xFFE040, 6 - i, 1 + i, 2 + 2 * i, 1);  // up
            fill(g, 0xFFE040, 6 - i, 14 - i, 2 + 2 * i, 1); // down
        }
        save(5500);
        g = canvas(16, 16);
        fill(g, 0x18305A, 0, 0, 16, 16);
        fill(g, 0x1E3866, 7, 7, 2, 2);
        save(5502);
        g = canvas(200, 14);
        fill(g, 0x8C6414, 0, 0, 200, 14);
        fill(g, 0xF0C040, 3, 2, 194, 10);
        fill(g, 0xFFE890, 3, 2, 194, 3);
        save(6501);

        g = canvas(232, 27);
        // Draws eight 26-pixel buttons at a 29-pixel pitch, so 8 * 29 = 232, each filled with the
        // ground colour of THEMES[i % 4].
        for (int i = 0; i < 8; i++) {
            fill(g, 0xFFFFFF, i * 29, 0, 26, 26);
            fill(g, THEMES[i % 4][1], i * 29 + 2, 2, 22, 22);
            text(g, String.valueOf(i + 1), i * 29, 0, 26, 26, 14, 0xFFFFFF, 0x000000, 0);
        }
        save(5602);
        g = canvas(16, 20);
        oval(g, 0x404040, 2, 0, 12, 16);
        oval(g, 0xC0C0C0, 4, 2, 8, 12);
        fill(g, 0xE0A020, 0, 8, 16, 12);
        fill(g, 0x000000, 6, 11, 4, 6);
        save(5450);
        // Draws one card per theme, 5400 to 5403. Each card's sky band is halfway to white and
        // moves 50 pixels right per theme.
        for (int t = 0; t < 4; t++) {
            g = canvas(320, 280);
            int[] th = THEMES[t];
            fill(g, 0xE0E0E0, 0, 0, 320, 280);
            fill(g, th[0], 3, 3, 314, 130);
            fill(g, th[1], 3, 133, 314, 144);
            poly(g, th[2], 150, 133, 170, 133, 290, 277, 30, 277);
            fill(g, mix(th[0], 0xFFFFFF, 1, 2), 40 + t * 50, 20, 60, 14);
            save(5400 + t);
        }

        for (int c = 0; c < 5; c++) {
            g = canvas(96, 48);
            car(g, 0, 0, 96, 48, CAR_RGB[c], 0);
            save(5300 + c);
        }
        g = canvas(100, 300);
        // Draws five 60-pixel rows with one car in each.
        for (int c = 0; c < 5; c++) {
            fill(g, 0x202840, 0, c * 60, 100, 60);
            car(g, 5, c * 60 + 4, 90, 54, CAR_RGB[c], 0);
        }
        save(5601);
        g = canvas(56, 44);
        String[] stats = {"Speed", "Accel", "Grip"};
        for (int i = 0; i < 3; i++) {
            text(g, stats[i], 0, 3 + i * 13, 56, 12, 11, 0xFFFFFF, 0x000000, 1);
        }
        save(6600);
    }

    /** Race HUD: countdown, clock and digit sheets, gauge, bottom bar, curve signs, sparks. */
    private static void hud() {
        // Draws 3, 2 and 1 in 64-pixel cells from the top.
        Graphics2D g = canvas(64, 192);
        for (int i = 0; i < 3; i++) {
            text(g, String.valueOf(3 - i), 0, i * 64, 64, 64, 52, 0xFFE040, 0x802000, 0);
        }
        save(5700);
        label(6701, 160, 72, "GO!", 60, 0x40E040, 0x005000);
        // Puts a 14-pixel clock face on top, then 11 characters of 11 pixels each from y 14,
        // giving 14 + 121 = 135.
        g = canvas(14, 135);
        oval(g, 0x000000, 0, 0, 14, 14);
        oval(g, 0xFFFFFF, 1, 1, 12, 12);
        fill(g, 0x000000, 6, 3, 2, 5);
        fill(g, 0x000000, 6, 6, 4, 2);
        digits(g, "0123456789:", 14);
        save(5800);
        digitSheet(5801, "0123456789");
        digitSheet(5802, "0123456789");
        digitSheet(5803, "123456789");
        digitSheet(5804, "P/");
        g = canvas(104, 16);
        fill(g, 0x808080, 0, 0, 104, 16);
        fill(g, 0x202020, 2, 2, 100, 12);
        // Draws ninety one-pixel columns: green to yellow over the first 45, then yellow to red
        // over the rest.
        for (int x = 0; x < 90; x++) {
            fill(g, x < 45 ? mix(0x20C020, 0xE0E020, x, 45) : mix(0xE0E020, 0xE02020, x - 45, 45), 6 + x, 5, 1, 6);
        }
        save(5805);
        g = canvas(90, 6);
        fill(g, 0x383838, 0, 0, 90, 6);
        save(5806);
        g = canvas(96, 16);
        fill(g, 0x606060, 0, 0, 96, 16);
        fill(g, 0x202020, 1, 1, 94, 14);
        text(g, "Pause", 0, 0, 96, 16, 11, 0xFFFFFF, -1, 0);
        save(6807);
        for (int s = 0; s < 2; s++) { // 6808 sharp curve (double arrow), 6809 curve
            g = canvas(64, 64);
            fill(g, 0x000000, 0, 0, 64, 64);
            fill(g, 0xFFD020, 3, 3, 58, 58);
            text(g, s == 0 ? ">>" : ">", 0, 0, 64, 64, 40, 0x000000, -1, 0);
            save(6808 + s);
        }
        for (int f = 0; f < 4; f++) { // sparks 6810-6813, smaller with rising id
            int r = 8 - 2 * f;
            g = canvas(16, 16);
            oval(g, 0xFF8000, 8 - r, 8 - r, 2 * r, 2 * r);
            oval(g, 0xFFFF80, 8 - r / 2, 8 - r / 2, r, r);
            save(6810 + f);
        }
        for (int f = 0; f < 3; f++) { // sparks 6816-6818
            g = canvas(24, 16);
            for (int i = 0; i < 6; i++) {
                // Per frame, each dash moves one pixel left and grows one pixel taller.
                fill(g, i % 2 == 0 ? 0xFFC040 : 0xFFFFA0, 2 + i * 4 - f, 8 - (i * 5 + f * 3) % 8, 2, 2 + f);
            }
            save(6816 + f);
        }
    }

    /** Race art named by the track data: cars, road, ground, sky, walls, roadside items. */
    private static void raceArt() {
        Graphics2D g;
        for (int c = 0; c < 5; c++) {
            g = canvas(64, 200);
            // Sets the roof offset per frame: straight, then two leans one way, then two the
            // other.
            int[] lean = {0, 4, 8, -4, -8};
            for (int f = 0; f < 5; f++) {
                car(g, 0, f * 40, 64, 40, CAR_RGB[c], lean[f]);
            }
            save(6900 + c);
        }
        // Adds three-pixel kerbs at both edges (x < 3 or x > 60), with the surface shade switching
        // every six rows.
        rows(7000, 64, 24, (x, y) -> x < 3 || x > 60 ? 0xE0E0E0 : y / 6 % 2 == 0 ? 0x5C5C5C : 0x686868);
        rows(7001, 64, 24, (x, y) -> x < 3 || x > 60 ? (y / 6 % 2 == 0 ? 0xC02020 : 0xF0F0F0)
                                    : y / 6 % 2 == 0 ? 0x545454 : 0x606060);
        rows(7100, 64, 96, (x, y) -> y / 8 % 2 == 0 ? 0x3C8C3C : 0x347A34);
        // Draws four 96-row frames. Frame n is the stripe pattern shifted by 4n rows, so stepping
        // through the frames moves the stripes.
        rows(7101, 64, 384, (x, y) -> (y % 96 + y / 96 * 4) / 8 % 2 == 0 ? 0x2060C0 : 0x3474D4);
        g = canvas(120, 40);
        poly(g, 0x2E6E3A, 0, 40, 0, 28, 30, 10, 60, 26, 85, 14, 120, 30, 120, 40);
        save(7200);
        g = canvas(120, 40);
        oval(g, 0xF4F4FF, 10, 12, 40, 14);
        oval(g, 0xF4F4FF, 24, 6, 22, 14);
        oval(g, 0xE0E0F0, 70, 22, 36, 10);
        save(7201);
        rows(7300, 128, 24, (x, y) -> y / 6 % 2 == 0 ? 0x8C8C8C : 0x707070);
        rows(7301, 128, 24, (x, y) -> y / 6 % 2 == 0 ? 0xC02020 : 0xF0F0F0);
        g = canvas(32, 128);
        fill(g, 0xD8D0C0, 0, 0, 32, 128);
        for (int y = 0; y < 128; y += 8) {
            // Rows alternate their start between -8 and 0, so the bricks are offset by half a
            // brick and even rows begin with a cut brick.
            for (int x = (y / 8 % 2) * 8 - 8; x < 32; x += 16) {
                fill(g, 0xA04030, x + 1, y + 1, 14, 6);
            }
        }
        save(7310);
        g = canvas(32, 128);
        fill(g, 0x909098, 0, 0, 32, 128);
        for (int y = 0; y < 128; y += 16) {
            fill(g, 0x606068, 0, y, 32, 2);
            fill(g, 0xFFD020, 0, y + 6, 32, 4);
        }
        save(7311);
        // Roadside items are drawn without skipping transparent pixels, so each fills its box.
        g = canvas(16, 32);
        fill(g, 0x1E6A28, 0, 0, 16, 32);
        oval(g, 0x2E8A38, 2, 2, 12, 20);
        fill(g, 0x6A4020, 6, 22, 4, 10);
        save(7400);
        g = canvas(16, 24);
        for (int y = 0; y < 24; y += 8) {
            fill(g, 0xE02020, 0, y, 16, 4);
            fill(g, 0xF0F0F0, 0, y + 4, 16, 4);
        }
        save(7401);
        g = canvas(24, 24);
        fill(g, 0x2050C0, 0, 0, 24, 24);
        text(g, ">", 0, 0, 24, 24, 14, 0xFFFFFF, -1, 0);
        save(7402);
    }

    /** Starts a new transparent w x h image as the canvas that save(id) stores. */
    private static Graphics2D canvas(int w, int h) {
        return gfx(current = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
    }

    private static Graphics2D gfx(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        // Antialiasing is off so each drawing keeps to its few exact colours, which helps save
        // stay within 256.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    private static void fill(Graphics2D g, int rgb, int x, int y, int w, int h) {
        g.setColor(new Color(rgb));
        g.fillRect(x, y, w, h);
    }

    private static void oval(Graphics2D g, int rgb, int x, int y, int w, int h) {
        g.setColor(new Color(rgb));
        g.fillOval(x, y, w, h);
    }

    private static void poly(Graphics2D g, int rgb, int... xy) {
        int[] xs = new int[xy.length / 2];
        int[] ys = new int[xy.length / 2];
        for (int i = 0; i < xs.length; i++) {
            xs[i] = xy[2 * i];
            ys[i] = xy[2 * i + 1];
        }
        g.setColor(new Color(rgb));
        g.fillPolygon(xs, ys, xs.length);
    }

    /** a + (b - a) * n / d per channel. */
    private static int mix(int a, int b, int n, int d) {
        // Works per 8-bit channel with truncating division. Example: mix(0x102050, 0x70A0E0, 3, 7)
        // has red 16 + 96 * 3 / 7 = 57.
        int r = 0;
        for (int s = 0; s < 24; s += 8) {
            int ca = a >> s & 0xFF;
            r |= (ca + ((b >> s & 0xFF) - ca) * n / d) << s;
        }
        return r;
    }

    /**
     * Draws s in DejaVu Sans Bold (italic when size is negative) placed by its visible pixels in
     * the box: align -1 left, 0 centre, 1 right; outline is a colour or -1 for none.
     */
    private static void text(Graphics2D g, String s, int x, int y, int w, int h, int size, int rgb, int outline, int align) {
        Font font = new Font("DejaVu Sans", size < 0 ? Font.BOLD | Font.ITALIC : Font.BOLD, Math.abs(size));
        g.setFont(font);
        // Gets the bounds of the pixels the text actually sets, relative to its origin, so
        // placement ignores the font's blank margins.
        Rectangle r = new TextLayout(s, font, g.getFontRenderContext()).getPixelBounds(null, 0, 0);
        // Shifts the origin so the visible pixels touch the left edge, touch the right edge, or
        // sit centred; ty centres them vertically in the same way.
        int tx = align < 0 ? x - r.x : align > 0 ? x + w - r.x - r.width : x + (w - r.width) / 2 - r.x;
        int ty = y + (h - r.height) / 2 - r.y;
        if (outline != -1) {
            // The outline is 2 pixels for sizes of 40 and up and 1 below. The text is stamped at
            // every offset in that square, 25 or 9 times, before the fill colour is drawn on top.
            int o = Math.abs(size) >= 40 ? 2 : 1;
            g.setColor(new Color(outline));
            for (int dy = -o; dy <= o; dy++) {
                for (int dx = -o; dx <= o; dx++) {
                    g.drawString(s, tx + dx, ty + dy);
                }
            }
        }
        g.setColor(new Color(rgb));
        g.drawString(s, tx, ty);
    }

    private static void label(int id, int w, int h, String s, int size, int rgb, int outline) {
        text(canvas(w, h), s, 0, 0, w, h, size, rgb, outline, 0);
        save(id);
    }

    /** Rows of w x h plates, one label each. */
    private static Graphics2D strip(int w, int h, String... labels) {
        Graphics2D g = canvas(w, h * labels.length);
        for (int i = 0; i < labels.length; i++) {
            fill(g, 0x8CA0DC, 0, i * h, w, h);
            fill(g, 0x1C2C5C, 2, i * h + 2, w - 4, h - 4);
            // An empty label still gets its plate.
            if (!labels[i].isEmpty()) {
                text(g, labels[i], 0, i * h, w, h, 13, 0xFFFFFF, -1, 0);
            }
        }
        return g;
    }

    /** White outlined characters in 14x11 cells from y0 down, drawn in the left 12 columns. */
    private static void digits(Graphics2D g, String chars, int y0) {
        for (int i = 0; i < chars.length(); i++) {
            text(g, chars.substring(i, i + 1), 0, y0 + i * 11, 12, 11, 12, 0xFFFFFF, 0x000000, 0);
        }
    }

    private static void digitSheet(int id, String chars) {
        digits(canvas(14, 11 * chars.length()), chars, 0);
        save(id);
    }

    /** A car seen from behind in the box; lean shifts the roof sideways for the turning frames. */
    private static void car(Graphics2D g, int x, int y, int w, int h, int rgb, int lean) {
        // Scales the lean to the box width, so a 96-wide box turns 8 into 12.
        lean = lean * w / 64;
        // Moves each channel a third of the way towards black.
        int dark = mix(rgb, 0, 1, 3);
        fill(g, 0x101010, x + w / 10, y + h * 7 / 10, w / 6, h * 3 / 10 - 1);
        fill(g, 0x101010, x + w * 9 / 10 - w / 6, y + h * 7 / 10, w / 6, h * 3 / 10 - 1);
        fill(g, dark, x + w / 4 + lean, y + h / 8, w / 2, h * 3 / 10);
        fill(g, 0x203448, x + w / 4 + lean + 3, y + h / 8 + 3, w / 2 - 6, h * 3 / 10 - 5);
        fill(g, rgb, x + w / 16, y + h * 2 / 5, w * 7 / 8, h * 2 / 5);
        fill(g, dark, x + w / 16, y + h * 2 / 5, w * 7 / 8, 2);
        fill(g, 0xFF3030, x + w / 10, y + h / 2, w / 7, h / 8);
        fill(g, 0xFF3030, x + w * 9 / 10 - w / 7, y + h / 2, w / 7, h / 8);
        fill(g, 0xF0F0F0, x + w * 2 / 5, y + h * 3 / 5, w / 5, h / 8);
        fill(g, 0x404040, x + w / 16, y + h * 4 / 5 - 2, w * 7 / 8, 3);
    }

    /** Stores the canvas in the palette layout: flags 2, originX = palette size, originY = 1, palette, index rows. */
    private static void save(int id) {
        BufferedImage img = current;
        int w = img.getWidth();
        int h = img.getHeight();
        List<Integer> colours = new ArrayList<>();
        Map<Integer, Integer> index = new HashMap<>();
        byte[] pixels = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = img.getRGB(x, y);
                // Any pixel that is not fully opaque becomes 0, so transparent and partly
                // transparent pixels share one palette entry.
                c = (c >>> 24) == 0xFF ? c : 0;
                Integer k = index.get(c);
                if (k == null) {
                    // Palette entries are numbered in order of first appearance, scanning rows
                    // from the top.
                    index.put(c, k = colours.size());
                    colours.add(c);
                }
                pixels[y * w + x] = (byte) (int) k;
            }
        }
        if (colours.size() > 256) {
            throw new IllegalStateException("tile " + id + " has " + colours.size() + " colours");
        }
        // The data size is two shorts, 4 bytes per colour and one index per pixel. Example: tile
        // 5502, 16x16 with two colours, gives 4 + 8 + 256 = 268.
        ByteArrayOutputStream out = header(w, h, 2, 4 + 4 * colours.size() + pixels.length);
        short16(out, colours.size());
        short16(out, 1);
        for (int c : colours) {
            int32(out, c);
        }
        out.writeBytes(pixels);
        TILES.put(id, out.toByteArray());
    }

    /** Colour-row layout: flags 0, rows of opaque 0xFFRRGGBB ints from colour(x, y). */
    private static void rows(int id, int w, int h, IntBinaryOperator colour) {
        ByteArrayOutputStream out = header(w, h, 0, 4 * w * h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int32(out, 0xFF000000 | colour.applyAsInt(x, y));
            }
        }
        TILES.put(id, out.toByteArray());
    }

    /**
     * Writes a 12-byte header: width and height as shorts, then flags and data size as ints.
     */
    private static ByteArrayOutputStream header(int w, int h, int flags, int dataSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        short16(out, w);
        short16(out, h);
        int32(out, flags);
        int32(out, dataSize);
        return out;
    }

    /**
     * Each segment holds the first id, that tile's position in TILES order, and the run length.
     * Example: ids 5000 to 5004 become {5000, 0, 5}, and 5100 opens {5100, 5, 1}.
     */
    private static byte[] mapFile() {
        List<int[]> segments = new ArrayList<>();
        int index = 0;
        for (int id : TILES.keySet()) {
            int[] last = segments.isEmpty() ? null : segments.get(segments.size() - 1);
            if (last != null && last[0] + last[2] == id) {
                last[2]++;
            } else {
                segments.add(new int[] {id, index, 1});
            }
            index++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int32(out, TILES.size());
        int32(out, segments.size());
        for (int[] s : segments) {
            int32(out, s[0]);
            int32(out, s[1]);
            int32(out, s[2]);
        }
        List<byte[]> packed = new ArrayList<>();
        // Offsets count from the start of the file: 8 bytes of counts, 12 bytes per segment, and
        // one int per tile plus a final int that equals the file size.
        int offset = 8 + 12 * segments.size() + 4 * (TILES.size() + 1);
        for (byte[] raw : TILES.values()) {
            byte[] p = pack(raw);
            packed.add(p);
            int32(out, offset);
            // Each body is a 4-byte unpacked length followed by the packed bytes.
            offset += 4 + p.length;
        }
        int32(out, offset);
        int i = 0;
        for (byte[] raw : TILES.values()) {
            int32(out, raw.length);
            out.writeBytes(packed.get(i++));
        }
        // Stops the run if the bodies written do not end at the final offset.
        if (out.size() != offset) {
            throw new IllegalStateException("map.hkm size " + out.size() + " != " + offset);
        }
        return out.toByteArray();
    }

    /** Decompressor's run-length scheme: c < 128 then c + 1 literals; c >= 128 then one byte repeated c - 125 times. */
    private static byte[] pack(byte[] raw) {
        // Runs of 3 to 130 equal bytes become run + 125 (128 to 255) followed by the byte. Shorter
        // stretches gather as literals, which are flushed before each run and whenever 128 have
        // gathered. Example: A A A A B gives 129, A, then 0, B.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int literal = 0;
        int i = 0;
        while (i < raw.length) {
            int run = 1;
            while (i + run < raw.length && run < 130 && raw[i + run] == raw[i]) {
                run++;
            }
            if (run >= 3) {
                literals(out, raw, literal, i);
                out.write(run + 125);
                out.write(raw[i]);
                i += run;
                literal = i;
            } else if (++i - literal == 128) {
                literals(out, raw, literal, i);
                literal = i;
            }
        }
        literals(out, raw, literal, i);
        return out.toByteArray();
    }

    private static void literals(ByteArrayOutputStream out, byte[] raw, int from, int to) {
        for (int n; from < to; from += n) {
            // Writes at most 128 bytes per chunk with count - 1 in front. Example: 200 literals
            // become 127 plus 128 bytes, then 71 plus 72 bytes.
            n = Math.min(128, to - from);
            out.write(n - 1);
            out.write(raw, from, n);
        }
    }

    private static byte[] resFile() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 96 glyphs (codes 32..127) of 14 rows, bit 6 the leftmost of 7 columns.
        BufferedImage cell = new BufferedImage(7, 14, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = gfx(cell);
        g.setFont(new Font("DejaVu Sans Mono", Font.PLAIN, 12));
        for (int code = 32; code < 128; code++) {
            fill(g, 0x000000, 0, 0, 7, 14);
            g.setColor(Color.WHITE);
            // Code 127 is left blank.
            if (code < 127) {
                g.drawString(String.valueOf((char) code), 0, 11);
            }
            for (int y = 0; y < 14; y++) {
                int bits = 0;
                for (int x = 0; x < 7; x++) {
                    // Column 0 maps to bit 6, so a row lit only at column 2 gives 0x10.
                    bits |= (cell.getRGB(x, y) & 0xFFFFFF) != 0 ? 0x40 >> x : 0;
                }
                out.write(bits);
            }
        }
        int32(out, 0); // no wide glyphs
        int32(out, TEXT_STARTS.length);
        int block = 0;
        // Writes one entry per block: start code, the index of its first string among all strings,
        // and its count. Here the indices are 0, 4, 12, 17, 29 and 40, and the total is 49.
        for (int i = 0; i < TEXT_STARTS.length; i++) {
            int32(out, TEXT_STARTS[i]);
            int32(out, block);
            int32(out, TEXTS[i].length);
            block += TEXTS[i].length;
        }
        int32(out, block);
        // Each string is written as its length, then one 16-bit unit per character, limited to
        // printable ASCII.
        for (String[] texts : TEXTS) {
            for (String s : texts) {
                short16(out, s.length());
                for (char c : s.toCharArray()) {
                    if (c < 32 || c > 126) {
                        throw new IllegalStateException("not printable ASCII: " + s);
                    }
                    short16(out, c);
                }
            }
        }
        return out.toByteArray();
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        // Writes the low 16 bits first, so every int is little-endian.
        short16(out, v);
        short16(out, v >> 16);
    }

    private static void short16(ByteArrayOutputStream out, int v) {
        // write keeps only the low 8 bits, so v and v >> 8 give the two bytes of the low short.
        out.write(v);
        out.write(v >> 8);
    }
}
