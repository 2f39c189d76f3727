/**
 * Runs a front menu that moves between a seven-row selection wheel, an options list, a scrolling
 * text window, and a two-level track and car picker that finally swaps in a MapScreen. The phase
 * field drives it. Phase 0 is the idle wheel, 1 slides the wheel out, 2 slides the new panel in, 3
 * holds it, 4 slides it out, 5 brings the wheel back, and 6 is the picker. onUpdate advances phase
 * and phaseTick once per frame, and onKey reacts only in phases 0, 3 and 6. prepare draws from the
 * same fields, and advance carries out the step queued with each beginTransition call. The
 * inherited status counter rises on each update and is reset on selection changes, so it clocks
 * blinking, crossfades and the spin of the track preview.
 */
public final class GameScene extends Scene {
    /**
     * Tile ids for the large card of each of the eight track slots, indexed by selected; the last
     * four entries repeat the first four.
     */
    private static final int[] cursorFrames = {5400, 5401, 5402, 5403, 5400, 5401, 5402, 5403};
    /**
     * Tile ids for the five car entries of the submenu; the drawing loop compares each entry's
     * index with menuIndex to pick the highlighted one.
     */
    private static final int[] menuFrames = {5300, 5301, 5302, 5303, 5304};

    /**
     * Main wheel, rebuilt by initWheel and reconfigured in place as a two-row options list when
     * mode 3 is entered.
     */
    private SelectionMenu wheel;

    /**
     * Text window shared by modes 2, 4 and 5; initMessage creates it on first use and onTick
     * releases it.
     */
    private TextWindow message;

    /**
     * Main menu entry chosen last, copied from wheel.selected while in phase 0; it picks the panel
     * shown in phases 1 to 5, and mode 0 makes the race include rivals.
     */
    private int mode;

    /**
     * Only advance moves the screen into phase 6 or back to phase 0 from the picker; onUpdate and
     * onKey move it through phases 1 to 5.
     */
    private int phase;

    /**
     * Frame count within phases 1, 2, 4 and 5, reset to 0 at each phase change; phases 1 and 5
     * last six updates, and 2 and 4 last four.
     */
    private int phaseTick;

    /**
     * Inside phase 6, false while a track page is chosen and true while a car is chosen; only
     * advance flips it, after a transition.
     */
    private boolean inSubmenu;

    /**
     * Track slot 0..7 in the picker; left and right keys wrap at both ends.
     */
    private int selected = 0;

    /**
     * Slot shown before the latest move; while it differs from selected and status is below 4,
     * prepare crossfades from its card to the new one.
     */
    private int previousSelected = 0;

    /**
     * Car index 0..4 in the submenu, wrapping at both ends; it becomes the MapScreen carIndex.
     */
    private int menuIndex = 0;

    /**
     * Font block 1001 + selected, drawn with an outline under the track card.
     */
    private short[] pageImage;

    /**
     * Font block 1100 + menuIndex, drawn under the car title in the submenu.
     */
    private short[] textImage;

    /**
     * Set when an unlocked track is confirmed, so that the next step-2 advance opens the car
     * submenu instead of returning to the wheel.
     */
    private boolean pendingSelect;

    /**
     * Interleaved x,y point lists for the eight tracks; filled in onStart and cleared in onTick,
     * so the preview works only between those calls.
     */
    private int[][] cachedPages = new int[8][];

    /**
     * Height of one of the five frames in tile 6201.
     */
    private int optionRowHeight;

    /**
     * Width of the label slice of the first options row; the state slice starts at this x in the
     * source tile.
     */
    private int iconOffset;

    /**
     * Height of one frame of the main strip; initMessage puts the text window just below one such
     * row.
     */
    private int rowHeight;

    /**
     * Width of the strip the wheel currently shows; the slide distances in onUpdate are derived
     * from it.
     */
    private int rowWidth;

    /**
     * Returns false when RaceCanvas.checkIntegrity0() reports true, otherwise true.
     */
    protected final boolean onPopupOpened() {
        if (RaceCanvas.checkIntegrity0()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Queues a fade-in, loads all eight track point lists before the picker can draw them, and
     * builds the wheel, which starts with entry 0 selected so that mode also starts at 0.
     */
    protected final boolean onStart() {
        beginTransition(1, 4, 0, true);

        for (int i = 0; i < 8; i++) {
            cachedPages[i] = CMainApp.instance.race.loadRoadPath(i);
        }

        initWheel();
        wheel.active = true;
        mode = wheel.selected;
        phase = 0;
        return true;
    }

    /**
     * Rotates point by angle with fixed-point cos and sin, dropping 16 fraction bits, then applies
     * a perspective divide with depth ry + 80 and an extra 20. For a rotated rx = 40, ry = 40 the
     * result is (40*100/140, 120*200/140) = (28, 171). For the corners at ±40, ry stays above -57,
     * so the divisor stays positive. It always returns true.
     */
    private static boolean rotatePoint(int[] point, int angle, int[] out) {
        int cos = Angle.cos(angle);
        int sin = Angle.sin(angle);
        int px = point[0];
        int py = point[1];
        int rx = (px * cos - py * sin) >> 16;
        int ry = (px * sin + py * cos) >> 16;
        out[0] = rx * 20 * 5 / (ry + 80 + 20);
        out[1] = (ry + 80) * 40 * 5 / (ry + 80 + 20);
        return true;
    }

    /**
     * Draws the background tile centred at the bottom first, then either the phase 6 picker or the
     * logo with that phase's layers on top. It always returns true.
     */
    protected final boolean prepare() {
        int screenW = Blitter.getWidth();
        int screenH = Blitter.getHeight();
        int bannerH = Blitter.getFontHeight();

        ImageData up = TileMap.getTile(5100);
        short upW = up.width;
        short upH = up.height;
        Blitter.drawImage((screenW - upW) / 2, screenH - upH, upW, upH, up, 0, 0, 0, 0, 0);

        // Phase 6 draws content only for modes 0 and 1, the two entries that open the picker.
        if (phase == 6) {
            if (mode == 0 || mode == 1) {
                if (inSubmenu) {
                    int barLen = 0;

                    // Per-scanline colours for the 5-pixel-high stat bars: the first row fills the
                    // part reached by the stat, the second row fills the remainder.
                    int[][] colors = {{16755745, 16777040, 16755745, 16755745, 206274061}, {8404992, 9725696, 8404992, 8404992, 6041600}};
                    Blitter.fillRect(10, 0, 116, screenH, 16, 0, 0);
                    for (int i1 = 0; i1 < 5; i1++) {
                        ImageData menuImg = TileMap.getTile(menuFrames[i1]);
                        short menuW = menuImg.width;
                        short menuH = menuImg.height;
                        // The highlighted entry is drawn with mode 17 and a colour that carries
                        // alpha in its top byte; all other entries use plain mode 1.
                        if (i1 != menuIndex) {
                            Blitter.drawImage(64 - (menuW / 2), 30 - (menuH / 2) + i1 * 56, menuW, menuH, menuImg, 0, 0, 1, 0, 0);
                        } else {
                            int alpha;
                            // Triangle wave from status: (status % 31) * 2 runs 0..60, and values
                            // above 32 are mirrored to 64 - value. For example, status 20 gives
                            // 40, which becomes 24, so the highlight pulses up to 32 and back.
                            if ((alpha = status % 31 << 1) > 32) {
                                alpha = 64 - alpha;
                            }

                            Blitter.drawImage(64 - (menuW / 2), 30 - (menuH / 2) + i1 * 56, menuW, menuH, menuImg, 0, 0, 17, 0, 0xFFFFFF | alpha << 24);
                        }
                    }

                    ImageData titleImg = TileMap.getTile(5601);
                    short titleW = titleImg.width;
                    // The title tile stacks five frames vertically, and menuIndex selects the
                    // frame through its source y.
                    int itemH = titleImg.height / 5;
                    Blitter.drawImage(180 - (titleW / 2), 40, titleW, itemH, titleImg, 0, menuIndex * itemH, 1, 0, 0);
                    int textX = 180 - (BitmapFont.measureWidth(textImage)) / 2;
                    int textY = (itemH) + 40 + 10;
                    // Four copies in colour 0, shifted one pixel in each direction, form an
                    // outline behind the final white copy drawn at the centre.
                    BitmapFont.drawText(textImage, 0, -1, textX - 1, textY, null, 0, false, false);
                    BitmapFont.drawText(textImage, 0, -1, textX + 1, textY, null, 0, false, false);
                    BitmapFont.drawText(textImage, 0, -1, textX, textY - 1, null, 0, false, false);
                    BitmapFont.drawText(textImage, 0, -1, textX, textY + 1, null, 0, false, false);
                    BitmapFont.drawText(textImage, 0, -1, textX, textY, null, 16777215, false, false);

                    ImageData hintImg = TileMap.getTile(6600);
                    short hintW = hintImg.width;
                    short hintH = hintImg.height;

                    int hintY = (textY + bannerH + 10);
                    Blitter.drawImage(140, hintY, hintW, hintH, hintImg, 0, 0, 1, 0, 0);

                    // The bars start 5 pixels right of the hint image and stretch to 10 pixels
                    // from the right edge.
                    int barX = 140 + hintW + 5;
                    hintY += 6;
                    int barMaxW = screenW - barX - 10;

                    // Three stat bars, 13 pixels apart, each drawn as five one-pixel rows.
                    for (int bar = 0; bar < 3; bar++) {
                        switch (bar) {
                            case 0:
                                // Top speeds 150..300 map onto 0..barMaxW. Example: top speed 225
                                // with barMaxW 100 gives 50. Results are clamped at both ends so
                                // out-of-range data never overdraws.
                                if ((barLen = (CMainApp.instance.race.carSpecs[menuIndex].topSpeed - 150) * barMaxW / 150) > barMaxW) {
                                    barLen = barMaxW;
                                }
                                if (barLen < 0) {
                                    barLen = 0;
                                }
                                break;
                            case 1:
                                // Drag is scaled over 0..120; for example, drag 60 with barMaxW
                                // 100 gives 50. The result is clamped like the speed bar.
                                if ((barLen = CMainApp.instance.race.carSpecs[menuIndex].drag * barMaxW / 120) > barMaxW) {
                                    barLen = barMaxW;
                                }
                                if (barLen < 0) {
                                    barLen = 0;
                                }
                                break;
                            case 2:
                                // Steering is scaled over 0..50; for example, steering 25 with
                                // barMaxW 100 gives 50.
                                if ((barLen = CMainApp.instance.race.carSpecs[menuIndex].steering * barMaxW / 50) > barMaxW) {
                                    barLen = barMaxW;
                                }
                                if (barLen < 0) {
                                    barLen = 0;
                                }
                                break;
                        }

                        // Each row is drawn in two pieces, the filled length in colors[0] and the
                        // rest up to barMaxW in colors[1].
                        for (int row = 0; row < 5; row++) {
                            Blitter.fillRect(barX, hintY + bar * 13 + row, barLen, 1, 0, colors[0][row], 0);
                            Blitter.fillRect(barX + barLen, hintY + bar * 13 + row, barMaxW - barLen, 1, 0, colors[1][row], 0);
                        }
                    }
                } else {
                    ImageData cardImg;
                    // For the first four updates after a move, the old card is the base image and
                    // the new card fades in over it.
                    if (selected != previousSelected && status < 4) {
                        cardImg = TileMap.getTile(cursorFrames[previousSelected]);
                    } else {
                        cardImg = TileMap.getTile(cursorFrames[selected]);
                    }

                    short cardW = cardImg.width;
                    short cardH = cardImg.height;
                    Blitter.drawImage((screenW - cardW) / 2, 48, cardW, cardH, cardImg, 0, 0, 0, 0, 0);

                    if (selected != previousSelected && status < 4) {
                        // Mode 8 with alpha status*32/4 gives 0, 8, 16 and 24 for status 0..3;
                        // from status 4 on, the new card is drawn as the base instead.
                        Blitter.drawImage((screenW - cardW) / 2, 48, cardW, cardH, TileMap.getTile(cursorFrames[selected]), 0, 0, 8, status * 32 / 4, 0);
                    }

                    ImageData headImg = TileMap.getTile(5602);
                    short headW = headImg.width;
                    short headH = headImg.height;
                    Blitter.drawImage((screenW - headW) / 2, 12, headW, headH, headImg, 0, 0, 1, 0, 0);

                    ImageData dotImg = TileMap.getTile(5450);
                    short dotW = dotImg.width;
                    short dotH = dotImg.height;
                    // A marker is drawn over each locked slot in the header, 29 pixels apart to
                    // match the cursor pitch.
                    for (int dot = 0; dot < 8; dot++) {
                        if (!CMainApp.instance.saveSlots[dot].unlocked) {
                            Blitter.drawImage((screenW - headW) / 2 + 6 + dot * 29, 15, dotW, dotH, dotImg, 0, 0, 1, 0, 0);
                        }
                    }

                    // The grey level cycles over 8 updates; for example, status & 7 = 3 gives
                    // 765/7 = 109 in each of the red, green and blue bytes.
                    int shade = (status & 7) * 255 / 7;
                    Blitter.drawRect((screenW - headW) / 2 - 1 + selected * 29, 11, 28, 28, 4, shade << 16 | shade << 8 | shade);
                    // The track name and the preview appear only once the crossfade has ended.
                    if (selected == previousSelected || status >= 4) {
                        BitmapFont.drawText(pageImage, 0, -1, 23, 80, null, 0, false, false);
                        BitmapFont.drawText(pageImage, 0, -1, 25, 80, null, 0, false, false);
                        BitmapFont.drawText(pageImage, 0, -1, 24, 79, null, 0, false, false);
                        BitmapFont.drawText(pageImage, 0, -1, 24, 81, null, 0, false, false);
                        BitmapFont.drawText(pageImage, 0, -1, 24, 80, null, 16777215, false, false);

                        if (cachedPages[selected] != null && cachedPages[selected].length > 0) {
                            // The angle grows by 4 per update and wraps at 360, so the preview
                            // repeats every 90 updates.
                            int angle = status << 2;
                            angle %= 360;
                            int[] point = new int[2];
                            int[] out = new int[2];
                            // An 80 by 80 square centred on the origin; the screenCorners values
                            // are overwritten by rotatePoint before use.
                            int[][] corners = {{40, 40}, {40, -40}, {-40, -40}, {-40, 40}};
                            int[][] screenCorners = {{40, 40}, {40, -40}, {-40, -40}, {-40, 40}};
                            int minYIdx = 0;
                            int leftIdx = 0;
                            int maxYIdx = 0;
                            int rightIdx = 0;
                            int[] pixels = Blitter.getPixels();
                            rotatePoint(corners[0], angle, screenCorners[0]);
                            rotatePoint(corners[1], angle, screenCorners[1]);
                            rotatePoint(corners[2], angle, screenCorners[2]);
                            rotatePoint(corners[3], angle, screenCorners[3]);
                            int v;
                            // Moves the corners to screen space: x is centred, and y is mirrored
                            // around 380 so that a larger projected y lands higher.
                            for (v = 0; v < 4; v++) {
                                screenCorners[v][0] += screenW / 2;
                                screenCorners[v][1] = 380 - screenCorners[v][1];
                            }

                            // nudge corners so that no edge is exactly horizontal
                            for (v = 0; v < 4; v++) {
                                if (screenCorners[v][1] == screenCorners[(v + 1) % 4][1]) {
                                    // When corners v and v+1 share a y, v moves one pixel, and the
                                    // opposite pair decides the direction; if that pair is level
                                    // too, v and v+3 both move up.
                                    if (screenCorners[(v + 3) % 4][1] == screenCorners[(v + 2) % 4][1]) {
                                        screenCorners[v][1]--;
                                        screenCorners[(v + 3) % 4][1]--;
                                    } else if (screenCorners[(v + 3) % 4][1] > screenCorners[(v + 2) % 4][1]) {
                                        screenCorners[v][1]++;
                                    } else {
                                        screenCorners[v][1]--;
                                    }
                                }
                            }
                            // The scan starts from corner 0 with strict comparisons, so the lowest
                            // index wins ties for the top and bottom corners.
                            for (v = 1; v < 4; v++) {
                                if (screenCorners[v][1] < screenCorners[minYIdx][1]) {
                                    minYIdx = v;
                                }

                                if (screenCorners[v][1] > screenCorners[maxYIdx][1]) {
                                    maxYIdx = v;
                                }
                            }

                            // The two corners that are neither top nor bottom become the side
                            // corners and are then ordered by x.
                            boolean found = false;
                            for (int p = 0; p < 4; p++) {
                                if (p != minYIdx && p != maxYIdx) {
                                    if (!found) {
                                        leftIdx = p;
                                        found = true;
                                    } else {
                                        rightIdx = p;
                                    }
                                }
                            }
                            if (screenCorners[leftIdx][0] > screenCorners[rightIdx][0]) {
                                int swap = leftIdx;
                                leftIdx = rightIdx;
                                rightIdx = swap;
                            }
                            // darken the rotated square scanline by scanline
                            int span = screenCorners[maxYIdx][1] - screenCorners[minYIdx][1];
                            int startY = screenCorners[minYIdx][1];
                            // On each row, each side edge is interpolated from the top corner to
                            // its side corner, then from the side corner to the bottom corner.
                            // Rows where a segment would have zero height are skipped, which also
                            // avoids dividing by zero.
                            for (int row = 0; row < span; row++) {
                                int leftX;
                                if (row + screenCorners[minYIdx][1] <= screenCorners[leftIdx][1] && screenCorners[leftIdx][1] != screenCorners[minYIdx][1]) {
                                    leftX = screenCorners[minYIdx][0] + row * (screenCorners[leftIdx][0] - screenCorners[minYIdx][0]) / (screenCorners[leftIdx][1] - screenCorners[minYIdx][1]);
                                } else {
                                    if (row + screenCorners[minYIdx][1] <= screenCorners[leftIdx][1] || screenCorners[leftIdx][1] == screenCorners[maxYIdx][1]) {
                                        continue;
                                    }

                                    leftX = screenCorners[leftIdx][0] + (row + screenCorners[minYIdx][1] - screenCorners[leftIdx][1]) * (screenCorners[maxYIdx][0] - screenCorners[leftIdx][0]) / (screenCorners[maxYIdx][1] - screenCorners[leftIdx][1]);
                                }

                                int rightX;
                                if (row + screenCorners[minYIdx][1] <= screenCorners[rightIdx][1] && screenCorners[rightIdx][1] != screenCorners[minYIdx][1]) {
                                    rightX = screenCorners[minYIdx][0] + row * (screenCorners[rightIdx][0] - screenCorners[minYIdx][0]) / (screenCorners[rightIdx][1] - screenCorners[minYIdx][1]);
                                } else {
                                    if (row + screenCorners[minYIdx][1] <= screenCorners[rightIdx][1] || screenCorners[rightIdx][1] == screenCorners[maxYIdx][1]) {
                                        continue;
                                    }

                                    rightX = screenCorners[rightIdx][0] + (row + screenCorners[minYIdx][1] - screenCorners[rightIdx][1]) * (screenCorners[maxYIdx][0] - screenCorners[rightIdx][0]) / (screenCorners[maxYIdx][1] - screenCorners[rightIdx][1]);
                                }

                                // Rows above the screen are skipped; since rows only move down,
                                // the first row past the bottom ends the loop.
                                if (startY + row < 0) {
                                    continue;
                                } else if (startY + row >= screenH) {
                                    break;
                                }

                                int rowOffset = (startY + row) * screenW;
                                // Clamps the span horizontally so the pixel writes stay inside the
                                // current row.
                                if (leftX < 0) {
                                    leftX = 0;
                                }

                                if (rightX >= screenW) {
                                    rightX = screenW - 1;
                                }

                                for (int x = leftX; x <= rightX; x++) {
                                    // Masking with 0xFEFEFE clears each channel's low bit and the
                                    // top byte, so the shift halves every channel without bits
                                    // crossing over. For example, 0x80FF40 becomes 0x407F20.
                                    pixels[rowOffset + x] = (pixels[rowOffset + x] & 0xFEFEFE) >> 1;
                                }
                            }

                            // Each path point takes two ints, and a trailing odd value is ignored.
                            int pointTotal = cachedPages[selected].length >> 1;
                            for (int pi = 0; pi < pointTotal; pi++) {
                                point[0] = cachedPages[selected][pi << 1];
                                point[1] = cachedPages[selected][(pi << 1) + 1];
                                rotatePoint(point, angle, out);
                                int px = out[0] + screenW / 2;
                                int py;
                                // Each rotated point is plotted as one white pixel, and only when
                                // it lands on screen.
                                if ((py = 380 - out[1]) >= 0 && py < screenH && px >= 0 && px < screenW) {
                                    pixels[py * screenW + px] = 16777215;
                                }
                            }
                        }
                    }
                }
                // The footer tile holds two halves: the top half goes to the bottom-left corner
                // and the bottom half to the bottom-right.
                ImageData footImg = TileMap.getTile(6203);
                short footW = footImg.width;
                int half = footImg.height / 2;
                Blitter.drawImage(0, screenH - half, footW, half, footImg, 0, 0, 1, 0, 0);
                Blitter.drawImage(screenW - footW, screenH - half, footW, half, footImg, 0, half, 1, 0, 0);
            }
        } else {
            // Every phase except 6 draws the logo above its own layers.
            ImageData logoImg = TileMap.getTile(6101);
            short logoW = logoImg.width;
            short logoH = logoImg.height;
            Blitter.drawImage((screenW - logoW) / 2, 20, logoW, logoH, logoImg, 0, 0, 1, 0, 0);

            if (phase == 0) {
                wheel.render();

                ImageData footImg2 = TileMap.getTile(6203);
                short footW2 = footImg2.width;
                int footHalf = footImg2.height / 2;
                Blitter.drawImage(0, screenH - footHalf, footW2,
                        footHalf, footImg2, 0, 0, 1, 0, 0);
                Blitter.drawImage(screenW - footW2, screenH - footHalf, footW2,
                        footHalf, footImg2, 0, footHalf, 1, 0, 0);
            } else if (phase == 1) {
                wheel.render();

                // The strip holds seven stacked frames, and mode selects the chosen entry's frame.
                ImageData strip = TileMap.getTile(6200);
                short stripW = strip.width;
                int frameH = strip.height / 7;
                int stripOff = mode * frameH;
                int drawX;
                int drawY;
                // For phaseTick 0..3, the chosen row rises from the wheel's centre row to the top
                // by 7/8, 4/8, 1/8 and 0 of its y; with a centre y of 200 that gives 175, 100, 25
                // and 0. Ticks 4 and 5 then slide it left from x 10 to 0.
                if (phaseTick < 4) {
                    int[] offsets = {7, 4, 1, 0};
                    drawX = 20;
                    drawY = (wheel.originY + wheel.rowSpacing * (wheel.visibleCount / 2))
                            * offsets[phaseTick] / 8;
                } else {
                    drawY = 0;
                    drawX = 20 * (5 - phaseTick) / 2;
                }
                Blitter.drawImage(drawX, drawY, stripW, frameH, strip, 0, stripOff, 1, 0, 0);
            } else if (phase == 2 || phase == 3 || phase == 4) {
                // In phases 2 to 4 the chosen entry stays pinned at the top-left as a header.
                ImageData strip = TileMap.getTile(6200);
                int frameH = strip.height / 7;
                int stripOff = mode * frameH;
                Blitter.drawImage(0, 0, strip.width, frameH, strip, 0, stripOff, 1, 0, 0);

                ImageData footImg3 = TileMap.getTile(6203);
                short footW3 = footImg3.width;
                int footHalf = footImg3.height / 2;
                int alpha;
                // The alpha runs 0, 8, 16, 24 over phase 2 and 32, 24, 16, 8 over phase 4, and
                // stays at 32 while the panel is held.
                if (phase == 2) {
                    alpha = phaseTick * 32 / 4;
                } else if (phase == 4) {
                    alpha = (4 - phaseTick) * 32 / 4;
                } else {
                    alpha = 32;
                }
                Blitter.drawImage(screenW - footW3, screenH - footHalf,
                        footW3, footHalf, footImg3, 0, footHalf, 9, alpha, 0);

                // The options panel adds the left footer half and draws the reconfigured wheel;
                // the text modes draw the message window instead.
                if (mode == 3) {
                    Blitter.drawImage(0, screenH - footHalf, footW3,
                            footHalf, footImg3, 0, 0, 9, alpha, 0);
                    wheel.render();
                } else {
                    message.draw();
                }
            } else if (phase == 5) {
                // Phase 5 mirrors phase 1: ticks 0 and 1 place the header at x 0 and 10, and ticks
                // 2..5 use offsets[5 - t], giving 0, 1, 4 and 7 eighths as the row drops back.
                wheel.render();

                ImageData strip = TileMap.getTile(6200);
                short stripW = strip.width;
                int frameH = strip.height / 7;
                int stripOff = mode * frameH;
                int drawX;
                int drawY;
                if (phaseTick >= 2) {
                    int[] offsets = {7, 4, 1, 0};
                    drawX = 20;
                    drawY = (wheel.originY + wheel.rowSpacing * (wheel.visibleCount / 2))
                            * offsets[5 - phaseTick] / 8;
                } else {
                    drawY = 0;
                    drawX = 20 * phaseTick / 2;
                }
                Blitter.drawImage(drawX, drawY, stripW, frameH, strip, 0, stripOff, 1, 0, 0);
            }
        }
        return true;
    }

    /**
     * Runs once per frame: it bumps status, animates the active wheel and the dirty message
     * window, and steps the sliding phases. It always returns true.
     */
    protected final boolean onUpdate() {
        status++;

        int screenW = Blitter.getWidth();

        if (wheel != null && wheel.active) {
            wheel.tickAnim();
        }

        if (message != null && message.dirty) {
            message.tick();
        }

        switch (phase) {
            case 1:
                phaseTick++;

                // Six steps of (screenW - 20 - rowWidth/2)/6 carry the centre from 20 + rowWidth/2
                // to about screenW. For example, screenW 240 and rowWidth 100 give steps of 28, so
                // the centre ends at 70 + 168 = 238.
                wheel.originX += (screenW - 20 - rowWidth / 2) / 6;
                // After the slide-out, the panel for mode is built offscreen to the left, ready
                // for phase 2 to slide it in.
                if (phaseTick >= 6) {
                    phaseTick = 0;
                    phase = 2;

                    // Options mode reuses the wheel as a two-row list cut from the five frames of
                    // tile 6201, starting just left of the screen.
                    if (mode == 3) {
                        int screenH = Blitter.getHeight();
                        ImageData OptionsImg = TileMap.getTile(6201);
                        wheel.ready = false;
                        wheel.itemCount = 2;
                        wheel.visibleCount = 2;

                        int itemH = OptionsImg.height / 5;
                        short rowW = OptionsImg.width;
                        rowWidth = rowW;

                        int spacing;
                        // The gap is a tenth of the space left after five rows and is capped at 3.
                        // For example, height 320 with 40-pixel rows gives 12, which is capped to
                        // 3.
                        if ((spacing = (screenH - itemH * 5) / 10) > 3) {
                            spacing = 3;
                        }

                        wheel.rowSpacing = spacing + itemH;
                        wheel.originY = 160;
                        wheel.originX = -rowWidth / 2;

                        // The option row height is kept so that toggles in onKey can recompute the
                        // frame offsets.
                        optionRowHeight = itemH;
                        // Row 0 uses frame 2 as its label slice and frame 2 or 3 as its state
                        // slice, depending on musicEnabled.
                        iconOffset = 42;

                        for (int idx = 0; idx < 2; idx++) {
                            wheel.itemImages[idx][0] = 6201;
                            wheel.itemOffsets[idx][0][0] = 0;
                            wheel.itemOffsets[idx][0][1] = (idx + 2) * itemH;
                            wheel.itemSizes[idx][0][1] = itemH;

                            wheel.itemFlipped[idx] = true;

                            // The state slice is frame 2 when music is enabled and frame 3 when it
                            // is not, so a toggle in onKey only has to rewrite this offset.
                            if (idx == 0) {
                                wheel.itemSizes[idx][0][0] = iconOffset;
                                wheel.itemImages[idx][1] = 6201;
                                wheel.itemOffsets[idx][1][0] = iconOffset;
                                wheel.itemOffsets[idx][1][1] = itemH * (3 - (CMainApp.instance.musicEnabled ? 1 : 0));
                                wheel.itemSizes[idx][1][0] = rowWidth - iconOffset;
                                wheel.itemSizes[idx][1][1] = itemH;
                            } else if (idx == 3) {
                                wheel.itemSizes[idx][0][0] = iconOffset;
                                wheel.itemImages[idx][1] = 6201;
                                wheel.itemOffsets[idx][1][0] = iconOffset;
                                wheel.itemOffsets[idx][1][1] = itemH * (3 - (CMainApp.instance.soundEnabled ? 1 : 0));
                                wheel.itemSizes[idx][1][0] = rowWidth - iconOffset;
                                wheel.itemSizes[idx][1][1] = itemH;
                            } else {
                                // Other rows show frame 4 across the full width, with the second
                                // piece disabled by image id -1.
                                wheel.itemOffsets[idx][0][1] = itemH * 4;
                                wheel.itemSizes[idx][0][0] = rowWidth;
                                wheel.itemImages[idx][1] = -1;
                                wheel.itemOffsets[idx][1][0] = 0;
                                wheel.itemOffsets[idx][1][1] = 0;
                                wheel.itemSizes[idx][1][0] = 0;
                                wheel.itemSizes[idx][1][1] = 0;
                            }
                        }

                        // Resets the highlight so the list opens on row 0.
                        wheel.confirmMode = 0;
                        wheel.selected = 0;
                        wheel.previousSelected = 0;
                        wheel.animTick = 0;
                    } else if (mode == 5) {
                        // Modes 5 and 2 fill the window from fixed ranges of font blocks.
                        // Deactivating the wheel sends later keys to the text-window branch of
                        // onKey.
                        initMessage();

                        for (int idx = 1201; idx < 1213; idx++) {
                            message.addLine(BitmapFont.findBlock(idx));
                        }

                        wheel.active = false;
                        message.dirty = true;
                    } else if (mode == 2) {
                        initMessage();

                        for (int idx = 1301; idx < 1312; idx++) {
                            message.addLine(BitmapFont.findBlock(idx));
                        }

                        wheel.active = false;
                        message.dirty = true;
                    } else if (mode == 4) {
                        // For each slot, the records list shows a name line followed by either a
                        // locked line, a not-cleared line, or four stat lines.
                        initMessage();
                        SaveSlot[] slots = CMainApp.instance.saveSlots;

                        for (int idx = 0; idx < 8; idx++) {
                            message.addLine(BitmapFont.findBlock(idx + 1001));

                            if (!slots[idx].unlocked) {
                                message.addLine(BitmapFont.findBlock(1407));
                            } else if (!slots[idx].cleared) {
                                message.addLine(BitmapFont.findBlock(1408));
                            } else {
                                short[] prefix;
                                short[] prefixed = new short[(prefix = BitmapFont.findBlock(1400)).length + 1];
                                System.arraycopy(prefix, 0, prefixed, 0, prefix.length);
                                // Appends one character whose code is position + 48; for example,
                                // position 3 gives code 51.
                                prefixed[prefix.length] = (short) (slots[idx].position + 48);
                                message.addLine(prefixed);

                                short[] textA = BitmapFont.findBlock(1401);
                                // The stored time is shown divided by 10.
                                short[] digitsA = BitmapFont.toDigits(slots[idx].time / 10);
                                short[] joinedA = new short[textA.length + digitsA.length];
                                System.arraycopy(textA, 0, joinedA, 0, textA.length);
                                System.arraycopy(digitsA, 0, joinedA, textA.length, digitsA.length);
                                message.addLine(joinedA);

                                short[] textB = BitmapFont.findBlock(1402);
                                short[] digitsB = BitmapFont.toDigits(slots[idx].averageSpeed);
                                short[] joinedB = new short[textB.length + digitsB.length];
                                System.arraycopy(textB, 0, joinedB, 0, textB.length);
                                System.arraycopy(digitsB, 0, joinedB, textB.length, digitsB.length);
                                message.addLine(joinedB);

                                short[] textD = BitmapFont.findBlock(1403);
                                // The car name uses the same 1100 + index blocks as the submenu
                                // text.
                                short[] rankIcon = BitmapFont.findBlock(1100 + slots[idx].carIndex);
                                short[] joinedD = new short[textD.length + rankIcon.length];
                                System.arraycopy(textD, 0, joinedD, 0, textD.length);
                                System.arraycopy(rankIcon, 0, joinedD, textD.length, rankIcon.length);
                                message.addLine(joinedD);
                            }
                        }

                        wheel.active = false;
                        message.dirty = true;
                    }
                }
                break;
            // Four steps carry the options list from -rowWidth/2 to about 20 + rowWidth/2. The
            // text window moves by screenW/4 per step, from 4 - screenW to about 4.
            case 2:
                phaseTick++;
                if (mode == 3) {
                    wheel.originX += (20 + rowWidth) / 4;
                } else {
                    message.left += screenW / 4;
                }

                if (phaseTick >= 4) {
                    phaseTick = 0;
                    phase = 3;
                }
                break;
            // Slides the panel on to the right and off the screen before the wheel returns.
            case 4:
                phaseTick++;
                if (mode == 3) {
                    wheel.originX += ((screenW + rowWidth) / 2) / 4;
                } else {
                    message.left += screenW / 4;
                }

                if (phaseTick >= 4) {
                    phaseTick = 0;
                    phase = 5;
                    // The main wheel is rebuilt offscreen to the left with mode re-selected, so
                    // the entry that was left stays highlighted, and the text window stops
                    // ticking.
                    initWheel();
                    wheel.originX = -rowWidth / 2;
                    wheel.previousSelected = mode;
                    wheel.selected = mode;
                    wheel.active = true;
                    if (message != null) {
                        message.dirty = false;
                    }
                }
                break;
            // Six steps of (20 + rowWidth)/6 bring the centre from -rowWidth/2 back to about 20 +
            // rowWidth/2, the resting x that initWheel sets.
            case 5:
                phaseTick++;
                wheel.originX += (20 + rowWidth) / 6;
                if (phaseTick >= 6) {
                    phaseTick = 0;
                    phase = 0;
                }
                break;
        }
        return true;
    }

    /**
     * Handles key events; it returns true on every path.
     */
    protected final boolean onKey(int eventType, int keyCode) {
        // Keys are ignored during the sliding phases.
        if (phase != 0 && phase != 3 && phase != 6) {
            return true;
        }
        if (wheel.active) {
            int action;
            // In phase 0, a handleKey result of 2 exits the application; in the options panel it
            // starts the slide-out. A result of 3 acts on the highlighted row.
            if ((action = wheel.handleKey(eventType, keyCode)) == 2) {
                if (phase == 0) {
                    CMainApp.instance.destroyApp(false);
                    CMainApp.instance.notifyDestroyed();
                    return true;
                } else if (phase == 3 && mode == 3) {
                    phase = 4;
                    phaseTick = 0;
                    return true;
                }
            } else if (action == 3) {
                if (phase == 0) {
                    switch (wheel.selected) {
                        // Entries 0 and 1 reset the picker to the first track and car and queue a
                        // step-2 transition; advance then switches to phase 6.
                        case 0:
                        case 1:
                            phaseTick = 0;
                            inSubmenu = false;
                            menuIndex = 0;
                            selected = 0;
                            beginTransition(2, 4, 2, true);
                            pageImage = BitmapFont.findBlock(1001 + selected);
                            return true;
                        // Entries 2 to 5 start the phase 1 slide, and onUpdate builds the matching
                        // panel once the slide ends.
                        case 2:
                            phase = 1;
                            phaseTick = 0;
                            return true;
                        case 3:
                            phase = 1;
                            phaseTick = 0;
                            return true;
                        case 4:
                            phase = 1;
                            phaseTick = 0;
                            return true;
                        case 5:
                            phase = 1;
                            phaseTick = 0;
                            return true;
                        case 6:
                            CMainApp.instance.destroyApp(false);
                            CMainApp.instance.notifyDestroyed();
                            return true;
                    }
                } else if (mode == 3) {
                    switch (wheel.selected) {
                        case 0:
                            boolean musicOn;
                            // Flips music and keeps the old value: music that was on now shows
                            // frame 3, and music that was off shows frame 2, matching how the row
                            // was built.
                            CMainApp.setMusicEnabled(!(musicOn = CMainApp.instance.musicEnabled));
                            wheel.itemOffsets[0][1][1] = (3 - (musicOn ? 0 : 1)) * optionRowHeight;
                            return true;
                        case 1:
                            phase = 4;
                            phaseTick = 0;
                            return true;
                        case 3:
                            boolean soundOn;
                            CMainApp.setSoundEnabled(!(soundOn = CMainApp.instance.soundEnabled));
                            wheel.itemOffsets[3][1][1] = (3 - (soundOn ? 0 : 1)) * optionRowHeight;
                            return true;
                    }
                }
            } else if (phase == 0) {
                // Other handleKey results in phase 0 only keep mode in step with the highlighted
                // entry.
                mode = wheel.selected;
            }
            return true;
        }
        // Picker input: the wheel is inactive here, and only event type 0 is acted on.
        if (mode == 0 || mode == 1) {
            if (eventType == 0) {
                // Key 20 queues step 2, which goes back one level: from the car submenu to the
                // track list, or from the track list to the wheel.
                if (keyCode == 20) {
                    beginTransition(2, 4, 2, true);
                    return true;
                }
                // On the track list, confirming an unlocked slot queues the submenu through
                // pendingSelect, and a locked slot shows a popup. In the submenu, confirming
                // queues step 1, which starts the race.
                if (keyCode == 13 || keyCode == 21) {
                    if (!inSubmenu) {
                        if (CMainApp.instance.saveSlots[selected].unlocked) {
                            beginTransition(2, 4, 2, true);
                            pendingSelect = true;
                            previousSelected = selected;
                        } else {
                            showPopup(2, 10, BitmapFont.findBlock(1407));
                        }
                        return true;
                    } else {
                        beginTransition(2, 4, 1, true);
                        return true;
                    }
                } else if (inSubmenu && (keyCode == 16 || keyCode == 17)) {
                    // menuIndex wraps within 0..4 in both directions.
                    if (keyCode == 16) {
                        if (menuIndex == 0) {
                            menuIndex = 4;
                        } else {
                            menuIndex--;
                        }
                    }

                    if (keyCode == 17) {
                        if (menuIndex == 4) {
                            menuIndex = 0;
                        } else {
                            menuIndex++;
                        }
                    }

                    // Resetting status restarts the highlight pulse for the new car.
                    textImage = BitmapFont.findBlock(1100 + menuIndex);
                    status = 0;
                } else if (!inSubmenu && (keyCode == 14 || keyCode == 15)) {
                    // The old slot is saved first so prepare can crossfade from it.
                    previousSelected = selected;
                    if (keyCode == 14) {
                        if (selected == 0) {
                            selected = 7;
                        } else {
                            selected--;
                        }
                    }

                    if (keyCode == 15) {
                        if (selected == 7) {
                            selected = 0;
                        } else {
                            selected++;
                        }
                    }

                    pageImage = BitmapFont.findBlock(1001 + selected);
                    status = 0;
                }
                return true;
            }
            return true;
        } else {
            // In the text modes, key 20 starts the slide-out, and every other key goes to the
            // window.
            if (mode == 4 || mode == 5 || mode == 2) {
                if (eventType == 0) {
                    if (keyCode == 20) {
                        phase = 4;
                        phaseTick = 0;
                        return true;
                    }
                    message.handleKey(eventType, keyCode);
                    return true;
                }
            }
            return true;
        }
    }

    /**
     * Calls message.release() when a window exists and drops the eight point lists; the preview
     * stays empty until onStart loads them again.
     */
    protected final boolean onTick() {
        if (message != null) {
            message.release();
        }

        for (int i = 0; i < 8; i++) {
            cachedPages[i] = null;
        }
        return true;
    }

    /**
     * Acts on pendingStep and returns false only after switching to the race screen.
     */
    protected final boolean advance() {
        switch (pendingStep) {
            case 1:
                // Builds the next screen with the chosen track and car, turns rivals on for mode
                // 0, and ticks the current state before replacing it and resetting the new one.
                MapScreen mapScreen;
                (mapScreen = new MapScreen()).trackIndex = selected;
                mapScreen.carIndex = menuIndex;
                mapScreen.withRivals = mode == 0;
                CMainApp.currentState.tick();
                CMainApp.currentState = mapScreen;
                mapScreen.reset();
                return false;
            case 2:
                // Step 2 moves one level: from the wheel into the picker, from the submenu back to
                // the track list, or from a confirmed track into the submenu. Otherwise it goes
                // back to the wheel with mode highlighted. Each case ends with a fade-in.
                if (phase == 0) {
                    phase = 6;
                    wheel.active = false;
                    status = 0;
                    // previousSelected is set equal to selected, so the picker opens without a
                    // crossfade.
                    previousSelected = selected;
                } else if (inSubmenu) {
                    status = 0;
                    inSubmenu = false;
                } else if (pendingSelect) {
                    status = 0;
                    pendingSelect = false;
                    inSubmenu = true;
                    menuIndex = 0;
                    textImage = BitmapFont.findBlock(1100 + menuIndex);
                } else {
                    phase = 0;
                    initWheel();
                    wheel.active = true;
                    wheel.selected = mode;
                    wheel.previousSelected = mode;
                }
                beginTransition(1, 4, 0, true);
                return true;
        }
        return true;
    }

    /**
     * Creates the wheel once and then reuses it, filling seven single-piece rows from the frames
     * of tile 6200. It resets the selection to 0, so callers that need another highlight set it
     * afterwards.
     */
    private void initWheel() {
        if (wheel == null) {
            wheel = new SelectionMenu();
        }

        ImageData strip = TileMap.getTile(6200);

        wheel.ready = false;
        wheel.itemCount = 7;
        wheel.visibleCount = 7;

        int frameH = strip.height / 7;
        short stripW = strip.width;
        rowWidth = stripW;

        int spacing;
        if ((spacing = (Blitter.getHeight() - frameH * 5) / 10) > 3) {
            spacing = 3;
        }

        wheel.rowSpacing = spacing + frameH;
        wheel.originY = 120;
        // The resting x keeps the left edge of the rows 20 pixels in from the screen edge.
        wheel.originX = 20 + (stripW / 2);

        // Stored for initMessage, which places the text window below one row.
        rowHeight = frameH;

        for (int i = 0; i < 7; i++) {
            wheel.itemImages[i][0] = 6200;
            wheel.itemImages[i][1] = -1;
            wheel.itemOffsets[i][0][0] = 0;
            wheel.itemOffsets[i][0][1] = i * frameH;
            wheel.itemOffsets[i][1][0] = 0;
            wheel.itemOffsets[i][1][1] = 0;
            wheel.itemSizes[i][0][0] = strip.width;
            wheel.itemSizes[i][0][1] = frameH;
            wheel.itemSizes[i][1][0] = 0;
            wheel.itemSizes[i][1][1] = 0;
            wheel.itemFlipped[i] = true;
        }

        wheel.confirmMode = 0;
        wheel.selected = 0;
        wheel.previousSelected = 0;
        wheel.animTick = 0;
    }

    private void initMessage() {
        // Returns without building the window when RaceCanvas.checkIntegrity1() reports true.
        if (RaceCanvas.checkIntegrity1()) {
            return;
        }

        // The window is created once; later calls only clear its lines.
        if (message == null) {
            message = new TextWindow();
        } else {
            message.clearLines();
        }

        int screenW = Blitter.getWidth();
        int screenH = Blitter.getHeight();
        // The window starts at x = 4 - screenW, fully offscreen to the left, so that phase 2
        // slides it to x of about 4. It sits one row below the top, with 8 pixels of side margin.
        message.setBounds(4 - screenW, 4 + rowHeight, screenW - 8, screenH - rowHeight - 14 - 8, 6, 6);
        // Scrolling moves one font line per step.
        message.setScrollStep(Blitter.getFontHeight());
        message.setTextColor(16777215);
    }
}
