/**
 * Holds per-glyph metrics. The constructor ignores its canvas argument.
 */
public final class GlyphMetrics {
    public int offset;

    public short width;

    public short height;

    public short advance;

    public GlyphMetrics(final RaceCanvas canvas) {
    }
}
