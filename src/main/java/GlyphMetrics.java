/**
 * Holds one car's specification from global.dat. The constructor ignores its canvas argument.
 */
public final class GlyphMetrics {
    public int spriteTile;

    public short topSpeed;

    public short drag;

    public short steering;

    public GlyphMetrics(final RaceCanvas canvas) {
    }
}
