/*
 * Loads a packed tile resource once and turns tile ids into decoded ImageData on demand. load
 * reads a little-endian header of counts, a segment table mapping id ranges to tile indices, and
 * per-tile offsets, then keeps the rest of the file whole in tileData. getTile binary-searches the
 * segments for an id, then decompresses and parses that tile's record the first time it is asked
 * for and caches the result. clearTileCache drops decoded tiles, and unload also drops the tables.
 * All state is static and load must run before getTile, which otherwise reads a null segment
 * table.
 */
import java.io.InputStream;

public final class TileMap {

    private static TileMap     instance;
    private static int          tileCount;
    private static int          segmentCount;
    /**
     * segmentCount triples of (first id, first tile index, id count), in file order.
     */
    private static int[]        segmentTable;
    /**
     * Has tileCount + 1 entries; entry i is tile i's absolute position in the file, and the last
     * entry is the file length.
     */
    private static int[]        tileOffsets;
    /**
     * The exclusive end of the id range: the last segment's first id plus its count.
     */
    private static int          dataEnd;
    /**
     * Indexed by tile index, not tile id; a null entry means the tile has not been decoded yet.
     */
    private static ImageData[] tileCache;
    private static byte[]        tileData;

    static {
        instance      = null;
        tileCount     = 0;
        segmentCount  = 0;
        segmentTable  = null;
        tileOffsets   = null;
        dataEnd       = 0;
        tileCache     = null;
        tileData      = null;
    }

    /**
     * Reads four bytes as a little-endian int; for example, bytes 01 02 00 00 give 513. If one
     * read returns fewer than four bytes or throws, the exception is swallowed and 0 is returned.
     */
    public final static int readInt(InputStream stream) {
        int result = 0;
        byte[] buf = new byte[4];
        try {
            if (stream.read(buf) != 4) {
                throw new Exception("ReadIntFromFile: length not enough");
            }
            result = buf[0] & 0xff;
            result |= (buf[1] & 0xff) << 8;
            result |= (buf[2] & 0xff) << 16;
            result |= (buf[3] & 0xff) << 24;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Little-endian like readInt, but the cast sign-extends, so bytes FF FF give -1. A short read
     * gives 0.
     */
    public final static int readShort(InputStream stream) {
        int result = 0;
        byte[] buf = new byte[2];
        try {
            if (stream.read(buf) != 2) {
                throw new Exception("ReadIntFromFile: length not enough");
            }
            result = buf[0] & 0xff;
            result |= (buf[1] & 0xff) << 8;
        } catch (Exception e) {
        }
        return (short) result;
    }

    /**
     * Returns how many values were filled. It stops at the first read that yields fewer than four
     * bytes and leaves the rest of out untouched.
     */
    public final static int readIntArray(InputStream stream, int[] out, int count) {
        int i = 0;
        byte[] buf = new byte[4];
        try {
            for (i = 0; i < count; i++) {
                if (stream.read(buf) != 4) {
                    throw new Exception("ReadIntFromFile: length not enough");
                }
                int val = buf[0] & 0xff;
                val |= (buf[1] & 0xff) << 8;
                val |= (buf[2] & 0xff) << 16;
                val |= (buf[3] & 0xff) << 24;
                out[i] = val;
            }
        } catch (Exception e) {
        }
        return i;
    }

    /**
     * Same as readIntArray, but with two-byte values narrowed to short.
     */
    public final static int readShortArray(InputStream stream, short[] out, int count) {
        int i = 0;
        byte[] buf = new byte[2];
        try {
            for (i = 0; i < count; i++) {
                if (stream.read(buf) != 2) {
                    throw new Exception("ReadIntFromFile: length not enough");
                }
                int val = buf[0] & 0xff;
                val |= (buf[1] & 0xff) << 8;
                out[i] = (short)val;
            }
        } catch (Exception e) {
        }
        return i;
    }


    public final boolean load() {
        // instance is set first; getTile returns null for every tile while it is still null.
        instance                 = this;
        final Class resCls       = getClass();
        final String resPath     = "map.hkm";
        final InputStream input  = RaceCanvas.openResource(resCls, resPath);
        tileCount                = readInt(input);
        segmentCount             = readInt(input);
        segmentTable             = new int[segmentCount * 3];
        readIntArray(input, segmentTable, segmentCount * 3);
        // Example: a last segment starting at id 300 with 2 ids gives dataEnd 302.
        dataEnd                  = segmentTable[(segmentCount - 1) * 3]
                                    + segmentTable[(segmentCount - 1) * 3 + 2];
        tileOffsets              = new int[tileCount + 1];
        readIntArray(input, tileOffsets, tileCount + 1);
        tileCache                = new ImageData[tileCount];
        final int totalSize      = tileOffsets[tileCount];
        // Tile offsets are absolute file positions, so the data keeps the header's place in the buffer
        final int skip           = 8
                                    + (segmentCount * 3 << 2)
                                    + (tileCount + 1 << 2);
        // The buffer is sized to the last offset, the file length; the first skip bytes are left
        // at their default. Example: 2 segments and 10 tiles give skip = 8 + 24 + 44 = 76.
        tileData                 = new byte[totalSize];
        try {
            // Reads until read returns 0 or -1. Once n reaches totalSize the requested length is
            // 0, which ends the loop. Errors are swallowed and load still returns true.
            for (int n = skip, got; (got = input.read(tileData, n, totalSize - n)) > 0; n += got) {
            }
            input.close();
        } catch (Exception ex) {
        }
        return true;
    }

    public static void unload() {
        // Runs before tileCache is nulled, because it walks that array.
        clearTileCache();
        segmentTable = null;
        tileOffsets  = null;
        tileCache    = null;
        tileData     = null;
    }

    /**
     * Nulls the arrays inside each cached ImageData as well as the slot, so references held
     * elsewhere lose their data too; the next getTile decodes the tile again.
     */
    public final static void clearTileCache() {
        for (int i = 0; i < tileCount; i++) {
            if (tileCache[i] != null) {
                tileCache[i].palette = null;
                tileCache[i].pixels       = null;
                tileCache[i].mask  = null;
                tileCache[i].alpha = null;
                if (tileCache[i].frames != null) {
                    final int len = tileCache[i].frames.length;
                    for (int j = 0; j < len; j++) {
                        tileCache[i].frames[j] = null;
                    }
                    tileCache[i].frames = null;
                }
                if (tileCache[i].rects != null) {
                    final int len2 = tileCache[i].rects.length;
                    for (int k = 0; k < len2; k++) {
                        tileCache[i].rects[k] = null;
                    }
                    tileCache[i].rects = null;
                }
                tileCache[i] = null;
            }
        }
    }

    public final static ImageData getTile(int tileId) {
        // Starts out of range, so any id the search does not place yields null.
        int index = tileCount;
        // Segments are triples of (first id, first index, id count); search the one holding tileId
        if (tileId >= segmentTable[0] && tileId < dataEnd) {
            // Example with segments (100,0,5), (200,5,3), (300,8,2): id 201 gives mid 1 with base
            // 200, inside that segment, so index 5 + 1 = 6. Id 150 narrows b to 1, then mid 0
            // misses and the next base 200 exceeds 150, so null.
            int a = 0;
            int b = segmentCount - 1;
            int mid;
            int base;
            while (true) {
                mid = (a + b) / 2;
                base = segmentTable[mid * 3];
                // The first id is above tileId, so the upper bound moves down; once it can no
                // longer move, the id lies in no segment.
                if (base > tileId) {
                    if (b != mid) {
                        b = mid;
                        continue;
                    }
                    break;
                } else {
                    // While mid is at least two past a, only the lower bound moves, narrowing the
                    // search.
                    if (mid >= a + 2) {
                        a = mid;
                        continue;
                    }
                    if (base + segmentTable[mid * 3 + 2] > tileId) {
                        index = segmentTable[mid * 3 + 1] + tileId - base;
                        break;
                    }
                    // Reading mid + 1 stays in range: tileId < dataEnd means the last segment
                    // contains tileId whenever its first id is at or below it, so the search stops
                    // before passing it. A next first id above tileId means tileId falls in a gap
                    // between segments.
                    base = segmentTable[(mid + 1) * 3];
                    if (base > tileId) {
                        break;
                    }
                    // Steps a forward so the loop cannot stall when mid equals a.
                    if (mid <= a) {
                        a = mid + 1;
                        continue;
                    }
                    a = mid;
                }
            }
        }
        final int idx = index;
        if (idx < 0 || idx >= tileCount) {
            return null;
        }
        ImageData img = tileCache[idx];
        if (img == null) {
            boolean status;
            final int i = idx;
            final int[] data = new int[1];
            if (instance == null) {
                status = false;
            } else if (i >= tileCount) {
                status = false;
            } else if (tileCache[i] != null) {
                status = true;
            } else {
                // A record is a little-endian four-byte decompressed length, followed by
                // compressed bytes up to the next tile's offset.
                int off = tileOffsets[i];
                final int len = tileOffsets[i + 1] - off - 4;
                final int rawLen = (tileData[off++] & 0xff)
                        | (tileData[off++] & 0xff) << 8
                        | (tileData[off++] & 0xff) << 16
                        | (tileData[off++] & 0xff) << 24;
                final byte[] compressed = new byte[len];
                System.arraycopy(tileData, off, compressed, 0, len);
                // data is a one-element array passed for the call to fill or use; its contents are
                // not read afterwards.
                final byte[] decompressed = Decompressor.decompress(compressed, rawLen, data);
                int oRead = 0;
                final ImageData od;
                img = (od = new ImageData());
                // The decompressed header is 12 bytes: width and height as two-byte values, then
                // two four-byte values. The low two bits of pixelCount choose the layout below.
                int value = (decompressed[oRead++] & 0xff);
                img.width = (short) (value | (decompressed[oRead++] & 0xff) << 8);
                value = (decompressed[oRead++] & 0xff);
                od.height = (short) (value | (decompressed[oRead++] & 0xff) << 8);
                value = (decompressed[oRead++] & 0xff);
                od.pixelCount = (value | (decompressed[oRead++] & 0xff) << 8
                        | (decompressed[oRead++] & 0xff) << 16
                        | (decompressed[oRead++] & 0xff) << 24);
                value = (decompressed[oRead++] & 0xff);
                od.dataSize = (value | (decompressed[oRead++] & 0xff) << 8
                        | (decompressed[oRead++] & 0xff) << 16
                        | (decompressed[oRead++] & 0xff) << 24);
                // Layout 2: two shorts stored in originX and originY, whose product is the number
                // of four-byte palette entries that follow.
                if ((od.pixelCount & 0x3) == 2) {
                    img.rects = null;
                    value = (decompressed[oRead++] & 0xff);
                    od.originX = (short)
                        (value | (decompressed[oRead++] & 0xff) << 8);
                    value = (decompressed[oRead++] & 0xff);
                    od.originY = (short)
                        (value | (decompressed[oRead++] & 0xff) << 8);
                    final int palLen = od.originX * od.originY;
                    img.palette
                            = new int[palLen];
                    for (int k = 0; k < palLen; k++) {
                        value = (decompressed[oRead++] & 0xff);
                        value |= (decompressed[oRead++] & 0xff) << 8;
                        value |= (decompressed[oRead++] & 0xff) << 16;
                        value |= (decompressed[oRead++] & 0xff) << 24;
                        od.palette[k] = value;
                    }
                    final short w = od.width;
                    final short h = od.height;
                    // Flag 0x10: three arrays of height bytes follow. Row m of frames then takes
                    // mask[m] bytes, so rows vary in length.
                    if ((od.pixelCount & 0x10) == 16) {
                        img.pixels = new byte[h];
                        System.arraycopy(decompressed, oRead, od.pixels,
                                         0, h);
                        oRead += h;
                        img.mask = new byte[h];
                        System.arraycopy(decompressed, oRead, od.mask,
                                         0, h);
                        oRead += h;
                        img.alpha = new byte[h];
                        System.arraycopy(decompressed, oRead, od.alpha,
                                         0, h);
                        oRead += h;
                        img.frames = new byte[h][];
                        for (int m = 0; m < h; m++) {
                            final int tSize = (od.mask[m]
                                            & 0xff);
                            od.frames[m] = new byte[tSize];
                            System.arraycopy(decompressed, oRead,
                                             od.frames[m], 0, tSize);
                            oRead += tSize;
                        }
                    } else {
                        img.alpha  = null;
                        img.mask   = null;
                        img.pixels = null;
                        // Without the flag, every row of frames is exactly width bytes.
                        img.frames = new byte[h][];
                        for (int n = 0; n < h; n++) {
                            od.frames[n] = new byte[w];
                            System.arraycopy(decompressed, oRead,
                                             od.frames[n], 0, w);
                            oRead += w;
                        }
                    }
                } else if ((od.pixelCount & 0x3) == 0) {
                    od.originY = 0;
                    od.originX = 0;
                    od.palette = null;
                    od.frames = null;
                    final short w2 = od.width;
                    final short h2 = od.height;
                    if ((od.pixelCount & 0x10) == 16) {
                        img.pixels = new byte[h2];
                        System.arraycopy(decompressed, 12, od.pixels,
                                         0, h2);
                        oRead = 12 + h2;
                        img.mask = new byte[h2];
                        System.arraycopy(decompressed, oRead, od.mask,
                                         0, h2);
                        oRead += h2;
                        od.alpha = new byte[h2];
                        System.arraycopy(decompressed, oRead, od.alpha,
                                         0, h2);
                        oRead += h2;
                        img.rects = new int[h2][];
                        // As in layout 2, mask[j] gives row j's length, here counted in ints
                        // rather than bytes.
                        for (int j = 0; j < h2; j++) {
                            final int l = (od.mask[j]
                                            & 0xff);
                            final int[] clipRects = new int[l];
                            for (int col = 0; col < l; col++) {
                                int rectValue = (decompressed[oRead++]
                                            & 0xff);
                                rectValue |= (decompressed[oRead++] & 0xff)
                                      << 8;
                                rectValue |= (decompressed[oRead++] & 0xff)
                                      << 16;
                                rectValue |= (decompressed[oRead++] & 0xff)
                                      << 24;
                                clipRects[col] = rectValue;
                            }
                            od.rects[j] = clipRects;
                        }
                    } else {
                        img.alpha   = null;
                        img.mask    = null;
                        img.pixels  = null;
                        // Without the flag, each row is width ints.
                        img.rects = new int[h2][];
                        for (int row = 0; row < h2; row++) {
                            final int[] clipRects2 = new int[w2];
                            for (int col = 0; col < w2; col++) {
                                int rectValue = (decompressed[oRead++]
                                            & 0xff);
                                rectValue |= (decompressed[oRead++] & 0xff)
                                      << 8;
                                rectValue |= (decompressed[oRead++] & 0xff)
                                      << 16;
                                rectValue |= (decompressed[oRead++] & 0xff)
                                      << 24;
                                clipRects2[col] = rectValue;
                            }
                            od.rects[row] = clipRects2;
                        }
                    }
                }
                // Low bits 1 or 3 match neither layout, so such a tile is cached with only its
                // header fields set.
                tileCache[i] = od;
                status = true;
            }
            if (!status) {
                img = null;
            } else {
                img = tileCache[idx];
            }
        }
        return img;
    }
}
