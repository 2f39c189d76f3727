/**
 * Holds a public count and offset; both constructors leave them zero.
 */
final class ItemSlot {

    public short count;
    public int      offset;

    private ItemSlot(RaceCanvas canvas, byte unused) {
    }

    ItemSlot(RaceCanvas canvas) {
        this(canvas, (byte) 0);
    }
}
