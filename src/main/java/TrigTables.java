/**
 * The path and elevation tables loadCalcTable fills from calc.dat. The RaceCanvas argument is not
 * used.
 */
public final class TrigTables {
    public short[] curveAngles = new short[128];
    public short[] curveDx = new short[128];
    public short[] curveDy = new short[128];
    public short[] diagonalOffsets = new short[181];
    public short[] hillHeights = new short[180];
    public short[] hillSlopes = new short[180];
    public short[] rampProfile = new short[46];

    public TrigTables(RaceCanvas outer) {}
}
