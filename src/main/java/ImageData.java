/**
 * Plain holder for an image's size, origin, palette, pixel, mask and alpha bytes, frames and
 * rectangles, with no behaviour.
 */
public final class ImageData {
    public short width;

    public short height;

    public int pixelCount;

    public int dataSize;

    public short originX;

    public short originY;

    public int[] palette;

    public byte[][] frames;

    public byte[] pixels;

    public byte[] mask;

    public byte[] alpha;

    public int[][] rects;
}
