import javax.microedition.lcdui.Graphics;

/**
 * The software frame buffer every screen draws into: width * height 0xRRGGBB pixels, one scanline
 * per row of width pixels. GameCanvas.paint wraps each frame in beginFrame and flush. Every draw
 * is clipped to the frame; image draws also leave the rows at or below clipBottom untouched.
 * Tile pixels whose top byte is 0 are transparent.
 */
public final class Blitter {
    public static Blitter instance;
    public static int clipBottom;
    private static int width;
    private static int height;
    private static int[] pixels;

    public static void setup(int w, int h) {
        width = w;
        height = h;
        pixels = new int[w * h];
        clipBottom = h;
    }

    /**
     * Starts a black frame of the canvas's size.
     */
    public static void beginFrame(int w, int h) {
        if (pixels == null || w != width || h != height) {
            setup(w, h);
        }
        clipBottom = h;
        for (int i = pixels.length - 1; i >= 0; i--) {
            pixels[i] = 0;
        }
    }

    public static void flush(Graphics g) {
        g.drawRGB(pixels, 0, width, 0, 0, width, height, false);
    }

    public static void release() {
        pixels = null;
        instance = null;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    /**
     * The text line: BitmapFont's rows are 16 pixels apart.
     */
    public static int getFontHeight() {
        return 16;
    }

    public static int[] getPixels() {
        return pixels;
    }

    public static void drawImage(int x, int y, int w, int h, ImageData img, int srcX, int srcY, int mode, int alpha, int color) {
        drawImageScaled(x, y, w, h, img, srcX, srcY, w, h, mode, alpha, color);
    }

    /**
     * Draws the srcW x srcH rectangle at (srcX, srcY) of img scaled to w x h at (x, y). Mode bits:
     * 1 skips transparent pixels, 2 mirrors left to right, 8 blends over the frame by alpha / 32,
     * 16 tints towards color's RGB by (color >>> 24) / 32.
     */
    public static void drawImageScaled(int x, int y, int w, int h, ImageData img, int srcX, int srcY, int srcW, int srcH, int mode, int alpha, int color) {
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        int tint = color >>> 24;
        for (int dy = 0; dy < h; dy++) {
            int py = y + dy;
            if (py < 0 || py >= height || py >= clipBottom) {
                continue;
            }
            int sy = srcY + dy * srcH / h;
            if (sy < 0 || sy >= img.height) {
                continue;
            }
            for (int dx = 0; dx < w; dx++) {
                int px = x + dx;
                if (px < 0 || px >= width) {
                    continue;
                }
                int sx = srcX + ((mode & 2) != 0 ? w - 1 - dx : dx) * srcW / w;
                if (sx < 0 || sx >= img.width) {
                    continue;
                }
                int src = img.rects != null ? img.rects[sy][sx] : img.palette[img.frames[sy][sx] & 0xff];
                if ((mode & 1) != 0 && (src >>> 24) == 0) {
                    continue;
                }
                if ((mode & 16) != 0) {
                    src = mix(color, src, tint);
                }
                int at = py * width + px;
                pixels[at] = (mode & 8) != 0 ? mix(src, pixels[at], alpha) : src & 0xFFFFFF;
            }
        }
    }

    /**
     * Mode 0 fills with color; mode 2 with a level 0 to 32 in bits 8 and up blends color over the
     * frame by level / 32; mode 4 is a vertical gradient from color to color2; mode 16 halves
     * what is there.
     */
    public static void fillRect(int x, int y, int w, int h, int mode, int color, int color2) {
        int left = x < 0 ? 0 : x;
        int right = x + w > width ? width : x + w;
        int top = y < 0 ? 0 : y;
        int bottom = y + h > height ? height : y + h;
        for (int py = top; py < bottom; py++) {
            int rowColor = (mode & 0xff) == 4 ? mix(color2, color, (py - y) * 32 / h) : color;
            for (int at = py * width + left, end = py * width + right; at < end; at++) {
                if ((mode & 0xff) == 2) {
                    pixels[at] = mix(color, pixels[at], mode >> 8);
                } else if ((mode & 0xff) == 16) {
                    pixels[at] = (pixels[at] & 0xFEFEFE) >> 1;
                } else {
                    pixels[at] = rowColor & 0xFFFFFF;
                }
            }
        }
    }

    /**
     * Format: bits 8 to 11 give the zero-padded digit count (0 pads nothing), bit 6 puts the first
     * digit's left edge at x and without it the last digit ends at x, and the digits advance by
     * digitWidth - 3, their cells' empty columns; so the clock's 0x2002C0 draws two digits from x.
     */
    public static void drawNumber(int value, int x, int y, ImageData sheet, int srcX, int srcY, int digitWidth, int digitHeight, int format) {
        short[] digits = BitmapFont.toDigits(value < 0 ? 0 : value);
        int count = (format >> 8 & 0xF) > digits.length ? format >> 8 & 0xF : digits.length;
        int advance = digitWidth - 3;
        int penX = (format & 0x40) != 0 ? x : x - (count - 1) * advance - digitWidth;
        for (int n = 0; n < count; n++) {
            int d = n < count - digits.length ? 0 : digits[n - count + digits.length] - 48;
            drawImage(penX, y, digitWidth, digitHeight, sheet, srcX, srcY + d * digitHeight, 1, 0, 0);
            penX += advance;
        }
    }

    public static void drawRect(int x, int y, int w, int h, int thickness, int color) {
        fillRect(x, y, w, thickness, 0, color, 0);
        fillRect(x, y + h - thickness, w, thickness, 0, color, 0);
        fillRect(x, y + thickness, thickness, h - 2 * thickness, 0, color, 0);
        fillRect(x + w - thickness, y + thickness, thickness, h - 2 * thickness, 0, color, 0);
    }

    /**
     * A one-pixel square outline size + 1 pixels out from (x, y).
     */
    public static void drawMarker(int x, int y, int size, int color) {
        drawRect(x - size - 1, y - size - 1, 2 * size + 3, 2 * size + 3, 1, color);
    }

    public static int[] copyScreen() {
        int[] copy = new int[pixels.length];
        System.arraycopy(pixels, 0, copy, 0, pixels.length);
        return copy;
    }

    public static void restoreScreen(int[] saved) {
        System.arraycopy(saved, 0, pixels, 0, saved.length < pixels.length ? saved.length : pixels.length);
    }

    /**
     * Each channel of over blended onto under by level / 32.
     */
    private static int mix(int over, int under, int level) {
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = over >> shift & 0xff;
            int b = under >> shift & 0xff;
            result |= (b + (a - b) * level / 32) << shift;
        }
        return result;
    }
}
