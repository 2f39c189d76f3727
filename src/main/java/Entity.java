/**
 * Plain field holder. The RaceCanvas argument is not used.
 */
public final class Entity {
    public short width;
    public short height;
    public int offsetX;
    public int offsetY;
    public int frameIndex;
    public short clipX;
    public short clipY;
    public short clipWidth;
    public int flags;
    public int alpha;
    public byte opacity;
    public byte layer;

    public Entity(RaceCanvas outer) {}
}
