/**
 * Runs one race on the shared RaceCanvas as a small state machine kept in state: 0 is the start
 * countdown, 1 the race with sign and minimap overlays, 2 a pause menu, and 3 the results box.
 * onStart loads the road and measures the track's bounding box, which prepare later uses to scale
 * and rotate the minimap. onUpdate advances the race and the inherited status tick counter, moves
 * from countdown to race once status passes 34, and on the first update that sees raceOver builds
 * the results text and writes records and unlocks into CMainApp's save slots. onKey turns key
 * events into bits on the player's controls, and opens the pause menu by saving state, status and
 * a screen copy, which the resume choices restore. onTick drops the screen copy, overlay and menu,
 * and advance installs a new GameScene when pendingStep is 1.
 */
public final class MapScreen extends Scene {
    /**
     * Pixel copy of the dimmed screen taken when the pause menu opens; state 2 redraws it each
     * frame in place of the race scene, and resuming sets it back to null.
     */
    private int[] savedScreen = null;
    /**
     * Value of status when the pause menu opened; resuming writes it back so countdown timing
     * continues where it stopped.
     */
    private int savedTimer;
    /**
     * The state, 0 or 1, that was active when the pause menu opened, restored by the resume
     * choices.
     */
    private int previousState;
    private SelectionMenu menu = new SelectionMenu();
    /**
     * Set by prepare after it draws a countdown or race frame; the pause key does nothing until it
     * is true, and opening the menu clears it again.
     */
    private boolean drawn;
    /**
     * True while the help text replaces the pause menu in state 2; type 0 with key 20 ends it.
     */
    private boolean inSubScreen;
    /**
     * Shared text window, used for the results box in state 3 and for the help text in state 2.
     */
    private TextWindow overlay = new TextWindow();
    /**
     * Row height of the menu image, reused to pick the on or off icon row when music or sound is
     * toggled.
     */
    private int tileSize;
    /**
     * Width of the label part of a toggle item; its icon part is cut from this x onward in the
     * same image.
     */
    private int iconOffsetX;
    private int state;
    /**
     * Set before onStart runs; it also indexes the save slot for this track, and trackIndex + 1
     * the slot a win unlocks.
     */
    public int trackIndex;
    public int carIndex;
    /**
     * Chooses whether rival markers are drawn, which results lines are shown, and whether save
     * slots are updated at all.
     */
    public boolean withRivals;
    /**
     * After onStart, minX and minY hold the track centre and width and height both hold the larger
     * side of its bounding box, all in track units; the minimap subtracts the centre and divides
     * by 15.
     */
    private int minX;
    private int minY;
    private int width;
    private int height;

    protected final boolean onPopupOpened() {
        // During countdown or race, forwards type 0 with key 13, the pair that onKey treats as the
        // pause key in those states.
        if (this.state == 0 || this.state == 1) {
            this.handleInput(0, 13);
        }

        // Clears the four low bits, which are the bits onKey sets for key presses, so no input
        // stays held while the popup is open.
        CMainApp.instance.race.player.controls &= 0xfff0;
        return true;
    }

    protected final boolean onStart() {
        this.beginTransition(1, 4, 0, true);
        RaceCanvas canvas;
        (canvas = CMainApp.instance.race).loadRoad(this.trackIndex, this.carIndex, this.withRivals);
        canvas.screenWidth = Blitter.getWidth();
        canvas.screenHeight = Blitter.getHeight();
        canvas.raceTicks = 0;
        canvas.lapCounter = 0;
        canvas.elapsedFrames = 0;
        // The loops treat frames as x and frameHeights as y for each of the counter track points.
        int count = canvas.track.counter;
        short[] xs = canvas.track.frames;
        short[] ys = canvas.track.frameHeights;
        // The start values lie beyond any short, so the first sample always sets the minimums and
        // maximums.
        this.minX = 100000;
        this.minY = 100000;
        this.width = -100000;
        this.height = -100000;

        // Bounding box of the track, sampled every 20th point
        for (int n = 0; n < count; n += 20) {
            if (xs[n] < this.minX) {
                this.minX = xs[n];
            }

            if (ys[n] < this.minY) {
                this.minY = ys[n];
            }

            if (xs[n] > this.width) {
                this.width = xs[n];
            }

            if (ys[n] > this.height) {
                this.height = ys[n];
            }
        }

        // Max minus min gives the extent; for x samples from -300 to 500, width becomes 800 and
        // minX then moves to -300 + 400 = 100.
        this.width -= this.minX;
        this.height -= this.minY;
        // minX/minY now hold the centre of the track
        this.minX += this.width / 2;
        this.minY += this.height / 2;
        // Both sides take the larger extent so x and y are scaled alike; width 800 and height 600
        // both become 800.
        if (this.width < this.height) {
            this.width = this.height;
        } else {
            this.height = this.width;
        }

        // Starts the countdown; status is counted up by onUpdate.
        this.state = 0;
        return true;
    }

    protected final boolean prepare() {
        // When checkIntegrity0 reports true, nothing is drawn and false is returned.
        if (RaceCanvas.checkIntegrity0()) {
            return false;
        }
        RaceCanvas canvas = CMainApp.instance.race;
        int screenW = Blitter.getWidth();
        int screenH = Blitter.getHeight();
        // Countdown frame: the race scene, the bar at the bottom, then the countdown or start
        // image depending on status.
        if (this.state == 0) {
            canvas.drawScene();
            ImageData bar = TileMap.getTile(6807);
            Blitter.drawImage(0, screenH - bar.height, bar.width, bar.height, bar, 0, 0, 1, 0, 0);
            int tick;
            // Status 7 to 26 shows the three-part countdown and status above 26 the start image;
            // nothing extra is drawn up to status 6.
            if ((tick = this.status) > 6 && tick <= 26) {
                // Countdown: three parts of the image fade in one after another
                tick -= 6;
                ImageData parts;
                // The countdown image holds three parts stacked vertically, each a third of its
                // height, drawn side by side on screen.
                short partW = (parts = TileMap.getTile(5700)).width;
                int partH = parts.height / 3;
                // Centres the three parts across the screen; with screenW 240 and partW 60, left
                // is 30.
                int left = (screenW - partW * 3) / 2;
                int top = (screenH - (partH << 1)) / 3;
                int alpha;
                // Alpha ramps over four ticks, 8, 16, 24, then holds at 32; each later part starts
                // the same ramp eight ticks after the previous one.
                if (tick < 4) {
                    alpha = tick * 32 / 4;
                } else {
                    alpha = 32;
                }

                Blitter.drawImage(left, top, partW, partH, parts, 0, 0, 9, alpha, 0);
                if (tick > 8) {
                    tick -= 8;
                    int secondX = left + partW;
                    int secondAlpha;
                    if (tick < 4) {
                        secondAlpha = tick * 32 / 4;
                    } else {
                        secondAlpha = 32;
                    }

                    // Source y of partH selects the middle strip; the third part uses twice partH.
                    Blitter.drawImage(secondX, top, partW, partH, parts, 0, partH, 9, secondAlpha, 0);
                    if (tick > 8) {
                        tick -= 8;
                        int thirdX = secondX + partW;
                        int thirdAlpha;
                        if (tick < 4) {
                            thirdAlpha = tick * 32 / 4;
                        } else {
                            thirdAlpha = 32;
                        }

                        Blitter.drawImage(thirdX, top, partW, partH, parts, 0, partH << 1, 9, thirdAlpha, 0);
                    }
                }
            } else if (tick > 26) {
                ImageData start;
                short startW = (start = TileMap.getTile(6701)).width;
                short startH = start.height;
                int left = (screenW - startW) / 2;
                int top = (screenH - startH) / 3;
                tick -= 26;
                int alpha;
                if (tick < 4) {
                    alpha = tick * 32 / 4;
                } else {
                    alpha = 32;
                }

                Blitter.drawImage(left, top, startW, startH, start, 0, 0, 9, alpha, 0);
            }

            // Allows the pause key to open the menu over this frame.
            this.drawn = true;
        } else if (this.state == 2) {
            if (this.savedScreen != null) {
                Blitter.restoreScreen(this.savedScreen);
            }

            if (this.inSubScreen) {
                this.overlay.draw();
            } else {
                this.menu.render();
            }

            // The button image holds two halves; the top half goes bottom-left only while the menu
            // is shown, the bottom half bottom-right in both cases.
            ImageData buttons;
            short buttonW = (buttons = TileMap.getTile(6203)).width;
            int buttonH = buttons.height / 2;
            if (!this.inSubScreen) {
                Blitter.drawImage(0, screenH - buttonH, buttonW, buttonH, buttons, 0, 0, 1, 0, 0);
            }

            Blitter.drawImage(screenW - buttonW, screenH - buttonH, buttonW, buttonH, buttons, 0, buttonH, 1, 0, 0);
        } else {
            if (this.state == 1) {
                canvas.drawScene();
                ImageData bar = TileMap.getTile(6807);
                Blitter.drawImage(0, screenH - bar.height, bar.width, bar.height, bar, 0, 0, 1, 0, 0);
                // Player position divided by 10 is treated as a track point index, and each entry
                // of vy as the point where a sign starts.
                int progress = canvas.player.position / 10;
                int[] signStarts = canvas.track.vy;
                int signImage = -1;
                int signMode = 0;
                int length = signStarts.length;
                for (int n = 0; n < length; n++) {
                    int distance;
                    // A sign shows for 128 points after its start; with progress 500 and start 420
                    // the distance is 80 and it is drawn, from 548 on it is not.
                    if ((distance = progress - signStarts[n]) >= 0 && distance < 128) {
                        // vx picks the image, 6809 for values 1 and 2, 6808 for 3 and 4, and draw
                        // mode 1 or 3.
                        switch (canvas.track.vx[n]) {
                            case 1:
                                signImage = 6809;
                                signMode = 1;
                                break;
                            case 2:
                                signImage = 6809;
                                signMode = 3;
                                break;
                            case 3:
                                signImage = 6808;
                                signMode = 1;
                                break;
                            case 4:
                                signImage = 6808;
                                signMode = 3;
                                break;
                            default:
                                break;
                        }

                        ImageData sign;
                        short signW = (sign = TileMap.getTile(signImage)).width;
                        short signH = sign.height;
                        Blitter.drawImage((screenW - signW) / 2, (screenH - signH) / 2, signW, signH, sign, 0, 0, signMode, 0, 0);
                    }
                }

                int count = canvas.track.counter;
                short[] xs = canvas.track.frames;
                short[] ys = canvas.track.frameHeights;
                // The minimap is written straight into the pixel array, one pixel per sampled
                // track point.
                int[] pixels = Blitter.getPixels();
                int angle;
                // Sine and cosine are scaled so that >> 16 returns pixel units; the map is rotated
                // by the player's heading plus 180.
                int cos = Angle.cos(angle = canvas.player.heading + 180);
                int sin = Angle.sin(angle);

                // Minimap: track points scaled down by 15 and rotated to the player's heading
                for (int n = 0; n < count; n += 15) {
                    // For a point at the track centre px and py are 0, so with width 900 it lands
                    // at x 10 + 30 = 40 and y 30 + 30 = 60; 10 and 30 are the map's offsets from
                    // the screen corner.
                    int px = (xs[n] - this.minX) / 15;
                    int py = (ys[n] - this.minY) / 15;
                    int rx = px * cos - py * sin >> 16;
                    int ry = px * sin + py * cos >> 16;
                    int sx = rx + 10 + this.width / 2 / 15;
                    pixels[(ry + 30 + this.height / 2 / 15) * screenW + sx] = 16777215;
                }

                // track.startIndex is used as the index of the point where the flag is drawn.
                int finish = canvas.track.startIndex;
                int fx = (xs[finish] - this.minX) / 15;
                int fy = (ys[finish] - this.minY) / 15;
                int frx = fx * cos - fy * sin >> 16;
                int fry = fx * sin + fy * cos >> 16;
                int flagX = frx + 10 + this.width / 2 / 15;
                int flagY = fry + 30 + this.height / 2 / 15;
                // The flag is a 6 by 4 rectangle just above the point and a 1 by 3 pole below it.
                Blitter.fillRect(flagX, flagY - 6, 6, 4, 0, 16776960, 0);
                Blitter.fillRect(flagX, flagY - 2, 1, 3, 0, 16776960, 0);
                if (this.withRivals) {
                    // Exactly five rivals are read, each placed by position / 10 as a track point
                    // index, the same way as the player.
                    for (int rival = 0; rival < 5; rival++) {
                        // Each rival is a 3 by 3 square centred on its point, hence the minus 1 on
                        // both coordinates.
                        int index = canvas.rivals[rival].position / 10;
                        int rx = (xs[index] - this.minX) / 15;
                        int ry = (ys[index] - this.minY) / 15;
                        Blitter.fillRect((rx * cos - ry * sin >> 16) + 10 + this.width / 2 / 15 - 1,
                                (rx * sin + ry * cos >> 16) + 30 + this.height / 2 / 15 - 1, 3, 3, 0, 65280, 0);
                    }
                }

                // The player uses the same transform and a centred 3 by 3 square, plus a marker
                // whose argument cycles 1 to 4 with status.
                int index = canvas.player.position / 10;
                int px = (xs[index] - this.minX) / 15;
                int py = (ys[index] - this.minY) / 15;
                int prx = px * cos - py * sin >> 16;
                int pry = px * sin + py * cos >> 16;
                int playerX = prx + 10 + this.width / 2 / 15;
                int playerY = pry + 30 + this.height / 2 / 15;
                Blitter.fillRect(playerX - 1, playerY - 1, 3, 3, 0, 16711680, 0);
                Blitter.drawMarker(playerX, playerY, this.status % 4 + 1, 16711680);
                this.drawn = true;
                // Returns here so the state 3 drawing below is skipped.
                return true;
            }

            canvas.drawScene();
            this.overlay.draw();
        }

        return true;
    }

    protected final boolean onUpdate() {
        RaceCanvas canvas = CMainApp.instance.race;
        // The race keeps updating in state 3, behind the results box.
        if (this.state == 1 || this.state == 3) {
            canvas.updateRace();
            // Switching to state 3 at once means the results are built on the first update that
            // sees raceOver and never again.
            if (this.state == 1 && canvas.raceOver) {
                int changed = 0;
                SaveSlot[] slots = CMainApp.instance.saveSlots;
                this.state = 3;
                this.overlay.setTextColor(16777215);
                int screenW = Blitter.getWidth();
                int screenH = Blitter.getHeight();
                // The box sits 4 pixels from each side, starts a quarter of the way down and is
                // half the screen tall.
                this.overlay.setBounds(4, screenH / 4, screenW - 8, screenH / 2, 6, 6);
                this.overlay.setScrollStep(Blitter.getFontHeight());
                this.overlay.resetScroll();
                this.overlay.dirty = true;
                // Without rivals the lines are blocks 1401 and 1402 with finish time and average
                // speed; with rivals block 1400 with the finish position comes first.
                if (!this.withRivals) {
                    for (int line = 0; line < 2; line++) {
                        short[] label = BitmapFont.findBlock(line + 1401);
                        int value;
                        if (line == 0) {
                            value = canvas.finishTime / 10;
                        } else {
                            value = canvas.averageSpeed;
                        }
                        // Each line is the label's glyphs followed by the value's digit glyphs,
                        // copied into one new array.
                        short[] digits = BitmapFont.toDigits(value);
                        short[] text = new short[label.length + digits.length];
                        System.arraycopy(label, 0, text, 0, label.length);
                        System.arraycopy(digits, 0, text, label.length, digits.length);
                        this.overlay.addLine(text);
                    }
                }

                if (this.withRivals) {
                    for (int line = 0; line < 3; line++) {
                        short[] label = BitmapFont.findBlock(line + 1400);
                        int value;
                        if (line == 0) {
                            value = canvas.finishPosition;
                        } else if (line == 1) {
                            value = canvas.finishTime / 10;
                        } else {
                            value = canvas.averageSpeed;
                        }
                        short[] digits = BitmapFont.toDigits(value);
                        short[] text = new short[label.length + digits.length];
                        System.arraycopy(label, 0, text, 0, label.length);
                        System.arraycopy(digits, 0, text, label.length, digits.length);
                        this.overlay.addLine(text);
                    }

                    // Winning unlocks the next track
                    if (this.trackIndex < 7 && !slots[this.trackIndex + 1].unlocked) {
                        int message;
                        if (canvas.finishPosition == 1) {
                            message = 1405;
                            // A first place unlocks the next track with cleared set to false, so
                            // that track has no record yet.
                            slots[this.trackIndex + 1].unlocked = true;
                            slots[this.trackIndex + 1].cleared = false;
                            changed = 1;
                        } else {
                            message = 1406;
                        }

                        this.overlay.addLine(BitmapFont.findBlock(message));
                    }

                    // The record is replaced when the slot is not yet cleared, when the new finish
                    // position is lower than the stored one, or when the position is equal and
                    // averageSpeed is larger than the stored one.
                    if (!slots[this.trackIndex].cleared || slots[this.trackIndex].position > canvas.finishPosition || slots[this.trackIndex].position == canvas.finishPosition && slots[this.trackIndex].averageSpeed < canvas.averageSpeed) {
                        this.overlay.addLine(BitmapFont.findBlock(1404));
                        slots[this.trackIndex].cleared = true;
                        // The position and car index fit the byte fields; the ticks are kept as a short.
                        slots[this.trackIndex].position = (byte) canvas.finishPosition;
                        slots[this.trackIndex].time = (short) canvas.finishTime;
                        slots[this.trackIndex].averageSpeed = canvas.averageSpeed;
                        slots[this.trackIndex].carIndex = (byte) canvas.player.carIndex;
                        changed = 1;
                    }

                    // Progress is saved only when an unlock or a new record was written.
                    if (changed != 0) {
                        CMainApp.saveProgress();
                    }
                }

                // popupHints[0] is added as the last line in both modes.
                this.overlay.addLine(CMainApp.instance.popupHints[0]);
            }

            // Ticks the results box each update while it is shown.
            if (this.state == 3) {
                this.overlay.tick();
            }
        }

        // status counts in every state; leaving the pause menu restores the value saved when it
        // opened.
        this.status++;
        if (this.state == 0) {
            // At status 35 the race starts, and elapsedFrames is reset so race time counts from
            // here.
            if (this.status > 34) {
                this.state = 1;
                canvas.elapsedFrames = 0;
            }
        } else if (this.state == 2) {
            if (this.inSubScreen) {
                this.overlay.tick();
            } else {
                this.menu.tickAnim();
            }
        }

        return true;
    }

    protected final boolean onKey(int type, int key) {
        RaceCanvas canvas = CMainApp.instance.race;
        // States 2 and 3 are handled first; states 0 and 1 take the steering and pause code in the
        // else branch.
        if (this.state != 0 && this.state != 1) {
            if (this.state == 2) {
                if (this.inSubScreen) {
                    // While help is shown, type 0 with key 20 closes it and every other key goes
                    // to the text window, and both return true.
                    if (type == 0 && key == 20) {
                        this.inSubScreen = false;
                        this.overlay.clearLines();
                    } else {
                        this.overlay.handleKey(type, key);
                    }
                    return true;
                }

                int result;
                // Menu result 2 resumes like choosing the first item: state and status are
                // restored and the saved screen dropped.
                if ((result = this.menu.handleKey(type, key)) == 2) {
                    this.state = this.previousState;
                    this.status = this.savedTimer;
                    this.menu.active = false;
                    if (this.savedScreen != null) {
                        this.savedScreen = null;
                    }

                    return true;
                }

                // Result 3 acts on the selected item: 0 resumes, 1 shows help, 2 toggles music, 3
                // leaves the race.
                if (result == 3) {
                    switch (this.menu.selected) {
                        case 0:
                            this.state = this.previousState;
                            this.status = this.savedTimer;
                            this.menu.active = false;
                            if (this.savedScreen != null) {
                                this.savedScreen = null;
                            }

                            return true;
                        case 1:
                            this.overlay.clearLines();
                            this.overlay.setBounds(10, 10, Blitter.getWidth() - 20, Blitter.getHeight() - 30, 6, 6);
                            this.overlay.setScrollStep(Blitter.getFontHeight());

                            // Help is blocks 1301 through 1311, eleven lines in a box 10 pixels in
                            // from the top and sides.
                            for (int block = 1301; block < 1312; block++) {
                                this.overlay.addLine(BitmapFont.findBlock(block));
                            }

                            this.overlay.dirty = true;
                            this.inSubScreen = true;
                            return true;
                        case 2: {
                            boolean wasEnabled;
                            CMainApp.setMusicEnabled(!(wasEnabled = CMainApp.instance.musicEnabled));
                            // The icon row follows the new setting: when music was on it is now
                            // off and row 3 is shown, matching the rows used when the menu is
                            // built.
                            this.menu.itemOffsets[2][1][1] = (2 + (wasEnabled ? 1 : 0)) * this.tileSize;
                            return true;
                        }
                        case 3:
                            // Leaves the race with the same transition as confirming the results
                            // box.
                            this.beginTransition(2, 4, 1, true);
                            return true;
                        case 5: {
                            boolean wasEnabled;
                            CMainApp.setSoundEnabled(!(wasEnabled = CMainApp.instance.soundEnabled));
                            this.menu.itemOffsets[5][1][1] = (2 + (wasEnabled ? 1 : 0)) * this.tileSize;
                            return true;
                        }
                        default:
                            break;
                    }
                }

                // Any other menu result is reported as not handled.
                return false;
            }

            // In the results box type 0 keys scroll the text, and keys 13 or 21 also leave the
            // race; other keys still return true.
            if (this.state == 3 && type == 0) {
                this.overlay.handleKey(type, key);
                if (key == 13 || key == 21) {
                    this.beginTransition(2, 4, 1, true);
                    return true;
                }
            }
        } else {
            // Steering bits: type 0 and 1 press, type 2 releases
            if (type == 0) {
                switch (key) {
                    case 3:
                    case 16:
                        canvas.player.controls &= ~2;
                        canvas.player.controls |= 1;
                        break;
                    default:
                        break;
                }
            }

            // Each press sets one bit and clears its partner, so bits 1 and 2, and bits 4 and 8,
            // are never both set by these keys.
            if (type == 1) {
                switch (key) {
                    case 5:
                    case 14:
                        canvas.player.controls &= ~8;
                        canvas.player.controls |= 4;
                        break;
                    case 7:
                    case 15:
                        canvas.player.controls &= ~4;
                        canvas.player.controls |= 8;
                        break;
                    case 9:
                    case 17:
                        canvas.player.controls &= ~1;
                        canvas.player.controls |= 2;
                        break;
                    default:
                        break;
                }
            } else if (type == 2) {
                switch (key) {
                    case 5:
                    case 14:
                        canvas.player.controls &= ~4;
                        break;
                    case 7:
                    case 15:
                        canvas.player.controls &= ~8;
                        break;
                    case 9:
                    case 17:
                        canvas.player.controls &= ~2;
                        break;
                    default:
                        break;
                }
            }

            // For type 0 every key but 13 returns false, including 3 and 16 after they set bit 1
            // above.
            switch (type) {
                case 0:
                    switch (key) {
                        case 13:
                            // Open the pause menu over a dimmed copy of the screen
                            if (this.drawn) {
                                Blitter.fillRect(0, 0, Blitter.getWidth(), Blitter.getHeight(), 16, 0, 0);
                                this.savedScreen = Blitter.copyScreen();
                                int screenH = Blitter.getHeight();
                                int screenW = Blitter.getWidth();
                                ImageData items = TileMap.getTile(6201);
                                this.menu.ready = false;
                                this.menu.itemCount = 4;
                                this.menu.visibleCount = 4;
                                // The menu image has five rows; spacing is a tenth of the leftover
                                // height, at most 4, so with screenH 320 and rows of 40 it is 4,
                                // rowSpacing 44 and originY 140 - 88 = 52.
                                int rowHeight = items.height / 5;
                                short itemWidth = items.width;
                                int spacing;
                                if ((spacing = (screenH - rowHeight * 5) / 10) > 4) {
                                    spacing = 4;
                                }

                                this.menu.rowSpacing = spacing + rowHeight;
                                this.menu.originY = (screenH - rowHeight) / 2 - this.menu.rowSpacing * (this.menu.visibleCount / 2);
                                this.menu.originX = screenW / 2;
                                this.tileSize = rowHeight;
                                this.iconOffsetX = 42;

                                // Each item uses its own row; item 2 is split at iconOffsetX into
                                // a label and an icon from row 2 when music is on or row 3 when
                                // off.
                                for (int item = 0; item < 4; item++) {
                                    this.menu.itemImages[item][0] = 6201;
                                    this.menu.itemOffsets[item][0][0] = 0;
                                    this.menu.itemOffsets[item][0][1] = item * rowHeight;
                                    this.menu.itemSizes[item][0][1] = rowHeight;
                                    this.menu.itemFlipped[item] = true;
                                    if (item == 2) {
                                        this.menu.itemSizes[item][0][0] = this.iconOffsetX;
                                        this.menu.itemImages[item][1] = 6201;
                                        this.menu.itemOffsets[item][1][0] = this.iconOffsetX;
                                        this.menu.itemOffsets[item][1][1] = rowHeight * (2 + (CMainApp.instance.musicEnabled ? 0 : 1));
                                        this.menu.itemSizes[item][1][0] = itemWidth - this.iconOffsetX;
                                        this.menu.itemSizes[item][1][1] = rowHeight;
                                    } else if (item == 5) {
                                        this.menu.itemSizes[item][0][0] = this.iconOffsetX;
                                        this.menu.itemImages[item][1] = 6201;
                                        this.menu.itemOffsets[item][1][0] = this.iconOffsetX;
                                        this.menu.itemOffsets[item][1][1] = rowHeight * (2 + (CMainApp.instance.soundEnabled ? 0 : 1));
                                        this.menu.itemSizes[item][1][0] = itemWidth - this.iconOffsetX;
                                        this.menu.itemSizes[item][1][1] = rowHeight;
                                    } else {
                                        // Item 3 uses row 4, since row 3 holds the off icon.
                                        if (item == 3) {
                                            this.menu.itemOffsets[item][0][1] = rowHeight * 4;
                                        }

                                        this.menu.itemSizes[item][0][0] = itemWidth;
                                        this.menu.itemImages[item][1] = -1;
                                        this.menu.itemOffsets[item][1][0] = 0;
                                        this.menu.itemOffsets[item][1][1] = 0;
                                        this.menu.itemSizes[item][1][0] = 0;
                                        this.menu.itemSizes[item][1][1] = 0;
                                    }
                                }

                                this.menu.confirmMode = 0;
                                this.menu.selected = 0;
                                this.menu.previousSelected = 0;
                                this.menu.animTick = 0;
                                // Saved so that resuming continues the countdown or race from the
                                // same tick and state.
                                this.savedTimer = this.status;
                                this.previousState = this.state;
                                this.menu.active = true;
                                this.state = 2;
                                this.drawn = false;
                                this.inSubScreen = false;
                            }
                            break;
                        default:
                            return false;
                    }
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    protected final boolean onTick() {
        // Drops the screen copy, releases the text window and clears the menu reference, so none
        // are held after this.
        this.savedScreen = null;
        if (this.overlay != null) {
            this.overlay.release();
            this.overlay = null;
        }

        if (this.menu != null) {
            this.menu = null;
        }

        return true;
    }

    protected final boolean advance() {
        // Step 1 ticks the current scene, installs a new reset GameScene as the current state and
        // returns false; any other step returns true.
        switch (this.pendingStep) {
            case 1: {
                CMainApp.currentState.tick();
                (CMainApp.currentState = new GameScene()).reset();
                return false;
            }
            default:
                return true;
        }
    }
}
