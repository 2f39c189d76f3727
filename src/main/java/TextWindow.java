/**
 * Keeps up to 50 text lines and draws them in a bordered box with a tiled background, a centred
 * title-bar image and blinking scroll arrows. Lines are set with clearLines and addLine. The first
 * draw after a reset measures the wrapped text height and the visible height. handleKey then
 * scrolls within those limits using scrollStep, and tick drives the arrow bobbing. Until a draw
 * has measured the text, both limits are zero and scrolling stays at 0.
 */
public final class TextWindow {

    public boolean   dirty        = false;
    public int       left;
    private int        top;
    private int        width;
    private int        height;
    private int        paddingX;
    private int        paddingY;
    private int        textColor      = 16776960;
    private int        tickCounter    = 0;
    private int        scrollOffset   = 0;
    private int        scrollStep;
    private int        contentHeight  = 0;
    private int        maxScroll      = 0;
    private int        lineCount      = 0;
    /**
     * Fixed capacity of 50; addLine silently drops further lines and any null line.
     */
    private short[][] lines          = new short[50][];

    public final void release() {
        clearLines();
        lines = null;
    }

    public final void setBounds(int x, int y, int width, int height, int borderSize, int titleBarHeight) {
        left = x;
        top = y;
        this.width = width;
        this.height = height;
        // Padding is always 6, whatever the border arguments are.
        paddingX = 6;
        paddingY = 6;
    }

    public final void setTextColor(int color) {
        textColor = color;
    }

    public final void setScrollStep(int step) {
        scrollStep = step;
    }

    public final void resetScroll() {
        tickCounter = 0;
        scrollOffset = 0;
        contentHeight = 0;
        maxScroll = 0;
    }

    public final void clearLines() {
        for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
            lines[lineIndex] = null;
        }
        lineCount = 0;
        resetScroll();
    }

    public final void addLine(short[] line) {
        if (lineCount < 50 && line != null) {
            lines[lineCount++] = line;
        }
    }

    public final void draw() {
        int[] clip = new int[4];
        // A 10-pixel strip along the top and 1-pixel lines on the other three sides, with the
        // title image placed over the top strip.
        Blitter.fillRect(left, top, width, 10, 0, 0, 0);
        Blitter.fillRect(left, top + 10, 1, height - 10, 0, 0, 0);
        Blitter.fillRect(left + width - 1, top + 10, 1, height - 10, 0, 0, 0);
        Blitter.fillRect(left, top + height - 1, width, 1, 0, 0, 0);
        ImageData bg;
        short bgW = (bg = TileMap.getTile(5502)).width;
        short bgH = bg.height;
        int right = left + width - 1;
        int bottom = top + height - 1;
        int y = top + 10;
        while (y < bottom) {
            // The background tile is repeated across the interior, and the last column and row are
            // cut to fit. Example: width 40 and a tile 16 wide give pieces of 16, 16 and 6,
            // filling the 38 interior pixels.
            int h = (y + bgH <= bottom) ? bgH : (bottom - y);
            int x = left + 1;
            while (x < right) {
                int w = (x + bgW <= right) ? bgW : (right - x);
                Blitter.drawImage(x, y, w, h, bg, 0, 0, 0, 0, 0);
                x += bgW;
            }
            y += bgH;
        }
        ImageData titleBar;
        short tbW = (titleBar = TileMap.getTile(6501)).width;
        short tbH = titleBar.height;
        // The title image is centred horizontally and raised 5 pixels above the box.
        Blitter.drawImage(left + ((width - tbW) / 2), top - 5, tbW, tbH, titleBar, 0, 0, 1, 0, 0);
        clip[0] = left + paddingX;
        clip[1] = top + 16;
        clip[2] = width - (paddingX << 1);
        clip[3] = height - 18;
        int lineX = clip[0];
        int lineY = clip[1] - scrollOffset;
        int totalHeight = 0;
        int lineSpacing = Blitter.getFontHeight();
        for (int i = 0; i < lineCount; i++) {
            int rendered;
            // Lines starting with '[' are centred and drawn in a fixed colour
            if (lines[i][0] == 91) {
                int centerX = clip[0] + (clip[2] - BitmapFont.measureWidth(lines[i])) / 2;
                rendered = BitmapFont.drawText(lines[i], 0, -1, centerX, lineY, clip, 65535, false, true);
            } else {
                rendered = BitmapFont.drawText(lines[i], 0, -1, lineX, lineY, clip, textColor, true, true);
            }
            // drawText's return value is taken as the number of rows the line wrapped to, so each
            // line advances by rows times the font height.
            lineY += rendered * lineSpacing;
            totalHeight += rendered * lineSpacing;
        }
        // Measured only once after resetScroll, so lines added later without clearLines do not
        // change the scroll limits. Example: height 100 gives a visible height of 100 - 12 - 10 =
        // 78.
        if (contentHeight == 0) {
            contentHeight = totalHeight;
            maxScroll = height - (paddingY << 1) - 10;
        }
        ImageData arrowImg;
        short arrowW = (arrowImg = TileMap.getTile(5500)).width;
        // Tile 5500 holds two arrows stacked vertically. The top half is drawn near the top when
        // scrolled down, and the bottom half near the bottom while text remains below.
        int arrowHalfH = arrowImg.height / 2;
        if (scrollOffset > 0) {
            // tickCounter % 4 moves each arrow by 0 to 3 pixels, the two in opposite directions.
            Blitter.drawImage(left + width - arrowW - paddingX, top + 10 + paddingY + (tickCounter % 4), arrowW, arrowHalfH, arrowImg, 0, 0, 1, 0, 0);
        }
        if (scrollOffset + maxScroll < contentHeight) {
            Blitter.drawImage(left + width - arrowW - paddingX, (top + height) - paddingY - arrowHalfH - (tickCounter % 4), arrowW, arrowHalfH, arrowImg, 0, arrowHalfH, 1, 0, 0);
        }
    }

    public final void tick() {
        tickCounter++;
        // Wraps back to 0 on overflow, so tickCounter % 4 never goes negative.
        if (tickCounter < 0) {
            tickCounter = 0;
        }
    }

    /**
     * Returns true for keys 16 and 17 even when nothing moves, which stops Scene from treating
     * them as popup-closing keys.
     */
    public final boolean handleKey(int eventType, int keyCode) {
        if (eventType == 0) {
            switch (keyCode) {
                case 16:
                    if (scrollOffset < scrollStep) {
                        scrollOffset = 0;
                    } else {
                        scrollOffset -= scrollStep;
                    }
                    return true;
                case 17:
                    // Example: contentHeight 120, maxScroll 78, step 20 and offset 40 give 40 + 78
                    // = 118, which is at most 120, so the offset becomes 60. That exceeds the
                    // limit, so it is clamped to 42. When the text is shorter than the visible
                    // area, the offset stays at 0.
                    if (scrollOffset + maxScroll <= contentHeight) {
                        scrollOffset += scrollStep;
                        if (scrollOffset + maxScroll > contentHeight) {
                            scrollOffset = contentHeight - maxScroll;
                        }
                    }
                    return true;
            }
        }
        return false;
    }
}
