/*
 * Loads a bitmap font and glyph lookup data from one resource into static arrays. It then measures
 * text given as arrays of short character codes and draws that text into the pixel array exposed
 * by Blitter. loadResource must run before drawText or findBlock read those arrays, and release
 * drops them again. Codes below 256 use a 7-column table and higher codes use a 14-column table.
 * findBlock maps a code through a sorted range table to one of a list of short arrays, and
 * toDigits builds code arrays for integers.
 */
import java.io.InputStream;

public final class BitmapFont {

    /**
     * Narrow glyph bitmaps hold 14 bytes per glyph, one byte per row, with bit 6 as the leftmost
     * of 7 columns; the 1344 bytes hold 96 glyphs, indexed from code 32.
     */
    private static byte[] fontBytes = null;

    private static int wideGlyphCount = 0;

    /**
     * Wide glyph bitmaps hold 14 shorts per glyph, with bit 13 as the leftmost of 14 columns; code
     * 256 maps to the first glyph.
     */
    private static short[] wideGlyphs = null;

    /**
     * Length of glyphBlocks; findBlock also uses it as its not-found marker, because no valid
     * index equals it.
     */
    private static int blockCount = 0;

    private static int rangeCount = 0;

    /**
     * Triples of (start code, first block index, run length), sorted by start so that findBlock
     * can binary-search them.
     */
    private static int[] rangeTable = null;

    private static short[][] glyphBlocks = null;

    /**
     * Exclusive upper bound of the covered codes: the last triple's start plus its length, so a
     * last triple of (20, 5, 3) gives 23.
     */
    private static int rangeLimit = 0;

    /**
     * Reads the sections in a fixed order: narrow bitmaps, wide glyphs, range table, then blocks.
     * Returns false if the resource is absent or either bitmap section comes up short. The results
     * go into static fields, so every instance shares them.
     */
    public final boolean loadResource() {
        try {
            InputStream stream = RaceCanvas.openResource(getClass(), "res.hkr");
            if (stream == null) {
                return false;
            }

            fontBytes = new byte[1344];
            int n = 0;
            // read may return fewer bytes than asked for, so this loops until the buffer is full
            // or the stream ends; n then shows whether all 1344 bytes arrived.
            for (int got; (got = stream.read(fontBytes, n, 1344 - n)) > 0; n += got) {
            }
            if (n != 1344) {
                stream.close();
                return false;
            }

            wideGlyphCount = TileMap.readInt(stream);
            wideGlyphs = new short[wideGlyphCount * 14];
            if (TileMap.readShortArray(stream, wideGlyphs, wideGlyphCount * 14) != wideGlyphCount * 14) {
                stream.close();
                return false;
            }

            rangeCount = TileMap.readInt(stream);
            rangeTable = new int[rangeCount * 3];
            TileMap.readIntArray(stream, rangeTable, rangeCount * 3);
            // Needs at least one triple, because it reads the last one.
            rangeLimit = rangeTable[(rangeCount - 1) * 3] + rangeTable[(rangeCount - 1) * 3 + 2];

            blockCount = TileMap.readInt(stream);
            glyphBlocks = new short[blockCount][];
            for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
                // Each block is prefixed by its own short length, so blocks can differ in size.
                int blockLength = TileMap.readShort(stream);
                glyphBlocks[blockIndex] = new short[blockLength];
                TileMap.readShortArray(stream, glyphBlocks[blockIndex], blockLength);
            }
            stream.close();
        } catch (Exception ignored) {
            // intentionally empty
        }

        return true;
    }

    /**
     * Drops the static font arrays; loadResource must run again before anything is drawn.
     */
    public static boolean release() {
        fontBytes = null;
        wideGlyphs = null;
        rangeTable = null;

        for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
            glyphBlocks[blockIndex] = null;
        }

        glyphBlocks = null;
        return true;
    }

    // Binary search over the range table, made of (start, first block, length) triples
    public static final short[] findBlock(int code) {
        // Starts as blockCount, so a code that falls in a gap between ranges yields null.
        int block = blockCount;
        if (code >= rangeTable[0] && code < rangeLimit) {
            int low = 0;
            int high = rangeCount - 1;

            while (true) {
                int mid = (low + high) / 2;
                int start;
                if ((start = rangeTable[mid * 3]) > code) {
                    if (high != mid) {
                        high = mid;
                        continue;
                    }
                } else {
                    // While the window spans three or more triples, it narrows from below; once
                    // mid is within one of low, the triple at mid is tested directly.
                    if (mid >= low + 2) {
                        low = mid;
                        continue;
                    }
                    // With triples (10, 0, 5) and (20, 5, 3), code 21 first fails at mid 0, then
                    // at mid 1 gives block 5 + 21 - 20 = 6.
                    if (start + rangeTable[mid * 3 + 2] > code) {
                        block = rangeTable[mid * 3 + 1] + code - start;
                    } else if (rangeTable[(mid + 1) * 3] <= code) {
                        if (mid > low) {
                            low = mid;
                            continue;
                        }
                        low = mid + 1;
                        continue;
                    }
                }
                // Reached when the code lies in a gap, such as 16 in the example above, so block
                // stays blockCount.
                break;
            }

            return block == blockCount ? null : glyphBlocks[block];
        } else {
            return null;
        }
    }

    /**
     * Uses the same advances as drawText (7 for codes below 256, 14 otherwise) and ignores
     * wrapping and clipping; null gives 0.
     */
    public static final int measureWidth(short[] text) {
        if (text == null) {
            return 0;
        }

        int width = 0;

        for (short glyph : text) {
            if (glyph < 256) {
                width += 7;
            } else {
                width += 14;
            }
        }

        return width;
    }

    // Draws the text into the frame buffer and returns the number of lines used.
    // Glyphs below 256 are 7 pixels wide, the others 14; lines are 16 pixels high.
    public static final int drawText(short[] text, int offset, int length, int startX, int startY, int[] clip, int color, boolean wrap, boolean wholeGlyphsOnly) {
        if (text == null) {
            return 0;
        }

        // A negative offset becomes 0, a length of -1 means up to the end, and a length that is
        // too long is cut; for example, 10 codes with offset 4 and length 20 draws 6 codes.
        int textLength = text.length;
        if (offset < 0) {
            offset = 0;
        }

        if (length == -1) {
            length = textLength - offset;
        }

        if (offset + length > textLength) {
            length = textLength - offset;
        }

        if (length <= 0) {
            return 0;
        } else {
            // The clip is read as x, y, width, height and intersected with the whole Blitter
            // surface; a null clip leaves the whole surface.
            int[] screenRect = new int[4];
            screenRect[0] = 0;
            screenRect[1] = 0;
            screenRect[2] = Blitter.getWidth();
            screenRect[3] = Blitter.getHeight();
            int[] bounds = screenRect;
            int clipLeft = screenRect[0];
            int clipTop = bounds[1];
            int clipRight = bounds[2];
            int clipBottom = bounds[3];
            if (clip != null) {
                if (clip[0] > clipLeft) {
                    clipLeft = clip[0];
                }

                if (clip[0] + clip[2] < clipRight) {
                    clipRight = clip[0] + clip[2];
                }

                if (clip[1] > clipTop) {
                    clipTop = clip[1];
                }

                if (clip[1] + clip[3] < clipBottom) {
                    clipBottom = clip[1] + clip[3];
                }
            }

            int[] pixels = Blitter.getPixels();
            int scanline = Blitter.getWidth();
            int penX = startX;
            int penY = startY;
            // Counts the rows used, starting at 1 even if nothing is drawn.
            int lines = 1;

            for (int index = 0; index < length; index++) {
                short glyph = text[offset + index];
                int advance = glyph < 256 ? 7 : 14;
                if (wholeGlyphsOnly) {
                    // only glyphs lying completely inside the clip are drawn
                    if (penY + 16 <= clipBottom && penY >= clipTop && penX >= clipLeft && penX + advance <= clipRight) {
                        int glyphOffset;
                        int pixelIndex;
                        int row;
                        short wideBits;
                        int column;
                        if (glyph < 256) {
                            // Codes outside 32 to 126, including negative shorts, are drawn as
                            // code 46, because the narrow table only starts at code 32.
                            if (glyph < 32 || glyph >= 127) {
                                glyph = 46;
                            }

                            // Each narrow glyph takes 14 consecutive bytes, so code 65 starts at
                            // (65 - 32) * 14 = 462.
                            glyphOffset = (glyph - 32) * 14;
                            pixelIndex = penY * scanline + penX;

                            for (row = 0; row < 14; row++) {
                                byte bits = fontBytes[glyphOffset + row];

                                for (column = 0; column < 7; column++) {
                                    // The shift puts column 0 at bit 6, so a row byte of 0x41
                                    // lights columns 0 and 6.
                                    if ((bits >> 6 - column & 1) == 1) {
                                        pixels[pixelIndex + column] = color;
                                    }
                                }

                                // Moves down one scanline per row; rows 14 and 15 of each 16-pixel
                                // line stay blank.
                                pixelIndex += scanline;
                            }
                        } else {
                            // Code 256 + k reads glyph k, so code 258 uses shorts 28 to 41 of
                            // wideGlyphs.
                            glyphOffset = (glyph - 256) * 14;
                            pixelIndex = penY * scanline + penX;

                            for (row = 0; row < 14; row++) {
                                wideBits = wideGlyphs[glyphOffset + row];

                                for (column = 0; column < 14; column++) {
                                    if ((wideBits >> 13 - column & 1) == 1) {
                                        pixels[pixelIndex + column] = color;
                                    }
                                }

                                pixelIndex += scanline;
                            }
                        }
                    }

                    penX += advance;
                    // The wrap test uses the width of the next code. With startX 0 and clipRight
                    // 30, four narrow glyphs bring penX to 28, and 28 + 7 > 30, so the fifth
                    // starts 16 pixels lower, or the call returns 1 when wrap is off.
                    if (index < length - 1 && (text[offset + index + 1] < 256 && penX + 7 > clipRight || text[offset + index + 1] >= 256 && penX + 14 > clipRight)) {
                        if (!wrap) {
                            return lines;
                        }

                        penY += 16;
                        lines++;
                        penX = startX;
                    }
                } else {
                    // partly visible glyphs are clipped pixel by pixel
                    if (penY < clipBottom && penY + 16 > clipTop && penX + advance > clipLeft && penX < clipRight) {
                        // A glyph is drawn here if any part of its box overlaps the clip, and each
                        // pixel is tested against the clip on its own.
                        int row;
                        short wideBits;
                        int glyphOffset;
                        int pixelIndex;
                        if (glyph < 256) {
                            if (glyph < 32 || glyph >= 127) {
                                glyph = 46;
                            }

                            glyphOffset = (glyph - 32) * 14;
                            // pixelIndex can point at pixels outside the clip; only pixels that
                            // pass the per-pixel test are written.
                            pixelIndex = penY * scanline + penX;

                            for (row = 0; row < 14; row++) {
                                byte bits = fontBytes[glyphOffset + row];

                                for (int column = 0; column < 7; column++) {
                                    if (penX + column >= clipLeft && penX + column < clipRight && penY + row >= clipTop && penY + row < clipBottom && (bits >> 6 - column & 1) == 1) {
                                        pixels[pixelIndex + column] = color;
                                    }
                                }

                                pixelIndex += scanline;
                            }
                        } else {
                            glyphOffset = (glyph - 256) * 14;
                            pixelIndex = penY * scanline + penX;

                            for (row = 0; row < 14; row++) {
                                wideBits = wideGlyphs[glyphOffset + row];

                                for (int column = 0; column < 14; column++) {
                                    if (penX + column >= clipLeft && penX + column < clipRight && penY + row >= clipTop && penY + row < clipBottom && (wideBits >> 13 - column & 1) == 1) {
                                        pixels[pixelIndex + column] = color;
                                    }
                                }

                                pixelIndex += scanline;
                            }
                        }
                    }

                    penX += advance;
                    // Same wrap rule as in whole-glyph mode.
                    if (index < length - 1 && (text[offset + index + 1] < 256 && penX + 7 > clipRight || text[offset + index + 1] >= 256 && penX + 14 > clipRight)) {
                        if (!wrap) {
                            return lines;
                        }

                        penY += 16;
                        lines++;
                        penX = startX;
                    }
                }
            }

            return lines;
        }
    }

    /**
     * Builds the character codes of a decimal integer, most significant digit first, in the form
     * drawText takes.
     */
    public static final short[] toDigits(int value) {
        int digitCount = 0;
        int remaining = value;
        // A negative value reserves one extra slot for the sign.
        if (remaining < 0) {
            remaining = -value;
            digitCount++;
        }

        int rest;
        if (remaining != 0) {
            for (rest = remaining; rest > 0; rest /= 10) {
                digitCount++;
            }
        } else {
            // Zero still needs one digit.
            digitCount++;
        }

        short[] digits = new short[digitCount];
        rest = value;
        int start = 0;
        if (value < 0) {
            start++;
            digits[0] = 45;
            rest = -value;
        }

        if (rest != 0) {
            // Fills from the end: for -305, digitCount is 4, slot 0 gets 45 (the ASCII minus
            // sign), and 5, 0, 3 land in slots 3, 2 and 1.
            for (int part = rest; part > 0; part /= 10) {
                digitCount--;
                digits[digitCount] = (short) (48 + part % 10);
            }
        } else {
            digits[start] = 48;
        }

        return digits;
    }
}
