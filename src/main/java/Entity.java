/**
 * Holds per-car race fields and has no behaviour. The constructor ignores its RaceCanvas argument
 * and leaves every field at its default.
 */
public final class Entity {
    public short carIndex;
    public short controls;
    public int position;
    public int speed;
    public int lateralOffset;
    public short heading;
    public short targetHeading;
    public short laps;
    public int boostDistance;
    public int pace;
    public byte hitEffect;
    public byte hitTimer;

    public Entity(RaceCanvas outer) {}
}
