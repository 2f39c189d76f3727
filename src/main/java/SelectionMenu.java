/**
 * Renders and drives a vertical menu of up to 10 rows. Each row is drawn from one or two images
 * placed side by side, whose tile ids, source offsets and sizes come from parallel arrays that the
 * caller fills. render draws visibleCount rows centred on originX, starting at originY and spaced
 * rowSpacing apart, and gives the selected row a pulsing tint and two arrows. handleKey moves the
 * selection with wrap-around over itemCount and returns a result code. tickAnim advances the
 * pulse, and both do nothing unless active is set.
 */
public final class SelectionMenu {

    public boolean ready;
    public boolean active;
    public int itemCount;
    public int visibleCount;
    public int rowSpacing;
    public int originY;
    public int originX;
    /**
     * Indexed as [row][part], where part 0 is the left image and part 1 the right. A right part
     * whose tile lookup returns null is not drawn.
     */
    public int[][] itemImages=new int[10][2];
    /**
     * Both arrays are indexed [row][part][axis]: offsets hold the source x and y, sizes hold the
     * drawn width and height.
     */
    public int[][][] itemOffsets=new int[10][2][2];
    public int[][][] itemSizes=new int[10][2][2];
    public boolean[] itemFlipped=new boolean[10];
    public int confirmMode;
    public int selected;
    public int previousSelected;
    public int animTick;


    public final void render() {
        int rowSpacing = this.rowSpacing;
        int startY = this.originY;
        int total = 0;

        int tick = this.animTick;
        ImageData arrowTile = TileMap.getTile(5202);
        for (int row = 0; row < visibleCount; row++) {
            int rowWidth = itemSizes[row][0][0] + itemSizes[row][1][0];
            // The row is centred on originX. With originX 88 and parts 40 and 20 px wide, baseX is
            // 88 - 30 = 58.
            int baseX = originX - (rowWidth >> 1);
            int rowY = startY + (rowSpacing * row);
            int index = row;
            if (row == selected) {
                // Selected item pulses between dark and light
                int phase = tick % 8;
                int blendAlpha;
                if (phase < 4) {
                    if (itemFlipped[index]) {
                        blendAlpha = 32 + ((4 - phase) * 6);
                    } else {
                        blendAlpha = phase * 6;
                    }
                } else if (itemFlipped[index]) {
                    blendAlpha = 32 + ((phase - 4) * 6);
                } else {
                    blendAlpha = 32 + ((4 - phase) * 6);
                }
                int colorFlag;
                if (blendAlpha < 32) {
                    colorFlag = 0x000000;
                    blendAlpha = 32 - blendAlpha;
                } else {
                    colorFlag = 0xFFFFFF;
                    blendAlpha -= 32;
                }
                ImageData tile = TileMap.getTile(itemImages[index][0]);
                short itemWidth = tile.width;
                Blitter.drawImage(baseX, rowY, itemSizes[index][0][0], itemSizes[index][0][1],
                          tile, itemOffsets[index][0][0], itemOffsets[index][0][1],
                          17, 0, colorFlag | (blendAlpha << 24));
                tile = TileMap.getTile(itemImages[index][1]);
                if (tile != null) {
                    Blitter.drawImage(baseX + itemSizes[index][0][0], rowY,
                              itemSizes[index][1][0], itemSizes[index][1][1],
                              tile, itemOffsets[index][1][0], itemOffsets[index][1][1],
                              17, 0, colorFlag | (blendAlpha << 24));
                }

                // The arrows shift outward by 1 px every other tick, either side of the row.
                int arrowOffset = this.animTick & 1;
                // Two 8x11 slices of the arrow tile are used: source x 8 sits 10 px left of the
                // row, and source x 0 sits 2 px past its right edge. Each moves 1 px outward on
                // odd ticks.
                Blitter.drawImage(baseX - 10 - arrowOffset, rowY + 2, 8, 11, arrowTile, 8, 0, 1, 0, 0);
                arrowOffset = this.animTick & 1;
                Blitter.drawImage(baseX + rowWidth + 2 + arrowOffset, rowY + 2, 8, 11, arrowTile, 0, 0, 1, 0, 0);
                continue;
            }
            ImageData tile = TileMap.getTile(itemImages[index][0]);
            Blitter.drawImage(baseX, rowY, itemSizes[index][0][0], itemSizes[index][0][1],
                      tile, itemOffsets[index][0][0], itemOffsets[index][0][1],
                      1, 0, 0);
            tile = TileMap.getTile(itemImages[index][1]);
            if (tile != null) {
                Blitter.drawImage(baseX + itemSizes[index][0][0], rowY,
                          itemSizes[index][1][0], itemSizes[index][1][1],
                          tile, itemOffsets[index][1][0], itemOffsets[index][1][1],
                          1, 0, 0);
            }
        }
    }

    public final void tickAnim() {
        if (!active) {
            return;
        }

        // Wraps back to 0 instead of going negative on overflow.
        animTick++;
        if (animTick < 0) {
            animTick = 0;
        }
    }

    /**
     * Returns 0 when inactive, for types other than 0, or for unhandled keys. It returns 1 when
     * the selection moves, or on confirm (13 or 21) if confirmMode is non-zero. It returns 3 on
     * confirm if confirmMode is 0, and 2 for action 20.
     */
    public final int handleKey(int type, int key) {
        if (!active) {
            return 0;
        }
        if (type != 0) {
            return 0;
        } else {
            switch (key) {
                case 16:
                    previousSelected = selected;
                    // Moving up from row 0 wraps to the last item, and moving down from the last
                    // wraps to 0. previousSelected keeps the old row, and animTick is reset so the
                    // new row's pulse starts at phase 0.
                    if (selected == 0) {
                        selected = itemCount - 1;
                    } else {
                        selected--;
                    }
                    animTick = 0;
                    return 1;

                case 17:
                    previousSelected = selected;
                    if (selected == itemCount - 1) {
                        selected = 0;
                    } else {
                        selected++;
                    }
                    animTick = 0;
                    return 1;

                case 13:
                case 21:
                    if (confirmMode != 0) {
                        return 1;
                    } else {
                        return 3;
                    }
                case 20:
                    return 2;
                default:
                    return 0;
            }
        }
    }
}
